/*
 * Draws bold text with a dark outline by painting each string twice at the same spot: first with a
 * 3-pixel black stroke paint, then with the fill paint on top. Both paints use the text size given
 * to the constructor. Colour setters change one paint each, while alpha applies to both.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText {

	Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint mTextPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	String text;
	private float mX;
	private float mY;
	
	public LibFrameText (int textSize) {

		mTextPaint.setColor(Color.rgb(255,255,255));
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		mTextPaintStroke.setColor(Color.rgb(0,0,0));
		mTextPaintStroke.setTextSize(textSize);
		mTextPaintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaintStroke.setStrokeWidth(3);
		mTextPaintStroke.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Stores the text and its position for the one-argument draw, which has no text to draw until
	 * this is called.
	 */
	public void setCenterText (String msg, float centerX, float centerY) {
		
		text = msg;
		float allPixel = mTextPaint.measureText(msg);
		mX = centerX-(allPixel/2);
		
		// Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
		// the glyphs are centred on centerY; e.g. ascent -20 and descent 5 put the baseline 7.5
		// below it.
		mY = centerY-(mTextPaint.descent() + mTextPaint.ascent())/2;
	}

	public void draw (Canvas canvas) {
		
		canvas.drawText(text, mX, mY, mTextPaintStroke);
		canvas.drawText(text, mX, mY, mTextPaint);
	}
	
	public void draw (String text2, float x, float y, Canvas canvas) {
		
		canvas.drawText(text2, x, y, mTextPaintStroke);
		canvas.drawText(text2, x, y, mTextPaint);
	}

	public void drawVerticalCenter (String text2, float x, float y, Canvas canvas) {

		y = y-(mTextPaint.descent() + mTextPaint.ascent())/2;
		canvas.drawText(text2, x, y, mTextPaintStroke);
		canvas.drawText(text2, x, y, mTextPaint);
	}

	public void drawVerticalCenterRight (String text2, float right, float y, Canvas canvas) {

		float allPixel = mTextPaint.measureText(text2);
		// Aligns the text's measured right edge with right.
		float x = right-allPixel;
		y = y-(mTextPaint.descent() + mTextPaint.ascent())/2;
		canvas.drawText(text2, x, y, mTextPaintStroke);
		canvas.drawText(text2, x, y, mTextPaint);
	}
	
	public void drawCenter (String text2, float centerX, float centerY, Canvas canvas) {
		
		float allPixel = mTextPaint.measureText(text2);
		float x = centerX-(allPixel/2);
		float y = centerY-(mTextPaint.descent() + mTextPaint.ascent())/2;
		canvas.drawText(text2, x, y, mTextPaintStroke);
		canvas.drawText(text2, x, y, mTextPaint);
	}
	
	public void setTextColor(int color){
		mTextPaint.setColor(color);
	}

	public void setStrokeColor(int color){
		mTextPaintStroke.setColor(color);
	}

	public void setAlpha(int alpha){
		mTextPaint.setAlpha(alpha);
		mTextPaintStroke.setAlpha(alpha);
	}
	
	/**
	 * Measured with the fill paint, so the outline's extra stroke width is not included.
	 */
	public float getRealWidth(String text){
		
		return mTextPaint.measureText(text);
	}
}
