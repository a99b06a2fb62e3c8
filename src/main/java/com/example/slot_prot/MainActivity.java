/*
 * Hosts the slot GameScreen and owns all of its audio: looping background music through a
 * MediaPlayer and short effects through a SoundPool. onCreate reads the session id and language
 * from the launching Intent and publishes the activity in the static instance, which other classes
 * use for localized strings. The SoundPool exists only between onResume and onPause, so playSE and
 * stopSE work only while the activity is resumed. Lifecycle calls are passed on to GameScreen.
 */
package com.example.slot_prot;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;

public class MainActivity extends Activity {

	GameScreen mGameScreen;
	
	private MediaPlayer mBGMPlayer;
	private SoundPool mSoundPool;
	private int mSound_coinIn,mSound_drumLoop,mSound_score_up,mSound_lever,mSound_coin_return,
	mSound_fever_a,mSound_button_a;
    private int mSound_coinIn_stream,mSound_drumLoop_stream,mSound_score_up_stream,mSound_lever_stream,mSound_coin_return_stream,
    mSound_fever_a_stream,mSound_button_a_stream;
    private int mSound_drumStop_stream;
	private int langIndex;
	private boolean mFirstResume;
	
	public static MainActivity instance;
	
    /**
     * Effect codes accepted by playSE and stopSE. Any other value is ignored.
     */
    public static final int SE_COININ = 1;
    public static final int SE_DRUMLOOP = 2;
    public static final int SE_LEVER = 3;
    public static final int SE_SCORE_UP = 4;
    public static final int SE_COIN_RETURN = 5;
    public static final int SE_FEVER_A = 6;
    public static final int SE_BUTTON_A = 7;
    
	/**
	 * Each string-array resource holds one entry per language, indexed by langIndex: 0 for
	 * Japanese and 1 for English.
	 */
	public String getResourcesString(int id) {
		String[] list = getResources().getStringArray(id);
		if (list == null) return null;

		return list[langIndex];
	}
	public String getLang() {
		return langIndex==1?"en":"ja";
	}
	
	/**
	 * Fever, score-up and drum-loop effects use a loop count of -1, so they repeat until stopSE is
	 * called. Their stream ids are kept for that purpose. The others play once.
	 */
	public void playSE(int se) {
		switch (se) {
		case SE_COININ:
			mSound_coinIn_stream = mSoundPool.play(mSound_coinIn,
			 1.0f, 1.0f, 0, 0, 1.0f);
			break;
		case SE_FEVER_A:
			mSound_fever_a_stream = mSoundPool.play(mSound_fever_a,
			 1.0f, 1.0f, 0, -1, 1.0f);
			break;
		case SE_SCORE_UP:
			mSound_score_up_stream = mSoundPool.play(mSound_score_up,
			 1.0f, 1.0f, 0, -1, 1.0f);
			break;
		case SE_DRUMLOOP:
			mSound_drumLoop_stream = mSoundPool.play(mSound_drumLoop,
			 1.0f, 1.0f, 0, -1, 1.0f);
			break;
		case SE_LEVER:
			mSound_lever_stream = mSoundPool.play(mSound_lever,
			 1.0f, 1.0f, 0, 0, 1.0f);
			break;
		case SE_COIN_RETURN:
			mSound_coin_return_stream = mSoundPool.play(mSound_coin_return,
			 1.0f, 1.0f, 0, 0, 1.0f);
			break;
		case SE_BUTTON_A:
			mSound_button_a_stream = mSoundPool.play(mSound_button_a,
			 1.0f, 1.0f, 0, 0, 1.0f);
			break;
		}
	}
	/**
	 * Only the three looping effects can be stopped. A stored stream id of 0 means nothing is
	 * recorded as playing, so a repeated call does nothing.
	 */
	public void stopSE(int se) {
		switch (se) {
		case SE_FEVER_A:
			if (mSound_fever_a_stream != 0) {
				mSoundPool.stop(mSound_fever_a_stream);
				mSound_fever_a_stream = 0;
			}
			break;
		case SE_SCORE_UP:
			if (mSound_score_up_stream != 0) {
				mSoundPool.stop(mSound_score_up_stream);
				mSound_score_up_stream = 0;
			}
			break;
		case SE_DRUMLOOP:
			if (mSound_drumLoop_stream != 0) {
				mSoundPool.stop(mSound_drumLoop_stream);
				mSound_drumLoop_stream = 0;
			}
			break;
		}
	}

	private String mSessionId;
	public String getSessionID() {
		return mSessionId;
	}
	public int getProcessCount(){
		return mGameScreen.getProcessCount();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		// Japanese is the default. Only an exact "en" extra switches to English.
		langIndex = 0;
		Intent intent = getIntent();
		mSessionId = intent.getStringExtra("sessionId");
		mGameScreen = new GameScreen(this);
		String langSwitch = intent.getStringExtra("lang");
		if ("en".equals(langSwitch)) {
			langIndex = 1;
		}
		setContentView(mGameScreen);
		mBGMPlayer = MediaPlayer.create(this, R.raw.bgm);
		mBGMPlayer.setLooping(true);
		
		// The first onResume must not start the BGM. Later resumes restart it.
		mFirstResume = true;
	}
	
	@Override
    public void onPause() {
            super.onPause();
            mBGMPlayer.pause();
            // Releasing the pool invalidates every loaded sound id. onResume builds a new pool and
            // reloads all effects.
            mSoundPool.release();
            mSoundPool = null;
            mGameScreen.onPause();
	}

	public void startBGM(){
		if (mBGMPlayer.isPlaying()==false) {
			mBGMPlayer.start();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Allows at most 8 effects to sound at the same time.
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		mSound_coinIn = mSoundPool.load(getApplicationContext(), R.raw.coin_in, 0);
		mSound_drumLoop = mSoundPool.load(getApplicationContext(), R.raw.reel, 0);
		mSound_lever = mSoundPool.load(getApplicationContext(), R.raw.lever, 0);
		mSound_score_up = mSoundPool.load(getApplicationContext(), R.raw.score_up, 0);
		mSound_coin_return = mSoundPool.load(getApplicationContext(), R.raw.coin_return, 0);
		mSound_fever_a = mSoundPool.load(getApplicationContext(), R.raw.fever_a, 0);
		mSound_button_a = mSoundPool.load(getApplicationContext(), R.raw.button_a, 0);

		mGameScreen.onResume();
		if (mFirstResume == false) {
			startBGM();
		}
		mFirstResume = false;
	}

	@Override
    public void onDestroy() {
		// The game is told to exit before the music player is stopped and released.
		mGameScreen.gameExit();
		mBGMPlayer.stop();
		mBGMPlayer.release();
		mBGMPlayer = null;
		super.onDestroy();
	}

}
