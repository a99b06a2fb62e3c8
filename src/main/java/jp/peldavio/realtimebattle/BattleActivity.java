/*
 * Hosts a BattleView game surface for two players, getting user ids, IPs, ports and language from
 * the intent, and plays BGM with MediaPlayer and sound effects with SoundPool when the "config"
 * preferences allow. On wide screens the view is narrowed to 0.67 of the screen height and pushed
 * right by an empty spacer. A connectivity broadcast receiver compares each network change with
 * the type recorded at startup and raises changeNetworkFlag when they differ. exitGame is the
 * shared teardown called from onPause, onDestroy and onUserLeaveHint: it stops the view's UDP
 * link, releases audio, sets the view's releaseFlag and finishes. createDialog builds alert
 * dialogs on the main thread through mHandler and can chain a second one.
 */
package jp.peldavio.realtimebattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import java.util.Locale;

import jp.peldavio.dorakenbrowser2.R;

/*
 * Activityクラス(メインクラスっぽい)
 */
public class BattleActivity extends Activity {

	// 自分の接続情報（ユーザID、グローバルIP，ローカルIP, ポート）
	int userId[];	// [0]自分 [1]相手
	public String globalIp[];
	public String localIp[];
	public int portNum[];
	String lang;

	// プレビュー用ビュー
	private BattleView mView;
	
	/* ダイアログ関連 */
	// ダイアログビルダ
	private AlertDialog.Builder mDlgBuilder;
	// Handlerオブジェクト
	private Handler mHandler;
	
	// HPの配列
	int userHp[]; 
	
	// 経験値，ゴールド
	int exp, gold;
	// デイリーフラグ
	boolean dailyPop;
	
	// ネットワークの変更があったかのフラグ
	boolean changeNetworkFlag;

	/*
	 *  SE のインスタンス作成
	 */
	private SoundPool mSoundPool;
	/**
	 * Used both as the SoundPool stream limit and as the size of seId; the seventeen SE_ constants
	 * (0 to 16) all fit inside it.
	 */
	private static final int MAX_SE = 20;

	/**
	 * Read from the "config" preferences in onCreate, both defaulting to true; when false, the
	 * matching player is never created.
	 */
	private boolean configSe, configBgm;
	
	// BGM
	private MediaPlayer bgm;
	
	/**
	 * onResume restarts the BGM and clears this flag only when it is set.
	 */
	private boolean backgroundFlag;
	
	// 各SEのIDの配列
	int[] seId = new int[MAX_SE];
	
	/**
	 * Indexes into seId, passed to playSE.
	 */
	static final int SE_BUTTON = 0, SE_TARGET = 1,SE_ATK = 2,
					 SE_DEF = 3, SE_HEAL = 4, SE_CHRG = 5,
					 SE_COOP = 6, SE_WIN = 7, SE_LOSE = 8,
					 SE_FLICK = 9, SE_SKILL = 10, SE_CELL = 11,
					 SE_COOP_ATK = 12, SE_THUNDER = 13, SE_BUF = 14,
					 SE_DEBUF = 15, SE_DODGE = 16;
	
	// ネットワークの状態の列挙型
	public enum NetworkStatus {
		OFF, MOBILE, WIFI, WIMAX, LTE
	}
	/**
	 * Network type recorded once when the receiver is registered; onConnectedChanged compares each
	 * broadcast with it.
	 */
	private NetworkStatus networkStatus;
	
	private BroadcastReceiver connectivityActionReceiver;
	

	// onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// テストログ
		Log.v("テスト", "起動");
		
		// ガベージコレクション
		System.gc();

		/* ====== ViewとHandlerの初期化 ====== */
		// プレビュー用ビュー
		mView = new BattleView(this);
		// Created on the main thread, so runnables posted by createDialog run there.
		mHandler = new Handler();
		
		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);
		Display disp = getWindowManager().getDefaultDisplay();
		// 画面幅を取得，最大の歪み幅で幅を変更する
		float _w = disp.getWidth();
		float _h = disp.getHeight();
		// A 1080x1920 portrait screen gives 0.5625 and gets no spacer; a 1920x1080 screen gives
		// 1.78, so the view is 1080*0.67 = 723.6 px wide and the spacer is (1920-723.6)/2 = 598
		// px.
		float ratio = _w / _h;
		float viewWidth = _w;		// ビューの幅
	
		// 横長の画面ではビュー幅を高さの0.67倍にし、左側に空のビューを置く
		if(ratio > 0.67) {
			viewWidth = _h * 0.67f;
			float margin = (_w - viewWidth) / 2.0f;	// 空のビュー幅
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
					(int)margin,
					(int)_h
					);
			// The spacer is added first, so in this horizontal LinearLayout it sits to the left of
			// the game view.
			View emptyView = new View(this);
			layout.addView(emptyView, viewParams);
		}

		
		// ビューのレイアウトの作成
		LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(
				(int)viewWidth,
				(int)_h
				);
		
		// プレビュー用ビュー
		layout.addView(mView, overlayParams);
		
		// ネットワークイベント設定
		this.setNetworkEvent();
		
		Intent intent = getIntent();
		// 言語の保持
		lang = intent.getStringExtra("lang");
		// 自分の保持
		userId = intent.getIntArrayExtra("userId");
		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");

		// SE, BGM 再生可否 config 取得
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		// Both default to true when the preference has never been saved.
		configBgm = pref.getBoolean("bgmCheck", true);
		configSe = pref.getBoolean("seCheck", true);
		
		// BGMファイルの指定	
		if (configBgm) {
			bgm = MediaPlayer.create(this, R.raw.bgm_rb);
			bgm.setLooping(true);
			bgm.setVolume(0.7f, 0.7f);
		}
		
		// SEファイルの指定
		
		if (configSe) {
			// SoundPool の生成
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			
			seId[SE_BUTTON] = mSoundPool.load(getApplicationContext(), R.raw.button_rb, 0);
			seId[SE_TARGET] = mSoundPool.load(getApplicationContext(), R.raw.change_target_rb, 0);
			seId[SE_ATK] = mSoundPool.load(getApplicationContext(), R.raw.attack_rb, 0);
			seId[SE_DEF] = mSoundPool.load(getApplicationContext(), R.raw.def_rb, 0);
			seId[SE_HEAL] = mSoundPool.load(getApplicationContext(), R.raw.heal_rb, 0);
			seId[SE_CHRG] = mSoundPool.load(getApplicationContext(), R.raw.charge2_rb, 0);
			seId[SE_COOP] = mSoundPool.load(getApplicationContext(), R.raw.charge_rb, 0);
			seId[SE_WIN] = mSoundPool.load(getApplicationContext(), R.raw.win_battle_rb, 0);
			seId[SE_LOSE] = mSoundPool.load(getApplicationContext(), R.raw.lose_battle_rb, 0);
			seId[SE_FLICK] = mSoundPool.load(getApplicationContext(), R.raw.se87_rb, 0);
			seId[SE_SKILL] = mSoundPool.load(getApplicationContext(), R.raw.se_skill_rb, 0);
			seId[SE_CELL] = mSoundPool.load(getApplicationContext(), R.raw.flick_rb, 0);
			seId[SE_COOP_ATK] = mSoundPool.load(getApplicationContext(), R.raw.se44_rb, 0);
			seId[SE_THUNDER] = mSoundPool.load(getApplicationContext(), R.raw.se32_rb, 0);
			seId[SE_BUF] = mSoundPool.load(getApplicationContext(), R.raw.se84_rb, 0);
			seId[SE_DEBUF] = mSoundPool.load(getApplicationContext(), R.raw.se25_rb, 0);
			seId[SE_DODGE] = mSoundPool.load(getApplicationContext(), R.raw.dodge_tb, 0);
		}
		
		/* ====== 言語の設定 ====== */
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config,null);
		
		// ===== ユーザID確認テスト ======
		for(int i=0; i < userId.length; i++) {
			Log.v("テスト", "本体からのID = " + userId[i]);
		}
	}
	
	/* ====== テスト用設定セット ====== */
	public void setTestParam() {
		// Fills the connection fields with fixed values: language "ja", a fixed own id, peer id 0,
		// and empty two-slot arrays.
		lang = "ja";
		userId = new int[2];
		userId[0] = 4681551;
		userId[1] = 0;
		globalIp = new String[2];
		localIp = new String[2];
		portNum = new int[2];
	}

	/* =============================================
	 * Activityのステート関係
	 * ============================================= */
	// Activityがバックグラウンドから復帰するとき
	@Override
	public void onResume(){
		super.onResume();
		if(bgm != null){
			if(backgroundFlag){
				backgroundFlag = false;
				bgm.start();
			}
		}
	}
	
	// Activityがバックグラウンドに行くとき
	@Override
	protected void onPause() {		
		super.onPause();
		if(mView != null){
			// Pausing ends the match: exitGame releases everything and finishes the activity
			// instead of suspending it.
			this.exitGame();
		}		
	}
	
	// Activityが破棄されるとき
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ネットワークイベントの解除
		if (connectivityActionReceiver != null) {
			unregisterReceiver(connectivityActionReceiver);
			connectivityActionReceiver = null;
		}
		// exitGame may run a second time here after onPause; the null checks on bgm and mSoundPool
		// make the second release skip them.
		this.exitGame();
	}
	
	/*
	 * アプリを終了する
	 */
	public void exitGame() {
		// UDP通信の停止
		if (mView.libUDP != null) {
			mView.libUDP.killUDP();
		}
		// BGMの終了
		if (bgm != null) {
			if (bgm.isPlaying()) {
				bgm.stop();
			}
			bgm.release();
			// Nulled so that playBGM, setVolumeBGM and a repeated exitGame skip the released
			// player.
			bgm = null;
		}
		// SEの終了
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		// 描画スレッドのリリース
		mView.releaseFlag = true;
		// Activityの終了
		finish();		
	}
	
	
	/*
	 * BGMを再生する
	 */
	public void playBGM() {
		if (configBgm && bgm != null) {
			bgm.start();
		}
	}

	/*
	 * VolumeBGM
	 */
	public void setVolumeBGM(float left, float right){
		if (configBgm && bgm != null) {
			bgm.setVolume(left, right);
		}
	}
	
	
	/*
	 * SEを再生する
	 */
	public void playSE(int seIndex) {
		if (configSe && mSoundPool != null) {
			// Both channels play at volume 0.7, priority 0, loop 0 (play once) and normal rate
			// 1.0.
			mSoundPool.play(seId[seIndex], 0.7f, 0.7f, 0, 0, 1.0f);
		}
	}
	
	/*
	 * ユーザが別の操作をしたとき
	 */
	@Override
	public void onUserLeaveHint() {
		// Fires when the user leaves by their own action, such as pressing Home, and ends the game
		// like onPause does.
		this.exitGame();
	}
	
	/*
	 * バックキーに対する処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Returning true consumes the back key so it does nothing; other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
		}
		return ret;
	}
	
	
	/*
	 * ネットワークの接続状況を調べる
	 */
	public boolean isConnect() {

		// ネットワークの状態を取得
		ConnectivityManager cm =
			(ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// Needs a non-null active network that reports connected and available.
		boolean flg = (nInfo != null
					  && nInfo.isConnected()
					  && nInfo.isAvailable()
					  && nInfo.isConnectedOrConnecting());
		return flg;
	}
	
	/*
	 * ダイアログを作成メソッド
	 */
	public void createDialog(final String title, final String msg, final String button) {
		
		// activityをコピー
		final Activity activity = this;
		
		// Calls are dropped while mDlgBuilder is set, and only the daily branch of the OK handler
		// resets it, so after any other dialog later calls show nothing.
		if(mDlgBuilder == null) {
			Runnable runnable = new Runnable() {
				// 本処理
				public void run() {
					
					mDlgBuilder = new AlertDialog.Builder(activity);
					
					mDlgBuilder.setTitle(title);				
					mDlgBuilder.setMessage(msg);
					
					// キャンセル不可にする
					mDlgBuilder.setCancelable(false);
					
					// OKボタンの作成
					mDlgBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								
								// mDlgBuilder is nulled before the nested createDialog so that
								// call passes the null check; it then shows the gold and exp
								// reward, in English when lang is "en".
								if(dailyPop) {
									
									dailyPop = false;
									mDlgBuilder = null;
									
									String title = "デイリー達成！";
									String msg = "獲得ゴールド：" + gold + "G\n"
												+"獲得経験値：" + exp + "exp"; 	
									if(lang.equals("en")) {
										title = " Daily achieved！";
										msg = "get Gold：" + gold + "G\n"
												+"get Exp：" + exp + "exp";
									}
									String button = "OK";
									createDialog(title,msg,button);
								}													
							}
						});
					mDlgBuilder.show();					
				}
			};
			// ハンドラにて実行
			mHandler.post(runnable);
		}
	}

	/*
	 * ネットワークの接続イベントを設定
	 */
	public void setNetworkEvent() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        
        // Baseline that onConnectedChanged compares each later broadcast against.
        networkStatus = getConnectedState(ni);
        connectivityActionReceiver = new BroadcastReceiver() {
        	
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // アクティブなネットワーク情報を取得
                NetworkInfo ni = cm.getActiveNetworkInfo();

                // ネットワークに接続されているか調べる
                boolean isConnected = ni != null && ni.isConnected();

                // ネットワークに接続されているときのネットワークの状態
                final NetworkStatus networkStatus = getConnectedState(ni);
                onConnectedChanged(isConnected, networkStatus);
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
	}

	/*
	 * ネットワークの変化時処理
	 */
	private void onConnectedChanged(boolean isConnected, final NetworkStatus networkStatus) {
        // Starting on WIFI and then moving to LTE, or losing the network (OFF), sets the flag;
        // nothing shown resets it to false.
        if (!networkStatus.equals(this.networkStatus)) {
        	// 通信切り替わったフラグ
        	Log.v("テスト", "通信切り替えした");
        	changeNetworkFlag = true;
        }
    }
	
	/*
	 * ネットワークが接続されているときのネットワークの種類
	 */
	public NetworkStatus getConnectedState(NetworkInfo ni) {
        // Returns OFF for a null or disconnected network and for any type not listed below.
        NetworkStatus networkStatus = NetworkStatus.OFF;
        if (ni != null && ni.isConnected()) {
            switch (ni.getType()) {
            // MOBILEの判定
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
                // Any mobile type is LTE only for the LTE subtype; every other subtype counts as
                // MOBILE.
                switch (ni.getSubtype()) {
                // LTEの判定
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkStatus = NetworkStatus.LTE;
                    break;
                // それ以外はMOBILE
                default:
                    networkStatus = NetworkStatus.MOBILE;
                    break;
                }
                break;
            // WIFIの判定
            case ConnectivityManager.TYPE_WIFI:
                networkStatus = NetworkStatus.WIFI;
                break;
            // WiMAXの判定
            case ConnectivityManager.TYPE_WIMAX:
                networkStatus = NetworkStatus.WIMAX;
                break;
            }
        }

        return networkStatus;
    }
	
}
