/*
 * Runs one boss battle screen: onCreate takes the room, enemy and difficulty settings from the
 * launching Intent (or from setTestParam when DEBUG is on), scales the boss HP, reads the boss
 * image number, and fills empty player slots with placeholder ids. It then loads the BGM and
 * effect sounds according to the saved config and places a BattleView, centred on wide screens.
 * BattleView calls back into playBGM, playSE, createDialog and exitGame. exitGame stops the UDP
 * link, releases both audio players, sets the view's releaseFlag and finishes the activity;
 * onPause and onDestroy both run it.
 */
package jp.peldavio.actionboss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import jp.peldavio.dorakenbrowser2.R;

public class BattleActivity extends Activity {
	/**
	 * Non-null once a dialog has been built; while it stays set, createDialog shows nothing. It is
	 * cleared only just before the daily reward dialog is chained.
	 */
	private AlertDialog.Builder mDlgBuilder;
	private BattleView mView;
	/**
	 * Created in onCreate on the UI thread; createDialog posts to it, so dialogs can be requested
	 * from other threads.
	 */
	private Handler mHandler;

	// パラメータ処理用変数
	String lang;
	/**
	 * After onCreate, slots holding 0 or less are replaced in order by 0, -1, -2 and so on, so
	 * placeholder ids never repeat.
	 */
	int[] userId; // ユーザーID
	int winPoint; // 必要討伐数
	String bgImg; // 背景画像URL
	/**
	 * globalIp, localIp and portNum must each have at least as many entries as userId, because the
	 * startup loop reads them at the same index.
	 */
	String globalIp[]; // グローバルIPアドレス
	String localIp[]; // ローカルIPアドレス
	int[] portNum; // 待ち受けポート番号
	int[] enemyHp; // 出現モンスター1〜3の体力
	String[] enemyName; // 出現モンスター1〜3の名前
	String[] enemyPattern; // 出現モンスター1〜3の行動パターン
	String[] enemyImg; // 出現モンスター1〜3の画像URL
	String[] enemyStatus; // 出現モンスター1〜3の行動ステータス
	int bossHpDefault; // ボスHPデフォルト
	boolean dailyPop; // デイリークエストＯＫフラグ
	int gold; // 獲得ゴールド
	int exp; // 獲得経験値
	int gameSetting; // 難易度設定
	int winPointEnable; // 必要討伐数を満たしているか0不可能1満たしている
	// システムで使う変数
	int bossNum; // ボス画像の番号
	/**
	 * A quarter of bossHpDefault scaled by the difficulty rate, never below 50; for example 320000
	 * at setting 5 gives 80000.
	 */
	int bossHpBase; // ボスHP（4分の1）
	private boolean configBgm; // BGMON/OFF
	private boolean configSe; // SEON/OFF

	// 音関係-------------------------------------------
	/** サウンドプール */
	private android.media.SoundPool mSoundPool;
	/** 同時発音数 */
	private static final int MAX_SE = 30;
	/** 効果音ID ここの配列番号で呼び出し */
	int[] seId = new int[MAX_SE];
	// ボタンとか
	static final int SE_BTN = 0;
	/**
	 * Each SE_ constant is an index into seId; onCreate loads one sound for every index 0 through
	 * 29, which fills all MAX_SE slots.
	 */
	static final int SE_FLK = 1;
	static final int SE_HIT = 2;
	static final int SE_DMG = 3;
	static final int SE_SPD_UP = 4;
	static final int SE_DEBUF = 5;
	static final int SE_HEAL = 6;
	static final int SE_SKL_BTN = 7;
	static final int SE_DEATH = 8;
	static final int SE_TURN = 9;
	static final int SE_ACT_MAX = 10;
	static final int SE_ATK_UP = 11;
	static final int SE_LASER = 12;
	// ゲームクリア系
	static final int SE_WIN = 13;
	static final int SE_LOSE = 14;
	static final int SE_SELECT = 15;
	static final int SE_WARP = 16;
	static final int SE_BOYON = 17;
	// 攻撃系
	static final int SE_CHRG = 18;
	static final int SE_THUNDER = 19;
	static final int SE_COOP = 20;
	static final int SE_BUF = 21;
	static final int SE_JUMP = 22;
	static final int SE_NG = 23;
	static final int SE_ATK = 24;
	static final int SE_SKL = 25;
	static final int SE_FALL = 26;
	static final int SE_WIND = 27;
	static final int SE_WAR = 28;
	static final int SE_PUT = 29;
	// BGM
	private MediaPlayer bgm;

	/** テスト用の値をセットする */
	public void setTestParam() {
		// コンフィグ
		configBgm = true; // BGMのON/OFF
		configSe = true; // SEのON/OFF
		lang = "ja"; // ja or en
		bgImg = "/api/img/bg10.jpg";
		winPoint = 19;
		winPointEnable = 1;
		// ルーム設定
		userId = new int[4];
		// Slots 1 to 3 are zero, so onCreate turns them into placeholder ids 0, -1 and -2.
		userId[0] = 4354417;
		userId[1] = 0;
		userId[2] = 0;
		userId[3] = 0;
		globalIp = new String[4];
		// Only index 0 is filled, so the other globalIp entries and all localIp entries stay null
		// and are logged as "null".
		for (int i = 0; i < 1; i++) {
			globalIp[i] = "";
		}
		localIp = new String[4];
		portNum = new int[4];
		portNum[0] = 55535;
		enemyHp = new int[3];
		enemyHp[0] = 10;
		enemyHp[1] = 10;
		enemyHp[2] = 10;
		gameSetting = 5;
		bossHpDefault = 320000;
		// 出現モンスターの名前
		enemyName = new String[3];
		enemyName[0] = "ボスの人";
		enemyName[1] = "雑魚A";
		enemyName[2] = "雑魚B";
		// 出現モンスターの画像
		enemyImg = new String[3];
		enemyImg[0] = "/api/img/boss/7.png";
		enemyImg[1] = "/api/img/enemy/3.png";
		enemyImg[2] = "/api/img/enemy/2.png";
		// 出現モンスターのステータス
		enemyStatus = new String[3];
		enemyStatus[0] = "4,3,3";
		enemyStatus[1] = "4,3,3";
		enemyStatus[2] = "4,3,3";
	}

	/** オンクリエイト */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixed at false, so the Intent branch below is the one that runs.
		boolean DEBUG = false;
		if (DEBUG) {
			setTestParam();
		} else {
			Intent intent = getIntent();
			lang = intent.getStringExtra("lang"); // *言語
			bgImg = intent.getStringExtra("bgImg"); // *背景画像
			userId = intent.getIntArrayExtra("userId");
			globalIp = intent.getStringArrayExtra("globalIp");
			localIp = intent.getStringArrayExtra("localIp");
			portNum = intent.getIntArrayExtra("port");
			enemyHp = intent.getIntArrayExtra("enemyHp");
			enemyName = intent.getStringArrayExtra("enemyName");
			enemyImg = intent.getStringArrayExtra("enemyImg");
			enemyPattern = intent.getStringArrayExtra("enemyPattern");
			enemyStatus = intent.getStringArrayExtra("enemyStatus");
			// Each missing int extra reads as 0; a bossHpDefault of 0 ends at the floor of 50, and
			// a gameSetting of 0 keeps the rate at 1.0.
			bossHpDefault = intent.getIntExtra("bossHpDefault", 0); // *ボスの体力
			gameSetting = intent.getIntExtra("gameSetting", 0); // *難易度設定
			winPoint = intent.getIntExtra("winPoint", 0); // *必要討伐数
			winPointEnable = intent.getIntExtra("winPointEnable", 0); // 必要討伐数を満たしているか0不可能1可能
			// 設定読み込み
			SharedPreferences prefConfig = getSharedPreferences("config", 0);
			configBgm = prefConfig.getBoolean("bgmCheck", true); // *BGMのON/OFF
			configSe = prefConfig.getBoolean("seCheck", true); // SEのON/OFF
		}

		// ★ボスHP---------------------------------------------------------
		// ボスの体力@4人
		bossHpBase = bossHpDefault / 4; // *4分の1
		// Settings 1 to 4 lower the HP, setting 5 and anything below 1 keep it, and each step
		// above 5 adds 0.07.
		float rate = 1.0f;
		// 難易度ごとの設定
		if (gameSetting == 1) {
			rate = 0.6f;
		} else if (gameSetting == 2) {
			rate = 0.7f;
		} else if (gameSetting == 3) {
			rate = 0.8f;
		} else if (gameSetting == 4) {
			rate = 0.9f;
		} else if (gameSetting >= 6) {
			// For example setting 8 gives 3 * 0.07 + 1.0 = 1.21, so a base of 80000 becomes about
			// 96800.
			float sum = (gameSetting - 5); // 1段階ごとに0.07ずつ増加
			rate = sum * 0.07f + 1.0f;
		}
		Log.v("テスト", "難易度" + gameSetting);
		Log.v("テスト", "rate = " + rate);
		bossHpBase = (int) (bossHpBase * rate);
		// The floor keeps a very small bossHpDefault or a low rate from leaving the boss with
		// almost no HP.
		if (bossHpBase < 50) {
			bossHpBase = 50;
		}
		// ★ボス画像処理------------------------------------------------------
		String bs = enemyImg[0];
		// The number is the text between the boss folder and ".pn", so "/api/img/boss/7.png" gives
		// 7; a path without "/api/img/boss/" has no element 1 and throws.
		bossNum = Integer.parseInt(bs.split("/api/img/boss/")[1].split(".pn")[0]);
		Log.v("テスト", "bossNum =" + bossNum);
		// ★ここで共通参照IDの最終決定 ---------------------------------------
		int x = 0;
		// With ids {4354417, 0, 0, 0} the result is {4354417, 0, -1, -2}.
		for (int i = 0; i < userId.length; i++) {
			if (userId[i] <= 0) {
				userId[i] = x;
				x--;
			}
			// デバッグ
			Log.v("テスト", "起動時ID表示" + userId[i]);
			Log.v("テスト", "gIP" + globalIp[i]);
			Log.v("テスト", "lIP" + localIp[i]);
			Log.v("テスト", "port" + portNum[i]);
		}

		// ★BGM---------------------------------------------------
		if (configBgm == true) {
			bgm = MediaPlayer.create(this, R.raw.bgm_action);
			// ループ再生を設定
			bgm.setLooping(true);
			bgm.setVolume(0.6f, 0.6f);
		}
		// ★SE---------------------------------------------
		if (configSe == true) {
			// サウンドプール生成
			mSoundPool = new android.media.SoundPool(MAX_SE,
					AudioManager.STREAM_MUSIC, 0);
			// サウンドデータの登録
			// ボタン押下音
			seId[SE_BTN] = mSoundPool.load(getApplicationContext(),
					R.raw.se08, 0);
			// Each load returns an ID that is stored at the matching SE_ index; SoundPool loads
			// asynchronously, so these calls return before the sound is ready.
			seId[SE_FLK] = mSoundPool.load(getApplicationContext(),
					R.raw.se87, 0);
			seId[SE_HIT] = mSoundPool.load(getApplicationContext(),
					R.raw.se71, 0);
			seId[SE_DMG] = mSoundPool.load(getApplicationContext(),
					R.raw.se18, 0);
			seId[SE_SPD_UP] = mSoundPool.load(getApplicationContext(),
					R.raw.se103, 0);
			seId[SE_DEBUF] = mSoundPool.load(getApplicationContext(),
					R.raw.se25, 0);
			seId[SE_HEAL] = mSoundPool.load(getApplicationContext(),
					R.raw.se47, 0);
			seId[SE_SKL_BTN] = mSoundPool.load(getApplicationContext(),
					R.raw.se58, 0);
			seId[SE_DEATH] = mSoundPool.load(getApplicationContext(),
					R.raw.se63, 0);
			seId[SE_TURN] = mSoundPool.load(getApplicationContext(),
					R.raw.se81, 0);
			seId[SE_ACT_MAX] = mSoundPool.load(getApplicationContext(),
					R.raw.decision9, 0);
			seId[SE_ATK_UP] = mSoundPool.load(getApplicationContext(),
					R.raw.se83, 0);
			seId[SE_LASER] = mSoundPool.load(getApplicationContext(),
					R.raw.se06, 0);
			seId[SE_WIN] = mSoundPool.load(getApplicationContext(),
					R.raw.jingle13, 0);
			seId[SE_LOSE] = mSoundPool.load(getApplicationContext(),
					R.raw.jingle14, 0);
			seId[SE_SELECT] = mSoundPool.load(getApplicationContext(),
					R.raw.se72, 0);
			seId[SE_WARP] = mSoundPool.load(getApplicationContext(),
					R.raw.se27, 0);
			seId[SE_BOYON] = mSoundPool.load(getApplicationContext(),
					R.raw.boyon1, 0);
			seId[SE_CHRG] = mSoundPool.load(getApplicationContext(),
					R.raw.charge2_rb, 0);
			seId[SE_THUNDER] = mSoundPool.load(getApplicationContext(),
					R.raw.se32, 0);
			seId[SE_COOP] = mSoundPool.load(getApplicationContext(),
					R.raw.charge_rb, 0);
			seId[SE_BUF] = mSoundPool.load(getApplicationContext(),
					R.raw.se84, 0);
			seId[SE_JUMP] = mSoundPool.load(getApplicationContext(),
					R.raw.se37, 0);
			seId[SE_NG] = mSoundPool.load(getApplicationContext(),
					R.raw.se10, 0);
			seId[SE_ATK] = mSoundPool.load(getApplicationContext(),
					R.raw.se24, 0);
			seId[SE_SKL] = mSoundPool.load(getApplicationContext(),
					R.raw.se48, 0);
			seId[SE_FALL] = mSoundPool.load(getApplicationContext(),
					R.raw.se50, 0);
			seId[SE_WIND] = mSoundPool.load(getApplicationContext(),
					R.raw.se02, 0);
			seId[SE_WAR] = mSoundPool.load(getApplicationContext(),
					R.raw.se4, 0);
			seId[SE_PUT] = mSoundPool.load(getApplicationContext(),
					R.raw.put_item, 0);
		}
		// ★ここからViewレイヤ
		mView = new BattleView(this);
		// Made here on the UI thread so that createDialog can post to it.
		mHandler = new Handler();
		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);
		Display diso = (Display) ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int xx, yy;
		xx = diso.getWidth();
		yy = diso.getHeight();

		LinearLayout.LayoutParams layoutParam;
		// 横長の画面では左に余白を入れて中央寄せ
		float rateF = (float) xx / (float) yy;
		// Wider than 0.64 width per height: a blank view of half the extra width goes on the left
		// and the game view gets height * 0.64. For example 1200 x 1600 gives ratio 0.75, a spacer
		// of (1200 - 1024) / 2 = 88 and a game view 1024 wide.
		if (rateF > 0.64f) {
			xx = (int) ((xx - yy * 0.64f) / 2f);

			layoutParam = new LinearLayout.LayoutParams(xx, yy);
			View view3D = new View(this);
			layout.addView(view3D, layoutParam);

			xx = (int) (yy * 0.64f);
		}

		layoutParam = new LinearLayout.LayoutParams(xx, yy);
		layout.addView(mView, layoutParam);
	}

	/** レジューム */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** ポーズ */
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing ends the battle: the link is stopped, the audio is released and the activity
		// finishes.
		exitGame();
	}

	/** 終了処理 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause has usually run exitGame already; the null checks on bgm and mSoundPool keep a
		// second call from releasing them again.
		exitGame();
	}

	/** BGM再生 */
	public void playBGM() {
		// bgm is null when BGM is off or after exitGame.
		if (configBgm == true && bgm != null) {
			bgm.start();
		}
	}

	/** BGM音量 */
	public void setVolumeBGM(float L, float R) {
		if (configBgm == true && bgm != null) {
			bgm.setVolume(L, R);
		}
	}

	/** 効果音再生 */
	public void playSE(int index) {
		if (configSe == true && mSoundPool != null) {
			// index must be one of the SE_ constants (0 to MAX_SE - 1); playback is skipped when
			// SE is off or the pool has been released.
			mSoundPool.play(seId[index], 0.8f, 0.8f, // 音量
					0, // 再生の優先度
					0, // ループ再生
					1.0f); // 再生速度
		}
	}

	/** 効果音再生 */
	public void playBigSE(int index) {
		if (configSe == true && mSoundPool != null) {
			// Same as playSE but at full volume instead of 0.8.
			mSoundPool.play(seId[index], 1.0f, 1.0f, // 音量
					0, // 再生の優先度
					0, // ループ再生
					1.0f); // 再生速度
		}
	}

	// これはUDP通信利用メソッド
	/** ゲーム終了時に呼び出される。 通信スレッドを殺す処理。 */
	public void exitGame() {
		// 強制UDP通信終了
		if (mView.libUDP != null) {
			// The UDP thread is stopped first, so nothing is received after the audio and view are
			// torn down.
			mView.libUDP.killUDP();
		}
		// BGM終了
		if (bgm != null) {
			if (bgm.isPlaying()) {
				bgm.stop();
			}
			bgm.release();
			bgm = null;
		}
		// SE終了
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		// activity終了
		mView.releaseFlag = true;
		// releaseFlag is set on the view before finish so that BattleView can see the battle is
		// over.
		finish();
	}

	/* 物理キーボタン挙動の変更 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ■ボタンがダウンした際の処理
		boolean ret = false;
		// The back key is consumed so it cannot leave the battle; other keys return false and are
		// reported as unhandled.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// 戻るキーを無効化
			ret = true;
			break;
		}
		return ret;
	}

	/* ダイアログ表示 */
	public void createDialog(final String title, final String msg,
			final String button) {
		final BattleActivity activity = this;
		// A call made while a builder is still set is dropped, so only one dialog chain is shown.
		if (mDlgBuilder == null) {
			mHandler.post(new Runnable() {
				public void run() {
					mDlgBuilder = new AlertDialog.Builder(activity);
					// 以下の様にダイアログを初期化
					mDlgBuilder.setTitle(title);
					mDlgBuilder.setMessage(msg);
					// キャンセル不可とする
					mDlgBuilder.setCancelable(false);
					mDlgBuilder.setPositiveButton(button,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// デイリー達成時は続けて報酬ダイアログを表示
									if (mView.scene == 5
											&& dailyPop == true) {
										dailyPop = false;
										// Clearing the builder is what lets the nested
										// createDialog call pass the null check.
										mDlgBuilder = null;
										String title = "デイリー達成！";
										String msg = "獲得ゴールド："
												+ gold
												+ "G\n獲得経験値："
												+ exp
												+ "exp";
										if (lang.equals("en")) {
											title = " Daily achieved！";
											msg = "get Gold："
													+ gold
													+ "G\nget Exp："
													+ exp
													+ "exp";
										}
										String button = "OK";
										createDialog(title,
												msg, button);
									}
								}
							});
					// ダイアログを表示
					mDlgBuilder.show();
				}
			});
		}
	}

	/* バージョン番号取得 */
	public int getVersionNum() {
		// バージョン情報取得
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// Looks up the fixed package name given here, not the package of the running code.
			packageInfo = packageManager.getPackageInfo(
					"jp.peldavio.dorakenbrowser2",
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// バージョン文字数値変換
		String[] str = packageInfo.versionName.split("\\.");
		String strVersion = "";
		for (int i = 0; i < str.length; i++) {
			if (str[i] != null && !"".equals(str[i]) == true) {
				strVersion = strVersion + str[i];
			}
		}
		int version = 0;
		try {
			version = Integer.parseInt(strVersion);
		} catch (Exception e) {
		}
		return version;
	}
}
