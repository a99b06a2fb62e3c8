/*
 * Draws a gauge made of a background and a bar whose width follows a percentage. An optional
 * second bar is drawn over the main one and blinks once the percentage falls to a set threshold.
 * The bar is only resized when the percentage changes.
 */
package jp.peldavio.crash;

import android.graphics.Bitmap;
import android.graphics.Canvas;

//ゲージ管理
public class LibBar {
	private LibImg mBackImg;
	private LibImg mBarImg;	//ゲージ
	private LibImg mBarImg2;	//残像
	private int mImg2Percent;	//残像表示範囲

	private int mMaxWidth;
	private int mMaxHeight;
	private int mSavePercent;	//最後の％

	boolean mAlphaCon;	//α値の増減(true:減らす false:増やす)

	//背景のx,y, バーのx,yは同じ
	public LibBar(int x, int y, int maxW, int maxH, Bitmap back, Bitmap bar, Bitmap bar2, int bar2Per){
		mMaxWidth=maxW;
		mMaxHeight=maxH;
		mBackImg=new LibImg(back, mMaxWidth, mMaxHeight);
		mBackImg.setPos(x, y);

		if(bar!=null){
			mBarImg=new LibImg(bar, mMaxWidth, mMaxHeight);
			mBarImg.setPos(x, y);
		}

		if(bar2!=null){
			mBarImg2=new LibImg(bar2, mMaxWidth, mMaxHeight);
			mBarImg2.setPos(x, y);
			mImg2Percent=bar2Per;
			// The blink starts at alpha 50 and rises first, because mAlphaCon starts false.
			mBarImg2.paint.setAlpha(50);
		}
	}

	public void draw(int percent, Canvas c){
		mBackImg.draw(c);

		if(mBarImg==null)return;
		// A percentage of 0 draws only the background.
		if(percent==0)return;

		if(mSavePercent==percent){
			//前回から変わっていないのなら
			mBarImg.draw(c);
			if(mBarImg2!=null&&percent<=mImg2Percent){
				mBarImg2.draw(c);
				bar2Alpha();
			}
		}
		else{
			// Width scales linearly; with maxW 200, 35 percent gives 70 pixels. mSavePercent
			// starts at 0, so the first nonzero value always resizes.
			float w=mMaxWidth*(percent/100f);
			mBarImg.setSize(w, mMaxHeight);
			mBarImg.draw(c);
			if(mBarImg2!=null&&percent<=mImg2Percent){
				mBarImg2.setSize(w, mMaxHeight);
				mBarImg2.draw(c);
				bar2Alpha();
			}
			mSavePercent=percent;
		}
	}

	/**
	 * Moves alpha 10 per draw, back and forth between about 50 and 170, turning round at each end.
	 */
	private void bar2Alpha(){
		final int ALPHA_SPEED=10;	//2段目のゲージが点滅するスピード
		final int ALPHA_MIN=50;
		final int ALPHA_MAX=170;

		int alpha=mBarImg2.paint.getAlpha();
		if(mAlphaCon){
			alpha-=ALPHA_SPEED;
			if(alpha<=ALPHA_MIN){
				mAlphaCon=false;
			}
		}
		else{
			alpha+=ALPHA_SPEED;
			if(alpha>=ALPHA_MAX){
				mAlphaCon=true;
			}
		}
		mBarImg2.paint.setAlpha(alpha);
	}

	public void release(){
		if(mBackImg!=null){
			mBackImg.release();
			mBackImg=null;
		}
		if(mBarImg!=null){
			mBarImg.release();
			mBarImg=null;
		}
		if(mBarImg2!=null){
			mBarImg2.release();
			mBarImg2=null;
		}
	}
}
