/*
 * Draws bold white text with a black outline. It does this by drawing the same string twice: first
 * with the stroke paint, then with the fill paint on top. The set methods store the text and work
 * out a baseline so that the text is centred, left-aligned or right-aligned on a point.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

//枠付き文字表示用のクラス
public class LibFrameText {
	private float mX;
	private float mY;

	Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	String text;
	Paint paintStroke=new Paint(Paint.ANTI_ALIAS_FLAG);

	public LibFrameText(int size){
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(size);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paintStroke.setColor(Color.rgb(0, 0, 0));
		paintStroke.setTextSize(size);
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		paintStroke.setStrokeWidth(3.0f);
		paintStroke.setStyle(Paint.Style.STROKE);
	}

	public void setText(String t, float x, float y){
		text=t;
		mX=x;
		mY=y;
	}

	public void setCenterText(String t, float x, float y){
		text=t;
		float width=paint.measureText(text);

		mX=x-width/2;
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the glyphs are centred vertically on y.
		mY=y-(paint.descent()+paint.ascent())/2;
	}

	public void setLeftCenterText(String t, float x, float y){
		text=t;

		mX=x;
		mY=y-(paint.descent()+paint.ascent())/2;
	}

	public void setRightCenterText(String t, float x, float y){
		text=t;
		float width=paint.measureText(text);
		mX=x-width;
		mY=y-(paint.descent()+paint.ascent())/2;
	}

	public void draw(Canvas c){
		// The outline is drawn first so that the fill covers its inner half.
		c.drawText(text, mX, mY, paintStroke);
		c.drawText(text, mX, mY, paint);
	}

	public void draw(String string, float x, float y, Canvas c){
		c.drawText(string, x, y, paintStroke);
		c.drawText(string, x, y, paint);
	}

}
