/*
 * Shows a screen whose text comes from a JSON document fetched from the URL passed in the
 * launching intent. onCreate reads the sound and layout preferences, starts a loading animation
 * and begins the fetch. A background task retries until it gets data, then parseJson fills three
 * string fields and loadJsonPost shows the top text as HTML and types out the bottom text with its
 * voice through TypeTextView. Background music runs between onResume and onPause, and the close
 * button opens one of two main activities, chosen by a stored preference.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UranaiActivity extends Activity{

	Context context;

	TextView textViewUranaiInfo;
	TextView textViewUranaiMessage;
	TypeTextView typeTextView;
	ScrollView scrollView;

	String topComment = "";
	String bottomComment = "";
	String bottomCommentVoice = "";

	String jsonUrl = "";
	int configLang;

	AnimationDrawable loading;
	SoundLite sound;

	Class<?> className;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();

		Intent intent = getIntent();
		jsonUrl = intent.getStringExtra("jsonUrl");
		configLang = intent.getIntExtra("configLang", 0);
		Util.setLocale(context, configLang);

		SharedPreferences prefFrame = this.getSharedPreferences("frame", Activity.MODE_PRIVATE);
		// If "frame" has no stored loadingHeight, the loading image is sized 0 by 0.
		int loadingHeight = prefFrame.getInt("loadingHeight", 0);

		SharedPreferences prefConfig = this.getSharedPreferences("config", Activity.MODE_PRIVATE);
		boolean voiceCheck = prefConfig.getBoolean("voiceCheck", true);
		boolean bgmCheck = prefConfig.getBoolean("bgmCheck", true);
		boolean seCheck = prefConfig.getBoolean("seCheck", true);
		boolean classicCheck = prefConfig.getBoolean("classicCheck", false);

		setContentView(R.layout.activity_uranai);
		textViewUranaiInfo = (TextView)findViewById(R.id.textViewUranaiInfo);
		textViewUranaiMessage = (TextView)findViewById(R.id.textViewUranaiMessage);
		ImageView imageViewLoading = (ImageView)findViewById(R.id.imageViewLoading);

		LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);

		// The layout must give this image an AnimationDrawable background, or the cast throws.
		loading = (AnimationDrawable)imageViewLoading.getBackground();
		loading.start();

		scrollView = (ScrollView)findViewById(R.id.scrollView);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    @SuppressLint("ClickableViewAccessibility")
	        public boolean onTouch(View v, MotionEvent event) {
	            // Lifting a finger anywhere on the scroll view skips the typing, and returning
	            // false leaves scrolling to work as usual.
	            switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					typeTextView.skipTypeText();
	                break;
	            }
	            return false;
	        }
	    });

		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);

		// The choice is made once here and used only by onClickClose.
		if (classicCheck) {
			className = UI1MainActivity.class;
		} else {
			className = UI2MainActivity.class;
		}

		// Built before the fetch starts, because onPostExecute takes a null typeTextView to mean
		// the activity has been destroyed.
		typeTextView = new TypeTextView(textViewUranaiMessage, scrollView, sound);

		loadJson();

	}

	public void loadJson() {
		loadJsonAsync task = new loadJsonAsync();
		task.execute();
	}

	class loadJsonAsync extends AsyncTask<Object, Object, String>{
		@Override
		protected String doInBackground(Object... params) {
			String jsonData = Util.sendRequest(jsonUrl);
			if (jsonData == null) {
				// After a failed request the task pauses, then onPostExecute starts a new task, so
				// fetching repeats until data arrives or the activity is destroyed.
				Util.pauseBeforeRetry();
			}
			return jsonData;
		}
		@Override
		protected void onPostExecute(String jsonData) {
			// onDestroy sets this to null, which ends the retry loop and stops the views from
			// being touched after teardown.
			if (typeTextView == null) {
				return;
			}
			if(jsonData == null) {
				loadJson();
			}else {
				parseJson(jsonData);
				loadJsonPost();
			}
		}

	}

	public void parseJson(String jsonData) {
    	try {
			// If a key is missing, getString throws at that key, so the fields read before it keep
			// their new values and the rest keep their old ones, which are empty strings on the
			// first load.
			JSONObject jsonObject1 = new JSONObject(jsonData);
			topComment = jsonObject1.getString("top_comment");
			bottomComment = jsonObject1.getString("bottom_comment");
			bottomCommentVoice = jsonObject1.getString("bottom_comment_voice");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void loadJsonPost() {
		// The overload that takes flags exists only from API 24, so older devices use the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= 24) {
			textViewUranaiInfo.setText(Html.fromHtml(topComment, 63));
		} else {
			textViewUranaiInfo.setText(Html.fromHtml(topComment));
		}
		typeTextView.startTypeText(bottomComment, bottomCommentVoice);
		// The loading view is hidden only after a successful fetch, so it stays up through every
		// retry.
		loading.stop();
    	findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	sound.stopBgm();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Music starts again on each resume, since onPause stops it.
    	sound.startBgm(13, 1.0f);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		sound.stopBgm();
		sound.finish();
		scrollView = null;
		textViewUranaiInfo = null;
		textViewUranaiMessage = null;
		typeTextView = null;
		sound = null;
		loading = null;
		context = null;

		System.runFinalization();
		System.gc();
	}

    public void onClickSkip(View v) {
    	typeTextView.skipTypeText();
    }

    public void onClickRepeat(View v) {
    	sound.startSe(R.raw.se11, 0.3f);
    	typeTextView.stopTypeText();
    	// Stops the current run before typing the same stored comment and voice again from the
    	// start.
    	typeTextView.startTypeText(bottomComment, bottomCommentVoice);
    }

    public void onClickClose(View v) {
    	sound.startSe(R.raw.se11, 0.3f);
    	typeTextView.stopTypeText();
    	Intent intent = new Intent(context, className);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    	// Finishing removes this screen, so going back from the main activity does not return
    	// here.
    	finish();
    }
}
