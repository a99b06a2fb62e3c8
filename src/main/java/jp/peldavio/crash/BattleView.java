/*
 * Runs a two-player battle screen on a SurfaceView drawn in a fixed 800 by 1350 logical space.
 * Once the surface exists, a single scheduled thread calls doUpdate and then doDraw about 30 times
 * a second. doUpdate and onTouchEvent both hold mLock, so game state is changed by one of them at
 * a time. Control moves through scenes 1 to 4 via changeScene: scene 1 polls status until
 * setStatus marks both units ready, scene 2 builds the stage and starts UDP, scene 3 loads images
 * and runs the battle, and scene 4 shows the points dialog and sends the result.
 */
package jp.peldavio.crash;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.R;

@SuppressLint("ClickableViewAccessibility")
public class BattleView extends SurfaceView implements  SurfaceHolder.Callback {

	private static final long FPS = 30;
	/**
	 * Microseconds per tick: 1000000 / 30 is 33333 with integer division, so a tick every 33.3 ms.
	 */
	private static final long INTERVAL = 1000000 / FPS;
	/**
	 * The counter resets only when it exceeds this value, so animation frames advance every 7
	 * ticks.
	 */
	private static final int ANIME_COUNT_SPD = 6;
	/**
	 * Vertical anchor for the win-point overlay: the background sits at 360, the side images at
	 * 280 and the bonus image at 290.
	 */
	private static final int WIN_TOP = 350;

	BattleActivity 			activity;
	private SurfaceHolder 	mSurfaceHolder;
	Resources 				resources;
	GameBattle				battle;
	GameHelp				help;
	GameMsgBox				msgBox;
	GameItemBox				itemBox;
	GameEffect				effect;
	GameDamage				damage;
	String					lang;
	
	LibUDP					libUDP;
	LibHTTP					libHTTP;
	
	/**
	 * Scene 1 to 4; changeScene stores it only after the entry actions, so the scene 4 branch can
	 * still see the previous value.
	 */
	int						scene;
	int						myResultId;
	int						myWinPoint;
	
	boolean					cpuBattle;
	boolean					hostFlag;
	boolean					releaseFlag;
	
	boolean					resultOK;			
	boolean					resultNG;
	int						result;
	int						connectErrorState;
	private LibFrameText 	mResultLabel;
	private LibFrameText 	mSubResultLabel;
	boolean					firstSyncFlag;
	boolean					enemyDataFlag;
	
	boolean					connectImgFlag;
	private Bitmap[]		mConnectImg;
	private int				mEndWaitCount;

	/**
	 * Index 0 is this player, index 1 the opponent or CPU; initData sets idx to match.
	 */
	DataUnit[]				unitData;

	boolean animeChangeFlag;
	/**
	 * Looping frame indices, each cycling from 0 up to one less than the number in its name;
	 * animeNum4 indexes the four connecting bitmaps.
	 */
	int animeNum2;
	int animeNum3;
	int animeNum4;
	int animeNum5;
	int animeNum9;
	int animeNum10;

	private int				mAnimeCount;
	
	//win point
	private int				mWinImgCount;
	private LibImg			mWinBackImg;	
	private LibImg			mWinMsgImg;
	private LibImg			mWinPointImg;
	private LibImg[]		mWinNumImg;
	private LibImg 			mWinLeft;
	private LibImg 			mWinRight;
	private LibImg 			mWinStrong;

	private Bitmap[]		mStatusBarImg;
	private LibImg			mEndBtn;
	boolean					strong;
	boolean					veryStrong;
	
	private PointF 			mTouchPoint = new PointF();
	private PointF 			mTouchFirstPoint = new PointF();

	float mScaleX;
	float mScaleY;

	/**
	 * Held by doUpdate and onTouchEvent so a touch never changes state in the middle of an update;
	 * doDraw runs without it.
	 */
	private final Object	mLock = new Object();
	private ScheduledExecutorService mExecutor;

	/**
	 * Tick counters for scene 1 status polling and scene 4 result sending; neither is reset here.
	 */
	private long mHTTPcount;
	private long mResultCount;
	/**
	 * The loop starts only in surfaceCreated, so initData and the first changeScene finish before
	 * any tick runs.
	 */
	public BattleView(BattleActivity act) {
		super(act);

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setClickable(true);

		activity = act;
		resources = act.getResources();
		lang = act.lang;
		initData();
		changeScene(1);
	}

	/**
	 * Runs the entry actions for scene num and then records it; calls from doUpdate happen under
	 * mLock.
	 */
	public void changeScene(int num) {
		// Clearing the press point keeps a press from the previous scene from counting as the
		// start of a tap here.
		resetTouch();

		if(num==1){
			connectImgFlag = true;
		}else if(num==2){
			activity.playBGM();

			//set object
			battle.createStage();
			itemBox.init();

			libUDP.ReceiveStart();

			// Only network battles sync over UDP; scene 2 then waits for firstSyncFlag and
			// enemyDataFlag before moving on.
			if(cpuBattle==false){
				libUDP.sync();
			}

		}else if(num==3){
			msgBox.openBox();
			battle.loadBackImg();
			if(activity.winPointEnable==1){
				// At this point myWinPoint is still field 12 of this player's status record, not
				// the battle outcome.
				setWinPointHelp(myWinPoint);
			}

			connectImgFlag = false;
			// loadChrImg must run before initStatusBar, which builds status images from chrImg[0]
			// and ballImg; initActionVal relies on the dex values already set by setStatus.
			loadChrImg();
			battle.loadWallImg();

			initActionVal();
			initStatusBar();
			battle.setObject();
		}else if(num==4){
			// Guard so repeated calls while already in scene 4 do not reopen the boxes or show the
			// dialog twice.
			if(scene!=4){
				itemBox.closeBox();
				msgBox.openBox();

				activity.setVolumeBGM(0.4f,0.4f);

				// Setting resultNG here makes doUpdate skip the result upload and shows the end
				// button at once.
				if(battle.firstActionFlag==false || activity.winPointEnable==0){
					resultNG = true;
				}

				// result 3 gives 2 points and result 2 gives 1; CPU battles give 0. Any other
				// result keeps myWinPoint from setStatus. A connection error then forces 0, so
				// result 3 with connectErrorState 1 ends at 0.
				if(result==3){
					if(cpuBattle){
						myWinPoint = 0;
					}else{
						myWinPoint = 2;
					}
				}else if(result==2){
					if(cpuBattle){
						myWinPoint = 0;
					}else{
						myWinPoint = 1;
					}
				}
				if(connectErrorState==1){
					myWinPoint = 0;
				}

				int winPoint = myWinPoint;
				int itemPoint = itemBox.itemPoint;
				// Example: 2 win points plus itemPoint 3 shows a total of 5.
				int totalPoint = winPoint + itemPoint;
				String titleText;
				String msgText;
				String buttonText="OK";

				if("ja".equals(activity.lang)){
					titleText = " 勝点獲得";
					msgText = "標準勝点 : "+winPoint+"\n";
					msgText += "アイテムpt : "+itemPoint+"\n\n";
					msgText += "合計勝点 : "+totalPoint;
				}else{
					titleText = " Get win points";
					msgText = "Win points : "+winPoint+"\n";
					msgText += "Item points : "+itemPoint+"\n\n";
					msgText += "Total points : "+totalPoint;
				}
				activity.createDialog(titleText, msgText, buttonText);
			}
		}
		scene = num;
	}

	/**
	 * One game tick: step UDP and animation, then run the current scene's logic. A scene change
	 * made here is already visible in this tick's draw.
	 */
	private void doUpdate(){
		synchronized(mLock){
			libUDP.upDate();
			animation();

			DataUnit my = unitData[0];
			DataUnit enemy = unitData[1];

			if(scene==1){
				// The first request goes out at tick 0 and then every 30 ticks, about once a
				// second. A unit already marked ready is not requested again, and the opponent is
				// requested only when its userId is positive.
				if(mHTTPcount%30==0){
					if(my.initFlag==false)libHTTP.getUserStatus(my.userId);
					if(enemy.userId>0){
						if(enemy.initFlag==false)libHTTP.getUserStatus(enemy.userId);
					}
				}
				mHTTPcount++;

				// In CPU battles the opponent is marked ready inside setStatus for unit 0, so only
				// this player's record is needed.
				if(my.initFlag && enemy.initFlag){
					changeScene(2);
				}
			}else if(scene==2){
				if(cpuBattle){
					changeScene(3);
				}else{
					if(firstSyncFlag && enemyDataFlag){
						changeScene(3);
					}
				}
			}else if(scene==3 || scene==4){
				help.upDate();

				if(scene==3){
					battle.upDate();
				}else if(scene==4 && resultOK==false && resultNG==false){

					// While either UDP list still holds messages, wait up to 60 ticks, about 2 s,
					// for them to drain. The early return also skips the box updates for that
					// tick.
					if(libUDP.sendList.size()!=0 || libUDP.reList.size()!=0){
						if(mEndWaitCount<60){
							mEndWaitCount++;
							return;
						}
					}
					libUDP.stopUDP();

					// Sends at counts 0, 40, through 280, eight tries in all, until resultOK or
					// resultNG ends this branch. At count 301, about 10 s in, the upload is given
					// up.
					if(mResultCount%40==0){
						libHTTP.sendResult();
					}
					if(mResultCount>300){
						setResultNGtext();
						resultNG = true;
					}
					mResultCount++;
				}
				// The item box and message box are gated on each other: each updates only while
				// the other's state is 0. The same rule applies in doDraw and onTouchEvent.
				if(msgBox.state==0){
					itemBox.upDate();
				}
				if(itemBox.state==0){
					msgBox.upDate();
				}
			}
		}
	}

	/**
	 * Draws one frame scaled from logical to surface pixels. The finally block posts the canvas
	 * only when it was locked.
	 */
	private void doDraw(){
		Canvas canvas = null;
		try {
			canvas = mSurfaceHolder.lockCanvas();
			canvas.scale(mScaleX, mScaleY);
			canvas.drawARGB(255, 50, 50, 50);

			if(scene==3 || scene==4){
				battle.draw(canvas);
				effect.draw(canvas);
				damage.draw(canvas);

				// Counts down one per frame, so the overlay shows for 90 frames, about 3 s, after
				// setWinPointHelp.
				if(mWinImgCount>0){
					mWinImgCount--;
					drawWinPoint(canvas);
				}
				msgBox.drawTalk(canvas);
				if(msgBox.state==0){
					itemBox.draw(canvas);
				}
				if(itemBox.state==0){
					msgBox.draw(canvas);
				}
				// In battle scenes the connecting animation sits higher, at y 880, than its y 1100
				// on the waiting screens.
				if(connectImgFlag){
					canvas.drawBitmap(mConnectImg[animeNum4], 40, 880, null);
				}

				if(scene==4){
					mResultLabel.draw(canvas);
					mSubResultLabel.draw(canvas);
					// The end button appears only once the result is settled either way.
					if(resultOK || resultNG){
						mEndBtn.draw(canvas);
					}
				}
				help.draw(canvas);

			}else{
				if(connectImgFlag){
					canvas.drawBitmap(mConnectImg[animeNum4], 40, 1100, null);
				}
			}

		}finally{
			if (canvas != null) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Maps touch coordinates into the 800 by 1350 space and routes them under mLock; for example,
	 * x 540 on a 1080-wide view becomes 400. Before scene 3, touches are consumed but ignored.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(scene>=3){
			mTouchPoint.x = event.getX()*800f/getWidth();
			mTouchPoint.y = event.getY()*1350f/getHeight();

			synchronized(mLock){
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				mTouchFirstPoint.set(mTouchPoint.x, mTouchPoint.y);
				if(scene==3 || scene==4){
					help.touchFirst(mTouchFirstPoint, mTouchPoint);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				help.touchUp();
				if(scene==3){
					battle.touchUp(mTouchFirstPoint, mTouchPoint);
				}else if(scene==4){
					if(resultOK || resultNG){
						// Exiting needs both the press and the release point inside the button, so
						// dragging onto or off it does nothing.
						if(mEndBtn.dst.contains(mTouchFirstPoint.x,mTouchFirstPoint.y) &&
								mEndBtn.dst.contains(mTouchPoint.x,mTouchPoint.y)){
							activity.exitGame();
						}
					}
				}
				if(msgBox.state==0){
					itemBox.touchUp(mTouchFirstPoint, mTouchPoint);
				}
				if(itemBox.state==0){
					msgBox.touchUp(mTouchFirstPoint, mTouchPoint);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				help.touchMove(mTouchFirstPoint, mTouchPoint);
				if(scene==3){
					battle.touchMove(mTouchFirstPoint, mTouchPoint);
				}
				if(msgBox.state==0){
					itemBox.touchMove(mTouchFirstPoint, mTouchPoint);
				}
				if(itemBox.state==0){
					msgBox.touchMove(mTouchFirstPoint, mTouchPoint);
				}
				break;
			}
			}
		}
		return true;
	}

	public void resetTouch() {
		mTouchFirstPoint.set(0, 0);
	}

	/**
	 * Called once per tick from doUpdate; every 7 ticks it flips animeChangeFlag and advances each
	 * looping index.
	 */
	public void animation(){

		mAnimeCount++;
		if(mAnimeCount>ANIME_COUNT_SPD){
			mAnimeCount=0;

			animeChangeFlag = !animeChangeFlag;

			animeNum2++;
			if(animeNum2>=2)animeNum2=0;
			animeNum3++;
			if(animeNum3>=3)animeNum3=0;
			animeNum4++;
			if(animeNum4>=4)animeNum4=0;
			animeNum5++;
			if(animeNum5>=5)animeNum5=0;
			animeNum9++;
			if(animeNum9>=9)animeNum9=0;
			animeNum10++;
			if(animeNum10>=10)animeNum10=0;
		}
	}

	/**
	 * Both labels are centred at x 400, the middle of the 800-wide space, with the main line at y
	 * 500 and the sub line above it at 400.
	 */
	public void setResultText(String m, String s) {
		mResultLabel.setCenterText(m, 400, 500);
		mSubResultLabel.setCenterText(s, 400, 400);
	}

	/**
	 * Replaces only the sub label; the main result text stays.
	 */
	public void setResultNGtext() {
		String str ="connect error";
		if("ja".equals(lang)){
			str = "結果の送信に失敗しました";
		}
		mSubResultLabel.setCenterText(str, 400, 400);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Factors from logical units to pixels; for example, a 1080-wide view gives 1.35. They are
		// computed here because the view size is known once the surface exists.
		mScaleX = getWidth()/800f;
		mScaleY = getHeight()/1350f;

		mExecutor = Executors.newSingleThreadScheduledExecutor();
		// With one thread and fixed-rate scheduling, ticks never overlap; a slow tick delays the
		// later ones.
		mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// shutdownNow interrupts the loop and awaitTermination waits for the current tick to end,
		// so bitmaps are not recycled while doDraw may still use them.
		mExecutor.shutdownNow();
		try {
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e) {}

		if(releaseFlag){
			release();
		}
	}

	private Runnable mMainLoop = new Runnable() {

		@Override
		public void run() {
			doUpdate();
			doDraw();
		}
	};

	/**
	 * Parses a newline-separated record into unit num and marks it ready. Fields used: 0 name, cut
	 * to 10 characters; 1 lv; 2 maxHp; 4 atk; 5 def; 6 dex; 7 job; 9 imgNum; 18 to 20 ouenKouka;
	 * 21 to 23 itemKouka. Unit 0 also takes 11, 12 and 13. A parse error or missing field returns
	 * with initFlag still false, so scene 1 polling requests the record again.
	 */
	public void setStatus(int num, String str) {
		DataUnit uData = unitData[num];

		if(uData.initFlag==false){
			try{
				String p[] = str.split("\n");
				String nameStr = p[0];
				if(nameStr.length()>10){
					nameStr = nameStr.substring(0,10);
				}
				uData.name = nameStr;
				uData.lv = Integer.parseInt(p[1]);
				uData.maxHp = Integer.parseInt(p[2]);
				uData.hp = uData.maxHp;
				uData.atk = Integer.parseInt(p[4]);
				uData.def = Integer.parseInt(p[5]);
				uData.dex = Integer.parseInt(p[6]);
				uData.job = p[7];
				uData.imgNum = p[9];

				uData.ouenKouka[0] = Integer.parseInt(p[18].trim());
				uData.ouenKouka[1] = Integer.parseInt(p[19].trim());
				uData.ouenKouka[2] = Integer.parseInt(p[20].trim());
				uData.itemKouka[0] = Integer.parseInt(p[21].trim());
				uData.itemKouka[1] = Integer.parseInt(p[22].trim());
				uData.itemKouka[2] = Integer.parseInt(p[23].trim());

				if(num==0){
					myResultId = Integer.parseInt(p[11]);
					myWinPoint = Integer.parseInt(p[12]);
					itemBox.myItem = p[13];

					if(cpuBattle){
						DataUnit enemy = unitData[1];

						// The CPU opponent uses fields 14 to 17 scaled by a random per from 0.1 to
						// 1.0. With per 0.5, maxHp is multiplied by 1.5, atk by 3.4, def by 1.3
						// and dex by 1.0, so a base atk of 100 becomes 340.
						enemy.maxHp = Integer.parseInt(p[14].trim());
						enemy.atk = Integer.parseInt(p[15].trim());
						enemy.def = Integer.parseInt(p[16].trim());
						enemy.dex = Integer.parseInt(p[17].trim());	

						Random rand = new Random();
						float per = (float)(rand.nextInt(10)+1) /10f;

						enemy.maxHp = (int)(enemy.maxHp * (1f+per));
						enemy.atk = (int)(enemy.atk * (2.9f+per));
						enemy.def = (int)(enemy.def * (0.8f+per));
						enemy.dex = (int)(enemy.dex * (0.5f+per));
						enemy.hp = enemy.maxHp;
						battle.upDateHp(enemy, 0);

						String imgNum;
						// Draws c1_1 through c23_2 at random until the picture differs from this
						// player's imgNum; uData here is unit 0.
						while(true){
							int chrNum = new Random().nextInt(23)+1;
							int sexNum = new Random().nextInt(2)+1;
							imgNum = "c" + chrNum + "_" + sexNum;
							if(!imgNum .equals(uData.imgNum)){
								break;
							}
						}
						enemy.imgNum = imgNum ;
						enemy.initFlag = true;
					}
				}
			}catch(Exception e){
				return;
			}
			battle.upDateHp(uData, 0);
			uData.initFlag = true;
		}
	}

	/**
	 * Builds three stat bars per unit. Each stat's 200 pixels are split between the two units by
	 * their share, for example atk 300 against 100 gives widths 150 and 50. Each unit's width is
	 * then cut into base, ouenKouka and itemKouka segments drawn end to end.
	 */
	public void initStatusBar() {
		//補正込みのパラメータ　atk, def, dex
		int[][] status = new int[2][3];
		DataUnit my = unitData[0];
		DataUnit enemy = unitData[1];
		status[0][0] = my.atk;
		status[0][1] = my.def;
		status[0][2] = my.dex;
		status[1][0] = enemy.atk;
		status[1][1] = enemy.def;
		status[1][2] = enemy.dex;

		for(int i=0; i<2; i++){
			DataUnit uData = unitData[i];
			uData.statusBar = new LibBar[3];
			uData.ouenBar = new LibBar[3];
			uData.itemBar = new LibBar[3];

			// x is 413 for this player and 187 for the opponent; the rows sit at y 1093, 1128 and
			// 1163.
			int x = 413-i*226;
			for(int j=0; j<3; j++){
				float tmp = status[0][j]+status[1][j];
				int wid = (int)(200f*(status[i][j]*100/tmp/100));
				int no=wid, ouen=0, item=0;

				// Example: atk 300 with ouenKouka 30, itemKouka 60 and width 150 gives segments of
				// 105, 15 and 30 pixels.
				if(uData.ouenKouka[j]>0 || uData.itemKouka[j]>0){
					tmp = status[i][j];
					int kouka = status[i][j]-(uData.ouenKouka[j]+uData.itemKouka[j]);
					float noPer = kouka*100/tmp;
					float ouenPer = uData.ouenKouka[j]*100/tmp;
					float itemPer = uData.itemKouka[j]*100/tmp;

					no = (int)(wid*(noPer/100));
					ouen = (int)(wid*(ouenPer/100));
					item = (int)(wid*(itemPer/100));
				}
				// Each drawn segment is at least 3 pixels wide so small values stay visible.
				if(no<3)no=3;
				uData.statusBar[j] = new LibBar(x, 1093+j*35, no, 24, mStatusBarImg[i], null, null, 0);
				if(uData.ouenKouka[j]>0){
					if(ouen<3)ouen=3;
					uData.ouenBar[j] = new LibBar(x+no, 1093+j*35, ouen, 24, mStatusBarImg[2], null, null, 0);
				}
				if(uData.itemKouka[j]>0){
					if(item<3)item=3;
					uData.itemBar[j] = new LibBar(x+no+ouen, 1093+j*35, item, 24, mStatusBarImg[3], null, null, 0);
				}
			}
		}

		// Status portraits go on the right at x 655 for this player and on the left at x 45 for
		// the opponent, using bitmaps from loadChrImg.
		my.stChrImg = new LibImg(my.chrImg[0], 100, 100);
		my.stChrImg.setPos(655, 1050);
		enemy.stChrImg = new LibImg(enemy.chrImg[0], 100, 100);
		enemy.stChrImg.setPos(45, 1050);
		my.stBallImg = new LibImg(my.ballImg, 100, 100);
		my.stBallImg.setPos(655, 1050);
		enemy.stBallImg = new LibImg(enemy.ballImg, 100, 100);
		enemy.stBallImg.setPos(45, 1050);

		String actTxt;
		String sklTxt;
		String atkTxt;
		String defTxt;
		String dexTxt;

		if("ja".equals(lang)){
			actTxt = "行動力";
			sklTxt = "必殺ゲージ";
			atkTxt = "攻撃力 ";
			defTxt = "防御力 ";
			dexTxt = "素早さ ";
		}else{
			actTxt = "Turn Gauge";
			sklTxt = "SP Power Gauge";
			atkTxt = "Strength ";
			defTxt = "Defense ";
			dexTxt = "Dexterity ";
		}

		String noName = "no name";
		if("ja".equals(lang)){
			noName = "名前未設定";
		}

		// Blank names fall back to a placeholder; a CPU opponent is always labelled CPU.
		if(my.name==null || "".equals(my.name))my.name=noName;
		if(enemy.name==null || "".equals(enemy.name))enemy.name=noName;
		if(cpuBattle){
			enemy.name = "CPU";
		}

		my.nameLabel.setCenterText(my.name, 513, 1028);
		my.actLable.setCenterText(actTxt, 705, 1025);
		my.sklLabel.setCenterText(sklTxt, 705, 1175);
		my.atkLabel.setLeftCenterText(atkTxt+my.atk, 433, 1105);
		my.defLabel.setLeftCenterText(defTxt+my.def, 433, 1140);
		my.dexLabel.setLeftCenterText(dexTxt+my.dex, 433, 1175);

		enemy.nameLabel.setCenterText(enemy.name, 287, 1028);
		enemy.actLable.setCenterText(actTxt, 95, 1025);
		enemy.sklLabel.setCenterText(sklTxt, 95, 1175);
		enemy.atkLabel.setLeftCenterText(atkTxt+enemy.atk, 207, 1105);
		enemy.defLabel.setLeftCenterText(defTxt+enemy.def, 207, 1140);
		enemy.dexLabel.setLeftCenterText(dexTxt+enemy.dex, 207, 1175);
	}

	/**
	 * Sets actValPlus from each unit's share of the total dex, clamped to 0.3 through 0.7, times
	 * 100, or 60 in CPU battles. For example, dex 10 against 90 gives 30 and 70, or 18 and 42
	 * against the CPU.
	 */
	public void initActionVal() {
		float tmp=0;
		for(DataUnit data : unitData){
			tmp += data.dex;
		}
		for(DataUnit data : unitData){
			float per = (float)(data.dex/(tmp));
			if(per < 0.3){
				per = 0.3f;
			}
			if(per>0.7){
				per = 0.7f;
			}
			int max = 100;
			if(cpuBattle){
				max = 60;
			}
			data.actValPlus = (int)(max*per);
		}
	}

	public void drawWinPoint(Canvas canvas) {
		// During the last 30 frames, every overlay image's alpha drops by 10 per frame, clamped at
		// 0, with the background's alpha as the shared reference.
		if(mWinImgCount<30){
			int al = mWinBackImg.paint.getAlpha();
			if(al>0){
				al-=10;
				if(al<0)al=0;

				mWinBackImg.paint.setAlpha(al);
				mWinMsgImg.paint.setAlpha(al);
				mWinPointImg.paint.setAlpha(al);

				for(int i=0; i<mWinNumImg.length; i++){
					mWinNumImg[i].paint.setAlpha(al);
				}
				mWinLeft.paint.setAlpha(al);
				mWinRight.paint.setAlpha(al);
				mWinStrong.paint.setAlpha(al);
			}
		}

		mWinBackImg.draw(canvas);
		mWinMsgImg.draw(canvas);
		mWinPointImg.draw(canvas);

		for(int i=0; i<mWinNumImg.length; i++){
			mWinNumImg[i].draw(canvas);
		}
		// strong adds side images animated by animeNum2; veryStrong draws both layers of the bonus
		// image.
		if(strong){
			mWinLeft.draw(animeNum2, canvas);
			mWinRight.draw(animeNum2, canvas);
		}
		if(veryStrong){
			mWinStrong.draw(0, canvas);
			mWinStrong.draw(1, canvas);
		}
	}

	/**
	 * Builds digit images right to left from drawables named s plus the digit; for example, 15
	 * puts s5 at x 522 and s1 at x 484. Win points of 9 or more set strong and 12 or more set
	 * veryStrong; neither flag is cleared here.
	 */
	public void setWinPointHelp(int winPoint) {
		if(winPoint>=9){
			strong = true;
		}
		if(winPoint>=12){
			veryStrong = true;
		}
		Resources res = this.resources;
		String str = String.valueOf(winPoint);
		int digit = str.length();

		mWinNumImg = new LibImg[digit];
		for (int i = 0; i < digit; i++) {
			int num = Integer.parseInt(str.substring(digit - i-1, digit - i));
			String idText = "s" + num;
			int resId = res.getIdentifier(idText,
					"drawable", activity.getPackageName());
			Bitmap img = BitmapFactory.decodeResource(res, resId);
			mWinNumImg[i] = new LibImg(img, 40, 48);

			int x = 522 - i*38;
			mWinNumImg[i].setPos(x, 396);
		}

		mWinImgCount = 90;
	}

	private void loadChrImg() {
		for(int i=0; i<2; i++){
			DataUnit uData = unitData[i];

			String img = "a";
			if(uData.idx==0)img="b";

			// For example, c5_2 splits on c into an empty string and 5_2, so unit 0 loads b5_2 and
			// unit 1 loads a5_2, each scaled to 100 by 100.
			String[] arrText = uData.imgNum.split("c");
			String idText = img+arrText[1];
			int resId = resources.getIdentifier(idText,
					"drawable", activity.getPackageName());
			Bitmap decodeImg = BitmapFactory.decodeResource(resources, resId);
			uData.chrImg[0] = Bitmap.createScaledBitmap(decodeImg, 100, 100, true);
			uData.width = uData.chrImg[0].getWidth();
			uData.height = uData.chrImg[0].getHeight();
			decodeImg.recycle();

			int st = uData.maxHp;
			int lank;
			// Picks the ball image from maxHp bands; for example, 120000 falls in the second band
			// and loads ball1, and anything above 1000000 loads ball5.
			if(st<=50000){
				lank=0;
			}else if(st<=150000){
				lank=1;
			}else if(st<=300000){
				lank=2;
			}else if(st<=600000){
				lank=3;
			}else if(st<=1000000){
				lank=4;
			}else{
				lank=5;
			}

			idText="ball";
			resId = resources.getIdentifier(idText+lank,
					"drawable", activity.getPackageName());
			decodeImg = BitmapFactory.decodeResource(resources, resId);
			uData.ballImg = Bitmap.createScaledBitmap(decodeImg, 100, 100, true);
			decodeImg.recycle();
		}
	}

	/**
	 * Creates both units, their labels and bars, and the shared bitmaps, then the helper objects,
	 * and then copies both players' ids and addresses from the activity.
	 */
	private void initData() {
		unitData = new DataUnit[2];
		unitData[0] = new DataUnit();
		unitData[1] = new DataUnit();
		unitData[0].idx=0;
		unitData[1].idx=1;

		Bitmap actBarBackImg = BitmapFactory.decodeResource(resources, R.drawable.action_bar2);
		Bitmap actBarImg = BitmapFactory.decodeResource(resources, R.drawable.action_bar);
		Bitmap sklBarBackImg = BitmapFactory.decodeResource(resources, R.drawable.skill_bar2_coop);
		Bitmap sklBarImg = BitmapFactory.decodeResource(resources, R.drawable.skill_bar_coop);
		Bitmap hpBarBackImg = BitmapFactory.decodeResource(resources, R.drawable.hp_bar2);
		Bitmap hpBarImg = BitmapFactory.decodeResource(resources, R.drawable.hp_bar);
		Bitmap hpBarRedImg = BitmapFactory.decodeResource(resources, R.drawable.hp_bar_red);

		int i;
		for(i=0; i<2; i++){
			DataUnit uData = unitData[i];

			uData.hpLabel = new LibFrameText(24);
			uData.nameLabel = new LibFrameText(24);

			uData.actLable = new LibFrameText(17);
			uData.sklLabel = new LibFrameText(17);
			uData.atkLabel = new LibFrameText(17);
			uData.defLabel = new LibFrameText(17);
			uData.dexLabel = new LibFrameText(17);

			// This player's bars sit on the right; the opponent's are shifted left, to x 25 for
			// the action and skill bars and x 187 for HP.
			uData.actBar = new LibBar(635-i*610, 1013, 140, 24, actBarBackImg, actBarImg, null, 0);
			uData.sklBar = new LibBar(635-i*610, 1163, 140, 24, sklBarBackImg, sklBarImg, null, 0);
			uData.hpBar = new LibBar(413-i*226, 1050, 200, 24, hpBarBackImg, hpBarImg, hpBarRedImg, 35);

			uData.chrImg = new Bitmap[1];
			uData.deathLabel = new LibFrameText(24);
			uData.deathLabel.paint.setColor(Color.RED);
		}

		mStatusBarImg = new Bitmap[4];
		mStatusBarImg[0] = BitmapFactory.decodeResource(resources, R.drawable.my_status_bar);
		mStatusBarImg[1] = BitmapFactory.decodeResource(resources, R.drawable.enemy_status_bar);
		mStatusBarImg[2] = BitmapFactory.decodeResource(resources, R.drawable.ouen_status_bar);
		mStatusBarImg[3] = BitmapFactory.decodeResource(resources, R.drawable.item_status_bar);

		mConnectImg = new Bitmap[4];
		for(i=0; i<4; i++){
			String idText="connecting";
			int resId = resources.getIdentifier(idText+i,
					"drawable", activity.getPackageName());
			Bitmap decodeImg = BitmapFactory.decodeResource(resources, resId);
			// Bitmaps connecting0 to connecting3 are scaled to 450 by 72 and indexed by animeNum4.
			mConnectImg[i] = Bitmap.createScaledBitmap(decodeImg, 450, 72, true);
			decodeImg.recycle();
		}

		Bitmap img;
		if("ja".equals(lang)){
			img = BitmapFactory.decodeResource(resources, R.drawable.end_button_ja);
		}else{
			img = BitmapFactory.decodeResource(resources, R.drawable.end_button_en);
		}

		mEndBtn = new LibImg(img, 287, 124);
		mEndBtn.setPos(256, 570);

		mResultLabel = new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);
		mSubResultLabel = new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);

		img = BitmapFactory.decodeResource(resources, R.drawable.point_back);
		mWinBackImg = new LibImg(img, 740, 120);
		mWinBackImg.setPos(30, WIN_TOP+10);

		if("ja".equals(lang)){
			img = BitmapFactory.decodeResource(resources, R.drawable.point_text0);
		}else{
			img = BitmapFactory.decodeResource(resources, R.drawable.point_text0_en);
		}
		mWinMsgImg = new LibImg(img, 293, 30);
		mWinMsgImg.setPos(124, WIN_TOP+55);

		if("ja".equals(lang)){
			img = BitmapFactory.decodeResource(resources, R.drawable.point_text1);
			mWinPointImg = new LibImg(img, 52, 30);
		}else{
			img = BitmapFactory.decodeResource(resources, R.drawable.point_text1_en);
			mWinPointImg = new LibImg(img, 108, 30);
		}
		mWinPointImg.setPos(571, WIN_TOP+55);

		Bitmap[] arrImg = new Bitmap[2];
		arrImg[0] = BitmapFactory.decodeResource(resources, R.drawable.f1);
		arrImg[1] = BitmapFactory.decodeResource(resources, R.drawable.f2);
		mWinLeft = new LibImg(arrImg, 150, 120);
		mWinLeft.setPos(2, WIN_TOP-70);

		arrImg = new Bitmap[2];
		arrImg[0] = BitmapFactory.decodeResource(resources, R.drawable.f3);
		arrImg[1] = BitmapFactory.decodeResource(resources, R.drawable.f4);
		mWinRight = new LibImg(arrImg, 150, 120);
		mWinRight.setPos(648, WIN_TOP-70);

		arrImg = new Bitmap[2];
		arrImg[0] = BitmapFactory.decodeResource(resources, R.drawable.bonus_back);
		if("ja".equals(lang)){
			arrImg[1] = BitmapFactory.decodeResource(resources, R.drawable.bonus_text);
		}else{
			arrImg[1] = BitmapFactory.decodeResource(resources, R.drawable.bonus_text_en);
		}
		mWinStrong = new LibImg(arrImg, 250, 121);
		mWinStrong.setPos(140, WIN_TOP-60);

		// Each helper receives this view; they are created after the bitmaps and labels they may
		// draw with.
		libHTTP = new LibHTTP(this);
		libUDP = new LibUDP(this);
		damage = new GameDamage(this);
		effect = new GameEffect(this);
		msgBox = new GameMsgBox(this);
		itemBox = new GameItemBox(this);
		battle = new GameBattle(this);
		help = new GameHelp(this);

		DataUnit my = unitData[0];
		DataUnit enemy = unitData[1];
		my.userId = activity.userId[0];
		my.selialId = String.valueOf(my.userId);
		my.localIp = activity.localIp[0];
		my.globalIp = activity.globalIp[0];
		my.port = activity.portNum[0];

		enemy.userId = activity.userId[1];
		enemy.selialId = String.valueOf(enemy.userId);
		enemy.localIp = activity.localIp[1];
		enemy.globalIp = activity.globalIp[1];
		enemy.port = activity.portNum[1];

		// A matching global address means both players share a network, so the opponent is reached
		// through its local address.
		if(enemy.globalIp.equals(my.globalIp)){
			enemy.useIp = enemy.localIp;
		}else{
			enemy.useIp = enemy.globalIp;
		}
		libUDP.copySocket();

		// A non-positive opponent id means a CPU battle hosted by this device; otherwise the lower
		// userId hosts.
		if(enemy.userId<=0){
			cpuBattle = true;
			hostFlag = true;
		}else{
			if(my.userId<enemy.userId){
				hostFlag = true;
			}else{
				hostFlag = false;
			}
		}
	}

	/**
	 * Recycles the shared and per-unit bitmaps and releases the helper objects; it runs only from
	 * surfaceDestroyed after the loop has stopped.
	 */
	private void release(){
		try{
			arrImgRelease(mStatusBarImg);
			mStatusBarImg=null;
			arrImgRelease(mConnectImg);
			mConnectImg=null;

			battle.release();
			effect.release();
			msgBox.release();
			itemBox.release();

			for(DataUnit uData : unitData){
				uData.actBar.release();
				uData.sklBar.release();
				uData.hpBar.release();

				arrImgRelease(uData.chrImg);
				uData.stChrImg.release();
				uData.sklOkImg.release();
				imgRelease(uData.ballImg);
			}
			if(mWinBackImg!=null){
				mWinBackImg.release();
				mWinBackImg=null;
			}
			if(mWinMsgImg!=null)mWinMsgImg.release();
			if(mWinPointImg!=null)mWinPointImg.release();
			if(mWinLeft!=null)mWinLeft.release();
			if(mWinRight!=null)mWinRight.release();
			if(mWinStrong!=null)mWinStrong.release();

		}catch(Exception e){}
	}

	/**
	 * Recycles the bitmap; a null bitmap is ignored.
	 */
	public void imgRelease(Bitmap img){
		if(img!=null){
			img.recycle();
		}
	}

	/**
	 * Recycles each bitmap in the array; null entries and a null array are skipped.
	 */
	public void arrImgRelease(Bitmap[] arrImg){
		if(arrImg!=null){
			for(Bitmap img : arrImg){
				if(img!=null){
					img.recycle();
				}
			}
		}
	}
}
