/*
 * Draws the card-battle screen onto an Android Canvas for two characters, index 0 being the player
 * and index 1 the opponent. InitImage, LoadCharacter, LoadDeadChara and LoadMonster decode
 * drawable resources once and scale them by GameScreen's width and height factors. draw then runs
 * each frame, reading positions, flags and stats from the shared GameScreen and layering
 * background, log, characters, effects, bars, buttons and outlined text. Several counters (button
 * shine, bar flash, fall and jump animation) live in this object and advance on every draw call,
 * so drawing also moves the animations forward. LoadCharacter must run before LoadDeadChara,
 * because the rotated fall frames are built from the loaded standing image.
 */
package com.example.testbattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class GraphMain {
	private GameScreen mGameScreen;
	
	private BattleActivity mActivity;
	
	/**
	 * Number of combatants; every per-character array below is indexed by it, 0 being the player
	 * and 1 the opponent.
	 */
	private final int MAX_CHARA_NUM = 2;
	
	private Bitmap mBodyImage;
	private Bitmap mLogBack;
	private Bitmap mLogLine;
	
	/**
	 * Two standing frames per character, taken from resources path_0 and path_1; frame 1 is also
	 * the closed-eye frame used while the winner jumps.
	 */
	private Bitmap[][] mCharaImage = new Bitmap[MAX_CHARA_NUM][2];
	private Bitmap[][] mSmallCharaImage = new Bitmap[MAX_CHARA_NUM][2];
	
	/**
	 * Rotated copies of the standing image for the fall animation; LoadDeadChara fills indices 0
	 * to 8 and DrawDeadChara never selects past 8.
	 */
	private Bitmap[][] mRoteChara = new Bitmap[MAX_CHARA_NUM][10];
	
	/**
	 * Three action frames per character from resources path_2 to path_4, selected by
	 * GameScreen.battleAnimeNum.
	 */
	private Bitmap[][] mBattleAnime = new Bitmap[MAX_CHARA_NUM][3];
	
	/**
	 * Per character, [1] is the outer gauge drawn at full width and [0] is the fill that DrawBar
	 * squeezes to the current ratio.
	 */
	private Bitmap[][] mHpBar = new Bitmap[MAX_CHARA_NUM][2];
	private Bitmap[] mTimeBar = new Bitmap[2];
	private Bitmap mTimeBarRed;
	/**
	 * Overlay drawn with a pulsing alpha over the HP fill once HP drops below a third of its
	 * maximum.
	 */
	private Bitmap[] mHpBarRed = new Bitmap[2];
	
	private Bitmap[][] mActionBar = new Bitmap[MAX_CHARA_NUM][2];
	
	/**
	 * [i][0] is the attack effect and [i][1] the normal defense effect; mStrongDefenseEffect
	 * replaces [i][1] when defenseFlag is 2.
	 */
	private Bitmap[][] mEffect = new Bitmap[MAX_CHARA_NUM][2];
	private Bitmap[] mStrongDefenseEffect = new Bitmap[2];
	
	private Bitmap[] mMonster = new Bitmap[2];
	
	private Bitmap[] mSkillBar = new Bitmap[2];
	private Bitmap mSkillBarEff;
	private Bitmap mSkillButtonEff;
	
	private Bitmap[][] mStatusBar = new Bitmap[MAX_CHARA_NUM][3];
	/**
	 * InitImage loads slots 1 to 7; slot 0 stays empty and the draw loop never reads it.
	 */
	private Bitmap[] mButtonImage = new Bitmap[8];
	
	Bitmap mTalkBarImage;
	String[] damageText = new String[MAX_CHARA_NUM];
	String[] healText = new String[MAX_CHARA_NUM];
	String timerText = "";
	String[] commandText = new String[MAX_CHARA_NUM];
	String resultText = "";
	String mainText = "";
	String[] handText = new String[MAX_CHARA_NUM];
	String moneyText = "";
	String betMoneyText = "";
	String betMoneyCPUText = "";
	/**
	 * Japanese defaults; InitImage swaps in English versions when the activity language is "en".
	 */
	String limitTimeText = "制限時間";
	String limitCommandTime = "コマンド選択時間";
	String actionText[] = new String[MAX_CHARA_NUM];
	String hpText[] = new String[MAX_CHARA_NUM];
	String summonGaugeText = "必殺ゲージ";
	String atkText = "攻撃力";
	String defText = "防御力";
	String speedText = "素早さ";
	String restHealText = "あと3回";
	String commandExpText = "行動力が溜まったらコマンドを選択出来ます";
	String selectCommandText = "コマンドを選択して下さい";
	String timeUpText = "タイムアップ";
	String gameEndText = "タップしてゲームを終了する";
	
	String dialogTitleText = "フォールド確認";
	String dialogText = "";
	String dialogText2 = "";
	String debugText[] = new String[20];
	
	static final int MAX_CPU_TALK = 100;
	static final int SHINE_CARD = 0;//カードを光らせる時
	static final int SHINE_COIN = 1;//コインを光らせる時
	static final int SHINE_BUTTON = 2;//ボタンを光らせる時
	
	/**
	 * Drives the alpha pulse of the shining skill button; draw advances it once per frame and
	 * wraps it after 60.
	 */
	int shineButtonCount;//ボタン光る時のカウンタ
	
	/**
	 * Flash counters for the bars: [0] pulses the red HP overlay and [1] the red time bar; DrawBar
	 * advances both on each call.
	 */
	int[] shineCount = new int[3];//何ステップ目か計測
	boolean CPUTalkKind[]= new boolean[MAX_CPU_TALK];//CPUのトークリスト
	String CPUTalkText ="";//今回のCPUのセリフ
	int dispCPUTalkCount;//セリフを表示してるフレーム数カウント
	int preCPUHand;//前回のCPUの手
	
	boolean dispConnectErrorTextFlag = false;//しばらく接続切れた場合の文字表示用
	
	/**********ここから倒れる変数**********/
	int deadAnimeCount[] = new int[MAX_CHARA_NUM];
	/**
	 * Per-character frame counters for the result animation; they only grow inside DrawDeadChara
	 * and are reset by init.
	 */
	int jumpAnimeCount[] = new int[MAX_CHARA_NUM];
	int roteNum[] = new int[MAX_CHARA_NUM];
	float roteCharaPosX[] = new float[MAX_CHARA_NUM];
	float roteCharaPosY[] = new float[MAX_CHARA_NUM];
	/**
	 * Vertical jump offset shared by both characters; only the winner's branch of DrawDeadChara
	 * reads or writes it.
	 */
	float jumpPosY;
	/**********ここまで倒れる変数**********/
	/**********ここからスケール変数**********/
	int statusBarWidth;//ステータスバーの横幅
	/**
	 * Both are copied from player 0's first status bar, so every status row is laid out with that
	 * one size.
	 */
	int statusBarHeight;//ステータスバーの高さ
	/**********ここまでスケール変数**********/
	
	/**********ここからCPUトーク変数**********/
	boolean dispCPUTalkFlag;//CPUトークバー表示フラグ
	int saveBluffNum;//前回嘘つかれた時の嘘の値
	/**********ここまでCPUトーク変数**********/
	
	public GraphMain(GameScreen game){
		// The activity is taken from the game screen because all resource lookups and the language
		// check go through it.
		mGameScreen = game;
		mActivity = game.getMainActivity();
	}
	
	/**
	 * Resets talk state and every animation counter so a new battle's result animation starts from
	 * its first frame; InitImage repeats only the talk reset.
	 */
	public void init(){
		/**********ここからCPUトークリスト初期化**********/
		dispCPUTalkCount = 0;
		dispCPUTalkFlag = false;
		for(int i=0;i<MAX_CPU_TALK;i++){
			CPUTalkKind[i] = false;
		}
		preCPUHand = 0;
		saveBluffNum = 0;
		/**********ここまでCPUトークリスト初期化**********/
		
		dispConnectErrorTextFlag = false;
		
		shineButtonCount = 0;
		
		for(int i=0;i<MAX_CHARA_NUM;i++){
			deadAnimeCount[i] = 0;
			roteNum[i] = 0;
			roteCharaPosX[i] = 0;
			roteCharaPosY[i] = 0;
			jumpAnimeCount[i] = 0;
		}
		jumpPosY = 0;
	}
	
	/**
	 * ゲーム画面の終了処理を呼ぶ
	 */
	public void nextGame(){
		// Hands control back to the game screen's end handling.
		mGameScreen.onEnd();
	}
	
	/**
	 * デバック出力
	 * @param time　出力する値
	 * @param num　配列位置
	 */
	public void SetDubugText(long time,int num){
		// num indexes the 20-slot debugText array that DrawText prints one per row when
		// dispDebugTime is set.
		debugText[num] = String.valueOf(time);
	}
	
	/**
	 * 画像の初期化を行う
	 * @param image 背景イメージ
	 */
	public void InitImage(Bitmap image){
		// The background is not passed through ScaleBMP; only its height changes below.
		mBodyImage = image;//背景イメージの設定
		
		//背景を縦方向に縮める
		mBodyImage = Bitmap.createScaledBitmap(mBodyImage,
												mBodyImage.getWidth(),
 												(int)(mBodyImage.getHeight() * (float)2 / 3),
 												true);
		
		/**********ここからCPUトークリスト初期化**********/
		dispCPUTalkCount = 0;
		dispCPUTalkFlag = false;
		for(int i=0;i<MAX_CPU_TALK;i++){
			CPUTalkKind[i] = false;
		}
		preCPUHand = 0;
		saveBluffNum = 0;
		CPUTalkText ="";
		/**********ここまでCPUトークリスト初期化**********/
		
		Bitmap img;
		
		// Each gauge and panel image is decoded at its resource size and then stretched by
		// ScaleBMP so it matches the screen scale on both axes.
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.log_back);
		img = ScaleBMP(img);//画像の拡大縮小
		mLogBack = img; 
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.log_line);
		img = ScaleBMP(img);//画像の拡大縮小
		mLogLine = img; 
		
		// Each character gets its own decoded copy of every gauge image, even though both use the
		// same resources.
		for(int i=0;i<MAX_CHARA_NUM;i++){
			img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.hp_bar);
			img = ScaleBMP(img);//画像の拡大縮小
			mHpBar[i][0] = img; 
			img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.hp_bar2);
			img = ScaleBMP(img);//画像の拡大縮小
			mHpBar[i][1] = img; 
			img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.hp_bar_red);
			img = ScaleBMP(img);//画像の拡大縮小
			mHpBarRed[i] = img; 
			
			img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.action_bar);
			img = ScaleBMP(img);//画像の拡大縮小
			mActionBar[i][0] = img; 
			img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.action_bar2);
			img = ScaleBMP(img);//画像の拡大縮小
			mActionBar[i][1] = img; 
			
			// Three status rows per character, one each for attack, defense and speed as
			// DrawStatusBar indexes them; player 0 uses the own-side art and player 1 the enemy
			// art.
			for(int j=0;j<3;j++){
				if(i == 0){
					img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.my_status_bar);
				}
				else{
					img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.enemy_status_bar);
				}
				img = ScaleBMP(img);//画像の拡大縮小
				mStatusBar[i][j] = img;
			}
			statusBarWidth = mStatusBar[0][0].getWidth();//ステータスイメージの横幅
			statusBarHeight = mStatusBar[0][0].getHeight();//ステータスイメージの縦幅
		}
		
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_bar);
		img = ScaleBMP(img);//画像の拡大縮小
		mSkillBar[0] = img;
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_bar2);
		img = ScaleBMP(img);//画像の拡大縮小
		mSkillBar[1] = img;
		
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.time_bar);
		img = ScaleBMP(img);//画像の拡大縮小
		mTimeBar[0] = img;
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.time_bar2);
		img = ScaleBMP(img);//画像の拡大縮小
		mTimeBar[1] = img;
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.time_bar_red);
		img = ScaleBMP(img);//画像の拡大縮小
		mTimeBarRed = img;
		
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_bar_eff);
		img = ScaleBMP(img);//画像の拡大縮小
		mSkillBarEff = img;
		
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.atk_effect);
		// One decoded attack image is scaled twice, so each character owns a separate scaled copy.
		mEffect[0][0] = ScaleBMP(img);//画像の拡大縮小
		mEffect[1][0] = ScaleBMP(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.def_effect);
		img = ScaleBMP(img);//画像の拡大縮小
		mEffect[0][1] = img;
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.def_effect2);
		img = ScaleBMP(img);//画像の拡大縮小
		mEffect[1][1] = img;
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.def_effect2_1);
		img = ScaleBMP(img);//画像の拡大縮小
		mStrongDefenseEffect[0] = img;
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.def_effect2_2);
		img = ScaleBMP(img);//画像の拡大縮小
		mStrongDefenseEffect[1] = img;
		
		// Each button loads the Japanese art first and replaces it with the _en variant for
		// English; ScaleButton applies the width factor to both axes so buttons keep their aspect
		// ratio.
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.attack_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.attack_button_en);
		mButtonImage[1] = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.defense_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.defense_button_en);
		mButtonImage[2] = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dodge_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dodge_button_en);
		mButtonImage[3] = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.item_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.item_button_en);
		mButtonImage[4] = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.charge_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.charge_button_en);
		mButtonImage[5] = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_button_en);
		mButtonImage[6] = ScaleButton(img);
		// Slot 7 gets the same skill art as slot 6.
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_button_en);
		mButtonImage[7] = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.black_button);
		mBlackButton = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.shine_button_battle);
		mShineButton = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_button_eff);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skill_button_eff_en);
		mSkillButtonEff = ScaleButton(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dialog_back);
		// Dialog images go through ScaleBMP, so unlike the buttons they stretch independently in
		// width and height.
		mDialogBack = ScaleBMP(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.yes_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.yes_button_en);
		mDialogYes = ScaleBMP(img);
		img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.no_button);
		if(mActivity.lang.equals("en")) img = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.no_button_en);
		mDialogNo = ScaleBMP(img);
		
		/**********ここから英語対応**********/
		
		if(mActivity.lang.equals("en")){
			limitTimeText = "Remaining Time";
			limitCommandTime = "Command Time";
			summonGaugeText = "SP Power Gauge";
			atkText = "Strength";
			defText = "Defense";
			speedText = "Dexterity";
			restHealText = "Last three times";
			commandExpText = "You can perform your action when your turn gauge is full.";
			selectCommandText = "Select command";
			timeUpText = "Time Up";
			gameEndText = "Tap and Close";
		}
		
		/**********ここまで英語対応**********/
		
		for(int i=0;i<MAX_CHARA_NUM;i++){
			hpText[i] = "HP";
			actionText[i] = "Turn Gauge";
		}
	}
	
	/**
	 * キャラの画像の読み込み
	 *
	 * @param userNum プレイヤーの番号(0が自分、1が相手)
	 * @param path　ドローアブルのリソース名(〇〇_0の〇〇の部分)
	 */
	public void LoadCharacter(int userNum,String path){

		// Resource names are built as path plus "_" plus a frame number and resolved at run time
		// by getIdentifier.
		Resources res = mActivity.getResources();
		Bitmap bmp;
		int resId = 0;
		Matrix matrix;
		
		// The opponent is drawn facing the player, so its images are mirrored by a negative x
		// scale in the matrix while being enlarged.
		if(userNum == 1){
			
			//相手側は左右反転して拡大
			matrix = new Matrix();
			// Large size is 3.5 times the width factor on both axes; a 64x64 sprite at factor 1.0
			// becomes 224x224, and the small copy below becomes 128x128.
			matrix.preScale(-3.5f * mGameScreen.mScaleWidth, 3.5f * mGameScreen.mScaleWidth);
			
			Matrix smallMatrix = new Matrix();
			smallMatrix.preScale(-2.0f * mGameScreen.mScaleWidth, 2.0f * mGameScreen.mScaleWidth);
			
			for(int i=0;i<2;i++){
				String temp = path+"_"+String.valueOf(i);
				resId = res.getIdentifier(temp, "drawable", mActivity.getPackageName());
				bmp = BitmapFactory.decodeResource(mActivity.getResources(), resId);
				// createBitmap with the matrix applies the mirror and the enlargement in one step.
				mCharaImage[userNum][i] = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);
				mSmallCharaImage[userNum][i] = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), smallMatrix, true);
			}
			
			// Frames _2, _3 and _4 become battle frames 0, 1 and 2.
			for(int i=0;i<3;i++){
				int temp = i + 2;
				String temp2 = path+"_"+String.valueOf(temp);
				resId = res.getIdentifier(temp2, "drawable", mActivity.getPackageName());
				bmp = BitmapFactory.decodeResource(mActivity.getResources(), resId);
				mBattleAnime[userNum][i] = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);
			}
		}
		else{
			
			// The player's side is not mirrored, so a plain createScaledBitmap with the same 3.5
			// and 2.0 factors is enough.
			for(int i=0;i<2;i++){
				int temp = i;
				if(userNum == 1){
					temp += 5;
				}
				String temp2 = path+"_"+String.valueOf(temp);
				resId = res.getIdentifier(temp2, "drawable", mActivity.getPackageName());
				bmp = BitmapFactory.decodeResource(mActivity.getResources(), resId);
				//画像の拡大縮小
				mCharaImage[userNum][i] = Bitmap.createScaledBitmap(bmp,
													(int)(bmp.getWidth() * 3.5f * mGameScreen.mScaleWidth),
													(int)(bmp.getHeight() * 3.5f * mGameScreen.mScaleWidth), 
													true);
				mSmallCharaImage[userNum][i] = Bitmap.createScaledBitmap(bmp,
														(int)(bmp.getWidth() * 2.0f * mGameScreen.mScaleWidth),
														(int)(bmp.getHeight() * 2.0f * mGameScreen.mScaleWidth), 
														true);
			}
			for(int i=0;i<3;i++){
				int temp = i + 2;
				if(userNum == 1){
					temp += 5;
				}
				String temp2 = path+"_"+String.valueOf(temp);
				resId = res.getIdentifier(temp2, "drawable", mActivity.getPackageName());
				bmp = BitmapFactory.decodeResource(mActivity.getResources(), resId);
				//画像の拡大縮小
				mBattleAnime[userNum][i] = Bitmap.createScaledBitmap(bmp,
													(int)(bmp.getWidth() * 3.5f * mGameScreen.mScaleWidth),
													(int)(bmp.getHeight() * 3.5f * mGameScreen.mScaleWidth), 
													true);
			}
		}
		
	}
	
	/**
	 *　キャラの倒された時の画像の読み込み
	 *
	 * @param userNum プレイヤーの番号(0が自分、1が相手)
	 */
	public void LoadDeadChara(int userNum){
		
		// Builds nine frames rotated by 10, 20, ... 90 degrees, so frame i is 10 + 10i degrees and
		// frame 8 lies flat.
		for(int i=0;i<9;i++){
			float angle = 10.f + 10.f * i;
			
			// Negating the angle makes the opponent fall the opposite way to the player.
			if(userNum == 1){
				angle = -angle;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(angle); 
			
			Bitmap image;
			// Rotates the already scaled and, for the opponent, already mirrored standing frame,
			// which is why LoadCharacter has to come first; the rotated bitmap's bounds grow to
			// fit the turned image.
			image = Bitmap.createBitmap(mCharaImage[userNum][0], 0, 0,
					mCharaImage[userNum][0].getWidth(), mCharaImage[userNum][0].getHeight(), matrix, true);
			
			mRoteChara[userNum][i] = image;
		}
	}
	
	/**
	 * モンスターの画像の読み込み
	 * @param userNum プレイヤーの番号(0が自分、1が相手)
	 * @param path ドローアブルのリソース名
	 */
	public void LoadMonster(int userNum,String path){
		
		// The monster resource name is used as given, with no frame suffix.
		Resources res = mActivity.getResources();
		
		int resId = res.getIdentifier(path, "drawable", mActivity.getPackageName());
		
		Bitmap bmp;
		bmp = BitmapFactory.decodeResource(mActivity.getResources(), resId);
		
		mMonster[userNum] = ScaleBMP(bmp);
	}
	
	/**
	 * 画像の拡大縮小
	 * @param bmp　元イメージ
	 * @return　新イメージ
	 */
	public Bitmap ScaleBMP(Bitmap bmp){
		// A null input yields null instead of a new bitmap.
		Bitmap img = null;
		
		if(bmp == null)return img;
		
		// Width and height use separate factors and are truncated to int, e.g. 100x40 with factors
		// 1.5 and 1.2 becomes 150x48.
		img = Bitmap.createScaledBitmap(bmp,
										(int)(bmp.getWidth() * mGameScreen.mScaleWidth),
										(int)(bmp.getHeight() * mGameScreen.mScaleHeight), 
										true);
		return img;
	}
	
	/**
	 * ボタンの画像の拡大縮小
	 * @param bmp　元イメージ
	 * @return　新イメージ
	 */
	public Bitmap ScaleButton(Bitmap bmp){
		Bitmap img = null;
		
		if(bmp == null)return img;
		
		// Both sides use the width factor, e.g. 100x40 at width factor 1.5 becomes 150x60 whatever
		// the height factor is.
		img = Bitmap.createScaledBitmap(bmp,
										(int)(bmp.getWidth() * mGameScreen.mScaleWidth),
										(int)(bmp.getHeight() * mGameScreen.mScaleWidth), 
										true);
		return img;
	}
	
	public void SetDamageText(int userNum,String text){
	    damageText[userNum] = text;
	}
	
	public void SetHealText(int userNum,String text){
	    healText[userNum] = text;
	}
	
	public void SetTimerText(String text){
		timerText = text;
	}
	
	public void SetCommandText(int userNum,String text){
		commandText[userNum] = text;
	}
	
	public void SetResultText(String text){
		resultText = text;
	}
	
	public void process(){
	}
	
		
	public void draw(Canvas cv){
		// A null canvas skips the whole frame.
		if(cv != null){
			cv.save();
			cv.translate(0, 0);
			
			// The background moves sideways by shakeScreenX, which gives the screen-shake effect.
			cv.drawBitmap(mBodyImage, 0 + mGameScreen.shakeScreenX, 0, null);
				
			cv.drawBitmap(mLogBack, 0 * mGameScreen.mScaleWidth, 0, null);
				
			DrawLogText(cv);
			
			// The battle scene is drawn only while this connection and state check holds;
			// otherwise the else branch shows a centred connecting message.
			if((mGameScreen.connectNum[1] != 0 || mGameScreen.id[1] == -1) &&
					mGameScreen.gameState != 1){
				
				for(int i=0;i<MAX_CHARA_NUM;i++){
					// In the result state with drawResult 0 or 2, both characters go through
					// DrawDeadChara, where the winner jumps and the other one falls.
					if(mGameScreen.gameState == 9 &&
							(mGameScreen.drawResult == 0 || mGameScreen.drawResult == 2)){
						DrawDeadChara(i,cv);
					}
					else if(mGameScreen.battleAnimeNum[i] == -1){
						
						int num = mGameScreen.animeNum[i];
						
						cv.drawBitmap(mCharaImage[i][num], 
								mGameScreen.unitPosX[i], 
								mGameScreen.unitPosY[i], null);
					}
					
					// DrawBar runs once per character, so the shared shine counters and the time
					// and skill bars are handled twice per frame.
					DrawBar(i,cv);
				}
				
				
				// Action frames are drawn in a second pass so they overlap both characters'
				// standing images and bars.
				for(int i=0;i<MAX_CHARA_NUM;i++){
					if(mGameScreen.battleAnimeNum[i] > - 1){
						cv.drawBitmap(mBattleAnime[i][mGameScreen.battleAnimeNum[i]], 
								mGameScreen.unitPosX[i], 
								mGameScreen.unitPosY[i], null);
					}
				}
				
				for(int i=0;i<MAX_CHARA_NUM;i++){
					for(int j=0;j<2;j++){
						// Column 0 is the attack effect drawn at its position; column 1 is the
						// defense effect, lifted 20 scaled pixels for defenseFlag 1, or the strong
						// version lifted 40 for defenseFlag 2.
						if(mGameScreen.dispEffectFlag[i][j]){
							if(j == 1){
								if(mGameScreen.defenseFlag[i] == 1){
									cv.drawBitmap(mEffect[i][j], 
											mGameScreen.effectPosX[i][j], 
											mGameScreen.effectPosY[i][j] - 20 * mGameScreen.mScaleHeight, null);
								}
								else if(mGameScreen.defenseFlag[i] == 2){
									cv.drawBitmap(mStrongDefenseEffect[i], 
											mGameScreen.effectPosX[i][j], 
											mGameScreen.effectPosY[i][j] - 40 * mGameScreen.mScaleHeight, null);
								}
							}
							else{
								cv.drawBitmap(mEffect[i][j], 
										mGameScreen.effectPosX[i][j], 
										mGameScreen.effectPosY[i][j], null);
							}
						}
					}
				}
				
				for(int i=0;i<2;i++){
					if(mGameScreen.dispMobFlag[i]){
						cv.drawBitmap(mMonster[i], 
								mGameScreen.mobPosX[i], 
								mGameScreen.mobPosY[i], null);
					}
				}
				
				
				
				DrawStatusBar(cv);
				
				// The shine overlay's alpha follows SetImageAlpha over a 61-frame cycle of
				// shineButtonCount.
				Paint paintButton = new Paint();
				shineButtonCount++;
				paintButton.setAlpha(SetImageAlpha(shineButtonCount));
				if(shineButtonCount > 60)shineButtonCount = 0;
				
				// Slot i draws at buttonPosX[i-1], so the five buttons use slots 1 to 5 and i = 0
				// draws nothing.
				for(int i=0;i<6;i++){
					if(i > 0){
						if(i == 5){
							// When the skill is ready, slot 5 shows either the effect art, offset
							// by fixed unscaled pixels, or skill image 6 with the pulsing shine
							// over it.
							if(mGameScreen.skillFlag[0]){
								
								if(mGameScreen.dispSkillButtonEffFlag){
									cv.drawBitmap(mSkillButtonEff, 
											mGameScreen.buttonPosX[i-1] - 35, 
											mGameScreen.buttonPosY[i-1] - 43, null);
								}
								else{
									cv.drawBitmap(mButtonImage[6], 
											mGameScreen.buttonPosX[i-1], 
											mGameScreen.buttonPosY[i-1], null);
									
									cv.drawBitmap(mShineButton, 
											mGameScreen.buttonPosX[i-1], 
											mGameScreen.buttonPosY[i-1], paintButton);
								}
							}
							else{
								cv.drawBitmap(mButtonImage[i], 
										mGameScreen.buttonPosX[i-1], 
										mGameScreen.buttonPosY[i-1], null);
							}
						}
						else if(i == 4){//アイテムボタン
							// The item button disappears after three heals, matching the remaining
							// count that DrawText shows.
							if(mGameScreen.healCount[0] < 3){
								cv.drawBitmap(mButtonImage[i], 
										mGameScreen.buttonPosX[i-1], 
										mGameScreen.buttonPosY[i-1], null);
							}
						}
						else{
							cv.drawBitmap(mButtonImage[i], 
									mGameScreen.buttonPosX[i-1], 
									mGameScreen.buttonPosY[i-1], null);
						}
						// While commands are not selectable, a black overlay dims every button
						// except the skill effect.
						if(mGameScreen.dispCommandFlag == false &&
								!(i == 5 && mGameScreen.dispSkillButtonEffFlag)){
							cv.drawBitmap(mBlackButton, 
									mGameScreen.buttonPosX[i-1], 
									mGameScreen.buttonPosY[i-1], null);
						}
					}
				}
				
				DrawText(cv);
			}
			else{
				// The message is centred on the screen through SetDrawText, and its text switches
				// to English when the language is "en".
				float posX = mGameScreen.mScreenWidth / 2;
				float posY = mGameScreen.mScreenHeight / 2;
				float fontSize = 80 * mGameScreen.mScaleWidth;
				String text = "通信中...";
				
				if(mActivity.lang.equals("en")) text = "connecting...";
				
				SetDrawText(text,
						posX, 
						posY, 
						cv, (int)fontSize, Color.WHITE);
			}
		}
	}
	
	/**
	 * 倒された時のキャラの表示
	 * @param userNum プレイヤーの番号(0が自分、1が相手)
	 * @param cv キャンバス
	 */
	void DrawDeadChara(int userNum,Canvas cv){
		
		
		// Both counters advance on every call, so the animation speed is tied to the frame rate.
		deadAnimeCount[userNum]++;
		jumpAnimeCount[userNum]++;
		
		
		//勝った側のキャラはジャンプする
		if((mGameScreen.drawResult == 0 && userNum == 0) ||
				(mGameScreen.drawResult == 2 && userNum == 1)){
			
			int num = 0;
			
			// Frames 1 to 19 rise by (20 - n) * 0.5, 95 scaled pixels in total; frames 20 to 39
			// fall by (n - 20) * 0.5, also 95, so the jump lands back at 0 before the reset at 40.
			if(jumpAnimeCount[userNum] < 20){
				jumpPosY -= (20 - jumpAnimeCount[userNum]) * 0.5f * mGameScreen.mScaleHeight;
			}
			else if(jumpAnimeCount[userNum] < 40){
				jumpPosY += (jumpAnimeCount[userNum] - 20) * 0.5f * mGameScreen.mScaleHeight;
			}
			else{
				jumpPosY = 0;
				jumpAnimeCount[userNum] = 0;
			}
			
			// Eyes close on the last five frames of every ten: at count 27, temp is 2 and 24 < 27
			// < 30 selects frame 1, while count 23 stays on frame 0.
			int temp = jumpAnimeCount[userNum] / 10;
			//目つぶり
			if(jumpAnimeCount[userNum] > (temp * 10 + 4) &&
					jumpAnimeCount[userNum] < (temp * 10 + 10)){
				num = 1;
			}
			
			cv.drawBitmap(mCharaImage[userNum][num], 
					mGameScreen.unitPosX[userNum], 
					mGameScreen.unitPosY[userNum] + jumpPosY, null);
			
			return;
		}
		
		// The rotation frame climbs one step per call up to 8 (flat), snaps back to 7 for counts
		// 11 to 13 as a bounce, then stays at 8.
		if(deadAnimeCount[userNum] <= 10){
			roteNum[userNum]++;
			if(roteNum[userNum] > 8)roteNum[userNum] = 8;
		}
		else if(deadAnimeCount[userNum] <= 13){
			roteNum[userNum] = 7;
		}
		else{
			roteNum[userNum] = 8;
		}
		// Clamping at 17 holds the character in its final pose on later calls.
		if(deadAnimeCount[userNum] > 17)deadAnimeCount[userNum] = 17;
		
		// If LoadDeadChara has not filled this frame, only the text layer is drawn and the
		// character is skipped.
		if(mRoteChara[userNum][roteNum[userNum]] == null){
			DrawText(cv);
			return;
		}
		
		int adjustNum = 1;
		
		// adjustNum mirrors the horizontal drift so the opponent slides the other way.
		if(userNum == 1)adjustNum = -1;
		
		// Offsets in scaled pixels: counts 1 to 9 reach (54, 49.5), 10 to 13 reach (78, 33.5), 14
		// to 16 reach (96, 45.5), and 17 onward snap to (102, 50).
		if(deadAnimeCount[userNum] < 10){
			roteCharaPosX[userNum] += 6.0f * mGameScreen.mScaleWidth * adjustNum;
			roteCharaPosY[userNum] += 5.5f * mGameScreen.mScaleHeight;
		}
		else if(deadAnimeCount[userNum] <= 13){
			roteCharaPosX[userNum] += 6.0f * mGameScreen.mScaleWidth * adjustNum;
			roteCharaPosY[userNum] -= 4.0f * mGameScreen.mScaleHeight;
		}
		else if(deadAnimeCount[userNum] < 17){
			roteCharaPosX[userNum] += 6.0f * mGameScreen.mScaleWidth * adjustNum;
			roteCharaPosY[userNum] += 4.0f * mGameScreen.mScaleHeight;
		}
		else{
			roteCharaPosX[userNum] = 102.0f  * mGameScreen.mScaleWidth * adjustNum;
			roteCharaPosY[userNum] = 50.0f * mGameScreen.mScaleHeight;
		}
		
		cv.drawBitmap(mRoteChara[userNum][roteNum[userNum]], 
				mGameScreen.unitPosX[userNum] + roteCharaPosX[userNum], 
				mGameScreen.unitPosY[userNum] + roteCharaPosY[userNum], null);
	}
	
	/**
	 * Triangle wave: alpha climbs 6 per step to 180 at 30 and falls back to 0 at 60, e.g. 15 gives
	 * 90 and 45 gives 90; values past 60 are clamped to 0.
	 */
	public int SetImageAlpha(int shineCount){
		
		float alpha = shineCount * 6;
		
		if(shineCount > 30){
			alpha = 180;
			alpha -= (shineCount - 30) * 6;
		}
		if(alpha < 0){
			alpha = 0;
		}
		return (int) alpha;
	}
	
	/**
	 * 各種バーの表示
	 * @param playerNum プレイヤーの番号(0が自分、1が相手)
	 * @param cv キャンバス
	 */
	public void DrawBar(int playerNum,Canvas cv){
		
		Paint paintHp = new Paint();
		Paint paintTime = new Paint();
		
		for(int i=0;i<2;i++){
			// Both flash counters wrap after 60, so each pulse lasts about 61 calls of DrawBar.
			shineCount[i] += 1;
			if(i == 0){
				paintHp.setAlpha(SetImageAlpha(shineCount[i]));
			}
			else if(i == 1){
				paintTime.setAlpha(SetImageAlpha(shineCount[i]));
			}
			if(shineCount[i] > 60){
				shineCount[i] = 0;
			}
		}
		
		
		
		float rate = 1.f;
		
		// rate starts full and is reduced by the missing share, so HP at or above the maximum
		// still draws a full bar and never overflows it.
		if(mGameScreen.MAX_HP[playerNum] - mGameScreen.HP[playerNum] > 0){
			
			rate -= (mGameScreen.MAX_HP[playerNum] - mGameScreen.HP[playerNum]) / mGameScreen.MAX_HP[playerNum];
		}
		int w = mHpBar[playerNum][1].getWidth();//ゲージ外の横幅
 	    int h = mHpBar[playerNum][1].getHeight();//ゲージ外の縦幅
 	    
 	    float x = mGameScreen.hpBarPosX[playerNum];
 	    float y = mGameScreen.hpBarPosY[playerNum];
 	    
		
 	    // The fill is drawn from its whole source image into a destination rate pixels wide, so it
 	    // is squeezed horizontally, not cropped.
 	    rate *= (float)w;
 	    
		cv.drawBitmap(mHpBar[playerNum][1], x, y, null);
		
		Rect src = new Rect(0, 0, w, h);
		
		Rect dst = new Rect((int)x, 
                (int)y,
                (int) rate + (int)x, 
                (int)y + h);

	    cv.drawBitmap(mHpBar[playerNum][0], src, dst, null);

	    
	    // Under a third of maximum HP the red overlay is drawn in the same rectangle with the
	    // pulsing alpha.
	    if(mGameScreen.HP[playerNum] < mGameScreen.MAX_HP[playerNum] / 3.0f){
	    	cv.drawBitmap(mHpBarRed[playerNum], src, dst, paintHp);
	    }
	    
	    
	    // The turn gauge uses the same full-minus-missing-share rule, but it is drawn only while
	    // dispActionBarFlag is set.
	    if(mGameScreen.dispActionBarFlag){
	    	
	    	rate = 1.f;
	    	if(mGameScreen.MAX_ACTION_VAL[playerNum] - mGameScreen.actionVal[playerNum] > 0){
				
				rate -= (mGameScreen.MAX_ACTION_VAL[playerNum] - mGameScreen.actionVal[playerNum]) / mGameScreen.MAX_ACTION_VAL[playerNum];
			}
	    	
	    	w = mActionBar[playerNum][1].getWidth();//ゲージ外の横幅
	 	    h = mActionBar[playerNum][1].getHeight();//ゲージ外の縦幅
	 	    
	 	    x = mGameScreen.actionBarPosX[playerNum];
	 	    y = mGameScreen.actionBarPosY[playerNum];
	 	    
	 	    rate *= (float)w;
	 	    
			cv.drawBitmap(mActionBar[playerNum][1], x, y, null);
			
			src = new Rect(0, 0, w, h);
			
			dst = new Rect((int)x, 
	                (int)y,
	                (int) rate + (int)x, 
	                (int)y + h);
			
			cv.drawBitmap(mActionBar[playerNum][0], src, dst, null);
	    }
		
		if(true){
			rate = 1.f;
			
			// Only player 0's skill count is shown, against a fixed maximum of 1000; a count of
			// 250 gives rate 0.25, and 1000 or more gives a full bar.
			float MAX_SKILL_VAL = 1000.0f;
			if(MAX_SKILL_VAL - mGameScreen.skillCount[0] > 0){
				
				rate -= (MAX_SKILL_VAL - mGameScreen.skillCount[0]) / MAX_SKILL_VAL;
			}
			
	    	w = mSkillBar[1].getWidth();//ゲージ外の横幅
	 	    h = mSkillBar[1].getHeight();//ゲージ外の縦幅
	 	    
	 	    // Right-aligned 10 scaled pixels from the edge, on the same row as the time bar.
	 	    x = mGameScreen.mScreenWidth - w - 10 * mGameScreen.mScaleWidth;
	 	    y = mGameScreen.mScreenHeight / 2 + 80 * mGameScreen.mScaleHeight;
	 	    
	 	    rate *= (float)w;
	 	    
			cv.drawBitmap(mSkillBar[1], x, y, null);
			
			src = new Rect(0, 0, w, h);
			
			dst = new Rect((int)x, 
	                (int)y,
	                (int) rate + (int)x, 
	                (int)y + h);
			
			cv.drawBitmap(mSkillBar[0], src, dst, null);
			
			if(mGameScreen.dispSkillBarEffFlag){
				cv.drawBitmap(mSkillBarEff, 
						x - 40 * mGameScreen.mScaleWidth, 
						y - 20 * mGameScreen.mScaleHeight, null);
			}
		}
		
		if(true){
			rate = 1.f;
	    	
	    	// timeCount is compared with a fixed 120-unit battle length; at 90 the rate is 1 -
	    	// 30/120 = 0.75, so a 300-pixel bar fills 225 pixels.
	    	int END_BATTLE_TIME = 120;
	    	
	    	if(END_BATTLE_TIME - mGameScreen.timeCount > 0){
				
				rate -= ((float)END_BATTLE_TIME - (float)mGameScreen.timeCount) / (float)END_BATTLE_TIME;
			}
	    	
	    	w = mTimeBar[1].getWidth();//ゲージ外の横幅
	 	    h = mTimeBar[1].getHeight();//ゲージ外の縦幅
	 	    
	 	    
	 	    
	 	    x = 10 * mGameScreen.mScaleWidth;
	 	    y = mGameScreen.mScreenHeight / 2 + 80 * mGameScreen.mScaleHeight;
	 	    
	 	    rate *= (float)w;
	 	    
			cv.drawBitmap(mTimeBar[1], x, y, null);
			
			src = new Rect(0, 0, w, h);
			
			dst = new Rect((int)x, 
	                (int)y,
	                (int) rate + (int)x, 
	                (int)y + h);
			
			cv.drawBitmap(mTimeBar[0], src, dst, null);
			

	    	// Under 30 the red time bar pulses over the fill.
	    	if(mGameScreen.timeCount < 30){
	    		cv.drawBitmap(mTimeBarRed, src, dst, paintTime);
	    	}
		}
		
	}
	
	private void DrawStatusBar(Canvas cv){
		
		// maxVal[j] is the sum of both characters' values for stat j, so the two bars of a stat
		// always split one bar width between them.
		int[] maxVal = new int[3];
		int val[][] = new int[MAX_CHARA_NUM][3];
		
		for(int i=0;i<MAX_CHARA_NUM;i++){
			val[i][0] = mGameScreen.attack[i];
			val[i][1] = mGameScreen.defense[i];
			val[i][2] = mGameScreen.speed[i];
		}
		
		for(int i=0;i<3;i++){
			maxVal[i] = val[0][i] + val[1][i];
		}
		
		int w = statusBarWidth;//ゲージ外の横幅
 	    int h = statusBarHeight;//ゲージ外の縦幅
 	    
		Rect src;
		Rect dst;
 	    
		for(int i=0;i<MAX_CHARA_NUM;i++){
			for(int j=0;j<3;j++){
				
				float rate = 1.f;
			
				// Attack 30 against 10 gives maxVal 40, so player 0 gets 0.75 of the width and
				// player 1 gets 0.25; when both are 0 the subtraction is 0 and both bars stay
				// full.
				if(maxVal[j] - val[i][j] > 0){
				
					rate -= (((float)maxVal[j] - (float)val[i][j]) / (float)maxVal[j]);
				}
				// Player 0's bars are centred near two thirds of the screen width and player 1's
				// near one third; row j sits h plus 10 scaled pixels below the previous row.
				float x = mGameScreen.mScreenWidth / 3.0f * 2 - w / 2 + 60 * mGameScreen.mScaleWidth;
				
	 	    	if(i == 1){
	 	    		x = mGameScreen.mScreenWidth / 3.0f - w / 2 ;
	 	    	}
	 	    
	 	    	float y = mGameScreen.mScreenHeight + j * (h + 10 * mGameScreen.mScaleHeight) - 100 * mGameScreen.mScaleHeight;
	 	    
	 	    	rate *= (float)w;
	 	    
				src = new Rect(0, 0, w, h);
				
				dst = new Rect((int)x, 
		                       (int)y,
		                       (int) rate + (int)x, 
		                       (int)y + h);
				
				cv.drawBitmap(mStatusBar[i][j], src, dst, null);
			}
		}
		
		for(int i=0;i<MAX_CHARA_NUM;i++){
			// Small portraits beside the stats: player 0 near three quarters of the width and
			// player 1 at the left edge, using the frame chosen by STAND_ANIM_NUM.
			float x = mGameScreen.mScreenWidth / 4.0f * 3 + 80 * mGameScreen.mScaleWidth;
	 	    
	 	    if(i == 1){
	 	    	x = 40 * mGameScreen.mScaleWidth;
	 	    }
	 	    float y = mGameScreen.mScreenHeight - 120 * mGameScreen.mScaleHeight;
	 	    
	 	    int num = mGameScreen.STAND_ANIM_NUM[i];
	 	    cv.drawBitmap(mSmallCharaImage[i][num], x, y, null);
			
		}
	}
	
	public void DrawText(Canvas cv){
		
		float posX;
		float posY;
		float fontSize;
		
		if(mGameScreen.dispCommandFlag){
			// The remaining heal text is rebuilt every frame from healCount, e.g. healCount 1
			// gives "あと2回" or "last 2 times".
			int temp = 3 - mGameScreen.healCount[0];
			
			restHealText = "あと"+String.valueOf(temp)+"回";
			if(mGameScreen.mActivity.lang.equals("en"))
			restHealText = "last "+String.valueOf(temp)+" times";
			
			posX = mGameScreen.mScreenWidth / 2 + 150 * mGameScreen.mScaleWidth;
			posY = mGameScreen.mScreenHeight - 140 * mGameScreen.mScaleHeight;
			fontSize = 30 * mGameScreen.mScaleWidth;
			
			SetDrawText(restHealText,posX,posY,cv,(int)fontSize,Color.WHITE);

			
			posX = mGameScreen.mScreenWidth / 2;
			posY = mGameScreen.mScreenHeight / 2.f + 160 * mGameScreen.mScaleHeight;
			fontSize = 30 * mGameScreen.mScaleWidth;
			
			SetDrawText(selectCommandText,posX,posY,cv,(int)fontSize,Color.WHITE);
		}
		else{
			posX = mGameScreen.mScreenWidth / 2;
			posY = mGameScreen.mScreenHeight / 2.f + 160 * mGameScreen.mScaleHeight;
			fontSize = 30 * mGameScreen.mScaleWidth;
			
			
			SetDrawText(commandExpText,posX,posY,cv,(int)fontSize,Color.WHITE);
		}
		
		fontSize = 50 * mGameScreen.mScaleWidth;
		
		for(int i=0;i<MAX_CHARA_NUM;i++){
			// Player 0's floating texts use a fixed x of FIRST_POS_X + 110, while player 1's
			// follow the offsets given per case.
			float tempX = mGameScreen.FIRST_POS_X[i] + 110 * mGameScreen.mScaleWidth;
			
			if(mGameScreen.dispCommandTextFlag[i]){
				posX = mGameScreen.FIRST_POS_X[i] + 50 * mGameScreen.mScaleWidth;
				if(i == 0)posX = tempX;
				
				// When heal and damage numbers show together, the command text rises to 90 to stay
				// above both.
				if(mGameScreen.dispHealFlag[i] && mGameScreen.dispDamageFlag[i]){
					posY = mGameScreen.FIRST_POS_Y[i] - 90 * mGameScreen.mScaleHeight;
				}
				else{
					posY = mGameScreen.FIRST_POS_Y[i] - 60 * mGameScreen.mScaleHeight;
				}
				
				SetDrawText(commandText[i],
								posX,
								posY,
								cv,(int)fontSize,Color.WHITE);
			}
			
			if(mGameScreen.dispDamageFlag[i]){
				posX = mGameScreen.unitPosX[i] + 60 * mGameScreen.mScaleWidth;
				if(i == 0)posX = tempX;
				
				// Damage rises to 60 when a heal is also shown, leaving the green heal text at 30
				// under it.
				if(mGameScreen.dispHealFlag[i]){
					posY = mGameScreen.unitPosY[i] - 60 * mGameScreen.mScaleHeight;
				}
				else{
					posY = mGameScreen.unitPosY[i] - 30 * mGameScreen.mScaleHeight;
				}
				SetDrawText(damageText[i],
								posX,
								posY,
								cv,(int)fontSize,Color.RED);
			}
			
			if(mGameScreen.dispHealFlag[i]){
				posX = mGameScreen.unitPosX[i] + 60 * mGameScreen.mScaleWidth;
				if(i == 0)posX = tempX;
				
				posY = mGameScreen.unitPosY[i] - 30 * mGameScreen.mScaleHeight;
				
				SetDrawText(healText[i],
								posX,
								posY,
								cv,(int)fontSize,Color.GREEN);
			}
			
			if(mGameScreen.dispActionBarFlag){
			
				// HP values are truncated to whole numbers for the "HP / MAX" display.
				String hp = String.valueOf((int)mGameScreen.HP[i]);
				String maxHp = String.valueOf((int)mGameScreen.MAX_HP[i]);
				
				String text = hp+" / "+maxHp;
				
				posX = mGameScreen.unitPosX[i] + 60 * mGameScreen.mScaleWidth;
				if(i == 0)posX = mGameScreen.unitPosX[i] + 120 * mGameScreen.mScaleWidth;
				
				fontSize = 24 * mGameScreen.mScaleWidth;
				posY = mGameScreen.unitPosY[i] + 140 * mGameScreen.mScaleHeight;
				
				
				SetDrawText(text,
								posX,
								posY,
								cv,(int)fontSize,Color.GREEN);
			}
		}
		
		if(mGameScreen.dispCommandFlag){
			
			posX = mGameScreen.mScreenWidth / 2;
			posY = mGameScreen.mScreenHeight - 100 * mGameScreen.mScaleHeight;
			fontSize = 60 * mGameScreen.mScaleWidth;
			
			SetDrawText(timerText,
					posX, 
					posY,
					cv,(int)fontSize,Color.WHITE);
			
			posX = mGameScreen.mScreenWidth / 2.0f;
			posY = mGameScreen.mScreenHeight - 60 * mGameScreen.mScaleHeight;
			fontSize = 30 * mGameScreen.mScaleWidth;
			
			SetDrawText(limitCommandTime,
						posX,
						posY,
						cv,(int)fontSize,Color.WHITE);
		}
		
		// The error flag is latched here and cleared only by init, so the message stays after
		// connectErrorFlag drops.
		if(mGameScreen.connectErrorFlag){
			dispConnectErrorTextFlag = true;
		}
		
		if(dispConnectErrorTextFlag ||
				mGameScreen.connectEndFlag ||
				mGameScreen.resultConnectErrorFlag){
			posX = mGameScreen.mScreenWidth / 2;
			// This overwrites any text set with SetResultText: a failed result send wins, then
			// connectEndFlag, then the default win message; in English every case reads "connect
			// error".
			resultText = "相手の通信が切れたため、勝利！";
			if(mGameScreen.connectEndFlag)resultText = "通信出来ませんでした";
			
			if(mGameScreen.mActivity.lang.equals("en"))resultText = "connect error";
			
			fontSize = 50 * mGameScreen.mScaleWidth;
			
			if(mGameScreen.resultConnectErrorFlag){
				resultText = "通信エラーのため結果の送信に失敗しました。";
				
				if(mGameScreen.mActivity.lang.equals("en"))resultText = "connect error";
				
				fontSize = 40 * mGameScreen.mScaleWidth;
			}
			
			posY = mGameScreen.mScreenHeight / 2;
			SetDrawText(resultText,
							posX, 
							posY, 
							cv, (int)fontSize, Color.WHITE);
		}
		else if(mGameScreen.dispResultTextFlag ||
				mGameScreen.gameEndFlag){
			
			posX = mGameScreen.mScreenWidth / 2;
			posY = mGameScreen.mScreenHeight / 2;
			fontSize = 80 * mGameScreen.mScaleWidth;
			
			SetDrawText(resultText,
					posX, 
					posY,
					cv, (int)fontSize, Color.WHITE);
		}
	
		
		if(mGameScreen.gameEndFlag){
			posX = mGameScreen.mScreenWidth / 2;
			posY = mGameScreen.mScreenHeight / 2 + 50 * mGameScreen.mScaleHeight;
			fontSize = 50 * mGameScreen.mScaleWidth;
			
			SetDrawText(gameEndText,
					posX, 
					posY,
					cv, (int)fontSize, Color.WHITE);
		}
		
		
		
		// Label for the time bar drawn at the left side.
		posX = 100 * mGameScreen.mScaleWidth;
		posY = mGameScreen.mScreenHeight / 2 + 120 * mGameScreen.mScaleHeight;
		fontSize = 30 * mGameScreen.mScaleWidth;
		SetDrawText(limitTimeText,
					posX,
					posY,
					cv,(int)fontSize,Color.WHITE);
		
		// The gauge label, HP label and "Lv:name" line are placed around each unit position, with
		// player 0 using larger x offsets.
		if(mGameScreen.dispActionBarFlag){
			
			for(int i=0;i<MAX_CHARA_NUM;i++){
				posX = mGameScreen.unitPosX[i] + 70 * mGameScreen.mScaleWidth;
				if(i == 0)posX = mGameScreen.unitPosX[i] + 130 * mGameScreen.mScaleWidth;
				posY = mGameScreen.unitPosY[i] - 10 * mGameScreen.mScaleHeight;
				fontSize = 30 * mGameScreen.mScaleWidth;
				SetDrawText(actionText[i],
							posX,
							posY,
							cv,(int)fontSize,Color.WHITE);
				
				
				posX = mGameScreen.unitPosX[i] + 60 * mGameScreen.mScaleWidth;
				if(i == 0)posX = mGameScreen.unitPosX[i] + 120 * mGameScreen.mScaleWidth;
				posY = mGameScreen.unitPosY[i] + 180 * mGameScreen.mScaleHeight;
				fontSize = 30 * mGameScreen.mScaleWidth;
				
				SetDrawText(hpText[i],
							posX,
							posY,
							cv,(int)fontSize,Color.WHITE);
				
				posX = mGameScreen.unitPosX[i] + 80 * mGameScreen.mScaleWidth;
				if(i == 0)posX = mGameScreen.unitPosX[i] + 100 * mGameScreen.mScaleWidth;
				posY = mGameScreen.unitPosY[i] + 200 * mGameScreen.mScaleHeight;
				fontSize = 24 * mGameScreen.mScaleWidth;
				
				String name = "Lv"+String.valueOf(mGameScreen.lv[i])+":"+mGameScreen.name[i];
				
				SetDrawText(name,
							posX,
							posY,
							cv,(int)fontSize,Color.WHITE);
			}
			
		}
		
		posX = mGameScreen.mScreenWidth - 120 * mGameScreen.mScaleWidth;
		posY = mGameScreen.mScreenHeight / 2 + 120 * mGameScreen.mScaleHeight;
		fontSize = 30 * mGameScreen.mScaleWidth;
		
		SetDrawText(summonGaugeText,
				posX, 
				posY,
				cv,(int)fontSize,Color.WHITE);
		
		
		// Stat labels share one column; their rows step by 30 scaled pixels from 86 above the
		// bottom to sit next to the status bar rows.
		posX = mGameScreen.mScreenWidth / 3.0f * 2 + 120 * mGameScreen.mScaleWidth;
		posY = mGameScreen.mScreenHeight + 0 * mGameScreen.mScaleHeight - 86 * mGameScreen.mScaleHeight;
		fontSize = 30 * mGameScreen.mScaleWidth;
		
		SetDrawText(atkText,
					posX,
					posY,
					cv,(int)fontSize,Color.WHITE);
		
		
		posY = mGameScreen.mScreenHeight + 30 * mGameScreen.mScaleHeight - 86 * mGameScreen.mScaleHeight;
		fontSize = 30 * mGameScreen.mScaleWidth;
		
		SetDrawText(defText,
					posX,
					posY,
					cv,(int)fontSize,Color.WHITE);
		
		
		posY = mGameScreen.mScreenHeight + 60 * mGameScreen.mScaleHeight  - 86 * mGameScreen.mScaleHeight;
		fontSize = 30 * mGameScreen.mScaleWidth;
		
		SetDrawText(speedText,
					posX,
					posY,
					cv,(int)fontSize,Color.WHITE);
		
		if(mGameScreen.timeUpFlag){
			posX = mGameScreen.mScreenWidth / 2;
			posY = mGameScreen.mScreenHeight / 2 - 120 * mGameScreen.mScaleHeight;
			fontSize = 80 * mGameScreen.mScaleWidth;
			
			SetDrawText(timeUpText,
						posX,
						posY,
						cv,(int)fontSize,Color.WHITE);
		}
		
		// Prints each of the 20 debug slots, one per row, 30 scaled pixels apart.
		if(mGameScreen.dispDebugTime){
			for(int i=0;i<20;i++){
				posX = mGameScreen.mScreenWidth / 2;
				posY = 30 * mGameScreen.mScaleHeight * (i+1);
				fontSize = 30 * mGameScreen.mScaleWidth;
				
				SetDrawText(debugText[i],
						posX,
						posY,
						cv,(int)fontSize,Color.WHITE);
			}
		}
	}
	
	private void DrawLogText(Canvas cv){
		
		// Log lines use a smaller font than the other screen text and no outline.
		float fontSize = 28 * mGameScreen.mScaleWidth;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);
		paint.setTextSize(fontSize);
		paint.setStyle(Paint.Style.FILL);
		
		for(int i=0;i<10;i++){
			// A line whose first segment is empty is skipped; each of the 10 lines holds up to 10
			// coloured segments.
			if(mGameScreen.logText[i][0].equals(""))continue;
			
			
			// Line i's baseline sits at 15 + 22i scaled pixels, and its separator image goes 4
			// pixels lower.
			float posY = 15 * mGameScreen.mScaleHeight + i * 22 * mGameScreen.mScaleHeight;
			
			
			
			if(mGameScreen.logTextEndLineFlag[i]){
				cv.drawBitmap(mLogLine, 
						0, 
						19 * mGameScreen.mScaleHeight + i * 22 * mGameScreen.mScaleHeight, null);
			}
			
			float[] length = new float[10];
			float maxLength = 0;
			
			//ここで真ん中に来るようにしている
			for(int j=0;j<10;j++){
				if(j > 0 && mGameScreen.logText[i][j-1].equals(""))break;
				
				length[j] = paint.measureText(mGameScreen.logText[i][j]);
				maxLength += paint.measureText(mGameScreen.logText[i][j]);
			}
			float startPosX = mGameScreen.mScreenWidth / 2.0f - maxLength / 2.0f;
			
			// Drawing stops at the first empty segment, and each segment starts after the previous
			// segment's measured width.
			for(int j=0;j<10;j++){
				if(mGameScreen.logText[i][j].equals(""))break;
				
				if(j > 0){
					startPosX += length[j-1];
				}
				
				// A fresh Paint per segment carries that segment's own colour from logTextColor.
				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStrokeWidth(0);
				paint.setColor(mGameScreen.logTextColor[i][j]);
				paint.setTextSize(fontSize);
				paint.setStyle(Paint.Style.FILL);
				
				cv.drawText(mGameScreen.logText[i][j],
						startPosX,
						posY, 
						paint);
			}
		}
	}
	
	/**
	 * 縁付きのテキスト描写
	 * @param text　文章
	 * @param posX　描写位置x
	 * @param posY　描写位置y
	 * @param cv　キャンバス
	 * @param fontSize　フォントサイズ
	 * @param color　フォント色
	 */
	public void SetDrawText(String text,
							float posX,float posY,
							Canvas cv,int fontSize,
							int color){
		
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		// Outline thickness is an eighth of the font size, e.g. 5 pixels for size 40.
		float edgeSize = (float)fontSize / 8.0f;
		paint.setStrokeWidth(edgeSize);
		paint.setColor(Color.BLACK);
		// The outline is a half-transparent black stroke drawn first, with the solid fill drawn
		// over it at the same place.
		paint.setAlpha(119);
		paint.setTextSize(fontSize);
		paint.setStyle(Paint.Style.STROKE);
		
		// Measured width centres the text on posX, while posY is the baseline.
		float textWidth = paint.measureText(text);
		cv.drawText(text,
				posX - textWidth / 2,
				posY, 
				paint);
		
		Paint paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(0);
		paint2.setColor(color);
		paint2.setTextSize(fontSize);
		paint2.setStyle(Paint.Style.FILL);
		cv.drawText(text,
				posX - textWidth / 2,
				posY, 
				paint2);
	}
	
	/**
	 * Dialog, dimming and shine images; InitImage assigns them.
	 */
	private Bitmap mDialogBack;
	private Bitmap mDialogYes;
	private Bitmap mDialogNo;
	private Bitmap mBlackButton;
	private Bitmap mShineButton;
	
	public void DrawDialog(Canvas cv){
		
		

		// The dialog background is centred on dialogPosX[0] and dialogPosY[0] using a 422x260 size
		// scaled by the screen factors; the yes and no buttons use their own stored positions.
		cv.drawBitmap(mDialogBack, 
				mGameScreen.dialogPosX[0] - 422 * mGameScreen.mScaleWidth / 2, 
				mGameScreen.dialogPosY[0] - 260 * mGameScreen.mScaleHeight / 2, 
				null);
		cv.drawBitmap(mDialogYes, 
				mGameScreen.dialogPosX[1], 
				mGameScreen.dialogPosY[1], 
				null);
		cv.drawBitmap(mDialogNo, 
				mGameScreen.dialogPosX[2], 
				mGameScreen.dialogPosY[2], 
				null);
		
		
		float posX,posY,fontSize;
		
		posX = mGameScreen.mScreenWidth / 2 - 10 * mGameScreen.mScaleWidth;
		posY = mGameScreen.mScreenHeight / 2 - mGameScreen.DIALOG_BUTTON_Y * 2.0f;
		fontSize = 30 * mGameScreen.mScaleWidth;
		
		posY = mGameScreen.mScreenHeight / 2;
		
		fontSize = 30 * mGameScreen.mScaleWidth;
		
		posY = mGameScreen.mScreenHeight / 2 + mGameScreen.mScaleHeight * 30;
	}

}
