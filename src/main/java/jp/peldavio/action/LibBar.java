package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * バー、ゲージなど
 */
public class LibBar {
	private LibImg mBackImg;
	private LibImg mBarImg;	// バー本体
	private LibImg mBarImg2;
	private int mSavePercent;
	private int mImg2Percent;
	private int mMaxWidth, mMaxHeight;
	boolean mAlphaCon;

	/**
	 * @param x X座標
	 * @param y Y座標
	 * @param width 横幅
	 * @param height 縦幅
	 * @param backImg 背景画像
	 * @param startImg バー画像 null=なし
	 * @param startImg2 上乗せバー画像 null=なし
	 * @param startImg2BarPer 100のゲージが何%以下の時に上乗せバーが光るか
	 */
	public LibBar(int x, int y, int width, int height, Bitmap backImg, Bitmap startImg, Bitmap startImg2, int startImg2BarPer){
		super();
		
		// mMaxWidth is the width for 100 percent. The draw method scales the bar image from it.
		mMaxWidth = width;
		mMaxHeight = height;
		mBackImg = new LibImg(backImg, width, height);
		mBackImg.setPos(x, y);
		if(startImg != null){
			mBarImg = new LibImg(startImg, width, height);
			mBarImg.setPos(x, y);
		}
		if(startImg2 != null){
			mBarImg2 = new LibImg(startImg2, width, height);
			mBarImg2.setPos(x, y);
			mImg2Percent = startImg2BarPer;
			// The overlay starts at alpha 50, which is the lower bound used by the bar2Alpha
			// method.
			mBarImg2.paint.setAlpha(50);
		}
	}
	
	/**
	 * 描画
	 * @param x X座標
	 * @param y Y座標
	 * @param percent バーの長さ %
	 * @param canvas
	 */
	public void draw(float x, float y, int percent, Canvas canvas){
		mBackImg.setPos(x, y);
		// The bar image is moved only when it will actually be drawn.
		if(mBarImg != null && percent != 0) mBarImg.setPos(x, y);
		if(mBarImg2 != null && percent <= mImg2Percent) mBarImg2.setPos(x, y);
		draw(percent, canvas);
	}
	
	/**
	 * 描画
	 */
	public void draw(int percent, Canvas canvas){
		mBackImg.draw(canvas);
		if(mBarImg != null && percent != 0){
			// The image is resized only when the percent changes. After setPos changes mMaxWidth,
			// an unchanged percent keeps the old size.
			if(mSavePercent == percent){
				mBarImg.draw(canvas);
				if(mBarImg2 != null && percent <= mImg2Percent){
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
			}else{
				// For example, 35 percent of 140 gives 49 pixels.
				float width = mMaxWidth * (percent/100.0f);
				
				mBarImg.setSize(width, mMaxHeight);
				mBarImg.draw(canvas);
				if(mBarImg2 != null && percent <= mImg2Percent){
					mBarImg2.setSize(width, mMaxHeight);
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
				mSavePercent = percent;
			}
		}
	}
	// 上乗せバーのチカチカ
	private void bar2Alpha(){
		int alpha = mBarImg2.paint.getAlpha();
		if(mAlphaCon){
			alpha -= 10;
			if(alpha <= 50){
				mAlphaCon = false;
			}
		}else{
			alpha += 10;
			if(alpha >= 170){
				mAlphaCon = true;
			}
		}
		mBarImg2.paint.setAlpha(alpha);
	}
	
	/**
	 * 描画位置
	 * @param x X座標
	 * @param y Y座標
	 * @param width 横幅
	 * @param height 縦幅
	 */
	public void setPos(float x, float y, int width, int height){
		// Only the background image is resized and moved. The bar images keep their earlier
		// position.
		mMaxWidth = width;
		mMaxHeight = height;
		mBackImg.setPos(x, y, width, height);
	}
	
	/**
	 * リリース
	 */
	public void release(){
		if(mBackImg != null){
			mBackImg.release();
			mBackImg = null;
		}
		if(mBarImg != null){
			mBarImg.release();
			mBarImg = null;
		}
		if(mBarImg2 != null){
			mBarImg2.release();
			mBarImg2 = null;
		}
	}
	
}
