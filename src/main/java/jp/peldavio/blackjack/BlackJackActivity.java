/*
 * Full-screen activity that hosts the menu view and owns the background music player and the sound
 * effect pool. onCreate reads the "sessionId" and "lang" extras from the launching intent, shows a
 * MenuScreen and prepares a looping music player that only starts when startBGM is called. The
 * sound pool is created and filled in onResume and released in onPause, so playSE may only be
 * called between those two callbacks. Back-key presses are swallowed, and onDestroy stops and
 * releases the music player.
 */
package jp.peldavio.blackjack;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class BlackJackActivity extends Activity {

	//layout用
	MenuScreen mMenuScreen;
	
	//BGM用
	MediaPlayer mBGMPlayer;
	
	/**
	 * Set true in onCreate and cleared at the end of every onResume, so it is true only until the
	 * first onResume finishes.
	 */
	private boolean mFirstResume;//初回のonResumeかどうかのフラグ

	private String mSessionId;
	private String mLang;

	//SE用
	SoundPool mSoundPool;
	/**
	 * Also sets the pool's limit of 20 streams playing at once, and the number of separate coin
	 * loads in CoinSE.
	 */
	public final int MAX_POSSE_COIN = 20;//コインを獲得する際に鳴らす
	public final int SE_COIN = 0;
	public final int SE_BUTTON = 1;
	public final int SE_SET_TRUMP = 2;
	public final int SE_GET_TRUMP = 3;
	public final int SE_SELECT_TRUMP = 4;
	public final int SE_RESULT = 5;
	public final int SE_WIN = 6;
	public final int SE_LOSE = 7;
	public final int SE_SET_HAND = 8;
	/**
	 * SEId is indexed by the SE_ constants, so only slots 0 to 8 are ever filled.
	 */
	private final int MAX_SE_NUM = 20;
	int[] SEId = new int[MAX_SE_NUM];
	private int[] CoinSE = new int[MAX_POSSE_COIN];
	
	/**
	 * SEを鳴らす.
	 * @param idxSound
	 * @param multiSound
	 */
	public void playSE(int idxSound, int multiSound) {
		// The pool slot is looked up by the sound's index, so idxSound must be one of the SE_
		// constants below MAX_SE_NUM; calling this between onPause and onResume hits a null pool.
		// For SE_COIN, multiSound picks one of the MAX_POSSE_COIN separate coin loads, so it must
		// lie in 0..19; separate loads let several coin sounds overlap.
		if(idxSound == SE_COIN) {
			//コインは複数同時に鳴らす
			mSoundPool.play(CoinSE[multiSound], 1.0f, 1.0f, 0, 0, 1.0f);
		} else {
			mSoundPool.play(SEId[idxSound], 1.0f, 1.0f, 0, 0, 1.0f);
		}

	}

	public void stopSE(int idxSound) {
	}

	/**
	 * Null when the launching intent carried no "sessionId" extra.
	 */
	public String getSessionID() {
		return mSessionId;
	}
	
	/**
	 * RateDialog calls equals on this result, so the launching intent must supply "lang".
	 */
	public String GetLang(){
		return mLang;
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Intent i = getIntent();
    	mSessionId = i.getStringExtra("sessionId");
    	mLang = i.getStringExtra("lang");
        
        //フルスクリーンへ変更
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //MenuScreenへ遷移
        mMenuScreen = new MenuScreen(this);
        setContentView(mMenuScreen);
        
        //BGM用MediaPlayerを生成
        mBGMPlayer = MediaPlayer.create(this, R.raw.etc_bgm1);

        mBGMPlayer.setLooping(true);//常にループ再生  
        mBGMPlayer.setVolume(1.0f, 1.0f);
        
        mFirstResume = true;

    }

    
    
    @Override
    public void onPause(){
    	super.onPause();
    	
        //アクティビティ一時停止へ移行する際に、BGMも一時停止する
        if (mBGMPlayer != null) {
        	// pause keeps the playback position, so a later startBGM continues from there.
        	mBGMPlayer.pause();
        }
        
        //SEを解放する
        if(mSoundPool != null) {
            // Releasing in onPause and rebuilding in onResume means no sound handles survive a
            // pause; nulling the field makes a second onPause skip this.
            mSoundPool.release();
            mSoundPool = null;
        }

    }

    /**
     * Does nothing once onDestroy has nulled the player, and the isPlaying check keeps a repeated
     * call from disturbing music already playing.
     */
    public void startBGM() {
    	if(mBGMPlayer != null) {
    		if(!mBGMPlayer.isPlaying()) {
    			//BGM再生中でなければ再生開始
    			mBGMPlayer.start();
    		}
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        //SE用SoundPoolを生成する
        mSoundPool = new SoundPool(MAX_POSSE_COIN, AudioManager.STREAM_MUSIC, 0);
        
        //SE用のコインにMAX_POSSE_COIN種類の登録を行う
        SEId[SE_COIN] = mSoundPool.load(getApplicationContext(), R.raw.coin, 0);
        // Twenty loads of the same coin file give twenty independent ids, one for each multiSound
        // value from 0 to 19.
        for(int i=0; i<MAX_POSSE_COIN; i++) {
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
        
        
        if(!mFirstResume) {
        }
        mFirstResume = false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the key-down of BACK is consumed; every other key and action goes to the default
        // dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    //戻るキーは無効にする
                    return true;
            }
        } 
        return super.dispatchKeyEvent(event);
    }
    

    /**
     * ユーザーが「ホーム」ボタンを押して、アクティビティがバックグラウンドに入るときに呼び出される
     */
    @Override
    public void onUserLeaveHint() {
    }
    
    
    @Override
    public void onDestroy() {
    	//BGM解放・終了
    	if(mBGMPlayer != null) {
    		// Nulling after release lets startBGM and onPause skip the player later.
    		mBGMPlayer.stop();
    		mBGMPlayer.release();
    		mBGMPlayer = null;
    	}
    	
        super.onDestroy();

        //メモリの完全解放を一応行ってみる
        System.runFinalization();
        System.gc();
    }

}
