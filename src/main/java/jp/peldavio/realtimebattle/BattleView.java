/*
 * Runs a two-player or CPU battle on a SurfaceView from one scheduled thread that does an update
 * step and then a draw step about 24 times a second. The scene only moves forward: init fetches
 * the background and both players' status, sync starts UDP and waits for the first sync or a CPU
 * opponent, then battle, then end, which drains UDP and reports the result to the server until it
 * succeeds or times out. The Game* helpers all receive this view and share its scene, scale,
 * animation counters and shake offset. Touches arrive on another thread, are mapped into the
 * 840x1400 design space and are serialized with the update step through mLock.
 */
package jp.peldavio.realtimebattle;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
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
public class BattleView extends SurfaceView implements SurfaceHolder.Callback{
	 BattleActivity activity;
	Resources resources;
	 LibHTTP libHTTP;
	 LibUDP libUDP;

	 GameCommand command;
	 GameDamage damage;
	 GameEffect effect;
	 GameHelp help;
	 GameItemBox itemBox;
	 GameLog log;
	 GameMsgBox msgBox;
	 GameUnit unit;

    //off_screenのサイズを合わせる
     static final int DESIGN_SCREEN_WIDTH = 840;
     static final int DESIGN_SCREEN_HEIGHT = 1400;

	//背景画像の高さ
	 static final int BACK_IMG_HEIGHT = 960;
	
	 /**
	  * Set at SCENE_INIT from the view size: scaleX = screenX / 840, scaleY = screenY / 1400, and
	  * scaleSmall is the smaller of the two; e.g. a 1080x1920 view gives 1.286, 1.371 and 1.286.
	  */
	 float screenX, screenY, scaleX, scaleY, scaleSmall;

     //ゲーム状態管理
    int gameScene;//ゲームシーン

    //シーン状態
    static final int SCENE_NOT = 0;
    /**
     * Scenes advance in this numeric order, and the draw and touch code compare them with >= and
     * <=, so the values must stay ordered.
     */
    static final int SCENE_INIT = 1;
    static final int SCENE_SYNC = 2;
    static final int SCENE_BATTLE = 3;
    static final int SCENE_END = 4;

     //戦闘結果
     boolean resultOK; //結果報告成功
     /**
      * Once either result flag is true, the end button is drawn and accepts taps, and doUpdate
      * stops sending the result.
      */
     boolean resultNG; //結果報告失敗
    /**
     * Frames spent in the reporting phase; a report goes out on every 40th frame and is given up
     * after frame 300.
     */
    private int resultCount;
    int result;
    static final int WIN = 1;
    static final int LOSE = 2;
    static final int DRAW = 3;


    // 画面解放
    boolean releaseFlag;

    // Connectionサイン制御
    boolean connectImgFlag;
    boolean firstSyncFlag;
    boolean connectError;
    /**
     * Only the value 1 is tested: it forces the win points to 0, and it is sent to the server as
     * the error field.
     */
    int connectErrorState = 0;

    private LibImg mBackImg;
    private int backImgNum;
    private LibImg mEndBtn;
    private RectF mEndBtnRect;

    // 揺らし
    private int mShakeCount;
    private int mShakePattern;
    /**
     * Horizontal offset built up by animation() and returned to 0 when a shake ends.
     */
    float shakeX;

    // アニメーションカウント
    private int mAnimeCount;
    int animeNum2;//点滅アニメ
    int animeNum4;//キラキラアニメ
    int animeNum12;//回転アニメ
    /**
     * Frames, up to 70, that the host waits at SCENE_END for the UDP lists to empty before
     * stopping UDP.
     */
    private int mEndCount;//終了待ちカウント
    /**
     * Counters step only when mAnimeCount exceeds this value, so they advance once every 5 frames.
     */
    private static final int ANIME_COUNT_SPD = 4;

    // スクリーン上のタッチ座標
    private Point mTouchPoint = new Point();
    /**
     * Start of the current gesture in design coordinates; (0,0) means no gesture, so a press that
     * maps exactly to (0,0) is not recorded as a start.
     */
    private Point mTouchFirstPoint = new Point();

     private ScheduledExecutorService mExecutor;
    private SurfaceHolder mSurfaceHolder;

     /**
      * Frame period in microseconds: 1,000,000 / 24 truncates to 41666, about 24 frames a second.
      */
     private static final long INTERVAL = (long)(1E6 / 24);

    /**
     * Only registers the surface callback; helpers and images are built later in
     * changeGameScene(SCENE_INIT), once the view has a size.
     */
    public BattleView(BattleActivity activity) {
        super(activity);

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        this.setClickable(true);
        this.activity = activity;

        resources = activity.getResources();

        gameScene = SCENE_NOT;
    }

    //------------------------------------------------------
    //
    //						ゲームフロー
    //
    //------------------------------------------------------
    //ゲームシーンを変更する
    public void changeGameScene(int phase) {
		Log.v("テスト","シーン変更" + phase);
		if(phase == SCENE_INIT) {
            // getWidth and getHeight must already be valid, which holds because this runs from
            // surfaceCreated.
            screenX = this.getWidth();
            screenY = this.getHeight();
            scaleX = screenX / DESIGN_SCREEN_WIDTH;
            scaleY = screenY / DESIGN_SCREEN_HEIGHT;
            scaleSmall = scaleX <= scaleY ? scaleX : scaleY;

            libHTTP = new LibHTTP(this);
            libUDP = new LibUDP(this);
            command = new GameCommand(this);
            damage = new GameDamage(this);
            effect = new GameEffect(this);
            help = new GameHelp(this);
            itemBox = new GameItemBox(this);
            log = new GameLog(this);
            msgBox = new GameMsgBox(this);
            unit = new GameUnit(this);

            //UDP停止
            libUDP.killUDP();

	    	//背景画像をリクエスト
			Random rnd = new Random();
            // Background numbers run from 1 to 25.
            backImgNum = rnd.nextInt(25) + 1;
			// The reply arrives through setBackImg, and isInitEnd repeats this request every 24
			// frames until it does.
			libHTTP.getBackImg(backImgNum);

	    	//イメージを読み込む
	    	loadImg();
	    	
	        // ユニットの初期設定を行う
	        unit.initUnit();
    	}
    	else if(phase == SCENE_SYNC) {
    		//ゲーム音再生
    		activity.playBGM();

    		//ホストのUDPをコピー
    		libUDP.copySocket();
    		//UDP受信を開始
    		libUDP.ReceiveStart();

    		//ユニットデータ取得
    		DataUnit me = unit.unitData[0];
    		// Index 0 is this player and index 1 the opponent; an opponent id of 0 or less means a
    		// CPU. A human opponent on the same global IP is reached on its local IP, otherwise on
    		// its global one.
    		DataUnit enemy = unit.unitData[1];

    		//SYNC相手がCPUの場合
    		if(enemy.id <= 0) {
    			//制御フラグ設定
    			unit.initCpu();
    			unit.cpuBattle = true;
    			// A CPU battle has no handshake, so sync is marked done at once and isSyncEnd
    			// passes on the next frame.
    			firstSyncFlag = true;
    		}
    		//対戦相手がいる場合
    		else {
    			//グローバルIPが一致している場合
    			if(me.globalIp.equals(enemy.globalIp)) {
    				//LocalIPを使用
    				enemy.useIp = enemy.localIp;
    			}
    			else {
    				//GlobalIPを使用
    				enemy.useIp = enemy.globalIp;
    			}

    			//SYNCコマンド開始
    			libUDP.sendSync();
    		}

    		//ステータスバー初期化
    		unit.initStatusBar();

	    	//アクションバーの初期設定
	    	unit.initActionVal();

	    	//アイテム初期化
			itemBox.init();
		}
    	else if(phase == SCENE_BATTLE) {
    		//ヘルプ表示開始
    		msgBox.openBox();

    		//ヘルプに1WIN必要ポイントを表示させる
    		help.showFirsetWinPoint();
		}
    	else if(phase == SCENE_END && gameScene != SCENE_END) {
    		//メッセージボックス再起動（表示＆入力可）
    		msgBox.openBox();
    		
    		// This end branch runs only once: the gameScene guard stops a repeated SCENE_END
    		// request from reopening boxes and showing the dialog again.
    		connectImgFlag = false;	//演出停止
    		unit.battleActFlag = true;	//演出停止

    		//バナーヘルプに戦闘結果を表示する
    		help.setResult(result);

    		//所持アイテムを整理する
    		itemBox.closeBox();
    		
    		//音量を一部下げる
    		activity.setVolumeBGM(0.5f,0.5f);
    		
    		//そもそも第一戦闘が開始されていない場合は報告を送らない
    		if(!unit.firstBattleActFlag) {
    			// With no first battle, nothing is reported, so the end button appears at once.
    			resultNG = true;
    		}
    		else {
	    		//ウィンポイントを決定する
	    		if(result == DRAW) {
		    		//CPU戦だったばあい０
		    		if(unit.cpuBattle) {
		    			// Points by outcome: a draw gives 0 against the CPU and 2 against a
		    			// person, and a loss gives 0 and 1; a win keeps whatever unit.myWinPoint
		    			// already holds.
		    			unit.myWinPoint = 0;
		    		}
		    		//対人戦は２
		    		else {
		    			unit.myWinPoint = 2;
		    		}
		    	}
		    	//負けの場合
		    	else if(result == LOSE) {
		    		if(unit.cpuBattle) {
		    			unit.myWinPoint = 0;
		    		}
		    		else {
		    			unit.myWinPoint = 1;
		    		}
		    	}
	    		//エラーの場合
	    		if(connectErrorState == 1) {
	    			// An error state of 1 overrides any outcome with 0 points.
	    			unit.myWinPoint = 0;
	    		}

	    		int myWinPoint = unit.myWinPoint;
	    		int itemPoint = itemBox.itemPoint;
	    		// Item points are added on top; e.g. an online loss with 3 item points shows 1 + 3
	    		// = 4.
	    		int totalPoint = myWinPoint + itemPoint;

	    		//結果メッセージ表示
	    		String ok = "OK";
	    		String titile = "";
	    		String msg = "";
			    if("ja".equals(activity.lang)) {
		    		titile = " 勝点獲得";
		    		msg = "標準勝点 : " + myWinPoint + "\n";
		    		msg += "アイテムpt : " + itemPoint + "\n\n";
		    		msg += "合計勝点 : " + totalPoint;
			    }
			    else {
			    	titile = " Get win points";
		    		msg = "Win points : " + myWinPoint + "\n";
		    		msg += "Item points : " + itemPoint + "\n\n";
		    		msg += "Total points : " + totalPoint;
			    }
		    	
		    	//確定ダイアログ
		    	activity.createDialog(titile, msg, ok);
    		}
    	}

		// Assigned after the setup above, so each phase's setup still sees the previous scene,
		// which the SCENE_END guard relies on.
		gameScene = phase;
	}

    //メイン処理
	private void doUpdate() {
        // Held for the whole update so touch handling on the UI thread never sees helpers
        // mid-update; doDraw runs outside this lock.
        synchronized (mLock) {

        	// UDP receiving is started in the SCENE_SYNC setup, so it is not polled during init.
        	if(gameScene >= SCENE_SYNC) {
	    		//UDP制御
	        	libUDP.upDate();
        	}

        	//アニメーションカウント
        	animation();

            //制御
            damage.upDate();
            itemBox.upDate();
            msgBox.upDate();
            // Helpers update before the scene check, so a transition made below takes effect from
            // the next frame.
            unit.upDate();

            //ゲーム設定画面
            if(gameScene == SCENE_INIT) {
            	//ゲームデータ初期化
				if(isInitEnd()) {
					//同期シーンにする
					changeGameScene(SCENE_SYNC);
				}
            }
            //SYNC画面
            else if(gameScene == SCENE_SYNC) {
				//同期完了
				if(isSyncEnd()) {
					//戦闘開始
					changeGameScene(SCENE_BATTLE);
				}
            }
            //戦闘中
            else if(gameScene == SCENE_BATTLE) {
            	//コマンド選択
            	command.upDate();

            	// Only the host runs upDateBattle.
            	if(unit.hostFlag) {
            		unit.upDateBattle();
            	}
            }
            //戦闘終了＆送信待ち
            else if(gameScene == SCENE_END) {
            	// The host first waits while either UDP list holds entries, for at most 70 frames
            	// (about 3 seconds); on the 70th it stops UDP, and reporting begins on the next
            	// frame. A non-host, or a host with empty lists, goes straight to reporting.
            	if(unit.hostFlag && (libUDP.sendList.size() != 0 || libUDP.reList.size() != 0) && mEndCount < 70) {
            		mEndCount++;
            		if(mEndCount == 70) {
            			//UDPを停止する
            			libUDP.stopUDP();
            		}
            	}
            	//結果送信
            	else if(!resultOK && !resultNG){
            		//第一戦闘が開始されている場合
            		if(unit.firstBattleActFlag) {
	            		//ゲームサーバーに戦闘結果を送信する
	            		if(resultCount % 40 == 0) {
		            		// resultCount starts at 0, so the first report goes out at once and is
		            		// repeated at 40, 80 … 280 (eight tries) while neither result flag is
		            		// set.
		            		sendResult();
	            		}
	            		// At count 301, about 12.5 seconds in, reporting is given up and marked
	            		// failed.
	            		if(resultCount > 300) {
	            			help.setResultNG();
	            			resultNG = true;
	            		}
	            		resultCount ++;
            		}
            	}
            }

        }
	}

    //描画処理
	private void doDraw() {
    	// Draw order is layer order: background, connection sign, units, commands, help, effects,
    	// damage, end button, then log, item box and message box on top.
    	Canvas canvas = null;
    	try {
	        canvas = mSurfaceHolder.lockCanvas();
	        canvas.drawRGB(0, 0, 0);

	        //背景画像を表示する
	        if(gameScene >= SCENE_SYNC) {
	        	// The background is present here, because isInitEnd only lets SCENE_INIT end after
	        	// setBackImg has stored it.
	        	mBackImg.draw(canvas);
	        }

	        //接続画面
	        if(gameScene <= SCENE_SYNC) {
	        	help.drawConnect(canvas);
	        }
	        //接続表示フラグが立っている場合
	        else if(connectImgFlag) {
	        	help.drawConnect2(canvas);
	        }

			if(gameScene >= SCENE_BATTLE) {
				unit.draw(canvas);//ユニット

            	command.draw(canvas);//コマンド
				help.draw(canvas);//ヘルプ

				effect.draw(canvas);//エフェクト
				damage.draw(canvas);//ダメージ

	        	if(resultOK || resultNG) {
	        		//戦闘終了ボタンを表示
	        		mEndBtn.draw(canvas);
	        	}

	        }

			if(gameScene >= SCENE_BATTLE) {
	            log.draw(canvas);//ログ
				itemBox.draw(canvas);//アイテムボックス
				msgBox.draw(canvas);//情報ボックス
			}
    	}
    	finally {
			// 描画系処理は必ずこのfinallyの中でunlockする
			if (canvas != null) {
			     // Only a canvas that was actually locked is posted; skipping this would leave the
			     // surface locked.
			     mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
    	}
    }


	//------------------------------------------------------
    //
    //			ゲーム中のタッチ処理
    //
	//------------------------------------------------------
    //タッチアクションを行う
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches are ignored until battle starts, but true is still returned so the view keeps
    	// receiving the gesture.
    	if(gameScene > SCENE_SYNC) {
		    //スクリーンに合わせるようスケールを変更したタッチ座標
		    mTouchPoint.x = (int)(event.getX() * DESIGN_SCREEN_WIDTH / screenX);
		    mTouchPoint.y = (int)(event.getY() * DESIGN_SCREEN_HEIGHT / screenY);

		    synchronized (mLock) {
		    switch (event.getAction()) {

		    	//タッチダウン時
		    	case MotionEvent.ACTION_DOWN:
		    		//座標が指定されていない場合
		        	if(mTouchFirstPoint.x == 0 && mTouchFirstPoint.y == 0) {
		        		// Only the first DOWN of a gesture is kept until the start point is
		        		// cleared on release.
		        		mTouchFirstPoint.set(mTouchPoint.x,mTouchPoint.y);
		        	}
		            break;

		        //タッチリリース時
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		        	// Handlers get both the start and end point, so a tap is judged by where it
		        	// began and where it ended.
		        	log.touchUp(mTouchFirstPoint,mTouchPoint);
		        	// The message box sees the release only while itemBox.state is 0, and the item
		        	// box and commands only while msgBox.state is 0.
		        	if(itemBox.state == 0) {
		        		msgBox.touchUp(mTouchFirstPoint,mTouchPoint);
		        	}

		        	//メッセージボックスが稼働していない場合
		        	if(msgBox.state == 0) {
		        		//処理終了ボタンを押した場合
		        		if((resultOK || resultNG) && !log.bigLog &&
		        				mEndBtnRect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) &&
		        					mEndBtnRect.contains(mTouchPoint.x, mTouchPoint.y)) {
		        			//ゲーム終了
		        			activity.exitGame();
		        			// The end button fires only when a result is settled, log.bigLog is
		        			// false, and both press and release lie inside its rectangle; this
		        			// break skips clearing the start point.
		        			break;
		        		}
		        		else {
		        			itemBox.touchUp(mTouchFirstPoint,mTouchPoint);
			        		command.touchUp(mTouchFirstPoint,mTouchPoint);
		        		}
		        	}

		            // Clears the gesture so the next DOWN records a new start.
		            mTouchFirstPoint.set(0,0);
		            break;

		        //タッチムーブ時
		        case MotionEvent.ACTION_MOVE:
		        	// The message box always sees moves; the item box only while the message box
		        	// state is 0.
		        	msgBox.touchMove(mTouchFirstPoint,mTouchPoint);

		        	if(msgBox.state == 0) {
		        		itemBox.touchMove(mTouchFirstPoint,mTouchPoint);
		        	}
		            break;

		        }
		    }
    		}

    	return true;
    }

    /**
     * Lets helpers drop a gesture in progress so the next DOWN becomes a new start.
     */
    public void resetTouch() {
    	mTouchFirstPoint.set(0, 0);
    }

    //---------------------------------------------------------
    //
    //					アニメーション
    //
    //---------------------------------------------------------
    //アニメーションカウント
    public void animation(){
    	mAnimeCount++;
    	// Each counter steps on every fifth call and wraps: animeNum2 cycles 0–1, animeNum4 0–3
    	// and animeNum12 0–11.
    	if(mAnimeCount > ANIME_COUNT_SPD) {
    		mAnimeCount = 0;
			animeNum2++;
			if(animeNum2 >= 2) {
				animeNum2 = 0;
			}
			animeNum4++;
			if(animeNum4 >= 4) {
				animeNum4 = 0;
			}
			animeNum12++;
			if(animeNum12 >= 12) {
				animeNum12 = 0;
			}
    	}

		//画面揺らしカウント
		if(mShakeCount > 0) {
			// A shake lasts 10 frames: while the count is 9 down to 5 the offset moves one way,
			// and from 4 to 0 it moves back; e.g. pattern 0 goes up by 2.5 five times to 12.5,
			// then back down to 0.
			mShakeCount--;

			switch(mShakePattern) {
			//横揺らし
			case 0:
				if(mShakeCount < 5) {
	   				shakeX -= 2.5f;
				}
				else {
	   				shakeX += 2.5f;
				}
				break;
			case 1:
				if(mShakeCount < 5) {
	   				shakeX += 2.5f;
				}
				else {
	   				shakeX -= 2.5f;
				}
				break;
			//強い横揺らし
			case 2:
				if(mShakeCount < 5) {
	   				shakeX -= 10.0f;
				}
				else {
	   				shakeX += 10.0f;
				}
				break;
			case 3:
				if(mShakeCount < 5) {
	   				shakeX += 10.0f;
				}
				else {
	   				shakeX -= 10.0f;
				}
				break;
			}
   			// Forcing 0 at the end removes any leftover offset.
   			if(mShakeCount == 0) {
   				//移動位置は元の位置に設定する
   				shakeX = 0;
   			}
		}
    }

    //画面揺らし振幅を設定
	public void shakeScreen(int pattern) {
		//攻撃揺らしよりも上位の取得(強制セット）
    	if(pattern > 2) {
    		// Patterns above 2 always restart the shake; patterns 0 to 2 start one only when none
    		// is running, so they never cut one short.
    		mShakePattern = pattern;
    		mShakeCount = 10;
   			shakeX = 0;
		}
		//攻撃揺らしの取得(未振動時のみセット)
		else {
	    	if(mShakeCount <= 0) {
	    		mShakePattern = pattern;
	    		mShakeCount = 10;
	       		shakeX = 0;
	    	}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first creation starts the game; a surface recreated later continues the current
		// scene with a new loop.
		if(gameScene == SCENE_NOT)
		changeGameScene(SCENE_INIT);

        // A new single-thread executor each time, because surfaceDestroyed shuts the previous one
        // down.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mExecutor.shutdownNow();
        try {
            // Waits without limit for a running frame to finish, so nothing updates or draws while
            // the data below is freed; any exception is ignored.
            mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Exception e){}

        //データを解放する
        if(releaseFlag) {
        	// Images and helpers are freed only when releaseFlag is true; otherwise they are kept
        	// so a recreated surface can go on using them.
        	release();
        	command.release();
        	command = null;
        	effect.release();
        	effect = null;
        	help.release();
        	help = null;
        	itemBox.release();
        	itemBox = null;
        	msgBox.release();
        	msgBox = null;
        	unit.release();
        	unit = null;
        }
	}


    //---------------------------------------------------------

	 private boolean isInitEnd() {
		// Called once per frame during SCENE_INIT; it returns true only when all the initial data
		// has arrived.
		boolean flag = false;

		DataUnit myData = unit.unitData[0];
		DataUnit enemyData = unit.unitData[1];

		// One call per frame makes 24 counts about one second between retries.
		mInitCount++;

		//24フレーム毎に処理を実行
		if(mInitCount % 24 == 0) {
			//背景画像が設定されていない場合
			if(mBackImg == null) {
				libHTTP.getBackImg(backImgNum);
			}
			//自分が設定されていない場合
			if(!myData.initFlag) {
				// Each request is repeated until its reply sets the matching initFlag.
				libHTTP.getUserStatus(myData.id);
			}
			//CPU以外と設定されている場合
			if(enemyData.id > 0) {
				if(!enemyData.initFlag) {
					libHTTP.getUserStatus(enemyData.id);
				}
			}
		}

		// Ready once the background and this player's status exist, and the opponent is either a
		// CPU (id 0 or less) or has its status too.
		if(mBackImg != null) {
			if(myData.initFlag) {
				//CPU戦もしくは相手の初期化済みの場合
				if(enemyData.id <= 0 || enemyData.initFlag) {
					flag = true;
				}
			}
		}

		return flag;
	}
    //---------------------------------------------------------
    //
    //				戦闘準備完了
    //
    //---------------------------------------------------------
    //初期化待ちカウント
    private int mInitCount;

    //-------------------------------------------------
    //					SYNC
    //-------------------------------------------------
    private boolean isSyncEnd() {

		// Done at once in a CPU battle; against a person, only once firstSyncFlag is true.
		boolean flag = false;

		//CPU戦の場合
		if(unit.cpuBattle) {
			flag = true;
		}
		//対人戦の場合
		else {
			//初回SYNCが完了している場合
			if(firstSyncFlag) {
				flag = true;
			}
		}

		return flag;
	}

    //-------------------------------------------------
    //					同期処理
    //-------------------------------------------------
    //サーバーに戦闘結果を報告する
    //----------------
    //  戦闘結果報告
    //----------------
    private void sendResult() {

    		//自分の結果報告ID
        	int myResultId = unit.myResultId;
    		//第一ユーザーのID
    		int userId1 = activity.userId[0];
    		//戦闘の結果
    		int vsResult = result;
    		//コンピュータ戦か否か
    		int computerFlag = 0;
    		// Sent as 1 for a CPU battle and 0 otherwise.
    		if(unit.cpuBattle) {
    			computerFlag = 1;
    		}
    		//第２ユーザーのID
    		int userId2 = activity.userId[1];
    		//通信エラーの有無
    		int errorFlag = connectErrorState;
    		//アイテムポイント
    		int itemPoint = itemBox.itemPoint;

    		//値をXORで変換する
        	int param1 = 2;
    		// Masking clears the sign bit, so a negative value such as -1 becomes 0x7fffffff
    		// before encoding.
    		int param2 = myResultId & 0x7fffffff;
    		int param3 = userId1 & 0x7fffffff;
    		int param4 = vsResult & 0x7fffffff;
    		int param5 = computerFlag & 0x7fffffff;
    		int param6 = userId2 & 0x7fffffff;
    		int param7 = errorFlag & 0x7fffffff;
    		int param8 = itemPoint & 0x7fffffff;

    		int imeiNum = 912345678;
        	// Every field, including the constant 2 in param1, is XORed with the same fixed number
        	// and then written as lowercase hex without leading zeros.
        	param1 = param1 ^ imeiNum;
    		param2 = param2 ^ imeiNum;
    		param3 = param3 ^ imeiNum;
    		param4 = param4 ^ imeiNum;
    		param5 = param5 ^ imeiNum;
    		param6 = param6 ^ imeiNum;
    		param7 = param7 ^ imeiNum;
    		param8 = param8 ^ imeiNum;

    		String s1 = Integer.toHexString(param1);
    		String s2 = Integer.toHexString(param2);
    		String s3 = Integer.toHexString(param3);
    		String s4 = Integer.toHexString(param4);
    		String s5 = Integer.toHexString(param5);
    		String s6 = Integer.toHexString(param6);
    		String s7 = Integer.toHexString(param7);
    		String s8 = Integer.toHexString(param8);

    		// Fields are labelled 01 to 08 and joined with underscores, as in
    		// 01:<hex>_02:<hex>…_08:<hex>, and the result becomes the param query value on
    		// URL_RESULT.
    		String fullData = "01:" + s1 + "_02:" + s2 + "_03:" + s3 + "_04:" + s4 +
    					"_05:" + s5 + "_06:" + s6 + "_07:" + s7 + "_08:" + s8;

    		//コマンド送信
    		String pathCmd = LibHTTP.URL_RESULT + "?param=";
    		//獲得データを追加
    		String pathCmd2 = pathCmd + fullData;
    		// Each call sends a fresh request; doUpdate repeats it every 40 frames while neither
    		// result flag is set.
    		libHTTP.getStringData(pathCmd2);
	}
	//-------------------------------------------------
    //				画像関連
    //-------------------------------------------------
	//Webから取得した背景画像を設定する
	public void setBackImg(Bitmap imgData) {
		//初期化シーンで未設定の場合のみ設定する
		if(gameScene == SCENE_INIT && mBackImg == null) {
			// Stored at 840 by 960 design units. A bitmap arriving outside SCENE_INIT, or after
			// one is already stored (such as a reply to a repeated request), is recycled instead.
			mBackImg = new LibImg(imgData, 840, BACK_IMG_HEIGHT, this);
			mBackImg.shakeFlag = true;
		}
		else {
			imgData.recycle();
		}
	}

	//自画面のイメージを読み込む
	public void loadImg() {
		float imgWidth;
		float imgHeight;
		float x = 0;
		float y = 0;

		//ボタンの表示
		imgWidth = 287;
		imgHeight = 124;
		// The 287x124 button at (277, 656) is centred horizontally ((840 - 287) / 2 ≈ 277), and
		// its hit rectangle reaches (564, 780).
		x = 277;
		y = 656;

		//処理終了ボタン
		if("ja".equals(activity.lang)) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.end_button_ja);
			mEndBtn = new LibImg(bitmap,imgWidth,imgHeight,this);
		}
		else {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.end_button_en);
			mEndBtn = new LibImg(bitmap,imgWidth,imgHeight,this);
		}
		mEndBtn.setPos(x, y);
		// Kept in design coordinates so it can be compared directly with the mapped touch points.
		mEndBtnRect = new RectF(x, y, x + imgWidth, y + imgHeight);
	}
    //読み込んだ画像データを解放する
    public void release() {
		//背景画像を破棄する
		if(mBackImg != null) {
			// Null checks cover a release before the background arrived or before loadImg ran.
			mBackImg.release();
		}
    	if(mEndBtn != null) {
    		mEndBtn.release();
    	}
    }
	//-------------------------------------------------
    //				メインループ
    //-------------------------------------------------
  	 private Runnable mMainLoop = new Runnable() {
  		// Update runs before draw, so each frame shows the state just computed for it.
  		public void run() {
  			doUpdate();
  			doDraw();
  		}
  	};

  	/**
  	 * Shared by doUpdate on the loop thread and onTouchEvent on the UI thread.
  	 */
  	private final Object mLock = new Object();
}
