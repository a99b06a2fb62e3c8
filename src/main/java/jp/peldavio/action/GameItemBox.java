/*
 * Runs the slide-in item tray on the battle screen. It loads the tray, item icon and button
 * bitmaps, holds up to five owned items, slides the tray open and shut, darkens items that cannot
 * be used now, and applies item effects to the two units in mView.unitData. init must parse myItem
 * into slots before draw, because draw reads the name labels that init creates. upDate moves the
 * slide and works out which slots are usable each frame. touchUp either opens the tray or sends an
 * encoded use request and records the slot in useItemFlag, which setUseItem and setDoItem later
 * read and clear.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameItemBox {

	private BattleView mView;
	private BattleActivity mActivity;

	/**
	 * The four states form a cycle: CLOSE, then RIGHT (sliding in), then OPEN, then LEFT (sliding
	 * out), then CLOSE. openBox and closeBox start each move, and upDate finishes it.
	 */
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_RIGHT = 2;
	static final int STATE_LEFT = 3;
	static final int JUMP_COUNT = 9;

	private static final int MAX_ITEM_SLOT = 5;
	/**
	 * Index of the slot whose use request is pending, or -1 when none is pending. touchUp sends no
	 * second request while this is set, and setDoItem with ownerFlag 0 resets it.
	 */
	int useItemFlag = -1;
	private static final int BOX_TOP = 1236;
	private static final int BOX_WIDTH = 800;
	private static final int BOX_HEIGHT = 114;
	private static final int BOX_SPEED = 170;
	/**
	 * Touch area of the open tray, used to tell a swipe that closes it.
	 */
	private static final RectF BOX_RECT = new RectF(0, BOX_TOP, BOX_WIDTH, BOX_TOP+BOX_HEIGHT);
	/**
	 * The x offset of the closed tray, one full width off the left edge of the screen.
	 */
	private static final float BOX_CLOSE_X = -BOX_WIDTH;

	private static final int ITEM_WIDTH = 145;
	private static final int ITEM_HEIGHT = 120;

	int state = STATE_CLOSE;
	private Rect mItemBtnSrc = new Rect(0,0,128,128);
	private RectF mItemBtnDst = new RectF(290,1239,390,1339);

	private Bitmap mItemBtnImg;
	private Bitmap mBoxImg;
	private Bitmap[] mItemImg;
	private Bitmap mBlackImg;
	/**
	 * Horizontal offset added to the tray and its icons. It runs from -800 when closed to 0 when
	 * open.
	 */
	private float mBoxScrollX = -BOX_WIDTH;

	/**
	 * True when a slot may be tapped. False slots get the black overlay in draw.
	 */
	private boolean[] mButtonFlag = new boolean[MAX_ITEM_SLOT];
	/**
	 * Item number from 1 to 18 held in each slot, or 0 for an empty slot. The number minus one
	 * indexes mItemImg.
	 */
	private int[] mItemNum = new int[MAX_ITEM_SLOT];
	private RectF[] mItemRect = new RectF[MAX_ITEM_SLOT];
	private LibFrameText[] mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];
	/**
	 * Running score for items the local side has used. Strong items add 10 and the rest add 1.
	 */
	int itemPoint;
	/**
	 * Item codes joined by "-", read by init.
	 */
	String myItem;

	/**
	 * Decodes and scales every bitmap once. Resources whose source is not kept are recycled right
	 * after scaling.
	 */
	public GameItemBox(BattleView view) {
		mView = view;
		mActivity = view.activity;
		Resources r = view.resources;
		Bitmap bmpSrc = BitmapFactory.decodeResource(r, R.drawable.money_item_bar);
		mBoxImg = Bitmap.createScaledBitmap(bmpSrc, BOX_WIDTH, BOX_HEIGHT, true);
		bmpSrc.recycle();

		//所持アイテム描画位置のセット
		int itemTop = BOX_TOP;
		int itemBottom = BOX_TOP+ITEM_HEIGHT;
		// Slots are 145 px wide, side by side from x=30. Slot 0 spans 30 to 175 and slot 4 spans
		// 610 to 755, both at y 1236 to 1356. Adjacent rectangles share only an edge, so a tap
		// hits at most one slot.
		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
			int itemLeft = i*ITEM_WIDTH+30;
			int itemRight = itemLeft+ITEM_WIDTH;
			mItemRect[i] = new RectF(itemLeft,itemTop,itemRight,itemBottom);
		}

		int drawId;
		//アイテム画像の読み込み
		mItemImg = new Bitmap[18];
		// Icons are looked up by resource name money_item1 to money_item18, so icon index i
		// belongs to item number i+1.
		for (int i = 0; i < mItemImg.length; i++) {
			drawId = r.getIdentifier("money_item"+(i+1), "drawable", mActivity.getPackageName());
			//取得した画像をbitmapに読み込む
			bmpSrc = BitmapFactory.decodeResource(r, drawId);
			mItemImg[i] = Bitmap.createScaledBitmap(bmpSrc, ITEM_WIDTH, ITEM_HEIGHT, true);
			bmpSrc.recycle();
		}

		mBlackImg = BitmapFactory.decodeResource(r, R.drawable.money_item_black_tb);
		mBlackImg = Bitmap.createScaledBitmap(mBlackImg, ITEM_WIDTH, ITEM_HEIGHT, true);

		//アイテムボタン
		if ("ja".equals(mView.lang)) {
			mItemBtnImg = BitmapFactory.decodeResource(r, R.drawable.button_icon_item_ja);
		} else {
			mItemBtnImg = BitmapFactory.decodeResource(r, R.drawable.button_icon_item_en);
		}

	} 

	/**
	 * After this, mItemImg, mBoxImg and mItemBtnImg are null, so draw and itemTalk must not be
	 * called again.
	 */
	public void release() {
		if (mBoxImg != null) {
			mBoxImg.recycle();
			mBoxImg = null;
		}
		if (mItemImg != null) {
			for (Bitmap bitmap : mItemImg) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			mItemImg = null;
		}

		if (mItemBtnImg != null) {
			mItemBtnImg.recycle();
			mItemBtnImg = null;
		}
	}
	
	/**
	 * Called once per frame. At a speed of 170 px, opening goes -800, -630, -460, -290, -120, then
	 * 50, which is clamped to 0. That makes five frames each way.
	 */
	public void upDate() {
		if (state == STATE_RIGHT) {
			mBoxScrollX += BOX_SPEED;
			// Clamping stops the overshoot, and the tray becomes tappable only at exactly 0.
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

		// Usability is recomputed only while the tray is open. The flags cleared by closeBox
		// therefore stay false during both slides.
		if (state == STATE_OPEN) {
			DataUnit myData = mView.unitData[0];
			DataUnit enemyData = mView.unitData[1];
			int gameScene = mView.scene;
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				// Empty slots are flagged true so they never draw an overlay. touchUp still
				// ignores them through its mItemNum check.
				if (mItemNum[i] == 0) {
					mButtonFlag[i] = true;
				} else if (myData.deathFlag || gameScene != 6) {
					mButtonFlag[i] = false;
				} else if (mItemNum[i] == 1) {
//					HP回復 (w)
					if (myData.hp < myData.maxHp) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 2) {
//					HP回復 (s)
					if (myData.hpHeal == false) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 3) {
//					行動回復 (w)
					if (myData.actVal < 1000) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 4) {
//					行動回復 (s)
					if (myData.actSpdUp == false) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 5) {
//					必殺回復 (w)
					if (myData.sklVal < 1000) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 6) {
//					必殺回復 (s)
					if (myData.sklSpdUp == false) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 7) {
//					サンダー (w)
					mButtonFlag[i] = true;
				} else if (mItemNum[i] == 8) {
//					サンダー (s)
					mButtonFlag[i] = true;
				} else if (mItemNum[i] == 9) {
//					自分蘇生 (w)
					if (!myData.revive && !myData.revive2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 10) {
//					自分蘇生 (s)
					if (!myData.revive2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 11) {
//					暗闇 (w)
					if (!enemyData.dark && !enemyData.dark2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 12) {
//					暗闇 (s)
					if (!enemyData.dark2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 13) {
//					毒 (w)
					if (!enemyData.poison && !enemyData.poison2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 14) {
//					毒 (s)
					if (!enemyData.poison2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 15) {
//					チェンジ
					mButtonFlag[i] = true;
				} else if (mItemNum[i] == 16) {
//					万能薬
					mButtonFlag[i] = true;
				} else if (mItemNum[i] == 17) {
//					窮鼠(w)
					if (!myData.rat && !myData.rat2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				} else if (mItemNum[i] == 18) {
//					窮鼠(s)
					if (!myData.rat2) {
						mButtonFlag[i] = true;
					} else {
						mButtonFlag[i] = false;
					}
				}
			}
		}
	}

	/**
	 * The item button is always drawn. The tray and icons are drawn only when the tray is not
	 * fully closed.
	 */
	public void draw(Canvas canvas) {
		//アイテムボタン
		canvas.drawBitmap(mItemBtnImg, mItemBtnSrc, mItemBtnDst, null);

		if (state == STATE_CLOSE) return;
		//アイテムボックス
		canvas.drawBitmap(mBoxImg, mBoxScrollX, BOX_TOP, null);
		float drawX;
		float drawY = BOX_TOP;
		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
			if (mItemNum[i] > 0) {
				// Icons move with the tray, but drawY stays fixed at BOX_TOP.
				drawX = mItemRect[i].left + mBoxScrollX;
				canvas.drawBitmap(mItemImg[mItemNum[i]-1], drawX, drawY, null);
				if (state == STATE_OPEN) {
				// Labels are drawn only when fully open, so they do not slide with the icons.
				mItemNameLable[i].draw(canvas);
				}
				//使用できないアイテムは黒で覆う
				if (!mButtonFlag[i]) {
					canvas.drawBitmap(mBlackImg, drawX, drawY, null);
				}
			}
		}
	}

	/**
	 * Closes the open tray when a drag that starts and stays inside BOX_RECT moves more than 20 px
	 * to the left.
	 */
	public void touchMove(PointF firstPoint, PointF nowPoint) {
		//アイテムボックスを閉じる
		if (state != STATE_OPEN) return;
		if (BOX_RECT.contains(firstPoint.x, firstPoint.y) && BOX_RECT.contains(nowPoint.x, nowPoint.y)) {
			if (nowPoint.x-firstPoint.x < -20) {
				closeBox();
			}
		}
	}

	/**
	 * A tap counts only when both the press point and the release point fall in the same target,
	 * so a drag that leaves a slot or the button does nothing.
	 */
	public void touchUp(PointF firstPoint, PointF nowPoint) {
		if (state == STATE_OPEN) {
			//アイテム決定ボタン（ボックス内）
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				if (mButtonFlag[i] && mItemNum[i] != 0 && mItemRect[i].contains(firstPoint.x, firstPoint.y) && mItemRect[i].contains(nowPoint.x,nowPoint.y)) {
					// Only one request may be pending. Returning here also skips the remaining
					// slots.
					if (useItemFlag != -1) {
						return;
					}
					useItemFlag = i;

					int itemNum = mItemNum[i];
					int myId = mView.unitData[0].userId;
					String itemCode = getItemCode(itemNum);
					// The request carries the user id and the item code string (for example
					// "item0_1w" for item 1), encoded by GetEncryptionText.
					String textData = GetEncryptionText(myId, itemCode);
					mView.libUDP.sendItemServer(textData);
				}
			}

		} else if (state == STATE_CLOSE) {
			//アイテムボタン（ボックスを開く）
			if (mItemBtnDst.contains(firstPoint.x, firstPoint.y) && mItemBtnDst.contains(nowPoint.x,nowPoint.y)) {
				openBox();
			}
		}
	}

	/**
	 * Both openBox and closeBox do nothing outside their start state, so repeated taps or swipes
	 * do not restart a slide.
	 */
	private void openBox() {
		if (state == STATE_CLOSE) {
			mView.activity.playSE(1);
			state = STATE_RIGHT;
		}
	}
	public void closeBox() {
		if (state == STATE_OPEN) {
			mView.activity.playSE(1);
			state = STATE_LEFT;
			// Clearing the flags makes every icon darken while the tray slides out.
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				mButtonFlag[i] = false;
			}
		}
	}

	/**
	 * Precondition: useItemFlag must hold the slot set by touchUp, because it is used as an array
	 * index. For item 9, nextInt(3) gives reviveFlag 0 one time in three and 1 otherwise. The same
	 * value is applied locally and sent on through sendUseItem, except in CPU battles.
	 */
	public void setUseItem() {
		int itemNum = mItemNum[useItemFlag];

		int reviveFlag = 0;
		if (itemNum == 9) {
			reviveFlag = new Random().nextInt(3);
			if (reviveFlag == 0) {
				reviveFlag = 0;
			} else {
				reviveFlag = 1;
			}
			Log.v("テスト", "蘇生(弱)" + reviveFlag);
		}
		setDoItem(0, itemNum, reviveFlag);

		if (!mView.cpuBattle) {
			mView.libUDP.sendUseItem(itemNum, reviveFlag);
		}
	}

	/**
	 * ownerFlag 0 means the local unit used the item. Any other value applies an item from the
	 * other side, which gets no itemPoint and leaves the local slots untouched. getItemTarget
	 * turns the owner and the item into the index of the unit affected.
	 */
	public void setDoItem(int ownerFlag, int itemNum, int reviveFlag) {
		if (ownerFlag == 0) {
			// These are the strong items, plus 15 and 16, which have no weak form.
			if (itemNum == 2 ||
				itemNum == 4 ||
				itemNum == 6 ||
				itemNum == 8 ||
				itemNum == 10 ||
				itemNum == 12 ||
				itemNum == 14 ||
				itemNum == 15 ||
				itemNum == 16 ||
				itemNum == 18) {
				itemPoint += 10;
			} else {
				itemPoint++;
			}
		}
		itemTalk(ownerFlag, itemNum);
		// The target index picks the acting unit itself for healing or buff items, and the other
		// unit for attacks and status effects.
		int targetId = getItemTarget(ownerFlag, itemNum);
		DataUnit targetData = mView.unitData[targetId];
		if (itemNum == 1) {
//			HP回復 (w)
			int dmgFlag = (int) ((float) targetData.maxHp * 0.3f);
			targetData.effKind = 16;
			targetData.dmgFlag = dmgFlag;
		} else if (itemNum == 2) {
//			HP回復 (s)
			targetData.effKind = 17;
			targetData.hpHeal = true;
		} else if (itemNum == 3) {
//			行動回復 (w)
			if (targetId == 0) {
				float actUp = 300;
				mView.battle.upDateAct(targetData, actUp);
			}
			targetData.effKind = 18;
		} else if (itemNum == 4) {
//			行動回復 (s)
			targetData.actSpdUp = true;
			targetData.effKind = 19;
		} else if (itemNum == 5) {
//			必殺回復 (w)
			if (targetId == 0) {
				int sklUp = 300;
				mView.battle.upDateSkl(targetData, sklUp);
			}
			targetData.effKind = 20;
		} else if (itemNum == 6) {
//			必殺回復 (s)
			targetData.sklSpdUp = true;
			targetData.effKind = 21;
		} else if (itemNum == 7) {
//			サンダー (w)
			int dmgFlag = -(int) ((float) targetData.maxHp * 0.1f);
			targetData.effKind = 22;
			targetData.dmgFlag = dmgFlag;
		} else if (itemNum == 8) {
//			サンダー (s)
			int dmgFlag = -(int) ((float) targetData.maxHp * 0.7f);
			targetData.effKind = 23;
			targetData.dmgFlag = dmgFlag;
		} else if (itemNum == 9) {
//			自分蘇生 (w)
			targetData.revive = true;
			targetData.reviveFlag = reviveFlag;
			targetData.effKind = 24;
		} else if (itemNum == 10) {
//			自分蘇生 (s)
			targetData.revive = false;
			targetData.revive2 = true;
			targetData.effKind = 25;
		} else if (itemNum == 11) {
//			暗闇 (w)
			targetData.dark = true;
			targetData.darkCount = 300;
			targetData.effKind = 26;
		} else if (itemNum == 12) {
//		暗闇 (s)
			targetData.dark = false;
			targetData.dark2 = true;
			targetData.effKind = 27;
		} else if (itemNum == 13) {
//		毒 (w)
			targetData.poison = true;
			targetData.poisonCount = 5;
			targetData.effKind = 28;
		} else if (itemNum == 14) {
//			毒 (s)
			targetData.poison = false;
			targetData.poison2 = true;
			targetData.poisonCount = 5;
			targetData.effKind = 29;
		} else if (itemNum == 15) {
//			チェンジ（必殺ゲージの入れ替え）
			DataUnit myData = mView.unitData[ownerFlag];
			float myScl = myData.sklVal;
			float targetScl = targetData.sklVal;
			myData.sklVal = targetScl;
			targetData.sklVal = myScl;
			mView.battle.upDateSkl(myData,0);
			mView.battle.upDateSkl(targetData,0);
			targetData.effKind = 30;
		} else if (itemNum == 16) {
//			万能薬（HP回復、状態異常解除、行動・必殺回復）
			int dmgFlag = targetData.maxHp;
			targetData.effKind = 31;
			targetData.dmgFlag = dmgFlag;
			targetData.dark = false;
			targetData.dark2 = false;
			targetData.poison = false;
			targetData.poison2 = false;

			// Along with full HP and the cleared darkness and poison flags, the local unit also
			// gets 1000 added to its action and skill gauges.
			if (targetId == 0) {
				float actUp = 1000;
				mView.battle.upDateAct(targetData, actUp);
				int sklUp = 1000;
				mView.battle.upDateSkl(targetData, sklUp);
			}
		} else if (itemNum == 17) {
//			窮鼠 (w)
			targetData.rat = true;
			targetData.effKind = 32;
		} else if (itemNum == 18) {
			targetData.rat = false;
			targetData.rat2 = true;
			targetData.effKind = 33;
		}
		// The local slot is emptied only after the effect is applied, since itemNum was read from
		// it earlier.
		if (ownerFlag == 0) {
			mItemNum[useItemFlag] = 0;
			useItemFlag = -1;
		}
	}

	/**
	 * Shows the item's icon in the message box for the side that used it. itemNum must be between
	 * 1 and 18.
	 */
	public void itemTalk(int ownerFlag, int itemNum) {
		Bitmap bmpIcon = mItemImg[itemNum-1];
		mView.msgBox.setTalk(ownerFlag, bmpIcon);
	}

	/**
	 * Fills slots from 0 upward in the order of the codes, skipping empty pieces such as those
	 * from "--" or a leading "-". A code that is not recognised stores 0, which makes that slot
	 * behave as empty.
	 */
	public void init() {
		String[] itemArray = myItem.split("-");
		int myItemCount = 0;
		for (int i = 0; i < itemArray.length; i++) {
			if (itemArray[i].equals("")) {
				continue;
			}
			int itemNum = getItemNum(itemArray[i]);
			mItemNum[myItemCount] = itemNum;
			mItemNameLable[myItemCount] = new LibFrameText(15);
			// A label centres at slot x + 76, y 1326. For example, the third code (count 2) gives
			// x 322 and centre 398.
			float x = myItemCount*ITEM_WIDTH+32;
			mItemNameLable[myItemCount].setCenterText(getItemName(itemNum),x+76,1326);
			myItemCount++;
		}
	}

	/**
	 * Returns 0 or 1. For ownerFlag 0, self items give 0 and other items give 1. Any other owner
	 * reverses this.
	 */
	private int getItemTarget(int ownerFlag, int itemNum) {
		boolean targetSelf = false;
		if (itemNum == 1 || //HP回復 (w)
			itemNum == 2 || //HP回復 (s)
			itemNum == 3 || //行動回復 (w)
			itemNum == 4 || //行動回復 (s)
			itemNum == 5 || //必殺回復 (w)
			itemNum == 6 || //必殺回復 (s)
			itemNum == 9 || //自分蘇生 (w)
			itemNum == 10 || //自分蘇生 (s)
			itemNum == 16 || //万能薬
			itemNum == 17 || //窮鼠 (w)
			itemNum == 18)  //窮鼠 (s)
		{
			targetSelf = true;
		}
		int targetFlag;
		if (ownerFlag == 0) {
			if (targetSelf) {
				targetFlag = 0;
			} else {
				targetFlag = 1;
			}
		} else {
			if (targetSelf) {
				targetFlag = 1;
			} else {
				targetFlag = 0;
			}
		}
		return targetFlag;
	}

	/**
	 * Maps an item code to an item number from 1 to 18, or 0 if the code is not recognised.
	 * getItemCode maps the other way and returns "" for numbers outside 1 to 18.
	 */
	private int getItemNum(String itemCode) {
		int itemNum = 0;

		if (itemCode.equals("item0_1w")) {
			itemNum = 1;
		} else if (itemCode.equals("item0_1s")) {
			itemNum = 2;
		} else if (itemCode.equals("item12_1w")) {
			itemNum = 3;
		} else if (itemCode.equals("item12_1s")) {
			itemNum = 4;
		} else if (itemCode.equals("item12_2w")) {
			itemNum = 5;
		} else if (itemCode.equals("item12_2s")) {
			itemNum = 6;
		} else if (itemCode.equals("item0_6w")) {
			itemNum = 7;
		} else if (itemCode.equals("item0_6s")) {
			itemNum = 8;
		} else if (itemCode.equals("item0_2w")) {
			itemNum = 9;
		} else if (itemCode.equals("item0_2s")) {
			itemNum = 10;
		} else if (itemCode.equals("item0_5w")) {
			itemNum = 11;
		} else if (itemCode.equals("item0_5s")) {
			itemNum = 12;
		} else if (itemCode.equals("item0_3w")) {
			itemNum = 13;
		} else if (itemCode.equals("item0_3s")) {
			itemNum = 14;
		} else if (itemCode.equals("item0_4s")) {
			itemNum = 15;
		} else if (itemCode.equals("item0_7s")) {
			itemNum = 16;
		} else if (itemCode.equals("item0_8w")) {
			itemNum = 17;
		} else if (itemCode.equals("item0_8s")) {
			itemNum = 18;
		}

		return itemNum;
	}

	private String getItemCode(int itemNum) {
		String itemCode = "";
		if (itemNum == 1) {
			itemCode = "item0_1w";
		} else if (itemNum == 2) {
			itemCode = "item0_1s";
		} else if (itemNum == 3) {
			itemCode = "item12_1w";
		} else if (itemNum == 4) {
			itemCode = "item12_1s";
		} else if (itemNum == 5) {
			itemCode = "item12_2w";
		} else if (itemNum == 6) {
			itemCode = "item12_2s";
		} else if (itemNum == 7) {
			itemCode = "item0_6w";
		} else if (itemNum == 8) {
			itemCode = "item0_6s";
		} else if (itemNum == 9) {
			itemCode = "item0_2w";
		} else if (itemNum == 10) {
			itemCode = "item0_2s";
		} else if (itemNum == 11) {
			itemCode = "item0_5w";
		} else if (itemNum == 12) {
			itemCode = "item0_5s";
		} else if (itemNum == 13) {
			itemCode = "item0_3w";
		} else if (itemNum == 14) {
			itemCode = "item0_3s";
		} else if (itemNum == 15) {
			itemCode = "item0_4s";
		} else if (itemNum == 16) {
			itemCode = "item0_7s";
		} else if (itemNum == 17) {
			itemCode = "item0_8w";
		} else if (itemNum == 18) {
			itemCode = "item0_8s";
		}


		return itemCode;
	}

	/**
	 * Uses activity.lang, while the constructor reads mView.lang for the button image.
	 */
	public String getItemName(int itemNum) {
		String itemName = "";
		if ("ja".equals(mView.activity.lang)) {
			if (itemNum == 1) {
				itemName = "HP回復(弱)";
			} else if (itemNum == 2) {
				itemName = "HP回復(強)";
			} else if (itemNum == 3) {
				itemName = "行動回復(弱)";
			} else if (itemNum == 4) {
				itemName = "行動回復(強)";
			} else if (itemNum == 5) {
				itemName = "必殺回復(弱)";
			} else if (itemNum == 6) {
				itemName = "必殺回復(強)";
			} else if (itemNum == 7) {
				itemName = "サンダー(弱)";
			} else if (itemNum == 8) {
				itemName = "サンダー(強)";
			} else if (itemNum == 9) {
				itemName = "蘇生(弱)";
			} else if (itemNum == 10) {
				itemName = "蘇生(強)";
			} else if (itemNum == 11) {
				itemName = "暗闇(弱)";
			} else if (itemNum == 12) {
				itemName = "暗闇(強)";
			} else if (itemNum == 13) {
				itemName = "毒(弱)";
			} else if (itemNum == 14) {
				itemName = "毒(強)";
			} else if (itemNum == 15) {
				itemName = "チェンジ";
			} else if (itemNum == 16) {
				itemName = "万能薬";
			} else if (itemNum == 17) {
				itemName = "窮鼠(弱)";
			} else if (itemNum == 18) {
				itemName = "窮鼠(強)";
			}
		} else {
			if (itemNum == 1) {
				itemName = "Heal(w)";
			} else if (itemNum == 2) {
				itemName = "Heal(s)";
			} else if (itemNum == 3) {
				itemName = "Turn(w)";
			} else if (itemNum == 4) {
				itemName = "Turn(s)";
			} else if (itemNum == 5) {
				itemName = "SP(w)";
			} else if (itemNum == 6) {
				itemName = "SP(s)";
			} else if (itemNum == 7) {
				itemName = "Thunder(w)";
			} else if (itemNum == 8) {
				itemName = "Thunder(s)";
			} else if (itemNum == 9) {
				itemName = "Revive(w)";
			} else if (itemNum == 10) {
				itemName = "Revive(s)";
			} else if (itemNum == 11) {
				itemName = "Darkness(w)";
			} else if (itemNum == 12) {
				itemName = "Darkness(s)";
			} else if (itemNum == 13) {
				itemName = "Poison(w)";
			} else if (itemNum == 14) {
				itemName = "Poison(s)";
			} else if (itemNum == 15) {
				itemName = "Change(s)";
			} else if (itemNum == 16) {
				itemName = "HealStatus(s)";
			} else if (itemNum == 17) {
				itemName = "Rat(w)";
			} else if (itemNum == 18) {
				itemName = "Rat(s)";
			}
		}

		return itemName;
	}

	//キー暗号の生成
	private String GetEncryptionText(int userId,String itemText) {

		// The user id is split into quotient and remainder by 31. For example, id 100 gives 3 and
		// 7.
		long cryptkey1 = (long)userId / 31; //キー計算 1
		long cryptkey2 = (long)userId % 31; //キー計算 2

		long[] cKey1 = new long[2];
		long[] cKey2 = new long[2];
		String[] cryptName1 = new String[2];
		for(int i=0;i<2;i++){
			cryptName1[i] = ""; //キー計算2用
			cKey1[i] = 0; //キー計算2用
			cKey2[i] = 0; //キー計算2用
		}

		// Each character before an underscore is replaced by its two-digit value from
		// GetAlphabetNum and appended to the current part. At each underscore, the finished part
		// is parsed as a long, multiplied by 7, and split into quotient and remainder by 41.
		int nameCount = 0;
		for(int i=0;i<itemText.length();i++){
			if ("_".equals(String.valueOf(itemText.charAt(i)))) {
				if(nameCount < 2){
					long cryptKey3 = Long.parseLong(cryptName1[nameCount]); //キー計算 3
					cKey1[nameCount] = (cryptKey3 * 7) / 41; //キー計算 3の値計算 1
					cKey2[nameCount] = (cryptKey3 * 7) % 41; //キー計算 3の値計算 2
					nameCount++;
				}
			} else {
			cryptName1[nameCount] += String.valueOf(GetAlphabetNum(String.valueOf(itemText.charAt(i))));
			}
		}
		// The last part, after the only underscore, has no closing underscore, so it is processed
		// here. For example, "1w" becomes "3833", and 3833 × 7 = 26831 gives 654 and 17.
		if(nameCount == 1){
			long cryptKey3 = Long.parseLong(cryptName1[nameCount]); //キー計算 3
			cKey1[nameCount] = (cryptKey3 * 7) / 41; //キー計算 3の値計算 1
			cKey2[nameCount] = (cryptKey3 * 7) % 41; //キー計算 3の値計算 2
		}
		long cryptkey4 = cryptkey1 + cryptkey2; //キー計算 4
		for(int i=0;i<=nameCount;i++){
			cryptkey4 += (cKey1[i] + cKey2[i]);
		}
		// The check value is the sum of the id pair and every part pair, taken modulo 37.
		long cryptkey5 = cryptkey4 % 37; //キー計算 5

		// The output is the check value, the id pair, then one pair for each part, each followed
		// by a comma.
		String data = String.valueOf(cryptkey5) + "," + String.valueOf(cryptkey1) + "," + String.valueOf(cryptkey2) + ",";
		for(int i=0;i<=nameCount;i++){
			data += String.valueOf(cKey1[i]) + "," + String.valueOf(cKey2[i]) + ",";
		}
		return data;
	}

	/**
	 * Maps a to z to 11 to 36 and 0 to 9 to 37 to 46, so every value has exactly two digits. Any
	 * other character gives 0.
	 */
	private int GetAlphabetNum(String alphabet){
		int num =  0;
		if(alphabet.equals("a")){
			num = 11;
		 } else if(alphabet.equals("b")){
			num = 12;
		 } else if(alphabet.equals("c")){
			num = 13;
		 } else if(alphabet.equals("d")){
			num = 14;
		 } else if(alphabet.equals("e")){
			num = 15;
		 } else if(alphabet.equals("f")){
			num = 16;
		 } else if(alphabet.equals("g")){
			num = 17;
		 } else if(alphabet.equals("h")){
			num = 18;
		 } else if(alphabet.equals("i")){
			num = 19;
		 } else if(alphabet.equals("j")){
			num = 20;
		 } else if(alphabet.equals("k")){
			num = 21;
		 } else if(alphabet.equals("l")){
			num = 22;
		 } else if(alphabet.equals("m")){
			num = 23;
		 } else if(alphabet.equals("n")){
			num = 24;
		 } else if(alphabet.equals("o")){
			num = 25;
		 } else if(alphabet.equals("p")){
			num = 26;
		 } else if(alphabet.equals("q")){
			num = 27;
		 } else if(alphabet.equals("r")){
			num = 28;
		 } else if(alphabet.equals("s")){
			num = 29;
		 } else if(alphabet.equals("t")){
			num = 30;
		 } else if(alphabet.equals("u")){
			num = 31;
		 } else if(alphabet.equals("v")){
			num = 32;
		 } else if(alphabet.equals("w")){
			num = 33;
		 } else if(alphabet.equals("x")){
			num = 34;
		 } else if(alphabet.equals("y")){
			num = 35;
		 } else if(alphabet.equals("z")){
			num = 36;
		 } else if(alphabet.equals("0")){
			num = 37;
		 }  else if(alphabet.equals("1")){
			num = 38;
		 }  else if(alphabet.equals("2")){
			num = 39;
		 }  else if(alphabet.equals("3")){
			num = 40;
		 }  else if(alphabet.equals("4")){
			num = 41;
		 }  else if(alphabet.equals("5")){
			num = 42;
		 }  else if(alphabet.equals("6")){
			num = 43;
		 }  else if(alphabet.equals("7")){
			num = 44;
		 }  else if(alphabet.equals("8")){
			num = 45;
		 }  else if(alphabet.equals("9")){
			num = 46;
		 }

		return num;
	}
}
