/*
 * Draws outlined text: every draw paints a black 3-pixel stroke pass, then a white bold fill at
 * the same point. The setters store the text and a baseline point, converting center or edge
 * anchors using the measured width and font metrics. draw(Canvas) then uses that stored state, so
 * a setter must run before it.
 */
package jp.peldavio.chat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText {
	String text;

	Paint paint;

	Paint paintStroke;
	/** 描画X座標 */
	private float mX;
	/** 描画Y座標 (ベースライン) */
	private float mY;

	public LibFrameText(int textSize){
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255,255,255));
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		

		paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setColor(Color.rgb(0,0,0));
		paintStroke.setTextSize(textSize);
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		paintStroke.setStrokeWidth(3);
		paintStroke.setStyle(Paint.Style.STROKE);
	}
	
	public void setText(String text, float x, float y){
		this.text = text;
		this.mX = x;
		this.mY = y;
	}
	
	public void setCenterText(String text, float centerX, float centerY){
		this.text = text;
		
		// Y軸補正値
        float correctY = -(paint.descent() + paint.ascent())/2;

        float textWidth = paint.measureText(text);

		// X軸補正値
		float correctX = -(textWidth/2);
		
	    this.mX = centerX + correctX;
	    this.mY = centerY + correctY;
	}
	
	public void setLeftCenterText(String text, float leftX, float centerY){
		this.text = text;

        // Y軸補正値
        float correctY = -(paint.descent() + paint.ascent())/2;
        
        this.mX = leftX;
	    this.mY = centerY + correctY;
	}
	
	public void setRightCenterText(String text, float rightX, float centerY){
		this.text = text;

        // Y軸補正値
        float correctY = -(paint.descent() + paint.ascent())/2;

        // X軸補正値
        float correctX = - paint.measureText(text);

        // Subtracting the full measured width makes the text end at rightX.
        this.mX = rightX + correctX;
	    this.mY = centerY + correctY;
	}

	public void draw(Canvas canvas){
        // The stroke goes first so the fill covers its inner half, leaving a black outline.
        canvas.drawText(this.text, this.mX, this.mY, paintStroke);
        canvas.drawText(this.text, this.mX, this.mY , paint);
	}
	
	public void draw(String text, float x, float y, Canvas canvas){
        canvas.drawText(text, x, y, paintStroke);
        canvas.drawText(text, x, y , paint);
	}
	
	/**
	 * Uses the same centering as setCenterText but draws immediately, leaving the stored text and
	 * position unchanged.
	 */
	public void drawCenter(String text, float centerX, float centerY, Canvas canvas){
        // Y軸補正値
        float correctY = -(paint.descent() + paint.ascent())/2;

        float textWidth = paint.measureText(text);

		// X軸補正値
		float correctX = -(textWidth/2);

        canvas.drawText(text, centerX+correctX, centerY+correctY, paintStroke);
        canvas.drawText(text, centerX+correctX, centerY+correctY, paint);
	}

}
