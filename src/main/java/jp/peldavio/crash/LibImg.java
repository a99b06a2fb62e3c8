/*
 * Draws one bitmap, or one frame from an array of equal-sized bitmaps, scaled from a fixed source
 * rectangle into a destination rectangle on a Canvas. The source rectangle is taken at
 * construction from the bitmap, or from the array's first element. setPos, setSize and the
 * positioned draw keep dst.right equal to left plus width and dst.bottom equal to top plus height.
 * release recycles the bitmaps, after which they must not be drawn.
 */
package jp.peldavio.crash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

//------------------------------------------------------------------------------
/**
 * 画像処理
 */
public class LibImg {

	private Bitmap mBmp;
    RectF dst;
    Rect src;
    /**
     * One anti-aliased Paint is shared by every draw call of this instance.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float width;
    float height;
    private Bitmap[] mArrBmp;

    //--------------------------------------------------------------------------
    /**
     * コンストラクタ隠蔽.
     */
    private LibImg() {
		
    }
    
    //--------------------------------------------------------------------------
    /**
     * コンストラクタ.
     */
    public LibImg(Bitmap bmp, float width, float height) {

    	this();

    	this.width = width;
    	this.height = height;

    	mBmp = bmp;
    	int imgWidth = bmp.getWidth();
    	int imgHeight = bmp.getHeight();
    	
		// The source covers the whole bitmap, so drawing scales all of it into dst whatever its
		// pixel size.
		src = new Rect(0, 0, imgWidth, imgHeight);
    	dst = new RectF(0, 0, width, height);
    }

    //--------------------------------------------------------------------------
    /**
     * コンストラクタ.
     */
    public LibImg(Bitmap[] arrBmp, float width, float height) {

    	this();

    	this.width = width;
    	this.height = height;

    	mArrBmp = arrBmp;
    	// Frame size comes from element 0 alone, so every frame uses that source rectangle; an
    	// empty array or a null first element throws here.
    	int imgWidth = arrBmp[0].getWidth();
    	int imgHeight = arrBmp[0].getHeight();
    	
		src = new Rect(0, 0, imgWidth, imgHeight);
    	dst = new RectF(0, 0, width, height);
    }

    //--------------------------------------------------------------------------
    /**
     * 位置設定
     */
    public void setPos(float x, float y) {

    	// Keeps the stored width and height, so the rectangle moves without resizing.
    	this.dst.left = x;
    	this.dst.top = y;
    	this.dst.right = width + x;
    	this.dst.bottom = height + y;
    }

    //--------------------------------------------------------------------------
    /**
     * 位置設定
     */
    public void setPos(float x, float y, float width, float height) {

    	this.width = width;
    	this.height = height;
    	this.dst.left = x;
    	this.dst.top = y;
    	this.dst.right = x + width;
    	this.dst.bottom = y + height;
    }

    //--------------------------------------------------------------------------
    /**
     * サイズ設定
     */
    public void setSize(float width, float height) {

    	this.width = width;
    	this.height = height;
    	// Resizes around the current top-left corner, e.g. left 10 and width 50 give right 60.
    	this.dst.right = this.dst.left + width;
    	this.dst.bottom = this.dst.top + height;
    }

    //--------------------------------------------------------------------------
    /**
     * 描画
     */
    public void draw(Canvas canvas) {

		// mBmp is set only by the single-bitmap constructor; the array constructor leaves it null.
		canvas.drawBitmap(mBmp, src, dst, paint);
    }

    //--------------------------------------------------------------------------
    /**
     * 描画
     */
    public void draw(int num, Canvas canvas) {

		// Null frames are skipped silently, but num must still lie within the array bounds.
		if(mArrBmp != null && mArrBmp[num] != null){
			
			canvas.drawBitmap(mArrBmp[num], src, dst, paint);
		}

    }

    //--------------------------------------------------------------------------
    /**
     * 描画
     */
    public void draw(float x, float y, Canvas canvas) {

    	// Moves dst for good, so later draw(Canvas) calls also use this position.
    	this.dst.left = x;
    	this.dst.top = y;
    	this.dst.right = x + width;
    	this.dst.bottom = y + height;

		canvas.drawBitmap(mBmp, src, dst, paint);
    }
    
    //--------------------------------------------------------------------------
    /**
     * 画像取得
     */
    public Bitmap[] getArrImg(){

    	return mArrBmp;
    }

    //--------------------------------------------------------------------------
    /**
     * リリース
     */
    public void release() {

		// mBmp is nulled, so a second release skips it.
		if(mBmp != null){
			
			mBmp.recycle();
			mBmp = null;
		}

		if(mArrBmp != null){

			// The frames are recycled but mArrBmp keeps its references, so getArrImg still returns
			// the recycled bitmaps afterwards.
			for(Bitmap bmp : mArrBmp){
				if(bmp != null) bmp.recycle();
			}
		}

    }
}
//------------------------------------------------------------------------------
