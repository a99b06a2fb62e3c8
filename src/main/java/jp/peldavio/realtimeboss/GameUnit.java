/*
 * Runs the battle units for one screen: seven DataUnit slots (players 0 to 3, the boss at 4, two
 * mobs at 5 and 6), their gauges, the command queue, motion playback and drawing. statusValPlus
 * fills action gauges, autoCommand lets CPU players and enemies with a full gauge stage a
 * DataCommand in commandSubList, and upDateBattle moves staged commands into commandList, merges
 * matching player commands into co-op commands and hands the head to setMotion. setMotion turns a
 * command into a chain of MotionData steps on motionList, which upDate plays one step at a time
 * beside the return moves on moveList and the death animations on deathList, while draw renders
 * the resulting positions, frames, shields and icons. Field effects (fire, fog, time stop, sword)
 * count down once per finished command, and when myIdx equals hostIdx commands and damage are also
 * sent through mView.libUDP. The constructor loads shared bitmaps, init needs the view's cells to
 * exist, and release recycles the bitmaps at the end.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameUnit {

	/**
	 * Full-screen bounds, used both for the flash rectangle drawn in draw and as the size the fog
	 * image is scaled to.
	 */
	private static final Rect SCREEN = new Rect(0, 0, 840, 1050);
	/**
	 * Slot layout of unitData: indices 0 to 3 are players, BOSS is 4, MOB1 and MOB2 are 5 and 6,
	 * so "idx < MAX_PLAYER" means player and "idx >= BOSS" means enemy throughout.
	 */
	static final int MAX_UNIT = 7;
	static final int MAX_ENEMY = 3;
	static final int MAX_PLAYER = 4;
	static final int PLAYER1 = 0;
	static final int PLAYER2 = 1;
	static final int PLAYER3 = 2;
	static final int PLAYER4 = 3;
	static final int BOSS = 4;
	static final int MOB1 = 5;
	static final int MOB2 = 6;
	/**
	 * Enemy frames are cut from a 3 by 4 sheet in setEnemyData; player frames are 5 loaded images
	 * plus 3 rotated death frames built in loadPlayerImg.
	 */
	private static final int ENEMY_IMG_PATTERN = 12;
	private static final int PLAYER_IMG_PATTERN = 8;
	/**
	 * A unit acts when actionVal reaches MAX_ACTION_VAL; MAX_ACTION_VAL_PLUS is scaled by the
	 * unit's dex share in initActionVal, and SKILL_VAL_PLUS is added to a player's skill gauge on
	 * each statusValPlus call.
	 */
	static final int MAX_ACTION_VAL = 1000;
	static final int MAX_SKILL_VAL = 1000;
	static final int MAX_ACTION_VAL_PLUS = 130;
	static final int SKILL_VAL_PLUS = 4;
	/**
	 * Unit states: gauges only fill in STATE_NOT, STATE_WAIT marks a staged command, STATE_ACT
	 * covers effect and wait motions, and STATE_ACT_ATK makes draw pick attack frames from
	 * motionCount.
	 */
	static final int STATE_MOVE = 1;
	static final int STATE_WAIT = 2;
	static final int STATE_ACT = 3;
	static final int STATE_ACT_ATK = 4;
	static final int STATE_NOT = 0;
	
	/**
	 * Frame counts: a slide takes MOVE_COUNT frames, an attack counts 14 down and lands its hit at
	 * 5, support motions count 30 down and act at 15, and a hit target shakes for 6 frames.
	 */
	private static final int MOVE_COUNT = 8;
	static final int DAMGE_ACTION_COUTN = 6;
	private static final int ATK_MOTION_COUNT = 14;
	private static final int EFF_MOTION_COUNT = 30;
	private static final int DEATH_MOTION_COUNT = 9;
	
	/**
	 * Values stored in MotionData.kind; upDate switches on them, while MotionData.cmdKind keeps
	 * the command kind that produced the step.
	 */
	static final int MOTION_MOVE= 0;
	static final int MOTION_ATK = 1;
	static final int MOTION_DEF = 2;
	static final int MOTION_HEAL = 3;
	static final int MOTION_CHRG = 4;
	static final int MOTION_SKILL = 5;
	static final int MOTION_BACK = 6;
	static final int MOTION_MAGIC = 7;
	static final int MOTION_LINE = 8;
	static final int MOTION_USUALLY = 9;
	static final int MOTION_WAIT = 10;
	static final int MOTION_POISON = 11;
	
	/**
	 * Sizes, in pixels, that enemy sheet frames and player images are scaled to.
	 */
	static final int BOSS_IMG_HEIGHT = 340;
	static final int BOSS_IMG_WIDTH = 340;
	
	static final int MOB_IMG_HEIGHT = 120;
	static final int MOB_IMG_WIDTH = 120;
	
	static final int PLAYER_IMG_HEIGHT = 200;
	static final int PLAYER_IMG_WIDTH = 200;
	
	/**
	 * Sizes of the single and double shield overlays drawn when a unit's shield is 1 or 2.
	 */
	private static final int SHIELD_WIDTH = 108;
	private static final int SHIELD_HEIGHT = 138;
	
	private static final int SHIELD2_WIDTH = 110;
	private static final int SHIELD2_HEIGHT = 210;
	
	private static final int ARRROW_WIDTH = 36;
	private static final int ARRROW_HEIGHT = 30;
	/**
	 * WAIT_COUNT frames pad co-op actions, ICON_SIZE is also the vertical step between stacked
	 * icons, and COMMAND_WAIT_COUTN frames separate one finished command from the next.
	 */
	private static final int WAIT_COUNT = 10;
	private static final int ICON_SIZE = 34;
	private static final int COMMAND_WAIT_COUTN = 20;
	
	private BattleView mView;
	private BattleActivity mActivity;
	private Resources mResources;
	private Bitmap mArrowImg;
	private Bitmap mShieldImg;
	private Bitmap mShield2Img;
	private Bitmap mEnemyShieldImg;
	private Bitmap mEnemyShield2Img;
	/**
	 * Three fire frames picked by mView.animeNum3, a full-screen fog overlay and a sword image,
	 * each shown while its turn counter is above zero.
	 */
	Bitmap [] fireImg;
	Bitmap fogImg;
	Bitmap swordImg;
	/**
	 * Frames left in the current screen flash; draw decrements it and setScreenColor sets it.
	 */
	int mScreenCount;
	Paint firePaint;
	/**
	 * Shield overlays are drawn with alpha 180, set in the constructor, so the unit shows through.
	 */
	private Paint shieldPaintAlpha = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Slot of the local user and of the host; both stay -1 until initPlayer finds a positive id,
	 * and host-only work compares them.
	 */
	int myIdx = -1;
	int hostIdx = -1;
	/**
	 * Player slots are filled in initPlayer and enemy slots in initEnemy; draw, statusValPlus and
	 * autoCommand walk all seven, so every slot must be filled before they run.
	 */
	DataUnit [] unitData = new DataUnit[MAX_UNIT];
	/**
	 * Top-left positions for units standing on each of the 8 cells, offset 57 pixels up and left
	 * from the cell positions in init.
	 */
	private PointF [] mCellFitPos = new PointF [8];
	Random random = new Random();
	/**
	 * Commands staged by cpuAutoCommand and enemyAutoCommand land in commandSubList and are moved
	 * into commandList, whose head is the command being run.
	 */
	List <DataCommand> commandSubList = new ArrayList<DataCommand>();
	List <DataCommand> commandList = new ArrayList<DataCommand>();
	/**
	 * motionList holds the steps of the running command in order; moveList holds return-to-base
	 * slides and deathList death animations, both played independently each frame.
	 */
	List <MotionData> motionList = new ArrayList<GameUnit.MotionData>();
	List <MotionData> moveList = new ArrayList<GameUnit.MotionData>();
	List <MotionData> deathList = new ArrayList<GameUnit.MotionData>();
	/**
	 * Paint used to fade out the dead boss; draw lowers its alpha by 5 per frame.
	 */
	Paint mAlphaBOSS = new Paint();
	/**
	 * Set when a player's command was held back once for another player whose gauge is nearly
	 * full, so it is not held again; cleared when the command finishes.
	 */
	boolean waitCoopFlag = false;
	/**
	 * Per-enemy list of command kinds to choose from, indexed by idx minus 4 and built in
	 * setBossSklPattern.
	 */
	List<List<Integer>> mEnemyNewSkl;
	String disconnectText;
	
	/**
	 * Frames to skip before upDateBattle looks at commandList again.
	 */
	private int mCommandWaitCount;
	
	private LibFrameText mFrameText;
	private LibFrameText mAtkMvpLabel;
	private Bitmap mDarkIconImg;
	private Bitmap mPoisonIconImg;
	private Bitmap mRatIconImg;
	private Bitmap mReviveIconImg;
	private Bitmap mDarkIconImg2;
	private Bitmap mPoisonIconImg2;
	private Bitmap mRatIconImg2;
	private Bitmap mReviveIconImg2;
	private Bitmap mDark2IconImg;
	private Bitmap mPoison2IconImg;
	private Bitmap mRat2IconImg;
	private Bitmap mRevive2IconImg;
	private Bitmap mDark2IconImg2;
	private Bitmap mPoison2IconImg2;
	private Bitmap mRat2IconImg2;
	private Bitmap mRevive2IconImg2;
	private Bitmap mSpdUpIconImg;
	private Bitmap mStDownIconImg2;
	private Bitmap mStDownIconImg;
	private Bitmap mStopIconImg;
	private Bitmap mWaterIconImg;
	
	/**
	 * Per player, how many defend, heal or charge actions it gave to a unit other than itself.
	 */
	int [] totalSupport = new int[MAX_PLAYER]; 
	/**
	 * Field-effect counters; upDateBattle decrements each one whenever a command finishes, so they
	 * last a number of commands rather than frames.
	 */
	int timeStopTurn;
	int fireTurn;
	int fogTurn;
	int swordTurn;
	/**
	 * Column hit by the sword, 0 or 1, compared with each player's cell % 2.
	 */
	int swordLine;
	/**
	 * True while the running command is a co-op action (kinds 10 to 24); setMotion resets it for
	 * every command.
	 */
	boolean coopFlag;
	/**
	 * Set when the boss's death slide ends so draw fades the boss out.
	 */
	boolean mDeathBOSS;
	
	/**
	 * Stored from the local player's own data in setPlayerData.
	 */
	int myResultId;
	int myWinPoint;
	/**
	 * Highest hp seen in setPlayerData; initEnemy raises the boss base hp to 70% of it.
	 */
	int strongPlayerHp;
	/**
	 * Two burning cell numbers chosen by enemyAutoCommand, one in 0 to 3 and one in 4 to 7.
	 */
	int fireCell;
	int fireCell2;

	/**
	 * Flags for the 8 cells and 4 lines hit by the latest cell or line attack, filled in setMotion
	 * and passed to mView.cell on the motion's trigger frame.
	 */
	private boolean [] mUsuallyAtkCell;
	private boolean[] mLineAtkCell;

	/**
	 * userIdx array of the last command started by a player.
	 */
	int[] saveUserIdx;
	/**
	 * Top-left of the sword image, animated in upDate.
	 */
	PointF swordPos = new PointF();

	private Paint mScreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


	/**
	 * One step of a command's animation. userIdx, targetIdx and damage are parallel arrays,
	 * initFlag is set on the step's first frame, and for some kinds damage carries cell or line
	 * numbers instead of damage.
	 */
	class MotionData{
		boolean initFlag;
		int kind;
		int [] userIdx;
		int [] targetIdx;
		int [] damage;
		int cmdKind;
	}

	/**
	 * Loads the shared bitmaps and text helpers; mView.activity, its resources, lang and
	 * enemyPattern must be ready, because setBossSklPattern reads enemyPattern here.
	 */
	public GameUnit(BattleView battleView) {
		mView = battleView;
		mActivity = mView.activity;
		mResources = mView.resources;
		
		// 矢印読み込み
		Bitmap tempImg = BitmapFactory.decodeResource(mResources, R.drawable.arrow);
		// Each resource is decoded, scaled to its display size, and the full-size decode is
		// recycled at once to free its memory.
		mArrowImg = Bitmap.createScaledBitmap(tempImg, ARRROW_WIDTH, ARRROW_HEIGHT, true);
		tempImg.recycle();

		// 盾読み込み
		Matrix matrix = new Matrix();
		// Horizontal mirror, so enemy shields face the opposite way from player shields.
		matrix.preScale(-1, 1);
		
		tempImg = BitmapFactory.decodeResource(mResources, R.drawable.def_effect);		
		mShieldImg = Bitmap.createScaledBitmap(tempImg, SHIELD_WIDTH, SHIELD_HEIGHT, true);
		// The enemy shield is a mirrored copy of the already scaled player shield, so it needs no
		// second decode.
		mEnemyShieldImg = Bitmap.createBitmap(mShieldImg, 0 , 0, SHIELD_WIDTH, SHIELD_HEIGHT,matrix, true);
		tempImg.recycle();
		
		tempImg = BitmapFactory.decodeResource(mResources, R.drawable.def_effect2_1);
		mShield2Img = Bitmap.createScaledBitmap(tempImg, SHIELD2_WIDTH, SHIELD2_HEIGHT, true);
		mEnemyShield2Img =Bitmap.createBitmap(mShield2Img, 0 , 0, SHIELD2_WIDTH, SHIELD2_HEIGHT,matrix, true);
		tempImg.recycle();
		
		// エフェクトセット
		shieldPaintAlpha.setAlpha(180);
		
		// 炎画像読み込み
		int width = 150;
		int height = 150;
		String imgName = "obj7_";
		int maxPtn = 3;
		Bitmap [] arrBmp = new Bitmap[maxPtn];
		for(int i=0; i < arrBmp.length; i++){
			// Fire frames are looked up by name obj7_0 to obj7_2 at run time, not through R
			// constants.
			int imgId = mResources.getIdentifier(imgName+i, "drawable", mView.activity.getPackageName());
			tempImg = BitmapFactory.decodeResource(mResources, imgId);
			arrBmp[i] = Bitmap.createScaledBitmap(tempImg, width, height, true);
			tempImg.recycle();
		}
		fireImg = arrBmp;
		
		// 炎の色セット
		LightingColorFilter clrFilter  = new LightingColorFilter(0xCC55FF, 0x00000000);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter( clrFilter );
		firePaint = paint;
		
		//霧画像
		tempImg = BitmapFactory.decodeResource(mResources, R.drawable.fog);		
		// Fog is stretched to the whole 840 by 1050 screen.
		fogImg = Bitmap.createScaledBitmap(tempImg, SCREEN.right, SCREEN.bottom, true);
		tempImg.recycle();
		
		//剣
		tempImg = BitmapFactory.decodeResource(mResources, R.drawable.atk_sword);		
		swordImg = Bitmap.createScaledBitmap(tempImg, 90, 270, true);
		tempImg.recycle();
		
		// アイコン読み込み
		loadIconImg();
				
		// フレームテキスト
		mFrameText = new LibFrameText(20);
		
		// Label drawn over players whose id is 0; Japanese when lang is "ja", English otherwise.
		disconnectText = "通信切断";
		if(!"ja".equals(battleView.activity.lang)){
			disconnectText = "Disconnect";
		}
		
		// 累計ダメージラベル
		mAtkMvpLabel = new LibFrameText(12);
		mAtkMvpLabel.setTextColor(Color.GREEN);
		
		// ボスのスキルパターン
		setBossSklPattern();
	}
	
	// 更新処理
	public void upDate() {
		
		// Called once per frame. Any exception inside is logged and the rest of that frame's
		// motion, movement, death and sword work is skipped.
		try {
			GameEffect eff = mView.effect;
			
			// モーションの処理
			if(motionList.size() > 0){
				
				// Only the head step of motionList runs; later steps wait until it is removed.
				MotionData motionData = motionList.get(0);
				
				// The step is removed when the last user in userIdx finishes, so for multi-user
				// steps the last user's counter decides how long the step lasts.
				int lastUnit = motionData.userIdx.length - 1;
				
				// 初期処理
				if(motionData.initFlag == false){
					
					// First frame of a step: set up targets and counters for each living user;
					// later frames take the else branch below.
					motionData.initFlag = true;
					for(int i=0; i < motionData.userIdx.length; i++){

						DataUnit cData = unitData[motionData.userIdx[i]];
						
						// ユーザーが死んでいたらスキップ
						if(cData.deathFlag == true) continue;
						
						
						if(motionData.kind == MOTION_MOVE){
							// 移動セット
							float x = 0;
							float y = 0;
							// Players move to fixed spots in front of the boss or a mob, or 50
							// pixels left of an ally's cell; commands that target the user itself
							// move it just in front of its own cell.
							if(motionData.userIdx[i] < 4){
								//PLAYER
								if(motionData.targetIdx[i] == BOSS){//動き先がボス
									x = 305;
									y = 425;
								}else if(motionData.targetIdx[i] == MOB1){//動き先が雑魚1
									x = 230;
									y = 78;
								}else if(motionData.targetIdx[i] == MOB2){//動き先が雑魚2
									x = 230;
									y = 768;
								}else{
									//対象の前に移動
									int cellNum = unitData[motionData.targetIdx[i]].cell;
									x = mCellFitPos[cellNum].x - 50;
									y = mCellFitPos[cellNum].y ;
								}
							}else{
								//ENEMY
								if(motionData.userIdx[i] == BOSS){ //ボス移動
									if(motionData.targetIdx[i] < 4){//対象がプレーヤー
										// The boss stops 260 left and 60 above a player target; an
										// enemy aimed at itself (idx 4 or more) steps 50 pixels
										// right.
										x = unitData[motionData.targetIdx[i]].pos.x - 260;
										y = unitData[motionData.targetIdx[i]].pos.y - 60;
									}else{
										x = unitData[motionData.targetIdx[i]].pos.x + 50;
										y = unitData[motionData.targetIdx[i]].pos.y;
									}
								}else{ //モブ移動
									
									if(motionData.targetIdx[i] < 4){//対象がプレーヤー
										x = unitData[motionData.targetIdx[i]].pos.x -60;
										y = unitData[motionData.targetIdx[i]].pos.y + 80;
									}else{
										x = unitData[motionData.targetIdx[i]].pos.x + 50;
										y = unitData[motionData.targetIdx[i]].pos.y;
									}
								}
							}
							// movePos is the end point; pos stays where it is and is stepped
							// toward movePos on later frames.
							cData.movePos.set(x, y);
							
							// 移動距離セット
							x = cData.movePos.x - cData.pos.x;
							y = cData.movePos.y - cData.pos.y;
							
							// Distance is split into MOVE_COUNT equal steps; from x 10 to x 250
							// the unit moves 30 pixels per frame.
							float dx = x / MOVE_COUNT;
							float dy = y / MOVE_COUNT;
							
							cData.moveDistance.set(dx, dy);
							cData.motionCount = MOVE_COUNT;
						}else if(motionData.kind == MOTION_ATK
								|| motionData.kind == MOTION_SKILL
								|| motionData.kind == MOTION_MAGIC
								|| motionData.kind == MOTION_LINE
								|| motionData.kind == MOTION_USUALLY){
							
							//攻撃
							cData.state = STATE_ACT_ATK;
							cData.motionCount = ATK_MOTION_COUNT;
						}else if(motionData.kind == MOTION_DEF
								|| motionData.kind == MOTION_HEAL
								|| motionData.kind == MOTION_CHRG){
							
							cData.state = STATE_ACT;
							cData.motionCount = EFF_MOTION_COUNT;
							
							//防御等他
							int cmdKind = motionData.cmdKind;
							// Command 29 shows the defense effect on all three enemy slots instead
							// of on the targets.
							if(cmdKind == 29){//敵全体の防御
								for (int j= BOSS; j<MAX_UNIT; j++) {
									eff.setEffect(2, j);
								}
							}else{
								if(motionData.kind == MOTION_DEF){
									eff.setEffect(2, motionData.targetIdx[i]);
								}else if(motionData.kind == MOTION_HEAL){
									eff.setEffect(3, motionData.targetIdx[i]);
								}else if(motionData.kind == MOTION_CHRG){
									eff.setEffect(4, motionData.targetIdx[i]);
								}
							}
						}else if(motionData.kind == MOTION_WAIT){
							cData.state = STATE_ACT;
							cData.motionCount = WAIT_COUNT;
						}else if(motionData.kind == MOTION_BACK){
							// 帰ってくる
							mView.command.resetBoardText();//攻撃時のテキスト消去
							mView.skillBackFlag = false;
							mView.coopBackFlag = false;
							moveBase(motionData.userIdx[i]);
							
							// motionData is a local reference, so removing it from the list does
							// not stop this loop from resetting the remaining users.
							if(i == lastUnit) motionList.remove(0);
							cData.state = STATE_NOT;
						}
					}
				}else{
					
					// モーション処理
					for(int i=0; i < motionData.userIdx.length; i++){
						
						DataUnit cData = unitData[motionData.userIdx[i]];
						
						// カウントが終わったら次のモーションへ
						if(cData.motionCount > 0){
							cData.motionCount--;
						}else{
							if(i == lastUnit) motionList.remove(0);
							continue;
						}
						
						// ユーザーが死んでいたらスキップ
						if(cData.deathFlag == true) continue;
						
						if(motionData.kind == MOTION_MOVE){
							// 移動処理
							cData.pos.x += cData.moveDistance.x;
							cData.pos.y += cData.moveDistance.y;
							
							// On the last frame the unit is snapped to movePos so float rounding
							// in the steps leaves no drift.
							if(cData.motionCount == 0){
								cData.pos.x = cData.movePos.x;
								cData.pos.y = cData.movePos.y;
							}
						}else if(motionData.kind == MOTION_ATK
								|| motionData.kind == MOTION_MAGIC){
	
							// Counting down from 14, this is the fifth-last frame, where the hit
							// lands.
							if(cData.motionCount == ATK_MOTION_COUNT - 9){
								
								int cmdKind = motionData.cmdKind;
								// For field commands the damage array holds effect data: two
								// burning cell numbers for fire and a line number for the sword.
								if(cmdKind == 31){//炎
									
									mView.activity.playSE(16);
									setScreenColor(5,Color.RED);
									// Fire lasts 5 finished commands and burns players standing on
									// either cell, handled in upDateBattle.
									fireCell = motionData.damage[0];
									fireCell2 = motionData.damage[1];
									fireTurn = 5;
									
								}else if(cmdKind == 30){ //霧
									
									mView.activity.playSE(20);
									setScreenColor(10,Color.WHITE);
									fogTurn = 5;
									// Fog puts the stronger dark state on every living player with
									// a darkCount of 1000; it ends after 5 finished commands.
									for(int j= PLAYER1; j<=PLAYER4; j++){
										DataUnit player = unitData[j];
										if(!player.deathFlag){
											player.darkCount = 1000;
											player.dark2 = true;
										}
									}
								}else if(cmdKind == 28){//時間停止
									
									mView.activity.playSE(20);
									setScreenColor(500,Color.WHITE);
									timeStopTurn = 3;
									
									// Time stop freezes every living unit except the boss with
									// actionVal 1 and stop set, which keeps statusValPlus from
									// filling their gauges.
									for(int j=0; j < MAX_UNIT; j++){
										if(j != BOSS){
											DataUnit unit = unitData[j];
											if(!unit.deathFlag){
												
												unit.actionVal = 1;
												unit.stopCount = 1000;
												unit.stop = true;
											}
										}
									}
									
								}else if(cmdKind == 32){//縦
	
									mView.activity.playSE(20);
									setScreenColor(30,Color.rgb(255, 69, 0));
									int line = motionData.damage[0];
									swordLine = line;
									int width;
									if(line == 0){
										width = 480;
									}else {
										width = 690;
									}
									swordPos.set(width, 780);
									swordTurn = 4;
									
								}else {
									
									if(motionData.kind == MOTION_ATK){
										// In a co-op attack the sound and effect play once, for
										// the first user only; a single attack picks a different
										// effect when the attacker has a rat state.
										if(coopFlag){
											if(i == 0){
												mView.activity.playSE(13);
												eff.setEffect(9);
											}
										}else{
											mView.activity.playSE(2);
											if(cData.rat || cData.rat2){
												eff.setEffect(27, motionData.targetIdx[i]);
											}else{
												eff.setEffect(0, motionData.targetIdx[i]);
											}
										}
									}else{
										mView.activity.playSE(2);
										eff.setEffect(6, motionData.targetIdx[i]);
									}
									
									unitData[motionData.targetIdx[i]].damageMotionCount = DAMGE_ACTION_COUTN;
									
									//ネズミカウント
									int dmg = motionData.damage[i];
									// Rat bonus: the multiplier is the missing hp fraction times
									// 1.7 (rat) or 2.5 (rat2), never below 1. At hp 30 of 100 that
									// is 0.7, giving 1.19 or 1.75, so 100 damage becomes 119 or
									// 175; rat2 does not spend ratCount.
									if(cData.ratCount > 0){
										if(!cData.rat2){
											cData.ratCount--;
										}
										// Float division is needed here, since integer division
										// would give 0 for any hp below maxHp.
										float rat = 1f - (float)cData.hp / (float)cData.maxHp;
										if(cData.rat){
											rat = rat * 1.7f;
										}else if(cData.rat2){
											rat = rat * 2.5f;
										}
										if(rat < 1f) rat = 1f;
										dmg = (int) (dmg * rat);
										
										motionData.damage[i] = dmg;
									}
									// rat is cleared once its count is used up; rat2 is not
									// touched here.
									if(cData.ratCount <= 0){
										cData.rat = false;
									}
									
									// ダメージセット
									mView.damage.setDamage(
											cData.idx,
											unitData[motionData.targetIdx[i]],
											motionData.kind,
											motionData.damage[i]);
								}
								
							}
						}else if(motionData.kind == MOTION_SKILL){
							
							// Skill steps play the wind-up sound and effect at frame 5 and apply
							// the hit at frame 1, with the same rat bonus as a normal attack.
							if(cData.motionCount == ATK_MOTION_COUNT - 9){
								// サウンド
								mView.activity.playSE(11);
								
								if(coopFlag){//まとめ攻撃時
	
									//最初にだけ処理させる
									if(i == 0){
										// エフェクト
										eff.setEffect(8);
									}
								}else{
									// エフェクト
									eff.setEffect(1, motionData.userIdx[i], motionData.targetIdx[i]);
								}
	
							}else if(cData.motionCount == 1){
								
								// サウンド
								mView.activity.playSE(2);
								
								// エフェクト
								eff.setEffect(0, motionData.targetIdx[i]);
								
								unitData[motionData.targetIdx[i]].damageMotionCount = DAMGE_ACTION_COUTN;
								
								//ネズミカウント
								int dmg = motionData.damage[i];
								if(cData.ratCount > 0){
									if(!cData.rat2){
										cData.ratCount--;
									}
									float rat = 1f - (float)cData.hp / (float)cData.maxHp;
									if(cData.rat){
										rat = rat * 1.7f;
									}else if(cData.rat2){
										rat = rat * 2.5f;
									}
									if(rat < 1f) rat = 1f;
									dmg = (int) (dmg * rat);
									
									motionData.damage[i] = dmg;
								}
								if(cData.ratCount <= 0){
									cData.rat = false;
								}
								
								// ダメージセット
								mView.damage.setDamage(
										cData.idx,
										unitData[motionData.targetIdx[i]],
										motionData.kind,
										motionData.damage[i]);
							}
						}else if(motionData.kind == MOTION_CHRG){
							if(cData.motionCount == 15){
								// サウンド
								mView.activity.playSE(5);
								
								// スキル値加算はホストのみ
								if(myIdx == hostIdx){
									// Only the host adds skill points, capped at MAX_SKILL_VAL.
									DataUnit unit = unitData[motionData.targetIdx[i]];
									unit.skillVal += motionData.damage[i];
									
									if(unitData[motionData.targetIdx[i]].skillVal > MAX_SKILL_VAL){
										unitData[motionData.targetIdx[i]].skillVal = MAX_SKILL_VAL;
									}
								}
								
								// トータルサポートセット
								if(cData.idx < MAX_PLAYER
								&&	cData.idx != motionData.targetIdx[i]){
									// Support is only counted for players helping someone other
									// than themselves.
									totalSupport[cData.idx] ++;
								}
							}
						}else if(motionData.kind == MOTION_HEAL){
							if(cData.motionCount == 15){
								
								// サウンド
								mView.activity.playSE(4);
								
								// ダメージセット
								mView.damage.setDamage(
										cData.idx,
										unitData[motionData.targetIdx[i]],
										motionData.kind,
										motionData.damage[i]);
								
								if(cData.idx < MAX_PLAYER
								&&	cData.idx != motionData.targetIdx[i]){
									totalSupport[cData.idx] ++;
								}
							}
						}else if(motionData.kind == MOTION_DEF){
							if(cData.motionCount == 15){
								
								// サウンド
								mView.activity.playSE(3);
								
								// 盾セット
								int cmdKind = motionData.cmdKind;
								// Command 29 gives every enemy a full shield of 2; otherwise
								// shield grows by the damage value and is capped at 2.
								if(cmdKind == 29){
									//敵全体
									for (int j= BOSS; j<MAX_UNIT; j++) {
										unitData[j].shield = 2;
									}
								}else{
									DataUnit unit = unitData[motionData.targetIdx[i]];
									unit.shield += motionData.damage[i];
									
									if(unitData[motionData.targetIdx[i]].shield > 2){
										unitData[motionData.targetIdx[i]].shield = 2;
									}
									
									// トータルサポートセット
									if(cData.idx < MAX_PLAYER
									&&	cData.idx != motionData.targetIdx[i]){
										totalSupport[cData.idx] ++;
									}
								}
							}
						}else if(motionData.kind == MOTION_LINE){
							// Line and cell attacks only start their cell effect here; the cells
							// come from mLineAtkCell or mUsuallyAtkCell set in setMotion.
							if(cData.motionCount == 5){
								mView.activity.playSE(10);//発動音
								mView.cell.setLineAtk(mLineAtkCell);//攻撃エフェクトセット
							}
							
						}else if(motionData.kind == MOTION_USUALLY){
							
							if(cData.motionCount == 5){
								int cmdKind = motionData.cmdKind;
								mView.activity.playSE(10);//発動音
								mView.cell.setUsuallyAtk(cmdKind,mUsuallyAtkCell);//攻撃エフェクトセット
							}

						}
					}
				}
			}
			
			// 移動処理
			moveUnit();
			
			// 戦死モーション
			deathMotion();
			
			//剣
			if(swordTurn > 1){
				if(swordPos.y > -270){
					swordPos.y -= 60;
				}
			}else{
				if(swordPos.y < 1400){
					swordPos.y += 90;
				}else{
					swordTurn = 0;
				}
			}
						
		} catch (Exception e) {
			Log.d("テスト", "GUnit更新"+e);
		}
	}

	// 描画処理
	public void draw(Canvas canvas) {
		
		// スクリーンエフェクト
		if(mScreenCount > 0){
			// Flash alpha is 110 plus 4 per remaining frame, capped at 255; with 30 frames left
			// after the decrement gives 29 and alpha 226, and the 500-frame time-stop flash stays
			// at 255 until fewer than 37 frames remain.
			mScreenCount--;
			int alpha = 110 + mScreenCount * 4;
			if(alpha > 255){
				alpha = 255;
			}

			mScreenPaint.setAlpha(alpha);
			canvas.drawRect(SCREEN, mScreenPaint);
		}
		
		//炎
		if(fireTurn > 0){
			int anime = mView.animeNum3;
			int cellNum = fireCell;
			// Cells are laid out two across: column is cell % 2 and row is cell / 2, so cell 5 is
			// drawn at x 660, y 595.
			int x = cellNum % 2 * 210 + 450;
			int y = cellNum / 2 * 230 + 135;
			canvas.drawBitmap(fireImg[anime], x, y, firePaint);
			cellNum = fireCell2;
			x = cellNum % 2 * 210 + 450;
			y = cellNum / 2 * 230 + 135;
			canvas.drawBitmap(fireImg[anime], x, y, firePaint);
		}
		
		//言語日本語か
		boolean jaFlag = false;
		if("ja".equals(mActivity.lang)){
			jaFlag = true;
		}

		// Running damage per player, shown under each player as its label.
		int[] totalDamage = mView.damage.totalDamage;

		//キャラまとめ
		for (DataUnit cData : unitData) {
			
			float addX = 0;
			
			// ダメージモーション
			if(cData.damageMotionCount > 0){
				// A hit unit shakes 7 pixels left and right on alternating frames for as long as
				// damageMotionCount runs.
				cData.damageMotionCount--;
				
				if(cData.damageMotionCount % 2 == 0){
					addX = 7;
				}else{
					addX = -7;
				}
			}
			
			// プレーヤー
			if(cData.idx < MAX_PLAYER){
				
				int imgPatern = 0;
				
				//ジャンプモーションyに加える
				if(cData.jumpCount > 0){
					// A jump rises 7 pixels per frame while its count is above 5, then falls 5 per
					// frame, and jumpY resets to 0 when the count ends.
					int jumpCount = cData.jumpCount;
					if(jumpCount > 5){
						cData.jumpY = cData.jumpY - 7;
					}else{
						cData.jumpY = cData.jumpY + 5;
					}
					cData.jumpCount -- ;
					
					if(cData.jumpCount == 0){
						cData.jumpY = 0;
					}
				}
				
				//アクションモーション
				if(cData.state == STATE_ACT_ATK){
					// Attack frames by counter: 14 to 8 uses image 2, 7 to 4 image 3, and 3 to 0
					// image 4.
					if(cData.motionCount > ATK_MOTION_COUNT - 7){
						imgPatern = 2;
					}else if(cData.motionCount > ATK_MOTION_COUNT - 11){
						imgPatern = 3;
					}else{
						imgPatern = 4;
					}
				}else{
					imgPatern = mView.animeNum;
				}
				
				if(!cData.deathFlag){
					canvas.drawBitmap(cData.chrImg[imgPatern], cData.pos.x+addX, cData.pos.y+cData.jumpY, null);
					
					//盾画像セット
					if(cData.shield == 1){
						canvas.drawBitmap(mShieldImg, cData.pos.x + addX, cData.pos.y + 65, shieldPaintAlpha);
					}else if(cData.shield == 2){
						canvas.drawBitmap(mShield2Img, cData.pos.x + addX - 5, cData.pos.y + 22, shieldPaintAlpha);
					}
				}else{
					
					if(cData.deathMotionCount > 5){
						imgPatern = 5;
					}else if(cData.deathMotionCount > 2){
						imgPatern = 6;
					}else{
						imgPatern = 7;
					}
					// Dead players use the rotated frames 5 to 7 and drift right by 7 pixels per
					// elapsed death frame while their lift shrinks to 0.
					float xPlus = (DEATH_MOTION_COUNT - cData.deathMotionCount) * 7;
					float yPlus = - (cData.deathMotionCount * 2.5f);
					canvas.drawBitmap(cData.chrImg[imgPatern], cData.pos.x + xPlus + addX, cData.pos.y + yPlus, null);
				}
				
				// 累計ダメージ表示
				int atkMvpDmg = totalDamage[cData.idx];
				StringBuilder sb = new StringBuilder();
				if(jaFlag){
					sb.append("ダメージ ");
				}else{
					sb.append("Damage ");
				}
				sb.append(atkMvpDmg);
				mAtkMvpLabel.draw(sb.toString(), cData.pos.x+75, cData.pos.y+165, canvas);
				
				
				// プレーヤー名
				mFrameText.drawCenter(cData.name, cData.pos.x+135, cData.pos.y+182, canvas);
				
				// A player whose id is 0 gets the red disconnect label; the text color is set back
				// to white so later labels are unaffected.
				if(cData.id == 0){
					mFrameText.setTextColor(Color.rgb(255, 0, 0));
					mFrameText.drawCenter(disconnectText, cData.pos.x+135, cData.pos.y+157, canvas);
					mFrameText.setTextColor(Color.rgb(255, 255, 255));
				}
				
				// アイコンセット
				drawIcon(cData, canvas);
				
				// カーソルセット
				if(cData.idx == myIdx){
					// The arrow marks the local player's own unit.
					canvas.drawBitmap(mArrowImg, cData.pos.x+116, cData.pos.y+12, null);
				}
			}else if(cData.idx >= MAX_PLAYER){
				
				int imgPatern = 0;
				// Enemies moving or acting alternate frames 5 and 8, idle ones 4 and 7, and any
				// hit shows frame 1; attack frames go 7, 2, 4 as the counter falls.
				if(cData.state == STATE_MOVE
				|| cData.state == STATE_ACT){
					
					int num = mView.animeNum;
					if(cData.damageMotionCount > 0){
						imgPatern = 1;
					}else if(num == 0){
						imgPatern = 5;
					}else if(num == 1){
						imgPatern = 8;
					}
					
				}else if(cData.state == STATE_ACT_ATK){
					
					if(cData.motionCount > ATK_MOTION_COUNT - 7){
						imgPatern = 7;
					}else if(cData.motionCount > ATK_MOTION_COUNT - 11){
						imgPatern = 2;
					}else{
						imgPatern = 4;
					}
				}else{
					
					int num = mView.animeNum;
					if(cData.damageMotionCount > 0){
						imgPatern = 1;
					}else if(num == 0){
						imgPatern = 4;
					}else if(num == 1){
						imgPatern = 7;
					}
				}
				if(!cData.deathFlag){
					float x = cData.pos.x;
					float y = cData.pos.y;
					canvas.drawBitmap(cData.chrImg[imgPatern], x, y, null);
					
					if(cData.shield == 1){
						if(cData.idx == BOSS){
							x += 220;
							y += 105;
						}else{
							x += 55;
							y -= 5;
						}
						canvas.drawBitmap(mEnemyShieldImg, x, y, shieldPaintAlpha);
					}else if(cData.shield == 2){
						if(cData.idx == BOSS){
							x += 225;
							y += 62;
						}else{
							x += 60;
							y -= 48;
						}
						canvas.drawBitmap(mEnemyShield2Img, x, y, shieldPaintAlpha);
					}
					
				}else{
					
					// 消滅
					imgPatern = 1;
					// After the death animation, mobs are not drawn at all, and the boss only
					// while mDeathBOSS is set; from full alpha the fade takes about 51 frames.
					if(cData.deathMotionCount == 0){
						// 消えていくボス以外は何も描画しない
						if(cData.idx != BOSS || !mDeathBOSS) continue;
						
						//消える
						int a = mAlphaBOSS.getAlpha();
						mAlphaBOSS.setAlpha(a - 5);
						
						if(a <= 0){
							mDeathBOSS = false;
						}else{
							canvas.drawBitmap(cData.chrImg[imgPatern], cData.pos.x, cData.pos.y,mAlphaBOSS);
						}
					}else{
						canvas.drawBitmap(cData.chrImg[imgPatern], cData.pos.x, cData.pos.y, null);
					}
				}
	
				// 敵名
				float X = cData.pos.x;
				float Y = cData.pos.y;
				if(cData.idx == BOSS){
					X += 170;
					Y += 325;
				}else{
					X += 60;
					Y += 105;
				}
				
				mFrameText.drawCenter(cData.name, X, Y, canvas);
				
				// アイコンセット
				drawIcon(cData, canvas);
			}
			
			// Action and hp bars are drawn for every unit, dead or alive; only players get a skill
			// bar.
			mView.statusBar.drawAction(cData, canvas);
			mView.statusBar.drawHp(cData, canvas);
			
			//スキルゲージ
			if(cData.idx < MAX_PLAYER){
				mView.statusBar.drawSkill(cData, canvas);
			}
		}
		
		//剣
		if(swordTurn > 0){
			canvas.drawBitmap(swordImg, swordPos.x, swordPos.y, null);
		}
		
		//霧
		if(fogTurn > 0){
			canvas.drawBitmap(fogImg, 0, 0, null);
		}
	}
	
	public void setScreenColor(int count, int color){
		// A new flash only replaces the current one when it lasts at least as long, so a short
		// flash cannot cut a long one short.
		if(count >= mScreenCount){
			mScreenPaint.setColor(color);
			mScreenCount = count;
		}
	}
	
	// ダメージモーション
	public void damageAction(int idx) {
	
		// Starts the 6-frame shake that draw plays for this unit.
		unitData[idx].damageMotionCount = DAMGE_ACTION_COUTN;
	}
	
	// 移動セット
	public void moveCell(int idx, int cellNum) {
		
		// Nothing happens if the unit is already on that cell; otherwise basePos moves to the cell
		// and a slide there is queued.
		if(unitData[idx].cell != cellNum){
			
			mView.activity.playSE(12);
			
			unitData[idx].cell = cellNum;
			float x = mCellFitPos[cellNum].x;
			float y = mCellFitPos[cellNum].y;
			unitData[idx].basePos.set(x, y);
			moveBase(idx);			
		}		
	}
	
	// 帰還
	public void moveBase(int idx) {
		
		// モーションセット
		MotionData moveData = new MotionData();
		// A return step only needs the user; moveUnit reads basePos on the step's first frame.
		moveData.userIdx = new int[1];
		moveData.userIdx[0] = idx;
		
		moveList.add(moveData);
	}

	// 戦死
	public void setDeath(int idx) {
		
		DataUnit cData = unitData[idx];
		// Guarded so a second call for an already dead unit does nothing. The gauge and shield are
		// cleared and a death animation is queued.
		if(!cData.deathFlag){
			cData.deathMotionCount = DEATH_MOTION_COUNT;
			cData.deathFlag = true;
			cData.actionVal = 0;
			cData.shield = 0;
			
			//死のコマンドセット
			if(idx == myIdx) mView.command.commandTime = GameCommand.TIME_0;
			
			// モーションセット
			MotionData dathData = new MotionData();
			dathData.userIdx = new int[1];
			dathData.userIdx[0] = idx;
			
			deathList.add(dathData);
			
			// If the local player's target just died, it moves to the first living enemy in the
			// order boss, mob 1, mob 2.
			if(idx >= MAX_PLAYER//死んだのがターゲットだったらターゲットをかえる
			&& idx == mView.target.myTargetIdx){
				if(!unitData[BOSS].deathFlag){
					mView.target.myTargetIdx = BOSS;
				}else if(!unitData[MOB1].deathFlag){
					mView.target.myTargetIdx = MOB1;
				}else if(!unitData[MOB2].deathFlag){
					mView.target.myTargetIdx = MOB2;
				}
			} 
		}
	}
	
	// モーション
	public void setMotion(DataCommand commandData) {
		
		// Called when a command starts; the host sends it on so other devices replay the same
		// command.
		mView.libUDP.hostChangeFlag = false;
		coopFlag = false;
		
		int kind = commandData.kind;
		int [] userIdx = commandData.userIdx;
		int [] targetIdx = commandData.targetIdx;
		int [] damage = commandData.damage;
		
		if(myIdx == hostIdx){
			// 他のプレーヤーに知らせる
			mView.libUDP.sendAction(commandData);
		}
		
		// Kinds above 100 are items, item number kind minus 100, and get no motions or return
		// step.
		if(commandData.kind > 100){
			int itemNum = commandData.kind - 100;
			mView.itemBox.useItem(userIdx[0], targetIdx[0], itemNum, damage[0]);
		}else{
			
			// The command name is shown in the normal board style for players and in the red style
			// for enemies.
			if(!unitData[userIdx[0]].deathFlag){
				if(mView.unit.unitData[userIdx[0]].idx < 4){
					mView.command.setBoardText(kind);
				}else{
					mView.command.setBoardRedText(kind);
				}
			}
						
			// Attack and magic: move to the target, then one hit step that carries the damage.
			if(kind == 0 || kind == 8){
				
				// 攻撃
				MotionData motion = new MotionData();
				motion.kind = MOTION_MOVE;
				motion.userIdx = userIdx;
				motion.targetIdx = targetIdx;
				motionList.add(motion);
				
				motion = new MotionData();
				motion.kind = MOTION_ATK;
				if(kind == 8){
					motion.kind = MOTION_MAGIC;
				}
				motion.userIdx = userIdx;
				motion.targetIdx = targetIdx;
				motion.damage = damage;
				motionList.add(motion);
	
			}else if(kind == 5){
				
				// スキル
				MotionData motion = new MotionData();
				// Skill: the move targets the user itself, so the user only steps forward, then
				// the skill step hits the real targets.
				motion.kind = MOTION_MOVE;
				motion.userIdx = userIdx;
				motion.targetIdx = userIdx;
				motionList.add(motion);
				
				motion = new MotionData();
				motion.kind = MOTION_SKILL;
				motion.userIdx = userIdx;
				motion.targetIdx = targetIdx;
				motion.damage = damage;
				motionList.add(motion);
	
			}else if(kind == 6){
				
				// 複数対象への攻撃 対象ごとに攻撃モーション
				MotionData motion = new MotionData();
				// Multi-target attack: one forward step, then one separate attack step per target,
				// each with a one-element target and damage array.
				motion.kind = MOTION_MOVE;
				motion.userIdx = userIdx;
				motion.targetIdx = userIdx;
				motionList.add(motion);
				
				for(int i=0; i < targetIdx.length; i++){
					motion = new MotionData();
					motion.kind = MOTION_ATK;
					motion.userIdx = userIdx;
					motion.targetIdx = new int[1];
					motion.targetIdx[0] = targetIdx[i];
					motion.damage = new int[1];
					motion.damage[0] = damage[i];
					motionList.add(motion);
				}
	
			}else if(kind == 1
					|| kind == 3
					|| kind == 4
					|| kind == 29
					){
				
				// 防御 回復 チャージ
				MotionData motion = new MotionData();
				// Defend, heal, charge and enemy-wide defense: step forward in place, then one
				// effect step whose cmdKind lets upDate tell command 29 apart from a plain
				// defense.
				motion.kind = MOTION_MOVE;
				motion.userIdx = userIdx;
				motion.targetIdx = new int[1];
				motion.targetIdx[0] = userIdx[0];
				
				motionList.add(motion);
				
				motion = new MotionData();
				if(kind == 1 || kind == 29){
					motion.kind = MOTION_DEF;
				}else if(kind == 3){
					motion.kind = MOTION_HEAL;
				}else if(kind == 4){
					motion.kind = MOTION_CHRG;
				}
				
				motion.cmdKind = kind;
				motion.userIdx = userIdx;
				motion.targetIdx = targetIdx;
				motion.damage = damage;
				motionList.add(motion);
	
			}else if(kind == 31
						|| kind == 30
						|| kind == 28
						|| kind == 32
						){
				
				// 炎 霧 時間停止 剣
				MotionData motion = new MotionData();
				// Fire, fog, time stop and sword are played as an attack step carrying cmdKind, so
				// their field effect starts on the attack's hit frame.
				motion.kind = MOTION_MOVE;
				motion.userIdx = userIdx;
				motion.targetIdx = userIdx;
				motionList.add(motion);
				
				motion = new MotionData();
				motion.kind = MOTION_ATK;
				motion.userIdx = userIdx;
				motion.cmdKind = kind;
				motion.targetIdx = targetIdx;
				motion.damage = damage;
				motionList.add(motion);
	
			}else if(kind == 7
					||  kind == 9
					||  kind == 25
					||  kind == 26
					||  kind == 27
					||  kind == 34
					||  kind == 33
					){
				
				// 列攻撃 セル攻撃
				MotionData motion = new MotionData();
				// Line and cell attacks: targetIdx holds line numbers 0 to 3 or cell numbers 0 to
				// 7, copied into flag arrays here; kind 7 is the line attack.
				motion.kind = MOTION_MOVE;
				motion.userIdx = userIdx;
				motion.targetIdx = userIdx;
				motionList.add(motion);
				
				motion = new MotionData();
				motion.kind = MOTION_USUALLY;
				if(kind == 7){
					motion.kind = MOTION_LINE;
				}
				motion.userIdx = userIdx;
				motion.cmdKind = kind;
				motionList.add(motion);
				
				// 攻撃エフェクトセット
				if(kind == 7){
					mLineAtkCell = new boolean[4];
					for(int i=0; i < targetIdx.length; i++){
						mLineAtkCell[targetIdx[i]] = true;
					}
				}else{
					mUsuallyAtkCell = new boolean[8];
					for(int i=0; i < targetIdx.length; i++){
						mUsuallyAtkCell[targetIdx[i]] = true;
					}
				}
				
			}else if(kind >= 10 && kind <= 24){
				
				// 協力行動
				coopFlag = true;
				
				mView.activity.playSE(6);
				
				// CoopBackReserve	
				if(userIdx.length >= 3){
					// Co-op commands with three or more users set coopBackFlag, smaller ones
					// skillBackFlag; the return step clears both.
					mView.coopBackFlag = true;
				}else{
					mView.skillBackFlag = true;
				}
				
				MotionData motion = new MotionData();
				motion.kind = MOTION_MOVE;
				motion.userIdx = userIdx;
				motion.targetIdx = userIdx;
				motionList.add(motion);
				
				// Co-op order is move, a 10-frame wait, then one action step whose kind follows
				// the co-op range: 10-12 attack, 13-15 defend, 16-18 heal, 19-21 charge, 22-24
				// skill.
				motion = new MotionData();
				motion.kind = MOTION_WAIT;
				motion.userIdx = userIdx;
				motionList.add(motion);
				
				motion = new MotionData();
				if(kind >= 10 && kind <= 12){
					motion.kind = MOTION_ATK;
				}else if(kind >= 13 && kind <= 15){
					motion.kind = MOTION_DEF;
				}else if(kind >= 16 && kind <= 18){
					motion.kind = MOTION_HEAL;
				}else if(kind >= 19 && kind <= 21){
					motion.kind = MOTION_CHRG;
				}else if(kind >= 22 && kind <= 24){
					motion.kind = MOTION_SKILL;
				}
				
				motion.userIdx = userIdx;
				motion.targetIdx = targetIdx;
				motion.damage = damage;
				motionList.add(motion);
			}
			
			// Every non-item command ends with a return step that sends its users back to basePos
			// and resets their state.
			MotionData motion = new MotionData();
			motion.userIdx = userIdx;
			motion.kind = MOTION_BACK;
			motionList.add(motion);
			
			// 最後に行動した味方ユーザーをセット
			if(userIdx[0] < MAX_PLAYER){
				// The array is stored as is, not copied.
				saveUserIdx = userIdx;				
			}
		}
	}

	// 死亡モーション
	private void deathMotion() {
	
		// Called each frame; each entry slides its unit to basePos (enemies 30 pixels further
		// left) over DEATH_MOTION_COUNT frames, then applies revival and checks for the end of the
		// battle.
		for(int i=0; i < deathList.size(); i++){
			
			MotionData dathData = deathList.get(i);
			DataUnit cData = unitData[dathData.userIdx[0]];
			
			if(!dathData.initFlag){
				dathData.initFlag = true;
				
				float x = 0;
				float y = 0;
				if(cData.idx < MAX_PLAYER){
					x = cData.basePos.x;
					y = cData.basePos.y;
				}else{
					x = cData.basePos.x - 30;
					y = cData.basePos.y;
				}
				cData.movePos.set(x, y);
				
				//移動距離セット
				x = cData.movePos.x - cData.pos.x;
				y = cData.movePos.y - cData.pos.y;
				
				// Nine equal steps; setDeath already set the same counter, which is set again
				// here.
				float dx = x / DEATH_MOTION_COUNT;
				float dy = y / DEATH_MOTION_COUNT;
				
				cData.moveDistance.set(dx, dy);
				cData.deathMotionCount = DEATH_MOTION_COUNT;
				
			}else if(cData.deathMotionCount > 0){
				
				cData.deathMotionCount--;
				
				// 移動処理
				cData.pos.x += cData.moveDistance.x;
				cData.pos.y += cData.moveDistance.y;
				
				if(cData.deathMotionCount == 0){
					
					if(cData.idx == BOSS){
						//サウンド
						mView.activity.playSE(13);
						
						// The boss's slide end plays a sound and starts the fade handled in draw.
						mDeathBOSS = true;
					}
					
					cData.pos.x = cData.movePos.x;
					cData.pos.y = cData.movePos.y;
				}
			}else{
				//死亡モーション終了
				deathList.remove(i);
				
				// Revival only applies to units whose id is not 0. revive brings the unit back
				// with a third of max hp when reviveFlag is 1 and otherwise reports a failure;
				// revive2 always brings it back at full hp.
				if(cData.id != 0){
					if(cData.revive){
						if(cData.reviveFlag == 1){
							mView.activity.playSE(4);
							
							int itemEffectNum = 18;
							mView.effect.setEffect(itemEffectNum, cData.idx);
							cData.deathFlag = false;
							
							// Integer division, so max hp 100 revives with 33.
							int damage = cData.maxHp / 3;
							cData.hp = damage;
							mView.damage.setDamage(
									cData.idx,
									cData,
									3,
									damage);
							
							cData.state = STATE_NOT;
						}else{
							//FAILURE
							mView.damage.setFailure(cData);
						}
					}else if(cData.revive2){
						mView.activity.playSE(4);
						
						int itemEffectNum = 19;
						mView.effect.setEffect(itemEffectNum, cData.idx);
						cData.deathFlag = false;
						
						int damage = cData.maxHp;
						cData.hp = damage;
						mView.damage.setDamage(cData.idx,
								cData,
								3,
								damage);
						
						cData.state = STATE_NOT;
					}	
				}
				// Every status is cleared whether or not the unit came back, so a revived unit
				// starts clean.
				cData.dark = false;
				cData.dark2 = false;
				cData.poison = false;
				cData.poison2 = false;
				cData.rat = false;
				cData.rat2 = false;
				cData.revive = false;
				cData.revive2 = false;
				cData.stop = false;
				cData.water = false;
				
				//終戦チェック
				boolean playerAlive = false;
				boolean enemyAlive = false;
				// A player side still counts as alive if any player is alive or holds a revive
				// flag; the battle ends as a win (1) or loss (2) when either side has nobody left.
				for(int j=0; j<MAX_PLAYER;j++){
					DataUnit player = unitData[j];
					if(!player.deathFlag
							|| player.revive
							|| player.revive2){
						playerAlive = true;
					}
				}
				for(int k=BOSS; k<MAX_UNIT;k++){
					DataUnit enemy = unitData[k];
					if(!enemy.deathFlag){
						enemyAlive = true;
					}
				}
				if(!playerAlive || !enemyAlive){
					
					if(playerAlive){
						//player win
						mView.battleResult = 1;//win
					}else{
						//enemy win
						mView.battleResult = 2;//lose
					}
					mView.changeGameScene(6);
				}
			}
		}
	}

	// 移動処理
	private void moveUnit() {
		
		// Called each frame; each entry slides one unit from pos to basePos over MOVE_COUNT
		// frames, and dead units drop their pending move.
		for(int i=0; i < moveList.size(); i++){
			
			MotionData moveData = moveList.get(i);
			DataUnit cData = unitData[moveData.userIdx[0]];
			
			//	死んだ
			if(cData.deathFlag){
				moveList.remove(i);
				break;
			}
			
			if(!moveData.initFlag){
				
				moveData.initFlag = true;
				// cellMoveFlag stays true for the whole slide and is cleared on arrival.
				cData.cellMoveFlag = true;
				
				// 移動セット
				float x = cData.basePos.x;
				float y = cData.basePos.y;
				cData.movePos.set(x, y);
				
				//移動距離セット
				x = cData.movePos.x - cData.pos.x;
				y = cData.movePos.y - cData.pos.y;
				
				// Same split as a forward move: 8 equal steps toward basePos.
				float dx = x / MOVE_COUNT;
				float dy = y / MOVE_COUNT;
				
				cData.moveDistance.set(dx, dy);
				cData.motionCount = MOVE_COUNT;
				
			}else if(cData.motionCount > 0){
				
				cData.motionCount--;
				
				// 移動処理
				cData.pos.x += cData.moveDistance.x;
				cData.pos.y += cData.moveDistance.y;
				
				if(cData.motionCount == 0){
					
					if(cData.idx < MAX_PLAYER){
						// When a player lands exactly on a cell position, the cell highlight is
						// cleared.
						for(int j=0; j<mCellFitPos.length; j++){
							if(cData.movePos.x == mCellFitPos[j].x
							&& cData.movePos.y == mCellFitPos[j].y
							){
								mView.cell.shineCell = -1;
							}
						}
					}
					
					cData.cellMoveFlag = false;
					cData.pos.x = cData.movePos.x;
					cData.pos.y = cData.movePos.y;
				}
			}else{
				// The entry is removed on the frame after the counter reached zero.
				moveList.remove(i);
			}
		}
	}
	
	// 戦闘処理
	public void upDateBattle() {
		
		//バトルキューセット
		for(int i=0; i < commandSubList.size(); i++){
			// Each pass takes the oldest staged command and appends it to commandList, keeping
			// their order.
			commandList.add(commandSubList.get(0));
			commandSubList.remove(0);
		}
		
		// コマンドリスト
		if(mCommandWaitCount > 0){
			// After a command finishes, commandList is not looked at for COMMAND_WAIT_COUTN
			// frames.
			mCommandWaitCount--;
		}else if(commandList.size() > 0){
			DataCommand commandData = commandList.get(0);
			
			// The first user of the head command decides timing; during time stop only a boss
			// command can run, and a frozen unit's command blocks the queue until timeStopTurn
			// reaches zero.
			int userIdx = commandData.userIdx[0];
			
			// 時間停止中はボスのみ行動
			if(timeStopTurn <= 0
			|| userIdx == BOSS){
				
				// A dead user's command is removed, and the next command is handled on a later
				// pass.
				if (unitData[userIdx].deathFlag == true) {
					// The command of a dead user is dropped, and the next one is looked at on a
					// later call.
					commandList.remove(0);
					return;
				}
				
				//時間差攻撃の処理
				if(!waitCoopFlag
				&&	userIdx < MAX_PLAYER
				&& 	commandData.kind < 100){
					
					// Before a player's non-item command starts, it is held for 35 frames once if
					// any other player's gauge is above 980, so that player's command can arrive
					// and be merged into a co-op action.
					for (int i=0; i<MAX_PLAYER; i++) {
						if(i != userIdx){
							DataUnit player = unitData[i];
							if(player.actionVal > MAX_ACTION_VAL - 20){
								waitCoopFlag = true;
								// 待つモーションセット
								mCommandWaitCount = 35;
								return;
							}
						}
					}
				}
				
				// コマンド実行
				if (commandData.initFlag == false) {
					
					// First pass: start the command. If isCoopCommand merged it, the head is now a
					// new co-op command with initFlag false, which starts on the next pass
					// instead.
					commandData.initFlag = true;
					
					if(commandData.kind > 100){
						setMotion(commandData);
					}else{
						if(!isCoopCommand(commandData)){
							setMotion(commandData);
							unitData[userIdx].state = STATE_ACT;
						}
					}
					
				} else {
					
					// Later passes wait until every motion step has played, then apply field
					// effects and pop the command.
					if(motionList.size() == 0){
						
						// 炎効果
						if(fireTurn > 0){
							
							// Fire damages each player standing on either burning cell once per
							// finished command, using attack damage from the boss; the damage is
							// sent to other devices before it is applied locally.
							fireTurn -- ;
							
							DataUnit boss = unitData[BOSS];
							for(int i=0; i < MAX_PLAYER; i++){
								DataUnit player = unitData[i];
								if(fireCell == player.cell
								|| fireCell2 == player.cell){
									
									GameDamage gDmg = mView.damage;
									int dmg = gDmg.getDamage(0, boss,player);
									mView.libUDP.sendDmg(boss.idx, i, dmg);
									gDmg.setDamage(boss.idx, player, 1, dmg);

								}
							}
							
							// 復帰
							if(fireTurn == 0){
								mView.libUDP.sendDelFire();
							}
						}
						
						//霧
						if(fogTurn > 0){
							// When fog runs out, every player's dark2 is cleared.
							fogTurn -- ;
							if(fogTurn == 0){
								mView.libUDP.sendDelFog();
								for(int j=PLAYER1; j<=PLAYER4; j++){
									DataUnit player = unitData[j];
									player.dark2 = false;
								}
							}
						}
						//時間停止
						if(timeStopTurn > 0){
							// When time stop runs out, every unit's stop flag and the flash are
							// cleared.
							timeStopTurn -- ;
							if(timeStopTurn == 0){
								// 復帰
								mView.libUDP.sendDelStop();
								for(int j=0; j < MAX_UNIT; j++){
									DataUnit unit = unitData[j];
									unit.stop = false;
								}
								mScreenCount = 0;
							}
						}
						//剣
						if(swordTurn > 0){
							// The sword hits when its counter reaches 1, damaging every player
							// whose cell column matches swordLine with kind 33 damage from the
							// boss.
							swordTurn -- ;
							if(swordTurn == 1){
								
								mView.activity.playSE(13);
								setScreenColor(30,Color.rgb(255, 69, 0));
								
								// 復帰
								mView.libUDP.sendDelSword();
								
								DataUnit boss = unitData[BOSS];
								for(int i=0; i < MAX_PLAYER; i++){
									DataUnit player = unitData[i];
									if(swordLine == player.cell % 2){
										
										GameDamage gDmg = mView.damage;
										int dmg = gDmg.getDamage(33, boss, player);
										mView.libUDP.sendDmg(boss.idx, i, dmg);
										gDmg.setDamage(boss.idx, player, 1, dmg);
									}
								}
							}
						}
						
						// The command is removed only here, after its motions and field effects
						// are done.
						commandList.remove(0);
						
						mCommandWaitCount = COMMAND_WAIT_COUTN;
						waitCoopFlag = false;
					}
				}
			}
		}
	}

	//coopコマンドか
	private boolean isCoopCommand(DataCommand commandData) {
		
		// Merges the head player command with every later command of a living player that has the
		// same kind, replacing them with one co-op command at the head; returns whether a merge
		// happened.
		boolean comandFlug = false;
		
		if(commandData.userIdx[0] < MAX_PLAYER){
			
			// Position 0 is the head command itself, so coopNum starts at 1.
			List<Integer> coopIdx = new ArrayList<Integer>();
			coopIdx.add(0);
			
			int coopNum = 1;
			int i = 1;
			for(i=1; i < commandList.size(); i++){
				
				DataCommand coopCommandData = commandList.get(i);
				
				// 対象が死んでいたらスキップ
				if(unitData[coopCommandData.userIdx[0]].deathFlag == true) continue;
				
				// プレーヤーのコマンドが同じだった場合
				if(coopCommandData.userIdx[0] < MAX_PLAYER){
					// Enemy commands and commands of other kinds are left in place.
					if(commandData.kind == coopCommandData.kind){
						coopIdx.add(i);
						coopNum++;
					}
				}
			}
			
			if(coopIdx.size() > 1){
				
				DataCommand newCommandData = new DataCommand();
			
				// Co-op kind is the base kind's range start plus participants minus 2: two
				// attackers give 10, four give 12.
				if(commandData.kind == 0){//攻撃
					if(coopNum == 2){
						newCommandData.kind = 10;
					}else if(coopNum == 3){
						newCommandData.kind = 11;
					}else if(coopNum == 4){
						newCommandData.kind = 12;
					}
				}else if(commandData.kind == 1){//防御
					if(coopNum == 2){
						newCommandData.kind = 13;
					}else if(coopNum == 3){
						newCommandData.kind = 14;
					}else if(coopNum == 4){
						newCommandData.kind = 15;
					}
				}else if(commandData.kind == 3){//回復
					if(coopNum == 2){
						newCommandData.kind = 16;
					}else if(coopNum == 3){
						newCommandData.kind = 17;
					}else if(coopNum == 4){
						newCommandData.kind = 18;
					}
				}else if(commandData.kind == 4){//チャージ
					if(coopNum == 2){
						newCommandData.kind = 19;
					}else if(coopNum == 3){
						newCommandData.kind = 20;
					}else if(coopNum == 4){
						newCommandData.kind = 21;
					}
				}else if(commandData.kind == 5){//スキル
					if(coopNum == 2){
						newCommandData.kind = 22;
					}else if(coopNum == 3){
						newCommandData.kind = 23;
					}else if(coopNum == 4){
						newCommandData.kind = 24;
					}
				}

				
				// Only the first user, target and damage of each merged command are carried over.
				newCommandData.userIdx = new int[coopNum];
				newCommandData.targetIdx = new int[coopNum];
				newCommandData.damage = new int[coopNum];
				
				for(i=0; i < coopNum; i++){
					
					int listIdx = coopIdx.get(i);
					DataCommand temp = commandList.get(listIdx);
					newCommandData.userIdx[i] = temp.userIdx[0];
					newCommandData.targetIdx[i] = temp.targetIdx[0];
					
					// Each damage is scaled by 0.9 per participant, at least 2: two players give
					// 2, three 2.7, four 3.6. The value 9999999 is left unscaled.
					float rate = coopNum * 0.9f;
					if(rate < 2){
						rate = 2;
					}
					
					int dmg = temp.damage[0];
					if(dmg != 9999999){
						dmg = (int) (dmg * rate);
					}
					
					newCommandData.damage[i] = dmg;
				}
				
				// Removal runs from the highest list index down, so earlier indices stay valid
				// while deleting.
				while (coopIdx.size() > 0) {
					int lastIdx = coopIdx.size() - 1;
					int delIdx = coopIdx.get(lastIdx);
					coopIdx.remove(lastIdx);
					commandList.remove(delIdx);
				}
				
				// The merged command goes back to the head, so it runs next.
				commandList.add(0,newCommandData);
				
				comandFlug = true;
			}
		}
		
		return comandFlug;
	}

	// ステータス値加算
	public void statusValPlus() {

		// Called per gauge tick; idle living units gain action points and players gain skill
		// points, debuffs are processed for every unit, and the values are sent through libUDP.
		for (DataUnit cData : unitData) {
			
			if (cData.state == STATE_NOT && !cData.deathFlag) {
				
				// アクションバー加算
				if(!cData.stop){
					// Speed-up gives 1.5 times the gain and the boss gets double during time stop;
					// stopped units gain nothing. With a gain of 39, an idle unit fills from 0 in
					// 26 ticks.
					if(cData.actSpdUp){
						cData.actionVal += (int)(cData.actionValPlus * 1.5f);
					}else if(cData.idx == BOSS
							&& timeStopTurn > 0){
						cData.actionVal += cData.actionValPlus * 2;
					}else{
						cData.actionVal += cData.actionValPlus;
					}
				}
				if(cData.actionVal > MAX_ACTION_VAL){
					cData.actionVal = MAX_ACTION_VAL;
				}
				
				// スキルバー加算
				if(cData.idx < MAX_PLAYER){
					// The water state blocks skill gain.
					if(!cData.water){
						cData.skillVal += SKILL_VAL_PLUS;
						if(cData.skillVal > MAX_SKILL_VAL){
							cData.skillVal = MAX_SKILL_VAL;
						}
					}
				}
			}
			
			// doDebuf runs for every unit, including dead and busy ones.
			mView.itemBox.doDebuf(cData);
		}
		
		mView.libUDP.sendUnitVal(unitData);
	}

	// 自動コマンド
	public void autoCommand() {
		
		// Units with a full gauge get a command here only if they are players with id 0 or below,
		// or enemies; players with a positive id are skipped.
		for (DataUnit cData : unitData) {

			if (cData.actionVal >= MAX_ACTION_VAL && !cData.deathFlag) {
				
				if(cData.idx < MAX_PLAYER && cData.id <= 0){
					cpuAutoCommand(cData);
				}else if(cData.idx >= MAX_PLAYER){
					enemyAutoCommand(cData);
				}
			}
		}
		
	}

	// プレヤーコマンド
	private void cpuAutoCommand(DataUnit cData) {

		// Tries up to 5 random choices; if none is valid, no command is staged, the gauge stays
		// full and the next autoCommand call tries again.
		int kind = 0;
		int targetIdx = MOB1;
		boolean commandOk = false;

		for (int i = 0; i < 5; i++) {

			// One in four tries picks a support action (defend, heal or charge, equally likely);
			// the rest attack a random enemy slot 4 to 6.
			int cmdRandom = random.nextInt(4);

			if (cmdRandom == 0) {
				cmdRandom = random.nextInt(3);

				if (cmdRandom == 0) {
					// 防御
					targetIdx = random.nextInt(MAX_PLAYER);
					// Defense skips targets already at full shield 2 and dead targets.
					if(unitData[targetIdx].shield != 2
							&& unitData[targetIdx].deathFlag == false){
						
						kind = 1;
						commandOk = true;
						break;
					}
				} else if (cmdRandom == 1) {
					// 回復
					targetIdx = random.nextInt(MAX_PLAYER);
					if(unitData[targetIdx].deathFlag == false){
						if(unitData[targetIdx].hp != unitData[targetIdx].maxHp){
							// Healing needs a hurt living target and spends one of the CPU's
							// canHeal uses.
							if(cData.canHeal > 0){
								kind = 3;
								cData.canHeal--;
								commandOk = true;
								break;
							}
						}
					}
				} else {
					// チャージ
					targetIdx = random.nextInt(MAX_PLAYER);
					if(unitData[targetIdx].skillVal != 1000
							&&	!unitData[targetIdx].deathFlag
							){
						kind = 4;
						commandOk = true;
						break;
					}
				}
			} else {

				targetIdx = random.nextInt(3) + MAX_PLAYER;
				
				if(unitData[targetIdx].deathFlag == false){
					// With a full skill gauge the attack becomes a skill and the gauge is emptied
					// when the command is staged.
					if (cData.skillVal == MAX_SKILL_VAL) {
						
						// スキル
						kind = 5;
						cData.skillVal = 0;
						
					} else {
						// 攻撃
						kind = 0;
					}
					commandOk = true;
					break;
				}
			}
		}

		// The gauge is emptied and state set to waiting, so statusValPlus stops filling it until
		// the command's return step resets state.
		if (commandOk) {

			// 設定初期化
			cData.actionVal = 0;
			cData.state = STATE_WAIT;

			// 対象コマンドセット
			DataCommand commandData = new DataCommand();
			commandData.userIdx = new int[1];
			commandData.userIdx[0] = cData.idx;
			commandData.kind = kind;
			commandData.targetIdx = new int[1];
			commandData.targetIdx[0] = targetIdx;
			
			// ダメージ計算
			commandData.damage = new int[1];
			// Damage, or the amount for support kinds, is computed now, when the command is
			// staged, not when it plays.
			commandData.damage[0] = mView.damage.getDamage(commandData.kind, cData, unitData[targetIdx]);

			// コマンドリスト追加
			commandSubList.add(commandData);
		}
	}

	//エネミーコマンド
	private void enemyAutoCommand(DataUnit user) {
		// Picks a random kind from this enemy's pattern list and builds targets for it; if no
		// valid target is found, nothing is staged and the gauge stays full for a retry.
		Random r = random;
		int kind = -1;
		int enemyIdx = user.idx - 4;
		// Every pattern list starts with 0, so the list is never empty and normal attack is always
		// a possible pick.
		List <Integer> enemySklList = mEnemyNewSkl.get(enemyIdx);
		if(enemySklList.size() > 0){
			int ranIdx = r.nextInt(enemySklList.size());
			kind = enemySklList.get(ranIdx);
		}
		
		GameDamage dm = mView.damage;
		GameCell cl = mView.cell;
		boolean cmdOk = false;
		boolean setCellFlag = false;
		// While a line or cell attack effect is still active, new line and cell attacks are
		// skipped.
		if(cl.lineAtkState != 0
		|| cl.usuallyAtkState != 0){
			setCellFlag = true;
		}
		
		int [] targetIdx = new int[1];
		int [] damage = new int[1];
					
		// 通常攻撃
		if(kind == 0
		|| kind == 8){

			// Up to 5 random tries to hit a living player.
			for(int i=0; i<5; i++){

				int tage = r.nextInt(MAX_PLAYER);
				
				if(!unitData[tage].deathFlag){
					targetIdx[0] = tage;
					damage[0] = dm.getDamage(kind, user, unitData[tage]);
					cmdOk = true;	
					break;
				}
			}
		// 複数対象攻撃
		}else if(kind == 6){

			//ターゲット数
			int atkNum = r.nextInt(3) + 1;
			
			// 1 to 3 hits, each at a random living player; the same player may be picked more than
			// once, and if any hit finds no living target in 5 tries the whole command is dropped.
			targetIdx = new int[atkNum];
			damage = new int[atkNum];

			for(int i=0; i<atkNum; i++){
				
				boolean tageOk = false;
				for(int j=0; j<5; j++){

					int tage = r.nextInt(MAX_PLAYER);
					
					if(!unitData[tage].deathFlag){
						targetIdx[i] = tage;
						damage[i] = dm.getDamage(kind, user, unitData[tage]);
						tageOk = true;
						break;
					}
				}
				
				if(!tageOk){
					return;
				}
			}
			cmdOk = true;	
			
		}else if(kind == 7){//列攻撃
			
			if(setCellFlag){
				//エフェクトセットの時はパス
			}else{
				//ターゲット数
				int lineNum = r.nextInt(3) + 1;
				// One time in four the line count is forced to 2.
				if(r.nextInt(4) == 0){
					lineNum = 2;// 1/4で必ず2列
				}
				targetIdx = new int[lineNum];
				
				for(int j=0; j < targetIdx.length; j++){
					// Rolls again until the line differs from all earlier picks; at most 3 of the
					// 4 lines are needed, so this always ends.
					createTage:
					while (true) {
						targetIdx[j] = r.nextInt(MAX_PLAYER);
						for (int k = 0; k < j; k++) {
							if (targetIdx[k] == targetIdx[j]) {
								continue createTage;
							}
						}
						break createTage;
					}
				}
				cmdOk = true;
			}
			
		//セル攻撃
		}else if(kind == 9 || kind == 25 
				|| kind == 26 || kind == 27 
				|| kind == 34 || kind == 33 ){
			
			if(setCellFlag){
				//エフェクトセットの時はパス
			}else{
				
				// 2 to 4 distinct cells out of 8, forced to 4 one time in four, picked the same
				// way as lines.
				int usuallyNum = new Random().nextInt(3) + 2;
				if(new Random().nextInt(4) == 0){
					usuallyNum = 4;// 1/4で必ず最大
				}
				targetIdx = new int[usuallyNum];
				
				for(int j=0; j < targetIdx.length; j++){
					createTage:
					while (true) {
						targetIdx[j] = r.nextInt(8);
						for (int k = 0; k < j; k++) {
							if (targetIdx[k] == targetIdx[j]) {
								continue createTage;
							}
						}
						break createTage;
					}
				}
				cmdOk = true;
			}
			
			//ヒール
		}else if(kind == 3){
			
			// The boss heals itself; a mob picks a random enemy slot 4 to 6, which can be the
			// boss.
			int tage = 0;
			//ボスの場合
			if(user.idx == BOSS){
				tage = BOSS;
			}else{
				//ボス以外の場合
				tage = r.nextInt(3)+4;//4,5,6
			}
			
			DataUnit tempTage = unitData[tage];
			//HPが70%未満の時
			float parcent = (float)tempTage.hp * 100 / (float)tempTage.maxHp;
			// Healing only happens for a living target under 70% hp, e.g. 65 of 100, and spends
			// one canHeal use.
			if(!tempTage.deathFlag){
				if(parcent < 70){
					if(user.canHeal > 0){
						user.canHeal--;
						targetIdx[0] = tempTage.idx;
						damage[0] = mView.damage.getDamage(kind, user, tempTage);
						cmdOk = true;
					}
				}
			}
		//炎
		}else if(kind == 31){
			
			if(fireTurn <= 0){
				// Fire carries one burning cell from 0 to 3 and one from 4 to 7 in its damage
				// array, and is only used when no fire is active.
				damage = new int[]{r.nextInt(4), r.nextInt(4) + 4};
				targetIdx[0] = user.idx;
				cmdOk = true;
			}
			
		//霧
		}else if(kind == 30){
			
			if(fogTurn <= 0){
				targetIdx[0] = user.idx;
				cmdOk = true;
			}
			
		//時間停止
		}else if(kind == 28){
			
			if(timeStopTurn <= 0){
				targetIdx[0] = user.idx;
				cmdOk = true;
			}
			
		//剣
		}else if(kind == 32){
			
			if(swordTurn <= 0){
				// The sword carries its line, 0 or 1, in damage[0]; like fog and time stop it is
				// not used while its own effect is active.
				damage[0] = r.nextInt(2);
				targetIdx[0] = user.idx;
				cmdOk = true;
			}
		//その他のスキル
	    }else{
	    	// Other kinds, such as the enemy-wide defense, target the user itself.
	    	targetIdx[0] = user.idx;
	    	cmdOk = true;
	    }
		
		if(cmdOk){
		
			// 設定初期化
			user.actionVal = 0;
			user.state = STATE_WAIT;
			
			// 対象コマンドセット
			DataCommand commandData = new DataCommand();
			commandData.userIdx = new int[1];
			commandData.userIdx[0] = user.idx;
			commandData.kind = kind;
			commandData.targetIdx = targetIdx;
			commandData.damage = damage;
			
			// During time stop a boss command skips staging and goes straight to the head of
			// commandList, ahead of the frozen units' commands.
			if(timeStopTurn > 0 && user.idx == BOSS){
				commandList.add(0,commandData);
			}else{
				commandSubList.add(commandData);
			}
		}
	}

	// 初期化処理
	public void init() {

		// セルに合わせた位置調整
		for (int i=0; i<mCellFitPos.length; i++) {
			// Cell positions must already exist in mView.cell; players are set up before enemies
			// because initEnemy reads strongPlayerHp.
			mCellFitPos[i] = new PointF();
			mCellFitPos[i].x = mView.cell.cellPos[i].x - 57;
			mCellFitPos[i].y = mView.cell.cellPos[i].y - 57;
		}

		// プレーヤーデータセット
		initPlayer();
		
		// 敵データセット
		initEnemy();
	}

	// プレーヤー初期化
	private void initPlayer() {

		// 一時的にIDをソートする
		int myId = mActivity.userId[0];

		// Players are placed into slots by ascending id, so the slot order depends only on the set
		// of ids, not on their order in the activity's arrays; ids of 0 or below sort first.
		DataUnit [] copyData = new DataUnit [GameUnit.MAX_PLAYER];
		int [] arrId = new int [GameUnit.MAX_PLAYER];
		
		// ソートしたIDをセットする
		for (int i=0; i<GameUnit.MAX_PLAYER; i++) {

			copyData[i] = new DataUnit();
			copyData[i].id = mActivity.userId[i];
			copyData[i].globalIp = mActivity.globalIp[i];
			copyData[i].localIp = mActivity.localIp[i];
			copyData[i].portNum = mActivity.portNum[i];
			arrId[i] = mActivity.userId[i];
		}
		
		// Each fresh DataUnit copies id and network data from the activity's arrays at the same
		// position.
		Arrays.sort(arrId);
		
		for (int i=0; i<GameUnit.MAX_PLAYER; i++) {
			
			int id = arrId[i];
			
			for (int j=0; j<GameUnit.MAX_PLAYER; j++) {
				
				if(copyData[j].id == id){
					
					unitData[i] = copyData[j];
					
					// For each positive id the status is requested, and the first such slot, the
					// one with the lowest positive id, becomes the host.
					if(id > 0){
						if(id == myId){
							myIdx = i;
						}
						
						mView.libHTTP.getUserStatus(id);
						
						if (hostIdx == -1) {
							hostIdx = i;
						}
					}
				} 
			}
		}

		// ユーザーデータセット
		for (int i=0; i<GameUnit.MAX_PLAYER; i++) {
			
			// インデックスセット
			unitData[i].idx = i;
			
			// セル設定
			int cellNum = i * 2 + 1;
			// Players start on cells 1, 3, 5 and 7, with pos equal to basePos.
			unitData[i].cell = cellNum;
			
			//  座標設定
			unitData[i].basePos.set(mCellFitPos[cellNum].x, mCellFitPos[cellNum].y);
			unitData[i].pos.set(mCellFitPos[cellNum].x, mCellFitPos[cellNum].y);
		}
		
		
		// 他のプレーヤーの接続先IP
		int myIdx = mView.unit.myIdx;
		// For each other human player, the local IP is used when its global IP matches the local
		// player's, otherwise the global IP.
		for(int i=0; i < MAX_PLAYER; i++){
			DataUnit player = mView.unit.unitData[i];
			if(i != myIdx && player.id > 0){
			
				if(myIdx >= 0 && player.globalIp.equals(mView.unit.unitData[myIdx].globalIp)){
					player.useIp = player.localIp; //ローカルIPをセット
				}else{
					player.useIp = player.globalIp; //グローバルIP
				}
			}
		}
	}

	// 敵の初期化
	private void initEnemy() {

		BattleActivity activity = mView.activity;
		int bossBaseHp = activity.bossHpBase;

		// Boss base hp is raised to 70% of the strongest player's hp and at least 15; mob base hp
		// is 60% of that.
		int lowHp = (int)(strongPlayerHp * 0.7f);
		if(bossBaseHp < lowHp){
			bossBaseHp = lowHp;
		}
		
		if(bossBaseHp < 15){
			bossBaseHp = 15;
		}
		int mobBaseHp = (int)(bossBaseHp * 0.6f);
		
		int paramIdx = 0;
		for (int i = BOSS; i < MAX_UNIT; i++) {

			unitData[i] = new DataUnit();
			unitData[i].idx = i;
			
			DataUnit enemy = unitData[i];
			
			enemy.name = activity.enemyName[paramIdx];
			
			// 敵ステータスセット
			String [] params = activity.enemyStatus[paramIdx].split(",");
			
			// Boss max hp is base times (4.5 + gameSetting times 0.02): base 100 with setting 0
			// gives 450, and a mob with base 60 gets 78.
			float tempRate = 4.5f + activity.gameSetting * 0.02f;
			if(i == BOSS){
				enemy.maxHp = (int)(bossBaseHp * tempRate); //最大HP
				enemy.hp = enemy.maxHp;//HP
				// Each stat is base hp times the comma-separated factor divided by 10, rounded:
				// base 100 and factor "2.5" give 25.
				enemy.atk = Math.round(bossBaseHp * Float.parseFloat(params[0]) / 10);//攻撃
				enemy.def = Math.round(bossBaseHp * Float.parseFloat(params[1]) / 10);//防御
				enemy.dex = Math.round(bossBaseHp * Float.parseFloat(params[2]) / 10);//素早
				
			}else{
				enemy.maxHp = (int)(mobBaseHp * 1.3f);
				enemy.hp = enemy.maxHp;
				enemy.atk = Math.round(mobBaseHp * Float.parseFloat(params[0]) / 10);
				enemy.def = Math.round(mobBaseHp * Float.parseFloat(params[1]) / 10);
				enemy.dex = Math.round(mobBaseHp * Float.parseFloat(params[2]) / 10);
			}
			
			// 敵座標セット
			PointF pos = new PointF();
			// Fixed screen positions: the boss on the left middle, the mobs above and below it.
			if(i == BOSS){
				pos.x = 10;
				pos.y = 385;
				
			}else if(i == MOB1){
				pos.x = 100;
				pos.y = 150;
			}else if(i == MOB2){
				pos.x = 100;
				pos.y = 840;
			}

			// Frames are filled later by setEnemyData once the image arrives.
			unitData[i].basePos.set(pos.x, pos.y);
			unitData[i].pos.set(pos.x, pos.y);
			
			// 画像保存場所
			unitData[i].chrImg = new Bitmap[ENEMY_IMG_PATTERN];
			
			// 敵画像のダウンロード
			mView.libHTTP.getEnemyImg(activity.enemyImg[paramIdx]);
			
			paramIdx++;
		}
		
	}

	// プレーヤーデータセット
	public void setPlayerData(int idx, String strData) {

		try {
			// Parses newline-separated player data; any parse failure is swallowed and leaves
			// initFlag false.
			String[] params = strData.split("\n");

			String name = params[0];

			// Names are cut to 10 characters.
			if (name.length() > 10) {
				name = name.substring(0, 10);
			}

			DataUnit player = unitData[idx];
			
			player.name = name;
			// Max hp starts equal to the parsed hp; fields 18 to 23 fill the three cheer and three
			// item effect values.
			player.lv = Integer.parseInt(params[1]);
			
			// プレーヤーステータスセット
			player.hp = Integer.parseInt(params[2]);//　体力
			player.maxHp = player.hp;//　最大体力
			player.atk = Integer.parseInt(params[4]);//　攻撃力
			player.def = Integer.parseInt(params[5]);//　防御力
			player.dex = Integer.parseInt(params[6]);//　素早さ
			player.job = params[7];//　職業
			player.imgNum = params[9];//　画像番号
			
			player.ouenKouka[0] = Integer.parseInt(params[18].trim());
			player.ouenKouka[1] = Integer.parseInt(params[19].trim());
			player.ouenKouka[2] = Integer.parseInt(params[20].trim());
			player.itemKouka[0] = Integer.parseInt(params[21].trim());
			player.itemKouka[1] = Integer.parseInt(params[22].trim());
			player.itemKouka[2] = Integer.parseInt(params[23].trim());
			
			// 今の状態保存
			if(idx == myIdx){
				// リザルト用
				myResultId = Integer.parseInt(params[11]);
				
				// The result id, win points and item string are kept only for the local player's
				// slot.
				myWinPoint = mView.activity.winPoint;
				
				//自分のアイテム保存
				mView.itemBox.myItem = params[13];
			}
			
			// Tracks the highest player hp for the boss hp floor.
			if(player.hp > strongPlayerHp){
				strongPlayerHp = player.hp;
			}
			
			player.initFlag = true;
			
		} catch (Exception e) {
		}

	}

	// 敵画像セット
	public void setEnemyData(int idx, Bitmap enemyImg) {

		// A null image is ignored, leaving the enemy's frames unset and initFlag false.
		if (enemyImg != null) {
			
			DataUnit enemy = unitData[idx];
			
			int scaleWidth;
			int scaleHeight;
			if(idx == BOSS){
				scaleWidth = BOSS_IMG_WIDTH;
				scaleHeight = BOSS_IMG_HEIGHT;
			}else if(idx == MOB1){
				scaleWidth = MOB_IMG_WIDTH;
				scaleHeight = MOB_IMG_HEIGHT;
			}else{
				scaleWidth = MOB_IMG_WIDTH;
				scaleHeight = MOB_IMG_HEIGHT;
			}
			
			// The sheet is 3 frames wide and 4 high; frame i comes from column i % 3 and row i /
			// 3, so frame 7 is column 1, row 2.
			int width = enemyImg.getWidth() / 3; // 縦3列
			int height = enemyImg.getHeight() / 4; // 横4列
			
			for (int i = 0; i < ENEMY_IMG_PATTERN; i++) {
				int trimX = (i % 3) * width;
				int trimY = (i / 3) * height;
				Bitmap temp = Bitmap.createBitmap(enemyImg, trimX, trimY, width, height);
				enemy.chrImg[i] = Bitmap.createScaledBitmap(temp, scaleWidth, scaleHeight, true);
				temp.recycle();
			}
			// The whole sheet is recycled after slicing, so the caller must not use it afterwards.
			enemyImg.recycle();
			
			enemy.initFlag = true;
		}
	}

	// CPUプレーヤーセット
	public void initCpuData() {
		// Builds one line per CPU slot, applies it locally and sends the same line so other
		// devices apply it through setCpuData.
		List<String> cpuDataList = createCpuData();
		for (String strData : cpuDataList) {
			// The first comma field is the slot index.
			int cpuIdx = Integer.parseInt(strData.split(",")[0]);
			setCpuData(cpuIdx, strData);
			mView.libUDP.sendCpuData(strData);
		}
	}
	
	// CPUプレーヤーデータ作成
	private List<String> createCpuData() {

		List<String> dataList = new ArrayList<String>();

		float userNum = 0;
		float hpTotal = 0;
		float atkTotal = 0;
		float defTotal = 0;
		float dexTotal = 0;
		
		// 自分を含めるユーザーの数
		for (int i = 0; i < MAX_PLAYER; i++) {

			// Averages cover slots with id 0 or above; CPU slots have negative ids.
			if (unitData[i].id >= 0) {
				userNum++;
				hpTotal += unitData[i].hp;
				atkTotal += unitData[i].atk;
				defTotal += unitData[i].def;
				dexTotal += unitData[i].dex;
			}
		}
		
		// プレーヤーステータスの平均値
		int averageHp = Math.round(hpTotal / userNum);
		int averageAtk = Math.round(atkTotal / userNum);
		int averageDef = Math.round(defTotal / userNum);
		int averageDex = Math.round(dexTotal / userNum);
		
		// 平均値の1割
		int plusHp = averageHp / 10;
		// The spread is a tenth of the average, at least 2.
		if (plusHp < 2) {
			plusHp = 2;
		}
		
		int plusAtk = averageAtk / 10;
		if (plusAtk < 2) {
			plusAtk = 2;
		}
		
		int plusDef = averageDef / 10;
		if (plusDef < 2) {
			plusDef = 2;
		}
		
		int plusDex = averageDex / 10;
		if (plusDex < 2) {
			plusDex = 2;
		}
		
		int cpuNameNum = 1;
		
		// CPU名は番号で重複しないようにする
		for (int i = 0; i < MAX_PLAYER; i++) {
			
			// Each stat is the average plus or minus 1 to spread: with average 50 and spread 5 the
			// result is 45 to 49 or 51 to 55, never exactly 50.
			if (unitData[i].id < 0) {
				
				// インデックス
				String userIdx = String.valueOf(i);
				// CPU名
				String name = "CPU " + cpuNameNum;
				cpuNameNum++;
				
				// HP
				int plus = new Random().nextInt(plusHp) + 1;
				if (new Random().nextInt(2) == 0) {
					plus = - plus;
				}
				
				String hp = String.valueOf(averageHp + plus);
				
				// ATK
				plus = new Random().nextInt(plusAtk) + 1;
				if (new Random().nextInt(2) == 0) {
					plus = - plus;
				}
				String atk = String.valueOf(averageAtk + plus);
				
				// DEF
				plus = new Random().nextInt(plusDef) + 1;
				if (new Random().nextInt(2) == 0) {
					plus = - plus;
				}
				String def = String.valueOf(averageDef + plus);

				// DEX
				plus = new Random().nextInt(plusDex) + 1;
				if (new Random().nextInt(2) == 0) {
					plus = - plus;
				}
				String dex = String.valueOf(averageDex + plus);
				
				String imgNum;
				boolean imgOk;
				do {
					// 画像番号
					int chrNum = new Random().nextInt(23) + 1;
					// Picks a random image name c1_1 to c23_2 and retries until no slot already
					// uses it.
					int sexNum = new Random().nextInt(2) + 1;
					imgNum = "c" + chrNum + "_" + sexNum;

					imgOk = true;
					for (int j = 0; j < MAX_PLAYER; j++) {
						if (imgNum.equals(unitData[j].imgNum)) {
							imgOk = false;
						}
					}
				} while (!imgOk);
				
				// データフォーマット
				String cpuData = new StringBuilder()
					.append(userIdx).append(",")
					.append(name).append(",")
					.append(hp).append(",")
					.append(atk).append(",")
					.append(def).append(",")
					.append(dex).append(",")
					.append(imgNum).append(",").toString();
					
				// Line format is idx,name,hp,atk,def,dex,imgNum followed by a trailing comma.
				dataList.add(cpuData);
			}
		}
		return dataList;
	}

	// CPUプレーヤーデータセット
	public void setCpuData(int idx, String cpuData) {

		try {
			DataUnit cpu = unitData[idx];
			
			// The fields follow the format written by createCpuData; a bad line is only logged.
			String[] params = cpuData.split(",");
			
			cpu.name = params[1];//　ユーザー名

			cpu.hp = Integer.parseInt(params[2]);//　体力
			cpu.maxHp = cpu.hp;//　最大体力
			cpu.atk = Integer.parseInt(params[3]);//　攻撃力
			cpu.def = Integer.parseInt(params[4]);//　防御力
			cpu.dex = Integer.parseInt(params[5]);//　素早さ

			cpu.imgNum = params[6];//　画像番号
			
			cpu.initFlag = true;
			
		}catch(Exception e){
			Log.v("テスト", "setCpuData"+idx+e);
		}
	}

	// プレーヤー画像読み込み
	public void loadPlayerImg() {

		BattleActivity activity = mActivity;
		Resources res = mResources;
		int width = PLAYER_IMG_WIDTH;
		int height = PLAYER_IMG_HEIGHT;

		// プレーヤー 最大4
		for (int idx = PLAYER1; idx < MAX_PLAYER; idx++) {
			
			DataUnit player = unitData[idx];

			// Frames 0 to 4 come from drawables named after imgNum; a failing frame stops the
			// loop, leaving the later frames null.
			player.chrImg = new Bitmap[PLAYER_IMG_PATTERN];

			for (int i = 0; i < PLAYER_IMG_PATTERN; i++) {
				
				try{
					if (i < 5) {
						// 画像読み込み
						int imgId = mResources.getIdentifier(player.imgNum + "_" + i, "drawable", activity.getPackageName());
						Bitmap temp = BitmapFactory.decodeResource(
								res, imgId);
						player.chrImg[i] = Bitmap.createScaledBitmap(temp, width, height, true);
						
						temp.recycle();
					
					} else {
						// 死骸作成
						Matrix matrix = new Matrix();
						// Frames 5 to 7 are frame 0 rotated 30, 60 and 90 degrees, used by draw
						// for the death animation.
						int angle = (i - 4) * 30;
						matrix.postRotate(angle);
						player.chrImg[i] = Bitmap.createBitmap(player.chrImg[0], 0, 0, width, height, matrix, true);
					}
					
				}catch(Exception e){
					Log.v("テスト", "キャラ画像"+player.imgNum+e);
					break;
				}
				
			}
		}
	}

	// 行動数値の設定
	public void initActionVal() {

		// 敏捷
		float dexTotal = 0;
		
		// Every unit's gain is its dex share of the total over all seven units, clamped to 0.2 to
		// 0.33, times 130: a share of 0.1 gives 26 and 0.4 gives 42.
		for (DataUnit data : unitData) {
			dexTotal += data.dex;
		}
		for (DataUnit data : unitData) {
			
			// 敏捷の割合
			float rate = data.dex / dexTotal;
			
			if (rate < 0.2) {
				rate = 0.2f;
			}
			
			if (rate > 0.33) {
				rate = 0.33f;
			}
			// 行動差
			data.actionValPlus = (int)(GameUnit.MAX_ACTION_VAL_PLUS * rate);
		}
	}

	// 今の状態アイコン
	private void drawIcon(DataUnit cData, Canvas canvas) {
		
		// Non-boss units stack small icons downward by ICON_SIZE, right of a player or top-left of
		// a mob; the strong form of a status is drawn instead of the normal one.
		if(cData.idx != BOSS){
			
			float x = cData.pos.x+168;
			float y = cData.pos.y+63;
			if(cData.idx >= GameUnit.MAX_PLAYER){
				x = cData.pos.x-10;
				y = cData.pos.y + -4;
			}
			
			if(cData.dark2){
				canvas.drawBitmap(mDark2IconImg, x, y, null);
				y += ICON_SIZE;
			}else if(cData.dark){
				canvas.drawBitmap(mDarkIconImg, x, y, null);
				y += ICON_SIZE;
			}
			
			if(cData.poison2){
				canvas.drawBitmap(mPoison2IconImg, x, y, null);
				y += ICON_SIZE;
			}else if(cData.poison){
				canvas.drawBitmap(mPoisonIconImg, x, y, null);
				y += ICON_SIZE;
			}
			
			if(cData.rat2){
				canvas.drawBitmap(mRat2IconImg, x, y, null);
				y += ICON_SIZE;
			}else if(cData.rat){
				canvas.drawBitmap(mRatIconImg, x, y, null);
				y += ICON_SIZE;
			}
			
			if(cData.revive2){
				canvas.drawBitmap(mRevive2IconImg, x, y, null);
				y += ICON_SIZE;
			}else if(cData.revive){
				canvas.drawBitmap(mReviveIconImg, x, y, null);
				y += ICON_SIZE;
			}
			
			if(cData.actSpdUp){
				
				canvas.drawBitmap(mSpdUpIconImg, x, y, null);
				y += ICON_SIZE;
			}
			
			if(cData.stop){
				
				canvas.drawBitmap(mStopIconImg, x, y, null);
				y += ICON_SIZE;
			}
			
			if(cData.water){
				
				canvas.drawBitmap(mWaterIconImg, x, y, null);
			}
			
		}else{
			// The boss uses double-size icons stepped by 70 pixels and shows the stat-down icon in
			// place of speed, stop and water.
			float x = cData.pos.x+20;
			float y = cData.pos.y+25;
			int plusSize = 70;
			
			if(cData.dark2){
				canvas.drawBitmap(mDark2IconImg2, x, y, null);
				y += plusSize;
			}else if(cData.dark){
				canvas.drawBitmap(mDarkIconImg2, x, y, null);
				y += plusSize;
			}
			
			if(cData.poison2){
				canvas.drawBitmap(mPoison2IconImg2, x, y, null);
				y += plusSize;
			}else if(cData.poison){
				canvas.drawBitmap(mPoisonIconImg2, x, y, null);
				y += plusSize;
			}
			
			if(cData.rat2){
				canvas.drawBitmap(mRat2IconImg2, x, y, null);
				y += plusSize;
			}else if(cData.rat){
				canvas.drawBitmap(mRatIconImg2, x, y, null);
				y += plusSize;
			}
			
			if(cData.revive2){
				canvas.drawBitmap(mRevive2IconImg2, x, y, null);
				y += plusSize;
			}else if(cData.revive){
				canvas.drawBitmap(mReviveIconImg2, x, y, null);
				y += plusSize;
			}
			
			if(cData.stDown){
				
				canvas.drawBitmap(mStDownIconImg2, x, y, null);
			}
		}
	}
	
	// アイコン画像のロード
	private void loadIconImg() {
		
		Bitmap bmp;
		
		// Small icons are decoded at 34 pixels and the decode recycled; the double-size icons are
		// scaled up from these small copies.
		int width = ICON_SIZE;
		int height = ICON_SIZE;
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_dark1);
		mDarkIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_poison1);
		mPoisonIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_kyuso1);
		mRatIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_rev1);
		mReviveIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();

		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_up);
		mSpdUpIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();

		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_down);
		mStDownIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();

		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_move_stop);
		mStopIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_skl_stop);
		mWaterIconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		// 2倍画像
		width = ICON_SIZE * 2;
		height = ICON_SIZE * 2;
		mDarkIconImg2 = Bitmap.createScaledBitmap(mDarkIconImg, width, height, true);
		mPoisonIconImg2 = Bitmap.createScaledBitmap(mPoisonIconImg, width, height, true);
		mRatIconImg2 = Bitmap.createScaledBitmap(mRatIconImg, width, height, true);
		mReviveIconImg2 = Bitmap.createScaledBitmap(mReviveIconImg, width, height, true);
		mStDownIconImg2 = Bitmap.createScaledBitmap(mStDownIconImg, width, height, true);

		
		// Strongアイコン画像
		width = ICON_SIZE;
		height = ICON_SIZE;
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_dark2);
		mDark2IconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_poison2);
		mPoison2IconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_kyuso2);
		mRat2IconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		bmp = BitmapFactory.decodeResource(mResources, R.drawable.icon_rev2);
		mRevive2IconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
		bmp.recycle();
		
		//2倍
		width = ICON_SIZE * 2;
		height = ICON_SIZE * 2;
		mDark2IconImg2 = Bitmap.createScaledBitmap(mDark2IconImg, width, height, true);
		mPoison2IconImg2 = Bitmap.createScaledBitmap(mPoison2IconImg, width, height, true);
		mRat2IconImg2 = Bitmap.createScaledBitmap(mRat2IconImg, width, height, true);
		mRevive2IconImg2 = Bitmap.createScaledBitmap(mRevive2IconImg, width, height, true);
	}
	
	//ボスのスキルパターン
	private void setBossSklPattern() {
		// Converts each enemy's pattern codes into command kinds; unknown codes are dropped.
		List<List<Integer>> allList = new ArrayList<List<Integer>>();
		
		int enemyTypeSize = MAX_ENEMY;
		
		for(int i=0; i < enemyTypeSize; i++){
			String[] arrayData = mView.activity.enemyPattern[i].split(",");
			List<Integer> list = new ArrayList<Integer>();
			Integer in = 0;
			// Every list starts with kind 0, normal attack.
			list.add(in);
			
			// パターン番号をコマンド種類に変換
			for(String data: arrayData){
				int sklNum = -1;
				if("0".equals(data)){//通常攻撃
					sklNum = 0;
				}else if("1".equals(data)){
					sklNum = 8;
				}else if("2".equals(data)){
					sklNum = 6;
				}else if("3".equals(data)){//列攻撃
					sklNum = 7;
				}else if("4".equals(data)){
					sklNum = 9;
				}else if("5".equals(data)){//ヒール
					sklNum = 3;
				}else if("101".equals(data)){
					sklNum = 25;
				}else if("102".equals(data)){
					sklNum = 26;
				}else if("103".equals(data)){
					sklNum = 27;
				}else if("107".equals(data)){//炎
					sklNum = 31;
				}else if("108".equals(data)){
					sklNum = 34;
				}else if("109".equals(data)){
					sklNum = 33;
				}else if("110".equals(data)){//敵全体の防御
					sklNum = 29;
				}else if("111".equals(data)){//剣
					sklNum = 32;
				}else if("112".equals(data)){//霧
					sklNum = 30;
				}else if("113".equals(data)){//時間停止
					sklNum = 28;
				}
				// Only recognized codes are added.
				if(sklNum != -1){
					in = sklNum;
					list.add(in);
					Log.d("テスト", "idx= "+i+" 使用スキル in="+in);
				}
			}
			
			allList.add(list);
		}
		mEnemyNewSkl = allList;
	}

	public void release() {
		
		if(mArrowImg != null){
			mArrowImg.recycle();
			mArrowImg = null;
		}
		
		if(mShieldImg != null){
			mShieldImg.recycle();
			mShieldImg = null;
		}
		
		if(mShield2Img != null){
			mShield2Img.recycle();
			mShield2Img = null;
		}
		
		
		if(mDarkIconImg != null){
			mDarkIconImg.recycle();
			mDarkIconImg = null;
		}
		if(mPoisonIconImg != null){
			mPoisonIconImg.recycle();
			mPoisonIconImg = null;
		}
		if(mRatIconImg != null){
			mRatIconImg.recycle();
			mRatIconImg = null;
		}
		if(mReviveIconImg != null){
			mReviveIconImg.recycle();
			mReviveIconImg = null;
		}
		
		if(mDarkIconImg2 != null){
			mDarkIconImg2.recycle();
			mDarkIconImg2 = null;
		}
		if(mPoisonIconImg2 != null){
			mPoisonIconImg2.recycle();
			mPoisonIconImg2 = null;
		}
		if(mRatIconImg2 != null){
			mRatIconImg2.recycle();
			mRatIconImg2 = null;
		}
		if(mReviveIconImg2 != null){
			mReviveIconImg2.recycle();
			mReviveIconImg2 = null;
		}
		
		if(mDark2IconImg != null){
			mDark2IconImg.recycle();
			mDark2IconImg = null;
		}
		if(mPoison2IconImg != null){
			mPoison2IconImg.recycle();
			mPoison2IconImg = null;
		}
		if(mRat2IconImg != null){
			mRat2IconImg.recycle();
			mRat2IconImg = null;
		}
		if(mRevive2IconImg != null){
			mRevive2IconImg.recycle();
			mRevive2IconImg = null;
		}
		
		
		if(mDark2IconImg2 != null){
			mDark2IconImg2.recycle();
			mDark2IconImg2 = null;
		}
		if(mPoison2IconImg2 != null){
			mPoison2IconImg2.recycle();
			mPoison2IconImg2 = null;
		}
		if(mRat2IconImg2 != null){
			mRat2IconImg2.recycle();
			mRat2IconImg2 = null;
		}
		if(mRevive2IconImg2 != null){
			mRevive2IconImg2.recycle();
			mRevive2IconImg2 = null;
		}
		
		
		if(mSpdUpIconImg != null){
			mSpdUpIconImg.recycle();
			mSpdUpIconImg = null;
		}
		
		if(mStDownIconImg != null){
			mStDownIconImg.recycle();
			mStDownIconImg = null;
		}
		
		if(mStDownIconImg2 != null){
			mStDownIconImg2.recycle();
			mStDownIconImg2 = null;
		}
		
		if(mStopIconImg != null){
			mStopIconImg.recycle();
			mStopIconImg = null;
		}
		
		if(mWaterIconImg != null){
			mWaterIconImg.recycle();
			mWaterIconImg = null;
		}
		
		if(mShieldImg != null){
			mShieldImg.recycle();
			mShieldImg = null;
		}
		
		if(mShield2Img != null){
			mShield2Img.recycle();
			mShield2Img = null;
		}
		
		if(mEnemyShieldImg != null){
			mEnemyShieldImg.recycle();
			mEnemyShieldImg = null;
		}
		
		if(mEnemyShield2Img != null){
			mEnemyShield2Img.recycle();
			mEnemyShield2Img = null;
		}
		
		
		// Unit frames are recycled, but the arrays and units stay in place.
		for(DataUnit cData: unitData){
			if(cData != null){
				if(cData.chrImg != null){
					for(Bitmap bmp : cData.chrImg){
						if(bmp != null){
							bmp.recycle();
						}
					}
				}
			}
		}
		
		// Bitmap fields are set to null after recycling, so drawing after release would find them
		// missing.
		if(fireImg != null){
			for(Bitmap bmp : fireImg){
				if(bmp != null){
					bmp.recycle();
				}
			}
			fireImg = null;
		}
		
		if(fogImg != null){
			fogImg.recycle();
			fogImg = null;
		}
		
		if(swordImg != null){
			swordImg.recycle();
			swordImg = null;
		}
	}
}
