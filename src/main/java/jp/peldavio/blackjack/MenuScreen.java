/*
 * Runs a single-player blackjack table on a SurfaceView: surfaceCreated loads and scales every
 * image, then starts a thread whose run loop advances coin and card animations, steps the round
 * and redraws each frame. A round moves through menuState: betting, where coins are tapped onto
 * the pile; SET_CARD_STATE, where two cards each are dealt on a frame timetable; GAME_STATE, where
 * gameState 0 waits for a command, 1 deals to the player, and 2 and 3 play the dealer up to 17;
 * and RESULT_STATE, which pays out and then lets the decide button call InitData for a new round.
 * Touches and dialogs arrive on the UI thread and change the same plain fields the game thread
 * reads, and only mGameRunning is volatile. Card values, totals and blackjack tests come from
 * mCard, while coin counts go to the server through sendGameData, whose replies in onHTTPResult
 * overwrite posseCoin and clear connectPHPFlag, the gate for the next request.
 */
package jp.peldavio.blackjack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * Runnable supplies the game-loop body for mGameThread, SurfaceHolder.Callback ties setup and
 * teardown to the surface's lifetime, and HTTPResultHandler is how HTTPLib hands server replies
 * back through onHTTPResult.
 */
public class MenuScreen extends SurfaceView implements Runnable ,SurfaceHolder.Callback, HTTPLib.HTTPResultHandler  {
	
    /**
     * baseUrl is the root that LoadJsonAsync extends to fetch the localized help text.
     */
    final static String baseUrl = "http://game-server.example/app/";
    final static String resultUrl = baseUrl + "game/result.php?game_id=21";
    final static String ruleUrl = baseUrl + "game/help.php?game_id=21";
	final static String args = "?game_id=21";
	final static int mOS_info = (int) 0;
	final static int mVer_info = (int) 2;
	//PHPへのURL
	final static String INIT_URI = "http://game-server.example/api/b_open.php";
	/**
	 * START_URI is chosen by sendGameData while menuState is SET_CARD_STATE (the opening bet),
	 * START2_URI for later stake increases during play, and RESULT_URI when menuState is
	 * RESULT_STATE (settlement or fold); onHTTPResult tells the replies apart by searching the
	 * request URI for these strings.
	 */
	final static String START_URI = "http://game-server.example/api/b_start.php";
	final static String START2_URI = "http://game-server.example/api/b_start2.php";
	final static String RESULT_URI = "http://game-server.example/api/b_end.php";

	BlackJackActivity 	mActivity;
	SurfaceHolder		mHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed on the UI thread; volatile so the game
	 * thread's while loop sees the change and leaves after its current frame.
	 */
	volatile boolean	mGameRunning;
	Thread	mGameThread;
	GameScreen	mGameScreen;
	Bitmap	mBodyImage;
	
	//ダイアログ用
	static final int DIALOG_YES = 1;
	static final int DIALOG_NO = 2;
    private Bitmap		mDialogBack;
    private Bitmap 		mDialogYes;
    private Bitmap		mDialogNo;

	Paint				mFPSPaint;
	String				mFPSLabel;
	/**
	 * Timestamp reset at the top of every loop iteration and again inside onFPSCountUpdate, so
	 * each FPS reading covers a single frame.
	 */
	long				mPrevFPSCountNS;
	
	//画面のサイズ
	int					mScreenWidth;
	int 				mScreenHeight;
    //画像の拡縮サイズ
	float 				mScaleWidth;
	float 				mScaleHeight;
	
    //通信用
	private HTTPLib		mHTTPLib;
    /**
     * Written on the AsyncTask's background thread and parsed on the UI thread in onPostExecute,
     * which fills helpText.
     */
    String jsonData;
    String helpText = "";
	/**
	 * Callers set this to true right after each sendGameData; the success paths in onHTTPResult
	 * clear it. While it is true, sendGameData refuses to send, a fold is ignored and the result
	 * screen keeps the decide button hidden.
	 */
	boolean connectPHPFlag;//通信中はtrue
	/**
	 * Set when the server reports a type-2 error during play, so the message dialog's close button
	 * leaves the game running instead of finishing the activity.
	 */
	boolean errorFlag;//エラーが発生した場合にtrueになる

    Card mCard;
    /**
     * Round identifier; only its low 16 bits travel in param2 of every request, and sendGameData
     * replaces a value of 0 before sending.
     */
    private int mGameID;
    int mPlayerID;
    
    boolean firstBGMFlag;
    
    float DIALOG_BUTTON_Y;//ダイアログの決定、キャンセルボタンの高さ
    float DIALOG_BUTTON_X;//ダイアログの決定、キャンセルボタンの幅
	/**
	 * Index 0 is the dialog's centre point, 1 the top-left of the yes button and 2 the top-left of
	 * the no button; onTouchDialog tests indices 1 and 2.
	 */
	float[] dialogPosX = new float[3];
	float[] dialogPosY = new float[3];
    
    /**
     * Coins moved onto the main and split bet piles; together with insuranceCoin it is the stake
     * that payouts are computed from.
     */
    int betCoin;//ベット中のコインの枚数
    int posseCoin;//所持中のコインの枚数
    int insuranceCoin;//インシュアランスに使うコイン
    int getCoin;//ゲーム獲得コイン
    /**
     * One of FIRST_STATE, SET_CARD_STATE, GAME_STATE or RESULT_STATE; it chooses what run does
     * each frame and which URI sendGameData targets.
     */
    int menuState;//タイトルやベット等の状態
    /**
     * Frame counter for timed steps; each state that uses it resets it to 0 on entry, so it counts
     * frames since that step began.
     */
    int processCount;//状態のカウンター
    int shineCoinCount;//光コインの点滅用
    int shineButtonCount;//決定ボタンの光点滅用
    /**
     * Index of the player hand being dealt to, 0 for the main hand and 1 for the split hand;
     * ProcessGame wraps it back to 0 when it reaches 2.
     */
    int taskNum;
    int dealersCardNum;
    /**
     * Sub-state inside GAME_STATE, written as literals: 0 waits for a command, 1 deals one card to
     * hand taskNum, 2 is the dealer's decision step and 3 animates a dealer draw.
     */
    int gameState;//ゲーム中の状態
    boolean dispDialogFlag;//ダイアログ表示中の場合true
    boolean dispMainTextFlag;//メインテキストを表示する場合true
    boolean insuranceFlag;//インシュアランス中の場合はtrue
    boolean firstTurnFlag;//ゲーム中の最初の自分のターンの場合はtrue
    boolean firstDealersTurnFlag;//相手のターンの時の最初のカードのみtrue
    boolean spritFlag;//スプリット中の場合はtrue
    boolean canSpritFlag;//スプリットが可能な場合true
    boolean evenMoneyFlag;//イーブンマネー中の場合はtrue
    /**
     * Once set, the next finished player card sends play straight to the dealer even when the
     * total is under 21; double down always sets it, and split sets it when mCard.CheckAPairFlag
     * holds.
     */
    boolean dealersTurnFlag;//相手の行動が必要な場合はtrue
    /**
     * Largest number of coins one bet may hold, read from the server reply; onTouchCoint ignores
     * coin taps while it is 0, and -1 marks a reply that lacked it.
     */
    int MAX_BET;
    String mainText;

    //決定、ヘルプ、おわる、フォールドボタン
	final int MAX_BUTTON = 4;
	final int DECIDE_BUTTON = 0;
	final int RULE_BUTTON = 1;
	final int GAMEOVER_BUTTON = 2;
	final int FOLD_BUTTON = 3;
	Bitmap[] buttonImg = new Bitmap[MAX_BUTTON];//　ボタン画像
    Bitmap shineButtonImg;//　決定ボタン画像
	PointF[] buttonPos = new PointF[MAX_BUTTON];//　ボタン座標
	boolean[] dispButtonFlag = new boolean[MAX_BUTTON];//　ボタン表示フラグ
	PointF buttonSize;//　ボタン画像サイズ
	
    //ヒット、スタンド、ダブル、スプリット、インシュランス、イーブンマネー
	final int MAX_COMMAND = 6;
	final int HIT_COMMAND = 0;
	final int STAY_COMMAND = 1;
	final int DOUBLE_DOWN_COMMAND = 2;
	final int SPRIT_COMMAND = 3;
	final int INSURANCE_COMMAND = 4;
	final int EVEN_MONEY_COMMAND = 5;
	Bitmap[] commandImg = new Bitmap[MAX_COMMAND];//コマンド画像
	Bitmap blackCommandImg;//コマンドの選択表示
	/**
	 * Centre points of the command images, set every frame by SetCommandPos; drawing and
	 * hit-testing both offset by half of commandSize.
	 */
	PointF[][] commandPos = new PointF[2][MAX_COMMAND];//コマンド座標
	boolean[][] dispCommandFlag = new boolean[2][MAX_COMMAND];//コマンド表示フラグ
	boolean[][] pushCommandFlag = new boolean[2][MAX_COMMAND];//コマンド選択フラグ
	PointF commandSize;//コマンド画像サイズ

    //カード
	final int MAX_CARD = 52;
	/**
	 * Card slots per hand; slot i of a hand is laid out i half-widths (quarter-widths after a
	 * split) to the right of that hand's base position.
	 */
	final int MAX_HAND = 10;
    Bitmap cardDeckImg;//カード画像
    /**
     * Base position of the first card in each hand; index 1 is the split hand, placed to the left
     * of the main hand.
     */
    PointF[] PLAYER_CARD_POS = new PointF[2];//プレイヤーカード座標
    PointF DEALERS_CARD_POS;//相手カードの座標
    PointF FIRST_CARD_POS;//カードを出す最初の座標
    Bitmap[][] playerCardImg = new Bitmap[2][MAX_HAND];//プレイヤーカード画像
    Bitmap[] dealersCardImg = new Bitmap[MAX_HAND];//相手カード画像
	PointF[][] playerCardPos = new PointF[2][MAX_HAND];//プレイヤーカード座標
	PointF[] dealersCardPos = new PointF[MAX_HAND];//相手カード座標
	PointF[][] playerMoveCardSpeed = new PointF[2][MAX_HAND];//プレイヤーカード移動速度
	PointF[] dealersMoveCardSpeed = new PointF[MAX_HAND];//相手カード移動速度
	int[] playerCardNum = new int[2];//プレイヤーカード枚数
    PointF cardSize;//カード画像サイズ

	//コイン
	final int MAX_COIN = 20;
    Bitmap coinImg;//コイン画像
    Bitmap shineCoinImg;//光コイン画像
	/**
	 * Row 0 is the player's stack at the bottom left; row 1 is a second, always-visible stack near
	 * the top left that SetResultCoinMoveSpeed sends out as extra winnings beyond the returned
	 * stake.
	 */
	PointF[] FIRST_COIN_POS = new PointF[2];//最初のコインの座標
	/**
	 * Index 0 is the main bet pile right of centre and index 1 the split hand's pile to its left.
	 */
	PointF[] BET_COIN_POS = new PointF[2];//賭けコインの集める座標
	PointF[][] coinPos = new PointF[2][MAX_COIN];//コインの座標
	PointF[][] moveCoinSpeed = new PointF[2][MAX_COIN];//コイン移動スピード
	boolean[][] dispCoinFlag = new boolean[2][MAX_COIN];//コイン表示フラグ
	/**
	 * Only row 0 coins get the pulsing highlight; the flags mark which stack coins may still be
	 * bet.
	 */
	boolean[] shineCoinFlag = new boolean[MAX_COIN];//光コイン表示フラグ
	PointF coinSize;//コイン画像サイズ
	/**
	 * Coins held when the round began; onTouchCoint uses it to find the top coin index and to know
	 * when the last bet coin has come back.
	 */
	int firstPosseCoin;//ゲーム序盤の所持枚数
	/**
	 * Total stake already reported to the server; later sends report only the increase, betCoin +
	 * insuranceCoin - firstBetCoin.
	 */
	int firstBetCoin;//ゲーム序盤の賭け金

	String dialogTitleText = "フォールド確認";
    String dialogText = "";
    String dialogText2 = "";
    
    //ゲーム状態フラグ
    final int FIRST_STATE = 0;
    final int SET_CARD_STATE = 1;
    final int GAME_STATE = 2;
    final int RESULT_STATE = 3;

    //ゲーム処理用
	final int PLAYER_TURN = 0;
	final int SET_PLAYER_CARD_TURN = 1;
	final int DEALERS_TURN = 2;
	final int SET_DEALERS_CARD_TURN = 3;

	//勝敗チェック
	final int WIN = 0;
	final int LOSE = 1;
	final int DRAW = 2;
	int[] gameResult = new int[2];
	String[] resultText = new String[2];

	/**
	 * Per hand, true once that hand has stood or reached 21 or more during a split; when both are
	 * true ProcessGame moves to the dealer.
	 */
	boolean[] turnEndFlag = new boolean[2];
	/**
	 * Counts how many settlement requests sendGameData has sent.
	 */
	int resultCount;

    Handler mHandler;
    
	/**
	 * Only objects that do not depend on the screen size are built here; all sizing and image
	 * loading waits for surfaceCreated, where getWidth and getHeight give the surface size.
	 */
	public MenuScreen(BlackJackActivity activity) {
		super(activity);
		
		mActivity = activity;
		// The Card instance receives this view and is the source of every card value, total and
		// blackjack or split check used below.
		mCard = new Card(this);

		mHandler = new Handler();

		// Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed, which drive
		// setup and the game thread's lifetime.
		getHolder().addCallback(this);
	}
	
	/**
	 * Order matters here: the scale factors must exist before any ScaleBMP call, and the FirstInit
	 * methods must allocate the PointF objects that InitData's Init methods later update in place.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		// Width and height are taken once; surfaceChanged does nothing, so a later size change
		// keeps the positions and images computed now.
		mScreenWidth = getWidth();
		mScreenHeight = getHeight();

		//実数表記用のX,Y座標補正
		mScaleWidth = mScreenWidth / 1025.0f;
		mScaleHeight = mScreenHeight / 640.0f;

		// The background is stretched to the exact screen size, so its aspect ratio follows the
		// screen rather than the source image.
		Bitmap bmp;
		//背景画像の読み込み
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.back_ground);
		//背景画像を画面サイズに合わせて拡縮
		mBodyImage = Bitmap.createScaledBitmap(bmp, mScreenWidth,mScreenHeight, true);

        //初期化
        FirstInitCoin();
        // FirstInitCoin runs before the server reply, while posseCoin is still 0, so every stack
        // coin starts hidden.
        FirstInitButton();
        FirstInitCard();
        FirstInitCommand();

        //ダイアログ読み込み
        InitDialog();

		// Paint for an FPS label; mFPSLabel is filled by onFPSCountUpdate.
		mFPSPaint = new Paint();
		mFPSPaint.setStyle(Paint.Style.FILL);
		mFPSPaint.setARGB(255, 128, 128, 128);
		mFPSPaint.setTextSize(24);

		// One frame is drawn right away so the surface shows the table before the loop starts
		// drawing.
		Canvas gameCanvas = holder.lockCanvas();
		gameDraw(gameCanvas);
		holder.unlockCanvasAndPost(gameCanvas);

		// The flags are set before start so the new thread's first iteration sees a running game
		// and starts the background music once.
		mGameRunning = true;
		firstBGMFlag = true;
		connectPHPFlag = false;
		mGameThread = new Thread(this);
		mGameThread.start();

        // Starts the help-text fetch in the background; it completes independently of the game
        // loop.
        LoadJSON();
		// InitData resets the round and makes row 1 of the coins visible; loadInitParam then asks
		// the server for the player's coins, which arrive later in onInitParamLoaded.
		InitData();
        mCard.InitCard();
		loadInitParam();

        resultCount = 0;
	}

    /**
     * A null input returns null; otherwise each dimension is multiplied by its factor and
     * truncated, so a 200 x 80 image at 0.5 becomes 100 x 40. Coins and cards pass mScaleWidth
     * twice to keep their aspect ratio, while buttons use both factors.
     */
    public Bitmap ScaleBMP(Bitmap bmp, float sx, float sy) {
        if (bmp == null) return null;
        return Bitmap.createScaledBitmap(bmp,
                                         (int) (bmp.getWidth() * sx),
                                         (int) (bmp.getHeight() * sy), true);
    }

	/**
	 * Allocates the coin PointF objects once; later rounds reuse them through InitCoin.
	 */
	private void FirstInitCoin() {
		Bitmap bmp;

        //コイン画像読み込み
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.poker_coin);
        // Both the plain and the highlight coin image use the same size so the highlight can be
        // drawn over a coin at the same position.
        coinImg = ScaleBMP(bmp, mScaleWidth, mScaleWidth);

        //光コイン画像読み込み
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.shine_coin);
        shineCoinImg = ScaleBMP(bmp, mScaleWidth, mScaleWidth);
        
        //最初のコイン座標と賭けコイン座標設定
        for (int i = 0; i < 2; i++) {
        	// Both rows start at the bottom-left base here; InitCoin later moves row 1 and the
        	// split pile.
        	FIRST_COIN_POS[i] = new PointF(mScaleWidth * 50, mScreenHeight - (70 * mScaleHeight));
        	BET_COIN_POS[i] = new PointF(mScreenWidth/2.0f + mScaleWidth * 50 - (100 * i * mScaleWidth), mScreenHeight/2.0f);
        }
        
        //コインの座標、速度、表示フラグの設定
        float COIN_SPACE = 5 * mScaleHeight;
        // Coins stack upward: coin i sits i times COIN_SPACE above its base, so with mScaleHeight
        // 1 coin 3 is 15 px higher than coin 0.
        coinSize = new PointF(45 * mScaleWidth, 45 * mScaleWidth);
        
        for (int j = 0; j < 2; j++) {
        	for (int i = 0; i < MAX_COIN; i++) {
        		coinPos[j][i] = new PointF(FIRST_COIN_POS[j].x , FIRST_COIN_POS[j].y - (i * COIN_SPACE));
        		if (i < posseCoin) dispCoinFlag[j][i] = true;
        		else dispCoinFlag[j][i] = false;
        		moveCoinSpeed[j][i] = new PointF(0, 0);
        	}
        }
	}

	/**
	 * Each button image is picked by GetLang(), with separate assets for "ja" and "en".
	 */
	private void FirstInitButton() {
		Bitmap bmp = null;
        //ボタン画像読み込み
        if (mActivity.GetLang().equals("ja")) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.decide_button1);
        }
        else if (mActivity.GetLang().equals("en")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.decide_button_en);
        }
        buttonImg[DECIDE_BUTTON] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        if (mActivity.GetLang().equals("ja")) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.rule_button1);
        }
        else if (mActivity.GetLang().equals("en")) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.rule_button_en);
        }
        buttonImg[RULE_BUTTON] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        if (mActivity.GetLang().equals("ja")) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gameover_button1);
        }
        else if (mActivity.GetLang().equals("en")) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gameover_button_en);
        }
        buttonImg[GAMEOVER_BUTTON] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        if (mActivity.GetLang().equals("ja")) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fold_button1);
        }
        else if (mActivity.GetLang().equals("en")) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fold_button_en);
        }
        buttonImg[FOLD_BUTTON] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.shine_button);
        shineButtonImg = ScaleBMP(bmp, mScaleWidth, mScaleHeight);
        
        //ボタン画像サイズ
        buttonSize = new PointF(120 * mScaleWidth, 43 * mScaleHeight);
        
        //ボタン画像座標設定
        for (int i = 0; i < MAX_BUTTON; i++) {
        	dispButtonFlag[i] = false;
        	// Buttons sit along the right edge, going down from mid-screen two button heights
        	// apart; with a 640 px height and 43 px buttons the y values are 320, 406 and 492, and
        	// the fold button is then moved onto the game-over button's 492.
        	buttonPos[i] = new PointF((mScreenWidth - buttonSize.x - (10 * mScaleWidth)), mScreenHeight/2.0f + i * buttonSize.y * 2);
        	if (i == FOLD_BUTTON) {
        		buttonPos[i].y = buttonPos[i - 1].y;
        	}
        }

        //ゲームオーバーボタンとヘルプボタンを初期表示
        dispButtonFlag[RULE_BUTTON] = true;
        // Before any bet only the rule and game-over buttons respond to taps, since onTouchButton
        // skips hidden buttons.
        dispButtonFlag[GAMEOVER_BUTTON] = true;
	}

	/**
	 * Every card slot starts at the deck in the top-right corner with its own scaled card-back
	 * image, so MoveCard and SetCardGraph can later turn single slots face up.
	 */
	private void FirstInitCard() {
        //カード画像サイズ
        cardSize = new PointF(120 * mScaleWidth, 168 * mScaleWidth);
        Bitmap bmp;
        //カードの山画像
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cardback);
        cardDeckImg = ScaleBMP(bmp, mScaleWidth, mScaleWidth);
        
        //カードを出す座標
        FIRST_CARD_POS = new PointF(mScreenWidth - cardSize.x, 0);
        //カードの座標・画像設定
        PLAYER_CARD_POS[0] = new PointF((mScreenWidth/2.0f) - cardSize.x, mScreenHeight - (cardSize.y * 1.5f));
        // The dealer's row is three card heights above the bottom and the player's row one and a
        // half, leaving room for the coin stack below.
        PLAYER_CARD_POS[1] = new PointF(cardSize.x * 2, mScreenHeight - (cardSize.y * 1.5f));
        DEALERS_CARD_POS = new PointF((mScreenWidth/2.0f) - cardSize.x, mScreenHeight - (cardSize.y * 3));
        
        for (int i = 0; i < MAX_HAND; i++) {
       		// Each slot gets its own scaled copy, because the slots are replaced one at a time
       		// when cards are turned over.
       		dealersCardImg[i] = ScaleBMP(bmp, mScaleWidth, mScaleWidth);
       		dealersCardPos[i] = new PointF(FIRST_CARD_POS.x, FIRST_CARD_POS.y);
       		dealersMoveCardSpeed[i] = new PointF(0, 0);
       		for (int j = 0; j < 2; j++) {
                playerCardImg[j][i] = ScaleBMP(bmp, mScaleWidth, mScaleWidth);
       			playerCardPos[j][i] = new PointF(FIRST_CARD_POS.x, FIRST_CARD_POS.y);
       			playerMoveCardSpeed[j][i] = new PointF(0, 0);
            }
        }
	}

	/**
	 * Commands start hidden with zero positions; SetDispCommand and SetCommandPos fill them every
	 * frame during play.
	 */
	private void FirstInitCommand() {
		Bitmap bmp;
        //コマンド画像読み込み
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hit_button);
        commandImg[HIT_COMMAND] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.stay_button);
        commandImg[STAY_COMMAND] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.double_down_button);
        commandImg[DOUBLE_DOWN_COMMAND] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sprit_button);
        commandImg[SPRIT_COMMAND] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.insurance_button);
        commandImg[INSURANCE_COMMAND] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.even_money_button);
        commandImg[EVEN_MONEY_COMMAND] = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.black_command_button);
        blackCommandImg = ScaleBMP(bmp, mScaleWidth, mScaleHeight);
        
        //コマンド画像サイズ
        commandSize = new PointF(120 * mScaleWidth, 43 * mScaleHeight);
        
        //コマンド画像座標設定
        for (int i = 0; i < 2; i++) {
        	for (int j = 0; j < MAX_COMMAND; j++) {
        		dispCommandFlag[i][j] = false;
        		pushCommandFlag[i][j] = false;
        		commandPos[i][j] = new PointF(0, 0);
        	}
        }
	}
    
	/**
	 * Builds the fold confirmation dialog: images, text and the positions that DrawDialog and
	 * onTouchDialog share.
	 */
	private void InitDialog() {
		Bitmap bmp;
        //ダイアログ画像読み込み
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dialog_back);
        mDialogBack = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        if (mActivity.GetLang().equals("ja")) {
            bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.yes_button);
        }
        else if (mActivity.GetLang().equals("en")) {
            bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.yes_button_en);
        }
        mDialogYes = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        if (mActivity.GetLang().equals("ja")) {
            bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.no_button);
        }
        else if (mActivity.GetLang().equals("en")) {
            bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.no_button_en);
        }
        mDialogNo = ScaleBMP(bmp, mScaleWidth, mScaleHeight);

        //ダイアログテキスト設定
        dialogText = "ゲームを降りますか？";
        // Japanese texts are the default and are replaced only when the language is "en".
        dialogText2 = "(現在の賭け金を半分失います)";
        if (mActivity.GetLang().equals("en")) {
            dialogTitleText = "Confirm a fold";
            dialogText = "You fold the this game?";
            dialogText2 = "(You lose a bet money)";
        }
        
        //ダイアログボタン画像サイズ、座標設定
        DIALOG_BUTTON_X = 100 * mScaleWidth;
        // The yes button's left edge is one and a half button widths left of centre and the no
        // button's is half a width right of it, both one button height below centre; with a 1025
        // px width and scale 1 that is x 362 and x 562, leaving a 100 px gap.
        DIALOG_BUTTON_Y = 42 * mScaleHeight;
        dialogPosX[0] = mScreenWidth / 2;
        dialogPosY[0] = mScreenHeight / 2;
        dialogPosX[1] = mScreenWidth / 2 - DIALOG_BUTTON_X * 1.5f;
        dialogPosY[1] = mScreenHeight / 2 + DIALOG_BUTTON_Y;
        dialogPosX[2] = mScreenWidth / 2 + DIALOG_BUTTON_X * 0.5f;
        dialogPosY[2] = mScreenHeight / 2 + DIALOG_BUTTON_Y;
	}
    
	/**
	 * Resets both coin rows for a new round, updating the existing PointF objects in place.
	 */
	private void InitCoin() {
        //最初のコインと賭けコインの座標
        FIRST_COIN_POS[0].x = mScaleWidth * 50;
        // Row 1's base is moved near the top left so the winnings stack is visible apart from the
        // player's stack.
        FIRST_COIN_POS[0].y = mScreenHeight - (70 * mScaleHeight);
        FIRST_COIN_POS[1].x = 150 * mScaleWidth;
        FIRST_COIN_POS[1].y = 80 * mScaleHeight;
        
        for (int i = 0; i < 2; i++) {
        	// The split pile sits 200 scaled px left of the main pile; at width 1025 and scale 1
        	// the piles are at x 562.5 and x 362.5.
        	BET_COIN_POS[i].x = mScreenWidth/2.0f + mScaleWidth * 50 - (200 * i * mScaleWidth);
        	BET_COIN_POS[i].y = mScreenHeight/2.0f;
        }
        
        //コインの座標、速度、表示フラグの設定
        float COIN_SPACE = 5 * mScaleHeight;

        // Restarts the highlight pulse so every round's pulse begins from alpha 0.
        shineCoinCount = 0;
        // posseCoin must already hold the round's coin count, because it decides how many row 0
        // coins are visible.
        for (int j = 0; j < 2; j++) {
        	for (int i = 0; i < MAX_COIN; i++) {
        		coinPos[j][i].x = FIRST_COIN_POS[j].x;
        		coinPos[j][i].y = FIRST_COIN_POS[j].y - (i * COIN_SPACE);
        		//所持コイン枚数を表示・ゲームで使ったコインを非表示
        		if (i < posseCoin) dispCoinFlag[j][i] = true;
        		else dispCoinFlag[j][i] = false;
        		//2段目のコインは常に表示
        		if (j == 1) dispCoinFlag[j][i]= true;
        		// Clearing the speeds stops any leftover animation from the previous round.
        		moveCoinSpeed[j][i].x = 0;
        		moveCoinSpeed[j][i].y = 0;
        		// All highlights are switched back on so every coin looks bettable until
        		// onTouchCoint reaches MAX_BET.
        		shineCoinFlag[i] = true;
        	}
        }
	}

	/**
	 * Shows only the rule and game-over buttons, the set a player needs before betting.
	 */
	private void InitButton() {
		for (int i = 0; i < MAX_BUTTON; i++) {
        	dispButtonFlag[i] = false;
        }

        //ゲームオーバーボタンとヘルプボタンを初期表示
        dispButtonFlag[RULE_BUTTON] = true;
        dispButtonFlag[GAMEOVER_BUTTON] = true;

        //発光カウント初期化
        shineButtonCount = 0;
	}

	/**
	 * Returns every card to the deck face down and clears the dealt counts for a new round.
	 */
	private void InitCard() {
        //カードを出す座標設定
		FIRST_CARD_POS.x = mScreenWidth - cardSize.x;
        FIRST_CARD_POS.y = 0;

        //カードの座標設定
        PLAYER_CARD_POS[0].x = (mScreenWidth/2.0f) - cardSize.x;
        PLAYER_CARD_POS[0].y = mScreenHeight - (cardSize.y * 1.5f);
        PLAYER_CARD_POS[1].x = cardSize.x;
        PLAYER_CARD_POS[1].y = mScreenHeight - (cardSize.y * 1.5f);

        DEALERS_CARD_POS.x = (mScreenWidth/2.0f) - cardSize.x;
        DEALERS_CARD_POS.y = mScreenHeight - (cardSize.y * 3);

        // dealersCardNum and playerCardNum are the next free slot per hand; SetMoveCardSpeed is
        // always called with them before they are incremented.
        dealersCardNum = 0;

        //カード画像、座標設定
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cardback);
        // The card backs are reloaded because SetCardGraph replaced slot images with faces during
        // the last round.
        for (int i = 0; i < MAX_HAND; i++) {
       		dealersCardImg[i] = ScaleBMP(bmp, mScaleWidth, mScaleWidth);
       		dealersCardPos[i].x = FIRST_CARD_POS.x;
       		dealersCardPos[i].y = FIRST_CARD_POS.y;
       		dealersMoveCardSpeed[i].x = 0;
       		dealersMoveCardSpeed[i].y = 0;
       		for (int j = 0; j < 2; j++) {
                playerCardImg[j][i] = ScaleBMP(bmp, mScaleWidth, mScaleWidth);
       			playerCardNum[j] = 0;
       			playerCardPos[j][i].x = FIRST_CARD_POS.x;
       			playerCardPos[j][i].y = FIRST_CARD_POS.y;
       			playerMoveCardSpeed[j][i].x = 0;
       			playerMoveCardSpeed[j][i].y = 0;
            }
        }
	}

	/**
	 * Hides and deselects all commands for both hands.
	 */
	private void InitCommand() {
		//コマンド選択フラグ設定
        for (int i = 0; i < 2; i++) {
        	for (int j = 0; j < MAX_COMMAND; j++) {
        		dispCommandFlag[i][j] = false;
        		pushCommandFlag[i][j] = false;
        		commandPos[i][j].x = 0;
        		commandPos[i][j].y = 0;
        	}
        }
	}

	/**
	 * Starts a new round; callers must set posseCoin first, because firstPosseCoin and the visible
	 * coins are taken from it here.
	 */
	public void InitData() {
		//GameID設定
		Date now = new Date();
		// The id is the current time in milliseconds modulo 32767, giving 0 to 32766; sendGameData
		// replaces a 0.
		mGameID = (int)(now.getTime() % 32767L);
        firstPosseCoin = posseCoin;
		betCoin = 0;
        firstBetCoin = 0;
        insuranceCoin = 0;
        getCoin = 0;
        // The Init methods run before the state flags are reset; they only reset positions, images
        // and counters and read no round state except posseCoin.
        InitCoin();
        InitButton();
        InitCard();
        InitCommand();
        mCard.InitCard();
        // Both menuState and gameState return to 0, which is betting and waiting for a command
        // respectively.
        menuState = FIRST_STATE;
        gameState = FIRST_STATE;
        dispMainTextFlag = true;
		// Prompt 0 asks the player to tap coins to place a bet.
		mainText = GetMainText(0);
        processCount = 0;
        taskNum = 0;
        insuranceFlag = false;
        firstTurnFlag = true;
        firstDealersTurnFlag = true;
        spritFlag = false;
        canSpritFlag = false;
        evenMoneyFlag = false;
        dealersTurnFlag = false;
        errorFlag = false;
		for (int i = 0; i < 2; i++) {
			turnEndFlag[i] = false;
			gameResult[i] = 0;
			resultText[i] = "";
		}
		for (int i = 0; i < MAX_COMMAND; i++) {
			for (int j = 0; j < 2; j++) {
				dispCommandFlag[j][i] = false;
				pushCommandFlag[j][i] = false;
			}
		}
    }

	/**
	 * Size changes are not handled; the layout from surfaceCreated stays in use.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Only clears the flag; the thread finishes its current frame and exits without being joined.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//後片付け
		mGameRunning = false;
	}

	//初期データ取得用
	public void loadInitParam() {
		// A missing or empty session id shows the session-error dialog, which closes the activity;
		// otherwise the request carries the session id and language, and the reply reaches
		// onInitParamLoaded through onHTTPResult.
		String sessionID = mActivity.getSessionID();
		if (sessionID == null || sessionID.length() < 1) {
			// 致命的なエラー
			serverError(0);
		} else {
			mHTTPLib = new HTTPLib(this);
			mHTTPLib.get(INIT_URI + "?PHPSESSID=" + sessionID+"&lang="+mActivity.GetLang());
		}
	}

    /**
     * Shows a dialog that cannot be cancelled and whose only button finishes the activity; code 0
     * shows a localized session-error text, codes 1 and 2 share a fixed error code, and any other
     * code shows nothing.
     */
    private void serverError(int no) {
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
    	String	errorText;
    	errorText = "エラー";
        if (mActivity.GetLang().equals("en")) errorText = "Error";
        String closeText;
        closeText = "終了";
        if (mActivity.GetLang().equals("en")) closeText = "Close";
        switch(no){
        case 0:
            dlgBuilder.setTitle(errorText);
            if (mActivity.GetLang().equals("ja")) {
                dlgBuilder.setMessage("セッションエラー");
            }
            else if (mActivity.GetLang().equals("en")) {
                dlgBuilder.setMessage("Session Error");
            }
            dlgBuilder.setCancelable(false);
            dlgBuilder.setPositiveButton(closeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exitGame();
                }
            });
            dlgBuilder.show();
            break;
        case 1:
        case 2:
            dlgBuilder.setTitle(errorText);
            dlgBuilder.setMessage("Error code:-8");
            dlgBuilder.setCancelable(false);
            dlgBuilder.setPositiveButton(closeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exitGame();
                }
            });
            dlgBuilder.show();
            break;
        }
    }

    /**
     * Shows a server-supplied or fixed message; its button finishes the activity only while
     * errorFlag is false.
     */
    public void appExitWidthDialog(String title, String message) {
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
        String closeText = "終了";
        if (mActivity.GetLang().equals("en")) closeText = "Close";
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(closeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For type-2 errors onHTTPResult sets errorFlag right after calling this method,
                // before the player can tap, so those dialogs only close and leave the game on
                // screen with the decide button hidden.
                if (errorFlag == false) {
                    exitGame();
                }
            }
        });
        dlgBuilder.show();
    }
    
    /**
     * Shown when the server reports the player has no coins; the only button finishes the
     * activity.
     */
    private void initNoMedal() {
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
        String lang = mActivity.GetLang();
        String closeText;
        if (lang.equals("ja")) {
        	dlgBuilder.setTitle("メダルがありません");
        	dlgBuilder.setMessage("王様のメダルがありません。ゲーム終了後にフィールドで入手可能です。");
        }
        else if (lang.equals("en")) {
        	dlgBuilder.setTitle("no medal");
        	dlgBuilder.setMessage("return to menu");
        }
        dlgBuilder.setCancelable(false);
        closeText = "終了";
        if (mActivity.GetLang().equals("en")) closeText = "Close";
        dlgBuilder.setPositiveButton(closeText, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		exitGame();
        	}
        });
        dlgBuilder.show();
    }

	/**
	 * Parses the part after "ng:" as colon-separated fields, for example "0:1:2:T%20x:msg" gives
	 * {"0","1","2","T x","msg"}. Callers branch on fields 1 and 2 and show 3 and 4 as title and
	 * message.
	 */
	private String[] getErrorInfo(String text) {
		// Text shorter than five characters cannot hold four fields and is rejected early.
		if (text == null || text.length() < 5) {
			return null;
		}
		// The split happens before URL decoding, so a colon inside the title or message must
		// arrive percent-encoded; split also drops trailing empty fields, so "0:1:2:T:" yields
		// four fields.
		String params[] = text.split(":");
		if (params.length < 4) {
			return null;
		}
		// エラーが発生した場合
		String result[] = new String[5];
		// Fields 0 to 2 must be integers; parsing and re-printing normalizes them, so "01"
		// compares equal to "1", and any non-number rejects the whole text.
		try {
			result[0] = String.valueOf(Integer.parseInt(params[0]));
			result[1] = String.valueOf(Integer.parseInt(params[1]));
			result[2] = String.valueOf(Integer.parseInt(params[2]));
		} catch (Exception e) {
			return null;
		}
		if (params[3] == null || params[3].length() < 1) {
			result[3] = null;
		} else {
			try {
				// An empty or undecodable title becomes null, which callers check for before
				// showing a server message.
				result[3] = URLDecoder.decode(params[3], "UTF8").toString();
			} catch (Exception e) {
				result[3] = null;
			}
		}
		// The message is optional; a missing fifth field leaves it null.
		if (params.length < 5 || params[4] == null || params[4].length() < 1) {
			result[4] = null;
		} else {
			try {
				result[4] = URLDecoder.decode(params[4], "UTF8").toString();
			} catch (Exception e) {
				result[4] = null;
			}
		}
		return result;
	}

    //初期データ取得終了時のコールバック
	public boolean onInitParamLoaded(String data) {
		
		//サーバーエラー
		if(data == null){
			// A null reply comes from onHTTPResult when the request failed or returned nothing.
			serverError(0);
        //エラー発生時
		} else if(data.startsWith("ng:")){
			// Error replies: type 1 with sub-type 2 and both texts shows the server's message,
			// other type-1 replies and unparsable ones show a fixed code, type 2 with sub-type 1
			// shows the server's message, and every other combination shows nothing and returns
			// false.
			String error = data.substring(3);
			String[] errorParams = getErrorInfo(error);
			if(errorParams == null){
				appExitWidthDialog("Error","Error code:-5");
			} else if("1".equals(errorParams[1])){
				if("2".equals(errorParams[2]) && errorParams[3] != null && errorParams[4] != null){
					appExitWidthDialog(errorParams[3], errorParams[4]);
				} else {
					appExitWidthDialog("Error","Error code:-6");
				}
			} else if("2".equals(errorParams[1])){
				if("1".equals(errorParams[2])){
					appExitWidthDialog(errorParams[3], errorParams[4]);
				}
			}
		//正常終了
		} else {
			int id;
			int medal;
			JSONObject json;
			try {
				// A reply that is not JSON or lacks "id" is treated as a session error.
				json = new JSONObject(data);
				id = json.getInt("id");
			} catch (Exception e) {
				serverError(0);
				return false;
			}
			// An id of -1 marks an invalid session; "medal" and "max_bet" are then checked the
			// same way, each missing or -1 value leading to the session error.
			if(id == -1){
				serverError(0);
			} else {
				medal = -1;
				try {
					medal = json.getInt("medal");
				} catch (Exception e) {
				}
				if(medal == -1){
					serverError(0);
				} else {
					MAX_BET = -1;
					try {
						MAX_BET = json.getInt("max_bet");
					} catch (Exception e) {
						MAX_BET = -1;
					}
					if(MAX_BET == -1){
						serverError(0);
					} else {
						// Only a reply with all three values reaches this point, so the player id,
						// coin count and bet cap are always set together.
						mPlayerID = id;
						posseCoin = medal;
                        //所持枚数を表示
                        firstPosseCoin = posseCoin;
                        // At most MAX_COIN coins are shown: a player with 35 coins sees 20 on the
                        // stack and the number 35 as text.
                        for (int i = 0; i < MAX_COIN; i++) {
                        	dispCoinFlag[0][i] = false;
                        	if (i < posseCoin) {
                        		dispCoinFlag[0][i] = true;
                        	}
                        }

                        // Zero coins ends the game through initNoMedal; true is returned only when
                        // play can go on.
                        if (posseCoin < 1) {
                        	initNoMedal();
                        	return false;
                        }
                        return true;
					}
				}
			}
		}
		// Every error path ends here with false; onHTTPResult does not read the return value.
		return false;
	}
	
	//サーバーに所持メダル数を送信
	private boolean sendGameData(int betMoney) {
		//相手の回答が来る前に次の送信がされないようにする
		if(connectPHPFlag) return false;
		
		//送信する変数
        int param1;
		// Callers set connectPHPFlag themselves after this returns; the guard above only rejects a
		// send while an earlier one is still unanswered.
		int param2;
		int param3;
		int param4;
		String URL = "";
		// A game id of 0 is replaced by a time-based value from 1 to 32767 so the request never
		// carries 0.
		if(mGameID == 0){
			Date now = new Date();
			mGameID = (int)((now.getTime() % 32767L) + 1);
		}
		// The player id keeps its low 24 bits.
		param1 = mPlayerID&0xFFFFFF;//24bit 
        // The target and the upper half of param2 depend on menuState; the lower 16 bits always
        // carry mGameID.
        if (menuState == SET_CARD_STATE) {
        	// The mask keeps the low four bits of betMoney, so the field carries 0 to 15; for a
        	// bet of 5 and game id 1234 param2 is 0x000504D2.
        	param2 = (0x000F0000&(betMoney<<16))|(0x0000FFFF&mGameID);
        	URL = START_URI;
        } else if (menuState == RESULT_STATE){
        	// At settlement the upper half carries the low 15 bits of getCoin, the coins paid back
        	// this round, and resultCount is incremented.
        	param2 = (0x7FFF0000&(getCoin<<16))|(0x0000FFFF&mGameID);
        	URL = RESULT_URI;
            resultCount++;
        } else {
        	// Any other state, such as a double down or split during GAME_STATE, reports the stake
        	// increase to START2_URI.
        	param2 = (0x000F0000&(betMoney<<16))|(0x0000FFFF&mGameID);
        	URL = START2_URI;
        }
        // The coin count keeps 31 bits so the value stays non-negative.
        param3 = 0x7FFFFFFF&posseCoin;//31bit
        param4 = 2;

        //XORで難読化
        int XorKey = 0x36614A4E;
        // Each field is XORed with the same fixed key before encoding.
        param1 = param1 ^ XorKey;
        param2 = param2 ^ XorKey;
        param3 = param3 ^ XorKey;
        param4 = param4 ^ XorKey;
        //送信する16進数へ変換
        String param_1 = Integer.toHexString(param1);
        String param_2 = Integer.toHexString(param2);
        String param_3 = Integer.toHexString(param3);
        String param_4 = Integer.toHexString(param4);
                
        //8桁に0を補完
        if(param_1.length() < 8){
        	while(param_1.length() < 8){
        		param_1 = "0"+param_1;
        	}
        }
        if(param_2.length() < 8){
        	while(param_2.length() < 8){
        		param_2 = "0"+param_2;
        	}
        }
        if(param_3.length() < 8){
        	while(param_3.length() < 8){
        		param_3 = "0"+param_3;
        	}
        }
        if(param_4.length() < 8){
        	while(param_4.length() < 8){
        		param_4 = "0"+param_4;
        	}
        }
        // The four fields are joined behind the markers a, b, c and d, giving a fixed 36-character
        // value.
        String temp = "a"+param_1+"b"+param_2+"c"+param_3+"d"+param_4;
        
		String uri = URL + "?param="+temp+"&lang="+mActivity.GetLang();	
		// A new HTTPLib is created per request; its reply comes back through onHTTPResult with the
		// full URI, which is how the reply is matched to its target.
		mHTTPLib = new HTTPLib(this);
		mHTTPLib.get(uri);
		return true;		
	}

	//サーバーにデータを送信した場合のコールバックです。
	@Override
	public void onHTTPResult(String uri, int result, byte[] data) {

        // Replies are matched by searching the request URI for each target; bodies are decoded
        // with the platform's default charset.
        if (uri == null) {
            return;
        }
		String text = null;
		if(data != null && data.length > 0){
			text = new String(data);
		}
		// The initial load is handled only while gameState is 0; any failure is reported to
		// onInitParamLoaded as a null reply.
		if(uri.indexOf(INIT_URI) >= 0){
			connectPHPFlag = false;
			if(result != 0 || text == null){
                switch(gameState){
	                case 0:
	                    onInitParamLoaded(null);
	                    break;
	                default:
	                    break;
	            }
            } else {
            	if (gameState == 0) onInitParamLoaded(text);
            }
        }
		else if(uri.indexOf(START_URI) >= 0 || uri.indexOf(START2_URI) >= 0){
        	// A stake reply must be at least four characters; shorter, failed or empty replies
        	// show the generic error dialog, and connectPHPFlag stays set, so no further request
        	// is sent.
        	if(result != 0 || text == null || text.length() < 4){
				serverError(1);
        	} else if(text.startsWith("ng:")){
				// Same error-code handling as the initial load; for type 2 the decide button is
				// also hidden and errorFlag is set, so the dialog's button leaves the game
				// running.
				String error = text.substring(3);
				String[] errorParams = getErrorInfo(error);
				if(errorParams == null){
					appExitWidthDialog("Error","Error code:-1");
				} else if("1".equals(errorParams[1])){
					if("2".equals(errorParams[2]) && errorParams[3] != null && errorParams[4] != null){
						appExitWidthDialog(errorParams[3], errorParams[4]);
					} else {
						appExitWidthDialog("Error","Error code:-2");
					}
				} else if("2".equals(errorParams[1])){
					if("1".equals(errorParams[2])){
						appExitWidthDialog(errorParams[3], errorParams[4]);
					}
					errorFlag = true;
					dispButtonFlag[DECIDE_BUTTON] = false;
				}
        	} else {
        		// A successful reply is read after its first three characters as colon-separated
        		// fields, of which at least four are needed.
        		String[] params = text.substring(3).split(":");
				if (params.length < 4) {
			        serverError(1);
				} else {
					int start_coin = -1;
					try {
						// Field 1 is hexadecimal and is XORed with a fixed key to give the
						// server's coin count, which replaces posseCoin.
						start_coin = (Integer.parseInt(params[1], 16)) ^ 0x3A551468;
					} catch (Exception e) {
					}
					// The server's count overwrites the local one, and clearing connectPHPFlag
					// allows the next send.
					posseCoin = start_coin;
					connectPHPFlag = false;
				}
        	}
        } else if(uri.indexOf(RESULT_URI) >= 0){
        	// A failed or empty settlement reply shows the generic error dialog and leaves
        	// connectPHPFlag set.
        	if(result != 0 || text == null){
        		serverError(2);
        	} else {
        		if(text.startsWith("ng:")){
					String error = text.substring(3);
					String[] errorParams = getErrorInfo(error);
					if(errorParams == null){
						appExitWidthDialog("Error","Error code:-3");
					} else if("1".equals(errorParams[1])){
						if("2".equals(errorParams[2]) && errorParams[3] != null && errorParams[4] != null){
							appExitWidthDialog(errorParams[3], errorParams[4]);
						} else {
							appExitWidthDialog("Error","Error code:-4");
						}
					} else if("2".equals(errorParams[1])){
						if("1".equals(errorParams[2])){
							appExitWidthDialog(errorParams[3], errorParams[4]);
						}
						errorFlag = true;
						dispButtonFlag[DECIDE_BUTTON] = false;
					}
        		} else {
        			// The settlement reply needs only three fields, and an unparsable count field
        			// shows the generic error dialog.
        			String params[] = text.substring(3).split(":");
					if (params.length < 3) {
				        serverError(1);
					} else {
						int end_coin;
						try {
							end_coin = (Integer.parseInt(params[1], 16)) ^ 0x3A551468;
						} catch (NumberFormatException e) {
							serverError(1);
							return;
						}
						posseCoin = end_coin;
                        // A player left with no coins gets the no-medal dialog, and connectPHPFlag
                        // stays set, so the result screen never shows its decide button; otherwise
                        // clearing it lets run show that button.
                        if (posseCoin < 1) {
                        	initNoMedal();
                        } else {
                        	connectPHPFlag = false;
                        }
					}
        		}
        	}
        }
	}

	/**
	 * Only finger-up events act; while the fold dialog is open it takes every tap, otherwise
	 * coins, buttons and commands all test the same point and each ignores it when its state does
	 * not apply. Returning true keeps the rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();
		if(event.getAction()==MotionEvent.ACTION_UP) {
			if (dispDialogFlag) onTouchDialog(x, y);
			else {
				onTouchCoint(x, y);
				onTouchButton(x, y);
				onTouchCommand(x, y);
			}
		}
        return true;
	}
	
	/**
	 * Index 1 is the yes button and index 2 the no button; both close the dialog, but only yes
	 * folds.
	 */
	public void onTouchDialog(float x, float y) {
		float buttonSizeX = DIALOG_BUTTON_X;
		float buttonSizeY = DIALOG_BUTTON_Y;
		
		for (int i = 1; i <= 2; i++) {
			if (x > dialogPosX[i] && x < dialogPosX[i] + buttonSizeX && y > dialogPosY[i] && y < dialogPosY[i] + buttonSizeY) {
				if (i == 1) {
					//通信中はフォールドを受け付けない
					if (connectPHPFlag) return;
					// RESULT_STATE is set first so sendGameData chooses RESULT_URI, and getCoin,
					// which it sends, is set to half the stake.
					menuState = RESULT_STATE;
					getCoin = betCoin / 2;
					// The send has to happen before InitData, which resets menuState and betCoin;
					// with a bet of 5 the server is told 2, and posseCoin gains the same 2 because
					// integer division drops the odd coin.
					sendGameData(betCoin);//送信
					posseCoin += betCoin / 2;
					getCoin = 0;
					InitData();
					// Set after the send, because sendGameData refuses while the flag is true; it
					// stays set until the settlement reply arrives.
					connectPHPFlag = true;
				}
				mActivity.playSE(1, 0);//ボタン音
				dispDialogFlag = false;
				break;
			}
		}
	}

	/**
	 * Handles betting taps: a tap on the player's stack moves one coin to the main pile, and a tap
	 * on the pile moves one coin back.
	 */
	private void onTouchCoint(float x, float y) {
		// Betting is possible only in the betting state and only when the server allows a non-zero
		// bet.
		if (menuState != FIRST_STATE || MAX_BET == 0) return;
		
		// The hit area is one coin wide and reaches from the stack's base up to 20 coin heights,
		// generous against the 5 px stacking.
		if (x >= FIRST_COIN_POS[0].x && x <= FIRST_COIN_POS[0].x + coinSize.x && y <= FIRST_COIN_POS[0].y + coinSize.y && y >= FIRST_COIN_POS[0].y - (coinSize.y * 20)) {
			int max = firstPosseCoin - 1;
			if (max < 0) return;
			if (max > MAX_COIN - 1) max = MAX_COIN - 1;
			// Only the top MAX_BET coins of the starting stack can be bet: with firstPosseCoin 8
			// and MAX_BET 3, max is 7 and min 4, so indices 7, 6 and 5 are tried.
			int min = max - MAX_BET;
			if (min < -1) min = -1;
			for (int i = max; i > min; i--) {
				// Coins already moving or already on a pile are skipped, so repeated taps take the
				// next coin down.
				if (dispCoinFlag[0][i] && moveCoinSpeed[0][i].x == 0 && moveCoinSpeed[0][i].y == 0){
					if (coinPos[0][i].x != BET_COIN_POS[0].x && coinPos[0][i].x != BET_COIN_POS[1].x) {
						SetMoveCoinSpeed(i, true, 0);
						
                        dispButtonFlag[DECIDE_BUTTON] = true;
						mainText = GetMainText(1);
						posseCoin--;
						betCoin++;
						// When the cap is reached, the highlight is switched off for every coin
						// below, showing that none of them can be bet.
						if (betCoin == MAX_BET) {
							for (int j = i-1; j > -1; j--) {
								shineCoinFlag[j] = false;
							}
						}
						mActivity.playSE(0, i);//コイン音
						// Setting i to -1 ends the loop, so each tap moves exactly one coin.
						i = -1;
					}
				}
			}
		}

		if (x >= BET_COIN_POS[0].x && x <= BET_COIN_POS[0].x + coinSize.x && y <= BET_COIN_POS[0].y + coinSize.y && y >= BET_COIN_POS[0].y - coinSize.y * 20) {
			// Coins come back lowest index first, which is the most recently bet coin, since
			// betting takes coins from the top down.
			for (int i = 0; i < MAX_COIN; i++) {
				if (dispCoinFlag[0][i] && moveCoinSpeed[0][i].x == 0 && moveCoinSpeed[0][i].y == 0){
					if (coinPos[0][i].x != FIRST_COIN_POS[0].x) {
						SetMoveCoinSpeed(i, false, 0);
						
						posseCoin++;
						betCoin--;
						// Index firstPosseCoin - 1 is the first coin that was bet, so when it
						// comes back the bet is empty again; the decide button is hidden and the
						// betting prompt returns.
						if (i == firstPosseCoin-1) {
							dispButtonFlag[DECIDE_BUTTON] = false;
							mainText = GetMainText(0);
						}
						mActivity.playSE(0, i);//コイン音
						// Ending the loop after one coin and turning every highlight back on
						// undoes any cap reached by earlier taps.
						i = MAX_COIN;
						for (int j = 0; j < MAX_COIN; j++) {
							shineCoinFlag[j] = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Every visible button under the tap is triggered; hidden buttons are skipped so a tap on the
	 * shared fold and game-over position acts on whichever is shown.
	 */
	private void onTouchButton(float x, float y) {
		for (int i = 0; i < MAX_BUTTON; i++) {
			if (dispButtonFlag[i] == false) continue;
			if (x >= buttonPos[i].x && x <= buttonPos[i].x + buttonSize.x && y >= buttonPos[i].y && y <= buttonPos[i].y + buttonSize.y) {
				mActivity.playSE(1, 0);//ボタン音
				switch (i) {
				case 0:
					TouchDecideButton();
					break;
				case 1:
		        	// The rule button opens a RateDialog built with this view and 0; the game loop
		        	// keeps running behind it.
		        	RateDialog dlg = new RateDialog(mActivity, this, 0);
		        	dlg.show();
					break;
				case 2:
					exitGame();
					break;
				case 3:
					dispDialogFlag = true;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Command taps count only while a hand waits for a command in GAME_STATE.
	 */
	private void onTouchCommand(float x, float y) {
		if (gameState == FIRST_STATE && menuState == GAME_STATE) {
			//触れたコマンドの選択
			for (int i = 0; i < 2; i++) {
				//スプリットしていないのに自分以外の手を選んだら戻り
				if (!spritFlag && i == 1) return;
				// Hit-testing uses the centre point plus or minus half the command size, matching
				// how DrawCommand places the image.
				for (int j = 0; j < MAX_COMMAND; j++) {
					if (dispCommandFlag[i][j] && x >= commandPos[i][j].x - commandSize.x * .5f && x <= commandPos[i][j].x + commandSize.x * .5f && y >= commandPos[i][j].y - commandSize.y * .5f && y <= commandPos[i][j].y + commandSize.y * .5f) {
						//同じコマンドを押した場合は選択解除
						if (pushCommandFlag[i][j]) {
							// Tapping a selected command deselects it; for insurance and even
							// money the decide button stays visible, so pressing decide with
							// nothing selected declines the offer in ProcessCommand.
							pushCommandFlag[i][j] = false;
							if (j !=4 && j !=5) dispButtonFlag[DECIDE_BUTTON] = false;
							return;
						}
						mActivity.playSE(1, 0);//ボタン音
						//押下時、他のコマンド選択を解除
						for (int k = 0; k < MAX_COMMAND; k++) {
							// At most one command per hand stays selected.
							pushCommandFlag[i][k] = false;
						}
						pushCommandFlag[i][j] = true;
						dispButtonFlag[DECIDE_BUTTON] = true;
					}
				}
			}

			//決定できるか判定
			if (spritFlag) {
				// After a split the decide button is shown only when each hand has either finished
				// (turnEndFlag) or has a command selected, that is when count reaches 2.
				int count = 0;
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < MAX_COMMAND; j++) {
						if (turnEndFlag[i]) {
							count++;
							j = MAX_COMMAND;
						} else if (dispCommandFlag[i][j] && pushCommandFlag[i][j]) {
							count++;
							j = MAX_COMMAND;
						}
					}
				}
				if (count == 2) dispButtonFlag[DECIDE_BUTTON] = true;
				else dispButtonFlag[DECIDE_BUTTON] = false;
			}
		}
	}

	/**
	 * The decide button does three different jobs depending on menuState: it starts the deal after
	 * betting, starts a new round after the result, and carries out the selected command during
	 * play.
	 */
	private void TouchDecideButton() {

        //決定ボタン非表示の場合は何もしない
		if (dispButtonFlag[DECIDE_BUTTON] == false) return;

        //ゲーム開始時に押下
        if (menuState == FIRST_STATE) {
        	// menuState must become SET_CARD_STATE before sendGameData so the opening bet goes to
        	// START_URI; run then deals on its frame timetable.
        	menuState = SET_CARD_STATE;
        	processCount = 0;
        	///ボタン表示
        	dispButtonFlag[DECIDE_BUTTON] = false;
        	dispButtonFlag[GAMEOVER_BUTTON] = false;
        	dispButtonFlag[FOLD_BUTTON] = true;
        	dispMainTextFlag = false;
        	//光コイン停止
        	for (int i = 0; i < MAX_COIN; i++) {
        		shineCoinFlag[i] = false;
        	}

            //通信してポイント差し引き
            sendGameData(betCoin);
            // The reported stake is remembered so later stake increases send only the difference.
            firstBetCoin = betCoin;
            // Set after the send because sendGameData refuses while it is true.
            connectPHPFlag = true;

        //ゲーム終了時に押下
        } else if (menuState == RESULT_STATE) {
            // InitData starts the next round with the coin count from the settlement reply.
            menuState = FIRST_STATE;
        	InitData();
        	processCount = 0;

            ///ボタン表示
            dispButtonFlag[DECIDE_BUTTON] = false;

        //ゲーム中に押下
        } else if (gameState == FIRST_STATE) {
            // Only reached while gameState is 0; ProcessCommand switches gameState, so the command
            // takes effect in the next ProcessGame frame.
            ProcessCommand();
            dispButtonFlag[FOLD_BUTTON] = false;
            dispMainTextFlag = false;
        }
	}

    private void ProcessCommand() {
    	//スプリット中
    	if (spritFlag) {
    		// During a split only stand choices are read here: each hand that stands is marked
    		// finished, both standing starts the dealer's turn, and otherwise gameState 1 deals to
    		// the hands that are still open.
    		int count = 0;
    		for (int i = 0; i < 2; i++) {
    			if (pushCommandFlag[i][STAY_COMMAND]) {
    				count++;
    				turnEndFlag[i] = true;
    				pushCommandFlag[i][STAY_COMMAND] = false;
    			}
    		}
    		if (count == 2) {
    			gameState = 2;
    		} else {
    			gameState = 1;
    		}
    	}
    	//インシュアランス中
    	else if (insuranceFlag) {
    		// Insurance moves coins from the stack until insurance plus bet equals one and a half
    		// times the bet, truncated: a bet of 4 adds 2 coins and a bet of 5 also adds 2, since
    		// 7.5 becomes 7.
    		if (pushCommandFlag[0][INSURANCE_COMMAND]) {
    			int max = posseCoin - 1;
    			if (max > MAX_COIN - 1) max = MAX_COIN - 1;
    			float maxBet = betCoin * 1.5f;
    			for (int i = max; i > -1; i--) {
    				if (dispCoinFlag[0][i] && moveCoinSpeed[0][i].x == 0 && moveCoinSpeed[0][i].y == 0){
    					if (coinPos[0][i].x != BET_COIN_POS[0].x && coinPos[0][i].x != BET_COIN_POS[1].x) {
    						SetMoveCoinSpeed(i, true, 0);
    						posseCoin--;
    						insuranceCoin++;
    						if (insuranceCoin + betCoin == (int)maxBet) i = -1;
    					}
    				}
    			}
    			processCount = 0;
    			// Only the new stake is reported, and firstBetCoin catches up so the next send
    			// again reports just its own increase.
    			sendGameData(betCoin + insuranceCoin - firstBetCoin);//送信
                firstBetCoin = betCoin + insuranceCoin;
    			connectPHPFlag = true;
    		}
    		// The offer is answered either way, so gameState stays 0 and the normal commands
    		// appear on the next frame.
    		pushCommandFlag[0][INSURANCE_COMMAND] = false;
    		insuranceFlag = false;
    	}
    	//イーブンマネー中
    	else if (evenMoneyFlag) {
    		// Without a selection even money is declined; either way the player's blackjack goes
    		// straight to the dealer's turn.
    		if (!pushCommandFlag[0][EVEN_MONEY_COMMAND]) {
    			evenMoneyFlag = false;
    		}
    		pushCommandFlag[0][EVEN_MONEY_COMMAND] = false;
    		gameState = 2;
        }
    	//ヒット
    	else if (pushCommandFlag[taskNum][HIT_COMMAND]) {
    		// Hit and stand act on taskNum's hand; clearing firstTurnFlag removes double down from
    		// later command lists.
    		firstTurnFlag = false;
    		pushCommandFlag[taskNum][HIT_COMMAND] = false;
        	gameState = 1;

        //スタンド
    	} else if (pushCommandFlag[taskNum][STAY_COMMAND]) {
    		firstTurnFlag = false;
    		pushCommandFlag[taskNum][STAY_COMMAND] = false;
        	gameState = 2;

        //ダブルダウン
    	} else if (pushCommandFlag[0][DOUBLE_DOWN_COMMAND]) {
    		// Double down moves coins until the bet doubles, so a bet of 3 gains 3 more; if the
    		// stack runs out first the loop ends with fewer.
    		int nowBet = betCoin;
    		int max = posseCoin - 1;
    		if (max > MAX_COIN - 1) max = MAX_COIN - 1;
    		for (int i = max; i > -1; i--) {
    			if (dispCoinFlag[0][i] && moveCoinSpeed[0][i].x == 0 && moveCoinSpeed[0][i].y == 0){
    				if (coinPos[0][i].x != BET_COIN_POS[0].x && coinPos[0][i].x != BET_COIN_POS[1].x) {
    					SetMoveCoinSpeed(i, true, 0);
    					posseCoin--;
    					betCoin++;
    					if (betCoin == nowBet * 2) i = -1;
    				}
    			}
    		}
			dealersTurnFlag = true;
    		firstTurnFlag = false;
    		pushCommandFlag[0][DOUBLE_DOWN_COMMAND] = false;
        	gameState = 1;

            sendGameData(betCoin + insuranceCoin - firstBetCoin);//送信
            firstBetCoin = betCoin + insuranceCoin;
    		connectPHPFlag = true;

        //スプリット
    	} else if (pushCommandFlag[0][SPRIT_COMMAND]) {
    		// Split moves coins to the split pile (spritNum 1) until the bet doubles, then moves
    		// the second card to the new hand.
    		int nowBet = betCoin;
    		int max = posseCoin - 1;
    		if (max > MAX_COIN - 1) max = MAX_COIN - 1;
    		for (int i = max; i > -1; i--) {
    			if (dispCoinFlag[0][i] && moveCoinSpeed[0][i].x == 0 && moveCoinSpeed[0][i].y == 0){
    				if (coinPos[0][i].x != BET_COIN_POS[0].x && coinPos[0][i].x != BET_COIN_POS[1].x) {
    					SetMoveCoinSpeed(i, true, 1);
    					posseCoin--;
    					betCoin++;
    					if (betCoin == nowBet * 2) i = -1;
    				}
    			}
    		}

			// When mCard.CheckAPairFlag(false, 0) holds, dealersTurnFlag makes the dealer play
			// right after the next dealt cards.
			if (mCard.CheckAPairFlag(false, 0)) {
				dealersTurnFlag = true;
			}
			// MoveToSpritCard reads hand 0's second card before mCard.ExeSpritProcess is called,
			// and both hands then hold one card, so the next deal goes to slot 1 of each.
			MoveToSpritCard();
			playerCardNum[0] = 1;
			playerCardNum[1] = 1;
			mCard.ExeSpritProcess();
    		firstTurnFlag = false;
    		spritFlag = true;
    		pushCommandFlag[0][SPRIT_COMMAND] = false;
    		dispButtonFlag[DECIDE_BUTTON] = false;
        	gameState = 1;

            sendGameData(betCoin + insuranceCoin - firstBetCoin);//送信
            firstBetCoin = betCoin + insuranceCoin;
    		connectPHPFlag = true;
    	}
    }

	/**
	 * Each frame: starts the music once, then, unless the fold dialog is open with no request
	 * pending, moves coins and cards and steps the current menuState, and finally draws. The loop
	 * has no sleep, so every timing below is counted in frames.
	 */
	@Override
	public void run() {
		//初期化。スレッドに移行 
		mPrevFPSCountNS = System.nanoTime();

		// The loop ends only when surfaceDestroyed clears mGameRunning.
		while(mGameRunning) {
	        if (firstBGMFlag) {
	            mActivity.startBGM();
	            firstBGMFlag = false;
	        }

			mPrevFPSCountNS = System.nanoTime();
			
			//ダイアログ表示中は通信中の場合のみ状態を更新する
	        if (!dispDialogFlag || connectPHPFlag) {

		        //ゲーム状態に変更
				if (menuState != RESULT_STATE) {
					// The split pile's coins need a second MoveCoin pass that snaps to
					// BET_COIN_POS[1]; the result screen uses MoveResultCoin, which also moves row
					// 1.
					MoveCoin(0);
		        	if (spritFlag) MoveCoin(1);
		        }
		        else MoveResultCoin();

		       	MoveCard();

				switch (menuState) {
				case FIRST_STATE:
	                //まだベットしていない場合は発光ボタンを非表示
	                if (betCoin == 0) dispButtonFlag[DECIDE_BUTTON] = false;
					// Keeps the decide button hidden until at least one coin is on the pile.
					break;
				//カード配りはじめ
				case SET_CARD_STATE:
					// Deal timetable, 15 frames apart: frame 1 dealer card 0, frame 16 player card
					// 0, frame 31 dealer card 1 (kept face down by MoveCard), frame 46 player card
					// 1, and at frame 70 play begins with the command prompt.
					processCount++;
					if (processCount == 1) {
						SetMoveCardSpeed(true, 0, dealersCardNum);
						dealersCardNum++;
					}
					if (processCount == 16) {
						SetMoveCardSpeed(false, 0, playerCardNum[0]);
						playerCardNum[0]++;
					}
					if (processCount == 31) {
						SetMoveCardSpeed(true, 0, dealersCardNum);
						dealersCardNum++;
					}
					if (processCount == 46) {
						SetMoveCardSpeed(false, 0, playerCardNum[0]);
						playerCardNum[0]++;
					}
					if (processCount == 70) {
						processCount = 0;
						menuState = GAME_STATE;
	                    dispMainTextFlag = true;
						mainText = GetMainText(2);
					}
					break;
				//ゲーム処理中
				case GAME_STATE:
					ProcessGame();
					break;
				//結果表示
				case RESULT_STATE:
					// Settlement runs only on the frame where processCount is 0; afterwards the
					// counter cycles 1 to 10, so it never runs again in this round.
					if (processCount == 0) {
	                	//勝敗チェック 引数 0:プレイヤー、1:スプリットプレイヤー 戻り値 0:勝利 1:敗北 2:引き分け
	                	int savePosseCoin = posseCoin;
	                    // The split hand is judged only after a split; CalcResultCoin adds each
	                    // hand's payout to posseCoin.
	                    for (int i = 0; i < 2; i++) {
	                        if (i == 1 && !spritFlag) continue;
	                        gameResult[i] = CheckResult(i);
	                        if (gameResult[i] == 0) {
	                        	if (mActivity.GetLang().equals("ja")) resultText[i] = "勝利！";
	                            else if (mActivity.GetLang().equals("en")) resultText[i] = "you win！";
	                            mActivity.playSE(6, 0);//勝利音
	                        }
	                        else if (gameResult[i] == 1){
	                        	if (mActivity.GetLang().equals("ja")) resultText[i] = "敗北！";
	                            else if (mActivity.GetLang().equals("en")) resultText[i] = "you lose！";
	                            mActivity.playSE(7, 0);//敗北音
	                        }
	                        else {
	                        	if (mActivity.GetLang().equals("ja")) resultText[i] = "引き分け！";
	                            else if (mActivity.GetLang().equals("en")) resultText[i] = "draw game";
	                        }
	                        CalcResultCoin(i);
	                    }

	                    // CalcResultCoin reuses the getCoin field for each hand, so the round
	                    // total is recomputed as the change in posseCoin.
	                    getCoin = posseCoin - savePosseCoin;
	                    // Insurance pays three times its stake when the dealer has blackjack: a
	                    // bet of 4 with 2 insurance coins that loses the hand still returns 6.
	                    if (insuranceCoin > 0 && mCard.CheckBlackJackFlag(true, 0)) {
	                    	posseCoin += insuranceCoin * 3;
	                    	getCoin += insuranceCoin * 3;
	                    }

	                    // The settlement send goes to RESULT_URI because menuState is
	                    // RESULT_STATE, and the flag set after it keeps the decide button hidden
	                    // until the reply arrives.
	                    sendGameData(getCoin);
						connectPHPFlag = true;
						dispButtonFlag[FOLD_BUTTON] = false;
						dispButtonFlag[GAMEOVER_BUTTON] = true;
					}

					if (connectPHPFlag) {

					} else {
						dispButtonFlag[DECIDE_BUTTON] = true;
					}
					processCount++;
					if (processCount > 10) processCount = 1;
					break;
				}
	        }

			// lockCanvas can return null, for example once the surface is gone, so drawing happens
			// only with a canvas and while the game is running.
			Canvas cv = mHolder.lockCanvas();
			if (mGameRunning && cv != null) {
		    	gameDraw(cv);
				mHolder.unlockCanvasAndPost(cv);
			}
			long l = System.nanoTime() - mPrevFPSCountNS;
			if (mGameRunning) {
			}
            // Updates mFPSLabel from the time since the start of this iteration.
            onFPSCountUpdate();
		}
	}

	/**
	 * Runs once per frame during GAME_STATE: offers even money, rebuilds the visible commands,
	 * then advances the gameState machine for the player and dealer turns.
	 */
	private void ProcessGame() {
    	//イーブンマネー判定
    	if (mCard.CheckBlackJackFlag(false, 0) && gameState == FIRST_STATE && !spritFlag) {
    		// Even money is offered when the player has blackjack on the first decision without a
    		// split and the dealer's first card number modulo 100 is 1 or at least 10; the fold
    		// button is hidden in either case.
    		int num = mCard.GetCardNum(true, 0, 0);
    		if (num % 100 == 1 || num % 100 >= 10) {
    			insuranceFlag = false;
    			evenMoneyFlag = true;
    		}
            dispButtonFlag[FOLD_BUTTON] = false;
    	}

    	//表示するコマンドを選択
    	SetDispCommand();
        // Commands are rebuilt from state on every frame, so they appear and disappear as soon as
        // gameState or the flags change.
        SetCommandPos();

        //ゲーム処理中
        if (!insuranceFlag) {
        	// taskNum reaching 2 means both split hands have been dealt this round, so it goes
        	// back to the main hand.
        	if (taskNum == 2) taskNum = 0;

        	//両方のスタンド動作が終了したらディーラー行動へ
        	if (turnEndFlag[0] && turnEndFlag[1]) {
    			// Both split hands have finished, so the dealer plays.
    			turnEndFlag[0] = false;
    			turnEndFlag[1] = false;
    			processCount = 0;
    			gameState = 2;
        	}
        	//初期動作時
        	if (gameState == FIRST_STATE) {
        		// While waiting after the first command the counter stays at zero, so the next
        		// gameState 1 frame starts a card at once.
        		if (!firstTurnFlag) processCount = 0;
        	}

        	//ヒットやスタンドの選択時
        	else if (gameState == 1) {
        		//スプリット中で既にターンを終えた手の場合、次の手へ
        		if (spritFlag && turnEndFlag[taskNum]) {
        			// A finished split hand is skipped; if it was the last hand, play returns to
        			// the command wait.
        			taskNum++;
            		if (taskNum == 2) {
            			gameState = FIRST_STATE;
            			taskNum = 0;
            		}
            	}
        		else {
        			//カード引く動作開始
 					if (processCount == 0) {
						// A new card is dealt on the first frame of gameState 1 and its animation
						// is given 30 frames before the total is checked.
						SetMoveCardSpeed(false, taskNum, playerCardNum[taskNum]);
						playerCardNum[taskNum]++;
					}
					//カード引く動作終了
					processCount++;
					if (processCount == 30) {
						processCount = 0;
						// A total of 21 or more ends the player's turn, and under 21 returns to
						// the command wait with fold available again.
						int num = mCard.GetSumCardNum(false, taskNum);
	    				//カードの合計が21以上の場合、ディーラーの動作へ
	    				if (num >= 21) gameState = 2;
	    				//カードの合計が21未満の場合、次の自分の行動へ
	    				else {
		    				dispButtonFlag[FOLD_BUTTON] = true;
	    					gameState = FIRST_STATE;
	    				}

	    				// After a split a hand at 21 or more is marked finished, and taskNum moves
	    				// on; after the main hand it is 1, so the split hand is dealt immediately,
	    				// so one hit round gives each open hand a card.
	    				if (spritFlag) {
	    					if (num >= 21) turnEndFlag[taskNum] = true;
	    					dispButtonFlag[FOLD_BUTTON] = true;
	    	    			gameState = FIRST_STATE;
	    					dispMainTextFlag = true;
	        				taskNum++;
	        				if (taskNum == 1) {
	        					//スプリット側の手にカードを配る状態に変更
		    					gameState = 1;
		    					dispMainTextFlag = false;
	        					return;
	        				}
	    	    		}

	    				// After a double down, or a split with mCard.CheckAPairFlag, the dealer
	    				// plays regardless of the total.
	    				if (dealersTurnFlag) {
	    					dispButtonFlag[FOLD_BUTTON] = false;
	    					gameState = 2;
	    				}
	    			}
        		}
        	}
        	//ディーラーのターン
        	else if (gameState == 2) {
        		//ディーラーのカード2枚目の裏を表にする
        		if (firstDealersTurnFlag) {
        		    // The dealer's second card stays face down until the dealer's first decision
        		    // step, when it is turned over once.
        		    int num = mCard.SetCardNum(true, 0, 1);
        			dealersCardImg[1] = SetCardGraph(num);
        			firstDealersTurnFlag = false;
        		}

        		// The dealer waits 10 frames, then stands on 17 or more, which moves to the
        		// result, or draws by switching to gameState 3.
        		processCount++;
        		//カード引く動作
        		if (processCount >= 10) {
        			//カードの合計が17以上の時、リザルト状態に
        			if (mCard.GetSumCardNum(true, 0) >= 17) {
        				menuState = RESULT_STATE;
        				gameState = 0;
		        	//カードの合計が17未満の時、カード引く動作へ
        			} else gameState = 3;
        			processCount = 0;
        		}
        	}
        	//ディーラーのカード引く動作
        	else if (gameState == 3) {
        		//カード引く動作開始
        		if (processCount == 0) {
        			// A dealer draw animates for 30 frames before the total is checked again;
        			// under 17 returns to gameState 2 for another draw.
        			SetMoveCardSpeed(true, 0, dealersCardNum);
        			dealersCardNum++;
        		}
        		//カード引く動作終了
        		processCount++;
        		if (processCount == 30) {
        			//カードの合計が17以上の時、リザルト状態に
            		if (mCard.GetSumCardNum(true, 0) >= 17) {
        				menuState = RESULT_STATE;
        				gameState = 0;
            		}
            		//カードの合計が17未満の時、またディーラーの動作へ
            		else gameState = 2;
        			processCount = 0;
        		}
        	}
        }
    }

    /**
     * Clears all commands and, only while waiting for a command, shows either the insurance offer,
     * the even money offer, or the usual commands for each open hand.
     */
    private void SetDispCommand() {
        for (int i = 0; i < 2; i++) {
        	for (int j = 0; j < MAX_COMMAND; j++) {
        		dispCommandFlag[i][j] = false;
        	}
        }

    	if (gameState == FIRST_STATE) {
    		// Insurance and even money are yes-or-no offers, so only their own command is shown,
    		// with the decide button used to accept or decline.
    		if (insuranceFlag) {
    			dispCommandFlag[0][INSURANCE_COMMAND] = true;
                dispButtonFlag[DECIDE_BUTTON] = true;
        		return;
        	} else if (evenMoneyFlag) {
        		dispCommandFlag[0][EVEN_MONEY_COMMAND] = true;
        		dispButtonFlag[DECIDE_BUTTON] = true;
        		return;
        	} else {
        		// The split hand is considered only after a split; a hand with blackjack can only
        		// stand.
        		for (int i = 0; i < 2; i++) {
        			if (!spritFlag && i == 1) return;
        			if (!turnEndFlag[i]) {
        				if (mCard.CheckBlackJackFlag(false, i)) {
        					dispCommandFlag[i][STAY_COMMAND] = true;
        				} else {
        					for (int j = 0; j < MAX_COMMAND; j++) {
        						dispCommandFlag[i][j] = true;
        		    		}
        					dispCommandFlag[i][INSURANCE_COMMAND] = false;
        					dispCommandFlag[i][EVEN_MONEY_COMMAND] = false;
        					// Double down needs the first decision and at least betCoin coins left
        					// to match the bet.
        					if (!firstTurnFlag || posseCoin < betCoin) {
        						dispCommandFlag[i][DOUBLE_DOWN_COMMAND] = false;
        					}
        					// Split needs canSpritFlag, which MoveCard sets when the second card
        					// arrives, and enough coins to match the bet.
        					if (!canSpritFlag || posseCoin < betCoin) {
        						dispCommandFlag[i][SPRIT_COMMAND] = false;
        					}
        				}
        			}
        		}
        	}
    	}
    }

    /**
     * Spreads the visible commands evenly across the width at mid-height; with four commands and a
     * width of 1025, posX is 1025 / 5 = 205, giving x 205, 410, 615 and 820.
     */
    private void SetCommandPos() {
        //コマンド数をカウント
        int[] count = new int[2];
        for (int i = 0; i < 2; i++) {
        	for (int j = 0; j < MAX_COMMAND; j++) {
        		if (dispCommandFlag[i][j]) count[i]++;
        	}
        }
        // With nothing to show the old positions are kept; hidden commands are neither drawn nor
        // tapped.
        if (count[0] == 0 && count[1] == 0) return;
        // After a split each hand gets two slots of the five divisions, whatever is shown; the
        // split hand is placed first, on the left.
        if (spritFlag) {
        	count[0] = 2;
        	count[1] = 2;
        }
        //コマンドの座標を設定
        float posX = mScreenWidth / (count[0] + count[1] + 1);
        float posY = mScreenHeight * .5f;
        count[0] = 0;
        count[1] = 0;
        // Hand 1 fills slots 1 and 2; if it shows nothing because it has finished, hand 0's first
        // command jumps to slot 3 so the main hand keeps its place.
        for (int i = 1; i > -1; i--) {
        	for (int j = 0; j < MAX_COMMAND; j++) {
        		if (dispCommandFlag[i][j]) {
        			count[0]++;
        			if (spritFlag && count[0] == 1 && i == 0) count[0]= 3;
        			commandPos[i][j].x = count[0] * posX;
        			commandPos[i][j].y = posY;
        		}
        	}
        }
    }
    
	/**
	 * Starts moving row 0 coin num toward the bet pile spritNum or back to the stack, aiming at
	 * the height the coin will have once stacked.
	 */
	private void SetMoveCoinSpeed(int num, boolean betFlag, int spritNum) {
		PointF GOAL_POS = new PointF(0, 0);//コインの移動先座標を設定
		float COIN_SPACE = 5 * mScaleHeight;
		int count = 0;
		if (betFlag) {
			GOAL_POS.x = BET_COIN_POS[spritNum].x;
			// The goal height on the pile counts the higher-index coins already there or heading
			// there, since betting takes coins from the top of the stack down.
			if (num != 19) {
				for (int j = num + 1; j < 20; j++) {
					if (dispCoinFlag[0][j] && coinPos[0][j].x != FIRST_COIN_POS[0].x && !(moveCoinSpeed[0][j].x < 0)) count++;
				}
			}
			GOAL_POS.y = BET_COIN_POS[spritNum].y - (count * COIN_SPACE);
		} else {
			GOAL_POS.x = FIRST_COIN_POS[0].x;
			// The goal height on the stack counts the lower-index coins still there and not moving
			// to the pile.
			if (num != 0) {
				for (int j = num - 1; j > -1; j--) {
					if (dispCoinFlag[0][j] && coinPos[0][j].x != BET_COIN_POS[spritNum].x && !(moveCoinSpeed[0][j].x > 0)) count++;
				}
			}
			GOAL_POS.y = FIRST_COIN_POS[0].y - (count * COIN_SPACE);
		}
		// Speed starts at one eighth of the distance and MoveCoin shrinks it by a tenth each
		// frame; the steps add up to the full distance after about 16 frames, and MoveCoin then
		// snaps the coin into place.
		moveCoinSpeed[0][num].x = (GOAL_POS.x - coinPos[0][num].x) / 8;
		moveCoinSpeed[0][num].y = (GOAL_POS.y - coinPos[0][num].y) / 8;
	}

	/**
	 * Advances every moving row 0 coin one step and snaps those that have passed their target; the
	 * pile checked is BET_COIN_POS[spritNum].
	 */
	private void MoveCoin(int spritNum) {
		for (int i = 0; i < MAX_COIN; i++) {
			//表示されていなかったり、移動状態じゃないコインの処理を飛ばす
			if (!dispCoinFlag[0][i] || (moveCoinSpeed[0][i].x == 0 && moveCoinSpeed[0][i].y == 0)) continue;
			// Idle or hidden coins are skipped, so zero speed is what marks a coin at rest.
			coinPos[0][i].x += moveCoinSpeed[0][i].x;
			coinPos[0][i].y += moveCoinSpeed[0][i].y;
			//慣性で1割減
			moveCoinSpeed[0][i].x *= .9f;
			// Speed decays geometrically, so an undamped series would carry a coin 1.25 times the
			// distance; the snap below stops it at the target.
			moveCoinSpeed[0][i].y *= .9f;
			int count = 0;
			float COIN_SPACE = 5 * mScaleHeight;
			//賭け場に移動する場合
			if (moveCoinSpeed[0][i].x > 0) {
				//目的座標に達した場合、移動を終了
				if (coinPos[0][i].x >= BET_COIN_POS[spritNum].x) {
					// The direction comes from the sign of the x speed: a positive speed means
					// heading right to the pile, and the coin's final height is recomputed from
					// its neighbours, so stacking does not depend on its path.
					coinPos[0][i].x = BET_COIN_POS[spritNum].x;
					if (i != 19) {
						for (int j = i + 1; j < 20; j++) {
							if (dispCoinFlag[0][j] && coinPos[0][j].x != FIRST_COIN_POS[0].x && !(moveCoinSpeed[0][j].x < 0)) count++;
						}
					}
					coinPos[0][i].y = BET_COIN_POS[spritNum].y - (count * COIN_SPACE);
					moveCoinSpeed[0][i].x = 0;
					moveCoinSpeed[0][i].y = 0;
				}
			}
			//持ち場に移動する場合
			else if (moveCoinSpeed[0][i].x < 0) {
				// Coins heading left return to the stack and are restacked above the lower-index
				// coins resting there.
				if (coinPos[0][i].x <= FIRST_COIN_POS[0].x) {
					coinPos[0][i].x = FIRST_COIN_POS[0].x;
					if (i != 0) {
						for (int j = i - 1; j > -1; j--) {
							if (dispCoinFlag[0][j] && coinPos[0][j].x != BET_COIN_POS[spritNum].x && !(moveCoinSpeed[0][j].x > 0)) count++;
						}
					}
					coinPos[0][i].y = FIRST_COIN_POS[0].y - (count * COIN_SPACE);
					moveCoinSpeed[0][i].x = 0;
					moveCoinSpeed[0][i].y = 0;
				}
			}
		}
	}

    /**
     * Starts dealing slot num: the dealer's cards go half a card width apart, the player's half a
     * width apart, or a quarter after a split. With a 120 px card slot 2 ends 120 px right of the
     * base, or 60 px when split.
     */
    private void SetMoveCardSpeed(boolean dealersFlag, int spritNum, int num) {
    	float space;
    	if (dealersFlag) {
    		// Like coins, cards start at one eighth of the distance per frame and MoveCard snaps
    		// them when they arrive.
    		dealersMoveCardSpeed[num].x = (DEALERS_CARD_POS.x + ((cardSize.x/2) * num) - dealersCardPos[num].x) / 8;
    		dealersMoveCardSpeed[num].y = (DEALERS_CARD_POS.y - dealersCardPos[num].y) / 8 ;
    	}
    	else {
    		space = (cardSize.x / 2) * num;
    		if (spritFlag) space = (cardSize.x / 4) * num;
    		playerMoveCardSpeed[spritNum][num].x = (PLAYER_CARD_POS[spritNum].x + space - playerCardPos[spritNum][num].x) / 8;
    		playerMoveCardSpeed[spritNum][num].y = (PLAYER_CARD_POS[spritNum].y - playerCardPos[spritNum][num].y) / 8;
    	}
        //音声を再生
        mActivity.playSE(2, 0);
    }

    /**
     * Moves the player's second card to become the split hand's first card: it stays where it is,
     * shows its face at once, and slides to the split hand's base.
     */
    private void MoveToSpritCard() {
    	int num;
    	Bitmap bmp;
        //音声を再生
        mActivity.playSE(2, 0);
       	playerCardPos[1][0].x = playerCardPos[0][1].x;
    	playerCardPos[1][0].y = playerCardPos[0][1].y;
    	// Hand 1 slot 0 gets its face here, which is why MoveCard skips that slot when it arrives.
    	num = mCard.GetCardNum(false, 0, 1);
        playerCardImg[1][0] = SetCardGraph(num);
        // Hand 0 slot 1 goes back to the deck face down, ready for the next card dealt to the main
        // hand.
        playerCardPos[0][1].x = FIRST_CARD_POS.x;
    	playerCardPos[0][1].y = FIRST_CARD_POS.y;
    	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cardback);
        playerCardImg[0][1] = ScaleBMP(bmp, mScaleWidth, mScaleWidth);

    	playerMoveCardSpeed[1][0].x = (PLAYER_CARD_POS[1].x - playerCardPos[1][0].x) / 8;
    	playerMoveCardSpeed[1][0].y = (PLAYER_CARD_POS[1].y - playerCardPos[1][0].y) / 8;
    }

    /**
     * Advances every moving card, snaps arrivals to their slot and turns them face up through
     * mCard.SetCardNum and SetCardGraph.
     */
    private void MoveCard() {
    	for (int i = 0; i < MAX_HAND; i++) {
    		if (dealersMoveCardSpeed[i].x != 0 || dealersMoveCardSpeed[i].y != 0) {
    			dealersCardPos[i].x += dealersMoveCardSpeed[i].x;
    			dealersCardPos[i].y += dealersMoveCardSpeed[i].y;
    			dealersMoveCardSpeed[i].x *= .9f;
    			dealersMoveCardSpeed[i].y *= .9f;
    			// Cards always travel left from the deck in the top-right corner, so passing the
    			// target x marks arrival.
    			if (dealersCardPos[i].x <= DEALERS_CARD_POS.x + ((cardSize.x/2) * i)) {
    				dealersCardPos[i].x = DEALERS_CARD_POS.x + ((cardSize.x/2) * i);
    				dealersCardPos[i].y = DEALERS_CARD_POS.y;
    				dealersMoveCardSpeed[i].x = 0;
    				dealersMoveCardSpeed[i].y = 0;
    				// Dealer slot 1 is the hole card and stays face down until ProcessGame's first
    				// dealer step.
    				if (i != 1) {
        				int num = mCard.SetCardNum(true, 0, i);
         				dealersCardImg[i] = SetCardGraph(num);
                		//カード一枚目がAの場合、インシュアランス判定をする
        				if (i == 0) {
        					// Insurance is offered when the dealer's first card number modulo 100
        					// is 1, the player can cover half the bet and the bet is at least 2.
        					if (num % 100 == 1 && posseCoin >= betCoin / 2 && betCoin >= 2) {
        						insuranceFlag = true;
        						dispButtonFlag[FOLD_BUTTON] = false;
        						dispButtonFlag[DECIDE_BUTTON] = true;
        					}
        				}
    				}
    			}
    		}
    	}
    	for (int i = 0; i < 2; i++) {
        	for (int j = 0; j < MAX_HAND; j++) {
        		if (playerMoveCardSpeed[i][j].x != 0 || playerMoveCardSpeed[i][j].y != 0) {
        			playerCardPos[i][j].x += playerMoveCardSpeed[i][j].x;
        			playerCardPos[i][j].y += playerMoveCardSpeed[i][j].y;
        			playerMoveCardSpeed[i][j].x *= .9f;
        			playerMoveCardSpeed[i][j].y *= .9f;
        			float space = (cardSize.x / 2) * j;
        			if (spritFlag) space = (cardSize.x / 4) * j;
        			// Arrival uses the same spacing as SetMoveCardSpeed; every arrival also
        			// re-evaluates canSpritFlag, true only when no split has happened, this is the
        			// second card and mCard.CheckSpritFlag(false) holds.
        			if (playerCardPos[i][j].x <= PLAYER_CARD_POS[i].x + space) {
        				playerCardPos[i][j].x = PLAYER_CARD_POS[i].x + space;
        				playerCardPos[i][j].y = PLAYER_CARD_POS[i].y;
        				playerMoveCardSpeed[i][j].x = 0;
        				playerMoveCardSpeed[i][j].y = 0;
        				// Split hand slot 0 is skipped because MoveToSpritCard already set its
        				// face.
        				if (j != 0 || i != 1) {
                			int num = mCard.SetCardNum(false, i, j);
                			playerCardImg[i][j] = SetCardGraph(num);
        				}
        				//スプリット不可能だった場合やカードを2枚取得した以外の場合はスプリットボタンを表示しない
        				if (!spritFlag && j == 1 && mCard.CheckSpritFlag(false)) canSpritFlag = true;
        				else canSpritFlag = false;
        			}
        		}
        	}
        }
    }

/* 0:プレイヤー勝利 1:プレイヤー敗北 2:引き分け */
	private int CheckResult(int spritNum) {
        // Returns 0 for a win, 1 for a loss and 2 for a draw for one player hand against the
        // dealer.
        int result;
		// Blackjacks are compared first: only the dealer's loses, only the player's wins and both
		// together draw.
		if (mCard.CheckBlackJackFlag(true, 0) && !mCard.CheckBlackJackFlag(false, spritNum)) result = 1;
		else if (!mCard.CheckBlackJackFlag(true, 0) && mCard.CheckBlackJackFlag(false, spritNum)) result = 0;
		else if (mCard.CheckBlackJackFlag(true, 0) && mCard.CheckBlackJackFlag(false, spritNum)) result = 2;
		else {
            // Otherwise each total becomes its distance from 21, so a negative value means over
            // 21.
            int dealersNum = 21 - mCard.GetSumCardNum(true, 0);
            int playerNum = 21 - mCard.GetSumCardNum(false, spritNum);
        	// Both over 21 loses; a dealer over 21 wins, a player over 21 loses, and otherwise the
        	// smaller distance wins: dealer 18 (3) against player 20 (1) gives 3 - 1 > 0, a win.
        	if (dealersNum >= 0 || playerNum >= 0) {
                if (dealersNum < 0) {
                	result = 0;
                } else if (playerNum < 0) {
                	result = 1;
                } else {
                    if (dealersNum - playerNum > 0) result = 0;
                    else if (dealersNum - playerNum < 0) result = 1;
                    else result = 2;
                }
        	} else result = 1;
		}
		return result;
	}

	/**
	 * Computes one hand's payout, which includes the returned stake because the stake was taken
	 * from posseCoin when it was bet.
	 */
	private void CalcResultCoin(int spritNum) {
        getCoin = betCoin;
        // After a split each hand's stake is half the total bet.
        if (spritFlag) getCoin = getCoin / 2;
        if (gameResult[spritNum] == 0) {
        	// Blackjack without even money pays 2.5 times the stake, truncated, so a stake of 3
        	// returns 7; other wins and even money return double.
        	if (mCard.CheckBlackJackFlag(false, spritNum) && !evenMoneyFlag) {
        		float temp = getCoin * 2.5f;
        		getCoin = (int)temp;
        	}
        	else getCoin = getCoin * 2;
        } else if (gameResult[spritNum] == 2) {
        	// A draw returns the stake, or double with even money; a loss returns nothing.
        	if (evenMoneyFlag) getCoin = getCoin * 2;
        } else {
        	getCoin = 0;
        }
        posseCoin += getCoin;

        // The animation receives this hand's payout so it can tell a loss from a return.
        SetResultCoinMoveSpeed(getCoin);
	}

	/**
	 * For a zero payout the bet-pile coins fly off the top centre; otherwise they return to the
	 * stack, and any payout beyond them is shown by sending row 1 coins out.
	 */
	private void SetResultCoinMoveSpeed(int getCoin) {
		int count = 0;
		for (int j = 0; j < 20; j++) {
			PointF GOAL_POS = new PointF(0, 0);
			float COIN_SPACE = 5 * mScaleHeight;
			// Lost coins aim above the top edge, stacked by how many have already been sent.
			if (getCoin == 0){
				GOAL_POS.x = mScreenWidth * .5f;
				GOAL_POS.y = -coinSize.y - (count * COIN_SPACE);
			} else {
				GOAL_POS.x = FIRST_COIN_POS[0].x;
				GOAL_POS.y = FIRST_COIN_POS[0].y - (j * COIN_SPACE);
			}
			//表示中のコインで、移動状態じゃないものを移動
			if (dispCoinFlag[0][j] && coinPos[0][j].x != FIRST_COIN_POS[0].x && !(moveCoinSpeed[0][j].x > 0)) {
				// At most betCoin coins are moved from the pile.
				count++;
				moveCoinSpeed[0][j].x = (GOAL_POS.x - coinPos[0][j].x) / 8;
				moveCoinSpeed[0][j].y = (GOAL_POS.y - coinPos[0][j].y) / 8;
				if (count == betCoin) j = 20;
			}
		}
		// Row 1 makes up the difference: with a bet of 2 and a payout of 4, two pile coins return
		// and count reaches 4 after two row 1 coins, which head to the bottom centre.
		if (getCoin > count) {
			for (int i = MAX_COIN - 1; i > -1; i--) {
				moveCoinSpeed[1][i].x = (mScreenWidth * .5f - coinPos[1][i].x) / 8;
				moveCoinSpeed[1][i].y = (mScreenHeight - coinPos[1][i].y) / 8;
				count++;
				if (getCoin - count == 0) i = -1;
			}
		}
	}

	/**
	 * Animates the result for both rows: row 1 coins are hidden once a coin height below the
	 * bottom, row 0 coins moving up are hidden above the top, and row 0 coins moving down are
	 * restacked on the player's stack.
	 */
	private void MoveResultCoin() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < MAX_COIN; j++) {
				//表示されていなかったり、移動状態じゃないコインの処理を飛ばす
				if (!dispCoinFlag[i][j] || (moveCoinSpeed[i][j].x == 0 && moveCoinSpeed[i][j].y == 0)) continue;
				coinPos[i][j].x += moveCoinSpeed[i][j].x;
				coinPos[i][j].y += moveCoinSpeed[i][j].y;
				//慣性で1割減
				moveCoinSpeed[i][j].x *= .9f;
				moveCoinSpeed[i][j].y *= .9f;
				if (i == 1) {
					if (coinPos[i][j].y > mScreenHeight + coinSize.y) {
						dispCoinFlag[i][j] = false;
					}
				} else {
					if (moveCoinSpeed[i][j].y <= 0) {
						if (coinPos[i][j].y < -coinSize.y) {
							dispCoinFlag[i][j] = false;
						}
					} else {
						// A returning coin snaps once it passes the stack's x, restacked above the
						// visible lower-index coins not heading to the pile.
						int count = 0;
						float COIN_SPACE = 5 * mScaleHeight;
						if (coinPos[i][j].x < FIRST_COIN_POS[i].x) {
							coinPos[i][j].x = FIRST_COIN_POS[i].x;
							if (j != 0) {
								for (int k = j - 1; k > -1; k--) {
									if (dispCoinFlag[i][k] && !(moveCoinSpeed[i][k].x > 0)) count++;
								}
							}
							coinPos[i][j].y = FIRST_COIN_POS[i].y - (count * COIN_SPACE);
							moveCoinSpeed[i][j].x = 0;
							moveCoinSpeed[i][j].y = 0;
						}
					}
				}
			}
		}
	}

    /**
     * Returns the prompt for kind 0 (bet), 1 (start) or 2 (choose a command) in Japanese or
     * English; other kinds or languages give an empty string.
     */
    private String GetMainText(int kind) {
    	String text = "";
        //日本語ver-----
        if (mActivity.GetLang().equals("ja")) {
            switch (kind) {
        	case 0:
        		text = "コインをタップして掛け金を追加して下さい";
        		break;

        	case 1:
        		text = "決定ボタンをタップしてゲームスタート";
        		break;

        	case 2:
        		text = "コマンドを選んで下さい";
        		break;
        	}
        }
        else if (mActivity.GetLang().equals("en")){
            switch (kind) {
            case 0:
                text = "Tap coin and select bet money";
                break;

            case 1:
                text = "Tap 'OK' and game start!!";
                break;

            case 2:
                text = "select a command button and tap 'OK'";
                break;
            }
        }
        return text;

    }
    
    /**
     * Measures the time since mPrevFPSCountNS, truncated to whole milliseconds, and formats the
     * result as "FPS:" with one decimal digit.
     */
    public void onFPSCountUpdate() {
        long now = System.nanoTime();
        long ns = (now - mPrevFPSCountNS);
        mPrevFPSCountNS = now;
        int ms = (int)(ns / 1000000); 
        double frameMS = ms / 60.0;
        double fps = 1000.0 / frameMS;
        int fpsInt = (int)Math.floor(fps);
        int fpsD = (int) Math.floor((fps - fpsInt) * 10.0);
        mFPSLabel = "FPS:" + String.valueOf(fpsInt) + "." + String.valueOf(fpsD);
    }

    /**
     * Fetches the localized help text off the UI thread; until it arrives, or if it fails,
     * helpText stays empty.
     */
    public void LoadJSON() {

        // ヘルプテキストの読み込み
        LoadJsonAsync loader = new LoadJsonAsync();
        loader.execute();
    }

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the main thread, so jsonData is
	 * written before it is parsed.
	 */
	class LoadJsonAsync extends AsyncTask<Object, Object, Object> {
	    @Override
	    protected Object doInBackground(Object... params) {
	        // 通信部分
            String url = "";
            if (mActivity.GetLang().equals("ja")) {
                url = baseUrl + "game/help.php" + "?lang=" + "ja" + "&game_id=21";
            }
            else if (mActivity.GetLang().equals("en")) {
                url = baseUrl + "game/help.php" + "?lang=" + "en" + "&game_id=21";
            }

	        // Util.sendRequest performs the request; its result is kept raw and parsed only in
	        // onPostExecute.
	        jsonData = Util.sendRequest(url);

	        return null;
	    }
	 
	    protected void onPostExecute(Object result) {
	        try {
	        	// A null reply, invalid JSON or a missing "help" key is caught and printed,
	        	// leaving helpText unchanged.
	        	JSONObject jsonObject = new JSONObject(jsonData);
	
	            helpText = jsonObject.getString("help");

	        } catch (JSONException | NullPointerException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	//ゲームを終了する
	private void exitGame() {
		// Finishing the activity ends the game; the loop stops when surfaceDestroyed clears
		// mGameRunning.
		mActivity.finish();
	}

    /**
     * Looks up a card image by name, "c" followed by the value, so value 5 loads the drawable
     * named c5, then scales it like the card backs.
     */
    private Bitmap SetCardGraph(int cardVal) {
	    Resources res = mActivity.getResources();
        int imgId;
        String resStrName = "c"+cardVal;
        Log.d("card", resStrName);
        imgId = res.getIdentifier(resStrName, "drawable", mActivity.getPackageName());
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), imgId);
        return ScaleBMP(bmp, mScaleWidth, mScaleWidth);
    }
    
	//各種Draw関係----------------------------------------
	private void gameDraw(Canvas cv) {
	    // Draws back to front: black clear, background, cards, coins, buttons, commands, then
	    // text, with the fold dialog drawn inside DrawText and so on top. Any exception is
	    // swallowed so the loop keeps running; the caller still posts the canvas.
	    try {
	        cv.drawARGB(255, 0, 0, 0);

			//背景を描く
			cv.drawBitmap(mBodyImage, 0, 0, null);

			DrawCard(cv);

			DrawCoint(cv);
			DrawButton(cv);
			DrawCommand(cv);
			DrawText(cv);

            switch(menuState){
                case 0 :
                    break;
                case 1:
                    break;
                default:
            }
	    }
	    catch (Exception e){

	    }
	}
    
	//画像類の描画-----
    private void DrawCard(Canvas cv) {
    	// The deck image is drawn first; undealt slots sit at the same position with card backs,
    	// so they look like the deck.
    	cv.drawBitmap(cardDeckImg, FIRST_CARD_POS.x, FIRST_CARD_POS.y, null);
        for (int i = 0; i < MAX_HAND; i++) {
            cv.drawBitmap(dealersCardImg[i], dealersCardPos[i].x, dealersCardPos[i].y, null);
            for (int j = 0; j < 2; j++) {
            	cv.drawBitmap(playerCardImg[j][i], playerCardPos[j][i].x, playerCardPos[j][i].y, null);
            }
        }
    }

    /**
     * Pulses the coin highlight and draws both rows bottom to top, so higher coins in a stack
     * cover the ones below.
     */
    private void DrawCoint(Canvas cv) {
        Paint paintCoin = new Paint();

        //光コインの判定
        for (int i = 0; i < 3; i++) {
	        // The counter advances three steps per frame and wraps after 60, so one pulse lasts
	        // about 20 frames.
	        shineCoinCount++;
	        paintCoin.setAlpha(SetImageAlpha(shineCoinCount));
	        if (shineCoinCount > 60) shineCoinCount = 0;
	    }
        
		boolean[][] drawFlag = new boolean[2][MAX_COIN];
		float[][] posY = new float[2][MAX_COIN];

		//コインのY座標を取得
        for (int j = 0; j < 2; j++) {
	        for (int i = 0; i < MAX_COIN; i++) {
	        	posY[j][i] = coinPos[j][i].y;
	        	drawFlag[j][i] = false;
	        }
        }

        // The y values are sorted and walked from the largest, the lowest on screen, down; for
        // each value the first undrawn visible coin with that y is drawn, so stacks overlap
        // correctly.
        Arrays.sort(posY[0]);
        Arrays.sort(posY[1]);
		//描画
		for (int k = 0; k < 2; k++) {
			for (int i = MAX_COIN - 1; i > -1; i--) {
				for (int j = 0; j < MAX_COIN; j++) {
					if (dispCoinFlag[k][j] && !drawFlag[k][j] && posY[k][i] == coinPos[k][j].y) {
				        cv.drawBitmap(coinImg, coinPos[k][j].x, coinPos[k][j].y, null);
				        if (shineCoinFlag[j] && k == 0) cv.drawBitmap(shineCoinImg, coinPos[k][j].x, coinPos[k][j].y, paintCoin);
						drawFlag[k][j] = true;
						j = MAX_COIN;
					}
				}
			}
		}
    }

    /**
     * Draws visible buttons; the decide button gets a pulsing overlay on the same counter scheme
     * as the coins.
     */
    private void DrawButton(Canvas cv) {
    	Paint paint = new Paint();
        //決定ボタン光用
        for (int i = 0; i < 3; i++) {
	        shineButtonCount++;
	        paint.setAlpha(SetImageAlpha(shineButtonCount));
	        if (shineButtonCount > 60) shineButtonCount = 0;
	    }

        for (int i = 0; i < MAX_BUTTON; i++) {
        	if (dispButtonFlag[i]) {
                cv.drawBitmap(buttonImg[i], buttonPos[i].x, buttonPos[i].y, null);
                if (i == 0) cv.drawBitmap(shineButtonImg, buttonPos[i].x, buttonPos[i].y, paint);
        	}
        }
    }

    /**
     * Commands are drawn centred on commandPos; a selected one gets the dark overlay.
     */
    private void DrawCommand(Canvas cv) {
        for (int i = 0; i < 2; i++) {
        	for (int j = 0; j < MAX_COMMAND; j++) {
        		if (dispCommandFlag[i][j]) {
        			cv.drawBitmap(commandImg[j], commandPos[i][j].x - commandSize.x * .5f, commandPos[i][j].y - commandSize.y * .5f, null);
        			if (pushCommandFlag[i][j])
        				cv.drawBitmap(blackCommandImg, commandPos[i][j].x  - commandSize.x * .5f, commandPos[i][j].y  - commandSize.y * .5f, null);
        		}
        	}
	    }
    }

    /**
     * Draws the result texts, the dealer and player totals, the coin and bet counts, the main
     * prompt and, last, the fold dialog.
     */
    public void DrawText(Canvas cv) {
    	float posX = mScreenWidth/2;
    	float posY = mScreenHeight/2;
    	float fontSize = 40 * mScaleWidth;
    	// Result texts use the screen centre, with the split hand's 200 scaled px to the left.
    	if (menuState == RESULT_STATE) {
    		for (int i = 0; i < 2; i++) {
                if (i == 1 && !spritFlag) continue;
    			SetDrawText(resultText[i], posX - i * 200 * mScaleWidth, posY, cv, (int)fontSize);
    		}
		}
    	String text = "";
    	// The dealer's total is shown only from the dealer's turn on, so the hole card's value
    	// stays hidden during the player's turn.
    	if (gameState == 2 || gameState == 3 || menuState == RESULT_STATE) {
    		posY = mScreenHeight / 2 - (250 * mScaleHeight);
        	if (mCard.CheckBlackJackFlag(true, 0)) {
        		if (mActivity.GetLang().equals("ja")) text = "ブラックジャック！";
        		else if (mActivity.GetLang().equals("en")) text = "BlackJack!";
        	}
        	else {
        		if (mActivity.GetLang().equals("ja")) text = "ディーラーの数：" + String.valueOf(mCard.GetSumCardNum(true, 0));
        		else if (mActivity.GetLang().equals("en")) text = "dealers num：" + String.valueOf(mCard.GetSumCardNum(true, 0));
        	}
        	SetDrawText(text, posX, posY, cv, (int)fontSize);
    	}
    	for (int i = 0; i < 2; i++) {
    		int num = mCard.GetSumCardNum(false, i);
    		// A hand with a total of 0 has no cards, so the split hand's total appears only after
    		// a split; it is drawn 300 scaled px left.
    		if (num > 0) {
        		text = "";
        		posY = mScreenHeight / 2 + (250 * mScaleHeight);
	        	if (mCard.CheckBlackJackFlag(false, i)) {
	        		if (mActivity.GetLang().equals("ja")) text = "ブラックジャック！";
	        		else if (mActivity.GetLang().equals("en")) text = "BlackJack!";
	        	}
	        	else {
	        		if (mActivity.GetLang().equals("ja")) text = "あなたの数：" + String.valueOf(num);
	        		else if (mActivity.GetLang().equals("en")) text = "your num：" + String.valueOf(num);
	        	}
	        	SetDrawText(text, posX - i * 300 * mScaleWidth, posY, cv, (int)fontSize);
    		}
    	}

        // The coin count sits centred under the stack and the bet two coin widths to its right.
        posX = FIRST_COIN_POS[0].x + (coinSize.x * .5f);
    	posY = FIRST_COIN_POS[0].y + coinSize.y;
    	fontSize = 30 * mScaleWidth;
    	SetDrawText(String.valueOf(posseCoin), posX, posY, cv, (int)fontSize);
    	posX = FIRST_COIN_POS[0].x + (coinSize.x * 2.5f);
        if (mActivity.GetLang().equals("ja")) {
        	SetDrawText("賭金：" + String.valueOf(betCoin), posX, posY, cv, (int)fontSize);
        }
        else if (mActivity.GetLang().equals("en")) {
        	SetDrawText("bet：" + String.valueOf(betCoin), posX, posY, cv, (int)fontSize);
        }

        float f = FIRST_COIN_POS[0].x + (coinSize.x * 6);

        if (dispMainTextFlag) {
	    	posX = mScreenWidth/2;
	    	posY = 80 * mScaleHeight;
	    	fontSize = 36 * mScaleWidth;
	    	SetDrawText(mainText, posX, posY, cv, (int)fontSize);
        }

    	// Drawn last so the dialog covers everything else.
    	if (dispDialogFlag) DrawDialog(cv);
    }

    /**
     * Draws text centred on posX with posY as the baseline: first a black outline at alpha 119 and
     * stroke width fontSize / 8 (5 px for size 40), then white fill at the same spot.
     */
    public void SetDrawText(String text, float posX, float posY, Canvas cv, int fontSize) {
        Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	float edgeSize = fontSize / 8.0f;
        paint.setStrokeWidth(edgeSize);
        paint.setColor(Color.BLACK);
        paint.setAlpha(119);
        paint.setTextSize(fontSize);
        paint.setStyle(Paint.Style.STROKE);
        // The width is measured once with the stroke paint and used for both passes, so outline
        // and fill line up.
        float textWidth = paint.measureText(text);
        cv.drawText(text, posX - textWidth/2, posY, paint);

    	Paint paint1 = new Paint();
    	paint1.setAntiAlias(true);
        paint1.setStrokeWidth(0);
        paint1.setColor(Color.WHITE);
        paint1.setTextSize(fontSize);
        paint1.setStyle(Paint.Style.FILL);
        cv.drawText(text, posX - textWidth/2, posY, paint1);
    }

    /**
     * The background image is centred using its 422 x 260 layout size, scaled; the buttons use the
     * top-left corners from InitDialog.
     */
    public void DrawDialog(Canvas cv) {
    	cv.drawBitmap(mDialogBack, dialogPosX[0] - 422 * mScaleWidth / 2, dialogPosY[0] - 260 * mScaleHeight / 2, null);
    	cv.drawBitmap(mDialogYes, dialogPosX[1], dialogPosY[1], null);
    	cv.drawBitmap(mDialogNo, dialogPosX[2], dialogPosY[2], null);
    	float posX = mScreenWidth/2 - 10 * mScaleWidth;
    	float posY = mScreenHeight/2 - DIALOG_BUTTON_Y * 2;
    	float fontSize = 30 * mScaleWidth;
    	SetDrawText(dialogTitleText, posX, posY, cv, (int)fontSize);
    	posY = mScreenHeight/2;
    	fontSize = 30 * mScaleWidth;
    	SetDrawText(dialogText, posX, posY, cv, (int)fontSize);
    	posY = mScreenHeight/2 + mScaleHeight * 30;
    	SetDrawText(dialogText2, posX, posY, cv, (int)fontSize);
    }
    
    /**
     * Maps the pulse counter to an alpha: rising 4 per step to 80 at count 20, falling back to 0
     * by 40 and staying 0 until the wrap at 60; count 10 and count 30 both give 40.
     */
    public int SetImageAlpha(int count) {
    	float alpha = count * 4;
    	if (count > 20) {
    		alpha = 80;
    		alpha -= (count - 20) * 4;
    	}
    	if (alpha < 0) alpha = 0;
    	return (int)alpha;
    }
    
}
