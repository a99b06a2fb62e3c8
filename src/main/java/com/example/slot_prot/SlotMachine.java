/*
 * Runs a three-reel slot machine: a SlotState value is advanced by touches in onTouch and by the
 * per-frame process call, while draw renders the cabinet from the same state. A spin's outcome is
 * chosen entirely in start() before the reels move, and each stop button only hands the preset
 * target symbol to its SlotDrumReel. GameScreen is notified through onBet, onStart, onGameResult
 * and onEnd, and supplies the coin count and frame counter. Setup order matters: setReelCellImage
 * and setDrawPosition before setBodyImage (clip rects are offset by the draw position), then init,
 * which reads the reel sizes and reel rects those calls fill in.
 */
package com.example.slot_prot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;

public class SlotMachine {
	/**
	 * In this class, only start() moves the machine out of SLOT_STATE_LEVER_DOWN, and only
	 * resultOK, nextGame or reset move it out of SLOT_STATE_RESULT_SEND.
	 */
	public enum SlotState {SLOT_STATE_OFF, SLOT_STATE_ON, SLOT_STATE_BET,
	SLOT_STATE_LEVER_DOWN, SLOT_STATE_ACCELATING, SLOT_STATE_ROLLING, SLOT_STATE_BREAKING,
	SLOT_STATE_RESULT_SEND, SLOT_STATE_RESULT};

	private GameScreen mGameScreen = null;
	private SlotState mSlotStatus;
	private SlotDrumReel[] mDrumReelList;
	private int mLeverDownCount;
	private int[] mStopValueList;
	private boolean[] mStopButtonStatus;
	private Rect[] mStopButtonRectList;
	Rect mLeverRect;
	private Bitmap[] mLeverImageList;
	private Bitmap mBodyImage;
	/**
	 * Per-symbol win probabilities at setting 5, where setSettingVal's factor is exactly 1.0;
	 * index i matches symbol i and mCellValueRate[i], and the eight entries sum to 0.275.
	 */
	double[] mSlotRate = new double[] {0.07, 0.07, 0.04, 0.04, 0.01, 0.005, 0.02, 0.02};
	/**
	 * Running totals of the scaled rates, so a single uniform random number can be mapped to a
	 * symbol by the first threshold it falls under.
	 */
	double[] mSlotSRate;
	/**
	 * Payout multiplier for three matching symbols, multiplied again by the number of coins bet.
	 */
	int[] mCellValueRate = new int[] {2, 2, 3, 3, 10, 20, 5, 5};
	/**
	 * Several arrays and loops (stop buttons, reel rects, stop flags) use a literal 3, so this
	 * count must stay equal to them.
	 */
	private int mReelNum = 3;
	private MainActivity mActivity = null;
	private Handler mHandler;
	private Bitmap[] mStopButtonImageList;
	private Bitmap[] mPanelImageList;
	private int mBodyImageY;
	private Bitmap[] mDrumEffectImage;
	Rect[] mReelRectList;
	private int mReelCellWidth;
	private int mReelCellHeight;
	private int mReelCellImageWidth;
	private int mReelCellImageHeight;
	private int mProcessCount2;
	private Rect mClipLever;
	private Rect mClipCoinIn;
	private Bitmap mCoinImage;
	/**
	 * -1 means no coin animation; 0..29 selects the frame in mCoinFallRectList and is advanced
	 * once per draw.
	 */
	private int mCoinFallRectListIndex;
	private Rect[] mCoinFallRectList;
	int mResultCoinNum;
	private Rect mCoinRect;
	private int mVisibleCoinScore;
	Rect mCoinScoreRect;
	private Bitmap[] mDigImageList;
	private Bitmap[] mCoinINBackImageList;
	private Bitmap mCoinINForeImage;
	Rect mBetRect;
	/**
	 * Guards the stop-button handling so a second touch arriving while one is being handled is
	 * ignored rather than stopping reels twice.
	 */
	private volatile boolean mReelStopSwitching;
	/**
	 * Zero draws the normal panel; any positive value switches on the flashing panel, fever lights
	 * and chasing stop buttons in draw.
	 */
	private int mFeverState;
	private Bitmap[] mFeverLightImageList;
	private int mFeverLightY;
	private int[] mCellCenterY;
	private int mCellLineLeft;
	private int mCellLineRight;
	private Bitmap mDrumImage;
	private Bitmap[] mReelCellImageList;
	private Bitmap[] mDrumCellImage;
	

	Rect mExitButtonRect;
	Rect mHelpButtonRect;

	private boolean[] mResult;
	Rect mCoinInRect;
	/**
	 * Coins bet this game, 0..3; draw also uses it directly as an index into the ten digit images.
	 */
	private int mBetedNum;

	private long mStartMS;
	private int mDrawX;
	private int mDrawY;
	String mResultStr;
	
	public SlotMachine(GameScreen parent){
		mGameScreen = parent;
		// Starts at the top setting; images and reels are not ready until setReelCellImage,
		// setBodyImage and init have run.
		setSettingVal(10);

		mVisibleCoinScore = 0;
		mLeverDownCount = 0;
		mCoinFallRectListIndex = -1;
		mReelStopSwitching = false;
		mActivity = mGameScreen.getMainActivity();
		mHandler = new Handler();
		mSlotStatus = SlotState.SLOT_STATE_ON;
		
		mDrumReelList = new SlotDrumReel[mReelNum];
		mBetedNum = 0;
		mStopValueList = new int[mReelNum];
		mStopButtonStatus = new boolean[3];
		
		mStartMS = System.nanoTime()/1000000;

	}
	// Builds cumulative win thresholds per symbol, scaled by the setting (1..10)
	public void setSettingVal(int setval){
		// A setting outside 1..10 clears the table instead of keeping the old one.
		if( setval < 1 || setval > 10){
			mSlotSRate = null;
			return;
		}
		mSlotSRate = new double[mSlotRate.length];
		// Example at setting 10: factor 2.0 gives thresholds 0.14, 0.28, 0.36, 0.44, 0.46, 0.47,
		// 0.51, 0.55, so 55% of spins win; setting 1 scales the total down to 0.055.
		double af = setval * 0.2;
		double sum = 0.0;
		for(int cnt = 0; cnt < mSlotRate.length; cnt++){
			sum += mSlotRate[cnt] * af;
			mSlotSRate[cnt] = sum;
		}
	}

	public int getResultCoinNum(){
		return mResultCoinNum;
	}
	/**
	 * Milliseconds elapsed since this machine was constructed.
	 */
	public long getTime(){
		return System.nanoTime()/1000000 - mStartMS;
	}
	
	/**
	 * Needs the cell sizes from setReelCellImage and mReelRectList from setBodyImage, otherwise
	 * the reels get zero sizes or a null array.
	 */
	public void init(){
		for(int cnt = 0; cnt < mReelNum; cnt++){
			mDrumReelList[cnt] = new SlotDrumReel(this);
			mDrumReelList[cnt].setReelImageSize(mReelCellImageWidth, mReelCellImageHeight);
			mDrumReelList[cnt].setReelSize(mReelCellWidth, mReelCellHeight);
			mDrumReelList[cnt].setDrawRect(mReelRectList[cnt]);
			mDrumReelList[cnt].init();
		}
		mResultCoinNum = 0;
	}
	
	/**
	 * Unlike nextGame, this also resets every reel and does not call GameScreen.onEnd.
	 */
	public void reset(){
		for(int cnt = 0; cnt < mReelNum; cnt++){
			mDrumReelList[cnt].reset();
		}
		mBetedNum = 0;
		mCoinFallRectListIndex = -1;
		mSlotStatus = SlotState.SLOT_STATE_ON;
		mResultCoinNum = 0;
	}

	public void nextGame(){
		mBetedNum = 0;
		mCoinFallRectListIndex = -1;
		mSlotStatus = SlotState.SLOT_STATE_ON;
		mResultCoinNum = 0;
		mGameScreen.onEnd();
		return;
	}
	
	public void setVisibleCoinScore(int score){
		mVisibleCoinScore = score;
	}
	
	public void setFever(int state){
		mFeverState = state;
	}
	
	public void setBodyImage(Bitmap bmp, Bitmap[] panelImage){
		
		// Layout numbers below are in a 1280-wide design space; for a 640-pixel-wide body, aspect
		// is 0.5 and the lever rect becomes (10, 665)-(110, 865).
		double aspect = 1.0 * bmp.getWidth()/1280;
		
		mPanelImageList = panelImage;
		// The body is drawn below the first panel image, so its top edge sits at the panel height.
		mBodyImageY = mPanelImageList[0].getHeight();
		mFeverLightY = (int)(aspect * 460);
		mFeverLightImageList = new Bitmap[3];
		Bitmap feverImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fever_b);
		// Each resource is decoded, scaled by aspect and the unscaled bitmap recycled at once, so
		// only the scaled copies are kept.
		mFeverLightImageList[0] = Bitmap.createScaledBitmap(feverImage, (int)(feverImage.getWidth() * aspect), (int)(feverImage.getHeight() * aspect), true);
		feverImage.recycle();
		feverImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fever_r);
		mFeverLightImageList[1] = Bitmap.createScaledBitmap(feverImage, (int)(feverImage.getWidth() * aspect), (int)(feverImage.getHeight() * aspect), true);
		feverImage.recycle();
		feverImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fever_w);
		mFeverLightImageList[2] = Bitmap.createScaledBitmap(feverImage, (int)(feverImage.getWidth() * aspect), (int)(feverImage.getHeight() * aspect), true);
		feverImage.recycle();
		
		
		mLeverImageList = new Bitmap[2];
		Bitmap leverImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.lever_up);
		mLeverImageList[0] = Bitmap.createScaledBitmap(leverImage, (int)(leverImage.getWidth() * aspect), (int)(leverImage.getHeight() * aspect), true);
		leverImage.recycle();
		leverImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.lever_down);
		mLeverImageList[1] = Bitmap.createScaledBitmap(leverImage, (int)(leverImage.getWidth() * aspect), (int)(leverImage.getHeight() * aspect), true);
		leverImage.recycle();
		mLeverRect = new Rect();
		mLeverRect.left = (int)(aspect * 20);
		mLeverRect.top = (int)(aspect * 1331);
		mLeverRect.right = (int)(aspect * 220);
		mLeverRect.bottom = (int)(aspect * 1731);
		// The clip copies are shifted by the draw position because setClip applies them to a
		// canvas that is not translated, unlike the drawing in draw.
		mClipLever = new Rect(mLeverRect);
		mClipLever.offset(mDrawX, mDrawY);
		
		mStopButtonImageList = new Bitmap[3];
		Bitmap sbutanImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.stop_button_off);
		mStopButtonImageList[0] = Bitmap.createScaledBitmap(sbutanImage, (int)(sbutanImage.getWidth() * aspect), (int)(sbutanImage.getHeight() * aspect), true);
		sbutanImage.recycle();
		
		sbutanImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.stop_button_push);
		mStopButtonImageList[1] = Bitmap.createScaledBitmap(sbutanImage, (int)(sbutanImage.getWidth() * aspect), (int)(sbutanImage.getHeight() * aspect), true);
		sbutanImage.recycle();

		sbutanImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.stop_button_on);
		mStopButtonImageList[2] = Bitmap.createScaledBitmap(sbutanImage, (int)(sbutanImage.getWidth() * aspect), (int)(sbutanImage.getHeight() * aspect), true);
		sbutanImage.recycle();
		
		
		mStopButtonRectList = new Rect[mReelNum];

		mStopButtonRectList[0] = new Rect();

		mStopButtonRectList[0].left = (int)(aspect * 298);
		mStopButtonRectList[0].top = (int)(aspect * 1299);
		mStopButtonRectList[0].right = (int)(aspect * 478);
		mStopButtonRectList[0].bottom = (int)(aspect * 1479);

		mStopButtonRectList[1] = new Rect();

		mStopButtonRectList[1].left = (int)(aspect * 553);
		mStopButtonRectList[1].top = (int)(aspect * 1299);
		mStopButtonRectList[1].right = (int)(aspect * 733);
		mStopButtonRectList[1].bottom = (int)(aspect * 1479);

		mStopButtonRectList[2] = new Rect();

		mStopButtonRectList[2].left = (int)(aspect * 808);
		mStopButtonRectList[2].top = (int)(aspect * 1299);
		mStopButtonRectList[2].right = (int)(aspect * 988);
		mStopButtonRectList[2].bottom = (int)(aspect * 1479);
		
		
		mCoinInRect = new Rect();
		mCoinInRect.left = (int)(aspect * 1070);
		mCoinInRect.top = (int)(aspect * 1431);
		mCoinInRect.right = (int)(aspect * 1270);
		mCoinInRect.bottom = (int)(aspect * 1611);
		
		Bitmap drum = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.drum);
		mDrumImage = Bitmap.createScaledBitmap(drum, (int)(drum.getWidth() * aspect), (int)(drum.getHeight()*aspect), true); 
		drum.recycle();
		
		mBodyImage = bmp;

		mReelRectList = new Rect[3];
		for(int cnt = 0; cnt<3; cnt++){
			// Reels are 360 design units wide at a 380-unit pitch; at aspect 1 the third reel
			// starts at x = 79 + 760 = 839.
			int x = (int)(aspect * (79 + cnt * 380));
			int y = (int)(aspect * 416);
			mReelRectList[cnt] = new Rect(x, y, (int)(x + aspect * 360), (int)(y + aspect * 720));
		}
		
		Bitmap coin = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coin);
		mCoinImage = Bitmap.createScaledBitmap(coin, (int)(coin.getWidth() * aspect), (int)(coin.getHeight()*aspect), true); 
		coin.recycle();
		mCoinRect = new Rect();
		mCoinRect.left = 0;
		mCoinRect.top = 0;
		mCoinRect.right = mCoinImage.getWidth();
		mCoinRect.bottom = mCoinImage.getHeight();
		mClipCoinIn = new Rect();
		mClipCoinIn.left = (int)(aspect * 1000);
		mClipCoinIn.top = (int)(aspect * 500);
		mClipCoinIn.right = (int)(aspect * 1280);
		mClipCoinIn.bottom = (int)(aspect * 1200);
		mClipCoinIn.offset(mDrawX, mDrawY);
		
		// Thirty frames of a coin dropping toward the slot: frame 0 is centred 580 design units
		// above the slot bottom and frame 29 on it.
		mCoinFallRectList = new Rect[30];
		int centerX = mCoinInRect.centerX();
		int size = (int)(aspect * 400);
		for(int cnt = 0; cnt < 30; cnt++){
			int centerY = (int)(mCoinInRect.bottom - 20.0 * (29 - cnt) * aspect);
			mCoinFallRectList[cnt] = new Rect();
			mCoinFallRectList[cnt].left = centerX - size/2;
			mCoinFallRectList[cnt].right = centerX + size/2;
			mCoinFallRectList[cnt].top = centerY - size/2;
			mCoinFallRectList[cnt].bottom = centerY + size/2;
			// At aspect 1 the size goes 400, 360, 324, 291, 261, 234, 210, 189, 170 and is then
			// held at the 170 floor for the remaining frames.
			size = (int)(size*0.9);
			if( size < aspect*170){
				size = (int)(aspect*170);
			}
		}

		mCoinScoreRect = new Rect();
		mCoinScoreRect.left = (int)(aspect*758);
		mCoinScoreRect.top = (int)(aspect*293);
		mCoinScoreRect.right = (int)(aspect*1050);
		mCoinScoreRect.bottom = (int)(aspect*368);
		
		mCoinINBackImageList = new Bitmap[2];
		Bitmap coininBack = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coinin_back_off);
		mCoinINBackImageList[0] = Bitmap.createScaledBitmap(coininBack, (int)(coininBack.getWidth() * aspect), (int)(coininBack.getHeight()*aspect), true);
		coininBack.recycle();
		
		coininBack = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coinin_back_on);
		mCoinINBackImageList[1] = Bitmap.createScaledBitmap(coininBack, (int)(coininBack.getWidth() * aspect), (int)(coininBack.getHeight()*aspect), true);
		coininBack.recycle();
		
		coininBack = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coinin_fore);
		mCoinINForeImage = Bitmap.createScaledBitmap(coininBack, (int)(coininBack.getWidth() * aspect), (int)(coininBack.getHeight()*aspect), true);
		coininBack.recycle();
		
		mExitButtonRect = new Rect();
		mExitButtonRect.left = (int)(aspect*745);
		mExitButtonRect.top = (int)(aspect*1630);
		mExitButtonRect.right = (int)(aspect*985);
		mExitButtonRect.bottom = (int)(aspect*1716);
		
		mHelpButtonRect = new Rect();
		mHelpButtonRect.left = (int)(aspect*307);
		mHelpButtonRect.top = (int)(aspect*1630);
		mHelpButtonRect.right = (int)(aspect*546);
		mHelpButtonRect.bottom = (int)(aspect*1716);
		
		
		mDigImageList = new Bitmap[10];
		Bitmap digImage;
		for(int cnt = 0; cnt < 10; cnt++){
			// Assumes the resource IDs n_0 through n_9 are consecutive, so digit cnt is found by
			// offset.
			digImage = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.n_0 + cnt);
			mDigImageList[cnt] = Bitmap.createScaledBitmap(digImage, (int)(digImage.getWidth() * aspect), (int)(digImage.getHeight()*aspect), true);
			digImage.recycle();
		}
		
		mBetRect = new Rect();
		mBetRect.left = (int)(aspect*346);
		mBetRect.top = (int)(aspect*293);
		mBetRect.right = (int)(aspect*416);
		mBetRect.bottom = (int)(aspect*373);
	}
	
	public int getBetting(){
		return mBetedNum;
	}
	public void setReelCellImage(Bitmap[] bmp){
		mReelCellImageList = bmp;
		// All cells take the size of the first image, and the cell size is the image size itself.
		mReelCellImageWidth = mReelCellImageList[0].getWidth();
		mReelCellImageHeight = mReelCellImageList[0].getHeight();
		
		mReelCellWidth = mReelCellImageWidth;
		mReelCellHeight = mReelCellImageHeight;
		mCellCenterY = new int[3];
		for(int cnt = 0; cnt < 3; cnt++){
			mCellCenterY[cnt] = (int)((cnt+0.5)*mReelCellHeight);
		}
		mCellLineLeft = 16;
		mCellLineRight = mCellLineLeft + mReelCellWidth * 3; 
	}
	public Bitmap getReelCellImage(int cnt){
		return mReelCellImageList[cnt];
	}
	public void setDrawPosition(int x, int y){
		mDrawX = x;
		mDrawY = y;
	}
	/**
	 * One random number decides the whole spin. Example at setting 10: 0.40 first falls under 0.44
	 * at index 3, so every reel targets symbol 3; 0.55 or above is a loss.
	 */
	public void start(){
		mSlotStatus = SlotState.SLOT_STATE_ACCELATING;
		mResult = null;
		int tmp = -1;
		double tmpRand = Math.random();
		for(int cnt = 0; cnt < mSlotSRate.length; cnt++){
			if( tmpRand < mSlotSRate[cnt]){
				tmp = cnt;
				break;
			}
		}
		if( tmp < 0 ){
			// losing spin: pick random stops that are not all equal
			do{
				for(int cnt = 0; cnt < mReelNum; cnt++){
					// Draws from the eight symbols 0..7 and repeats only when all three reels
					// match, so a losing spin can still show two matching reels.
					mStopValueList[cnt] = (int)(Math.random() * 8);
				}
			}while(mStopValueList[0] == mStopValueList[1] && mStopValueList[0] == mStopValueList[2]);
		}
		else{
			for(int cnt = 0; cnt < mReelNum; cnt++){
				mStopValueList[cnt] = tmp;
			}
		}
		for(int cnt = 0; cnt < mReelNum; cnt++){
			mDrumReelList[cnt].start();
		}
		
		// Clears the pressed flags so each stop button can be used once in the new spin.
		for(int cnt = 0; cnt < 3; cnt++){
			mStopButtonStatus[cnt] = false;
		}
	}

	public boolean isDrumReelRolling(){
		for(int cnt = 0; cnt < mReelNum; cnt++){
			if( mDrumReelList[cnt].isRolling() == true){
				return true;
			}
		}
		return false;
	}
	/**
	 * Expects coordinates already made relative to the draw position; returns -1 when no stop
	 * button is hit.
	 */
	private int getStopIndex(double x, double y){
		int pX = (int)x;
		int pY = (int)y;
		for(int cnt = 0; cnt < mReelNum; cnt++){
			if( mStopButtonRectList[cnt].contains(pX, pY) ){
				return cnt;
			}
		}
		return -1;
	}
	
	public void onTouch(double px, double py){
		// All hit rects are in machine-local coordinates, so the draw offset is removed first.
		px -= mDrawX;
		py -= mDrawY;
		// Help and exit are checked before the state switch, so they respond in every state.
		if( mHelpButtonRect.contains((int)px, (int)py)){
			RateDialog dlg = new RateDialog(mActivity);
			dlg.show();
		}
		if( mExitButtonRect.contains((int)px, (int)py)){
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
			dlgBuilder.setTitle(mActivity.getResourcesString(R.array.exitconfirm_title_list));
			dlgBuilder.setMessage(mActivity.getResourcesString(R.array.exitconfirm_text_list));
			dlgBuilder.setPositiveButton( mActivity.getResourcesString(R.array.yesbutton_label_list), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					mActivity.finish();
				}
			});
			dlgBuilder.setNegativeButton( mActivity.getResourcesString(R.array.nobutton_label_list), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});

			dlgBuilder.show();
		}
		switch(mSlotStatus){
		case SLOT_STATE_ON:
		case SLOT_STATE_BET:
			// A bet needs at least one coin, fewer than three already bet, and a touch on the coin
			// slot; it also restarts the coin-drop animation at frame 0.
			if( mGameScreen.getCoinNum() > 0 && mBetedNum < 3 && mCoinInRect.contains((int)px, (int)py)){
				mGameScreen.onBet();
				mCoinFallRectListIndex = 0;
				mBetedNum++;
				mActivity.playSE(1);
				mSlotStatus = SlotState.SLOT_STATE_BET;
			}
			// The lever works only after a bet; it shows the lowered lever for 8 drawn frames and
			// waits in SLOT_STATE_LEVER_DOWN.
			if( mBetedNum > 0 ){
				if( mLeverRect.contains((int)px, (int)py) ){
					mActivity.playSE(3);
					mLeverDownCount = 8;
					mSlotStatus = SlotState.SLOT_STATE_LEVER_DOWN;
					mGameScreen.onStart();
				}
			}
			break;
		case SLOT_STATE_ROLLING:
			if( mReelStopSwitching == false ){
				mReelStopSwitching = true;
				int stopIdx = getStopIndex(px, py);
				// Each reel can be stopped once per spin, and it is told the symbol chosen in
				// start(), not where it happens to be.
				if( stopIdx >= 0 && mStopButtonStatus[stopIdx] == false){
					mDrumReelList[stopIdx].stop(mStopValueList[stopIdx]);
					mStopButtonStatus[stopIdx] = true;
					mActivity.playSE(7);
				}
				mReelStopSwitching = false;
			}
			break;
		default:
			break;
		
		}
	}

	public int getProcessCount(){
		return mGameScreen.getProcessCount();
	}
	public SlotState getStatus(){
		return mSlotStatus;
	}
	/**
	 * Called once per frame: state checks run first, then every reel advances regardless of state.
	 */
	public void process(){
		switch(mSlotStatus){
		case SLOT_STATE_ACCELATING:
			boolean isAccelating = false;
			for(int cnt = 0; cnt < mReelNum; cnt++){
				// Stays accelerating while any reel still reports REEL_STATE_ACCELATED; once none
				// does, the machine is rolling and the stop buttons work.
				if( mDrumReelList[cnt].getReelStatus() == SlotDrumReel.ReelState.REEL_STATE_ACCELATED ){
					isAccelating = true;
				}
			}
			if( isAccelating == false ){
				mSlotStatus = SlotState.SLOT_STATE_ROLLING;
			}
			break;
		case SLOT_STATE_ROLLING:
			boolean isStopped = false;
			for(int cnt = 0; cnt < mReelNum; cnt++){
				// The result is computed only once every reel reports REEL_STATE_STOPPED.
				if( mDrumReelList[cnt].getReelStatus() != SlotDrumReel.ReelState.REEL_STATE_STOPPED){
					isStopped = true;
				}
			}
			if( isStopped == false ){
				mActivity.stopSE(2);
				mSlotStatus = SlotState.SLOT_STATE_RESULT_SEND;
				mResult = new boolean[3];
				mResultStr = new String("");
				int coinNum = 0;
				// Only the middle visible row (index 1) is compared. Example: all three showing
				// symbol 5 with 3 coins bet pays 20 × 3 = 60.
				if( mDrumReelList[0].getViewValue(1) == mDrumReelList[1].getViewValue(1) && 
					mDrumReelList[1].getViewValue(1) == mDrumReelList[2].getViewValue(1) ){
					coinNum += mCellValueRate[mDrumReelList[0].getViewValue(1)];
				}
				
				coinNum *= mBetedNum;

				mResultCoinNum = coinNum;
				mGameScreen.onGameResult(coinNum);
			}
			break;
		default:
			break;
		}
		for(int cnt = 0; cnt < mReelNum; cnt++){
			mDrumReelList[cnt].process();
		}
		// Asks GameScreen to refresh its FPS figure once every 60 process counts.
		if( getProcessCount() % 60 == 0){
			mGameScreen.onFPSCountUpdate();
		}
	}
	
	public void resultOK(){
		// With no winnings the next game starts at once; otherwise the machine stays in
		// SLOT_STATE_RESULT until nextGame or reset is called.
		mSlotStatus = SlotState.SLOT_STATE_RESULT;
		if( mResultCoinNum < 1){
			nextGame();
		}
	}
	public void setClip(Canvas cv){
		// While idle only the coin-slot area needs repainting; after a bet the lever area is added
		// by union, and other states leave the canvas unclipped.
		switch(mSlotStatus){
		case SLOT_STATE_ON:
			cv.clipRect(mClipCoinIn);
			break;
		case SLOT_STATE_BET:
			cv.clipRect(mClipCoinIn);
			cv.clipRect(mClipLever, Region.Op.UNION);
			break;
		default:
			break;
		}
	}
	public void draw(Canvas cv){
		if( cv != null ){
			cv.save();
			cv.translate(mDrawX, mDrawY);

			// Layer order matters: drum and reels first, then the body and panel over them so only
			// the reel windows show through.
			cv.drawBitmap(mDrumImage, 0, 0, null);
			for(int cnt = 0; cnt < mReelNum; cnt++){
				// Effect 1 is set on every reel each frame before it is drawn.
				mDrumReelList[cnt].setEffect(1);
				mDrumReelList[cnt].draw(cv);
			}
			
			cv.drawBitmap(mBodyImage, 0, mBodyImageY, null);
			if( mFeverState == 0 ){
				cv.drawBitmap(mPanelImageList[0], 0, 0, null);
			}else{
				// Cycles the fever panel through images 1, 2, 3, changing every 3 process counts.
				int idx = mGameScreen.getProcessCount() / 3 % 3 + 1;
				cv.drawBitmap(mPanelImageList[idx], 0, 0, null);
			}
			for(int cnt = 0; cnt < 3; cnt++){
				// Lit stop buttons are drawn only for unpressed reels during rolling; otherwise
				// all show the off image.
				if( mSlotStatus == SlotState.SLOT_STATE_ROLLING ){
					if( mStopButtonStatus[cnt] ){
						cv.drawBitmap(mStopButtonImageList[0], mStopButtonRectList[cnt].left, mStopButtonRectList[cnt].top, null);
					}
					else{
						cv.drawBitmap(mStopButtonImageList[2], mStopButtonRectList[cnt].left, mStopButtonRectList[cnt].top, null);
					}
				}
				else{
					cv.drawBitmap(mStopButtonImageList[0], mStopButtonRectList[cnt].left, mStopButtonRectList[cnt].top, null);
				}
			}
			// The lever countdown is decremented here, so its length is counted in drawn frames,
			// not process calls.
			if( mLeverDownCount > 0 ){
				cv.drawBitmap(mLeverImageList[1], mLeverRect.left, mLeverRect.top, null);
				mLeverDownCount--;
			}
			else{
				cv.drawBitmap(mLeverImageList[0], mLeverRect.left, mLeverRect.top, null);
			}
			int dcnt = 0;
			int dval = mVisibleCoinScore;
			// Draws digits from least significant leftward, each one digit width further from the
			// right edge; the do-while makes a score of 0 still draw one digit. Example: 205 draws
			// 5, then 0, then 2.
			do{
				int leastDig = dval % 10;
				dval = dval/10;
				cv.drawBitmap(mDigImageList[leastDig], mCoinScoreRect.right - mDigImageList[leastDig].getWidth() * dcnt, mCoinScoreRect.top, null);
				dcnt++;
			}while( dval > 0 );
			cv.drawBitmap( mDigImageList[mBetedNum], mBetRect.left, mBetRect.top, null);
			// The coin slot blinks, switching every 10 process counts, only while another bet is
			// both allowed and affordable.
			if( (mSlotStatus == SlotState.SLOT_STATE_BET || mSlotStatus == SlotState.SLOT_STATE_ON) && mBetedNum < 3 && mGameScreen.getCoinNum() > 0 && (getProcessCount() / 10) %2 == 0 ){
				cv.drawBitmap( mCoinINBackImageList[1], mCoinInRect.left, mCoinInRect.top, null);
			}
			else{
				cv.drawBitmap( mCoinINBackImageList[0], mCoinInRect.left, mCoinInRect.top, null);
			}
			if( mCoinFallRectListIndex >= 0 ){
				cv.save();
				// Clipping at the slot's bottom edge hides the part of the coin below the slot,
				// and the foreground image drawn afterwards covers it so it appears to go in.
				cv.clipRect(0, 0, mCoinFallRectList[mCoinFallRectListIndex].right, mCoinInRect.bottom);
				cv.drawBitmap( mCoinImage, mCoinRect, mCoinFallRectList[mCoinFallRectListIndex], null);
				cv.restore();
				mCoinFallRectListIndex++;
				// After frame 29 the animation turns itself off.
				if( mCoinFallRectListIndex >= 30 ){
					mCoinFallRectListIndex = -1;
				}
			}
			cv.drawBitmap( mCoinINForeImage, mCoinInRect.left, mCoinInRect.top, null);
			if( mFeverState > 0){
				// Fever lights step every 25 counts through three images plus a fourth phase
				// (index 3) that draws nothing.
				int idx = mGameScreen.getProcessCount() / 25 % 4;
				if( idx < 3){
					cv.drawBitmap(mFeverLightImageList[idx], 0, mFeverLightY, null);
				}
				for(int cnt = 0; cnt < 3; cnt++){
					// Overdraws the stop buttons as a chase: every 5 counts a different button
					// shows the off image while the other two are lit.
					if( (mGameScreen.getProcessCount() / 5) % 3 == cnt){
						cv.drawBitmap(mStopButtonImageList[0], mStopButtonRectList[cnt].left, mStopButtonRectList[cnt].top, null);
					}
					else{
						cv.drawBitmap(mStopButtonImageList[2], mStopButtonRectList[cnt].left, mStopButtonRectList[cnt].top, null);
					}
				}
			}
			cv.restore();
		}
	}
}
