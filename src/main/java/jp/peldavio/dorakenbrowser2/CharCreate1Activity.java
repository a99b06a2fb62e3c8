/*
 * Runs the companion selection screen, which has two phases. It starts by picking one of four jobs
 * in a male or female form, then moves on to picking one of four navigator characters. Swipes, or
 * taps near the screen edges, cycle the choice. Each change plays an out-animation, swaps the
 * images and texts once the animation's duration has passed, then plays an in-animation. The
 * TypeTextView types out the chosen text, paired with a voice clip under "/voice2/". The shared
 * status field decides how taps are routed and which refresh method runs. The final pick is
 * forwarded by Intent to CharCreate2Activity.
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
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * 仲間 選択 画面
 */
public class CharCreate1Activity extends Activity implements View.OnTouchListener {

	/**
	 * Built in onCreate: each out set fades and slides the content away from the centre, and each
	 * in set fades it back in from the opposite side; flick chooses which out/in pair effectStart
	 * and effectEnd use.
	 */
	AnimationSet imageOutLeftSet = new AnimationSet(true);
	AnimationSet imageOutRightSet = new AnimationSet(true);
	AnimationSet imageInLeftSet = new AnimationSet(true);
	AnimationSet imageInRightSet = new AnimationSet(true);
	LinearLayout linearLayoutCharImage, linearLayoutCharImageIn;
	ImageView imageViewCharArrow, imageViewCharM, imageViewCharF;
	TextView textViewCharInfo, textViewCharStatus, textViewCharInfoNav2, textViewCharMessage, textViewCharSelectM, textViewCharSelectF;
	/**
	 * 1 while picking a job and sex, 2 while picking a navigator; it decides what onTouch,
	 * charSelectM and charSelectF do and which image method effectEnd calls.
	 */
	int status = 1;
	int navChar = 1;
	/**
	 * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP position to detect a
	 * swipe.
	 */
	private int gestureX = 0; // 両フリック用
	/**
	 * 0 when the last move went to the next entry (content leaves left, enters from right), 1 when
	 * it went to the previous entry (leaves right, enters from left).
	 */
	int flick = 0;
	/**
	 * Set to 1 after the first window focus so that layout fixing, the opening voice and the alert
	 * happen once only.
	 */
	int bootFlag = 0;
	/**
	 * Milliseconds, used both as every animation set's length and as the delay before effectEnd
	 * swaps the content, so the swap lands when the fade-out ends.
	 */
	int duration = 200;
	Context context;
	Resources resources;
	TypeTextView typeTextView;
	SoundLite sound;
	ScrollView scrollView;
	String name, bearth, sendBearth, fid, url, lang;
	int configLang;
	/**
	 * Read from the "frame" preferences; all tap zones and slide distances are derived from it in
	 * onCreate.
	 */
	int displayWidth = 0;
	int fadeWidth = 0;
	int tapLeft = 0;
	int tapRight = 0;

	/**
	 * Text typed out next by TypeTextView; it is replaced by each changeImageChar or
	 * changeImageNavChar call, together with voiceIndex.
	 */
	String allText = "";
	String voiceDir = "/voice2/";
	/**
	 * Number of the voice clip paired with allText, turned into a path such as "/voice2/1003.m4a".
	 */
	int voiceIndex = 0;

	/**
	 * 終了処理
	 */
	@Override
	protected void onDestroy(){
		// Stops the voice, detaches drawables and drops view and helper references, then requests
		// finalization and garbage collection.
		super.onDestroy();

		// 音楽停止
		sound.stopVoice();

		// オブジェクトクリア
		imageViewCharArrow.setImageDrawable(null);
		imageViewCharM.setImageDrawable(null);
		imageViewCharF.setImageDrawable(null);
		imageViewCharArrow = null;
		imageViewCharM = null;
		imageViewCharF = null;
		textViewCharInfo = null;
		textViewCharStatus = null;
		textViewCharInfoNav2 = null;
		textViewCharMessage = null;
		textViewCharSelectM = null;
		textViewCharSelectF = null;
		linearLayoutCharImage = null;
		linearLayoutCharImageIn = null;
		typeTextView = null;
		sound = null;
		context = null;
		resources = null;
		System.runFinalization();
		System.gc();
	}

	/**
	 * 初期表示処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics
		Util.sendAnalyticsClass(this.getApplication(), getLocalClassName());

		//コンテキスト生成
		context = getApplicationContext();
		
		// リソース取得
		resources = getResources();

		// Intentデータ
		Intent item = getIntent();
		// Every extra is kept so showCharCreate2 can pass it on; the int extras fall back to 1
		// (configLang to 0) when absent.
		name = item.getStringExtra("name");
		bearth = item.getStringExtra("bearth");
		sendBearth = item.getStringExtra("sendBearth");
		fid = item.getStringExtra("fid");
		url = item.getStringExtra("url");
		charNo = item.getIntExtra("charNo", 1);
		charS = item.getIntExtra("charS", 1);
		navChar = item.getIntExtra("navChar", 1);
		status = item.getIntExtra("status", 1);
		configLang = item.getIntExtra("configLang",0);
		
		//対応言語の動的設定
		lang = Util.setLocale(context, configLang);

		// 横表示幅を取得
		SharedPreferences frame = getSharedPreferences("frame", MODE_PRIVATE);
		// With the default 0, tapLeft, tapRight and fadeWidth all become 0, so any release at x >
		// 0 counts as a move to the next entry and the slides have no travel.
		displayWidth = frame.getInt("displayWidth", 0);

		// ビュー生成
		setContentView(R.layout.activity_char_create1);

		// オブジェクトの取得
		imageViewCharArrow = (ImageView)findViewById(R.id.imageViewCharArrow);
		imageViewCharM = (ImageView)findViewById(R.id.imageViewCharM);
		imageViewCharF = (ImageView)findViewById(R.id.imageViewCharF);
		textViewCharInfo = (TextView)findViewById(R.id.textViewCharInfo);
		textViewCharStatus = (TextView)findViewById(R.id.textViewCharStatus);
		textViewCharInfoNav2 = (TextView)findViewById(R.id.textViewCharInfoNav2);
		textViewCharMessage = (TextView)findViewById(R.id.textViewCharMessage);
		textViewCharSelectM = (TextView)findViewById(R.id.textViewCharSelectM);
		textViewCharSelectF = (TextView)findViewById(R.id.textViewCharSelectF);
		linearLayoutCharImage = (LinearLayout)findViewById(R.id.linearLayoutCharImage);
		linearLayoutCharImageIn = (LinearLayout)findViewById(R.id.linearLayoutCharImageIn);

		// 矢印を半透明で表示
		imageViewCharArrow.setAlpha(0.5f);

		// スワイプリスナー
		linearLayoutCharImageIn.setOnTouchListener(this);

		// 初期表示メッセージ
		allText = resources.getString(R.string.char_create_job_message1);

		// ボリュームを端末の設定でなく、アプリで変更可にする
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// SoundLite初期化
		boolean bgm = (configLang == 0) ? true : false;
		// Background music is switched on only when configLang is 0.
		sound = new SoundLite(context, true, true, bgm);
		sound.loadSe(R.raw.se5);
		sound.loadSe(R.raw.se11);

		// タップ幅を領域の1/9にする
		tapLeft = (int)((double)displayWidth / 9d);
		// For example displayWidth 1080 gives tapLeft 120, tapRight 960 and fadeWidth 270, so a
		// release within 120 px of either edge counts like a swipe.
		tapRight = displayWidth - tapLeft;
		fadeWidth = (int)((double)displayWidth / 4d);

		// アニメーション前後の透過度
		AlphaAnimation alphaOutIn = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation alphaInOut = new AlphaAnimation(0.0f, 1.0f);

		// 中央から左右へ退場
		TranslateAnimation slideOutLeftToCenter = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -fadeWidth,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		TranslateAnimation slideOutRightToCenter = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, fadeWidth,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		
		// 左右から中央へ登場
		TranslateAnimation slideInLeftToCenter = new TranslateAnimation(
				Animation.ABSOLUTE, fadeWidth, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		// The in slides start fadeWidth away on the side opposite to the matching out slide, so
		// content that left to the left comes back from the right.
		TranslateAnimation slideInRightToCenter = new TranslateAnimation(
				Animation.ABSOLUTE, -fadeWidth, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);

		// Each set pairs one alpha fade with one slide and runs them together for duration
		// milliseconds.
		imageOutLeftSet.addAnimation(alphaOutIn);
		imageOutLeftSet.addAnimation(slideOutLeftToCenter);
		imageOutLeftSet.setDuration(duration);
		imageOutRightSet.addAnimation(alphaOutIn);
		imageOutRightSet.addAnimation(slideOutRightToCenter);
		imageOutRightSet.setDuration(duration);
		imageInLeftSet.addAnimation(alphaInOut);
		imageInLeftSet.addAnimation(slideInLeftToCenter);
		imageInLeftSet.setDuration(duration);
		imageInRightSet.addAnimation(alphaInOut);
		imageInRightSet.addAnimation(slideInRightToCenter);
		imageInRightSet.setDuration(duration);

		// メッセージ初期化
		textViewCharMessage.setText("");

		// スクロールビュー
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		// Lifting a finger on the message area makes the typing finish at once; returning false
		// leaves scrolling to the ScrollView.
		scrollView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					typeTextView.skipTypeText();
				}
				return false;
			}
		});

		// TypeTextViewクラスインターフェース
		typeTextView = new TypeTextView(textViewCharMessage, scrollView, sound);
	}

	/**
	 * レイアウト調整
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// 初回表示時のみ処理
		if(bootFlag != 1){
			// Heights are only known after layout, which is why this work waits for the first
			// window focus instead of running in onCreate.
			bootFlag = 1;
			// 画像の高さに合わせて矢印を重ねる
			int imageHeight = imageViewCharM.getHeight();
			LinearLayout.LayoutParams paramsArrow =
					new LinearLayout.LayoutParams(displayWidth, imageHeight);
			// A negative bottom margin equal to the image height pulls the next view up so the
			// arrow overlays the character image.
			paramsArrow.setMargins(0, 0, 0, -imageHeight);
			imageViewCharArrow.setLayoutParams(paramsArrow);
			imageViewCharArrow.setVisibility(View.VISIBLE);
			// The first entry is shown before the opening voice and alert; the typed message only
			// starts once the alert is dismissed.
			changeImageChar();
			// 音楽開始
			startVoice(1001);
			// アラート表示
			showStartAlert(resources.getString(R.string.char_create_alert1));
		}
	}

	/**
	 * 特殊キー処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// バックボタン
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super keeps the back key out of the default Activity
			// key handling.
			return false;
		} 
		// 上記以外の場合は通常の処理を行う
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 冒険開始アラート
	 */
	@SuppressLint("NewApi")
	public void showStartAlert(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CharCreate1Activity.this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle("PELDAVIO")
		.setMessage(message)
		.setPositiveButton(resources.getString(R.string.yes), 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				// The button only plays a sound effect; the dismiss listener below does the real
				// follow-up.
				sound.startSe(R.raw.se11, 0.3f);
			}
		});
		AlertDialog alertDialog = builder.create();
		// On dismiss the alert's voice is cut and whatever allText and voiceIndex hold at that
		// moment start typing, so callers must set them before showing the alert.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog){
				// 音楽停止
				sound.stopVoice();
				String voiceUrl = voiceDir + voiceIndex + ".m4a";
				// メッセージ表示開始
				typeTextView.startTypeText(allText, voiceUrl);
			}
		});
		alertDialog.show();
	}

	/**
	 * 音楽開始（インターフェース）
	 */
	public void startVoice(int i){
		// For example i = 1001 gives "/voice2/1001.m4a", which is handed to a background task.
		String voiceUrl = voiceDir + i + ".m4a";
		// 音楽を鳴らす
		new startVoiceAsync().execute(voiceUrl);
	}

	/**
	 * バックグランドスレッド処理
	 */
	private class startVoiceAsync extends AsyncTask<String, Object, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Playback is started off the UI thread; the returned flag reaches onPostExecute.
			return sound.startVoice(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean playVoice){
		}
	}

	/**
	 * 仲間選択画面
	 */
	private int charNo = 1;
	/**
	 * 1 when the male form was picked through charSelectM, 2 for the female form through
	 * charSelectF; forwarded to the next screen.
	 */
	private int charS = 1;

	/**
	 * Each branch sets both images, the labels, the typed text and its voice number; it starts no
	 * typing or sound itself.
	 */
	public void changeImageChar(){
		// charNo 0 or 5 is wrapped into the range 1 to 4. Any other value out of range leaves
		// every branch unmatched and the screen unchanged.
		if(charNo == 0) charNo = 4;
		if(charNo == 5) charNo = 1;

		// 0xffffff has alpha 0, so this sets a fully transparent background.
		imageViewCharM.setBackgroundColor(0xffffff);
		imageViewCharF.setBackgroundColor(0xffffff);
		
		if(charNo == 1){
			imageViewCharM.setImageResource(R.drawable.char_create_1_1);
			imageViewCharF.setImageResource(R.drawable.char_create_1_2);
			textViewCharInfo.setText(resources.getString(R.string.char_create_job_label1));
			textViewCharStatus.setText(resources.getString(R.string.char_create_job_status1));
			textViewCharSelectM.setText(resources.getString(R.string.char_create_select_job1_male));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_job1_female));
			allText = resources.getString(R.string.char_create_job_message1);
			voiceIndex = 1003;
		}
		else if(charNo == 2){
			imageViewCharM.setImageResource(R.drawable.char_create_2_1);
			imageViewCharF.setImageResource(R.drawable.char_create_2_2);
			textViewCharInfo.setText(resources.getString(R.string.char_create_job_label2));
			textViewCharStatus.setText(resources.getString(R.string.char_create_job_status2));
			textViewCharSelectM.setText(resources.getString(R.string.char_create_select_job2_male));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_job2_female));
			allText = resources.getString(R.string.char_create_job_message2);
			voiceIndex = 1004;
		}
		else if(charNo == 3){
			imageViewCharM.setImageResource(R.drawable.char_create_3_1);
			imageViewCharF.setImageResource(R.drawable.char_create_3_2);
			textViewCharInfo.setText(resources.getString(R.string.char_create_job_label3));
			textViewCharStatus.setText(resources.getString(R.string.char_create_job_status3));
			textViewCharSelectM.setText(resources.getString(R.string.char_create_select_job3_male));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_job3_female));
			allText = resources.getString(R.string.char_create_job_message3);
			voiceIndex = 1005;
		}
		else if(charNo == 4){
			imageViewCharM.setImageResource(R.drawable.char_create_4_1);
			imageViewCharF.setImageResource(R.drawable.char_create_4_2);
			textViewCharInfo.setText(resources.getString(R.string.char_create_job_label4));
			textViewCharStatus.setText(resources.getString(R.string.char_create_job_status4));
			textViewCharSelectM.setText(resources.getString(R.string.char_create_select_job4_male));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_job4_female));
			allText = resources.getString(R.string.char_create_job_message4);
			voiceIndex = 1006;
		}
	}

	/**
	 * 画面をタッチした時に呼び出される
	 */
	public void charSelectM(View obj){
		// In phase 1 this picks the male form and moves to navigator selection; in phase 2 the
		// same control shows the back label and returns to phase 1.
		if(status == 2){
			backCharSelect();
		}
		else{
			charS = 1;
			showNavCharSelect();
			startVoice(1007);
			showStartAlert(resources.getString(R.string.char_create_alert2));
		}
	}

	/**
	 * In phase 1 this picks the female form; in phase 2 it confirms the navigator and leaves for
	 * the next screen.
	 */
	public void charSelectF(View obj){
		if(status == 2){
			showCharCreate2();
		}
		else{
			charS = 2;
			showNavCharSelect();
			startVoice(1007);
			showStartAlert(resources.getString(R.string.char_create_alert2));
		}
	}

	/**
	 * ナビ選択画面チェンジ
	 */
	public void showNavCharSelect(){
		// 効果音
		sound.startSe(R.raw.se11, 0.3f);
		// 音楽停止
		sound.stopVoice();
		// ステータス
		status = 2;
		// Typing is stopped before the nav image call so the text it sets waits for the alert
		// dismiss that follows in charSelectM or charSelectF.
		typeTextView.stopTypeText();
		// メッセージを消す
		textViewCharMessage.setText("");
		// 画像
		changeImageNavChar();
		// 画像非表示
		imageViewCharF.setVisibility(View.GONE);
		// ステータス非表示
		textViewCharStatus.setVisibility(View.GONE);
		// テキスト拡大
		textViewCharInfo.setWidth(textViewCharInfo.getWidth() * 2);
		// The width is doubled here and halved again in backCharSelect, so these two calls must
		// stay paired or the label drifts in size.
		textViewCharSelectM.setText(resources.getString(R.string.char_create_back));
		textViewCharInfoNav2.setText(resources.getString(R.string.char_create_warning1));
		// ドラキーを下に寄せる
		linearLayoutCharImage.setGravity(Gravity.BOTTOM); 
		// Only the top padding is kept, which together with bottom gravity rests the image on the
		// bottom edge.
		int padding = linearLayoutCharImage.getPaddingTop();
		linearLayoutCharImage.setPadding(0, padding, 0, 0);
	}

	/**
	 * Reverses showNavCharSelect, refreshes the current job entry and types its text with its
	 * voice at once, with no alert.
	 */
	public void backCharSelect(){
		// 効果音
		sound.startSe(R.raw.se11, 0.3f);
		// ステータス
		status = 1;
		typeTextView.stopTypeText();
		// 画像表示
		imageViewCharF.setVisibility(View.VISIBLE);
		// ステータスを再度表示
		textViewCharStatus.setVisibility(View.VISIBLE);
		// テキスト縮小
		textViewCharInfo.setWidth(textViewCharInfo.getWidth() / 2);
		textViewCharInfoNav2.setText(resources.getString(R.string.char_create_warning2));
		// ドラキーを元に戻す
		linearLayoutCharImage.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		// ドラキーを元に戻す
		int padding = linearLayoutCharImage.getPaddingTop();
		// Bottom padding is restored to equal the top padding, undoing the change in
		// showNavCharSelect.
		linearLayoutCharImage.setPadding(0, padding, 0, padding);
		// 画像
		changeImageChar();
		String voiceUrl = voiceDir + voiceIndex + ".m4a";
		// 音楽再生
		typeTextView.startTypeText(allText, voiceUrl);
	}

	/**
	 * Same wrap of 0 and 5 as changeImageChar; only the single visible image, its label, the
	 * confirm label, the text and the voice number 1008 to 1011 change.
	 */
	public void changeImageNavChar(){
		if(navChar == 0) navChar = 4;
		if(navChar == 5) navChar = 1;
		if(navChar == 1){
			imageViewCharM.setImageResource(R.drawable.nav_char1);
			textViewCharInfo.setText(resources.getString(R.string.char_create_nav_label1));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_nav1));
			allText = resources.getString(R.string.char_create_nav_message1);
			voiceIndex = 1008;
		}
		else if(navChar == 2){
			imageViewCharM.setImageResource(R.drawable.nav_char2);
			textViewCharInfo.setText(resources.getString(R.string.char_create_nav_label2));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_nav2));
			allText = resources.getString(R.string.char_create_nav_message2);
			voiceIndex = 1009;
		}
		else if(navChar == 3){
			imageViewCharM.setImageResource(R.drawable.nav_char3);
			textViewCharInfo.setText(resources.getString(R.string.char_create_nav_label3));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_nav3));
			allText = resources.getString(R.string.char_create_nav_message3);
			voiceIndex = 1010;
		}
		else if(navChar == 4){
			imageViewCharM.setImageResource(R.drawable.nav_char4);
			textViewCharInfo.setText(resources.getString(R.string.char_create_nav_label4));
			textViewCharSelectF.setText(resources.getString(R.string.char_create_select_nav4));
			allText = resources.getString(R.string.char_create_nav_message4);
			voiceIndex = 1011;
		}
	}
	/**
	 * 仲間作成画面２
	 */
	public void showCharCreate2(){
		// SE
		sound.startSe(R.raw.se11, 0.3f);
		// 音楽停止
		sound.stopVoice();
		// アニメーション停止
		typeTextView.stopTypeText();
		// インテント
		Intent charCreate2 = new Intent(context, 
				jp.peldavio.dorakenbrowser2.CharCreate2Activity.class);
		// The incoming extras go on unchanged, along with the current picks.
		charCreate2.putExtra("name", name);
		charCreate2.putExtra("bearth", bearth);
		charCreate2.putExtra("sendBearth", sendBearth);
		charCreate2.putExtra("fid", fid);
		charCreate2.putExtra("url", url);
		charCreate2.putExtra("charNo", charNo);
		charCreate2.putExtra("charS", charS);
		charCreate2.putExtra("navChar", navChar);
		// displayWidth is passed on explicitly, along with the chosen job, sex and navigator.
		charCreate2.putExtra("displayWidth", displayWidth);
		charCreate2.putExtra("configLang", configLang);
		charCreate2.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(charCreate2);
		// Finishing here removes the selection screen from the back stack.
		finish();
	}
	/**
	 * 前へ閉じる
	 */
	public void closeChar(View obj){
		// Typing is stopped before finishing so it is not left running.
		typeTextView.stopTypeText();
		finish();
	}

	/**
	 * 選択アニメーション実行
	 */
	public void effectStart(){
		// Fades the arrow in fully and starts the out-animation; the content swap happens later in
		// effectEnd, posted duration ms ahead.
		sound.startSe(R.raw.se5, 1.0f);
		// 矢印を表示
		imageViewCharArrow.setAlpha(1.0f);
		// 左右選択し、選んだ方に移動
		if(flick == 0)
			linearLayoutCharImageIn.startAnimation(imageOutLeftSet);
		else
			linearLayoutCharImageIn.startAnimation(imageOutRightSet);
		// アニメーション終了後に画面変更
		Handler hand = new Handler();
		// A Handler made here posts to this thread's looper, so effectEnd runs on the UI thread.
		hand.postDelayed(effectEnd, duration);
	}

	/**
	 * アニメーション終了後実行
	 */
	private final Runnable effectEnd = new Runnable(){
		// Runs after the fade-out: refreshes the entry for the current phase, plays the matching
		// in-animation, dims the arrow back, and restarts the typed text with the new voice.
		public void run(){
			// 画面を変更
			if(status == 1)
				changeImageChar();
			else
				changeImageNavChar();
			// 左右選択し、選んだ方に移動
			if(flick == 0)
				linearLayoutCharImageIn.startAnimation(imageInLeftSet);
			else
				linearLayoutCharImageIn.startAnimation(imageInRightSet);
			// 矢印を少し表示
			imageViewCharArrow.setAlpha(0.5f);
			// メッセージを再表示
			typeTextView.stopTypeText();
			// voiceIndex has just been updated by the refresh call above, so the voice matches the
			// new entry.
			String voiceUrl = voiceDir + voiceIndex + ".m4a";
			typeTextView.startTypeText(allText, voiceUrl);
		}
	};

	/**
	 * 選択開始のトリガー
	 */
	public boolean onTouch(View v, MotionEvent e) {
		// Handles the character area only; returning true for ACTION_DOWN is what lets this view
		// receive the matching ACTION_UP.
		int gesX;
		switch(e.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Rollのポジションを取得
			gestureX = (int)e.getX();
			break;
		// The next check runs first, so with displayWidth 1080 a press at 500 and release at 980
		// advances even though the finger moved right. charNo % 4 + 1 maps 1, 2, 3, 4 to 2, 3, 4,
		// 1, and (charNo + 2) % 4 + 1 maps them to 4, 1, 2, 3.
		case MotionEvent.ACTION_UP:
			// アップ時の座標を算出
			gesX = (int)e.getX();
			// フリックの場合
			if((gesX < gestureX && gestureX - gesX > 50)||gesX > tapRight){
				// 画像を変更
				if(status == 1)charNo = charNo % 4 + 1;
				else navChar = navChar % 4 + 1;
				// 右からロール平面移動
				flick = 0;
				// アニメーション開始
				effectStart();
			}
			// フリックの場合
			else if((gesX > gestureX && gesX - gestureX > 50)||gesX < tapLeft){
				// 画像を変更
				if(status == 1)charNo = (charNo + 2) % 4 + 1;
				else navChar = (navChar + 2) % 4 + 1;
				// 左からロール平面移動
				flick = 1;
				// アニメーション開始
				effectStart();
			}
			// ナビ画面
			else if(status == 2){
				// In the navigator phase a plain tap anywhere between the edge zones confirms.
				showCharCreate2();
				return false;
			}
			// 左
			else if(gesX < (displayWidth / 2)){
				// In the job phase a tap on the left half picks the male form, and a tap on the
				// right half picks the female form.
				charSelectM(null);
			}
			else{
				charSelectF(null);
			}
			break;
		}
		// ACTION_UP and other actions also report the event as handled.
		return true;
	}

}
