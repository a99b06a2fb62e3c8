/*
 * Draws a bitmap, or one frame of a bitmap array, scaled from the whole source image into a
 * destination rectangle of a set width and height. Both constructors fix the source rectangle from
 * the image size and place the destination at the origin. The setPos and setSize methods move or
 * resize the destination, and the draw methods paint into it with one anti-aliased paint. The
 * destination is shared state: draw(x, y, canvas) overwrites it, so a later draw(canvas) reuses
 * that last position. release recycles the held bitmaps.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class LibImg {
	
	private Bitmap mBmp;
	private Bitmap[] mArrBmp;
	Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); //ペイントオブジェクト
	float width, height; //横幅、高さ
	/**
	 * Covers the full source image and is set only in the constructors, so every frame of the
	 * array shares it.
	 */
	Rect src; //切り取り範囲
	RectF dst; //表示範囲


	
	private LibImg() {
	}
	//***************************************************************************
	//コンストラクタ
	//***************************************************************************
	public LibImg(Bitmap bmp, float iWidth, float iHeight) {
		this();

		//横幅、高さ
		width=iWidth;
		height=iHeight;

		//画像
		mBmp = bmp;
		
		int w = mBmp.getWidth();
		int h = mBmp.getHeight();
		
		//切り取り範囲(画像全体の場合)
		src = new Rect(0, 0, w, h);
		
		//表示範囲
		dst = new RectF(0, 0, width, height);
	}
	
	//配列バージョン
	public LibImg(Bitmap[] arrBmp, float iWidth, float iHeight) {
		this();

		//横幅、高さ
		width=iWidth;
		height=iHeight;

		//画像
		mArrBmp = arrBmp;
		
		// The source size comes from element 0 only, so the array must be non-empty and its frames
		// are scaled as if they share that size.
		int w = arrBmp[0].getWidth();
		int h = arrBmp[0].getHeight();
		
		//切り取り範囲(画像全体の場合)
		src = new Rect(0, 0, w, h);
		
		//表示範囲
		dst = new RectF(0, 0, width, height);
	}
	
	//***************************************************************************
	//座標をセット
	//***************************************************************************
	public void setPos(float inX, float inY) {
		dst.left = inX;
		dst.top = inY;
		// For example, setPos(10, 20) with width 64 and height 32 gives a destination of (10, 20,
		// 74, 52).
		dst.right = inX + width;
		dst.bottom = inY + height;
	}
	
	public void setPos(float inX, float inY, float inWidth, float inHeight) {
		//横幅、高さ
		width=inWidth;
		height=inHeight;
		
		dst.left = inX;
		dst.top = inY;
		dst.right = inX + inWidth;
		dst.bottom = inY + inHeight;
	}
	
	//***************************************************************************
	//サイズをセット
	//***************************************************************************
	public void setSize(float inWidth, float inHeight) {
		width=inWidth;
		height=inHeight;
		// Keeps the top-left corner and moves only the right and bottom edges.
		dst.right = dst.left + inWidth;
		dst.bottom = dst.top + inHeight;
	}
	//***************************************************************************
	//画像をセット
	//***************************************************************************
	public void setImg(Bitmap bmp) {
		// The source rectangle is not updated, so it still uses the size of the image given to the
		// constructor.
		mBmp = bmp;
	}
	
	//***************************************************************************
	//●描画する（セットしたデータから）
	//***************************************************************************
	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBmp, src, dst, paint);
	}
	//配列から取得
	public void draw(int num, Canvas canvas) {
		//nullじゃなければとりだす
		if(mArrBmp != null) {
			// num must lie inside the array bounds; a null slot is skipped without drawing.
			if(mArrBmp[num] != null) {
				canvas.drawBitmap(mArrBmp[num], src, dst, paint);
			}
		}
	}
	
	//***************************************************************************
	//●描画する（引数で座標を指定）
	//***************************************************************************
	public void draw(float x, float y, Canvas canvas) {
		dst.left = x;
		dst.top = y;
		dst.right = x + width;
		dst.bottom = y + height;
		canvas.drawBitmap(mBmp, src, dst, paint);
	}
	
	//配列の画像を取得する
	public Bitmap[] getArrImg() {
		return mArrBmp;
	}
	
	///////////////////////////////
	// メモリ解放
	///////////////////////////////
	public void release(){
		if(mBmp != null){
			mBmp.recycle();
			mBmp = null;
		}
		//配列もしらべる
		if(mArrBmp != null){
			// Each non-null frame in the array is recycled as well.
			for(Bitmap bitmap : mArrBmp){
				if(bitmap != null){
					bitmap.recycle();
				}
			}
		}
	}

}
