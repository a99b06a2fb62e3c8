package jp.peldavio.crashboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * ボススキルクラス
 */
public class DataBossSkl {
	/**
	 * The kind determines how the skill behaves.
	 */
	int kind;				// 種類
	Bitmap img;
	List<Bitmap> imgList;	// アニメ用
	PointF pos = new PointF();	// 座標
	int width;
	int height;
	
	int delTurn;
	int delCount;
	
	boolean delFlag;
	
	
	/**
	 * 描画<br>
	 *<br>
	 * @param canvas キャンバス
	 * @param paint ペイント
	 */
	public void draw(Canvas canvas, Paint paint) {
		canvas.drawBitmap(img, pos.x, pos.y, paint);
	}


	/**
	 * 描画(アニメ版)<br>
	 * @param anime アニメ数
	 * @param canvas キャンバス
	 * @param paint ペイント
	 */
	public void draw(int anime, Canvas canvas, Paint paint) {
		// anime must be a valid index into imgList, and imgList must be set before this overload
		// is used.
		Bitmap img = imgList.get(anime);
		canvas.drawBitmap(img, pos.x, pos.y, paint);
	}


	/**
	 * 攻撃とユニットの当たり判定用<br>
	 * 攻撃の受け手となる四角を返す
	 */
	public RectF getAtkRect() {
		// The full, unshrunk image box is used, so hits count on every pixel of the skill area.
		final float left 	= pos.x;
		final float top 	= pos.y;
		final float right 	= left + width;
		final float bottom 	= top + height;

		RectF rect = new RectF(left, top, right, bottom);

		return rect;
	}
	
}
