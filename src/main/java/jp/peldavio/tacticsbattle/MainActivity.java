/*
 * Runs one two-player tactics battle, against another device or the CPU, from connection through
 * result reporting. onCreate reads both players from the launching intent, picks which side acts
 * as host and starts watching connectivity, and the view's size callback then leads to appInit.
 * appInit builds GameMain and starts this object's run loop on its own thread. For a human
 * opponent it also starts a ConnectionHandlerThread, whose result leads to onConnectionDone and
 * the game JSON download; a CPU match downloads the JSON at once. onResult later sends an encoded
 * result to the server on a background thread, and onGameResultSended shows the rewards. Every
 * worker thread and callback checks the shared volatile Exit flag, and only quitGame sets it
 * before tearing things down in a fixed order.
 */
package jp.peldavio.tacticsbattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;

import org.json.JSONObject;

/**
 * Implements Runnable so that the activity itself is the body of the game-loop thread started in
 * appInit; several callbacks arrive on worker threads and hop to the UI thread through mHandler.
 */
public class MainActivity extends Activity implements View.OnClickListener, Runnable {

    /**
     * Set in onCreate and cleared in onDestroy; showToast, appInit and the dialog builders use it,
     * so it must be non-null while any of those can run.
     */
    public static  MainActivity instance = null;
    /**
     * Appended to mStartInfoData as "td:1/207" on every status change.
     */
    public static final int APPVER_VAL = 207;
    public static final int PLATFORM_VAL = 1;
    public static final boolean DebugFlag = false;
    public static final boolean MatchingFlag = true;
    /**
     * Base for the game JSON request built in onCreate (CPU match) or onConnectionDone (human
     * match).
     */
    public static final String SERVER_ROOT = "http://game-server.example/";
    public static final String SERVER_DATA_ROOT = "http://game-server.example/udp/battle/";
    public static final String MAP_DATA_ROOT = "http://game-server.example/udp/battle/data/";
    public static final String MAP_IMG_ROOT = "http://game-server.example/udp/battle/img/map/";
    public static final String CHR_IMG_ROOT = "http://game-server.example/udp/battle/img/chr/";
    /**
     * onResult appends "?param=" and the encoded result fields to this.
     */
    public static final String RESULT_SEND_URI = "http://game-server.example/api/vs_result.php";
    public static final String IP_DATA_URI = "http://game-server.example/udp/get_ip.php";

    /**
     * Status codes are compared numerically, not just for equality: startLoadGameJson proceeds
     * only while the status is below ST_STATUS_LOADING_GAME_JSON, so new codes must keep this
     * ordering.
     */
    public static final int ST_STATUS_INVALID = -1;
    public static final int ST_STATUS_NONE = 0;
    public static final int ST_STATUS_DIRECT_CONNECTING_ENEMY = 1; // 直接つなぎ相手を検索中
    public static final int ST_STATUS_DIRECT_GETTING_ENEMY_IP = 2; // 直接つなぎの相手IP取得した
    public static final int ST_STATUS_DIRECT_CONNECTING_ENEMY_FAIL = 3; // 直接つなぎの相手取得に失敗
    public static final int ST_STATUS_CONNECTING_IPSERVER = 5;
    public static final int ST_STATUS_CONNECTING_ENEMY_RELAY = 6; // リレーサーバで相手を探している
    public static final int ST_STATUS_CONNECTING_ENEMY_RELAY_FAIL = 8; // リレーサーバの相手取得に失敗
    public static final int ST_STATUS_GETTING_ENEMY_INFO = 10; // 相手情報を取得中
    public static final int ST_STATUS_GOT_ENEMY_INFO = 11; // 相手情報を取得完了
    public static final int ST_STATUS_LOADING_GAME_JSON = 20; // マップデータをロード開始
    public static final int ST_STATUS_LOADING_GAME_DATA = 21; // ゲーム用データダウンロード開始
    public static final int ST_STATUS_INITING_GAME = 22; // ゲーム初期化
    public static final int ST_STATUS_INITED_GAME = 23; // ゲーム初期化完了
    public static final int ST_STATUS_WAIT_ENEMTY_INITED = 24; // 相手初期化完了待ち
    public static final int ST_STATUS_START_GAME = 30; // ゲーム開始
    public static final int ST_STATUS_ON_GAME = 31;
    public static final int ST_STATUS_LOST_CONNECTION = 32; // 回線切断
    public static final int ST_STATUS_LOST_MY_CONNECTION = 33; // 自分の回線切断
    public static final int ST_STATUS_LOST_ENEMY_CONNECTION = 34; // 相手の回線切断
    public static final int ST_STATUS_RESULT_SENDING = 40; // 結果送信
    public static final int ST_STATUS_RESULT_DONE = 41; // 結果送信完了

    /**
     * Values matched by the switch in playSE; any other value plays nothing.
     */
    public  static  final int SE_WALK1 = 1;
    public  static  final int SE_WALK2 = 2;
    public  static  final int SE_DAMAGE = 3;
    public  static  final int SE_EXPLOSION = 4;
    public  static  final int SE_SKILL = 5;
    public  static  final int SE_CANNON = 6;
    public  static  final int SE_PITFALL = 7;
    public  static  final int SE_CIRCLE = 8;
    public  static  final int SE_POTION = 9;
    public  static  final int SE_ATTACK = 10;
    public  static  final int SE_WIN = 11;
    public  static  final int SE_LOSE = 12;
    public  static  final int SE_TALK_BUTTON = 13;
    public  static  final int SE_TALKED = 14;

    /**
     * Produced by getConnectedState; onConnectedChanged compares a new value with the one recorded
     * at setup.
     */
    public enum NetworkStatus {
        OFF, MOBILE, WIFI, WIMAX, LTE
    }

    /**
     * Exists only from appInit (human match) until the connection result; every path that drops it
     * calls exit() first and then nulls it.
     */
    private ConnectionHandlerThread mConnectionHandlerThread;

    private Thread mGameJsonGetterThread, mAppMainThread, mGameResultSendThread;

    /**
     * Rebuilt together in setSTStatus and volatile so that other threads reading them through the
     * getters see the latest pair.
     */
    private volatile String mSTStatusData, mStartInfoData;
    /**
     * mGameJsonFileURI stays null for a human match until onConnectionDone builds it; appInit uses
     * a non-null value to recognise a CPU match.
     */
    private String mGameJson, mGameJsonFileURI;

    /**
     * Set once the JSON text is stored; the download thread checks it between blocking steps and
     * stops early once it is true.
     */
    private volatile boolean mGameJsonLoaded;
    /**
     * Set by quitGame to make the result-send thread abandon its read loop.
     */
    public volatile boolean mGameResultSendThreadExit;
    private volatile boolean mGameResultSended, mGameResultSendedSuccess;

    /**
     * -1 for a CPU match, 0 for a direct peer connection, 1 for a relayed one; it is not set until
     * one of those paths runs.
     */
    public int ConnectType;

    /**
     * Shared stop flag; only quitGame sets it, and the game loop, the download thread and the
     * connection callbacks all return early once it is true.
     */
    public volatile boolean Exit;

    /**
     * True for a CPU match, or when this side's player ID is the lower of the two; passed to
     * GameMain.init.
     */
    private boolean mIsServer;

    /**
     * Index 0 is this device's player (its ID tags the status strings) and index 1 the opponent;
     * an opponent ID of 0 is rewritten to -1 to mark a CPU match.
     */
    private List<PlayerInfo> _player_list;

    /**
     * _process100_ms holds the time the last 100 loop iterations took and feeds getPPS;
     * _prev_process100_ms is the timestamp at the end of the previous window.
     */
    private long _process100_ms, _prev_process100_ms;

    /**
     * Configured in onCreate as a white fill with 32-pixel text.
     */
    private Paint _pps_paint;

    private ScreenComponentView _screen;

    private GameMain mGameMain;

    private Handler mHandler;

    private int _process_count;

    /**
     * Milliseconds since the game loop started, refreshed at the top of every iteration.
     */
    private long mProcessMS;

    /**
     * Target loop period in ms, about 30 iterations per second; run uses it to size each sleep.
     */
    private int mProcessSpan = 33;

    /**
     * 0 selects Japanese and 1 English through setLocale; it also chooses the text of the result
     * and error dialogs.
     */
    private int _lang = 0;

    private MediaPlayer mBGMPlayer;
    /**
     * Taken from the application object in onCreate, so it is shared with whatever else holds that
     * object.
     */
    private DatagramSocket _socket;

    // 画面サイズ
    private int mContentsWidth, mContentsHeight;

    // DEBUG用
    private List<String> mDebugInfoList;
    /**
     * updateDebugBitmap draws only when this bitmap is non-null, and then it also needs the
     * canvas, rect and paints below.
     */
    private Bitmap mDebugBitmap;
    private Canvas mDebugCanvas;
    private Rect mDebugBitmapRect;
    private Paint mDebugBGPaint, mDebugTextPaint, mDebugStatusPaint;
    private int mDebugTextFontSize, mDebugStatusFontSize;

    /**
     * Sound IDs returned by SoundPool.load in onResume; they become invalid when onPause releases
     * the pool. mSound_explosion_stream receives the stream ID of whichever effect playSE last
     * started.
     */
    private int mSound_walk1, mSound_walk2, mSound_explosion, mSound_cannon, mSound_explosion_stream;
    private int mSound_damage, mSound_circle, mSound_pitfall, mSound_skill, mSound_potion, mSound_attack, mSound_win, mSound_lose;
    private int mSound_talk_button, mSound_talked;

    /**
     * Rewards parsed from the result response and shown in the rewards dialog.
     */
    private int _result_gold, _result_exp;

    // 状態
    private volatile int mSTStatus;
    /**
     * Non-null once onResult has run; it guards onResult against sending a second result.
     */
    private String mResultSendUri;
    /**
     * Local IP recorded when the peer connection completes; isConnectChanged reports a change
     * whenever the current IP differs from it, and it stays 0 before then.
     */
    private int _start_ip;

    /**
     * Created in onResume and released and nulled in onPause, so it is null while paused; both
     * play methods check for this.
     */
    private SoundPool mSoundPool;
    /**
     * Indexed by item id, with 21 slots for ids 0 to 20; a 0 entry means that item has no sound.
     */
    private int[] item_use_se_list;

    /*
     * 言語系設定。
     */
    public static String setLocale(Context c, int lang) {
        // Any lang value other than 0 or 1 keeps these English defaults and returns "en".
        Locale locale = Locale.US;
        String ret = "en";

        switch (lang) {
            case 0:
                locale = Locale.JAPAN;
                ret = "ja";
                break;
            case 1:
                locale = Locale.US;
                ret = "en";
                break;
        }
        // Both the JVM default and the resource configuration are updated, so that later getString
        // calls, such as the offline dialog in onCreate, return strings for the chosen language.
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;

        c.getResources().updateConfiguration(config, null);
        return ret;
    }

    public int getLang(){
        return _lang;
    }

    public long getCurrentMS(){
        // elapsedRealtime is monotonic and includes deep sleep, so loop timing is not affected by
        // wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    public boolean isGameResultSended(){
        return mGameResultSended;
    }

    public void showToast(final String text) {
        // Posting through mHandler lets any thread call this; mHandler exists only after onCreate
        // gets past the network check.
        mHandler.post(new Runnable(){
            @Override
            public void run(){
                Toast.makeText(instance, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Destroys a GameMain left from an earlier creation of this object before anything else is
        // set up.
        if (mGameMain != null) {
            mGameMain.destroy();
            mGameMain = null;
        }
        instance = this;

        Exit = false;

        ExApplication application = (ExApplication)getApplication();
        _socket = application.getSocket();
        mGameResultSended = false;
        mGameResultSendThreadExit = false;

        mGameJsonLoaded = false;
        // Remains INVALID if onCreate returns early; setSTStatus(NONE) below marks a successful
        // start.
        mSTStatus = MainActivity.ST_STATUS_INVALID;

        // プレイヤー情報取得
        ArrayList<PlayerInfo> pl_list = null;
        int lang = 0;
        _lang = lang;
        Intent intent = getIntent();
        if (intent != null) {
            // At least two user IDs are required and only the first two are used; without them
            // pl_list stays null and the activity finishes.
            int[] userid = intent.getIntArrayExtra("userId");
            if ((userid != null) && (userid.length >= 2)) {
                pl_list = new ArrayList<PlayerInfo>();
                int player_num = 2;
                // These three arrays are indexed for both players with no length check, so the
                // caller must supply at least two entries in each.
                String[] gip_list = intent.getStringArrayExtra("globalIp");
                String[] lip_list = intent.getStringArrayExtra("localIp");
                int[] port_list = intent.getIntArrayExtra("port");
                for (int i = 0; i < player_num; ++i) {
                    final PlayerInfo info = new PlayerInfo();
                    info.ID = userid[i]; // プレイヤーID
                    if (gip_list[i] == null) {
                        info.GlobalIP = null; // プレイヤーグローバルIP
                    } else {
                        info.GlobalIP = new String(gip_list[i]);
                    }
                    if (lip_list[i] == null) {
                        info.LocalIP = null; // プレイヤーローカルIP
                    } else {
                        info.LocalIP = new String(lip_list[i]);
                    }
                    info.Port = port_list[i]; // プレイヤーポート
                    pl_list.add(info);
                }
            }

            // Read even when the player data is missing; the default of 0 selects Japanese.
            lang = intent.getIntExtra("configLang", 0);
            _lang = lang;
        }

        // 情報がない場合は終了
        int ok = 1;
        // Without player data there is nothing to play, so finish() runs and onCreate stops before
        // any view or receiver is created.
        if (pl_list == null) {
            ok = 0;
        } else {
            _player_list = pl_list;
        }
        pl_list = null;
        if (ok == 0) {
            finish();
            return;
        }

        // 自身の言語設定
        setLocale(this, lang);



        // When offline, onCreate returns with only a dialog showing: mHandler, the screen and the
        // connectivity receiver are never created, and the Exit button finishes the activity.
        if (!isConnecting()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // ダイアログの設定
            alertDialogBuilder.setTitle(getString(R.string.start_connect_error_title));      //タイトル設定
            alertDialogBuilder.setMessage(getString(R.string.start_connect_error_text));     //内容(メッセージ)設定

            // OK(肯定的な)ボタンの設定
            alertDialogBuilder.setPositiveButton(getString(R.string.exit_button_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
            );
            // ダイアログの作成と表示
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return;
        }

        mHandler = new Handler();
        // setSTStatus reads _player_list, so it cannot run before the list is stored above.
        setSTStatus(MainActivity.ST_STATUS_NONE);

        // An opponent ID of 0 marks a CPU match, and the JSON URL is built at once; for example
        // players 42 and 0 give "...get_game_json.php?player=42:-1".
        if (_player_list.get(1).ID == 0) {
            // player[1]のIDが0＝コンピュータ
            _player_list.get(1).ID = -1;
            mIsServer = true;
            mGameJsonFileURI = SERVER_ROOT + "udp/battle/get_game_json.php?player=" + _player_list.get(0).ID + ":" + _player_list.get(1).ID;

        } else {
            // 対人戦
            mGameJsonFileURI = null;
            // IDの若い方が親として通信
            if (_player_list.get(0).ID < _player_list.get(1).ID) {
                mIsServer = true;
            }
        }

        // Registers the receiver that onDestroy unregisters.
        setNetworkEvent();

        // 画面生成
        _screen = new ScreenComponentView(this);
        _pps_paint = new Paint();
        _pps_paint.setStyle(Paint.Style.FILL);
        _pps_paint.setARGB(255, 255, 255, 255);
        _pps_paint.setTextSize(32.0f);

        // appInit does not run until the view reports its size through onScreenSizeSetted.
        setContentView(_screen);
    }

    /**
     * 接続状態監視イベント設定
     */
    public void setNetworkEvent() {
        // Records the status at setup as a fixed baseline; later broadcasts are compared with this
        // value, which is never updated afterwards.
        mConnectChanged = false;
        final ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        networkStatus = getConnectedState(ni);

        connectivityActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ConnectivityManager cm2 = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
                final NetworkInfo ni2 = cm2.getActiveNetworkInfo();
                final boolean connected = (ni2 != null && ni2.isConnected());
                // Fires for every connectivity broadcast, including any delivered at registration;
                // onConnectedChanged decides whether the status actually differs.
                onConnectedChanged(connected, getConnectedState(ni2));
            }
        };
        registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private NetworkStatus networkStatus;
    private BroadcastReceiver connectivityActionReceiver;

    /**
     * 現在の通信状態を取得。
     */
    public NetworkStatus getConnectedState(NetworkInfo ni) {
        // Returns OFF for a null or disconnected network and for any type not listed below.
        NetworkStatus nStatus = NetworkStatus.OFF;
        if (ni != null && ni.isConnected()) {
            switch (ni.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                // Any mobile type reports LTE only for the LTE subtype; every other subtype counts
                // as plain MOBILE.
                switch (ni.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    nStatus = NetworkStatus.LTE;
                    break;
                default:
                    nStatus = NetworkStatus.MOBILE;
                    break;
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                nStatus = NetworkStatus.WIFI;
                break;
            case ConnectivityManager.TYPE_WIMAX:
                nStatus = NetworkStatus.WIMAX;
                break;
            }
        }
        return nStatus;
    }

    /**
     * ネットワーク接続状態変更
     */
    private void onConnectedChanged(boolean connected, NetworkStatus status) {
        // Compares with the setup baseline, so leaving Wi-Fi for mobile data sets the flag, and
        // switching back again does not clear it.
        if (!status.equals(networkStatus)) {
            // Changes are ignored while GameMain reports a CPU match; before GameMain exists they
            // are still recorded.
            if (mGameMain != null && mGameMain.isVSCPU()) {
                return; // CPU戦の場合無視
            }
            mConnectChanged = true;
        }
    }

    private volatile boolean mConnectChanged;

    /**
     * 接続状態変更フラグ
     */
    public boolean isConnectChanged() {
        // Reports a change either when the local IP differs from the one taken at connection time
        // or when the connectivity flag was set.
        int nowip = Localhost.getIP();
        if(nowip != _start_ip) {
            return true;
        }
        return mConnectChanged;
    }

    public GameMain getGameMain() {
        return mGameMain;
    }
    public  DatagramSocket getSocket(){
        return _socket;
    }
    /**
     *
     * @param cw 画面横サイズ
     * @param ch 画面縦サイズ
     */
    public void onScreenSizeSetted(final int cw, final int ch) {
        mContentsWidth = cw;
        mContentsHeight = ch;

        // Only the first size report before the game exists, and only while not exiting, schedules
        // appInit, 10 ms later on the UI thread.
        if (mGameMain == null && Exit == false) {
            mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        appInit();
                    }
                },
                10
            );
        }
    }

    private void appInit() {
        // GameMain is given the content size, so appInit has to wait for onScreenSizeSetted.
        mGameMain = new GameMain(MainActivity.this, _player_list, mContentsWidth, mContentsHeight);
        _screen.setGame(mGameMain);

        // ゲーム開始
        mAppMainThread = new Thread(instance);
        mAppMainThread.start();

        // 通信開始
        if (mGameJsonFileURI == null) {
            mConnectionHandlerThread = new ConnectionHandlerThread(MainActivity.instance);
            PlayerInfo[] playerArray = new PlayerInfo[_player_list.size()];

            for (int i = 0; i < _player_list.size(); i++) {
                playerArray[i] = _player_list.get(i);
            }

            mConnectionHandlerThread.start(playerArray);

            _screen.setScreenMessage(getString(R.string.connect_init_message));

        } else {
            // A CPU match needs no peer connection, so it goes straight to the JSON download.
            ConnectType = -1;
            startLoadGameJson();
        }

    }
    /**
     *
     * @param result 0:接続失敗、1:直接接続成功、2:中継サーバーを使う
     */
    public void onConnectionResult(final int result) {
        // Can be called from a worker thread; after quitGame has begun, results are dropped.
        if (Exit) {
            return;
        }

        switch (result) {
        // Failure stops the connection thread and shows the error dialog, whose OK button ends the
        // activity.
        case 0:
            // 接続失敗
            if (mConnectionHandlerThread != null) {
                mConnectionHandlerThread.exit();
                mConnectionHandlerThread = null;
            }
            onConnectingFailClose();
            break;
        // Results 1 and 2 map to connection types 0 and 1 and are handled on the UI thread; any
        // other value is ignored.
        case 1:
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionDone(0); // 直接接続
                }
            });
            break;
        case 2:
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionDone(1); // 中継接続
                }
            });
            break;
        }
    }

    private void onConnectionDone(final int type) {
        // A second result, or one arriving after shutdown, finds the thread already cleared and
        // does nothing.
        if (mGameMain == null || mConnectionHandlerThread == null) {
            return;
        }
        // The connection and the IP list are handed to GameMain before the handler thread is
        // stopped and released.
        mGameMain.setConnectResult(mConnectionHandlerThread.getConnectionThread(), mConnectionHandlerThread.getIPInfoList());
        if (mConnectionHandlerThread != null) {
            mConnectionHandlerThread.exit();
            mConnectionHandlerThread = null;
        }

        // Baseline IP for isConnectChanged, taken once the peer link exists.
        _start_ip = Localhost.getIP();
        ConnectType = type;

        // 対戦
        if (mGameJsonFileURI == null && !Exit) {
            mGameJsonFileURI = SERVER_ROOT + "udp/battle/get_game_json.php?player=" + _player_list.get(0).ID + ":" + _player_list.get(1).ID;
            startLoadGameJson();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes only the back key's ACTION_DOWN, so back never leaves the battle; key-up events
        // still go to the default handler.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public ScreenComponentView getScreen() {
        return _screen;
    }

    public int getProcessCount() {
        return _process_count;
    }

    public double getPPS() {
        // Turns the time of the last 100 iterations into iterations per second; for example 3300
        // ms gives 33 ms each, so about 30.3. Averages under 1 ms, including the 0 before the
        // first window completes, return 0.
        double ms = ((double)_process100_ms / 100.0);
        if (ms < 1.0) {
            return 0.0;
        }
        return 1000.0 / ms;
    }

    @Override
    public void run() {
        long t, st, d, n;

        _process_count = 0;
        t = 0;
        st = getCurrentMS();
        _process100_ms = 0;
        _prev_process100_ms = 0;
        while (!Exit) {
            n = getCurrentMS();
            // d is the time since the previous iteration began, so it includes the previous sleep.
            d = (int)(n - t);
            mProcessMS = n - st;
            // Game logic runs first, then the screen updates from the new state, unless quitGame
            // has intervened.
            mGameMain.process();
            if (!Exit && _screen != null) {
                _screen.update();
            }

            // The first iteration (t still 0) does not sleep, because there is no previous
            // timestamp to measure against.
            if (!Exit && t > 0) {
                // The sleep makes up the rest of the period, clamped to 5..mProcessSpan ms: an
                // interval of 20 ms sleeps 13 ms, and one of 40 ms would give -7 but sleeps 5 ms.
                d = mProcessSpan - d;
                if (d < 5) {
                    d = 5;
                }
                if (d > mProcessSpan) {
                    d = mProcessSpan;
                }

                try {
                    Thread.sleep(d);
                } catch (Exception e) {
                    // Do Nothing
                }
            }
            t = n;

            _process_count++;
            // Fires when the count reaches 99, 199, and so on, recording the time between window
            // ends for getPPS.
            if (_process_count % 100 == 99) {
                _process100_ms = n - _prev_process100_ms;
                _prev_process100_ms = n;
            }
        }
    }

    public int getSTStatus() {
        return mSTStatus;
    }

    public void setSTStatus(final int stid) {
        // With own ID 42 and status 20 this gives "st:42/20" and "st:42/20\ntd:1/207"; it requires
        // _player_list to be set.
        mSTStatus = stid;

        mSTStatusData = "st:" + _player_list.get(0).ID + "/" + mSTStatus;
        mStartInfoData = mSTStatusData + "\ntd:1/" + APPVER_VAL;

        updateDebugBitmap();
    }

    public String getSTStatusData() {
        return mSTStatusData;
    }

    public String getStartInfoData() {
        return mStartInfoData;
    }

    /**
     * ネットワークに接続されているか。
     */
    public boolean isConnecting() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // A missing active network counts as not connected.
        return (net != null) ? net.isConnected() : false;
    }

    /**
     * Bitmapを読み込み、指定サイズにリサイズ。
     */
    public Bitmap createScaledResourceBitmap(int rid, int w, int h) {
        // Returns null when decoding fails; a bitmap that is already the requested size is
        // returned as is, without copying.
        Bitmap bmp0 = BitmapFactory.decodeResource(getResources(), rid);
        if (bmp0 == null) {
            return null;
        }
        if (bmp0.getWidth() == w && bmp0.getHeight() == h) {
            return bmp0;
        }

        // The scaled copy is filtered, and the decoded original is recycled, so the caller only
        // ever holds the returned bitmap.
        final Bitmap bmp = Bitmap.createScaledBitmap(bmp0, w, h, true);
        bmp0.recycle();
        return bmp;
    }

    public void onContentHolderSetted(View holder) {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Json情報をサーバーより取得。
     */
    private void startLoadGameJson() {
        // Runs at most once: the status is raised to LOADING_GAME_JSON before the thread starts,
        // so a second call finds it no longer below that value.
        if (mSTStatus < ST_STATUS_LOADING_GAME_JSON && !Exit) {
            setSTStatus(ST_STATUS_LOADING_GAME_JSON);

            _screen.setScreenMessage(getString(R.string.loading_message));

            mGameJsonGetterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection http;
                    try {
                        // A plain GET with a 2.4 s read timeout; any failure to connect reports
                        // null, and onGameJsonLoaded then quits the game.
                        URL url = new URL(mGameJsonFileURI);
                        http = (HttpURLConnection)url.openConnection();
                        http.setRequestMethod("GET");
                        http.setReadTimeout(2400);
                        http.connect();
                    } catch (Exception e) {
                        onGameJsonLoaded(null); // サーバーエラー or 接続不可。
                        return;
                    }
                    // Exit and the loaded flag are checked again after each blocking step, so a
                    // shutdown during the download discards the result.
                    if (Exit || mGameJsonLoaded) {
                        return;
                    }

                    InputStream is = null;
                    // An exception here, for example on an HTTP error status, leaves is null and
                    // leads to the null result further down.
                    try {
                        is = http.getInputStream();
                    } catch (Exception e) {
                        // Do Nothing
                    }
                    if (Exit || mGameJsonLoaded) {
                        return;
                    }

                    if (is != null) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        byte[] data;
                        int len;
                        byte[] buf = new byte[512];
                        // Reads in 512-byte chunks until end of stream; a read exception is
                        // treated as the end, and whatever was read so far is kept.
                        for (;;) {
                            len = -1;
                            try {
                                len = is.read(buf);
                            } catch (Exception e) {
                                // Do Nothing
                            }
                            if (len <= 0) {
                                break;
                            }
                            try {
                                b.write(buf, 0, len);
                            } catch (Exception e) {
                                // Do Nothing
                            }
                        }
                        if (Exit || mGameJsonLoaded) {
                            return;
                        }
                        // An empty body counts as a failed download.
                        if (b.size() < 1) {
                            onGameJsonLoaded(null);
                            return;
                        }
                        data = b.toByteArray();
                        // Bytes are decoded with the platform default charset. initGame then reads
                        // the text that onGameJsonLoaded stored in mGameJson.
                        onGameJsonLoaded(new String(data));
                        initGame(mGameJson);
                        return;
                    }
                    if (Exit || mGameJsonLoaded) {
                        return;
                    }
                    onGameJsonLoaded(null);
                    return;
                }
            });
            mGameJsonGetterThread.start();
        }
    }

    public void onFieldViewSetted() {
        onViewSetted();
    }

    private void onViewSetted() {
    }

    private synchronized void onGameJsonLoaded(final String data) {
        // Synchronized so that only the first result is accepted; later calls, or calls after
        // Exit, change nothing.
        if (Exit || mGameJson != null || mGameJsonLoaded || Exit) {
            return;
        }
        // A null result ends the match through quitGame(true), which also finishes the activity.
        if (data == null) {
            quitGame(true);
            return;
        }
        // The text is stored before the flag is set; once the flag is true the download thread
        // returns at its next check.
        mGameJson = new String(data);

        if (Exit) {
            return;
        }
        mGameJsonLoaded = true;
    }

    private void initGame(final String gameJson) {
        // Does nothing if the game has already been torn down.
        if (Exit || mGameMain == null) {
            return;
        }

        try {
            // init must come before loadResource. Any exception is swallowed, which leaves the
            // status at LOADING_GAME_JSON.
            mGameMain.init(mIsServer, gameJson);
            mGameMain.loadResource();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * ファイルの最終更新時刻を取得。
     */
    public long getFileDate(String fname) {
        // Returns 0 for a null or empty name and for a file that does not exist in the app's
        // internal files directory.
        if (fname == null || fname.length() < 1) {
            return 0;
        }

        String fpath = getFilesDir() + "/" + fname;
        File fp;
        long tm = 0;
        fp = new File(fpath);
        if (fp != null && fp.exists()) {
            tm = fp.lastModified();
        }
        fp = null;
        fpath = null;

        return tm;
    }

    /**
     * ファイルの読み込み。
     */
    public byte[]loadFile(String fname) {
        // Returns null for a null or empty name or a file that cannot be opened; an existing empty
        // file gives an empty array instead.
        if (fname == null || fname.length() < 1) {
            return null;
        }
        byte[] b = null;

        InputStream is = null;
        try {
            is = openFileInput(fname);
        } catch (Exception e) {
            // Do Nothing
        }
        if (is != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int n;
            byte[] buf = new byte[1024];
            while (true) {
                n = -1;
                try {
                    n = is.read(buf);
                } catch (Exception e) {
                    // Do Nothing
                }
                // A read exception leaves n at -1 and ends the loop, so a partial read returns
                // only the bytes read so far.
                if (n < 0) {
                    break;
                }
                bout.write(buf, 0, n);
            }
            try {
                is.close();
            } catch (Exception e) {
                // Do Nothing
            }
            is = null;
            b = bout.toByteArray();
            try {
                bout.close();
            } catch (Exception e) {
                // Do Nothing
            }
            bout = null;
        }
        return b;
    }

    public boolean writeFile(String fname, byte[] data) {
        // MODE_PRIVATE replaces any existing file. The result is true only when the whole write
        // succeeded; a failure on close is ignored.
        if (fname == null || fname.length() < 1 || data == null) {
            return false;
        }
        boolean r = false;

        FileOutputStream os = null;
        try {
            os = openFileOutput(fname, MODE_PRIVATE);
        } catch (Exception e) {
            // Do Nothing
        }
        if (os != null) {
            boolean err = false;
            try {
                os.write(data);
            } catch (Exception e) {
                err = true;
            }
            try {
                os.close();
            } catch (Exception e) {
                // Do Nothing
            }
            os = null;
            r = !err;
        }
        return r;
    }


    public ItemHolder getItemHolder() {
        return _screen.getItemHolder();
    }

    public void onServerResourceLoaded() {
        // Moves the status from INITING_GAME to INITED_GAME, with the screen and the item holder
        // prepared in between.
        setSTStatus(ST_STATUS_INITING_GAME);
        _screen.onGameResourceReady();

        // The item buttons come from player 0's deck.
        _screen.getItemHolder().setItemArray(mGameMain.getPlayer(0).DeckItemArray);

        // 開始BGMをロード
        mBGMPlayer = MediaPlayer.create(MainActivity.this, R.raw.tb_bgm);
        mBGMPlayer.setLooping(true);
        mBGMPlayer.setVolume(0.75f, 0.75f);

        // ゲーム初期化完了
        _screen.setScreenMessage(null);
        setSTStatus(ST_STATUS_INITED_GAME);

        mBGMPlayer.start();


    }

    /**
     * 使用アイテムのSE。
     * @param id
     */
    public void playItemSE(int id) {
        // Ids below 1 are ignored, and an app status of 99 mutes all effects. Ids 1, 4 and 5 have
        // no sound loaded in onResume, so their entries stay 0 and play nothing.
        if (id < 1) {
            return;
        }
        int status = mGameMain.getAppStatus();
        if (status == 99) {
            return;
        }

        if (mSoundPool != null && item_use_se_list[id] != 0) {
            mSoundPool.play(item_use_se_list[id], 1.0f, 1.0f, 0, 0, 1.0f);
        }

    }

    /**
     * 効果音の再生。
     */
    public void playSE(int se) {
        // Needs a live GameMain; a status of 99 mutes effects, the same way as in playItemSE.
        int status = mGameMain.getAppStatus();
        if (status == 99) {
            return;
        }

        if (mSoundPool != null) {
            // Every effect plays at full volume, once, at normal rate. Ids not listed here play
            // nothing.
            switch (se) {
            case SE_WALK1:
                mSound_explosion_stream = mSoundPool.play(mSound_walk1, 1, 1, 0, 0, 1);
                break;
            case SE_WALK2:
                mSound_explosion_stream = mSoundPool.play(mSound_walk2, 1, 1, 0, 0, 1);
                break;
            case SE_DAMAGE:
                mSound_explosion_stream = mSoundPool.play(mSound_damage, 1, 1, 0, 0, 1);
                break;
            case SE_EXPLOSION:
                mSound_explosion_stream = mSoundPool.play(mSound_explosion, 1, 1, 0, 0, 1);
                break;
            case SE_SKILL:
                mSound_explosion_stream = mSoundPool.play(mSound_skill, 1, 1, 0, 0, 1);
                break;
            case SE_CANNON:
                mSound_explosion_stream = mSoundPool.play(mSound_cannon, 1, 1, 0, 0, 1);
                break;
            case SE_PITFALL:
                mSound_explosion_stream = mSoundPool.play(mSound_pitfall, 1, 1, 0, 0, 1);
                break;
            case SE_CIRCLE:
                mSound_explosion_stream = mSoundPool.play(mSound_circle, 1, 1, 0, 0, 1);
                break;
            case SE_POTION:
                mSound_explosion_stream = mSoundPool.play(mSound_potion, 1, 1, 0, 0, 1);
                break;
            case SE_ATTACK:
                mSound_explosion_stream = mSoundPool.play(mSound_attack, 1, 1, 0, 0, 1);
                break;
            case SE_WIN:
                mSound_explosion_stream = mSoundPool.play(mSound_win, 1, 1, 0, 0, 1);
                break;
            case SE_LOSE:
                mSound_explosion_stream = mSoundPool.play(mSound_lose, 1, 1, 0, 0, 1);
                break;
            case SE_TALK_BUTTON:
                mSound_explosion_stream = mSoundPool.play(mSound_talk_button, 1, 1, 0, 0, 1);
                break;
            case SE_TALKED:
                mSound_explosion_stream = mSoundPool.play(mSound_talked, 1, 1, 0, 0, 1);
                break;
            }
	    }
    }

    @Override
    /**
     *
     * SEをロード。
     */
    public void onResume() {
        super.onResume();
        // A new pool holding up to 8 streams is built on every resume, because onPause releases
        // the previous one.
        mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

        // Several item ids share one sound file; each gets its own load and its own sound ID.
        item_use_se_list = new int[21];

        item_use_se_list[2] = mSoundPool.load(getApplicationContext(), R.raw.se54, 1);
        item_use_se_list[3] = mSoundPool.load(getApplicationContext(), R.raw.se54, 1);
        item_use_se_list[11] = mSoundPool.load(getApplicationContext(), R.raw.se54, 1);
        item_use_se_list[10] = mSoundPool.load(getApplicationContext(), R.raw.se54, 1);
        item_use_se_list[12] = mSoundPool.load(getApplicationContext(), R.raw.se54, 1);
        item_use_se_list[13] = mSoundPool.load(getApplicationContext(), R.raw.se54, 1);
        item_use_se_list[14] = mSoundPool.load(getApplicationContext(), R.raw.se54, 1);
        item_use_se_list[8] = mSoundPool.load(getApplicationContext(), R.raw.se109, 1);
        item_use_se_list[9] = mSoundPool.load(getApplicationContext(), R.raw.se109, 1);
        item_use_se_list[15] = mSoundPool.load(getApplicationContext(), R.raw.se25, 1);
        item_use_se_list[16] = mSoundPool.load(getApplicationContext(), R.raw.se25, 1);
        item_use_se_list[17] = mSoundPool.load(getApplicationContext(), R.raw.se25, 1);
        item_use_se_list[18] = mSoundPool.load(getApplicationContext(), R.raw.se25, 1);
        item_use_se_list[19] = mSoundPool.load(getApplicationContext(), R.raw.se29, 1);
        item_use_se_list[20] = mSoundPool.load(getApplicationContext(), R.raw.se29, 1);
        item_use_se_list[6] = mSoundPool.load(getApplicationContext(), R.raw.se31, 1);
        item_use_se_list[7] = mSoundPool.load(getApplicationContext(), R.raw.se31, 1);

        mSound_walk1 = mSoundPool.load(getApplicationContext(), R.raw.walk1, 1);
        mSound_walk1 = mSoundPool.load(getApplicationContext(), R.raw.walk1, 1);
        mSound_walk2 = mSoundPool.load(getApplicationContext(), R.raw.walk2, 1);
        mSound_explosion = mSoundPool.load(getApplicationContext(), R.raw.explosion, 1);
        mSound_cannon = mSoundPool.load(getApplicationContext(), R.raw.cannon, 1);
        mSound_damage = mSoundPool.load(getApplicationContext(), R.raw.damage, 1);
        mSound_circle = mSoundPool.load(getApplicationContext(), R.raw.circle, 1);
        mSound_pitfall = mSoundPool.load(getApplicationContext(), R.raw.pitfall, 1);
        mSound_skill = mSoundPool.load(getApplicationContext(), R.raw.skill, 1);
        mSound_potion = mSoundPool.load(getApplicationContext(), R.raw.potion, 1);
        mSound_attack = mSoundPool.load(getApplicationContext(), R.raw.pzb_enemy_damage, 1);
        mSound_win = mSoundPool.load(getApplicationContext(), R.raw.win_battle, 1);
        mSound_lose = mSoundPool.load(getApplicationContext(), R.raw.lose_battle, 1);
        mSound_talk_button = mSoundPool.load(getApplicationContext(), R.raw.talk_button, 1);
        mSound_talked = mSoundPool.load(getApplicationContext(), R.raw.talked, 1);

        // Resumes BGM paused by onPause. Exceptions are ignored, so a player in a state that
        // cannot start does not crash the resume.
        if (mBGMPlayer != null) {
            try {
                mBGMPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    @Override
    /**
     *
     * onResumeで用意したSEリソースの開放。
     */
    public void onPause() {
        // Releasing the pool invalidates every sound ID, which is why onResume loads them all
        // again.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        if (mBGMPlayer != null) {
            mBGMPlayer.pause();
        }
        super.onPause();
    }

    @Override
    /**
     *
     * ユーザーがホーム/ランチャークリックした時だけ呼ばれる。
     */
    public void onUserLeaveHint() {
        // Leaving through home or the launcher ends the match and finishes the activity, rather
        // than letting it run in the background.
        quitGame(true);
    }

    @Override
    public void onDestroy() {
        // Cleans up without calling finish() again, because the activity is already being
        // destroyed.
        if (!Exit) {
            quitGame(false);
        }
        instance = null;
        // The receiver exists only if onCreate got as far as setNetworkEvent.
        if(connectivityActionReceiver != null){
            this.unregisterReceiver(connectivityActionReceiver);
        }
        super.onDestroy();
    }

    /**
     * サーバーに戦闘結果を送信し、戦闘結果獲得。
     */
    public void onResult(int ResultType, int vsType) {
        // Only the first call sends a result; mResultSendUri is set further down and stays set.
        if (mResultSendUri != null) {
            return;
        }

        // 1 plays the win sound and 2 the lose sound; other result types play nothing but are
        // still sent.
        switch (ResultType) {
        case 1:
            playSE(SE_WIN);
            break;
        case 2:
            playSE(SE_LOSE);
            break;
        }

        int comType = 1; // サーバー通知用コード
        int playerID = 0;
        int doragonID = 0;
        int resultInt = 0;
        int enemyID = 0;
        int cpuPlayer = 0;
        int itemScore = 0;

        // 削除処理
        mGameMain.ConnectDeletePlayer();

        // サーバーに対戦結果送信
        playerID = mGameMain.getPlayer(0).GameID;
        doragonID = mGameMain.getPlayer(0).ID;
        // Each mask clears the sign bit, so a negative value such as -1 becomes 2147483647.
        comType = (comType & 2147483647);
        playerID = (playerID & 2147483647);
        doragonID = (doragonID & 2147483647);
        resultInt = (ResultType & 2147483647);
        long enemyID2 = (mGameMain.getPlayer(1).ID & 2147483647);
        // Field 07 carries vsType; field 06 carries the opponent's ID.
        enemyID = vsType;
        itemScore = mGameMain.getItemScore();

        // A negative opponent ID marks a CPU match, since onCreate rewrites a CPU opponent's ID to
        // -1.
        if (mGameMain.getPlayer(1).ID < 0) {
            // CPU戦
            cpuPlayer = 1;
        }

        // Every field is XORed with the same constant before encoding; the server side has to
        // apply the same transformation to read the values.
        comType = (comType ^ 912345678);
        playerID = (playerID ^ 912345678);
        doragonID = (doragonID ^ 912345678);
        resultInt = (resultInt ^ 912345678);
        cpuPlayer = (cpuPlayer ^ 912345678);
        enemyID2 = (enemyID2 ^ 912345678);
        enemyID = (enemyID ^ 912345678);
        itemScore = (itemScore ^ 912345678);

        // Integer.toHexString writes the unsigned 32-bit value in lowercase hex with no padding,
        // so the field widths vary.
        String str = Integer.toHexString(comType);
        String str01 = Integer.toHexString(playerID);
        String str02 = Integer.toHexString(doragonID);
        String str03 = Integer.toHexString(resultInt);
        String str04 = Integer.toHexString(cpuPlayer);
        String str05 = Integer.toHexString((int)enemyID2);
        String str06 = Integer.toHexString(enemyID);
        String str07 = Integer.toHexString(itemScore);
        String param = "";

        // The result is "01:<hex>_02:<hex>_..._08:<hex>", with the fields in a fixed order and no
        // trailing separator.
        param += "01:" + str + "_";
        param += "02:" + str01 + "_";
        param += "03:" + str02 + "_";
        param += "04:" + str03 + "_";
        param += "05:" + str04 + "_";
        param += "06:" + str05 + "_";
        param += "07:" + str06 + "_";
        param += "08:" + str07;

        mResultSendUri = MainActivity.RESULT_SEND_URI + "?param=" + param;

        mGameResultSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection http;
                try {
                    URL url = new URL(mResultSendUri);
                    http = (HttpURLConnection)url.openConnection();
                    http.setRequestMethod("GET");
                    // The read timeout here is 1.8 s; any failure to connect is reported as an
                    // unsuccessful send with no body.
                    http.setReadTimeout(1800);
                    http.connect();
                } catch (Exception e) {
                    onGameResultSended(false, null); // サーバーエラー or 接続不可。
                    return;
                }

                InputStream is = null;
                try {
                    is = http.getInputStream();
                } catch (Exception e) {
                    // Do Nothing
                }
                if (is != null) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] data;
                    int len;
                    byte[] buf = new byte[512];
                    for (;;) {
                        len = -1;
                        try {
                            len = is.read(buf);
                        } catch (Exception e) {
                            // Do Nothing
                        }
                        if (len <= 0) {
                            break;
                        }

                        // Checked after each chunk, so quitGame can cut a slow response short; the
                        // partial data is then dropped and reported as a failure.
                        if (mGameResultSendThreadExit) {
                            try {
                                b.close();
                            } catch (Exception e) {
                                // Do Nothing
                            }
                            b = null;
                            try {
                                is.close();
                            } catch (Exception e) {
                                // Do Nothing
                            }
                            is = null;
                            onGameResultSended(false, null);
                            return;
                        }

                        try {
                            b.write(buf, 0, len);
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }

                    try {
                        b.close();
                    } catch (Exception e) {
                        // Do Nothing
                    }
                    data = b.toByteArray();
                    b = null;
                    String st = new String(data);

                    try {
                        is.close();
                    } catch (Exception e) {
                        // Do Nothing
                    }
                    is = null;
                    final String str = st;
                    // Success means a response stream was opened and read; the body may still lack
                    // reward data.
                    onGameResultSended(true, str);
                    return;
                }

                onGameResultSended(false, null);
                return;
            }
        });
        mGameResultSendThread.start();
    }

    public boolean isGameResultSendedSuccess() {
        return mGameResultSendedSuccess;
    }

     /**
      * Runs on the send thread. The flags are set before the screen check, so isGameResultSended
      * turns true even if quitGame has already dropped the screen.
      */
     private void onGameResultSended(final boolean succ, final String str) {
        mGameResultSendThread = null;
        mGameResultSended = true;
        mGameResultSendedSuccess = succ;
        final ScreenComponentView screen = _screen;
        if (screen == null) {
            return;
        }

        // Without a body, only the end button is shown.
        if (str == null) {
            screen.showEndButton();
            return;
        }

        int gold = 0;
        int exp = 0;

        // get_goldとget_exを取得
        JSONObject json;
        try {
            json = new JSONObject(str);
            // A missing key stops the reads and leaves the remaining values at 0; if the text is
            // not valid JSON at all, only the end button appears.
            try {
                exp = json.getInt("get_ex");
                gold = json.getInt("get_gold");
            } catch (Exception e) {
                // Do Nothing
            }
        } catch (Exception e) {
            screen.showEndButton();
            return;
        }

        // When there are no rewards, Japanese players still get the "sent" toast; English players
        // see only the end button.
        if (exp < 1 && gold < 1) {
            if (_lang == 0) { /* 日本語のみ表示。 */
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGameResultSendedSuccess) {
                            Toast.makeText(getApplicationContext(), R.string.result_sended, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            screen.showEndButton();
            return;
        }

        // Stored in fields so that the posted dialog can read them on the UI thread.
        _result_exp = exp;
        _result_gold = gold;
        screen.showEndButton();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGameResultSendedSuccess) {
                    Toast.makeText(getApplicationContext(), R.string.result_sended, Toast.LENGTH_SHORT).show();
                }

                // ダイアログを表示

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(instance);

                // The title and message use text for the chosen language, with the gold and
                // experience values added to the message; OK ends the match.
                if (_lang == 0) {
                    // ダイアログの設定
                    alertDialogBuilder.setTitle("G\u3068\u7d4c\u9a13\u5024\u306e\u7372\u5f97\u7d50\u679c"); // タイトル設定
                    alertDialogBuilder.setMessage(_result_gold + "G\n\u7d4c\u9a13\u5024" + _result_exp + "\n\n\u3092\u7372\u5f97\u3057\u307e\u3057\u305f\uff01"); // 内容(メッセージ)設定
                } else {
                    alertDialogBuilder.setTitle("You got"); // タイトル設定
                    alertDialogBuilder.setMessage(_result_gold + "G\n" + "EXP:" + _result_exp); // 内容(メッセージ)設定
                }

                // OK(肯定的な)ボタンの設定
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quitGame(true);
                    }
                });

                // ダイアログの作成と表示
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });

    }

    public void quitGame(boolean done) {
        // mGameMain.onDestroy()の都合で、クリア順番に注意。
        Exit = true;
        if (mConnectionHandlerThread != null) {
            mConnectionHandlerThread.exit();
            mConnectionHandlerThread = null;
        }
        if (mGameJsonGetterThread != null) {
            try {
                // Waits up to 200 ms for the JSON download to finish; this does not interrupt it.
                mGameJsonGetterThread.join(200 * 1);
            } catch (Exception e) {
                // Do Nothing
            }
            mGameJsonGetterThread = null;
        }
        if (mGameMain != null) {
            // GameMain is destroyed only after the connection thread is stopped and the download
            // has had its wait.
            mGameMain.onDestroy();
            mGameMain = null;
        }
        if (mBGMPlayer != null) {
            mBGMPlayer.stop();
            mBGMPlayer.release();
            mBGMPlayer = null;
        }
        // The result send gets up to 1200 ms and then another 800 ms to finish normally. Only
        // after that is the abort flag raised, followed by a final wait of up to 300 ms, so the
        // caller can block for up to 2.3 s here.
        if (mGameResultSendThread != null && mGameResultSendThread.isAlive()) {
            try {
                mGameResultSendThread.join(150 * 4 * 2);
            } catch (Exception e) {
                // Do Nothing
            }
        }
        if (mGameResultSendThread != null && mGameResultSendThread.isAlive()) {
            try {
                mGameResultSendThread.join(100 * 4 * 2);
            } catch (Exception e) {
                // Do Nothing
            }
        }
        mGameResultSendThreadExit = true;
        if (mGameResultSendThread != null && mGameResultSendThread.isAlive()) {
            try {
                mGameResultSendThread.join(75 * 4);
            } catch (Exception e) {
                // Do Nothing
            }
            mGameResultSendThread = null;
        }
        // Dropping the screen makes a late onGameResultSended return early, without showing a
        // dialog.
        if (_screen != null) {
            _screen = null;
        }
        // Callers pass false when the activity is already being destroyed, and true to close it
        // here.
        if (done) {
            finish();
        }
    }

    /**
     * 画面タッチイベント。アイテム使用通知。
     *
     * @param item_name
     *            使用アイテム
     */
    public void onItemButtonClicked(String item_name) {
        // Only names found in GameMain's item dictionary reach GameMain; null or unknown names are
        // dropped without effect.
        if (item_name != null) {
            boolean ok = false;
            for (int i = 0; i < mGameMain.ITEM_NAME_DICIONARY.length; i++) {
                if (mGameMain.ITEM_NAME_DICIONARY[i] != null && mGameMain.ITEM_NAME_DICIONARY[i].equals(item_name)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                item_name = null;
            }
        }

        if (item_name != null) {
            mGameMain.onItemButtonClicked(item_name);

        }
    }

    public void addDebugInfo(String info) {
    }

    private void updateDebugBitmap() {
        // Does nothing until a debug bitmap exists; it repaints the background and then the
        // current status number.
        if (mDebugBitmap == null) {
            return;
        }
        mDebugCanvas.drawRect(mDebugBitmapRect, mDebugBGPaint);
        mDebugCanvas.drawText("STStatus:" + mSTStatus, mDebugStatusFontSize / 2, mDebugStatusFontSize, mDebugStatusPaint);
    }

    /**
     * Canvasの更新処理
     * @param cv
     */
    public void onUpdate(Canvas cv) {
    }

    /**
     * 接続エラー発生時処理。
     */
    public void onConnectingFailClose() {
        // May run on the connection thread. It stops the handler thread and waits up to 200 ms for
        // a JSON download before the dialog is posted.
        if (mConnectionHandlerThread != null) {
            mConnectionHandlerThread.exit();
            mConnectionHandlerThread = null;
        }

        if (mGameJsonGetterThread != null) {
            try {
                mGameJsonGetterThread.join(200 * 1);
            } catch (Exception e) {
                // Do Nothing
            }
            mGameJsonGetterThread = null;
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // ダイアログを表示

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(instance);
                // The dialog cannot be dismissed by back or by an outside tap, so OK, which calls
                // quitGame(true), is the only way out.
                alertDialogBuilder.setCancelable(false);

                // Japanese players get a title and message; English players get a title with an
                // empty message.
                if (_lang == 0) {
                    alertDialogBuilder.setTitle("\u901a\u4fe1\u30a8\u30e9\u30fc"); // タイトル設定
                    alertDialogBuilder.setMessage("\u76f8\u624b\u3068\u306e\u901a\u4fe1\u3092\u78ba\u7acb\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002"); // 内容(メッセージ)設定
                } else {
                    alertDialogBuilder.setTitle("Connection Error"); // タイトル設定
                    alertDialogBuilder.setMessage(""); // 内容(メッセージ)設定
                }

                // OK(肯定的な)ボタンの設定
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MainActivity.this.quitGame(true);
                    }
                });

                // ダイアログの作成と表示
                AlertDialog alertDialog = alertDialogBuilder.create();

                // ダイアログ画面の表示
                alertDialog.show();
            }
        });
    }
}
