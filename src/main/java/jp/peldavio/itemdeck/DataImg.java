/*
 * Wraps a bitmap together with a source rectangle covering the whole bitmap and a destination
 * rectangle on the canvas. The destination starts at the origin at the bitmap's own size. setPos
 * moves it and keeps its size, setSize resizes it and keeps its top-left corner, and draw scales
 * the bitmap into it. An optional filter bitmap is drawn on top when filterFlag is set.
 */
package jp.peldavio.itemdeck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

// イメージデータ
public class DataImg 
{
  private Bitmap           mBmp;
  private Bitmap           mFilterBmp;
	private Rect             mSrc;
	private RectF            mDst;
	private RectF            mScrollDst;

	/**
	 * Set this only on an instance built with the two-argument constructor, since only that one
	 * sets mFilterBmp.
	 */
	boolean   filterFlag;

	private DataImg(){};

	public DataImg( Bitmap srcBmp )
	{
		// イメージ
		mBmp    = srcBmp;
		
		// 当たり判定を自動でとる
		int wid = mBmp.getWidth();
		int hei = mBmp.getHeight();
		mSrc    = new Rect ( 0, 0, wid, hei );
		mDst    = new RectF( 0, 0, wid, hei );
		mScrollDst = new RectF( 0, 0, wid, hei );
	}

	public DataImg( Bitmap srcBmp, Bitmap srcFilterBmp )
	{
		this( srcBmp );
		
		// 画像を絵合わせ、サイズは無視
		mFilterBmp = srcFilterBmp;
	}
	
	
	public void draw( Canvas canvas )
	{
		canvas.drawBitmap( mBmp, mSrc, mDst, null );
		
		// フィルターありの場合
		if( filterFlag )
		{
			// The filter is drawn with the main bitmap's mSrc, so its own size plays no part.
			canvas.drawBitmap( mFilterBmp, mSrc, mDst, null );
		}
	}

	// スクロール情報のっけて
	public void draw( float scroll, Canvas canvas )
	{
		// Shifts only horizontally and uses a reused rectangle, so mDst stays unchanged. No filter
		// layer is drawn here.
		mScrollDst.top    = mDst.top;
		mScrollDst.left   = mDst.left   + scroll;
		mScrollDst.right  = mDst.right  + scroll;
		mScrollDst.bottom = mDst.bottom;
		canvas.drawBitmap( mBmp, mSrc, mScrollDst, null );
	}

	public void setPos( float x, float y )
	{
	  // Keeps the size; for example, (10,20,110,70) with setPos(50,0) becomes (50,0,150,50).
	  float wid = mDst.right - mDst.left;
	  float hei = mDst.bottom - mDst.top;
	  mDst.left   = x;
	  mDst.top    = y;
	  mDst.right  = x + wid;
	  mDst.bottom = y + hei;
	}

	// イメージのサイズを指定します（このサイズは表示サイズです）
	public void setSize( float width, float height )
	{
	  float x = mDst.left;
	  float y = mDst.top;
    mDst.right  = x + width;
    mDst.bottom = y + height;
	}

	// イメージを指定します
	public void setImg( Bitmap newBmp )
	{
	  mBmp = newBmp;

	  // Only the source is reset to the new bitmap's size; mDst stays, so the new image is scaled
	  // into the current display size.
	  final int wid = mBmp.getWidth();
	  final int hei = mBmp.getHeight();
	  mSrc    = new Rect ( 0, 0, wid, hei );
	}

	// タッチの起点、現在地から範囲にあるかどうか
	public boolean touchImg( PointF s, PointF now )
	{
	  // Both the touch start point and the current point must fall inside the unscrolled mDst.
	  return mDst.contains( s.x, s.y ) && mDst.contains( now.x, now.y );
	}

	public void release()
	{
		if ( mBmp != null )
		{
			// After this, draw must not be called, because mBmp is null.
			mBmp.recycle();
			mBmp = null;
		}
	}

}
