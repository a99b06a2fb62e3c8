/*
 * Runs a two-sided puzzle battle screen, against either a CPU opponent or a remote player reached
 * over UDP. onCreate reads both players' ids and addresses from the Intent, builds the views and
 * animations, and starts a chain of status loads; loadJsonPost then starts the 100 ms TimerHandler
 * tick and, for network games, a ReceiveLoop thread. On each tick the host or guest sends a
 * colon-separated state string carrying playerData[0].command and commandNo. Received datagrams
 * are posted back to the main thread and dispatched by process, which also runs every delayed
 * game, item and effect message by its numeric code. HP is changed only on the host, and the guest
 * mirrors it; showGameOver1 sets finish, and showGameOver2 shows the outcome and reports it once.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives drop-clear, damage and sound callbacks from PuzzleSurfaceView through PuzzleInterface,
 * and keeps all battle state for both sides in fields that are read and written on the main
 * thread.
 */
@SuppressLint("WrongCall")
public class PuzzleBattleActivity extends Activity implements
PuzzleInterface{

	private Context context;
	private Resources resources;	
	private TextView textViewPlayerHp;
	private TextView textViewEnemyHp;
	private ImageView imageViewMainChar;
	private LinearLayout linearLayoutEffect;
	private ProgressBar progressBarEnemyTime;	
	private PuzzleSurfaceView surfaceView;
	private CustomProgressView customProgressViewEnemyHp;
	private CustomProgressView customProgressViewPlayerHp;
	private FrameLayout frameLayoutBattleMessage;	
	private FrameLayout frameLayoutBattleItem;
	private PuzzleItem puzzleItem;
	/**
	 * Index 0 is always the local player and index 1 the opponent, whether that is a remote peer
	 * or the CPU built by setCpuParam.
	 */
	private PuzzleBattlePlayerData[] playerData = new PuzzleBattlePlayerData[2];
	private SoundLite sound;
	private AnimationDrawable loading;
	/**
	 * Only slot 4 is ever filled, by setAnimationDrawable(4), and it holds the looping background
	 * shown behind a strong item's effect.
	 */
	private AnimationDrawable[] animationDrawable = new AnimationDrawable[5];
	
	/**
	 * Activity opened by finishActivity; it is chosen in onCreate from the classic-layout
	 * preference.
	 */
	private Class<?> className;
	/**
	 * Reused for every outgoing state string so that a tick allocates no new builder; sbc is kept
	 * apart so getAttackCommand can run while sb holds data.
	 */
	private StringBuilder sb;
	private StringBuilder sbc;
    /**
     * Counts 100 ms ticks, so 1200 is two minutes of battle. Before the start it also ticks down
     * and paces the connection handshake in sendDataReady, then showGameStartGo resets it to
     * timeCounterMax.
     */
    private int timeCounter = 1200;
    private int timeCounterMax = 1200;
    private Handler handler;
    private TimerHandler timerHandler;
    private boolean mBoot = false;
    private String statusUrl;
    /**
     * Outcome from the local player's side: 1 win, 2 loss, 3 draw. It is set by showGameOver1 and
     * read later by showTimeUp's animation listener.
     */
    private int result = 2;
    /**
     * Item chosen in onClickUseItem and held until the server reply reaches recvDataItem.
     */
    private int useItemId = 0;
    /**
     * Job ids on either side of the opponent's job in a cycle of four, set in setParamDamage and
     * used by getEnemyDamage to weigh combos.
     */
    private int plusJob = 0;
    private int minusJob = 0;
    private int gold = 0;
    private int exp = 0;
    /**
     * Points shown to the player; loaded from status, then rewritten from the outcome and item use
     * in showGameOver2.
     */
    private int winPoint;
    /**
     * cpu means the opponent id was 0. host is the side whose HP values and results both sides
     * accept.
     */
    private boolean cpu = false;
    private boolean host = false;
    /**
     * finish becomes true once the battle ends and stays true; most effect and damage methods
     * return early once it is set.
     */
    private boolean finish = false;
    /**
     * Set only when the "Go" animation ends; before that the board is locked and the tick sends
     * handshake packets instead of state.
     */
    private boolean start = false;
    /**
     * ready means the opponent's image has loaded. receiveReady and receiveStart record which
     * handshake codes have arrived from the peer.
     */
    private boolean ready = false;
    private boolean receiveReady = false;
    private boolean receiveStart = false;
    /**
     * Condition of the ReceiveLoop thread; onDestroy clears it, and the thread stops once its
     * current receive times out.
     */
    private boolean receiveLoop;
    /**
     * Time of the last datagram received, compared in checkConnect against a ten-second limit.
     */
    private long time;
    /**
     * Base damage per attack, fixed once in setParamDamage and scaled per combo in getEnemyDamage.
     */
    private double paramDamage = 0;
    /**
     * 1 after a network change made the local player lose; it stops showGameOver2 from reporting
     * and changes the win-point message.
     */
    private int disconnect = 0;
    /**
     * Five item slots parsed from the deck; id 0 marks an empty slot.
     */
    private int[] itemIds = new int[5];
    private String[] itemCodes = new String[5];
    /**
     * Which player's status loadJsonAsync is fetching; it reaches 2 once both are known.
     */
    private int playerIndex = 0;
    private String useItemCode;
    private View useItemView;
    /**
     * Blocks a second item tap while a use request is pending; it is released by the reply, by a
     * refusal, or by message 24 after two seconds.
     */
    private boolean itemLock = false;
    /**
     * Makes sendResult run at most once per battle, whichever of the end paths reaches it first.
     */
    private boolean sendResult = false;

    /**
     * Fades built in onCreate with fill-after, so each view stays at its final alpha; the numbers
     * only tell them apart by duration and user.
     */
    private AlphaAnimation alphaFlash;
	private AlphaAnimation alphaIn1;
	private AlphaAnimation alphaIn2;
	private AlphaAnimation alphaOut1;
	private AlphaAnimation alphaOut2;
	private AlphaAnimation alphaOut3;
	private AlphaAnimation alphaOut4;
	private AlphaAnimation alphaOut5;
	private AlphaAnimation alphaOut6;
	private AlphaAnimation alphaOut7;
	private AlphaAnimation alphaOut8;
	private AlphaAnimation alphaOut9;
    private TranslateAnimation translateOut;
    private TranslateAnimation translateIn;
    private TranslateAnimation translateMessageOut;
    private TranslateAnimation translateMessageIn;
    private AnimationSet animationPlayerQuake;
    private AnimationSet animationEnemyQuake;
    /**
     * Registered in setNetworkEvent and unregistered in onDestroy.
     */
    private BroadcastReceiver connectivityActionReceiver;
   	/**
   	 * Connection type captured at creation; any later broadcast reporting a different type counts
   	 * as a disconnect.
   	 */
   	private NetworkStatus networkStatus;
   	
    /**
     * Built by sendResult and read on a worker thread by sendRequestAsync.
     */
    public String sendUrlResult;
    public String sendUrlDelete;    
    /**
     * Socket owned by the application object and shared by the sender tasks and ReceiveLoop; it is
     * closed in onDestroy.
     */
    private DatagramSocket socket;
	/**
	 * Relay host that packets are routed through once setTurn switches the opponent's address.
	 */
	private static final String TURN_SERVER_IP = ExApplication.serverIp("203.0.113.17");	
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity reads from the application object only the socket, and only in network
        // games.
        ExApplication app = (ExApplication) getApplication();	
        context = getApplicationContext();
        resources = getResources();
        handler = new Handler();
        puzzleItem = new PuzzleItem(this);
        timerHandler = new TimerHandler(this);
        playerData[0] = new PuzzleBattlePlayerData();
        playerData[1] = new PuzzleBattlePlayerData();
        receiveLoop = true;
       	
        Intent intent = getIntent();
        int[] userId = intent.getIntArrayExtra("userId");
        int[] port = intent.getIntArrayExtra("port");
        String[] globalIp = intent.getStringArrayExtra("globalIp");
        String[] localIp = intent.getStringArrayExtra("localIp");
		playerData[0].id = userId[0];
		playerData[1].id = userId[1];
        // An opponent id of 0 marks a CPU battle, and the local side is then always host.
        if (playerData[1].id == 0) {
        	cpu = true;
        	host = true;
        } else {
        	cpu = false;
        	// The lower user id becomes host, so both peers make the same choice without
        	// exchanging anything.
        	host = (userId[0] < userId[1]);   
            playerData[0].port = port[0];
            playerData[0].localIp = localIp[0];
            playerData[0].globalIp = globalIp[0];
            playerData[1].port = port[1];
            playerData[1].localIp = localIp[1];
            playerData[1].globalIp = globalIp[1];
    		// When both players report the same global address, packets go through the relay from
    		// the start; otherwise they go straight to the opponent's global address and port.
    		if (globalIp[1].equals(globalIp[0])) {
    			setTurn();
    		} else {
    			playerData[1].sendPort = port[1];
    			try {
    				playerData[1].inetAddress = InetAddress.getByName(globalIp[1]);
    			} catch (UnknownHostException e) {
    				e.printStackTrace();
    			}
    		}
            try {
            	socket = app.getSocket();
            	// A 500 ms timeout makes ReceiveLoop's blocking receive return regularly, so the
            	// loop can notice receiveLoop turning false.
            	socket.setSoTimeout(500);
            } catch (SocketException e) {
            	e.printStackTrace();
            }            
        }
        // The host string also carries both HP values, so it gets the larger starting capacity.
        int buff = (host) ? 256 : 64;
        sb = new StringBuilder(buff);
        sbc = new StringBuilder(64);
        
        int configLang = intent.getIntExtra("configLang", 0);
        Util.setLocale(context, configLang);        
        // Screen sizes cached under "frame"; every size computed below becomes 0 if they are
        // missing.
        SharedPreferences prefFrame = getSharedPreferences("frame", 0);
        int displayWidth = prefFrame.getInt("displayWidth", 0);
        int displayHeight = prefFrame.getInt("displayHeight", 0);
        int loadingHeight = prefFrame.getInt("loadingHeight", 0);        
        SharedPreferences prefConfig = getSharedPreferences("config", 0);        
        boolean configBgm = prefConfig.getBoolean("bgmCheck", true);
		boolean configSe = prefConfig.getBoolean("seCheck", true);
		boolean classicCheck = prefConfig.getBoolean("classicCheck", false);
        
        // Registered before the layout is set, so the baseline connection type is known from the
        // start.
        setNetworkEvent();
        setContentView(R.layout.activity_puzzle_battle);
        
        RelativeLayout relativeLayoutMain = (RelativeLayout) findViewById(R.id.relativeLayoutMain);
        textViewPlayerHp = (TextView) findViewById(R.id.textViewPlayerHp);
        textViewEnemyHp = (TextView) findViewById(R.id.textViewEnemyHp);
        imageViewMainChar = (ImageView) findViewById(R.id.imageViewMainChar);
        linearLayoutEffect = (LinearLayout) findViewById(R.id.linearLayoutEffect);
        progressBarEnemyTime = (ProgressBar) findViewById(R.id.progressBarEnemyTime);
        frameLayoutBattleItem = (FrameLayout) findViewById(R.id.frameLayoutBattleItem);
        surfaceView = (PuzzleSurfaceView) findViewById(R.id.surfaceView);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Puts the transparent board surface above the other views so the drops draw over the
        // battle background.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setInterface(this);
        surfaceView.textViewCombo = (TextView) findViewById(R.id.textViewCombo);
        surfaceView.textViewDamage = (TextView) findViewById(R.id.textViewEnemyDamage);
        surfaceView.imageViewDrop = (ImageView) findViewById(R.id.imageViewDrop);
        surfaceView.linearLayoutLock = (LinearLayout) findViewById(R.id.linearLayoutLock);        
		// The board stays locked until showGameStartGo finishes.
		surfaceView.setLock(true);
        customProgressViewEnemyHp = (CustomProgressView) findViewById(R.id.customProgressViewEnemyHp);
        customProgressViewPlayerHp = (CustomProgressView) findViewById(R.id.customProgressViewPlayerHp);                
        frameLayoutBattleMessage = (FrameLayout) findViewById(R.id.frameLayoutBattleMessage);
        ImageView imageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
		LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);
        // The spinner is the view's background drawable, so the layout must declare an
        // AnimationDrawable there.
        loading = (AnimationDrawable) imageViewLoading.getBackground();
        loading.start();
        
        setAnimationDrawable(4);
        statusUrl = "http://battle-server.example/api/status_get.php?json=on&game=3&id=";
        // Starts the status chain with the local player; loadJsonAsync moves on to the opponent by
        // itself.
        loadJson(statusUrl + playerData[0].id);
        
        // The board is six drops wide and five high, and a dragged drop is drawn 1.5 times larger:
        // a 720 px width gives 120 px drops, a 600 px board and a 180 px dragged drop.
        int dropSize = (int) (displayWidth / 6.0f);
        int mainHeight = (int) (dropSize * 5.0f);
        int dropSizeMove = (int) (dropSize * 1.5f);
        
        // サウンド
        sound = new SoundLite(getApplicationContext(), configBgm, configSe, false);
        sound.loadSe(R.raw.se87);
        sound.loadSe(R.raw.se11);
        sound.loadSe(R.raw.se54);
        sound.loadSe(R.raw.se25);
        sound.loadSe(R.raw.pzb_move1);
        sound.loadSe(R.raw.pzb_combo1);
        sound.loadSe(R.raw.pzb_enemy_damage);
        sound.loadSe(R.raw.pzb_player_damage);
        sound.loadSe(R.raw.se4);
        sound.loadSe(R.raw.se47);
        sound.loadSe(R.raw.se31);
        sound.loadSe(R.raw.se29);
        sound.loadSe(R.raw.se20);
        sound.loadSe(R.raw.se21);
        sound.loadSe(R.raw.se109);        
        sound.loadSe(R.raw.jingle13);
        sound.loadSe(R.raw.jingle14);        
        
        // The screen to return to depends on the classic-layout setting.
        className = (classicCheck) ? UI1MainActivity.class : UI2MainActivity.class;
        
        // レイアウト設定
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mainHeight);
		relativeLayoutMain.setLayoutParams(params1);
		surfaceView.setSize(dropSize, dropSizeMove);
		surfaceView.initDrops();
		surfaceView.setBoss(false);
		
		// ドロップ移動
		surfaceView.paramsDrop = new RelativeLayout.LayoutParams(
				dropSizeMove, dropSizeMove);
		surfaceView.imageViewDrop.setLayoutParams(surfaceView.paramsDrop);
		surfaceView.imageViewDrop.setAlpha(0.5f);
		
		// コンボ表示
		surfaceView.paramsCombo = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// アイテム画面
        int marginBottom = Util.dipToPx(context, 20);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, 0, 0, marginBottom);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		frameLayoutBattleItem.setLayoutParams(params2);
		
		// メッセージ画面
        int messageHeight = (int) ((double) displayWidth / 640 * 370);
		RelativeLayout.LayoutParams paramsMessage = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, messageHeight);
		paramsMessage.setMargins(0, 0, 0, marginBottom);
		paramsMessage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		frameLayoutBattleMessage.setLayoutParams(paramsMessage);
		
		// エフェクト画像
        ImageView imageViewEffectItem = (ImageView) findViewById(R.id.imageViewEffectItem);
        // Square effect image sized to the height left below the board: 1280 minus 600 gives 680
        // px.
        int effectHeight = displayHeight - mainHeight;
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(effectHeight, effectHeight);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageViewEffectItem.setLayoutParams(params3);
        
		// ゲーム終了ボタン
        int buttonWidth = (int) (displayWidth * 0.3f);
        int buttonHeight = (int) (buttonWidth / 287.0f * 124.0f);
        RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        params9.addRule(RelativeLayout.CENTER_IN_PARENT);
        findViewById(R.id.imageViewEndButton).setLayoutParams(params9);
		
		// アニメーション設定
		long time50 = 1 * 50;
		long time100 = 2 * 50;
		long time200 = 4 * 50;
		long time400 = 8 * 50;
    	
		// ゲーム開始
		ScaleAnimation scaleGameStartHide = new ScaleAnimation(0.9f, 1.2f, 0.9f, 1.2f
				, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaGameStartHide = new AlphaAnimation(1.0f, 0.0f);		

		// Standard fades; because they fill after, a view keeps the end alpha until another
		// animation replaces it.
		alphaIn1 = getAlphaAnimation(0f, 1f, 1000, 0);
		alphaIn2 = getAlphaAnimation(0f, 1f, 1000, 0);
        alphaOut1 = getAlphaAnimation(1f, 0f, 2000, 0);
        alphaOut2 = getAlphaAnimation(1f, 0f, 2000, 0);
        alphaOut3 = getAlphaAnimation(1f, 0f, 1000, 0);
        alphaOut4 = getAlphaAnimation(1f, 0f, 2000, 0);
        alphaOut5 = getAlphaAnimation(1f, 0f, 3000, 0);
        alphaOut6 = getAlphaAnimation(1f, 0f, 400, 0);
        alphaOut7 = getAlphaAnimation(1f, 0f, 4000, 0);
        alphaOut8 = getAlphaAnimation(1f, 0f, 4000, 0);
        alphaOut9 = getAlphaAnimation(1f, 0f, 1000, 0);
        
		scaleGameStartHide.setDuration(time400);
		alphaGameStartHide.setDuration(time400);
		
		// 画面下からスライドイン＆アウト
        translateMessageIn = new TranslateAnimation(
    			0, 0, messageHeight, 0);
        translateMessageIn.setDuration(time200);
        // The panel is made visible when the slide starts, so it can be seen while it rises from
        // below by its own height.
        translateMessageIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            	frameLayoutBattleMessage.setVisibility(View.VISIBLE);
            }

			@Override
			public void onAnimationEnd(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}        	
        });

        translateMessageOut = new TranslateAnimation(
    			0, 0, 0, messageHeight);
        translateMessageOut.setDuration(time200);
        // The panel goes GONE only after it has slid out, so it stays visible while moving.
        translateMessageOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

			@Override
			public void onAnimationEnd(Animation animation) {
            	frameLayoutBattleMessage.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}        	
        });
        
		// 画面下からスライドイン＆アウト
        int itemViewHeight = (int) ((double) displayWidth / 540 * 84);
        // Item bar slide distance keeps a 540:84 ratio to the width; 720 px gives 112 px.
        translateIn = new TranslateAnimation(
    			0, 0, itemViewHeight, 0);
        translateIn.setDuration(time200);
        translateIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            	frameLayoutBattleItem.setVisibility(View.VISIBLE);
            }

			@Override
			public void onAnimationEnd(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}        	
        });

        translateOut = new TranslateAnimation(
    			0, 0, 0, itemViewHeight);
        translateOut.setDuration(time200);
        translateOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

			@Override
			public void onAnimationEnd(Animation animation) {
            	frameLayoutBattleItem.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}        	
        });

		// アニメーション：振動（プレイヤー）
		TranslateAnimation translateQuake11 = new TranslateAnimation(
				0, 20, 0, 0);
		TranslateAnimation translateQuake12 = new TranslateAnimation(
				0, -20, 0, 0);
		TranslateAnimation translateQuake13 = new TranslateAnimation(
				0, 0, 0, 20);
		TranslateAnimation translateQuake14 = new TranslateAnimation(
				0, 0, 0, -20);
		TranslateAnimation translateQuake21 = new TranslateAnimation(
				0, 20, 0, 0);
		TranslateAnimation translateQuake22 = new TranslateAnimation(
				0, -20, 0, 0);
		TranslateAnimation translateQuake23 = new TranslateAnimation(
				0, 0, 0, 20);
		TranslateAnimation translateQuake24 = new TranslateAnimation(
				0, 0, 0, -20);
		translateQuake11.setDuration(time50);
		translateQuake12.setDuration(time50);
		translateQuake13.setDuration(time50);
		translateQuake14.setDuration(time50);
		translateQuake21.setDuration(time50);
		translateQuake22.setDuration(time50);
		translateQuake23.setDuration(time50);
		translateQuake24.setDuration(time50);
		// Staggered offsets chain the eight 50 ms nudges one after another (right, left, down, up,
		// twice), so a shake lasts 400 ms.
		translateQuake12.setStartOffset(time50);
		translateQuake13.setStartOffset(time50 * 2);
		translateQuake14.setStartOffset(time50 * 3);
		translateQuake21.setStartOffset(time50 * 4);
		translateQuake22.setStartOffset(time50 * 5);
		translateQuake23.setStartOffset(time50 * 6);
		translateQuake24.setStartOffset(time50 * 7);
		
		animationPlayerQuake = new AnimationSet(true);
		animationPlayerQuake.addAnimation(translateQuake11);
		animationPlayerQuake.addAnimation(translateQuake12);
		animationPlayerQuake.addAnimation(translateQuake13);
		animationPlayerQuake.addAnimation(translateQuake14);
		animationPlayerQuake.addAnimation(translateQuake21);
		animationPlayerQuake.addAnimation(translateQuake22);
		animationPlayerQuake.addAnimation(translateQuake23);
		animationPlayerQuake.addAnimation(translateQuake24);
		
		// アニメーション：振動（エネミー）
		animationEnemyQuake = new AnimationSet(true);
		// The enemy shake reuses the same eight TranslateAnimation objects in its own set.
		animationEnemyQuake.addAnimation(translateQuake11);
		animationEnemyQuake.addAnimation(translateQuake12);
		animationEnemyQuake.addAnimation(translateQuake13);
		animationEnemyQuake.addAnimation(translateQuake14);
		animationEnemyQuake.addAnimation(translateQuake21);
		animationEnemyQuake.addAnimation(translateQuake22);
		animationEnemyQuake.addAnimation(translateQuake23);
		animationEnemyQuake.addAnimation(translateQuake24);
		
		// アニメーション：フラッシュ
		alphaFlash = new AlphaAnimation(1f, 0f);
		// One 100 ms fade played three times, reversing each time, so a flash lasts 300 ms; the
		// effect layer is shown at the start and hidden again at the end.
		alphaFlash.setRepeatMode(Animation.REVERSE);
		alphaFlash.setRepeatCount(2);
		alphaFlash.setDuration(time100);
        alphaFlash.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            	linearLayoutEffect.setVisibility(View.VISIBLE);
            }

			@Override
			public void onAnimationEnd(Animation animation) {
				linearLayoutEffect.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});		
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The first focus change hides both bottom panels once; mBoot keeps later focus changes
		// from hiding them again.
		if(!mBoot){
			mBoot = true;		
			frameLayoutBattleMessage.setVisibility(View.GONE);
			frameLayoutBattleItem.setVisibility(View.GONE);
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        
        sound.stopBgm();
        // Leaving the screen ends the battle, since the activity finishes on pause.
        finish();
    }  
    
    @Override
	protected void onResume() {
		super.onResume();
		
        // Music restarts each time the screen comes back to the front.
        sound.startBgm(18, 0.6f);    		
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// Stops the receive thread and the tick before the views they touch are released.
    	receiveLoop = false;
    	stopTimer();
    	sound.stopBgm();
    	sound.finish();
    	puzzleItem.remove();
		unregisterReceiver(connectivityActionReceiver);
		// The async tasks test puzzleItem and process tests sound for null, so clearing these
		// fields is how late callbacks learn the screen is gone.
		handler = null;
		timerHandler = null;
		imageViewMainChar.setImageDrawable(null);
		imageViewMainChar.setBackgroundDrawable(null);
		imageViewMainChar = null;
		linearLayoutEffect = null;
		textViewPlayerHp = null;
		progressBarEnemyTime= null;
		customProgressViewPlayerHp = null;
		customProgressViewEnemyHp = null;
		frameLayoutBattleItem = null;
		surfaceView = null;
		puzzleItem = null;
		sound = null;
		loading = null;
		context = null;
		resources = null;
    	// Closing the socket also ends a receive that is still blocked.
    	if (socket != null) {
    		socket.close();
    	}
		System.runFinalization();
		System.gc();
    }

  	/**
  	 * 定義済IDを取得する
  	 * @param name 定義名
  	 * @param defType 定義タイプ
  	 * @return リソースID
  	 */
  	private int getId(String name, String defType) {
  		// getIdentifier gives 0 for a name that does not exist, which callers treat as "no
  		// resource".
  		return resources.getIdentifier(name, defType, getPackageName());
  	}	

	/**
	 * 汎用アニメーションセット
	 * @param type typeフラグ
	 */
	public void setAnimationDrawable(int type) {
		// Only type 4 is configured: a looping 100 ms-per-frame animation built from the
		// effect_item_bg array.
		boolean oneshot = true;
		int resImage = 0;
		int resArray = 0;
		int duration = 0;		
		switch(type){
		case 4:
			resImage = R.id.imageViewEffectItemBg;
			resArray = R.array.effect_item_bg;
			duration = 100;
			oneshot = false;
			break;
		}
		ImageView imageView = (ImageView) findViewById(resImage);
		animationDrawable[type] = new AnimationDrawable();
		animationDrawable[type].setOneShot(oneshot);
		BitmapFactory.Options options = new BitmapFactory.Options();				
		TypedArray images = getResources().obtainTypedArray(resArray);
		// Each array entry is decoded into its own bitmap frame, with pzb_clear used for an entry
		// that has no resource id.
		for(int i = 0, l= images.length(); i < l; i++){
			animationDrawable[type].addFrame(
					new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
					getResources(), images.getResourceId(i, R.drawable.pzb_clear), options)), duration);
		}
		// Looping animations crop to fill the view; one-shot ones stretch to it.
		ScaleType scaleType = (oneshot) ? ScaleType.FIT_XY : ScaleType.CENTER_CROP;
		imageView.setImageDrawable(animationDrawable[type]);
		imageView.setScaleType(scaleType);
		images.recycle();
	}
	
	/**
	 * Shows and starts the strong-item background; message 22 triggers it and message 23 ends it
	 * 1.3 s later.
	 */
	public void showAnimationItem() {
		findViewById(R.id.imageViewEffectItemBg).setVisibility(View.VISIBLE);
		animationDrawable[4].start();
	}
	
	public void hiddenAnimationItem() {
		// Stops and hides only a running animation, so a late message 23 has no effect.
		if (animationDrawable[4].isRunning()) {
			animationDrawable[4].stop();
			findViewById(R.id.imageViewEffectItemBg).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The item panel opens only while the battle is running.
	 */
	public void onClickShowItemButton(View v) {		
		// アイテム表示
		if (start && !finish) {
			sound.startSe(R.raw.se11, 0.3f);
			frameLayoutBattleItem.startAnimation(translateIn);			
		}
	}

	/**
	 * Closes the item panel first and the message panel only if no item panel is open;
	 * showGameOver1 calls this with a null view.
	 */
	public void onClickHiddenItemButton(View v) {
		// アイテム非表示
		if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
			frameLayoutBattleItem.startAnimation(translateOut);
		}
		// メッセージ非表示
		else if (frameLayoutBattleMessage.getVisibility() == View.VISIBLE) {
			showBattleMessageBox(false);
		}		
	}
	
	/**
	 * Splits a deck such as "a-0-b" on dashes, skipping empty parts; "0" becomes an empty slot
	 * with id 0, so that example fills slots 0 to 2 as item, empty, item. It stops after five
	 * entries.
	 */
	public void setItemDeck(String deck) {
		String[] _itemCodes = deck.split("-", -1);
		int i = 0;
		for (String itemCode : _itemCodes) {
			if (itemCode != null && !itemCode.equals("")) {
				itemIds[i] = (itemCode.equals("0")) ? 0 : puzzleItem.itemCodeToId(itemCode);
				itemCodes[i] = itemCode;
				i++;
				if (i > 4) break;
			}
		}		
	}
	
	/**
	 * Items come in pairs that share a check, the odd id being the weaker form. Any id not listed,
	 * including 0 for an empty slot, cannot be used.
	 */
	public boolean canUseItem(int _itemId) {
		boolean canUse = false;
		
		switch (_itemId) {
		case 1:
		case 2:
			if (playerData[0].hp != playerData[0].hpMax) canUse = true;
			break;
		// Cure items also count as usable when only HP is down.
		case 3:
		case 4:
			// 状態異常かHPが減っている場合のみ使用可
			if (playerData[0].comboLimit != 0
					|| surfaceView.getCloud() != 0
					|| surfaceView.getPoison() != 0
					|| playerData[0].hp != playerData[0].hpMax) {
				canUse = true;
			}
			break;
		case 5:
		case 6:
			if (playerData[0].reraise == 0) canUse = true;
			break;
		case 7:
		case 8:
			if (playerData[0].damageUp == 0) canUse = true;
			break;
		case 9:
		case 10:
			if (playerData[0].comboPlus == 0) canUse = true;
			break;
		case 11:
		case 12:
		case 19:
		case 20:
			canUse = true;
			break;
		// Items 13 to 18 act on the opponent's board or state, so a CPU battle rejects them.
		case 13:
		case 14:
			if (cpu) break;
			canUse = true;
			break;
		case 15:
		case 16:
			if (!cpu && playerData[1].darkness == 0) {
				canUse = true;
			}
			break;
		case 17:
		case 18:
			if (!cpu && playerData[1].comboLimit == 0) {
				canUse = true;
			}
			break;
		} 
		return canUse;
	}
	
	/**
	 * itemLock stays set from here until a refusal, the item being applied, or message 24.
	 */
	public void onClickUseItem(View v) {
		if (finish || itemLock) return;
		itemLock = true;

		switch (v.getId()) {
		case R.id.imageViewItem1:
			// The tapped slot decides the item; a view id outside the five slots keeps the
			// previous selection.
			useItemId = itemIds[0];
			useItemCode = itemCodes[0];
			break;
		case R.id.imageViewItem2:
			useItemId = itemIds[1];
			useItemCode = itemCodes[1];
			break;
		case R.id.imageViewItem3:
			useItemId = itemIds[2];
			useItemCode = itemCodes[2];
			break;
		case R.id.imageViewItem4:
			useItemId = itemIds[3];
			useItemCode = itemCodes[3];
			break;
		case R.id.imageViewItem5:
			useItemId = itemIds[4];
			useItemCode = itemCodes[4];
			break;
		}
		
		// The check runs on the local state before any request is sent.
		boolean canUse = canUseItem(useItemId);

		if (!canUse) {
			// 使用不可
			sound.startSe(R.raw.se10, 1f);
			itemLock = false;
		} else {
			useItemView = v;
			// Message 300 asks the server to spend the item; recvDataItem applies it only when the
			// server agrees.
			sendMessage(300);
			// Releases the lock after two seconds even when no reply arrives.
			sendMessageDelayed(24, 2000);			
		}
	}
	
	/**
	 * The reply comes back asynchronously through recvDataItem.
	 */
	private void sendDataUseItem() {
		puzzleItem.sendDataUseItem(playerData[0].id, useItemCode);
	}

	@Override
	public void recvDataItem(String data) {
		// Only a reply beginning ":ok," applies the item; any other reply leaves the lock to
		// expire through message 24.
		if (data.startsWith(":ok,")) {
			useItem(useItemId);
		}		
	}

	public void useItem(int itemId) {
		int heal = 0;		
		// Command 4 with the id is carried by every following tick until a newer command replaces
		// it, and the incremented number lets the peer apply it once.
		playerData[0].command = "4=" + itemId;
		playerData[0].commandNo += 1;
		
		switch (itemId) {
		case 1:
		case 2:
			showEffectAnimation(R.xml.effect_heal);
			sound.startSe(R.raw.se54, 1f);
			// Only the host changes HP; a guest's heal reaches the screen when the host's next
			// state reports the new HP. Item 1 heals 20%, so 300 max HP gives 60.
			if (host) {
				heal = (itemId == 1) ? (int) (playerData[0].hpMax * 0.2f) : (int) playerData[0].hpMax;			
				showPlayerHeal(heal);
			}
			break;
		case 3:
		case 4:
			showEffectAnimation(R.xml.effect_cure);
			sound.startSe(R.raw.se54, 1f);
			comboLimitPlayerBreak();
			surfaceView.changeDropsPoisonBreak();
			surfaceView.setDarkness(0);
			surfaceView.drawCanvas();
			if (host) {
				heal = playerData[0].hpMax;
				showPlayerHeal(heal);						
			}
			break;
		case 5:
		case 6:
			sound.startSe(R.raw.se47, 1f);
			if (itemId == 5) {
				showEffectAnimation(R.xml.effect_resurrect1);
				reraisePlayer(1);
			} else {
				showEffectAnimation(R.xml.effect_resurrect2);
				reraisePlayer(2);				
			}
			break;
		case 7:
		case 8:
			showEffectAnimation(R.xml.effect_damage_plus);
			sound.startSe(R.raw.se29, 1f);
			if (itemId == 7) {
				damageUpPlayer(1);
				// The odd item's effect is undone by message 315 after 20 s; the even item has no
				// timer here.
				sendMessageDelayed(315, 20000);
			} else {
				damageUpPlayer(2);				
			}
			break;
		case 9:
		case 10:
			showEffectAnimation(R.xml.effect_combo_plus);
			sound.startSe(R.raw.se29, 1f);			
			if (itemId == 9) {
				comboPlusPlayer(1);
				sendMessageDelayed(311, 20000);
			} else {
				comboPlusPlayer(4);
			}
			break;
		case 11:
		case 12:
			showEffectAnimation(R.xml.effect_change);
			sound.startSe(R.raw.se31, 1f);
			surfaceView.changeDropsAll();
			surfaceView.drawCanvas();
			break;
		case 13:
		case 14:
			// Poison only shows its effect here; the opponent applies it to its own board when
			// command 4 arrives.
			showEffectAnimation(R.xml.effect_poison);
			sound.startSe(R.raw.se25, 1f);						
			break;
		case 15:
		case 16:
			showEffectAnimation(R.xml.effect_sleep);
			sound.startSe(R.raw.se25, 1f);
			if (itemId == 15) {
				darknessEnemy(1);
				sendMessageDelayed(309, 20000);
			} else {
				darknessEnemy(2);
			}
			break;
		case 17:
		case 18:
			showEffectAnimation(R.xml.effect_slow);
			sound.startSe(R.raw.se25, 1f);
			if (itemId == 17) {
				comboLimitEnemy(2);
				sendMessageDelayed(305, 20000);
			} else {
				comboLimitEnemy(6);
			}
			break;
		case 19:
		case 20:
			if (itemId == 19) {
				showEffectAnimation(R.xml.effect_thunder1);
			} else {
				showEffectAnimation(R.xml.effect_thunder2);				
			}
			sound.startSe(R.raw.se109, 1f);
			if (host) {
				// Item 19 deals 15% and item 20 deals 45% of the opponent's max HP: with 300 max
				// HP, 45 and 135.
				float param = (itemId == 19) ? 0.15f : 0.45f; 
				int damage = (int) (playerData[1].hpMax * param);			
				showEnemyDamage(damage);
			}
			break;
		}
		
		showEffectItem(itemId, true);
		
		// Even ids play the item background for 1.3 s and give 10 item points; odd ids give 1.
		if (itemId % 2 == 0) {
			sendMessage(22);
			sendMessageDelayed(23, 1300);
			playerData[0].itemPoint += 10;
		} else {
			playerData[0].itemPoint += 1;
		}
		// A slot can be used once per battle: its button is greyed out and stops taking taps.
		useItemView.setClickable(false);
		((ImageView) useItemView).setImageResource(R.drawable.battle_item_black);
		itemLock = false;		
	}
	
	public void finishActivity(View v) {
		// アクティビティ終了
		sound.startSe(R.raw.se11, 0.3f);			
		Intent intent = new Intent(getApplicationContext(), className);
		// The "noAction" action is what the destination receives, so it opens without running an
		// action.
		intent.setAction("noAction");
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed without calling super, so the hardware key cannot leave a battle; every
		// other key is handled normally.
		return (keyCode != KeyEvent.KEYCODE_BACK) && super.onKeyDown(keyCode, event);
	}
	
	/**
	 * バトル画像をロード
	 * @param url 画像URL
	 */
	public void loadImage(String url) {
    	// The thread pool lets the image load run alongside the status loads instead of waiting
    	// behind them.
    	new loadImageAsync().executeOnExecutor(
    			AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ url });			        
    }

	/**
	 * バトル画像取得のAsyncTaskクラス
	 */
    private class loadImageAsync extends AsyncTask<String, Void, Bitmap> {
    	
    	@Override
    	protected Bitmap doInBackground(String... params) {
    		return Util.getImageBitmap(params[0]);
    	}
    	
    	@Override
    	protected void onPostExecute(Bitmap bitmap) {
    		// puzzleItem is null only after onDestroy, so a late result is dropped.
    		if (puzzleItem == null) return;
    		if (bitmap != null) {    			
    			if (imageViewMainChar != null) {
    				imageViewMainChar.setImageBitmap(bitmap);
    			}
    			// If loading already finished, the image fades in over the running battle;
    			// otherwise it marks this side ready, and a CPU battle starts at once.
    			if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
    				if (imageViewMainChar != null) {
    					imageViewMainChar.startAnimation(alphaIn1);
    				}
    				findViewById(R.id.textViewImageLoading).startAnimation(alphaOut9);
    				findViewById(R.id.textViewImageLoading).setVisibility(View.GONE);
    			} else {
    				ready = true;
    				findViewById(R.id.textViewImageLoading).setVisibility(View.GONE);
    				if (cpu) {
    					gameStart();
    				}
    			}
    		}
    	}
    }	
	
	/**
	 * The start guard does not protect calls made between here and the end of "Go", since start is
	 * set only then.
	 */
	public void gameStart() {
		if (start) return;
		Util.log("gameStart()");
		// Damage parameters are fixed here, once both players' stats are known.
		setParamDamage();
		
		if (loading != null) {
			loading.stop();			
		}
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		
		if (!finish) {
			surfaceView.setVisibility(View.VISIBLE);
			imageViewMainChar.startAnimation(alphaIn1);
			showWinPointMessage(0);
			// "Ready" appears after one second; its end shows "Go", whose end starts the battle.
			sendMessageDelayed(102, 1000);
			showBattleMessageBox(true);
		}
	}
	
	/**
	 * Colour shows the point level: 9 or more is cyan, 3 or less is red, anything between is
	 * yellow.
	 */
	public void showWinPointMessage(int type) {
		int color = 0xFFFFFF00;
		if (winPoint >= 9) {
			color = 0xFF00FFFF;				
		} else if (winPoint <= 3) {
			color = 0xFFFF3333;
		}
		int resText = 0;
		switch(type) {
		case 0:
			resText = R.string.win_point_start_message;
			break;
		case 1:
			resText = R.string.win_point_result_message;
			break;
		case 2:
			resText = R.string.connect_error_message3;
			break;
		}		
		
		TextView textView = (TextView) findViewById(R.id.textViewWinPointMessage);
		textView.setTextColor(color);
		textView.setText(resources.getString(resText, winPoint));
		textView.setVisibility(View.VISIBLE);
		
		// Type 0 fades in at once; result and error messages cancel the start fade-out and wait
		// two seconds before fading in.
		if (type == 0) {
			textView.startAnimation(alphaIn2);
		} else {
			alphaOut6.cancel();
			AlphaAnimation alphaIn;
			alphaIn = new AlphaAnimation(0f, 1f);
			alphaIn.setFillAfter(true);
			alphaIn.setDuration(2000);
			alphaIn.setStartOffset(2000);		
			textView.startAnimation(alphaIn);
		}
	}
    
    /**
     * ステータス情報をロード
     * @param url ステータス情報取得のためのURL
     */
    public void loadJson(String url) {
    	// Loads one player's status; each successful load starts the next one until both are
    	// known.
    	new loadJsonAsync().executeOnExecutor(
    			AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ url });		
    }	

	/**
	 * ステータス取得のAsyncTaskクラス（プレイヤー用）
	 */
    class loadJsonAsync extends AsyncTask<String, Object, Integer> {
    	
    	/**
    	 * Fills the entry chosen by playerIndex; a return value of 0 means success.
    	 */
    	@Override
    	protected Integer doInBackground(String... params) {
    		return playerData[playerIndex].loadJson(params[0], playerIndex);
    	}
    	@Override
		protected void onPostExecute(Integer result) {
    		if (puzzleItem == null) return;
    		if (result == 0) {
    			// A CPU opponent has no status to fetch, so after player 0 its stats are generated
    			// and the index skips straight to 2.
    			if (cpu) {
    				setCpuParam();
        			playerIndex++;
    			}
    			playerIndex++;
    		}
    		// A failed load repeats the same index with no limit on attempts.
    		if (playerIndex == 2) {
    			loadJsonPost();
    		} else {
				loadJson(statusUrl + playerData[playerIndex].id);
    		}
		}
    }

	/**
	 * Order matters: setPlayerParam and setEnemyParam set both HP values to their maximum before
	 * the timer starts sending state.
	 */
	public void loadJsonPost() {
		setItemDeck(playerData[0].deck);
		setItemButton();		
		setPlayerParam();
		setEnemyParam();		
		winPoint = playerData[0].winPoint;
		// The tick begins here, and in network games it first drives the handshake in
		// sendDataReady.
		startTimer();
		if (!cpu) {
			new ReceiveLoop().start();
		}
	}
	
	/**
	 * Picks a whole number from 80% to 120% of param, never 0: 50 gives 40 to 60 (seed 21), and 0
	 * gives 1.
	 */
	public int getCpuParam(int param) {
		int min = (int) (param * 0.80f);
		int max = (int) (param * 1.20f);
		int seed = max - min + 1;
		int rand = ((int) (Math.random() * seed)) + min;
		if (rand == 0) rand = 1;
		return rand;
	}
	
    /**
     * Built from the player's default stats and level, each varied by up to 20%.
     */
    public void setCpuParam() {
    	playerData[1].name = "CPU";
    	playerData[1].lv = getCpuParam(playerData[0].lv);
    	playerData[1].str = getCpuParam(playerData[0].strDefault);
    	playerData[1].def = getCpuParam(playerData[0].defDefault);
    	playerData[1].agi = getCpuParam(playerData[0].agiDefault);
    	// The CPU's max HP is simply the sum of its three stats: 45, 38 and 52 give 135.
    	playerData[1].hpMax = playerData[1].str + playerData[1].def + playerData[1].agi;
        if (resources == null) resources = getResources();
    	playerData[1].job = 4;
    	playerData[1].jobName = resources.getString(R.string.char_create_job_name4);
    	playerData[1].image = "/html/images/cpu/1.png";
    }
		
	public void setEnemyParam(){
		// The image path from the status is appended to the server root.
		loadImage("http://battle-server.example" + playerData[1].image);
		if (resources == null) resources = getResources();
		String setText;
		setText = playerData[1].name + "　" + playerData[1].jobName + "　Lv:" + playerData[1].lv + "\n";
		setText += resources.getString(R.string.battle_strength) + ":" + playerData[1].str + "　";
		setText += resources.getString(R.string.battle_defense) + ":" + playerData[1].def + "　";
		setText += resources.getString(R.string.battle_agility) + ":" + playerData[1].agi;
		TextView textViewEnemyParam = (TextView) findViewById(R.id.textViewEnemyParam);
		textViewEnemyParam.setText(setText);
		
		// Both sides start at full HP, and the bar range is set from the same maximum.
		playerData[1].hp = playerData[1].hpMax;
		if (customProgressViewEnemyHp == null) {
			customProgressViewEnemyHp = (CustomProgressView) findViewById(R.id.customProgressViewEnemyHp);
		}
		customProgressViewEnemyHp.setMax(playerData[1].hpMax);
		customProgressViewEnemyHp.setColor(R.drawable.custom_progress1);
		textViewEnemyHp.setText(playerData[1].hp + " / " + playerData[1].hpMax);
	}
	
	/**
	 * Shows the stats as loaded; setParamDamage changes str and def afterwards without updating
	 * this text.
	 */
	public void setPlayerParam(){
		String setText;
		setText = resources.getString(R.string.battle_strength) + ":" + playerData[0].str + "　";
		setText += resources.getString(R.string.battle_defense) + ":" + playerData[0].def + "　";
		setText += resources.getString(R.string.battle_agility) + ":" + playerData[0].agi + "\n";
		setText += playerData[0].name + "　" + playerData[0].jobName + "　Lv:" + playerData[0].lv;
		TextView textViewPlayerParam = (TextView) findViewById(R.id.textViewPlayerParam);
		textViewPlayerParam.setText(setText);
		
		playerData[0].hp = playerData[0].hpMax;
		if (customProgressViewPlayerHp == null) {
			customProgressViewPlayerHp = (CustomProgressView) findViewById(R.id.customProgressViewPlayerHp);
		}
		customProgressViewPlayerHp.setMax(playerData[0].hpMax);
		customProgressViewPlayerHp.setColor(R.drawable.custom_progress2);
		textViewPlayerHp.setText(playerData[0].hp + " / " + playerData[0].hpMax);
	}
	
	/**
	 * Half the player's agility, rounded, is added to both strength and defence: agi 30 adds 15.
	 */
	public void setParamDamage() {
		playerData[0].str = playerData[0].str + (int) Math.round(playerData[0].agi / 2.0);
		playerData[0].def = playerData[0].def + (int) Math.round(playerData[0].agi / 2.0);
		
		// Only the faster side gets an evasion bonus, 10 points per 100% agility lead and at most
		// 15: agi 30 against 20 gives (1.5 - 1) * 10 = 5. Equal agility gives neither side a
		// bonus.
		if (playerData[0].agi - playerData[1].agi > 0) {
			playerData[0].fend = (int) Math.round(((playerData[0].agi * 1.0 / playerData[1].agi) - 1.0) * 10);
			if (playerData[0].fend > 15) playerData[0].fend = 15;
		} else {
			if (playerData[1].agi - playerData[0].agi > 0) {
				playerData[1].fend = (int) Math.round(((playerData[1].agi * 1.0 / playerData[0].agi) - 1.0) * 10);
				if (playerData[1].fend > 15) playerData[1].fend = 15;
			}
		}
		
		// Random factor of 80 to 120 percent; the result is then held between 5% and 25% of the
		// opponent's max HP. With str 50, def 40 and factor 100, damage is 60, inside 15 to 75 for
		// 300 max HP.
		int rand = 80 + ((int) (Math.random() * 41));
		paramDamage = (playerData[0].str * 2.0 - playerData[1].def) * (rand * 0.01);
		int paramDamageMin = (int) (playerData[1].hpMax * 0.05);
		int paramDamageMax = (int) (playerData[1].hpMax * 0.25);
		
		if (paramDamage < paramDamageMin) {
			paramDamage = paramDamageMin;
		} else if (paramDamage > paramDamageMax) {
			paramDamage = paramDamageMax;
		}
		
		// Jobs run 1 to 4 in a ring: job 4 gives plus 1 and minus 3, job 1 gives plus 2 and minus
		// 4.
		plusJob = (playerData[1].job == 4) ? 1 : playerData[1].job + 1;
		minusJob = (playerData[1].job == 1) ? 4 : playerData[1].job - 1;
		
		ImageView imageViewPlusJob = (ImageView) findViewById(R.id.imageViewPlusJob);
		ImageView imageViewMinusJob = (ImageView) findViewById(R.id.imageViewMinusJob);
		imageViewPlusJob.setImageBitmap(surfaceView.getBitmap(plusJob));
		imageViewMinusJob.setImageBitmap(surfaceView.getBitmap(minusJob));
		findViewById(R.id.tableLayoutPZB).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets up all five item buttons from the parsed deck.
	 */
	public void setItemButton() {
		setButtonImage(0);
		setButtonImage(1);
		setButtonImage(2);
		setButtonImage(3);
		setButtonImage(4);		
	}	
	
	public void setButtonImage(int index) {
		int resText = 0;
		boolean cpuNG = false;
		int idIndex = index + 1;
		int itemId = itemIds[index];
		String itemCode = itemCodes[index];
		// Views, images and names are found by name: slot 2 uses imageViewItem2 and textViewItem2,
		// the drawable named by the item code, and string battle_item_name plus the item id.
		int resImageView = getId("imageViewItem" + idIndex, "id");
		int resTextView = getId("textViewItem" + idIndex, "id");
		ImageView imageView = ((ImageView) findViewById(resImageView));
		TextView textView = ((TextView) findViewById(resTextView));
		int resImage;
		if (itemId == 0) {
			resImage = R.drawable.battle_item_black;
		} else {
			resImage = getId(itemCode , "drawable");
			resText = getId("battle_item_name" + itemId , "string");
			if (itemId >= 13 && itemId <= 18) cpuNG = true;
		}
		imageView.setImageResource(resImage);
		if (resText != 0) textView.setText(resources.getString(resText));
		// In CPU battles the items that act on the opponent are tinted grey, and canUseItem
		// refuses them.
		if (cpu && cpuNG) imageView.setColorFilter(0xBB333333);
	}

	/**
	 * Once finish is set no more damage lands, so late packets cannot change the outcome.
	 */
	public void showEnemyDamage(int damage) {
		if (finish) return;
		playerData[1].hp -= damage;
		if (playerData[1].hp <= 0) {
			playerData[1].hp = 0;
			// The host decides death at once, checking for a revive; a guest waits two seconds for
			// the host's result and then, through checkResult, ends the battle itself if HP is
			// still 0.
			if (host) {
				if (playerData[1].reraise == 0) {
					reraiseNone(1);
				} else {
					reraiseBreak(1);
				}
			} else {
				// ゲストはホストからの結果を待って確認する
				sendMessageDelayed(106, 1, 2000);
			}
		}
		customProgressViewEnemyHp.setProgress(playerData[1].hp);
		textViewEnemyHp.setText(playerData[1].hp + " / " + playerData[1].hpMax);
		sound.startSe(R.raw.pzb_enemy_damage, 1f);
		imageViewMainChar.startAnimation(animationEnemyQuake);
		linearLayoutEffect.setBackgroundColor(0x99CCCCFF);
		linearLayoutEffect.startAnimation(alphaFlash);
		TextView textViewEnemyDamage = (TextView) findViewById(R.id.textViewEnemyDamage);
		textViewEnemyDamage.setTextColor(0xFF00CCFF);
		textViewEnemyDamage.setTextSize(40);
		textViewEnemyDamage.setText(String.valueOf(damage));
		textViewEnemyDamage.startAnimation(alphaOut1);
	}

	/**
	 * Heals are capped at max HP, so a full-HP heal shows no change.
	 */
	public void showEnemyHeal(int heal) {
		if (finish) return;
		playerData[1].hp += heal;
		if (playerData[1].hp > playerData[1].hpMax) {
			playerData[1].hp = playerData[1].hpMax;
		}
		customProgressViewEnemyHp.setProgress(playerData[1].hp);
		textViewEnemyHp.setText(playerData[1].hp + " / " + playerData[1].hpMax);
	}

	/**
	 * Cancels the fade-in first, so the fade-out is not overridden.
	 */
	private void enemyDestroy() {
		Util.log("enemyDestroy()");
		alphaIn1.cancel();
		imageViewMainChar.startAnimation(alphaOut3);
	}

	/**
	 * Mirror of showEnemyDamage for the local player; result 2 means the local player lost.
	 */
	public void showPlayerDamage(int damage) {
		if (finish) return;
		playerData[0].hp -= damage;
		if (playerData[0].hp <= 0) {
			playerData[0].hp = 0;
			if (host) {
				if (playerData[0].reraise == 0) {
					reraiseNone(2);
				} else {
					reraiseBreak(0);
				}
			} else {
				// ゲストはホストからの結果を待って確認する
				sendMessageDelayed(106, 2, 2000);
			}
		}
		customProgressViewPlayerHp.setProgress(playerData[0].hp);
		textViewPlayerHp.setText(playerData[0].hp + " / " + playerData[0].hpMax);
		String text = "-" + damage;
		sound.startSe(R.raw.pzb_player_damage, 1f);
		// The shake is played on the player's HP bar, while enemy hits shake the opponent's image.
		customProgressViewPlayerHp.startAnimation(animationPlayerQuake);
		linearLayoutEffect.setBackgroundColor(0x99FF3333);
		linearLayoutEffect.startAnimation(alphaFlash);
		TextView textViewPlayerDamage = (TextView) findViewById(R.id.textViewPlayerDamage);
		textViewPlayerDamage.setTextColor(0xFFFF3333);
		textViewPlayerDamage.setTextSize(30);
		textViewPlayerDamage.setText(text);
		textViewPlayerDamage.startAnimation(alphaOut2);
	}

	/**
	 * Capped at max HP; the number shown is the requested heal, not the amount actually gained.
	 */
	public void showPlayerHeal(int heal) {
		if (finish) return;
		playerData[0].hp += heal;
		if (playerData[0].hp > playerData[0].hpMax) {
			playerData[0].hp = playerData[0].hpMax;
		}
		customProgressViewPlayerHp.setProgress(playerData[0].hp);
		textViewPlayerHp.setText(playerData[0].hp + " / " + playerData[0].hpMax);
		String text = "+" + heal;
		TextView textViewPlayerDamage = (TextView) findViewById(R.id.textViewPlayerDamage);
		textViewPlayerDamage.setTextColor(0xFFFF00FF);
		textViewPlayerDamage.setTextSize(30);
		textViewPlayerDamage.setText(text);
		textViewPlayerDamage.startAnimation(alphaOut2);
	}

	/**
	 * The guest's fallback: it ends the battle only if no result has arrived and the side that
	 * dropped to 0 is still at 0.
	 */
	private void checkResult(int result) {
		if (finish) return;
		if (result == 1 && playerData[1].hp != 0) return;
		if (result == 2 && playerData[0].hp != 0) return;
		showGameOver1(result);
		showGameOver2(result);
	}

	/**
	 * Result 1 means the opponent died, so its image fades out 600 ms later, and the result screen
	 * follows after the same delay.
	 */
	private void reraiseNone(int result) {
		if (result == 1) {
			sendMessageDelayed(107, 600);
		}
		showGameOver1(result);
		sendMessageDelayed(105, result, 600);
	}

	/**
	 * 復活判定（index 0:プレイヤー 1:エネミー）
	 */
	private void reraiseBreak(int index) {
		// Command 6 reports the local player's revive and 7 the opponent's; the peer reads them
		// from its own point of view.
		String command = (index == 0) ? "6" : "7";
		boolean dead = true;
		if (playerData[index].reraise == 2) {
			dead = false;
		} else if (playerData[index].reraise == 1) {
			// raise is 0 or 1 with equal chance; on 0 the revive state is cleared and the side
			// dies.
			int raise = (int) (Math.random() * 2);
			if (raise == 0) {
				if (index == 0) {
					reraisePlayerBreak(0);
				} else {
					reraiseEnemyBreak(0);
				}
			} else {
				dead = false;
			}
		}
		// "=0" tells the peer the side died and "=1" that it revived; the death path then runs the
		// usual game-over steps.
		if (dead) {
			playerData[0].command = command + "=0";
			if (index == 1) {
				enemyDestroy();
			}
			int gameResult = (index == 0) ? 2 : 1;
			showGameOver1(gameResult);
			sendMessageDelayed(105, gameResult, 600);
		} else {
			playerData[0].command = command + "=1";
			// The revive itself runs 600 ms later through message 319 or 321 with success 1.
			sendMessageDelayed((index == 0) ? 319 : 321, 1, 600);
		}
		playerData[0].commandNo += 1;
	}

	/**
	 * Restarts the frame animation from the beginning if one is still playing.
	 */
	private void showEffectAnimation(int res) {
		ImageView imageViewEffectItem = (ImageView) findViewById(R.id.imageViewEffectItem);
		imageViewEffectItem.setVisibility(View.VISIBLE);
		imageViewEffectItem.setBackgroundResource(res);
		AnimationDrawable animation = (AnimationDrawable) imageViewEffectItem.getBackground();
		if (animation.isRunning()) {
			animation.stop();
		}
		animation.start();
	}

	/**
     * タイマー開始
     */
	public void startTimer() {
		Util.log("startTimer()");
        // Queues the first tick; each tick then queues the next one 100 ms later.
        timerHandler.sendEmptyMessage(0);
	}
	
	/**
	 * タイマーストップ
	 */
	public void stopTimer() {
		Util.log("stopTimer()");
		// Removing the pending message ends the tick chain.
		timerHandler.removeMessages(0);
	}

	/**
	 * 時間監視処理
	 */
	private static class TimerHandler extends Handler {
		
		/**
		 * A weak reference lets queued ticks not keep a finished activity in memory.
		 */
		private WeakReference<PuzzleBattleActivity> reference;		

		private TimerHandler(PuzzleBattleActivity activity) {
			reference = new WeakReference<PuzzleBattleActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				PuzzleBattleActivity activity = reference.get();
				if (activity != null) {
			    	// The counter stops at -1, so time-up is reached once and later ticks leave
			    	// the value unchanged.
			    	if (activity.timeCounter >= 0) {
			    		activity.timeCounter = activity.timeCounter - 1;
			    	}
			    	if (activity.start && !activity.finish) {
				    	if (activity.timeCounter >= 0) {				    		
				    		// The CPU attacks every 50 ticks, that is every five seconds.
				    		if (activity.cpu && activity.timeCounter % 50 == 0) {
				    			activity.getPlayerDamage();
				    		}
				    		activity.progressBarEnemyTime.setProgress(activity.timeCounter);
				    	} else if (activity.timeCounter == -1) {
				    		activity.timeUp();
				    	}
			    	}		    	
		    		// Before the start, network games send handshake packets; once started, they
		    		// send full state every tick, even after the end, so the peer still gets the
		    		// result command.
		    		if (!activity.cpu) {
		    			if (!activity.start) {
		    				activity.sendDataReady();
		    			} else {
		    				if (activity.finish && activity.timeCounter % 10 == 0) {
		    					activity.checkConnect();
		    				}
				    		if (activity.host) {
				    			activity.sendDataUdp(activity.getSendDataHost());
				    		} else {
				    			activity.sendDataUdp(activity.getSendDataGuest());
				    		}
		    			}
		    		}
			        // The next tick is queued whatever the state; only stopTimer ends the chain.
			        sendMessageDelayed(obtainMessage(), 100);
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void sendDataReady() {
		// Until the peer confirms the start, the pre-start countdown sets a schedule from 1200: at
		// 1150 (5 s) switch to the relay, at 1100 (10 s) use the port the peer reported, at 1050
		// (15 s) give up with the startup error.
		if (!receiveStart) {
			if (timeCounter == timeCounterMax - 50) {
				setTurn();
			} else if (timeCounter == timeCounterMax - 100) {
				setTurnPort();
			} else if (timeCounter == timeCounterMax - 150) {
				showDialogConnectErrorBoot();
			}
		}
		// Only one datagram is in flight at a time; sendData clears the flag when its send
		// finishes.
		if (playerData[1].sending) return;
	   	String sendDataOrg;
		int turnFlag = (playerData[1].turn) ? 1 : 0;
		int connect;
		// -3 means our own image is not loaded yet, -2 that we are ready but have not seen the
		// peer ready, -1 that both are ready.
		if (!ready) {
			connect = -3;
		} else {
			if (!receiveReady) {
				connect = -2;
			} else {
				connect = -1;
			}
		}
		// With connect -1 and no relay the packet is ":-1:0:".
		sendDataOrg = ":" + connect + ":" + turnFlag + ":";
		try{
			playerData[1].sending = true;
			// Through the relay, the packet is prefixed with the peer's global address and relay
			// port, separated by underscores, so the relay can forward it.
			String s = (playerData[1].turn) ? playerData[1].globalIp + "_"
					+ playerData[1].turnPort + "_" + sendDataOrg : sendDataOrg;
			UDP udp = new UDP();
			udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
		}catch(RejectedExecutionException e){
			e.printStackTrace();
			// If the pool rejects the task, nothing is sent and the flag is reset so the next tick
			// can try again.
			playerData[1].sending = false;
		}
	}

	/**
	 * Redirects all later sends to the relay; the address stays null if the name lookup fails.
	 */
	public void setTurn() {
	   	InetAddress inetAddress = null;
	   	try {
	   		inetAddress = InetAddress.getByName(TURN_SERVER_IP);
	   	} catch (UnknownHostException e) {
	   		e.printStackTrace();
	   	}
   		playerData[1].inetAddress = inetAddress;
   		// Packets go to the relay's fixed port, while the peer's own port travels in the prefix as
   		// turnPort.
   		playerData[1].sendPort = 51000;
   		playerData[1].turnPort = playerData[1].port;        			
   		playerData[1].turn = true;
	}
	
	public void setTurnPort() {
		// Replaces the relay port only once the peer has reported one through setRecvPort.
		if (playerData[1].recvPort != 0) {
			playerData[1].turnPort = playerData[1].recvPort;
		}
	}
	
	/**
	 * Host state ":1:counter:commandNo:command:ownHp:opponentHp:", for example
	 * ":1:850:12:1=3=45:240:180:"; the guest reads the first HP as the enemy's and the second as
	 * its own.
	 */
	public String getSendDataHost() {
		sb.setLength(0);
		sb.append(":");
		sb.append(1);
		sb.append(":");
		sb.append(timeCounter);
		sb.append(":");
		sb.append(playerData[0].commandNo);
		sb.append(":");
		sb.append(playerData[0].command);
		sb.append(":");
		sb.append(playerData[0].hp);
		sb.append(":");
		sb.append(playerData[1].hp);
		sb.append(":");	
		return sb.toString();		
	}
	
	/**
	 * Guest state ":2:counter:commandNo:command:" carries no HP, since the host's values are the
	 * ones both sides accept.
	 */
	public String getSendDataGuest() {
		sb.setLength(0);
		sb.append(":");
		sb.append(2);
		sb.append(":");
		sb.append(timeCounter);
		sb.append(":");
		sb.append(playerData[0].commandNo);
		sb.append(":");
		sb.append(playerData[0].command);
		sb.append(":");
		return sb.toString();
	}
	
	/**
	 * Attack command "1=combo=damage", such as "1=3=35"; a damage of 0 marks an evaded attack.
	 */
	public String getAttackCommand() {		
		sbc.setLength(0);
		sbc.append(1);
		sbc.append("=");
		sbc.append(playerData[0].combo);
		sbc.append("=");
		sbc.append(playerData[0].attack);
		return sbc.toString();
	}	
		
	/**
	 * A battle ends with the error dialog when nothing has been received for more than ten
	 * seconds.
	 */
	public void checkConnect() {
		if (finish) return;
		long _time = System.currentTimeMillis();
		if ((_time - time) > 10000) {
			showDialogConnectError();	
		}
	}
	
	/**
	 * UDP送信
	 * @param sendDataOrg 送信データ
	 */
	@SuppressLint("NewApi")
	public boolean sendDataUdp(String sendDataOrg) {
		// Uses the same one-at-a-time flag and relay prefix as sendDataReady; the return value is
		// true whenever no send was already in flight, even if the task was rejected.
		boolean sent = false;	
		if (!playerData[1].sending) {
			try{
				playerData[1].sending = true;
				String s = (playerData[1].turn) ? playerData[1].globalIp + "_"
						+ playerData[1].turnPort + "_" + sendDataOrg : sendDataOrg;
				UDP udp = new UDP();
				udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
			}catch(RejectedExecutionException e){
				e.printStackTrace();
				playerData[1].sending = false;
			}
			sent = true;
		}		
		return sent;
	}

	/**
	 * Runs the blocking socket send off the main thread; it returns nothing useful.
	 */
	private class UDP extends AsyncTask<Object, Void, String>{
		
		@Override
		protected String doInBackground(Object... params) {
			return sendData(params);
		}

		@Override
		protected void onPostExecute(String data) {}		
	}
	
	/**
	 * Sends the string as UTF-8 to the address and port chosen by setTurn or onCreate; the
	 * in-flight flag is cleared even after a failed send.
	 */
	public String sendData(Object...params) { 
		String s = (String)params[0];
		try{
			byte[] buf = s.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(buf, buf.length
	                                          , playerData[1].inetAddress, playerData[1].sendPort);
			socket.send(packet);
		}catch(IOException e){
			e.printStackTrace();
		}
		playerData[1].sending = false;
		return null;
	}
	
	/**
	 * Runs only in network games, started from loadJsonPost.
	 */
	private class ReceiveLoop extends Thread {
		@Override
		public void run() {
			// One buffer is reused for every packet; each payload is copied into a String before
			// the next receive.
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			while (receiveLoop) {
				try {		          
		            // A timeout every 500 ms lands in the catch and sends the loop back to check
		            // receiveLoop.
		            socket.receive(packet);
		            String data = new String(buf, 0, packet.getLength());
		            // Only payloads that start with a colon are passed on, and they are handled on
		            // the main thread through process.
		            if (data.startsWith(":")) {		  
		            	sendMessage(1, data);
		            }
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}		
	};
	
	public void recvData(String data) {				
		// Drops the leading colon before splitting: ":1:850:12:1=3=45:240:180:" gives "1", "850",
		// "12", "1=3=45", "240", "180" and a trailing empty string.
		String[] args = data.replaceFirst(":", "").split(":", -1);
		if (args[0].equals("")) return;

		// Any valid datagram, including a handshake, counts as proof that the peer is connected.
		time = System.currentTimeMillis();				
		int type = Integer.parseInt(args[0]);
		
		switch (type) {
		// -2 from the peer marks it ready; it is recorded only once our own image is loaded, so
		// our next packets move to -1.
		case -2:
			if (ready) {				
				receiveReady = true;
				setRecvPort(args);
			}
			break;
		// -1 means the peer has also seen us ready; the battle starts two seconds later, and
		// receiveStart makes this happen once.
		case -1:
			if (ready && !receiveStart) {				
				receiveReady = true;
				receiveStart = true;
				setRecvPort(args);
				sendMessageDelayed(101, 2000);
			}
			break;
		// Host state also carries both HP values; after the end they are ignored so the result
		// cannot change.
		case 1:
			recvPlayerData(args[1], args[2], args[3]);
			if (!finish) {
				recvPlayerDataHp(1, args[4]);
				recvPlayerDataHp(0, args[5]);			
			}
			break;
		case 2:
			recvPlayerData(args[1], args[2], args[3]);			
			break;
		}
	}

	/**
	 * When the peer reports using the relay (second field not "0"), this side switches too and
	 * takes the port from the part of the third field before the first underscore.
	 */
	private void setRecvPort(String[] args) {
		if (!args[1].equals("0")) {
			if (!playerData[1].turn) {
				setTurn();
			}
			String[] args2 = args[2].split("_", -1);
			playerData[1].recvPort = Integer.parseInt(args2[0]);
		}		
	}
	
	/**
	 * Both sides count down; each keeps the lower counter, so the two clocks move toward the same
	 * time.
	 */
	private void recvPlayerData(String _counter, String _commandNo, String _command) {
		if (!finish) {
			// タイムカウンター
			int timeCounterReceive = Integer.parseInt(_counter);
			if (timeCounterReceive < timeCounter) {
				timeCounter = timeCounterReceive;						
			}
			playerData[1].time = System.currentTimeMillis();
		}
		// コマンド
		int commandNo = Integer.parseInt(_commandNo);
		// The same command repeats every tick until it changes, so only a higher command number is
		// applied: ten packets carrying number 12 apply it once. Each packet holds only the latest
		// command, so one replaced before the next tick never reaches the peer.
		if (commandNo > playerData[1].commandNo) {
			playerData[1].commandNo = commandNo;
			recvPlayerCommand(_command);
		}		
	}
	
	/**
	 * Turns a change in host HP into a damage or heal call so the guest plays the same effects:
	 * local 200 and received 170 give showPlayerDamage(30).
	 */
	private void recvPlayerDataHp(int index, String _hp) {
		int hp = Integer.parseInt(_hp);
		if (hp != playerData[index].hp) {
			if (hp < playerData[index].hp) {
				int damage = playerData[index].hp - hp;
				if (index == 0) {
					showPlayerDamage(damage);
				} else {
					showEnemyDamage(damage);						
				}
			} else if (hp > playerData[index].hp){
				int heal = hp - playerData[index].hp;
				if (index == 0) {
					showPlayerHeal(heal);
				} else {
					showEnemyHeal(heal);						
				}
			}
		}		
	}
	
	/**
	 * Command types: 1 attack, 2 heal, 3 poison damage, 4 item, 5 chat message, 6 and 7 revive
	 * outcomes, 8 final result.
	 */
	private void recvPlayerCommand(String command) {	       
        String[] args3 = command.split("=", -1);	        
        int type = Integer.parseInt(args3[0]);
        int combo;
        int attack;
        int heal;
        int damage;
        int itemId;
        int raise;
        int result1;
        int result0;
        switch (type) {
        // The peer's attack hits the local player. The combo text and evasion always show, but the
        // HP loss is applied only by the host; a guest receives it with the host's HP.
        case 1:
        	combo = Integer.parseInt(args3[1]);
        	attack = Integer.parseInt(args3[2]);
        	if (combo > 0) {
        		showPlayerDamageCombo(combo);									
        	}
        	if (attack == 0) {
        		showPlayerFend();      										
        	}
        	if (host && attack > 0) {
        		showPlayerDamage(attack);
        	}
        	break;
        // Heal and poison from the guest's board drops are applied to the guest's side by the
        // host.
        case 2:
        	if (host) {
        		heal = Integer.parseInt(args3[1]);
        		showEnemyHeal(heal);
        	}
        	break;
        case 3:
        	if (host) {
        		damage = Integer.parseInt(args3[1]);
        		showEnemyDamage(damage);
        	}
        	break;
        case 4:
        	itemId = Integer.parseInt(args3[1]);
        	useItemEnemy(itemId);
        	break;
        case 5:
        	showMessage(false, args3[1]);
        	break;
        // Command 6 is the peer's own revive, so here it is the enemy's; command 7 is the revive
        // of this side as the peer sees it.
        case 6:
        	raise = Integer.parseInt(args3[1]);
        	reraiseEnemyBreak(raise);
        	break;
        case 7:
        	raise = Integer.parseInt(args3[1]);
        	reraisePlayerBreak(raise);
        	break;
        // The host sends the result from its own side, so 1 and 2 are swapped, 3 stays a draw, and
        // any other value counts as a win here.
        case 8:
        	if (finish) break;
        	result1 = Integer.parseInt(args3[1]);
        	switch (result1) {
        	case 1:
        		result0 = 2;
        		break;
        	case 2:
        		result0 = 1;
        		break;
        	case 3:
        		result0 = 3;
        		break;
        	default:
        		result0 = 1;
        		break;
        	}
        	if (result0 == 1) {
        		enemyDestroy();
        	}
        	showGameOver1(result0);
        	showGameOver2(result0);
        	break;        	
        }		
	}
	
	/**
	 * Handles an item the opponent used: its own buffs appear as enemy icons, and its attacks land
	 * on the local player and board.
	 */
	private void useItemEnemy(int itemId) {
		int heal;
		int damage;
		sound.startSe(R.raw.se25, 1f);
		// Items 11 and 12 have no case here; they reshuffle only the user's own board, so the peer
		// sees only the message.
		showEffectItem(itemId, false);
		switch (itemId) {
		case 1:
		case 2:
			if (host) {
				heal = (itemId == 1) ? (int) (playerData[1].hpMax * 0.2f) : playerData[1].hpMax;			
				showEnemyHeal(heal);
			}
			break;
		case 3:
		case 4:
			darknessEnemyBreak();
			comboLimitEnemyBreak();
			if (host) {
				heal = playerData[1].hpMax;
				showEnemyHeal(heal);						
			}
			break;
		case 5:
			reraiseEnemy(1);
			break;
		case 6:
			reraiseEnemy(2);
			break;
		case 7:
			damageUpEnemy(1);
			sendMessageDelayed(307, 20000);			
			break;
		case 8:
			damageUpEnemy(2);			
			break;
		case 9:
			comboPlusEnemy(1);
			sendMessageDelayed(303, 20000);						
			break;
		case 10:
			comboPlusEnemy(4);
			break;
		// Poison strength 6 for item 13 and 15 for item 14 is passed unchanged to the board.
		case 13:
			changeDropsPoison(6);
			break;
		case 14:
			changeDropsPoison(15);
			break;
		// Odd items remove their effect after 20 s through the matching break message; even items
		// last until cured.
		case 15:
			darknessPlayer(1);
			sendMessageDelayed(317, 20000);
			break;
		case 16:
			darknessPlayer(2);
			break;
		case 17:
			comboLimitPlayer(2);
			sendMessageDelayed(313, 20000);			
			break;
		case 18:
			comboLimitPlayer(6);
			break;
		case 19:
		case 20:
			if (host) {
				float param = (itemId == 19) ? 0.15f : 0.45f;
				damage = (int) (playerData[0].hpMax * param);			
				showPlayerDamage(damage);
			}
			break;
		}
	}
	
	/**
	 * Redraws right away so the poisoned drops show at once.
	 */
	private void changeDropsPoison(int value) {
		surfaceView.changeDropsPoison(value);
		surfaceView.drawCanvas();
	}
	
	/**
	 * Each status has a set and a break method; enemy icon slots are 0 revive, 1 damage up, 2
	 * combo plus, 3 combo limit and 4 darkness. The limit value chooses the icon: 2 for the timed
	 * version and 6 for the lasting one.
	 */
	private void comboLimitEnemy(int value) {
		playerData[1].comboLimit = value;
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconEnemy3);
		imageView.setImageResource((value == 2) ? R.drawable.icon_down1 : R.drawable.icon_down2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void comboLimitEnemyBreak() {
		playerData[1].comboLimit = 0;
		findViewById(R.id.imageViewIconEnemy3).setVisibility(View.GONE);				
	}
	
	/**
	 * The value 1 is the timed boost and 4 the lasting one; it also picks the icon.
	 */
	private void comboPlusEnemy(int value) {
		playerData[1].comboPlus = value;
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconEnemy2);
		imageView.setImageResource((value == 1) ? R.drawable.icon_up1 : R.drawable.icon_up2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void comboPlusEnemyBreak() {
		playerData[1].comboPlus = 0;
		findViewById(R.id.imageViewIconEnemy2).setVisibility(View.GONE);				
	}
	
	/**
	 * The value is read again in getEnemyDamage only for the local player; for the enemy it drives
	 * the icon.
	 */
	private void damageUpEnemy(int value) {
		playerData[1].damageUp = value;
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconEnemy1);
		imageView.setImageResource((value == 1) ? R.drawable.icon_kyuso1 : R.drawable.icon_kyuso2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void damageUpEnemyBreak() {
		playerData[1].damageUp = 0;
		findViewById(R.id.imageViewIconEnemy1).setVisibility(View.GONE);				
	}

	private void darknessEnemy(int value) {
		playerData[1].darkness = value;
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconEnemy4);
		imageView.setImageResource((value == 1) ? R.drawable.icon_dark1 : R.drawable.icon_dark2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void darknessEnemyBreak() {
		playerData[1].darkness = 0;
		findViewById(R.id.imageViewIconEnemy4).setVisibility(View.GONE);				
	}
	
	/**
	 * Player icon slots follow the same layout as the enemy's: 0 revive, 1 damage up, 2 combo
	 * plus, 3 combo limit, 4 darkness.
	 */
	private void damageUpPlayer(int value) {
		playerData[0].damageUp = value;
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconPlayer1);
		imageView.setImageResource((value == 1) ? R.drawable.icon_kyuso1 : R.drawable.icon_kyuso2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void damageUpPlayerBreak() {
		playerData[0].damageUp = 0;
		findViewById(R.id.imageViewIconPlayer1).setVisibility(View.GONE);				
	}
	
	private void comboPlusPlayer(int value) {
		playerData[0].comboPlus = value;
		// The board also gets the value, since it applies the combo bonus itself.
		surfaceView.setComboPlus(value);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconPlayer2);
		imageView.setImageResource((value == 1) ? R.drawable.icon_up1 : R.drawable.icon_up2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void comboPlusPlayerBreak() {
		playerData[0].comboPlus = 0;
		surfaceView.setComboPlus(0);
		findViewById(R.id.imageViewIconPlayer2).setVisibility(View.GONE);				
	}
	
	/**
	 * combo counts up to this value always miss in setPlayerAttack, so 2 blocks one- and two-combo
	 * attacks.
	 */
	private void comboLimitPlayer(int value) {
		playerData[0].comboLimit = value;
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconPlayer3);
		imageView.setImageResource((value == 2) ? R.drawable.icon_down1 : R.drawable.icon_down2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void comboLimitPlayerBreak() {
		playerData[0].comboLimit = 0;
		findViewById(R.id.imageViewIconPlayer3).setVisibility(View.GONE);				
	}

	/**
	 * Darkness is drawn on the local board, so it is redrawn right away.
	 */
	private void darknessPlayer(int value) {
		playerData[0].darkness = value;
		surfaceView.setDarkness(value);
		surfaceView.drawCanvas();
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconPlayer4);
		imageView.setImageResource((value == 1) ? R.drawable.icon_dark1 : R.drawable.icon_dark2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	private void darknessPlayerBreak() {
		playerData[0].darkness = 0;
		surfaceView.setDarkness(0);
		surfaceView.drawCanvas();
		findViewById(R.id.imageViewIconPlayer4).setVisibility(View.GONE);				
	}
	
	/**
	 * A different HP bar drawable shows a revive is waiting.
	 */
	private void reraisePlayer(int value) {
		playerData[0].reraise = value;
		customProgressViewPlayerHp.setColor(R.drawable.custom_progress3);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconPlayer0);
		imageView.setImageResource((value == 1) ? R.drawable.icon_rev1 : R.drawable.icon_rev2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	/**
	 * success 1 revives with a heal, success 0 shows the failure text; either way the revive is
	 * used up.
	 */
	private void reraisePlayerBreak(int success) {
		if (success == 1) {
			sound.startSe(R.raw.se54, 1f);
			if (host) {
				// The level is read before it is reset below: level 1 heals half and level 2 heals
				// all, so 300 max HP gives 150 or 300.
				float param = (playerData[0].reraise == 1) ? 0.5f : 1.0f; 
				int heal = (int) (playerData[0].hpMax * param);			
				showPlayerHeal(heal);						
			}
		} else {
			TextView textView = (TextView) findViewById(R.id.textViewItemMessage);
			textView.setTextColor(0xFFFF3333);
			textView.setText(resources.getString(R.string.battle_item_failure405_));
			textView.setVisibility(View.VISIBLE);
			textView.startAnimation(alphaOut5);
		}
		playerData[0].reraise = 0;
		customProgressViewPlayerHp.setColor(R.drawable.custom_progress2);
		findViewById(R.id.imageViewIconPlayer0).setVisibility(View.GONE);				
	}	
	
	private void reraiseEnemy(int value) {
		playerData[1].reraise = value;
		customProgressViewEnemyHp.setColor(R.drawable.custom_progress4);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewIconEnemy0);
		imageView.setImageResource((value == 1) ? R.drawable.icon_rev1 : R.drawable.icon_rev2);
		imageView.setVisibility(View.VISIBLE);				
	}
	
	/**
	 * Same as the player version but without the failure message; the heal is applied only on the
	 * host.
	 */
	private void reraiseEnemyBreak(int success) {
		if (success == 1 && host) {
			float param = (playerData[1].reraise == 1) ? 0.5f : 1.0f; 
			int heal = (int) (playerData[1].hpMax * param);			
			showEnemyHeal(heal);			
		}
		playerData[1].reraise = 0;
		customProgressViewEnemyHp.setColor(R.drawable.custom_progress1);
		findViewById(R.id.imageViewIconEnemy0).setVisibility(View.GONE);				
	}

	@Override
	public void startSe(int res, float vol) {
		sound.startSe(res, vol);
	}

	@Override
	public void startSe(int res, float vol, float rate) {
		sound.startSe(res, vol, rate);
	}

	/**
	 * Board callback after drops are cleared: type 0 is an attack combo, 1 heal drops, 3 poison
	 * drops; other types are ignored.
	 */
	@Override
	public void deleteDrops(int type, int combo, int count) {
		int heal;
		int damage;
		switch (type) {
		case 0:
			playerData[0].combo = combo;
			setPlayerAttack(combo, count);
			break;
		case 1:
			heal = getPlayerHeal(count);
			if (host) {
				showPlayerHeal(heal);						
			}
			sound.startSe(R.raw.se54, 1f);
			// Command 2 lets the host apply a guest's heal; locally only the host changes HP.
			playerData[0].command = "2=" + heal;
			playerData[0].commandNo += 1;
			break;
		case 3:
			damage = getPlayerPoison(count);		
			if (host) {
				showPlayerDamage(damage);			
			}
			sound.startSe(R.raw.pzb_player_damage, 1f);
			// Command 3 lets the host apply a guest's poison damage to the guest's HP.
			playerData[0].command = "3=" + damage;
			playerData[0].commandNo += 1;
			break;
		}		
	}
	
	/**
	 * 5% of max HP per cleared drop: 300 max HP and 4 drops heal 60.
	 */
	private int getPlayerHeal(int seed) {
		return (int) (playerData[0].hpMax * 0.05 * seed);
	}

	/**
	 * 6% of max HP per cleared drop: 300 max HP and 3 drops deal 54.
	 */
	private int getPlayerPoison(int seed) {
		return (int) (playerData[0].hpMax * 0.06 * seed);
	}
	
	private void setPlayerAttack(int combo, int count) {
		boolean hit = true;
		// rand runs from 0 to 100. The checks go in order: a combo within the limit always misses,
		// either active buff always hits, a single combo misses half the time, and up to four
		// combos miss with chance (opponent fend + 5) percent.
		int rand = (int) (Math.random() * 101);
		
		if (combo <= playerData[0].comboLimit) {
			hit = false;
		}
		else if (playerData[0].comboPlus != 0) {
			// コンボブースト状態の場合は必ず命中
			hit = true;
		}
		else if (playerData[0].damageUp != 0) {
			// 攻撃増加状態の場合は必ず命中
			hit = true;
		}
		else if (combo == 1 && rand < 50) {
			hit = false;
		}
		else if (combo <= 4 && rand < playerData[1].fend + 5) {
			hit = false;
		}
		
		if (hit) {
			playerData[0].attack = getEnemyDamage(combo, count);
		} else {
			playerData[0].attack = 0;      											
			showEnemyFend();
		}

		// The command is sent whether the attack hit or missed, so the peer always shows the
		// combo.
		playerData[0].command = getAttackCommand();
		playerData[0].commandNo += 1;
		
		// HOSTなら自分の攻撃を表示する
		if (host && playerData[0].attack != 0) {
			// The host shows its own hit at once; a guest's hit is applied by the host when
			// command 1 arrives.
			showEnemyDamage(playerData[0].attack);
		}
	}
	
	/**
	 * Multiplies the base damage by factors for combo, drop count, job matches and the damage-up
	 * state, with a floor of 1.
	 */
	@Override
	public int getEnemyDamage(int combo, int count) {
		int damage;

		// Combo 3 with 10 drops gives 1.8, 0.3 and 1.1; with base 60 and no other factors that is
		// 60 * 1.8 * 0.3 * 1.1 = 35.64, so 35.
		double comboDamage1 = 1 + ((combo - 1) * 0.4);		
		double comboDamage2 = (combo <= 3) ? 0.1 * combo : 0.4;  		
		double countDamage = 1 + (count * 0.01);		
		double jobDamage = 1;
		int plusCombo = surfaceView.getComboJobs(plusJob);
		int minusCombo = surfaceView.getComboJobs(minusJob);		
		// Each extra matching plus-job combo multiplies by 1.4 and each extra minus-job combo by
		// 0.8: two more plus combos give 1.96.
		if (plusCombo > minusCombo) {
			jobDamage = Math.pow(1.4, plusCombo - minusCombo);
		} else if (plusCombo < minusCombo) {
			jobDamage = Math.pow(0.8, minusCombo - plusCombo);			
		}
		double pinchDamage = 1;		
		// Damage up grows as HP falls: at half HP, level 1 gives 1.5 and level 2 gives 2.3.
		if (playerData[0].damageUp == 1) {
			pinchDamage = 1 - (playerData[0].hp * 1.0 / playerData[0].hpMax) + 1;
		} else if (playerData[0].damageUp == 2) {
			pinchDamage = 1 - (playerData[0].hp * 1.0 / playerData[0].hpMax) + 1.8;
		}

		damage = (int) (paramDamage * comboDamage1 * comboDamage2 * countDamage * jobDamage * pinchDamage);
		if (damage <= 0) damage = 1;
		
		return damage;
	}
	
	/**
	 * The CPU's periodic attack: it misses with chance (player fend + 10) percent, otherwise it
	 * deals 20% of a randomised CPU max HP. 150 max HP gives 120 to 180, so 24 to 36 damage.
	 */
	public int getPlayerDamage() {
		int damage = 0;
		int rand = (int) (Math.random() * 101);
		if (rand < playerData[0].fend + 10) {
			showPlayerFend();
		} else {
			damage = (int) (getCpuParam(playerData[1].hpMax) * 0.2f);
			showPlayerDamage(damage);
		}
		return damage;
	}
    
	/**
	 * Shows the opponent's combo count for an attack aimed at the local player.
	 */
	public void showPlayerDamageCombo(int combo) {
		TextView textViewEnemyCombo = (TextView) findViewById(R.id.textViewEnemyCombo);
		textViewEnemyCombo.setText(resources.getString(R.string.enemy_combo, combo));		
		textViewEnemyCombo.startAnimation(alphaOut4);
	}

	/**
	 * Shown when an attack on the local player missed: yellow text, sound and a yellow flash.
	 */
	public void showPlayerFend() {
		sound.startSe(R.raw.se87, 1f);
		TextView textView = (TextView) findViewById(R.id.textViewPlayerDamage);
		textView.setTextColor(0xFFFFFF00);
		textView.setTextSize(20);
		textView.setText(resources.getString(R.string.player_fend1));
		textView.startAnimation(alphaOut2);
		
		linearLayoutEffect.setBackgroundColor(0x99FFFF00);
		linearLayoutEffect.startAnimation(alphaFlash);		
	}

	/**
	 * Shown when the local player's attack missed; it gets no flash, unlike the player's version.
	 */
	public void showEnemyFend() {
		sound.startSe(R.raw.se87, 1f);
		TextView textView = (TextView) findViewById(R.id.textViewEnemyDamage);
		textView.setTextColor(0xFFFFFF00);
		textView.setTextSize(25);
		textView.setText(resources.getString(R.string.enemy_fend1));							
		textView.startAnimation(alphaOut1);		
	}	
	
	/**
	 * The same text serves both sides and only its colour and frame string differ; an id outside 1
	 * to 20 shows nothing.
	 */
	public void showEffectItem(int item, boolean player) {
		int res1;
		int color;
		int res2 = 0;
		switch (item) {
		case 1:
			res2 = R.string.battle_item_name1;
			break;
		case 2:
			res2 = R.string.battle_item_name2;
			break;
		case 3:
			res2 = R.string.battle_item_name3;
			break;
		case 4:
			res2 = R.string.battle_item_name4;
			break;
		case 5:
			res2 = R.string.battle_item_name5;
			break;
		case 6:
			res2 = R.string.battle_item_name6;
			break;
		case 7:
			res2 = R.string.battle_item_name7;
			break;
		case 8:
			res2 = R.string.battle_item_name8;
			break;
		case 9:
			res2 = R.string.battle_item_name9;
			break;
		case 10:
			res2 = R.string.battle_item_name10;
			break;
		case 11:
			res2 = R.string.battle_item_name11;
			break;
		case 12:
			res2 = R.string.battle_item_name12;
			break;
		case 13:
			res2 = R.string.battle_item_name13;
			break;
		case 14:
			res2 = R.string.battle_item_name14;
			break;
		case 15:
			res2 = R.string.battle_item_name15;
			break;
		case 16:
			res2 = R.string.battle_item_name16;
			break;
		case 17:
			res2 = R.string.battle_item_name17;
			break;
		case 18:
			res2 = R.string.battle_item_name18;
			break;
		case 19:
			res2 = R.string.battle_item_name19;
			break;
		case 20:
			res2 = R.string.battle_item_name20;
			break;						
		}
		if (player) {
			res1 = R.string.player_item_message;
			color = 0xFF00FFAA;
		} else {
			res1 = R.string.enemy_item_message;
			color = 0xFFFF3333;
		}
		if (res2 == 0) return;
		String name = resources.getString(res2);
		TextView textView = (TextView) findViewById(R.id.textViewItemMessage);
		textView.setTextColor(color);
		textView.setText(resources.getString(res1, name));
		textView.setVisibility(View.VISIBLE);
		textView.startAnimation(alphaOut5);
	}
	
	/**
	 * Clears the combo tally after the board has finished a move.
	 */
	@Override
	public void resetCombo() {
		playerData[0].combo = 0;
		playerData[0].count = 0;
		playerData[0].comboJob = 0;
		playerData[0].attack = 0;
	}

	/**
	 * A new set on each call, so each caller's listener belongs to its own animation: it grows in
	 * over 300 ms, and from 1000 ms shrinks to nothing over 300 ms, ending at 1.3 s.
	 */
	public AnimationSet getAnimationSetGameStart() {		
		long time100 = 2 * 50;		
		ScaleAnimation scaleGameStartShow = new ScaleAnimation(0f, 1.2f, 0f, 1.2f
				, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation scaleGameStartHide = new ScaleAnimation(1.2f, 0f, 1.2f, 0f
				, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	scaleGameStartShow.setDuration(time100 * 3);
    	scaleGameStartHide.setDuration(time100 * 3);
    	scaleGameStartHide.setStartOffset(time100 * 10);
		
		AnimationSet animationGameStart;
    	animationGameStart = new AnimationSet(true);
		animationGameStart.addAnimation(scaleGameStartShow);
		animationGameStart.addAnimation(scaleGameStartHide);
		animationGameStart.setFillAfter(true);
		return animationGameStart;
	}
	
	/**
	 * The end of "Ready" starts "Go", and the end of "Go" starts the battle.
	 */
	public void showGameStartReady() {		
		AnimationSet animationGameStart = getAnimationSetGameStart();		
		animationGameStart.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

			@Override
			public void onAnimationEnd(Animation animation) {
				showGameStartGo();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}        	
        });			

		TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
		textViewGameStart.setText(resources.getString(R.string.ready));
		textViewGameStart.setTextColor(0xFFFFFF00);
		textViewGameStart.setVisibility(View.VISIBLE);
		textViewGameStart.startAnimation(animationGameStart);				
	}
	
	public void showGameStartGo() {		
		AnimationSet animationGameStart = getAnimationSetGameStart();
		animationGameStart.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

			@Override
			public void onAnimationEnd(Animation animation) {
				// Everything below happens when "Go" finishes: overlays close, the board unlocks
				// and drawing begins.
				alphaIn2.cancel();
				findViewById(R.id.textViewWinPointMessage).startAnimation(alphaOut6);
				findViewById(R.id.textViewGameOver).setVisibility(View.INVISIBLE);
				showBattleMessageBox(false);
				surfaceView.setLock(false);
				surfaceView.drawCanvas();
		        // Resets the clock used up by the handshake to a full two minutes.
		        timeCounter = timeCounterMax;
				progressBarEnemyTime.setProgress(timeCounter);
				// Marks the start as contact so the connection check does not expire at once.
				time = System.currentTimeMillis();
				// Set last, so the tick starts sending state and counting battle time only once
				// the board is usable.
				start = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}        	
        });			
		
		TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
		textViewGameStart.setText(resources.getString(R.string.go));
		textViewGameStart.startAnimation(animationGameStart);				
	}
	
	/**
	 * Decides by remaining HP ratio, not raw HP: 120/300 = 0.4 against 90/200 = 0.45 is a loss,
	 * and equal ratios draw.
	 */
	public void timeUp() {
		if (finish) return;
		
		double playerHpEnd = (playerData[0].hp * 1.0) / playerData[0].hpMax;
		double enemyHpEnd = (playerData[1].hp * 1.0) / playerData[1].hpMax;
		if (playerHpEnd > enemyHpEnd) {
			showGameOver1(1);
		} else if (playerHpEnd < enemyHpEnd) {
			showGameOver1(2);
		} else {
			showGameOver1(3);
		}
		// Runs after showGameOver1 has stored the outcome, which this animation's end reads back.
		showTimeUp();
	}
	
	/**
	 * Shows the time-up text with the start animation; when it ends, the result screen follows.
	 */
	private void showTimeUp() {
		AnimationSet animationGameStart = getAnimationSetGameStart();
		animationGameStart.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				showGameOver2(result);
			}
        });			

		TextView textViewGameOver = (TextView) findViewById(R.id.textViewGameOver);
		textViewGameOver.setText(resources.getString(R.string.time_up));
		textViewGameOver.setVisibility(View.VISIBLE);
		textViewGameOver.startAnimation(animationGameStart);			
	}	
	
	/**
	 * Builds a fade that keeps its end alpha; offset delays its start.
	 */
	public AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha
			, int duration, int offset) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setFillAfter(true);
		animation.setDuration(duration);
		animation.setStartOffset(offset);
		return animation;
	}
	
	/**
	 * Fades the board by 8 every 50 ms: 255, 247, and so on to 0 after 32 steps, about 1.6
	 * seconds.
	 */
	public void drawCanvasAlpha(int alpha) {
		if ((alpha -= 8) < 0) alpha = 0;
		surfaceView.drawCanvasAlpha(alpha);
		if (alpha != 0) {
			sendMessageDelayed(25, alpha, 50);
		}		
	}
	
	/**
	 * The first call decides the outcome; every later call returns at once because finish is
	 * already set.
	 */
	public void showGameOver1(int _result) {
		if (finish) return;
		Util.log("showGameOver1()");
		this.finish = true;
		this.result = _result;
		sound.stopBgm();
		// Closes any open item panel and locks the board so no more moves or items start.
		onClickHiddenItemButton(null);
		surfaceView.setLock(true);
		surfaceView.setFinish(true);
	}
	
	public void showGameOver2(int _result) {
		Util.log("showGameOver2()");
		// The host announces the outcome to the guest with command 8 in its state packets.
		if (host) {
			playerData[0].command = "8=" + _result;
			playerData[0].commandNo += 1;
		}
		// A disconnected player's loss is reported only from onConnectedChanged once the
		// connection returns.
		if (disconnect == 0) {
			sendResult(_result);						
		}
		long time2000 = 40 * 50;
		ScaleAnimation scaleGameOverShow = new ScaleAnimation(0f, 1.2f, 0f, 1.2f
				, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation scaleGameOverHide = new ScaleAnimation(1.2f, 1f, 1.2f, 1f
				, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleGameOverShow.setDuration(time2000);
		scaleGameOverHide.setDuration(time2000);
		scaleGameOverHide.setStartOffset(time2000);
		
		AnimationSet animationGameOver;
		animationGameOver = new AnimationSet(true);
		animationGameOver.addAnimation(scaleGameOverShow);
		animationGameOver.addAnimation(scaleGameOverHide);
		animationGameOver.setFillAfter(true);
		animationGameOver.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

			@Override
			public void onAnimationEnd(Animation animation) {
				showBattleMessageBox(true);
				showDialogResult();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}        	
        });			

		TextView textViewGameOver = (TextView) findViewById(R.id.textViewGameOver);
		if (_result == 1) {
			sound.startSe(R.raw.jingle13, 1f);
			textViewGameOver.setText(resources.getString(R.string.you_win));
			textViewGameOver.setTextColor(0xFF00FFFF);
		} else if (_result == 2) {
			sound.startSe(R.raw.jingle14, 1f);
			textViewGameOver.setText(resources.getString(R.string.you_lose));
			textViewGameOver.setTextColor(0xFFFF3333);
			// A loss gives 1 point and a draw 2 in network battles, and 0 against the CPU or after
			// a disconnect; a win leaves the loaded value in place. Item points are added in every
			// case.
			winPoint = (cpu || disconnect == 1) ? 0 : 1;
		} else {
			sound.startSe(R.raw.jingle14, 1f);
			textViewGameOver.setText(resources.getString(R.string.draw));
			textViewGameOver.setTextColor(0xFFFFFF00);
			winPoint = (cpu ) ? 0 : 2;
		}
		winPoint += playerData[0].itemPoint; 
		if (winPoint > 0) {
			showWinPointMessage(1);
		} else if (disconnect == 1) {
			showWinPointMessage(2);
		}		
		textViewGameOver.setVisibility(View.VISIBLE);
		textViewGameOver.startAnimation(animationGameOver);
		
		// The end button fades in after two seconds, about when the result text has settled.
		AlphaAnimation alphaAnimation = getAlphaAnimation(0f, 1f, 2000, 2000);
		findViewById(R.id.imageViewEndButton).setVisibility(View.VISIBLE);
		findViewById(R.id.imageViewEndButton).startAnimation(alphaAnimation);
		// The board fade starts 500 ms after the result appears.
		sendMessageDelayed(25, 255, 500);
	}

	/**
	 * Reports the outcome once per battle; an id of 0 sends nothing.
	 */
	private void sendResult(int _result) {
		Util.log("sendResult()");
		if (sendResult || playerData[0].id == 0) return;
		sendResult = true;
		int cpuFlag = (cpu) ? 1 : 0;
        int param1 = 3;
        // Each field is limited to a non-negative int, combined with the fixed key by XOR and
        // written as hex, so every value travels as a short hex string.
        int param2 = playerData[0].gameId & 0x7fffffff;
        int param3 = playerData[0].id & 0x7fffffff;
        int param4 = _result & 0x7fffffff;
        int param5 = cpuFlag & 0x7fffffff;
        int param6 = playerData[1].id & 0x7fffffff;
        int param7 = disconnect & 0x7fffffff;
        int param8 = playerData[0].itemPoint & 0x7fffffff;
        int key = 912345678;
        param1 ^= key;
        param2 ^= key;
        param3 ^= key;
        param4 ^= key;
        param5 ^= key;
        param6 ^= key;
        param7 ^= key;
        param8 ^= key;
        String hex1 = Integer.toHexString(param1);
        String hex2 = Integer.toHexString(param2);
        String hex3 = Integer.toHexString(param3);
        String hex4 = Integer.toHexString(param4);
        String hex5 = Integer.toHexString(param5);
        String hex6 = Integer.toHexString(param6);
        String hex7 = Integer.toHexString(param7);
        String hex8 = Integer.toHexString(param8);
        
        // The fields are numbered 01 to 08 in the order the values are listed above.
        sendUrlResult = "http://battle-server.example/api/vs_result.php"
        			+ "?param=01:" + hex1 + "_02:" + hex2 
        			+ "_03:" + hex3 + "_04:" + hex4 
        			+ "_05:" + hex5 + "_06:" + hex6
        			+ "_07:" + hex7 + "_08:" + hex8;
        
        // A second request asks the server to drop this player's port entry.
        sendUrlDelete = "http://battle-server.example/udp/delete_data.php" + "?cid=" + playerData[0].id
        			+ "&port_num=" + playerData[0].port;
        
        sendRequest();
	}
	
    /**
     * リクエスト通信をAsyncTaskで行い、獲得ゴールドと獲得経験値を取得する
     */
    public void sendRequest() {
    	// Both requests run off the main thread; gold and exp are filled in when the result reply
    	// arrives.
    	new sendRequestAsync().executeOnExecutor(
    			AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});    	
    }    
       
    /**
     * リクエスト通信のAsyncTaskクラス
     * ・バックグラウンドで通信を行う
     */
    private class sendRequestAsync extends AsyncTask<Void, Void, String> {
    	
    	@Override
    	protected String doInBackground(Void... params) {
    		// The delete request goes first and its reply is not read; only the result reply is
    		// parsed.
    		Util.sendRequest(sendUrlDelete);
        	return Util.sendRequest(sendUrlResult);
    	}
    	@Override
		protected void onPostExecute(String response) {
    		// A reply without get_gold or get_ex leaves whatever was already read, so both can
    		// stay 0 and no result dialog appears.
    		try {
    			JSONObject jsonObject = new JSONObject(response);
    			gold = jsonObject.getInt("get_gold");			    		
    			exp = jsonObject.getInt("get_ex");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
		}
    } 
    
    /**
     * 戦闘結果ダイアログ
     */
    public void showDialogResult() {
    	// The dialog appears only if something was earned, using whatever gold and exp are known
    	// when the result animation ends.
    	if (gold != 0 || exp != 0) {
    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    		dialog.setMessage(resources.getString(R.string.gold_exp_result_message, gold, exp));
    		dialog.setCancelable(false);
    		dialog.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		});
    		dialog.show();
    	}    	
    }
    
    /**
     * 接続エラーダイアログ
     */
	public void showDialogConnectError() {
		// Only network battles still running reach the dialog; the tick is stopped first.
		Util.log("showDialogConnectError()");
		if (finish || cpu) return;
		stopTimer();
		// During loading the startup error is shown instead, which leaves the battle.
		if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
			showDialogConnectErrorBoot();
			return;
		}
		// A lost peer counts as a win for this side; the result screen follows once the dialog is
		// confirmed.
		showGameOver1(1);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(resources.getString(R.string.connect_error_title));
		dialog.setMessage(resources.getString(R.string.connect_error_message1));
		dialog.setCancelable(false);
		dialog.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showGameOver2(1);
			}
		});
		dialog.show();
	}
	
	/**
	 * 前期接続エラーダイアログ
	 */
	private void showDialogConnectErrorBoot() {
		if (finish) return;
		// Setting finish directly makes every later end path do nothing; confirming returns to the
		// main screen.
		finish = true;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(resources.getString(R.string.connect_error_title));
		dialog.setMessage(resources.getString(R.string.connect_error_message2));
		dialog.setCancelable(false);
		dialog.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishActivity(null);
			}
		});
		dialog.show();	
	}	
	
	/**
	 * Toggles the chat message panel.
	 */
	public void onClickBattleMessage(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		showBattleMessageBox(frameLayoutBattleMessage.getVisibility() == View.GONE);
	}
	
	public void showBattleMessageBox(boolean show) {
		if (show) {
			// コマンド画面を非表示にする
			if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
				frameLayoutBattleItem.startAnimation(translateOut);
			}
			frameLayoutBattleMessage.startAnimation(translateMessageIn);						
		}  else {
			if (frameLayoutBattleMessage.getVisibility() == View.VISIBLE) {
				frameLayoutBattleMessage.startAnimation(translateMessageOut);
			}
		}
	}
	
	/**
	 * Tab switch: every tab is reset to its off image and its table hidden, then the tapped one is
	 * turned on and the list scrolls back to the top.
	 */
	public void onClickBattleMessageChangeType(View v) {
		ImageView imageViewBattleMessageType1 = (ImageView) findViewById(R.id.imageViewBattleMessageType1);
		ImageView imageViewBattleMessageType2 = (ImageView) findViewById(R.id.imageViewBattleMessageType2);
		ImageView imageViewBattleMessageType3 = (ImageView) findViewById(R.id.imageViewBattleMessageType3);
		ImageView imageViewBattleMessageType4 = (ImageView) findViewById(R.id.imageViewBattleMessageType4);
		
		imageViewBattleMessageType1.setImageResource(R.drawable.bmc1_d);
		imageViewBattleMessageType2.setImageResource(R.drawable.bmc2_d);
		imageViewBattleMessageType3.setImageResource(R.drawable.bmc3_d);
		imageViewBattleMessageType4.setImageResource(R.drawable.bmc4_d);
		
		findViewById(R.id.tableLayoutBattleMessage1).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage2).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage3).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage4).setVisibility(View.GONE);
		
		switch(v.getId()) {
		case R.id.imageViewBattleMessageType1:
			imageViewBattleMessageType1.setImageResource(R.drawable.bmc1_e);
			findViewById(R.id.tableLayoutBattleMessage1).setVisibility(View.VISIBLE);
			break;
		case R.id.imageViewBattleMessageType2:
			imageViewBattleMessageType2.setImageResource(R.drawable.bmc2_e);
			findViewById(R.id.tableLayoutBattleMessage2).setVisibility(View.VISIBLE);
			break;
		case R.id.imageViewBattleMessageType3:
			imageViewBattleMessageType3.setImageResource(R.drawable.bmc3_e);
			findViewById(R.id.tableLayoutBattleMessage3).setVisibility(View.VISIBLE);
			break;
		case R.id.imageViewBattleMessageType4:
			imageViewBattleMessageType4.setImageResource(R.drawable.bmc4_e);
			findViewById(R.id.tableLayoutBattleMessage4).setVisibility(View.VISIBLE);
			break;
		default:
			return;
		}		
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.smoothScrollTo(0, 0);
	}	
	
	/**
	 * The message id is whatever follows "textViewBattleMessage" in the tapped view's resource
	 * name: textViewBattleMessage12 sends "5=12".
	 */
	public void onClickBattleMessageSend(View v) {
		String id = Util.getClipString(
				resources.getResourceEntryName(v.getId()), "textViewBattleMessage(.+)");
		playerData[0].command = "5=" + id;
		playerData[0].commandNo += 1;
		showBattleMessageBox(false);
		showMessage(true, id);
	}
	
	/**
	 * Both sides look up the text as string battle_message plus id, so a peer shows its own
	 * localised version.
	 */
	public void showMessage(boolean player, String id) {
		int viewId;
		String stringName;
		int stringId;
		String message;
		AlphaAnimation animation;		
		if (player) {
			viewId = R.id.textViewBattleMessagePlayer;
			animation = alphaOut7;
			sound.startSe(R.raw.se20, 0.5f);
		} else {
			viewId = R.id.textViewBattleMessageEnemy;
			animation = alphaOut8;
			sound.startSe(R.raw.se21, 1f);			
		}
		stringName = "battle_message" + id;
		stringId = resources.getIdentifier(stringName , "string", getPackageName());			
		// An id with no matching string shows nothing, although its sound has already played.
		if (stringId == 0) return;
		message = resources.getString(stringId);
		TextView textView = (TextView) findViewById(viewId);
		textView.setText(message);
		textView.setVisibility(View.VISIBLE);
		textView.startAnimation(animation);		
	}
	
    /**
     * Records the connection type at creation, then compares every connectivity broadcast against
     * it.
     */
    public void setNetworkEvent() {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    networkStatus = getConnectedState(ni);
	    
	    connectivityActionReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo ni = cm.getActiveNetworkInfo();
	            boolean connected = (ni != null && ni.isConnected());
	            NetworkStatus networkStatus = getConnectedState(ni);	          
	            onConnectedChanged(connected, networkStatus);
	        }
	    };
	    this.registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));    	
    }

    private void onConnectedChanged(boolean connected, NetworkStatus networkStatus) {
		// Only a type different from the creation-time one counts, so switching from Wi-Fi to
		// mobile also ends a network battle; CPU battles ignore the change.
		if (networkStatus.equals(this.networkStatus)) return;    			
		if (cpu) return;
		// The game-over steps run once; a later broadcast with a connection present only retries
		// the loss report, which sendResult allows once.
		if (disconnect == 0) {
			disconnect();
		}
		if (connected) {
			sendResult(2);
		}
	}
	
    private void disconnect() {
    	Util.log("disconnect()");
    	// Set before the game-over calls so showGameOver2 skips reporting and shows the disconnect
    	// message.
    	disconnect = 1;
		if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
			loading.stop();
			findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		}
		showGameOver1(2);
		showGameOver2(2);
	}
    
    /**
     * Connection kinds told apart by getConnectedState; only their equality matters here.
     */
    private enum NetworkStatus {
        OFF, MOBILE, WIFI, WIMAX, LTE
    }
    
    /**
     * No network, or one that is not connected, gives OFF; mobile is split into LTE and other, and
     * any type not listed also stays OFF.
     */
    public NetworkStatus getConnectedState(NetworkInfo info) {
        NetworkStatus status = NetworkStatus.OFF;
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                                status = NetworkStatus.LTE;
                                break;
                        default:
                                status = NetworkStatus.MOBILE;
                    }
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    status = NetworkStatus.WIMAX;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    status = NetworkStatus.WIFI;
                    break;
            }
        }
        return status;
    }	
	
	/**
	 * Main-thread dispatcher for every posted message: 1 is received data, 22 to 25 item and board
	 * effects, 100 to 107 game flow, 300 to 321 applying or removing statuses.
	 */
	public void process(Message msg) {
		// sound is null only after onDestroy, so messages still queued at that point are ignored.
		if (sound == null) return;
		
		switch (msg.what) {			
		// 受信データ
		case 1:
			// A malformed datagram is logged and dropped instead of ending the activity.
			try {
				recvData(msg.obj.toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			break;
		// アイテム演出
		case 22:
			showAnimationItem();
			break;
		case 23:
			hiddenAnimationItem();
			break;
		case 24:
			itemLock = false;
			break;
		case 25:
			drawCanvasAlpha(msg.arg1);
			break;
		// ゲーム進行
		case 100:
			startTimer();
			break;
		case 101:
			gameStart();
			break;
		case 102:
			showGameStartReady();
			break;
		case 103:
			showGameStartGo();
			break;
		case 104:
			showGameOver1(msg.arg1);
			break;
		case 105:
			showGameOver2(msg.arg1);
			break;			
		case 106:
			checkResult(msg.arg1);
			break;
		case 107:
			enemyDestroy();
			break;
		// アイテム効果
		case 300:
			sendDataUseItem();
			break;
		case 301:
			changeDropsPoison(msg.arg1);
			break;
		case 302:
			comboPlusEnemy(msg.arg1);
			break;
		case 303:
			comboPlusEnemyBreak();
			break;
		case 304:
			comboLimitEnemy(msg.arg1);
			break;
		case 305:
			comboLimitEnemyBreak();
			break;
		case 306:
			damageUpEnemy(msg.arg1);
			break;
		case 307:
			damageUpEnemyBreak();
			break;			
		case 308:
			darknessEnemy(msg.arg1);
			break;
		case 309:
			darknessEnemyBreak();
			break;
		case 310:
			comboPlusPlayer(msg.arg1);
			break;
		case 311:
			comboPlusPlayerBreak();
			break;
		case 312:
			comboLimitPlayer(msg.arg1);
			break;
		case 313:
			comboLimitPlayerBreak();
			break;
		case 314:
			damageUpPlayer(msg.arg1);
			break;
		case 315:
			damageUpPlayerBreak();
			break;
		case 316:
			darknessPlayer(msg.arg1);
			break;
		case 317:
			darknessPlayerBreak();
			break;
		case 318:
			reraisePlayer(msg.arg1);
			break;
		case 319:
			reraisePlayerBreak(msg.arg1);
			break;
		case 320:
			reraiseEnemy(msg.arg1);
			break;
		case 321:
			reraiseEnemyBreak(msg.arg1);
			break;
		}
	}  
	
	/**
	 * Carries a Message only as a holder for what, arg1 and obj; the Handler runs it as a
	 * Runnable, never through handleMessage.
	 */
	private class RunnableProcess implements Runnable {
		private Message msg;

		RunnableProcess(Message _msg) {
			msg = _msg;
		}
		@Override
		public void run() {
			process(msg);
		}
	}
	
	/**
	 * The Handler was created on the main thread in onCreate, so calls from ReceiveLoop also run
	 * process on the UI thread.
	 */
	private void sendMessage(int what) {
		handler.post(new RunnableProcess(handler.obtainMessage(what)));
	}

	private void sendMessage(int what, Object obj) {
		handler.post(new RunnableProcess(handler.obtainMessage(what, obj)));
	}

	private void sendMessageDelayed(int what, int delay) {
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(what)), delay);
	}

	/**
	 * arg1 carries the value used by the set, break and result cases in process.
	 */
	private void sendMessageDelayed(int what, int arg1, int delay) {
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(what, arg1, 0)), delay);
	}	
}
