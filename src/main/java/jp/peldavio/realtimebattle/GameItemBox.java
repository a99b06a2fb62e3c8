/*
 * Runs the battle screen's item bar: up to five item slots on a bar that slides in from the left,
 * which slots can be tapped, the request sent when one is tapped, and the effect applied once a
 * use is confirmed. upDate is meant to run once per frame to move the bar and refresh each slot's
 * usable flag, and draw renders from that state. touchUp stores the tapped slot in useItemFlag and
 * sends an encoded request through libUDP; setUseItem reads that slot to build a DataAction, and
 * useItem applies the effect and empties the slot. init must run after myItem is set so the slots
 * and labels exist.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameItemBox {
	/**
	 * Bar states: closed, fully open, sliding right to open, sliding left to close; upDate moves
	 * the two sliding states to the resting ones.
	 */
	final static int STATE_CLOSE = 0;
	final static int STATE_OPEN = 1;
	final static int STATE_RIGHT = 2;
	final static int STATE_LEFT = 3;
	private final static int BOX_SPEED = 170;
	/**
	 * Swipe zone in unscaled layout units, matching the bar's 1200 top and 130 height; touchMove
	 * needs both touch points inside it.
	 */
	private final static Rect BOX_RECT = new Rect(0, 1200, 840, 1330);
	/**
	 * Unscaled hit area of the closed-state item button; the constructor scales a copy of it for
	 * drawing.
	 */
	private final static RectF ITEM_BTN_DST = new RectF(315, 1275, 415, 1375);
		
	/**
	 * Bitmaps are scaled by the view's scale factors, but slot rectangles stay in unscaled layout
	 * units, because draw multiplies by the scale while touch tests compare touch points with them
	 * directly.
	 */
	public GameItemBox(BattleView view) {
		mView = view;
		mScaleX = view.scaleX;
		mScaleY = view.scaleY;
		
		Resources res = view.resources;
		mBoxImg = BitmapFactory.decodeResource(res, R.drawable.money_item_bar);
		int width = (int)(BOX_WIDTH * mScaleX);
		int height = (int)(BOX_HEIGHT * mScaleY);
		mBoxImg = Bitmap.createScaledBitmap(mBoxImg, width, height, true);
	
		int top = BOX_TOP;
		int bottom = top + ITEM_HEIGHT;
		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
			// Slots are 152 wide from a 32 offset, so slot 4 covers 640 to 792, inside the
			// 840-wide bar.
			int left = i * ITEM_WIDTH + 32;
			int right = left + ITEM_WIDTH;
			mItemRect[i] = new Rect(left, top, right, bottom);
		}
		
		mItemImg = new Bitmap[18];
		for (int i = 0; i < mItemImg.length; i++) {
			width = (int)(ITEM_WIDTH * mScaleX);
			height = (int)(ITEM_HEIGHT * mScaleY);
			// Item bitmaps are loaded by number, so item number n uses money_item(n) at index n-1;
			// all eighteen must exist.
			int id = res.getIdentifier("money_item" + String.valueOf(i + 1), "drawable", view.activity.getPackageName());
			Bitmap img = BitmapFactory.decodeResource(res, id);
			mItemImg[i] = Bitmap.createScaledBitmap(img, width, height, true);
			img.recycle();
		}
		
		mBlackImg = BitmapFactory.decodeResource(res, R.drawable.money_item_black_tb);
		width = (int)(ITEM_WIDTH * mScaleX);
		height = (int)(ITEM_HEIGHT * mScaleY);
		mBlackImg = Bitmap.createScaledBitmap(mBlackImg, width, height, true);
		
		if ("ja".equals(mView.activity.lang)) {
			mItemBtnImg =  BitmapFactory.decodeResource(res, R.drawable.button_icon_item_ja);
		} else {
			mItemBtnImg =  BitmapFactory.decodeResource(res, R.drawable.button_icon_item_en);
		}
		
		mItemBtnDrawDst = new RectF(ITEM_BTN_DST.left * mScaleX,
									ITEM_BTN_DST.top * mScaleY,
									ITEM_BTN_DST.right * mScaleX, 
									ITEM_BTN_DST.bottom * mScaleY);
	}
	
	/**
	 * Sliding moves 170 units per call: opening from -840 goes -670, -500, -330, -160, then 10,
	 * clamped to 0, so it opens on the fifth call; closing clamps at -840 the same way.
	 */
	public void upDate() {
		if (state == STATE_RIGHT) {
			mBoxScrollX += BOX_SPEED;
			
			if (mBoxScrollX > 0) {				
				mBoxScrollX = 0;
				state = STATE_OPEN;
			}
		} else if (state == STATE_LEFT) {
			mBoxScrollX -= BOX_SPEED;
			
			if (mBoxScrollX < BOX_CLOSE_X) {				
				mBoxScrollX = BOX_CLOSE_X;
				state = STATE_CLOSE;
			}
		}
		 
		// Usable flags are only recomputed while fully open; closeBox clears them so the bar
		// slides closed with every slot greyed.
		if (state == STATE_OPEN) {
			DataUnit mData = mView.unit.unitData[0];
			DataUnit eData = mView.unit.unitData[1];
			int gameScene = mView.gameScene;
			boolean battleActFlag = mView.unit.battleActFlag;
		
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {	
				if (mItemNum[i] == 0) {
					// An empty slot is flagged usable, but draw skips empty slots and touchUp also
					// requires a non-zero item, so the flag has no effect there.
					mButtonFlag[i] = true;
				} else {
					// Any item slot is greyed while a command is being chosen, the player is dead,
					// the scene is not battle, or a battle action is running; touchUp sets
					// cmdSelectFlag, so a tap greys the bar on the next frame.
					if (mData.cmdSelectFlag || mData.deathFlag ||
						gameScene != BattleView.SCENE_BATTLE ||
						battleActFlag) {
						
						mButtonFlag[i] = false;
					} else {
						// Each item is blocked when its effect would do nothing: full HP, a gauge
						// already at 1000, or the matching status already set. A weak item is also
						// blocked by its strong version, while a strong item is blocked only by
						// itself.
						if (mItemNum[i] == 1) {
							if (mData.hp < mData.maxHp) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 2) {
							if (!mData.hpHeal) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 3) {
							if (mData.actVal < 1000) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 4) {
							if (!mData.actSpdUp) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 5) {
							if (mData.sklVal < 1000) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 6) {
							if (!mData.sklSpdUp) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 7) {
							mButtonFlag[i] = true;	
						} else if (mItemNum[i] == 8) { 
							mButtonFlag[i] = true;
						} else if (mItemNum[i] == 9) {
							if (!mData.revive && !mData.revive2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 10) {
							if (!mData.revive2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 11) {
							// Darkness and poison items check the opponent's data, unlike the
							// rest, which check the player's.
							if (!eData.dark && !eData.dark2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 12) {
							if (!eData.dark2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 13) {
							if (!eData.poison && !eData.poison2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 14) {
							if (!eData.poison2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 15) {
							mButtonFlag[i] = true;
						} else if (mItemNum[i] == 16) {
							mButtonFlag[i] = true;
						} else if (mItemNum[i] == 17) {
							if (!mData.rat&& !mData.rat2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						} else if (mItemNum[i] == 18) {
							if (!mData.rat2) {
								mButtonFlag[i] = true;	
							} else {
								mButtonFlag[i] = false;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The closed-state button shows only when the message box state is 0, so it is hidden while a
	 * message is shown.
	 */
	public void draw(Canvas canvas) {
		if (state == STATE_CLOSE && mView.msgBox.state == 0) {
			canvas.drawBitmap(mItemBtnImg, mItemBtnSrc, mItemBtnDrawDst, null);
		}

		if (state != STATE_CLOSE) { //バーを描画
			canvas.drawBitmap(mBoxImg, mBoxScrollX * mScaleX, BOX_TOP * mScaleY, null);
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {					
				if (mItemNum[i] > 0) {//アイテムを描画
					// Item x follows the scroll offset in unscaled units and is scaled at draw
					// time, so icons slide with the bar.
					float x = mItemRect[i].left + mBoxScrollX;
					float y = BOX_TOP;
					int itemNum = mItemNum[i] - 1;
		    	    canvas.drawBitmap(mItemImg[itemNum], x * mScaleX, y * mScaleY, null);

					// Names are drawn only when fully open, so labels, which use fixed positions,
					// do not sit still over a sliding bar.
					if (state == STATE_OPEN) {
						mItemNameLable[i].draw(canvas);
					}
		    	    
		    	    // A black overlay marks slots whose usable flag is false.
		    	    if (!mButtonFlag[i]) {
		    	 	    canvas.drawBitmap(mBlackImg, x * mScaleX, y * mScaleY, null);
		    	    }
				}
			}
		}
	}
	
	public void touchMove(Point svPoint, Point curPoint) {
		if (state == STATE_OPEN) {
			if (BOX_RECT.contains(svPoint.x, svPoint.y)
				&& BOX_RECT.contains(curPoint.x, curPoint.y)) {
				// A leftward drag of more than 20 units closes the bar; resetTouch is called so
				// the same gesture is not handled again.
				if (curPoint.x - svPoint.x < -20) {
					closeBox();
					mView.resetTouch();
				}
			}
		}
	}
	
	/**
	 * Tapping a usable slot needs both the press and release points inside that slot's rectangle;
	 * in the closed state the same rule applies to the item button.
	 */
	public void touchUp(Point svPoint, Point curPoint) {
		if (state == STATE_OPEN) {
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {	
				if (mButtonFlag[i] && mItemNum[i] != 0) {
					DataUnit mData = mView.unit.unitData[0];
					if (mItemRect[i].contains(svPoint.x, svPoint.y) &&
						mItemRect[i].contains(curPoint.x, curPoint.y)) {
						
						// A running battle action or an open command selection ignores the tap.
						if (mView.unit.battleActFlag || mData.cmdSelectFlag) {
							return;
						}
						// cmdSelectFlag is set before the pending check, so it stays set even when
						// an earlier request is still waiting in useItemFlag.
						mData.cmdSelectFlag = true;
						
						// Only one request may be pending; useItem resets useItemFlag to -1 once
						// the player's item is applied.
						if (useItemFlag != -1) {
							return;
						}
						useItemFlag = i;
		
						int itemNum = mItemNum[i];
						int userID = mView.unit.unitData[0].id;
						String checkStr = getItemCode(itemNum);
						// The request text is built from the player id and the item code string,
						// for example item 2 sends the code item0_1s.
						String text = GetEncryptionText(userID, checkStr);
						
						mView.libUDP.useItem(text);
					}
				}
			}
		} else if (state == STATE_CLOSE) {
			if (ITEM_BTN_DST.contains(svPoint.x, svPoint.y) &&
				ITEM_BTN_DST.contains(curPoint.x, curPoint.y)) {
				openBox();
			}	
		} 
	}	
	
	/**
	 * Needs useItemFlag to hold the slot set by touchUp; with -1 the mItemNum lookup throws.
	 */
	public void setUseItem() {
		DataUnit mData = mView.unit.unitData[0];
		DataUnit eData = mView.unit.unitData[1];
		
		int itemNum = mItemNum[useItemFlag];
		
		int userIdx = 0;
		int targetIdx = getItemTarget(itemNum);	
		int damage = 0;
		if (itemNum == 1) {
			// Weak heal rolls 15 to 30 percent of the player's max HP; with maxHp 2000 and a roll
			// of 20 the value is 400.
			int random = new Random().nextInt(16) + 15;
			float rate = (float)random * 0.01f;
			damage = (int) ((float)mData.maxHp * rate);
		} else if (itemNum == 3) {
			damage = 300;
		} else if (itemNum == 5) {
			damage = 300;
		} else if (itemNum == 7) {
			float rate = 0.15f;
			// Thunder values are negative, 15 or 80 percent of the opponent's max HP; with maxHp
			// 1000 the weak one gives -150.
			damage = -(int) ((float)eData.maxHp * rate);
		} else if (itemNum == 8) {
			float rate = 0.80f;
			damage = -(int) ((float)eData.maxHp * rate);
		} else if (itemNum == 9 || itemNum == 10) {
			// Revive items store a 0 or 1 coin flip in damage; useItem copies it into reviveFlag
			// for the weak revive.
			int random = new Random().nextInt(2);
			if (random == 0) {
				damage = 0;
			} else {
				damage = 1;
			}
		}
		
		mSaveItemAct = new DataAction();
		// Kind 6 marks the action as an item use; the user is always index 0 here and the target
		// comes from getItemTarget.
		mSaveItemAct.kind = 6;
		mSaveItemAct.name = itemNum;
		mSaveItemAct.userIdx = userIdx;
		mSaveItemAct.targetIdx = targetIdx;
		mSaveItemAct.damage = damage;
	
		sendItemAction();
	}
	
	/**
	 * Passes the saved action to the command queue; it can be called again to resend the same
	 * action.
	 */
	public void sendItemAction() {
		mView.command.setCmd(mSaveItemAct);
	}

	private void openBox() {
		if (state == STATE_CLOSE) {
			mView.activity.playSE(9);
			state = STATE_RIGHT;
		}
	}
	
	public void closeBox() {
		if (state == STATE_OPEN) {
			mView.activity.playSE(9);
			state = STATE_LEFT;
			
    		for (int i = 0; i < MAX_ITEM_SLOT; i++) {	
    			mButtonFlag[i] = false;
    		}				
		}
	}
	
	public void useItem(int userIdx, int targetIdx, int itemNum, int damage) {
		// Only the player's own uses earn points: 10 for the listed items, mainly strong ones, and
		// 1 for the rest.
		if (userIdx == 0) { //▲ポイントを加算
			if (itemNum == 2 || itemNum == 4 || itemNum == 6 || itemNum == 8 || itemNum == 10 ||
				itemNum == 12 || itemNum == 14 || itemNum == 15 || itemNum == 16 ||
				itemNum == 18) {
				
				itemPoint += 10;	
			} else {
				itemPoint++;
			}

		}
		
		itemTalk(userIdx, itemNum);
		if (itemNum != 9 && itemNum != 10) {
			// Effect numbers are the item number plus 7; both revive items show no effect.
			int num = itemNum + 7;
			mView.effect.setEffect(num, userIdx, targetIdx);
		} 
		
		// mData is the user and eData the target, so for self-target items eData is the user's own
		// data.
		DataUnit mData = mView.unit.unitData[userIdx];
		DataUnit eData = mView.unit.unitData[targetIdx];
		
		if (itemNum == 1) { //回復(弱)
			mView.activity.playSE(4);	
			mView.damage.setDamage(targetIdx, damage);
		} else if (itemNum == 2) { //回復(強)
			mView.activity.playSE(4);	
			eData.hpHeal = true;
		} else if (itemNum == 3) { //ターン復(弱)
			mView.activity.playSE(5);	
			// upDateAct and upDateSkl receive the 300 computed in setUseItem.
			mView.unit.upDateAct(eData, damage);
		} else if (itemNum == 4) { //ターン復(強)
			mView.activity.playSE(5);	
			eData.actSpdUp = true;
		} else if (itemNum == 5) { //SP復(弱)
			mView.activity.playSE(5);	
			mView.unit.upDateSkl(eData, damage);
		} else if (itemNum == 6) { //SP復(強)
			mView.activity.playSE(5);	
			eData.sklSpdUp = true;
		} else if (itemNum == 7) { //サンダー(弱)
			mView.activity.playSE(13);	
			mView.damage.setDamage(targetIdx, damage);	
		} else if (itemNum == 8) { //サンダー(強)
			mView.activity.playSE(13);	
			mView.damage.setDamage(targetIdx, damage);	
		} else if (itemNum == 9) { //蘇生(弱)
			mView.activity.playSE(4);
			eData.revive = true;
			eData.reviveFlag = damage;
		} else if (itemNum == 10) { //蘇生(強)
			mView.activity.playSE(4);
			// Strong variants clear the weak flag so only one level is active; upDateDebuf counts
			// down only dark, so dark2 is not ended there.
			eData.revive = false;
			eData.revive2 = true;
		} else if (itemNum == 11) { //闇（弱）
			mView.activity.playSE(15);		
			eData.dark = true;
			eData.darkCount = DARK_COUNT;
		} else if (itemNum == 12) { //▲闇（強）
			mView.activity.playSE(15);		
			eData.dark = false;
			eData.dark2 = true;
		} else if (itemNum == 13) { //毒（弱）
			mView.activity.playSE(15);		
			eData.poison = true;
			eData.poisonCount = POISON_COUNT;
		} else if (itemNum == 14) { //▲毒（強）
			mView.activity.playSE(15);		
			eData.poison = false;
			eData.poison2 = true;
			// Strong poison restarts the five-turn count, while strong darkness sets no count.
			eData.poisonCount = POISON_COUNT;
		} else if (itemNum == 15) { //チェンジ
			mView.activity.playSE(6);	
			// Swaps the user's and target's skill gauges.
			int wk = mData.sklVal;
			mData.sklVal = eData.sklVal;
			eData.sklVal = wk;
		} else if (itemNum == 16) { //▲万能薬
			mView.activity.playSE(5);	
			mView.activity.playSE(4);
			// Full cure heals max HP, fills both gauges to 1000, and clears all darkness and
			// poison flags on the target.
			mView.damage.setDamage(targetIdx, eData.maxHp);
			mView.unit.upDateAct(eData, 1000);
			mView.unit.upDateSkl(eData, 1000);
			//デバフ解除
			eData.dark = false;
			eData.dark2 = false;
			eData.poison = false;
			eData.poison2 = false;
		} else if (itemNum == 17) { //▲窮鼠（弱）
			mView.activity.playSE(14);
			eData.rat = true;
		} else if (itemNum == 18) { //▲窮鼠（強）
			mView.activity.playSE(14);
			eData.rat = false;
			eData.rat2 = true;
		}

		// Only the player's own use empties the slot and frees useItemFlag for the next request.
		if (userIdx == 0) {
			mItemNum[useItemFlag] = 0;
			useItemFlag = -1;
		}
	}
	
	/**
	 * itemNum must be 1 to 18, since it indexes the eighteen item bitmaps.
	 */
	public void itemTalk(int userIdx, int itemNum) {
		int imgNum = itemNum - 1;
		Bitmap bmp = mItemImg[imgNum];
		mView.msgBox.setTalk(userIdx, bmp);	
	}
	
	//-----
	//毒とダークの継続ダメージ処理
	public void upDateDebuf(DataUnit data) {
		// Poison takes 3 or 21 percent of max HP per call, at least 1: maxHp 20 gives 0, raised to
		// -1, and maxHp 1000 with strong poison gives -210.
		if (data.poison || data.poison2) { //毒時のダメージ
			mView.activity.playSE(15);		
			float rate = 0;
			if (data.poison) {
				rate = 0.03f;
			} else if (data.poison2) {
				rate = 0.21f;
			}
			int damage = -(int) ((float)data.maxHp * rate);
			if (damage > -1) {
				damage = -1;
			}
			
			mView.damage.setPoison(data.idx, damage);
			
			mView.log.setPoisonLog(data, damage);
			
			// With POISON_COUNT 5, poison lasts five calls; both levels end together and the log
			// entry is cleared.
			data.poisonCount--;
			if (data.poisonCount <= 0) {
				data.poison = false;
				data.poison2 = false;
				mView.log.clearPoisonLog(data);				
			}
		}
		
		if (data.dark) { //暗闇の残りターン処理
			data.darkCount--;
			if (data.darkCount <= 0) {
				data.dark = false;
				mView.log.clearDarkLog(data);
			}
		}		
	}	
	
	/**
	 * Splits myItem on dashes and skips empty parts, so a leading dash or a doubled dash adds no
	 * slot; myItem must be non-null and hold at most five non-empty parts.
	 */
	public void init() {
		String[] items = myItem.split("-");
	
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (!items[i].equals("")) {
			    // An unknown code maps to 0 but still uses a slot and a label, leaving that slot
			    // empty.
			    int itemNum = getItemNum(items[i]);
			    mItemNum[count] = itemNum;
			    
			    mItemNameLable[count] = new LibFrameText(15, mView);	
			    
			    // Label x is the slot centre, 32 + 152 × count + 76, so slot 0 centres at 108.
			    float x = count * ITEM_WIDTH + ITEM_WIDTH / 2 + 32;
			    mItemNameLable[count].setCenterText(getItemName(itemNum), x, BOX_TOP + 95);
			    		    
				count++;
			}			
		}
	}
	
	//=====
	//ここからデータ関連
	//=====
	private int getItemTarget(int num) {
		// Returns 0 for items aimed at the user and 1 for those aimed at the opponent.
		int ret = 1;
		if (num == 1 || num == 2 || num == 3 || num == 4 || num == 5 || num == 6 ||
			num == 9 || num == 10 || num == 16 || num == 17 || num == 18) {
				ret = 0;
		}
		
		return ret;
	}	
	
	/**
	 * Inverse of getItemCode; unknown strings give 0.
	 */
	private int getItemNum(String item) {
		int ret = 0;
		if (item.equals("item0_1w")) {
			ret = 1;
		} else if (item.equals("item0_1s")) {
			ret = 2;
		} else if (item.equals("item12_1w")) {
			ret = 3;
		} else if (item.equals("item12_1s")) {
			ret = 4;
		} else if (item.equals("item12_2w")) {
			ret = 5;
		} else if (item.equals("item12_2s")) {
			ret = 6;
		} else if (item.equals("item0_6w")) {
			ret = 7;
		} else if (item.equals("item0_6s")) {
			ret = 8;
		} else if (item.equals("item0_2w")) {
			ret = 9;
		} else if (item.equals("item0_2s")) {
			ret = 10;
		} else if (item.equals("item0_5w")) {
			ret = 11;
		} else if (item.equals("item0_5s")) {
			ret = 12;
		} else if (item.equals("item0_3w")) {
			ret = 13;
		} else if (item.equals("item0_3s")) {
			ret = 14;
		} else if (item.equals("item0_4s")) {
			ret = 15;
		} else if (item.equals("item0_7s")) {
			ret = 16;
		} else if (item.equals("item0_8w")) {
			ret = 17;
		} else if (item.equals("item0_8s")) {
			ret = 18;
		}

		return ret;
	}
	
	/**
	 * Unknown numbers give an empty code, which GetEncryptionText turns into only the id fields.
	 */
	private String getItemCode(int num) {
		String code = "";
		if (num == 1) {
			code = "item0_1w";
		} else if (num == 2) {
			code = "item0_1s";
		} else if (num == 3) {
			code = "item12_1w";
		} else if (num == 4) {
			code = "item12_1s";
		} else if (num == 5) {
			code = "item12_2w";
		} else if (num == 6) {
			code = "item12_2s";
		} else if (num == 7) {
			code = "item0_6w";
		} else if (num == 8) {
			code = "item0_6s";
		} else if (num == 9) {
			code = "item0_2w";
		} else if (num == 10) {
			code = "item0_2s";
		} else if (num == 11) {
			code = "item0_5w";
		} else if (num == 12) {
			code = "item0_5s";
		} else if (num == 13) {
			code = "item0_3w";
		} else if (num == 14) {
			code = "item0_3s";
		} else if (num == 15) {
			code = "item0_4s";
		} else if (num == 16) {
			code = "item0_7s";
		} else if (num == 17) {
			code = "item0_8w";
		} else if (num == 18) {
			code = "item0_8s";
		}
		
		return code;
	}
	
	/**
	 * Returns an empty name for numbers outside 1 to 18.
	 */
	public String getItemName(int num) {
		String ret = "";
		
		if ("ja".equals(mView.activity.lang)) {
			if (num == 1) {
				ret = "HP回復(弱)";
			} else if (num == 2) {
				ret = "HP回復(強)";
			} else if (num == 3) {
				ret = "行動回復(弱)";
			} else if (num == 4) {
				ret = "行動回復(強)";
			} else if (num == 5) {
				ret = "必殺回復(弱)";
			} else if (num == 6) {
				ret = "必殺回復(強)";
			} else if (num == 7) {
				ret = "サンダー(弱)";
			} else if (num == 8) {
				ret = "サンダー(強)";
			} else if (num == 9) {
				ret = "蘇生(弱)";
			} else if (num == 10) {
				ret = "蘇生(強)";
			} else if (num == 11) {
				ret = "暗闇(弱)";
			} else if (num == 12) {
				ret = "暗闇(強)";
			} else if (num == 13) {
				ret = "毒(弱)";
			} else if (num == 14) {
				ret = "毒(強)";
			} else if (num == 15) {
				ret = "チェンジ";
			} else if (num == 16) {
				ret = "万能薬";
			} else if (num == 17) {
				ret = "窮鼠(弱)";
			} else if (num == 18) {
				ret = "窮鼠(強)";
			}
		} else {
			if (num == 1) {
				ret = "Heal(w)";
			} else if (num == 2) {
				ret = "Heal(s)";
			} else if (num == 3) {
				ret = "Turn(w)";
			} else if (num == 4) {
				ret = "Turn(s)";
			} else if (num == 5) {
				ret = "SP(w)";
			} else if (num == 6) {
				ret = "SP(s)";
			} else if (num == 7) {
				ret = "Thunder(w)";
			} else if (num == 8) {
				ret = "Thunder(s)";
			} else if (num == 9) {
				ret = "Revive(w)";
			} else if (num == 10) {
				ret = "Revive(s)";
			} else if (num == 11) {
				ret = "Darkness(w)";
			} else if (num == 12) {
				ret = "Darkness(s)";
			} else if (num == 13) {
				ret = "Poison(w)";
			} else if (num == 14) {
				ret = "Poison(s)";
			} else if (num == 15) {
				ret = "Change(s)";
			} else if (num == 16) {
				ret = "HealStatus(s)";
			} else if (num == 17) {
				ret = "Rat(w)";
			} else if (num == 18) {
				ret = "Rat(s)";
			}
		}

		return ret;
	}	
	
	/**
	 * Splits the id into quotient and remainder by 31, e.g. 100 gives 3 and 7. Each
	 * underscore-separated part of the code becomes a digit string via GetAlphabetNum, and 7 times
	 * that value gives a quotient and remainder by 41: part 1w becomes 3833, and 26831 gives 654
	 * and 17. The output is the sum of all fields modulo 37, then every field, each followed by a
	 * comma.
	 */
	private String GetEncryptionText(int id, String item) {
		long idTemp1 = (long)(id / 31);
		long idTemp2 = (long)(id % 31);
		
		long[] itemTemp1 = new long[2];
		long[] itemTemp2 = new long[2];
		String[] itemTemp = new String[2];
		
		for (int i = 0; i < 2; i++) {
			itemTemp[i] = "";
			itemTemp1[i] = 0;
			itemTemp2[i] = 0;
		}
		
		int count = 0;
		for (int i = 0; i < item.length(); i++) {
			if ("_".equals(String.valueOf(item.charAt(i)))) {
				// Reaching an underscore ends the current part; the part after the last underscore
				// has none, so it is converted after the loop.
				if (count < 2) {
					long num = Long.parseLong(itemTemp[count]);
					itemTemp1[count] = 7 * num / 41;
					itemTemp2[count] = 7 * num % 41;
					count++;
				}
			} else {
				itemTemp[count] += String.valueOf(GetAlphabetNum(String.valueOf(item.charAt(i))));
			}
		}

		// Only runs when exactly one underscore was seen, which holds for every code getItemCode
		// returns.
		if (count == 1) {
			long num = Long.parseLong(itemTemp[count]);
			itemTemp1[count] = 7 * num / 41;
			itemTemp2[count] = 7 * num % 41;			
		}
			
		long total = idTemp1 + idTemp2;
		for (int i = 0; i <= count; i++) {
			total += itemTemp1[i] + itemTemp2[i];
		}
		
		long pass = total % 37;

		String text = String.valueOf(pass) + "," + String.valueOf(idTemp1) + "," + String.valueOf(idTemp2) + ",";
		for (int i = 0; i <= count; i++) {
			text += String.valueOf(itemTemp1[i]) + ",";
			text += String.valueOf(itemTemp2[i]) + ",";
		}

		return text;
	}	
	
	/**
	 * Letters map to 11 to 36 and digits to 37 to 46, so every known character adds exactly two
	 * digits; any other character adds "0".
	 */
	private int GetAlphabetNum(String val) {
		int num = 0;
		if (val.equals("a")) {
			num = 11;
		} else if (val.equals("b")) {
			num = 12;
		} else if (val.equals("c")) {
			num = 13;
		} else if (val.equals("d")) {
			num = 14;
		} else if (val.equals("e")) {
			num = 15;
		} else if (val.equals("f")) {
			num = 16;
		} else if (val.equals("g")) {
			num = 17;
		} else if (val.equals("h")) {
			num = 18;
		} else if (val.equals("i")) {
			num = 19;
		} else if (val.equals("j")) {
			num = 20;
		} else if (val.equals("k")) {
			num = 21;
		} else if (val.equals("l")) {
			num = 22;
		} else if (val.equals("m")) {
			num = 23;
		} else if (val.equals("n")) {
			num = 24;
		} else if (val.equals("o")) {
			num = 25;
		} else if (val.equals("p")) {
			num = 26;
		} else if (val.equals("q")) {
			num = 27;
		} else if (val.equals("r")) {
			num = 28;
		} else if (val.equals("s")) {
			num = 29;
		} else if (val.equals("t")) {
			num = 30;
		} else if (val.equals("u")) {
			num = 31;
		} else if (val.equals("v")) {
			num = 32;
		} else if (val.equals("w")) {
			num = 33;
		} else if (val.equals("x")) {
			num = 34;
		} else if (val.equals("y")) {
			num = 35;
		} else if (val.equals("z")) {
			num = 36;
		} else if (val.equals("0")) {
			num = 37;
		} else if (val.equals("1")) {
			num = 38;
		} else if (val.equals("2")) {
			num = 39;
		} else if (val.equals("3")) {
			num = 40;
		} else if (val.equals("4")) {
			num = 41;
		} else if (val.equals("5")) {
			num = 42;
		} else if (val.equals("6")) {
			num = 43;
		} else if (val.equals("7")) {
			num = 44; 
		} else if (val.equals("8")) {
			num = 45;
		} else if (val.equals("9")) {
			num = 46;
		}

		return num;
	}
	
	/**
	 * Recycles the bar, item and button bitmaps and nulls them, so a second call skips them.
	 */
	public void release() {
		if (mBoxImg != null) {
			mBoxImg.recycle();
			mBoxImg = null;
		}
		
		if (mItemImg != null) {
			for (Bitmap bmp : mItemImg) {
				if (bmp != null) {
					bmp.recycle();
				}
			}
			mItemImg = null;
		}
		
		if (mItemBtnImg != null) {
			mItemBtnImg.recycle();
			mItemBtnImg = null;
		}
	}
	
	private final static int MAX_ITEM_SLOT = 5;
        private final static int DARK_COUNT = 5;
        private final static int POISON_COUNT = 5;
	/**
	 * Closed offset is minus the bar width, placing the bar fully off screen to the left.
	 */
	private final static float BOX_CLOSE_X = -840;
	private final static int BOX_TOP = 1200;
	private final static int BOX_WIDTH = 840;
	private final static int BOX_HEIGHT = 130;
	private final static int ITEM_WIDTH = 152;
        private final static int ITEM_HEIGHT = 130;
	
	static final int JUMP_COUNT = 9;

	private BattleView mView;
	String myItem;
	int itemPoint;
	int state;
	/**
	 * -1 means no item request is pending; otherwise it holds the slot index sent by touchUp.
	 */
	int useItemFlag = -1;

	DataAction mSaveItemAct;
	
	/**
	 * Per-slot usable flags, refreshed by upDate while open; slots fill from index 0 in init.
	 */
	private boolean[] mButtonFlag = new boolean[MAX_ITEM_SLOT];	
	private int[] mItemNum = new int[MAX_ITEM_SLOT];	

	private Bitmap mItemBtnImg;
	private RectF mItemBtnDrawDst;
	/**
	 * Source area of the unscaled button bitmap, drawn into the scaled destination.
	 */
	private Rect mItemBtnSrc = new Rect(0, 0, 128, 128);
	
	private Bitmap mBoxImg;
	private Bitmap[] mItemImg;
	private Bitmap mBlackImg;
	
	private Rect[] mItemRect = new Rect[MAX_ITEM_SLOT];
	private LibFrameText[] mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];
	
	private float mScaleX;
	private float mScaleY;

	private float mBoxScrollX = BOX_CLOSE_X; 

}
