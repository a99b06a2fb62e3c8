/*
 * Runs one cooperative boss battle for up to four player slots against one boss, from the
 * connection handshake to the result dialogs. onCreate reads the boss and player slots from the
 * launching intent and starts a background loop in run(). That loop moves APP_STATUS, about every
 * 30 ms, through player loading, map loading, view creation, game init, start sync and play.
 * startConnect builds UDP links to every other player, first directly and then through a relay
 * server. After that, onConnected runs two threads that pass datagrams between the send and
 * receive queues and onUDPDataResv. The volatile status fields and the shared connection objects
 * are how these threads coordinate.
 */
package jp.peldavio.tacticsboss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the Activity, as the Runnable for the main state-machine thread, as the callback for
 * finished resource downloads, and as the receiver of item-use server replies.
 */
public class TacticsBossMainActivity extends Activity implements Runnable, TacticsBossResourceManager.ResourceUserInterface, TacticsBossUDPSendThread.UDPRecvReciver {
    /**
     * Set in onCreate; showToast uses it as the Context for its Toast.
     */
    public static TacticsBossMainActivity instance = null;

    /**
     * Built in showDialogMVP and released in onDestroy.
     */
    private TacticsBossMVP _mvp;

    /**
     * Zero point for getMS, so every app time in this class is milliseconds since the activity was
     * created.
     */
    private long _created_ns;

    /**
     * Given to the resource manager and returned by getHandler. Posting from background threads
     * goes through _handler instead.
     */
    private Handler _ui_handler;
    private Thread _main_process_thread;
    private Thread _init_comm_thread;
    private Thread _connect_data_thread;
    private Thread _game_comm_thread;
    /**
     * Smallest length of one main-loop tick. run() sleeps off whatever part of it the tick did not
     * use.
     */
    private long _tick_unit_ms;
    /**
     * Set once by onMainViewSetted. It is volatile because the main-loop thread reads it.
     */
    private volatile boolean _is_view_setted;

    private int _gameSetting = 0;
    /**
     * Map number from the intent. init() turns it into a zero-padded JSON file name.
     */
    private int _map_no = 0;

    private int _winPoint;
    private int _winPointTotal;
    private int _winPointEnable;

    private int _game_id;
    /**
     * Per-slot arrays of length 4, copied from the intent. Slot 0 is always this device; negative
     * ids mark CPU slots.
     */
    private int[] _player_id_array;
    private int[] _player_hp_array;
    private int[] _port_array;
    private String[] _local_ip_array;
    private String[] _global_ip_array;
    private String _local_ip;
    private int _player_id;
    private int _host_player_id;
    private boolean _is_host;

    private int _boss_id;
    private int _boss_no;
    private int _gold;
    private int _exp;

    /**
     * Incremented once per main-loop tick.
     */
    private int _process_count;
    private long[] _process_ms_log;
    private final int PROCESS_MS_LOG_ITEM_NUM = 20;
    private int _draw_count;
    private long[] _draw_ms_log;
    private final int DRAW_MS_LOG_ITEM_NUM = 20;

    private long _game_start_ms;

    /**
     * Written by the UI thread, the main loop and the view-creation thread, so it is volatile.
     */
    private volatile APP_STATUS _app_status;
    /**
     * Stepped by the handshake thread, the game comm thread, the main loop and onGameStart0Recved.
     */
    private volatile COMM_STATUS _comm_status;


    /**
     * Each background loop checks this flag and stops. onDestroy sets it.
     */
    private volatile boolean _exit_switch;

    private int[] _my_item_array;
    public Resources _resources;

    /**
     * Set by the handshake thread when it reaches COMM_CONNECTING_DONE. The host reads it before
     * starting the game.
     */
    private volatile boolean _comm_inited;
    /**
     * Set at the end of initGame. After that, heartbeats announce ":-1:" instead of ":-2:", and
     * COMM_CONNECTING_DONE counts toward COMM_CONNECTED.
     */
    private volatile boolean _game_inited;
    /**
     * Set by onGameStart0Recved. In COMM_WAIT_SYNC, the game comm loop polls it to move on to
     * COMM_START_SYNC.
     */
    private volatile boolean _recieve_start0;

    public Handler _handler;

    private TacticsBossMainView _main_view;
    private TacticsBossContentsView _contents_view;
    private TacticsBossDisplayView _display;

    public TacticsBossResourceManager ResourceManager;

    private TacticsBossGameView _game_view;
    TacticsBossGameData _game_data;
    public TacticsBossMapInfo MapInfo;
    private MediaPlayer _bgm_player;
    private SoundPool _se_sound_pool;
    private int _se_walk1;
    private int _se_walk2;
    private int _se_explosion;
    private int _se_cannon;
    private int _se_skill;
    private int _se_circle;
    private int _se_win;
    private int _se_lose;
    public static final int SE_WALK1 = 7;
    public static final int SE_WALK2 = 8;
    public static final int SE_EXPLOSION = 1;
    public static final int SE_CANNON = 3;
    public static final int SE_SKILL = 2;
    public static final int SE_CIRCLE = 4;
    public static final int SE_WIN = 5;
    public static final int SE_LOSE = 6;

    /**
     * Maps a raw resource id to its SoundPool sample id. onResume fills it, and the default branch
     * of playSE reads it.
     */
    private SparseIntArray _soundIds = new SparseIntArray();
    private TacticsBossGameProcesser _game_processer;

    private TacticsBossPoint2D[] _start_player_position_array;
    private String _start_game_data;

    private DatagramSocket _udp_socket;

    /**
     * Keeps a ":0:" start message that arrives during the handshake, before the game comm thread
     * exists. That thread replays it through processGameData when it starts.
     */
    private String _presended_data0;

    /**
     * Resolved when the handshake falls back to relay. The game comm thread then sends
     * relay-wrapped data here.
     */
    InetAddress _relay_address = null;
    private String _relay_server_address = ExApplication.serverIp("203.0.113.17");

    private int _relay_server_port = 51000;

    /**
     * Any thread can fill this through sendData. Only the game comm thread drains it, so a
     * lock-free concurrent queue is used.
     */
    private Queue<SendItem> _send_item_queue;
    /**
     * Filled by the game comm thread's receive step and drained by the data dispatcher thread
     * started in onConnected.
     */
    private Queue<RecvItem> _recv_item_queue;

    /**
     * Holds every slot with a positive id, including this device. _game_connection_list holds only
     * the other players, and in-game drops remove entries from it.
     */
    private List<TacticsBossPlayerConnection> _player_connection_list;
    private List<TacticsBossPlayerConnection> _game_connection_list;
    private TacticsBossPlayerConnection _my_player_connection;
    private TacticsBossGameData.PlayerData[] _player_data_array;
    /**
     * Stays -1 until the game comm loop first reaches COMM_CONNECTED. It is the base of the host's
     * 30-second start timeout.
     */
    private long _connect_done_ms;
    TacticsBossGameData.PlayerData _boss_data;
    private Bitmap[] _skill_shot_image_array;
    private int _conn_process_counter;
    private String _fi_id;
    private String _td_id;
    private String _sp_id;
    private String _ui_id;
    private int _lang;

    /**
     * Endpoint that deletePlayerFromConnectTable calls with the player id and port, to remove a
     * relay entry.
     */
    private static final String DELETE_PLAYER_URI = "https://game.example/udp/delete_data.php";

    /**
     * Base for server resources: "data/" plus the map file name gives the map JSON, and "img/map/"
     * and "img/chr/" give images.
     */
    private static final String SERVER_ROOT = "https://game.example/udp/app/";

    /**
     * Delegates to the game view, so it can only be called once createGameView has set _game_view.
     */
    public boolean canUseRevivalW(){
        return (_game_view.canUseRevivalW());
    }
    /**
     * SoundPool key that _runnablePlaySeArea plays. setSeArea sets it before the runnable is
     * posted.
     */
    private int _se_area = 0;
    /**
     * onGameResult posts this with a 500 ms delay, on the host, after a win.
     */
    public Runnable _runnableShowDialogMVP = new Runnable() {
        @Override
        public void run() {
            showDialogMVP();
        }
    };


    /**
     * onGameResult posts this with a 500 ms delay after a loss.
     */
    public Runnable _runnableShowDialogLose = new Runnable() {
        @Override
        public void run() {
            showDialogLose();
        }
    };

    /**
     * Created in onGameResult. The MVP and lose dialogs use it, and onDestroy removes it.
     */
    private TacticsBossSendResult _sendResult;


    // エリア内効果音再生用ランナブル
    public Runnable _runnablePlaySeArea = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads _se_area when the runnable runs, not when it is posted, so the last setSeArea
            // value wins.
            playSE(_se_area);
        }
    };
    // 範囲攻撃効果音再生用ランナブル
    public Runnable _runnablePlaySeDanger = new Runnable()
    {
        @Override
        public void run()
        {
            // A raw resource id, not one of the SE_ constants, so playSE plays it through the
            // _soundIds lookup.
            playSE(R.raw.se72);
        }
    };
    /**
     * Reads every battle parameter from the intent and starts the main loop. The loop does nothing
     * until the view reports its size. It assumes the enemy and player array extras are present,
     * with at least four player entries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that code running on other threads can reach the activity through the
        // static field.
        instance = this;
        _created_ns = System.nanoTime();
        _app_status = APP_STATUS.APP_CREATED;
        _comm_status = COMM_STATUS.NONE;
        _game_inited = false;
        _comm_inited = false;
        _recieve_start0 = false;

        // Started before the rest of the setup. This works because APP_CREATED has no case in
        // run(), so the thread only sleeps until onMainViewSetted sets APP_DISPLAYED.
        _main_process_thread = new Thread(this);
        _main_process_thread.start();

        Intent intent = getIntent();

        _handler = new Handler();
        _resources = this.getResources();

        _boss_id = 0;
        _boss_no = 0;
        _game_id = 0;
        _gold = 0;
        _exp = 0;
        _is_view_setted = false;

        _ui_handler = new Handler();

        // Defaults apply when the extra is missing: setting 20, map 13, win point 0, win points
        // enabled (1).
        _gameSetting = intent.getIntExtra("gameSetting",20);
        _map_no = intent.getIntExtra("gameSetting2",13);
        _winPoint = intent.getIntExtra("winPoint",0);
        _winPointEnable = intent.getIntExtra("winPointEnable",1);

        _tick_unit_ms = 30;
        _process_ms_log = new long[PROCESS_MS_LOG_ITEM_NUM];
        _draw_ms_log = new long[DRAW_MS_LOG_ITEM_NUM];

        ResourceManager = new TacticsBossResourceManager(this, _ui_handler);

        _player_id_array = new int[4];
        _player_hp_array = new int[4];
        _port_array = new int[4];
        _local_ip_array = new String[4];
        _global_ip_array = new String[4];

        // Only the first enemy entry is used; the battle has a single boss.
        int enemy_hp = intent.getIntArrayExtra("enemyHp")[0];
        _boss_data = (new TacticsBossGameData()).new PlayerData();
        String[] enemy_name_array = intent.getStringArrayExtra("enemyName");
        _boss_data.Name = new String(enemy_name_array[0]);
        _boss_data.ImageName = intent.getStringArrayExtra("enemyImg")[0];
        // Takes the part of the boss image path between the boss folder and ".png". For
        // ".../api/img/boss/12.png" that gives "12", so _boss_no is 12. A non-numeric or missing
        // match falls back to 1.
        String boss_no_str = getClipString(_boss_data.ImageName, "/api/img/boss/(.+).png");
        _boss_no = isNumber(boss_no_str) ? Integer.parseInt(boss_no_str) : 1;

        // Only 0 or 1 is accepted. Any other value leaves _lang at its default of 0.
        int lang = intent.getIntExtra("configLang", 0);
        if(lang >= 0 && lang <= 1){
            _lang = lang;
        }

        String[] enemy_param_array = intent.getStringArrayExtra("enemyStatus");
        int enemy_attack_rate = 0;
        int enemy_deffence_rate = 0;
        int enemy_dex_rate = 0;
        if(enemy_param_array != null && enemy_param_array.length < 1){
        }

        // The first status string holds three comma-separated rates: attack, defence and dex.
        String[] enemy_params_array=enemy_param_array[0].split(",");

        enemy_attack_rate=Integer.parseInt(enemy_params_array[0]);
        enemy_deffence_rate=Integer.parseInt(enemy_params_array[1]);
        enemy_dex_rate=Integer.parseInt(enemy_params_array[2]);

        // Each stat is hp/10 times rate/10. With enemy_hp 1000 and attack rate 50, that is 100 ×
        // 5.0 = 500. HP and HPMax are five times enemy_hp, so 5000.
        _boss_data.Attack =  (int)((double)enemy_hp / 10* ((double)enemy_attack_rate / 10));
        _boss_data.Deffence =  (int)((double)enemy_hp / 10* ((double)enemy_deffence_rate / 10));
        _boss_data.Dex =  (int)((double)enemy_hp / 10* ((double)enemy_dex_rate / 10));
        _boss_data.HPMax = enemy_hp * 5;
        _boss_data.HP = enemy_hp * 5;

        int[] user_id = intent.getIntArrayExtra("userId");
        int[] user_hp = intent.getIntArrayExtra("userHp");
        int[] port = intent.getIntArrayExtra("port");
        String[] global_ip_array = intent.getStringArrayExtra("globalIp");
        String[] local_ip_array = intent.getStringArrayExtra("localIp");
        if(user_id != null && user_id.length < 4){

        }
        // Copies exactly four slots. A shorter array in any of these extras would throw here.
        for(int i = 0; i < 4; i++){
            _player_id_array[i] = user_id[i];
            _player_hp_array[i] = user_hp[i];
            _global_ip_array[i] = global_ip_array[i];
            _local_ip_array[i] = local_ip_array[i];
            _port_array[i] = port[i];

        }

        // Slot 0 is the local player. isHost, getPlayer and the item code use this id.
        _player_id = _player_id_array[0];

        // -1 means the comm loop has not yet reached COMM_CONNECTED.
        _connect_done_ms = -1;

        _main_view = new TacticsBossMainView(this);
        setContentView(_main_view);
    }


    public Handler getHandler() {
        return _ui_handler;
    }


    /**
     * Returns capture group 1 of the first match, or "" when nothing matches. The pattern must
     * contain at least one group.
     */
    public static String getClipString(String target, String pattern) {
        //正規表現パターン
        Pattern p = Pattern.compile(pattern);
        //targetに対しパターンマッチング
        Matcher m = p.matcher(target);
        //最初のマッチの1番目のグループを返す
        if (!m.find()) {
            return "";
        }
        return m.group(1);
    }
    /**
     * 数値であるかを判定
     */
    public static boolean isNumber(String val) {
        //正規表現パターン
        String regex = "\\A[-]?[0-9]+\\z";
        Pattern p = Pattern.compile(regex);
        Matcher m1 = p.matcher(val);

        return m1.find();
    }

    /**
     * Runs once, when the main view knows its size. Later calls return at once. Setting
     * APP_DISPLAYED is what lets run() begin initPlayerSetting on the next tick.
     */
    public void onMainViewSetted(int width, int height) {
        if (_is_view_setted)
            return;

        _view_width = width;
        _view_height = height;

        _is_view_setted = true;

        _contents_view = new TacticsBossContentsView(_main_view, width, height);
        _main_view.setContentsView(_contents_view);
        _app_status = APP_STATUS.APP_DISPLAYED;
    }


    public String getStartSendData() {
        return (_start_game_data);
    }

    public int getGameSetting() {
        return (_gameSetting);
    }

    public int getBossID() {
        return (_boss_id);
    }

    public int getBossNo() {
        return (_boss_no);
    }

    public int getGameID() {
        return (_game_id);
    }

    /**
     * Compares ids each time it is called, so it reflects changeHost right away. _is_host is a
     * copy that setHostPlayerID refreshes.
     */
    public boolean isHost() {
        return (_player_id == _host_player_id);
    }

    public int getHostPlayerID() {
        return (_host_player_id);
    }

    public int getPlayerID() {
        return (_player_id);
    }

    /**
     * Depends on initPlayerSetting having set _my_player_connection.
     */
    public int getPlayerPort(){
        return(_my_player_connection.Port);
    }

    public String getFiID() {
        return (_fi_id);
    }

    public void setFiID(String fi_id) {
        _fi_id = fi_id;
    }

    public String getTdID() {
        return (_td_id);
    }

    public void setTdID(String td_id) {
        _td_id = td_id;
    }

    public String getSpID() {
        return (_sp_id);
    }

    public void setSpID(String sp_id) {
        _sp_id = sp_id;
    }

    public String getUiID() {
        return (_ui_id);
    }

    public void setUiID(String ui_id) {
        _ui_id = ui_id;
    }

    public int getWinPointEnabled() {
        return (_winPointEnable);
    }

    public int getWinPoint() {
        return (_winPoint);
    }

    public void setWinPointTotal(int winPointTotal) {
        _winPointTotal = winPointTotal;
    }

    public void setGold(int gold) {
        _gold = gold;
    }

    public void setExp(int exp) {
        _exp = exp;
    }

    public void addConsoleLog(String s) {
        _main_view.addConsoleLog(s);
    }

    /**
     * Re-elects the host only once the game has started. Earlier drops are handled in the
     * GAME_INITED branch of run().
     */
    public void onPlayerDisconnect() {
        if (_app_status == APP_STATUS.GAME_START || _app_status == APP_STATUS.GAME_START2 || _app_status == APP_STATUS.GAME_PLAYING)
            changeHost();
    }

    /**
     * The new host is the lowest id among this player and the still-valid peers. With own id 42,
     * peer 17 invalid and peer 30 valid, the result is 30. setHostPlayerID runs only when the
     * result differs from the current host.
     */
    private void changeHost() {
        int min_id = _player_id;
        for (TacticsBossPlayerConnection c : _game_connection_list) {
            if (c.Valid && c.PlayerID < min_id)
                min_id = c.PlayerID;
        }
        if (min_id != _host_player_id) {
            setHostPlayerID(min_id);
        }
    }

    /**
     * Builds one connection object per slot with a positive id, so CPU slots get none. It chooses
     * the address used to reach each peer, elects the host, records the Wi-Fi address, then runs
     * init().
     */
    private void initPlayerSetting() {
        _player_connection_list = new ArrayList<TacticsBossPlayerConnection>();
        _game_connection_list = new ArrayList<TacticsBossPlayerConnection>();
        // Starts from slot 0, so a lower positive id in another slot replaces it, but a negative
        // slot-0 id would never be replaced.
        int min_id = _player_id_array[0];

        for (int i = 0; i < _player_id_array.length; i++) {
            if (_player_id_array[i] > 0) {
                TacticsBossPlayerConnection connection = new TacticsBossPlayerConnection();
                connection.PlayerID = _player_id_array[i];
                connection.Status = 0;

                connection.LocalIP = _local_ip_array[i];
                connection.GlobalIP = _global_ip_array[i];
                connection.StartPort = _port_array[i];
                connection.Port = _port_array[i];

                if (_player_id_array[i] > 0) {
                    if (_player_id_array[i] < min_id)
                        min_id = _player_id_array[i];
                }
                // Slot 0 is this device. Only the other slots go into _game_connection_list, the
                // list that probes and broadcasts iterate.
                if (i == 0) {
                    _my_player_connection = connection;
                } else {
                    _game_connection_list.add(connection);
                }
                _player_connection_list.add(connection);
            }
        }

        // This is the own connection, because slot 0 is added first when its id is positive.
        TacticsBossPlayerConnection my_connection = _player_connection_list.get(0);
        for(TacticsBossPlayerConnection connection: _player_connection_list){
            // A peer with the same global IP as this device, or with either global IP unknown, is
            // reached on its local IP. Everyone else is reached on the global IP. A connection
            // with no address at all is marked invalid.
            if(connection.GlobalIP == null || my_connection.GlobalIP == null || connection.GlobalIP.equals(my_connection.GlobalIP)){
                connection.UDPIP = connection.LocalIP;
            } else {
                connection.UDPIP = connection.GlobalIP;
            }
            if(connection.UDPIP == null){
                connection.Valid = false;
            } else {
                connection.Valid = true;
            }
        }


        // The initial host is the lowest positive player id.
        setHostPlayerID(min_id);

        List<String> ip_list = getIPAddressList();
        String local_ip = getLocalIP();

        if(ip_list == null && local_ip != null){
            String[] local_ip_only = new String[1];
            local_ip_only[0] = local_ip;
        } else if(ip_list != null && local_ip != null) {
            boolean local_add = true;
            for(String ip: ip_list){
                if(local_ip.equals(ip)){
                    local_add = false;
                }
            }
            if(local_add){
                ip_list.add(local_ip);
            }
        }

        if(ip_list != null){
            String[] ip_array = new String[ip_list.size()];
            for(int i = 0; i < ip_list.size(); i++){
                ip_array[i] = ip_list.get(i);
                // Keeps the last address starting with "192." from the interface list.
                if(ip_array[i].startsWith("192.")){
                    _local_ip = new String(ip_array[i]);
                }
            }
        }

        String wifi_ip = getWifiIP();
        // The Wi-Fi address is assigned last, so it is the value _local_ip keeps, whatever the
        // loop above chose.
        _local_ip = wifi_ip;


        init();
    }

    /**
     * Keeps three places in step: the host id, each connection's IsHost flag, and the cached
     * _is_host.
     */
    private void setHostPlayerID(int host_id) {
        _host_player_id = host_id;

        for (TacticsBossPlayerConnection connection : _player_connection_list)
            connection.IsHost = (connection.PlayerID == host_id);
        _is_host = (_player_id == host_id);
    }

    /**
     * Sets up the model, the message queues, resource loading and the map name. sendData checks
     * _send_item_queue for null, so anything sent before this point is dropped.
     */
    private void init() {
        TacticsBossGameModel.init();

        _send_item_queue = new ConcurrentLinkedQueue<SendItem>();
        _recv_item_queue = new ConcurrentLinkedQueue<RecvItem>();

        _player_data_array = new TacticsBossGameData.PlayerData[4];

        ResourceManager.start();

        String map_name;
        // Map numbers below 10 get a leading zero: 7 becomes map_vs_07.json and 13 becomes
        // map_vs_13.json.
        if (_map_no < 10)
            map_name = "map_vs_0" + _map_no + ".json";
        else
            map_name = "map_vs_" + _map_no + ".json";


        MapInfo = new TacticsBossMapInfo();
        MapInfo.Name = map_name;

        // Index 0 and index 1 are the two drawable shot images returned by getSkillShotImage.
        _skill_shot_image_array = new Bitmap[2];
        _skill_shot_image_array[0] = getImage("shot1", "resource");
        _skill_shot_image_array[1] = getImage("shot2", "resource");
    }

    /**
     * Takes the application's shared UDP socket, resets every connection to status 1 (trying
     * direct), and starts the handshake thread. When the thread ends, onConnected is posted to the
     * UI thread.
     */
    private void startConnect() {

        ExApplication app = (ExApplication) this.getApplication();
        _udp_socket = app.getSocket();


        _comm_status = COMM_STATUS.COMM_DIRECT_CONNECTING;

        // Connection status codes used below: 1 trying direct, 2 direct failed, 3 direct ok, 4
        // trying relay, 6 relay ok. Connection is 0 for none, 1 for direct and 2 for relay.
        // DataStatus is the last code heard, and -99 means nothing yet.
        for (TacticsBossPlayerConnection c : _player_connection_list) {
            c.Status = 1;
            c.Connection = 0;
            c.LastRecvMS = 0;
            c.LastSendMS = 0;
            c.DataStatus = -99;
        }

        _init_comm_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The direct phase lasts 5 s. The relay's port report is accepted only after 10 s,
                // and the whole handshake gives up at 15 s. All three are measured from the same
                // start time.
                int direct_connect_try_ms = 5000;
                int change_port_ms = 10000;
                int connect_try_ms = 15000;
                long connect_start_ms = getAppMS();
                byte[] send_data_array_m3_b;
                byte[] send_data_array_m2_b;
                String send_data_array_m3_s;
                String send_data_array_m2_s;
                long direct_connected_ms = 0;
                long direct_connect_fail_ms = 0;

                // Two probe messages: ":-3:<id>:0" is sent to a peer not yet heard with -3 or
                // better, and ":-2:<id>:0" to a peer that has been. A peer is linked once it
                // answers with -2 or better, which means both sides have heard each other.
                send_data_array_m3_s = ":-3:" + _my_player_connection.PlayerID + ":0";
                send_data_array_m2_s = ":-2:" + _my_player_connection.PlayerID + ":0";
                send_data_array_m3_b = null;
                send_data_array_m2_b = null;
                try {
                    send_data_array_m3_b = send_data_array_m3_s.getBytes("UTF-8");
                    send_data_array_m2_b = send_data_array_m2_s.getBytes("UTF-8");
                } catch (Exception e) {
                }
                // Datagrams longer than 480 bytes are cut to this length.
                byte[] buf = new byte[480];
                while (true) {
                    if (_exit_switch)
                        break;

                    long now = getAppMS();
                    long conn_ms = now - connect_start_ms;

                    switch (_comm_status) {
                        case COMM_DIRECT_CONNECTING: {
                            boolean direct_connect_ok = true;
                            // Direct success requires every other player at status 3. With no
                            // other players the check passes at once.
                            for (TacticsBossPlayerConnection c : _game_connection_list) {
                                if (c.Status != 3)
                                    direct_connect_ok = false;
                            }
                            if (direct_connect_ok) {
                                _comm_status = COMM_STATUS.COMM_DIRECT_CONNECTED;
                                direct_connected_ms = now;
                                break;
                            }

                            // After 5 s, peers still at status 1 move to 2. The QUIT state then
                            // either finds them connected or sends them to relay.
                            if (conn_ms > direct_connect_try_ms) {
                                for (TacticsBossPlayerConnection c : _player_connection_list) {
                                    if (c.Status == 1) {
                                        c.Status = 2;
                                        c.LastRecvMS = 0;
                                        c.Connection = 0;
                                    }
                                }
                                _comm_status = COMM_STATUS.COMM_DIRECT_CONNECTING_QUIT;
                                direct_connect_fail_ms = now;

                                break;
                            }

                            for (TacticsBossPlayerConnection c : _game_connection_list) {
                                // Each peer gets a probe at most every 100 ms.
                                if (now > c.LastSendMS + 100) {
                                    byte[] data_array;
                                    if (c.DataStatus >= -3)
                                        data_array = send_data_array_m2_b;
                                    else
                                        data_array = send_data_array_m3_b;
                                    InetAddress ia = null;
                                    try {
                                        ia = InetAddress.getByName(c.UDPIP);
                                    } catch (Exception e) {
                                    }
                                    DatagramPacket packet = new DatagramPacket(data_array, data_array.length, ia, c.Port);
                                    try {
                                        _udp_socket.send(packet);
                                    } catch (Exception e) {
                                    }
                                    c.LastSendMS = now;
                                }
                            }

                            // Zeroing the buffer stops bytes from a longer earlier datagram
                            // trailing the new one. A zero first byte then means nothing was
                            // received within the 25 ms timeout.
                            Arrays.fill(buf, (byte) 0);
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);

                            try {
                                _udp_socket.setSoTimeout(25);
                            } catch (Exception e) {
                            }
                            try {
                                _udp_socket.receive(packet);
                            } catch (IOException e) {
                            }

                            int packet_len = packet.getLength();
                            byte[] data_array = packet.getData();

                            String recv_item_data = null;

                            if (packet_len > 0 && data_array[0] != 0) {
                                try {
                                    // The whole 480-byte buffer is decoded. The trim() below
                                    // removes the trailing zero characters, since trim treats them
                                    // as whitespace.
                                    recv_item_data = new String(data_array, "UTF-8");
                                } catch (Exception e) {
                                }
                            }

                            if (recv_item_data != null) {
                                int data_status = -100;
                                int player_id = 0;

                                recv_item_data = recv_item_data.trim();

                                String code = null;
                                // ":-2:42:0" splits into "", "-2", "42", "0", so index 1 is the
                                // code and index 2 the sender id. A parse failure leaves
                                // data_status at -100, and the message is ignored.
                                String[] data_shunks = recv_item_data.split(":");
                                if (data_shunks != null && data_shunks.length >= 3) {
                                    code = data_shunks[1];
                                    try {
                                        player_id = Integer.parseInt(data_shunks[2]);
                                        data_status = Integer.parseInt(code);
                                    } catch (NumberFormatException e) {
                                    }
                                }

                                // Keeps an early game-start message, so it is not lost while no
                                // game thread is reading.
                                if (player_id > 0 && recv_item_data.startsWith(":0:")) {
                                    _presended_data0 = new String(recv_item_data);
                                }

                                if (data_status > -100 && player_id > 0) {
                                    for (TacticsBossPlayerConnection c : _game_connection_list) {
                                        if (c.PlayerID == player_id) {
                                            c.DataStatus = data_status;
                                            // A code of -2 or better means the peer already hears
                                            // this device, so the link is direct.
                                            if (c.DataStatus >= -2) {
                                                c.Status = 3;
                                                c.Connection = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Keeps reading probe replies after the 5 s cutoff, then waits at least 60
                        // ms before choosing between direct and relay.
                        case COMM_DIRECT_CONNECTING_QUIT: {
                            if (!_exit_switch) {
                                Arrays.fill(buf, (byte) 0);
                                DatagramPacket packet = new DatagramPacket(buf, buf.length);

                                try {
                                    _udp_socket.setSoTimeout(25);
                                } catch (Exception e) {
                                }
                                try {
                                    _udp_socket.receive(packet);
                                } catch (IOException e) {
                                }

                                int packet_len = packet.getLength();
                                byte[] data_array = packet.getData();

                                String recv_item_data = null;

                                if (packet_len > 0 && data_array[0] != 0) {
                                    try {
                                        recv_item_data = new String(data_array, "UTF-8");
                                    } catch (Exception e) {
                                    }
                                }

                                if (recv_item_data != null) {
                                    int data_status = -100;
                                    int player_id = 0;

                                    recv_item_data = recv_item_data.trim();

                                    String code = null;
                                    String[] data_shunks = recv_item_data.split(":");
                                    if (data_shunks != null && data_shunks.length >= 3) {
                                        code = data_shunks[1];
                                        try {
                                            player_id = Integer.parseInt(data_shunks[2]);
                                            data_status = Integer.parseInt(code);
                                        } catch (NumberFormatException e) {
                                        }
                                    }

                                    if (player_id > 0) {
                                        if (recv_item_data.startsWith(":0:"))
                                            _presended_data0 = new String(recv_item_data);
                                    }

                                    if (data_status > -100 && player_id > 0) {
                                        for (TacticsBossPlayerConnection c : _game_connection_list) {
                                            if (c.PlayerID == player_id) {
                                                c.DataStatus = data_status;
                                                if (c.DataStatus >= -2) {
                                                    c.Status = 3;
                                                    c.Connection = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // If every peer reached status 3 during the grace period, the direct
                            // path is kept. Otherwise peers at status 2 move to 4 and the relay
                            // address is resolved.
                            if (now - direct_connect_fail_ms > 60) {
                                boolean direct_connect_test = true;
                                for (TacticsBossPlayerConnection c : _game_connection_list) {
                                    if (c.Status != 3)
                                        direct_connect_test = false;
                                }

                                if (direct_connect_test) {
                                    _comm_status = COMM_STATUS.COMM_DIRECT_CONNECTED;
                                    direct_connected_ms = now;
                                    direct_connect_fail_ms = 0;
                                    break;
                                }

                                for (TacticsBossPlayerConnection c : _player_connection_list)
                                    if (c.Status == 2) {
                                        c.Status = 4;
                                    }
                                _comm_status = COMM_STATUS.COMM_RELAY_CONNECTING;
                                try {
                                    _relay_address = InetAddress.getByName(_relay_server_address);
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                        // Keeps answering for 100 ms, then sends one more probe round so that
                        // peers also see a -2 code, and finishes.
                        case COMM_DIRECT_CONNECTED: {
                            if (!_exit_switch) {
                                Arrays.fill(buf, (byte) 0);
                                DatagramPacket packet = new DatagramPacket(buf, buf.length);

                                try {
                                    _udp_socket.setSoTimeout(25);
                                } catch (Exception e) {
                                }
                                try {
                                    _udp_socket.receive(packet);
                                } catch (IOException e) {
                                }

                                int packet_len = packet.getLength();
                                byte[] data_array = packet.getData();

                                String recv_item_data = null;

                                if (packet_len > 0 && data_array[0] != 0) {
                                    try {
                                        recv_item_data = new String(data_array, "UTF-8");
                                    } catch (Exception e) {
                                    }
                                }

                                if (recv_item_data != null) {
                                    int data_status = -100;
                                    int player_id = 0;

                                    recv_item_data = recv_item_data.trim();

                                    String code = null;
                                    String[] data_shunks = recv_item_data.split(":");
                                    if (data_shunks != null && data_shunks.length >= 3) {
                                        code = data_shunks[1];
                                        try {
                                            player_id = Integer.parseInt(data_shunks[2]);
                                            data_status = Integer.parseInt(code);
                                        } catch (NumberFormatException e) {
                                        }
                                    }

                                    if (player_id > 0 && recv_item_data.startsWith(":0:"))
                                        _presended_data0 = new String(recv_item_data);

                                    if (data_status > -100 && player_id > 0) {
                                        for (TacticsBossPlayerConnection c : _game_connection_list) {
                                            if (c.PlayerID == player_id) {
                                                c.DataStatus = data_status;
                                                if (c.DataStatus >= -2) {
                                                    c.Status = 3;
                                                    c.Connection = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (now - direct_connected_ms > 100) {
                                for (TacticsBossPlayerConnection c : _game_connection_list) {
                                    byte[] data_array;
                                    if (c.DataStatus >= -3)
                                        data_array = send_data_array_m2_b;
                                    else
                                        data_array = send_data_array_m3_b;

                                    InetAddress ia = null;
                                    try {
                                        ia = InetAddress.getByName(c.UDPIP);
                                    } catch (Exception e) {
                                    }
                                    DatagramPacket packet = new DatagramPacket(data_array, data_array.length, ia, c.Port);
                                    try {
                                        _udp_socket.send(packet);
                                    } catch (Exception e) {
                                    }
                                    c.LastSendMS = now;
                                }
                                _comm_status = COMM_STATUS.COMM_CONNECTING_DONE;
                            }
                        }
                        break;
                        // Stays here until every peer has Connection 1 or 2. Peers not yet linked
                        // are reset to status 4 on each pass so they keep getting relay probes.
                        // The 15 s limit counts from the start of the handshake, so it includes
                        // the direct phase.
                        case COMM_RELAY_CONNECTING: {
                            if (!_exit_switch) {
                                boolean relay_oconnect_done = true;
                                for (TacticsBossPlayerConnection c : _game_connection_list) {
                                    if (c.Connection < 1) {
                                        relay_oconnect_done = false;
                                        c.Status = 4;
                                        c.Connection = 0;
                                    }
                                }
                                if (relay_oconnect_done) {
                                    _comm_status = COMM_STATUS.COMM_RELAY_CONNECTIED;
                                    break;
                                }

                                if (conn_ms > connect_try_ms) {
                                    _comm_status = COMM_STATUS.COMM_RELAY_CONNECTING_QUIT;
                                    break;
                                }

                                for (TacticsBossPlayerConnection c : _game_connection_list) {

                                    // Peers already linked directly still get a probe every 200
                                    // ms, so they can finish their own side of the handshake.
                                    if (c.Connection == 1 && now > c.LastSendMS + 200) {
                                        byte[] data_array;
                                        if (c.DataStatus >= -3)
                                            data_array = send_data_array_m2_b;
                                        else
                                            data_array = send_data_array_m3_b;
                                        InetAddress ia = null;
                                        try {
                                            ia = InetAddress.getByName(c.UDPIP);
                                        } catch (Exception e) {
                                        }
                                        DatagramPacket packet = new DatagramPacket(data_array, data_array.length, ia, c.Port);
                                        try {
                                            _udp_socket.send(packet);
                                        } catch (Exception e) {
                                        }
                                        c.LastSendMS = now;
                                    }

                                    // A peer waiting on relay gets a wrapped probe at most every
                                    // 350 ms: "<globalIP>_<port>_:-2:<id>:1:". The relay reads the
                                    // prefix as the destination, and the final 1 tells the
                                    // receiver the message came through the relay. Direct and
                                    // relay probes share LastSendMS.
                                    if ((c.Status == 4) && now > (c.LastSendMS + 350)) {
                                        byte[] relay_data_array = null;
                                        String relay_data_str = null;
                                        if (c.DataStatus >= -3)
                                            relay_data_str = c.GlobalIP + "_" + c.Port + "_" + ":-2:" + _my_player_connection.PlayerID + ":1:";
                                        else
                                            relay_data_str = c.GlobalIP + "_" + c.Port + "_" + ":-3:" + _my_player_connection.PlayerID + ":1:";

                                        try {
                                            relay_data_array = relay_data_str.getBytes("UTF-8");
                                        } catch (Exception e) {
                                        }

                                        InetAddress ia = null;
                                        try {
                                            ia = InetAddress.getByName(_relay_server_address);
                                        } catch (Exception e) {
                                        }

                                        DatagramPacket packet = new DatagramPacket(relay_data_array, relay_data_array.length, ia, _relay_server_port);
                                        try {
                                            _udp_socket.send(packet);
                                        } catch (Exception e) {
                                        }
                                        c.LastSendMS = now;
                                    }
                                }

                                Arrays.fill(buf, (byte) 0);
                                DatagramPacket relay_packet = new DatagramPacket(buf, buf.length);

                                try {
                                    _udp_socket.setSoTimeout(25);
                                } catch (Exception e) {
                                }
                                try {
                                    _udp_socket.receive(relay_packet);
                                } catch (IOException e) {
                                }

                                int relay_packet_len = relay_packet.getLength();
                                byte[] relay_data_array = relay_packet.getData();


                                String recv_item_data = null;
                                if (relay_packet_len > 0 && relay_data_array[0] != 0) {
                                    // Ends the data with a zero byte at the received length before
                                    // decoding. A packet exactly as long as the buffer would have
                                    // no room for it.
                                    relay_data_array[relay_packet_len] = 0;
                                    try {
                                        recv_item_data = new String(relay_data_array, "UTF-8");
                                    } catch (Exception e) {
                                    }

                                    if (recv_item_data != null) {
                                        int data_status = -100;
                                        int player_id = 0;
                                        int port = 0;

                                        recv_item_data = recv_item_data.trim();

                                        String code = null;
                                        String[] data_shunks = recv_item_data.split(":");
                                        if (data_shunks != null && data_shunks.length >= 3) {
                                            code = data_shunks[1];
                                            try {
                                                player_id = Integer.parseInt(data_shunks[2]);
                                                data_status = Integer.parseInt(code);
                                            } catch (NumberFormatException e) {
                                            }
                                            if (player_id > 0 && recv_item_data.startsWith(":0:"))
                                                _presended_data0 = new String(recv_item_data);

                                            // A fifth colon field, once its underscores are
                                            // removed, is read as a port number. For example
                                            // "_5123_" becomes 5123.
                                            if (data_shunks.length >= 5) {
                                                String port_str = data_shunks[4];
                                                String port_num_str = port_str.replace("_", "");
                                                try {
                                                    port = Integer.parseInt(port_num_str);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }

                                        if (data_status > -100 && player_id > 0) {
                                            for (TacticsBossPlayerConnection c : _game_connection_list) {
                                                if (c.PlayerID == player_id) {
                                                    c.DataStatus = data_status;
                                                    // After 10 s, a peer not yet linked takes the first
                                                    // port reported this way, once only, and later sends
                                                    // use it.
                                                    if (c.Connection == 0 && conn_ms > change_port_ms
                                                            && c.ServerPort == 0 && port > 0) {
                                                        c.ServerPort = port;
                                                        c.Port = port;
                                                    }
                                                    // A code of -2 or better arriving through the relay
                                                    // links the peer by relay (status 6, Connection 2).
                                                    if (c.DataStatus >= -2 && c.Connection == 0) {
                                                        c.Status = 6;
                                                        c.Connection = 2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Both the relay success and the relay timeout end in
                        // COMM_CONNECTING_DONE. On timeout, some peers may still have Connection
                        // 0.
                        case COMM_RELAY_CONNECTIED:
                            _comm_status = COMM_STATUS.COMM_CONNECTING_DONE;
                            break;
                        case COMM_RELAY_CONNECTING_QUIT:
                            _comm_status = COMM_STATUS.COMM_CONNECTING_DONE;
                            break;
                    }

                    // Marks the communication layer as ready, which the host checks in
                    // GAME_INITED, and leaves the handshake loop.
                    if (_comm_status == COMM_STATUS.COMM_CONNECTING_DONE) {
                        _comm_inited = true;
                        break;
                    }
                }

                // Peers never heard with -2 or better are marked invalid. broadcast, sendData
                // delivery and the host's start check all skip invalid peers.
                if (!_exit_switch && _comm_status == COMM_STATUS.COMM_CONNECTING_DONE) {
                    for (TacticsBossPlayerConnection c : _player_connection_list) {
                        if (c != _my_player_connection && c.DataStatus < -3) {
                            c.Valid = false;
                            c.Connection = 0;
                        }
                    }
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onConnected();
                        }
                    });
                }
            }
        });
        _init_comm_thread.start();
    }

    /**
     * Runs on the UI thread once the handshake thread has posted it. It waits up to 100 ms for
     * that thread to end, then starts two threads: one dispatches received datagrams and one runs
     * the send/receive loop.
     */
    private void onConnected() {
        if (_init_comm_thread != null && _init_comm_thread.isAlive()) {
            try {
                _init_comm_thread.join(100);
            } catch (Exception e) {
            }
        }
        _init_comm_thread = null;

        _connect_data_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (_exit_switch)
                        break;

                    // Handles one received item per pass. It sleeps 10 ms only when the queue is
                    // empty, so a backlog drains without pauses.
                    RecvItem recv_item = _recv_item_queue.poll();
                    if (recv_item != null && recv_item.Data != null && recv_item.Data.length > 0 && recv_item.Data[0] != 0) {
                        String recv_item_data = null;

                        try {
                            recv_item_data = new String(recv_item.Data, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (recv_item_data != null && recv_item_data.length() > 2) {
                            // A message ending in "_", or with "_" just before its last character,
                            // is cut after its last colon. For example ":-1:42:_" becomes
                            // ":-1:42:".
                            if (recv_item_data.charAt(recv_item_data.length() - 1) == '_' || recv_item_data.charAt(recv_item_data.length() - 2) == '_') {
                                int p_a = recv_item_data.lastIndexOf(":");
                                if (p_a > 1) {
                                    recv_item_data = recv_item_data.substring(0, p_a + 1);
                                }
                            }

                            onUDPDataResv(recv_item_data, recv_item.Address, recv_item.Port, recv_item.RecvMS);
                        }
                    }
                    if (_recv_item_queue.isEmpty()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        // Runs the communication state machine, sends up to four queued items, and receives one
        // datagram per pass. The 20 ms receive timeout sets the pace of the loop.
        _game_comm_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Replays a start message caught during the handshake. processGameData ignores it
                // if the game processor does not exist yet.
                if (_presended_data0 != null)
                    processGameData(_presended_data0);

                byte[] buf = new byte[480];
                long emit_ms = 0;
                int inited_count = 0;
                while (true) {
                    if (_exit_switch)
                        break;
                    long now = getAppMS();
                    switch (_comm_status) {
                        // Sends a heartbeat every 200 ms: ":-1:" once the game is initialised,
                        // ":-2:" before that. Only ":-1:" heartbeats count toward the two needed
                        // to enter COMM_CONNECTED.
                        case COMM_CONNECTING_DONE:
                            if (now - emit_ms > 200) {
                                if (_game_inited) {
                                    broadcast(":-1:" + _my_player_connection.PlayerID + ":");
                                    inited_count++;
                                } else {
                                    broadcast(":-2:" + _my_player_connection.PlayerID + ":0");
                                }
                                emit_ms = now;
                            }
                            if(inited_count >= 2){
                                _comm_status = COMM_STATUS.COMM_CONNECTED;
                            }
                            break;
                        // Records the time of the first entry into this state and keeps a 250 ms
                        // heartbeat going. broadcast appends the route flag, so ":-1:42:" goes out
                        // as ":-1:42:0:" on a direct link.
                        case COMM_CONNECTED:
                            if(_connect_done_ms < 0){
                                _connect_done_ms = getAppMS();
                            }
                            if (now > (emit_ms + 250)) {
                                if (_game_inited)
                                    broadcast(":-1:" + _my_player_connection.PlayerID + ":");
                                else
                                    broadcast(":-2:" + _my_player_connection.PlayerID + ":");

                                emit_ms = now;
                            }
                            break;
                        // A non-host, or a host still waiting, keeps sending heartbeats until the
                        // start message sets _recieve_start0. onGameStart0Recved can also make
                        // this move directly.
                        case COMM_WAIT_SYNC:
                            if (now > (emit_ms + 200)) {
                                broadcast(":-1:" + _my_player_connection.PlayerID + ":");
                                emit_ms = now;

                                if (_recieve_start0) {
                                    _comm_status = COMM_STATUS.COMM_START_SYNC;
                                }
                            }
                            break;
                        // The host enters this state from run(). It sends one more heartbeat and
                        // moves to COMM_START_SYNC.
                        case COMM_PRESTART_SEND:
                            if (now > (emit_ms + 200)) {
                                broadcast(":-1:" + _my_player_connection.PlayerID + ":");

                                emit_ms = now;

                                _comm_status = COMM_STATUS.COMM_START_SYNC;
                            }
                            break;
                        // The host waits for one more 200 ms heartbeat before COMM_ON_GAME, which
                        // startGame waits for. Other players move on at once.
                        case COMM_START_SYNC:
                            if (_is_host) {
                                if (now > (emit_ms + 200)) {
                                    broadcast(":-1:" + _my_player_connection.PlayerID + ":");
                                    emit_ms = now;
                                    _comm_status = COMM_STATUS.COMM_ON_GAME;
                                }
                                break;
                            } else {
                                _comm_status = COMM_STATUS.COMM_ON_GAME;
                            }
                            break;
                    }

                    boolean sent = false;
                    int sent_count = 0;

                    // Sends at most four items per pass: with six queued, four go now and two wait
                    // for the next pass. An item whose target is not a valid connected peer is
                    // dropped by `continue`. It does not count toward the four.
                    do {
                        SendItem send_item = _send_item_queue.poll();
                        if (!_exit_switch && send_item != null && send_item.Data != null && send_item.Data.length() >= 1) {
                            InetAddress ia = null;

                            TacticsBossPlayerConnection con = null;
                            for (TacticsBossPlayerConnection c : _player_connection_list) {
                                // Delivery needs a connection that is valid and linked, with a
                                // matching id.
                                if (c.Valid && c.Connection > 0 && c.PlayerID == send_item.ToID) {
                                    con = c;
                                    break;
                                }
                            }

                            if (con == null)
                                continue;

                            // Direct link: the raw text goes to the peer's chosen address and
                            // port.
                            if (con.Connection == 1) {
                                byte[] data = null;
                                try {
                                    ia = InetAddress.getByName(con.UDPIP);
                                } catch (Exception e) {
                                }
                                int port = con.Port;

                                try {
                                    data = send_item.Data.getBytes("UTF-8");
                                } catch (Exception e) {
                                }
                                DatagramPacket packet = new DatagramPacket(data, data.length, ia, port);

                                try {
                                    _udp_socket.send(packet);
                                    con.LastSendMS = now;
                                } catch (Exception e) {
                                }

                            }

                            // Relay link: the text gets the prefix "<globalIP>_<port>_" and goes
                            // to the relay server, which forwards it.
                            if (con.Connection == 2 && _udp_socket != null) {
                                byte[] data = null;
                                String relay_data_str = con.GlobalIP + "_" + con.Port + "_" + send_item.Data;
                                try {
                                    data = relay_data_str.getBytes("UTF-8");
                                } catch (Exception e) {
                                }
                                DatagramPacket packet = new DatagramPacket(data, data.length, _relay_address, _relay_server_port);
                                try {
                                    _udp_socket.send(packet);
                                    con.LastSendMS = now;
                                } catch (Exception e) {
                                }
                            }
                            sent_count++;
                            if (sent_count > 3)
                                sent = true;
                        } else {
                            sent = true;
                        }
                    } while (!sent);


                    if (!_exit_switch && _udp_socket != null) {
                        Arrays.fill(buf, (byte) 0);
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);

                        try {
                            _udp_socket.setSoTimeout(20);
                        } catch (Exception e) {
                        }
                        try {
                            _udp_socket.receive(packet);
                        } catch (IOException e) {
                        }

                        int packet_len = packet.getLength();
                        byte[] data_array = packet.getData();

                        if (packet_len > 0 && data_array[0] != 0) {
                            // Ends the data with a zero byte when the datagram was shorter than
                            // the buffer. The queued copy below adds its own zero byte in any
                            // case.
                            if (packet_len < buf.length)
                                buf[packet_len] = 0;
                            String sender_address = null;
                            int sender_port = 0;
                            InetAddress ia = packet.getAddress();
                            if (ia != null) {
                                sender_address = ia.getHostAddress();
                                sender_port = packet.getPort();
                            }

                            // The queued item keeps the sender's address and port and the receive
                            // time. The dispatcher thread parses it later.
                            RecvItem recv_item = new RecvItem();
                            recv_item.ConnectionType = 1;
                            recv_item.Address = sender_address;
                            recv_item.Port = sender_port;
                            recv_item.RecvMS = now;
                            recv_item.Data = new byte[packet_len + 1];
                            System.arraycopy(data_array, 0, recv_item.Data, 0, packet_len);
                            recv_item.Data[packet_len] = 0;

                            _recv_item_queue.add(recv_item);
                        }
                    }
                }
            }
        });
        _connect_data_thread.start();
        _game_comm_thread.start();
    }

    public int getConnProcessCounter() {
        return (_conn_process_counter);
    }

    /**
     * Negative ids, and ids not in the list such as CPU slots or the boss, count as valid. Only a
     * listed player that was marked invalid returns false.
     */
    public boolean isValidPlayer(int player_id) {
        if (player_id >= 0) {
            for (TacticsBossPlayerConnection c : _player_connection_list) {
                if (c.PlayerID == player_id)
                    return (c.Valid);
            }
        }

        return (true);
    }

    /**
     * Returns 0 for no link, 1 for direct or 2 for relay. Unknown ids give 0.
     */
    public int getConnectionType(int player_id) {
        for (TacticsBossPlayerConnection c : _player_connection_list) {
            if (c.PlayerID == player_id)
                return (c.Connection);
        }
        return (0);
    }

    public List<TacticsBossPlayerConnection> getConnectionList() {
        return (_player_connection_list);
    }

    /**
     * Returns -1 for an unknown id. Otherwise it returns the last receive time set by
     * onUDPDataResv.
     */
    public long getLastResvMS(int player_id) {
        for (TacticsBossPlayerConnection c : _player_connection_list) {
            if (c.PlayerID == player_id)
                return (c.LastRecvMS);
        }

        return (-1);
    }

    /**
     * Only adds a copy of the text to the queue; the game comm thread sends it later. Ids below 1
     * are ignored, so nothing is ever addressed to CPU slots.
     */
    public synchronized void sendData(int to_id, String data) {
        if (_send_item_queue != null && to_id >= 1 && data != null) {
            SendItem send_item = new SendItem();
            send_item.ToID = to_id;
            send_item.Data = new String(data);
            send_item.SendMS = getAppMS();
            _send_item_queue.add(send_item);
        }
    }

    /**
     * The receiver's onUDPDataResv reads the appended flag as parts[1]. A "1" makes it answer this
     * player through the relay as well.
     */
    public void broadcast(String data) {
        for (TacticsBossPlayerConnection c : _game_connection_list) {
            if (c.Valid && c.Connection > 0) {
                // 末尾にリレー経由なら1、直接なら0を付ける
                int val = (c.Connection == 2) ? 1 : 0;
                sendData(c.PlayerID, data + val + ":");
            }
        }
    }

    /**
     * Parses ":<mode>:<fields>". The mode must be one or two characters, and the message must be
     * longer than 6 characters. For ":-1:42:0:", the header is "-1:42:0:", p is 2, mode is -1 and
     * fields are "42:0:". Synchronized with sendData and deletePlayerFromConnectTable on the
     * activity lock.
     */
    private synchronized void onUDPDataResv(String data, String from_address, int from_port, long resv_ms) {
        if (data != null && data.charAt(0) == ':') {
            String value_str_header = data.substring(1);
            int p = value_str_header.indexOf(":");

            if (data.length() > 6 && (p == 1 || p == 2)) {
                String mode_str = value_str_header.substring(0, p);
                String field_str = value_str_header.substring(p + 1);
                int mode = Integer.parseInt(mode_str);
                int player_id = 0;

                switch (mode) {
                    case -3:
                    case -2:
                    case -1:
                        // Control modes record the sender's last code. A relay flag of "1"
                        // switches the sender's connection to relay, so replies take the same
                        // route. Mode -1 marks the sender as initialised, which the host checks
                        // before starting.
                        if (field_str != null) {
                            String[] parts = field_str.split(":");
                            player_id = Integer.parseInt(parts[0]);
                            TacticsBossPlayerConnection con = null;
                            for (TacticsBossPlayerConnection c : _player_connection_list){
                                if (c.PlayerID == player_id) {
                                    con = c;
                                    if(parts.length >= 2){
                                        if(parts[1].equals("1")){
                                            con.Status = 6;
                                            con.Connection = 2;//relay
                                            c.Status = 6;
                                            c.Connection = 2;//relay
                                        }
                                    }
                                }
                            }
                            if (con != null) {
                                con.DataStatus = mode;
                                if (mode == -1) {
                                    con.Inited = true;
                                }
                            }
                        }
                        break;
                    // For modes 0 to 2 the sender id comes before the first "/". These cases then
                    // fall through to processGameData, as modes 10 and 20 do.
                    case 0:
                    case 1:
                    case 2:
                        if (field_str != null) {
                            String id_str = field_str.substring(0, field_str.indexOf("/"));
                            player_id = Integer.parseInt(id_str);
                        }

                    case 10:
                    case 20:
                        processGameData(data);
                        break;
                }


                // Only messages that set player_id refresh LastRecvMS: control modes and modes 0
                // to 2. The 30-second drop check in run() relies on these times.
                if (player_id > 0) {
                    for (TacticsBossPlayerConnection c : _player_connection_list) {
                        if (c.PlayerID == player_id) {
                            c.LastRecvMS = getAppMS();
                        }
                    }
                }
            }
        }
    }

    public TacticsBossGameProcesser getGameProcesser() {
        return (_game_processer);
    }

    public void sendCommand(TacticsBossGameCommand command) {
        if (_game_processer != null) {
            _game_processer.sendCommand(command);
        }
    }

    /**
     * Turns a wire message into a payload and a type for the game processor. ":0:42/3/5/180:"
     * gives type 0 and "42/3/5/180:". ":10:xyz" gives type 10 and "xyz". ":-1:42:0:" marks player
     * 42 as initialised and passes "42:0:" with type 0. Messages are dropped until initGame
     * creates the processor.
     */
    private void processGameData(String data) {
        if (data != null && _game_processer != null) {
            int type = 0;
            String game_data = null;

            // A single-digit type has its second colon at index 2. The digit is read from the
            // character itself, so ":1:" gives type 1.
            if (data.charAt(2) == ':') {
                type = data.charAt(1) - '0';
                game_data = data.substring(3);
            } else {
                if (data.startsWith(":-1:")) {
                    game_data = data.substring(4);
                    String id_str = game_data.substring(0, game_data.indexOf(":"));
                    int id = Integer.parseInt(id_str);
                    for (TacticsBossPlayerConnection c : _player_connection_list) {
                        if (c.PlayerID == id) {
                            c.Inited = true;
                        }
                    }
                }
                if (data.startsWith(":-2:")) {
                    game_data = data.substring(4);
                    String id_str = game_data.substring(0, game_data.indexOf(":"));
                    int id = Integer.parseInt(id_str);
                    for (TacticsBossPlayerConnection c : _player_connection_list) {
                        if (c.PlayerID == id) {

                        }
                    }
                }
                if (data.startsWith(":10:")) {
                    type = 10;
                    game_data = data.substring(4);
                }
            }

            _game_processer.sendSyncData(game_data, type);
        }
    }

    /**
     * Lists the device's IPv4 addresses; any address containing ":" (IPv6) is skipped, as are
     * loopback and 0.0.0.0. Returns null instead of an empty list.
     */
    public List<String> getIPAddressList() {
        Enumeration<NetworkInterface> nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
        }

        List<String> ip_list = new ArrayList<String>();
        while (nis.hasMoreElements()) {
            NetworkInterface ni = nis.nextElement();
            // 全IPを取得
            Enumeration<InetAddress> addrs = ni.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = addrs.nextElement();

                String address = addr.getHostAddress();

                if (address == null || address.indexOf(":") >= 0)
                    continue;
                if ("127.0.0.1".equals(address))
                    continue;
                if ("0.0.0.0".equals(address))
                    continue;

                ip_list.add(address);
            }
        }

        if (ip_list.size() < 1)
            ip_list = null;

        return (ip_list);
    }

    public String getLocalIP() {
        InetAddress local = null;
        try {
            local = InetAddress.getLocalHost();
        } catch (Exception e) {
        }
        if (local == null)
            return (null);
        return (local.getHostAddress());
    }

    private String getWifiIP() {
        String ip_str = null;

        WifiManager wifii = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifii != null) {
            WifiInfo wi = null;
            try {
                wi = wifii.getConnectionInfo();
            } catch (Exception e) {

            }
            if(wi != null) {
                WifiInfo wifiInfo = wi;
                if (wifiInfo != null) {
                    int ipaddr = wifiInfo.getIpAddress();
                    int val_0 = 0xFF & (ipaddr >> 0);
                    int val_8 = 0xFF & (ipaddr >> 8);
                    int val_16 = 0xFF & (ipaddr >> 16);
                    int val_24 = 0xFF & (ipaddr >> 24);

                    ip_str = val_0 + "." + val_8 + "." + val_16 + "." + val_24;

                    int signal_level_max = 5;

                    WifiManager.calculateSignalLevel(wifiInfo.getRssi(), (signal_level_max));
                }
            }
        }

        return(ip_str);
    }

    public int getLang() {
        return (_lang);
    }

    /**
     * Builds MapInfo from the map JSON and queues the map image for download. Missing cols or rows
     * give 0. Cells missing from "move" stay 0. Objects with no x or y get -1. It returns false
     * only for null or unparsable JSON.
     */
    private boolean setMapJson(String json) {
        if (json == null)
            return (false);

        JSONObject json_obj;
        try {
            json_obj = new JSONObject(json);
        } catch (Exception e) {
            return (false);
        }

        int cols = 0;
        int rows = 0;
        try {
            cols = json_obj.getInt("cols");
            rows = json_obj.getInt("rows");
        } catch (Exception e) {
        }

        String map_image_file = null;
        try {
            map_image_file = json_obj.getString("map_image");
        } catch (Exception e) {
        }

        int[] move_map = new int[cols * rows];
        JSONArray move_list = null;
        try {
            move_list = json_obj.getJSONArray("move");
        } catch (Exception e) {
        }
        if (move_list != null) {
            for (int i = 0; i < cols * rows; i++) {
                if (i < move_list.length()) {
                    try {
                        move_map[i] = move_list.getInt(i);
                    } catch (Exception e) {
                    }
                }
            }
        }

        JSONArray object_data_list = null;
        try {
            object_data_list = json_obj.getJSONArray("object");
        } catch (Exception e) {
        }

        List<TacticsBossGameData.FieldObjectData> field_object_list = null;
        if (object_data_list != null) {
            field_object_list = new ArrayList<TacticsBossGameData.FieldObjectData>();
            for (int i = 0; i < object_data_list.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = (JSONObject) object_data_list.get(i);
                } catch (Exception e) {
                }
                if (obj == null)
                    continue;

                int type = -1;
                int x = -1;
                int y = -1;
                int direction = 0;
                try {
                    type = obj.getInt("type");
                } catch (Exception e) {
                }
                // Only objects with a positive type are kept. Bit 0x20 is added to the type, so
                // map type 3 becomes object type 35.
                if (type > 0) {
                    try {
                        obj.getInt("id");
                    } catch (Exception e) {
                    }
                    try {
                        x = obj.getInt("x");
                    } catch (Exception e) {
                    }
                    try {
                        y = obj.getInt("y");
                    } catch (Exception e) {
                    }
                    try {
                        direction = obj.getInt("direction");
                    } catch (Exception e) {
                    }

                    TacticsBossGameData.FieldObjectData object_data = (new TacticsBossGameData()).new FieldObjectData();
                    object_data.ObjectType = type | 0x20;
                    object_data.Position = new TacticsBossPoint2D(x, y);
                    object_data.Direction = direction;
                    field_object_list.add(object_data);
                }
            }
        }

        TacticsBossGameData.FieldObjectData[] field_object_array = null;
        if (field_object_list != null) {
            field_object_array = new TacticsBossGameData.FieldObjectData[field_object_list.size()];
            for (int i = 0; i < field_object_list.size(); i++) {
                field_object_array[i] = field_object_list.get(i);
            }
        }

        MapInfo.init(cols, rows, map_image_file, move_map, field_object_array);
        if (MapInfo.ImageFileName != null) {
            // loadGame waits until this image, registered under its file name, is loaded.
            ResourceManager.addItem(MapInfo.ImageFileName, SERVER_ROOT + "img/map/" + MapInfo.ImageFileName, 1, null);
        }

        return (true);
    }

    public TacticsBossMainView getMainView() {
        return (_main_view);
    }

    public TacticsBossContentsView getContentsView() {
        return (_contents_view);
    }

    public TacticsBossGameView getGameView() {
        return (_game_view);
    }

    /**
     * Main state machine. Each case does one step and sets the next APP_STATUS, and resource
     * callbacks or helper threads supply the results. A tick lasts at least _tick_unit_ms: 12 ms
     * of work gives an 18 ms sleep, and 40 ms of work still sleeps 1 ms.
     */
    @Override
    public void run() {
        while (true) {
            if (_exit_switch)
                break;
            long start_ms = getMS();

            switch (_app_status) {
                case APP_DISPLAYED:
                    initPlayerSetting();
                    _app_status = APP_STATUS.APP_INITING;
                    break;
                // initApp starts the UDP handshake thread and moves on. Loading data runs at the
                // same time as the handshake.
                case APP_INITING: {
                    initApp();
                }
                break;
                // CPU slots (negative id) get local data with attack, defence and dex all equal to
                // hp × 0.33, so hp 300 gives 99. Job 1–23 and sex 1–2 are random and choose image
                // "c<job>_<sex>". Other slots ask the server for a status text, which
                // onResourceLoadDone parses.
                case APP_INITED: {

                    if (_is_view_setted) {
                        _app_status = APP_STATUS.GAME_PLAYER_LOADING;

                        int number = 1;
                        for (int i = 0; i < _player_id_array.length; i++) {
                            if (_player_id_array[i] < 0) {
                                int data_index = i;
                                String name = "CPU" + number;
                                number++;
                                int level = 1;
                                int hp_max = _player_hp_array[i];
                                int hp = _player_hp_array[i];
                                int atk = (int) (hp * 0.33f);
                                int def = atk;
                                int spd = atk;

                                int job = (int) Math.floor(Math.random() * 23) + 1;
                                int sex = (int) Math.floor(Math.random() * 2) + 1;

                                String image_name = "c" + job + "_" + sex;
                                int[] item_array = null;

                                TacticsBossGameData.PlayerData player_data = (new TacticsBossGameData()).new PlayerData();
                                player_data.PlayerID = _player_id_array[i];
                                player_data.Name = new String(name);
                                player_data.Label = new String(name);
                                player_data.Level = level;
                                player_data.HPMax = hp_max;
                                player_data.HP = hp;
                                player_data.Attack = atk;
                                player_data.Deffence = def;
                                player_data.Dex = spd;
                                player_data.ImageName = image_name;
                                player_data.ItemArray = item_array;

                                _player_data_array[data_index] = player_data;

                            } else {
                                String player_uri = "http://game.example/api/status_get.php?id="+ _player_id_array[i] +"&game=7";

                                ResourceManager.addItem("player:" + i, player_uri, 2, this);
                            }
                        }
                    }
                }
                break;
                // loadPlayer moves on only when all four slots have data.
                case GAME_PLAYER_LOADING:
                    loadPlayer();
                    break;
                case GAME_PLAYER_IMAGE_LOADING:
                    loadPlayerImage();
                    break;
                // The state becomes GAME_CREATING while the map JSON loads. onResourceLoadDone
                // then calls createGame, which sets GAME_CREATED.
                case GAME_PLAYER_LOADED: {
                    _app_status = APP_STATUS.GAME_CREATING;
                    String map_uri = SERVER_ROOT + "data/" + MapInfo.Name;
                    ResourceManager.addItem(MapInfo.Name, map_uri, 2, this);
                }

                break;
                case GAME_CREATED:

                    initGameData();
                    _app_status = APP_STATUS.GAME_VIEW_CREATING;
                    break;
                // The status becomes GAME_VIEW_INITING before the thread starts, so the next tick
                // does not start a second one. The thread sets GAME_VIEW_INITED itself, unless the
                // activity is closing.
                case GAME_VIEW_CREATING:
                    _app_status = APP_STATUS.GAME_VIEW_INITING;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            createGameView();
                            if (!_exit_switch) {
                                initGameView();
                                _app_status = APP_STATUS.GAME_VIEW_INITED;
                            }
                        }
                    }).start();
                    break;
                case GAME_VIEW_INITED:
                    _app_status = APP_STATUS.GAME_LOADING;
                    break;
                case GAME_LOADING:
                    loadGame();
                    break;
                case GAME_LOADED:
                    _app_status = APP_STATUS.GAME_INITING;
                    break;
                case GAME_INITING:
                    initGame();
                    break;
                case GAME_PREPARE_RESOURCE:
                    _game_view.prepareResource();
                    _app_status = APP_STATUS.GAME_INITED;
                    break;
                // The host starts when the handshake is done and every valid peer has sent ":-1:".
                // It also starts 30 s after _connect_done_ms. While waiting, it puts the comm loop
                // into WAIT_SYNC.
                case GAME_INITED:
                    if (_is_host) {
                        boolean inited = false;
                        if (_comm_inited) {
                            inited = true;
                            for (TacticsBossPlayerConnection c : _player_connection_list) {
                                if (c.Valid && c != _my_player_connection && !c.Inited) {
                                    inited = false;
                                }
                            }
                        }

                        if (getAppMS() - _connect_done_ms > 30000 || inited) {
                            _app_status = APP_STATUS.GAME_WAITING_START;
                            _comm_status = COMM_STATUS.COMM_PRESTART_SEND;
                            break;
                        }
                        if (_comm_status == COMM_STATUS.COMM_CONNECTED)
                            _comm_status = COMM_STATUS.COMM_WAIT_SYNC;

                        break;
                }else {
                        if (_comm_status == COMM_STATUS.COMM_CONNECTED) {
                            for (TacticsBossPlayerConnection c : _player_connection_list) {
                                if (c.IsHost && !c.Valid)
                                    changeHost();
                            }

                            if (isHost()) {
                                boolean inited = false;
                                if (_comm_inited) {
                                    inited = true;
                                    for (TacticsBossPlayerConnection c : _player_connection_list) {
                                        if (c.Valid && c != _my_player_connection && !c.Inited) {
                                            inited = false;
                                        }
                                    }
                                }

                                if (getAppMS() - _connect_done_ms > 30000 || inited) {
                                    _app_status = APP_STATUS.GAME_WAITING_START;
                                    _comm_status = COMM_STATUS.COMM_PRESTART_SEND;
                                    break;
                                }

                                if (_comm_status == COMM_STATUS.COMM_CONNECTED)
                                    _comm_status = COMM_STATUS.COMM_WAIT_SYNC;

                                break;
                            } else {
                                _app_status = APP_STATUS.GAME_WAITING_START;
                                _comm_status = COMM_STATUS.COMM_WAIT_SYNC;
                            }
                        }
                        break;
                }
                // A non-host starts as soon as the comm loop reaches START_SYNC or ON_GAME. The
                // host waits for ON_GAME, which the comm loop reaches one heartbeat after
                // START_SYNC.
                case GAME_WAITING_START:
                    if (
                            (!_is_host && (_comm_status == COMM_STATUS.COMM_START_SYNC || _comm_status == COMM_STATUS.COMM_ON_GAME))
                                    || (_is_host && _comm_status == COMM_STATUS.COMM_ON_GAME)
                            ) {
                        startGame();
                    }
                    break;

                // GAME_START falls through to the peer-drop check and then to processGame. It
                // moves to GAME_START2 1.6 s after startGame.
                case GAME_START:
                    if (getAppMS() > _game_start_ms + 1600) {
                        _app_status = APP_STATUS.GAME_START2;
                    }
                case GAME_START2:
                case GAME_PLAYING: {
                    // Each tick removes at most one peer that has been silent for more than 30 s.
                    // It is marked invalid first, so sends and the host election skip it.
                    TacticsBossPlayerConnection drop = null;
                    for (TacticsBossPlayerConnection c : _game_connection_list) {
                        if (c.Valid && c.LastRecvMS < (getAppMS() - 30000)) {
                            c.Valid = false;
                            drop = c;
                            break;
                        }
                    }
                    if (drop != null) {
                        _game_connection_list.remove(drop);
                        onPlayerDisconnect();
                    }
                }
                // GAME_RESULT only keeps the processor running. Earlier states fall through to
                // here.
                case GAME_RESULT:
                    processGame();
                    break;
            }

            if (!_exit_switch) {
                long elapsed = getMS() - start_ms;
                long wait_ms = 1;
                if (elapsed < _tick_unit_ms) {
                    wait_ms = (_tick_unit_ms - elapsed);
                }

                try {
                    Thread.sleep(wait_ms);
                } catch (Exception e) {
                }
            }
            _process_count++;
        }
    }

    private void initApp() {
        startConnect();
        _app_status = APP_STATUS.APP_INITED;
    }

    /**
     * Once all four slots have data, it queues each slot's character sheet,
     * "img/chr/<ImageName>.png", and the boss image, whose path is the intent's image name under
     * the server root.
     */
    private void loadPlayer() {
        boolean player_loaded = true;

        for (int i = 0; i < _player_id_array.length; i++) {
            if (_player_data_array[i] == null)
                player_loaded = false;
        }

        if (player_loaded) {
            _app_status = APP_STATUS.GAME_PLAYER_IMAGE_LOADING;
            for (int i = 0; i < _player_data_array.length; i++) {
                String image_name = _player_data_array[i].ImageName + ".png";
                String image_uri = SERVER_ROOT + "img/chr/" + image_name;
                ResourceManager.addItem("player_image:" + i, image_uri, 1, this);
            }

            String image_name = _boss_data.ImageName;
            String boss_image_uri = "https://game.example/" + image_name;
            ResourceManager.addItem("boss_image:", boss_image_uri, 1, this);
        }
    }

    /**
     * Waits until onResourceLoadDone has cut chips for all four players and for the boss.
     */
    private void loadPlayerImage() {
        boolean player_image_loaded = true;

        for (int i = 0; i < _player_data_array.length; i++) {
            if (_player_data_array[i].ImageList == null)
                player_image_loaded = false;
        }
        if (_boss_data.ImageList == null)
            player_image_loaded = false;

        if (player_image_loaded) {
            _app_status = APP_STATUS.GAME_PLAYER_LOADED;

        }
    }

    /**
     * Acts only when the map item reports status 3 and its JSON parses. Otherwise the status stays
     * GAME_CREATING.
     */
    private void createGame() {
        TacticsBossResourceManager.ResourceItem item = ResourceManager.getItemByName(MapInfo.Name);
        if (item != null && item.Status == 3) {
            if (setMapJson(item.Text))
                _app_status = APP_STATUS.GAME_CREATED;
        }
    }

    /**
     * Builds the start objects on a fixed 9×11 field: the boss is 2×2 at (5,5) in party -1, and
     * four 1×1 players are in party 1. Human slots get object type 17 and CPU slots 18.
     * Placeholder positions are (i*2, i/2+1): (0,1), (2,1), (4,2), (6,2).
     */
    private void initGameData() {
        _game_data = new TacticsBossGameData();
        _game_data.FieldCols = 9;
        _game_data.FieldRows = 11;

        List<TacticsBossGameData.GameObjectData> object_list = new ArrayList<TacticsBossGameData.GameObjectData>();

        TacticsBossGameData.PlayerData boss = (new TacticsBossGameData()).new PlayerData();
        boss.PlayerID = _boss_id;
        boss.Party = -1;
        boss.HPMax = _boss_data.HPMax;
        boss.HP = boss.HPMax;
        boss.Name = _boss_data.Name;
        boss.Attack = _boss_data.Attack;
        boss.Deffence = _boss_data.Deffence;
        boss.Dex = _boss_data.Dex;
        boss.ObjectType = 19;
        boss.Position = new TacticsBossPoint2D(5, 5);
        boss.Width = 2;
        boss.Height = 2;
        boss.ImageList = _boss_data.ImageList;

        object_list.add(boss);

        for (int i = 0; i < 4; i++) {
            TacticsBossGameData.PlayerData player = (new TacticsBossGameData()).new PlayerData();
            player.PlayerID = _player_data_array[i].PlayerID;
            player.Party = 1;
            if (player.PlayerID > 0) {
                player.ObjectType = 17;
            } else {
                player.ObjectType = 18;
            }
            player.Position = new TacticsBossPoint2D(i * 2, (i / 2) + 1);
            player.Width = 1;
            player.Height = 1;
            player.ImageList = _player_data_array[i].ImageList;
            player.Name = _player_data_array[i].Name;
            player.Level = _player_data_array[i].Level;
            player.HP = _player_data_array[i].HP;
            player.HPMax = _player_data_array[i].HPMax;
            player.Attack = _player_data_array[i].Attack;
            player.Deffence = _player_data_array[i].Deffence;
            player.Dex = _player_data_array[i].Dex;

            object_list.add(player);
        }

        _game_data.setObjectList(object_list);
    }

    /**
     * Content width is 95% of the view, or 92% when width/height is above 0.62. On a 1080×1920
     * view the ratio is 0.5625, giving 1026 px. A cell is 1026/9 = 114 px, so the field is
     * 1026×1254 and is centred with a 27 px offset.
     */
    private void createGameView() {
        int content_width = (int) (_view_width * 0.95);
        if (((double) _view_width / _view_height) > 0.62)
            content_width = (int) (_view_width * 0.92);
        int field_size = content_width / _game_data.FieldCols;
        int field_width = content_width / _game_data.FieldCols;
        int field_height = content_width / _game_data.FieldCols;
        field_width *= _game_data.FieldCols;
        field_height *= _game_data.FieldRows;

        if (!_exit_switch) {

            _display = new TacticsBossDisplayView(_main_view, field_width, field_height);
            _contents_view.setGameDisplay(_display, (_view_width - field_width) / 2, 0);

            TacticsBossGameView game_view = new TacticsBossGameView(_main_view, (_game_data.FieldCols) * field_size, _game_data.FieldRows * field_size);
            _display.setGameView(game_view);

            _display.initContents();
            _game_view = game_view;
        }
    }

    private void initGameView() {
        _game_view.init();
    }

    private void loadGame() {
        if (ResourceManager.isLoadedItem(MapInfo.ImageFileName))
        {
            _app_status = APP_STATUS.GAME_LOADED;

        }
    }

    /**
     * The processor needs to know whether this device is host. The non-null field objects from the
     * map are passed to its game. Setting _game_inited switches heartbeats to ":-1:", which lets
     * peers count this player as ready.
     */
    private void initGame() {
        _game_processer = new TacticsBossGameProcesser(_player_id, _is_host);
        _game_processer.setGameData(_game_data);

        List<TacticsBossGameData.FieldObjectData> filed_data_list = new ArrayList<TacticsBossGameData.FieldObjectData>();

        if (MapInfo.FieldObjectArray != null) {
            for (TacticsBossGameData.FieldObjectData data : MapInfo.FieldObjectArray) {
                if (data != null)
                    filed_data_list.add(data);
            }
        }
        _game_processer.getGame().setFieldObjectDataList(filed_data_list);

        _game_processer.getGame().setMapInfo(MapInfo);

        _app_status = APP_STATUS.GAME_PREPARE_RESOURCE;
        _game_inited = true;
    }

    /**
     * Called when the start message arrives. A player already in WAIT_SYNC moves to START_SYNC at
     * once, without waiting for the next heartbeat.
     */
    public void onGameStart0Recved() {
        _recieve_start0 = true;
        if (_comm_status == COMM_STATUS.COMM_WAIT_SYNC)
            _comm_status = COMM_STATUS.COMM_START_SYNC;
    }


    private void processGame() {
        _game_processer.process();
    }

    public void onPlayerTouched(TacticsBossPlayer player) {
        _contents_view.setStatusTargetPlayer(player);
    }

    /**
     * Hands the processor to the views, marks GAME_START and starts the looping BGM. On the host
     * it also picks the start positions and builds the ":0:" start message.
     */
    private void startGame() {
        _game_processer.start();
        _contents_view.getDisplay().getItemHolder().setItemArray(_my_item_array);
        _contents_view.setGameProcesser(_game_processer);
        _display.setGameProcesser(_game_processer);
        _app_status = APP_STATUS.GAME_START;

        _game_start_ms = getAppMS();
        _display.getGameView().onGameStart();
        _contents_view.onGameStart();

        if (_is_host) {
            // Indexes 0–3 are the four player slots and index 4 is the boss.
            _start_player_position_array = new TacticsBossPoint2D[5];
            for (int i = 0; i < 4; i++) {
                _start_player_position_array[i] = new TacticsBossPoint2D();
            }

            List<TacticsBossPoint2D> pos_list = new ArrayList<TacticsBossPoint2D>();

            // Free cells (move value 1) are collected from the three leftmost and three rightmost
            // columns of each row. There must be at least four, because four are taken below.
            for (int y = 0; y < _game_data.FieldRows; y++) {
                for (int x = 0; x < 3; x++) {
                    if (_game_processer.getGame().getMoveMap()[x + y * _game_data.FieldCols] == 1)
                        pos_list.add(new TacticsBossPoint2D(x, y));
                    if (_game_processer.getGame().getMoveMap()[(_game_data.FieldCols - 1 - x) + y * _game_data.FieldCols] == 1)
                        pos_list.add(new TacticsBossPoint2D((_game_data.FieldCols - 1 - x), y));
                }
            }

            TacticsBossPoint2D[] pos_array = new TacticsBossPoint2D[pos_list.size()];
            for (int i = 0; i < pos_list.size(); i++) {
                pos_array[i] = pos_list.get(i);
            }

            pos_list.clear();

            // Makes as many random swaps as there are cells, swapping two random indexes each
            // time. The first four cells after the swaps become the player starts.
            for (int i = 0; i < pos_array.length; i++) {
                int index_a = (int) Math.floor(Math.random() * pos_array.length);
                int index_b = (int) Math.floor(Math.random() * pos_array.length);
                if (index_a != index_b) {
                    TacticsBossPoint2D swap = pos_array[index_a];
                    pos_array[index_a] = pos_array[index_b];
                    pos_array[index_b] = swap;

                }
            }
            for (int i = 0; i < 4; i++) {
                _start_player_position_array[i] = pos_array[i];
            }

            // On the 9×11 field the boss x is in 3.5 to 5.5, so 3, 4 or 5, and y is in 4.5 to 7.5,
            // so 4 to 7.
            int boss_x = (int) ((_game_data.FieldCols / 2.0) - 1 + (Math.random() * 2));
            int boss_y = (int) ((_game_data.FieldRows / 2.0) - 1 + (Math.random() * 3));
            _start_player_position_array[4] = new TacticsBossPoint2D(boss_x, boss_y);

            // Each entry is "<id>/<x>/<y>/180:", players first and then the boss. All of them
            // start facing 180.
            _start_game_data = ":0:";
            for (int i = 0; i < _player_id_array.length; i++) {
                int player_id = _player_id_array[i];
                _start_game_data += (player_id + "/" + (int) _start_player_position_array[i].getX() + "/" + (int) _start_player_position_array[i].getY() + "/180:");
                _game_processer.getGame().getPlayerByID(_player_id_array[i]).setPosition(_start_player_position_array[i]);
                _game_processer.getGame().getPlayerByID(_player_id_array[i]).setDirection(180);
            }
            _start_game_data += (_boss_id + "/" + (int) _start_player_position_array[4].getX() + "/" + (int) _start_player_position_array[4].getY() + "/180:");
            _game_processer.getGame().getPlayerByID(_boss_id).setPosition(_start_player_position_array[4]);
            _game_processer.getGame().getPlayerByID(_boss_id).setDirection(180);
        }
        // Plays at 75% volume, looping. stopBGM or onDestroy releases it.
        _bgm_player = MediaPlayer.create(this, R.raw.tcb_bgm);
        _bgm_player.setLooping(true);
        _bgm_player.setVolume(0.75f, 0.75f);
        _bgm_player.start();

    }

    /**
     * Moves the main loop into GAME_PLAYING and tells the game server and the display that play
     * has begun.
     */
    public void onGamePlayStart() {
        _app_status = APP_STATUS.GAME_PLAYING;
        _game_processer.getServer().onStartPlay();
        _display.onGameStart();
    }

    public boolean isOnInit() {
        return (_app_status == APP_STATUS.GAME_CREATING || _app_status == APP_STATUS.GAME_CREATED);
    }

    public boolean isOnLoad() {
        return (_app_status == APP_STATUS.GAME_VIEW_CREATING || _app_status == APP_STATUS.GAME_VIEW_INITING || _app_status == APP_STATUS.GAME_INITING || _app_status == APP_STATUS.GAME_LOADING || _app_status == APP_STATUS.GAME_LOADED
                || _app_status == APP_STATUS.GAME_PLAYER_IMAGE_LOADING || _app_status == APP_STATUS.GAME_PLAYER_LOADING);
    }

    public boolean isConnecting() {
        return (_comm_status == COMM_STATUS.COMM_DIRECT_CONNECTING || _comm_status == COMM_STATUS.COMM_DIRECT_CONNECTING_QUIT || _comm_status == COMM_STATUS.COMM_RELAY_CONNECTING ||
                _comm_status == COMM_STATUS.COMM_RELAY_CONNECTING_QUIT || _comm_status == COMM_STATUS.COMM_CONNECTING_DONE || _comm_status == COMM_STATUS.COMM_CONNECTED ||
                _comm_status == COMM_STATUS.COMM_WAIT_SYNC);
    }

    public List<TacticsBossPlayerConnection> getPlayerConnectionList() {
        return (_player_connection_list);
    }

    public boolean isOnGame() {
        return (_app_status == APP_STATUS.GAME_PLAYING);
    }

    public COMM_STATUS getCommStatus() {
        return (_comm_status);
    }

    public APP_STATUS getAppStatus() {
        return (_app_status);
    }

    /**
     * Milliseconds since onCreate, from the monotonic nanoTime clock, so clock changes cannot move
     * it.
     */
    public long getAppMS() {
        return (getMS());
    }

    /**
     * res 1 is a win. The result dialogs appear only when win points are enabled (value 1). A loss
     * shows the lose dialog; a win shows the MVP dialog only on the host. Both are delayed 500 ms.
     */
    public void onGameResult(int res) {
        _contents_view.onGameResult(res);
        _game_view.onGameResult(res);
        _app_status = APP_STATUS.GAME_RESULT;

        if (res == 1) {
            playSE(TacticsBossMainActivity.SE_WIN);
        } else {
            playSE(TacticsBossMainActivity.SE_LOSE);
        }
        stopBGM();

        _sendResult = new TacticsBossSendResult(this);

        if (_winPointEnable == 1) {//1のみ勝ち負けがわかる
            if(res != 1){
                _handler.postDelayed(_runnableShowDialogLose,500);
            } else {
                if (isHost()) {
                    _handler.postDelayed(_runnableShowDialogMVP, 500);

                }
            }

        }
    }

    public Bitmap getSkillShotImage(int index) {
        return (_skill_shot_image_array[index]);
    }

    private long getMS() {
        return ((System.nanoTime() - _created_ns) / 1000000);
    }

    public TacticsBossPlayerConnection getPlayerConnection() {
        return (_my_player_connection);
    }

    private int _view_width;
    private int _view_height;

    /**
     * Returns the original bitmap when it already has the requested size. Otherwise it recycles
     * the original once the scaled copy exists.
     */
    public Bitmap getImage(String name, String type, int width, int height) {
        Bitmap bmp = getImage(name, type);
        if (bmp == null)
            return (null);
        if (bmp.getWidth() == width && bmp.getHeight() == height)
            return (bmp);

        Bitmap scaled_bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        if (bmp != scaled_bmp)
            bmp.recycle();
        return (scaled_bmp);
    }

    /**
     * Only type "resource" is looked up, by drawable name in this package. A missing name gives id
     * 0, and decodeResource then returns null.
     */
    public Bitmap getImage(String name, String type) {
        Bitmap bmp = null;
        if (name != null && type != null && type.equals("resource")) {
            int res_id = getResources().getIdentifier(name, "drawable", getPackageName());
            bmp = BitmapFactory.decodeResource(getResources(), res_id);
        }
        return (bmp);
    }

    /**
     * Called by the resource manager for each finished item, and dispatched by name prefix. The
     * map JSON leads to createGame. "player:N" is a status text, "boss_image:" a 3×4 chip sheet,
     * and "player_image:N" a 3×6 chip sheet.
     */
    @Override
    public void onResourceLoadDone(TacticsBossResourceManager.ResourceItem item) {
        if (item == null || item.Name == null)
            return;

        if (item.Name.equals(MapInfo.Name)) {
            createGame();
        }

        if (item.Name.startsWith("player:")) {
            int player_index = Integer.parseInt(item.Name.substring(7));
            if (player_index >= 0 && player_index < _player_id_array.length) {
                int[] item_array = null;
                // 1行ごとにプレイヤー情報が並ぶテキスト
                String[] lines = item.Text.split("\n");
                int player_id = _player_id_array[player_index];
                String name = lines[0].trim();
                int level = Integer.parseInt(lines[1].trim());
                int hp = Integer.parseInt(lines[2].trim());
                int hp_max = Integer.parseInt(lines[3].trim());
                int atk = Integer.parseInt(lines[4].trim());
                int def = Integer.parseInt(lines[5].trim());
                int spd = Integer.parseInt(lines[6].trim());
                String image_name = lines[9].trim();
                if (player_id == _player_id) {
                    _game_id = Integer.parseInt(lines[11].trim());
                }

                // アイテム情報は "-" 区切り
                if (lines.length >= 14 && lines[13] != null) {
                    // Leading, trailing and doubled dashes are removed before splitting: "-x--y-"
                    // becomes "x-y". Names not in the dictionary, or with item number 0 or below,
                    // are skipped. If none are left, item_array stays null.
                    String item_info = lines[13].trim();
                    if (item_info.startsWith("-"))
                        item_info = item_info.substring(1);
                    if (item_info.endsWith("-"))
                        item_info = item_info.substring(0, item_info.length() - 1);
                    item_info = item_info.replace("--", "-");
                    if (item_info.length() > 1) {
                        String[] item_names = item_info.split("-");
                        int item_count = 0;
                        if (item_names.length > 0) {
                            int[] tmp_item_array = new int[item_names.length];
                            for (int i = 0; i < item_names.length; i++) {
                                if (item_names[i] != null && item_names[i].length() > 0
                                        && TacticsBossGameModel.ITEM_NO_DICIONARY.containsKey(item_names[i])) {
                                    int item_no = TacticsBossGameModel.ITEM_NO_DICIONARY.get(item_names[i]).intValue();
                                    if (item_no > 0) {
                                        tmp_item_array[item_count] = item_no;
                                        item_count++;
                                    }
                                }
                            }
                            if (item_count > 0) {
                                item_array = new int[item_count];
                                for (int i = 0; i < item_count; i++) {
                                    item_array[i] = tmp_item_array[i];
                                }
                            }
                        }
                    }
                }

                TacticsBossGameData.PlayerData player_data = (new TacticsBossGameData()).new PlayerData();
                player_data.PlayerID = player_id;
                player_data.Name = new String(name);
                player_data.Label = new String(name);
                // The short label is cut to seven characters, so "ABCDEFGHI" becomes "ABCDEFG".
                for (TacticsBossPlayerConnection c : _player_connection_list) {
                    if (c != null && c.PlayerID == player_id && name != null) {
                        c.Name = new String(name);
                        if (name.length() <= 7)
                            c.Label = new String(name);
                        else
                            c.Label = new String(name.substring(0, 7));
                    }
                }
                player_data.Level = level;
                player_data.HPMax = hp_max;
                player_data.HP = hp;
                player_data.Attack = atk;
                player_data.Deffence = def;
                player_data.Dex = spd;
                player_data.ImageName = image_name;
                player_data.ItemArray = item_array;
                // The local player's items are kept, and startGame later gives them to the item
                // holder.
                if (player_id == _player_id) {
                    _my_item_array = item_array;
                }
                _player_data_array[player_index] = player_data;
            }
        }

        if (item.Name.startsWith("boss_image:")) {
            // 3列4行のキャラチップに分割
            int chip_width = item.Image.getWidth() / 3;
            int chip_height = item.Image.getHeight() / 4;
            Bitmap[] image_array = new Bitmap[12];
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 3; x++) {
                    Bitmap chip = Bitmap.createBitmap(chip_width, chip_height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(chip);
                    canvas.drawBitmap(item.Image, -x * chip_width, -y * chip_height, null);
                    image_array[y * 3 + x] = chip;
                }
            }
            _boss_data.ImageList = image_array;
        }

        if (item.Name.startsWith("player_image:")) {
            int player_index = Integer.parseInt(item.Name.substring(13));
            if (player_index >= 0 && player_index < _player_id_array.length && item.Image != null) {
                // 3列6行のキャラチップのうち先頭16枚を使う
                int chip_width = item.Image.getWidth() / 3;
                int chip_height = item.Image.getHeight() / 6;
                Bitmap[] image_array = new Bitmap[16];
                for (int y = 0; y < 6; y++) {
                    for (int x = 0; x < 3; x++) {
                        if (y * 3 + x < 16) {
                            Bitmap chip = Bitmap.createBitmap(chip_width, chip_height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(chip);
                            canvas.drawBitmap(item.Image, -x * chip_width, -y * chip_height, null);
                            image_array[y * 3 + x] = chip;
                        }
                    }
                }
                _player_data_array[player_index].ImageList = image_array;
            }
        }
    }

    /**
     * The host records the MVP and sends an MVP command numbered one after its last command.
     * Pressing OK then opens the gold/exp dialog.
     */
    private void showDialogMVP() {
        TacticsBossGameModel model = _game_processer.getModel();
        _mvp = new TacticsBossMVP(this, model, _sendResult);
        if (isHost()) {
            _mvp.setMVP();
            TacticsBossPlayer player = model.getPlayerByID(_player_id);
            TacticsBossGameCommand command = TacticsBossGameCommand.createMVPCommand(player, _fi_id, _td_id, _sp_id, _ui_id);
            command.setNo(player.getLastCommandNo() + 1);
            _game_processer.sendCommand(command);
        }
        String message = _mvp.getDialogMessage(_winPoint);

        TextView title_view = new TextView(this);
        title_view.setTextColor(0xFF99CCFF);
        title_view.setTextSize(1, 24.0f);
        title_view.setText(_resources.getString(R.string.mvp_title));
        title_view.setGravity(17);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCustomTitle(title_view);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDialogResult();
            }
        });
        dialog.show();
    }

    /**
     * Score is 3 plus 10 per S item and 1 per W item used. Two S and three W give 3 + 23 = 26,
     * which is sent with result code 2.
     */
    private void showDialogLose() {
        TacticsBossPlayer player = getPlayer();
        int base_score = 3;
        int item_score = player.getUseItemS() * 10 + player.getUseItemW() * 1;
        int score = base_score + item_score;
        _sendResult.sendResult(2, score);

        String message = getString(R.string.mvp_base) + base_score + "\n";
        if (item_score > 0) {
            message += getString(R.string.mvp_item_point) + item_score + "\n";
        }
        message += "\n" + getString(R.string.mvp_total) + score + "\n";

        TextView title_view = new TextView(this);
        title_view.setTextColor(0xFF99CCFF);
        title_view.setTextSize(1, 24.0f);
        if (getLang() == 0)
            title_view.setText("\u52dd\u3061\u70b9");
        else
            title_view.setText("Result");
        title_view.setGravity(17);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCustomTitle(title_view);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Does nothing when gold and exp are both 0, for example when setGold and setExp were never
     * called.
     */
    public void showDialogResult() {
        if (_gold != 0 || _exp != 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(_resources.getString(R.string.gold_exp_result_message, Integer.valueOf(_gold), Integer.valueOf(_exp)));
            dialog.setCancelable(false);
            dialog.setPositiveButton(_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Returning true consumes the back press, so the activity is not closed by it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // 戻るキーはコンソール表示の切り替えに使う
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
            _main_view.switchConsole();
            return (true);
        }
        return (super.dispatchKeyEvent(e));
    }

    /**
     * Runs on a new thread because it makes HTTP calls. Relay-linked players get a delete request,
     * 20 ms apart. Then every connection is marked unlinked and invalid.
     */
    public void deletePlayerConnection() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (_player_connection_list == null)
                    return;
                for (TacticsBossPlayerConnection c : _player_connection_list) {
                    if (_player_connection_list == null)
                        return;
                    if (c != null) {
                        if (c.PlayerID > 0 && c.Connection == 2) {
                            deletePlayerFromConnectTable(c);
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                            }
                        }
                        c.Connection = 0;
                        c.Valid = false;
                        if (_player_connection_list == null)
                            return;
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Synchronized on the activity, so it waits while sendData or onUDPDataResv hold the lock. The
     * read timeout is 1 s, and any error is ignored.
     */
    public synchronized void deletePlayerFromConnectTable(TacticsBossPlayerConnection c) {
        // 中継サーバーのデータ受信用テーブルからプレイヤーを削除する (応答は使わない)
        String uri = DELETE_PLAYER_URI + "?cid=" + c.PlayerID + "&port_num=" + c.Port;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            http.setRequestMethod("GET");
            http.setReadTimeout(1000);
            http.getInputStream().close();
            http.disconnect();
        } catch (Exception e) {
        }
    }

    public void setSeArea(int se_area) {
        _se_area = se_area;
    }

    /**
     * Does nothing when the pool has been released by onPause or the activity is closing. The SE_
     * constants select the named samples. Any other value is a raw resource id looked up in
     * _soundIds, and an unknown id looks up 0.
     */
    public void playSE(int se) {
        if (_se_sound_pool == null || _exit_switch)
            return;

        switch (se) {
            case SE_EXPLOSION:
                _se_sound_pool.play(_se_explosion, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            case SE_SKILL:
                _se_sound_pool.play(_se_skill, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            case SE_CANNON:
                _se_sound_pool.play(_se_cannon, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            case SE_CIRCLE:
                _se_sound_pool.play(_se_circle, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            case SE_WIN:
                _se_sound_pool.play(_se_win, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            case SE_LOSE:
                _se_sound_pool.play(_se_lose, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            case SE_WALK1:
                _se_sound_pool.play(_se_walk1, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            case SE_WALK2:
                _se_sound_pool.play(_se_walk2, 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            default:
                // それ以外はリソースIDで登録した効果音
                _se_sound_pool.play(_soundIds.get(se), 1.0f, 1.0f, 0, 0, 1.0f);
                break;
        }
    }

    public void stopBGM() {
        if (_bgm_player != null) {
            _bgm_player.stop();
            _bgm_player.release();
            _bgm_player = null;
        }
    }

    /**
     * Returns null until initGame creates the processor.
     */
    public TacticsBossPlayer getPlayer() {
        if (_game_processer == null)
            return (null);
        return (_game_processer.getModel().getPlayerByID(_player_id));
    }

    /**
     * Called by the UDP send thread when the item server answers. Only a reply starting ":ok" uses
     * the item. The item name comes back through getData, and its number decides whether the W or
     * the S counter goes up, for the lose-dialog score.
     */
    @Override
    public void onUDPRecv(TacticsBossUDPSendThread sender, byte[] data) {
        // 応答が ":ok" で始まる場合のみアイテムを使う
        if (sender != null && sender.getSendData() != null && data != null && data.length >= 4
                && data[0] == ':' && data[1] == 'o' && data[2] == 'k') {
            String item = sender.getData();
            if (item != null) {
                int item_no = TacticsBossGameModel.ITEM_NO_DICIONARY.get(item).intValue();
                if (item_no > 0) {
                    TacticsBossPlayer player = _game_processer.getModel().getPlayerByID(_player_id);
                    switch (item_no) {
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                        case 12:
                        case 15:
                        case 17:
                        case 19:
                            player.incUseItemW();
                            break;
                        case 3:
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                        case 13:
                        case 14:
                        case 16:
                        case 18:
                        case 20:
                            player.incUseItemS();
                            break;
                    }
                    useItem(item_no);
                }
            }
        }
    }

    @Override
    public void onUDPError(TacticsBossUDPSendThread sender) {
    }

    /**
     * Item numbers 2–20 that have a name in the table need server approval before use.
     */
    private boolean isMoneyItem(int item_no) {
        return (item_no >= 2 && item_no < 21 && TacticsBossGameModel.ITEM_NAME_DICIONARY[item_no] != null);
    }

    private void useItem(int no) {
        if (no >= 1) {
            _game_view.useItem(no);
        }
    }

    public TacticsBossDisplayView getDisplayView() {
        return (getContentsView().getDisplay());
    }

    public TacticsBossItemHolder getItemHolder() {
        return (getDisplayView().getItemHolder());
    }

    /**
     * Item 1 is used at once. Items 2–20 send an encoded request by UDP, and onUDPRecv uses the
     * item only when the server accepts it. Numbers outside 1–20 are ignored.
     */
    public void onPlayerItemUse(int no) {
        if (no < 1 || no >= 21)
            return;

        if (no == 1) {
            useItem(no);
        } else if (isMoneyItem(no)) {
            String item_name = TacticsBossGameModel.ITEM_NAME_DICIONARY[no];
            String data = GetEncryptionText(_player_id, item_name);
            TacticsBossUDPSendThread send_thread = new TacticsBossUDPSendThread(data, ExApplication.serverIp("203.0.113.17"), 55554, 5555);
            send_thread.setData(item_name);
            send_thread.setReciver(this);
            send_thread.start();
        }
    }

    /**
     * Builds "hash,id/31,id%31," followed by one pair per name part. Each character maps through
     * GetAlphabetNum and the numbers are joined as digits; a part t becomes 7t/41 and 7t%41. For
     * id 100 and "a_b": 3,7; "11" gives 1,36; "12" gives 2,2. The sum is 51, 51%37 = 14, so the
     * result is "14,3,7,1,36,2,2,".
     */
    private String GetEncryptionText(int id, String itemText) {
        long temp1 = id / 31L;
        long temp2 = id % 31L;
        long[] itemTemp1 = new long[2];
        long[] itemTemp2 = new long[2];
        String[] name = new String[2];
        for (int i = 0; i < 2; i++) {
            name[i] = "";
            itemTemp1[i] = 0;
            itemTemp2[i] = 0;
        }

        // "_" 区切りの各部分を数字列に置き換えてから変換する
        int count = 0;
        for (int i = 0; i < itemText.length(); i++) {
            if (String.valueOf(itemText.charAt(i)).equals("_")) {
                // A part is converted when a "_" ends it. Without any "_", count stays 0 and the
                // first pair is 0,0.
                if (count < 2) {
                    long temp = Long.parseLong(name[count]);
                    itemTemp1[count] = 7L * temp / 41L;
                    itemTemp2[count] = 7L * temp % 41L;
                    count++;
                }
            } else {
                name[count] = name[count] + String.valueOf(GetAlphabetNum(String.valueOf(itemText.charAt(i))));
            }
        }
        // With exactly one "_", the part after it has no ending "_", so it is converted here.
        if (count == 1) {
            long temp = Long.parseLong(name[count]);
            itemTemp1[count] = 7L * temp / 41L;
            itemTemp2[count] = 7L * temp % 41L;
        }

        long sum = temp1 + temp2;
        for (int i = 0; i <= count; i++) {
            sum += itemTemp1[i] + itemTemp2[i];
        }
        long hash = sum % 37L;

        String text = String.valueOf(hash) + "," + String.valueOf(temp1) + "," + String.valueOf(temp2) + ",";
        for (int i = 0; i <= count; i++) {
            text = text + String.valueOf(itemTemp1[i]) + "," + String.valueOf(itemTemp2[i]) + ",";
        }
        return (text);
    }

    private int GetAlphabetNum(String text) {
        // a-z は 11-36、0-9 は 37-46、それ以外は 0
        String table = "abcdefghijklmnopqrstuvwxyz0123456789";
        // Input longer than one character, or a character outside the lowercase table, gives 0.
        int index = (text.length() == 1) ? table.indexOf(text) : -1;
        if (index < 0)
            return (0);
        return (index + 11);
    }

    /**
     * Leaving by the home key or a task switch ends the battle activity, and onDestroy cleans up.
     */
    @Override
    public void onUserLeaveHint() {
        finish();
    }

    /**
     * onPause releases the pool, so it is rebuilt on every resume. It allows 35 streams on stream
     * type 3 (STREAM_MUSIC). Walk sounds 1 and 2 load the same file. Other effects are registered
     * under their raw resource id for playSE's default branch.
     */
    @Override
    public void onResume() {
        super.onResume();
        _se_sound_pool = new SoundPool(35, 3, 0);
        _se_walk1 = _se_sound_pool.load(getApplicationContext(), R.raw.se49, 1);
        _se_walk2 = _se_sound_pool.load(getApplicationContext(), R.raw.se49, 1);
        _se_explosion = _se_sound_pool.load(getApplicationContext(), R.raw.explosion, 1);
        _se_cannon = _se_sound_pool.load(getApplicationContext(), R.raw.cannon, 1);
        _se_skill = _se_sound_pool.load(getApplicationContext(), R.raw.skill, 1);
        _se_circle = _se_sound_pool.load(getApplicationContext(), R.raw.circle, 1);
        _se_win = _se_sound_pool.load(getApplicationContext(), R.raw.win_battle, 1);
        _se_lose = _se_sound_pool.load(getApplicationContext(), R.raw.lose_battle, 1);
        _soundIds.put(R.raw.se10, _se_sound_pool.load(getApplicationContext(), R.raw.se10, 1));
        _soundIds.put(R.raw.se13, _se_sound_pool.load(getApplicationContext(), R.raw.se13, 1));
        _soundIds.put(R.raw.se16, _se_sound_pool.load(getApplicationContext(), R.raw.se16, 1));
        _soundIds.put(R.raw.se19, _se_sound_pool.load(getApplicationContext(), R.raw.se19, 1));
        _soundIds.put(R.raw.se20, _se_sound_pool.load(getApplicationContext(), R.raw.se20, 1));
        _soundIds.put(R.raw.se21, _se_sound_pool.load(getApplicationContext(), R.raw.se21, 1));
        _soundIds.put(R.raw.se22, _se_sound_pool.load(getApplicationContext(), R.raw.se22, 1));
        _soundIds.put(R.raw.se25, _se_sound_pool.load(getApplicationContext(), R.raw.se25, 1));
        _soundIds.put(R.raw.se29, _se_sound_pool.load(getApplicationContext(), R.raw.se29, 1));
        _soundIds.put(R.raw.se31, _se_sound_pool.load(getApplicationContext(), R.raw.se31, 1));
        _soundIds.put(R.raw.se43, _se_sound_pool.load(getApplicationContext(), R.raw.se43, 1));
        _soundIds.put(R.raw.se47, _se_sound_pool.load(getApplicationContext(), R.raw.se47, 1));
        _soundIds.put(R.raw.se54, _se_sound_pool.load(getApplicationContext(), R.raw.se54, 1));
        _soundIds.put(R.raw.se59, _se_sound_pool.load(getApplicationContext(), R.raw.se59, 1));
        _soundIds.put(R.raw.se72, _se_sound_pool.load(getApplicationContext(), R.raw.se72, 1));
        _soundIds.put(R.raw.se75, _se_sound_pool.load(getApplicationContext(), R.raw.se75, 1));
        _soundIds.put(R.raw.se87, _se_sound_pool.load(getApplicationContext(), R.raw.se87, 1));
        _soundIds.put(R.raw.se109, _se_sound_pool.load(getApplicationContext(), R.raw.se109, 1));
        _soundIds.put(R.raw.pzb_player_damage, _se_sound_pool.load(getApplicationContext(), R.raw.pzb_player_damage, 1));
        _soundIds.put(R.raw.pzb_enemy_damage, _se_sound_pool.load(getApplicationContext(), R.raw.pzb_enemy_damage, 1));
        _soundIds.put(R.raw.tcb_se_fire, _se_sound_pool.load(getApplicationContext(), R.raw.tcb_se_fire, 1));
        _soundIds.put(R.raw.tcb_se_freez2, _se_sound_pool.load(getApplicationContext(), R.raw.tcb_se_freez2, 1));
        _soundIds.put(R.raw.tcb_se_shield2, _se_sound_pool.load(getApplicationContext(), R.raw.tcb_se_shield2, 1));
        _soundIds.put(R.raw.tcb_se_damage1, _se_sound_pool.load(getApplicationContext(), R.raw.tcb_se_damage1, 1));
        _soundIds.put(R.raw.tcb_se_damage2, _se_sound_pool.load(getApplicationContext(), R.raw.tcb_se_damage2, 1));
        _soundIds.put(R.raw.tcb_se_cannon2, _se_sound_pool.load(getApplicationContext(), R.raw.tcb_se_cannon2, 1));
    }

    /**
     * Releasing the pool makes playSE a no-op until onResume. BGM is only paused, not released.
     */
    @Override
    public void onPause() {
        if (_se_sound_pool != null) {
            _se_sound_pool.release();
            _se_sound_pool = null;
        }
        if (_bgm_player != null) {
            _bgm_player.pause();
        }
        super.onPause();
    }

    /**
     * Starts the relay cleanup thread first, while the connection list is intact. Then it sets
     * _exit_switch so every loop ends, and waits at most 100 ms for each thread it joins.
     */
    @Override
    public void onDestroy() {
        deletePlayerConnection();
        if (_game_view != null)
            _game_view.onDestroy();
        _main_view.onDestroy();
        _exit_switch = true;
        if (_bgm_player != null) {
            _bgm_player.stop();
            _bgm_player.release();
            _bgm_player = null;
        }
        if (_main_process_thread != null) {
            try {
                _main_process_thread.join(100);
            } catch (Exception e) {
            }
            _main_process_thread = null;
        }
        if (_connect_data_thread != null) {
            try {
                _connect_data_thread.join(100);
            } catch (Exception e) {
            }
            _connect_data_thread = null;
        }
        if (_init_comm_thread != null) {
            try {
                _init_comm_thread.join(100);
            } catch (Exception e) {
            }
            _init_comm_thread = null;
        }
        if (_sendResult != null) {
            _sendResult.remove();
            _sendResult = null;
        }
        if (_mvp != null) {
            _mvp.remove();
            _mvp = null;
        }
        super.onDestroy();
    }

    /**
     * Posts to the UI thread, so background threads can call it.
     */
    public void showToast(final String toast) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TacticsBossMainActivity.instance, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Main-loop states, roughly in the order run() moves through them.
     */
    public enum APP_STATUS {
        NONE,
        APP_CREATED,
        APP_DISPLAYED,
        APP_INITING,
        APP_INITED,
        GAME_PLAYER_LOADING,
        GAME_PLAYER_IMAGE_LOADING,
        GAME_PLAYER_LOADED,
        GAME_CREATING,
        GAME_CREATED,
        GAME_VIEW_CREATING,
        GAME_VIEW_INITING,
        GAME_VIEW_INITED,
        GAME_LOADING,
        GAME_LOADED,
        GAME_INITING,
        GAME_INITED,
        GAME_PREPARE_RESOURCE,
        GAME_WAITING_START,
        GAME_START,
        GAME_START2,
        GAME_PLAYING,
        GAME_RESULT,
        EXITING,
        EXITED
    }

    /**
     * Handshake states first, then the in-game sync states that the game comm thread steps
     * through.
     */
    public enum COMM_STATUS {
        NONE,
        COMM_DIRECT_CONNECTING,
        COMM_DIRECT_CONNECTING_QUIT,
        COMM_DIRECT_CONNECTED,
        COMM_RELAY_CONNECTING,
        COMM_RELAY_CONNECTING_QUIT,
        COMM_RELAY_CONNECTIED,
        COMM_CONNECTING_DONE,
        COMM_CONNECTED,
        COMM_WAIT_SYNC,
        COMM_PRESTART_SEND,
        COMM_START_SYNC,
        COMM_ON_GAME,
        COMM_GAME_OVER,
        COMM_RESULT
    }

    /**
     * ToID is the target player id, used to find its connection when the item is sent.
     */
    private class SendItem {
        public String Data;
        public long SendMS;
        public int ToID;
    }

    /**
     * Data is the raw datagram plus a trailing zero byte. Address and Port are the sender's, or
     * null and 0 if the packet carried no address.
     */
    private class RecvItem {
        public String Address;
        public int ConnectionType;
        public byte[] Data;
        public int Port;
        public long RecvMS;
    }
}
