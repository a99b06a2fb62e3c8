/*
 * Draws outlined text: each string is drawn twice at one point, first with a black stroke paint
 * and then with a white bold fill, so the glyphs get a border of 3 times scaleSmall. The set
 * methods turn layout coordinates into screen pixels with scaleX and scaleY and store them with
 * the text. The stored draw adds a horizontal shake offset when shakeFlag is set.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText {
	String text;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mX, mY;
	private BattleView mView;
	private float mScaleX, mScaleY;
	boolean shakeFlag;

	public LibFrameText(int textSize, BattleView view) {
		mView = view;
		mScaleX = mView.scaleX;
		mScaleY = mView.scaleY;

		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(textSize * mView.scaleSmall);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paintStroke.setColor(Color.rgb(0, 0, 0));
		paintStroke.setTextSize(textSize * mView.scaleSmall);
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		// The stroke spreads to both sides of the glyph outline, and the fill drawn over it leaves
		// only the outer part visible.
		paintStroke.setStrokeWidth(3f * mView.scaleSmall);
		paintStroke.setStyle(Paint.Style.STROKE);
	}

	//指定座標に文字列を置く
	public void setText(String text, float x, float y) {
		this.text = text;
		mX = x * mScaleX;
		mY = y * mScaleY;
	}

	//中央揃えの文字列を作る
	public void setCenterText(String text, float x, float y) {
		this.text = text;
		float width = paint.measureText(text);
		mX = x * mScaleX - width/2;
		// ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
		// the text's middle sits on y. For example, ascent -20 and descent 5 move it down 7.5.
		mY = y * mScaleY - (paint.descent() + paint.ascent())/2;
	}

	//左中央揃えの文字列を作る
	public void setLeftCenterText(String text, float x, float y) {
		this.text = text;
		mX = x * mScaleX;
		mY = y * mScaleY - (paint.descent() + paint.ascent())/2;
	}

	//右中央揃えの文字列を作る
	public void setRightCenterText(String text, float x, float y) {
		this.text = text;
		mX = x * mScaleX - paint.measureText(text);
		mY = y * mScaleY - (paint.descent() + paint.ascent())/2;
	}


	/**
	 * A set method must have given text first, because the stored text and position are drawn as
	 * they are.
	 */
	public void draw(Canvas canvas) {
		if (shakeFlag && mView.shakeX != 0) {
			float plusX = mView.shakeX * mScaleX;
			canvas.drawText(text, mX + plusX, mY, paintStroke);
			canvas.drawText(text, mX + plusX, mY, paint);
		}
		else {
			canvas.drawText(text, mX, mY, paintStroke);
			canvas.drawText(text, mX, mY, paint);
		}
	}

	/**
	 * Draws at a left baseline point without storing anything and without the shake offset.
	 */
	public void draw(String text, float x, float y, Canvas canvas) {
		canvas.drawText(text, x * mScaleX, y * mScaleY, paintStroke);
		canvas.drawText(text, x * mScaleX, y * mScaleY, paint);
	}

}
