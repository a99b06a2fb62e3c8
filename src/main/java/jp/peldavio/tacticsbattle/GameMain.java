package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver {
    public static final int GAMESTATE_NONE = 0;
    public static final int GAMESTATE_SELECTING = 1;

    public static final int ITEM_POTION = 1;
    public static final int ITEM_HPCARE_W = 2;
    public static final int ITEM_HPCARE_S = 3;
    public static final int ITEM_REVIVAL_W = 4;
    public static final int ITEM_REVIVAL_S = 5;
    public static final int ITEM_BLIND_A = 6;
    public static final int ITEM_BLIND_B = 7;
    /**
     * These share values with other item codes: 6 and 7 are also ITEM_BLIND_A and ITEM_BLIND_B,
     * and 14 is used for both ALLCARE codes. A lookup by number cannot tell such pairs apart.
     */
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
    /**
     * Size of the per-item lookup arrays. Valid item numbers run from 0 to 20, so a new item code
     * must stay below this value or the arrays must grow.
     */
    public static final int ITEM_MAX = 21;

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

    public static GameMain instance;

    private static Paint mDHPMinusInPaint;
    private static Paint mDHPMinusOutPaint;
    private static Paint mDHPPlusInPaint;
    private static Paint mDHPPlusOutPaint;

    private Paint _talk_view_message_paint;
    private Paint _talked_view_message_paint;

    private Bitmap[][] _item_use_bg_list;
    private HashMap<Integer, String> _messages_dic;
    private ArrayList<TalkLogItem> _talk_log;
    int _talk_text_dx;
    int _talk_text_dy;
    private Bitmap _talk_view_bg;
    int _talked_id_se;
    int _talked_text_dx;
    int _talked_text_dy;
    private Bitmap _talked_view_bg;
    long _touch_start_ms;
    int _touch_start_x;
    int _touch_start_y;

    /**
     * These volatile flags and fields are written and read across the UDP receive threads and the
     * game thread.
     */
    public volatile boolean connectingFlag;
    public volatile boolean resvingFlag;

    private volatile int mAppStatus;

    /**
     * Protocol version string for synchronised data. Both peers must use the same value to
     * exchange state.
     */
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

    private volatile boolean mExitSwitch;

    public static final int COMMCHECK_STATE_NONE = 0;
    public static final int COMMCHECK_STATE_START = 1;
    public static final int COMMCHECK_STATE_CHECKING = 2;
    public static final int COMMCHECK_STATE_DONE = 3;

    /**
     * Application states run roughly in numeric order from IP lookup through connection, loading,
     * sync and play to the result. CLOSED is kept far apart at 99, so range checks over the game
     * states exclude it.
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
    private ArrayList<ExtraObject> mBulletList;
    private Bitmap[][] mChrEffectImageArray;
    private ArrayList<Command> mCommandList;
    private ArrayList<Effect> mEffectList;
    private Bitmap mExplosionImage;
    int mFieldCenterX;
    int mFieldCenterY;
    private Bitmap[] mFieldObjectImageList;
    private ArrayList<FieldObject> mFieldObjectList;
    private int[] mFieldObjectMap;
    String mFrameMSInfo;
    Paint[] mFrameSpanMSPaintArray;
    private int mGameMS;
    private int mGameStatus;
    private int mGameTimeMS;
    Bitmap mItemButtonsBitmap;
    Rect mItemButtonsBitmapRect;
    private int mItemButtonsHeight;
    Rect mItemButtonsRBitmapRect;
    Rect mItemButtonsRViewRect;
    Rect mItemButtonsViewRect;
    private int mItemButtonsWidth;
    private int mItemScore;
    int mLostConnectCheckResult;
    long mLostConnectCheckSendMS;
    long mLostConnectCheckStartMS;
    private Bitmap mMapBG;
    private String mMapBGFileName;
    private ArrayList<EventLogItem> mMessageList;
    private Paint mMoveCellPaint;
    private int[] mMoveMap;
    long mPrevItemButtonClickedMS;
    private int mProcessCount;
    private long mProcessMS;
    private Paint mResultMessageInPaint;
    private Paint mResultMessageOutPaint;
    private Paint mResultScoreMessageInPaint;
    private Paint mResultScoreMessageOutPaint;
    int mSendCommandNo;
    HashMap<String, Bitmap> mServerResourceBitmap;
    HashMap<String, String> mServerResourcePath;
    private Paint mShootCellDPaint;
    private Paint mShootCellPaint;
    private Bitmap[] mSkillShotImageList;
    private ArrayList<ExtraObject> mSkillShotList;
    private Paint[] mSkillShotPaintList;
    Paint[] mStartMessageEnameNamePaintList;
    Paint[] mStartMessageEnameScorePaintList;
    String mStartMessageEnemyName;
    String mStartMessageEnemyScore;
    int mTestVar;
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

    private long mUDPSuccessMS;

    private Player[] mJsonPlayerList;
    /**
     * A client message is four fields joined by underscores after the "g_c" prefix, and a server
     * message is the same with a trailing sync field. Any value substituted in must not contain
     * "_" if the receiver splits on it.
     */
    private String mGameClientSendTemplate = "g_c_[:id:]_[:status:]_[:command:]";
    private String mGameServerSendTemplate = "g_s_[:id:]_[:status:]_[:command:]_[:sync:]";
    /**
     * A command is packed as id:no:command/params. The no field takes mSendCommandNo, so commands
     * carry an increasing sequence number.
     */
    private String mCommandTemplate = "[:id:]:[:no:]:[:command:]/[:params:]";
    /**
     * Both name arrays must keep the same length and order, because the same index selects the
     * VS-screen image for either language. Only the two point_text entries differ.
     */
    String[] mVSInfoBtimapNameJAArray = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "point_back",
            "point_text0", "point_text1", "bonus_back", "bonus_text", "f1", "f2", "f3", "f4"};
    String[] mVSInfoBtimapNameEnArray = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "point_back",
            "point_text0_en", "point_text1_en", "bonus_back", "bonus_text", "f1", "f2", "f3", "f4"};
    private Server mServer;
    private Player[] mPlayerList;
    private UDPSocketThread2 mEnemyPlayerUDPThread;
    private UDPSocketThread mItemRegUDPThread;
    private Thread mLocalResourceLoaderThread;
    private volatile boolean mResourceLoaded;
    private boolean mIsServer;
    private int mSyncCount;
    private long mEnemyInitWaitStartMS;
    private boolean mVSCPU;
    private long mGameResultMS;
    private String mResultScoreMessage;
    private String mResultMessage;
    /**
     * Volatile so that a time stamp written on one thread is seen by the other without locking.
     * Each read or write is atomic, but a read followed by a write is not.
     */
    private volatile long _field_commanded_ms;
    
    private MainActivity _activity;
    
    private volatile boolean _connect_fail_closing;
    private volatile boolean _connect_fail_close;
    private volatile int _comm_check_status;

    Handler mHandler;

    HashMap<String, Integer> ITEM_NO_DICIONARY;
    String[] ITEM_NAME_DICIONARY;
    String[] ITEM_LABEL_DICIONARY;

    int _screen_width;
    int _screen_height;

    /**
     * Builds the battle state for exactly two players: index 0 is the local player and index 1 the
     * opponent. player_list must hold at least two entries, or the get(1) calls throw
     * IndexOutOfBoundsException.
     */
    public GameMain(MainActivity activity, List<PlayerInfo> player_list, int screen_width, int screen_height) {
        // Set first, so the static reference points at this object for the rest of construction.
        // Each new GameMain replaces the previous one.
        GameMain.instance = this;
        this._activity = activity;

        // Both closing flags start false so that a new game never inherits a failed connection's
        // shutdown state.
        this._connect_fail_closing = false;
        this._connect_fail_close = false;

        // new Handler() binds to the Looper of the constructing thread. It throws if that thread
        // has no Looper, so construct this on the UI thread.
        this.mHandler = new Handler();

        {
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
            // Inverts the name-to-number map into a name array indexed by item number. Any number
            // without a key stays null, including slot 0. If two keys mapped to the same number,
            // the one iterated last would win, because HashMap iteration order is unspecified.
            for (String item_name : this.ITEM_NO_DICIONARY.keySet()) {
                // Unboxing is safe here because every key comes from the map's own keySet.
                int item_no = this.ITEM_NO_DICIONARY.get(item_name);
                ITEM_NAME_DICIONARY[item_no] = item_name;
            }
            
            // Every slot first gets the generic label, so item numbers that are not named below
            // still show text rather than null.
            for (int i = 0; i <ITEM_LABEL_DICIONARY.length; i++) {
                ITEM_LABEL_DICIONARY[i] = "アイテム";
            }
            
            // Language 0 selects the Japanese labels; any other value selects the English ones.
            // Index 1 is ITEM_POTION.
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
                // Only the strong all-care label is set. Because ITEM_ALLCARE_W has the same
                // value, it shows this label too.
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
                // This English branch leaves the weak change item with the same Japanese label as
                // the other branch.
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
            // Zero means no UDP exchange has succeeded yet.
            this.mUDPSuccessMS = 0;

            // mJsonPlayerList and mPlayerList are built with the same IDs, platforms and versions
            // but are separate objects. Only mPlayerList receives the addresses and ports below.
            this.mJsonPlayerList = new Player[2];

            this.mJsonPlayerList[0] = new Player(this);
            this.mJsonPlayerList[0].ID = player_list.get(0).ID;
            // The local player is tagged with platform 1 and version 207. The opponent starts at 0
            // for both.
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

            // Addresses are copied only when present, so a null in player_list leaves the Player's
            // own default untouched. Port is always copied.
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

            this.mSyncCount = 0;

            // Only the [:id:] placeholder is filled now, using the local player's ID, because the
            // sender never changes. For example, with ID 42 the server template becomes
            // "g_s_42_[:status:]_[:command:]_[:sync:]". The status, command and sync placeholders
            // are left for each send to replace.
            this.mGameServerSendTemplate = this.mGameServerSendTemplate.replace("[:id:]", String.valueOf(this.mPlayerList[0].ID));
            this.mGameClientSendTemplate = this.mGameClientSendTemplate.replace("[:id:]", String.valueOf(this.mPlayerList[0].ID));
        }
        
        // The communication check starts idle. It moves through START, CHECKING and DONE only once
        // the connection phase begins.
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
}
