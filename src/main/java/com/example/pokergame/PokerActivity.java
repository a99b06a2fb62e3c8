/*
 * Hosts the full-screen poker game view and owns its audio: looping background music and a pool of
 * short sound effects. onCreate reads the session id and language from the launching Intent,
 * builds GameScreen and creates the BGM player. onResume rebuilds the SoundPool and loads every
 * effect, and onPause releases it, so playSE works only between a resume and the next pause.
 * Lifecycle events are forwarded to GameScreen, and the Back key is swallowed.
 */
package com.example.pokergame;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;


public class PokerActivity extends Activity{
	public final static int SE_COIN = 0;
	public final static int SE_BUTTON = 1;
	public final static int SE_SET_TRUMP = 2;
	public final static int SE_GET_TRUMP = 3;
	public final static int SE_SELECT_TRUMP = 4;
	public final static int SE_RESULT = 5;
	public final static int SE_WIN = 6;
	public final static int SE_LOSE = 7;
	public final static int SE_SET_HAND = 8;
	/**
	 * Number of coin sound slots; also bounds the coin argument of playSE to 0..19.
	 */
	public final static int MAX_POSSE_COIN = 20;
	
	String lang;
	private MediaPlayer mBGMPlayer;
	private SoundPool mSoundPool;
	private final int MAX_SE_NUM = 20;
	private final int MAX_BGM_NUM = 5;
	private int SEId[] = new int[MAX_SE_NUM];;
	/**
	 * Holds MAX_POSSE_COIN separate loads of the same coin sound, each with its own sound ID.
	 */
	private int CoinSE[] = new int[MAX_POSSE_COIN];

	private boolean mFirstResume;
	private String mSessionId;
	
	// ゲーム画面
	GameScreen mGameScreen;
	
	/**
	 * Kind SE_COIN (0) plays CoinSE[coin], so coin must be 0..MAX_POSSE_COIN-1 or the array access
	 * throws; other kinds ignore coin and play SEId[SEkind] at full volume on both channels,
	 * priority 0, no loop, normal rate.
	 */
	public void playSE(int SEkind, int coin){
		if(SEkind==0) {
			mSoundPool.play(CoinSE[coin], 1.0F, 1.0F, 0, 0, 1.0F);
		}
		else {
			mSoundPool.play(SEId[SEkind], 1.0F, 1.0F, 0, 0, 1.0F);
		}
	}
	public void stopSE(int SEkind){
	}
	
	public String getSessionID() {
		return mSessionId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// インテントの取得。
		Intent intent = getIntent();
		mSessionId = intent.getStringExtra( "sessionId" );

		lang = intent.getStringExtra("lang");




		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    mGameScreen = new GameScreen(this);
        setContentView(mGameScreen);


        // BGMの準備
        mBGMPlayer = MediaPlayer.create(this, R.raw.etc_bgm1);
        mBGMPlayer.setLooping(true);
        // Lets the first onResume skip starting the BGM.
        mFirstResume = true;
	}
	
	/**
	 * onPauseが実行された。
	 */	
	@Override
    public void onPause() {
		super.onPause();

		mBGMPlayer.pause();

		// Released on every pause and rebuilt in onResume, so playSE must not be called while
		// paused.
		mSoundPool.release();
		mSoundPool = null;

		mGameScreen.onPause();
	}

	/**
	 * BGMを開始する。
	 */
	public void startBGM() {
		if(!mBGMPlayer.isPlaying()) {
			mBGMPlayer.start();
		}
	}

	/**
	 * onResumeが実行された。
	 */
	@Override
    public void onResume() {
		super.onResume();

		// Allows up to MAX_SE_NUM (20) simultaneous streams; SoundPool decodes loaded sounds
		// asynchronously.
		mSoundPool = new SoundPool(MAX_SE_NUM, AudioManager.STREAM_MUSIC, 0);
		SEId[SE_COIN] = mSoundPool.load(getApplicationContext(), R.raw.coin, 0);
		for(int i=0; i<MAX_POSSE_COIN; ++i){
			CoinSE[i] = mSoundPool.load(getApplicationContext(), R.raw.coin, 0);			
		}
		SEId[SE_BUTTON] = mSoundPool.load(getApplicationContext(), R.raw.button, 0);
		SEId[SE_SET_TRUMP] = mSoundPool.load(getApplicationContext(), R.raw.set_trump, 0);
		SEId[SE_GET_TRUMP] = mSoundPool.load(getApplicationContext(), R.raw.get_trump, 0);
		SEId[SE_SELECT_TRUMP] = mSoundPool.load(getApplicationContext(), R.raw.select_card, 0);
		SEId[SE_RESULT] = mSoundPool.load(getApplicationContext(), R.raw.result, 0);
		SEId[SE_WIN] = mSoundPool.load(getApplicationContext(), R.raw.win, 0);
		SEId[SE_LOSE] = mSoundPool.load(getApplicationContext(), R.raw.lose, 0);
		SEId[SE_SET_HAND] = mSoundPool.load(getApplicationContext(), R.raw.set_hand, 0);

		mGameScreen.onResume();

		// 初回以外はBGMを再開する
		if( !mFirstResume ) {
			startBGM();
		}
		mFirstResume = false;
	}


	@Override
    // 戻るボタンのイベントをJavaで取得する
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                // Consuming the down event keeps Back from reaching the activity's default
                // handling, so it does not leave the game screen.
                case KeyEvent.KEYCODE_BACK:
                {
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);

    }


    /**
	 * onDestroyが実行された。
	 */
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
