package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface{

    private Context context;
    private Resources resources;
    private SoundLite sound;
	private PuzzleSurfaceView surfaceView;
	private PuzzleItem puzzleItem;
	private PuzzleBossResult puzzleResult;
    private AnimationDrawable loading;
	private TextView textViewHpEnemy0;
	private LinearLayout linearLayoutEffect;
	private CustomProgressView progressViewCombo;
	private FrameLayout frameLayoutBattleMessage;
	private FrameLayout frameLayoutBattleItem;
	private AnimationSet animationChain;

	private AlphaAnimation alphaIn1;
	private AlphaAnimation alphaIn2;
	private AlphaAnimation alphaIn3;
	private AlphaAnimation alphaOut2;
	private AlphaAnimation alphaOut3;
	private AlphaAnimation alphaOut5;
	private AlphaAnimation alphaOut7;
	private AlphaAnimation alphaOut8;
	private AlphaAnimation alphaFlash;

	private Handler handler;
	private TimerHandler timerHandler;
	private boolean tablet;
	private boolean start;
	private boolean receiveLoop;
	private boolean mvp;
	private boolean loadImageBg;
	private int plusJob;
	private int minusJob;
	private DatagramSocket socket;
	
	private int gameSetting;
	private int winPoint;
	private int winPointEnable;

	private PuzzleBossPlayerData playerData[]=new PuzzleBossPlayerData[4];
	private PuzzleBossEnemyData enemyData[]=new PuzzleBossEnemyData[1];

	private SparseIntArray hashMapIndex;
	private ArrayList<Integer>indexes;
	private CustomProgressView[] progressViewPlayer=new CustomProgressView[4];
	private CustomProgressView[] progressViewEnemy=new CustomProgressView[1];

	private int comboBreakMax;
	private String statusUrl;
	private Class<?> className;

	// CPU
	private boolean cpu;
	private boolean host;
	
	// ゲーム開始
	private boolean receiveStart;
	private boolean receiveFinish;
	private boolean receiveConnect;
	
	private int[] idLayoutEnemy;
	private int[] idImageEnemy;
	private int[] idLayoutPlayer;
	private int[] idImagePlayer;
	private int[] idImageShield;
	private int[] idEffectPlayer;
	private int[] idTextMessage;
	private int[] idHp;
	private int[] idName;
	private int[] idIndex;
	private int[] idImageComboChain;
	private int[] idTextComboChain;
	private int[][] idTargetPlayer;
	
	private int battleHeight;

	private int playerWidth;
	private int playerHeight;
	private int startTop;
	private int enemyWidth;
	
	private TranslateAnimation translateMessageViewIn;
	private TranslateAnimation translateMessageViewOut;
	private TranslateAnimation translateItemViewIn;
	private TranslateAnimation translateItemViewOut;
	private StringBuilder sb;
	private StringBuilder sbc;
	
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
        
    	// Only the first entry of each boss array is used, so exactly one boss is supported. A
    	// missing extra leaves the array null and this line throws.
    	int bossHp=enemyHp[0];
    	String bossImg=enemyImg[0];
    	String bossName=enemyName[0];
        String bossStatus=enemyStatus[0];
        String bossPattern=enemyPattern[0];

        // The literal text "null" counts as absent, like an empty string. Either one falls back to
        // the three-step pattern "1,2,3".
        if(bossPattern.equals("null")||bossPattern.equals("")){
        	bossPattern="1,2,3";
        }

        // A limit of -1 keeps trailing empty fields, so "1,2," yields a third empty entry that
        // Integer.parseInt rejects further down.
        String[] pattern=bossPattern.split(",", -1);
        
        int configLang=intent.getIntExtra("configLang", 0);

        // ステータス
        // str/def/agi 4/3/3 がデフォルト
        int bossStr=4;
        int bossDef=3;
        int bossAgi=3;
        
        // Status is applied only when the text has exactly three comma-separated fields. Any other
        // count keeps the 4/3/3 defaults, and a non-numeric field throws NumberFormatException.
        if(!bossStatus.equals("null")&&!bossStatus.equals("")){
        	String[] status=bossStatus.split(",", -1);
        	if(status.length==3){
        		bossStr=Integer.parseInt(status[0]);
                bossDef=Integer.parseInt(status[1]);
                bossAgi=Integer.parseInt(status[2]);
        	}
        }
        
        int bossId;
        
        // The boss id is taken from the image path. When no numeric id can be clipped from it, id
        // 1 is used.
        String bossIdStr=Util.getClipString(bossImg,"/api/img/boss/(.+).png");
        
        if(Util.isNumber(bossIdStr)){
        	bossId=Integer.parseInt(bossIdStr);
        }else{
        	bossId=1;
        }

        // ランゲージ
        Util.setLocale(context, configLang);
        
        // A missing preference reads as 0, and every size derived from these values below would
        // then be 0.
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
        // A transparent surface drawn on top lets the drop board overlay the views beneath it.
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        surfaceView.setZOrderOnTop(true);
        surfaceView.setInterface(this);
        surfaceView.textViewCombo=(TextView) findViewById(R.id.textViewCombo);
        surfaceView.textViewDamage=(TextView) findViewById(R.id.textViewDamageEnemy0);
        surfaceView.imageViewDrop=(ImageView) findViewById(R.id.imageViewDrop);
        surfaceView.linearLayoutLock=(LinearLayout) findViewById(R.id.linearLayoutLock);
        // Input stays locked until the battle starts.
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
		// The boss gets six times the hp it was passed. For example, bossHp 1000 gives hp and
		// hpMax of 6000.
		enemyData[0].hp=bossHp*6;
		enemyData[0].hpMax=enemyData[0].hp;
		enemyData[0].name=bossName;
		enemyData[0].image=bossImg;

		// Stats are computed from the unscaled bossHp: (bossHp/10)*stat*0.1, which is
		// bossHp*stat/100. For bossHp 1000, str 4 gives 40 and def 3 gives 30.
		enemyData[0].str=(int)((bossHp/10f)*bossStr*0.1f);
		enemyData[0].def=(int)((bossHp/10f)*bossDef*0.1f);
		enemyData[0].agi=(int)((bossHp/10f)*bossAgi*0.1f);

		// The *Def fields keep the base values, so modified stats can be reset to them.
		enemyData[0].strDef=enemyData[0].str;
		enemyData[0].defDef=enemyData[0].def;
		enemyData[0].agiDef=enemyData[0].agi;

		// AP
		switch(bossAgi){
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

		progressViewEnemy[0].setMax(enemyData[0].hpMax);
		progressViewEnemy[0].setColor(R.drawable.custom_progress6);

		{	// パターン
			// Each pattern entry must parse as an int. An empty or non-numeric entry throws here.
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
        
        // This assumes userId and userHp hold at least four entries, one for each player slot.
        for(int i=0;i<4;i++){

        	int id=userId[i];
        	int hp=userHp[i];
        	
        	playerData[i].id=id;
        	playerData[i].hp=hp;
        	playerData[i].hpMax=hp;
        	
            progressViewPlayer[i].setMax(hp);	// MAX値設定
            progressViewPlayer[i].setColor(R.drawable.custom_progress6);

            // This maps a user id to its slot. Ids are not checked for uniqueness, so a repeated
            // id (for example two CPUs with the same id) keeps only the last slot.
            hashMapIndex.put(id, i);	// ユーザーIDとインデックスを保存
        	
			// A CPU is any slot whose id is 0 or below.
			if(id<=0){	// CPU

                cpuLength++;
				playerData[i].cpu=true;
				playerData[i].name="CPU"+cpuLength;

				// All receive flags are preset for a CPU, so any wait on the network handshake
				// never waits on this slot.
				playerData[i].receiveReady=true;
				playerData[i].receiveStart=true;
				playerData[i].receiveFinish=true;
				playerData[i].receiveConnect=true;

				{	// ステータス
					// CPU str, def and agi are all 33% of its hp. For example, hp 300 gives 99 for
					// each.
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

        		// Slot 0 is always this device's own player.
        		if(i==0){	// 自分の場合
        			
                    socket=exApplication.getSocket();
        			try {
						// With a 500 ms timeout, a receive on the shared socket gives up with
						// SocketTimeoutException instead of blocking forever. A failure to set it
						// is only logged.
						socket.setSoTimeout(500);
					} catch (SocketException e) {
						e.printStackTrace();
					}

        		}else{
        			// A peer with the same global IP as slot 0 is handled by setTurn. Any other
        			// peer gets a resolved address and a send port.
        			if(globalIp[i].equals(globalIp[0])){	// 個別処理のIPは同じで、ポートのみ異なる
        				setTurn(i);
        			}else{
        				playerData[i].sendPort=port[i];
        				try {
							// If the name cannot be resolved, inetAddress is left unset and the
							// error is only logged.
							playerData[i].inetAddress=InetAddress.getByName(globalIp[i]);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
        			}
        		}
        	}
        }

        // Slot order 0..3 for the players.
        indexes=new ArrayList<Integer>();
        indexes.add(0);
        indexes.add(1);
        indexes.add(2);
        indexes.add(3);
        
        {
        	// Three CPU slots means this device is the only human. It then acts as host and mvp
        	// without any host negotiation.
        	if(cpuLength==3){
	        	cpu=true;
	        	host=true;
	        	mvp=true;
        	}else{
        		setHostId();	// ホスト確認
		    }
		}
        
        // The host gets a larger builder than other devices, 256 against 64 characters of initial
        // capacity.
        if(host){
        	setComboIndex();
        	sb=new StringBuilder(256);
        }else{
        	sb=new StringBuilder(64);
        }
        
        sbc=new StringBuilder(64);
        
        // This enables the loop of the network thread whose events were set up earlier by
        // setNetworkEvent.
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

        statusUrl="http://puzzle-server.example/api/status_get.php?json=on&game=5&id=";
        // The status request appends this player's id to the query.
        loadJson(statusUrl+playerData[0].id);
        loadImageBg("http://puzzle-server.example"+bgImg);

        // The board is six drops wide and five drops high. For a display width of 1080, a drop is
        // 180, the board height 900, and a dragged drop 270.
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
        
        setAnimationDrawable(0);
				
		setAnimationDrawable(1);
		setAnimationDrawable(2);
		setAnimationDrawable(3);
		setAnimationDrawable(4);
		
		// レイアウト
		{

        	LinearLayout.LayoutParams paramsMain=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,mainHeight);
        	relativeLayoutMain.setLayoutParams(paramsMain);
     
			surfaceView.setSize(dropWidth, moveDropWidth);
			surfaceView.initDrops();

			//////////////////////////////////////
			//サブ
			//////////////////////////////////////
			surfaceView.paramsDrop=new RelativeLayout.LayoutParams(moveDropWidth,moveDropWidth);
			surfaceView.imageViewDrop.setLayoutParams(surfaceView.paramsDrop);
	        surfaceView.imageViewDrop.setAlpha(0.5f);

	        resetTarget();
	        
	        surfaceView.paramsCombo=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			
	        // The battle area is whatever height is left above the board.
	        battleHeight=displayHeight-mainHeight;
	        
	        enemyWidth=(int)(displayWidth*0.5f);
	        
	        playerWidth=(int)(displayWidth*0.21f);
	        playerHeight=playerWidth+Util.dipToPx(context, 9);
	        
	        // Four player cells are stacked with 15% overlap and centered vertically. For example,
	        // battleHeight 1000 and playerHeight 236 give a stack of 802 and startTop 98.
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

				params=new RelativeLayout.LayoutParams(width, battleHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				findViewById(R.id.imageViewEffectDamageAll).setLayoutParams(params);

				// 位置インジケーター
				int width2=(int)(displayWidth*0.15f);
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
				// The target panel starts 28% of a player cell below the top of the player stack.
				params3.setMargins(0, startTop+(int)(playerHeight*0.28), 0, 0);
				params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				findViewById(R.id.tableLayoutTarget).setLayoutParams(params3);
				
				int width4=(int)(width3*0.48f);

				RelativeLayout.LayoutParams params4=new RelativeLayout.LayoutParams(width4, LayoutParams.WRAP_CONTENT);
				params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				findViewById(R.id.textViewYou).setLayoutParams(params4);

				// アイテムエフェクト
				int width5=battleHeight;

				RelativeLayout.LayoutParams params5=new RelativeLayout.LayoutParams(width5,width5);
				RelativeLayout.LayoutParams params6=new RelativeLayout.LayoutParams(width5,width5);
				RelativeLayout.LayoutParams params7=new RelativeLayout.LayoutParams((int)(width5*0.7f),(int)(width5*0.7f));
				
				// Negative margins let the item effects extend past the left and right edges of
				// the screen.
				params5.leftMargin=(int) ((displayWidth*0.08f)*-1f);
				params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params6.rightMargin=(int) ((displayWidth*0.24f)*-1f);
				
				params7.addRule(RelativeLayout.CENTER_IN_PARENT);

				findViewById(R.id.imageViewEffectItemEnemy).setLayoutParams(params5);
				findViewById(R.id.imageViewEffectItemPlayer).setLayoutParams(params6);

				findViewById(R.id.imageViewEffectItemPlayerCenter).setLayoutParams(params7);

				// 終了ボタン
				int width6=(int)(displayWidth*0.3f);
				// The end button keeps a 287:124 aspect ratio. A width of 324 gives a height of
				// 140.
				int height6=(int)(((float)width6/287f)*124f);

				RelativeLayout.LayoutParams params8=new RelativeLayout.LayoutParams(width6,height6);
				params8.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				findViewById(R.id.imageViewEndButton).setLayoutParams(params8);
				
			}

			// チェーンテキスト消去アニメーション
			{
				// The chain text grows from 90% to 120% of its size around its center while fading
				// out over 3 seconds.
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
				// The message window keeps a 640:370 aspect ratio to the display width. A width of
				// 1080 gives 624.
				int height=(int)(((double)width/(double)640)*370d);
				int duration=200;

				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		        frameLayoutBattleMessage.setLayoutParams(params);

		        // The slide distance equals the window height, so it enters from fully below the
		        // bottom edge.
		        translateMessageViewIn=new TranslateAnimation(0f, 0f, height, 0f);
		        translateMessageViewIn.setDuration(duration);
				translateMessageViewIn.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// The window is made visible at the start of the slide so it can be seen
						// entering.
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
				       // GONE after sliding out, so the window takes no space and receives no
				       // touches.
				       frameLayoutBattleMessage.setVisibility(View.GONE);
					}
				});
			}

			// ジョブアイテム
			{
				int width=displayWidth;
				// The item bar height keeps an 84:540 ratio to the display width. A width of 1080
				// gives 168.
				int height=(int)(((double)width/(double)540)*84d);
				int duration=200;

		        {
			        translateItemViewIn=new TranslateAnimation(0f, 0f, height, 0f);
			        translateItemViewIn.setDuration(duration);
					translateItemViewIn.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							// The item bar is made visible at the start of the slide so it can be
							// seen entering.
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
							// GONE after sliding out, so the item bar takes no space and receives
							// no touches.
							frameLayoutBattleItem.setVisibility(View.GONE);
						}
					});
		        }
			}

			// アニメーション
			{
	        	
				alphaIn1=new AlphaAnimation(0f,1f);
				// fillAfter keeps the end alpha once the fade finishes, instead of snapping back
				// to the original alpha.
				alphaIn1.setFillAfter(true);
				alphaIn1.setDuration(1000);

				alphaIn2=new AlphaAnimation(0f,1f);
				alphaIn2.setFillAfter(true);
				alphaIn2.setDuration(1000);
				
				alphaIn3=new AlphaAnimation(0f,1f);
				alphaIn3.setFillAfter(true);

				// alphaIn3 waits 2 seconds and then fades in over 2 seconds, taking 4 seconds in
				// all.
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

				// All four slots are prepared with true first, then slot 0 is set again with
				// false.
				setAnimationSet(0,true);
				setAnimationSet(1,true);
				setAnimationSet(2,true);
				setAnimationSet(3,true);
				
				setAnimationSet(0,false);
				
				alphaFlash=new AlphaAnimation(1f,0f);
				// With REVERSE and 2 repeats, the flash runs three 100 ms passes (out, in, out),
				// lasting 300 ms and ending transparent. The layer is then hidden.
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
}
