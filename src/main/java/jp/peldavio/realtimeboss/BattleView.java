/*
 * Runs a real-time multiplayer boss battle on a SurfaceView. While the surface exists, a
 * single-thread scheduled executor calls update and then draw about 30 times a second, and touches
 * from the UI thread are mapped into an 840x1400 design space. Play moves through the scenes INIT,
 * SYNC, DATA, COUNT, BATTLE and END. changeGameScene does each scene's one-time setup, and
 * doUpdate polls the checks that move to the next scene. The Game* helpers all hold this view and
 * share its fields (scene, animation frame numbers, unit data); doUpdate and the touch handler
 * both take mLock so their changes don't interleave. At END the result and win points are shown in
 * a dialog and, when winPointEnable is 1, sent over HTTP and resent until resultOk becomes true or
 * the retry limit passes.
 */
package jp.peldavio.realtimeboss;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.R;

/**
 * ゲーム画面View
 */
@SuppressLint("ClickableViewAccessibility")
public class BattleView extends SurfaceView implements SurfaceHolder.Callback {

    // シーン定義 -----
    static final int SCENE_NOT = 0;     //未設定
    /**
     * Scene numbers must stay in this order, because doDraw and onTouchEvent compare them with <
     * and >: anything below SCENE_COUNT draws only the connection screen, and touches are accepted
     * only above SCENE_DATA.
     */
    static final int SCENE_INIT = 1;
    static final int SCENE_SYNC = 2;
    static final int SCENE_DATA = 3;
    static final int SCENE_COUNT = 4;
    static final int SCENE_BATTLE = 5;
    static final int SCENE_END = 6;

    // 結果定義 -----
    static final int DRAW = 0;
    /**
     * These result codes are for local use only; sendResult maps them to other numbers before
     * sending (WIN 1, LOSE 2, DRAW 3).
     */
    static final int WIN = 1;
    static final int LOSE = 2;

    // デザインルール -----
    static final float DESIGN_SCREEN_WIDTH = 840;
    /**
     * All drawing and touch handling use this fixed 840x1400 design space; surfaceCreated scales
     * the canvas from it and onTouchEvent maps raw touch positions back into it.
     */
    static final float DESIGN_SCREEN_HEIGHT = 1400;

    // 背景画像 -----
    static final int BACK_IMG_HEIGHT = 1050;

    // シーン関連 -----
    private int mInitCount;
    /**
     * Starts at SCENE_NOT, but the constructor switches straight to SCENE_INIT.
     */
    int mGameScene = 0;

    /**
     * When true, surfaceDestroyed recycles the bitmaps and releases and nulls the helper objects,
     * so nothing may use those fields afterwards.
     */
    boolean releaseFlag; //Surface破棄時にリソースを解放するか

    // 各クラス宣言 -----
    GameCell cell;
    GameStatusBar statusBar;
    GameItemBox itemBox;
    GameCommand command;
    GameEffect effect;
    GameDamage damage;
    GameTalk talk;
    GameMsgBox msgBox;
    GameTarget target;
    GameUnit unit;
    LibUDP libUDP;
    LibHTTP libHTTP;

    // 画像系 -----
    private final static int EFF_BACK_IMG_NUM = 5;
    private Bitmap mBackImg;
    /**
     * Five frames each for the skill and co-op backgrounds, picked by mBackImgNum, which
     * animation() cycles from 0 to 4.
     */
    private Bitmap[] mEffSkillBackImg = new Bitmap[EFF_BACK_IMG_NUM];
    private Bitmap[] mEffCoopBackImg = new Bitmap[EFF_BACK_IMG_NUM];
    private Rect mBackImgDst;
    private int mBackImgNum;
    /**
     * Both effect background sets are drawn from this 640x480 source area, stretched into
     * mBackImgDst (840x1050).
     */
    private Rect mCoopBackImgSrc;

    // 接続テキスト -----
    private String[] mHelpText;
    private String mHelpTextRed;
    /**
     * Frames left to show the red message. setHelpTextRed sets it to 90 (about 3 seconds at 30
     * fps), and drawHelpText counts it down by one per drawn frame.
     */
    private int redHelpTextCount;
    private final static int CONNECT_IMG_NUM = 4;
    /**
     * Index into mConnectImg, cycled 0..3 by animation().
     */
    private int mConnectImgNum;
    private Bitmap[] mConnectImg = new Bitmap[CONNECT_IMG_NUM];

    private final static int CONNECT_IMG_WIDTH = 450;
    private final static int CONNECT_IMG_HEIGHT = 72;

    private Paint mConnectTextPaint;
    private LibText mFrameText24;
    private LibText mFrameText24Red;    //赤色
    private LibFrameText mFrameText150;

    // 勝ち点 -----
    private Bitmap mWinBackImg;
    private Bitmap mWinMsgImg;
    private Bitmap mWinPointImg;
    private Bitmap[] mWinNumImg;

    /**
     * Alpha starts at the Paint default of 255. During BATTLE doDraw lowers it by 10 per frame
     * (255, 245, ..., 5, then clamped to 0), so the win-point banner fades out in 26 frames and is
     * skipped once alpha is 0.
     */
    private Paint mWinAlphaPaint = new Paint();

    // ゲーム終了ボタン -----
    private static final int END_IMG_WIDTH = 287; //EndButton画像の横
    private static final int END_IMG_HEIGHT = 124; //EndButton画像の縦
    private Bitmap mEndBtnImg;
    /**
     * Hit area of the end button in design coordinates. mBtnDst below is the same rectangle, used
     * for drawing.
     */
    private Rect mButtonRect;
    /**
     * Source rectangle covering the whole end button image.
     */
    private Rect mBtnSrc = new Rect(0, 0, END_IMG_WIDTH, END_IMG_HEIGHT);
    private RectF mBtnDst;

    // スケーリング -----
    private float mScaleX;
    private float mScaleY;

    // 定数 -----
    private static final int START_SEC = 5;
    private static final int ANIME_NUM = 2; //アニメーションフレーム数
    /**
     * animation() advances frames when its counter exceeds 8, so frames change every 9 ticks
     * (about 0.3 seconds).
     */
    private static final int ANIME_COUNT_SPD = 8;

    private static final long FPS = 30;
    /**
     * Period in microseconds, paired with TimeUnit.MICROSECONDS in surfaceCreated: 1,000,000 / 30
     * gives 33333 after integer division.
     */
    private static final long INTERVAL = 1000000 / FPS; // 33333

    // 文字系 -----
    private String mResultText;

    /**
     * Must be set before changeGameScene(SCENE_END), which reads it to choose the result text,
     * sound and point dialog.
     */
    int battleResult = DRAW; //0=DRAW,1=WIN,2=LOSE
    boolean endButtonFlag;
    /**
     * Checked each tick in SCENE_END while win points are enabled; as long as it stays false,
     * doUpdate keeps resending the result.
     */
    boolean resultOk;        //結果送信完了フラッグ
    boolean connectImgFlag;  //接続マーク表示フラッグ
    boolean skillBackFlag;
    boolean coopBackFlag;
    boolean cpuOnlyFlag; //CPUのみ
    int animeNum;  //2コマアニメーション番号
    int animeNum3;  //3コマアニメーション番号

    /**
     * Only affects the host: upDateBattle still runs, but stat growth and automatic commands are
     * skipped while this is true.
     */
    boolean stopBattle;  // バトルを停止させたい時用（自動停止したい時に使う）

    // Private変数 -----
    private ScheduledExecutorService mExecutor;

    private SurfaceHolder mSurfaceHolder;

    Resources resources;

    /**
     * Whole seconds since the countdown began. In this class only the host assigns it; doUpdate
     * compares it with START_SEC and doDraw shows the countdown from it.
     */
    long countTime;
    private long mCountStartTime;   //カウントダウン

    private int mAnimeCount; //アニメーションカウンター

    /**
     * Latest touch position, already converted to design coordinates.
     */
    private Point mTouchPoint = new Point(); //スマートフォンのタッチポジション取得
    /**
     * (0,0) means no gesture in progress. ACTION_DOWN records a start point only when it is
     * cleared, so a touch exactly at the origin is treated as unset.
     */
    private Point mTouchFirstPoint = new Point(); //タッチ開始位置

    int retryCount;    //リトライ回数

    /**
     * Guards game state between the executor thread (doUpdate) and the UI thread (onTouchEvent);
     * doDraw runs outside this lock.
     */
    private final Object mLock = new Object();

    BattleActivity activity;

    //メインループ
    private Runnable mMainLoop = new Runnable() {
        @Override
        public void run() {
            doUpdate();
            doDraw();
        }
    };

    /**
     * Registers the surface callback so surfaceCreated can start the loop. It then runs SCENE_INIT
     * setup at once, which creates the helpers, loads images and sends the first HTTP requests
     * before any surface exists.
     */
    public BattleView(BattleActivity battleActivity) {
        super(battleActivity);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        setClickable(true); //Viewのクリックを有効化

        activity = battleActivity;
        resources = battleActivity.getResources();

        // 1 is SCENE_INIT.
        changeGameScene(1);
    } //コンストラクタ

    //ゲーム画面変更
    public int getGameScene() {
        return mGameScene;
    }

    /**
     * Does the setup for nextScene first and stores it last, so the setup code still sees the
     * previous scene in mGameScene; the SCENE_END repeat guard depends on this order.
     */
    public void changeGameScene(int nextScene) {
        Log.v("テスト", "シーン変更=" + nextScene);

        // Helpers are created before anything that uses them. unit.init() must run before the
        // CPU-only count below, because that count reads unitData.
        if (nextScene == SCENE_INIT) {
            //==各クラス生成==
            cell = new GameCell(this);
            command = new GameCommand(this);
            damage = new GameDamage(this);
            effect = new GameEffect(this);
            itemBox = new GameItemBox(this);
            msgBox = new GameMsgBox(this);
            statusBar = new GameStatusBar(this);
            talk = new GameTalk(this);
            target = new GameTarget(this);
            unit = new GameUnit(this);

            //==通信・フレーム文字==
            libHTTP = new LibHTTP(this);
            libUDP = new LibUDP(this);
            mFrameText24 = new LibText(24);
            mFrameText24Red = new LibText(24);
            // The red variant is used only for the temporary message set by setHelpTextRed.
            mFrameText24Red.setTextColor(Color.rgb(255, 0, 0));
            mFrameText150 = new LibFrameText(150);

            // drawHelpText uses index 4 during sync, 3 while the player's unit is in state 2, 1
            // when the action gauge is full, and 2 otherwise.
            mHelpText = new String[5];
            if ("ja".equals(activity.lang)) {
                mHelpText[0] = "アイテムボックスは左へフリックすると閉じます";
                mHelpText[1] = "コマンドを選択して下さい";
                mHelpText[2] = "行動力が溜まったらコマンドを選択出来ます";
                mHelpText[3] = "行動待機中です";
                mHelpText[4] = "他のプレイヤーと接続しています";
            } else {
                mHelpText[0] = "Item box can be closed with the flick to the left";
                mHelpText[1] = "Select command";
                mHelpText[2] = "You can perform your action when your turn gauge is full.";
                mHelpText[3] = "Action, waiting";
                mHelpText[4] = "Connection with other player";
            }

            loadImg();

            //通信準備 -----
            libUDP.killUDP();

            //背景画像取得 -----
            libHTTP.getBackImg(); //HTTPから背景画像取得
            unit.init();

            //CPUのみ判定 -----
            int userNum = 0;
            for (DataUnit cData:unit.unitData) {
                if (cData.id > 0) {
                    userNum++;
                }
            }
            if (userNum == 1) {
                cpuOnlyFlag = true; //プレイヤーが自分のみなら
            } else {
                cpuOnlyFlag = false;
            }
        } else if (nextScene == SCENE_SYNC) {

            // Debug log of the four player slots after sorting.
            for (int i=0; i<4; i++) {
                Log.v("テスト", "ソートID="+unit.unitData[i].id);
            }

            activity.playBGM();

            // SYNC starts receiving UDP and announces this device; isSyncEnd then waits for every
            // other human's syncFlag.
            libUDP.copySocket();
            libUDP.ReceiveStart();
            libUDP.sendSync();
        } else if (nextScene == SCENE_DATA) {
            //接続終了
            if (unit.myIdx == unit.hostIdx) {
               unit.initCpuData(); //cpuのデータを調整する
            }
        } else if (nextScene == SCENE_COUNT) {
            unit.initActionVal(); //行動値初期化
            unit.loadPlayerImg();  //プレイヤー画像読み込み
            // Countdown start in whole epoch seconds; the host subtracts it each tick to get
            // countTime.
            mCountStartTime = System.currentTimeMillis() / 1000;
            target.init();
            itemBox.init();
            msgBox.state = 2;
        } else if (nextScene == SCENE_BATTLE) {
            if (msgBox.state == 1) {
                msgBox.state = 3; //操作方法を閉じる
            }
        } else if (nextScene == SCENE_END) {
            // Because mGameScene is stored only at the end of this method, repeated END requests
            // skip this block, so the sound, dialog and first result send happen once.
            if (mGameScene != SCENE_END) { //連打防止
                //アイテムボックスが開いていれば閉じる
                if (itemBox.state == 1) {
                    activity.playSE(9); //SE再生
                    itemBox.state = 3;
                }
                msgBox.state = 2;

                activity.setVolumeBGM(0.5f, 0.5f);

                //結果反映
                if (battleResult == DRAW) {
                    mResultText = "DRAW";

                    unit.myWinPoint = 3; //勝ち点は3固定
                    int itemPoint = itemBox.totalItem[unit.myIdx];
                    unit.myWinPoint += itemPoint;

                    String title = "";
                    String msg = "";
                    String btnText = "OK";
                    if ("ja".equals(activity.lang)) {
                        title = " 勝点獲得";
                        msg = "標準勝点 : 3\n";
                        msg += "アイテムポイント : " + itemPoint + "\n\n";
                        msg += "合計勝点 : " + unit.myWinPoint;
                    } else {
                        title = " Get win points";
                        msg = "Win points : 3\n";
                        msg += "Item points : " + itemPoint + "\n\n";
                        msg += "Total points : " + unit.myWinPoint;
                    }
                    activity.createDialog(title, msg, btnText);
                    // Lets doDraw show the end button and lets onTouchEvent accept taps on it.
                    endButtonFlag = true;

                } else if (battleResult == WIN) {
                    activity.playSE(7); //ゲーム勝利SE
                    mResultText = "WIN";

                    //新ポイントシステム
                    if (activity.winPointEnable == 1) {
                        showWinPoint();
                    } else {
                        endButtonFlag = true;
                    }
                } else if (battleResult == LOSE) {
                    activity.playSE(8); //ゲーム敗北SE
                    mResultText = "LOSE";

                    unit.myWinPoint = 3; //勝ち点は3固定
                    int itemPoint = itemBox.totalItem[unit.myIdx];
                    unit.myWinPoint += itemPoint;

                    String title = "";
                    String msg = "";
                    String btnText = "OK";
                    if ("ja".equals(activity.lang)) {
                        title = " 勝点獲得";
                        msg = "標準勝点 : 3\n";
                        msg += "アイテムポイント : " + itemPoint + "\n\n";
                        msg += "合計勝点 : " + unit.myWinPoint;
                    } else {
                        title = " Get win points";
                        msg = "Win points : 3\n";
                        msg += "Item points : " + itemPoint + "\n\n";
                        msg += "Total points : " + unit.myWinPoint;
                    }
                    activity.createDialog(title, msg, btnText);
                    endButtonFlag = true;

                }

                // Empties every unit's action gauge when the battle ends.
                for (DataUnit uObj : unit.unitData) {
                    uObj.actionVal = 0;
                }
                if (activity.winPointEnable == 1) {
                    // First send; doUpdate resends every 60 ticks until resultOk is set.
                    sendResult();   //勝ち負けの送信
                }
            }
        }
        Log.d("テスト", "シーン変更" + nextScene);

        // Stored after the setup above, which the END repeat guard relies on.
        mGameScene = nextScene;
    }

    //アップデート
    private void doUpdate() {
        // Every helper updates on every tick in every scene, all under mLock so touch handling
        // can't interleave. After that, the check for the current scene decides whether to move to
        // the next one.
        synchronized (mLock) {
            animation();
            cell.upDate();
            command.upDate();
            itemBox.upDate();
            msgBox.upDate();
            unit.upDate();
            damage.upDate();
            libUDP.upDate();

            if (mGameScene == SCENE_INIT) { //"初期化"
                if (isInitEnd()) {
                    changeGameScene(SCENE_SYNC);
                } //if
            } else if (mGameScene == SCENE_SYNC) { //"同期"
                if (isSyncEnd()) {
                    changeGameScene(SCENE_DATA);
                } //if
            } else if (mGameScene == SCENE_DATA) { //"初期データ送信"

                if (isDataEnd()) {
                    changeGameScene(SCENE_COUNT);
                } //if
            } else if (mGameScene == SCENE_COUNT) {
                long time;
                // Only the host derives the seconds, and it sends countTime only when the value
                // changes, so about once per second. For example, a start at 1000 s and a current
                // time of 1003 s gives 3.
                if (unit.myIdx == unit.hostIdx) { //ホストのみ担当
                    time = (System.currentTimeMillis() / 1000); //1秒単位に
                    time -= mCountStartTime; // カウント開始からの秒数
                    if (time != countTime) {
                        // 秒数送信
                        libUDP.sendCountTime(time);
                        countTime = time;
                    }
                }
                // カウント終了判定
                if (countTime > START_SEC) {
                    changeGameScene(SCENE_BATTLE);
                }
            } else if (mGameScene == SCENE_BATTLE) { //"戦闘時"
                // Battle progress, stat growth and CPU commands are run by the host alone; other
                // devices run only the shared helper updates above.
                if (unit.myIdx == unit.hostIdx) { //HOSTのみ担当

                    unit.upDateBattle();

                    if (!stopBattle) {
                        unit.statusValPlus();  //値変更
                        unit.autoCommand();
                    }
                }

            } else if (mGameScene == SCENE_END) { //"勝利画面"
                // Counts ticks in END. Every 60 ticks (about 2 seconds) the result is resent, and
                // after 210 ticks (about 7 seconds) the end button appears even if no reply came.
                if (activity.winPointEnable == 1) {
                    if (!resultOk) {
                        //勝ち点送信が終了するまで
                        retryCount++;
                        if (retryCount % 60 == 0) {    //2秒に一回
                            sendResult();
                        }
                        if (retryCount > 210) { //7秒たったら通信なかったことにする
                            endButtonFlag = true;
                        }
                    }
                }
            } //if
        }
    } //upDate

    //描画
    private void doDraw() {
        // Called right after doUpdate on the executor thread, without mLock.
        Canvas canvas = null;
        try {
            canvas = mSurfaceHolder.lockCanvas();

            // After this scaling, every draw call below uses design coordinates.
            canvas.scale(mScaleX, mScaleY);
            canvas.drawRGB(0, 0, 0);

            // Before COUNT, only the connection status text and the animated connecting image are
            // shown.
            if (mGameScene < SCENE_COUNT) {
                drawConnectText(canvas);

                canvas.drawBitmap(mConnectImg[mConnectImgNum], 40, 1250, null);
            } else {
                //背景
                if (skillBackFlag) { //スキル使用中の背景
                    canvas.drawBitmap(mEffSkillBackImg[mBackImgNum], mCoopBackImgSrc, mBackImgDst, null);
                } else if (coopBackFlag) { //協力スキル中の背景
                    canvas.drawBitmap(mEffCoopBackImg[mBackImgNum], mCoopBackImgSrc, mBackImgDst, null);
                } else {
                    canvas.drawBitmap(mBackImg, 0, 0, null);
                }

                //ヘルプテキスト
                drawHelpText(canvas);

                // Draw order sets the layering: later calls paint over earlier ones, so the item
                // box and message box end up on top of units, effects and damage numbers.
                cell.draw(canvas);
                unit.draw(canvas);
                target.draw(canvas);
                command.draw(canvas);

                talk.draw(canvas);

                //警告表示
                cell.drawWarinig(canvas);

                effect.draw(canvas);
                damage.draw(canvas);

                itemBox.draw(canvas);
                msgBox.draw(canvas);

                // The command timer is paused or resumed here on every drawn frame, following
                // connectImgFlag.
                if (connectImgFlag) { //接続中マーク表示中はコマンド時間を止める
                    canvas.drawBitmap(mConnectImg[mConnectImgNum], 40, 960, null);
                    command.stopCommandTime = true;
                } else {
                    command.stopCommandTime = false;
                } //if

                //============================
                //勝ち点表示
                //============================
                if (activity.winPointEnable == 1) {
                    // The banner stays fully opaque during COUNT and fades only once BATTLE
                    // starts. Digits are stored least significant first, so digit i is drawn 38 px
                    // further left of x = 542.
                    int ap = mWinAlphaPaint.getAlpha();
                    if (ap > 0) { //0の時は描画しない
                        if (mGameScene == SCENE_BATTLE) { //カウントダウンが終わったら
                            if (ap - 10 < 0) {
                                ap = 0;
                            } else {
                                ap -= 10;
                            }
                        }
                        mWinAlphaPaint.setAlpha(ap);
                        canvas.drawBitmap(mWinBackImg, 40, 10, mWinAlphaPaint);
                        canvas.drawBitmap(mWinMsgImg, 164, 55, mWinAlphaPaint);
                        canvas.drawBitmap(mWinPointImg, 591, 55, mWinAlphaPaint);
                        for (int i = 0; i < mWinNumImg.length; i++) {
                            canvas.drawBitmap(mWinNumImg[i],
                                    542 - (38 * i), 46, mWinAlphaPaint);
                        }
                    }
                }

                //======================================
                //カウント画像用
                //======================================
                if (mGameScene == SCENE_COUNT) {
                    // With START_SEC = 5, countTime 0 shows "5" and countTime 4 shows "1".
                    if (countTime < START_SEC) {
                        String text = String.valueOf(START_SEC-countTime);
                        mFrameText150.drawCenter(text, 420, 520, canvas);
                    } else {
                        mFrameText150.drawCenter("START!", 420, 520, canvas);
                    }
                }

                //======================================
                //勝ち表示
                //======================================
                if (mGameScene == SCENE_END) {
                    mFrameText150.drawCenter(mResultText, 420, 520, canvas);
                    // The button appears only after the result dialog path or the retry timeout
                    // sets endButtonFlag.
                    if (endButtonFlag) {
                        canvas.drawBitmap(mEndBtnImg, mBtnSrc, mBtnDst, null);
                    }
                }
            } //if

        } finally {
            // Unlocks only when a canvas was actually obtained.
            if (canvas != null) {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    } //doDraw

    // タッチイベント
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches before COUNT are ignored but still consumed. Coordinates are mapped into design
        // space; for example, x = 540 on a 1080-pixel-wide view becomes 420.
        if (mGameScene > SCENE_DATA) {
            mTouchPoint.x = (int)(event.getX() * DESIGN_SCREEN_WIDTH / getWidth());
            mTouchPoint.y = (int)(event.getY() * DESIGN_SCREEN_HEIGHT / getHeight());

            synchronized (mLock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the first DOWN point of the gesture so touchUp and touchMove can
                    // compare the start and current positions.
                    if (mTouchFirstPoint.x == 0 && mTouchFirstPoint.y == 0) { //0指定は強制クリア用
                        mTouchFirstPoint.set(mTouchPoint.x, mTouchPoint.y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // The message box gets the release first, and the other helpers see it only if
                    // the message box is closed (state 0) afterwards.
                    msgBox.touchUp(mTouchFirstPoint, mTouchPoint);
                    if (msgBox.state == 0) {

                        //エンドボタンのタッチ判定
                        if (endButtonFlag && mGameScene == SCENE_END &&
                                mButtonRect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) &&
                                mButtonRect.contains(mTouchPoint.x, mTouchPoint.y) ) {
                            activity.exitGame();
                            break;
                        }
                        cell.touchUp(mTouchFirstPoint, mTouchPoint);
                        target.touchUp(mTouchFirstPoint, mTouchPoint);
                        itemBox.touchUp(mTouchFirstPoint, mTouchPoint);
                        command.touchUp(mTouchFirstPoint, mTouchPoint);
                    }
                    // Clears the start point so the next ACTION_DOWN begins a new gesture.
                    mTouchFirstPoint.set(0, 0);
                    break;

                case MotionEvent.ACTION_MOVE:
                    //TouchPoint更新
                    msgBox.touchMove(mTouchFirstPoint, mTouchPoint);
                    if (msgBox.state == 0) {
                        itemBox.touchMove(mTouchFirstPoint, mTouchPoint);
                    }
                    break;
            }
            }
        }
        // Always returns true, so this view keeps getting the rest of each gesture.
        return true;
    }

    //タッチ判定リセット
    public void resetTouch() {
        // Clears the start point so the next ACTION_DOWN records a fresh one.
        mTouchFirstPoint.set(0,0);

    }

    //アニメーション関数
    public void animation() {
        //アニメーション関数
        mAnimeCount++;
        // Every 9th tick, all frame counters step and wrap: animeNum 0-1, animeNum3 0-2,
        // connecting image 0-3, effect background 0-4.
        if (mAnimeCount > ANIME_COUNT_SPD) { //アニメーションスピード
            mAnimeCount = 0;
            animeNum++;
            if (animeNum >= ANIME_NUM) {
                animeNum = 0;
            }
            animeNum3++;
            if (animeNum3 >= 3) {
                animeNum3 = 0;
            }

            mConnectImgNum ++;
            if (mConnectImgNum >= CONNECT_IMG_NUM) {
                mConnectImgNum = 0;
            }

            //エフェクトアニメーション用
            mBackImgNum++;
            if (mBackImgNum >= EFF_BACK_IMG_NUM) {
                mBackImgNum = 0;
            }
        }
    }

    //接続中テキスト
    private void drawConnectText(Canvas canvas) {
        Paint paint = mConnectTextPaint;

        boolean lang = "ja".equals(activity.lang);
        StringBuilder sb = new StringBuilder();
        if (lang) {
            sb.append("画像の読み込み:");
            if (mGameScene <= SCENE_INIT) {
                sb.append("通信中...");
            } else {
                sb.append("OK!");
            }
        } else {
            sb.append("Loading images:");
            if (mGameScene <= SCENE_INIT) {
                sb.append("connecting");
            } else {
                sb.append("OK!");
            }
        }
        float offsetX = 40;
        float offsetY = 730;
        canvas.drawText(sb.toString(), offsetX, offsetY, paint);
        if (mGameScene == SCENE_INIT) {
            return;
        }

        int myIdx = unit.myIdx;
        // Skips this player and any slot with id <= 0 (empty or CPU), so only other humans are
        // listed.
        for (int i = 0; i < 4; i++) {
            DataUnit uObj = unit.unitData[i];
            if (uObj.id <= 0 || i == myIdx) {
                continue;
            }

            sb.setLength(0);
            sb.append(uObj.name).append(":");
            if (lang) {
                if (uObj.id == 0) {
                    sb.append("通信切断");
                } else if (uObj.syncFlag) {
                    sb.append("OK!");
                } else {
                    sb.append("通信中...");
                }
            } else {
                if (uObj.id == 0) {
                    sb.append("disconnect");
                } else if (uObj.syncFlag) {
                    sb.append("OK!");
                } else {
                    sb.append("connecting");
                }
            }
            offsetY += 50;
            canvas.drawText(sb.toString(), offsetX, offsetY, paint);
        }
    }

    /**
     * Replaces the normal help line with this text in red for 90 drawn frames.
     */
    public void setHelpTextRed(String text){
        mHelpTextRed = text;
        redHelpTextCount = 90;
    }

    public void drawHelpText(Canvas canvas) {
        // During SYNC the connection message is shown. Otherwise, with the message box closed, the
        // red message comes first; after that a dead player gets nothing, and a living one gets
        // text chosen by unit state and action gauge.
        if (mGameScene == SCENE_SYNC) {
            mFrameText24.drawCenter(mHelpText[4], 420, 1075, canvas);
        } else {
            if (msgBox.state == 0) {    //ヘルプ文字表示
                if (redHelpTextCount > 0) {
                    redHelpTextCount--;
                    mFrameText24Red.drawCenter(mHelpTextRed, 420, 1075, canvas);
                }else{
                    if (!unit.unitData[unit.myIdx].deathFlag) {    //キャラ死亡中は文字を出さない
                        if (unit.unitData[unit.myIdx].state == 2) { //スキル中は行動待機
                            mFrameText24.drawCenter(mHelpText[3], 420, 1075, canvas);
                        } else {
                            // An action gauge of exactly 1000 means a command can be chosen.
                            if (unit.unitData[unit.myIdx].actionVal == 1000) { //行動OKの時はコマンドを選択してくださいの文字
                                mFrameText24.drawCenter(mHelpText[1], 420, 1075, canvas);
                            } else { //選択中以外は行動がたまったらコマンドが使えるよ文字
                                mFrameText24.drawCenter(mHelpText[2], 420, 1075, canvas);
                            }
                        }
                    }
                } //if
            }
        } //if
    } //drawHelpText

    //背景画像受け取り＆拡大
    public void setBgImg(Bitmap image) {
        // Keeps only the first image that arrives during INIT, scaled to 840x1050. Every incoming
        // bitmap is recycled here, so the caller must not use it afterwards.
        if (image != null && mGameScene == SCENE_INIT && mBackImg == null) {
            mBackImg = Bitmap.createScaledBitmap(
                    image,
                    (int) 840,
                    (int) BACK_IMG_HEIGHT,
                    true);
            image.recycle();
        } else if (image != null) {
            image.recycle();
        }
    }

    // Initデータ処理
    private boolean isInitEnd() {
        // Ready when each of the four player slots is empty or initialized, CPU slots 4-6 are
        // initialized, and the background has arrived. The retries run when mInitCount is a
        // multiple of 20, and the connectivity check when it is a multiple of 300; both fire on
        // the first call because the count starts at 0, and the count rises only while not ready.
        boolean ret = false;
        DataUnit[] uData = unit.unitData;
        int num = 0;

        for (int i = 0; i < 4; i++) {
            if (uData[i].id <= 0 || uData[i].initFlag) {
                num++;
            }
        }
        int num2 = 0;
        // Slots 4 to 6 are the fixed CPU slots, so unitData must have at least 7 entries.
        for (int i = 4; i < 7; i++) { //CPUの確認用
            if (uData[i].initFlag) {
                num2++;
            }
        }

        if (num == 4 && num2 == 3 && mBackImg != null) {
            // OK!
            ret = true;
        } else {
            if (mInitCount % 20 == 0) {
                if (mBackImg == null) {
                    libHTTP.getBackImg(); //HTTPから背景画像取得
                }
                if (num != 4) {
                    for (int i = 0; i < 4; i++) {
                        int id = unit.unitData[i].id;
                        if (id > 0) {
                            libHTTP.getUserStatus(id); //HTTPからステータス取得
                        }
                    }
                }
                if (num2 != 3) {
                    for (String url : activity.enemyImg) {
                        libHTTP.getEnemyImg(url);
                    }
                }
            }
            if (mInitCount % 300 == 0) {
                // 約10秒毎に接続確認
                if (!activity.isConnect()) {
                    String title = "";
                    String msg = "";
                    String btnText = "";
                    if ("ja".equals(activity.lang)) {
                        title = " 通信エラー";
                        msg = "通信出来ませんでした。\n通信状況を確認して下さい。";
                        btnText = "閉じる";
                    } else {
                        title = " Communication error";
                        msg = "I could not communicate.\nPlease check the communication status";
                        btnText = "close";
                    }
                    activity.createDialog(title, msg, btnText);
                }
            }
            mInitCount++;
        }
        return ret;
    }

    // syncデータ処理
    private boolean isSyncEnd() {
        // True when every other human slot (id > 0) has its syncFlag set; a game with only this
        // player passes at once.
        boolean ret = true;
        int myIdx = unit.myIdx;

        for (int i = 0; i < 4; i++) {
            DataUnit uObj = unit.unitData[i];

            if (uObj.idx != myIdx && uObj.id > 0) {
                if (!uObj.syncFlag) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    // 初期データ処理
    private boolean isDataEnd() {
        // Every slot among the first seven with a negative id (an enemy) must have its initFlag
        // set before the countdown.
        boolean ret = true;
        //CPUの同期チェック
        for (int i = 0; i < 7; i++) {
            DataUnit cpu = unit.unitData[i];
            if (cpu.id < 0) { //敵
                if (!cpu.initFlag) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }


    //======================================
    // 結果を送信
    //======================================
    private void sendResult() {
        // Maps the result to its wire code. Each field is masked to non-negative, XORed with a
        // fixed key, written as hex, and placed in numbered "NN:" fields joined by "_" in a GET
        // request.
        int reslt = 0;
        if (battleResult==WIN) {
            reslt = 1;
        } else if (battleResult==LOSE) {
            reslt = 2;
        } else if (battleResult==DRAW) {
            reslt = 3;
        }
        // Masking with 0x7fffffff clears the sign bit; for example, -1 becomes 0x7fffffff.
        int c_r = 6 & 0x7fffffff; //固定値
        int c_id = unit.myResultId & 0x7fffffff; //クライアントID
        int i_id = activity.userId[0] & 0x7fffffff; //ユーザーID
        int r_id = reslt & 0x7fffffff; //リザルト情報
        int winPt = unit.myWinPoint & 0x7fffffff; //勝ち点送信
        int ver = activity.getVersionNum() & 0x7fffffff; //バージョン番号
        int b_o = 1 & 0x7fffffff; //固定値
        int b_i = activity.bossNum & 0x7fffffff; //ボス番号

        // 各値をキーでXORして送信
        int key = 912345678;
        c_r = c_r ^ key;
        c_id = c_id ^ key;
        i_id = i_id ^ key;
        r_id = r_id ^ key;
        winPt = winPt ^ key;
        ver = ver ^ key;
        b_o = b_o ^ key;
        b_i = b_i ^ key;

        // Integer.toHexString gives unpadded lowercase hex, so the field lengths vary.
        String c_ri = Integer.toHexString(c_r);
        String c_idi = Integer.toHexString(c_id);
        String i_idi = Integer.toHexString(i_id);
        String r_idi = Integer.toHexString(r_id);
        String winPti = Integer.toHexString(winPt);
        String veri = Integer.toHexString(ver);
        String b_oi = Integer.toHexString(b_o);
        String b_ii = Integer.toHexString(b_i);

        String param = "01:" + c_ri + "_02:" + c_idi + "_03:" + i_idi + "_04:" + r_idi + "_05:" + winPti + "_06:" + veri + "_07:" + b_oi + "_08:" + b_ii;
        String url = "http://game-server.example/api/vs_result_boss.php?param=" + param;

        libHTTP.getStringData(url);
    } //sendResut

    //新勝ち点システム処理
    public void showWinPoint() {
        // The base is myWinPoint on entry. Each MVP category this player leads (last kill, damage,
        // support) adds ceil(10% of base), the item category adds ceil(itemPoint% of base plus
        // items), and all four alive adds ceil(20% of base). For example, base 50, 4 items,
        // leading damage and items, all alive: 5 + ceil(2.16) = 3, plus 10, for a total of 50 + 4
        // + 8 + 10 = 72.
        String title = " ☆★☆  MVP  ☆★☆";
        String killStr = "最終討伐 : ";
        String damageStr = "ダメージ : ";
        String supportStr = "サポート : ";
        String itemStr = "アイテム : ";
        if (!"ja".equals(activity.lang)) {
            killStr = "Last kill : ";
            damageStr = "Damage : ";
            supportStr = "Support : ";
            itemStr = "Item : ";
        }

        //ポイント加算
        int point = unit.myWinPoint;
        int winPoint = 0;
        int alivePoint = 0;   //全員生存ボーナス
        int itemPoint = 0;
        boolean cond = false;

        //アイテム
        itemPoint = itemBox.totalItem[unit.myIdx];

        // 最後に敵を倒したプレイヤー(死んでいなければ）
        int[] heroIdx = unit.saveUserIdx;
        for (int i = 0 ; i < heroIdx.length; i++) {
            if (!unit.unitData[heroIdx[i]].deathFlag) {
                if (cond) {
                    killStr += ", ";
                }
                killStr += unit.unitData[heroIdx[i]].name;
                cond = true;
                if (heroIdx[i] == unit.myIdx) {
                    //基礎ポイントに対しての10％
                    float per = (float)0.1;
                    float x = per * (float)point;
                    int ipx = (int) Math.ceil(x);
                    winPoint += ipx;
                }
            }
        }

        // それ以外の項目は生き残っているもの全て
        //ダメージ
        cond = false;
        int maxDamage = 0;
        // Finds the highest damage among living players. Every living player who ties it is named;
        // if all living totals are 0, every living player matches.
        for (int i = 0; i < 4; i++) {
            if (!unit.unitData[i].deathFlag) {
                int dama = damage.totalDamage[i];
                if (maxDamage < dama) {
                    maxDamage = dama;
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            if (!unit.unitData[i].deathFlag) {
                int dama = damage.totalDamage[i];
                if (maxDamage == dama) {
                    if (cond) {
                        damageStr += ", ";
                    }
                    damageStr += unit.unitData[i].name;
                    cond = true;
                    if (i == unit.myIdx) {
                        float per = 0.1f;
                        float x = per * (float)point;
                        int ipx = (int) Math.ceil(x);
                        winPoint += ipx;
                    }
                }
            }
        }

        //サポート判定
        cond = false;
        int best = 0;
        for (int i = 0; i < 4; i++) {
            if (!unit.unitData[i].deathFlag) {
                int sdamage = unit.totalSupport[i];
                if (best < sdamage) {
                    best = sdamage;
                }
            }
        }
        // When no living player has support above 0, the line reads "none" and nobody gets this
        // bonus.
        if (best == 0) { //該当者がいない場合
            if (activity.lang.equals("ja")){
                supportStr += "該当者なし";
            }else{
                supportStr += "is not";
            }
        } else {
            for (int i = 0; i < 4; i++) {
                if (!unit.unitData[i].deathFlag) {
                    int sdamage = unit.totalSupport[i];
                    if (best == sdamage) {
                        if (cond) {
                            supportStr += ", ";
                        }
                        supportStr += unit.unitData[i].name;
                        cond = true;
                        if (i == unit.myIdx) {
                            float per = 0.1f;
                            float x = per * (float)point;
                            int ipx = (int) Math.ceil(x);
                            winPoint += ipx;
                        }
                    }
                }
            }
        }

        //アイテムポイント判定
        cond = false;
        best = 0;
        for (int i = 0; i < 4; i++) {
            if (!unit.unitData[i].deathFlag) {
                int iPoint = itemBox.totalItem[i];
                if (best < iPoint) {
                    best = iPoint;
                }
            }
        }
        if (best == 0) {
            if (activity.lang.equals("ja")){
                itemStr += "該当者なし";
            }else{
                itemStr += "is not";
            }
        } else {
            for (int i = 0; i < 4; i++) {
                if (!unit.unitData[i].deathFlag) {
                    int iPoint = itemBox.totalItem[i];
                    if (best == iPoint) {
                        if (cond) {
                            itemStr += ", ";
                        }
                        itemStr += unit.unitData[i].name;
                        cond = true;
                        if (i == unit.myIdx) {
                            float iper = itemPoint;
                            float per = iper / 100.0f;
                            // Gives itemPoint percent of the base plus items; for example, 4 items
                            // on base 50 gives ceil(0.04 * 54) = 3.
                            float x = per * ((float)point + (float)itemPoint);  //基礎とアイテムの合計のアイテムポイント％分
                            int ipx = (int) Math.ceil(x);
                            winPoint += ipx;
                        }
                    }
                }
            }
        }

        String msg1 = killStr + "\n\n" + damageStr + "\n\n" + supportStr + "\n\n" + itemStr;

        //全員生存ボーナス
        boolean anyDeath = false;
        // A death in any of the four player slots cancels the all-alive bonus for everyone.
        for (int i = 0; i < 4; i++) {
            if (unit.unitData[i].deathFlag) {
                anyDeath = true;
            }
        }
        if (!anyDeath) { //死人がいない
            float haba = 0.2f;
            float x = haba * (float)point;
            int ipx = (int) Math.ceil(x);
            alivePoint += ipx;
        }

        //自分が死亡している場合
        DataUnit myData = unit.unitData[unit.myIdx];
        // A dead player drops to a base of 10 with no MVP or survival bonus, but keeps the item
        // points.
        if (myData.deathFlag) {
            point = 10;
            winPoint = 0;
            alivePoint = 0;
        }

        String str1 = "標準勝点 : ";
        String str2 = "アイテムpt : ";
        String str3 = "MVP : ";
        String str4 = "全員生存 : ";
        String str5 = "合計勝点 : ";
        if (!"ja".equals(activity.lang)) {
            str1 = "Win points : ";
            str2 = "Item points : ";
            str3 = "MVP : ";
            str4 = "All alive : ";
            str5 = "Total points : ";
        }

        str1 += point;
        str2 += itemPoint;
        str3 += winPoint;
        str4 += alivePoint;
        str5 += (point + itemPoint + winPoint + alivePoint);

        String msg2 = "\n\n────────────────\n\n" + str1 + "\n" + str2 + "\n" + str3 + "\n" + str4 + "\n\n" + str5;

        //勝ち点ここで保存
        unit.myWinPoint = point + itemPoint + winPoint + alivePoint;

        //表示

        String msg = msg1 + msg2;
        String btnText = "OK";
        activity.createDialog(title, msg, btnText);

    } //showWinPoint

    //画像読み込み
    public void loadImg() {
        // Looks up each effect frame by resource name with suffixes 0 to 4 ("back_eff" and
        // "back2_eff").
        for (int i = 0; i < EFF_BACK_IMG_NUM; i++) {
            int btPhotoId = resources.getIdentifier(
                    "back_eff"+i,
                    "drawable",
                    activity.getPackageName());
            mEffSkillBackImg[i] = BitmapFactory.decodeResource(resources, btPhotoId);

            btPhotoId = resources.getIdentifier(
                    "back2_eff"+i,
                    "drawable",
                    activity.getPackageName());
            mEffCoopBackImg[i] = BitmapFactory.decodeResource(resources, btPhotoId);
        }

        // Source area shared by both effect background sets, and the 840x1050 area they are
        // stretched into.
        mCoopBackImgSrc = new Rect(0,0, 640,480); //協力スキル背景画像
        mBackImgDst = new Rect(0,0, (int)DESIGN_SCREEN_WIDTH,BACK_IMG_HEIGHT);

        Bitmap srcBmp = null;
        //接続中画像
        for (int i = 0; i < CONNECT_IMG_NUM; i++) {
            int BPhotoId = resources.getIdentifier(
                    "connecting"+i,
                    "drawable",
                    activity.getPackageName());

            srcBmp = BitmapFactory.decodeResource(resources, BPhotoId);
            // Scales each connecting frame to 450x72 and recycles the decoded original.
            mConnectImg[i] = Bitmap.createScaledBitmap(
                    srcBmp,
                    CONNECT_IMG_WIDTH,
                    CONNECT_IMG_HEIGHT,
                    true);

            srcBmp.recycle();
        }

        //EndButton画像
        if (!activity.lang.equals("ja")) {
            mEndBtnImg = BitmapFactory.decodeResource(resources, R.drawable.end_button_en);
        }else{
            mEndBtnImg = BitmapFactory.decodeResource(resources, R.drawable.end_button_ja);
        }

        // Places the end button at (277, 650) in design space; with its 287 px width it spans x
        // 277 to 564, centered on 840.
        int bx = 277;
        int by = 650;
        mButtonRect = new Rect(bx,by,bx + END_IMG_WIDTH,by + END_IMG_HEIGHT);

        mBtnDst = new RectF(bx,by,bx + END_IMG_WIDTH,by + END_IMG_HEIGHT);


        //---------------------------
        //勝ち点表示
        //---------------------------

        //背景
        srcBmp = BitmapFactory.decodeResource(resources, R.drawable.point_back);
        mWinBackImg = Bitmap.createScaledBitmap(srcBmp,
                760 , 120, true);
        srcBmp.recycle();

        //メッセージ
        if (activity.lang.equals("ja")) {
            srcBmp = BitmapFactory.decodeResource(resources, R.drawable.point_text0);
        }else {
            srcBmp = BitmapFactory.decodeResource(resources, R.drawable.point_text0_en);
        }
        mWinMsgImg = Bitmap.createScaledBitmap(srcBmp,
                293 , 30, true);
        srcBmp.recycle();

        //「ポイント」
        if (activity.lang.equals("ja")) {
            srcBmp = BitmapFactory.decodeResource(resources, R.drawable.point_text1);
            mWinPointImg = Bitmap.createScaledBitmap(srcBmp,
                    52, 30, true);
        }else{
            srcBmp = BitmapFactory.decodeResource(resources, R.drawable.point_text1_en);
            mWinPointImg = Bitmap.createScaledBitmap(srcBmp,
                    108, 30, true);
        }
        srcBmp.recycle();

        //ポイント数値（下の桁から）
        String tempPoint = String.valueOf(activity.winPoint);
        int st = tempPoint.length();
        mWinNumImg = new Bitmap[st];
        for (int i = 0; i < st; i++) {
            int pos = Integer.parseInt(tempPoint.substring(st - i-1, st - i));
            int BPhotoId = resources.getIdentifier("s" + pos, "drawable", activity.getPackageName());
            srcBmp = BitmapFactory.decodeResource(resources, BPhotoId);
            mWinNumImg[i] = Bitmap.createScaledBitmap(srcBmp,
                    40, 48, true);
            srcBmp.recycle();

        }

        //---------------------------
        //Paint準備
        //---------------------------
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // White, bold, 36 px anti-aliased text used by drawConnectText.
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(36);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        mConnectTextPaint = paint;
    } //loadImg

    // 以下コールバック関数

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Scale is computed once here from the view size; surfaceChanged does nothing, so it is
        // not recomputed.
        mScaleX = getWidth() / DESIGN_SCREEN_WIDTH;
        mScaleY = getHeight() / DESIGN_SCREEN_HEIGHT;

        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // Starts the loop immediately with a fixed-rate period of INTERVAL microseconds.
        mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
    } // surfaceCreated

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    } //surfaceChanged

    // Surfaceが消えた時に呼ばれる
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Interrupts the loop and waits with no time limit for the current tick to finish, so no
        // frame can run while resources are freed below.
        mExecutor.shutdownNow();
        try {
            mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // nop
        }

        // Resources are released only when releaseFlag was set beforehand; otherwise the loop
        // simply stops.
        if (releaseFlag){
            release();
            //==各クラス解放==
            cell.release();
            cell = null;
            command.release();
            command = null;
            damage= null;
            effect.release();
            effect = null;
            itemBox.release();
            itemBox = null;
            msgBox.release();
            msgBox = null;
            statusBar.release();
            statusBar = null;
            talk.release();
            talk = null;
            target.release();
            target = null;
            unit.release();
            unit = null;
        }
    } // surfaceDestroyed

    // リソース解放
    public void release() {
        // Recycles every bitmap this view owns and nulls the references; the null checks keep a
        // second call from touching a recycled bitmap.
        if (mBackImg != null) {
            mBackImg.recycle();
            mBackImg = null;
        }

        if (mEndBtnImg != null) {
            mEndBtnImg.recycle();
            mEndBtnImg = null;
        }

        for (int i = 0; i < EFF_BACK_IMG_NUM; i++) {
            if (mEffSkillBackImg[i] != null) {
                mEffSkillBackImg[i].recycle();
                mEffSkillBackImg[i] = null;
            }
            if (mEffCoopBackImg[i] != null) {
                mEffCoopBackImg[i].recycle();
                mEffCoopBackImg[i] = null;
            }
        }

        // Unlike the effect arrays, the array reference itself is cleared, so loadImg must run
        // again before the connection screen can be drawn.
        if (mConnectImg != null) {
            for (Bitmap img : mConnectImg) {
                if (img != null) {
                    img.recycle();
                }
            }
            mConnectImg = null;
        }


        if (mWinBackImg != null) {
            mWinBackImg.recycle();
            mWinBackImg = null;
        }
        if (mWinMsgImg != null) {
            mWinMsgImg.recycle();
            mWinMsgImg = null;
        }
        if (mWinPointImg != null) {
            mWinPointImg.recycle();
            mWinPointImg = null;
        }
        if (mWinNumImg != null) {
            for (int i = 0; i < mWinNumImg.length; i++) {
                if (mWinNumImg[i] != null) {
                    mWinNumImg[i].recycle();
                    mWinNumImg[i] = null;
                }
            }
        }
    } // release

} // BattleView
