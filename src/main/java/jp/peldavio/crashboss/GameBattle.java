/*
 * Runs the battle turn cycle through upDate, which does nothing unless the scene is SCENE_BATTLE.
 * Flicks from touchUp and upDateAi go into actionList, collectAction batches them, and
 * doStartAction starts them and sets battleActionFlag. Each frame moveAll then steps every unit
 * through wall, object and unit collisions until all speeds fall to STOP_POWER. endMove then
 * clears the move and either ends the battle through checkEnd or starts the end-of-turn hand-off.
 * setObject and the image loaders read map, stageBackNum and wallFlag, so those must be filled
 * first. startAction only stores a copy of the list, which the loop starts on a later upDate.
 */
package jp.peldavio.crashboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/********************************************************************************
 *
 *  クラス    : 協力ボス クラッシュバトル本体
 *  Stage (background, 4 walls, 154-cell map), up to 4 players (CPU allies in empty slots) and
 *  the boss (slot 4). Each side fills the gauges of the units it owns (its own unit; the host
 *  also the CPU allies and the boss) and sends them as INFO. The host gathers the actions for a
 *  short while and sends them as one TAG_DO_ACT, so every side runs the same moves; after a move
 *  the clients answer TAG_END_ACT and the host restarts the gauges with UP_OK.
 *
 *********************************************************************************/
public class GameBattle {
	private BattleView mView;
	private BattleActivity mActivity;
	private String mLang;

	/** マップ: 横11 x 縦14 マス (壁の内側 700 x 910) */
	static final int MAP_COLS = 11;
	static final int MAP_ROWS = 14;
	static final float FIELD_LEFT = 50f;
	static final float FIELD_TOP = 50f;
	static final float FIELD_RIGHT = 750f;
	static final float FIELD_BOTTOM = 960f;
	/**
	 * Cell size is 700 / 11 ≈ 63.6 px wide and 910 / 14 = 65 px high.
	 */
	static final float CELL_W = (FIELD_RIGHT - FIELD_LEFT) / MAP_COLS;
	static final float CELL_H = (FIELD_BOTTOM - FIELD_TOP) / MAP_ROWS;

	static final float MAX_POWER = 38f;			// フリックの最大速度
	static final float BOSS_POWER = 26f;			// ボスの移動速度
	static final float FRICTION = 0.96f;
	/**
	 * A unit or object whose speed is at or below this counts as stopped in moveAll; the turn ends
	 * only when everything is at or below it.
	 */
	static final float STOP_POWER = 0.6f;
	/**
	 * Drag lengths in touchMove: under 30 px no arrow is shown; 300 px or more gives full power,
	 * e.g. 150 px gives half of MAX_POWER.
	 */
	static final float MIN_SLIDE = 30f;
	static final float MAX_SLIDE = 300f;
	/**
	 * A barrel breaks on its third solid hit, counted in breakCount by hitSolid.
	 */
	static final int BARREL_LIFE = 3;
	static final int SET_ACTION_COUNT = 10;		// 同時行動を待つフレーム数
	static final int BOSS_SKL_COUNT = 45;			// ボススキルの演出フレーム数
	/**
	 * upDateWeak takes 33 ms off per call, so the weak state lasts about 455 host calls.
	 */
	static final long WEAK_TIME = 15000;			// 弱点状態の時間(ms)

	/** ボスの行動 (kind): 0 移動, 1 レーザー, 2 ブレス, 3 束縛, 4 防御DOWN, 5 水, 6 盾 */
	static final int BOSS_LASER = 1;
	static final int BOSS_BLESS = 2;
	static final int BOSS_STOP = 3;
	static final int BOSS_DEF_DOWN = 4;
	static final int BOSS_WATER = 5;
	static final int BOSS_SHIELD = 6;

	boolean firstActionFlag;
	boolean battleActionFlag;
	/**
	 * Set when a networked move starts; gauges, AI and flicks stay blocked until checkEndAction or
	 * endBattle clears it.
	 */
	boolean stopGageFlag;
	/**
	 * True while collectAction is counting down before it sends a batch.
	 */
	boolean setActionFlag;
	/**
	 * Number of player flicks (kind 0) in the batch being played, at least 1.
	 */
	int simNum = 1;
	/**
	 * Milliseconds left in the boss weak state; 0 or less means not weak.
	 */
	long weakTime;
	/**
	 * Boss HP percentages that start the weak state; each one is set to 0 once it has fired.
	 */
	int[] weakFlag = new int[2];
	int stageBackNum;
	/**
	 * Kind of each wall, indexed by MyConst.WALL_*, read by wallRate and wallEffect.
	 */
	int[] wallFlag = new int[4];
	/**
	 * Cell kinds in row-major order, index = row * MAP_COLS + col; 0 is empty, and other values
	 * are object kinds or the MAP_PLAYER / MAP_BOSS markers.
	 */
	int[] map = new int[MAP_COLS * MAP_ROWS];
	/**
	 * collectAction copies and clears this list inside one synchronized block, so no add can land
	 * between the two steps and be lost.
	 */
	List<DataAction> actionList = Collections.synchronizedList(new ArrayList<DataAction>());
	/**
	 * Field objects in placement order; broken or used ones stay in the list with delFlag set, so
	 * every loop skips them by flag and warp order follows list order.
	 */
	List<DataUnit> objData = new ArrayList<DataUnit>();

	/**
	 * Written by startAction and read once per upDate, which starts it only when no move is
	 * running.
	 */
	private List<DataAction> mStartList;			// 受信した TAG_DO_ACT (ループ側で開始)
	private int mSetActionCount;
	private boolean mWaitEndFlag;
	private boolean mWeakInitFlag;
	private int mBossSklCount;
	private int mBossTurn;
	/**
	 * AI countdown in frames, one slot per unit idx; -1 means no aim has been picked yet.
	 */
	private int[] mAiWait = {-1, -1, -1, -1, -1};
	/**
	 * Defence each unit had before BOSS_DEF_DOWN halved it; endMove restores it after that unit's
	 * next action.
	 */
	private int[] mSaveDef = new int[MyConst.MAX_UNIT];
	/**
	 * Records that the own gauge is already full, so SE_ACT_MAX plays once per fill.
	 */
	private boolean mActInfoFlag;

	private Bitmap mBackImg;
	private Bitmap[] mWallImg = new Bitmap[4];
	private Bitmap[] mObjImg = new Bitmap[MyConst.MAX_OBJ];
	private RectF[] mWallRect = new RectF[4];
	private Paint mArrowPaint;
	private Paint mChainPaint;
	private Paint mShieldPaint;
	private Paint mDeadPaint;
	private Paint mWeakPaint;
	private Paint mCornerPaint;
	private Random mRandom = new Random();

	public GameBattle(BattleView view) {
		mView = view;
		mActivity = view.activity;
		mLang = view.lang;

		// The playfield is 50..750 by 50..960 inside an 800 x 1010 board; the walls fill the 50 px
		// bands, and draw paints the four corner squares.
		mWallRect[MyConst.WALL_LEFT] = new RectF(0, 50, 50, 960);
		mWallRect[MyConst.WALL_TOP] = new RectF(50, 0, 750, 50);
		mWallRect[MyConst.WALL_RIGHT] = new RectF(750, 50, 800, 960);
		mWallRect[MyConst.WALL_BOTTOM] = new RectF(50, 960, 750, 1010);

		mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArrowPaint.setColor(Color.rgb(255, 230, 40));
		mArrowPaint.setStrokeWidth(14);
		mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
		mChainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mChainPaint.setColor(Color.rgb(80, 220, 255));
		mChainPaint.setStrokeWidth(8);
		mShieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mShieldPaint.setColor(Color.argb(90, 120, 200, 255));
		mDeadPaint = new Paint();
		mDeadPaint.setAlpha(90);
		mWeakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWeakPaint.setColor(Color.argb(70, 255, 230, 0));
		mCornerPaint = new Paint();
		mCornerPaint.setColor(Color.rgb(30, 30, 30));
	}

	private boolean isHost() {
		return mView.myIdx == mView.hostIdx;
	}

	/** このクライアントがゲージを進める (INFO で送る) ユニット */
	private boolean isOwner(DataUnit unit) {
		// The own unit comes first; the host also owns the boss and every unit whose userId is 0
		// or less.
		if (unit.idx == mView.myIdx) return true;
		return isHost() && (unit.idx == MyConst.BOSS || unit.userId <= 0);
	}

	private boolean isAlive(DataUnit unit) {
		return !unit.deathFlag && !unit.disconnectFlag;
	}

	/**************************************************************************
	 * ステージ生成 (ホストのみ。TAG_GAME で配られる)
	 **************************************************************************/
	public void createStage() {
		Random rand = mRandom;
		stageBackNum = rand.nextInt(MyConst.MAX_BACK);
		for (int i = 0; i < 4; i++) {
			int kind = rand.nextInt(6);
			// kind is 0..5: 0, 1 and 2 give wall kind 0, and 3, 4, 5 give kinds 1, 2, 3, so half
			// of all walls are kind 0.
			wallFlag[i] = kind <= 2 ? 0 : kind - 2;
		}
		int[] newMap = new int[MAP_COLS * MAP_ROWS];
		// Boss start is row 2, middle column 5: index 2 * 11 + 5 = 27.
		newMap[2 * MAP_COLS + MAP_COLS / 2] = MyConst.MAP_BOSS;
		for (int i = 0; i < MyConst.MAX_PLAYER; i++) {
			// Ally starts are on row 12 at columns 2, 4, 6, ...; for i = 0 the index is 12 * 11 +
			// 2 = 134.
			newMap[(MAP_ROWS - 2) * MAP_COLS + 2 + i * 2] = MyConst.MAP_PLAYER;
		}
		// 10 to 16 draws; a draw adds nothing when it is a later warp kind or putObj finds no free
		// cell.
		int count = 10 + rand.nextInt(7);
		int warpKind = 0;
		for (int n = 0; n < count; n++) {
			// Object kinds are 1..MAX_OBJ-1; 0 is never drawn because it marks an empty cell.
			int kind = rand.nextInt(MyConst.MAX_OBJ - 1) + 1;
			// The stage gets one warp kind: the first drawn is kept, later warp draws are skipped,
			// and the kept kind is placed twice so it has a partner panel.
			if (kind >= MyConst.OBJ_X_WARP && kind <= MyConst.OBJ_XY_WARP) {
				if (warpKind != 0) continue;
				warpKind = kind;
			}
			putObj(newMap, kind, rand);
			if (kind == warpKind) putObj(newMap, kind, rand);
		}
		map = newMap;
	}

	/**
	 * Tries up to 50 random cells and then gives up without placing, so a crowded map can hold
	 * fewer objects than were drawn.
	 */
	private void putObj(int[] newMap, int kind, Random rand) {
		for (int tries = 0; tries < 50; tries++) {
			int col = rand.nextInt(MAP_COLS);
			// Rows 1..11 only, so the top row and the two bottom rows stay free of objects.
			int row = 1 + rand.nextInt(MAP_ROWS - 3);
			// ボスと味方の出発点の周りは空ける
			if (row <= 4 && Math.abs(col - MAP_COLS / 2) <= 2) continue;
			// The test above keeps rows 1..4 in columns 3..7 free around the boss start; this one
			// keeps row 11 in columns 1..9 free in front of the ally starts.
			if (row >= MAP_ROWS - 3 && col >= 1 && col <= 9) continue;
			int idx = row * MAP_COLS + col;
			if (newMap[idx] == 0) {
				newMap[idx] = kind;
				return;
			}
		}
	}

	/**
	 * Loads drawable crash_back<stageBackNum>, so stageBackNum must be set first, and scales it to
	 * the full 800 x 1010 board.
	 */
	public void loadBackImg() {
		Resources res = mView.resources;
		int resId = res.getIdentifier("crash_back" + stageBackNum, "drawable", mActivity.getPackageName());
		Bitmap b = BitmapFactory.decodeResource(res, resId);
		mBackImg = Bitmap.createScaledBitmap(b, 800, 1010, true);
		b.recycle();
	}

	/**
	 * Each wall image is picked by that wall's wallFlag kind and scaled to its rect, e.g. 50 x 910
	 * for the left wall.
	 */
	public void loadWallImg() {
		Resources res = mView.resources;
		for (int i = 0; i < 4; i++) {
			int resId = res.getIdentifier("crash_wall" + wallFlag[i], "drawable", mActivity.getPackageName());
			Bitmap b = BitmapFactory.decodeResource(res, resId);
			RectF r = mWallRect[i];
			mWallImg[i] = Bitmap.createScaledBitmap(b, (int) r.width(), (int) r.height(), true);
			b.recycle();
		}
	}

	/**************************************************************************
	 * マップからオブジェクト・味方・ボスの配置
	 **************************************************************************/
	public void setObject() {
		// Rebuilds objData from map and moves units to their start cells, so map must be filled
		// first.
		Resources res = mView.resources;
		objData.clear();
		int playerIdx = 0;
		for (int i = 0; i < map.length; i++) {
			int kind = map[i];
			// Cell center uses column i % 11 and row i / 11, e.g. index 134 is column 2, row 12,
			// with its center at about (209, 862.5).
			float cx = FIELD_LEFT + (i % MAP_COLS + 0.5f) * CELL_W;
			float cy = FIELD_TOP + (i / MAP_COLS + 0.5f) * CELL_H;
			if (kind == MyConst.MAP_PLAYER) {
				// Player cells are taken in map order, so the leftmost start goes to unitData[0];
				// player cells beyond MAX_PLAYER are ignored.
				if (playerIdx < MyConst.MAX_PLAYER) {
					DataUnit unit = mView.unitData[playerIdx++];
					unit.pos.set(cx - unit.width / 2, cy - unit.height / 2);
				}
			} else if (kind == MyConst.MAP_BOSS) {
				DataUnit boss = mView.unitData[MyConst.BOSS];
				boss.pos.set(cx - boss.width / 2, cy - boss.height / 2);
			} else if (kind > 0 && kind < MyConst.MAX_OBJ) {
				objData.add(newObj(kind, cx, cy));
			}
		}
		// mObjImg is indexed by object kind; slot 0 stays empty.
		for (int kind = 1; kind < MyConst.MAX_OBJ; kind++) {
			int resId = res.getIdentifier("crash_obj" + kind, "drawable", mActivity.getPackageName());
			mObjImg[kind] = BitmapFactory.decodeResource(res, resId);
		}
		// Adding 0 only clamps the gauges and refreshes actPercent and sklPercent.
		for (DataUnit unit : mView.unitData) {
			upDateAct(unit, 0);
			upDateSkl(unit, 0);
		}
	}

	private DataUnit newObj(int kind, float cx, float cy) {
		DataUnit obj = new DataUnit();
		obj.kind = kind;
		obj.idx = -1;
		float size = MyConst.OBJ_SIZE;
		if (kind == MyConst.OBJ_TREE || kind == MyConst.OBJ_BARREL) size = MyConst.BIG_OBJ_SIZE;
		obj.width = size;
		obj.height = size;
		obj.pos.set(cx - size / 2, cy - size / 2);
		obj.maxHp = 1;
		return obj;
	}

	/**************************************************************************
	 * 更新 (シーン4のみ)
	 **************************************************************************/
	public void upDate() {
		if (mView.scene != MyConst.SCENE_BATTLE) return;
		// Runs once, on the host only: the first weak threshold is 60..79 percent of boss HP and
		// the second is 20..39. In a networked game both thresholds are sent to the clients.
		if (isHost() && !mWeakInitFlag) {
			// 弱点状態になるボスHPの割合 (2回)
			mWeakInitFlag = true;
			weakFlag[0] = 60 + mRandom.nextInt(20);
			weakFlag[1] = 20 + mRandom.nextInt(20);
			if (!mView.cpuBattle) mView.libUDP.sendStartWeak(weakFlag[0], weakFlag[1]);
		}
		// mStartList is read into a local once because startAction may replace it; a pending list
		// waits while a move is still running.
		List<DataAction> start = mStartList;
		if (start != null && !battleActionFlag) {
			mStartList = null;
			doStartAction(start);
		}
		// Gauges, AI, weak timer and batching run only between moves; the last three run only on
		// the host.
		if (!battleActionFlag && !stopGageFlag) {
			upDateGage();
			if (isHost()) {
				upDateAi();
				upDateWeak();
				collectAction();
			}
		}
		// During a move only physics runs; otherwise checkEndAction is polled while end reports
		// are awaited or gauges are stopped.
		if (battleActionFlag) {
			moveAll();
		} else if (mWaitEndFlag || (stopGageFlag && isHost())) {
			// (a client that became host after a drop also restarts the gauges)
			checkEndAction();
		}
		// Damage motion counts down every frame, whether units move or not.
		for (DataUnit unit : mView.unitData) {
			if (unit.damageMotionCount > 0) unit.damageMotionCount--;
		}
		DataUnit my = mView.unitData[mView.myIdx];
		// SE_ACT_MAX plays on the frame the own living unit's gauge first becomes full.
		if (my.actVal >= MyConst.MAX_ACT_VAL && isAlive(my)) {
			if (!mActInfoFlag) mActivity.playSE(BattleActivity.SE_ACT_MAX);
			mActInfoFlag = true;
		} else {
			mActInfoFlag = false;
		}
	}

	/** 自分が持つユニットのゲージを進める */
	private void upDateGage() {
		// Per frame, the boss gains actValPlus * 0.05 and players gain actValPlus * 0.2, doubled
		// with actSpdUp; e.g. actValPlus 10 gives 0.5 for the boss and 2 or 4 for a player. A
		// selected action freezes the act gauge, and an active skill freezes the skill gauge.
		for (DataUnit unit : mView.unitData) {
			if (!isOwner(unit) || !isAlive(unit)) continue;
			if (unit.idx == MyConst.BOSS) {
				if (!unit.actionSelectFlag) upDateAct(unit, unit.actValPlus * 0.05f);
				continue;
			}
			float act = unit.actValPlus * 0.2f;
			if (unit.actSpdUp) act *= 2;
			if (!unit.actionSelectFlag && unit.actVal < MyConst.MAX_ACT_VAL) upDateAct(unit, act);
			// CPU allies (userId 0 or less) fill the skill gauge at CPU_SKL_VAL_PLUS and humans at
			// SKL_VAL_PLUS.
			float skl = unit.userId <= 0 ? MyConst.CPU_SKL_VAL_PLUS : MyConst.SKL_VAL_PLUS;
			if (!unit.sklUseFlag && unit.sklVal < MyConst.MAX_SKL_VAL) upDateSkl(unit, skl);
		}
	}

	/** ホスト: 届いた行動を少し待ってまとめて開始 */
	private void collectAction() {
		// The first call that sees pending actions only arms the countdown, which reaches 0
		// SET_ACTION_COUNT calls later. Actions added during those 10 calls join the same batch.
		if (actionList.size() == 0) return;
		if (!setActionFlag) {
			setActionFlag = true;
			mSetActionCount = SET_ACTION_COUNT;
			return;
		}
		mSetActionCount--;
		if (mSetActionCount > 0) return;
		List<DataAction> list;
		synchronized (actionList) {
			list = new ArrayList<DataAction>(actionList);
			actionList.clear();
		}
		setActionFlag = false;
		// The batch is sent before it is started here, so clients play the same list as the host.
		if (!mView.cpuBattle) mView.libUDP.sendDoAction(list);
		doStartAction(list);
	}

	/** TAG_DO_ACT の受信 (受信スレッド): ループ側で開始する */
	public void startAction(List<DataAction> list) {
		// Copies the list so the caller may reuse it; if the caller passed actionList itself, it
		// is cleared so collectAction does not batch the same actions again.
		mStartList = new ArrayList<DataAction>(list);
		if (list == actionList) actionList.clear();
	}

	/**
	 * Starts one turn in a fixed order: items, then flicks and boss skills, then per-turn debuffs.
	 * It then sets battleActionFlag, so moveAll runs from the same upDate on.
	 */
	private void doStartAction(List<DataAction> list) {
		DataUnit boss = mView.unitData[MyConst.BOSS];
		firstActionFlag = true;
		simNum = 0;
		// simNum counts player flicks, e.g. three flicks and one boss skill give 3; a batch with
		// no flick still gives 1.
		for (DataAction act : list) {
			if (act.kind == 0 && act.userIdx < MyConst.MAX_PLAYER) simNum++;
		}
		if (simNum < 1) simNum = 1;
		// Chain marks from the last turn are cleared so each pair can chain again.
		for (DataUnit unit : mView.unitData) {
			for (int i = 0; i < unit.chainFlag.length; i++) unit.chainFlag[i] = false;
			unit.chainHitFlag = false;
			unit.chain = 0;
		}
		// アイテムが先
		for (DataAction act : list) {
			// Kind 10 and up is an item: kind - 10 is the item index, and slideX/slideY carry two
			// integer arguments. Items run before any movement starts.
			if (act.kind >= 10) {
				mView.itemBox.useItem(act.userIdx, (int) act.slideX, act.kind - 10, (int) act.slideY);
				mView.unitData[act.userIdx].actionSelectFlag = false;
			}
		}
		for (DataAction act : list) {
			if (act.kind >= 10) continue;
			DataUnit unit = mView.unitData[act.userIdx];
			unit.actionSelectFlag = false;
			unit.arrowFlag = false;
			// The gauge is emptied even for a unit that went down after choosing; only living
			// units get actionFlag and motion.
			unit.actVal = 0;
			upDateAct(unit, 0);
			if (!isAlive(unit)) continue;
			unit.actionFlag = true;
			if (act.kind == 0) {
				float vx = act.slideX;
				float vy = act.slideY;
				// An active skill scales the flick velocity by SKL_MOVE_UP.
				if (unit.sklUseFlag) {
					vx *= MyConst.SKL_MOVE_UP;
					vy *= MyConst.SKL_MOVE_UP;
				}
				unit.movePower.set(vx, vy);
				unit.moveCount = 0;
				mActivity.playSE(BattleActivity.SE_FLK);
			} else {
				// Kinds 1..9 are boss skills, and slideX holds the target unit index.
				bossSkill(act.kind, (int) act.slideX);
			}
		}
		// ターン毎の状態異常 (毒は行動したユニットだけ)
		for (DataUnit unit : mView.unitData) {
			if (isAlive(unit)) mView.itemBox.upDateDebuf(unit);
		}
		battleActionFlag = true;
		// A CPU-only battle has no UP_OK round trip, so gauges are not frozen.
		if (!mView.cpuBattle) stopGageFlag = true;
		// Clears the boss AI countdown so the boss picks a fresh wait next time.
		mAiWait[MyConst.BOSS] = -1;
	}

	/** ボスのスキル */
	private void bossSkill(int kind, int targetIdx) {
		DataUnit boss = mView.unitData[MyConst.BOSS];
		// A target index of MAX_PLAYER or more falls back to unit 0. Laser and breath work without
		// a target; the other skills do nothing when the target is down.
		DataUnit target = mView.unitData[targetIdx < MyConst.MAX_PLAYER ? targetIdx : 0];
		mBossSklCount = BOSS_SKL_COUNT;
		if (kind == BOSS_LASER) {
			mActivity.playBigSE(BattleActivity.SE_LASER);
			mView.effect.setLaserEffect(boss);
			mView.damage.setBossLaser(boss);
		} else if (kind == BOSS_BLESS) {
			mActivity.playBigSE(BattleActivity.SE_WIND);
			mView.effect.setEffect(GameEffect.BLESS, boss);
			mView.damage.setBossBless(boss);
		} else if (!isAlive(target)) {
			return;
		} else if (kind == BOSS_STOP) {
			mActivity.playSE(BattleActivity.SE_DEBUF);
			mView.effect.setBossSkl(GameEffect.STOP, bossSkl(target));
			target.stopFlag = true;
			target.stopCount = 3;
		} else if (kind == BOSS_DEF_DOWN) {
			mActivity.playSE(BattleActivity.SE_DEBUF);
			mView.effect.setBossSkl(GameEffect.DEF_DOWN, bossSkl(target));
			// Halves defence only once: a second DEF_DOWN before the restore keeps the first saved
			// value, e.g. def 40 becomes 20 and 40 is saved.
			if (!target.defDownFlag) {
				target.defDownFlag = true;
				mSaveDef[target.idx] = target.def;
				target.def = target.def / 2;
			}
		} else if (kind == BOSS_WATER) {
			mActivity.playSE(BattleActivity.SE_DEBUF);
			mView.effect.setBossSkl(GameEffect.WATER, bossSkl(target));
			target.water = true;
			target.waterCount = 3;
		} else if (kind == BOSS_SHIELD) {
			mActivity.playSE(BattleActivity.SE_BUF);
			boss.shield = 3;
		}
	}

	/** ボススキルの演出位置 (狙われたユニットの上) */
	private DataBossSkl bossSkl(DataUnit target) {
		DataBossSkl skl = new DataBossSkl();
		skl.pos.set(target.pos.x, target.pos.y);
		skl.width = (int) target.width;
		skl.height = (int) target.height;
		return skl;
	}

	/**************************************************************************
	 * CPU (味方とボス) の行動 : ホストのみ
	 **************************************************************************/
	private void upDateAi() {
		// Only the boss and CPU allies act here. Each ready unit runs a countdown, and when it
		// reaches 0 one DataAction is queued in actionList.
		for (DataUnit unit : mView.unitData) {
			int idx = unit.idx;
			if (idx != MyConst.BOSS && unit.userId > 0) continue;
			// A unit that is down, not full, already queued or bound loses its countdown, so it
			// aims afresh once it is ready.
			if (!isAlive(unit) || unit.actVal < MyConst.MAX_ACT_VAL || unit.actionSelectFlag || unit.stopFlag) {
				mAiWait[idx] = -1;
				continue;
			}
			if (mAiWait[idx] < 0) {
				// The wait is 20..49 frames, and the aim is fixed at its start.
				mAiWait[idx] = 20 + mRandom.nextInt(30);
				aim(unit);
			}
			mAiWait[idx]--;
			// Allies show their arrow once the countdown is below 15, i.e. for the last 15 frames
			// before they flick.
			if (mAiWait[idx] < 15 && idx != MyConst.BOSS) unit.arrowFlag = true;
			if (mAiWait[idx] > 0) continue;
			mAiWait[idx] = -1;

			DataAction act = new DataAction();
			act.userIdx = idx;
			if (idx == MyConst.BOSS) {
				// Every third boss turn (3, 6, 9, ...) is a random skill 1..6 on a random living
				// player; the other turns are moves at BOSS_POWER toward that player's center.
				mBossTurn++;
				DataUnit target = randomPlayer();
				// With no living player the boss queues nothing; its countdown is already reset,
				// so it tries again later.
				if (target == null) continue;
				if (mBossTurn % 3 == 0) {
					act.kind = 1 + mRandom.nextInt(6);
					act.slideX = target.idx;
				} else {
					aimAt(unit, target.pos.x + target.width / 2, target.pos.y + target.height / 2, 0);
					act.kind = 0;
					double rad = Math.toRadians(unit.arrowAngle);
					act.slideX = (float) (Math.cos(rad) * BOSS_POWER);
					act.slideY = (float) (Math.sin(rad) * BOSS_POWER);
				}
			} else {
				// A CPU ally with a full skill gauge requests its skill before it flicks.
				if (unit.sklVal >= MyConst.MAX_SKL_VAL && !unit.sklUseFlag) {
					mView.libUDP.sendSklUse(unit);
				}
				act.kind = 0;
				double rad = Math.toRadians(unit.arrowAngle);
				// Flick speed is MAX_POWER times the chosen scale, e.g. 38 * 0.8 = 30.4 px per
				// frame.
				act.slideX = (float) (Math.cos(rad) * MAX_POWER * unit.arrowScaleX);
				act.slideY = (float) (Math.sin(rad) * MAX_POWER * unit.arrowScaleX);
			}
			// actionSelectFlag holds the unit out of the AI and the act gauge until doStartAction
			// clears it.
			unit.actionSelectFlag = true;
			actionList.add(act);
		}
	}

	/** 味方CPUはボスを狙う */
	private void aim(DataUnit unit) {
		// Allies aim at the boss center with up to ±15 degrees of error and power 0.7, 0.8, 0.9 or
		// 1.0.
		if (unit.idx == MyConst.BOSS) return;
		DataUnit boss = mView.unitData[MyConst.BOSS];
		aimAt(unit, boss.pos.x + boss.width / 2, boss.pos.y + boss.height / 2, 15);
		unit.arrowScaleX = 0.7f + mRandom.nextInt(4) / 10f;
		unit.arrowScaleY = unit.arrowScaleX;
	}

	private void aimAt(DataUnit unit, float tx, float ty, int noise) {
		float cx = unit.pos.x + unit.width / 2;
		float cy = unit.pos.y + unit.height / 2;
		// Screen y grows downward, so the angle turns clockwise from +x; the same cos/sin pair
		// turns it back into velocity and into the drawn arrow.
		float angle = (float) Math.toDegrees(Math.atan2(ty - cy, tx - cx));
		// Adds an integer error in [-noise, noise]; e.g. noise 15 draws nextInt(31) - 15.
		if (noise > 0) angle += mRandom.nextInt(noise * 2 + 1) - noise;
		unit.arrowAngle = angle;
	}

	/**
	 * Uniform pick among living players 0..MAX_PLAYER-1, or null if none is alive.
	 */
	private DataUnit randomPlayer() {
		List<DataUnit> list = new ArrayList<DataUnit>();
		for (int i = 0; i < MyConst.MAX_PLAYER; i++) {
			if (isAlive(mView.unitData[i])) list.add(mView.unitData[i]);
		}
		if (list.size() == 0) return null;
		return list.get(mRandom.nextInt(list.size()));
	}

	/** ホスト: 弱点状態の開始と終了 */
	private void upDateWeak() {
		// While the boss is weak, this counts down and ends the state, also sending a reset in
		// networked games. Otherwise it starts the state when boss HP falls to an unused
		// threshold, with at most one threshold per call.
		DataUnit boss = mView.unitData[MyConst.BOSS];
		if (weakTime > 0) {
			weakTime -= 33;
			if (weakTime <= 0) {
				resetWeakBoss();
				if (!mView.cpuBattle) mView.libUDP.sendResetWeak();
			}
			return;
		}
		for (int i = 0; i < weakFlag.length; i++) {
			// E.g. thresholds 70 and 30: boss HP of 68 percent fires the first and zeroes it, so
			// it cannot fire again, and the second waits for 30 or less.
			if (weakFlag[i] > 0 && boss.hpPercent <= weakFlag[i] && isAlive(boss)) {
				weakFlag[i] = 0;
				setWeakBoss();
				if (!mView.cpuBattle) mView.libUDP.sendSetWeak();
				return;
			}
		}
	}

	/** 弱点状態: ボスの防御力が0になる */
	public void setWeakBoss() {
		// The weak state sets boss defence to 0 for WEAK_TIME; resetWeakBoss restores it.
		DataUnit boss = mView.unitData[MyConst.BOSS];
		weakTime = WEAK_TIME;
		boss.def = 0;
		mActivity.playBigSE(BattleActivity.SE_WAR);
	}

	public void resetWeakBoss() {
		DataUnit boss = mView.unitData[MyConst.BOSS];
		weakTime = 0;
		// Restores defence from bossMaxDef, cut to 70 percent when changeFlag is set, e.g. 100
		// becomes 70.
		boss.def = boss.changeFlag ? (int) (boss.bossMaxDef * 0.7f) : boss.bossMaxDef;
	}

	/** ホスト: 全員の TAG_END_ACT が揃ったらゲージ再開 (UP_OK) */
	private void checkEndAction() {
		// Returns early while any other human player (userId > 0, not disconnected) has not set
		// endActionFlag; CPU allies and dropped players are not waited for. After that, all end
		// flags are cleared and UP_OK restarts the gauges.
		for (int i = 0; i < MyConst.MAX_PLAYER; i++) {
			DataUnit p = mView.unitData[i];
			if (i != mView.myIdx && p.userId > 0 && !p.disconnectFlag && !p.endActionFlag) return;
		}
		for (int i = 0; i < MyConst.MAX_PLAYER; i++) mView.unitData[i].endActionFlag = false;
		mWaitEndFlag = false;
		mView.libUDP.sendUpOk();
		stopGageFlag = false;
	}

	/**************************************************************************
	 * 移動と当たり判定
	 **************************************************************************/
	private void moveAll() {
		boolean moving = false;
		// A boss skill keeps the turn running for BOSS_SKL_COUNT frames even if nothing moves.
		if (mBossSklCount > 0) {
			mBossSklCount--;
			moving = true;
		}
		for (DataUnit unit : mView.unitData) {
			if (unit.warpCount > 0) unit.warpCount--;
			// Units at or below STOP_POWER, and units that are down, are stopped outright instead
			// of creeping.
			if (isAlive(unit) && speed(unit) > STOP_POWER) {
				moving = true;
				moveUnit(unit);
				// A hit can end the battle and change the scene, after which no more units are
				// moved.
				if (mView.scene != MyConst.SCENE_BATTLE) return;
			} else {
				unit.movePower.set(0, 0);
				unit.hitMovePower.set(0, 0);
			}
		}
		for (DataUnit obj : objData) {
			if (obj.delFlag) continue;
			if (Math.abs(obj.hitMovePower.x) + Math.abs(obj.hitMovePower.y) > STOP_POWER) {
				moving = true;
				moveObj(obj);
			} else {
				obj.hitMovePower.set(0, 0);
			}
		}
		// The turn ends on the first frame in which no unit, object or boss skill is still active.
		if (!moving) endMove();
	}

	private float speed(DataUnit u) {
		float vx = u.movePower.x + u.hitMovePower.x;
		float vy = u.movePower.y + u.hitMovePower.y;
		return (float) Math.sqrt(vx * vx + vy * vy);
	}

	private void moveUnit(DataUnit unit) {
		unit.moveCount++;
		// Splits the frame into steps of at most 15 px, each followed by wall, object and unit
		// checks, so fast units do not skip past thin obstacles; e.g. speed 38 gives 3 steps of
		// about 12.7 px.
		int steps = (int) Math.ceil(speed(unit) / 15f);
		if (steps < 1) steps = 1;
		for (int s = 0; s < steps; s++) {
			unit.pos.x += (unit.movePower.x + unit.hitMovePower.x) / steps;
			unit.pos.y += (unit.movePower.y + unit.hitMovePower.y) / steps;
			hitWall(unit);
			hitObj(unit);
			hitUnit(unit);
			if (mView.scene != MyConst.SCENE_BATTLE) return;
		}
		// Friction applies once per frame after all steps; at 0.96 per frame, a 38 px flick falls
		// below STOP_POWER in about 102 frames without bounces.
		unit.movePower.x *= FRICTION;
		unit.movePower.y *= FRICTION;
		unit.hitMovePower.x *= FRICTION;
		unit.hitMovePower.y *= FRICTION;
		// hitWallCount counts down per moving frame and limits fire-wall damage.
		if (unit.hitWallCount > 0) unit.hitWallCount--;
	}

	/**
	 * Objects move only from knockback, bounce off the field edges with no loss and slow by 0.9
	 * per frame; they do not collide with each other or with walls' kinds.
	 */
	private void moveObj(DataUnit obj) {
		obj.pos.x += obj.hitMovePower.x;
		obj.pos.y += obj.hitMovePower.y;
		if (obj.pos.x < FIELD_LEFT) { obj.pos.x = FIELD_LEFT; obj.hitMovePower.x = -obj.hitMovePower.x; }
		if (obj.pos.x + obj.width > FIELD_RIGHT) { obj.pos.x = FIELD_RIGHT - obj.width; obj.hitMovePower.x = -obj.hitMovePower.x; }
		if (obj.pos.y < FIELD_TOP) { obj.pos.y = FIELD_TOP; obj.hitMovePower.y = -obj.hitMovePower.y; }
		if (obj.pos.y + obj.height > FIELD_BOTTOM) { obj.pos.y = FIELD_BOTTOM - obj.height; obj.hitMovePower.y = -obj.hitMovePower.y; }
		obj.hitMovePower.x *= 0.9f;
		obj.hitMovePower.y *= 0.9f;
	}

	/**
	 * The collision circle is smaller than the sprite: half the width minus 20 for the boss and
	 * minus 12 for others, e.g. width 100 gives 38.
	 */
	private float radius(DataUnit unit) {
		return unit.width / 2 - (unit.idx == MyConst.BOSS ? 20 : 12);
	}

	/** 壁: 普通 0.9倍, 炎 ダメージ, バネ 1.3倍, 硬い 0.5倍で跳ね返る */
	void hitWall(DataUnit unit) {
		// Keeps the collision circle inside the field. x and y are checked separately, so a corner
		// hit reverses both axes and plays two wall effects; e.g. vx -20 into a WALL_SPD wall
		// becomes +26.
		float r = radius(unit);
		float cx = unit.pos.x + unit.width / 2;
		float cy = unit.pos.y + unit.height / 2;
		int wall = -1;
		if (cx - r < FIELD_LEFT) {
			unit.pos.x = FIELD_LEFT + r - unit.width / 2;
			wall = MyConst.WALL_LEFT;
		} else if (cx + r > FIELD_RIGHT) {
			unit.pos.x = FIELD_RIGHT - r - unit.width / 2;
			wall = MyConst.WALL_RIGHT;
		}
		if (wall != -1) {
			float rate = wallRate(wallFlag[wall]);
			unit.movePower.x = -unit.movePower.x * rate;
			unit.hitMovePower.x = -unit.hitMovePower.x * rate;
			wallEffect(unit, wall);
		}
		wall = -1;
		if (cy - r < FIELD_TOP) {
			unit.pos.y = FIELD_TOP + r - unit.height / 2;
			wall = MyConst.WALL_TOP;
		} else if (cy + r > FIELD_BOTTOM) {
			unit.pos.y = FIELD_BOTTOM - r - unit.height / 2;
			wall = MyConst.WALL_BOTTOM;
		}
		if (wall != -1) {
			float rate = wallRate(wallFlag[wall]);
			unit.movePower.y = -unit.movePower.y * rate;
			unit.hitMovePower.y = -unit.hitMovePower.y * rate;
			wallEffect(unit, wall);
		}
	}

	static float wallRate(int kind) {
		if (kind == MyConst.WALL_SPD) return 1.3f;
		if (kind == MyConst.WALL_SLOW) return 0.5f;
		return 0.9f;
	}

	private void wallEffect(DataUnit unit, int wall) {
		int kind = wallFlag[wall];
		mActivity.playSE(kind == MyConst.WALL_SPD ? BattleActivity.SE_BOYON : BattleActivity.SE_HIT);
		// Fire damage happens only when hitWallCount is 0, which is then set to 5, so repeated
		// contact within a few frames damages once.
		if (kind == MyConst.WALL_FW && unit.hitWallCount == 0) {
			unit.hitWallCount = 5;
			mView.effect.setEffect(GameEffect.EXPRO, unit);
			mView.damage.setDamage(unit, mView.damage.getObjDamage(unit, MyConst.DMG_FW));
		}
	}

	/**
	 * For each live object, finds the rect point closest to the circle center; solid objects push
	 * the unit out and bounce it, and panels fire on entry.
	 */
	private void hitObj(DataUnit unit) {
		float r = radius(unit);
		float cx = unit.pos.x + unit.width / 2;
		float cy = unit.pos.y + unit.height / 2;
		// One bit per unit idx in obj.hitCount records which units are standing on a panel.
		int bit = 1 << unit.idx;
		for (int i = 0; i < objData.size(); i++) {
			DataUnit obj = objData.get(i);
			if (obj.delFlag) continue;
			RectF rect = obj.getRect();
			float nx = Math.max(rect.left, Math.min(cx, rect.right));
			float ny = Math.max(rect.top, Math.min(cy, rect.bottom));
			float dx = cx - nx;
			float dy = cy - ny;
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			int kind = obj.kind;
			if (isSolid(kind)) {
				if (dist >= r) continue;
				// When the center is inside the rect, the closest point equals the center, so the
				// push direction comes from the rect center; if that also coincides, the push is
				// straight down.
				if (dist < 0.01f) {
					dx = cx - rect.centerX();
					dy = cy - rect.centerY();
					dist = (float) Math.sqrt(dx * dx + dy * dy);
					if (dist < 0.01f) { dx = 0; dy = 1; dist = 1; }
				}
				float ux = dx / dist;
				float uy = dy / dist;
				// push is how far the circle overlaps along the normal, so after the move the
				// circle just touches the rect.
				float push = r - (cx - nx) * ux - (cy - ny) * uy;
				unit.pos.x += ux * push;
				unit.pos.y += uy * push;
				// The center is recomputed so later objects in the loop see the corrected
				// position.
				cx = unit.pos.x + unit.width / 2;
				cy = unit.pos.y + unit.height / 2;
				float dot = (unit.movePower.x + unit.hitMovePower.x) * ux + (unit.movePower.y + unit.hitMovePower.y) * uy;
				// Bounces only when the velocity points into the object; a unit already moving
				// away is only separated.
				if (dot < 0) hitSolid(unit, obj, ux, uy, dot);
			} else {
				// A panel counts as entered when the center is within 0.6 r of the rect; the bit
				// makes each entry fire touchObj once, and leaving clears it.
				boolean inside = dist < r * 0.6f;
				boolean before = (obj.hitCount & bit) != 0;
				if (inside && !before) {
					obj.hitCount |= bit;
					touchObj(unit, obj);
					if (mView.scene != MyConst.SCENE_BATTLE) return;
				} else if (!inside && before) {
					obj.hitCount &= ~bit;
				}
				if (inside) {
					if (kind == MyConst.OBJ_MOVE_DOWN) {
						unit.movePower.x *= 0.92f;
						unit.movePower.y *= 0.92f;
					} else if (kind == MyConst.OBJ_MOVE_UP && speed(unit) < MAX_POWER * 1.5f) {
						unit.movePower.x *= 1.04f;
						unit.movePower.y *= 1.04f;
					}
				}
			}
		}
	}

	static boolean isSolid(int kind) {
		return kind == MyConst.OBJ_TREE || kind == MyConst.OBJ_BARREL || kind == MyConst.OBJ_TOGE
				|| kind == MyConst.OBJ_BOUND || kind == MyConst.OBJ_STOP;
	}

	static float objRate(int kind) {
		if (kind == MyConst.OBJ_BOUND) return 1.3f;
		if (kind == MyConst.OBJ_STOP) return 0.3f;
		return 0.9f;
	}

	/**
	 * Reflects the normal velocity with k = (1 + rate) * dot and dot < 0, so e.g. dot -10 at rate
	 * 0.9 leaves +9 along the normal. k is split between movePower and hitMovePower by their
	 * shares, e.g. own 30 and knockback 10 give 0.75 and 0.25.
	 */
	private void hitSolid(DataUnit unit, DataUnit obj, float ux, float uy, float dot) {
		int kind = obj.kind;
		if (kind == MyConst.OBJ_TOGE) {
			mView.damage.setDamage(unit, mView.damage.getObjDamage(unit, MyConst.DMG_TOGE));
			mView.effect.setEffect(GameEffect.HIT, unit);
			// Spikes damage the unit and are themselves knocked away from it at 0.6 of the closing
			// speed.
			obj.hitMovePower.set(ux * dot * 0.6f, uy * dot * 0.6f);
		}
		float k = (1 + objRate(kind)) * dot;
		float own = Math.abs(unit.movePower.x) + Math.abs(unit.movePower.y);
		float total = own + Math.abs(unit.hitMovePower.x) + Math.abs(unit.hitMovePower.y);
		float share = total == 0 ? 1 : own / total;
		unit.movePower.x -= k * ux * share;
		unit.movePower.y -= k * uy * share;
		unit.hitMovePower.x -= k * ux * (1 - share);
		unit.hitMovePower.y -= k * uy * (1 - share);
		mActivity.playSE(kind == MyConst.OBJ_BOUND ? BattleActivity.SE_BOYON : BattleActivity.SE_HIT);
		if (kind == MyConst.OBJ_BARREL) {
			obj.breakCount++;
			if (obj.breakCount >= BARREL_LIFE) {
				obj.delFlag = true;
				mView.effect.setEffect(GameEffect.EXPRO, obj);
				// The dropped item is life or attack by the parity of the barrel's integer x + y,
				// so it depends only on position, not on a random draw.
				int inKind = ((int) obj.pos.x + (int) obj.pos.y) % 2 == 0 ? MyConst.OBJ_LIFE : MyConst.OBJ_ATK;
				DataUnit item = newObj(inKind, obj.pos.x + obj.width / 2, obj.pos.y + obj.height / 2);
				// The breaking unit starts as already inside the item, so it does not pick the
				// item up until it leaves and comes back.
				item.hitCount = 1 << unit.idx;
				objData.add(item);
			}
		}
	}

	/** 重なると効くオブジェクト: 爆弾・レーザーは味方ならボスに, ボスなら味方に当たる */
	private void touchObj(DataUnit unit, DataUnit obj) {
		// Enemies are all players when the boss touches the panel, otherwise only the boss. Life
		// and attack pickups are removed on use; fire stays and hurts on each entry.
		int kind = obj.kind;
		List<DataUnit> enemies = new ArrayList<DataUnit>();
		if (unit.idx == MyConst.BOSS) {
			for (int i = 0; i < MyConst.MAX_PLAYER; i++) enemies.add(mView.unitData[i]);
		} else {
			enemies.add(mView.unitData[MyConst.BOSS]);
		}
		if (kind == MyConst.OBJ_LIFE) {
			obj.delFlag = true;
			mActivity.playSE(BattleActivity.SE_HEAL);
			mView.effect.setEffect(GameEffect.ITM_HEAL, unit);
			mView.damage.setDamage(unit, mView.damage.getObjDamage(unit, MyConst.DMG_LIFE));
		} else if (kind == MyConst.OBJ_FIRE) {
			mView.effect.setEffect(GameEffect.EXPRO, unit);
			mView.damage.setDamage(unit, mView.damage.getObjDamage(unit, MyConst.DMG_FIRE));
		} else if (kind == MyConst.OBJ_ATK) {
			obj.delFlag = true;
			mActivity.playSE(BattleActivity.SE_ATK_UP);
			// Attack up multiplies by 1.3 and truncates, e.g. 100 becomes 130.
			unit.atk = (int) (unit.atk * 1.3f);
			mView.damage.setAtkUp(unit);
			mView.upDateStatusBar();
		} else if (kind == MyConst.OBJ_BOMB) {
			obj.delFlag = true;
			mActivity.playBigSE(BattleActivity.SE_LASER);
			mView.effect.setEffect(GameEffect.BIG_EXPRO, obj);
			for (DataUnit enemy : enemies) {
				float dx = (enemy.pos.x + enemy.width / 2) - (obj.pos.x + obj.width / 2);
				float dy = (enemy.pos.y + enemy.height / 2) - (obj.pos.y + obj.height / 2);
				// Bomb range is 230 px plus the enemy's radius, measured center to center and
				// compared squared.
				float range = 230f + radius(enemy);
				if (isAlive(enemy) && dx * dx + dy * dy < range * range) {
					mView.effect.setEffect(GameEffect.HIT, enemy);
					mView.damage.setDamage(unit, enemy, mView.damage.getObjDamage(enemy, MyConst.DMG_BOMB));
				}
			}
		} else if (kind >= MyConst.OBJ_LASER_VERTICAL && kind <= MyConst.OBJ_LASER_CROSS) {
			mActivity.playBigSE(BattleActivity.SE_LASER);
			mView.effect.setLaserEffect(obj);
			for (DataUnit enemy : enemies) {
				if (isAlive(enemy) && laserHit(kind, obj, enemy)) {
					mView.effect.setEffect(GameEffect.HIT_LASER, enemy);
					mView.damage.setDamage(unit, enemy, mView.damage.getObjDamage(enemy, MyConst.DMG_LASER));
				}
			}
		} else if (kind >= MyConst.OBJ_X_WARP && kind <= MyConst.OBJ_XY_WARP) {
			warp(unit, obj);
		}
	}

	/**
	 * Beams are 2w wide through the panel center, with w = 52 + target radius. Vertical tests
	 * |dx|, horizontal tests |dy| and JUJI tests either one; any other laser kind tests the
	 * distance to the two diagonals.
	 */
	boolean laserHit(int kind, DataUnit panel, DataUnit target) {
		float dx = (target.pos.x + target.width / 2) - (panel.pos.x + panel.width / 2);
		float dy = (target.pos.y + target.height / 2) - (panel.pos.y + panel.height / 2);
		float w = 52 + radius(target);
		boolean vertical = Math.abs(dx) < w;
		boolean horizontal = Math.abs(dy) < w;
		// The distance to the line dx = dy is |dx - dy| / √2, e.g. dx 100 and dy 60 give about
		// 28.3.
		float d1 = (float) (Math.abs(dx - dy) / Math.sqrt(2));
		float d2 = (float) (Math.abs(dx + dy) / Math.sqrt(2));
		if (kind == MyConst.OBJ_LASER_VERTICAL) return vertical;
		if (kind == MyConst.OBJ_LASER_HORIZONTAL) return horizontal;
		if (kind == MyConst.OBJ_LASER_JUJI) return vertical || horizontal;
		return d1 < w || d2 < w;
	}

	/**
	 * Sends the unit to the next live warp panel after from in objData order, wrapping around, so
	 * a pair of panels maps each to the other. X_WARP reverses x velocity, Y_WARP reverses y, and
	 * other warp kinds reverse both.
	 */
	private void warp(DataUnit unit, DataUnit from) {
		if (unit.warpCount > 0) return;
		int start = objData.indexOf(from);
		DataUnit to = null;
		for (int n = 1; n < objData.size(); n++) {
			DataUnit o = objData.get((start + n) % objData.size());
			if (!o.delFlag && o.kind >= MyConst.OBJ_X_WARP && o.kind <= MyConst.OBJ_XY_WARP) {
				to = o;
				break;
			}
		}
		if (to == null) return;
		mActivity.playSE(BattleActivity.SE_WARP);
		// warpCount blocks another warp for 10 frames and is counted down in moveAll.
		unit.warpCount = 10;
		unit.pos.set(to.pos.x + to.width / 2 - unit.width / 2, to.pos.y + to.height / 2 - unit.height / 2);
		// Marks the unit as already on the exit panel so it does not warp straight back, and
		// clears the mark on the entry panel.
		to.hitCount |= 1 << unit.idx;
		from.hitCount &= ~(1 << unit.idx);
		if (from.kind != MyConst.OBJ_Y_WARP) {
			unit.movePower.x = -unit.movePower.x;
			unit.hitMovePower.x = -unit.hitMovePower.x;
		}
		if (from.kind != MyConst.OBJ_X_WARP) {
			unit.movePower.y = -unit.movePower.y;
			unit.hitMovePower.y = -unit.hitMovePower.y;
		}
	}

	/**
	 * ユニット同士. 味方同士はチェイン (弾かれた味方もボスに当たればダメージ),
	 * 味方とボスは攻撃。ボスは重いので弾かれない
	 */
	private void hitUnit(DataUnit unit) {
		// Separates overlapping circles, then exchanges momentum only if they are closing. Here
		// the boss is not displaced: the player takes the whole push, while two players split it.
		for (DataUnit other : mView.unitData) {
			if (other == unit || !isAlive(unit) || !isAlive(other)) continue;
			float ax = unit.pos.x + unit.width / 2;
			float ay = unit.pos.y + unit.height / 2;
			float dx = other.pos.x + other.width / 2 - ax;
			float dy = other.pos.y + other.height / 2 - ay;
			float min = radius(unit) + radius(other);
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			if (dist >= min) continue;
			// Coincident centers use straight up as the normal.
			if (dist < 0.01f) { dx = 0; dy = -1; dist = 1; }
			float ux = dx / dist;
			float uy = dy / dist;
			boolean bossHit = unit.idx == MyConst.BOSS || other.idx == MyConst.BOSS;
			float push = min - dist;
			if (other.idx == MyConst.BOSS) {
				unit.pos.x -= ux * push;
				unit.pos.y -= uy * push;
			} else if (unit.idx == MyConst.BOSS) {
				other.pos.x += ux * push;
				other.pos.y += uy * push;
			} else {
				unit.pos.x -= ux * push / 2;
				unit.pos.y -= uy * push / 2;
				other.pos.x += ux * push / 2;
				other.pos.y += uy * push / 2;
			}
			// rel is the closing speed along the normal; 0 or less means the units are already
			// separating, so there is no hit.
			float rel = (unit.movePower.x + unit.hitMovePower.x - other.movePower.x - other.hitMovePower.x) * ux
					+ (unit.movePower.y + unit.hitMovePower.y - other.movePower.y - other.hitMovePower.y) * uy;
			if (rel <= 0) continue;
			mActivity.playSE(BattleActivity.SE_HIT);

			if (bossHit) {
				DataUnit boss = unit.idx == MyConst.BOSS ? unit : other;
				DataUnit player = unit.idx == MyConst.BOSS ? other : unit;
				// The boss deals damage only when it is the moving unit and acting this turn; a
				// player deals damage when acting or after being chained by an ally.
				if (boss.actionFlag && unit == boss) {
					attack(boss, player);
				}
				if (player.actionFlag || player.chainHitFlag) {
					attack(player, boss);
				}
				// When the boss moves, the player is knocked back at 0.9 of rel and the boss slows
				// to 0.8. When the player moves, it bounces off with k = 1.9 * rel, split by
				// velocity shares.
				if (unit == boss) {
					// ボスが当たった: 味方が飛ばされる
					other.hitMovePower.x += rel * 0.9f * ux;
					other.hitMovePower.y += rel * 0.9f * uy;
					unit.movePower.x *= 0.8f;
					unit.movePower.y *= 0.8f;
				} else {
					float k = rel * 1.9f;
					float own = Math.abs(unit.movePower.x) + Math.abs(unit.movePower.y);
					float total = own + Math.abs(unit.hitMovePower.x) + Math.abs(unit.hitMovePower.y);
					float share = total == 0 ? 1 : own / total;
					unit.movePower.x -= k * ux * share;
					unit.movePower.y -= k * uy * share;
					unit.hitMovePower.x -= k * ux * (1 - share);
					unit.hitMovePower.y -= k * uy * (1 - share);
				}
			} else {
				// 味方に当たるとチェイン
				if (unit.actionFlag && !unit.chainFlag[other.idx]) {
					// Each ordered ally pair chains once per turn. The hit ally gets chainHitFlag
					// so its own bump into the boss deals damage, and the shown count is chain +
					// 1, e.g. 2 after the first link.
					unit.chainFlag[other.idx] = true;
					unit.chain++;
					other.chainHitFlag = true;
					mActivity.playSE(BattleActivity.SE_COOP);
					mView.damage.setChain(unit, unit.chain + 1);
				}
				// Passes 0.9 of the closing speed from the mover to the other unit as knockback.
				float j = rel * 0.9f;
				unit.movePower.x -= j * ux;
				unit.movePower.y -= j * uy;
				other.hitMovePower.x += j * ux;
				other.hitMovePower.y += j * uy;
			}
		}
	}

	private void attack(DataUnit atkUnit, DataUnit target) {
		int dmg = mView.damage.getPlayerDamage(atkUnit, target);
		mView.effect.setEffect(GameEffect.HIT, target);
		mView.damage.setDamage(atkUnit, target, dmg);
	}

	private void endMove() {
		// Stops everything, restores DEF_DOWN for units that acted, then either ends the battle or
		// starts the hand-off: the host sets mWaitEndFlag and a client sends its end report.
		battleActionFlag = false;
		for (DataUnit unit : mView.unitData) {
			unit.movePower.set(0, 0);
			unit.hitMovePower.set(0, 0);
			if (unit.actionFlag) {
				unit.actionFlag = false;
				unit.sklUseFlag = false;
				if (unit.defDownFlag) {
					// 防御DOWNは自分の行動が終わると戻る
					unit.defDownFlag = false;
					unit.def = mSaveDef[unit.idx];
				}
			}
			unit.chainHitFlag = false;
		}
		for (DataUnit obj : objData) obj.hitMovePower.set(0, 0);
		mActivity.playSE(BattleActivity.SE_TURN);
		// A finished battle skips the hand-off.
		if (checkEnd()) return;
		if (!mView.cpuBattle) {
			if (isHost()) {
				mWaitEndFlag = true;
			} else {
				mView.libUDP.sendEndAction();
			}
		}
	}

	/** ボスを倒せば勝利, 味方が全滅なら敗北 */
	private boolean checkEnd() {
		// Boss death is checked before the wipe, so a turn that ends both counts as a win.
		if (mView.scene != MyConst.SCENE_BATTLE) return true;
		DataUnit boss = mView.unitData[MyConst.BOSS];
		boolean alive = false;
		for (int i = 0; i < MyConst.MAX_PLAYER; i++) {
			if (isAlive(mView.unitData[i])) alive = true;
		}
		if (boss.deathFlag) {
			endBattle(1);
			return true;
		}
		if (!alive) {
			endBattle(2);
			return true;
		}
		return false;
	}

	/**************************************************************************
	 * タッチ
	 **************************************************************************/
	public void touchMove(PointF first, PointF now) {
		// Slingshot aim: the arrow points from the current finger position back past where the
		// drag started.
		DataUnit my = mView.unitData[mView.myIdx];
		// Rejects drags that start below the board (y >= 1010), or at y >= 900 while the message
		// box is open.
		if (!canFlick() || first.y >= 1010 || (mView.msgBox.state != GameMsgBox.STATE_CLOSE && first.y >= 900)) {
			my.arrowFlag = false;
			return;
		}
		float dx = first.x - now.x;
		float dy = first.y - now.y;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < MIN_SLIDE) {
			my.arrowFlag = false;
			return;
		}
		// The power scale is len / 300 capped at 1, e.g. a 150 px drag gives 0.5.
		float scale = Math.min(len / MAX_SLIDE, 1f);
		my.arrowAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
		my.arrowScaleX = scale;
		my.arrowScaleY = scale;
		my.arrowFlag = true;
	}

	/**
	 * A press that starts and ends on the skill button requests the skill instead of a flick.
	 * Otherwise the final drag is re-evaluated and, if the arrow is still valid, turned into
	 * velocity.
	 */
	public void touchUp(PointF first, PointF now) {
		DataUnit my = mView.unitData[mView.myIdx];
		LibImg skl = mView.sklOkImg[0];
		if (skl.dst.contains(first.x, first.y) && skl.dst.contains(now.x, now.y)) {
			if (my.sklVal >= MyConst.MAX_SKL_VAL && !my.sklUseFlag && isAlive(my) && !battleActionFlag) {
				mView.libUDP.sendSklUse(my);
			}
			return;
		}
		touchMove(first, now);
		if (!my.arrowFlag) return;
		my.arrowFlag = false;
		my.actionSelectFlag = true;
		double rad = Math.toRadians(my.arrowAngle);
		float vx = (float) (Math.cos(rad) * MAX_POWER * my.arrowScaleX);
		float vy = (float) (Math.sin(rad) * MAX_POWER * my.arrowScaleX);
		// The host queues its own flick directly and empties its gauge at once; a client sends the
		// flick instead.
		if (isHost()) {
			DataAction act = new DataAction();
			act.kind = 0;
			act.userIdx = my.idx;
			act.slideX = vx;
			act.slideY = vy;
			my.actVal = 0;
			upDateAct(my, 0);
			actionList.add(act);
		} else {
			mView.libUDP.sendAction(0, my.idx, vx, vy);
		}
	}

	private boolean canFlick() {
		DataUnit my = mView.unitData[mView.myIdx];
		return mView.scene == MyConst.SCENE_BATTLE && !battleActionFlag && !stopGageFlag && isAlive(my)
				&& !my.actionSelectFlag && !my.stopFlag && my.actVal >= MyConst.MAX_ACT_VAL
				&& mView.itemBox.state == GameItemBox.STATE_CLOSE;
	}

	/** INFO で届いた矢印 */
	public void setArrow(DataUnit unit, float angle, float scaleX, float scaleY) {
		unit.arrowFlag = true;
		unit.arrowAngle = angle;
		unit.arrowScaleX = scaleX;
		unit.arrowScaleY = scaleY;
	}

	/**************************************************************************
	 * HP・ゲージ
	 **************************************************************************/
	public void upDateHp(DataUnit unit, int dmg) {
		// dmg is added to hp, so negative values hurt and positive ones heal, capped at maxHp.
		if (unit.deathFlag) {
			// 倒れているユニットは蘇生アイテム以外では変わらない
			unit.hp = 0;
		} else {
			unit.hp += dmg;
			if (unit.hp > unit.maxHp) {
				unit.hp = unit.maxHp;
			} else if (unit.hp <= 0) {
				unit.hp = 0;
				if (!unit.deathFlag) mActivity.playSE(BattleActivity.SE_DEATH);
				// At 0 HP, a revive item with reviveFlag 1 brings the unit back at a quarter of
				// maxHp, while any other reviveFlag only shows the failed text; either way the
				// item is used up. The second revive item gives full HP.
				if (unit.revive && !unit.disconnectFlag) {
					if (unit.reviveFlag == 1) {
						revive(unit, GameEffect.ITM_REVIVE, unit.maxHp / 4);
					} else {
						mView.damage.setReviveText(unit, false);
					}
					unit.revive = false;
				} else if (unit.revive2 && !unit.disconnectFlag) {
					revive(unit, GameEffect.ITM_REVIVE2, unit.maxHp);
					unit.revive2 = false;
				}
			}
			if (unit.hp > 0) {
				unit.deathFlag = false;
				// Taking damage while alive adds 50 to the skill gauge of owned non-boss units.
				if (dmg < 0 && unit.idx != MyConst.BOSS && isOwner(unit)) upDateSkl(unit, 50);
			} else {
				unit.deathFlag = true;
				unit.arrowFlag = false;
			}
		}
		if (unit.maxHp > 0) {
			// The multiply uses long so large HP values do not overflow. A living unit never shows
			// 0 percent, e.g. 1 of 150 HP gives 1.
			unit.hpPercent = (int) (unit.hp * 100L / unit.maxHp);
			if (unit.hp > 0 && unit.hpPercent == 0) unit.hpPercent = 1;
		}
		if (unit.idx == MyConst.BOSS) mView.upDateBossHpLabel(unit);
		if (unit.idx == mView.myIdx) mView.upDateHpLabel(unit, 0);
		if (unit.idx == mView.myTargetIdx) mView.upDateHpLabel(unit, 1);
	}

	private void revive(DataUnit unit, int effect, int heal) {
		mActivity.playSE(BattleActivity.SE_HEAL);
		mView.effect.setEffect(effect, unit);
		mView.damage.setReviveText(unit, true);
		unit.hp = heal;
	}

	/**
	 * Bound units can lose but not gain action value; the result is clamped to 0..MAX_ACT_VAL, and
	 * actPercent follows it.
	 */
	public void upDateAct(DataUnit unit, float num) {
		if (unit.stopFlag && num > 0) num = 0;
		unit.actVal += num;
		if (unit.actVal > MyConst.MAX_ACT_VAL) unit.actVal = MyConst.MAX_ACT_VAL;
		if (unit.actVal < 0) unit.actVal = 0;
		unit.actPercent = (int) (unit.actVal * 100.0f / MyConst.MAX_ACT_VAL);
	}

	public void upDateSkl(DataUnit unit, float num) {
		// Water blocks skill gain the same way.
		if (unit.water && num > 0) num = 0;
		unit.sklVal += num;
		if (unit.sklVal > MyConst.MAX_SKL_VAL) unit.sklVal = MyConst.MAX_SKL_VAL;
		if (unit.sklVal < 0) unit.sklVal = 0;
		unit.sklPercent = (int) (unit.sklVal * 100.0f / MyConst.MAX_SKL_VAL);
	}

	/**************************************************************************
	 * 終了 (1: ボス撃破, 2: 全滅)
	 **************************************************************************/
	public void endBattle(int result) {
		// Returns once the scene has changed, so a second call does nothing.
		if (mView.scene != MyConst.SCENE_BATTLE) return;
		mView.result = result;
		String text;
		String subText;
		if (result == 1) {
			text = "ja".equals(mLang) ? "勝利" : "WIN";
			subText = "ja".equals(mLang) ? "ボスを倒した" : "The boss is defeated";
			mActivity.playBigSE(BattleActivity.SE_WIN);
		} else {
			text = "ja".equals(mLang) ? "敗北" : "LOSE";
			subText = "ja".equals(mLang) ? "全滅した" : "All members are down";
			mActivity.playBigSE(BattleActivity.SE_LOSE);
		}
		// Clears the move and gauge flags and hides arrows before switching to SCENE_END.
		battleActionFlag = false;
		stopGageFlag = false;
		for (DataUnit unit : mView.unitData) unit.arrowFlag = false;
		mView.setResultText(text, subText);
		mView.changeScene(MyConst.SCENE_END);
	}

	/**************************************************************************
	 * 描画
	 **************************************************************************/
	public void draw(Canvas canvas) {
		// Draw order is background, walls, corners, objects, boss, chain lines, players with bars
		// and labels, then arrows on top.
		if (mBackImg != null) canvas.drawBitmap(mBackImg, 0, 0, null);
		for (int i = 0; i < 4; i++) {
			if (mWallImg[i] != null) canvas.drawBitmap(mWallImg[i], null, mWallRect[i], null);
		}
		canvas.drawRect(0, 0, 50, 50, mCornerPaint);
		canvas.drawRect(750, 0, 800, 50, mCornerPaint);
		canvas.drawRect(0, 960, 50, 1010, mCornerPaint);
		canvas.drawRect(750, 960, 800, 1010, mCornerPaint);

		// Pass 0 draws non-solid panels and pass 1 draws solid objects, so solid objects cover
		// floor panels.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < objData.size(); i++) {
				DataUnit obj = objData.get(i);
				if (obj.delFlag || (pass == 0) == isSolid(obj.kind)) continue;
				Bitmap img = mObjImg[obj.kind];
				if (img != null) canvas.drawBitmap(img, null, obj.getRealRect(), null);
			}
		}

		drawBoss(canvas);

		// チェイン
		if (battleActionFlag) {
			for (DataUnit unit : mView.unitData) {
				for (int i = 0; i < unit.chainFlag.length; i++) {
					if (!unit.chainFlag[i]) continue;
					DataUnit c = mView.unitData[i];
					canvas.drawLine(unit.pos.x + unit.width / 2, unit.pos.y + unit.height / 2,
							c.pos.x + c.width / 2, c.pos.y + c.height / 2, mChainPaint);
				}
			}
		}

		// Only players are drawn here; players who are down or dropped use the alpha-90 paint.
		for (int i = 0; i < MyConst.MAX_PLAYER; i++) {
			DataUnit unit = mView.unitData[i];
			if (unit.chrImg == null || unit.chrImg[0] == null) continue;
			RectF dst = unit.getRealRect();
			Paint paint = isAlive(unit) ? null : mDeadPaint;
			if (unit.ballImg != null) canvas.drawBitmap(unit.ballImg, null, dst, paint);
			canvas.drawBitmap(unit.chrImg[0], null, dst, paint);
			unit.hpBar.draw(unit.pos.x, unit.pos.y + unit.height - 4, unit.hpPercent, canvas);
			unit.actBar.draw(unit.pos.x, unit.pos.y + unit.height + 12, unit.actPercent, canvas);
			unit.nameLabel.drawCenter(unit.name, dst.centerX(), unit.pos.y - 8, canvas);
			if (unit.disconnectFlag) {
				unit.deathLabel.drawCenter("ja".equals(mLang) ? "通信切断" : "Disconnect", dst.centerX(), dst.centerY(), canvas);
			} else if (unit.deathFlag) {
				unit.deathLabel.drawCenter("ja".equals(mLang) ? "戦闘不能" : "Dead", dst.centerX(), dst.centerY(), canvas);
			}
		}
		// The boss is skipped, so its aim is never drawn.
		for (DataUnit unit : mView.unitData) {
			if (unit.arrowFlag && isAlive(unit) && unit.idx != MyConst.BOSS) drawArrow(canvas, unit);
		}
	}

	private void drawBoss(Canvas canvas) {
		DataUnit boss = mView.unitData[MyConst.BOSS];
		// Needs at least 12 frames; animeNum3 is the offset within a three-frame group.
		if (boss.chrImg == null || boss.chrImg.length < 12) return;
		// 12コマ: 0-2 待機, 3-5 行動, 6-8 ダメージ, 9 倒れた
		int frame = mView.animeNum3;
		if (boss.deathFlag) frame = 9;
		else if (boss.damageMotionCount > 0) frame = 6 + mView.animeNum3;
		else if (boss.actionFlag) frame = 3 + mView.animeNum3;
		RectF dst = boss.getRealRect();
		if (weakTime > 0) canvas.drawOval(dst, mWeakPaint);
		canvas.drawBitmap(boss.chrImg[frame], null, dst, boss.deathFlag ? mDeadPaint : null);
		if (boss.shield > 0) canvas.drawOval(dst, mShieldPaint);
		if (weakTime > 0) {
			// The countdown shows weakTime / 1000 + 1 seconds, e.g. 15000 ms shows 16 and 400 ms
			// shows 1.
			boss.weakOkLabel.drawCenter("WEAK! " + (weakTime / 1000 + 1), dst.centerX(), dst.top + 10, canvas);
		}
	}

	private void drawArrow(Canvas canvas, DataUnit unit) {
		float a = unit.arrowAngle;
		double rad = Math.toRadians(a);
		// Arrow length grows from 60 px at scale 0 to 220 px at scale 1; the two head lines are 40
		// px long at ±150 degrees.
		float len = 60 + 160 * unit.arrowScaleX;
		float sx = unit.pos.x + unit.width / 2;
		float sy = unit.pos.y + unit.height / 2;
		float ex = sx + (float) Math.cos(rad) * len;
		float ey = sy + (float) Math.sin(rad) * len;
		canvas.drawLine(sx, sy, ex, ey, mArrowPaint);
		double r1 = Math.toRadians(a + 150);
		double r2 = Math.toRadians(a - 150);
		canvas.drawLine(ex, ey, ex + (float) Math.cos(r1) * 40, ey + (float) Math.sin(r1) * 40, mArrowPaint);
		canvas.drawLine(ex, ey, ex + (float) Math.cos(r2) * 40, ey + (float) Math.sin(r2) * 40, mArrowPaint);
	}

	public void release() {
		if (mBackImg != null) {
			mBackImg.recycle();
			mBackImg = null;
		}
		for (int i = 0; i < mWallImg.length; i++) {
			if (mWallImg[i] != null) mWallImg[i].recycle();
			mWallImg[i] = null;
		}
		for (int i = 0; i < mObjImg.length; i++) {
			if (mObjImg[i] != null) mObjImg[i].recycle();
			mObjImg[i] = null;
		}
	}
}
