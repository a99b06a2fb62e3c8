package jp.peldavio.action;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * フレーム付き文字
 */
public class LibFrameText {
	/**
	 * paint fills the text and paintStroke outlines it. Callers change their colours directly.
	 */
	Paint paint;
	Paint paintStroke;
	String text;
	// 描画位置
	private float mX, mY;
	
	/**
	 * コンストラクタ
	 * @param textSize 文字サイズ
	 */
	public LibFrameText(int textSize){
		super();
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
	
	/**
	 * 文字のセット
	 * @param inText
	 * @param x
	 * @param y
	 */
	public void setText(String inText, float x, float y){
		text = inText;
		mX = x;
		mY = y;
	}

	/**
	 * 文字のセット
	 * 中心位置で
	 * @param inText
	 * @param x
	 * @param y
	 */
	public void setCenterText(String inText, float x, float y){
		text = inText;
		// テキストの長さ
		float str_len = paint.measureText(text);
        mX = x - str_len/2;
        // ベースラインをいい感じに
        mY =  y - (paint.descent() + paint.ascent()) / 2;
	}
	
	/**
	 * 文字のセット
	 * x：左寄せ
	 * y ：中心
	 * @param inText
	 * @param x
	 * @param y
	 */
	public void setLeftCenterText(String inText, float x, float y){
		text = inText;
		mX = x;
        // ベースラインをいい感じに
        mY = y - (paint.descent() + paint.ascent()) / 2;
	}
	
    /**
	 * 文字のセット
	 * x：右寄せ
	 * y ：中心
	 * @param inText
	 * @param x
	 * @param y
	 */
	public void setRightCenterText(String inText, float x, float y){
		text = inText;
		// テキストの長さ
		float text_len = paint.measureText(text);
		// Right alignment means the text ends at x, using the width measured with the fill paint.
		mX = x - text_len;
		// ベースラインをいい感じに
		mY =  y - (paint.descent() + paint.ascent()) / 2;
	}
	
	/**
	 * 描画
	 * @param c Canvas
	 */
	public void draw(Canvas c){
		// The outline is drawn first and the fill on top, so the 3-pixel stroke only shows around
		// the edges.
		c.drawText(text, mX, mY, paintStroke);
	    c.drawText(text, mX, mY, paint);
	}
	/**
	 * 描画
	 * @param c Canvas
	 */
	public void draw(String inText, float x, float y, Canvas c){
		c.drawText(inText, x, y, paintStroke);
	    c.drawText(inText, x, y, paint);
	}
	/*
	 * 中心位置に描画
	 */
	public void drawCenter(String inText, float x, float y, Canvas c){
	    // テキストの長さ
	    float str_len = paint.measureText(inText);
	    x = x - str_len/2;
	    y = y - (paint.descent() + paint.ascent()) / 2;
		
		c.drawText(inText, x, y, paintStroke);
	    c.drawText(inText, x, y, paint);
	}
}
