/*
 * Runs an eight-cell board of two columns and four rows. It draws the cells and the player's
 * chosen cell, and turns taps into cell moves sent over UDP. It also runs two timed attacks: a row
 * attack and a per-cell attack. setLineAtk and setUsuallyAtk arm an attack and record its start
 * time on the host, and drawWarinig pulses the warning while it is armed. On the host, upDate
 * waits WARNING_TIME seconds, collects the units 0–3 that were hit, sends the result with
 * sendCellAtk, then applies it through doLineAtk or doUsuallyAtk, which disarm the attack.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

public class GameCell {
	static final int MAX_CELL = 8;
	static final int STATE_NOT = 0, STATE_WAR = 1;
	static final int NOT = -1;

	/**
	 * Pixel sizes that the images are scaled to; the layout and touch rectangles rely on the cell
	 * size.
	 */
	private static final int CELL_WIDTH=150, CELL_HEIGHT=150;
	private static final int LINE_WAR_WIDTH=140, LINE_WAR_HEIGHT=44;

	private BattleView mView;

	private Bitmap mCellImg, mShineImg, mLineWarImg, mUsuallyWarImg;
	Point cellPos[] = new Point[MAX_CELL];
	private Rect mCellRect[] = new Rect[MAX_CELL];

	/**
	 * Index of the highlighted cell; -1 matches no loop index in draw, so nothing is highlighted.
	 */
	int shineCell = -1;
	private Paint mShineImgAlphaPaint;


	int lineAtkState = 0, usuallyAtkState = 0;
	private boolean mLineAtkFlag[], mUsuallyAtkFlag[];
	/**
	 * Times are whole seconds since the epoch, so the countdown has one-second resolution.
	 */
	private long mLineAtkStartTime, mLineAtkTime;
	private long mUsuallyAtkStartTime, mUsuallyAtkTime;
	/**
	 * Because both times are truncated, the real delay is between about 2 and 3 seconds: a start
	 * at 10.99s stores 10, and the attack fires at 13.0s.
	 */
	private static final long WARNING_TIME= 3;

	/**
	 * Warning opacity, pulsed between 150 and 240; mAlphaConFlag false means it is falling.
	 */
	private int mAlpha = 255;
	private boolean mAlphaConFlag;
	private Paint mPaintImgAlpha;

	/**
	 * Attack kind for the per-cell attack; setUsuallyDamage passes it on to the damage, send and
	 * apply steps.
	 */
	int usuallyCmdKind;


	public GameCell(BattleView view) {
		mShineImgAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintImgAlpha = new Paint(Paint.ANTI_ALIAS_FLAG);
		mView = view;
		Resources res = mView.resources;

		//画像
		Bitmap temp = BitmapFactory.decodeResource(res, R.drawable.move_cell);
		// The decoded source is recycled once the scaled copy exists, so only the 150x150 version
		// stays in memory.
		mCellImg = Bitmap.createScaledBitmap(temp, CELL_WIDTH, CELL_HEIGHT, true);
		temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.shine_cell);
		mShineImg = Bitmap.createScaledBitmap(temp, CELL_WIDTH, CELL_HEIGHT, true);
		temp.recycle();
		temp = BitmapFactory.decodeResource(res, R.drawable.warning_laser_cell);
		mLineWarImg = Bitmap.createScaledBitmap(temp, LINE_WAR_WIDTH, LINE_WAR_HEIGHT, true);
		temp.recycle();
		// Unlike the other images, the fireball warning is kept at its decoded size.
		mUsuallyWarImg = BitmapFactory.decodeResource(res, R.drawable.warning_fireball_cell);

		//位置設定
		int x, y;
		for(int i=0; i<MAX_CELL; i++) {
			// Even indexes form the left column and odd the right, and each pair shares a row:
			// cell 0 is at (450,135), cell 3 at (660,365) and cell 7 at (660,825).
			x = i%2*210+450;
			y = i/2*230+135;
			cellPos[i] = new Point(x, y);
			mCellRect[i] = new Rect(x, y, x+CELL_WIDTH, y+CELL_HEIGHT);
		}

		mShineImgAlphaPaint.setAlpha(90);

		mPaintImgAlpha.setAlpha(240);

	}


	//UPDATE
	public void upDate() {
		// Only the host times the attacks and works out damage, so each hit is computed once.
		if(mView.unit.myIdx == mView.unit.hostIdx) {
			if(lineAtkState == STATE_WAR) {
				long nowTime = System.currentTimeMillis()/1000;
				mLineAtkTime = nowTime - mLineAtkStartTime;
				// setLineDamage ends in doLineAtk, which sets the state back to STATE_NOT, so this
				// fires once per arming.
				if(mLineAtkTime >= WARNING_TIME) {
					setLineDamage();
				}
			}

			if(usuallyAtkState == STATE_WAR) {
				long nowTime = System.currentTimeMillis()/1000;
				mUsuallyAtkTime = nowTime - mUsuallyAtkStartTime;
				if(mUsuallyAtkTime >= WARNING_TIME) {
					setUsuallyDamage();
				}
			}
		}

	}


	//DRAW
	public void draw(Canvas canvas) {

		for(int i=0; i<MAX_CELL; i++) {
			canvas.drawBitmap(mCellImg, cellPos[i].x, cellPos[i].y, null);
			if(i == shineCell) {
				canvas.drawBitmap(mShineImg, cellPos[i].x, cellPos[i].y, mShineImgAlphaPaint);
			}
		}
	}


	//予告
	public void drawWarinig(Canvas canvas) {
		int idx;
		float x, y;

		// changeAlpha runs once for each armed attack, so with both armed the pulse moves 20 per
		// frame instead of 10.
		if(lineAtkState == STATE_WAR) {
			changeAlpha();

			for(int j=0; j<(MAX_CELL/2); j++) {
				if(mLineAtkFlag[j]) {
					idx = j*2;
					x = cellPos[idx].x;
					// An offset of 53 centres the 44-pixel strip in the 150-pixel cell
					// ((150-44)/2); one strip is drawn over each cell of row j.
					y = cellPos[idx].y+53;
					canvas.drawBitmap(mLineWarImg, x, y, mPaintImgAlpha);
					idx = j*2+1;
					x = cellPos[idx].x;
					y = cellPos[idx].y+53;
					canvas.drawBitmap(mLineWarImg, x, y, mPaintImgAlpha);

				}
			}
		}

		if(usuallyAtkState == STATE_WAR) {
			changeAlpha();

			for(int j=0; j<MAX_CELL; j++) {
				if(mUsuallyAtkFlag[j]) {
					x = cellPos[j].x;
					y = cellPos[j].y;
					canvas.drawBitmap(mUsuallyWarImg, x, y, mPaintImgAlpha);

				}
			}
		}
	}



	/**
	 * A tap counts only if it both starts and ends inside the same cell's rectangle.
	 */
	public void touchUp(Point touchFirstPoint, Point touchPoint) {
		for(int i=0; i<MAX_CELL; i++) {
			if(mCellRect[i].contains(touchFirstPoint.x, touchFirstPoint.y) && mCellRect[i].contains(touchPoint.x, touchPoint.y)) {
				DataUnit uData[] = mView.unit.unitData;
				DataUnit u = uData[mView.unit.myIdx];
				if(u.deathFlag) {
					return;
				}
				//他ユニット存在チェック
				for(int j=0; j<4; j++) {
					if(uData[j].cell == i) {
						return;
					}
				}
				// The move is allowed only if no move is pending and the unit's state is below 3.
				if(u.cellMoveFlag == false && u.state < 3) {
					mView.activity.playSE(14);
					shineCell = i;
					// The host applies the move directly; every player, host included, also sends
					// the move.
					if(mView.unit.myIdx == mView.unit.hostIdx) {
						mView.unit.moveCell(mView.unit.myIdx, i);
					}
					mView.libUDP.sendCellMove(i);
				}
			}
		}
	}


	/**
	 * Steps the opacity by 10 each call and reverses at the limits: 240, 230 … 150, then back up
	 * to 240.
	 */
	private void changeAlpha() {
		if(mAlphaConFlag == false) {
			mAlpha-=10;
		} else {
			mAlpha+=10;
		}
		if(mAlpha <= 150) {
			mAlpha = 150;
			mAlphaConFlag = true;
		} else if(mAlpha >= 240) {
			mAlpha = 240;
			mAlphaConFlag = false;
		}

		mPaintImgAlpha.setAlpha(mAlpha);
	}


	/**
	 * Keeps the caller's array rather than a copy; entries 0–3 flag the rows to hit.
	 */
	public void setLineAtk(boolean atkCell[]) {
		mLineAtkFlag = atkCell;
		lineAtkState = STATE_WAR;
		if(mView.unit.myIdx == mView.unit.hostIdx) {
			mLineAtkStartTime = System.currentTimeMillis()/1000;
		}
	}


	public void setUsuallyAtk(int cmdKind, boolean atkCell[]) {
		usuallyCmdKind = cmdKind;
		mUsuallyAtkFlag = atkCell;
		usuallyAtkState = STATE_WAR;
		if(mView.unit.myIdx == mView.unit.hostIdx) {
			mUsuallyAtkStartTime = System.currentTimeMillis()/1000;
		}
	}


	/**
	 * Example: row 1 is flagged, unit 0 is in cell 2 and unit 2 is in cell 3. Only unit 0 is hit.
	 * If cell 2 were empty, unit 2 would be hit instead.
	 */
	private void setLineDamage() {
		List<Integer> hitUnitList = new ArrayList<Integer>();
		DataUnit uData[] = mView.unit.unitData;
		int i;

		boolean hitRow[] = new boolean[4];
		for(i=0; i< (MAX_CELL/2); i++) {
			if(mLineAtkFlag[i]) {
				int j;
				for(j=0; j<4; j++) {
					if(uData[j].cell == i*2) {
						hitUnitList.add(j);
						hitRow[i] = true;
					}
				}
				for(j=0; j<4; j++) {
					//i*2行目にヒットしてたら、i*2+1行目のユニットは処理しない
					if(uData[j].cell == i*2+1 && !hitRow[i]) {
						hitUnitList.add(j);
					}
				}
			}
		}

		int hitNum = hitUnitList.size();
		int hitUnitIdx[] = new int[hitNum];
		int damage[] = new int[hitNum];

		//ヒットユニットとダメージリストを作成
		for(i=0; i<hitNum; i++) {
			hitUnitIdx[i] = hitUnitList.get(i);
			// Attack kind 7 is used for the damage, with unit slot 4 as the attacker and the hit
			// unit as the target.
			damage[i] = mView.damage.getDamage(7, uData[4], uData[hitUnitIdx[i]]);
		}

		//送信
		mView.libUDP.sendCellAtk(7, hitNum, hitUnitIdx, damage);

		//処理
		doLineAtk(hitNum, hitUnitIdx, damage);
	}


	/**
	 * Every unit 0–3 standing on a flagged cell is hit; a unit is listed at most once, since it
	 * stands on one cell.
	 */
	private void setUsuallyDamage() {
		List<Integer> hitUnitList = new ArrayList<Integer>();
		DataUnit uData[] = mView.unit.unitData;
		int i;

		for(i=0; i< MAX_CELL; i++) {
			if(mUsuallyAtkFlag[i]) {
				for(int j=0; j<4; j++) {
					if(uData[j].cell == i) {
						hitUnitList.add(j);
					}
				}
			}
		}

		int hitNum = hitUnitList.size();
		int hitUnitIdx[] = new int[hitNum];
		int damage[] = new int[hitNum];

		//ヒットユニットとダメージリストを作成
		for(i=0; i<hitNum; i++) {
			hitUnitIdx[i] = hitUnitList.get(i);
			damage[i] = mView.damage.getDamage(usuallyCmdKind, uData[4], uData[hitUnitIdx[i]]);
		}

		//送信
		mView.libUDP.sendCellAtk(usuallyCmdKind, hitNum, hitUnitIdx, damage);

		//処理
		doUsuallyAtk(usuallyCmdKind, hitNum, hitUnitIdx, damage);
	}


	/**
	 * Public so a caller can apply the host's hit list and damage values; it disarms the row
	 * attack before applying hits.
	 */
	public void doLineAtk(int hitNum, int[] hitUnitIdx, int damage[]) {
		mView.activity.playSE(19);
		lineAtkState = STATE_NOT;
		mView.effect.setEffect(5, mLineAtkFlag);

		DataUnit u; int idx;
		for(int i=0; i<hitNum; i++) {
			mView.activity.playSE(2);
			idx = hitUnitIdx[i];
			mView.unit.damageAction(idx);
			u = mView.unit.unitData[idx];
			mView.damage.setDamage(4, u, 8, damage[i]);
		}
	}


	/**
	 * Kinds 9 and 33 deal the listed damage; 25, 26, 27 and 34 ignore damage and set status
	 * timers. Any other kind only disarms the attack.
	 */
	public void doUsuallyAtk(int cmdKind, int hitNum, int hitUnitIdx[], int damage[]) {
		usuallyAtkState = STATE_NOT;
		if(cmdKind == 9) {
			mView.activity.playSE(16);
			mView.effect.setEffect(7, mUsuallyAtkFlag);

			DataUnit u; int idx;
			for(int i=0; i<hitNum; i++) {
				mView.activity.playSE(2);
				idx = hitUnitIdx[i];
				mView.unit.damageAction(idx);
				u = mView.unit.unitData[idx];
				mView.damage.setDamage(4, u, 9, damage[i]);
			}
		} else if(cmdKind == 25) {
			mView.activity.playSE(18);
			mView.effect.setEffect(23, mUsuallyAtkFlag);

			DataUnit u; int idx;
			for(int i=0; i<hitNum; i++) {
				idx = hitUnitIdx[i];
				u = mView.unit.unitData[idx];
				mView.unit.damageAction(idx);
				// deathFlag is read after damageAction, so a unit that dies from this hit gets no
				// status.
				if(!u.deathFlag) {
					mView.effect.setEffect(22, u.idx);
					u.poisonCount = 80;
					u.poison2 = true;
				}
			}
		} else if(cmdKind == 26) {
			mView.activity.playSE(18);
			mView.effect.setEffect(21, mUsuallyAtkFlag);

			DataUnit u; int idx;
			for(int i=0; i<hitNum; i++) {
				idx = hitUnitIdx[i];
				u = mView.unit.unitData[idx];
				mView.unit.damageAction(idx);
				if(!u.deathFlag) {
					mView.effect.setEffect(20, u.idx);
					u.darkCount = 200;
					u.dark2 = true;
				}
			}
		} else if(cmdKind == 27) {
			mView.activity.playSE(16);
			mView.effect.setEffect(29, mUsuallyAtkFlag);

			DataUnit u; int idx;
			for(int i=0; i<hitNum; i++) {
				idx = hitUnitIdx[i];
				u = mView.unit.unitData[idx];
				mView.unit.damageAction(idx);
				if(!u.deathFlag) {
					mView.effect.setEffect(29, u.idx);
					// Kind 27 stops the unit for 200 ticks and also resets actionVal to 1.
					u.actionVal = 1;
					u.stopCount = 200;
					u.stop = true;
				}
			}
		} else if(cmdKind == 34) {
			mView.activity.playSE(18);
			mView.effect.setEffect(31, mUsuallyAtkFlag);

			DataUnit u; int idx;
			for(int i=0; i<hitNum; i++) {
				idx = hitUnitIdx[i];
				u = mView.unit.unitData[idx];
				mView.unit.damageAction(idx);
				if(!u.deathFlag) {
					mView.effect.setEffect(22, u.idx);
					u.waterCount = 200;
					u.water = true;
				}
			}
		} else if(cmdKind == 33) {
			mView.activity.playSE(16);
			mView.effect.setEffect(17, mUsuallyAtkFlag);

			DataUnit u; int idx;
			for(int i=0; i<hitNum; i++) {
				mView.activity.playSE(2);
				idx = hitUnitIdx[i];
				mView.unit.damageAction(idx);
				u = mView.unit.unitData[idx];
				mView.effect.setEffect(16, u.idx);
				mView.damage.setDamage(4, u, 9, damage[i]);
			}
		}
	}


	/**
	 * Each image is nulled after it is recycled, so a repeated call skips it.
	 */
	public void release() {
		if(mCellImg != null) {
			mCellImg.recycle();
			mCellImg = null;
		}
		if(mLineWarImg != null) {
			mLineWarImg.recycle();
			mLineWarImg = null;
		}
		if(mUsuallyWarImg != null) {
			mUsuallyWarImg.recycle();
			mUsuallyWarImg = null;
		}
	}
}
