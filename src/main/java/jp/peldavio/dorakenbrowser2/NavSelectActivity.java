/*
 * Lets the user pick one of four navigator characters by swiping across the character portrait or
 * tapping near the screen edges. A tap in the middle saves the choice, then opens the main screen.
 * Each pick shows the character's image, label and intro text, and speaks that text while it is
 * typed out. changeImageChar and changeMessage set the shared fields navChar, voiceIndex and
 * allText, and startVoice reads them, so one of the first two must run before startVoice. A swap
 * runs in two stages: effectStart plays the slide-out and posts effectEnd, which swaps the
 * character and plays the slide-in. A tap in the middle sends the choice to the server on a
 * background thread, then starts the classic or the newer main activity, as the stored preference
 * says, and finishes this one.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.util.RandomMessage;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

public class NavSelectActivity extends Activity implements
		View.OnTouchListener {

	Context context;
	Resources resources;
	int configLang;
	ScrollView scrollView;
	ImageView imageViewTalkBg;
	ImageView imageViewTalkArrow;
	ImageView imageViewTalkChar;
	SoundLite sound;
	TypeTextView typeTextView;
	TextView textViewTalkInfo;
	TextView textViewTalkNext;
	TextView textViewTalkMessage;
	TextView textViewTalkExit;
	AnimationSet imageOutLeftSet = new AnimationSet(true);
	AnimationSet imageOutRightSet = new AnimationSet(true);
	AnimationSet imageInLeftSet = new AnimationSet(true);
	AnimationSet imageInRightSet = new AnimationSet(true);
	Class<?> className;
	String customerId = "";
	/**
	 * Character number, kept in 1..4 by the modulo arithmetic in onTouch; changeImageChar also
	 * wraps 0 to 4 and 5 to 1.
	 */
	private int navChar = 1;
	private int gestureX = 0;
	int voiceIndex = 0;

	/**
	 * Swipe direction: 0 selects the left slide-out and slide-in pair, 1 the right pair.
	 */
	int flick = 0;
	int duration = 200;
	/**
	 * Edge zones in pixels: a touch released left of tapLeft or right of tapRight counts as a tap
	 * on that edge.
	 */
	int tapLeft = 0;
	int tapRight = 0;
	String allText = "";
	String voiceUrl = "";

	/**
	 * Posted by effectStart to run once the slide-out has had duration ms. changeImageChar runs
	 * before startVoice so the new character's text and voice index are the ones played.
	 * imageInLeftSet starts at +moveWidth and moves to 0, so after flick 0 the new portrait enters
	 * from the right.
	 */
	private final Runnable effectEnd = new Runnable() {
		@Override
		public void run() {
			changeImageChar();
			if (flick == 0) {
				imageViewTalkChar.startAnimation(imageInLeftSet);
			}
			else {
				imageViewTalkChar.startAnimation(imageInRightSet);
			}
			imageViewTalkArrow.setAlpha(0.5f); // 矢印を半透明にします。
			startVoice(2);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		resources = getResources();

		Intent intent = getIntent(); // パラメータ取得設定
		navChar = intent.getIntExtra("navChar", 1);
		configLang = intent.getIntExtra("configLang", 0);
		Util.setLocale(context, configLang); // 言語設定

		SharedPreferences prefFrame = getSharedPreferences("frame",
				Context.MODE_PRIVATE);
		// Screen width saved elsewhere under "frame"; it sets both the slide distance and the edge
		// tap zones below.
		int displayWidth = prefFrame.getInt("displayWidth", 0);

		SharedPreferences prefConfig = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		boolean voiceCheck = prefConfig.getBoolean("voiceCheck", true);
		boolean bgmCheck = prefConfig.getBoolean("bgmCheck", true);
		boolean seCheck = prefConfig.getBoolean("seCheck", true);
		boolean classicCheck = prefConfig.getBoolean("classicCheck", false);

		setContentView(R.layout.activity_nav_select);

		// サウンドの準備
		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.se87);

		if (classicCheck) {
			className = UI1MainActivity.class;
		}
		else {
			className = UI2MainActivity.class;
		}

		// 表示の準備
		imageViewTalkBg = (ImageView) findViewById(R.id.imageViewTalkBg);
		imageViewTalkArrow = (ImageView) findViewById(R.id.imageViewTalkArrow);
		imageViewTalkChar = (ImageView) findViewById(R.id.imageViewTalkChar);
		textViewTalkInfo = (TextView) findViewById(R.id.textViewTalkInfo);
		textViewTalkNext = (TextView) findViewById(R.id.textViewTalkNext);
		textViewTalkMessage = (TextView) findViewById(R.id.textViewTalkMessage);
		textViewTalkExit = (TextView) findViewById(R.id.textViewTalkExit);
		imageViewTalkArrow.setAlpha(0.5f); // 矢印を半透明にします。
		imageViewTalkChar.setOnTouchListener(this);

		// Example with displayWidth 1080: the slide distance is 270, tapLeft is 120 and tapRight
		// is 960.
		int moveWidth = (int) (displayWidth / 4.0f);
		tapLeft = (int) (displayWidth / 9.0f);
		tapRight = displayWidth - tapLeft;
		customerId = intent.getStringExtra("customerId");

		// The first character's image and text are set before the animations exist, since none is
		// needed for the initial display.
		changeImageChar();

		AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
		AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
		TranslateAnimation translateOutLeft = new TranslateAnimation(0, -moveWidth, 0, 0);
		TranslateAnimation translateOutRight = new TranslateAnimation(0, moveWidth, 0, 0);
		TranslateAnimation translateInLeft = new TranslateAnimation(moveWidth, 0, 0, 0);
		TranslateAnimation translateInRight = new TranslateAnimation(-moveWidth, 0, 0, 0);

		imageOutLeftSet.addAnimation(alphaOut);
		imageOutLeftSet.addAnimation(translateOutLeft);
		imageOutLeftSet.setDuration(duration);

		imageOutRightSet.addAnimation(alphaOut);
		imageOutRightSet.addAnimation(translateOutRight);
		imageOutRightSet.setDuration(duration);

		imageInLeftSet.addAnimation(alphaIn);
		imageInLeftSet.addAnimation(translateInLeft);
		imageInLeftSet.setDuration(duration);

		imageInRightSet.addAnimation(alphaIn);
		imageInRightSet.addAnimation(translateInRight);
		imageInRightSet.setDuration(duration);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Lifting a finger anywhere on the scrolling message skips straight to the full text;
		// returning false still lets the ScrollView scroll.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_UP) {
					typeTextView.skipTypeText();
				}
				return false;
			}
		});

		// startVoice below calls into typeTextView, so it must be created before that call.
		typeTextView = new TypeTextView(textViewTalkMessage, scrollView, sound);

		startVoice(2);
	}

	/**
	 * Sizes the arrow and character overlays to match the background image, and the negative top
	 * margin stacks them on top of it. The sizes are read here because the views have been laid
	 * out by the time focus arrives; this reruns on every focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		int imageWidth = imageViewTalkBg.getWidth();
		int imageHeight = imageViewTalkBg.getHeight();
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		params1.setMargins(0, -imageHeight, 0, 0);
		imageViewTalkArrow.setLayoutParams(params1);
		imageViewTalkArrow.setVisibility(View.VISIBLE);
		imageViewTalkChar.setLayoutParams(params1);
		imageViewTalkChar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sound.stopBgm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sound.startBgm(7, 1.0f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sound.stopBgm();
		sound.finish();
		imageViewTalkBg.setImageDrawable(null);
		imageViewTalkArrow.setImageDrawable(null);
		imageViewTalkChar.setImageDrawable(null);
		imageViewTalkBg=null;
		imageViewTalkArrow=null;
		imageViewTalkChar=null;
		scrollView=null;
		textViewTalkInfo=null;
		textViewTalkNext=null;
		textViewTalkMessage=null;
		textViewTalkExit=null;
		typeTextView=null;
		sound=null;
		context=null;
		resources=null;
		System.runFinalization();
		System.gc();
	}

	// 戻るキーを無効にします。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ランダムなメッセージに切り替えます。
	public void changeMessage() {
		Random rand = new Random();
		rand.setSeed(System.currentTimeMillis());
		// nextInt(229) yields 0..228 and the +1 shifts it; with navChar the value chooses the text
		// and, through startVoice(1), the file name under the character's own folder.
		voiceIndex = rand.nextInt(229)+1; // 1..229
		allText = RandomMessage.getRandomMessage(navChar, voiceIndex, configLang);
	}

	/**
	 * Sets portrait, label, exit-button text, intro text and voice index for the current navChar.
	 * A navChar outside 0..5 leaves all of them unchanged.
	 */
	public void changeImageChar() {
		if (navChar == 0) {
			navChar = 4;
		}
		else if (navChar == 5) {
			navChar = 1;
		}
		if (navChar == 1) {
			imageViewTalkChar.setImageResource(R.drawable.nav_char1);
			textViewTalkInfo.setText(resources.getString(R.string.char_create_nav_label1));
			textViewTalkExit.setText(resources.getString(R.string.char_create_select_nav1));
			allText = resources.getString(R.string.char_create_nav_message1);
			voiceIndex = 1008;
		}
		else if (navChar == 2) {
			imageViewTalkChar.setImageResource(R.drawable.nav_char2);
			textViewTalkInfo.setText(resources.getString(R.string.char_create_nav_label2));
			textViewTalkExit.setText(resources.getString(R.string.char_create_select_nav2));
			allText = resources.getString(R.string.char_create_nav_message2);
			voiceIndex = 1009;
		}
		else if (navChar == 3) {
			imageViewTalkChar.setImageResource(R.drawable.nav_char3);
			textViewTalkInfo.setText(resources.getString(R.string.char_create_nav_label3));
			textViewTalkExit.setText(resources.getString(R.string.char_create_select_nav3));
			allText = resources.getString(R.string.char_create_nav_message3);
			voiceIndex = 1010;
		}
		else if (navChar == 4) {
			imageViewTalkChar.setImageResource(R.drawable.nav_char4);
			textViewTalkInfo.setText(resources.getString(R.string.char_create_nav_label4));
			textViewTalkExit.setText(resources.getString(R.string.char_create_select_nav4));
			allText = resources.getString(R.string.char_create_nav_message4);
			voiceIndex = 1011;
		}
	}

	/**
	 * dir 1 picks a per-character folder; any other value picks the shared folder. Example:
	 * navChar 3, voiceIndex 57, dir 1 gives "/voice1/3/57.m4a"; dir 2 with voiceIndex 1010 gives
	 * "/voice2/1010.m4a".
	 */
	public void startVoice(int dir) {
		String dirStr;
		if (dir == 1) {
			dirStr = "/voice1/" + navChar + "/";
		}
		else {
			dirStr = "/voice2/";
		}
		String fileStr = voiceIndex + ".m4a";
		voiceUrl = dirStr + fileStr;
		typeTextView.startTypeText(allText, voiceUrl);
	}

	/**
	 * The arrow is fully opaque only while a swap runs; effectEnd sets it back to half. Posting
	 * effectEnd after exactly duration ms lines the swap up with the end of the slide-out.
	 */
	public void effectStart() {
		sound.startSe(R.raw.se87, 1.0f); // スワイプ音
		typeTextView.stopTypeText(); // 文字の表示をスキップする。
		imageViewTalkArrow.setAlpha(1f); // 矢印を表示します。

		if (flick == 0) {
			imageViewTalkChar.startAnimation(imageOutLeftSet);
		}
		else {
			imageViewTalkChar.startAnimation(imageOutRightSet);
		}
		new Handler().postDelayed(effectEnd, duration);
	}

	/**
	 * Plays a random line for the current character, read from that character's own voice folder.
	 */
	public void showNextMessage(View view) {
		sound.startSe(R.raw.se11, 0.3f);	// 効果音
		typeTextView.stopTypeText(); // 文字の表示をスキップする。
		changeMessage();
		startVoice(1);
	}

	public void closeTalk(View view) {
		sound.startSe(R.raw.se11, 0.3f);	// 効果音
		typeTextView.stopTypeText(); // 文字の表示をスキップする。
		sendData();
	}

	/**
	 * The request must leave the UI thread; onPostExecute then returns to the UI thread to start
	 * the next screen.
	 */
	public void sendData() {
		// 非同期処理を開始する
		new sendDataAsync().execute();
	}

	// バックグランドで通信する部分
	private class sendDataAsync extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			sendServerRequest();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs once sendServerRequest has returned; its result is not checked.
			sendDataPost();
		}
	}

	public void sendServerRequest() {
		String url = "http://navsite.example/member/nav_char.php";
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("nav_char", String.valueOf(navChar));
		args.put("customer_id", customerId);
		Util.sendRequest(url, args);
	}

	/**
	 * The next screen gets the choice as a String under "navCharS", not as an int.
	 */
	public void sendDataPost() {
		Intent intent = new Intent(context, className);
		intent.putExtra("navCharS",String.valueOf(navChar));
		startActivity(intent);
		finish();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			gestureX = (int)event.getX();
			break;
		case MotionEvent.ACTION_UP:
			int x = (int)event.getX();
			// A swipe left of more than 50 px or a right-edge tap moves forward: navChar % 4 + 1
			// turns 1 into 2 and 4 into 1. A swipe right or a left-edge tap moves back: (navChar +
			// 2) % 4 + 1 turns 1 into 4 and 3 into 2. Any other release confirms the current
			// character.
			if (x<gestureX && gestureX-x>50 || x>tapRight) {
				navChar = navChar % 4 + 1;
				flick = 0;
				effectStart();
			}
			else if (x>gestureX && x-gestureX>50 || x<tapLeft) {
				navChar = (navChar + 2) % 4 + 1;
				flick = 1;
				effectStart();
			}
			else {
				closeTalk(null);
			}
			break;
		default:
			break;
		}
		// Returning true consumes ACTION_DOWN, which is what makes the matching ACTION_UP arrive
		// here.
		return true;
	}

}
