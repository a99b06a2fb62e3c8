/*
 * Runs a cooperative mission cycle during a boss battle. upDate is called once per frame: every
 * 90th frame it has a one-in-three chance to start a mission, then it ticks the mission or effect
 * timer once every 30 frames. changeMission rolls the random values and works out the outcome,
 * sends them through libUDP.sendMission, and then applies them locally with setMission. setMission
 * places the four touch objects, applies boss and shield effects, and builds the banner through
 * setMessage. draw renders the objects, the banner and the countdown text, and hitObj records
 * which object a unit touched.
 */
package jp.peldavio.actionboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.util.Random;

//**********************************************************************************
// ミッションデータ
//**********************************************************************************
public class GameMission {

			/**
			 * Whole seconds left in a touch mission: set to 9–11 by changeMission(1) and
			 * decremented once per 30 upDate calls.
			 */
			int			missionTime;				// ミッションの残り時間
			/**
			 * Seconds of boss effect, 3 per successful player for kinds 1 and 2; counted down
			 * while the flag is 2 or 3.
			 */
			int			bossWeakTime;				// ミッションによるボスの弱体化時間


			/**
			 * Indexed by player slot 0–3; a true entry counts toward success only while that unit
			 * is alive, and is cleared when a mission starts or ends.
			 */
			boolean[] 	successUnit = new boolean[4];		// ミッションの成功ユニットフラグ
			/**
			 * Added to when the mission time runs out, and used as the multiplier for every effect
			 * and in the result text; only flag 0 resets it to zero.
			 */
			int			successPlayer;						// ミッションの達成プレイヤー数
			/**
			 * Four mission objects, one per random stage column; created hidden in initData and
			 * shown by setObj.
			 */
			DataUnit[]	objData;							// オブジェクトデータ


	private BattleView	mView;
	private BattleActivity	mActivity;
	private Random 		mRan = new Random();

	private Bitmap[]	mObjImg;
	private String[]	mHelpText;
	private LibFrameText	mMainMsg;
	private LibFrameText	mMainHelp;
	private LibFrameText	mSubMsg;
	private LibImg		mMainMsgImg;
	/**
	 * Counts upDate calls while the boss is alive and the game runs; it is never reset, so the 90-
	 * and 30-frame checks follow the running total.
	 */
	private	int			mMissionCount;					// ミッションカウント（抽選用）
	/**
	 * 0 idle, 1 touch mission running, 2 success effect, 3 failed, 99 while changeMission is
	 * deciding.
	 */
	private int			mMissionFlag;					// ミッション中ステータス
	private int			mMissionKind;					// ミッションの種類

	private RectF		mWindowRect;					// ウィンドウのサイズ
	private Paint		mWindowPaint;					// ペイント
	/**
	 * Frames left to show the banner; draw decrements it, so it counts draw calls, not upDate
	 * calls.
	 */
	private int			mMainMsgCount;					// メッセージカウント

	/**
	 * Vertical centre shared by the banner text, its icon, its help line and the backdrop
	 * rectangle.
	 */
	private static final int	MAIN_MSG_CENTER_Y = 225;// メッセージのy座標


	//----------------------------------
	// ミッションデータ
	//----------------------------------
	public GameMission(BattleView mainView) {
		// mView must be assigned before initData, which reads its activity, resources and lang.
		mActivity = mainView.activity;
		mView = mainView;
		initData();
	}

//-----------------------------------------------------------------------
// ミッション抽選
//-----------------------------------------------------------------------
	public void upDate(){
		// Slot 4 of unitData is the boss; slots 0–3 are the players.
		DataUnit boss = mView.unitData[4];					// ユニットデータの取得

		if(boss.deathFlag || mView.battle.gameEndFlag) return;	// ボス死亡またはゲーム終了なら何もしない

		mMissionCount++;

		if(mMissionFlag == 0){								// ミッション中でなければ
			// Example: with a 1/3 chance on each 90-frame check, a mission starts on average after
			// three checks, about 270 frames.
			if(mMissionCount % 90 == 0 && mRan.nextInt(3) == 0){ // 90カウント毎に抽選
				changeMission(1);							// ミッション開始（抽選）
			}
		}
		else if(mMissionFlag == 1){							// オブジェクトタッチミッション
			if(mMissionCount % 30 == 0){					// １秒毎に判定
				missionTime--;								// 残り時間減少

				// Only living units count, so a dead player's missing success cannot keep the
				// mission running.
				int useChara = 0;							// 生存ユニットの数
				int useSuccess = 0;							// 生存中のミッション達成者の数
				for(int i=0; i<4; i++){						// プレイヤーループ
					DataUnit data = mView.unitData[i];		// ユニットデータの取得
					if(data.deathFlag) continue;			// 対象ユニットが死亡していたら次へ
					useChara++;								// プレーヤーの数を加算
					if(successUnit[i]) {
						useSuccess++;						// ミッション達成者を加算
					}
				}
				// 生存者全員が達成したら時間を終了
				if(useChara <= useSuccess) missionTime = 0;

				if(missionTime <= 0){						// 時間切れなら
					// Counts units that are both flagged and still alive; for example, three
					// flagged with one dead gives successPlayer 2.
					for(int i=0; i<4; i++){					// プレイヤーループ
						DataUnit data = mView.unitData[i];	// ユニットデータの取得
						if(!successUnit[i]) continue;		// ミッション成功フラグ判定
						if(data.deathFlag) continue;		// ユニットが死亡していたら次へ
						successPlayer++;					// プレーヤーの数を加算
					}
					// 成功者がいればミッション成功、いなければ失敗
					if(successPlayer > 0){
						changeMission(2);					// ミッション結果送信
					}else{
						changeMission(3);					// ミッション結果送信
					}
				}
			}
		}
		else if(mMissionFlag == 2 || mMissionFlag == 3){	// ミッション効果中、またはミッション失敗後
			// On failure bossWeakTime keeps its last value, so state 3 ends at the first tick
			// where that value minus one is 0 or below.
			if(mMissionCount % 30 == 0){					// １秒毎に判定
				bossWeakTime--;								// 残り時間減少
				if(bossWeakTime <= 0){						// 時間切れなら
					changeMission(0);						// ミッション終了
				}
			}
		}
	}

//-----------------------------------------------------------------------
// ミッションオブジェクトにぶつかる
//-----------------------------------------------------------------------
	public void hitObj(DataUnit data){
		// Works only while a touch mission runs; missionFlag -1 on a unit means it has not touched
		// an object yet.
		if(mMissionFlag != 1) return;						// 宝探しミッション中判定
		if(data.missionFlag != -1) return;					// すでにタッチ済なら無視

		RectF dmgRect = data.getDamageRect();				// ダメージ判定を取得

		//--------------------------------------------------
		// ミッションオブジェクトとの当たり判定
		//--------------------------------------------------
		for(int i=0;i<4;i++){								// オブジェクトループ
			DataUnit obj = objData[i];					// 当たるオブジェクトデータ
			RectF block = obj.getBlockRect();				// ブロックによる当たり判定を取得

			// ミッションオブジェクトとの当たり判定
			if(RectF.intersects(dmgRect, block)) {
				// If the damage rectangle overlaps several objects, the highest index wins because
				// the loop does not stop.
				data.missionFlag = i;						// キャラにオブジェクトNoを記憶
			}
		}
	}

//-----------------------------------------------------------------------
// ミッション描画処理
//-----------------------------------------------------------------------
	public void draw(float sx, float sy, Canvas canvas) {
		// Any exception is logged and skips the rest of this frame's mission drawing instead of
		// propagating to the caller.
		try{
		//--------------------------------------------------
		// ボス死亡時、またはゲーム終了後は描画しない
		//--------------------------------------------------
		DataUnit boss = mView.unitData[4];					// ユニットデータの取得
		if(boss.deathFlag || mView.battle.gameEndFlag ) return;// ボスの死亡フラグが立ったら

		// Copied once so that every branch below tests the same flag and kind.
		int m_flag = mMissionFlag;
		int m_kind = mMissionKind;

		// 宝探しボックス描画
		if(m_flag == 1){
			for(DataUnit data : objData){
				if(data.delFlag) continue;
				data.drawBlock(sx, sy, canvas);
			}
		}

		//--------------------------------------------------
		// 言語判断
		//--------------------------------------------------
		String lang = mView.lang;

		//--------------------------------------------------
		// ミッション開始/終了メッセージ
		//--------------------------------------------------
		if(mMainMsgCount > 0){
			// The kind's help line is drawn only when an icon exists, which setMessage sets up
			// only for the start message.
			mMainMsgCount--;
			canvas.drawRoundRect(mWindowRect, 25, 25, mWindowPaint);
			mMainMsg.draw(canvas);
			if(mMainMsgImg != null){
				mMainMsgImg.draw(canvas);
				mMainHelp.drawCenter(mHelpText[m_kind], 400,MAIN_MSG_CENTER_Y+43,canvas);
			}
		}

		//--------------------------------------------------
		// ミッション実行中の残り時間or効果時間を表示
		//--------------------------------------------------
		if(m_flag == 1){										// 宝探しミッション
			// Countdown shown only while the touch mission runs; for example, "Mission occurring
			// 7sec".
			StringBuilder help = new StringBuilder();
			// 日本語環境の場合
			if("ja".equals(lang)){
				help.append("ミッション発生中! 残り ");
				help.append(missionTime);
				help.append("秒");
			}else{
				help.append("Mission occurring ");
				help.append(missionTime);
				help.append("sec");
			}
			mSubMsg.draw(help.toString(), 380, 138, canvas);
		}
		else if(m_flag == 2){									// ミッション成功後の効果中
			// Kinds 0 and 3 have no timed effect, so no countdown is drawn for them.
			if(m_kind == 1){									// ボス防御力低下の場合
				StringBuilder help = new StringBuilder();
				// 日本語環境の場合
				if("ja".equals(lang)){
					help.append("ボスの防御力ダウン 残り ");
					help.append(bossWeakTime);
					help.append("秒");
				}else{
					help.append("Boss defence down ");
					help.append(bossWeakTime);
					help.append("sec");
				}
				mSubMsg.draw(help.toString(), 380, 138, canvas);
			}
			else if(m_kind == 2){									// ボスの攻撃中断
				StringBuilder help = new StringBuilder();
				// 日本語環境の場合
				if("ja".equals(lang)){
					help.append("ボスはフリーズしている 残り ");
					help.append(bossWeakTime);
					help.append("秒");
				}else{
					help.append("Boss stopped ");
					help.append(bossWeakTime);
					help.append("sec");
				}
				mSubMsg.draw(help.toString(), 380, 138, canvas);
			}
		}
		}catch(Exception e){
			Log.v("テスト", "ミッション描画" + e);
		}
	}

//-----------------------------------------------------------------------
// ミッション変更新規要求
//-----------------------------------------------------------------------
	public void changeMission(int flag){

		// 99 matches none of the upDate branches, so no tick can run until setMission stores the
		// real flag.
		mMissionFlag = 99;									// 次のフラグが決まるまで待機フラグ

		DataUnit boss = mView.unitData[4];					// ユニットデータの取得

		int kind = 0;										// ミッションの種類
		int[] point = null;									// ミッションのポイント位置

		//--------------------------------------------------
		// ミッションの種類決定と実行
		//--------------------------------------------------

		// オブジェクトタッチミッション開始
		if(flag == 1){
			missionTime = (mRan.nextInt(3) + 9);		// 時間9～11秒

			// kind 0–3 selects both the effect and the image. The four columns fall in the ranges
			// 3–11, 12–19, 20–27 and 28–36, which do not overlap, so the objects are always spread
			// across the stage.
			kind = mRan.nextInt(4);							// ミッションの種類決定

			// ミッションオブジェクト位置ランダム決定
			point = new int[]{
							mRan.nextInt(9)+3,
							mRan.nextInt(8)+12,
							mRan.nextInt(8)+20,
							mRan.nextInt(9)+28
			};
		}
		// ミッション成功
		else if(flag == 2){
			// Kinds 0 and 3 leave bossWeakTime unchanged, so state 2 then ends at the first tick
			// where its value minus one is 0 or below.
			kind = mMissionKind;							// ミッションの種類決定
			// ミッションの成功結果によるボス効果
			if(kind == 0){
				boss.effKind = 2;							// ボスにダメージ
				// Example: 3 players give 0.15; with maxHp 1000, dmgFlag[4] becomes -150.
				float dmgPer = (float) (0.05 * successPlayer);// ダメージ＝最大HPx人数x5%
				boss.dmgFlag[4] = -(int)(boss.maxHp * dmgPer);
			}
			else if(kind == 1){
				boss.effKind = 35;							// ボス防御力低下
				// Example: def 200 with 2 players drops by 40 to 160 for 6 seconds; flag 0
				// restores defBase.
				int defDown = (int) (boss.def * (0.1 * successPlayer));	// 低下量＝防御力x人数x10%
				boss.def -= defDown;						// ボス防御力低下
				bossWeakTime = 3 * successPlayer;			// ボス防御低下時間 3秒x人数
			}
			else if(kind == 2){
				boss.effKind = 34;							// ボス攻撃中断
				// Example: 2 successful players freeze the boss for 6 seconds.
				bossWeakTime = 3 * successPlayer;			// ボス攻撃中断時間 3秒x人数
			}
		}

		//--------------------------------------------------
		// ミッション状態を送信
		// flag:0→終了、1→開始、2→成功、3→失敗
		//--------------------------------------------------
		mView.libUDP.sendMission(flag,kind,point);

		//--------------------------------------------------
		// ミッション状態をセット
		//--------------------------------------------------
		setMission(flag,kind,point);
	}

//-----------------------------------------------------------------------
// ミッション変更（フラグセット）
//-----------------------------------------------------------------------
	public void setMission(int flag,int kind,int[] point){
		DataUnit boss = mView.unitData[4];					// ユニットデータの取得

		// Flag and kind are stored first, so draw and upDate see the new state even when setup
		// below is skipped for flag 3.
		mMissionFlag = flag;								// ミッションフラグセット
		mMissionKind = kind;								// ミッションの種類

		//--------------------------------------------------
		// ミッションフラグによりセットアップ
		//--------------------------------------------------
		if(flag == 0){
			// Ending a mission undoes every boss effect, hides the objects and clears all
			// per-player flags.
			successPlayer = 0;								// 成功人数リセット
			boss.defDownFlag = false;						// ボスの防御力ダウン解除
			boss.stopFlag = false;							// ボス停止解除
			boss.def = boss.defBase;						// ボス防御力リセット
			for(int i=0;i<4;i++){
				objData[i].delFlag = true;					// 宝箱削除
				successUnit[i] = false;						// 成功フラグ解除
				DataUnit data = mView.unitData[i];			// ユニットデータの取得
				data.missionFlag = -1;						// ミッションフラグリセット
			}
			// Cancels any banner still counting down.
			mMainMsgCount = 0;								// メッセージをクリア
		}

		else {
			//------ミッション開始
			if(flag == 1){

				//--------------------------------------------------
				// ミッションオブジェクト配置処理
				//--------------------------------------------------
				for(int i=0;i<4;i++){
					// Resets the previous round so that earlier touches or successes cannot carry
					// over.
					objData[i].delFlag = true;				// 以前のオブジェクトを削除
					successUnit[i] = false;					// 成功フラグ解除
					DataUnit data = mView.unitData[i];		// ユニットデータの取得
					data.missionFlag = -1;					// ミッションフラグリセット
				}

				// ステージ配置を取得
				int[][] stageInfo = mView.stage.stageInfo;
				// stageHigh starts at 800 and rises by 80 per block. For a hole (blockPos 0) it
				// becomes 800-160=640. Codes of 100 or more split into a shift (hundreds digit)
				// and a code. For example, 205 gives shift 2 and code 5, so the value is
				// 800-80*(blockPos+5). Other codes give 800-80*(blockPos+1).
				int objPos,blockPos,stageHigh,sHigh;		// ステージ高さ＝床のブロック位置

				for( int i=0;i<4;i++){
					// point must hold four valid column indexes for stageInfo; flag 1 must never
					// arrive with null.
					objPos = point[i];						// ステージXからMissionObjの配置x位置計算
					stageHigh = 800;						// 画面端y位置の初期値
					blockPos = stageInfo[objPos][0];		// ステージy位置を取得
					if(blockPos == 0){
						stageHigh -= 80 * (blockPos + 2);	// 穴をチェック
					}
					else{
						sHigh = stageInfo[objPos][1];		// ステージ地形コードを取得
						int shift = 0;						// 隠れシフト値
						if(sHigh >= 100){
							shift = sHigh / 100;			// 隠れシフト値を計算
							sHigh = sHigh % 100;
						}
						if(sHigh == 1 || sHigh == 5 || sHigh == 14 || sHigh == 15){
							if(shift == 0) stageHigh -= 80 * (blockPos + 3);
							else if(shift == 1) stageHigh -= 80 * (blockPos + 4);
							else if(shift == 2) stageHigh -= 80 * (blockPos + 5);
							else if(shift == 3) stageHigh -= 80 * (blockPos + 6);
							else if(shift == 4) stageHigh -= 80 * (blockPos + 4);
							else if(shift == 5) stageHigh -= 80 * (blockPos + 5);
							else if(shift == 6) stageHigh -= 80 * (blockPos + 5);
							else if(shift == 7) stageHigh -= 80 * (blockPos + 7);
							else stageHigh -= 80 * (blockPos + 7);
						}
						else{
							stageHigh -= 80 * (blockPos + 1);	// 床の上に配置
						}
					}
					// The column becomes pixel x at 80 per block; for example, column 5 gives x
					// 400.
					setObj(i,kind,objPos * 80,stageHigh);	// オブジェクト配置
				}
			}
			//------ミッション成功
			else if(flag == 2){
				for(int i=0;i<4;i++){
					DataUnit data = mView.unitData[i];		// ユニットデータの取得
					// Touches are cleared on success so that they do not count toward the next
					// mission.
					data.missionFlag = -1;					// ミッションフラグリセット
				}

				int myId = mView.myIdx;							// キャラクター番号取得
				int subNo = mView.hostIdx;						// ホストのキャラクター番号取得

				//------ボスの防御力を指定時間下げる
				if(kind == 1){
					boss.defDownFlag = true;						// ボスの防御力ダウン
				}
				//------ボス攻撃を指定時間止める
				else if(kind == 2){
					boss.stopFlag = true;							// ボス攻撃中止
				}
				//------味方にシールド付加
				else if(kind == 3){
					// 更新担当者が自分の場合
					if(myId == subNo){
						// When this device's index equals hostIdx, it raises the shield on every
						// unit except units with userId > 0 that belong to others. Other devices
						// raise only their own unit. A shield is only raised to successPlayer,
						// never lowered.
						for(int j=0;j<4;j++){
							DataUnit unit = mView.unitData[j];			// ユニットデータの取得
							if(unit.userId > 0 && unit.idx != myId) continue;		// 他プレイヤーの操作キャラは更新しない

							if(unit.shield < successPlayer)  unit.shield = successPlayer;
						}
					}else{
						DataUnit unit = mView.unitData[myId];				// ユニットデータの取得
						if(unit.shield < successPlayer){
							unit.shield =  successPlayer;
						}
					}
				}
			}
			//------メッセージ作成
			setMessage(flag,kind);							// メッセージセット
		}
	}

//-----------------------------------------------------------------------
// ミッションオブジェクト配置
//-----------------------------------------------------------------------
	private void setObj(int idx,int kind,float x,float y){
		// Sets position and image and makes the object visible; draw skips only objects with
		// delFlag set.
		DataUnit data = objData[idx];					// その配列Noのオブジェクトデータを取得

		data.pos.set(x, y);								// 位置セット

		data.blockImg[0] = mObjImg[kind];				// ミッションオブジェクト表示
		data.delFlag = false;
	}

//-----------------------------------------------------------------------
// ミッション変更時のメッセージ設定
//-----------------------------------------------------------------------
	private void setMessage(int flag,int kind){
		// Flags other than 1–3 return before touching the banner, so the previous text, icon and
		// count stay as they were.
		Bitmap iconGet = null;
		StringBuilder help = new StringBuilder();

		//--------------------------------------------------
		// 言語判断
		//--------------------------------------------------
		String lang = mView.lang;

		//--------------------------------------------------
		// フラグによりメッセージ作成
		//--------------------------------------------------
		// メッセージ（宝探し）
		if(flag == 1){
			// Only the start message has an icon, and its text follows the icon.
			iconGet = mObjImg[kind];				// オブジェクト取得

			// 日本語環境の場合
			if("ja".equals(lang)){
				help.append("を探せ!");
			}else{
				help.append("let's search!");
			}
		}

		// メッセージ（ミッション成功）
		else if(flag == 2){
			mActivity.playBigSE(20);						// 成功SE
			// Four or more successes set coopBackCount2; fewer set coopBackCount, both for 30.
			if(successPlayer >= 4)	mView.coopBackCount2 = 30;
			else					mView.coopBackCount = 30;

			// The count leads the message; for example, "2success! damage to Boss!" in English.
			help.append(successPlayer);
			// 日本語環境の場合
			if("ja".equals(lang)){
				help.append("人成功!");
				if(kind == 0){
					help.append(" ボスに大ダメージ!");
				}
				else if(kind == 1){
					help.append(" ボスの防御力ダウン!");
				}
				else if(kind == 2){
					help.append(" ボスはフリーズした!");
				}
				else if(kind == 3){
					help.append(" 味方全員にシールド効果!");
				}
			}else{
				help.append("success!");
				if(kind == 0){
					help.append(" damage to Boss!");
				}
				else if(kind == 1){
					help.append(" Boss defence down!");
				}
				else if(kind == 2){
					help.append(" Boss stopped!");
				}
				else if(kind == 3){
					help.append(" Shield effect for friends!");
				}
			}
		}

		// メッセージ（ミッション失敗）
		else if(flag == 3){
			// 日本語環境の場合
			if("ja".equals(lang)){
				help.append("ミッションに失敗しました...");
			}else{
				help.append("Mission Failure...");
			}
		}

		// どれでもない場合
		else return;

		//--------------------------------------------------
		// テキスト位置調整
		//--------------------------------------------------
    	float msgCenterX = 400;							// テキストの中心x座標

    	// Text is centred 30 pixels right of 400 to leave room for the icon on its left.
    	if(iconGet != null) msgCenterX += 30;			// 画像の分だけ右へずらす

    	//--------------------------------------------------
    	// テキスト追加処理
    	//--------------------------------------------------
    	mMainMsg.setCenterText(help.toString(), msgCenterX,MAIN_MSG_CENTER_Y);


    	//------------------------------------
    	// アイテムゲット画像処理
    	//------------------------------------
		if(iconGet == null){
			mMainMsgImg = null;
		}else{
			// フレームテキスト中央に画像表示とテキストの組み合わせ
			float imgPox = 400 - mMainMsg.getWidth()/2.0F - 30 ;
			// The icon is 60x60 with its left edge at 400 minus half the new text width minus 30,
			// and its top at 195, centred on 225. getWidth is read after setCenterText so that it
			// measures this text.
			float imgPoy = MAIN_MSG_CENTER_Y - 30;
			mMainMsgImg = new LibImg(iconGet,60,60);
			mMainMsgImg.setPos(imgPox, imgPoy);
		}

		//------------------------------------
		// 表示時間をセット
		//------------------------------------
		if(flag == 1)	mMainMsgCount = 1000;				// 長めに表示
		else			mMainMsgCount = 90;
	}

//-----------------------------------------------------------------------
// ミッションデータ初期作成
//-----------------------------------------------------------------------
	private void initData() {
		BattleActivity activity = mView.activity;
		Resources resources = mView.resources;

		//==================================================
		// インスタンス生成
		//==================================================
		objData = new DataUnit[4];								// ミッションオブジェクトユニット

		for (int i = 0; i < 4; i++) {
			DataUnit data = new DataUnit();
			data.idx = i;
			data.width = 80;
			data.height = 80;
			// Created hidden so that nothing is drawn or placed before the first mission.
			data.delFlag = true;
			data.blockImg = new Bitmap[1];
			objData[i] = data;
		}
		//--------------------------------------------
		// ミッション画像の読込
		//--------------------------------------------
		mObjImg  = new Bitmap[4];

		// Loads drawables mission0 to mission3 by name, scales each to the 80x80 object size and
		// recycles the unscaled source.
		for(int i=0;i<mObjImg.length;i++){
			String name = "mission" + i;
			Bitmap bitmpSrc = null;
			int id = resources.getIdentifier(name, "drawable",
						activity.getPackageName());
			bitmpSrc = BitmapFactory.decodeResource(resources, id);
			mObjImg[i] = Bitmap.createScaledBitmap(bitmpSrc, 80, 80, true);
			bitmpSrc.recycle();
		}

		//======================================================
		// メインメッセージサイズ
		//======================================================
		// ウィンドウのサイズ/バックカラーをセット
		mWindowRect = new RectF(50,MAIN_MSG_CENTER_Y-40,750,MAIN_MSG_CENTER_Y+60);
		// Translucent white backdrop, alpha 100 of 255, over x 50–750 and y 185–285.
		mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWindowPaint.setColor(Color.WHITE);
		mWindowPaint.setAlpha(100);

		// メッセージ表示用
		mMainMsg = new LibFrameText(40);
		// 文字枠幅を設定
		mMainMsg.paintStroke.setStrokeWidth(5);
		// Small text for the countdown and for the help line under the icon.
		mSubMsg = new LibFrameText(16);
		mMainHelp = new LibFrameText(16);

        //================================================================================
        // 言語判断
        //================================================================================
		mHelpText = new String[4];
        // 日本語環境の場合
		String lang = mView.lang;
        // Indexed by mission kind 0–3, matching mObjImg.
        if("ja".equals(lang)){
        	mHelpText[0] = "ダメージ";
        	mHelpText[1] = "防御ダウン";
        	mHelpText[2] = "フリーズ";
        	mHelpText[3] = "シールド";
        }else{
        	mHelpText[0] = "damage";
        	mHelpText[1] = "defence down";
        	mHelpText[2] = "stopped";
        	mHelpText[3] = "shield effect";
        }
	}

//-----------------------------------------------------------------------
// リリース処理
//-----------------------------------------------------------------------
	public void release(){

		// After this, setMission(1) or a start message would read a null mObjImg, so it belongs at
		// teardown.
		mView.imgRelease(mObjImg);
		mObjImg = null;
	}
}
