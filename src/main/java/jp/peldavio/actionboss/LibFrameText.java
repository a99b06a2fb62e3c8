/*
 * Draws outlined text: each string is drawn twice at the same point, first with a black 3-pixel
 * stroke paint and then with a white bold fill paint, so the fill sits on top of the outline. The
 * setter methods store the text and a baseline position, which draw(Canvas) then uses, so one of
 * them must run before that draw. The centering variants use measureText for the width and the
 * font's ascent and descent for the height.
 */
package jp.peldavio.actionboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);	//フチの部分のpaint設定
	private float mX;
	private float mY;
	String text;
	public LibFrameText(int textSize){
	    this.paint.setColor(Color.rgb(255, 255, 255)); 
	    this.paint.setTextSize(textSize); // ここがテキストのサイズ
	    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
	    
	    paintStroke.setColor(Color.rgb(0, 0, 0)); 
	    paintStroke.setTextSize(textSize); 
	    paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
	    paintStroke.setStrokeWidth(3);
	    paintStroke.setStyle(Paint.Style.STROKE);
	}
	public void setText(String text,float x,float y){
		this.text = text;
		mX = x;
		mY = y;
	}
	public void setCenterText(String text,float centerX,float y){
		this.text = text;
		float textWidth = this.paint.measureText(text); // これがテキストの幅
		mX = centerX - textWidth/2;
		// Ascent is negative and descent positive, so subtracting their average moves the baseline
		// down. For example, ascent -30 and descent 8 give (8-30)/2 = -11, so the baseline becomes
		// y+11 and the text's middle lands on y.
		mY = y-(paint.descent() + paint.ascent()) / 2;
	}
	public void setLeftCenterText(String text,float x,float y){
		this.text = text;
		mX = x;
		mY = y-(paint.descent() + paint.ascent()) / 2;
	}
	public void setRightCenterText(String text,float x,float y){
		this.text = text;
		float textWidth = this.paint.measureText(text); // これがテキストの幅
		// Here x is the right edge: the measured width is subtracted so that the text ends at x.
		mX = x-textWidth;
		mY = y-(paint.descent() + paint.ascent()) / 2;
	}
	public void draw(Canvas canvas){
		// The stroke is drawn first so that the fill covers the inner half of the outline.
		canvas.drawText(text, mX, mY, paintStroke);//フチ
		canvas.drawText(text, mX, mY, paint);
	}
	public void draw(String text,float x,float y,Canvas canvas){
		canvas.drawText(text, x, y, paintStroke);//フチ
		canvas.drawText(text, x, y, paint);
	}
	public void drawCenter(String text,float centerX,float y
			,Canvas canvas){
		float textWidth = this.paint.measureText(text); // これがテキストの幅
		float x = centerX - textWidth/2;
		y = y-(paint.descent() + paint.ascent()) / 2;
		canvas.drawText(text, x, y, paintStroke);//フチ
		canvas.drawText(text, x, y, paint);
	}
	/**
	 * The width is measured with the fill paint and does not include the outline.
	 */
	public float getWidth(){
		return this.paint.measureText(text); // これがテキストの幅
	}
}
