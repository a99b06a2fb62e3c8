/*
 * Runs one online or CPU battle on a SurfaceView that draws to a fixed 800x1350 virtual canvas
 * scaled to the real surface. Once the surface exists, a single-thread scheduled executor calls
 * doUpdate and then doDraw about 30 times a second. doUpdate drives a scene state machine through
 * changeScene: matching, then INIT (HTTP fetch of the background and both statuses), SYNC (UDP
 * handshake), DATA (the host builds and sends the stage), BATTLE, and END (HTTP result upload).
 * unitData[0] is the local player and unitData[1] the opponent or CPU, and the game components are
 * built around this view. Touches are mapped into virtual coordinates and routed to the
 * controller, item box or message box.
 */
package jp.peldavio.action;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.R;

@SuppressLint("ClickableViewAccessibility")
public class BattleView extends SurfaceView implements SurfaceHolder.Callback {

	// メイン
	BattleActivity activity;
	/**
	 * Always exactly two entries, created in initData: index 0 is the local player and index 1 the
	 * opponent, or the CPU when no opponent id exists.
	 */
	DataUnit[] unitData;
	Resources resources;
	/**
	 * Only when true does surfaceDestroyed call release, which recycles bitmaps and drops the
	 * component objects.
	 */
	boolean releaseFlag;

	// シーン
	int scene;

	// ゲーム
	GameBattle battle;
	GameController controller;
	GameEffect effect;
	GameDamage damage;
	GameItemBox itemBox;
	GameMsgBox msgBox;
	GameStage stage;
	GameStatus status;
	LibHTTP libHTTP;
	LibUDP libUDP;

	// 画面表示
	private static final long FPS = 30;	//少数点以下が出ない数値に設定(15,30)
	/**
	 * Frame period in microseconds, used with TimeUnit.MICROSECONDS in surfaceCreated; integer
	 * division gives 1000000 / 30 = 33333 µs.
	 */
	private static final long INTERVAL = 1000000 / FPS;
	private ScheduledExecutorService mExecutor;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Canvas scale from the 800x1350 virtual space to the real surface, set in surfaceCreated;
	 * mTouchRate holds the inverse for touches.
	 */
	private float mScaleX, mScaleY;

	// 画像関連(接続中,背景画像,マッチング中)
	Bitmap mBackImg;
	/**
	 * Chosen in SCENE_INIT in the range 1 to 25 and passed to the background request.
	 */
	int backImgNum;
	/**
	 * Frame counter for the matching scene; a request goes out whenever it is a multiple of 30, so
	 * about once a second.
	 */
	int matchingCount;
	/**
	 * Frame counter for SCENE_INIT; the HTTP requests repeat every 30 frames until their data has
	 * arrived.
	 */
	int httpCount;
	private LibImg mConnectImg;
	/**
	 * Once true, the matching scene moves on to SCENE_INIT on the next update.
	 */
	boolean matchingFlag;
	boolean connectImgFlag;
	String matchingURI;
	/**
	 * When 1 in the end scene, the win point is forced to 0; it is set when result is 2 and the
	 * player's fallFlag is set.
	 */
	int connectErrorState;

	// 画像リーソース
	private LibFrameText mResultLabel;//結果文
	private LibFrameText mSubResultLabel;//結果文2
	private LibImg mEndBtn;//戻るボタン
	private LibFrameText mReadyLabel;//準備文

	// アニメーション
	private int mAnimeCount;
	/**
	 * mAnimeCount counts 1..7 and resets on exceeding this, so the animation indices advance once
	 * every 7 update frames.
	 */
	private static final int ANIME_COUNT_SPD = 6;
	/**
	 * Cyclic frame indices: 0-1, 0-3, 0-8 and 0-9, all stepped together by animation().
	 */
	int animeNum2, animeNum4, animeNum9, animeNum10;
	boolean animeChangeFlag;

	// マスク画像
	private RectF mBattleMask = new RectF(0, 800, 800, 1350);
	private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Frames left in the Ready/Go countdown; set to 50 on entering battle, decremented in doDraw,
	 * and controls only run once it reaches 0.
	 */
	int readyCount;//準備カウント
	boolean startBattle;//戦闘開始

	// タッチイベント
	private PointF mTouchRate = new PointF();// 画面縮尺率
	/**
	 * At most four simultaneous pointers are tracked; a slot whose id is -1 is free.
	 */
	static final int MAX_TOUCH = 4;
	/**
	 * Each slot holds the MotionEvent pointer id it is tracking, or -1.
	 */
	private static int[] mPointerID = new int[MAX_TOUCH];
	private PointF[] mTouchPoint = new PointF[MAX_TOUCH];
	/**
	 * Where each pointer first went down; paired with mTouchPoint so a release can be judged
	 * against the starting point, as the end button does.
	 */
	private PointF[] mTouchFirst = new PointF[MAX_TOUCH];

	// 勝利ポイント表示
	private LibImg mWinBackImg;
	private LibImg mWinMsgImg;
	private LibImg mWinPointImg;
	private LibImg[] mWinNumImg;
	private LibImg mWinLeft, mWinRight, mWinStrong;
	/**
	 * Vertical anchor of the win-point panel; its images are placed at offsets from it.
	 */
	private static final int WIN_TOP = 250;
	/**
	 * Frames the win-point panel stays visible: set to 90, decremented once per drawn frame, and
	 * it fades during the last 30.
	 */
	private int mWinImgCount;
	/**
	 * Set by setWinPointHelp when the point is at least 9; veryStrong when at least 12. Both add
	 * decorations in drawWinPoint.
	 */
	boolean strong;
	boolean veryStrong;

	// ゲーム開始関連(最初のsync用)
	boolean hostFlag;
	/**
	 * True when the opponent id is 0 or below, or after SCENE_FIRST_END; it skips all UDP exchange
	 * and makes the local side the host.
	 */
	boolean cpuBattle;
	String lang;

	// 結果
	int result;
	int myResultId,myWinPoint;
	/**
	 * Either flag ends the result upload loop in doUpdate and makes the end button visible and
	 * tappable.
	 */
	boolean resultOK;
	boolean resultNG;
	/**
	 * Frames spent uploading the result: a send happens at every multiple of 40, and beyond 300
	 * frames (about 10 s) the upload is abandoned.
	 */
	int resultCount;
	/**
	 * Up to 60 frames (about 2 s at 30 FPS) are spent waiting for pending UDP send or receive
	 * lists to empty before UDP is stopped.
	 */
	int endWaitCount;

	// スレッドを安全に終了させるためのオブジェクト
	private final Object mLock = new Object();

	// コンストラクタ
	public BattleView(BattleActivity activity) {
		super(activity);

		// Registers this view for surface callbacks so the frame loop starts in surfaceCreated and
		// stops in surfaceDestroyed.
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setClickable(true);

		this.activity = activity;
		lang = activity.lang;
		resources = activity.getResources();

		// インスタンス作成
		initData();
		battle = new GameBattle(this);
		controller = new GameController(this);
		effect = new GameEffect(this);
		damage = new GameDamage(this);
		itemBox = new GameItemBox(this);
		msgBox = new GameMsgBox(this);
		stage = new GameStage(this);
		status = new GameStatus(this);
		libHTTP = new LibHTTP(this);
		libUDP = new LibUDP(this);

		// タッチイベント初期化
		for (int i = 0; i < MAX_TOUCH; i++) {
			// The points are created once and then mutated in place, so the same objects are
			// handed to the controller and boxes on every event.
			mTouchPoint[i] = new PointF();
			mTouchFirst[i] = new PointF();
		}

		// 最初のシーン
		changeScene(MyConst.SCENE_INIT);


	}

	// シーン変更
	public void changeScene(int newScene){
		Log.v("テスト", "◆ シーン変更開始=" + newScene);

		// scene is assigned only at the end of this method, so inside a branch it still holds the
		// previous scene, which the SCENE_END check relies on.
		if(newScene == MyConst.SCENE_INIT){ //HTTPリクエスト(背景画像,ステータス取得)

			// 背景画像番号
			Random backRand = new Random();
			// nextInt(25) returns 0..24, so the number is 1..25.
			backImgNum = backRand.nextInt(25) + 1;

			// 接続中画像設定
			mConnectImg.setPos(40f, 1100f);
			// Shows the animated connecting image while the data is being fetched.
			connectImgFlag = true;

		}else if(newScene == MyConst.SCENE_SYNC){ //UDP通信開始

			activity.playBGM();// BGM再生

			itemBox.init();// アイテムボックス
			// A CPU battle still starts UDP receiving but skips the sync handshake, since
			// doUpdate's SYNC branch advances at once when cpuBattle is true.
			libUDP.copySocket();
			libUDP.ReceiveStart();
			if(cpuBattle == false){
				libUDP.sync();// 同期
			}

		}else if(newScene == MyConst.SCENE_DATA){//ホストのみ実行(ステージ情報共有)

			// Only the host builds the stage and sends it; a guest stays in SCENE_DATA until
			// unitData[0].gameDataFlag becomes true.
			if(hostFlag == true){
				stage.createStage();// ステージ作成
				if(cpuBattle == false){
					libUDP.sendGameData();
				}
			}

		}else if(newScene == MyConst.SCENE_BATTLE){ //通常処理

			msgBox.openBox();
			startBattle = true;

			// The connecting image is hidden for the battle but is still moved, so it sits at
			// y=700 if it is shown again.
			mConnectImg.setPos(40f, 700f);
			connectImgFlag = false;

			// 勝利ポイント表示
			if(activity.winPointEnable == 1){
				// Shows the win points parsed from the player's status.
				setWinPointHelp(myWinPoint);
			}

			// 戦闘開始待機時間用
			readyCount = 50;

			// キャラ画像読み込み
			loadChrImg();

			// ステータス
			status.setChrImg();
			// Character images are loaded first so that status.setChrImg and the later battle
			// setup see the filled chrImg arrays.
			initUnitVal();
			status.upDateStatusBar();

			// ステージ、レーダー
			stage.setStage();
			battle.initRadar();


		}else if(newScene == MyConst.SCENE_END){//結果表示


			// 既に結果表示中なら何もしない
			if(scene == MyConst.SCENE_END){
				// A second end request is ignored, so the dialog and point calculation run only
				// once.
				return;
			}

			// アイテムボックス
			itemBox.closeBox();
			msgBox.openBox();

			// BGM音量
			activity.setVolumeBGM(0.4f,0.4f);

			//結果送信不要の場合
			if(startBattle == false || activity.winPointEnable == 0){
				// Marking the result as not sendable makes doUpdate skip the HTTP upload, and the
				// end button appears at once.
				resultNG = true;
			}

			// 勝利ポイント取得
			if(result == 3){
				// Result 3 gives 2 points and result 2 gives 1 point against a player; CPU battles
				// give 0; any other result keeps the value parsed from the status.
				if(cpuBattle == true){
					myWinPoint = 0;
				}else{
					myWinPoint = 2;
				}

			}else if(result == 2){

				if(cpuBattle == true){//CPU戦 0point
					myWinPoint = 0;
				}else{//プレイヤー戦 1point
					myWinPoint = 1;
				}

				// If the local player fell, the point for result 2 is cancelled through
				// connectErrorState below.
				DataUnit my = unitData[0];// プレイヤー
				if(my.fallFlag == true){
					connectErrorState = 1;
				}

			}

			// Overrides every point calculation above.
			if(connectErrorState == 1){
				myWinPoint = 0;
			}

			// ダイアログ表示
			int winPoint = myWinPoint;
			int itemPoint = itemBox.itemPoint;
			// For example, win 2 plus item 3 shows a total of 5.
			int totalPoint = winPoint + itemPoint;

			String titleText = "";
			String msgText = "";
			String buttonText = "OK";

			if ("ja".equals(activity.lang)) {
				titleText = " 勝点獲得";
				msgText = "標準勝点 : " + winPoint + "\n";
				msgText += "アイテムpt : " + itemPoint + "\n\n";
				msgText += "合計勝点 : " + totalPoint;

			} else {

				titleText = " Get win points";
				msgText = "Win points : " + winPoint + "\n";
				msgText += "Item points : " + itemPoint + "\n\n";
				msgText += "Total points : " + totalPoint;
			}

			//ダイアログ表示
			activity.createDialog(titleText, msgText, buttonText);

		}else if(newScene == MyConst.SCENE_FIRST_END){//CPU戦

			// ステージ設定(初期ステージ)
			stage.createStage();

			//勝利ポイント反映無効
			activity.winPointEnable = 0;

			// データ移動、戦闘準備へ
			changeScene(MyConst.SCENE_BATTLE);
			// Clears the 50-frame Ready/Go countdown just set by the nested SCENE_BATTLE change,
			// so the battle ends without a countdown.
			readyCount = 0;
			cpuBattle = true;
			battle.endBattle(3, false);

			// Returning here keeps scene at SCENE_BATTLE, as set by the nested call, instead of
			// recording SCENE_FIRST_END.
			return;
		}

		scene = newScene;

	}

	// フレーム更新(ゲーム内容)
	private void doUpdate() {

		// フレーム更新
		synchronized(mLock){

			// UDP更新
			libUDP.upDate();

			// The whole update runs under mLock on the executor thread.
			DataUnit my = unitData[0];
			DataUnit enemy = unitData[1];

			// CPU戦の場合
			if(cpuBattle == true){
				// ダメージ、エフェクト追加
				setDamageEffect(my);
				// In CPU battles both units' pending effect and damage requests are turned into
				// visible effects every frame here.
				setDamageEffect(enemy);
			}

			// アニメーション
			animation();

			// マッチング
			if(scene == MyConst.SCENE_MATCHING){
				// Sends the request at frames 0, 30, 60 and so on, and only while no match has
				// been found, with "1" appended to the stored URI.
				if(matchingCount % 30 == 0){
					if(matchingFlag == false){
						libHTTP.matchingRequest(matchingURI + "1");
					}
				}

				// The scene moves on in the same frame in which matchingFlag is seen as true.
				if(matchingFlag == true){
					changeScene(MyConst.SCENE_INIT);
				}

				matchingCount++;

			// ゲーム開始待機
			}else if(scene == MyConst.SCENE_INIT){

				// 定期的にデータ取得
				if(httpCount % 30 == 0){

					// 背景画像取得
					if(mBackImg == null){
						// The background is requested only while none has been accepted;
						// setBackImg stores the first image to arrive.
						libHTTP.getBackImg(backImgNum);
					}

					// 自分のステータス取得
					if(my.initFlag == false){
						// Repeats every 30 frames until setStatus parses a reply and sets
						// initFlag; a failed parse leaves the flag false, so the request is
						// retried.
						libHTTP.getUserStatus(my.userId);
					}

					// 敵のステータス取得(敵が存在した場合のみ)
					if(enemy.userId > 0 && enemy.initFlag == false){
						// In a CPU battle enemy.userId is 0 or below, so this request is never
						// sent; setStatus for the player fills the CPU and sets its initFlag
						// instead.
						libHTTP.getUserStatus(enemy.userId);
					}

				}

				httpCount++;

				// 背景画像、自分と敵のステータスが揃ったらシーン変更
				if(mBackImg != null && my.initFlag == true && enemy.initFlag == true){
					// All three pieces of data are needed before UDP starts, because setStatus has
					// filled the stats and images that later scenes use.
					changeScene(MyConst.SCENE_SYNC);
				}

			}
			// 同期待ち
			else if(scene == MyConst.SCENE_SYNC){

				// 敵と同期できたら次へ
				if(cpuBattle == true || enemy.syncFlag == true){
					// Waits for the opponent's sync flag, which is set outside this class; CPU
					// battles pass straight through.
					changeScene(MyConst.SCENE_DATA);
				}

			}
			//ステージ情報を送受信
			else if(scene == MyConst.SCENE_DATA){

				// CPU戦の場合
				if(cpuBattle == true){
					// No game data is exchanged with the CPU, so the battle starts at once.
					changeScene(MyConst.SCENE_BATTLE);
				}
				// ゲームデータの送受信完了
				else if(my.gameDataFlag == true){
					changeScene(MyConst.SCENE_BATTLE);
				}

			}
			//戦闘中と結果表示
			else if(scene == MyConst.SCENE_BATTLE || scene == MyConst.SCENE_END){

				//戦闘中処理
				if(scene == MyConst.SCENE_BATTLE){

					// 準備ができたら操作開始
					if(readyCount <= 0){

						// コントロールボタン
						controller.upDate();

						// Exceptions from the battle update are logged and swallowed; a
						// scheduleAtFixedRate task that throws is never run again, so without this
						// one error would freeze the game.
						try{
							// 戦闘処理
							battle.upDate();

						}catch(Exception ex){
							Log.v("テスト", "戦闘更新ex="+ ex);
						}

					}
				}
				//結果表示
				else if(scene == MyConst.SCENE_END){

					// Runs only until a result flag is set, by a reply handled outside this view,
					// by a timeout, or by resultNG being set in SCENE_END.
					if(resultOK == false && resultNG == false){

						//未送信のデータが存在する場合
						if(libUDP.sendList.size() != 0 || libUDP.reList.size() != 0){

							//2秒まで送信完了待ち
							if(endWaitCount < 60){
								endWaitCount++;
								// The early return also skips the box updates for up to 60 frames,
								// but doDraw still runs after this in the same tick.
								return;
							}

						}

						// UDP停止
						libUDP.stopUDP();

						// 結果をHTTP送信
						if(resultCount % 40 == 0){
							// The first send happens at resultCount 0, then again every 40 frames
							// until a flag is set.
							libHTTP.sendResult();
						}

						// 10秒たっても応答がない場合強制終了
						if(resultCount > 300){

							// After 301 frames without success, a failure message replaces the sub
							// text and the end button appears.
							setResultNGtext();
							resultNG = true;
						}

						resultCount++;

					}

				}

				// The item box and message box take turns: each updates only while the other's
				// state is 0, and doDraw and the touch routing follow the same rule.
				if(msgBox.state == 0){
					itemBox.upDate();
				}

				if(itemBox.state == 0){
					msgBox.upDate();
				}

			}

		}

	}

	// 画面描画
	private void doDraw() {

		Canvas canvas = null;
		// The finally block unlocks only a canvas that was actually obtained, and it always posts
		// it so the surface is not left locked.
		try {

			// キャンバス確保
			canvas = mSurfaceHolder.lockCanvas();

			// キャンバスの拡大縮小
			canvas.scale(mScaleX, mScaleY);

			// Clears the whole frame to dark gray; the mask below uses the same color.
			canvas.drawARGB(255, 30, 30, 30);// 背景

			// 戦闘中、結果表示
			if(scene == MyConst.SCENE_BATTLE || scene == MyConst.SCENE_END){

				// 背景
				canvas.drawBitmap(mBackImg, 0, 0, null);

				// マップのスクロール量計算
				DataUnit my = unitData[0];
				// Centers the player horizontally, clamped to 0..1600. For example, pos.x 1000
				// gives 640, and pos.x 2100 gives 1740, which is clamped to 1600.
				float scrollX = my.pos.x - 360;
				if(scrollX < 0){
					scrollX = 0;
				}else if(scrollX > 1600){
					scrollX = 1600;
				}
				float scrollY = my.pos.y - 360;
				// scrollY is reset to 0 when pos.y is above 360, so it is only nonzero (zero or
				// negative) when pos.y is 360 or less; pos.y 200 gives -160, which shifts the
				// scene down.
				if(my.pos.y > 360){
					scrollY = 0;
				}


				// 要素の描画
				stage.draw(scrollX, scrollY, canvas);
				// The layers are drawn in order, each on top of the previous one: stage, units,
				// effects, damage numbers, then speech.
				battle.draw(scrollX, scrollY, canvas);
				effect.draw(scrollX, scrollY, canvas);
				damage.draw(scrollX, scrollY, canvas);
				msgBox.drawTalk(scrollX, scrollY, canvas);

				// 背景と戦闘エリアの境目にマスクをかける
				mBattleMask.top = 800 - scrollY;
				// The mask's top follows the vertical scroll, for example 800 - (-160) = 960, so
				// the area below the battle field stays covered.
				canvas.drawRect(mBattleMask, mMaskPaint);

				// コントロールボタン,ステータスバー
				controller.draw(canvas);
				status.draw(canvas);

				//アイテムボックス
				if(msgBox.state == 0){
					itemBox.draw(canvas);
				}

				// メッセージ,ヒント
				if(itemBox.state == 0){
					msgBox.draw(canvas);
				}

				// 勝利ポイント
				if(mWinImgCount > 0){
					// The display counter is consumed by drawn frames, not update frames.
					mWinImgCount--;
					drawWinPoint(canvas);
				}

				// 戦闘開始前の準備時間
				if(readyCount > 0){

					// Counting down from 50: "Ready" is drawn for counts 49..25, growing from size
					// 81 to 105, then "Go" for counts 24..0, growing from 76 to 100.
					readyCount--;

					// 最初のカウントダウン
					if(readyCount >= 25){
						int textSize = 130 - readyCount;
						mReadyLabel.paint.setTextSize(textSize);
						mReadyLabel.paintStroke.setTextSize(textSize);

						mReadyLabel.drawCenter("Ready", 400, 410, canvas);

					}else{
						int textSize = 100 - readyCount;
						mReadyLabel.paint.setTextSize(textSize);
						mReadyLabel.paintStroke.setTextSize(textSize);

						mReadyLabel.drawCenter("Go", 400, 410, canvas);
					}

					// 待機解除
					if(readyCount == 0){
						// When the countdown ends, the message box is closed unless it has already
						// been touched.
						if(msgBox.firstTouch == false){
							msgBox.closeBox();
						}
					}

				}

			}

			// 接続中画像(常に表示)
			if(connectImgFlag == true){
				// Uses the 4-frame animation index.
				mConnectImg.draw(animeNum4, canvas);
			}

			// 結果表示(常に表示)
			if(scene == MyConst.SCENE_END){

				// 結果表示
				mResultLabel.draw(canvas);
				mSubResultLabel.draw(canvas);

				// 戻るボタン表示
				if(resultOK == true || resultNG == true){
					// The end button appears only once the result has been sent or abandoned,
					// matching the tap check in onTouchEvent.
					mEndBtn.draw(canvas);
				}

			}

		} finally {
			// キャンバス解放
			if (canvas != null) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}

	}

	// タッチ動作
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int eventAction = event.getActionMasked();
		int i = event.getActionIndex();
		int pointerId = event.getPointerId(i);

		// Converts to virtual coordinates; for example, on a 1080-pixel-wide surface the rate is
		// 800/1080, so a touch at x 540 becomes 400.
		float x = event.getX(i) * mTouchRate.x;
		float y = event.getY(i) * mTouchRate.y;

		switch (eventAction) {
		// 1つ目のタッチ
		case MotionEvent.ACTION_DOWN:
			// A fresh gesture puts the pointer in slot 0 and clears all other slots, discarding
			// any stale ids.
			for (i = 0; i < MAX_TOUCH; i++) {
				if (i == 0) {
					mPointerID[i] = pointerId;
					mTouchPoint[i].set(x, y);
					mTouchFirst[i].set(x, y);
					if(msgBox.state == 0){
						controller.touchFirst(i, mTouchPoint[i]);
					}
				} else {
					mPointerID[i] = -1;
				}
			}
			break;
		// 最後の1つのタッチが離れた
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (i = 0; i < MAX_TOUCH; i++) {
				// Only the slot holding the lifted pointer is released; a pointer that never got a
				// slot is ignored.
				if (mPointerID[i] == pointerId) {
					mPointerID[i] = -1;
					if(msgBox.state == 0){
						controller.touchUp(i, mTouchFirst[i], mTouchPoint[i]);
						itemBox.touchUp(mTouchFirst[i], mTouchPoint[i]);
					}
					if(itemBox.state == 0){
						msgBox.touchUp(mTouchFirst[i],mTouchPoint[i]);
					}

					// Exits only if both the press and the release fall inside the button, so a
					// drag that began elsewhere does not exit.
					if (scene == MyConst.SCENE_END && (resultOK == true || resultNG == true)) {
						// 戻るボタン処理
						if (mEndBtn.dst.contains(mTouchFirst[i].x, mTouchFirst[i].y) && mEndBtn.dst.contains(mTouchPoint[i].x, mTouchPoint[i].y)) {
							activity.exitGame();
						}
					}
					break;
				}
			}
			break;
		// 最後の1つ以外のタッチが離れた
		case MotionEvent.ACTION_POINTER_UP:
			for (i = 0; i < MAX_TOUCH; i++) {
				if (mPointerID[i] == pointerId) {
					mPointerID[i] = -1;
					if(msgBox.state == 0){
						controller.touchUp(i, mTouchFirst[i], mTouchPoint[i]);
						itemBox.touchUp(mTouchFirst[i], mTouchPoint[i]);
					}
					if(itemBox.state == 0){
						msgBox.touchUp(mTouchFirst[i],mTouchPoint[i]);
					}
					break;
				}
			}
			break;
		// 2つ目のタッチ
		case MotionEvent.ACTION_POINTER_DOWN:
			for (i = 0; i < MAX_TOUCH; i++) {
				// Takes the first free slot; a fifth simultaneous pointer finds none and is
				// ignored.
				if (mPointerID[i] == -1) {
					mPointerID[i] = pointerId;
					mTouchPoint[i].set(x, y);
					mTouchFirst[i].set(x, y);
					if(msgBox.state == 0){
						controller.touchFirst(i, mTouchPoint[i]);
					}
					break;
				}
			}
			break;
		// タッチの移動
		case MotionEvent.ACTION_MOVE:
			for (i = 0; i < MAX_TOUCH; i++) {
				if (mPointerID[i] >= 0) {

					// IDとインデックス番号が異なっている場合のために、正しく変換する
					final int index = event.findPointerIndex(mPointerID[i]);

					// Here the raw coordinate is truncated to an integer before scaling, unlike
					// the down events, which scale the float value.
					mTouchPoint[i].x = (int) (event.getX(index)) * mTouchRate.x;
					mTouchPoint[i].y = (int) (event.getY(index)) * mTouchRate.y;

					if(msgBox.state == 0){
						controller.touchMove(i, mTouchPoint[i]);
						itemBox.touchMove(mTouchFirst[i], mTouchPoint[i]);
					}
					if(itemBox.state == 0){
						msgBox.touchMove(mTouchFirst[i],mTouchPoint[i]);
					}
				}
			}
			break;
		}

		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	// 各種アニメーション
	public void animation() {

		mAnimeCount++;
		// The counter runs 1..7 and resets, so the frame indices below change once every 7 calls.
		if (mAnimeCount > ANIME_COUNT_SPD) {
			mAnimeCount = 0;

			animeChangeFlag = !animeChangeFlag;

			// 歩く
			animeNum2++;
			if (animeNum2 >= 2) {
				animeNum2 = 0;
			}

			// 接続中,花火など
			animeNum4++;
			if (animeNum4 >= 4) {
				animeNum4 = 0;
			}

			// エフェクト
			animeNum9++;
			if (animeNum9 >= 9) {
				animeNum9 = 0;
			}

			// 勝敗表示
			animeNum10++;
			if (animeNum10 >= 10) {
				animeNum10 = 0;
			}

		}
	}

	// ダメージ、エフェクト追加
	public void setDamageEffect(DataUnit uData) {

		// エフェクト
		if (uData.effKind != -1) {
			// The request is cleared after it is used, so each effect is created only once.
			effect.setEffect(uData.effKind, uData);
			uData.effKind = -1;
		}

		// ダメージ
		if (uData.dmgFlag != 0) {
			// A nonzero dmgFlag is both the request and the value passed on; resetting it to 0
			// prevents repeats.
			damage.setDamage(uData, uData.dmgFlag);
			uData.dmgFlag = 0;
		}

	}

	// 勝利ポイント表示
	public void drawWinPoint(Canvas canvas){

		// 勝利ポイント表示(実行) 30カウント後消えていく
		if(mWinImgCount < 30){

			// During the last 30 frames alpha drops by 10 per frame from 255: it reaches 5 after
			// 25 frames and is clamped to 0 on the 26th.
			int alpha = mWinBackImg.paint.getAlpha();
			if(alpha > 0){

				alpha = alpha - 10;
				if(alpha < 0){
					alpha = 0;
				}

				mWinBackImg.paint.setAlpha(alpha);
				mWinMsgImg.paint.setAlpha(alpha);
				mWinPointImg.paint.setAlpha(alpha);
				for(int i = 0; i < mWinNumImg.length; i++){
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

		for(int i = 0; i < mWinNumImg.length; i++){
			mWinNumImg[i].draw(canvas);
		}

		// The side decorations alternate between their two frames using animeNum2.
		if(strong == true){
			mWinLeft.draw(animeNum2, canvas);
			mWinRight.draw(animeNum2, canvas);
		}
		if(veryStrong == true){
			// Draws both frames of the bonus image, the back first and the text on top of it.
			mWinStrong.draw(0, canvas);
			mWinStrong.draw(1, canvas);
		}

	}

	// 勝利ポイント表示
	public void setWinPointHelp(int point){

		// Both flags are only ever set here and never cleared, so once the panel decorations are
		// turned on they stay on.
		if(point >= 9){
			strong = true;
		}
		if(point >= 12){
			veryStrong = true;
		}

		// 数字画像設定
		Resources res = resources;
		String strPoint = String.valueOf(point);
		int digit = strPoint.length();
		mWinNumImg = new LibImg[digit];
		for(int i = 0; i < digit; i++){

			// Digits are taken right to left. For example, point 12 gives i=0 → "2" at x 522 and
			// i=1 → "1" at x 484, so higher digits go further left.
			int num = Integer.parseInt(strPoint.substring(digit-i-1, digit-i));
			String imgName = "s" + num;
			// Each digit's image is looked up by the resource name "s" plus the digit.
			int imgId = res.getIdentifier(imgName,"drawable", activity.getPackageName() );
			Bitmap bmpNum = BitmapFactory.decodeResource(res, imgId);
			mWinNumImg[i] = new LibImg(bmpNum, 40f, 48f);

			float x = 522 - i * 38;
			mWinNumImg[i].setPos(x, WIN_TOP + 46f);

		}

		// アルファ値リセット
		int alpha = 255;

		// Restores full opacity, because drawWinPoint fades these paints and the fade would
		// otherwise persist; the count set below then restarts the 90-frame display.
		mWinBackImg.paint.setAlpha(alpha);
		mWinMsgImg.paint.setAlpha(alpha);
		mWinPointImg.paint.setAlpha(alpha);
		for(int i = 0; i < mWinNumImg.length; i++){
			mWinNumImg[i].paint.setAlpha(alpha);
		}

		mWinLeft.paint.setAlpha(alpha);
		mWinRight.paint.setAlpha(alpha);
		mWinStrong.paint.setAlpha(alpha);

		// カウントリセット
		mWinImgCount = 90;
	}

	//結果表示用
	public void setResultText(String mainText,String subText){

		// The main line is centered at y 500 and the sub line at y 400.
		mResultLabel.setCenterText(mainText, 400, 500);
		mSubResultLabel.setCenterText(subText, 400, 400);

	}

	//結果表示用
	public void setResultNGtext(){

		String strNG;
		if ("ja".equals(lang)) {
			strNG = "結果の送信に失敗しました";
		} else {
			strNG = "connect error";
		}

		// Replaces only the sub line; the main result text stays as it was.
		mSubResultLabel.setCenterText(strNG, 400, 400);

	}

	// 背景画像取得
	public void setBackImg(Bitmap imgData){

		// Only the first image that arrives during the waiting scene is kept. The incoming bitmap
		// is recycled unless it is kept as the background, so callers must not use it after this call.
		if(scene == MyConst.SCENE_INIT && mBackImg == null){

			// 画像を拡大して登録
			mBackImg = Bitmap.createScaledBitmap(imgData,800,1350,true);
		}

		// Bitmap.createScaledBitmap returns the source itself when it is already 800x1350, so
		// recycling it then would destroy the stored background.
		if(mBackImg != imgData){
			imgData.recycle();
		}

	}

	// ステータス読み込み
	public void setStatus(int i,String strData){

		// i is 0 for the player and 1 for the opponent.
		DataUnit uData = unitData[i];

		// A unit's status is applied only once; later replies are ignored after a successful
		// parse.
		if(uData.initFlag != true){

			try{

				// ステータスデータ分解
				String[] arrText = strData.split("\n");

				int cnt = 0;
				String name = arrText[cnt++];
				if (name.length() > 10) {
					name = name.substring(0, 10);//10文字までに制限
				}
				uData.name = name;
				uData.lv = Integer.parseInt(arrText[cnt++]);
				uData.maxHp = Integer.parseInt(arrText[cnt++]);
				uData.hp = uData.maxHp;
				cnt++;
				uData.atk = Integer.parseInt(arrText[cnt++]);
				uData.def = Integer.parseInt(arrText[cnt++]);
				uData.dex = Integer.parseInt(arrText[cnt++]);
				uData.job = arrText[cnt++];
				cnt++;
				uData.imgNum= arrText[cnt++];

				// スキル効果(1,2,3)
				uData.ouenKouka[0] = Integer.parseInt(arrText[18].trim());
				uData.ouenKouka[1] = Integer.parseInt(arrText[19].trim());
				uData.ouenKouka[2] = Integer.parseInt(arrText[20].trim());

				// ボーナス効果(1,2,3)
				uData.itemKouka[0] = Integer.parseInt(arrText[21].trim());
				uData.itemKouka[1] = Integer.parseInt(arrText[22].trim());
				uData.itemKouka[2] = Integer.parseInt(arrText[23].trim());

				// 自分のデータ
				if(i == 0){

					//勝利ポイント,アイテムリスト取得
					myResultId = Integer.parseInt(arrText[11]);
					myWinPoint = Integer.parseInt(arrText[12]);
					itemBox.myItem = arrText[13];

					// CPU戦の場合敵のパラメータも生成
					if(cpuBattle == true){
						DataUnit enemy = unitData[1];

						// 名前,種類
						enemy.name = "CPU";

						// ステータス
						enemy.maxHp = Integer.parseInt(arrText[14].trim());
						enemy.atk = Integer.parseInt(arrText[15].trim());
						enemy.def = Integer.parseInt(arrText[16].trim());
						enemy.dex = Integer.parseInt(arrText[17].trim());

						Random enemyRand = new Random();
						// Gives 0.1, 0.2, 0.3 or 0.4, so the CPU's HP is multiplied by 1.1-1.4 and
						// its attack, defense and dex by 0.9-1.2; with 0.3, for example, HP ×1.3
						// and the others ×1.1.
						float ranNum = (enemyRand.nextInt(4)+1)/10f;

						// ステータスアップ
						enemy.maxHp *= (1+ranNum);
						enemy.atk *= (0.8f+ranNum);
						enemy.def *= (0.8f+ranNum);
						enemy.dex *= (0.8f+ranNum);

						// hpと基本イメージ設定
						enemy.hp = enemy.maxHp;
						battle.upDateHp(enemy, 0);

						// 自分と種類が異なるようにする
						while(true){

							// Draws image names "c<1..23>_<1..2>" until one differs from the
							// player's, so both sides never share a sprite.
							Random ranImg = new Random();
							int ran = ranImg.nextInt(23) + 1;
							ranImg = new Random();
							int hiro = ranImg.nextInt(2) + 1;
							String enemyStr = "c" + ran + "_" + hiro;

							if(enemyStr.equals(uData.imgNum) == false){

								enemy.imgNum = enemyStr;

								break;
							}

						}

						// データ登録完了
						enemy.initFlag = true;
					}

				}

			}catch(Exception ex){
				// Any missing line or bad number skips setting initFlag, so doUpdate requests the
				// status again 30 frames later.
				return;
			}

			// hpバー表示
			battle.upDateHp(uData, 0);

			// Set only after the HP bar update, so doUpdate sees the unit as ready only once it is
			// fully set up.
			uData.initFlag = true;

		}


	}

	// キャラ画像読み込み
	private void loadChrImg(){

		// Walking frames are scaled to 120x120.
		int width = 120;
		int height = 120;

		Matrix m = new Matrix();
		// A horizontal mirror; row 1 of chrImg is the mirrored copy of row 0.
		m.preScale(-1, 1);// 左右反転用マトリックス

		// Loads both units, so both imgNum values must already have been set by setStatus.
		for (int j = 0; j < 2; j++) {

			DataUnit unit = unitData[j];

			// 画像表示
			for (int i = 0; i < 5; i++) {
				// Frames "<imgNum>_0" to "_4" fill the five columns of row 0.
				String imgName = unit.imgNum + "_" + i;
				int imgId = resources.getIdentifier(imgName,"drawable", activity.getPackageName());
				Bitmap bmpChr = BitmapFactory.decodeResource(resources, imgId);
				unit.chrImg[0][i] = Bitmap.createScaledBitmap(bmpChr,width,height,true);//拡大縮小
				// The decoded bitmap is recycled only when scaling produced a new object.
				if(unit.chrImg[0][i] != bmpChr){
					bmpChr.recycle();
				}

				// 左右反転
				unit.chrImg[1][i] = Bitmap.createBitmap(unit.chrImg[0][i], 0, 0,width, height, m, true);

			}

			// 上下,斬り用の画像設定
			String[] arrText = unit.imgNum.split("c");
			// For example, "c5_2" splits on "c" into ["", "5_2"], so the sheet name is
			// "game_char_5_2".
			String imgName = "game_char_" + arrText[1];
			int imgId = resources.getIdentifier(imgName,"drawable", activity.getPackageName());
			Bitmap bmpUpDown = BitmapFactory.decodeResource(resources, imgId);

			int width2 = 84;
			int height2 = 84;

			// 上下の画像設定
			for (int i = 0; i < 2; i++) {

				// 上
				Bitmap bmpUp = Bitmap.createBitmap(bmpUpDown,42+i*42,42,42,42);
				// The sheet has 42x42 cells: the up frames come from row y=42 at x 42 and 84, and
				// the down frames from row 0 at x 0 and 42. Each is scaled to 84x84 into rows 2
				// and 3.
				unit.chrImg[2][i] = Bitmap.createScaledBitmap(bmpUp,width2,height2,true);//拡大縮小
				bmpUp.recycle();

				// 下
				Bitmap bmpDown = Bitmap.createBitmap(bmpUpDown,i*42,0,42,42);
				unit.chrImg[3][i] = Bitmap.createScaledBitmap(bmpDown,width2,height2,true);//拡大縮小
				bmpDown.recycle();

			}
			// The sheet is recycled only after all four crops have been scaled into separate
			// bitmaps.
			bmpUpDown.recycle();

		}

	}

	// 戦闘時データ(速さからキャラの動き方などを決める)
	public void initUnitVal(){

		// 合計速さ
		float dexTotal = 0;
		// Sums both units' dex so that each unit's share can be computed.
		for(DataUnit data : unitData){
			dexTotal += data.dex;
		}


		// Each unit's share of total dex is clamped to 0.3..0.7 and multiplied by 7. For example,
		// dex 30 and 70 give 2.1 and 4.9, and dex 10 and 90 are clamped to the same 2.1 and 4.9.
		for(DataUnit unit : unitData){

			// 行動値に加える量（素早さの割合）
			float per = (unit.dex / dexTotal) ;

			// 限界値下限0.3
			if(per < 0.3){
				per = 0.3f;
			}

			// 限界値上限0.7
			if(per > 0.7){
				per = 0.7f;
			}

			float actVP = 7f * per;
			unit.actValPlus = actVP;

			// Movement, jump and attack constants are identical for both units; only actValPlus
			// depends on stats.
			unit.moveSpd = 12;

			// ジャンプ
			unit.maxJumpCount = 13;
			unit.maxJumpPower = 37f;

			// 攻撃時の移動速度と距離
			unit.maxAtkDelay = 15;
			unit.atkMoveCount = 27;
			unit.atkMoveSpd = 20f;

		}

	}

	// データ初期化
	private void initData() {

		unitData = new DataUnit[2];
		DataUnit my = new DataUnit();
		DataUnit enemy = new DataUnit();
		unitData[0] = my;
		unitData[1] = enemy;

		// セルフUDP通信用IP取得
		for (int i = 0; i < 2; i++) {

			// Network identity for each side comes from the activity's arrays at the same index, 0
			// for the player and 1 for the opponent.
			DataUnit uData = unitData[i];

			uData.chrImg = new Bitmap[4][5];

			uData.width = 80;
			uData.height = 80;

			uData.idx = i;
			uData.userId = activity.userId[i];
			uData.selialId = String.valueOf(uData.userId);
			uData.globalIp = activity.globalIp[i];
			uData.localIp = activity.localIp[i];
			uData.port = activity.portNum[i];

			// フラグ類
			uData.atkFlag = -1;
			// -1 marks no pending action; effKind -1 is the "nothing to show" value checked by
			// setDamageEffect.
			uData.blockFlag = -1;
			uData.effKind = -1;

			// レーダーの色
			if(i == 0){
				// Blue marks the player and red the opponent on the radar, both at alpha 150.
				uData.radarPaint.setColor(Color.BLUE);
			}else{
				uData.radarPaint.setColor(Color.RED);
			}
			uData.radarPaint.setAlpha(150);
		}

		// 敵のID(自分の次のデータ)
		// IDが存在しない場合CPU戦
		if(enemy.userId <= 0){
			// With no opponent id there is no peer, so the local side acts as host and builds the
			// stage itself.
			cpuBattle = true;
			hostFlag = true;
		}else{

			// 個体IDが小さい方をホストに
			if(my.userId < enemy.userId){
				// Both peers compare the same two ids, so exactly one of them becomes host without
				// any extra exchange.
				hostFlag = true;
			}else{
				hostFlag = false;
			}

		}


		// 敵と同じグローバルIPの場合はローカルIPを使用する
		if(cpuBattle == false){

			// Peers behind the same global address are reached through the opponent's local
			// address instead.
			if(enemy.globalIp.equals(my.globalIp)){
				enemy.useIp = enemy.localIp;
			}else{
				enemy.useIp = enemy.globalIp;
			}

		}

		// 画像系 共通(結果表示など)
		int textSize = 80;
		mResultLabel = new LibFrameText(textSize);
		mResultLabel.paintStroke.setStrokeWidth(9);

		textSize = 50;
		mSubResultLabel = new LibFrameText(textSize);
		mSubResultLabel.paintStroke.setStrokeWidth(5);

		// 勝利ポイント(背景画像)
		Bitmap bmpPoint = BitmapFactory.decodeResource(resources, R.drawable.point_back);
		// The win-point panel and its parts are placed relative to WIN_TOP, with language-specific
		// text images.
		mWinBackImg = new LibImg(bmpPoint, 740f, 120f);
		mWinBackImg.setPos(30f, WIN_TOP + 10f);

		// 勝利ポイント(テキスト,ポイントつき)
		if ("ja".equals(lang)) {
			bmpPoint = BitmapFactory.decodeResource(resources, R.drawable.point_text0);
		} else {
			bmpPoint = BitmapFactory.decodeResource(resources, R.drawable.point_text0_en);
		}
		mWinMsgImg = new LibImg(bmpPoint, 293f, 30f);
		mWinMsgImg.setPos(124f, WIN_TOP + 55f);

		if ("ja".equals(lang)) {
			bmpPoint = BitmapFactory.decodeResource(resources, R.drawable.point_text1);
			mWinPointImg = new LibImg(bmpPoint, 52f, 30f);
		} else {
			bmpPoint = BitmapFactory.decodeResource(resources, R.drawable.point_text1_en);
			mWinPointImg = new LibImg(bmpPoint, 108f, 30f);
		}
		mWinPointImg.setPos(571f, WIN_TOP + 55f);

		// 強い敵を倒したときの強調表示
		Bitmap[] arrWinDecoBmp;

		arrWinDecoBmp = new Bitmap[2];
		arrWinDecoBmp[0] = BitmapFactory.decodeResource(resources, R.drawable.f1);
		arrWinDecoBmp[1] = BitmapFactory.decodeResource(resources, R.drawable.f2);
		mWinLeft = new LibImg(arrWinDecoBmp, 150f, 120f);
		mWinLeft.setPos(2f, 180f);

		arrWinDecoBmp = new Bitmap[2];
		arrWinDecoBmp[0] = BitmapFactory.decodeResource(resources, R.drawable.f3);
		arrWinDecoBmp[1] = BitmapFactory.decodeResource(resources, R.drawable.f4);
		mWinRight = new LibImg(arrWinDecoBmp, 150f, 120f);
		mWinRight.setPos(648f, 180f);

		// ボーナス文字と背景画像
		arrWinDecoBmp = new Bitmap[2];
		arrWinDecoBmp[0] = BitmapFactory.decodeResource(resources, R.drawable.bonus_back);
		if ("ja".equals(lang)) {
			arrWinDecoBmp[1] = BitmapFactory.decodeResource(resources, R.drawable.bonus_text);
		} else {
			arrWinDecoBmp[1] = BitmapFactory.decodeResource(resources, R.drawable.bonus_text_en);
		}
		mWinStrong = new LibImg(arrWinDecoBmp, 250f, 121f);
		mWinStrong.setPos(140f, 190f);

		// 接続中画像
		Bitmap[] arrConnectImg = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			String imgName = "connecting" + i;
			int imgId = resources.getIdentifier(imgName, "drawable", activity.getPackageName());
			arrConnectImg[i] = BitmapFactory.decodeResource(resources, imgId);
		}
		// Four frames for the connecting animation, cycled by animeNum4.
		mConnectImg = new LibImg(arrConnectImg, 450f, 72f);

		// 終了ボタン
		if ("ja".equals(lang)) {
			bmpPoint = BitmapFactory.decodeResource(resources, R.drawable.end_button_ja);
		} else {
			bmpPoint = BitmapFactory.decodeResource(resources, R.drawable.end_button_en);
		}
		mEndBtn = new LibImg(bmpPoint, 287f, 124f);
		// The button's destination rectangle is also used as the hit area in onTouchEvent.
		mEndBtn.setPos(256, 570);

		mResultLabel = new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);
		mSubResultLabel = new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);

		// マスク画像
		mMaskPaint.setColor(Color.rgb(30,30,30));

		// 準備文
		mReadyLabel = new LibFrameText(10);
		// The initial size 10 is overwritten every countdown frame in doDraw.
		mReadyLabel.paintStroke.setStrokeWidth(3f);
		mReadyLabel.paint.setColor(Color.rgb(255, 255, 0));
		mReadyLabel.paintStroke.setColor(Color.rgb(255, 69, 0));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Derived from the real size; for example, a 1080x1920 surface gives a scale of 1.35 by
		// about 1.42, and touch rates of their inverses.
		mScaleX = (float) getWidth() / (float) 800;
		mScaleY = (float) getHeight() / (float) 1350;
		mTouchRate.x = (float) 800 / (float) getWidth();
		mTouchRate.y = (float) 1350 / (float) getHeight();
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		// The first frame runs immediately, then one runs every INTERVAL microseconds; a slow
		// frame delays the next rather than overlapping it on the single thread.
		mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL,TimeUnit.MICROSECONDS);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// スレッドの終了を待つ
		mExecutor.shutdownNow();
		// Waits for any running frame to finish before release, so no frame draws bitmaps that are
		// being recycled.
		try {
			mExecutor.awaitTermination(Long.MAX_VALUE,TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}

		// 画像の開放
		if(releaseFlag == true){
			release();
		}

	}

	// スレッド
	private Runnable mMainLoop = new Runnable() {

		@Override
		public void run() {
			// Update and draw run back to back on the executor thread; doDraw is called even when
			// doUpdate returns early.
			doUpdate();
			doDraw();
		}
	};

	// 画像開放
	private void release() {

		// Each image is recycled and its reference cleared.
		imgRelease(mBackImg);
		mBackImg = null;

		imgRelease(mConnectImg);
		mConnectImg = null;

		imgRelease(mEndBtn);
		imgRelease(mWinBackImg);
		imgRelease(mWinMsgImg);
		imgRelease(mWinPointImg);
		imgRelease(mWinLeft);
		imgRelease(mWinRight);
		imgRelease(mWinStrong);

		mEndBtn = null;
		mWinBackImg = null;
		mWinMsgImg = null;
		mWinPointImg = null;
		mWinLeft = null;
		mWinRight = null;
		mWinStrong = null;

		// キャラチップ画像
		if(unitData != null){
			for(DataUnit unit : unitData){
				if(unit != null){
					// Recycles all four rows of each unit's character frames.
					imgRelease(unit.chrImg);
					unit.chrImg = null;
				}
			}
		}

		// 各インスタンス
		battle.release();
		battle = null;

		status.release();
		status = null;

		controller.release();
		controller = null;

		effect.release();
		effect = null;

		itemBox.release();
		itemBox = null;

		msgBox.release();
		msgBox = null;

		stage.release();
		stage = null;

	}

	// 画像開放用
	public void imgRelease(Bitmap bmp) {
		// Null-tolerant, so the recursive overloads can pass empty slots.
		if (bmp != null) {
			bmp.recycle();
		}
	}

	/**
	 * Recycles every bitmap in the array, skipping nulls.
	 */
	public void imgRelease(Bitmap[] arrBmp) {
		if (arrBmp != null) {
			for (Bitmap bmp : arrBmp) {
				imgRelease(bmp);
			}
		}
	}

	/**
	 * Used for chrImg, whose rows are recycled one by one through the array overload.
	 */
	public void imgRelease(Bitmap[][] arrBmp) {
		if (arrBmp != null) {
			for (Bitmap[] bmps : arrBmp) {
				imgRelease(bmps);
		    }
		}
	}

	/**
	 * Delegates to LibImg.release; null references are skipped.
	 */
	public void imgRelease(LibImg img) {
		if (img != null) {
			img.release();
		}
	}

}
