/*
 * Keeps one bold, white, anti-aliased Paint at the given text size and draws a single string with
 * it on a Canvas. The set methods store the string and work out its baseline start point for left,
 * centred or right alignment, and draw(Canvas) then renders that stored string. One set call must
 * come first, otherwise text is still null when draw(Canvas) runs.
 */
package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

//==================================================
//	文字処理
//==================================================
public class LibText
{
	//各種変数
	Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	String text;
	private float mX, mY;

	//---------------------------------------------
	//	コンストラクタ
	//---------------------------------------------
	public LibText( int pt )
	{
		paint.setColor( Color.rgb( 255, 255, 255 ) );
		paint.setTextSize( pt );
		paint.setTypeface( Typeface.DEFAULT_BOLD );
	}

	//---------------------------------------------
	//	テキスト設定
	//---------------------------------------------
	public void setText( String str, float x, float y )
	{
		text = str;
		mX = x;
		mY = y;
	}

	//---------------------------------------------
	//	センタリング
	//---------------------------------------------
	public void setCenterText( String str, float cx, float cy )
	{
		text = str;
		// Centring uses the measured width, e.g. width 100 at cx 400 gives mX 350.
		float strW = paint.measureText( str );
		mX = cx - ( strW / 2 );
		// Ascent is negative and descent positive, so half their sum is the offset from the
		// baseline to the glyphs' middle; with ascent -30 and descent 8 this gives -11, so mY = cy
		// + 11.
		mY = cy - ( ( paint.descent() + paint.ascent() ) / 2 );
	}

	//---------------------------------------------
	//	左センタリング
	//---------------------------------------------
	public void setLeftCenterText( String str, float ll, float cy )
	{
		text = str;
		mX = ll;
		mY = cy - ( ( paint.descent() + paint.ascent() ) / 2 );
	}

	//---------------------------------------------
	//	右センタリング
	//---------------------------------------------
	public void setRightCenterText( String str, float rr, float cy )
	{
		text = str;
		float strW = paint.measureText( str );
		// The string's right edge ends exactly at rr.
		mX = rr - strW;
		mY = cy - ( ( paint.descent() + paint.ascent() ) / 2 );
	}

	//---------------------------------------------
	//	文字を描く
	//---------------------------------------------
	public void draw( Canvas canvas )
	{
		canvas.drawText( text, mX, mY, paint );
	}
	public void draw( String str, float x, float y, Canvas canvas )
	{
		// Uses the shared paint, but neither reads nor changes the stored text or position.
		canvas.drawText( str, x, y, paint );
	}
}
