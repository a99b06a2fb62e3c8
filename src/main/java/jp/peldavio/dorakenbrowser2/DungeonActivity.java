/*
 * Runs a timed walk through a 20×20 tile dungeon: per-customer floor settings are downloaded, then
 * a random area's collision grid and images, which are drawn as a scrolling 8×10-tile window on a
 * SurfaceView. Loading chains loadJsonDungeon, parseJsonDungeon, loadJsonDungeonPost, loadJsonMap,
 * changeArea on a worker thread and then loadJsonMapPost. Buttons, taps and flings drive
 * moveHandler, a self-reposting loop that takes one step per message and reacts to walls, chests,
 * stairs, holes, edges and encounters. A countdown runs while walking and steps the light filter
 * down. Each ending uploads an encoded result, shows a summary and returns to the main screen.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the touch and gesture callbacks itself: onTouch forwards MainView's events to
 * gestureDetector, which calls back onDown, onSingleTapUp and onFling here.
 */
public class DungeonActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/* Config */
	boolean debug = false;

	/* Contant */
	static int tipSizePx = 42;							//base_*.png chip size (原寸)
	/**
	 * Sizes marked 原寸 are in source-image pixels. With 42 px tiles the map is 840 px square and
	 * the window is 336×420 px, which is 8 by 10 tiles.
	 */
	static int mapSizePx = tipSizePx * 20;				//map image size (原寸)
	static int canvasWidthPx = tipSizePx * 8;			//surface width (原寸)
	static int canvasHeightPx = tipSizePx * 10;			//surface height (原寸)
	/**
	 * Largest viewport origins in source pixels: 840 − 336 = 504 across and 840 − 420 = 420 down.
	 * The move methods never scroll past them.
	 */
	static int canvasLeftMax = mapSizePx - canvasWidthPx;
	static int canvasTopMax = mapSizePx - canvasHeightPx;
	/**
	 * These three are static, but onCreate overwrites them from the display width, so the values
	 * belong to the class rather than to one activity instance.
	 */
	static int charMovePx = 6;							//character speed (Canvas Drawing Size)
	static int canvasMovePx = 3;						//画面1回のスクロールpx
	static int handlerInterval = 15;					//character speed (Millisecond)
	int tipSize;										//ディスプレイに合わせたタイルの大きさ
	int displayWidth;
	int displayHeight;
	int mapSize;
	int canvasWidth;
	int canvasHeight;
	/**
	 * Viewport origin inside the map, in source pixels, within 0..canvasLeftMax and
	 * 0..canvasTopMax. move() cuts its source rectangle from here.
	 */
	int canvasLeft = 0;
	int canvasTop = 0;
	/**
	 * Character position on the surface, in display pixels, within 0..charLeftMax and
	 * 0..charTopMax. checkMove converts it with pxScale when it needs a tile.
	 */
	int charLeft = 0;
	int charTop = 0;
	int charLeftMax = 0;
	int charTopMax = 0;
	/**
	 * Source pixels per display pixel, 420 / canvasHeight. For example, a 720 px wide display
	 * gives tipSize 90, canvasHeight 900 and pxScale about 0.467, so one 90 px tile maps back to
	 * 42.
	 */
	float pxScale;
	int hitSize;										//当たり判定の余白
	ProgressDialog progressDialog;

	/* View*/
	MainView mainView = null;
	/**
	 * Whole-surface destination for every layer drawn in move(). charDst is the character's
	 * tile-sized box in display pixels and is rebuilt by setCharRect.
	 */
	Rect dst;
	Rect charDst;
	GestureDetector gestureDetector;

	/* Struct*/
	Class<?> className;

	/* Bitmap */
	Bitmap baseBitmap, fgBitmap, filterBitmap, charBitmap, treasureBitmap, layerBitmap;
	/**
	 * Draws onto layerBitmap, the 840 px overlay that holds chest sprites with the foreground
	 * image stamped over them. parseMapJson recreates it for each parsed area.
	 */
	Canvas layerCanvas;

	/* Map */
	int[][] matrix = new int[20][20];
	/**
	 * Target direction and positions staged by the move methods when the character walks off an
	 * edge. changeAreaCheck copies them into the live fields only if the player agrees, so
	 * declining leaves the character where it stood.
	 */
	int changeAreaDirection2 = 0;
	int charTop2 = 0, charLeft2 = 0, canvasTop2 = 0, canvasLeft2 = 0;
	/**
	 * Window into filterBitmap, set by setFilterSrc so that the light follows the character.
	 */
	Rect filterSrc;
	/**
	 * Current frame cut from the 42 px character sheet. treasureSrc1 and treasureSrc2 pick the
	 * closed and opened chest cells.
	 */
	Rect charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
	Rect treasureSrc1 = new Rect(0, 0, tipSizePx, tipSizePx);
	Rect treasureSrc2 = new Rect(tipSizePx, 0, tipSizePx * 2, tipSizePx);
	/**
	 * Area number currently loaded. It is 0 before the first load, so changeArea's skip-same check
	 * excludes nothing on the first call.
	 */
	int mapArea = 0;
	/**
	 * Edge used to enter the current area: 0 for a fresh floor, 1 up, 2 down, 3 left, 4 right.
	 * parseMapJson picks its start tile from this value, and the move methods refuse to leave
	 * through the edge the character came in by.
	 */
	int changeAreaDirection = 0;
	/**
	 * 1 up, 2 down, 3 left, 4 right, as set by the move methods. setCharRect uses it to select the
	 * block of sprite cells.
	 */
	int charDirection = 2;
	/**
	 * Walk frame 1..4, advanced every seventh handler tick. The value 0 is passed through briefly
	 * and matches no sprite case.
	 */
	int charMotion = 1;
	/**
	 * Tick counter in moveHandler, cycling through 0..6.
	 */
	int handlerCount = 0;

	/* Treasure */
	int treasure_percent = 30;
	int treasure_max = 3;		//獲得する宝箱の最大数
	int blackhole_percent = 0;	//穴に落ちる確率

	/* State */
	int alltime = 130;
	int firesize = 16;
	int timeState = 0;			//0:停止中 1:移動中
	int enemy_percent = 7;		//遭遇する確率
	int battle_max = 3;			//遭遇する最大数

	/* その他 */
	int mimic = 0;				//ミミックに遭遇
	int battle = 0;				//遭遇した回数
	int occupation_no = 0;		//職業
	int allExp = 0;
	int allGold = 0;
	/**
	 * exp_max and gold_max cap the totals that are shown and sent.
	 */
	int exp_max = 0;
	int gold_max = 0;
	/**
	 * Seconds of walking between light-level drops, computed in loadJsonDungeonPost as alltime /
	 * firesize.
	 */
	int fireInterval = 9;
	String char_num = "1-1";

	/* Layout */
	LinearLayout linearLayoutDungeonEffect = null;
	TextView textViewDungeonBasement = null;
	AnimationDrawable loading;

	/* Locale */
	int configLang;
	String lang;
	Context context;
	Resources resources;

	/* Json */
	int basement = 1;
	/**
	 * Per-floor chest settings filled from treasure_max1..10 and treasure_percent1..10. Floor n
	 * reads index n, and floors from 10 down all share index 10.
	 */
	int[] treasureMax = new int[11];
	int[] treasurePercent = new int[11];
	int[] itemsPercent = new int[4];
	/**
	 * Maps each defeated enemy name to its count; the result dialog lists these.
	 */
	HashMap<String, Integer> enemies = new HashMap<String, Integer>();

	/* Gesture */
	private int gestureX = 0;
	private int gestureY = 0;

	/* Animation */
	AlphaAnimation battleAlphaStart = null;
	AlphaAnimation battleAlphaEnd = null;

	/* Sound,  */
	SoundLite sound;
	boolean flagSe = true;

	/**
	 * Base for the per-customer dungeon and battle JSON addresses built in onCreate.
	 */
	String jsonDir = "http://game-server.example/member/dan3/data/";
	String jsonUrlDungeon = "";
	String jsonUrlBattle = "";
	/**
	 * Set to 1 while a dialog, battle or area change is in progress. The move*Click handlers
	 * ignore input while it is 1.
	 */
	int moveLock = 0;
	/**
	 * Outcome code sent to the server. 1 goes to the clear page; 2 is set by a hole, 3 by the
	 * timer, 4 and 5 by lost battles (5 against a mimic), and 6 by an empty chest.
	 */
	int result = 0;
	int gameId = 0;
	String customerId;
	/**
	 * sendResult and dismissDialog form a handshake: whichever comes second, the upload finishing
	 * or the summary dialog closing, calls finishActivity.
	 */
	boolean sendResult = false;
	/**
	 * True while the battle screen is being opened, so that onPause does not finish this activity.
	 */
	boolean startBattle = false;
	boolean dismissDialog = false;
	String rewriteJsonUrl = "http://game-server.example/member/dan3/battle_json.php";
	String gameOverUrl = "gameover.php";
	String gameClearUrl = "gameclear.php";
	/**
	 * Page path handed back to the main screen. sendResultAsync replaces it with the value built
	 * by sendRequest.
	 */
	String backUrl = gameOverUrl;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.sendAnalyticsClass(getApplication(), this.getLocalClassName());

		/* Activity */
		context = getApplicationContext();
		resources = getResources();

		/* Intent */
		Intent intent = getIntent();
		// Tutorial mode only changes which main screen finishActivity returns to.
		boolean tutorial = intent.getBooleanExtra("tutorial", false);
		customerId = intent.getStringExtra("customerId");
		configLang = intent.getIntExtra("configLang", 0);
		lang = Util.setLocale(context, configLang);

		/* Shared Preferences */
		SharedPreferences prefFrame = getSharedPreferences("frame", 0);
		// All on-screen geometry below is derived from displayWidth.
		displayWidth = prefFrame.getInt("displayWidth", 0);
		displayHeight = prefFrame.getInt("displayHeight", 0);
		int loadingHeight = prefFrame.getInt("loadingHeight", 0);

		/* Layout */
		setContentView(R.layout.activity_dungeon);
		textViewDungeonBasement = (TextView) findViewById(R.id.textViewDungeonBasement);
		linearLayoutDungeonEffect = (LinearLayout) findViewById(R.id.linearLayoutDungeonEffect);
		ImageView imageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
		// Square spinner sized from the stored loading height. The animation keeps running until
		// loadJsonMapPost stops it.
		LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);
		loading = (AnimationDrawable) imageViewLoading.getBackground();
		loading.start();

		/* Json Url */
		rewriteJsonUrl += "?lang=" + lang;
		// Both files are keyed by customerId. The battle address is later passed to the battle
		// screen.
		jsonUrlDungeon = jsonDir + "dan/dan" + customerId + ".json";
		jsonUrlBattle = jsonDir + "battle/battle" + customerId + ".json";

		/* Display Setting */
		tipSize = displayWidth / 8;
		// Eight tiles fill the width. On a 720 px display tipSize is 90, the map is 1800, the
		// surface is 720 by 900, and the character starts at (360, 450), the centre tile.
		mapSize = tipSize * 20;
		canvasWidth = tipSize * 8;
		canvasHeight = tipSize * 10;
		charLeft = tipSize * 4;	//中央
		charTop = tipSize * 5;	//中央		
		charLeftMax = canvasWidth - tipSize;
		charTopMax = canvasHeight - tipSize;
		pxScale = 420f / (float)canvasHeight;	//原寸サイズに合わせる
		// Speed tiers: under 720 px the character steps 3 px every 9 ms; from 1080 px it steps 7
		// px every 1 ms; in between, the defaults of 6 px every 15 ms stay. Scrolling moves
		// canvasMovePx source pixels per tick.
		if(displayWidth < 720){
			charMovePx = 3;
			canvasMovePx = 2;
			handlerInterval = 9;
		}else if(displayWidth >= 1080){
			charMovePx = 7;
			canvasMovePx = 2;
			handlerInterval = 1;
		}
		// Collision probes sit this far inside the character's edges, for example 24 px at the
		// default step, so only the middle part of the leading side is tested.
		hitSize = charMovePx * 4;
		dst = new Rect(0, 0, canvasWidth, canvasHeight);
		gestureDetector = new GestureDetector(this, this);

		/* Animation */
		battleAlphaStart = new AlphaAnimation(0.0f, 0.8f);
		// Each flash half lasts 250 ms, matching the 250 ms spacing used in startBattle.
		battleAlphaStart.setDuration(250);
		battleAlphaEnd = new AlphaAnimation(0.8f, 0.0f);
		battleAlphaEnd.setDuration(250);

		/* Sound */
		SharedPreferences pref = getSharedPreferences("config", 0);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		boolean classicCheck = pref.getBoolean("classicCheck", false);
		// Preloads the effects used later: se11 on dialog dismissal and stop clicks, se13 for an
		// item chest, se16 when a battle starts, se108 when a step is refused.
		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.se13);
		sound.loadSe(R.raw.se16);
		sound.loadSe(R.raw.se108);

		/* ModeCheck */
		if(tutorial){
			// className is where finishActivity sends the player, chosen from the tutorial flag
			// and the classic-layout setting.
			className = (classicCheck) ? UI1TutorialActivity.class : UI2TutorialActivity.class;
		}else{
			className = (classicCheck) ? UI1MainActivity.class : UI2MainActivity.class;
		}

		// Everything else waits for this download; see loadJsonDungeonAsync.
		loadJsonDungeon();
	}

	public void loadJsonDungeon(){
		// Starts the download. Retries come back here from onPostExecute until the JSON arrives.
		new loadJsonDungeonAsync().execute();
	}

	public void parseJsonDungeon(String jsonData) {
		try {
			JSONObject jsonObject1 = new JSONObject(jsonData);
			// The response's content member is itself a JSON string, so it is parsed a second
			// time.
			JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("content"));
			// Keys are read in order. A missing key throws JSONException, which leaves the earlier
			// fields set and the later ones at their defaults.
			battle_max = jsonObject2.getInt("battle_max");
			enemy_percent = jsonObject2.getInt("enemy_percent");
			alltime = jsonObject2.getInt("alltime");
			world = jsonObject2.getInt("world");
			area_max = jsonObject2.getInt("area_max");
			blackhole_percent = jsonObject2.getInt("blackhole_percent");
			occupation_no = jsonObject2.getInt("occupation_no");
			exp_max = jsonObject2.getInt("exp_max");
			gold_max = jsonObject2.getInt("gold_max");
			gameId = jsonObject2.getInt("game_id");
			treasureMax[1] = jsonObject2.getInt("treasure_max1");
			treasureMax[2] = jsonObject2.getInt("treasure_max2");
			treasureMax[3] = jsonObject2.getInt("treasure_max3");
			treasureMax[4] = jsonObject2.getInt("treasure_max4");
			treasureMax[5] = jsonObject2.getInt("treasure_max5");
			treasureMax[6] = jsonObject2.getInt("treasure_max6");
			treasureMax[7] = jsonObject2.getInt("treasure_max7");
			treasureMax[8] = jsonObject2.getInt("treasure_max8");
			treasureMax[9] = jsonObject2.getInt("treasure_max9");
			treasureMax[10] = jsonObject2.getInt("treasure_max10");
			treasurePercent[1] = jsonObject2.getInt("treasure_percent1");
			treasurePercent[2] = jsonObject2.getInt("treasure_percent2");
			treasurePercent[3] = jsonObject2.getInt("treasure_percent3");
			treasurePercent[4] = jsonObject2.getInt("treasure_percent4");
			treasurePercent[5] = jsonObject2.getInt("treasure_percent5");
			treasurePercent[6] = jsonObject2.getInt("treasure_percent6");
			treasurePercent[7] = jsonObject2.getInt("treasure_percent7");
			treasurePercent[8] = jsonObject2.getInt("treasure_percent8");
			treasurePercent[9] = jsonObject2.getInt("treasure_percent9");
			treasurePercent[10] = jsonObject2.getInt("treasure_percent10");
			// Cumulative chances used by getItem, in the order item, empty, mimic.
			itemsPercent[0] = jsonObject2.getInt("pitem1");
			itemsPercent[1] = jsonObject2.getInt("pempty");
			itemsPercent[2] = jsonObject2.getInt("pmimic");
			// getGameCharRes uses this to choose the character sheet.
			char_num = jsonObject2.getString("char_num");
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public void loadJsonDungeonPost(){
		// Needs char_num from parseJsonDungeon, so this must run after it.
		charBitmap = BitmapFactory.decodeResource(getResources(), getGameCharRes(char_num));
		treasureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.game_treasure);
		// The run starts at cloud level 15; timeHandler swaps in lower levels as time passes.
		filterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dungeon_cloud_lv15);
		// basement is 1 here, so floor 1's chest settings apply.
		treasure_max = treasureMax[basement];
		treasure_percent = treasurePercent[basement];
		// For example, alltime 130 and firesize 16 give 8, so the light drops once every 8 seconds
		// of walking. alltime needs to be at least firesize, because timeHandler takes alltime %
		// fireInterval.
		fireInterval = alltime / firesize;
		loadJsonMap();
	}

	public void loadJsonMap(){
		// Shows the spinner over the surface while changeArea runs on a worker thread.
		loading.start();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
		new loadJsonMapAsync().execute();
	}

	public void loadJsonMapPost(){
		// The first load creates the surface, whose surfaceCreated starts the draw loop. Later
		// loads only resume movement through changeAreaPost.
		if(mainView == null){
			setMainView();
		}else{
			changeAreaPost();
		}
		loading.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the draw loop and the timer before references are dropped, so no queued message
		// touches cleared fields.
		if(mainView != null){
			mainView.stopHandler();
			mainView.setOnTouchListener(null);
		}
		if(timeHandler != null) timeHandler.removeMessages(1);
		if(sound != null){
			sound.stopBgm();
			sound.finish();
		}

		/* Memory Leak (Bitmap)*/
		gestureDetector = null;
		linearLayoutDungeonEffect = null;
		textViewDungeonBasement = null;
		baseBitmap = null;
		charBitmap = null;
		fgBitmap = null;
		treasureBitmap = null;
		filterBitmap = null;
		layerBitmap = null;
		layerCanvas = null;

		mainView = null;
		timeHandler = null;
		sound = null;
		loading = null;
		context = null;
		resources = null;
		// Explicit finalization and collection after the bitmap references are dropped.
		System.runFinalization();
		System.gc();
	}

	@Override
	public void onNewIntent(Intent intent){
		Log.i("Dungeon.java", "onNewIntent");
		// Runs when the battle screen comes back with its outcome in extras. result 1 is a win, 2
		// is a loss, and anything else continues the walk.
		sound.startBgm(6, 1.0f);
		boolean end = false;
		int battleResult = intent.getIntExtra("result", 0);
		if(battleResult == 1){
			allExp += intent.getIntExtra("exp", 0);
			allGold += intent.getIntExtra("gold", 0);
			String key;
			// A mimic win is tallied under the fixed mimic name instead of the enemy name sent
			// back.
			if(mimic == 1){
				key = resources.getString(R.string.field_item_name7);
			}else{
				key = intent.getStringExtra("enemy_name");
			}
			// The first win against a name stores 1; later wins add 1.
			int count = (enemies.containsKey(key)) ? enemies.get(key) + 1 : 1;
			enemies.put(key, count);
			// Beating a mimic ends the run as result 1; other wins keep exploring.
			if(mimic == 1){
				result = 1;
				end = true;
			}
		}else if(battleResult == 2){
			// A lost battle ends the run with 5 against a mimic and 4 otherwise.
			result = (mimic == 1) ? 5 : 4;
			end = true;
		}
		// Ending starts the upload and the summary together; the sendResult/dismissDialog
		// handshake decides which one finishes the activity.
		if(end){
			sendResult();
			showResultMessage();
		}else{
			// Continuing: notify the server, clear the mimic flag and unlock input. The loop that
			// surfaceDestroyed stopped is restarted by surfaceCreated.
			rewriteJson();
			mimic = 0;
			moveLock = 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is swallowed: super is skipped for it, so the default finishing does not happen.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		sound.stopBgm();
		// Leaving for anything other than the battle screen ends the activity, so a run cannot sit
		// paused in the background.
		if(!startBattle){finish();}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sound.startBgm(6, 1.0f);
		// Clears the flag set by startBattle once this screen is in front again.
		startBattle = false;
	}

	/* ☆ Main View */
	private class MainView extends SurfaceView implements SurfaceHolder.Callback {

		SurfaceHolder surfaceHolder = getHolder();

		public MainView(Context context) {
			super(context);
			// Registers itself for surface callbacks; drawing only starts in surfaceCreated.
			surfaceHolder.addCallback(this);
			setFocusable(true);
			requestFocus();
		}

		/**
		 * Movement and draw loop on the UI thread. msg.what is a direction (1 up, 2 down, 3 left,
		 * 4 right) or 0 for an idle redraw. Each message moves one step, redraws and reposts the
		 * same code after handlerInterval ms. A chain ends when a move method returns false or
		 * when stopHandler removes its pending message. Callers starting a new direction clear the
		 * queue first.
		 */
		@SuppressLint("HandlerLeak")
		private Handler moveHandler = new Handler(){			
			@Override
			public void handleMessage(Message msg) {
				// Because the counter resets at 7, the frame advances once every seven ticks, on
				// the tick where the count becomes 1.
				handlerCount++;
				if(handlerCount == 7){
					handlerCount = 0;
				}else if(handlerCount == 1){
					charMotion++;
					if(charMotion == 5) charMotion = 0;
					// Encounters are rolled only while moving and only when the frame wraps to 0,
					// which is once per 35 ticks. r is 1..99, so enemy_percent 7 succeeds for r
					// from 1 to 6.
					if(msg.what != 0 && charMotion == 0){
						int r = new Random(System.currentTimeMillis()).nextInt(99) + 1;
						// battle counts encounters, and none start once it reaches battle_max.
						// moveStopClick swaps the walking chain for the idle one and pauses the
						// timer before the flash begins.
						if(r < enemy_percent && battle != battle_max){
							moveLock = 1;
							battle++;
							moveStopClick(null);
							startBattle();
							return;
						}
					}
				}

				// An unknown code keeps check true, redraws, and continues as an idle chain, since
				// a new Message has what 0.
				boolean check = true;
				Message massage = new Message();
				switch(msg.what){
				case 1:
					check = moveUp();
					massage.what = 1;
					break;
				case 2:
					check = moveDown();
					massage.what = 2;
					break;
				case 3:
					check = moveLeft();
					massage.what = 3;
					break;
				case 4:
					check = moveRight();
					massage.what = 4;
					break;
				case 0:
					check = true;
					massage.what = 0;
					break;
				}
				// A refused step ends this chain. The bump sound is muted while flagSe is false,
				// which is the case while a dialog opened from checkMove is pending.
				if(!check){
					if(flagSe){
						sound.startSe(R.raw.se108, 1.0f);
					}
					return;
				}else{
					// Rebuild the sprite frame and the light window, then draw at the current
					// viewport.
					setCharRect();
					setFilterSrc();					
					move(canvasLeft, canvasTop);
					sendMessageDelayed(massage, handlerInterval);
				}
			}
		};

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i("Dungeon.java", "surfaceChanged()");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i("Dungeon.java", "surfaceCreated()");
			// Starts the idle loop, which keeps redrawing so the first frame and later state
			// changes appear.
			mainView.moveHandler.sendEmptyMessage(0);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i("Dungeon.java", "surfaceDestroyed()");
			// Nothing can be drawn without the surface, so every chain is cancelled.
			stopHandler();
		}

		public void move(int left, int top) {
			try {
				// Layer order: base map, then the character, then the layer (chests under the
				// foreground, both over the character), then the light filter on top.
				Canvas canvas = surfaceHolder.lockCanvas();
				// Base and layer share this window because both are addressed in map source
				// pixels. The filter uses its own window.
				Rect src = new Rect(left, top,
						left + canvasWidthPx,
						top + canvasHeightPx);
				if(baseBitmap != null){
					canvas.drawBitmap(baseBitmap, src, dst, null);
				}
				canvas.drawBitmap(charBitmap, charSrc, charDst, null);
				if(layerBitmap != null){
					canvas.drawBitmap(layerBitmap, src, dst, null);
				}
				if(filterBitmap != null){
					canvas.drawBitmap(filterBitmap, filterSrc, dst, null);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				// Errors, such as a null canvas when the surface is gone, are printed and the
				// frame is skipped.
				e.printStackTrace();
			}
		}

		/**
		 * Maps one probe point to a tile and applies that tile's effect, returning false when the
		 * step must not happen. chL/chT are display pixels and cvL/cvT the viewport origin in
		 * source pixels, so the tile is (cv + ch·pxScale) / 42. Codes handled: 8 chest, 1 wall, 10
		 * stairs, 11 hole; every other value is walkable.
		 */
		public boolean checkMove(int chL, int chT, int cvL, int cvT) {
			/* キャラの座標がタイル内のどの位置にいるか判定 */
			int x, y;
			// A probe at the far edge can land exactly on source pixel 840, one past the last
			// tile, hence the clamps to 19. For example, chL = canvasWidth with canvasLeft 504
			// gives (504 + 336) / 42 = 20, which becomes 19.
			if(chL == charLeftMax){
				x = 19;
			}else{
				// For example, on a 720 px display with canvasLeft 0, probe chL 384 gives 384 ×
				// 0.467 ≈ 179, which is tile 4.
				x = (int) ((cvL + pxScale * chL) / tipSizePx);
				if(x >= 20) x = 19;
			}
			if(chT == charTopMax){
				y = 19;
			}else{
				y = (int) ((cvT + pxScale * chT) / tipSizePx);
				if(y >= 20) y = 19;
			}

			// Chest: stop walking, draw the opened chest into the layer, restamp the foreground
			// over it, and turn the tile into a wall so it cannot be opened twice.
			if(matrix[y][x] == 8){
				/* Treasure */
				moveStopClick(null);
				Rect dst = new Rect(
						tipSizePx * x,
						tipSizePx * y,
						tipSizePx * (x + 1),
						tipSizePx * (y + 1));
				layerCanvas.drawBitmap(treasureBitmap, treasureSrc2, dst, null);
				layerCanvas.drawBitmap(fgBitmap, 0f, 0f, null);
				matrix[y][x] = 1;

				// getItem result: 1 means empty (result 6), 2 means a mimic (battle after the
				// dialog), and anything else means an item (result 1).
				int item = getItem();
				if(item == 1){
					result = 6;
					showTreasureMessage(resources.getString(R.string.field_treasure_message1));
				}else if(item == 2){
					mimic = 1;
					showTreasureMessage(resources.getString(R.string.field_treasure_message2));
				}else{
					sound.startSe(R.raw.se13, 1.0f);
					result = 1;
					showTreasureMessage(resources.getString(R.string.dungeon_treasure_message1));
				}

				// The flow continues when showTreasureMessage's dialog is dismissed.
				return false;
			}else if(matrix[y][x] == 1){
				/* Wall */
				moveStop1();
				// moveStop1 ends the walking chain but leaves the timer running; moveHandler then
				// plays the bump sound.
				return false;
			}else if(matrix[y][x] == 10){
				/* Stairs */
				changeBasementCheck();
				// Stairs ask whether to descend; the dialog's buttons either resume or reload.
				return false;
			}else if(matrix[y][x] == 11){
				/* BlackHole */
				int r = new Random(System.currentTimeMillis()).nextInt(99) + 1;
				// The character falls in with chance blackhole_percent (r is 1..99). The loops
				// stop with no idle chain, the sprite becomes the hole image, and the tile turns
				// to 1. The forced draw shows the final frame before the end message.
				if(r <= blackhole_percent){
					moveStop2();
					charBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blackhole);
					charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
					matrix[y][x] = 1;
					move(canvasLeft, canvasTop);
					result = 2;
					showTreasureMessage(resources.getString(R.string.dungeon_treasure_message2));
					return false;
				}else{
					// A hole the character does not fall into is walkable.
					return true;
				}
			}
			return true;
		}

		/**
		 * Clears all queued codes 0..4, so no chain survives.
		 */
		public void stopHandler() {
			moveHandler.removeMessages(0);
			moveHandler.removeMessages(1);
			moveHandler.removeMessages(2);
			moveHandler.removeMessages(3);
			moveHandler.removeMessages(4);
		}

		/**
		 * Picks the frame from a three-column sheet of 42 px cells, with four frames per direction
		 * in reading order: down is cells 0–3, up 4–7, right 8–11, left 12–15. For example, up
		 * frame 3 is cell 6, column 0 row 2. charMotion 0 matches no case and keeps the last
		 * frame.
		 */
		public void setCharRect() {
			switch(charDirection){
			case 1:
				switch(charMotion){
				case 1:
					charSrc = new Rect(		tipSizePx, 		tipSizePx, 		tipSizePx * 2, 	tipSizePx * 2);	break;
				case 2:
					charSrc = new Rect(tipSizePx * 2, 		tipSizePx, 		tipSizePx * 3, 	tipSizePx * 2);	break;
				case 3:
					charSrc = new Rect(0, 			tipSizePx * 2, 		tipSizePx, 		tipSizePx * 3);	break;
				case 4:
					charSrc = new Rect(		tipSizePx, 	tipSizePx * 2, 		tipSizePx * 2, 	tipSizePx * 3);	break;
				} break;
			case 2:
				switch(charMotion){
				case 1:
					charSrc = new Rect(0, 			0, 				tipSizePx, 		tipSizePx);		break;
				case 2:
					charSrc = new Rect(		tipSizePx, 0, 				tipSizePx * 2, 	tipSizePx);		break;
				case 3:
					charSrc = new Rect(tipSizePx * 2, 0, 				tipSizePx * 3, 	tipSizePx);		break;
				case 4:
					charSrc = new Rect(0, 			tipSizePx, 		tipSizePx, 		tipSizePx * 2);	break;
				} break;
			case 3:
				switch(charMotion){
				case 1:
					charSrc = new Rect(0, 			tipSizePx * 4, 	tipSizePx, 		tipSizePx * 5);	break;
				case 2:
					charSrc = new Rect(		tipSizePx, tipSizePx * 4, 	tipSizePx * 2, 	tipSizePx * 5);	break;
				case 3:
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 4, 	tipSizePx * 3, 	tipSizePx * 5);	break;
				case 4:
					charSrc = new Rect(0, 			tipSizePx * 5, 	tipSizePx, 		tipSizePx * 6);	break;
				} break;
			case 4:
				switch(charMotion){
				case 1:
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 2, 	tipSizePx * 3, 	tipSizePx * 3);	break;
				case 2:
					charSrc = new Rect(0, 			tipSizePx * 3, 	tipSizePx, 		tipSizePx * 4);	break;
				case 3:
					charSrc = new Rect(		tipSizePx, tipSizePx * 3, 	tipSizePx * 2, 	tipSizePx * 4);	break;
				case 4:
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 3, 	tipSizePx * 3, 	tipSizePx * 4);	break;
				} break;
			}
			// Destination box at the character's display position, one tile square.
			charDst = new Rect(
					charLeft, charTop,
					charLeft + tipSize,
					charTop + tipSize);
		}

		/**
		 * Places a 336×420 window on the filter image so the character's centre always lands on
		 * the image's point (480, 630): filterLeft + charLeft·pxScale + 21 = 480. At the start
		 * tile (charLeft·pxScale 168, charTop·pxScale 210) the window origin is (291, 399).
		 */
		public void setFilterSrc() {
			int filterTop = (int) (630f - (charTop * pxScale) - tipSizePx / 2);
			int filterLeft = (int) (480f - (charLeft * pxScale) - tipSizePx / 2);
			filterSrc = new Rect(
					filterLeft,
					filterTop,
					filterLeft + canvasWidthPx,
					filterTop + canvasHeightPx);
		}

		/**
		 * One upward step, tried in zones. Below the centre row the character moves; at the centre
		 * the viewport scrolls while the map allows; at the map's top the character walks on to
		 * the edge; at the edge an area change is offered. Two probes, hitSize inside the left and
		 * right ends of the top side, must both pass. Both always run, so a tile the first one
		 * changes (an opened chest becomes 1) may be seen as a wall by the second.
		 */
		public boolean moveUp() {
			charDirection = 1;
			// The character is still below the centre row (tipSize·5), so it moves, probing the
			// row its top would enter.
			if(charTop - charMovePx >= tipSize * 5){
				boolean b1 = checkMove(
						charLeft + hitSize,
						charTop - charMovePx,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft + tipSize - hitSize,
						charTop - charMovePx,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charTop -= charMovePx;
				}
			}else if(canvasTop - canvasMovePx >= 0){
				// Scroll case: the probes use the shifted viewport with the character unchanged.
				boolean b1 = checkMove(
						charLeft + hitSize,
						charTop,
						canvasLeft, canvasTop - canvasMovePx);
				boolean b2 = checkMove(
						charLeft + tipSize - hitSize,
						charTop,
						canvasLeft, canvasTop - canvasMovePx);
				if(!b1 || !b2){
					return false;
				}else{
					canvasTop -= canvasMovePx;
				}
			}else if(charTop - charMovePx >= 0){
				// The map top has been reached, so the character walks up towards 0.
				boolean b1 = checkMove(
						charLeft + hitSize,
						charTop - charMovePx,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft + tipSize - hitSize,
						charTop - charMovePx,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charTop -= charMovePx;
				}
			}else if(changeAreaDirection != 2){
				// At the top edge, unless the area was entered moving down: stage a landing on the
				// bottom row, horizontally centred, with the viewport at the bottom. parseMapJson
				// then aligns the column to tile 3 of the new map.
				changeAreaDirection2 = 1;
				charTop2 = charTopMax;
				charLeft2 = tipSize * 4;
				canvasTop2 = canvasTopMax;
				canvasLeft2 = canvasLeft;
				changeAreaCheck();
				return false;
			}
			// Also returns true when the edge exit is refused, so the chain keeps running without
			// moving.
			return true;
		}

		/**
		 * Mirror of moveUp. The probes use the bottom side, charTop + tipSize.
		 */
		public boolean moveDown() {
			charDirection = 2;
			// Above the centre row the character walks down until it reaches that row.
			if(charTop + charMovePx <= tipSize * 5){
				boolean b1 = checkMove(
						charLeft + hitSize,
						charTop + tipSize + charMovePx,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft + tipSize - hitSize,
						charTop + tipSize + charMovePx,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charTop += charMovePx;
				}
			}else if(canvasTop + canvasMovePx <= canvasTopMax){
				boolean b1 = checkMove(
						charLeft + hitSize,
						charTop + tipSize,
						canvasLeft, canvasTop + canvasMovePx);
				boolean b2 = checkMove(
						charLeft + tipSize - hitSize,
						charTop + tipSize,
						canvasLeft, canvasTop + canvasMovePx);
				if(!b1 || !b2){
					return false;
				}else{
					canvasTop += canvasMovePx;
				}
			}else if(charTop + charMovePx <= charTopMax){
				// The map bottom has been reached (canvasTop at 420), so the character walks on to
				// charTopMax.
				boolean b1 = checkMove(
						charLeft + hitSize,
						charTop + tipSize + charMovePx,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft + tipSize - hitSize,
						charTop + tipSize + charMovePx,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charTop += charMovePx;
				}
			}else if(changeAreaDirection != 1){
				// Leaving downward lands on row 0 of the next area with the viewport at the top,
				// and the column comes from its tile 2. This is refused if the area was entered
				// going up.
				changeAreaDirection2 = 2;
				charTop2 = 0;
				charLeft2 = tipSize * 4;
				canvasTop2 = 0;
				canvasLeft2 = canvasLeft;
				changeAreaCheck();
				return false;
			}
			return true;
		}

		/**
		 * Horizontal counterpart of moveUp, with the centre column at tipSize·4. The probes sit
		 * hitSize inside the top and bottom of the left side.
		 */
		public boolean moveLeft() {
			charDirection = 3;
			if(charLeft - charMovePx >= tipSize * 4){
				boolean b1 = checkMove(
						charLeft - charMovePx,
						charTop + hitSize,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft - charMovePx,
						charTop + tipSize - hitSize,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charLeft -= charMovePx;
				}
			}else if(canvasLeft - canvasMovePx >= 0){
				boolean b1 = checkMove(
						charLeft,
						charTop + hitSize,
						canvasLeft - canvasMovePx, canvasTop);
				boolean b2 = checkMove(
						charLeft,
						charTop + tipSize - hitSize,
						canvasLeft - canvasMovePx, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					canvasLeft -= canvasMovePx;
				}
			}else if(charLeft - charMovePx >= 0){
				boolean b1 = checkMove(
						charLeft - charMovePx,
						charTop + hitSize,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft - charMovePx,
						charTop + tipSize - hitSize,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charLeft -= charMovePx;
				}
			}else if(changeAreaDirection != 4){
				// Leaving left lands at charLeftMax with the viewport at canvasLeftMax on the
				// centre row, and parseMapJson picks the row from tile 7. This is refused if the
				// area was entered going right.
				changeAreaDirection2 = 3;
				charTop2 = tipSize * 5;
				charLeft2 = charLeftMax;
				canvasTop2 = canvasTop;
				canvasLeft2 = canvasLeftMax;
				changeAreaCheck();
				return false;
			}
			return true;
		}

		/**
		 * Mirror of moveLeft on the right side, charLeft + tipSize.
		 */
		public boolean moveRight() {
			charDirection = 4;
			if(charLeft + charMovePx <= tipSize * 4){
				boolean b1 = checkMove(
						charLeft + tipSize + charMovePx,
						charTop + hitSize,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft + tipSize + charMovePx,
						charTop + tipSize - hitSize,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charLeft += charMovePx;
				}
			}else if(canvasLeft + canvasMovePx <= canvasLeftMax){
				boolean b1 = checkMove(
						charLeft + tipSize,
						charTop + hitSize,
						canvasLeft + canvasMovePx, canvasTop);
				boolean b2 = checkMove(
						charLeft + tipSize,
						charTop + tipSize - hitSize,
						canvasLeft + canvasMovePx, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					canvasLeft += canvasMovePx;
				}
			}else if(charLeft + charMovePx <= charLeftMax){
				boolean b1 = checkMove(
						charLeft + tipSize + charMovePx,
						charTop + hitSize,
						canvasLeft, canvasTop);
				boolean b2 = checkMove(
						charLeft + tipSize + charMovePx,
						charTop + tipSize - hitSize,
						canvasLeft, canvasTop);
				if(!b1 || !b2){
					return false;
				}else{
					charLeft += charMovePx;
				}
			}else if(changeAreaDirection != 3){
				// Leaving right lands at column 0 with the viewport at 0, and the row comes from
				// tile 6. This is refused if the area was entered going left.
				changeAreaDirection2 = 4;
				charTop2 = tipSize * 5;
				charLeft2 = 0;
				canvasTop2 = canvasTop;
				canvasLeft2 = 0;
				changeAreaCheck();
				return false;
			}
			return true;
		}

	}

	/* ☆ Map RelationShip */
	public void setMainView(){
		// The surface is sized to canvasWidth × canvasHeight display pixels, so touch coordinates
		// line up with charLeft and charTop.
		mainView = new MainView(getApplication());
		LinearLayout linearLayoutDungeonMain = (LinearLayout) findViewById(R.id.linearLayoutDungeonMain);
		linearLayoutDungeonMain.addView(mainView, new LinearLayout.LayoutParams(canvasWidth, canvasHeight));
		mainView.setOnTouchListener(this);

		LinearLayout linearLayoutDungeonCtrl = (LinearLayout) findViewById(R.id.linearLayoutDungeonCtrl);
		// Pushes the control area below the surface with a 15 px gap.
		linearLayoutDungeonCtrl.setPadding(0, canvasHeight + 15, 0, 0);
	}

	/* ☆ Filter RelationShip */
	public void setFilterBitmap(int light) {
		// Levels 1..15 pick a cloud image. Anything else, such as 0 or a negative value after the
		// last drop, uses level 1.
		int res;
		switch (light) {
		case 1: res = R.drawable.dungeon_cloud_lv1; break;
		case 2: res = R.drawable.dungeon_cloud_lv2; break;
		case 3: res = R.drawable.dungeon_cloud_lv3; break;
		case 4: res = R.drawable.dungeon_cloud_lv4; break;
		case 5: res = R.drawable.dungeon_cloud_lv5; break;
		case 6: res = R.drawable.dungeon_cloud_lv6; break;
		case 7: res = R.drawable.dungeon_cloud_lv7; break;
		case 8: res = R.drawable.dungeon_cloud_lv8; break;
		case 9: res = R.drawable.dungeon_cloud_lv9; break;
		case 10: res = R.drawable.dungeon_cloud_lv10; break;
		case 11: res = R.drawable.dungeon_cloud_lv11; break;
		case 12: res = R.drawable.dungeon_cloud_lv12; break;
		case 13: res = R.drawable.dungeon_cloud_lv13; break;
		case 14: res = R.drawable.dungeon_cloud_lv14; break;
		case 15: res = R.drawable.dungeon_cloud_lv15; break;
		default: res = R.drawable.dungeon_cloud_lv1;
		}
		// The old image is recycled before the next one is decoded. Calls come from timeHandler on
		// the UI thread, the same thread moveHandler draws on.
		filterBitmap.recycle();
		filterBitmap = null;
		filterBitmap = BitmapFactory.decodeResource(getResources(), res);
	}

	/* ☆ Character RelationShip */
	public int getGameCharRes(String char_num){
		// Maps char_num of the form "N-M" (N 1..23, M 1 or 2) to its sheet; any other string keeps
		// the 1-1 sheet.
		int res = R.drawable.game_char_1_1;
		if(char_num.equals("1-1")){res = R.drawable.game_char_1_1;
		}else if(char_num.equals("1-2")){res = R.drawable.game_char_1_2;
		}else if(char_num.equals("2-1")){res = R.drawable.game_char_2_1;
		}else if(char_num.equals("2-2")){res = R.drawable.game_char_2_2;
		}else if(char_num.equals("3-1")){res = R.drawable.game_char_3_1;
		}else if(char_num.equals("3-2")){res = R.drawable.game_char_3_2;
		}else if(char_num.equals("4-1")){res = R.drawable.game_char_4_1;
		}else if(char_num.equals("4-2")){res = R.drawable.game_char_4_2;
		}else if(char_num.equals("5-1")){res = R.drawable.game_char_5_1;
		}else if(char_num.equals("5-2")){res = R.drawable.game_char_5_2;
		}else if(char_num.equals("6-1")){res = R.drawable.game_char_6_1;
		}else if(char_num.equals("6-2")){res = R.drawable.game_char_6_2;
		}else if(char_num.equals("7-1")){res = R.drawable.game_char_7_1;
		}else if(char_num.equals("7-2")){res = R.drawable.game_char_7_2;
		}else if(char_num.equals("8-1")){res = R.drawable.game_char_8_1;
		}else if(char_num.equals("8-2")){res = R.drawable.game_char_8_2;
		}else if(char_num.equals("9-1")){res = R.drawable.game_char_9_1;
		}else if(char_num.equals("9-2")){res = R.drawable.game_char_9_2;
		}else if(char_num.equals("10-1")){res = R.drawable.game_char_10_1;
		}else if(char_num.equals("10-2")){res = R.drawable.game_char_10_2;
		}else if(char_num.equals("11-1")){res = R.drawable.game_char_11_1;
		}else if(char_num.equals("11-2")){res = R.drawable.game_char_11_2;
		}else if(char_num.equals("12-1")){res = R.drawable.game_char_12_1;
		}else if(char_num.equals("12-2")){res = R.drawable.game_char_12_2;
		}else if(char_num.equals("13-1")){res = R.drawable.game_char_13_1;
		}else if(char_num.equals("13-2")){res = R.drawable.game_char_13_2;
		}else if(char_num.equals("14-1")){res = R.drawable.game_char_14_1;
		}else if(char_num.equals("14-2")){res = R.drawable.game_char_14_2;
		}else if(char_num.equals("15-1")){res = R.drawable.game_char_15_1;
		}else if(char_num.equals("15-2")){res = R.drawable.game_char_15_2;
		}else if(char_num.equals("16-1")){res = R.drawable.game_char_16_1;
		}else if(char_num.equals("16-2")){res = R.drawable.game_char_16_2;
		}else if(char_num.equals("17-1")){res = R.drawable.game_char_17_1;
		}else if(char_num.equals("17-2")){res = R.drawable.game_char_17_2;
		}else if(char_num.equals("18-1")){res = R.drawable.game_char_18_1;
		}else if(char_num.equals("18-2")){res = R.drawable.game_char_18_2;
		}else if(char_num.equals("19-1")){res = R.drawable.game_char_19_1;
		}else if(char_num.equals("19-2")){res = R.drawable.game_char_19_2;
		}else if(char_num.equals("20-1")){res = R.drawable.game_char_20_1;
		}else if(char_num.equals("20-2")){res = R.drawable.game_char_20_2;
		}else if(char_num.equals("21-1")){res = R.drawable.game_char_21_1;
		}else if(char_num.equals("21-2")){res = R.drawable.game_char_21_2;
		}else if(char_num.equals("22-1")){res = R.drawable.game_char_22_1;
		}else if(char_num.equals("22-2")){res = R.drawable.game_char_22_2;
		}else if(char_num.equals("23-1")){res = R.drawable.game_char_23_1;
		}else if(char_num.equals("23-2")){res = R.drawable.game_char_23_2;
		}
		return res;
	}

	/* ☆ ChangeArea (auto) */
	int world = 1;
	/**
	 * world picks the map set and area_max the number of areas in it; both are overwritten from
	 * the dungeon JSON.
	 */
	int area_max = 10;

	/**
	 * Runs on loadJsonMapAsync's worker thread, with up to ten tries. Each try picks a random area
	 * 1..area_max other than the current one, fetches its collision JSON (retrying once on null),
	 * and accepts the first whose grid contains the start tile parseMapJson looks for. On success
	 * the base and foreground images are swapped in; if no try succeeds, the previous images stay.
	 */
	public void changeArea(){
		Random mRand = new Random(System.currentTimeMillis());
		for(int i = 0; i < 10; i++){
			// If area_max is 1 and that area is already loaded, every try is skipped.
			int mapArea_ = mRand.nextInt(area_max) + 1;
			if(mapArea_ == mapArea) continue;
			String jsonUrl = "http://game-server.example/member/html5/dan2/data/map" + world + "/" + mapArea_ + "/collider.json";
			String responseString = Util.sendRequest(jsonUrl);
			if(responseString == null){
				responseString = Util.sendRequest(jsonUrl);
			}
			if(responseString == null) continue;
			boolean flag = parseMapJson(responseString);
			if(flag){
				mapArea = mapArea_;
				Bitmap oldBase = baseBitmap;
				Bitmap oldFg = fgBitmap;
				baseBitmap = getBitmap(world, mapArea, "base.png");
				fgBitmap = getBitmap(world, mapArea, "fg.png");
				// getBitmap returns the current image when a download fails, so only an image that
				// was actually replaced is recycled.
				if(oldBase != null && oldBase != baseBitmap){
					oldBase.recycle();
				}
				if(oldFg != null && oldFg != fgBitmap){
					oldFg.recycle();
				}
				// Stamps the foreground over the chests that parseMapJson drew into the fresh
				// layer.
				if(fgBitmap != null){
					layerCanvas.drawBitmap(fgBitmap, 0f, 0f, null);
				}
				return;
			}
		}
	}

	/**
	 * Downloads one area image. On IOException the current base or foreground is returned instead,
	 * which keeps the old picture. decodeStream yields null for data it cannot decode.
	 */
	public Bitmap getBitmap(int mapType, int mapArea, String file) {
		String _url = "http://game-server.example/member/html5/dan2/images/map" + mapType + "/" + mapArea + "/" + file;
		Bitmap bitmap = null;
		try {
			URL url = new URL(_url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			if(file.equals("base.png")){
				bitmap = baseBitmap;
			}else if(file.equals("fg.png")){
				bitmap = fgBitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Fills matrix from a 20×20 JSON array (rows first), builds a new layer holding the chests
	 * that are kept, and places the viewport and character at the entry tile. Returns true only if
	 * an entry tile for changeAreaDirection was found; otherwise changeArea tries another area.
	 */
	public boolean parseMapJson(String jsonData) {
		boolean flag = false;
		matrix = new int[20][20];
		int x, y;
		Rect dst;

		/* Treasure Check */
		Random mRand = new Random(System.currentTimeMillis());
		boolean treasure;
		// Chests appear at all with chance treasure_percent.
		int r = mRand.nextInt(99) + 1;
		if(r <= treasure_percent){
			treasure = true;
		}else{
			treasure = false;
		}
		// The count starts at a random value in 0..treasure_max−1, so at most treasure_max minus
		// that start are drawn. For example, max 3 with a start of 1 keeps up to 2. treasure_max
		// must be positive for nextInt.
		int treasureCount = mRand.nextInt(treasure_max);
		if(layerBitmap != null){
			layerBitmap.recycle();
			layerBitmap = null;
			layerCanvas = null;
		}
		// Map-sized 4444 overlay. Chests are drawn into it here, and changeArea adds the
		// foreground.
		layerBitmap = Bitmap.createBitmap(mapSizePx, mapSizePx, Bitmap.Config.ARGB_4444);
		layerCanvas = new Canvas(layerBitmap);

		/* Scan Array */
		ArrayList<Integer> mapX = new ArrayList<Integer>();
		ArrayList<Integer> mapY = new ArrayList<Integer>();
		for(int i = 0; i < 20; i++){
			mapX.add(i);
			mapY.add(i);
		}
		// Cells are visited in shuffled row and column order, so both the chests that survive the
		// cap and the entry tile that wins when there are several are random.
		Collections.shuffle(mapX);
		Collections.shuffle(mapY);
		try {
			JSONArray jsonArray1 = new JSONArray(jsonData);
			for(Integer i : mapY){
				y = i;
				JSONArray jsonArray2 = jsonArray1.getJSONArray(y);
				for(Integer j : mapX){
					x = j;
					matrix[y][x] = jsonArray2.getInt(x);

					/* Scan Treasure */
					if(matrix[y][x] == 8){
						// Rejected chests become plain floor 0; kept ones are drawn closed.
						if(!treasure){
							matrix[y][x] = 0;
						}else if(treasureCount == treasure_max){
							matrix[y][x] = 0;
						}else{
							dst = new Rect(
									x * tipSizePx,
									y * tipSizePx,
									(x + 1) * tipSizePx,
									(y + 1) * tipSizePx);
							layerCanvas.drawBitmap(treasureBitmap, treasureSrc1, dst, null);
							treasureCount++;
						}
						// A chest cell is never an entry tile.
						continue;
					}

					/* Scan BasicBlock */
					if(changeAreaDirection == 0 && matrix[y][x] == 5){
						/* Default */
						getStartPointY(y);
						getStartPointX(x);
						// On a fresh floor, tile 5 sets both axes; the last match visited wins.
						flag = true;
					}else if(changeAreaDirection == 1 && matrix[y][x] == 3 || changeAreaDirection == 2 && matrix[y][x] == 2){
						/* Down or Up */
						getStartPointX(x);
						// && binds tighter than ||, so each pair is (direction, tile). Exiting up
						// looks for tile 3 and exiting down for tile 2, and only the column is
						// set.
						flag = true;
					}else if(changeAreaDirection == 3 && matrix[y][x] == 7 || changeAreaDirection == 4 && matrix[y][x] == 6){
						/* Right or Left */
						getStartPointY(y);
						// Exiting left looks for tile 7 and exiting right for tile 6, and only the
						// row is set.
						flag = true;
					}
				}
			}
		} catch (JSONException e) {
			// A malformed grid stops the scan, and flag keeps whatever was found before that.
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Places the viewport and character so that map row y is on screen. Rows 0..4 keep the
	 * viewport at the top with the character on screen row y. Rows 16..19 put the viewport at the
	 * bottom (420 px) with the character on screen row y−10; for example, y 17 gives r 2,
	 * canvasTop 420 and charTop tipSize·7. Rows 5..15 only scroll.
	 */
	public void getStartPointY(int y){
		if(y <= 4){
			/* Top */
			canvasTop = 0;
			charTop = tipSize * y;
		}else if(y >=16){
			/* Bottom */
			int r = y - 15;
			canvasTop = (y - 5 - r) * tipSizePx;
			charTop = tipSize * (r + 5);
		}else{
			// For example, y 9 gives canvasTop 168. charTop is not set here; callers preset it to
			// the centre row (onCreate, the stairs dialog, or the staged charTop2).
			canvasTop = (y - 5) * tipSizePx;
		}
	}

	/**
	 * Column counterpart. Columns 0..3 keep the viewport at 0; columns 17..19 put it at 504 with
	 * the character on screen column x−12, so x 18 gives charLeft tipSize·6. Columns 4..16 only
	 * scroll, so x 10 gives canvasLeft 252, with charLeft left at its preset column.
	 */
	public void getStartPointX(int x){
		if(x <= 3){
			/* Left */
			canvasLeft = 0;
			charLeft = tipSize * x;
		}else if(x >= 17){
			/* Right */
			int r = x - 16;
			canvasLeft = (x - 4 - r) * tipSizePx;
			charLeft = tipSize * (r + 4);
		}else{
			canvasLeft = (x - 4) * tipSizePx;
		}
	}

	/* ☆ Control */
	public void moveUpClick(View v){
		// Ignored while input is locked. Clears the queue so the new direction replaces any
		// running chain, and starts the per-second timer on the first move after a stop, so the
		// countdown runs only while walking.
		if(moveLock != 1){
			mainView.stopHandler();
			mainView.moveHandler.sendEmptyMessage(1);
			if(timeState == 0){
				timeHandler.sendEmptyMessage(1);
				timeState = 1;
			}
		}
	}

	/**
	 * Same pattern as moveUpClick, with code 2.
	 */
	public void moveDownClick(View v){
		if(moveLock != 1){
			mainView.stopHandler();
			mainView.moveHandler.sendEmptyMessage(2);
			if(timeState == 0){
				timeHandler.sendEmptyMessage(1);
				timeState = 1;
			}
		}
	}

	/**
	 * Same pattern as moveUpClick, with code 3.
	 */
	public void moveLeftClick(View v){
		if(moveLock != 1){
			mainView.stopHandler();
			mainView.moveHandler.sendEmptyMessage(3);
			if(timeState == 0){
				timeHandler.sendEmptyMessage(1);
				timeState = 1;
			}
		}
	}

	/**
	 * Same pattern as moveUpClick, with code 4.
	 */
	public void moveRightClick(View v){
		if(moveLock != 1){
			mainView.stopHandler();
			mainView.moveHandler.sendEmptyMessage(4);
			if(timeState == 0){
				timeHandler.sendEmptyMessage(1);
				timeState = 1;
			}
		}
	}

	/**
	 * Stop from the button (a view is passed, with a click sound) or from code (null, silent): the
	 * idle redraw chain restarts and the timer pauses.
	 */
	public void moveStopClick(View v){
		if(v != null){
			sound.startSe(R.raw.se11, 0.3f);
		}
		mainView.stopHandler();
		mainView.moveHandler.sendEmptyMessage(0);
		timeHandler.removeMessages(1);
		timeState = 0;
	}

	/**
	 * Wall stop: the idle chain restarts while the timer keeps running.
	 */
	public void moveStop1(){
		mainView.stopHandler();
		mainView.moveHandler.sendEmptyMessage(0);
	}

	/**
	 * Full stop used for the hole: no idle chain, so the last drawn frame stays, and the timer
	 * pauses.
	 */
	public void moveStop2(){
		mainView.stopHandler();
		timeHandler.removeMessages(1);
		timeState = 0;
	}

	/* ☆ Basement Func */
	public void changeBasementCheck() {
		// Offers the next floor when a probe hits stairs, but only while the timer runs (timeState
		// 1). Otherwise nothing happens here, and checkMove still refuses the step.
		if(timeState == 0){
			return;
		}else{
			// flagSe false mutes the bump that moveHandler plays for the refused step. The lock
			// and the stopped loops hold everything until a button is chosen.
			flagSe = false;
			moveLock = 1;
			mainView.stopHandler();
			timeHandler.removeMessages(1);
			timeState = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(resources.getString(R.string.dungeon_alert1))
			.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Next floor: update the label and chest settings (index 10 from floor 10 on),
					// reset the entry direction so tile 5 places the character, and load a new
					// area. loadJsonMapPost then resumes through changeAreaPost.
					basement++;
					textViewDungeonBasement.setText(resources.getString(R.string.dungeon_label, basement));
					if(basement < 10){
						treasure_max = treasureMax[basement];
						treasure_percent = treasurePercent[basement];
					}else{
						treasure_max = treasureMax[10];
						treasure_percent = treasurePercent[10];
					}
					changeAreaDirection = 0;
					charLeft = tipSize * 4;
					charTop = tipSize * 5;
					loadJsonMap();
				}
			}).setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining resumes in place.
					changeAreaPost();
				}
			});
			AlertDialog alertDialog = builder.create();
			// Only the buttons close the dialog; the dismiss sound plays for either one.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					sound.startSe(R.raw.se11, 0.3f);
				}
			});
			alertDialog.show();
		}
	}

	/* ☆ ChangeArea (manual) */
	public void changeAreaCheck() {
		// Same lock-and-ask pattern for leaving through an edge. Yes applies the values staged by
		// the move method and loads a new area.
		flagSe = false;
		moveLock = 1;
		mainView.stopHandler();
		timeHandler.removeMessages(1);
		timeState = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(resources.getString(R.string.dungeon_alert2))
		.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeAreaDirection = changeAreaDirection2;
				charTop = charTop2;
				charLeft = charLeft2;
				canvasTop = canvasTop2;
				canvasLeft = canvasLeft2;
				loadJsonMap();
			}
		}).setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeAreaPost();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				sound.startSe(R.raw.se11, 0.3f);
			}
		});
		alertDialog.show();
	}

	/**
	 * Common resume: turn the bump sound back on, restart the idle chain and unlock input. It
	 * sends message 0 without clearing the queue first.
	 */
	public void changeAreaPost(){
		flagSe = true;
		mainView.moveHandler.sendEmptyMessage(0);
		moveLock = 0;
	}

	/* ☆ Treasure Func */
	public int getItem(){
		// Rolls r in 1..99 against cumulative thresholds. For example, item 50, empty 30 and mimic
		// 20 give an item for r 1..49, empty for 50..79 and a mimic for 80..99. An r past the sum
		// also returns 2.
		int r = new Random(System.currentTimeMillis()).nextInt(99) + 1;
		if(r < itemsPercent[0]){
			/* 0  Item */
			return 0;
		}else if(r < (itemsPercent[0] + itemsPercent[1])){
			/* 1  空 */
			return 1;
		}else if(r < (itemsPercent[0] + itemsPercent[1] + itemsPercent[2])){
			/* 2  ミミック */
			return 2;
		}else{
			return 2;
		}
	}

	/**
	 * Message for a chest or a hole. While it is open, input is locked and the bump muted. Closing
	 * it starts the mimic battle, or otherwise ends the run with the result already set.
	 */
	@SuppressLint("NewApi")
	public void showTreasureMessage(String message) {
		flagSe = false;
		moveLock = 1; 
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(message)
		.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				flagSe = true;
				sound.startSe(R.raw.se11, 0.3f);
				if(mimic == 1){
					startBattle();
				}else{
					sendResult();
					showResultMessage();
				}
			}
		});
		alertDialog.show();
	}

	/* ☆ Alert Message Func */
	@SuppressLint("NewApi")
	public void showResultMessage(){
		// Summary dialog: stops walking and the timer, lists each enemy name with its count, then
		// shows the capped experience and gold.
		String message = "";
		moveLock = 1;
		mainView.stopHandler();
		timeHandler.removeMessages(1);
		if(enemies != null){
			for(Map.Entry<String, Integer> e : enemies.entrySet()){
				message += e.getKey() + " × " + e.getValue() + "\n";
			}
		}
		// sendRequest clamps these again; both clamps only lower the values.
		if(allExp > exp_max) allExp = exp_max;
		if(allGold > gold_max) allGold = gold_max;
		message += "\n" + resources.getString(R.string.field_get_exp) + "：" + allExp;
		message += "\n" + resources.getString(R.string.dungeon_get_gold) + "：" + allGold;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(resources.getString(R.string.field_alert4))
		.setMessage(message).setPositiveButton(resources.getString(R.string.dungeon_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing shows a spinner if the upload is still pending. sendResultAsync then
				// finishes the activity, because dismissDialog is now set.
				dialog.dismiss();
				dismissDialog = true;
				if(sendResult){
					finishActivity();
				}else{
					showSendingMessage();
				}
			}
		});
		alertDialog.show();
	}

	private void showSendingMessage(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(resources.getString(R.string.dungeon_message));
		// Back can cancel the spinner, which only hides it; finishActivity still runs when the
		// upload completes.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/**
	 * Returns to the main screen chosen in onCreate, passing the page path from the upload, then
	 * ends this activity.
	 */
	private void finishActivity(){
		if(progressDialog != null) progressDialog.dismiss();
		sound.startSe(R.raw.se11, 0.3f);
		sound.stopBgm();
		Intent intent = new Intent(context, className);
		intent.putExtra("loadUrl", "/member/dan3/" + backUrl);
		startActivity(intent);
		finish();
	}

	/* ☆ Rtewrite Func */
	public void rewriteJson(){
		// After a won battle that does not end the run, sends customerid to rewriteJsonUrl, which
		// carries the lang query added in onCreate.
		new rewriteJsonAsync().execute();
	}

	/* ☆ Send Func */
	public void sendResult(){
		// The upload runs on a worker thread; see sendResultAsync.
		new sendResultAsync().execute();
	}

	/**
	 * Builds the result parameter on a worker thread: six values are masked, XORed with the fixed
	 * key, written as hex and joined with the markers a to f. customerId must parse as an int.
	 * Returns the page path for finishActivity.
	 */
	private String sendRequest() {
		if(allExp > exp_max) allExp = exp_max;
		if(allGold > gold_max) allGold = gold_max;
		String requestUrl = "http://game-server.example/api/dan_end.php";
		int key = 912345678;
		int param1 = Integer.parseInt(customerId) & 0xffffffff;
		// Shift binds tighter than &, so the occupation sits in bits 16..30. For example,
		// occupation 3 gives 0x00030000.
		int param2 = occupation_no << 16 & 0x7fff0000;
		int param3 = gameId & 0x000fffff;
		int param4 = allExp & 0x7fffffff;
		int param5 = allGold & 0x8fffffff;
		// result keeps only its low 24 bits.
		int param6 = result & 0x00ffffff;
		param1 = param1 ^ key;
		param2 = param2 ^ key;
		param3 = param3 ^ key;
		param4 = param4 ^ key;
		param5 = param5 ^ key;
		param6 = param6 ^ key;
		// toHexString omits leading zeros, while negative values give all eight digits; this is
		// why the padding loops below exist.
		String s1 = Integer.toHexString(param1);
		String s2 = Integer.toHexString(param2);
		String s3 = Integer.toHexString(param3);
		String s4 = Integer.toHexString(param4);
		String s5 = Integer.toHexString(param5);
		String s6 = Integer.toHexString(param6);
		if(s1.length() < 8) {while(s1.length() < 8){s1 = "0" + s1;}}
		if(s2.length() < 8) {while(s2.length() < 8){s2 = "0" + s2;}}
		if(s3.length() < 8) {while(s3.length() < 8){s3 = "0" + s3;}}
		if(s4.length() < 8) {while(s4.length() < 8){s4 = "0" + s3;}}	//精査
		if(s5.length() < 8) {while(s5.length() < 8){s5 = "0" + s5;}}
		if(s6.length() < 8) {while(s6.length() < 8){s6 = "0" + s6;}}
		// Each field follows its marker letter.
		String s = "a" + s1 + "b" + s2 + "c" + s3 + "d" + s4 + "e" + s5 + "f" + s6;
		String url = requestUrl + "?lang=" + lang + "&param=" + s;
		// The response matters only for result 1, where it becomes the clear page's result
		// parameter.
		String responseString = Util.sendRequest(url);
		/* Back URL */
		String backUrl;
		// This local backUrl is returned; sendResultAsync stores it in the field of the same name.
		if(result == 1){
			backUrl = gameClearUrl + "?result=" + responseString;
		}else{
			backUrl = gameOverUrl  + "?result=" + result + "&jingle=16&api=on";
		}
		return backUrl;
	}

	/**
	 * Encounter effect: flag the battle so onPause keeps this activity, lock input, run two
	 * fade-in/fade-out flashes at 0, 250, 500 and 750 ms, and open the battle screen at 1000 ms.
	 */
	public void startBattle() {
		startBattle = true;
		moveLock = 1;
		sound.startSe(R.raw.se16, 1.0f);
		linearLayoutDungeonEffect.setVisibility(View.VISIBLE);
		new Handler().postDelayed(delayEffectStart, 0);
		new Handler().postDelayed(delayEffectEnd, 250);
		new Handler().postDelayed(delayEffectStart, 500);
		new Handler().postDelayed(delayEffectEnd, 750);
		new Handler().postDelayed(delayStartBattle, 1000);
	}

	private final Runnable delayEffectStart = new Runnable() {
		@Override
		public void run() {
			linearLayoutDungeonEffect.startAnimation(battleAlphaStart);
		}
	};

	private final Runnable delayEffectEnd = new Runnable() {
		@Override
		public void run() {
			linearLayoutDungeonEffect.startAnimation(battleAlphaEnd);
		}
	};

	private final Runnable delayStartBattle = new Runnable() {
		@Override
		public void run() {
			sound.stopBgm();
			linearLayoutDungeonEffect.setVisibility(View.GONE);
			// Passes the language, display width, battle JSON address and mimic flag. The outcome
			// comes back through onNewIntent.
			Intent intent = new Intent(context, MonsterBattleActivity.class);
			intent.putExtra("configLang", configLang);
			intent.putExtra("displayWidth", displayWidth);
			intent.putExtra("jsonUrl", jsonUrlBattle);
			intent.putExtra("mimic", mimic);
			intent.putExtra("flash", 0);
			intent.putExtra("boss", 0);
			intent.putExtra("game", 3);
			startActivity(intent);
		}
	};

	@Override
	public void onClick(View v) {}

	/* ☆ Gesture */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch goes to the detector; returning true keeps the gesture stream coming.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Remembers where the gesture started, for onFling.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		gestureX = x;
		gestureY = y;
		return true;
	}

	/**
	 * Turns a tap into a direction relative to the character's tile, in surface pixels. Vertical
	 * wins when the tap is farther above or below than diffX sideways. For example, with charLeft
	 * 360, charTop 450 and a tap at (300, 380), diffX is 60 and 380 < 450 − 60, so the move is up.
	 * A tap inside the character's own column and row stops.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int xType = 0;
		int diffX = 0;
		if(x < charLeft){
			xType--;
			diffX = charLeft - x;
		}else if(x > charLeft + tipSize){
			xType++;
			diffX = x - charLeft + tipSize;
		}
		if(y < charTop - diffX){
			moveUpClick(null);
		}else if(y > charTop + tipSize + diffX){
			moveDownClick(null);
		}else if(xType == -1){
			moveLeftClick(null);
		}else if(xType == 1){
			moveRightClick(null);
		}else{
			moveStopClick(null);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {}

	@Override
	public void onLongPress(MotionEvent event) {}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * Compares the lift point with onDown's point, and more than 80 px decides. Horizontal is
	 * tested first, so a diagonal fling with enough sideways travel goes left or right.
	 */
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		int x = (int) event2.getX();
		int y = (int) event2.getY();
		if(x < gestureX && gestureX - x > 80){
			moveLeftClick(null);
		}else if(x > gestureX && x - gestureX > 80){
			moveRightClick(null);
		}else if(y < gestureY && gestureY - y > 80){
			moveUpClick(null);
		}else if(y > gestureY && y - gestureY > 80){
			moveDownClick(null);
		}
		return false;
	}

	/* ☆ 残り時間 */
	@SuppressLint("HandlerLeak")
	private Handler timeHandler = new Handler() {
		// One tick per second while walking. A tick with what 1 takes a second off alltime and,
		// when the remainder is a multiple of fireInterval, lowers firesize and swaps the cloud
		// image; for example, alltime 130 with interval 8 reaches level 15 at 128 and level 14 at
		// 120. At 0 the run ends with result 3 and nothing is reposted. With debug on, the chain
		// stops at once.
		@Override
		public void handleMessage(Message msg) {
			if(!debug){
				Message massage = new Message();
				switch(msg.what){
				case 1:
					alltime--;
					if(alltime % fireInterval == 0){
						firesize--;
						setFilterBitmap(firesize);
					}
					massage.what = 1;
					break;
				case 0:
					massage.what = 0;
					break;
				}
				if(alltime <= 0){
					result = 3;
					sendResult();
					showResultMessage();
				}else{
					sendMessageDelayed(massage, 1000);
				}
			}
		}
	};

	/**
	 * Fetches the dungeon JSON. On null it pauses on the worker thread, and onPostExecute starts
	 * another attempt, repeating until data arrives.
	 */
	private class loadJsonDungeonAsync extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			String jsonData = Util.sendRequest(jsonUrlDungeon);
			if (jsonData == null) {
				Util.pauseBeforeRetry();
			}
			return jsonData;
		}
		@Override
		protected void onPostExecute(String jsonData) {
			if(jsonData == null){
				/* 再試行 */
				loadJsonDungeon();
			}else{
				/* 通信成功→ゲーム開始 */
				parseJsonDungeon(jsonData);
				loadJsonDungeonPost();
			}
		}
	}

	/**
	 * Calls changeArea on the worker thread, then loadJsonMapPost on the UI thread.
	 */
	private class loadJsonMapAsync extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			changeArea();
			return null;
		}
		@Override
		protected void onPostExecute(String jsonData) {
			loadJsonMapPost();
		}
	}

	/**
	 * Sends customerid; the response is ignored.
	 */
	private class rewriteJsonAsync extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("customerid", customerId);
			Util.sendRequest(rewriteJsonUrl, args);
			return null;
		}
	}

	/**
	 * Worker-thread upload. onPostExecute stores the back path and marks the upload done, then
	 * finishes only if the summary was already closed; otherwise the dismiss listener finishes.
	 */
	private class sendResultAsync extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			return sendRequest();
		}

		@Override
		protected void onPostExecute(String result) {
			backUrl = result;
			sendResult = true;
			if(dismissDialog) finishActivity();
		}
	}

}
