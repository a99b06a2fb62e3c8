/*
 * Runs a one-on-one flick battle on an 800 x 1010 board. createStage rolls a background, four wall
 * kinds and an 11 x 14 cell map, and setObject turns that map into placed pieces and objects. Each
 * frame, upDate turns queued DataAction entries into items or moves: the host drains actionList,
 * and the guest replays what arrives in mMotionList. While a move runs, moveAll steps both pieces
 * with friction and collision against walls, solid objects, floor objects and each other. When
 * everything stops, endMove clears the motion and checkDeath may end the battle. Gauges, HP labels
 * and drawing read the same DataUnit fields.
 */
package jp.peldavio.crash;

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
 *  クラス    : 1対1 クラッシュバトル本体
 *  Stage (background, 4 walls, 154-cell map of objects), the two pieces, the turn and skill
 *  gauges, flick moves with their collisions and damage, items, the CPU's play and the end.
 *  Positions are kept in host space (host at the bottom); the guest mirrors them when drawing.
 *  The host owns the gauges and the time limit and sends every action as TAG_MOTION /
 *  TAG_SIM_MOTION, so both sides run the same moves.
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
	 * About 63.6 px per column (700 / 11) and exactly 65 px per row (910 / 14).
	 */
	static final float CELL_W = (FIELD_RIGHT - FIELD_LEFT) / MAP_COLS;
	static final float CELL_H = (FIELD_BOTTOM - FIELD_TOP) / MAP_ROWS;

	static final float MAX_POWER = 38f;			// フリックの最大速度
	static final float FRICTION = 0.96f;			// 1フレームの減速
	static final float STOP_POWER = 0.6f;			// 停止とみなす速度
	static final float MIN_SLIDE = 30f;				// 矢印を出す最小のスライド量
	static final float MAX_SLIDE = 300f;			// 最大パワーとなるスライド量
	static final int RIMIT_TIME = 180;				// 制限時間(秒)
	static final int BARREL_LIFE = 3;				// 樽の耐久回数

	boolean firstActionFlag;
	/**
	 * True from the first startMove that really moves a piece until endMove. While it is set, the
	 * host stops draining actions and ticking the clock, and hostUpDate stops filling gauges.
	 */
	boolean battleActionFlag;
	boolean rimitEndFlag;
	int rimitEndIdx;
	/**
	 * Counted down by one every 30 upDate calls. The default 180 is shown as 3:00.
	 */
	int rimitTime = RIMIT_TIME;
	/**
	 * Suffix of the crash_back drawable picked by loadBackImg.
	 */
	int stageBackNum;
	/**
	 * Kind of each wall, indexed by MyConst.WALL_*. 0 is the ordinary wall, and the kind also
	 * selects the crash_wall drawable.
	 */
	int[] wallFlag = new int[4];
	/**
	 * Row-major grid: cell (col, row) is map[row * MAP_COLS + col]. It holds piece markers or
	 * object kinds, with 0 meaning empty.
	 */
	int[] map = new int[MAP_COLS * MAP_ROWS];
	/**
	 * Host-side queue of pending flicks and items. It is filled by touchUp and upDateCpu and
	 * emptied in doHostAction under the mView.libUDP lock.
	 */
	List<DataAction> actionList = Collections.synchronizedList(new ArrayList<DataAction>());
	/**
	 * Objects in map order, then any barrel drops appended later. Removed objects stay in the list
	 * with delFlag set, so indexes stay stable for warp's search.
	 */
	List<DataUnit> objData = new ArrayList<DataUnit>();

	/** ゲスト側: ホストから届いた行動 (同時行動は2件で1組) */
	private List<DataAction[]> mMotionList = Collections.synchronizedList(new ArrayList<DataAction[]>());

	private Bitmap mBackImg;
	private Bitmap[] mWallImg = new Bitmap[4];
	/**
	 * Indexed by object kind. Slot 0 is never loaded because kind 0 is an empty cell.
	 */
	private Bitmap[] mObjImg = new Bitmap[MyConst.MAX_OBJ];
	/**
	 * Host-space bands around the field. They are used both to scale wall bitmaps and as draw
	 * targets.
	 */
	private RectF[] mWallRect = new RectF[4];
	private Paint mArrowPaint;
	private Paint mEnemyArrowPaint;
	private Paint mCornerPaint;
	private LibFrameText mTimeLabel;

	// 矢印 (角度はホスト空間の度数, scale は 0..1)
	private boolean mArrowFlag;
	private float mArrowAngle;
	private float mArrowScale;
	/**
	 * Velocity computed by touchMove from the current drag; touchUp queues or sends it.
	 */
	private float mSlideX;
	private float mSlideY;
	private boolean mEnemyArrowFlag;
	private float mEnemyArrowAngle;
	private float mEnemyArrowScale;

	/**
	 * Frames since the last clock tick.
	 */
	private int mRimitCount;
	/**
	 * -1 means the CPU has not picked an aim for its current turn yet.
	 */
	private int mCpuWait = -1;
	/**
	 * Remember whether the gauge was already full, so the sound plays only on the frame it fills.
	 */
	private boolean mSklInfoFlag;
	private boolean mActInfoFlag;
	private Random mRandom = new Random();

	public GameBattle(BattleView view) {
		// Only fixed geometry and paints are set up here. Bitmaps come later from loadBackImg,
		// loadWallImg and setObject.
		mView = view;
		mActivity = view.activity;
		mLang = view.lang;

		// The walls are 50 px bands outside the 50..750 x 50..960 field. The four 50 x 50 corners
		// stay uncovered and are painted dark in draw.
		mWallRect[MyConst.WALL_LEFT] = new RectF(0, 50, 50, 960);
		mWallRect[MyConst.WALL_TOP] = new RectF(50, 0, 750, 50);
		mWallRect[MyConst.WALL_RIGHT] = new RectF(750, 50, 800, 960);
		mWallRect[MyConst.WALL_BOTTOM] = new RectF(50, 960, 750, 1010);

		mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArrowPaint.setColor(Color.rgb(255, 230, 40));
		mArrowPaint.setStrokeWidth(14);
		mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
		mEnemyArrowPaint = new Paint(mArrowPaint);
		mEnemyArrowPaint.setColor(Color.rgb(255, 70, 70));
		mCornerPaint = new Paint();
		mCornerPaint.setColor(Color.rgb(30, 30, 30));

		mTimeLabel = new LibFrameText(34);
	}

	/**************************************************************************
	 * ステージ生成 (背景, 壁, マップ). ゲストの分はホストの SYNC で上書きされる
	 **************************************************************************/
	public void createStage() {
		// Everything is rolled from mRimitCount-independent mRandom. The new grid replaces map
		// only at the end, so map is never seen half built.
		Random rand = mRandom;
		stageBackNum = rand.nextInt(MyConst.MAX_BACK);
		for (int i = 0; i < 4; i++) {
			// 半分は普通の壁
			int kind = rand.nextInt(6);
			// A roll of 0..2 gives an ordinary wall; 3..5 give kinds 1..3. For example, a roll of
			// 4 gives kind 2.
			wallFlag[i] = kind <= 2 ? 0 : kind - 2;
		}
		int[] newMap = new int[MAP_COLS * MAP_ROWS];
		int center = MAP_COLS / 2;
		// The host piece sits at row 12, column 5 (index 137) and the other piece at row 1, column
		// 5 (index 16).
		newMap[(MAP_ROWS - 2) * MAP_COLS + center] = MyConst.MAP_MY;
		newMap[MAP_COLS + center] = MyConst.MAP_ENEMY;

		// 12 to 18 placement attempts. Skipped warp rolls and full putObj tries make the real
		// count smaller.
		int count = 12 + rand.nextInt(7);
		int warpKind = 0;
		for (int n = 0; n < count; n++) {
			int kind = rand.nextInt(MyConst.MAX_OBJ - 1) + 1;
			// Only the first warp kind rolled is accepted. Later warp rolls use up their attempt
			// without placing anything, so at most one kind of warp exists.
			if (kind >= MyConst.OBJ_X_WARP && kind <= MyConst.OBJ_XY_WARP) {
				if (warpKind != 0) continue;
				warpKind = kind;
			}
			putObj(newMap, kind, rand);
			// warpKind is 0 until a warp is rolled and object kinds start at 1, so only warps get
			// this second copy.
			if (kind == warpKind) putObj(newMap, kind, rand);	// ワープは2つで1組
		}
		map = newMap;
	}

	private void putObj(int[] newMap, int kind, Random rand) {
		// Up to 50 random cells are tried. If all of them are excluded or occupied, the object is
		// simply not placed.
		for (int tries = 0; tries < 50; tries++) {
			int col = rand.nextInt(MAP_COLS);
			// Rows 2..11 only, so rows 0, 1, 12 and 13, where the pieces start, never receive
			// objects.
			int row = 2 + rand.nextInt(MAP_ROWS - 4);
			// 駒の出発点の周りは空ける
			if (Math.abs(col - MAP_COLS / 2) <= 1 && (row <= 3 || row >= MAP_ROWS - 4)) continue;
			int idx = row * MAP_COLS + col;
			if (newMap[idx] == 0) {
				newMap[idx] = kind;
				return;
			}
		}
	}

	public void loadBackImg() {
		Resources res = mView.resources;
		int resId = res.getIdentifier("crash_back" + stageBackNum, "drawable", mActivity.getPackageName());
		Bitmap b = BitmapFactory.decodeResource(res, resId);
		// The background covers the whole 800 x 1010 board including the walls. The decoded
		// original is recycled once scaled.
		mBackImg = Bitmap.createScaledBitmap(b, 800, 1010, true);
		b.recycle();
	}

	public void loadWallImg() {
		Resources res = mView.resources;
		for (int i = 0; i < 4; i++) {
			int resId = res.getIdentifier("crash_wall" + wallFlag[i], "drawable", mActivity.getPackageName());
			Bitmap b = BitmapFactory.decodeResource(res, resId);
			RectF r = mWallRect[i];
			// Each wall image is scaled to its band, for example 50 x 910 for the left wall.
			mWallImg[i] = Bitmap.createScaledBitmap(b, (int) r.width(), (int) r.height(), true);
			b.recycle();
		}
	}

	/**************************************************************************
	 * マップからオブジェクトと駒の配置
	 **************************************************************************/
	public void setObject() {
		Resources res = mView.resources;
		// Objects are rebuilt from map, so calling this after a SYNC replaces whatever was placed
		// before.
		objData.clear();
		for (int i = 0; i < map.length; i++) {
			int kind = map[i];
			// Cell centre. For index 137: column 5, row 12, so cx = 50 + 5.5 x 63.6 ≈ 400 and cy =
			// 50 + 12.5 x 65 = 862.5.
			float cx = FIELD_LEFT + (i % MAP_COLS + 0.5f) * CELL_W;
			float cy = FIELD_TOP + (i / MAP_COLS + 0.5f) * CELL_H;
			if (kind == MyConst.MAP_MY || kind == MyConst.MAP_ENEMY) {
				// MAP_MY はホストの駒。ゲストでは自分(0)が MAP_ENEMY 側
				boolean hostPiece = kind == MyConst.MAP_MY;
				// On the host MAP_MY maps to MY; on the guest it maps to ENEMY. Piece marker cells
				// never produce objects.
				DataUnit unit = mView.unitData[hostPiece == mView.hostFlag ? MyConst.MY : MyConst.ENEMY];
				unit.pos.set(cx - unit.width / 2, cy - unit.height / 2);
			} else if (kind > 0 && kind < MyConst.MAX_OBJ) {
				objData.add(newObj(kind, cx, cy));
			}
		}
		for (int kind = 1; kind < MyConst.MAX_OBJ; kind++) {
			int resId = res.getIdentifier("crash_obj" + kind, "drawable", mActivity.getPackageName());
			mObjImg[kind] = BitmapFactory.decodeResource(res, resId);
		}
		int sklResId = res.getIdentifier("crash_sp_button", "drawable", mActivity.getPackageName());
		// Each piece decodes its own copy of the skill button bitmap.
		for (DataUnit unit : mView.unitData) {
			Bitmap b = BitmapFactory.decodeResource(res, sklResId);
			unit.sklOkImg = new LibImg(b, 120, 90);
		}
		// The local skill button goes bottom right and the opponent's bottom left.
		mView.unitData[MyConst.MY].sklOkImg.setPos(655, 1215);
		mView.unitData[MyConst.ENEMY].sklOkImg.setPos(25, 1215);
		// Adding 0 only recomputes actPercent and sklPercent from the current values.
		upDateAct(mView.unitData[MyConst.MY], 0);
		upDateAct(mView.unitData[MyConst.ENEMY], 0);
		upDateSkl(mView.unitData[MyConst.MY], 0);
		upDateSkl(mView.unitData[MyConst.ENEMY], 0);
	}

	private DataUnit newObj(int kind, float cx, float cy) {
		DataUnit obj = new DataUnit();
		obj.kind = kind;
		// idx -1 marks an object rather than a piece; pieces use idx 0 and 1 for hitCount bits and
		// damage.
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
	 * 更新 (シーン3のみ)
	 **************************************************************************/
	public void upDate() {
		// Nothing runs outside the battle scene, including the clock and moves.
		if (mView.scene != MyConst.SCENE_BATTLE) return;
		if (mView.hostFlag) {
			if (!battleActionFlag) {
				// In a CPU battle the host fills gauges and runs the CPU every frame. In a network
				// battle hostUpDate is called from outside instead.
				if (mView.cpuBattle) {
					hostUpDate();
					upDateCpu();
				}
				if (rimitTime > 0) {
					mRimitCount++;
					// One second per 30 frames. The clock only runs while no move is in progress,
					// so time spent sliding is not counted.
					if (mRimitCount >= 30) {
						mRimitCount = 0;
						rimitTime--;
						if (rimitTime <= 0) {
							rimitTime = 0;
							// 通信対戦は相手の確認 (checkRimit) を待つ
							if (mView.cpuBattle) checkRimit();
						}
					}
					// Queued actions are ignored once time is up.
					if (rimitTime > 0) doHostAction();
				}
			}
		} else {
			doGestAction();
		}
		if (battleActionFlag) {
			// Runs after the dispatch above, so a move started this frame takes its first step in
			// the same frame.
			moveAll();
		}
		upDateInfo();
	}

	/** ホスト: 溜まった行動を実行して相手に送る */
	private void doHostAction() {
		// moves keeps at most one flick per userIdx. A second flick from the same side in the same
		// drain is dropped. Items (kind >= 2) run and are sent immediately, in arrival order.
		List<DataAction> moves = new ArrayList<DataAction>();
		// LibUDP's lock first, as its receive thread holds it while adding here; sendMotion then takes it again
		synchronized (mView.libUDP) {
			while (actionList.size() > 0) {
				DataAction act = actionList.remove(0);
				if (act.kind >= 2) {
					doItem(act);
					sendMotion(act);
				} else {
					boolean same = false;
					for (DataAction m : moves) if (m.userIdx == act.userIdx) same = true;
					if (!same) moves.add(act);
				}
				// An item can end the battle. The remaining queue is then abandoned and no flick
				// is started.
				if (mView.scene != MyConst.SCENE_BATTLE) return;
			}
		}
		if (moves.size() == 1) {
			// Sent before starting, so the guest receives every move in the order the host ran it.
			sendMotion(moves.get(0));
			startMove(moves.get(0));
		} else if (moves.size() >= 2) {
			DataAction a = moves.get(0);
			DataAction b = moves.get(1);
			if (!mView.cpuBattle) {
				// Both flicks travel in one TAG_SIM_MOTION message, so the guest starts them in
				// the same iteration: kind, userIdx, slideX, slideY for a, then the same for b.
				mView.libUDP.setData(LibUDP.TAG_SIM_MOTION + a.kind + "," + a.userIdx + "," + a.slideX + "," + a.slideY
						+ "," + b.kind + "," + b.userIdx + "," + b.slideX + "," + b.slideY);
			}
			startMove(a);
			startMove(b);
		}
		// startMove returns early for a piece that is dead or dies from debuff or heal effects,
		// leaving battleActionFlag false. Only then can this call end the battle; otherwise
		// checkDeath waits for endMove.
		if (moves.size() > 0) checkDeath();
	}

	private void sendMotion(DataAction act) {
		if (mView.cpuBattle) return;
		mView.libUDP.setData(LibUDP.TAG_MOTION + act.kind + "," + act.userIdx + "," + act.slideX + "," + act.slideY);
	}

	/** ゲスト: 届いた順に実行。移動が始まったら終わるまで待つ */
	private void doGestAction() {
		// The loop stops as soon as a move starts, so later messages wait until endMove clears
		// battleActionFlag. A paired entry still starts both moves in one iteration.
		while (!battleActionFlag && mMotionList.size() > 0 && mView.scene == MyConst.SCENE_BATTLE) {
			DataAction[] acts = mMotionList.remove(0);
			boolean move = false;
			for (DataAction act : acts) {
				if (act.kind >= 2) {
					doItem(act);
				} else {
					startMove(act);
					move = true;
				}
			}
			if (move) checkDeath();
		}
	}

	private void doItem(DataAction act) {
		firstActionFlag = true;
		// Item index is kind - 2. slideX carries an integer argument for the item.
		mView.itemBox.useItem(act.userIdx, act.kind - 2, (int) act.slideX);
		// Lets the local player act again, because using an item does not consume the turn's
		// flick.
		if (act.userIdx == MyConst.MY) mView.unitData[MyConst.MY].actionSelectFlag = false;
		checkDeath();
	}

	/** 駒を動かし始める (毒・回復はターン開始時に効く) */
	private void startMove(DataAction act) {
		DataUnit unit = mView.unitData[act.userIdx];
		firstActionFlag = true;
		unit.actionSelectFlag = false;
		// The action gauge is spent even if the piece turns out dead below.
		unit.actVal = 0;
		upDateAct(unit, 0);
		if (act.userIdx == MyConst.MY) mArrowFlag = false;
		else mEnemyArrowFlag = false;
		if (unit.deathFlag) return;

		unit.actionFlag = true;
		// Turn-start effects run before the piece moves and may kill it.
		mView.itemBox.upDateDebuf(unit);
		if (unit.hpHeal) {
			// 20% of maxHp per turn, for example 100 for a maxHp of 500, for five turns, after
			// which the effect ends.
			mView.damage.setDamage(unit.idx, (int) (unit.maxHp * 0.2f));
			unit.hpHealCount++;
			if (unit.hpHealCount >= 5) {
				unit.hpHeal = false;
				unit.hpHealCount = 0;
			}
		}
		if (unit.deathFlag) {
			unit.actionFlag = false;
			return;
		}
		float vx = act.slideX;
		float vy = act.slideY;
		if (unit.sklUseFlag) {
			// The skill boost applies to this move only; endMove clears sklUseFlag.
			vx *= MyConst.SKL_MOVE_UP;
			vy *= MyConst.SKL_MOVE_UP;
		}
		unit.movePower.set(vx, vy);
		unit.moveCount = 0;
		// From here moveAll runs every frame until every piece and object stops.
		battleActionFlag = true;
		mActivity.playSE(BattleActivity.SE_FLK);
	}

	/**************************************************************************
	 * 移動と当たり判定
	 **************************************************************************/
	private void moveAll() {
		// Pieces are stepped before objects. The move ends on the first frame where nothing is
		// above STOP_POWER, and slower velocities are zeroed so they cannot creep.
		boolean moving = false;
		for (DataUnit unit : mView.unitData) {
			// warpCount counts down every frame, moving or not.
			if (unit.warpCount > 0) unit.warpCount--;
			if (speed(unit) > STOP_POWER) {
				moving = true;
				moveUnit(unit);
				if (mView.scene != MyConst.SCENE_BATTLE) return;
			} else {
				unit.movePower.set(0, 0);
				unit.hitMovePower.set(0, 0);
			}
		}
		for (DataUnit obj : objData) {
			if (obj.delFlag) continue;
			// Objects use the sum of absolute components against STOP_POWER, while pieces use the
			// true vector length in speed.
			if (Math.abs(obj.hitMovePower.x) + Math.abs(obj.hitMovePower.y) > STOP_POWER) {
				moving = true;
				moveObj(obj);
			} else {
				obj.hitMovePower.set(0, 0);
			}
		}
		if (!moving) endMove();
	}

	private float speed(DataUnit u) {
		// Combined velocity: the piece's own flick (movePower) plus knock-back received from the
		// other piece (hitMovePower).
		float vx = u.movePower.x + u.hitMovePower.x;
		float vy = u.movePower.y + u.hitMovePower.y;
		return (float) Math.sqrt(vx * vx + vy * vy);
	}

	private void moveUnit(DataUnit unit) {
		unit.moveCount++;
		// Sub-steps of at most 15 px, so collisions are checked along the path. For example, speed
		// 38 gives 3 steps of about 12.7 px.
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
		// Friction is applied once per frame after all sub-steps. Without bounces, a full 38 flick
		// falls below 0.6 after about 102 frames.
		unit.movePower.x *= FRICTION;
		unit.movePower.y *= FRICTION;
		unit.hitMovePower.x *= FRICTION;
		unit.hitMovePower.y *= FRICTION;
		// Cooldown that stops a fire wall from damaging the same piece on consecutive frames.
		if (unit.hitWallCount > 0) unit.hitWallCount--;
	}

	private void moveObj(DataUnit obj) {
		// Pushed objects only bounce off the field edges. They do not collide with pieces or other
		// objects, and they lose 10% speed per frame.
		obj.pos.x += obj.hitMovePower.x;
		obj.pos.y += obj.hitMovePower.y;
		if (obj.pos.x < FIELD_LEFT) { obj.pos.x = FIELD_LEFT; obj.hitMovePower.x = -obj.hitMovePower.x; }
		if (obj.pos.x + obj.width > FIELD_RIGHT) { obj.pos.x = FIELD_RIGHT - obj.width; obj.hitMovePower.x = -obj.hitMovePower.x; }
		if (obj.pos.y < FIELD_TOP) { obj.pos.y = FIELD_TOP; obj.hitMovePower.y = -obj.hitMovePower.y; }
		if (obj.pos.y + obj.height > FIELD_BOTTOM) { obj.pos.y = FIELD_BOTTOM - obj.height; obj.hitMovePower.y = -obj.hitMovePower.y; }
		obj.hitMovePower.x *= 0.9f;
		obj.hitMovePower.y *= 0.9f;
	}

	private float radius(DataUnit unit) {
		// The collision circle is 12 px smaller than half the sprite width. For example, a 100 px
		// wide piece gets radius 38.
		return unit.width / 2 - 12;
	}

	/** 壁: 普通 0.9倍, 炎 ダメージ, バネ 1.3倍, 硬い 0.5倍で跳ね返る */
	void hitWall(DataUnit unit) {
		// The x and y axes are handled separately. A corner hit reflects both components and can
		// trigger wallEffect twice. Each hit clamps the centre back to r inside the field.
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
			// The rate scales the reflected speed. For example, 10 px/frame into a bouncy wall
			// comes back at 13.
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
		// All other kinds, including the fire wall, reflect at 0.9.
		return 0.9f;
	}

	private void wallEffect(DataUnit unit, int wall) {
		int kind = wallFlag[wall];
		if (kind == MyConst.WALL_SPD) {
			mActivity.playSE(BattleActivity.SE_BOYON);
		} else {
			mActivity.playSE(BattleActivity.SE_HIT);
		}
		// hitWall runs every sub-step. The 5-frame cooldown means one contact with a fire wall
		// deals damage only once.
		if (kind == MyConst.WALL_FW && unit.hitWallCount == 0) {
			unit.hitWallCount = 5;
			mView.effect.setEffect(GameEffect.EXPRO, unit);
			mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_FW));
		}
	}

	/** オブジェクトとの当たり判定 */
	private void hitObj(DataUnit unit) {
		// Each object is tested against the circle using the point of the object's rectangle
		// nearest to the piece centre. bit is this piece's flag in obj.hitCount.
		float r = radius(unit);
		float cx = unit.pos.x + unit.width / 2;
		float cy = unit.pos.y + unit.height / 2;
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
				// If the centre is inside the rectangle, the nearest point equals the centre and
				// gives no direction. The offset from the rectangle centre is used instead,
				// falling back to straight +y if the two centres coincide.
				if (dist < 0.01f) {
					// 中心が中に入った: 近い辺へ押し出す
					dx = cx - rect.centerX();
					dy = cy - rect.centerY();
					dist = (float) Math.sqrt(dx * dx + dy * dy);
					if (dist < 0.01f) { dx = 0; dy = 1; dist = 1; }
				}
				float ux = dx / dist;
				float uy = dy / dist;
				// Overlap along the normal. In the usual case this is r - dist, for example r 38
				// and dist 30 push the piece out 8 px.
				float push = r - (cx - nx) * ux - (cy - ny) * uy;
				unit.pos.x += ux * push;
				unit.pos.y += uy * push;
				cx = unit.pos.x + unit.width / 2;
				cy = unit.pos.y + unit.height / 2;
				float dot = (unit.movePower.x + unit.hitMovePower.x) * ux + (unit.movePower.y + unit.hitMovePower.y) * uy;
				// The piece bounces only when moving into the object, so a piece already leaving
				// keeps its velocity.
				if (dot < 0) {
					hitSolid(unit, obj, ux, uy, dot);
				}
			} else {
				// Floor objects trigger when the piece comes within 0.6 r of the rectangle. The
				// hitCount bit makes touchObj fire once per entry; it is cleared when the piece
				// leaves.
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
						// Applied per sub-step, so a fast piece on a slow pad is damped several
						// times per frame.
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
		// Everything else is a floor object, handled by touchObj and drawn below the solid
		// objects.
		return kind == MyConst.OBJ_TREE || kind == MyConst.OBJ_BARREL || kind == MyConst.OBJ_TOGE
				|| kind == MyConst.OBJ_BOUND || kind == MyConst.OBJ_STOP;
	}

	/** 跳ね返り係数: バネ 1.3, 硬いブロック 0.3, その他 0.9 */
	static float objRate(int kind) {
		if (kind == MyConst.OBJ_BOUND) return 1.3f;
		if (kind == MyConst.OBJ_STOP) return 0.3f;
		return 0.9f;
	}

	private void hitSolid(DataUnit unit, DataUnit obj, float ux, float uy, float dot) {
		int kind = obj.kind;
		float rate = objRate(kind);
		if (kind == MyConst.OBJ_TOGE) {
			// トゲは押されて動き, ぶつかった駒はダメージ
			mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_TOGE));
			mView.effect.setEffect(GameEffect.HIT, unit);
			// The spike gets 0.6 x |dot| along -u, that is away from the piece that hit it.
			obj.hitMovePower.set(-ux * -dot * 0.6f, -uy * -dot * 0.6f);
		}
		// Subtracting (1 + rate) x dot along the normal reflects the normal component scaled by
		// rate. For example, dot -10 at rate 0.9 gives k = -19, turning -10 into +9.
		float k = (1 + rate) * dot;
		float total = Math.abs(unit.movePower.x) + Math.abs(unit.movePower.y)
				+ Math.abs(unit.hitMovePower.x) + Math.abs(unit.hitMovePower.y);
		// The change is split between movePower and hitMovePower in proportion to their sizes.
		// With no velocity at all, it all goes to movePower.
		float share = total == 0 ? 1 : (Math.abs(unit.movePower.x) + Math.abs(unit.movePower.y)) / total;
		unit.movePower.x -= k * ux * share;
		unit.movePower.y -= k * uy * share;
		unit.hitMovePower.x -= k * ux * (1 - share);
		unit.hitMovePower.y -= k * uy * (1 - share);
		if (kind == MyConst.OBJ_BOUND) {
			mActivity.playSE(BattleActivity.SE_BOYON);
		} else {
			mActivity.playSE(BattleActivity.SE_HIT);
		}
		if (kind == MyConst.OBJ_BARREL) {
			obj.breakCount++;
			if (obj.breakCount >= BARREL_LIFE) {
				// 壊れた樽からは回復か攻撃UPが出る (樽の位置で決まるので両側で同じ)
				obj.delFlag = true;
				mView.effect.setEffect(GameEffect.EXPRO, obj);
				// Parity of the whole-pixel position picks the drop. For example, (103, 200) sums
				// to 303, which is odd, so the drop is OBJ_ATK.
				int inKind = ((int) obj.pos.x + (int) obj.pos.y) % 2 == 0 ? MyConst.OBJ_LIFE : MyConst.OBJ_ATK;
				DataUnit item = newObj(inKind, obj.pos.x + obj.width / 2, obj.pos.y + obj.height / 2);
				// Pre-set so the breaking piece, already over the drop, collects it only after
				// leaving and entering again.
				item.hitCount = 1 << unit.idx;
				objData.add(item);
			}
		}
	}

	/** 重なると効くオブジェクト */
	private void touchObj(DataUnit unit, DataUnit obj) {
		int kind = obj.kind;
		// The other piece. Bomb and laser damage land on it, never on the piece that touched them.
		DataUnit enemy = mView.unitData[unit.idx == 0 ? 1 : 0];
		if (kind == MyConst.OBJ_LIFE) {
			obj.delFlag = true;
			mActivity.playSE(BattleActivity.SE_HEAL);
			mView.effect.setEffect(GameEffect.ITM_HEAL, unit);
			mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_LIFE));
		} else if (kind == MyConst.OBJ_FIRE) {
			mView.effect.setEffect(GameEffect.EXPRO, unit);
			mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_FIRE));
		} else if (kind == MyConst.OBJ_ATK) {
			obj.delFlag = true;
			mActivity.playSE(BattleActivity.SE_ATK_UP);
			// Truncated to an int, for example 100 becomes 130. The label's trailing digits are
			// replaced by the new value.
			unit.atk = (int) (unit.atk * 1.3f);
			unit.atkLabel.setLeftCenterText(unit.atkLabel.text.replaceAll("[0-9]+$", "") + unit.atk,
					433 - unit.idx * 226, 1105);
			mView.damage.setAtkUp(unit.idx);
		} else if (kind == MyConst.OBJ_BOMB) {
			obj.delFlag = true;
			mActivity.playBigSE(BattleActivity.SE_LASER);
			mView.effect.setEffect(GameEffect.BIG_EXPRO, obj);
			float dx = (enemy.pos.x + enemy.width / 2) - (obj.pos.x + obj.width / 2);
			float dy = (enemy.pos.y + enemy.height / 2) - (obj.pos.y + obj.height / 2);
			// Hits the other piece only if its centre is within 230 px of the bomb's centre.
			if (!enemy.deathFlag && dx * dx + dy * dy < 230f * 230f) {
				mView.effect.setEffect(GameEffect.HIT, enemy);
				mView.damage.setDamage(enemy.idx, mView.damage.getObjDamage(enemy, MyConst.DMG_BOMB));
			}
		} else if (kind >= MyConst.OBJ_LASER_VERTICAL && kind <= MyConst.OBJ_LASER_CROSS) {
			mActivity.playBigSE(BattleActivity.SE_LASER);
			mView.effect.setLaserEffect(obj);
			if (!enemy.deathFlag && laserHit(kind, obj, enemy)) {
				mView.effect.setEffect(GameEffect.HIT_LASER, enemy);
				mView.damage.setDamage(enemy.idx, mView.damage.getObjDamage(enemy, MyConst.DMG_LASER));
			}
		} else if (kind >= MyConst.OBJ_X_WARP && kind <= MyConst.OBJ_XY_WARP) {
			warp(unit, obj);
		}
	}

	/** レーザーの線上 (幅52) に駒がいるか */
	boolean laserHit(int kind, DataUnit panel, DataUnit target) {
		// Offsets run from the panel centre to the target centre. w widens the 52 px beam by the
		// target's radius. d1 and d2 are the perpendicular distances to the two diagonals.
		float dx = (target.pos.x + target.width / 2) - (panel.pos.x + panel.width / 2);
		float dy = (target.pos.y + target.height / 2) - (panel.pos.y + panel.height / 2);
		float w = 52 + radius(target);
		boolean vertical = Math.abs(dx) < w;
		boolean horizontal = Math.abs(dy) < w;
		float d1 = (float) (Math.abs(dx - dy) / Math.sqrt(2));
		float d2 = (float) (Math.abs(dx + dy) / Math.sqrt(2));
		if (kind == MyConst.OBJ_LASER_VERTICAL) return vertical;
		if (kind == MyConst.OBJ_LASER_HORIZONTAL) return horizontal;
		if (kind == MyConst.OBJ_LASER_JUJI) return vertical || horizontal;
		// Any remaining laser kind fires along both diagonals. For example, with w 90 and offset
		// (60, 200), d1 ≈ 99 and d2 ≈ 184, so it misses.
		return d1 < w || d2 < w;
	}

	/** ワープ: 次のワープへ移り, 種類に応じて向きが変わる */
	private void warp(DataUnit unit, DataUnit from) {
		// warpCount blocks a second warp for 10 frames.
		if (unit.warpCount > 0) return;
		// Cyclic search starting after the source, for the next live warp. createStage places only
		// one warp kind, so this finds its partner.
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
		unit.warpCount = 10;
		unit.pos.set(to.pos.x + to.width / 2 - unit.width / 2, to.pos.y + to.height / 2 - unit.height / 2);
		// Marking the destination stops the arrival from warping straight back. Clearing the
		// source lets it trigger again later.
		to.hitCount |= 1 << unit.idx;
		from.hitCount &= ~(1 << unit.idx);
		// X_WARP flips only x, Y_WARP only y, and any other warp kind flips both.
		if (from.kind != MyConst.OBJ_Y_WARP) {
			unit.movePower.x = -unit.movePower.x;
			unit.hitMovePower.x = -unit.hitMovePower.x;
		}
		if (from.kind != MyConst.OBJ_X_WARP) {
			unit.movePower.y = -unit.movePower.y;
			unit.hitMovePower.y = -unit.hitMovePower.y;
		}
	}

	/** 駒同士: 動いている側が相手を弾き, 自分の行動中ならダメージを与える */
	private void hitUnit(DataUnit unit) {
		DataUnit other = mView.unitData[unit.idx == 0 ? 1 : 0];
		if (unit.deathFlag || other.deathFlag) return;
		float ax = unit.pos.x + unit.width / 2;
		float ay = unit.pos.y + unit.height / 2;
		float bx = other.pos.x + other.width / 2;
		float by = other.pos.y + other.height / 2;
		float dx = bx - ax;
		float dy = by - ay;
		float min = radius(unit) + radius(other);
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		if (dist >= min) return;
		// Coincident centres get an arbitrary -y normal so the division below stays finite.
		if (dist < 0.01f) { dx = 0; dy = -1; dist = 1; }
		float ux = dx / dist;
		float uy = dy / dist;
		// 重なりを解消
		float push = (min - dist) / 2;
		unit.pos.x -= ux * push;
		unit.pos.y -= uy * push;
		other.pos.x += ux * push;
		other.pos.y += uy * push;

		// Closing speed along the normal. Nothing more happens if the pieces are already
		// separating.
		float rel = (unit.movePower.x + unit.hitMovePower.x - other.movePower.x - other.hitMovePower.x) * ux
				+ (unit.movePower.y + unit.hitMovePower.y - other.movePower.y - other.hitMovePower.y) * uy;
		if (rel <= 0) return;

		mActivity.playSE(BattleActivity.SE_HIT);
		// Each piece that is on its turn deals damage. In a simultaneous move, both do.
		if (unit.actionFlag) attack(unit, other);
		if (other.actionFlag) attack(other, unit);

		// 90% of the closing speed moves from the mover's own velocity into the other's
		// knock-back. For example, rel 20 transfers 18.
		float j = rel * 0.9f;
		unit.movePower.x -= j * ux;
		unit.movePower.y -= j * uy;
		other.hitMovePower.x += j * ux;
		other.hitMovePower.y += j * uy;
	}

	private void attack(DataUnit atkUnit, DataUnit target) {
		// Damage is computed by GameDamage; only the hit effect differs when a rat flag is set.
		int dmg = mView.damage.getPlayerDamage(atkUnit, target);
		if (atkUnit.rat || atkUnit.rat2) {
			mView.effect.setEffect(GameEffect.ITM_RAT_ATK, target);
		} else {
			mView.effect.setEffect(GameEffect.HIT, target);
		}
		mView.damage.setDamage(target.idx, dmg);
	}

	/** 全部止まったら行動終了 */
	private void endMove() {
		battleActionFlag = false;
		for (DataUnit unit : mView.unitData) {
			unit.movePower.set(0, 0);
			unit.hitMovePower.set(0, 0);
			if (unit.actionFlag) {
				// Skill use ends only for pieces that moved this turn.
				unit.actionFlag = false;
				unit.sklUseFlag = false;
			}
		}
		for (DataUnit obj : objData) {
			obj.hitMovePower.set(0, 0);
		}
		mActivity.playSE(BattleActivity.SE_TURN);
		checkDeath();
	}

	/** どちらかが倒れていたら終了 */
	private void checkDeath() {
		// Skipped while a move is running, so a knockout ends the battle only once everything has
		// stopped.
		if (mView.scene != MyConst.SCENE_BATTLE || battleActionFlag) return;
		DataUnit my = mView.unitData[MyConst.MY];
		DataUnit enemy = mView.unitData[MyConst.ENEMY];
		if (my.deathFlag || enemy.deathFlag) {
			// Result is seen from the local side: 1 if only the opponent fell, 2 if only we fell,
			// 3 if both fell.
			int result = 3;
			if (!my.deathFlag) result = 1;
			else if (!enemy.deathFlag) result = 2;
			finishBattle(result, "");
		}
	}

	/**************************************************************************
	 * CPUの行動 (ホスト側のみ)
	 **************************************************************************/
	private void upDateCpu() {
		DataUnit cpu = mView.unitData[MyConst.ENEMY];
		DataUnit my = mView.unitData[MyConst.MY];
		// The aim is reset whenever the CPU cannot act, so a fresh aim is picked each turn.
		if (cpu.deathFlag || cpu.actVal < MyConst.MAX_ACT_VAL || cpu.actionSelectFlag) {
			mCpuWait = -1;
			return;
		}
		if (mCpuWait < 0) {
			// Thinks for 20 to 59 frames.
			mCpuWait = 20 + mRandom.nextInt(40);
			// 狙い: HPが少なければハート, それ以外は相手の駒
			float tx = my.pos.x + my.width / 2;
			float ty = my.pos.y + my.height / 2;
			// Below 40% HP it aims at the first live heart in objData order; otherwise it aims at
			// the player's centre.
			if (cpu.hp < cpu.maxHp * 0.4f) {
				for (DataUnit obj : objData) {
					if (!obj.delFlag && obj.kind == MyConst.OBJ_LIFE) {
						tx = obj.pos.x + obj.width / 2;
						ty = obj.pos.y + obj.height / 2;
						break;
					}
				}
			}
			float angle = (float) Math.toDegrees(Math.atan2(ty - (cpu.pos.y + cpu.height / 2), tx - (cpu.pos.x + cpu.width / 2)));
			// Adds ±15 degrees of error and a strength of 0.6 to 1.0.
			mEnemyArrowAngle = angle + mRandom.nextInt(31) - 15;
			mEnemyArrowScale = 0.6f + mRandom.nextInt(5) / 10f;
		}
		mCpuWait--;
		// The arrow shows during the last 14 frames before the flick.
		if (mCpuWait < 15) mEnemyArrowFlag = true;
		if (mCpuWait <= 0) {
			// A full skill gauge is always spent right before the flick.
			if (cpu.sklVal >= MyConst.MAX_SKL_VAL && !cpu.sklUseFlag) {
				cpu.sklVal = 0;
				upDateSkl(cpu, 0);
				cpu.sklUseFlag = true;
				mActivity.playSE(BattleActivity.SE_SKL);
			}
			DataAction act = new DataAction();
			act.kind = 0;
			act.userIdx = MyConst.ENEMY;
			double rad = Math.toRadians(mEnemyArrowAngle);
			// For example, scale 0.8 gives a speed of 30.4 px per frame.
			act.slideX = (float) (Math.cos(rad) * MAX_POWER * mEnemyArrowScale);
			act.slideY = (float) (Math.sin(rad) * MAX_POWER * mEnemyArrowScale);
			// Blocks further aiming until startMove clears the flag.
			cpu.actionSelectFlag = true;
			actionList.add(act);
			mCpuWait = -1;
		}
	}

	/**************************************************************************
	 * ゲージ (ホストが両方の分を進める。通信対戦では相手の UP_OK 毎に1回)
	 **************************************************************************/
	public void hostUpDate() {
		if (battleActionFlag || mView.scene != MyConst.SCENE_BATTLE) return;
		for (DataUnit unit : mView.unitData) {
			if (unit.deathFlag) continue;
			// actValPlus / 4 per call, doubled by actSpdUp.
			float act = unit.actValPlus * 0.25f;
			if (unit.actSpdUp) act *= 2;
			if (unit.actVal < MyConst.MAX_ACT_VAL) upDateAct(unit, act);
			float skl = (mView.cpuBattle && unit.idx == MyConst.ENEMY) ? MyConst.CPU_SKL_VAL_PLUS : MyConst.SKL_VAL_PLUS;
			if (unit.sklSpdUp) skl *= 2;
			// The skill gauge does not fill while a skill is armed.
			if (!unit.sklUseFlag && unit.sklVal < MyConst.MAX_SKL_VAL) upDateSkl(unit, skl);
		}
	}

	/** ゲスト: ホストの UPDATE を反映した後 */
	public void gestUpDate() {
		for (DataUnit unit : mView.unitData) {
			upDateHpLabel(unit);
			// Adding 0 only recomputes the percentages from values the host sent.
			upDateAct(unit, 0);
			upDateSkl(unit, 0);
		}
		// On the guest, time-out is decided once a rimitTime of 0 arrives.
		if (rimitTime <= 0) checkRimit();
	}

	/** 時間切れ: HPの割合の多い方が勝ち */
	public void checkRimit() {
		if (mView.scene != MyConst.SCENE_BATTLE) return;
		DataUnit my = mView.unitData[MyConst.MY];
		DataUnit enemy = mView.unitData[MyConst.ENEMY];
		// Compares per-mille HP. For example, 300/1000 and 150/500 are both 300, so it is a draw.
		long myPer = my.hp * 1000L / my.maxHp;
		long enemyPer = enemy.hp * 1000L / enemy.maxHp;
		int result = 3;
		if (myPer > enemyPer) result = 1;
		else if (myPer < enemyPer) result = 2;
		finishBattle(result, "ja".equals(mLang) ? "タイムオーバー" : "Time over");
	}

	private void upDateInfo() {
		DataUnit my = mView.unitData[MyConst.MY];
		// Sounds play only on the frame a gauge becomes full.
		if (my.actVal >= MyConst.MAX_ACT_VAL && !my.deathFlag) {
			if (!mActInfoFlag) mActivity.playSE(BattleActivity.SE_ACT_MAX);
			mActInfoFlag = true;
		} else {
			mActInfoFlag = false;
		}
		if (my.sklVal >= MyConst.MAX_SKL_VAL) {
			if (!mSklInfoFlag) mActivity.playSE(BattleActivity.SE_CHRG);
			mSklInfoFlag = true;
		} else {
			mSklInfoFlag = false;
		}
	}

	/**************************************************************************
	 * タッチ: 引っ張って離すと反対向きに飛ぶ / 満タンの必殺ボタンで必殺
	 **************************************************************************/
	public void touchMove(PointF first, PointF now) {
		// Flicks are refused when not allowed, when the touch began below the board (y >= 1010),
		// or when a message is open and the touch began at y >= 900.
		if (!canFlick() || first.y >= 1010 || (mView.msgBox.state != GameMsgBox.STATE_CLOSE && first.y >= 900)) {
			mArrowFlag = false;
			return;
		}
		// Pull back to aim: the piece flies opposite to the drag.
		float dx = first.x - now.x;
		float dy = first.y - now.y;
		if (!mView.hostFlag) {
			// ゲストの画面は反転しているのでホスト空間に直す
			dx = -dx;
			dy = -dy;
		}
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < MIN_SLIDE) {
			mArrowFlag = false;
			return;
		}
		// Drags under 30 px give no arrow. For example, a 150 px drag gives scale 0.5, speed 19,
		// and full power is reached at 300 px.
		float scale = Math.min(len / MAX_SLIDE, 1f);
		mSlideX = dx / len * MAX_POWER * scale;
		mSlideY = dy / len * MAX_POWER * scale;
		mArrowAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
		mArrowScale = scale;
		mArrowFlag = true;
	}

	public void touchUp(PointF first, PointF now) {
		DataUnit my = mView.unitData[MyConst.MY];
		// A skill tap needs both the press and the release inside the button.
		if (my.sklOkImg != null && my.sklOkImg.dst.contains(first.x, first.y) && my.sklOkImg.dst.contains(now.x, now.y)) {
			useSkill();
			return;
		}
		// Recomputes the final vector from the release point.
		touchMove(first, now);
		if (!mArrowFlag) return;
		mArrowFlag = false;
		// Stops a second flick until startMove clears the flag.
		my.actionSelectFlag = true;
		if (mView.hostFlag) {
			DataAction act = new DataAction();
			act.kind = 0;
			act.userIdx = MyConst.MY;
			act.slideX = mSlideX;
			act.slideY = mSlideY;
			actionList.add(act);
		} else {
			// The guest sends its flick to the host, which decides when it runs.
			mView.libUDP.sendAction(0, mSlideX, mSlideY);
		}
	}

	private boolean canFlick() {
		DataUnit my = mView.unitData[MyConst.MY];
		// Needs a full action gauge, time left, no move in progress, no pending flick, a live
		// piece and a closed item box.
		return mView.scene == MyConst.SCENE_BATTLE && !battleActionFlag && !my.deathFlag && !my.actionSelectFlag
				&& my.actVal >= MyConst.MAX_ACT_VAL && rimitTime > 0
				&& mView.itemBox.state == GameItemBox.STATE_CLOSE;
	}

	private void useSkill() {
		DataUnit my = mView.unitData[MyConst.MY];
		if (my.sklVal < MyConst.MAX_SKL_VAL || my.sklUseFlag || my.deathFlag || battleActionFlag) return;
		if (mView.cpuBattle) {
			my.sklVal = 0;
			upDateSkl(my, 0);
			my.sklUseFlag = true;
			mActivity.playSE(BattleActivity.SE_SKL);
		} else {
			// In a network battle only the request is sent; the gauge is reset when the result
			// comes back.
			mView.libUDP.sendSklUse();
		}
	}

	/**************************************************************************
	 * 矢印 (通信)
	 **************************************************************************/
	public void setEnemyArrow(float angle, float scaleX, float scaleY) {
		mEnemyArrowAngle = angle;
		// One scale is used for drawing, taken as the larger of the two.
		mEnemyArrowScale = Math.max(scaleX, scaleY);
		mEnemyArrowFlag = true;
	}

	public void delEnemyArrow() {
		mEnemyArrowFlag = false;
	}

	public String getArrorData() {
		if (mArrowFlag && canFlick()) {
			// ",1,angle,scale,scale," with the angle in host-space degrees, or ",0," when no arrow
			// is shown.
			return ",1," + mArrowAngle + "," + mArrowScale + "," + mArrowScale + ",";
		}
		return ",0,";
	}

	/** ゲスト: ホストから届いた行動 (userIdx は自分側に直し済み) */
	public void setAction(DataAction act) {
		// Wrapped in a one-element array so single and paired actions share the queue.
		mMotionList.add(new DataAction[] {act});
	}

	public void setSimAction(DataAction a, DataAction b) {
		mMotionList.add(new DataAction[] {a, b});
	}

	/**************************************************************************
	 * HP・ゲージ
	 **************************************************************************/
	public void upDateHp(DataUnit unit, int dmg) {
		// Dead pieces ignore all changes. HP is clamped to 0..maxHp.
		if (unit.deathFlag) return;
		unit.hp += dmg;
		if (unit.hp > unit.maxHp) {
			unit.hp = unit.maxHp;
		} else if (unit.hp <= 0) {
			unit.hp = 0;
			mActivity.playSE(BattleActivity.SE_DEATH);
			if (unit.revive) {
				// 蘇生(弱)はアイテム使用時の判定 (reviveFlag) が1なら成功
				if (unit.reviveFlag == 1) {
					revive(unit, GameEffect.ITM_REVIVE, unit.maxHp / 4);
				} else {
					mView.damage.setReviveText(unit.idx, false);
				}
				unit.revive = false;
			} else if (unit.revive2) {
				revive(unit, GameEffect.ITM_REVIVE2, unit.maxHp);
				unit.revive2 = false;
			}
		}
		// A positive HP after revive clears deathFlag again.
		if (unit.hp > 0) {
			unit.deathFlag = false;
			// ダメージを受けると必殺ゲージが溜まる (ゲージはホストが持つ)
			if (dmg < 0 && mView.hostFlag) {
				upDateSkl(unit, 100);
			}
		} else {
			unit.deathFlag = true;
		}
		upDateHpLabel(unit);
	}

	private void revive(DataUnit unit, int effect, int heal) {
		mActivity.playSE(BattleActivity.SE_HEAL);
		mView.effect.setEffect(effect, unit);
		mView.damage.setReviveText(unit.idx, true);
		unit.hp = heal;
	}

	private void upDateHpLabel(DataUnit unit) {
		if (unit.maxHp <= 0) return;
		unit.hpPercent = (int) (unit.hp * 100L / unit.maxHp);
		// A live piece never shows 0%. For example, 3 of 1000 HP would round to 0 but shows 1.
		if (unit.hp > 0 && unit.hpPercent == 0) unit.hpPercent = 1;
		if (unit.hpLabel != null) {
			// x is 513 for piece 0 and 287 for piece 1.
			unit.hpLabel.setCenterText(unit.hp + "/" + unit.maxHp, 513 - unit.idx * 226, 1062);
		}
		if (unit.deathLabel != null) {
			unit.deathLabel.setCenterText("ja".equals(mLang) ? "戦闘不能" : "DEAD", 513 - unit.idx * 226, 1062);
		}
	}

	public void upDateAct(DataUnit unit, float num) {
		unit.actVal += num;
		// The value is clamped to 0..MAX_ACT_VAL and the bar percentage recomputed.
		if (unit.actVal > MyConst.MAX_ACT_VAL) unit.actVal = MyConst.MAX_ACT_VAL;
		if (unit.actVal < 0) unit.actVal = 0;
		unit.actPercent = (int) (100 * unit.actVal / MyConst.MAX_ACT_VAL);
	}

	public void upDateSkl(DataUnit unit, float num) {
		unit.sklVal += num;
		if (unit.sklVal > MyConst.MAX_SKL_VAL) unit.sklVal = MyConst.MAX_SKL_VAL;
		if (unit.sklVal < 0) unit.sklVal = 0;
		unit.sklPercent = (int) (100 * unit.sklVal / MyConst.MAX_SKL_VAL);
	}

	/**************************************************************************
	 * 終了
	 **************************************************************************/
	private void finishBattle(int result, String subText) {
		// The scene change below makes any later call return here, so the battle ends only once.
		if (mView.scene != MyConst.SCENE_BATTLE) return;
		mView.result = result;
		String text;
		if (result == 1) {
			text = "ja".equals(mLang) ? "勝利" : "WIN";
			mActivity.playBigSE(BattleActivity.SE_WIN);
		} else if (result == 2) {
			text = "ja".equals(mLang) ? "敗北" : "LOSE";
			mActivity.playBigSE(BattleActivity.SE_LOSE);
		} else {
			text = "ja".equals(mLang) ? "引き分け" : "DRAW";
			mActivity.playBigSE(BattleActivity.SE_LOSE);
		}
		mArrowFlag = false;
		mEnemyArrowFlag = false;
		mView.setResultText(text, subText);
		mView.changeScene(MyConst.SCENE_END);
	}

	/** 通信エラーでの終了 (3: 開始前, 1: 相手の切断, 2: 自分の通信不可) */
	public void endBattle(int result, boolean connectError) {
		// Unlike finishBattle, this does not check the scene and always switches to the end
		// screen.
		mView.result = result;
		String text = "";
		String subText;
		if (connectError) {
			subText = "ja".equals(mLang) ? "通信が出来なかった為" : "connect error";
		} else {
			subText = "ja".equals(mLang) ? "相手が通信を切断した為" : "connect error";
		}
		if (result == 1) {
			text = "ja".equals(mLang) ? "勝利" : "WIN";
		} else if (result == 2) {
			text = "ja".equals(mLang) ? "敗北" : "LOSE";
		} else {
			// Result 3 shows no main text, only the connection failure message.
			subText = "ja".equals(mLang) ? "相手との通信に失敗しました" : "connect error";
		}
		battleActionFlag = false;
		mArrowFlag = false;
		mEnemyArrowFlag = false;
		mView.setResultText(text, subText);
		mView.changeScene(MyConst.SCENE_END);
	}

	/**************************************************************************
	 * 描画
	 **************************************************************************/
	public void draw(Canvas canvas) {
		boolean host = mView.hostFlag;
		if (mBackImg != null) canvas.drawBitmap(mBackImg, 0, 0, null);
		for (int i = 0; i < 4; i++) {
			if (mWallImg[i] == null) continue;
			// The guest draws wall image i in rectangle (i + 2) % 4, matching its turned-around
			// view.
			RectF r = host ? mWallRect[i] : mWallRect[(i + 2) % 4];
			canvas.drawBitmap(mWallImg[i], null, r, null);
		}
		canvas.drawRect(0, 0, 50, 50, mCornerPaint);
		canvas.drawRect(750, 0, 800, 50, mCornerPaint);
		canvas.drawRect(0, 960, 50, 1010, mCornerPaint);
		canvas.drawRect(750, 960, 800, 1010, mCornerPaint);

		// 床 -> その他の順
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < objData.size(); i++) {
				DataUnit obj = objData.get(i);
				if (obj.delFlag) continue;
				boolean floor = !isSolid(obj.kind);
				if ((pass == 0) != floor) continue;
				Bitmap img = mObjImg[obj.kind];
				if (img == null) continue;
				RectF dst = host ? obj.getRealRect() : obj.getGestRealRect();
				canvas.drawBitmap(img, null, dst, null);
			}
		}

		// Drawn from the last index down, so unitData[0] ends up on top.
		for (int i = mView.unitData.length - 1; i >= 0; i--) {
			DataUnit unit = mView.unitData[i];
			if (unit.chrImg == null || unit.chrImg[0] == null) continue;
			RectF dst = host ? unit.getRealRect() : unit.getGestRealRect();
			Paint paint = null;
			if (unit.deathFlag) {
				paint = new Paint();
				// Defeated pieces are drawn faint at alpha 90.
				paint.setAlpha(90);
			}
			if (unit.ballImg != null) canvas.drawBitmap(unit.ballImg, null, dst, paint);
			canvas.drawBitmap(unit.chrImg[0], null, dst, paint);
		}
		if (mArrowFlag && canFlick()) drawArrow(canvas, mView.unitData[MyConst.MY], mArrowAngle, mArrowScale, mArrowPaint);
		if (mEnemyArrowFlag) drawArrow(canvas, mView.unitData[MyConst.ENEMY], mEnemyArrowAngle, mEnemyArrowScale, mEnemyArrowPaint);

		int min = rimitTime / 60;
		int sec = rimitTime % 60;
		// Shown as m:ss, for example 65 as 1:05.
		mTimeLabel.setCenterText(min + ":" + (sec < 10 ? "0" : "") + sec, 400, 25);
		mTimeLabel.draw(canvas);

		drawStatus(canvas);
	}

	private void drawArrow(Canvas canvas, DataUnit unit, float angle, float scale, Paint paint) {
		RectF r = mView.hostFlag ? unit.getRealRect() : unit.getGestRealRect();
		// Angles are in host space, so the guest's turned view needs 180 degrees added.
		float a = mView.hostFlag ? angle : angle + 180;
		double rad = Math.toRadians(a);
		// The shaft is 60 px plus 160 x scale, for example 140 px at scale 0.5. The two 40 px head
		// strokes sit at ±150 degrees from it.
		float len = 60 + 160 * scale;
		float sx = r.centerX();
		float sy = r.centerY();
		float ex = sx + (float) Math.cos(rad) * len;
		float ey = sy + (float) Math.sin(rad) * len;
		canvas.drawLine(sx, sy, ex, ey, paint);
		double r1 = Math.toRadians(a + 150);
		double r2 = Math.toRadians(a - 150);
		canvas.drawLine(ex, ey, ex + (float) Math.cos(r1) * 40, ey + (float) Math.sin(r1) * 40, paint);
		canvas.drawLine(ex, ey, ex + (float) Math.cos(r2) * 40, ey + (float) Math.sin(r2) * 40, paint);
	}

	/** 下部のステータス (右: 自分, 左: 相手) */
	private void drawStatus(Canvas canvas) {
		for (DataUnit unit : mView.unitData) {
			if (unit.stBallImg != null) unit.stBallImg.draw(canvas);
			if (unit.stChrImg != null) unit.stChrImg.draw(canvas);
			if (unit.nameLabel.text != null) unit.nameLabel.draw(canvas);
			unit.hpBar.draw(unit.hpPercent, canvas);
			if (unit.deathFlag) {
				if (unit.deathLabel.text != null) unit.deathLabel.draw(canvas);
			} else if (unit.hpLabel.text != null) {
				unit.hpLabel.draw(canvas);
			}
			unit.actBar.draw(unit.actPercent, canvas);
			unit.sklBar.draw(unit.sklPercent, canvas);
			if (unit.actLable.text != null) unit.actLable.draw(canvas);
			if (unit.sklLabel.text != null) unit.sklLabel.draw(canvas);
			if (unit.statusBar != null) {
				for (int j = 0; j < 3; j++) {
					unit.statusBar[j].draw(100, canvas);
					if (unit.ouenBar[j] != null) unit.ouenBar[j].draw(100, canvas);
					if (unit.itemBar[j] != null) unit.itemBar[j].draw(100, canvas);
				}
			}
			if (unit.atkLabel.text != null) unit.atkLabel.draw(canvas);
			if (unit.defLabel.text != null) unit.defLabel.draw(canvas);
			if (unit.dexLabel.text != null) unit.dexLabel.draw(canvas);
			// The skill button shows only while the gauge is full, no skill is armed and the piece
			// is alive.
			if (unit.sklOkImg != null && unit.sklVal >= MyConst.MAX_SKL_VAL && !unit.sklUseFlag && !unit.deathFlag) {
				unit.sklOkImg.draw(canvas);
			}
		}
	}

	public void release() {
		// Releases the board-wide bitmaps loaded by loadBackImg, loadWallImg and setObject.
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
