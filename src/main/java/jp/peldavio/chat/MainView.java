/*
 * Draws the chat on a SurfaceView and drives it from a 30 fps loop: each tick runs doUpdate, which
 * polls the UDP link under mLock and moves from scene 1 to 2 once firstSyncFlag is set, then
 * doDraw, which paints UserMsg and Menu on a scaled canvas. The constructor fills two DataUnit
 * entries from the activity's address arrays, decides the host role and which peer IP to use,
 * creates Menu, LibHTTP, LibUDP and UserMsg, and enters scene 1, which starts UDP receiving and
 * sends a sync. Touches are mapped into the 800×1300 design space and routed to UserMsg scrolling
 * and to the Menu and UserMsg tap handlers. The loop starts in surfaceCreated and stops in
 * surfaceDestroyed.
 */
package jp.peldavio.chat;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("ClickableViewAccessibility") public class MainView extends SurfaceView implements SurfaceHolder.Callback{
	private ScheduledExecutorService	mExecutor;
	/**
	 * Period in microseconds: 1,000,000 / 30 = 33,333, about 30 ticks per second.
	 */
	private static final long			INTERVAL =1000000 / 30; // 30fps
	private static final long			FPS =30;
	
	/**
	 * Factors mapping screen pixels to the 800×1300 design space, set in surfaceCreated.
	 */
	private PointF	mTouchDesignScale =new PointF();
	private PointF	mTouchPoint =new PointF();
	private PointF	mTouchBeganPoint =new PointF();
	private final Object	mLock =new Object();
	
	MainActivity	activity;				// アクティビティ（メイン画面）
	private float mScaleX,mScaleY;      // 描画の拡大率（横、縦）
	Resources		resources;				
	/**
	 * 1 waits for the peer's sync, 2 is connected chat, 3 is lost connection; MainActivity's send
	 * button only sends in scene 2.
	 */
	int scene; 								// ゲームの流れを制御するためのシーン
	/**
	 * Index 0 is this device and 1 the peer, filled by initData.
	 */
	DataUnit[] unitData;					// 自分と相手のデータ

	// 表示するクラス
	Menu menu;
	LibHTTP libHTTP;
	LibUDP libUDP;
	UserMsg userMsg;
	
	boolean releaseFlag;					// オブジェクトを全て破棄するフラグ
	
	/**
	 * True when this device's userId is smaller than the peer's.
	 */
	boolean hostFlag;						// 自分の立場
	boolean firstSyncFlag;					// 初めて同期できたかどうかのフラグ
	
	// 言語情報
	String lang;
	
	/*
	 * スレッドの処理
	 */
	private Runnable			mMainLoop =new Runnable(){
		@Override public void run(){
			// Runs on the executor thread, not the UI thread.
			doUpdate();
			doDraw();
		}
	};
	
	final private SurfaceHolder mSurfaceHolder;

	@SuppressWarnings("deprecation") public MainView(MainActivity act){
		super(act);
		mSurfaceHolder =getHolder();
		mSurfaceHolder.addCallback(this);
		setClickable(true);
		// アクティビティを取得
		activity =act;
		// リソースを取得
		resources =act.getResources();
		// 言語情報を取得
		lang =act.lang;
		// データの初期化
		initData();
		// 画面表示
		menu =new Menu(this);
		// 通信
		libHTTP =new LibHTTP(this);
		libUDP =new LibUDP(this);
		// ユーザーメッセージ表示
		userMsg =new UserMsg(this);
		// Comes after libUDP and userMsg exist, because scene 1 uses the UDP link.
		changeScene(1);
	}
	
	// シーン変化
	public void changeScene(int num){
		Log.v("テスト","シーン変更"+num);
		if(num ==1){
			if(hostFlag){
				Log.v("テスト","ホストです");
			}else{
				Log.v("テスト","ゲストです");
			}
			// Scene 1 prepares the socket, starts receiving and sends the first sync to the peer.
			libUDP.copySocket();
			libUDP.ReceiveStart();
			libUDP.sendSync();
		}else if(num ==2){
			if("ja".equals(lang)){
				userMsg.setMsg("つながりました。\nあいさつをしましょう。", 2);
			}else{
				userMsg.setMsg("able to\nconnect.\nPlease say\nhello", 2);
			}
		}else if(num ==3){
			// 接続切れ
			if(scene !=3){
				if("ja".equals(lang)){
					userMsg.setMsg("相手との接続が切れました。", 2);
				}else{
					userMsg.setMsg("Lost connection", 2);
				}
			}
		}
		// Assigned after the branches so the scene-3 check above still sees the previous scene.
		scene =num;
		Log.v("テスト","シーン変更 完了"+num);
	}
	
	// 更新処理
	private void doUpdate(){
		synchronized(mLock){
			// 受信情報の確認
			libUDP.upDate();
			// 接続を待つ間
			if(scene ==1){
				// 初回接続同期を行う
				if(firstSyncFlag){
					changeScene(2);
				}
			}else if(scene ==2){
				// チャット画面
			}else if(scene ==3){
				// 接続切れ
			}
		}
	}
	
	// 表示部分
	private void doDraw(){
		Canvas canvas =null;
		try{
			canvas =mSurfaceHolder.lockCanvas();
			// Scaling lets UserMsg and Menu draw in 800×1300 design units, and the background fill
			// repaints the whole frame first.
			canvas.scale(mScaleX, mScaleY);
			canvas.drawARGB(255, 200, 240, 240);
			userMsg.draw(canvas);
			menu.draw(canvas);
		}finally{
			if(canvas !=null){
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	@Override public boolean onTouchEvent(MotionEvent event){
		// Converts to design units, e.g. on a 400-px-wide view x = 200 becomes 400.
		mTouchPoint.x =event.getX() *mTouchDesignScale.x;
		mTouchPoint.y =event.getY() *mTouchDesignScale.y;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			mTouchBeganPoint.set(mTouchPoint.x, mTouchPoint.y);
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolls by the vertical distance dragged since the press.
			userMsg.slideScreen(mTouchBeganPoint.y,mTouchPoint.y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release and cancel both end a gesture; Menu and UserMsg each compare the start and
			// end points before the scroll is finished.
			menu.touchUp(mTouchBeganPoint,mTouchPoint);
			userMsg.touchImg(mTouchBeganPoint,mTouchPoint);
			userMsg.slideEnd();
			break;
		}
		return true;
	}
	
	// メッセージ送信
	public void sendMsg(String sendMsg){
		// Owner code 0 marks this user's own message; changeScene uses 2 for status text.
		userMsg.setMsg(sendMsg,0);
		libUDP.sendMsg(sendMsg);
	}
	
	// 画像送信
	public void sendImg(Bitmap bmp){
		// 画像を表示
		userMsg.setImg(bmp,0);
		// The bitmap is shown immediately while LibHTTP uploads it; resultImgURL forwards an image
		// URL to the peer over UDP.
		libHTTP.postBitmap(bmp);
	}
	
	// 画像URL送信
	public void resultImgURL(String imgUrl){
		libUDP.sendImgUrl(imgUrl);
	}
	
	// データの初期化
	private void initData(){
		unitData =new DataUnit[2];
		DataUnit myUnit  =new DataUnit();
		DataUnit enemyUnit  =new DataUnit();
		unitData[0] =myUnit;
		unitData[1] =enemyUnit;
		// 2台分取得する
		for(int i=0; i<2; i++){
			DataUnit data =unitData[i];
			data.idx =i;
			data.userId =activity.userId[i];
			data.globalIp =activity.globalIp[i];
			data.localIp =activity.localIp[i];
			data.port =activity.portNum[i];
		}
		// 自分の立場を決定
		if(myUnit.userId < enemyUnit.userId){
			hostFlag =true;
		}else{
			hostFlag =false;
		}
		
		// UDPで送信するipを決める
		try{
			// A matching global IP means both devices share one outside address, so the peer's
			// local IP is used; if the peer's globalIp is null the exception is logged and useIp
			// stays unset.
			if(enemyUnit.globalIp.equals(myUnit.globalIp)){
				// ローカルIPを使う
				enemyUnit.useIp =enemyUnit.localIp;
			}else{
				// グローバルiPを使う
				enemyUnit.useIp =enemyUnit.globalIp;
			}
		}catch(Exception e){
			Log.v("テスト","IPセット "+e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 設計サイズ 800x1300 に合わせる
		mScaleX =(float)getWidth() / 800.0f;
		mScaleY =(float)getHeight() / 1300.0f;
		mTouchDesignScale.x =800.0f / (float)getWidth();
		mTouchDesignScale.y =1300.0f / (float)getHeight();

		// A new executor per surface creation, since surfaceDestroyed shuts the previous one down.
		mExecutor =Executors.newSingleThreadScheduledExecutor();
		mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// shutdownNow interrupts the loop and awaitTermination waits for a running tick to end, so
		// release does not overlap a draw.
		mExecutor.shutdownNow();
		try {
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}catch(Exception e) {
		}
		// Release runs only when MainActivity.exitGame set the flag; losing the surface otherwise
		// keeps the data for the next surfaceCreated.
		if(releaseFlag){
			release();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/*
	 * 破棄用メソッド
	 */
	private void release() {
		
	}
}
