/*
 * Runs the start screen: it reads device and settings preferences into a shared query string,
 * plays background music and an optional looping video on a SurfaceView, and fetches JSON from the
 * server on a background task. When the JSON arrives, setMainView either offers a retry dialog or
 * parses it, saves the player data to the "userData" preferences and starts the blinking "touch
 * start" text. The loaded and started flags gate the start tap, which leads to character creation
 * when bootUrl is set and otherwise to the main screen, after a navigator voice when voice is on.
 * The static view and animation fields are shared with the static alphaHandler and are cleared in
 * onDestroy.
 */
package jp.peldavio.dorakenbrowser2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.util.LocalFiles;
import jp.peldavio.dorakenbrowser2.util.MutableLinkMovementMethod;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own touch listener for the tap ripple, its own link handler for the advice text and
 * its own surface callback for the background video.
 */
public class StartActivity extends Activity implements View.OnTouchListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback{

	// オブジェクト
	SoundLite sound;
	@SuppressWarnings("deprecation")
	AnimationDrawable loadingAnimation;
	/**
	 * Static because the static alphaHandler reads it; setting it to null ends the blink loop at
	 * the next message.
	 */
	static TextView textViewTouchStart = null;
	LinearLayout linearLayoutTouchStart = null;
	ImageView imageViewStartLoading = null;
	TextView textViewStartCustomerId = null;
	TextView textViewStartAdvice = null;
	static AlphaAnimation alphaIn = null;
	static AlphaAnimation alphaOut = null;

	Context context;
	Resources resources;

	// フラグ
	int configLang;
	/**
	 * Forced off in onCreate whenever configLang is not 0.
	 */
	boolean voiceCheck; // ボイス再生フラグ
	/**
	 * Set in setMainView only after the JSON arrives; onClickStart ignores taps until then.
	 */
	boolean loaded = false; // ロード済みフラグ
	/**
	 * Set by the first accepted start tap so repeated taps do nothing.
	 */
	boolean started = false; // スタート済みフラグ
	// アマゾン
	int amazon = 0;

	/**
	 * Ping-pong loop: what 0 fades the text in and schedules what 1 after 1000 ms, and what 1
	 * fades it out and schedules what 0 after 500 ms. With 500 ms animations, one cycle lasts 1500
	 * ms.
	 */
	private static Handler alphaHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(textViewTouchStart == null){
				return;
			}
			// A new Message is needed because the Looper recycles the one being handled once
			// handleMessage returns.
			Message massage = new Message();
			int sec = 500;
			switch (msg.what) {
			case 0:
				massage.what = 1;
				sec = 1000;
				textViewTouchStart.startAnimation(alphaIn);
				break;
			case 1:
				massage.what = 0;
				sec = 500;
				textViewTouchStart.startAnimation(alphaOut);
				break;
			}
			// Any other what value falls through with the defaults, so it reschedules what 0 after
			// 500 ms.
			sendMessageDelayed(massage, sec);
		}
	};
	
	/**
	 * The order matters: the views, the sound and mutableLinkMovementMethod must exist before
	 * loadJson runs last, because its callback uses all of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		resources = getResources();
		mutableLinkMovementMethod = new MutableLinkMovementMethod();
		mutableLinkMovementMethod.setOnUrlClickListener(this);

		voice = new MediaPlayer();
		
		video2 = "video_start_bg1.mp4";
		
		/*****************************************************
		 * Preferenceからデータを取得
		 *****************************************************/
		// 共通データ取得
		SharedPreferences prefDevice = getSharedPreferences("device",Context.MODE_PRIVATE);
		// The advertising id is sent under three query keys.
		adId = prefDevice.getString("adId", "");
		String androidId = prefDevice.getString("androidId", "");
		version = prefDevice.getString("version", "");
		String emu = prefDevice.getString("emu", "");
		// args is reused for the JSON endpoint, the first-launch redirect and the data-takeover
		// page.
		args = "googleadid="+adId+"&sid="+adId+"&imei="+adId+"&andid="+androidId+"&version="+version+"&emu="+emu+"&ui=2";
		SharedPreferences prefFrame = getSharedPreferences("frame",Context.MODE_PRIVATE);
		// The default of 0 makes every size computed in onWindowFocusChanged collapse to 0.
		displayWidth = prefFrame.getInt("displayWidth", 0);
		SharedPreferences pref = getSharedPreferences("config",Context.MODE_PRIVATE);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean mypageBgCheck = pref.getBoolean("mypageBgCheck", true);
		voiceCheck = pref.getBoolean("voiceCheck", true);
		configLang = pref.getInt("configLang", 0);

		// 言語設定
		lang = Util.setLocale(context, configLang);
		args += "&lang="+lang;

		// A non-default language disables voice and picks the prefixed video, so
		// "video_start_bg1.mp4" becomes "en_video_start_bg1.mp4".
		if (configLang != 0) {
			voiceCheck = false;
			video2 = "en_"+video2;
		}
		
		// レイアウト設定
		setContentView(R.layout.ui2_start);
		textViewTouchStart = (TextView) findViewById(R.id.textViewTouchStart);
		linearLayoutTouchStart = (LinearLayout) findViewById(R.id.linearLayoutTouchStart);
		imageViewStartLoading = (ImageView) findViewById(R.id.imageViewStartLoading);

		textViewStartCustomerId = (TextView) findViewById(R.id.textViewStartCustomerId);
		textViewStartAdvice = (TextView) findViewById(R.id.textViewStartAdvice);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		
		/*****************************************************
		 * ノーティフィケーションからの起動か確認　パラメータ設定
		 *****************************************************/
		Intent mIntent = getIntent();
		String action = mIntent.getAction();
		// Only a notification launch sets loadUrl here; showMain3 forwards it to the main screen
		// together with bootAction.
		if (action != null && action.equals("notificationBoot")) {
			bootAction = "notificationBoot";
			loadUrl = "/member/"
					+ mIntent.getStringExtra("nsUrl") + "&mode=detail";
		} else {
			bootAction = "normalBoot";
		}
		
		// アルファアニメーションを設定
		alphaIn = new AlphaAnimation(0, 1);
		alphaOut = new AlphaAnimation(1, 0);
		alphaIn.setDuration(500);
		alphaOut.setDuration(500);
		
		/*****************************************************
		 * サウンド
		 *****************************************************/
		sound = new SoundLite(getApplicationContext(), bgmCheck, seCheck, voiceCheck);
		// se11 is played by the data-takeover tap and se73 by the start tap.
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.se73);
		sound.startBgm(14, 1f);

		/*****************************************************
		 * ローディングアニメーション
		 *****************************************************/
		Random mRand = new Random(System.currentTimeMillis());
		// i ranges over 1..21 and j over 1..2. For example, i = 7 and j = 2 give the key "7-2".
		int i = mRand.nextInt(21) + 1;
		int j = mRand.nextInt(2) + 1;
		imageViewStartLoading.setBackgroundResource(Util.getLoadingRes(i + "-"
				+ j));
		// The cast needs the chosen background to be an AnimationDrawable; it is started only in
		// onWindowFocusChanged.
		loadingAnimation = (AnimationDrawable) imageViewStartLoading
				.getBackground();

		/*****************************************************
		 * タップエフェクトを設定
		 *****************************************************/
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1);
		// The ripple grows from 1x to 7x around its centre while fading from 1 to 0 over 300 ms.
		// fillAfter leaves it invisible at its final state.
		ScaleAnimation tapEffectScale = new ScaleAnimation(1, 7, 1, 7, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation tapEffectAlpha = new AlphaAnimation(1, 0);
		tapEffectSet = new AnimationSet(true);
		tapEffectSet.addAnimation(tapEffectAlpha);
		tapEffectSet.addAnimation(tapEffectScale);
		tapEffectSet.setInterpolator(decelerateInterpolator);
		tapEffectSet.setFillAfter(true);
		tapEffectSet.setDuration(300);
		tapEffectSize = Util.dipToPx(context, 20);
		tapEffectParams = new FrameLayout.LayoutParams(tapEffectSize, tapEffectSize);
		// Negative margins park the ripple off-screen to the top-left until the first touch moves
		// it.
		tapEffectParams.setMargins(-tapEffectSize, -tapEffectSize, 0, 0);
		// Inflated without a parent and laid over the content through addContentView, so it draws
		// above every other view.
		linearLayoutTapEffect = (LinearLayout) inflater.inflate(R.layout.ui2_tap_effect, null);
		linearLayoutTapEffect.setVisibility(View.GONE);
		addContentView(linearLayoutTapEffect, tapEffectParams);

		
		// リスナのセット
		findViewById(R.id.imageViewStartFooter).setOnTouchListener(this);
		findViewById(R.id.textViewStartCopyright).setOnTouchListener(this);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		((TextView) findViewById(R.id.textViewStartCopyright))
				.setText("Copyright(C) 2004-"+year+" KITEWORKS Inc. All Rights Reserved.\n"+resources.getString(R.string.copyright1));

		// With the background setting off, no surface callback is registered, so surfaceCreated
		// never builds a video player.
		if (mypageBgCheck) {
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);

		}else{
			surfaceView.setVisibility(View.GONE);
		}

		/*****************************************************
		 * jsonをロード
		 *****************************************************/
		
		// jsonダウンロードURLを設定
		if (amazon == 1) {
			args += "&dl=amazon";
		}
		jsonUrl = "https://kiteworks.example/api/index.php?" + args;
		// スタート画面のバージョンを更新
		((TextView) findViewById(R.id.textViewStartVersion)).setText("ver "
				+ version);
		// jsonのダウンロードを開始
		loadJson();
	}
	
    /**
     * Sizes the views once, on the first focus change after creation. With displayWidth 720 the
     * loading image is 72x84, the advice box is 612x172 with an 18 px bottom margin, the
     * background and video are 720x1200, and the anniversary image is 237 px with an 86 px top
     * margin.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// init limits this to one run; the null check skips it after onDestroy has cleared the
    	// views.
    	if(init == false && imageViewStartLoading != null){
    		init = true;
    		
    		ImageView imageViewStartBackground = (ImageView) findViewById(R.id.imageViewStartBackground);
    		int loadingWidth = (int) (displayWidth/10.0);
			int loadingHeight = (int)(loadingWidth/6.0*7.0);
    		int adviceWidth  = (int)(displayWidth*0.85);
    		int adviceHeight = (int)(displayWidth*0.24);
			int adviceBottom = (int)(displayWidth*0.025);

			LinearLayout.LayoutParams paramsAdvice = new LinearLayout.LayoutParams(adviceWidth, adviceHeight);
    		RelativeLayout.LayoutParams paramsLoading = new RelativeLayout.LayoutParams(loadingWidth, loadingHeight);
			RelativeLayout.LayoutParams paramsBackground = new RelativeLayout.LayoutParams(displayWidth, (int)(displayWidth/720.0*1200.0));
			RelativeLayout.LayoutParams paramsSurfaceView = new RelativeLayout.LayoutParams(displayWidth, (int)(displayWidth/720.0*1200.0));

    		paramsAdvice.setMargins(0, 0, 0, adviceBottom);
    		paramsAdvice.gravity = Gravity.CENTER_HORIZONTAL;
    		// Anchored bottom-right, with a right margin of half its width and a bottom margin of
    		// 1.3 times its height.
    		paramsLoading.setMargins(0, 0, (int)(loadingWidth/2.0), (int)(loadingHeight*1.3));
    		paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		paramsSurfaceView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		
    		textViewStartAdvice.setLayoutParams(paramsAdvice);
			imageViewStartLoading.setLayoutParams(paramsLoading);
			imageViewStartBackground.setLayoutParams(paramsBackground);
			surfaceView.setLayoutParams(paramsSurfaceView);

    		// ローディングの表示と再生を開始
    		textViewStartAdvice.setGravity(Gravity.CENTER_VERTICAL);
    		imageViewStartLoading.setVisibility(View.VISIBLE);
    		// Started here rather than in onCreate, once the window has focus.
    		loadingAnimation.start();
            
    		// 記念画像のサイズ設定
    		ImageView imageViewStartAnniversary = (ImageView) findViewById(R.id.imageViewStartAnniversary);
			int anivSize = (int) ((float)displayWidth*0.33F);
			int anivTop = (int) ((float)displayWidth*0.12F);
    		RelativeLayout.LayoutParams paramsAniv = new RelativeLayout.LayoutParams(anivSize, anivSize);
    		paramsAniv.setMargins(0, anivTop, 0, 0);
    		imageViewStartAnniversary.setLayoutParams(paramsAniv);
    	}
    }
    
	/**
	 * bootUrl is overwritten with the new intent's data, which may be null. A "firstBoot" action
	 * jumps straight toward the main screen with the opUrl extra and does not wait for loaded.
	 */
	public void onNewIntent(Intent intent) {
		bootUrl = intent.getDataString();
		
		String action = intent.getAction();
		if (action != null && action.equals("firstBoot")) {
			bootAction = "firstBoot";
			loadUrl = intent.getStringExtra("opUrl");
			showMain2();
		}
	}
	
	/**
	 * Clearing the static fields makes a pending alphaHandler message return without rescheduling,
	 * which ends the loop.
	 */
	protected void onDestroy() {
		super.onDestroy();
		sound.stopBgm();
		sound.finish();
		if(imageViewStartLoading != null)
			imageViewStartLoading.setImageDrawable(null);
		
		textViewTouchStart = null;
		linearLayoutTouchStart = null;
		imageViewStartLoading = null;
		textViewStartCustomerId = null;
		textViewStartAdvice = null;
		alphaIn = null;
		alphaOut = null;
		loadingAnimation = null;
		sound = null;
		voice = null;
		
		context = null;
		resources = null;
		System.runFinalization();
		System.gc();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// back from character creation closed without registering: the start tap works again
		started = false;
	}

	/***************************************************************************
	 * json取得
	 **************************************************************************/
	public void loadJson() {
		loadJsonAsync loadJsonAsync = new loadJsonAsync();
		loadJsonAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	// 設定ファイル読み込み後の処理
	public void setMainView() {
		// Only a null result from Util.sendRequest leads here, because jsonData starts as "".
		if (jsonData == null) { // 設定ファイルが無かった場合は再試行ダイアログ表示
			showDialogRetry();
		} else {
			
			// loaded is set before parsing, so the start tap still works if parseJson stops on a
			// JSONException.
			loaded = true;
			// 設定ファイルの読み込み
			parseJson();
			// ローディングを消す
			loadingAnimation.stop();
			if(imageViewStartLoading != null)
				imageViewStartLoading.setVisibility(View.GONE);

			// Registers no-op listeners on the voice player; startvoice later replaces its
			// completion listener.
			setEventListener(voice);
			// スタートのテキストのアルファアニメーションを開始
			startAlpha();
		}
	}
	
	/**
	 * The local values start as defaults. A JSONException at any read skips the rest of the try
	 * block, but the save below still runs with the defaults or with whatever was read before the
	 * failure.
	 */
	public void parseJson() {

		String sessionId = "";
		String customerId = "";
		String gunId = "0";
		String fcId = "";
		String charId = "1-1";
		String buyUrl = "pay3.php";
		String teikiUrl = "pay6.php";

		// 会員データが取得できた場合の処置
		try {
			JSONObject jsonObject = new JSONObject(jsonData);

			// PHPSESSID and server_no are read first; if either is missing, nothing else is read.
			sessionId = jsonObject.getString("PHPSESSID");
			
			int serverNo = jsonObject.getInt("server_no");
			((TextView) findViewById(R.id.textViewStartVersion))
					.setText("Server:" + serverNo + "　ver " + version);

			// Member or new player is decided by the substring "customer_id" anywhere in the raw
			// text, not by checking for the key.
			if (jsonData.contains("customer_id")) {
				customerId = jsonObject.getString("customer_id");
				gunId = jsonObject.getString("gun_id");
				fcId = jsonObject.getString("fcid");
				charId = jsonObject.getString("char_num");
				// navCharId is a field because showMain2 builds the voice path from it.
				navCharId = jsonObject.getString("nav_char");

				buyUrl = jsonObject.getString("buy_url");
				teikiUrl = jsonObject.getString("teiki_url");

				String advice = jsonObject.getString("advice");
				String newVersion = jsonObject.getString("version");

				// ===========アマゾン===============================
				if (amazon == 1) {
					buyUrl = "/member/pay2.php?app=no";
					teikiUrl = "/member/pay5.php?app=no";
				}
				// ===========アマゾンここまで=========================
				// 会員IDを表示
				if (textViewStartCustomerId != null) {
					textViewStartCustomerId.setText("ID:" + customerId);
				}
				
				// アドバイスを表示
				if (textViewStartAdvice != null) {
					// API 24 and above need the flags overload; older versions use the
					// one-argument form.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						textViewStartAdvice.setText(Html.fromHtml(advice, Html.FROM_HTML_MODE_COMPACT));
					} else {
						textViewStartAdvice.setText(Html.fromHtml(advice));
					}
					// Links in the advice text are routed to onUrlClick.
					textViewStartAdvice.setMovementMethod(mutableLinkMovementMethod);
					linearLayoutTouchStart.setVisibility(View.VISIBLE);
					textViewStartAdvice.setVisibility(View.VISIBLE);
				}
				checkVersion(newVersion);

			} else {
				// 新規の場合の処置
				if (textViewStartCustomerId != null) {
					textViewStartCustomerId.setText("New Game");
				}

				// For a new player, the touch-start block gets a bottom margin of 20% of the
				// width, which is 144 px at a width of 720.
				int bottom = (int) (displayWidth*0.2);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
						);
				params.setMargins(0, 0, 0, bottom);
				linearLayoutTouchStart.setLayoutParams(params);
				linearLayoutTouchStart.setVisibility(View.VISIBLE);

				TextView textViewStartCopyright = (TextView) findViewById(R.id.textViewStartCopyright);
				textViewStartCopyright.setText(resources.getString(R.string.copyright2));
				textViewStartCopyright.setTextSize(12);
				textViewStartCopyright.setTypeface(Typeface.DEFAULT_BOLD);
				findViewById(R.id.textViewStartDataTakeOver).setVisibility(View.VISIBLE);

				SharedPreferences pref = getSharedPreferences("config",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();

				// On the first launch the flag is stored and the browser opens the redirect,
				// leaving bootUrl null. On later launches bootUrl is set, so the start tap goes to
				// character creation.
				if (!pref.getBoolean("launched", false)) {
					editor.putBoolean("launched", true);
					editor.apply();
					
					Uri url = Uri.parse("https://kiteworks.example/mobile/index_app.php?action=redirect&" + args);
					Intent intent = new Intent(Intent.ACTION_VIEW, url);
					startActivityForResult(intent, 1);
					
				} else {
					editor.putBoolean("nsCheck", true);
					editor.putBoolean("deleted", false);
					editor.apply();
					bootUrl = "https://kiteworks.example/index.php?uid=&fid=&afid=&first_reg=";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 取得したデータを保存
		SharedPreferences prefUser = getSharedPreferences("userData",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefUser.edit();
		editor.putString("sessionId", sessionId);
		editor.putString("customerId", customerId);
		editor.putString("gunId", gunId);
		editor.putString("fcId", fcId);
		editor.putString("charId", charId);
		editor.putString("navCharId", navCharId);
		editor.putString("buyUrl", buyUrl);
		editor.putString("teikiUrl", teikiUrl);
		editor.putString("teikiUrl", teikiUrl);
		editor.putInt("amazon", amazon);
		editor.apply();

	}

	/** 最新バージョンのチェック **/
	public void checkVersion(String newVersion) {

		// Versions are compared as integers with the dots removed, so "1.2.3" becomes 123.
		int intVersion = Integer.parseInt(version.replace(".", ""));
		int intNewVersion = Integer.parseInt(newVersion.replace(".", ""));

		if (intVersion < intNewVersion) {
			// "Yes" opens the store listing through the market scheme; "No" only closes the
			// dialog.
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("KITEWORKS")
					.setMessage(
							resources.getString(
									R.string.update_alert, newVersion))
					.setPositiveButton(resources.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id=jp.peldavio.dorakenbrowser2"));
									startActivity(intent);
								}
							})
					.setNegativeButton(resources.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
		}
	}

	/* 再試行ダイアログ表示 */
	public void showDialogRetry() {
		// Offers only a retry button, which restarts loadJson.
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("KITEWORKS")
				.setMessage(
						resources.getString(
								R.string.http_request_error))
				.setPositiveButton(resources.getString(R.string.retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 設定ファイル読み込み
								loadJson();
							}
						}).show();
	}

	/**
	 * Plays the tap sound, stops the blink and releases the video player before leaving the
	 * screen.
	 */
	public void onClickStart(View v) {
		if (loaded && !started) {
			sound.startSe(R.raw.se73, 0.6f);
			started = true;
			stopAlpha();
			resetMediaPlayer();
			// bootUrl is set by parseJson for a returning install without an account, or by
			// onNewIntent.
			if (bootUrl != null) {
				// 新規アカウント作成
				showCharCreate();
			} else {
				// メイン画面に飛ぶ
				showMain2();
			}
		}
	}

	/**
	 * Works without waiting for loaded. It stops the music and opens the takeover page in the
	 * browser with the advertising id as spid.
	 */
	public void onClickDataTakeOver(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		sound.stopBgm();
		Uri url = Uri.parse("https://kiteworks.example/mobile/save.php?spid="+ adId +"&"+ args);
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivityForResult(intent, 1);
	}
	
	/* メイン画面に遷移 */
	public void showMain2() {
		if (!voiceCheck) {
			showMain3();
		} else {
			Random rand = new Random(System.currentTimeMillis());
			int num = rand.nextInt(23) + 1 + 1000;
			boolean play = startVoice("/voice1/" + navCharId + "/" + num + ".m4a");
			if(!play){
				showMain3();
			}
		}
	}
	
	/**
	 * Passes bootAction as the intent action and loadUrl only when set; finish() keeps this screen
	 * off the back stack.
	 */
	public void showMain3() {
		sound.stopBgm();
		Intent intent = new Intent(getApplicationContext(), UI2MainActivity.class);
		intent.setAction(bootAction);
		if (loadUrl != null) {
			intent.putExtra("loadUrl", loadUrl);
		}
		startActivity(intent);
		finish();
	}
	
	/* キャラ作成画面に遷移 */
	public void showCharCreate() {

		// The music is lowered to 0.4 and keeps playing, and this activity stays alive, so
		// returning resets started in onResume.
		sound.setVolumeBgm(0.4f);
		Intent intent = new Intent(getApplicationContext(), CharCreate1Activity.class);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("charNo", 1);
		intent.putExtra("charS", 1);
		intent.putExtra("navCharNo", 1);
		intent.putExtra("status", 1);
		intent.putExtra("url", bootUrl);
		intent.putExtra("configLang", configLang);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

		startActivity(intent);

	}

	/**
	 * Message 0 starts with a fade-in immediately.
	 */
	public void startAlpha() {
		alphaHandler.sendEmptyMessage(0);
	}

	/**
	 * Removes both pending message kinds; an animation already running plays to its end.
	 */
	public void stopAlpha() {
		alphaHandler.removeMessages(0);
		alphaHandler.removeMessages(1);
	}

	/** リスナを設定したビューのタッチ時 **/
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Event coordinates are relative to the touched view, so its top and left offsets within
		// its parent are added and half the ripple size is subtracted to centre it. With a 40 px
		// ripple, a touch at (100, 10) in a view at left 0, top 900 gives margins (80, 890).
		// Returning false lets the view handle the touch as usual.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int vTop = v.getTop();
			int vLeft = v.getLeft();
			int y = (int) event.getY() - (tapEffectSize / 2) + vTop;
			int x = (int) event.getX() - (tapEffectSize / 2) + vLeft;
			showTapEffect(x, y);
		}
		return false;
	}
	
	/** 画面のタッチ時 **/
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Activity-level coordinates need no view offset, only the half-size centring.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int y = (int) event.getY() - (tapEffectSize / 2);
			int x = (int) event.getX() - (tapEffectSize / 2);
			showTapEffect(x, y);
		}
		return false;
	}
	
	int tapEffectSize = 0;
	AnimationSet tapEffectSet = null;
	LinearLayout linearLayoutTapEffect = null;
	FrameLayout.LayoutParams tapEffectParams = null;
	/**
	 * Reuses one view and one params object; each tap moves the ripple and restarts the same
	 * animation.
	 */
	public void showTapEffect(int x, int y){
		tapEffectParams.setMargins(x, y, 0, 0);
		linearLayoutTapEffect.setLayoutParams(tapEffectParams);
		linearLayoutTapEffect.setVisibility(View.VISIBLE);
		linearLayoutTapEffect.startAnimation(tapEffectSet);
	}

	/**
	 * The back key is not passed to super, so the default back handling never starts; every other
	 * key goes to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}

		return false;
	}
	
	/**
	 * jsonData is written by the background task and read in onPostExecute on the main thread.
	 */
	String jsonUrl = "";
	String jsonData = "";
	String adId = "";
	String args;
	String version = "";
	String navCharId = "1";
	String loadUrl = null;
	/**
	 * A non-null value sends the start tap to character creation instead of the main screen.
	 */
	String bootUrl = null;
	String bootAction = null;
	boolean init = false;
	String lang = "";
	
	int displayWidth = 0;
	
	/**
	 * doInBackground stores the response in the field and returns nothing; onPostExecute then
	 * calls setMainView on the main thread.
	 */
	class loadJsonAsync extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {

			jsonData = Util.sendRequest(jsonUrl);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			setMainView();
		}
	}
	
	
	
	
	
	
	/*******************************************************
	 *				オープニングムービーの再生	
	 *******************************************************/
	MutableLinkMovementMethod mutableLinkMovementMethod = null;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer = null;
	private MediaPlayer voice = null;
	String video2;
	
	
	/**
	 * Releasing and clearing the player makes the next surfaceCreated build a fresh one.
	 */
	public void resetMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Runs each time the surface is created, including on return from another screen. If no file
	 * descriptor is found, the video is hidden; otherwise an existing player is reset or a new one
	 * is made. Playback starts in onPrepared after prepareAsync.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		try {
			FileDescriptor fd = LocalFiles.readRaw(context, video2);
			if(fd == null){
				surfaceView.setVisibility(View.GONE);
			}else{
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				} else {
					mediaPlayer.reset();
				}
				mediaPlayer.setDataSource(fd);
				mediaPlayer.setLooping(true);
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						try {
							mediaPlayer.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
					
			}
		} catch (IllegalArgumentException | IllegalStateException | IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	/**
	 * The player is released along with its surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		resetMediaPlayer();
	}



	/**
	 * Any link in the advice text goes to the main screen, with the link passed on as loadUrl.
	 */
	@Override
	public void onUrlClick(TextView widget, Uri uri) {
		loadUrl = uri.toString();
		showMain2();
	}
	
	
	
	
	
	
	
	

	
	/*******************************************************
	 *					ボイス再生	
	 *******************************************************/
	public boolean startVoice(String urlServer) {

		boolean ret = false;
		try {

			voice.reset();
			voice.setDataSource("https://kiteworks.example" + urlServer);
			ret = startvoice();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
		} catch (SecurityException e) {
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		return ret;
	}
	
	/**
	 * prepare() is synchronous, so true means the player is ready; playback and stopping the music
	 * happen in the prepared listener, and on completion the player is reset before moving to the
	 * main screen.
	 */
	public boolean startvoice() {
		boolean ret = false;
		voice.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				sound.stopBgm();
				voice.start();
			}
		});
		voice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				voice.reset();
				showMain3();
			}
		});

		try {
			voice.prepare();
			ret = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	

	/**
	 * Every listener registered here does nothing; the completion listener is later replaced by
	 * the one set in startvoice.
	 */
	public void setEventListener(MediaPlayer mp) {
		// バッファリングされたデータを受け取るリスナを設定
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});

		// 再生完了イベントで呼び出すリスナを設定
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});

		// シーク完了時に呼び出すリスナを設定
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
			}

		});

		// 再生ビデオのサイズ情報を受け取るリスナを設定
		mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});

		// 情報イベントを受け取るリスナを設定
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
	}
	
}
