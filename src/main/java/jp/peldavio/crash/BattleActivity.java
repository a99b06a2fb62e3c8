/*
 * Runs one battle screen. On creation it reads the launch extras and the saved sound settings,
 * then loads the background music and effect sounds. It places a BattleView at a width capped to
 * 0.64 of the screen height, with a spacer on the left. The play methods check both the saved
 * setting and a non-null player, so they do nothing once exitGame has released the audio. exitGame
 * runs from both onPause and onDestroy and stops UDP, frees audio, flags the view and finishes. A
 * broadcast receiver registered first in onCreate marks whether the network type ever differs from
 * the type seen at startup.
 */
package jp.peldavio.crash;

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

	private BattleView mMainView;
	private Handler mHandler;
	private AlertDialog.Builder mDlgBuilder;
	String lang;
	private MediaPlayer bgm;
	private SoundPool mSoundPool;
	/**
	 * Sizes both the SoundPool stream limit and seId; only slots 0 to 21 (SE_BTN to SE_BUF) are
	 * filled, and the rest stay 0.
	 */
	private static final int MAX_SE = 24;
	private boolean configBgm;
	private boolean configSe;
	/**
	 * Maps each SE_ constant to the sample ID returned by SoundPool.load; it stays all zero when
	 * effects are disabled.
	 */
	int[] seId = new int[MAX_SE];
	/**
	 * When true as a dialog's button is pressed, a second dialog showing gold and exp follows; it
	 * is cleared first so that dialog appears once.
	 */
	boolean dailyPop;
	int exp;
	int gold;
	int[] userId;
	int[] userHp;
	int winPointEnable;

	public String[] globalIp;
	public String[]	localIp;
	public int[] portNum;

	private BroadcastReceiver connectivityActionReceiver;
	private NetworkStatus networkStatus;

	/**
	 * Set to true by onConnectedChanged and never reset in this class.
	 */
	boolean changeNetworkFlag;

	static final int SE_BTN = 0;	//ボタン押す音
	static final int SE_FLK = 1;	//フリック
	static final int SE_HIT = 2;	//壁にあたり
	static final int SE_DMG = 3;	//うまくあたりえ
	static final int SE_SPD_UP = 4;	//スピードあっぷ
	static final int SE_DEBUF = 5;	//バフ
	static final int SE_HEAL = 6;	//回復
	static final int SE_SKL = 7;	//スキル
	static final int SE_DEATH = 8;	//死亡
	static final int SE_TURN = 9;	//ターン移行
	static final int SE_ACT_MAX = 10;	//アクションゲージ満タン
	static final int SE_ATK_UP = 11;	//攻撃バフ
	static final int SE_LASER = 12;	//レーザー
	static final int SE_WIN = 13;	//勝利
	static final int SE_LOSE = 14;	//敗北
	static final int SE_SELECT = 15;//キャラ選択
	static final int SE_WARP = 16;	//ワープ
	static final int SE_BOYON = 17;	//うまく当たらず
	static final int SE_CHRG = 18;	//チャージレベル
	static final int SE_THUNDER = 19;//サンダー
	static final int SE_COOP = 20;	//コンボ補助
	static final int SE_BUF = 21;	//デバフ

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//通信状態をチェック
		setNetworkEvent();

		//Intentを受取
		Intent intent = getIntent();
		lang = intent.getStringExtra("lang");
		userId = intent.getIntArrayExtra("userId");

		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");
		// Falls back to 0 when the extra is absent.
		winPointEnable = intent.getIntExtra("winPointEnable", 0);

		Log.v("テスト", "wIntenE" + winPointEnable);

		//音を取得
		SharedPreferences prefConfig =
                getSharedPreferences("config", Context.MODE_PRIVATE);
		// Both settings default to true when they have never been saved.
		configBgm = prefConfig.getBoolean("bgmCheck", true);
		configSe = prefConfig.getBoolean("seCheck", true);

		//音読み込み
		if(configBgm) {
			//BGM
			bgm = MediaPlayer.create(this, R.raw.bgm_crash);
			// Nothing plays here; playback begins only when playBGM is called, and the music loops
			// until exitGame stops it.
			bgm.setLooping(true);
			bgm.setVolume(0.6f, 0.6f);
		}

		if(configSe) {
			//SE
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			seId[SE_BTN] = mSoundPool.load(getApplicationContext(), R.raw.se08, 0);
			seId[SE_FLK] = mSoundPool.load(getApplicationContext(), R.raw.se87, 0);
			seId[SE_HIT] = mSoundPool.load(getApplicationContext(), R.raw.se71, 0);
			seId[SE_DMG] = mSoundPool.load(getApplicationContext(), R.raw.se18, 0);
			seId[SE_SPD_UP] = mSoundPool.load(getApplicationContext(), R.raw.se103, 0);
			seId[SE_DEBUF] = mSoundPool.load(getApplicationContext(), R.raw.se25, 0);
			seId[SE_HEAL] = mSoundPool.load(getApplicationContext(), R.raw.se47, 0);
			seId[SE_SKL] = mSoundPool.load(getApplicationContext(), R.raw.se58, 0);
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
		}

		mMainView = new BattleView(this);

		mHandler = new Handler();


		//Viewをリニアレイアウトでラップ
		LinearLayout layout = new LinearLayout(this);

		// The empty layout becomes the content first; the spacer and game view are added to it
		// below.
		setContentView(layout);

		// 端末の解像度を自動で読み込む
		Display disp = this.getWindowManager().getDefaultDisplay();
		float scrWidth = disp.getWidth();
		float scrHeight = disp.getHeight();

		// アスペクト比を求めておく
		float aspect = scrWidth / scrHeight;

		float gameWidth = scrWidth;

		// 画面が特定のアスペクト比より大きかったら左右に隙間
		if(aspect > 0.64f) {
			gameWidth = scrHeight * 0.64f;

			float sisa = (scrWidth - gameWidth)/2f;

			LinearLayout.LayoutParams mLayoutParams1
			= new LinearLayout.LayoutParams((int)sisa, (int)scrHeight);

			View view = new View(this);
			// Only the left gap is filled by a view; the right gap is simply the unused remainder
			// of the layout.
			layout.addView(view, mLayoutParams1);
		}

		LinearLayout.LayoutParams mLayoutParams2
		= new LinearLayout.LayoutParams((int)gameWidth, (int)scrHeight);

		layout.addView(mMainView, mLayoutParams2);

	}




	@Override
	public void onResume () {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen for any reason ends the battle, because exitGame calls finish.
		exitGame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in setNetworkEvent, which runs once per onCreate.
		unregisterReceiver(connectivityActionReceiver);

		// On this second call bgm and mSoundPool are already null and are skipped, but the UDP
		// check and finish run again.
		exitGame();
	}




	//BGM再生
	public void playBGM() {
		if(configBgm) {
			if(bgm != null) {
				bgm.start();
			}
		}
	}

	public void setVolumeBGM(float l, float r) {
		if(configBgm) {
			if(bgm != null) {
				bgm.setVolume(l, r);
			}
		}
	}


	//SE再生
	public void playSE(int soundId) {
		if(configSe) {
			if(mSoundPool != null) {
				// soundId must be one of the SE_ constants. The call uses 0.8 volume on each
				// channel, priority 0, no loop and normal rate; an index of 24 or more throws
				// ArrayIndexOutOfBoundsException.
				mSoundPool.play(seId[soundId], 0.8f, 0.8f, 0, 0, 1);
			}
		}
	}
	public void playBigSE(int soundId) {
		if(configSe) {
			if(mSoundPool != null) {
				// Same as playSE but at full volume.
				mSoundPool.play(seId[soundId], 1f, 1f, 0, 0, 1);
			}
		}
	}


	public void exitGame() {

		//通信nullだった場合を配慮
		if(mMainView.libUDP != null) {
			//UDPキル
			mMainView.libUDP.killUDP();
		}

		if(bgm != null) {
			if(bgm.isPlaying()) bgm.stop();
			bgm.release();
			// Nulling the player makes a later playBGM, setVolumeBGM or exitGame skip it.
			bgm = null;
		}

		if(mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}

		// The view reads this flag; it is set after the audio is freed and before finish.
		mMainView.releaseFlag = true;

		finish();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
			// Consuming the back key means it cannot close the battle; other keys return false
			// without reaching super.
			case KeyEvent.KEYCODE_BACK:
				return true;
		}

		return false;
	}


	public void createDialog(final String title, final String msg, final String button){
		// Only one dialog at a time: while mDlgBuilder is non-null, calls are dropped. An ordinary
		// dismissal leaves it set, so later calls stay dropped.
		if(mDlgBuilder == null){
			final Activity activity = this;
			// The Handler was made in onCreate on the main thread, so the dialog is always built
			// there, whichever thread calls this.
			mHandler.post(new Runnable() {
                public void run() {
                    mDlgBuilder = new AlertDialog.Builder(activity);
                    mDlgBuilder.setTitle(title);
                    mDlgBuilder.setMessage(msg);
                    mDlgBuilder.setCancelable(false);

                    mDlgBuilder.setPositiveButton(button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {

                                	if(dailyPop) {
                                		dailyPop = false;

                                        // Reset before the recursive call; otherwise the null
                                        // check above would drop the daily dialog.
                                        mDlgBuilder = null;
                                        String title = "デイリー達成！";
                            			String msg = "獲得ゴールド："+gold+"G\n"+"獲得経験値："+exp + "exp";
                                    	// Any lang other than "en" keeps the Japanese text.
                                    	if(lang.equals("en"))
                                		{
                                    		title = " Daily achieved！";
                                			msg = "get Gold："+gold+"G\n"+"get Exp："+exp + "exp";
                                		}
                                    	String button = "OK";
                                    	createDialog(title, msg, button);
                                	}
                                }
                            });
                    mDlgBuilder.show();
                }
            });
		}
	}

	public boolean isConnect(){
		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();

		// Returns false when there is no active network at all.
		return nInfo != null && nInfo.isConnected() && nInfo.isAvailable() && nInfo.isConnectedOrConnecting();
	}

	public void setNetworkEvent(){
		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// This baseline is never updated afterwards, so each broadcast is compared with the
		// startup state.
		networkStatus = getConnectedState(ni);
		connectivityActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				boolean isConnected = ni != null && ni.isConnected();
				NetworkStatus status = getConnectedState(ni);
				onConnectedChanged(isConnected, status);
			}
		};
		registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void onConnectedChanged(boolean isConnected, NetworkStatus status){
		// Example: startup on WIFI and then a switch to LTE sets the flag, and switching back to
		// WIFI does not clear it.
		if (!(status.equals(networkStatus))) {
			changeNetworkFlag = true;
		}
	}

	public NetworkStatus getConnectedState(NetworkInfo ni){
		NetworkStatus status = NetworkStatus.OFF;
		if(ni != null && ni.isConnected()){
			// Connected types not listed below, as well as no connection, stay OFF.
			switch(ni.getType()){
			case ConnectivityManager.TYPE_WIMAX:
				status = NetworkStatus.WIMAX;
				break;
			case ConnectivityManager.TYPE_WIFI:
				status = NetworkStatus.WIFI;
				break;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				switch(ni.getSubtype()){
				// Any mobile subtype other than LTE maps to MOBILE.
				case TelephonyManager.NETWORK_TYPE_LTE:
					status = NetworkStatus.LTE;
					break;
				default:
					status = NetworkStatus.MOBILE;
					break;
				}
				break;
			default:
				break;
			}
		}
		return status;
	}

	public enum NetworkStatus {
		OFF, MOBILE, WIFI, WIMAX,LTE
	}
}
