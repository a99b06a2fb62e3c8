/*
 * Hosts the realtime boss battle. onCreate turns the Intent extras into fields, derives the boss
 * HP and the boss image number, and gives empty player slots distinct negative ids. It then
 * prepares BGM and sound effects as the config preferences allow, and only after that builds
 * BattleView inside a width-limited layout. The public audio, network, version and dialog helpers
 * act on the state set up here. Pause, destroy and the user-leave hint all go through exitGame,
 * which stops UDP, frees audio and finishes the Activity, so a battle is never resumed.
 */
package jp.peldavio.realtimeboss;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.peldavio.dorakenbrowser2.R;

/**
 * ボス戦Activity（協力リアルタイムバトル、最大4人）
 */
public class BattleActivity extends Activity {

	// 取得データ
	String lang;					// 言語
	int[] userId;					// プレイヤーID [0]自分 (未設定枠は -1, -2, -3)
	public String[] globalIp;		// グローバルIP
	public String[] localIp;		// ローカルIP
	public int[] portNum;			// ポート番号

	String bgImg;					// 背景画像
	String[] enemyName;				// 敵の名前
	String[] enemyImg;				// 敵の画像
	String[] enemyStatus;			// 敵のステータス
	String[] enemyPattern;			// 敵のパターン

	int bossNum;					// ボス画像の番号
	int bossHpBase;					// デフォルトHPの1/4に難易度を反映した値

	int gameSetting;				// ゲーム設定値（難易度）
	int winPoint;					// クリアポイント
	int winPointEnable;				// クリアポイント適用可能か

	// 経験値，ゴールド
	int exp, gold;
	// デイリーフラグ
	boolean dailyPop;

	private BattleView mView;
	private Handler mHandler;
	private AlertDialog.Builder mDlgBuilder;

	/*
	 *  SE
	 */
	private SoundPool mSoundPool;
	private static final int MAX_SE = 21;	// playSE の番号 0..20
	private boolean configSe, configBgm;
	private MediaPlayer bgm;
	/**
	 * Sound ids from SoundPool.load, indexed by the SE_ constants. They stay zero when SE is off,
	 * but playSE does not read them then because mSoundPool is null.
	 */
	int[] seId = new int[MAX_SE];

	static final int SE_BUTTON = 0, SE_TARGET = 1, SE_ATK = 2,
					 SE_DEF = 3, SE_HEAL = 4, SE_CHRG = 5,
					 SE_COOP = 6, SE_WIN = 7, SE_LOSE = 8,
					 SE_FLICK = 9, SE_SKILL = 10, SE_SKILL_ATK = 11,
					 SE_MOVE = 12, SE_STRIKE = 13, SE_CELL = 14,
					 SE_BUF = 15, SE_THUNDER = 16, SE_RAT = 17,
					 SE_DEBUF = 18, SE_LINE = 19, SE_BOSS_SKILL = 20;


	/**
	 * マッチングから渡された値を読み、BGM/SEを用意してからViewを作る
	 * (BattleViewのコンストラクタが初期化シーンを始めるため、値はすべて先に設定する)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		lang = intent.getStringExtra("lang");
		userId = intent.getIntArrayExtra("userId");
		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");

		bgImg = intent.getStringExtra("bgImg");
		enemyName = intent.getStringArrayExtra("enemyName");
		enemyImg = intent.getStringArrayExtra("enemyImg");
		enemyStatus = intent.getStringArrayExtra("enemyStatus");
		enemyPattern = intent.getStringArrayExtra("enemyPattern");

		// ボスHP: デフォルトHPの1/4に難易度を反映、下限50
		int bossHpDefault = intent.getIntExtra("bossHpDefault", 0);
		// Integer division comes first, then the rate. A bossHpDefault of 1000 gives 250, which
		// becomes 175 at gameSetting 2 and 250 * 1.21 = 302 at gameSetting 8; a default of 100
		// gives 25, which is raised to the floor of 50.
		bossHpBase = bossHpDefault / 4;
		float rate = 1;
		gameSetting = intent.getIntExtra("gameSetting", 0);
		// Settings 0, 5 and any negative value match no branch and keep rate 1.
		if (gameSetting == 1) {
			rate = 0.6f;
		} else if (gameSetting == 2) {
			rate = 0.7f;
		} else if (gameSetting == 3) {
			rate = 0.8f;
		} else if (gameSetting == 4) {
			rate = 0.9f;
		} else if (gameSetting >= 6) {	// 6以上は1段階ごとに+0.07
			rate = 1f + (0.07f * (gameSetting - 5));
		}
		bossHpBase = (int)(bossHpBase * rate);
		if (bossHpBase < 50) bossHpBase = 50;

		// ボス画像 "/api/img/boss/<n>.png" の番号
		bossNum = Integer.parseInt(enemyImg[0].split("/api/img/boss/")[1].split(".pn")[0]);

		winPoint = intent.getIntExtra("winPoint", 0);
		winPointEnable = intent.getIntExtra("winPointEnable", 0);

		// 未設定のユーザIDには -1, -2, -3 を割り当てる (CPUプレイヤー)
		int idIdx = -1;
		// Slots with an id of 0 or less are numbered -1, -2, -3 in slot order, e.g. {12, 0, 7, 0}
		// becomes {12, -1, 7, -2}, so each CPU seat keeps a distinct id.
		for (int i = 0; i < userId.length; i++) {
			if (userId[i] <= 0) {
				userId[i] = idIdx;
				idIdx--;
			}
		}
		for (int i = 0; i < userId.length; i++) {
			Log.v("テスト", "本体からのID = " + userId[i]);
		}

		// SE, BGM 再生可否 config 取得
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		configBgm = pref.getBoolean("bgmCheck", true);
		configSe = pref.getBoolean("seCheck", true);

		// With BGM off, bgm stays null; playBGM, setVolumeBGM and exitGame each test for that.
		if (configBgm) {
			bgm = MediaPlayer.create(this, R.raw.bgm_rb);
			bgm.setLooping(true);
			bgm.setVolume(0.7f, 0.7f);
		}

		if (configSe) {
			// The stream limit equals MAX_SE, so every effect can sound at the same time.
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			Context c = getApplicationContext();
			seId[SE_BUTTON] = mSoundPool.load(c, R.raw.button_rb, 0);
			seId[SE_TARGET] = mSoundPool.load(c, R.raw.change_target_rb, 0);
			seId[SE_ATK] = mSoundPool.load(c, R.raw.attack_rb, 0);
			seId[SE_DEF] = mSoundPool.load(c, R.raw.def_rb, 0);
			seId[SE_HEAL] = mSoundPool.load(c, R.raw.heal_rb, 0);
			seId[SE_CHRG] = mSoundPool.load(c, R.raw.charge2_rb, 0);
			seId[SE_COOP] = mSoundPool.load(c, R.raw.charge_rb, 0);
			seId[SE_WIN] = mSoundPool.load(c, R.raw.win_battle_rb, 0);
			seId[SE_LOSE] = mSoundPool.load(c, R.raw.lose_battle_rb, 0);
			seId[SE_FLICK] = mSoundPool.load(c, R.raw.se87_rb, 0);
			seId[SE_SKILL] = mSoundPool.load(c, R.raw.se_skill_rb, 0);
			seId[SE_SKILL_ATK] = mSoundPool.load(c, R.raw.se44_rb, 0);
			seId[SE_MOVE] = mSoundPool.load(c, R.raw.flick_rb, 0);
			// A file loaded twice gets a second sound id, so each SE_ slot still holds its own
			// entry.
			seId[SE_STRIKE] = mSoundPool.load(c, R.raw.se44_rb, 0);
			seId[SE_CELL] = mSoundPool.load(c, R.raw.dodge_tb, 0);
			seId[SE_BUF] = mSoundPool.load(c, R.raw.se84_rb, 0);
			seId[SE_THUNDER] = mSoundPool.load(c, R.raw.se32_rb, 0);
			seId[SE_RAT] = mSoundPool.load(c, R.raw.se84_rb, 0);
			seId[SE_DEBUF] = mSoundPool.load(c, R.raw.se25_rb, 0);
			seId[SE_LINE] = mSoundPool.load(c, R.raw.se32_rb, 0);
			seId[SE_BOSS_SKILL] = mSoundPool.load(c, R.raw.se_skill_rb, 0);
		}

		/* ====== ViewとHandlerの初期化 ====== */
		mHandler = new Handler();
		mView = new BattleView(this);

		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);
		Display disp = getWindowManager().getDefaultDisplay();
		float _w = disp.getWidth();
		float _h = disp.getHeight();
		// 横長の画面ではビュー幅を高さの0.6倍(840x1400)にし、左側に余白を置く
		float viewWidth = _w;
		// e.g. a 1920x1080 landscape screen has a ratio of 1.78, so the view is 648 wide after a
		// 636-pixel spacer; a 1080x1920 portrait screen has 0.5625 and the view takes the full
		// width.
		if (_w / _h > 0.6f) {
			viewWidth = _h * 0.6f;
			float margin = (_w - viewWidth) / 2.0f;
			layout.addView(new View(this), new LinearLayout.LayoutParams((int)margin, (int)_h));
		}
		layout.addView(mView, new LinearLayout.LayoutParams((int)viewWidth, (int)_h));
	}

	// Activityがバックグラウンドに行くとき
	@Override
	protected void onPause() {
		super.onPause();
		if (mView != null) {
			exitGame();
		}
	}

	// Activityが破棄されるとき
	@Override
	protected void onDestroy() {
		// If onPause already ran exitGame, bgm and mSoundPool are null. This call then repeats
		// only the UDP stop (when libUDP is set), the release flag and finish.
		super.onDestroy();
		if (mView != null) {
			exitGame();
		}
	}

	/*
	 * ユーザが別の操作をしたとき
	 */
	@Override
	public void onUserLeaveHint() {
		if (mView != null) {
			exitGame();
		}
	}

	/*
	 * バックキーは戦闘中無効
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true; any other key returns false without reaching
		// Activity's own onKeyDown.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/*
	 * ゲーム終了 (UDP停止、BGM/SE解放、Activity終了)
	 */
	public void exitGame() {
		if (mView.libUDP != null) {
			mView.libUDP.killUDP();
		}
		// The player is stopped before release and then nulled, so later play calls and a repeated
		// exitGame skip it.
		if (bgm != null) {
			if (bgm.isPlaying()) {
				bgm.stop();
			}
			bgm.release();
			bgm = null;
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		mView.releaseFlag = true;
		finish();
	}

	public void playBGM() {
		if (configBgm && bgm != null) {
			bgm.start();
		}
	}

	public void setVolumeBGM(float left, float right) {
		if (configBgm && bgm != null) {
			bgm.setVolume(left, right);
		}
	}

	public void playSE(int seIndex) {
		if (configSe && mSoundPool != null) {
			// seIndex must be 0..MAX_SE-1; the sound plays once at 0.7 on both channels, priority
			// 0, normal rate.
			mSoundPool.play(seId[seIndex], 0.7f, 0.7f, 0, 0, 1.0f);
		}
	}

	/*
	 * ネットワークの接続状況を調べる
	 */
	public boolean isConnect() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		return nInfo != null
				&& nInfo.isConnected()
				&& nInfo.isAvailable()
				&& nInfo.isConnectedOrConnecting();
	}

	/*
	 * バージョン番号取得 ("2.1.5" -> 215)
	 */
	public int getVersionNum() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo("jp.peldavio.dorakenbrowser2", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The dot-separated parts are joined without separators, so "2.1.5" gives 215 and "2.10.1"
		// gives 2101; empty parts, such as the middle one in "2..1", are dropped.
		String[] arrVar = packageInfo.versionName.split("\\.");
		String strVersion = "";
		for (int i = 0; i < arrVar.length; i++) {
			if (arrVar[i] != null && !"".equals(arrVar[i])) {
				strVersion += arrVar[i];
			}
		}
		int versionNum = 0;
		// A part with non-digits, as in "2.1-beta", makes the parse fail and the method return 0.
		try {
			versionNum = Integer.parseInt(strVersion);
		} catch (Exception e) {
		}
		return versionNum;
	}

	/*
	 * ダイアログを作成 (表示中は新しい要求を捨てる。デイリー達成時はOKの後に続けて表示)
	 */
	public void createDialog(final String title, final String msg, final String button) {
		final Activity activity = this;
		if (mDlgBuilder == null) {
			// mHandler was created on the UI thread in onCreate, so posting to it lets callers on
			// other threads show the dialog there.
			mHandler.post(new Runnable() {
				public void run() {
					mDlgBuilder = new AlertDialog.Builder(activity);
					mDlgBuilder.setTitle(title);
					mDlgBuilder.setMessage(msg);
					// Not cancelable, so only the button closes the dialog.
					mDlgBuilder.setCancelable(false);
					mDlgBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							// For a daily achievement the builder is cleared and createDialog is
							// called again. dailyPop is reset first so the daily dialog's own OK
							// does not chain once more.
							if (dailyPop) {
								dailyPop = false;
								mDlgBuilder = null;
								String title = "デイリー達成！";
								String msg = "獲得ゴールド：" + gold + "G\n"
											+ "獲得経験値：" + exp + "exp";
								// Only lang "en" switches the daily text to English; any other
								// value keeps Japanese.
								if ("en".equals(lang)) {
									title = " Daily achieved！";
									msg = "get Gold：" + gold + "G\n"
											+ "get Exp：" + exp + "exp";
								}
								createDialog(title, msg, "OK");
							}
						}
					});
					mDlgBuilder.show();
				}
			});
		}
	}
}
