/*
 * Runs a tile-based exploration screen where a character walks a 20 by 20 tile area drawn on a
 * SurfaceView, opens chests, runs into random battles and works against a countdown until the run
 * is reported. onCreate sizes everything from the stored display width and starts a chain: the
 * field settings are fetched, then loadJsonMap picks a random area in the background, parses its
 * collision grid and downloads its images, and loadJsonMapPost attaches or resumes the view.
 * Movement is a self-rescheduling message loop in MainView that reads and writes the position
 * fields, the matrix grid and the layer bitmap owned by the activity. Dialogs and battle starts
 * set moveLock so that the four move handlers ignore requests while they are open.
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldActivity extends Activity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    MainView mainView = null;

    Context context;

    Class<?> className;

    Resources resources;

    /**
     * Sizes in pixels of the downloaded area images: a tile is 42, an area 840, and the visible
     * window 8 by 10 tiles (336 by 420), so the window can scroll at most 504 right and 420 down.
     * canvasLeft, canvasTop and every blit out of a bitmap use this scale.
     */
    static int tipSizePx = 42;
    static int mapSizePx = tipSizePx * 20;
    static int canvasWidthPx = tipSizePx * 8;
    static int canvasHeightPx = tipSizePx * 10;
    static int canvasLeftMax = mapSizePx - canvasWidthPx;
    static int canvasTopMax = mapSizePx - canvasHeightPx;
    /**
     * Step per tick for the sprite (screen pixels) and for scrolling (image pixels), and the move
     * loop delay in milliseconds. onCreate overwrites them for narrow and wide displays, and
     * because they are static the new values also hold for later instances in the same process.
     */
    static int charMovePx = 6;
    static int canvasMovePx = 3;
    static int handlerInterval = 15;

    int configLang;

    /**
     * Screen size from the "frame" preferences; pxScale converts a position inside the view to the
     * matching image pixel.
     */
    int displayWidth;
    int displayHeight;
    float pxScale;

    /**
     * Screen-pixel counterparts of the static sizes, all derived from displayWidth / 8 so that
     * eight tiles fill the width.
     */
    int tipSize;
    int mapSize;

    /**
     * Top-left corner of the visible window inside the area image, in image pixels; MainView.move
     * uses it as the origin of the source rectangle.
     */
    int canvasLeft = 0;
    int canvasTop = 0;

    /**
     * Sprite position inside the view in screen pixels; it starts on the tile at column 4, row 5
     * of the window.
     */
    int charLeft = 0;
    int charTop = 0;

    /**
     * Largest sprite position that keeps it fully inside the view; checkMove maps a probe at
     * exactly this value to the last grid row or column.
     */
    int charLeftMax = 0;
    int charTopMax = 0;

    /**
     * Collision codes of the current area indexed [row][column]; parseJsonMap rebuilds it and
     * checkMove reads it and marks opened chests.
     */
    int[][] matrix = new int[20][20];

    int canvasWidth;
    int canvasHeight;

    /**
     * baseBitmap is drawn under the sprite; fgBitmap is painted into layerBitmap, which is drawn
     * over it.
     */
    Bitmap baseBitmap;
    Bitmap charBitmap;
    Bitmap fgBitmap;
    Bitmap treasureBitmap;

    /**
     * Map-sized overlay holding chest tiles with the foreground painted on top, edited through
     * layerCanvas by parseJsonMap, changeArea and checkMove.
     */
    Bitmap layerBitmap;
    Canvas layerCanvas;

    /**
     * Destination of the window blit: the whole view.
     */
    Rect dst;

    /**
     * Pending area-change values staged by the move methods when the sprite reaches an edge;
     * changeAreaCheck copies them into the live fields only if the player confirms.
     */
    int changeAreaDirection2 = 0;

    int charTop2 = 0;
    int charLeft2 = 0;

    int canvasTop2 = 0;
    int canvasLeft2 = 0;

    /**
     * Source rectangle of the current sprite frame inside charBitmap; setCharRect replaces it on
     * every drawn tick.
     */
    Rect charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
    Rect charDst;

    /**
     * Closed and opened chest frames, side by side in the chest sheet.
     */
    Rect treasureSrc1 = new Rect(0, 0, tipSizePx, tipSizePx);
    Rect treasureSrc2 = new Rect(tipSizePx, 0, tipSizePx * 2, tipSizePx);

    String customerId;

    /**
     * mapArea is the loaded area number (0 before the first load); changeAreaDirection records how
     * it was entered, 0 for the first load and 1 to 4 for up, down, left and right. charDirection
     * uses the same 1 to 4 codes, charMotion is the animation frame and handlerCount paces it.
     */
    int mapArea = 0;
    int changeAreaDirection = 0;
    int charDirection = 2;
    int charMotion = 1;
    int handlerCount = 0;

    int hitSize;  // 1辺からの当たり判定のサイズ

    /**
     * Defaults replaced by parseJsonField: chest chance in percent, chest cap, time limit in
     * seconds and the penalty for a lost battle; timeState is 1 while the countdown chain is
     * running.
     */
    int treasure_percent = 30;
    int treasure_max = 3;

    int alltime = 90;
    int timelose = 30;
    int timeState = 0;

    /**
     * Encounter chance out of 99 rolled once per animation cycle, and the cap on battles per run;
     * battle counts those already started.
     */
    int enemy_percent = 7;
    int battle_max = 3;

    int world = 1;
    int area_max = 10;

    /**
     * weather 2 runs the rain animation; allExp sums battle rewards and is clamped to exp_max
     * before it is shown or sent; mimic is 1 while a chest battle is pending.
     */
    int weather = 0;
    int allExp = 0;
    int mimic = 0;
    int battle = 0;
    int exp_max = 0;
    int occupation_no = 0;
    int rainCount = 0;

    int gameId = 0;

    String char_num = "1-1";
    String lang;

    LinearLayout linearLayoutFieldEffect = null;

    TextView textViewFieldTime = null;
    TextView textViewFieldCoins = null;
    TextView textViewFieldWeather = null;

    ImageView imageViewFieldFilter = null;

    /**
     * Per-item counters, getItem weights and display names for indexes 0 to 6; index 5 and index 6
     * lead to special chest messages in checkMove instead of a counter.
     */
    int[] items = new int[7];
    int[] itemsPercent = new int[7];
    String[] itemsName = new String[7];
    /**
     * Defeated enemies counted by name for the second result dialog.
     */
    HashMap<String, Integer> enemies = new HashMap<String, Integer>();

    /**
     * Touch-down point saved by onDown and compared against the release point in onFling.
     */
    private int gestureX = 0;
    private int gestureY = 0;

    AlphaAnimation battleAlphaStart = null;
    AlphaAnimation battleAlphaEnd = null;

    SoundLite sound;
    GestureDetector gestureDetector;

    /**
     * jsonUrlField and jsonUrlBattle are completed in onCreate from jsonDir and customerId;
     * jsonUrlRewrite gets the lang query appended there.
     */
    String jsonDir = "http://field-game.example/member/field3/data/";
    String jsonUrlField = "";
    String jsonUrlBattle = "";
    String jsonUrlRewrite = "http://field-game.example/member/field3/battle_json.php";

    AnimationDrawable loading;

    /**
     * moveLock 1 makes the four move click handlers do nothing; flagSe false mutes the bump sound
     * for a refused step; startBattle keeps onPause from finishing the activity while the battle
     * screen is in front.
     */
    int moveLock = 0;
    boolean flagSe = true;
    boolean startBattle = false;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity setup: reads extras and stored sizes, derives all pixel sizes, prepares the
        // sound and animations, then starts the load chain.
        Util.sendAnalyticsClass(getApplication(), getLocalClassName());

        context = getApplicationContext();
        resources = getResources();

        Intent intent = getIntent();

        // customerId must be present and numeric, since the request URLs are built from it and
        // sendRequest passes it to Integer.parseInt.
        boolean tutorial = intent.getBooleanExtra("tutorial", false);
        customerId = intent.getStringExtra("customerId");
        configLang = intent.getIntExtra("configLang", 0);
        lang = Util.setLocale(context, configLang);

        // A missing displayWidth reads as 0, which makes tipSize and every derived size 0.
        SharedPreferences prefFrame = getSharedPreferences("frame", Context.MODE_PRIVATE);
        displayWidth = prefFrame.getInt("displayWidth", 0);
        displayHeight = prefFrame.getInt("displayHeight", 0);
        int loadingHeight = prefFrame.getInt("loadingHeight", 0);

        setContentView(R.layout.activity_field);

        textViewFieldTime = (TextView)findViewById(R.id.textViewFieldTime);
        textViewFieldCoins = (TextView)findViewById(R.id.textViewFieldCoins);
        textViewFieldWeather = (TextView)findViewById(R.id.textViewFieldWeather);
        imageViewFieldFilter = (ImageView)findViewById(R.id.imageViewFieldFilter);
        TextView textViewFieldDate = (TextView)findViewById(R.id.textViewFieldDate);
        linearLayoutFieldEffect = (LinearLayout)findViewById(R.id.linearLayoutFieldEffect);

        // The loading spinner is sized as a square of the stored loadingHeight.
        ImageView imageViewLoading = (ImageView)findViewById(R.id.imageViewLoading);
        LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
        imageViewLoading.setLayoutParams(paramsLoading);
        loading = (AnimationDrawable)imageViewLoading.getBackground();
        loading.start();

        jsonUrlRewrite += "?lang=" + lang;

        jsonUrlField = jsonDir + "field/field" + customerId + ".json";
        jsonUrlBattle = jsonDir + "battle/battle" + customerId + ".json";

        // Worked sizes: a displayWidth of 720 gives tipSize 90, a 720 by 900 view and a 1800 pixel
        // area in screen units.
        tipSize = displayWidth / 8;
        mapSize = tipSize * 20;
        canvasWidth = tipSize * 8;
        canvasHeight = tipSize * 10;

        charLeft = tipSize * 4;
        charTop = tipSize * 5;
        charLeftMax = canvasWidth - tipSize;
        charTopMax = canvasHeight - tipSize;

        // For the 720 example pxScale is 420 / 900, about 0.467, so view pixel 450 lands on image
        // pixel 210, the start of tile row 5.
        pxScale = (float)420 / canvasHeight;

        // Widths under 720 use smaller steps, widths of 1080 or more larger steps with a 1 ms loop
        // delay; widths in between keep the static defaults.
        if (displayWidth < 720) {
            charMovePx = 3;
            canvasMovePx = 2;
            handlerInterval = 9;
        } else if (displayWidth >= 1080) {
            charMovePx = 7;
            canvasMovePx = 2;
            handlerInterval = 1;
        }

        // Each collision test samples two points this far in from the sprite's corners, 6 * 4 = 24
        // pixels by default, so touching an obstacle with only the edge of the sprite does not
        // stop it.
        hitSize = charMovePx * 4;

        dst = new Rect(0, 0, canvasWidth, canvasHeight);

        // Language 0 shows the date year first; every other language shows it month first.
        String format;
        if (configLang == 0) {
            format = "yyyy/MM/dd";
        } else {
            format = "MM/dd/yyyy";
        }

        String fieldDate = (String)DateFormat.format(format, Calendar.getInstance());
        textViewFieldDate.setText(fieldDate);
        textViewFieldTime.setText("TIME:" + alltime);

        // initArray reads string resources, so it must run after resources is set.
        initArray();

        gestureDetector = new GestureDetector(this, this);

        // Two 250 ms fades that startBattle alternates to flash the effect layer.
        battleAlphaStart = new AlphaAnimation(0.0f, 0.8f);
        battleAlphaStart.setDuration(250);
        battleAlphaEnd = new AlphaAnimation(0.8f, 0.0f);
        battleAlphaEnd.setDuration(250);

        // classicCheck chooses between the two UI variants that the result dialog returns to,
        // combined with the tutorial flag.
        SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
        boolean bgmCheck = pref.getBoolean("bgmCheck", true);
        boolean seCheck = pref.getBoolean("seCheck", true);
        boolean voiceCheck = pref.getBoolean("voiceCheck", true);
        boolean classicCheck = pref.getBoolean("classicCheck", false);

        sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
        sound.loadSe(R.raw.se11);
        sound.loadSe(R.raw.se13);
        sound.loadSe(R.raw.se16);
        sound.loadSe(R.raw.se108);

        if (tutorial) {
            if (classicCheck) {
                className = UI1TutorialActivity.class;
            } else {
                className = UI2TutorialActivity.class;
            }
        } else {
            if (classicCheck) {
                className = UI1MainActivity.class;
            } else {
                className = UI2MainActivity.class;
            }
        }

        // Nothing is drawn until this chain reaches setMainView.
        loadJsonField();
    }

    public void loadJsonField() {
        new loadJsonFieldAsync().execute();
    }

    /**
     * Downloads the field settings; on failure it pauses on the background thread and
     * onPostExecute starts a new task, so it keeps retrying with no limit until a response
     * arrives.
     */
    class loadJsonFieldAsync extends AsyncTask<Object, Object, String> {

        @Override
        protected String doInBackground(Object... params) {
            String jsonData = Util.sendRequest(jsonUrlField);
            if (jsonData == null) {
                Util.pauseBeforeRetry();
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(String jsonData) {
            if (jsonData == null) {
                loadJsonField();
            } else {
                // Parsing must come first: char_num chooses the sprite sheet and weather drives
                // the filter in loadJsonFieldPost.
                parseJsonField(jsonData);
                loadJsonFieldPost();
            }
        }
    }

    /**
     * The settings object is a JSON string stored under "content", so it is parsed a second time.
     * A missing key throws and skips the remaining assignments, leaving earlier values applied and
     * later ones at their defaults.
     */
    public void parseJsonField(String jsonData) {
        try {
            JSONObject jsonObject1 = new JSONObject(jsonData);
            JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("content"));

            weather = jsonObject2.getInt("weather");
            battle_max = jsonObject2.getInt("battle_max");
            enemy_percent = jsonObject2.getInt("enemy_percent");
            timelose = jsonObject2.getInt("timelose");
            alltime = jsonObject2.getInt("alltime");
            world = jsonObject2.getInt("world");
            area_max = jsonObject2.getInt("area_max");
            treasure_max = jsonObject2.getInt("treasure_max");
            treasure_percent = jsonObject2.getInt("treasure_percent");
            occupation_no = jsonObject2.getInt("occupation_no");
            exp_max = jsonObject2.getInt("exp_max");
            gameId = jsonObject2.getInt("game_id");
            itemsPercent[0] = jsonObject2.getInt("pitem1");
            itemsPercent[1] = jsonObject2.getInt("pitem2");
            itemsPercent[2] = jsonObject2.getInt("pitem3");
            itemsPercent[3] = jsonObject2.getInt("pitem4");
            itemsPercent[4] = jsonObject2.getInt("pitem5");
            itemsPercent[5] = jsonObject2.getInt("pitem6");
            itemsPercent[6] = jsonObject2.getInt("pmimic");
            char_num = jsonObject2.getString("char_num");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * treasureBitmap must be decoded before loadJsonMap, because parseJsonMap draws the chests
     * with it.
     */
    public void loadJsonFieldPost() {
        charBitmap = BitmapFactory.decodeResource(getResources(), getGameCharRes(char_num));
        treasureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.game_treasure);

        setFilter();
        loadJsonMap();
    }

    /**
     * Shows the spinner and runs changeArea off the main thread; used for the first area and for
     * every confirmed area change.
     */
    public void loadJsonMap() {
        loading.start();
        findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);

        new loadJsonMapAsync().execute();
    }

    /**
     * onPostExecute runs whether or not changeArea found a usable area within its ten attempts.
     */
    private class loadJsonMapAsync extends AsyncTask<Object, Object, String> {

        @Override
        protected String doInBackground(Object... params) {
            changeArea();
            return null;
        }

        @Override
        protected void onPostExecute(String jsonData) {
            loadJsonMapPost();
        }
    }

    /**
     * The first completion creates the view, whose surfaceCreated starts the idle loop; later
     * completions restart the loop and clear moveLock through changeAreaPost.
     */
    public void loadJsonMapPost() {
        if (mainView == null) {
            setMainView();
        } else {
            changeAreaPost();
        }

        loading.stop();
        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Stops every message chain before dropping references; rain messages are only queued when
     * weather is 2.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mainView != null) {
            mainView.stopHandler();
            mainView.setOnTouchListener(null);
            mainView = null;
        }

        if (timeHandler != null) {
            timeHandler.removeMessages(1);
            if (weather == 2) {
                rainHandler.removeMessages(0);
            }
            timeHandler = null;
        }

        if (sound != null) {
            sound.stopBgm();
            sound.finish();
            sound = null;
        }

        if (imageViewFieldFilter != null) {
            imageViewFieldFilter.setImageDrawable(null);
            imageViewFieldFilter = null;
        }

        gestureDetector = null;
        linearLayoutFieldEffect = null;
        textViewFieldTime = null;
        textViewFieldCoins = null;
        textViewFieldWeather = null;
        baseBitmap = null;
        charBitmap = null;
        fgBitmap = null;
        treasureBitmap = null;
        layerBitmap = null;
        layerCanvas = null;
        loading = null;
        context = null;
        resources = null;

        System.runFinalization();
        System.gc();
    }

    /**
     * Receives the battle outcome: result 1 adds the reward and counts the defeated enemy, result
     * 2 charges the time penalty, and any other value only runs the common steps below.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.i("Field.java", "onNewIntent");

        sound.startBgm(9, 1.0f);

        int result = intent.getIntExtra("result", 0);

        if (result == 1) {  // 勝利
            // A chest battle is counted under the chest's item name rather than the name sent
            // back.
            allExp += intent.getIntExtra("exp", 0);

            String enemyName;
            if (mimic == 1) {
                enemyName = resources.getString(R.string.field_item_name7);
            } else {
                enemyName = intent.getStringExtra("enemy_name");
            }

            int num = 1;
            if (enemies.containsKey(enemyName)) {
                num = enemies.get(enemyName) + 1;
            }
            enemies.put(enemyName, num);
        } else if (result == 2) {  // 敗北
            // The penalty never ends the run directly: with 20 seconds left and timelose 30 the
            // time becomes 1 and the next countdown tick ends it, while 50 seconds become 20.
            if (alltime < timelose) {
                alltime = 1;
            } else {
                alltime -= timelose;
            }

            textViewFieldTime.setText("TIME:" + alltime);
        }

        // Sent after every battle, whatever the result.
        rewriteJson();

        // Clearing the flags lets movement resume; rain is restarted because delayStartBattle
        // removed its messages.
        mimic = 0;
        moveLock = 0;

        if (weather == 2) {
            rainHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns before the superclass sees it; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen for anything other than a battle ends the run; onResume clears the flag
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        sound.stopBgm();

        if (!startBattle) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        sound.startBgm(9, 1.0f);
        startBattle = false;
    }

    /**
     * Attaching the view triggers surfaceCreated, which starts the idle draw loop; the control
     * area is padded to sit 15 pixels below the view.
     */
    public void setMainView() {
        mainView = new MainView(getApplication());

        LinearLayout linearLayoutFieldMain = (LinearLayout)findViewById(R.id.linearLayoutFieldMain);
        linearLayoutFieldMain.addView(mainView, new LinearLayout.LayoutParams(canvasWidth, canvasHeight));
        mainView.setOnTouchListener(this);

        LinearLayout linearLayoutFieldCtrl = (LinearLayout)findViewById(R.id.linearLayoutFieldCtrl);
        linearLayoutFieldCtrl.setPadding(0, canvasHeight + 15, 0, 0);
    }

    /**
     * Sets the weather label and the overlay from the local hour (0 to 23) and the weather code.
     */
    @SuppressLint({"SimpleDateFormat", "NewApi"})
    public  void setFilter() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(canvasWidth, canvasHeight);
        imageViewFieldFilter.setLayoutParams(params);

        String timeString = "";
        String weatherString = "";
        int color = 0;
        int image = 0;

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("H");
        int time = Integer.parseInt(sdf.format(date));

        // Hours 6 to 10 use field_time1, 11 to 15 field_time2, 16 to 18 field_time3 with a
        // translucent tint, and every other hour field_time4 with a darker translucent tint; only
        // the last two set a color.
        if (time >= 6 && time < 11) {
            timeString = resources.getString(R.string.field_time1);
        } else if (time >= 11 && time < 16) {
            timeString = resources.getString(R.string.field_time2);
        } else if (time >= 16 && time < 19) {
            timeString = resources.getString(R.string.field_time3);
            color = 0x66ffaa00;
        } else {
            timeString = resources.getString(R.string.field_time4);
            color = 0x66000066;
        }

        // Weather 1 shows the cloud image, weather 2 the rain image plus its animation; any other
        // code leaves the label part empty and adds no image.
        if (weather == 0) {
            weatherString = resources.getString(R.string.field_weather1);
        } else if (weather == 1) {
            weatherString = resources.getString(R.string.field_weather2);
            image = R.drawable.field_cloud;
        } else if (weather == 2) {
            weatherString = resources.getString(R.string.field_weather3);
            image = R.drawable.field_rain1;
        }

        // Only language 0 shows the time of day next to the weather.
        if (configLang == 0) {
            textViewFieldWeather.setText(timeString + " - " + weatherString);
        } else {
            textViewFieldWeather.setText(weatherString);
        }

        // The tint fills the overlay's background; when an image is also shown the same color is
        // applied to it as a filter.
        if (color != 0) {
            imageViewFieldFilter.setBackgroundColor(color);
        }

        if (image != 0) {
            if (weather == 2) {
                rainHandler.sendEmptyMessage(0);
            }

            if (color != 0) {
                imageViewFieldFilter.setColorFilter(color);
            }

            imageViewFieldFilter.setImageResource(image);
            imageViewFieldFilter.setAlpha(0.9f);
        }
    }

    /**
     * Clears the item counters and loads the seven item names in index order.
     */
    public void initArray() {
        for (int i = 0; i < 7; i++) {
            items[i] = 0;
        }

        itemsName[0] = resources.getString(R.string.field_item_name1);
        itemsName[1] = resources.getString(R.string.field_item_name2);
        itemsName[2] = resources.getString(R.string.field_item_name3);
        itemsName[3] = resources.getString(R.string.field_item_name4);
        itemsName[4] = resources.getString(R.string.field_item_name5);
        itemsName[5] = resources.getString(R.string.field_item_name6);
        itemsName[6] = resources.getString(R.string.field_item_name7);
    }

    /**
     * Maps codes "1-1" to "23-2" to their sprite sheets; any other string falls back to the 1-1
     * sheet, and a null code throws.
     */
    public int getGameCharRes(String char_num) {
        int res = R.drawable.game_char_1_1;

        if (char_num.equals("1-1")){
            res = R.drawable.game_char_1_1;
        } else if (char_num.equals("1-2")){
            res = R.drawable.game_char_1_2;
        } else if (char_num.equals("2-1")){
            res = R.drawable.game_char_2_1;
        } else if (char_num.equals("2-2")){
            res = R.drawable.game_char_2_2;
        } else if (char_num.equals("3-1")){
            res = R.drawable.game_char_3_1;
        } else if (char_num.equals("3-2")){
            res = R.drawable.game_char_3_2;
        } else if (char_num.equals("4-1")){
            res = R.drawable.game_char_4_1;
        } else if (char_num.equals("4-2")){
            res = R.drawable.game_char_4_2;
        } else if (char_num.equals("5-1")){
            res = R.drawable.game_char_5_1;
        } else if (char_num.equals("5-2")){
            res = R.drawable.game_char_5_2;

        } else if (char_num.equals("6-1")){
            res = R.drawable.game_char_6_1;
        } else if (char_num.equals("6-2")){
            res = R.drawable.game_char_6_2;
        } else if (char_num.equals("7-1")){
            res = R.drawable.game_char_7_1;
        } else if (char_num.equals("7-2")){
            res = R.drawable.game_char_7_2;
        } else if (char_num.equals("8-1")){
            res = R.drawable.game_char_8_1;
        } else if (char_num.equals("8-2")){
            res = R.drawable.game_char_8_2;
        } else if (char_num.equals("9-1")){
            res = R.drawable.game_char_9_1;
        } else if (char_num.equals("9-2")){
            res = R.drawable.game_char_9_2;
        } else if (char_num.equals("10-1")){
            res = R.drawable.game_char_10_1;
        } else if (char_num.equals("10-2")){
            res = R.drawable.game_char_10_2;

        } else if (char_num.equals("11-1")){
            res = R.drawable.game_char_11_1;
        } else if (char_num.equals("11-2")){
            res = R.drawable.game_char_11_2;
        } else if (char_num.equals("12-1")){
            res = R.drawable.game_char_12_1;
        } else if (char_num.equals("12-2")){
            res = R.drawable.game_char_12_2;
        } else if (char_num.equals("13-1")){
            res = R.drawable.game_char_13_1;
        } else if (char_num.equals("13-2")){
            res = R.drawable.game_char_13_2;
        } else if (char_num.equals("14-1")){
            res = R.drawable.game_char_14_1;
        } else if (char_num.equals("14-2")){
            res = R.drawable.game_char_14_2;
        } else if (char_num.equals("15-1")){
            res = R.drawable.game_char_15_1;
        } else if (char_num.equals("15-2")){
            res = R.drawable.game_char_15_2;

        } else if (char_num.equals("16-1")){
            res = R.drawable.game_char_16_1;
        } else if (char_num.equals("16-2")){
            res = R.drawable.game_char_16_2;
        } else if (char_num.equals("17-1")){
            res = R.drawable.game_char_17_1;
        } else if (char_num.equals("17-2")){
            res = R.drawable.game_char_17_2;
        } else if (char_num.equals("18-1")){
            res = R.drawable.game_char_18_1;
        } else if (char_num.equals("18-2")){
            res = R.drawable.game_char_18_2;
        } else if (char_num.equals("19-1")){
            res = R.drawable.game_char_19_1;
        } else if (char_num.equals("19-2")){
            res = R.drawable.game_char_19_2;
        } else if (char_num.equals("20-1")){
            res = R.drawable.game_char_20_1;
        } else if (char_num.equals("20-2")){
            res = R.drawable.game_char_20_2;

        } else if (char_num.equals("21-1")){
            res = R.drawable.game_char_21_1;
        } else if (char_num.equals("21-2")){
            res = R.drawable.game_char_21_2;
        } else if (char_num.equals("22-1")){
            res = R.drawable.game_char_22_1;
        } else if (char_num.equals("22-2")){
            res = R.drawable.game_char_22_2;
        } else if (char_num.equals("23-1")){
            res = R.drawable.game_char_23_1;
        } else if (char_num.equals("23-2")){
            res = R.drawable.game_char_23_2;
        }

        return res;
    }

    /**
     * Runs on the background thread and makes up to ten attempts to load a new area; an attempt
     * that picks the current area, cannot fetch its collision data after one retry, or finds no
     * entry tile still uses one of the ten.
     */
    public void changeArea() {
        Random mRand = new Random(System.currentTimeMillis());

        for (int i = 0; i < 10; i++) {
            // nextInt(area_max) returns 0 to area_max - 1, so area_max 10 gives areas 1 to 10;
            // area_max must be above zero.
            int mapArea_ = mRand.nextInt(area_max) + 1;

            //新しいエリアではなければ再選択
            if (mapArea_ == mapArea) {
                continue;
            }

            String jsonUrl = "http://field-game.example/member/html5/field2/data/map" + world + "/" + mapArea_ + "/collider.json";
            String responseString = Util.sendRequest(jsonUrl);

            if (responseString == null) {
                responseString = Util.sendRequest(jsonUrl);
            }

            if (responseString == null) {
                continue;
            }

            // Every attempt that gets this far has already replaced matrix and the layer, even
            // when it returns false.
            boolean flag = parseJsonMap(responseString);

            if (flag) {
                mapArea = mapArea_;

                // Images are fetched only for an accepted area; getBitmap hands back the current
                // bitmap on a download error, so the identity checks keep that bitmap from being
                // recycled while still in use.
                Bitmap newBase = getBitmap(world, mapArea, "base.png");
                Bitmap newFg = getBitmap(world, mapArea, "fg.png");

                if (baseBitmap != null && baseBitmap != newBase) {
                    baseBitmap.recycle();
                }

                if (fgBitmap != null && fgBitmap != newFg) {
                    fgBitmap.recycle();
                }

                baseBitmap = newBase;
                fgBitmap = newFg;

                // The foreground is painted over the chests parseJsonMap just drew, so layerBitmap
                // ends up as chests under foreground.
                if (layerCanvas != null && fgBitmap != null) {
                    layerCanvas.drawBitmap(fgBitmap, 0, 0, null);
                }

                break;
            }
        }
    }

    /**
     * Downloads one image of an area; on an IOException it returns the current base or foreground
     * bitmap so the view keeps the old picture, which is null before the first area.
     */
    public Bitmap getBitmap(int mapType, int mapArea, String file) {
        String urlString = "http://field-game.example/member/html5/field2/images/map" + mapType + "/" + mapArea + "/" + file;
        Bitmap bitmap;

        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);

        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;

            if (file.equals("base.png")) {
                bitmap = baseBitmap;
            } else if (file.equals("fg.png")) {
                bitmap = fgBitmap;
            }
        }

        return bitmap;
    }

    /**
     * Expects 20 arrays of 20 ints. Returns true once a tile matches the entry direction: code 5
     * on first load, 3 when entered moving up, 2 moving down, 7 moving left, 6 moving right. For
     * up and down only the column comes from that tile, and for left and right only the row; the
     * other axis was staged by the move method.
     */
    public boolean parseJsonMap(String jsonData) {
        boolean flag = false;

        matrix = new int[20][20];

        Random mRand = new Random(System.currentTimeMillis());

        // treasureIndex is 1 to 99, so treasure_percent 30 places chests on 30 of the 99 outcomes.
        int treasureIndex = mRand.nextInt(99) + 1;
        boolean treasure;
        if (treasureIndex <= treasure_percent) {
            treasure = true;
        } else {
            treasure = false;
        }

        // The count starts at 0 to treasure_max - 1 and chests are placed until it reaches
        // treasure_max; with treasure_max 3 and a start of 2 only one chest appears. treasure_max
        // must be above zero.
        int treasureCount = mRand.nextInt(treasure_max);

        // The previous overlay is recycled before a new one is made for this parse.
        if (layerBitmap != null) {
            layerBitmap.recycle();
            layerBitmap = null;
            layerCanvas = null;
        }

        // Image-pixel size, matching the base image so both share the same source rectangle in
        // move.
        layerBitmap = Bitmap.createBitmap(mapSizePx, mapSizePx, Bitmap.Config.ARGB_4444);
        layerCanvas = new Canvas(layerBitmap);

        // Shuffled row and column orders make the cap choose different code 8 tiles each time;
        // tiles over the cap are set to 0 and act as open ground.
        final ArrayList<Integer> yList = new ArrayList<Integer>();
        final ArrayList<Integer> xList = new ArrayList<Integer>();

        for (int i = 0; i < 20; i++) {
            yList.add(i);
            xList.add(i);
        }

        Collections.shuffle(yList);
        Collections.shuffle(xList);

        try {
            JSONArray jsonArray1 = new JSONArray(jsonData);

            for (Integer y : yList) {
                JSONArray jsonArray2 = jsonArray1.getJSONArray(y);

                for (Integer x : xList) {
                    matrix[y][x] = jsonArray2.getInt(x);

                    // Closed chest frame drawn at the tile's image position.
                    if (matrix[y][x] == 8) {
                        if (treasure && treasureCount != treasure_max) {
                            Rect treasureDst = new Rect(x * tipSizePx, y * tipSizePx, (x + 1) * tipSizePx, (y + 1) * tipSizePx);
                            layerCanvas.drawBitmap(treasureBitmap, treasureSrc1, treasureDst, null);

                            treasureCount++;
                        } else {
                            matrix[y][x] = 0;
                        }
                    } else if (changeAreaDirection == 0 && matrix[y][x] == 5) {
                        getStartPointY(y);
                        getStartPointX(x);
                        flag = true;
                    } else if ((changeAreaDirection == 1 && matrix[y][x] == 3) || (changeAreaDirection == 2 && matrix[y][x] == 2)) {
                        getStartPointX(x);
                        flag = true;
                    } else if ((changeAreaDirection == 3 && matrix[y][x] == 7) || (changeAreaDirection == 4 && matrix[y][x] == 6)) {
                        getStartPointY(y);
                        flag = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Places the window and sprite so row y is visible: rows 0 to 4 keep the window at the top
     * with the sprite on row y; rows 16 to 19 pin the window at 420, the bottom, with the sprite
     * on window row y - 10 (row 17 gives row 7); other rows put y - 5 at the window top and leave
     * charTop as it was.
     */
    public void getStartPointY(int y) {
        if (y <= 4) {
            canvasTop = 0;
            charTop = tipSize * y;
        } else if (y >= 16) {
            int cy = y - 15;
            canvasTop = (y - 5 - cy) * tipSizePx;
            charTop = tipSize * (5 + cy);
        } else {
            canvasTop = (y - 5) * tipSizePx;
        }
    }

    /**
     * Same for columns: 0 to 3 keep the window at the left with the sprite on column x; 17 to 19
     * pin the window at 504 with the sprite on window column x - 12 (column 18 gives 6); other
     * columns put x - 4 at the window's left edge and leave charLeft unchanged.
     */
    public void getStartPointX(int x) {
        if (x <= 3) {
            canvasLeft = 0;
            charLeft = tipSize * x;
        } else if (x >= 17) {
            int cx = x - 16;
            canvasLeft = (x - 4 - cx) * tipSizePx;
            charLeft = tipSize * (4 + cx);
        } else {
            canvasLeft = (x - 4) * tipSizePx;
        }
    }

    /**
     * Each move handler replaces the running loop message with its direction code (1 up, 2 down, 3
     * left, 4 right); the first move after a stop also starts the one-second countdown, and
     * timeState keeps a second chain from starting.
     */
    public void moveUpClick(View v) {
        if (moveLock != 1) {
            mainView.stopHandler();
            mainView.moveHandler.sendEmptyMessage(1);

            if (timeState == 0) {
                timeHandler.sendEmptyMessage(1);
                timeState = 1;
            }
        }
    }

    /**
     * Direction code 2; same lock and countdown rules as moveUpClick.
     */
    public void moveDownClick(View v) {
        if (moveLock != 1) {
            mainView.stopHandler();
            mainView.moveHandler.sendEmptyMessage(2);

            if (timeState == 0) {
                timeHandler.sendEmptyMessage(1);
                timeState = 1;
            }
        }
    }

    /**
     * Direction code 3; same lock and countdown rules as moveUpClick.
     */
    public void moveLeftClick(View v) {
        if (moveLock != 1) {
            mainView.stopHandler();
            mainView.moveHandler.sendEmptyMessage(3);

            if (timeState == 0) {
                timeHandler.sendEmptyMessage(1);
                timeState = 1;
            }
        }
    }

    /**
     * Direction code 4; same lock and countdown rules as moveUpClick.
     */
    public void moveRightClick(View v) {
        if (moveLock != 1) {
            mainView.stopHandler();
            mainView.moveHandler.sendEmptyMessage(4);

            if (timeState == 0) {
                timeHandler.sendEmptyMessage(1);
                timeState = 1;
            }
        }
    }

    /**
     * v is null when called from code (tap, chest, encounter), so only the on-screen button plays
     * the click. Switches the loop to idle redraws and pauses the countdown.
     */
    public void moveStopClick(View v) {
        if (v != null) {
            sound.startSe(R.raw.se11, 0.3f);
        }

        mainView.stopHandler();
        mainView.moveHandler.sendEmptyMessage(0);
        timeHandler.removeMessages(1);
        timeState = 0;
    }

    /**
     * Used for obstacles: the sprite stops but the countdown keeps running.
     */
    public void moveStop() {
        mainView.stopHandler();
        mainView.moveHandler.sendEmptyMessage(0);
    }

    /**
     * Freezes movement and the countdown and asks whether to change area; the dismiss sound plays
     * after either button.
     */
    public void changeAreaCheck() {
        flagSe = false;
        moveLock = 1;

        mainView.stopHandler();

        timeHandler.removeMessages(1);
        timeState = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle("")
        .setMessage(resources.getString(R.string.field_alert1))
        .setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The staged position must be in place before loadJsonMap, because parseJsonMap
                // only overwrites the entry axis.
                changeAreaDirection = changeAreaDirection2;
                charTop = charTop2;
                charLeft = charLeft2;
                canvasTop = canvasTop2;
                canvasLeft = canvasLeft2;
                loadJsonMap();
            }
        })
        .setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeAreaPost();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                sound.startSe(R.raw.se11, 0.3f);
            }
        });
        alertDialog.show();
    }

    /**
     * Resumes after an area dialog or load: bump sound on, idle loop restarted, move handlers
     * unlocked.
     */
    public void changeAreaPost() {
        flagSe = true;
        mainView.moveHandler.sendEmptyMessage(0);
        moveLock = 0;
    }

    /**
     * Asks whether to end the run; yes reports and shows the summary. Dismissing restarts the idle
     * loop and clears moveLock after either button.
     */
    public void closeFieldClick(View v) {
        moveLock = 1;

        sound.startSe(R.raw.se11, 0.3f);
        mainView.stopHandler();
        timeHandler.removeMessages(1);
        timeState = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle("")
        .setMessage(resources.getString(R.string.field_alert2))
        .setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult();
                showResultMessage1();
            }
        })
        .setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                sound.startSe(R.raw.se11, 0.3f);
                mainView.moveHandler.sendEmptyMessage(0);
                moveLock = 0;
            }
        });
        alertDialog.show();
    }

    /**
     * Locks movement and mutes the bump sound while the chest message is open; dismissing unlocks
     * and, for a mimic chest, starts the battle.
     */
    @SuppressLint("NewApi")
    public void showTreasureMessage(String message) {
        flagSe = false;
        moveLock = 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle("")
        .setMessage(message)
        .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                flagSe = true;
                sound.startSe(R.raw.se11, 0.3f);
                moveLock = 0;
                if (mimic == 1) {
                    startBattle();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Lists the counts of items 0 to 4 only; dismissing chains to the second dialog.
     */
    @SuppressLint("NewApi")
    public void showResultMessage1() {
        moveLock = 1;

        mainView.stopHandler();
        timeHandler.removeMessages(1);

        String message = "";
        for (int i = 0; i < 5; i++) {
            message += itemsName[i] + " \u00d7 " + items[i] + "\n";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(resources.getString(R.string.field_alert3))
        .setMessage(message)
        .setPositiveButton(resources.getString(R.string.field_go_next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                sound.startSe(R.raw.se11, 0.3f);
                showResultMessage2();
            }
        });
        alertDialog.show();
    }

    /**
     * Enemies are listed in HashMap iteration order, which follows no fixed sequence.
     */
    @SuppressLint("NewApi")
    public void showResultMessage2() {
        String message = "";

        if (enemies != null) {
            for (Map.Entry<String, Integer> e : enemies.entrySet()) {
                message += e.getKey() + " \u00d7 " + (String.valueOf(e.getValue())) + "\n";
            }
        }

        // Clamp before display: 1200 earned with exp_max 1000 shows 1000.
        if (allExp > exp_max) {
            allExp = exp_max;
        }

        message += "\n" + resources.getString(R.string.field_get_exp) + "：" + allExp;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(resources.getString(R.string.field_alert4))
        .setMessage(message)
        .setPositiveButton(resources.getString(R.string.buttonFieldClose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Dismissing returns to the chosen main or tutorial activity with the clear page path and
        // ends this activity.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                sound.startSe(R.raw.se11, 0.3f);
                sound.stopBgm();

                Intent intent = new Intent(context, className);
                intent.putExtra("loadUrl", "/member/field3/gameclear.php?api=on&voice=0");
                startActivity(intent);
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the customer id after each battle on a background task; the response is not read.
     */
    public void rewriteJson() {
        new rewriteJsonAsync().execute();
    }

    private class rewriteJsonAsync extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("customerid", customerId);

            Util.sendRequest(jsonUrlRewrite, args);
            return null;
        }
    }

    /**
     * Runs sendRequest off the main thread.
     */
    public void sendResult() {
        new sendResultAsync().execute();
    }

    private class sendResultAsync extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            sendRequest();
            return null;
        }
    }

    /**
     * Packs the run result into one query parameter: each value is masked, XORed with the same
     * key, written as 8 hex digits, and the digits are joined with single letters between fields.
     */
    public void sendRequest() {
        if (allExp > exp_max) {
            allExp = exp_max;
        }

        String requestUrl = "http://field-game.example/api/field_end.php";

        int key = 912345678;

        // Masking with all 32 bits keeps the value as it is; a non-numeric customerId throws
        // NumberFormatException on the background thread.
        int param1 = Integer.parseInt(customerId) & 0xffffffff;
        // occupation_no is shifted into the upper 16 bits before masking.
        int param2 = (occupation_no << 16) & 0x7fff0000;
        int param3 = gameId & 0x000fffff;
        int param4 = allExp & 0x7fffffff;

        int param5 = items[0] & 0x10000fff;
        int param6 = items[1] & 0x20000fff;
        int param7 = items[2] & 0x30000fff;
        int param8 = items[3] & 0x40000fff;
        int param9 = items[4] & 0x50000fff;

        // XOR with the same key a second time gives back each masked value.
        param1 ^= key;
        param2 ^= key;
        param3 ^= key;
        param4 ^= key;

        param5 ^= key;
        param6 ^= key;
        param7 ^= key;
        param8 ^= key;
        param9 ^= key;

        // toHexString prints no leading zeros, so 0x1a becomes "1a" and the loops below pad it to
        // "0000001a"; negative values already print all 8 digits.
        String hex1 = Integer.toHexString(param1);
        String hex2 = Integer.toHexString(param2);
        String hex3 = Integer.toHexString(param3);
        String hex4 = Integer.toHexString(param4);

        String hex5 = Integer.toHexString(param5);
        String hex6 = Integer.toHexString(param6);
        String hex7 = Integer.toHexString(param7);
        String hex8 = Integer.toHexString(param8);
        String hex9 = Integer.toHexString(param9);

        if (hex1.length() < 8) {
            while (hex1.length() < 8) {
                hex1 = "0" + hex1;
            }
        }

        if (hex2.length() < 8) {
            while (hex2.length() < 8) {
                hex2 = "0" + hex2;
            }
        }

        if (hex3.length() < 8) {
            while (hex3.length() < 8) {
                hex3 = "0" + hex3;
            }
        }

        if (hex4.length() < 8) {
            while (hex4.length() < 8) {
                hex4 = "0" + hex4;
            }
        }

        if (hex5.length() < 8) {
            while (hex5.length() < 8) {
                hex5 = "0" + hex5;
            }
        }

        if (hex6.length() < 8) {
            while (hex6.length() < 8) {
                hex6 = "0" + hex6;
            }
        }

        if (hex7.length() < 8) {
            while (hex7.length() < 8) {
                hex7 = "0" + hex7;
            }
        }

        if (hex8.length() < 8) {
            while (hex8.length() < 8) {
                hex8 = "0" + hex8;
            }
        }

        if (hex9.length() < 8) {
            while (hex9.length() < 8) {
                hex9 = "0" + hex9;
            }
        }

        // Nine 8-digit fields each led by one letter give an 81 character parameter.
        String hex = "a" + hex1 + "b" + hex2 + "c" + hex3 + "d" + hex4 + "e" + hex5 + "f" + hex6 + "e" + hex7 + "d" + hex8 + "c" + hex9;

        requestUrl += "?lang=" + lang + "&param=" + hex;
        Util.sendRequest(requestUrl);
    }

    /**
     * SurfaceView that draws the window and runs the move loop on the main thread; all the state
     * it reads and changes belongs to the activity.
     */
    private class MainView extends SurfaceView implements SurfaceHolder.Callback {

        SurfaceHolder surfaceHolder = getHolder();

        public MainView(Context context) {
            super(context);
            surfaceHolder.addCallback(this);
            setFocusable(true);
            requestFocus();
        }

        /**
         * Starts the idle redraw loop once the surface can be drawn on.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("Field.java", "surfaceCreated()");
            mainView.moveHandler.sendEmptyMessage(0);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i("Field.java", "surfaceChanged()");
        }

        /**
         * Stops the loop so no draw is tried on a surface that is gone.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("Field.java", "surfaceDestroyed()");
            stopHandler();
        }

        /**
         * Draws the window: base, then the sprite, then the overlay, so foreground tiles and
         * chests cover the sprite. lockCanvas can return null when the surface is not ready; the
         * draw then throws and the frame is skipped.
         */
        public void move(int left, int top) {
            try {
                Canvas canvas = surfaceHolder.lockCanvas();

                Rect src = new Rect(left, top, left + canvasWidthPx, top + canvasHeightPx);

                if (baseBitmap != null) {
                    canvas.drawBitmap(baseBitmap, src, dst, null);
                }

                canvas.drawBitmap(charBitmap, charSrc, charDst, null);

                if (layerBitmap != null) {
                    canvas.drawBitmap(layerBitmap, src, dst, null);
                }

                surfaceHolder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Converts a probe point in view pixels plus a window origin in image pixels to a grid
         * cell. With pxScale 0.467, canvasLeft 126 and a probe at 360: 126 + 168 = 294, and 294 /
         * 42 gives column 7. Returns false for a chest or obstacle and true for any other code.
         */
        public boolean checkMove(int chL, int chT, int cvL, int cvT) {
            int x, y;

            if (chL == charLeftMax) {
                x = 19;
            } else {
                x = (int)((cvL + chL * pxScale) / tipSizePx);

                if (x >= 20) {
                    x = 19;
                }
            }

            if (chT == charTopMax) {
                y = 19;
            } else {
                y = (int)((cvT + chT * pxScale) / tipSizePx);

                if (y >= 20) {
                    y = 19;
                }
            }

            boolean z;

            // The chest is opened on the overlay and the foreground repainted over it; setting the
            // cell to 1 makes it an obstacle so it cannot be opened twice.
            if (matrix[y][x] == 8) {
                //宝箱
                moveStopClick(null);

                Rect treasureDst = new Rect(x * tipSizePx, y * tipSizePx, (x + 1) * tipSizePx, (y + 1) * tipSizePx);
                layerCanvas.drawBitmap(treasureBitmap, treasureSrc2, treasureDst, null);
                layerCanvas.drawBitmap(fgBitmap, 0, 0, null);

                matrix[y][x] = 1;

                // Item 5 only shows its message and item 6 marks a mimic battle; other items are
                // counted, and item 0 also updates the coin label.
                int item = getItem();
                if (item == 5) {
                    showTreasureMessage(resources.getString(R.string.field_treasure_message1));
                } else if (item == 6) {
                    //ミミック
                    mimic = 1;
                    showTreasureMessage(resources.getString(R.string.field_treasure_message2));
                } else {
                    sound.startSe(R.raw.se13, 1.0f);
                    items[item]++;
                    if (item == 0) {
                        textViewFieldCoins.setText(" \u00d7 " + items[0]);
                    }

                    showTreasureMessage(resources.getString(R.string.field_treasure_message3, itemsName[item]));
                }

                z = false;
            } else if (matrix[y][x] == 1) {
                //障害物
                moveStop();

                // Obstacle: moveStop already switched the loop to idle redraws.
                z = false;
            } else {
                z = true;
            }

            return z;
        }

        /**
         * The sheet has 16 frames in three columns, four per direction read left to right: down 0
         * to 3, up 4 to 7, right 8 to 11, left 12 to 15. charMotion 0 matches no case, so that
         * tick keeps the previous frame.
         */
        public void setCharRect() {
            switch (charDirection) {
            case 1:
                switch (charMotion) {
                case 1:
                    charSrc = new Rect(tipSizePx, tipSizePx, tipSizePx * 2, tipSizePx * 2);
                    break;
                case 2:
                    charSrc = new Rect(tipSizePx * 2, tipSizePx, tipSizePx * 3, tipSizePx * 2);
                    break;
                case 3:
                    charSrc = new Rect(0, tipSizePx * 2, tipSizePx, tipSizePx * 3);
                    break;
                case 4:
                    charSrc = new Rect(tipSizePx, tipSizePx * 2, tipSizePx * 2, tipSizePx * 3);
                    break;
                }
                break;
            case 2:
                switch (charMotion) {
                case 1:
                    charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
                    break;
                case 2:
                    charSrc = new Rect(tipSizePx, 0, tipSizePx * 2, tipSizePx);
                    break;
                case 3:
                    charSrc = new Rect(tipSizePx * 2, 0, tipSizePx * 3, tipSizePx);
                    break;
                case 4:
                    charSrc = new Rect(0, tipSizePx, tipSizePx, tipSizePx * 2);
                    break;
                }
                break;
            case 3:
                switch (charMotion) {
                case 1:
                    charSrc = new Rect(0, tipSizePx * 4, tipSizePx, tipSizePx * 5);
                    break;
                case 2:
                    charSrc = new Rect(tipSizePx, tipSizePx * 4, tipSizePx * 2, tipSizePx * 5);
                    break;
                case 3:
                    charSrc = new Rect(tipSizePx * 2, tipSizePx * 4, tipSizePx * 3, tipSizePx * 5);
                    break;
                case 4:
                    charSrc = new Rect(0, tipSizePx * 5, tipSizePx, tipSizePx * 6);
                    break;
                }
                break;
            case 4:
                switch (charMotion) {
                case 1:
                    charSrc = new Rect(tipSizePx * 2, tipSizePx * 2, tipSizePx * 3, tipSizePx * 3);
                    break;
                case 2:
                    charSrc = new Rect(0, tipSizePx * 3, tipSizePx, tipSizePx * 4);
                    break;
                case 3:
                    charSrc = new Rect(tipSizePx, tipSizePx * 3, tipSizePx * 2, tipSizePx * 4);
                    break;
                case 4:
                    charSrc = new Rect(tipSizePx * 2, tipSizePx * 3, tipSizePx * 3, tipSizePx * 4);
                    break;
                }
                break;
            }

            // The 42 pixel frame is scaled to one screen tile at the sprite's view position.
            charDst = new Rect(charLeft, charTop, charLeft + tipSize, charTop + tipSize);
        }

        /**
         * Three cases in order: below the middle row the sprite moves up; otherwise the window
         * scrolls while it can; then the sprite moves up to row 0; past that the edge offers an
         * area change. Each case probes two points along the top edge inset by hitSize, and the
         * position changes only if both are free.
         */
        public boolean moveUp() {
            charDirection = 1;

            // Example with tipSize 90 and step 3: charTop 456 gives 453, which is at least 450, so
            // the sprite itself moves.
            if (charTop - charMovePx >= tipSize * 5) {
                //6~10行目　かつ　表示位置が上に行ける場合
                boolean moveEnabled1 = checkMove(charLeft + hitSize, charTop - charMovePx, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft + tipSize - hitSize, charTop - charMovePx, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charTop -= charMovePx;
                } else {
                    return false;
                }
            } else if (canvasTop - canvasMovePx >= 0) {
                //スクロール行ける
                boolean moveEnabled1 = checkMove(charLeft + hitSize, charTop, canvasLeft, canvasTop - canvasMovePx);
                boolean moveEnabled2 = checkMove(charLeft + tipSize - hitSize, charTop, canvasLeft, canvasTop - canvasMovePx);

                if (moveEnabled1 && moveEnabled2) {
                    canvasTop -= canvasMovePx;
                } else {
                    return false;
                }
            } else if (charTop - charMovePx >= 0) {
                //スクロール行けないけど表示位置は上に行ける場合
                boolean moveEnabled1 = checkMove(charLeft + hitSize, charTop - charMovePx, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft + tipSize - hitSize, charTop - charMovePx, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charTop -= charMovePx;
                } else {
                    return false;
                }
            } else {
                // The new area is entered from its bottom: sprite on the last row in the middle
                // column, window at the bottom, horizontal scroll kept. No change is offered in an
                // area entered moving down; the method then returns true without moving, so the
                // loop keeps redrawing in place.
                if (changeAreaDirection != 2) {
                    changeAreaDirection2 = 1;

                    charTop2 = charTopMax;
                    charLeft2 = tipSize * 4;

                    canvasTop2 = canvasTopMax;
                    canvasLeft2 = canvasLeft;

                    changeAreaCheck();
                    return false;
                }
            }

            return true;
        }

        /**
         * Mirror of moveUp: probes the bottom edge (charTop + tipSize), moves the sprite down to
         * the middle row, then scrolls, then moves it to the last row.
         */
        public boolean moveDown() {
            charDirection = 2;

            if (charTop + charMovePx <= tipSize * 5) {
                //1~5行目　かつ　表示位置が下に行ける場合
                boolean moveEnabled1 = checkMove(charLeft + hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft + tipSize - hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charTop += charMovePx;
                } else {
                    return false;
                }
            } else if (canvasTop + canvasMovePx <= canvasTopMax) {
                //スクロール行ける
                boolean moveEnabled1 = checkMove(charLeft + hitSize, charTop + tipSize, canvasLeft, canvasTop + canvasMovePx);
                boolean moveEnabled2 = checkMove(charLeft + tipSize - hitSize, charTop + tipSize, canvasLeft, canvasTop + canvasMovePx);

                if (moveEnabled1 && moveEnabled2) {
                    canvasTop += canvasMovePx;
                } else {
                    return false;
                }
            } else if (charTop + charMovePx <= charTopMax) {
                //スクロール行けないけど表示位置は下に行ける場合
                boolean moveEnabled1 = checkMove(charLeft + hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft + tipSize - hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charTop += charMovePx;
                } else {
                    return false;
                }
            } else {
                // Entered from the top: sprite on row 0 in the middle column, window at the top;
                // blocked in an area entered moving up.
                if (changeAreaDirection != 1) {
                    changeAreaDirection2 = 2;

                    charTop2 = 0;
                    charLeft2 = tipSize * 4;

                    canvasTop2 = 0;
                    canvasLeft2 = canvasLeft;

                    changeAreaCheck();
                    return false;
                }
            }

            return true;
        }

        /**
         * Mirror of moveUp on the horizontal axis: probes the left edge inset vertically by
         * hitSize, with column 4 as the middle of the window.
         */
        public boolean moveLeft() {
            charDirection = 3;

            if (charLeft - charMovePx >= tipSize * 4) {
                //5~8列目　かつ　表示位置が左に行ける場合
                boolean moveEnabled1 = checkMove(charLeft - charMovePx, charTop + hitSize, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft - charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charLeft -= charMovePx;
                } else {
                    return false;
                }
            } else if (canvasLeft - canvasMovePx >= 0) {
                //スクロール行ける
                boolean moveEnabled1 = checkMove(charLeft, charTop + hitSize, canvasLeft - canvasMovePx, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft, charTop + tipSize - hitSize, canvasLeft - canvasMovePx, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    canvasLeft -= canvasMovePx;
                } else {
                    return false;
                }
            } else if (charLeft - charMovePx >= 0) {
                //スクロール行けないけど表示位置は左に行ける場合
                boolean moveEnabled1 = checkMove(charLeft - charMovePx, charTop + hitSize, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft - charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charLeft -= charMovePx;
                } else {
                    return false;
                }
            } else {
                // Entered from the right edge on the middle row, window at the far right; blocked
                // in an area entered moving right. parseJsonMap then sets the row from the entry
                // tile.
                if (changeAreaDirection != 4) {
                    changeAreaDirection2 = 3;

                    charTop2 = tipSize * 5;
                    charLeft2 = charLeftMax;

                    canvasTop2 = canvasTop;
                    canvasLeft2 = canvasLeftMax;

                    changeAreaCheck();
                    return false;
                }
            }

            return true;
        }

        /**
         * Probes the right edge (charLeft + tipSize); same three-case order as moveLeft.
         */
        public boolean moveRight() {
            charDirection = 4;

            if (charLeft + charMovePx <= tipSize * 4) {
                //1~4列目　かつ　表示位置が右に行ける場合
                boolean moveEnabled1 = checkMove(charLeft + tipSize + charMovePx, charTop + hitSize, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft + tipSize + charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charLeft += charMovePx;
                } else {
                    return false;
                }
            } else if (canvasLeft + canvasMovePx <= canvasLeftMax) {
                //スクロール行ける
                boolean moveEnabled1 = checkMove(charLeft + tipSize, charTop + hitSize, canvasLeft + canvasMovePx, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft + tipSize, charTop + tipSize - hitSize, canvasLeft + canvasMovePx, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    canvasLeft += canvasMovePx;
                } else {
                    return false;
                }
            } else if(charLeft + charMovePx <= charLeftMax) {
                //スクロール行けないけど表示位置は右に行ける場合
                boolean moveEnabled1 = checkMove(charLeft + tipSize + charMovePx, charTop + hitSize, canvasLeft, canvasTop);
                boolean moveEnabled2 = checkMove(charLeft + tipSize + charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);

                if (moveEnabled1 && moveEnabled2) {
                    charLeft += charMovePx;
                } else {
                    return false;
                }
            } else {
                // Entered from the left edge on the middle row, window at the far left; blocked in
                // an area entered moving left.
                if (changeAreaDirection != 3) {
                    changeAreaDirection2 = 4;

                    charTop2 = tipSize * 5;
                    charLeft2 = 0;

                    canvasTop2 = canvasTop;
                    canvasLeft2 = 0;

                    changeAreaCheck();
                    return false;
                }
            }

            return true;
        }

        /**
         * Removes every pending loop message so only one chain runs; each move click calls it
         * before sending its own code.
         */
        public void stopHandler() {
            moveHandler.removeMessages(0);
            moveHandler.removeMessages(1);
            moveHandler.removeMessages(2);
            moveHandler.removeMessages(3);
            moveHandler.removeMessages(4);
        }

        /**
         * One loop tick: advance the animation, maybe roll an encounter, apply the step for the
         * message code, then reschedule the same code after handlerInterval if the step was
         * allowed.
         */
        @SuppressLint("HandlerLeak")
        private Handler moveHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                boolean moveEnabled = true;

                // handlerCount runs 1 to 6 and then 0, so the frame advances once every seven
                // ticks.
                handlerCount++;
                if (handlerCount == 7) {
                    handlerCount = 0;
                } else if (handlerCount == 1) {
                    charMotion++;

                    // Frames go 1, 2, 3, 4, 0 and repeat; the wrap to 0 happens every 35 ticks and
                    // is when the encounter is rolled, only while moving.
                    if (charMotion == 5) {
                        charMotion = 0;

                        if (msg.what != 0) {
                            Random mRand = new Random(System.currentTimeMillis());
                            int r = mRand.nextInt(99) + 1;

                            // r is 1 to 99, so enemy_percent 7 starts a battle on 6 of the 99
                            // values, until battle_max battles have started.
                            if (r < enemy_percent && battle != battle_max) {
                                moveLock = 1;
                                battle++;

                                moveStopClick(null);
                                startBattle();
                                return;
                            }
                        }
                    }
                }

                Message massage = new Message();

                switch (msg.what) {
                case 0:
                    massage.what = 0;
                    break;
                case 1:
                    moveEnabled = moveUp();
                    massage.what = 1;
                    break;
                case 2:
                    moveEnabled = moveDown();
                    massage.what = 2;
                    break;
                case 3:
                    moveEnabled = moveLeft();
                    massage.what = 3;
                    break;
                case 4:
                    moveEnabled = moveRight();
                    massage.what = 4;
                    break;
                }

                // A refused step ends this chain with a bump sound; for chests and obstacles
                // checkMove has already queued an idle message, so redraws continue.
                if (!moveEnabled) {
                    if (flagSe) {
                        sound.startSe(R.raw.se108, 1.0f);
                    }
                } else {
                    setCharRect();
                    move(canvasLeft, canvasTop);
                    sendMessageDelayed(massage, handlerInterval);
                }
            }
        };
    }

    /**
     * Swaps the two rain images every 500 ms until its messages are removed; setFilter and
     * onNewIntent start it, and the battle start and onDestroy stop it.
     */
    @SuppressLint("HandlerLeak")
    private Handler rainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int res;

            if (rainCount == 0) {
                res = R.drawable.field_rain1;
                rainCount = 1;
            } else {
                res = R.drawable.field_rain2;
                rainCount = 0;
            }

            imageViewFieldFilter.setImageResource(res);

            Message massage = new Message();
            massage.what = 0;
            sendMessageDelayed(massage, 500);
        }
    };

    /**
     * Code 1 takes one second off per tick and updates the label; code 0 reschedules without
     * counting. The chain ends the run once the time is at or below zero instead of rescheduling.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message massage = new Message();

            switch (msg.what) {
            case 0:
                massage.what = 0;
                break;
            case 1:
                alltime--;

                textViewFieldTime.setText("TIME:" + alltime);
                massage.what = 1;
                break;
            }

            if (alltime <= 0) {
                sendResult();
                showResultMessage1();
            } else {
                sendMessageDelayed(massage, 1000);
            }
        }
    };

    /**
     * Picks an item by cumulative weights against r in 1 to 99. With weights 40, 20, 10, 10, 5, 5:
     * r 39 gives 0, r 60 gives 2 (not under 60, under 70), and anything from 90 up gives 6, so the
     * seventh weight is whatever the first six leave.
     */
    public int getItem() {
        Random mRand = new Random(System.currentTimeMillis());
        int r = mRand.nextInt(99) + 1;

        int item = 0;
        if (r >= itemsPercent[0]) {
            if (r < itemsPercent[0] + itemsPercent[1]) {
                item = 1;
            } else if (r < itemsPercent[0] + itemsPercent[1] + itemsPercent[2]) {
                item = 2;
            } else if (r < itemsPercent[0] + itemsPercent[1] + itemsPercent[2] + itemsPercent[3]) {
                item = 3;
            } else if (r < itemsPercent[0] + itemsPercent[1] + itemsPercent[2] + itemsPercent[3] + itemsPercent[4]) {
                item = 4;
            } else if (r < itemsPercent[0] + itemsPercent[1] + itemsPercent[2] + itemsPercent[3] + itemsPercent[4] + itemsPercent[5]) {
                item = 5;
            } else {
                item = 6;
            }
        }

        return item;
    }

    /**
     * Fade-in and fade-out steps that startBattle schedules.
     */
    private final Runnable delayEffectStart = new Runnable() {
        @Override
        public void run() {
             linearLayoutFieldEffect.startAnimation(battleAlphaStart);
        }
    };

    private final Runnable delayEffectEnd = new Runnable() {
        @Override
        public void run() {
            linearLayoutFieldEffect.startAnimation(battleAlphaEnd);
        }
    };

    /**
     * Stops the music and rain, hides the effect layer and opens the battle screen; mimic tells it
     * whether the fight came from a chest. This activity stays behind because startBattle keeps
     * onPause from finishing it.
     */
    private final Runnable delayStartBattle = new Runnable() {
        @Override
        public void run() {
            sound.stopBgm();

            if (weather == 2) {
                rainHandler.removeMessages(0);
            }

            linearLayoutFieldEffect.setVisibility(View.GONE);

            Intent intent = new Intent(context, MonsterBattleActivity.class);
            intent.putExtra("configLang", configLang);
            intent.putExtra("displayWidth", displayWidth);
            intent.putExtra("jsonUrl", jsonUrlBattle);
            intent.putExtra("mimic", mimic);
            intent.putExtra("flash", 0);
            intent.putExtra("boss", 0);
            intent.putExtra("game", 2);
            startActivity(intent);
        }
    };

    /**
     * Fades at 0, 250, 500 and 750 ms give two flashes, then the battle opens at 1000 ms.
     */
    public void startBattle() {
        startBattle = true;
        moveLock = 1;
        sound.startSe(R.raw.se16, 1.0f);
        linearLayoutFieldEffect.setVisibility(View.VISIBLE);

        new Handler().postDelayed(delayEffectStart, 0);
        new Handler().postDelayed(delayEffectEnd, 250);
        new Handler().postDelayed(delayEffectStart, 500);
        new Handler().postDelayed(delayEffectEnd, 750);
        new Handler().postDelayed(delayStartBattle, 1000);
    }

    /**
     * Hands every touch on the view to the gesture detector and consumes it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        int x = (int)e.getX();
        int y = (int)e.getY();

        gestureX = x;
        gestureY = y;

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Taps are judged against the sprite: diffX, the horizontal distance outside the sprite,
     * widens the vertical band. With charLeft 360, charTop 450 and tipSize 90, a tap at (200, 400)
     * has diffX 160, is neither above 290 nor below 700, so it moves left; a tap at (400, 400) is
     * inside horizontally and above 450, so it moves up; a tap on the sprite stops.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int x = (int)e.getX();
        int y = (int)e.getY();

        int xType = 0;
        int diffX = 0;

        if (x < charLeft) {
            diffX = charLeft - x;
            xType--;
        } else if (x > charLeft + tipSize) {
            diffX = x - (charLeft + tipSize);
            xType++;
        }

        if (y < charTop - diffX) {
            moveUpClick(null);
        } else if (y > charTop + tipSize + diffX) {
            moveDownClick(null);
        } else if (xType == -1) {
            moveLeftClick(null);
        } else if (xType == 1) {
            moveRightClick(null);
        } else {
            moveStopClick(null);
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * A fling counts once the release is more than 80 pixels from the touch-down point; horizontal
     * movement is checked before vertical.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int x = (int)e2.getX();
        int y = (int)e2.getY();

        if (x < gestureX && gestureX - x > 80) {
            moveLeftClick(null);
        } else if (x > gestureX && x - gestureX > 80) {
            moveRightClick(null);
        } else if (y < gestureY && gestureY - y > 80) {
            moveUpClick(null);
        } else if (y > gestureY && y - gestureY > 80) {
            moveDownClick(null);
        }

        return false;
    }
};
