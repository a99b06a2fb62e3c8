/*
 * Draws a status panel split into left and right halves, one per player, each with a portrait, a
 * level-and-label line, an HP readout colored by remaining health and bars for three stats.
 * surfaceChanged derives every text size, paint, row offset and rectangle from the surface size,
 * takes each player's first sprite as portrait, then draws once; later redraws go through update.
 * draw reads the players from GameMain.instance on every call, so it shows current values, but it
 * relies on surfaceChanged having built the paints and rectangles first.
 */
package jp.peldavio.rtb_battle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class StatusView extends SurfaceView implements SurfaceHolder.Callback {
	private MainActivity mActivity;
	private GameMain mGame;
	private SurfaceHolder mHolder;
	private Rect[] mStatusRect;
	private Rect[] mPlayerImageRect;
	private Paint mFrameBGPaint;
	private Paint mNameTextPaint;
	private int mNameTextSize;
	private Paint mStatusTextPaint;
	private Paint mStatusTextYellowPaint;
	private Paint mStatusTextRedPaint;
	private Paint mStatusValPaint;
	private int mStatusX;
	private int mStatusValX;
	private int mHPY;
	private int mAttackY;
	private int mDeffenceY;
	private int mDexY;
	private int mStatusTextSize;
	private int mStatusValWidth;
	private Bitmap[] mPlayerImageList;
	private Rect mPlayerImageSrcRect;
	
	/**
	 * Only the frame paint is made here; text paints, rectangles and portraits stay null until
	 * surfaceChanged, which reaches this view through the holder callback registered below.
	 */
	public StatusView(MainActivity activity) {
		super(activity);
		mActivity = activity;
		mStatusRect = new Rect[2];
		mPlayerImageRect = new Rect[2];
		mPlayerImageList = new Bitmap[2];
		
		mFrameBGPaint = new Paint();
		mFrameBGPaint.setARGB(255, 0, 0, 0);
		mFrameBGPaint.setStyle(Paint.Style.FILL);
		
		mHolder = this.getHolder();
		mHolder.addCallback(this);
	}
	
	/**
	 * lockCanvas returns null when the surface is not available, and then the frame is skipped;
	 * otherwise the drawn canvas is posted back.
	 */
	public void update() {
		Canvas cv = mHolder.lockCanvas();
		if (cv != null) {
			draw(cv);
			mHolder.unlockCanvasAndPost(cv);
		}
	}
	
	/**
	 * Paints both halves in the same order: background, black frames and portraits, then for each
	 * player the name line, HP and three stat bars.
	 */
	@Override
	public void draw(Canvas cv) {
		cv.drawARGB(255, 16, 32, 164);
		
		cv.drawRect(mStatusRect[0], mFrameBGPaint);
		cv.drawRect(mStatusRect[1], mFrameBGPaint);
		
		cv.drawBitmap(mPlayerImageList[0], mPlayerImageSrcRect, mPlayerImageRect[0], null);
		cv.drawBitmap(mPlayerImageList[1], mPlayerImageSrcRect, mPlayerImageRect[1], null);
		
		//Player1
		cv.drawText("Lv" + GameMain.instance.getPlayer(0).Level + ":" + GameMain.instance.getPlayer(0).Label, mStatusRect[0].left, mNameTextPaint.getTextSize(), mNameTextPaint);
		// HP below 1 is shown red, HP below a quarter of HPMax yellow, otherwise white. With HPMax
		// 100, HP 24 gives 96 < 100 and turns yellow, while HP 25 stays white.
		if (GameMain.instance.getPlayer(0).HP < 1) {
			cv.drawText("HP:" + GameMain.instance.getPlayer(0).HP, mStatusRect[0].left + mStatusX, mStatusRect[0].top + mHPY + mNameTextSize, mStatusTextRedPaint);
		} else if (GameMain.instance.getPlayer(0).HPMax > 0 && GameMain.instance.getPlayer(0).HP*4 < GameMain.instance.getPlayer(0).HPMax) {
			cv.drawText("HP:" + GameMain.instance.getPlayer(0).HP, mStatusRect[0].left + mStatusX, mStatusRect[0].top + mHPY + mNameTextSize, mStatusTextYellowPaint);
		} else {
			cv.drawText("HP:" + GameMain.instance.getPlayer(0).HP, mStatusRect[0].left + mStatusX, mStatusRect[0].top + mHPY + mNameTextSize, mStatusTextPaint);
		}
		cv.drawText(mActivity.getString(R.string.status_label_attack), mStatusRect[0].left + mStatusX, mStatusRect[0].top + mAttackY + mNameTextSize, mStatusTextPaint);
		// Bar length is the stat as a fraction of 100 times mStatusValWidth, so 100 fills the full
		// width and 50 half; the bar spans from 0.32 to 1.15 name-text heights below the row
		// offset.
		cv.drawRect(mStatusRect[0].left + mStatusValX, (int)(mStatusRect[0].top + mAttackY + mNameTextSize * 0.32), (int)(mStatusRect[0].left + mStatusValX + mStatusValWidth * ((double)GameMain.instance.getPlayer(0).Attack/100.0)), (int)(mStatusRect[0].top + mAttackY + mNameTextSize * 1.15), mStatusValPaint);
		cv.drawText(mActivity.getString(R.string.status_label_def), mStatusRect[0].left + mStatusX, mStatusRect[0].top + mDeffenceY + mNameTextSize, mStatusTextPaint);
		cv.drawRect(mStatusRect[0].left + mStatusValX, (int)(mStatusRect[0].top + mDeffenceY + mNameTextSize * 0.32), (int)(mStatusRect[0].left + mStatusValX + mStatusValWidth * ((double)GameMain.instance.getPlayer(0).Deffence/100.0)), (int)(mStatusRect[0].top + mDeffenceY + mNameTextSize * 1.15), mStatusValPaint);
		cv.drawText(mActivity.getString(R.string.status_label_dex), mStatusRect[0].left + mStatusX, mStatusRect[0].top + mDexY + mNameTextSize, mStatusTextPaint);
		cv.drawRect(mStatusRect[0].left + mStatusValX, (int)(mStatusRect[0].top + mDexY + mNameTextSize * 0.32), (int)(mStatusRect[0].left + mStatusValX + mStatusValWidth * ((double)GameMain.instance.getPlayer(0).Dex/100.0)), (int)(mStatusRect[0].top + mDexY + mNameTextSize * 1.15), mStatusValPaint);
		
		//Player2
		cv.drawText("Lv" + GameMain.instance.getPlayer(1).Level + ":" + GameMain.instance.getPlayer(1).Label, mStatusRect[1].left, mNameTextPaint.getTextSize(), mNameTextPaint);
		// Player 2 repeats player 1's layout, offset into the right half.
		if (GameMain.instance.getPlayer(1).HP < 1) {
			cv.drawText("HP:" + GameMain.instance.getPlayer(1).HP, mStatusRect[1].left + mStatusX, mStatusRect[1].top + mHPY + mNameTextSize, mStatusTextRedPaint);
		} else if (GameMain.instance.getPlayer(1).HPMax > 0 && GameMain.instance.getPlayer(1).HP*4 < GameMain.instance.getPlayer(1).HPMax) {
			cv.drawText("HP:" + GameMain.instance.getPlayer(1).HP, mStatusRect[1].left + mStatusX, mStatusRect[1].top + mHPY + mNameTextSize, mStatusTextYellowPaint);
		} else {
			cv.drawText("HP:" + GameMain.instance.getPlayer(1).HP, mStatusRect[1].left + mStatusX, mStatusRect[1].top + mHPY + mNameTextSize, mStatusTextPaint);
		}
		cv.drawText(mActivity.getString(R.string.status_label_attack), mStatusRect[1].left + mStatusX, mStatusRect[1].top + mAttackY + mNameTextSize, mStatusTextPaint);
		cv.drawRect(mStatusRect[1].left + mStatusValX, (int)(mStatusRect[1].top + mAttackY + mNameTextSize * 0.32), (int)(mStatusRect[1].left + mStatusValX + mStatusValWidth * ((double)GameMain.instance.getPlayer(1).Attack/100.0)), (int)(mStatusRect[1].top + mAttackY + mNameTextSize * 1.15), mStatusValPaint);
		cv.drawText(mActivity.getString(R.string.status_label_def), mStatusRect[1].left + mStatusX, mStatusRect[1].top + mDeffenceY + mNameTextSize, mStatusTextPaint);
		cv.drawRect(mStatusRect[1].left + mStatusValX, (int)(mStatusRect[1].top + mDeffenceY + mNameTextSize * 0.32), (int)(mStatusRect[1].left + mStatusValX + mStatusValWidth * ((double)GameMain.instance.getPlayer(1).Deffence/100.0)), (int)(mStatusRect[1].top + mDeffenceY + mNameTextSize * 1.15), mStatusValPaint);
		cv.drawText(mActivity.getString(R.string.status_label_dex), mStatusRect[1].left + mStatusX, mStatusRect[1].top + mDexY + mNameTextSize, mStatusTextPaint);
		cv.drawRect(mStatusRect[1].left + mStatusValX, (int)(mStatusRect[1].top + mDexY + mNameTextSize * 0.32), (int)(mStatusRect[1].left + mStatusValX + mStatusValWidth * ((double)GameMain.instance.getPlayer(1).Dex/100.0)), (int)(mStatusRect[1].top + mDexY + mNameTextSize * 1.15), mStatusValPaint);
	}
	
	//====================
	//SurfaceHolder.Callback
	//====================
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}
	
	/**
	 * Runs the whole layout, so a resize rebuilds every paint and rectangle. Both players'
	 * ImageList must already be loaded, since the portraits come from frame 0.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		//width/height = Frame Size
		mStatusRect[0] = new Rect(0, 0, width/2, height);
		mStatusRect[1] = new Rect(width/2, 0, width, height);
		
		// All sizes scale from 18% of the width. For a 600-pixel surface, size is 108, the name
		// text is 31, the status text is 28 (integer division) and the line pitch is 31.
		int size = (int)(width * 0.18);
		mNameTextSize = (int)(1 + size * 1/3.5);
		mStatusTextSize = 1 + size * 1/4;
		int linePitch = (int)(mStatusTextSize * 1.06) + 2;
		
		mNameTextPaint = new Paint();
		mNameTextPaint.setStyle(Paint.Style.FILL);
		mNameTextPaint.setARGB(255, 255, 255, 255);
		mNameTextPaint.setTextSize(mNameTextSize);
		mStatusTextPaint = new Paint();
		mStatusTextPaint.setStyle(Paint.Style.FILL);
		mStatusTextPaint.setARGB(255, 255, 255, 255);
		mStatusTextPaint.setTextSize(mStatusTextSize);
		mStatusTextYellowPaint = new Paint();
		mStatusTextYellowPaint.setStyle(Paint.Style.FILL);
		mStatusTextYellowPaint.setARGB(255, 192, 192, 96);
		mStatusTextYellowPaint.setTextSize(mStatusTextSize);
		mStatusTextRedPaint = new Paint();
		mStatusTextRedPaint.setStyle(Paint.Style.FILL);
		mStatusTextRedPaint.setARGB(255, 192, 32, 32);
		mStatusTextRedPaint.setTextSize(mStatusTextSize);
		mStatusValPaint = new Paint();
		mStatusValPaint.setStyle(Paint.Style.FILL);
		mStatusValPaint.setARGB(255, 80, 192, 32);
		mStatusValPaint.setTextSize(mStatusTextSize);
		
		// Labels start just right of the portrait. The value bars start after the width of a fixed
		// label string plus 5% and one pixel, and may use 90% of what remains of the half.
		mStatusX = size + 2;
		mStatusValX = mStatusX + (int)((double)mStatusTextPaint.measureText("攻撃力:") * 1.05) + 1;
		mStatusValWidth = (int)((width/2 - mStatusValX) * 0.9);
		
		// Rows stack below the name line: with name text 31 and pitch 31, HP sits at 34, then
		// attack at 65, defence at 96 and dex at 127.
		mHPY = (int)(mNameTextSize * 1.05 + 2);
		mAttackY = mHPY + linePitch;
		mDeffenceY = mAttackY + linePitch;
		mDexY = mDeffenceY + linePitch;
		
		// Portraits are squares of side size at the left edge under the name line; one source
		// rectangle, sized from player 0's frame, crops both images.
		int imX = 0;
		int imY = mNameTextSize + 2;
		mPlayerImageRect[0] = new Rect(mStatusRect[0].left + imX, mStatusRect[0].top + imY, mStatusRect[0].left + imX + size, mStatusRect[0].top + imY + size);
		mPlayerImageRect[1] = new Rect(mStatusRect[1].left + imX, mStatusRect[1].top + imY, mStatusRect[1].left + imX + size, mStatusRect[1].top + imY + size);
		mPlayerImageList[0] = GameMain.instance.getPlayer(0).ImageList[0];
		mPlayerImageList[1] = GameMain.instance.getPlayer(1).ImageList[0];
		mPlayerImageSrcRect = new Rect(0, 0, mPlayerImageList[0].getWidth(), mPlayerImageList[0].getHeight());
		
		// Draws once right away so the panel is filled before any later update.
		update();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
}
