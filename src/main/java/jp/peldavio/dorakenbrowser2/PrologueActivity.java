/*
 * Plays a four-page prologue: each page shows an image and types out a message while voice clip
 * /proro/N.m4a plays, with a blinking "next" label. A tap first finishes the typing; the next tap
 * goes to the following page. state indexes the parallel arrays messages and images. After the
 * fourth page, the main activity is started with an action or URL chosen from mode and the stored
 * prUrl. The blink runs as a loop of delayed messages on a static handler that reads the static
 * label field; it ends when stopAlpha clears the queue or onDestroy nulls the label.
 */
package jp.peldavio.dorakenbrowser2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

public class PrologueActivity extends Activity {

	Context context;
	Resources resources;
	int configLang;
	String[] messages = new String[4];
	int[] images = new int[4];

	ImageView imageViewPrologue = null;
	TextView textViewPrologue = null;
	/**
	 * Static so the static alphaHandler can reach it; nulling it in onDestroy ends the blink loop.
	 */
	static TextView textViewPrologueNext = null;
	LinearLayout linearLayoutPrologueNext = null;
	TypeTextView typeTextView;
	SoundLite sound;

	static AlphaAnimation alphaIn = null;
	static AlphaAnimation alphaOut = null;

	/**
	 * Current page, 0..3, used as the index into messages and images.
	 */
	int state = 0;
	/**
	 * Launch mode from the intent: 0, 1 or 2 select the action set in onClickGameStart.
	 */
	int mode = 0;
	String prUrl = "";
	Class<?> className = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = getApplicationContext();
		resources = getResources();

		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 0);
		configLang = intent.getIntExtra("configLang", 0);
		Util.setLocale(context, configLang);	// 言語設定

		SharedPreferences prefConfig = getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean bgmCheck = prefConfig.getBoolean("bgmCheck", true);
		boolean seCheck = prefConfig.getBoolean("seCheck", true);
		boolean voiceCheck = prefConfig.getBoolean("voiceCheck", true);
		boolean classicCheck = prefConfig.getBoolean("classicCheck", false);
		prUrl = prefConfig.getString("prUrl", "");

		setContentView(R.layout.activity_prologue);
		imageViewPrologue = (ImageView) findViewById(R.id.imageViewPrologue);
		textViewPrologue = (TextView) findViewById(R.id.textViewPrologue);
		textViewPrologueNext = (TextView) findViewById(R.id.textViewPrologueNext);
		linearLayoutPrologueNext = (LinearLayout) findViewById(R.id.linearLayoutPrologueNext);

		// 音声の準備
		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);

		if (classicCheck) {
			className = UI1MainActivity.class;
		}
		else {
			className = UI2MainActivity.class;
		}

		messages[0] = resources.getString(R.string.prologue1);
		messages[1] = resources.getString(R.string.prologue2);
		messages[2] = resources.getString(R.string.prologue3);
		messages[3] = resources.getString(R.string.prologue4);
		images[0] = R.drawable.prologue1;
		images[1] = R.drawable.prologue2;
		images[2] = R.drawable.prologue3;
		images[3] = R.drawable.prologue4;

		typeTextView = new TypeTextView(textViewPrologue, null, sound);
		typeTextView.startTypeText(messages[0], "/proro/1.m4a");

		alphaIn = new AlphaAnimation(0, 1);
		alphaOut = new AlphaAnimation(1, 0);
		alphaIn.setDuration(500);
		alphaOut.setDuration(500);
		startAlpha();
	}

	public void onClickNext(View view) {
		// While text is still typing, a tap only reveals it in full; a page turns only on a later
		// tap.
		if (!typeTextView.skipped) { // セリフ表示スキップが可能な場合は本文の表示をスキップ
			typeTextView.skipTypeText();
		}
		else {
			sound.startSe(R.raw.se11, 0.3f);	// 効果音
			if (state == 3) {
				onClickGameStart(null);
			}
			else {
				textViewPrologue.setText("");
				state++;
				// Each page sets a text colour to suit its image; page 2 also gets a
				// semi-transparent black band (ARGB 0x44000000) behind the next row.
				switch (state){
				case 1:
					textViewPrologue.setTextColor(Color.WHITE);
					break;
				case 2:
					textViewPrologue.setTextColor(Color.BLACK);
					linearLayoutPrologueNext.setBackgroundColor(0x44000000);
					break;
				case 3:
					textViewPrologue.setTextColor(Color.WHITE);
					break;
				}
				// Clip numbers start at 1, so state 2 plays "/proro/3.m4a".
				int vId = state+1;
				typeTextView.stopTypeText();
				typeTextView.startTypeText(messages[state], "/proro/"+vId+".m4a");
				imageViewPrologue.setImageResource(images[state]);
			}
		}
	}

	public void onClickGameStart(View view) {
		sound.startSe(R.raw.se11, 0.3f);	// 効果音
		sound.stopBgm();
		sound.stopVoice();
		stopAlpha();
		Intent intent = new Intent(context, className);
		// Mode 1 with an empty prUrl asks for the index, and mode 2 for the member page; a URL
		// containing the tutorial page asks for the tutorial in both modes. Any other URL is
		// passed as "loadUrl"; mode 2 passes it in every case. Other mode values send the intent
		// with no action.
		switch(mode){
		case 0:
			intent.setAction("noAction");
			break;
		case 1:
			if(prUrl.equals("")){
				intent.setAction("showIndex");
			}else if(prUrl.contains("tutorial_start.php")){
				intent.setAction("showTutorial");
			}else{
				intent.putExtra("loadUrl", prUrl);
			}
			break;
		case 2:
			intent.putExtra("loadUrl", prUrl);
			if(prUrl.equals("")){
				intent.setAction("showMypage");
			}else if(prUrl.contains("tutorial_start.php")){
				intent.setAction("showTutorial");
			}else{
				intent.putExtra("loadUrl", prUrl);
			}
			break;
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sound.finish();
		className = null;
		sound = null;
		imageViewPrologue = null;
		textViewPrologue = null;
		textViewPrologueNext = null;
		linearLayoutPrologueNext = null;
		typeTextView = null;
		context = null;
		resources = null;
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sound.stopBgm();
		sound.stopVoice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sound.startBgm(8, 1.0f);
	}

	public void startAlpha() {
		alphaHandler.sendEmptyMessage(0);
	}
	/**
	 * Both message kinds are removed, because the loop may be waiting on either one.
	 */
	public void stopAlpha() {
		alphaHandler.removeMessages(0);
		alphaHandler.removeMessages(1);
	}
	/**
	 * Message 0 fades the label in and queues message 1 after 1000 ms; message 1 fades it out and
	 * queues message 0 after 500 ms, so the label keeps alternating until stopped.
	 */
	private static Handler alphaHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (textViewPrologueNext != null) {
				Message tmpMsg = new Message();
				int delay = 500;
				switch(msg.what) {
				case 0:
					tmpMsg.what = 1; delay = 1000;
					textViewPrologueNext.startAnimation(alphaIn);
					break;
				case 1:
					tmpMsg.what = 0; delay = 500;
					textViewPrologueNext.startAnimation(alphaOut);
					break;
				default:
					break;
				}
				sendMessageDelayed(tmpMsg, delay);
			}
		}
	};
}
