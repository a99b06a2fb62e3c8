/*
 * Main screen of the older interface, and the base that UI2MainActivity extends through the base,
 * layout, tutorial and ui hooks and several overridden steps. onCreate reads the config, device,
 * frame and userData preferences, builds the query string args and sets up the WebView, ticker,
 * sound and ContentsViewer. It then calls startSession; only after that request ends does
 * sessionReady mark the activity started and act on the launching Intent. Each navigation goes
 * through loadPage, which makes the URL absolute and adds the session id, then lets openNative
 * claim it before the WebView loads it. setSession rewrites the shared session fields from both
 * the UI thread and background tasks.
 */
package jp.peldavio.dorakenbrowser2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import jp.peldavio.dorakenbrowser2.data.ApiInformation;
import jp.peldavio.dorakenbrowser2.data.CatHtmlData;
import jp.peldavio.dorakenbrowser2.data.UI1UserData;
import jp.peldavio.dorakenbrowser2.data.UserData;
import jp.peldavio.dorakenbrowser2.system.NotificationService;
import jp.peldavio.dorakenbrowser2.system.ReStartReceiver;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.dorakenbrowser2.util.GPS;
import jp.peldavio.dorakenbrowser2.util.RandomMessage;
import jp.peldavio.dorakenbrowser2.util.Sound;
import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * 旧UIのメイン画面: サーバーのページを WebView に表示し、コンテンツは ContentsViewer で開く
 * (新UIの UI2MainActivity はこれにマイページ・メニューのネイティブ画面を加えたもの)
 */
public class UI1MainActivity extends Activity {

	Context context;
	Resources resources;
	WebView webView;
	TextView textViewTicker;
	ContentsViewer contentsViewer = new ContentsViewer();
	Sound sound;
	GPS gps = new GPS();
	ApiInformation apiInformation;
	/**
	 * Stays null until the category menu has been fetched once; until then openNative does not
	 * intercept cat.php links.
	 */
	CatHtmlData catHtmlData = null;
	ReStartReceiver reStartReceiver = new ReStartReceiver();
	SharedPreferences prefUser;
	final Handler handler = new Handler();
	final Random random = new Random();

	/**
	 * The session values are filled from userData in onCreate and later replaced by setSession;
	 * charId falls back to 1-1.
	 */
	String sessionId = "", customerId = "", charId = "1-1", lang = "", args = "", name = "";
	/**
	 * displayWidth stays 0 when the frame preferences hold no value, and then every size derived
	 * from it is 0 too.
	 */
	int navChar = 1, configLang = 0, displayWidth = 0;
	/**
	 * started stays false until the first session attempt finishes, so onNewIntent only stores
	 * intents that arrive earlier.
	 */
	boolean tickerCheck = true, started = false;

	/** サーバー (旧UIのチュートリアルと同じホスト) */
	String base() { return "http://app.example"; }
	/**
	 * Hooks that the subclass overrides: the layout, the number passed to
	 * ContentsViewer.startActivity for the tutorial, and the ui value sent in the session URL.
	 */
	int layout() { return R.layout.activity_ui1_main; }
	int tutorial() { return 8; }
	int ui() { return 1; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = getApplicationContext();
		resources = getResources();

		SharedPreferences prefConfig = getSharedPreferences("config", MODE_PRIVATE);
		configLang = prefConfig.getInt("configLang", 0);
		tickerCheck = prefConfig.getBoolean("tickerCheck", true);
		// setLocale applies the stored language index and returns the string sent as lang in args.
		lang = Util.setLocale(context, configLang);

		SharedPreferences prefDevice = getSharedPreferences("device", MODE_PRIVATE);
		String adId = prefDevice.getString("adId", "");
		String version = prefDevice.getString("version", "");
		// This query string goes with each session request; the advertising id fills googleadid,
		// sid and imei alike.
		args = "googleadid=" + adId + "&sid=" + adId + "&imei=" + adId + "&andid=" + prefDevice.getString("androidId", "")
				+ "&version=" + version + "&emu=" + prefDevice.getString("emu", "") + "&lang=" + lang;
		apiInformation = new ApiInformation(adId);

		// ローディング画像の大きさ (キャラ作成・トーク・フィールドなども使う)
		SharedPreferences prefFrame = getSharedPreferences("frame", MODE_PRIVATE);
		displayWidth = prefFrame.getInt("displayWidth", 0);
		// The loading image is a square a quarter of the screen wide; for example, displayWidth
		// 1080 gives 270 px.
		int loadingHeight = displayWidth / 4;
		prefFrame.edit().putInt("loadingHeight", loadingHeight).apply();

		prefUser = getSharedPreferences("userData", MODE_PRIVATE);
		sessionId = prefUser.getString("sessionId", "");
		customerId = prefUser.getString("customerId", "");
		charId = prefUser.getString("charId", "1-1");
		// A stored navCharId that is not numeric falls back to navigator 1.
		navChar = Util.isNumber(prefUser.getString("navCharId", "1")) ? Integer.parseInt(prefUser.getString("navCharId", "1")) : 1;

		setContentView(layout());
		webView = (WebView)findViewById(R.id.webViewMain);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links tapped inside pages go back through loadPage by way of MainWebViewClient.
		webView.setWebViewClient(new MainWebViewClient());
		textViewTicker = (TextView)findViewById(R.id.textViewTicker);
		// When the ticker is off, its frame is hidden, and handleIntent and onResume never post
		// the ticker.
		if (!tickerCheck) findViewById(R.id.frameLayoutTicker).setVisibility(View.GONE);
		ImageView imageViewMainLoading = (ImageView)findViewById(R.id.imageViewMainLoading);
		imageViewMainLoading.getLayoutParams().width = loadingHeight;
		imageViewMainLoading.getLayoutParams().height = loadingHeight;
		imageViewMainLoading.setBackgroundResource(Util.getLoadingRes(charId));

		sound = new Sound(context, prefConfig.getBoolean("voiceCheck", true), prefConfig.getBoolean("bgmCheck", true),
				prefConfig.getBoolean("seCheck", true), navChar);

		// The viewer launches screens from this activity; its session fields are refreshed before
		// each use in setViewer.
		contentsViewer.activity = this;
		contentsViewer.context = this;
		contentsViewer.application = getApplication();
		contentsViewer.version = version;

		// プッシュ通知
		if (prefConfig.getBoolean("nsCheck", false)) {
			startService(new Intent(context, NotificationService.class));
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on and off broadcasts reach reStartReceiver until onDestroy unregisters it.
		registerReceiver(reStartReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		Util.sendAnalyticsClass(getApplication(), getClass().getSimpleName());
		// This must stay last, because the session callback calls handleIntent, which uses the
		// views, sound and viewer set up above.
		startSession();
	}

	/** 旧UIは StartActivity を通らないので、ここでセッションを取る */
	void startSession() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Util.sendRequest(sessionUrl());
			}
			@Override
			protected void onPostExecute(String json) {
				UI1UserData data = new UI1UserData();
				// A null reply or a parse result other than 0 keeps the stored session, but
				// sessionReady still runs so the screen opens.
				if (json != null && data.parseJson(json) == 0) {
					setSession(data.sessionId, data.customerId, data.charId, data.navCharId, data.gunId, data.fcId, data.buyUrl, data.teikiUrl);
				}
				sessionReady();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	String sessionUrl() {
		// ui() is 1 here and 2 in UI2MainActivity.
		return "https://kiteworks.example/api/index.php?" + args + "&ui=" + ui();
	}

	/** セッション切れ (session_time_out) のとき取り直す (バックグラウンドで呼ぶ) */
	boolean reloadSession() {
		UserData data = new UserData();
		// This call blocks on the network, so callers run it in doInBackground; any nonzero load
		// result returns false and leaves the session unchanged.
		if (data.loadJson(sessionUrl()) != 0) return false;
		setSession(data.sessionId, data.customerId, data.charId, data.navCharId, data.gunId, data.fcId, data.buyUrl, data.teikiUrl);
		return true;
	}

	/**
	 * Synchronized because background tasks call it too. navChar keeps its old value when nav is
	 * not numeric, but the raw string is still saved.
	 */
	synchronized void setSession(String sid, String cid, String chr, String nav, String gun, String fc, String buy, String teiki) {
		sessionId = sid;
		customerId = cid;
		charId = chr;
		if (Util.isNumber(nav)) navChar = Integer.parseInt(nav);
		prefUser.edit().putString("sessionId", sid).putString("customerId", cid).putString("charId", chr)
				.putString("navCharId", nav).putString("gunId", gun).putString("fcId", fc)
				.putString("buyUrl", buy).putString("teikiUrl", teiki).apply();
	}

	void sessionReady() {
		started = true;
		// getIntent also covers an intent that arrived through onNewIntent before the session was
		// ready, because onNewIntent calls setIntent first.
		handleIntent(getIntent(), true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (started) handleIntent(intent, false);
	}

	/**
	 * 起動のしかた (action: firstBoot, notificationBoot, normalBoot, noAction, showIndex, showTutorial, showMypage;
	 * extra: loadUrl, opUrl, navCharId, navCharS, nsUrl) に応じて表示する
	 */
	void handleIntent(Intent intent, boolean first) {
		String action = intent.getAction();
		// An intent with no action is treated as an empty action.
		if (action == null) action = "";
		String loadUrl = intent.getStringExtra("loadUrl");
		// navCharS takes priority over navCharId; a numeric value updates the navigator for both
		// the ticker and the sound, and is saved.
		String nav = intent.getStringExtra("navCharS") != null ? intent.getStringExtra("navCharS") : intent.getStringExtra("navCharId");
		if (nav != null && Util.isNumber(nav)) {
			navChar = Integer.parseInt(nav);
			sound.navChar = navChar;
			prefUser.edit().putString("navCharId", nav).apply();
		}
		// opUrl on a first boot, or nsUrl on a notification boot, replaces loadUrl; for example,
		// nsUrl x.php?id=5 becomes /member/x.php?id=5&mode=detail.
		if (action.equals("firstBoot") && intent.getStringExtra("opUrl") != null) {
			loadUrl = intent.getStringExtra("opUrl");
		} else if (action.equals("notificationBoot") && intent.getStringExtra("nsUrl") != null) {
			loadUrl = "/member/" + intent.getStringExtra("nsUrl") + "&mode=detail";
		}
		// The tutorial opens as a separate activity, and the branches below still choose the page
		// behind it.
		if (action.equals("showTutorial")) {
			setViewer();
			contentsViewer.startActivity(tutorial());
		}
		// Order of choice: an explicit URL, then showMypage, then home on the first call or for
		// any non-empty action other than noAction. A later noAction or empty action keeps the
		// current page.
		if (loadUrl != null) {
			loadPage(loadUrl);
		} else if (action.equals("showMypage")) {
			showHome();
		} else if (first || !action.equals("noAction") && !action.equals("")) {
			showHome();
		}
		if (tickerCheck) {
			// Removing before posting keeps a single ticker loop, however often this runs.
			handler.removeCallbacks(ticker);
			handler.post(ticker);
		}
	}

	void showHome() {
		loadPage("/member/new_index.php");
	}

	/** ナビキャラのひとこと */
	final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// Picks message 1 to 229 for the current navigator and language, then reposts itself
			// every 8 seconds until onPause or onDestroy removes it.
			textViewTicker.setText(RandomMessage.getRandomMessage(navChar, random.nextInt(229) + 1, configLang));
			handler.postDelayed(this, 8000);
		}
	};

	public String makeAbsoluteURL(String url) {
		// Anything starting with http counts as absolute, and relative paths get base() in front.
		// Only URLs on base() get PHPSESSID, joined with ? or & as needed; for example, /a.php?x=1
		// becomes base() + /a.php?x=1&PHPSESSID= + sessionId.
		String abs = url.startsWith("http") ? url : base() + url;
		if (abs.startsWith(base() + "/") && !abs.contains("PHPSESSID=")) {
			abs += (abs.contains("?") ? "&" : "?") + "PHPSESSID=" + sessionId;
		}
		return abs;
	}

	/** ContentsViewer に今のセッションを入れる */
	void setViewer() {
		// Copied before each viewer call, because setSession may have changed the session since
		// the last one.
		contentsViewer.configLang = configLang;
		contentsViewer.lang = lang;
		contentsViewer.customerId = customerId;
		contentsViewer.sessionId = sessionId;
		contentsViewer.charId = charId;
		contentsViewer.extraInt = navChar;
		contentsViewer.extraString = name;
	}

	/** ページを開く (コンテンツ・ネイティブの画面を指す URL ならそちらを開く) */
	public void loadPage(String url) {
		String abs = makeAbsoluteURL(url);
		// Sound plays here only for URLs that openNative leaves to the WebView; api=on pages start
		// their sound in openNative.
		if (!openNative(abs)) {
			sound.startSound(abs);
			showWeb(abs);
		}
	}

	void showWeb(String url) {
		webView.loadUrl(url);
	}

	/** @return URL をページとして読まずに扱ったら true */
	boolean openNative(final String url) {
		setViewer();
		// Checks run in order: ContentsViewer, the GPS page, api=on pages, then cached cat.php
		// menus. The first match handles the URL and returns true.
		if (contentsViewer.startUrl(url)) return true;
		// Only a GPS URL without latitude is claimed, so a URL that already carries coordinates
		// loads normally.
		if (url.contains("/member/gps_sp.php") && !url.contains("latitude=")) {
			gps.startGps(sessionId, context, this, webView, configLang);
			return true;
		}
		if (url.contains(ApiInformation.APION)) {
			// api=on のページはセッション情報を取り直してから開く
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// apiCheck runs off the UI thread; openNative has already returned true, so
					// the page appears only when this task ends.
					apiInformation.apiCheck(url);
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					// A non-null customer id means the check returned session data, which is saved
					// and used to build the page URL. Otherwise the current session id is added
					// back to the page URL after deleteSessionId removed it.
					if (apiInformation.getCustomerid() != null) {
						setSession(apiInformation.getSessionid(), apiInformation.getCustomerid(), apiInformation.getCharNum(),
								apiInformation.getNavChar(), apiInformation.getGunid(), apiInformation.getFcid(),
								apiInformation.getBuyUrl(), apiInformation.getTeikiUrl());
					}
					String page = Util.deleteSessionId(url);
					sound.startSound(url);
					showWeb(apiInformation.getCustomerid() != null ? apiInformation.addUrlQuery(page, null) : makeAbsoluteURL(page));
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		// getClipString gives the captured id or an empty string; cat.php links seen before the
		// menu is cached go to the WebView.
		String cat = Util.getClipString(url, "/member/cat\\.php\\?id=(\\d+)");
		if (!cat.equals("") && catHtmlData != null) {
			showCatHtml(Integer.parseInt(cat));
			return true;
		}
		return false;
	}

	class MainWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true cancels the WebView's own load; loadPage loads the URL again unless
			// openNative claims it.
			loadPage(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			View loading = findViewById(R.id.imageViewMainLoading);
			loading.setVisibility(View.VISIBLE);
			// The loading image animates only when its background is an AnimationDrawable.
			if (loading.getBackground() instanceof AnimationDrawable) ((AnimationDrawable)loading.getBackground()).start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			findViewById(R.id.imageViewMainLoading).setVisibility(View.GONE);
		}
	}

	/** 画面のボタン: Util.getOnClickUrl のページへ */
	public void onClickUrl(View v) {
		loadPage(Util.getOnClickUrl(v.getId()));
	}

	public void onClickHome(View v) {
		showHome();
	}

	/** 旧UIのメニュー (menu.php と cat.php?id=1..12 の HTML) */
	public void onClickCatMenu(View v) {
		new AsyncTask<Void, Void, CatHtmlData>() {
			@Override
			protected CatHtmlData doInBackground(Void... params) {
				CatHtmlData data = new CatHtmlData();
				data.loadMenuHtml(sessionId);
				// If the menu reports session_time_out and the session is refreshed, the menu is
				// fetched again. The category pages load after that, so they read the updated
				// sessionId.
				if (data.menuHtml != null && data.menuHtml.contains("session_time_out") && reloadSession()) {
					data.loadMenuHtml(sessionId);
				}
				data.loadCatHtml(sessionId);
				return data;
			}
			@Override
			protected void onPostExecute(CatHtmlData data) {
				// Cached so that openNative can serve later cat.php?id=N links from memory.
				catHtmlData = data;
				showCatHtml(0);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void showCatHtml(int id) {
		// Index 0 is the menu and indexes 1 to 12 are the categories, matching the cat.php id.
		String[] html = {catHtmlData.menuHtml, catHtmlData.catHtml1, catHtmlData.catHtml2, catHtmlData.catHtml3,
				catHtmlData.catHtml4, catHtmlData.catHtml5, catHtmlData.catHtml6, catHtmlData.catHtml7, catHtmlData.catHtml8,
				catHtmlData.catHtml9, catHtmlData.catHtml10, catHtmlData.catHtml11, catHtmlData.catHtml12};
		// An id above 12, or a page left null, keeps the current page.
		if (id < html.length && html[id] != null) {
			// Relative links in the cached HTML resolve against this base URL, and taps on them
			// still go through shouldOverrideUrlLoading.
			webView.loadDataWithBaseURL("http://game-portal.example/member/", html[id], "text/html", "UTF-8", null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume restarts only the ticker, and only once the session is ready; BGM is not
		// restarted there.
		handler.removeCallbacks(ticker);
		sound.stopBgm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (started && tickerCheck) {
			handler.removeCallbacks(ticker);
			handler.post(ticker);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(ticker);
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(reStartReceiver);
		sound.stopBgm();
	}
}
