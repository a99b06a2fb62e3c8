/*
 * Shows a two-level talk menu whose labels, links and spoken comments come from a JSON document
 * fetched from the URL passed in the intent. onCreate sizes the views from saved display values,
 * picks the activity to return to and starts loadJsonAsync. Its background step fills selectData
 * and the background bitmap, and onPostExecute either retries or calls loadJsonPost to show screen
 * 1. From then on the button handlers move between the three states through changeState, which
 * rewrites the shared select and menu labels from selectData. Leaving through jump, menu3 or
 * closeView starts the chosen main or tutorial activity, with a URL if one is given, and finishes
 * this one.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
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

public class Talk2Activity extends Activity {

    Context context;
    Resources resources;

    boolean tutorial;
    int configLang;
    /**
     * Activity started by closeView when this screen is left; set once in onCreate from the
     * tutorial flag and the classic setting.
     */
    Class<?> className;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * loadJsonPost; stays null when the image request gives no bitmap.
     */
    Bitmap bitmapBg = null;
    TypeTextView typeTextView;

    TextView textViewTalkHeader;
    TextView textViewTalkFooter;
    TextView textViewTalkMenu1;
    TextView textViewTalkMenu2;
    TextView textViewTalkMenu3;
    ImageView imageViewTalkBg;
    LinearLayout linearLayoutTalkSelect;
    TextView textViewTalkSelect1;
    TextView textViewTalkSelect2;
    TextView textViewTalkSelect3;
    TextView textViewTalkSelect4;
    AnimationDrawable loading;
    SoundLite sound;
    ScrollView scrollView;

    //json
    String allText = "";
    String voiceUrl = "";
    String jsonUrl = "";
    String start_comment_top;
    String bg_start;
    /**
     * Indexed as [screen][button][field], with index 0 unused in the first two dimensions. Field 0
     * is the label, 1 the URL, 2 the talk text and 3 the voice URL. Screen 1 fills only fields 0
     * and 1.
     */
    String[][][] selectData = new String[3][5][4];
    /**
     * Only changeState assigns new values, and only 1, 2 or 3.
     */
    int state = 1;
    /* state
     1 -> ディスプレイ中央 選択1
     2 -> 右下　選択2
     3 -> ディスプレイ中央　トーク
     */

    String imageDir = "http://content.example/member/html5/talk/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        resources = getResources();

        Intent intent = getIntent();
        tutorial = intent.getBooleanExtra("tutorial", false);
        jsonUrl = intent.getStringExtra("jsonUrl");
        configLang = intent.getIntExtra("configLang", 0);

        //言語設定
        Util.setLocale(context, configLang);

        //ディスプレイ
        SharedPreferences prefFrame = getSharedPreferences("frame", MODE_PRIVATE);
        // Both values default to 0 when the "frame" preferences have not been written, which gives
        // zero-sized views.
        int displayWidth = prefFrame.getInt("displayWidth", 0);
        int loadingHeight = prefFrame.getInt("loadingHeight", 0);

        setContentView(R.layout.activity_talk2);

        imageViewTalkBg = (ImageView) findViewById(R.id.imageViewTalkBg);
        textViewTalkHeader = (TextView) findViewById(R.id.textViewTalkHeader);
        textViewTalkFooter = (TextView) findViewById(R.id.textViewTalkFooter);
        textViewTalkMenu1 = (TextView) findViewById(R.id.textViewTalkMenu1);
        textViewTalkMenu2 = (TextView) findViewById(R.id.textViewTalkMenu2);
        textViewTalkMenu3 = (TextView) findViewById(R.id.textViewTalkMenu3);
        linearLayoutTalkSelect = (LinearLayout) findViewById(R.id.linearLayoutTalkSelect);
        textViewTalkSelect1 = (TextView) findViewById(R.id.textViewTalkSelect1);
        textViewTalkSelect2 = (TextView) findViewById(R.id.textViewTalkSelect2);
        textViewTalkSelect3 = (TextView) findViewById(R.id.textViewTalkSelect3);
        textViewTalkSelect4 = (TextView) findViewById(R.id.textViewTalkSelect4);

        ImageView imageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
        LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
        imageViewLoading.setLayoutParams(paramsLoading);
        loading = (AnimationDrawable) imageViewLoading.getBackground();
        loading.start();

        // Keeps a 24:17 aspect ratio for the background image; for example a 720 px width gives
        // 720 / 24 * 17 = 510 px.
        int imageHeight = (int) ((double) (displayWidth / 24.0) * 17.0);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(displayWidth, imageHeight);
        imageViewTalkBg.setLayoutParams(params1);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(displayWidth, imageHeight);
        params2.setMargins(0, -imageHeight, 0, 0);

        //SharedPreferences設定
        SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
        boolean bgmCheck = pref.getBoolean("bgmCheck", true);
        boolean seCheck = pref.getBoolean("seCheck", true);
        boolean voiceCheck = pref.getBoolean("voiceCheck", true);
        boolean classicCheck = pref.getBoolean("classicCheck", false);

        sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
        sound.loadSe(R.raw.se11);

        // Tutorial runs return to a tutorial activity and normal runs to a main activity;
        // classicCheck picks the UI1 variant over UI2 in both cases.
        if (tutorial) {
            className = classicCheck ? UI1TutorialActivity.class : UI2TutorialActivity.class;
        } else {
            className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent e) {
                // Only while text is being typed (state 3) does lifting a finger skip to the full
                // text. Returning false leaves the touch to the ScrollView, so scrolling still
                // works.
                if(state == 3) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_UP:
                            typeTextView.skipTypeText();
                            break;
                    }
                }
                return false;
            }
        });

        // Built after the listener is attached; the listener reads it only in state 3, which is
        // reachable only after loading has finished.
        typeTextView = new TypeTextView(textViewTalkFooter, scrollView, sound);

        loadJson();
    }


    public void loadJson() {

        loadJsonAsync lj = new loadJsonAsync();
        lj.execute();
    }

    //loadJson 非同期処理
    class loadJsonAsync extends AsyncTask<Object, Object, String> {

        @Override
        protected String doInBackground(Object... params) {

            // A null response makes onPostExecute start a new task half a second later, so loading
            // repeats until a request returns content and the loading overlay stays up meanwhile.
            String contentData = Util.sendRequest(jsonUrl);
            if (contentData == null) {
                Util.pauseBeforeRetry();
                return null;
            }

            parseJson(contentData);
            bitmapBg = Util.getImageBitmap(imageDir + bg_start);

            return contentData;
        }

        @Override
        protected void onPostExecute(String result) {

            //読み込み終わったら
            if (textViewTalkHeader == null) {
                return;
            }
            if (result == null) {
                loadJson();
            } else {
                loadJsonPost();
            }
        }
    }

    public void parseJson(String contentData) {
        // Keys are read in order and the first missing one ends parsing. Values assigned before it
        // are kept, and the rest stay at their earlier values, which are null on first load.
        try {

            JSONObject rootObject = new JSONObject(contentData);

            // The "content" value is read as a string and parsed again, so the server sends the
            // inner object as JSON text.
            JSONObject contentObject = new JSONObject(rootObject.getString("content"));

            start_comment_top = contentObject.getString("start_comment_top");
            bg_start = contentObject.getString("bg_start");

            selectData[1][1][0] = contentObject.getString("select_1_1_name");
            selectData[1][2][0] = contentObject.getString("select_1_2_name");
            selectData[1][3][0] = contentObject.getString("select_1_3_name");
            selectData[1][4][0] = contentObject.getString("select_1_4_name");

            selectData[1][1][1] = contentObject.getString("select_1_1_url");
            selectData[1][2][1] = contentObject.getString("select_1_2_url");
            selectData[1][3][1] = contentObject.getString("select_1_3_url");
            selectData[1][4][1] = contentObject.getString("select_1_4_url");

            selectData[2][1][0] = contentObject.getString("select_2_1_name");
            selectData[2][2][0] = contentObject.getString("select_2_2_name");
            selectData[2][3][0] = contentObject.getString("select_2_3_name");
            selectData[2][4][0] = contentObject.getString("select_2_4_name");

            selectData[2][1][1] = contentObject.getString("select_2_1_url");
            selectData[2][2][1] = contentObject.getString("select_2_2_url");
            selectData[2][3][1] = contentObject.getString("select_2_3_url");
            selectData[2][4][1] = contentObject.getString("select_2_4_url");

            selectData[2][1][2] = contentObject.getString("select_2_1_comment");
            selectData[2][2][2] = contentObject.getString("select_2_2_comment");
            selectData[2][3][2] = contentObject.getString("select_2_3_comment");
            selectData[2][4][2] = contentObject.getString("select_2_4_comment");

            selectData[2][1][3] = contentObject.getString("select_2_1_comment_voice");
            selectData[2][2][3] = contentObject.getString("select_2_2_comment_voice");
            selectData[2][3][3] = contentObject.getString("select_2_3_comment_voice");
            selectData[2][4][3] = contentObject.getString("select_2_4_comment_voice");

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void loadJsonPost() {
        // A failed image fetch leaves the layout's own background in place instead of clearing it.
        if(bitmapBg != null) {
            imageViewTalkBg.setImageBitmap(bitmapBg);
        }
        textViewTalkHeader.setText(start_comment_top);
        // Fills the select labels for screen 1 before the loading overlay is hidden, so the menu
        // never shows without labels.
        changeState(1);
        loading.stop();
        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops and releases the sound player before the field is cleared; the handlers that use
        // sound cannot run after this point.
        sound.stopBgm();
        sound.finish();

        Util.deleteBitmap(bitmapBg);
        imageViewTalkBg.setImageDrawable(null);

        // Clearing textViewTalkHeader is what makes a late onPostExecute return without work.
        textViewTalkHeader = null;
        textViewTalkFooter = null;
        textViewTalkMenu1 = null;
        textViewTalkMenu2 = null;
        textViewTalkMenu3 = null;
        imageViewTalkBg = null;
        linearLayoutTalkSelect = null;
        textViewTalkSelect1 = null;
        textViewTalkSelect2 = null;
        textViewTalkSelect3 = null;
        textViewTalkSelect4 = null;
        typeTextView = null;

        sound = null;
        loading = null;
        context = null;
        resources = null;

        System.runFinalization();
        System.gc();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so background music plays only while the screen is in the
        // foreground.
        sound.stopBgm();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Starts the music again on every return to the foreground, including the first one right
        // after onCreate.
        sound.startBgm(7, 1.0f);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the activity's default back handling, so the
        // back key does not close this screen; the menu buttons are the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*　ボタンイベント　*/

    public void select1(View v) {
        // On screen 1 the first button opens screen 2 rather than following a link. On the other
        // screens it goes through select, which opens that option's talk text.
        if(state == 1) {
            //すべてを聞く
            sound.startSe(R.raw.se11, 0.3f);
            changeState(2);
        } else {
            //選択1
            select(1);
        }
    }

    public void select2(View v) {
        // Button 2 leaves the activity on both screens: on screen 1 with its screen-1 URL and on
        // screen 2 with its screen-2 URL, so it never opens talk text.
        if(state == 1) {
            jump(selectData[1][2][1]);
        } else {
            //選択2
            jump(selectData[2][2][1]);
        }
    }

    public void select3(View v) {
        if(state == 1) {
            jump(selectData[1][3][1]);
        } else {
            //選択3
            select(3);
        }
    }

    public void select4(View v) {
        if(state == 1) {
            jump(selectData[1][4][1]);
        } else {
            //選択4
            select(4);
        }
    }

    public void select(int i) {
        sound.startSe(R.raw.se11, 0.3f);

        // Only screen 2 has talk text and voice data, so the text and voice are loaded only when
        // leaving state 2. From state 3 the call asks for state 4, which changeState ignores.
        if(state == 2) {
            typeTextView.initMessage();
            allText = selectData[2][i][2];
            voiceUrl = selectData[2][i][3];
        }

        // From state 2 this moves to the talk screen, where changeState starts typing the text
        // loaded above.
        changeState(state + 1);
    }

    public void jump(String loadUrl) {
        sound.startSe(R.raw.se11, 0.3f);
        // closeView plays the sound effect again and stops any typing before starting the target
        // activity.
        closeView(loadUrl);
    }

    public void changeState(int toState) {
        // Each branch sets the state and then every label for that screen. A value outside 1 to 3
        // matches no branch and changes nothing.
        if(toState == 2) {

            //選択画面２
            state = 2;
            scrollView.setVisibility(View.GONE);
            // Clears the typed text, so a talk left midway does not show again when the next talk
            // starts.
            textViewTalkFooter.setText("");

            textViewTalkMenu1.setText(resources.getString(R.string.talk_button1));
            // Screen 2 shows only the back entry in the menu.
            textViewTalkMenu2.setText("");

            textViewTalkSelect1.setText(selectData[2][1][0]);
            textViewTalkSelect2.setText(selectData[2][2][0]);
            textViewTalkSelect3.setText(selectData[2][3][0]);
            textViewTalkSelect4.setText(selectData[2][4][0]);

            linearLayoutTalkSelect.setVisibility(View.VISIBLE);

        } else if(toState == 3) {

            //トーク画面
            state = 3;

            textViewTalkMenu1.setText(resources.getString(R.string.talk_button1));
            // The second menu entry on the talk screen is the one that leads back to screen 1
            // through menu2.
            textViewTalkMenu2.setText(resources.getString(R.string.talk_button4));

            linearLayoutTalkSelect.setVisibility(View.GONE);

            scrollView.setVisibility(View.VISIBLE);
            // The scroll view is made visible before typing starts, so the text appears at once.
            typeTextView.startTypeText(allText, voiceUrl);

        } else if(toState == 1) {

            //選択画面１
            state = 1;
            scrollView.setVisibility(View.GONE);
            textViewTalkFooter.setText("");
            // Screen 1 has no back or return labels, because it is the first level.
            textViewTalkMenu1.setText("");
            textViewTalkMenu2.setText("");

            textViewTalkSelect1.setText(selectData[1][1][0]);
            textViewTalkSelect2.setText(selectData[1][2][0]);
            textViewTalkSelect3.setText(selectData[1][3][0]);
            textViewTalkSelect4.setText(selectData[1][4][0]);

            linearLayoutTalkSelect.setVisibility(View.VISIBLE);
        }
    }

    public void menu1(View v) {
        sound.startSe(R.raw.se11, 0.3f);
        typeTextView.stopTypeText();
        // Steps back one level: talk to screen 2, or screen 2 to screen 1. On screen 1 this asks
        // for state 0, which changeState ignores.
        changeState(state - 1);
    }

    public void menu2(View v) {
        sound.startSe(R.raw.se11, 0.3f);
        typeTextView.stopTypeText();
        // Goes straight to screen 1 from any state, stopping any typing first.
        changeState(1);
    }

    public void menu3(View v) {
        // A null URL makes closeView start the target activity without a "loadUrl" extra.
        closeView(null);
    }

    public void closeView(String loadUrl) {
        sound.startSe(R.raw.se11, 0.3f);
        typeTextView.stopTypeText();

        Intent intent = new Intent(context, className);
        // The intent is built from the application context rather than an activity context, which
        // requires the new-task flag for startActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (loadUrl != null) {
            intent.putExtra("loadUrl", loadUrl);
        }
        startActivity(intent);
        // Finishing removes this screen, so returning from the started activity does not land back
        // in the talk menu.
        finish();
    }


}
