/*
 * Draws a horizontal gauge: a background, a fill bar scaled to a percentage of the full width, and
 * an optional overlay. The overlay is drawn only at or below a threshold percentage, and its alpha
 * pulses while shown. The fill is resized only when the percentage differs from the one cached by
 * the last draw.
 */
package jp.peldavio.crashboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * バークラス
 *
 */
public class LibBar {
	private int mSavePercent;
	boolean mAlphaCon;
	private LibImg mBackImg;
	private LibImg mBarImg;
	private LibImg mBarImg2;
	/**
	 * Percentage at or below which the overlay is drawn.
	 */
	private int mImg2Percent;
	private int mMaxWidth;
	private int mMaxHeight;

	public LibBar(int x, int y, int width, int height, Bitmap backImg, Bitmap barImg, Bitmap barImg2, int img2Percent) {
		mMaxWidth = width;
		mMaxHeight = height;
		mBackImg = new LibImg(backImg, width, height);
		mBackImg.setPos(x, y);

		if (barImg != null) {
			mBarImg = new LibImg(barImg, width, height);
			mBarImg.setPos(x, y);
		}

		if (barImg2 != null) {
			mBarImg2 = new LibImg(barImg2, width, height);
			mBarImg2.setPos(x, y);
			//半透明化させる
			mImg2Percent = img2Percent;
			mBarImg2.paint.setAlpha(50);
		}
	}


	/**
	 * Moves the background, and the layers that will be drawn, to the given point, then draws.
	 */
	public void draw(float x, float y, int percent, Canvas canvas) {
		mBackImg.setPos(x, y);
		if (mBarImg != null && percent != 0) {
			mBarImg.setPos(x, y);
		}
		if (mBarImg2 != null && percent <= mImg2Percent) {
			mBarImg2.setPos(x, y);
		}
		draw(percent, canvas);
	}


	public void draw(int percent, Canvas canvas) {
		mBackImg.draw(canvas);
		if (mBarImg != null && percent != 0) {
			// mSavePercent starts at 0 and percent 0 never reaches here, so the first non-zero
			// value always sizes the bars.
			if (mSavePercent == percent) {
				mBarImg.draw(canvas);
				if (mBarImg2 != null && percent <= mImg2Percent) {
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
			} else {
				// For example, a width of 200 at 30 percent gives 60.
				float width = mMaxWidth * (percent / 100.0f);
				mBarImg.setSize(width, mMaxHeight);
				mBarImg.draw(canvas);
				if (mBarImg2 != null && percent <= mImg2Percent) {
					mBarImg2.setSize(width, mMaxHeight);
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
				mSavePercent = percent;
			}
		}

	}


	/**
	 * Steps alpha by 10 each draw, rising until it reaches 170 and then falling until it reaches
	 * 50, a triangle wave.
	 */
	private void bar2Alpha() {
		int a = mBarImg2.paint.getAlpha();

		if (mAlphaCon) {
			a -= 10;
			if (a <= 50) {
				mAlphaCon = false;
			}
		} else {
			a += 10;
			if (a >= 170) {
				mAlphaCon = true;
			}
		}
		mBarImg2.paint.setAlpha(a);
	}


	/**
	 * Only the background is resized; the bars take the new width only once the percentage next
	 * changes.
	 */
	public void setPos(float x, float y, int width, int height) {
		mMaxWidth = width;
		mMaxHeight = height;
		mBackImg.setPos(x, y, width, height);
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
