/*
 * Runs one training scene. A background AsyncTask fetches JSON from the jsonUrl extra, stores its
 * texts and file names in fields and downloads the bitmaps; loadJsonPost then shows the character
 * and types the opening text. The screen moves through state 0 (choosing one of three commands), 1
 * (the chosen event) and 2 (the result). Each move plays effectSet1, whose end handler bumps state
 * and rebuilds the UI, then effectSet2, whose end handler starts the typed comment and clears
 * nextLock. nextCommand moves state 1 on to the result and, in state 2, opens the main activity
 * picked by the classic setting, while a TimerHandler created in onResume re-posts itself every
 * 500 ms to blink the arrow marks until its messages are removed.
 */
package jp.peldavio.dorakenbrowser2;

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
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingActivity extends Activity{
	Context context = null;
	Resources resources = null;
	////////////////////////////////////
	// 端末の画面サイズ
	int displayWidth = 0;
	int displayHeight = 0;

	// UI
	AnimationDrawable loading = null;
	ImageView imageViewTraining = null;
	TextView textViewTrainingTop = null;
	TextView textViewTrainingBelow = null;
	TextView textViewTrainingNextMark = null;
	TextView textViewTrainingCommandMark = null;
	TextView textViewTrainingCommandBattle = null;
	TextView textViewTrainingCommandPhysical = null;
	TextView textViewTrainingCommandMental = null;
	LinearLayout linearLayoutTrainingBelow = null;
	LinearLayout linearLayoutTrainingNext = null;
	LinearLayout linearLayoutTrainingEffect = null;
	LinearLayout linearLayoutTrainingCommand = null;
	RelativeLayout relativeLayoutTrainingCommand = null;
	AnimationSet effectSet1 = null;
	AnimationSet effectSet2 = null;

	// メッセージ
	TypeTextView typeTextView = null;

	// json文字列
	String imageFileChar = "";
	/**
	 * Result file name: a "-f" anywhere in it means failure, and a name with no "-" at all is a
	 * material image fetched from imageDirMaterial and shown without voice.
	 */
	String imageFileResult = "";
	String startCommentVoice = "";
	String eventCommentTop = "";
	String eventCommentBelow = "";
	String eventCommentVoice = "";

	String resultCommentTop = "";
	String resultCommentBelow = "";
	String resultCommentVoice = "";

	/**
	 * Per-command texts from the JSON; the battle, physical and mental handlers copy set 1, 2 or 3
	 * into the eventComment fields above.
	 */
	String event1CommentTop = "";
	String event2CommentTop = "";
	String event3CommentTop = "";
	String event1CommentVoice = "";
	String event2CommentVoice = "";
	String event3CommentVoice = "";

	// URL
	String imageDirChar = "http://training-app.example/html/new_char2/640/";
	/**
	 * File names read by parseJson are appended to these directories to build the download URLs.
	 */
	String imageDirMaterial = "http://training-app.example/member/html5/game/images/train/";

	/**
	 * Both are downloaded in doInBackground, shown later on the UI thread, and recycled in
	 * onDestroy.
	 */
	Bitmap bitmapChar = null;
	Bitmap bitmapMaterial = null;

	// 変数
	int imageBg = 0;
	/**
	 * Scene step: 0 while commands are offered, 1 once the event is shown, 2 once the result is
	 * shown; it is incremented only in effectSet1's end handler.
	 */
	int state = 0;
	/**
	 * Opening text typed by loadJsonPost; it is filled from start_comment_top only when every key
	 * in parseJson was read without error.
	 */
	String allText = "";
	/**
	 * Set by startEffect and cleared when effectSet2 ends, so nextCommand ignores taps for the
	 * whole 1.2 s of both effects.
	 */
	boolean nextLock = false;

	// マイページActivity
	Class<?> className = null;

	// jsonのurl
	String jsonUrl = "";
	/**
	 * Language index from the intent, default 0, passed to Util.setLocale before the layout is
	 * inflated.
	 */
	int configLang = 0;

	//ボイス連携
	SoundLite sound = null;

	// ►マーク
	String mark = null;

	// Timerハンドル
	private TimerHandler timerHandler;

	// Timerクラス
	// GCが起きるようにstaticを使う
	private static class TimerHandler extends Handler {
        /**
         * Held weakly so messages still queued after the screen is gone do not keep the activity
         * alive; a cleared reference ends the blink loop.
         */
        private WeakReference<TrainingActivity> reference;

        private TimerHandler(TrainingActivity activity) {
          reference = new WeakReference<TrainingActivity>(activity);
        }

        @Override
      public void handleMessage(Message msg) {
            if(reference != null) {
          // Each tick toggles the marks and posts a fresh message 500 ms later; a new Message has
          // what 0, so removeMessages(0) is what stops the loop.
          TrainingActivity activity = reference.get();
          if(activity != null) {
            // マークのチカチカ
            activity.blinkMark();

            // ループ
            this.sendMessageDelayed(new Message(), 500);
          }
        }
      }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();// アプリ全体が終了でgcされる
		resources = getResources();

		Intent intent = getIntent();

		jsonUrl = intent.getStringExtra("jsonUrl");
		configLang = intent.getIntExtra("configLang", 0);

		// 言語設定
		Util.setLocale(context, configLang);

		// 画面のサイズを取得
		SharedPreferences prefFrame = getSharedPreferences("frame", MODE_PRIVATE);
		// Sizes come from the "frame" preferences and default to 0 when absent, in which case the
		// image, the loading view and the effect offsets are all sized from zero.
		displayWidth = prefFrame.getInt("displayWidth", 0);
		displayHeight = prefFrame.getInt("displayHeight", 0);
		int loadingHeight = prefFrame.getInt("loadingHeight", 0);

		// 設定取得
		SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		// Defaults leave BGM, SE and voice on and select UI2MainActivity as the screen to return
		// to.
		boolean classicCheck = pref.getBoolean("classicCheck", false);

		setContentView(R.layout.activity_training);

		imageViewTraining = (ImageView)findViewById(R.id.imageViewTraining);
		textViewTrainingTop = (TextView)findViewById(R.id.textViewTrainingTop);
		textViewTrainingBelow = (TextView)findViewById(R.id.textViewTrainingBelow);
		textViewTrainingNextMark = (TextView)findViewById(R.id.textViewTrainingNextMark);
		textViewTrainingCommandMark = (TextView)findViewById(R.id.textViewTrainingCommandMark);
		textViewTrainingCommandBattle = (TextView)findViewById(R.id.textViewTrainingCommandBattle);
		textViewTrainingCommandPhysical = (TextView)findViewById(R.id.textViewTrainingCommandPhysical);
		textViewTrainingCommandMental = (TextView)findViewById(R.id.textViewTrainingCommandMental);
		linearLayoutTrainingBelow = (LinearLayout)findViewById(R.id.linearLayoutTrainingBelow);
		linearLayoutTrainingNext = (LinearLayout)findViewById(R.id.linearLayoutTrainingNext);
		linearLayoutTrainingEffect = (LinearLayout)findViewById(R.id.linearLayoutTrainingEffect);
		linearLayoutTrainingCommand = (LinearLayout)findViewById(R.id.linearLayoutTrainingCommand);
		relativeLayoutTrainingCommand = (RelativeLayout)findViewById(R.id.relativeLayoutTrainingCommand);

		// ローディング
		ImageView imageViewLoading = (ImageView)findViewById(R.id.imageViewLoading);
		LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);
		loading = (AnimationDrawable)imageViewLoading.getBackground();
		loading.start();

		// 画像の大きさを調整(横幅だけ気にする)
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth, (int)(displayWidth / 23f * 26f));
		// Height is width * 26 / 23, so a 690 px wide screen gets a 690 x 780 image.
		imageViewTraining.setLayoutParams(params);

		// エフェクト
		AlphaAnimation alpha1 = new AlphaAnimation(0, 0.7f);
		AlphaAnimation alpha2 = new AlphaAnimation(0.7f, 0);
		TranslateAnimation translate1 = new TranslateAnimation(-displayWidth, 0, 0, 0);
		TranslateAnimation translate2 = new TranslateAnimation(0, displayWidth, 0, 0);
		// One RotateAnimation is shared by both sets; its pivot is given in absolute pixels at the
		// screen centre.
		RotateAnimation rotate = new RotateAnimation(0, 360, displayWidth/2, displayHeight/2);
		effectSet1 = new AnimationSet(true);
		effectSet1.addAnimation(alpha1);
		effectSet1.addAnimation(translate1);
		effectSet1.addAnimation(rotate);
		// Setting the duration on the set applies it to all three children, so each effect lasts
		// 600 ms.
		effectSet1.setDuration(600);
		effectSet1.setInterpolator(new DecelerateInterpolator(1));

		effectSet2 = new AnimationSet(true);
		effectSet2.addAnimation(alpha2);
		effectSet2.addAnimation(translate2);
		effectSet2.addAnimation(rotate);
		effectSet2.setDuration(600);
		effectSet2.setInterpolator(new DecelerateInterpolator(1));

		// アニメーションを動かす
		effectSet1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// 状態セット
				state++;

				// The first effect end (state 0 to 1) builds the event view and the second (1 to
				// 2) builds the result view; in both cases the overlay then leaves through
				// effectSet2.
				if(state == 1) {
					// 修行開始
					startTraning();
				}else if(state == 2) {
					// 修行終了
					finishTraning();
				}

				// 背景を透明化
				linearLayoutTrainingEffect.startAnimation(effectSet2);
			}
		});

		effectSet2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 背景を非表示
				linearLayoutTrainingEffect.setVisibility(View.GONE);

				// Typing starts only after the overlay is hidden, using the comment prepared for
				// the current state.
				if(state == 1) {
					// 心の声
					typeTextView.startTypeText(eventCommentTop, eventCommentVoice);
				}else if(state == 2) {
					// 素材画像の場合はボイスを流さない
					if(!imageFileResult.contains("-")) {
						// This is the same "-" test used in doInBackground and finishTraning, so
						// the voice is dropped exactly when the material bitmap is shown.
						resultCommentVoice = "";
					}

					// 心の声
					typeTextView.startTypeText(resultCommentTop, resultCommentVoice);
				}

				// ボタン押下ロック解除
				nextLock = false;
			}
		});

		// 点滅させるマーク
		mark = "►";

		// 音
		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		// Preloads the effect SE used by startEffect and the two result jingles used by
		// finishTraning.
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.jingle15);
		sound.loadSe(R.raw.jingle16);

		// MainActivityクラスの設定タイプ別切替
		if(classicCheck) {
			// finishActivity opens this class with the showMypage action, then stops typing and
			// blinking and finishes this activity.
			className = UI1MainActivity.class;
		}else{
			className = UI2MainActivity.class;
		}

		// 心の声セット
		typeTextView = new TypeTextView(textViewTrainingTop, null, sound);

		// jsonをロード
		loadJson();
	}

	/**
	 * Called from onCreate and again from onPostExecute after each failed request; every call
	 * starts a new task.
	 */
	public void loadJson() {
		new loadJsonAsync().execute();
	}

	class loadJsonAsync extends AsyncTask<Object, Object, String>{

		@Override
		protected String doInBackground(Object... params) {
			// Runs on a worker thread: parsing and both downloads happen here, and the UI thread
			// reads the fields they fill only after onPostExecute.
			String jsonData = Util.sendRequest(jsonUrl);

			// エラー表示
			if(jsonData == null) {
				Util.pauseBeforeRetry();
				return null;
			}else{
				parseJson(jsonData);

				bitmapChar = Util.getImageBitmap(imageDirChar + imageFileChar);
				// The material bitmap is fetched only for result names with no "-", the case in
				// which finishTraning displays it.
				if(!imageFileResult.contains("-")) {
					bitmapMaterial = Util.getImageBitmap(imageDirMaterial + imageFileResult);
				}
			}

			return jsonData;
		}

		@Override
		protected void onPostExecute(String jsonData) {
			// A null response, returned after half a second, schedules a fresh load. The loading
			// animation keeps running until a response arrives.
			if(imageViewTraining == null) {
				// 画面は既に破棄されている
				return;
			}
			// Reaching here means onDestroy has not nulled imageViewTraining, so retrying or
			// showing the data still has live views.
			if(jsonData == null) {
				// リトライ
				loadJson();
			}else{
				// ネットワークに接続できた場合
				loadJsonPost();
			}
		}
	}

	/**
	 * Fields are filled in key order; a missing key or bad JSON throws, the trace is printed,
	 * later fields keep their previous values, and loading still continues.
	 */
	public void parseJson(String jsonData) {
		try {
			JSONObject jsonObject1 = new JSONObject(jsonData);

			// The content value is itself a JSON string, so it is parsed a second time.
			JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("content"));

			String start_comment_top = jsonObject2.getString("start_comment_top");

			imageFileChar = jsonObject2.getString("bg_start");
			imageFileResult = jsonObject2.getString("bg_result");

			event1CommentTop = jsonObject2.getString("event1_comment_top");
			event2CommentTop = jsonObject2.getString("event2_comment_top");
			event3CommentTop = jsonObject2.getString("event3_comment_top");

			resultCommentTop = jsonObject2.getString("result_comment_top");
			resultCommentBelow = jsonObject2.getString("result_comment_below");

			startCommentVoice = jsonObject2.getString("start_comment_voice");
			event1CommentVoice = jsonObject2.getString("event1_comment_voice");
			event2CommentVoice = jsonObject2.getString("event2_comment_voice");
			event3CommentVoice = jsonObject2.getString("event3_comment_voice");
			resultCommentVoice = jsonObject2.getString("result_comment_voice");

			allText = start_comment_top;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread once data and bitmaps are ready; it needs the timerHandler created in
	 * onResume, since it starts the blink loop with message 0.
	 */
	public void loadJsonPost() {
		// 画像のセット
		imageViewTraining.setImageBitmap(bitmapChar);

		// メッセージ文字列セット -> ボイスをセット
		typeTextView.startTypeText(allText, startCommentVoice);

		// Mark点滅スタート
		timerHandler.sendEmptyMessage(0);

		// アニメーションストップ
		loading.stop();

		// ローディングを非表示
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sound.stopBgm();
		sound.finish();
		timerHandler.removeMessages(0);
		// The bitmap is detached from the view before recycling so the view never draws a recycled
		// bitmap.
		imageViewTraining.setImageDrawable(null);
		// A null imageViewTraining is what onPostExecute checks to ignore a response arriving
		// after destruction.
		imageViewTraining = null;
		if(bitmapMaterial != null) {
			bitmapMaterial.recycle();
			bitmapMaterial = null;
		}
		if(bitmapChar != null) {
			bitmapChar.recycle();
			bitmapChar = null;
		}
		textViewTrainingTop = null;
		textViewTrainingBelow = null;
		textViewTrainingNextMark = null;
		textViewTrainingCommandMark = null;
		textViewTrainingCommandBattle = null;
		textViewTrainingCommandPhysical = null;
		textViewTrainingCommandMental = null;
		linearLayoutTrainingBelow = null;
		linearLayoutTrainingNext = null;
		linearLayoutTrainingEffect = null;
		linearLayoutTrainingCommand = null;
		relativeLayoutTrainingCommand = null;
		typeTextView = null;
		timerHandler = null;
		sound = null;
		loading = null;
		context = null;
		resources = null;

		System.runFinalization();
		System.gc();
	}

	// Activity終了処理
	public void finishActivity() {
		// 文字列のアニメーションストップ
		typeTextView.stopTypeText();
		// Markの点滅停止
		timerHandler.removeMessages(0);

		// インテントをセット
		Intent intent = new Intent(context, className);

		// アクションをセット
		intent.setAction("showMypage");

		// アクティビティを起動
		startActivity(intent);

		// このアクティビティを破棄
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// バックキーは処理しない
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Returning false without calling super skips Activity's default back handling, so the
			// back key does not close this screen that way.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sound.stopBgm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// BGM restarts on every resume and is stopped again in onPause.
		sound.startBgm(4, 1);
		// The handler is created only once per instance; onDestroy nulls it.
		if(timerHandler == null) {
			timerHandler = new TimerHandler(this);
		}
	}

	public void onClickSkip(View view) {
		// 文字列スキップ
		typeTextView.skipTypeText();
	}

	/**
	 * Each command handler picks a background drawable, copies its event text and voice, colours
	 * its own label opaque yellow and the other two white, then starts the effect.
	 */
	public void battleCommand(View view) {
		// 選択したコマンドで背景を変える
		imageBg = R.drawable.training_bg_1;

		// イベント中のメッセージをセット
		eventCommentTop = event1CommentTop;
		eventCommentBelow = resources.getString(R.string.training_select1);
		eventCommentVoice = event1CommentVoice;

		// マークの位置調整
		textViewTrainingCommandMark.setTextColor(0xffffff00);
		textViewTrainingCommandMark.setText(mark);

		// コマンド文字の色変化
		textViewTrainingCommandBattle.setTextColor(0xffffff00);
		textViewTrainingCommandPhysical.setTextColor(0xffffffff);
		textViewTrainingCommandMental.setTextColor(0xffffffff);

		// エフェクト開始
		startEffect();
	}

	public void physicalCommand(View view) {
		// 選択したコマンドで背景を変える
		imageBg = R.drawable.training_bg_2;

		// イベント中のメッセージをセット
		eventCommentTop = event2CommentTop;
		eventCommentBelow = resources.getString(R.string.training_select2);
		eventCommentVoice = event2CommentVoice;

		// マークの位置調整
		mark = "\n" + mark;
		// A leading newline moves the arrow down one row to the second command; blinkMark
		// redisplays this same prefixed string.
		textViewTrainingCommandMark.setTextColor(0xffffff00);
		textViewTrainingCommandMark.setText(mark);

		// コマンド文字の色変化
		textViewTrainingCommandPhysical.setTextColor(0xffffff00);
		textViewTrainingCommandBattle.setTextColor(0xffffffff);
		textViewTrainingCommandMental.setTextColor(0xffffffff);

		// エフェクト開始
		startEffect();
	}

	public void mentalCommand(View view) {
		// 選択したコマンドで背景を変える
		imageBg = R.drawable.training_bg_3;

		// イベント中のメッセージをセット
		eventCommentTop = event3CommentTop;
		eventCommentBelow = resources.getString(R.string.training_select3);
		eventCommentVoice = event3CommentVoice;

		// マークの位置調整
		mark = "\n\n" + mark;
		// Two newlines put the arrow beside the third command.
		textViewTrainingCommandMark.setTextColor(0xffffff00);
		textViewTrainingCommandMark.setText(mark);

		// コマンド文字の色変化
		textViewTrainingCommandMental.setTextColor(0xffffff00);
		textViewTrainingCommandBattle.setTextColor(0xffffffff);
		textViewTrainingCommandPhysical.setTextColor(0xffffffff);

		// エフェクト開始
		startEffect();
	}

	public void nextCommand(View view) {
		// In state 0 only the command buttons advance the scene.
		if(state == 0) return;

		if(nextLock) return; // アニメーションが動いている間は押させない

		// State 1 runs the second effect into the result; state 2 leaves through finishActivity.
		if(state == 1) {
			// エフェクト開始
			startEffect();
		}else if(state == 2) {
			// マイページActivityへ
			finishActivity();
		}
	}

	/**
	 * Only starts the transition; effectSet1's listener does the rest, so callers must set imageBg
	 * and the event fields first.
	 */
	public void startEffect() {
		nextLock =true;

		// 文字送りSEを止める
		sound.stopTypeSe();

		// 音
		sound.startSe(R.raw.se11, 0.3f);

		// エフェクト
		linearLayoutTrainingEffect.setVisibility(View.VISIBLE);
		// The overlay has to be visible for the animation to show; effectSet2's end handler hides
		// it again.
		linearLayoutTrainingEffect.startAnimation(effectSet1);
	}

	/**
	 * Runs when the first effect ends: hides the command UI, applies the chosen background, and
	 * shows the select text and the next indicator.
	 */
	public void startTraning() {
		// 文字列のアニメーションストップ
		typeTextView.stopTypeText();

		// 上のテキストをクリア
		textViewTrainingTop.setText("");

		// 選択したコマンド群を非表示にする
		relativeLayoutTrainingCommand.setVisibility(View.GONE);
		textViewTrainingCommandMark.setVisibility(View.GONE);
		linearLayoutTrainingCommand.setVisibility(View.GONE);

		// 選択したコマンドに合わせた画像
		imageViewTraining.setBackgroundResource(imageBg);

		// 心の声
		textViewTrainingBelow.setText(eventCommentBelow);
		textViewTrainingBelow.setVisibility(View.VISIBLE);

		// 次回表示
		linearLayoutTrainingNext.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs when the second effect ends. A result name containing "-f" picks the failure jingle and
	 * background, and any other name picks the success jingle; a name with no "-" shows the
	 * material bitmap in a shorter view without a background, otherwise the success or failure
	 * drawable is used.
	 */
	public void finishTraning() {
		// 文字列のアニメーションストップ
		typeTextView.stopTypeText();

		// 上のテキストをクリア
		textViewTrainingTop.setText("");

		// 結果表示
		textViewTrainingBelow.setText(resultCommentBelow);

		// 結果サウンド
		int jingle = (imageFileResult.contains("-f")) ? R.raw.jingle16 : R.raw.jingle15;

		// 結果イメージ
		int finishBg = (imageFileResult.contains("-f")) ? R.drawable.training_bg_failed : R.drawable.training_bg_success;

		// ファイル名に"-"を含まない場合は素材画像をサイズを変えて表示する
		if(!imageFileResult.contains("-")) {
			changeImageViewSize();
			imageViewTraining.setImageBitmap(bitmapMaterial);
			imageViewTraining.setBackgroundDrawable(null);
		}else{
			imageViewTraining.setBackgroundResource(finishBg);
		}

		// 音
		sound.setVolumeBgm(0.5f);
		// BGM is lowered to half volume so the jingle, played at full volume, stands out.
		sound.startSe(jingle, 1f);
	}

	public void changeImageViewSize() {
		// 画像の大きさを調整
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayWidth, (int)(displayWidth / 24.0 * 17.0));
		// Height becomes width * 17 / 24, so a 720 px wide screen gives 510 px, replacing the
		// 23:26 size set in onCreate.
		imageViewTraining.setLayoutParams(layoutParams);

		// 文字列の余白をなくす
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) linearLayoutTrainingBelow.getLayoutParams();
		// The cast requires the parent layout to give this view margin-capable params.
		marginParams.setMargins(0, 0, 0, 0);
		linearLayoutTrainingBelow.setLayoutParams(marginParams);
	}

	// 点滅
	public void blinkMark() {
		// Both mark views are null after onDestroy, so a stray tick changes nothing.
		if(textViewTrainingNextMark != null) {
			int visible = textViewTrainingNextMark.getVisibility();

			if(visible == View.VISIBLE) {
				textViewTrainingNextMark.setVisibility(View.GONE);
				// The blank phase is a single full-width space with no newlines, so the arrow
				// vanishes for a tick and returns at its row when mark is shown again.
				textViewTrainingCommandMark.setText("　");
			}else{
				textViewTrainingNextMark.setVisibility(View.VISIBLE);
				textViewTrainingCommandMark.setText(mark);
			}
		}
	}
}
