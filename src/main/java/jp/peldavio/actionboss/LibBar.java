/*
 * Draws a horizontal gauge: a background image at full size, a bar image whose width is set to a
 * percent of the maximum width, and an optional second bar that is laid over the first and blinks
 * once the percent falls to or below a threshold. Each draw call takes the current percent, and
 * the last drawn percent is cached so the bars are only resized when it changes. The second bar's
 * blink is driven by its paint alpha, which moves one step per frame in which that bar is drawn.
 */
package jp.peldavio.actionboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class LibBar {
	/**
	 * True while the blink alpha is falling, false while it is rising; only bar2Alpha flips it.
	 */
	boolean mAlphaCon;
	
	private LibImg mBackImg; 	//背景
	private LibImg mBarImg;		//バー
	private LibImg mBarImg2; //点滅するバー
	
	/**
	 * Last percent used to resize the bars; it starts at 0, so the first nonzero draw always
	 * resizes.
	 */
	private int mSavePercent;
	private int mMaxWidth;
	private int mMaxHeight;
	/**
	 * The second bar is drawn only when the percent is at or below this value.
	 */
	private int mImg2Percent;
	
	/*	バー画像はnullならスルー
	 	初期はfullHP　*/
	public LibBar(int posX,int posY
			,int width,int height
			,Bitmap back
			,Bitmap bar
			,Bitmap bar2
			,int percent2
			){
		mMaxWidth = width;
		mMaxHeight = height;
		mBackImg = new LibImg(back, width, height);
		mBackImg.setPos(posX, posY);
		if(bar!=null){
			mBarImg = new LibImg(bar, width, height);
			mBarImg.setPos(posX, posY);
		}
		if(bar2!=null){
			mBarImg2 = new LibImg(bar2, width, height);
			mBarImg2.setPos(posX, posY);
			mImg2Percent = percent2;
			// Starts at 50, the low end of the blink range used in bar2Alpha.
			mBarImg2.paint.setAlpha(50);
		}
	}
	public void draw(float x,float y
			,int percent
			,Canvas canvas){
		mBackImg.setPos(x, y);
		// A percent of 0 skips the bar entirely, so its position is left as it was.
		if(mBarImg!=null&&percent!=0)mBarImg.setPos(x, y);
		if(mBarImg2!=null&&percent<=mImg2Percent)mBarImg2.setPos(x, y);
		draw(percent,canvas);
	}
	public void draw(int percent
			,Canvas canvas){
		mBackImg.draw(canvas);
		if(mBarImg!=null&&percent!=0){
			// An unchanged percent skips setSize and reuses the earlier width.
			if(mSavePercent==percent)
			{
				mBarImg.draw(canvas);
				if(mBarImg2!=null&&percent<=mImg2Percent){
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
			}
			else{
				// Example: mMaxWidth 400 and percent 25 give 400*0.25 = 100.
				float width = mMaxWidth*(percent/100f);
				mBarImg.setSize(width, mMaxHeight);
				mBarImg.draw(canvas);
				if(mBarImg2!=null&&percent<=mImg2Percent){
					mBarImg2.setSize(width, mMaxHeight);
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
				mSavePercent = percent;
			}
		}
	}
	/**
	 * Alpha moves by 10 per call between 50 and 170: from 50 it rises for 12 calls, then falls for
	 * 12.
	 */
	private void bar2Alpha(){
		//mAlphaCon 点滅条件
		int alpha = mBarImg2.paint.getAlpha();
		if(mAlphaCon){
			alpha-=10;
			if(alpha<=50)mAlphaCon = false;
		}else{
			alpha+=10;
			if(alpha>=170)mAlphaCon = true;
		}
		mBarImg2.paint.setAlpha(alpha);
	}
	/**
	 * Only the background is moved and resized here; the bar images keep their old position.
	 */
	public void setPos(float x,float y
			,int width,int height)
	{
		mMaxWidth = width;
		mMaxHeight = height;
		mBackImg.setPos(x, y, width, height);
	}
	public void release(){
		if(mBackImg!=null)
		{
			mBackImg.release();
			mBackImg = null;
		}
		if(mBarImg!=null)
		{
			mBarImg.release();
			mBarImg = null;
		}
		if(mBarImg2!=null)
		{
			mBarImg2.release();
			mBarImg2 = null;
		}
	}
}
