/*
 * Draws a rounded-rectangle button with a vertical three-colour gradient that darkens while
 * pressed, framed by two strokes. A press counts only while both the start point and the current
 * or release point lie inside the rectangle. Any label is drawn separately by the caller.
 */
package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * ボタンクラス ※ボタン用ラベルは、その都度画面で指定して下さい
 *
 */
public class LibButton {
	private RectF mButtonRect;
	private boolean mPushColorFlag;

	//角の丸み
	float round = 20;

	// ボタンの色変化の色設定
	int[] colors = new int[] {0xff113867, 0xff144170, 0xff092031};
	/**
	 * Darker gradient used while the finger is held on the button.
	 */
	int[] pushColors = new int[] {0xff091829, 0xff032050, 0xff041324};
	private Paint mButtonGradation = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPushButtonGradation = new Paint(Paint.ANTI_ALIAS_FLAG);

	//ボタンのフチ
	Paint buttonStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint buttonStroke2 = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * コンストラクタ
	 *
	 * @param rect ボタン位置と大きさの設定
	 */
	public LibButton(RectF rect) {
		// Builds both gradient shaders from the rectangle, so they span its top to its bottom.
		setRect(rect);

		buttonStroke.setStrokeWidth(8);
		buttonStroke.setColor(Color.rgb(255, 255, 255));
		buttonStroke.setStyle(Paint.Style.STROKE);

		buttonStroke2.setStrokeWidth(11);
		buttonStroke2.setColor(Color.rgb(100, 100, 100));
		buttonStroke2.setStyle(Paint.Style.STROKE);
	}


	/**
	 * ボタンの描画
	 *
	 * @param canvas 描画キャンバス
	 */
	public void draw(Canvas canvas) {

		if (mPushColorFlag) {
			canvas.drawRoundRect(mButtonRect, round, round, mPushButtonGradation);
		} else {
			canvas.drawRoundRect(mButtonRect, round, round, mButtonGradation);
		}


		// The 11 px grey stroke is drawn first and the 8 px white one on top; both are centred on
		// the edge, so 1.5 px of grey shows on each side.
		canvas.drawRoundRect(mButtonRect, round, round, buttonStroke2);
		canvas.drawRoundRect(mButtonRect, round, round, buttonStroke);
	}


	/**
	 * タッチ移動
	 *
	 * @param firstPos 指を触れた座標
	 * @param movePos 指がタッチしている座標
	 */
	public void touchMove(PointF firstPos, PointF movePos) {
		// 開始地点に触れている且つ、現在の座標にタッチしている時
		if (mButtonRect.contains(firstPos.x, firstPos.y)
				&& mButtonRect.contains(movePos.x, movePos.y)) {
			// Dragging off the button clears the pressed colour, and returning to it restores the
			// colour.
			mPushColorFlag = true;
		} else {
			mPushColorFlag = false;
		}
	}


	/**
	 * タッチアップ
	 *
	 * @param firstPos 指を触れた座標
	 * @param upPos 指を離した座標
	 * @return ボタン判定
	 */
	public boolean touchUp(PointF firstPos, PointF upPos) {
		// Releasing always clears the pressed colour, whether or not it counts as a press.
		mPushColorFlag = false;
		boolean f = false;

		//  開始地点に触れている且つ、現在の座標にタッチしている時
		if (mButtonRect.contains(firstPos.x, firstPos.y)
				&& mButtonRect.contains(upPos.x, upPos.y)) {
			f = true;
		}

		return f;
	}


	/**
	 * ボタン領域を設定
	 *
	 * @param rect ボタン領域
	 */
	public void setRect(RectF rect) {
		// Keeps the caller's object, so moving it later shifts the hit area while the gradients
		// keep the old coordinates until setRect is called again.
		mButtonRect = rect;
		mButtonGradation.setShader(new LinearGradient(
				rect.left, rect.top, rect.left, rect.bottom,
				colors, null, Shader.TileMode.CLAMP));
		mPushButtonGradation.setShader(new LinearGradient(
				rect.left, rect.top, rect.left, rect.bottom,
				pushColors, null, Shader.TileMode.CLAMP));
	}
}
