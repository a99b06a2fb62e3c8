/*
 * Runs one battle screen in full screen. onCreate reads the session, enemy and customer IDs and
 * the language from the launching Intent, sets a GameScreen as the content view and prepares a
 * looping BGM player. The SoundPool exists only between onResume and onPause, so sounds are
 * reloaded on each resume. Leaving the app finishes the activity, and onDestroy ends the game
 * before it releases the player.
 */
package com.example.testbattle;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class BattleActivity extends Activity {

	/** ID */
	static int mEnemyId;
	/**
	 * Static, so other code reads these through the class, and each onCreate overwrites them.
	 */
	static int mMyId;

	private String mSessionId;

	/**
	 * SE
	 */
	public static final int SE_COIN = 0;
	/**
	 * The values index SEId, so names that share a value, such as ATTACK and COIN, play the same
	 * loaded sound. onResume loads slots 0 to 5 and 7.
	 */
	public static final int SE_ATTACK = 0;
	public static final int SE_SUMMON = 1;
	public static final int SE_SET_TRUMP = 2;
	public static final int SE_DODGE = 2;
	public static final int SE_GET_TRUMP = 3;
	public static final int SE_CHARGE = 3;
	public static final int SE_SELECT_TRUMP = 4;
	public static final int SE_WIN = 4;
	public static final int SE_BUTTON = 5;
	public static final int SE_RESULT = 5;
	public static final int SE_LOSE = 7;
	public static final int SE_SET_HAND = 8;
	private final int MAX_SE_NUM = 20;
	private final int MAX_BGM_NUM = 5;
	int[] SEId = new int[MAX_SE_NUM];
	private int[] CoinSE = new int[MAX_SE_NUM];

	MediaPlayer mBGMPlayer;

	SoundPool mSoundPool;

	GameScreen mGameScreen;

	public static final int MAX_POSSE_COIN = 20;

	String lang;

	private boolean mFirstResume;

	/**
	 * Needs mSoundPool, which only exists between onResume and onPause. The arguments are full
	 * left and right volume, priority 0, no loop and normal rate.
	 */
	public void playSE(int type) {
		mSoundPool.play(SEId[type], 1.0f, 1.0f, 0, 0, 1);
	}

	public void stopSE(int type) {

	}

	public String getSessionID() {
		return mSessionId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		mSessionId = i.getStringExtra("sessionId");

		String enemyid = i.getStringExtra("enemyId");

		// parseInt throws NumberFormatException when the extra is missing or is not a decimal
		// integer, so the Intent must carry the IDs as numeric strings.
		mEnemyId = Integer.parseInt(enemyid);

		String myid = i.getStringExtra("customerId");

		mMyId = Integer.parseInt(myid);

		lang = i.getStringExtra("lang");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mGameScreen = new GameScreen(this);
		setContentView(mGameScreen);

		mBGMPlayer = MediaPlayer.create(this, R.raw.bgm_tb);
		mBGMPlayer.setLooping(true);
		mBGMPlayer.setVolume(1, 1);

		mFirstResume = true;

	}

	@Override
	public void onPause() {
		super.onPause();

		mBGMPlayer.pause();

		// The sound IDs in SEId stop being valid here, and onResume loads them again into a new
		// pool.
		mSoundPool.release();
		mSoundPool = null;

		mGameScreen.onPause();
	}

	public void startBGM() {
		if (!mBGMPlayer.isPlaying()) {
			mBGMPlayer.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mSoundPool = new SoundPool(MAX_SE_NUM, AudioManager.STREAM_MUSIC, 0);

		SEId[SE_ATTACK] = mSoundPool.load(getApplicationContext(),
				R.raw.attack_tb, 0);
		SEId[SE_SUMMON] = mSoundPool.load(getApplicationContext(),
				R.raw.summon_tb, 0);
		SEId[SE_DODGE] = mSoundPool.load(getApplicationContext(),
				R.raw.dodge_tb, 0);
		SEId[SE_WIN] = mSoundPool.load(getApplicationContext(),
				R.raw.win_battle, 0);
		SEId[SE_LOSE] = mSoundPool.load(getApplicationContext(),
				R.raw.lose_battle, 0);
		SEId[SE_CHARGE] = mSoundPool.load(getApplicationContext(),
				R.raw.charge_tb, 0);
		SEId[SE_BUTTON] = mSoundPool.load(getApplicationContext(),
				R.raw.button_tb, 0);

		mGameScreen.onResume();

		// On the first resume the BGM waits for a startBGM call. After that, each resume restarts
		// the track that onPause paused.
		if (!mFirstResume) {
			startBGM();
		}
		mFirstResume = false;

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the Back press is consumed. Releases and all other keys go to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true; // 戻るボタンを無効化
			}
		}

		return super.dispatchKeyEvent(event);
	}

	// アプリを離れたら終了
	@Override
	public void onUserLeaveHint() {
		finish();
	}

	@Override
	public void onDestroy() {
		mGameScreen.gameExit();
		mBGMPlayer.stop();
		mBGMPlayer.release();
		mBGMPlayer = null;
		super.onDestroy();
	}
}
