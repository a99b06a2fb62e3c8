/*
 * Holds one item's display data: index, use count, label strings, position, icon and black overlay
 * bitmaps, and paints. drawPageIcon draws the icon at a scrolled position with its name and count
 * centred below it. drawIcon draws the icon at a given point in one of three patterns. getDrawRect
 * gives the rectangle the icon covers.
 */
package jp.peldavio.itemdeck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

// アイテム情報をすべて持ってるけどどうしたもんか
// ●情報は共通
public class DataItem {
	// 数字
	int idx;
	int useNum; // 使用数
	// 文字列
	String numText;
	String name;
	String code;
	// 座標
	PointF pos;
	// 画像
	Bitmap blackImg;
	Bitmap iconImg;
	// ペイント
	Paint paint;
	Paint paintStroke;
	// 枠幅高さ ////
	float width;
	float height;
	private RectF mRect = new RectF();
	// フラグ
	boolean notAvailableFlag; // 利用不可フラグ。黒表示になる
	boolean setDeckFlag;      // デッキの対象か
	boolean sortFlag;
	
	public void drawPageIcon( float scroll, boolean blackFlag, Canvas canvas )
	{
		// Scroll shifts only x.
		float x = pos.x + scroll;
		float y = pos.y;

		// 画像、黒
		canvas.drawBitmap( iconImg, x, y, null );
		
		// The black overlay is drawn when the caller asks for it or when the item is unavailable.
		if( blackFlag ||  notAvailableFlag ) {
			canvas.drawBitmap( blackImg, x, y, null );
		}

		//描画文字
		x += 73;
		float wid = paint.measureText( name );
		wid /= 2;
		// 影
		canvas.drawText( name, x - wid, y + 72 + 55, paintStroke );
		// 本体
		canvas.drawText( name, x - wid, y + 72 + 55, paint       );

		wid = paint.measureText( numText );
		wid /= 2;
		
		y += 72 + 83;
		canvas.drawText( numText, x - wid, y + 0, paintStroke );
		canvas.drawText( numText, x - wid, y    , paint       );
		
	}
	
	// アイコンを描画
	/**
	 * アイコン画像を描画します
	 * @param x
	 * @param y
	 * @param drawPattern 描画パターン( 0=画像のみ描画 1=画像+黒 2=枠(黒)+画像 )
	 * @param canvas
	 */
	public void drawIcon( float x, float y, int drawPattern, Canvas canvas )
	{
	  // Pattern 2 raises the icon 10 above its black frame. Any pattern other than 0, 1 or 2 draws
	  // nothing.
	  float EMBREM_ADJUST = 10;

	  // 画像
	  if( drawPattern == 0 )
	  {
	    canvas.drawBitmap( iconImg, x, y, null );
	  }
	  // 画像+黒
	  else if ( drawPattern == 1 )
	  {
      // 画像を描画
      canvas.drawBitmap( iconImg,  x, y, null );
      // その上に黒を描画
      canvas.drawBitmap( blackImg, x, y, null );
	  }
	  // 枠(黒)+画像
	  else if ( drawPattern == 2 )
    {
      // 画像は枠より上にずらして描画
      canvas.drawBitmap( blackImg, x, y, null );
      canvas.drawBitmap( iconImg,  x, y-EMBREM_ADJUST, null );
    }
	}
	
	/**
	 * 描画範囲のRectFを返します（同じインスタンスを使い回します）。
	 * @param scroll
	 * @return
	 */
	public RectF getDrawRect( float scroll )
	{
		// Returns the same mRect object each time, so a caller that keeps it must copy it before
		// the next call.
		mRect.left   = pos.x + scroll;
		mRect.top    = pos.y;
		mRect.right  = mRect.left + width;
		mRect.bottom = pos.y + height;

		return mRect;
	}
}
