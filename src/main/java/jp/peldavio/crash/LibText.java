/*
 * Draws white, bold, anti-aliased text on a Canvas. A set method stores the string and turns the
 * given anchor point into the left-baseline point that drawText expects. draw(Canvas) then uses
 * that stored state, so a set call must come first. The four-argument draw ignores the stored
 * state.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

//------------------------------------------------------------------------------
/**
 * テキスト処理.
 */
public class LibText {

	String text;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mX;
	private float mY;
	    
    //--------------------------------------------------------------------------
    /**
     * コンストラクタ.
     */
    public LibText(int fontSize) {
		
    	// ペイント初期化
    	paint.setColor(Color.rgb(255, 255, 255));
        // The size must be set before any measureText or ascent/descent call, because the set
        // methods use those values to work out positions.
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    //--------------------------------------------------------------------------
    /**
     * 文字列設定.
     */
    public void setText(String str, float posX, float posY) {

    	this.text = str;
    	this.mX = posX;
    	this.mY = posY;
    }

    //--------------------------------------------------------------------------
    /**
     * センター文字列設定.
     */
    public void setCenterText(String str, float posX, float posY) {

    	this.text = str;
    	// センタリング用の座標計算
    	float width = this.paint.measureText(str);
    	// Moving left by half the measured width centres the string: a 100-pixel string at posX
    	// 400 starts at 350.
    	this.mX = posX - width / 2;
		// Ascent is negative, so this moves the baseline down until the glyphs' vertical middle
		// sits on posY. With ascent -28 and descent 7, the baseline is posY + 10.5.
		this.mY = posY - (this.paint.descent() + this.paint.ascent()) / 2;
    }

    //--------------------------------------------------------------------------
    /**
     * 左Yセンター文字列設定.
     */
    public void setLeftCenterText(String str, float posX, float posY) {

    	this.text = str;
    	this.mX = posX;
		this.mY = posY - (this.paint.descent() + this.paint.ascent()) / 2;
    }

    //--------------------------------------------------------------------------
    /**
     * 右Yセンター文字列設定.
     */
    public void setRightCenterText(String str, float posX, float posY) {

    	this.text = str;
    	// 右センタリング用の座標計算

    	this.mX = posX - this.paint.measureText(str);
		this.mY = posY - (this.paint.descent() + this.paint.ascent()) / 2;
    }

    //--------------------------------------------------------------------------
    /**
     * 描画.
     */
    public void draw(Canvas canvas) {

		// The text stays null until a set method has run.
		canvas.drawText(this.text, mX, mY, this.paint);
    }

    //--------------------------------------------------------------------------
    /**
     * 描画.
     */
    public void draw(String text, float posX, float posY, Canvas canvas) {

		canvas.drawText(text, posX, posY, this.paint);
    }
    
}
//------------------------------------------------------------------------------
