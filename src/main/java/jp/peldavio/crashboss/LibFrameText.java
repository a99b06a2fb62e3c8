package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * フチありテキスト用クラス
 *
 */
public class LibFrameText {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // ペイント

	// フチの色設定
	Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);//ペイント

	/**
	 * This must be set before draw(Canvas), because that method draws it as is.
	 */
	String text;
	private float mX;
	private float mY;

	/**
	 * コンストラクタ
	 *
	 * @param size 文字サイズ
	 */
	public LibFrameText(int size) {
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(size);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paintStroke.setColor(Color.rgb(0, 0, 0));
		paintStroke.setTextSize(size);
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		// The outline uses the same size and bold face as the fill, so the 3 px stroke traces the
		// same glyphs.
		paintStroke.setStrokeWidth(3);
		paintStroke.setStyle(Paint.Style.STROKE);
	}

	/**
	 * テキストの座標をセットする
	 *
	 * @param t セットする文字列
	 * @param leftX セットする座標（左）
	 * @param bottomY セットする座標（下）
	 */
	public void setText(String t, float leftX, float bottomY) {
		// 座標をセット
		text = t;
		mX = leftX;
		mY = bottomY;
	}

	/**
	 * テキストの中央座標をセットする
	 *
	 * @param t セットする文字列
	 * @param centerX セットするX座標（中央）
	 * @param centerY セットするY座標（中央）
	 */
	public void setCenterText(String t, float centerX, float centerY) {
		//中央座標をセット
		text = t;

		// The width comes from paint, so both layers share the size set in the constructor.
		float w = paint.measureText(text);
		mX = centerX - w / 2;
		// Ascent is negative, so this moves the baseline down by half the glyph height. For
		// example, with ascent -22 and descent 6, the baseline is centerY + 8.
		mY = centerY - (paint.descent() + paint.ascent()) / 2;
	}

	/**
	 * テキストの左端中央座標を設定する
	 *
	 * @param t セットする文字列
	 * @param leftX セットするX座標（左）
	 * @param centerY セットするY座標（中央）
	 */
	public void setLeftCenterText(String t, float leftX, float centerY) {
		//左端中央座標をセット
		text = t;

		mX = leftX;
		mY = centerY - (paint.descent() + paint.ascent()) / 2;
	}


	/**
	 * テキストの右端中央座標を設定する
	 *
	 * @param t セットするテキスト
	 * @param rightX セットするX座標（右）
	 * @param centerY セットするY座標（中央）
	 */
	public void setRightCenterText(String t, float rightX, float centerY) {
		//右端中央座標をセット
		text = t;

		float w = paint.measureText(text);
		mX = rightX - w;
		mY = centerY - (paint.descent() + paint.ascent()) / 2;
	}

	/**
	 * フチありテキストを描画する
	 *
	 * @param canvas （描画するキャンバス）
	 */
	public void draw(Canvas canvas) {

		// 縁取りの文字描画
		canvas.drawText(text, mX, mY, paintStroke);
		// 白の文字描画
		canvas.drawText(text, mX, mY, paint);
	}

	/**
	 * フチありテキストを描画する
	 *
	 * @param t 描画するテキスト
	 * @param leftX 描画する座標（左）
	 * @param bottomY 描画する座標（下）
	 * @param canvas 描画するキャンバス
	 */
	public void draw(String t, float leftX, float bottomY, Canvas canvas) {
		// 縁取りの文字描画
		canvas.drawText(t, leftX, bottomY, paintStroke);
		// 白の文字描画
		canvas.drawText(t, leftX, bottomY, paint);
	}

	/**
	 * フチありテキストを描画する
	 *
	 * @param t 描画するテキスト
	 * @param centerX 描画する座標（中央）
	 * @param centerY 描画する座標（中央）
	 * @param canvas 描画するキャンバス
	 */
	public void drawCenter(String t, float centerX, float centerY, Canvas canvas) {

		// 中央座標から左下座標を計算
		float w = paint.measureText(t);
		// This centers the text like setCenterText, but without storing text or position.
		float x1 = centerX - w / 2;
		float y1 = centerY - (paint.descent() + paint.ascent()) / 2;

		// 縁取り
		canvas.drawText(t, x1, y1, paintStroke);
		// 白の文字
		canvas.drawText(t, x1, y1, paint);
	}
}
