/*
 * Runs one boss battle screen. onCreate reads the battle data from the launching Intent and scales
 * the boss's base HP by the difficulty setting. It then loads the BGM and 24 sound effects as the
 * saved preferences allow, and places a BattleView in a layout whose width is capped against the
 * height. Public sound, dialog and exit methods and package fields such as changeNetworkFlag,
 * gold, exp and dailyPop are shared with other classes. A connectivity receiver is registered
 * first in onCreate and removed in onDestroy. exitGame runs from both onPause and onDestroy, so
 * leaving the screen stops UDP, releases audio and finishes the activity.
 */
package jp.peldavio.crashboss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

/**
 * ゲームActivity
 */
public class BattleActivity extends Activity {

	// 取得データ
	String lang;					// 言語
	/**
	 * Filled from the Intent. onCreate replaces each entry at or below zero with 0, -1, -2 and so
	 * on, and its debug loop reads indexes 0 to 3, so at least four entries are expected.
	 */
	int[] userId;					// プレイヤーID
	public String[] globalIp;		// グローバルIP
	public String[] localIp;		// ローカルIP
	public int[] portNum;			// ポート番号

	/**
	 * These arrays run in parallel per enemy, with index 0 as the boss; onCreate parses the boss
	 * image path at enemyImg[0] into bossNum.
	 */
	int[] enemyHp;					// 敵HP
	String[] enemyName;				// 敵の名前
	String[] enemyImg;				// 敵の画像
	String[] enemyStatus;			// 敵のステータス
	String[] enemyPattern;			// 敵のパターン

	// ボス画像の番号
	int bossNum;

	int bossHpDefault;		// ボスのデフォルトHP
	/**
	 * This is a quarter of bossHpDefault times the difficulty rate, floored at 50. Example: 150000
	 * / 4 = 37500, and setting 1 (rate 0.6) gives 22500; a default of 100 gives 25, which is
	 * lifted to 50.
	 */
	int bossHpBase;			// デフォルトHPの1/4に難易度を反映した値

	int winPoint;			// クリアポイント
	int winPointEnable;		// クリアポイント適用可能か

	// ネットワーク情報
	private BroadcastReceiver connectivityActionReceiver;	// ブロードキャストレシーバ
	private NetworkStatus networkStatus;					// ネットワーク状態
	/**
	 * onConnectedChanged sets this to true when the connection type differs from the startup type;
	 * nothing in this class sets it back to false.
	 */
	boolean changeNetworkFlag;								// ネットワークが変化したときのフラグ


	private boolean configBgm;		// BGM
	private boolean configSe;		// SE
	private SoundPool mSoundPool;	// 効果音プール
	/**
	 * Indexed by the SE_ constants 0 to 23. It stays all zero when SE is off, but playSE and
	 * playBigSE then return early because mSoundPool is null.
	 */
	int seId[] = new int[24];		// SE読み込みID保存用配列
	private MediaPlayer bgm;		// BGM

	// SE定数
	static final int SE_BTN 	= 0;
	static final int SE_FLK 	= 1;
	static final int SE_HIT 	= 2;
	static final int SE_DMG 	= 3;
	static final int SE_SPD_UP	= 4;
	static final int SE_DEBUF 	= 5;
	static final int SE_HEAL 	= 6;
	static final int SE_SKL 	= 7;
	static final int SE_DEATH 	= 8;
	static final int SE_TURN 	= 9;
	static final int SE_ACT_MAX	= 10;
	static final int SE_ATK_UP 	= 11;
	static final int SE_LASER 	= 12;
	static final int SE_WIN 	= 13;
	static final int SE_LOSE 	= 14;
	static final int SE_SELECT	= 15;
	static final int SE_WARP	= 16;
	static final int SE_BOYON 	= 17;
	static final int SE_CHRG	= 18;
	static final int SE_THUNDER	= 19;
	static final int SE_COOP	= 20;
	static final int SE_BUF		= 21;
	static final int SE_WIND	= 22;
	static final int SE_WAR		= 23;

	int[] userHp;
	int gold;
	int exp;
	int gameSetting;
	private Handler mHandler;
	private AlertDialog.Builder mDlgBuilder;
	boolean dailyPop;			// デイリー達成ポップアップを出すか
	/**
	 * Equals the length of seId and the count of SE_ constants, and is passed to SoundPool as the
	 * most streams it plays at once.
	 */
	private static final int MAX_SE = 24;	// サウンドプール上限

	private BattleView mView;


	/**
	 * テスト用変数
	 */
	public void setTestParam() {
		// Turns sound on and fills the data fields with fixed values in place of the Intent;
		// bossHpBase, bossNum and gameSetting are left unset.
		configBgm = true;
		configSe = true;

		lang = "ja";
		winPointEnable = 1;

		userId =  new int[]{3839643, 4559578, 0, 0};

		globalIp = new String[4];
		globalIp[0] = "";

		localIp = new String[4];

		portNum = new int[4];
		portNum[0] = 55535;

		enemyHp = new int[3];
		enemyHp[0] = 150000; // ボスHP
		enemyHp[1] = 10;
		enemyHp[2] = 10;

		bossHpDefault = enemyHp[0];

		enemyName = new String[3];
		enemyName[0] = "ボスの人";
		enemyName[1] = "zako";
		enemyName[2] = "zako2";

		enemyImg = new String[3];
		enemyImg[0] = "/api/img/boss/7.png";
		enemyImg[1] = "/api/img/enemy/3.png";
		enemyImg[2] = "/api/img/enemy/2.png";

		enemyStatus = new String[3];

		enemyStatus[0] = "4,3,3";
		enemyStatus[1] = "4,3,3";
		enemyStatus[2] = "4,3,3";
	}


	/**
	 * OnCreate<br>
	 * 前のアクティビティからデータを受け取る<br>
	 * BGMやSEを初期化する<br>
	 * Viewを設定する
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the connectivity receiver and records the starting network type before any
		// Intent data is read; onDestroy unregisters it.
		setNetworkEvent();

		/*--------------------------------------
		 * データの取得
		 *--------------------------------------
		 */
		Intent intent = this.getIntent();

		// 言語
		lang = intent.getStringExtra("lang");

		// ユーザID
		userId = intent.getIntArrayExtra("userId");

		// グローバルIP
		globalIp = intent.getStringArrayExtra("globalIp");
		// ローカルIP
		localIp = intent.getStringArrayExtra("localIp");
		// ポート
		portNum = intent.getIntArrayExtra("port");

		// ボスたちのHP
		enemyHp 	= intent.getIntArrayExtra("enemyHp");
		// ボスたちの名前リスト
		enemyName 	= intent.getStringArrayExtra("enemyName");
		// ボスたちの画像リスト
		enemyImg 	= intent.getStringArrayExtra("enemyImg");
		// 敵の攻撃パターンたち
		enemyPattern = intent.getStringArrayExtra("enemyPattern");
		// ボスたちの状態たち
		enemyStatus	= intent.getStringArrayExtra("enemyStatus");
		// 敵の攻撃パターンたち
		enemyPattern= intent.getStringArrayExtra("enemyPattern");

		// HP
		bossHpDefault = intent.getIntExtra("bossHpDefault", 0);

		// A missing bossHpDefault extra gives 0 here, which the floor of 50 further down lifts to
		// 50.
		bossHpBase = bossHpDefault/4;

		float rate = 1;
		// Settings 1 to 4 weaken the boss to rates 0.6 to 0.9, while 0, 5 and negative values keep
		// 1. Each step from 6 up adds 0.07, so setting 8 gives 1 + 0.07 × 3 = 1.21.
		gameSetting = intent.getIntExtra("gameSetting", 0);
		if (gameSetting == 1) {
			rate = 0.6f;
		} else if (gameSetting == 2) {
			rate = 0.7f;
		} else if (gameSetting == 3) {
			rate = 0.8f;
		} else if (gameSetting == 4) {
			rate = 0.9f;
		} else if (gameSetting >= 6) {	// 6以上は1段階ごとに+0.07
			float sum = (gameSetting - 5);	
			rate = 1f + (0.07f * sum);
		}

		Log.v("テスト","難易度" + gameSetting);
		Log.v("テスト","rate = " + rate);
		Log.d("テスト","難易度" + gameSetting);
		Log.d("テスト","rate = " + rate);

		// enemyPattern must be non-null here, and the loop after this one needs userId and portNum
		// to have at least four entries.
		for (int i = 0; i < enemyPattern.length; i++) {
			Log.v("テスト","敵パターン" + enemyPattern[i]);
		}

		for (int i = 0; i < 4; i++) {
			Log.v("ID", "" + userId[i]);
			Log.v("port", "" + portNum[i]);
			Log.d("ID", "" + userId[i]);
			Log.d("port", "" + portNum[i]);
		}


		// 難易度での弱体反映
		bossHpBase = (int)(bossHpBase * rate);

		// 下限50
		if (bossHpBase < 50) bossHpBase = 50;

		String bossImg = enemyImg[0];
		// Takes the text between the boss path prefix and the extension: "/api/img/boss/7.png"
		// splits to "7.png", then to "7", giving 7. A path without that prefix or without a number
		// there throws.
		bossNum = Integer.parseInt(bossImg.split("/api/img/boss/")[1].split(".pn")[0]);

		Log.v("テスト", "bossNum =" + bossNum);

		// クリアーポイント
		winPoint = intent.getIntExtra("winPoint", 0);
		winPointEnable = intent.getIntExtra("winPointEnable", 0);

		// サウンドの設定を取得
		SharedPreferences spf = getSharedPreferences("config", Context.MODE_PRIVATE);

		// BGMチェック取得
		configBgm= spf.getBoolean("bgmCheck", true);

		// SEチェック取得
		configSe = spf.getBoolean("seCheck", true);

		// 未設定のユーザIDには0以下の連番を割り当てる
		int idIdx = 0;

		// Only entries at or below zero change, and each gets the next value of 0, -1, -2 in turn.
		// Example: {A, B, 0, 0} becomes {A, B, 0, -1}, so unset slots stay distinct from each
		// other.
		for (int i = 0; i < userId.length; i++) {
			if (userId[i] <= 0) {
				userId[i] = idIdx;
				idIdx--;
			}
		}

		// BGM
		if (configBgm == true) {
			// Created only when BGM is enabled; playback starts in playBGM, not here, and stays at
			// 0.6 volume until setVolumeBGM changes it.
			bgm = MediaPlayer.create(this, R.raw.bgm_crash);
			bgm.setLooping(true); // ループ指定
			bgm.setVolume(0.6f, 0.6f);	// 音量調整
		}

		// Each load returns a sample ID that is stored under its SE_ index. SoundPool loads
		// asynchronously, so a play call made before a sample has finished loading may be silent.
		if (configSe == true) {
			// 効果音設定
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);

			// SEロード
			seId[SE_BTN] 		= mSoundPool.load(getApplicationContext(), R.raw.se08, 0);
			seId[SE_FLK] 		= mSoundPool.load(getApplicationContext(), R.raw.se87, 0);
			seId[SE_HIT] 		= mSoundPool.load(getApplicationContext(), R.raw.se71, 0);
			seId[SE_DMG] 		= mSoundPool.load(getApplicationContext(), R.raw.se18, 0);
			seId[SE_SPD_UP] 	= mSoundPool.load(getApplicationContext(), R.raw.se103, 0);
			seId[SE_DEBUF] 		= mSoundPool.load(getApplicationContext(), R.raw.se25, 0);
			seId[SE_HEAL] 		= mSoundPool.load(getApplicationContext(), R.raw.se47, 0);
			seId[SE_SKL] 		= mSoundPool.load(getApplicationContext(), R.raw.se58, 0);
			seId[SE_DEATH] 		= mSoundPool.load(getApplicationContext(), R.raw.se63, 0);
			seId[SE_TURN] 		= mSoundPool.load(getApplicationContext(), R.raw.se81, 0);
			seId[SE_ACT_MAX] 	= mSoundPool.load(getApplicationContext(), R.raw.decision9, 0);
			seId[SE_ATK_UP] 	= mSoundPool.load(getApplicationContext(), R.raw.se83, 0);
			seId[SE_LASER] 		= mSoundPool.load(getApplicationContext(), R.raw.se06, 0);
			seId[SE_WIN] 		= mSoundPool.load(getApplicationContext(), R.raw.jingle13, 0);
			seId[SE_LOSE] 		= mSoundPool.load(getApplicationContext(), R.raw.jingle14, 0);
			seId[SE_SELECT] 	= mSoundPool.load(getApplicationContext(), R.raw.se72, 0);
			seId[SE_WARP] 		= mSoundPool.load(getApplicationContext(), R.raw.se27, 0);
			seId[SE_BOYON] 		= mSoundPool.load(getApplicationContext(), R.raw.boyon1, 0);
			seId[SE_CHRG] 		= mSoundPool.load(getApplicationContext(), R.raw.charge2_rb, 0);
			seId[SE_THUNDER] 	= mSoundPool.load(getApplicationContext(), R.raw.se32, 0);
			seId[SE_COOP] 		= mSoundPool.load(getApplicationContext(), R.raw.charge_rb, 0);
			seId[SE_BUF] 		= mSoundPool.load(getApplicationContext(), R.raw.se84, 0);
			seId[SE_WIND] 		= mSoundPool.load(getApplicationContext(), R.raw.se02, 0);
			seId[SE_WAR] 		= mSoundPool.load(getApplicationContext(), R.raw.se4, 0);
		}

		// Viewの設定
		mView = new BattleView(this);
		// Created on the main thread in onCreate, so createDialog can post dialog work here from
		// whatever thread calls it.
		mHandler = new Handler();

		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);

		// ディスプレイ情報取得
		Display display = getWindowManager().getDefaultDisplay();
		float width		= display.getWidth();
		float height 	= display.getHeight();

		float screenRate = width / height;

		// 画面サイズの調整
		float viewWidth = width;

		// A screen wider than 0.64 of its height gets a view of height × 0.64 with a spacer of
		// half the leftover width on the left. Example: 1200×1600 gives a rate of 0.75, a view
		// width of 1024 and a left spacer of 88. A 1080×1920 screen (0.5625) gets no spacer and
		// the full width.
		if (screenRate > 0.64f) {
			// 横長の画面では幅を高さの0.64倍に抑え、左に余白を置く
			viewWidth = height * 0.64f;

			float twoSide = width - viewWidth;	// 両端の長さ
			float oneSide = twoSide / 2;

			LinearLayout.LayoutParams params
			= new LinearLayout.LayoutParams((int)oneSide, (int)height);
			View sub = new View(this);
			layout.addView(sub, params);
		}

		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams((int)viewWidth, (int)height);
		// The battle view is sized viewWidth by the full height and follows any spacer, leaving
		// the rest of the row to its right empty.
		layout.addView(mView, params);
	}


	/**
	 * onResume<br>
	 */
	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * OnPause<br>
	 * アプリが別画面などにいった時にリソースを解放
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends the battle, because exitGame releases the audio and calls
		// finish.
		exitGame();
	}


	/**
	 * onDestroy<br>
	 * 画面消したときにリソース解放
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in setNetworkEvent. exitGame runs a second time here, but
		// bgm and mSoundPool were nulled on pause, so their release steps are skipped.
		unregisterReceiver(connectivityActionReceiver);
		exitGame();
	}


	/**
	 * BGM再生
	 */
	public void playBGM() {
		// bgm is null when BGM is off or after exitGame, so this call then does nothing.
		if (configBgm == true && bgm != null) {
			// 再生
			bgm.start();
		}
	}


	/**
	 * BGM音量設定
	 */
	public void setVolumeBGM(float left, float right) {
		if (configBgm == true && bgm != null) {
			bgm.setVolume(left, right);
		}
	}


	/**
	 * 小サイズ効果音の再生
	 */
	public void playSE(int id) {
		// 効果音再生
		if (configSe == true && mSoundPool != null) {
			// id must be an SE_ index from 0 to 23. Small effects play at 0.8 volume, once, at
			// normal speed; playBigSE uses 1.0.
			mSoundPool.play(seId[id], 0.8f, 0.8f, 0, 0, 1f);
			//		        leftVolume, rightVolume,  priority, loop   , rate
		}
	}


	/**
	 * 大サイズ効果音の再生
	 */
	public void playBigSE(int id) {
		// 効果音再生
		if (configSe == true && mSoundPool != null) {
			mSoundPool.play(seId[id], 1f, 1f, 0, 0, 1f);
			//	        leftVolume, rightVolume,  priority, loop   , rate
		}
	}


	/**
	 * ゲーム終了<br>
	 * UDP接続切断<br>
	 * BGM解放<br>
	 * SE解放
	 */
	public void exitGame() {
		// mView must already exist here. UDP stops first, then the audio is released and each
		// field nulled so repeated calls skip those steps, and the view is flagged to free its
		// images before finish.
		if (mView.libUDP != null) mView.libUDP.killUDP();

		// BGM解放
		if (bgm != null) {
			// 再生中ならBGMオフ
			if (bgm.isPlaying()) 	bgm.stop();
			bgm.release();			// 解放
			bgm = null;				// 破棄
		}

		// SE解除
		if (mSoundPool != null) {
			mSoundPool.release(); 	// 開放
			mSoundPool = null;
		}

		// 画像解放用フラグを立てる
		mView.releaseFlag = true;

		// ゲームアクティビティ破棄
		finish();
	}


	/**
	 * 端末の[Back]ボタン処理<br>
	 *
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the device key cannot close the battle. Other
		// keys return false without reaching the default handler.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		return false;
	}


	/**
	 * ダイアログを表示する
	 * 
	 * @param title ダイアログのタイトル
	 * @param message ダイアログのメッセージ
	 * @param buttonMessage ボタンのメッセージ
	 */
	public void createDialog(final String title, final String message, final String buttonMessage) {
		// 現在ダイアログが出ていなければ
		if (mDlgBuilder == null) {
			// Once mDlgBuilder is set, later calls do nothing. The only place that clears it is
			// the daily-achievement branch below, so at most one dialog shows at a time. The
			// builder is created and shown on the main thread through mHandler.
			final Activity activity = this;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// アラートダイアログオブジェクト生成
					mDlgBuilder = 
						new AlertDialog.Builder(activity);

					mDlgBuilder.setTitle(title);
					mDlgBuilder.setMessage(message);
					mDlgBuilder.setCancelable(false);	// ダイアログ外タッチを抑制

					// ボタンをタッチで解除
					mDlgBuilder.setPositiveButton(buttonMessage, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {

							// Only scene 5 with dailyPop set chains a second dialog. The builder
							// is cleared first so the recursive createDialog call is not ignored,
							// and dailyPop is reset so the gold popup appears once.
							switch(mView.scene) {		
								case 5:
									// ゴールド数ポップアップ！
									if (dailyPop == true) {
										dailyPop = false;
										mDlgBuilder = null;

										String title = "デイリー達成！";
										String msg 
										= "獲得ゴールド：" + gold + "G" + "\n"
										+ "獲得経験値：" + exp + "exp";
										// lang must be non-null here; any value other than "en"
										// keeps the Japanese text.
										if (lang.equals("en") == true) {

											title = " Daily achieved！";
											msg = "get Gold：" + gold + "G" + "\n"
											+ "get Exp：" + exp + "exp";				
										}
										String buttonTitle = "OK";

										// 獲得ゴールドをポップアップ
										createDialog(title, msg, buttonTitle);
									}
									break;
							}

						}
					}
					);
					// ダイアログ表示
					mDlgBuilder.show();
				}
			});
		}
	}


	/**
	* バージョン番号取得
	*/
	public int getVersionNum() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo("jp.peldavio.dorakenbrowser2", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Drops the dots and joins the parts: "1.2.3" becomes "123" and returns 123. A name that
		// does not parse as an int returns 0.
		String[] arrVar = packageInfo.versionName.split("\\.");
		String strVersion = "";
		for(int i=0; i<arrVar.length; i++) {
			if(arrVar[i]!=null && !"".equals(arrVar[i])) {
				strVersion += arrVar[i];
			}
		}

		int versionNum = 0;

		try {
			versionNum = Integer.parseInt(strVersion);
		} catch (Exception e) {
		}

		return versionNum;
	}


	/**
	 * 接続の有無を返す
	 * 
	 * @return 接続ありならtrue
	 */
	public boolean isConnect() {
		// Returns true only when an active network exists and reports connected, available and
		// connected-or-connecting; no active network gives false.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		//ネットワークの接続情報を取得
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// ネットワークに接続していたらtrue
		return nInfo != null &&
		nInfo.isConnected() && 
		nInfo.isAvailable() &&
		nInfo.isConnectedOrConnecting();
	}


	/**
	 * ネットワーク変化イベント登録
	 *
	 */
	public void setNetworkEvent() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This starting status stays in the field and is what every later broadcast is compared
		// against.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// 一番最初の状態を設定しておく
		networkStatus = getConnectedState(ni);

		// ブロードキャストでネットワークの接続を受信して変化があったかをチェック
		// andoridManifest.xmlにandroid.permission.ACCESS_NETWORK_STATEが必要
		connectivityActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// ネットワークに接続している時はtrue
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				boolean isConnected = false;

				if (ni != null && ni.isConnected()) isConnected = true;
				// The new status is only compared inside onConnectedChanged; the field
				// this.networkStatus is not updated, so the flag reflects any difference from the
				// status at startup.
				NetworkStatus networkStatus = getConnectedState(ni);

				onConnectedChanged(isConnected, networkStatus);
			}
		};

		// イベント登録
		registerReceiver(
				connectivityActionReceiver, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}


	/**
	 * ネットワーク状態変化処理
	 * 
	 * @param isConnected 接続しているかのフラグ
	 * @param networkStatus ネットワークの状態
	 */
	private void onConnectedChanged(boolean isConnected, NetworkStatus networkStatus) {
		// ネットワーク状態が変化した場合の処理
		if (networkStatus.equals(this.networkStatus) == false) {
			// Viewに変化を伝えるフラグ
			changeNetworkFlag = true;
		}
	}


	/**
	 * ネットワーク状態
	 */
	public enum NetworkStatus {
		/** オフライン */
		OFF,
		/** 携帯電話網 */
		MOBILE,
		/** Wifi */
		WIFI,
		/** Wimax */
		WIMAX,
		/** LTE */
		LTE,
	}


	/**
	 * ネットワーク状態を返す
	 * 
	 * @param networkInfo ネットワーク情報
	 * @return ネットワークの状態
	 */
	public NetworkStatus getConnectedState(NetworkInfo networkInfo) {
		// Null or disconnected info gives OFF. Mobile types become LTE for an LTE subtype and
		// MOBILE for any other, and Wi-Fi and WiMAX map directly. Any other connected type, such
		// as Ethernet, falls through the switch and stays OFF.
		NetworkStatus status = NetworkStatus.OFF;

		// 接続していない時はOFF
		if (networkInfo == null || networkInfo.isConnected() == false) 	return status;

		switch (networkInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			switch (networkInfo.getSubtype()) {  
			case TelephonyManager.NETWORK_TYPE_LTE:
				status = NetworkStatus.LTE;
				break;
			default:
				status = NetworkStatus.MOBILE;
			break;
			}
			break;
		case ConnectivityManager.TYPE_WIFI:
			status = NetworkStatus.WIFI;
			break;			
		case ConnectivityManager.TYPE_WIMAX:
			status = NetworkStatus.WIMAX;
			break;
		}

		return status;	
	}


}
