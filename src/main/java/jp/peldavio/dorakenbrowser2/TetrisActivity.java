/*
 * Runs a falling-block puzzle game inside an activity. At start it fetches the player's high
 * score, speed settings, game id and background image folder from a server, retrying until a reply
 * arrives, and only then builds the playfield and preview surfaces and starts play. FieldView
 * holds the 10x20 grid and the falling piece and drives gravity through a self-rescheduling
 * handler message. Button clicks, swipe and tap gestures and a repeating soft-drop handler all
 * turn input into key codes for FieldView.clickEvent. Locking pieces and clearing rows update the
 * score and level views, swap the background image and add speed stars. The score is uploaded on
 * game over and when leaving, and the boot flag keeps lifecycle callbacks away from the field
 * until it exists.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.util.Sound;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, touch and gesture listener, so every input path converges on the key
 * codes that FieldView.clickEvent understands.
 */
public class TetrisActivity extends Activity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

	Context context;
	Resources resources;
	AnimationDrawable loading;
	LinearLayout effectView = null;
	LinearLayout effectTextView = null;
	TextView textView = null;
	FieldView mFieldView;
	NextView mNextView;
	Canvas nextCanvas;
	GestureDetector gestureDetector;
	static LinearLayout tetrisLayoutMain;
	static LinearLayout tetrisLayoutMainLeft;
	static LinearLayout tetrisLayoutMainRight;
	public int blockSize;
	public int fieldTop;
	public int fieldLeft;
	public int fieldWidth;
	public int fieldHeight;
	static TextView tetrisTextLevel;
	static TextView tetrisTextScore;
	static TextView tetrisTextHighScore;
	static ImageView tetrisImageBackground;
	Sound sound;
	boolean boot = false;

	public static int mapWidth = 10;
	public static int mapHeight = 20;
	public int displayWidth;
	public int displayHeight;
	int configLang;

	/**
	 * Repeats soft drop: message 1 moves the piece down with key code 6, then falls through into
	 * default, which posts message 1 again 80 ms later. The piece keeps stepping down until
	 * removeMessages(1) cancels the pending message. What 0 does nothing, and any other value only
	 * starts the 80 ms loop.
	 */
	private Handler dHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				if (mFieldView != null) {
					mFieldView.clickEvent(6);
				}
			default:
				Message massage = new Message();
				massage.what = 1;
				sendMessageDelayed(massage, 80);
				break;
			}
		}
	};

	public String customerId;
	public String sessionId;
	/**
	 * Indexed by the cell values 1 to 7 that the piece shapes use; index 0 is never set because 0
	 * marks an empty cell.
	 */
	int[] blockColors = new int[8];
	int[] inBorderColors = new int[8];
	int[] outBorderColors = new int[8];
	/**
	 * Low alpha, so the landing preview (cells holding 9) draws as a translucent gray.
	 */
	public int ghostColor = 0x66AAAAAA;
	/**
	 * 1 while the game runs and 0 while paused; the touch handlers and every click except pause
	 * and logo ignore input at 0.
	 */
	public int state = 1;
	public int score = 0;
	public int level = 1;
	public int lines = 0;
	public int speed = 1;
	/**
	 * The speed defaults below apply only if the server reply lacks the matching keys; DROPBLOCK
	 * turns them into the real fall delay.
	 */
	public int delay = 1000;
	public int highScore = 0;
	public int startSpeed = 1000;
	public int upSpeed = 100;
	public int maxSpeed = 50;
	public int upLevel = 50;
	String jsonUrl = "";
	String uploadUrl = "";
	public String imageDir = "http://komorebi.example/tetris/bg1/";
	public String imageUrl = "";
	public int nowSpeed = 1;
	/**
	 * Touch-down anchor for gestures: onDown sets all three, and onScroll moves gestureX forward
	 * after each column step.
	 */
	public int gestureX = 0;
	public int gestureY = 0;
	public int gestureT = 0;
	/**
	 * 1 while a long-press soft drop is repeating, so that release, a tap or a piece lock can
	 * cancel it exactly once.
	 */
	public int downFlag = 0;
	int gameId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.sendAnalyticsClass(getApplication(), getLocalClassName());

		context = getApplicationContext();
		resources = getResources();

		Intent intent = getIntent();
		customerId = intent.getStringExtra("customerId");
		sessionId = intent.getStringExtra("sessionId");
		configLang = intent.getIntExtra("configLang", 0);
		Util.setLocale(context, configLang);

		// Display and spinner sizes come from the "frame" preferences and default to 0 when
		// missing, which would give zero-sized views below.
		SharedPreferences prefFrame = getSharedPreferences("frame", MODE_PRIVATE);
		displayWidth = prefFrame.getInt("displayWidth", 0);
		displayHeight = prefFrame.getInt("displayHeight", 0);
		int loadingHeight = prefFrame.getInt("loadingHeight", 0);

		SharedPreferences prefConfig = getSharedPreferences("config", MODE_PRIVATE);
		boolean bgmCheck = prefConfig.getBoolean("bgmCheck", true);
		boolean seCheck = prefConfig.getBoolean("seCheck", true);

		setContentView(R.layout.activity_tetris_main);
		tetrisLayoutMain = (LinearLayout) findViewById(R.id.tetrisLayoutMain);
		tetrisLayoutMainLeft = (LinearLayout) findViewById(R.id.tetrisLayoutMainLeft);
		tetrisLayoutMainRight = (LinearLayout) findViewById(R.id.tetrisLayoutMainRight);
		tetrisImageBackground = (ImageView) findViewById(R.id.tetrisImageBackground);
		tetrisTextLevel = (TextView) findViewById(R.id.tetrisTextLevel);
		tetrisTextScore = (TextView) findViewById(R.id.tetrisTextScore);
		tetrisTextHighScore = (TextView) findViewById(R.id.tetrisTextHighScore);
		tetrisLayoutMain.setOnTouchListener(this);
		gestureDetector = new GestureDetector(this, this);

		ImageView imageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
		LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);
		loading = (AnimationDrawable) imageViewLoading.getBackground();
		loading.start();

		blockColors[1] = 0xFF44CCFF;
		blockColors[2] = 0xFFFFFF22;
		blockColors[3] = 0xFFBB33FF;
		blockColors[4] = 0xFF5555FF;
		blockColors[5] = 0xFFFFBB11;
		blockColors[6] = 0xFF11FF88;
		blockColors[7] = 0xFFFF5511;

		inBorderColors[1] = 0xFF22AAEE;
		inBorderColors[2] = 0xFFDDDD00;
		inBorderColors[3] = 0xFF9911EE;
		inBorderColors[4] = 0xFF4444FF;
		inBorderColors[5] = 0xFFEE9900;
		inBorderColors[6] = 0xFF00DD66;
		inBorderColors[7] = 0xFFEE3300;

		outBorderColors[1] = 0xFF1199DD;
		outBorderColors[2] = 0xFFBBBB00;
		outBorderColors[3] = 0xFF8800DD;
		outBorderColors[4] = 0xFF2222FF;
		outBorderColors[5] = 0xFFDD8800;
		outBorderColors[6] = 0xFF00CC44;
		outBorderColors[7] = 0xFFDD2200;

		sound = new Sound(context, false, bgmCheck, seCheck, 1);

		// The session id rides on the query string; loadJson keeps retrying until this request
		// returns data.
		jsonUrl = "http://komorebi.example/api/tetris_start.php?PHPSESSID=" + sessionId;
		loadJson();
	}

	public void loadJson() {
		new loadJsonAsync().execute();
	}

	/**
	 * Reads the keys in order, and the first missing or non-numeric key throws and ends parsing.
	 * For example, if "up_level" is absent, the high score and the three speed values take server
	 * values, while upLevel, gameId and imageDir keep their defaults.
	 */
	public void parseJson(String query) {
		JSONObject json;
		try {
			json = new JSONObject(query);
			highScore = json.getInt("high_score");
			startSpeed = json.getInt("start_speed");
			upSpeed = json.getInt("up_speed");
			maxSpeed = json.getInt("max_speed");
			upLevel = json.getInt("up_level");
			gameId = json.getInt("game_id");
			imageDir = json.getString("image_dir");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread after the settings arrive. The field view must exist before
	 * initGame, and the next-piece view before the first lock calls drawNextBlock. Setting boot
	 * lets onResume, onPause and onStop touch mFieldView from here on.
	 */
	public void loadJsonPost() {
		loading.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		setFieldView();
		setEffectView();
		setNextView();
		setHeaderNavigation();
		setFooterNavigation();
		boot = true;

		mFieldView.initGame();
		mFieldView.startAnime();
		state = 1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loading = null;
		context = null;
		resources = null;
		effectView = null;
		effectTextView = null;
		textView = null;
		mFieldView = null;
		mNextView = null;
		nextCanvas = null;
		gestureDetector = null;
		tetrisLayoutMain = null;
		tetrisLayoutMainLeft = null;
		tetrisLayoutMainRight = null;
		tetrisTextLevel = null;
		tetrisTextScore = null;
		tetrisTextHighScore = null;
		tetrisImageBackground.setImageDrawable(null);
		tetrisImageBackground = null;
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the settings load there is no field view, so resuming only registers the idle
		// handler.
		if (boot) {
			mFieldView.startAnime();
			state = 1;
		}
		Looper.myQueue().addIdleHandler(new Idler());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (boot) {
			mFieldView.stopAnime();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (boot) {
			mFieldView.stopAnime();
		}
	}

	private void setFieldView() {
		mFieldView = new FieldView(getApplication());
		mFieldView.setBackgroundColor(0x99333333);
		mFieldView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		mFieldView.setZOrderOnTop(true);

		// Reserves 100 dp for the header and footer and fits 21 block rows into the rest, one more
		// than the grid needs. Example: a display height of 1800 at density 3 leaves 1800 - 300 =
		// 1500, and 1500 / 21 = 71.4, so the block is 71 px and the field is 710 x 1420.
		float scale = resources.getDisplayMetrics().density;
		int mainHeight = displayHeight - (int) (100 * scale + 0.5f);

		blockSize = (int) (mainHeight / (float) (mapHeight + 1));
		fieldWidth = mapWidth * blockSize;
		fieldHeight = mapHeight * blockSize;
		LinearLayout tetrisLayoutMainCenter = (LinearLayout) findViewById(R.id.tetrisLayoutMainCenter);
		tetrisLayoutMainCenter.addView(mFieldView, new LinearLayout.LayoutParams(fieldWidth, fieldHeight));
	}

	private void setNextView() {
		mNextView = new NextView(getApplication());
		mNextView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		mNextView.setZOrderOnTop(true);

		LinearLayout nextView = (LinearLayout) findViewById(R.id.tetrisSurfaceNext);
		nextView.addView(mNextView);
	}

	/**
	 * Builds two full-screen overlays, a white flash layer and a centered "4 Lines Delete!!"
	 * label. Both stay invisible until tetrisEffectStart shows and fades them.
	 */
	private void setEffectView() {
		effectView = new LinearLayout(this);
		effectView.bringToFront();
		effectView.setBackgroundResource(android.R.color.white);
		effectView.setVisibility(View.INVISIBLE);
		addContentView(effectView, new LinearLayout.LayoutParams(displayWidth, displayHeight));

		effectTextView = new LinearLayout(this);
		effectTextView.setVisibility(View.INVISIBLE);
		effectTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

		TextView textView = new TextView(this);
		textView.setText("4 Lines \nDelete!!");
		textView.setTextSize(30);
		textView.setTextColor(Color.rgb(100, 100, 255));
		textView.setShadowLayer(3.0f, 2, 2, Color.GRAY);
		textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);

		effectTextView.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addContentView(effectTextView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	public void setHeaderNavigation() {
		TextView tetrisTextLogo = (TextView) findViewById(R.id.tetrisTextLogo);
		tetrisTextLogo.setOnClickListener(this);
	}

	public void setFooterNavigation() {
		ImageView tetrisImagePause = (ImageView) findViewById(R.id.tetrisImagePause);
		tetrisImagePause.setOnClickListener(this);
		ImageView tetrisImageLeft = (ImageView) findViewById(R.id.tetrisImageLeft);
		tetrisImageLeft.setOnClickListener(this);
		ImageView tetrisImageRight = (ImageView) findViewById(R.id.tetrisImageRight);
		tetrisImageRight.setOnClickListener(this);
		ImageView tetrisImageTurnRight = (ImageView) findViewById(R.id.tetrisImageTurnRight);
		tetrisImageTurnRight.setOnClickListener(this);
		ImageView tetrisImageDrop = (ImageView) findViewById(R.id.tetrisImageDrop);
		tetrisImageDrop.setOnClickListener(this);

		ImageView tetrisImageDown = (ImageView) findViewById(R.id.tetrisImageDown);
		// The down button works as press-and-hold: ACTION_DOWN starts the 80 ms repeat in dHandler
		// and ACTION_UP removes the pending step. While paused the touch is not consumed and
		// nothing starts.
		tetrisImageDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent e) {
				if (state == 0) {
					return false;
				}
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dHandler.sendEmptyMessage(1);
					break;
				case MotionEvent.ACTION_UP:
					dHandler.removeMessages(1);
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Zero-pads to five digits to match the 99999 cap in clearRows, e.g. 420 shows as "Score :
	 * 00420".
	 */
	public static void changeScore(int score, int highScore) {
		tetrisTextScore.setText("Score : " + String.format("%05d", score));
		tetrisTextHighScore.setText("High : " + String.format("%05d", highScore));
	};

	/**
	 * The level goes to three digits to match the 999 cap; the null check covers calls after
	 * onDestroy has cleared the static view.
	 */
	public static void changeLevel(int level) {
		if (tetrisTextLevel != null) {
			tetrisTextLevel.setText("Lv : " + String.format("%03d", level));
		}
	};

	/**
	 * Builds the image address from the server-provided folder and a number from getImageId; the
	 * download retries until it succeeds.
	 */
	public void changeBgImage(String imageIndex) {
		imageUrl = imageDir + "tetris_bg" + imageIndex + ".png";
		loadImage();
	};

	public void loadImage() {
		new loadImageAsync().execute();
	}

	/**
	 * Adds one 35 dp star icon to the left column each time the speed tier rises; 35 dp at density
	 * 2 rounds from 70.5 down to 70 px.
	 */
	public void addSpeedStar() {
		float GESTURE_THRESHOLD_DIP = 35.0f;
		float scale = getResources().getDisplayMetrics().density;
		int viewPx = (int) (GESTURE_THRESHOLD_DIP * scale + 0.5f);

		ImageView tetrisImageStar = new ImageView(this);
		tetrisImageStar.setImageResource(R.drawable.tetris_icon_star);
		tetrisLayoutMainLeft.addView(tetrisImageStar, viewPx, viewPx);
	};

	public void resetSpeedStar() {
	};

	/**
	 * Flashes the white layer from 0.1 to 0.4 alpha over 200 ms, and hides it with a reverse fade
	 * 200 ms later. The label fades out over 1000 ms, starting 300 ms after it appears.
	 */
	public void tetrisEffectStart() {
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(0.1f, 0.4f);
		set.addAnimation(alpha);
		set.setDuration(200);
		effectView.startAnimation(set);
		effectView.setVisibility(View.VISIBLE);
		new Handler().postDelayed(tetrisEffectEnd, 200);

		effectTextView.setVisibility(View.VISIBLE);
		new Handler().postDelayed(tetrisTextEffectEnd, 300);
	}

	private final Runnable tetrisEffectEnd = new Runnable() { // 終了時の処理
		@Override
		public void run() {
			AnimationSet set = new AnimationSet(true);
			AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.1f);
			set.addAnimation(alpha);
			set.setDuration(200);
			effectView.startAnimation(set);
			effectView.setVisibility(View.INVISIBLE);
		}
	};

	private final Runnable tetrisTextEffectEnd = new Runnable() { // 終了時の処理
		@Override
		public void run() {
			AnimationSet set = new AnimationSet(true);
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.1f);
			set.addAnimation(alpha);
			set.setDuration(1000);
			effectTextView.startAnimation(set);
			effectTextView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Uploads the score before asking, so it is sent whether or not the player leaves. Yes
	 * finishes the activity, and No restarts gravity and music and marks the game running.
	 */
	private void backApp() {
		uploadScore();
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("KOMOREBI").setMessage(resources.getString(R.string.tetris_back_app)).setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mFieldView.startAnime();
				state = 1;
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		// Key codes: 1 pause, 2 left, 3 right, 4 rotate, 5 hard drop, 6 one step down, 7 logo
		// (pause then leave dialog).
		int keyCode = 0;
		switch (v.getId()) {
		case R.id.tetrisImagePause:
			keyCode = 1;
			break;
		case R.id.tetrisImageLeft:
			keyCode = 2;
			break;
		case R.id.tetrisImageRight:
			keyCode = 3;
			break;
		case R.id.tetrisImageTurnRight:
			keyCode = 4;
			break;
		case R.id.tetrisImageDrop:
			keyCode = 5;
			break;
		case R.id.tetrisImageDown:
			keyCode = 6;
			break;
		case R.id.tetrisTextLogo:
			keyCode = 7;
			// Forcing state to 1 makes the toggle below always take the pause branch before the
			// leave dialog opens.
			state = 1;
			break;
		}
		if (keyCode == 1 || keyCode == 7) {
			ImageView tetrisImagePause = (ImageView) findViewById(R.id.tetrisImagePause);
			if (state == 1) {
				tetrisImagePause.setImageResource(R.drawable.tetris_icon_start);
				mFieldView.stopAnime(); // ゲームストップ
				state = 0;
			} else {
				tetrisImagePause.setImageResource(R.drawable.tetris_icon_pause);
				mFieldView.startAnime(); // ゲームスタート
				state = 1;
			}
			if (keyCode == 7) {
				backApp();
			}
		} else if (state == 1) {
			mFieldView.clickEvent(keyCode);
		}
	}

	/**
	 * Builds one query parameter from the customer id, game id and high score. Each value is
	 * masked (game id to its low 20 bits, score to its low 28), XORed with the same key and
	 * written as hex. toHexString drops leading zeros, so the loops pad each value to exactly 8
	 * digits.
	 */
	public void uploadScore() {
		String requestUrl = "http://komorebi.example/api/tetris_end.php";
		int key = 912345678;

		int param1 = Integer.parseInt(customerId);
		param1 &= 0xFFFFFFFF;
		int param2 = gameId;
		param2 &= 0x000FFFFF;
		int param3 = highScore;
		param3 &= 0x0FFFFFFF;

		param1 ^= key;
		param2 ^= key;
		param3 ^= key;

		String hex1 = Integer.toHexString(param1);
		String hex2 = Integer.toHexString(param2);
		String hex3 = Integer.toHexString(param3);

		for (; hex1.length() < 8;) {
			hex1 = "0" + hex1;
		}
		for (; hex2.length() < 8;) {
			hex2 = "0" + hex2;
		}
		for (; hex3.length() < 8;) {
			hex3 = "0" + hex3;
		}

		// The letters separate the three fields, giving a fixed 27-character value: "a", 8 digits,
		// "b", 8 digits, "c", 8 digits.
		String hex = "a" + hex1 + "b" + hex2 + "c" + hex3;

		uploadUrl = requestUrl + "?param=" + hex;
		sendRequest();
	}

	public void sendRequest() {
		new sendRequestAsync().execute();
	}

	/**
	 * Fire-and-forget: the server reply is read on a background thread and then ignored.
	 */
	private class sendRequestAsync extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			return Util.sendRequest(uploadUrl);
		}

		@Override
		protected void onPostExecute(String jsonData) {
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent e) {
		if (state == 0) {
			return false;
		}
		gestureDetector.onTouchEvent(e);
		if ((e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) && downFlag == 1) {
			dHandler.removeMessages(1);
			downFlag = 0;
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		gestureX = x;
		gestureY = y;
		gestureT = (int) System.currentTimeMillis();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int y = (int) e2.getY();

		if (y - gestureY > 180 && mFieldView != null) {
			mFieldView.clickEvent(5);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		int x = (int) e2.getX();
		int now = (int) System.currentTimeMillis();
		int moveTime = now - gestureT;
		if (
			((x < gestureX && gestureX - x < 50) || (x > gestureX && x - gestureX < 50))
			|| moveTime < 100
			|| (x % 3 != 0)
			|| mFieldView == null
		) {
			return true;
		}
		if (x > gestureX) {
			mFieldView.clickEvent(3);
		} else {
			mFieldView.clickEvent(2);
		}
		gestureX = x;
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (downFlag == 0) {
			dHandler.sendEmptyMessage(1);
			downFlag = 1;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (downFlag == 1) {
			dHandler.removeMessages(1);
			downFlag = 0;
		} else {
			if (mFieldView != null) {
				mFieldView.clickEvent(4);
			}
		}
		return false;
	}

	/**
	 * Owns the grid, the falling piece, its position and the gravity loop. The activity reads
	 * nextBlock from here for the preview.
	 */
	private class FieldView extends SurfaceView {

		private static final int INVALIDATE = 1;
		private static final int DROPBLOCK = 2;

		Random mRand = new Random(System.currentTimeMillis());

		/**
		 * Seven piece shapes, each stored in the smallest square or bar that holds all its
		 * rotations. Every cell holds that piece's color index, so a merged cell keeps its color
		 * in map.
		 */
		int[][][] blocks = new int[][][] {

		{ { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 } },

		{ { 2, 2, }, { 2, 2 } },

		{ { 0, 3, 0 }, { 3, 3, 0 }, { 0, 3, 0 } },

		{ { 0, 4, 0 }, { 0, 4, 0 }, { 4, 4, 0 } },

		{ { 5, 5, 0 }, { 0, 5, 0 }, { 0, 5, 0 } },

		{ { 6, 0, 0 }, { 6, 6, 0 }, { 0, 6, 0 } },

		{ { 0, 7, 0 }, { 7, 7, 0 }, { 7, 0, 0 } }

		};

		int[][] block;
		int[][] nextBlock;

		ArrayList<String> indexes = new ArrayList<String>();
		ArrayList<String> bgIndexes = new ArrayList<String>();

		int posx = 4; // 位置
		int posy = 0;

		/**
		 * Rows of mapWidth cells: 0 is empty, 1 to 7 are locked blocks, and 9 is the ghost
		 * preview. Rows are allocated in initGame and replaced whole by clearRows.
		 */
		int[][] map = new int[mapHeight][];

		public FieldView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}

		/**
		 * Draws from a bag of the seven piece indexes without replacement and refills it when the
		 * last one is taken, so every 7 draws after a refill hand out each shape once. For
		 * example, with only "3" left, piece 3 is returned and the bag is reset to all seven.
		 */
		public int[][] getBlock() {
			int index = mRand.nextInt(indexes.size());
			int blockIndex = Integer.parseInt(indexes.get(index));
			int[][] cBlock = blocks[blockIndex];
			if (indexes.size() == 1) {
				initIndexes();
			} else {
				indexes.remove(index);
			}
			return cBlock;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The falling piece is drawn first and the map over it. Empty map cells draw only a
			// faint outline, so the piece stays visible, and ghost cells draw translucent on top.
			canvas.translate(fieldLeft, fieldTop); // 描画原点をフィールド左上に合わせる
			paintMatrix(canvas, block, posx, posy); // 現在のブロック
			paintMatrix(canvas, map, 0, 0); // 背景
		}

		public void initBgIndexes() {
			bgIndexes = new ArrayList<String>();
			bgIndexes.add("1");
			bgIndexes.add("2");
			bgIndexes.add("3");
			bgIndexes.add("4");
			bgIndexes.add("5");
			bgIndexes.add("6");
			bgIndexes.add("7");
			bgIndexes.add("8");
			bgIndexes.add("9");
			bgIndexes.add("10");
			bgIndexes.add("11");
			bgIndexes.add("12");
			bgIndexes.add("13");
			bgIndexes.add("14");
			bgIndexes.add("15");
			bgIndexes.add("16");
			bgIndexes.add("17");
			bgIndexes.add("18");
			bgIndexes.add("19");
			bgIndexes.add("20");
		}

		/**
		 * Picks a random background number and removes it, so no image repeats until initGame
		 * refills the list.
		 */
		public String getImageId() {
			String bgIndex;
			Random mRand = new Random(System.currentTimeMillis());
			int index = mRand.nextInt(bgIndexes.size());
			bgIndex = bgIndexes.get(index);
			bgIndexes.remove(index);
			return bgIndex;
		}

		/**
		 * Stops gravity and music and uploads the score before asking. Yes resets the grid and
		 * counters and restarts, and No closes the activity.
		 */
		public void gameOver() {
			stopAnime();
			uploadScore();
			new AlertDialog.Builder(TetrisActivity.this).setIcon(R.drawable.ic_launcher).setTitle(resources.getString(R.string.tetris_gameover_title)).setMessage(resources.getString(R.string.tetris_gameover_message)).setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					initGame();
					startAnime();
					changeScore(score, highScore);
					changeLevel(level);
				}
			}).setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}

		/**
		 * Every key redraws afterwards; moves that do not fit leave the piece where it is, but the
		 * ghost is still recomputed and the sound still plays.
		 */
		public boolean clickEvent(int keyCode) {
			switch (keyCode) {
			case 2:
				if (check(block, posx - 1, posy)) {
					posx--;
				}
				getGhost();
				sound.startSe(R.raw.se71, 0.2f);
				break;
			case 3:
				if (check(block, posx + 1, posy)) {
					posx++;
				}
				getGhost();
				sound.startSe(R.raw.se71, 0.2f);
				break;
			case 4:
				// The rotated shape is tried in place, then one column right, one left and two
				// left; if none fits, the old shape stays.
				int[][] newBlock = rotate(block);
				if (check(newBlock, posx, posy)) {
					block = newBlock;
				} else if (check(newBlock, posx + 1, posy)) {
					block = newBlock;
					posx++;
				} else if (check(newBlock, posx - 1, posy)) {
					block = newBlock;
					posx--;
				} else if (check(newBlock, posx - 2, posy)) {
					block = newBlock;
					posx -= 2;
				}
				getGhost();
				sound.startSe(R.raw.se24, 0.4f);
				break;
			case 5:
				// Scans down to the first row that does not fit and puts the piece one row above
				// it. The piece locks only on the next gravity tick, so it can still slide until
				// then.
				int y;
				for (y = posy; check(block, posx, y); y++) {
				}
				if (y > 0) {
					posy = y - 1; // 一番下まで行ってしまうのでひとつ戻す
				}
				sound.startSe(R.raw.se18);
				break;
			case 6:
				if (check(block, posx, posy + 1)) {
					posy++;
				}
				getGhost();
				break;
			}
			mHandler.sendEmptyMessage(INVALIDATE);
			invalidate();
			return true;
		}

		/**
		 * The order matters: the bag must be filled before the two getBlock calls, the background
		 * list before getImageId, and getGhost runs last because it needs both the cleared map and
		 * the current block.
		 */
		public void initGame() {
			for (int y = 0; y < mapHeight; y++) {
				map[y] = new int[mapWidth];
				for (int x = 0; x < mapWidth; x++) {
					map[y][x] = 0;
				}
			}
			state = 1;
			score = 0;
			level = 1;
			lines = 0;
			speed = 1;
			delay = 688;
			nowSpeed = 1;
			initIndexes();
			block = getBlock();
			nextBlock = getBlock();
			resetSpeedStar();
			initBgIndexes();
			changeBgImage(getImageId());
			getGhost();
		};

		public void initIndexes() {
			indexes = new ArrayList<String>();
			indexes.add("0");
			indexes.add("1");
			indexes.add("2");
			indexes.add("3");
			indexes.add("4");
			indexes.add("5");
			indexes.add("6");
		};

		/**
		 * Draws any matrix with cells blockSize wide at the given grid offset. Colored cells get
		 * three nested rectangles (outer border, inner border, fill), ghost cells one translucent
		 * rectangle, and empty map cells a thin outline.
		 */
		private void paintMatrix(Canvas canvas, int[][] matrix, int offsetx, int offsety) {
			final ShapeDrawable rect = new ShapeDrawable(new RectShape());
			Paint fill_paint = new Paint();
			fill_paint.setStyle(Style.STROKE);
			fill_paint.setColor(0x33FFFFFF);

			int h = matrix.length;
			int w = matrix[0].length;

			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int type = matrix[y][x];
					// A height of 20 (mapHeight) marks the map itself; pieces are at most 4 rows,
					// so their empty cells are simply skipped.
					if (h != 20 && type == 0) {
						continue;
					}
					int px = (x + offsetx) * blockSize;
					int py = (y + offsety) * blockSize;
					if (type != 0 && type != 9) {
						rect.getPaint().setColor(outBorderColors[type]);
						rect.setBounds(px + 1, py + 1, px + blockSize - 2, py + blockSize - 2);
						rect.draw(canvas);

						rect.getPaint().setColor(inBorderColors[type]);
						rect.setBounds(px + 3, py + 3, px + blockSize - 6, py + blockSize - 6);
						rect.draw(canvas);

						rect.getPaint().setColor(blockColors[type]);
						rect.setBounds(px + 7, py + 7, px + blockSize - 9, py + blockSize - 9);
						rect.draw(canvas);
					} else if (type == 9) {
						rect.getPaint().setColor(ghostColor);
						rect.setBounds(px + 1, py + 1, px + blockSize - 2, py + blockSize - 2);
						rect.draw(canvas);
					} else if (h == 20) {
						canvas.drawRect(px, py, px + blockSize, py + blockSize, fill_paint);
					}
				}
		}

		/**
		 * Tests whether the shape fits at the offset. One empty edge column or bottom row may hang
		 * outside the grid, which the padding values allow. Example: the bar piece {0,1,0} has
		 * empty left and right columns, so offsetx -1 passes since -1 + 1 = 0, and offsetx 8
		 * passes since 3 + 8 - 1 = 10 is not above mapWidth.
		 */
		boolean check(int[][] block, int offsetx, int offsety) // ブロックの位置チェック
		{
			int leftPadding = getLeftPadding(block);
			int rightPadding = getRightPadding(block);
			int bottomPadding = getBottomPadding(block);
			if (offsetx + leftPadding < 0 || offsety < 0 || mapHeight < block.length + offsety - bottomPadding || mapWidth < block[0].length + offsetx - rightPadding) {
				return false;
			}
			for (int y = 0; y < block.length; y++) {
				for (int x = 0; x < block[y].length; x++) {
					// Testing the piece cell first short-circuits the map lookup for empty cells,
					// which may lie one column or row outside the grid. Ghost cells count as
					// empty.
					if (block[y][x] != 0 && map[y + offsety][x + offsetx] != 0 && map[y + offsety][x + offsetx] != 9) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Only the outermost column is checked, giving 1 if it is all empty and 0 otherwise; the
		 * shapes here have at most one empty edge column.
		 */
		int getLeftPadding(int[][] block) {
			int x = 0;
			for (int y = 0; y < block.length; y++) {
				if (block[y][x] != 0) {
					return 0;
				}
			}
			return 1;
		}

		int getRightPadding(int[][] block) {
			int x = block[0].length - 1;
			for (int y = 0; y < block.length; y++) {
				if (block[y][x] != 0) {
					return 0;
				}
			}
			return 1;
		}

		int getBottomPadding(int[][] block) {
			int y = block.length - 1;
			for (int x = 0; x < block[y].length; x++) {
				if (block[y][x] != 0) {
					return 0;
				}
			}
			return 1;
		}

		/**
		 * The caller must have passed check at this offset. Only non-zero cells are copied, so
		 * they overwrite ghost markers and leave neighbours alone.
		 */
		void mergeMatrix(int[][] block, int offsetx, int offsety) // ブロック置く
		{
			for (int y = 0; y < block.length; y++) {
				for (int x = 0; x < block[0].length; x++) {
					if (block[y][x] != 0) {
						map[offsety + y][offsetx + x] = block[y][x];
					}
				}
			}
		}

		/**
		 * Clears every old ghost cell, then drops a copy of the current piece as far as check
		 * allows and marks its cells with 9. This must run after each move or rotation, or the
		 * preview shows the old landing spot.
		 */
		public void getGhost()
		{
			int y;
			for (y = 0; y < mapHeight; ++y) {
				for (int x = 0; x < mapWidth; ++x) {
					if(map[y][x] == 9) {
						map[y][x] = 0;
					}
				}
			}
			for (y = posy; check(block, posx, y); y++)
			{
			}
			if (y > 0) {
				y--;
			} else {
				y = 0;
			}
			for (int y2 = 0; y2 < block.length; ++y2) {
				for (int x2 = 0; x2 < block[0].length; ++x2) {
					if(block[y2][x2] != 0) {
						map[y+y2][posx+x2] = 9;
					}
				}
			}
		}

		/**
		 * A row counts as full when no cell is 0, so a ghost cell (9) counts as filled. Full rows
		 * are nulled first and compacted afterwards.
		 */
		void clearRows() // フルに埋まった行を消す
		{
			int deleteLines = 0;
			for (int y = 0; y < mapHeight; y++) {
				boolean full = true;
				for (int x = 0; x < mapWidth; x++) {
					if (map[y][x] == 0) {
						full = false;
						break;
					}
				}
				if (full == true) {
					map[y] = null;
					deleteLines++;
				}
			}
			if (deleteLines > 0) {
				// Points grow faster than the row count: 1 row 5, 2 rows 15, 3 rows 30, 4 rows
				// 100. Level also rises by the number of rows, on top of the one level each lock
				// adds.
				switch (deleteLines) {
				case 1:
					score += 5;
					break;
				case 2:
					score += 15;
					break;
				case 3:
					score += 30;
					break;
				case 4:
					score += 100;
					break;
				default:
					break;
				}
				lines += deleteLines;
				level += deleteLines;

				// The cap keeps the score within the five digits that changeScore shows.
				if (score > 99999) {
					score = 99999;
				}
				if (score > highScore) {
					highScore = score;
				}
				changeScore(score, highScore);

				int i;
				i = R.raw.se_tetris1;
				if (deleteLines == 4) {
					i = R.raw.se_tetris2;
				}
				sound.startSe(i);
				if (deleteLines == 4) {
					tetrisEffectStart();
				}
			}
			// Copies the surviving rows bottom up, then fills the top with fresh empty rows.
			// Example: if only row 19 was full, rows 18..0 move to 19..1, y2 ends at 0 and row 0
			// becomes empty.
			int[][] newMap = new int[mapHeight][];
			int y2 = mapHeight - 1;
			for (int y = mapHeight - 1; y >= 0; y--) {
				if (map[y] == null) {
					continue;
				}
				newMap[y2--] = map[y];
			}
			// 開いた場所を新しく生成する
			for (int y = 0; y <= y2; ++y) {
				int[] line = new int[mapWidth];
				for (int x = 0; x < mapWidth; ++x) {
					line[x] = 0;
				}
				newMap[y] = line;
			}
			map = newMap;
		}

		/**
		 * Row y of the input becomes column (height - 1 - y) of the output. The 4x3 bar, with its
		 * cells in column 1, becomes a 3x4 matrix whose row 1 is all 1s.
		 */
		int[][] rotate(int[][] block) // 時計回りに回転
		{
			int[][] rotated = new int[block[0].length][];
			for (int x = 0; x < block[0].length; x++) {
				rotated[x] = new int[block.length];
				for (int y = 0; y < block.length; y++) {
					rotated[x][block.length - y - 1] = block[y][x];
				}
			}
			return rotated;
		}

		/**
		 * Sends the first DROPBLOCK at once; each DROPBLOCK then posts the next one, so gravity
		 * runs until stopAnime removes the pending message.
		 */
		public void startAnime() {
			mHandler.sendEmptyMessage(INVALIDATE);
			mHandler.sendEmptyMessage(DROPBLOCK); // 落下開始
			sound.startBgm(12);
		}

		public void stopAnime() {
			mHandler.removeMessages(INVALIDATE);
			mHandler.removeMessages(DROPBLOCK); // 落下停止
			sound.stopBgm();
		}

		/**
		 * Runs on the main thread, so it shares block, posx, posy and map with the input handlers
		 * without locking.
		 */
		private final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DROPBLOCK:
					if (check(block, posx, posy + 1)) {
						posy++; // ブロックを下へ
					} else {
						// Locking order: write the piece into the map, clear full rows, cancel any
						// held soft drop so it does not carry into the new piece, then spawn the
						// preview piece at column 4, row 0.
						mergeMatrix(block, posx, posy);
						clearRows();
						if (downFlag == 1) {
							dHandler.removeMessages(1);
							downFlag = 0;
						}
						posx = 4;
						posy = 0; // 場所を初期位置に
						level++;
						if (level > 999) {
							level = 999;
						}
						changeLevel(level);
						block = nextBlock;
						nextBlock = getBlock();
						mNextView.drawNextBlock();
						// If the new piece already overlaps at spawn, the game ends, and the break
						// skips rescheduling, so gravity stops.
						if (!check(block, posx, posy)) {
							invalidate();
							gameOver();
							break;
						}
						getGhost();
					}
					invalidate();
					Message massage = new Message();
					massage.what = DROPBLOCK;
					// Each speed tier spans upLevel levels; with upLevel 50, levels 1 to 50 give
					// speed 1 and level 51 gives speed 2. A tier change adds a star and loads a
					// new background.
					speed = ((level - 1) / upLevel) + 1;
					if (speed != nowSpeed) {
						nowSpeed = speed;
						addSpeedStar();
						changeBgImage(getImageId());
					}
					if (level == 999) {
						speed = 11;
						delay = maxSpeed;
					} else {
						if (speed > 10) {
							speed = 10;
						}
						// Each tier takes upSpeed ms off startSpeed. With 1000 and 100, speed 1
						// waits 1000 ms and speed 10 (the cap) waits 100 ms; level 999 switches to
						// maxSpeed instead.
						delay = startSpeed + upSpeed - speed * upSpeed;
					}
					sendMessageDelayed(massage, delay); // 次の落下をリクエスト
					break;

				case INVALIDATE:
					invalidate();
					break;
				}
			}
		};
	}

	/**
	 * On failure it pauses in the background and then starts a fresh task from onPostExecute, so
	 * the loading screen stays until the settings arrive.
	 */
	class loadJsonAsync extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			String jsonData = Util.sendRequest(jsonUrl);
			if (jsonData == null) {
				Util.pauseBeforeRetry();
			}
			return jsonData;
		}

		@Override
		protected void onPostExecute(String jsonData) {
			if (jsonData == null) {
				loadJson();
			} else {
				parseJson(jsonData);
				loadJsonPost();
			}
		}
	}

	/**
	 * Retries the same image address until a bitmap is returned, then shows it behind the
	 * playfield.
	 */
	private class loadImageAsync extends AsyncTask<Object, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = Util.getImageBitmap(imageUrl);
			if (bitmap == null) {
				Util.pauseBeforeRetry();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				loadImage();
			} else {
				tetrisImageBackground.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Draws the preview piece taken from mFieldView.nextBlock. setWillNotDraw(false) is needed so
	 * this SurfaceView's onDraw is called at all.
	 */
	private class NextView extends SurfaceView {
		public NextView(Context context) {
			super(context);
			setWillNotDraw(false);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}

		int nextHeight;
		int nextBlockSize;
		int init = 0;

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			// The size is known only once laid out, so the first draw fixes the cell size at a
			// quarter of the view height, since the tallest piece is 4 rows. It also writes the
			// first score line.
			if (init == 0) {
				nextHeight = getHeight();
				nextBlockSize = nextHeight / 4;
				init = 1;
				changeScore(score, highScore);
			}
			int[][] matrix = mFieldView.nextBlock;
			final ShapeDrawable rect = new ShapeDrawable(new RectShape());
			int h = matrix.length;
			int w = matrix[0].length;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					if (matrix[y][x] == 0) {
						continue;
					}
					int px = x * nextBlockSize;
					int py = y * nextBlockSize;
					int type = matrix[y][x];
					rect.getPaint().setColor(outBorderColors[type]);
					rect.setBounds(px + 1, py + 1, px + nextBlockSize - 2, py + nextBlockSize - 2);
					rect.draw(canvas);

					rect.getPaint().setColor(inBorderColors[type]);
					rect.setBounds(px + 3, py + 3, px + nextBlockSize - 6, py + nextBlockSize - 6);
					rect.draw(canvas);

					rect.getPaint().setColor(blockColors[type]);
					rect.setBounds(px + 7, py + 7, px + nextBlockSize - 9, py + nextBlockSize - 9);
					rect.draw(canvas);
				}
		}

		/**
		 * postInvalidate queues a redraw, which picks up the nextBlock just replaced in the lock
		 * step.
		 */
		public void drawNextBlock() {
			postInvalidate();
		}
	}

	private class Idler implements MessageQueue.IdleHandler {
		public Idler() {
		}

		@Override
		public final boolean queueIdle() {
			return false;
		}
	}
}
