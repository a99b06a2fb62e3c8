/*
 * Builds a random 30-column stage of 80-pixel cells, places object blocks on it, draws it, and
 * moves units through it one step per call with collision. createStage fills stageInfo with column
 * heights and encoded object codes. setStage then positions the two units and turns those codes
 * into DataUnit blocks in blockData, so createStage must run before setStage. Each hitUnit call
 * moves one unit, resolves it against the column tops (hitGround) and the floating blocks
 * (hitBlock), and fires block effects through setBlockHit and setPannelAtk. draw renders columns
 * and blocks and advances animation, while the bitmaps loaded in initData are shared by every
 * block and freed by release.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameStage {

	private BattleView mView;
	private BattleActivity mActivity;
	private Bitmap mBlockImg;
	private Bitmap mFire2Img;
	
	/**
	 * 0 or 1 from createStage; 0 puts the host unit at the left start in setStage, 1 puts the
	 * guest there.
	 */
	int unitStartPos;
	/**
	 * One row per column: [0] is the height in cells (0 is a pit), [1] is the object code, kind
	 * plus 100 times the placement pattern, or 0 for no object.
	 */
	int[][] stageInfo = new int[30][2];
	/**
	 * Filled by setStage in creation order; each block's idx equals its position here, which
	 * setBlockHit, warp linking and the stacked-block checks in hitBlock rely on.
	 */
	List<DataUnit> blockData = new ArrayList<DataUnit>();
	
	private Random mRan = new Random();
	/**
	 * Animation frames per block kind, indexed by kind number, with index 0 an empty list.
	 */
	private List<List<Bitmap>> mBlockImgList = new ArrayList<List<Bitmap>>();
	private Paint mAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public GameStage(BattleView view) {
		
		mView = view;
		mActivity = mView.activity;
		
		initData();
	
	}
	
	// --------------------------------------------------------------------------------------
	// 描画
	// --------------------------------------------------------------------------------------
	public void draw(float scrollX, float scrollY, Canvas canvas) {

		// ブロック表示-------------------------
		float baseY = 800 - scrollY;
		// Column i starts at x = i*80 and its cells stack upward from y 800, so height 3 draws
		// cells at 720, 640 and 560 before scrolling.
		for(int i=0; i<30; i++) {
			int height = stageInfo[i][0];
			float x = (i * 80) - scrollX;
			for(int j=0; j < height; j++) {
				float y = baseY - ((j + 1) * 80);

				canvas.drawBitmap(mBlockImg, x, y, null);
			}
		}
		
		// 壊すブロックなど描画-------------------------
		for(DataUnit data : blockData) {
			// Deleted blocks are neither animated nor drawn, though a deleted barrel keeps
			// counting down in hitBlock.
			if(!data.delFlag) {
				// アニメ-------------------------
				if(mView.animeChangeFlag) {
					// Frames advance only when the view raises animeChangeFlag and wrap at
					// maxAnimeNum, e.g. the 6-frame pit goes 4, 5, 0.
					int anime = data.animeNum;
					anime++;
					// アニメMAX時は0に戻す
					if(data.maxAnimeNum <= anime) anime = 0;
					data.animeNum = anime;
				}
				// 火炎ブロックの場合更新
				if(data.kind == 18) data.upDateFire2();
				
				data.drawBlock(scrollX, scrollY, canvas);
			}
		}
		
	}
	
	// --------------------------------------------------------------------------------------
	// 当たり判定
	// --------------------------------------------------------------------------------------
	public void hitUnit(DataUnit unit) {
		
		// ワープ--------------------
		if(unit.warpCount > 0) {
			// hitBlock sets warpCount to 60; each call counts down, the unit jumps to warpPos at
			// 55, and the step is skipped while the count is 50 or more, so the unit holds still
			// for ten calls (59 down to 50).
			unit.warpCount--;
			if(unit.warpCount == 55) {
				unit.pos.set(unit.warpPos.x, unit.warpPos.y);
			}
			if(unit.warpCount >= 50) return;
		}
		
		// 移動速度上下状態回復------------
		if(unit.moveSpdCount > 0) {
			// Speed-up and speed-down share one timer, so both flags clear together when it runs
			// out.
			unit.moveSpdCount--;
			if(unit.moveSpdCount <= 0) {
				unit.moveSpdUp = false;
				unit.moveSpdDown = false;
			}
		}
		
		// The new position is built from pos, while pos keeps the old place until the end so the
		// collision checks can compare before (pos) and after (movePos).
		float mX = unit.pos.x;
		float mY = unit.pos.y;

		// 通常追加移動量
		mX += unit.movePower.x;
		mY += unit.movePower.y;
		// 羽など移動
		if(unit.absMoveCount > 0) {
			// Spring or conveyor push is added for absMoveCount calls and then zeroed; a spring
			// gives 16 calls of 39.5 px.
			unit.absMoveCount--;
			mX += unit.absMovePower.x;
			mY += unit.absMovePower.y;
			if(unit.absMoveCount <= 0) {
				unit.absMovePower.set(0, 0);
			}
		}
		
		// 画面端-----------------------------
		float leftRimit = -20f;
		// The -20..2340 limits are applied again after collision because wall push-out can move
		// movePos past them.
		float rightRimit = 2340f;
		if(mX < leftRimit) mX = leftRimit;
		else if(mX > rightRimit) mX = rightRimit;

		// 自然落下速度追加
		mY += 15f;
		
		// ブロック接地判定-------------------
		unit.wallJumpCheck = 0;
		// Gravity of 15 px is added every call, even on ground; the landing checks pull the unit
		// back to the surface, so a resting unit's y ends unchanged. Flags are cleared so only
		// this step's contacts set them.
		unit.landingFlag = false;
		unit.movePos.set(mX, mY);
		// 自キャラの座標から左右の必要確認ブロック取得
		int leftBlockIdx = (int) ((unit.pos.x / 80f));
		// 左側確認
		if(leftBlockIdx >= 0) hitGround(leftBlockIdx, unit);
		// 右側確認
		int rightBlockIdx = leftBlockIdx + 1;
		// Only the column under the old left edge and the next one to the right are tested, e.g.
		// pos.x 170 tests columns 2 and 3; pos.x -20 truncates to column 0.
		if(rightBlockIdx < 30) hitGround(rightBlockIdx, unit);
		// 空ブロック接地判定
		hitBlock(unit);
		// 壁ジャンプ再設定
		if(!unit.landingFlag) unit.wallJump = unit.wallJumpCheck;
		else unit.wallJump = 0;
		
		// 画面端-----------------------------
		if(unit.movePos.x < leftRimit) unit.movePos.x = leftRimit;
		else if(unit.movePos.x > rightRimit) unit.movePos.x = rightRimit;

		// 画面外判定------------------------
		if(unit.movePos.y >= 720f) {
			// 720 is the resting y hitGround's formula gives a height-0 column, so dropping into a
			// pit counts as a fall and the unit is held at that line.
			unit.movePos.y = 720f; 
			if(!unit.deathFlag) {
				// 即死扱い
				unit.dmgFlag = 9999993;
			}
		}
		
		// 飛んだか
		if(unit.pos.y != unit.movePos.y) {
			// Only raises jumpFlag from 0 to 1; a landing resets it to 0, so a unit resting
			// exactly on a surface keeps 0 because its y did not change.
			if(unit.jumpFlag == 0) unit.jumpFlag = 1;
		}
		
		unit.pos.set(unit.movePos.x, unit.movePos.y);
		
	}

	/**
	 * Resolves the unit against one column, using the old y to choose between landing and side
	 * contact; overlap means the column's x is under 60 px from the new x.
	 */
	private void hitGround(int blockIdx, DataUnit unit) {

		float unitCenterX = unit.pos.x + 40f;	// 前Xの中心
		float unitY = unit.pos.y;								// 前Y
		float unitMoveX = unit.movePos.x;
		float unitMoveY = unit.movePos.y;
		float baseY = 800f;

		// 指定ブロック
		int height = stageInfo[blockIdx][0];
		
		float x = blockIdx * 80;
		// blockTop is the y a unit's top has while standing on the column: height 3 gives 800 -
		// 4*80 = 480, the start y used in setStage.
		float blockTop = baseY - ((height + 1) * 80);
		float centerX = x + 40f;
		
		// 前Yがブロック上端以下なら着地判定、それ以外は壁判定
		// 右か左かはブロック中心と前Xの中心で判定
		
		int hanteiWidth = 60;
		
		if(unitY <= blockTop) {
			// 足元にブロック有
			if((Math.abs(x - unitMoveX) < hanteiWidth) && (blockTop < unitMoveY)) {
				// Snapping to the top cancels this step's gravity.
				unit.movePos.y = blockTop;
				unit.jumpFlag = 0;
				unit.landingFlag = true;
			}
		}
		else {
			// 横にブロック有
			if(Math.abs(x - unitMoveX) < hanteiWidth) {
				// Side comes from the old centres: 1 when the column lies at larger x, 2 when at
				// smaller x, and equal centres push neither way; pushing to x -/+ 60 leaves the
				// unit just outside the overlap range.
				if(centerX > unitCenterX) {
					// 左壁判定
					unit.movePos.x = x - hanteiWidth;
					unit.wallJumpCheck = 1;
				}
				else if(centerX < unitCenterX) {
					// 右壁判定
					unit.movePos.x = x + hanteiWidth;
					unit.wallJumpCheck = 2;
				}
			}
		}
		
	}

	// 空ブロック接地判定
	private void hitBlock(DataUnit unit) {

		// 上端の余白
		float maringY = 5f;

		// The 5 px margin lowers the unit's top for the ceiling test; old edges come from pos and
		// new ones from movePos.
		float unitCenterX = unit.pos.x + 40f;		// 前Xの中心
		float unitTop = unit.pos.y + maringY;							// 前Y
		float unitMoveTop = unit.movePos.y + maringY;
		float unitBottom = unit.pos.y + unit.height;
		float unitMoveBottom = unit.movePos.y + unit.height;
		RectF unitRect = unit.getUnitMoveRect();
		
		boolean dmgFlag, blockHitFlag, moveControllFlag;
		boolean landingFlag = false, ceilingFlag = false;
		float dmgRate;
		boolean moveUpFlag, moveDownFlag, warpFlag;
		
		// Every block is visited on each call, touched or not, so cooldowns, falling rocks and
		// broken barrels advance once per hitUnit call.
		for(DataUnit block : blockData) {
			if(block.delFlag) {
				// A barrel deleted by setBlockHit with changeCount 10 comes back as a pit after
				// ten more calls.
				if(block.kind == 2) {
					// 樽------------------
					block.changeCount--;
					if(block.changeCount <= 0) changeBarrel(block);
				}
			}
			else {
				dmgFlag = false;
				blockHitFlag = false;		// 穴、ツタ、他キャラなど
				dmgRate = 0;
				moveUpFlag = false;
				moveDownFlag = false;
				warpFlag = false;
				
				// Kinds that clear moveControllFlag can be passed through; only solid ones go on
				// to the landing, ceiling and side push-out below.
				if(RectF.intersects(unitRect, block.getBlockRect())) {
					moveControllFlag = true;
					landingFlag = false;
					ceilingFlag = false;
	
					
					if(block.kind == 7) {
						// 棘-------------------
						dmgFlag = true;
						dmgRate = 0.08f;
						// ブロック等の上に乗る処理入れない
						moveControllFlag = false;
					}
					else if(block.kind == 5) {
						// 毒---------------
						dmgFlag = true;
						dmgRate = 0.1f;
					}
					else if(block.kind == 4) {
						// ジャンプ上昇-----------
						moveUpFlag = true;
						// ブロック等の上に乗る処理入れない
						moveControllFlag = false;
					}
					else if(block.kind == 3) {
						// ジャンプ下降-----------
						moveDownFlag = true;
						// ブロック等の上に乗る処理入れない
						moveControllFlag = false;
					}
					else if(block.kind == 19) {
						// ワープ-------------
						warpFlag = true;
						// ブロック等の上に乗る処理入れない
						moveControllFlag = false;
					}
					else if(block.kind == 6 || block.kind == 8 || 
							(block.kind >= 9 && block.kind <= 13)) {
						// 穴、黄金、惑星、レーザー等--------------
						blockHitFlag = true;
							// ブロック等の上に乗る処理入れない
							moveControllFlag = false;
					}
					else if(block.kind == 16) {
						// 割れる岩---------------
						blockHitFlag = true;
						// A rock is solid until its breakCount is used up, then it cannot be stood
						// on and hurts at rate 0.28; while intact, blockHitFlag lets landings
						// count toward breaking it.
						if(block.breakCount <= 0) {
							// 壊れた岩は乗れずダメージ
							moveControllFlag = false;
							dmgFlag = true;
							dmgRate = 0.28f;
						}
					}
	
					// ブロック等の有無によって移動量調整---------------
					if(moveControllFlag) {
						
						float blockTop = block.pos.y;
						float blockBottom = block.pos.y + block.height;
						float blockX = block.pos.x;
						float centerX = blockX + 40f;
						
						// Old edges decide the contact: bottom at or above the block top means
						// landing, top at or below its bottom means ceiling, anything else a side
						// hit.
						if(unitBottom <= blockTop) {
							// 足元にブロック有
							if((blockTop < unitMoveBottom)) {
								landingFlag = true;
								// 設置判定
								// 上めり込み防止(上に連続して同じブロックある場合は不可)-----------------------
								int upBlockIdx = block.idx + 1;
								// Blocks made back to back for one column have consecutive idx, so
								// idx+1 is the block stacked directly on top in patterns 4 and 5;
								// landing on the lower block of such a stack is refused.
								if(upBlockIdx >= 0 && upBlockIdx < blockData.size()) {
									DataUnit upBlock = blockData.get(upBlockIdx);
									float upBlockBottom = upBlock.pos.y + upBlock.height;
									if(blockX == upBlock.pos.x && blockTop == upBlockBottom) landingFlag = false;
								}
								// ------------------------
								if(landingFlag) {
									// Places the unit's top one 80-px cell above the block's top.
									unit.movePos.y = blockTop - 80f;
									unit.jumpFlag = 0;
									unit.landingFlag = true;
								}
							}
						}
						else if(unitTop >= blockBottom) {
							// 頭上にブロック有
							if((blockBottom >= unitMoveTop)) {
								ceilingFlag = true;
								// 天井当り判定
								// めり込み防止(下に連続して同じブロックある場合は不可)-----------------------
								int downBlockIdx = block.idx - 1;
								// Same stack rule as for landing, using the block created just
								// before.
								if(downBlockIdx >= 0 && downBlockIdx < blockData.size()) {
									DataUnit downBlock = blockData.get(downBlockIdx);
									float downBlockTop = downBlock.pos.y;
									if(blockX == downBlock.pos.x && blockBottom == downBlockTop) ceilingFlag = false;
								}
								// ------------------------
								if(ceilingFlag) {
									// The margined top (y + 5) ends exactly at the block's bottom.
									unit.movePos.y = blockBottom - maringY;
								}
							}
						}
						else {
						
							// 横にブロック有
							int hanteiWidth = 60;
							// Same push-out as hitGround, measured from the block's x.
							if(centerX > unitCenterX) {
								// 左壁判定
								unit.movePos.x = blockX - hanteiWidth;
								unit.wallJumpCheck = 1;
							}
							else if(centerX < unitCenterX) {
								// 右壁判定
								unit.movePos.x = blockX + hanteiWidth;
								unit.wallJumpCheck = 2;
							}
						}

						// 上下左右判定の結果
						if(block.kind == 14) {
							// バネ-----------
							mActivity.playSE(17);
							// The launch pushes away from the block at 39.5 px per call for 16
							// calls: up after a landing, down after a ceiling hit, otherwise
							// sideways away from it.
							if(landingFlag) unit.absMovePower.y = -39.5f;
							else if(ceilingFlag) unit.absMovePower.y = 39.5f;
							else if(centerX > unitCenterX) unit.absMovePower.x = -39.5f;
							else if(centerX < unitCenterX) unit.absMovePower.x = 39.5f;
							// 追加移動数設定
							unit.absMoveCount = 16;
						}
						// ---------------
						else if(block.kind == 17) {
							// コンベア--------------
							if(landingFlag && unit.absMovePower.x == 0) {
								// Conveyor push starts only when no sideways push is active, so
								// pushes never stack; directions 0-2 push toward smaller x, 3-5
								// toward larger x, 10 px for 4 calls, and other directions get
								// none.
								int dir = unit.direction;
								if (dir == 0
										|| dir == 1
										|| dir == 2) {
									unit.absMovePower.x = -10f;
									unit.absMoveCount = 4;
								} else if (dir == 3
										|| dir == 4
										|| dir == 5) {
									unit.absMovePower.x = 10f;
									unit.absMoveCount = 4;
								}
							}
						}
					}
					
					
				}
				
				// One cooldown per block covers all its effects: while positive it only counts
				// down and nothing fires, and any effect that fires resets it to 30 calls.
				if(block.objHitCount > 0) {
					block.objHitCount--;
				}
				else {
					if(dmgFlag) {
						block.objHitCount = 15 * 2;
						// getObjDamage turns the block's rate into an amount, stored in the unit's
						// dmgFlag.
						int dmg = mView.damage.getObjDamage(unit, dmgRate);
						unit.dmgFlag = dmg;
					}
					if(moveUpFlag) {
						block.objHitCount = 15 * 2;
						// The speed change lasts 120 calls, counted down in hitUnit.
						unit.moveSpdCount = 60 * 2;
						unit.moveSpdUp = true;
						mActivity.playSE(4);
					}
					if(moveDownFlag) {
						block.objHitCount = 15 * 2;
						unit.moveSpdCount = 60 * 2;
						unit.moveSpdDown = true;
						mActivity.playSE(5);
					}
					if(blockHitFlag) {
						block.objHitCount = 15 * 2;
						// 割れる岩は上に乗った場合のみ
						if(block.kind == 16) {
							// unit.landingFlag comes from hitGround or any landing found so far in
							// this loop, so a rock counts a hit only while the unit stands.
							if(unit.landingFlag) {
								setBlockHit(unit.idx, block.idx);
								unit.blockFlag = block.idx;
							}
						}
						else {
							setBlockHit(unit.idx, block.idx);
							unit.blockFlag = block.idx;
						}
					}
					
					if(warpFlag) {
						// A new warp starts only after the previous countdown ends; the unit is
						// snapped onto the entry block now, and hitUnit moves it to the linked
						// block at count 55.
						if(unit.warpCount <= 0) {
							unit.warpCount = 60;
							DataUnit sendWarp = blockData.get(block.sendWarpIdx);
							unit.movePos.set(block.pos.x, block.pos.y);
							unit.warpPos.set(sendWarp.pos.x, sendWarp.pos.y);
							mActivity.playSE(16);
						}
					}
					
					// 火炎床ダメージ判定
					if(block.kind == 18 && block.isFire2Dmg(unit)) {
						block.objHitCount = 15 * 2;
						
						// Fire damage rate depends on userId: 0.08 for values of 0 or less, else
						// 0.23.
						if(unit.userId <= 0) {
							dmgRate = 0.08f;
						}
						else dmgRate = 0.23f;
						
						int dmg = mView.damage.getObjDamage(unit, dmgRate);
						unit.dmgFlag = dmg;
					}
				}
				// A broken rock falls 15 px per call whether touched or not and is deleted once
				// its top passes the y-800 base line.
				if(block.kind == 16) {
					if(block.breakCount <= 0) {
						// 崩す岩------------------
						block.pos.y += 15f;
						if(block.pos.y > 800f) block.delFlag = true;
					}
				}
			}
		}
		
	}

	// ブロックヒット
	public void setBlockHit(int unitIdx, int blockIdx) {

		// blockIdx indexes blockData and unitIdx indexes mView.unitData; the block's kind picks
		// the effect.
		DataUnit block = blockData.get(blockIdx);
		DataUnit unit = mView.unitData[unitIdx];
		
		int kind = block.kind;
		if(kind >= 9 && kind <= 13) {
			// 攻撃系パネル----------
			setPannelAtk(unitIdx, block);
		}
		else if(kind == 2) {
			// 樽--------------
			block.breakCount--;
			// A barrel starts with breakCount 4: three calls show effect 0, and the fourth shows
			// effect 1, deletes it and starts the 10-call countdown to a pit.
			if(block.breakCount <= 0) {
				// 壊し
				mView.effect.setEffect(1, block);
				block.delFlag = true;
				block.changeCount = 10;
			}
			else mView.effect.setEffect(0, block);
		}
		else if(kind == 6) {
			// 穴-------------------
			mActivity.playSE(6);
			// The pit costs 30% of maxHp, truncated (maxHp 250 gives 75), and disappears after one
			// use.
			unit.dmgFlag = (int)(unit.maxHp * 0.3);
			block.delFlag = true;
		}
		else if(kind == 8) {
			// 黄金-------------------
			mActivity.playSE(11);
			mView.damage.setAtkUp(unit);
			// atk rises by 30%, truncated (100 becomes 130); the statue is removed so it applies
			// once.
			unit.atk = (int)(unit.atk * 1.3f);
			mView.status.upDateStatusBar();
			block.delFlag = true;
		}
		else if(kind == 16) {
			// 割れる岩---------------
			block.breakCount--;
		}
	}
	
	// 攻撃パネル攻撃当たり判定
	private void setPannelAtk(int unitIdx, DataUnit block) {
		
		// The target is the other unit: unit 0's panel aims at unit 1, any other unitIdx aims at
		// unit 0.
		int targetIdx = 0;
		if(unitIdx == 0) targetIdx = 1;
		
		DataUnit target = mView.unitData[targetIdx];
		
		mView.effect.setPannelEffect(block);
		
		// The panel effect always shows, but damage is worked out only when unitIdx is 1 or the
		// view is a CPU battle.
		if(unitIdx != 1 && !mView.cpuBattle) return;
		
		boolean dmgFlag = false;
		int dmg = 0;
		int effKind = -1;
		// atkRect is tested first, then atkRect2, then the rotating-laser diagonals; the first
		// match sets effect and rate, with the planet (kind 9) using effect 1 and rate 0.18 and
		// the others 15 and 0.21.
		if(RectF.intersects(block.atkRect, target.getDamageRect())) {
			// レーザーなど--------------------
			dmgFlag = true;
			if(block.kind == 9) {
				// 惑星攻撃
				effKind = 1;
				dmg = mView.damage.getObjDamage(target, 0.18f);
			}
			else {
				effKind = 15;
				dmg = mView.damage.getObjDamage(target, 0.21f);
			}
		}
		else if(RectF.intersects(block.atkRect2, target.getDamageRect())) {
			// レーザーなど--------------------
			dmgFlag = true;
			effKind = 15;
			dmg = mView.damage.getObjDamage(target, 0.21f);
		}
		else if(block.kind == 13) {
			// 回転レーザー---------------
			RectF bRect = target.getDamageRect();
			float bLeft = bRect.left;
			float bTop = bRect.top;
			float bBottom = bRect.bottom;
			float pLeft = block.atkRect.left;
			float pTop = block.atkRect.top;
			float pBottom = block.atkRect.bottom;
			// pMove is the target's horizontal offset from the panel core; shifting the core's
			// band up and down by it traces two 45-degree diagonals, e.g. core 410-470 and target
			// 200 px away give bands 210-270 and 610-670.
			float pMove = bLeft - pLeft;
			float atkTop = pTop - pMove;
			float atkBottom = pBottom - pMove;
			
			if(bTop <= atkBottom && bBottom >= atkTop) dmgFlag = true;
			else {
				atkTop = pTop + pMove;
				atkBottom = pBottom + pMove;
				if(bTop <= atkBottom && bBottom >= atkTop) dmgFlag = true;
			}
			
			if(dmgFlag) {
				effKind = 15;
				dmg = mView.damage.getObjDamage(target, 0.21f);
			}
		}
		// Target fields change only on a hit, so a miss leaves earlier values in place.
		if(dmgFlag) {
			target.effKind = effKind;
			target.dmgFlag = dmg;
		}
		
	}
	
	// 当たり判定使わず直接指定
	public void revivePos(DataUnit unit) {
		
		// Acts only once hitUnit has held the unit at the 720 fall line; columns are tried
		// alternately left then right at growing distance, skipping the unit's own column, e.g.
		// from pos.x 1000 (column 12) it tries 11, 13, 10, 14.
		if(unit.movePos.y >= 720f) {

			// Pending spring or conveyor push is dropped so the revived unit does not fly off.
			unit.absMovePower.set(0, 0);
			int baseBlockIdx = (int) ((unit.pos.x / 80f));
			int idxPlus = 0;
			float baseY = 800f;
			int blockIdx;
			boolean conFlag = false;
			// Ends only on a non-empty column; after createStage, columns 0-2 and 27-29 always
			// have height 3, so one is found.
			while(true) {
				if(!conFlag) {
					conFlag = true;
					idxPlus++;
					blockIdx = baseBlockIdx - idxPlus;
				}
				else {
					conFlag = false;
					blockIdx = baseBlockIdx + idxPlus;
				}
				if(blockIdx >= 0 && blockIdx < 30) {
					int height = stageInfo[blockIdx][0];
					if(0 < height) {
						float x = blockIdx * 80;
						float y = baseY - ((height + 1) * 80);
						// Height 2 gives standing y 800 - 3*80 = 560.
						unit.pos.set(x, y);
						unit.movePos.set(x, y);
						break;
					}
				}
			}
		}
		
	}
	
	
	// ------------------------------------------------------------------------------------------------
	// ステージ作成
	// ------------------------------------------------------------------------------------------------

	private static final int FALL_BLOCK_MAX_NUM = 4;	// 落とし穴連続数上限
	public void createStage() {
		
		// ユニット開始位置
		unitStartPos = mRan.nextInt(2);
		int blockHeight;
		int fallBlockNum = 0;
		int maxFallBlock = FALL_BLOCK_MAX_NUM;
		if(mView.cpuBattle) {
			// Runs of consecutive pit columns are capped at 4, or 1 in a CPU battle.
			maxFallBlock = 1;
		}
		
		// ワープ--------------
		int rightWarpIdx = -1;
		int warp = 0;	// ワープブロック個数
		
		for(int i=0; i<30; i++) {

			// ワープ設定------------------
			if(i == 15 && warp == 1) rightWarpIdx = 15 + mRan.nextInt(15);
			
			int blockKind = 0;
			
			// Edge columns are fixed at height 3 with no object, matching the start positions in
			// setStage.
			if(0 == i || 1 == i || 2 == i || 27 == i
					|| 28 == i || 29 == i) {
				// 両端-----------
				blockHeight = 3;
			}
			else {
				// 直前の高さ取得
				int beforeBlockHeight = 0;
				// Uses the nearest earlier non-pit column; the edge columns guarantee one exists.
				for(int j=i-1; 0 <= j; j--) {
					beforeBlockHeight = stageInfo[j][0];
					if(0 < beforeBlockHeight) break;
				}
				
				// Same height (1 in 3) only right after a non-pit column; else a pit (1 in 2) if
				// the run cap allows; else the last height changed by -3 to 3.
				if (0 == fallBlockNum && 0 == mRan.nextInt(3)) {
					// 同じ高さ-----------
					blockHeight = beforeBlockHeight;
				}
				else if (fallBlockNum < maxFallBlock && 0 == mRan.nextInt(2)) {
					// 穴あき
					blockHeight = 0;
				}
				else {
					// 通常-------------
					int plusHeight = mRan.nextInt(4);
					if (0 == mRan.nextInt(2)) {
						plusHeight = -plusHeight;
					}
					blockHeight = beforeBlockHeight + plusHeight;
					// 穴限界でブロックからの補填---------------
					if (blockHeight <= 0) {
						// A result of 0 or less becomes a pit, or height 2 once the pit run is at
						// its cap; 7 or more is lowered by 0-2 at least once until it is 7 or
						// less.
						if (fallBlockNum < maxFallBlock) {
							blockHeight = 0;
						} 
						else {
							blockHeight = 2;
						}
					}
					// ブロック限界--------------
					else if (blockHeight >= 7) {
						// 7以下になるまで下げる
						do {
							blockHeight -= mRan.nextInt(3);
						} while (blockHeight > 7);
					}
				}

				// --------------
				if(0 == mRan.nextInt(2)) {
					if(0 == blockHeight) {
						// 地面から---------------
						int ran = mRan.nextInt(8);
						if(0 == ran) blockKind = 5;
						else if(1 == ran) blockKind = 14;
						else if(2 == ran) blockKind = 15;
						else if(3 == ran) blockKind = 1;
						else if(4 == ran) blockKind = 17;
						else if(5 == ran) blockKind = 18;
						else if(6 == ran) blockKind = 17;
						else blockKind = 16;
					}
					else {
						// 空中-----------------
						int ran = mRan.nextInt(4);
						// In the air, 1 in 4 picks among 18, 17 and 15; otherwise kinds 1-18, or
						// 1-19 with an extra 1-in-5 warp roll while no warp exists before column
						// 15, so that half holds one warp at most.
						if(ran == 0) {
							ran = mRan.nextInt(3);
							if(ran == 0) blockKind = 18;
							else if(ran == 1) blockKind = 17;
							else blockKind = 15;
						}
						else {
							if(i < 15 && warp == 0) {
								// ワープ設置
								blockKind = 1 + mRan.nextInt(19);
								if(mRan.nextInt(5) == 0) {
									blockKind = 19;
								}
								if(blockKind == 19) {
									// ワープ個数
									warp++;
								}
							}
							else blockKind = 1 + mRan.nextInt(18);
						}
					}
					
					// 個数-------------------
					int cmpValNum = 0;
					// The hundreds digit is the placement pattern setStage decodes: 0-9 for kinds
					// 1, 5, 15 and 7, springs skip 6 and 7, most other kinds use 0-3; kind 14 with
					// pattern 5 is stored as 514.
					if(blockKind == 1 || blockKind == 5 || blockKind == 15 || blockKind == 7) {
						cmpValNum = mRan.nextInt(10);
					}
					else if(blockKind == 14) {
						// バネ
						cmpValNum = mRan.nextInt(10);
						while(cmpValNum == 6 || cmpValNum == 7) {
							cmpValNum = mRan.nextInt(10);
						}
					}
					else if(blockKind == 16) {
						// 割れる岩------------
						while(cmpValNum == 4 || cmpValNum == 5) {
							cmpValNum = mRan.nextInt(10);
						}
					}
					else {
						cmpValNum = mRan.nextInt(4);
					}
					blockKind += (cmpValNum * 100);
				}
			}
			
			// 落とし穴を連続に作らないように
			if(blockHeight == 0) {
				// Counts the current run of pits, reset by any raised column.
				fallBlockNum++;
			}
			else {
				// 0でなければ落とし穴フラグリセット
				fallBlockNum = 0;
			}

			// ワープブロック設置
			if(i == rightWarpIdx) {
				// The partner warp replaces any object chosen above; a pit is raised to 1 or 2 so
				// the warp has ground, and the pattern is 0-3.
				if(blockHeight == 0) blockHeight = 1 + mRan.nextInt(2);
				// 百の位を種類へ
				int cmpValNum = mRan.nextInt(4);
				blockKind = 19 + cmpValNum * 100;
			}

			stageInfo[i][0] = blockHeight;
			stageInfo[i][1] = blockKind;
		}
		
	}

	// ステージ配置
	public void setStage() {
		
		DataUnit host, gest;
		// hostFlag chooses which unitData entry is host; unitStartPos then puts host or guest on
		// the left.
		if(mView.hostFlag) {
			host = mView.unitData[0];
			gest = mView.unitData[1];
		} else {
			host = mView.unitData[1];
			gest = mView.unitData[0];
		};
		

		DataUnit leftUnit;
		DataUnit rightUnit;
		if(unitStartPos == 0) {
			leftUnit = host;
			rightUnit = gest;
		}
		else {
			leftUnit = gest;
			rightUnit = host;
		}

		// ユニット初期位置
		leftUnit.pos.set(80f, 480f);
		leftUnit.direction = 3;
		rightUnit.pos.set(2240f, 480f);
		rightUnit.direction = 0;
		
		// ブロック配置
		int wIdx = 0;
		int[] warpIdx = new int[2];
		for(int i=0; i<30; i++) {
			int blockKind = stageInfo[i][1];
			if(blockKind != 0) {
				float baseY = 800f;
				int blockHeight = stageInfo[i][0];
				float x = i * 80;

				int cmpValNum = 0;	// 種類と配置パターンを分離
				// Decoding 514 gives pattern 5 and kind 14.
				if(blockKind >= 100) {
					// 配置パターン取得
					cmpValNum = (blockKind/100);
					// ブロック種類
					blockKind = blockKind % 100;
				}
				float y;
				// Pattern 0 leaves one free cell above the column: with height 3 the top is 560,
				// the block spans 400-480 and a unit fits in 480-560. Patterns 1-3 raise it up to
				// three more cells, 4-5 stack a second block, and 6, 7 and higher add blocks at
				// 160 or 320 px steps.
				if(cmpValNum == 0) {
					y = baseY - ((blockHeight + 2) * 80);
					createBlock(blockKind, x, y);
				}
				else if(cmpValNum == 1) {
					y = baseY - ((blockHeight + 3) * 80);
					createBlock(blockKind, x, y);
				}
				else if(cmpValNum == 2) {
					y = baseY - ((blockHeight + 4) * 80);
					createBlock(blockKind, x, y);
				}
				else if(cmpValNum == 3) {
					y = baseY - ((blockHeight + 5) * 80);
					createBlock(blockKind, x, y);
				}
				else if(cmpValNum == 4) {
					y = baseY - ((blockHeight + 2) * 80);
					createBlock(blockKind, x, y);
					createBlock(blockKind, x, y - 80f);
				}
				else if(cmpValNum == 5) {
					y = baseY - ((blockHeight + 3) * 80);
					createBlock(blockKind, x, y);
					createBlock(blockKind, x, y - 80f);
				}
				else if(cmpValNum == 6) {
					y = baseY - ((blockHeight + 2) * 80);
					createBlock(blockKind, x, y);
					createBlock(blockKind, x, y - 160f);
				}
				else if(cmpValNum == 7) {
					y = baseY - ((blockHeight + 2) * 80);
					createBlock(blockKind, x, y);
					createBlock(blockKind, x, y - 160f);
					createBlock(blockKind, x, y - 320f);
				}
				else {
					y = baseY - ((blockHeight + 2) * 80);
					createBlock(blockKind, x, y);
					createBlock(blockKind, x, y - 320f);
				}
				
				if(blockKind == 19) {
					// ワープ順序設定
					warpIdx[wIdx] = blockData.size() - 1;
					wIdx++;
				}
				
			}
		}
		
		// Each warp's sendWarpIdx names the other, which hitBlock reads to find the exit.
		DataUnit warpLeft = blockData.get(warpIdx[0]);
		DataUnit warpRight = blockData.get(warpIdx[1]);
		warpLeft.sendWarpIdx = warpRight.idx;
		warpRight.sendWarpIdx = warpLeft.idx;
		
	}

	// データ作成
	private void createBlock(int blockKind, float x, float y) {
		
		// idx is read before the add, so it equals the block's position in blockData.
		DataUnit block = new DataUnit();
		block.idx = blockData.size();
		block.kind = blockKind;
		block.pos.set(x, y);
		block.width = 80;
		block.height = 80;
		// The frame array holds the same Bitmap objects as mBlockImgList, so recycling them in
		// release affects every block.
		List<Bitmap> imgList = mBlockImgList.get(blockKind);
		block.blockImg = new Bitmap[imgList.size()];
		for(int j=0; j<imgList.size(); j++) {
			block.blockImg[j] = imgList.get(j);
		}
		block.maxAnimeNum = imgList.size();

		// 個別設定---------------------
		int margin = 10;
		int SIZE = 80;
		// Laser reach is 1020 px past each side of the cell, over 12 cells either way; the 10 px
		// margin narrows the beam.
		int TOP = (int) (block.pos.y - 1020f);
		int BOTTOM = (int) (block.pos.y + SIZE + 1020f);
		int LEFT = (int) (block.pos.x - 1020f);
		int RIGHT = (int) (block.pos.x + SIZE + 1020f);

		if(blockKind == 2) block.breakCount = 4;
		else if(blockKind == 9) {
			// 惑星
			float left, top;
			// A 5x5-cell square centred on the block, from 160 px left/up to 240 px right/down of
			// its corner.
			left = block.pos.x - SIZE * 2;
			top = block.pos.y - SIZE * 2;
			block.atkRect.left = left;
			block.atkRect.top = top;
			block.atkRect.right = left + SIZE * 5;
			block.atkRect.bottom = top + SIZE * 5;
		}
		else if(blockKind == 10) {
			// ↑レーザー
			block.atkRect.left = block.pos.x + margin;
			block.atkRect.top = TOP;
			block.atkRect.right = block.pos.x + SIZE - margin;
			block.atkRect.bottom = BOTTOM;
		}
		else if(blockKind == 11) {
			// →レーザー
			block.atkRect.left = LEFT;
			block.atkRect.top = block.pos.y + margin;
			block.atkRect.right = RIGHT;
			block.atkRect.bottom = block.pos.y + SIZE -margin;
		}
		else if(blockKind == 12) {
			// レールガン
			block.atkRect.left = block.pos.x + margin;
			block.atkRect.top = TOP;
			block.atkRect.right = block.pos.x + SIZE -margin;
			block.atkRect.bottom = BOTTOM;
			block.atkRect2.left = LEFT;
			block.atkRect2.top = block.pos.y + margin;
			block.atkRect2.right = RIGHT;
			block.atkRect2.bottom = block.pos.y + SIZE -margin;
		}
		else if(blockKind == 13) {
			// 回転レーザー
			block.atkRect.left = block.pos.x + margin;
			// The rotating laser's core is the cell inset by 10 px; setPannelAtk derives its
			// diagonals from it.
			block.atkRect.top = block.pos.y + margin;
			block.atkRect.right = block.pos.x + SIZE -margin;
			block.atkRect.bottom = block.pos.y + SIZE -margin;
		}
		else if(blockKind == 16) {
			block.breakCount = 3;
			block.blockPaint = mAlphaPaint;
		}
		else if(blockKind == 18) {
			// 火炎床--------------
			List<PointF> firePos = new ArrayList<PointF>();
			// The fire floor gets three new points at (0,0) and the shared 60x60 fire image.
			for(int i=0; i<3; i++) {
				PointF pos = new PointF();
				firePos.add(pos);
			}
			block.firePos = firePos;
			block.fire2Img = mFire2Img;
		}
		
		blockData.add(block);
		
	}

	// 壊れた樽
	private void changeBarrel(DataUnit barrel) {
		
		// Reuses the deleted barrel object as a pit with the same idx and position, swapping in
		// pit frames and clearing delFlag so it is drawn and collided again.
		barrel.kind = 6;
		List<Bitmap> imgList = mBlockImgList.get(6);
		barrel.blockImg = new Bitmap[imgList.size()];
		for(int j=0; j<imgList.size(); j++) barrel.blockImg[j] = imgList.get(j);
		barrel.maxAnimeNum = imgList.size();
		barrel.delFlag = false;
	}

	// --------------------------------------------------------------------------------------
	// イニシャライズ
	// --------------------------------------------------------------------------------------
	private void initData() {

		Resources res = mView.resources;
		
		// ブロック基本
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.block);
		// Column cell image is scaled to 80x80 and the decoded source recycled.
		mBlockImg = Bitmap.createScaledBitmap(bmp, 80, 80, true);
		bmp.recycle();
		
		// ブロック各
		int width = 80;
		int height = 80;
		List<Bitmap> imgList = new ArrayList<Bitmap>();
		// List index equals block kind, so these adds must stay in kind order.
		mBlockImgList.add(imgList);								// 0: 無し
		mBlockImgList.add(getObjImgResId("block", width, height, 1));		// 1: block
		mBlockImgList.add(getObjImgResId("obj2", width, height, 1));			// 2: 樽
		mBlockImgList.add(getObjImgResId("obj3", width, height, 1));			// 3: ジャンプ速度↓
		mBlockImgList.add(getObjImgResId("obj4", width, height, 1));			// 4: ジャンプ速度↑
		mBlockImgList.add(getObjImgResId("obj5", width, height, 1));			// 5: 毒
		mBlockImgList.add(getObjImgResId("obj6_", width, height, 6));			// 6: 穴
		mBlockImgList.add(getObjImgResId("obj7_", width, height, 3));			// 7: 針
		mBlockImgList.add(getObjImgResId("obj8_", width, height, 9));			// 8: 黄金像
		mBlockImgList.add(getObjImgResId("obj9", width, height, 1));			// 9: 惑星
		mBlockImgList.add(getObjImgResId("obj10", width, height, 1));			// 10: 縦レーザー
		mBlockImgList.add(getObjImgResId("obj11", width, height, 1));			// 11: 横レーザー
		mBlockImgList.add(getObjImgResId("obj12", width, height, 1));			// 12: レールガン
		mBlockImgList.add(getObjImgResId("obj13", width, height, 1));			// 13: 回転レーザー
		mBlockImgList.add(getObjImgResId("obj15_", width, height, 3));			// 14: バネ
		mBlockImgList.add(getObjImgResId("obj16", width, height, 1));			// 15: 樹
		mBlockImgList.add(getObjImgResId("block", width, height, 1));			// 16: 壊せる岩
		mBlockImgList.add(getObjImgResId("obj17", width, height, 1));			// 17: コンベア
		mBlockImgList.add(getObjImgResId("obj16", width, height, 1));			// 18: 火炎床
		mBlockImgList.add(getObjImgResId("obj14_", width, height, 4));			// 19: ワープ

		// 160 of 255 makes breakable rocks partly see-through.
		mAlphaPaint.setAlpha(160);
		
		bmp = BitmapFactory.decodeResource(res, R.drawable.obj7_0);
		mFire2Img = Bitmap.createScaledBitmap(bmp, 60, 60, true);
		bmp.recycle();
		
	}
	
	// Resouce ID取得
	private List<Bitmap> getObjImgResId(String imgName, int width, int height, int maxEffect) {
		
		BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		List<Bitmap> arrImgList = new ArrayList<Bitmap>();
		
		// Single-frame images are looked up by bare name, multi-frame ones by name plus frame
		// number, e.g. "obj6_" with 6 frames loads obj6_0 to obj6_5 via getIdentifier.
		for(int i=0; i<maxEffect; i++) {
			int imgId = 0;
			if(maxEffect == 1) imgId = res.getIdentifier(imgName, "drawable", activity.getPackageName());
			else imgId = res.getIdentifier(imgName + i, "drawable", activity.getPackageName());

			Bitmap bmp = BitmapFactory.decodeResource(res, imgId);
			// 幅が指定サイズと違う場合はリサイズ---
			if(bmp.getWidth() != width || bmp.getHeight() != height) {
				arrImgList.add(Bitmap.createScaledBitmap(bmp, width, height, true));
				bmp.recycle();
			}
			else arrImgList.add(bmp);
		}

		return arrImgList;
	}
	
	// 片づけ--------------------------------------------------------------------------------------
	public void release() {

		// Recycles the per-kind frames that blocks in blockData still reference, so it belongs
		// after the last draw.
		for(List<Bitmap> imgList : mBlockImgList) {
			for(Bitmap img : imgList) {
				if(img != null) img.recycle();
			}
		}
	}
	
}
