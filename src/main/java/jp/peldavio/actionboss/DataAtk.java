/*
 * Holds one attack sprite: its box size is fixed by kind, upDate moves it one step in one of eight
 * directions, draw paints it offset by the scroll position, and getRect returns a hit box inset by
 * 10 on every side. A kind above 101 leaves width and height at 0.
 */
package jp.peldavio.actionboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class DataAtk {
	boolean initFlag;
	PointF pos;
	private RectF mRect;
	int userIdx;
	int kind; // 99以下は通常サイズ、100と101は大型
	int width;
	int height;
	/**
	 * 0 left, 1 up-left, 2 down-left, 3 right, 4 up-right, 5 down-right, 6 up, 7 down, with y
	 * growing downward; any other value does not move.
	 */
	int direction; // 0〜7の移動方向
	int count;
	float moveSpd;
	Bitmap img;
	Paint paint;

	/** コンストラクタ */
	public DataAtk(int userIdx, int kind, int direction, int count
			, float moveSpd, float atkPosX, float atkPosY, Bitmap img, Paint paint) {
		this.userIdx = userIdx;
		this.kind = kind;
		if (kind <= 99) {
			width = 80;
			height = 80;
		} else if (kind == 100) {
			width = 140;
			height = 140;
		} else if (kind == 101) {
			width = 260;
			height = 260;
		}
		this.direction = direction;
		this.count = count;
		this.moveSpd = moveSpd;
		pos = new PointF();
		pos.set(atkPosX, atkPosY);
		mRect = new RectF();
		this.img = img;
		this.paint = paint;
	}

	/** 方向別移動 */
	public void upDate() {
		float moveX = pos.x;
		float moveY = pos.y;
		if (direction == 0) {
			moveX -= moveSpd;
		} else if (direction == 1) {
			// Diagonal steps add moveSpd on both axes, so they cover about 1.41 times the distance
			// of straight steps.
			moveX -= moveSpd;
			moveY -= moveSpd;
		} else if (direction == 2) {
			moveX -= moveSpd;
			moveY += moveSpd;
		} else if (direction == 3) {
			moveX += moveSpd;
		} else if (direction == 4) {
			moveX += moveSpd;
			moveY -= moveSpd;
		} else if (direction == 5) {
			moveX += moveSpd;
			moveY += moveSpd;
		} else if (direction == 6) {
			moveY -= moveSpd;
		} else if (direction == 7) {
			moveY += moveSpd;
		}
		pos.set(moveX, moveY);
	}

	/** スクロール位置を差し引いて描画 */
	public void draw(float scrollX, float scrollY, Canvas canvas) {
		float drawPosX = pos.x - scrollX;
		float drawPosY = pos.y - scrollY;
		canvas.drawBitmap(img, drawPosX, drawPosY, paint);
	}

	/** 当たり判定用の矩形を返す */
	public RectF getRect() {
		// 固定サイズ攻撃の当たり判定を簡略化
		final float W = 10;
		mRect.left = pos.x + W;
		mRect.top = pos.y + W;
		mRect.right = pos.x + width - W;
		mRect.bottom = pos.y + height - W;
		// The same RectF is returned on every call, so the next call overwrites a box the caller
		// still holds.
		return mRect;
	}
}
