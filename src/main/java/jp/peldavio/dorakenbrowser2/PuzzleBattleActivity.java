/*
 * Runs a timed puzzle battle: the player drags drops on a 5×6 board drawn by SurfaceViewExt, and
 * runs of three or more matching drops in a row or column become combos that damage the enemy or
 * heal the player. The enemy is either a local CPU that attacks on the timer or a remote player
 * linked by UDP messages. Startup fetches the player's status over HTTP, then builds CPU stats or
 * fetches the enemy's status, then loads the enemy image; only after that image arrives do the
 * ready/go animations play and the 100 ms timer start. Each move loops checkDelete → deleteDrops →
 * runnableShowCombo → addDrops → checkDelete until no match is left, then applies damage. The
 * shared finish flag stops moves and HP changes once showGameOver, timeUp or the connection-error
 * dialog sets it.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.util.ConnectUDP;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.DirectConnectHolder;
import jp.peldavio.dorakenbrowser2.util.Localhost;
import jp.peldavio.dorakenbrowser2.util.SoundLite2;
import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * Implements DirectConnectHolder so the UDP helper created in startConnection and sendUDPData can
 * report back through setConnectingFlag, onConnectDone, onConnectFail and ReceiveMain.
 */
@SuppressLint("WrongCall")
public class PuzzleBattleActivity extends Activity implements DirectConnectHolder {

	private LinearLayout linearLayoutLock;
	private LinearLayout linearLayoutEffect;
	private TextView textViewCombo;
	private TextView textViewPlayerHp;
	private ImageView imageViewMainChar;
	private ImageView imageViewDrop;
	private SurfaceViewExt mSurfaceView;
	private CustomProgressView customProgressViewPlayerHp;
	private CustomProgressView customProgressViewEnemyHp;
	private RelativeLayout.LayoutParams paramsDrop;
	private RelativeLayout.LayoutParams paramsCombo;
	private AnimationSet animationCombo;
	private AlphaAnimation alphaIn;
	private AlphaAnimation alphaOut1;
	private AlphaAnimation alphaOut2;
	private AlphaAnimation alphaOut3;
	private AlphaAnimation alphaOut4;
	private AnimationSet animationPlayerQuake;
	private AnimationSet animationEnemyQuake;
	private AlphaAnimation alphaFlash;
	private String statusUrl;
	/**
	 * Static so the static TimerHandler can update it without holding the activity.
	 */
	private static ProgressBar progressBarEnemyTime;
	/**
	 * Counts down by one on each 100 ms timer tick, so 1200 ticks last about 120 seconds. It is
	 * reset to timeCounterMax when the enemy image loads, and a type-0 message from the opponent
	 * can lower it.
	 */
	private	static int timeCounter = 1200;
	private	static int timeCounterMax = 1200;

	/**
	 * Set on the first window focus so the character image is resized only once.
	 */
	private boolean mBoot = false;
	private int displayWidth = 0;
	private int dropWidth = 0;
	private int mainHeight = 0;
	/**
	 * Half the floating drop's size, subtracted from the touch point so the floating image is
	 * centred under the finger.
	 */
	private int moveDropWidthHalf = 0;

	/**
	 * Cell the held drop currently occupies; ACTION_MOVE updates it after each swap.
	 */
	private int fromRow = 0;
	private int fromCol = 0;
	/**
	 * Kind (0–5) of the drop picked up on ACTION_DOWN, written back into the board on ACTION_UP.
	 */
	private int fromIndex = 0;
	/**
	 * Per-move counters, reset on ACTION_DOWN: combo counts every matched group across cascades,
	 * comboStart is the next combo number to animate, comboHeart counts combos of kind 0, and
	 * dropsCount and dropsCountHeart count matched drops.
	 */
	private int combo = 0;
	private int comboStart = 0;
	private int comboHeart = 0;
	private int comboEnemy = 0;
	private int dropsCount = 0;
	private int dropsCountHeart = 0;
	/**
	 * Combos per drop kind 0–5 in the current move; getEnemyDamage compares the plusJob and
	 * minusJob entries.
	 */
	private int[] comboJob = new int[6];
	/**
	 * Drop kinds that raise (plusJob) or lower (minusJob) damage, derived from enemyJob in
	 * setEnemyParam.
	 */
	private int plusJob = 0;
	private int minusJob = 0;
	private final int row = 5;
	private final int col = 6;
	/**
	 * Holds the board returned by getDrops. checkDelete marks cells from 100 upward (100 + combo
	 * number) to show which combo a matched drop belongs to, and addDrops treats any value above
	 * 98 as empty.
	 */
	private int[][] delete = new int[row][col];

	private int enemyAtk = 0;
	private int enemyDef = 0;
	private int enemyAgi = 0;
	private int enemyJob = 0;
	private int enemyLv  = 0;
	private int enemyHp  = 0;
	private int enemyHpMax  = 0;
	/**
	 * enemyDamage is the damage from the latest move, enemyHeal the HP the opponent regained, and
	 * enemyFend an evasion bonus capped at 30.
	 */
	private int enemyDamage = 0;
	private int enemyHeal = 0;
	private int enemyFend = 0;

	private int playerAtk = 0;
	private int playerDef = 0;
	private int playerAgi = 0;
	private int playerJob = 0;
	private int playerLv  = 100;
	private int playerHp  = 0;
	private int playerHpMax  = 0;
	private int playerDamage = 0;
	private int playerHeal = 0;
	private int playerFend = 0;
	/**
	 * Values shown in the HP text while a heal or damage is stepped out over ten frames; the
	 * *Split fields hold the step size.
	 */
	private int playerHpHeal = 0;
	private int playerHpDamage = 0;
	private int playerHealSplit = 0;
	private int playerDamageSplit = 0;

	/**
	 * True until the player's own status response has been parsed; it decides which branch
	 * parseJson takes and which id loadJsonAsync retries.
	 */
	private boolean player = true;
	/**
	 * True for a CPU opponent (enemyId -1) or after the enemy's address could not be found.
	 */
	private boolean cpu = false;
	private boolean finish = false;
	/**
	 * Keeps the agility bonus in setEnemyParam from being added to attack and defence more than
	 * once.
	 */
	private boolean playerAgiAdded = false;

	/**
	 * Base damage per move, set in setEnemyParam and clamped there to 5–25 % of the enemy's max
	 * HP.
	 */
	private double paramDamage = 0;
	private int playerId;
	private int enemyId;
	private int gameId;
	private String enemyName;
	private String enemyCurrentJob;
	private String enemyImage;
	/**
	 * Consecutive UDP send failures; onConnectDone resets it, and the fifth failure opens the
	 * connection-error dialog.
	 */
	private int connectError = 0;

	private Handler mHandler;
	private TimerHandler timerHandler;

	/**
	 * Activity opened by finishActivity, chosen from the classicCheck preference.
	 */
	Class<?> className;
	Context context;
	Resources resources;
	SoundLite2 sound;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		resources = getResources();
		Intent intent = getIntent();
		// Ids arrive as string extras and are parsed, so a missing or non-numeric extra throws
		// here; an enemyId of -1 selects the CPU opponent.
		playerId = Integer.parseInt(intent.getStringExtra("customerId"));
		enemyId = Integer.parseInt(intent.getStringExtra("enemyId"));
		int configLang = intent.getIntExtra("configLang", 0);
		// Locale is applied before setContentView so the inflated layout and later getString calls
		// use it.
		Util.setLocale(context, configLang);

	    setContentView(R.layout.activity_pzb);

		RelativeLayout relativeLayoutMain = (RelativeLayout)findViewById(R.id.relativeLayoutMain);
		textViewCombo = (TextView)findViewById(R.id.textViewCombo);
		textViewPlayerHp = (TextView)findViewById(R.id.textViewPlayerHp);
		imageViewDrop = (ImageView)findViewById(R.id.imageViewDrop);
		imageViewMainChar = (ImageView)findViewById(R.id.imageViewMainChar);
		linearLayoutLock = (LinearLayout)findViewById(R.id.linearLayoutLock);
		linearLayoutEffect = (LinearLayout)findViewById(R.id.linearLayoutEffect);
		progressBarEnemyTime = (ProgressBar)findViewById(R.id.progressBarEnemyTime);
		mSurfaceView = (SurfaceViewExt)findViewById(R.id.surfaceView);
		// A transparent surface placed on top lets the drops be drawn over the layout behind it.
		mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		mSurfaceView.setZOrderOnTop(true);

		customProgressViewEnemyHp = (CustomProgressView)findViewById(R.id.customProgressViewEnemyHp);
		customProgressViewPlayerHp = (CustomProgressView)findViewById(R.id.customProgressViewPlayerHp);
		statusUrl = "http://game-api.example/api/status_get.php?game=3&id=";

		// 画面サイズを取得
	    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    displayWidth = disp.getWidth();
	    // The board is six drops wide and five high. For a 1080 px display: dropWidth 180,
	    // mainHeight 900, floating drop 270, half 135.
	    dropWidth = (int) (displayWidth / 6.0f);
	    mainHeight = (int) (dropWidth * row);
	    int moveDropWidth = (int) (dropWidth * 1.5f);
	    moveDropWidthHalf = (int) (moveDropWidth / 2.0f);

	    // サウンドの読み込み
		SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean configBgm = pref.getBoolean("bgmCheck", true);
		boolean configSe = pref.getBoolean("seCheck", true);
		boolean classicCheck = pref.getBoolean("classicCheck", false);
		// Only these five effects are preloaded here; other startSe calls name sounds not loaded
		// in this method.
		sound = new SoundLite2(getApplicationContext(), configBgm, configSe, false);
		sound.loadSe(R.raw.se87);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.se54);
		sound.loadSe(R.raw.pzb_move1);
		sound.loadSe(R.raw.pzb_combo1);

		// Chooses which main screen finishActivity returns to.
		if(classicCheck){
			className = UI1MainActivity.class;
		}else{
			className = UI2MainActivity.class;
		}


		// レイアウトのサイズを変更
		LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainHeight);
		relativeLayoutMain.setLayoutParams(paramsMain);

		// ドロップの初期設定
		mSurfaceView.setSize(displayWidth, dropWidth);
		mSurfaceView.initDrops();

		// 移動ドロップの初期設定
		paramsDrop = new RelativeLayout.LayoutParams(moveDropWidth, moveDropWidth);
		imageViewDrop.setLayoutParams(paramsDrop);

		// 移動ドロップの透明度設定
		if(Build.VERSION.SDK_INT >= 11) // APIレベルが11以上の場合のみalpha対応
			imageViewDrop.setAlpha(0.5f);

		// コンボラベルの初期設定
		paramsCombo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// アニメーション作成
		long duration1 = 400;
		// Durations in milliseconds: 400 combo pop, 2000 slow fades, 50 per quake step, 1000
		// fade-in and character fade-out, 100 per flash pass.
		long duration2 = 2000;
		long duration3 = 50;
		long duration4 = 1000;
		long duration5 = 100;

		// コンボアニメーション
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.2f, 0.9f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f ,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		scaleAnimation.setDuration(duration1);
		alphaAnimation.setDuration(duration1);
		animationCombo = new AnimationSet(true);
		animationCombo.addAnimation( scaleAnimation );
		animationCombo.addAnimation( alphaAnimation );
		animationCombo.setFillAfter(true);

		// 透明度フェードインアニメーション
		alphaIn = new AlphaAnimation(0.0f, 1.0f);
		alphaIn.setFillAfter(true);
		alphaIn.setDuration(duration4);

		// 透明度フェードアウトアニメーション
		alphaOut1 = new AlphaAnimation(1.0f, 0.0f);
		alphaOut1.setFillAfter(true);
		alphaOut1.setDuration(duration2);
		alphaOut2 = new AlphaAnimation(1.0f, 0.0f);
		alphaOut2.setFillAfter(true);
		alphaOut2.setDuration(duration2);
		alphaOut3 = new AlphaAnimation(1.0f, 0.0f);
		alphaOut3.setFillAfter(true);
		alphaOut3.setDuration(duration4);
		alphaOut4 = new AlphaAnimation(1.0f, 0.0f);
		alphaOut4.setFillAfter(true);
		alphaOut4.setDuration(duration2);

		// 振動アニメーション
		TranslateAnimation translateAnimationX0= new TranslateAnimation(0.0f, 20.0f, 0.0f, 0.0f);
		TranslateAnimation translateAnimationX1 = new TranslateAnimation(0.0f, -20.0f, 0.0f, 0.0f);
		TranslateAnimation translateAnimationY0 = new TranslateAnimation(0.0f, 0.0f, 0.0f, 20.0f);
		TranslateAnimation translateAnimationY1 = new TranslateAnimation(0.0f, 0.0f, 0.0f, -20.0f);
		TranslateAnimation translateAnimationX2 = new TranslateAnimation(0.0f, 20.0f, 0.0f, 0.0f);
		TranslateAnimation translateAnimationX3 = new TranslateAnimation(0.0f, -20.0f, 0.0f, 0.0f);
		TranslateAnimation translateAnimationY2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, 20.0f);
		TranslateAnimation translateAnimationY3 = new TranslateAnimation(0.0f, 0.0f, 0.0f, -20.0f);
		translateAnimationX0.setDuration(duration3);
		translateAnimationX1.setDuration(duration3);
		translateAnimationY0.setDuration(duration3);
		translateAnimationY1.setDuration(duration3);
		translateAnimationX2.setDuration(duration3);
		translateAnimationX3.setDuration(duration3);
		translateAnimationY2.setDuration(duration3);
		translateAnimationY3.setDuration(duration3);
		translateAnimationX1.setStartOffset(duration3);
		translateAnimationY0.setStartOffset(duration3*2);
		translateAnimationY1.setStartOffset(duration3*3);
		translateAnimationX2.setStartOffset(duration3*4);
		translateAnimationX3.setStartOffset(duration3*5);
		translateAnimationY2.setStartOffset(duration3*6);
		translateAnimationY3.setStartOffset(duration3*7);
		animationPlayerQuake = new AnimationSet(true);
		animationPlayerQuake.addAnimation(translateAnimationX0);
		animationPlayerQuake.addAnimation(translateAnimationX1);
		animationPlayerQuake.addAnimation(translateAnimationY0);
		animationPlayerQuake.addAnimation(translateAnimationY1);
		animationPlayerQuake.addAnimation(translateAnimationX2);
		animationPlayerQuake.addAnimation(translateAnimationX3);
		animationPlayerQuake.addAnimation(translateAnimationY2);
		animationPlayerQuake.addAnimation(translateAnimationY3);
		animationEnemyQuake= new AnimationSet(true);
		animationEnemyQuake.addAnimation(translateAnimationX0);
		animationEnemyQuake.addAnimation(translateAnimationX1);
		animationEnemyQuake.addAnimation(translateAnimationY0);
		animationEnemyQuake.addAnimation(translateAnimationY1);
		animationEnemyQuake.addAnimation(translateAnimationX2);
		animationEnemyQuake.addAnimation(translateAnimationX3);
		animationEnemyQuake.addAnimation(translateAnimationY2);
		animationEnemyQuake.addAnimation(translateAnimationY3);

		// 点滅アニメーション
		alphaFlash = new AlphaAnimation(1.0f, 0.0f);
		alphaFlash.setRepeatMode(AlphaAnimation.REVERSE);
		alphaFlash.setRepeatCount(2);
		alphaFlash.setDuration(duration5);
		alphaFlash.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// アニメーション開始時の処理
				linearLayoutEffect.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// アニメーション終了時の処理
				linearLayoutEffect.setVisibility(View.GONE);
			}
		});

		// プレイヤーのステータスを取得
		loadJson(statusUrl + playerId);
		cpu = enemyId == -1 ? true : false;
		if(!cpu){
			// Only a remote opponent needs the UDP link; it is set up on its own thread.
			this.startConnection();
		}

		// ドロップタッチ時の処理
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent e) {
		    	// Touch points become cells by integer division and are clamped to the board, so a
		    	// drag outside still addresses an edge cell. With dropWidth 180, y = 500 gives row
		    	// 2 and x = 1100 gives column 6, clamped to 5.
		    	int x = Math.round(e.getX());
		    	int y = Math.round(e.getY());

		    	int row = (int) (y / dropWidth * 1.0);
		    	int col = (int) (x / dropWidth * 1.0);
		    	if(row < 0)
		    		row = 0;
		    	else if(row > 4)
		    		row = 4;
		    	if(col < 0)
		    		col = 0;
		    	else if(col > 5)
		    		col = 5;

		        switch (e.getAction()) {
				// ダウン
		        case MotionEvent.ACTION_DOWN:
		        	// 初期化
		        	combo = 0;
		        	comboStart = 0;
		        	comboHeart = 0;
		        	dropsCount = 0;
		        	dropsCountHeart = 0;
		        	resetComboJob();
		        	enemyDamage = 0;
		        	playerHeal = 0;

		        	// ドロップの選択
		        	fromRow = row;
		        	fromCol = col;
		        	fromIndex = mSurfaceView.getDrop(row, col);
		        	// 99 marks the lifted cell as empty on the board while the floating image
		        	// shows the held drop.
		        	mSurfaceView.setDrop(row, col, 99);
		        	mSurfaceView.drawCanvas();
		        	setDropParams(x - moveDropWidthHalf, y - moveDropWidthHalf);
		        	setDropImage(fromIndex);
		            break;
				// アップ
		        case MotionEvent.ACTION_UP:
		        	// ドロップのロック
		        	linearLayoutLock.setVisibility(View.VISIBLE);
		        	mSurfaceView.setLock(true);

		        	// ドロップの固定
		        	mSurfaceView.setDrop(row, col, fromIndex);
		        	mSurfaceView.drawCanvas();
		        	imageViewDrop.setVisibility(View.GONE);

		        	// ドロップの消去
		        	checkDelete();
		            break;
				// スライド
		        case MotionEvent.ACTION_MOVE:
		        	// Entering a new cell swaps the held drop with that cell's drop, so the
		        	// displaced drop lands where the finger came from and the held drop keeps
		        	// moving.
		        	if(fromRow != row || fromCol != col){
			        	// ドロップを入れ替え
		        		sound.startSe(R.raw.pzb_move1, 1.0f);
		        		mSurfaceView.changeDrops(fromRow, fromCol, row, col);
		        		mSurfaceView.drawCanvas();

		        		fromRow = row;
		        		fromCol = col;
		        	}
		        	// 移動ドロップの位置を移動
		        	setDropParams(x - moveDropWidthHalf, y - moveDropWidthHalf);
		            break;
		        default:
		            break;
		        }
				return true;
		    }
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// View heights are known only after layout, so sizing is done on the first focus change
		// instead of in onCreate.
		if(!mBoot){
			mBoot = true;

			// キャラ画像のサイズ変更
			int height = imageViewMainChar.getHeight();
			// Keeps a 640:724 width-to-height ratio; a 362 px tall view gets a width of 320.
			int width = (int) ((height / 724.0f) * 640);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, Util.dipToPx(context, 15), Util.dipToPx(context, 6), Util.dipToPx(context, 21));
			imageViewMainChar.setLayoutParams(params);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sound.stopBgm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sound.startBgm(R.raw.pzb_bgm, 0.6f);
		// Created lazily here and never recreated after onDestroy nulls them; the async tasks
		// check mHandler for null to detect a destroyed activity.
		if(mHandler == null)
			mHandler = new Handler();
		if(timerHandler == null)
			timerHandler = new TimerHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// タイマーを止める
		stopTimer();

		// サウンドを止める
		sound.stopBgm();
		sound.finish();
		// Nulled so loadImageAsync and loadJsonAsync callbacks that arrive later return early.
		mHandler = null;
		timerHandler = null;

		// 画像を削除
		imageViewDrop.setImageDrawable(null);
		imageViewMainChar.setImageDrawable(null);
		imageViewDrop.setBackgroundDrawable(null);
		imageViewMainChar.setBackgroundDrawable(null);
		imageViewDrop = null;
		imageViewMainChar = null;

		linearLayoutLock = null;
		linearLayoutEffect = null;
		textViewCombo = null;
		textViewPlayerHp = null;
		progressBarEnemyTime = null;
		customProgressViewPlayerHp = null;
		customProgressViewEnemyHp = null;
		mSurfaceView = null;
		sound = null;
		resources = null;

		// GCを促す
		System.runFinalization();
		System.gc();
	}

	/**
	 * Takes a View so it can serve as a layout click handler; starts the chosen main screen with
	 * action "noAction" and closes this one.
	 */
	public void finishActivity(View v){
    	sound.startSe(R.raw.se11, 0.3f);
		Intent intent = new Intent(getApplicationContext(), className );
		intent.setAction("noAction");
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 「戻る」ボタンが押されたら何もしない
	    if ((keyCode == KeyEvent.KEYCODE_BACK)){
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	// 画像読み込み
	public void loadImage(String url) {
		loadImageAsync task = new loadImageAsync();
		task.execute(url);
	}

	// ステータス取得
	public void loadJson(String url) {
		loadJsonAsync task = new loadJsonAsync();
		task.execute(url);
	}


	// ステータス解析
	public void parseJson(String response){
		// レスポンスを解析
		String[] params = response.split("\n");
		if(player){
			playerLv = Integer.parseInt(params[1]);
			playerHpMax = Integer.parseInt(params[2]);
			playerAtk = Integer.parseInt(params[4]);
			playerDef = Integer.parseInt(params[5]);
			playerAgi = Integer.parseInt(params[6]);
			gameId = Integer.parseInt(params[11]);
			playerJob = Integer.parseInt(params[13]);
			// The player is set up first so setEnemyParam can use the player's agility and stats.
			setPlayerParam();
			player = false;

			if(cpu){
				enemyName = "CPU";
				// CPU stats are each randomized within ±20 % of the player's stat; its max HP is
				// the sum of its attack, defence and agility, and its job is fixed at 4.
				enemyLv = getCpuParam(playerLv);
				enemyAtk = getCpuParam(playerAtk);
				enemyDef = getCpuParam(playerDef);
				enemyAgi = getCpuParam(playerAgi);
				enemyHpMax = enemyAtk + enemyDef + enemyAgi;
				enemyCurrentJob = resources.getString(R.string.char_create_job_name4);
				enemyJob = 4;
				enemyImage = "/html/images/cpu/1.png";
				setEnemyParam();
			}else{
				// エネミーのステータスを取得
				loadJson(statusUrl + enemyId);
			}
		}else{
			enemyName = params[0];
			enemyLv = Integer.parseInt(params[1]);
			enemyHpMax = Integer.parseInt(params[2]);
			enemyAtk = Integer.parseInt(params[4]);
			enemyDef = Integer.parseInt(params[5]);
			enemyAgi = Integer.parseInt(params[6]);
			enemyCurrentJob = params[12];
			enemyJob = Integer.parseInt(params[13]);
			enemyImage = params[14];
			setEnemyParam();
		}
	}

	// CPUのパラメータをセットする
	public int getCpuParam(int param){
		// 20%の上下幅でランダムにする
		int min = (int) (param * 0.8f);
		int max = (int) (param * 1.2f);
		int seed = max - min + 1;
		int rand = (int) (Math.random() * seed) + min;
		if(rand == 0)
			rand = 1;
		return rand;
	}

	// エネミーの情報をセットする
	public void setEnemyParam(){
		// エネミーの画像を読み込み
		loadImage("http://game-api.example"+enemyImage);

		// エネミーのステータスをセット
		String setText = enemyName + "\n";
		setText += enemyCurrentJob + "\n\n";
		setText += "Lv : " + enemyLv + "\n";
		setText += resources.getString(R.string.battle_strength) + " : " + enemyAtk + "\n";
		setText += resources.getString(R.string.battle_defense) + " : " + enemyDef + "\n";
		setText += resources.getString(R.string.battle_agility) + " : " + enemyAgi + "\n";
		TextView textViewEnemyLv = (TextView)findViewById(R.id.textViewEnemyLv);
		textViewEnemyLv.setText(setText);

		// 命中と回避補正
		if(!playerAgiAdded){
			playerAgiAdded = true;
			playerAtk = (int) Math.round(playerAtk + (playerAgi / 2.0));
			playerDef = (int) Math.round(playerDef + (playerAgi / 2.0));
		}
		// Only the faster side gets an evasion bonus, ten points per 100 % speed advantage, capped
		// at 30. Agility 60 vs 40: (1.5 − 1) × 10 = 5. Each side's miss chance is its bonus plus
		// 10 out of 101 rolls.
		if(playerAgi - enemyAgi > 0){
			playerFend = (int) Math.round((( playerAgi * 1.0 / enemyAgi ) - 1) * 10);
			playerFend = playerFend > 30 ? 30 : playerFend;
		}else if(enemyAgi - playerAgi > 0){
			enemyFend = (int) Math.round((( enemyAgi * 1.0 / playerAgi ) - 1) * 10);
			enemyFend = enemyFend > 30 ? 30 : enemyFend;
		}

		// エネミーへのダメージ算出
		paramDamage = (playerHpMax / 20.0) + (playerAtk - enemyDef);
		int paramDamageMin = (int) (enemyHpMax * 0.05);
		int paramDamageMax = (int) (enemyHpMax * 0.25);
		if(paramDamage < paramDamageMin)
			paramDamage = paramDamageMin;
		else if(paramDamage > paramDamageMax)
			paramDamage = paramDamageMax;

		// ジョブ補正の初期化
		plusJob = enemyJob == 4 ? 1 : enemyJob + 1;
		minusJob = enemyJob == 1 ? 4 : enemyJob - 1;

		// 相性のいいジョブを表示
		int evenJob = plusJob + 1;
		ImageView imageViewPlusJob = (ImageView)findViewById(R.id.imageViewPlusJob);
		ImageView imageViewEvenJob = (ImageView)findViewById(R.id.imageViewEvenJob);
		ImageView imageViewMinusJob = (ImageView)findViewById(R.id.imageViewMinusJob);
		imageViewPlusJob.setImageResource(getImageResource(plusJob));
		imageViewEvenJob.setImageResource(getImageResource(evenJob));
		imageViewMinusJob.setImageResource(getImageResource(minusJob));

		// レイアウトを表示させる
		findViewById(R.id.tableLayoutPZB).setVisibility(View.VISIBLE);

		// HPゲージを初期化
		customProgressViewEnemyHp.setMax(enemyHpMax);
		customProgressViewEnemyHp.setColor(R.drawable.custom_progress1);
		// The enemy starts at full HP; the gauge's progress is first set by a later damage or heal
		// call.
		enemyHp = enemyHpMax;
	}

	// プレイヤーの情報をセットする
	public void setPlayerParam(){

		// HPを表示
		textViewPlayerHp.setText(playerHp + " / " + playerHpMax);

		// HPゲージを初期化
		customProgressViewPlayerHp.setMax(playerHpMax);
		customProgressViewPlayerHp.setColor(R.drawable.custom_progress2);
		playerHp = 0;
		playerHeal = playerHpMax;
		playerHeal();
	}

	// エネミーのHPを減らす
	public void enemyDamage(){
		if(!finish){
			// HP is clamped at 0, and the win sequence is posted 600 ms later so the damage
			// effects can play first.
			int enemyHpEnd = enemyHp - enemyDamage;
			if(enemyHpEnd <= 0){
				enemyHpEnd = 0;
				mHandler.postDelayed(runnableEnemyDestroy, 600);
			}
			customProgressViewEnemyHp.setProgress(enemyHpEnd);
			enemyHp = enemyHpEnd;
		}
	}

	// エネミーのHPを増やす
	public void enemyHeal(){
		if(!finish){
			// A defeated enemy is not revived by a late heal message; the gauge is only redrawn at
			// 0.
			if(enemyHp == 0){
				// 既にHPが無い場合は回復しない
				customProgressViewEnemyHp.setProgress(enemyHp);
			}else{
				int enemyHpEnd = enemyHp + enemyHeal;
				if(enemyHpEnd > enemyHpMax)
					enemyHpEnd = enemyHpMax;
				customProgressViewEnemyHp.setProgress(enemyHpEnd);
				enemyHp = enemyHpEnd;
			}
		}
	}


	// プレイヤーのHPを減らす
	public void playerDamage(){
		if(!finish){
			// HPテキストを表示
			playerHpDamage = playerHp;
			int playerHpEnd = playerHp - playerDamage;
			if(playerHpEnd <= 0){
				playerHpEnd = 0;
				// Defeat is posted 600 ms later, after the damage effects start.
				mHandler.postDelayed(runnableGameOver, 600);
			}
			playerHp = playerHpEnd;
			customProgressViewPlayerHp.setProgress(playerHpEnd);
			if(playerDamage < 10){
				textViewPlayerHp.setText(playerHpEnd + " / " + playerHpMax);
			}else{
				// 端数を先に引いてから10分割で減らす
				playerHpDamage -= (playerDamage % 10);
				playerDamageSplit = (int) Math.ceil(playerDamage / 10);
				for(int i = 0; i < 10; i++){
					mHandler.postDelayed(runnablePlayerDamageSplit, i*50);
				}
			}
		}
	}

	// プレイヤーのHPを増やす
	public void playerHeal(){
		if(!finish){
			// HPテキストを表示
			playerHpHeal = playerHp;
			int playerHpEnd = playerHp + playerHeal;
			if(playerHpEnd > playerHpMax)
				playerHpEnd = playerHpMax;
			playerHp = playerHpEnd;
			customProgressViewPlayerHp.setProgress(playerHpEnd);
			if(playerHeal < 10){
				textViewPlayerHp.setText(playerHpEnd + " / " + playerHpMax);
			}else{
				// 端数を先に足してから10分割で増やす
				playerHpHeal += (playerHeal % 10);
				playerHealSplit = (int) Math.ceil(playerHeal / 10);
				for(int i = 0; i < 10; i++){
					mHandler.postDelayed(runnablePlayerHealSplit, i*50);
				}
			}
		}
	}


	/**
	 * One posted step of the damage text, never shown below 0.
	 */
	public void playerDamageSplit(){
		playerHpDamage -= playerDamageSplit;
		if(playerHpDamage < 0)
			playerHpDamage = 0;
		textViewPlayerHp.setText(playerHpDamage + " / " + playerHpMax);
	}

	/**
	 * One posted step of the heal text. If HP has dropped to 0 meanwhile, the step shows 0 so a
	 * late heal frame cannot show a defeated player with HP.
	 */
	public void playerHealSplit(){
		playerHpHeal += playerHealSplit;
		if(playerHpHeal > playerHpMax)
			playerHpHeal = playerHpMax;
		if(playerHp == 0){
			// HPが0の場合はこの時点で0にする
			playerHpHeal = 0;
			customProgressViewPlayerHp.setProgress(playerHp);
		}
		textViewPlayerHp.setText(playerHpHeal + " / " + playerHpMax);
	}

	public void enemyDestroy(){
		// Cancels the fade-in in case it is still running, so the fade-out can replace it before
		// the win result is shown.
		alphaIn.cancel();
		imageViewMainChar.startAnimation(alphaOut3);
		showGameOver(1, false);
	}

	public void resetComboJob(){
		comboJob[0] = 0;
		comboJob[1] = 0;
		comboJob[2] = 0;
		comboJob[3] = 0;
		comboJob[4] = 0;
		comboJob[5] = 0;
	}

	/**
	 * Builds a fresh set each call: grows from 0 to 1.2 over 300 ms, then from 1000 ms shrinks
	 * from 1.2 to 0 over 300 ms, ending at about 1300 ms hidden by fill-after.
	 */
	public AnimationSet getAnimationSetGameStart(){
		long duration = 100;

		ScaleAnimation scaleAnimation1 = new ScaleAnimation(0, 1.2f, 0, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f ,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.2f, 0, 1.2f, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f ,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation1.setDuration(duration*3);
		scaleAnimation2.setDuration(duration*3);
		scaleAnimation2.setStartOffset(duration*10);

		AnimationSet animationGameStart = new AnimationSet(true);
		animationGameStart.addAnimation( scaleAnimation1 );
		animationGameStart.addAnimation( scaleAnimation2 );
		animationGameStart.setFillAfter(true);

		return animationGameStart;
	}

	public void showGameStartReady(){
		AnimationSet animationGameStart = getAnimationSetGameStart();
		animationGameStart.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// アニメーション終了時の処理
				mHandler.postDelayed(runnableGameStartGo, 100);
			}
		});

		TextView textViewGameOver = (TextView)findViewById(R.id.textViewGameOver);
		textViewGameOver.setText(getString(R.string.ready));
		textViewGameOver.setTextColor(0xffffff00);		//yellow
		textViewGameOver.setVisibility(View.VISIBLE);
		textViewGameOver.startAnimation(animationGameStart);
	}

	public void showGameStartGo(){
		AnimationSet animationGameStart = getAnimationSetGameStart();
		animationGameStart.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// アニメーション終了時の処理
				findViewById(R.id.textViewGameOver).setVisibility(View.GONE);
				// The board stays locked from layout until Go finishes; only here is it opened and
				// the timer started.
				linearLayoutLock.setVisibility(View.GONE);
				startTimer();
			}
		});

		TextView textViewGameOver = (TextView)findViewById(R.id.textViewGameOver);
		textViewGameOver.setText(getString(R.string.go));
		textViewGameOver.startAnimation(animationGameStart);
	}


	public void timeUp(){
		// finish is set before the "time up" animation so no further moves or HP changes count;
		// runnabletimeUp then passes timeUp = true to get past showGameOver's own finish check.
		if(!finish){
			finish = true;
			AnimationSet animationGameStart = getAnimationSetGameStart();
			animationGameStart.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// アニメーション終了時の処理
					mHandler.postDelayed(runnabletimeUp, 100);
				}
			});
			TextView textViewGameOver = (TextView)findViewById(R.id.textViewGameOver);
			textViewGameOver.setText(getString(R.string.time_up));
			textViewGameOver.setVisibility(View.VISIBLE);
			textViewGameOver.startAnimation(animationGameStart);
		}
	}

	// ゲーム終了表示
	public void showGameOver(final int result, boolean timeUp){
		// Result 1 is a win, 2 a loss and any other value a draw. Without timeUp, a game already
		// finished by another path is not ended twice.
		if(timeUp || !finish){
			finish = true;
			sound.stopBgm();
			linearLayoutLock.setVisibility(View.VISIBLE);
			mSurfaceView.setLock(true);

			long duration2 = 2000;
			// The title grows from 0 to 1.2 over 2 s, then from 2 s eases back to 1.0 over 2 s;
			// the end panels appear when it finishes.
			ScaleAnimation scaleAnimation1 = new ScaleAnimation(0, 1.2f, 0, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f ,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f ,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation1.setDuration(duration2);
			scaleAnimation2.setDuration(duration2);
			scaleAnimation2.setStartOffset(duration2);
			AnimationSet animationGameOver = new AnimationSet(true);
			animationGameOver.addAnimation( scaleAnimation1 );
			animationGameOver.addAnimation( scaleAnimation2 );
			animationGameOver.setFillAfter(true);
			animationGameOver.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// アニメーション終了時の処理
					findViewById(R.id.linearLayoutEnd1).setVisibility(View.VISIBLE);
					findViewById(R.id.linearLayoutEnd2).setVisibility(View.VISIBLE);
				}
			});

			TextView textViewGameOver = (TextView)findViewById(R.id.textViewGameOver);
			if(result == 1){
				sound.startSe(R.raw.jingle13, 1.0f);
				textViewGameOver.setText(getString(R.string.you_win));
				textViewGameOver.setTextColor(0xff00ffff);		//aqua
			}else if(result == 2){
				sound.startSe(R.raw.jingle14, 1.0f);
				textViewGameOver.setText(getString(R.string.you_lose));
				textViewGameOver.setTextColor(0xffff3333);		//red
			}else{
				sound.startSe(R.raw.jingle14, 1.0f);
				textViewGameOver.setText(getString(R.string.draw));
				textViewGameOver.setTextColor(0xffffff00);		//yellow
			}
			textViewGameOver.setVisibility(View.VISIBLE);
			textViewGameOver.startAnimation(animationGameOver);

			// 結果をお知らせ
	    	new Thread(new Runnable() {
	    		@Override
	    		public void run() {
	    			sendResult(result);
	    			deleteConnection(playerId, playerPort);
	    		}
	    	}).start();
		}
	}

	private void sendResult(int result){
		String php = "http://game-api.example/api/vs_result.php";
		// エンコード
		int param1 = 3 & 0x7fffffff;
		int param2 = gameId & 0x7fffffff;
		int param3 = playerId & 0x7fffffff;
		int param4 = result & 0x7fffffff;
		int key = 912345678;
		param1 = param1 ^ key;
		param2 = param2 ^ key;
		param3 = param3 ^ key;
		param4 = param4 ^ key;

		String hex1 = Integer.toHexString(param1);
		String hex2 = Integer.toHexString(param2);
		String hex3 = Integer.toHexString(param3);
		String hex4 = Integer.toHexString(param4);
		String param = "01:" + hex1 + "_02:" + hex2 + "_03:" + hex3 + "_04:" + hex4;
		String url = php + "?param=" + param;
		Util.sendRequest(url);
	}


	// エネミーへのダメージを表示
	public void showEnemyDamage(){
		sound.startSe(R.raw.pzb_enemy_damage, 1.0f);

		TextView textViewEnemyDamage = (TextView)findViewById(R.id.textViewEnemyDamage);
		textViewEnemyDamage.setTextColor(0xff00ccff);
		textViewEnemyDamage.setTextSize(40);
		textViewEnemyDamage.setText(enemyDamage + "");
		textViewEnemyDamage.startAnimation(alphaOut1);

		// 振動アニメーション
		imageViewMainChar.startAnimation(animationEnemyQuake);

		// 点灯アニメーション
		linearLayoutEffect.setBackgroundColor(0x99ccccff);
		linearLayoutEffect.startAnimation(alphaFlash);
	}


	/**
	 * true shows a hit (red, quake, red flash, and the opponent's combo count for a remote enemy);
	 * false shows a heal amount in magenta with no other effect.
	 */
	public void showPlayerDamage(boolean damage){
		String setText;
		int textColor;
		if(damage){
			setText = "-" + playerDamage;
			textColor = 0xffff0000;		//red

			sound.startSe(R.raw.pzb_player_damage, 1.0f);
			customProgressViewPlayerHp.startAnimation(animationPlayerQuake);
			linearLayoutEffect.setBackgroundColor(0x99ff3333);
			linearLayoutEffect.startAnimation(alphaFlash);
			if(!cpu){
				TextView textViewEnemyCombo = (TextView)findViewById(R.id.textViewEnemyCombo);
				textViewEnemyCombo.setText(comboEnemy + resources.getString(R.string.enemy_combo));
				textViewEnemyCombo.startAnimation(alphaOut4);
			}
		}else{
			setText = "+" + playerHeal;
			textColor = 0xffff00ff;		//magenta
		}
		TextView textViewPlayerDamage = (TextView)findViewById(R.id.textViewPlayerDamage);
		textViewPlayerDamage.setTextColor(textColor);
		textViewPlayerDamage.setTextSize(30);
		textViewPlayerDamage.setText(setText);
		textViewPlayerDamage.startAnimation(alphaOut2);
	}

	public void showPlayerFend(){
		sound.startSe(R.raw.se87, 1.0f);
		TextView textViewPlayerDamage = (TextView)findViewById(R.id.textViewPlayerDamage);
		textViewPlayerDamage.setTextColor(0xffffff00);		//yellow
		textViewPlayerDamage.setTextSize(22);
		textViewPlayerDamage.setText(resources.getString(R.string.player_fend));
		textViewPlayerDamage.startAnimation(alphaOut2);

		linearLayoutEffect.setBackgroundColor(0x99ffff00);
		linearLayoutEffect.startAnimation(alphaFlash);
	}

	public void showEnemyFend(){
		sound.startSe(R.raw.se87, 1.0f);
		TextView textViewEnemyDamage = (TextView)findViewById(R.id.textViewEnemyDamage);
		textViewEnemyDamage.setTextColor(0xffffff00);		//yellow
		textViewEnemyDamage.setTextSize(25);
		textViewEnemyDamage.setText(resources.getString(R.string.enemy_fend));
		textViewEnemyDamage.startAnimation(alphaOut1);
	}


	// 移動ドロップの画像をセットする
	public void setDropImage( int index ){
		int id;
		switch(index){
			case 0: id = R.drawable.pzb_drop0; break;
			case 1: id = R.drawable.pzb_drop1; break;
			case 2: id = R.drawable.pzb_drop2; break;
			case 3: id = R.drawable.pzb_drop3; break;
			case 4: id = R.drawable.pzb_drop4; break;
			case 5: id = R.drawable.pzb_drop5; break;
			default: id = 0; break;
		}
		imageViewDrop.setImageResource(id);
	}

	// 相性のいいジョブ表示のための画像リソースを取得
	public int getImageResource(int index){
		int id;
		switch(index){
			case 0: id = R.drawable.pzb_drop0; break;
			case 1: id = R.drawable.pzb_drop1; break;
			case 2: id = R.drawable.pzb_drop2; break;
			case 3: id = R.drawable.pzb_drop3; break;
			case 4: id = R.drawable.pzb_drop4; break;
			case 5: id = R.drawable.pzb_drop5; break;
			default: id = R.drawable.pzb_drop0; break;
		}
		return id;
	}


	// 移動ドロップの位置を変更する
	public void setDropParams(int left, int top){
        paramsDrop.leftMargin = left;
        paramsDrop.topMargin = top;
        imageViewDrop.setLayoutParams(paramsDrop);
        imageViewDrop.setVisibility(View.VISIBLE);
	}


	// ドロップ消去カウント
	public boolean checkDelete(){
		boolean deleted = false;
    	delete = mSurfaceView.getDrops();
    	int localCombo = 0;
		for(int i = row - 1; i > -1; i--){
			for(int j = 0; j < col; j++){
				ArrayList<Integer> deleteArrayX = new ArrayList<Integer>();
				ArrayList<Integer> deleteArrayY = new ArrayList<Integer>();
				int index = mSurfaceView.getDrop(i, j);
				deleteArrayX.add(index);
				deleteArrayY.add(index);
				for(int k = j+1; k < col; k++){
					int index2 = mSurfaceView.getDrop(i, k);
					if(index == index2)
						deleteArrayX.add(index);
					else
						break;
				}
				for(int k = i-1; k > -1; k--){
					int index2 = mSurfaceView.getDrop(k, j);
					if(index == index2)
						deleteArrayY.add(index);
					else
						break;
				}
				int x = deleteArrayX.size();
				int y = deleteArrayY.size();
				// If part of the run is already marked, the run joins that combo and counts no new
				// one, so overlapping runs form one combo. Four in a row at columns 0–3: column 0
				// marks all four as one combo; the run from column 1 finds marks and adds nothing.
				if(x >= 3){
					deleted = true;
					boolean deletedCombo = false;
					int deletedState = 0;
					for(int k = 0; k < x; k++){
						int state = delete[i][j+k];
						if(state >= 100){
							deletedCombo = true;
							deletedState = state;
							// A marked cell after the start also re-marks the earlier cells of
							// this run with the found combo.
							if(k == 0)
								continue;
							else
							for(int l = 0; l < k; l++){
								delete[i][j+l] = deletedState;
							}
						}else{
							delete[i][j+k] = (deletedCombo) ? deletedState : combo + 100;
						}
					}
					// Only a run that created a new combo adds to the move's counts; a heart run
					// (kind 0) also adds to the heal counts.
					if(!deletedCombo){
						combo++;
						localCombo++;
						comboJob[index] += 1;
						dropsCount += x;
						if(index == 0){
							comboHeart++;
							dropsCountHeart += x;
						}
					}
				}
				// Vertical runs reuse the same merge rule: after a marked cell, the remaining
				// cells take its mark and no combo is counted.
				if(y >= 3){
					deleted = true;
					boolean deletedCombo = false;
					int deletedState = 0;
					for(int k = 0; k < y; k++){
						int state = delete[i-k][j];
						if(state >= 100){
							deletedCombo = true;
							deletedState = state;
						}else
							delete[i-k][j] = (deletedCombo) ? deletedState : combo + 100;
					}
					if(!deletedCombo){
						combo++;
						localCombo++;
						comboJob[index] += 1;
						dropsCount += y;
						if(index == 0){
							comboHeart++;
							dropsCountHeart += y;
						}
					}
				}
			}
		}
		// A finished game ignores the match, leaving the board locked.
		if(finish){
			deleted = false;
		}else if(deleted){
			// Matches found: animate them and refill; addDrops calls this method again, so
			// cascades continue until a pass finds nothing.
			deleteDrops( localCombo );
		}else{
			// ドロップの解放
			mSurfaceView.setLock(false);
			mSurfaceView.setDeleteIndex(99);
			mSurfaceView.drawCanvas();
			linearLayoutLock.setVisibility(View.GONE);
			textViewCombo.setVisibility(View.GONE);

			if(combo != 0){
				// コンボがあった場合に処理
				if(comboHeart >= 1){
					// ドロップが1つでもハートだったら回復処理
					playerHeal = (int) (((playerHpMax / 50.0) * (dropsCountHeart + combo)));
					playerHeal();
					showPlayerDamage(false);
					// A move of only heart combos heals without attacking, but still sends a
					// type-1 update so the opponent sees the new HP.
					if(combo == comboHeart){
						// 回復のみの場合はダメージを与えずにUDP送信
						sound.startSe(R.raw.se54, 1.0f);
						sendType = 1;
						if(!cpu){
							mHandler.postDelayed(runnableEnemyDamageUDP, 0);
						}
						return deleted;
					}
				}

				// ダメージを計算して与える
				enemyDamage = getEnemyDamage(combo);

				// エネミーの回避率を算出
				int rand = (int) (Math.random() * 101);
				if(rand < enemyFend + 10){
					// エネミーの回避成功
					enemyDamage = 0;
					showEnemyFend();
					sendType = 2;
				}else{
					enemyDamage();
					showEnemyDamage();
					sendType = 1;
				}

				if(!cpu){
					// UDP送信
					mHandler.postDelayed(runnableEnemyDamageUDP, 0);
				}
			}
		}
		return deleted;
	}

	// コンボ数からエネミーへのダメージを算出
	public int getEnemyDamage(int _combo){
		double comboDamage = 1.0 + ((_combo - 1) * 0.4);
		double countDamage = 1.0 + ((dropsCount - (_combo * 3)) * 0.05);
		double jobDamage = 1.0;
		int plusCombo = comboJob[plusJob];
		int minusCombo = comboJob[minusJob];
		if(plusCombo > minusCombo)
			jobDamage = 1.0 + ((plusCombo - minusCombo) * 0.2);
		else if(plusCombo < minusCombo)
			jobDamage = 1.0 + ((minusCombo - plusCombo) * -0.2);
		double comboRate = _combo < 4 ? 0.1 * (_combo + 1) : 0.5;

		// エネミーへのダメージを算出
		int damage = (int) (paramDamage * comboDamage * countDamage * jobDamage * comboRate);
		if(damage <= 0)
			damage = 1;
		return damage;
	}

	// プレイヤーへのダメージを算出
	public int getPlayerDamage(){
		int damage = 0;
		int rand = (int) (Math.random() * 101);
		if(rand < playerFend+10){
			// 回避成功
			playerDamage = 0;
			showPlayerFend();
		}else{
			// プレイヤーへのダメージを算出
			playerDamage = (int) (getCpuParam(enemyAtk) * 0.6f);
			playerDamage();
			showPlayerDamage(true);
		}
		return damage;
	}


	// ドロップの消去&補充
	public void deleteDrops( int localCombo ){
		textViewCombo.setVisibility(View.VISIBLE);
		comboStart = combo - localCombo;
		int delay = 0;
		for(int i = comboStart; i < combo; i++){
			mHandler.postDelayed(runnableShowCombo, delay * 500);
			delay++;
		}
		mHandler.postDelayed(runnableAddDrops, delay * 500);
	}

	/**
	 * Per column, bottom to top, every cell above 98 (the held marker or a combo mark) is filled
	 * by shifting each cell above it down one, with a random drop entering the top row.
	 */
	public void addDrops(){
		if(!finish){
			for(int j = 0; j < col; j++){
				for(int i = row - 1; i > -1; i--){
					if(delete[i][j] > 98){
						for(int k = i; k > -1; k--){
							int l = k - 1;
							delete[k][j] = (k != 0) ? delete[l][j] : mSurfaceView.getRandomIndex();
							mSurfaceView.setDrop(k, j, delete[k][j]);
							mSurfaceView.drawCanvas();
						}
						// 落ちてきたドロップも消去対象なら同じ行をもう一度処理する
						if(delete[i][j] >= 99)
							i ++;
					}
				}
			}
			// The new board is checked 300 ms later, which lets chain matches (cascades) form.
			mHandler.postDelayed(runnableCheckDelete, 300);
		}
	}


	private Runnable runnableGameStartReady = new Runnable() {
		@Override
		public void run() {
			showGameStartReady();
		}
	};

	private Runnable runnableEnemyDestroy = new Runnable() {
		@Override
		public void run() {
			enemyDestroy();
		}
	};

	private Runnable runnableGameOver = new Runnable() {
		@Override
		public void run() {
			showGameOver(2, false);
		}
	};

	private Runnable runnablePlayerDamageSplit = new Runnable() {
		@Override
		public void run() {
			playerDamageSplit();
		}
	};

	private Runnable runnablePlayerHealSplit = new Runnable() {
		@Override
		public void run() {
			playerHealSplit();
		}
	};

	private Runnable runnableGameStartGo = new Runnable() {
		@Override
		public void run() {
			showGameStartGo();
		}
	};

	/**
	 * Compares HP as fractions of max, so different max HPs compete fairly: 120/400 and 90/300 are
	 * both 0.3, a draw.
	 */
	private Runnable runnabletimeUp = new Runnable() {
		@Override
		public void run() {
			double playerHpEnd = (playerHp * 1.0) / playerHpMax;
			double enemyHpEnd = (enemyHp * 1.0) / enemyHpMax;
			if(playerHpEnd > enemyHpEnd)
				showGameOver(1, true);
			else if(playerHpEnd < enemyHpEnd)
				showGameOver(2, true);
			else
				showGameOver(3, true);
		}
	};

	private Runnable runnableEnemyDamageUDP = new Runnable() {
		@Override
		public void run() {
			// The counter lets the receiver drop repeated packets. The payload is
			// type:counter:combo:enemyHp:playerHp:, and the receiver reads the last two the other
			// way round, as its own HP and its opponent's.
			sendCounter ++;
			// Retries every 20 ms until sendUDPData accepts the message, which happens once the
			// previous send has cleared connectingFlag.
			while (!sendUDPData(sendType+":"+sendCounter+":"+combo+":"+enemyHp+":"+playerHp+":")) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) { }
			}
		}
	};

	private Runnable runnableAddDrops = new Runnable() {
		@Override
		public void run() {
			addDrops();
		}
	};

	private Runnable runnableShowCombo = new Runnable() {
		@Override
		public void run() {
			// Reveals combo number comboStart + 1: its marked cells are redrawn with the mark
			// value, the label is placed one third of a drop below the second marked cell found,
			// and the effect pitch rises per combo (0.67 + 0.091 × n, so 0.761 for combo 1 and
			// about 1.034 for combo 4).
			if(!finish){
				int viewCombo = 0;
				int topMargin = 0;
				int leftMargin = 0;
				for(int i = row - 1; i > -1; i--){
					for(int j = 0; j < col; j++){
						int state = delete[i][j];
						if(state == comboStart + 100){
							mSurfaceView.setDrop(i, j, state);
							viewCombo++;
							if(viewCombo == 2){
								topMargin = (dropWidth * i) + (int) (dropWidth / 3.0f);
								leftMargin = dropWidth * j;
							};
						}
					}
				}

				int currentCombo = comboStart + 1;
				float rate = (float) (0.67 + (currentCombo * 0.091));
				sound.startSe(R.raw.pzb_combo1, 1.0f, rate);
				paramsCombo.topMargin = topMargin;
				paramsCombo.leftMargin = leftMargin;
				textViewCombo.setLayoutParams(paramsCombo);
				textViewCombo.setText(currentCombo + resources.getString(R.string.player_combo));
				textViewCombo.startAnimation(animationCombo);
				mSurfaceView.setDeleteIndex(comboStart + 100);
				mSurfaceView.drawCanvas();
				// Advanced after each reveal so the next posted run shows the next combo.
				comboStart++;

				// ダメージ表示
				int enemyDamage = getEnemyDamage(currentCombo);
				TextView textViewEnemyDamage = (TextView)findViewById(R.id.textViewEnemyDamage);
				textViewEnemyDamage.setTextColor(0xff00ff99);
				textViewEnemyDamage.setTextSize(35);
				textViewEnemyDamage.setText(enemyDamage + "");
				textViewEnemyDamage.startAnimation(animationCombo);
			}
		}
	};

	private Runnable runnableCheckDelete = new Runnable() {
		@Override
		public void run() {
			checkDelete();
		}
	};

	/**
	 * Static with a weak reference, so queued timer messages do not keep a destroyed activity
	 * alive; it stops posting ticks once the activity has been collected.
	 */
	private static class TimerHandler extends Handler
	{
	    private WeakReference<PuzzleBattleActivity> reference;

	    private TimerHandler( PuzzleBattleActivity activity ) {
	        reference = new WeakReference<PuzzleBattleActivity>( activity );
	    }

		@Override
	    public void handleMessage( Message msg )
		{
			if( reference != null ){
		        PuzzleBattleActivity activity = reference.get();
		        if( activity != null ){
					// Each tick decrements the shared counter. While playing, a remote game sends
					// the time as a type-0 message and a CPU game attacks on multiples of 50.
					timeCounter -= 1;

					if(!activity.finish && timeCounter >= 0){
						if(!activity.cpu){
							activity.sendUDPData("0:"+timeCounter+":");
						}else{
							if(timeCounter % 50 == 0)
								activity.getPlayerDamage();
						}
						// プログレスバーを更新
						progressBarEnemyTime.setProgress(timeCounter);
					}else{
						// The first tick past 0 triggers time-up. After the game ends, a remote
						// game keeps sending its view of the enemy HP as type 10 every 100 ms
						// until the counter reaches -500; a CPU game stops ticking.
						if(!activity.finish && timeCounter == -1){
							activity.timeUp();
						}else if(timeCounter <= -500)
							return;
						if(activity.cpu){
							return;
						}
						activity.sendUDPData("10:"+activity.enemyHp+":");
					}
					// Posts with what = 0, the code startTimer and stopTimer remove.
					sendMessageDelayed(new Message(), 100);
		        }
			}
	    }
	}

	class loadImageAsync extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return Util.getImageBitmap(params[0]);
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null handler means onDestroy has run, so the result is dropped.
			if(mHandler == null) return;
			// Only a loaded image resets the clock and posts Ready after 1 s; a failed load leaves
			// the game waiting behind the lock.
			if(bitmap != null){
				alphaOut3.cancel();
				imageViewMainChar.setImageBitmap(bitmap);
				imageViewMainChar.startAnimation(alphaIn);
				timeCounter = timeCounterMax;
				progressBarEnemyTime.setProgress(timeCounter);
				mHandler.postDelayed(runnableGameStartReady, 1000);
			}
		}
	}

	class loadJsonAsync extends AsyncTask<String, Object, String> {
		@Override
		protected String doInBackground(String... params) {
			return Util.sendRequest(params[0]);
		}
		@Override
		protected void onPostExecute(String response) {
			if(mHandler == null) return;
			// A failed request is retried at once for the same side, the player or enemy depending
			// on the player flag, with no limit.
			if(response == null){
				int i = (player) ? playerId : enemyId;
				loadJson( statusUrl + i );
			}else{
				parseJson(response);
			}
		}
	}




	//以下、ネットワーク接続用
	static final String IP_DATA_URI = "http://battle-server.example/test_battle/get_ip.php";
	static final String DELETE_URI = "http://battle-server.example/test_battle/delete_data.php";

	public String sendIP;
	public String enemyGlobalIP;
	public String enemyLocalIP;
	public int enemyPort;
	public String playerGlobalIP;
	public String playerLocalIP;
	public int playerPort;
	/**
	 * sendUDPData sets connectingFlag and only setConnectingFlag clears it, so it serializes
	 * sends.
	 */
	public volatile boolean connectingFlag = false;
	public volatile boolean resvingFlag = false;
	private Localhost mLocalHost;
	private ConnectUDP mConnectUDP;
	private Thread mConnetionThread;
	private volatile boolean mConnectDone;
	public int sendType = 1;
	public int sendCounter = 0;
	/**
	 * Message counters already handled, used to ignore repeated packets.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Boolean> receivedData = new HashMap<Integer, Boolean>();


	public void startConnection(){

		// 接続スレッド
		Runnable connetionRunner = new Runnable() {
			@Override
			public void run() {
				// Runs on its own thread: registers this player's local address with the relay,
				// then polls for the opponent's address.
				mLocalHost = new Localhost(PuzzleBattleActivity.this);
				try {
					playerLocalIP = mLocalHost.getIPAddress();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mConnectUDP = new ConnectUDP(PuzzleBattleActivity.this);
				String sendText = playerId + "," + playerLocalIP + ",";
				String sendIp = ExApplication.serverIp("203.0.113.17");
				int sendPort = 55555;
				int connectKind = -1;
				mConnectUDP.sendData(sendText, sendIp, sendPort, playerPort, connectKind);

		        // 相手のIPを取得できるまで再試行する
		        enemyGlobalIP = null;
		        int nn = 0;
		        // Up to 19 polls, each after ten 50 ms sleeps, so about 9.5 s before giving up.
		        while (++nn < 20 && (enemyGlobalIP == null || enemyGlobalIP.equals(""))) {
		            for (int i = 0; i < 10; i++) {
		                try {
		                    Thread.sleep(50);
		                } catch (Exception e) {
		                }
		            }
		            getIPData();    // get connected player's ip address
		        }

		        if(enemyGlobalIP == null || enemyGlobalIP.equals("")){
		        	onGetEnemyIPFail();
		        }else{
		        	onGetEnemyIPDone();
		        }
			}
		};
		// スレッドを実行
		mConnetionThread = new Thread(connetionRunner);
		mConnetionThread.start();
	}

	/**
	 * Expects colon-separated fields: "ok", a slash-separated value whose second part is the
	 * enemy's global address, enemy port, player port, the enemy's local address (first
	 * space-separated word), and optionally a slash-separated value holding the player's global
	 * address.
	 */
	private void getIPData(){
		String url = IP_DATA_URI + "?eid=" + enemyId + "&cid=" + playerId;
		String response = Util.sendRequest(url);
		if(response == null)
			return;
		String[] params = response.split(":");
		if(params[0].equals("ok")){
			String[] temp = params[1].split("/");
			enemyGlobalIP = temp[1];
			enemyPort = Integer.parseInt(params[2]);
			playerPort = Integer.parseInt(params[3]);
			enemyLocalIP = params[4].split(" ")[0];
			if(params.length >= 6){
				playerGlobalIP = params[5].split("/")[1];
			}
		}
	}

	private void onGetEnemyIPDone(){
		// 同じグローバルIPならローカルIPで送信する
		sendIP = (enemyGlobalIP.equals(playerGlobalIP)) ? enemyLocalIP : enemyGlobalIP;
	}

	private void onGetEnemyIPFail(){
		// Falls back to a CPU opponent and restarts the status chain with the player's id.
		stopTimer();
		enemyId = -1;
		cpu = true;
		loadJson(statusUrl + playerId);
	}

	@Override
	public void setConnectingFlag(boolean flag){
		connectingFlag = flag;
	}

	@Override
	public void onConnectResult(String text, int result, byte[] data){
	}

	@Override
	public void onConnectDone() {
		mConnectDone = true;
		connectError = 0;
	}

	@Override
	public void onConnectFail() {
		// Failures count only during play; reaching 5 in a row (without an onConnectDone reset)
		// shows the error dialog once, since the count stops matching after 5.
		if(!finish){
			mConnectDone = false;
			connectError++;
			if(connectError == 5)
				mHandler.postDelayed(runnableConnectError, 0);
		}
	}

	/**
	 * Returns false without sending while a previous send is still in flight; callers that must
	 * deliver retry.
	 */
	public boolean sendUDPData(String sendData){
		boolean result = false;
		if (!connectingFlag) {
			connectingFlag = true;
			mConnectUDP = new ConnectUDP(this);
			mConnectUDP.sendData(sendData, sendIP, enemyPort, playerPort, 0);
			result = true;
        }
		return result;
	}

	private Runnable runnablePlayerDamageUDP = new Runnable() {
		@Override
		public void run() {
			playerDamage();
			showPlayerDamage(true);
		}
	};

	private Runnable runnableEnemyHeal = new Runnable() {
		@Override
		public void run() {
			enemyHeal();
		}
	};

	private Runnable runnablePlayerFend = new Runnable() {
		@Override
		public void run() {
			showPlayerFend();
		}
	};


	//UDPを受信する
	@Override
	public void ReceiveMain(String receiveData) {

		if (receiveData == null || receiveData.equals(""))
			return;
		String[] receiveDataGet = receiveData.split(":");
		//0:エネミーの現在時間 : timeCounterNew
		//1:ダメージ          : sendCounter, combo, enemyHpNew, playerHpNew
		//2:ノーダメージ        : sendCounter, combo, enemyHpNew, playerHpNew
		//10:エネミーHP        : enemyHpNew
		int type = Integer.parseInt(receiveDataGet[0]);
		switch (type) {
			case 0:
				int _timeCounter = Integer.parseInt(receiveDataGet[1]);
				// Both clocks settle on the lower of the two counters.
				timeCounter = (timeCounter > _timeCounter) ? _timeCounter : timeCounter;
				break;
			case 1:
			case 2:
				int _sendCounter = Integer.parseInt(receiveDataGet[1]);
				// The first arrival of each sender counter is applied, and later copies are
				// ignored.
				if (!receivedData.containsKey(_sendCounter)) {
					// sendCounterが重複しているデータは無視
					receivedData.put(_sendCounter, true);

					comboEnemy = Integer.parseInt(receiveDataGet[2]);
					int _playerHp = Integer.parseInt(receiveDataGet[3]);
					int _enemyHp = Integer.parseInt(receiveDataGet[4]);

					// Damage is the drop in this player's HP as the sender sees it, and heal the
					// rise in the opponent's HP. Own HP 300, reported 260: damage 40.
					playerDamage = playerHp - _playerHp;
					enemyHeal = _enemyHp - enemyHp;

					if(playerDamage > 0){
						mHandler.postDelayed(runnablePlayerDamageUDP, 0);
					}else if(type == 2){
				        // エネミーの攻撃回避
						mHandler.postDelayed(runnablePlayerFend, 0);
					}

					// エネミーの回復処理
					if(enemyHeal > 0)
						mHandler.postDelayed(runnableEnemyHeal, 100);
				}
				break;
			case 10:
				// The opponent reporting this player's HP at 0 or below forces a full-HP hit,
				// ending the game with a shown enemy combo of 3.
				if(!finish){
					int _playerHp = Integer.parseInt(receiveDataGet[1]);
					if(_playerHp <= 0){
						// プレイヤーの負け処理
						comboEnemy = 3;
						playerDamage = playerHpMax;
						mHandler.postDelayed(runnablePlayerDamageUDP, 0);
					}
				}
				break;
			default:
				break;
		}
	}

	public void deleteConnection(int id, int port){
		String url = DELETE_URI + "?cid=" + id + "&port_num=" + port;
		Util.sendRequest(url);
	}

	/**
	 * Writes the addresses and ports in use into the enemy status text view.
	 */
	public void showIP(){
		String text = "enemyGlobalIP:"+enemyGlobalIP+"\n";
		text += "enemyLocalIP :"+enemyLocalIP+"\n";
		text += "enemyPort    :"+enemyPort+"\n";
		text += "playerGlobalIP:"+playerGlobalIP+"\n";
		text += "playerLocalIP :"+playerLocalIP+"\n";
		text += "playerPort    :"+playerPort;
		TextView textViewEnemyLv = (TextView)findViewById(R.id.textViewEnemyLv);
		textViewEnemyLv.setText(text);

	}


	private Runnable runnableConnectError = new Runnable() {
		@Override
		public void run() {
			showDialogConnectError();
		}
	};

	public void showDialogConnectError(){
		// Ends the game once. The dialog cannot be cancelled, and its only button records the
		// result as a win.
		if(!finish){
			finish = true;
			stopTimer();

		    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(resources.getString(R.string.connect_error_title));
			dlgBuilder.setMessage(resources.getString(R.string.connect_error_message));
			dlgBuilder.setCancelable(false);
			dlgBuilder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					showGameOver(1, true);
				}
			});

		    dlgBuilder.show();
		}
	}

	public void startTimer(){
		// Removing pending ticks first keeps a single tick chain running even if startTimer is
		// called again.
		timerHandler.removeMessages(0);
		timerHandler.sendEmptyMessage(0);
	}

	public void stopTimer(){
		timerHandler.removeMessages(0);
	}

}
