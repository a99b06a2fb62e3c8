/*
 * Runs a scripted, step-by-step tutorial over a copy of the main menu screens, moving one integer
 * `state` from 1 to 39. Each call to onClickNext(View) advances `state`, changes which views,
 * screenshots and tap targets are visible, and starts a typed, voiced message taken from the
 * `messages` array at that index. Message taps, button taps, dialog buttons, WebView page loads,
 * finished background requests and returns from the talk and game screens all feed back into
 * onClickNext, either directly or through the delayed onClickNext(int). A repeating 500 ms handler
 * blinks the next arrow. A transparent SurfaceViewTuto2 drawn on top receives the layout geometry
 * and the current state so it can draw its overlay.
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
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.peldavio.dorakenbrowser2.data.MypageData;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

public class UI2TutorialActivity extends Activity {
	// vars
	int configLang;
	String sessionId;
	String customerId;
	Context context;
	Resources resources;
	SoundLite sound;
	/**
	 * Activity opened by finishActivity when the tutorial ends; set in onCreate and cleared in
	 * onDestroy.
	 */
	Class<?> className = null;
	int headerHeight;
	int footerHeight;
	int displayWidth;
	int displayHeight;
	int imageViewHeight;
	int webViewHeight;
	int messageHeight;
	int messageTop1;
	int messageBottom1;
	int messageTop2;
	int messageBottom2;
	int messageBottomR;
	
	// ui
	FrameLayout frameLayoutMain = null;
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
	SurfaceViewTuto2 surfaceViewTuto = null;
	
	// vars
	String[] messages = new String[40];
	/**
	 * Texts for the three yes/no dialogs, used at states 4, 21 and 29 in that order.
	 */
	String[] dialogMessages = new String[3];
	String dialogMessage;
	/**
	 * Current tutorial step, starting at 0 so that the first onClickNext makes it 1; it also
	 * indexes `messages` and the voice file name.
	 */
	int state = 0;
	int mode = 0;
	boolean init = false;
	/**
	 * Set by the first tap on the highlighted button so that repeated taps before the next step
	 * cannot advance twice; setImageViewTap clears it again.
	 */
	boolean buttonLock = false;
	/**
	 * While true, tapping the message box cannot advance the step, so the user must press the
	 * highlighted target; delayOnClickNext and several states clear it.
	 */
	boolean messageLock = false;
	/**
	 * Drives blinkNext every 500 ms once startTimer has run; holds only a weak reference to this
	 * activity.
	 */
	TimerHandler timerHandler = new TimerHandler(this);

	// json
	String jsonUrl;
	
	// mypage
	MypageData mypageData;
	/**
	 * Written by loadMypageJsonAsync on its background thread and read by setMypage on the main
	 * thread after the task's onPostExecute.
	 */
	Bitmap playerBitmap;
	/**
	 * Result of MypageData.loadJson, stored here but not read anywhere in this class.
	 */
	int loadResult = 0;
	/**
	 * Background drawable id chosen in changeMenuLayout and then passed to Util.setImageBitmap.
	 */
	int bgImageNext = 0;
	
	// ui
	ImageView imageViewMainBackground = null;
	RelativeLayout relativeLayoutTitle = null;
	RelativeLayout relativeLayoutMain = null;
	LinearLayout linearLayoutMypage = null;
	TextView textViewTitle = null;
	ScrollView scrollViewMenu = null;
	LayoutInflater inflater = null;
	
	// menu
	String menuTitle = "";
	/**
	 * menuLayoutPrev keeps the layout that was shown before the last change; both change methods
	 * update it before overwriting menuLayout.
	 */
	String menuTitlePrev = "";
	/**
	 * Layout that is currently inflated. The show methods set menuLayoutNext, and their delayed
	 * runnables apply it through changeMypageLayout or changeMenuLayout.
	 */
	int menuLayout = R.layout.ui2_mypage;
	int menuLayoutNext = R.layout.ui2_mypage;
	int menuLayoutPrev = R.layout.ui2_mypage;
	
	// animation
	AnimationSet hiddenTitleSet = null;
	/**
	 * Six sets built in setAnimationSet. Each lasts 240 ms, which matches the 240 ms delays the
	 * show methods use before hiding or swapping views.
	 */
	AnimationSet showTitleSet = null;
	AnimationSet hiddenMenuViewSet = null;
	AnimationSet showMenuViewSet = null;
	AnimationSet hiddenWebViewSet = null;
	AnimationSet showWebViewSet = null;
	
	// locale
	String lang = "";
	
	
	/**
	 * Reads the session, customer id, name and language from the launching intent, and reads the
	 * display size saved under the "frame" preferences. It then binds views and loads the two
	 * sound effects. Sizes that depend on measured views are left for onWindowFocusChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = getApplicationContext();
		resources = getResources();
		
		Intent intent = getIntent();
		sessionId = intent.getStringExtra("sessionId");
		customerId = intent.getStringExtra("customerId");
		String name = intent.getStringExtra("name");
		configLang = intent.getIntExtra("configLang", 0);
		
		// Applies the chosen language before any string resources are read, so the tutorial
		// messages below come out in that language.
		lang = Util.setLocale(context, configLang);
		
		SharedPreferences prefFrame = getSharedPreferences("frame", MODE_PRIVATE);
		// The display size comes from preferences written elsewhere; if they were never written,
		// both values stay 0 and every size derived from them becomes 0.
		displayWidth = prefFrame.getInt("displayWidth", 0);
		displayHeight = prefFrame.getInt("displayHeight", 0);
		
		// sound config
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		
		// layout
		setContentView(R.layout.activity_ui2_tutorial);
		frameLayoutMain = (FrameLayout)findViewById(R.id.frameLayoutMain);
		relativeLayoutTutoMain = (RelativeLayout)findViewById(R.id.relativeLayoutTutoMain);
		linearLayoutTutoDialog = (LinearLayout)findViewById(R.id.linearLayoutTutoDialog);
		linearLayoutTutoMessage = (LinearLayout)findViewById(R.id.linearLayoutTutoMessage);
		textViewTutoMessage = (TextView)findViewById(R.id.textViewTutoMessage);
		imageViewTutoNext = (ImageView)findViewById(R.id.imageViewTutoNext);
		webViewTutoDialog = (WebView)findViewById(R.id.webViewTutoDialog);
		imageViewSS = (ImageView)findViewById(R.id.imageViewSS);
		imageViewTap = (ImageView)findViewById(R.id.imageViewTap);
		surfaceViewTuto = (SurfaceViewTuto2)findViewById(R.id.surfaceViewTuto);
		
		webView = (WebView)findViewById(R.id.webViewMain);
		webView.setWebViewClient(new WebViewClientWapper());
		// Consumes ACTION_MOVE so the user cannot scroll the page behind the tutorial by dragging,
		// while taps still pass through to the page.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(makeAbsoluteURL("/member/bouken.php"));
		
		// Makes the surface see-through and places it above the window, so its drawing overlays
		// the views without hiding them.
		surfaceViewTuto.getHolder().setFormat(PixelFormat.TRANSPARENT); // surfaceviewを透過
		surfaceViewTuto.setZOrderOnTop(true); // surfaceviewの最前面移動

		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.jingle15);
		
		className = UI2MainActivity.class;
		
		// Index 0 is left empty because `state` starts at 1; indices 1 to 38 match steps 1 to 38,
		// and step 39 ends the tutorial instead of showing a message.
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
		
		// The TypeTextView types each message into textViewTutoMessage and plays the voice and
		// sounds through `sound`; onClickNext, onPause and onClickMessageTap all use it.
		typeTextView  = new TypeTextView(textViewTutoMessage, null, sound);
		
		TextView textViewName = (TextView)findViewById(R.id.textViewName);
		textViewName.setText(name);
		
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		imageViewMainBackground = (ImageView)findViewById(R.id.imageViewMainBackground);
		relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
		relativeLayoutMain = (RelativeLayout)findViewById(R.id.relativeLayoutMain);
		linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);
		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);
		
		// Must come after displayWidth is read above, because the slide distances of the
		// animations equal the display width.
		setAnimationSet();
	}
	
	
	// 初回フォーカス時にサイズを決めてチュートリアル開始
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Views report their real sizes only after the first layout, so all sizing runs here once,
		// guarded by `init`, and the first step starts at the end of this method.
		super.onWindowFocusChanged(hasFocus);
		
		if (init == false) {
			init = true;
			
			// sizing
			imageViewHeight = (int)((float)displayWidth/720f*560f);
			webViewHeight = linearLayoutMypage.getHeight();
			messageHeight = linearLayoutTutoMessage.getHeight();
			int messageWidth = linearLayoutTutoMessage.getWidth();
			int headerTopHeight = findViewById(R.id.imageViewHeader).getHeight();
			int headerBottomHeight = findViewById(R.id.linearLayoutHeader).getHeight();
			headerHeight = headerTopHeight + headerBottomHeight;
			footerHeight = findViewById(R.id.linearLayoutFooter).getHeight();
			int messageLeft = (displayWidth - messageWidth)/2;
			int messageRight = displayWidth - messageLeft;
			
			// Position 1 places the message box below the header, 0.79 display widths down; for
			// example, a 100 px header and a 720 px display give 100 + 568 = 668. Position 2
			// centres the box vertically on the whole display.
			messageTop1 = headerHeight + (int)(0.79f*(float)displayWidth);
			messageBottom1 = messageTop1 + messageHeight;
			messageTop2 = (int)((float)(displayHeight - messageHeight)/2.0f);
			messageBottom2 = messageTop2 + messageHeight;
			// Top used for the type 2 screenshot in setImageView; it depends on the measured
			// mypage, header and footer heights.
			messageBottomR = (webViewHeight - messageHeight - headerTopHeight - (headerBottomHeight - footerHeight))/2 + messageHeight;
			
			int buttonHeight = (int)((float)imageViewHeight/3.4f);
			// Keeps the help image at a 92:69 width-to-height ratio of the header's top bar; a 69
			// px bar gives a 92 px width. The negative right margin pushes it slightly past the
			// right edge.
			int helpWidth = (int)(((double)headerTopHeight / (double)69)*(double)92);
			int helpMargin = Util.dipToPx(context, 2.8f)*-1;
			FrameLayout.LayoutParams helpParams = new FrameLayout.LayoutParams(helpWidth, headerTopHeight);
			helpParams.gravity = Gravity.RIGHT;
			helpParams.setMargins(0, 0, helpMargin, 0);
			ImageView imageViewHelp = (ImageView)findViewById(R.id.imageViewHelp);
			imageViewHelp.setLayoutParams(helpParams);
			
			// The black adventure panel fills everything below the vertically centred message box,
			// and the next arrow is about 1/22 of the display width (32 px at 720).
			int boukenHeight = displayHeight - messageBottom2;
			int nextWidth = (int)((float)displayWidth/22f);
			int nextMargin = Util.dipToPx(context, 5);
			
			// bouken bg
			LinearLayout linearLayoutTutoBouken = (LinearLayout)findViewById(R.id.linearLayoutTutoBouken);
			RelativeLayout relativeLayoutTutoMessage = (RelativeLayout)findViewById(R.id.relativeLayoutTutoMessage);
			
			RelativeLayout.LayoutParams boukenParams = new RelativeLayout.LayoutParams(displayWidth, boukenHeight);
			RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(nextWidth, nextWidth);
			LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(relativeLayoutTutoMessage.getWidth(), messageHeight);
			
			boukenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			nextParams.setMargins(0, 0, nextMargin, nextMargin);
			
			linearLayoutTutoBouken.setLayoutParams(boukenParams);
			relativeLayoutTutoMessage.setLayoutParams(messageParams);
			imageViewTutoNext.setLayoutParams(nextParams);
			// The arrow starts hidden; from here on only blinkNext toggles it.
			imageViewTutoNext.setVisibility(View.GONE);
			linearLayoutTutoBouken.setBackgroundColor(0xFF000000);
			
			// surfaceview
			surfaceViewTuto.displayWidth = displayWidth;
			surfaceViewTuto.displayHeight = displayHeight;
			surfaceViewTuto.messageWidth = messageWidth;
			surfaceViewTuto.messageHeight = messageHeight;
			surfaceViewTuto.messageLeft = messageLeft;
			surfaceViewTuto.messageRight = messageRight;
			surfaceViewTuto.messageTop = messageTop1;
			surfaceViewTuto.messageBottom = messageBottom1;
			surfaceViewTuto.headerHeight = headerHeight;
			surfaceViewTuto.footerHeight = footerHeight;
			surfaceViewTuto.imageViewHeight = imageViewHeight;
			surfaceViewTuto.buttonHeight = buttonHeight;
			surfaceViewTuto.context = context;
			surfaceViewTuto.loadBitmap();
			
			// The blink timer starts first, then onClickNext(null) resolves to the View overload
			// because null cannot be an int, and moves the tutorial from state 0 to 1.
			startTimer();
			onClickNext(null);
		}
	}
	
	
	// 更新
	@Override
	public void onNewIntent(Intent intent) {
		// Called when this activity gets a new intent while it is already running, at the points
		// where the tutorial launched another screen. Normally the tutorial advances after 300 ms.
		// After the dungeon (25) or field (33) game, it plays the jingle, loads the returned page
		// and waits 3800 ms.
		int next = 300;
		if (state == 25 || state == 33) {
			sound.startSe(R.raw.jingle15, 1.0f);
			imageViewSS.setVisibility(View.GONE);
			String loadUrl = intent.getStringExtra("loadUrl");
			webView.loadUrl(makeAbsoluteURL(loadUrl));
			next = 3800;
		}
		onClickNext(next);
	}
	
	
	// backキー禁止
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Swallowing the back key keeps the user inside the scripted sequence; other keys keep
    	// their default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
	
	
	// 破棄
	@Override
	protected void onDestroy() {
		// Releases the sound player and drops references to views and helpers, then asks the
		// runtime to finalize and collect.
		super.onDestroy();
		
		sound.finish();
		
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
		
		System.runFinalization();
		System.gc();
	}
	
	
	// 一時停止
	@Override
	protected void onPause() {
		// Stops music and voice, and skips any running typing effect, so nothing keeps playing
		// while the screen is hidden.
		super.onPause();
		
		sound.stopBgm();
		sound.stopVoice();
		typeTextView.skipTypeText();
	}
	
	
	// 復帰
	@Override
	protected void onResume() {
		// Background music restarts on every resume, including the first one after onCreate.
		super.onResume();
		
		sound.startBgm(15, 1.0f);
	}
	
	
	/**
	 * Type 1 puts the message box at the upper position from onWindowFocusChanged and type 2 at
	 * the vertically centred one; any other value leaves top and bottom at 0. The surface view
	 * gets the same bounds so its overlay follows the box.
	 */
	public void setMessageTop(int type) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)linearLayoutTutoMessage.getLayoutParams();
		int messageTop = 0;
		int messageBottom = 0;
		int messageMargin = Util.dipToPx(context, 10);
		switch (type) {
		case 1:
			messageTop = messageTop1;
			messageBottom = messageBottom1;
			break;
		case 2:
			messageTop = messageTop2;
			messageBottom = messageBottom2;
			break;
		}
		params.setMargins(messageMargin, messageTop, messageMargin, 0);
		linearLayoutTutoMessage.setLayoutParams(params);
		surfaceViewTuto.messageTop = messageTop;
		surfaceViewTuto.messageBottom = messageBottom;
	}
	
	
	/**
	 * Builds the slide-and-fade and scale-and-fade sets used by the menu transitions. The title
	 * leaves and enters on the left, the menu view leaves and enters on the right, and the mypage
	 * view shrinks to 30% around its centre while fading. The two alpha animations are shared by
	 * several sets.
	 */
	public void setAnimationSet() {
		int time = 240;
		int translate = displayWidth;
		int translate2 = translate * -1;
		
		AlphaAnimation a1 = new AlphaAnimation(1.0f,0.0f);
		AlphaAnimation a2 = new AlphaAnimation(0.0f,1.0f);
		
		TranslateAnimation t = new TranslateAnimation(0, translate2, 0, 0);
		hiddenTitleSet = new AnimationSet(true);
		hiddenTitleSet.addAnimation(a1);
		hiddenTitleSet.addAnimation(t);
		hiddenTitleSet.setDuration(time);
		
		t = new TranslateAnimation(translate2, 0, 0, 0);
		showTitleSet = new AnimationSet(true);
		showTitleSet.addAnimation(a2);
		showTitleSet.addAnimation(t);
		showTitleSet.setDuration(time);
		
		t = new TranslateAnimation(0, translate, 0, 0);
		hiddenMenuViewSet = new AnimationSet(true);
		hiddenMenuViewSet.addAnimation(a1);
		hiddenMenuViewSet.addAnimation(t);
		hiddenMenuViewSet.setDuration(time);
		
		t = new TranslateAnimation(translate, 0, 0, 0);
		showMenuViewSet = new AnimationSet(true);
		showMenuViewSet.addAnimation(a2);
		showMenuViewSet.addAnimation(t);
		showMenuViewSet.setDuration(time);
		
		ScaleAnimation s = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		hiddenWebViewSet = new AnimationSet(true);
		hiddenWebViewSet.addAnimation(a1);
		hiddenWebViewSet.addAnimation(s);
		hiddenWebViewSet.setDuration(time);
		
		s = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		showWebViewSet = new AnimationSet(true);
		showWebViewSet.addAnimation(a2);
		showWebViewSet.addAnimation(s);
		showWebViewSet.setDuration(time);
	}
	
	
	/**
	 * Fires a request to jsonUrl on a background thread; the step that was current when it
	 * finishes decides what opens next.
	 */
	public void loadJson() {
		loadJsonAsync task = new loadJsonAsync();
		task.execute();
	}
	
	
	class loadJsonAsync extends AsyncTask<Object, Object, Object> {
		// バックグラウンド処理
		@Override
		protected Object doInBackground(Object... params) {
			// Only sends the request; any response is ignored.
			Util.sendRequest(jsonUrl);
			return null;
		}
		
		// メインスレッド処理
		@Override
		protected void onPostExecute(Object result) {
			// States 8 and 11 open the first talk screen and states 25 and 33 open game 3 and game
			// 2; any other state does nothing.
			if (state == 8) {
				showTalk(1);
			} else if (state == 11) {
				showTalk(1);
			} else if (state == 25) {
				showGame(3);
			} else if (state == 33) {
				showGame(2);
			}
		}
	}
	
	
	/**
	 * The local className and jsonUrl hide the fields of the same names, so the talk screen gets
	 * its own json address built from customerId, not the value loadJson used. The extra
	 * `tutorial` flag is passed to the next screen.
	 */
	public void showTalk(int type) {
		Class<?> className;
		String jsonUrl;
		if (type == 1) {
			className = Talk1Activity.class;
			jsonUrl = "http://www.app-server.example/member/talk/data/talk" + customerId + ".json";
		} else {
			className = Talk2Activity.class;
			jsonUrl = "http://www.app-server.example/member/talk2/data/talk" + customerId + ".json";
		}
		Intent intent = new Intent(context, className);
		intent.putExtra("configLang", configLang);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("jsonUrl", jsonUrl);
		intent.putExtra("tutorial", true);
		startActivity(intent);
	}
	
	
	/**
	 * Passes the session and display size on, because GameStartActivity receives them only through
	 * this intent.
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
	
	
	/**
	 * Adds the server host when the url has no "http:", adds the session id unless one is already
	 * there, and always appends "&tutorial=on". For example, "/member/dan.php" becomes host +
	 * "/member/dan.php?PHPSESSID=" + sessionId + "&tutorial=on".
	 */
	public String makeAbsoluteURL(String url) {
		String separator, domain = "", id = "", tutorial = "";
	    if (url.indexOf("?") == -1) {
	        separator = "?";
	    } else {
	        separator = "&";
	    }
	    if (url.indexOf("http:") == -1) {
	    	domain = "http://www.app-server.example";
	    }
	    if (url.indexOf("PHPSESSID=") == -1) {
	    	id = separator + "PHPSESSID=" + sessionId;
	    }
	    tutorial = "&tutorial=on";
	    return (domain + url + id + tutorial);
	}
	
	
	/**
	 * Shows the yes/no dialog whose text was put in dialogMessage by the current step; touching
	 * outside cannot dismiss it, so one of the two buttons must be pressed.
	 */
	public void showDialog() {
		String title = resources.getString(R.string.tutorial_title);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(title)
			.setMessage(dialogMessage)
			.setPositiveButton(resources.getString(R.string.tutorial_button1), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Yes" at state 4 moves on to the menu part at 5. At states 21 and 29 it
					// opens the explanation page in the overlay WebView and leaves the step
					// unchanged.
					if (state == 4) {
						onClickNext(null);
					} else if (state == 21) {
						showDialogWeb("/lp/rule4/index2.php?lang="+lang);
					} else if (state == 29) {
						showDialogWeb("/lp/rule4/index3.php?lang="+lang);
					}
				}
			})
			.setNegativeButton(resources.getString(R.string.tutorial_button2), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "No" jumps to just before the next section, and onClickNext then adds one: 4
					// goes to 19 and then 20, 21 goes to 27 and then 28, and 29 goes to 35 and
					// then 36.
					if (state == 4) {
						state = 19;
					} else if (state == 21) {
						state = 27;
					} else if (state == 29) {
						state = 35;
					}
					onClickNext(null);
				}
			});
		AlertDialog ad = alertDialog.create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}
	
	
	/**
	 * Darkens the tutorial layer with a translucent black and shows the dialog WebView above it;
	 * states 22 and 30 hide it again.
	 */
	public void showDialogWeb(String url) {
		relativeLayoutTutoMain.setBackgroundColor(0xAA000000);
		webViewTutoDialog.loadUrl(makeAbsoluteURL(url));
		linearLayoutTutoDialog.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Stops sound, typing and the blink timer before starting the main screen on the info page, so
	 * nothing from this activity keeps running after finish.
	 */
	public void finishActivity() {
		sound.startSe(R.raw.se11,0.3f);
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
	 * Places a screenshot image across the full width. Type 2 uses the mypage height at
	 * messageBottomR, and types 3 and 4 sit at the bottom of the web area. For types 3 and 4 the
	 * surface view's buttonHeight is also set. At width 720, type 3 is 720/18*13 = 520 tall with a
	 * 164 button height, and type 4 is 420 tall with a 164 button height. Any other type gives a
	 * resource of 0 and a height of 0.
	 */
	public void setImageView(int type) {
		int res = 0;
		int top = 0;
		int height = 0;
		switch (type) {
		case 2:
			res = R.drawable.tuto2_ss2;
			height = imageViewHeight;
			top = messageBottomR;
			break;
		case 3:
			res = R.drawable.tuto2_ss3;
			height = (int)((float)displayWidth/18f*(float)13);
			int buttonHeight = (int)((float)height/3.17f);
			top = webViewHeight - height;
			surfaceViewTuto.buttonHeight = buttonHeight;
			break;
		case 4:
			res = R.drawable.tuto2_ss4;
			height = (int)((float)displayWidth/12f*(float)7);
			buttonHeight = (int)((float)height/2.55f);
			top = webViewHeight - height;
			surfaceViewTuto.buttonHeight = buttonHeight;
			break;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(displayWidth, height);
		params.setMargins(0, top, 0, 0);
		imageViewSS.setLayoutParams(params);
		imageViewSS.setImageResource(res);
		imageViewSS.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Positions the transparent tap target that covers the control the user must press. Then
	 * messageLock stops message taps from advancing and buttonLock is cleared, so only this target
	 * moves the tutorial forward.
	 */
	public void setImageViewTap(int type) {
		int top = 0;
		int width = 0;
		int height = 0;
		int left = 0;
		boolean moreThanWidth = false;
		switch (type) {
		case 1:
			// At width 720, the target is 240 by 160, placed 240 from the left and one message
			// height above the box.
			width = (int)((float)displayWidth/3.0f);
			height = (int)(((float)width/3.0f)*2.0f);
			top = surfaceViewTuto.messageTop - messageHeight;
			left = width;
			break;
		case 2:
			// Types 2 to 4 are horizontal bands below the message box, measured as fractions of
			// the screenshot height.
			top = surfaceViewTuto.messageBottom + (int)((double)imageViewHeight/4.8);
			height = surfaceViewTuto.messageBottom + (int)((double)imageViewHeight/2.7) - top;
			width = displayWidth;
			break;
		case 3:
			top = surfaceViewTuto.messageBottom + (int)((double)imageViewHeight/2.8);
			height = surfaceViewTuto.messageBottom + (int)((double)imageViewHeight/1.92) - top;
			width = displayWidth;
			break;
		case 4:
			top = surfaceViewTuto.messageBottom + (int)((double)imageViewHeight/1.97);
			height = surfaceViewTuto.messageBottom + (int)((double)imageViewHeight/1.5) - top;
			width = displayWidth;
			break;
		case 5:
			top = surfaceViewTuto.headerHeight + Util.dipToPx(context, 188);
			moreThanWidth = true;
			break;
		case 6:
			// Types 6 and 9 repeat the button heights from setImageView types 3 and 4 (164 px at
			// width 720), as a band just above the footer.
			height = (int)((float)((int)((float)displayWidth/18f*(float)13))/3.17f);
			width = displayWidth;
			top = displayHeight - footerHeight - height;
			break;
		case 7:
			// Type 7 covers the leftmost fifth of the footer at full footer height.
			width = (int)((float)displayWidth/5.0f);
			height = footerHeight;
			top = displayHeight - footerHeight;
			break;
		case 8:
			top = surfaceViewTuto.headerHeight + Util.dipToPx(context, 306);
			moreThanWidth = true;
			break;
		case 9:
			height = (int)((float)((int)((float)displayWidth/12f*(float)7))/2.55f);
			width = displayWidth;
			top = displayHeight - footerHeight - height;
			break;
		case 10:
			top = surfaceViewTuto.headerHeight + Util.dipToPx(context, 70);
			moreThanWidth = true;
			break;
		}
		// Types 5, 8 and 10 share a fixed 265 by 98 dp box, centred horizontally and set a fixed
		// dp distance below the header.
		if (moreThanWidth) {
			width = Util.dipToPx(context, 265);
			height = Util.dipToPx(context, 98);
			left = (displayWidth - width) / 2;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(left, top, 0, 0);
		imageViewTap.setLayoutParams(params);
		imageViewTap.setVisibility(View.VISIBLE);
		messageLock = true;
		buttonLock = false;
	}
	
	
	// button action
	public void onClickBouken(View v) {
		// Only reacts at state 16. It loads the chosen stage page, then moves to 17, where the
		// tutorial layer is hidden so the user plays the page directly. If a view id matches no
		// case, url stays null.
		if (state == 16) {
			String url = null;
			switch (v.getId()) {
			case R.id.textViewTutoBouken1:
				url = "/member/game.php?page=1_before";
				break;
			case R.id.textViewTutoBouken2:
				url = "/member/game.php?page=2_before";
				break;
			case R.id.textViewTutoBouken3:
				url = "/member/game.php?page=3";
				break;
			case R.id.textViewTutoBouken4:
				url = "/member/game.php?page=4";
				break;
			}
			webView.loadUrl(makeAbsoluteURL(url));
			onClickNext(null);
		}
	}
	
	
	/**
	 * Delays the step change by `next` milliseconds through delayOnClickNext; callers with a
	 * number use this overload, and null resolves to the View one.
	 */
	public void onClickNext(int next) {
		Handler handler = new Handler();
		handler.postDelayed(delayOnClickNext, next);
	}
	
	
	/**
	 * Clears messageLock before advancing, so the next step starts unlocked unless it locks itself
	 * again.
	 */
	private final Runnable delayOnClickNext = new Runnable() {
		@Override
		public void run() {
			messageLock = false;
			onClickNext(null);
		}
	};
	
	
	/**
	 * Handler for the tap target; the lock means only the first tap counts until setImageViewTap
	 * re-arms it.
	 */
	public void onClickButtonTap(View v) {
		if (buttonLock == false) {
			buttonLock = true;
			onClickNext(null);
		}
	}
	
	
	/**
	 * The first tap finishes the typing at once; only a later tap, with messageLock clear, moves
	 * on to the next step.
	 */
	public void onClickMessageTap(View v) {
		if (typeTextView.skipped == false) {
			typeTextView.skipTypeText();
		} else if (messageLock == false) {
			onClickNext(null);
		}
	}
	
	
	/**
	 * Advances one step and runs that step's setup. The switch below covers states 1 to 36 apart
	 * from 2, 12 and 13, which only show their message. `message` is set to false for steps that
	 * open a dialog, menu or other screen instead of typing text.
	 */
	@SuppressLint("WrongCall")
	public void onClickNext(View v) {
		textViewTutoMessage.setText("");
		
		// The click sound is skipped at steps that start right after a return from another screen
		// or a game result, and at the final step.
		state ++;
		switch (state) {
		case 1:
		case 9:
		case 12:
		case 18:
		case 26:
		case 34:
		case 39:
			break;
		default:
			sound.startSe(R.raw.se11,0.3f);
			break;
		}

		// Step 39 and anything past it ends the tutorial; 38 is the last step that shows a
		// message.
		if (state >= 39) {
			finishActivity();
		} else {
			String url;
			boolean message = true;
			switch (state) {
			case 1:
				showMypage();
				break;
			case 3:
				setImageViewTap(1);
				break;
			case 4:
				message = false;
				imageViewTap.setVisibility(View.GONE);
				linearLayoutTutoMessage.setVisibility(View.GONE);
				dialogMessage = dialogMessages[0];
				showDialog();
				break;
			case 5:
				message = false;
				showMenuView();
				setImageViewTap(10);
				break;
			case 6:
				// Step 6 switches from the menu to the web view, removes the dim, and shows the
				// type 2 screenshot with the message.
				showWebView();
				messageLock = false;
				imageViewTap.setVisibility(View.GONE);
				relativeLayoutTutoMain.setBackgroundColor(0x00000000);
				setImageView(2);
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				break;
			case 7:
				setImageViewTap(2);
				break;
			case 8:
				message = false;
				imageViewTap.setVisibility(View.GONE);
				// Steps 8 and 11 hide the tap target and wait for loadJson, whose onPostExecute
				// opens the talk screen; the tutorial continues through onNewIntent.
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
			case 14:
				setImageViewTap(4);
				break;
			case 15:
				messageLock = false;
				// Step 15 hides the normal header and footer, shows the black adventure panel and
				// loads the first stage page; step 16 then waits for onClickBouken.
				findViewById(R.id.linearLayoutHeader).setVisibility(View.GONE);
				findViewById(R.id.linearLayoutFooter).setVisibility(View.GONE);
				findViewById(R.id.linearLayoutTutoBouken).setVisibility(View.VISIBLE);
				imageViewSS.setVisibility(View.GONE);
				imageViewTap.setVisibility(View.GONE);
				relativeLayoutTitle.setVisibility(View.GONE);
				webView.loadUrl(makeAbsoluteURL("/member/game.php?menu=no&stage=1"));
				break;
			case 16:
				messageLock = true;
				break;
			case 17:
				message = false;
				// Step 17 hides the whole tutorial layer; the WebView client brings it back when
				// the game result url is requested.
				relativeLayoutTutoMain.setVisibility(View.GONE);
				linearLayoutTutoMessage.setVisibility(View.GONE);
				findViewById(R.id.linearLayoutTutoBouken).setVisibility(View.GONE);
				break;
			case 18:
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				findViewById(R.id.linearLayoutHeader).setVisibility(View.VISIBLE);
				findViewById(R.id.linearLayoutFooter).setVisibility(View.VISIBLE);
				relativeLayoutTitle.setVisibility(View.VISIBLE);
				setImageViewTap(7);
				break;
			case 19:
				// Step 19, which is also reached by "No" at state 4, returns to the mypage with
				// the type 1 screenshot.
				showMypage();
				messageLock = false;
				setImageView(1);
				imageViewTap.setVisibility(View.GONE);
				break;
			case 20:
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				setImageViewTap(1);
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
				linearLayoutTutoDialog.setVisibility(View.GONE);
				relativeLayoutTutoMain.setBackgroundColor(0x00000000);
				showMenuView();
				setImageViewTap(5);
				break;
			case 23:
				showWebView();
				messageLock = false;
				imageViewTap.setVisibility(View.GONE);
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				// Steps 23 and 31 load the dungeon or field page behind the matching screenshot;
				// steps 25 and 33 then request the boot url and start the game from loadJsonAsync.
				webView.loadUrl(makeAbsoluteURL("/member/dan.php"));
				setImageView(3);
				break;
			case 24:
				setImageViewTap(6);
				break;
			case 25:
				message = false;
				imageViewTap.setVisibility(View.GONE);
				linearLayoutTutoMessage.setVisibility(View.GONE);
				jsonUrl = makeAbsoluteURL("/member/dan3/boot.php");
				loadJson();
				break;
			case 26:
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				setImageViewTap(7);
				break;
			case 27:
				showMypage();
				messageLock = false;
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				imageViewTap.setVisibility(View.GONE);
				break;
			case 28:
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				setImageViewTap(1);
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
				linearLayoutTutoDialog.setVisibility(View.GONE);
				relativeLayoutTutoMain.setBackgroundColor(0x00000000);
				showMenuView();
				setImageViewTap(8);
				break;
			case 31:
				showWebView();
				messageLock = false;
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				imageViewTap.setVisibility(View.GONE);
				webView.loadUrl(makeAbsoluteURL("/member/field.php"));
				setImageView(4);
				break;
			case 32:
				setImageViewTap(9);
				break;
			case 33:
				message = false;
				imageViewTap.setVisibility(View.GONE);
				linearLayoutTutoMessage.setVisibility(View.GONE);
				jsonUrl = makeAbsoluteURL("/member/field3/boot.php");
				loadJson();
				break;
			case 34:
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				setImageViewTap(7);
				break;
			case 35:
				showMypage();
				messageLock = false;
				imageViewTap.setVisibility(View.GONE);
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				break;
			case 36:
				messageLock = false;
				linearLayoutTutoMessage.setVisibility(View.VISIBLE);
				// The last message step also reveals the ticker area.
				findViewById(R.id.frameLayoutTicker).setVisibility(View.VISIBLE);
				break;
			}
			
			if (message) {
				// The voice file name follows the step number, so messages and voice files have to
				// keep the same numbering.
				url = "/voice1/tutorial/" + state + ".m4a";
				// Stopping first keeps a quickly tapped previous message from typing over the new
				// one.
				typeTextView.stopTypeText(); // 前のメッセージを止めてから開始
				typeTextView.startTypeText(messages[state], url);
			}
			
			// The surface view is redrawn directly with the new state after every step that does
			// not end the tutorial.
			surfaceViewTuto.state = state;
			surfaceViewTuto.onDraw();
		}
	}
	
	
	/**
	 * Called every 500 ms by TimerHandler. The arrow toggles only while advancing by message tap
	 * is allowed and typing has been skipped or finished; otherwise it stays hidden.
	 */
	public void blinkNext() {
		if (imageViewTutoNext != null) {
			if (messageLock == false && typeTextView.skipped) {
				if (imageViewTutoNext.getVisibility() == View.VISIBLE) {
					imageViewTutoNext.setVisibility(View.GONE);
				} else {
					imageViewTutoNext.setVisibility(View.VISIBLE);
				}
			} else {
				imageViewTutoNext.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Message 0 starts a self-repeating chain; stopTimer removes every pending message with what
	 * 0, and each message the chain posts also has what 0.
	 */
	public void startTimer() {
		timerHandler.sendEmptyMessage(0);
	}
	

	public void stopTimer() {
		timerHandler.removeMessages(0);
	}
	
	
    /**
     * Static, with a weak reference, so that pending messages do not keep the activity alive; if
     * the activity is gone, it skips blinkNext but still posts the next message.
     */
    private static class TimerHandler extends Handler {
    	private WeakReference<UI2TutorialActivity> reference;
    	
    	private TimerHandler(UI2TutorialActivity activity) {
    		reference = new WeakReference<UI2TutorialActivity>(activity);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
        	if (reference != null) {
        		UI2TutorialActivity activity = reference.get();
        		if (activity != null) {
                    activity.blinkNext();
        		}
        	}
            Message massage = new Message();
            int interval = 500;
            sendMessageDelayed(massage, interval);
        }
    }
    
    
    /**
     * Watches the main WebView's navigation during the adventure steps; returning false lets the
     * WebView load every url itself.
     */
    class WebViewClientWapper extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A result url brings back the tutorial layer hidden at step 17, and any other game
			// page plays the click sound.
			if (url.contains("/member/game.php?result=")) {
				relativeLayoutTutoMain.setVisibility(View.VISIBLE);
			} else if (url.contains("/member/game.php")) {
				sound.startSe(R.raw.se11,0.3f);
			}
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// When the result page has loaded, the jingle plays and the tutorial moves to the next
			// step after 3800 ms.
			if (url.contains("/member/game.php?result=")) {
				sound.startSe(R.raw.jingle15, 1.0f);
				onClickNext(3800);
			}
		}
    }
    
    
	/**
	 * Moves the message to the centred position, starts the exit animation of whichever of the
	 * menu or mypage is visible, and 240 ms later swaps the views and animates the web area in.
	 */
	public void showWebView() {
		setMessageTop(2);
		
		if (scrollViewMenu.getVisibility() == View.VISIBLE) {
			relativeLayoutTitle.startAnimation(hiddenTitleSet);
			scrollViewMenu.startAnimation(hiddenMenuViewSet);
		} else if (linearLayoutMypage.getVisibility() == View.VISIBLE) {
			linearLayoutMypage.startAnimation(hiddenWebViewSet);
		}
		
		Handler handler = new Handler();
		handler.postDelayed(delayShowWebView, 240);
	}
	
	
	/**
	 * Runs after the 240 ms exit animation, so the old views are hidden only once they have
	 * animated out.
	 */
	private final Runnable delayShowWebView = new Runnable() {
		@Override
		public void run() {
			scrollViewMenu.setVisibility(View.GONE);
			linearLayoutMypage.setVisibility(View.GONE);
			
			relativeLayoutTitle.setVisibility(View.VISIBLE);
			relativeLayoutTitle.startAnimation(showTitleSet);
			
			frameLayoutMain.setVisibility(View.VISIBLE);
			frameLayoutMain.startAnimation(showMenuViewSet);
		}
	};
	
	
    // マイページ
    @SuppressLint("NewApi")
	public void showMypage() {
    	// Starts the exit animations and, 240 ms later, hides the title, menu and web area. The
    	// mypage appears either after the first data load finishes or after the same 240 ms delay
    	// when the data is already loaded.
    	setMessageTop(1);
    	menuLayoutNext = R.layout.ui2_mypage;
    	ImageView imageViewMenuMypage = (ImageView)findViewById(R.id.imageViewMenuMypage);
    	// Tints the mypage footer icon to mark it as the selected tab.
    	imageViewMenuMypage.setColorFilter(0x66000066);
    	
		if (scrollViewMenu.getVisibility() == View.VISIBLE) {
			scrollViewMenu.startAnimation(hiddenMenuViewSet);
		} else if (frameLayoutMain.getVisibility() == View.VISIBLE) {
			frameLayoutMain.startAnimation(hiddenMenuViewSet);
		}
    	if (relativeLayoutTitle.getVisibility() == View.VISIBLE) {
    		relativeLayoutTitle.startAnimation(hiddenTitleSet);
    	}
    	
    	// The first call creates MypageData and fetches it, and showMypageFinish then runs from
    	// the task's onPostExecute; later calls reuse the loaded data.
    	if (mypageData == null) {
    		loadMypageJson();
    	} else {
    		Handler handler = new Handler();
    		handler.postDelayed(delayShowMypageFinish, 240);
    	}
    	
    	Handler handler = new Handler();
    	handler.postDelayed(delayShowMypage, 240);
	}
	
	
    private final Runnable delayShowMypage = new Runnable() {
    	@Override
    	public void run() {
    		relativeLayoutTitle.setVisibility(View.GONE);
    		scrollViewMenu.setVisibility(View.GONE);
    		frameLayoutMain.setVisibility(View.GONE);
    	}
    };
    
    
    private final Runnable delayShowMypageFinish = new Runnable() {
    	@Override
    	public void run() {
    		showMypageFinish();
    	}
    };
    
    
    /**
     * Inflates the mypage layout, fills it from mypageData, and fades and scales it in; the
     * background image is cleared.
     */
    public void showMypageFinish() {
    	changeMypageLayout(menuLayoutNext);
		
		if (linearLayoutMypage != null) {
    		linearLayoutMypage.setVisibility(View.VISIBLE);
    		linearLayoutMypage.startAnimation(showWebViewSet);
    	}
    	
    	imageViewMainBackground.setVisibility(View.VISIBLE);
    	imageViewMainBackground.setImageDrawable(null);
    }
    

    /**
     * Creates the data object before the task starts, so a later showMypage sees it as non-null
     * even while the load is still running.
     */
    public void loadMypageJson() {
    	mypageData = new MypageData();
    	loadMypageJsonAsync task = new loadMypageJsonAsync();
    	task.execute();
    }
    
    
    // バックグラウンド処理
    class loadMypageJsonAsync extends AsyncTask<Object, Object, Object> {
    	/**
    	 * The network work runs here, off the main thread: it loads the mypage json, then
    	 * downloads the player image from the path it names.
    	 */
    	@Override
    	protected Object doInBackground(Object... params) {
    		loadResult = mypageData.loadJson(makeAbsoluteURL("/api/mypage.php"));
   			playerBitmap = Util.getImageBitmap("http://www.app-server.example" + mypageData.playerImg);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		showMypageFinish();
    	}
    }
    
    
	// メニュー
	public void showMenuView() {
		// Exits the visible view with the matching animation, then after 240 ms inflates the quest
		// menu and slides the title and menu in.
		menuLayoutNext = R.layout.ui2_menu_quest;
		
		if (scrollViewMenu.getVisibility() == View.VISIBLE) {
			scrollViewMenu.startAnimation(hiddenMenuViewSet);
		} else if (frameLayoutMain.getVisibility() == View.VISIBLE) {
			frameLayoutMain.startAnimation(hiddenMenuViewSet);
		} else if (linearLayoutMypage.getVisibility() == View.VISIBLE) {
			linearLayoutMypage.startAnimation(hiddenWebViewSet);
		}
		if (relativeLayoutTitle.getVisibility() == View.VISIBLE) {
    		relativeLayoutTitle.startAnimation(hiddenTitleSet);
    	}
		
		Handler handler = new Handler();
		handler.postDelayed(delayShowMenuView, 240);
	}
	
	
	/**
	 * changeMenuLayout runs before the title text is set, because it is what chooses menuTitle.
	 */
	private final Runnable delayShowMenuView = new Runnable() {
		@Override
		public void run() {
			frameLayoutMain.setVisibility(View.GONE);
			linearLayoutMypage.setVisibility(View.GONE);
			
			changeMenuLayout(menuLayoutNext);
			textViewTitle.setText(menuTitle);
			
			relativeLayoutTitle.setVisibility(View.VISIBLE);
			relativeLayoutTitle.startAnimation(showTitleSet);
			
			scrollViewMenu.setVisibility(View.VISIBLE);
			scrollViewMenu.startAnimation(showMenuViewSet);
		}
	};


	/**
	 * Replaces the mypage content with a fresh inflation of the layout and fills it through
	 * setMypage; it does nothing if the container is missing.
	 */
	public void changeMypageLayout(int layout) {
		if (linearLayoutMypage != null) {
			menuLayoutPrev = menuLayout;
			menuLayout = layout;
			
			LinearLayout childLayout = (LinearLayout)inflater.inflate(menuLayout, null);
			linearLayoutMypage.removeAllViews();
			linearLayoutMypage.addView(childLayout);
			
			setMypage();
		}
	}
    
    
	/**
	 * Inflates the menu into the scroll view and fills the dungeon and field items from
	 * mypageData, so the mypage data must be loaded first; step 1 calls showMypage before any menu
	 * step. A "disable" bar value gives an item the disabled background.
	 */
	@SuppressLint("NewApi")
    public void changeMenuLayout(int layout) {
    	menuLayoutPrev = menuLayout;
    	menuLayout = layout;
    	
		LinearLayout childLayout = (LinearLayout)inflater.inflate(menuLayout, null);
		scrollViewMenu.removeAllViews();
		scrollViewMenu.addView(childLayout);
    	
    	menuTitle = resources.getString(R.string.menuTitle8);
    	bgImageNext = R.drawable.ui2_menu_bg8;
    	
    	TextView textViewMenuDungeon = (TextView)findViewById(R.id.textViewMenuItemDungeon);
    	TextView textViewMenuField = (TextView)findViewById(R.id.textViewMenuItemField);
    	
    	textViewMenuDungeon.setText(mypageData.danText);
    	textViewMenuField.setText(mypageData.fieldText);
    	
    	if (mypageData.danBar.equals("disable")) {
    		findViewById(R.id.textViewMenuItemDungeon).setBackgroundResource(R.drawable.ui2_menu_button2_disable);
    	}
    	if (mypageData.fieldBar.equals("disable")) {
    		findViewById(R.id.textViewMenuItemField).setBackgroundResource(R.drawable.ui2_menu_button2_disable);
    	}
    	
    	imageViewMainBackground.setVisibility(View.VISIBLE);
    	Util.setImageBitmap(resources, imageViewMainBackground, bgImageNext);
    }
	
	
	// 表示設定
	@SuppressLint("NewApi")
	public void setMypage() {
		// Fills the inflated mypage from mypageData and sizes its parts as fractions of the
		// display width. For example, at width 720 the player image is 288 wide, each badge is 57
		// px with a 12 px side margin, and the header image is 252 by 50.
		ImageView imageViewMypagePlayer = (ImageView)findViewById(R.id.imageViewMypagePlayer);
		ImageView imageViewMypageNewInfo = (ImageView)findViewById(R.id.imageViewMypageNewInfo);
		ImageView imageViewMypageNewDengon = (ImageView)findViewById(R.id.imageViewMypageNewDengon);
		ImageView imageViewMypageNewMail = (ImageView)findViewById(R.id.imageViewMypageNewMail);
		ImageView imageViewMypageNewGacha = (ImageView)findViewById(R.id.imageViewMypageNewGacha);
		ImageView imageViewMypageNewBattle = (ImageView)findViewById(R.id.imageViewMypageNewBattle);
		ImageView imageViewMypageNewGuild = (ImageView)findViewById(R.id.imageViewMypageNewGuild);
		ImageView imageViewMypageNewPresent = (ImageView)findViewById(R.id.imageViewMypageNewPresent);
		ImageView imageViewMypageNewOuen = (ImageView)findViewById(R.id.imageViewMypageNewOuen);
		
		TextView textViewMypageTweet = (TextView)findViewById(R.id.textViewMypageTweet);
		TextView textViewMypageMessage = (TextView)findViewById(R.id.textViewMypageMessage);
		
		int mypagePlayerWidth = (int)((double)displayWidth * 0.4d);
		if (playerBitmap != null) {
			resizeStatusView(imageViewMypagePlayer, mypagePlayerWidth, 1);
			imageViewMypagePlayer.setImageBitmap(null);
			imageViewMypagePlayer.setImageBitmap(playerBitmap);
		}
		// Any non-empty help url replaces the tweet area with the help image.
		if (!mypageData.helpUrl.equals("")) {
			findViewById(R.id.relativeLayoutMypageTweet).setVisibility(View.GONE);
			findViewById(R.id.imageViewMypageHelp).setVisibility(View.VISIBLE);
		}
		
		textViewMypageTweet.setText(Html.fromHtml(mypageData.tweet));
		textViewMypageMessage.setText(Html.fromHtml(mypageData.message));
		int tweetPadding1 = (int)((double)displayWidth * 0.19d);
		int tweetPadding2 = (int)((double)displayWidth * 0.11d);
		int messagePadding = (int)((double)displayWidth * 0.04d);
		int messageMarginTop = (int)((double)displayWidth * 0.06d);
		textViewMypageTweet.setPadding(tweetPadding2, 0, tweetPadding1, 0);
		textViewMypageMessage.setPadding(messagePadding, 0, messagePadding, 0);
		resizeMypageView4(textViewMypageMessage, messageMarginTop);
		
		// A badge whose value is the text "null" is dimmed to 20% alpha on Honeycomb and later,
		// and hidden on older versions where View.setAlpha is not available.
		if (mypageData.newInfo.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewInfo.setAlpha(0.2f);
			} else {
				imageViewMypageNewInfo.setVisibility(View.GONE);
			}
		}
		if (mypageData.newDengon.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewDengon.setAlpha(0.2f);
			} else {
				imageViewMypageNewDengon.setVisibility(View.GONE);
			}
		}
		if (mypageData.newMail.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewMail.setAlpha(0.2f);
			} else {
				imageViewMypageNewMail.setVisibility(View.GONE);
			}
		}
		if (mypageData.newGacha.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewGacha.setAlpha(0.2f);
			} else {
				imageViewMypageNewGacha.setVisibility(View.GONE);
			}
		}
		if (mypageData.newBattle.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewBattle.setAlpha(0.2f);
			} else {
				imageViewMypageNewBattle.setVisibility(View.GONE);
			}
		}
		if (mypageData.newGuild.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewGuild.setAlpha(0.2f);
			} else {
				imageViewMypageNewGuild.setVisibility(View.GONE);
			}
		}
		if (mypageData.newPresent.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewPresent.setAlpha(0.2f);
			} else {
				imageViewMypageNewPresent.setVisibility(View.GONE);
			}
		}
		if (mypageData.newOuen.equals("null")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				imageViewMypageNewOuen.setAlpha(0.2f);
			} else {
				imageViewMypageNewOuen.setVisibility(View.GONE);
			}
		}
		
		int newSize = (int)((double)displayWidth * 0.08d);
		int newMargin = (int)((double)newSize/4.6d);
		resizeMypageView2(imageViewMypageNewInfo, newSize, newSize, newMargin, 0);
		resizeMypageView2(imageViewMypageNewDengon, newSize, newSize, newMargin, 0);
		resizeMypageView2(imageViewMypageNewMail, newSize, newSize, newMargin, 0);
		resizeMypageView2(imageViewMypageNewGacha, newSize, newSize, newMargin, 0);
		resizeMypageView2(imageViewMypageNewBattle, newSize, newSize, newMargin, 0);
		resizeMypageView2(imageViewMypageNewGuild, newSize, newSize, newMargin, 0);
		resizeMypageView2(imageViewMypageNewPresent, newSize, newSize, newMargin, 0);
		resizeMypageView2(imageViewMypageNewOuen, newSize, newSize, newMargin, 0);
		
		int headerWidth = (int)((double)displayWidth * 0.35d);
		int headerHeight = (int)((double)headerWidth/45d*9d);
		resizeMypageView1(findViewById(R.id.imageViewMypageViewHeader4), headerWidth, headerHeight, RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		
		int tweetButtonWidth = (int)((double)displayWidth * 0.15d);
		// The buttons keep an 18:7 ratio, so a 108 px button at width 720 is 42 px tall; the first
		// one has top 0, which makes resizeMypageView3 centre it vertically.
		int tweetButtonHeight = (int)((double)tweetButtonWidth/18d*7d);
		int messageButtonMarginTop = (int)((double)displayWidth * 0.19d);
		int messageButtonMarginRight = (int)((double)displayWidth * 0.06d);
		int adviceButtonMarginTop = (int)((double)displayWidth * 0.23d);
		resizeMypageView3(findViewById(R.id.imageViewMypageTweetButton1), tweetButtonWidth, tweetButtonHeight, 0, messageButtonMarginRight);
		if (mypageData.messageMore.equals("disable")) {
			findViewById(R.id.imageViewMypageMessageButton).setVisibility(View.GONE);
		} else {
			resizeMypageView3(findViewById(R.id.imageViewMypageMessageButton), tweetButtonWidth, tweetButtonHeight, messageButtonMarginTop, messageButtonMarginRight);
		}
		if (mypageData.adviceMore.equals("disable")) {
			findViewById(R.id.imageViewMypageAdviceButton).setVisibility(View.GONE);
		} else {
			resizeMypageView3(findViewById(R.id.imageViewMypageAdviceButton), tweetButtonWidth, tweetButtonHeight, adviceButtonMarginTop, messageButtonMarginRight);
		}
	}
	
	
	/**
	 * Keeps a 230:260 width-to-height ratio; a 288 px width gives 325. Tag 0 builds LinearLayout
	 * params and any other tag builds RelativeLayout params, so the tag must match the view's
	 * parent.
	 */
	public void resizeStatusView(View v, int width, int tag) {
		if (v != null) {
			int height = (int)((float)width/230f*260f);
			if (tag == 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				v.setLayoutParams(params);
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				v.setLayoutParams(params);
			}
		}
	}
	
	
	/**
	 * Fixed-size RelativeLayout params; a rule value of 0 means no rule is added, so up to two
	 * alignment rules can be given.
	 */
	public void resizeMypageView1(View v, int w, int h, int g1, int g2) {
		if (v != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			if (g1 != 0) { params.addRule(g1); }
			if (g2 != 0) { params.addRule(g2); }
			v.setLayoutParams(params);
		}
	}
	
	
	/**
	 * A weight of 0 and a margin of 0 are both treated as not set.
	 */
	public void resizeMypageView2(View v, int w, int h, int m, float weight) {
		if (v != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
			if (weight != 0) {
				params.weight = weight;
			}
			if (m != 0) {
				params.setMargins(m, 0, m, 0);
			}
			v.setLayoutParams(params);
		}
	}
	
	
	/**
	 * Always aligns the view to the parent's right with a right margin; a top margin of 0 centres
	 * it vertically instead.
	 */
	public void resizeMypageView3(View v, int w, int h, int top, int right) {
		if (v != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, top, right, 0);
			if (top == 0) {
				params.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			v.setLayoutParams(params);
		}
	}
	
	
	/**
	 * Gives the view its natural size and only moves it down by `top`.
	 */
	public void resizeMypageView4(View v, int top) {
		if (v != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, top, 0, 0);
			v.setLayoutParams(params);
		}
	}
	
	
	/**
	 * Full width and natural height inside a LinearLayout, with top and bottom margins.
	 */
	public void resizeMypageView5(View v, int top, int bottom) {
		if (v != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, top, 0, bottom);
			v.setLayoutParams(params);
		}
	}

}
