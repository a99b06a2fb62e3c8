/*
 * Runs a four-seat cooperative boss battle over the drop-puzzle surface, with seat 0 always the
 * local player and a CPU on any seat whose user id is 0 or below. onCreate reads the boss and the
 * seats from the Intent. loadJsonAsync then fetches each human seat's stats, and loadJsonPost
 * starts the ReceiveLoop thread and the 50 ms TimerHandler tick. The host resolves enemy turns,
 * damage and combo chains and broadcasts hp, shields and commands each tick; guests send only
 * their own latest command, and receivers apply a command only when its number rises. Every
 * cross-thread or delayed action goes through sendMessage into process on the main thread.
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
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;
import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {
	/**
	 * Registered in setNetworkEvent during onCreate and unregistered in onDestroy; each
	 * connectivity broadcast it receives is passed to onConnectedChanged with the new connected
	 * state and type.
	 */
	private BroadcastReceiver connectivityActionReceiver;

	/**
	 * Connection kinds that getConnectedState derives from the active NetworkInfo; OFF covers both
	 * having no network and any connected type that the switch there does not list.
	 */
	private enum NetworkStatus {//ネットワーク状態

		OFF,

		MOBILE,

		WIFI,

		WIMAX,

		LTE
	}
	/**
	 * Assigned once in setNetworkEvent and never updated, so every later broadcast is compared
	 * with the type seen at creation, not with the previous broadcast.
	 */
	private NetworkStatus networkStatus;
	/**
	 * Activity opened by finishActivity when the player leaves the battle, picked in onCreate from
	 * the classicCheck preference.
	 */
	private Class<?> className;
	private FrameLayout frameLayoutBattleMessage;
	private FrameLayout frameLayoutBattleItem;
	private LinearLayout linearLayoutEffect;
	private TextView textViewHpEnemy0;
	private CustomProgressView progressViewCombo;
	private AnimationDrawable loading;

	private Resources resources;
	private Context context;
	/**
	 * Nulled in onDestroy; process and sendData test it for null, so messages and UDP tasks that
	 * run after teardown do nothing.
	 */
	private SoundLite sound;
	/**
	 * Main-thread handler that every sendMessage and sendMessageDelayed variant posts
	 * RunnableProcess objects to; nulled in onDestroy.
	 */
	private Handler handler;
	/**
	 * Drives the 50 ms game tick; it holds the activity only through a weak reference, so a
	 * pending tick does not keep a destroyed activity reachable.
	 */
	private TimerHandler timerHandler;
	/**
	 * Three-second grow-and-fade applied to the chain result text; its end listener clears the
	 * text so the next chain starts from an empty label.
	 */
	private AnimationSet animationChain;
	private AlphaAnimation alphaFlash;
	private AlphaAnimation alphaIn1;
	private AlphaAnimation alphaIn2;
	private AlphaAnimation alphaIn3;
	private AlphaAnimation alphaOut2;
	private AlphaAnimation alphaOut3;
	private AlphaAnimation alphaOut5;
	private AlphaAnimation alphaOut7;
	private AlphaAnimation alphaOut8;
	/**
	 * Slide the message window and the item bar up into view and back down by their own height;
	 * the listeners toggle visibility so each panel is GONE whenever it is not shown.
	 */
	private TranslateAnimation translateMessageViewIn;
	private TranslateAnimation translateMessageViewOut;
	private TranslateAnimation translateItemViewIn;
	private TranslateAnimation translateItemViewOut;

	private PuzzleSurfaceView surfaceView;
	private PuzzleItem puzzleItem;
	private PuzzleBossResult puzzleResult;

	/**
	 * Four seats, index 0 being the local device; hashMapIndex maps each user id in incoming
	 * packets back to its seat.
	 */
	private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];
	/**
	 * One boss. Its hp is decided by the host; guests take only lower values from host packets in
	 * recvEnemyData.
	 */
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];
	/**
	 * Host-owned shared channel: command and commandNo carry combo order, chain links, results and
	 * combo-break events, while fiId, tdId, spId and uiId hold the MVP ids sent with the finish
	 * command.
	 */
	private PuzzleBossSystemData systemData = new PuzzleBossSystemData();

	private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
	private CustomProgressView[] progressViewEnemy = new CustomProgressView[1];
	private TranslateAnimation[] translateStartPlayer = new TranslateAnimation[4];
	private TranslateAnimation[] translateStartEnemy = new TranslateAnimation[4];
	private TranslateAnimation[] translateEndPlayer = new TranslateAnimation[4];
	private TranslateAnimation[] translateEndEnemy = new TranslateAnimation[4];
	private AlphaAnimation[] alphaOutDamagePlayer = new AlphaAnimation[4];
	/**
	 * Slots 0 to 3 fade each seat's damage number shown on the enemy; slot 4 is created by the
	 * enemy branch of setAnimationSet and fades the poison number.
	 */
	private AlphaAnimation[] alphaOutDamageEnemy = new AlphaAnimation[5];
	private AlphaAnimation[] alphaOutMessagePlayer = new AlphaAnimation[4];
	/**
	 * Blinking danger markers, one per seat and per position, built by getAnimationSetTarget and
	 * started by both halves of the position attack.
	 */
	private AlphaAnimation[][] animationTarget = new AlphaAnimation[4][2];
	private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
	private AnimationSet[] animationQuakeEnemy = new AnimationSet[4];
	private AnimationSet[] animationFendPlayer = new AnimationSet[4];
	/**
	 * Frame animations built by setAnimationDrawable: 0 the attack hit, 1 damage to all, 2 and 3
	 * the looping chain background and foreground, 4 the looping item background.
	 */
	private AnimationDrawable[] animationDrawable = new AnimationDrawable[5];

	/**
	 * User id to seat index. SparseIntArray.get returns 0 for an id it does not hold, so an
	 * unknown id resolves to the local seat; CPU seats that share an id overwrite one another
	 * here.
	 */
	private SparseIntArray hashMapIndex;
	/**
	 * Seats still alive. Enemy attacks pick targets from it, setComboIndex deals one order number
	 * per entry and setComboChain treats its size as the chain length; removeIndex and
	 * resetPlayerDead keep it in step with each seat's dead flag.
	 */
	private ArrayList<Integer> indexes;
	/**
	 * Reused builders: sb for outgoing packets, sized larger on the host because its packet
	 * carries every seat, and sbc for single command strings.
	 */
	private StringBuilder sb;
	private StringBuilder sbc;
	/**
	 * Stats endpoint prefix; loadJsonAsync appends each seat's user id to it.
	 */
	private String statusUrl;

	/**
	 * Obtained from ExApplication for seat 0 and shared by ReceiveLoop and every UDP task; its 500
	 * ms read timeout lets ReceiveLoop notice receiveLoop turning false.
	 */
	private DatagramSocket socket;
	private boolean receiveLoop;

	/**
	 * Combo-break gauge running from 0 to comboBreakMax; setComboBreak fills it, showComboBreak
	 * empties it, and guests mirror it from the system command 5.
	 */
	private int comboBreak = 0;
	private int comboBreakMax = 7000;
	/**
	 * Counts down by one per 50 ms tick and wraps back to timeCounterMax at 0; the handshake
	 * deadlines and the modulo schedules in TimerHandler all read it.
	 */
	private int timeCounter = 10000;
	private int timeCounterMax = 10000;

	/**
	 * Job ids whose drops raise and lower damage in getEnemyDamage, derived from gameSetting2 in
	 * onCreate.
	 */
	private int plusJob = 0;
	private int minusJob = 0;

	/**
	 * boot marks the first window focus; cpu means there are no human peers, so nothing is sent;
	 * host decides who resolves combat; finish, start and ready track game phase; mvp pairs the
	 * end animation with the finish command; itemLock blocks item taps while one is pending;
	 * combination enables chains while two or more seats live.
	 */
	private boolean boot = false;
	private boolean tablet = false;
	private boolean cpu = false;
	private boolean host = false;
	private boolean finish = false;
	private boolean start = false;
	private boolean ready = false;
	private boolean mvp = false;
	private boolean advice = false;
	private boolean itemLock = false;
	private boolean combination = true;

	/**
	 * Handshake progress: receiveStart once every human peer reported started or the wait ran out,
	 * receiveConnect once the game start is scheduled. showDialogMvp and showGameView make their
	 * dialog and the start sequence run once; the two load flags feed showStartLog.
	 */
	private boolean receiveStart = false;
	private boolean receiveFinish = false;
	private boolean receiveConnect = false;
	private boolean showDialogMvp = false;
	private boolean showGameView = false;
	private boolean loadImageBg = false;
	private boolean loadImageEnemy = false;

	/**
	 * Deck of five slots filled by setItemDeck; an item id of 0 marks an empty or used slot, which
	 * is drawn black.
	 */
	private int[] itemIds = new int[5];
	private String[] itemCodes = new String[5];
	private int[] idLayoutEnemy = new int[1];
	private int[] idImageEnemy = new int[1];
	private int[] idLayoutPlayer = new int[4];
	private int[] idImagePlayer = new int[4];
	private int[] idImageShield = new int[4];
	private int[] idEffectPlayer = new int[4];
	private int[] idTextMessage = new int[4];
	private int[] idHp = new int[4];
	private int[] idName = new int[4];
	private int[] idIndex = new int[4];
	private int[] idImageComboChain = new int[3];
	private int[] idTextComboChain = new int[3];
	/**
	 * Two view ids per seat, one for each position, used both for the target highlight and for the
	 * enemy's danger marker.
	 */
	private int[][] idTargetPlayer = new int[4][2];
	/**
	 * Evasion bonuses in percent, capped at 20 by setEnemyParam; at most one of them is set, for
	 * whichever side is faster.
	 */
	private int enemyFend = 0;
	private int playerFend = 0;
	/**
	 * Seat chosen for heals, shields and single-target items; 0 is both the local seat and the
	 * no-target state.
	 */
	private int target = 0;
	private int hostId = 0;
	/**
	 * Cursor over the seats for the chained stat downloads in loadJsonAsync; reaching 4 triggers
	 * loadJsonPost.
	 */
	private int playerIndex = 0;
	private int itemIndex = 0;
	private int gameSetting = 0;
	private int winPoint = 0;
	private int winPointEnable = 1;
	private int battleHeight = 0;
	private int playerWidth = 0;
	private int playerHeight = 0;
	private int startTop = 0;
	private int enemyWidth = 0;
	private int gold = 0;
	private int exp = 0;
	/**
	 * Set to 1 by disconnect; showGameOver then skips sending and showing the point loss.
	 */
	private int disconnect = 0;
	/**
	 * Base attack value, fixed once in setEnemyParam from the local stats and scaled per move by
	 * getEnemyDamage.
	 */
	private double paramDamage = 0;
	
    /**
     * Builds the whole battle before the first frame: reads boss and seat parameters from the
     * Intent, derives boss stats, wires views into the surface, sets each seat up as CPU or
     * networked peer, decides the host, starts the first stats download and the background load,
     * and creates every layout and animation. Nothing is sent yet; the timer and receive thread
     * start only in loadJsonPost.
     */
    @Override
	@SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExApplication exApplication=(ExApplication) getApplication();
        context=getApplicationContext();
        resources=getResources();
        puzzleItem=new PuzzleItem(this);
        puzzleResult=new PuzzleBossResult(this);
        
        /***********************************************************************
         * データの取得
         ***********************************************************************/
        Intent intent=getIntent();

        // プレイヤーパラメータ
        int[] userId=intent.getIntArrayExtra("userId");
        int[] userHp=intent.getIntArrayExtra("userHp");
        // ネットワークデータ ゲーム設定
        int[] port=intent.getIntArrayExtra("port");
        String[] localIp=intent.getStringArrayExtra("localIp");
        String[] globalIp=intent.getStringArrayExtra("globalIp");
        
        String bgImg=intent.getStringExtra("bgImg");
        
        int gameSetting2=intent.getIntExtra("gameSetting2", 0);
        gameSetting=intent.getIntExtra("gameSetting", 0);
        winPoint=intent.getIntExtra("winPoint", 0);
        winPointEnable=intent.getIntExtra("winPointEnable", 1);
        
        // ボスパラメータ
        int[] enemyHp=intent.getIntArrayExtra("enemyHp");
        String[] enemyImg=intent.getStringArrayExtra("enemyImg");
        String[] enemyName=intent.getStringArrayExtra("enemyName");
        String[] enemyStatus=intent.getStringArrayExtra("enemyStatus");
        String[] enemyPattern=intent.getStringArrayExtra("enemyPattern");
        
    	// Only the first entry of each boss array is read; all five arrays must be present in the
    	// Intent.
    	int bossHp=enemyHp[0];
    	String bossImg=enemyImg[0];
    	String bossName=enemyName[0];
        String bossStatus=enemyStatus[0];
        String bossPattern=enemyPattern[0];

        // The literal text "null" and the empty string both mean no pattern, falling back to the
        // three plain attack types 1, 2 and 3.
        if(bossPattern.equals("null")||bossPattern.equals("")){
        	bossPattern="1,2,3";
        }

        // The -1 limit keeps trailing empty fields, which Integer.parseInt below rejects with
        // NumberFormatException; a well-formed value looks like "1,2,101".
        String[] pattern=bossPattern.split(",", -1);
        
        int configLang=intent.getIntExtra("configLang", 0);

        // ステータス
        // str/def/agi 4/3/3 がデフォルト
        int bossStr=4;
        int bossDef=3;
        int bossAgi=3;
        
        // Status text is "str,def,agi"; anything other than exactly three fields keeps the 4/3/3
        // defaults, and a non-numeric field throws from parseInt.
        if(!bossStatus.equals("null")&&!bossStatus.equals("")){
        	String[] status=bossStatus.split(",", -1);
        	if(status.length==3){
        		bossStr=Integer.parseInt(status[0]);
                bossDef=Integer.parseInt(status[1]);
                bossAgi=Integer.parseInt(status[2]);
        	}
        }
        
        int bossId;
        
        // The boss id is the numeric file name captured from the boss image path; any non-numeric
        // capture falls back to id 1.
        String bossIdStr=Util.getClipString(bossImg,"/api/img/boss/(.+).png");
        
        if(Util.isNumber(bossIdStr)){
        	bossId=Integer.parseInt(bossIdStr);
        }else{
        	bossId=1;
        }

        // ランゲージ
        Util.setLocale(context, configLang);
        
        // Display and loading sizes come from the "frame" preferences; values never stored read as
        // 0 and give zero-sized layouts.
        SharedPreferences prefFrame=getSharedPreferences("frame", MODE_PRIVATE);
        int displayWidth=prefFrame.getInt("displayWidth", 0);
        int displayHeight=prefFrame.getInt("displayHeight", 0);
        int loadingHeight=prefFrame.getInt("loadingHeight", 0);
        
        SharedPreferences pref=getSharedPreferences("config", MODE_PRIVATE);
        boolean bgmCheck=pref.getBoolean("bgmCheck", true);
        boolean seCheck=pref.getBoolean("seCheck", true);
        boolean classicCheck=pref.getBoolean("classicCheck", false);
        
    	handler=new Handler();
    	timerHandler=new TimerHandler(this);
    	// Must come after context is assigned above, because setNetworkEvent looks up the
    	// connectivity service through that field.
    	setNetworkEvent();
    	
        tablet=Util.isTablet(context);
        
        /***********************************************************************
         * オブジェクト関連付け
         ***********************************************************************/
        setContentView(R.layout.activity_puzzle_boss);

        // ビューオブジェクトを変数へ代入
        RelativeLayout relativeLayoutMain=(RelativeLayout) findViewById(R.id.relativeLayoutMain);

        linearLayoutEffect=(LinearLayout) findViewById(R.id.linearLayoutEffect);
        frameLayoutBattleItem=(FrameLayout) findViewById(R.id.frameLayoutBattleItem);
        textViewHpEnemy0=(TextView) findViewById(R.id.textViewHpEnemy0);

        surfaceView=(PuzzleSurfaceView) findViewById(R.id.surfaceView);
        // A transparent surface ordered on top lets the board draw over the views beneath it; the
        // surface gets this activity as its PuzzleInterface and the combo, damage, drop and lock
        // views it updates itself.
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        surfaceView.setZOrderOnTop(true);
        surfaceView.setInterface(this);
        surfaceView.textViewCombo=(TextView) findViewById(R.id.textViewCombo);
        surfaceView.textViewDamage=(TextView) findViewById(R.id.textViewDamageEnemy0);
        surfaceView.imageViewDrop=(ImageView) findViewById(R.id.imageViewDrop);
        surfaceView.linearLayoutLock=(LinearLayout) findViewById(R.id.linearLayoutLock);
        // The board stays locked until the Go animation ends in showGameStartGo.
        surfaceView.setLock(true);

        progressViewEnemy[0]=(CustomProgressView) findViewById(R.id.customProgressViewEnemyHp0);
        progressViewPlayer[0]=(CustomProgressView) findViewById(R.id.customProgressViewPlayerHp0);
        progressViewPlayer[1]=(CustomProgressView) findViewById(R.id.customProgressViewPlayerHp1);
        progressViewPlayer[2]=(CustomProgressView) findViewById(R.id.customProgressViewPlayerHp2);
        progressViewPlayer[3]=(CustomProgressView) findViewById(R.id.customProgressViewPlayerHp3);
        progressViewCombo=(CustomProgressView) findViewById(R.id.customProgressViewComboBreak);
        frameLayoutBattleMessage=(FrameLayout) findViewById(R.id.frameLayoutBattleMessage);
        
        if(tablet){
        	((TextView)findViewById(R.id.textViewGameOver)).setTextSize(50f);
            ((TextView)findViewById(R.id.textViewChain)).setTextSize(40f);
            
            ((TextView)findViewById(R.id.textViewEnemyAttack)).setTextSize(24f);
            ((TextView)findViewById(R.id.textViewNameEnemy0)).setTextSize(18f);
        }
        
        idLayoutEnemy[0]=R.id.linearLayoutEnemy0;
        idImageEnemy[0]=R.id.imageViewEnemy0;
        
        idLayoutPlayer[0]=R.id.relativeLayoutPlayer0;
        idLayoutPlayer[1]=R.id.relativeLayoutPlayer1;
        idLayoutPlayer[2]=R.id.relativeLayoutPlayer2;
        idLayoutPlayer[3]=R.id.relativeLayoutPlayer3;

        idImagePlayer[0]=R.id.imageViewPlayer0;
        idImagePlayer[1]=R.id.imageViewPlayer1;
        idImagePlayer[2]=R.id.imageViewPlayer2;
        idImagePlayer[3]=R.id.imageViewPlayer3;

        idImageShield[0]=R.id.imageViewShieldPlayer0;
        idImageShield[1]=R.id.imageViewShieldPlayer1;
        idImageShield[2]=R.id.imageViewShieldPlayer2;
        idImageShield[3]=R.id.imageViewShieldPlayer3;

        idEffectPlayer[0]=R.id.imageViewEffectPlayer0;
        idEffectPlayer[1]=R.id.imageViewEffectPlayer1;
        idEffectPlayer[2]=R.id.imageViewEffectPlayer2;
        idEffectPlayer[3]=R.id.imageViewEffectPlayer3;

        idTargetPlayer[0][0]=R.id.imageViewTargetPlayer0_0;
        idTargetPlayer[0][1]=R.id.imageViewTargetPlayer0_1;
        idTargetPlayer[1][0]=R.id.imageViewTargetPlayer1_0;
        idTargetPlayer[1][1]=R.id.imageViewTargetPlayer1_1;
        idTargetPlayer[2][0]=R.id.imageViewTargetPlayer2_0;
        idTargetPlayer[2][1]=R.id.imageViewTargetPlayer2_1;
        idTargetPlayer[3][0]=R.id.imageViewTargetPlayer3_0;
        idTargetPlayer[3][1]=R.id.imageViewTargetPlayer3_1;
        
        idHp[0]=R.id.textViewHpPlayer0;
        idHp[1]=R.id.textViewHpPlayer1;
        idHp[2]=R.id.textViewHpPlayer2;
        idHp[3]=R.id.textViewHpPlayer3;

        idName[0]=R.id.textViewNamePlayer0;
        idName[1]=R.id.textViewNamePlayer1;
        idName[2]=R.id.textViewNamePlayer2;
        idName[3]=R.id.textViewNamePlayer3;

        idIndex[0]=R.id.textViewComboIndexPlayer0;
        idIndex[1]=R.id.textViewComboIndexPlayer1;
        idIndex[2]=R.id.textViewComboIndexPlayer2;
        idIndex[3]=R.id.textViewComboIndexPlayer3;

        idTextMessage[0]=R.id.textViewBattleMessage0;
        idTextMessage[1]=R.id.textViewBattleMessage1;
        idTextMessage[2]=R.id.textViewBattleMessage2;
        idTextMessage[3]=R.id.textViewBattleMessage3;
        
        idImageComboChain[0]=R.id.imageViewComboJob0;
        idImageComboChain[1]=R.id.imageViewComboJob1;
        idImageComboChain[2]=R.id.imageViewComboJob2;

        idTextComboChain[0]=R.id.textViewComboChain0;
        idTextComboChain[1]=R.id.textViewComboChain1;
        idTextComboChain[2]=R.id.textViewComboChain2;

        playerData[0]=new PuzzleBossPlayerData();
        playerData[1]=new PuzzleBossPlayerData();
        playerData[2]=new PuzzleBossPlayerData();
        playerData[3]=new PuzzleBossPlayerData();
        
        enemyData[0]=new PuzzleBossEnemyData();

        //////////////////////////////
        // 敵ボス
        ///////////////////////////////
		enemyData[0].id=bossId;
		// Boss hp is six times the given value, while str, def and agi scale from the unmultiplied
		// value: bossHp 1000 with 4/3/3 gives hp 6000, str (1000/10)*4*0.1 = 40, def 30 and agi
		// 30.
		enemyData[0].hp=bossHp*6;
		enemyData[0].hpMax=enemyData[0].hp;
		enemyData[0].name=bossName;
		enemyData[0].image=bossImg;

		enemyData[0].str=(int)((bossHp/10f)*bossStr*0.1f);
		enemyData[0].def=(int)((bossHp/10f)*bossDef*0.1f);
		enemyData[0].agi=(int)((bossHp/10f)*bossAgi*0.1f);

		// Baselines that hiddenComboBreak restores after a combo break has cut str or def.
		enemyData[0].strDef=enemyData[0].str;
		enemyData[0].defDef=enemyData[0].def;
		enemyData[0].agiDef=enemyData[0].agi;

		// AP
		switch(bossAgi){
            // apMax is how many host ticks the boss waits between actions, and a higher agi rating
            // shortens it; hostAction acts on the tick after ap reaches apMax, so rating 3 acts
            // every 61 ticks, about 3 s, and rating 5 every 51, about 2.5 s. Ratings outside 1 to
            // 5 use 60.
            case 1:
            	enemyData[0].apMax=70;
            	break;
            case 2:
            	enemyData[0].apMax=65;
            	break;
            case 3:
            	enemyData[0].apMax=60;
            	break;
            case 4:
            	enemyData[0].apMax=55;
            	break;
            case 5:
            	enemyData[0].apMax=50;
            	break;
            default:
            	enemyData[0].apMax=60;
            	break;
        }

		// ダメージ最低値
		enemyData[0].damageMin=enemyData[0].hpMax*0.0005f;

		// The boss bar starts full at hpMax; showEnemyDamage and showEnemyPoison move it down.
		progressViewEnemy[0].setMax(enemyData[0].hpMax);
		progressViewEnemy[0].setColor(R.drawable.custom_progress6);

		{	// パターン
			// Each pattern entry must parse as an int. enemyAction picks an entry at random, so a
			// repeated entry is picked more often.
			int length=pattern.length;
			enemyData[0].pattern=new int[length];
			for(int i=0;i<length;i++){
				enemyData[0].pattern[i]=Integer.parseInt(pattern[i]);
			}

		}

		((TextView)findViewById(R.id.textViewNameEnemy0)).setText(enemyData[0].name);
		
		progressViewCombo.setColor(R.drawable.custom_progress7);
		progressViewCombo.setMax(comboBreakMax);

		{
			// Vertical combo-break gauge: 10 dp wide, 35% of the display height tall, 5 dp from
			// the left and 40 dp from the top.
			int width=Util.dipToPx(context, 10);
			int height=(int)(displayHeight*0.35f);
			int left=Util.dipToPx(context, 5);
			int top=Util.dipToPx(context, 40);

			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width,height);
			params.setMargins(left, top, 0, 0);

			progressViewCombo.setLayoutParams(params);
		}

		//////////////////////////////
        // プレイヤー
        ///////////////////////////////
        
        hashMapIndex=new SparseIntArray();
        
        int cpuLength=0;
        
        // Seats 0 to 3 are filled in order from the Intent arrays, so userId and userHp must each
        // hold four entries.
        for(int i=0;i<4;i++){

        	int id=userId[i];
        	int hp=userHp[i];
        	
        	playerData[i].id=id;
        	playerData[i].hp=hp;
        	playerData[i].hpMax=hp;
        	
            progressViewPlayer[i].setMax(hp);	// MAX値設定
            progressViewPlayer[i].setColor(R.drawable.custom_progress6);

            hashMapIndex.put(id, i);	// ユーザーIDとインデックスを保存
        	
			// A user id of 0 or below marks a CPU seat. CPU stats are a third of its hp, so hp 300
			// gives str, def and agi of 99, and its receive flags start true so the handshake
			// never waits on it.
			if(id<=0){	// CPU

                cpuLength++;
				playerData[i].cpu=true;
				// CPU names are numbered in seat order, so three CPUs become CPU1, CPU2 and CPU3.
				playerData[i].name="CPU"+cpuLength;

				playerData[i].receiveReady=true;
				playerData[i].receiveStart=true;
				playerData[i].receiveFinish=true;
				playerData[i].receiveConnect=true;

				{	// ステータス
					playerData[i].str=(int)((hp*0.33f));
					playerData[i].def=playerData[i].str;
					playerData[i].agi=playerData[i].str;
				}

				{	// 設定ゲーム
					playerData[i].setDamageLimit(gameSetting);
				}
			
				playerData[i].resetAp();	// AP初期化
				setCpuImage(i);
				
        	}else{	// ユーザーの場合
        		
        		playerData[i].port=port[i];
            	playerData[i].localIp=localIp[i];
            	playerData[i].globalIp=globalIp[i];

        		if(i==0){	// 自分の場合
        			
                    // Only seat 0 uses the application socket; the 500 ms timeout keeps
                    // ReceiveLoop's blocking receive short enough to see receiveLoop change.
                    socket=exApplication.getSocket();
        			try {
						socket.setSoTimeout(500);
					} catch (SocketException e) {
						e.printStackTrace();
					}

        		}else{
        			// A peer behind the same global address as this device is reached through the
        			// relay set up by setTurn; any other peer is sent to directly at its global
        			// address and port.
        			if(globalIp[i].equals(globalIp[0])){	// 個別処理のIPは同じで、ポートのみ異なる
        				setTurn(i);
        			}else{
        				playerData[i].sendPort=port[i];
        				try {
							playerData[i].inetAddress=InetAddress.getByName(globalIp[i]);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
        			}
        		}
        	}
        }

        // All four seats start alive; deaths and revivals remove and re-add entries.
        indexes=new ArrayList<Integer>();
        indexes.add(0);
        indexes.add(1);
        indexes.add(2);
        indexes.add(3);
        
        {
        	// Three CPU seats mean a solo game: this device is host, sends nothing, and mvp starts
        	// true so the end animation alone opens the MVP dialog.
        	if(cpuLength==3){
	        	cpu=true;
	        	host=true;
	        	mvp=true;
        	}else{
        		setHostId();	// ホスト確認
		    }
		}
        
        // The host deals the first combo order at once and needs the larger builder for its
        // full-state packet.
        if(host){
        	setComboIndex();
        	sb=new StringBuilder(256);
        }else{
        	sb=new StringBuilder(64);
        }
        
        sbc=new StringBuilder(64);
        
        // Set before ReceiveLoop starts in loadJsonPost; onDestroy clears it to end the loop.
        receiveLoop=true;	// ネットワークスレッドループ有効化
        
        {
	        ImageView imageViewLoading=(ImageView) findViewById(R.id.imageViewLoading);
	        RelativeLayout.LayoutParams paramsLoading=new RelativeLayout.LayoutParams(loadingHeight,loadingHeight);
	        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageViewLoading.setLayoutParams(paramsLoading);
			loading=(AnimationDrawable) imageViewLoading.getBackground();
			loading.start();
			
			TextView textViewLoadingInfo=(TextView) findViewById(R.id.textViewLoadingInfo);
		    RelativeLayout.LayoutParams paramsLoadingInfo=new RelativeLayout.LayoutParams((int)(displayWidth*0.7f),-2);
		    paramsLoadingInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    paramsLoadingInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    paramsLoadingInfo.setMargins(0,0,0,(int)(displayHeight*0.15));
		    textViewLoadingInfo.setLayoutParams(paramsLoadingInfo);
        }

        // Starts the chained stats download at seat 0; loadJsonAsync then moves through the
        // remaining human seats and finally calls loadJsonPost.
        statusUrl="http://puzzle-server.example/api/status_get.php?json=on&game=5&id=";
        loadJson(statusUrl+playerData[0].id);
        loadImageBg("http://puzzle-server.example"+bgImg);

        // The board is six drops wide and five high, and a dragged drop is drawn 1.5 times larger:
        // a 1080 px wide display gives 180 px drops, a 900 px board and 270 px for the dragged
        // drop.
        int dropWidth=(int)(displayWidth/6f);	// ドロップの幅
        int mainHeight=dropWidth*5;	// メインの縦高
        int moveDropWidth=(int)(dropWidth*1.5f);
		
        surfaceView.setShieldDrop();
        surfaceView.setBoss(true);
        
        sound=new SoundLite(context,bgmCheck,seCheck,false);

		sound.loadSe(R.raw.se11);
        sound.loadSe(R.raw.se21);
        sound.loadSe(R.raw.se25);
        sound.loadSe(R.raw.se54);
        sound.loadSe(R.raw.se72);
        sound.loadSe(R.raw.se87);
        sound.loadSe(R.raw.pzb_move1);
        sound.loadSe(R.raw.pzb_combo1);
        sound.loadSe(R.raw.pzb_enemy_damage);
        sound.loadSe(R.raw.pzb_player_damage);
        sound.loadSe(R.raw.se22);
        sound.loadSe(R.raw.se23);
        sound.loadSe(R.raw.se29);
        sound.loadSe(R.raw.se31);
        sound.loadSe(R.raw.se47);
        sound.loadSe(R.raw.se71);
        sound.loadSe(R.raw.se109);
        sound.loadSe(R.raw.jingle13);
        sound.loadSe(R.raw.jingle14);
        
        if(classicCheck){	// クラシック
        	className=UI1MainActivity.class;
        }else{	// アンドロイド
        	className=UI2MainActivity.class;
        }

		// ジョブチェンジ
		if(gameSetting2==4){
			// plusJob and minusJob are the next and previous job around the cycle 1 to 4:
			// gameSetting2 2 gives plus 3 and minus 1, 4 wraps to plus 1 and minus 3, and 1 wraps
			// to minus 4 with plus 2.
			plusJob=1;
		}else{
			plusJob=gameSetting2+1;
		}

		if(gameSetting2==1){
			minusJob=4;
		}else{
			minusJob=gameSetting2-1;
		}

		((ImageView) findViewById(R.id.imageViewPlusJob)).setImageResource(getImageResource(plusJob));
		((ImageView) findViewById(R.id.imageViewMinusJob)).setImageResource(getImageResource(minusJob));
        
        // Builds the five frame animations listed at the animationDrawable field; the attack,
        // damage-all, chain and item effects later start these without rebuilding them.
        setAnimationDrawable(0);
				
		setAnimationDrawable(1);
		setAnimationDrawable(2);
		setAnimationDrawable(3);
		setAnimationDrawable(4);
		
		// レイアウト
		{

        	LinearLayout.LayoutParams paramsMain=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,mainHeight);
        	relativeLayoutMain.setLayoutParams(paramsMain);
     
			// The surface needs its drop sizes before initDrops lays out the first board.
			surfaceView.setSize(dropWidth, moveDropWidth);
			surfaceView.initDrops();

			//////////////////////////////////////
			//サブ
			//////////////////////////////////////
			surfaceView.paramsDrop=new RelativeLayout.LayoutParams(moveDropWidth,moveDropWidth);
			surfaceView.imageViewDrop.setLayoutParams(surfaceView.paramsDrop);
	        surfaceView.imageViewDrop.setAlpha(0.5f);

	        // Reads seat positions and the target, so it runs after the seat loop; it paints every
	        // target marker in its idle colour.
	        resetTarget();
	        
	        surfaceView.paramsCombo=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			
	        // The battle area gets whatever height the board leaves; every seat, enemy and effect
	        // size below derives from it and the display width.
	        battleHeight=displayHeight-mainHeight;
	        
	        enemyWidth=(int)(displayWidth*0.5f);
	        
	        playerWidth=(int)(displayWidth*0.21f);
	        playerHeight=playerWidth+Util.dipToPx(context, 9);
	        
	        // Centres four seat slots that overlap: slot width is 21% of the display width, slot
	        // height adds 9 dp, and the stack counts 85% of each slot. Width 1080 with 9 dp as 27
	        // px and battle height 1000 gives width 226, height 253 and startTop (1000 - 860.2) *
	        // 0.5, truncated to 69.
	        startTop=(int)((battleHeight-(playerHeight*0.85f*4f))*0.5f);
	        
	        int progressWidth=(int)(playerWidth*0.55f);
	        int progressHeight=Util.dipToPx(context, 8);
	        int progressRight=(int)(playerWidth*0.05f);
	        
	        setLayoutParamsPlayer(0,battleHeight,playerWidth,playerHeight,startTop,enemyWidth);
			setLayoutParamsPlayer(1,battleHeight,playerWidth,playerHeight,startTop,enemyWidth);
			setLayoutParamsPlayer(2,battleHeight,playerWidth,playerHeight,startTop,enemyWidth);
			setLayoutParamsPlayer(3,battleHeight,playerWidth,playerHeight,startTop,enemyWidth);

			setLayoutParamsProgress(0,progressWidth,progressHeight,progressRight);
			setLayoutParamsProgress(1,progressWidth,progressHeight,progressRight);
			setLayoutParamsProgress(2,progressWidth,progressHeight,progressRight);
			setLayoutParamsProgress(3,progressWidth,progressHeight,progressRight);
			
			setLayoutParamsEnemy(0,battleHeight,enemyWidth,enemyWidth);

			{
				RelativeLayout.LayoutParams params;
				
				// 全体ダメージのエフェクト
				int width=(int)(((double)battleHeight/(double)320)*140d);

				// Keeps the damage-all art at its 140 by 320 proportions while filling the full
				// battle height.
				params=new RelativeLayout.LayoutParams(width, battleHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				findViewById(R.id.imageViewEffectDamageAll).setLayoutParams(params);

				// 位置インジケーター
				int width2=(int)(displayWidth*0.15f);
				// Two side-by-side position buttons on the right edge, each 15% of the width and
				// one slot tall, level with the first seat.
				RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(width2, playerHeight);
				RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(width2, playerHeight);
				params1.setMargins(0, startTop, 0, 0);
				params2.setMargins(0, startTop, 0, 0);
				params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params2.addRule(RelativeLayout.LEFT_OF, R.id.imageViewPositionRight);
				
				findViewById(R.id.imageViewPositionRight).setLayoutParams(params1);
				findViewById(R.id.imageViewPositionLeft).setLayoutParams(params2);
				
				// ターゲット背景
				int width3=(int) (displayWidth*0.345f);
				RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(width3, (width3*2));
				params3.setMargins(0, startTop+(int)(playerHeight*0.28), 0, 0);
				params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				findViewById(R.id.tableLayoutTarget).setLayoutParams(params3);
				
				int width4=(int)(width3*0.48f);

				RelativeLayout.LayoutParams params4=new RelativeLayout.LayoutParams(width4, LayoutParams.WRAP_CONTENT);
				params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				findViewById(R.id.textViewYou).setLayoutParams(params4);

				// アイテムエフェクト
				int width5=battleHeight;

				// Item effects are battle-height squares; the enemy one hangs 8% of the width off
				// the left edge, the player one 24% off the right, and the centred one is 70% of
				// that size.
				RelativeLayout.LayoutParams params5=new RelativeLayout.LayoutParams(width5,width5);
				RelativeLayout.LayoutParams params6=new RelativeLayout.LayoutParams(width5,width5);
				RelativeLayout.LayoutParams params7=new RelativeLayout.LayoutParams((int)(width5*0.7f),(int)(width5*0.7f));
				
				params5.leftMargin=(int) ((displayWidth*0.08f)*-1f);
				params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params6.rightMargin=(int) ((displayWidth*0.24f)*-1f);
				
				params7.addRule(RelativeLayout.CENTER_IN_PARENT);

				findViewById(R.id.imageViewEffectItemEnemy).setLayoutParams(params5);
				findViewById(R.id.imageViewEffectItemPlayer).setLayoutParams(params6);

				findViewById(R.id.imageViewEffectItemPlayerCenter).setLayoutParams(params7);

				// 終了ボタン
				int width6=(int)(displayWidth*0.3f);
				// Keeps the end button at its 287 by 124 proportions at 30% of the display width.
				int height6=(int)(((float)width6/287f)*124f);

				RelativeLayout.LayoutParams params8=new RelativeLayout.LayoutParams(width6,height6);
				params8.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				findViewById(R.id.imageViewEndButton).setLayoutParams(params8);
				
			}

			// チェーンテキスト消去アニメーション
			{
				// Grows the chain text from 90% to 120% while fading it out over the same 3 s.
				ScaleAnimation scaleAnimation=new ScaleAnimation(0.9f,1.2f,0.9f,1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		        AlphaAnimation alphaAnimation=new AlphaAnimation(1f,0f);

		        scaleAnimation.setDuration(3000);
		        alphaAnimation.setDuration(3000);

		        animationChain=new AnimationSet(true);

		        animationChain.addAnimation(scaleAnimation);
		        animationChain.addAnimation(alphaAnimation);
		        animationChain.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						((TextView)findViewById(R.id.textViewChain)).setText("");
					}
				});
			}
			
			// メッセージウィンドウ
			{
				int width=displayWidth;
				// The message window keeps 640 by 370 proportions at full width, and its slide
				// animations move it by that height, so it enters from just below the bottom edge.
				int height=(int)(((double)width/(double)640)*370d);
				int duration=200;

				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		        frameLayoutBattleMessage.setLayoutParams(params);

		        translateMessageViewIn=new TranslateAnimation(0f, 0f, height, 0f);
		        translateMessageViewIn.setDuration(duration);
				translateMessageViewIn.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						frameLayoutBattleMessage.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});

		        translateMessageViewOut=new TranslateAnimation(0f, 0f, 0f, height);
		        translateMessageViewOut.setDuration(duration);
		        translateMessageViewOut.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
				       frameLayoutBattleMessage.setVisibility(View.GONE);
					}
				});
			}

			// ジョブアイテム
			{
				int width=displayWidth;
				// The item bar height follows 540 by 84 proportions; here it only sets the slide
				// distance.
				int height=(int)(((double)width/(double)540)*84d);
				int duration=200;

		        {
			        translateItemViewIn=new TranslateAnimation(0f, 0f, height, 0f);
			        translateItemViewIn.setDuration(duration);
					translateItemViewIn.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							frameLayoutBattleItem.setVisibility(View.VISIBLE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
		        }

		        {
			        translateItemViewOut=new TranslateAnimation(0f, 0f, 0f, height);
			        translateItemViewOut.setDuration(duration);
			        translateItemViewOut.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							frameLayoutBattleItem.setVisibility(View.GONE);
						}
					});
		        }
			}

			// アニメーション
			{
	        	
				// Shared fades: alphaIn1 shows the enemy at start, alphaIn2 and alphaIn3 the
				// win-point message at start and end (alphaIn3 after a 2 s delay), alphaOut2 the
				// enemy evade text, alphaOut3 the destroyed enemy, alphaOut7 the you label,
				// alphaOut8 the enemy attack name. fillAfter keeps each at its final alpha.
				alphaIn1=new AlphaAnimation(0f,1f);
				alphaIn1.setFillAfter(true);
				alphaIn1.setDuration(1000);

				alphaIn2=new AlphaAnimation(0f,1f);
				alphaIn2.setFillAfter(true);
				alphaIn2.setDuration(1000);
				
				alphaIn3=new AlphaAnimation(0f,1f);
				alphaIn3.setFillAfter(true);

				alphaIn3.setStartOffset(2000);
				alphaIn3.setDuration(2000);
	        	
	        	alphaOut2=new AlphaAnimation(1f,0f);
	        	alphaOut2.setFillAfter(true);
	        	alphaOut2.setDuration(2000);

	        	alphaOut3=new AlphaAnimation(1f,0f);
	        	alphaOut3.setFillAfter(true);
	        	alphaOut3.setDuration(1000);

	        	alphaOut5=new AlphaAnimation(1f,0f);
	        	alphaOut5.setFillAfter(true);
	        	alphaOut5.setDuration(4000);

	        	alphaOut7=new AlphaAnimation(1f,0f);
	        	alphaOut7.setFillAfter(true);
	        	alphaOut7.setDuration(400);

	        	alphaOut8=new AlphaAnimation(1f,0f);
	        	alphaOut8.setFillAfter(true);
	        	alphaOut8.setDuration(2000);

				// true builds each seat's shake, evade sway, target blinks and damage and message
				// fades; the false call builds the enemy shake and the poison number fade in slot
				// 4.
				setAnimationSet(0,true);
				setAnimationSet(1,true);
				setAnimationSet(2,true);
				setAnimationSet(3,true);
				
				setAnimationSet(0,false);
				
				// A 100 ms fade played three times with alternating direction, flashing the
				// coloured overlay set by showPlayerDamage when a player takes damage.
				alphaFlash=new AlphaAnimation(1f,0f);
				alphaFlash.setRepeatMode(AlphaAnimation.REVERSE);
				alphaFlash.setRepeatCount(2);
				alphaFlash.setDuration(100);
				alphaFlash.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						linearLayoutEffect.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						linearLayoutEffect.setVisibility(View.INVISIBLE);
					}
				});
			}
    	}
    }
    /**
     * On the first focus gain, after layout, hides both sliding panels and empties the combo
     * gauge; later focus changes do nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!this.boot) {
            this.boot = true;
            this.frameLayoutBattleMessage.setVisibility(View.GONE);
            this.frameLayoutBattleItem.setVisibility(View.GONE);
            this.progressViewCombo.setProgressVertical(0);
        }
    }

    /**
     * The back key is consumed and ignored, so only the end button or leaving the foreground ends
     * the battle; every other key takes the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    /**
     * Leaving the foreground ends the battle: the activity finishes instead of pausing mid-game.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sound.stopBgm();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sound.startBgm(18, 0.6f);
    }

    /**
     * Teardown order: receiveLoop false lets ReceiveLoop exit within its 500 ms socket timeout,
     * the tick is cancelled, and sound is nulled so any RunnableProcess or UDP task still queued
     * returns early. Images are then cleared from every view by id and the socket is closed last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        receiveLoop = false;
        stopTimer();
        sound.stopBgm();
        sound.finish();
        unregisterReceiver(connectivityActionReceiver);
        handler = null;
        timerHandler = null;
        removeImage(idImageEnemy[0]);
        removeImage(idImagePlayer[0]);
        removeImage(idImagePlayer[1]);
        removeImage(idImagePlayer[2]);
        removeImage(idImagePlayer[3]);
        removeImage(idTargetPlayer[0][0]);
        removeImage(idTargetPlayer[0][1]);
        removeImage(idTargetPlayer[1][0]);
        removeImage(idTargetPlayer[1][1]);
        removeImage(idTargetPlayer[2][0]);
        removeImage(idTargetPlayer[2][1]);
        removeImage(idTargetPlayer[3][0]);
        removeImage(idTargetPlayer[3][1]);
        removeImage(idImageShield[0]);
        removeImage(idImageShield[1]);
        removeImage(idImageShield[2]);
        removeImage(idImageShield[3]);
        removeImage(idEffectPlayer[0]);
        removeImage(idEffectPlayer[1]);
        removeImage(idEffectPlayer[2]);
        removeImage(idEffectPlayer[3]);
        removeImage(R.id.imageViewItem1);
        removeImage(R.id.imageViewItem2);
        removeImage(R.id.imageViewItem3);
        removeImage(R.id.imageViewItem4);
        removeImage(R.id.imageViewItem5);
        removeImage(R.id.imageViewBg);
        removeImage(R.id.imageViewEffectAttack);
        removeImage(R.id.imageViewEffectItemEnemy);
        removeImage(R.id.imageViewEffectItemPlayer);
        removeImage(R.id.imageViewEffectItemPlayerCenter);
        removeImage(R.id.imageViewEffectDamageAll);
        removeImage(R.id.imageViewEffectBg);
        removeImage(R.id.imageViewEffectFront);
        removeImage(R.id.imageViewEffectItemBg);
        removeImage(R.id.imageViewStateEnemy0_0);
        removeImage(R.id.imageViewStateEnemy0_1);
        removeImage(R.id.imageViewStateEnemy0_2);
        removeImage(R.id.imageViewStateEnemy0_3);
        removeImage(R.id.imageViewStatePlayer0_0);
        removeImage(R.id.imageViewStatePlayer0_1);
        removeImage(R.id.imageViewStatePlayer0_2);
        removeImage(R.id.imageViewStatePlayer1_0);
        removeImage(R.id.imageViewStatePlayer1_1);
        removeImage(R.id.imageViewStatePlayer1_2);
        removeImage(R.id.imageViewStatePlayer2_0);
        removeImage(R.id.imageViewStatePlayer2_1);
        removeImage(R.id.imageViewStatePlayer2_2);
        removeImage(R.id.imageViewStatePlayer3_0);
        removeImage(R.id.imageViewStatePlayer3_1);
        removeImage(R.id.imageViewStatePlayer3_2);
        enemyData[0].removeBitmaps();
        surfaceView.removeBitmaps();
        puzzleItem.remove();
        linearLayoutEffect = null;
        progressViewPlayer[0] = null;
        progressViewPlayer[1] = null;
        progressViewPlayer[2] = null;
        progressViewPlayer[3] = null;
        progressViewEnemy[0] = null;
        animationDrawable[0] = null;
        animationDrawable[1] = null;
        animationDrawable[2] = null;
        animationDrawable[3] = null;
        frameLayoutBattleItem = null;
        frameLayoutBattleMessage = null;
        surfaceView = null;
        puzzleItem = null;
        sound = null;
        loading = null;
        context = null;
        resources = null;
        if (socket != null) {
            socket.close();
        }
        System.runFinalization();
        System.gc();
    }

    /**
     * Sound requests from the surface view arrive through PuzzleInterface and go to the shared
     * SoundLite.
     */
    @Override
    public void startSe(int resId, float volume) {
        this.sound.startSe(resId, volume);
    }

    @Override
    public void startSe(int resId, float volume, float speed) {
        this.sound.startSe(resId, volume, speed);
    }

    // ###### public関数 ######
    public PuzzleBossPlayerData[] getPlayerData() {
        return playerData;
    }

    public SparseIntArray getHashMapIndex() {
        return hashMapIndex;
    }

    /**
     * Order is port, game id, own user id, then boss id.
     */
    public int[] getResultData() {
        return new int[]{playerData[0].port, playerData[0].gameId,
                playerData[0].id, enemyData[0].id};
    }

    public void setGoldExp(int gold, int exp) {
        this.gold = gold;
        this.exp = exp;
    }

    public void sendResult(int result, int winPoint) {
        puzzleResult.sendResult(result, winPoint);
    }

    /**
     * Stores three of the four MVP ids; fiId is set separately when the boss falls in enemyDamage
     * or arrives with the finish command.
     */
    public void setMvpId(String tdId, String spId, String uiId) {
        systemData.tdId = tdId;
        systemData.spId = spId;
        systemData.uiId = uiId;
    }

    /**
     * Order fiId, tdId, spId, uiId, the same order the finish command uses in getFinishCommand.
     */
    public String[] getMvpId() {
        return new String[]{systemData.fiId, systemData.tdId,
                systemData.spId, systemData.uiId};
    }

    /**
     * Maps jobs 2, 3 and 4 to their drop images; any other value, 1 included, gives the first.
     */
    public int getImageResource(int id) {
        int drop = R.drawable.pzb_drop1;
        switch (id) {
            case 2:
                drop = R.drawable.pzb_drop2;
                break;
            case 3:
                drop = R.drawable.pzb_drop3;
                break;
            case 4:
                drop = R.drawable.pzb_drop4;
                break;
        }

        return drop;
    }

    /**
     * The host is the lowest nonzero user id among human seats whose connect is nonzero, and this
     * device hosts when its id is at most that. With ids 15, 9 and 22 connected and one CPU, the
     * sorted array is 0, 9, 15, 22, so hostId is 9 and seat 15 is a guest. When exactly three
     * seats are CPU or disconnected, this device hosts in cpu mode.
     */
    public void setHostId() {
        int[] host_array = new int[4];
        int flag = 0;
        for (int k = 0; k < 4; k++) {
            if (!playerData[k].cpu && playerData[k].connect != 0) {
                host_array[k] = playerData[k].id;
            } else {
                flag++;
            }
        }
        if (flag != 3) {
            Arrays.sort(host_array);
            for (int ids : host_array) {
                if (ids != 0) {
                    hostId = ids;
                    break;
                }
            }

            host = playerData[0].id <= hostId;
        } else {
            cpu = true;
            host = true;
        }
    }

    /**
     * Called only when host: deals order numbers 0 to n-1 at random among live seats, sets 10 on
     * dead ones, marks whoever drew 0 as the starter, and publishes "1=ids=orders" on the system
     * channel, for example "1=15,9,-1,22=2,0,10,1". number always holds 0 and 1 because a chain
     * needs two seats.
     */
    public void setComboIndex() {
        if (!finish) {
            int count = indexes.size();
            ArrayList<Integer> number = new ArrayList<Integer>();
            number.add(0);
            number.add(1);
            if (count >= 3) {
                number.add(2);
            }
            if (count == 4) {
                number.add(3);
            }
            for (int k = 0; k < 4; k++) {
                if (!playerData[k].dead) {
                    // Each pick removes its number, so no two live seats share an order.
                    int rand = (int) (Math.random() * (double) number.size());
                    playerData[k].comboIndex = number.get(rand);
                    TextView index = (TextView) findViewById(idIndex[k]);
                    index.setText(String.valueOf(playerData[k].comboIndex + 1));
                    if (playerData[k].comboIndex == 0) {
                        sendMessage(26, k, R.drawable.effect_cc_char1_4);
                    }
                    number.remove(rand);
                } else {
                    playerData[k].comboIndex = 10;
                }
            }
            StringBuilder stringBuilder = new StringBuilder(64);
            stringBuilder.append("1=");
            stringBuilder.append(playerData[0].id);
            stringBuilder.append(",");
            stringBuilder.append(playerData[1].id);
            stringBuilder.append(",");
            stringBuilder.append(playerData[2].id);
            stringBuilder.append(",");
            stringBuilder.append(playerData[3].id);
            stringBuilder.append("=");
            stringBuilder.append(playerData[0].comboIndex);
            stringBuilder.append(",");
            stringBuilder.append(playerData[1].comboIndex);
            stringBuilder.append(",");
            stringBuilder.append(playerData[2].comboIndex);
            stringBuilder.append(",");
            stringBuilder.append(playerData[3].comboIndex);
            systemData.command = stringBuilder.toString();
            systemData.commandNo++;
        }
    }

    /**
     * Drops both the image and the background drawable so the bitmaps are no longer referenced by
     * the view; setBackground replaces the older setter from Jelly Bean on.
     */
    @SuppressLint("NewApi")
    public void removeImage(int id) {
        ImageView imageView = (ImageView) findViewById(id);
        imageView.setImageDrawable(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(null);
        } else {
            imageView.setBackgroundDrawable(null);
        }
    }

    // ###### ボタン等の関数 ######
    public void changePosition(View view) {
        // Handles the two position buttons for a live local seat. Tapping the side already held
        // only clears the current target highlight; switching sides sends "4=position" to peers
        // and moves the local slot, which also rebuilds its attack slide.
        if (!playerData[0].dead) {
            sound.startSe(R.raw.se71, 1.0f);
            boolean check = false;
            switch (view.getId()) {
                case R.id.imageViewPositionRight:
                    if (playerData[0].position == 1) {
                        check = true;
                    }
                    playerData[0].position = 1;
                    break;
                case R.id.imageViewPositionLeft:
                    if (playerData[0].position == 0) {
                        check = true;
                    }
                    playerData[0].position = 0;
                    break;
            }

            if (check) {
                if (target != 0) {
                    int position = playerData[target].position;
                    ImageView targetImageView = (ImageView) findViewById(idTargetPlayer[target][position]);
                    targetImageView.setColorFilter(0xffffff,
                            PorterDuff.Mode.SRC_IN);
                    target = 0;
                }
            } else {
                playerData[0].command = "4=" + playerData[0].position;
                playerData[0].commandNo++;
                setLayoutParamsPlayer(0, battleHeight, playerWidth,
                        playerHeight, startTop, enemyWidth);
            }
        }
    }

    /**
     * Turns off the highlight on rows 1 to 3; row 0, the local seat, keeps its own colour.
     */
    public void resetTargetAll() {
        for (int k = 1; k < 4; k++) {
            for (int m = 0; m < 2; m++) {
                ImageView imageView = (ImageView) findViewById(idTargetPlayer[k][m]);
                imageView.setColorFilter(0xffffff, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Tapping a seat row selects it as target, and tapping the selected row again returns target
     * to 0; while the item bar is open the tap only closes the bar.
     */
    public void changeTarget(View view) {
        if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
            showItemView(false);
        } else {
            int id = 0;
            switch (view.getId()) {
                case R.id.tableRowPlayer0:
                    id = 0;
                    break;
                case R.id.tableRowPlayer1:
                    id = 1;
                    break;
                case R.id.tableRowPlayer2:
                    id = 2;
                    break;
                case R.id.tableRowPlayer3:
                    id = 3;
                    break;
            }

            if (!playerData[0].dead) {
                sound.startSe(R.raw.se71, 1.0f);
                boolean check = target != id;
                resetTargetAll();
                if (check) {
                    int position = playerData[id].position;
                    ImageView targetImageView = (ImageView) findViewById(idTargetPlayer[id][position]);
                    targetImageView.setColorFilter(0xdd00ff99,
                            PorterDuff.Mode.SRC_IN);
                    target = id;
                } else {
                    target = 0;
                }
            }
        }
    }

    /**
     * Player art is looked up by name: charId "3-2" becomes drawable c3_2_0. Name and hp text are
     * filled from playerData at the same time.
     */
    public void setPlayerImage(int id, String charId) {
        String resourceString = new StringBuilder(16).append("c")
                .append(charId.replaceAll("-", "_")).append("_0").toString();
        int resourceId = getId(resourceString, "drawable");
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        ImageView iamgeView = (ImageView) findViewById(idImagePlayer[id]);
        iamgeView.setImageBitmap(bitmap);
        TextView textViewName = (TextView) findViewById(idName[id]);
        textViewName.setText(playerData[id].name);
        TextView textViewHp = (TextView) findViewById(idHp[id]);
        textViewHp.setText(String.valueOf(playerData[id].hp));
        if (tablet) {
            TextView textViewIndex = (TextView) findViewById(idIndex[id]);
            textViewHp.setTextSize(12.0f);
            textViewName.setTextSize(12.0f);
            textViewIndex.setTextSize(28.0f);
        }
    }

    /**
     * CPU seats get random art, a character from 1 to 23 and a variant 1 or 2.
     */
    public void setCpuImage(int id) {
        int random1 = (int) (Math.random() * 23.0d) + 1;
        int random2 = (int) (Math.random() * 2.0d) + 1;
        playerData[id].charId = random1 + "-" + random2;
        setPlayerImage(id, playerData[id].charId);
    }

    /**
     * The HP bar sits at the bottom right of the seat slot.
     */
    public void setLayoutParamsProgress(int id, int width, int height, int margin) {
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, height);
        relativeParams.setMargins(0, 0, margin, 0);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressViewPlayer[id].setLayoutParams(relativeParams);
    }

	/**
	 * Lays out one seat slot and its shield, message, effect, combo-order and state views, then
	 * rebuilds its attack slide toward the enemy; it must run again whenever the seat's position
	 * changes, since margins and slide distance depend on it. Tops step by 73% of a slot: with
	 * height 253 and startTop 69, seat 2 sits at 506 + 69 - 136 = 439.
	 */
	@SuppressLint("NewApi")
	public void setLayoutParamsPlayer(final int index, int battleHeight, int width, int canvasHeight,
	int startTop, int enemyCanvasWidth) {
		int marginRight = 0;
		int marginLeft = 0;
		int playerImagePlusTop = 0;
		playerImagePlusTop = index *canvasHeight;
		playerImagePlusTop += startTop -(int) (index * canvasHeight *0.27f);
		// Position 0 puts the slot 80% of its width in from the right edge, position 1 only 10%;
		// marginLeft feeds the slide distance below.
		switch (playerData[index].position) {
		case 0: marginRight = (int) (width *0.8f);
			marginLeft = -1 *(int) (width *0.1f);
			break;
		case 1: marginRight = (int) (width *0.1f);
			marginLeft = (int) (width *0.6f);
			break;
		default: break;
		}
		LayoutParams layoutParamsPlayer = new LayoutParams(width, canvasHeight);
		layoutParamsPlayer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsPlayer.setMargins(0, playerImagePlusTop, marginRight, 0);
		findViewById(idLayoutPlayer[index]).setLayoutParams(layoutParamsPlayer);
		// The shield keeps 66 by 126 proportions at 70% of the slot height.
		int shieldHeight = (int) (canvasHeight *0.7);
		int shieldWidth = (int) (66 *(shieldHeight /126.0));
		int shieldMarginBottom = (int) (canvasHeight *0.05);
		LayoutParams layoutParamsShield = new LayoutParams(shieldWidth, shieldHeight);
		layoutParamsShield.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParamsShield.setMargins(0, 0, 0, shieldMarginBottom);
		findViewById(idImageShield[index]).setLayoutParams(layoutParamsShield);
		// Message text starts 10% down the slot, 20% on tablets, and sits a further 60% of the
		// slot width to the left.
		float playerTextTop = 0.1f;
		if (tablet) playerTextTop += 0.1f;
		int messageTop = playerImagePlusTop + (int) (canvasHeight *playerTextTop);
		marginRight += (int) (width *0.6f);
		LayoutParams layoutParamsText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsText.setMargins(0, messageTop, marginRight, 0);
		findViewById(idTextMessage[index]).setLayoutParams(layoutParamsText);
		int playerEffectSize = (int) (width *0.8);
		int playerEffectMarginBottom = (int) (canvasHeight *0.03);
		LayoutParams layoutParamsEffect = new LayoutParams(playerEffectSize, playerEffectSize);
		layoutParamsEffect.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (!tablet) layoutParamsEffect.setMargins(0, 0, 0, playerEffectMarginBottom);
		findViewById(idEffectPlayer[index]).setLayoutParams(layoutParamsEffect);
		// The combo-order number shares the effect view's square layout, so it overlays the start
		// effect.
		findViewById(idIndex[index]).setLayoutParams(layoutParamsEffect);
		int stateTop = (int) (canvasHeight *0.3f);
		int playerStateWidth = (int) (width *0.22f);
		LayoutParams layoutParamsState = new LayoutParams(playerStateWidth, LayoutParams.WRAP_CONTENT);
		layoutParamsState.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsState.setMargins(0, stateTop, 0, 0);
		String stateId = "linearLayoutStatePlayer" +index;
		findViewById(getId(stateId, "id")).setLayoutParams(layoutParamsState);
		// distance from the player's slot to the enemy's front
		int qX = marginLeft +(int) (enemyCanvasWidth *0.6f);
		int qY = (int) ((battleHeight /2.0f) -canvasHeight *0.7f) -playerImagePlusTop;
		translateStartPlayer[index] = new TranslateAnimation(0, -1 *qX, 0, qY);
		translateStartPlayer[index].setDuration(250);
		translateEndPlayer[index] = new TranslateAnimation(-1 *qX, 0, qY, 0);
		translateEndPlayer[index].setStartOffset(450);
		translateEndPlayer[index].setDuration(250);
		// Attack sequence: the slide out marks the seat animating, and its end starts the hit or
		// miss effect, the slide back and the damage number. The slide back restores the idle
		// enemy image only if no other seat is mid-attack, and lays down a seat that died
		// meanwhile.
		translateStartPlayer[index].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {
				playerData[index].animating = true;
			}
			public void onAnimationEnd(Animation a) {
				a.cancel();
				startAnimationEnd(index);
				showEnemyDamage(index);
			}
			public void onAnimationRepeat(Animation a) {}
		});
		translateEndPlayer[index].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {}
			public void onAnimationEnd(Animation a) {
				switch (index) {
				case 0:
					if (!playerData[1].animating
					&& !playerData[2].animating
					&& !playerData[3].animating) setEnemyImage(5);
					if (playerData[0].dead) showPlayerDead(index);
					playerData[0].animating = false;
					break;
				case 1:
					if (!playerData[0].animating
					&& !playerData[2].animating
					&& !playerData[3].animating) setEnemyImage(5);
					if (playerData[1].dead) showPlayerDead(index);
					playerData[1].animating = false;
					break;
				case 2:
					if (!playerData[0].animating
					&& !playerData[1].animating
					&& !playerData[3].animating) setEnemyImage(5);
					if (playerData[2].dead) showPlayerDead(index);
					playerData[2].animating = false;
					break;
				case 3:
					if (!playerData[0].animating
					&& !playerData[1].animating
					&& !playerData[2].animating) setEnemyImage(5);
					if (playerData[3].dead) showPlayerDead(index);
					playerData[3].animating = false;
					break;
				default:
					break;
				}
			}
			public void onAnimationRepeat(Animation a) {}
		});
	}
	/**
	 * A zero attack is a miss and shows the enemy's evade text; otherwise the hit frames restart
	 * from the first frame and the enemy switches to image 1 and shakes.
	 */
	public void startAnimationEnd(int playerNum) {
		if (playerData[playerNum].attack ==0) {
			showEnemyFend();
		} else {
			if (animationDrawable[0].isRunning()) {
				animationDrawable[0].stop();
			} else {
				findViewById(R.id.imageViewEffectAttack).setVisibility(View.VISIBLE);
			}
			animationDrawable[0].start();
			setEnemyImage(1);
			findViewById(idLayoutEnemy[0]).startAnimation(animationQuakeEnemy[0]);
		}
		findViewById(idLayoutPlayer[playerNum]).startAnimation(translateEndPlayer[playerNum]);
	}
	/**
	 * Builds frame animation type 0 to 4 from a typed array of drawables; an entry with no
	 * resource uses pzb_clear. One-shot effects stretch to fit their view, looping ones crop to
	 * fill it.
	 */
	public void setAnimationDrawable(int type) {
		int imageViewId = 0;
		int drawableArrayId = 0;
		int duration = 0;
		boolean oneShot = true;
		switch (type) {
		case 0:
			imageViewId = R.id.imageViewEffectAttack;
			drawableArrayId = R.array.effect_attack1;
			duration = 50;
			break;
		case 1:
			imageViewId = R.id.imageViewEffectDamageAll;
			drawableArrayId = R.array.effect_damage_all;
			duration = 100;
			break;
		case 2:
			imageViewId = R.id.imageViewEffectBg;
			drawableArrayId = R.array.effect_cc_bg;
			duration = 100;
			oneShot = false;
			break;
		case 3:
			imageViewId = R.id.imageViewEffectFront;
			drawableArrayId = R.array.effect_cc_front;
			duration = 100;
			oneShot = false;
			break;
		case 4:
			imageViewId = R.id.imageViewEffectItemBg;
			drawableArrayId = R.array.effect_item_bg;
			duration = 100;
			oneShot = false;
			break;
		default:
			break;
		}
		ScaleType scaleType;
		ImageView imageView = (ImageView) findViewById(imageViewId);
		animationDrawable[type] = new AnimationDrawable();
		animationDrawable[type].setOneShot(oneShot);
		BitmapDrawable frame;
		Options options = new Options();
		options.inPurgeable = true;
		TypedArray imageArray = getResources().obtainTypedArray(drawableArrayId);
		int counter = imageArray.length();
		int resourceId;
		for (int i =0; i <counter; i++) {
			resourceId = imageArray.getResourceId(i, R.drawable.pzb_clear);
			// inPurgeable is a BitmapFactory option that lets older platforms drop decoded pixels
			// under memory pressure and decode again when drawn.
			frame = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), resourceId, options));
			animationDrawable[type].addFrame(frame, duration);
		}
		scaleType = oneShot ? ScaleType.FIT_XY : ScaleType.CENTER_CROP;
		imageView.setImageDrawable(animationDrawable[type]);
		imageView.setScaleType(scaleType);
		imageArray.recycle();
	}
	/**
	 * Builds the shake and related animations for seat num when player is true, or for the enemy
	 * when false. Shake steps move 40 px for 50 ms each, the first seven starting 50 ms apart from
	 * 50 ms.
	 */
	public void setAnimationSet(int num, boolean player) {
		TranslateAnimation[] translateAnimation = new TranslateAnimation[10];
		int quake = 40;
		int quakeDuration = 50;
		int quakeStartOffset = quakeDuration;
		// shake: alternating horizontal and vertical moves
		translateAnimation[0] = new TranslateAnimation(0, quake, 0, 0);
		translateAnimation[1] = new TranslateAnimation(0, -1 *quake, 0, 0);
		translateAnimation[2] = new TranslateAnimation(0, 0, 0, quake);
		translateAnimation[3] = new TranslateAnimation(0, 0, 0, -1 *quake);
		translateAnimation[4] = new TranslateAnimation(0, quake, 0, 0);
		translateAnimation[5] = new TranslateAnimation(0, -1 *quake, 0, 0);
		translateAnimation[6] = new TranslateAnimation(0, 0, 0, quake);
		translateAnimation[7] = new TranslateAnimation(0, 0, 0, -1 *quake);
		translateAnimation[0].setDuration(quakeDuration);
		translateAnimation[1].setDuration(quakeDuration);
		translateAnimation[2].setDuration(quakeDuration);
		translateAnimation[3].setDuration(quakeDuration);
		translateAnimation[4].setDuration(quakeDuration);
		translateAnimation[5].setDuration(quakeDuration);
		translateAnimation[6].setDuration(quakeDuration);
		translateAnimation[7].setDuration(quakeDuration);
		translateAnimation[0].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[1].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[2].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[3].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[4].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[5].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[6].setStartOffset(quakeStartOffset);
		if (player) {
			animationQuakePlayer[num] = new AnimationSet(true);
			animationQuakePlayer[num].addAnimation(translateAnimation[0]);
			animationQuakePlayer[num].addAnimation(translateAnimation[1]);
			animationQuakePlayer[num].addAnimation(translateAnimation[2]);
			animationQuakePlayer[num].addAnimation(translateAnimation[3]);
			animationQuakePlayer[num].addAnimation(translateAnimation[4]);
			animationQuakePlayer[num].addAnimation(translateAnimation[5]);
			animationQuakePlayer[num].addAnimation(translateAnimation[6]);
			animationQuakePlayer[num].addAnimation(translateAnimation[7]);
			animationTarget[num][0] = getAnimationSetTarget();
			animationTarget[num][1] = getAnimationSetTarget();
			alphaOutDamageEnemy[num] = new AlphaAnimation(1f, 0f);
			alphaOutDamageEnemy[num].setFillAfter(true);
			alphaOutDamageEnemy[num].setDuration(1000);
			alphaOutDamagePlayer[num] = new AlphaAnimation(1f, 0f);
			alphaOutDamagePlayer[num].setFillAfter(true);
			alphaOutDamagePlayer[num].setDuration(2000);
			alphaOutMessagePlayer[num] = new AlphaAnimation(1f, 0f);
			alphaOutMessagePlayer[num].setFillAfter(true);
			alphaOutMessagePlayer[num].setDuration(4000);
			// The evade sway is larger and slower: 100 px out over 300 ms, then 100 px back
			// starting at 300 ms.
			quake = 100;
			quakeDuration = 300;
			quakeStartOffset = quakeDuration;
			translateAnimation[8] = new TranslateAnimation(0, quake, 0, 0);
			translateAnimation[9] = new TranslateAnimation(0, -1 *quake, 0, 0);
			translateAnimation[8].setDuration(quakeDuration);
			translateAnimation[9].setDuration(quakeDuration);
			translateAnimation[9].setStartOffset(quakeStartOffset);
			animationFendPlayer[num] = new AnimationSet(true);
			animationFendPlayer[num].addAnimation(translateAnimation[8]);
			animationFendPlayer[num].addAnimation(translateAnimation[9]);
		} else {
			animationQuakeEnemy[num] = new AnimationSet(true);
			animationQuakeEnemy[num].addAnimation(translateAnimation[0]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[1]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[2]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[3]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[4]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[5]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[6]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[7]);
			// The enemy shake waits 100 ms so it follows the start of the hit effect.
			animationQuakeEnemy[num].setStartOffset(100);
			alphaOutDamageEnemy[4] = new AlphaAnimation(1f, 0f);
			alphaOutDamageEnemy[4].setFillAfter(true);
			alphaOutDamageEnemy[4].setDuration(1000);
		}
	}
	/**
	 * Places the enemy box centred vertically and nudged up by 5% of its height, and the hit
	 * effect 27% higher; the enemy's attack slide moves right by its width over 300 ms and holds
	 * there until the slide back.
	 */
	public void setLayoutParamsEnemy(int num, int height, int width, int canvasHeight) {
		LayoutParams layoutParamsEnemy = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int enemyMarginLeft = Util.dipToPx(context, 20);
		int enemyMarginTop = (int) ((height -canvasHeight) *0.5 -canvasHeight *0.05);
		layoutParamsEnemy.setMargins(enemyMarginLeft, enemyMarginTop, 0, 0);
		findViewById(idLayoutEnemy[0]).setLayoutParams(layoutParamsEnemy);
		LayoutParams layoutParamsEnemyBg = new LayoutParams(width, canvasHeight);
		findViewById(idImageEnemy[0]).setLayoutParams(layoutParamsEnemyBg);
		LayoutParams layoutParamsEffectAttack = new LayoutParams(canvasHeight, canvasHeight);
		int marginLeftEffect = Util.dipToPx(context, 60);
		int marginTopEffect = (int) ((height -canvasHeight) *0.5 -canvasHeight *0.27);
		layoutParamsEffectAttack.setMargins(marginLeftEffect, marginTopEffect, 0, 0);
		findViewById(R.id.imageViewEffectAttack).setLayoutParams(layoutParamsEffectAttack);
		translateStartEnemy[num] = new TranslateAnimation(0, width, 0, 0);
		translateStartEnemy[num].setFillAfter(true);
		translateStartEnemy[num].setDuration(300);
		translateStartEnemy[num].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {
				enemyData[0].animating = true;
			}
			public void onAnimationEnd(Animation a) {}
			public void onAnimationRepeat(Animation a) {}
		});
		translateEndEnemy[num] = new TranslateAnimation(width, 0, 0, 0);
		translateEndEnemy[num].setFillAfter(true);
		translateEndEnemy[num].setDuration(300);
		translateEndEnemy[num].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {}
			public void onAnimationEnd(Animation a) {
				enemyData[0].animating = false;
			}
			public void onAnimationRepeat(Animation a) {}
		});
	}
	/**
	 * Splits a dash-separated deck; the code "0" keeps the slot with id 0, anything else goes
	 * through puzzleItem.itemCodeToId. "A-0--B" fills slots 0 to 2 with A, an empty slot, and B.
	 */
	public void setItemDeck(String itemDeck) {
		String[] listItemCode = itemDeck.split("-", -1);
		String itemCode;
		int itemId;
		int counter =0;
		// empty entries are skipped; at most five items are taken
		for (int i =0; i <listItemCode.length; i++) {
			itemCode = listItemCode[i];
			if (itemCode ==null || itemCode.equals("")) continue;
			itemId = itemCode.equals("0") ? 0 : puzzleItem.itemCodeToId(itemCode);
			itemIds[counter] = itemId;
			itemCodes[counter] = itemCode;
			counter++;
			if (counter >4) break;
		}
	}
	/**
	 * Opens the chosen main screen and ends the battle.
	 */
	public void finishActivity(View view) {
		sound.startSe(R.raw.se11, 0.3f);
		Intent intentSet = new Intent(context, className);
		intentSet.setAction("noAction");
		startActivity(intentSet);
		finish();
	}

    /**
     * Downloads the battle background off the main thread. onPostExecute returns early when
     * puzzleItem is null, which onDestroy sets, and when the download failed.
     */
    private class loadImageBgAsync extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return Util.getImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (puzzleItem == null) return;
            if(result == null) {
                return;

            }
            // 背景の下73%を切り取る
            int width = result.getWidth();
            int height = result.getHeight();
            // A 1000 px tall picture skips its top 270 rows and keeps the next 730.
            int h = (int)(height * 0.73f);
            int h2 = (int)(height * 0.27f);
            Bitmap bmpTemp = Bitmap.createBitmap(result, 0, h2, width, h, null, true);
            ((ImageView) findViewById(R.id.imageViewBg)).setImageBitmap(bmpTemp);
            loadImageBg = true;
            showStartLog();
        }
    }

	/**
	 * Downloads the boss sprite sheet; setBitmaps prepares the per-state images that setEnemyImage
	 * indexes, and a failed download leaves the loading text showing the wait.
	 */
	private class loadImageEnemyAsync extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return Util.getImageBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (puzzleItem == null) return;
			if (bitmap != null) {
				enemyData[0].setBitmaps(bitmap);
				setEnemyImage(5);
				loadImageEnemy = true;
				showStartLog();
			}
		}
	}

	public void loadImageEnemy(String url) {
		new loadImageEnemyAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public void loadImageBg(String url) {
		new loadImageBgAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * Rewrites the loading text: this device shows done once both images loaded, then each human
	 * peer with a name, cut to seven characters, shows done once its start reply arrived.
	 */
	public void showStartLog() {
		StringBuilder sb = new StringBuilder();
		String info;
		if (loadImageBg && loadImageEnemy) {
			info = resources.getString(R.string.connect_info4);
		} else {
			info = resources.getString(R.string.connect_info1);
		}
		sb.append(resources.getString(R.string.connect_info3));
		sb.append(info);
		sb.append("\n");

		for (int i = 1; i < 4; i++) {
			int length = playerData[i].name.length();
			if (!playerData[i].cpu && length != 0) {
				if (playerData[i].receiveStart) {
					info = resources.getString(R.string.connect_info4);
				} else {
					info = resources.getString(R.string.connect_info2);
				}
				// 7文字まで.
				String name = (length > 7) ? playerData[i].name.substring(0, 7) : playerData[i].name;
				sb.append("\n　");
				sb.append(name);
				sb.append("：");
				sb.append(info);
			}
		}
		TextView textViewLoadingInfo = (TextView) findViewById(R.id.textViewLoadingInfo);
		textViewLoadingInfo.setText(sb.toString());
	}

	/**
	 * Runs once, guarded by showGameView, although the handshake and cpu mode can each post
	 * message 101; if the game already ended it only removes the loading screen.
	 */
	public void gameStart() {
		if (!showGameView) {
			showGameView = true;
			Util.log("gameStart()");
			loading.stop();
			findViewById(R.id.linearLayoutLoading).setVisibility(View.INVISIBLE);
			if (!finish) {
				surfaceView.setVisibility(View.VISIBLE);
				// 敵表示開始.
				View view = findViewById(idLayoutEnemy[0]);
				view.startAnimation(alphaIn1);
				// ポイントメッセージ.
				showWinPointMessage(true, winPoint);
				// メッセージ表示.
				showMessageView(true);
				// スタートアニメーション.
				showGameStartReady();
			}
		}
	}

	/**
	 * The colour follows the winPoint field rather than the argument: 160 or more is cyan, 80 or
	 * less red, yellow between; nothing shows when winPointEnable is 0.
	 */
	public void showWinPointMessage(boolean start, int _winPoint) {
		if (winPointEnable != 0) {
			int textColor = 0xFFFFFF00;
			if (winPoint >= 160) {
				textColor = 0xFF00FFFF;
			} else if (winPoint <= 80) {
				textColor = 0xFFFF3333;
			}
			TextView textView = (TextView) findViewById(R.id.textViewWinPointMessage);
			textView.setTextColor(textColor);
			textView.setVisibility(View.VISIBLE);

			if (start) {
				textView.setText(resources.getString(R.string.win_point_start_message, _winPoint));
				textView.startAnimation(alphaIn2);
			} else {
				textView.setText(resources.getString(R.string.win_point_result_message, _winPoint));
				textView.startAnimation(alphaIn3);
			}
		}
	}

	public AlphaAnimation getAlphaAnimation(float a, float b, int duration, int offset) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(a, b);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setStartOffset(offset);
		return alphaAnimation;
	}

	public void loadJson(String url) {
		new loadJsonAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * Runs when every seat's stats are in. The deck and buttons need the downloaded deck,
	 * setEnemyParam needs the local stats, and ready must be true before the tick sends handshake
	 * codes. In cpu mode there is no handshake, so the game start is posted directly.
	 */
	public void loadJsonPost() {
		// デッキ設定.
		setItemDeck(playerData[0].deck);
		// アイテムボタンイメージ設定.
		setItemButton();
		// 敵パラメータ設定.
		setEnemyParam();

		ready = true;
		// 受信スレッド.
		new ReceiveLoop().start();
		// タイマー開始.
		startTimer();
		// CPUの連携開始.
		if (cpu) {
			sendMessage(101);
		}
	}

	/**
	 * Returns a random int from 80% to 120% of param inclusive, never 0: param 40 gives 32 to 48,
	 * and param 0 gives 1.
	 */
	public int getRandParam(int param) {
		int min = (int)((float)param * 0.8f);
		int max = (int)((float)param * 1.2f);
		int rand = (max - min) + 1;
		rand = (int)(Math.random() * rand) + min;
		if (rand == 0) {
			rand = 1;
		}
		return rand;
	}

	/**
	 * Fixes the local combat numbers: str and def each gain half of agi, rounded, so agi 45 adds
	 * 23; the faster side gets an evade bonus of ten per full step of speed ratio above 1, capped
	 * at 20; and paramDamage takes one 80 to 120% roll for the whole battle.
	 */
	public void setEnemyParam() {
		// Bossの敵画像読み込み.
		String url = "http://puzzle-server.example" + enemyData[0].image;
		loadImageEnemy(url);
		// 攻撃力・防御力を素早さで補正.
		playerData[0].str += (int)Math.round((double)playerData[0].agi / 2.0);
		playerData[0].def += (int)Math.round((double)playerData[0].agi / 2.0);
		// 連携・連続攻撃補正.
		if (playerData[0].agi - enemyData[0].agi > 0) {
			// Player agi 45 against boss agi 30 gives round((1.5 - 1) * 10) = 5.
			playerFend = (int)Math.round(((double)playerData[0].agi * 1.0 / (double)enemyData[0].agi - 1.0) * 10.0);
			if (playerFend > 20) {
				playerFend = 20;
			}
		} else {
			if (enemyData[0].agi - playerData[0].agi > 0) {
				enemyFend = (int)Math.round(((double)enemyData[0].agi * 1.0 / (double)playerData[0].agi - 1.0) * 10.0);
				if (enemyFend > 20) {
					enemyFend = 20;
				}
			}
		}
		
		// 基本ダメージ(80%～120%).
		double d = Math.random() * 41.0;
		// n ends up from 80 to 120, so with str 100 and boss def 30 paramDamage is 170 times 0.80
		// to 1.20.
		int n = (int)d;
		n += 80;
		double m = n * 0.01;
		paramDamage = ((double)playerData[0].str * 2.0 - enemyData[0].def) * m;

		// 体力設定.
		TextView textViewMaxHp = (TextView) findViewById(R.id.textViewHpMaxEnemy0);
		textViewMaxHp.setText(String.valueOf(enemyData[0].hpMax));
		textViewHpEnemy0.setText(String.valueOf(enemyData[0].hp));
	}

	public void setItemButton() {
		setButtonImage(0);
		setButtonImage(1);
		setButtonImage(2);
		setButtonImage(3);
		setButtonImage(4);
	}

	/**
	 * Item slot views are found by name, imageViewItem1 to 5. A filled slot shows the drawable
	 * named by its item code and the string battle_item_name plus its id; an empty one is drawn
	 * black and keeps its old text.
	 */
	public void setButtonImage(int index) {
		int position = index + 1;
		int id = itemIds[index];
		String imageName = itemCodes[index];
		int imageView = getId("imageViewItem" + position, "id");
		int textView = getId("textViewItem" + position, "id");
		int image = 0;
		int text = 0;
		if (id == 0) {
			image = R.drawable.battle_item_black;
		} else {
			image = getId(imageName, "drawable");
			text = getId("battle_item_name" + id, "string");
		}
		ImageView item = (ImageView) findViewById(imageView);
		TextView itemText = (TextView) findViewById(textView);
		item.setImageResource(image);
		if (text != 0) {
			itemText.setText(resources.getString(text));
		}
	}

	/**
	 * Repaints every marker with the target2 image: row 0 faint white, the selected target's
	 * current position green, the rest transparent. Called again after danger markers so the
	 * default art returns.
	 */
	public void resetTarget() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 2; col++) {
				int color;
				if (row == 0) {
					// 半透明の白.
					color = 0x66FFFFFF;
				} else {
					// 選択中のターゲットか判定.
					if (row == target && col == playerData[target].position) {
						// 緑.
						color = 0xDD00FF99;
					} else {
						// 非選択色.
						color = 0x00FFFFFF;
					}
				}
				ImageView target2 = (ImageView) findViewById(idTargetPlayer[row][col]);
				target2.setImageResource(R.drawable.target2);
				target2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// ターゲット選択時アニメーション.
	public AlphaAnimation getAnimationSetTarget() {
		// Blinks five times over 1.5 s, one run plus four reversed repeats of 300 ms, sounding on
		// each repeat; the 1500 ms damage check in getPlayerDamagePosition lands as it ends.
		AlphaAnimation a0 = new AlphaAnimation(1.0f, 0.0f);
		a0.setRepeatCount(4);
		a0.setRepeatMode(Animation.REVERSE);
		long duration = 300;
		a0.setDuration(duration);

		a0.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				sound.startSe(R.raw.se72, 0.2f);
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		return a0;
	}

	/**
	 * Pops a label in to 120% over 300 ms, holds it, then shrinks it to nothing from 1000 ms over
	 * 300 ms.
	 */
	public AnimationSet getAnimationSetGameStart() {
		long duration = 100;
		ScaleAnimation up = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation down = new ScaleAnimation(1.2f, 0.0f, 1.2f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		up.setDuration(duration * 3);
		down.setDuration(duration * 3);
		down.setStartOffset(duration * 10);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(up);
		animationSet.addAnimation(down);
		animationSet.setFillAfter(true);
		return animationSet;
	}

	/**
	 * Shows Ready; its end posts the Go step 100 ms later.
	 */
	public void showGameStartReady() {
		AnimationSet animationSet = getAnimationSetGameStart();
		animationSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				sendMessageDelayed(103, 100);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
		textViewGameStart.setText(resources.getString(R.string.ready));
		textViewGameStart.setTextColor(0xFFFFFF00);
		textViewGameStart.startAnimation(animationSet);
	}

	/**
	 * When Go ends the board unlocks, peer timestamps reset so checkConnect measures silence from
	 * now, the tick counter restarts, and start turns on host actions and in-game packets.
	 */
	public void showGameStartGo() {
		AnimationSet animationSet = getAnimationSetGameStart();
		animationSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				alphaIn2.cancel();
				findViewById(R.id.textViewYou).startAnimation(alphaOut7);
				TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
				textViewGameStart.setText("");
				// メッセージ非表示.
				showMessageView(false);
				// タッチロック解除.
				surfaceView.setLock(false);
				// Canvas初期化.
				surfaceView.drawCanvas();
				// ゲーム開始.
				long systemTime = System.currentTimeMillis();
				playerData[1].time = systemTime;
				playerData[2].time = systemTime;
				playerData[3].time = systemTime;
				timeCounter = timeCounterMax;
				start = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
		textViewGameStart.setText(resources.getString(R.string.go));
		textViewGameStart.startAnimation(animationSet);
	}

	/**
	 * Ends the game once; result 1 is a win, 2 a loss. It stops effects, locks the board and
	 * starts the result text. On a win the MVP dialog opens after 5 s, or sooner when the finish
	 * command already arrived. On a loss with points enabled and no disconnect, the lost points
	 * are useItem plus 3.
	 */
	public void showGameOver(int result) {
		if (!finish) {
			Util.log("showGameOver()");
			finish = true;
			systemData.result = result;

			// BGM停止.
			sound.stopBgm();
			// ダークネスブレイク.
			darknessPlayerBreak();
			// アイテムボタン非表示.
			showItemView(false);
			// メッセージ非表示.
			showMessageView(false);
			// アドバイス非表示.
			hiddenAdvice();
			// タッチロック.
			surfaceView.setLock(true);
			surfaceView.setFinish(true);
			resetComboChain();

			// エフェクト.
			long duration = 2000;
			ScaleAnimation upAnimation = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ScaleAnimation downAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			upAnimation.setDuration(duration);
			downAnimation.setDuration(duration);
			downAnimation.setStartOffset(duration);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(upAnimation);
			animationSet.addAnimation(downAnimation);
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// mvp works as a two-party latch: whichever of this animation end and the
					// finish command comes second schedules the MVP dialog.
					if (systemData.result == 1) {
						if (mvp) {
							sendMessageDelayed(108, 500);
						} else {
							mvp = true;
						}
					} else if (systemData.result == 2) {
						showMessageView(true);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			TextView textViewGameOver = (TextView) findViewById(R.id.textViewGameOver);
			AlphaAnimation alphaAnimation = getAlphaAnimation(0.0f, 1.0f, 2000, 2000);

			int id = 0;
			if (result == 1) {
				sound.startSe(R.raw.jingle13, 1.0f);
				textViewGameOver.setText(resources.getString(R.string.we_win));
				textViewGameOver.setTextColor(0xFF00FFFF);
				if (winPointEnable == 1) {
					id = R.id.textViewMvpMessage;
				} else {
					id = R.id.imageViewEndButton;
				}
				sendMessageDelayed(108, 5000);
			} else if (result == 2) {
				sound.startSe(R.raw.jingle14, 1.0f);
				textViewGameOver.setText(resources.getString(R.string.we_lose));
				textViewGameOver.setTextColor(0xFFFF3333);
				id = R.id.imageViewEndButton;
				// ポイント負け.
				if (winPointEnable == 1 && disconnect == 0) {
					// 敗北ポイントに使用アイテム数を足す.
					int loseP = playerData[0].useItem + 3;
					// useItem counts 1 per odd item and 10 per even one, so two odd items and one
					// even item cost 12 + 3 = 15 points.
					sendResult(result, loseP);
					showWinPointMessage(false, loseP);
				}
			}
			textViewGameOver.startAnimation(animationSet);
			findViewById(id).setVisibility(View.VISIBLE);
			findViewById(id).startAnimation(alphaAnimation);

			// Starts fading the board from alpha 255; drawCanvasAlpha keeps stepping it down.
			sendMessageDelayed(25, 255, 500);
		}
	}

	/**
	 * Runs once, and only when points are enabled; the OK button reveals the end button and then
	 * shows the gold and experience result.
	 */
	private void showDialogMvp() {
		if (winPointEnable != 0 && !showDialogMvp) {
			Util.log("showDialogMvp");
			showDialogMvp = true;
			// メッセージ非表示.
			findViewById(R.id.textViewMvpMessage).setVisibility(View.INVISIBLE);
			findViewById(R.id.textViewMvpMessage).startAnimation(getAlphaAnimation(1.0f, 0.0f, 500, 0));
			// ダイアログメッセージ作成.
			String dialogMessage = PuzzleBossMvp.getDialogMessage(this, resources, winPoint);
			// MVPダイアログ.
			TextView titleView = new TextView(this);
			titleView.setTextColor(0xFF99CCFF);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			titleView.setText(resources.getString(R.string.mvp_title));
			titleView.setGravity(Gravity.CENTER);
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setCustomTitle(titleView);
			ad.setMessage(dialogMessage);
			ad.setCancelable(false);
			ad.setPositiveButton(resources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sound.startSe(R.raw.se11, 0.3f);
						findViewById(R.id.imageViewEndButton).setVisibility(View.VISIBLE);
						dialog.dismiss();
						showDialogResult();
					}
				}
			);
			ad.show();
		}
	}

	/**
	 * Lowers the board alpha by 8 every 50 ms until 0: from 255 that takes 32 steps, about 1.6 s.
	 */
	public void drawCanvasAlpha(int alpha) {
		int value = alpha - 8;
		if (value < 0) {
			value = 0;
		}
		surfaceView.drawCanvasAlpha(value);
		if (value != 0) {
			sendMessageDelayed(25, value, 50);
		}
	}

	/**
	 * Shows seat target's attack on the enemy. The hp was already lowered by enemyDamage on the
	 * host or by a host packet on a guest, so this only reads it. A zero attack shows nothing.
	 */
	public void showEnemyDamage(int target) {
		if (playerData[target].attack != 0) {
			// トータルダメージ記録.
			playerData[target].totalDamage += playerData[target].attack;
			// SE.
			sound.startSe(R.raw.pzb_enemy_damage, 1.0f);
			// ダメージ表示.
			String s = "textViewDamageEnemy" + target;
			int id = getId(s, "id");
			TextView textViewDamageEnemy = (TextView) findViewById(id);
			// 自分のダメージは色変更.
			if (target == 0) {
				textViewDamageEnemy.setTextColor(0xFF00CCFF);
				textViewDamageEnemy.setTextSize(30.0f);
			}
			textViewDamageEnemy.setText(String.valueOf(playerData[target].attack));
			textViewDamageEnemy.startAnimation(alphaOutDamageEnemy[target]);
			// 体力ゲージ.
			progressViewEnemy[0].setProgress(enemyData[0].hp);
			// 体力値.
			textViewHpEnemy0.setText(String.valueOf(enemyData[0].hp));
			// ピンチ.
			checkEnemyPinch();
		}
	}

	/**
	 * Poison ticks every 30 timer ticks, 1.5 s: 1.5% of max hp, or 0.35% at level 1, so hpMax 6000
	 * loses 90 or 21. Only the host subtracts; guests show the number and take hp from host
	 * packets.
	 */
	public void showEnemyPoison() {
		if (!finish) {
			float r = 0.015f;
			if (enemyData[0].poison == 1) {
				r = 0.0035f;
			}
			int poison = (int)((float)enemyData[0].hpMax * r);
			// ホストのみダメージ計算.
			if (host) {
				systemData.poison = poison;
				enemyDamage(4);
			}
			// SE.
			sound.startSe(R.raw.se25, 1.0f);
			// ダメージ表示.
			TextView textViewDamageEnemy = (TextView) findViewById(R.id.textViewPoisonEnemy0);
			textViewDamageEnemy.setText(String.valueOf(poison));
			textViewDamageEnemy.startAnimation(alphaOutDamageEnemy[4]);
			// 体力ゲージ.
			progressViewEnemy[0].setProgress(enemyData[0].hp);
			// ピンチ.
			checkEnemyPinch();
		}
	}

	/**
	 * UDPでデータを受信する
	 */
	private class ReceiveLoop extends Thread {
		/**
		 * Blocks on the shared socket, waking at least every 500 ms on timeout, and hands each
		 * packet that starts with a colon to the main thread as message 1. Every exception,
		 * timeouts included, is logged and the loop continues until receiveLoop is false.
		 */
		public void run() {
			byte[] buf = new byte[1024];
			String tcpStr = "";
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			while (receiveLoop) {
				try {
					socket.receive(packet);
					tcpStr = new String(buf, 0, packet.getLength());
					if (tcpStr.startsWith(":")) {
						sendMessage(1, tcpStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Pinch means hp below 30% of max; the bar changes only when that state flips.
	 */
	public void checkEnemyPinch() {
		boolean nextPinch = enemyData[0].hp < (int) (enemyData[0].hpMax * 0.3F) ? true : false;
		if (enemyData[0].pinch != nextPinch) {
			enemyData[0].pinch = nextPinch;
			progressViewEnemy[0].setColor(R.drawable.custom_progress1); // HPゲージ
		}
	}

	/**
	 * Loads an animation-list drawable as the view's background and restarts it from the first
	 * frame even if it was already running.
	 */
	public void showAnimationEffect(int idImageView, int idAnimation) {
		ImageView imageView = (ImageView) findViewById(idImageView);
		imageView.setVisibility(ImageView.VISIBLE);
		imageView.setBackgroundResource(idAnimation);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		if (animationDrawable != null) {
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			animationDrawable.start();
		}
	}

	public void hiddenAnimationEffect(int idImageView) {
		ImageView imageView = (ImageView) findViewById(idImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		imageView.setVisibility(ImageView.INVISIBLE);
	}

	public void showAnimationDamageAll() {
		resetTarget();
		if (!finish) {
			if (animationDrawable[1].isRunning()) {
				animationDrawable[1].stop();
			} else {
				findViewById(R.id.imageViewEffectDamageAll).setVisibility(ImageView.VISIBLE);
			}
			animationDrawable[1].start();
		}
	}

	/**
	 * Chain result effect: starts both looping layers, stops them 2 s later through message 28,
	 * and shows the result text through message 35.
	 */
	public void showAnimationComboChain(String _message) {
		findViewById(R.id.imageViewEffectBg).setVisibility(ImageView.VISIBLE);
		findViewById(R.id.imageViewEffectFront).setVisibility(ImageView.VISIBLE);
		animationDrawable[2].start();
		animationDrawable[3].start();
		sendMessageDelayed(28, 2000);
		sendMessage(35, _message);
		sound.startSe(R.raw.se109, 1f);
	}

	public void hiddenAnimationComboChain() {
		if (animationDrawable[2].isRunning()) {
			animationDrawable[2].stop();
			animationDrawable[3].stop();
			findViewById(R.id.imageViewEffectBg).setVisibility(ImageView.INVISIBLE);
			findViewById(R.id.imageViewEffectFront).setVisibility(ImageView.INVISIBLE);
		}
	}

	public void hiddenAnimationComboBreak() {
		if (animationDrawable[2].isRunning()) {
			animationDrawable[2].stop();
			findViewById(R.id.imageViewEffectBg).setVisibility(ImageView.INVISIBLE);
		}
	}

	/**
	 * The item background loops for 1.2 s, then message 40 stops it.
	 */
	public void showAnimationItem() {
		findViewById(R.id.imageViewEffectItemBg).setVisibility(ImageView.VISIBLE);
		animationDrawable[4].start();
		sendMessageDelayed(40, 1200);
	}

	public void hiddenAnimationItem() {
		if (animationDrawable[4].isRunning()) {
			animationDrawable[4].stop();
			findViewById(R.id.imageViewEffectItemBg).setVisibility(ImageView.INVISIBLE);
		}
	}

	/**
	 * Tips the seat art 90 degrees about a point at 60% across and 70% down, and holds it there.
	 */
	public void showPlayerDead(int _index) {
		int duration = 100;
		RotateAnimation animationRotate = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.6f,
				Animation.RELATIVE_TO_SELF, 0.7f);
		animationRotate.setFillAfter(true); // アニメーション終了後もレイアウトを維持
		animationRotate.setDuration(duration);

		ImageView imageView = (ImageView) findViewById(idImagePlayer[_index]);
		imageView.startAnimation(animationRotate);
	}

	/**
	 * Revives seat _index: rights its art, clears dead and returns it to indexes. The local seat
	 * also gets a fresh, unlocked board. With two or more seats alive, chains resume and the host
	 * deals a new order.
	 */
	public void resetPlayerDead(int _index) {
		int duration = 100;

		RotateAnimation animationRotate = new RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.6f,
				Animation.RELATIVE_TO_SELF, 0.7f);
		animationRotate.setFillAfter(true);
		animationRotate.setDuration(duration);

		ImageView imageView = (ImageView) findViewById(idImagePlayer[_index]);
		imageView.startAnimation(animationRotate);

		playerData[_index].dead = false;

		indexes.add(Integer.valueOf(_index));

		if (_index == 0) {
			surfaceView.setLock(false);
			surfaceView.setFinish(false);
			surfaceView.initDrops(); // ドロップを降らす
			surfaceView.drawCanvas();
			hiddenAdvice();
		}

		if (indexes.size() >= 2) {
			combination = true;
			if (host) {
				sendMessage(14);
			}
		}
	}

	/**
	 * Shows the death panel. getResurrection sums 1 per item 5 and 2 per item 6: 1 or 2 shows that
	 * single feather, 3 shows both, and 0 hides the buttons and leaves only the tips.
	 */
	public void showAdvice() {
		advice = true;

		int resurrection = getResurrection();
		switch (resurrection) {
		case 1:
		case 2:
			int res = resurrection == 1 ? R.drawable.item0_2w : R.drawable.item0_2s;
			ImageView imageView = (ImageView) findViewById(R.id.imageViewAdvice1);
			imageView.setImageResource(res);
			imageView.setVisibility(ImageView.VISIBLE);
			findViewById(R.id.imageViewAdvice2_1).setVisibility(ImageView.GONE);
			findViewById(R.id.imageViewAdvice2_2).setVisibility(ImageView.GONE);
			findViewById(R.id.linearLayoutAdviceButton).setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.textViewAdvice2).setVisibility(TextView.VISIBLE);
			break;
		case 3:
			findViewById(R.id.imageViewAdvice1).setVisibility(ImageView.GONE);
			findViewById(R.id.imageViewAdvice2_1).setVisibility(ImageView.VISIBLE);
			findViewById(R.id.imageViewAdvice2_2).setVisibility(ImageView.VISIBLE);
			findViewById(R.id.linearLayoutAdviceButton).setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.textViewAdvice2).setVisibility(TextView.VISIBLE);
			break;
		default:
			findViewById(R.id.linearLayoutAdviceButton).setVisibility(LinearLayout.GONE);
			findViewById(R.id.textViewAdvice2).setVisibility(TextView.GONE);
			break;
		}
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(700);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				findViewById(R.id.linearLayoutAdvice).setVisibility(LinearLayout.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		findViewById(R.id.linearLayoutAdvice).startAnimation(animation);

		changeAdvice(1);
	}

	public void hiddenAdvice() {
		if (advice) {
			advice = false;

			AlphaAnimation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(700);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					findViewById(R.id.linearLayoutAdvice).setVisibility(LinearLayout.GONE);
				}
			});
			findViewById(R.id.linearLayoutAdvice).startAnimation(animation);
		}
	}

	/**
	 * Shows tip _advice, then picks a different tip from 1 to 5 and schedules it 4 s later; the
	 * chain stops once hiddenAdvice clears advice.
	 */
	public void changeAdvice(int _advice) {
		if (advice) {
			TextView textView = (TextView) findViewById(R.id.textViewAdvice1);
			int resId = getId("battle_advice" + _advice, "string");
			textView.setText(resources.getString(resId));

			int advice = _advice;
			while (advice == _advice) {
				advice = (int) ((Math.random() * 5) + 1);
			}
			sendMessageDelayed(2, advice, 4000);
		}
	}

	/**
	 * Uses a feather from the death panel through the normal item path, message 300, with the deck
	 * slot found by getButtonIndex.
	 */
	public void onClickUseResurrection(View _v) {
		hiddenAdvice();
		int index = 0;
		switch (_v.getId()) {
		case R.id.imageViewAdvice1:
			int resurrection = getResurrection();
			int itemId = resurrection == 1 ? 5 : 6;
			index = getButtonIndex(itemId);
			break;
		case R.id.imageViewAdvice2_1:
			index = getButtonIndex(5);
			break;
		case R.id.imageViewAdvice2_2:
			index = getButtonIndex(6);
			break;
		}
		sendMessage(300, index);
	}

	/**
	 * Sums 1 per item 5 and 2 per item 6 still in the deck; used slots already read 0.
	 */
	public int getResurrection() {
		int resurrection = 0;
		for (int i = 0; i < 5; i++) {
			if (itemIds[i] == 5) {
				resurrection++;
			} else if (itemIds[i] == 6) {
				resurrection += 2;
			}
		}
		return resurrection;
	}

	/**
	 * First slot holding itemId, or 0 when none does.
	 */
	public int getButtonIndex(int itemId) {
		int index = 0;
		for (int i = 0; i < 5; i++) {
			if (itemIds[i] == itemId) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Switches between the pinch and normal bar colour when hp crosses 30% of max.
	 */
	public void setProgressViewColor(int _index) {
		boolean nextPinch = playerData[_index].hp < (int) (playerData[_index].hpMax * 0.3F) ? true
				: false;
		if (playerData[_index].pinch != nextPinch) {
			playerData[_index].pinch = nextPinch;
			int resId = nextPinch ? R.drawable.custom_progress1 : R.drawable.custom_progress6;
			progressViewPlayer[_index].setColor(resId); // HPゲージ
		}
	}

	/**
	 * Applies damage to a live seat. HP clamps at 0. At 0 the host first tries the seat's
	 * auto-revive: level 2 always succeeds with a full heal, level 1 half the time with a 50%
	 * heal, and the outcome is sent as "7=result". A success returns before any death step;
	 * otherwise the seat leaves indexes, loses chain, shield and target, and is laid down 450 ms
	 * later unless its attack slide does it.
	 */
	public void showPlayerDamage(int _index, int _damage) { // ダメージを与える
		if (!playerData[_index].dead) {

			if (!playerData[_index].animating) { // 待ち状態になっていなければ振動を始める
				findViewById(idLayoutPlayer[_index]).startAnimation(animationQuakePlayer[_index]);
			}

			sound.startSe(R.raw.pzb_player_damage, 1f);

			// 設定
			setEnemyImage(2); // エネミーの画像変更
			sendMessageDelayed(9, 400);

			playerData[_index].hp = _damage > playerData[_index].hp ? 0 : playerData[_index].hp - _damage;
			if (playerData[_index].hp == 0) {
				int resurrection = 0;
				if (host && playerData[_index].reraise > 0) { // ホストで自動蘇生呪文持ちの場合
					resurrection = 1;
					float rate = 1.0f;
					if (playerData[_index].reraise == 1) { // 1/2の確率で成功
						resurrection = (int) (Math.random() * 2);
						rate = 0.5f;
					}

					if (resurrection == 0) {
						reraiseFailure(_index);
					} else {
						reraiseSuccess(_index);
						playerHealItem(_index, rate);
					}
					playerData[_index].command = "7=" + resurrection;
					playerData[_index].commandNo++;

					if (resurrection == 1) {
						return;
					}
				}

				removeIndex(_index);

				playerData[_index].dead = true;
				playerData[_index].combo = 0;
				playerData[_index].comboChain = 0;

				if (!playerData[_index].animating) {
					sendMessageDelayed(13, _index, 450);
				}

				if (playerData[_index].shield > 0) {
					setPlayerShield(_index, 0);
				}

				// Clears the highlight when the dead seat was the selected ally, or when the local
				// seat died while an ally was selected.
				if (_index != 0 && _index == target || _index == 0 && _index != target) {
					int currentPosition = playerData[target].position;
					ImageView imageView = (ImageView) findViewById(idTargetPlayer[target][currentPosition]);
					imageView.setColorFilter(0xFFFFFF, PorterDuff.Mode.SRC_IN);
					target = 0;
				}

				// A death breaks any chain in progress; with one seat left, chains stay off until
				// a revival.
				if (combination) {
					// 合体状態を解除させる
					if (indexes.size() == 1) { // プレイヤーが１人だけになった場合
						combination = false;
					}

					resetComboChain();
					TextView textView = (TextView) findViewById(R.id.textViewChain);
					textView.setText("");
				}

				if (_index == 0) { // 自分の場合
					// 攻撃可能フラグを落とす
					darknessPlayerBreak();
					surfaceView.setLock(true);
					surfaceView.setFinish(true);
					surfaceView.drawCanvas();
					showItemView(false);
				}

				if (playerData[0].dead && playerData[1].dead && playerData[2].dead && playerData[3].dead) { // 全滅
					// All four dead ends the game as a loss 600 ms later.
					sendMessageDelayed(105, 600);
				} else {
					if (_index == 0) { // 自分が死んだ場合
						showAdvice();
					}
				}
			}

			// The flash and damage number play for every hit, the killing one included.
			linearLayoutEffect.setBackgroundColor(0x99FF3333);
			linearLayoutEffect.startAnimation(alphaFlash);

			changePlayerHp(_index, _damage, 0);
		}
	}

	/**
	 * Removes the seat from the alive list by position; a seat not in the list leaves it
	 * unchanged.
	 */
	public void removeIndex(int _index) {
		int length = indexes.size();
		for (int i = 0; i < length; i++) {
			int index = indexes.get(i).intValue();
			if (_index == index) {
				indexes.remove(i);
				break;
			}
		}
	}

	/**
	 * Heals a live seat up to hpMax; dead seats are ignored, so party heals pass over them.
	 */
	public void showPlayerHeal(int _index, int _heal) {
		if (!playerData[_index].dead) {
			playerData[_index].hp = playerData[_index].hp + _heal > playerData[_index].hpMax ? playerData[_index].hpMax
					: playerData[_index].hp + _heal;
			changePlayerHp(_index, 0, _heal);
		}
	}

	/**
	 * Refreshes the bar, its pinch colour and the number, then floats -damage in red or +heal in
	 * magenta; a damage of zero is shown as a heal.
	 */
	public void changePlayerHp(int _index, int _damage, int _heal) {
		String message;
		int color;
		if (_damage > 0) { // ダメージを受けた
			message = "-" + _damage;
			color = 0xFFFF3333;
		} else { // 回復した
			message = "+" + _heal;
			color = 0xFFFF00FF;
		}
		progressViewPlayer[_index].setProgress(playerData[_index].hp); // HPゲージ
		setProgressViewColor(_index);
		((TextView) findViewById(idHp[_index])).setText(String.valueOf(playerData[_index].hp)); // HP値

		int resId = getId("textViewDamagePlayer" + _index, "id");
		TextView textView = (TextView) findViewById(resId);
		textView.setTextColor(color);
		textView.setTextSize(15);
		textView.setText(message);
		textView.startAnimation(alphaOutDamagePlayer[_index]);
	}

	/**
	 * Both outcomes use up the seat's revive buff and hide its icon; a failure on the local seat
	 * also opens the death panel.
	 */
	public void reraiseSuccess(int _index) {
		sound.startSe(R.raw.se54, 1f);
		String message = resources.getString(R.string.battle_reraise_success);
		showBattleMessage(_index, message);
		if (playerData[_index].dead) {
			resetPlayerDead(_index);
		}
		playerData[_index].reraise = 0;
		setUseItemVisible(_index, 5, false);
	}

	public void reraiseFailure(int _index) {
		sound.startSe(R.raw.se22, 1f);
		String message = resources.getString(R.string.battle_reraise_failure);
		showBattleMessage(_index, message);
		playerData[_index].reraise = 0;
		setUseItemVisible(_index, 5, false);

		if (_index == 0 && !advice) {
			showAdvice();
		}
	}

	public void showPlayerError(int _index) {
		int resId = getId("textViewDamagePlayer" + _index, "id");
		TextView textView = (TextView) findViewById(resId);
		textView.setTextColor(0xFFFFFF00);
		textView.setTextSize(13);
		textView.setText(resources.getString(R.string.connect_error_title));
	}

	public void showPlayerFend(int _index, int _resId) {
		sound.startSe(R.raw.se87, 1f);

		int resId = getId("textViewDamagePlayer" + _index, "id");
		TextView textView = (TextView) findViewById(resId);
		textView.setTextColor(0xFFFFFF00);
		textView.setTextSize(13);
		textView.setText(resources.getString(_resId));
		textView.startAnimation(alphaOutDamagePlayer[_index]);
	}

	/**
	 * Shown when a player's attack misses, before the player slides back.
	 */
	public void showEnemyFend() {
		sound.startSe(R.raw.se87, 1f);

		TextView textView = (TextView) findViewById(R.id.textViewFendEnemy0);
		textView.setText(resources.getString(R.string.enemy_fend2));
		textView.startAnimation(alphaOut2);
	}

	public void showItemMessage(int _index, int _id) {
		int resId = getId("battle_item_name" + _id, "string");
		String message = resources.getString(resId);
		showBattleMessage(_index, message);
	}

	/**
	 * Called by the surface when the local move resets.
	 */
	@Override
	public void resetCombo() {
		playerData[0].combo = 0;
		playerData[0].count = 0;
		playerData[0].comboJob = 0;
		playerData[0].attack = 0;
	}

	/**
	 * Called by the surface after drops clear, with the kind matched. 0 attacks; 1 heals target by
	 * 6% of its max hp per drop; 2 adds combo shield levels to target; 3 poisons the local seat by
	 * 5% per drop. The host applies effects at once, a guest only sends the command; helping
	 * another seat counts as support.
	 */
	@Override
	public void deleteDrops(int _effect, int _combo, int _count) {
		switch (_effect) {
		case 0: // 攻撃
			playerData[0].combo = _combo;
			playerData[0].count = _count;
			playerData[0].comboJob = surfaceView.getComboJob();
			setPlayerAttack(0);
			break;

		case 1: // 回復
			int heal = getPlayerHeal(target, _count);
			if (host) {
				showPlayerHeal(target, heal);
			}
			sound.startSe(R.raw.se54, 1f);
			// Heal command "2=amount=targetUserId": with hpMax 300 and 4 drops the amount is 72.
			playerData[0].command = "2=" + heal + "=" + playerData[target].id;
			playerData[0].commandNo++;
			break;

		case 2: // シールド
			if (host) {
				setPlayerShield(target, playerData[target].shield + _combo);
			}
			sound.startSe(R.raw.se23, 1f);
			playerData[0].command = "3=" + _combo + "=" + playerData[target].id;
			playerData[0].commandNo++;
			break;

		case 3: // 毒
			int damage = getPlayerPoison(0, _count);
			if (host) {
				showPlayerDamage(0, damage);
			}
			playerData[0].command = "9=" + damage;
			playerData[0].commandNo++;
			break;

		default:
			return;
		}

		if (_effect == 1 || _effect == 2) {
			if (target != 0) {
				playerData[0].support++;
			}
		}
	}

	/**
	 * 6% of max hp per drop, truncated.
	 */
	private int getPlayerHeal(int _index, int _count) {
		return (int) (playerData[_index].hpMax * 0.06 * _count);
	}

	/**
	 * 5% of max hp per drop, truncated.
	 */
	private int getPlayerPoison(int _index, int _count) {
		return (int) (playerData[_index].hpMax * 0.05 * _count);
	}

	// プレイヤーの攻撃
	private void setPlayerAttack(int _index) {
		// A weak move, combo 4 or less with no combo or damage buff, misses when a 0 to 100 roll
		// falls below enemyFend + 5, about 5% with no evade bonus. The command is queued and the
		// slide started on every device; only the host lowers boss hp and runs the chain.
		int rand = (int) (Math.random() * 101);
		if (playerData[_index].combo <= 4 && playerData[_index].comboPlus == 0 && playerData[_index].damageUp == 0
				&& rand < enemyFend + 5) {
			playerData[_index].attack = 0;
		} else {
			playerData[_index].attack = getEnemyDamage(playerData[_index].combo, playerData[_index].count);
			playerData[_index].totalDamage += playerData[_index].attack;
		}

		// まず送信する
		playerData[_index].command = getAttackCommand(_index);
		playerData[_index].commandNo++;

		sendMessage(6, _index);

		// ホストのみダメージを反映する
		if (host && playerData[_index].attack != 0) {
			enemyDamage(_index);
			setComboChain(_index);
		}
	}

	/**
	 * Fills the gauge by a step that grows with the combo: combo 1 adds nothing, 2 adds 100, 7
	 * adds 1114, 10 or more add 4435, so combos 7 then 8 give 2805. Reaching 7000 clamps and fires
	 * the break 500 ms later; each fill is sent as "5=value". A full gauge takes nothing more.
	 */
	private void setComboBreak(int _index) { // コンボブレイクゲージを上げる
		if (comboBreak != comboBreakMax) { // まだ上がる余地があれば

		int increase;
		switch (playerData[_index].combo) {
		case 1:
			return;
		case 2:
			increase = 100;
			break;
		case 3:
			increase = 210;
			break;
		case 4:
			increase = 342;
			break;
		case 5:
			increase = 514;
			break;
		case 6:
			increase = 754;
			break;
		case 7:
			increase = 1114;
			break;
		case 8:
			increase = 1691;
			break;
		case 9:
			increase = 2671;
			break;
		default:
			increase = 4435;
			break;
		}

		comboBreak += increase;

		if (comboBreak >= comboBreakMax) {
			comboBreak = comboBreakMax;
			sendMessageDelayed(33, 500);
		}

		systemData.command = "5=" + comboBreak;
		systemData.commandNo++;

		progressViewCombo.setProgressVertical(comboBreak);
	}
	}

	/**
	 * The host rolls one of three break effects and sends "6=type" before applying it, so every
	 * device shows the same one.
	 */
	private void showComboBreak() {
		int type = (int) (Math.random() * 3);

		systemData.command = "6=" + type;
		systemData.commandNo++;

		showComboBreak(type);
	}

	/**
	 * 0 freezes the boss's AP, 1 and 2 cut str or def to a quarter. The effect icon shows for 10 s
	 * until hiddenComboBreak restores the baselines, and the gauge empties at once.
	 */
	private void showComboBreak(int _type) {
		int resId1 = 0;
		int resId2 = 0;

		switch (_type) {
		case 0:
			enemyData[0].freezing = true;
			resId1 = R.string.combo_break0;
			resId2 = R.drawable.icon_freeze;
			break;

		case 1:
			enemyData[0].str *= 0.25;
			resId1 = R.string.combo_break1;
			resId2 = R.drawable.icon_str_down;
			break;

		case 2:
			enemyData[0].def *= 0.25;
			resId1 = R.string.combo_break2;
			resId2 = R.drawable.icon_def_down;
			break;
		}

		ImageView imageView = (ImageView)findViewById(R.id.imageViewStateEnemy0_3);
		imageView.setImageResource(resId2);
		imageView.setVisibility(ImageView.VISIBLE);
		sendMessageDelayed(32, 10000);

		showAnimationComboChain(resources.getString(resId1));

		comboBreak = 0;
		progressViewCombo.setProgressVertical(comboBreak);
	}

	private void hiddenComboBreak() {
		enemyData[0].freezing = false;
		enemyData[0].str = enemyData[0].strDef;
		enemyData[0].def = enemyData[0].defDef;

		findViewById(R.id.imageViewStateEnemy0_3).setVisibility(View.GONE);
	}
	
	/**
	 * Host-side hp loss for seat index, or poison when index is 4. Reaching 0 schedules
	 * enemyDestroy after 600 ms, records the finisher's user id as fiId ("1" for poison) and picks
	 * the MVPs; nothing happens once finish is set.
	 */
	public void enemyDamage(int index) {
		if (!finish) {
			// index 4 は毒によるダメージ
			int attack;
			if (index != 4) {
				attack = playerData[index].attack;
			} else {
				attack = systemData.poison;
			}
			
			int hpAfter = enemyData[0].hp - attack;
			if (hpAfter <= 0) {
				hpAfter = 0;
				sendMessageDelayed(10, 600);

				systemData.fiId = index != 4 ? String.valueOf(playerData[index].id) : "1";
				
				PuzzleBossMvp.setMVP(this);
			}
			enemyData[0].hp = hpAfter;
			
		}
	}
	
	/**
	 * Fades the boss out and shows the win; the host also queues the finish command and sets mvp,
	 * so its own end animation opens the MVP dialog.
	 */
	public void enemyDestroy() {
		alphaIn1.cancel();
		findViewById(idLayoutEnemy[0]).startAnimation(alphaOut3);
		
		showGameOver(1);
		
		if (host) {
			playerData[0].command = getFinishCommand();
			playerData[0].commandNo++;
			mvp = true;
		}
	}
	
	/**
	 * Host chain rules. A seat already in the chain, or any hit while chains are off, only fills
	 * the gauge. Otherwise the seat must act in its dealt order: comboIndex must equal the number
	 * of seats already chained. A link that is not last is recorded and sent as "2=chain=job=id";
	 * the last link evaluates every link ordered by comboIndex.
	 */
	private void setComboChain(int type) {
		if ((playerData[type].comboChain > 0) || (!combination)) {
			setComboBreak(type);
			return;
		}
		
		int limit = indexes.size();
		int chain = playerData[type].combo;
		int job = playerData[type].comboJob;

		int connect = 0;
		for(int i = 0; i < 4; i++) {
			if (playerData[i].comboChain != 0) {
				connect++;
			}
		}
		
		// An out-of-turn hit does not break the chain; it only counts toward the gauge.
		if (playerData[type].comboIndex != connect) {
			setComboBreak(type);
			return;
		}
		
		if (connect != limit - 1) {
			playerData[type].comboChain = chain;
			systemData.command = "2=" + chain + "=" + job + "=" + playerData[type].id;
			systemData.commandNo++;
			showTextViewChain();
			return;
		}
		
		// chains and jobs are indexed by order number, with the finishing seat at slot connect.
		int[] chains = new int[4];
		int[] jobs = new int[4];
		for(int i = 0; i < 4; i++) {
			if ((playerData[i].comboChain != 0) && (playerData[i].comboIndex != 10)) {
				int index = playerData[i].comboIndex;
				chains[index] = playerData[i].comboChain;
				jobs[index] = playerData[i].comboJob;
			}
		}
		chains[connect] = chain;
		jobs[connect] = job;
		
		boolean jobCombo = true;
		boolean powerCombo = true;
		boolean reversePowerCombo = true;
		boolean chainCombo = true;
		boolean detailCombo = true;
		int totalPower = 0;
		// border1 is the length every link must exceed for the detail bonus and border2 the total
		// for the sum bonus; both depend on how many seats live.
		int border1 = 20;
		int border2 = 3;
		switch (limit) {
		case 2:
			border1 = 5;
			border2 = 14;
			break;

		case 3:
			border1 = 4;
			border2 = 18;
			break;

		case 4:
			border1 = 3;
			border2 = 20;
			break;
		}
		
		// For each later link, a longer chain than the one before clears reverse and power, a
		// shorter one clears chain and power, an equal one clears chain and reverse; reverse thus
		// survives only a strictly falling sequence and chain only a strictly rising one. jobCombo
		// needs each later job equal to the one before and not 10.
		for(int i = 0; i < limit; i++) {
			int jobThis = jobs[i];
			int chainThis = chains[i];
			totalPower += chainThis;
			
			if (chainThis <= border1) {
				detailCombo = false;
			}

			if (i == 0) {
				continue;
			}
			
			// With two seats, a link below 4 on either side cancels all four order and job
			// bonuses.
			if (limit == 2) {
				if (chains[0] < 4) {
					powerCombo = false;
					reversePowerCombo = false;
					chainCombo = false;
					jobCombo = false;
					break;
				}
				if (chainThis < 4) {
					powerCombo = false;
					reversePowerCombo = false;
					chainCombo = false;
					jobCombo = false;
					break;
				}
			}
			
			if (chainThis > chains[i - 1]) {
				powerCombo = false;
				reversePowerCombo = false;
			} else if (chainThis < chains[i - 1]) {
				powerCombo = false;
				chainCombo = false;
			} else {
				chainCombo = false;
				reversePowerCombo = false;
			}
			
			if (jobThis == 10) {
				jobCombo = false;
				continue;
			}
			
			if (jobThis != jobs[i - 1]) {
				jobCombo = false;
				continue;
			}
		}
		
		// Bonus points: power 5, job 10, detail 20, total 30, reverse 40, chain 50; type2 records
		// which applied, in that order.
		int power = 0;
		int[] type2 = new int[6];
		
		if (powerCombo) {
			power += 5;
			type2[0] = 1;
		}
		
		if (jobCombo) {
			power += 10;
			type2[1] = 1;
		}
		
		if (detailCombo) {
			power += 20;
			type2[2] = 1;
		}
		
		if (totalPower >= border2) {
			power += 30;
			type2[3] = 1;
		}
		
		if (reversePowerCombo) {
			power += 40;
			type2[4] = 1;
		}
		
		if (chainCombo) {
			power += 50;
			type2[5] = 1;
		}
		
		if (power != 0) {
			String commandType = getComboChainType(type2);
			float lengthParam = 1.0f;
			
			switch (limit) {
			case 2:
				lengthParam = 0.25f;
				break;

			case 3:
				lengthParam = 0.5f;
				break;

			case 4:
				lengthParam = 0.75f;
				break;
				
			default:
				break;
			}
			
			// Damage is power percent of max hp scaled by seat count: three seats rising 3, 5, 7
			// earn chain 50 only, since 3 is not above 4 and 15 is under 18, so hpMax 6000 gives
			// 6000 * 0.01 * 50 * 0.5 = 1500.
			int damage = (int)(enemyData[0].hpMax * 0.01f * power * lengthParam);

			playerData[type].attack = damage;
			
			// Guests apply "3=flags=damage" in recvSystemCommand; the host applies it here and
			// shows the number 2.2 s later, after the chain text.
			systemData.command = "3=" + commandType + "=" + playerData[type].attack;
			systemData.commandNo++;
			
			String text = getComboChainText(commandType);

			enemyDamage(type);
			
			sendMessage(30, text);
			sendMessageDelayed(37, type, 2200);
		} else {
			systemData.command = "4";
			systemData.commandNo++;

			String text = resources.getString(R.string.combination_failure);
			sendMessage(35, text);
		}
		
		// Either way the chain clears and, while chains are on, the host deals a new order.
		resetComboChain();
	}
	
	/**
	 * Six 0 or 1 flags joined by commas, in the bonus order power, job, detail, total, reverse,
	 * chain.
	 */
	private String getComboChainType(int[] type) {
		StringBuilder data = new StringBuilder(16);
		data.append(type[0]);
		data.append(",");
		data.append(type[1]);
		data.append(",");
		data.append(type[2]);
		data.append(",");
		data.append(type[3]);
		data.append(",");
		data.append(type[4]);
		data.append(",");
		data.append(type[5]);
		
		return data.toString();
	}
	
	/**
	 * Flag i set adds string combination(i+1) on its own line; all six fields must be present.
	 */
	private String getComboChainText(String type) {
		StringBuilder data = new StringBuilder(64);
		
		String[] separate = type.split(",", -1);

		for(int i = 0; i < 6; i++) {
			int value = Integer.parseInt(separate[i]);
			if (value == 0) {
				continue;
			}
			
			String name = "combination" + String.valueOf(i+1);
			int id = getId(name, "string");
			data.append(resources.getString(id));
			data.append("\n");
		}
		
		return data.toString();
	}
	
	/**
	 * getIdentifier returns 0 when no resource has the name, and getString then throws
	 * Resources.NotFoundException.
	 */
	private int getId(String name, String type) {
		return resources.getIdentifier(name, type, getPackageName());
	}
	
	/**
	 * Clears every seat's chain state, order number and markers, using 10 for no order. The host
	 * then deals a new order after 600 ms while chains are on.
	 */
	private void resetComboChain() {
		for(int i = 0; i < 4; i++) {
			playerData[i].comboJob = 0;
			playerData[i].comboChain = 0;
			playerData[i].comboIndex = 10;
			
			removeImage(idEffectPlayer[i]);
			
			((TextView)findViewById(idIndex[i])).setText("");
			((TextView)findViewById(idIndex[i])).setTextColor(Color.WHITE);
		}
		
		resetTextViewChain();
		
		if ((host) && (combination)) {
			sendMessageDelayed(14, 600);
		}
	}
	
	/**
	 * Shows up to three chained links left to right in order with their job icons, then greys
	 * chained seats, marks the seat whose order equals the chained count as next, and whitens the
	 * rest. A fourth link is never shown because the last hit evaluates the chain instead.
	 */
	private void showTextViewChain() {
		int limit = 0;

		int[] chains = new int[4];
		int[] jobs = new int[4];
		for(int i = 0; i < 4; i++) {
			if ((playerData[i].comboChain != 0) && (playerData[i].comboIndex != 10)) {
				int index = playerData[i].comboIndex;
				chains[index] = playerData[i].comboChain;
				jobs[index] = playerData[i].comboJob;
				limit++;
			}
		}

		for (int i = 0; i < 3; i++) {
			if (chains[i] == 0) {
				break;
			}
			
			String prefix;
			if (i == 0) {
				prefix = " ";
			} else {
				prefix = "→ ";
			}
			
			((TextView)findViewById(idTextComboChain[i])).setText(prefix + chains[i] + " ");
			if ((jobs[i] != 10) && (jobs[i] != 0)) {
				((ImageView)findViewById(idImageComboChain[i])).setImageBitmap(surfaceView.getBitmap(jobs[i]));
				findViewById(idImageComboChain[i]).setVisibility(View.VISIBLE);
			}
		}
		
		for(int i = 0; i < 4; i++) {
			if (playerData[i].comboChain != 0) {
				sendMessage(36, i, 0xFFAAAAAA);
			} else if (playerData[i].comboIndex == limit) {
				sendMessage(26, i, R.drawable.effect_cc_char1_4);
			} else {
				sendMessage(36, i, 0xFFFFFFFF);
			}
		}
	}
	
	private void resetTextViewChain() {
		for (int i = 0; i < 3; i++) {
			((TextView)findViewById(idTextComboChain[i])).setText("");
			removeImage(idImageComboChain[i]);
			findViewById(idImageComboChain[i]).setVisibility(View.GONE);
		}
	}

	private void showTextViewChain(String text) {
		TextView textViewChain = (TextView)findViewById(R.id.textViewChain);
		textViewChain.setText(text);
		textViewChain.startAnimation(animationChain);
	}
	
	/**
	 * Clamps the level to 0..2; level 0 clears the image, 1 and 2 show the single and double
	 * shield.
	 */
	private void setPlayerShield(int state, int shield) {
		if (shield <= -1) {
			shield = 0;
		} else if (shield >= 3) {
			shield = 2;
		}
		playerData[state].shield = shield;
		ImageView image = (ImageView)findViewById(idImageShield[state]);
		
		switch (shield) {
		case 0:
			image.setImageBitmap(null);
			break;

		case 1:
			image.setImageResource(R.drawable.def_effect);
			break;

		case 2:
			image.setImageResource(R.drawable.def_effect2_1);
			break;

		default:
			break;
		}
	}
	
	// プレイヤーから敵へのダメージ
	@Override
	public int getEnemyDamage(int power, int count) {
		// Each extra point of power adds 0.6 to the base multiplier: power 1 gives 1.0, power 3
		// gives 2.2. count adds one percent per drop, so count 20 gives 1.2.
		double damageParam0 = (power - 1) * 0.6 + 1.0;
		double damageParam1 = 0.6;
		double damageParam2 = (count * 0.01) + 1.0;
		double damageParam3 = 1.0;
		double damageParam4 = 1.0;
		int damage = 1;

		// Net drops of plusJob multiply by 1.4 each and net drops of minusJob by 0.8 each: 3 plus
		// against 1 minus gives 1.4 squared, 1.96. The counts come from the surface's last move.
		int plus = surfaceView.getComboJobs(plusJob);
		int minus = surfaceView.getComboJobs(minusJob);
		
		if (plus > minus) {
			damageParam3 = Math.pow(1.4, plus - minus);
		} else if (plus < minus) {
			damageParam3 = Math.pow(0.8, minus - plus);
		}
		
		// damageUp, hp and position are read from the local seat for every caller, CPU attacks
		// from setPlayerAttack included.
		if (playerData[0].damageUp == 1) {
			// hp and hpMax are divided as doubles, so the multiplier grows with missing hp, from
			// 0.8 (or 1.6) at full hp to 1.8 (or 2.6) at hp 0.
			damageParam4 = 1.0 - (double) playerData[0].hp / playerData[0].hpMax + 0.8;
		} else if (playerData[0].damageUp == 2) {
			damageParam4 = 1.0 - (double) playerData[0].hp / playerData[0].hpMax + 1.6;
		}
		
		float damageParam6;
		// Position 0 deals 1.6 times and position 1 0.8 times; getPlayerDamage pairs this with 1.2
		// and 0.8 on damage taken.
		if (playerData[0].position == 0) {
			damageParam6 = 1.6f;
		} else {
			damageParam6 = 0.8f;
		}
		
		// paramDamage 170, power 3, count 12, net plus 1, no buff and position 0 give 170 * 2.2 *
		// 0.6 * 1.12 * 1.4 * 1.6 = 562.97, truncated to 562, then raised to the enemy's floor for
		// that power if lower.
		damage = (int)(paramDamage * damageParam0 * damageParam1 * damageParam2 * damageParam3 * damageParam4 * damageParam6);
		
		int damageMin = enemyData[0].getDamageLimit(power);
		if (damage < damageMin) {
			damage = damageMin;
		}

		return damage;
	}
	
	/**
	 * Host half of the position attack: rolls a danger position per seat, blinks it, checks each
	 * seat 1.5 s later through message 21, and publishes "3=ids=positions" as the enemy command.
	 */
	@SuppressLint("NewApi")
	public void getPlayerDamagePosition() {
		int[] position = new int[4];
		for(int i = 0; i < 4; i++) {
			int index = (int)(Math.random() * 2);
			position[i] = index;
			ImageView imageView = (ImageView)findViewById(idTargetPlayer[i][index]);
			imageView.setImageResource(R.drawable.pzb_danger);
			imageView.setColorFilter(null);
			imageView.startAnimation(animationTarget[i][index]);
			sendMessageDelayed(21, i, index, 1500);
		}
		
		StringBuilder data = new StringBuilder(64);
		data.append("3=");
		data.append(playerData[0].id);
		data.append(",");
		data.append(playerData[1].id);
		data.append(",");
		data.append(playerData[2].id);
		data.append(",");
		data.append(playerData[3].id);
		data.append("=");
		data.append(position[0]);
		data.append(",");
		data.append(position[1]);
		data.append(",");
		data.append(position[2]);
		data.append(",");
		data.append(position[3]);
		
		enemyData[0].command = data.toString();
		enemyData[0].commandNo++;
	}
	
	/**
	 * A seat standing elsewhere evades outright; one still in place can evade through the boss's
	 * darkness, with a 0 to 100 roll below playerFend + 10 + 15, or + 45 at level 2. Evasion sends
	 * "8" so peers show it too; otherwise damage type 2 applies, 0.7 times.
	 */
	public void getPlayerDamagePosition(int type, int position) {
		if ((playerData[type].dead) || (finish)) {
			return;
		}
		
		boolean fend = false;
		if (playerData[type].position != position) {
			// 攻撃回避
			fend = true;
		} else if (enemyData[0].darkness != 0) {
			int percent = (int)(Math.random() * 101);
			int add = 0;
			if (enemyData[0].darkness == 1) {
				add = 15;
			} else {
				add = 45;
			}
			
			if (percent < (playerFend + 10 + add)) {
				fend = true;
			}
		}
		
		if (fend) {
			playerData[type].command = "8";
			playerData[type].commandNo++;
			sendMessage(34, type);
		} else {
			int damage = getPlayerDamage(type, 2);
			showPlayerDamage(type, damage);
		}
	}
	
	/**
	 * Single and double attacks use the same evade roll, so without darkness only playerFend + 10
	 * applies.
	 */
	public void getPlayerDamageHost(int type, int damageType) {
		if (playerData[type].dead) {
			return;
		}
		
		int percent = (int)(Math.random() * 101);
		int add = 0;
		
		if (enemyData[0].darkness != 0) {
			if (enemyData[0].darkness == 1) {
				add = 15;
			} else {
				add = 45;
			}
		}
		
		if (percent < (playerFend + 10 + add)) {
			playerData[type].command = "8";
			playerData[type].commandNo++;
			sendMessage(34, type);
		} else {
			int damage = getPlayerDamage(type, damageType);
			showPlayerDamage(type, damage);
		}
	}
	
	/**
	 * Damage taken is boss str rolled 80 to 120%, times 1.2 at position 0 or 0.8 at 1, a shield
	 * factor, the damage-down factor, 0.9 and the attack type factor. A roll of 40 at position 0
	 * with one shield and type 1 gives 40 * 1.2 * 0.65 * 0.9 * 0.55 = 15.44, so 15, then clamped
	 * to the seat's limits.
	 */
	public int getPlayerDamage(int type, int damageType) {
		float param0;
		if (playerData[type].position == 0) {
			param0 = 1.2f;
		} else {
			param0 = 0.8f;
		}
		
		float param1 = 1.0f;
		if (playerData[type].shield > 0) {
			if (playerData[type].shield == 1) {
				param1 = 0.65f;
			} else {
				param1 = 0.50f;
			}
			// Each hit uses up one shield level.
			setPlayerShield(type, playerData[type].shield - 1);
		}
		
		float param2 = 1.0f;
		if (enemyData[0].damageDown != 0) {
			if (enemyData[0].damageDown == 1) {
				param2 = 0.75f;
			} else {
				param2 = 0.50f;
			}
		}
		
		float param3 = 1.0f;
		switch (damageType) {
		case 0:
			param3 = 1.0f;
			break;
			
		case 1:
			param3 = 0.55f;
			break;
		
		case 2:
			param3 = 0.7f;
			break;

		default:
			break;
		}
		
		float param4 = 0.9f;
		int damage = (int)(getRandParam(enemyData[0].str) * param0 * param1 * param2 * param4 * param3);
		
		if (damage > playerData[type].damageMax) {
			damage = playerData[type].damageMax;
		} else if (damage < playerData[type].damageMin) {
			damage = playerData[type].damageMin;
		}

		return damage;
	}
	
	/**
	 * Returns the boss to its idle image unless a seat's attack slide is still running, whose end
	 * will do it.
	 */
	private void playerDamageEnd() {
		if ((!playerData[0].animating) && (!playerData[1].animating) && (!playerData[2].animating) && (!playerData[3].animating)) {
			setEnemyImage(5);
		}
	}
	
	/**
	 * Message 0 starts the TimerHandler tick; stopTimer removes it, ending the self-rescheduling
	 * chain.
	 */
	public void startTimer() {
		Util.log("startTimer()");
		timerHandler.sendEmptyMessage(0);
	}
	
	public void stopTimer() {
		Util.log("stopTimer()");
		timerHandler.removeMessages(0);
	}
	
	/**
	 * Host only, once per tick: the boss and each live CPU gain one AP and act on the tick after
	 * reaching apMax. A frozen boss gains nothing.
	 */
	public void hostAction() {
		if (!enemyData[0].freezing) {
			if (enemyData[0].ap != enemyData[0].apMax) {
				enemyData[0].ap++;
			} else {
				enemyAction();
			}
		}
		
		for(int i = 1; i < 4; i++) {
			if (playerData[i].cpu) {
				if (!playerData[i].dead) {
					if (playerData[i].ap != playerData[i].apMax) {
						playerData[i].ap++;
					} else {
						cpuAction(i);
					}
				}
			}
		}
	}
	
	/**
	 * Called every 10 ticks, when timeCounter / 10 flips parity each call, so the idle image
	 * alternates between 5 and 8 every 0.5 s. Paused while the boss slides or is frozen.
	 */
	public void loopImage() {
		if ((enemyData[0].animating) || (enemyData[0].freezing)) {
			return;
		}
		
		int type = 5;

		if ((timeCounter / 10) % 2 == 0) {
			type = 5;
		} else {
			type = 8;
		}
		
		setEnemyImage(type);
	}
	
	/**
	 * Every 20 ticks, any connected human peer silent for over 30 s is dropped through message
	 * 106.
	 */
	public void checkConnect() {
		long realTime = System.currentTimeMillis();
		for(int i = 1; i < 4; i++) {
			if (playerData[i].cpu) {
				continue;
			}
			
			if (playerData[i].connect == 0) {
				continue;
			}
			
			if ((realTime - playerData[i].time) > 30000) {
				sendMessage(106, i);
			}
		}
	}
	
	/**
	 * Picks a random pattern entry. Poison (101) falls back to a single attack when the board
	 * already holds 28 or more poison drops, darkness (102) when darkness is on, and any unknown
	 * value always. Type 3 is not sent as a bare command because getPlayerDamagePosition writes
	 * its own command with the positions.
	 */
	public void enemyAction() {
		enemyData[0].ap = 0;
		
		int pattern = (int)(Math.random() * enemyData[0].pattern.length);
		int type = enemyData[0].pattern[pattern];
		switch (type) {
		case 1:
		case 2:
		case 3:
			break;
			
		case 101:
			if (surfaceView.getPoison() >= 28) {
				type = 1;
			}
			break;
			
		case 102:
			if (systemData.darkness) {
				type = 1;
			}
			break;
			
		default:
			type = 1;
			break;
		}
		
		if (type != 3) {
			enemyData[0].command = String.valueOf(type);
			enemyData[0].commandNo++;
		}
		
		sendMessage(38, type);

		switch (type) {
		case 1:
			// 単体攻撃
			enemyAttackSingle();
			break;
			
		case 2:
			// 二回攻撃
			enemyAttackDouble();
			break;
			
		case 3:
			sendMessage(11);
			sendMessageDelayed(7, 1500);
			break;

		case 101:
			// 毒攻撃
			enemyAttackPoison();
			break;
			
		case 102:
			// 暗闇攻撃
			enemyAttackDarkness();
			break;

		default:
			break;
		}
	}
	
	private void setEnemyImage(int type) {
		((ImageView)findViewById(idImageEnemy[0])).setImageBitmap(enemyData[0].bitmaps[type]);
	}
	
    /**
     * One live seat takes damage type 1 after 200 ms while the boss slides out and back over 400
     * ms.
     */
    private void enemyAttackSingle() {
		int limit = indexes.size();
		int index0 = (int)(Math.random() * limit);
		
		int target = indexes.get(index0).intValue();

		sendMessageDelayed(5, target, 1, 200);
		sendMessage(19);
		sendMessageDelayed(20, 400);
    }

    /**
     * Two independent picks, so one seat may be hit twice; the second lands 600 ms after the
     * first.
     */
    private void enemyAttackDouble() {
		int limit = indexes.size();
		int index0 = (int)(Math.random() * limit);
		int index1 = (int)(Math.random() * limit);
		
		int target0 = indexes.get(index0).intValue();
		int target1 = indexes.get(index1).intValue();

		sendMessage(5, target0, 2);
		sendMessageDelayed(5, target1, 2, 600);
    }

    /**
     * Runs on every device, on guests through recvEnemyCommand; each poisons three drops of its
     * own board unless its seat is dead.
     */
    private void enemyAttackPoison() {
		sound.startSe(R.raw.se25, 1.0f);

		if (!playerData[0].dead) {
		    surfaceView.changeDropsPoison(3);
		    surfaceView.drawCanvas();
		}

		setEnemyImage(2);
	    sendMessageDelayed(9, 400);
    }

    /**
     * Darkens the local board for 10 s, after which message 3 clears it.
     */
    private void enemyAttackDarkness() {
		sound.startSe(R.raw.se25, 1.0f);
			
		if (!playerData[0].dead) {
			darknessPlayer();
			sendMessageDelayed(3, 10000);
	    }
		
		setEnemyImage(2);
	    sendMessageDelayed(9, 400);
    }

	private void darknessPlayer() {
		systemData.darkness = true;
		surfaceView.setDarkness(3);
		surfaceView.drawCanvas();
    }
	
	private void darknessPlayerBreak() {
		if (systemData.darkness) {
			systemData.darkness = false;
			surfaceView.setDarkness(0);
			surfaceView.drawCanvas();
		}
	}

	/**
	 * UDP
	 */
	private class UDP extends AsyncTask<Object, Void, String> {

		/**
		 * Sends one datagram off the main thread; params are the payload string and the seat
		 * index.
		 */
		@Override
		protected String doInBackground(Object... params) {
			return sendData(params);
		}

		@Override
		protected void onPostExecute(String data) {
		}
	}

	/**
	 * パターン表示
	 * 
	 * @param type
	 *            攻撃パターンID
	 */
	public void showTextEnemyAttack(int type) {
		// Looks up string attack_patternN for the action id and fades it out over 2 s.
		String name = "attack_pattern" + type;
		int resId = getId(name, "string");
		String text = resources.getString(resId);
		TextView textViewEnemyAttack = (TextView) findViewById(R.id.textViewEnemyAttack);
		textViewEnemyAttack.setText(text);
		if (textViewEnemyAttack.getVisibility() == View.INVISIBLE) {
			textViewEnemyAttack.setVisibility(View.VISIBLE);
		}
		textViewEnemyAttack.startAnimation(alphaOut8);
	}

	/**
	 * CPU
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 */
	public void cpuAction(int index) {
		// CPU turn: combo 1 to 8 plus any combo buff, three drops per combo, a 40% chance to heal
		// itself by 18% of max hp and a 40% chance of one more shield level below 2, then a normal
		// attack.
		playerData[index].resetAp();
		int combo = (int) (Math.random() * 8) + 1;
		int comboJob = (int) (Math.random() * 4) + 1;
		playerData[index].combo = playerData[index].comboPlus + combo;
		playerData[index].count = playerData[index].combo * 3;
		playerData[index].comboJob = comboJob;
		int rand1 = (int) (Math.random() * 100);
		if (rand1 < 40) {
			int heal = getPlayerHeal(index, 3);
			showPlayerHeal(index, heal);
		}
		int rand2 = (int) (Math.random() * 100);
		if (rand2 < 40 && playerData[index].shield != 2) {
			setPlayerShield(index, playerData[index].shield + 1);
		}
		setPlayerAttack(index);
	}

	/**
	 * レディ送信
	 */
	@SuppressLint("NewApi")
	public void sendDataReady() {
		// Handshake each tick before Go. Each human peer not mid-send gets ":code:ownId:turn:",
		// code -4 while stats load, -3 until that peer's ready reply, -2 until all peers started,
		// -1 after; relayed sends get a "globalIp_turnPort_" prefix. An unstarted peer moves to
		// the relay at 5 s, uses its reported port at 10 s, and is dropped at 15 s when the game
		// starts anyway.
		for (int i = 1; i < 4; i++) {
			if (!playerData[i].cpu) {
				if (!playerData[i].receiveStart) {
					if (timeCounter == timeCounterMax - 100) {
						setTurn(i);
					} else if (timeCounter == timeCounterMax - 200) {
						setTurnPort(i);
					}
				}
				if (!playerData[i].sending) {
					int turn, connect;
					if (playerData[i].turn) {
						turn = 1;
					} else {
						turn = 0;
					}
					if (!ready) {
						connect = -4;
					} else if (!playerData[i].receiveReady) {
						connect = -3;
					} else if (!receiveStart) {
						connect = -2;
					} else {
						connect = -1;
					}
					String sendDataOrg = ":" + connect + ":" + playerData[0].id + ":" + turn + ":";
					try {
						playerData[i].sending = true;
						String s;
						if (playerData[i].turn) {
							s = playerData[i].globalIp + "_" + playerData[i].turnPort + "_" + sendDataOrg;
						} else {
							s = sendDataOrg;
						}
						UDP udp = new UDP();
						udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s, i);
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
						playerData[i].sending = false;
					}
				}
			}
		}
		// All three other seats started, CPU seats counting as started from onCreate.
		if (!receiveStart && playerData[1].receiveStart && playerData[2].receiveStart
				&& playerData[3].receiveStart) {
			receiveStart = true;
		}
		if (!receiveStart && timeCounter == (timeCounterMax - 300)) {
			for (int i = 1; i < 4; i++) {
				if (!playerData[i].receiveStart) {
					connectError(i);
				}
			}
			receiveStart();
		}
	}

	/**
	 * ターンセット
	 * 
	 * @param index
	 */
	public void setTurn(int index) {
		// Routes a peer through the relay: its address comes from ExApplication.serverIp, packets
		// go to port 51000, and the peer's own port starts as the turnPort placed in the prefix.
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		playerData[index].inetAddress = inetAddress;
		playerData[index].sendPort = 51000;
		playerData[index].turnPort = playerData[index].port;
		playerData[index].turn = true;
	}

	/**
	 * ターンポートセット
	 * @param index
	 */
	public void setTurnPort(int index) {
		// Keeps the first turnPort unless the peer reported a receive port.
		if (playerData[index].recvPort != 0) {
			playerData[index].turnPort = playerData[index].recvPort;
		}
	}

	/**
	 * リシーブスタート
	 */
	public void receiveStart() {
		// Marks the handshake done and starts the game 2 s later.
		receiveStart = true;
		receiveConnect = true;
		sendMessageDelayed(101, 2000);
	}
	
	/**
	 * センドデータ取得（ホスト）
	 */
	public String getSendDataHost() {
		// Host packet: ":1:" then four "id/hp/shield/commandNo/command:" blocks, this device
		// first, then "hp/commandNo/command:" for the boss and "commandNo/command:" for the
		// system, e.g. ":1:9/300/0/4/1=5=2=130:...". Commands may hold '=' but not ':' or '/'.
		sb.setLength(0);
		sb.append(":1:");
		// 自分
		sb.append(playerData[0].id);
		sb.append("/");
		sb.append(playerData[0].hp);
		sb.append("/");
		sb.append(playerData[0].shield);
		sb.append("/");
		sb.append(playerData[0].commandNo);
		sb.append("/");
		sb.append(playerData[0].command);
		sb.append(":");
		// 1P
		sb.append(playerData[1].id);
		sb.append("/");
		sb.append(playerData[1].hp);
		sb.append("/");
		sb.append(playerData[1].shield);
		sb.append("/");
		sb.append(playerData[1].commandNo);
		sb.append("/");
		sb.append(playerData[1].command);
		sb.append(":");
		// 2P
		sb.append(playerData[2].id);
		sb.append("/");
		sb.append(playerData[2].hp);
		sb.append("/");
		sb.append(playerData[2].shield);
		sb.append("/");
		sb.append(playerData[2].commandNo);
		sb.append("/");
		sb.append(playerData[2].command);
		sb.append(":");
		// 3P
		sb.append(playerData[3].id);
		sb.append("/");
		sb.append(playerData[3].hp);
		sb.append("/");
		sb.append(playerData[3].shield);
		sb.append("/");
		sb.append(playerData[3].commandNo);
		sb.append("/");
		sb.append(playerData[3].command);
		sb.append(":");
		// エネミー
		sb.append(enemyData[0].hp);
		sb.append("/");
		sb.append(enemyData[0].commandNo);
		sb.append("/");
		sb.append(enemyData[0].command);
		sb.append(":");
		// システム
		sb.append(systemData.commandNo);
		sb.append("/");
		sb.append(systemData.command);
		sb.append(":");
		return sb.toString();
	}

	/**
	 * センドデータ取得（ゲスト）
	 */
	public String getSendDataGuest() {
		// A guest packet carries only this seat: ":2:id/commandNo/command:".
		sb.setLength(0);
		sb.append(":2:");
		// 自分
		sb.append(playerData[0].id);
		sb.append("/");
		sb.append(playerData[0].commandNo);
		sb.append("/");
		sb.append(playerData[0].command);
		sb.append(":");
		return sb.toString();
	}
	
	/**
	 * センドデータ取得（フィニッシュ）
	 */
	public String getSendDataFinish() {
		// After the end every device sends this, so finish commands and chat messages still get
		// through.
		sb.setLength(0);
		sb.append(":10:");
		// 自分
		sb.append(playerData[0].id);
		sb.append("/");
		sb.append(playerData[0].commandNo);
		sb.append("/");
		sb.append(playerData[0].command);
		sb.append(":");
		return sb.toString();
	}
	
	/**
	 * コマンド生成（フィニッシュ）
	 * @return String
	 */
	public String getFinishCommand() {
		// "20=result=fiId=tdId=spId=uiId", read by recvFinishCommand.
		sbc.setLength(0);
		sbc.append("20=");
		sbc.append(systemData.result);
		sbc.append("=");
		sbc.append(systemData.fiId);
		sbc.append("=");
		sbc.append(systemData.tdId);
		sbc.append("=");
		sbc.append(systemData.spId);
		sbc.append("=");
		sbc.append(systemData.uiId);
		return sbc.toString();
	}

	/**
	 * コマンド生成（アタック）
	 * @return String
	 */
	public String getAttackCommand(int index) {
		// "1=combo=job=attack"; an attack of 0 tells peers the move missed.
		sbc.setLength(0);
		sbc.append("1=");
		sbc.append(playerData[index].combo);
		sbc.append("=");
		sbc.append(playerData[index].comboJob);
		sbc.append("=");
		sbc.append(playerData[index].attack);
		return sbc.toString();
	}
	
	/**
	 * センドデータ
	 * 
	 * @param sendDataOrg
	 *            送信データ
	 */
	@SuppressLint("NewApi")
	public boolean sendDataUdp(String sendDataOrg) {
		// Each tick's packet goes to every connected human peer not already sending; the sending
		// flag, cleared in sendData, keeps at most one task per peer in flight, and a rejected
		// task clears it at once.
		for (int i = 1; i < 4; i++) {
			if (!playerData[i].cpu && !playerData[i].sending
					&& playerData[i].connect != 0) {
				try {
					playerData[i].sending = true;
					String s;
					if (playerData[i].turn) {
						s = playerData[i].globalIp + "_" + playerData[i].turnPort + "_"
								+ sendDataOrg;
					} else {
						s = sendDataOrg;
					}
					UDP udp = new UDP();
					udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s, i);

				} catch (RejectedExecutionException e) {
					e.printStackTrace();
					playerData[i].sending = false;
				}
			}
		}
		return true;
	}

	/**
	 * ソケット送信
	 * 
	 * @param params
	 *            送信データ、プレイヤーインデックス
	 */
	public String sendData(Object... params) {
		// Runs on a pool thread. Once onDestroy has nulled sound the send is skipped and sending
		// stays set; send errors are logged and the flag is cleared.
		String sendData = (String) params[0];
		int index = (Integer)params[1];
		if (sound != null) {
			try {
				byte[] buf = sendData.getBytes("UTF-8");
				DatagramPacket packet = new DatagramPacket(buf, buf.length,
						playerData[index].inetAddress, playerData[index].sendPort);
				socket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
			playerData[index].sending = false;
		}
		return null;
	}

	/**
	 * データ受信
	 * 
	 * @param data
	 *            UDPデータ
	 */
	public void recvData(String data) {
		// Drops the leading colon and splits on every colon keeping empty fields, so
		// ":2:15/4/1=5=2=130:" yields 2, the block and an empty tail. Malformed numbers, absent
		// fields and unknown resource names are logged and the packet dropped.
		data = data.replaceFirst(":", "");
		String[] args = data.split(":", -1);

		if (!Util.isNumber(args[0])) {
			Util.log(data);
			return;
		}
		try {
			int type = Integer.parseInt(args[0]);
			int index;
			switch (type) {
			// ホストレスポンス
			case 1:
				// Guest side of a host packet: fields 1 to 4 are seats, 5 the boss, 6 the system
				// channel.
				if (!finish) {
					for (int i = 1; i < 5; i++) {
						recvPlayerDataHost(args[i], i);
					}
					recvEnemyData(args[5]);
					recvSystemData(args[6]);
				}
				break;
			// ゲストレスポンス
			case 2:
				if (!finish) {
					recvPlayerDataGuest(args[1]);
				}
				break;
			// レディレスポンス
			case -3:
				// Negative types are handshake replies whose second field is the sender's user id.
				index = hashMapIndex.get(Integer.parseInt(args[1]));
				playerData[index].receiveReady = true;
				setTruePort(args, index);
				break;
			// スタートレスポンス
			case -2:
				index = hashMapIndex.get(Integer.parseInt(args[1]));
				playerData[index].receiveReady = true;
				playerData[index].receiveStart = true;
				setTruePort(args, index);
				showStartLog();
				break;
			// コネクトレスポンス
			case -1:
				if (!receiveConnect) {
					index = hashMapIndex.get(Integer.parseInt(args[1]));
					playerData[index].receiveReady = true;
					playerData[index].receiveStart = true;
					playerData[index].receiveConnect = true;
					setTruePort(args, index);
					if (!receiveConnect && playerData[1].receiveConnect
							&& playerData[2].receiveConnect
							&& playerData[3].receiveConnect) {
						receiveStart();
					}
				}
				break;
			// フィニッシュ
			case 10:
				recvFinishData(args[1]);
				break;
			}
		} catch (NumberFormatException e) {
			Util.log(data);
		} catch (ArrayIndexOutOfBoundsException e) {
			Util.log(data);
		} catch (Resources.NotFoundException e) {
			Util.log(data);
		}
	}
	/**
	 * A peer flagging relay use makes this device relay to it as well; the number before the first
	 * underscore of the fourth field becomes its receive port.
	 */
	private void setTruePort(String[] args, int index) {
		if (!args[2].equals("0")) {
			if (!playerData[index].turn) {
				setTurn(index);
			}
			String[] args2 = args[3].split("_", -1);
			playerData[index].recvPort = Integer.parseInt(args2[0]);
		}
	}

	// ゲストデータ
	private void recvPlayerDataGuest(String args) {
		// Host side of a guest packet: refreshes the silence timer and runs the command only when
		// its number is higher, so the same packet repeated every tick is applied once.
		String[] args2 = args.split("/", -1);
		int index = hashMapIndex.get(Integer.parseInt(args2[0]));
		playerData[index].time = System.currentTimeMillis();
		int commandNo = Integer.parseInt(args2[1]);
		if (commandNo > playerData[index].commandNo) {
			playerData[index].commandNo = commandNo;
			recvPlayerCommand(index, args2[2]);
		}
	}

	// プレイヤーデータ
	private void recvPlayerDataHost(String args, int i) {
		// Guest side of one seat block. hp and shield are synced by difference, so a lower hp
		// plays the damage path; only block 1, the host's own seat, refreshes the silence timer.
		String[] args2 = args.split("/", -1);
		int index = hashMapIndex.get(Integer.parseInt(args2[0]));
		if (i == 1) {
			playerData[index].time = System.currentTimeMillis();
		}
		int hp = Integer.parseInt(args2[1]);
		if (hp != playerData[index].hp) {
			if (hp < playerData[index].hp) {
				int damage = playerData[index].hp - hp;
				showPlayerDamage(index, damage);
			} else if (hp > playerData[index].hp) {
				int heal = hp - playerData[index].hp;
				showPlayerHeal(index, heal);
			}
		}
		int shield = Integer.parseInt(args2[2]);
		if (shield != playerData[index].shield) {
			setPlayerShield(index, shield);
		}
		int commandNo = Integer.parseInt(args2[3]);
		if (commandNo > playerData[index].commandNo) {
			playerData[index].commandNo = commandNo;
			if (args2.length == 5) {
				recvPlayerCommand(index, args2[4]);
			}
		}
	}

	/**
	 * コマンド（プレイヤー）
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param command
	 *            コマンド
	 */
	private void recvPlayerCommand(int index, String command) {
		// Command types: 1 attack, 2 heal, 3 shield, 4 position, 5 chat message, 6 item, 7 revive
		// result, 8 evade, 9 self-poison; heals, shields and self-poison are applied only by the
		// host, which syncs hp back.
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		switch (type) {
		// アタック
		case 1:
			int combo = Integer.parseInt(args3[1]);
			int comboJob = Integer.parseInt(args3[2]);
			int attack = Integer.parseInt(args3[3]);
			recvPlayerAttack(index, combo, comboJob, attack);
			break;
		// ヒール
		case 2:
			sound.startSe(R.raw.se54, 1.0F);
			if (host) {
				int heal = Integer.parseInt(args3[1]);
				int targetId = Integer.parseInt(args3[2]);
				recvPlayerHeal(index, targetId, heal);
			}
			break;
		// シールド
		case 3:
			sound.startSe(R.raw.se23, 1.0F);
			if (host) {
				int shield = Integer.parseInt(args3[1]);
				int targetId = Integer.parseInt(args3[2]);
				recvPlayerShield(index, targetId, shield);
			}
			break;
		// ポジション
		case 4:
			int position = Integer.parseInt(args3[1]);
			recvPlayerPosition(index, position);
			break;
		// メッセージ
		case 5:
			recvPlayerMessage(index, args3[1]);
			break;
		// アイテム
		case 6:
			int targetId = Integer.parseInt(args3[2]);
			recvPlayerItem(index, targetId, args3[1]);
			break;
		// リレイズ
		case 7:
			int raise = Integer.parseInt(args3[1]);
			if (raise == 0) {
				reraiseFailure(index);
			} else {
				reraiseSuccess(index);
			}
			break;
		// 強制デス
		case 8:
			sendMessage(34, index);
			break;
		// プレイヤーダメージ
		case 9:
			if (host) {
				int damage = Integer.parseInt(args3[1]);
				showPlayerDamage(index, damage);
			}
			break;
		}
	}

	/**
	 * エネミーデータ
	 * 
	 * @param args
	 *            データ
	 */
	private void recvEnemyData(String args) {
		// Boss hp only moves down from a packet, and reaching 0 starts the destroy sequence as on
		// the host.
		String[] args2 = args.split("/", -1);
		int hp = Integer.parseInt(args2[0]);
		if (hp < enemyData[0].hp) {
			enemyData[0].hp = hp;
			if (hp == 0) {
				sendMessageDelayed(10, 600);
			}
		}
		int commandNo = Integer.parseInt(args2[1]);
		if (commandNo > enemyData[0].commandNo) {
			enemyData[0].commandNo = commandNo;
			recvEnemyCommand(args2[2]);
		}
	}

	/**
	 * コマンド（エネミー）
	 * 
	 * @param command
	 *            コマンド
	 */
	private void recvEnemyCommand(String command) {
		// Every enemy command first shows the attack name; the guest then plays the visible part:
		// slide for 1, danger markers for 3, board poison or darkness for 101 and 102.
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		sendMessage(38, type);
		switch (type) {
		// アタック
		case 1:
			sendMessage(19);
			sendMessageDelayed(20, 400);
			break;
		// ダメージポジション
		case 3:
			recvPlayerDamagePosition(args3[1], args3[2]);
			break;
		// 毒
		case 101:
			enemyAttackPoison();
			break;
		// 暗闇
		case 102:
			enemyAttackDarkness();
			break;
		}
	}

	/**
	 * システムデータ
	 * 
	 * @param args
	 *            データ
	 */
	private void recvSystemData(String args) {
		String[] args2 = args.split("/", -1);
		int commandNo = Integer.parseInt(args2[0]);
		if (commandNo > systemData.commandNo) {
			systemData.commandNo = commandNo;
			recvSystemCommand(args2[1]);
		}
	}

	/**
	 * コマンド（システム）
	 * 
	 * @param command
	 *            コマンド
	 */
	private void recvSystemCommand(String command) {
		// 1 deals combo order, 2 records a chained link, 3 a chain success with flags and damage,
		// 4 a failure, 5 the gauge value, 6 a combo-break type.
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		switch (type) {
		// ポジション
		case 1:
			recvPlayerComboIndex(args3[1], args3[2]);
			break;
		// コンボレベル
		case 2:
			int index = hashMapIndex.get(Integer.parseInt(args3[3]));
			playerData[index].comboChain = Integer.parseInt(args3[1]);
			playerData[index].comboJob = Integer.parseInt(args3[2]);
			showTextViewChain();
			break;
		// コンボ成功
		case 3:
			resetComboChain();
			String comboChainText = getComboChainText(args3[1]);
			// The chain damage is shown in the local seat's damage slot after the chain text.
			systemData.attack = Integer.parseInt(args3[2]);
			playerData[0].attack = systemData.attack;
			sendMessage(30, comboChainText);
			sendMessageDelayed(37, 0, 2200);
			break;
		// コンボ失敗
		case 4:
			resetComboChain();
			String comboChainErrorText = resources
					.getString(R.string.combination_failure);
			sendMessage(35, comboChainErrorText);
			break;
		// コンボ下限
		case 5:
			comboBreak = Integer.parseInt(args3[1]);
			progressViewCombo.setProgressVertical(comboBreak);
			break;
		// LEVEL DOWN
		case 6:
			int _type = Integer.parseInt(args3[1]);
			showComboBreak(_type);
			break;
		}
	}

	/**
	 * フィニッシュ
	 * @param args プレイヤーデータ
	 */
	private void recvFinishData(String args) {
		// Finish packets follow the same rising commandNo rule and need all three fields.
		String[] args2 = args.split("/", -1);
		int index = hashMapIndex.get(Integer.parseInt(args2[0]));
		int commandNo = Integer.parseInt(args2[1]);
		if (commandNo > playerData[index].commandNo && args2.length == 3) {
			playerData[index].commandNo = commandNo;
			recvFinishCommand(index, args2[2]);
		}
	}
	
	/**
	 * コマンド処理
	 * @param index プレイヤーインデックス
	 * @param command コマンド
	 */
	private void recvFinishCommand(int index, String command) {
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		switch (type) {
		// メッセージ
		case 5:
			recvPlayerMessage(index, args3[1]);
			break;
		// フィニッシュ
		case 20:
			recvFinishCommand(args3);
			break;
		}
	}
	
	/**
	 * フィニッシュ
	 * @param args3 コマンド
	 */
	private void recvFinishCommand(String[] args3) {
		// Only the first win result is taken and a loss result is ignored. The MVP ids come from
		// the host, and the mvp latch pairs this with the end animation.
		int _finishResult = Integer.parseInt(args3[1]);
		if (!receiveFinish && _finishResult != 2) {
			receiveFinish = true;
			systemData.fiId = args3[2];
			systemData.tdId = args3[3];
			systemData.spId = args3[4];
			systemData.uiId = args3[5];
			if (mvp) {
				sendMessageDelayed(108, 4000);
			} else {
				mvp = true;
			}
		}
	}

	/**
	 * アタック
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param combo
	 *            コンボ数
	 * @param comboJob
	 *            コンボ職業ID
	 * @param attack
	 *            アタック値
	 */
	private void recvPlayerAttack(int index, int combo, int comboJob, int attack) {
		// Shows a peer's attack slide on every device; only the host, for a hit, lowers boss hp,
		// adds to the total and runs the chain with the sent combo and job.
		if (!playerData[index].dead) {
			playerData[index].attack = attack;
			sendMessage(6, index);
			if (host && attack != 0) {
				enemyDamage(index);
				playerData[index].totalDamage += attack;
				playerData[index].combo = combo;
				playerData[index].comboJob = comboJob;
				setComboChain(index);
			}
		}
	}

	/**
	 * ヒール
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param targetId
	 *            ターゲットID
	 * @param heal
	 *            ヒール値
	 */
	private void recvPlayerHeal(int index, int targetId, int heal) {
		// Heal and shield targets travel as user ids; helping another seat counts as support.
		int target = hashMapIndex.get(targetId);
		showPlayerHeal(target, heal);
		if (index != target) {
			playerData[index].support++;
		}
	}

	/**
	 * シールド
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param targetId
	 *            ターゲットID
	 * @param shield
	 *            シールド値
	 */
	private void recvPlayerShield(int index, int targetId, int shield) {
		int target = hashMapIndex.get(targetId);
		setPlayerShield(target, playerData[target].shield + shield);
		if (index != target) {
			playerData[index].support++;
		}
	}

	/**
	 * メッセージ
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param messageId
	 *            メッセージID
	 */
	private void recvPlayerMessage(int index, String messageId) {
		// Chat message ids name strings battle_messageN, shown in the sender's bubble.
		String name = "battle_message" + messageId;
		int resId = getId(name, "string");
		String message = resources.getString(resId);
		sendMessage(12, index, message);
	}

	/**
	 * アイテム
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param targetId
	 *            ターゲットID
	 * @param itemCode
	 *            アイテムコード
	 */
	private void recvPlayerItem(int index, int targetId, String itemCode) {
		int target = hashMapIndex.get(targetId);
		sendMessage(8, index, target, itemCode);
	}//ネットワーク監視

	/**
	 * Moves a seat to its new position and, if it is the current target, moves the green highlight
	 * with it.
	 */
	private void recvPlayerPosition(int index, int position) {
		if (playerData[index].position != position) {
			playerData[index].position = position;
			setLayoutParamsPlayer(index, battleHeight, playerWidth, playerHeight, startTop, enemyWidth);

			sound.startSe(R.raw.se71, 1.0f);

			if (index == target) {
				resetTargetAll();

				int positionNew = playerData[index].position;
				ImageView imageViewNew = (ImageView) findViewById(idTargetPlayer[index][positionNew]);
				imageViewNew.setColorFilter(0xdd00ff99, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the host's combo order: order 0 gets the start effect, 10 hides the number, others
	 * show order + 1.
	 */
	private void recvPlayerComboIndex(String idStr, String ciStr) {
		String[] ids = idStr.split(",", -1);
		String[] cis = ciStr.split(",", -1);

		for (int i = 0; i < 4; i++) {
			int index = hashMapIndex.get(Integer.parseInt(ids[i]));
			int comboIndex = Integer.parseInt(cis[i]);
			playerData[index].comboIndex = comboIndex;

			if (comboIndex == 0) {
				sendMessage(26, index, R.drawable.effect_cc_char1_4);//コンボ開始
			}
			else {
				removeImage(idEffectPlayer[index]);
			}

			((TextView) findViewById(idIndex[index])).setTextColor(Color.WHITE);

			if (comboIndex == 10) {
				((TextView) findViewById(idIndex[index])).setText("");
			}
			else {
				((TextView) findViewById(idIndex[index])).setText(String.valueOf(playerData[index].comboIndex + 1));
			}
		}
	}

	/**
	 * Guest half of the position attack: shows the same danger markers and the damage-all effect
	 * 1.5 s later; hp changes arrive in host packets.
	 */
	@SuppressLint("NewApi")
	private void recvPlayerDamagePosition(String idStr, String poStr) {
		sendMessageDelayed(7, 1500);

		String[] ids = idStr.split(",", -1);
		String[] pos = poStr.split(",", -1);

		for (int i = 0; i < 4; i++) {
			int index = hashMapIndex.get(Integer.parseInt(ids[i]));
			int position = Integer.parseInt(pos[i]);

			ImageView imageView = (ImageView) findViewById(idTargetPlayer[index][position]);

			imageView.setImageResource(R.drawable.pzb_danger);
			imageView.setColorFilter(null);
			imageView.startAnimation(animationTarget[index][position]);
		}
	}

	/**
	 * Drops a peer. Before the start it is laid down and removed from the alive list; afterwards
	 * its revive is cancelled and it takes damage equal to its hp, so the normal death path runs.
	 * A guest then recomputes the host, since the dropped peer may have been it.
	 */
	private void connectError(int index) {
		playerData[index].connect = 0;
		playerData[index].receiveFinish = true;

		if (!receiveStart) {
			playerData[index].dead = true;
			playerData[index].hp = 0;
			progressViewPlayer[index].setProgress(playerData[index].hp);
			showPlayerDead(index);
			removeIndex(index);
		}
		else {
			playerData[index].reraise = 0;//蘇生なし

			setUseItemVisible(index, 5, false);//蘇生アイテムを使用できないようにする

			int damage = playerData[index].hp;
			showPlayerDamage(index, damage);
		}

		showPlayerError(index);

		if (!host) {
			setHostId();
		}
	}

	/**
	 * Skips the dialog when there is no gold or experience to show.
	 */
	public void showDialogResult() {
		if (gold == 0 && exp == 0) {
			showMessageView(true);
		}
		else {
			Util.log("showDialogResult");

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setMessage(resources.getString(R.string.gold_exp_result_message, gold, exp));

			dialog.setCancelable(false);

			dialog.setPositiveButton(resources.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showMessageView(true);
						}
					});

			dialog.show();
		}
	}

	/**
	 * A tap outside closes whichever panel is open, the item bar first.
	 */
	public void onClickHiddenItemView(View v) {
		if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
			showItemView(false);
		}
		else if (frameLayoutBattleMessage.getVisibility() == View.VISIBLE) {
			showMessageView(false);
		}
	}

	/**
	 * The item bar opens only during play for a live local seat.
	 */
	public void onClickShowItemView(View v) {
		if (start && !finish && !playerData[0].dead) {
			sound.startSe(R.raw.se11, 0.3f);//ボタン音
			showItemView(frameLayoutBattleItem.getVisibility() != View.VISIBLE);
		}
	}

	/**
	 * Opening either panel closes the other, so at most one slides in at a time.
	 */
	private void showItemView(boolean show) {
		if (show) {
			showMessageView(false);
			frameLayoutBattleItem.startAnimation(translateItemViewIn);
		}
		else if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
			frameLayoutBattleItem.startAnimation(translateItemViewOut);
		}

	}

	public void onClickShowMessageView(View v) {
		sound.startSe(R.raw.se11, 0.3f);//ボタン音
		showMessageView(frameLayoutBattleMessage.getVisibility() != View.VISIBLE);
	}

	/**
	 * Closing only animates a panel that is currently visible.
	 */
	private void showMessageView(boolean show) {
		if (show) {
			showItemView(false);
			frameLayoutBattleMessage.startAnimation(translateMessageViewIn);
		}
		else if (frameLayoutBattleMessage.getVisibility() == View.VISIBLE) {
			frameLayoutBattleMessage.startAnimation(translateMessageViewOut);
		}
	}

	/**
	 * imageViewBattleMessageType ボタン押下
	 */
	public void onClickChangeMessageType(View v) {
		//タブ切り替え
		ImageView imageViewBattleMessageType1 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType1);
		ImageView imageViewBattleMessageType2 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType2);
		ImageView imageViewBattleMessageType3 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType3);
		ImageView imageViewBattleMessageType4 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType4);
		ImageView imageViewBattleMessageType5 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType5);
		ImageView imageViewBattleMessageType6 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType6);

		imageViewBattleMessageType1.setImageResource(R.drawable.bmc1_d);
		imageViewBattleMessageType2.setImageResource(R.drawable.bmc2_d);
		imageViewBattleMessageType3.setImageResource(R.drawable.bmc3_d);
		imageViewBattleMessageType4.setImageResource(R.drawable.bmc4_d);
		imageViewBattleMessageType5.setImageResource(R.drawable.bmc5_d);
		imageViewBattleMessageType6.setImageResource(R.drawable.bmc6_d);

		findViewById(R.id.tableLayoutBattleMessage1).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage2).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage3).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage4).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage5).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage6).setVisibility(View.GONE);

		switch (v.getId()) {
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

			case R.id.imageViewBattleMessageType5:
				imageViewBattleMessageType5.setImageResource(R.drawable.bmc5_e);
				findViewById(R.id.tableLayoutBattleMessage5).setVisibility(View.VISIBLE);
				break;

			case R.id.imageViewBattleMessageType6:
				imageViewBattleMessageType6.setImageResource(R.drawable.bmc6_e);
				findViewById(R.id.tableLayoutBattleMessage6).setVisibility(View.VISIBLE);
				break;

			default:
				return;
		}

		((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0, 0);//スクロール

	}

	/**
	 * textViewBattleMessage ボタン押下
	 */
	public void onClickSendBattleMessage(View v) {
		// The tapped view's resource name ends in the message id: textViewBattleMessage12 sends
		// "5=12" and shows string battle_message12 locally.
		String messageId = Util.getClipString(resources.getResourceEntryName(v.getId()), "textViewBattleMessage(.+)");

		playerData[0].command = "5=" + messageId;
		playerData[0].commandNo++;

		//ID取得
		String name = "battle_message" + messageId;
		int resId = getId(name, "string");
		String message = resources.getString(resId);

		showMessageView(false);
		sendMessage(12, 0, message);
	}

	private void showBattleMessage(int index, String message) {
		sound.startSe(R.raw.se21, 1.0f);

		TextView textView = ((TextView) findViewById(idTextMessage[index]));

		textView.setText(message);
		textView.setVisibility(TextView.VISIBLE);

		textView.startAnimation(alphaOutMessagePlayer[index]);
	}

	//ネットワーク状態イベント登録
	private void setNetworkEvent() {
		// Records the current network type and registers for connectivity broadcasts; context must
		// already be set.
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		networkStatus = getConnectedState(ni);

		connectivityActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm =
						(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();

				boolean z = (ni != null && ni.isConnected());
				NetworkStatus networkStatus = getConnectedState(ni);

				onConnectedChanged(z, networkStatus);
			}
		};

		registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

	//ネットワーク状態変化
	private void onConnectedChanged(boolean connected, NetworkStatus networkStatus) {
		// Only a switch to a different connected type counts; losing the network is ignored here.
		// In networked play the first such switch ends the game as a loss, and the loss is
		// reported when connected.
		if (!networkStatus.equals(this.networkStatus)) {
			//networkStatus.OFF（接続断）のときは何もしない
			//接続先が変わったときは接続を切断する
			if (!networkStatus.equals(NetworkStatus.OFF) && !cpu) {
				if (disconnect == 0) {
					disconnect();
				}

				if (connected) {
					sendResult(2, 0);
				}
			}
		}
	}

	/**
	 * Marks the disconnect, clears the loading screen if it is still up, and shows the loss.
	 */
	private void disconnect() {
		//切断
		Util.log("disconnect()");

		disconnect = 1;

		//ローディング停止
		if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
			loading.stop();
			findViewById(R.id.linearLayoutLoading).setVisibility(View.INVISIBLE);
		}

		//ポップアップ表示
		showGameOver(2);
	}

	/**
	 * Mobile links report LTE by subtype, else MOBILE; WiMAX and Wi-Fi map directly; any other
	 * connected type stays OFF.
	 */
	private NetworkStatus getConnectedState(NetworkInfo info) {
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
							break;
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

	//---------------------------- アイテム ----------------------------------//

	public void onClickUseItem(View v) {
		// itemLock blocks further item taps until the server reply, a refusal, or the 2 s timeout
		// from message 303.
		if (!finish && !itemLock && !playerData[0].dead) {
			itemLock = true;
			int index = 0;

			switch (v.getId()) {
				case R.id.imageViewItem1:
					index = 0;
					break;
				case R.id.imageViewItem2:
					index = 1;
					break;
				case R.id.imageViewItem3:
					index = 2;
					break;
				case R.id.imageViewItem4:
					index = 3;
					break;
				case R.id.imageViewItem5:
					index = 4;
					break;
			}

			sendMessage(300, index);

		}
	}

	/**
	 * Checks the item against the current target; a refusal warns and unlocks. Otherwise the slot
	 * is remembered for recvDataItem and the server is asked to confirm the use.
	 */
	public void sendDataItem(int index) {
		boolean canUse = canUseItem(target, itemIds[index]);//使用可能かどうか

		if (!canUse) {
			sound.startSe(R.raw.se10, 1.0f);//警告音
			itemLock = false;
		}
		else {
			itemIndex = index;
			//アイテム使用通知
			puzzleItem.sendDataUseItem(playerData[0].id, itemCodes[index]);

			sendMessageDelayed(303, 2000);//アイテム使用のタイムアウト
		}
	}

	/**
	 * Single heals need a hurt live target, party heals any hurt live seat, feathers a connected
	 * seat without a revive buff, buffs a live seat lacking them, and boss ailments only when that
	 * ailment is off. Items 11, 12, 19 and 20 always pass; unknown ids fail.
	 */
	private boolean canUseItem(int target, int itemId) {
		boolean canUse = false;

		switch (itemId) {
			case 1:
			case 2:
				if (itemId == 1) {
					//対象にHP回復を適用できる状態か
					if (!playerData[target].dead && playerData[target].hp != playerData[target].hpMax) {
						return true;
					}

					return false;
				}

				//全員にHP回復を適用できる状態か
				for (int i = 0; i < 4; i++) {
					if (!playerData[i].dead && playerData[i].hp != playerData[i].hpMax) {
						canUse = true;
						break;
					}
				}

				return canUse;
			case 3:
			case 4:
				//全員にHP回復を適用できる状態か
				for (int i = 0; i < 4; i++) {
					if (!playerData[i].dead && playerData[i].hp != playerData[i].hpMax) {
						canUse = true;
						break;
					}
				}

				return canUse;
			case 5:
				//対象に蘇生を適用できる状態か
				if (playerData[target].connect != 0 && playerData[target].reraise == 0) {
					return true;
				}

				return false;
			case 6:
				//全員に蘇生を適用できる状態か
				for (int i = 0; i < 4; i++) {
					if (playerData[i].connect != 0 && (playerData[i].dead || playerData[i].reraise == 0)) {
						canUse = true;
					}
				}

				return canUse;
			case 7:
				//対象に物理攻撃アップを適用できる状態か
				if (!playerData[target].dead && playerData[target].damageUp == 0) {
					return true;
				}

				return false;
			case 8:
				//全員に物理攻撃アップを適用できる状態か
				for (int i = 0; i < 4; i++) {
					if (!playerData[i].dead && playerData[i].damageUp == 0) {
						canUse = true;
					}
				}

				return canUse;
			case 9:
			case 10:
				//対象にコンボ＋を適用できる状態か
				if (!playerData[target].dead && playerData[target].comboPlus == 0) {
					return true;
				}

				return false;
			case 11:
			case 12:
			case 19:
			case 20:
				return true;
			case 13:
			case 14:
				if (enemyData[0].poison != 0) {
					return false;
				}

				return true;
			case 15:
			case 16:
				if (enemyData[0].darkness != 0) {
					return false;
				}

				return true;
			case 17:
			case 18:
				if (enemyData[0].damageDown != 0) {
					return false;
				}

				return true;
		}

		return false;
	}

	public void recvDataItem(String data) {
		// Only a reply starting ":ok," consumes the item; any other reply leaves itemLock to the 2
		// s timeout.
		if (data.startsWith(":ok,")) {
			useItem(itemIndex);
		}
	}

	/**
	 * Consumes the slot: sends "6=code=targetUserId" to peers, blacks the button and applies the
	 * item locally with seat 0 as user.
	 */
	private void useItem(int index) {
		int itemId = itemIds[index];
		String itemCode = itemCodes[index];

		playerData[0].command = "6=" + itemCode + "=" + playerData[target].id;
		playerData[0].commandNo++;

		//アイテム欄非表示
		String name = "imageViewItem" + (index + 1);
		int viewIdItem = getId(name, "id");
		((ImageView) findViewById(viewIdItem)).setImageResource(R.drawable.battle_item_black);//ブラック

		itemIds[index] = 0;//アイテム消費状態

		useItem(0, target, itemId);

		itemLock = false;
	}

    /**
	 * 使用アイテムの種類によって処理を分岐する
	 * @param index
	 */
	private void useItem(int index, int target, int itemId) {
		// Even ids are the stronger or party-wide versions: they add 10 to the used-item count and
		// play the item background, odd ids add 1. Timed buffs and ailments last 40 s.
		int useItem = (itemId % 2 == 0) ? 10 : 1;
		playerData[index].useItem += useItem;
        int createEffectRes = 0;
        int delayTime = 40 * 1000; // 40秒後
        int seRes = 0;
        int effectImage = R.id.imageViewEffectItemPlayer;

        switch (itemId) {
			case 1: // かいふくのくすり
			case 2: // やくそう
				createEffectRes = R.xml.effect_heal;
				seRes = R.raw.se54;
				break;

			case 3: // どくけし
			case 4: // にがよもぎ
                createEffectRes = R.xml.effect_cure;
				seRes = R.raw.se54;
				darknessPlayerBreak();
                if(surfaceView.getPoison() > 0) {
                    surfaceView.changeDropsPoisonBreak();
                    surfaceView.drawCanvas();
                }
				break;

			case 5: // ひとのはね
				if(!playerData[target].dead) {
					playerData[target].reraise = 1;
					setUseItemVisible(target, itemId, true);
				}
                createEffectRes = R.xml.effect_resurrect1;
                seRes = R.raw.se47;
				break;
			case 6: // てんよくのはね
				for(int i = 0; i < 4; i ++) {
					if(playerData[i].connect != 0
							&& playerData[i].reraise == 0
							&& !playerData[i].dead) {
						playerData[i].reraise = 2;
						setUseItemVisible(i, itemId, true);
					}
				}
                createEffectRes = R.xml.effect_resurrect2;
                seRes = R.raw.se47;
				break;

			case 7: // たいりょくのかけら
				playerData[target].damageUp = 1;
				createEffectRes = R.xml.effect_damage_plus;
				seRes = R.raw.se29;
				break;
            case 9: // しれんのかけら
            case 10: // おうぎのかけら
                playerData[target].comboPlus = (itemId == 9) ? 1 : 3;
                if(target == 0) { // プレイヤーのみ
                    surfaceView.setComboPlus(playerData[target].comboPlus);
                }
                createEffectRes = R.xml.effect_combo_plus;
                seRes = R.raw.se29;
                break;
			case 8: // いのりのおはらい
				for(int i = 0; i < 4; i ++) {
					if(!playerData[i].dead
							&& playerData[i].damageUp == 0) {
						playerData[i].damageUp = 2;
						setUseItemVisible(i, itemId, true);
					}
				}
                createEffectRes = R.xml.effect_damage_plus;
                seRes = R.raw.se29;
				break;

            // Only the user's own device changes its board; the effect is drawn on the user seat.
            case 11:
            case 12:
                // ドロップ全体を変化させる
                if(index == 0) {
                    surfaceView.changeDropsAll();
                    surfaceView.drawCanvas();
                }
                effectImage = R.id.imageViewEffectItemPlayerCenter;
                createEffectRes = R.xml.effect_change;
                seRes = R.raw.se31;
                target = index;
                break;

			// Fixed damage of 15% or 40% of the boss's max hp: 900 or 2400 of 6000.
			case 19: // ライトニング
			case 20: // サンダーウェーブ
			    float point = (itemId == 19) ? 0.15f : 0.40f; // HPに対する固定ダメージ
				playerData[index].attack = (int)(enemyData[0].hpMax * point);
                if(host) {
				    enemyDamage(index);
                }
				showEnemyDamage(index);
                effectImage = R.id.imageViewEffectItemEnemy;
                if(itemId == 19) {
                    createEffectRes = R.xml.effect_thunder1;
                } else {
                    createEffectRes = R.xml.effect_thunder2;
                }
                seRes = R.raw.se109;
				break;

            case 13: // どくのほたる
            case 14: // どくのほたるHONKI
                enemyData[0].poison = (itemId == 13) ? 1 : 2;
                effectImage = R.id.imageViewEffectItemEnemy;
                createEffectRes = R.xml.effect_poison;
                seRes = R.raw.se25;
                break;

            case 15: // ねむくなるはな
            case 16: // ねむくなるはなHONKI
                enemyData[0].darkness = (itemId == 15) ? 1 : 2;
                effectImage = R.id.imageViewEffectItemEnemy;
                createEffectRes = R.xml.effect_sleep;
                seRes = R.raw.se25;
                break;

            case 17: // おそくなるぼうし
            case 18: // おそくなるぼうしHONKI
                enemyData[0].damageDown = (itemId == 17) ? 1 : 2;
                effectImage = R.id.imageViewEffectItemEnemy;
                createEffectRes = R.xml.effect_slow;
                seRes = R.raw.se25;
                break;

            default:
                break;
		}

		// Timed items show their icon, with boss ailments on row 0. Expiry through message 302 is
		// scheduled for every odd id and for 14.
		switch (itemId) {
            case 9: // しれんのかけら
            case 10: // おうぎのかけら
			case 7: // たいりょくのかけら
			case 13: // どくのほたる
            case 14: // どくのほたるHONKI
            case 15: // ねむくなるはな
            case 16: // ねむくなるはなHONKI
            case 17: // おそくなるぼうし
            case 18: // おそくなるぼうしHONKI
                target = (itemId < 13) ? target : 0;
				setUseItemVisible(target, itemId, true);

                // 効果終了のメッセージ送信
                if(itemId == 14 || itemId % 2 != 0) {
				    sendMessageDelayed(302, target, itemId, delayTime);
                }
				break;
            default:
                break;
		}

        showAnimationEffect(effectImage, createEffectRes);
        if(itemId % 2 == 0) {
			showAnimationItem();
        }

        // 効果音再生・メッセージ表示
        sound.startSe(seRes, 1.0f);
        showItemMessage(index, itemId);

		// The host alone rolls revivals and applies heals, which reach guests as hp in its
		// packets.
		if(host) {
			useItemHost(target, itemId);
		}
	}

    /**
     * HP回復 サブ
     * @param index_
     * @param m
     */
    private void playerHealItem(int index_, float m) {
        int heal = (int)(playerData[index_].hpMax * m);
        showPlayerHeal(index_, heal);
    }

    /**
     * 使用アイテムの効果をホストが処理する
     * @param index
     * @param itemId
     */
    private void useItemHost(int index, int itemId) {
        // 1 heals the target by half its max hp; 2, 3 and 4 fully heal every live seat; 5 revives
        // a dead target with a 50% heal half the time; 6 revives every connected dead seat at full
        // hp. Outcomes are sent as revive commands 100 ms later.
        switch (itemId) {
            case 1: // かいふくのくすり
                playerHealItem(index, 0.5f);
                break;
            case 2: // やくそう
                for(int index2 = 0; index2 < 4; index2 ++) {
                    playerHealItem(index2, 1.0f);
                }
                break;
            case 3: // どくけし
            case 4: // にがよもぎ
                for(int index2 = 0; index2 < 4; index2 ++) {
                    playerHealItem(index2, 1.0f);
                }
                break;
            case 5: // ひとのはね
                if(playerData[index].dead) {
                    // 1/2の確率で蘇生する
                    int result = (int)(Math.random() * 2);

                    if(result == 0) {
                        reraiseFailure(index);
                    } else {
                        reraiseSuccess(index);
                        playerHealItem(index, 0.5f);
                    }
                    sendMessageDelayed(304, index, result, 100);
                }
                break;
            case 6: // てんよくのはね
                for (int index2 = 0; index2 < 4; index2++) {
                    if (playerData[index2].connect != 0
                            && playerData[index2].dead
                            ) {
                        reraiseSuccess(index2);
                        playerHealItem(index2, 1.0f);
                        sendMessageDelayed(304, index2, 1, 100);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts a revive outcome on the revived seat's command channel.
     */
    private void useItemRaise(int index, int result) {
        playerData[index].command = "7=" + result;
        playerData[index].commandNo ++;
    }

    /**
     * アイテムの効果終了
     * @param index
     * @param itemId
     */
    private void useItemBreak(int index, int itemId) {
        // Ends a timed effect and hides its icon; useItem schedules boss ailments with index 0,
        // the boss's slot in enemyData.
        switch (itemId) {
            case 7: // たいりょくのかけら
            case 8: // いのりのおはらい
                playerData[index].damageUp = 0;
                break;

            case 9: // しれんのかけら
            case 10: // おうぎのかけら
                playerData[index].comboPlus = 0;
                if(index == 0) { // プレイヤーのみ
                    surfaceView.setComboPlus(0);
                }
                break;

            case 13: // どくのほたる
            case 14: // どくのほたるHONKI
                enemyData[index].poison = 0;
                break;

            case 15: // ねむくなるはな
            case 16: // ねむくなるはなHONKI
                enemyData[index].darkness = 0;
                break;

            case 17: // おそくなるぼうし
            case 18: // おそくなるぼうしHONKI
                enemyData[index].damageDown = 0;
                break;

            default:
                break;
        }
        setUseItemVisible(index, itemId, false);
    }

    /**
     * 状態を表すアイコンの表示・非表示
     * @param index
     * @param itemId
     * @param visible
     */
    private void setUseItemVisible(int index, int itemId, boolean visible) {
        // State icons are found by name: ids up to 10 are player buffs, higher ones boss ailments;
        // num picks the icon column and odd or even the level. Item 16 on index 0 uses
        // imageViewStateEnemy0_1 with icon_dark2.
        String str1 = "";
        String str2 = "";
        int num = 0;

        if(itemId <= 10) { // プレイヤー
            str1 = "imageViewStatePlayer";
        } else { // 敵
            str1 = "imageViewStateEnemy";
        }
        switch (itemId) {
            case 5:
            case 6:
                num = 0;
                str2 = "rev";
                break;
            case 9:
            case 10:
                num = 1;
                str2 = "up";
                break;
            case 7:
            case 8:
                num = 2;
                str2 = "kyuso";
                break;

            case 13: // 毒
            case 14: // 毒本気
                num = 0;
                str2 = "poison";
                break;
            case 15: // 睡眠
            case 16: // 睡眠本気
                num = 1;
                str2 = "dark";
                break;
            case 17: // 鈍足
            case 18: // 鈍足本気
                num = 2;
                str2 = "down";
                break;
            default:
                break;
        }
        // 画像表示・非表示
        int resImageState = getId(str1 + index + "_" + num, "id");
        int visibleFlg = (visible) ? View.VISIBLE : View.GONE;
        str2 += ((itemId % 2 == 0) ? 2 : 1);
        ImageView imageState = (ImageView) findViewById(resImageState);
        imageState.setImageResource(getId("icon_" + str2, "drawable"));
        imageState.setVisibility(visibleFlg);
    }

	// ---------------------------------------------------------

	/**
	 * シンプルなメッセージ送信
	 * @param msgType
	 */
	private void sendMessage(int msgType) {
		// Each variant posts a RunnableProcess wrapping a Message, so process runs on the main
		// thread in posting order; the Message only carries what, arg1, arg2 and obj.
		handler.post(new RunnableProcess(handler.obtainMessage(msgType)));
	}

	/**
	 * ログを渡したい場合
	 * @param msgType
	 * @param obj
	 */
    private void sendMessage(int msgType, Object obj) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, obj)));
    }

	/**
	 * 数値を渡したい場合
	 * @param msgType
	 * @param qty
	 */
	private void sendMessage(int msgType, int qty) {
		handler.post(new RunnableProcess(handler.obtainMessage(msgType, qty, 0)));
	}

	/**
	 * 数値を2つ渡したい場合
	 * @param msgType
	 * @param arg1
	 * @param arg2
	 */
    private void sendMessage(int msgType, int arg1, int arg2) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, arg1, arg2)));
    }

    /**
     * 数値・ログを渡したい場合
     * @param msgType
     * @param qty
     * @param obj
     */
    private void sendMessage(int msgType, int qty, Object obj) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, qty, 0, obj)));
    }

    /**
     * 数値2つ・ログを渡したい場合
     * @param msgType
     * @param arg1
     * @param arg2
     * @param obj
     */
    private void sendMessage(int msgType, int arg1, int arg2, Object obj) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, arg1, arg2, obj)));
    }

	/**
	 * シンプルなメッセージ送信
	 * @param msgType
	 */
	private void sendMessageDelayed(int msgType, int delayMillis) {
		// Delayed variants post the same wrapper after delayMillis; process checks sound first so
		// any that run after teardown do nothing.
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(msgType)), delayMillis);
	}

	/**
	 * 数値を渡したい場合
	 * @param msgType
	 * @param qty
	 */
	private void sendMessageDelayed(int msgType, int qty, int delayMillis) {
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(msgType, qty, 0)), delayMillis);
	}

	/**
	 * 数値を2つ渡したい場合
	 * @param msgType
	 * @param arg1
	 * @param arg2
	 */
    private void sendMessageDelayed(int msgType, int arg1, int arg2, int delayMillis) {
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(msgType, arg1, arg2)), delayMillis);
	}

	/**
	 * Runnableオブジェクトを取得し、その中でprocessを呼び出す
	 */
	private class RunnableProcess implements Runnable {
		private Message msg;

		RunnableProcess(Message _msg) {
			msg = _msg;
		}

		public void run() {
			process(msg);
		}
	}

	/**
	 * Main-thread dispatcher for every message code: the 100s are game phases, the 300s the item
	 * flow, the rest combat steps and effects. After onDestroy sound is null and everything is
	 * dropped.
	 */
	public void process(Message msg) {
		if(sound == null) {
			return;
		}
		switch (msg.what) {
		// ゲーム開始・終了
		case 100:
			startTimer();
			break;
		case 101:
			gameStart();
			break;
		case 102: // 初期画面表示
			showGameStartReady();
			break;
		case 103: // ゲーム開始
			showGameStartGo();
			break;
		case 105: // ゲームオーバー
			showGameOver(2);
			break;
		case 106: // 通信切断 (checkConnect: no data from the player for 30 s)
			connectError(msg.arg1);
			break;

		case 108: // リザルト
			showDialogMvp();
			break;

		// Raw datagram text from ReceiveLoop.
		case 1: // UDPでデータを受信したときの処理
			recvData(msg.obj.toString());
			break;

        // 敵関連
        case 37:
            showEnemyDamage(msg.arg1);
            break;

        // プレイヤー関連
		case 41:
		    recvPlayerPosition(msg.arg1, msg.arg2);
            break;

		// Starts a seat's attack slide; its listeners chain the rest of the attack.
		case 6: // 画像をずらす
			findViewById(idLayoutPlayer[msg.arg1])
					.startAnimation(translateStartPlayer[msg.arg1]);
			break;

		case 20: // 画像をずらす
			findViewById(idLayoutEnemy[0])
					.startAnimation(translateEndEnemy[0]);
			break;

		case 19: // 画像をずらす
			findViewById(idLayoutEnemy[0])
					.startAnimation(translateStartEnemy[0]);
			break;

		case 2: // アドバイス表示
			changeAdvice(msg.arg1);
			break;

		case 13: // プレイヤーの死亡
			showPlayerDead(msg.arg1);
			break;

		// アニメーション関係
		case 25: // ドロップの透明度を変える
			drawCanvasAlpha(msg.arg1);
			break;
        case 26:
            ((ImageView) findViewById(idEffectPlayer[msg.arg1])).setImageResource(msg.arg2);
            break;
        case 27:
            hiddenAnimationEffect(msg.arg1);
            break;

        case 29: // CB消去
            hiddenAnimationComboBreak();
            break;
		case 33: // コンボブレイク表示
			showComboBreak();
			break;
		case 32: // コンボブレイク削除
			hiddenComboBreak();
			break;
        case 30:
            showAnimationComboChain(msg.obj.toString());
            break;
		case 31: // エフェクト表示
			showAnimationEffect(msg.arg1, msg.arg2);
			break;
        case 28: // CC消去
            hiddenAnimationComboChain();
            break;

		case 39: // 全体化アイテム画像表示
			showAnimationItem();
			break;
		case 40: // 全体化アイテム画像削除
			hiddenAnimationItem();
			break;

		case 34:
			showPlayerFend(msg.arg1, R.string.player_fend2);
			findViewById(idLayoutPlayer[msg.arg1])
					.startAnimation(animationFendPlayer[msg.arg1]);
			break;

		case 38: // 敵攻撃表示
			showTextEnemyAttack(msg.arg1);
			break;
		case 7:
			showAnimationDamageAll();
			break;

		// プレイヤーダメージ処理に必要な受信処理
		case 5:
			getPlayerDamageHost(msg.arg1, msg.arg2);
			break;
		case 11:
			getPlayerDamagePosition();
			break;
		case 21:
			getPlayerDamagePosition(msg.arg1, msg.arg2);
			break;
		case 9:
			playerDamageEnd();
			break;
		// UDP送信系
		case 300:
			sendDataItem(msg.arg1);
			break;

		// アイテム関係
		case 35:
			showTextViewChain((String) msg.obj);
			break;
		case 8:
		    // A peer's item, applied with the peer as user and the item id decoded from its code.
		    useItem(msg.arg1, msg.arg2, puzzleItem.itemCodeToId(msg.obj.toString()));
		    break;
		case 304:
			useItemRaise(msg.arg1, msg.arg2);
			break;
		case 302:
			useItemBreak(msg.arg1, msg.arg2);
			break;
		case 303:
			// Item timeout: unlocks even without a server reply.
			itemLock = false;
			break;

		// 個別アイテム関係
        case 36:
            removeImage(idEffectPlayer[msg.arg1]);
            ((TextView) findViewById(idIndex[msg.arg1])).setTextColor(msg.arg2);
            break;

        case 3:
            darknessPlayerBreak();
            break;

		case 12:
			showBattleMessage(msg.arg1, msg.obj.toString());
			break;

		case 10:
			enemyDestroy();
			break;
        case 14:
            setComboIndex();
            break;

		default:
			break;
		}
	}

	/**
	 * ゲームループを行う。
	 */
	private static class TimerHandler extends Handler {
		/**
		 * Static with a weak reference, so the looping delayed message does not keep the activity
		 * reachable.
		 */
		private WeakReference<PuzzleBossActivity> reference;

		private TimerHandler(PuzzleBossActivity reference_) {
			reference = new WeakReference<PuzzleBossActivity>(reference_);
		}

		/**
		 * One tick every 50 ms: count down and wrap, host actions, then the 10, 20 and 30 tick
		 * schedules for idle art, silence checks and poison, none after finish. Unless in cpu mode
		 * one packet follows, chosen by phase: handshake, finish, host or guest. It reschedules
		 * itself until stopTimer.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				PuzzleBossActivity context = reference.get();
				if (context != null) {
					context.timeCounter--;
					if (context.timeCounter == 0) {
						context.timeCounter = context.timeCounterMax;
					}
					if (!context.finish) {
						if (context.host && context.start) {
							// 敵ループ制御
							context.hostAction();
						}

						// Ready処理中画像切替
						if (context.ready && context.timeCounter % 10 == 0) {
							context.loopImage();
						}
						if (context.start && context.timeCounter % 20 == 0) {
							context.checkConnect();
						}

						// 状態異常処理
						if(context.enemyData[0].poison != 0) {
                            if(context.timeCounter % 30 == 0) {
                                context.showEnemyPoison();
                            }
                        }
					}
					if (!context.cpu) {
						// データ送信処理
						if (!context.start) {
							context.sendDataReady();
						} else if (context.finish) {
							context.sendDataUdp(context.getSendDataFinish());
						} else if (context.host) {
							context.sendDataUdp(context.getSendDataHost());
						} else {
							context.sendDataUdp(context.getSendDataGuest());
						}
					}

					// 50ミリ秒後に再度処理を行う
					sendMessageDelayed(obtainMessage(), 50L);
				}
			}
		}
	}

    /**
     * Downloads stats for seat playerIndex. Success sets its art and damage limits and moves on; a
     * nonzero result leaves the cursor, so the same seat is requested again. Reaching a CPU seat
     * jumps the cursor to 4, so later seats are not loaded. At 4, loadJsonPost starts the game.
     */
    class loadJsonAsync extends AsyncTask<String, Object, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            return playerData[playerIndex].loadJson(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onDestroy nulls puzzleItem, so a null here marks a torn-down activity.
            if (puzzleItem == null) return;
            if(result == 0) {
                setPlayerImage(playerIndex, playerData[playerIndex].charId);
                playerData[playerIndex].setDamageLimit(gameSetting);
                showStartLog();
                playerIndex ++;
            }
            if(playerIndex < 4) {
                if(playerData[playerIndex].cpu) {
                    for(int i = playerIndex; i < 4; i ++) {
                        playerIndex ++;
                    }
                }
            }
            if(playerIndex == 4) {
                loadJsonPost();
            } else {
                loadJson(statusUrl + playerData[playerIndex].id);
            }
        }
    }
}
