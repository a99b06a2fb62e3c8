/*
 * Runs a two-player tactics match on Android, either as host, as client or against a built-in CPU
 * opponent. init() reads the talk texts and the match JSON, sizes the square-cell field to the
 * screen width and builds paints and bitmaps. loadResource() then fetches effect, map and
 * character images on a worker thread, and process() advances one tick per call through loading,
 * waiting for the opponent, syncing, play and result (mAppStatus), while drawGame() and
 * drawResult() render the shared state. The host's Server resolves commands and produces sync
 * strings that are both sent and applied locally; a client queues its commands and resends them
 * until a player line acknowledges their number. Datagrams from the opponent reach onUDPRecv, are
 * split into tagged lines and applied by the set*Data parsers, which overwrite the player, field
 * object, projectile, event and talk state that drawing reads; paid items go through a separate
 * UDP registration exchange before their command is sent.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import org.json.JSONArray;
import org.json.JSONObject;

//Activityクラス以外の役目を行うクラス
public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver {
    public static final int GAMESTATE_NONE = 0;
    public static final int GAMESTATE_SELECTING = 1;

    /**
     * Item numbers index ITEM_NAME_DICIONARY and ITEM_LABEL_DICIONARY, travel as the first field
     * of "item" command parameters, and reappear inside status codes: for example 0x80 + 2 = 130
     * selects the ITEM_HPCARE_W effect row in drawGame. Some constants share a value (6 and 7 each
     * belong to two names, and both ALLCARE names are 14), so code cannot tell those pairs apart.
     * ITEM_MAX is the array length, so valid numbers run from 0 to 20.
     */
    public static final int ITEM_POTION = 1;
    public static final int ITEM_HPCARE_W = 2;
    public static final int ITEM_HPCARE_S = 3;
    public static final int ITEM_REVIVAL_W = 4;
    public static final int ITEM_REVIVAL_S = 5;
    public static final int ITEM_BLIND_A = 6;
    public static final int ITEM_BLIND_B = 7;
    public static final int ITEM_CHANGE_W = 6;
    public static final int ITEM_CHANGE_S = 7;
    public static final int ITEM_THUNDER_W = 8;
    public static final int ITEM_THUNDER_S = 9;
    public static final int ITEM_APCARE_W = 10;
    public static final int ITEM_APCARE_S = 11;
    public static final int ITEM_SPCARE_W = 12;
    public static final int ITEM_SPCARE_S = 13;
    public static final int ITEM_ALLCARE_W = 14;
    public static final int ITEM_ALLCARE_S = 14;
    public static final int ITEM_POISON_W = 15;
    public static final int ITEM_POISON_S = 16;
    public static final int ITEM_BLINDER_W = 17;
    public static final int ITEM_BLINDER_S = 18;
    public static final int ITEM_SC_CAT_W = 19;
    public static final int ITEM_SC_CAT_S = 20;
    public static final int ITEM_MAX = 21;

    /**
     * Row numbers of mChrEffectImageArray. loadResource fills row i with eight frames from the
     * matching ceff_ drawables, and drawGame picks rows by these positions, so the order here, the
     * loader's switch and the draw switches must change together.
     */
    private static final int CHR_EFFECT_BLINDED_W_IMAGE = 0;
    private static final int CHR_EFFECT_BLINDED_S_IMAGE = 1;
    private static final int CHR_EFFECT_POISONED_W_IMAGE = 2;
    private static final int CHR_EFFECT_POISONED_S_IMAGE = 3;
    private static final int CHR_EFFECT_THUNDERED_W_IMAGE = 4;
    private static final int CHR_EFFECT_THUNDERED_S_IMAGE = 5;
    private static final int CHR_EFFECT_ALLCARED_S_IMAGE = 6;
    private static final int CHR_EFFECT_APCARED_W_IMAGE = 7;
    private static final int CHR_EFFECT_APCARED_S_IMAGE = 8;
    private static final int CHR_EFFECT_REVIVAL_W_IMAGE = 9;
    private static final int CHR_EFFECT_REVIVAL_S_IMAGE = 10;
    private static final int CHR_EFFECT_HPCARED_W_IMAGE = 11;
    private static final int CHR_EFFECT_HPCARED_S_IMAGE = 12;
    private static final int CHR_EFFECT_SPCARED_W_IMAGE = 13;
    private static final int CHR_EFFECT_SPCARED_S_IMAGE = 14;
    private static final int CHR_EFFECT_CHANGE_S_IMAGE = 15;
    private static final int CHR_EFFECT_SC_CAT_W_IMAGE = 16;
    private static final int CHR_EFFECT_SC_CAT_S_IMAGE = 17;
    private static final int CHR_EFFECT_IMAGE_NUM = 18;

    public static final int USERSTATE_NONE = 0;
    public static final int USERSTATE_TRAPPED = 1;
    public static final int USERSTATE_BLINDED = 2;

    public static final int MESSAGE_ITEM_NUM = 6;

    /**
     * Assigned in the constructor to the newest instance and never cleared in this class.
     */
    public static GameMain instance;

    /**
     * Static paints for the floating HP change numbers, replaced by every init(). drawGame writes
     * each number twice, first filled with the In paint and then stroked with the Out paint, which
     * gives it an outline.
     */
    private static Paint mDHPMinusInPaint;
    private static Paint mDHPMinusOutPaint;
    private static Paint mDHPPlusInPaint;
    private static Paint mDHPPlusOutPaint;

    private Paint _talk_view_message_paint;
    private Paint _talked_view_message_paint;

    /**
     * Four colour rows (blue, green, gold, black, in that order) by six frames of item-use
     * backgrounds, decoded at 320x240 in init(). drawGame stretches one frame over the field while
     * an item status is young, and destroy() recycles them. Frames whose drawable is missing stay
     * null.
     */
    private Bitmap[][] _item_use_bg_list;
    /**
     * Talk number to text in the current language, read from messages.txt by init(). It is also
     * handed to the talk panel, and drawGame uses it to turn talk numbers from the log into bubble
     * text.
     */
    private HashMap<Integer, String> _messages_dic;
    /**
     * Talk entries received or added locally, kept unique by ID through addTalkLog and
     * setMessageData. drawGame only shows entries whose TalkMS is within 4000 ms of mGameMS.
     */
    private ArrayList<TalkLogItem> _talk_log;
    /**
     * Offset from a bubble's top-left corner to its text anchor: half the bubble width, since the
     * text paint is centre-aligned, and 66% of the bubble height as the baseline. The _talked_
     * pair does the same for the opponent's bubble.
     */
    int _talk_text_dx;
    int _talk_text_dy;
    private Bitmap _talk_view_bg;
    /**
     * Talk number whose arrival sound was last played. drawGame uses it to play the sound once per
     * new incoming message number instead of on every frame the bubble is shown.
     */
    int _talked_id_se;
    int _talked_text_dx;
    int _talked_text_dy;
    private Bitmap _talked_view_bg;
    /**
     * Recorded by onFieldTouchDown so onFieldTouchUp can decide, from duration and drag distance,
     * whether the gesture is a turn swipe or a cell tap.
     */
    long _touch_start_ms;
    int _touch_start_x;
    int _touch_start_y;

    /**
     * Volatile because the UDP callback writes them while the tick reads them. A client's sync()
     * sends nothing while connectingFlag is set, and resvingFlag goes up when
     * onEnemyPlayerSendData starts and down after a multi-line packet has been applied.
     */
    public volatile boolean connectingFlag;
    public volatile boolean resvingFlag;

    /**
     * Current APPSTATE_ value, written by process(), setGameJson, setGameStatusData and
     * onDestroy(). It is volatile because onUDPRecv reads it on the receive thread to drop late
     * packets.
     */
    private volatile int mAppStatus;

    public static final String SYNC_DATA_VER = "01";

    static final String SET_TIME_URI = "http://game-server.example/udp/set_time.php";
    static final String IP_DATA_URI = "http://game-server.example/udp/get_ip.php";
    static final String DELETE_URI = "http://game-server.example/udp/delete_data.php";

    /* フィールドのセル横数 */
    private int _field_cell_cols;
    /* フィールドのセル縦数 */
    private int _field_cell_rows;
    /* フィールド描画のセルの幅 */
    private int _field_cell_width;
    /* フィールド描画のセルの高さ */
    private int _field_cell_height;
    /* フィールド描画の幅 */
    private int _field_view_width;
    /* フィールド描画の高さ */
    private int _field_view_height;

    /**
     * Raised once by onDestroy() or destroy(). The loader thread, the parsers, drawing and the
     * tick all test it and stop early, so after it is set the instance is only fit for disposal.
     */
    private volatile boolean mExitSwitch;

    /**
     * A stalled connection during play sets START in process(), and the next process() call turns
     * it into DONE and shows the disconnect result. Any value other than NONE makes
     * onEnemyPlayerSendData ignore further packets.
     */
    public static final int COMMCHECK_STATE_NONE = 0;
    public static final int COMMCHECK_STATE_START = 1;
    public static final int COMMCHECK_STATE_CHECKING = 2;
    public static final int COMMCHECK_STATE_DONE = 3;

    /**
     * process() tests these as literals. The normal flow is 5 LOADING, 7 WAIT_ENEMY_INIT, 6
     * WAIT_SYNC, 8 GAME_NORMAL, 10 GAME_RESULT, 11 GAME_END; failure goes 3 then 4, and
     * onDestroy() sets 99. Because the numbers do not follow that order, a range test such as
     * mAppStatus<6 covers loading and failure but not the wait in state 7, while 6 to 8 covers
     * both waits and play.
     */
    public static final int APPSTATE_NONE = 0;
    public static final int APPSTATE_GETIPINFO = 1;
    public static final int APPSTATE_CONNECTING = 2;
    public static final int APPSTATE_CONNECTING_FAIL_EXIT = 3;
    public static final int APPSTATE_CONNECTING_FAIL_CLOSING = 4;
    public static final int APPSTATE_LOADING = 5;
    public static final int APPSTATE_WAIT_SYNC = 6;
    public static final int APPSTATE_WAIT_ENEMY_INIT = 7;
    public static final int APPSTATE_GAME_NORMAL = 8;
    public static final int APPSTATE_LOSTCONNECT_CHECKING = 9;
    public static final int APPSTATE_GAME_RESULT = 10;
    public static final int APPSTATE_GAME_END = 11;
    public static final int APPSTATE_CLOSED = 99;

    private Paint mAttackableCellPaint;
    private Paint mAttackedPaint;
    private Bitmap mBulletImage;
    /**
     * Projectiles keyed by ID, created or moved by setExtraObjectData type 2. X and Y are in
     * hundredths of a cell, and entries are never removed in this class.
     */
    private ArrayList<ExtraObject> mBulletList;
    /**
     * 18 rows of eight frames each, built on the loader thread at 1.5 cells square. A frame is
     * null when its drawable is absent, and onDestroy() recycles the whole array.
     */
    private Bitmap[][] mChrEffectImageArray;
    /**
     * Client queue of sent commands. gameProcess resends the first one whose Recieved flag is
     * false every third tick, and setPlayerData sets that flag when the host reports the matching
     * command number as processed.
     */
    private ArrayList<Command> mCommandList;
    /**
     * Replaced by setPlayerData with a fresh list on each player packet. drawGame maps each Effect
     * type from 1 to 18 to an image row and uses its Stage as the frame.
     */
    private ArrayList<Effect> mEffectList;
    private Bitmap mExplosionImage;
    /**
     * Pixel centre of the drawn field, used to centre the VS panel.
     */
    int mFieldCenterX;
    int mFieldCenterY;
    private Bitmap[] mFieldObjectImageList;
    private ArrayList<FieldObject> mFieldObjectList;
    /**
     * Object type per cell, indexed cols*y + x, with 0 where no object was placed. Type 6 is what
     * isCannon and the fire preview test, and type 4 cells are what the CPU seeks when far from
     * its target.
     */
    private int[] mFieldObjectMap;
    String mFrameMSInfo;
    Paint[] mFrameSpanMSPaintArray;
    /**
     * Game clock in ms, taken from the host's game status line. It drives status ages, pulse
     * timing and the talk window.
     */
    private int mGameMS;
    /**
     * Value from the game status line. 1 shows the VS panel and feeds mVSDisplayMS, 2 marks play
     * and moves the activity to ST status 31, and 3 ends the match once state 8 is reached.
     */
    private int mGameStatus;
    /**
     * Match length, set to 90000 ms by init(). A result reached when mGameMS is at least this uses
     * the time-up wording.
     */
    private int mGameTimeMS;
    Bitmap mItemButtonsBitmap;
    Rect mItemButtonsBitmapRect;
    private int mItemButtonsHeight;
    Rect mItemButtonsRBitmapRect;
    Rect mItemButtonsRViewRect;
    Rect mItemButtonsViewRect;
    private int mItemButtonsWidth;
    /**
     * Sum of +1 or +10 per paid item registered by useItem; it is added to the result score.
     */
    private int mItemScore;
    int mLostConnectCheckResult;
    long mLostConnectCheckSendMS;
    long mLostConnectCheckStartMS;
    private Bitmap mMapBG;
    private String mMapBGFileName;
    /**
     * Event log entries, rebuilt from scratch by every setEventLogData call and exposed through
     * getMessageList.
     */
    private ArrayList<EventLogItem> mMessageList;
    private Paint mMoveCellPaint;
    /**
     * Walkability per cell from the JSON "move" array, indexed cols*y + x. Only the value 1 counts
     * as walkable in canMove.
     */
    private int[] mMoveMap;
    /**
     * Time of the last accepted item button click; onItemButtonClicked ignores clicks within 1000
     * ms of it.
     */
    long mPrevItemButtonClickedMS;
    /**
     * Ticks handled by process(). Modulo tests on it schedule status sends (every 7th), syncs
     * (every 3rd or 4th), client heartbeats (every 9th) and the cannon preview blink.
     */
    private int mProcessCount;
    private long mProcessMS;
    private Paint mResultMessageInPaint;
    private Paint mResultMessageOutPaint;
    private Paint mResultScoreMessageInPaint;
    private Paint mResultScoreMessageOutPaint;
    /**
     * Number for the next command. sendCommand writes it into the command line and increments it,
     * and the host echoes it back as LastProcessedCommandNo.
     */
    int mSendCommandNo;
    /**
     * Downloaded bitmaps keyed by resource name, and the URLs they come from. setGameJson fills
     * the paths, loadImage the bitmaps, and loadResource slices the character sheets out of them.
     */
    HashMap<String, Bitmap> mServerResourceBitmap;
    HashMap<String, String> mServerResourcePath;
    private Paint mShootCellDPaint;
    private Paint mShootCellPaint;
    private Bitmap[] mSkillShotImageList;
    private ArrayList<ExtraObject> mSkillShotList;
    /**
     * Indexed by a skill shot's Status: 0 draws at half alpha, 1 opaque, 2 at quarter alpha.
     */
    private Paint[] mSkillShotPaintList;
    Paint[] mStartMessageEnameNamePaintList;
    Paint[] mStartMessageEnameScorePaintList;
    String mStartMessageEnemyName;
    String mStartMessageEnemyScore;
    int mTestVar;
    /**
     * Milliseconds into the VS panel display, taken from the game status line while mGameStatus is
     * 1. drawGame derives the panel alpha from it.
     */
    private int mVSDisplayMS;
    Bitmap mVSInfoBitmap;
    Bitmap[] mVSInfoBitmapArray;
    String[] mVSInfoBtimapNameArray;
    int mVSInfoFLeftX;
    int mVSInfoFLeftY;
    int mVSInfoFRightX;
    int mVSInfoFRightY;
    int mVSInfoMessageX;
    int mVSInfoMessageY;
    Paint mVSInfoPaint;
    int mVSInfoPanelX;
    int mVSInfoPanelY;
    int mVSInfoSpecialX;
    int mVSInfoSpecialY;

    /**
     * process() time at which the last opponent datagram arrived. While it is 0 no timeout can
     * fire, so the timeout clocks only start after first contact.
     */
    private long mUDPSuccessMS;

    /**
     * Snapshot of each player as parsed from the game JSON, kept apart from mPlayerList, which
     * sync packets keep overwriting.
     */
    private Player[] mJsonPlayerList;
    private String mGameClientSendTemplate = "g_c_[:id:]_[:status:]_[:command:]";
    private String mGameServerSendTemplate = "g_s_[:id:]_[:status:]_[:command:]_[:sync:]";
    /**
     * Command line format: id 123, number 7, "move" with "3:4:0" becomes "123:7:move/3:4:0".
     */
    private String mCommandTemplate = "[:id:]:[:no:]:[:command:]/[:params:]";
    /**
     * Positions matter here. 0 to 9 are the digit images, 10 the panel, 11 and 12 the score
     * captions, 13 and 14 the bonus caption, and 15 to 18 two pairs of alternating frames. init's
     * size switch and drawGame index by these numbers, so both language lists must stay aligned.
     */
    String[] mVSInfoBtimapNameJAArray = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "point_back",
            "point_text0", "point_text1", "bonus_back", "bonus_text", "f1", "f2", "f3", "f4"};
    String[] mVSInfoBtimapNameEnArray = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "point_back",
            "point_text0_en", "point_text1_en", "bonus_back", "bonus_text", "f1", "f2", "f3", "f4"};
    /**
     * Created only on the host in init(); null on clients.
     */
    private Server mServer;
    private Player[] mPlayerList;
    /**
     * Peer link assigned by setConnectResult; until then sendData and sendDataIfEmpty do nothing.
     */
    private UDPSocketThread2 mEnemyPlayerUDPThread;
    /**
     * Item registration exchange in flight. usePlayerItem replaces any previous one, and
     * onItemServerSendData stops it after the reply.
     */
    private UDPSocketThread mItemRegUDPThread;
    private Thread mLocalResourceLoaderThread;
    /**
     * Set on the main thread by onResourceLoaded; state 5 in process() waits for it.
     */
    private volatile boolean mResourceLoaded;
    private boolean mIsServer;
    /**
     * Count of accepted game status lines since entering state 7. State 6 needs it above zero
     * before play can start.
     */
    private int mSyncCount;
    /**
     * Start of the state 7 wait; after 12000 ms the wait ends even without the opponent.
     */
    private long mEnemyInitWaitStartMS;
    /**
     * Disables the network timeouts and the host's per-tick sync sends, and makes gameProcess run
     * CPUPlayerProcess every game tick.
     */
    private boolean mVSCPU;
    /**
     * When the result state began. drawResult waits 500 ms after it, and state 10 ends between
     * 1000 and 10000 ms after it.
     */
    private long mGameResultMS;
    private String mResultScoreMessage;
    private String mResultMessage;
    /**
     * Time of the last turn, move, attack or fire command. Further field commands within 300 ms of
     * it are dropped, and the skill button also checks it.
     */
    private volatile long _field_commanded_ms;
    
    private MainActivity _activity;
    
    /**
     * _connect_fail_closing is raised by the pre-game timeout and stops gameProcess and both
     * timeout checks. _connect_fail_close makes onConnectionFailExit run its teardown only once.
     */
    private volatile boolean _connect_fail_closing;
    private volatile boolean _connect_fail_close;
    private volatile int _comm_check_status;

    /**
     * Created on the constructing thread; the loader thread and item UDP replies post work onto
     * it.
     */
    Handler mHandler;

    /**
     * Name to item number, its reverse, and the display label per number, all filled in the
     * constructor.
     */
    HashMap<String, Integer> ITEM_NO_DICIONARY;
    String[] ITEM_NAME_DICIONARY;
    String[] ITEM_LABEL_DICIONARY;

    /**
     * Screen size in pixels. Cell size is derived from the width, and the result text is centred
     * on both dimensions.
     */
    int _screen_width;
    int _screen_height;

    /**
     * Builds the item dictionaries and the two player records. Index 0 of player_list must be the
     * local player and index 1 the opponent, because every later method reads mPlayerList in that
     * order; player_list needs at least two entries.
     */
    public GameMain(MainActivity activity, List<PlayerInfo> player_list, int screen_width, int screen_height) {
        GameMain.instance = this;
        this._activity = activity;

        this._connect_fail_closing = false;
        this._connect_fail_close = false;

        this.mHandler = new Handler();

        {
            // Keys double as item button identifiers in onItemButtonClicked and as the names
            // GetEncryptionText encodes for registration.
            this.ITEM_NO_DICIONARY = new HashMap<String, Integer>();
            this.ITEM_NO_DICIONARY.put("item_potion", ITEM_POTION);

            this.ITEM_NO_DICIONARY.put("item0_1w", ITEM_HPCARE_W);
            this.ITEM_NO_DICIONARY.put("item0_1s", ITEM_HPCARE_S);

            this.ITEM_NO_DICIONARY.put("item0_2w", ITEM_REVIVAL_W);
            this.ITEM_NO_DICIONARY.put("item0_2s", ITEM_REVIVAL_S);

            this.ITEM_NO_DICIONARY.put("item0_4w", ITEM_CHANGE_W);
            this.ITEM_NO_DICIONARY.put("item0_4s", ITEM_CHANGE_S);

            this.ITEM_NO_DICIONARY.put("item0_6w", ITEM_THUNDER_W);
            this.ITEM_NO_DICIONARY.put("item0_6s", ITEM_THUNDER_S);

            this.ITEM_NO_DICIONARY.put("item12_1w", ITEM_APCARE_W);
            this.ITEM_NO_DICIONARY.put("item12_1s", ITEM_APCARE_S);
            this.ITEM_NO_DICIONARY.put("item12_2w", ITEM_SPCARE_W);
            this.ITEM_NO_DICIONARY.put("item12_2s", ITEM_SPCARE_S);

            this.ITEM_NO_DICIONARY.put("item0_7s", ITEM_ALLCARE_S);

            this.ITEM_NO_DICIONARY.put("item0_3w", ITEM_POISON_W);
            this.ITEM_NO_DICIONARY.put("item0_3s", ITEM_POISON_S);

            this.ITEM_NO_DICIONARY.put("item0_5w", ITEM_BLINDER_W);
            this.ITEM_NO_DICIONARY.put("item0_5s", ITEM_BLINDER_S);

            this.ITEM_NO_DICIONARY.put("item0_8w", ITEM_SC_CAT_W);
            this.ITEM_NO_DICIONARY.put("item0_8s", ITEM_SC_CAT_S);

            ITEM_NAME_DICIONARY = new String[ITEM_MAX];
            ITEM_LABEL_DICIONARY = new String[ITEM_MAX];
            // Reverse map: every number from 1 to 20 receives exactly one name here, and index 0
            // stays null.
            for (String item_name : this.ITEM_NO_DICIONARY.keySet()) {
                int item_no = this.ITEM_NO_DICIONARY.get(item_name);
                ITEM_NAME_DICIONARY[item_no] = item_name;
            }
            
            // Fallback label for every slot, including any number the language blocks below do not
            // name.
            for (int i = 0; i <ITEM_LABEL_DICIONARY.length; i++) {
                ITEM_LABEL_DICIONARY[i] = "アイテム";
            }
            
            // Language 0 gets Japanese labels; any other value gets the English set.
            if (this._activity.getLang() == 0) {
                ITEM_LABEL_DICIONARY[1] = "回復薬";
                ITEM_LABEL_DICIONARY[ITEM_POISON_W] = "ポイズン（弱）";
                ITEM_LABEL_DICIONARY[ITEM_POISON_S] = "ポイズン（強）";
                ITEM_LABEL_DICIONARY[ITEM_THUNDER_W] = "サンダー（弱）";
                ITEM_LABEL_DICIONARY[ITEM_THUNDER_S] = "サンダー（強）";
                ITEM_LABEL_DICIONARY[ITEM_REVIVAL_W] = "蘇生（弱）";
                ITEM_LABEL_DICIONARY[ITEM_REVIVAL_S] = "蘇生（強）";
                ITEM_LABEL_DICIONARY[ITEM_CHANGE_W] = "チェンジ（弱）";
                ITEM_LABEL_DICIONARY[ITEM_CHANGE_S] = "チェンジ";
                ITEM_LABEL_DICIONARY[ITEM_ALLCARE_S] = "万能薬（強）";

                ITEM_LABEL_DICIONARY[ITEM_HPCARE_W] = "HP回復（弱）";
                ITEM_LABEL_DICIONARY[ITEM_HPCARE_S] = "HP回復（強）";
                ITEM_LABEL_DICIONARY[ITEM_APCARE_W] = "行動回復（弱）";
                ITEM_LABEL_DICIONARY[ITEM_APCARE_S] = "行動回復（強）";
                ITEM_LABEL_DICIONARY[ITEM_SPCARE_W] = "必殺回復（弱）";
                ITEM_LABEL_DICIONARY[ITEM_SPCARE_S] = "必殺回復（強）";
                
                ITEM_LABEL_DICIONARY[ITEM_BLINDER_W] = "暗やみ（弱）";
                ITEM_LABEL_DICIONARY[ITEM_BLINDER_S] = "暗やみ（強）";
                
                ITEM_LABEL_DICIONARY[ITEM_SC_CAT_W] = "窮鼠（弱）";
                ITEM_LABEL_DICIONARY[ITEM_SC_CAT_S] = "窮鼠（強）";
            }else {
                ITEM_LABEL_DICIONARY[1] = "Potion";

                ITEM_LABEL_DICIONARY[ITEM_POISON_W] = "Poison(W)";
                ITEM_LABEL_DICIONARY[ITEM_POISON_S] = "Poison(S)";
                ITEM_LABEL_DICIONARY[ITEM_THUNDER_W] = "Thunder(W)";
                ITEM_LABEL_DICIONARY[ITEM_THUNDER_S] = "Thunder(S)";
                ITEM_LABEL_DICIONARY[ITEM_REVIVAL_W] = "Reborn(W)";
                ITEM_LABEL_DICIONARY[ITEM_REVIVAL_S] = "Reborn(S)";
                ITEM_LABEL_DICIONARY[ITEM_CHANGE_W] = "チェンジ（弱）";
                ITEM_LABEL_DICIONARY[ITEM_CHANGE_S] = "Change";
                ITEM_LABEL_DICIONARY[ITEM_ALLCARE_S] = "Special Potion";

                ITEM_LABEL_DICIONARY[ITEM_HPCARE_W] = "HP Potion(W)";
                ITEM_LABEL_DICIONARY[ITEM_HPCARE_S] = "HP Potion(S)";
                ITEM_LABEL_DICIONARY[ITEM_APCARE_W] = "AP Potion(W)";
                ITEM_LABEL_DICIONARY[ITEM_APCARE_S] = "AP Potion(S)";
                ITEM_LABEL_DICIONARY[ITEM_SPCARE_W] = "SP Potion(W)";
                ITEM_LABEL_DICIONARY[ITEM_SPCARE_S] = "SP Potion(S)";
                
                ITEM_LABEL_DICIONARY[ITEM_BLINDER_W] = "Darkness(W)";
                ITEM_LABEL_DICIONARY[ITEM_BLINDER_S] = "Darkness(S)";

                ITEM_LABEL_DICIONARY[ITEM_SC_CAT_W] = "Cornered rat(W)";
                ITEM_LABEL_DICIONARY[ITEM_SC_CAT_S] = "Cornered rat(S)";
            }
        }

        {
            this.mUDPSuccessMS = 0;

            // Both arrays start from the same list values. setGameJson later overwrites the
            // mPlayerList entries and replaces the mJsonPlayerList entries with copies.
            this.mJsonPlayerList = new Player[2];

            this.mJsonPlayerList[0] = new Player(this);
            this.mJsonPlayerList[0].ID = player_list.get(0).ID;
            this.mJsonPlayerList[0].Platform = 1;
            this.mJsonPlayerList[0].AppVer = 207;

            this.mJsonPlayerList[1] = new Player(this);
            this.mJsonPlayerList[1].ID = player_list.get(1).ID;
            this.mJsonPlayerList[1].Platform = 0;
            this.mJsonPlayerList[1].AppVer = 0;

            this.mPlayerList = new Player[2];

            this.mPlayerList[0] = new Player(this);
            this.mPlayerList[0].ID = player_list.get(0).ID;
            this.mPlayerList[0].Platform = 1;
            this.mPlayerList[0].AppVer = 207;

            this.mPlayerList[1] = new Player(this);
            this.mPlayerList[1].ID = player_list.get(1).ID;
            this.mPlayerList[1].Platform = 0;
            this.mPlayerList[1].AppVer = 0;

            // Addresses are copied only when present, so a null does not overwrite the Player
            // default; the port is always copied.
            for (int i = 0; i < 2; i++) {
                if (player_list.get(i).LocalIP != null) {
                    this.mPlayerList[i].LocalIP = player_list.get(i).LocalIP;
                }
                if (player_list.get(i).GlobalIP != null) {
                    this.mPlayerList[i].GlobalIP = player_list.get(i).GlobalIP;
                }

                this.mPlayerList[i].Port = player_list.get(i).Port;
            }
            // an ID of -1 for the second player means a CPU opponent
            if (player_list.get(1).ID == -1) {
                this.mVSCPU = true;
            }

            // Reset here; state 6 counts game status lines in it.
            this.mSyncCount = 0;

            // Both UDP templates are personalised with the local player's ID up front.
            this.mGameServerSendTemplate = this.mGameServerSendTemplate.replace("[:id:]", String.valueOf(this.mPlayerList[0].ID));
            this.mGameClientSendTemplate = this.mGameClientSendTemplate.replace("[:id:]", String.valueOf(this.mPlayerList[0].ID));
        }
        
        this._comm_check_status = COMMCHECK_STATE_NONE;
        
        this._screen_width = screen_width;
        this._screen_height = screen_height;
    }

    public MainActivity getActivity () {
        return this._activity;
    }
    
    public String getMapBGFileName(){
        return mMapBGFileName;
    }

	/**
	 * Prepares one match: reads the talk texts, parses the game JSON, sizes the field to the
	 * screen width, and builds paints and bitmaps. It must run after the constructor and before
	 * process() or drawGame. Whenever mExitSwitch is raised it returns early and leaves later
	 * fields unset.
	 */
	public void init(boolean is_server, String game_json) {

		mGameTimeMS = 90000;
				
		// Per-match counters start at zero, so a repeated init does not carry over the item score
		// or the debounce times.
		mItemScore = 0;
		_field_commanded_ms = 0;
		mPrevItemButtonClickedMS = 0;

		mIsServer = is_server;

		_talk_log = new ArrayList<TalkLogItem>();

		InputStream is = null;
		BufferedReader br = null;
		_messages_dic = new HashMap<Integer, String>();
		// A missing messages.txt leaves _messages_dic empty. Bubble lookups then return null and
		// nothing is drawn for them.
		try {
			is = _activity.getAssets().open("messages.txt");
		}catch(Exception e) {
			;
		}
		if(is != null) {
			try {
				br = new BufferedReader(new InputStreamReader(is));
			}catch(Exception e) {
				;
			}
		}
		// Each line is tab separated: number, Japanese text, English text. Column 1 is used unless
		// the language is 1, which selects column 2. Lines with fewer than three columns, a number
		// that is not a positive integer, or an empty text are skipped, and a repeated number
		// keeps the later text.
		if(br != null) {
			int index = 1;
			int lang = this._activity.getLang();
			try {
				if(lang == 1) index = 2;
				while(true) {
					String line = br.readLine();
					if(line == null) break;
					line = line.trim();
					String array[] = line.split("\t");
					if(array.length < 3) continue;
					int talk_no = 0;
					try {	talk_no = Integer.parseInt(array[0]); } catch(Exception e) { }
					if(talk_no <= 0) continue;
					if(array[index] == null || array[index].length() <= 0) continue;
					_messages_dic.put(talk_no, array[index]);
				}
			}catch(Exception e) {
				;
			}
		}

		mServerResourcePath = new HashMap<String, String>();
		mServerResourceBitmap = new HashMap<String, Bitmap>();

		// Exit checks between stages let onDestroy() cut initialisation short.
		if(mExitSwitch) {
			return;
		}

		// Only the host owns a Server, and setGameJson below needs it to receive the field objects
		// and jump cells.
		if(mIsServer) {
			mServer = new Server(this);
		}

		this.mCommandList = new ArrayList<Command>();
		this.mBulletList = new ArrayList<ExtraObject>();
		this.mSkillShotList = new ArrayList<ExtraObject>();
		this.mEffectList = new ArrayList<Effect>();

		mSkillShotPaintList = new Paint[3];
		mSkillShotPaintList[0] = new Paint();
		mSkillShotPaintList[0].setAlpha(128);
		mSkillShotPaintList[1] = new Paint();
		mSkillShotPaintList[2] = new Paint();
		mSkillShotPaintList[2].setAlpha(64);

		this.mAttackedPaint = new Paint();
		
		setGameJson(game_json); // _field_cell_cols、_field_cell_rowsを設定。
		if(mExitSwitch) return;

		// フィールドとコンテンツサイズの設定
		_field_cell_width = _screen_width / _field_cell_cols;
		// Cells are square and sized from the screen width alone, so the field view may be a few
		// pixels narrower than the screen. For example, width 1080 with 7 columns gives 154 px
		// cells and a 1078 px view.
		_field_cell_height = _field_cell_width;
		_field_view_width = _field_cell_width * _field_cell_cols;
		_field_view_height = _field_cell_height * _field_cell_rows;
		
		// The screen is told the final field size before any bitmap is scaled to it.
		_activity.getScreen().onFieldSizeSetted(_field_view_width, _field_view_height);
		_activity.setSTStatus(21);


		// 画像のセット

		if (mExitSwitch) {
			return;
		}

		// The image name list depends on the language because captions 11 and 12 have English
		// variants.
		if(this._activity.getLang() == 0) {
			mVSInfoBtimapNameArray = mVSInfoBtimapNameJAArray;
		}
		else {
			mVSInfoBtimapNameArray = mVSInfoBtimapNameEnArray;
		}
		mVSInfoBitmapArray = new Bitmap[mVSInfoBtimapNameArray.length];
		// Each VS image is scaled to a fraction of the field width, with the height derived from
		// that width by a fixed factor. A missing drawable yields a null entry.
		for(int i = 0; i < mVSInfoBitmapArray.length; i++) {
			int res_id = _activity.getResources().getIdentifier(mVSInfoBtimapNameArray[i], "drawable", _activity.getPackageName());
			int width;
			int height;
			switch(i) {
				case 10:
					width = (int)(_field_view_width * 0.85);
					height = (int)(width * 0.15714285714285714);
					break;
				case 11:
					width = (int)(_field_view_width * 0.4);
					height = (int)(width * 0.10268948655256724);
					break;
				case 12:
					if(_activity.getLang() == 0) {
						width = (int)(_field_view_width * 0.4 * 0.1784841075794621);
						height = (int)(width * 0.5753424657534246);
					}
					else {
						width = (int)(_field_view_width * 0.4 * 0.3691931540342298);
						height = (int)(width * 0.2781456953642384);
					}
					break;
				case 13: // ボーナスロケットまで…背景
				case 14: // ボーナスロケットまで…テキスト
					width = (int)(_field_view_width * 0.3);
					height = (int)(width * 0.484);
					break;
				case 15:
				case 16:
				case 17:
				case 18:
					width = (int)(_field_view_width * 0.16);
					height = (int)(width * 0.8);
					break;
				case 0:// 数字
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				default:
					// Digits, and any index without its own case, are square and one fourteenth of
					// the field width.
					width = (int)(_field_view_width/14);
					height = width;
					break;
			}
			mVSInfoBitmapArray[i] = createScaledResourceBitmap(res_id, width, height);
		}

		if (mExitSwitch) {
			return;
		}

		// 中心位置
		mFieldCenterX = _field_cell_cols * _field_cell_width / 2;
		// Centre of the drawn field in pixels.
		mFieldCenterY = _field_cell_rows * _field_cell_height / 2;

		mVSInfoMessageX     = (int)(mVSInfoPanelX + mVSInfoBitmapArray[10].getWidth() * 0.15);
		mVSInfoMessageY     = (int)(mVSInfoPanelY + mVSInfoBitmapArray[10].getHeight() * 0.50);
		mVSInfoSpecialX	    = (int)(mVSInfoPanelX - (_field_cell_width * 0.20));
		mVSInfoSpecialY     = (int)(mVSInfoPanelY - (mVSInfoBitmapArray[10].getHeight()/1.8));


		// The composed VS bitmap is 5% wider and 60% taller than the panel image, to leave room
		// for the captions.
		int vs_width 		= (int)(mVSInfoBitmapArray[10].getWidth() * 1.05);
		int vs_height 		= (int)(mVSInfoBitmapArray[10].getHeight() * 1.60);


		// Panel position on the field: centred on the field centre, then nudged left by 2.5% of
		// its width. The flame frame positions are derived from it.
		mVSInfoPanelX	    = (int) (mFieldCenterX)  - mVSInfoBitmapArray[10].getWidth()/2 - (int)(mVSInfoBitmapArray[10].getWidth() * 0.025);
		mVSInfoPanelY       = (int) (mFieldCenterY)  - mVSInfoBitmapArray[10].getHeight()/2;
		mVSInfoFLeftX       = (int) (mVSInfoPanelX + mVSInfoBitmapArray[15].getWidth() * 0.28);
		mVSInfoFLeftY       = (int) (mVSInfoPanelY - mVSInfoBitmapArray[15].getHeight()/10);
		mVSInfoFRightX      = (int) (mVSInfoFLeftX + vs_width * 0.78);
		mVSInfoFRightY      = (int) (mVSInfoPanelY - mVSInfoBitmapArray[15].getHeight()/10);

		// The panel, caption and score digits are drawn into this bitmap once here, so drawGame
		// only has to blit and fade it.
		mVSInfoBitmap = Bitmap.createBitmap(vs_width, vs_height, Bitmap.Config.ARGB_8888);

		// 次の得点
		int info_centerY = (int)(mVSInfoBitmapArray[10].getHeight() * 1.10);
		// The score row is centred vertically at 110% of the panel height.
		Canvas vs_canvas = new Canvas(mVSInfoBitmap);
		vs_canvas.drawBitmap(mVSInfoBitmapArray[10], (int)(mVSInfoBitmapArray[10].getWidth() * 0.05), (int)(mVSInfoBitmapArray[10].getHeight() * 0.60) - 1, null);
		vs_canvas.drawBitmap(mVSInfoBitmapArray[11], (int)(mVSInfoBitmapArray[10].getWidth() * 0.19), info_centerY - mVSInfoBitmapArray[11].getHeight()/2, null);
		int messageX = (int)(mVSInfoBitmapArray[10].getWidth() * 0.19) + mVSInfoBitmapArray[11].getWidth();
		// The score is clamped to 0..999 and drawn digit by digit from the most significant end.
		// For 57, score_col is 2 and score_div 10: the loop draws 5 and keeps 7, then draws 7 with
		// score_div 1.
		int score = mPlayerList[0].Score;
		if(score < 0) score = 0;
		if(score > 999) score = 999;
		int score_v = score;
		int score_col = 0;
		if(score >= 0 && score < 10) {
			score_col = 1;
		}
		if(score >= 10 && score < 100) {
			score_col = 2;
		}
		if(score >= 100 && score < 1000) {
			score_col = 3;
		}
		if(score >= 1000 && score < 10000) {
			score_col = 4;
		}
		int score_div = (int)Math.pow(10, score_col-1);
		for(int i = 0; i < score_col; i++) {
			int d = score_v/score_div;
			score_v = score_v - d*score_div;
			score_div /= 10;
			vs_canvas.drawBitmap(mVSInfoBitmapArray[d], messageX, info_centerY - mVSInfoBitmapArray[d].getHeight()/2, mVSInfoPaint);
			messageX += mVSInfoBitmapArray[d].getWidth();
		}
		// The trailing caption follows immediately after the last digit.
		vs_canvas.drawBitmap(mVSInfoBitmapArray[12], messageX, info_centerY - mVSInfoBitmapArray[12].getHeight()/2, mVSInfoPaint);
		// ボーナスロケットまで…
		if(mPlayerList[0].Score >= 12) {
			// The bonus caption is added only for Japanese and only at a score of 12 or more.
			if(_activity.getLang() == 0) {
				vs_canvas.drawBitmap(mVSInfoBitmapArray[13], 0, 0, null);
				vs_canvas.drawBitmap(mVSInfoBitmapArray[14], 0, 0, null);
			}
		}

		// Created after the composed bitmap; drawGame sets its alpha every frame.
		mVSInfoPaint = new Paint();

		mStartMessageEnameNamePaintList = new Paint[2];
		mStartMessageEnameNamePaintList[0] = new Paint();
		mStartMessageEnameNamePaintList[0].setStyle(Paint.Style.FILL);
		mStartMessageEnameNamePaintList[0].setARGB(192, 192, 192, 160);
		mStartMessageEnameNamePaintList[0].setTextSize((int)(_field_cell_width * 0.60));
		mStartMessageEnameNamePaintList[0].setTextAlign(Paint.Align.CENTER);
		mStartMessageEnameNamePaintList[1] = new Paint();
		mStartMessageEnameNamePaintList[1].setStyle(Paint.Style.FILL);
		mStartMessageEnameNamePaintList[1].setARGB(128, 64, 80, 80);
		mStartMessageEnameNamePaintList[1].setTextSize((int)(_field_cell_width * 0.60));
		mStartMessageEnameNamePaintList[1].setTextAlign(Paint.Align.CENTER);

		mStartMessageEnameScorePaintList = new Paint[2];
		mStartMessageEnameScorePaintList[0] = new Paint();
		mStartMessageEnameScorePaintList[0].setStyle(Paint.Style.FILL);
		mStartMessageEnameScorePaintList[0].setARGB(192, 192, 192, 160);
		mStartMessageEnameScorePaintList[0].setTextAlign(Paint.Align.CENTER);
		mStartMessageEnameScorePaintList[0].setTextSize((int)(_field_cell_width * 0.50));
		mStartMessageEnameScorePaintList[1] = new Paint();
		mStartMessageEnameScorePaintList[1].setStyle(Paint.Style.FILL);
		mStartMessageEnameScorePaintList[1].setARGB(128, 64, 80, 80);
		mStartMessageEnameScorePaintList[1].setTextAlign(Paint.Align.CENTER);
		mStartMessageEnameScorePaintList[1].setTextSize((int)(_field_cell_width * 0.50));


		if (mExitSwitch) {
			return;
		}

		// 移動可能範囲描画用ペイントの設定
		mMoveCellPaint = new Paint();
		mMoveCellPaint.setStyle(Paint.Style.FILL);
		mMoveCellPaint.setARGB(160,  64, 80, 160);

		// 攻撃可能範囲描画用ペイントの設定
		mAttackableCellPaint = new Paint();
		mAttackableCellPaint.setStyle(Paint.Style.FILL);
		mAttackableCellPaint.setARGB(160,  160, 80, 64);

		// 射撃可能範囲描画用ペイントの設定
		mShootCellPaint = new Paint();
		mShootCellPaint.setStyle(Paint.Style.FILL);
		mShootCellPaint.setARGB(140,  212, 96, 64);

		// 射撃可能範囲(死角エリア)描画用ペイントの設定
		mShootCellDPaint = new Paint();
		mShootCellDPaint.setStyle(Paint.Style.FILL);
		mShootCellDPaint.setARGB(80,  212, 96, 64);

		// Text outlines are 2 px, halved to 1 px on screens narrower than 600 px.
		float font_stroke = 2.0f;

		if(_screen_width < 600) {
			font_stroke = 1.0f;
		}

		// 結果表示の描画の際に使用するペイントの設定
		mResultMessageInPaint = new Paint();
		mResultMessageInPaint.setStyle(Paint.Style.FILL);
		mResultMessageInPaint.setARGB(192, 224, 255, 192);
		mResultMessageInPaint.setTextSize((int)(_field_cell_width * .75));
		mResultMessageInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultMessageInPaint.setTextAlign(Paint.Align.CENTER);

		mResultMessageOutPaint = new Paint();
		mResultMessageOutPaint.setStyle(Paint.Style.STROKE);
		mResultMessageOutPaint.setARGB(192, 32, 32, 32);
		mResultMessageOutPaint.setTextSize((int)(_field_cell_width * .75));
		mResultMessageOutPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultMessageOutPaint.setTextAlign(Paint.Align.CENTER);
		mResultMessageOutPaint.setStrokeWidth(font_stroke);

		mResultScoreMessageInPaint = new Paint();
		mResultScoreMessageInPaint.setStyle(Paint.Style.FILL);
		mResultScoreMessageInPaint.setARGB(224, 224, 224, 224);
		mResultScoreMessageInPaint.setTextSize((int)(_field_cell_width * 0.66));
		mResultScoreMessageInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultScoreMessageInPaint.setTextAlign(Paint.Align.CENTER);

		mResultScoreMessageOutPaint = new Paint();
		mResultScoreMessageOutPaint.setStyle(Paint.Style.STROKE);
		mResultScoreMessageOutPaint.setARGB(224, 32, 32, 32);
		mResultScoreMessageOutPaint.setTextSize((int)(_field_cell_width * .66));
		mResultScoreMessageOutPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultScoreMessageOutPaint.setTextAlign(Paint.Align.CENTER);
		mResultScoreMessageOutPaint.setStrokeWidth(font_stroke);

		// ダメージ表示の描画の際に使用するペイントの設定(増加)
		mDHPPlusInPaint = new Paint();
		mDHPPlusInPaint.setTextSize(_field_cell_width / 2);
		mDHPPlusInPaint.setStyle(Paint.Style.FILL);
		mDHPPlusInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mDHPPlusInPaint.setARGB(255, 64, 224, 192);

		mDHPPlusOutPaint = new Paint();
		mDHPPlusOutPaint.setTextSize(_field_cell_width / 2);
		mDHPPlusOutPaint.setStyle(Paint.Style.STROKE);
		mDHPPlusOutPaint.setTypeface(Typeface.DEFAULT_BOLD);

		mDHPPlusOutPaint.setARGB(255, 32, 32, 32);
		mDHPPlusOutPaint.setStrokeWidth(font_stroke);

		// ダメージ表示の描画の際に使用するペイントの設定(減少)
		mDHPMinusInPaint = new Paint();
		mDHPMinusInPaint.setTextSize(_field_cell_width / 2);
		mDHPMinusInPaint.setStyle(Paint.Style.FILL);
		mDHPMinusInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mDHPMinusInPaint.setARGB(255, 192, 64, 32);

		mDHPMinusOutPaint = new Paint();
		mDHPMinusOutPaint.setTextSize(_field_cell_width / 2);
		mDHPMinusOutPaint.setStyle(Paint.Style.STROKE);
		mDHPMinusOutPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mDHPMinusOutPaint.setARGB(255, 32, 32, 32);
		mDHPMinusOutPaint.setStrokeWidth(font_stroke);

		// フレーム処理時間計測用ペイントの設定
		mFrameSpanMSPaintArray = new Paint[2];
		mFrameSpanMSPaintArray[0] = new Paint();
		mFrameSpanMSPaintArray[0].setTextSize(_field_cell_width / 3);
		mFrameSpanMSPaintArray[0].setStyle(Paint.Style.FILL);
		mFrameSpanMSPaintArray[0].setARGB(240, 224, 224, 224);

		mFrameSpanMSPaintArray[1] = new Paint();
		mFrameSpanMSPaintArray[1].setTextSize(_field_cell_width / 3);
		mFrameSpanMSPaintArray[1].setStyle(Paint.Style.FILL);
		mFrameSpanMSPaintArray[1].setARGB(240, 32, 32, 32);


		// Playerの画像とアニメ定義の設定

		Player.init(this);

		// フィールドオブジェクトの画像の設定
		mFieldObjectImageList = new Bitmap[9];

		// Slot order matters because getFiledObjectImage returns these by index: 0 and 1 bombs, 2
		// and 3 box states, 4 and 5 cannon states, 6 and 7 circle states, 8 pitfall.
		mFieldObjectImageList[0] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bomb_icon", "drawable", MainActivity.instance.getPackageName()), 
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[1] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bomb_2", "drawable", MainActivity.instance.getPackageName()), 
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[2] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("box", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[3] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("box_open", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[4] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("cannon_0", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[5] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("cannon_1", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[6] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("circle", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[7] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("circle_a", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[8] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("pitfall", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);

		mBulletImage = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bullet", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mExplosionImage = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("explosion", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);

		mSkillShotImageList = new Bitmap[2];

		mSkillShotImageList[0] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("shot1", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mSkillShotImageList[1] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("shot2", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);


		// アイテムボタンの作成
	    if (mExitSwitch) {
			return;
		}

		// The two button strips are laid side by side into one panel, which is then scaled to the
		// field width; the temporaries are recycled right after.
		Bitmap itemButtonsBitmap = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.item_buttons);
		Bitmap itemButtonsRBitmap = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.item_buttons_r);

		int itemButtonsWidth = itemButtonsBitmap.getWidth() + itemButtonsRBitmap.getWidth();
		int itemButtonsHeight = itemButtonsBitmap.getHeight() + itemButtonsRBitmap.getHeight();

		Bitmap itemButtonsPanelBitmap = Bitmap.createBitmap(itemButtonsWidth, itemButtonsHeight, Bitmap.Config.ARGB_8888);

		Canvas cv = new Canvas(itemButtonsPanelBitmap);

		cv.drawBitmap(itemButtonsBitmap, 0, 0, null);
		cv.drawBitmap(itemButtonsRBitmap, itemButtonsBitmap.getWidth(), 0, null);

		mItemButtonsWidth = (int) (_field_view_width);
		// The panel height is a fixed fraction of its width.
		mItemButtonsHeight = (int) (mItemButtonsWidth * 0.15462962962962962);

		mItemButtonsBitmap = Bitmap.createScaledBitmap(itemButtonsPanelBitmap, mItemButtonsWidth, mItemButtonsHeight, true);

		itemButtonsBitmap.recycle();
		itemButtonsRBitmap.recycle();
		itemButtonsPanelBitmap.recycle();
		
		// しゃべるテキストのフレーム
		Bitmap talk_view_bg = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.talk_view_bg);

		// Bubbles are four cells wide and 0.9 cell high, so 90 px cells give a 360 x 81 bitmap.
		int talked_view_bg_width = (_field_cell_width*4);
		int talked_view_bg_height = (int)(_field_cell_height * 0.9);

		_talked_text_dx = talked_view_bg_width/2;
		_talked_text_dy = (int)(talked_view_bg_height * 0.66);

		_talked_view_bg = Bitmap.createScaledBitmap(talk_view_bg, talked_view_bg_width, talked_view_bg_height, true);
		talk_view_bg.recycle();

		_talked_view_message_paint = new Paint();
		_talked_view_message_paint.setTextSize((int)(talked_view_bg_height * 0.44));
		_talked_view_message_paint.setStyle(Paint.Style.FILL);
		_talked_view_message_paint.setARGB(240,  255, 255, 255);
		_talked_view_message_paint.setTextAlign(Paint.Align.CENTER);


		_talk_text_dx = talked_view_bg_width/2;
		_talk_text_dy = (int)(talked_view_bg_height * 0.66);

		// The player's own bubble is painted here rather than loaded from a drawable: a
		// translucent black rounded rectangle with a bluish 2 px rim, its corner radius a tenth of
		// its width.
		_talk_view_bg = Bitmap.createBitmap(talked_view_bg_width, talked_view_bg_height, Bitmap.Config.ARGB_8888);
		Canvas tv = new Canvas(_talk_view_bg);
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.FILL);
		pt.setARGB(192, 0, 0, 0);
		tv.drawRoundRect(new RectF(1, 1, talked_view_bg_width-2, talked_view_bg_height-2), talked_view_bg_width/10, talked_view_bg_width/10, pt);
		pt.setStyle(Paint.Style.STROKE);
		pt.setStrokeWidth(2);
		pt.setARGB(192, 96, 144, 192);
		tv.drawRoundRect(new RectF(1, 1, talked_view_bg_width-2, talked_view_bg_height-2), talked_view_bg_width/10, talked_view_bg_width/10, pt);

		_talk_view_message_paint = new Paint();
		_talk_view_message_paint.setTextSize((int)(talked_view_bg_height * 0.44));
		_talk_view_message_paint.setStyle(Paint.Style.FILL);
		_talk_view_message_paint.setARGB(192,  255, 255, 255);
		_talk_view_message_paint.setTextAlign(Paint.Align.CENTER);


		// mItemButtonsRViewRect spans the field's bottom strip from x 0 to about 6.5% of the panel
		// width. mItemButtonsViewRect has the bitmap's width and ends at the same right edge, so
		// with a 1080 px panel it runs from -1010 to 70.
		this.mItemButtonsRViewRect = new Rect(0, _field_view_height - mItemButtonsHeight, (int)(mItemButtonsWidth*0.06481481481481481), _field_view_height);
		this.mItemButtonsBitmapRect = new Rect(0, 0, mItemButtonsWidth, mItemButtonsHeight);
		this.mItemButtonsViewRect = new Rect(mItemButtonsRViewRect.right - this.mItemButtonsBitmapRect.width(), _field_view_height - mItemButtonsHeight, mItemButtonsRViewRect.right, _field_view_height);
		this.mMessageList = new ArrayList<EventLogItem>();
		// The talk panel gets the same number-to-text table that the bubbles use.
		_activity.getScreen().getTalkPanel().setTalkItems(_messages_dic);

		
		_item_use_bg_list = new Bitmap[4][6];
		
		// Frame files are numbered 1 to 6 and stored at indexes 0 to 5. A frame whose drawable
		// cannot be decoded leaves its slot null.
		for(int i = 0; i < 4; i++) {
			String bg_name = null;
            switch (i) {
				case 0: // 青色
	                bg_name = "item_use_blue_";
					break;

				case 1: // 緑色
					bg_name = "item_use_green_";
					break;
				
				case 2: // 金色
	                bg_name = "item_use_gold_";
					break;
				
				case 3: // 黒色
	                bg_name = "item_use_black_";
					break;
            }

			for(int j = 1; j <= 6; j++) {
	    		int id = _activity.getResources().getIdentifier(bg_name + j, "drawable", _activity.getPackageName());
	        	Bitmap bg = createScaledResourceBitmap(id, 320, 240);
	        	if(bg != null)
	        		_item_use_bg_list[i][j-1] = bg;
			}
		}
	}

	public boolean isVSCPU() {
		return mVSCPU;
	}

	public int getItemScore() {
		return mItemScore;
	}
		
	public int getPotionNum() {
		// Slot 0 of ItemArray holds the potion count, which setPlayerData refreshes from field 12
		// of the player line.
		return mPlayerList[0].ItemArray!=null?mPlayerList[0].ItemArray[0]:0;
	}
	public boolean canPotion() {
		// Needs both an action-ready player and at least one potion.
		return mPlayerList[0].canAction() && getPotionNum()>0;
	}

	public void addTalkLog(TalkLogItem talk) {
		// A linear scan keeps the log unique by ID; a talk whose ID is already present is dropped.
		boolean add = true;
		for(int i=0;i<_talk_log.size();i++) {
			if(_talk_log.get(i).ID==talk.ID) {
				add = false;
			}
		}
		if(add) {
			_talk_log.add(talk);
		}
	}
		
 
	public boolean canSkill() {
		// True only when the activity is at ST status 31, which setGameStatusData sets once game
		// status 2 arrives; before that the answer is false.
		return mPlayerList!=null && _activity.getSTStatus()==31?
			mPlayerList[0].canSkill():false;		
	}
	
	public float getSkillMeter() {
		// Skill points as a fraction of 1000, so 750 gives 0.75; the value is 0 outside ST status
		// 31.
		return mPlayerList!=null && _activity.getSTStatus()==31?
				(float)mPlayerList[0].SkillPoint/1000.0f:0.0f;		
	}
	
	public Bitmap getFiledObjectImage(int type,int status) {
		// Maps object type and status to an image. Type 2 statuses 1 and 3 are the two bomb images
		// and status 2 the shared explosion image; type 3 status 1 is the pitfall; types 4, 5 and
		// 6 pick between two images by status 0 or 1. Any other pair returns null.
		int index = -1;
		switch(type) {
			case 2:
				switch(status) {
					case 1:index = 0;break;
					case 2:return mExplosionImage;
					case 3:index = 1;break;
				}
				break;
			case 3:
				switch(status) {
					case 1:index = 8;break;
				}
				break;
			case 4:
				switch(status) {
					case 0:index = 6;break;
					case 1:index = 7;break;
				}
				break;
			case 5:
				switch(status) {
					case 0:index = 2;break;
					case 1:index = 3;break;
				}
			break;
			case 6:
				switch(status) {
					case 0:index = 4;break;
					case 1:index = 5;break;
				}
			break;
		}
		return index<0?null:mFieldObjectImageList[index];
	}
	
	public Bitmap createScaledResourceBitmap(int res_id,int width,int height) {
		// decodeResource yields null for a missing resource, and that null is passed on. Otherwise
		// the source is recycled unless createScaledBitmap returned it unchanged because the size
		// already matched.
		Bitmap bmp = BitmapFactory.decodeResource(_activity.getResources(), res_id);
		Bitmap result_bmp = null;
		if(bmp==null) {
			result_bmp = null;
		} else {
			result_bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			if(bmp!=result_bmp) {
				bmp.recycle();
			}
		}
		return result_bmp;
	}	
 	
	public int[] getFieldObjectMap() {
		return mFieldObjectMap;
	}
	
	public int getAppStatus() {
		return mAppStatus;
	}

	public int getProcessCount() {
		return mProcessCount;
	}
	
	public FieldObject getCannon(int X,int Y) {
		// Returns the first object at the cell whatever its type, or null; callers use it for
		// cannon data.
		for(int i=0;i<mFieldObjectList.size();i++) {
			FieldObject fo = mFieldObjectList.get(i);
			if(fo.X==X && fo.Y==Y) {
				return fo;
			}
		}
		return null;
	}
	
	public boolean isCannon(int X,int Y) {
		// Reads the type map directly, so X and Y must be inside the field or the index runs
		// outside the array.
		return mFieldObjectMap[_field_cell_cols*Y+X]==6;
	}
	
	private boolean setGameJson(String json_data) {
		// Enters the loading state before any check, so process() stays in state 5 even when
		// parsing fails.
		mAppStatus = 5;
		if(json_data==null) return false;
		JSONObject json_parser;
		try {
			json_parser = new JSONObject(json_data);
			if(json_parser==null) return false; 
		} catch (Exception e) {
			return false;
		}
		_field_cell_cols = 0;
		
		try{
			_field_cell_cols = json_parser.getInt("cols");
			_field_cell_rows = json_parser.getInt("rows");
		}catch(Exception e) {
			_field_cell_cols = 0;
		}
		// Sizes must be positive and their product must fit an int, because the move and object
		// maps are allocated with cols*rows entries.
		if(_field_cell_cols<1 || _field_cell_rows<1
				|| (long)_field_cell_cols*_field_cell_rows>Integer.MAX_VALUE) {
			return false;
		}
		String mapimg_path = null;
		try{
			mapimg_path = json_parser.getString("map_image");
		}catch(Exception e) {
		}
		if(mapimg_path==null) return false;
		mMapBGFileName = mapimg_path;
		// The map background is fetched later by loadResource, with its bare file name as the key.
		mServerResourcePath.put(mapimg_path, "http://game-assets.example/udp/img/map/"+mapimg_path);
		
		mMoveMap = new int[_field_cell_cols*_field_cell_rows];
		
		JSONArray move_json_list = null;
		try{
			move_json_list = json_parser.getJSONArray("move");
		}catch(Exception e) {
		}
		if(move_json_list!=null) {
			// Entries beyond the JSON array, or ones that fail to parse, stay 0, which canMove
			// treats as blocked.
			for(int i=0;i<_field_cell_cols*_field_cell_rows;i++) {
				if(i<move_json_list.length()) {
					try {
						mMoveMap[i] = move_json_list.getInt(i);
					}catch(Exception e) {
					}
				}
			}
		}
		JSONArray player_json_list = null;
		try{
			player_json_list = json_parser.getJSONArray("player");
		}catch(Exception e) {
		}
		if(mExitSwitch) return false;
		// Column maxima over all listed players, used below to express stats as percentages.
		int max_hp_max = 0;
		int max_attack = 0;
		int max_def = 0;
		int max_dex = 0;
		int score = 0;
		
		if(player_json_list!=null) {
			for(int i=0;i<player_json_list.length();i++) {
				JSONObject player_node = null;
				try {
					player_node = (JSONObject)player_json_list.get(i);
				}catch(Exception e) {}
				if(player_node==null) continue;
				int id = -1;
				int game_id = 0;
				String name = null;
				String label = null;
				int level = 0;
				int hp = -1;
				int hp_max = -1;
				int attack = -1;
				int deffence = -1;
				int dex = -1;
				int x = -1;
				int y = -1;
				int direction = -1;
				String item = null;
				String image_name = null;
				
				// Each field is optional; a missing one keeps its default, such as -1 for stats
				// and position.
				try {id = player_node.getInt("id");}catch(Exception e) {}
				try {game_id = player_node.getInt("game_id");}catch(Exception e) {}
				try {level = player_node.getInt("level");}catch(Exception e) {}
				try {name= player_node.getString("name");}catch(Exception e) {}
				try {
					label= player_node.getString("label");
					label = label.replace('/', '_');
				}catch(Exception e) {}
				try {hp = player_node.getInt("hp");}catch(Exception e) {}
				try {hp_max = player_node.getInt("hp_max");
					if(hp_max>max_hp_max) max_hp_max = hp_max;
				}catch(Exception e) {}
				try {attack = player_node.getInt("attack");
					if(attack>max_attack) max_attack = attack;
				}catch(Exception e) {}
				try {deffence = player_node.getInt("def");
					if(deffence>max_def) max_def = deffence;
				}catch(Exception e) {}
				try {dex = player_node.getInt("dex");
					if(dex>max_dex) max_dex = dex;
				}catch(Exception e) {}
				try {score = player_node.getInt("score");}catch(Exception e) {}
				try {x = player_node.getInt("x");}catch(Exception e) {}
				try {y = player_node.getInt("y");}catch(Exception e) {}
				try {direction = player_node.getInt("direction");}catch(Exception e) {}
				try {item = player_node.getString("item");}catch(Exception e) {}
				try {image_name = player_node.getString("image");}catch(Exception e) {}
				
				// Entries are matched to the local or opposing player by ID, and unknown IDs are
				// skipped.
				int player_index = -1;
				if(id == mPlayerList[0].ID) player_index = 0;
				if(id == mPlayerList[1].ID) player_index = 1;
				if(player_index<0) continue;
				mPlayerList[player_index].GameID = game_id;
				try{mPlayerList[player_index].Name = new String(name);
				} catch(Exception e) {}
				mPlayerList[player_index].Label = new String(label);
				mPlayerList[player_index].Level = level;
				mPlayerList[player_index].HP = hp;
				mPlayerList[player_index].HPMax = hp_max;
				mPlayerList[player_index].Attack = attack;
				mPlayerList[player_index].Deffence = deffence;
				mPlayerList[player_index].Dex = dex;
				mPlayerList[player_index].Score = score;				
				mPlayerList[player_index].X = x;
				mPlayerList[player_index].Y = y;
				mPlayerList[player_index].Direction = direction;
				mPlayerList[player_index].ImageName = new String(image_name);
				// A copy of the freshly parsed player is kept in mJsonPlayerList.
				mJsonPlayerList[player_index] = new Player(mPlayerList[player_index]);
				
				// Deck items come as one dash-separated string. Pieces of three characters or
				// fewer are skipped, and at most DeckItemArray.length pieces are kept, in order.
				if(item!=null && item.length()>0) {
					String[] item_list = item.split("-");
					int i_i = 0;
					for(int l=0;l<item_list.length;l++) {
						if(item_list[l].length()>3) {
							if(i_i<mPlayerList[player_index].DeckItemArray.length) {
								mPlayerList[player_index].DeckItemArray[i_i++] = item_list[l];
							}
						}
					}
				}
				// Each player gets a main sheet under the key chr_img_<index>, plus three extra
				// images numbered 2 to 4.
				mServerResourcePath.put("chr_img_"+player_index,
						"http://game-assets.example/udp/img/chr/"+image_name+".png");
				for(int img_index=0;img_index<3;img_index++) {
					mServerResourcePath.put("chr_img_"+player_index+"_"+(img_index+2),
							"http://game-assets.example/udp/img/chr/"+image_name+"_"+(img_index+2)+".png");
				}				
			}
			// Stats become percentages of the larger value, and Dex itself is replaced by its
			// percentage. Dex 30 and 60 become 50 and 100, so BaseDex is 50 and DexAdvantage is 0
			// and 50.
			int min_dex = Integer.MAX_VALUE;
			for(int p_i=0;p_i<mPlayerList.length;p_i++) {
				mPlayerList[p_i].AttackDisp = (int)(mPlayerList[p_i].Attack*100.0/max_attack);
				mPlayerList[p_i].DeffenceDisp = (int)(mPlayerList[p_i].Deffence*100.0/max_def);
				mPlayerList[p_i].Dex = (int)(mPlayerList[p_i].Dex*100.0/max_dex);
				
				if(mPlayerList[p_i].Dex<min_dex) {
					min_dex = mPlayerList[p_i].Dex; 
				}
			}
			for(int p_i=0;p_i<mPlayerList.length;p_i++) {
				mPlayerList[p_i].BaseDex = min_dex;
				mPlayerList[p_i].DexAdvantage = mPlayerList[p_i].Dex-min_dex;
			}
		}
			
		JSONArray obj_json_list = null;
		try{
			obj_json_list = json_parser.getJSONArray("object");
		}catch(Exception e) {
		}
		
		// Fresh type map; cells without an object keep 0.
		mFieldObjectMap = new int[_field_cell_cols*_field_cell_rows];;
		
		if(obj_json_list!=null) {
			ArrayList<FieldObject> field_object_list = new ArrayList<FieldObject>();
			for(int i=0;i<obj_json_list.length();i++) {
				JSONObject obj_node = null;
				try {
					obj_node = (JSONObject)obj_json_list.get(i);
				}catch(Exception e) {}
				if(obj_node==null) continue;
				int id = 0;
				int type = -1;
				int x = -1;
				int y = -1;
				int direction = 0;
				
				try {type = obj_node.getInt("type");}catch(Exception e) {}
				// Objects with no positive type, or with a cell outside the field, are dropped.
				if(type<=0) continue;
				try {id = obj_node.getInt("id");}catch(Exception e) {}
				try {x = obj_node.getInt("x");}catch(Exception e) {}
				try {y = obj_node.getInt("y");}catch(Exception e) {}
				try {direction = obj_node.getInt("direction");}catch(Exception e) {}
				if(x<0 || y<0 || x>=_field_cell_cols || y>=_field_cell_rows) continue;
				// clients only keep object types above 3
				if(mIsServer || type>3) {
					FieldObject field_object = new FieldObject(this);
					field_object.ID = id;
					field_object.Type = type;
					field_object.X = x;
					field_object.Y = y;
					field_object.Direction = direction;
					field_object_list.add(field_object);
					// A later object on the same cell overwrites the type recorded for it.
					mFieldObjectMap[_field_cell_cols*y+x] = type;
				}
			}
			mFieldObjectList = field_object_list;

			// The host hands the objects to its Server; a client returns here and never reads the
			// jump list.
			if(mIsServer) {
				FieldObject[] field_object_array = new FieldObject[mFieldObjectList.size()]; 
				for(int i=0;i<mFieldObjectList.size();i++) {
					field_object_array[i] = mFieldObjectList.get(i);
				}
				mServer.setFieldObjectList(field_object_array);
			} else {
				return true;
			}
			
			JSONArray jump_json_list = null;
			try{
				jump_json_list = json_parser.getJSONArray("jump");
			}catch(Exception e) {
			}
			if(jump_json_list!=null) {
				ArrayList<Point> jump_tise_list = new ArrayList<Point>(); 
				boolean blank_flag;
				for(int i=0;i<jump_json_list.length();i++) {
					JSONObject obj_node = null;
					try {
						obj_node = (JSONObject)jump_json_list.get(i);
					}catch(Exception e) {}
					if(obj_node==null) continue;
					int x = -1;
					int y = -1;
					
					try {x = obj_node.getInt("x");}catch(Exception e) {}
					try {y = obj_node.getInt("y");}catch(Exception e) {}
					if(x<0 || y<0 || x>=_field_cell_cols || y>=_field_cell_rows) continue;
					// jump cells must not be occupied by a field object
					blank_flag = true;
					for(int fo_i=0;fo_i<mFieldObjectList.size();fo_i++) {
						if(x==mFieldObjectList.get(fo_i).X && y==mFieldObjectList.get(fo_i).Y) {
							blank_flag = false;
							break;
						}
					}
					if(blank_flag) {
						jump_tise_list.add(new Point(x,y));
					}
				}
				// Only cells inside the field that hold no field object become jump cells, and the
				// host receives them only when at least one remains.
				if(jump_tise_list.size()>0 && mIsServer) {
					Point[] jump_tise_array = new Point[jump_tise_list.size()]; 
					jump_tise_list.toArray(jump_tise_array);
					mServer.setJumpList(jump_tise_array);
				}
			}
		}
		
		return true;
	}	

	public int getGameTimeMS() {
		return mGameTimeMS;
	}

	/**
	 * Index 0 is the local player and 1 the opponent.
	 */
	public Player getPlayer(int index) {
		return mPlayerList[index];
	}

	/**
	 * Advances one tick. Each call handles an armed disconnect check, tests both timeouts, runs
	 * the state machine and then counts the tick, in that order.
	 */
	public void process() {
		if(mExitSwitch) return;
		// Timestamp shared by this tick's timeout checks and by the receive time that
		// onEnemyPlayerSendData records.
		mProcessMS = _activity.getCurrentMS();
		mFrameMSInfo = _activity.getSTStatusData();
		// A check armed by the timeout test below on an earlier tick is acted on here: the match
		// goes straight to the result state and the peer thread is stopped.
		if(_comm_check_status==1) {
			_comm_check_status = 3;
			mAppStatus = 10;
			mGameResultMS = _activity.getCurrentMS();
			if(mEnemyPlayerUDPThread!=null) {
				mEnemyPlayerUDPThread.quit();
				try {
					mEnemyPlayerUDPThread.wait(360L);
				}catch(Exception e) {}
				mEnemyPlayerUDPThread = null;
			}
			// If the activity reports that its own connection changed, the loss message is shown
			// (result 2). Otherwise the opponent is taken to have dropped: the local player wins
			// (result 1) with the current score, and a deletion request for the opponent's server
			// record is sent.
			if(_activity.isConnectChanged()) {
				mResultMessage = _activity.getString(R.string.result_message_disconnect_lose);
				mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
				MainActivity.instance.onResult(2, 1);
			} else {
				mResultMessage = _activity.getString(R.string.result_message_disconnect_win);
				mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
				mResultScoreMessage = _activity.getString(R.string.result_message_win_point);
				mResultScoreMessage = mResultScoreMessage.replace("[:score:]", String.valueOf(mPlayerList[0].Score));
				ConnectDeleteEnemy();
				MainActivity.instance.onResult(1, 1);
			}
		}
		// connection timeouts: before the game starts and while it runs
		if(!mVSCPU && !_connect_fail_closing && mAppStatus<6 && mUDPSuccessMS>0L
				&& mProcessMS-mUDPSuccessMS>2500L) {
			// A pre-game gap of more than 2500 ms without any datagram, in states below 6, starts
			// the two-tick failure exit.
			_connect_fail_closing = true;
			mAppStatus = 3;
		}
		// During states 6 to 8, a gap of more than 3600 ms arms the disconnect check, and the next
		// call handles it. Neither timeout applies against the CPU or before the first datagram.
		if(!mVSCPU && !_connect_fail_closing && _comm_check_status==0 && mAppStatus>=6 && mAppStatus<=8
				&& mUDPSuccessMS>0L && mProcessMS-mUDPSuccessMS>3600L) {
			_comm_check_status = 1;
			_activity.setSTStatus(32);
		}
		switch(mAppStatus) {
			// Failure takes two ticks: 3 becomes 4 here, and the exit runs on the next call.
			case 3:
				mAppStatus = 4;
				break;
			case 4:
				onConnectionFailExit();
				break;
			case 5:
				// Loading ends once resources are loaded. Meanwhile the ST status line goes to the
				// peer on ticks where count%7 is 1.
				if(!_connect_fail_closing && mResourceLoaded) {
					mSyncCount = 0;
					mAppStatus = 7;
					mEnemyInitWaitStartMS = mProcessMS;
				}
				if(mProcessCount%7==1) {
					String send_data = _activity.getSTStatusData();
					sendData(send_data);
				}
				break;
			case 6:
				// Syncs on every third tick. Against the CPU, one accepted status line starts
				// play. The host also waits for the opponent to report ST status 23 or more, while
				// a client starts once the host's game status has arrived.
				if(mProcessCount%3==2) {
					sync();
				}
				if(mVSCPU) {
					if(mSyncCount>0) {
						mAppStatus = 8;
						_activity.setSTStatus(30);
					}
					break;
				}
				if((!mIsServer || mPlayerList[1].STStatus>=23) && mSyncCount>0) {
					mAppStatus = 8;
					_activity.setSTStatus(30);
				}
				break;
			case 7:
				// Waits for the opponent's ST status 23, or gives up after 12000 ms; the host
				// starts its Server when the wait ends.
				if(mVSCPU || mPlayerList[1].STStatus>=23 || mProcessMS>mEnemyInitWaitStartMS+12000L) {
					if(mIsServer) {
						mServer.start();
					}
					mAppStatus = 6;
				}
				if(mProcessCount%7==1) {
					String send_data = _activity.getSTStatusData();
					sendData(send_data);
				}
				break;
			case 8:
				gameProcess();
				break;
			case 10:
				gameProcess();
				// && binds tighter than ||, so the result state ends 1000 ms after a sent result,
				// or after 10000 ms regardless.
				if(_activity.isGameResultSended() && mProcessMS-mGameResultMS>1000L
						|| mProcessMS-mGameResultMS>10000L) {
					mAppStatus = 11;
				}
				break;
		}
		// The tick count stops once the exit switch is raised.
		if(!mExitSwitch) {
			mProcessCount++;
		}
	}
	
	/**
	 * Runs one game tick. It is synchronized on this object, like onUDPRecv, so a received packet
	 * is never applied halfway through a tick.
	 */
	private synchronized void gameProcess() {
		if(_connect_fail_closing || mExitSwitch) return;
		if(mIsServer) {
			// The host advances the authoritative game, then sends and applies a sync on every
			// fourth tick.
			mServer.process();
			if(mProcessCount%4==0) {
				// pick which data groups are synced on this tick
				int sync_process = mProcessCount/4;
				// Bits: 1 players on odd quarter-ticks, 4 extra objects on even ones, 2 field
				// objects every third, and 8 events and messages every fifth. mProcessCount 0
				// gives quarter-tick 0 and bits 4|2|8 = 14; count 12 gives quarter-tick 3 and bits
				// 1|2 = 3.
				int sync_type = 0;
				if(sync_process%2==1) {
					sync_type = sync_type | 1;
				}
				if(sync_process%2==0) {
					sync_type = sync_type | 4;
				}
				if(sync_process%3==0) {
					sync_type = sync_type | 2;
				}
				if(sync_process%5==0) {
					sync_type = sync_type | 8;
				}
				// onEnemyPlayerSendData rejects a packet whose first line is not the "st:" status
				// line, so that line must come first.
				String server_sync_data = mServer.sync(sync_type);
				server_sync_data = _activity.getSTStatusData()+"\n"+server_sync_data;
				// Against the CPU nothing is sent, but the data is still applied locally below.
				if(!mVSCPU) { 
					sendData(server_sync_data);
				}
				// The host applies to itself what it sent. The first three characters are dropped
				// to match the tag-free bodies that the parsers receive from
				// onEnemyPlayerSendData, while setMessageData gets the whole string because it
				// checks the "md:" prefix itself. Game status is applied every fourth tick
				// regardless of the bits.
				setGameStatusData(mServer.getSyncGameData().substring(3));
				if((sync_type & 1)!=0) {
					setPlayerData(mServer.getSyncPlayerData().substring(3));
				}
				if((sync_type & 2)!=0) {
					setFieldObjectData(mServer.getSyncFieldObjectData().substring(3));
				}
				if((sync_type & 4)!=0) {
					setExtraObjectData(mServer.getSyncExtraObjectData().substring(3));
				}
				if((sync_type & 8)!=0) {
					setEventLogData(mServer.getSyncEventData().substring(3));
				}
				if((sync_type & 8)!=0) {
					setMessageData(mServer.getSyncMessageData());
				}
			}
		} else {
			// Clients send on every third tick. A send carries the ST status line plus the oldest
			// unacknowledged command as a "cm:" line; when no command is pending, the status line
			// alone goes out every ninth tick as a heartbeat. An unacknowledged command is resent
			// until setPlayerData marks it received.
			if(mProcessCount%3==0) {
				Command command = null;
				Command player_command;
				for(int i=0;i<mCommandList.size();i++) {
					player_command = mCommandList.get(i);
					if(player_command!=null && !player_command.Recieved) {
						command = player_command;
						break;
					}
				}
				if(command!=null || mProcessCount%9==0) {
					String player_sufix = _activity.getSTStatusData();
					if(command!=null) {
						String cm = "cm:"+command.CommandLine;
						player_sufix = player_sufix + "\n";
						player_sufix = player_sufix + cm;
					}
					sendData(player_sufix);
				}
			}
		}
		// Every player animates each tick on both sides; in CPU mode the CPU then picks its next
		// command.
		for(int i=0;i<mPlayerList.length;i++) {
			mPlayerList[i].process();
		}
		if(mVSCPU) {
			CPUPlayerProcess();
		}
	}
	
	/**
	 * True when the local player may move to (x, y). The cell must be inside the field and
	 * walkable, must not be its own or the opponent's cell, and must be within two steps by
	 * Manhattan distance. For a straight two-cell move the middle cell must also be walkable and
	 * free; a diagonal one-by-one step skips that check.
	 */
	private boolean canMove(int x,int y) {
		if(x<0 || x>=_field_cell_cols || y<0 || y>=_field_cell_rows) return false;
		if(mMoveMap[_field_cell_cols*y+x]!=1) return false;
		int my_x = mPlayerList[0].X;
		int my_y = mPlayerList[0].Y;
		if(x==my_x && y==my_y) return false;
		int x1 = my_x-x;
		int y1 = my_y-y;
		if(Math.abs(x1)+Math.abs(y1)>2) return false;
		int en_x = mPlayerList[1].X;
		int en_y = mPlayerList[1].Y;
		if(en_x==x && en_y==y) return false;
		// a straight two-cell move needs a free, walkable middle cell
		if(Math.abs(x1)==2) {
			if(en_x==(my_x-x1/2) && en_y==y) {
				return false;
			}
			// x1 is the full offset, so my_x - x1/2 is the middle column: from column 5 to column
			// 3, x1 = 2 and the middle is 4.
			if(mMoveMap[my_x-x1/2+_field_cell_cols*y]!=1) return false;
		}
		if(Math.abs(y1)==2) {
			if(en_x==x && en_y==(my_y-y1/2)) {
				return false;
			}
			if(mMoveMap[x+_field_cell_cols*(my_y-y1/2)]!=1) return false;
		}
		return true;
	}

	public void draw(Canvas cv) {
		if(!_connect_fail_closing && !mExitSwitch && cv==null) {}
	}

    /**
     * Draws the battle field each frame: status overlays, cells, objects, bullets,
     * skill shots, effects, damage numbers, the blind cover, talk bubbles and the VS panel.
     */
    public void drawGame(Canvas cv)
    {
        // 描画処理
        if (mExitSwitch)
            return;
        if (cv == null)
            return;
        // Drawing starts with play; earlier states leave the canvas untouched.
        if (this.mAppStatus < 8)
            return;

        Bitmap bg=null;
        Rect bg_rect=null;
        Paint bg_pt=null;

        // Filled from a valid status 0x06 of the local player whose first two params name a cell.
        // That cell is highlighted when the opponent stands on it.
        boolean move_attack=false;
        int move_attack_x=-1;
        int move_attack_y=-1;
        for (int i = 0; i < this.mPlayerList.length; i++)
        {
            // Trapped is recomputed from the status list every frame, so it clears as soon as the
            // status is gone.
            this.mPlayerList[i].Trapped=false;
            if (this.mPlayerList[i].StatusList==null)
                continue;
            for(int j=0;j<this.mPlayerList[i].StatusList.size();j++)
            {
                PlayerStatus status=this.mPlayerList[i].StatusList.get(j);
                if (status!=null)
                {
                    if (i==0 && status.Status==0x06 && status.Valid==true && status.StatusParams!=null && status.StatusParams.length>=2)
                    {
                        move_attack=true;
                        move_attack_x=status.StatusParams[0];
                        move_attack_y=status.StatusParams[1];
                    }

                    // The top two bits give the status family and the low six bits its parameter,
                    // so 0x46 is family 0x40 with parameter 6. Family 0x40 parameters are item
                    // numbers, and they pick the full-field background below.
                    int status_type=status.Status & 0xC0;
                    int status_param=status.Status & 0x3F;
                    // Age of the status in game ms.
                    int status_ms=this.mGameMS-status.StatusStartMS;
                    float bg_scale;
                    int alpha;
                    switch(status_type)
                    {
                        case 0x00:
                            switch(status_param)
                            {
                                case 5: // ワナ
                                    this.mPlayerList[i].Trapped=true;
                                    break;
                            }
                            break;
                        case 0x40:
                            switch(status_param)
                            {
                                // Parameters 3, 5 and 14 use row 1, the green frames.
                                case 3:
                                case 5:
                                case 14:
                                    // Each background lasts 2800 ms. During the first 700 ms it
                                    // grows from 10% to full width and its base alpha rises from
                                    // 50; a six-step pulse of 200 ms steps then scales the alpha
                                    // between 55% and 85%. The frame advances every 300 ms through
                                    // six images, so at 450 ms the scale is 0.68, the frame is 1
                                    // and the pulse is at step 2.
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((status_ms / 200) % 6)
                                        {
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        // Height is 22/18 of the width, and the rectangle is
                                        // centred on the field.
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[1][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                // Parameters 7, 11 and 13 use the blue row, and their pulse
                                // follows the game clock rather than the status age.
                                case 7:
                                case 11:
                                case 13:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((this.mGameMS / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[0][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                // Parameters 9 and 20 use the gold row.
                                case 9:
                                case 20:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((status_ms / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[2][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                // Parameters 16 and 18 both use the black row.
                                case 16:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((status_ms / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[3][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                case 18:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((status_ms / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[3][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        // Only one background is drawn: when several item statuses are young, the last one met in
        // the loops wins.
        if (bg!=null && bg_rect!=null)
            cv.drawBitmap(bg, null,bg_rect, bg_pt);

        if (this.mExitSwitch)
            return;

        // While the local player cannot act, a pending status 0x06 cell is still shown as
        // attackable if the opponent is on it.
        if (move_attack && this.mAppStatus<11 && !this.mPlayerList[0].canAction())
        {
            // 攻撃アクション可能セルをハイライト表示する
            int enemy_col = this.mPlayerList[1].X;
            int enemy_row = this.mPlayerList[1].Y;

            // 敵がアクション可能範囲なら表示する
            if (enemy_col == move_attack_x && enemy_row == move_attack_y) {
                cv.drawRect(this._field_cell_width * enemy_col, this._field_cell_height * enemy_row,
                        this._field_cell_width * (enemy_col + 1), this._field_cell_height * (enemy_row + 1), this.mAttackableCellPaint);
            }
        }

        // While the player can act, the 5x5 block around it is filtered through canMove to show
        // move cells, an adjacent opponent is marked as attackable, and standing on a cannon shows
        // its targets.
        if (this.mAppStatus < 11 && this.mPlayerList[0].canAction()) {
            // 移動アクション可能セルをハイライト表示する
            int player_col = this.mPlayerList[0].X;
            int player_row = this.mPlayerList[0].Y;
            int enemy_col = this.mPlayerList[1].X;
            int enemy_row = this.mPlayerList[1].Y;

            int d_col = player_col - enemy_col;
            int d_row = player_row - enemy_row;

            int col, row;
            for (row = player_row - 2; row <= player_row + 2; row++) {
                for (col = player_col - 2; col <= player_col + 2; col++) {
                    if (canMove(col, row)) {
                        cv.drawRect(this._field_cell_width * col, this._field_cell_height * row, this._field_cell_width * (col + 1), this._field_cell_height * (row + 1), this.mMoveCellPaint);
                    }
                }
            }
            // 攻撃アクション可能セルをハイライト表示する
            if (Math.abs(d_col) + Math.abs(d_row) == 1) {
                cv.drawRect(this._field_cell_width * enemy_col, this._field_cell_height * enemy_row,
                        this._field_cell_width * (enemy_col + 1), this._field_cell_height * (enemy_row + 1), this.mAttackableCellPaint);
            }

            // 大砲の上にいる場合は発射予定地点を表示する
            if (this.mFieldObjectMap[mPlayerList[0].X + mPlayerList[0].Y * this._field_cell_cols] == 6) {
                // 発射位置/方向を描画する
                int[] cmap = null;
                // Standing on a type 6 cell shows every cell whose EffectMap value is 2, blinking
                // between two paints every 14 ticks.
                FieldObject cannon = getCannon(mPlayerList[0].X, mPlayerList[0].Y);
                if (cannon != null) {
                    cmap = cannon.EffectMap;
                }
                if (cmap != null) {
                    for (row = 0; row < this._field_cell_rows; row++) {
                        for (col = 0; col < this._field_cell_cols; col++) {
                            if (cmap[row * this._field_cell_cols + col] == 2) {
                                if ((this.mProcessCount / 14) % 2 == 0)
                                    cv.drawRect(this._field_cell_width * col, this._field_cell_height * row, this._field_cell_width * col + this._field_cell_width, this._field_cell_height * row + this._field_cell_height, this.mShootCellPaint);
                                else
                                    cv.drawRect(this._field_cell_width * col, this._field_cell_height * row, this._field_cell_width * col + this._field_cell_width, this._field_cell_height * row + this._field_cell_height, this.mShootCellDPaint);
                            }
                        }
                    }
                }
            }
        }

        if (this.mAppStatus >= 8) {
            // FieldObjects
            for (int i = 0; i < this.mFieldObjectList.size(); i++) {
                // Sound latch: SE_Status goes to 1 on the first frame an object shows status 1, so
                // each sound plays once. setFieldObjectData resets the latch for type 4 when its
                // status returns to 0.
                FieldObject obj = this.mFieldObjectList.get(i);
                obj.draw(cv);
                if (obj.Type == 2) {
                    if (obj.Status == 1 && obj.SE_Status == 0) {
                        obj.SE_Status = 1;
                        this._activity.playSE(4);
                    }
                }
                if (obj.Type == 3) {
                    if (obj.Status == 1 && obj.SE_Status == 0) {
                        obj.SE_Status = 1;
                        this._activity.playSE(7);
                    }
                }
                if (obj.Type == 4) {
                    if (obj.Status == 1 && obj.SE_Status == 0) {
                        obj.SE_Status = 1;
                        this._activity.playSE(8);
                    }
                }
            }

            // プレイヤー
            for (int i = 0; i < this.mPlayerList.length; i++) {
                // A negative DHP tints the cell red in a four-step cycle of 240 ms steps, before
                // the player is drawn on top.
                if (this.mPlayerList[i].DHP < 0) {
                    // ダメージ時に赤く光らせる
                    switch ((this.mGameMS / 240) % 4) {
                        case 0:
                            this.mAttackedPaint.setARGB(32, 192, 64, 32);
                            break;
                        case 1:
                            this.mAttackedPaint.setARGB(80, 192, 64, 32);
                            break;
                        case 2:
                            this.mAttackedPaint.setARGB(160, 192, 32, 80);
                            break;
                        case 3:
                            this.mAttackedPaint.setARGB(80, 192, 64, 32);
                            break;
                    }
                    cv.drawRect(this.mPlayerList[i].X * this._field_cell_width, this.mPlayerList[i].Y * this._field_cell_height,
                            (this.mPlayerList[i].X + 1) * this._field_cell_width, (this.mPlayerList[i].Y + 1) * this._field_cell_height, this.mAttackedPaint);
                }
                this.mPlayerList[i].draw(cv);
            }

            // 飛翔体(Bullet)
            for (int i = 0; i < this.mBulletList.size(); i++) {
                ExtraObject b = this.mBulletList.get(i);
                switch (b.Status) {
                    case 0: // 飛翔中
                        // Positions are in hundredths of a cell, so X 250 with 90 px cells draws
                        // at 225 px. Bit 1 of SE_Status latches the flight sound, bit 2 the impact
                        // sound.
                        cv.drawBitmap(this.mBulletImage, (int) (b.X * this._field_cell_width / 100.0), (int) (b.Y * this._field_cell_height / 100.0), null);
                        if ((b.SE_Status & 1) == 0) {
                            this._activity.playSE(6);
                            b.SE_Status |= 1;
                        }
                        break;
                    case 1: // 着弾
                        cv.drawBitmap(this.mExplosionImage, (int) (b.X * this._field_cell_width / 100.0), (int) (b.Y * this._field_cell_height / 100.0), null);
                        if ((b.SE_Status & 2) == 0) {
                            this._activity.playSE(4);
                            b.SE_Status |= 2;
                        }
                        break;
                }
            }

            // FieldObject
            for (int i = 0; i < this.mFieldObjectList.size(); i++) {
                // Drawn after players and bullets, so object extras appear over them.
                FieldObject obj = this.mFieldObjectList.get(i);
                obj.drawExtra(cv);
            }

            // SkillShot
            for (int i = 0; i < this.mSkillShotList.size(); i++) {
                ExtraObject s = this.mSkillShotList.get(i);
                Log.d(null, "skill:" + i + "/" + s.Status);
                switch (s.Status) {
                    case 0:
                    case 1:
                        // setExtraObjectData marks new shots with SE_Status 1, so the sound plays
                        // on the first frame the shot is seen.
                        if (s.SE_Status == 1) {
                            this._activity.playSE(5);
                            s.SE_Status = 0;
                        }

                        // Params hold start x, start y, end x, end y and the direction in degrees.
                        // The shot image is drawn in every cell from start to end, rotated about
                        // the cell centre, and the matrix is reset after each cell. A direction
                        // other than 0, 90, 180 or 270, or an end lying before the start in that
                        // direction, draws nothing.
                        switch (s.Params[4]) {
                            case 0: // 右
                                if (s.Params[0] <= s.Params[2]) {
                                    for (int j = s.Params[0]; j <= s.Params[2]; j++) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(this._field_cell_width * j, s.Params[1] * this._field_cell_height);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        // Status 0 draws at half alpha and 1 opaque; statuses 2
                                        // and above are not drawn.
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                            case 90: // 上
                                if (s.Params[1] >= s.Params[3]) {
                                    for (int j = s.Params[1]; j >= s.Params[3]; j--) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(s.Params[0] * this._field_cell_width, this._field_cell_height * j);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                            case 180: // 左
                                if (s.Params[0] >= s.Params[2]) {
                                    for (int j = s.Params[0]; j >= s.Params[2]; j--) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(this._field_cell_width * j, s.Params[1] * this._field_cell_height);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                            case 270: // 下
                                if (s.Params[1] <= s.Params[3]) {
                                    for (int j = s.Params[1]; j <= s.Params[3]; j++) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(s.Params[0] * this._field_cell_width, this._field_cell_height * j);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                        }
                        break;
                }
            }

            // エフェクト描画
            if (!this.mExitSwitch && this.mEffectList!=null) {
                // Each Effect type from 1 to 18 picks one image row. The images are 1.5 cells
                // wide, so the -0.25 cell offset centres them on the cell. Types 1, 3 to 6, 10 and
                // 11 vanish after frame 7, while the others hold frame 7 once Stage passes it.
                for (int i = 0; i < this.mEffectList.size(); i++) {
                    Effect e = this.mEffectList.get(i);
                    switch (e.Type) {
                        case 1:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[4][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 2:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[5][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 3:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[2][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 4:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[3][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 5:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[0][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 6:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[1][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 7:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[6][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 8:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[7][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 9:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[8][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 10:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[9][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 11:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[10][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 12:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[11][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 13:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[12][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 14:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[13][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 15:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[14][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 16:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[15][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 17:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[16][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 18:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[17][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                    }
                }
            }
            if (this.mExitSwitch)
                return;

            for (int i = 0; i < this.mPlayerList.length; i++) {
                if (this.mPlayerList[i].StatusList != null && this.mPlayerList[i].StatusList.size() > 0) {
                    for (int j = 0; j < this.mPlayerList[i].StatusList.size(); j++) {
                        PlayerStatus ps = this.mPlayerList[i].StatusList.get(j);
                        // Status codes 130 to 148 are 0x80 plus an item number, and each picks
                        // that item's effect row; for example 130 = 0x80 + ITEM_HPCARE_W (2) gives
                        // row 11. Frames change every 150 ms, so 700 ms shows frame 4, and nothing
                        // is drawn from 1200 ms on.
                        int status_ms=ps.StatusProcessMS;
                        Bitmap anime_bmp=null;
                        switch (ps.Status) {
                            case 145:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[0][status_ms / 150];
                                break;
                            case 146:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[1][status_ms / 150];
                                break;
                            case 142:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[6][status_ms / 150];
                                break;
                            case 147:
                                // While the opponent carries status 147 or 148, the item0_8w
                                // button is re-enabled on every frame.
                                if (i == 1)
                                    this._activity.getItemHolder().setItemButtonEnabled("item0_8w", true);
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[16][status_ms / 150];
                                break;
                            case 148:
                                if (i == 1)
                                    this._activity.getItemHolder().setItemButtonEnabled("item0_8w", true);
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[17][status_ms / 150];
                                break;
                            case 144:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[3][status_ms / 150];
                                break;
                            case 143:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[2][status_ms / 150];
                                break;
                            case 140:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[13][status_ms / 150];
                                break;
                            case 136:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[4][status_ms / 150];
                                break;
                            case 137:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[5][status_ms / 150];
                                break;
                            case 132:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[9][status_ms / 150];
                                break;
                            case 130:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[11][status_ms / 150];
                                break;
                            case 133:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[10][status_ms / 150];
                                break;
                            case 139:
                                if (status_ms >= 0 && status_ms < 1200) {
                                    anime_bmp=this.mChrEffectImageArray[8][status_ms / 150];
                                }
                                break;
                            case 141:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[14][status_ms / 150];
                                break;
                            case 131:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[12][status_ms / 150];
                                break;
                            case 135:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[15][status_ms / 150];
                                break;
                            case 138:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[7][status_ms / 150];
                                break;
                        }
                        if (anime_bmp!=null)
                        {
                            cv.drawBitmap(anime_bmp,(int)((this.mPlayerList[i].X - 0.25) * this._field_cell_width), (int)((this.mPlayerList[i].Y - 0.25) * this._field_cell_height),null);
                        }
                    }
                }
                // HP changes are printed near the cell's top-left corner. With 90 px cells at
                // column 2, row 3, x is 175 and the baseline is 271, so most of the text sits
                // above the cell.
                if (this.mPlayerList[i].DHP < 0) {
                    cv.drawText(String.valueOf(-this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPMinusInPaint);
                    cv.drawText(String.valueOf(-this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPMinusOutPaint);
                }
                if (this.mPlayerList[i].DHP > 0) {
                    cv.drawText(String.valueOf(this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPPlusInPaint);
                    cv.drawText(String.valueOf(this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPPlusOutPaint);
                }
            }

            // 視界を覆う (1:広い穴, 2:狭い穴)
            int blinded = 0;
            if (!this.mExitSwitch && this.mAppStatus < 10) {
                if (this.mPlayerList[0].StatusList != null) {
                    for (int i = 0; i < this.mPlayerList[0].StatusList.size(); i++) {
                        if (this.mPlayerList[0].StatusList.get(i) != null && this.mPlayerList[0].StatusList.get(i).Valid) {
                            // 209 gives the wide hole unless a 210 is present, which always forces
                            // the narrow one.
                            switch (this.mPlayerList[0].StatusList.get(i).Status) {
                                case 209:
                                    if (blinded == 0) blinded = 1;
                                    break;
                                case 210:
                                    blinded = 2;
                                    break;
                            }
                        }
                    }
                }
            }
            if (blinded == 1 || blinded == 2) {
                // The cover colour drifts with two sine waves: red and green swing between 1 and
                // 41 in opposite directions, and blue swings between 1 and 49.
                double wave1=Math.sin(this.mProcessMS/700.0);
                double wave2=Math.sin(this.mProcessMS/900.0);
                Paint paint = new Paint();
                int cover_r=(int)(20.0*wave2)+21;
                int cover_g=21-(int)(20.0*wave2);
                int cover_b=(int)(24.0*wave1)+25;
                paint.setColor(Color.argb(255, cover_r, cover_g, cover_b));
                // The field rectangle is added clockwise and the circle counter-clockwise, so
                // under the default non-zero fill rule the circle becomes a hole around the local
                // player.
                Path path = new Path();
                path.addRect(0, 0, this._field_view_width, this._field_view_height, Path.Direction.CW);
                if (blinded == 1) {
                    // The wide hole's radius is 2.1 cells plus up to 1/7 cell of wobble; the
                    // narrow one is 0.8 cell plus up to 1/8.
                    int r=(int)(this._field_cell_width * (2.1+wave1/7.0));
                    path.addCircle((int) ((this.mPlayerList[0].X + 0.5) * this._field_cell_width), (int) ((this.mPlayerList[0].Y + 0.5) * this._field_cell_height), r, Path.Direction.CCW);
                }

                if (blinded == 2) {
                    int r=(int)(this._field_cell_width * (0.8+wave1/8.0));
                    path.addCircle((int) ((this.mPlayerList[0].X + 0.5) * this._field_cell_width), (int) ((this.mPlayerList[0].Y + 0.5) * this._field_cell_height), r, Path.Direction.CCW);
                }
                cv.drawPath(path, paint);
            }

        }

        if(!this.mExitSwitch){
            // トーク表示
            if (this._talk_log.size()>0)
            {
                // Scanning newest first, the first recent entry addressed to the local player
                // becomes the incoming bubble, and the first recent entry from it becomes the
                // outgoing one.
                int talk=0;
                int talked=0;
                int l = this._talk_log.size() - 1;
                boolean talked_sound=false;
                for (int i = l; i >= 0; i--) {
                    TalkLogItem item = this._talk_log.get(i);
                    if (item.TalkMS > this.mGameMS - 4000) {
                        if (talked==0 && item.ToID == this.mPlayerList[0].ID)
                        {
                            // 4秒以内に話しかけられている
                            talked=item.Talk;
                            if (this._talked_id_se!=talked)
                            {
                                talked_sound=true;
                                this._talked_id_se=talked;
                            }
                        }

                        if (talk==0 && item.FromID == this.mPlayerList[0].ID)
                        {
                            // 4秒以内に話をしている
                            talk = item.Talk;
                        }
                    }
                }

                if (talked>0)
                {
                    // まず相手が話しかけている会話を表示する
                    String message=this._messages_dic.get(talked);
                    if (message!=null)
                    {
                        // A bubble is four cells wide, so its column is clamped to 0..cols-4;
                        // above the top row it flips to row 1.05. A speaker at column 0, row 0
                        // gets a bubble at column 0, row 1.05.
                        double talked_view_col = this.mPlayerList[1].X-1.5;
                        double talked_view_row = this.mPlayerList[1].Y-0.95;
                        if (talked_view_col<0)
                            talked_view_col=0;
                        if (talked_view_col>this._field_cell_cols-4)
                            talked_view_col=this._field_cell_cols-4;
                        if (talked_view_row<0)
                            talked_view_row=1.05;
                        int talked_view_x=(int)(this._field_cell_width * talked_view_col);
                        int talked_view_y=(int)(this._field_cell_height * talked_view_row);
                        cv.drawBitmap(this._talked_view_bg, talked_view_x,talked_view_y,null);
                        cv.drawText(message, this._talked_text_dx+talked_view_x,this._talked_text_dy+talked_view_y, this._talked_view_message_paint);
                    }
                    if (talked_sound)
                    {
                        // SE再生
                        MainActivity.instance.playSE(14);
                    }
                }

                if (talk>0)
                {
                    // 次に自分が話しかけた会話を表示する
                    String message=this._messages_dic.get(talk);
                    if (message!=null)
                    {
                        double talk_view_col = this.mPlayerList[0].X-1.5;
                        double talk_view_row = this.mPlayerList[0].Y-0.95;
                        if (talk_view_col<0)
                            talk_view_col=0;
                        if (talk_view_col>this._field_cell_cols-4)
                            talk_view_col=this._field_cell_cols-4;
                        if (talk_view_row<0)
                            talk_view_row=1.05;
                        int talk_view_x=(int)(this._field_cell_width * talk_view_col);
                        int talk_view_y=(int)(this._field_cell_height * talk_view_row);
                        cv.drawBitmap(this._talk_view_bg, talk_view_x,talk_view_y,null);
                        cv.drawText(message, this._talk_text_dx+talk_view_x,this._talk_text_dy+talk_view_y, this._talk_view_message_paint);
                    }
                }
            }
        }


        // The panel fades in over the first 1000 ms (alpha ms/4, so 500 ms gives 125). It then
        // blinks between 220 and 255 every 400 ms until 6000 ms, fades out between 6000 and 7000
        // ms, and is invisible afterwards.
        if (!this.mExitSwitch && this.mGameStatus==1)
        {
            // 対戦相手表示
            int alpha=0;
            if (this.mVSDisplayMS<1000)
                alpha=this.mVSDisplayMS/4;
            if(this.mVSDisplayMS>=1000 && this.mVSDisplayMS<6000)
            {
            	alpha=220;
				if(this.mVSDisplayMS/400%2==0)
					alpha=255;
            }
			if(this.mVSDisplayMS>=6000 && this.mVSDisplayMS<7000)
				alpha=255-(this.mVSDisplayMS-6000)/4;
			if(this.mVSDisplayMS>=7000)
				alpha=0;
            this.mVSInfoPaint.setAlpha(alpha);

            cv.drawBitmap(this.mVSInfoBitmap,this.mVSInfoPanelX,this.mVSInfoPanelY,this.mVSInfoPaint);

            // With a score of exactly 9, two flame pairs flicker, switching frames every 16 ms.
            if (this.mPlayerList[0].Score==9)
            {
                int findex=0;
                if (this.mVSDisplayMS/16%2==0)
                    findex=1;
                cv.drawBitmap(this.mVSInfoBitmapArray[15+findex],this.mVSInfoFLeftX,this.mVSInfoFLeftY,this.mVSInfoPaint);
                cv.drawBitmap(this.mVSInfoBitmapArray[17+findex],this.mVSInfoFRightX,this.mVSInfoFRightY,this.mVSInfoPaint);
            }
        }

    }

	public void drawResult(Canvas cv){
		if((mAppStatus == 10 || mAppStatus == 11) && !mExitSwitch
				&& _activity.getCurrentMS() - mGameResultMS >= 500){
			cv.drawARGB(144, 0, 0, 0);
			if(mResultMessage != null){
				// colour cycles through 16 steps, one step every 100 ms
				int tick = (int)(_activity.getCurrentMS()/100) % 16;
				// Tick 0 gives ARGB 70,0,255,128 and tick 15 gives 250,180,195,248.
				int a = tick * 12 + 70;
				int r = tick * 12;
				int g = 255 - tick * 4;
				int b = tick * 8 + 128;
				mResultMessageInPaint.setARGB(a, r, g, b);
				// The baseline sits half a text size above the screen centre.
				int result_y = (int)(_screen_height / 2 - mResultMessageInPaint.getTextSize() / 2.0f);
				cv.drawText(mResultMessage, _screen_width / 2, result_y, mResultMessageInPaint);
				cv.drawText(mResultMessage, _screen_width / 2, result_y, mResultMessageOutPaint);
				if(mResultScoreMessage != null){
					a = tick * 12 + 70;
					r = 224;
					g = 224;
					b = 224;
					mResultScoreMessageInPaint.setARGB(a, r, g, b);
					cv.drawText(mResultScoreMessage, _screen_width / 2,
							(int)(result_y + mResultMessageInPaint.getTextSize() * 1.4), mResultScoreMessageInPaint);
					cv.drawText(mResultScoreMessage, _screen_width / 2,
							(int)(result_y + mResultMessageOutPaint.getTextSize() * 1.4), mResultScoreMessageOutPaint);
				}
			}
		}
	}

	/**
	 * Only records the press; all decisions happen on release.
	 */
	public void onFieldTouchDown(int x, int y){
		_touch_start_x = x;
		_touch_start_y = y;
		_touch_start_ms = _activity.getCurrentMS();
	}

	/**
	 * Treats a release within 1800 ms of the press as a possible swipe. A drag of at least 0.2
	 * cell that does not end on a reachable cell sends a turn; anything else goes to onCellTouchUp
	 * with the released cell.
	 */
	public void onFieldTouchUp(int x, int y){
		int cell = x/_field_cell_width;
		int row = y/_field_cell_height;

		long ms = _activity.getCurrentMS();

		if(Math.abs(ms - _touch_start_ms)< 1800){
			boolean isTurn = true;
			if(mPlayerList[0].canAction()){
				// a tap on a reachable cell is a move, not a turn
				if(canMove( cell, row))
					isTurn = false;
			}

			int diff_x = _touch_start_x - x;
			int diff_y = _touch_start_y - y;
			double distance = Math.sqrt(diff_x * diff_x + diff_y * diff_y);

			// too short a swipe counts as a tap
			if(distance<_field_cell_width * 0.2)
				isTurn = false;

			if(isTurn){
				int direction = 0;
				// Direction comes from the dominant axis of start minus end: dragging right
				// (diff_x < 0) gives 0, left 180, down 270 and up 90. A tie goes to the horizontal
				// branch.
				if(Math.abs(diff_x) < Math.abs(diff_y)){
					if(diff_y<0)
						direction = 270;
					else
						direction = 90;
				}
				else{
					if(diff_x<0)
						direction = 0;
					else
						direction = 180;
				}

				String command = "turn";
				String command_param = String.valueOf(direction);
				sendCommand(mPlayerList[0].ID,command, command_param);

				// Turns also reset the 300 ms field command debounce.
				_field_commanded_ms = ms;

				return;
			}
		}

		onCellTouchUp(cell, row);
	}

	/**
	 * Routes a cell tap. An action-ready player goes through fieldTouch. Otherwise the tap only
	 * counts if it hits the cell of a valid status 0x06, which is consumed and sends an attack
	 * when the opponent stands adjacent on that cell.
	 */
	public void onCellTouchUp(int col, int row){
		if(mExitSwitch) return;

		if(mAppStatus == 99) return;

		if(mAppStatus == 11){ }

		if(mPlayerList[0].canAction()){
			fieldTouch(col, row);
		}
		else{
			if(mPlayerList[0].StatusList == null) return ;

			for(int i =0; i<mPlayerList[0].StatusList.size();i++){
				PlayerStatus s = mPlayerList[0].StatusList.get(i);
				if(s.Valid && s.Status == 6
					&& s.StatusParams!=null &&
					s.StatusParams.length>=2){
					int x = s.StatusParams[0];
					int y = s.StatusParams[1];
					if(x == col && y == row){

						// The status is used up by the tap even if no attack follows.
						s.Valid = false;
						String gameCommand = null;
						String gameCommand_param = null;
						int diff_x = col - mPlayerList[0].X;
						int diff_y = row - mPlayerList[0].Y;
						if(diff_x!= 0 || diff_y != 0){
							int direction = 0;
							// The larger axis wins and ties go vertical, matching fieldTouch.
							if(Math.abs(diff_x) > Math.abs(diff_y)){
								if(diff_x<0)
									direction = 180;
								else
									direction = 0;
							}
							else{
								if(diff_y<0)
									direction = 90;
								else
									direction = 270;
							}

							if(col == mPlayerList[1].X &&
									row ==  mPlayerList[1].Y &&
									 Math.abs(mPlayerList[0].X -mPlayerList[1].X)
									 +Math.abs(mPlayerList[0].Y -mPlayerList[1].Y)==1){
								gameCommand = "attack";
								gameCommand_param = col + ":" + row+ ":"+direction;
							}
						}

						if(gameCommand!=null){

							long ms = _activity.getCurrentMS();
							// Commands within 300 ms of the last field command are dropped.
							if(ms - _field_commanded_ms > 300){
								sendCommand(mPlayerList[0].ID,
								gameCommand, gameCommand_param);

								_field_commanded_ms = ms;
							}

						}
						return;
					}
				}
			}
		}

	}

	/**
	 * Chooses one command for a tapped cell, in priority order. First comes fire, when the player
	 * stands on an object whose EffectMap marks the cell with 2; then move, when canMove allows;
	 * then attack, when the opponent is on that adjacent cell.
	 */
	private void fieldTouch(int x, int y){
		if(mExitSwitch) return;
		if(mAppStatus == 99) return;

		int cell = x;
		int row = y;

		String gameCommand = null;
		String gameCommand_param = null;

		FieldObject c = getCannon(mPlayerList[0].X, mPlayerList[0].Y);
		// EffectMap is indexed like the field maps, cols*y + x.
		if(c != null && c.EffectMap[_field_cell_cols * y + x]==2){
			gameCommand = "fire";
			gameCommand_param= mPlayerList[0].X + ":" +mPlayerList[0].Y+":"+x+":"+y;
		}

		if(gameCommand == null){
			int diff_x = cell - mPlayerList[0].X;
			int diff_y = row - mPlayerList[0].Y;
			if(diff_x!= 0 || diff_y != 0){
				int direction = 0;
				// The direction faces the dominant axis of the tap; a tie such as (1,1) falls to
				// the vertical branch and gives 270.
				if(Math.abs(diff_x) > Math.abs(diff_y)){
					if(diff_x<0)
						direction = 180;
					else
						direction = 0;
				}
				else{
					if(diff_y<0)
						direction = 90;
					else
						direction = 270;
				}

				if(canMove(cell, row)){
					gameCommand = "move";
					gameCommand_param = cell+ ":" + row+ ":"+direction;

				}
				else if(cell == mPlayerList[1].X &&
						row ==  mPlayerList[1].Y &&
						Math.abs(mPlayerList[0].X -mPlayerList[1].X)
						+Math.abs(mPlayerList[0].Y -mPlayerList[1].Y)+ 1 == 2){
					// The distance test above is Manhattan distance 1, written as distance + 1 ==
					// 2.
					gameCommand = "attack";
					gameCommand_param = cell + ":" + row+ ":"+direction;
				}
			}
		}
		
		if(gameCommand!=null){

			long ms = _activity.getCurrentMS();
			if(ms - _field_commanded_ms > 300){
				sendCommand(mPlayerList[0].ID,gameCommand, gameCommand_param);

				_field_commanded_ms = ms;
			}
		}
	}

	private boolean isOnGamePlaying(){
		return true;
	}


	/**
	 * text must be a key of ITEM_NO_DICIONARY, since an unknown name makes the unboxing fail.
	 * Clicks closer than 1000 ms apart are ignored; item 1, the potion, is not registered here,
	 * and numbers 2 and up go to usePlayerItem.
	 */
	public void onItemButtonClicked(String text) {
		long ms = _activity.getCurrentMS();
		if(isOnGamePlaying() == false ||  
			ms < mPrevItemButtonClickedMS + 1000) return;

		mPrevItemButtonClickedMS = ms;
		int no = ITEM_NO_DICIONARY.get(text).intValue();
		if(no >= 2){
			usePlayerItem(no);
		}
	}

	/**
	 * Sends a skill with no parameters when the player can act and no field command went out in
	 * the last 300 ms. It does not update that timestamp itself.
	 */
	public void onSkillButtonClick() {

		if(isOnGamePlaying() == false ||
			mPlayerList[0].canAction()== false) return;
		long ms = _activity.getCurrentMS();
		if(ms - _field_commanded_ms >= 300){
			sendCommand(mPlayerList[0].ID,
						"skill", null);
		}
	}

	/**
	 * Sends a talk message addressed to the opponent.
	 */
	public void talk(int talk) {
		// The parameters are the opponent's ID and the talk number, for example "456:12".
		String gameCommand = "talk";
		String gameCommand_param = "" + mPlayerList[1].ID +":"+talk;
		sendCommand(mPlayerList[0].ID,gameCommand, gameCommand_param);
	}

	/**
	 * Uses item 1 on the local player. Unlike paid items, it needs no registration round trip.
	 */
	public void onPotionButtonClick() {
		if(isOnGamePlaying() == false ||
			mPlayerList[0].canAction()== false) return;
		String gameCommand = "item";
		String gameCommand_param = String.valueOf(1) + ":" + mPlayerList[0].ID;
		sendCommand(mPlayerList[0].ID,gameCommand, gameCommand_param);
	}
	
	/*
	 * CPUプレイヤーの自動操作
	 */
	private void CPUPlayerProcess() {
		if (mExitSwitch) return;
		
		if (mPlayerList[1].ID != -1) {
			return;
		}
		if (!mPlayerList[1].canAction()) {
			return;
		}
		
		Player player = mPlayerList[0];
		Player cpu = mPlayerList[1];
		
		// 0: 通常, 1: 視界低下(209), 2: 視界大幅低下(210)
		int act_mode = 0;
		if (null != cpu.StatusList) {
			for (int i = 0; i < cpu.StatusList.size(); i++) {
				PlayerStatus player_status = cpu.StatusList.get(i);
				// 210 always wins over 209, whatever order the statuses arrive in.
				if (player_status.Status == 209 && act_mode == 0) {
					act_mode = 1;
				}
				if (player_status.Status == 210) {
					act_mode = 2;
				}
			}
		}
		// The rules below run in order. A later matching rule overwrites an earlier choice unless
		// it tests actionString == null, so their order sets the priority.
		String actionString = null;
		String command_params = null;
		//プレイヤーとCPUの距離
		int dx = mPlayerList[1].X - mPlayerList[0].X;
		int dy = mPlayerList[1].Y - mPlayerList[0].Y;
		// When blinded, the CPU only sees within 2 cells (209) or 1.5 cells (210) by straight-line
		// distance. Out of sight, it keeps heading for the last known target cell.
		double last_distance = Math.sqrt(dx*dx+dy*dy);
		boolean visible = true;
		if(act_mode == 1 && last_distance > 2){
			//状態異常の場合距離外は判断しない。
			visible = false;
		}else if (act_mode == 2 &&  last_distance > 1.5){
			//状態異常の場合距離外は判断しない。
			visible = false;
		}
		if (visible)
		{
			//視認距離内だった時
			cpu.TargetX = player.X;
			cpu.TargetY = player.Y;
		}
		//ターゲットの位置
		int x = cpu.TargetX - cpu.X;
		int y = cpu.TargetY - cpu.Y;
		// Squared distance to the target; a value of 7 or more later sends the CPU toward a type 4
		// cell.
		double target_distance = Math.abs(x*x + y*y);
		
		//十字範囲内の座標が開いていたら魔法攻撃
		if((cpu.canSkill())&&
				(x*y==0)&&                                      //同一直線上
				Math.abs(x)+Math.abs(y)<=4&&					//範囲判定
				(
						(x<0&&cpu.Direction==180)||				//向き判定
						(x>0&&cpu.Direction==0)||
						(y<0&&cpu.Direction==90)||
						(y>0&&cpu.Direction==270)
				)){
			//魔法攻撃の更新
			actionString = "skill";
			// A skill needs the target on the same row or column within 4 cells, with the CPU
			// already facing it: a target 3 cells to the left (x = -3) requires Direction 180.
			command_params = String.valueOf(cpu.X) +":" +String.valueOf(cpu.Y)+":"+String.valueOf(cpu.Direction);
		}
		//目前にターゲットがいれば攻撃
		if(actionString == null&&Math.abs(x)+Math.abs(y)==1){
			// Exactly one of x and y is ±1 here, so one branch sets the attack on that
			// neighbouring cell and faces it.
			if(x<0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X-1) +":" +String.valueOf(cpu.Y)+":180";
			}
			if(x>0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X+1) +":" +String.valueOf(cpu.Y)+":0";
			}
			if(y<0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X) +":" +String.valueOf(cpu.Y-1)+":90";
			}
			if(y>0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X) +":" +String.valueOf(cpu.Y+1)+":270";
			}
		}

		
		
		//HPが半分以下の時に回復
		if(cpu.HP<cpu.HPMax*0.5&&cpu.ItemArray[0]>0&&(actionString==null||(actionString!=null&&cpu.HP<player.HP))){
			// Below half HP with a potion in slot 0, the CPU drinks when nothing else was chosen.
			// It also drinks over a chosen attack or skill if its HP is below the player's, so 40
			// of 100 against a player on 60 drinks.
			actionString = "item";
			command_params = String.valueOf(1) + ":"+cpu.ID;
		}

		//スキルを使える時に動く
		if(actionString == null&&(cpu.SkillPoint>800)){
			//プレイヤーと距離を4ブロック開ける
			if(x<-4&&x>=-6&&y==0){
				// With more than 800 skill points and no action yet, the CPU lines up on the
				// target's row or column. At 5 or 6 cells away it closes in; at 2 to 4 away it
				// steps once to turn toward the target. Standing on a type 6 cell, it moves one
				// cell instead of two.
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = (cpu.X-1) +":" +cpu.Y+":180";
				}else{
					command_params = (cpu.X-2) +":" +cpu.Y+":180";
				}
			}
			if(cpu.Direction != 180 &&x<-1&&x>=-4&&y==0){
				actionString = "move";
				command_params = (cpu.X-1) +":" +cpu.Y+":180";
			}
			if(x>4&&x<=6&&y==0){
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = (cpu.X+1) +":" +cpu.Y+":0";
				}else{
					command_params = (cpu.X+2) +":" +cpu.Y+":0";
				}
			}
			if(cpu.Direction != 0 &&x>1&&x<=4&&y==0){
				actionString = "move";
				command_params = (cpu.X+1) +":" +cpu.Y+":0";
			}
			if(y<-4&&y>=-6&&x==0){
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = cpu.X +":" +(cpu.Y-1)+":90";
				}else{
					command_params = cpu.X +":" +(cpu.Y-2)+":90";
				}
			}
			if(cpu.Direction != 90 &&y<-1&&y>=-4&&x==0){
				actionString = "move";
				command_params = cpu.X +":" +(cpu.Y-1)+":90";
			}
			if(y>4&&y<=6&&x==0){
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = cpu.X +":" +(cpu.Y+1)+":270";
				}else{
					command_params = cpu.X +":" +(cpu.Y+2)+":270";
				}
			}
			if(cpu.Direction != 270 &&y>1&&y<=4&&x==0){
				actionString = "move";
				command_params = cpu.X +":" +(cpu.Y+1)+":270";
			}
		}
		
		//アイテム回収に移動処理
		//アイテムの探索
		int it_x = -1;
		int it_y = -1;
		//アイテムとCPUの距離
		int it_dx = 0;
		int it_dy = 0;
		double it_distance = -1;//-1はアイテム未発見
		
		// With fewer than two potions, the nearest unopened box (type 5, status 0) by squared
		// distance is chosen. A box qualifies only if it is within 2 cells of the CPU or more than
		// 2 cells from the player.
		if(cpu.ItemArray[0] < 2){
			int mindis = 99*99;//範囲外の距離の二乗
			for (int i = 0;i< mFieldObjectList.size();i++)
			{
				FieldObject item = mFieldObjectList.get(i);
				//未開封のアイテムボックスのみ
				if (item.Type != 5 || item.Status != 0) continue;
				//CPUからの距離が短いものを選ぶ
				int distance = (cpu.X - item.X) * (cpu.X - item.X) + (cpu.Y - item.Y) * (cpu.Y - item.Y);
    			if(distance < mindis){
    				//CPUの近くにあるか、プレイヤーから離れていることが前提
    				if(distance <= 4||(player.X - item.X) * (player.X - item.X) + (player.Y - item.Y) * (player.Y - item.Y)>4  ){
    					mindis = distance;
    					it_x = item.X;
    					it_y = item.Y;
    				}
    			}
			}
		}
		// While potions are short, the box steps below take precedence over earlier choices.
		if(it_x >= 0){
			it_dx = it_x - cpu.X;
			it_dy = it_y - cpu.Y;
			it_distance = Math.sqrt(it_dx*it_dx+it_dy*it_dy);
			//アイテムが２個未満のときはアイテムを最優先にする
			if(actionString==null||cpu.ItemArray[0] < 2){
				//アイテムまで最短経路
				if(it_dx*it_dy==0&&(it_dx+it_dy)!=0&&Math.abs(it_dx)<=2&&Math.abs(it_dy)<=2){
					// A box in a straight line within two cells is reached in one move facing it;
					// a diagonal box one step away is reached with a horizontal facing.
					actionString = "move";
					command_params = String.valueOf(cpu.X+it_dx) +":" +String.valueOf(cpu.Y+it_dy)+":";
					//向きを取得
					if(it_dx<0){
						command_params = command_params + "180";
					}if(it_dx>0){
						command_params = command_params + "0";
					}if(it_dy<0){
						command_params = command_params + "90";
					}if(it_dy>0){
						command_params = command_params + "270";
					}
				}
				//アイテムが斜めの場合
				if(Math.abs(it_dx*it_dy)==1){
					actionString = "move";
					if(it_dx==-1){
						command_params = cpu.X+it_dx +":" +(cpu.Y+it_dy)+":180";
					}
					if(it_dx==1){
						command_params = cpu.X+it_dx +":" +(cpu.Y+it_dy)+":0";
					}
				}
			}
			//アイテム最優先の場合のみ
			if(actionString==null&&cpu.ItemArray[0] < 2&&it_distance<=4){
				// For farther boxes within 4 cells, the CPU steps two cells along the long axis
				// (one cell on a type 6 cell) when the other offset is at most 1.
				if(it_dx<-2){
					if(Math.abs(it_dy)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = (cpu.X-1) +":" +cpu.Y+":180";
						}else{
							command_params = (cpu.X-2) +":" +cpu.Y+":180";
						}
					}
				}
				if(it_dx>2){
					if(Math.abs(it_dy)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = (cpu.X+1) +":" +cpu.Y+":0";
						}else{
							command_params = (cpu.X+2) +":" +cpu.Y+":0";
						}
					}
				}
				if(it_dy<-2){
					if(Math.abs(it_dx)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = cpu.X +":" +(cpu.Y-1)+":90";
						}else{
							command_params = cpu.X +":" +(cpu.Y-2)+":90";
						}
					}
				}
				if(it_dy>2){
					if(Math.abs(it_dx)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = cpu.X +":" +(cpu.Y+1)+":270";
						}else{
							command_params = cpu.X +":" +(cpu.Y+2)+":270";
						}
					}
				}
			}
		}
		//行動が決まっていないときは距離を調整
		if(actionString==null){       
			//アイテムがあればアイテムへ、なければプレイヤーへ近づく
			if(cpu.ItemArray[0] < 2&&it_distance!=-1){
				// If still idle, the CPU heads along the dominant axis toward the box, or toward
				// the target when no box qualifies. It moves in two-cell steps when more than 2
				// cells from the box or more than 4 cells from the target.
				if(it_dx<-2&&Math.abs(it_dy)<Math.abs(it_dx)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}else{
						command_params = (cpu.X-2) +":" +cpu.Y+":180";
					}
				}
				if(it_dx>2&&Math.abs(it_dy)<Math.abs(it_dx)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}else{
						command_params = (cpu.X+2) +":" +cpu.Y+":0";
					}
				}
				if(it_dy<-2&&Math.abs(it_dx)<Math.abs(it_dy)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y-2)+":90";
					}
				}
				if(it_dy>2&&Math.abs(it_dx)<Math.abs(it_dy)){
					actionString = "move";
					command_params = cpu.X +":" +(cpu.Y+2)+":270";
				}
			}else{
				if(x<-4&&Math.abs(y)<Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}else{
						command_params = (cpu.X-2) +":" +cpu.Y+":180";
					}
				}
				if(x>4&&Math.abs(y)<Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}else{
						command_params = (cpu.X+2) +":" +cpu.Y+":0";
					}
				}
				if(y<-4&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y-2)+":90";
					}
				}
				if(y>4&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}else{
						command_params = cpu.X +":" +(cpu.Y+2)+":270";
					}
				}
			}
		}
		if(actionString==null){
			//プレイヤーとの距離の二乗が７以上のときは十字方向の大砲の位置に移動する
			if(target_distance >= 7){
				// Far from the target (squared distance 7 or more), the CPU looks up to two cells
				// along its row and column for a type 4 cell and steps onto the first one found.
				// It tries offsets -2, -1, 1 and 2 in turn, checking the row before the column at
				// each offset.
				int mx=0;
				int my=0;
				for(int ix=-2;ix<=2;ix++){
					if(ix!=0){
						//x方向の十字範囲にあれば移動する
						if(cpu.X + ix >= 0 && cpu.X + ix < _field_cell_cols&&mFieldObjectMap[cpu.X + ix + cpu.Y*_field_cell_cols] == 4){
							mx=ix;
							my=0;
							break;
						}
						//y方向の十字範囲にあれば移動する
						if(cpu.Y + ix >= 0 &&cpu.Y + ix < _field_cell_rows&&mFieldObjectMap[cpu.X + (cpu.Y + ix)*_field_cell_cols] == 4){
							mx=0;
							my=ix;
							break;
						}
					}
				}
				// mx and my are never both set, so their sum is non-zero exactly when a cell was
				// found.
				if(mx+my!=0){
					if(mx<0){
						actionString = "move";
						command_params = cpu.X+mx +":" +cpu.Y+":180";
					}
					if(mx>0){
						actionString = "move";
						command_params = cpu.X+mx +":" +cpu.Y+":0";
					}
					if(my<0){
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y+my)+":90";
					}
					if(my>0){
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y+my)+":270";
					}
				}
			}

			if(actionString==null){
				// Otherwise the CPU approaches along the dominant axis when more than two cells
				// away; a tie goes to the horizontal move.
				if(x<-2&&Math.abs(y)<=Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}else{
						command_params = (cpu.X-2) +":" +cpu.Y+":180";
					}
				}
				if(x>2&&Math.abs(y)<=Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}else{
						command_params = (cpu.X+2) +":" +cpu.Y+":0";
					}
				}
				if(y<-2&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y-2)+":90";
					}
				}
				if(y>2&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}else{
						command_params = cpu.X +":" +(cpu.Y+2)+":270";
					}
				}
			}
			//★剣の攻撃範囲内（X違い1ブロック）に回り込みたい
			if(actionString==null&&cpu.HP>cpu.HPMax*0.55){//HPが少なくなったら行わない
				//ターゲットより上の２ブロックの時
				if(Math.abs(x) == 1&&y<0&&y>=-2){
					// With the target one column off and one or two rows away, the CPU slides
					// along its column to the target's row and ends beside it. On a type 6 cell, a
					// two-row gap is closed one row at a time.
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)&&y==-2){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y+y)+":90";
					}
				}
				//ターゲットより下の２ブロックの時
				if(Math.abs(x) == 1&&y>0&&y<=2){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)&&y==2){
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}else{
						command_params = cpu.X +":" +(cpu.Y+y)+":270";
					}
				}
			}
			//★プレイヤーとの距離が２の時はツメる。
			if(actionString==null&&(Math.abs(x)==2||Math.abs(y)==2)){
				//縦方向の距離が大きい時は縦をつめる
				if(Math.abs(x)<Math.abs(y)){
					//y=-2の時
					if(y==-2){
						// At distance 2 on one axis, the CPU closes one cell along the longer
						// axis, taking the horizontal one on a tie.
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}
					//y=+2の時
					if(y==2){
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}
				}else{
					//x=-2の時
					if(x==-2){
						actionString = "move";
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}
					//x=+2の時
					if(x==2){
						actionString = "move";
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}
				}
			}
		}
		if (!mExitSwitch)
		{
			// The CPU's commands carry ID -1 and go through the same sendCommand path as the local
			// player's.
			if (actionString != null) {
				sendCommand(-1, actionString, command_params);
			}
		}
	}
	
	/**
	 * メッセージリストを取得する.
	 * @return メッセージリスト
	 */
	public ArrayList<EventLogItem> getMessageList() {
		return this.mMessageList;
	}
	/**
	 * サーバーか否かを返す.
	 * @return サーバーフラグ
	 */
	public boolean isServer() {
		return this.mIsServer;
	}

	/**
	 * データを同期する.
	 */
	private synchronized void sync() {
		// Runs while waiting in state 6. The host syncs all four groups (15 = 1|2|4|8), applies
		// the game and player data to itself, and sends the status, game and player lines. A
		// client only offers its status line through sendDataIfEmpty, and skips even that while
		// connectingFlag is set.
		if (!this.mExitSwitch && mAppStatus < 11 && (this.mIsServer || !connectingFlag)) {
			if (this.mIsServer) {
				this.mServer.sync(15);

				String gameData = this.mServer.getSyncGameData();
				if (gameData != null) {
					this.setGameStatusData(gameData.substring(3));
				}
				String playerData = this.mServer.getSyncPlayerData();
				if (playerData != null) {
					this.setPlayerData(playerData.substring(3));
				}

				String sendData = new String(_activity.getSTStatusData());
				sendData += "\n";
				sendData += gameData + "\n";
				sendData += playerData;

				sendData(sendData);
			} else {
				this.sendDataIfEmpty(_activity.getSTStatusData());
			}
			
		}
	}

	/**
	 * ゲームステータスを設定する.
	 * @param data
	 * @return 設定の成功可否
	 */
	public synchronized boolean setGameStatusData(final String data) {
		// Parses "status/ms/winner", for example "2/45000/0". Non-numeric fields throw
		// NumberFormatException to the caller, and every accepted line increments mSyncCount.
		if (this.mExitSwitch) return false;
		if (data == null) return false;
		if (data.length() < 3) return false;
		
		String[] param = data.trim().split("/");
		if (param.length >= 3) {
			int game_status = Integer.parseInt(param[0]);
			if (game_status < 0) return false;
			this.mGameStatus = game_status;
			int ms = Integer.parseInt(param[1]);
			int win_player = Integer.parseInt(param[2]);

			// During the VS panel, ms is the panel clock. Otherwise it is the game clock, and
			// status 2 lifts the activity to ST status 31, which enables skills.
			if (this.mGameStatus == 1 && ms >= 0) {
				this.mVSDisplayMS = ms;
				if (_activity.getSTStatus() < 30) {
					_activity.setSTStatus(30);
				}
			}
			if (this.mGameStatus != 1 && ms >= 0) {
				this.mGameMS = ms;
				if (this.mGameStatus == 2) {
					if (_activity.getSTStatus() < 31) {
						_activity.setSTStatus(31);
					}
				}
			}

			if (this.mAppStatus == 8) {

				// A finished game (status 3) seen while playing enters the result state once;
				// later lines find mAppStatus at 10 and skip this block.
				if (game_status == 3) {
					int score = 0;
					_activity.setSTStatus(40);
					this.mAppStatus = 10;
					this.mGameResultMS = _activity.getCurrentMS();

					// Winner 0 is a draw. Against a human, the score is 2 for a draw, the player's
					// Score for a win and 1 for a loss; against the CPU it is 0. mItemScore is
					// added on top, and a score line appears only when the total is positive, so a
					// loss with 11 item points shows 12.
					if (win_player == 0) {
						if (this.mGameMS >= this.mGameTimeMS) {
							this.mResultMessage = _activity.getString(R.string.result_message_timeup_draw);
						} else {
							this.mResultMessage = _activity.getString(R.string.result_message_draw);
						}
						MainActivity.instance.onResult(3,0);
						if (this.isVSCPU()) {
							//CPU対戦はスコアなし
							score = 0;
						} else {
							score = 2;
						}
					}
					if(win_player == mPlayerList[0].ID) {
						if (this.mGameMS >= this.mGameTimeMS) {
							this.mResultMessage = _activity.getString(R.string.result_message_timeout_win);
						} else {
							this.mResultMessage = _activity.getString(R.string.result_message_win);
						}
						this.mResultMessage = this.mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
						MainActivity.instance.onResult(1,0);
						//CPU対戦の場合
						if (this.isVSCPU()) {
							//モンスター相手はスコアなし
							score = 0;
						} else {
							score = this.mPlayerList[0].Score;
						}
					}
					if(win_player == mPlayerList[1].ID) {
						if (this.mGameMS >= this.mGameTimeMS) {
							this.mResultMessage = _activity.getString(R.string.result_message_timeout_lose);
						} else {
							this.mResultMessage = _activity.getString(R.string.result_message_lose);
						}
						this.mResultMessage = this.mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
						MainActivity.instance.onResult(2,0);
						//CPU対戦の場合
						if (this.isVSCPU()) {
							//CPU対戦はスコアなし
							score = 0;
						} else {
							score = 1;
						}
					}

					//アイテムスコアを足しておく
					score += this.mItemScore;

					if (score > 0) {
						this.mResultScoreMessage = _activity.getString(R.string.result_message_win_point);
						this.mResultScoreMessage = this.mResultScoreMessage.replace("[:score:]", String.valueOf(score));
					}	
				}
			}

			this.mSyncCount++;
			return true;
		}
		return false;
	}

    /// <summary>
    /// PlayerDataをセットする
    /// </summary>
    /// <param name="data">サーバーから送信されたゲーム環境データ</param>
    public synchronized boolean setPlayerData(String data) {
        // Applies the host's player list, with records split by commas and fields by slashes as
        // the Japanese notes list. Records with fewer than 11 fields or an unknown ID are skipped,
        // and a malformed number in a core field throws to the caller. Afterwards the display
        // percentages are recomputed over both players.
        if (mExitSwitch) return false;
        if (data == null || data.length() < 4 || mPlayerList == null) return false;

        String[] players = data.trim().split(",");
        ArrayList<Effect> effectList = new ArrayList<Effect>();
        for (int i = 0; i < players.length; i++) {
            String player_data = players[i].trim();
            String[] params = player_data.split("/");
            //０：ID
            //１：HP
            //２：攻撃
            //３：防御
            //４：Dex
            //５：Ｘ
            //６：Ｙ
            //７：向き
            //８：ＡＰ
            //９：ＳＰ
            //１０：最終処理コマンド番号
            //１１：ステータス
            //１２：アイテム（ポーション）
            //１３：チャット
            if (params.length >= 11) {
                Player player = null;
                int id = Integer.parseInt(params[0]);

                for (int j = 0; j < mPlayerList.length; j++) {
                    if (mPlayerList[j].ID == id) {
                        player = mPlayerList[j];
                        break;
                    }
                }

                if (player != null) {
                    String status = null;
                    int hp =  Integer.parseInt(params[1]);
                    int attack =  Integer.parseInt(params[2]);
                    int def =  Integer.parseInt(params[3]);
                    int dex =  Integer.parseInt(params[4]);
                    int x =  Integer.parseInt(params[5]);
                    int y =  Integer.parseInt(params[6]);
                    int direction =  Integer.parseInt(params[7]);
                    int ap =  Integer.parseInt(params[8]);
                    int sp =  Integer.parseInt(params[9]);
                    int cno =  Integer.parseInt(params[10]);
                    int talk_to = 0;
                    int talk = 0;
                    int talk_ms = 0;
                    if (params.length > 11) {
                        status = params[11];
                    }
                    if (params.length > 12) {
                        int potion_num = Integer.parseInt(params[12]);
                        // Field 12 refreshes the potion count in ItemArray slot 0.
                        player.ItemArray[0] = potion_num;
                    }
                    if (params.length > 13) {
                        //13：Talk
                        String[] talk_params = params[13].split("#");
                        // Talk is "to#talk#ms"; a talk number of 0 means no talk and adds nothing.
                        if (talk_params.length >= 3) {
                            talk_to = Integer.parseInt(talk_params[0]);
                            talk = Integer.parseInt(talk_params[1]);
                            talk_ms = Integer.parseInt(talk_params[2]);
                        }
                        if (talk > 0) {
                            TalkLogItem talk_item = new TalkLogItem();
                            talk_item.ToID = talk_to;
                            talk_item.Talk = talk;
                            talk_item.TalkMS = talk_ms;
                            player.TalkLog.add(talk_item);
                        }
                    }



                    if (status != null) {
                        status = status.trim();
                    }

                    player.HP = hp;
                    player.Attack = attack;
                    player.Deffence = def;
                    player.Dex = dex;
                    player.X = x;
                    player.Y = y;
                    player.Direction = direction;

                    player.ActionPoint = ap;
                    player.SkillPoint = sp;
                    player.LastProcessedCommandNo = cno;
                    //既に使用済みとして記録されているアイテム
                    boolean[] item_used_status = new boolean[21];
                    // Item statuses (family 0x40) already in the previous list are remembered, so
                    // only newly appearing ones trigger an item sound below.
                    if (player.StatusList != null) {
                        for (int j = 0; j < player.StatusList.size(); j++) {
                            PlayerStatus use_status = player.StatusList.get(j);
                            if (use_status != null) {
                                int status_type = use_status.Status & 0xC0;

                                if (status_type == 0x40) {
                                    int status_param = use_status.Status & 0x3F;

                                    if (status_param < item_used_status.length) {
                                        item_used_status[status_param] = true;
                                    }
                                }
                            }
                        }

                    }

                    ArrayList<PlayerStatus> player_status_list = null;
                    if (status != null) {
                        //０：ID
                        //１：ステータスコード
                        //２：開始時刻
                        //３：継続時間
                        //４～：ステータスパラメータ

                        String[] status_item_array = status.split("&");
                        // Each status is "id#code#start#age#params...". Entries with fewer than
                        // three fields, an empty code, or an age that is missing or negative are
                        // dropped, and parameters that fail to parse become 0.
                        if (status_item_array.length >= 0) {
                            for (int k = 0; k < status_item_array.length; k++) {
                                String[] status_params = status_item_array[k].split("#");
                                if (status_params.length >= 3) {
                                    int status_startMS = -1;
                                    try {
                                        status_startMS = Integer.parseInt(status_params[2]);
                                    } catch (Exception e) {
                                    }

                                    int status_processMS = -1;
                                    try {
                                        status_processMS = Integer.parseInt(status_params[3]);
                                    } catch (Exception e) {
                                    }

                                    int[] status_param_array = null;
                                    if (status_params.length >= 5) {
                                        status_param_array = new int[status_params.length - 3];
                                        for (int l = 0; l < status_param_array.length; l++) {
                                            try {
                                                status_param_array[l] = Integer.parseInt(status_params[4 + l]);
                                            } catch (Exception e) {
                                                status_param_array[l] = 0;
                                            }
                                        }
                                    }


                                    if (status_params[1] != null && status_params[1].length() > 0 && status_processMS >= 0) {
                                        PlayerStatus player_status = new PlayerStatus();
                                        player_status.Status = 0;
                                        try {
                                            player_status.ID = Integer.parseInt(status_params[0]);
                                        } catch (Exception e) {
                                            player_status.ID = -1;
                                        }
                                        try {
                                            player_status.Status = Integer.parseInt(status_params[1]);
                                        } catch (Exception e) {
                                            player_status.Status = 0;
                                        }
                                        // 0x84 and 0x85 mark revival. The first time one is seen,
                                        // the item0_2w button is re-enabled for the local player
                                        // and the item sound plays; Revival stays true afterwards.
                                        if (player_status.Status == 0x84 || player_status.Status == 0x85) {
                                            if (player.Revival == false) {
                                                if (player.ID == mPlayerList[0].ID) {
                                                    _activity.getItemHolder().setItemButtonEnabled("item0_2w", true);
                                                }
                                                _activity.playItemSE(3);
                                            }

                                            //生き返りを設定
                                            player.Revival = true;
                                        }

                                        player_status.StatusProcessMS = status_processMS;
                                        player_status.StatusStartMS = status_startMS;
                                        player_status.StatusParams = status_param_array;
                                        if (player_status_list == null) {
                                            player_status_list = new ArrayList<PlayerStatus>();
                                        }
                                        player_status_list.add(player_status);

                                        int status_type = player_status.Status & 0xC0;
                                        if (status_type == 0x40) {
                                            int status_param = player_status.Status & 0x3F;

                                            //新たに使われたアイテムだけ効果音を鳴らす
                                            if (status_param < item_used_status.length && status_param < player.ItemUsedProcess.length && !item_used_status[status_param]) {
                                                player.ItemUsedProcess[status_param] = true;
                                            }
                                        }


                                    }
                                }
                            }
                        }
                    }

                    // Each newly used item number plays its sound once, and its flag is then
                    // cleared.
                    for (int j = 0; j < player.ItemUsedProcess.length; j++) {
                        if (player.ItemUsedProcess[j]) {
                            _activity.playItemSE(j);
                            player.ItemUsedProcess[j] = false;
                        }
                    }
                    // attack_start is true only when a valid status 1 is present now but was not
                    // in the previous list, so the attack sound plays on the transition.
                    boolean attack_start = false;
                    boolean attacking = false;

                    if (player.StatusList != null) {
                        for (int k = 0; k < player.StatusList.size(); k++) {
                            PlayerStatus player_status = player.StatusList.get(k);
                            if (player_status.Status == 1 && player_status.Valid == true) {
                                attacking = true;
                            }
                        }
                    }

                    player.StatusList = player_status_list;
                    player.DHP = 0;

                    // DHP comes from the newest status 2 or 3 by start time, and it is 0 when
                    // neither is present.
                    if (player.StatusList != null) {
                        int dhp_start_ms = 0;
                        for (int k = 0; k < player.StatusList.size(); k++) {
                            PlayerStatus player_status = player.StatusList.get(k);

                            if (attacking == false && player_status.Status == 1 && player_status.Valid == true) {
                                attack_start = true;
                            }

                            if (player_status.Status == 2 && player_status.StatusParams != null && player_status.StatusParams.length >= 1) {
                                //最新のもののみ
                                if (player_status.StatusStartMS >= dhp_start_ms) {
                                    dhp_start_ms = player_status.StatusStartMS;
                                    player.DHP = player_status.StatusParams[0];
                                }
                            }

                            if (player_status.Status == 3 && player_status.StatusParams != null && player_status.StatusParams.length >= 1) {
                                //最新のもののみ
                                if (player_status.StatusStartMS >= dhp_start_ms) {
                                    dhp_start_ms = player_status.StatusStartMS;
                                    player.DHP = player_status.StatusParams[0];
                                }
                            }
                        }
                    }

                    if (attack_start) {
                        _activity.playSE(10);
                    }

                    //処理済みのコマンドを受信済みにする
                    if (player == mPlayerList[0] && player.LastProcessedCommandNo >= 0) {
                        // Only the command whose number equals LastProcessedCommandNo is marked,
                        // and gameProcess stops resending it.
                        for (int j = 0; j < mCommandList.size(); j++) {
                            Command command = mCommandList.get(j);
                            if (command != null && command.No == player.LastProcessedCommandNo && command.Recieved == false) {
                                command.Recieved = true;
                                if (command.CommanderID == mPlayerList[0].ID && command.Command == 3) {
                                }
                            }
                        }
                    }
                }
            }
        }

        // mEffectList is replaced by the list built in this call.
        mEffectList = effectList;

        int max_attack = 0;
        int max_deffence = 0;
        int max_dex = 0;
        for (int i = 0; i < mPlayerList.length; i++) {
            if (mPlayerList[i].Attack > max_attack) {
                max_attack = mPlayerList[i].Attack;
            }
            if (mPlayerList[i].Deffence > max_deffence) {
                max_deffence = mPlayerList[i].Deffence;
            }
            if (mPlayerList[i].Dex > max_dex) {
                max_dex = mPlayerList[i].Dex;
            }
        }
        // Display values are percentages of the higher player, so attack 40 and 80 show as 50 and
        // 100.
        for (int i = 0; i < mPlayerList.length; i++) {
            mPlayerList[i].AttackDisp = (int)((mPlayerList[i].Attack * 100.0) / max_attack);
            mPlayerList[i].DeffenceDisp = (int)((mPlayerList[i].Deffence * 100.0) / max_deffence);
            mPlayerList[i].DexDisp = (int)((mPlayerList[i].Dex * 100.0) / max_dex);
        }


        return true;
    }

    /// <summary>
    /// フィールドオブジェクトデータをセットする
    /// </summary>
    /// <param name="data">フィールドオブジェクトデータ</param>
    public synchronized boolean setFieldObjectData(String data) {
        // Entries are "id/type/x/y/direction[/status]". An unknown ID with at least five fields is
        // appended as a new object, but its status is not set from that entry. A known ID updates
        // its direction and status when a sixth field is present. Non-numeric fields after the ID
        // throw.
        if (data == null || mFieldObjectList == null) return false;
        String[] fieldObjectData = data.split(",");
        FieldObject obj;
        String[] objParams;
        int id;
        for (int i = 0; i < fieldObjectData.length; i++) {
            if (fieldObjectData[i] != null) {
                objParams = (fieldObjectData[i].trim()).split("/");
                if (objParams.length >= 5) {
                    id = -1;

                    try {
                        id = Integer.parseInt(objParams[0]);
                    } catch (Exception e) {
                    }

                    obj = null;
                    if (id >= 0) {
                        for (int j = 0; j < mFieldObjectList.size(); j++) {
                            if (id == mFieldObjectList.get(j).ID) {
                                obj = mFieldObjectList.get(j);
                            }
                        }

                        if (obj == null) {
                            FieldObject fo = new FieldObject(this);
                            fo.ID = id;
                            fo.Type = Integer.parseInt(objParams[1]);
                            fo.X = Integer.parseInt(objParams[2]);
                            fo.Y = Integer.parseInt(objParams[3]);
                            fo.Direction = Integer.parseInt(objParams[4]);
                            mFieldObjectList.add(fo);
                        }
                    }


                    if (obj != null && objParams.length >= 6) {
                        int direction = Integer.parseInt(objParams[4]);
                        int status = Integer.parseInt(objParams[5]);

                        obj.Direction = direction;
                        obj.Status = status;
                        if (obj.Type == 4 && obj.Status == 0) {
                            //効果音の再生フラグを戻す
                            obj.SE_Status = 0;
                        }

                        // A type 6 object rebuilds its EffectMap after each update; the fire
                        // preview and fieldTouch read that map.
                        if (obj.Type == 6) {
                            obj.setEffectMap();
                        }
                    }
                }
            }
        }
        return true;
    }

    /// <summary>
    /// エキストラオブジェクトデータをセットする
    /// </summary>
    /// <param name="data">エキストラデータ</param>
    public boolean setExtraObjectData(String data) {
        // Entries are "id/type/creator/params/status/createdMS", with '#'-separated params. Fields
        // that fail to parse become -1, and entries with a negative ID are skipped. Objects are
        // added or updated by ID and never removed.
        if (data == null || data.length() < 1 || mBulletList == null || mSkillShotList == null) return false;
        String[] extraObjectDataList = data.split(",");
        String[] objData;
        int id;
        for (int i = 0; i < extraObjectDataList.length; i++) {
            objData = extraObjectDataList[i].split("/");
            if (objData.length >= 6) {
                id = -1;

                try {
                    id = Integer.parseInt(objData[0]);
                } catch (Exception e) {
                }
                int type = -1;

                try {
                    type = Integer.parseInt(objData[1]);
                } catch (Exception e) {
                }
                int creator_id = -1;

                try {
                    creator_id = Integer.parseInt(objData[2]);
                } catch (Exception e) {
                }
                int status = -1;

                try {
                    status = Integer.parseInt(objData[4]);
                } catch (Exception e) {
                }
                int created_ms = -1;

                try {
                    created_ms = Integer.parseInt(objData[5]);
                } catch (Exception e) {
                }

                if (id >= 0) {
                    String[] params = objData[3].split("#");
                    switch (type) {
                        // Type 1 skill shots need start and end cells inside the field and a
                        // non-negative direction. An update overwrites all five params and the
                        // status.
                        case 1:
                            if (params.length >= 5) {
                                int x1 = Integer.parseInt(params[0]);
                                int y1 = Integer.parseInt(params[1]);
                                int x2 = Integer.parseInt(params[2]);
                                int y2 = Integer.parseInt(params[3]);
                                int direction = Integer.parseInt(params[4]);

                                //フィールド内の座標ならば追加または更新する
                                if (x1 >= 0 && x1 < _field_cell_cols && y1 >= 0 && y1 < _field_cell_rows && x2 >= 0 && x2 < _field_cell_cols && y2 >= 0 && y2 < _field_cell_rows && direction >= 0) {
                                    ExtraObject obj = null;
                                    for (int j = 0; j < mSkillShotList.size(); j++) {
                                        if (mSkillShotList.get(j).ID == id) {
                                            obj = mSkillShotList.get(j);
                                        }
                                    }
                                    boolean found = (obj != null);
                                    if (!found) {
                                        obj = ExtraObject.createSkillShot(id, creator_id, x1, y1, x2, y2, direction, status, created_ms);
                                        obj.ID = id;

                                        obj.Type = type;
                                        //効果音を出さないと…
                                        obj.SE_Status = 1;

                                        mSkillShotList.add(obj);
                                    } else if (found) {
                                        obj.Params[0] = x1;
                                        obj.Params[1] = y1;
                                        obj.Params[2] = x2;
                                        obj.Params[3] = y2;
                                        obj.Params[4] = direction;
                                        obj.Status = status;
                                    }
                                }
                            }
                            break;
                        // Type 2 bullets take X and Y in hundredths of a cell.
                        case 2:
                            if (params.length >= 2) {
                                int x = Integer.parseInt(params[0]);
                                int y = Integer.parseInt(params[1]);

                                //弾をリストに追加または更新する
                                ExtraObject obj = null;
                                for (int j = 0; j < mBulletList.size(); j++) {
                                    if (mBulletList.get(j).ID == id) {
                                        obj = mBulletList.get(j);
                                    }
                                }

                                boolean found = (obj != null);
                                if (!found) {
                                    obj = ExtraObject.createBullet(id, creator_id, 0, 0, 0, 0, status, created_ms);
                                    obj.X = x;
                                    obj.Y = y;
                                    mBulletList.add(obj);
                                } else if (found) {
                                    obj.X = x;
                                    obj.Y = y;
                                    obj.CreatedMS = created_ms;
                                    obj.Status = status;
                                }
                            }
                            break;
                    }
                }
            }
        }

        return true;
    }


    /// <summary>
    /// 戦闘履歴を更新する
    /// </summary>
    /// <param name="data">更新データ</param>
    public boolean setEventLogData(String data) {
        //イベントタイプ

        //１…アイテムを使った（イベント詳細…アイテム＃）
        //２…アイテムを拾った（イベント詳細…アイテム＃）
        //３…サークル攻撃（詳細なし）
        //４…落とし穴（詳細なし）
        //５…爆発（詳細なし）

        if (mExitSwitch) return false;
        // Entries are "type/user/param#param". The message list is cleared first, so it always
        // reflects only the latest packet. Entries with user 0, an unparsable type or an unknown
        // user are dropped, and event types without a template below add nothing.
        if (data == null || data.length() < 1 || mMessageList == null) return false;
        String[] items = data.split(",");

        mMessageList.clear();

        for (int i = 0; i < items.length; i++) {
            String[] chunks = items[i].split("/");
            int user_id = 0;
            int event_type = -1;
            int[] params = null;
            if (chunks.length >= 2) {
                try {
                    event_type = Integer.parseInt(chunks[0]);
                } catch (Exception e) {
                }
                try {
                    user_id = Integer.parseInt(chunks[1]);
                } catch (Exception e) {
                }

                if (chunks.length >= 3 && chunks[2].length() > 0) {
                    String[] event_params = chunks[2].split("#");
                    params = new int[event_params.length];
                    for (int j = 0; j < params.length; j++) {
                        params[j] = Integer.parseInt(event_params[j]);
                    }
                }
            }

            if (user_id != 0 && event_type >= 0) {
                String player_name = null;

                for (int j = 0; j < mPlayerList.length; j++) {
                    if (mPlayerList[j].ID == user_id) {
                        player_name = mPlayerList[j].Label;
                        break;
                    }
                }

                if (player_name != null) {
                    EventLogItem ei = new EventLogItem();
                    ei.Event = event_type;
                    ei.PlayerID = user_id;
                    if (params != null) {
                        ei.ParamArray = params.clone();
                    }

                    String message = null;
                    String item = null;
                    String player;
                    // Colour code 1 marks the local player's name and 2 the opponent's. The codes
                    // are wrapped in commas so that the split below isolates them.
                    if (mPlayerList[0].ID == user_id) {
                        player = ",1:" + player_name + ",";
                    } else {
                        player = ",2:" + player_name + ",";
                    }

                    switch (ei.Event) {
                        case 2:
                            String got_item_label = getItemLabel(ei.ParamArray);
                            if (got_item_label != null) {
                                message = _activity.getString(R.string.message_get_item_text);
                                item = ",3:" + got_item_label + ",";
                            }
                            break;
                        case 3:
                            //サークル攻撃
                            message = _activity.getString(R.string.message_circle_text);
                            break;
                        case 1:
                            String used_item_label = getItemLabel(ei.ParamArray);
                            if (used_item_label != null) {
                                message = _activity.getString(R.string.message_use_item_text);
                                item = ",3:" + used_item_label + ",";
                            }
                            break;
                        case 5:
                            //爆発
                            message = _activity.getString(R.string.message_bomb_text);
                            break;
                        case 4:
                            //落とし穴に落ちた
                            message = _activity.getString(R.string.message_pitfall_text);
                            break;
                    }

                    if (message != null) {
                        // For a template such as "[:player:] used [:item:]", the text becomes
                        // ",1:Hero, used ,3:Potion,". That splits into "1:Hero", " used " and
                        // "3:Potion" once empty pieces are dropped; " used " does not start with a
                        // digit, so it is stored as "0: used ".
                        message = message.replace("[:player:]", player);
                        if (item != null) {
                            message = message.replace("[:item:]", item);
                        }
                        //カラーコード：テキスト,
                        String[] message_chunks = message.split(",");
                        ArrayList<String> messageList = new ArrayList<String>();
                        for (int j = 0; j < message_chunks.length; j++) {
                            if (message_chunks[j] != null && message_chunks[j].length() > 0) {
                                //数字で始まっていなければカラーコード０をつける
                                if (!(message_chunks[j].charAt(0) >= 0x30 && message_chunks[j].charAt(0) <= 0x39)) {
                                    //カラーコードかどうかの判定が微妙だが…
                                    messageList.add("0:" + message_chunks[j]);
                                } else {
                                    //カラーコード付きのまま追加する
                                    messageList.add(message_chunks[j]);
                                }
                            }
                        }

                        ei.Message = new String[messageList.size()];
                        messageList.toArray(ei.Message);

                        mMessageList.add(ei);
                    }
                }
            }
        }

        return true;
    }

    /// <summary>
    /// メッセージデータを更新する
    /// </summary>
    /// <param name="data">更新データ</param>
    /// <returns>更新が成功されたかどうか</returns>
    public boolean setMessageData(String data) {
        if (mExitSwitch) return false;
        // Entries after the "md:" prefix are "id/talk/from/to/ms". IDs of 0 or less, and IDs
        // already in the log, are ignored; a non-numeric field throws.
        if (data == null || data.length() < 4 || !data.startsWith("md:")) return false;
        String[] items = data.substring(3).split(",");

        if (mExitSwitch) return false;

        for (int i = 0; i < items.length; i++) {
            String[] chunks = items[i].split("/");
            if (chunks.length >= 5) {
                int id = Integer.parseInt(chunks[0]);
                int talk = Integer.parseInt(chunks[1]);
                int from_id = Integer.parseInt(chunks[2]);
                int to_id = Integer.parseInt(chunks[3]);
                int ms = Integer.parseInt(chunks[4]);

                if (id > 0) {
                    boolean add = true;
                    for (int j = 0; j < _talk_log.size(); j++) {
                        if (_talk_log.get(j).ID == id) {
                            add = false;
                            break;
                        }
                    }

                    if (add) {
                        TalkLogItem item = new TalkLogItem();
                        item.ID = id;
                        item.Talk = talk;
                        item.FromID = from_id;
                        item.ToID = to_id;
                        item.TalkMS = ms;
                        _talk_log.add(item);
                    }
                }
            }
        }

        return true;
    }

    /// <summary>
    /// 相手プレイヤーにデータを送信する
    /// </summary>
    /// <param name="data">送信するデータ</param>
    public synchronized void sendData(String data) {
        // Nothing is sent once the game has ended (state 11 or later), or before setConnectResult
        // has supplied the thread.
        if (mAppStatus >= 11) return;
        if (mEnemyPlayerUDPThread != null) {
            mEnemyPlayerUDPThread.send(data);
        }
    }

    /// <summary>
    /// 相手プレイヤーにデータを送信する（まだ送信されていなければ）
    /// </summary>
    /// <param name="data">送信するデータ</param>
    public synchronized void sendDataIfEmpty(String data) {
        // Same guards as sendData; the thread decides whether an earlier send is still pending.
        if (mAppStatus >= 11) return;
        if (mEnemyPlayerUDPThread != null) {
            mEnemyPlayerUDPThread.sendIfEmpty(data);
        }
    }

    public int getGameMS() {
        return mGameMS;
    }

    private String getItemLabel(int[] params) {
        // Returns the label for the item number in params[0], or null when it is absent or outside
        // 0..20.
        if (params == null || params.length < 1 || ITEM_LABEL_DICIONARY == null) return null;
        int item_no = params[0];
        if (item_no < 0 || item_no >= ITEM_LABEL_DICIONARY.length) return null;
        return ITEM_LABEL_DICIONARY[item_no];
    }

    /**
     * Fetches one image. If the server's Last-Modified is known and older than local_date, the
     * cached file is used; otherwise the bytes are downloaded in 1 KB chunks, saved under name and
     * decoded. The map background is scaled to the field view, and anything else is stored in
     * mServerResourceBitmap. Returns false on any connection, read or decode failure, or after
     * exit.
     */
    private boolean loadImage(String name, String uri, long local_date) {
        HttpURLConnection img_connection = null;
        try {
            URL img_url = new URL(uri);
            img_connection = (HttpURLConnection)img_url.openConnection();
        } catch (Exception e) {
        }

        if (mExitSwitch || img_connection == null) {
            return false;
        }

        long img_date_server = img_connection.getLastModified();
        byte[] data = null;
        // A local_date of 0 always forces a download; loadResource passes 0 for the character
        // images.
        if (img_date_server != 0 && local_date != 0 && img_date_server < local_date) {
            //更新する必要はないのでサーバーからは読み込まない
            data = MainActivity.instance.loadFile(name);
        }
        if (data == null) {
            //更新する必要があるか、ファイルがないのでサーバーから読み込む
            InputStream img_is = null;
            try {
                img_connection.setReadTimeout(5000);
                img_connection.setConnectTimeout(3000);
                img_connection.connect();
                img_is = img_connection.getInputStream();
            } catch (Exception e) {
            }
            if (img_is == null) {
                return false;
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int len = -1;
                try {
                    len = img_is.read(buffer);
                } catch (Exception e) {
                }
                if (len < 0) {
                    break;
                }
                bout.write(buffer, 0, len);
            }
            img_connection.disconnect();
            data = bout.toByteArray();
            try {
                bout.close();
            } catch (Exception e) {
            }

            MainActivity.instance.writeFile(name, data);
        }

        Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (img == null) {
            return false;
        } else if (mExitSwitch) {
            img.recycle();
            return false;
        }
        if (name.equals(mMapBGFileName)) {
            mMapBG = Bitmap.createScaledBitmap(img, _field_view_width, _field_view_height, true);
            if (mMapBG != img) {
                img.recycle();
            }
        } else if (!mExitSwitch && mServerResourceBitmap != null) {
            mServerResourceBitmap.put(name, img);
        }
        return true;
    }
   // Loading the map and character graphics on a background thread, handing the loaded results
   // back to the main handler, and receiving network data for the connected players.
   
   public void loadResource()
   {
      // Everything runs on a new thread, in this order: effect frames, the map background (checked
      // against the cached file's date), the character sheets, the slicing into ImageList, and
      // finally posting onResourceLoaded to the main thread. An exit check between stages returns
      // without posting, so process() never leaves state 5.
      mLocalResourceLoaderThread = new Thread(new Runnable() {            
         @Override
         public void run() {
            //すべてのアイテムを所持しているとしてローカルから設定画像ロード
            {
               final int[] item_flag;
               // Every flag is 1, so every effect row is loaded regardless of which items are
               // held.
               item_flag = new int[21];
               for (int i = 0; i < item_flag.length; i++)
               {
                  item_flag[i] = 1;
               }
               mChrEffectImageArray = new Bitmap[18][];
               
               // Effect frames are 1.5 cells square, matching the -0.25 cell draw offset in
               // drawGame.
               int e_width = (int)(_field_cell_width * 1.5);
               int e_height = (int)(_field_cell_height * 1.5);
               Bitmap effect_img;
               Bitmap effect_resized_img;

               for (int i = 0; i < mChrEffectImageArray.length; i++)
               {
                  mChrEffectImageArray[i] = new Bitmap[8];
                  for (int j = 0; j < mChrEffectImageArray[i].length; j++)
                  {
                     if(mExitSwitch) return;
                     effect_resized_img = null;
                     switch (i)
                     {
                         case 0:
                             if (item_flag[17] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_blinded_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 1:
                             if (item_flag[18] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_blinded_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }
                             break;

                         case 2:
                             if (item_flag[15] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_poisoned_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 3:
                             if (item_flag[16] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_poisoned_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 4:
                             if (item_flag[8] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_thundered_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 5:
                             if (item_flag[9] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_thundered_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 6:
                             if (item_flag[14] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_allcared_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 7:
                             if (item_flag[10] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_apcared_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 8:
                             if (item_flag[11] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_apcared_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 9:
                             if (item_flag[4] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_revival_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 10:
                             if (item_flag[5] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_revival_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 11:
                             if (item_flag[2] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_hpcare_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 12:
                             if (item_flag[3] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_hpcare_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 13:
                             if (item_flag[12] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_spcared_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 14:
                             if (item_flag[13] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_spcared_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 15:
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_change_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 16:
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_sc_cat_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 17:
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_sc_cat_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;
                     }

                     // Missing drawables leave their slot null.
                     if (effect_resized_img != null)
                     {
                         mChrEffectImageArray[i][j] = effect_resized_img;
                     }
                  }
               }
            }
            
            //背景画像ロード
            {
               long map_bg_date = MainActivity.instance.getFileDate(mMapBGFileName);
               loadImage(mMapBGFileName, mServerResourcePath.get(mMapBGFileName), map_bg_date);
            }
            //キャラ画像ロード
            {
               for (int i = 0; i < mPlayerList.length; i++)
               {
                  loadImage("chr_img_" + i,  mServerResourcePath.get("chr_img_" + i), 0);
                  for(int j = 0; j < 3; j++)
                  {
                      loadImage("chr_img_" + i + "_" + (j + 2), mServerResourcePath.get("chr_img_" + i + "_" + (j + 2)), 0);
                  }
               }
            }
           
            
            if(mExitSwitch) return;            

            // Each character sheet is cut into a 3 by 6 grid, and its first 16 cells, read row by
            // row, become ImageList 0 to 15 at cell size. The three extra images fill 16 to 18 at
            // 1.5 cells, and 19 to 21 are built from the same images. A 300 x 600 sheet gives 100
            // x 100 source cells, with cell 4 at column 1, row 1.
            for (int i = 0; i < mPlayerList.length; i++)
            {
               if(mPlayerList[i].ImageName != null)
               {
                  //パーツに分割
                  Bitmap img = null;
                  if(mServerResourceBitmap != null)
                  {
                     img = mServerResourceBitmap.get("chr_img_" + i);
                  }
                  mPlayerList[i].ImageList = new Bitmap[22];
                  if (img != null)
                  {
                      Bitmap cellImage;
                      int srcWidth = img.getWidth() / 3;
                      int srcHeight = img.getHeight() / 6;

                      for (int j = 0; j < 16; j++)
                      {
                          cellImage = Bitmap.createBitmap(img, (j % 3) * srcWidth, (j / 3) * srcHeight, srcWidth, srcHeight);
                          mPlayerList[i].ImageList[j] = Bitmap.createScaledBitmap(cellImage, _field_cell_width, _field_cell_height, false);
                      }
                  }

                  if (mExitSwitch) return;
                  for (int j = 0; j < 3; j++)
                  {
                      Bitmap img_ = mServerResourceBitmap.get("chr_img_" + i + "_" + (j + 2));
                      if (img_ == null) continue;
                      mPlayerList[i].ImageList[j + 16] = Bitmap.createScaledBitmap(img_, (int)(_field_cell_width * 1.5), (int)(_field_cell_height * 1.5), false);
                  }
                  //負の幅で左右反転した画像を作成
                  for (int j = 0; j < 3; j++)
                  {
                      Bitmap img_ = mServerResourceBitmap.get("chr_img_" + i + "_" + (j + 2));
                      if (img_ == null) continue;
                      mPlayerList[i].ImageList[j + 19] = Bitmap.createScaledBitmap(img_, -(int)(_field_cell_width * 1.5), (int)(_field_cell_height * 1.5), false);
                  }
               }
            }
            
            // Posting keeps mResourceLoaded and the activity callback on the main thread.
            if(!mExitSwitch)
            {
               mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     onResourceLoaded();
                  }
               });
            }
         }
      });
      
      if(!mExitSwitch)
      {
         mLocalResourceLoaderThread.start();
      }
   }
   
   public Bitmap getMapBG()
   {
      return mMapBG;
   }
   
   /**
    * Runs on the main thread via mHandler; the flag it sets lets process() leave state 5.
    */
   private void onResourceLoaded() {
      MainActivity.instance.onServerResourceLoaded();
      mResourceLoaded = true;
   }

   public int getFieldCellCols() {
      return _field_cell_cols;
   }

   public int getFieldCellRows() {
      return _field_cell_rows;
   }

   public int getFieldCellWidth() {
      return _field_cell_width;
   }

   public int getFieldCellHeight() {
      return _field_cell_height;
   }
   
   public int getFieldWidth(){
      return _field_view_width;
   }
   
   public int getFieldHeight(){
      return _field_view_height;
   }
   
   /**
    * info_list is read by player index and needs an entry per player; a null entry leaves that
    * player's addresses untouched. Registering this object as receiver routes the peer's datagrams
    * to onUDPRecv.
    */
   public void setConnectResult(UDPSocketThread2 thread, ConnectionHandlerThread.IPInfo[] info_list)
   {
      for(int i = 0; i < mPlayerList.length; i++)
      {

         ConnectionHandlerThread.IPInfo info = info_list[i];
         if (info != null)
         {
             if (info.GlobalIP == null)
             {
                 mPlayerList[i].GlobalIP = null;
             }
             else
             {
                 mPlayerList[i].GlobalIP = new String(info.GlobalIP);
             }

             if (info.LocalIP == null)
             {
                 mPlayerList[i].LocalIP = null;
             }
             else
             {
                 mPlayerList[i].LocalIP = new String(info.LocalIP);
             }

             if (info.UDPIP == null)
             {
                 mPlayerList[i].UDPIP = null;
             }
             else
             {
                 mPlayerList[i].UDPIP = new String(info.UDPIP);
             }

             mPlayerList[i].Port = info.Port;
         }
      }
      
      mEnemyPlayerUDPThread = thread;
      mEnemyPlayerUDPThread.setReciver(this);
   }
   
   /**
    * Formats a command with the next number. The host hands it straight to its Server, while a
    * client queues it in mCommandList, from which gameProcess sends it until it is acknowledged.
    * The number increments in both cases.
    */
   private synchronized void sendCommand(int id, String command, String command_params)
   {
      String command_line = mCommandTemplate.replace("[:id:]", String.valueOf(id));
      command_line = command_line.replace("[:no:]", String.valueOf(mSendCommandNo)).replace("[:command:]", command);
      if (command_params == null)
      {
          command_line = command_line.replace("[:params:]", "");
      }
      else
      {
          command_line = command_line.replace("[:params:]", command_params);
      }
      if (mIsServer)
      {
          mServer.sendCommand(command_line);
      }
      else
      {
          mCommandList.add(new Command(mSendCommandNo, command_line));
      }
      mSendCommandNo++;
   }
   
   /**
    * Runs the failure teardown once: stops the peer thread, drops the reference to it and tells
    * the activity.
    */
   private void onConnectionFailExit()
   {
      if(!_connect_fail_close)
      {
         
         _connect_fail_close = true;
         
         if(mEnemyPlayerUDPThread != null)
         {
            mEnemyPlayerUDPThread.quit();
            try{
               mEnemyPlayerUDPThread.wait(360);
            }
            catch(Exception e)
            {
               
            }
            mEnemyPlayerUDPThread = null;
         }
         _activity.onConnectingFailClose();
      }
   }

   @Override
   public boolean onUDPDataError(UDPSocketThread sender, int error) {
      return true;
   }

   /**
    * Replies on the item registration socket are handed to the main thread together with the item
    * name the exchange was started for.
    */
   @Override
   public synchronized boolean onUDPDataRecv(UDPSocketThread sender, final String data) {
      if (sender == mItemRegUDPThread && mItemRegUDPThread.Name != null)
      {
          
          mHandler.post(new Runnable(){
              @Override
              public void run() {
                  onItemServerSendData(mItemRegUDPThread.Name, data);
              }});
      }
      return true;
   }
   
   @Override
   public void onUDPError(UDPSocketThread2 sender, int error) {
      
   }

   /**
    * Only datagrams from the current peer thread are applied, and none after exit or once the game
    * has ended.
    */
   @Override
   public synchronized void onUDPRecv(UDPSocketThread2 sender, final String data, int connectType, int port) {
      if(sender != null && data != null && !mExitSwitch && mAppStatus < 11){

         if (sender == mEnemyPlayerUDPThread)
         {
             onEnemyPlayerSendData(data);
         }

      }

   }

	/**
	 * Parses one datagram. The first line is "st:id/status"; each further line is a two-letter
	 * tag, a ':' and a body. Once a disconnect check has been armed, packets are ignored entirely;
	 * otherwise the receive time is recorded before any other check, so even a packet rejected
	 * below keeps the timeouts from firing. Only packets carrying the opponent's ID are applied.
	 */
	private void onEnemyPlayerSendData(String data) {

		if(resvingFlag) { }
		if(_comm_check_status != 0)
		{
			//送信不能状態のため。
			return;
		}
		mUDPSuccessMS = mProcessMS;

		resvingFlag = true;

		if(data == null)
		{
			return;
		}
		if(data.length() < 5 || !data.startsWith("st:"))
		{
			return;
		}

		String[] lines = data.split("\n");

		int player_id = 0,  st_status=-1;
		String st_body = lines[0].substring(3).trim();
		String[] st_params = st_body.split("/");
		if(st_params.length >= 2){
			player_id = Integer.parseInt(st_params[0]);
			st_status = Integer.parseInt(st_params[1]);
		}

		if (player_id <= 0 || st_status < 0){
			return;
		}

		_activity.addDebugInfo(player_id +":" + data);

		// プレイヤー情報確認
		int index = -1;
		for ( int idx=0 ; idx < mPlayerList.length ; idx++ ) {
			if ( mPlayerList[idx].ID == player_id ) {
				index = idx ;
				break;
			}
		}

		if ( index != 1)
		{
			return ; // 想定外のIDのためスルー
		}

		Player send_player = mPlayerList[1];

		send_player.STStatus = st_status;
		if (lines.length >= 2) {
			for(int i=1 ; i < lines.length ; i++){
				String line = lines[i];
				if(line == null || line.length() <= 3 || line.charAt(2) != ':') continue;
				// 2文字 + 1文字目の「:」をスキップするため +3
				String name = line.substring(0, 2);

				String body = line.substring(3).trim();
				// The "td" line records the peer's platform and version, only while the local ST
				// status is 10 or less, and moves the activity to ST status 11.
				if(name.equals("td") && _activity.getSTStatus() <=  10){	//STstatus <= 10の場合だけ
					//チェック
					String[] params = body.split("/");
					int app_platform = 0, app_version = 0;
					if(params.length >= 2){
						app_platform = Integer.parseInt(params[0]);
						app_version  = Integer.parseInt(params[1]);
					}
					send_player.Platform      = app_platform;
					send_player.AppVer        = app_version;
					_activity.setSTStatus(11);
				}
				// gd, pd, fd, xd and ed feed the matching parser. md gets its prefix back because
				// setMessageData checks for it, and cm lines are commands a client sent, passed on
				// to the host's Server.
				if(name.equals("gd")){	setGameStatusData(body);	}
				if(name.equals("pd")){	setPlayerData    (body);	    }
				if(name.equals("fd")){	setFieldObjectData(body);   }
				if(name.equals("xd")){	setExtraObjectData(body);   }
				if(name.equals("ed")) setEventLogData    (body);
				if(name.equals("md")){	   setMessageData("md:" + body);     }
				if(name.equals("cm")){
					mServer.sendCommand(body);	//サーバーにPostする。
				}
			}
			resvingFlag = false;
		}
	}

	/**
	 * A reply starting with ":ok" confirms the registration, and the item is used. Any reply ends
	 * the exchange, stopping the thread with up to 200 ms of waiting.
	 */
	private void onItemServerSendData(String item, String result) {

		if(result != null && result.startsWith(":ok")){
			useItem(mPlayerList[0].ID, item);
		}

		if(mItemRegUDPThread != null){
			mItemRegUDPThread.Name = null;
			//強制終了する
			if(mItemRegUDPThread.isAlive()){
				mItemRegUDPThread.quit();
				try{
					mItemRegUDPThread.join(200);
				}catch(Exception ex){}
			}
			mItemRegUDPThread = null;
		}
	}

	/**
	 * Runs once. It raises the exit switch, asks the server to delete the local player's record if
	 * the match got past setup (states 5 to 8), and marks state 99. It then stops both UDP threads
	 * and recycles the downloaded, effect and bubble bitmaps.
	 */
	public void onDestroy(){

		if(mExitSwitch) return;
		mExitSwitch = true;

		if(mAppStatus >= 5 && mAppStatus <= 8) ConnectDeletePlayer();	//プレイヤーキャラデータをサーバーから消す。

		mAppStatus  = 99;
		//通信スレッドを停止
		if(mItemRegUDPThread != null) mItemRegUDPThread.quit();
		if(mEnemyPlayerUDPThread != null) mEnemyPlayerUDPThread.quit();

		try{
			//イメージ系をすべて破棄する
			for (String key: mServerResourceBitmap.keySet()) {
				mServerResourceBitmap.get(key).recycle();
				mServerResourceBitmap.put(key, null);
			}
		}catch(Exception exi){}

		mServerResourceBitmap = null;

		if(mChrEffectImageArray != null){
			for(int i=0; i<mChrEffectImageArray.length; i++){
				if(mChrEffectImageArray[i] != null){
					for(int j=0; j < mChrEffectImageArray[i].length; j++){
						if(mChrEffectImageArray[i][j] != null){
							mChrEffectImageArray[i][j].recycle();
							mChrEffectImageArray[i][j] = null;
						}
					}
				}
				mChrEffectImageArray[i] = null;
			}
			mChrEffectImageArray = null;
		}

		if(_talked_view_bg != null) { _talked_view_bg.recycle(); _talked_view_bg = null;}
		if(_talk_view_bg != null)   { _talk_view_bg.recycle(); _talk_view_bg = null;}

	}

	//プレイヤーデータを受信するサーバーデータを削除します。
	public void ConnectDeletePlayer() {


		// Requests deletion of the local player's record, with its ID and port as query
		// parameters, on a separate thread with a 1000 ms read timeout. Up to 512 bytes of the
		// reply are read and discarded, and failures are ignored.
		int port = mPlayerList[0].Port;

		if(port < 0)  port = mPlayerList[0].Port;

		String url  = "http://game-server.example/udp/delete_data.php";
		String uri  =  url + "?cid=" + String.valueOf(mPlayerList[0].ID) + "&port_num=" + String.valueOf(port);
		mPlayerList[0].DeleteURI = uri;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection http;
				try {
					http = (HttpURLConnection)new URL(mPlayerList[0].DeleteURI).openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(1000);
					http.connect();
				} catch (Exception e) {return;}

				InputStream is = null;
				try{
					is = http.getInputStream();   //未接続なら例外
				}catch(Exception e){}

				if(is != null){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();	//入力ストリームを貯金
					byte[] buf = new byte[ 512 ];
					int size = -1;
					try{size = is.read( buf ); }catch(Exception e){}
					try{bos.write( buf, 0, size );}catch(Exception e){}

					if(bos.size() < 1) return;
					try{bos.close();}catch(Exception e){}
					try{is.close();}catch(Exception e){}
				}
			}
		});
		thread.start();
	}


	//相手プレイヤーのデータを受信するサーバーデータを削除します。
	private void ConnectDeleteEnemy() {


		// Same request as ConnectDeletePlayer, for the opponent's record.
		int port = mPlayerList[1].Port;

		if(port < 0)  port = mPlayerList[1].Port;

		String url  = "http://game-server.example/udp/delete_data.php";
		String uri  =  url + "?cid=" + String.valueOf(mPlayerList[1].ID) + "&port_num=" + String.valueOf(port);
		mPlayerList[1].DeleteURI = uri;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection http;
				try {
					http = (HttpURLConnection)new URL(mPlayerList[1].DeleteURI).openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(1000);
					http.connect();
				} catch (Exception e) {return;}

				InputStream is = null;
				try{
					is = http.getInputStream();   //未接続なら例外
				}catch(Exception e){}

				if(is != null){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();	//入力ストリームを貯金
					byte[] buf = new byte[ 512 ];
					int size = -1;
					try{size = is.read( buf ); }catch(Exception e){}
					try{bos.write( buf, 0, size );}catch(Exception e){}
					try{bos.close();}catch(Exception e){}
					try{is.close();}catch(Exception e){}
				}
			}
		});
		thread.start();
	}

	//課金アイテムの番号かどうか。
	private boolean isMoneyItem(int item_no){
		// Numbers 2 to 20 that have a name count as paid items; 1, the potion, never does.
		return item_no >= 2 && item_no < 21 && ITEM_NAME_DICIONARY[item_no] != null;
	}

	//アイテムを使う
	public synchronized void usePlayerItem(int no){
		// Starts the registration exchange for a paid item. Any exchange still running is stopped
		// (waiting up to 150 ms), and a new UDP thread sends the encoded name with the item name
		// attached, so the reply can be matched in onItemServerSendData.
		if(isMoneyItem(no)){
			final String item_name = ITEM_NAME_DICIONARY[no];
			String data            = GetEncryptionText(mPlayerList[0].ID, item_name);

			if(mItemRegUDPThread != null){
				mItemRegUDPThread.quit();
				try{
					mItemRegUDPThread.join(150);
				}catch(Exception ex){};
				mItemRegUDPThread = null;
			}

			mItemRegUDPThread = new UDPSocketThread(this, data, ExApplication.serverIp("203.0.113.17"), 55554, 5555);
			mItemRegUDPThread.Name = item_name;
			mItemRegUDPThread.start();
		}
	}

	//サーバーへアイテム情報を登録
	private void useItem(int commander_id, String item){
		// Turns a confirmed item name into an "item" command of the form "number:target". Numbers
		// 7, 8, 9, 15, 16, 17 and 18 target the opponent and the others the local player. Numbers
		// 2, 4, 8, 10, 12, 15, 17 and 19 add 1 to mItemScore and the rest add 10; a name not
		// listed, such as number 6's, sends nothing.
		String command = null;
		String command_param = null;
		if (ITEM_NAME_DICIONARY[17].equals(item) ) {
			command = "item";
			command_param = String.valueOf(17) + ":" + mPlayerList[1].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[18].equals(item) ) {
			command = "item";
			command_param = String.valueOf(18) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[15].equals(item) ) {
			command = "item";
			command_param = String.valueOf(15) + ":" + mPlayerList[1].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[16].equals(item) ) {
			command = "item";
			command_param = String.valueOf(16) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[8].equals(item) ) {
			command = "item";
			command_param = String.valueOf(8) + ":" + mPlayerList[1].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[9].equals(item) ) {
			command = "item";
			command_param = String.valueOf(9) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}

		if (ITEM_NAME_DICIONARY[14].equals(item) ) {
			command = "item";
			command_param = String.valueOf(14) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[10].equals(item) ) {
			command = "item";
			command_param = String.valueOf(10) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[11].equals(item) ) {
			command = "item";
			command_param = String.valueOf(11) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[4].equals(item) ) {
			command = "item";
			command_param = String.valueOf(4) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[5].equals(item) ) {
			command = "item";
			command_param = String.valueOf(5) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[2].equals(item) ) {
			command = "item";
			command_param = String.valueOf(2) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[3].equals(item) ) {
			command = "item";
			command_param = String.valueOf(3) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[12].equals(item) ) {
			command = "item";
			command_param = String.valueOf(12) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[13].equals(item) ) {
			command = "item";
			command_param = String.valueOf(13) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}

		if (ITEM_NAME_DICIONARY[7].equals(item) ) {
			command = "item";
			command_param = String.valueOf(7) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[19].equals(item) ) {
			command = "item";
			command_param = String.valueOf(19) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[20].equals(item) ) {
			command = "item";
			command_param = String.valueOf(20) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (command != null) {
			sendCommand(commander_id, command, command_param);
		}
	}


	/**
	 * Turns the player ID and item name into a comma list: hash, id/31, id%31, then 7*n/41 and
	 * 7*n%41 for each underscore-separated part of the name. Here n is the part's characters
	 * mapped by GetAlphabetNum and concatenated as decimal digits, and the hash is the sum of all
	 * those numbers mod 37. ID 100 with "item0_1w" gives n = 1930152337 and 3833, and the text
	 * "11,3,7,329538203,36,654,17,".
	 */
	private String GetEncryptionText(int id, String itemText) {
		long temp1, temp2;
		long[] itemTemp1 = new long[2];
		long[] itemTemp2 = new long[2];
		String[] name    = new String[2];
		int count        = 0;

		temp1 = id / 31L;
		temp2 = id % 31L;
		for (int i = 0; i < 2; i++) {
			name[i] = "";
			itemTemp1[i] = 0;
			itemTemp2[i] = 0;
		}
		// Each underscore closes the current part, at most twice. The part after the last
		// underscore is converted after the loop, and an empty part would make parseLong throw.
		for (int i = 0; i < itemText.length(); i++) {
			String s = String.valueOf(itemText.charAt(i));
			if (s.equals("_")) {
				if (count < 2) {
					long tmp = Long.parseLong(name[count]);
					itemTemp1[count] = 7 * tmp / 41;
					itemTemp2[count] = 7 * tmp % 41;
					count++;
				}
			} else {
				name[count] += String.valueOf(GetAlphabetNum(String.valueOf(itemText.charAt(i))));
			}
		}
		if (count == 1) {
			long tmp = Long.parseLong(name[count]);
			itemTemp1[count] = 7 * tmp / 41;
			itemTemp2[count] = 7 * tmp % 41;
		}
		long sum = temp1 + temp2;
		for (int i = 0; i <= count; i++) {
			sum += itemTemp1[i] + itemTemp2[i];
		}
		long hash = sum % 37;

		String text = String.valueOf(hash) + "," +
				String.valueOf(temp1) + "," +
				String.valueOf(temp2) + ",";
		for (int i = 0; i <= count; i++) {
			text += String.valueOf(itemTemp1[i]) + "," +
					String.valueOf(itemTemp2[i]) + ",";
		}
		return text;
	}

	/**
	 * Letters a to z map to 11 to 36, digits 0 to 9 to 37 to 46, and anything else to 0. Every
	 * mapped character therefore contributes exactly two decimal digits.
	 */
	private int GetAlphabetNum(String text) {
		int num = 0;
		if (text.equals("a")) {
			num = 11;
		} else if (text.equals("b")) {
			num = 12;
		} else if (text.equals("c")) {
			num = 13;
		} else if (text.equals("d")) {
			num = 14;
		} else if (text.equals("e")) {
			num = 15;
		} else if (text.equals("f")) {
			num = 16;
		} else if (text.equals("g")) {
			num = 17;
		} else if (text.equals("h")) {
			num = 18;
		} else if (text.equals("i")) {
			num = 19;
		} else if (text.equals("j")) {
			num = 20;
		} else if (text.equals("k")) {
			num = 21;
		} else if (text.equals("l")) {
			num = 22;
		} else if (text.equals("m")) {
			num = 23;
		} else if (text.equals("n")) {
			num = 24;
		} else if (text.equals("o")) {
			num = 25;
		} else if (text.equals("p")) {
			num = 26;
		} else if (text.equals("q")) {
			num = 27;
		} else if (text.equals("r")) {
			num = 28;
		} else if (text.equals("s")) {
			num = 29;
		} else if (text.equals("t")) {
			num = 30;
		} else if (text.equals("u")) {
			num = 31;
		} else if (text.equals("v")) {
			num = 32;
		} else if (text.equals("w")) {
			num = 33;
		} else if (text.equals("x")) {
			num = 34;
		} else if (text.equals("y")) {
			num = 35;
		} else if (text.equals("z")) {
			num = 36;
		} else if (text.equals("0")) {
			num = 37;
		} else if (text.equals("1")) {
			num = 38;
		} else if (text.equals("2")) {
			num = 39;
		} else if (text.equals("3")) {
			num = 40;
		} else if (text.equals("4")) {
			num = 41;
		} else if (text.equals("5")) {
			num = 42;
		} else if (text.equals("6")) {
			num = 43;
		} else if (text.equals("7")) {
			num = 44;
		} else if (text.equals("8")) {
			num = 45;
		} else if (text.equals("9")) {
			num = 46;
		}
		return num;
	}

	/**
	 * A lighter teardown than onDestroy(): it raises the exit switch, stops the peer thread and
	 * recycles the item-use backgrounds. It neither deletes server records nor frees the other
	 * bitmaps.
	 */
	public void destroy(){


		mExitSwitch = true;

		if(mEnemyPlayerUDPThread != null){
			mEnemyPlayerUDPThread.quit();
			try {
				mEnemyPlayerUDPThread.wait(120);
			} catch (Exception ex) {
				//ignore all exception
			}
			mEnemyPlayerUDPThread = null;
		}

		if(_item_use_bg_list != null){
			for(int i=0; i<_item_use_bg_list.length; i++){
				for(int j=0; j<6; j++){
					if(_item_use_bg_list[i][j] != null){
						_item_use_bg_list[i][j].recycle();
						_item_use_bg_list[i][j] = null;
					}
				}
				_item_use_bg_list[i] = null;
			}
			_item_use_bg_list = null;
		}
	}
}
