/*
 * Models and draws one slot reel of eight cells holding the values 0 to 7 in a shuffled order. The
 * reel is drawn from a pre-rendered vertical strip bitmap. process advances mReelPos, in pixels,
 * from the elapsed time, moving through the states ACCELATED, ROLLING, BREAKING_1 and STOPPED.
 * stop chooses where the reel will come to rest so that a requested value lands in the middle of
 * the visible window. draw copies the window into mDrawRect. setReelSize must run before init or
 * setReelImage, and start before stop.
 */
package com.example.slot_prot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class SlotDrumReel {
	public enum ReelState {
		REEL_STATE_NONE, REEL_STATE_ACCELATED, REEL_STATE_ROLLING,
		REEL_STATE_BREAKING_1, REEL_STATE_BREAKING_2, REEL_STATE_BREAKING_3, REEL_STATE_STOPPED
	}

	private SlotMachine mMachine;
	private int mReelCellWidth;
	private int mReelCellHeight;
	private int mReelCellImageWidth;
	private int mReelCellImageHeight;
	private Bitmap mReelImage;
	private int mReelImageHeight;
	private int[] mReelValueIndexList;
	private Rect mDrawRect,mReelViewRect,mDrumReelRect;
	private int mReelRows = 8;
	private int mReelViewRows = 3;
	private int[] mCellValues;
	private double mReelDSpeed;
	private double mAccelateDSpeed;
	private double mReelSpeed;
	private double mMaxSpeed;
	private double mReelPos;
	private ReelState mReelStatus = ReelState.REEL_STATE_NONE;
	/**
	 * Set and cleared but not read in the code shown.
	 */
	double mBreakingLength;
	private long mBreakMS;
	/**
	 * Precomputed stopping positions in cell units, one entry per millisecond after stop.
	 */
	private double[] mReelPosList;
	
	private int mEffect;
	private Rect mEffectCellRect;
	private Paint mEffectPaint;
	
	private long mPrevProcessMS;
		
	public void setEffect(int effect){
		mEffect = effect;
	}
	
	/**
	 * The shuffle only swaps entries, so mCellValues stays a permutation of 0 to 7.
	 * mReelValueIndexList maps each value to the cell just before it, wrapping around. For
	 * example, a value in cell 0 maps to cell 7, and a value in cell 1 maps to cell 0.
	 */
	public SlotDrumReel(SlotMachine machine){
		mMachine = machine;
		mCellValues = new int[mReelRows];
		
		for (int i=0; i<mReelRows; i++) {
			mCellValues[i] = i%8;
		}

		for (int i=0; i<mReelRows; i++){
			int index1 = (int)Math.floor(Math.random() * mCellValues.length);
			int index2 = (int)Math.floor(Math.random() * mCellValues.length);
			if (index1 != index2){
				int temp = mCellValues[index1];
				mCellValues[index1] = mCellValues[index2];
				mCellValues[index2] = temp;
			}
		}
		mReelValueIndexList = new int[mReelRows];
		for(int i=0; i<mReelRows; i++){
			for(int j=0; j<mReelRows; j++){
				if(mCellValues[j] == i){
					if(j>0){
						mReelValueIndexList[i] = j-1;
					}
					else{
						mReelValueIndexList[i] = mReelRows - 1;
					}
				}
			}
		}
		mDrawRect = new Rect();
		mReelViewRect = new Rect();
		mDrumReelRect = new Rect();
		
		mEffectPaint = new Paint();
		mEffectPaint.setStyle(Paint.Style.FILL);
	}
	
	public void setReelImageSize(int width,int height){
		mReelCellImageWidth = width;
		mReelCellImageHeight = height;
	}
	
	/**
	 * Speeds are in pixels per millisecond. For a cell height of 160, acceleration is 0.002 per
	 * ms² and the top speed is 2, which is reached after about 1000 ms of acceleration. The draw
	 * rect is two cells tall.
	 */
	public void setReelSize(int width,int height){
		mReelCellWidth = width;
		mReelCellHeight = height;
		mAccelateDSpeed = mReelCellHeight / 80000.0;
		mMaxSpeed = 1.0 + mReelCellHeight / 160.0;
		mDrawRect.set(0,0,
				mReelCellWidth -1,
				mReelCellHeight*2-1);
		mReelViewRect.set(0,0,mReelCellWidth-1,mReelCellHeight*2-1);
		mDrumReelRect.set(mDrawRect);
		
		mEffectCellRect = new Rect(0,0,mReelCellWidth,mReelCellHeight);
	}
	public Rect getRect(){
		return mDrumReelRect;
	}
	public void init(){
		createReelImage();
	}
		
	/**
	 * The strip has 11 cells: the 8 reel cells, then cells 0 to 2 repeated. This lets a three-cell
	 * window that starts anywhere up to 8 cells down stay inside the bitmap without a seam.
	 */
	public void setReelImage(){
		mReelImage = Bitmap.createBitmap(mReelCellWidth, mReelCellHeight * (mReelRows + mReelViewRows), Bitmap.Config.ARGB_8888);
		mReelImageHeight = mReelImage.getHeight();
		Canvas canvas = new Canvas(mReelImage);
		for (int i=0; i<mReelRows + mReelViewRows; i++) {
			canvas.drawBitmap(mMachine.getReelCellImage(mCellValues[i%mReelRows]), 0, i * mReelCellHeight, null);
		}
		
	}
	
	private void createReelImage(){
		mReelImage = Bitmap.createBitmap(mReelCellWidth, mReelCellHeight * (mReelRows + mReelViewRows), Bitmap.Config.ARGB_8888);
		mReelImageHeight = mReelImage.getHeight();
		Canvas canvas = new Canvas(mReelImage);
		for (int i=0; i<mReelRows + mReelViewRows; i++) {
			canvas.drawBitmap(mMachine.getReelCellImage(mCellValues[i%mReelRows]), 0, i * mReelCellHeight, null);
		}
		
	}
		
	public void setDrawRect(Rect drawRect){
		mDrawRect = new Rect(drawRect);
	}
	
	public ReelState getReelStatus(){
		return mReelStatus;
	}
	
	/**
	 * Converts the pixel position to a whole-cell offset and wraps it modulo 8.
	 */
	public int getViewValue(int row){
		int pos = row + (int)(mReelPos / mReelCellHeight);
		return mCellValues[pos % mReelRows];
	}
	
	public boolean isRolling(){
		return (mReelStatus == ReelState.REEL_STATE_ACCELATED ||
					mReelStatus == ReelState.REEL_STATE_ROLLING ||
					mReelStatus == ReelState.REEL_STATE_BREAKING_1 ||
					mReelStatus == ReelState.REEL_STATE_BREAKING_2 ||
					mReelStatus == ReelState.REEL_STATE_BREAKING_3);
	}
	
	public void reset(){
		mReelStatus = ReelState.REEL_STATE_NONE;
		mReelPos = 0.0;
		mReelSpeed = 0.0;
		mReelDSpeed = 0.0;
		mBreakingLength = 0.0;
		mBreakMS = 0;
	}
	
	public void start(){
		mReelStatus = ReelState.REEL_STATE_ACCELATED;
		mReelDSpeed = mAccelateDSpeed;
	}
	
	/**
	 * This takes effect only while ROLLING, so calls during acceleration are ignored. The position
	 * starts at the cell before the target value. The per-millisecond increments add up to about
	 * 8.06 cells, and the floor makes the final entry exactly cell_index + 8. That is one full
	 * turn, which the modulo in process maps back to cell_index. The target value then sits one
	 * cell below the top of the window.
	 */
	public void stop(int index){
		if(mReelStatus == ReelState.REEL_STATE_ROLLING){
			int cell_index = mReelValueIndexList[index];
			if(cell_index < 0) cell_index = mReelRows - 1;
			int i = mCellValues[cell_index];
			mReelPos = (double)cell_index;
			mReelStatus = ReelState.REEL_STATE_BREAKING_1;
			mBreakingLength = 0.0;
			// 停止までの位置を1msごとに事前計算
			mReelPosList = new double[6500];
			mReelPosList[0] = mReelPos;
			for (int j=1; j<mReelPosList.length; j++) {
				double r = 2.0/(500 + j/2);
				mReelPosList[j] = mReelPosList[j-1] + r;
			}
			mReelPosList[mReelPosList.length - 1] = Math.floor(mReelPosList[mReelPosList.length - 2]);
			mBreakMS = mMachine.getTime();
		}
	}
	
	public void process(){

		int ms;
		// The frame delta is clamped to between 5 and 40 ms, so a long pause or the first call,
		// when mPrevProcessMS is 0, cannot make the reel jump far.
		long nowMS = mMachine.getTime();
		ms = (int) (nowMS - mPrevProcessMS);
		if (ms < 5) ms = 5;
		if (ms > 40) ms = 40;
		mPrevProcessMS = nowMS;
		switch(mReelStatus){
		case REEL_STATE_ACCELATED:
			mReelSpeed+= mReelDSpeed * ms;
			if(mReelSpeed > mMaxSpeed){
				mReelSpeed = mMaxSpeed;
				mReelDSpeed = 0.0;
				mReelStatus = ReelState.REEL_STATE_ROLLING;
			}
			break;
		// Speed is zeroed and the position is read from the precomputed table by elapsed
		// milliseconds. After 6500 ms the reel switches to STOPPED at the final, whole-cell entry.
		case REEL_STATE_BREAKING_1:
			mReelSpeed = 0;
			int break_ms = (int) (mMachine.getTime()- mBreakMS);
			if (break_ms < 0) break_ms = 0;
			if (break_ms >= mReelPosList.length) {
				mReelStatus = ReelState.REEL_STATE_STOPPED;
				mReelPos = ((int)(mReelPosList[mReelPosList.length-1]*mReelCellHeight))%(mReelCellHeight*mReelRows);
				mReelSpeed = 0;
			} else {
				mReelPos = ((int)(mReelPosList[break_ms]*mReelCellHeight))%(mReelCellHeight*mReelRows);
			}
			break;
		}
		mReelPos = mReelPos + mReelSpeed * ms;
		// Wraps after one full turn of 8 cells. The strict comparison lets the position equal
		// exactly 8 cells, which the 11-cell strip still covers.
		if(mReelPos >  mReelCellHeight*mReelRows){
			mReelPos = mReelPos - mReelCellHeight*mReelRows;
		}
        // The source window is three cells tall, starting at the current pixel position.
        mReelViewRect.set(0,(int)mReelPos,mReelCellWidth-1,(int)mReelPos + mReelCellHeight * 2 + mReelCellHeight - 1);
	}
	
	public void draw(Canvas canvas){
		
		if(canvas != null){
			
			// エフェクト表示は無効
			mEffect = 0;
			
			if(mEffect > 0){
				canvas.save();
				canvas.translate(mDrawRect.left, mDrawRect.top + mReelCellHeight/2);
				switch((mMachine.getProcessCount() / 9 ) % 6){
				case 0:
					mEffectPaint.setARGB(0xff, 0xfc, 0xfc, 0xd8);
					canvas.drawRect(mEffectCellRect, mEffectPaint);
					break;
				case 1:
				case 2:
					mEffectPaint.setARGB(0xff, 0xe8, 0xe8, 0xa0);
					canvas.drawRect(mEffectCellRect, mEffectPaint);
					break;
				case 3:
					mEffectPaint.setARGB(0xff, 0xfc, 0xfc, 0xd8);
					canvas.drawRect(mEffectCellRect, mEffectPaint);
					break;
				}
				canvas.restore();
			}			
			Rect rec;
			// Half a cell is trimmed from each end of the three-cell window. Two cells are drawn,
			// with the target cell centred.
			rec = new Rect(mReelViewRect.left, mReelViewRect.top + mReelCellHeight/2, mReelViewRect.right, mReelViewRect.bottom - mReelCellHeight/2);
			canvas.drawBitmap(mReelImage, rec, mDrawRect, null);
		}
	}
}
