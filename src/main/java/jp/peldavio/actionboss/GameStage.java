/*
 * Builds and runs a 40-column battle stage: random terrain and object generation, block placement,
 * per-frame unit movement with terrain and block collision, block reactions to attacks, and
 * drawing. The expected order is construction, which loads all block bitmaps into per-kind lists,
 * then createStage to fill stageInfo, then setStage to place units and turn stageInfo into
 * blockData. After that, each frame runs hitUnit for each unit and draw, and setBlockHit runs when
 * an attack reaches a block. stageInfo and blockData are the shared state read by every collision
 * and drawing step, and a block's idx is its position in blockData, which the stacking, warp and
 * attack lookups rely on. Columns are 80 px wide with the ground line at y 800, and release
 * recycles the loaded block images.
 */
package jp.peldavio.actionboss;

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

/**
 * World coordinates: column i spans x i*80 to i*80+80, unit positions are the top-left corners of
 * 80 px boxes, and x is clamped to -20..3140 inside the 3200 px wide stage.
 */
public class GameStage {
	// このクラスで扱うインスタンス
	private Bitmap mBlockImg;
	/**
	 * One image list per block kind, indexed by the kind number with entry 0 left empty;
	 * createBlock and changeBarrel copy these references into each block.
	 */
	private List<List<Bitmap>> mBlockImgList = new ArrayList<List<Bitmap>>();
	private Paint mAlphaPaint;
	private BattleView mView;
	private BattleActivity mActivity;
	// このクラスで扱う変数群
	int unitStartPos; //ユニットのスタートポジションの取得
	// ステージデータ
	int[][] stageInfo = new int[40][2]; //ステージの地形
	/**
	 * Placed blocks; each block's idx equals its index here because createBlock sets idx to the
	 * list size before appending, and stacked blocks are appended bottom first.
	 */
	List<DataUnit> blockData = new ArrayList<DataUnit>();
	private Random mRan = new Random();
	private Bitmap mFire2Img;
	// コンストラクタ
	public GameStage(BattleView view){
		mView = view;
		mActivity = view.activity;
		// initData needs mView set first, since it reads the view's resources and activity.
		initData();
	}
	
	//--------------------------------------------------------------------------------
	// 以下、Draw系処理
	//--------------------------------------------------------------------------------
	public void draw(float scrX, float scrY, Canvas canvas){
		// 地形ブロックを描画
		float posY = 800 - scrY;
		// Column i draws h terrain tiles stacked upward from the ground line, so the top tile's
		// upper edge is at 800 - h*80 before scrolling; h 0 draws nothing, leaving a pit.
		for(int i = 0; i < 40; i++){
			int h = stageInfo[i][0];
			float posX = i * 80 - scrX;
			for(int j = 0; j < h; j++)
				canvas.drawBitmap(mBlockImg, posX, posY - ((j+1) * 80), null);
		}
		// ブロックイメージを描画
		for(DataUnit data : blockData){
			// 削除されたブロックは表示しない
			if(data.delFlag) continue;
			// アニメーションを更新
			if(mView.animeChangeFlag){
				// Frames advance only when the view raises its flag and wrap to 0, e.g. with 3
				// frames animeNum goes 0,1,2,0; deleted blocks are skipped above and keep their
				// frame.
				int animeNum = data.animeNum;
				if(++animeNum >= data.maxAnimeNum) animeNum = 0;
				data.animeNum = animeNum;
			}
			// 炎系の攻撃エフェクトを更新
			if(data.kind == 18) data.upDateFire2();
			// ブロックを描画
			data.drawBlock(scrX, scrY, canvas);
		}
	}
	//--------------------------------------------------------------------------------
	// 以下、当たり判定
	//--------------------------------------------------------------------------------
	public void hitUnit(DataUnit myUnit){
		// Stopped units keep their position, and none of their counters tick.
		if(myUnit.stopFlag) return;
		// 移動処理
		// ワープ処理
		if(myUnit.warpCount > 0){
			// A warp started in hitBlock sets warpCount to 60; after this decrement the unit jumps
			// to the partner warp when the count reaches 55 and stays frozen while it is 50 or
			// more, i.e. for the first ten calls, then moves normally while the count runs down to
			// 0, which blocks a new warp.
			myUnit.warpCount--;
			if(myUnit.warpCount == 55){
				myUnit.pos.set(myUnit.warpPos.x, myUnit.warpPos.y);
			}
			if(myUnit.warpCount >= 50) return;
		}
		// 移動速度処理
		if(myUnit.moveSpdCount > 0){
			// When the boost or slow timer runs out both speed flags are cleared together, so one
			// timer serves both effects.
			myUnit.moveSpdCount--;
			if(myUnit.moveSpdCount <= 0){
				myUnit.moveSpdUp = false;
				myUnit.moveSpdDown = false;
			}
		}
		// ユニットの次座標を判断
		float posX = myUnit.pos.x;
		float posY = myUnit.pos.y;
		// 移動方向の反映
		posX += myUnit.movePower.x;
		posY += myUnit.movePower.y;
		// 強制移動処理
		if(myUnit.absMoveCount > 0){
			// Forced pushes from spiked wheels and kind 17 blocks are added on top of the unit's
			// own movement, and the push vector is zeroed once its count ends.
			myUnit.absMoveCount--;
			posX += myUnit.absMovePower.x;
			posY += myUnit.absMovePower.y;
			if(myUnit.absMoveCount <= 0) myUnit.absMovePower.set(0, 0);
		}
		// Clamp the candidate x to the stage width before collision adjusts it.
		if(posX < -20){
			posX = -20;
		}else if(posX > 3140){
			posX = 3140;
		}
		// 落下処理
		posY += 3/* 速度調整 */ * 5;
		// Gravity of 15 px is added on every call just above; wall and landing results are reset
		// here because hitGround and hitBlock only set them on contact.
		myUnit.wallJumpCheck = 0;
		myUnit.landingFlag = false;
		myUnit.movePos.set(posX, posY);
		// ブロック当たり判定：対象となるブロック列を調べる
		int startLine = (int)(myUnit.pos.x / 80);
		if(startLine >= 0) hitGround(startLine, myUnit);
		if(startLine + 1 < 40) hitGround(startLine + 1, myUnit);
		hitBlock(myUnit);
		// wallJump keeps 1 (wall to the right) or 2 (wall to the left) only while airborne; a
		// landed unit gets 0.
		if(!myUnit.landingFlag)
			myUnit.wallJump = myUnit.wallJumpCheck;
		else
			myUnit.wallJump = 0;
		// 場外判定
		if(myUnit.movePos.x < -20){
			myUnit.movePos.x = -20;
		}else if(myUnit.movePos.x > 3140){
			myUnit.movePos.x = 3140;
		}
		// A height 0 column has a ground line of 720 in hitGround, so landing in a pit ends here:
		// y is pinned at 720 and, unless the unit is already dead, a fixed damage value is written
		// to slot 4, the object damage slot.
		if(myUnit.movePos.y >= 720){
			myUnit.movePos.y = 720;
			if(!myUnit.deathFlag) myUnit.dmgFlag[4] = 9999993;
		}
		// ジャンプが必要か否かをチェック
		if(myUnit.pos.y != myUnit.movePos.y
				&& myUnit.jumpFlag == 0)
			myUnit.jumpFlag = 1;
		// A vertical change with jumpFlag 0 has just marked the unit airborne, so walking off a
		// ledge counts as a jump; the corrected position is committed last.
		myUnit.pos.set(myUnit.movePos.x, myUnit.movePos.y);
	}
	// 地面との当たり判定
	private void hitGround(int startLine, DataUnit unit){
		// Ground for a column of height h is held as the y a unit's top-left must have to stand on
		// it, 800 - (h+1)*80; e.g. h 3 gives 480, so the 80 px unit's bottom meets the tile top at
		// 560, and h 0 gives 720, the pit line checked in hitUnit.
		float width = 80;
		float margin = 40;
		float unitCenterX = unit.pos.x + margin;
		float unitPosTop = unit.pos.y;
		float unitMovePosX = unit.movePos.x;
		float unitMovePosBottom = unit.movePos.y;
		float posY = 800;
		int h = stageInfo[startLine][0];
		float left = startLine * width;
		float top = posY - (h+1) * width;
		float centerX = left + margin;
		// Units whose current top is at or above the standing line can land; otherwise the column
		// acts as a wall. Overlap means the unit's next left edge is within 60 px of the column's
		// left edge.
		if(unitPosTop <= top){
			// 空中にいる場合
			if(Math.abs(left - unitMovePosX) < 60
					&& top < unitMovePosBottom){
				unit.movePos.y = top;
				unit.jumpFlag = 0;
				unit.landingFlag = true;
			}
		}else{
			// 降り立っている場合は壁判定のみ取る（ユニットのセンターのX座標で判定）
			if(Math.abs(left - unitMovePosX) < 60){
				// The unit is pushed 60 px away from the column toward the side its centre is on,
				// recording which side the wall is on; equal centres cause no push.
				if(centerX > unitCenterX){
					unit.movePos.x = left - 60;
					unit.wallJumpCheck = 1;
				}else if(centerX < unitCenterX){
					unit.movePos.x = left + 60;
					unit.wallJumpCheck = 2;
				}
			}
		}
	}
	// ブロックとの当たり判定
	private void hitBlock(DataUnit unit){
		// Vertical tests use a 5 px margin at the unit's top so ceilings stop it slightly inside
		// the block; bottoms use the unit's height, while landing below assumes an 80 px unit.
		float margin = 5;
		float unitCenterX = unit.pos.x + 40;
		float unitPosTop = unit.pos.y + margin;
		float unitMovePosTop = unit.movePos.y + margin;
		float unitPosBottom = unit.pos.y + unit.height;
		float unitMovePosBottom = unit.movePos.y + unit.height;
		RectF unitRect = unit.getUnitMoveRect();
		for(DataUnit data : blockData){
			// 削除されたブロックは判定しない
			if(data.delFlag){
				// A destroyed barrel counts down once per call of this method and then returns as
				// a bomb barrel in the same slot, keeping its idx and position.
				if(data.kind == 2){
					data.changeCount--;
					if(data.changeCount <= 0){
						changeBarrel(data);
					}
				}
				continue;
			}
			// Per-block flags are collected during the overlap test and applied further down only
			// if the block's cooldown allows.
			boolean dmgFlag = false;
			boolean blockHitFlag = false;
			float dmgRate = 0f;
			boolean moveUpFlag = false;
			boolean moveDownFlag = false;
			boolean warpFlag = false;
			// Kinds with moveControllFlag false are passed through and only raise effects; kinds
			// not matched here, such as 1, 2, 14, 17 and 18, stay solid.
			if(RectF.intersects(unitRect, data.getBlockRect())){
				boolean moveControllFlag = true;
				boolean landingFlag = false;
				boolean ceilingFlag = false;
				// ダメージ判定が発生するオブジェクトに接触した場合
				int kind = data.kind;
				if(kind == 7){
					// とげとげブロックに接触
					dmgFlag = true;
					dmgRate = 0.08f;
					moveControllFlag = false;
				}else if(kind == 5){
					dmgFlag = true;
					dmgRate = 0.1f;
				}else if(kind == 4){
					// 泉に接触
					moveUpFlag = true;
					moveControllFlag = false;
				}else if(kind == 3){
					// 水溜りに接触
					moveDownFlag = true;
					moveControllFlag = false;
				}else if(kind == 19){
					warpFlag = true;
					moveControllFlag = false;
				}else if(kind == 6 || kind == 8
						|| (kind >= 9 && kind <= 13)){
					// 樽・宝箱・設置パネルに接触
					// パネルは接触があった時点で判定発生
					blockHitFlag = true;
					moveControllFlag = false;
				}else if(kind == 16){
					blockHitFlag = true;
					// A falling panel stays solid until hits have dropped its breakCount to 0.
					if(data.breakCount <= 0){
						// 破壊済みで落下中のパネルはすり抜け、ダメージ判定のみ発生
						moveControllFlag = false;
						dmgFlag = true;
						dmgRate = 0.25f;
					}
				}
				// 当たり判定が発生
				if(moveControllFlag){
					float dataPosTop = data.pos.y;
					float dataPosBottom = data.pos.y + data.height;
					float dataPosX = data.pos.x;
					float dataCenterX = dataPosX + 40;
					// The side that was hit is decided from the unit's current position: fully
					// above means a landing test, fully below a ceiling test, and anything else a
					// side push.
					if(unitPosBottom <= dataPosTop){
						// ユニットが上側から落下してきた場合			
						if(dataPosTop < unitMovePosBottom){
							landingFlag = true;
							// 上に別のブロックが積まれている場合は着地判定を行わない
							int idx = data.idx + 1;
							if(idx >= 0 && idx < blockData.size()){
								DataUnit nextData = blockData.get(idx);
								float nextDataPosBottom = nextData.pos.y + nextData.height;
								if(dataPosX == nextData.pos.x
										&& dataPosTop == nextDataPosBottom) landingFlag = false;
							}
							if(landingFlag){
								// The unit's top is set 80 px above the block top so its bottom
								// rests on it.
								unit.movePos.y = dataPosTop - 80;
								unit.jumpFlag = 0;
								unit.landingFlag = true;
							}
						}
					}else if(unitPosTop >= dataPosBottom){
						// ユニットが下側から浮上してきた場合
						if(dataPosBottom >= unitMovePosTop){
							ceilingFlag = true;
							// 下に別のブロックが接している場合は天井判定を行わない
							int idx = data.idx - 1;
							if(idx >= 0 && idx < blockData.size()){
								DataUnit prevData = blockData.get(idx);
								float prevDataPosTop = prevData.pos.y;
								if(dataPosX == prevData.pos.x
										&& dataPosBottom == prevDataPosTop) ceilingFlag = false;
							}
							if(ceilingFlag){
								unit.movePos.y = dataPosBottom - margin;
							}
						}
					}else{
						// 地面にいる状態で壁との接触をチェック
						if(dataCenterX > unitCenterX){
							// ユニットがブロックの左側にある場合
							unit.movePos.x = dataPosX - 60;
							unit.wallJumpCheck = 1;
						}else if(dataCenterX < unitCenterX){
							// ユニットがブロックの右側にある場合
							unit.movePos.x = dataPosX + 60;
							unit.wallJumpCheck = 2;
						}
					}
					// Only units 0–3 are affected; the wheel throws the unit 39.5 px per call for
					// 16 calls, vertically when touched from above or below and otherwise
					// horizontally away from the side it touched.
					if(kind == 14 && unit.idx < 4){
						mActivity.playSE(17);
						// とげとげホイールにヒット
						// 上下に接触のある場合、上下に転がす
						// 左右に接触の有る場合、左右に蹴り飛ばす
						if(landingFlag){
							unit.absMovePower.y = -79f / 2;
						}else if(ceilingFlag){
							unit.absMovePower.y = 79f / 2;
						}else if(dataCenterX > unitCenterX){
							// ユニットがブロックの左側にある場合
							unit.absMovePower.x = -79f / 2;
						}else if(dataCenterX < unitCenterX){
							// ユニットがブロックの右側にある場合
							unit.absMovePower.x = 79f / 2;
						}
						unit.absMoveCount = 16;
					}else if(kind == 17 && landingFlag
							&& unit.absMovePower.x == 0){
						// A kind 17 block pushes a landed unit 10 px per call for 4 calls, left
						// for directions 0–2 and right for 3–5; other directions and units already
						// pushed sideways are untouched.
						switch(unit.direction){
						case 0:
						case 1:
						case 2:
							unit.absMovePower.x = -10;
							unit.absMoveCount = 4;
							break;
						case 3:
						case 4:
						case 5:
							unit.absMovePower.x = 10;
							unit.absMoveCount = 4;
							break;
						}
					}
				}
			}
			// objHitCount is a 30-count cooldown per block shared by all units: while it runs no
			// unit gets the block's effects, and it counts down only when the view's own unit is
			// checked, not once per unit.
			if(data.objHitCount > 0){
				// 高速連続ヒットの場合、前回のために値をデクリメント
				if(unit.idx == mView.myIdx)
					data.objHitCount--;
			} else {
				// Effects apply only to units 0–3, and object damage from getObjDamage goes into
				// slot 4 of dmgFlag.
				if(unit.idx < 4){
					if(dmgFlag){
						// ダメージ判定発生
						data.objHitCount = 30;
						int dmg = mView.damage.getObjDamage(unit, dmgRate);
						unit.dmgFlag[4] = dmg;
					}
					if(moveUpFlag){
						// 移動速度アップ判定
						data.objHitCount = 30;
						unit.moveSpdCount = 120;
						unit.moveSpdUp = true;
						mActivity.playSE(4);
					}
					if(moveDownFlag){
						// 移動速度ダウン判定
						data.objHitCount = 30;
						unit.moveSpdCount = 120;
						unit.moveSpdDown = true;
						mActivity.playSE(5);
					}
					if(blockHitFlag){
						// ブロック攻撃の判定(フラグ発生のみ)
						data.objHitCount = 30;
						// A falling panel registers as struck only when the unit landed on it in
						// this pass; other struck kinds register on any contact, and blockFlag
						// records the block's idx, the index setBlockHit takes.
						if(data.kind == 16){
							if(unit.landingFlag){
								// ユニットが着地している場合のみ判定あり
								unit.blockFlag = data.idx;
							}
						}else{
							unit.blockFlag = data.idx;
						}
					}
					// Entering a warp starts the 60-count timer in hitUnit, pins the unit on the
					// entry block and stores the partner block's position, which hitUnit applies
					// when the count reaches 55.
					if(warpFlag && unit.warpCount <= 0){
						unit.warpCount = 60;
						DataUnit tmp = blockData.get(data.sendWarpIdx);
						unit.movePos.set(data.pos.x, data.pos.y);
						unit.warpPos.set(tmp.pos.x, tmp.pos.y);
						mActivity.playSE(16);
					}
					// 炎系攻撃判定発生
					if(data.kind == 18 && data.isFire2Dmg(unit)){
						data.objHitCount = 30;
						// The fire damage rate depends on userId: 0.08 for values of 0 or below,
						// 0.18 otherwise.
						if(unit.userId <= 0)
							dmgRate = 0.08f;
						else
							dmgRate = 0.18f;
						int dmg = mView.damage.getObjDamage(unit, dmgRate);
						unit.dmgFlag[4] = dmg;
					}
				}
			}
			// パネル破壊後のオブジェクト移動処理
			if(data.kind == 16 && data.breakCount <= 0){
				// A broken panel falls 15 px per call and is deleted once its top passes y 800.
				data.pos.y += 15;
				if(data.pos.y > 800)
					data.delFlag = true;
			}
		}
	}
	// ブロックへの攻撃ヒット処理
	public void setBlockHit(int userNum, int idx){
		// Struck kinds 9–13 fire their panel area, barrels take four hits, bomb barrels and chests
		// act once and disappear, and falling panels lose one of their three hits.
		DataUnit data = blockData.get(idx);
		DataUnit unit = mView.unitData[userNum];
		int kind = data.kind;
		if(kind >= 9 && kind <= 13){
			// 設置パネルの場合、判定の作成
			setPannelAtk(userNum, data);
		}else if(kind == 2){
			// 樽オブジェクトの場合
			data.breakCount--;
			// On the fourth hit the barrel is removed, and changeCount 10 schedules its return as
			// a bomb barrel in hitBlock.
			if(data.breakCount <= 0){
				// HPが０になった場合、削除
				mView.effect.setEffect(1, data);
				data.delFlag = true;
				data.changeCount = 10;
			}else{
				mView.effect.setEffect(0, data);
			}
		}else if(kind == 6){
			// 爆弾樽の場合
			mActivity.playSE(6);
			// The bomb hurts the unit that struck it for 30% of its max HP, e.g. 1000 max HP gives
			// 300.
			unit.dmgFlag[4] = (int)(unit.maxHp * 0.3);
			data.delFlag = true;
		}else if(kind == 8){
			// 宝箱の場合
			mActivity.playSE(11);
			mView.damage.setAtkUp(unit);
			// Attack grows by 30% per chest, truncated, e.g. 100 becomes 130.
			unit.atk = (int)(unit.atk * 1.3f);
			data.delFlag = true;
		}else if(kind == 16){
			// パネルの場合
			data.breakCount--;
		}
	}
	/*
	 * ＜設置パネルの判定の作成、及び接触判定処理＞
	 * userNum: パネルを設置したユニット
	 * pannel: 設置パネル
	 */
	private void setPannelAtk(int userNum, DataUnit pannel){
		// The panel effect is shown on every device, but damage against units 4 to 6 is only
		// worked out where the view's own index equals the host index.
		mView.effect.setPannelEffect(pannel);
		if(mView.myIdx == mView.hostIdx){
			for(int i = 4; i < 7; i++){
				DataUnit enemy = mView.unitData[i];
				if(enemy.deathFlag) continue;
				chkPannelDmg(userNum, pannel, enemy);
			}
		}
	}
	/*
	 * ＜パネルとのダメージ判定＞
	 * userNum: パネルを設置したユニット
	 * pannel: 設置パネル
	 * target: 判定する対象ユニット
	 */
	private void chkPannelDmg(int userNum, DataUnit pannel, DataUnit target){
		boolean dmgFlag = false;
		int dmg = 0;
		int effKind = -1;
		// Tests run in order and the first match wins: the main area (kind 9 uses rate 0.13 and
		// effect 1, others 0.16 and effect 15), then the second area, then the kind 13 diagonals.
		if(RectF.intersects(pannel.atkRect, target.getDamageRect())){
			dmgFlag = true;
			if(pannel.kind == 9){
				effKind = 1;
				dmg = mView.damage.getObjDamage(target, 0.13f);
			}else{
				effKind = 15;
				dmg = mView.damage.getObjDamage(target, 0.16f);
			}
		}else if(RectF.intersects(pannel.atkRect2, target.getDamageRect())){
			dmgFlag = true;
			effKind = 15;
			dmg = mView.damage.getObjDamage(target, 0.16f);
		}else if(pannel.kind == 13){
			// 斜め方向の設置パネル用の判定
			RectF bRect = target.getDamageRect();
			// For kind 13 the panel's small rect is shifted up and down by the target's horizontal
			// distance from it, giving two 45-degree bands; e.g. panel left 90, top 410 and bottom
			// 470 with target left 290 give bands y 210–270 and 610–670, and any vertical overlap
			// with the target's damage rect is a hit.
			float left = bRect.left;
			float top = bRect.top;
			float bottom = bRect.bottom;
			float pLeft = pannel.atkRect.left;
			float pTop = pannel.atkRect.top;
			float pBottom = pannel.atkRect.bottom;
			float centerX = pTop - (left - pLeft);
			float centerX1 = pBottom - (left - pLeft);
			if((top <= centerX1 && bottom >= centerX)){
				dmgFlag = true;
			}else{
				centerX = pTop + (left - pLeft);
				centerX1 = pBottom + (left - pLeft);
				if((top <= centerX1 && bottom >= centerX))
					dmgFlag = true;
			}
			if(dmgFlag){
				effKind = 15;
				dmg = mView.damage.getObjDamage(target, 0.16f);
			}
		}
		// Panel damage goes into the slot of the unit that set the panel, not slot 4 like object
		// damage.
		if(dmgFlag){
			target.effKind = effKind;
			target.dmgFlag[userNum] = dmg;
		}
	}
	//--------------------------------------------------------------------------------
	// 以下、その他の処理
	//--------------------------------------------------------------------------------
	// 台地があるところに自動復帰する
	public void revivePos(DataUnit unit){
		// This only acts once the unit has reached the pit line at 720.
		float posY = 800;
		if(unit.movePos.y >= 720){
			unit.absMovePower.set(0, 0);
			int startPos = (int)(unit.pos.x / 80);
			int minusCnt = 0;
			boolean chkFlag = false;
			// Columns are searched outward alternately (start-1, start+1, start-2, start+2 and so
			// on), skipping out-of-range ones and never testing the start column; on a stage from
			// createStage the edge and centre columns are never 0 high, so the loop ends.
			while(true){
				int pos;
				if(!chkFlag){
					chkFlag = true;
					pos = startPos - ++minusCnt;
				}else{
					chkFlag = false;
					pos = startPos + minusCnt;
				}
				if(pos < 0 || pos >= 40) continue;
				int h = stageInfo[pos][0];
				if(h > 0){
					// The unit is put at the found column's standing position, e.g. h 2 at column
					// 5 gives (400, 560).
					float tmpX = pos * 80;
					float tmpY = posY - (h+1) * 80;
					unit.pos.set(tmpX, tmpY);
					unit.movePos.set(tmpX, tmpY);
					break;
				}
			}
		}
	}
	// ランダムにマップを生成
	public void createStage(){
		// stageInfo[i][0] receives a column height of 0 to 7 and stageInfo[i][1] a block code kind
		// + type*100, where type selects the vertical layout in setStage and kind 0 means no
		// block.
		unitStartPos = mRan.nextInt(4); // ユニットの初期配置をランダムで選択
		// flatNum counts consecutive 0-high columns and inteNum caps it at 1: after a pit, both
		// the keep-height and pit branches are skipped and a variation at or below 0 becomes 2, so
		// two pits never sit side by side.
		int flatNum = 0;
		int inteNum = 1;
		// warpCount is the column of the right warp, -1 until a left warp exists; wallCnt counts
		// left warps and allows at most one, only in columns below 15.
		int warpCount = -1;
		int wallCnt = 0;
		for(int i = 0; i < 40; i++){
			// 左側にワープがある場合、右側ワープの位置を決定
			if(i == 19 && wallCnt == 1){
				warpCount = mRan.nextInt(16) + 21;
			}
			int height, kind = 0;
			// Columns 0–2 and 37–39 are fixed 3 high and 18–21 fixed 4 high, so every stage has
			// ground at both ends and in the centre; 0, 1, 38 and 39 also carry kind 1 with type
			// 2.
			if(i == 0 || i == 1 || i == 2
					|| i == 37 || i == 38 || i == 39){
				height = 3;
				if(i == 0 || i == 1
						|| i == 38 || i == 39){
					// 端の特殊処理
					kind = 1 + 200;
				}
			}else if(i == 18 || i == 19
					|| i == 20 || i == 21){
				// 中央
				height = 4;
			}else{
				// それ以外の場合、左側にある地形の高さを基準に高さを決める
				height = 0;
				// The base height is that of the nearest non-pit column to the left; fixed column
				// 2 guarantees one exists.
				for(int pre = i - 1; pre >= 0; pre--){
					height = stageInfo[pre][0];
					if(height > 0) break;
				}
				// Three outcomes: keep the base height (1/3, only if the previous column is not a
				// pit), make a pit (1/2 of the rest, only after a non-pit), or add -3..3; e.g.
				// base 5 with +3 gives 8, then 0–2 is subtracted repeatedly until it is 7 or less.
				if(flatNum == 0 && mRan.nextInt(3) == 0){	// 1/3の確率で高さを前段と同じとする
					// 高さはそのまま
				}else if(flatNum < inteNum		// ０段目の連続が上限未満の場合
						&& mRan.nextInt(2) == 0){ 	// 1/2の確率で
					height = 0;				// 0段とする
				}else{
					// 高さのブレを設定
					int variable = mRan.nextInt(4);
					variable = mRan.nextInt(2) == 0 ? - variable : variable;
					height += variable;
					if(height <= 0){
						// ０段目になってしまった場合
						if(flatNum < inteNum){
							height = 0;				// 0段とする
						}else{
							// ０段目が連続している場合
							height = 2;				// 高台にする
						}
					}else if(height >= 7){		// 列の高さが7以上の場合
						// 7以下になるまで高さを下げる
						do{
							height -=  mRan.nextInt(3);
						}while(height > 7);
					}
				}
				// 1/2で
				if(mRan.nextInt(2) == 0){
					if(height == 0){
						// 島の数値を振り分け　攻撃ブロック+地形ブロック
						int ran = mRan.nextInt(12);
						if(ran == 0){
							// 樽
							kind = 2;
						}else if(ran == 1){
							// 水たまり
							kind = 3;
						}else if(ran == 2){
							// 泉
							kind = 4;
						}else if(ran == 3){
							// 爆弾樽
							kind = 6;
						}else if(ran == 4){
							// とげとげ
							kind = 7;
						}else if(ran == 5){
							// 宝箱
							kind = 8;
						}else if(ran == 6){
							// 設置パネル
							kind = 12;
						}else if(ran == 7){
							// 設置パネル
							kind = 13;
						}else if(ran == 8){
							// 移動床
							kind = 17;
						}else if(ran == 9){
							// 仕掛け火
							kind = 18;
						}else{
							// 墜落パネル
							kind = 16;
						}
					}else{ // 台の数値を振り分け　壁ブロック＋地形ブロック
						if(mRan.nextInt(4) == 0){
							// 1 / 4で仕掛け火、配置、とげとげを選択する
							int ran = mRan.nextInt(3);
							if(ran == 0){
								kind = 18;
							}else if(ran == 1){
								kind = 17;
							}else{
								kind = 15;
							}
						}else{
							// 高台ブロック数値を振り分け
							if(i < 15 && wallCnt == 0){
								// ワープを含めて振り分ける
								kind = mRan.nextInt(19) + 1;
								if(mRan.nextInt(5) == 0){
									kind = 19;
								}
								if(kind == 19) wallCnt++;
							}else{
								kind = mRan.nextInt(18) + 1;
							}
						}
					}
					// type sets the vertical layout: blocks over pits float 1–3 rows up; on raised
					// columns kinds 1, 5, 7 and 15 may take any of ten layouts, kind 14 all but 6
					// and 7, and kinds outside these and 16 one of the single-block types 0–3.
					int type = 0;
					if(height == 0){
						int r = mRan.nextInt(3);
						if(r == 0){
							type = 1;
						}else if(r == 1){
							type = 2;
						}else{
							type = 3;
						}
					}else{
						// 種類ごとに配置タイプを決定
						if(kind == 1 || kind == 5
								|| kind == 15 || kind == 7){
							type = mRan.nextInt(10);
						}else if(kind == 14){
							// とげとげ　顔の配置は不可
							type = mRan.nextInt(10);
							while(type == 6 || type == 7){
								type = mRan.nextInt(10);
							}
						}else if(kind == 16){
							// 崩壊の構造物　最大2積み以上は配置不可
							while(type == 4 || type == 5){
								type = mRan.nextInt(10);
							}
						}else{
							type = mRan.nextInt(4);
						}
					}
					// Type is packed into the hundreds, e.g. kind 7 with type 6 is stored as 607.
					kind += type * 100;
				}
			}
			// 平段が続いているかチェックする
			if(height == 0){
				flatNum++;
			}else{
				flatNum = 0;
			}
			// 右側ワープを配置する
			if(i == warpCount){
				// The right warp overrides whatever was generated for its column, raising a pit to
				// 1 or 2 so the warp never sits over a pit, and takes a single-block type 0–3.
				if(height == 0) height = mRan.nextInt(2) + 1;
				int type = mRan.nextInt(4);
				kind = type * 100 + 19;
			}
			// 情報を格納する
			stageInfo[i][0] = height;
			stageInfo[i][1] = kind;
		}
	}
	/**
	 * Places the three enemies at the stage centre and the four players two at each end, then
	 * builds blockData from stageInfo; createStage must have run first.
	 */
	public void setStage(){
		// 敵キャラの配置
		for(int i = 4; i < 7; i++){
			DataUnit unit = mView.unitData[i];
			unit.pos.set(80 * 19.5f, 400);
			unit.direction = 7;
		}
		// 自キャラの配置
		DataUnit unit1 = mView.unitData[0];
		DataUnit unit2 = mView.unitData[1];
		DataUnit unit3 = mView.unitData[2];
		DataUnit unit4 = mView.unitData[3];
		// unitStartPos rotates the four players through two slots at column 1 and two at column
		// 38, at y 160 and 480; the two on the left get direction 3.
		if(unitStartPos == 0){
			unit1.pos.set(80, 80 * 2);
			unit2.pos.set(80, 80 * 6);
			unit3.pos.set(80 * 38, 80 * 2);
			unit4.pos.set(80 * 38, 80 * 6);
			unit1.direction = 3;
			unit2.direction = 3;
		}else if(unitStartPos == 1){
			unit4.pos.set(80, 80 * 2);
			unit1.pos.set(80, 80 * 6);
			unit2.pos.set(80 * 38, 80 * 2);
			unit3.pos.set(80 * 38, 80 * 6);
			unit4.direction = 3;
			unit1.direction = 3;
		}else if(unitStartPos == 2){
			unit3.pos.set(80, 80 * 2);
			unit4.pos.set(80, 80 * 6);
			unit1.pos.set(80 * 38, 80 * 2);
			unit2.pos.set(80 * 38, 80 * 6);
			unit3.direction = 3;
			unit4.direction = 3;
		}else{
			unit2.pos.set(80, 80 * 2);
			unit3.pos.set(80, 80 * 6);
			unit4.pos.set(80 * 38, 80 * 2);
			unit1.pos.set(80 * 38, 80 * 6);
			unit2.direction = 3;
			unit3.direction = 3;
		}
		int wIdx = 0;
		int warp[] = new int[2];
		// ブロックの配置
		for(int i = 0; i < 40; i++){
			int kind = stageInfo[i][1];
			if(kind != 0){
				int h = stageInfo[i][0];
				float posY = 800;
				float posX = i * 80;
				int type = 0;
				// Splits the code packed by createStage, e.g. 607 into type 6 and kind 7; codes
				// below 100 are type 0.
				if(kind >= 100){
					type = kind / 100;
					kind = kind % 100;
				}
				// Types 0–3 place one block (h+2+type) rows above the ground line; 4 and 5 stack
				// two touching blocks at type 0 or 1 height; 6 and 7 space two or three blocks 160
				// px apart; any higher type puts two blocks 320 px apart. E.g. h 3 with type 0
				// gives y 400, and h 2 with type 5 gives 400 and 320.
				if(type == 0){
					posY = posY - (h+2) * 80;
					createBlock(kind, posX, posY);
				}else if(type == 1){
					posY = posY - (h+3) * 80;
					createBlock(kind, posX, posY);
				}else if(type == 2){
					posY = posY - (h+4) * 80;
					createBlock(kind, posX, posY);
				}else if(type == 3){
					posY = posY - (h+5) * 80;
					createBlock(kind, posX, posY);
				}else if(type == 4){
					posY = posY - (h+2) * 80;
					createBlock(kind, posX, posY);
					createBlock(kind, posX, posY-80);
				}else if(type == 5){
					posY = posY - (h+3) * 80;
					createBlock(kind, posX, posY);
					createBlock(kind, posX, posY-80);
				}else if(type == 6){
					posY = posY - (h+2) * 80;
					createBlock(kind, posX, posY);
					createBlock(kind, posX, posY-160);
				}else if(type == 7){
					posY = posY - (h+2) * 80;
					createBlock(kind, posX, posY);
					createBlock(kind, posX, posY-160);
					createBlock(kind, posX, posY-320);
				}else{
					posY = posY - (h+2) * 80;
					createBlock(kind, posX, posY);
					createBlock(kind, posX, posY-320);
				}
				if(kind == 19){
					// For a warp column the last created block is the warp; warp[0] gets the left
					// warp and warp[1] the right, since columns are scanned left to right.
					warp[wIdx] = blockData.size() - 1;
					wIdx++;
				}
			}
		}
		// The two warps point at each other by idx, which hitBlock uses to find the destination.
		if(blockData.size() > 0){
			DataUnit warpLeft = blockData.get(warp[0]);
			DataUnit warpRight = blockData.get(warp[1]);
			warpLeft.sendWarpIdx = warpRight.idx;
			warpRight.sendWarpIdx = warpLeft.idx;
		}
	}
	/*
	 * ＜単体のブロック作成処理＞
	 * kind: ブロックの種類
	 * posX: ブロックを配置するＸ座標
	 * posY: ブロックを配置するＹ座標
	 */
	private void createBlock(int kind, float posX, float posY){
		// kind must be 1–19 so that mBlockImgList has a frame list for it; the block takes that
		// list's frame count as its animation length.
		DataUnit unit = new DataUnit();
		unit.idx = blockData.size();
		unit.kind = kind;
		unit.pos.set(posX, posY);
		unit.width = 80;
		unit.height = 80;
		List<Bitmap> list = mBlockImgList.get(kind);
		unit.blockImg = new Bitmap[list.size()];
		for(int j = 0; j < list.size(); j++)
			unit.blockImg[j] = list.get(j);
		unit.maxAnimeNum = list.size();
		// Panel attack rects: the strips for kinds 10–12 are 60 px wide (a 10 px margin each side)
		// and reach 1020 px beyond the block, e.g. a block at y 400 gives a vertical strip from
		// -620 to 1500.
		int MARGIN = 10;
		int SIZE = 80;
		int TOP = (int)(unit.pos.y - 1020);
		int B = (int)(unit.pos.y + SIZE + 1020);
		int LEFTS = (int)(unit.pos.x - 1020);
		int RIGHTS = (int)(unit.pos.x + SIZE + 1020);
		if(kind == 2){
			// 樽オブジェクト
			unit.breakCount = 4;
		}else if(kind == 9){
			// 設置パネル（周囲への判定）
			float l = unit.pos.x - 160;
			float t = unit.pos.y - 160;
			unit.atkRect.left = l;
			unit.atkRect.top = t;
			unit.atkRect.right = l + SIZE * 5;
			unit.atkRect.bottom = t + SIZE * 5;
		}else if(kind == 10){
			// 縦方向の判定
			unit.atkRect.left = unit.pos.x + MARGIN;
			unit.atkRect.top = TOP;
			unit.atkRect.right = unit.pos.x + SIZE - MARGIN;
			unit.atkRect.bottom = B;
		}else if(kind == 11){
			// 横方向の判定
			unit.atkRect.left = LEFTS;
			unit.atkRect.top = unit.pos.y + MARGIN;
			unit.atkRect.right = RIGHTS;
			unit.atkRect.bottom = unit.pos.y + SIZE - MARGIN;
		}else if(kind == 12){
			// 十字の判定
			unit.atkRect.left = unit.pos.x + MARGIN;
			unit.atkRect.top = TOP;
			unit.atkRect.right = unit.pos.x + SIZE - MARGIN;
			unit.atkRect.bottom = B;
			unit.atkRect2.left = LEFTS;
			unit.atkRect2.top = unit.pos.y + MARGIN;
			unit.atkRect2.right = RIGHTS;
			unit.atkRect2.bottom = unit.pos.y + SIZE - MARGIN;
		}else if(kind == 13){
			// 斜め方向の判定の基準となる矩形
			unit.atkRect.left = unit.pos.x + MARGIN;
			unit.atkRect.top = unit.pos.y + MARGIN;
			unit.atkRect.right = unit.pos.x + SIZE - MARGIN;
			unit.atkRect.bottom = unit.pos.y + SIZE - MARGIN;
		}else if(kind == 16){
			// 墜落する構造物
			unit.breakCount = 3;
			// Falling panels are drawn with the shared paint at alpha 160.
			unit.blockPaint = mAlphaPaint;
		}else if(kind == 18){
			// 三段発火ブロック
			List<PointF> list2 = new ArrayList<PointF>();
			// Fire blocks get three flame position points, all starting at (0, 0), and share the
			// 60 px flame image.
			for(int i = 0; i < 3; i++){
				PointF pos = new PointF();
				list2.add(pos);
			}
			unit.firePos = list2;
			unit.fire2Img = mFire2Img;
		}
		blockData.add(unit);
	}
	/*
	 * ＜攻撃ブロック(樽)を置き換え、復活させる＞
	 */
	private void changeBarrel(DataUnit unit){
		// Turns a destroyed barrel into a bomb barrel in place, so its idx, position and stack
		// links stay valid, and makes it active again.
		unit.kind = 6;
		List<Bitmap> list = mBlockImgList.get(6);
		unit.blockImg = new Bitmap[list.size()];
		for(int j = 0; j < list.size(); j++)
			unit.blockImg[j] = list.get(j);
		unit.maxAnimeNum = list.size();
		unit.delFlag = false;
	}
	private void initData(){
		Resources resources = mView.resources;
		// The terrain tile used by draw is scaled to 80x80, and the decoded original is recycled.
		Bitmap bmpTmp = BitmapFactory.decodeResource(resources, R.drawable.block);
		mBlockImg = Bitmap.createScaledBitmap(bmpTmp, 80, 80, true);
		bmpTmp.recycle();
		int width = 80;
		int height = 80;
		// List order matters: entry n is used for kind n, with 0 left empty because kind 0 means
		// no block; counts above 1 are animation frames.
		mBlockImgList.add(new ArrayList<Bitmap>());
		mBlockImgList.add(getObjImgResId("block", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj2", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj3", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj4", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj5", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj6_", width, height, 6));
		mBlockImgList.add(getObjImgResId("obj7_", width, height, 3));
		mBlockImgList.add(getObjImgResId("obj8_", width, height, 9));
		mBlockImgList.add(getObjImgResId("obj9", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj10", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj11", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj12", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj13", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj15_", width, height, 3));
		mBlockImgList.add(getObjImgResId("obj16", width, height, 1));
		mBlockImgList.add(getObjImgResId("block", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj17", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj16", width, height, 1));
		mBlockImgList.add(getObjImgResId("obj14_", width, height, 4));
		// The alpha paint for falling panels is applied in createBlock, so it must exist before
		// setStage runs.
		mAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAlphaPaint.setAlpha(160);
		bmpTmp = BitmapFactory.decodeResource(resources, R.drawable.obj7_0);
		mFire2Img = Bitmap.createScaledBitmap(bmpTmp, 60, 60, true);
		bmpTmp.recycle();
	}
	//指定のリソースIDの画像を格納したリストを返す
	private List<Bitmap> getObjImgResId(String imgName, int width, int height, int maxEffect){
		BattleActivity activity = mView.activity;
		Resources resources = mView.resources;
		List<Bitmap> arrImgList = new ArrayList<Bitmap>();
		// Single images use the name as it is, while multi-frame ones append the frame number,
		// e.g. obj6_ with 6 frames loads obj6_0 to obj6_5. Images already at the target size are
		// kept; others are scaled and the original recycled.
		for(int i = 0; i < maxEffect; i++){
			int drawableId;
			if(maxEffect == 1)
				drawableId = resources.getIdentifier(imgName, "drawable", activity.getPackageName());
			else
				drawableId = resources.getIdentifier(imgName + i, "drawable", activity.getPackageName());
			Bitmap bmp = BitmapFactory.decodeResource(resources, drawableId);
			if(bmp.getWidth() == width && bmp.getHeight() == height){
				arrImgList.add(bmp);
			}else{
				arrImgList.add(Bitmap.createScaledBitmap(bmp, width, height, true));
				bmp.recycle();
			}
		}
		return arrImgList;
	}
	public void release(){
		// Recycles every per-kind bitmap; blocks hold references to these same bitmaps, so
		// blockData must not be drawn after this.
		for(List<Bitmap> imgList : mBlockImgList){
			for(Bitmap img : imgList){
				if(img != null) img.recycle();
			}
		}
	}
}
