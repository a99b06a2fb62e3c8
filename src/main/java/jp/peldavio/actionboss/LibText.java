/*
 * Draws white bold text with a single fill paint and no outline. The setter methods store the text
 * and its position for draw(Canvas), and the centering variants work as in LibFrameText.
 */
package jp.peldavio.actionboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibText {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mX;
	private float mY;
	String text;
	public LibText(int textSize){
	    this.paint.setColor(Color.rgb(255, 255, 255)); 
	    this.paint.setTextSize(textSize); // ここがテキストのサイズ
	    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	public void setText(String text,float x,float y){
		this.text = text;
		mX = x;
		mY = y;
	}
	public void setCenterText(String text,float centerX,float y){
		this.text = text;
		float textWidth = this.paint.measureText(text); // これがテキストの幅
		// Example: a width of 120 and centerX 400 give mX = 400 - 60 = 340.
		mX = centerX - textWidth/2;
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
		mX = x-textWidth;
		mY = y-(paint.descent() + paint.ascent()) / 2;
	}
	public void draw(Canvas canvas){
		// Needs a setter to have run first, because text starts out unset.
		canvas.drawText(text, mX, mY, paint);
	}
	public void draw(String text,float x,float y,Canvas canvas){
		canvas.drawText(text, x, y, paint);
	}
}
