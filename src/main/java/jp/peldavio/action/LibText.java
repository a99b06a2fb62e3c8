/*
 * Holds one string, a drawing position and a bold white anti-aliased paint whose size is fixed at
 * construction. The setters store the text and work out its baseline-left point from an anchor:
 * top-left as given, centred on a point, or vertically centred against a left or right edge. They
 * use the paint's measured width and its ascent and descent. draw(Canvas) then paints whatever the
 * last setter stored, while the four-argument draw ignores that state.
 */
package jp.peldavio.action;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibText {
	
	//テキストデータ
	String text;
	Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); //ペイントオブジェクト
	private float mX; //Ｘ座標
	private float mY; //Ｙ座標
	
	//***************************************************************************
	//コンストラクタ
	//***************************************************************************
	public LibText(int size) {
		paint.setColor(Color.rgb(255, 255, 255)); //フォントカラーセット
		// This pixel size decides the measured width and the ascent and descent used by the
		// centring setters.
		paint.setTextSize(size); //フォントサイズ設定
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	//***************************************************************************
	//座標をセット
	//***************************************************************************
	public void setText(String inText, float inX, float inY) {
		text = inText;
		mX = inX;
		mY=inY;
	}
		
	//***************************************************************************
	//●センター座標、フォントをセットする
	//***************************************************************************
	public void setCenterText(String inText, float cx, float cy) {
	
		//文字の横幅
		text=inText;
		float wd = paint.measureText(text);
		
		//文字サイズ幅を取得の取得
		float ctr = (paint.descent() + paint.ascent()) / 2;
		
		//指定座標の中央に配置するようにセット！
		mX=cx - (wd / 2.0f);
		// The ascent is negative and the descent positive, so their mean is the baseline-to-middle
		// offset. With ascent -30 and descent 8, ctr is -11 and cy 100 gives a baseline of 111. A
		// width of 80 with cx 200 gives mX 160.
		mY=cy - ctr;
		
	}

	//***************************************************************************
	//中央左寄りバージョン
	//***************************************************************************
	public void setLeftCenterText(String inText, float x, float centerY) {
	
		//Xはそのまま
		text=inText;
		// The paint draws left-aligned, so x is used directly as the left edge.
		mX=x;
		
		//文字サイズ幅を取得の取得
		float ctr = (paint.descent() + paint.ascent()) / 2;
		
		//縦方向を指定座標の中央に配置するようにセット！
		mY=centerY - ctr;
		
	}
	
	//***************************************************************************
	//中央右寄りバージョン
	//***************************************************************************
	public void setRightCenterText(String inText, float rightX, float centerY) {
	
		//文字の横幅
		text=inText;
		float wd = paint.measureText(text);
		// For example, a text 50 wide with rightX 300 starts at 250, so it ends on the given edge.
		mX=rightX - wd; //横幅ずらしてから
		
		//文字サイズ幅を取得の取得
		float ctr = (paint.descent() + paint.ascent()) / 2;
		
		//縦方向を指定座標の中央に配置するようにセット！
		mY=centerY - ctr;
		
	}
	//***************************************************************************
	//●描画する（セットしたデータから）
	//***************************************************************************
	public void draw(Canvas canvas) {
		// Uses the text and baseline from the last setter call; text stays unset until one of them
		// runs.
		canvas.drawText(text, mX, mY, paint);
	}
	//***************************************************************************
	//●描画する（パラメータから）
	//***************************************************************************
	public void draw(String inText, float inX, float inY, Canvas canvas) {
		// inX and inY are the left end of the baseline, and the stored text and position are left
		// unchanged.
		canvas.drawText(inText, inX, inY, paint);
		}
	
}
