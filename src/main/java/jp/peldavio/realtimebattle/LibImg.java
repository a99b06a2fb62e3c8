/*
 * Wraps one bitmap, or an array of frames, for drawing onto a Canvas. Source and destination
 * rectangles are kept between draws. Positions and sizes are given in design units and multiplied
 * by the view's scaleX/scaleY to get screen pixels. setPos, setSize and draw(x, y, canvas) rewrite
 * dst, and the other draw methods reuse whatever dst holds. release recycles the bitmaps, so no
 * draw may follow it.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class LibImg {
//インスタンス紹介
	private BattleView mView;			//対戦画面クラス
	private Bitmap mBmp;				//画像
	private RectF mShakeDst = new RectF();

	private Bitmap[] mArrBmp;			//画像
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
//パラメータインスタンス紹介
	Rect src;			//元画像の範囲
	RectF dst;			//表示画面の範囲
	boolean shakeFlag;	//画面全体を震えるようにするか
	
	private float mScaleX;			//画像スケールX
	private float mScaleY;			//画像スケールY
	float width;
	float height;
	
//コンストラクタ
	private LibImg(){
	}
	
	public LibImg(Bitmap bmp, float imgWidth, float imgHeight, BattleView view){
		this();
		
		mView		= view;
		mScaleX		= view.scaleX;
		mScaleY		= view.scaleY;
		width		= imgWidth;
		height		= imgHeight;
		mBmp		= bmp;
		
		//元画像サイズを取得
				int bmpWidth	= bmp.getWidth();
				int bmpHeight	= bmp.getHeight();
				
				// src spans the whole bitmap, so drawBitmap stretches the full image into dst.
				src = new Rect(0,			//srcLeft
						0,					//srcTop
						bmpWidth,			//srcRight
						bmpHeight);			//srcBottom
				// dst starts at the origin. With scaleX 1.5 and imgWidth 100, right is 150.
				dst = new RectF(0,			//destLeft
						0,					//destTop
						mScaleX * imgWidth,	//destRight
						mScaleY * imgHeight);//destBottom
	}
	
	public LibImg(Bitmap[] bmp, float imgWidth, float imgHeight, BattleView view){
		this();
		
		mScaleX		= view.scaleX;
		mScaleY		= view.scaleY;
		width		= imgWidth;
		height		= imgHeight;
		mArrBmp		= bmp;
		
		//元画像サイズを取得
		int bmpWidth	= bmp[0].getWidth();
		int bmpHeight	= bmp[0].getHeight();
		
		src = new Rect(0,			//srcLeft
				0,					//srcTop
				bmpWidth,			//srcRight
				bmpHeight);			//srcBottom
		dst = new RectF(0,			//destLeft
				0,					//destTop
				mScaleX * imgWidth,	//destRight
				mScaleY * imgHeight);//destBottom
	}

//Pos(座標)を設定
	public void setPos(float x, float y){
		// With x=10, width=100 and scaleX 2, left is 20 and right is 220.
		dst.left	= x * mScaleX;
		dst.top		= y * mScaleY;
		dst.right	= (x + width) * mScaleX;
		dst.bottom	= (y + height) * mScaleY;
	}

	public void setPos(float x, float y, float width, float height){
		this.width	= width;
		this.height	= height;
		
		dst.left	= x * mScaleX;
		dst.top		= y * mScaleY;
		dst.right	= (x + width) * mScaleX;
		dst.bottom	= (y + height) * mScaleY;
	}
	
//Size(サイズ)を設定
	public void setSize(float width, float height){
		this.width	= width;
		this.height	= height;
		
		// left and top stay where they are; only the right and bottom edges move.
		dst.right	= dst.left + width * mScaleX;
		dst.bottom	= dst.top + height * mScaleY;
	}
	
//画像を描画
	public void draw(Canvas canvas){
		// The shake moves the image only horizontally, through a separate rectangle, so dst is
		// unchanged and the offset never builds up between frames.
		if(shakeFlag && mView.shakeX != 0){
			mShakeDst.left		= dst.left + mView.shakeX * mScaleX;
			mShakeDst.top		= dst.top;
			mShakeDst.right		= dst.right + mView.shakeX * mScaleX;
			mShakeDst.bottom	= dst.bottom;
			canvas.drawBitmap(mBmp, src, mShakeDst, paint);
		}
		else{
			canvas.drawBitmap(mBmp, src, dst, paint);
		}
	}
	
	public void draw(int imgNum, Canvas canvas){
		// A null array or an empty slot draws nothing. imgNum must be a valid index.
		if(mArrBmp!=null && mArrBmp[imgNum]!=null){
			canvas.drawBitmap(mArrBmp[imgNum], src, dst, paint);
		}
	}

//画像を描画
	public void draw(float x, float y, Canvas canvas){
		// This overwrites dst, so a later draw(canvas) uses this position.
		dst.left	= x * mScaleX;
		dst.top		= y * mScaleY;
		dst.right	= (x + width) * mScaleX;
		dst.bottom	= (y + height) * mScaleY;
		
		canvas.drawBitmap(mBmp, src, dst, paint);
	}

//画像をリリース
	public void release(){
		// mBmp is set to null after recycling. The array entries are recycled, but the array
		// itself is kept.
		if(mBmp != null){
			mBmp.recycle();
			mBmp = null;
		}
		if(mArrBmp != null){
			for(Bitmap bmp:mArrBmp){
				if(bmp != null) bmp.recycle();
			}
		}
	}
}
