/*
 * Runs a multiplayer battle screen on a SurfaceView: one scheduled thread calls doUpdate and then
 * doDraw about 30 times a second, and all drawing happens in a fixed 800x1350 logical space scaled
 * to the surface. The int scene moves through five stages: loading player status and images over
 * HTTP, UDP sync, the host handing out enemy and CPU data, the battle itself, and result
 * reporting. changeScene does each stage's one-time setup, and doUpdate decides when to move on.
 * Seven DataUnit slots hold four seats sorted by user ID plus three enemy slots, and the Game*
 * helpers that receive this view share them. Touches are mapped into logical space and routed to
 * the controller, item box, message box and target selection.
 */
package jp.peldavio.actionboss;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.R;

/**
 * ClickableViewAccessibility is suppressed because onTouchEvent consumes every touch itself and
 * never calls performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class BattleView extends SurfaceView implements SurfaceHolder.Callback {
	Resources resources;

	private Paint mConnectTextPaint;
	private LibImg mEndBtn;
	/**
	 * Screen-space band filled with the backdrop colour over the area below the battlefield;
	 * doDraw moves its top edge with the vertical scroll before each draw.
	 */
	private RectF mBattleMask=new RectF(0,800,800,1350);
	private Paint mMaskPaint=new Paint(Paint.ANTI_ALIAS_FLAG);

	private SurfaceHolder mSurfaceHolder;
	private ScheduledExecutorService mExecutor;

	/**
	 * Frame period in microseconds: 1000000/30 = 33333 with integer division, used as the fixed
	 * rate in surfaceCreated.
	 */
	private static final long FPS=30;
	private static final long INTERVAL=1000000/FPS;

	BattleActivity activity;
	String lang;
	int myWinPoint;
	String cpuDataList;
	/**
	 * mScaleX/mScaleY map logical 800x1350 coordinates to surface pixels for drawing; mTouchRate
	 * is the inverse, mapping touch pixels back to logical coordinates.
	 */
	private float mScaleX;
	private float mScaleY;
	static final int MAX_TOUCH=4;
	private PointF mTouchRate=new PointF();
	/**
	 * Pointer id held by each of the four touch slots, or -1 when the slot is free; static, so
	 * every instance of this view shares it.
	 */
	private static int [] mPointerID=new int[MAX_TOUCH];
	private PointF[]mTouchPoint=new PointF[MAX_TOUCH];
	/**
	 * Where each tracked touch went down; paired with mTouchPoint so taps can require both the
	 * down and up points inside the same rectangle.
	 */
	private PointF[]mTouchFirst=new PointF[MAX_TOUCH];
	private float mScrollX;
	private float mScrollY;
	/**
	 * Drag-to-look state used while the player is dead: mSlideTouchIdx is the slot driving the
	 * slide (-1 when none), mSlideX/Y is the live offset added to the camera, and mSaveSlideX/Y is
	 * the offset kept from earlier drags.
	 */
	private int mSlideTouchIdx;
	private float mSlideX;
	private float mSlideY;
	private float mSaveSlideX;
	private float mSaveSlideY;

	private static final int WIN_TOP=250;
	/**
	 * Frames left for the win-point banner; set to 90 and counted down in doDraw.
	 */
	private int mWinImgCount;

	boolean connectImgFlag;
	private LibImg mConnectImg;
	/**
	 * Tick counters: endWaitCount limits the wait for pending sends before the result report,
	 * resultCount paces the result uploads, and mHTTPcount paces the loading requests in scene 1.
	 */
	int endWaitCount;
	int resultCount;
	private int mHTTPcount;

	/**
	 * Held by doUpdate for a whole update tick.
	 */
	private final Object mLock=new Object();

	/**
	 * Current stage, 1 to 5; assigned at the end of changeScene, so the transition code still sees
	 * the previous value.
	 */
	int scene;

	/**
	 * Runs at a fixed rate, and within each frame the update always comes before the draw.
	 */
	private Runnable mMainLoop=new Runnable() {
		@Override
		public void run() {
			doUpdate();
			doDraw();
		}
	};

	/**
	 * hostIdx and myIdx index unitData after the sort in initData; myTargetIdx is the unit marked
	 * with the target image and changes when a unit is tapped.
	 */
	int hostIdx;
	int myIdx;
	/**
	 * Slots 0 to 3 are the seats in ascending user ID order; slots 4 to 6 are the non-player
	 * units, and setEnemyStatus gives slot 4 boss stats.
	 */
	DataUnit[]unitData;
	int myTargetIdx;

	boolean startBattle;

	GameBattle battle;
	GameStatus status;
	GameEffect effect;
	GameMission mission;
	GameController controller;
	GameDamage damage;
	GameItemBox itemBox;
	GameMsgBox msgBox;
	GameStage stage;

	LibHTTP libHTTP;
	LibUDP libUDP;

	//trueならサーフェス破棄時に画像を解放する
	boolean releaseFlag;

	boolean cpuOnlyBattle;

	Bitmap mBackImg;

	private LibImg mCoopBackImg;
	private LibImg mCoopBackImg2;

	/**
	 * Frames left to show the animated alternate backgrounds in doDraw; the second one takes
	 * priority when both are running.
	 */
	int coopBackCount;
	int coopBackCount2;

	/**
	 * Animation counters advance once every seven ticks: mAnimeCount counts up past 6 and is then
	 * reset to 0.
	 */
	private static final int ANIME_COUNT_SPD=6;
	private int mAnimeCount;
	boolean animeChangeFlag;
	/**
	 * Each animeNumN cycles through 0 to N-1 for N-frame animations.
	 */
	int animeNum2;
	int animeNum4;
	int animeNum5;
	int animeNum6;
	int animeNum9;
	int animeNum10;

	private LibImg mWinLeft;
	private LibImg mWinRight;
	private LibFrameText mReadyLabel;
	private LibFrameText mResultLabel;
	private LibFrameText mSubResultLabel;
	/**
	 * resultOK or resultNG ends the scene 5 reporting loop and reveals the end button; result==1
	 * selects the MVP summary.
	 */
	boolean resultOK;
	boolean resultNG;
	int result;
	int myResultId;
	/**
	 * Highest starting HP among players whose status has loaded; setEnemyStatus uses it as a floor
	 * for enemy HP.
	 */
	int strongPlayerHp;
	private LibImg mWinMsgImg;
	private LibImg mWinPointImg;
	private LibImg[] mWinNumImg;
	/**
	 * True when the win points shown are 300 or more; turns on the side decorations of the banner.
	 */
	boolean strong;
	private LibImg mWinBackImg;
	private Bitmap mTargetImg;

	/**
	 * The constructor wires the surface callbacks, builds all data and helpers, and enters scene
	 * 1.
	 */
	public BattleView(BattleActivity context_) {
		super(context_);

		mSurfaceHolder=getHolder();
		mSurfaceHolder.addCallback(this);
		setClickable(true);

		activity=context_;
		lang=context_.lang;
		myWinPoint=context_.winPoint;

		resources=context_.getResources();	
		// Must run before changeScene(1) at the end, which positions mConnectImg, an image created
		// here.
		initData();

		battle=new GameBattle(this);
		controller=new GameController(this);
		effect=new GameEffect(this);
		damage=new GameDamage(this);
		mission=new GameMission(this);
		itemBox=new GameItemBox(this);
		msgBox=new GameMsgBox(this);
		stage=new GameStage(this);
		status=new GameStatus(this);
		libHTTP=new LibHTTP(this);
		libUDP=new LibUDP(this);		

		// The touch point objects are reused for every event and updated in place.
		for(int i=0;i<MAX_TOUCH;i++){
			mTouchPoint[i]=new PointF();
			mTouchFirst[i]=new PointF();
		}

		changeScene(1);
	}

	/**
	 * Runs the one-time setup of the stage being entered and then records it in scene; doUpdate
	 * calls this in the order 1 to 5 once each stage's completion conditions hold.
	 */
	public void changeScene(int scene_){

		// 遷移時処理
		Log.v("テスト", "◆ シーン変更開始="+scene_);
		if(scene_==1){
			// The loading indicator sits low on the screen during stages 1 to 3.
			mConnectImg.setPos(40,1100);
			connectImgFlag=true;

		}else if(scene_==2){
			activity.playBGM();

			itemBox.init();
			//ソケットをコピーして受信開始
			libUDP.copySocket();
			libUDP.ReceiveStart();

			// The sync message is only needed when other humans are present.
			if(cpuOnlyBattle==false){
				libUDP.sendSync();
			}

		}else if(scene_==3){

			//敵ステータス設定
			setEnemyStatus();

			// Only the host builds the stage and CPU stats and broadcasts them; guests wait in
			// scene 3 until their gameDataFlag is set.
			if(myIdx==hostIdx){
				stage.createStage();

				initCpuData();

				if(cpuOnlyBattle==false){
					libUDP.sendGameData();
				}
			}

		}else if(scene_==4){
			for(DataUnit data:unitData){
				Log.v("テスト", "ソート後 ID="+data.userId);
			}
			Log.v("テスト", "ホストidx"+hostIdx);
			Log.v("テスト", "自分idx"+myIdx);

			msgBox.openBox();

			startBattle=true;
			connectImgFlag=false;
			mConnectImg.setPos(40,700);
			if(activity.winPointEnable==1){
				setWinPointHelp(myWinPoint);
			}
			// 50 frames of the Ready/Go countdown; controller and battle updates stay off until it
			// reaches 0.
			readyCount=50;
			// By this point every seat's imgNum must be set, including CPU seats filled from the
			// scene 3 data.
			loadChrImg();
			initUnitVal();
			status.initStatus();
			stage.setStage();
			battle.initRadar();

		}else if(scene_==5){
			itemBox.closeBox();
			msgBox.openBox();

			activity.setVolumeBGM(0.4f, 0.4f);
			// A battle that never started, or a game with win points disabled, skips reporting and
			// goes straight to the NG state.
			if(startBattle==false || activity.winPointEnable==0){
				resultNG=true;

			}else{
				// Result 1 gets the MVP summary; any other result gives a flat 3 points plus this
				// player's item points, so 4 items give 7.
				if(result==1){
					showMvp();
				}else{
					myWinPoint=3;

					int itemPoint=itemBox.totalItem[myIdx];
					myWinPoint+=itemPoint;
					String str1;
					String str2;

					if("ja".equals(activity.lang)==true){
						str1=" 勝点獲得";
						str2="標準勝点 : 3\n";
						str2+="アイテムポイント : "+itemPoint+"\n\n";
						str2+="合計勝点 : "+myWinPoint;
					}else{
						str1=" Get win points";
						str2="Win points : 3\n";
						str2+="Item points : "+itemPoint+"\n\n";
						str2+="Total points : "+myWinPoint;
					}
					String str3="OK";
					activity.createDialog(str1,str2,str3);
				}
			}
		}

		scene=scene_;
		Log.v("テスト", "◆ シーン変更OK="+scene_);
	}

	/**
	 * Advances one tick under mLock: pumps UDP, applies pending unit events in CPU-only games,
	 * steps the animation counters, then runs the logic of the current scene, which may call
	 * changeScene.
	 */
	private void doUpdate(){
		synchronized (mLock) {
			// Read before the scene branches because the guest check in scene 3 and the send wait
			// in scene 5 both use it.
			DataUnit my=unitData[myIdx];
			libUDP.upDate();
			// In CPU-only games every unit's queued flags are applied here on each tick.
			if(cpuOnlyBattle==true){
				for(DataUnit data:unitData){
					setFlagEvent(data);
				}
			}
			animation();
			if(scene==1){

				//通信完了フラグがOKなら次へ
				boolean flag=true;

				//ステージ背景画像通信
				if(mBackImg==null){
					// The background is requested at ticks 0, 30, 60 and so on until setBackImg
					// stores it.
					flag=false;
					if(mHTTPcount%30==0){
						libHTTP.getBackImg(activity.bgImg);
					}
				}

				//通信開始
				for(DataUnit data:unitData){
					// Each unit still missing its data is requested again every 40 ticks, so a
					// failed request or parse is simply retried.
					if(mHTTPcount%40==0){
						//ステータス取得
						if(data.userId>0 && data.initFlag==false){
							libHTTP.getUserStatus(data.userId);
						}

						if(data.idx==4 && data.initFlag==false){
							libHTTP.getEnemyImg(activity.enemyImg[0]);
						}
						if(data.idx==5 && data.initFlag==false){
							libHTTP.getEnemyImg(activity.enemyImg[1]);
						}
						if(data.idx==6 && data.initFlag==false){
							if(activity.enemyImg[1].equals(activity.enemyImg[2])==false){
								libHTTP.getEnemyImg(activity.enemyImg[2]);
							}
						}
					}
					// Any player without status, or any enemy slot 4 to 6 not yet initialised,
					// keeps flag false and holds the view in scene 1.
					if((data.userId>0 && data.initFlag==false)
							|| (data.idx==4 && data.initFlag==false)
							|| (data.idx==5 && data.initFlag==false)
							|| (data.idx==6 && data.initFlag==false)){
						flag=false;
					}
				}

				mHTTPcount++;
				if(flag==true){
					changeScene(2);
				}


			}else if(scene==2){
				if(cpuOnlyBattle==true){
					changeScene(3);
				}else{

					//同期完了フラグがOKなら次へ
					boolean flag=true;
					// Every other seated, connected player must have reported sync; disconnected
					// or empty seats do not block.
					for(int i=0;i<MAX_TOUCH;i++){
						DataUnit data=unitData[i];
						if(data.idx==myIdx){
						}else if(data.userId<=0){
						}else if(data.disconnectFlag==true){
						}else if(data.syncFlag==false){
							flag=false;
						}
					}

					if(flag==true){
						changeScene(3);
					}

				}

			}else if(scene==3){
				if(cpuOnlyBattle==true){
					changeScene(4);
				}else{

					//ゲームデータ受信完了フラグがOKなら次へ
					if(myIdx==hostIdx){
						//ホストの場合

						boolean flag=true;
						// The host waits until every other connected player has the game data
						// flagged; the loop stops at the first one still missing.
						for(int i=0;i<MAX_TOUCH;i++){
							DataUnit data=unitData[i];
							if(i==myIdx){
							}else if(data.userId<=0){
							}else if(data.disconnectFlag==true){
							}else if(data.gameDataFlag==false){
								flag=false;
								break;
							}
						}

						if(flag==true){
							changeScene(4);
						}

					}else{
						//ゲストの場合
						if(my.gameDataFlag==true){
							//自分のゲームデータセットが完了していたら次へ
							changeScene(4);
						}
					}
				}
			}else if(scene==4 || scene==5){
				if(scene==4){
					// Gameplay logic stays paused until the Ready/Go countdown ends.
					if(readyCount<=0){
						controller.upDate();
						battle.upDate();
					}
				}else if(scene==5){
					//強制終了・勝利報告
					if(resultOK==false && resultNG==false){

						//直前の処理を完了させるためのwait
						if((my.sendList.size()!=0 || my.reList.size()!=0)&& endWaitCount<60){
							endWaitCount++;
							return;
						}

						//一定間隔で通信
						if(resultCount%30==0){
							// Reports go out at resultCount 0, 30, and so on up to 270, ten in
							// all; at 271 the report is given up and marked NG.
							libHTTP.sendResult();
						}

						//一定回数を超えたら失敗設定
						if(resultCount>270){
							setResultNGtext();
							resultNG=true;

						}

						resultCount++;
					}	
				}

				// The item box and the message box exclude each other: each one only updates while
				// the other has state 0.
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
	 * Draws one frame on the locked canvas in logical coordinates: before scene 4 only the
	 * connection text, from scene 4 on the world layers, camera, HUD and overlays.
	 */
	private void doDraw(){
		Canvas canvas=null;
		try{

			canvas=mSurfaceHolder.lockCanvas();
			canvas.scale(mScaleX, mScaleY);
			canvas.drawARGB(255, 30,30,30);

			// From scene 4 on, the alternate animated backgrounds replace the stage background
			// while their counters run, and the second one takes priority.
			if(scene<4){

				drawConnectText(canvas);

			}else{

				//背景描画
				if(coopBackCount2>0){
					coopBackCount2--;
					mCoopBackImg2.draw(animeNum5, canvas);
				}else if(coopBackCount>0){
					coopBackCount--;
					mCoopBackImg.draw(animeNum5, canvas);
				}else{
					canvas.drawBitmap(mBackImg, 0, 0, null);
				}

				DataUnit my=unitData[myIdx];

				// The camera keeps the player 360 logical units from the top-left, clamped to x
				// 0..2400 and y -1000..0; for example, a player at x 100 gives -260, which is
				// clamped to 0.
				float scrollX=my.pos.x-360;
				float scrollY=my.pos.y-360;
				// While the player is dead, the drag offset lets them look around.
				if(my.deathFlag==true){
					scrollX+=mSlideX;
					scrollY+=mSlideY;
				}
				//画面外にスクロールさせない処理
				if(scrollX<0){
					scrollX=0;
				}else if(scrollX>2400){
					scrollX=2400;
				}
				if(scrollY>0){
					scrollY=0;
				}else if(scrollY<-1000){
					scrollY=-1000;
				}
				mScrollX=scrollX;
				mScrollY=scrollY;


				stage.draw(scrollX,scrollY,canvas);
				battle.draw(scrollX,scrollY,canvas);

				//ターゲットキャラ

				DataUnit target=unitData[myTargetIdx];
				// The marker for slot 4 is drawn 65 above the unit's position instead of 20.
				if(target.deathFlag==false){
					float tmpX;
					float tmpY;
					if(target.idx==4){
						tmpX=target.pos.x-20-scrollX;
						tmpY=target.pos.y-65-scrollY;
					}else{
						tmpX=target.pos.x-20-scrollX;
						tmpY=target.pos.y-20-scrollY;
					}
					canvas.drawBitmap(mTargetImg,tmpX,tmpY,null);
				}
				effect.draw(scrollX, scrollY, canvas);
				damage.draw(scrollX,scrollY,canvas);
				mission.draw(scrollX,scrollY,canvas);
				msgBox.drawTalk(scrollX,scrollY,canvas);
				// The mask's top follows the scroll: at scrollY 0 it covers 800 to 1350, and from
				// scrollY -550 downward its top is at or past the bottom of the screen.
				mBattleMask.top=800-scrollY;
				canvas.drawRect(mBattleMask,mMaskPaint);
				controller.draw(canvas);
				status.draw(canvas);
				if(msgBox.state==0){
					itemBox.draw(canvas);
				}
				if(itemBox.state==0){
					msgBox.draw(canvas);
				}

				if(mWinImgCount>0){
					mWinImgCount--;
					drawWinPoint(canvas);
				}
				// 50-frame countdown: while readyCount is 25 or more, "Ready" grows from 81 to
				// 105, then "Go" grows from 76 to 100; the size is computed after the decrement.
				if(readyCount>0){
					readyCount--;
					if(readyCount>=25){
						int tmpCount=130-readyCount;
						mReadyLabel.paint.setTextSize(tmpCount);
						mReadyLabel.paintStroke.setTextSize(tmpCount);
						mReadyLabel.drawCenter("Ready",400,410,canvas);	
					}else{
						int tmpCount=100-readyCount;
						mReadyLabel.paint.setTextSize(tmpCount);
						mReadyLabel.paintStroke.setTextSize(tmpCount);
						mReadyLabel.drawCenter("Go",400,410,canvas);
					}
					// When the countdown ends, the message box is closed unless firstTouch is set.
					if(readyCount==0 && msgBox.firstTouch==false){
						msgBox.closeBox();
					}
				}
			}
			// Result labels are drawn in scene 5 whatever the earlier branch drew; the end button
			// appears only once reporting has finished, either way.
			if(scene==5){
				mResultLabel.draw(canvas);
				mSubResultLabel.draw(canvas);
				if(resultOK==true || resultNG==true){
					mEndBtn.draw(canvas);
				}
			}else if(connectImgFlag==true){
				mConnectImg.draw(animeNum4, canvas);
			}

		}finally{
			// Posting only happens when a canvas was obtained; the finally block unlocks the
			// surface even if drawing throws.
			if(canvas!=null){
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Maps each touch into logical coordinates and tracks up to four pointers in fixed slots;
	 * input is ignored until the battle scene.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){

		if(scene<4){
			return true;
		}

		DataUnit my=unitData[myIdx];
		int eventAction=event.getActionMasked();
		//		ポインターIDを取得
		int index=event.getActionIndex();
		int pointerId=event.getPointerId(index);

		float x=event.getX(index)*mTouchRate.x;
		float y=event.getY(index)*mTouchRate.y;

		switch(eventAction){
		// A fresh gesture resets every slot: the first finger takes slot 0 and the rest are freed.
		case MotionEvent.ACTION_DOWN:
			for(int i=0;i<MAX_TOUCH;i++){
				if(i==0){
					mPointerID[i]=pointerId;
					mTouchPoint[i].set(x, y);
					mTouchFirst[i].set(x, y);
					if(msgBox.state==0){
						controller.touchFirst(i,mTouchPoint[i]);
					}

				}else{
					mPointerID[i]=-1;
				}
			}
			break;
		// Extra fingers take the first free slot; a fifth finger finds none and is ignored.
		case MotionEvent.ACTION_POINTER_DOWN:		//2本目～
			for(int i=0;i<MAX_TOUCH;i++){
				if(mPointerID[i]==-1){
					mPointerID[i]=pointerId;
					mTouchPoint[i].set(x, y);
					mTouchFirst[i].set(x, y);
					if(msgBox.state==0){
						controller.touchFirst(i, mTouchPoint[i]);
					}
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			for(int i=0;i<MAX_TOUCH;i++){
				if(mPointerID[i]>=0){
					// Every tracked pointer is refreshed on each move because one MOVE event
					// carries all pointers; the (int) cast truncates the raw pixels before
					// scaling.
					int idx=event.findPointerIndex(mPointerID[i]);
					mTouchPoint[i].x=(int)event.getX(idx)*mTouchRate.x;
					mTouchPoint[i].y=(int)event.getY(idx)*mTouchRate.y;

					if(msgBox.state==0){
						controller.touchMove(i, mTouchPoint[i]);
						itemBox.touchMove(mTouchFirst[i],mTouchPoint[i]);

						// The first slot to move becomes the slide slot until it lifts.
						if(mSlideTouchIdx==-1){
							mSlideTouchIdx=i;
						}
						//死亡中はドラッグで画面をスライドさせる
						if(my.deathFlag==true && mSlideTouchIdx==i){
							float downX=mTouchFirst[i].x;
							float downY=mTouchFirst[i].y;
							float moveX=mTouchPoint[i].x;
							float moveY=mTouchPoint[i].y;
							// The offset is the down point minus the current point, so dragging
							// left moves the camera right: down at x 400 and now at 300 adds 100
							// to the saved offset. A slide is not extended in a direction where
							// the camera is already at its limit.
							float slideX=downX-moveX;
							float slideY=downY-moveY;
							//左右移動可能範囲
							if((mScrollX<=0&&slideX<0)||(mScrollX>=2400&&slideX>0)){}
							else{
								mSlideX=mSaveSlideX+slideX;
							}
							if((mScrollY<=-1100&&slideY<0)||(mScrollY>=0&&slideY>0)){}
							else{
								mSlideY=mSaveSlideY+slideY;
							}

						}
					}
					if(itemBox.state==0){
						msgBox.touchMove(mTouchFirst[i],mTouchPoint[i]);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:			//FALLTHROUGH
		case MotionEvent.ACTION_CANCEL:
			for(int i=0;i<MAX_TOUCH;i++){
				if(mPointerID[i]==pointerId){
					mPointerID[i]=-1;
					//ターゲット設定
					for(DataUnit data:unitData){
						// A tap selects a unit only when both the down and up points fall inside
						// its draw rect; with overlapping rects the later unit in array order
						// wins, and the sound plays only when the target changes.
						RectF rect=data.getDrawRect(mScrollX, mScrollY);	            		
						if(rect.contains(mTouchFirst[i].x,mTouchFirst[i].y)&&rect.contains(mTouchPoint[i].x,mTouchPoint[i].y)&&myTargetIdx!=data.idx){
							activity.playSE(0);
							myTargetIdx=data.idx;
							status.upDateTarget(myTargetIdx);
						}
					}
					if(msgBox.state==0){
						controller.touchUp(i,mTouchFirst[i],mTouchPoint[i]);
						itemBox.touchUp(mTouchFirst[i],mTouchPoint[i]);
						status.touchUp(mTouchFirst[i],mTouchPoint[i]);
						//スライド終了時に位置を保存
						if(mSlideTouchIdx==i){
							// Saving the offset on release lets the next drag continue from where
							// this one stopped.
							mSlideTouchIdx=-1;
							mSaveSlideX=mSlideX;
							mSaveSlideY=mSlideY;
						}
					}
					if(itemBox.state==0){
						msgBox.touchUp(mTouchFirst[i],mTouchPoint[i]);
					}

					//ゲームフィニッシュ
					if(scene==5 && (resultOK==true || resultNG==true)){
						// The end button needs both points inside it, so sliding off cancels; only
						// the last finger up can exit.
						if(mEndBtn.dst.contains(mTouchFirst[i].x,mTouchFirst[i].y)&&mEndBtn.dst.contains(mTouchPoint[i].x,mTouchPoint[i].y)){
							activity.exitGame();
						}
					}
					break;
				}
			}
			break;
		// Same as ACTION_UP for a finger that is not the last, but without the end button check.
		case MotionEvent.ACTION_POINTER_UP:
			for(int i=0;i<MAX_TOUCH;i++){
				if(mPointerID[i]==pointerId){
					mPointerID[i]=-1;
					//ターゲット設定
					for(DataUnit data:unitData){

						RectF rect=data.getDrawRect(mScrollX, mScrollY);	            		
						if(rect.contains(mTouchFirst[i].x,mTouchFirst[i].y)&&rect.contains(mTouchPoint[i].x,mTouchPoint[i].y)&&myTargetIdx!=data.idx){
							activity.playSE(0);
							myTargetIdx=data.idx;
							status.upDateTarget(myTargetIdx);
						}
					}
					if(msgBox.state==0){
						controller.touchUp(i,mTouchFirst[i],mTouchPoint[i]);
						itemBox.touchUp(mTouchFirst[i],mTouchPoint[i]);
						status.touchUp(mTouchFirst[i],mTouchPoint[i]);
						//スライド終了時に位置を保存
						if(mSlideTouchIdx==i){
							mSlideTouchIdx=-1;
							mSaveSlideX=mSlideX;
							mSaveSlideY=mSlideY;
						}
					}
					if(itemBox.state==0){
						msgBox.touchUp(mTouchFirst[i],mTouchPoint[i]);
					}

					break;
				}

			}

			break;
		}

		return true;
	}
	/**
	 * Called once per tick; every seventh tick it flips animeChangeFlag and advances each counter
	 * modulo its frame count, so animeNum4 goes 0, 1, 2, 3, 0.
	 */
	public void animation(){

		mAnimeCount++;
		if(mAnimeCount>ANIME_COUNT_SPD){

			mAnimeCount=0;
			animeChangeFlag=!animeChangeFlag;
			animeNum2++;
			if(animeNum2>=2){
				animeNum2=0;
			}
			animeNum4++;
			if(animeNum4>=4){
				animeNum4=0;
			}
			animeNum5++;
			if(animeNum5>=5){
				animeNum5=0;
			}
			animeNum6++;
			if(animeNum6>=6){
				animeNum6=0;
			}
			animeNum9++;
			if(animeNum9>=9){
				animeNum9=0;
			}
			animeNum10++;
			if(animeNum10>=10){
				animeNum10=0;
			}
		}
	}

	/**
	 * Shows the image loading status at y 730 and, after scene 1, one line per other seated
	 * player, each 50 below the last, in Japanese when lang is "ja".
	 */
	private void drawConnectText(Canvas canvas){
		Paint paint=mConnectTextPaint;

		boolean jpn=false;
		if("ja".equals(lang)==true){
			jpn=true;
		}
		StringBuilder message = new StringBuilder();
		if(jpn==true){
			message.append("画像の読み込み:");
			if(scene<=1){
				message.append("通信中...");
			}else{
				message.append("OK!");
			}
		}else{
			message.append("Loading images:");
			if(scene<=1){
				message.append("connecting");
			}else{
				message.append("OK!");
			}
		}
		float x=40;

		float y=730;
		canvas.drawText(message.toString(),x,y,paint);
		if(scene!=1){
			for(int i=0;i<MAX_TOUCH;i++){
				DataUnit data=unitData[i];
				if(data.userId<=0){
				}else if(i==myIdx){
				}else{
					message = new StringBuilder();
					message.append(data.name);
					message.append(":");
					if(jpn==true){
						if(data.disconnectFlag==true){
							message.append("通信切断");
						}else if(data.syncFlag==true){
							message.append("OK!");
						}else{
							message.append("通信中...");
						}
					}else{
						if(data.disconnectFlag==true){
							message.append("disconnect");
						}else if(data.syncFlag==true){
							message.append("OK!");
						}else{
							message.append("connecting");
						}
					}
					y+=50;
					canvas.drawText(message.toString(),x,y,paint);
				}
			}
		}
	}

	/**
	 * Applies the one-shot event fields stored on a unit (attack, effect, damage from each source,
	 * block hit, mission, boss SP) and clears each one after use so it fires once.
	 */
	public void setFlagEvent(DataUnit data){
		//攻撃
		if(data.atkFlag!=-1){
			controller.setAtk(data.idx, data.atkFlag);
			data.atkFlag=-1;
		}

		//アニメーションイフェクト処理
		if(data.effKind!=-1){
			effect.setEffect(data.effKind,data);		
			data.effKind=-1;
		}

		//ダメージ
		for(int i=0;i<data.dmgFlag.length;i++){
			// dmgFlag is indexed by source unit i; each non-zero entry is one pending damage
			// value.
			if(data.dmgFlag[i]!=0){

				//連鎖ダメージ設定
				if(data.idx>=4 && i<4 && data.chainUnitFlag[i]==1){
					// For an enemy hit by a player whose chain flag is 1, the flag becomes 2, so
					// the chain is set only once.
					data.chainUnitFlag[i]=2;
					damage.setChain(data,data.chainNum);
				}

				//シールド設定
				int tmp=data.dmgFlag[i];
				// A shield charge cuts negative values to 30%, truncated toward zero but never to
				// 0: -10 gives -3, and -2 gives 0, which becomes -1.
				if(data.shield>0 && tmp<0){
					data.shield--;
					float shieldTmp=0.3f;
					tmp=(int)(tmp*shieldTmp);
					if(tmp==0){
						tmp=-1;
					}
				}

				damage.setDamage(i,data,tmp);
				data.dmgFlag[i]=0;
			}
		}

		//ブロック衝突
		if(data.blockFlag!=-1){
			stage.setBlockHit(data.idx, data.blockFlag);
			data.blockFlag=-1;
		}

		//ミッション達成
		if(data.missionFlag!=-1){
			mission.objData[data.missionFlag].delFlag=true;

			//ミッション達成音声
			if(mission.successUnit[data.idx]==false){
				activity.playBigSE(6);
				//ミッション達成テキスト
				StringBuilder message = new StringBuilder();
				message.append(data.name);

				if("ja".equals(lang)==true){
					message.append("はミッションを達成した");
				}else{
					message.append(" completed the mission");
				}

				battle.setLog(message.toString(), Color.YELLOW);
			}
			//どちらにしろ2回目達成を禁止
			mission.successUnit[data.idx]=true;
		}

		//ボスSP
		if(data.enemySpFlag!=0){
			battle.setBossSP(data,data.enemySpFlag);
			data.enemySpFlag=0;
		}

	}
	/**
	 * Draws the banner on each frame while mWinImgCount runs; in the last 30 frames the shared
	 * alpha, read from the back image, drops by 10 per frame, so 255 reaches 0 after 26 frames.
	 */
	public void drawWinPoint(Canvas canvas){
		if(mWinImgCount<30){
			int alpha=mWinBackImg.paint.getAlpha();
			if(alpha>0){
				alpha-=10;
				if(alpha<0){
					alpha=0;
				}
				mWinBackImg.paint.setAlpha(alpha);
				mWinMsgImg.paint.setAlpha(alpha);
				mWinPointImg.paint.setAlpha(alpha);
				for(int i=0;i<mWinNumImg.length;i++){
					mWinNumImg[i].paint.setAlpha(alpha);
				}
				mWinLeft.paint.setAlpha(alpha);
				mWinRight.paint.setAlpha(alpha);
			}
		}
		mWinBackImg.draw(canvas);
		mWinMsgImg.draw(canvas);
		mWinPointImg.draw(canvas);
		for(int i=0;i<mWinNumImg.length;i++){
			mWinNumImg[i].draw(canvas);
		}
		if(strong==true){
			mWinLeft.draw(animeNum2, canvas);
			mWinRight.draw(animeNum2, canvas);
		}
	}

	/**
	 * Builds digit images from drawables named s0 to s9, the rightmost digit first at x 522 and
	 * each next one 38 to the left: 125 puts 5 at 522, 2 at 484 and 1 at 446. It then resets every
	 * alpha to opaque and shows the banner for 90 frames.
	 */
	public void setWinPointHelp(int n_){
		int alpha;
		if(n_>=300){
			strong=true;
		}
		Resources res=resources;
		String str=String.valueOf(n_);
		int digit=str.length();
		mWinNumImg=new LibImg[digit];

		for(int i=0;i<digit;i++){
			int intImg=Integer.parseInt(str.substring(digit-i-1,digit-i));
			int id=res.getIdentifier("s"+intImg, "drawable",activity.getPackageName());
			Bitmap bmp=BitmapFactory.decodeResource(res, id);
			mWinNumImg[i]=new LibImg(bmp,40,48);
			float x=522-38*i;
			mWinNumImg[i].setPos(x,296);
		}

		alpha=255;
		mWinBackImg.paint.setAlpha(alpha);
		mWinMsgImg.paint.setAlpha(alpha);
		mWinPointImg.paint.setAlpha(alpha);
		for(int i=0;i<mWinNumImg.length;i++){
			mWinNumImg[i].paint.setAlpha(alpha);
		}
		mWinLeft.paint.setAlpha(alpha);
		mWinRight.paint.setAlpha(alpha);
		mWinImgCount=90;
	}

	/**
	 * Both labels are centred on x 400, the main one at y 500 and the sub one at y 400.
	 */
	public void setResultText(String main_,String sub_){
		mResultLabel.setCenterText(main_, 400,500);
		mSubResultLabel.setCenterText(sub_, 400,400);
	}

	public void setResultNGtext(){
		String str;
		if("ja".equals(lang)==true){
			str="結果の送信に失敗しました";
		}else{
			str="connect error";
		}
		mSubResultLabel.setCenterText(str, 400,400);
	}
	/**
	 * Frames left in the Ready/Go countdown; set to 50 on entering scene 4.
	 */
	int readyCount;
	/**
	 * The bitmap passed in is recycled unless it is kept as the background. Only the first one
	 * that arrives during scene 1 is kept, as a scaled copy.
	 */
	public void setBackImg(Bitmap img){
		if(scene==1){
			if(mBackImg==null){
				mBackImg=Bitmap.createScaledBitmap(img, 800, 1350, true);
			}
		}
		// createScaledBitmap can return the same object when no scaling is needed, so the source
		// is recycled only when it is not the kept background.
		if(mBackImg!=img){
			img.recycle();
		}
	}

	/**
	 * Parses a newline-separated status reply for seat id once: field 0 is the name cut to 10
	 * characters, 1 the level, 2 max HP, 4 to 6 atk, def and dex, 7 the job, 9 the image name, 18
	 * to 23 the support and item effects, and for this player 11 the result id and 13 the items.
	 */
	public void setStatus(int id,String text){
		DataUnit data=unitData[id];
		if(data.initFlag==false){
			try{
				String arr[] = text.split("\n");
				String res=arr[0];

				final int  NICK_LENGTH=10;
				if(res.length()>NICK_LENGTH){
					res=res.substring(0, NICK_LENGTH);
				}

				data.name=res;
				data.lv=Integer.parseInt(arr[1]);
				data.maxHp=Integer.parseInt(arr[2]);
				data.hp=data.maxHp;
				data.atk=Integer.parseInt(arr[4]);
				data.def=Integer.parseInt(arr[5]);
				data.dex=Integer.parseInt(arr[6]);

				data.job=arr[7];
				data.imgNum=arr[9];

				data.ouenKouka[0]=Integer.parseInt(arr[18].trim());
				data.ouenKouka[1]=Integer.parseInt(arr[19].trim());
				data.ouenKouka[2]=Integer.parseInt(arr[20].trim());
				data.itemKouka[0]=Integer.parseInt(arr[21].trim());
				data.itemKouka[1]=Integer.parseInt(arr[22].trim());
				data.itemKouka[2]=Integer.parseInt(arr[23].trim());

				if(id==myIdx){
					myResultId=Integer.parseInt(arr[11]);
					itemBox.myItem=arr[13];
				}

				// Tracks the highest starting HP for setEnemyStatus.
				if(data.hp>strongPlayerHp){
					strongPlayerHp=data.hp;
				}

			}catch (Exception e) {
				// Any parse failure leaves initFlag false, so scene 1 requests the status again.
				return;
			}

			battle.upDateHp(data,0);

			data.initFlag=true;
		}
	}
	/**
	 * For each of the four seats, loads imgNum_0 to imgNum_4 scaled to 120 as row 0 and their
	 * mirrored copies as row 1, then cuts four 42x42 tiles from the game_char sheet into rows 2
	 * and 3 at 84x84.
	 */
	private void loadChrImg(){
		int width=120;
		int height=120;

		Matrix m=new Matrix();
		m.preScale(-1, 1);
		for(int i=0;i<MAX_TOUCH;i++){
			DataUnit data=unitData[i];
			//向き
			for(int j=0;j<5;j++){
				int id=resources.getIdentifier(data.imgNum+"_"+j, "drawable",activity.getPackageName());
				Bitmap bmp=BitmapFactory.decodeResource(resources, id);
				data.chrImg[0][j]=Bitmap.createScaledBitmap(bmp, width, height, true);
				// The source is recycled only when scaling produced a new bitmap.
				if(data.chrImg[0][j]!=bmp){
					bmp.recycle();
				}
				data.chrImg[1][j]=Bitmap.createBitmap(data.chrImg[0][j], 0, 0, width, height, m,true);
			}

			// Takes the part after the first 'c': "c5_2" splits into "" and "5_2", giving
			// game_char_5_2.
			String[] text = data.imgNum.split("c");
			String str="game_char_"+text[1];
			int id=resources.getIdentifier(str, "drawable",activity.getPackageName());
			Bitmap bmp=BitmapFactory.decodeResource(resources, id);
			int resizeW=84;
			int resizeH=84;

			for(int j=0;j<2;j++){
				// Row 2 takes the tiles at x 42 and 84 on the second tile row; row 3 takes x 0 and
				// 42 on the first.
				Bitmap tmpBmp=Bitmap.createBitmap(bmp, 0+j*42+42, 42, 42, 42);
				data.chrImg[2][j]=Bitmap.createScaledBitmap(tmpBmp,resizeW, resizeH, true);
				tmpBmp.recycle();
				tmpBmp=Bitmap.createBitmap(bmp, 0+j*42,0, 42, 42);
				data.chrImg[3][j]=Bitmap.createScaledBitmap(tmpBmp,resizeW, resizeH, true);
				tmpBmp.recycle();
			}
			bmp.recycle();
		}
	}

	/**
	 * Cuts an enemy sheet into a 3x4 grid of equal tiles, scales them to 180 for slot 4 or 100
	 * otherwise, and maps the tiles into the six-column chrImg rows; a sheet that arrives after
	 * the slot is initialised is just recycled.
	 */
	public void setEnemyData(int num,Bitmap bmp){
		DataUnit data=unitData[num];

		int width;
		int height;
		if(num==4){
			width=180;
			height=180;
		}else{
			width=100;
			height=100;
		}

		if(data.initFlag==true){
			bmp.recycle();
		}else{
			//3x4に並んだ画像を切り出す
			final int IMG_NUM=12;
			int imgW=bmp.getWidth()/3;
			int imgH=bmp.getHeight()/4;
			int imgNum=IMG_NUM;
			Bitmap[]tmpBmp=new Bitmap[imgNum];
			for(int i=0;i<imgNum;i++){
				// Tile i lies at column i%3 and row i/3; a 300x400 sheet has 100x100 tiles, and
				// tile 7 starts at (100, 200).
				int x=0+i%3*imgW;
				int y=0+i/3*imgH;
				Bitmap bmp2=Bitmap.createBitmap(bmp,x,y,imgW,imgH);
				tmpBmp[i]=Bitmap.createScaledBitmap(bmp2,width,height,true);
				bmp2.recycle();
			}
			bmp.recycle();

			Matrix m=new Matrix();
			m.preScale(-1, 1);

			data.chrImg[0][0]=tmpBmp[3];
			data.chrImg[0][1]=tmpBmp[6];
			// One mirrored copy of tile 2 fills columns 2 to 4 of row 0, and tile 2 itself fills
			// columns 2 to 4 of row 1, so these entries share bitmaps.
			Bitmap bmp3=Bitmap.createBitmap(tmpBmp[2], 0, 0, width, height, m,true);
			data.chrImg[0][2]=bmp3;
			data.chrImg[0][3]=bmp3;
			data.chrImg[0][4]=bmp3;
			data.chrImg[0][5]=tmpBmp[0];

			data.chrImg[1][0]=tmpBmp[5];
			data.chrImg[1][1]=tmpBmp[8];
			data.chrImg[1][2]=tmpBmp[2];
			data.chrImg[1][3]=tmpBmp[2];
			data.chrImg[1][4]=tmpBmp[2];
			data.chrImg[1][5]=tmpBmp[1];

			data.chrImg[2][0]=tmpBmp[10];
			data.chrImg[2][1]=tmpBmp[11];
			data.chrImg[2][2]=tmpBmp[9];

			data.chrImg[3][0]=tmpBmp[4];
			data.chrImg[3][1]=tmpBmp[7];
			data.chrImg[3][2]=tmpBmp[0];

			data.initFlag=true;
		}

	}

	/**
	 * Derives the stats of slots 4 to 6 from a base HP: the activity's boss base, raised to 80% of
	 * the strongest player's HP and to at least 15. Base 100 with a 200 HP player gives 160; with
	 * gameSetting 0 the boss gets 160*4.5 = 720 HP, and the mobs use 96 and get 76 HP.
	 */
	private void setEnemyStatus(){
		DataUnit data;

		int bossBaseHp=activity.bossHpBase;
		int lowHp=(int)(strongPlayerHp*0.8f);
		if(bossBaseHp<lowHp){
			bossBaseHp=lowHp;
		}

		if(bossBaseHp<15){
			bossBaseHp=15;
		}
		int mobBaseHp=(int)(bossBaseHp*0.6f);

		int params=0;
		for(int i=4;i<7;i++){
			data=unitData[i];

			data.name=activity.enemyName[params];
			// Each enemyStatus entry holds comma-separated multipliers for atk, def and dex,
			// applied as base*value/10 and rounded.
			String [] arr2 = activity.enemyStatus[params].split(",");
			//ゲーム設定値に応じてボスHP倍率を加算
			float tmpParams2=(4.5f+(activity.gameSetting*0.02f));
			if(i==4){
				//ボスステータス設定
				data.maxHp=(int)(bossBaseHp*tmpParams2);
				data.hp=data.maxHp;
				data.atk=Math.round(bossBaseHp*Float.parseFloat(arr2[0])/10f);
				data.def=Math.round(bossBaseHp*Float.parseFloat(arr2[1])/10f);
				data.dex=Math.round(bossBaseHp*Float.parseFloat(arr2[2])/10f);
			}else{

				//モブステータス設定
				data.maxHp=(int)(mobBaseHp*0.8f);
				data.hp=data.maxHp;
				data.atk=Math.round(mobBaseHp*Float.parseFloat(arr2[0])/10f);
				data.def=Math.round(mobBaseHp*Float.parseFloat(arr2[1])/10f);
				data.dex=Math.round(mobBaseHp*Float.parseFloat(arr2[2])/10f);
			}
			// Keeps the starting defence as defBase.
			data.defBase=data.def;
			battle.upDateHp(data,0);
			params++;
		}
	}


	/**
	 * Each unit's gauge gain is its share of total dex, clamped to 0.4..0.7 and multiplied by 6
	 * (2.4 to 4.2), and 3.5 times that for slot 4; a share of 0.1 becomes 0.4 and gives 2.4. The
	 * movement and attack constants are the same for every unit.
	 */
	public void initUnitVal(){
		float dexTotal=0;

		//素早さの合計を算出
		for(DataUnit data:unitData){
			dexTotal+=data.dex;
		}

		//素早さのゲージ率を算出
		for(DataUnit data:unitData){
			float rate=data.dex/dexTotal;
			if(rate<0.4){
				rate=0.4f;
			}
			if(rate>0.7){
				rate=0.7f;
			}
			float maxPlus=6;
			float actVP=rate*maxPlus;

			//ボスだけ3.5倍ゲージ増える。
			if(data.idx==4){
				actVP*=3.5f;
			}

			data.actValPlus=actVP;

			//移動・攻撃関係のステータス設定（全ユニット共通）
			data.moveSpd=12;
			data.maxJumpCount=13;
			data.maxJumpPower=37;
			data.maxAtkDelay=15;
			data.atkMoveCount=27;
			data.atkMoveSpd=20;
		}
	}

	/**
	 * Builds the CPU stats, applies them, and keeps the string in cpuDataList.
	 */
	public void initCpuData(){
		cpuDataList=createCpuData();
		setCpuData(cpuDataList);
	}

	//"DATA"区切りのCPUデータ文字列を解析して設定
	public void setCpuData(String string_){
		// A null string, or one without DATA, is ignored; otherwise chunk i is parsed into
		// unitData[i].
		if(string_==null || string_.indexOf("DATA")==-1){

		}else{

			String[] arr = string_.split("DATA");
			for(int i=0;i<arr.length;i++){
				String data=arr[i];
				setCpuStatus(i,data);
			}
		}
	}

	/**
	 * For each empty seat, makes a record ",name,hp,atk,def,dex,img,DATA" whose stats are the
	 * seated players' averages shifted by a random non-zero amount of up to a tenth of the
	 * average, with a minimum range of 2. The leading comma leaves field 0 empty, which is why
	 * setCpuStatus reads fields 1 to 6.
	 */
	private String createCpuData(){
		StringBuilder sb=new StringBuilder();
		float userNum=0;
		float totalHp=0;
		float totalAtk=0;
		float totalDef=0;
		float totalDex=0;


		//プレイヤーキャラの各ステータス平均値に近しいステータスをCPUに設定
		for(int i=0;i<4;i++){
			if(unitData[i].userId>0){
				userNum++;
				totalHp+=unitData[i].hp;
				totalAtk+=unitData[i].atk;
				totalDef+=unitData[i].def;
				totalDex+=unitData[i].dex;
			}
		}
		int hpAverage=Math.round(totalHp/userNum);
		int atkAverage=Math.round(totalAtk/userNum);
		int defAverage=Math.round(totalDef/userNum);
		int dexAverage=Math.round(totalDex/userNum);

		//多少ステータスにブレをつける
		int hpGosa=hpAverage/10;
		// An HP average of 100 gives a range of 10, so the offset is -10 to -1 or 1 to 10; an
		// average of 15 still gets plus or minus 1 to 2.
		if(hpGosa<2){
			hpGosa=2;
		}
		int atkGosa=atkAverage/10;
		if(atkGosa<2){
			atkGosa=2;
		}
		int defGosa=defAverage/10;
		if(defGosa<2){
			defGosa=2;
		}
		int dexGosa=dexAverage/10;
		if(dexGosa<2){
			dexGosa=2;
		}

		int idx=1;

		for(int i=0;i<MAX_TOUCH;i++){
			if(unitData[i].userId<=0){

				String name="CPU "+idx;
				idx++;
				String hpStr;


				int gosa;

				gosa=(new Random().nextInt(hpGosa))+1;
				if(new Random().nextInt(2)==0){
					gosa=-gosa;				
				}
				hpStr=String.valueOf(hpAverage+gosa);

				String atkStr;
				gosa=(new Random().nextInt(atkGosa))+1;
				if(new Random().nextInt(2)==0){
					gosa=-gosa;
				}
				atkStr=String.valueOf(atkAverage+gosa);

				String defStr;

				gosa=(new Random().nextInt(defGosa))+1;
				if(new Random().nextInt(2)==0){
					gosa=-gosa;
				}
				defStr=String.valueOf(defAverage+gosa);


				String dexStr;

				gosa=(new Random().nextInt(dexGosa))+1;
				if(new Random().nextInt(2)==0){
					gosa=-gosa;
				}
				dexStr=String.valueOf(dexAverage+gosa);

				String imgNum;
				boolean imgOk;
				// Random image names from c1_1 to c23_2 are drawn until one differs from the
				// imgNum of every seat.
				do{	
					int img=new Random().nextInt(23)+1;
					int dir=new Random().nextInt(2)+1;
					imgNum="c"+img+"_"+dir;
					imgOk=true;
					for(int j=0;j<4;j++){
						if(imgNum.equals(unitData[j].imgNum)){
							imgOk=false;
						}
					}
				}while(imgOk==false);
				String txtLoop=","+name+","+hpStr+","+atkStr+","+defStr+","+dexStr+","+imgNum+","+"DATA";
				sb.append(txtLoop);
			}
		}

		return sb.toString();
	}

	/**
	 * Parses one record into slot id, with max HP equal to the parsed HP; errors are logged and
	 * the slot stays uninitialised.
	 */
	public void setCpuStatus(int id,String text) {

		try{
			DataUnit data=unitData[id];
			String [] arr = text.split(",");
			data.name=arr[1];
			data.hp=Integer.parseInt(arr[2]);
			data.maxHp=unitData[id].hp;
			data.atk=Integer.parseInt(arr[3]);
			data.def=Integer.parseInt(arr[4]);
			data.dex=Integer.parseInt(arr[5]);
			data.imgNum=arr[6];

			battle.upDateHp(data,0);

			data.initFlag=true;
		}catch (Exception e) {
			Log.v("テスト","setCpuData"+id+e);
		}
	}

	/**
	 * Builds the MVP dialog and the new myWinPoint from the current myWinPoint as base, plus item
	 * points, a bonus of 10% of base (rounded up) for the last kill and again for top damage, an
	 * item-MVP bonus of items% of base plus items, and 20% of base when nobody in seats 0 to 3 is
	 * dead or disconnected.
	 */
	public void showMvp(){

		String string1=" ☆★☆  MVP  ☆★☆";

		String string2="最終討伐 : ";
		String string3="ダメージ : ";
		String string4="アイテム : ";

		if("ja".equals(activity.lang)==false){
			string2="Last kill : ";
			string3="Damage : ";
			string4="Item : ";
		}

		int baseEXP=myWinPoint;
		int bonusEXP=0;
		int allLiveEXP=0;
		int itemEXP=itemBox.totalItem[myIdx];

		int attackId=damage.lastAttackerIdx;
		DataUnit attacker=unitData[attackId];
		// The last attacker is named only if still alive and connected.
		if(attacker.deathFlag==false && attacker.disconnectFlag==false){
			string2+=attacker.name;
		}else{
			if(lang.equals("ja")==true){
				string2+="該当者なし";
			}else{
				string2+="is not";
			}
		}

		if(myIdx==attackId){
			bonusEXP+=(int)Math.ceil(baseEXP*0.1f);
		}

		//最大ダメージを算出
		boolean dmgMVPflag=false;
		boolean itemMVPflag=false;
		int topDmg=0;
		int topItem=0;

		// Only alive, connected seats compete; every seat tying the top is listed and, if it is
		// this player, gets the bonus. Because topDmg starts at 0, all-zero damage lists every
		// such seat.
		for(int i=0;i<MAX_TOUCH;i++){
			DataUnit data=unitData[i];
			if(data.deathFlag==false && data.disconnectFlag==false){
				int atkDmg=damage.totalDamage[i];

				if(topDmg<atkDmg){
					topDmg=atkDmg;
				}
			}
		}

		//最大ダメージプレイヤ
		for(int i=0;i<MAX_TOUCH;i++){
			DataUnit data=unitData[i];
			if(data.deathFlag==false && data.disconnectFlag==false){
				int atkDmg=damage.totalDamage[i];
				if(topDmg==atkDmg){

					if(dmgMVPflag==true){
						string3=string3+", ";
					}
					string3+=data.name;
					dmgMVPflag=true;
					if(i==myIdx){
						bonusEXP+=(int)Math.ceil(baseEXP*0.1f);
					}
				}
			}
		}

		//最大アイテム数を算出
		for(int i=0;i<MAX_TOUCH;i++){
			DataUnit data=unitData[i];
			if(data.deathFlag==false && data.disconnectFlag==false){
				int itemDmg=itemBox.totalItem[i];
				if(topItem<itemDmg){
					topItem=itemDmg;
				}
			}
		}

		// With no items collected, the item line reads none.
		if(topItem==0){
			if(activity.lang.equals("ja")==true){
				string4+="該当者なし";
			}else{
				string4+="is not";
			}
		}else{

			//最大アイテムPプレイヤ
			for(int j=0;j<MAX_TOUCH;j++){

				DataUnit data=unitData[j];
				if(data.deathFlag==false && data.disconnectFlag==false){
					int itemDmg=itemBox.totalItem[j];
					if(topItem==itemDmg){

						if(itemMVPflag==true){
							string4=string4+", ";
						}
						string4+=data.name;
						itemMVPflag=true;
						if(j==myIdx){

							// Base 25 with 10 items gives a rate of 0.1 times 35, which is 3.5,
							// rounded up to 4.
							float rate=itemEXP/100f;
							bonusEXP+=(int)Math.ceil((rate*(baseEXP+itemEXP)));
						}
					}
				}
			}
		}

		String mainMvpMsg=string2+"\n\n"+string3+"\n\n"+string4;

		//全員生存ボーナス
		boolean deadFlag=false;
		for(int i=0;i<MAX_TOUCH;i++){
			DataUnit data=unitData[i];
			if(data.deathFlag==true || data.disconnectFlag==true){
				deadFlag=true;
			}
		}

		//全員生存
		if(deadFlag==false){
			// Base 25 gives ceil(5.0) = 5.
			allLiveEXP+=(int)Math.ceil(baseEXP*0.2f);
		}

		DataUnit my=unitData[myIdx];
		//自分が死亡している場合はボーナスなし
		if(my.deathFlag==true){
			// A dead player gets a flat base of 10 and no bonuses, but keeps item points.
			baseEXP=10;
			bonusEXP=0;
			allLiveEXP=0;
		}

		String string7="標準勝点 : ";
		String string8="アイテムpt : ";
		String string9="MVP : ";
		String string10="全員生存 : ";
		String string11="合計勝点 : ";

		if("ja".equals(activity.lang)==false){
			string7="Win points : ";
			string8="Item points : ";
			string9="MVP : ";
			string10="All alive : ";
			string11="Total points : ";

		}
		string7+=baseEXP;
		string8+=itemEXP;
		string9+=bonusEXP;
		string10+=allLiveEXP;
		string11+=(baseEXP+itemEXP+bonusEXP+allLiveEXP);

		String mainPointMsg="\n\n────────────────\n\n"+string7+"\n"+string8+"\n"+string9+"\n"+string10+"\n\n"+string11;

		// Base 25, 10 items, a bonus of 7 (3 for the last kill plus 4 for items) and 5 for all
		// alive give 47.
		myWinPoint=baseEXP+itemEXP+bonusEXP+allLiveEXP;

		String str3="OK";

		activity.createDialog(string1,mainMvpMsg+mainPointMsg,str3);


	}
	/**
	 * Builds unitData once: the four seats taken from the activity arrays and sorted by user ID,
	 * the three enemy slots, shared paints and shield images, and every overlay image and label.
	 */
	private void initData(){
		Resources res=resources;
		unitData=new DataUnit[7];

		int myId=activity.userId[0];
		int[] arrId=new int[MAX_TOUCH]; 
		DataUnit[]tmpData=new DataUnit[MAX_TOUCH];
		for(int i=0;i<MAX_TOUCH;i++){
			tmpData[i]=new DataUnit();
			tmpData[i].userId=activity.userId[i];
			tmpData[i].globalIp=activity.globalIp[i];
			tmpData[i].localIp=activity.localIp[i];
			tmpData[i].port=activity.portNum[i];
			arrId[i]=activity.userId[i];
		}
		//ユーザーID順に並べ替え
		Arrays.sort(arrId);
		// After sorting, seat order is ascending user ID, and the host is the first seat whose ID
		// is above zero: IDs 12, 5, 9 and 7 become seats 5, 7, 9 and 12, with the host in seat 0.
		hostIdx=-1;		
		for(int i=0;i<MAX_TOUCH;i++){
			int userId=arrId[i];
			for(int j=0;j<MAX_TOUCH;j++){
				if(tmpData[j].userId==userId){
					unitData[i]=tmpData[j];
				}
			}
		}

		int playerNum=0;
		for(int i=0;i<MAX_TOUCH;i++){
			DataUnit data=unitData[i];
			//画像
			data.chrImg=(Bitmap[][]) Array.newInstance(Bitmap.class,4,5);

			//プレイヤーがいるUnitに対するデータ設定
			if(data.userId>0){
				playerNum++;
				if(data.userId==myId){
					myIdx=i;
				}
				//ホストID取得
				if(hostIdx==-1){
					hostIdx=i;
				}
			}

			//プレイヤーキャラとその他でコントロール色変え
			if(data.userId>0 && data.userId==myId){
				data.radarPaint.setColor(Color.YELLOW);
				data.radarPaint.setAlpha(180);
			}else{
				data.radarPaint.setColor(Color.BLUE);
				data.radarPaint.setAlpha(150);
			}
		}
		for(int i=4;i<7;i++){
			DataUnit data=new DataUnit();
			unitData[i]=data;
			data.chrImg=(Bitmap[][]) Array.newInstance(Bitmap.class,4,6);
			data.radarPaint.setColor(Color.RED);
			data.radarPaint.setAlpha(150);
			data.chainLabel=new LibFrameText(20);
		}

		//画像調整処理
		LightingColorFilter filter=new LightingColorFilter(0x7070ff,0x0);
		LightingColorFilter bFilter=new LightingColorFilter(0xff7777,0x0);
		for(int i=0;i<7;i++){
			DataUnit data=unitData[i];
			data.idx=i;
			data.width=80;
			data.height=80;

			data.atkFlag=-1;
			data.blockFlag=-1;
			data.effKind=-1;
			data.enemySpFlag=-1;
			data.missionFlag=-1;
			data.blackPaint.setColorFilter(filter);
			data.dmgPaint.setColorFilter(bFilter);
			data.dmgPaint.setAlpha(200);
			data.targetRadarPaint.setColor(Color.rgb(255, 150, 0));
			data.targetRadarPaint.setAlpha(180);


		}

		//cpu同士のバトルかどうか判定
		if(playerNum==1){
			// Exactly one human seat means every other seat is a CPU.
			cpuOnlyBattle=true;
		}

		//自分とグローバルIPが一致している場合はローカルIPを使って通信する
		DataUnit my=unitData[myIdx];
		// Peers that share this device's global address are reached through their local address,
		// and the others through their global one.
		for(int i=0;i<MAX_TOUCH;i++){
			DataUnit data=unitData[i];
			if(data.userId>0){
				if(myIdx==data.idx){

				}else{
					if(my.globalIp.equals(data.globalIp)){
						data.useIp=data.localIp;	
					}else{
						data.useIp=data.globalIp;
					}
				}
			}
		}

		//盾画像
		Bitmap shield=BitmapFactory.decodeResource(res, R.drawable.def_effect);

		Bitmap tmpBmp=BitmapFactory.decodeResource(res, R.drawable.def_effect2_1);;
		Bitmap shield2=Bitmap.createScaledBitmap(tmpBmp,55, 105, true);
		tmpBmp.recycle();

		// Four shield orientations: as drawn, mirrored horizontally, rotated 90 degrees, and
		// rotated then flipped vertically; the second set uses a 55x105 copy.
		Matrix mH=new Matrix();
		mH.preScale(-1, 1);

		Matrix mV=new Matrix();
		mV.setRotate(90);

		Matrix mVH=new Matrix();
		mVH.preScale(1, -1);

		Bitmap[]shieldImg=new Bitmap[4];
		shieldImg[0]=shield;

		shieldImg[1]=Bitmap.createBitmap(shield,0,0,shield.getWidth(),shield.getHeight(),mH, true);

		tmpBmp=Bitmap.createBitmap(shield,0,0,shield.getWidth(),shield.getHeight(),mV, true);

		shieldImg[2]=tmpBmp;
		shieldImg[3]=Bitmap.createBitmap(tmpBmp,0,0,tmpBmp.getWidth(),tmpBmp.getHeight(),mVH, true);


		Bitmap[]shieldImg2=new Bitmap[4];
		shieldImg2[0]=shield2;

		shieldImg2[1]=Bitmap.createBitmap(shield2,0,0,shield2.getWidth(),shield2.getHeight(),mH, true);

		tmpBmp=Bitmap.createBitmap(shield2,0,0,shield2.getWidth(),shield2.getHeight(),mV, true);

		shieldImg2[2]=tmpBmp;
		shieldImg2[3]=Bitmap.createBitmap(tmpBmp,0,0,tmpBmp.getWidth(),tmpBmp.getHeight(),mVH, true);


		Paint tmpPaint=new Paint(Paint.ANTI_ALIAS_FLAG);;
		tmpPaint.setAlpha(150);

		// Every unit shares the same shield arrays and paint.
		for(int i=0;i<7;i++){
			DataUnit data=unitData[i];
			data.shieldImg=shieldImg;
			data.shieldImg2=shieldImg2;
			data.shieldPaint=tmpPaint;
		}

		//勝敗の文字設定
		mResultLabel=new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);
		mSubResultLabel=new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);		

		Bitmap bmp;
		bmp=BitmapFactory.decodeResource(res, R.drawable.point_back);
		mWinBackImg=new LibImg(bmp,800-30*2,120);
		mWinBackImg.setPos(30,260);

		if("ja".equals(lang)==true){
			bmp=BitmapFactory.decodeResource(res, R.drawable.point_text0);
		}else{
			bmp=BitmapFactory.decodeResource(res, R.drawable.point_text0_en);
		}
		mWinMsgImg=new LibImg(bmp,293,30);
		mWinMsgImg.setPos(124,305);

		int width;
		int height;

		if("ja".equals(lang)==true){
			bmp=BitmapFactory.decodeResource(res, R.drawable.point_text1);
			width=52;
			height=30;
		}else{
			bmp=BitmapFactory.decodeResource(res, R.drawable.point_text1_en);
			width=108;
			height=30;
		}

		mWinPointImg=new LibImg(bmp,width,height);
		mWinPointImg.setPos(571,305);

		// Two-frame side decorations for high win points, placed 2 from each edge.
		Bitmap[]bmpXY=new Bitmap[2];
		bmpXY[0]=BitmapFactory.decodeResource(res, R.drawable.f1);
		bmpXY[1]=BitmapFactory.decodeResource(res, R.drawable.f2);
		mWinLeft=new LibImg(bmpXY,150,120);
		mWinLeft.setPos(2,180);

		bmpXY=new Bitmap[2];
		bmpXY[0]=BitmapFactory.decodeResource(res, R.drawable.f3);
		bmpXY[1]=BitmapFactory.decodeResource(res, R.drawable.f4);
		mWinRight=new LibImg(bmpXY,150,120);
		mWinRight.setPos(800-2-150,180);

		Bitmap[]bmp2=new Bitmap[5];
		for(int i=0;i<bmp2.length;i++){
			int id=res.getIdentifier("back_eff"+i, "drawable",activity.getPackageName());
			bmp2[i]=BitmapFactory.decodeResource(res, id);
		}
		mCoopBackImg=new LibImg(bmp2,800,1350);

		bmp2=new Bitmap[5];
		for(int i=0;i<bmp2.length;i++){
			int id=res.getIdentifier("back2_eff"+i, "drawable",activity.getPackageName());
			bmp2[i]=BitmapFactory.decodeResource(res, id);
		}
		mCoopBackImg2=new LibImg(bmp2,800,1350);

		Bitmap[]bmpA=new Bitmap[4];
		for(int i=0;i<4;i++){
			int id=res.getIdentifier("connecting"+i, "drawable",activity.getPackageName());
			bmpA[i]=BitmapFactory.decodeResource(res, id);
		}
		mConnectImg=new LibImg(bmpA,450,72);

		if("ja".equals(lang)==true){
			bmp=BitmapFactory.decodeResource(res, R.drawable.end_button_ja);
		}else{
			bmp=BitmapFactory.decodeResource(res, R.drawable.end_button_en);
		}

		mEndBtn=new LibImg(bmp,287,124);
		mEndBtn.setPos(256,570);

		mResultLabel=new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);
		mSubResultLabel=new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);

		mMaskPaint.setColor(Color.rgb(30, 30, 30));
		mReadyLabel=new LibFrameText(10);
		mReadyLabel.paintStroke.setStrokeWidth(3);
		mReadyLabel.paint.setColor(Color.rgb(255, 255, 0));
		mReadyLabel.paintStroke.setColor(Color.rgb(255, 69, 0));

		mTargetImg=BitmapFactory.decodeResource(res, R.drawable.target);

		// No slide drag is active at the start.
		mSlideTouchIdx=-1;

		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(36);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		mConnectTextPaint=paint;
	}

	/**
	 * Derives the scales from the surface size: 1080x1920 gives a draw scale of 1.35 x 1.422 and a
	 * touch rate of 0.741 x 0.703. A new single-thread executor then starts the loop at once.
	 */
	public void surfaceCreated(SurfaceHolder holder){

		mScaleX=(float)getWidth()/800;
		mScaleY=(float)getHeight()/1350;

		mTouchRate.x=800f/getWidth();
		mTouchRate.y=1350f/getHeight();

		mExecutor=Executors.newSingleThreadScheduledExecutor();
		mExecutor.scheduleAtFixedRate(mMainLoop,0,INTERVAL,TimeUnit.MICROSECONDS);


	}

	/**
	 * shutdownNow interrupts the loop, and awaitTermination waits without a practical limit for a
	 * running frame to finish before any release.
	 */
	public void surfaceDestroyed(SurfaceHolder holder){
		mExecutor.shutdownNow();
		try{
			mExecutor.awaitTermination(Long.MAX_VALUE,TimeUnit.MILLISECONDS);
		}catch(Exception e){

		}
		//SurfaceView破棄時はここに処理を行う
		if(releaseFlag==true){
			release();
		}
	}

	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){
	}

	/**
	 * Recycles and drops this view's images, every unit's image arrays and the helper objects;
	 * afterward the helpers are null, so the loop must not run again.
	 */
	private void release(){

		imgRelease(mBackImg);
		mBackImg=null;

		imgRelease(mCoopBackImg);
		mCoopBackImg=null;

		imgRelease(mCoopBackImg2);
		mCoopBackImg2=null;

		imgRelease(mConnectImg);
		mConnectImg=null;

		imgRelease(mEndBtn);
		mEndBtn=null;

		imgRelease(mWinBackImg);
		mWinBackImg=null;

		imgRelease(mWinMsgImg);
		mWinMsgImg=null;

		imgRelease(mWinPointImg);
		mWinPointImg=null;

		imgRelease(mWinLeft);
		mWinLeft=null;

		imgRelease(mWinRight);
		mWinRight=null;

		imgRelease(mTargetImg);
		mTargetImg=null;

		if(unitData!=null){
			for(DataUnit data:unitData){
				if(data!=null){
					imgRelease(data.chrImg);
					data.chrImg=null;
					imgRelease(data.stChrImg);
					data.stChrImg=null;
					imgRelease(data.stTargetChrImg);
					data.stTargetChrImg=null;
					imgRelease(data.shieldImg);
					data.shieldImg=null;
				}
			}
		}

		battle.release();
		status.release();
		controller.release();
		effect.release();
		mission.release();
		itemBox.release();
		msgBox.release();
		stage.release();

		battle=null;
		status=null;
		controller=null;
		effect=null;
		mission=null;
		itemBox=null;
		msgBox=null;
		stage=null;

	}

	/**
	 * Tolerates null; the array overloads recurse down to this method and skip null entries.
	 */
	public void imgRelease(Bitmap bmp){
		if(bmp!=null){
			bmp.recycle();
		}
	}

	public void imgRelease(Bitmap[]bmp){
		if(bmp!=null){
			for(Bitmap b:bmp){
				imgRelease(b);
			}
		}
	}

	public void imgRelease(Bitmap[][]bmp){
		if(bmp!=null){
			for(Bitmap [] b:bmp){
				imgRelease(b);
			}
		}
	}

	public void imgRelease(LibImg bmp){
		if(bmp!=null){
			bmp.release();
		}
	}
}
