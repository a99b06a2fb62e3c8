/*
 * Runs a two-sided turn battle on a SurfaceView. Fetching a background image over HTTP starts
 * setup, and one profile request per side fills the stat arrays. A dedicated thread then
 * repeatedly runs process(), the peer sync and the drawing. process() steps a small state machine
 * (setup, command gathering, battle animation, result) and uses waitCount as a per-state frame
 * counter. onTouchEvent, onHTTPResult and ReceiveMain feed choices and peer data into the same
 * shared arrays, where index 0 is the local player and index 1 the opponent, a CPU when id[1] is
 * -1. In a peer battle ConnectMain and ReceiveMain keep both devices in lockstep through sequence
 * numbers and stopProcessFlag, and a peer that never answers turns the match into a CPU battle.
 */
package com.example.testbattle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.ExApplication;

/**
 * Runnable supplies the game-thread body, SurfaceHolder.Callback supplies the screen size, and the
 * two result-handler interfaces receive HTTP and UDP replies. All of these read and write the same
 * fields, and of those fields only mSuspending and mGameRunning are volatile.
 */
public class GameScreen
	extends SurfaceView
	implements Runnable, SurfaceHolder.Callback, HTTPLib.HTTPResultHandler, ConnectUDP.ConnectResultHandler
	{
		static final int mOS_info = 0;	// 機種情報
		static final int mVer_info = 2;	// バージョン情報
		
		BattleActivity mActivity;	// Activityを保持
		public BattleActivity getMainActivity(){return mActivity;}
		
		// 種類
		static final int PLAYER = 0;// プレイヤー
		static final int ENEMY = 1;// 敵
		
		//結果
		static final int WIN = 0x0000;
		/**
		 * WIN is 0, which is also the default of battleResult and of CheckResult's result, so an
		 * untouched battleResult reads as WIN. ConnectResult maps WIN, LOSE and DRAW to 1, 2 and 3
		 * for the server.
		 */
		static final int DRAW = 1;
		static final int LOSE = 0x0002;
		
		// ゲームの状態
		static final int FIRST_STATE = 0;
		/**
		 * Several names share a value: INIT_STATE and SET_CARD_STATE are both 1, COMMAND_STATE and
		 * CHOICE_CPU_STATE1 both 2, BATTLE_STATE and CHOICE_USER_STATE1 both 3. process() switches
		 * only on INIT_STATE, COMMAND_STATE, BATTLE_STATE and RESULT_STATE, so FIRST_STATE, and
		 * the -1 set in surfaceCreated, leave it idle.
		 */
		static final int INIT_STATE = 1;
		static final int SET_CARD_STATE = 1;
		static final int COMMAND_STATE = 2;
		static final int CHOICE_CPU_STATE1 = 2;
		static final int BATTLE_STATE = 3;
		static final int CHOICE_USER_STATE1 = 3;
		static final int SELECT_CARD_STATE = 4;
		static final int CHANGE_CARD_STATE = 5;
		static final int CHOICE_CPU_STATE2 = 6;
		static final int CHOICE_USER_STATE2 = 7;
		static final int OPEN_CARD_STATE = 8;
		static final int RESULT_STATE = 9;
		
		// コマンド
		static final int ATTACK = 1;// 攻撃
		/**
		 * choice[] holds one of these command values, 0 for no action, or -1 once the result is
		 * reached. The literals 6 and 7 used in process() are SUMMON and SKILL, and both show the
		 * same label.
		 */
		static final int DEFENSE = 2;// 防御
		static final int DODGE = 3;// かわす
		static final int ITEM = 4;// 回復
		static final int CHARGE = 5;// ためる
		static final int SUMMON = 6;// 必殺
		static final int SKILL = 7;// 必殺
		
		static final int CONNECT_TIMING = 20;
		static final int MAX_CPU_TALK_KIND = 100;
		/**
		 * run() clamps skillCount to this value and raises skillFlag once the count passes it.
		 * ProcessActionVal adds 1 per command pass, while charging, blocking or dodging add 200 to
		 * 500 at a time.
		 */
		static final int MAX_SKILL_COUNT = 1000;// スキルカウンタ最大値

		Handler mHandler;
		
		/**
		 * Seeded from the clock in SetInitData (milliseconds modulo 32767, so 0..32766).
		 * ConnectResult then replaces it with the server's game id for the side being reported.
		 */
		private int mGameID;	// ゲームID
		
		SurfaceHolder mHolder;
		// 背景画像
		Bitmap mBodyImage;
		// 顔画像
		Bitmap mFaceImage;
		
		/**
		 * Replaced with a new instance before every UDP send in process() and ConnectMain.
		 */
		ConnectUDP mConnectUDP;
		
		// ゲーム描画処理へのリファレンス
		GraphMain mGraphMain;
		CPU mCPU;	// CPUのAI
		Localhost mLocalHost;	// ローカルIP取得
		
		private int mPlayerID; // プレイヤーID
		
		// Game state parameters ----
		volatile private boolean mSuspending;
		/**
		 * Loop condition of run(). gameExit clears it and then waits up to 600 ms for the thread
		 * to leave the loop.
		 */
		volatile boolean mGameRunning;
		/**
		 * Cleared when the game thread starts. While it is set, the exit button of
		 * appExitWidthDialog does nothing.
		 */
		boolean errorFlag;	// エラーフラグ
		long debugTime;
		
		// UI parameters -----
		int mScreenWidth;
		int mScreenHeight;
		/**
		 * Ratio of the screen to an 840-unit design space on each axis, and every layout value
		 * below is written as design units times these. For example, on a 1680-pixel-wide screen
		 * mScaleWidth is 2.0 and 240 * mScaleWidth is 480 pixels.
		 */
		float mScaleWidth;
		float mScaleHeight;
		String mFPSLabel;	// FPS表示用
		Paint mFPSPaint;	// FPS文字列用ペイント
		
		// ゲームフローに関するパラメータ
		int gameState = 0;// ゲームの状態
		/**
		 * Frame counter shared by every state of process(), with meanings that depend on the
		 * state, e.g. 12 is the hit in BATTLE_STATE and 20 is the delete request in RESULT_STATE.
		 * Most transitions reset it to 0, but ConnectMain's give-up path sets 100, which skips
		 * RESULT_STATE's early steps.
		 */
		int waitCount = 0;// 待ちカウンタ
		boolean compConnectFlag;	// 接続完了フラグ
		
		// 最終結果表示用
		int playerHand = 0;// プレイヤーの出した手
		int CPUHand = 0;// CPUの出した手
		boolean dispHandNameFlag[] = new boolean[2];	// 相手の手表示
		int CPUChoice = 0;	// CPUの選択
		
		
		int faceKind = 0;// 表示する顔画像種類
		int bluffKind = 0;// 表示するブラフ種類
		int enemyKind = 0;// 繰り返し敵と戦う場合
		
		/**
		 * Sent as the first field of every sync packet, and the peer ends the battle on any
		 * nonzero value. InitData sets it to 0.
		 */
		int gameResult;// 結果
		
		// ユーザパラメータ(0:ユーザ,1:敵)
		String gameId[] = new String[MAX_PLAYER];	// ゲーム情報
		
		/**
		 * Current x of each side's sprite. FIRST_POS_X keeps the home position that
		 * MoveUnitToEnemy walks back to.
		 */
		float unitPosX[] = new float[MAX_PLAYER];	// キャラの位置X(0:プレイヤー,1:敵)
		float unitPosY[] = new float[MAX_PLAYER];// キャラの位置Y
		float FIRST_POS_X[] = new float[MAX_PLAYER];// キャラの元位置X
		float FIRST_POS_Y[] = new float[MAX_PLAYER];// キャラの元位置Y
		/**
		 * Current sprite frame per side. STAND_ANIM_NUM is the resting frame that MoveAnimChara
		 * and the end of a round return to.
		 */
		int animeNum[] = new int[MAX_PLAYER];	// アニメーション番号(0:ユーザ,1:敵)
		int STAND_ANIM_NUM[] = new int[MAX_PLAYER];	// 通常アニメーション番号
		float hpBarPosX[] = new float[MAX_PLAYER];// HPバーX
		float hpBarPosY[] = new float[MAX_PLAYER];// HPバーY
		float actionBarPosX[] = new float[MAX_PLAYER];// 行動力バーX
		float actionBarPosY[] = new float[MAX_PLAYER];// 行動力バーY
		
		static final int MAX_EFFECT = 2;// 最大エフェクト数
		static final int EFFECT_ATK = 0;// 攻撃エフェクト
		static final int EFFECT_DEF = 1;// 防御エフェクト
		/**
		 * Entry [side][EFFECT_ATK] is moved onto the target by CallcDamage when a hit lands. Entry
		 * [side][EFFECT_DEF] stays by the side's own sprite.
		 */
		float effectPosX[][] = new float[MAX_PLAYER][MAX_EFFECT];// エフェクト位置X
		float effectPosY[][] = new float[MAX_PLAYER][MAX_EFFECT];// エフェクト位置Y
		boolean dispEffectFlag[][] = new boolean[MAX_PLAYER][MAX_EFFECT];// エフェクト表示フラグ
		
		/**
		 * Summon sprite positions. Each starts off-screen behind its owner and MoveMonster sweeps
		 * it across to the far side.
		 */
		float mobPosX[] = new float[MAX_PLAYER];// モンスターX
		float mobPosY[] = new float[MAX_PLAYER];// モンスターY
		float FIRST_MOB_POS_X[] = new float[MAX_PLAYER];// モンスター初期位置X
		float FIRST_MOB_POS_Y[] = new float[MAX_PLAYER];// モンスター初期位置Y
		boolean dispMobFlag[] = new boolean[MAX_PLAYER];// モンスター表示フラグ
		
		boolean dispCommandFlag = false;// コマンド選択フラグ
		boolean dispSkillBarEffFlag = false;// スキルバー点滅フラグ
		/**
		 * Both blink counters run in run() for 21 passes after the player's skill gauge first
		 * fills.
		 */
		int dispSkillBarEffCount = 0;// スキルバー点滅カウンタ
		boolean dispSkillButtonEffFlag = false;// スキルボタン点滅フラグ
		int dispSkillButtonEffCount = 0;// スキルボタン点滅カウンタ
		/**
		 * Per-side command stage: 0 nothing chosen, 1 committed, 2 set through SendCommandData
		 * when the attacker is back home, 3 round finished and waiting for the peer. The stage
		 * travels in the sync packet, so both devices must use the same meanings.
		 */
		int commandFlag[] = new int[MAX_PLAYER];	// 選択コマンド確認フラグ
		/**
		 * Damage, or a heal amount for ITEM, rolled by the chooser's own GetDamage and exchanged
		 * in the packet so both devices apply the same number. -1 marks a commit without an action
		 * and is turned into 0 before the battle starts.
		 */
		int connectDamage[] = new int[MAX_PLAYER];// 接続ダメージ
		int connectHeal[] = new int[MAX_PLAYER];// 接続回復
		
		static final int MAX_BUTTON = 8;// 表示コマンドボタン枚数
		float buttonPosX[] = new float[MAX_BUTTON];// コマンドボタン位置X
		float buttonPosY[] = new float[MAX_BUTTON];// コマンドボタン位置Y
		float BUTTON_SIZE_X = 0;// コマンドボタンX
		float BUTTON_SIZE_Y = 0;// コマンドボタンY
		
		int lv[] = new int[MAX_PLAYER];	// レベル
		/**
		 * HP values are floats so that CheckResult can work from exact ratios, although the
		 * received and generated stats are whole numbers.
		 */
		float HP[] = new float[MAX_PLAYER];	// HP
		float MAX_HP[] = new float[MAX_PLAYER];// 最大HP
		int attack[] = new int[
				MAX_PLAYER];	// 攻撃力
		int defense[] = new int[MAX_PLAYER];// 防御力
		int speed[] = new int[MAX_PLAYER];// 素早さ
		int item[] = new int[MAX_PLAYER];// 所持アイテム数
		/**
		 * Turn gauge filled by ProcessActionVal up to MAX_ACTION_VAL, which InitData sets to 3000.
		 * The command buttons open when the player's gauge goes past that value.
		 */
		float actionVal[] = new float[MAX_PLAYER];// 行動値
		/**
		 * Gauge gain per command pass: 100 times the side's share of the total speed, with the
		 * share clamped to 0.3..0.7, so the gain is 30 to 70.
		 */
		float plusActionVal[] = new float[MAX_PLAYER];// 行動増加値
		float MAX_ACTION_VAL[] = new float[MAX_PLAYER];// 最大行動値
		int choice[] = new int[MAX_PLAYER];	// 選択
		String name[] = new String[MAX_PLAYER];	// 名前
		int id[] = new int[
				MAX_PLAYER];	// ID
		String img[] = new String[MAX_PLAYER];	// キャラ画像名
		String job[] = new String[MAX_PLAYER];	// 職業
		String monsterImg[] = new String[MAX_PLAYER];	// モンスター画像名
		int monsterAtk[] = new int[MAX_PLAYER];// モンスター攻撃力
		String sex[] = new String[MAX_PLAYER];// 性別
		/**
		 * Skill gauge counted up to MAX_SKILL_COUNT. skillFlag goes true when it fills, and firing
		 * SUMMON clears both.
		 */
		int skillCount[] = new int[MAX_PLAYER];// スキルカウンタ
		boolean skillFlag[] = new boolean[MAX_PLAYER];// スキル使用可能フラグ
		/**
		 * True from the player's commit until the enemy's command is known. While it is set,
		 * ProcessActionVal does not reopen the buttons and COMMAND_STATE runs its commit handling.
		 */
		boolean pushCommandFlag = false;// コマンド確定フラグ
		/**
		 * ITEM presses counted against the limit of 3 in onTouchEvent. InitData resets the count
		 * for a new battle.
		 */
		int healCount[] = new int[MAX_PLAYER];	// 回復回数
		
		/**
		 * -1 when idle, otherwise 0..2 for the attack frames derived from waitCount in
		 * BATTLE_STATE.
		 */
		int battleAnimeNum[] = new int[MAX_PLAYER];	// 戦闘アニメ番号
		/**
		 * Defense stack from 0 to 2. A nonzero stack halves incoming attacks, and the end of a
		 * round lowers it by one when downDefenseFlag shows it absorbed a hit.
		 */
		int defenseFlag[] = new int[MAX_PLAYER];// 防御フラグ
		/**
		 * moveFlag drives the walk toward the opponent, returnMoveFlag the walk home, and
		 * dodgeMoveFlag the small step back. compMoveFlag is set on arrival and stays set until
		 * waitCount passes 30.
		 */
		boolean moveFlag[] = new boolean[MAX_PLAYER];	// 移動フラグ
		boolean returnMoveFlag[] = new boolean[MAX_PLAYER];// 移動元移動フラグ
		boolean dodgeMoveFlag[] = new boolean[MAX_PLAYER];	// 回避移動フラグ
		boolean compMoveFlag[] = new boolean[MAX_PLAYER];	// 移動完了フラグ
		boolean moveMobFlag[] = new boolean[MAX_PLAYER];// モンスター移動フラグ
		
		int battleResult = 0;// 戦闘結果
		boolean dispDamageFlag[] = new boolean[MAX_PLAYER];	// ダメージ表示フラグ
		boolean dispHealFlag[] = new boolean[MAX_PLAYER];	// 回復表示フラグ
		boolean dispCommandTextFlag[] = new boolean[
				MAX_PLAYER];// コマンドテキスト表示フラグ
		
		/**
		 * logText is a scroll of 10 rows, each with up to 10 coloured cells, and logNum is the
		 * next free row. Every writer calls MarshalLogText when logNum reaches MAX_LOG_NUM, which
		 * shifts all rows up by one first, so the index never leaves the array.
		 */
		static final int MAX_LOG_NUM = 10;// ログ記録枚数
		String logText[][] = new String[
		                                MAX_LOG_NUM][10];// ログテキスト
		int logTextColor[][] = new int[
		                               MAX_LOG_NUM][10];// ログテキスト色
		int logNum;// ログテキスト番号
		boolean logTextEndLineFlag[] =
			new boolean[MAX_LOG_NUM];// ログテキスト改行フラグ
		final int PLAYER_COLOR = Color.rgb(150, 150, 250);// プレイヤー色
		final int ENEMY_COLOR = Color.rgb(250, 150, 150);// 敵色
		
		/**
		 * Index 0 is the dialog centre, and 1 and 2 are the top-left corners of its two buttons,
		 * as laid out by InitDialog.
		 */
		float dialogPosX[] = new float[3];// ダイアログ位置x
		float dialogPosY[] = new float[3];// ダイアログ位置y
		float DIALOG_BUTTON_X;// ダイアログボタンX
		float DIALOG_BUTTON_Y;// ダイアログボタンY
		
		/**
		 * Set when a special attack wipes the target's defense stack, and cleared at the end of
		 * the round.
		 */
		boolean noChangeDefenseFlag;// 防御状態引き継ぎフラグ
		
		int saveResultCoinNum[] =
			new int[20];	// 獲得コイン表示用
		
		// 接続関係
		int initConnectCount = 0;// 初期接続完了カウント
		/**
		 * initConnectCount is the slot (0, then 1) that the next profile reply fills in
		 * onHTTPResult.
		 */
		boolean initConnectFlag;// 初期接続完了フラグ
		
		// 攻撃計算フラグ
		
		boolean compCalcDamageFlag[] = new boolean[MAX_PLAYER];	// ダメージ計算完了フラグ
		
		/**
		 * Shake levels: 0 weak, 1 normal, 2 strong. ShakeScreen clears all three after a 10-pass
		 * cycle.
		 */
		boolean shakeScreenFlag[] =
			new boolean[3];	// 画面揺れフラグ(0:弱い,1:普通,2:強い)
		
		int shakeScreenX;// 画面揺れX
		int shakeScreenCount;// 画面揺れカウンタ
		
		// 同時行動 
		boolean healActionFlag;	// 行動値回復フラグ(回避のとき)
		/**
		 * Value that ProcessActionVal copies into the enemy gauge on its next pass. Any negative
		 * value means no override, and the entry is set back to -1 once it has been used.
		 */
		float healActionVal[] = new float[2];	// 敵の行動力セット値(負の値で無効)
		boolean compBattleAnimeFlag;// 戦闘アニメ完了フラグ
		boolean endBattleFlag;	// バトル終了フラグ
		/**
		 * waitCount value at which the side's attack effect is hidden, which is the hit pass plus
		 * 10. 0 means nothing is scheduled.
		 */
		int unDispAtkEffectCount[] = new int[2];	// エフェクト非表示カウンタ
		/**
		 * Per-side counter that cycles 0..10 in MoveAnimChara to pace the walking frame.
		 */
		int moveCount[] = new int[2];	// 移動カウンタ
		boolean successDodgeFlag[] = new boolean[2];	// 回避成功フラグ
		
		/**
		 * Passes since the command buttons opened. SetTimer restarts its 10-second countdown when
		 * this is 0.
		 */
		int timerCount;// タイマーカウンタ
		Date preDate;// 前フレームの時間
		/**
		 * Seconds left on the 120-second battle clock, derived each pass from limitTime.
		 */
		int timeCount;// 制限時間
		static final int END_BATTLE_TIME = 120;	// 制限時間
		
		int battleConnectWait;	// バトル接続待ち間隔
		
		final float MAX_PLUS_ACTION_VAL = 100;	// 最大行動増加値
		float firstEnemyActionVal;		// 最初の敵行動値
		
		/**
		 * Shown from a time-out until RESULT_STATE's waitCount passes 40.
		 */
		boolean timeUpFlag;				// タイムアップフラグ	
		boolean firstTimeFlag;			// 初めのタイマーセットフラグ
		
		boolean compActionConnectFlag;	// 行動接続完了フラグ
		
		boolean compSendFlag;			// 送信完了フラグ
		
		int connectCount;				// 接続カウント
		/**
		 * Sync sequence numbers: [0] is ours and goes out in every packet, [1] is the last one the
		 * peer sent. ReceiveMain advances ours only when the peer has caught up, which keeps the
		 * two devices in step.
		 */
		int connectNum[] = new int[2];			// 接続カウント
		
		boolean getConnectFlag;			// 接続認証フラグ
		
		boolean dispDebugTime;			// タイム表示
		
		/**
		 * Set when the peer committed while our buttons were up. It opens a 60-pass grace period
		 * in run() and lets taps through in onTouchEvent.
		 */
		boolean selectedEnemyCommandFlag;// 敵の選択したコマンド選択済みフラグ
		
		/**
		 * Counts the grace-period passes. Past 60, a commit without an action is made for the
		 * player.
		 */
		int ableUseCommandTime;			// コマンド選択できる制限時間
		
		/**
		 * Set by the delete reply or by ConnectMain giving up. In RESULT_STATE it turns any tap
		 * into exitGame.
		 */
		boolean gameEndFlag;							// 終了フラグ
		
		boolean battleStartFlag;						// バトル始まるフラグ
		
		static final String INIT_URI =
			"http://battle.example/test.php";
		
		static final String START_URI =
			"http://battle.example/test2.php";	// テスト用
		
		static final String START2_URI =
			"http://api.example/api/p_start2.php";
		
		/**
		 * True until the player's first full gauge. Until then both sides gain a flat 50 per pass
		 * instead of their speed-based gain.
		 */
		boolean firstActionFlag = true;						// 初めて行動値を加算するフラグ
		
		/**
		 * Set by ReceiveMain when the server reports the peer gone after at least one exchange.
		 * RESULT_STATE then counts the battle as WIN, and the delete reply also deletes the peer's
		 * record.
		 */
		boolean connectErrorFlag;						// 接続エラーフラグ
		
		boolean compLogTextFlag[] = new boolean[2];  	// ログテキスト書き込み完了フラグ
		
		/**
		 * Makes the next ProcessActionVal pass set the player's gauge one short of full. It is set
		 * when defense or dodge meets a dodge.
		 */
		boolean healMaxActionFlag;		// 行動回復最大フラグ
		
		static final String RESULT_URI = "http://api.example/api/p_end.php";
		
		boolean sendResultFlag[] = new boolean[2];    	// 結果送信完了フラグ
		
		// サーバー転送関連
		static final int MAX_PLAYER = 2;	// プレイヤー数
		/**
		 * MAX_PLAYER, declared just above, sizes arrays declared earlier in the class, which Java
		 * allows because it is a compile-time constant. ipData holds public addresses ([0] ours,
		 * [1] the peer's), and localIp holds the LAN ones.
		 */
		String ipData[] = new String[MAX_PLAYER];		// IPデータ
		String localIp[] = new String[MAX_PLAYER];		// localip
		/**
		 * [0] is the port the server registered for us, and [1] the peer's port. ConnectMain's
		 * check mode overwrites [1] with the server port.
		 */
		int portNum[] = new int[MAX_PLAYER];				// ポート番号
		/**
		 * Copy of both ports taken when the connection completes. ConnectDelete uses it because
		 * portNum[1] may have been overwritten by then.
		 */
		int savePortNum[] = new int[MAX_PLAYER];		// 保存ポート番号
		int prePortNum[] = new int[MAX_PLAYER];			// 前回のポート番号
		String receiveText = "1,test";					// 受け取りデータ
		
		static final String SET_TIME_URI = "http://battle.example/test_battle/set_time.php";// 送信時間をセット
		
		/**
		 * Chooses which id GetIPData asks about: true asks about our own id, false about the
		 * peer's. It is cleared after any ok reply.
		 */
		boolean myDataFlag;								// データ種類(情報かポート番号かフラグ)
		
		boolean sendUDPFlag;							// 送信完了フラグ
		
		/**
		 * Set on every sync send. ConnectMain sends nothing new while it is set, and COMMAND_STATE
		 * stops filling gauges during that time.
		 */
		boolean connectingFlag;							// 接続中フラグ
		
		/**
		 * Freezes process() in a peer battle, while the sync and the drawing keep running.
		 * ConnectMain sets it after 3 calls without progress, the end of a round sets it, and
		 * ReceiveMain clears it when the peer catches up.
		 */
		boolean stopProcessFlag;						// 進行停止フラグ
		
		int connectErrorCount;							// 接続エラーカウント
		
		/**
		 * Epoch seconds at which the 120-second clock started, or 0 if it has not started, in
		 * which case timeCount stays 0.
		 */
		int limitTime;									// 制限時間
		
		/**
		 * Sync sends since the peer last made progress. Over 28 switches to server check packets,
		 * and over 32 gives up.
		 */
		int errorCount;									// エラーカウント
		
		static final String IP_DATA_URI = "http://battle.example/test_battle/get_ip.php";// IP情報を取得
		
		/**
		 * True while a GetIPData request is in flight, so INIT_STATE never starts a second poll.
		 */
		boolean receiveIpFlag;
		
		/**
		 * ConnectMain calls since the peer last caught up. At 3 the logic freezes.
		 */
		int samePeriodCount;							// 同期カウント
		
		static final String DELETE_URI =
			"http://battle.example/test_battle/delete_data.php";
		
		static final String COMMAND_URI =
			"http://battle.example/command.php";
		
		static final String OPEN_URI =
			"http://api.example/api/status_get.php";
		
		/**
		 * Set by the set-time reply. INIT_STATE's wait counter climbs only while it is set, so the
		 * connection polling waits for that reply.
		 */
		boolean deleteMyDataFlag = false;
		
		boolean checkConnectFlag = false;
		
		int drawResult;
		
		boolean connectEndFlag = false;// 対戦終了フラグ
		
		/**
		 * Set when the server reports our port as 0, so that INIT_STATE sends a fresh UDP
		 * registration.
		 */
		boolean reSendFlag = false;
		
		/**
		 * Replaced by a new instance for each request. Every reply arrives at onHTTPResult and is
		 * told apart only by its URI.
		 */
		private HTTPLib mHTTPLib;
		
		boolean resultConnectErrorFlag = false;
		
		static final int DIALOG_YES = 1;// ダイアログYES
		static final int DIALOG_NO = 2;// ダイアログNO
		
		/**
		 * コンストラクタ
		 * @param context
		 */
		public GameScreen(BattleActivity context)
		{
			super(context);
			
			// 初期化処理
			
			mActivity = context;
			
			mHandler = new Handler();
			
			mGraphMain = new GraphMain(this);
			mCPU = new CPU(this);
			
			
			// サーフェスにコールバックをセットしコントロールを受け取る
			getHolder().addCallback(this);
			
			
			
			mProcessCount = 0;
		}
		
		/**
		 * Once the surface exists, getWidth and getHeight hold the real size. The scale factors
		 * computed here feed every later layout call, so InitData is only useful after this has
		 * run.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// 画面サイズ取得
			mHolder = holder;
			mScreenWidth = getWidth();
			mScreenHeight = getHeight();
			mScaleWidth = (float) mScreenWidth / 840.0f;
			mScaleHeight = (float) mScreenHeight / 840.0f;
			
			// ＨＴＴＰライブラリインスタンス化
			mHTTPLib = new HTTPLib(this, this);
			
			// 背景画像
			Random rand = new Random();
			// nextInt(25)+1 picks one of 25 backgrounds, numbered 1 to 25.
			int num = rand.nextInt(25)+1;
			String filename = "http://api.example/api/img/bg"+String.valueOf(num)+".jpg";
			mHTTPLib.get(filename);
			
			// -1 matches no case in process(), so nothing advances until SetInitData sets a real
			// state.
			gameState = -1;
		}
		
		/**
		 * Receives the background bitmap. A null bitmap shows a dialog that cannot be cancelled,
		 * whose only button finishes the activity, and nothing else is started.
		 */
		public void SetInitData(Bitmap bmp)
		{
			if(bmp == null)
			{
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
				dlgBuilder.setTitle("エラー");
				dlgBuilder.setMessage("背景画像のロードに失敗しました");
				dlgBuilder.setCancelable(false);
				dlgBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						exitGame();
					}
				});
				dlgBuilder.show();
				return;
			}
			
			// 背景画像リサイズ
			mBodyImage = Bitmap.createScaledBitmap(bmp, mScreenWidth, mScreenHeight, true);
			mGraphMain.InitImage(mBodyImage);
			
			// 初期化実行
			mGraphMain.init();
			
			// FPS表示ペイント作成
			mFPSPaint = new Paint();
			mFPSPaint.setStyle(Paint.Style.FILL);
			mFPSPaint.setARGB(255, 128, 128, 128);
			mFPSPaint.setTextSize(24);
			
			// スレッドを作成せずに 画面描画を実行
			mSuspending = false;
			// One frame is drawn directly, before the game thread exists, so the background
			// appears at once.
			Canvas cv = mHolder.lockCanvas();
			gameDraw(cv);
			mHolder.unlockCanvasAndPost(cv);
			
			// ゲームスレッド起動
			mGameRunning = true;
			errorFlag = false;
			// gameState is still -1 at this point, so the new thread only draws until a state with
			// a case in process() is set.
			mGameThread = new Thread(this);
			mGameThread.start();
			
			
			// BGM セット
			mActivity.startBGM();
			
			Date nowDate = new Date();
			// ゲームID取得
			mGameID = (int)(nowDate.getTime()%32767);
			
			// Both ids come from static fields of BattleActivity. An id[1] of -1 selects a CPU
			// opponent everywhere in this class.
			id[0] = BattleActivity.mMyId;
			id[1] = BattleActivity.mEnemyId;
			
			InitData();
			
			// FIRST_STATE replaces the INIT_STATE just set by InitData and keeps process() idle
			// until the profile replies set INIT_STATE again.
			gameState = FIRST_STATE;
			
			// Profiles are fetched one slot at a time: this request fills slot 0, and its reply
			// requests slot 1.
			String getUri = OPEN_URI+"?id="+String.valueOf(id[0])+"&game=2";
			mHTTPLib = new HTTPLib(this, this);
			mHTTPLib.get(getUri);
		}
		
		/**
		 * パラメータ初期化
		 */
		public void InitData()
		{
			// ゲームマスターデータ初期化
			
			gameState = INIT_STATE;
			
			waitCount = 0;
			
			compConnectFlag = false;
			connectCount = 0;
			
			playerHand = 0;
			CPUHand = 0;
			
			dispMainTextFlag = true;
			dispDialogFlag = false;
			initConnectFlag = false;
			
			CPUChoice = 0;
			
			faceKind = 0;
			bluffKind = 0;
			
			gameResult = 0;
			
			compBattleAnimeFlag = false;
			endBattleFlag = false;
			
			timerCount = 0;
			preDate = new Date();
			timeCount = 0;
			
			battleConnectWait = 0;
			
			int i;	// FOR用
			for(i = 0; i < 3; i++)
			{
				shakeScreenFlag[i] = false;
			}
			
			shakeScreenX = 0;
			shakeScreenCount = 0;
			
			healActionFlag = false;
			
			timeUpFlag = false;
			
			firstEnemyActionVal = 0;
			
			battleStartFlag = false;
			
			gameEndFlag = false;
			
			firstActionFlag = true;
			
			connectErrorFlag = false;
			
			healMaxActionFlag = false;
			
			drawResult = 0;
			connectErrorCount = 0;
			
			// Multipliers used by CallcDamage and ProcessLogText: 1.5 when both sides attack, and
			// skill-gauge fractions of 1000 for blocking (0.25, i.e. 250) or dodging (0.33) an
			// attack.
			attackToAttackVal = 1.5f;
			attackToDefenseVal = 0.25f;
			attackToDodgeVal = 0.33f;
			attackToSkillVal = 1.5f;
			largeHealSkillVal = 0.7f;
			skillToSkillVal = 1.5f;	
			
			for(i = 0; i < MAX_PLAYER; i++)
			{	
				// サーバー転送関連
				ipData[i] = "";
				localIp[i] = "";
				portNum[i] = 0;
				prePortNum[i] = 0;
				connectNum[i] = 0;
				healCount[i] = 0;
				// HP取得
				HP[i] = MAX_HP[i];
				choice[i] = 0;	// 選択なし
				actionVal[i] = 0;
				// With a gain of 30 to 70 per pass, a full gauge takes about 43 to 101 command
				// passes after the flat-rate first turn.
				MAX_ACTION_VAL[i] = 3000;
				moveFlag[i] = false;
				returnMoveFlag[i] = false;
				compMoveFlag[i] = false;
				defenseFlag[i] = 0;
				moveCount[i] = 0;
				dispDamageFlag[i] = false;
				dispHealFlag[i] = false;
				dispCommandTextFlag[i] = false;
				dodgeMoveFlag[i] = false;
				moveMobFlag[i] = false;
				commandFlag[i] = 0;
				compCalcDamageFlag[i] = false;
				connectDamage[i] = 0;
				connectHeal[i] = 0;
				unDispAtkEffectCount[i] = 0;
				battleAnimeNum[i] = -1;
				compLogTextFlag[i] = false;
				sendResultFlag[i] = false;
				// 0.0 counts as a valid override, so the first ProcessActionVal pass sets the
				// enemy gauge to 0 once.
				healActionVal[i] = 0.0f;
				
				noDownDefenseFlag[i] = false;
				downDefenseFlag[i] = false;
				
				skillCount[i] = 0;
				skillFlag[i] = false;
			}
			dispResultTextFlag = false;
			pushCommandFlag = false;
			dispActionBarFlag = true;
			battleResult = 0;
			noDeleteEnemyDataFlag = false;
			stopProcessFlag = false;
			errorCount = 0;
			receiveIpFlag = false;
			samePeriodCount = 0;
			deleteMyDataFlag = false;
			checkConnectFlag = false;
			connectEndFlag = false;
			reSendFlag = false;
			resultConnectErrorFlag = false;
			
			// モンスター初期化
			
			mobPosX[0] =
				mScreenWidth + 300 * mScaleWidth;// モンスターの座標
			// The player's summon starts 300 units past the right edge and the enemy's 350 units
			// past the left edge, each behind its owner. FIRST_MOB_POS_X keeps these positions so
			// MoveMonster can park the summons there again.
			mobPosX[1] =
				- 350 * mScaleWidth;// モンスターの座標
			
			for(i = 0; i < MAX_PLAYER; i++)
			{
				mobPosY[i] =
					mScreenHeight / 5;
				
				dispMobFlag[i] = false;
				
				FIRST_MOB_POS_X[i] = mobPosX[i];
				FIRST_MOB_POS_Y[i] = mobPosY[i];
			}
			
			// ユーザ初期化
			
			// ユーザーと敵の座標初期化
			for(i = 0; i < MAX_PLAYER; i++)
			{
				
				if(i == 0)	// ユーザ
				{
					// The player stands 240 units in from the right edge and the enemy 40 units in
					// from the left, so the two face each other.
					unitPosX[i] = mScreenWidth - 240 * mScaleWidth;// プレイヤー
					animeNum[i] = 0;
					STAND_ANIM_NUM[i] = 0;
				}
				else // 敵
				{
					unitPosX[i] = 0 + 40 * mScaleWidth;// 敵
					animeNum[i] = 0;
					STAND_ANIM_NUM[i] = 0;
				}
				
				unitPosY[i] = mScreenHeight / 3;
				
				FIRST_POS_X[i] = unitPosX[i];
				FIRST_POS_Y[i] = unitPosY[i];
				
				// HPバー座標初期化
				hpBarPosX[i] = unitPosX[i] + 90 * mScaleWidth;// HPバーx
				
				if(i == 1)
				{
					// The enemy's HP bar sits 20 units from its sprite instead of 90.
					hpBarPosX[i] = unitPosX[i] + 20 * mScaleWidth;
				}
				
				hpBarPosY[i] = unitPosY[i];// HPバーy
				hpBarPosY[i]  += 150 * mScaleHeight;// HPバー位置調整
				actionBarPosX[i] = hpBarPosX[i];// 行動力バーx
				actionBarPosY[i] = hpBarPosY[i];// 行動力バーy
				
				// The action bar starts at the HP bar's position and is moved back up the same 150
				// units, so it ends level with the sprite.
				actionBarPosY[i] -= 150 * mScaleHeight;// 行動力バー位置調整
				
				for(int j = 0; j < MAX_EFFECT; j++)
				{
					// エフェクト座標初期化
					effectPosX[i][j] = unitPosX[i]  + 40 * mScaleWidth;
					effectPosY[i][j] = unitPosY[i]  + 50 * mScaleHeight;
					dispEffectFlag[i][j] = false;
					
					
					// Only the enemy's defense effect is moved 80 units further right.
					if(j == 1 && i != 0) effectPosX[i][j] += 80 * mScaleWidth;
				}
			}
			
			InitButton();	// ボタン作成
			InitText();		// テキスト作成
			InitDialog();	// ダイアログ作成
			
			// アニメーションの初期化
			mGraphMain.init();
		}
		
		/**
		 * ボタン初期化
		 */
		public void InitButton()
		{
			// Buttons are 150 by 60 design units, and x steps by 160 units from 20, leaving
			// 10-unit gaps. At scale 1 the first five start at 20, 180, 340, 500 and 660, all 220
			// units above the bottom edge.
			BUTTON_SIZE_X = 150 * mScaleWidth;
			BUTTON_SIZE_Y =  60 * mScaleHeight;
			
			for(int i = 0; i < MAX_BUTTON; i++)
			{
				buttonPosX[i] = 20 * mScaleWidth + 160 * i * mScaleWidth;
				buttonPosY[i] = mScreenHeight - 220 * mScaleHeight;
				
				// 必殺ボタンは溜めるボタンと同じ位置
				if(i == 5)
				{
					// Slot 5 (SUMMON) copies slot 4 (CHARGE), so one spot on screen serves as
					// either button, and onTouchEvent picks between them by skillFlag.
					buttonPosX[i] = buttonPosX[i-1];
					buttonPosY[i] = buttonPosY[i-1];
				}
			}
		}
		
		/**
		 * テキスト初期化
		 */
		public void InitText()
		{
			// Every cell is set to an empty string and white, so no cell is null, and logNum
			// starts again at row 0.
			for(int i = 0; i < MAX_LOG_NUM; i++)
			{
				for(int j = 0; j < 10; j++)
				{
					logText[i][j] = "";
					logTextColor[i][j] = android.graphics.Color.WHITE;
				}
				logTextEndLineFlag[i] = false;
			}
			
			logNum = 0;
		}
		
		/**
		 * ダイアログ初期化
		 */
		public void InitDialog()
		{
			// Buttons of 100 by 42 units sit one button height below the centre. The first starts
			// 150 units left of the centre and the second 50 units right of it, leaving a 100-unit
			// gap.
			DIALOG_BUTTON_X = 100 * mScaleWidth;
			DIALOG_BUTTON_Y = 42 * mScaleHeight;
			
			dialogPosX[0] = mScreenWidth / 2;
			dialogPosY[0] = mScreenHeight / 2;
			
			dialogPosX[1] = mScreenWidth / 2 - (DIALOG_BUTTON_X * 1.5f);
			dialogPosY[1] = mScreenHeight / 2 + DIALOG_BUTTON_Y;
			
			dialogPosX[2] = mScreenWidth / 2 + (DIALOG_BUTTON_X * 0.5f);
			dialogPosY[2] = mScreenHeight / 2 + DIALOG_BUTTON_Y;
			
		}
		
		/**
		 * Shows a message that cannot be cancelled. Its only button finishes the activity unless
		 * errorFlag is set at the moment of the press.
		 */
		public void appExitWidthDialog(String title, String message)
		{
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
			dlgBuilder.setTitle(title);
			dlgBuilder.setMessage(message);
			dlgBuilder.setCancelable(false);
			dlgBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if(!errorFlag){
						exitGame();
					}
				}
			});
			dlgBuilder.show();
		}
		
		private boolean ConnectActionValData(
				int uid, int choiceKind,
				int damageVal, int defenseFlag, int result, int skillFlag)
		{
			return true;
		}
		
		private boolean SendCommandData(
				int choiceKind, int defenseFlag, int cFlag)
		{
			commandFlag[PLAYER] = cFlag;
			
			
			return true;
		}
		
		/**
		 * Sends both ids to the set-time address. Only the arrival of the reply matters:
		 * onHTTPResult then sets deleteMyDataFlag, which lets INIT_STATE's wait counter advance.
		 */
		private void SetConnectTime()
		{
			String uri = SET_TIME_URI;
			uri += "?c_id=" + String.valueOf(id[0]) + "&e_id=" + String.valueOf(id[1]);
			
			mHTTPLib = new HTTPLib(this, this);
			mHTTPLib.get(uri);
		}
		
		/**
		 * Reports one side's outcome. battleResult is mapped to 1, 2 or 3, and the four values (2,
		 * game id, user id, result) are masked, XORed with a fixed constant and written in hex.
		 * The output has the form 01:a_02:b_03:c_04:d, because each entry gets a leading _0N: and
		 * the first underscore is dropped.
		 */
		private void ConnectResult(int userNum)
		{
			String URL = "http://api.example/api/vs_result.php";
			int result = 0;
			if(battleResult == WIN){
				result = 1;
			}else if(battleResult == LOSE){
				result = 2;
			}else if(battleResult == DRAW){
				result = 3;
			}
			
			// gameId holds the game id as text, and parseInt throws on a null or non-numeric
			// entry. The CPU slot holds -1.
			mGameID = Integer.parseInt(gameId[userNum]);

			int num[]=
	            {2, mGameID, id[userNum], result};
			int start=912345678;

			// 各値を正の値にしてキーとXOR
            for(int i=0;i<num.length;i++){
                    // Masking with 0x7FFFFFFF clears the sign bit, so -1 becomes 2147483647 before
                    // the XOR.
                    num[i] = num[i] & 0x7FFFFFFF;
                    num[i]=num[i]^start;
            }
            String data = "";
            for( int i = 0; i < num.length; i++ )
        	{
        		data += "_0" + String.valueOf(i+1) + ":" + Integer.toHexString(num[i]);
        	}
	    	// Drops the underscore in front of the first entry.
	    	data = data.substring(1);
	    	
			
			String uri = URL + "?param=" + data;
			mHTTPLib = new HTTPLib(this, this);
			mHTTPLib.get(uri);
		}


		/**
		 * Asks the server to delete one side's record, identified by its id and the port saved
		 * when the connection completed. The reply sets gameEndFlag.
		 */
		private void ConnectDelete(int userNum)
		{
			String uri = DELETE_URI;
			uri += "?cid=" + String.valueOf(id[userNum]) + "&port_num=" + String.valueOf(savePortNum[userNum]);
			
			mHTTPLib = new HTTPLib(this, this);
			mHTTPLib.get(uri);
		}
		
		/**
		 * Polls for connection data. It asks about our own id while myDataFlag is set and about
		 * the peer's id otherwise, and always sends our id as cid.
		 */
		private void GetIPData()
		{
			String uri = IP_DATA_URI;
			
			int num = 1;
			
			if(myDataFlag)
			{
				num = 0;
			}
			
			uri += "?eid=" + String.valueOf(id[num]) + "&cid=" + String.valueOf(id[0]);
			
			mHTTPLib = new HTTPLib(this, this);
			mHTTPLib.get(uri);
		}
		
		/**
		 * n文字ごとに分ける
		 * @param n	分ける文字数
		 * @param s	元文章
		 * @return	分割した文字列のリスト
		 */		
		public static List<String> SplitAt(int n, String s) {
		    // Cuts s into chunks of n characters: n=9 and 12 characters give the first 9 and then
		    // the last 3. The remainder is always added, so an exact multiple or an empty s ends
		    // with an empty string, and n must be positive or the modulo throws.
		    char[] cs = s.toCharArray();
		    List<String> ss = new ArrayList<String>();
		    StringBuilder sb = new StringBuilder();

		    for (int i = 0; i < cs.length; i++) {
		        sb.append(cs[i]);

		        if ((i + 1) % n == 0) {
		            ss.add(sb.toString());
		            sb.delete(0, sb.length());
		        }
		    }
		    ss.add(sb.toString()); // 残り
		    return ss;
		}
		
		/**
		 * Every HTTP reply arrives here, and requests are told apart only by a substring match on
		 * the URI they were sent to. A null URI is ignored.
		 */
		@Override
		public void onHTTPResult(String uri, int rescode, byte[] data)
		{
			if(uri != null)
			{
				
				String receiveData = null;
				if(data != null && data.length > 0)
				{
					// Decoded with the platform default charset. An empty body leaves receiveData
					// null, which the branches below treat as a failure.
					receiveData = new String(data);
					
				}
				
				// 初期パラメータ送受信
				if(uri.indexOf(OPEN_URI) >= 0 )
				{
					if(rescode == 0 && receiveData != null)
					{
						String[] info = receiveData.split("\n");
						
						name[initConnectCount] = info[0];
						
						// A name longer than 9 characters keeps only its first 9.
						if(name[initConnectCount].length() > 9){
							List<String> ss = SplitAt(9, name[initConnectCount]);
							name[initConnectCount] = ss.get(0);
						}
						
						lv[initConnectCount] = Integer.parseInt(info[1]);
						HP[initConnectCount] = Integer.parseInt(info[2]);
						// The received HP also becomes the maximum, so each side starts at full
						// health.
						MAX_HP[initConnectCount] = HP[initConnectCount];
						attack[initConnectCount] = Integer.parseInt(info[4]);
						defense[initConnectCount] = Integer.parseInt(info[5]);
						speed[initConnectCount] = Integer.parseInt(info[6]);
						job[initConnectCount] = info[7];
						sex[initConnectCount] = info[8];
						img[initConnectCount] = info[9];
						gameId[initConnectCount] = info[11];
						// Both summon image names are fixed per slot, whatever the reply contains.
						monsterImg[0] = "eff1";
						monsterImg[1] = "eff2";
	
						// 最後のデータを読み込たらデータ初期化を終了する
						if(initConnectCount == 1)
						{
							// ゲーム画面に移動
							gameState = INIT_STATE;
							// Slot 1 is filled, so both profiles are present and setup begins.
							// battleResult is reset to 0 (WIN), which is the value COMMAND_STATE
							// needs before it starts battles.
							battleResult = 0;
							
							ConnectActionValData(-1, 0, -1, 0, 0, 0);
						}
						// まだのとき
						else
						{
							// Slot 0 is filled. The next slot is either generated as a CPU
							// opponent or requested from the server in the same way.
							initConnectCount++;
							
							if(id[initConnectCount] == -1)
							{
								InitCPUStatus();
								gameState = INIT_STATE;
								battleResult = 0;
							}
							else
							{
								String url = OPEN_URI+"?id="+String.valueOf(id[initConnectCount])+"&game=2";
								mHTTPLib = new HTTPLib(this, this);
								mHTTPLib.get(url);
							}
							
						}
					}
					else{
						// A failed or empty profile reply for either slot stops the game behind a
						// dialog that finishes the activity.
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
						dlgBuilder.setTitle("エラー");
						dlgBuilder.setMessage("サーバーとの通信に失敗しました。open");
						dlgBuilder.setCancelable(false);
						dlgBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								exitGame();
							}
						});
						dlgBuilder.show();
					}
				}
				else
				{
					// The result report is handled first. On success it falls through to the
					// checks below, none of which match its URI.
					if(uri.indexOf("http://api.example/api/vs_result.php") >= 0 )
					{
						if(rescode == 0 && receiveData != null)
						{
							// Any body other than exactly ok marks the report as failed.
							if(!receiveData.equals("ok")){
								resultConnectErrorFlag = true;
							}
						}
						else{
							resultConnectErrorFlag = true;
							return;
						}
					}
					
					if(uri.indexOf(SET_TIME_URI) >= 0 )
					{
						if(receiveData != null)
						{
							receiveData.split(":");
						}
						// The body of the set-time reply is not used; its arrival alone sets
						// deleteMyDataFlag.
						deleteMyDataFlag = true;
					}
					else if(uri.indexOf(DELETE_URI) >= 0 )
					{
						gameEndFlag = true;
						dispResultTextFlag = false;
						
						// After a peer loss the peer's record is deleted too. Clearing the flag
						// here means the second reply, the one for ConnectDelete(1), takes the
						// plain path and finally leaves gameEndFlag set.
						if(connectErrorFlag)
						{
							connectErrorFlag = false;
							gameEndFlag = false;
							
							ConnectDelete(1);
						}
					}
					else if(uri.indexOf(IP_DATA_URI) >= 0 )
					{
						// With no body, clearing the in-flight flag lets INIT_STATE poll again.
						if(receiveData == null)
						{
							receiveIpFlag = false;
							return;
						}
						
						// The connection reply is split by colon, and only a reply whose first
						// field is ok is used.
						String[] info = receiveData.split(":");
						
						if(info[0].equals("ok"))
						{
							if(myDataFlag)
							{
								myDataFlag = false;
							}
							
							// Field 3 is our own registered port. 0 means the server has not seen
							// our UDP registration, so INIT_STATE resends it, and receiveIpFlag
							// stays set until that resend.
							portNum[0] = Integer.parseInt(info[3]);
							
							if(portNum[0] == 0)
							{
								reSendFlag = true;
								
								return;
							}
							
							// Fields 1 and 5 carry addresses after a slash, field 2 is the peer's
							// port, and field 4 holds the peer's LAN address as its first
							// space-separated token. A non-empty ipData[1] is what INIT_STATE
							// waits for.
							String[] ip = info[1].split("/");
							
							ipData[1] = ip[1];
							
							portNum[1] = Integer.parseInt(info[2]);
							
							ip = info[4].split(" ");
							localIp[1] = ip[0];
							
							ip = info[5].split("/");
							ipData[0] = ip[1];
						}
						
						receiveIpFlag = false;
					}
				}
		}
		}
		
		/**
		 * CPUステータス設定
		 */
		private void InitCPUStatus()
		{
			// Builds a CPU opponent around the player's stats: level 1..99, attack and defense
			// within about 30 percent of the player's, speed 30 percent higher, and HP equal to
			// the sum of the three.
			Random r = new Random();
			name[1] = "CPU";
			lv[1] = r.nextInt(99) + 1;
			float attackRate = attack[0] * 0.3f;
			float defenseRate = defense[0] * 0.3f;
			float speedRate = speed[0] * 0.3f;
			// Each spread is at least 1, so nextInt always gets a positive bound. For example,
			// player attack 100 gives a spread of 30 and nextInt(60)-30, so the CPU attack is
			// 70..129. Speed has no random part and is at least 1 higher, so with player speed 100
			// (CPU 130) the gains are 43.5 and 56.5.
			if(attackRate < 1)attackRate = 1;
			if(defenseRate < 1)defenseRate = 1;
			if(speedRate < 1)speedRate = 1;
			
			// 攻撃
			attack[1] = attack[0] + r.nextInt((int)attackRate*2) - (int)attackRate;
			
			// 防御
			defense[1] = defense[0] + r.nextInt((int)defenseRate*2) - (int)defenseRate;
			
			// 素早さ
			speed[1] = speed[0] + (int)speedRate;
			
			// HP
			HP[1] = attack[1]+ defense[1] + speed[1];
			MAX_HP[1] = HP[1];
			
			// Image name is c, then 1..23, an underscore, then 1..2.
			img[1] = "c" + String.valueOf(r.nextInt(23) + 1) + "_" + String.valueOf(r.nextInt(2)+1);
			// -1 marks the CPU in gameId, and ConnectResult would parse it as -1.
			gameId[1] = "-1";
		}
		
		
		@Override
		public void onConnectResult(String receiveData, int rescode,
				byte[] infodata) {
			// UDP results are only logged here.
			Log.d("log",receiveData);
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {}
		
		/**
		 * ゲーム画面描画処理
		 * 
		 * @param cv
		 */
		private void gameDraw(Canvas cv)
		{
			// Clears to opaque black before GraphMain draws. Any exception from drawing is caught,
			// so a failed frame does not end the loop.
			try
			{
				cv.drawARGB(255, 0, 0, 0);
				// メイン描画処理へ
				mGraphMain.draw(cv);
			}
			catch(Exception e){
			}
		}
		
		Thread mGameThread;
		
		public void gameExit()
		{
			// join waits at most 600 ms, so the thread may still be finishing its last pass when
			// the reference is dropped.
			mGameRunning = false;
			try { mGameThread.join(600); }
			catch(Exception e){}
			mGameThread = null;
		}
		
		/**
		 * ゲームプロセス
		 */
		private int mProcessCount;
		
		boolean dispResultTextFlag;		// 結果表示フラグ
		boolean dispMainTextFlag;		// メインテキスト表示フラグ
		boolean dispDialogFlag;			// ダイアログ表示フラグ
		boolean dispActionBarFlag;		// 行動値バー表示フラグ
		boolean noDeleteEnemyDataFlag;	// 敵のID廃棄しないフラグ
		float attackToAttackVal = 1.5f;			// 攻撃値変化値(攻撃・攻撃)
		float attackToDefenseVal = 0.25f;		// 攻撃値変化値(攻撃・防御)
		float attackToDodgeVal = 0.33f;			// 攻撃値変化値(攻撃・回避)
		float attackToSkillVal = 1.5f;			// 攻撃値変化値(攻撃・必殺を受けて)
		float largeHealSkillVal = 0.7f;			// 攻撃値変化値(大回復・攻撃を受けて)
		float skillToSkillVal = 1.5f;			// 攻撃値変化値(必殺・必殺)
		/**
		 * Set when a third defense in a row is capped at 2, which keeps a block logged by
		 * ProcessLogText from marking that stack for lowering.
		 */
		boolean noDownDefenseFlag[] = new boolean[MAX_PLAYER];// 防御低下なしフラグ
		/**
		 * Marks a stack that absorbed or blocked a hit this round. The end of the round lowers it
		 * by one for the local player and a CPU.
		 */
		boolean downDefenseFlag[] = new boolean[MAX_PLAYER];// 防御低下フラグ
		
		public void onGameResult(int result)
		{
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{	
			// タッチした時の処理
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				// タッチした場所の座標
				int _x = (int)event.getX();
				int _y = (int)event.getY();
				
				// Only finger-up events count. On the result screen a tap exits once gameEndFlag
				// is set.
				if(gameState == RESULT_STATE && gameEndFlag)
				{
					exitGame();
				}
				else
				{
					// Commands are taken only in COMMAND_STATE and only while battleResult is
					// still 0.
					if(battleResult == 0 && gameState == COMMAND_STATE)
					{
						// Outside the grace period that follows a peer commit, any pending choice
						// or commit on either side blocks new input.
						if(!selectedEnemyCommandFlag)
						{
							for(int i = 0; i < MAX_PLAYER; i++)
							{
								if(choice[i] != 0 || commandFlag[i] != 0)
								{
									return true;
								}
							}
						}
						
						
						// Buttons count only while the command row is shown. The hit test uses
						// strict comparisons, so a tap exactly on an edge misses.
						if(dispCommandFlag)
						{
							// 攻撃ボタン
							if(buttonPosX[0] < _x && buttonPosY[0] < _y && 
								buttonPosX[0] + BUTTON_SIZE_X > _x && 
								buttonPosY[0] + BUTTON_SIZE_Y > _y)
							{
								onTouchCommandButton(ATTACK);
							}
							
							// 防御ボタン
							if(buttonPosX[1] < _x && buttonPosY[1] < _y && 
									buttonPosX[1] + BUTTON_SIZE_X > _x && 
									buttonPosY[1] + BUTTON_SIZE_Y > _y)
							{
								onTouchCommandButton(DEFENSE);
							}
							
							// かわすボタン
							if(buttonPosX[2] < _x && buttonPosY[2] < _y && 
									buttonPosX[2] + BUTTON_SIZE_X > _x && 
									buttonPosY[2] + BUTTON_SIZE_Y > _y)
							{
								onTouchCommandButton(DODGE);
							}
							
							// 回復ボタン
							if(buttonPosX[3] < _x && buttonPosY[3] < _y && 
									buttonPosX[3] + BUTTON_SIZE_X > _x && 
									buttonPosY[3] + BUTTON_SIZE_Y > _y)
							{
								// Healing works at most three times per battle. healCount is
								// raised before the command is sent, and InitData resets it.
								if(healCount[0] < 3)
								{
									healCount[0]++;
									onTouchCommandButton(ITEM);
								}
							}
							
							// 溜めるボタン
							if(buttonPosX[4] < _x && buttonPosY[4] < _y && 
									buttonPosX[4] + BUTTON_SIZE_X > _x && 
									buttonPosY[4] + BUTTON_SIZE_Y > _y)
							{
								// CHARGE and SUMMON share one spot on screen (see InitButton), and
								// skillFlag decides which one the tap means.
								if(!skillFlag[PLAYER])
								{
									onTouchCommandButton(CHARGE);
								}
							}
							
							// 必殺ボタン
							if(buttonPosX[5] < _x && buttonPosY[5] < _y && 
									buttonPosX[5] + BUTTON_SIZE_X > _x && 
									buttonPosY[5] + BUTTON_SIZE_Y > _y)
							{
								if(skillFlag[PLAYER])
								{
									onTouchCommandButton(SUMMON);
								}
							}
							
							// The click sound plays for any tap while the buttons are shown, even
							// one that hits no button.
							mActivity.playSE(5);
							
						}
					}
				}
			}
			
			// Every event is consumed, including the ones ignored above.
			return true;
		}
		
		/**
		 * コマンドボタンを押したとき
		 * @param kind
		 */
		private void onTouchCommandButton(int kind)
		{
			// Records the choice and marks it committed (stage 1). Its damage is rolled through
			// InitReadyCommand.
			choice[PLAYER] = kind;
			commandFlag[PLAYER] = 1;
			connectDamage[PLAYER] = 0;
			
			InitReadyCommand();
			
			if(kind == SUMMON)
			{
				// Firing SUMMON empties the skill gauge, so run() must see it fill again before
				// the next one.
				skillCount[PLAYER] = 0;
				skillFlag[PLAYER] = false;
			}
		}
		
		private void InitReadyCommand()
		{
			waitCount = 0;
			// The value is rolled now, before the battle, so that the same number can go out to
			// the peer. battleConnectWait starts at 1 to begin COMMAND_STATE's post-commit count.
			connectDamage[PLAYER] = GetDamage(PLAYER);	// ダメージ計算
			
			battleConnectWait = 1;
			pushCommandFlag = true;
			dispCommandFlag = false;
			ableUseCommandTime = 0;
			selectedEnemyCommandFlag = false;
			for(int i = 0; i < MAX_PLAYER; i++)
			{
				dispActionBarFlag = false;
			}

		}
		
		/**
		 * Game thread body. While no dialog is up it advances the logic (unless frozen for sync),
		 * syncs with the peer and advances GraphMain, then updates gauges, effects and walking
		 * frames and draws one frame.
		 */
		@Override
		public void run() 
		{
			long pastTime;
			
			pastTime = System.nanoTime();
			mPrevFPSCountNS = pastTime;
			
			
			
			while (mGameRunning)
			{
				// 処理の実施
				if(!dispDialogFlag)
				{
					// stopProcessFlag freezes only the logic; sync, animation and drawing keep
					// running so the peer can catch up.
					if(!stopProcessFlag)
					{
						process();
						
						// Grace period: after the peer commits while our buttons are up, the
						// player has 60 passes to choose. After that a commit without an action is
						// made for them, with damage -1 and choice left at 0.
						if(selectedEnemyCommandFlag)
						{
							ableUseCommandTime++;
							
							if(ableUseCommandTime > 60)
							{
								commandFlag[PLAYER] = 1;
								connectDamage[PLAYER] = -1;
								ableUseCommandTime = 0;
								selectedEnemyCommandFlag = false;
							}
						}
						
						// The 120-second clock runs in every state after setup except the result.
						if(gameState > INIT_STATE && gameState != RESULT_STATE)
						{
							ProcessLimitTime();
						}
					}
					
	
					// Because && binds tighter than ||, sync is skipped during setup, after 30
					// passes of the result, and always in a CPU battle. The empty statement leaves
					// the else branch to do the work.
					if(gameState <= INIT_STATE || gameState == RESULT_STATE && waitCount > 30 || id[1] <= -1);
					else
					{
						ConnectMain();
					}
	
					mGraphMain.process();
				}
				
				
				for(int i = 0; i < MAX_PLAYER; i++)
				{
					// Once a gauge passes 1000 it is clamped and the skill unlocked. The blink
					// starts only for the player, and only on the pass that unlocks it.
					if(skillCount[i] > MAX_SKILL_COUNT)
					{
						skillCount[i] = MAX_SKILL_COUNT;
						
						if(!skillFlag[i])
						{
							skillFlag[i] = true;
							
							if(i == PLAYER)
							{
								dispSkillButtonEffFlag = true;
								dispSkillBarEffFlag = true;
							}
						}
					}
				}
				
				// スキルボタン点滅
				if(dispSkillButtonEffFlag)
				{
					dispSkillButtonEffCount++;
					
					// Each blink lasts 21 passes.
					if(dispSkillButtonEffCount > 20)
					{
						dispSkillButtonEffCount = 0;
						dispSkillButtonEffFlag = false;
					}
				}
				
				// スキルバー点滅
				if(dispSkillBarEffFlag)
				{
					dispSkillBarEffCount++;
					
					if(dispSkillBarEffCount > 20)
					{
						dispSkillBarEffCount = 0;
						dispSkillBarEffFlag = false;
					}
				}
				
				
				// The defense effect follows the state on every pass: it is visible while DEFENSE
				// is chosen or any stack remains.
				DispDefEffect();	// 防御エフェクト表示
				
				for(int i = 0; i <= 1; i++)
				{
					// This only alternates the walking frame; the position itself moves in
					// process().
					if(moveFlag[i] || returnMoveFlag[i] || dodgeMoveFlag[i])
					{
						MoveAnimChara(i);
					}
				}
				
				for(int j = 0; j < 3; j++)
				{
					if(shakeScreenFlag[j])
					{
						ShakeScreen(j);
					}
				}
				
				// 描画処理
				Canvas cv = mHolder.lockCanvas();
				
				// lockCanvas can return null, for example while the surface is gone, and the frame
				// is then skipped.
				if (mGameRunning && cv != null)
				{
					gameDraw(cv);
					mHolder.unlockCanvasAndPost(cv);
				}
			}
		}

		
		
		/**
		 * タイマーセット
		 */
		private void SetTimer()
		{
			// 10-second countdown while the buttons are up. The first pass (timerCount 0) takes
			// the start time, and later passes show the seconds left to two decimals, e.g. 3.456 s
			// elapsed shows 6.54.
			if(timerCount == 0)
			{
				preDate = new Date();
			}
			else
			{
				Date nowDate = new Date();

				long datetime1 = nowDate.getTime();
				long datetime2 = preDate.getTime();
				
				float second = 1000;
				float diffSecond = (float)((datetime1 - datetime2) /second);
				float commandTime = 10 - diffSecond;
				
				if(commandTime < 0)
				{
					
					// On expiry an ATTACK is forced if neither the enemy's choice nor our commit
					// exists yet, or if the player is inside the grace period after a peer commit.
					if(choice[ENEMY] == 0 && commandFlag[PLAYER] == 0)
					{
						onTouchCommandButton(ATTACK);
					}
					else if(selectedEnemyCommandFlag)
					{
						ableUseCommandTime = 0;
						selectedEnemyCommandFlag = false;
						onTouchCommandButton(ATTACK);
					}
					
					commandTime = 0;
				}
				
				// 小数点2桁まで取得
				String time = String.format("%.2f",commandTime);
				
				mGraphMain.SetTimerText(time);
			}
		}
		
		/**
		 * 制限時間
		 */
		private void ProcessLimitTime()
		{
			// limitTime 0 means the clock has not started; it starts at setup for a CPU battle and
			// at the first peer packet otherwise. For example, a start at 1000 s and now 1030 s
			// leave 90 s, and a value below 0 ends the battle as a time-up.
			if(limitTime == 0)
			{
				timeCount = 0;
			}
			else
			{
				long nowTime = System.currentTimeMillis()/1000;
				timeCount = END_BATTLE_TIME - (int)(nowTime - limitTime);

				if(timeCount < 0)
				{
					timeCount = 0;
					gameState = RESULT_STATE;
					waitCount = 0;
					timeUpFlag = true;
				}
			}
		}

		/**
		 * ゲームプロセス処理
		 */
		private void process()
		{
			int i;
			
			mProcessCount++;
			
			// Runs once per loop pass unless the logic is frozen; each case below is one state.
			switch(gameState)
			{
				case INIT_STATE:
					
					// INIT_STATE at waitCount 0. A CPU battle starts its clock and jumps to 20. A
					// peer battle sends the set-time request, and waitCount then climbs only after
					// its reply sets deleteMyDataFlag.
					if(waitCount == 0)
					{
						if(id[1] == -1)
						{
							limitTime = (int)(System.currentTimeMillis()/1000);

							waitCount = 20;
							break;
						}
						else
						{
							SetConnectTime();
						}
					}
					else if(waitCount == 20)
					{
						// キャラクタ読み込み処理
						
						for(i = 0; i < MAX_PLAYER; i++)
						{
							// A null or empty image name stops setup for this pass.
							if(img[i] == null)
							{
								// エラーが発生
								receiveText = "画像読み込みエラー";
								return;
							}
							else if(img[i].equals(""))
							{
								// 画像名が未入力
								return;
							}
							
							mGraphMain.LoadCharacter(i, img[i]);
							mGraphMain.LoadDeadChara(i);
							mGraphMain.LoadMonster(i, monsterImg[i]);
							
							////////////////////行動力初期化//////////////////////////
							
							float maxTemp = (float)(speed[0] + speed[1]);
							// Example: speeds 60 and 40 give shares 0.6 and 0.4, so gains of 60
							// and 40 per pass. A share of 0.8 would be capped to 0.7, giving 70.
							float rate =  speed[i] / maxTemp;
							
							
							if(rate < 0.3f)
							{
								rate = 0.3f;
							}
							else if(rate > 0.7f)
							{
								rate = 0.7f;
							}
							
														
							plusActionVal[i] = MAX_PLUS_ACTION_VAL*rate;
							
							waitCount = 1;
						}
						
						// CPU戦の場合
						if(id[1] == -1)
						{
							// A CPU battle needs no connection and goes straight to commands.
							waitCount = 0;
							gameState = COMMAND_STATE;
							
							firstActionFlag = true;
							break;
						}
						
						// 接続種類
						int connectKind = -1;
						// Peer setup: register our id and LAN address with the server over UDP,
						// then poll over HTTP for the peer's data.
						mLocalHost = new Localhost(this);

						// ローカルIP取得
						try {
							// If reading the local address throws, localIp[0] keeps its previous
							// value, which is empty after InitData.
							localIp[0] = mLocalHost.getIPAddress();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						
						mConnectUDP = new ConnectUDP(this,this);
						String dataString = new StringBuilder(String.valueOf(String.valueOf(id[0]))).append(",").append(localIp[0]).append(",")
												.toString();
						// This registration send passes -1 as its kind, while ConnectMain's sync
						// sends pass 0.
						mConnectUDP.SendData(dataString,ExApplication.serverIp("203.0.113.17"),55555,connectKind);
						
						// 21 starts the polling cycle below.
						waitCount = 21;// 接続がうまくつながるまで待つ
					}
					
					
					// Polling: after the set-time reply, waitCount climbs each pass, and at 42 a
					// connection request goes out and the counter drops back to 21. Requests are
					// therefore 21 passes apart, and receiveIpFlag keeps them from overlapping.
					if(!ipData[1].equals(""))
					{
						compActionConnectFlag = true;
					}
					else
					{
						if(deleteMyDataFlag)
						{
							waitCount++;
						}
						
						if(waitCount > 41 && !receiveIpFlag)
						{
							waitCount = 21;
							
							GetIPData();
							
							receiveIpFlag = true;
						}
						
						// A zero port from the server triggers a fresh registration and allows the
						// next poll.
						if(reSendFlag)
						{
							mConnectUDP = new ConnectUDP(this,this);
							String dataString = new StringBuilder(String.valueOf(String.valueOf(id[0]))).append(",").append(localIp[0]).append(",")
													.toString();
							mConnectUDP.SendData(dataString,ExApplication.serverIp("203.0.113.17"),55555,-1);
							
							reSendFlag = false;
							receiveIpFlag = false;
						}
					}
					
					// 接続完了
					if(compActionConnectFlag)
					{
						compActionConnectFlag = false;

						waitCount = 0;
						gameState = COMMAND_STATE;
						
						firstActionFlag = true;

						// Ports are saved now because ConnectMain's check mode later overwrites
						// portNum[1].
						savePortNum[0] = portNum[0];
						savePortNum[1] = portNum[1];
					}
					
					break;
				case COMMAND_STATE:
					
					// In a peer battle nothing runs until the first peer packet arrives. Nothing
					// runs either while our round is finished (stage 3) and waiting for
					// ReceiveMain.
					if(connectNum[1] == 0 && id[1] > 0 || commandFlag[PLAYER] == 3)
					{
						break;
					}
					
					// Gauges fill, and the CPU decides, only until the enemy commits and while no
					// sync send is in flight.
					if(commandFlag[ENEMY] == 0 && !connectingFlag)
					{
						ProcessActionVal();
						if(id[1] == -1) mCPU.CPUActionAI();								// CPUの行動処理
					}
					
					waitCount++;
					
					if(pushCommandFlag)
					{
						int wait = battleConnectWait %20;
						
						// Counts passes since the player's commit.
						battleConnectWait++;
						
						// A CPU commits as soon as its gauge is below the player's maximum, and in
						// any case 30 passes after the player's commit.
						if(id[1] == -1)
						{
							if(actionVal[1] < MAX_ACTION_VAL[0])
							{
								commandFlag[1] = 1;
								battleConnectWait= 0;
							}
						}
						
						if(battleConnectWait > 30)
						{
							battleConnectWait = 0;
							
							if(id[1] == -1)
							{
								commandFlag[1] = 1;
							}
							
							
						}
						
						// コマンド確定フラグ
						if(commandFlag[ENEMY] == 1 || choice[ENEMY] > 0)
						{
							// The enemy's command is known, so the battle is armed. A player
							// DEFENSE adds a stack (at most 2, and a capped stack is protected
							// from lowering), and an enemy defense or heal sets the stack straight
							// to 2. An enemy special clears any stack unless the player heals or
							// dodges.
							battleConnectWait= 0;
							pushCommandFlag = false;
							battleStartFlag = true;
							
							if(choice[PLAYER] == DEFENSE)
							{
								defenseFlag[PLAYER]++;
								
								dispEffectFlag[PLAYER][EFFECT_DEF] = true;
								
								if(defenseFlag[PLAYER] > 2)
								{
									defenseFlag[PLAYER] = 2;
									noDownDefenseFlag[PLAYER] = true;
								}
								
								if(choice[ENEMY] == DEFENSE || choice[ENEMY] == ITEM)
								{
									defenseFlag[PLAYER] = 2;
								}
							}
							
							if((choice[ENEMY] == ATTACK || choice[ENEMY] == SUMMON ||
									choice[ENEMY] == SKILL) && choice[PLAYER] != ITEM && choice[PLAYER] != DODGE)
							{
								if(choice[ENEMY] == SUMMON ||
										choice[ENEMY] == SKILL)
								{
									defenseFlag[PLAYER] = 0;
									dispEffectFlag[PLAYER][EFFECT_DEF] = false;
								}
							}
						}
						
					}
					else if(dispCommandFlag)
					{
						// カウントダウンタイマーセット
						SetTimer();
						
						timerCount++;
					}
					
					// The battle starts once the enemy's command is in and ours is settled, or
					// once battleStartFlag was armed, on this pass or an earlier one.
					if((choice[ENEMY] != 0 && !pushCommandFlag && commandFlag[ENEMY] == 1 && !selectedEnemyCommandFlag) || battleStartFlag)
					{
						
						// battleResult stays 0 (WIN) during play, so this branch starts the
						// battle; any other value goes straight to the result.
						if(battleResult == WIN)
						{
							battleStartFlag = false;
							
							for(i = 0; i < MAX_PLAYER; i++)
							{
								// -1 (a commit without an action) becomes 0 damage. For ITEM the
								// rolled value moves to connectHeal because it is a heal amount.
								if(connectDamage[i] == -1)
								{
									connectDamage[i] = 0;
								}
								
								if(choice[i] == ITEM)
								{
									connectHeal[i] = connectDamage[i];
									connectDamage[i] = 0;
								}
							}
							
							battleConnectWait = 0;
							dispCommandFlag = false;
							dispActionBarFlag = false;
							timerCount = 0;
							gameState = BATTLE_STATE;
							// The simultaneous-action line is logged only when both sides chose
							// something.
							if(choice[PLAYER] != 0 && choice[ENEMY] != 0)
							{
								if(logNum == MAX_LOG_NUM)
								{
									MarshalLogText();
								}
								
								logText[logNum][0] = "同時に行動した！";
								
								// 英語
								if(mActivity.lang.equals("en")){
									logText[logNum][0] = "Simultaneous action!";
								}
								
								logNum++;
							}
							
							waitCount = 0;
							endBattleFlag = false;
							
							
							ableUseCommandTime = 0;
							selectedEnemyCommandFlag = false;
							compBattleAnimeFlag = false;
							endBattleFlag = false;
							
							// An acting enemy's gauge restarts at one pass's gain through the
							// override, and -1 leaves a non-acting enemy's gauge alone.
							// ProcessLogText may later raise the override to 1500 or 2990.
							if(choice[ENEMY] != 0)
							{
								healActionVal[ENEMY] = plusActionVal[ENEMY];
								
								if(choice[ENEMY] == DEFENSE)
								{
									defenseFlag[ENEMY]++;
									
									if(defenseFlag[ENEMY] > 2)
									{
										defenseFlag[ENEMY] = 2;
										noDownDefenseFlag[ENEMY] = true;
									}
									
									if(choice[PLAYER] == DEFENSE || choice[PLAYER] == ITEM)
									{
										defenseFlag[ENEMY] = 2;
									}
									
									if(choice[PLAYER] == SUMMON || choice[PLAYER] == SKILL)
									{
										defenseFlag[ENEMY] = 0;
									}
								}
							}
							else
							{
								healActionVal[ENEMY] = -1;
							}
						}
						else if(battleResult != WIN)
						{
							gameState = RESULT_STATE;
							waitCount = 0;
							timeCount = 0;
						}						
					}
					break;
					
				case BATTLE_STATE:
					
					// Battle timeline in waitCount: at 0 command texts show and the walk, summon
					// or dodge step starts; at 10 heals land; at 12 hits land; at 30 non-attackers
					// log; after 30 walkers turn back; at 60 the round ends if the player neither
					// attacked nor dodged.
					for(i = 0; i <= 1; i++)
					{
						if(moveFlag[i] || returnMoveFlag[i] || dodgeMoveFlag[i])
						{
							MoveUnitToEnemy(i);
						}
						
						// After 30 the attack frame is cleared and an arrived walker starts home.
						if(waitCount > 30)
						{
							battleAnimeNum[i] = -1;
							
							
							if(compMoveFlag[i])
							{
								returnMoveFlag[i] = true;	// 移動を始める
								compMoveFlag[i] = false;
								
							}
						}
						
						int enemyNum = PLAYER;
						
						if(i == PLAYER)
						{
							enemyNum = ENEMY;
						}
						
						if(compMoveFlag[i])
						{
							// ダメージ表示
							
							if(waitCount == 12 && !compCalcDamageFlag[i])
							{
								
								// For a side that walked, the damage and its log lines are applied
								// once, at 12. The attack effect hides 10 passes later.
								CallcDamage(i);
								
								compCalcDamageFlag[i] = true;
								
								unDispAtkEffectCount[i] = waitCount + 10;
								
								if(!compLogTextFlag[i])
								{
									ProcessLogText(i,enemyNum);
									compLogTextFlag[i] = true;
								}
							}
							
							// 攻撃アニメーション
							if(waitCount >= 12 && choice[i] == ATTACK)
							{
								// Attack frames: 12 gives 0, 18 gives 1, 24 and later give 2. For
								// example, waitCount 20 gives 20/6-2 = 1.
								battleAnimeNum[i] = (waitCount / 6) - 2;
								
								if(battleAnimeNum[i] < 0)
								{
									battleAnimeNum[i] = 0;
								}
								else if(battleAnimeNum[i] > 2)
								{
									battleAnimeNum[i] = 2;
								}
							}
						}
						else
						{
							if(waitCount == 10)
							{
								
								
								// The heal lands at 10, before any hit at 12.
								if(choice[i] == ITEM)
								{	
									CallcHeal(i);
								}
							}
							else if(waitCount == 12 && !compCalcDamageFlag[i])
							{
								// Specials, which do not walk, also hit at 12.
								if(choice[i] == SKILL || choice[i] == SUMMON)
								{
									
									CallcDamage(i);
									
									unDispAtkEffectCount[i] = waitCount + 10;
									
									compCalcDamageFlag[i] = true;
								}
								
								// CHARGE gains 500, plus 200 when the opponent also acted, unless
								// the opponent used a special (6 or 7). In a peer battle only the
								// local side's gauge changes here.
								if(choice[enemyNum] != 6 && choice[enemyNum] != 7)
								{
									if(choice[i] == CHARGE)
									{
										if(i == PLAYER || (id[1] == -1 &&i == ENEMY))
										{
											skillCount[i] += 500;// 溜めのコスト
											
											if(choice[enemyNum]!= 0)
											{
												skillCount[i] += 200;// ボーナス加算
											}
										}
										
										mActivity.playSE(3);
										
										compCalcDamageFlag[i] = true;
									}
								}								
							}
						}
												
						if(moveMobFlag[i])
						{
							MoveMonster(i);
						}

					}
					
					

					// テキスト書き込み処理
					for(i = 0; i < MAX_PLAYER; i++)
					{
						
						// At 0 each side's command text is shown and its movement begins.
						if(waitCount == 0)
						{
							SetComandText(i);
							
							dispCommandTextFlag[i] = true;
							
							// 攻撃アニメーションが入るときはこちらで処理
							if(choice[i] == ATTACK)
							{
								moveFlag[i] = true;
							}
							else if(choice[i] == SUMMON)
							{
								dispMobFlag[i] = true;// モンスター出現
								moveMobFlag[i] = true;
								
								
								mActivity.playSE(1);
							}
							else if(choice[i] == DODGE)
							{
								// CheckDodge marks every side that chose DODGE as successful and
								// starts its step back.
								CheckDodge();	// 回避処理

								mActivity.playSE(2);
							}
						}
						
						
					}
					
					waitCount++;
					
					for(i = 0; i < MAX_PLAYER; i++)
					{
						// エフェクト非表示
						if(waitCount == unDispAtkEffectCount[i] && unDispAtkEffectCount[i] != 0)
						{
							dispEffectFlag[i][EFFECT_ATK] = false;
						}
					}
					
					// 必要な戦闘アニメが完了したとき
					if(compBattleAnimeFlag)
					{
						// Reaching home at the end of the return walk (in MoveUnitToEnemy) ends
						// the round on this check.
						compBattleAnimeFlag = false;
						endBattleFlag = true;
					}
					
					for(i = 0; i < MAX_PLAYER; i++)
					{
						if(choice[i] != ATTACK)
						{
							int enemyNum = PLAYER;
							
							if(i == PLAYER)
							{
								enemyNum = ENEMY;
							}

							// Non-attackers log at 30; attackers log at their hit.
							if(waitCount == 30 && !compLogTextFlag[i])
							{
								ProcessLogText(i,enemyNum);
								compLogTextFlag[i] = true;
							}
						}
					}
					
					if(choice[PLAYER] != ATTACK && choice[PLAYER] != DODGE)
					{
						if(waitCount == 60)
						{
							endBattleFlag = true;
						}
					}
					
					// 全アニメーション終了
					if(endBattleFlag)
					{
						// Round end: clear the per-round state, zero the gauge of each side that
						// acted, and lower any defense stack that absorbed a hit.
						compActionConnectFlag = false;
						getConnectFlag = false;
						compSendFlag = false;
						compConnectFlag = false;
						compBattleAnimeFlag = false;
						endBattleFlag = false;
						gameState = COMMAND_STATE;
						waitCount = 0;
						timerCount = 0;
						
						for(i = 0; i < MAX_PLAYER; i++)	// 0:ユーザ自分,1:相手(CPU含む)
						{
							// 行動した場合は行動値リセット
							if(choice[i] != 0)
							{
								actionVal[i] = 0.0f;
							}
							
							dispDamageFlag[i] = false;
							dispHealFlag[i] = false;
							dispCommandTextFlag[i] = false;
							successDodgeFlag[i] = false;
							moveFlag[i] = false;
							returnMoveFlag[i] = false;
							dodgeMoveFlag[i] = false;
							moveMobFlag[i] = false;
							// Stage 3 marks the round as done. In a peer battle ReceiveMain resets
							// the player's stage once the peer is done too, while a CPU battle
							// resets both sides just below.
							commandFlag[i] = 3;
							compCalcDamageFlag[i] = false;
							unDispAtkEffectCount[i] = 0;
							compLogTextFlag[i] = false;
							
							noDownDefenseFlag[i] = false;

							animeNum[i] = STAND_ANIM_NUM[i];
							
							if(downDefenseFlag[i])
							{
								// Stacks are lowered only for the local player and a CPU; a peer's
								// stack arrives in its packets.
								if(i == 0 || (i == 1 && id[1] == -1))
								{
									defenseFlag[i]--;
									
									if(defenseFlag[i] == 0)
									{
										dispEffectFlag[i][EFFECT_DEF] = false;
									}
									
									downDefenseFlag[i] = false;
								}
							}
							
							// A CPU battle checks for a knock-out here, and a peer battle does so
							// in ReceiveMain.
							if(id[1] == -1)
							{
								if(HP[i] <= 0)
								{
									gameState = RESULT_STATE;
								}
								
								commandFlag[i] = 0;
								choice[i] = 0;
								connectDamage[i] = 0;
								connectHeal[i] = 0;
							}
							
						}// for END
						
						// The last written row gets the end-of-round mark.
						if(logNum > 0)
						{
							logTextEndLineFlag[logNum-1] = true;
						}
						
						for(i = 0; i < MAX_PLAYER; i++)
						{
							dispEffectFlag[i][EFFECT_ATK] = false;
						}
						
						// The enemy's choice and amounts are cleared in both kinds of battle, so
						// the next packet or CPU decision fills them fresh.
						choice[1] = 0;
						connectDamage[1] = 0;
						connectHeal[1] = 0;
						dispActionBarFlag = true;
						noChangeDefenseFlag = false;
						
						// A peer battle freezes here until ReceiveMain sees the peer finish the
						// same round.
						if(id[1] > -1)
						{
							stopProcessFlag = true;
						}
					}
					
					
					break;
				case RESULT_STATE:
					// Result state: at 0 the outcome is decided and reported once, at 20 our
					// record is deleted, after 40 the time-up banner hides, and past 150 the
					// counter loops back to 60, restoring the music volume each time.
					if(waitCount == 0)
					{
						dispCommandFlag = false;
						dispActionBarFlag = false;
						
						battleResult = CheckResult();
						
						if(connectErrorFlag)
						{
							// A lost peer counts as a win for this side.
							battleResult = WIN;
						}
						
						timeCount = 0;
						
						// A choice of -1 in our next packets tells the peer that the battle is
						// over.
						choice[PLAYER] = -1;
						
						// Guarded so that the report, the sounds and the volume change happen once
						// even if waitCount returns to 0.
						if(!sendResultFlag[0])
						{
							ConnectResult(0);
							
							sendResultFlag[PLAYER] = true;
							
							mActivity.mBGMPlayer.setVolume(0.3f, 0.3f);
							
							if(battleResult == WIN)
							{
								mActivity.playSE(4);
							}
							else if(battleResult == LOSE)
							{
								mActivity.playSE(7);
							}
							
							drawResult = battleResult;
						}
					}
					
					if(waitCount == 20)
					{
						ConnectDelete(0);	// 対戦終了処理
					}
					
					waitCount++;
					
					if(waitCount > 40)
					{
						timeUpFlag = false;
					}
						
					// The loop keeps the counter between 60 and 150, so the steps at 0 and 20
					// never repeat.
					if(waitCount > 150)
					{
						waitCount = 60;
						
						mActivity.mBGMPlayer.setVolume(1, 1);
					}
					
					break;
			}
		}
		
		private void ConnectMain()
		{
			String tempIp = ipData[1];
			
			// Peers behind the same public address talk over their LAN addresses.
			if(ipData[1].equals(ipData[0]))
			{
				tempIp = localIp[1];
			}

			// Packet fields in order: result, defense stack, command stage, choice, damage, gauge,
			// our sequence number, each followed by a comma, and ReceiveMain reads the same order.
			// Example: 0,1,1,1,240,3000.0,7,
			String sendData = new StringBuilder(String.valueOf(String.valueOf(gameResult))).append(",").append(String.valueOf(defenseFlag[PLAYER])).append(",").append(String.valueOf(commandFlag[PLAYER])).append(",").append(String.valueOf(choice[PLAYER]))
			.append(",").append(String.valueOf(connectDamage[PLAYER])).append(",").append(String.valueOf(actionVal[PLAYER])).append(",").append(String.valueOf(connectNum[0])).append(",")
			.toString();

			// A new packet goes out only when the previous one is no longer marked in flight.
			if(!connectingFlag)
			{
				connectErrorCount = 0;
				
				if(checkConnectFlag)
				{
					String bufMYData = ipData[0];

					if(ipData[1].equals(ipData[0]))
					{
						bufMYData = localIp[0];
					}
					
					// Check mode replaces the packet with check and our port, sent to the server
					// on port 55555. ReceiveMain treats the server's ok answer as the peer being
					// gone.
					sendData = "check" + "," + String.valueOf(portNum[0]) + ",";
					
					tempIp = ExApplication.serverIp("203.0.113.17");
					portNum[1] = 55555;
				}
				
				mConnectUDP = new ConnectUDP(this,this);
				mConnectUDP.SendData(sendData, tempIp, portNum[1], 0);
				connectingFlag = true;
				
				errorCount++;
				
				// Over 28 unanswered sends switch to check mode. Over 32 give up: into a CPU
				// battle if the peer never answered, otherwise into the result.
				if(errorCount > 28 && gameState != RESULT_STATE)
				{
					checkConnectFlag = true;
					
					if(errorCount > 32)
					{
						if(connectNum[1] == 0)
						{
							// 相手と一度もつながらなかったのでCPU戦に切り替え
							connectEndFlag = false;

							waitCount = 0;
							id[1] = -1;
							gameState = INIT_STATE;
							
							InitCPUStatus();
	
							errorCount = 0;
							checkConnectFlag = false;
							stopProcessFlag = false;
							
							return;
						}
						else
						{
							gameState = RESULT_STATE;
							// Starting the result at 100 skips the steps at 0 and 20 (report and
							// delete), and gameEndFlag lets a tap exit at once.
							waitCount = 100;
							connectEndFlag = true;
							gameEndFlag = true;
						}
					}
				}
			}
				
			// Three calls without the peer catching up freeze process(). The counter is parked at
			// 4 until ReceiveMain resets it.
			samePeriodCount++;
			if(samePeriodCount >= 3)
			{
				stopProcessFlag = true;
				samePeriodCount = 4;
			}
			
			connectErrorCount++;
			
			// A send still marked in flight after 80 more calls is dropped, so the next call can
			// send again.
			if(connectErrorCount > 80)
			{
				connectErrorCount = 0;
				connectingFlag = false;
			}
			
			// The result screen must keep running, so the freeze is lifted there.
			if(gameState == RESULT_STATE)
			{
				stopProcessFlag = false;
			}
		}
		
		/**
		 * Handles one comma-separated text: either the server's check answer starting with ok, or
		 * a peer packet built by ConnectMain. Fields are parsed without checks, so a short or
		 * malformed packet throws.
		 */
		public void ReceiveMain(String dataText)
		{
			String[] temp = dataText.split(",");
			
			if(temp[0].equals("ok"))
			{
				// An ok answer while no peer packet was ever seen switches to a CPU battle. After
				// some exchange it ends the battle as a connection loss.
				if(connectNum[1] == 0)
				{
					connectEndFlag = false;
	
					waitCount = 0;
					id[1] = -1;
					gameState = INIT_STATE;
					
					InitCPUStatus();
					
					errorCount = 0;
					checkConnectFlag = false;
					stopProcessFlag = false;
				}
				else if(gameState != RESULT_STATE)
				{
					gameState = RESULT_STATE;
					waitCount = 0;
					timeCount = 0;
					
					connectErrorFlag = true;
				}
			}
			else
			{
				int tempResult = Integer.parseInt(temp[0]);
				defenseFlag[ENEMY] = Integer.parseInt(temp[1]);
				commandFlag[ENEMY] = Integer.parseInt(temp[2]);
				choice[ENEMY] = Integer.parseInt(temp[3]);
				
				// The peer's damage is taken once per round: only while our copy is empty and
				// neither side has finished the round.
				if(connectDamage[ENEMY] == 0 && commandFlag[0] != 3 && commandFlag[1] != 3)
				{
					connectDamage[ENEMY] = Integer.parseInt(temp[4]);
				}
				
				actionVal[ENEMY] = Float.parseFloat(temp[5]);

				// The battle ends on a nonzero peer result or a peer choice of -1.
				if((tempResult == 0 && choice[ENEMY] != -1) || gameState == RESULT_STATE);
				else
				{
					gameState = RESULT_STATE;
					waitCount = 0;
					timeCount = 0;
				}
				
				connectNum[ENEMY] = Integer.parseInt(temp[6]);
				
				// The first peer packet (sequence 1) starts the 120-second clock.
				if(connectNum[1] == 1)
				{
					limitTime = (int)(System.currentTimeMillis()/1000);
				}
				
				// Lockstep: ours advances only when the peer's number has reached it, so ours 5
				// and theirs 5 makes ours 6, while theirs 4 leaves ours at 5. Progress also
				// unfreezes play unless our round is finished, and it clears errorCount.
				if(connectNum[ENEMY] >= connectNum[PLAYER])
				{
					connectNum[PLAYER] += 1;
					
					if(commandFlag[PLAYER] != 3)
					{
						stopProcessFlag = false;
						samePeriodCount = 0;
					}

					
					errorCount = 0;
				}
				
				
				// The peer committed but we have not. With our buttons hidden (gauge not full) a
				// commit without an action is made at once; with the buttons up the grace period
				// starts.
				if(choice[ENEMY] != 0 && choice[PLAYER] == 0 && commandFlag[ENEMY] == 1 && connectDamage[PLAYER] == 0 && !selectedEnemyCommandFlag && commandFlag[PLAYER] == 0)
				{
					if(!dispCommandFlag)
					{
						commandFlag[PLAYER] = 1;
						connectDamage[PLAYER] = -1;
					}
					else
					{
						selectedEnemyCommandFlag = true;
						ableUseCommandTime = 0;
					}
				}
				
				// 双方の行動が終わったらコマンド状態をリセットし進行を再開
				if(commandFlag[PLAYER] == 3 && stopProcessFlag)
				{
					// Both rounds are finished (peer stage 0 or 3). Our command is reset, play
					// unfreezes, and the battle ends if either side's HP is gone.
					if(commandFlag[ENEMY] == 0 || commandFlag[ENEMY] == 3)
					{
						stopProcessFlag = false;
						commandFlag[PLAYER] = 0;
						samePeriodCount = 0;
						
						choice[PLAYER] = 0;
						connectDamage[PLAYER] = 0;
						connectHeal[PLAYER] = 0;
						
						for(int i = 0; i < MAX_PLAYER; i++)	// 0:ユーザ自分,1:相手(CPU含む)
						{
							if(HP[i] <= 0)
							{
								gameState = RESULT_STATE;
							}
						}
					}
				}

				if(gameState == RESULT_STATE)
				{
					stopProcessFlag = false;
				}
				
			}
		}
		
		/**
		 * ログテキスト処理
		 * @param userNum	ユーザ番号
		 * @param enemyNum	相手番号
		 */
		private void ProcessLogText(int userNum, int enemyNum)
		{
			// Writes the narration for one side's action against the opponent's, then a damage
			// line. The damage here is derived from connectDamage with the same multipliers
			// CallcDamage uses, only for the text, and HP is not touched. Branches without a hit
			// return early.
			int damage = connectDamage[userNum];
			
			// 通常攻撃
			if(choice[userNum] == ATTACK)
			{
				// ユーザ
				if(logNum == MAX_LOG_NUM)
				{
					// Each row write is preceded by this check, so the row index never reaches
					// MAX_LOG_NUM.
					MarshalLogText();
				}
				
				logText[logNum][0] = name[userNum];
				logText[logNum][1] = "は攻撃した";
				
				// 英語
				if(mActivity.lang.equals("en")){
					logText[logNum][1] = " attacked.";									
				}
				
				// ユーザ色
				if(userNum == PLAYER)
				{
					logTextColor[logNum][0] = PLAYER_COLOR;
				}
				// 敵色
				else
				{
					logTextColor[logNum][0] = ENEMY_COLOR;
				}
				logNum++;
				
				// 敵が攻撃の場合
				if(choice[enemyNum] == ATTACK)
				{
					// Attack against attack is 1.5 times, so 200 rolled becomes 300, and then 150
					// if the target still has a stack. Only the player's pass prints the 1.5-times
					// line, so it appears once.
					damage = (int)(damage * attackToAttackVal);
					
					if(userNum == PLAYER)
					{
						if(logNum == MAX_LOG_NUM)
						{
							MarshalLogText();
						}
						logText[logNum][0] = "通常の1.5倍ダメージ！";
						
						// 英語
						if(mActivity.lang.equals("en")){
							logText[logNum][0] = "damage is 1.5 times higher than normal.";
						}
						
						logNum++;
					}

					// 防御効果有効
					if(defenseFlag[enemyNum] > 0)
					{
						damage /= 2;
						
						// ログテキスト加算
						if(logNum == MAX_LOG_NUM)
						{
							MarshalLogText();
						}
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = "の防御効果によりダメージが半減した";
						
						// 敵
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
						
						// 英語
						if(mActivity.lang.equals("en")){
							logText[logNum][0] = "as a result of ";
							logText[logNum][1] = name[enemyNum];
							logText[logNum][2] = "'s defensive effect, damage was down by half.";
							logTextColor[logNum][0] = android.graphics.Color.WHITE;
							
							if(enemyNum == PLAYER)
							{
								logTextColor[logNum][1] = PLAYER_COLOR;
							}
							else
							{
								logTextColor[logNum][1] = ENEMY_COLOR;
							}
						}
						
						logNum++;
						
						// 防御表示フラグ
						downDefenseFlag[enemyNum] = true;
					}
				}
				// 敵が防御
				else if(choice[enemyNum] == DEFENSE)
				{
					// Against DEFENSE the hit is halved, and the two lines report the defender's
					// gains. For the enemy side the gauge override is set to 1500, half of the
					// 3000 maximum.
					damage /= 2;
					
					
					// 攻撃効果加算
					// ログテキスト加算
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "攻撃を防ぎ、";
					logText[logNum][1] = name[enemyNum] ;
					logText[logNum][2] = "の必殺ゲージが";
					logText[logNum][3] = "25%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 敵
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = " defended attack and charged SP power gauge by ";
						logText[logNum][2] = "25%";
						logText[logNum][3] = "";
						logText[logNum][4] = "";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						logTextColor[logNum][3] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
					
					logNum++;
					
					// ログテキスト加算
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "攻撃を防ぎ、";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の行動力が";
					logText[logNum][3] = "50%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 敵
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = " defended attack and charged turn gauge by ";
						logText[logNum][2] = "50%";
						logText[logNum][3] = "";
						logText[logNum][4] = "";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						logTextColor[logNum][3] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
									
					logNum++;
					
					// A stack capped this round is not marked for lowering.
					if(!noDownDefenseFlag[enemyNum])
					{
						// 防御表示フラグ
						downDefenseFlag[enemyNum] = true;
					}
					
					if(enemyNum == 1)
					{
						healActionVal[1] = 1500;
					}
				}
				// 敵が避ける
				else if(choice[enemyNum] == DODGE)
				{
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "攻撃をかわし、";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の必殺ゲージが";
					logText[logNum][3] = "30%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 敵
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = " evaded attack and charged SP power gauge by ";
						logText[logNum][2] = "30%";
						logText[logNum][3] = "";
						logText[logNum][4] = "";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						logTextColor[logNum][3] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
					
					logNum++;
					
					// ログテキスト加算
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "攻撃をかわし、";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の行動力が";
					logText[logNum][3] = "50%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 敵
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = " evaded attack and charged turn gauge by ";
						logText[logNum][2] = "50%";
						logText[logNum][3] = "";
						logText[logNum][4] = "";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						logTextColor[logNum][3] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
					logNum++;
					
					if(enemyNum == 1)
					{
						healActionVal[1] = 1500;
					}

					// A successful dodge skips the damage line and the hit sound.
					if(successDodgeFlag[enemyNum])return;
				}
				// 敵が溜める
				else if(choice[enemyNum] == CHARGE)
				{
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "攻撃を受け";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の必殺ゲージが";
					logText[logNum][3] = "70%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 敵
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = " was attacked and charged SP power gauge by ";
						logText[logNum][2] = "70%";
						logText[logNum][3] = "";
						logText[logNum][4] = "";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						logTextColor[logNum][3] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
					logNum++;
					
					
					// 防御効果有効
					if(defenseFlag[enemyNum] > 0)
					{
						damage /= 2;
						
						// ログテキスト加算
						if(logNum == MAX_LOG_NUM)
						{
							MarshalLogText();
						}
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = "の防御効果によりダメージが半減した";
						
						// 敵
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
						
						// 英語
						if(mActivity.lang.equals("en")){
							logText[logNum][0] = "as a result of ";
							logText[logNum][1] = name[enemyNum];
							logText[logNum][2] = "'s defensive effect, damage was down by half.";
							logTextColor[logNum][0] = android.graphics.Color.WHITE;
							
							if(enemyNum == PLAYER)
							{
								logTextColor[logNum][1] = PLAYER_COLOR;
							}
							else
							{
								logTextColor[logNum][1] = ENEMY_COLOR;
							}
						}
						
						logNum++;
						
						// 防御表示フラグ
						downDefenseFlag[enemyNum] = true;
					}
				}
				else if(choice[enemyNum] == ITEM || choice[enemyNum] == SUMMON)
				{
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					// A heal or special by the target cancels a normal attack, so there is no
					// damage line.
					logText[logNum][0] = name[userNum];
					logText[logNum][1] = "の攻撃が無効化された";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][1] = "'s attack was invalidated.";
					}
					
					// ユーザ色
					if(userNum == PLAYER)
					{
						logTextColor[logNum][0] = PLAYER_COLOR;
					}
					// 敵色
					else
					{
						logTextColor[logNum][0] = ENEMY_COLOR;
					}
					logNum++;
					
					return;
				}
				// 相手が何もしていないが防御効果が残っているとき
				else if(choice[enemyNum] == 0 && defenseFlag[enemyNum] > 0)
				{
					// A stack left from an earlier round still halves the hit when the target does
					// nothing.
					damage /= 2;
						
						// ログテキスト加算
						if(logNum == MAX_LOG_NUM)
						{
							MarshalLogText();
						}
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = "の防御効果によりダメージが半減した";
						
						// 敵
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
						
						// 英語
						if(mActivity.lang.equals("en")){
							logText[logNum][0] = "as a result of ";
							logText[logNum][1] = name[enemyNum];
							logText[logNum][2] = "'s defensive effect, damage was down by half.";
							logTextColor[logNum][0] = android.graphics.Color.WHITE;
							
							if(enemyNum == PLAYER)
							{
								logTextColor[logNum][1] = PLAYER_COLOR;
							}
							else
							{
								logTextColor[logNum][1] = ENEMY_COLOR;
							}
						}
						
						logNum++;
						
						// 防御表示フラグ
						downDefenseFlag[enemyNum] = true;
				}
				
				// Hit sound for every normal attack that reaches the damage line.
				mActivity.playSE(0);
			}
			// 防御
			else if(choice[userNum] == DEFENSE)
			{
				// 相手が必殺でないとき
				if(choice[enemyNum] != SUMMON)
				{
					// Against a special, the defense line is written by the special's branch
					// instead, so that it comes before the special's own line.
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = name[userNum];
					logText[logNum][1] = "は防御した";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][1] = " defended.";
					}
					
					// ユーザ色
					if(userNum == PLAYER)
					{
						logTextColor[logNum][0] = PLAYER_COLOR;
					}
					// 敵色
					else
					{
						logTextColor[logNum][0] = ENEMY_COLOR;
					}
					logNum++;
					
				}
				
				// 二人とも防御、または相手が回復
				if(choice[enemyNum] == DEFENSE || choice[enemyNum] == ITEM)
				{
					// Defense meeting a defense or a heal is the strong defense (stack set to 2 in
					// COMMAND_STATE), with no damage line.
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "同時行動により強い防御効果が発動！";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = "strong defensive effect occured by simultaneous action!";
					}
					
					logNum++;
					
					return;
				}
				// 相手が溜める
				else if(choice[enemyNum] == CHARGE)
				{
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "同時行動により";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の必殺ゲージが";
					logText[logNum][3] = "70%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = "Simultaneous action and ";
						logText[logNum][1] = name[enemyNum];
						logText[logNum][2] = " charged SP power gauge by ";
						logText[logNum][3] = "70%";
						logText[logNum][4] = "";
						logTextColor[logNum][3] = android.graphics.Color.GREEN;
						logTextColor[logNum][0] = android.graphics.Color.WHITE;
						logTextColor[logNum][2] = android.graphics.Color.WHITE;
					}
					
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					logNum++;
					
					return;
				}
				// 相手がかわす
				else if(choice[enemyNum] == DODGE)
				{
					// Defense meeting a dodge fills both gauges nearly to the top: the player's to
					// 2999 through healMaxActionFlag and the enemy's to 2990 through the override.
					// The shared line is written once, on the player's pass.
					if(userNum == PLAYER)
					{
						if(logNum == MAX_LOG_NUM)
						{
							MarshalLogText();
						}
						logText[logNum][0] = "お互いの行動ゲージが";
						logText[logNum][1] = "99%";
						logTextColor[logNum][1] = android.graphics.Color.GREEN;
						logText[logNum][2] = "増加した";
						
						// 英語
						if(mActivity.lang.equals("en")){
							logText[logNum][0] = "They charged their turn gauge by ";
							logText[logNum][2] = "";
						}
						
						logNum++;
					}
					
					healMaxActionFlag = true;
					
					if(enemyNum == 1)
					{
						healActionVal[1] = 2990;
					}

				}
				
				// Defense never produces a damage line.
				return;
			}
			// 溜める
			else if(choice[userNum] == CHARGE)
			{
				// 同時に溜める
				if(choice[enemyNum] == CHARGE)
				{
					// The double-charge line is written once, on the player's pass.
					if(userNum == PLAYER)
					{
						if(logNum == MAX_LOG_NUM)
						{
							MarshalLogText();
						}
						logText[logNum][0] = "同時行動によりお互いの必殺ゲージが";
						logText[logNum][1] = "70%";
						logTextColor[logNum][1] = android.graphics.Color.GREEN;
						logText[logNum][2] = "増加した";
						
						// 英語
						if(mActivity.lang.equals("en")){
							logText[logNum][0] = "Simultaneous action and charged their power gauge by ";
							logText[logNum][2] = "";
						}
						
						logNum++;
					}

					return;
				}
				// 相手がかわす、または回復
				else if(choice[enemyNum] == DODGE || choice[enemyNum] == ITEM)
				{
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "同時行動により";
					logText[logNum][1] = name[userNum];
					logText[logNum][2] = "の必殺ゲージが";
					logText[logNum][3] = "70%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// ユーザ
					if(userNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = "Simultaneous action and ";
						logText[logNum][1] = name[userNum];
						logText[logNum][2] = " charged SP power gauge by ";
						logText[logNum][3] = "70%";
						logTextColor[logNum][3] = android.graphics.Color.GREEN;
						logTextColor[logNum][0] = android.graphics.Color.WHITE;
						logTextColor[logNum][2] = android.graphics.Color.WHITE;
						logText[logNum][4] = "";
						if(userNum == PLAYER)
						{
							logTextColor[logNum][1] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][1] = ENEMY_COLOR;
						}
					}
					
					logNum++;
					return;
				}
				// 相手が何もしていないとき
				else if(choice[enemyNum] == 0)
				{
					// Charging alone logs 50 percent, which matches the 500 that process() adds.
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					// ユーザ
					logText[logNum][0] = name[userNum];
					logText[logNum][1] = "の必殺ゲージが";
					logText[logNum][2] = "50%";
					logTextColor[logNum][2] = android.graphics.Color.GREEN;
					logText[logNum][3] = "増加した";
					
					// ユーザ
					if(userNum == PLAYER)
					{
						logTextColor[logNum][0] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][0] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[userNum];
						logText[logNum][1] = " charged SP power gauge by ";
						logText[logNum][2] = "50%";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logText[logNum][3] = "";
					}
					
					logNum++;
				}
				
				return;
			}
			// 回復、または行動なし
			else if(choice[userNum] == ITEM || choice[userNum] == 0)
			{
				// A heal is logged by CallcHeal, and no action logs nothing.
				return;
			}
			// 回避
			else if(choice[userNum] == DODGE)
			{
				if(logNum == MAX_LOG_NUM)
				{
					MarshalLogText();
				}
				logText[logNum][0] = name[userNum];
				logText[logNum][1] = "は回避した";
				
				// 英語
				if(mActivity.lang.equals("en")){
					logText[logNum][1] = " evaded.";
				}
				
				// ユーザ色
				if(userNum == PLAYER)
				{
					logTextColor[logNum][0] = PLAYER_COLOR;
				}
				// 敵色
				else
				{
					logTextColor[logNum][0] = ENEMY_COLOR;
				}
				logNum++;
				
				// A dodge logs more only against another dodge or a defense, and then boosts both
				// gauges like the defense-against-dodge case.
				if(choice[enemyNum] != DODGE && choice[enemyNum] != DEFENSE)
				{
					return;
				}
				
				// ユーザ
				if(userNum == PLAYER)
				{
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "お互いの行動ゲージが";
					logText[logNum][1] = "99%";
					logTextColor[logNum][1] = android.graphics.Color.GREEN;
					logText[logNum][2] = "増加した";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = "They charged their turn gauge by ";
						logText[logNum][1] = "99%";
						logTextColor[logNum][1] = android.graphics.Color.GREEN;
						logText[logNum][2] = "";
					}
					
					logNum++;
				}
				
				healMaxActionFlag = true;
				
				if(enemyNum == 1)
				{
					healActionVal[1] = 2990;
				}
				
				return;
			}
			// 必殺
			else if(choice[userNum] == SUMMON)
			{
				// 相手が防御
				if(choice[enemyNum] == DEFENSE)
				{
					// A special writes the target's defense line first, then its own line.
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = name[enemyNum];
					logText[logNum][1] = "は防御した";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][1] = " defensed.";
					}
					
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][0] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][0] = ENEMY_COLOR;
					}
					logNum++;
				}
				
				if(logNum == MAX_LOG_NUM)
				{
					MarshalLogText();
				}
				logText[logNum][0] = name[userNum];
				logText[logNum][1] = "は必殺攻撃を繰り出した";
				
				// 英語
				if(mActivity.lang.equals("en")){
					logText[logNum][1] = " unleashed special power.";
				}
				
				if(userNum == PLAYER)
				{
					logTextColor[logNum][0] = PLAYER_COLOR;
				}
				else
				{
					logTextColor[logNum][0] = ENEMY_COLOR;
				}
				logNum++;
				
				// 相手が回復
				if(choice[enemyNum] == ITEM)
				{
					// A heal cancels the special.
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = name[userNum];
					logText[logNum][1] = "の攻撃が無効化された";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][1] = "'s attack was invalidated.";
					}
					
					if(userNum == PLAYER)
					{
						logTextColor[logNum][0] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][0] = ENEMY_COLOR;
					}
					logNum++;
					
					return;
				}
				
				// 攻撃をかわす
				if(choice[enemyNum] == DODGE)
				{
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "攻撃をかわし、";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の必殺ゲージが";
					logText[logNum][3] = "50%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 敵
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = " evaded attack and charged SP power gauge by ";
						logText[logNum][2] = "50%";
						logText[logNum][3] = "";
						logText[logNum][4] = "";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						logTextColor[logNum][3] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
					
					logNum++;
					
					if(logNum == MAX_LOG_NUM)
					{
						MarshalLogText();
					}
					logText[logNum][0] = "攻撃をかわし、";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の行動力が";
					logText[logNum][3] = "50%";
					logTextColor[logNum][3] = android.graphics.Color.GREEN;
					logText[logNum][4] = "増加した";
					
					// 敵
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = " evaded attack and charged turn gauge by ";
						logText[logNum][2] = "50%";
						logText[logNum][3] = "";
						logText[logNum][4] = "";
						logTextColor[logNum][2] = android.graphics.Color.GREEN;
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						logTextColor[logNum][3] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
					
					logNum++;
					
					// Dodging a special sets the enemy override to 1500, and no damage line
					// follows.
					if(enemyNum == 1)
					{
						healActionVal[1] = 1500;
					}
					
					return;
				}
				
				// 攻撃又は、必殺
				if(choice[enemyNum] == ATTACK || choice[enemyNum] == SUMMON)
				{
					// A special meeting an attack or a special is 1.5 times. For special against
					// special the line is printed once, on the player's pass.
					damage = (int)(damage * attackToAttackVal);
					
					if(choice[enemyNum] == SUMMON)
					{
						if(userNum == PLAYER)
						{
							if(logNum == MAX_LOG_NUM)
							{
								MarshalLogText();
							}
							logText[logNum][0] = "通常の1.5倍ダメージ！";
							
							// 英語
							if(mActivity.lang.equals("en")){
								logText[logNum][0] = "damage is 1.5 times higher than normal.";
							}
							
							logNum++;
						}
					}
					else
					{
						if(logNum == MAX_LOG_NUM)
						{
							MarshalLogText();
						}
						logText[logNum][0] = "通常の1.5倍ダメージ！";
						
						// 英語
						if(mActivity.lang.equals("en")){
							logText[logNum][0] = "damage is 1.5 times higher than normal.";
						}
						
						logNum++;
					}
				}
				// 相手が溜める
				else if(choice[enemyNum] == CHARGE)
				{
					// ログテキスト加算
					if(logNum == MAX_LOG_NUM){
						MarshalLogText();
					}
					
					// A special interrupts the target's charge, and the damage line follows.
					logText[logNum][0] = "必殺攻撃により";
					logText[logNum][1] = name[enemyNum];
					logText[logNum][2] = "の行動が妨害された！";
					
					if(enemyNum == PLAYER)
					{
						logTextColor[logNum][1] = PLAYER_COLOR;
					}
					else
					{
						logTextColor[logNum][1] = ENEMY_COLOR;
					}
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = name[enemyNum];
						logText[logNum][1] = "'s action was thwarted by SP power!";
						logText[logNum][2] = "";
						logTextColor[logNum][1] = android.graphics.Color.WHITE;
						if(enemyNum == PLAYER)
						{
							logTextColor[logNum][0] = PLAYER_COLOR;
						}
						else
						{
							logTextColor[logNum][0] = ENEMY_COLOR;
						}
					}
					
					logNum++;
				}
				// 防御
				else if((choice[enemyNum] == DEFENSE || defenseFlag[enemyNum] > 0) && 
						choice[enemyNum] != ITEM && choice[enemyNum] != DODGE)
				{
					// ログテキスト加算
					if(logNum == MAX_LOG_NUM){
						MarshalLogText();
					}
					
					logText[logNum][0] = "必殺攻撃により防御効果が無効化された！";
					
					// 英語
					if(mActivity.lang.equals("en")){
						logText[logNum][0] = "Defensive effect was invalidated by SP power.";
					}
					
					logNum++;
					
					// A special wipes a remaining defense stack, and noChangeDefenseFlag records
					// that for the round.
					defenseFlag[enemyNum] = 0;
					dispEffectFlag[enemyNum][EFFECT_DEF] = false;

					noChangeDefenseFlag = true;
				}
			}
			
			// Damage line with the target and the amount in red; the English order puts the amount
			// first.
			if(logNum == MAX_LOG_NUM)
			{
				MarshalLogText();
			}
			logText[logNum][0] = name[enemyNum];
			logText[logNum][1] = "に";
			logText[logNum][2] = String.valueOf(damage);
			logTextColor[logNum][2] = android.graphics.Color.RED;
			logText[logNum][3] = "ダメージ";
			
			// ユーザ
			if(enemyNum == PLAYER)
			{
				logTextColor[logNum][0] = PLAYER_COLOR;
			}
			else
			{
				logTextColor[logNum][0] = ENEMY_COLOR;
			}
			
			// 英語
			if(mActivity.lang.equals("en")){
				logText[logNum][0] = String.valueOf(damage);
				logTextColor[logNum][0] = android.graphics.Color.RED;
				logText[logNum][1] = " points of damage to ";
				logText[logNum][2] = name[enemyNum];
				if(enemyNum == PLAYER)
				{
					logTextColor[logNum][2] = PLAYER_COLOR;
				}
				else
				{
					logTextColor[logNum][2] = ENEMY_COLOR;
				}
				logText[logNum][3] = "";
			}
			
			logNum++;
		}
		
		/**
		 * コマンドテキストセット
		 * @param userNum	ユーザ番号
		 */
		private void SetComandText(int userNum)
		{
			String text = "";
			
			// Maps choice to the label shown over the sprite. Values outside 0..7 leave the label
			// empty.
			switch(choice[userNum])
			{
				case 0:
					text = "";
					break;
				case ATTACK:
					text = "攻撃";
					break;
				case DEFENSE:
					text = "防御";
					break;
				case DODGE:
					text = "かわす";
					break;
				case ITEM:
					text = "回復";
					break;
				case CHARGE:
					text = "ためる";
					break;
				case SUMMON:
					text = "必殺";
					break;
				case SKILL:
					text = "必殺";
					break;
			}
			
			// 英語
			if(mActivity.lang.equals("en")){
				switch(choice[userNum])
				{
					case 0:
						text = "";
						break;
					case ATTACK:
						text = "Attack";
						break;
					case DEFENSE:
						text = "Defense";
						break;
					case DODGE:
						text = "Evade";
						break;
					case ITEM:
						text = "Heal";
						break;
					case CHARGE:
						text = "Charge";
						break;
					case SUMMON:
						text = "SP";
						break;
					case SKILL:
						text = "SP";
						break;
				}
			}
			
			mGraphMain.SetCommandText(userNum, text);
		}

		private void ProcessActionVal()
		{
			// スキルカウンタ加算
			for(int i = 0; i < MAX_PLAYER; i++)
			{
				// One command pass: both skill gauges gain 1.
				skillCount[i]++;
			}
			
			// Until the player's first full gauge both sides gain a flat 50, so the first turn
			// opens after 61 passes whatever the speeds (3050 is the first value over 3000). After
			// that the speed-based gains apply.
			if(firstActionFlag)
			{
				actionVal[PLAYER] += 50;
			}
			else
			{
				// 毎フレームごとに行動力加算
				actionVal[PLAYER] += plusActionVal[PLAYER];
			}
			
			// Only a CPU's gauge is filled locally; a peer's gauge is copied from its packets in
			// ReceiveMain.
			if(id[1] == -1)
			{
				if(firstActionFlag)
				{
					actionVal[ENEMY] += 50;
				}
				else
				{
					// 毎フレームごとに行動力加算
					actionVal[ENEMY] += plusActionVal[ENEMY];
				}
			}

			// 回避行動値回復
			if(healActionFlag)
			{
				// The 1500 that CallcDamage adds for blocking or dodging is wiped by the
				// end-of-round reset, so this flag adds it again on the next pass and the next
				// turn starts at half a gauge.
				healActionFlag = false;
				actionVal[PLAYER] += 1500;
			}
			
			if(healMaxActionFlag)
			{
				healMaxActionFlag = false;
				
				// 2999 is one short of full, so the next pass opens the buttons.
				actionVal[0] = MAX_ACTION_VAL[0] - 1;
			}

			// 行動力OK
			if(actionVal[PLAYER] > MAX_ACTION_VAL[0])
			{
				firstActionFlag = false;
				actionVal[PLAYER] = MAX_ACTION_VAL[0];
				
				// The buttons open once per turn and not again while a command is pending.
				if(!dispCommandFlag && !pushCommandFlag)
				{
					dispCommandFlag = true;
					waitCount = 0;
				}
			}
			
			// Enemy override (see healActionVal), applied once and then cleared.
			if(healActionVal[1] >= 0)
			{
				actionVal[1] = healActionVal[1];
				healActionVal[1] = -1;
			}
			
			// The enemy gauge is capped at the player's maximum.
			if(actionVal[1] > MAX_ACTION_VAL[0])
			{
				actionVal[1] = MAX_ACTION_VAL[0];
			}
		}
		
		/**
		 * 防御エフェクト
		 */
		private void DispDefEffect()
		{
			for(int i = 0; i < MAX_PLAYER; i++)
			{
				if(choice[i] == DEFENSE || defenseFlag[i] > 0)
				{
					dispEffectFlag[i][EFFECT_DEF] = true;					
				}
				else
				{
					dispEffectFlag[i][EFFECT_DEF] = false;
				}
			}
		}
		
		/**
		 * 画面揺れ
		 * @param shakeKind	揺れる強さの種類
		 */
		private void ShakeScreen(final int shakeKind)
		{
			// The offset grows by count times strength for counts 0..5, then falls back by the
			// same amount each pass, and after 10 passes all flags and the offset reset. With
			// strength 1 the offsets run 0, 1, 3, 6, 10, 15, 9, 2, -6, -15, then 0.
			int num = 1;
			
			if(shakeKind == 1) num = 2;
			else if(shakeKind == 2) num = 3;
			
			shakeScreenX += shakeScreenCount * num;
			
			if(shakeScreenCount > 5)
			{
				shakeScreenX -= shakeScreenCount * num * 2;
			}
				
				
			shakeScreenCount++;
			
			if(shakeScreenCount == 10)
			{
				shakeScreenCount = 0;
				
				for(int i = 0; i < 3; i++)
				{
					shakeScreenFlag[i] = false;
				}
				shakeScreenX = 0;
			}
		}
		
		/**
		 * ユニットを敵方に向かって移動
		 * @param playerNum	ユーザ番号
		 */
		private void MoveUnitToEnemy(int playerNum)
		{
			// Each pass covers a sixth of the remaining distance, so from 600 units away the steps
			// are 100, 83, 69 and so on. Arrival counts only once the position passes the target,
			// after a final crawl of 1/6 unit per pass, and the position then snaps onto the
			// target.
			int enemyNum = 0;
			
			
			if(playerNum == PLAYER)
			{
				enemyNum = ENEMY;
			}
			
			// Walk target: 50 units past the opponent, or the midpoint plus 50 when both attack,
			// shifted 100 units left for the enemy. A return walk aims at home, and a dodge at 20
			// units behind home.
			float targetPos = unitPosX[enemyNum] + (mScaleWidth * 50);
			float adjustX = - 100 * mScaleWidth;
			
			if(choice[playerNum] == ATTACK && choice[enemyNum] == ATTACK)
			{
				targetPos = (unitPosX[playerNum] + unitPosX[enemyNum]) / 2 + (mScaleWidth * 50);
			}
			
			
			if(playerNum == ENEMY )
			{
				targetPos += adjustX;
			}
			
			
			if(returnMoveFlag[playerNum])
			{
				targetPos = FIRST_POS_X[playerNum];
			}
			
			if(dodgeMoveFlag[playerNum])
			{
				if(playerNum == PLAYER)
				{
					targetPos = FIRST_POS_X[playerNum] + (mScaleWidth * 20);
				}
				else
				{
					targetPos = FIRST_POS_X[playerNum] - (mScaleWidth * 20);
				}
			}
			
			float speed = targetPos - unitPosX[playerNum];
			
			boolean leftMoveFlag = false;
			
			// 右動く
			if(targetPos > unitPosX[playerNum])
			{
				if(speed < 1)
				{
					speed = 1;
				}
			}
			else if(targetPos <= unitPosX[playerNum])
			{
				if(speed > -1)
				{
					speed = -1;
				}

				leftMoveFlag = true;
			}
			
			// Dividing by 6 after the minimum of 1 keeps every step at least 1/6 unit, so the walk
			// always finishes.
			unitPosX[playerNum] += speed / 6;
			
			boolean compFlag = false;
			
			if(leftMoveFlag)
			{
				if(targetPos > unitPosX[playerNum])
				{
					compFlag = true;
				}
			}
			else
			{
				if(targetPos < unitPosX[playerNum])
				{
					compFlag = true;
				}
			}
			
			// 目的地まで到達
			if(compFlag)
			{
				if(moveFlag[playerNum] || dodgeMoveFlag[playerNum])
				{
					compMoveFlag[playerNum] = true;
					moveFlag[playerNum] = false;
					
					// Setting waitCount to 11 makes the next pass's check at 12 apply the hit. The
					// counter is shared, so either side arriving resets it.
					waitCount = 11;
					dodgeMoveFlag[playerNum] = false;
					unitPosX[playerNum] = targetPos;
				}

				if(returnMoveFlag[playerNum])
				{
					// Arriving home sets stage 2 and completes the battle animation.
					SendCommandData(choice[0], defenseFlag[0], 2);
					
					compBattleAnimeFlag = true;
					returnMoveFlag[playerNum] = false;
					unitPosX[playerNum] = targetPos;
					animeNum[playerNum] = STAND_ANIM_NUM[playerNum];
				}
			}
		}
		
		/**
		 * モンスター移動
		 * @param userNum	ユーザ番号
		 */
		private void MoveMonster(final int userNum)
		{
			// A summon crosses to 400 units beyond the far edge, moving an eighth of the remaining
			// distance per pass (at least 0.5), and is then hidden back at its start.
			float targetPos = - 400 * mScaleWidth;
			
			if(userNum == ENEMY)
			{
				targetPos = mScreenWidth + (400 * mScaleWidth);
			}
			
			float speed = targetPos - mobPosX[userNum];
			
			boolean leftMoveFlag = false;
			
			// 右動く
			if(targetPos > mobPosX[userNum])
			{
				if(speed < 4)
				{
					speed = 4;
				}
			}
			else if(targetPos <= mobPosX[userNum])
			{
				if(speed > -4)
				{
					speed = -4;
				}

				leftMoveFlag = true;
			}
			
			mobPosX[userNum] += speed / 8;
			
			boolean compFlag = false;
			
			if(leftMoveFlag)
			{
				if(targetPos > mobPosX[userNum])
				{
					compFlag = true;
				}
			}
			else
			{
				if(targetPos < mobPosX[userNum])
				{
					compFlag = true;
				}
			}
			
			// 目的地まで到達
			if(compFlag)
			{
				mobPosX[userNum] = FIRST_MOB_POS_X[userNum];
				dispMobFlag[userNum] = false;
				moveMobFlag[userNum] = false;
			}
		}
		
		/**
		 * キャラクタアニメーション移動
		 * @param playerNum	ユーザ番号
		 */
		private void MoveAnimChara(final int playerNum)
		{
			// moveCount cycles through 0..10 (11 passes), and at 5 the frame flips between the
			// resting frame and the next one.
			moveCount[playerNum]++;
			
			if(moveCount[playerNum] > 10)
			{
				moveCount[playerNum] = 0;
			}
			
			if(moveCount[playerNum] == 5)
			{
				if(animeNum[playerNum] != STAND_ANIM_NUM[playerNum])
				{
					animeNum[playerNum] = STAND_ANIM_NUM[playerNum];
				}
				else
				{
					animeNum[playerNum]++;
				}
			}
		}
		
		// ログテキスト加算時
		private void MarshalLogText()
		{
			// Scrolls the log up one row: each row copies the one below it, and the last row is
			// blanked.
			for(int i = 0; i < MAX_LOG_NUM - 1; i++)
			{
				for(int j = 0; j < 10; j++)
				{
					logText[i][j] = logText[i+1][j];
					logTextColor[i][j] = logTextColor[i+1][j];
					
					// 改行OKかセット
					logTextEndLineFlag[i] = logTextEndLineFlag[i+1];
				}
			}
			for(int j = 0; j < 10; j++)
			{
				logText[MAX_LOG_NUM - 1][j] = "";
				logTextColor[MAX_LOG_NUM - 1][j] = android.graphics.Color.WHITE;
				
				// 改行OKかセット
				logTextEndLineFlag[MAX_LOG_NUM - 1] = false;
			}
			
			// Lowering logNum makes the caller write into the freed last row.
			logNum--;
		}
		
		/**
		 * Rolls the value a command carries. ATTACK is (2 x attack - defense) x 0.80..1.20, SUMMON
		 * the same x 1.80..2.20, and ITEM heals 35..50 percent of the chooser's own MAX_HP; other
		 * choices give -1. Attack results are kept near a window of the target's MAX_HP: 20..50
		 * percent for ATTACK, 50..90 percent for SUMMON.
		 */
		public int GetDamage(int userNum)
		{
			int enemyNum = 0;
			
			if(userNum == PLAYER)
			{
				enemyNum = ENEMY;
			}
			
			float damageF = -1;
			Random r = new Random();
			
			int i = r.nextInt(4)+1;
			
			float temp;
			float lowVal = 0;
			float highVal = 0;
			
			// Example: attack 100, defense 50 and factor 1.00 give 150. Against MAX_HP 1000 that
			// is below the 200 bound, so it becomes 200 x 0.90..1.10, i.e. 180..220.
			if(choice[userNum] == ATTACK)
			{
				temp = (r.nextInt(41)+80)*0.01f;
				damageF = (attack[userNum]*2 - defense[enemyNum])*temp;
				
				lowVal = 0.2f;
				highVal = 0.5f;
			}
			else if(choice[userNum] == SUMMON)
			{
				temp = (r.nextInt(41)+180)*0.01f;
				damageF = (attack[userNum]*2 - defense[enemyNum])*temp;
				
				lowVal = 0.5f;
				highVal = 0.9f;
			}
			
			if(damageF != -1)
			{
				float temp2 = (r.nextInt(21)+90)*0.01f;
				
				// An out-of-range roll is replaced by the bound varied by plus or minus 10
				// percent, so an ATTACK can reach 55 percent and a SUMMON 99 percent of MAX_HP.
				if(damageF < MAX_HP[enemyNum] * lowVal)
				{
					damageF = (MAX_HP[enemyNum] * lowVal) * temp2;
				}
				
				// リミット
				if(damageF > MAX_HP[enemyNum] * highVal)
				{
					damageF = (MAX_HP[enemyNum] * highVal) * temp2;
				}
			}
			
			// Example: MAX_HP 800 gives a heal of 280..400.
			if(choice[userNum] == ITEM)
			{
				// 回復量
				float temp3 = (r.nextInt(16)+35)*0.01f;
				
				//回復量
				float heal = MAX_HP[userNum] * temp3;
				damageF = heal;
			}

			int damage = (int)damageF;
			
			return damage;
		}
		
		/**
		 * ダメージ計算
		 * @param userNum	ユーザ番号
		 */
		private void CallcDamage(int userNum)
		{
			// Applies one side's hit to the other. It starts from the exchanged connectDamage,
			// adjusts for both choices and defense, adds the defender's gauge bonuses, then shakes
			// the screen, places the hit effect and lowers HP, clamping at 0.
			int enemyNum = 0;
			
			if(userNum == PLAYER)
			{
				enemyNum = ENEMY;
			}
			
			int damage = connectDamage[userNum];
	
			/////////攻撃ダメージ計算処理/////////////////////////////
			// 攻撃時
			if(choice[userNum] == ATTACK)
			{
				// 攻撃の場合
				if(choice[enemyNum] == ATTACK)
				{
					// For example, 200 against an attack becomes 300, and 150 if the target has a
					// stack.
					damage = (int)(damage * attackToAttackVal);
					
					if(defenseFlag[enemyNum] > 0)
					{
						damage /= 2;
					}
				}
				// 防御時
				else if(choice[enemyNum] == DEFENSE)
				{
					damage /= 2;
					
					// 攻撃を防いで必殺ゲージ加算
					if(enemyNum == PLAYER || (id[1] == -1 && enemyNum == ENEMY))
					{
						// Blocking adds 1000 x 0.25 = 250 to the defender's skill gauge. Only the
						// local player's and a CPU's gauges change here.
						skillCount[enemyNum] = (int)(skillCount[enemyNum] + 1000 * attackToDefenseVal);
					
						if(enemyNum == PLAYER)
						{
							// 行動力加算
							actionVal[enemyNum] +=  1500;
							healActionFlag = true;
						}
					}
				}
				// 回避時
				else if(choice[enemyNum] == DODGE)
				{
					// 攻撃をかわして必殺ゲージ加算
					if(enemyNum == PLAYER || (id[1] == -1 && enemyNum == ENEMY))
					{
						// Dodging adds 1000 x 0.33, about 330.
						skillCount[enemyNum] = (int)(skillCount[enemyNum] + 1000 * attackToDodgeVal);
					
						if(enemyNum == PLAYER)
						{
							// 行動力加算
							actionVal[enemyNum] +=  1500;
							healActionFlag = true;
						}
					}
					
					// 回避成功の場合はダメージなし
					if(successDodgeFlag[enemyNum])
					{
						// A successful dodge takes no damage.
						return;
					}
				}
				// 必殺・回復時は無効
				else if(choice[enemyNum] == SUMMON || choice[enemyNum] == ITEM)
				{
					return;
				}
				// 防御効果が残っているとき
				else if((choice[enemyNum] == 0 || choice[enemyNum] == CHARGE) && defenseFlag[enemyNum] > 0)
				{
					damage /= 2;
				}
			}
			// 防御
			else if(choice[userNum] == DEFENSE || choice[userNum] == DODGE || choice[userNum] == ITEM || choice[userNum] == 0 || choice[userNum] == CHARGE)
			{
				// ダメージなし
			
				return;
			}
			///////////必殺攻撃ダメージ関連///////////////////
			// 必殺攻撃時
			else if(choice[userNum] == SUMMON)
			{
				// 攻撃又は必殺時
				if(choice[enemyNum] == ATTACK || choice[enemyNum] == SUMMON)
				{
					damage = (int)(damage * attackToAttackVal);
				}
				// 回避時
				else if(choice[enemyNum] == DODGE)
				{
					// Dodging a special gives 500 skill and the 1500 turn bonus, with no damage.
					if(enemyNum == PLAYER || (id[1] == -1 && enemyNum == ENEMY))
					{
						skillCount[enemyNum] += 500;
						
						actionVal[enemyNum] +=  1500;
						healActionFlag = true;
					}
					return;
				}
				// 回復時
				else if(choice[enemyNum] == ITEM)
				{
					return;
				}

			}
			else if(choice[userNum] == SKILL)
			{
				// 攻撃又は必殺時
				if(choice[enemyNum] == ATTACK || choice[enemyNum] == SUMMON)
				{
					damage = (int)(damage * attackToAttackVal);
				}
				// 回避・回復時は失敗
				else if(choice[enemyNum] == DODGE || choice[enemyNum] == ITEM)
				{
					return;
				}
			}
			//////////////////////////////////////////////////////			
			
			
			if(damage < HP[1]/3)
			{
				// The shake level compares the damage with HP[1] before the hit. With HP[1] at
				// 300, damage under 100 is weak, over 200 strong, and anything else normal.
				shakeScreenFlag[0] = true;
			}
			else if(damage > (HP[1]/3)*2)
			{
				shakeScreenFlag[2] = true;
			}
			else
			{
				shakeScreenFlag[1] = true;
			}
			
			dispEffectFlag[userNum][0] = true;
			// The attack effect lands on the target, 30 units in for the player's hits and 70 for
			// the enemy's.
			effectPosX[userNum][0] = unitPosX[enemyNum] + (70 * mScaleWidth);
			
			if(userNum == PLAYER)
			{
				effectPosX[userNum][0] = unitPosX[enemyNum] + (30 * mScaleWidth);
			}
			
			effectPosY[userNum][0] = unitPosY[enemyNum] + (20 * mScaleHeight);
			
			HP[enemyNum] -= damage;
			
			mGraphMain.SetDamageText(enemyNum, String.valueOf(damage));
	
			dispDamageFlag[enemyNum] = true;
			
			// HP never goes below 0, which the knock-out checks test with <= 0.
			if(HP[enemyNum] <= 0)
			{
				HP[enemyNum] = 0;
				
			}
		}

		
		/**
		 * 回復計算
		 * @param userNum	ユーザ番号
		 */
		private void CallcHeal(int userNum)
		{
			// Heals the exchanged amount, or to full when the opponent also acted. Overflow above
			// MAX_HP is taken off the reported amount, so HP 800 of 1000 with 400 healed shows
			// 200.
			int enemyNum = 0;
			
			if(userNum == PLAYER)
			{
				enemyNum = ENEMY;
			}
			
			float f = MAX_HP[userNum] / 3;
			
			float heal = connectHeal[userNum];
			
			// Any action by the opponent, not only an attack, turns the heal into a full heal.
			if(choice[enemyNum] != 0)
			{
				heal = MAX_HP[userNum];
			}
			
			HP[userNum] += heal;
			
			if(HP[userNum] > MAX_HP[userNum])
			{
				heal -= HP[userNum] - MAX_HP[userNum];
				
				HP[userNum] = MAX_HP[userNum];
			}
			
			if(logNum == MAX_LOG_NUM){
				MarshalLogText();
			}

			// 相手が行動した場合は全回復
			if(choice[enemyNum] != 0)
			{
				logText[logNum][0] = name[userNum];
				logText[logNum][1] = "は全回復した";
				
				// 英語
				if(mActivity.lang.equals("en")){
				logText[logNum][1] = " healed completely.";
				}
			}
			else
			{
				logText[logNum][0] = name[userNum];
				logText[logNum][1] =  "は";
				logText[logNum][2] = String.valueOf((int)heal);
				logTextColor[logNum][2] = android.graphics.Color.GREEN;
				logText[logNum][3] = "回復した";
				
				// 英語
				if(mActivity.lang.equals("en")){
					logText[logNum][1] = " healed for ";
					logText[logNum][3] = " points.";
				}
			}
			
			// ユーザ
			if(userNum == PLAYER)
			{
				logTextColor[logNum][0] = PLAYER_COLOR;
			}
			else
			{
				logTextColor[logNum][0] = ENEMY_COLOR;
			}
			logNum++;
			
			mGraphMain.SetHealText(userNum, String.valueOf((int)heal));

			dispHealFlag[userNum] = true;
		}
			
		/**
		 * 回避チェック
		 */
		private void CheckDodge()
		{
			// No roll is made: every side that chose DODGE is marked successful.
			for(int i = 0; i < MAX_PLAYER; i++)
			{
				if(choice[i] == DODGE)
				{
					successDodgeFlag[i] = true;
					dodgeMoveFlag[i] = true;
				}
				
			}
		}
		
		/**
		 * 結果チェック
		 */
		private int CheckResult()
		{
			/////////勝利結果セット/////////////////////////////
			int i;
			// Compares whole HP percentages, truncated, so 30.9 and 30.2 percent both count as 30
			// and give a draw. The higher percentage wins, and the default result 0 is WIN.
			int result = 0;
			float[] rateF = new float[2];
			int[] rate = new int[2];
			
			for(i = 0; i < MAX_PLAYER; i++)
			{
				rateF[i] = HP[i] / MAX_HP[i];
				
				rateF[i] *= 100;
				rate[i] = (int)rateF[i];
			}
			
			dispResultTextFlag = true;
			
			
			if(rate[0] > rate[1])
			{
				mGraphMain.SetResultText("勝利！");
				
				// 英語
				if(mActivity.lang.equals("en")){
					mGraphMain.SetResultText("You win！");
				}
			}
			else if(rate[0] == rate[1])
			{
				mGraphMain.SetResultText("引分！");
				
				// 英語
				if(mActivity.lang.equals("en")){
					mGraphMain.SetResultText("Draw");
				}
				
				result = DRAW;
			}
			else
			{
				mGraphMain.SetResultText("敗北！");
				
				// 英語
				if(mActivity.lang.equals("en")){
					mGraphMain.SetResultText("You lose！");
				}
				
				result = LOSE;
			}
			
			return result;
		}
		

		// 平均FPS算出用最終カウンタ取得時間
		long mPrevFPSCountNS;
		
		public void onFPSCountUpdate()
		{
			long now, ns;
			int ms;
			double frameMS, fps;
			int fpsD;
			int fpsInt;
			
			// Treats the time since the last call as 60 frames: 1000 ms gives 16.67 ms per frame
			// and the label FPS:60.0. The milliseconds are an integer, so any fraction is dropped.
			now = System.nanoTime();
			ns = now - mPrevFPSCountNS;
			mPrevFPSCountNS = now;
			
			ms = (int)(ns / (1000 * 1000));
			frameMS = (double)ms / 60.0;
			fps = (double)1000.0 / frameMS;
			
			fpsInt = (int)Math.floor(fps);
			fpsD = (int)Math.floor((fps - fpsInt) * 10.0);
			
			mFPSLabel = "FPS:"+String.valueOf(fpsInt)+"."+String.valueOf(fpsD);
		}
		
		public void onStart()
		{

		}
		
		/**
		 * FIRST_STATE matches no case in process(), so the logic stops while the drawing
		 * continues.
		 */
		public void onEnd()
		{
			// 終了処理
			gameState = FIRST_STATE;
		}
		
		private void gameOver()
		{
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
			
			dlgBuilder.show();
		}
		
		private void exitGame(){
			// Finishing the activity is the only exit path used by the dialogs and the result tap.
			mActivity.finish();
		}
		
		// 各種処理
		
		public void onPause()
		{
			mSuspending = true;
		}
		
		public void onResume()
		{
			mSuspending = false;
		}
	}
