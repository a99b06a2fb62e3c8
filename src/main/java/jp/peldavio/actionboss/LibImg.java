/*
 * Draws one bitmap, or one frame of a bitmap array, scaled from its full source rectangle into a
 * destination rectangle on a Canvas. src is fixed at construction from the bitmap or first frame,
 * while dst is moved and resized by setPos, setSize and the positional draw. width and height
 * store the cell size, so moving the image keeps its size.
 */
package jp.peldavio.actionboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class LibImg {
	float width,height;
	
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	//元画像の切り取り位置
	Rect src = null;
	//画面描画位置
	RectF dst = null;
	private Bitmap mBmp;
	private Bitmap[] mArrBmp;
	private LibImg(){}
	public LibImg(Bitmap bmp,float cellWidth,float cellHeight){
		this();
		this.width=cellWidth;
		this.height=cellHeight;

		mBmp = bmp;
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		// setImg keeps this rectangle, so a replacement bitmap is sampled with the original
		// bitmap's bounds.
		src = new Rect(0,0,bmpWidth,bmpHeight);
		dst = new RectF(0,0,cellWidth,cellHeight);
	}
	public LibImg(Bitmap[] arrBmp,float cellWidth,float cellHeight){
		this();
		this.width=cellWidth;
		this.height=cellHeight;

		mArrBmp = arrBmp;
		// Every frame is sampled with the bounds of frame 0, and an empty array throws here.
		int bmpWidth = arrBmp[0].getWidth();
		int bmpHeight = arrBmp[0].getHeight();
		src = new Rect(0,0,bmpWidth,bmpHeight);
		dst = new RectF(0,0,cellWidth,cellHeight);
	}
	//座標変更を割り当て
	public void setPos(float x,float y){
		dst.left = x;
		dst.top = y;
		dst.right = width+x;
		dst.bottom = height+y;
	}
	//位置マスも変更可能に
	public void setPos(float x,float y
			,float w,float h){
		width = w;	height = h;
		dst.left = x;
		dst.top = y;
		dst.right = w + x;
		dst.bottom = h + y;
	}
	public void setSize(float w,float h){
		width = w;	height = h;
		// Keeps the top-left corner and grows or shrinks toward the right and bottom.
		dst.right = w + dst.left;
		dst.bottom = h+dst.top;
	}
	//画像の差し替え
	public void setImg(Bitmap bmp){
		mBmp = bmp;
	}
	public void draw(Canvas canvas){
		canvas.drawBitmap(mBmp, src, dst, paint);
	}
	/**
	 * imgNum must be a valid index into the frame array, or an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public void draw(int imgNum,Canvas canvas){
		if(mArrBmp==null)return;
		Bitmap bmp = mArrBmp[imgNum];
		if(bmp==null)return;
		canvas.drawBitmap(bmp, src, dst, paint);
	}

	/**
	 * 描画座標を指定して画像を描画
	 * @param posX 描画X座標
	 * @param posY 描画Y座標
	 * @param canvas 対象のキャンバス
	 */
	public void draw(float posX,float posY,Canvas canvas){
		// These writes persist, so a later draw(canvas) uses this position too.
		dst.left = posX;
		dst.right = posX + width;
		dst.top = posY;
		dst.bottom = posY + height;
		canvas.drawBitmap(mBmp, src, dst, paint);
	}
	public Bitmap[] getArrImg(){
		return mArrBmp;
	}
	/**
	 * Recycled bitmaps free their pixel memory and cannot be drawn afterwards.
	 */
	public void release(){
		if(mBmp!=null){
			mBmp.recycle();
			mBmp=null;
		}
		if(mArrBmp!=null){
			for(Bitmap bmp:mArrBmp){
				if(bmp!=null)bmp.recycle();
			}
		}
	}
}
