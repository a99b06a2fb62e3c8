/*
 * Runs a scripted, step-by-step tutorial over a WebView that shows the member site. The integer
 * state counts steps: each onClickNext(View) call raises it by one and then sets up that step. A
 * step may show a typed message with voice, a screenshot, a tap target, a yes/no dialog, a web
 * page, or may launch a talk or game activity. Taps, dialog buttons, page loads, background
 * requests and returning intents all feed back into onClickNext. A 500 ms handler loop blinks the
 * "next" marker. After the last step the main activity is opened and this one finishes.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * チュートリアル
 */
public class UI1TutorialActivity extends Activity {

	Context context;
	SoundLite sound;
	Resources resources;
	Class<?> className = null;

	RelativeLayout relativeLayoutTutoMain = null;
	LinearLayout linearLayoutTutoDialog = null;
	LinearLayout linearLayoutTutoMessage = null;
	TextView textViewTutoMessage = null;
	ImageView imageViewTutoNext = null;
	WebView webViewTutoDialog = null;
	WebView webView = null;
	ImageView imageViewSS = null;
	ImageView imageViewTap = null;
	TypeTextView typeTextView = null;
	SurfaceViewTuto1 surfaceViewTuto = null;
	/**
	 * Indexed directly by state. Slots 1 to 38 are filled in onCreate and slot 0 stays null, so
	 * step N types messages[N].
	 */
	String messages[] = new String[40];
	/**
	 * Texts for the three yes/no dialogs shown at states 4, 21 and 29, in that order.
	 */
	String dialogMessages[] = new String[3];
	/**
	 * Advances after a delay and first clears messageLock. This lets a step that locked message
	 * taps still move on once a page or returning game triggers it.
	 */
	private final Runnable delayOnClickNext = new Runnable() {
		@Override
		public void run() {
			messageLock = false;
			onClickNext(null);
		}
	};
	/**
	 * Holds the activity only through a WeakReference, so the self-repeating blink loop keeps no
	 * strong reference to the activity.
	 */
	TimerHandler timerHandler = new TimerHandler(this);

	String sessionId, customerId, jsonUrl, dialogMessage;
	int configLang, displayWidth, displayHeight;
	int footerHeight, webViewHeight, imageViewHeight, messageBottom;
	/**
	 * The current tutorial step. It is 0 before the first advance and becomes 39 or more when the
	 * tutorial ends.
	 */
	int state = 0, mode = 0;
	/**
	 * messageLock stops message-box taps from advancing while a tap target, choice list or dialog
	 * must be used instead. buttonLock lets each tap target advance only once.
	 */
	boolean init = false, buttonLock = false, messageLock = false;
	String lang = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = getApplicationContext();
		resources = getResources();

		Intent intent = getIntent();
		sessionId = intent.getStringExtra("sessionId");
		customerId = intent.getStringExtra("customerId");
		configLang = intent.getIntExtra("configLang", 0);

		// The configured language index also picks the rule-page folder later: 0 uses the root and
		// any other value uses "english/".
		lang = Util.setLocale(context, configLang);

		// Screen size is read from saved preferences rather than measured here; all layout math
		// below depends on these two values.
		SharedPreferences prefFrame = getSharedPreferences("frame", MODE_PRIVATE);
		displayWidth = prefFrame.getInt("displayWidth", 0);
		displayHeight = prefFrame.getInt("displayHeight", 0);

		SharedPreferences prefConfig = getSharedPreferences("config", MODE_PRIVATE);
		boolean bgmCheck = prefConfig.getBoolean("bgmCheck", true);
		boolean seCheck = prefConfig.getBoolean("seCheck", true);
		boolean voiceCheck = prefConfig.getBoolean("voiceCheck", true);

		setContentView(R.layout.activity_ui1_tutorial);

		relativeLayoutTutoMain = (RelativeLayout)findViewById(R.id.relativeLayoutTutoMain);
		linearLayoutTutoDialog = (LinearLayout)findViewById(R.id.linearLayoutTutoDialog);
		linearLayoutTutoMessage = (LinearLayout)findViewById(R.id.linearLayoutTutoMessage);
		textViewTutoMessage = (TextView)findViewById(R.id.textViewTutoMessage);
		imageViewTutoNext = (ImageView)findViewById(R.id.imageViewTutoNext);
		webViewTutoDialog = (WebView)findViewById(R.id.webViewTutoDialog);
		imageViewSS = (ImageView)findViewById(R.id.imageViewSS);
		imageViewTap = (ImageView)findViewById(R.id.imageViewTap);
		surfaceViewTuto = (SurfaceViewTuto1)findViewById(R.id.surfaceViewTuto);

		webView = (WebView)findViewById(R.id.webViewMain);
		webView.setWebViewClient(new WebViewClientWapper());
		// Drags are consumed so the page cannot scroll and the screenshot overlays stay aligned
		// with it. Other touch events still reach the page.
		webView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// スクロール操作は無効
				if (event.getAction() == MotionEvent.ACTION_MOVE) return true;
				return false;
			}
		});
		// Every page load goes through makeAbsoluteURL so the session id and tutorial flag are
		// attached.
		webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));

		// A transparent surface drawn on top of everything is used for highlights, so the views
		// below remain visible.
		surfaceViewTuto.getHolder().setFormat(PixelFormat.TRANSPARENT);
		surfaceViewTuto.setZOrderOnTop(true);

		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.jingle15);

		// The activity opened when the tutorial finishes.
		className = UI1MainActivity.class;

		messages[1] = resources.getString(R.string.tutorial1);
		messages[2] = resources.getString(R.string.tutorial2);
		messages[3] = resources.getString(R.string.tutorial3);
		messages[4] = resources.getString(R.string.tutorial4);
		messages[5] = resources.getString(R.string.tutorial5);
		messages[6] = resources.getString(R.string.tutorial6);
		messages[7] = resources.getString(R.string.tutorial7);
		messages[8] = resources.getString(R.string.tutorial8);
		messages[9] = resources.getString(R.string.tutorial9);
		messages[10] = resources.getString(R.string.tutorial10);
		messages[11] = resources.getString(R.string.tutorial11);
		messages[12] = resources.getString(R.string.tutorial12);
		messages[13] = resources.getString(R.string.tutorial13);
		messages[14] = resources.getString(R.string.tutorial14);
		messages[15] = resources.getString(R.string.tutorial15);
		messages[16] = resources.getString(R.string.tutorial16);
		messages[17] = resources.getString(R.string.tutorial17);
		messages[18] = resources.getString(R.string.tutorial18);
		messages[19] = resources.getString(R.string.tutorial19);
		messages[20] = resources.getString(R.string.tutorial20);
		messages[21] = resources.getString(R.string.tutorial21);
		messages[22] = resources.getString(R.string.tutorial22);
		messages[23] = resources.getString(R.string.tutorial23);
		messages[24] = resources.getString(R.string.tutorial24);
		messages[25] = resources.getString(R.string.tutorial25);
		messages[26] = resources.getString(R.string.tutorial26);
		messages[27] = resources.getString(R.string.tutorial27);
		messages[28] = resources.getString(R.string.tutorial28);
		messages[29] = resources.getString(R.string.tutorial29);
		messages[30] = resources.getString(R.string.tutorial30);
		messages[31] = resources.getString(R.string.tutorial31);
		messages[32] = resources.getString(R.string.tutorial32);
		messages[33] = resources.getString(R.string.tutorial33);
		messages[34] = resources.getString(R.string.tutorial34);
		messages[35] = resources.getString(R.string.tutorial35);
		messages[36] = resources.getString(R.string.tutorial36);
		messages[37] = resources.getString(R.string.tutorial37);
		messages[38] = resources.getString(R.string.tutorial38);

		dialogMessages[0] = resources.getString(R.string.tutorial_dialog1);
		dialogMessages[1] = resources.getString(R.string.tutorial_dialog2);
		dialogMessages[2] = resources.getString(R.string.tutorial_dialog3);

		// Types text into the message view and plays per-step voice and effect sounds through the
		// shared SoundLite.
		typeTextView = new TypeTextView(textViewTutoMessage, null, sound);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View sizes are still zero during onCreate. This block runs on the first focus change
		// after layout and is guarded by init so it does not run again on later focus changes.
		if (!init) {
			init = true;

			webViewHeight = webView.getHeight();
			imageViewHeight = imageViewSS.getHeight();

			int messageWidth = linearLayoutTutoMessage.getWidth();
			int messageHeight = linearLayoutTutoMessage.getHeight();
			// The message box is centred on the screen. For a 1080 px wide display and a 1000 px
			// box, left is 40 and right is 1040.
			int messageLeft = (displayWidth - messageWidth) / 2;
			int messageRight = displayWidth - messageLeft;
			int messageTop = (displayHeight - messageHeight) / 2;
			int messageBottom = messageTop + messageHeight;

			int headerHeight = findViewById(R.id.imageViewHeader).getHeight();
			this.footerHeight = findViewById(R.id.linearLayoutFooter).getHeight();

			// The field messageBottom differs from the screen-centred local one. It centres the
			// box within the web view below the header. With a web view of 1500, a box of 300 and
			// a header of 150, it gives (1500-300-150)/2+300 = 825. setImageView(2) uses it as a
			// top offset.
			this.messageBottom = ((webViewHeight - messageHeight - headerHeight) / 2) + messageHeight;

			// The ratio sets the button highlight height from the screenshot height; setImageView
			// cases 3 and 4 later override it.
			int buttonHeight = (int)(imageViewHeight / 3.4f);

			// The adventure choice list fills the space below the centred message box. The next
			// marker is a square 1/22 of the screen width, which is 49 px on a 1080 px screen.
			int boukenHeight = displayHeight - messageBottom;
			int nextWidth = (int)(displayWidth / 22f);
			int nextMargin = Util.dipToPx(context, 5);

			LinearLayout linearLayoutTutoBouken = (LinearLayout)findViewById(R.id.linearLayoutTutoBouken);
			RelativeLayout relativeLayoutTutoMessage = (RelativeLayout)findViewById(R.id.relativeLayoutTutoMessage);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(displayWidth, boukenHeight);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(nextWidth, nextWidth);
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(relativeLayoutTutoMessage.getWidth(), messageHeight);

			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.setMargins(0, 0, nextMargin, nextMargin);

			linearLayoutTutoBouken.setLayoutParams(params1);
			relativeLayoutTutoMessage.setLayoutParams(params3);
			imageViewTutoNext.setLayoutParams(params2);
			imageViewTutoNext.setVisibility(View.GONE);

			// The surface view reads these public fields when drawing, so they must be set before
			// loadBitmap and the first onDraw.
			surfaceViewTuto.displayWidth = displayWidth;
			surfaceViewTuto.displayHeight = displayHeight;
			surfaceViewTuto.messageWidth = messageWidth;
			surfaceViewTuto.messageHeight = messageHeight;
			surfaceViewTuto.messageLeft = messageLeft;
			surfaceViewTuto.messageRight = messageRight;
			surfaceViewTuto.messageTop = messageTop;
			surfaceViewTuto.messageBottom = messageBottom;
			surfaceViewTuto.footerHeight = footerHeight;
			surfaceViewTuto.imageViewHeight = imageViewHeight;
			surfaceViewTuto.buttonHeight = buttonHeight;
			surfaceViewTuto.context = context;

			surfaceViewTuto.loadBitmap();
			setImageView(1);
			startTimer();

			// Moves from state 0 to 1 and shows the first message.
			onClickNext(null);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		/**
		 * チュートリアルからゲームへ戻ってきた場合
		 */
		int delay = 300;
		// States 25 and 33 are the two game launches. A return from them loads the result page
		// given in the intent and waits 3800 ms, letting the jingle play, instead of the usual 300
		// ms.
		if (state == 25 || state == 33) {
			sound.startSe(R.raw.jingle15, 1.0f);
			imageViewSS.setVisibility(View.GONE);
			String loadUrl = intent.getStringExtra("loadUrl");
			webView.loadUrl(makeAbsoluteURL(loadUrl));
			delay = 3800;
		}
		// The int argument picks the delayed overload, which clears messageLock before advancing.
		onClickNext(delay);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the tutorial can only be left by reaching its end.
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Sound resources are released before the references are dropped.
		sound.finish();

		// フィールド初期化
		className = null;
		sound = null;
		context = null;
		resources = null;
		relativeLayoutTutoMain = null;
		linearLayoutTutoDialog = null;
		linearLayoutTutoMessage = null;
		textViewTutoMessage = null;
		imageViewTutoNext = null;
		webViewTutoDialog = null;
		webView = null;
		timerHandler = null;
		typeTextView = null;
		surfaceViewTuto = null;

		// ガベコレ
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sound.stopBgm();
		sound.stopVoice();
		// Typing is cut short on pause, so the text is complete when the user returns.
		typeTextView.skipTypeText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sound.startBgm(7, 1.0f);
	}

	/**
	 * Reacts to game pages loaded during the choice part of the tutorial.
	 */
	class WebViewClientWapper extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// The result check must come first, because a result URL also contains
			// "/member/game.php". The result page brings back the tutorial overlay that state 17
			// hid.
			if (url.contains("/member/game.php?result=")) {
				relativeLayoutTutoMain.setVisibility(View.VISIBLE);
			}
			else if (url.contains("/member/game.php")) {
				sound.startSe(R.raw.se11, 0.3f);
			}
			// Returning false lets the WebView load the URL itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){}

		@Override
		public void onPageFinished(WebView view, String url){
			// Advances only after a result page has fully loaded, with a 3800 ms pause for the
			// jingle.
			if (url.contains("/member/game.php?result=")) {
				sound.startSe(R.raw.jingle15, 1.0f);
				onClickNext(3800);
			}
		}
	}

	/**
	 * Sends the request for jsonUrl off the main thread, then opens the activity that matches the
	 * current state. States 8 and 11 open the talk screen, and states 25 and 33 open games 3 and
	 * 2.
	 */
	class loadJsonAsync extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			Util.sendRequest(jsonUrl);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			if (state == 8) {
				showTalk(1);
			}
			else if (state == 11) {
				showTalk(1);
			}
			else if (state == 25) {
				showGame(3);
			}
			else if (state == 33) {
				showGame(2);
			}
		}
	}

	public void loadJson() {
		new loadJsonAsync().execute();
	}

	/**
	 * Mode 1 opens Talk1Activity with the talk data for this customer; any other mode opens
	 * Talk2Activity with the talk2 data. The tutorial flag goes with either one.
	 */
	public void showTalk(int mode) {
		Class<?> className = null;
		String jsonUrl = null;

		if (mode == 1) {
			className = Talk1Activity.class;
			jsonUrl = "http://app.example/member/talk/data/talk" + customerId + ".json";
		}
		else {
			className = Talk2Activity.class;
			jsonUrl = "http://app.example/member/talk2/data/talk" + customerId + ".json";
		}

		Intent intent = new Intent(context, className);
		intent.putExtra("configLang", configLang);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("jsonUrl", jsonUrl);
		intent.putExtra("tutorial", true);
		startActivity(intent);
	}

	/**
	 * Passes the session, size and tutorial flag to the game screen. That activity returns here
	 * through onNewIntent.
	 */
	public void showGame(int game) {
		Intent intent = new Intent(context, GameStartActivity.class);
		intent.putExtra("configLang", configLang);
		intent.putExtra("customerId", customerId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("displayHeight", displayHeight);
		intent.putExtra("game", game);
		intent.putExtra("tutorial", true);
		startActivity(intent);
	}

	public String makeAbsoluteURL(String relativeUrl) {
		String delimiter = "?";
		// A URL that already has a query gets the session id appended with "&" instead of "?".
		if (relativeUrl.indexOf("?") != -1) {
			delimiter = "&";
		}

		String base = "http://app.example";
		String domain = base;
		// A URL that already holds "http:" gets no domain prefix.
		if (relativeUrl.indexOf("http:") != -1) {
			domain = "";
		}

		// セッションIDは自サイト宛てのURLにのみ付与する
		String sid = "";
		// The session id is added only to URLs under the base host that do not already carry one.
		boolean ownSite = (domain + relativeUrl).startsWith(base + "/");
		if (ownSite && relativeUrl.indexOf("PHPSESSID=") == -1) {
			sid = delimiter + "PHPSESSID=" + sessionId;
		}

		// The tutorial flag is always appended with "&".
		String params = "&tutorial=on";

		return domain + relativeUrl + sid + params;

	}

	/**
	 * Shows one of the yes/no dialogs, using the text that onClickNext placed in dialogMessage.
	 * Each button changes state as needed and then advances.
	 */
	public void showDialog() {
		String dialogTitle = resources.getString(R.string.tutorial_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(UI1TutorialActivity.this)
				.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setPositiveButton(resources.getString(R.string.tutorial_button1),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String dir = (configLang == 0) ? "" : "english/";
								// Yes at state 4 sets state to 5, so the advance lands on 6. Yes
								// at 21 or 29 opens the rule page and the advance lands on 22 or
								// 30, which show no message and leave the page up.
								if (state == 4) state = 5;
								else if (state == 21) showDialogWeb("/lp/" + dir + "rule4/index2.php");
								else if (state == 29) showDialogWeb("/lp/" + dir + "rule4/index3.php");
								onClickNext(null);
							}
				 		}
				)
				.setNegativeButton(resources.getString(R.string.tutorial_button2),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// No skips that branch: 4 jumps to 19 and lands on 20, 21 to 27
								// landing on 28, and 29 to 35 landing on 36.
								if (state == 4) state = 19;
								else if (state == 21) state = 27;
								else if (state == 29) state = 35;
								onClickNext(null);
							}
				 		}
				);

		AlertDialog alertDialog = builder.create();
		// Outside taps cannot dismiss the dialog, so one of the two buttons must be chosen for the
		// tutorial to continue.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Dims the overlay with a semi-transparent black and shows the rule page in the dialog
	 * WebView. States 6, 23 and 31 hide it again.
	 */
	public void showDialogWeb(String url) {
		relativeLayoutTutoMain.setBackgroundColor(0xaa000000);
		webViewTutoDialog.loadUrl(makeAbsoluteURL(url));
		linearLayoutTutoDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops sound, typing and the blink loop before opening the main activity on the info page and
	 * closing this one.
	 */
	public void finishActivity() {
		sound.startSe(R.raw.se11, 0.3f);
		sound.stopBgm();
		sound.stopVoice();
		typeTextView.stopTypeText();
		stopTimer();
		Intent intent = new Intent(context, className);
		intent.putExtra("loadUrl", "/member/info.php");
		startActivity(intent);
		finish();
	}

	/**
	 * Places the screenshot overlay for the given type. Types 3 and 4 also reset the surface
	 * view's button height to fit their image.
	 */
	public void setImageView(int type) {
		int res = 0, width = displayWidth, height = 0, top = 0;
		switch (type) {
			case 1: // ドラケーションへいこう！
				res = R.drawable.tuto_ss1;
				width = displayWidth; height = imageViewHeight;
				top = webViewHeight - imageViewHeight;
				break;
			case 2: // ドラリン
				res = R.drawable.tuto_ss2;
				width = displayWidth; height = imageViewHeight;
				top = messageBottom;
				break;
			case 3: // タクティクス
				res = R.drawable.tuto_ss3;
				// Height keeps an 18:13 ratio. On a 1080 px screen it is 60*13 = 780, giving a
				// button height of (int)(780/3.17) = 246. Type 4 uses 12:7, which gives 630 and
				// then 247.
				width = displayWidth; height = (int)((displayWidth / 18f) * 13f);
				top = webViewHeight - height;
				surfaceViewTuto.buttonHeight = (int)(height / 3.17f);
				break;
			case 4: // ばとる
				res = R.drawable.tuto_ss4;
				width = displayWidth; height = (int)((displayWidth / 12f) * 7f);
				top = webViewHeight - height;
				surfaceViewTuto.buttonHeight = (int)(height / 2.55f);
				break;
			default: break;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.setMargins(0, top, 0, 0);
		imageViewSS.setLayoutParams(params);
		imageViewSS.setImageResource(res);
		imageViewSS.setVisibility(View.VISIBLE);
	}

	/**
	 * Places the transparent tap target for the given type. It then locks message taps and unlocks
	 * the button, so only a tap on this target advances.
	 */
	public void setImageViewTap(int type) {
		int top = 0, left = 0, width = 0, height = 0, bottom = 0;
		switch (type) {
			case 1: // www
				// Footer icons are 1/6 of the width with an 11:14 shape. On a 1080 px screen that
				// is 180 by 229, placed just above the footer; type 5 shifts it to left 900 and
				// type 8 to left 720.
				width = (int)(displayWidth / 6f); height = (int)((width / 11f) * 14f);
				top = displayHeight - footerHeight - height;
				break;
			case 2: // cyu-
				// Menu rows are bands of the screenshot height below messageBottom. With an image
				// height of 480 this gives 100 and 177, so a band 77 px high starting 100 px below
				// the box.
				height = (int)(imageViewHeight / 4.8);
				bottom = (int)(imageViewHeight / 2.7);
				width = displayWidth; height = bottom - height;
				top = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 4.8);
				break;
			case 3: // さぽ-と
				height = (int)(imageViewHeight / 2.8);
				bottom = (int)(imageViewHeight / 1.92);
				width = displayWidth; height = bottom - height;
				top = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 2.8);
				break;
			case 4: // さうんど
				height = (int)(imageViewHeight / 1.97);
				bottom = (int)(imageViewHeight / 1.5);
				width = displayWidth; height = bottom - height;
				top = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 1.97);
				break;
			case 5: // へるぷ
				width = (int)(displayWidth / 6f); height = (int)((width / 11f) * 14f);
				top = displayHeight - footerHeight - height;
				left = width * 5;
				break;
			case 6: // bouken
				width = displayWidth; height = (int)((displayWidth / 18f) * 13f);
				height = (int)(height / 3.17f);
				top = displayHeight - footerHeight - height;
				break;
			case 7: // home
				width = (int)(displayWidth / 5f); height = footerHeight;
				top = displayHeight - footerHeight;
				break;
			case 8: // きゃらくた
				width = (int)(displayWidth / 6f); height = (int)((width / 11f) * 14f);
				top = displayHeight - footerHeight - height;
				left = width * 4;
				break;
			case 9: // battle
				width = displayWidth; height = (int)((displayWidth / 12f) * 7f);
				height = (int)(height / 2.55f);
				top = displayHeight - footerHeight - height;
				break;
			default: break;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(left, top, 0, 0);
		imageViewTap.setLayoutParams(params);
		imageViewTap.setVisibility(View.VISIBLE);
		// Message taps stay locked until a later step clears messageLock.
		messageLock = true;
		buttonLock = false;
	}

	/**
	 * Works only at state 16, where messageLock leaves these choices as the only way on. Loads the
	 * chosen stage page and advances to 17, which hides the overlay for play.
	 */
	public void onClickBouken(View v) {
		if (state == 16) {
			String url = null;
			switch (v.getId()) {
				case R.id.textViewTutoBouken1: url = "/member/game.php?page=1_before"; break;
				case R.id.textViewTutoBouken2: url = "/member/game.php?page=2_before"; break;
				case R.id.textViewTutoBouken3: url = "/member/game.php?page=3"; break;
				case R.id.textViewTutoBouken4: url = "/member/game.php?page=4"; break;
			}
			webView.loadUrl(makeAbsoluteURL(url));
			onClickNext(null);
		}
	}

	/**
	 * Schedules delayOnClickNext after the given number of milliseconds. A call with null resolves
	 * to the View overload instead.
	 */
	public void onClickNext(int delay) {
		new Handler().postDelayed(delayOnClickNext, delay);
	}

	/**
	 * buttonLock drops repeated taps on the same target until setImageViewTap arms it again.
	 */
	public void onClickButtonTap(View v) {
		if (!buttonLock) {
			buttonLock = true;
			onClickNext(null);
		}
	}

	/**
	 * The first tap completes the typing. A later tap advances unless a step has locked message
	 * taps.
	 */
	public void onClickMessageTap(View v) {
		if (!typeTextView.skipped) {
			typeTextView.skipTypeText();
		}
		else {
			if (!messageLock)
			onClickNext(null);
		}
	}

	@SuppressLint("WrongCall")
	public void onClickNext(View v) {

		// Clears the old text before the step changes, so steps without a message show an empty
		// box.
		textViewTutoMessage.setText("");
		state ++;

		// These steps advance without the click sound.
		switch (state) {
			case 1: case 9: case 12: case 18: case 26: case 34: case 39:
				// キャラクタ出現時・おわり時は無音
				break;
			default:
				sound.startSe(R.raw.se11, 0.3f);
		}

		// State 38 is the last step with a message, so the next advance ends the tutorial.
		if (state >= 39) {
			finishActivity();
		}
		else {

			// Steps that set this false open a dialog, page or other activity instead of typing.
			boolean message = true;

			switch (state) {
				case 3:
					setImageViewTap(1);
					break;
				// The dialog replaces both the message and the tap target until a button is
				// chosen.
				case 4:
					message = false;
					imageViewTap.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.GONE);
					dialogMessage = dialogMessages[0];
					showDialog();
					break;
				case 5:
					message = false;
					break;
				case 6:
					messageLock = false;
					relativeLayoutTutoMain.setBackgroundColor(0x00000000);
					webView.loadUrl(makeAbsoluteURL("/member/bouken.php"));
					setImageView(2);
					linearLayoutTutoDialog.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					break;
				case 7:
					setImageViewTap(2);
					break;
				// The message is hidden until the request finishes and the talk screen opens.
				// Returning to this activity then advances to 9.
				case 8:
					message = false;
					imageViewTap.setVisibility(View.GONE);
					jsonUrl = makeAbsoluteURL("/member/talk/boot.php");
					loadJson();
					break;
				case 9:
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					break;
				case 10:
					setImageViewTap(3);
					break;
				case 11:
					message = false;
					imageViewTap.setVisibility(View.GONE);
					jsonUrl = makeAbsoluteURL("/member/talk/boot.php?mode=sp");
					loadJson();
					break;
				case 12: break;
				case 13: break;
				case 14:
					setImageViewTap(4);
					break;
				// Switches to the choice list of adventures, hiding the header, footer and
				// overlays.
				case 15:
					messageLock = false;
					findViewById(R.id.linearLayoutHeader2).setVisibility(View.GONE);
					findViewById(R.id.linearLayoutFooter).setVisibility(View.GONE);
					findViewById(R.id.linearLayoutTutoBouken).setVisibility(View.VISIBLE);
					imageViewSS.setVisibility(View.GONE);
					imageViewTap.setVisibility(View.GONE);
					webView.loadUrl(makeAbsoluteURL("/member/game.php?menu=no&stage=1"));
					break;
				// Message taps are locked so that only onClickBouken can advance from here.
				case 16:
					messageLock = true;
					break;
				// Hides the whole overlay while the game page is played. The web client brings it
				// back on a result page.
				case 17:
					message = false;
					relativeLayoutTutoMain.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.GONE);
					findViewById(R.id.linearLayoutTutoBouken).setVisibility(View.GONE);
					break;
				case 18:
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					findViewById(R.id.linearLayoutHeader2).setVisibility(View.VISIBLE);
					findViewById(R.id.linearLayoutFooter).setVisibility(View.VISIBLE);
					setImageViewTap(7);
					break;
				case 19:
					messageLock = false;
					webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));
					setImageView(1);
					imageViewTap.setVisibility(View.GONE);
					break;
				case 20:
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					setImageViewTap(5);
					break;
				case 21:
					message = false;
					imageViewTap.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.GONE);
					dialogMessage = dialogMessages[1];
					showDialog();
					break;
				case 22:
					message = false;
					break;
				case 23:
					messageLock = false;
					relativeLayoutTutoMain.setBackgroundColor(0x00000000);
					linearLayoutTutoDialog.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					webView.loadUrl(makeAbsoluteURL("/member/dan.php"));
					setImageView(3);
					break;
				case 24:
					setImageViewTap(6);
					break;
				case 25:
					message = false;
					linearLayoutTutoMessage.setVisibility(View.GONE);
					jsonUrl = makeAbsoluteURL("/member/dan3/boot.php");
					loadJson();
					break;
				case 26:
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					setImageViewTap(7);
					break;
				case 27:
					messageLock = false;
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));
					setImageView(1);
					imageViewTap.setVisibility(View.GONE);
					break;
				case 28:
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					setImageViewTap(8);
					break;
				case 29:
					message = false;
					imageViewTap.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.GONE);
					dialogMessage = dialogMessages[2];
					showDialog();
					break;
				case 30:
					message = false;
					break;
				case 31:
					messageLock = false;
					relativeLayoutTutoMain.setBackgroundColor(0x00000000);
					linearLayoutTutoDialog.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					webView.loadUrl(makeAbsoluteURL("/member/field.php"));
					setImageView(4);
					break;
				case 32:
					setImageViewTap(9);
					break;
				case 33:
					message = false;
					linearLayoutTutoMessage.setVisibility(View.GONE);
					jsonUrl = makeAbsoluteURL("/member/field3/boot.php");
					loadJson();
					break;
				case 34:
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					setImageViewTap(7);
					break;
				case 35:
					messageLock = false;
					imageViewTap.setVisibility(View.GONE);
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));
					setImageView(1);
					break;
				case 36:
					messageLock = false;
					linearLayoutTutoMessage.setVisibility(View.VISIBLE);
					break;
				case 37: break;
			}

			if (message) {
				// The voice path and text both come from the step number. For state 7 they are
				// "/voice1/tutorial/7.m4a" and messages[7].
				String voiceName = "/voice1/tutorial/" + state + ".m4a";
				typeTextView.stopTypeText();
				typeTextView.startTypeText(messages[state], voiceName);
			}

			// The surface view draws its highlight for the new state and is redrawn right away by
			// a direct call.
			surfaceViewTuto.state = state;
			surfaceViewTuto.onDraw();
		}
	}

	/**
	 * Called every 500 ms. The marker blinks only once typing is done and message taps are open;
	 * otherwise it stays hidden.
	 */
	public void blinkNext() {
		if (imageViewTutoNext != null) {
			if (!messageLock && typeTextView.skipped) {
				if (imageViewTutoNext.getVisibility() == View.VISIBLE) {
					imageViewTutoNext.setVisibility(View.GONE);
				}
				else {
					imageViewTutoNext.setVisibility(View.VISIBLE);
				}
			}
			else {
				imageViewTutoNext.setVisibility(View.GONE);
			}
		}
	}

	public void startTimer() {
		timerHandler.sendEmptyMessage(0);
	}

	public void stopTimer() {
		timerHandler.removeMessages(0);
	}

	/**
	 * Each message calls blinkNext if the activity still exists and then reposts itself 500 ms
	 * later. stopTimer removes these posts, which all have what = 0.
	 */
	private static class TimerHandler extends Handler {

		private WeakReference<UI1TutorialActivity> reference;

		private TimerHandler(UI1TutorialActivity activity) {
			reference = new WeakReference<UI1TutorialActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				UI1TutorialActivity activity = reference.get();
				if (activity != null) {
					activity.blinkNext();
				}
			}
			// The loop keeps reposting even after the activity has been collected, until
			// removeMessages(0) is called.
			Message massage = new Message();
			int interval = 500;
			sendMessageDelayed(massage, interval);
		}
	}

}
