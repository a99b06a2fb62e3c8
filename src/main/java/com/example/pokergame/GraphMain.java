/*
 * Loads and scales the poker table bitmaps, keeps the strings shown on screen, runs the CPU
 * opponent's speech-bubble logic and paints each frame onto a Canvas. Game state lives in
 * GameScreen: gameState, waitCount, bets, positions, scale factors and display flags. This class
 * reads that state, and writes back only faceKind and bluffKind from ChangeEnemyTalk.
 * PokerActivity supplies resources and the language code, which picks between Japanese and English
 * images and text. InitImage fills the bitmaps that draw paints. Each speech line is a one-shot
 * entry in CPUTalkKind until init or InitImage clears it.
 */
package com.example.pokergame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.Random;

public class GraphMain {

	private PokerActivity mActivity;
	private GameScreen mGameScreen;
	private Bitmap mBodyImage;			//背景画像
	private Bitmap mCoinImage;			//コイン画像
	private Bitmap mShineCoinImage;		//輝きコイン画像
	private Bitmap mShineCardImage;		//輝きカード画像
	private Bitmap mShineButtonImage;	//輝きボタン画像

	private Bitmap mFaceImage;			//顔画像
	
	private Bitmap mCardBack;			//カード背面画像
	/**
	 * First index is the player: draw only overlays shine cards on index 0, the user's hand.
	 * Second index is the card slot 0 to 4. InitImage fills every slot with the card back, and
	 * SetCardGraph later swaps in faces.
	 */
	private Bitmap[][] mCardImage = new Bitmap[2][5]; //カード画像
	private Bitmap mDialogBack;			//ダイアログ背景画像
	private Bitmap mDialogYes;			//ダイアログ確認画像
	private Bitmap mDialogNo;			//ダイアログ否定画像
	/**
	 * Slot 0 is the decide button and the only one given the shine overlay in draw, slot 1 is the
	 * rule button, and slot 2 holds the game-over image or the fold image swapped in by
	 * ChangeFoldButton.
	 */
	private Bitmap[] mButtonImage = new Bitmap[3];//ボタン画像
	Bitmap mTalkBarImage;		//吹き出し画像
	
	/**
	 * These three constants index shineCount and choose which Paint gets the alpha in draw.
	 */
	static final int SHINE_CARD = 0;	//光カードタイプ
	static final int SHINE_COIN = 1;	//光コインタイプ
	static final int SHINE_BUTTON = 2;	//光ボタンタイプ
	/**
	 * Sets the length of CPUTalkKind; ChangeEnemyTalk uses indices 0 to 26 only, matching the 27
	 * lines in each talk table.
	 */
	static final int MAX_CPU_TALK = 100;//CPU会話の最大数
	
	//表示文字列
	String mainText = "";				//操作、勝敗など主要テキスト
	String[] handText = new String[2];			//役名テキスト
	String moneyText = "";				//所持金テキスト
	String betMoneyText = "";			//賭け金テキスト
	String betMoneyCPUText = "";		//CPUの賭け金テキスト
	String dialogTitleText = "フォールド確認";//ダイアログタイトル文字列
	String dialogText = "";				//ダイアログ文字列
	String dialogText2 = "";			//ダイアログ文字列2
	
	/**
	 * draw increments each counter before reading it and resets it to 0 once it passes 60, so
	 * SetImageAlpha sees values 1 to 61.
	 */
	int[] shineCount = new int[3];		//点滅カウント
	/**
	 * Each index matches a line index passed to SetCPUTalkText; once true, that line is not chosen
	 * again.
	 */
	boolean[] CPUTalkKind = new boolean[MAX_CPU_TALK];		//敵会話種類
	String CPUTalkText = "";			//敵会話テキスト文字列
	/**
	 * 0 means no bubble is showing; a newly chosen line sets it to 1, and each ChangeEnemyTalk
	 * call advances it until it reaches 70 and clears.
	 */
	int dispCPUTalkCount;				//敵会話表示カウント
	boolean dispCPUTalkFlag;			//敵会話表示フラグ
	/**
	 * Snapshot of GameScreen.CPUHand taken in state 2, compared with the hand after exchange in
	 * state 7.
	 */
	int preCPUHand;						//前の敵の手牌ランク
	/**
	 * Holds the CPU hand rank or, occasionally, a random value that replaces it; it selects the
	 * speech tier in states 2 and 7.
	 */
	int saveBluffNum;					//実際のブラフ番号

	/**
	 * Only stores references; no bitmaps are loaded until InitImage runs.
	 */
	public GraphMain(GameScreen screen) {
		
		mGameScreen = screen;
		mActivity = mGameScreen.getMainActivity();
	}
	
	//会話フラグなど初期化
	public void init(){

		// Resets the talk timer, the one-shot flags and the hand snapshots, but leaves CPUTalkText
		// and all bitmaps as they are.
		dispCPUTalkCount = 0;
		dispCPUTalkFlag = false;
		for(int i=0;i<MAX_CPU_TALK;i++){
			CPUTalkKind[i] = false;
		}
		preCPUHand = 0;
		saveBluffNum = 0;
	}
	
	
	//ゲーム終了時
	public void nextGame(){
		
		mGameScreen.onEnd();

	}
	
	/**
	 * Repeats the talk-state reset of init, also clears CPUTalkText, then decodes every drawable
	 * and passes it through ScaleBMP so all sizes follow the screen scale.
	 */
	public void InitImage(Bitmap bodyImg){
		
		mBodyImage = bodyImg;		//背景画像

		//会話フラグなど初期化
		dispCPUTalkCount = 0;
		dispCPUTalkFlag = false;
		for(int i=0;i<MAX_CPU_TALK;i++){
			CPUTalkKind[i] = false;
		}
		preCPUHand = 0;
		saveBluffNum = 0;
		CPUTalkText = "";
		
		Bitmap _img;
		
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(), R.drawable.face1_1);	//顔画像
		mFaceImage = ScaleBMP(_img);
		
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(), R.drawable.cardback);	//カード背面画像
		mCardBack = ScaleBMP(_img);
		
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(), R.drawable.cardback);	//カード画像
		for(int i=0;i<2;i++){
			for(int j=0;j<5;j++){
				mCardImage[i][j] = ScaleBMP(_img);
			}
		}
		
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(), R.drawable.talk_bar);	//吹き出し画像
		mTalkBarImage = ScaleBMP(_img);
		
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(),R.drawable.poker_coin);//コイン画像
		mCoinImage = ScaleBMP(_img);
		
		//言語によって画像変化
		//ボタン画像
		if(mActivity.lang.equals("ja")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(), R.drawable.decide_button1);
		}
		else if(mActivity.lang.equals("en")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(), R.drawable.decide_button_en);
		}
		mButtonImage[0] = ScaleBMP(_img);

		if(mActivity.lang.equals("ja")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(), R.drawable.rule_button1);
		}
		else if(mActivity.lang.equals("en")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(), R.drawable.rule_button_en);
		}
		mButtonImage[1] = ScaleBMP(_img);

		if(mActivity.lang.equals("ja")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(), R.drawable.gameover_button1);
		}
		else if(mActivity.lang.equals("en")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(), R.drawable.gameover_button_en);
		}
		mButtonImage[2] = ScaleBMP(_img);

		// Restarting the pulse counters makes the shine animation begin from fully transparent.
		for(int i=0;i<3;i++){

			shineCount[i] = 0;
		}
		
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(),R.drawable.shine_coin);//光コイン画像
		mShineCoinImage = ScaleBMP(_img);
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(),R.drawable.shine_card);//光カード画像
		mShineCardImage = ScaleBMP(_img);
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(),R.drawable.shine_button);//光ボタン画像
		mShineButtonImage = ScaleBMP(_img);
		
		_img = BitmapFactory.decodeResource(
				mActivity.getResources(),R.drawable.dialog_back);//ダイアログ背景画像
		mDialogBack = ScaleBMP(_img);
		if(mActivity.lang.equals("ja")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(),R.drawable.yes_button);//ダイアログYes画像
		}
		else if(mActivity.lang.equals("en")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(),R.drawable.yes_button_en);//ダイアログYes画像
		}
		mDialogYes = ScaleBMP(_img);
		if(mActivity.lang.equals("ja")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(),R.drawable.no_button);//ダイアログNo画像
		}
		else if(mActivity.lang.equals("en")){
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(),R.drawable.no_button_en);//ダイアログNo画像
		}
		mDialogNo = ScaleBMP(_img);

		// Japanese strings are set first and replaced for "en"; the title keeps its Japanese field
		// default unless "en" replaces it.
		dialogText = "ゲームを降りますか？";//ダイアログ文字(日本語)
		dialogText2 = "(現在の賭け金は失われます)";
		if(mActivity.lang.equals("en")){
			
			dialogTitleText = "Confirm a fold";
			dialogText = "You fold the this game?";
			dialogText2 = "(You lose a bet money)";
		}
	}
	
	/**
	 * Multiplies width and height by the screen scale factors and truncates to int, with filtering
	 * on. For example, 100x140 at scales 1.5 and 1.2 becomes 150x168. A null input returns null
	 * without scaling.
	 */
	public Bitmap ScaleBMP(Bitmap bmp){
		
		if(bmp == null){
			return null;
		}
		Bitmap ret = Bitmap.createScaledBitmap(bmp,
				(int)(bmp.getWidth()*mGameScreen.mScaleWidth),
				(int)(bmp.getHeight()*mGameScreen.mScaleHeight),true);
		return ret;

	}
	
	//カード画像を変更して反映する
	public void SetCardGraph(boolean Enabled,int userNum,int cardNum,int kind){
		
		Bitmap ret = BitmapFactory.decodeResource(
				mActivity.getResources(),R.drawable.cardback);//カード画像
		
			//表画像カード場合
		if(Enabled == true){
			
			Resources r = mActivity.getResources();
			String resname = "c"+kind;
			Log.d("card", resname);
			int id = r.getIdentifier(resname, "drawable", mActivity.getPackageName());
			ret = BitmapFactory.decodeResource(
					mActivity.getResources(),id);//カード画像
		}
		mCardImage[userNum][cardNum] = ScaleBMP(ret);
		if(mCardImage[userNum][cardNum] == null){
		}
	}
	
	//CPU顔を設定する
	public void SetCPUFace(int kind,int num){
		
		Resources r = mActivity.getResources();
		String resname = "face"+kind+"_"+(num+1);
		int id = r.getIdentifier(resname, "drawable", mActivity.getPackageName());
		Bitmap _img = BitmapFactory.decodeResource(
				mActivity.getResources(),id);	//顔画像
		mFaceImage = ScaleBMP(_img);
		

	}

	
	//フォールドボタンを変化させる
	public void ChangeFoldButton(boolean flg){
		
		Bitmap _img;
		if(flg == true){
			
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(),R.drawable.fold_button1);
			if(mActivity.lang.equals("en")){
				
				_img = BitmapFactory.decodeResource(
						mActivity.getResources(),R.drawable.fold_button_en);
			}
			mButtonImage[2] = ScaleBMP(_img);
		}
		else{
			
			_img = BitmapFactory.decodeResource(
					mActivity.getResources(),R.drawable.gameover_button1);
			if(mActivity.lang.equals("en")){
				
				_img = BitmapFactory.decodeResource(
						mActivity.getResources(),R.drawable.gameover_button_en);
			}
			mButtonImage[2] = ScaleBMP(_img);
		}
	}
		
	public void SetMainText(String msg){
		
		mainText = msg;
	}

	/**
	 * num 0 is the user's hand name, drawn at scaled y 570, and num 1 is the CPU's, drawn at
	 * scaled y 200 by DrawText.
	 */
	public void SetHandText(int num,String msg){
		
		handText[num] = msg;
	}

	public void SetMoneyText(String msg){
		
		moneyText = msg;
	}

	public void SetBetMoneyText(String msg){
		
		betMoneyText = msg;
	}

	public void SetBetMoneyCPUText(String msg){
		
		betMoneyCPUText = msg;
	}

	public void process(){
	}


	//敵会話変更処理
	public void ChangeEnemyTalk(){
		
		//会話表示続行
		if(dispCPUTalkCount > 0){
			dispCPUTalkCount++;
			
			//会話表示時間終了で初期化
			final int talk_time = 70;
			if(dispCPUTalkCount == talk_time){
				dispCPUTalkCount = 0;
				dispCPUTalkFlag = false;
			}
		}
		
		// A new Random is created on every call; it is used only for the bluff rolls in states 2
		// and 7.
		Random r = new Random();
		
		switch(mGameScreen.gameState){//ゲーム状態
		case 0:		//スタート時
			// waitCount is compared for equality, so this line can start only on the call where
			// the wait reaches 20.
			if(mGameScreen.waitCount == 20){
				if(CPUTalkKind[0] == false){
					SetCPUTalkText(0);
					dispCPUTalkCount = 1;
					CPUTalkKind[0] = true;
				}
			}
			break;
		case 2:
			preCPUHand = mGameScreen.CPUHand;
			saveBluffNum = mGameScreen.CPUHand;
			// The roll succeeds when nextInt returns 2, so the chance is 1 in 4*CPUStrong. With
			// CPUStrong 2 it is 1 in 8, and the shown rank is then replaced by a random 0 to 4. A
			// higher CPUStrong makes bluffs rarer.
			if(mGameScreen.CPUStrong > 0){
				int num = r.nextInt(4*mGameScreen.CPUStrong);
				if(num == 2){
					saveBluffNum = r.nextInt(5);
				}
			}
			
			if(CPUTalkKind[10] == false && CPUTalkKind[11] == false&&
					CPUTalkKind[12] == false){
				if(saveBluffNum == 0){
					mGameScreen.faceKind = 3;
					SetCPUTalkText(10);			//強がり
					CPUTalkKind[10] = true;
					dispCPUTalkCount = 1;
					mGameScreen.bluffKind = 0;
				}
				else if(saveBluffNum >= 1 && saveBluffNum <= 3){
					SetCPUTalkText(11);			//普通
					CPUTalkKind[11] = true;
					dispCPUTalkCount = 1;
					mGameScreen.bluffKind = 1;
				}
				else if(saveBluffNum > 3){
					mGameScreen.faceKind = 1;	//怒り顔
					SetCPUTalkText(12);			//絡み歩き
					CPUTalkKind[12] = true;
					dispCPUTalkCount = 1;
					mGameScreen.bluffKind = 2;
				}
			}
			break;
		case 3:		//賭け時
			// Each bluffKind has its own three flag indices: 1 to 3 for bluffKind 2, 4 to 6 for 1,
			// and 7 to 9 for 0. Each bet tier therefore speaks once per game for the mood chosen
			// in state 2.
			if(mGameScreen.bluffKind == 2){		//絡み歩き時
				if(mGameScreen.nowBetMoney > 3 &&mGameScreen.nowBetMoney < 6 ){	//4,5枚の賭け時
					if(CPUTalkKind[1] == false){
						mGameScreen.faceKind = 1;
						SetCPUTalkText(1);
						dispCPUTalkCount = 1;
						CPUTalkKind[1] = true;
					}
				}
				else if(mGameScreen.nowBetMoney > 8 && mGameScreen.nowBetMoney < 10 ){	//9枚の賭け時
					if(CPUTalkKind[2] == false){
						mGameScreen.faceKind = 1;
						SetCPUTalkText(2);
						dispCPUTalkCount = 1;
						CPUTalkKind[2] = true;
					}
				}
				else if(mGameScreen.nowBetMoney > 14 && mGameScreen.nowBetMoney < 16 ){	//15枚の賭け時
					if(CPUTalkKind[3] == false){
						mGameScreen.faceKind = 1;
						SetCPUTalkText(3);
						dispCPUTalkCount = 1;
						CPUTalkKind[3] = true;
					}
				}
			}
			else if(mGameScreen.bluffKind == 1){	//普通時
				if(mGameScreen.nowBetMoney > 3 && mGameScreen.nowBetMoney < 6 ){	//4,5枚の賭け時
					if(CPUTalkKind[4] == false){
						SetCPUTalkText(4);
						dispCPUTalkCount = 1;
						CPUTalkKind[4] = true;
					}
				}
				else if(mGameScreen.nowBetMoney > 8 && mGameScreen.nowBetMoney < 10 ){	//9枚の賭け時
					if(CPUTalkKind[5] == false){
						SetCPUTalkText(5);
						dispCPUTalkCount = 1;
						CPUTalkKind[5] = true;
					}
				}
				else if(mGameScreen.nowBetMoney > 14 && mGameScreen.nowBetMoney < 16 ){	//15枚の賭け時
					if(CPUTalkKind[6] == false){
						SetCPUTalkText(6);
						dispCPUTalkCount = 1;
						CPUTalkKind[6] = true;
					}
				}
			}
			else if(mGameScreen.bluffKind == 0){		//強がり時
				if(mGameScreen.nowBetMoney > 3 && mGameScreen.nowBetMoney < 6 ){	//4,5枚の賭け時
					if(CPUTalkKind[7] == false){
						mGameScreen.faceKind = 3;
						SetCPUTalkText(7);
						dispCPUTalkCount = 1;
						CPUTalkKind[7] = true;
					}
				}
				else if(mGameScreen.nowBetMoney > 8 && mGameScreen.nowBetMoney < 10 ){	//9枚の賭け時
					if(CPUTalkKind[8] == false){
						mGameScreen.faceKind = 3;
						SetCPUTalkText(8);
						dispCPUTalkCount = 1;
						CPUTalkKind[8] = true;
					}
				}
				else if(mGameScreen.nowBetMoney > 14 && mGameScreen.nowBetMoney < 16 ){	//15枚の賭け時
					if(CPUTalkKind[9] == false){
						mGameScreen.faceKind = 3;
						SetCPUTalkText(9);
						dispCPUTalkCount = 1;
						CPUTalkKind[9] = true;
					}
				}
			}
			break;
		case 6:		//最終勝負時
			if(mGameScreen.waitCount == 30){
				if(mGameScreen.CPUChoice == 0){//降りる時
					if(CPUTalkKind[13] == false){
						SetCPUTalkText(13);
						CPUTalkKind[13] = true;
						dispCPUTalkCount = 1;
					}
				}
				else if(mGameScreen.CPUChoice == 1){//勝負時
					if((mGameScreen.nowBetMoneyCPU - mGameScreen.firstBetMoneyCPU > 10 ||
						mGameScreen.nowBetMoneyCPU == mGameScreen.MAX_BET) &&
						CPUTalkKind[16] == false){//11枚以上追加、または上限の場合
						SetCPUTalkText(16);
						CPUTalkKind[16] = true;
						dispCPUTalkCount = 1;
					}
					else if(mGameScreen.nowBetMoneyCPU - mGameScreen.firstBetMoneyCPU < 4 &&
							CPUTalkKind[14] == false){//3枚以下の場合
						SetCPUTalkText(14);
						CPUTalkKind[14] = true;
						dispCPUTalkCount = 1;
					}
					else if(mGameScreen.nowBetMoneyCPU - mGameScreen.firstBetMoneyCPU < 11 &&
							CPUTalkKind[15] == false){//10枚以下の場合
						SetCPUTalkText(15);
						CPUTalkKind[15] = true;
						dispCPUTalkCount = 1;
					}
				}
				else if(mGameScreen.CPUChoice == 2){//負けだと判断した場合
					if(CPUTalkKind[17] == false){
						SetCPUTalkText(17);
						CPUTalkKind[17] = true;
						dispCPUTalkCount = 1;
					}
				}
			}
			break;
		case 7:		//カード交換時
			// changeCardNum[0] is the user's exchange count. 0, 5 and 4 each have a fixed line;
			// any other count compares the CPU hand before and after its own exchange.
			if(mGameScreen.changeCardNum[0] == 0){	//交換なし
				if(CPUTalkKind[20] == false){
					SetCPUTalkText(20);
					CPUTalkKind[20] = true;
					dispCPUTalkCount = 1;
				}
			}
			else if(mGameScreen.changeCardNum[0] == 5){	//5枚交換
				if(CPUTalkKind[21] == false){
					mGameScreen.faceKind = 1;
					SetCPUTalkText(21);
					CPUTalkKind[21] = true;
					dispCPUTalkCount = 1;
				}
			}
			else if(mGameScreen.changeCardNum[0] == 4){	//4枚交換
				if(CPUTalkKind[22] == false){
					SetCPUTalkText(22);
					CPUTalkKind[22] = true;
					dispCPUTalkCount = 1;
				}
			}
			else{
				//交換前後の手の差
				saveBluffNum = preCPUHand - mGameScreen.CPUHand;
				if(mGameScreen.CPUStrong > 0){
					int num = r.nextInt(4*mGameScreen.CPUStrong);
					if(num == 2){
						saveBluffNum = r.nextInt(4);
					}
				}
				if(mGameScreen.changeCardNum[1] == 0){	//CPU交換なし
					if(CPUTalkKind[26] == false){
						mGameScreen.faceKind = 1;
						SetCPUTalkText(26);
						CPUTalkKind[26] = true;
						dispCPUTalkCount = 1;
					}
				}
				else if(CPUTalkKind[25] == false && CPUTalkKind[23] == false &&
						CPUTalkKind[24] == false){
					if(saveBluffNum == 0){
						mGameScreen.faceKind = 2;
						SetCPUTalkText(23);
						CPUTalkKind[23] = true;
						dispCPUTalkCount = 1;
					}
					else if(saveBluffNum <= 2){
						SetCPUTalkText(24);
						CPUTalkKind[24] = true;
						dispCPUTalkCount = 1;
					}
					else{
						mGameScreen.faceKind = 1;
						SetCPUTalkText(25);
						CPUTalkKind[25] = true;
						dispCPUTalkCount = 1;
					}
				}
			}
			break;
		case 9:		//結果表示時
			// Fires only on the call where waitCount equals 19. gameResult 1 and 2 each have one
			// line; other results say nothing.
			if(mGameScreen.waitCount == 19){
				if(mGameScreen.gameResult == 1){
					if(CPUTalkKind[18] == false){
						SetCPUTalkText(18);
						CPUTalkKind[18] = true;
						dispCPUTalkCount = 1;
					}
				}
				else if(mGameScreen.gameResult == 2){
					if(CPUTalkKind[19] == false){
						SetCPUTalkText(19);
						CPUTalkKind[19] = true;
						dispCPUTalkCount = 1;
					}
				}
			}
			break;
		default:
			break;
		}
		
		// The count equals 1 here only when a line was chosen on this call, because an older count
		// was already advanced to 2 or more at the top.
		if(dispCPUTalkCount == 1){
			dispCPUTalkFlag = true;
		}
		
	}

	//敵会話種類ごとの文字表示
	public void SetCPUTalkText(int kind){
		
		final String[] enemy1Talk = {
			"宜しくお願いします",			//スタート時
			"もっと賭けましょう",			//絡み歩き時の賭け
			"まだまだ足りません",			//絡み歩き時の賭け
			"良いでしょう",				//絡み歩き時の賭け
			"もう少し賭けてみませんか？",	//普通時の賭け
			"無難ですね",					//普通時の賭け
			"後悔しませんか？",			//普通時の賭け
			"もう充分です",				//強がり時の賭け
			"そろそろ始めましょう",		//強がり時の賭け
			"・・・",						//強がり時の賭け
			"ついてない・・・",			//チェンジ状態：強がり
			"悪くないわ",					//チェンジ状態：普通
			"負ける気がしません",			//チェンジ状態：絡み歩き
			"いざ勝負",					//降りる時
			"少しだけだけど",				//勝負時
			"賭け金を追加します",			//勝負時
			"絶対に負けないわ",			//勝負時
			"降ります",					//負けと判断した時
			"次は負けない",				//結果表示
			"次も勝つわ",					//結果表示
			"よほど自信があるのかしら",	//交換なし
			"運任せね",					//5枚交換
			"ジョーカー頼りかしら",		//4枚交換
			"もう・・・",					//CPU交換後
			"よしっ",						//CPU交換後
			"ふふっ",						//CPU交換後
			"完成された手です",			//CPU交換なし
		};

		final String[] enemy2Talk = {
			"お願いしますわ",
		    "もっと賭けて下さらない？",
		    "まだまだ賭けられるでしょう？",
		    "宜しいですわ",
		    "もっと賭けた方が楽しいですわ",
		    "宜しくてよ",
		    "後悔しても知りませんわ",
		    "賭けなくても宜しくてよ？",
		    "早く始めませんこと？",
		    "蛮勇ですわ・・・",
		    "ついてませんわ・・・",
		    "中々ですわ",
		    "この勝負は頂きましたわ",
		    "勝負ですわ！",
		    "このくらいなら賭けられるかしら？",
		    "勝負を盛り上げましょう",
		    "ついて来られるかしら",
		    "この勝負はおしまいよ",
		    "次は負けませんわ",
		    "もう負ける気がしませんわ",
		    "あら、交換しないなんて",
		    "運任せですわね",
		    "その一枚はジョーカーかしら？",
		    "上手く行きませんわ・・・",
		    "予想通りですわ",
		    "あらあら",
			"変える必要がありませんわ",
		};

		final String[] enemy3Talk = {
			"宜しく",
		    "賭け金が足らねぇ",
		    "もっと持っているだろう",
		    "良いだろう",
		    "もっと賭けてみろ",
		    "このくらいで良いな",
		    "後悔しても知らねぇぞ",
		    "おう・・・",
		    "早く始めようや",
		    "減らすなら今のうちだぞ",
		    "ついてねぇ",
		    "悪くないな",
		    "悪いがこの勝負、俺の勝ちだ",
		    "勝負といこう",
		    "はした金だ",
		    "もっと面白くしようや",
		    "どうだ、乗ってみるか？",
		    "やってらんねぇ！",
		    "早く次の勝負をしようや",
		    "いつでもかかってこい",
		    "自信があるらしいな",
		    "最後は運さ",
		    "そいつはジョーカーか？",
		    "しくったか・・・",
		    "そうだろう",
		    "はははっ！良いねぇ！",
		    "手を加える必要がないな！",
		};
		String talk = "";
		if(mGameScreen.enemyKind == 1){		//敵種類
			talk = enemy1Talk[kind];
		}
		else if(mGameScreen.enemyKind == 2){
			talk = enemy2Talk[kind];
		}
		else if(mGameScreen.enemyKind == 3){
			talk = enemy3Talk[kind];
		}
		

		
		if(mActivity.lang.equals("en")){
			
			talk = GetCPUTalkEnglish(kind);
		}
		
		CPUTalkText = talk;
		
	}

	/**
	 * Uses the same 27-entry index layout as the Japanese tables, so each kind means the same
	 * situation in both languages.
	 */
	private String GetCPUTalkEnglish(int kind){
		
		final String[] enemy1Talk = {
				"Nice to meet you",
			    "Let's bet more money",
			    "Why don't you bet more money?",
			    "It will be good.",
			    "Do you bet medals a little more?",
			    "It's safe, isn't it?",
			    "Do you have any regrets?",
			    "That’s enough!",
			    "I'd like to get started.",
			    "・・・",
			    "I'm out of luck...",
			    "Not that bad",
			    "Not feel like you one will lose",
			    "Come on, let's fight it out.",
			    "Just a little bit...",
			    "I'd like to bet.",
			    "Never lose!",
			    "I'm out.",
			    "I will not lose next game.",
			    "I will win next game too.",
			    "Are you confident very much?",
			    "Trusting to luck",
			    "I rely on a joker",
			    "It's disgusting",
			    "Alright.",
			    "He-he.",
			    "Good hand.",
			};

			final String[] enemy2Talk = {
				"Good luck.",
			    "Why don't you more bet?",
			    "You can more bet your coin, don't you?",
			    "Okay.",
			    "I think the more you bet coin, the more you feel fun.",
			    "Okay",
			    "It's too late for regret.",
			    "You can choice that you don't bet.",
			    "Let's start.",
			    "You have a brute courage...",
			    "Fate is against me.",
			    "So-so.",
			    "This game is mine.",
			    "Go for it!",
			    "Well, so much for betting.",
			    "Let's warm up this game.",
			    "Can you keep up with me?",
			    "The game is up for me.",
			    "I will win next.",
			    "I won't think any more I lose.",
			    "Oh, that you don't exchange it.",
			    "It's luck of the draw, isn't it?",
			    "Is the one a joker?",
			    "I don't go well.",
			    "I could have told you that.",
			    "Oh dear.",
			    "I don't have to exchange it.",
			};

			final String[] enemy3Talk = {
			    "Go easy on me.",
			    "The bet isn't enough.",
			    "You have Medal more, right?",
			    "Very well.",
			    "Bet more.",
			    "It might be good at this level.",
			    "You’ll be sorry later.",
			    "Oh...",
			    "Let’s get started right now.",
			    "It’s now or never.",
			    "I'm out of luck.",
			    "Not too bad.",
			    "This game is my win.",
			    "Go for Broke!",
			    "It's\u3000pittance",
			    "I make it more interesting",
			    "Do you get on my bet?",
			    "I can't take it anymore.",
			    "We will do the next game early",
			    "Bring it on",
			    "You seem to be confident",
			    "It depends on luck finally.",
			    "You have a ?joker?",
			    "I've done it.",
			    "That's right",
			    "Hahaha! It's good!!",
			    "It is not necessary to add a hand",
			};

			String talk = "";
			if(mGameScreen.enemyKind == 1){		//敵種類
				talk = enemy1Talk[kind];
			}
			else if(mGameScreen.enemyKind == 2){
				talk = enemy2Talk[kind];
			}
			else if(mGameScreen.enemyKind == 3){
				talk = enemy3Talk[kind];
			}
			return talk;
		
	}
	
	/**
	 * Paint order sets layering. The background goes first, then cards, the deck back, coins by
	 * depth, buttons and the face. Text, the fold dialog and the speech bubble follow last, so
	 * they sit on top. Shine counters advance here, so the pulse speed follows the frame rate.
	 */
	public void draw(Canvas cv){
		
		if(cv == null){
			
			return;
		}

		cv.save();
		cv.translate(0, 0);		//左上原点
		cv.drawBitmap(mBodyImage, 0, 0, null);//背景描画

		//点滅画像セット
		Paint _paintCard = new Paint();
		Paint _paintCoin = new Paint();
		Paint _paintButton = new Paint();
		
		// Card shine uses a fixed alpha of 120; coin and button shine pulse through SetImageAlpha.
		for(int i=0;i<3;i++){

			shineCount[i]++;
			
			if(i==SHINE_CARD){		//カード画像
				_paintCard.setAlpha(120);
			}
			else if(i==SHINE_COIN){	//コイン画像
				_paintCoin.setAlpha(SetImageAlpha(i));
			}			
			else if(i==SHINE_BUTTON){
				_paintButton.setAlpha(SetImageAlpha(i));
			}
				
			if(shineCount[i] > 60){	//点滅カウントを戻す
				shineCount[i] = 0;
			}
		}
		
		for(int i=0;i<2;i++){	//カード描画
			for(int j=0;j<5;j++){
				// cardPosX marks a card's right edge, since the card width is subtracted before
				// drawing.
				if(mGameScreen.dispCardFlag[i][j] == true){
					//カード描画
					cv.drawBitmap(mCardImage[i][j],
							mGameScreen.cardPosX[i][j]-mCardBack.getWidth(),//X座標
							mGameScreen.cardPosY[i][j],//Y座標
							null);
					if(i == 0){	//自分の手札のみ
						if(mGameScreen.shineCardFlag[j]){//光カードの場合
							//光カード描画
							cv.drawBitmap(mShineCardImage,
									mGameScreen.cardPosX[i][j]-mCardBack.getWidth(),//X座標
									mGameScreen.cardPosY[i][j],//Y座標
									_paintCard);
						}
					}
				}
			}
		}
		// The face-down deck sits flush with the top-right corner of the screen.
		cv.drawBitmap(mCardBack,
				mGameScreen.mScreenWidth-mCardBack.getWidth(),//X座標
				0,//Y座標
				null);								//カード裏描画
		
		// The outer z loop draws coins with coinPosZ 0 first, so higher z values overlap lower
		// ones. A coin whose coinPosZ is outside 0 to 19 is never drawn. Each player has 20 coin
		// slots.
		for(int i=0;i<2;i++){	//コイン描画
			for(int z=0;z<20;z++){
				for(int j=0;j<20;j++){
					if(mGameScreen.dispCoinFlag[i][j]){

						if( z == mGameScreen.coinPosZ[i][j]){		//Zに合わせて描画する
							//コイン描画
							cv.drawBitmap(mCoinImage,
									mGameScreen.coinPosX[i][j],//X座標
									mGameScreen.coinPosY[i][j],//Y座標
									null);
							if(i == 0){ //自分の場合
								if(mGameScreen.shineCoinFlag[j]){//光コインの場合
									//光コイン描画
									cv.drawBitmap(mShineCoinImage,
											mGameScreen.coinPosX[i][j],//X座標
											mGameScreen.coinPosY[i][j],//Y座標
											_paintCoin);
								}
							}
						}
					}
				}
			}
		}
		
		//ボタン
		for(int i=0;i<3;i++){
			if(mGameScreen.dispButtonFlag[i])	//ボタン描画
			{
				cv.drawBitmap(mButtonImage[i],
						mGameScreen.buttonPosX[i],//X座標
						mGameScreen.buttonPosY[i],//Y座標
						null);
				if(i == 0){	//決定ボタンのみ
					if(mGameScreen.dispShineButtonFlag){//ボタンが選択状態の場合
						//光ボタン描画
						cv.drawBitmap(mShineButtonImage,
								mGameScreen.buttonPosX[i],//X座標
								mGameScreen.buttonPosY[i],//Y座標
								_paintButton);
					}
				}
			}
		}
		
		// The face is skipped while enemyKind is 0 or less, or when no face bitmap was loaded.
		if(mFaceImage != null && mGameScreen.enemyKind > 0){//顔画像	
			cv.drawBitmap(mFaceImage,
					0,	//x座標
					0,//y座標
					null);
		}
		
		DrawText(cv);	//文字描画
		
		if(mGameScreen.dispDialogFlag){	//ダイアログ描画
			
			DrawDialog(cv);
		}
		if(dispCPUTalkFlag){
			DrawCPUText(cv);
		}

		cv.restore();

		
	}
	
	/**
	 * Alpha rises 6 per count, reaching 180 at count 30, then falls 6 per count back down. Count
	 * 10 gives 60, count 31 gives 174, count 60 gives 0, and count 61 would give -6, clamped to 0.
	 */
	public int SetImageAlpha(int Type){
		
		float iCount = 6;
		float difference = 180;
		float alpha = shineCount[Type]*iCount;//上昇値
		if(shineCount[Type] > 30){
			alpha = difference;
			alpha -=(shineCount[Type] - 30)*iCount;//下降値
		}
		if(alpha < 0){
			alpha = 0;
		}
		
		return (int) alpha;
		
	}
	
	/**
	 * Positions are design coordinates multiplied by the screen scale factors, and every font size
	 * is 40 scaled by width then truncated. The main text is hidden while a CPU bubble shows,
	 * since both use the top of the screen.
	 */
	public void DrawText(Canvas cv){
		
		//メインテキスト
		float posX = mGameScreen.mScreenWidth/2;
		float posY = 100*mGameScreen.mScaleHeight;
		float fontSize = 40 * mGameScreen.mScaleWidth;
		if(mGameScreen.dispMainTextFlag && !dispCPUTalkFlag){
			
			SetDrawText(mainText,posX,posY,cv,(int) fontSize);
		}
		
		//役名テキスト
		fontSize = 40 * mGameScreen.mScaleWidth;
		for(int i=0;i<2;i++){
			// i=0 gives y 570 for the user's hand name and i=1 gives y 200 for the CPU's.
			posY = (570-i*370)*mGameScreen.mScaleHeight;	//表示Y座標の変更
			if(mGameScreen.dispHandNameFlag[i]){
				
				SetDrawText(handText[i],posX,posY,cv,(int) fontSize);
			}
		}
		
		//所持金テキスト
		posX = mGameScreen.MY_COIN_POS_X + 40*mGameScreen.mScaleWidth;
		posY = mGameScreen.MY_COIN_POS_Y - 120*mGameScreen.mScaleHeight;
		SetDrawText(moneyText,posX,posY,cv,(int) fontSize);

		//自分賭け金テキスト
		if(mGameScreen.nowBetMoney > 0){	//1枚以上賭けている場合
			
			posX = (855.0f+mGameScreen.COIN_SIZE_X/2.0f)*mGameScreen.mScaleWidth;
			SetDrawText(betMoneyText,posX,posY,cv,(int) fontSize);
		}

		//相手賭け金テキスト
		if(mGameScreen.nowBetMoneyCPU > 0){	//1枚以上賭けている場合
			
			posY = 30*mGameScreen.mScaleHeight;
			SetDrawText(betMoneyCPUText,posX,posY,cv,(int) fontSize);
		}
	}
	
	/**
	 * Draws the same text twice at one point: first a semi-transparent black outline, then a white
	 * fill over it. The stroke width is fontSize/8, so size 40 gives a 5-pixel edge. posX is the
	 * horizontal centre, found by subtracting half the measured width. posY is the text baseline,
	 * as Canvas.drawText uses.
	 */
	public void SetDrawText(String msg,float posX,float posY,Canvas cv,int fontSize){
		
		//テキスト：黒縁取り
		Paint _paint = new Paint();
		_paint.setAntiAlias(true);//アンチエイリアスをON
		float stroke = ((float)fontSize)/8.0f;
		_paint.setStrokeWidth(stroke);
		_paint.setColor(Color.BLACK);
		_paint.setAlpha(119);
		_paint.setTextSize(fontSize);
		_paint.setStyle(Paint.Style.STROKE);
		float fontWidth = _paint.measureText(msg);//テキスト幅取得
		cv.drawText(msg,
				posX- fontWidth/2,//テキスト幅を調整
				posY,
				_paint);
		//テキスト：白文字
		_paint = new Paint();
		_paint.setAntiAlias(true);//アンチエイリアスをON
		_paint.setStrokeWidth(0);
		_paint.setColor(Color.WHITE);
		_paint.setTextSize(fontSize);
		_paint.setStyle(Paint.Style.FILL);
		cv.drawText(msg,
				posX- fontWidth/2,//テキスト幅を調整
				posY,
				_paint);
	}

	/**
	 * The background is shifted left and up by half of 422 by 260 scaled units, so dialogPos[0] is
	 * its centre. The Yes and No images use dialogPos[1] and dialogPos[2] as top-left corners.
	 */
	public void DrawDialog(Canvas cv){
		
		//フォールド確認ダイアログ表示
		Bitmap _img = mDialogBack;
		cv.drawBitmap(_img,
				mGameScreen.dialogPosX[0] - 422*mGameScreen.mScaleWidth/2,			//調整値
				mGameScreen.dialogPosY[0] - 260*mGameScreen.mScaleHeight/2,			//調整値
				null);
		//Yesボタン
		_img = mDialogYes;
		cv.drawBitmap(_img,
				mGameScreen.dialogPosX[1],
				mGameScreen.dialogPosY[1],
				null);
		//Noボタン
		_img = mDialogNo;
		cv.drawBitmap(_img,
				mGameScreen.dialogPosX[2],
				mGameScreen.dialogPosY[2],
				null);
		
		//タイトルテキスト
		float posX = mGameScreen.mScreenWidth/2 - 10*mGameScreen.mScaleWidth;
		// The title sits two DIALOG_BUTTON_Y above the vertical centre. The two message lines sit
		// at the centre and 30 scaled units below it, all 10 scaled units left of the horizontal
		// centre.
		float posY = mGameScreen.mScreenHeight/2 - mGameScreen.DIALOG_BUTTON_Y*2;
		float fontSize = 30 * mGameScreen.mScaleWidth;
		SetDrawText(dialogTitleText,posX,posY,cv,(int) fontSize);
		
		//確認文字列
		posY = mGameScreen.mScreenHeight/2;
		fontSize = 30 * mGameScreen.mScaleWidth;
		SetDrawText(dialogText,posX,posY,cv,(int) fontSize);

		//確認文字列2
		posY = mGameScreen.mScreenHeight/2 + mGameScreen.mScaleHeight*30;
		SetDrawText(dialogText2,posX,posY,cv,(int) fontSize);
	}
	
	/**
	 * The bubble starts at the right edge of mFaceImage, so it needs a loaded face bitmap.
	 */
	public void DrawCPUText(Canvas cv){
		
		float posX;
		float posY;
		float fontSize;
		
		//敵会話背景
		cv.drawBitmap(mTalkBarImage,
				mFaceImage.getWidth(),
				50*mGameScreen.mScaleHeight,
				null);
		//敵会話
		posX = mFaceImage.getWidth() + mTalkBarImage.getWidth()/2.0f;
		posY = 60*mGameScreen.mScaleHeight + mTalkBarImage.getHeight()/2.0f;
		fontSize = 32 * mGameScreen.mScaleWidth;
		SetDrawText(CPUTalkText,posX,posY,cv,(int) fontSize);
	}
}
