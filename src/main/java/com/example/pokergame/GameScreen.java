/*
 * Runs a two-player draw-poker round against a CPU opponent on a SurfaceView, with betting done in
 * coins whose count is kept by a server. Touch handlers change the shared fields on the UI thread,
 * while a background thread loops in run(): process() advances a state machine keyed by gameState,
 * and GraphMain then draws the frame. Each state counts its own frames in waitCount and resets it
 * to zero when it hands over to the next state. The states run in order: first, deal, CPU choice,
 * user choice, select cards, change cards, then user and CPU choices in turn, open cards and
 * result. HTTP replies arrive in onHTTPResult, which replaces the coin count and sets
 * compConnectFlag. The deal and result states wait on that flag before they move on.
 */
package com.example.pokergame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.URLDecoder;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

/**
 * Serves as the drawing surface, as the Runnable of the game thread, as the surface lifecycle
 * callback and as the receiver of HTTPLib replies.
 */
public class GameScreen extends SurfaceView
        implements Runnable, SurfaceHolder.Callback, HTTPLib.HTTPResultHandler {
    /**
     * Supplies the language code, the session ID, sound effects, background music and finish().
     * Every dialog's close button ends up calling finish() on it.
     */
    PokerActivity mActivity;

    static final int mOS_info = 0;
    static final int mVer_info = 2;

    // 定数
    static final int PLAYER = 0;	/* プレイヤーのID */
    static final int CPU = 1;		/* CPUのID */
    static final int MAX_PLAYER = 2;/* 登場人物の数 */
    static final int MAX_HAND = 5;	/* 1プレイヤーのカードの枚数 */
    /**
     * Aliases of MAX_PLAYER and MAX_HAND. Most loops in the class use the literal 5 and 20
     * instead.
     */
    static final int USER_NUM = MAX_PLAYER, HAND_NUM = MAX_HAND;
    static final int MAX_CPU_TALK_KIND = 100;	/* CPUのしゃべり種類 */

    // 表情
    static final int ENEMY_FACE_ENJOY = 1;
    static final int ENEMY_FACE_ANGRY = 2;
    static final int ENEMY_FACE_SAD = 3;

    // CPUの選択
    static final int CPU_CALL = 0;
    static final int CPU_BET = 1;
    static final int CPU_FOLD = 2;

    // ダイアログのボタンの種類
    static final int DIALOG_YES = 1;
    static final int DIALOG_NO = 2;

    /**
     * Indices into buttonPosX, buttonPosY and dispButtonFlag, which hold three entries. Index 0 is
     * the decide button, index 1 opens RateDialog, and index 2 either exits or asks to fold,
     * depending on the state.
     */
    static final int DECIDE_BUTTON = 0;
    static final int RULE_BUTTON = 1;
    static final int GAME_OVER_BUTTON = 2;
    static final int FOLD_BUTTON = 3;

    // ゲームのステート
    static final int FIRST_STATE = 0;
    static final int SET_CARD_STATE = 1;
    static final int CHOICE_CPU_STATE1 = 2;
    static final int CHOICE_USER_STATE1 = 3;
    static final int SELECT_CARD_STATE = 4;
    static final int CHANGE_CARD_STATE = 5;
    static final int CHOICE_CPU_STATE2 = 6;
    static final int CHOICE_USER_STATE2 = 7;
    static final int OPEN_CARD_STATE = 8;
    static final int RESULT_STATE = 9;

    /**
     * onHTTPResult picks its handler by checking which of these strings the reply URI contains.
     * START_URI and START2_URI share one handler.
     */
    static final String INIT_URI = "http://game-api.example/api/p_open.php";
    static final String START_URI = "http://game-api.example/api/p_start.php";
    static final String START2_URI = "http://game-api.example/api/p_start2.php";
    static final String RESULT_URI = "http://game-api.example/api/p_end.php";

    /**
     * Frame counter for the current state. process() clamps it in several states, SetCoinMoveFlag
     * rewrites it, and onTouchCoin accepts taps only while it is above zero.
     */
    int waitCount = 0;
    /**
     * Cap on each side's stake. The server supplies it as "max_bet".
     */
    int MAX_BET = 0;
    /**
     * Coins still in the player's stack. A server reply replaces this value, so taking the seat
     * price never lowers it locally.
     */
    int nowPosseMoney = 0;		// 所持金
    int nowBetMoney = 0;		// かけた金
    int nowBetMoneyCPU = 0;		// かけた金（CPU）
    /**
     * Player's stake at the start of the current betting round. onTouchCoin refuses to return
     * coins once the stake is back down to this value.
     */
    int firstBetMoney = 0;		// 比較用の変数
    int firstBetMoneyCPU = 0;	// 比較用変数
    /**
     * Strength setting from the server ("setting2"). Start replies may overwrite it.
     * SET_CARD_STATE uses it to decide whether Card adjusts the CPU hand.
     */
    int CPUStrong = 0;			// CPUの強さ
    /**
     * Stake both sides put in when the decide button starts a round.
     */
    int priceSeat = 0;			// 着席料

    /**
     * Hand ranks from 0 to 10, in the order GetHandName names them. Ties are broken by
     * GetPlusHandName at showdown.
     */
    int playerHand = 0;
    int CPUHand = 0;
    boolean[] dispHandNameFlag = new boolean[MAX_PLAYER];
    /**
     * Holds CPU_CALL, CPU_BET or CPU_FOLD as set by the CPU decision methods. onTouchDecideButton
     * reads it in the second betting round.
     */
    int CPUChoice = 0;			// CPUの選択肢

    /**
     * run() compares this with saveFaceKind every frame and pushes a new face to GraphMain only
     * when it changes.
     */
    int faceKind = 0;			// 表情の種類 0が無表情 1が喜び 2が怒り 3が悲しい
    /**
     * Chooses between the three probability tables in CPUFirstChoice and CPUBetFaise, and between
     * the three raise sizes.
     */
    int bluffKind = 0;			// はったりの種類 (0〜2)
    int enemyKind = 0;
    /**
     * Index 0 is the dialog centre, and indices 1 and 2 are the yes and no buttons, matching
     * DIALOG_YES and DIALOG_NO.
     */
    float[] dialogPosX = new float[MAX_PLAYER + 1];
    float[] dialogPosY = new float[MAX_PLAYER + 1];

    /* コイン */
    float ENEMY_COIN_POS_X;			// 相手のコイン画像原点
    float ENEMY_COIN_POS_Y;
    float MY_COIN_POS_X;				// 自分のコイン画像原点
    float MY_COIN_POS_Y;
    /**
     * Each player owns 20 coin slots. Slot j rests j·COIN_SPACE above the base of its stack, and
     * these arrays hold the current centre of each coin.
     */
    float[][] coinPosX = new float[MAX_PLAYER][20];	// コイン現在位置X
    float[][] coinPosY = new float[MAX_PLAYER][20];	// コイン現在位置Y
    /**
     * Draw depth of each coin. MoveCoin and MoveResultCoin rewrite it to the stack slot a coin is
     * heading for.
     */
    int[][] coinPosZ = new int[MAX_PLAYER][20];	// コインZ座標
    float COIN_SIZE_X = 0;				// コイン画像サイズ
    float COIN_SIZE_Y = 0;
    /**
     * A coin with this flag slides left back to its own stack slot. MoveCoin clears the flag on
     * arrival.
     */
    boolean[][] moveReturnCoinFlag = new boolean[MAX_PLAYER][20];	// true:コイン移動中(差分)
    boolean[][] moveResultCoinFlag = new boolean[MAX_PLAYER][20];	// true:コイン移動中(結果)
    /**
     * Snapshot of the player's occupied stack slots taken when the result starts. MoveResultCoin
     * marks slots as won coins fill them.
     */
    boolean[] dispPlayerCoinFlag = new boolean[20];				// true:自分のコイン表示中
    /**
     * A coin with this flag slides right into the pot. SetCoinMoveFlag holds these back in
     * tempMoveCoinFlag and releases them one at a time.
     */
    boolean[][] moveCoinFlag = new boolean[MAX_PLAYER][20];	// true:コイン移動中
    /**
     * True while SetCoinMoveFlag is releasing queued coins. onTouchCoin ignores taps while it is
     * set.
     */
    boolean moveAllCoinFlag = false;								// true:コイン全体が移動中
    boolean[][] dispCoinFlag = new boolean[MAX_PLAYER][20];	// true:コイン表示中
    boolean copyCoinFlag = false;									// true:移動フラグコピー中
    boolean[][] tempMoveCoinFlag = new boolean[MAX_PLAYER][20];// 移動フラグコピー用
    /**
     * Makes MoveCoin play the coin sound once per trip instead of every frame.
     */
    boolean[][] soundCoinTiming = new boolean[MAX_PLAYER][20];	// サウンドタイミング
    /**
     * Index 0 is set when the player raises in the second round. Index 1 is set when the CPU
     * raises, after which CPUBetFaise turns any fold into a call.
     */
    boolean[] noDropFlag = new boolean[MAX_PLAYER];				// true:フォールド不可
    boolean[] shineCoinFlag = new boolean[20];

    /* カード */
    int moveCardNum = 0; 								// 初期配置カードの枚数
    /**
     * Cards start at the right edge of the screen (x = width, y = 0) and move left into their
     * slots.
     */
    float[][] cardPosX = new float[MAX_PLAYER][MAX_HAND];// カード現在位置X
    float[][] cardPosY = new float[MAX_PLAYER][MAX_HAND];// カード現在位置Y
    float CARD_SIZE_X = 0;								// カード画像サイズ
    float CARD_SIZE_Y = 0;
    boolean[][] dispCardFlag = new boolean[MAX_PLAYER][MAX_HAND];	// カード表示フラグ
    /**
     * Marks the player's chosen discards, toggled by onTouchCard. CHANGE_CARD_STATE collects and
     * redeals every card flagged here for either player.
     */
    boolean[][] selectCardFlag = new boolean[MAX_PLAYER][MAX_HAND];// カード選択フラグ
    /**
     * Number of flagged discards per player, counted on the first frame of CHANGE_CARD_STATE.
     */
    int[] changeCardNum = new int[MAX_PLAYER];					// 交換するカード枚数;
    boolean[] shineCardFlag = new boolean[MAX_HAND];

    /* ボタン */
    float[] buttonPosX = new float[3];	// 表示位置X
    float[] buttonPosY = new float[3];	// 表示位置Y
    boolean[] dispButtonFlag = new boolean[3];
    float BUTTON_SIZE_X = 0;				// ボタン画像サイズ
    float BUTTON_SIZE_Y = 0;
    boolean dispShineButtonFlag;			// ボタン点滅用フラグ

    /* ダイアログ */
    float DIALOG_BUTTON_X;		// ボタンサイズX
    float DIALOG_BUTTON_Y;		// ボタンサイズY

    Bitmap mBodyImage;
    Bitmap mFaceImage;

    int			gameState = 0;
    boolean		dispMainTextFlag;
    boolean		dispDialogFlag;
    /**
     * Net coins reported to the server at the result. A win gives both stakes, and a loss gives
     * minus the CPU stake.
     */
    int			getCoin;
    /**
     * Set by Card.CheckResult at showdown, or to 1 when the CPU folds.
     */
    int			gameResult;				// 結果 1が勝ち　2が負け
    /**
     * Last player rank GetHandName played the hand sound for.
     */
    int			prePlayerHand;
    /**
     * Progress of CollectCard through the ten card slots, with 0 to 4 for the player and 5 to 9
     * for the CPU.
     */
    int			goalCardNum;
    /**
     * Next state chosen by CPUBetFaise. Zero means no choice yet, which makes CHOICE_CPU_STATE2
     * repeat its decision frames.
     */
    int			nextGameState;
    boolean		soundFlag;
    boolean		NoSoundFlag;
    int			saveFaceKind;
    int			saveEnemyKind;
    /**
     * For each CPU coin during a win, the player stack slot it is flying to, or -1 when it has
     * none.
     */
    int[] saveResultCoinNum = new int[20];

    /**
     * Player ID taken from the server's "id" field. sendGameData keeps its low 24 bits.
     */
    private int mPlayerID;
    /**
     * Round identifier taken from the clock when the surface is created. sendGameData sends its
     * low 16 bits.
     */
    private int mGameID;
    private int mProcessCount;
    private int mCoinReturnWait;

    private int mSettingVal;
    private HTTPLib mHTTPLib;
    boolean errorFlag;
    public PokerActivity getMainActivity() {
        return mActivity;
    }

    /**
     * Becomes true when a start or result reply succeeds. SET_CARD_STATE will not leave until it
     * is set, and RESULT_STATE shows the decide button only once it is set.
     */
    boolean compConnectFlag;	// サーバとの接続管理

    Card mCard;				// カード管理
    GraphMain mGraphMain;		// 画像管理
    Handler mHandler;		// ゲーム用ハンドラ

    SurfaceHolder mHolder;
    /**
     * Vertical dividing line. Coins left of it are in a stack, and coins right of it are on the
     * table. Both touch handling and the coin logic test against it.
     */
    float LEFT_SIDE = 0;

    /**
     * Written by onFPSCountUpdate. gameDraw checks it for null but draws nothing from it.
     */
    String mFPSLabel;
    Paint  mFPSPaint;
    long   mPrevFPSCountNS;		/* 直前のFPSカウントナノ秒 */
    int    mScreenWidth;
    int    mScreenHeight;
    float  mScaleWidth;
    float  mScaleHeight;

    Thread mGameThread;

    /**
     * Loop condition of the game thread. surfaceCreated sets it before starting the thread, and
     * gameExit clears it.
     */
    volatile boolean mGameRunning;

    /**
     * Toggled by onPause and onResume.
     */
    private volatile boolean mSuspending;

    /**
     * Registering the holder callback makes surfaceCreated perform all setup once the surface
     * exists. GraphMain and Card both receive this view.
     */
    public GameScreen(PokerActivity activity) {
        super(activity);

        mActivity = activity;
        mHandler = new Handler();
        mGraphMain = new GraphMain(this);
        mCard = new Card(this);

        getHolder().addCallback(this);

        mProcessCount = 0;
        mCoinReturnWait = 0;
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                SurfaceViewイベントハンドラ                              */
    /*----------------------------------------------------------------------------------------*/
    // サーフェス生成
    public void surfaceCreated(SurfaceHolder holder) {
        // Layout is scaled from a 1025×640 reference. On a 2050×1280 surface both scale factors
        // are 2.0 and LEFT_SIDE becomes 400.
        mHolder = holder;

        mScreenWidth = getWidth();
        mScreenHeight = getHeight();
        mScaleWidth = mScreenWidth / 1025f;
        mScaleHeight = mScreenHeight / 640f;
        LEFT_SIDE = 200.0f * mScaleWidth;

        int smaller = Math.min(mScreenWidth, mScreenHeight);

        // The background bitmap has to exist before InitImage, which receives it.
        loadBodyImage(mScreenWidth, mScreenHeight);
        // 画像の初期化
        mGraphMain.InitImage(mBodyImage);

        mGraphMain.init();

        mFPSPaint = new Paint();
        mFPSPaint.setStyle(Paint.Style.FILL);
        mFPSPaint.setARGB(255, 128, 128, 128);
        mFPSPaint.setTextSize(24);

        mSuspending = false;

        // One frame is drawn on the calling thread before the game thread starts, so the surface
        // is not blank in the meantime.
        Canvas cv = holder.lockCanvas();
        gameDraw(cv);
        holder.unlockCanvasAndPost(cv);

        // The flag is set before start() so that the new thread enters its loop.
        mGameRunning = true;

        errorFlag = false;
        mGameThread = new Thread(this);
        mGameThread.start();

        mActivity.startBGM();

        // The milliseconds are reduced modulo 32767, which gives an ID from 0 to 32766.
        Date nowDate = new Date();
        mGameID = (int) (nowDate.getTime() % 32767);

        // サーバから初期情報を取得
        loadInitParam();
        InitData();
    }

    /**
     * Decodes the background, scales it to the exact surface size, and recycles the unscaled copy
     * right away.
     */
    private void loadBodyImage(int w, int h) {
        Bitmap haiku = BitmapFactory.decodeResource(getResources(), R.drawable.back_ground);
        mBodyImage = Bitmap.createScaledBitmap(haiku, w, h, true);
        haiku.recycle();
    }

    // 各データの初期化
    public void InitData() {
        gameState = FIRST_STATE;
        waitCount = 0;
        compConnectFlag = false;
        nowBetMoney = 0;
        nowBetMoneyCPU = 0;
        firstBetMoney = 0;
        firstBetMoneyCPU = 0;
        mGraphMain.SetBetMoneyText("0");
        mGraphMain.SetBetMoneyCPUText("0");
        getCoin = 0;
        playerHand = 0;
        CPUHand = 0;
        dispMainTextFlag = true;
        dispDialogFlag = false;
        CPUChoice = 0;
        faceKind = 0;
        bluffKind = 0;
        gameResult = 0;
        moveCardNum = 0;
        prePlayerHand = 0;
        nextGameState = 0;
        goalCardNum = 0;
        soundFlag = false;
        NoSoundFlag = false;
        saveFaceKind = 0;
        saveEnemyKind = 0;

        // InitCoin runs first because it reads nowPosseMoney to choose which of the player's stack
        // coins to show.
        InitCoin();
        InitButton();
        InitCard();
        mCard.Init();
        InitText();
        InitDialog();

        mGraphMain.init();
    }

    // コイン初期化
    public void InitCoin() {
        // コインリフレッシュ
        MY_COIN_POS_X = 20.0f * mScaleWidth;
        MY_COIN_POS_Y = mScreenHeight - 100.0f * mScaleHeight;
        ENEMY_COIN_POS_X = 150.0f * mScaleWidth;
        ENEMY_COIN_POS_Y = 130.0f * mScaleHeight;
        float COIN_SPACE = 5.0f * mScaleHeight;
        COIN_SIZE_X = 45.0f * mScaleWidth;
        COIN_SIZE_Y = 45.0f * mScaleHeight;
        moveAllCoinFlag = false;
        copyCoinFlag = false;
        for (int i = 0; i < MAX_PLAYER; i++) {
            for (int j = 0; j < 20; j++) {
                if (i == 0) {
                    coinPosX[i][j] = MY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                    coinPosY[i][j] = MY_COIN_POS_Y - j * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                } else {
                    coinPosX[i][j] = ENEMY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                    coinPosY[i][j] = ENEMY_COIN_POS_Y - j * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                }
                moveReturnCoinFlag[i][j] = false;
                moveCoinFlag[i][j] = false;
                if (i == 0) {
                    dispCoinFlag[0][j] = (j < nowPosseMoney) ? true : false;
                } else {
                    dispCoinFlag[i][j] = true;
                }
                tempMoveCoinFlag[i][j] = false;
                coinPosZ[i][j] = j;
                shineCoinFlag[j] = false;
                soundCoinTiming[i][j] = false;
                moveResultCoinFlag[i][j] = false;
                dispPlayerCoinFlag[j] = false;
                saveResultCoinNum[j] = -1;
            }
        }
    }

    // ボタン初期化
    public void InitButton() {
        // At a scale of 1 on a 640-high screen, the buttons sit at y 320, 470.5 and 556.5, all
        // flush with the right edge.
        BUTTON_SIZE_X = 120.0f * mScaleWidth;
        BUTTON_SIZE_Y = 43.0f * mScaleHeight;
        for (int i = 0; i < 3; i++) {
            buttonPosX[i] = mScreenWidth - BUTTON_SIZE_X;
            dispButtonFlag[i] = true;
        }
        buttonPosY[0] = mScreenHeight / 2;
        buttonPosY[1] = mScreenHeight / 2 + BUTTON_SIZE_Y * 3.5f;
        buttonPosY[2] = mScreenHeight / 2 + BUTTON_SIZE_Y * 5.5f;

        dispShineButtonFlag = false;
        // Switches button 2 back to its non-fold look. onTouchDecideButton switches it to the fold
        // look once a round starts.
        mGraphMain.ChangeFoldButton(false);
    }

    // カード初期化
    public void InitCard() {
        CARD_SIZE_X = 120.0f * mScaleWidth;
        CARD_SIZE_Y = 168.0f * mScaleHeight;
        for (int i = 0; i < MAX_PLAYER; i++) {
            for (int j = 0; j < 5; j++) {
                cardPosX[i][j] = mScreenWidth;
                cardPosY[i][j] = 0;
                shineCardFlag[j] = false;
                dispCardFlag[i][j] = true;
                mGraphMain.SetCardGraph(false, i, j, 0);
            }
            dispHandNameFlag[i] = false;
            changeCardNum[i] = 0;

            noDropFlag[i] = false;
        }
    }

    // テキスト初期化
    public void InitText() {
        // Text 1 is the start prompt, and the hand names are rebuilt from the ranks that InitData
        // has just zeroed.
        mGraphMain.SetMainText(GetMainText(1));
        for (int i = 0; i < MAX_PLAYER; i++) {
            mGraphMain.SetHandText(i, GetHandName(i));
        }
        mGraphMain.SetMoneyText("0");
        mGraphMain.SetBetMoneyText("0");
        mGraphMain.SetBetMoneyCPUText("0");
    }

    // ダイアログ初期化
    public void InitDialog() {
        DIALOG_BUTTON_X = 100.0f * mScaleWidth;
        DIALOG_BUTTON_Y = 42.0f * mScaleHeight;

        dialogPosX[0] = mScreenWidth / 2;
        dialogPosY[0] = mScreenHeight / 2;
        // はい
        dialogPosX[1] = mScreenWidth / 2 - DIALOG_BUTTON_X * 1.5f;
        dialogPosY[1] = mScreenHeight / 2 + (DIALOG_BUTTON_Y);
        // いいえ
        dialogPosX[2] = mScreenWidth / 2 + DIALOG_BUTTON_X * 0.5f;
        dialogPosY[2] = mScreenHeight / 2 + (DIALOG_BUTTON_Y);
    }

    /**
     * Without a session ID the session error dialog is shown and no request is made. Otherwise the
     * session ID and the language are sent as query parameters.
     */
    public void loadInitParam() {
        // サーバから必要な情報を得る
        String phpSessionID = mActivity.getSessionID();
        if (phpSessionID == null || phpSessionID.length() < 1) {
            serverError(0);
            return;
        }

        mHTTPLib = new HTTPLib(this);

        String uri = INIT_URI + "?PHPSESSID=" + phpSessionID + "&lang=" + mActivity.lang;

        mHTTPLib.get(uri);
    }

    /**
     * Code 0 is the session error, and codes 1 and 2 share the generic message. The dialog cannot
     * be cancelled, so closing it always finishes the activity. For code 0, the message is set
     * only for "ja" and "en".
     */
    private void serverError(int no) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
        String dlgTitle = "エラー";
        if (mActivity.lang.equals("en"))
            dlgTitle = "Error";
        String closeWord = "終了";
        if (mActivity.lang.equals("en"))
            closeWord = "Close";

        switch (no) {
            case 0:
                dlgBuilder.setTitle(dlgTitle);
                if (mActivity.lang.equals("ja"))
                    dlgBuilder.setMessage("セッションエラー");
                else if (mActivity.lang.equals("en"))
                    dlgBuilder.setMessage("Session Error");

                dlgBuilder.setCancelable(false);
                dlgBuilder.setPositiveButton(closeWord, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                });
                dlgBuilder.show();
                break;
            case 1:
            case 2:
                dlgBuilder.setTitle(dlgTitle);
                dlgBuilder.setMessage("Error code:-8");
                dlgBuilder.setCancelable(false);
                dlgBuilder.setPositiveButton(closeWord, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                });
                dlgBuilder.show();
                break;
        }
    }

    /**
     * The close button finishes the activity only while errorFlag is false. onHTTPResult sets
     * errorFlag right after calling this, so for that error the dialog just closes and the game
     * stays open with the decide button hidden.
     */
    public void appExitWidthDialog(final String title, final String mess) {
        String closeWord = "終了";
        if (mActivity.lang.equals("en"))
            closeWord = "Close";
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(mess);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(closeWord, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!errorFlag)
                    exitGame();
            }
        });
        dlgBuilder.show();
    }

    /**
     * Shown when the coin count is below one. The dialog cannot be cancelled, and its only button
     * finishes the activity.
     */
    private void initNoMedal() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
        String closeWord = "終了";
        if (mActivity.lang.equals("en"))
            closeWord = "Close";

        if (mActivity.lang.equals("ja")) {
            dlgBuilder.setTitle("メダルがありません");
            dlgBuilder.setMessage("王様のメダルがありません。LUCKYスロット終了後にフィールドで入手可能です。");
        } else if (mActivity.lang.equals("en")) {
            dlgBuilder.setTitle("no medal");
            dlgBuilder.setMessage("return to menu");
        }
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(closeWord, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitGame();
            }
        });
        dlgBuilder.show();
    }

    /**
     * Splits a reply body (the text after "ng:") on ':' into at least four fields. The first three
     * must parse as integers and are stored normalised, so "01" becomes "1". The fourth and the
     * optional fifth are URL-decoded as UTF-8, or null when empty or undecodable. For
     * "0:1:2:Title:Body" the result is {"0","1","2","Title","Body"}. Short or non-numeric input
     * returns null.
     */
    private String[] getErrorInfo(String reply) {
        if (reply == null || reply.length() < 5)
            return null;
        String[] rep = reply.split(":");
        if (rep.length < 4)
            return null;
        String[] info = new String[4 + 1];
        try {
            info[0] = String.valueOf(Integer.parseInt(rep[0]));
            info[1] = String.valueOf(Integer.parseInt(rep[1]));
            info[2] = String.valueOf(Integer.parseInt(rep[2]));
        } catch (Exception e) {
            return null;
        }
        if (rep[3] == null || rep[3].length() < 1)
            info[3] = null;
        else {
            try {
                info[3] = URLDecoder.decode(rep[3], "UTF8").toString();
            } catch (Exception e) {
                info[3] = null;
            }
        }
        // 5番目の要素は省略されることがある
        if (rep.length < 5 || rep[4] == null || rep[4].length() < 1)
            info[4] = null;
        else {
            try {
                info[4] = URLDecoder.decode(rep[4], "UTF8").toString();
            } catch (Exception e) {
                info[4] = null;
            }
        }
        return info;
    }

    /**
     * Returns true only when the JSON has id, medal, setting, setting2, price_seat and max_bet,
     * none of them equal to -1, and medal is at least 1. Because -1 is the missing-value marker, a
     * server value of -1 is treated the same as a missing field. Every false path has already
     * shown a dialog, except "ng:" codes that match neither branch.
     */
    public boolean onInitParamLoaded(String master) {
        if (master == null) {
            serverError(0);
            return false;
        } else if (master.startsWith("ng:")) {
            // エラー処理
            String reply = master.substring(3);
            String[] info = getErrorInfo(reply);
            if (info == null) {
                appExitWidthDialog("Error", "Error Code:-5");
            } else {
                // Code 1 shows the server's own title and body only with subcode 2 and both texts
                // present, and shows a fixed code otherwise. Code 2 shows the server texts only
                // with subcode 1.
                if ("1".equals(info[1])) {
                    if ("2".equals(info[2]) && info[3] != null && info[4] != null)
                        appExitWidthDialog(info[3], info[4]);
                    else
                        appExitWidthDialog("Error", "Error Code:-6");
                } else if ("2".equals(info[1])) {
                    if ("1".equals(info[2]))
                        appExitWidthDialog(info[3], info[4]);
                }
            }
            return false;
        } else {
            JSONObject jsonDict = null;
            int jsonID = -1;
            try {
                jsonDict = new JSONObject(master);
                jsonID = jsonDict.getInt("id");
            } catch (Exception e) {
                serverError(0);
                return false;
            }
            if (jsonID == -1) {
                serverError(0);
                return false;
            }

            // The missing-field exception is swallowed on purpose, so status stays -1 and the next
            // check handles it.
            int status = -1;
            try {
                status = jsonDict.getInt("medal");
            } catch (Exception e) {
            }

            if (status == -1) {
                serverError(0);
                return false;
            }

            enemyKind = -1;
            try {
                enemyKind = jsonDict.getInt("setting");
            } catch (Exception e) {
                enemyKind = -1;
            }
            if (enemyKind == -1) {
                serverError(0);
                return false;
            }

            CPUStrong = -1;
            try {
                CPUStrong = jsonDict.getInt("setting2");
            } catch (Exception e) {
                CPUStrong = -1;
            }
            if (CPUStrong == -1) {
                serverError(0);
                return false;
            }

            priceSeat = -1;
            try {
                priceSeat = jsonDict.getInt("price_seat");
            } catch (Exception e) {
                priceSeat = -1;
            }
            if (priceSeat == -1) {
                serverError(0);
                return false;
            }


            MAX_BET = -1;
            try {
                MAX_BET = jsonDict.getInt("max_bet");
            } catch (Exception e) {
                MAX_BET = -1;
            }
            if (MAX_BET == -1) {
                serverError(0);
                return false;
            }

            // Every required field has been validated by this point, so values are stored only
            // from a complete reply.
            mPlayerID = jsonID;

            nowPosseMoney = status;
            /* コインリフレッシュ */
            for (int i = 0; i < 20; i++) {
                dispCoinFlag[0][i] = (i < nowPosseMoney) ? true : false;
            }
            if (nowPosseMoney < 1) {
                initNoMedal();
                return false;
            }
        }

        return true;
    }

    /**
     * Packs the round into four 32-bit fields. The start and choice states put the game ID in bits
     * 0-15 and the bet in bits 16-19, so only bet mod 16 survives. RESULT_STATE puts getCoin in
     * bits 16-30 instead. For game ID 0x1234 and bet 3, param is 0x00031234. Callers must set
     * gameState first, because in any other state param stays 0 and the URL stays empty.
     */
    private boolean sendGameData(int bet) {
        int param;
        int paramPlayID;
        int paramMoney;
        int paramFixed;
        String URL = "";
        param = 0;
        paramPlayID = mPlayerID & 0x00FFFFFF;
        if (gameState == SET_CARD_STATE) {
            param = mGameID & 0x0000FFFF;
            param = param | ((bet << 16) & 0x000F0000);
            URL = START_URI;
        } else if (gameState == CHOICE_USER_STATE1 || gameState == CHOICE_USER_STATE2) {
            param = mGameID & 0x0000FFFF;
            param = param | ((bet << 16) & 0x000F0000);
            URL = START2_URI;
        } else if (gameState == RESULT_STATE) {
            param = mGameID & 0x0000FFFF;
            param = param | ((getCoin << 16) & 0x7FFF0000);
            URL = RESULT_URI;
        }
        // Current coin count with the sign bit cleared.
        paramMoney = nowPosseMoney & 0x7FFFFFFF;
        paramFixed = 2;

        // 送信パラメータをXORで変換
        int key = 912345678;
        paramPlayID = (paramPlayID ^ key);
        param = (param ^ key);
        paramMoney = (paramMoney ^ key);
        paramFixed = (paramFixed ^ key);

        String paramPlayID_s = Integer.toHexString(paramPlayID);
        String param_s = Integer.toHexString(param);
        String paramMoney_s = Integer.toHexString(paramMoney);
        String paramFixed_s = Integer.toHexString(paramFixed);
        // toHexString drops leading zeros, so each field is left-padded to eight hex digits before
        // being joined between the letters a, b, c and d.
        if (paramPlayID_s.length() < 8)
            while (paramPlayID_s.length() < 8) paramPlayID_s = "0" + paramPlayID_s;
        if (param_s.length() < 8)
            while (param_s.length() < 8) param_s = "0" + param_s;
        if (paramMoney_s.length() < 8)
            while (paramMoney_s.length() < 8) paramMoney_s = "0" + paramMoney_s;
        if (paramFixed_s.length() < 8)
            while (paramFixed_s.length() < 8) paramFixed_s = "0" + paramMoney_s;
        String param_send = "a" + paramPlayID_s + "b" + param_s + "c" + paramMoney_s + "d" + paramFixed_s;

        String uri = URL + "?param=" + param_send + "&lang=" + mActivity.lang;
        // A new HTTPLib is made for each request, and its reply comes back through onHTTPResult
        // with this URI.
        mHTTPLib = new HTTPLib(this);
        mHTTPLib.get(uri);

        return true;
    }

    /**
     * Routes each reply by the endpoint its URI contains. A failed or empty init reply goes
     * through the session error path only in FIRST_STATE. Start replies and result replies both
     * replace nowPosseMoney from a hex field XORed with a fixed constant, then set
     * compConnectFlag, which lets the waiting state continue.
     */
    public void onHTTPResult(String uri, int code, byte[] body) {
        // uri  : リクエストしたURI
        // code : 0なら受信成功
        // body : 応答の中身
        if (uri == null) return;

        String request = null;
        if (body != null && body.length > 0)
            request = new String(body);

        if (uri.indexOf(INIT_URI) >= 0) {
            if (code != 0 || request == null) {
                switch (gameState) {
                    case FIRST_STATE:
                        onInitParamLoaded(null);
                        return;


                    default:
                        break;
                }
                return;
            }

            // サーバーから初期情報を受け取った場合
            if (gameState == FIRST_STATE) {
                if (onInitParamLoaded(request) == false) {
                    return;
                }
            }
        } else if (uri.indexOf(START_URI) >= 0 || uri.indexOf(START2_URI) >= 0) {
            // Needs at least four characters, because the three-character prefix is stripped
            // before the fields are split.
            if (code != 0 || request == null || request.length() < 4) {
                serverError(1);
            } else {
                if (request.startsWith("ng:")) {
                    // 失敗処理
                    String reply = request.substring(3);
                    String[] info = getErrorInfo(reply);
                    if (info == null) {
                        appExitWidthDialog("Error", "Error Code:-1");
                    } else {
                        if ("1".equals(info[1])) {
                            if ("2".equals(info[2]) && info[3] != null && info[4] != null)
                                appExitWidthDialog(info[3], info[4]);
                            else
                                appExitWidthDialog("Error", "Error Code:-2");
                        } else if ("2".equals(info[1])) {
                            if ("1".equals(info[2]))
                                appExitWidthDialog(info[3], info[4]);
                            // Code 2 always sets errorFlag and hides the decide button, whatever
                            // the subcode, so the player can only exit or fold.
                            errorFlag = true;
                            dispButtonFlag[0] = false;
                        }
                    }
                } else {
                    // Field 1 is the coin count and field 2 the new CPU strength. Field 0 and any
                    // later fields are not read.
                    String[] retData = request.substring(3).split(":");
                    if (retData.length < 4) {
                        serverError(1);
                    } else {
                        // 所持コイン数を更新
                        int orderBackCoin = -1;
                        try {
                            // If the hex parse fails, orderBackCoin keeps -1 and that value is
                            // still stored below.
                            orderBackCoin = Integer.parseInt(retData[1], 16) ^ 0x3a551468;
                        } catch (Exception e) {
                        }

                        try {
                            CPUStrong = Integer.parseInt(retData[2]);
                        } catch (Exception e) {
                        }

                        // The server's count replaces the local one, so coins taken for the stake
                        // are reflected only through this reply.
                        nowPosseMoney = orderBackCoin;
                        compConnectFlag = true;
                    }
                }
            }
        } else if (uri.indexOf(RESULT_URI) >= 0) {
            if (code != 0 || request == null) {
                serverError(2);
            } else {
                if (request.startsWith("ng:")) {
                    String reply = request.substring(3);
                    String[] info = getErrorInfo(reply);
                    if (info == null) {
                        appExitWidthDialog("Error", "Error Code:-3");
                    } else {
                        if ("1".equals(info[1])) {
                            if ("2".equals(info[2]) && info[3] != null && info[4] != null)
                                appExitWidthDialog(info[3], info[4]);
                            else
                                appExitWidthDialog("Error", "Error Code:-4");
                        } else if ("2".equals(info[1])) {
                            if ("1".equals(info[2]))
                                appExitWidthDialog(info[3], info[4]);
                            errorFlag = true;
                            dispButtonFlag[0] = false;
                        }
                    }
                } else {
                    String[] retData = request.substring(3).split(":");

                    // Result replies need only three fields, because just the coin count in field
                    // 1 is read.
                    if (retData.length < 3) {
                        serverError(1);
                    } else {
                        // 所持コイン数を更新
                        try {
                            nowPosseMoney = Integer.parseInt(retData[1], 16) ^ 0x3a551468;
                        } catch (Exception e) {
                            serverError(1);
                            return;
                        }
                        // With no coins left the no-medal dialog ends the game, and
                        // compConnectFlag stays false, so the decide button never comes back.
                        if (nowPosseMoney < 1) {
                            initNoMedal();
                        } else {
                            compConnectFlag = true;
                        }
                    }
                }
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                    描画関数たち                                        */
    /*----------------------------------------------------------------------------------------*/
    // 描画
    private void gameDraw(Canvas cv) {
        try {

            cv.drawARGB(255, 0, 0, 0);

            mGraphMain.draw(cv);

        } catch (Exception e) {

        }

        if (mFPSLabel != null) {
        }
    }

    // ゲーム終了
    public void gameExit() {
        mGameRunning = false;

        try {
            mGameThread.join(600);

        } catch (Exception e) {
        }

        mGameThread = null;
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                  タッチイベントたち                                  */
    /*----------------------------------------------------------------------------------------*/
    // タッチイベントハンドラ
    public boolean onTouchEvent(MotionEvent e) {
        int mx, my;
        if (e.getAction() == MotionEvent.ACTION_UP) {
            mx = (int) e.getX();
            my = (int) e.getY();
            if (dispDialogFlag) {
                onTouchDialog(mx, my);
            } else {
                onTouchCoin(mx, my);
                onTouchCard(mx, my);
                // The decide button is also blocked by errorFlag, which a code-2 server error
                // sets.
                if (buttonPosX[0] < mx && buttonPosY[0] < my) {
                    if (buttonPosX[0] + BUTTON_SIZE_X > mx && buttonPosY[0] + BUTTON_SIZE_Y > my && !errorFlag) {
                        onTouchDecideButton();
                    }
                }
                if (buttonPosX[1] < mx && buttonPosY[1] < my) {
                    if (buttonPosX[1] + BUTTON_SIZE_X > mx && buttonPosY[1] + BUTTON_SIZE_Y > my && dispButtonFlag[1]) {
                        mActivity.playSE(1, 0);
                        RateDialog dlg = new RateDialog(mActivity, this);
                        dlg.show();
                    }
                }
                if (buttonPosX[2] < mx && buttonPosY[2] < my) {
                    if (buttonPosX[2] + BUTTON_SIZE_X > mx && buttonPosY[2] + BUTTON_SIZE_Y > my && dispButtonFlag[2]) {
                        // Outside a round, button 2 leaves the activity. During a round it opens
                        // the fold confirmation.
                        if (gameState == FIRST_STATE || gameState == RESULT_STATE) {
                            exitGame();
                        } else {
                            FoldGame();
                        }
                    }
                }
            }
        }
        return true;
    }

    // メインテキスト取得
    private String GetMainText(int number) {
        String text = "";
        if (mActivity.lang.equals("ja")) {
            switch (number) {
                case 1:
                    text = "決定をタップしてゲームスタート！";
                    break;
                case 2:
                    text = "相手と同じ賭け金まで増やす必要があります";
                    break;
                case 3:
                    text = "コインをタップして賭け金を設定して下さい";
                    break;
                case 4:
                    text = "交換するカードを選択して決定を押して下さい";
                    break;
                case 5:
                    text = "コインをタップして追加する金額を設定して下さい";
                    break;
                case 6:
                    text = "勝負！";
                    break;
                case 7:
                    text = "あなたの勝ちです";
                    break;
                case 8:
                    text = "あなたの負けです";
                    break;
                case 9:
                    text = "決定を押して再挑戦";
                    break;
                case 10:
                    text = "CPUは賭け金を増やさなかった";
                    break;
                case 11:
                    text = "CPUはコールした";
                    break;
                case 12:
                    text = "CPUはフォールドした";
                    break;
                default:
                    break;
            }
        } else if (mActivity.lang.equals("en")) {
            switch (number) {
                case 1:
                    text = "Tap 'OK' and game start!!";
                    break;
                case 2:
                    text = "you need to bet same money as a CPU";
                    break;
                case 3:
                    text = "Tap coin and select bet money";
                    break;
                case 4:
                    text = "select a card to change and tap 'OK'";
                    break;
                case 5:
                    text = "Tap coin and select bet money";
                    break;
                case 6:
                    text = "show down";
                    break;
                case 7:
                    text = "You win";
                    break;
                case 8:
                    text = "You lose";
                    break;
                case 9:
                    text = "Tap 'OK' and try again";
                    break;
                case 10:
                    text = "CPU bets not a money";
                    break;
                case 11:
                    text = "CPU calls";
                    break;
                case 12:
                    text = "CPU folds";
                    break;
                default:
                    break;
            }
        }
        return text;
    }

    // コインタッチイベントハンドラ
    public void onTouchCoin(int mx, int my) {
        // コイン全体が動いているときは処理しない
        if (moveAllCoinFlag) return;

        if (gameState == CHOICE_USER_STATE1 || gameState == CHOICE_USER_STATE2) {
            if (waitCount > 0) {
                // The hit box is a coin width on each side of a coin and reaches 200 scaled pixels
                // above and below it, so a tap anywhere along a stack selects that stack's coin.
                float ALL_COIN_HEIGHT = 200.0f * mScaleHeight;
                int i;

                // A tap on the left side bets the topmost idle coin, scanning from slot 19 down. A
                // tap on the right side returns one table coin.
                if (mx < LEFT_SIDE) {
                    // 賭け金が上限に達している場合は実行しない
                    if (nowBetMoney >= MAX_BET) return;
                    // 所持金がない場合は実行しない
                    if (nowPosseMoney <= 0) return;
                    for (i = 20 - 1; i > -1; --i) {
                        if (!moveCoinFlag[0][i] && !moveReturnCoinFlag[0][i] && dispCoinFlag[0][i]) {
                            if (mx > coinPosX[0][i] - COIN_SIZE_X && mx < coinPosX[0][i] + COIN_SIZE_X
                                    && my > coinPosY[0][i] - ALL_COIN_HEIGHT - COIN_SIZE_Y && my < coinPosY[0][i] + ALL_COIN_HEIGHT + COIN_SIZE_Y) {
                                moveCoinFlag[0][i] = true;
                                nowPosseMoney--;
                                nowBetMoney++;
                                // 相手と同額になるまでコインを追加する
                                if (nowBetMoneyCPU > nowBetMoney) {
                                    for (int j = i - 1; j > -1; --j) {
                                        moveCoinFlag[0][j] = true;
                                        nowBetMoney++;
                                        nowPosseMoney--;
                                        if (nowBetMoneyCPU == nowBetMoney) j = -1;
                                    }
                                    waitCount = 0;
                                }
                                // Setting i to -1 ends the scan after one coin.
                                i = -1;
                            }
                        }
                    }
                } else {
                    // 賭け金0の場合は実行しない
                    if (nowBetMoney <= 0) return;
                    // 賭け金が上限を超えている場合は実行しない
                    if (nowBetMoney > MAX_BET) return;
                    // 賭け金が変化していない場合は実行しない
                    if (nowBetMoney <= firstBetMoney) return;
                    for (i = 0; i < 20; ++i) {
                        if (!moveCoinFlag[0][i] && !moveReturnCoinFlag[0][i] && dispCoinFlag[0][i]) {
                            if (mx > coinPosX[0][i] - COIN_SIZE_X && mx < coinPosX[0][i] + COIN_SIZE_X
                                    && my > coinPosY[0][i] - ALL_COIN_HEIGHT - COIN_SIZE_Y && my < coinPosY[0][i] + ALL_COIN_HEIGHT + COIN_SIZE_Y) {
                                moveReturnCoinFlag[0][i] = true;
                                nowBetMoney--;
                                nowPosseMoney++;
                                i = 20;
                            }
                        }
                    }
                }
            }
        }
    }

    // カードタッチイベントハンドラ
    public void onTouchCard(int mx, int my) {
        if (gameState == SELECT_CARD_STATE) {
            for (int i = 0; i < 5; ++i) {
                // カードの座標を取得
                float pX = cardPosX[PLAYER][i];
                float pY = cardPosY[PLAYER][i];
                if (mx > pX - CARD_SIZE_X && mx < pX) {
                    if (my > pY - CARD_SIZE_Y && my < CARD_SIZE_Y + pY) {
                        if (!selectCardFlag[0][i]) {
                            // カードを上げる
                            cardPosY[0][i] -= 30.0f * mScaleHeight;
                            selectCardFlag[0][i] = true;
                        } else {
                            // カードを戻す
                            cardPosY[0][i] += 30.0f * mScaleHeight;
                            selectCardFlag[0][i] = false;
                        }
                        mActivity.playSE(4, 0);
                        i = 5;
                    }
                }
            }
        }
    }

    // 決定ボタンタッチイベントハンドラ
    public void onTouchDecideButton() {
        int i, j;
        if (!dispButtonFlag[0]) return;
        mActivity.playSE(1, 0);
        if (gameState == FIRST_STATE) {
            // CPUが未設定の場合は処理しない
            if (enemyKind == 0) return;
            // 所持金が着席料より下の場合は処理しない
            if (nowPosseMoney < priceSeat) return;

            nowBetMoney = priceSeat;
            if (nowBetMoney == 0 || nowPosseMoney == 0) return;
            firstBetMoney = nowBetMoney;
            nowBetMoneyCPU = nowBetMoney;
            firstBetMoneyCPU = nowBetMoneyCPU;
            int count = 0;
            // Both sides put priceSeat coins in, taken from the top of each stack. With a price of
            // 2 and 7 coins shown, player slots 6 and 5 move. The CPU moves slots 19 and 18.
            for (i = 0; i < MAX_PLAYER; i++) {
                for (j = 20 - 1; j > -1; --j) {
                    if (i == 0) {
                        if (dispCoinFlag[i][j] == true) {
                            if (count < nowBetMoney) {
                                moveCoinFlag[i][j] = true;
                                count++;
                            } else j = -1;
                        }
                    } else {
                        if (count < nowBetMoney) {
                            moveCoinFlag[i][j] = true;
                            count++;
                        } else j = -1;
                    }
                }
                count = 0;
            }
            // The state changes before sendGameData, because the state decides which endpoint and
            // which field layout are used.
            gameState = SET_CARD_STATE;
            sendGameData(nowBetMoney);
            dispMainTextFlag = false;
            dispButtonFlag[0] = false;
            mGraphMain.ChangeFoldButton(true);
            waitCount = 0;
        } else if (gameState == CHOICE_USER_STATE1) {
            // Saves the round-start stake so the server receives only this round's increase. If
            // firstBet was 2, the CPU is at 4 and the player raised to 5, the CPU matches with one
            // coin and 3 is sent.
            int saveFirstBetMoney = firstBetMoney;
            // An unchanged stake means call: the missing coins are pushed from the player's stack
            // automatically.
            if (nowBetMoney == firstBetMoney) {
                int count = 0;
                for (j = 20 - 1; j > -1; --j) {
                    if (coinPosX[0][j] < LEFT_SIDE) {
                        if (count < nowBetMoneyCPU - nowBetMoney) {
                            if (dispCoinFlag[0][j]) {
                                moveCoinFlag[0][j] = true;
                                count++;
                            }
                        }
                    }
                }
                nowBetMoney = nowBetMoneyCPU;
                firstBetMoney = nowBetMoney;
            } else if (nowBetMoney <= nowBetMoneyCPU) {
                firstBetMoney = nowBetMoney;
                int count = 0;
                for (j = 20 - 1; j > -1; --j) {
                    if (coinPosX[0][j] < LEFT_SIDE) {
                        if (count < nowBetMoneyCPU - nowBetMoney) {
                            if (dispCoinFlag[0][j]) {
                                moveCoinFlag[0][j] = true;
                                count++;
                            }
                        }
                    }
                }
                nowBetMoney = nowBetMoneyCPU;
            } else {
                firstBetMoney = nowBetMoney;
                int count = 0;
                for (j = 20 - 1; j > -1; --j) {
                    if (coinPosX[1][j] < LEFT_SIDE) {
                        if (count < nowBetMoney - nowBetMoneyCPU) {
                            moveCoinFlag[1][j] = true;
                            count++;
                        }
                    }
                }
                nowBetMoneyCPU = nowBetMoney;
                firstBetMoneyCPU = nowBetMoneyCPU;
            }
            sendGameData(nowBetMoney - saveFirstBetMoney);
            gameState = SELECT_CARD_STATE;
            dispMainTextFlag = false;
            dispButtonFlag[0] = false;
            waitCount = 0;
        } else if (gameState == SELECT_CARD_STATE) {
            waitCount = 0;
            gameState = CHANGE_CARD_STATE;
            dispMainTextFlag = false;
            dispButtonFlag[0] = false;
            for (i = 0; i < 5; ++i) shineCardFlag[i] = false;
        } else if (gameState == CHOICE_USER_STATE2) {
            int saveFirstBetMoney = firstBetMoney;
            int nextState = 0;
            if (nowBetMoney == firstBetMoney) {
                int count = 0;
                for (j = 20 - 1; j > -1; --j) {
                    if (coinPosX[0][j] < LEFT_SIDE) {
                        if (count < nowBetMoneyCPU - nowBetMoney) {
                            if (dispCoinFlag[0][j]) {
                                moveCoinFlag[0][j] = true;
                                count++;
                            }
                        }
                    }
                }
                nowBetMoney = nowBetMoneyCPU;
                if (CPUChoice == CPU_FOLD) nextState = OPEN_CARD_STATE;
                else nextState = CHOICE_CPU_STATE2;
            } else if (nowBetMoney <= nowBetMoneyCPU) {
                firstBetMoney = nowBetMoney;
                int count = 0;
                for (j = 20 - 1; j > -1; --j) {
                    if (coinPosX[0][j] < LEFT_SIDE) {
                        if (count < nowBetMoneyCPU - nowBetMoney) {
                            if (dispCoinFlag[0][j]) {
                                moveCoinFlag[0][j] = true;
                                count++;
                            }
                        }
                    }
                }
                nowBetMoney = nowBetMoneyCPU;
                nextState = OPEN_CARD_STATE;
            } else {
                firstBetMoney = nowBetMoney;
                noDropFlag[0] = true;
                nextState = CHOICE_CPU_STATE2;
            }
            sendGameData(nowBetMoney - saveFirstBetMoney);
            gameState = nextState;
            dispMainTextFlag = false;
            dispButtonFlag[0] = false;
            waitCount = 0;
        } else if (gameState == OPEN_CARD_STATE) {
            // On a loss the CPU stake is zeroed before RESULT_STATE computes getCoin from it.
            if (gameResult == 2) {
                // 負け
                nowBetMoneyCPU = 0;
                firstBetMoneyCPU = 0;
            }
            waitCount = 0;
            gameState = RESULT_STATE;
        } else if (gameState == RESULT_STATE) {
            // A new round starts only after the result reply has confirmed the new coin count, and
            // the stack is then redrawn from that count.
            if (compConnectFlag) {
                InitData();
                for (i = 0; i < 20; ++i) {
                    dispCoinFlag[0][i] = (i < nowPosseMoney) ? true : false;
                }
            }
        }
    }

    // ゲーム放棄イベントハンドラ
    public void FoldGame() {
        if (!dispDialogFlag) {
            mActivity.playSE(1, 0);
            dispDialogFlag = true;
        }
    }


    /**
     * A hit on either button closes the dialog. Yes reports the round as a result and resets it,
     * and no just resumes. A touch outside both buttons leaves the dialog open.
     */
    public void onTouchDialog(int mx, int my) {
        // ボタンの位置取得
        float bX = DIALOG_BUTTON_X;
        float bY = DIALOG_BUTTON_Y;
        for (int i = 1; i <= 2; i++) {
            if (mx > dialogPosX[i] && mx < dialogPosX[i] + bX) {
                if (my > dialogPosY[i] && my < dialogPosY[i] + bY) {
                    if (i == DIALOG_YES) {
                        // はい
                        gameState = RESULT_STATE;
                        sendGameData(nowBetMoney);
                        InitData();
                        for (int j = 0; j < 20; j++) {
                            dispCoinFlag[0][i] = (i < nowPosseMoney) ? true : false;
                        }
                    }
                    mActivity.playSE(1, 0);
                    dispDialogFlag = false;
                    i = 3;
                }
            }
        }
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                   メインゲームループ                                    */
    /*----------------------------------------------------------------------------------------*/
    // ゲーム実行関数
    @Override
    public void run() {
        long pastTime = System.nanoTime();

        mPrevFPSCountNS = pastTime;

        int processCounter = 0;

        while (mGameRunning) {
            // ゲーム実行
            if (!dispDialogFlag) {
                process();
                if (enemyKind > 0) {
                    mGraphMain.ChangeEnemyTalk();
                }
                // With no CPU assigned, the saved face is forced to -1, so the face is pushed as
                // soon as enemyKind becomes positive.
                if (enemyKind == 0) {
                    saveFaceKind = -1;
                }

                if (enemyKind != saveEnemyKind || faceKind != saveFaceKind) {
                    saveFaceKind = faceKind;
                    saveEnemyKind = enemyKind;
                    if (enemyKind > 0) {
                        mGraphMain.SetCPUFace(enemyKind, faceKind);
                    }
                }
                ShineButton();
                ShineCoin();
                UpdataText();

                mGraphMain.process();
            }

            Canvas cv = mHolder.lockCanvas();

            // lockCanvas returns null when the surface is not available, and then the frame is
            // skipped.
            if (mGameRunning && cv != null) {
                gameDraw(cv);

                mHolder.unlockCanvasAndPost(cv);
            }

            ++processCounter;

            long frameRenderTime = System.nanoTime() - pastTime;
            if (mGameRunning) {
            }

            pastTime = System.nanoTime();
        }
    }

    // 決定ボタンの点滅フラグ設定
    public void ShineButton() {
        if (gameState == FIRST_STATE) {
            if (nowPosseMoney == 0) {
                dispButtonFlag[0] = false;
            } else {
                dispButtonFlag[0] = true;
            }
        }
        if (gameState == CHOICE_USER_STATE1 || gameState == CHOICE_USER_STATE2) {
            if (nowBetMoney < nowBetMoneyCPU) {
                dispButtonFlag[0] = false;
            } else {
                dispButtonFlag[0] = true;
            }
        }
        if (dispButtonFlag[0]) {
            dispShineButtonFlag = true;
        } else {
            dispShineButtonFlag = false;
        }
    }

    // コインの点滅フラグ設定
    public void ShineCoin() {
        if (gameState == CHOICE_USER_STATE1 || gameState == CHOICE_USER_STATE2) {

            for (int i = 0; i < 20; ++i) {
                if (dispCoinFlag[0][i]) {
                    if (coinPosX[0][i] < LEFT_SIDE) {
                        if (i < nowPosseMoney && nowBetMoney < MAX_BET) {
                            shineCoinFlag[i] = true;
                        } else shineCoinFlag[i] = false;
                    } else {
                        if (nowBetMoney > firstBetMoney) {
                            shineCoinFlag[i] = true;
                        } else shineCoinFlag[i] = false;
                    }
                } else shineCoinFlag[i] = false;

            }
        } else {
            for (int i = 0; i < 20; ++i) {
                shineCoinFlag[i] = false;
            }
        }
    }

    // カードの点滅フラグ設定
    public void SetShineCardFlag() {
        int cardNumTemp[] = new int[5];
        for (int i = 0; i < 5; ++i) cardNumTemp[i] = mCard.GetCardNum(PLAYER, i);
        for (int i = 0; i < 5; ++i) {
            if (playerHand < 4 || playerHand == 7) {
                // ストレート未満または4カードの場合
                if (playerHand == 0) {
                    // 役なしの場合
                    shineCardFlag[i] = false;
                } else {
                    boolean[] cardFlag = new boolean[5];
                    boolean[] cardFlag2 = new boolean[5];
                    boolean sameFlag = false;
                    // The first matched group is recorded in cardFlag and any later group in
                    // cardFlag2. Cards already in either group are skipped as starting points.
                    int operateOnCardFlag = 0;
                    for (int j = 0; j < 5; ++j) {
                        // ジョーカー(501, 502)以外のカードで同じ数字を探す
                        if (cardNumTemp[j] != 501 && cardNumTemp[j] != 502) {
                            if (cardFlag[j] || cardFlag2[j]) continue;
                            int errorCheckNum1 = cardNumTemp[j] % 100;
                            for (int k = 0; k < 5; ++k) {
                                if (j == k) continue;
                                // ジョーカーはなにもしない
                                if (cardNumTemp[k] == 501 || cardNumTemp[k] == 502) continue;
                                int errorCheckNum2 = cardNumTemp[k] % 100;
                                if (errorCheckNum1 == errorCheckNum2) {
                                    if (operateOnCardFlag == 0) {
                                        cardFlag[k] = true;
                                        shineCardFlag[k] = true;
                                    } else {
                                        cardFlag2[k] = true;
                                        shineCardFlag[k] = true;
                                    }
                                    sameFlag = true;
                                }
                            }
                            if (sameFlag) {
                                if (operateOnCardFlag == 0) {
                                    cardFlag[j] = true;
                                    shineCardFlag[j] = true;
                                } else {
                                    cardFlag2[j] = true;
                                    shineCardFlag[j] = true;
                                }
                                operateOnCardFlag = 1;
                                sameFlag = false;
                            }
                        } else {
                            // ジョーカーは必ずフラグをたてる
                            shineCardFlag[j] = true;
                        }
                    }
                }
            } else {
                // 全カードを点滅
                for (int j = 0; j < 5; ++j) shineCardFlag[j] = true;
            }
        }
    }

    // テキストの更新
    public void UpdataText() {
        mGraphMain.SetMoneyText(String.valueOf(nowPosseMoney));
        mGraphMain.SetBetMoneyText(String.valueOf(nowBetMoney));
        mGraphMain.SetBetMoneyCPUText(String.valueOf(nowBetMoneyCPU));
        if (gameState == CHOICE_USER_STATE1 || gameState == CHOICE_USER_STATE2) {
            if (nowBetMoneyCPU > nowBetMoney) {
                mGraphMain.SetMainText(GetMainText(2));
            } else mGraphMain.SetMainText(GetMainText(3));
        }
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                各ステートの実行関数                                    */
    /*----------------------------------------------------------------------------------------*/

    // ゲームステートのプロセス関数
    private void process() {
        mProcessCount++;

        switch (gameState) {
            // 最初のステート
            case FIRST_STATE:
                ++waitCount;
                if (waitCount > 20) waitCount = 21;
                break;
            // カードを配るステート
            case SET_CARD_STATE:
                if (waitCount == 0) {
                    mCard.CreatCard();
                    playerHand = mCard.CheckPokerHand(PLAYER);
                    CPUHand = mCard.CheckPokerHand(CPU);
                    // The CPU hand is left alone only when it already fits the strength setting. A
                    // setting above 5 wants the CPU ahead, and a setting below 5 wants it behind.
                    // With setting 7, CPU rank 1 and player rank 2, CheckChangeCPUHand is called.
                    // A setting of exactly 5 always calls it.
                    if (!(CPUStrong > 5 && CPUHand > playerHand || CPUStrong < 5 && CPUHand < playerHand)) {
                        mCard.CheckChangeCPUHand( CPUStrong, CPUHand, playerHand );
                    }
                }
                // Releases the seat coins during frames 0 to 5. Once the queue is empty, waitCount
                // jumps to 6, so dealing begins on the next frame.
                SetCoinMoveFlag(0, 6);
                MoveCoin();
                ++waitCount;
                if (waitCount > 100) waitCount = 100;
                // Moves one card per frame toward its slot. MoveCard increments moveCardNum when a
                // card lands, so the ten cards go out one after another.
                if (waitCount > 6 && moveCardNum < 10) MoveCard(moveCardNum, 7);
                // The state also waits for the start reply, so the deal animation cannot outrun
                // the server.
                if (moveCardNum >= 10 && compConnectFlag == true) {
                    compConnectFlag = false;
                    mGraphMain.SetHandText(PLAYER, GetHandName(PLAYER));
                    SetShineCardFlag();
                    dispHandNameFlag[PLAYER] = true;
                    moveCardNum = 0;
                    waitCount = 0;
                    gameState = CHOICE_CPU_STATE1;
                }
                break;
            // CPUが選択するステート
            case CHOICE_CPU_STATE1:
                // The coin window opens at frame 80. CPUFirstChoice marks coins in the same frame
                // after this call, and the next frame's window queues them and releases them.
                SetCoinMoveFlag(80, 6);
                MoveCoin();
                waitCount++;
                if (waitCount == 80) {
                    CPUFirstChoice();
                    dispMainTextFlag = true;
                }
                // Frames 81 to 150 leave the CPU's message on screen before control passes to the
                // player.
                if (waitCount > 150) {
                    gameState = CHOICE_USER_STATE1;
                    dispMainTextFlag = false;
                    waitCount = 0;
                    CPUChoice = 0;
                }
                break;
            // ユーザが選択するステート１
            case CHOICE_USER_STATE1:
                if (waitCount == 0) {
                    faceKind = 0;
                } else if (waitCount == 6) {
                    if (!dispMainTextFlag)
                        mGraphMain.SetMainText(GetMainText(3));
                    dispMainTextFlag = true;
                }
                SetCoinMoveFlag(0, 6);
                MoveCoin();
                ++waitCount;
                // Stopping at 6 keeps waitCount above zero, which onTouchCoin needs before it
                // accepts a tap.
                if (waitCount > 6) waitCount = 6;
                break;
            // 交換するカードを選択するステート
            case SELECT_CARD_STATE:
                faceKind = 0;
                SetCoinMoveFlag(0, 6);
                MoveCoin();
                ++waitCount;
                if (waitCount == 20) {
                    if (!dispMainTextFlag)
                        mGraphMain.SetMainText(GetMainText(4));
                    dispMainTextFlag = true;
                    dispButtonFlag[0] = true;
                }
                break;
            // カードを変更するステート
            case CHANGE_CARD_STATE:
                if (waitCount == 0) {
                    faceKind = 0;
                    // Only CPU hands below three of a kind discard. Card picks the cards, and
                    // SetPopUpCard lifts them.
                    if (CPUHand < 3) {
                        mCard.SelectCardCPU();
                        SetPopUpCard(CPU);
                    }
                    for (int i = 0; i < MAX_PLAYER; ++i) {
                        for (int j = 0; j < 5; ++j) {
                            if (selectCardFlag[i][j]) changeCardNum[i]++;
                        }
                    }
                    dispHandNameFlag[PLAYER] = false;
                }
                waitCount++;
                // Frames 21 to 1239 belong to CollectCard. When all ten slots are done, it sets
                // waitCount to 1240, so the code that follows runs in that same frame.
                if (waitCount >= 21 && waitCount < 1240) CollectCard(21);
                if (waitCount == 1240) {
                    // Card assigns the replacement cards once. Afterwards one still-flagged card
                    // is dealt per frame, and MoveCard clears its flag when it lands.
                    mCard.SetCardNum(CPUStrong, playerHand, CPUHand);
                } else if (waitCount > 1240) {
                    boolean prosessFlag = true;
                    for (int i = 0; i < MAX_PLAYER; ++i) {
                        for (int j = 0; j < 5; ++j) {
                            if (selectCardFlag[i][j]) {
                                int cardNum = j;
                                if (i == CPU) cardNum += 5;
                                MoveCard(cardNum, 1241);
                                i = MAX_PLAYER;
                                j = 5;
                                prosessFlag = false;
                            }
                        }
                    }
                    // With no flagged card left, both hands are scored again and the second
                    // betting round starts.
                    if (prosessFlag) {
                        waitCount = 0;
                        moveCardNum = 0;
                        playerHand = mCard.CheckPokerHand(PLAYER);
                        SetShineCardFlag();
                        CPUHand = mCard.CheckPokerHand(CPU);
                        mGraphMain.SetHandText(PLAYER, GetHandName(PLAYER));
                        gameState = CHOICE_USER_STATE2;
                        dispHandNameFlag[PLAYER] = true;
                    }
                }
                break;
            // CPUが選択するステート２
            case CHOICE_CPU_STATE2:
                if (waitCount == 0) {
                    dispMainTextFlag = false;
                    dispButtonFlag[0] = false;
                    faceKind = 0;
                    nextGameState = 0;
                }
                SetCoinMoveFlag(0, 6);
                // Two coin windows are used: frames 0-5 for coins left over from the player's
                // move, and 30-35 for the coins CPUBetFaise marks at frame 30.
                SetCoinMoveFlag(30, 6);
                MoveCoin();
                waitCount++;
                if (waitCount == 30) {
                    CPUBetFaise();
                    dispMainTextFlag = true;
                }
                if (waitCount > 70) {
                    // If no next state was chosen, waitCount goes back to 20, so frame 30 runs the
                    // CPU decision again.
                    if (nextGameState == 0) waitCount = 20;
                    else {
                        gameState = nextGameState;
                        dispMainTextFlag = false;
                        waitCount = 0;
                        nextGameState = 0;
                    }
                }
                break;
            // ユーザが選択するステート２
            case CHOICE_USER_STATE2:
                if (waitCount == 0) {
                    if (!dispMainTextFlag)
                        mGraphMain.SetMainText(GetMainText(5));
                    dispMainTextFlag = true;
                    dispHandNameFlag[PLAYER] = true;
                    dispButtonFlag[0] = true;
                }
                SetCoinMoveFlag(0, 6);
                MoveCoin();
                waitCount++;
                if (waitCount > 6) waitCount = 6;
                break;
            // カードをオープンするステート
            case OPEN_CARD_STATE:
                if (waitCount == 0) {
                    if (!dispMainTextFlag)
                        mGraphMain.SetMainText(GetMainText(6));
                    dispButtonFlag[0] = false;
                    dispButtonFlag[2] = false;
                    faceKind = 0;
                    dispMainTextFlag = true;
                    // The result is computed once, on entry, before any CPU card is shown.
                    gameResult = mCard.CheckResult(playerHand, CPUHand);
                    mActivity.playSE(5, 0);
                    for (int i = 0; i < 5; i++) shineCardFlag[i] = false;
                }
                SetCoinMoveFlag(0, 6);
                MoveCoin();
                waitCount++;
                // DispCard turns a CPU card face up every tenth frame: frame 40 shows card 0 and
                // frame 80 shows card 4. The result text follows at frame 90.
                if (waitCount > 30 && waitCount < 90) {
                    DispCard(CPU, 30);
                } else if (waitCount == 90) {
                    mGraphMain.SetHandText(PLAYER, GetHandName(PLAYER));
                    mGraphMain.SetHandText(CPU, GetHandName(CPU));
                    dispHandNameFlag[CPU] = true;
                    dispButtonFlag[0] = true;
                    dispMainTextFlag = true;
                    // When the player wins the CPU face is set to 3 (sad), and otherwise to 1
                    // (enjoy).
                    if (gameResult == 1) {
                        mActivity.playSE(6, 0);
                        faceKind = 3;
                        mGraphMain.SetMainText(GetMainText(7));
                    } else {
                        faceKind = 1;
                        mActivity.playSE(7, 0);
                        mGraphMain.SetMainText(GetMainText(8));
                    }
                } else if (waitCount > 90) {
                    waitCount = 91;
                }
                break;
            // リザルトステート
            case RESULT_STATE:
                if (waitCount == 0) {
                    // Takes a snapshot of the player's occupied slots, so MoveResultCoin knows
                    // which slots are free for won coins.
                    for (int i = 0; i < 20; ++i) {
                        dispPlayerCoinFlag[i] = dispCoinFlag[0][i];
                    }
                    DispCardFlag(PLAYER, false);
                    DispCardFlag(CPU, false);
                    for (int i = 0; i < 5; ++i) shineCardFlag[i] = false;
                    dispMainTextFlag = true;
                    mGraphMain.SetMainText(GetMainText(9));
                    for (int i = 0; i < MAX_PLAYER; ++i) dispHandNameFlag[i] = false;
                    // A win reports both stakes. A loss reports minus the CPU stake, which
                    // OPEN_CARD_STATE has already zeroed on a loss. Stakes are cleared before the
                    // request, and the state keeps getCoin.
                    if (gameResult == 1) getCoin = nowBetMoney + nowBetMoneyCPU;
                    else if (gameResult == 2) getCoin = -nowBetMoneyCPU;
                    nowBetMoneyCPU = 0;
                    firstBetMoneyCPU = 0;
                    nowBetMoney = 0;
                    compConnectFlag = false;
                    sendGameData(nowBetMoney);
                    dispButtonFlag[0] = false;
                    mGraphMain.ChangeFoldButton(false);
                    dispButtonFlag[2] = true;
                }
                MoveResultCoin();
                ++waitCount;
                if (compConnectFlag) dispButtonFlag[0] = true;
                // waitCount cycles from 1 to 20 so that MoveResultCoin keeps releasing a coin
                // every fourth frame.
                if (waitCount == 21) waitCount = 1;
                break;
            default:
                break;
        }
    }


    // コイン移動用関数
    public void MoveCoin() {
        float GOAL_POS_X = (830.0f + COIN_SIZE_X / 2.0f) * mScaleWidth;
        float GOAL_POS_Y = 0;
        float posX, posY;
        float COIN_SPACE = 5.0f * mScaleHeight;
        // 1フレームで目標までの距離の何分の一だけ進むか
        float GOAL_TIME = 5.0f;

        for (int i = 0; i < MAX_PLAYER; ++i) {
            for (int j = 0; j < 20; ++j) {
                // A CPU coin's pot height comes from its slot as 19 − j. A player coin counts the
                // displayed coins above it, so the player's pot pile stays compact.
                int num = 20 - j - 1;
                if (moveCoinFlag[i][j]) {
                    if (i == 0) {
                        num = 0;
                        for (int k = 20 - 1; k > j; --k) {
                            if (dispCoinFlag[i][k]) num++;
                        }
                    }
                    if (!soundCoinTiming[i][j]) {
                        mActivity.playSE(0, j);
                        soundCoinTiming[i][j] = true;
                    }
                    if (i == 0) GOAL_POS_Y = MY_COIN_POS_Y - num * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                    else GOAL_POS_Y = ENEMY_COIN_POS_Y - num * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                    coinPosZ[i][j] = num;
                }
                if (moveReturnCoinFlag[i][j]) {
                    if (!soundCoinTiming[i][j]) {
                        mActivity.playSE(0, j);
                        soundCoinTiming[i][j] = true;
                    }
                    if (i == 0) {
                        GOAL_POS_X = MY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                        GOAL_POS_Y = MY_COIN_POS_Y - j * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                    } else {
                        GOAL_POS_X = ENEMY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                        GOAL_POS_Y = ENEMY_COIN_POS_Y - j * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                    }
                    coinPosZ[i][j] = j;
                }
                if (moveCoinFlag[i][j] || moveReturnCoinFlag[i][j]) {
                    posX = (GOAL_POS_X - coinPosX[i][j]) / GOAL_TIME;
                    posY = (GOAL_POS_Y - coinPosY[i][j]) / GOAL_TIME;
                    if (posX < 1 && moveCoinFlag[i][j]) posX = 1;
                    if (posX > -1 && moveReturnCoinFlag[i][j]) posX = -1;

                    coinPosX[i][j] += posX;
                    coinPosY[i][j] += posY;
                    // Arrival is judged on x alone, and it clears both move flags and the sound
                    // latch.
                    if ((moveCoinFlag[i][j] && coinPosX[i][j] > GOAL_POS_X) || (moveReturnCoinFlag[i][j] && coinPosX[i][j] < GOAL_POS_X)) {
                        moveCoinFlag[i][j] = false;
                        moveReturnCoinFlag[i][j] = false;
                        soundCoinTiming[i][j] = false;
                    }
                }
            }
        }
    }

    // コイン移動のフラグ設定
    public void SetCoinMoveFlag(int FIRST_TIME, int MOVE_COIN_TIME) {
        if (waitCount >= FIRST_TIME && waitCount < MOVE_COIN_TIME + FIRST_TIME) {
            // コイン全体を動かすフラグをtrueに
            moveAllCoinFlag = true;
            // CoinMoveFlagを一時Flagに移す
            if (!copyCoinFlag) {
                for (int i = 0; i < MAX_PLAYER; ++i) {
                    for (int j = 0; j < 20; ++j) {
                        tempMoveCoinFlag[i][j] = moveCoinFlag[i][j];
                        moveCoinFlag[i][j] = false;
                    }
                }
                copyCoinFlag = true;
            }
            int count = 0;
            if (waitCount % 5 == 1) {
                for (int i = 0; i < MAX_PLAYER; ++i) {
                    for (int j = 20 - 1; j > -1; --j) {
                        if (tempMoveCoinFlag[i][j]) {
                            tempMoveCoinFlag[i][j] = false;
                            moveCoinFlag[i][j] = true;
                            j = -1;
                            ++count;
                        }
                    }
                }
            } else {
                // Non-release frames use -1 so that only a release frame with no coins can end the
                // window.
                count = -1;
            }
            // 一枚も動かすコインがない場合
            if (count == 0) {
                copyCoinFlag = false;
                waitCount = MOVE_COIN_TIME + FIRST_TIME;
                moveAllCoinFlag = false;
            } else if (waitCount == MOVE_COIN_TIME - 1 + FIRST_TIME) {
                waitCount = FIRST_TIME;
            }
        }
    }

    // コイン移動関数：結果表示
    public void MoveResultCoin() {
        float GOAL_POS_X = 0;
        float GOAL_POS_Y = 0;
        float posX, posY;
        float COIN_SPACE = 5.0f * mScaleHeight;
        // 1フレームで目標までの距離の何分の一だけ進むか
        float GOAL_TIME = 5.0f;

        if (waitCount % 4 == 0) {
            for (int i = 0; i < MAX_PLAYER; ++i) {
                for (int j = 0; j < 20; ++j) {
                    if (coinPosX[i][j] > mScreenWidth / 2 + 10.0f * mScaleWidth) {
                        if (!moveResultCoinFlag[i][j] && dispCoinFlag[i][j]) {
                            moveResultCoinFlag[i][j] = true;
                            mActivity.playSE(0, j);
                            i = MAX_PLAYER;
                            j = 20;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < MAX_PLAYER; ++i) {
            for (int j = 0; j < 20; ++j) {
                if (moveResultCoinFlag[i][j]) {
                    if (i == 0) {
                        if (gameResult == 1) {
                            GOAL_POS_X = MY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                            GOAL_POS_Y = MY_COIN_POS_Y - j * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                        } else {
                            GOAL_POS_X = mScreenWidth / 2;
                            GOAL_POS_Y = -60.0f * mScaleHeight;
                        }
                        coinPosZ[i][j] = j;
                    } else {
                        if (gameResult == 1) {
                            boolean moveFlag = false;
                            if (saveResultCoinNum[j] == -1) {
                                for (int k = 0; k < 20; ++k) {
                                    if (!dispPlayerCoinFlag[k]) {
                                        GOAL_POS_X = MY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                                        GOAL_POS_Y = MY_COIN_POS_Y - k * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                                        dispPlayerCoinFlag[k] = true;
                                        coinPosZ[i][j] = k;
                                        moveFlag = true;
                                        saveResultCoinNum[j] = k;
                                        k = 20;
                                    }
                                }
                                if (!moveFlag) {
                                    GOAL_POS_X = mScreenWidth / 2;
                                    GOAL_POS_Y = mScreenHeight + 60.0f * mScaleHeight;
                                    coinPosZ[i][j] = j;
                                }
                            } else {
                                GOAL_POS_X = MY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                                GOAL_POS_Y = MY_COIN_POS_Y - saveResultCoinNum[j] * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                            }
                        } else {
                            GOAL_POS_X = ENEMY_COIN_POS_X + COIN_SIZE_X / 2.0f;
                            GOAL_POS_Y = ENEMY_COIN_POS_Y - j * COIN_SPACE + COIN_SIZE_Y / 2.0f;
                            coinPosZ[i][j] = j;
                        }
                    }

                    posX = (GOAL_POS_X - coinPosX[i][j]) / GOAL_TIME;
                    posY = (GOAL_POS_Y - coinPosY[i][j]) / GOAL_TIME;
                    // Every result path heads left, so the step is at least 1 pixel left, and
                    // arrival is reached once x passes the goal.
                    if (posX > -1) posX = -1;

                    coinPosX[i][j] += posX;
                    coinPosY[i][j] += posY;
                    if (coinPosX[i][j] < GOAL_POS_X) {
                        moveResultCoinFlag[i][j] = false;
                        if (i == 1) saveResultCoinNum[j] = -1;
                    }
                }
            }
        }
    }

    // カード配るときの関数
    public void MoveCard(int card, int INIT_TIME) {
        int cardNum = card;
        int i = PLAYER;
        float GOAL_POS_X;
        float GOAL_POS_Y;
        float posX, posY;
        float CARD_FIRST_POS_X = 250.0f * mScaleWidth;
        float CARD_FIRST_POS_Y = 360.0f * mScaleHeight;
        float CARD_SPACE_X = 150.0f * mScaleWidth;
        float CARD_SPACE_Y = 200.0f * mScaleHeight;
        // 1フレームで目標までの距離の何分の一だけ進むか
        float GOAL_TIME = 5.0f;

        GOAL_POS_Y = CARD_FIRST_POS_Y;
        if (gameState == SET_CARD_STATE) {
            if (moveCardNum % 2 == 1) {
                i = CPU;
                GOAL_POS_Y -= CARD_SPACE_Y;
            }
            cardNum = (int) (moveCardNum / 2);
        } else if (gameState == CHANGE_CARD_STATE) {
            if (card >= 5) {
                i = CPU;
                GOAL_POS_Y -= CARD_SPACE_Y;
                cardNum -= 5;
            }
        }
        if (moveCardNum >= 10) NoSoundFlag = false;
        else {
            // On the state's first dealing frame the latch is reset, so each card plays the deal
            // sound once.
            if (waitCount == INIT_TIME) NoSoundFlag = false;
            if (!NoSoundFlag) {
                mActivity.playSE(2, 0);
                NoSoundFlag = true;
            }
            GOAL_POS_X = CARD_FIRST_POS_X + cardNum * CARD_SPACE_X;
            posX = (GOAL_POS_X - cardPosX[i][cardNum]) / GOAL_TIME;
            posY = (GOAL_POS_Y - cardPosY[i][cardNum]) / GOAL_TIME;
            if (posX > -3) posX = -3;
            cardPosX[i][cardNum] += posX;
            cardPosY[i][cardNum] += posY;

            // Only the player's cards turn face up when they land. A zero card number means no
            // card was dealt yet, so Card deals again and both hands are scored again.
            if (cardPosX[i][cardNum] < GOAL_POS_X) {
                if (i == PLAYER) {
                    int tempCardNum = mCard.GetCardNum(i, cardNum);
                    if (tempCardNum == 0) {
                        mCard.CreatCard();
                        tempCardNum = mCard.GetCardNum(i, cardNum);
                        playerHand = mCard.CheckPokerHand(PLAYER);
                        CPUHand = mCard.CheckPokerHand(CPU);
                    }
                    mGraphMain.SetCardGraph(true, i, cardNum, tempCardNum);
                }
                NoSoundFlag = false;
                if (gameState == SET_CARD_STATE) moveCardNum++;
                else {
                    selectCardFlag[i][cardNum] = false;
                }
            }
        }
    }

    // カードを集めるときの関数
    public void CollectCard(int INIT_TIMING) {
        if (waitCount == INIT_TIMING) {
            goalCardNum = 0;
            soundFlag = false;
        }
        int cardNum;
        int i = PLAYER;
        float GOAL_POS_X = mScreenWidth;
        float GOAL_POS_Y = 0;
        float posX, posY;
        // 1フレームで目標までの距離の何分の一だけ進むか
        float GOAL_TIME = 5.0f;

        if (goalCardNum == 10) {
            waitCount = 1240;
            goalCardNum = 0;
            soundFlag = false;
        } else {
            cardNum = goalCardNum;
            if (goalCardNum >= 5) {
                i = CPU;
                cardNum -= 5;
            }
            if (!selectCardFlag[i][cardNum]) goalCardNum++;
            else {
                if (!soundFlag) {
                    mActivity.playSE(3, 0);
                    soundFlag = true;
                }
                posX = (GOAL_POS_X - cardPosX[i][cardNum]) / GOAL_TIME;
                posY = (GOAL_POS_Y - cardPosY[i][cardNum]) / GOAL_TIME;
                if (posX < 3) posX = 3;
                cardPosX[i][cardNum] += posX;
                cardPosY[i][cardNum] += posY;

                if (cardPosX[i][cardNum] > GOAL_POS_X) {
                    cardPosX[i][cardNum] = GOAL_POS_X;
                    mGraphMain.SetCardGraph(false, i, cardNum, 0);
                    goalCardNum++;
                    soundFlag = false;
                }
            }
        }
    }

    // カードを見せるときの処理
    public void DispCard(int i, int DISP_COUNT) {
        int num = (waitCount - DISP_COUNT) / 10 - 1;
        if (num >= 0 && waitCount % 10 == 0) {
            int tempNum = mCard.GetCardNum(i, num);
            mGraphMain.SetCardGraph(true, i, num, tempNum);
            mActivity.playSE(2, 0);
        }
    }

    // カード表示のFlagを切り替え
    public void DispCardFlag(int i, boolean param) {
        for (int j = 0; j < 5; ++j) {
            dispCardFlag[i][j] = param;
        }
    }

    // 役を取得
    public String GetHandName(int playerKind) {
        int tempHand;
        String handName = "";
        if (playerKind == 0) {
            tempHand = playerHand;
            if (playerHand > 0 && prePlayerHand != playerHand) {
                prePlayerHand = playerHand;
                mActivity.playSE(8, 0);
            } else {
                prePlayerHand = 0;
            }
        } else {
            tempHand = CPUHand;
        }
        if (mActivity.lang.equals("ja")) {
            if (tempHand == 10) {
                handName = "5カード";
            } else if (tempHand == 9) {
                handName = "ロイヤルストレートフラッシュ";
            } else if (tempHand == 8) {
                handName = "ストレートフラッシュ";
            } else if (tempHand == 7) {
                handName = "4カード";
            } else if (tempHand == 6) {
                handName = "フルハウス";
            } else if (tempHand == 5) {
                handName = "フラッシュ";
            } else if (tempHand == 4) {
                handName = "ストレート";
            } else if (tempHand == 3) {
                handName = "3カード";
            } else if (tempHand == 2) {
                handName = "2ペア";
            } else if (tempHand == 1) {
                handName = "1ペア";
            } else handName = "役なし";
        } else if (mActivity.lang.equals("en")) {
            if (tempHand == 10) {
                handName = "five of a kind";
            } else if (tempHand == 9) {
                handName = "Royal straight flush";
            } else if (tempHand == 8) {
                handName = "Straight flush";
            } else if (tempHand == 7) {
                handName = "four of a kind";
            } else if (tempHand == 6) {
                handName = "Full House";
            } else if (tempHand == 5) {
                handName = "Flush";
            } else if (tempHand == 4) {
                handName = "Straight";
            } else if (tempHand == 3) {
                handName = "Three of a kind";
            } else if (tempHand == 2) {
                handName = "Two pair";
            } else if (tempHand == 1) {
                handName = "One pair";
            } else handName = "No pair";
        }

        if (gameState == OPEN_CARD_STATE && playerHand == CPUHand) {
            handName += mCard.GetPlusHandName(playerKind);
        }
        return handName;
    }

    // カードを持ち上げる
    public void SetPopUpCard(int i) {
        for (int j = 0; j < 5; ++j) {
            if (selectCardFlag[i][j]) {
                float POP_CARD_Y = 30.0f * mScaleHeight;
                cardPosY[i][j] -= POP_CARD_Y;
            }
        }
    }

    // CPUの初手選択
    public void CPUFirstChoice() {
        int temp;
        int randNum;
        Random random = new Random();
        randNum = random.nextInt(101);
        if (bluffKind == 0) {
            if (randNum < 90) CPUChoice = CPU_CALL;
            else CPUChoice = CPU_BET;
        } else if (bluffKind == 1) {
            if (randNum < 50) CPUChoice = CPU_CALL;
            else CPUChoice = CPU_BET;
        } else if (bluffKind == 2) {
            if (randNum > 90) CPUChoice = CPU_CALL;
            else CPUChoice = CPU_BET;
        }
        if (CPUChoice == CPU_BET && (nowPosseMoney == 0 || MAX_BET - nowBetMoney == 0)) {
            CPUChoice = CPU_CALL;
        }
        if (CPUChoice == 0) {
            mGraphMain.SetMainText(GetMainText(10));
        } else if (CPUChoice == 1) {
            temp = nowBetMoney;
            int maxBet = MAX_BET;
            // The raise is the player's stake, limited to one below maxBet, plus 1, 2-5 or 5-9
            // coins depending on bluffKind, and capped at maxBet. With MAX_BET 10, a stake of 2
            // and 5 coins, maxBet is 7, table 0 adds 3, and the CPU stake goes from 2 to 5.
            if (nowPosseMoney + nowBetMoney < MAX_BET) maxBet = nowPosseMoney + nowBetMoney;
            if (temp >= maxBet) temp = maxBet - 1;
            if (temp < 0) temp = 0;
            if (maxBet < 1) maxBet = 1;
            int addBet = temp;
            int tempBet = nowBetMoneyCPU;
            Random r = new Random();
            if (bluffKind == 0) {
                // nextInt(1) always returns 0, so this table always adds exactly one coin.
                addBet += r.nextInt(1) + 1;
            } else if (bluffKind == 1) {
                addBet += r.nextInt(4) + 2;
            } else {
                addBet += r.nextInt(5) + 5;
            }
            if (maxBet < addBet) addBet = maxBet;

            // 追加賭け金をかける
            nowBetMoneyCPU += addBet;
            // The CPU's total stake never goes beyond what the player can match with stake plus
            // coins.
            if (nowBetMoneyCPU > nowPosseMoney + nowBetMoney) {
                nowBetMoneyCPU = nowPosseMoney + nowBetMoney;
            }

            if (mActivity.lang.equals("ja")) {
                mGraphMain.SetMainText("CPUは " + String.valueOf(nowBetMoneyCPU) + " BETした");
            } else if (mActivity.lang.equals("en")) {
                mGraphMain.SetMainText("CPU bets " + String.valueOf(nowBetMoneyCPU));
            }

            temp = 0;
            // temp counts every CPU stack coin from the top, so only the first raise-sized group
            // of stack slots is marked to move.
            for (int i = 20 - 1; i > -1; --i) {
                if (coinPosX[1][i] < LEFT_SIDE) {
                    if (!moveCoinFlag[1][i] && !moveReturnCoinFlag[1][i] && temp < nowBetMoneyCPU - tempBet) {
                        moveCoinFlag[1][i] = true;
                    }
                    temp++;
                }
            }
        }
    }

    /**
     * Makes the CPU's second-round decision and stores the next state for CHOICE_CPU_STATE2. A
     * call matches the player's stake and goes to the showdown. A bet raises and returns to the
     * player. A fold gives the player the win.
     */
    public void CPUBetFaise() {
        Random r = new Random();
        int randNum = r.nextInt(101);
        if (bluffKind == 0) {
            if (randNum < 80) CPUChoice = CPU_CALL;
            else CPUChoice = CPU_BET;
        } else if (bluffKind == 1) {
            if (randNum < 60) CPUChoice = CPU_CALL;
            else CPUChoice = CPU_BET;
        } else if (bluffKind == 2) {
            if (randNum > 90) CPUChoice = CPU_CALL;
            else CPUChoice = CPU_BET;
        }

        // 相手の賭け具合からフォールドするか判定
        int temp = nowBetMoney - nowBetMoneyCPU;
        float iUpF = (float) temp / MAX_BET * 100.0f;
        int iUp = (int) iUpF;
        iUp = iUp - 10;
        if (CPUHand < playerHand && r.nextInt(100) <= iUp) {
            CPUChoice = CPU_FOLD;
        }

        if (CPUChoice == CPU_BET && (nowPosseMoney == 0 || MAX_BET - nowBetMoney == 0)) {
            CPUChoice = CPU_CALL;
        }
        // すでに掛け金マックスの場合
        if (nowBetMoneyCPU == MAX_BET) CPUChoice = CPU_CALL;

        if (noDropFlag[CPU] && CPUChoice == CPU_FOLD) CPUChoice = CPU_CALL;

        if (CPUChoice == CPU_CALL) {
            temp = 0;
            for (int i = 20 - 1; i > -1; --i) {
                if (coinPosX[1][i] < LEFT_SIDE) {
                    if (temp < nowBetMoney - nowBetMoneyCPU) {
                        moveCoinFlag[1][i] = true;
                        temp++;
                    }
                }
            }
            // Calling sets the CPU stake equal to the player's, and the fold button is hidden for
            // the showdown.
            nowBetMoneyCPU = nowBetMoney;
            mGraphMain.SetMainText(GetMainText(11));
            dispButtonFlag[2] = false;
            nextGameState = OPEN_CARD_STATE;
        } else if (CPUChoice == CPU_BET) {
            temp = nowBetMoney;
            int maxBet = MAX_BET;
            if (nowPosseMoney + nowBetMoney < MAX_BET) maxBet = nowPosseMoney + nowBetMoney;
            if (temp >= maxBet) temp = maxBet - 1;
            if (temp < 0) temp = 0;
            int addBet = temp;
            int tempBet = nowBetMoneyCPU;
            Random r2 = new Random();
            if (bluffKind == 0) {
                addBet += r2.nextInt(1) + 1;
            } else if (bluffKind == 1) {
                addBet += r2.nextInt(4) + 2;
            } else {
                addBet += r2.nextInt(5) + 5;
            }
            if (maxBet < addBet) addBet = maxBet;

            // 追加賭け金をかける
            nowBetMoneyCPU += addBet;
            if (nowBetMoneyCPU > nowPosseMoney + nowBetMoney) nowBetMoneyCPU = nowPosseMoney + nowBetMoney;

            if (mActivity.lang.equals("ja")) {
                mGraphMain.SetMainText("CPUは " + String.valueOf(nowBetMoneyCPU) + " BETした");
            } else if (mActivity.lang.equals("en")) {
                mGraphMain.SetMainText("CPU bets " + String.valueOf(nowBetMoneyCPU));
            }

            temp = 0;
            for (int i = 20 - 1; i > -1; --i) {
                if (coinPosX[1][i] < LEFT_SIDE) {
                    if (temp < nowBetMoneyCPU - tempBet) {
                        moveCoinFlag[1][i] = true;
                        temp++;
                    }
                }
            }
            faceKind = 1;
            // After raising, the CPU can no longer fold in later decisions.
            noDropFlag[1] = true;
            nextGameState = CHOICE_USER_STATE2;
        } else if (CPUChoice == CPU_FOLD) {
            // A CPU fold counts as a player win and skips the showdown.
            gameResult = 1;
            mGraphMain.SetMainText(GetMainText(12));
            faceKind = 3;
            nextGameState = RESULT_STATE;
        }
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                     ゲームループ関連                                    */
    /*----------------------------------------------------------------------------------------*/

    // フレームレートをカウント
    public void onFPSCountUpdate() {
        long which = System.nanoTime();
        long diff = which - mPrevFPSCountNS;
        int span = (int) (diff / (1000 * 1000));
        double huty = span / 60.0;
        double fps = ((double) (1 / huty)) * 1000.0;
        int fpsUE = (int) Math.floor(fps);
        int fpsSITA = (int) Math.floor((fps - fpsUE) * 10);

        mPrevFPSCountNS = which;
        mFPSLabel = "FPS:" + String.valueOf(fpsUE) + "." + String.valueOf(fpsSITA);
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                    イベント伝達関係                                    */
    /*----------------------------------------------------------------------------------------*/

    public void onStart() {
    }

    /**
     * Returns the state machine to its first state. With no coins left, gameOver is posted to run
     * on mHandler's thread.
     */
    public void onEnd() {
        gameState = FIRST_STATE;

        if (nowPosseMoney < 1) {
            mHandler.post(new Runnable() {
                public void run() {
                    gameOver();
                }
            });
        }
    }

    public void onGameResult(int result) {
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                      何かが終わった時                                   */
    /*----------------------------------------------------------------------------------------*/

    // ゲームオーバーに行くダイアログ表示
    private void gameOver() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
        dlgBuilder.show();
    }

    /**
     * Every exit path funnels here and finishes the activity.
     */
    private void exitGame() {
        mActivity.finish();
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                   一時停止・再開                                       */
    /*----------------------------------------------------------------------------------------*/
    public void onPause() {
        // Only toggles mSuspending.
        mSuspending = true;
    }

    public void onResume() {
        mSuspending = false;
    }
}
