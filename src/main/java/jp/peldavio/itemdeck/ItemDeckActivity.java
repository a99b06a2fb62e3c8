/*
 * Hosts the item deck screen. It reads the session, language and sound and layout preferences from
 * the launching intent and the "config" preferences, loads the sounds, and centres an ItemDeckView
 * in a fixed-ratio column. It exposes sound playback and dialogs for the view to call. Dialogs are
 * built on the main thread through mHandler. exitGame is the single teardown path: it releases the
 * players, flags the view to stop, and finishes the activity, whether it is reached from the back
 * key, leaving the app, a dialog or onDestroy.
 */
package jp.peldavio.itemdeck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;

public class ItemDeckActivity extends Activity {

	/**
	 * Screen opened by finishActivityNextGacha3Page: UI1MainActivity when the "classicCheck"
	 * preference is true, otherwise UI2MainActivity.
	 */
	Class<?> className;
	String sessionId;
	String lang;
	private boolean configBgm;
	private boolean configSe;

	/**
	 * Sizes both mSeId and the SoundPool's stream limit, so all nine effects can overlap.
	 */
	private static final int MAX_SE = 9;

	private	MediaPlayer mBgm;
	private SoundPool mSoundPool;
	/**
	 * Sample ids from SoundPool.load, indexed by the SE_* constants 0 to 8.
	 */
	private int[] mSeId = new int[MAX_SE];
	private ItemDeckView mView;
	private Handler mHandler;

	/**
	 * Indexes into mSeId passed to playSE; any value outside 0 to 8 makes playSE throw
	 * ArrayIndexOutOfBoundsException.
	 */
	final int SE_BUTTON   =0 ;
	final int SE_PUT_ITEM =1 ;
	final int SE_SET_ITEM =2 ;
	final int SE_POP1     =3 ;
	final int SE_POP2     =4 ;
	final int SE_POP3     =5 ;
	final int SE_POP4     =6 ;
	final int SE_POP5     =7 ;
	final int SE_FLICK    =8 ;

	//テスト用セッション設定
	private void setTestParam(){
		this.sessionId = "YOUR_SESSION_ID";
		this.lang = "ja";

		this.configBgm = true;
		this.configSe = true;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        final boolean DEBUG = false;
        if (DEBUG) {
            setTestParam();
		} else {
			//本体起動時
			Intent intent = getIntent();
			sessionId = intent.getStringExtra("sessionId");
			lang = intent.getStringExtra("lang");
			// The sound switches default to on and the classic layout defaults to off when no
			// preference has been saved.
			SharedPreferences prefConfig = getSharedPreferences("config",Context.MODE_PRIVATE);
			boolean configClassic = prefConfig.getBoolean("classicCheck", false);
			className = configClassic? UI1MainActivity.class : UI2MainActivity.class;
			configBgm = prefConfig.getBoolean("bgmCheck", true);
			configSe = prefConfig.getBoolean("seCheck", true);;
		}
            Log.v("テスト", "起動");

        loadSound();
        mView = new ItemDeckView(this);
        // Created on the main thread, so runnables posted to it by the dialog methods run there
        // even when the caller is on another thread.
        mHandler = new Handler();
        LinearLayout 	mainView = new LinearLayout(this);

        Display disp = getWindowManager().getDefaultDisplay();
        float widthCal = disp.getWidth();
        float heightCal = disp.getHeight();

        // Width-to-height ratio. For a 1200x1600 display it is 0.75, which exceeds 0.64, so
        // viewWidth becomes 1600*0.64=1024 and an empty 88-pixel view is added on the left to
        // centre it. A 1080x1920 display gives 0.5625 and keeps the full width.
        float realWdith = widthCal / heightCal;
        float rate = 0.64f;
        float viewWidth = widthCal;

        //幅があまりに大きい場合幅調整
        if(realWdith > 0.64f){
        	viewWidth = heightCal * rate;
        	float leftWidth = (widthCal - viewWidth) /2;
        	LinearLayout.LayoutParams leftViewParams = new LinearLayout.LayoutParams((int)leftWidth, (int)heightCal);
        	View leftView = new View(this);
        	mainView.addView(leftView, leftViewParams);
        }
       	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)viewWidth, (int)heightCal);
       	mainView.addView(mView, params);
        setContentView(mainView);
    }

	@Override
    public void onResume() {
    	super.onResume();
    }

	@Override
    protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls exitGame again after earlier exits; its null checks skip players that were already
		// released.
		exitGame();
	}

    /**
     * Each player is created only when its preference is on. playBgm, setBgmVolume and playSE
     * check both the flag and null, so they do nothing when a player is off.
     */
    private void loadSound(){
    	if(configBgm){
	    	mBgm = MediaPlayer.create(this, R.raw.bgm7 );
	        mBgm.setLooping(true);
	        mBgm.setVolume(0.6f, 0.6f);
    	}
        if(configSe){
	        mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
	        mSeId[SE_BUTTON]   = mSoundPool.load( getApplicationContext(), R.raw.button_tb   , 0 );
	        mSeId[SE_PUT_ITEM] = mSoundPool.load( getApplicationContext(), R.raw.put_item , 0 );
	        mSeId[SE_SET_ITEM] = mSoundPool.load( getApplicationContext(), R.raw.set_item , 0 );
	        mSeId[SE_POP1]     = mSoundPool.load( getApplicationContext(), R.raw.pop1     , 0 );
	        mSeId[SE_POP2]     = mSoundPool.load( getApplicationContext(), R.raw.pop2     , 0 );
	        mSeId[SE_POP3]     = mSoundPool.load( getApplicationContext(), R.raw.pop3     , 0 );
	        mSeId[SE_POP4]     = mSoundPool.load( getApplicationContext(), R.raw.pop4     , 0 );
	        mSeId[SE_POP5]     = mSoundPool.load( getApplicationContext(), R.raw.pop5     , 0 );
	        mSeId[SE_FLICK]     = mSoundPool.load( getApplicationContext(), R.raw.flick_deck, 0 );
        }
    }

    public void exitGame(){
        if(mBgm != null){
        	// stop is only called while playing. release frees the native player, and nulling it
        	// keeps later calls from touching a released object.
        	if(mBgm.isPlaying()){mBgm.stop();}
            mBgm.release();
            mBgm = null;
        }
        if(mSoundPool != null){
        	mSoundPool.release();
        	mSoundPool = null;
        }
        if(mView != null){
       		// The flag is only set here and the view is not released directly; the view presumably
       		// checks releaseFlag to stop its own work.
       		this.mView.releaseFlag = true;
        }
        finish();
    }

    public void playBgm(){
    	if(configBgm && mBgm != null) {
    		if(!mBgm.isPlaying()) mBgm.start();
    	}
    }

    public void setBgmVolume(float l, float r){
        if(this.configBgm && mBgm != null){
            mBgm.setVolume(l, r);
        }
    }

    public void playSE(int seType){
        if(this.configSe && mSoundPool != null){
            // Plays at full volume on both channels, priority 0, no loop, normal rate. A sample
            // that has not finished loading may not sound.
            mSoundPool.play( mSeId[ seType ], 1, 1, 0, 0, 1 );
        }
    }

    @Override
    public void onUserLeaveHint(){
        // Leaving the app via Home ends the screen instead of keeping it paused.
        exitGame();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// When changeDeckSlotFlag is set, the deck has unsaved changes, so Back asks for
            	// confirmation instead of exiting. The key is consumed in both cases; other keys
            	// return false.
            	if(this.mView != null && this.mView.changeDeckSlotFlag){
            		createSaveCheckDialog();
            	}else{
            		exitGame();
            	}
            	ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * The YES button exits without saving, and the NO button only closes the dialog. Because the
     * dialog is not cancelable, one of the two buttons must be pressed.
     */
    public void createSaveCheckDialog(){
    	DialogInterface.OnClickListener yesInterFace = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	//デッキを保存せずにexit
		     	exitGame();
		    }
		};
		DialogInterface.OnClickListener noInterFace = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		};
    	final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    	String title;
    	String msg;
    	if("ja".equals(this.lang)){
    		title = "警告";
    		msg = "デッキ情報が保存されておりませんが、本当に終了しますか？";
    	}else{
    		title = "Warning";
    		msg = "Are you really going to close session without saving?";
    	}
    	// Posting defers creation and show to the main thread, because AlertDialog must be shown
    	// from a thread with the UI looper.
    	mHandler.post(new Runnable() {
		     public void run() {
		    	dlgBuilder.setTitle(title);
		    	dlgBuilder.setMessage(msg);
				dlgBuilder.setCancelable(false);
		    	dlgBuilder.setPositiveButton("YES", yesInterFace);
				dlgBuilder.setNegativeButton("NO", noInterFace);
				final AlertDialog dialog = dlgBuilder.create();
		    	dialog.setCanceledOnTouchOutside(false);
		    	dialog.show();
		     }
		});
    }

    /**
     * Exits the screen once the user acknowledges a communication or session error. The only
     * button calls exitGame.
     */
    public void errorEndDialog(){
    	DialogInterface.OnClickListener yesInterFace = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	//デッキを保存せずにexit
		     	exitGame();
		    }
		};

    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    	String title = "";
    	String msg = "";
    	if("ja".equals(this.lang)){
    		title = "エラー";
    		msg = "通信状況を確認する。またはログインし直してください。";
    	}else{
    		title = "Error";
    		msg = "Check communication status. or Please login again";
    	}

    	// Final copies let the posted Runnable capture the builder and the strings.
    	final AlertDialog.Builder finalDlgBuilder = dlgBuilder;
    	final String finalTitle = title;
    	final String finalMsg = msg;

    	mHandler.post(new Runnable() {
		     public void run() {
		    	finalDlgBuilder.setTitle(finalTitle);
		    	finalDlgBuilder.setMessage(finalMsg);
		    	finalDlgBuilder.setCancelable(false);
		    	finalDlgBuilder.setPositiveButton("OK", yesInterFace);
		    	final AlertDialog dialog = finalDlgBuilder.create();
		    	dialog.setCanceledOnTouchOutside(false);
		    	dialog.show();
		     }
		});
    }

    /**
     * Shown when the user owns no items. It displays a language-specific banner scaled to the
     * dialog width, and OK leaves for the gacha page.
     */
    public void createGacha3Dialog(){
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    	String title = "";
    	Bitmap bmp = null;
    	if("ja".equals(this.lang)){
    		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gacha3b);
    		title = "アイテムを所持していません！\nさっそくガチャⅢでGETしよう♪";
    	}else{
    		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gacha3b_e);
    		title = "Do not have an item!\nTrying to immediately GET in Gacha III ♪";
    	}

    	ImageView iv = new ImageView(this);
    	iv.setImageBitmap(bmp);
    	iv.setScaleType(ImageView.ScaleType.FIT_XY);
    	iv.setAdjustViewBounds(true);

    	final AlertDialog.Builder finalDlgBuilder = dlgBuilder;
    	final String finalTitle = title;
    	final ImageView  finalIv = iv;
    	mHandler.post(new Runnable() {
		     public void run() {
		    	finalDlgBuilder.setTitle(finalTitle);
		    	finalDlgBuilder.setCancelable(false);
		    	finalDlgBuilder.setView(finalIv);
		    	finalDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				     	finishActivityNextGacha3Page();
				    }
				});
		    	AlertDialog dialog = finalDlgBuilder.create();
		    	dialog.setCanceledOnTouchOutside(false);
		    	dialog.show();
		     }
		});
    }

    private void finishActivityNextGacha3Page(){
    	// Starts the chosen main screen with a loadUrl extra naming the gacha page path, then
    	// finishes so Back does not return here.
    	Intent intent = new Intent(getApplicationContext(), this.className);
    	intent.putExtra("loadUrl", "/member/gacha3.php");
		startActivity(intent);
		finish();
	}
}
