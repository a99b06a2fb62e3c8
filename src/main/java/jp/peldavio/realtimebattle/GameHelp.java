/*
 * Draws the battle screen's overlays: a help line that a red message can briefly replace, the
 * win-point line with digit images, the remaining-heal count, a fading win-point banner, the
 * end-of-battle result labels and the connection animations. The constructor builds the labels and
 * calls loadImg to decode the bitmaps up front. Setters then change text or start timers, and draw
 * runs each frame to render and count those timers down. setWinPointHelp must run before
 * showFirsetWinPoint, because draw loops over mWinNumImg, which stays null until then.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import jp.peldavio.dorakenbrowser2.R;

public class GameHelp {
	
	/**
	 * Set once the win point reaches 9 or 12 and never cleared here; they add the side frames and
	 * the bonus images to the banner.
	 */
	boolean strong;
	boolean veryStrong;
	
	private LibText mHelpLable;
	private LibText mWinPointLabel;
	private LibText redLabel;
	private LibText mCanHealLabel;
	
	private LibFrameText mResultLabel;
	private LibFrameText mSubResultLabel;
	
	private LibImg mWinBackImg;
	private LibImg mWinMsgImg;
	private LibImg mWinPointImg;
	private LibImg[] mWinNumImg;
	
	private LibImg mWinLeft;
	private LibImg mWinRight;
	private LibImg mWinStrong;
	
	private LibImg mConnectImg;
	private LibImg mConnectImg2;
	
	private BattleView mView;
	
	/**
	 * Frame countdowns decremented by draw: the banner stays visible while mWinImgCount is above
	 * zero, and the red help replaces the normal help while redHelpCount is above zero.
	 */
	private int mWinImgCount;
	private int redHelpCount;
	
	/**
	 * Vertical screen positions: the help line, the win-point line, and WIN_TOP, which anchors
	 * every banner image.
	 */
	private static final int HELP_TOP = 990;
	private static final int HELP2_TOP = 1175;
	private static final int RED_HELP_COUNT = 90;
	private static final int WIN_TOP = 290;
	
	
	public GameHelp(BattleView view){
		mView = view;

		mHelpLable = new LibText(24, view);
		// Sets the default help text so draw has a label to show whenever no red message is
		// pending.
		setHelpText(0);
		mWinPointLabel = new LibText(22, view);

		redLabel = new LibText(24, view);
		redLabel.paint.setColor(Color.rgb(255, 0, 0));
		
		mCanHealLabel = new LibText(22, view);
		// Starts the heal counter at 3.
		setCanHealText(3);
		
		mResultLabel = new LibFrameText(80, view);
		mResultLabel.paintStroke.setStrokeWidth(6f * view.scaleSmall);
		
		mSubResultLabel = new LibFrameText(50, view);
		mSubResultLabel.paintStroke.setStrokeWidth(5f * view.scaleSmall);

		loadImg(view);
	}

	public void setHelpText(int num){
		String str="";
		if ("ja".equals(mView.activity.lang)) {
			str="行動力が溜まったらコマンドを選択出来ます";
		} else {
			str = "You can perform your action when your turn gauge is full.";
		}
		mHelpLable.setCenterText(str, 420, HELP_TOP);
	}
	

	public void setRedHelpText(String str){
		// The red label replaces the normal help for the next 90 draw calls, then the normal help
		// returns without any further call.
		redHelpCount = RED_HELP_COUNT;
		redLabel.setCenterText(str, 420, HELP_TOP);
	}

	public void setWinPointHelp(int point) {
		// Both flags are only ever set to true, so a lower point passed later leaves them on.
		if (point >= 9) {
			strong=true;
		}
		if (point >= 12) {
			veryStrong=true;
		}
		String str;
		if ("ja".equals(mView.activity.lang)) {
			str = "この相手に勝利すれば" + point + "点！";
		} else {
			str = "if you win, you'll get " + point + "points！";
		}
		mWinPointLabel.setLeftCenterText(str, 15, HELP2_TOP);
		
		Resources r = mView.resources;
		int id;
		// 点数表示用画像
		String numStr = String.valueOf(point);
		int len = numStr.length();
		mWinNumImg = new LibImg[len];
		for(int i=0; i<len; i++){
			// Digits are taken from the right. For point 12, len is 2: i=0 takes "2" at x 542, and
			// i=1 takes "1" at x 504, 38 pixels to the left.
			int digit = Integer.parseInt(numStr.substring(len - i -1, len - i));
			// Each digit image is found by resource name "s" plus the digit in the app's drawable
			// resources.
			id = r.getIdentifier("s" + digit, "drawable", mView.activity.getPackageName());
			Bitmap bitmap = BitmapFactory.decodeResource(r, id);
			mWinNumImg[i] = new LibImg(bitmap, 40f, 48f, mView);
			mWinNumImg[i].setPos(542 - 38 * i, WIN_TOP + 46);
		}
	}
	
	public void setCanHealText(int num) {
		String str = "あと " + num + "回";
		if (!"ja".equals(mView.activity.lang)) {
			str = "last " + num + "times";
		}
		mCanHealLabel.setCenterText(str, 585, 1145);
	}

	public void showFirsetWinPoint() {
		// Shows the banner for 90 frames; draw fades it out over the last 30.
		mWinImgCount = 90;
	}
	
	public void setResult(int num) {
    	String label = "";
    	// Sound 8 plays for every result except a win (num 1), which plays 7; a num outside 1 to 3
    	// leaves the label empty.
    	int sound = 8;
    	if ("ja".equals(mView.activity.lang)) {
    		if (num == 1) {
    			label = "勝利!";
    			sound = 7;
    		} else if (num == 2) {
    			label = "敗北!";
    		} else if (num == 3) {
    			label = "引き分け";
    		}
    	}else {
    		if (num == 1) {
    			label = "WIN!";
    			sound = 7;
    		} else if (num == 2) {
    			label = "LOSE!";
    		} else if (num == 3) {
    			label = "DRAW";
    		}
    	}
    	mView.activity.playSE(sound);
    	mView.activity.playSE(sound);
    	
    	// The WIN/LOSE label is only shown once firstSyncFlag is set; otherwise it is blanked.
    	if(mView.firstSyncFlag){
    		mResultLabel.setCenterText(label, 420, 570);
    	}else {
    		mResultLabel.setCenterText("", 420, 570);
    	}
    	// A time-up message takes precedence over the connection-error message; when neither
    	// applies, the sub label keeps its previous text.
    	if (mView.unit.timeUpFlag) {
    		if ("ja".equals(mView.activity.lang)) {
    			mSubResultLabel.setCenterText("タイムアップ", 420, 480);
    		}else {
       		    mSubResultLabel.setCenterText("Time Up", 420, 480);
    		}
    	} else if (mView.connectError) {
    		String str = "";
    		// The Japanese reason depends on whether the first battle action had happened and on
    		// connectErrorState; in English this text is overwritten with one generic message.
    		if (mView.unit.firstBattleActFlag) {
    			if (mView.connectErrorState == 0) {
    				str = "相手が通信を切断した為";
    			} else {
        			str = "通信が出来なかった為";
    			}
    		} else {
    			str = "相手との通信が切れました";
    		}
    		mSubResultLabel.setCenterText(str, 420, 480);
    		if (!"ja".equals(mView.activity.lang)) {
        		mSubResultLabel.setCenterText("connect error", 420, 480);
    		}
    	}
    }

	public void setResultNG() {
		if ("ja".equals(mView.activity.lang)) {
			mSubResultLabel.setCenterText("結果の送信に失敗しました", 420, 480);
		}else {
			mSubResultLabel.setCenterText("connect error", 420, 480);
		}
	};
	
	
	public void draw(Canvas canvas){
		if(redHelpCount > 0) {
			redHelpCount--;
			redLabel.draw(canvas);
		} else {
			mHelpLable.draw(canvas);;
		}
		
		mWinPointLabel.draw(canvas);
		mCanHealLabel.draw(canvas);
		
		// 先取点画像表示
		if (mWinImgCount > 0) {
			mWinImgCount--;
			// Each frame in the last 30, the alpha of every banner image drops by 10, clamped at
			// 0; from 255 it reaches 0 after 26 frames.
			if (mWinImgCount < 30) {
				int alpha = mWinBackImg.paint.getAlpha();
				if (alpha > 0) {
					alpha -= 10;
					if (alpha < 0) {
						alpha = 0;
					}
					mWinBackImg.paint.setAlpha(alpha);
					mWinMsgImg.paint.setAlpha(alpha);
					mWinPointImg.paint.setAlpha(alpha);
					for(int i=0; i<mWinNumImg.length; i++){
						mWinNumImg[i].paint.setAlpha(alpha);
					}
					mWinLeft.paint.setAlpha(alpha);
					mWinRight.paint.setAlpha(alpha);
					mWinStrong.paint.setAlpha(alpha);
				}
			}
			mWinBackImg.draw(canvas);
			mWinMsgImg.draw(canvas);
			mWinPointImg.draw(canvas);
			for(int i=0; i<mWinNumImg.length; i++){
				mWinNumImg[i].draw(canvas);
			}
			
			if (strong) {
				// animeNum2 picks which of the two frame bitmaps is drawn, so the side frames
				// animate.
				mWinLeft.draw(mView.animeNum2, canvas);
				mWinRight.draw(mView.animeNum2, canvas);
			}
			if (veryStrong) {
				// Frame 0 (the bonus background) is drawn first, then frame 1 (the bonus text) on
				// top of it.
				mWinStrong.draw(0, canvas);
				mWinStrong.draw(1, canvas);
			}
		}
		
		// 勝ち負け表示（WIN! LOSE!)
		if(mView.gameScene == BattleView.SCENE_END){
			mResultLabel.draw(canvas);
			// The sub label is skipped while its text is null, that is, before any setter has
			// given it text.
			if (mSubResultLabel.text != null) {
				mSubResultLabel.draw(canvas);
			}
		}
	}	
	
	public void drawConnect(Canvas canvas) {
		// animeNum4 and animeNum12 select the current frame of the 4-frame and 12-frame connection
		// animations.
		mConnectImg.draw(mView.animeNum4, canvas);
	}
	public void drawConnect2(Canvas canvas) {
		mConnectImg2.draw(mView.animeNum12, canvas);
	}

	private void loadImg(BattleView view){
		
		Resources r = view.resources;
		String lang = view.activity.lang;
		
		Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.point_back);
		mWinBackImg = new LibImg(bitmap, 760, 120, view);
		mWinBackImg.setPos(40f, WIN_TOP + 10);
		
		// 先取点見出し
		if ("ja".equals(lang)) {
			bitmap = BitmapFactory.decodeResource(r, R.drawable.point_text0);
		} else {
			bitmap = BitmapFactory.decodeResource(r, R.drawable.point_text0_en);
		}
		mWinMsgImg = new LibImg(bitmap, 293, 30, view);
		mWinMsgImg.setPos(164f, WIN_TOP + 55);
		
		// 先取点
		if ("ja".equals(lang)) {
			bitmap = BitmapFactory.decodeResource(r, R.drawable.point_text1);
			mWinPointImg = new LibImg(bitmap, 52, 30, view);
		} else {
			bitmap = BitmapFactory.decodeResource(r, R.drawable.point_text1_en);
			// The English heading image is wider (108 against 52) but keeps the same position.
			mWinPointImg = new LibImg(bitmap, 108, 30, view);			
		}
		mWinPointImg.setPos(591f, WIN_TOP + 55);
		
		// 先取点以下左枠
		Bitmap bitmapArray[] = new Bitmap[2];
		bitmapArray[0] = BitmapFactory.decodeResource(r, R.drawable.f1);
		bitmapArray[1] = BitmapFactory.decodeResource(r, R.drawable.f2);
		// Both side frames hold two bitmaps, which draw alternates by animeNum2.
		mWinLeft = new LibImg(bitmapArray, 150, 120, view);
		mWinLeft.setPos(2, WIN_TOP -70);
		
		// 先取点以下右枠
		bitmapArray = new Bitmap[2];
		bitmapArray[0] = BitmapFactory.decodeResource(r, R.drawable.f3);
		bitmapArray[1] = BitmapFactory.decodeResource(r, R.drawable.f4);
		mWinRight = new LibImg(bitmapArray, 150, 120, view);
		mWinRight.setPos(688 , WIN_TOP - 70);
		
		// 先取点以下まさつよ
		bitmapArray = new Bitmap[2];
		bitmapArray[0] = BitmapFactory.decodeResource(r, R.drawable.bonus_back);
		bitmapArray[1] = BitmapFactory.decodeResource(r, R.drawable.bonus_text);
		mWinStrong = new LibImg(bitmapArray,250, 121, view);
		mWinStrong.setPos(140f , WIN_TOP - 60);
		
		// 通信中
		Bitmap[] bitmapArray4 = new Bitmap[4];
		int id;
		for(int i=0; i<4; i++){
			// Frames are looked up by name, connecting0 to connecting3, and guruguru0 to
			// guruguru11 below; the loop counts must match the frame counts used in drawConnect
			// and drawConnect2.
			id = r.getIdentifier("connecting" + i, "drawable", view.activity.getPackageName());
			bitmapArray4[i] = BitmapFactory.decodeResource(r, id);
		}
		mConnectImg = new LibImg(bitmapArray4, 450f, 72f, view);
		mConnectImg.setPos(40 , 1250);
		
		// くるくる通信中
		bitmapArray4 = new Bitmap[12];
		for(int i=0; i<12; i++) {
			id = r.getIdentifier("guruguru" + i, "drawable", view.activity.getPackageName());
			bitmapArray4[i] = BitmapFactory.decodeResource(r, id);
		}
		mConnectImg2 = new LibImg(bitmapArray4, 170f, 170f, view);
		mConnectImg2.setPos(335 , 610);
		
	}

	/**
	 * Releases each non-null image made in loadImg; drawing must stop first, because draw still
	 * uses these images.
	 */
	public void release() {
		if (mWinBackImg != null) {
			mWinBackImg.release();
			mWinBackImg = null;
		}
		if (mWinMsgImg != null) {
			mWinMsgImg.release();
		}
		if (mWinPointImg != null) {
			mWinPointImg.release();
		}
		if (mWinLeft != null) {
			mWinLeft.release();
		}
		if (mWinRight != null) {
			mWinRight.release();
		}
		if (mWinStrong != null) {
			mWinStrong.release();
		}
		if (mConnectImg != null) {
			mConnectImg.release();
		}
		if (mConnectImg2 != null) {
			mConnectImg2.release();
		}
	}
}
