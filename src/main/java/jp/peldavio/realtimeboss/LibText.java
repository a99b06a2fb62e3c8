/*
 * Draws text on an Android Canvas with one anti-aliased bold Paint, white until recoloured; draw
 * puts the baseline at the point, and drawCenter centres the string on it.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibText {

	private Paint mTextPaint;
	
	public LibText(int fontSize) {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.rgb(255, 255, 255));
		mTextPaint.setTextSize(fontSize);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	public void draw( String msg, float x, float y, Canvas canvas ) {
		canvas.drawText(msg, x, y, mTextPaint);
	}
	
	public void drawCenter( String msg, float x, float y, Canvas canvas ) {
		float measure = mTextPaint.measureText(msg);
		float cx = x - measure / 2;
		// ascent is negative and descent positive, so ascent -30 and descent 8 move the baseline
		// down 11, which puts the middle of the glyph box at y.
		float cy = y - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(msg, cx, cy, mTextPaint);
	}
	
	public void setTextColor( int color ) {
		mTextPaint.setColor(color);
	}
	
	/**
	 * setColor also replaces alpha, so call this after setTextColor.
	 */
	public void setAlpha( int alpha ) {
		mTextPaint.setAlpha(alpha);
	}
}
