/*
 * Positions and draws a single white bold string. The font size is scaled by scaleSmall, while
 * coordinates are scaled by scaleX/scaleY. Each setter stores the text together with a baseline
 * position that is already scaled, and draw(canvas) uses them.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibText {
//インスタンス紹介
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

//パラメータインスタンス紹介
	String text;			//テキスト
	private float mScaleX;			//画像スケールX
	private float mScaleY;			//画像スケールY
	private float mX;
	private float mY;
	
//コンストラクタ
	public LibText(int size, BattleView view){
		mScaleX	= view.scaleX;
		mScaleY	= view.scaleY;
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(size * view.scaleSmall);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	}

//テキスト設定
	public void setText(String str, float x, float y){
		text	= str;
		mX		= x * mScaleX;
		mY		= y * mScaleY;
	}
	
	public void setCenterText(String str, float x, float y){
		text	= str;
		float textWidth	= paint.measureText(str);
		// Subtracting half the measured width centers the text horizontally on x.
		mX		= x * mScaleX - textWidth / 2;
		// ascent is negative, so subtracting the half-sum lowers the baseline. With ascent -30 and
		// descent 8, the baseline falls 11 px below y*scaleY, which centers the glyphs vertically.
		mY		= y * mScaleY - (paint.descent() + paint.ascent()) / 2;
	}
	
	public void setLeftCenterText(String str, float x, float y){
		text	= str;
		mX		= x * mScaleX;
		mY		= y * mScaleY - (paint.descent() + paint.ascent()) / 2;
	}
	
	public void setRightCenterText(String str, float x, float y){
		text	= str;
		// The text ends at x.
		mX		= x * mScaleX - paint.measureText(str);
		mY		= y * mScaleY - (paint.descent() + paint.ascent()) / 2;
	}
	
//テキストの描画
	public void draw(Canvas canvas){
		// Uses the text and position from the most recent setter call.
		canvas.drawText(text,
				mX,
				mY,
				paint);
	}
	
	/**
	 * Draws at a scaled baseline with no alignment and leaves the stored text untouched.
	 */
	public void draw(String str, float x, float y, Canvas canvas){
		canvas.drawText(str,
				x * mScaleX,
				y * mScaleY,
				paint);
	}
}
