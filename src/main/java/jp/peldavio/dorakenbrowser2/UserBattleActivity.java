/*
 * Runs a scripted three-turn player-versus-enemy battle screen. onCreate reads prefs, builds views
 * and animations, starts a 500 ms blink loop, and launches loadJsonAsync, which fetches the battle
 * JSON, parses it into fields and the playerData/enemyData tables, downloads images, and retries
 * until it succeeds before loadJsonPost fills the status panel. Taps on attackCommand and
 * nextCommand advance state from player turns 0–2 to enemy turns 3–5, each through a chain of
 * Handler-posted Runnables whose last step shows turn text, reveals the NEXT bar and increments
 * state. At state 6, result picks the win or lose text from playerwin, and one more tap opens the
 * main activity chosen by classicCheck with gameurl.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBattleActivity extends Activity {

	Context context;
	Resources resources;
	TextView textViewVersusSkipMark = null;
	TextView textViewVersusCommandMark = null;
	TextView textViewVersusInfo = null;
	TextView textViewVersusNext = null;
	ImageView imageViewVersusSupport = null;
	ImageView imageViewVersusChar = null;
	LinearLayout linearLayoutVersusNext = null;
	RelativeLayout relativeLayoutVersusEffect = null;
	Bitmap bitmapChar = null;
	/**
	 * Support bitmaps indexed by turn; only turns whose type is "2" get one, so the others stay
	 * null.
	 */
	Bitmap[] bitmapSupportPlayer = new Bitmap[3];
	Bitmap[] bitmapSupportEnemy = new Bitmap[3];
	AnimationDrawable loading;
	SoundLite sound;
	Class<?> className;

	String jsonUrl = "";
	/**
	 * Right-pointing triangle that blinks beside the command menu and, once commandLock is 1,
	 * before "NEXT".
	 */
	String mark = "\u25ba";
	String commandMark = mark;
	/**
	 * Base for image downloads; loadJsonAsync appends "enemy/" or "attack/" plus a file name from
	 * the JSON.
	 */
	String imageDir = "http://game.example/member/html5/vs/images/";

	/* json data */
	int playerwin = 0;
	int level = 1;
	int atk = 1;
	int guard = 1;
	int pspeed = 1;
	String occupation = "";
	String name_player = "";
	String textatk = "";
	String skillattack = "";
	String enemy_name = "";
	String enemy_img = "";
	String gameurl = "";
	/* value format String[param][turn]
	 * 
	 * param
	 * 0:text, 1:img, 2:fail(0 or 1), 3:type(1 or 2)
	 * type: 1=attack 2=support 
	 * turn
	 * 0:1turn, 1:2turn, 2:3turn
	 */
	String[][] playerData = new String[4][3];
	String[][] enemyData = new String[4][3];
	
	/* 
	 * state:
	 * 0 playerTurn1, 1 playerTurn2, 2 playerTurn3
	 * 3 enemyTurn1, 4 enemyTurn2, 5 enemyTurn3, 6 finished
	 * result:
	 * 0 battle, 1 win, 2 lose
	 * 4 back to the main activity
	 * 
	 */
	int state = 0;
	int result = 0;
	int versusResult = 0;

	int configLang;
	/**
	 * 0 until the first attack or skip, then 1; it stops attackCommand from firing twice and
	 * switches the blink loop from the command mark to the NEXT label.
	 */
	int commandLock = 0;

	AlphaAnimation attackAlphaStart = null;
	AlphaAnimation attackAlphaEnd = null;
	AlphaAnimation damageAlphaStart = null;
	AlphaAnimation damageAlphaEnd = null;
	TranslateAnimation supportPlayerInTranslate = null;
	TranslateAnimation supportPlayerOutTranslate = null;
	TranslateAnimation supportEnemyInTranslate = null;
	TranslateAnimation supportEnemyOutTranslate = null;

	/**
	 * Milliseconds, used both as animation durations and as postDelayed offsets, so one attack or
	 * damage flash sequence lasts 4 × 100 = 400 ms.
	 */
	int alphaDuration = 100;
	int translateDuration = 500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		resources = getResources();
		Intent intent = getIntent();
		jsonUrl = intent.getStringExtra("jsonUrl");
		configLang = intent.getIntExtra("configLang", 0);
		Util.setLocale(context, configLang);
		SharedPreferences pref;

		//set frame size
		pref = getSharedPreferences("frame", Activity.MODE_PRIVATE);
		// Both default to 0 when the frame prefs are missing, which gives zero-sized loading,
		// character and support views.
		int displayWidth = pref.getInt("displayWidth", 0);
		int loadingHeight = pref.getInt("loadingHeight", 0);

		//set config
		pref = getSharedPreferences("config", Activity.MODE_PRIVATE);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		boolean classicCheck = pref.getBoolean("classicCheck", false);

		setContentView(R.layout.activity_user_battle);

		imageViewVersusSupport = (ImageView) findViewById(R.id.imageViewVersusSupport);
		imageViewVersusChar = (ImageView)findViewById(R.id.imageViewVersusChar);
		textViewVersusSkipMark = (TextView)findViewById(R.id.textViewVersusSkipMark);
		textViewVersusCommandMark = (TextView)findViewById(R.id.textViewVersusCommandMark);
		textViewVersusInfo = (TextView)findViewById(R.id.textViewVersusInfo);
		textViewVersusNext = (TextView)findViewById(R.id.textViewVersusNext);
		relativeLayoutVersusEffect = (RelativeLayout)findViewById(R.id.relativeLayoutVersusEffect);
		linearLayoutVersusNext = (LinearLayout)findViewById(R.id.linearLayoutVersusNext);

		//make loading
		ImageView imageViewLoading;
		LinearLayout.LayoutParams params;

		imageViewLoading = (ImageView)findViewById(R.id.imageViewLoading);
		params = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(params);
		loading = (AnimationDrawable)imageViewLoading.getBackground();
		loading.start();

		commandMark = "\n" + mark + "\n";
		// Starts the self-rescheduling blink loop; onDestroy stops it by removing what == 0
		// messages.
		timeHandler.sendEmptyMessage(0);


		attackAlphaStart = new AlphaAnimation(1.0f, 0.1f);
		attackAlphaStart.setDuration(alphaDuration);
		attackAlphaEnd = new AlphaAnimation(0.1f, 1.0f);
		attackAlphaEnd.setDuration(alphaDuration);

		damageAlphaStart = new AlphaAnimation(0.0f, 0.8f);
		damageAlphaStart.setDuration(alphaDuration);
		damageAlphaEnd = new AlphaAnimation(0.8f, 0.0f);
		damageAlphaEnd.setDuration(alphaDuration);

		// The support image starts one width left of the screen (see its margin below), so this
		// slides it from off-screen into view, and fillAfter holds it there until the out
		// animation.
		supportPlayerInTranslate = new TranslateAnimation(0, displayWidth, 0, 0);
		supportPlayerInTranslate.setDuration(translateDuration);
		supportPlayerInTranslate.setInterpolator(new DecelerateInterpolator(1.0f));
		supportPlayerInTranslate.setFillAfter(true);
		// Moves it from the visible position to one width further right, off the right edge.
		supportPlayerOutTranslate = new TranslateAnimation(displayWidth, displayWidth*2, 0, 0);
		supportPlayerOutTranslate.setDuration(translateDuration);
		supportPlayerOutTranslate.setInterpolator(new DecelerateInterpolator(1.0f));
		// Enemy support enters from the right and exits leftwards back to the off-screen start,
		// the mirror of the player pair.
		supportEnemyInTranslate = new TranslateAnimation(displayWidth*2, displayWidth, 0, 0);
		supportEnemyInTranslate.setDuration(translateDuration);
		supportEnemyInTranslate.setInterpolator(new DecelerateInterpolator(1.0f));
		supportEnemyInTranslate.setFillAfter(true);
		supportEnemyOutTranslate = new TranslateAnimation(displayWidth, 0, 0, 0);
		supportEnemyOutTranslate.setDuration(translateDuration);
		supportEnemyOutTranslate.setInterpolator(new DecelerateInterpolator(1.0f));

		//character image 23*26
		RelativeLayout.LayoutParams rParams;
		// Height keeps a 23:26 ratio via float division then truncation; a width of 230 gives 260,
		// and 360 gives 406.95, cut to 406.
		rParams = new RelativeLayout.LayoutParams(displayWidth, (int)((float)displayWidth/23*26));
		imageViewVersusChar.setLayoutParams(rParams);
		linearLayoutVersusNext.setLayoutParams(rParams);
		relativeLayoutVersusEffect.setLayoutParams(rParams);
		//support image 23*26
		rParams = new RelativeLayout.LayoutParams(displayWidth, (int)((float)displayWidth/23*26));
		// The negative left margin parks the support image one display width off the left edge,
		// the origin for all four translate animations.
		rParams.setMargins(-displayWidth, 0, 0, 0);
		imageViewVersusSupport.setLayoutParams(rParams);

		sound = new SoundLite(context, bgmCheck, seCheck , voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.se17);
		sound.loadSe(R.raw.se18);
		sound.loadSe(R.raw.se19);

		// Target of the final nextCommand tap, which passes gameurl as "loadUrl".
		className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;

		//load json data
		loadJson();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Each call makes a new task because an AsyncTask instance can execute only once;
	 * onPostExecute calls this again on failure.
	 */
	public void loadJson() {
		loadJsonAsync loadJsonAsync = new loadJsonAsync();
		loadJsonAsync.execute();
	}

	/*
	 * json format
	 * {"content":{"level":value...},...}
	 * @return false when the data lacks a field or is no such JSON
	 */
	public boolean parseJson(String jsonData){
		try {
			JSONObject outerObject = new JSONObject(jsonData);
			// Reading content with getString and parsing again accepts it whether the server sends
			// a nested object or a string holding JSON.
			JSONObject contentObject = new JSONObject(outerObject.getString("content"));

			level = contentObject.getInt("level");
			atk = contentObject.getInt("atk");
			guard = contentObject.getInt("guard");
			pspeed = contentObject.getInt("pspeed");
			playerwin = contentObject.getInt("playerwin");
			occupation = contentObject.getString("occupation");
			name_player = contentObject.getString("name_player");
			textatk = contentObject.getString("textatk");
			skillattack = contentObject.getString("skillattack");
			enemy_name = contentObject.getString("enemyname");
			enemy_img = contentObject.getString("enemyimg");
			gameurl = contentObject.getString("gameurl");

			playerData[0][0] = contentObject.getString("pturn1_text");
			playerData[0][1] = contentObject.getString("pturn2_text");
			playerData[0][2] = contentObject.getString("pturn3_text");
			playerData[1][0] = contentObject.getString("pturn1_img");
			playerData[1][1] = contentObject.getString("pturn2_img");
			playerData[1][2] = contentObject.getString("pturn3_img");
			playerData[2][0] = contentObject.getString("pturn1_fail");
			playerData[2][1] = contentObject.getString("pturn2_fail");
			playerData[2][2] = contentObject.getString("pturn3_fail");
			playerData[3][0] = contentObject.getString("pturn1_type");
			playerData[3][1] = contentObject.getString("pturn2_type");
			playerData[3][2] = contentObject.getString("pturn3_type");

			enemyData[0][0] = contentObject.getString("eturn1_text");
			enemyData[0][1] = contentObject.getString("eturn2_text");
			enemyData[0][2] = contentObject.getString("eturn3_text");
			enemyData[1][0] = contentObject.getString("eturn1_img");
			enemyData[1][1] = contentObject.getString("eturn2_img");
			enemyData[1][2] = contentObject.getString("eturn3_img");
			enemyData[2][0] = contentObject.getString("eturn1_fail");
			enemyData[2][1] = contentObject.getString("eturn2_fail");
			enemyData[2][2] = contentObject.getString("eturn3_fail");
			enemyData[3][0] = contentObject.getString("eturn1_type");
			enemyData[3][1] = contentObject.getString("eturn2_type");
			enemyData[3][2] = contentObject.getString("eturn3_type");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs on the UI thread once parsing and downloads succeed; it shows the enemy image and
	 * status texts, then stops and hides the loading indicator.
	 */
	public void loadJsonPost() {
		TextView textViewVersusCommandAttack;
		TextView textViewVersusName;
		TextView textViewVersusJob;
		TextView textViewVersusLevel;
		TextView textViewVersusAtk;
		TextView textViewVersusGuard;
		TextView textViewVersusSpeed;

		imageViewVersusChar.setImageBitmap(bitmapChar);

		String textAtkSeparater = "";
		String stParamSeparater = "";
		int textAtkLength = textatk.length();
		// When configLang is 0, full-width spaces pad the labels: a 2-character textatk gets one
		// after it, and a longer than 3-character textatk puts length − 3 after the defense and
		// agility labels, e.g. 5 characters gives two each.
		if (configLang == 0) {
			if (textAtkLength == 2) {
				textAtkSeparater = "\u3000";//　全角スペース
			} else if (textAtkLength > 3) {
				for ( int i = 0; i < textAtkLength-3; i++) {
					stParamSeparater += "\u3000";
				}
			}
		}

		//menu
		textViewVersusCommandAttack = (TextView)findViewById(R.id.textViewVersusCommandAttack);

		//status
		textViewVersusName = (TextView)findViewById(R.id.textViewVersusName);
		textViewVersusJob = (TextView)findViewById(R.id.textViewVersusJob);
		textViewVersusLevel = (TextView)findViewById(R.id.textViewVersusLevel);
		textViewVersusAtk = (TextView)findViewById(R.id.textViewVersusAtk);
		textViewVersusGuard = (TextView)findViewById(R.id.textViewVersusGuard);
		textViewVersusSpeed = (TextView)findViewById(R.id.textViewVersusSpeed);

		/*setting*/
		textViewVersusInfo.setText(resources.getString(R.string.battle_encount, enemy_name));
		textViewVersusCommandAttack.setText(skillattack);
		textViewVersusName.setText(name_player);
		textViewVersusJob.setText(occupation);
		textViewVersusLevel.setText(resources.getString(R.string.battle_level)+"："+level);
		textViewVersusAtk.setText(textatk+textAtkSeparater+"："+atk);
		textViewVersusGuard.setText(resources.getString(R.string.battle_defense)+stParamSeparater+"："+guard);
		textViewVersusSpeed.setText(resources.getString(R.string.battle_agility)+stParamSeparater+"："+pspeed);
		loading.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler timeHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// A fresh Message is built for each tick, with what = 0 so onDestroy can cancel the
			// pending one.
			Message massage = new Message();

			int markVisible = textViewVersusSkipMark.getVisibility();

			// After commandLock is set, the command mark is cleared on the hide phase and never
			// restored, and the NEXT label toggles between "NEXT" and mark + " NEXT" each tick.
			if (commandLock == 1) {
				if (markVisible == View.VISIBLE) {
					textViewVersusSkipMark.setVisibility(View.GONE);
					textViewVersusCommandMark.setText("");
				} else {
					textViewVersusSkipMark.setVisibility(View.VISIBLE);
				}
				if (textViewVersusNext.getText().toString().equals("NEXT")) {
					textViewVersusNext.setText(mark + " NEXT");
				} else {
					textViewVersusNext.setText("NEXT");
				}
			} else {
				if (markVisible == View.VISIBLE) {
					textViewVersusSkipMark.setVisibility(View.GONE);
					textViewVersusCommandMark.setText("");
				} else {
					textViewVersusSkipMark.setVisibility(View.VISIBLE);
					textViewVersusCommandMark.setText(commandMark);
				}
			}


			massage.what = 0;
			sendMessageDelayed(massage,500);

		}
	};

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Removed before the views are nulled because handleMessage dereferences the text views
		// and would throw on a late tick.
		timeHandler.removeMessages(0);

		sound.stopBgm();
		sound.finish();

		textViewVersusSkipMark = null;
		textViewVersusCommandMark = null;
		textViewVersusInfo = null;
		textViewVersusNext = null;
		relativeLayoutVersusEffect = null;
		linearLayoutVersusNext = null;
		imageViewVersusSupport.setImageDrawable(null);
		imageViewVersusSupport = null;
		imageViewVersusChar.setImageDrawable(null);
		imageViewVersusChar = null;

		timeHandler = null;
		sound = null;

		loading = null;
		context = null;
		resources = null;

		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause(){
		super.onPause();

		sound.stopBgm();
	}

	@Override
	protected void onResume(){
		super.onResume();

		sound.startBgm(2, 1.0f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean consumed = false;
		// Back is consumed here without reaching the superclass, so the activity gets no default
		// Back handling and the battle cannot be left that way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//fire nothing
		}
		else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Starts player turn one with the attack flash; its finish step shows playerData[0][0],
	 * reveals NEXT and moves state to 1.
	 */
	public void attackCommand(View v) {
		if (commandLock != 1) {
			sound.startSe(R.raw.se11, 0.3f);
			commandLock = 1;
			showEffectAttack();
		}
	}

	/**
	 * Jumps to the end: state 6 makes every pending finish Runnable skip its turn logic, and the
	 * nextCommand call immediately shows the win or lose text and sets result to 4.
	 */
	public void skipCommand(View v) {
		TextView textViewVersusSkip;

		textViewVersusSkip = (TextView)findViewById(R.id.textViewVersusSkip);
		textViewVersusSkip.setText("　");
		textViewVersusSkipMark.setText("　");
		linearLayoutVersusNext.setVisibility(View.VISIBLE);

		commandLock = 1;
		state = 6;
		result = playerwin==1 ? 1 : 2;
		nextCommand(null);
	}

	public void nextCommand(View v) {
		// The leaving tap (result 4) plays no sound because the activity finishes right after.
		if (result != 4) {
			sound.startSe(R.raw.se11, 0.3f);
		}
		if (result == 0) {
			
			if (state < 3) {
				// A failed turn whose image name contains "buff" has no animation: its text shows
				// at once, state advances, and the NEXT bar stays visible.
				if (playerData[2][state].equals("1") && playerData[1][state].contains("buff")) {
					textViewVersusInfo.setText(playerData[0][state]);
					state++;
				} else if (playerData[3][state].equals("2")) {
					linearLayoutVersusNext.setVisibility(View.GONE);
					imageViewVersusSupport.setImageBitmap(bitmapSupportPlayer[state]);
					imageViewVersusSupport.setVisibility(View.VISIBLE);
					showEffectSupportPlayer();
				} else { 
					linearLayoutVersusNext.setVisibility(View.GONE);
					showEffectAttack();
				}
			} else if (state == 3) {
				linearLayoutVersusNext.setVisibility(View.GONE);
				showEffectDamege();
			} else if (state > 3) {
				// Maps states 4 and 5 to enemy columns 1 and 2.
				int enemyState = state - 3;
				if (enemyData[2][enemyState].equals("1") && enemyData[1][enemyState].contains("buff")) {//debuff or buff
					textViewVersusInfo.setText(enemyData[0][enemyState]);
					state++;
					// This path has no damage finish step, so result must be set here when the
					// last enemy turn ends.
					if (state >= 6) {
						result = playerwin==1 ? 1 : 2;
					}
				} else if (enemyData[3][enemyState].equals("2")) {
					linearLayoutVersusNext.setVisibility(View.GONE);
					imageViewVersusSupport.setImageBitmap(bitmapSupportEnemy[enemyState]);
					imageViewVersusSupport.setVisibility(View.VISIBLE);
					showEffectSupportEnemy();
				} else {
					linearLayoutVersusNext.setVisibility(View.GONE);
					showEffectDamege();
				}
			}

		} else if (result == 1) { //win
			textViewVersusInfo.setText(resources.getString(R.string.battle_win, enemy_name) + "\n");
			versusResult = 1;//1=win 2=lose
			result = 4;
		} else if (result == 2) { //lose
			textViewVersusInfo.setText(resources.getString(R.string.battle_lose, enemy_name));
			versusResult = 2;
			result = 4;
		} else if (result == 4) {
			Intent intent = new Intent(context, className);
			intent.putExtra("loadUrl", gameurl);
			startActivity(intent);
			finish();
		}
	}

	public void showEffectSupportPlayer() {
		// With translateDuration 500: slide in at 0 ms, hold until 1000 ms, slide out, hide and
		// continue at 1500 ms.
		new Handler().postDelayed(delayEffectSupportPlayerInStart, 0);
		new Handler().postDelayed(delayEffectSupportPlayerOutStart, translateDuration*2);
		new Handler().postDelayed(delayEffectSupportPlayerEnd, translateDuration*3);
		sound.startSe(R.raw.se19, 1.0f);
	}
	
	public void showEffectSupportEnemy() {
		new Handler().postDelayed(delayEffectSupportEnemyInStart, 0);
		new Handler().postDelayed(delayEffectSupportEnemyOutStart, translateDuration*2);
		new Handler().postDelayed(delayEffectSupportEnemyEnd, translateDuration*3);
		sound.startSe(R.raw.se19, 1.0f);
	}
	
	public void showEffectAttack() {
		new Handler().postDelayed(delayAttackEffectStart, 0);
		new Handler().postDelayed(delayAttackEffectEnd, alphaDuration);
		// The same Runnables are posted twice to give two fade-out/fade-in flashes, each 100 ms,
		// before the finish step at 400 ms.
		new Handler().postDelayed(delayAttackEffectStart, alphaDuration*2);
		new Handler().postDelayed(delayAttackEffectEnd, alphaDuration*3);
		new Handler().postDelayed(delayAttackEffectFinish, alphaDuration*4);
		sound.startSe(R.raw.se17, 0.6f);
	}
	
	public void showEffectDamege() {
		// Made visible before the flashes and hidden again by delayDamageEffectFinish.
		relativeLayoutVersusEffect.setVisibility(View.VISIBLE);
		new Handler().postDelayed(delayDamageEffectStart, 0);
		new Handler().postDelayed(delayDamageEffectEnd, alphaDuration);
		new Handler().postDelayed(delayDamageEffectStart, alphaDuration*2);
		new Handler().postDelayed(delayDamageEffectEnd, alphaDuration*3);
		new Handler().postDelayed(delayDamageEffectFinish, alphaDuration*4);
		sound.startSe(R.raw.se18, 1.0f);
	}
	
	private final Runnable delayEffectSupportPlayerInStart = new Runnable() {
		@Override
		public void run() {
			if (imageViewVersusSupport != null) {
				imageViewVersusSupport.startAnimation(supportPlayerInTranslate);
			}
		}
	};

	private final Runnable delayEffectSupportPlayerOutStart = new Runnable() {
		@Override
		public void run() {
			if (imageViewVersusSupport != null) {
				imageViewVersusSupport.startAnimation(supportPlayerOutTranslate);
			}
		}
	};

	private final Runnable delayEffectSupportPlayerEnd = new Runnable() {
		@Override
		public void run() {
			if (imageViewVersusSupport != null) {
				imageViewVersusSupport.setVisibility(View.GONE);
			}
			// The state guard keeps a skip during the slide (state 6) from indexing past the three
			// turn columns.
			if (state <= 2) {
				// Fail flag "0" plays the attack flash before the finish step; any other value
				// goes straight to the finish step, so the turn text still appears.
				if (playerData[2][state].equals("0")) {
					showEffectAttack();
				} else {
					new Handler().postDelayed(delayAttackEffectFinish, 0);
				}
			}
		}
	};
	
	private final Runnable delayEffectSupportEnemyInStart = new Runnable() {
		@Override
		public void run() {
			if (imageViewVersusSupport != null) {
				imageViewVersusSupport.startAnimation(supportEnemyInTranslate);
			}
		}
	};

	private final Runnable delayEffectSupportEnemyOutStart = new Runnable() {
		@Override
		public void run() {
			if (imageViewVersusSupport != null) {
				imageViewVersusSupport.startAnimation(supportEnemyOutTranslate);
			}
		}
	};

	private final Runnable delayEffectSupportEnemyEnd = new Runnable() {
		@Override
		public void run() {
			if (imageViewVersusSupport != null) {
				imageViewVersusSupport.setVisibility(View.GONE);
			}
			// Same skip guard as the player version; during normal play state is 4 or 5 here,
			// giving enemy column 1 or 2.
			if (state != 6) {
				int enemyState = state - 3;
				if (enemyData[2][enemyState].equals("0")) {
					showEffectDamege();
				} else {
					new Handler().postDelayed(delayDamageEffectFinish, 0);
				}
			}
		}
	};
	
	private final Runnable delayAttackEffectStart = new Runnable() {

		@Override
		public void run() {
			imageViewVersusChar.startAnimation(attackAlphaStart);
		}
		
	};

	private final Runnable delayAttackEffectEnd = new Runnable() {

		@Override
		public void run() {
			imageViewVersusChar.startAnimation(attackAlphaEnd);
		}
		
	};
	
	/**
	 * Last step of every player turn: shows the turn text, reveals NEXT, and advances state; once
	 * state passes 2 it does nothing.
	 */
	private final Runnable delayAttackEffectFinish = new Runnable() {

		@Override
		public void run() {
			if (state <= 2) {
				textViewVersusInfo.setText(playerData[0][state]);
				linearLayoutVersusNext.setVisibility(View.VISIBLE);
				state++;
			}
		}
		
	};
	
	private final Runnable delayDamageEffectStart = new Runnable() {

		@Override
		public void run() {
			relativeLayoutVersusEffect.startAnimation(damageAlphaStart);
		}

	};

	private final Runnable delayDamageEffectEnd = new Runnable() {

		@Override
		public void run() {
			relativeLayoutVersusEffect.startAnimation(damageAlphaEnd);
		}

	};

	/**
	 * Last step of every enemy turn; it always reveals NEXT, so a skip mid-flash still leaves the
	 * button usable.
	 */
	private final Runnable delayDamageEffectFinish = new Runnable() {

		@Override
		public void run() {
			relativeLayoutVersusEffect.setVisibility(View.GONE);
			linearLayoutVersusNext.setVisibility(View.VISIBLE);

			if (state != 6) {
				// State 3..5 reads enemy columns 0..2; e.g. at state 5 it shows enemyData[0][2],
				// moves to 6, and sets result from playerwin.
				textViewVersusInfo.setText(enemyData[0][state-3]);
				state++;

				if (state >= 6) {
					result = playerwin==1 ? 1 : 2;
				}
			}
		}

	};

	/**
	 * Runs the network request, parsing and image downloads off the UI thread, handing only the
	 * raw JSON string, or null, back to onPostExecute.
	 */
	class loadJsonAsync extends AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {

			String jsonData = Util.sendRequest(jsonUrl);
			// A failed request or data that does not parse is returned as null after a short pause;
			// onPostExecute then starts a fresh load, so the load is retried every half second.
			// parseJson runs on the background thread and writes the activity fields directly; the
			// UI reads them only in onPostExecute, after this method returns.
			if (jsonData == null || !parseJson(jsonData)) {
				jsonData = null;
				Util.pauseBeforeRetry();
			} else {

				// Only support turns (type "2") fetch an image, stored at the turn's index so
				// nextCommand can pick bitmapSupportPlayer[state] or bitmapSupportEnemy[state −
				// 3].
				bitmapChar = Util.getImageBitmap(imageDir + "enemy/" + enemy_img);
				if (playerData[3][0].equals("2")) {
					bitmapSupportPlayer[0] = Util.getImageBitmap(imageDir + "attack/" + playerData[1][0]);
				}
				if (playerData[3][1].equals("2")) {
					bitmapSupportPlayer[1] = Util.getImageBitmap(imageDir + "attack/" + playerData[1][1]);
				}
				if (playerData[3][2].equals("2")) {
					bitmapSupportPlayer[2] = Util.getImageBitmap(imageDir + "attack/" + playerData[1][2]);
				}
				if (enemyData[3][0].equals("2")) {
					bitmapSupportEnemy[0] = Util.getImageBitmap(imageDir + "attack/" + enemyData[1][0]);
				}
				if (enemyData[3][1].equals("2")) {
					bitmapSupportEnemy[1] = Util.getImageBitmap(imageDir + "attack/" + enemyData[1][1]);
				}
				if (enemyData[3][2].equals("2")) {
					bitmapSupportEnemy[2] = Util.getImageBitmap(imageDir + "attack/" + enemyData[1][2]);
				}
			}

			return jsonData;
		}

		@Override
		protected void onPostExecute(String jsonData) {
			// Null means the request or parse failed; starting a new task repeats the whole load,
			// so loading continues until one succeeds.
			if (jsonData == null) {
				loadJson();
			} else {
				// Fields and bitmaps written in doInBackground are complete here, so the UI can
				// read them.
				loadJsonPost();
			}

		}
	}
}/*UserBattleActivity*/
