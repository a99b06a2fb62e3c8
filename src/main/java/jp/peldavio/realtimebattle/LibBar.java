/*
 * Draws a horizontal gauge: a background image, plus a fill image whose width is the given percent
 * of the full width. An optional overlay is drawn over the fill once the percent is at or below a
 * threshold, and its alpha steps between 50 and 170 to blink. Images are resized only when the
 * percent differs from the last one drawn, and blink steps happen only on those frames.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class LibBar {
	private LibImg mBackImg;
	private LibImg mBarImg;
	private LibImg mBarImg2;
	private int mSavePercent;
	private int mImg2Percent;
	private int mMaxWidth;
	private int mMaxHeight;
	/**
	 * True while the overlay alpha is falling toward 50, and false while it rises toward 170.
	 */
	boolean mAlphaCon;

	public LibBar(int x, int y, int width, int height, Bitmap backImg, Bitmap barImg, Bitmap barImg2, int img2Percent, boolean shakeFlag, BattleView view) {
		mMaxWidth = width;
		mMaxHeight = height;

		//バー作成
		mBackImg = new LibImg(backImg, width, height, view);
		mBackImg.setPos(x, y);
		mBackImg.shakeFlag = shakeFlag;

		if (barImg != null) {
			mBarImg = new LibImg(barImg, width, height, view);
			mBarImg.setPos(x, y);
			mBarImg.shakeFlag = shakeFlag;
		}

		if (barImg2 != null) {
			mBarImg2 = new LibImg(barImg2, width, height, view);
			mBarImg2.setPos(x, y);
			mBarImg2.shakeFlag = shakeFlag;
			mImg2Percent = img2Percent;
			// The overlay begins at the bottom of its blink range.
			mBarImg2.paint.setAlpha(50);
		}
	}

	/**
	 * At percent 0 only the background is drawn. Because mSavePercent starts at 0, the first
	 * nonzero percent always resizes. For example, 40 percent of a width of 200 gives a fill 80
	 * wide.
	 */
	public void draw(int percent, Canvas canvas) {
		mBackImg.draw(canvas);

		if (mBarImg != null && percent != 0) {
			if (mSavePercent == percent) {
				mBarImg.draw(canvas);
				if (mBarImg2 != null && percent <= mImg2Percent) {
					mBarImg2.draw(canvas);
				}
			}
			else {
				float per = (float)percent/100;
				float width = mMaxWidth * per;

				mBarImg.setSize(width, mMaxHeight);
				mBarImg.draw(canvas);

				if (mBarImg2 != null && percent <= mImg2Percent) {
					mBarImg2.setSize(width, mMaxHeight);
					mBarImg2.draw(canvas);

					//点滅
					int alpha = mBarImg2.paint.getAlpha();
					if (mAlphaCon) {
						alpha += -12;
						if (alpha <= 50) {
							mAlphaCon = false;
						}
					}
					else {
						alpha += 12;
						if (alpha >= 170) {
							mAlphaCon = true;
						}
					}
					mBarImg2.paint.setAlpha(alpha);
				}
				mSavePercent = percent;
			}
		}
	}


	public void release() {
		if (mBackImg != null) {
			mBackImg.release();
			mBackImg = null;
		}

		if (mBarImg != null) {
			mBarImg.release();
			mBarImg = null;
		}

		if (mBarImg2 != null) {
			mBarImg2.release();
			mBarImg2 = null;
		}
	}

}
