/*
 * Runs a four-seat boss battle on a SurfaceView, laying everything out on a fixed 800×1350 canvas
 * that is scaled to the real view only when drawn. A single-thread scheduler calls doUpdate and
 * then doDraw about 30 times a second. The integer scene moves from 1 to 5: it waits for player
 * statuses and the enemy image through libHTTP, waits for UDP sync with the other players, lets
 * the host build the stage and CPU fillers and waits for game data, runs the battle, then shows
 * and sends the result. changeScene does each transition's one-time work, while doUpdate polls the
 * flags that the helper objects set on the shared unitData array. Touches are mapped back into the
 * 800×1350 space and passed to the help, battle, item and message helpers.
 */
package jp.peldavio.crashboss;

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
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.R;

@SuppressLint("ClickableViewAccessibility")
public class BattleView extends SurfaceView implements SurfaceHolder.Callback {
	//ゲーム画面は横800・縦1350で固定とし、画像やテキストを表示した後、最後に機種の解像度に合わせて拡大縮小する
private static final long FPS = 30;
/**
 * Period in microseconds for scheduleAtFixedRate; integer division gives 1000000 / 30 = 33333 µs,
 * about 30 frames a second.
 */
private static final long INTERVAL = 1000000 / FPS;
private Runnable mMainLoop;
private ScheduledExecutorService mExecutor;
/**
 * Held for the whole of doUpdate, so each frame's state changes run as one block.
 */
private Object mLock = new Object();

/**
 * Factors from the fixed 800×1350 layout to the real view size. surfaceCreated sets them and
 * doDraw applies them to the canvas once per frame.
 */
private float mScaleY;
private float mScaleX;

/**
 * Frame counter for animation(); the shared sprite indexes advance each time it passes
 * ANIME_COUNT_SPD.
 */
private int mAnimeCount;
boolean animeChangeFlag; boolean connectImgFlag;
/**
 * Each animeNumN cycles 0..N-1 and serves as the frame index for a sprite with N frames, e.g.
 * animeNum4 for the four connecting images and animeNum10 for the SP-ready glow.
 */
int animeNum2,animeNum3,animeNum4,animeNum5,animeNum6,animeNum9,animeNum10;
private static final int ANIME_COUNT_SPD = 6;//スプライトの切り替えスピード(フレーム)
boolean releaseFlag, cpuBattle;
String cpuDataList; boolean resultOK,resultNG; 
/**
 * scene is the current phase 1..5. myIdx is this device's seat in unitData and hostIdx is the
 * first seat holding a real player. myTargetIdx is the unit shown in the left status panel, where
 * 4 means the boss.
 */
int scene,result,myWinPoint,myResultId,myIdx,hostIdx,myTargetIdx,connectErrorState; 
/**
 * Highest starting HP among players loaded by setStatus; setBossStatus uses 70% of it as a floor
 * for the boss base HP.
 */
int strongPlayerHp;
/**
 * Frame counters that pace HTTP polling in scene 1 and result sending in scene 5 to once every 30
 * frames.
 */
private long mHTTPcount, mResultCount;
/**
 * Frames left before the MVP dialog opens in scene 5; while it is above zero the result flow is
 * held back.
 */
private int mMVPshowCount;
/**
 * Frames already spent waiting for this player's pending UDP lists to drain before the result is
 * sent, capped at 60.
 */
private int mEndWaitCount;
private static final int ICON_SIZE = 30;

private SurfaceHolder mSurfaceHolder;

private PointF mTouchPoint = new PointF();
private PointF mTouchFirstPoint = new PointF(); 

private Bitmap mConnectImg[];

BattleActivity activity; String lang; Resources resources;
LibHTTP libHTTP; LibUDP libUDP; GameDamage damage; GameEffect effect; GameMsgBox msgBox; GameItemBox itemBox; GameBattle battle; GameHelp help;
/**
 * Five entries: seats 0..3, ordered by user id in initData, and index 4 for the boss.
 */
DataUnit unitData[];
/**
 * Vertical anchor of the win-point notice; all its images are placed relative to this value.
 */
private static final int WIN_TOP = 350; 
private LibImg mWinBackImg, mWinStrong, mWinMsgImg, mWinPointImg, mWinLeft, mWinRight;
LibImg sklOkImg[];
private Paint mConnectTextPaint;
private LibImg mWinNumImg[], mEndBtn;
private Bitmap mTargetImg;
private Bitmap mStatusBarImg[], mIconImgDark[], mIconImgPoison[],mIconImgRat[], mIconImgRevive[], mIconImgAct, mIconImgChange, mIconImgStop, mIconImgDefDown, mIconImgWater;

private LibImg mChrImg[], mBallImg[]; 
private LibBar mActBar[],mHpBar[],mSklBar[],mItemBar[][],mStatusBar[][],mOuenBar[][], mBossHpBar;
private LibFrameText mNameLabel[],mHpLabel[],mActLabel[],mSklLabel[], mDeathLabel[], mDisconnectLabel[], mResultLabel, mSubResultLabel, mSklTapLabel, mStatusLabel[][], mBossHpLabel;
/**
 * mWinImgCount holds the remaining frames of the win-point notice. mSklAlphaCon chooses whether
 * the SP-ready glow is fading down (true) or up.
 */
private int mWinImgCount; boolean strong; private boolean mSklAlphaCon;

/**
 * initData builds unitData, the seat indexes and the bitmaps before changeScene(1) starts scene 1,
 * whose polling in doUpdate walks unitData.
 */
public BattleView(BattleActivity activity) {
	super(activity);
	mSurfaceHolder = getHolder();
	mSurfaceHolder.addCallback(this);
	setClickable(true);

	this.activity = activity;
	resources = activity.getResources();
	lang = activity.lang;
	myWinPoint = activity.winPoint;
	initData();
	changeScene(1);
}

//シーンの状態を変更(複数のフレーム処理の中で、前準備・状態変更・キャラ画像setの処理を一度だけ行う)
public void changeScene(int newScene){
	Log.v("テスト","シーン変更開始"+newScene);
	// Clearing the stored press point stops a gesture begun in the previous scene from counting as
	// a tap in the new one.
	resetTouch();
	if(newScene == 1){
		libHTTP = new LibHTTP(this);//通信クラスの初期化
		libUDP = new LibUDP(this);
		damage = new GameDamage(this); effect = new GameEffect(this); msgBox = new GameMsgBox(this);//ゲームクラス類の初期化
		itemBox = new GameItemBox(this); battle = new GameBattle(this); help = new GameHelp(this);
		libUDP.copySocket();
		connectImgFlag = true;

	}else if(newScene == 2){
		activity.playBGM(); itemBox.init();
		libUDP.ReceiveStart();
		// A CPU battle has no remote peers, so no sync message is sent and doUpdate leaves scene 2
		// on the next frame.
		if(!cpuBattle){
			libUDP.sendSync();
		}	
	}else if(newScene == 3){
		// Every device sets the boss stats. Only the host builds the stage, generates the CPU
		// seats and sends the game data, and the other devices wait for that data in scene 3.
		setBossStatus();
		if(myIdx == hostIdx){
			battle.createStage();
			initCpuData();
			if(!cpuBattle){
				libUDP.sendGameData();
			}
		}
	}else if(newScene == 4){
		// Order matters here. loadPlayerImg fills each unit's chrImg[0] and ballImg, initStatusBar
		// builds the panel images from them, and upDateStatusBar then swaps in the images of the
		// current pair.
		msgBox.openBox();
		battle.loadBackImg();
		if(activity.winPointEnable == 1){
			setWinPointHelp(myWinPoint);
		}
		connectImgFlag = false;
		loadPlayerImg();
		battle.loadWallImg();
		initActionVal();//アクションバー初期値セット
		initStatusBar();//ステータスバーセット
		upDateStatusBar();
		battle.setObject();
	}else if(newScene == 5){
		// scene is assigned only at the end of this method, so this compares against the previous
		// phase and the result setup runs once even if changeScene(5) is called again.
		if(scene != 5){
			for(int i = 0; i < 4; i++){
				DataUnit player = unitData[i];  
				player.sendList.clear();
			}
			itemBox.closeBox(); msgBox.openBox();
			activity.setVolumeBGM(0.4f, 0.4f);
			Log.d("テスト", "◆◆◆ firstACT = "+battle.firstActionFlag);
			// With win points disabled the result counts as already finished (resultNG), so
			// doUpdate sends nothing and the end button appears at once.
			if(activity.winPointEnable == 0){//勝点無効の場合
				Log.d("テスト", "◆◆◆ 結果送信なし"+activity.winPointEnable);
				resultNG = true;
			}else{
				// A result of 1 defers to the MVP dialog after 45 frames (about 1.5 s). Any other
				// result gives a fixed 3 points plus this player's item total, so 4 items make 7.
				if(result == 1){ 
					mMVPshowCount = 45;
				}else{
					myWinPoint = 3; 
					int itemPoint = itemBox.totalItem[myIdx]; 
					myWinPoint += itemPoint; String msg, dialogTitle;
					if("ja".equals(activity.lang)){ 
						dialogTitle = " 勝点獲得"; 
						msg = "標準勝点 : 3\n";
						msg += "アイテムポイント : "+itemPoint+"\n\n";
						msg += "合計勝点 : "+myWinPoint;
					}else{
						dialogTitle = " Get win points";
						msg = "Win points : 3\n";
						msg += "Item points : "+itemPoint+"\n\n";
						msg += "Total points : "+myWinPoint;
					}				
					activity.createDialog(dialogTitle, msg, "OK");
				}
			}
		}
	}
	scene = newScene;
	Log.v("テスト","シーン変更OK"+newScene);
}

/**
 * Advances one frame. UDP handling and the animation counters run first, then the current scene's
 * work. Scene changes in scenes 1–3 happen here by polling flags that the HTTP and UDP helpers
 * set.
 */
private void doUpdate() {
	synchronized(mLock){
		libUDP.upDate();
		animation();
		if(scene == 1){
			boolean httpOkFlag = true;
			for (DataUnit unit : unitData) {
				// Every 30th frame, each real player not yet initialised and the boss image are
				// requested again, until setStatus and setEnemyData have set initFlag on all of
				// them.
				if(mHTTPcount % 30 == 0){
					if(unit.userId > 0 && !unit.initFlag)libHTTP.getUserStatus(unit.userId);
					if(unit.idx == 4 && !unit.initFlag){
						libHTTP.getEnemyImg(activity.enemyImg[0]);
					}
				}
				// Scene 1 waits while any real player (userId > 0) or the boss lacks initFlag;
				// empty seats are not waited for.
				if(unit.userId > 0 && !unit.initFlag)httpOkFlag = false;
				if(unit.idx == 4 && !unit.initFlag)httpOkFlag = false;
			}
			mHTTPcount ++;
			if(httpOkFlag){
				changeScene(2);	
			}
		}else if(scene == 2){
			if(cpuBattle){
				changeScene(3);
			}else{
				boolean syncOkFlag = true;
				for (DataUnit unit : unitData) {
					// Moves on when every other real player has either synced or been marked
					// disconnected, so a dropped peer does not block the start.
					if(unit.idx != myIdx && unit.userId > 0){
						if(!unit.disconnectFlag && !unit.syncFlag)syncOkFlag = false;
					} 
				}
				if(syncOkFlag){
					changeScene(3);
				}
			}
		}else if(scene == 3){
			if(cpuBattle){
				changeScene(4);
			}else{
				// The host stays in scene 3, returning early, until every other connected real
				// player has gameDataOkFlag set.
				if(myIdx == hostIdx){
					for (int i = 0; i < 4; i++) {
						DataUnit player = unitData[i];
						if(i != myIdx){
							if(player.userId > 0){
								if(!player.disconnectFlag && !player.gameDataOkFlag)return;
							}
						}
					}
					changeScene(4);
				}else{
					// A non-host device moves on once its own unit is flagged as having the host's
					// game data.
					DataUnit my = unitData[myIdx];
					if(my.gameDataOkFlag)changeScene(4);
				}
			}
		}else if(scene == 4 || scene == 5){
			help.upDate();
			if(scene == 4) {
				battle.upDate();
			}else if(scene == 5){
				// While the MVP countdown runs, the return skips the result sending and the item
				// and message box updates.
				if(mMVPshowCount > 0) {
					mMVPshowCount--;
					if(mMVPshowCount <= 0){
						activity.playSE(21); 
						showMvp();
					}
					return;
				}
				if(resultOK == false && resultNG == false){
					DataUnit my = unitData[myIdx];
					// Allows up to 60 frames (about 2 s) for this player's send and re lists to
					// empty before the result goes out.
					if((my.sendList.size() != 0 || my.reList.size() != 0) && mEndWaitCount < 60){
						mEndWaitCount++;
						return;
					}
					// Trace: sends happen at counts 0, 30, … 270, which is ten tries. At count
					// 271, if neither flag has been set, the result is marked failed and sending
					// stops.
					if(mResultCount % 30 == 0)libHTTP.sendResult();
					if(mResultCount > 270){ 
						setResultNGtext();
						resultNG = true;
					}
					mResultCount++;
				}
			}
			// The item box updates only while the message box state is 0, and the message box only
			// while the item box state is 0, so an open box blocks the other.
			if(msgBox.state == 0)itemBox.upDate();
			if(itemBox.state == 0)msgBox.upDate(); 
		}
	}
}

/**
 * Draws one frame in 800×1350 coordinates. Before scene 4 it shows only the connect text and the
 * animated connecting image; from scene 4 on it draws the battle layers back to front. The canvas
 * is posted in finally whenever it was locked.
 */
private void doDraw() {
    Canvas c = null;
    try {
    	c = mSurfaceHolder.lockCanvas();
///////////////////////////////////////Canvasの描画はココだけ//////////////////////////////////
    	c.scale(mScaleX, mScaleY);
		c.drawARGB(255, 50, 50, 50);
		if(scene < 4){
			drawConnectText(c);
			c.drawBitmap(mConnectImg[animeNum4], 40, 1100, null);
		}else{
			battle.draw(c); //敵・弓・ブロックなどの絵
			drawStatus(c); //ステータスバーの絵
			effect.draw(c); //スキル・必殺のエフェクト
			damage.draw(c); //エフェクトのダメージ数値
           
			if(mWinImgCount > 0){ mWinImgCount--; //ポイント獲得のお知らせ
				drawWinPoint(c);
			}
			msgBox.drawTalk(c); //メッセージウィンドウの数値
			if(msgBox.state == 0)itemBox.draw(c); //アイテムウィンドウ
			if(itemBox.state == 0)msgBox.draw(c); //メッセージウィンドウ
			if(connectImgFlag)c.drawBitmap(mConnectImg[animeNum4], 40, 880, null);
			// Result labels appear in scene 5 only after the MVP countdown. The end button appears
			// only once the result has been sent or has failed.
			if(scene == 5 && mMVPshowCount <= 0){ 
				mResultLabel.draw(c); mSubResultLabel.draw(c); //リザルト画像	
				if(resultOK || resultNG) mEndBtn.draw(c);  
			}
			help.draw(c); //操作説明	
			if(mWinImgCount > 0){ mWinImgCount--;
				drawWinPoint(c); //ポイント獲得のお知らせ
			}
		}
    } finally {
    	if (c != null) {
    		mSurfaceHolder.unlockCanvasAndPost(c);
    	}
    }
}

/**
 * Touches before scene 4 are ignored. Coordinates are scaled into the 800×1350 layout, so on a
 * 1080-pixel-wide view an x of 540 maps to 400.
 */
@Override
public boolean onTouchEvent(MotionEvent me) {
	if(scene >= 4){	
		mTouchPoint.x = me.getX() * 800 / getWidth();
		mTouchPoint.y = me.getY() * 1350 / getHeight();
		switch (me.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// The press point is kept for the whole gesture. The release handlers test it together
			// with the release point, so a tap must start and end inside the same rectangle.
			mTouchFirstPoint.set(mTouchPoint.x, mTouchPoint.y);
			if(scene == 4 || scene == 5)help.touchFirst(mTouchFirstPoint, mTouchPoint);
			break;
		case MotionEvent.ACTION_MOVE:
			help.touchMove(mTouchFirstPoint, mTouchPoint);
			if(scene == 4)battle.touchMove(mTouchFirstPoint, mTouchPoint);
			if(msgBox.state == 0)itemBox.touchMove(mTouchFirstPoint, mTouchPoint);
			if(itemBox.state == 0)msgBox.touchMove(mTouchFirstPoint, mTouchPoint);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (DataUnit unit : unitData) {
				RectF rect = unit.getRealRect();
				// A unit becomes the target when both press and release fall in its rect. The
				// status panels are rebuilt, with a sound, only when the target actually changes.
				if(rect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) && rect.contains(mTouchPoint.x, mTouchPoint.y)){
					if(myTargetIdx != unit.idx){
						activity.playSE(0);
						myTargetIdx = unit.idx; 
						upDateStatusBar();//ステータス欄作成
					}
				}
			}
			help.touchUp(); 
			if(scene == 4){	
				battle.touchUp(mTouchFirstPoint, mTouchPoint);
			}else if(scene == 5){
				if(resultOK || resultNG){
					// The end button exits the game only in scene 5, after the result has
					// succeeded or failed, and only for a tap that starts and ends on the button.
					if(mEndBtn.dst.contains(mTouchFirstPoint.x, mTouchFirstPoint.y)){
						if(mEndBtn.dst.contains(mTouchPoint.x, mTouchPoint.y)){
							activity.exitGame();
						}
					}		
				}
			}
			if(msgBox.state == 0)itemBox.touchUp(mTouchFirstPoint, mTouchPoint);
			if(itemBox.state == 0)msgBox.touchUp(mTouchFirstPoint, mTouchPoint); break;
		default:
			break;
		}	
	}
	// Always consumes the event so the view keeps receiving the MOVE and UP events of each
	// gesture.
	return true;
}

public void resetTouch(){
	mTouchFirstPoint.set(0, 0);
}

/**
 * The check is greater than 6, so the counter runs 1..7 and the sprite indexes and animeChangeFlag
 * advance every 7 frames.
 */
public void animation(){
	mAnimeCount ++;
	if (mAnimeCount > ANIME_COUNT_SPD) {
		mAnimeCount = 0; 
		animeChangeFlag = !animeChangeFlag;
		if(++ animeNum2 >= 2)animeNum2 = 0;
		if(++ animeNum3 >= 3)animeNum3 = 0;
		if(++ animeNum4 >= 4)animeNum4 = 0;
		if(++ animeNum5 >= 5)animeNum5 = 0;
		if(++ animeNum6 >= 6)animeNum6 = 0;
		if(++ animeNum9 >= 9)animeNum9 = 0;
		if(++ animeNum10 >= 10)animeNum10 = 0;
	}
}

/**
 * Status text for scenes 1–3: an image-loading line at y 730, then from scene 2 one line per other
 * real player, each 50 px lower. Each line shows the player as disconnected, OK once synced, or
 * still connecting.
 */
private void drawConnectText(Canvas canvas){
	Paint paint = mConnectTextPaint; 
	boolean jaFlag = false; if("ja".equals(lang))jaFlag = true;
	StringBuilder sb = new StringBuilder();
	if(jaFlag){//日本語モード
		sb.append("画像の読み込み:");
		if(scene <= 1){
			sb.append("通信中...");
		}else{
			sb.append("OK!");
		}
	}else{//英語モード
		sb.append("Loading images:");
		if(scene <= 1){
			sb.append("connecting");
		}else{
			sb.append("OK!");
		}
	}
	float x = 40, y = 730;
	canvas.drawText(sb.toString(), x, y, paint); 
	
	if(scene != 1){
		for (int i = 0; i < 4; i++) {
			DataUnit player = unitData[i];
			if(player.userId > 0 && i != myIdx){
				sb = new StringBuilder();
				sb.append(player.name); sb.append(":"); 
				if(jaFlag){
					if(player.disconnectFlag){
						sb.append("通信切断");
					}else{
						if(player.syncFlag){
							sb.append("OK!");
						}else{
							sb.append("通信中...");
						}
					}
				}else{//英語モード
					if(player.disconnectFlag){
						sb.append("disconnect");
					}else{
						if(player.syncFlag){
							sb.append("OK!");
						}else{
							sb.append("connecting");
						}
					}
				}	
				y += 50;
				canvas.drawText(sb.toString(), x, y, paint);
			}
		}
	}
}


public void setResultText(String text, String resultMission){ 
	// The main result text is centred at (400, 500) and the sub text at (400, 400).
	mResultLabel.setCenterText(text, 400, 500);
	mSubResultLabel.setCenterText(resultMission, 400, 400);
}

/**
 * Replaces only the sub label and leaves the main result text as it was.
 */
public void setResultNGtext(){
	String resultMission = "connect error";
	if("ja".equals(lang)){
		resultMission = "結果の送信に失敗しました";
	}
	mSubResultLabel.setCenterText(resultMission, 400, 400);
}

/**
 * The scale factors come from the view size at creation. The loop starts with no delay on one
 * thread, so an update and a draw never run at the same time.
 */
public void surfaceCreated(SurfaceHolder holder) {
	mMainLoop = new MainLoop();

    mScaleX = (float)(getWidth())/800f;
    mScaleY = (float)(getHeight())/1350f;
    mExecutor = Executors.newSingleThreadScheduledExecutor();
    mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
}

public void surfaceDestroyed(SurfaceHolder holder) {
    // shutdownNow interrupts the loop and awaitTermination waits with no limit, so a frame in
    // progress finishes before release recycles bitmaps. releaseFlag decides whether those bitmaps
    // are freed here.
    mExecutor.shutdownNow();
    try {
		mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	} catch (Exception e) {
	}
    if(releaseFlag)release();//戦闘画面のBitmapその他を解放
}

/**
 * Updates and draws in the same tick, so each frame shows the state just computed.
 */
class MainLoop implements Runnable {
    @Override
    public void run() {
        doUpdate();
        doDraw();
    }
}

/**
 * Nothing is done here; the scale factors are set only in surfaceCreated.
 */
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
}

	/**
	 * Slot 0 is this player on the right and slot 1 the current target on the left, whose panel
	 * sits 610 px further left.
	 */
	private void drawStatus(Canvas canvas){
		//ボスステータス
		DataUnit boss = unitData[4];
		mBossHpBar.draw(boss.hpPercent, canvas); //敵HPバー	
		mBossHpLabel.draw(canvas); //敵HP数値
		//味方・ターゲットステータス
		for (int i = 0; i < 2; i++) {
			DataUnit unit; 
			if(i == 0){//プレイヤー
				unit = unitData[myIdx];
			}else{//ターゲット
				unit = unitData[myTargetIdx];
				// The target frame is drawn 40 px inside the boss's position but 10 px outside a
				// player's position.
				if(unit.idx == 4){
					canvas.drawBitmap(mTargetImg, unit.pos.x+40, unit.pos.y+40, null);//ターゲット枠
				}else{
					canvas.drawBitmap(mTargetImg, unit.pos.x-10, unit.pos.y-10, null);//ターゲット枠
				}
			}
			mActBar[i].draw(unit.actPercent, canvas);mHpBar[i].draw(unit.hpPercent, canvas);//HP・アクションバー	
			mNameLabel[i].draw(canvas); //名前
			for (int j = 0; j < 3; j++) {
				mStatusBar[i][j].draw(0, canvas); //ステータス横棒グラフ
				mOuenBar[i][j].draw(0, canvas);
				mItemBar[i][j].draw(0, canvas); 
				mStatusLabel[i][j].draw(canvas); //各ステータスの文字・数値
			}
			mHpLabel[i].draw(canvas); //HP数値
			mActLabel[i].draw(canvas);//アクション文字
			if(unit.idx == 4){ //敵画像
				unit.stEnemyChrImg.draw(canvas); 
			}else{
				mChrImg[i].draw(canvas);//ステータス枠・アイコン
				mBallImg[i].draw(canvas); 
				mSklBar[i].draw(unit.sklPercent, canvas);//スキルバー
				mSklLabel[i].draw(canvas);//スキル文字
				// SP is ready at sklVal 1000. The glow alpha bounces between 140 and 230 in steps
				// of 5, and the direction flag is shared by both slots. Only slot 0 draws the glow
				// and the tap hint.
				if(unit.sklVal >= 1000f){//SP完成時のアニメーション
					if(mSklAlphaCon){
						int oldAlpha = sklOkImg[i].paint.getAlpha();
						sklOkImg[i].paint.setAlpha(oldAlpha-5);
						if(oldAlpha-5 <= 140){ 
							mSklAlphaCon = false;
						} 
					}else{ 
						int oldAlpha = sklOkImg[i].paint.getAlpha();
						sklOkImg[i].paint.setAlpha(oldAlpha+5);
						if(oldAlpha+5 >= 230){ 
							mSklAlphaCon = true;
						} 
					}
					if(i == 0){
						sklOkImg[i].draw(animeNum10, canvas);
						mSklTapLabel.draw(canvas);	
					}
				}
			}
			// The disconnect label takes precedence over the death label.
			if(unit.disconnectFlag){//切断・死亡
				mDisconnectLabel[i].draw(canvas);
			}else{
				if(unit.deathFlag){
					mDeathLabel[i].draw(canvas);
				}				
			}
			// Status icons start at x 610 for this player and x 0 for the target, at y 1130.
			float y = 1130, x = 610 - i*610;
			drawIcon(unit, x, y, canvas);//ステータス異常アイコン
		}
	}
	
	/**
	 * Packs icons from left to right, ICON_SIZE px apart. For the dark, poison, rat and revive
	 * pairs the first variant wins over the "2" variant, so each pair shows at most one icon. With
	 * poison2 and stopFlag set at x 610, poison2 lands at 610 and stop at 640. Water is drawn
	 * last, so x is not advanced after it.
	 */
	public void drawIcon(DataUnit unit, float x, float y, Canvas canvas){
		if(unit.dark){
			canvas.drawBitmap(mIconImgDark[0], x, y, null); x += ICON_SIZE;
		}else{
			if(unit.dark2){
				canvas.drawBitmap(mIconImgDark[1], x, y, null); x += ICON_SIZE;
			}
		}
		if(unit.poison){
			canvas.drawBitmap(mIconImgPoison[0], x, y, null); x += ICON_SIZE;
		}else{
			if(unit.poison2){
				canvas.drawBitmap(mIconImgPoison[1], x, y, null); x += ICON_SIZE;
			}
		}
		if(unit.rat){
			canvas.drawBitmap(mIconImgRat[0], x, y, null); x += ICON_SIZE;
		}else{
			if(unit.rat2){
				canvas.drawBitmap(mIconImgRat[1], x, y, null); x += ICON_SIZE;
			}
		}		
		if(unit.revive){
			canvas.drawBitmap(mIconImgRevive[0], x, y, null); x += ICON_SIZE;
		}else{
			if(unit.revive2){
				canvas.drawBitmap(mIconImgRevive[1], x, y, null); x += ICON_SIZE;
			}
		}
		if(unit.actSpdUp){
			canvas.drawBitmap(mIconImgAct, x, y, null); x += ICON_SIZE;
		}
		if(unit.changeFlag){
			canvas.drawBitmap(mIconImgChange, x, y, null); x += ICON_SIZE;
		}
		if(unit.stopFlag){
			canvas.drawBitmap(mIconImgStop, x, y, null); x += ICON_SIZE;
		}
		if(unit.defDownFlag){
			canvas.drawBitmap(mIconImgDefDown, x, y, null); x += ICON_SIZE;
		}
		if(unit.water)canvas.drawBitmap(mIconImgWater, x, y, null);
	}
	
	/**
	 * Reads newline-separated fields: 0 name (cut to 10 chars), 1 level, 2 max HP, 4–6
	 * atk/def/dex, 7 job, 9 image id, 18–20 ouenKouka, 21–23 itemKouka, plus 11 and 13 for this
	 * player's own seat. On a parse failure the method returns before initFlag is set, so scene 1
	 * asks again on its next 30-frame poll; fields assigned before the failure stay. Data for an
	 * already initialised unit is ignored.
	 */
	public void setStatus(int idx, String str){ //サーバーから取得したステータスを反映
		DataUnit player = unitData[idx];
		if(player.initFlag == false){ //ステータス未設定の場合
			try {
				String strd[] = str.split("\n"); String name = strd[0];
				if(name.length() > 10)name = name.substring(0, 10);
				player.name = name; 
				player.lv = Integer.parseInt(strd[1]); 
				player.maxHp = Integer.parseInt(strd[2]);
				player.hp = player.maxHp; player.atk = Integer.parseInt(strd[4]);
				player.def = Integer.parseInt(strd[5]); player.dex = Integer.parseInt(strd[6]);
				player.job = strd[7];
				player.imgNum = strd[9];
				player.ouenKouka[0] = Integer.parseInt(strd[18].trim()); 
				player.ouenKouka[1] = Integer.parseInt(strd[19].trim());
				player.ouenKouka[2] = Integer.parseInt(strd[20].trim()); 
				player.itemKouka[0] = Integer.parseInt(strd[21].trim());
				player.itemKouka[1] = Integer.parseInt(strd[22].trim());
				player.itemKouka[2] = Integer.parseInt(strd[23].trim());
				if(idx == myIdx){
					myResultId = Integer.parseInt(strd[11]);
					itemBox.myItem = strd[13];
				}
				// Only players loaded here count toward strongPlayerHp, which setBossStatus reads
				// at the start of scene 3.
				if(player.hp > strongPlayerHp){
					strongPlayerHp = player.hp;
				}
			} catch (Exception e) {
				return;
			}
			battle.upDateHp(player, 0); //HPラベルセット	
			player.initFlag = true;
		}	
	}	
	
	/**
	 * Resets the target to the boss and builds both slots' images from this player's images.
	 * upDateStatusBar later puts the real images of each slot in place, so this must run first.
	 */
	public void initStatusBar(){
		myTargetIdx = 4; //ターゲットを敵にセット
		String actTxt = "Turn Gauge"; String sklTxt = "SP Power Gauge";
		if("ja".equals(lang)){actTxt = "行動力"; sklTxt = "必殺ゲージ";}
		DataUnit my = unitData[myIdx]; 
		mChrImg = new LibImg[2]; mBallImg = new LibImg[2];
		for (int i = 0; i < 2; i++) {
			mChrImg[i] = new LibImg(my.chrImg[0], 100, 100);
			mChrImg[i].setPos(655 - i*610, 1050);
			mBallImg[i] = new LibImg(my.ballImg, 100, 100);
			mBallImg[i].setPos(655 - i*610, 1050);
			mActLabel[i].setCenterText(actTxt, 705 - i*610, 1025);
			mSklLabel[i].setCenterText(sklTxt, 705 - i*610, 1175);
		}		
	}
	
	/**
	 * Rebuilds the name, HP, images, stat bars and labels of both panels from this player and the
	 * current target. It is called again whenever the target changes.
	 */
	public void upDateStatusBar(){
		int textX, baseX, textY, nameX; String labelTxt[] = new String[3];
		if("ja".equals(lang)){
			labelTxt[0] = "攻撃力 "; labelTxt[1] = "防御力 "; labelTxt[2] = "素早さ ";
		}else{//英語モード
			labelTxt[0] = "Strength "; labelTxt[1] = "Defense "; labelTxt[2] = "Dexterity ";
		}

		int[][] status = new int[2][3];
		DataUnit my = unitData[myIdx]; DataUnit target = unitData[myTargetIdx]; 
		status[0][0] = my.atk;status[0][1] = my.def;status[0][2] = my.dex;//パラメーター
		status[1][0] = target.atk;status[1][1] = target.def;status[1][2] = target.dex;//パラメーター
		float totalValue;
		for (int i = 0; i < 2 ; i++) {
			if(i == 0){
				textX = 413; baseX = 433; nameX = 513; //右（自分のステータス）
			}else{
				textX = 187; baseX = 207; nameX = 287; //左（ターゲットのステータス）
			}
			DataUnit unit;  unit = my;
			if(i == 1) unit = target;
			
			mNameLabel[i].setCenterText(unit.name, nameX, 1028);
			upDateHpLabel(unit, i);
			mChrImg[i].setImg(unit.chrImg[0]);
			mBallImg[i].setImg(unit.ballImg);
			for (int j = 0; j < 3; j++) {
				// Each stat shares 200 px between this player and the target in proportion to
				// their values: atk 300 against 100 gives 150 and 50 px. If both values are 0, the
				// float 0/0 is NaN, which casts to 0 and then becomes the 3 px minimum.
				totalValue = status[0][j] + status[1][j];
				float myValue2 = status[i][j]; double aPercent = 100*(myValue2 / totalValue);
				aPercent = aPercent / 100;
				int allWidth = (int)(200*aPercent);
				int baseWidth = allWidth; int ouenWidth = 0, itemWidth = 0;
				
				//応援・アイテムの効果がかかっている場合
				if(unit.ouenKouka[j] > 0 || unit.itemKouka[j] > 0){
					// Within that width the bar splits into base, ouenKouka and itemKouka parts by
					// their share of the unit's own stat. Atk 300 with 30 + 30 and a width of 150
					// gives 120, 15 and 15 px, laid end to end from textX.
					int baseValue = (int)(unit.ouenKouka[j] + unit.itemKouka[j]);
					totalValue = status[i][j]; 
					myValue2 = status[i][j] - baseValue; aPercent = 100*(myValue2 / totalValue);
					double aPercent2 = 100*((int)unit.ouenKouka[j] / totalValue);
					double aPercent3 = 100*((int)unit.itemKouka[j] / totalValue);
					baseWidth = (int)(allWidth * (aPercent / 100));
					ouenWidth = (int)(allWidth * (aPercent2 / 100));
					itemWidth = (int)(allWidth * (aPercent3 / 100));
				}
				// The 3 px minimum keeps every part that is present visible even when its share
				// rounds down to nothing.
				if(baseWidth < 3)baseWidth = 3;
				mStatusBar[i][j].setPos(textX, 1093+j*35, baseWidth, 24);
				if(unit.ouenKouka[j] > 0){
					if(ouenWidth < 3)ouenWidth = 3;
					mOuenBar[i][j].setPos(textX+baseWidth, 1093+j*35, ouenWidth, 24);
				}	
				if(unit.itemKouka[j] > 0){
					if(itemWidth < 3)itemWidth = 3;
					mItemBar[i][j].setPos(textX+baseWidth+ouenWidth, 1093+j*35, itemWidth, 24);
				}	
				//ステータスの数値・文字ラベル作成
				mStatusLabel[i][j].setLeftCenterText(labelTxt[j]+status[i][j], baseX, 1105+j*35);
			}
		}
	}

	/**
	 * The HP text is right-aligned at x 603 for slot 0 and x 377 for the target slot.
	 */
	public void upDateHpLabel(DataUnit unit, int stIdx){
		float xFix = 603;
		if(stIdx != 0){xFix = 377;}
		int nowHp = unit.hp;
		int maxHp = unit.maxHp;
		mHpLabel[stIdx].setRightCenterText(nowHp+" / "+maxHp, xFix, 1062);
	}
	
	public void upDateBossHpLabel(DataUnit boss){
		int nowHp = boss.hp;
		int maxHp = boss.maxHp;
		mBossHpLabel.setCenterText(nowHp+" / "+maxHp, 400, 82);
	}
	
	/**
	 * Builds stats for each empty seat from the averages of the real players. Each value is the
	 * average moved by a random 1..spread up or down, where spread is a tenth of the average with
	 * a minimum of 2. HP also gets a bonus of 35% of the average and atk a bonus of 20%. With an
	 * average HP of 1000 the result lies in 1250–1349 or 1351–1450.
	 */
	private String createCpuData(){
		StringBuilder dataList = new StringBuilder(); 
		float joinNum = 0, totalHp = 0, totalAtk = 0, totalDef = 0, totalDex = 0;
		for (int i = 0; i < 4; i++) {
			if(unitData[i].userId > 0){
				 joinNum ++;
				 totalHp += unitData[i].hp;
				 totalAtk += unitData[i].atk; 
				 totalDef += unitData[i].def;
				 totalDex += unitData[i].dex;
			}
		}
		int aveHp = Math.round(totalHp / joinNum);
		int aveAtk = Math.round(totalAtk / joinNum);
		int aveDef = Math.round(totalDef / joinNum);
		int aveDex = Math.round(totalDex / joinNum);
		int hpRandVal = aveHp / 10; if(hpRandVal < 2)hpRandVal = 2;
		int atkRandVal = aveAtk / 10; if(atkRandVal < 2)atkRandVal = 2;
		int defRandVal = aveDef / 10; if(defRandVal < 2)defRandVal = 2;
		int dexRandVal = aveDex / 10; if(dexRandVal < 2)dexRandVal = 2;
		int cpuNum = 1;
		for (int i = 0; i < 4; i++) {
			if(unitData[i].userId <= 0){
				int bossBonus1 = (int)(aveHp*0.35f);
				int bossBonus2 = (int)(aveAtk*0.2f);
				String name = "CPU "+cpuNum++;
				//平均値から±(1～平均値の1割)のランダムな増減
				int plus = new Random().nextInt(hpRandVal) + 1;
				if(new Random().nextInt(2) == 0)plus = -plus;
				String hp = String.valueOf(aveHp + plus + bossBonus1);	
				plus = new Random().nextInt(atkRandVal) + 1;
				if(new Random().nextInt(2) == 0)plus = -plus;
				String atk = String.valueOf(aveAtk + plus + bossBonus2);
				plus = new Random().nextInt(defRandVal) + 1;
				if(new Random().nextInt(2) == 0)plus = -plus;
				String def = String.valueOf(aveDef + plus);
				plus = new Random().nextInt(dexRandVal) + 1;
				if(new Random().nextInt(2) == 0)plus = -plus;
				String dex = String.valueOf(aveDex + plus);
				String imgNum;
				// Image ids of the form "c<1–23>_<1|2>" are drawn again until none of seats 0..3
				// already holds the same id.
				while(true){
					int chrNum = new java.util.Random().nextInt(23) + 1; //キャラ数に応じて要変更
					int type = new java.util.Random().nextInt(2) + 1;
					imgNum = "c"+chrNum+"_"+type;
					boolean imgOkFlag = true;
					for (int j = 0; j < 4; j++) {
						if(imgNum.equals(unitData[j].imgNum)){
							imgOkFlag = false;
						}
					}
					if(imgOkFlag){
						break;
					}
				}
				
				// Each CPU record is ",name,hp,atk,def,dex,imgNum,DATA", and the records are
				// concatenated; setCpuData splits them on DATA.
				StringBuilder cpuData = new StringBuilder(); cpuData.append(",").append(name).append(",").append(hp).append(",").append(atk); 
				cpuData.append(",").append(def).append(",").append(dex).append(",").append(imgNum).append(",").append("DATA"); 
				dataList.append(cpuData.toString());
			}
		}
		return dataList.toString();
	}
	
	public void initCpuData(){
		// The generated string is kept in cpuDataList and applied locally straight away.
		cpuDataList = createCpuData();
		setCpuData(cpuDataList);
	}

	/**
	 * Piece i goes to seat i. This matches createCpuData because seats without a real player hold
	 * non-positive ids, which sort to the front in initData, and createCpuData emits one piece per
	 * such seat in seat order. split drops the empty string after the last DATA.
	 */
	public void setCpuData(String cpuDataList){
		if(cpuDataList != null && cpuDataList.indexOf("DATA") != -1){
			String arrayData[] = cpuDataList.split("DATA");
			for (int i = 0; i < arrayData.length; i++) {
				String data = arrayData[i]; 
				setCpuStatus(i, data);
			}
		}
	}
	
	/**
	 * Each piece starts with a comma, so field 0 is empty and the data starts at field 1. Max HP
	 * equals the starting HP. A parse error is only logged and leaves initFlag false.
	 */
	public void setCpuStatus(int idx, String statusData){ //CPUのステータスを反映
		try {
			DataUnit cpu = unitData[idx]; String strd[] = statusData.split(",");
			cpu.name = strd[1];
			cpu.hp = Integer.parseInt(strd[2]); cpu.maxHp = unitData[idx].hp;
			cpu.atk = Integer.parseInt(strd[3]); cpu.def = Integer.parseInt(strd[4]); cpu.dex = Integer.parseInt(strd[5]);
			cpu.imgNum = strd[6]; 
			battle.upDateHp(cpu, 0); //HPラベルセット	
			cpu.initFlag = true;
		} catch (Exception e) {
			Log.v("テスト","setCpuData"+idx+e);
		}
	}
	
	/**
	 * For each of the five units, including the boss, dex divided by the total dex of all units is
	 * clamped to 0.3–0.7 and multiplied by 160, or by 60 in a CPU battle. Dex 100 out of 500 gives
	 * 0.2, clamped to 0.3, which yields 48 (18 in a CPU battle).
	 */
	public void initActionVal(){
		float totalDex = 0;
		for (DataUnit unit : unitData) {
			totalDex += unit.dex;
		}
		float dexBairitu = 0;
		for (DataUnit unit : unitData) {
			dexBairitu = unit.dex / totalDex;
			if(dexBairitu < 0.3)dexBairitu = 0.3f;
			if(dexBairitu > 0.7)dexBairitu = 0.7f;
			float rate = 160;
			if (cpuBattle)rate = 60;
			unit.actValPlus = (int)(rate * dexBairitu); 
		}
	}
	
	/**
	 * During the last 30 frames each call lowers the shared alpha by 10 until it reaches 0. The
	 * flanking images appear only when strong is set, which needs 300 or more points.
	 */
	public void drawWinPoint(Canvas c){
		if(mWinImgCount < 30){
			int alpha = mWinBackImg.paint.getAlpha();
			if(alpha > 0){
				alpha -= 10; if(alpha < 0) alpha = 0;
				mWinBackImg.paint.setAlpha(alpha); 
				mWinMsgImg.paint.setAlpha(alpha);
				mWinPointImg.paint.setAlpha(alpha);
				for (int i = 0; i < mWinNumImg.length; i++) {
					mWinNumImg[i].paint.setAlpha(alpha);
				}
				mWinLeft.paint.setAlpha(alpha);
				mWinRight.paint.setAlpha(alpha);
				mWinStrong.paint.setAlpha(alpha);
			}
		}
		mWinBackImg.draw(c); mWinMsgImg.draw(c); mWinPointImg.draw(c);
		for (int i = 0; i < mWinNumImg.length; i++) {
			mWinNumImg[i].draw(c);
		}
		if(strong == true){
			mWinLeft.draw(animeNum2, c);
			mWinRight.draw(animeNum2, c);
		}
	}
	
	/**
	 * Builds the MVP dialog and adds the bonuses to myWinPoint. Trace with 100 points and 5 items,
	 * where this player made the last hit, dealt the most damage, gathered the most items and
	 * everyone is alive: 10 + 10 + ceil(105 × 0.05 = 5.25) = 6 gives 26 bonus, plus 20 for all
	 * alive, for a total of 100 + 5 + 26 + 20 = 151.
	 */
	public void showMvp(){
		String dialogTitle = " ☆★☆  MVP  ☆★☆";
		String title1 = "最終討伐 : ", title2 = "ダメージ : ", title3 = "アイテム : ";
		if(!"ja".equals(activity.lang)){
			title1 = "Last kill : ";  title2 = "Damage : ";  title3 = "Item : ";
		}
		int victoryPlusPoint = 0, bonusPoint = 0, itemPoint = itemBox.totalItem[myIdx];
		int defeatIdx = damage.lastAttackerIdx; DataUnit lastAttacker = unitData[defeatIdx];
		// A last attacker who is dead or disconnected is named as no one, and then no one earns
		// the last-hit part of the bonus.
		if(lastAttacker.deathFlag || lastAttacker.disconnectFlag){
			if(lang.equals("ja")){
				title1 += "該当者なし";
			}else{
				title1 += "is not";
			} 
		}else{
			title1 += lastAttacker.name;
		}
		// The compound += casts Math.ceil's double result back to int.
		if(myIdx == defeatIdx) bonusPoint += Math.ceil(myWinPoint*0.1f); 
		int maxAtkVal = 0;	
		boolean dotFlag = false;
		for (int i = 0; i < 4; i++) {
			DataUnit unit = unitData[i];
			if(!unit.deathFlag && !unit.disconnectFlag){
				int myAtkVal = damage.totalDamage[i];
				if(maxAtkVal < myAtkVal){
					maxAtkVal = myAtkVal;
				}
			}
		}
		// Every live unit tied at the top damage is listed, separated by commas, and this player
		// earns 10% if among them.
		for (int i = 0; i < 4; i++) {
			DataUnit unit = unitData[i];
			if(!unit.deathFlag && !unit.disconnectFlag){
				int myAtkVal = damage.totalDamage[i];
				if(maxAtkVal == myAtkVal){
					if(dotFlag)title2 += ", "; 
					title2 += unit.name;
					dotFlag = true;
					if(i == myIdx) bonusPoint += Math.ceil(myWinPoint*0.1f);
				}
			}
		}
		maxAtkVal = 0; dotFlag = false;
		for (int i = 0; i < 4; i++) {
			DataUnit unit = unitData[i];
			if(!unit.deathFlag && !unit.disconnectFlag){
				int myItemVal = itemBox.totalItem[i];
				if(maxAtkVal < myItemVal){
					maxAtkVal = myItemVal;
				}
			}
		}
		// When no live unit has any items, no item MVP is named.
		if(maxAtkVal == 0){
			if(activity.lang.equals("ja")){
				title3 += "該当者なし";
			}else{
				title3 += "is not";
			}
			
		}else{
			for (int i = 0; i < 4; i++) {
				DataUnit unit = unitData[i];
				if(!unit.deathFlag && !unit.disconnectFlag){
					int myDamageVal = itemBox.totalItem[i];
					if(maxAtkVal == myDamageVal){
						if(dotFlag)title3 += ", "; 
						title3 += unit.name;
						dotFlag = true;
						// The item MVP bonus is (points + items) × items / 100, rounded up.
						if(i == myIdx)  bonusPoint += Math.ceil((myWinPoint + itemPoint) * (itemPoint / 100f));
					}
				}
			}
		}
		String message = title1+"\n\n"+title2+"\n\n"+title3;
		boolean deadFlag = false;
		for (int i = 0; i < 4; i++) {
			DataUnit unit = unitData[i];
			if(unit.deathFlag || unit.disconnectFlag)deadFlag = true;
		}
		// The all-alive bonus of 20% is paid only when no unit in seats 0..3 is dead or
		// disconnected.
		if(!deadFlag){
			victoryPlusPoint += Math.ceil(myWinPoint*0.2f);
		}
		DataUnit my = unitData[myIdx]; 
		// When this player is dead, myWinPoint becomes 10 and the bonuses drop to 0, while the
		// item points are still added.
		if(my.deathFlag){//死亡しているならポイント全リセット
			myWinPoint = 10; bonusPoint = 0; victoryPlusPoint = 0;
		}
		String text1 = "標準勝点 : ", text2 = "アイテムpt : ", text3 = "MVP : ", text4 = "全員生存 : ", text5 = "合計勝点 : ";
		if(!"ja".equals(activity.lang)){
			text1 = "Win points : "; text2 = "Item points : "; text3 = "MVP : "; text4 = "All alive : "; text5 = "Total points : ";
		}
		text1 += myWinPoint; text2 += itemPoint; text3 += bonusPoint; text4 += victoryPlusPoint; text5 += myWinPoint+itemPoint+
				bonusPoint+victoryPlusPoint;
		message += "\n\n────────────────\n\n"+text1+"\n"+text2+"\n"+text3+"\n"+text4+"\n\n"+text5;
		// After the dialog, myWinPoint holds the same total as the "Total points" line.
		myWinPoint += itemPoint+
				bonusPoint+victoryPlusPoint;
		activity.createDialog(dialogTitle, message, "OK");
		
	}

	/**
	 * Digits are placed from right to left. For 1234 the digit 4 goes at x 522, 3 at 484, 2 at 446
	 * and 1 at 408, each using the drawable "s<digit>". The notice lasts 90 frames, about 3 s.
	 */
	public void setWinPointHelp(int myMaxWinPoint){
		if(myMaxWinPoint >= 300){ 
			strong = true;
		}
		Resources res = resources;
		String sp = String.valueOf(myMaxWinPoint);

		int digit = sp.length();
		mWinNumImg = new LibImg[digit];
	    for(int i = 0; i < digit; i++) {
			int number = Integer.parseInt(sp.substring(digit-i - 1, digit-i));
			//res.getIdentifier() → リソースの画像ファイル名から画像ID（int）を取得
			int imgId = res.getIdentifier("s"+number, "drawable", activity.getPackageName());
			Bitmap img = BitmapFactory.decodeResource(res, imgId);
			mWinNumImg[i] = new LibImg(img, 40, 48);
			float x = 522 - i*38; //注意…わざと右から読み込み
			mWinNumImg[i].setPos(x, WIN_TOP + 46);
		}
		mWinImgCount = 90;
	}
	
	/**
	 * Cuts the sheet into 3 columns × 4 rows and scales each frame to 200×200. Frame 4 (row 1,
	 * column 1) is also kept at full size for the 150×150 status portrait. A second image for an
	 * already initialised unit is just recycled. Setting initFlag here is what scene 1 waits for
	 * on the boss.
	 */
	public void setEnemyData(int idx, Bitmap bitmap){
		DataUnit enemy = unitData[idx]; 
		if(enemy.initFlag == true){
			bitmap.recycle();
		}else{
			int w = bitmap.getWidth() / 3; int h = bitmap.getHeight() / 4;
			int imgPattern = 12; enemy.chrImg = new Bitmap[imgPattern];
			for (int i = 0; i < imgPattern; i++) {
				// Frame i sits at column i % 3 and row i / 3, so i = 7 comes from column 1, row 2.
				int nx = ((i % 3) * w); int ny = ((i / 3) * h);
				Bitmap img = Bitmap.createBitmap(bitmap, nx, ny, w, h); //元画像よりサイズを指定して抽出
				enemy.chrImg[i] = Bitmap.createScaledBitmap(img, 200, 200, true); 
				if(i == 4){
					enemy.stEnemyChrImg = new LibImg(img, 150, 150); enemy.stEnemyChrImg.setPos(20, 1040);
				}else{
					img.recycle();
				}
			}
			bitmap.recycle();
			enemy.initFlag = true;
			enemy.width = 200; enemy.height = 200;
		}	
	}
	
	/**
	 * The image id "c12_1" splits on "c" into "" and "12_1", which loads drawable "b12_1". Every
	 * seat needs an imgNum by scene 4, which CPU seats get from setCpuStatus.
	 */
	private void loadPlayerImg(){
		for (int i = 0; i < 4; i++) {
			DataUnit player = unitData[i];
			int imgId = 0;
			String[] array = player.imgNum.split("c");
			String numStr = "b" + array[1];
			imgId = resources.getIdentifier(numStr, "drawable", activity.getPackageName());
			Bitmap bitmap0 = BitmapFactory.decodeResource(resources, imgId);
			player.chrImg[0] = Bitmap.createScaledBitmap(bitmap0,  100, 100, true);
			player.width = player.chrImg[0].getWidth(); player.height = player.chrImg[0].getHeight();
			bitmap0.recycle();
			int lank = 0, st = player.maxHp;
			// The ball rank follows max HP: 200000 falls in the 150001–300000 band, rank 2, which
			// loads "ball2".
			if(st <= 50000){ lank = 0; //実装状況によって変更必要
			}else if(st <= 150000){ lank = 1;
			}else if(st <= 300000){ lank = 2;
			}else if(st <= 600000){ lank = 3;
			}else if(st <= 1000000){ lank = 4;
			}else{ lank = 5;}
			imgId = resources.getIdentifier("ball"+lank, "drawable", activity.getPackageName());
			Bitmap bitmap1 = BitmapFactory.decodeResource(resources, imgId);
			player.ballImg = Bitmap.createScaledBitmap(bitmap1,  100, 100, true);
			bitmap1.recycle();
		}	
	}
	
	/**
	 * Base HP is the larger of activity.bossHpBase and 70% of strongPlayerHp. Max HP is base × (5
	 * + gameSetting × 0.04), and atk, def and dex are base × factor / 10 with factors from the
	 * first enemyStatus entry. With a base of 10000 and a strongest player at 20000, the base
	 * becomes 14000; gameSetting 25 gives × 6.0, so max HP is 84000. bossMaxDef keeps the starting
	 * def.
	 */
	private void setBossStatus(){
		DataUnit enemy = unitData[4];
		int hp = activity.bossHpBase;
		Log.v("テスト", "baseHp="+hp + " strongPlayer ="+strongPlayerHp);
		int playerMaxHp = (int)((float)strongPlayerHp * 0.7f);
		if(hp < playerMaxHp)hp = playerMaxHp;
		int idx = 0;
		enemy.name = activity.enemyName[idx];	
		float hpParcent = 5 + (activity.gameSetting * 0.04f);
		String strd[] = activity.enemyStatus[idx].split(",");
		enemy.maxHp = (int)(hp * hpParcent); enemy.hp = enemy.maxHp;
		enemy.atk = Math.round(hp * Float.parseFloat(strd[0]) / 10); 
		enemy.def = Math.round(hp * Float.parseFloat(strd[1]) / 10); 
		enemy.dex = Math.round(hp * Float.parseFloat(strd[2]) / 10);
		enemy.bossMaxDef = enemy.def;
		battle.upDateHp(enemy, 0);
	}
	
	/**
	 * Seats are assigned by sorting the four user ids, so the order depends only on the set of ids
	 * and not on their order in the activity arrays.
	 */
	private void initData(){
		unitData = new DataUnit[5]; int id = activity.userId[0]; int[] idArray = new int[4];
		DataUnit[] tempUnit = new DataUnit[4];
		for (int i = 0; i < 4; i++) {
			tempUnit[i] = new DataUnit();
			tempUnit[i].userId = activity.userId[i];	tempUnit[i].globalIp = activity.globalIp[i];
			tempUnit[i].localIp = activity.localIp[i];	tempUnit[i].portNum = activity.portNum[i];
			idArray[i] = activity.userId[i];	
		}
		// The ids sort ascending, so non-positive ids for empty seats come first and real players
		// follow in id order.
		Arrays.sort(idArray);
		hostIdx = -1;
		for (int i = 0; i < 4; i++) {
			int sortedId = idArray[i];
			for (int j = 0; j < 4; j++) {
				// The ids are distinct (BattleActivity numbers unset ones 0, -1, -2 ...), so each
				// sorted id matches exactly one temp entry.
				if(tempUnit[j].userId == sortedId)unitData[i] = tempUnit[j];
			}
		}

		// myIdx is the seat holding activity.userId[0], and hostIdx is the first seat with a
		// positive id, which is the smallest real id. A single real player turns on cpuBattle.
		int playerNum = 0;
		for (int i = 0; i < 4; i++) {
			DataUnit player = unitData[i]; player.idx = i;
			if(player.userId > 0){
				playerNum ++;
				if(player.userId == id)myIdx = i;
				if(hostIdx == -1)hostIdx = i;
				
			}
		}	
		DataUnit boss = new DataUnit();
		boss.idx = 4; unitData[4] = boss;
		if(playerNum == 1)cpuBattle = true;
		
		DataUnit my = unitData[myIdx]; 
		for (DataUnit unit : unitData) {
			if(unit.idx != 4){
				if(unit.userId > 0){
					// A player behind the same global IP as this device is reached through its
					// local IP, and any other through its global IP.
					if(my.globalIp.equals(unit.globalIp)){
						unit.useIp = unit.localIp;
					}else{
						unit.useIp = unit.globalIp;
					}
				}
			}
		}
		Resources res = resources; 
		// These bar bitmaps are shared by every unit's bars, the two panel bars and the boss HP
		// bar.
		Bitmap bitmap0 = BitmapFactory.decodeResource(res, R.drawable.action_bar2);
		Bitmap bitmapEx00 = BitmapFactory.decodeResource(res, R.drawable.action_bar);
		Bitmap bitmap1 = BitmapFactory.decodeResource(res, R.drawable.skill_bar2_coop);
		Bitmap bitmapEx02 = BitmapFactory.decodeResource(res, R.drawable.skill_bar_coop);
		Bitmap bitmap2 = BitmapFactory.decodeResource(res, R.drawable.hp_bar2);
		Bitmap bitmapB = BitmapFactory.decodeResource(res, R.drawable.hp_bar);
		Bitmap bitmapC = BitmapFactory.decodeResource(res, R.drawable.hp_bar_red);
		for (int i = 0; i < 5; i++) {
			DataUnit unit = unitData[i]; 	
			unit.chrImg = new Bitmap[1];
			unit.deathLabel = new LibFrameText(16);
			unit.deathLabel.paint.setColor(Color.RED);
			unit.weakOkLabel = new LibFrameText(16);
			
			unit.weakOkLabel.paintStroke.setStrokeWidth(6);
			unit.weakOkLabel.paint.setColor(Color.rgb(255, 255, 0)); unit.weakOkLabel.paintStroke.setColor(Color.rgb(255, 69, 0));
			unit.nameLabel = new LibFrameText(14);
			unit.hpBar = new LibBar(0, 0, 100, 16, bitmap2, bitmapB, bitmapC, 35);
			unit.actBar = new LibBar(0, 0, 100, 16, bitmap0, bitmapEx00, null, 0);
			unit.arrowMx = new Matrix();
			unit.atkMvpLabel = new LibFrameText(12); unit.atkMvpLabel.paint.setColor(Color.GREEN);
		}
 
		mConnectImg = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			int resId = res.getIdentifier("connecting"+i, "drawable", activity.getPackageName());
			Bitmap img = BitmapFactory.decodeResource(res, resId);
			mConnectImg[i] = Bitmap.createScaledBitmap(img, 450, 72, true);
			img.recycle();
		}
		Bitmap bitmapA;
		if("ja".equals(lang)){
			bitmapA = BitmapFactory.decodeResource(res, R.drawable.end_button_ja);
		}else{
			bitmapA = BitmapFactory.decodeResource(res, R.drawable.end_button_en);
		}
		mEndBtn = new LibImg(bitmapA, 287, 124); mEndBtn.setPos(256, 570);

		mResultLabel = new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);
		mSubResultLabel = new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);
		bitmapA = BitmapFactory.decodeResource(res, R.drawable.point_back);
		mWinBackImg = new LibImg(bitmapA, 740, 120); mWinBackImg.setPos(30, WIN_TOP+10);
		if("ja".equals(lang)){
			bitmapA = BitmapFactory.decodeResource(res, R.drawable.point_text0);
		}else{ 
			bitmapA = BitmapFactory.decodeResource(res, R.drawable.point_text0_en);
		}
		mWinMsgImg = new LibImg(bitmapA, 293, 30); mWinMsgImg.setPos(124, WIN_TOP+55);
		if("ja".equals(lang)){
			bitmapA = BitmapFactory.decodeResource(res, R.drawable.point_text1);
			mWinPointImg = new LibImg(bitmapA, 52, 30);
		}else{ 
			bitmapA = BitmapFactory.decodeResource(res, R.drawable.point_text1_en);
			mWinPointImg = new LibImg(bitmapA, 108, 30);
		}
		mWinPointImg.setPos(571, WIN_TOP+55);
		Bitmap bitmap[] = new Bitmap[2];
		bitmap[0] = BitmapFactory.decodeResource(res, R.drawable.f1); bitmap[1] = BitmapFactory.decodeResource(res, R.drawable.f2);
		mWinLeft = new LibImg(bitmap, 150, 120); mWinLeft.setPos(2, WIN_TOP-70);
		bitmap = new Bitmap[2];
		bitmap[0] = BitmapFactory.decodeResource(res, R.drawable.f3); bitmap[1] = BitmapFactory.decodeResource(res, R.drawable.f4);
		mWinRight = new LibImg(bitmap, 150, 120); mWinRight.setPos(648, WIN_TOP-70);
		bitmap = new Bitmap[2];
		bitmap[0] = BitmapFactory.decodeResource(res, R.drawable.bonus_back);
		if("ja".equals(lang)){
			bitmap[1] = BitmapFactory.decodeResource(res, R.drawable.bonus_text);
		}else{ 
			bitmap[1] = BitmapFactory.decodeResource(res, R.drawable.bonus_text_en);
		}
		mWinStrong = new LibImg(bitmap, 250, 121); mWinStrong.setPos(140, WIN_TOP-60);
		mTargetImg = BitmapFactory.decodeResource(res, R.drawable.target);
		mStatusBarImg = new Bitmap[4];
		mStatusBarImg[0] = BitmapFactory.decodeResource(res, R.drawable.my_status_bar);
		mStatusBarImg[1] = BitmapFactory.decodeResource(res, R.drawable.enemy_status_bar);
		mStatusBarImg[2] = BitmapFactory.decodeResource(res, R.drawable.ouen_status_bar);
		mStatusBarImg[3] = BitmapFactory.decodeResource(res, R.drawable.item_status_bar);
		Bitmap imgOk2[] = new Bitmap[10];
		for (int i = 0; i < imgOk2.length; i++) {
			int imgId = res.getIdentifier("sp_ok"+i, "drawable", activity.getPackageName());
			imgOk2[i] = BitmapFactory.decodeResource(res, imgId);
		}
		
		mBossHpBar = new LibBar(125, 70, 550, 24, bitmap2, bitmapB, bitmapC, 35);
		mBossHpLabel = new LibFrameText(24); 
		
		mStatusBar = new LibBar[2][3]; mOuenBar = new LibBar[2][3];
		mItemBar = new LibBar[2][3]; mStatusLabel = new LibFrameText[2][3];
		mHpBar = new LibBar[2]; mActBar = new LibBar[2]; 
		mSklBar = new LibBar[2];
		mNameLabel = new LibFrameText[2]; mHpLabel = new LibFrameText[2]; mActLabel = new LibFrameText[2]; 
		mSklLabel = new LibFrameText[2]; mDeathLabel = new LibFrameText[2]; mDisconnectLabel = new LibFrameText[2];
		
		sklOkImg = new LibImg[2];
		for (int i = 0; i < 2; i++) {
			mNameLabel[i] = new LibFrameText(24); mHpLabel[i] = new LibFrameText(24);
			mActLabel[i] = new LibFrameText(17); mSklLabel[i] = new LibFrameText(17);
			mDeathLabel[i] = new LibFrameText(16); mDeathLabel[i].paint.setColor(Color.RED);
			if("ja".equals(lang)){
				mDeathLabel[i].setCenterText("戦闘不能", 705 - i*610, 1100);
			}else{
				mDeathLabel[i].setCenterText("Dead", 705 - i*610, 1100);
			}		
			mDisconnectLabel[i] = new LibFrameText(16); mDisconnectLabel[i].paint.setColor(Color.RED);
			if("ja".equals(lang)){
				mDisconnectLabel[i].setCenterText("通信切断", 705 - i*610, 1100);
			}else{
				mDisconnectLabel[i].setCenterText("Disconnect", 705 - i*610, 1100);
			}
			int x = 635 - i*610;
			mActBar[i] = new LibBar(x, 1013, 140, 24, bitmap0, bitmapEx00, null, 0);
			mSklBar[i] = new LibBar(x, 1163, 140, 24, bitmap1, bitmapEx02, null, 0);
			x = 413 - i*226;
			mHpBar[i] = new LibBar(x, 1050, 200, 24, bitmap2, bitmapB, bitmapC, 35);
			for (int j = 0; j < 3; j++) {
				mStatusBar[i][j] = new LibBar(0, 0, 0, 0, mStatusBarImg[i], null, null, 0);
				mOuenBar[i][j] = new LibBar(0, 0, 0, 0, mStatusBarImg[2], null, null, 0);
				mItemBar[i][j] = new LibBar(0, 0, 0, 0, mStatusBarImg[3], null, null, 0);
				mStatusLabel[i][j] = new LibFrameText(17);
			}
			sklOkImg[i] = new LibImg(imgOk2, 150, 140); sklOkImg[i].setPos(630 - i*610, 1027); sklOkImg[i].paint.setAlpha(140);
		}
		mSklTapLabel = new LibFrameText(18); mSklTapLabel.paintStroke.setStrokeWidth(4);
		mSklTapLabel.paint.setColor(Color.rgb(255, 255, 0)); mSklTapLabel.paintStroke.setColor(Color.rgb(255, 69, 0));
		String tapText = "タップで必殺";
		if(!"ja".equals(lang)){ 
			tapText = "SP by the tap";
		}
		mSklTapLabel.setCenterText(tapText, 705, 1130);
		int w = ICON_SIZE, h = ICON_SIZE;
		mIconImgDark = new Bitmap[2]; Bitmap temp = BitmapFactory.decodeResource(res, R.drawable.icon_dark1); 
		mIconImgDark[0] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_dark2); 
		mIconImgDark[1] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		mIconImgPoison = new Bitmap[2]; temp = BitmapFactory.decodeResource(res, R.drawable.icon_poison1); 
		mIconImgPoison[0] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_poison2); 
		mIconImgPoison[1] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		mIconImgRat = new Bitmap[2]; temp = BitmapFactory.decodeResource(res, R.drawable.icon_kyuso1); 
		mIconImgRat[0] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_kyuso2); 
		mIconImgRat[1] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		mIconImgRevive = new Bitmap[2]; temp = BitmapFactory.decodeResource(res, R.drawable.icon_rev1); 
		mIconImgRevive[0] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle(); 
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_rev2); 
		mIconImgRevive[1] = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_act); 
		mIconImgAct = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle(); 
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_down); 
		mIconImgChange = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_move_stop); 
		mIconImgStop = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle(); 
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_def_down); 
		mIconImgDefDown = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.icon_skl_stop); 
		mIconImgWater = Bitmap.createScaledBitmap(temp, w, h, true); temp.recycle();
		
		// The four shield images are the original, a horizontal mirror, a 90° rotation, and that
		// rotation flipped vertically. One array and one paint with alpha 150 are shared by all
		// five units.
		Bitmap image0 = BitmapFactory.decodeResource(resources, R.drawable.def_effect2_1);
		Bitmap shield2 = Bitmap.createScaledBitmap(image0, 55, 105, true); image0.recycle();
		Matrix mx = new Matrix(); mx.preScale(-1, 1);
		Matrix mx2 = new Matrix(); mx2.setRotate(90);
		Matrix mx3 = new Matrix(); mx3.preScale(1, -1);
		Bitmap shield3[] = new Bitmap[4]; shield3[0] = shield2; 
		shield3[1] = Bitmap.createBitmap(shield2, 0, 0, shield2.getWidth(), shield2.getHeight(), mx, true);
		Bitmap shield4 = Bitmap.createBitmap(shield2, 0, 0, shield2.getWidth(), shield2.getHeight(), mx2, true);
		shield3[2] = shield4;
		shield3[3] = Bitmap.createBitmap(shield4, 0, 0, shield4.getWidth(), shield4.getHeight(), mx3, true);
		Paint shieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG); shieldPaint.setAlpha(150);
		for (int i = 0; i < 5; i++) {
			DataUnit unit = unitData[i];
			unit.shieldImg = shield3;
			unit.shieldPaint = shieldPaint;
		}
		Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);//接続中テキスト用
		paint1.setColor(Color.rgb(255, 255, 255)); paint1.setTextSize(36); 
		paint1.setTypeface(Typeface.DEFAULT_BOLD); mConnectTextPaint = paint1;
	}

	/**
	 * Everything runs inside one try block, so an exception stops the remaining frees and is only
	 * logged.
	 */
	private void release(){
		try {
			arrImgRelease(mStatusBarImg); mStatusBarImg = null;
			arrImgRelease(mConnectImg); mConnectImg = null;
			imgRelease(mTargetImg); mTargetImg = null;
			
			battle.release(); effect.release(); msgBox.release(); itemBox.release();

			for (int i = 0; i < 2; i++) {
				if(mHpBar[i] != null)mHpBar[i].release();
				if(mActBar[i] != null)mActBar[i].release();
				if(mSklBar[i] != null)mSklBar[i].release();
				if(sklOkImg[i] != null)sklOkImg[i].release();
			}
			for (DataUnit unit : unitData) {
				if(unit.actBar != null)unit.actBar.release();
				if(unit.sklBar != null)unit.sklBar.release();
				if(unit.hpBar != null)unit.hpBar.release();
				arrImgRelease(unit.chrImg);
				if(unit.shieldImg != null)arrImgRelease(unit.shieldImg);
			}
			if(mWinBackImg != null){
				mWinBackImg.release(); mWinBackImg = null;
			}
			if(mWinMsgImg != null)mWinMsgImg.release(); 			
			if(mWinPointImg != null) mWinPointImg.release();
			if(mWinLeft != null) mWinLeft.release();
			if(mWinRight != null) mWinRight.release();
			if(mWinStrong != null)mWinStrong.release();
			arrImgRelease(mIconImgDark); arrImgRelease(mIconImgPoison); 
			arrImgRelease(mIconImgRat); arrImgRelease(mIconImgRevive);
			imgRelease(mIconImgAct); imgRelease(mIconImgChange); imgRelease(mIconImgStop);
			imgRelease(mIconImgDefDown); imgRelease(mIconImgWater);
		} catch (Exception e) {
			Log.v("テスト",	"メモリ解放"+e);
		}
	}
	
	/**
	 * Recycles a bitmap and accepts null.
	 */
	public void imgRelease(Bitmap bitmap){
		if(bitmap != null) bitmap.recycle();
	}
	
	/**
	 * Recycles each non-null element of an array and accepts a null array.
	 */
	public void arrImgRelease(Bitmap bitmap[]){
		if(bitmap != null){
			for (int i = 0; i < bitmap.length; i++) {
				if(bitmap[i] != null) bitmap[i].recycle();
			}
		}
	}
}
