/*
 * Runs the action battle screen. It reads four players' connection data and a win-point setting
 * from the launching intent, reads the audio preferences, prepares a looping BGM player and a
 * sound pool, and places a BattleView in a layout letterboxed to a 0.64 width/height ratio. The
 * view plays sounds through playBGM, playSE and playBigSE, which do nothing once the matching
 * preference is off or the audio has been released. exitGame stops the view's UDP, releases the
 * audio, flags the view for release and finishes the activity; it runs on pause as well as on
 * destroy, so leaving the screen ends the battle. A connectivity receiver sets changeNetworkFlag
 * when the network type stops matching the type seen at startup.
 */
package jp.peldavio.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.peldavio.dorakenbrowser2.R;

public class BattleActivity extends Activity {

	/**
	 * The game surface. exitGame reaches into it to stop libUDP and to set releaseFlag.
	 */
	private BattleView mView;
	/**
	 * Created in onCreate, so the Runnables that createDialog posts to it run on the main thread.
	 */
	private Handler mHandler;

	/**
	 * Stays non-null after a dialog has been built, and createDialog ignores every call while it
	 * is set. It is cleared only in the daily-reward branch of the button handler.
	 */
	private AlertDialog.Builder mDlgBuilder;

	String lang;
	/**
	 * These arrays are indexed per player. onCreate logs indices 0 to 3, so each one must hold at
	 * least four entries.
	 */
	String[] globalIp;
	String[] localIp;
	int [] portNum;
	int [] userId;
	/**
	 * Falls back to 0 when the launching intent has no such extra.
	 */
	int winPointEnable;

	/**
	 * Sets both the length of seId and the SoundPool's maximum number of simultaneous streams.
	 * Only the indices 0 to 26 are ever filled.
	 */
	private static final int MAX_SE = 28;
	private SoundPool mSoundPool;
	private boolean configBgm;
	private boolean configSe;
	private MediaPlayer bgm;
	/**
	 * Maps each SE_* index to the sound ID returned by SoundPool.load. When sound effects are
	 * disabled the entries stay 0, and playSE never reads them because mSoundPool is null.
	 */
	int[] seId = new int[MAX_SE];
	/**
	 * The SE_* constants are indices into seId, running from 0 to 26.
	 */
	static final int SE_BTN = 0;
	        //ボタン

	static final int SE_FLK = 1;
	        //足下

	static final int SE_HIT = 2;
	        //命中

	static final int SE_DMG = 3;
	        //ダメージ

	static final int SE_SPD_UP = 4;
	        //加速

	static final int SE_DEBUF = 5;
	        //デバフ

	static final int SE_HEAL = 6;
	        //回復

	static final int SE_SKL_BTN = 7;
    	      //スキルボタン充填完了

	static final int SE_DEATH = 8;
	        //やられた

	static final int SE_TURN = 9;
	        //ターン終了

	static final int	SE_ACT_MAX = 10;
	        //stc_ATK_MAX更新

	static final int	SE_ATK_UP = 11;
	        //攻撃力アップ

	static final int	SE_LASER = 12;
	        //包囲網

	static final int	SE_WIN = 13;
	        //勝利時

	static final int	SE_LOSE = 14;
            	      //敗北時

	static final int	SE_SELECT = 15;
	        //選択時

	static final int	SE_WARP = 16;
	        //ワープ着地時
	//1pのワープには効果音なし

	static final int	SE_BOYON = 17;
	        //ジャンプ中

	static final int	SE_CHRG = 18;
    	      //ファイヤーショット溜めまで

	static final int	SE_THUNDER = 19;
	        //雷

	static final int	SE_COOP = 20;
	        //フレイムサークル

	static final int	SE_BUF = 21;
	        //バフ

	static final int	SE_JUMP = 22;
	        //ジャンプ

	static final int	SE_NG = 23;
	        //失敗

	static final int	SE_ATK = 24;
    	      //攻撃チャージ時

	static final int	SE_SKL = 25;
        	  //スキル発動

	static final int	SE_FALL = 26;
	        //落下

	//その他、スライムの跳ねる音、的の破壊音があるが不要

	private NetworkStatus networkStatus;
	/**
	 * Built in setNetworkEvent and unregistered in onDestroy.
	 */
	private BroadcastReceiver connectivityActionReceiver;

	/**
	 * gold, exp and dailyPop are read by the dialog button handler. When dailyPop is true,
	 * pressing the button opens a second dialog that reports gold and exp.
	 */
	int gold;
	int exp;
	boolean dailyPop;
	/**
	 * Set once the network type differs from the startup type, and never reset in this class.
	 */
	boolean changeNetworkFlag;

	// ネットワーク種別
	public enum NetworkStatus {
		/**
		 * OFF covers no connection and any connected type that getConnectedState does not list.
		 */
		OFF, MOBILE, WIFI, WIMAX, LTE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing array extra comes back as null, and the logging loop below then throws.
		Intent intent = getIntent();
		lang = intent.getStringExtra("lang");
		userId = intent.getIntArrayExtra("userId");
		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");
		winPointEnable = intent.getIntExtra("winPointEnable", 0);

		// Both switches default to true when the "config" preferences have never been written.
		SharedPreferences pref = getSharedPreferences("config", Activity.MODE_PRIVATE);
		configBgm = pref.getBoolean("bgmCheck", true);
		configSe = pref.getBoolean("seCheck", true);

		for(int i=0; i<4; i++){
			Log.v("テスト", "userId"+userId[i]);
			Log.v("テスト", "globalIp"+globalIp[i]);
			Log.v("テスト", "localIp"+localIp[i]);
			Log.v("テスト", "portNum"+portNum[i]);
		}
		Log.v("テスト", "winPointEnable="+winPointEnable);
		
		// The receiver registered here is unregistered in onDestroy.
		setNetworkEvent();

		// The player is only prepared here. playBGM starts it later.
		if(configBgm){
			bgm = MediaPlayer.create(this, R.raw.bgm_action);
			bgm.setLooping(true);
			bgm.setVolume(0.6f, 0.6f);
		}

		if(configSe){
			// SoundPool.load is asynchronous, so playing an index before its load completes may
			// produce no sound.
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			seId[SE_BTN] = mSoundPool.load(getApplicationContext(), R.raw.se08, 0);
	        seId[SE_FLK] = mSoundPool.load(getApplicationContext(), R.raw.se87, 0);
            seId[SE_HIT] = mSoundPool.load(getApplicationContext(), R.raw.se71, 0);
            seId[SE_DMG] = mSoundPool.load(getApplicationContext(), R.raw.se18, 0);
            seId[SE_SPD_UP] = mSoundPool.load(getApplicationContext(), R.raw.se103, 0);
            seId[SE_DEBUF] = mSoundPool.load(getApplicationContext(), R.raw.se25, 0);
            seId[SE_HEAL] = mSoundPool.load(getApplicationContext(), R.raw.se47, 0);
            seId[SE_SKL_BTN] = mSoundPool.load(getApplicationContext(), R.raw.se58, 0);
            seId[SE_DEATH] = mSoundPool.load(getApplicationContext(), R.raw.se63, 0);
            seId[SE_TURN] = mSoundPool.load(getApplicationContext(), R.raw.se81, 0);
            seId[SE_ACT_MAX] = mSoundPool.load(getApplicationContext(), R.raw.decision9, 0);
            seId[SE_ATK_UP] = mSoundPool.load(getApplicationContext(), R.raw.se83, 0);
            seId[SE_LASER] = mSoundPool.load(getApplicationContext(), R.raw.se06, 0);
            seId[SE_WIN] = mSoundPool.load(getApplicationContext(), R.raw.jingle13, 0);
            seId[SE_LOSE] = mSoundPool.load(getApplicationContext(), R.raw.jingle14, 0);
            seId[SE_SELECT] = mSoundPool.load(getApplicationContext(), R.raw.se72, 0);
            seId[SE_WARP] = mSoundPool.load(getApplicationContext(), R.raw.se27, 0);
            seId[SE_BOYON] = mSoundPool.load(getApplicationContext(), R.raw.boyon1, 0);
            seId[SE_CHRG] = mSoundPool.load(getApplicationContext(), R.raw.charge2_rb, 0);
            seId[SE_THUNDER] = mSoundPool.load(getApplicationContext(), R.raw.se32, 0);
            seId[SE_COOP] = mSoundPool.load(getApplicationContext(), R.raw.charge_rb, 0);
            seId[SE_BUF] = mSoundPool.load(getApplicationContext(), R.raw.se84, 0);
            seId[SE_JUMP] = mSoundPool.load(getApplicationContext(), R.raw.se37, 0);
            seId[SE_NG] = mSoundPool.load(getApplicationContext(), R.raw.se10, 0);
            seId[SE_ATK] = mSoundPool.load(getApplicationContext(), R.raw.se24, 0);
            seId[SE_SKL] = mSoundPool.load(getApplicationContext(), R.raw.se48, 0);
            seId[SE_FALL] = mSoundPool.load(getApplicationContext(), R.raw.se50, 0);

		}

		// The view is created before the handler. The view's constructor therefore cannot rely on
		// mHandler.
		mView = new BattleView(this);
		mHandler = new Handler();

		// A LinearLayout is horizontal by default, so a spacer added first pushes the view to the
		// right.
		LinearLayout parent = new LinearLayout(this);
		setContentView(parent);

		Display disp = getWindowManager().getDefaultDisplay();
		float w = (float)disp.getWidth();
		float h = (float)disp.getHeight();

		// For example, a 1080x1920 screen gives 0.5625, which is not above 0.64, so the view fills
		// the width. A 1200x1600 screen gives 0.75, so w becomes 1600*0.64=1024 and a spacer of
		// (1200-1024)/2=88 px sits in front of the view to centre it.
		float nowRate = w / h;
		float bootRate = 0.64f;

		if(nowRate > bootRate){
			w = h * bootRate;
			float bikou = (disp.getWidth() - w) / 2;

			LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams((int)bikou, (int)h);
			View v = new View(this);
			parent.addView(v, pm);
		}

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)w, (int)h);
		parent.addView(mView, param);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Any pause ends the battle, because exitGame calls finish.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		exitGame();
	}

	/**
	 * exitGame has usually already run from onPause. On this second run bgm and mSoundPool are
	 * null, so the releases are skipped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(connectivityActionReceiver);
		exitGame();
	}

	public void playBGM(){
		if(configBgm && bgm != null)
			bgm.start();
	}

	public void setVolumeBGM(float l, float r){
		if(configBgm && bgm != null)
			bgm.setVolume(l,r);
	}

	/**
	 * Plays once at 0.8 volume on both channels, with priority 0, no loop and normal rate.
	 * playBigSE below is the same but at full volume.
	 */
	public void playSE(int idx){
		if(configSe && mSoundPool != null)
			mSoundPool.play(seId[idx], 0.8f, 0.8f, 0, 0, 1f);
	}

	public void playBigSE(int idx){
		if(configSe && mSoundPool != null)
			mSoundPool.play(seId[idx], 1f, 1f, 0, 0, 1f);
	}

	/**
	 * The audio part is repeatable: each reference is nulled after release, so a later call skips
	 * it.
	 */
	public void exitGame() {

		if(mView.libUDP != null)
			mView.libUDP.killUDP();

		if(bgm != null){
			if(bgm.isPlaying())
				bgm.stop();
			bgm.release();
			bgm = null;
		}

		if(mSoundPool != null){
	        mSoundPool.release();
	        mSoundPool = null;
		}

		// Tells the view to release its own resources. finish then closes the activity.
		mView.releaseFlag = true;
		finish();
	}

	/**
	 * Swallows the back key so it cannot leave the battle. For every other key it returns false
	 * without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when an active network exists and reports itself as connected, available,
	 * and connected-or-connecting. It returns false when there is no active network.
	 */
	public boolean isConnect(){

		ConnectivityManager manager;
		manager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		boolean isAvailable = false;
		if (networkInfo != null && networkInfo.isConnected()) {
			if(networkInfo.isAvailable()&& networkInfo.isConnectedOrConnecting()){
				isAvailable=true;
			}
		}
		return isAvailable;
	}

	/**
	 * Shows a non-cancelable dialog with the given title, message and button label, built on the
	 * handler thread. Because it cannot be cancelled, its button is the only way to dismiss it.
	 * Calls made while mDlgBuilder is set are dropped.
	 */
	public void createDialog(final String title, final String msg, final String s){

		if(mDlgBuilder == null){
			final Activity activity = this;

			mHandler.post(new Runnable(){

				public void run(){
					mDlgBuilder = new AlertDialog.Builder(activity);
					mDlgBuilder.setTitle(title);
					mDlgBuilder.setMessage(msg);
					mDlgBuilder.setCancelable(false);	//戻るボタンで非表示にしないようにするかしら。
					mDlgBuilder.setPositiveButton(s, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){

							// mDlgBuilder is cleared first, so the chained createDialog call is
							// accepted.
							if(dailyPop){
								dailyPop=false;
								mDlgBuilder = null;
								String t = "デイリー達成！";
								String m = "獲得ゴールド：" + gold + "G\n獲得経験値：" + exp + "exp";

								// Any value of lang other than "en" keeps the Japanese text.
								if(lang.equals("en")){
									t = " Daily achieved！";
									m = "get Gold：" + gold + "G\nget Exp：" + exp + "exp";
								}

								String btu = "OK";
								createDialog(t, m, btu);
							}


						}});
					mDlgBuilder.show();
				}
	        });
		}
	}

	/**
	 * Records the network type at startup in networkStatus. That field is assigned only here, so
	 * each later change is compared against the startup type.
	 */
	public void setNetworkEvent(){
		// 現在接続されているネットワークをチェックし、EventListenerを設定する
		ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		networkStatus = getConnectedState(info);

		// ネットワーク接続の変化イベントを受信するためのレシーバーを登録する
		connectivityActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				// connected is computed here, but onConnectedChanged ignores it and acts only on
				// the type.
				boolean connected = (info != null && info.isConnected());
				NetworkStatus type = getConnectedState(info);

				// イベントが発生した時のメソッドを呼び出す
				onConnectedChanged(connected, type);
			}
		};
		// IntentFilterを設定して登録する。
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityActionReceiver, filter);
	}

	// ネットワーク接続が変化した際に発生するイベントメソッド
	private void onConnectedChanged(boolean connected, NetworkStatus type){
		// For example, a start on WIFI followed by a switch to LTE sets the flag. A return to WIFI
		// does not clear it.
		if(!type.equals(networkStatus))
			changeNetworkFlag = true;
	}

	// ネットワーク接続種別を判定
	public NetworkStatus getConnectedState(NetworkInfo info){
		// The local variable shadows the field, so this method only returns a status and never
		// updates networkStatus.
		NetworkStatus networkStatus = NetworkStatus.OFF;
		if (info != null && info.isConnected()) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				// Among the mobile types only an LTE subtype maps to LTE, and every other subtype
				// maps to MOBILE.
				switch (info.getSubtype()){
				case TelephonyManager.NETWORK_TYPE_LTE:
					networkStatus = NetworkStatus.LTE;
					break;
				default:
					networkStatus = NetworkStatus.MOBILE;
					break;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				networkStatus = NetworkStatus.WIFI;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				networkStatus = NetworkStatus.WIMAX;
				break;
			}
		}
		return networkStatus;
	}
}
