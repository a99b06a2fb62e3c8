/*
 * Runs a character talk screen: it loads a JSON description and its images on a background task,
 * then shows up to six named characters to pick from. Picking one fades the character image out
 * and in, shows a header and types one of five comments with a voice file, and a swipe or edge tap
 * on the image moves to the previous or next eligible character. The field state decides which
 * screen the shared fade callback builds: 1 for the selection list, 2 for the talking view.
 * Entries whose url flag is "1" leave the screen instead and open the chosen main or tutorial
 * activity with that url.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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

import java.util.Random;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.TypeTextView;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the touch listener of the character image, where swipes and taps are handled only
 * while state is 2.
 */
public class Talk1Activity extends Activity implements View.OnTouchListener{
	Context context;
	Resources resources;
	String jsonUrl = "";
	int configLang;
	Bitmap bitmapBg = null;
	Bitmap bitmapChar = null;
	/**
	 * Indexed 1 to 6 to match the character rows of charData and selectData; slot 0 stays null.
	 */
	Bitmap bitmapChars[] = new Bitmap[7];

	ImageView imageViewTalkBg;
	ImageView imageViewTalkArrow;
	ImageView imageViewTalkChar;

	AlphaAnimation imageInAlpha = null;
	AlphaAnimation imageOutAlpha = null;

	/**
	 * X coordinate saved on ACTION_DOWN and compared with the ACTION_UP position to tell a swipe
	 * from a tap.
	 */
	private int gestureX = 0;
	/**
	 * Direction of the last swipe: 0 slides the image out to the left and brings the next one in
	 * from the right, 1 does the reverse.
	 */
	int flick = 0;
	/**
	 * Milliseconds for the swipe slide animations; duration2 is used for the slower fade between
	 * the list and the talk view.
	 */
	int duration = 200;
	int duration2 = 700;
	/**
	 * Pixel bounds set in onCreate: an ACTION_UP left of tapLeft or right of tapRight counts as a
	 * swipe even without movement.
	 */
	int tapLeft = 0;
	int tapRight = 0;

	TextView textViewTalkHeader;
	TextView textViewTalkFooter;
	TextView textViewTalkMenu1;
	TextView textViewTalkMenu2;
	TextView textViewTalkMenu3;
	LinearLayout linearLayoutTalkSelect;
	LinearLayout linearLayoutTalkSelectLeft;
	LinearLayout linearLayoutTalkSelectRight;
	TextView textViewTalkSelect1;
	TextView textViewTalkSelect2;
	TextView textViewTalkSelect3;
	TextView textViewTalkSelect4;
	TextView textViewTalkSelect5;
	TextView textViewTalkSelect6;
	TypeTextView typeTextView;
	ScrollView scrollView;
	AnimationDrawable loading;

	SoundLite sound;
	Class<?> className;

	String allText = "";
	String voiceUrl = "";
	int charCount = 0;
	/**
	 * Row of charData and selectData for the character being shown, from 1 to 6.
	 */
	int charCurrent = 1;
	/**
	 * Column of the current comment, kept in 1 to 5; the matching voice column is commentIndex +
	 * 6, so 7 to 11.
	 */
	int commentIndex = 1;

	/**
	 * Per character row 1 to 6: column 0 is the header text, 1 to 5 the comments, 6 the image file
	 * name, 7 to 11 the voice entries for comments 1 to 5.
	 */
	String charData[][] = new String[7][12];
	/**
	 * Per character row 1 to 6: column 0 is the name shown in the list, 1 the on flag ("0" hides
	 * it), 2 a flag value, 3 the url flag ("1" leaves the screen), 4 the url passed on.
	 */
	String selectData[][] = new String[7][5];

	String start_comment_top;
	String bg_start;
	String char_start;
	int key4_on;
	int key5_on;
	int key6_on;
	String key4_text;
	String key5_text;
	String key6_text;
	String key6_url;

	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);

		this.context = getApplicationContext();
		this.resources = getResources();

		Intent intent = getIntent();
		// The tutorial flag only decides which activity closeView returns to.
		boolean tutorial = intent.getBooleanExtra("tutorial",false);
		this.jsonUrl = intent.getStringExtra("jsonUrl");
		this.configLang = (int)intent.getIntExtra("configLang", 0);
		Util.setLocale(context, this.configLang);

		// Screen sizes are read from preferences stored elsewhere; with missing keys both are 0
		// and every size derived below is 0.
		SharedPreferences preferences = getSharedPreferences("frame", 0);
		int displayWidth = (int)preferences.getInt("displayWidth", 0);
		int loadingHeight = (int)preferences.getInt("loadingHeight", 0);

	    setContentView(R.layout.activity_talk1);

		this.imageViewTalkBg = (ImageView)findViewById(R.id.imageViewTalkBg);
		this.imageViewTalkArrow = (ImageView)findViewById(R.id.imageViewTalkArrow);
		this.imageViewTalkChar = (ImageView)findViewById(R.id.imageViewTalkChar);

		this.textViewTalkHeader = (TextView)findViewById(R.id.textViewTalkHeader);
		this.textViewTalkFooter = (TextView)findViewById(R.id.textViewTalkFooter);
		this.textViewTalkMenu1 = (TextView)findViewById(R.id.textViewTalkMenu1);
		this.textViewTalkMenu2 = (TextView)findViewById(R.id.textViewTalkMenu2);
		this.textViewTalkMenu3 = (TextView)findViewById(R.id.textViewTalkMenu3);
		this.linearLayoutTalkSelect = (LinearLayout)findViewById(R.id.linearLayoutTalkSelect);
		this.linearLayoutTalkSelectLeft = (LinearLayout)findViewById(R.id.linearLayoutTalkSelectLeft);
		this.linearLayoutTalkSelectRight = (LinearLayout)findViewById(R.id.linearLayoutTalkSelectRight);
		this.textViewTalkSelect1 = (TextView)findViewById(R.id.textViewTalkSelect1);
		this.textViewTalkSelect2 = (TextView)findViewById(R.id.textViewTalkSelect2);
		this.textViewTalkSelect3 = (TextView)findViewById(R.id.textViewTalkSelect3);
		this.textViewTalkSelect4 = (TextView)findViewById(R.id.textViewTalkSelect4);
		this.textViewTalkSelect5 = (TextView)findViewById(R.id.textViewTalkSelect5);
		this.textViewTalkSelect6 = (TextView)findViewById(R.id.textViewTalkSelect6);
		ImageView imageViewLoading = (ImageView)findViewById(R.id.imageViewLoading);

		// The loading spinner is sized as a square of loadingHeight and animated until
		// loadJsonPost stops it.
		LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);
		loading = (AnimationDrawable)imageViewLoading.getBackground();
		loading.start();

		this.textViewTalkMenu2.setText("");

		// Picks the first comment from 1 to 4; menu2 can later reach 5.
		Random mRand = new Random(System.currentTimeMillis());
		commentIndex = (int)mRand.nextInt(4)+1;

		// ImageView.setAlpha takes 0 to 255, so the arrow starts faint; a swipe raises it to 120
		// and flickEffectEnd lowers it back.
		this.imageViewTalkArrow.setAlpha(60);

		imageViewTalkChar.setOnTouchListener(this);

		// Worked example for displayWidth 720: moveWidth 180, imageHeight 720 / 24 * 17 = 510,
		// tapLeft 80, tapRight 640.
		int moveWidth = (int)((double)displayWidth / 4);
		int imageHeight = (int)((double)displayWidth/24*17);
		tapLeft = (int)((double)displayWidth/9);
		tapRight = displayWidth - tapLeft;

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(displayWidth, imageHeight);
		this.imageViewTalkBg.setLayoutParams(params1);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(displayWidth, imageHeight);
		// The negative top margin of one image height pulls the character and arrow views up onto
		// the background, so all three overlap; both views share this params object.
		params2.setMargins(0, -imageHeight ,0, 0);
		this.imageViewTalkChar.setLayoutParams(params2);
		this.imageViewTalkArrow.setLayoutParams(params2);
		this.imageViewTalkChar.setVisibility(View.VISIBLE);

		AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);

		TranslateAnimation translateOutLeft = new TranslateAnimation(0, -moveWidth, 0, 0);
		TranslateAnimation translateOutRight = new TranslateAnimation(0, moveWidth, 0, 0);
		TranslateAnimation translateInLeft = new TranslateAnimation(moveWidth, 0, 0, 0);
		TranslateAnimation translateInRight = new TranslateAnimation(-moveWidth, 0, 0, 0);

		// The four animation sets are field initializers declared further down, so they already
		// exist when onCreate runs; each pairs a fade with a horizontal slide of moveWidth.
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

		imageOutAlpha = new AlphaAnimation(1.0f, 0.0f);
		imageOutAlpha.setDuration(duration2);

		imageInAlpha = new AlphaAnimation(0.0f, 1.0f);
		imageInAlpha.setDuration(duration2);

		// Sound switches default to on and the classic layout to off when the keys are missing.
		SharedPreferences pref = getSharedPreferences("config", 0);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		boolean classicCheck = pref.getBoolean("classicCheck", false);

		this.sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.se87);

		// className is the activity closeView starts, chosen from the tutorial extra and the
		// classic layout setting.
		if(tutorial){
			className = classicCheck ? UI1TutorialActivity.class : UI2TutorialActivity.class;
		} else {
			className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;
		}

		this.scrollView = (ScrollView)findViewById(R.id.scrollView);

		// A finger lifted on the scroll area skips the typing animation; returning false leaves
		// scrolling to the ScrollView.
		scrollView.setOnTouchListener(new View.OnTouchListener(){

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent e){
            	if(e.getAction() == MotionEvent.ACTION_UP){
            		typeTextView.skipTypeText();
            	}
                return false;
            }
		});

		// Created after the listener above, which only dereferences typeTextView once a touch
		// arrives.
		typeTextView = new TypeTextView(textViewTalkFooter, scrollView, sound);

		// Views and sound must be ready before this, since the task ends by writing into them on
		// the main thread.
		loadJson();
	}

	/**
	 * A new task object is needed on every call, because an AsyncTask can run only once;
	 * onPostExecute relies on this to retry.
	 */
	public void loadJson(){
		(new loadJsonAsync()).execute();
	}

    /**
     * Does the network and bitmap work off the main thread and hands the result to the main
     * thread, which either retries or fills the screen.
     */
    class loadJsonAsync extends AsyncTask<Object, Object, String> {
    	@Override
        protected void onPreExecute(){}

		@Override
        protected String doInBackground(Object... data){
			// Runs on the background thread; parseJson and the image loads below write activity
			// fields that onPostExecute reads afterwards.
			String str = Util.sendRequest(jsonUrl);
			// A null response is returned after a short pause. onPostExecute then starts a new load,
			// so a failing URL is retried every half second until it answers.
			if(str == null){
				Util.pauseBeforeRetry();
			} else {
				// Image names come from parseJson, so it must run before the bitmap loads; if it
				// failed partway, later names stay null and the concatenated path ends in "null".
				parseJson(str);

				bitmapBg = Util.getImageBitmap(imageDir + bg_start);
				bitmapChars[1] = Util.getImageBitmap(imageDir + charData[1][6]);
				bitmapChars[2] = Util.getImageBitmap(imageDir + charData[2][6]);
				bitmapChars[3] = Util.getImageBitmap(imageDir + charData[3][6]);
				bitmapChars[4] = Util.getImageBitmap(imageDir + charData[4][6]);
				bitmapChars[5] = Util.getImageBitmap(imageDir + charData[5][6]);
				bitmapChars[6] = Util.getImageBitmap(imageDir + charData[6][6]);
				// org.json returns the text "null" for a JSON null, so both checks are needed to
				// leave bitmapChar unset when no start image is given.
				if(char_start != null && !char_start.equals("null")){
					bitmapChar = Util.getImageBitmap(imageDir + char_start);
				}
			}
            return str;
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void onPostExecute(String str){
        	// onDestroy sets textViewTalkHeader to null, so this stops a finished load, or a
        	// retry, from touching a destroyed screen.
        	if(textViewTalkHeader == null){
        		return;
        	}
        	if(str == null){
        		loadJson();
        	} else {
        		loadJsonPost();
        	}
        }
    }

	/**
	 * Fills the fixed tables from the response; a JSONException is only printed, so fields read
	 * before the failing key keep their new values and later ones keep their old ones.
	 */
	public void parseJson(String str){

        try {
			JSONObject json1 = new JSONObject(str);
			// The "content" value is itself a JSON text and is parsed a second time to reach the
			// keys below.
			JSONObject json2 = new JSONObject(json1.getString("content"));

			start_comment_top = json2.getString("start_comment_top");
			bg_start = json2.getString("bg_start");
			// Kept as a field because doInBackground tests it after this method returns.
			this.char_start = json2.getString("char_start");

	        // Rows 1 to 6 mirror the keys char_1 to char_6; row 0 of both tables is never filled.
	        selectData[1][0] = json2.getString("char_1_name");
	        selectData[1][1] = json2.getString("char_1_on");
	        selectData[1][2] = json2.getString("char_1_flag");
	        selectData[1][3] = json2.getString("char_1_url_on");
	        selectData[1][4] = json2.getString("char_1_url");

	        selectData[2][0] = json2.getString("char_2_name");
	        selectData[2][1] = json2.getString("char_2_on");
	        selectData[2][2] = json2.getString("char_2_flag");
	        selectData[2][3] = json2.getString("char_2_url_on");
	        selectData[2][4] = json2.getString("char_2_url");

	        selectData[3][0] = json2.getString("char_3_name");
	        selectData[3][1] = json2.getString("char_3_on");
	        selectData[3][2] = json2.getString("char_3_flag");
	        selectData[3][3] = json2.getString("char_3_url_on");
	        selectData[3][4] = json2.getString("char_3_url");

	        selectData[4][0] = json2.getString("char_4_name");
	        selectData[4][1] = json2.getString("char_4_on");
	        selectData[4][2] = json2.getString("char_4_flag");
	        selectData[4][3] = json2.getString("char_4_url_on");
	        selectData[4][4] = json2.getString("char_4_url");

	        selectData[5][0] = json2.getString("char_5_name");
	        selectData[5][1] = json2.getString("char_5_on");
	        selectData[5][2] = json2.getString("char_5_flag");
	        selectData[5][3] = json2.getString("char_5_url_on");
	        selectData[5][4] = json2.getString("char_5_url");

	        selectData[6][0] = json2.getString("char_6_name");
	        selectData[6][1] = json2.getString("char_6_on");
	        selectData[6][2] = json2.getString("char_6_flag");
	        selectData[6][3] = json2.getString("char_6_url_on");
	        selectData[6][4] = json2.getString("char_6_url");

	        // Column order here fixes the offsets used elsewhere: comments at 1 to 5 and voices at
	        // the same index plus 6.
	        charData[1][0] = json2.getString("char_1_top");
	        charData[1][1] = json2.getString("char_1_comment1");
	        charData[1][2] = json2.getString("char_1_comment2");
	        charData[1][3] = json2.getString("char_1_comment3");
	        charData[1][4] = json2.getString("char_1_comment4");
	        charData[1][5] = json2.getString("char_1_comment5");
	        charData[1][6] = json2.getString("char_1");
	        charData[1][7] = json2.getString("char_1_comment1_voice");
	        charData[1][8] = json2.getString("char_1_comment2_voice");
	        charData[1][9] = json2.getString("char_1_comment3_voice");
	        charData[1][10] = json2.getString("char_1_comment4_voice");
	        charData[1][11] = json2.getString("char_1_comment5_voice");

	        charData[2][0] = json2.getString("char_2_top");
	        charData[2][1] = json2.getString("char_2_comment1");
	        charData[2][2] = json2.getString("char_2_comment2");
	        charData[2][3] = json2.getString("char_2_comment3");
	        charData[2][4] = json2.getString("char_2_comment4");
	        charData[2][5] = json2.getString("char_2_comment5");
	        charData[2][6] = json2.getString("char_2");
	        charData[2][7] = json2.getString("char_2_comment1_voice");
	        charData[2][8] = json2.getString("char_2_comment2_voice");
	        charData[2][9] = json2.getString("char_2_comment3_voice");
	        charData[2][10] = json2.getString("char_2_comment4_voice");
	        charData[2][11] = json2.getString("char_2_comment5_voice");

	        charData[3][0] = json2.getString("char_3_top");
	        charData[3][1] = json2.getString("char_3_comment1");
	        charData[3][2] = json2.getString("char_3_comment2");
	        charData[3][3] = json2.getString("char_3_comment3");
	        charData[3][4] = json2.getString("char_3_comment4");
	        charData[3][5] = json2.getString("char_3_comment5");
	        charData[3][6] = json2.getString("char_3");
	        charData[3][7] = json2.getString("char_3_comment1_voice");
	        charData[3][8] = json2.getString("char_3_comment2_voice");
	        charData[3][9] = json2.getString("char_3_comment3_voice");
	        charData[3][10] = json2.getString("char_3_comment4_voice");
	        charData[3][11] = json2.getString("char_3_comment5_voice");

	        charData[4][0] = json2.getString("char_4_top");
	        charData[4][1] = json2.getString("char_4_comment1");
	        charData[4][2] = json2.getString("char_4_comment2");
	        charData[4][3] = json2.getString("char_4_comment3");
	        charData[4][4] = json2.getString("char_4_comment4");
	        charData[4][5] = json2.getString("char_4_comment5");
	        charData[4][6] = json2.getString("char_4");
	        charData[4][7] = json2.getString("char_4_comment1_voice");
	        charData[4][8] = json2.getString("char_4_comment2_voice");
	        charData[4][9] = json2.getString("char_4_comment3_voice");
	        charData[4][10] = json2.getString("char_4_comment4_voice");
	        charData[4][11] = json2.getString("char_4_comment5_voice");

	        charData[5][0] = json2.getString("char_5_top");
	        charData[5][1] = json2.getString("char_5_comment1");
	        charData[5][2] = json2.getString("char_5_comment2");
	        charData[5][3] = json2.getString("char_5_comment3");
	        charData[5][4] = json2.getString("char_5_comment4");
	        charData[5][5] = json2.getString("char_5_comment5");
	        charData[5][6] = json2.getString("char_5");
	        charData[5][7] = json2.getString("char_5_comment1_voice");
	        charData[5][8] = json2.getString("char_5_comment2_voice");
	        charData[5][9] = json2.getString("char_5_comment3_voice");
	        charData[5][10] = json2.getString("char_5_comment4_voice");
	        charData[5][11] = json2.getString("char_5_comment5_voice");

	        charData[6][0] = json2.getString("char_6_top");
	        charData[6][1] = json2.getString("char_6_comment1");
	        charData[6][2] = json2.getString("char_6_comment2");
	        charData[6][3] = json2.getString("char_6_comment3");
	        charData[6][4] = json2.getString("char_6_comment4");
	        charData[6][5] = json2.getString("char_6_comment5");
	        charData[6][6] = json2.getString("char_6");
	        charData[6][7] = json2.getString("char_6_comment1_voice");
	        charData[6][8] = json2.getString("char_6_comment2_voice");
	        charData[6][9] = json2.getString("char_6_comment3_voice");
	        charData[6][10] = json2.getString("char_6_comment4_voice");
	        charData[6][11] = json2.getString("char_6_comment5_voice");

	        // These key fields are filled here but not read by the other methods of this class.
	        this.key4_on = json2.getInt("key4_on");
	        this.key5_on = json2.getInt("key5_on");
	        this.key6_on = json2.getInt("key6_on");
	        this.key4_text = json2.getString("key4_text");
	        this.key5_text = json2.getString("key5_text");
	        this.key6_text = json2.getString("key6_text");
	        this.key6_url = json2.getString("key6_url");

		} catch (JSONException e) {
			// A parse error does not stop the load: onPostExecute still calls loadJsonPost because
			// the response string was not null.
			e.printStackTrace();
		}
	}

	/**
	 * Called once per successful load on the main thread; charCount grows with each call, so it
	 * holds the number of rows whose on flag is set.
	 */
	public void loadJsonPost(){
		// Rows whose on flag is missing or "0" keep their list text as laid out; url entries are
		// counted and labelled too.
		for(int i = 1; i < 7; i++){
			if(selectData[i][1] == null || selectData[i][1].equals("0")){
			} else {
				charCount++;
				TextView v = getView(i);
				v.setText(selectData[i][0]);
			}
		}
		imageViewTalkBg.setImageBitmap(bitmapBg);
		// Without a start image the character view keeps whatever the layout gave it.
		if(bitmapChar != null){ imageViewTalkChar.setImageBitmap(bitmapChar); }
		textViewTalkHeader.setText(start_comment_top);

		// The loading overlay is hidden only here, so a URL that never answers leaves the spinner
		// running.
		loading.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
	}


	/**
	 * Adds nothing to the base behaviour.
	 */
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Background music is stopped on pause and restarted on resume, so it plays only while the
	 * screen is in front.
	 */
	protected void onPause() {
	    super.onPause();
		sound.stopBgm();
	}
	protected void onResume() {
	    super.onResume();
	    sound.startBgm(7, 1.0f);
	    }

	/**
	 * Releases sound, images and views; clearing textViewTalkHeader is what the pending task and
	 * posted runnables check before touching the screen.
	 */
	protected void onDestroy() {
	    super.onDestroy();

	    sound.stopBgm();
	    sound.finish();

		// Views are detached from their bitmaps before Util.deleteBitmap is called on them.
		imageViewTalkBg.setImageDrawable(null);
		imageViewTalkArrow.setImageDrawable(null);
		imageViewTalkChar.setImageDrawable(null);

		Util.deleteBitmap(bitmapBg);
		Util.deleteBitmap(bitmapChar);
		Util.deleteBitmap(bitmapChars[1]);
		Util.deleteBitmap(bitmapChars[2]);
		Util.deleteBitmap(bitmapChars[3]);
		Util.deleteBitmap(bitmapChars[4]);
		Util.deleteBitmap(bitmapChars[5]);
		Util.deleteBitmap(bitmapChars[6]);

		// Any member read after this point is null, which is why the late callbacks test
		// textViewTalkHeader first.
		textViewTalkHeader = null;
		textViewTalkFooter = null;
		textViewTalkMenu1 = null;
		textViewTalkMenu2 = null;
		textViewTalkMenu3 = null;
		imageViewTalkBg = null;
		imageViewTalkArrow = null;
		imageViewTalkChar = null;

		linearLayoutTalkSelect = null;
		textViewTalkSelect1 = null;
		textViewTalkSelect2 = null;
		textViewTalkSelect3 = null;
		textViewTalkSelect4 = null;
		textViewTalkSelect5 = null;
		textViewTalkSelect6 = null;

		typeTextView = null;
		sound = null;
		loading = null;
		context = null;
		resources = null;
		// Asks the runtime for finalization and collection; the JVM may ignore both requests.
		System.runFinalization();
		System.gc();
	}

	/**
	 * The back key returns false before reaching super.onKeyDown, so the base handling of that key
	 * there is skipped; leaving goes through menu3 or a url entry.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch(keyCode){
	    case KeyEvent.KEYCODE_BACK:
	      return false;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps rows 1 to 6 to their list labels and returns null for any other index.
	 */
	public TextView getView(int i){
		TextView v = null;
		switch(i){
			case 1: v = textViewTalkSelect1;break;
			case 2: v = textViewTalkSelect2;break;
			case 3: v = textViewTalkSelect3;break;
			case 4: v = textViewTalkSelect4;break;
			case 5: v = textViewTalkSelect5;break;
			case 6: v = textViewTalkSelect6;break;
		}
		return v;
	}

	/**
	 * Clears the yellow highlight that select1 to select6 put on the picked row.
	 */
	public void resetTextColor(){
		this.textViewTalkSelect1.setTextColor(Color.WHITE);
		this.textViewTalkSelect2.setTextColor(Color.WHITE);
		this.textViewTalkSelect3.setTextColor(Color.WHITE);
		this.textViewTalkSelect4.setTextColor(Color.WHITE);
		this.textViewTalkSelect5.setTextColor(Color.WHITE);
		this.textViewTalkSelect6.setTextColor(Color.WHITE);
	}

	/**
	 * select1 to select6 are view click handlers; each highlights its row before select decides
	 * whether the row is active.
	 */
	public void select1(View v){
		this.textViewTalkSelect1.setTextColor(Color.YELLOW);
		select(1);
	}
	public void select2(View v){
		this.textViewTalkSelect2.setTextColor(Color.YELLOW);
		select(2);
	}
	public void select3(View v){
		this.textViewTalkSelect3.setTextColor(Color.YELLOW);
		select(3);
	}
	public void select4(View v){
		this.textViewTalkSelect4.setTextColor(Color.YELLOW);
		select(4);
	}
	public void select5(View v){
		this.textViewTalkSelect5.setTextColor(Color.YELLOW);
		select(5);
	}
	public void select6(View v){
		this.textViewTalkSelect6.setTextColor(Color.YELLOW);
		select(6);
	}

	/**
	 * Inactive rows do nothing, but the highlight set by the caller stays until resetTextColor.
	 */
	public void select(int i){
		if(selectData[i][1] == null || selectData[i][1].equals("0")){
		} else {
			sound.startSe(R.raw.se11, 0.3f);
			// A url flag of "1" leaves the screen with that url; any other value starts the talk
			// view for this row.
			if(selectData[i][3].equals("1")){
				closeView(selectData[i][4]);
			} else {
				//選択画像セット
				if(charCount > 1){ imageViewTalkArrow.setVisibility(View.VISIBLE); }
				// state must be set before effectStart, because effectEnd reads it after the
				// fade-out delay.
				state = 2;
				charCurrent = i;
				effectStart();
			}
		}
	}

	/**
	 * 1 while the selection list is shown, 2 while a character talks; onTouch ignores the image
	 * when it is 1.
	 */
	int state = 1;
	/**
	 * Field initializers, so these sets exist before onCreate adds animations to them.
	 */
	AnimationSet imageOutLeftSet = new AnimationSet(true);
	AnimationSet imageOutRightSet = new AnimationSet(true);
	AnimationSet imageInLeftSet = new AnimationSet(true);
	AnimationSet imageInRightSet = new AnimationSet(true);
	/**
	 * Base address joined with the image names from the JSON in doInBackground.
	 */
	String imageDir = "http://assets.example/member/html5/chara/";

	/**
	 * Fades the image out over duration2 and posts effectEnd after the same delay, so the content
	 * swap happens while the image is hidden.
	 */
	public void effectStart(){
		imageViewTalkChar.startAnimation(imageOutAlpha);
		(new Handler()).postDelayed(effectEnd, duration2);
	}

	/**
	 * Builds the screen for the current state, then fades the image back in.
	 */
	private final Runnable effectEnd = new Runnable(){
		public void run(){
			if(textViewTalkHeader == null){
				return;
			}
			// Talk view: shows the chosen character, the two menu labels, hides the list and
			// starts typing the current comment with its voice entry.
			if(state == 2){
				//選択画像セットUI
				imageViewTalkChar.setImageBitmap(bitmapChars[charCurrent]);
				textViewTalkMenu1.setText(resources.getString(R.string.talk_button1));
				textViewTalkMenu2.setText(resources.getString(R.string.talk_button2));
				linearLayoutTalkSelect.setVisibility(View.GONE);
				resetTextColor();
				scrollView.setVisibility(View.VISIBLE);
				textViewTalkHeader.setText(charData[charCurrent][0]);
				// commentIndex carries over from earlier choices, so a character opens on the same
				// comment number the last one showed.
				allText = charData[charCurrent][commentIndex];
				voiceUrl = charData[charCurrent][commentIndex+6];
				typeTextView.startTypeText(allText, voiceUrl);
			} else {
				//選択画面UI
				if(bitmapChar != null){
					imageViewTalkChar.setImageBitmap(bitmapChar);
				} else {
					if(imageViewTalkChar != null){
						imageViewTalkChar.setImageBitmap(null);
					}
				}
				scrollView.setVisibility(View.GONE);
				textViewTalkFooter.setText("");
				textViewTalkMenu1.setText("");
				textViewTalkMenu2.setText("");
				textViewTalkHeader.setText(start_comment_top);
				linearLayoutTalkSelect.setVisibility(View.VISIBLE);
			}
			// Runs in both branches, so every fade-out is paired with a fade-in.
			imageViewTalkChar.startAnimation(imageInAlpha);
		}
	};

	/**
	 * Returns from the talk view to the list; the arrow was made visible only when more than one
	 * row is active, so it is hidden under the same test.
	 */
	public void menu1(View v){
		sound.startSe(R.raw.se11, 0.3f);
		typeTextView.stopTypeText();
		if(charCount > 1){ imageViewTalkArrow.setVisibility(View.GONE); }
		state = 1;
		effectStart();
	}
	/**
	 * Moves to the next comment of the current character; onTouch calls it for a plain tap or when
	 * only one character is active.
	 */
	public void menu2(View v){
		sound.startSe(R.raw.se11, 0.3f);
		typeTextView.stopTypeText();
		// Cycles 1 to 5: for example 5 becomes 6, which wraps to 1.
		commentIndex++;
		if(commentIndex == 6){ commentIndex = 1; }
		allText = charData[charCurrent][commentIndex];
		voiceUrl = charData[charCurrent][commentIndex+6];
		typeTextView.startTypeText(allText, voiceUrl);
	}
	/**
	 * Leaves the screen without passing a url.
	 */
	public void menu3(View v){
		closeView(null);
	}

	/**
	 * Shared exit: starts className, adds the url as loadUrl when given, and finishes this
	 * activity.
	 */
	public void closeView(String url){
		this.sound.startSe(R.raw.se11, 0.3f);
		typeTextView.stopTypeText();
		Intent intent = new Intent(this.context, className);
		// FLAG_ACTIVITY_NEW_TASK is set on the intent before it is started from this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(url != null){
			intent.putExtra("loadUrl", url);
		}
		startActivity(intent);
		this.finish();
	}

	/**
	 * Slides the current image out in the direction given by flick and posts flickEffectEnd after
	 * duration, by which time onTouch has already set the new charCurrent.
	 */
	public void flickEffectStart(){
		sound.startSe(R.raw.se87, 1.0f);
		typeTextView.stopTypeText();
		// Brightens the arrow while the slide runs; flickEffectEnd dims it back to 60.
		imageViewTalkArrow.setAlpha(120);
				if(flick == 0){
					imageViewTalkChar.startAnimation(imageOutLeftSet);
				} else {
					imageViewTalkChar.startAnimation(imageOutRightSet);
				}

		(new Handler()).postDelayed(flickEffectEnd, duration);
	}

	/**
	 * Swaps in the new character, slides it in from the side opposite the exit, and restarts the
	 * typing that flickEffectStart stopped.
	 */
	private final Runnable flickEffectEnd = new Runnable(){
		public void run(){
			// Must run before startTypeText below, because it sets allText and voiceUrl for the
			// new character.
			changeImageChar();
			if(flick == 0){
				imageViewTalkChar.startAnimation(imageInLeftSet);
			} else {
				imageViewTalkChar.startAnimation(imageInRightSet);
			}
			imageViewTalkArrow.setAlpha(60);
			typeTextView.startTypeText(allText, voiceUrl);
		}
	};

	/**
	 * Keeps commentIndex, so the next character shows the same comment number.
	 */
	public void changeImageChar(){
		imageViewTalkChar.setImageBitmap(bitmapChars[charCurrent]);
		textViewTalkHeader.setText(charData[charCurrent][0]);
		allText = charData[charCurrent][commentIndex];
		voiceUrl = charData[charCurrent][commentIndex+6];
	}

	/**
	 * Handles the character image only in the talk view; returning true for every other event
	 * keeps the gesture stream here.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent e) {
		// Returning false while the list is shown leaves the event to the view.
		if(state == 1){
			return false;
		}
	    switch(e.getAction()){
	      // The start position is stored for comparison when the finger lifts.
	      case MotionEvent.ACTION_DOWN:
	        //ジェスチャー開始のｘ座標を示す
	        gestureX = (int) e.getX();
	        break;
	      // A move of more than 50 pixels, or a lift past an edge bound, picks a direction;
	      // anything else counts as a tap.
	      case MotionEvent.ACTION_UP:
	        int eventX = (int) e.getX();

	        // With one active row there is nothing to switch to, so every lift shows the next
	        // comment.
	        if(charCount == 1){
	        	menu2(null);
	        } else if((eventX < gestureX && gestureX - eventX > 50) || (eventX > tapRight)){
	    		// Walks backward with wraparound, 0 becoming 6: from charCurrent 1 it tests 6,
	    		// then 5, and so on, skipping rows that are off or have url flag "1"; since select
	    		// only sets charCurrent to a row passing this test, the walk ends at latest back
	    		// on it.
	    		for(int i = charCurrent-1; i > -1; i--){
	    			if(i == 0){ i = 6; }
	    			if(!(selectData[i][1].equals("0") || selectData[i][3].equals("1"))){
	    				charCurrent = i;
	    				break;
	    			}
	    		}
	    		// flick 0 means the old image leaves to the left.
	    		flick = 0;
	    		flickEffectStart();
	        } else if((eventX > gestureX && eventX - gestureX > 50) || (eventX < tapLeft)){
	    		// Walks forward with wraparound, 7 becoming 1: from charCurrent 6 it tests 1
	    		// first, skipping the same rows as the backward walk.
	    		for(int i = charCurrent+1; i < 8; i++){
	    			if(i == 7){ i = 1; }
	    			if(!(selectData[i][1].equals("0") || selectData[i][3].equals("1"))){
	    				charCurrent = i;
	    				break;
	    			}
	    		}
	    		// flick 1 means the old image leaves to the right.
	    		flick = 1;
	    		flickEffectStart();
	        } else {
	        	// A lift near the start point inside the edge bounds counts as a tap and advances
	        	// the comment.
	        	menu2(null);
	        }
	    }
	    // Other actions such as moves are also consumed, so the image keeps receiving the gesture
	    // until ACTION_UP.
	    return true;
	  }
}
