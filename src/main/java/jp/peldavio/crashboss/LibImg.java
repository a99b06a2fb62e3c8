/*
 * Draws a bitmap, or one frame from an array of bitmaps, scaled from its full source size into a
 * destination rectangle on a Canvas. The source rectangle is fixed at construction from the
 * bitmap's size, or from the first array element's size. setPos, setSize and draw(x, y, canvas)
 * move or resize one shared destination rectangle, so a position set by any of them holds for
 * later draws. release recycles the bitmaps, and they must not be drawn after that.
 */
package jp.peldavio.crashboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

//==================================================
//	画像処理
//==================================================
public class LibImg
{
	Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	/**
	 * Display size, used whenever only a position is given.
	 */
	float width, height;
	/**
	 * Covers the whole bitmap; setImg leaves it unchanged, so a replacement bitmap is sampled with
	 * the original bitmap's bounds.
	 */
	Rect src;
	RectF dst;

	private Bitmap mBmp;
	private Bitmap[] mArrBmp;

	private LibImg()
	{
		//設定なし
	}

	public LibImg( Bitmap bmp, float w, float h )
	{
		this();

		width = w;
		height = h;

		mBmp = bmp;

		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		src = new Rect( 0, 0, bmpW, bmpH );
		dst = new RectF( 0, 0, w, h );
	}

	public LibImg( Bitmap[] arrBmp, float w, float h )
	{
		this();

		width = w;
		height = h;

		mArrBmp = arrBmp;

		// All frames are sampled with the first element's size; arrBmp must be non-empty and its
		// first entry non-null.
		int bmpW = arrBmp[0].getWidth();
		int bmpH = arrBmp[0].getHeight();
		src = new Rect( 0, 0, bmpW, bmpH );
		dst = new RectF( 0, 0, w, h );
	}

	//---------------------------------------------
	//	座標のセット(サイズ変更をセットしない場合)
	//---------------------------------------------
	public void setPos( float x, float y )
	{
		dst.left = x;
		dst.top = y;
		dst.right = x + width;
		dst.bottom = y + height;
	}

	//---------------------------------------------
	//	座標/サイズ変更のセット
	//---------------------------------------------
	public void setPos( float x, float y, float w, float h )
	{
		// Also stores the size, so later setPos(x, y) calls keep it.
		width = w;
		height = h;

		dst.left = x;
		dst.top = y;
		dst.right = x + w;
		dst.bottom = y + h;
	}

	//---------------------------------------------
	//	表示サイズのセット
	//---------------------------------------------
	public void setSize( float w, float h )
	{
		width = w;
		height = h;

		// Keeps the top-left corner and resizes toward the right and bottom.
		dst.right = dst.left + w;
		dst.bottom = dst.top + h;
	}

	//---------------------------------------------
	//	画像のセット
	//---------------------------------------------
	public void setImg( Bitmap bmp )
	{
		mBmp = bmp;
	}

	//---------------------------------------------
	//	描画
	//---------------------------------------------
	public void draw( Canvas canvas )
	{
		canvas.drawBitmap( mBmp, src, dst, paint );
	}

	/**
	 * A missing array or null slot draws nothing, but num must be a valid index or the array
	 * access throws.
	 */
	public void draw( int num, Canvas canvas )
	{
		if( mArrBmp == null ) return;
		if( mArrBmp[num] == null ) return;

		canvas.drawBitmap( mArrBmp[num], src, dst, paint );
	}

	/**
	 * Moves the shared destination, so the new position persists for later draw(canvas) calls.
	 */
	public void draw( float x, float y, Canvas canvas )
	{
		dst.left = x;
		dst.top = y;
		dst.right = x + width;
		dst.bottom = y + height;
		canvas.drawBitmap( mBmp, src, dst, paint );
	}

	//---------------------------------------------
	//	配列型の画像データ返す
	//---------------------------------------------
	public Bitmap[] getArrImg()
	{
		return mArrBmp;
	}

	//---------------------------------------------
	//	Bitmap解放
	//---------------------------------------------
	public void release()
	{
		if( mBmp != null )
		{
			mBmp.recycle();
			mBmp = null;
		}

		if( mArrBmp != null )
		{
			// Entries are recycled but the array reference is kept, so getArrImg still returns it.
			for( Bitmap bmp: mArrBmp )
			{
				if( bmp != null ) bmp.recycle();
			}
		}
	}
}
