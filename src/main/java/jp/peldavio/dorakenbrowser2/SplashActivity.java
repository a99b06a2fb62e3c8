/*
 * Runs at app launch: it first downloads any listed video files missing from app storage behind a
 * progress dialog, then records device identifiers in the background, stores the screen size,
 * loads and adjusts the saved settings, and on first run fetches a startup JSON that sets the UI
 * choice and a pr_url. It then either waits one second on a static layout or plays the logo video
 * followed by the opening video, and finally opens the main screen chosen by classicCheck. The
 * started flag lets the skip button, video completion, errors and the timer open that screen only
 * once. Settings written to the config and frame preferences are read later by SceneVideoActivity.
 */
package jp.peldavio.dorakenbrowser2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.peldavio.dorakenbrowser2.util.LocalFiles;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements SurfaceHolder.Callback {

    Context context;
    Resources resources;
    AudioManager am;
    SharedPreferences prefConfig;
    private SurfaceView surfaceView;
    private ProgressDialog dialog;
    private MediaPlayer mediaPlayer = null;
    /**
     * False so that OnCompletionListener fires at the end of each video; a looping player would
     * not complete and the logo-to-opening chain would stall.
     */
    boolean setLooping = false;
    String lang;
    int configLang;
    boolean classicCheck;
    boolean tickerCheck;
    boolean videoCheck;
    boolean voiceCheck;
    boolean bgmCheck;
    boolean seCheck;
    boolean nsCheck;
    boolean waveCheck;
    boolean tapLockCheck;
    boolean mypageBgCheck;
    int musicVolume = 0;
    /**
     * Guard for startPeldavio, which several paths can reach.
     */
    boolean started = false;
    boolean statusTaped = false;
    String video2;
    /**
     * Number of missing files; also the progress dialog's maximum.
     */
    int dlCount = 0;
    ArrayList<String> dlFiles = new ArrayList<String>();
    ArrayList<String> serverFiles = new ArrayList<String>();
    /**
     * Empty until parseJson reads pr_url, so a saveConfig before the JSON arrives stores an empty
     * string.
     */
    String prUrl = "";
    String jsonUrl = "";
    String jsonData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // context must be set before checkList, which returns 0 for a null context and would then
        // skip every download.
        context = getApplicationContext();

        // サーバーのファイルリストと比べてローカルにないものをダウンロード
        dlCount = checkList();
        // With nothing missing, setup continues at once; otherwise ProgressAsync downloads first
        // and calls onCreate2 from onPostExecute on the main thread.
        if (dlCount == 0) {
            onCreate2();
        }
        else {
            // AsyncTask
            new ProgressAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Second half of startup, run on the main thread after the download check.
     */
    public void onCreate2() {

        // デバイス情報を記録するAsync
        saveId();

        // 幅をSharedPreferencesに格納
        int displayWidth = saveFrame();

        // まず設定を取得
        prefConfig = getSharedPreferences("config", 0);
        boolean confExists = prefConfig.getBoolean("confExists", false);
        classicCheck = prefConfig.getBoolean("classicCheck", true);
        tickerCheck = prefConfig.getBoolean("tickerCheck", true);
        videoCheck = prefConfig.getBoolean("videoCheck", true);
        voiceCheck = prefConfig.getBoolean("voiceCheck", true);
        bgmCheck = prefConfig.getBoolean("bgmCheck", true);
        seCheck = prefConfig.getBoolean("seCheck", true);
        nsCheck = prefConfig.getBoolean("nsCheck", true);
        waveCheck = prefConfig.getBoolean("waveCheck", true);
        tapLockCheck = prefConfig.getBoolean("tapLockCheck", false);
        mypageBgCheck = prefConfig.getBoolean("mypageBgCheck", true);
        statusTaped = prefConfig.getBoolean("statusTaped", false);
        // 99 marks a language never chosen.
        configLang = prefConfig.getInt("configLang", 99);
        // 初回時に言語設定
        if (configLang == 99) {
            Locale locale = Locale.getDefault();
            // Only the Japanese locale maps to 0 and "ja"; every other locale, US included, maps
            // to 1 and "en".
            if (locale.equals(Locale.JAPAN)) {
                // 日本語
                configLang = 0;
                lang = "ja";
            } else if (locale.equals(Locale.US)) {
                // 英語
                configLang = 1;
                lang = "en";
            } else {
                // その他の言語
                configLang = 1;
                lang = "en";
            }
        }
        // 英語版はボイスなし、クラシックUIで開始する
        if (configLang != 0) {
            // Non-Japanese users get voice off and the classic UI on every launch, overriding
            // whatever was saved.
            voiceCheck = false;
            classicCheck = true;
            // saveConfig also writes confExists as true, but that flag was already read above, so
            // this first launch still fetches the JSON while later launches skip it.
            saveConfig();
        }

        // Jsonを取得(初回のみ)
        if (!confExists) {
            jsonUrl = "https://app.example/api/start.php?lang=" + lang;
            // The fetch runs in the background and does not hold up the splash; its result is
            // applied through parseJson whenever it arrives.
            loadJson();
        }

        if (!videoCheck) {
            setContentView(R.layout.activity_splash);
            // Without video the static splash shows for 1000 ms before startPeldavio runs.
            new Handler().postDelayed(new StartPeldavio(), 1000);
        } else {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Mutes the music stream when BGM is off; startPeldavio puts the saved level back.
            if (!bgmCheck && musicVolume != 0) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
            setContentView(R.layout.activity_splash_video);
            surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
            // Playback always begins with the logo video; the completion listener switches to the
            // opening video.
            video2 = "video_logo1.mp4";
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // Same 640:960 sizing as the scene screen, e.g. a width of 720 gives a height of 1080.
            int videoHeight = (int) ((double) displayWidth / (double) 640 * (double) 960);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, videoHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(params);
        }
    }

    private int saveFrame() {

        // 画面幅をプリファレンスに保存しておく
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        final Point disSize = new Point();
        disp.getSize(disSize);
        final int displayWidth = disSize.x;
        final int displayHeight = disSize.y;
        final SharedPreferences pref = getSharedPreferences("frame", 0);
        SharedPreferences.Editor editor = pref.edit();
        // SceneVideoActivity reads displayWidth back from these frame preferences to size its
        // video.
        editor.putInt("displayWidth", displayWidth);
        editor.putInt("displayHeight", displayHeight);
        editor.apply();

        return displayWidth;
    }

    private class SaveIdAsync extends AsyncTask<Object, Object, Object> {
        /**
         * Runs on a pool thread because the advertising ID lookup blocks and must not run on the
         * main thread.
         */
        protected Object doInBackground(Object... p) {
            saveIdAsync();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }

    private void saveIdAsync() {

        final String emu = getEmu();
        final String adId = getAdId();
        final String androidId = getAndroidId();
        final String version = getVersionName();

        final SharedPreferences pref = getSharedPreferences("device", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("emu", emu);
        editor.putString("adId", adId);
        editor.putString("androidId", androidId);
        // The advertising ID is stored under three keys: adId, deviceId and serialId.
        editor.putString("deviceId", adId);
        editor.putString("serialId", adId);
        editor.putString("version", version);
        editor.apply();
    }

    private String getEmu() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver only returns the last sticky battery broadcast, without
        // registering anything.
        Intent intent = registerReceiver(null, filter);
        int temperature = 0, voltage = 0;
        if (intent != null) {
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }
        // Returns "1" when no battery broadcast is available or either temperature or voltage
        // reads 0, otherwise "0".
        return (temperature == 0 || voltage == 0) ? "1" : "0";
    }

    private String getAdId() {
        AdvertisingIdClient.Info adInfo = null;
        // Stays empty if Play services are missing, need repair, or an I/O error occurs.
        String adId = "";
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                adId = adInfo.getId();
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return adId;
    }

    private String getAndroidId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Empty string instead of null, so the stored value is always a string.
        return androidId != null ? androidId : "";
    }

    private String getVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private class StartPeldavio implements Runnable {
        public void run() {
            // アプリを開始します
            startPeldavio();
        }
    }

    // スキップ
    public void onClickSkipVideo(View v) {
        // Releases the player first so playback stops before the next screen opens.
        resetMediaPlayer();
        startPeldavio();
    }

    private void startPeldavio() {
        // The first caller wins; later calls from the timer, completion, error or skip do nothing.
        if (!started) {
            started = true;
            if (musicVolume != 0) {
                if (am != null) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                }
            }
            // 起動する画面を選択
            Class c = classicCheck ? UI1MainActivity.class : StartActivity.class;
            Intent intent = new Intent(context, c);
            startActivity(intent);
            finish();
        }
    }

    private void playError() {
        resetMediaPlayer();
        startPeldavio();
    }

    private void saveConfig() {
        // Falls back to opening the config preferences itself when prefConfig has not been set
        // yet.
        SharedPreferences.Editor editor = (prefConfig != null ? prefConfig : getSharedPreferences("config", 0)).edit();
        editor.putBoolean("waveCheck", waveCheck);
        editor.putBoolean("nsCheck", nsCheck);
        editor.putBoolean("seCheck", seCheck);
        editor.putBoolean("bgmCheck", bgmCheck);
        editor.putBoolean("voiceCheck", voiceCheck);
        editor.putBoolean("videoCheck", videoCheck);
        editor.putBoolean("tickerCheck", tickerCheck);
        editor.putBoolean("classicCheck", classicCheck);
        editor.putBoolean("tapLockCheck", tapLockCheck);
        editor.putBoolean("mypageBgCheck", mypageBgCheck);
        editor.putBoolean("statusTaped", statusTaped);
        // Marks the settings as present, which makes the next launch skip the startup JSON
        // request.
        editor.putBoolean("confExists", true);
        editor.putBoolean("deleted", false);
        editor.putString("prUrl", prUrl);
        editor.putInt("configLang", configLang);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        am = null;
        prefConfig = null;
        surfaceView = null;
        dialog = null;
        context = null;
        System.runFinalization();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back returns false without calling the superclass, so the default back handling
                // does not run during the splash.
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // Asyncを別スレッドから呼ぶ
    private void saveId() {
        new SaveIdAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadJson() {
        new LoadJsonAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadJsonAsync extends AsyncTask<Object, Object, Object> {
        protected Object doInBackground(Object... p) {
            jsonData = Util.sendRequest(jsonUrl);
            if (jsonData == null) {
                // The pause happens here on the worker thread, so spacing out retries does not
                // block the UI.
                Util.pauseBeforeRetry();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A failed request is retried half a second later, so an unreachable server keeps
            // being asked until it answers.
            if (jsonData == null) {
                // 取得できなかったので再取得
                loadJson();
            } else {
                parseJson();
            }
        }
    }

    // Jsonを解析する部分
    private void parseJson() {
        try {
            // Throws JSONException if the text is not an object or ui or pr_url is missing; then
            // nothing is saved and the previous classicCheck and prUrl stay.
            JSONObject jsonObject = new JSONObject(jsonData);

            String ui = jsonObject.getString("ui");
            prUrl = jsonObject.getString("pr_url");

            // Non-Japanese users keep the classic UI whatever the server says; for Japanese users
            // ui "1" selects classic and any other value the other UI.
            classicCheck = configLang != 0 ? true : ui.equals("1");

            // コンフィグを記録
            saveConfig();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private int checkList() {
        int i = 0;
        int count = 0;
        HashMap<String, Boolean> hashMap = new HashMap<String, Boolean>();
        // Without a context no local list can be read, so nothing is treated as missing.
        if (context == null) return 0;
        String[] filesList = context.fileList();
        for (String name : filesList) {
            hashMap.put(name, true);
        }

        // サーバーのファイルリストを準備
        initServerFiles();

        // ローカルに存在しないものをカウント
        i = 0;
        int serverFilesSize = serverFiles.size();
        while (i < serverFilesSize) {
            String serverfile = serverFiles.get(i);
            Boolean fileLocal = hashMap.get(serverfile);
            // Names absent from the local file list are queued; e.g. if 15 of the 17 names exist
            // locally, count is 2 and dlFiles holds the other two.
            if (fileLocal == null || !fileLocal) {
                dlFiles.add(serverfile);
                count++;
            }
            i++;
        }

        return count;
    }

    private class ProgressAsync extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            // プログレスダイアログ
            dialog = new ProgressDialog(SplashActivity.this);
            dialog.setMessage(getResources().getString(R.string.downloading));
            // Max equals the number of files, so each finished download advances the bar by one.
            dialog.setMax(dlCount);
            dialog.incrementProgressBy(0);
            dialog.incrementSecondaryProgressBy(0);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected Object doInBackground(Object... p) {
            int i = 0;
            int dlFilesSize = dlFiles.size();
            // Downloads run one at a time in list order; progress is set to the number finished so
            // far, e.g. 3 after the third file.
            while (i < dlFilesSize) {
                String dlFile = dlFiles.get(i);
                LocalFiles.download(context, dlFile);
                dialog.setProgress(i + 1);
                i++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.dismiss();
            // Continues startup only after every queued download has been attempted.
            onCreate2();
        }
    }

    private void initServerFiles() {
        // ダウンロード対象のファイルリスト
        serverFiles = new ArrayList<String>();
        serverFiles.add("video_logo1.mp4");
        serverFiles.add("video_op1.mp4");
        serverFiles.add("video_start_bg1.mp4");
        serverFiles.add("en_video_start_bg1.mp4");
        serverFiles.add("video_mypage_bg.mp4");
        serverFiles.add("video_scene1.mp4");
        serverFiles.add("video_scene2.mp4");
        serverFiles.add("video_scene3.mp4");
        serverFiles.add("video_scene4.mp4");
        serverFiles.add("video_scene5.mp4");
        serverFiles.add("video_scene6.mp4");
        serverFiles.add("video_scene7.mp4");
        serverFiles.add("video_scene8.mp4");
        serverFiles.add("video_scene9.mp4");
        serverFiles.add("video_scene10.mp4");
        serverFiles.add("video_scene11.mp4");
        serverFiles.add("video_scene12.mp4");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            FileDescriptor fd = LocalFiles.readRaw(context, video2);
            if (fd == null) {
                // No local file: skip straight to the next screen.
                startPeldavio();
            } else {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    mediaPlayer.reset();
                }
                // Listeners are attached before prepareAsync, so preparation, completion and
                // errors all reach a handler.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        try {
                            mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed start releases the player and leaves the splash.
                            playError();
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // ロゴ動画の後はオープニング動画を再生
                        if (video2.equals("video_logo1.mp4")) {
                            video2 = "video_op1.mp4";
                            // 強制的にサーフェスを消して再生
                            surfaceView.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.VISIBLE);
                        } else {
                            // After the opening video ends, the main screen opens.
                            startPeldavio();
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        playError();
                        return false;
                    }
                });
                mediaPlayer.setDataSource(fd);
                mediaPlayer.setLooping(setLooping);
                mediaPlayer.setDisplay(holder);
                mediaPlayer.prepareAsync();
            }

        } catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
            e.printStackTrace();
            // Any setup failure, a SecurityException included, ends the splash instead of leaving
            // a blank screen.
            playError();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here is also the middle step of the logo-to-opening switch.
        resetMediaPlayer();
    }

    public void resetMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player never reached a started or
                // prepared state; it is caught so release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
