/*
 * Holds the player's battle items: up to five slots on a bar that slides in from the left, each
 * with an icon, a name and an enabled or greyed-out state. init fills the slots from the
 * dash-separated myItem string, upDate animates the bar and decides which slots may be tapped, and
 * draw paints the bar along with a tips window and revive buttons while the player is dead.
 * Tapping a slot records its index in useItemFlag and sends a scrambled item code through libUDP.
 * setUseItem and sendItemAction then build a DataAction, and useItem applies the effect to
 * unitData and frees the slot.
 */
package jp.peldavio.crashboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameItemBox {
	static final int JUMP_COUNT = 9;
	private static final int BOX_SPEED = 170;
	private static final int BOX_TOP = 1200;
	private static final int BOX_WIDTH = 800;
	private static final int BOX_HEIGHT = 124;
	private static final int ITEM_WIDTH = 145;
	private static final int ITEM_HEIGHT = 130;
	private static final int MAX_ITEM_SLOT = 5;
	/**
	 * Touch area of the fully open bar, used only by touchMove so that a swipe must start and end
	 * on the bar to close it.
	 */
	private static final RectF BOX_RECT = new RectF(0, BOX_TOP, 0 + BOX_WIDTH, BOX_TOP + BOX_HEIGHT);
	/**
	 * Horizontal offset of the bar when fully hidden; it equals -BOX_WIDTH, so the bar sits just
	 * off the left edge.
	 */
	private static final float BOX_CLOSE_X = -800;

	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_RIGHT = 2;
	static final int STATE_LEFT = 3;

	/**
	 * Moves CLOSE → RIGHT (sliding in) → OPEN → LEFT (sliding out) → CLOSE. openBox and closeBox
	 * start the slides and upDate finishes them.
	 */
	int state = STATE_CLOSE;
	/**
	 * Ranges from BOX_CLOSE_X to 0 and is added to every slot's x when drawing, so the icons slide
	 * with the bar.
	 */
	private float mBoxScrollX = BOX_CLOSE_X;
	/**
	 * Slot index of the item whose use is under way, or -1 when none is. touchUp refuses a second
	 * pick while it is set, and useItem resets it.
	 */
	int useItemFlag = -1;

	/**
	 * Per-slot tap permission, recomputed each frame by upDate while the bar is open and cleared
	 * by closeBox; draw greys out slots where it is false.
	 */
	private boolean[] mButtonFlag = new boolean[MAX_ITEM_SLOT];
	/**
	 * Item number 1–18 per slot, or 0 for an empty or used slot; it indexes mItemImg at itemNum -
	 * 1.
	 */
	private int[] mItemNum = new int[MAX_ITEM_SLOT];

	private RectF[] mItemRect = new RectF[MAX_ITEM_SLOT];
	private LibFrameText[] mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];

	private Bitmap mBoxImg;
	private Bitmap[] mItemImg;
	private Bitmap mBlackImg;

	private Bitmap mItemBtnImg;
	private Rect mItemBtnSrc = new Rect(0, 0, 128, 128);
	private RectF mItemBtnDst = new RectF(413, 1210, 413 + 100, 1210 + 100);

	/**
	 * Dash-separated item codes that must be assigned before init, which splits this string.
	 */
	String myItem;
	/**
	 * Per-unit usage score indexed by unit index; useItem adds 1 or 10 depending on the item.
	 */
	int[] totalItem = new int[MAX_ITEM_SLOT];

	private BattleView mView;
	private BattleActivity mActivity;
	/**
	 * Last item action built by setUseItem and kept so that sendItemAction can send it.
	 */
	DataAction mSaveItemAct;

	private Paint mWindowPaint;
	private LibFrameText mTapUseLabel;
	private RectF mWindowRect = new RectF();

	private Rect mRevBtnSrc = new Rect(0, 0, ITEM_WIDTH, ITEM_HEIGHT);
	private RectF mRevBtnDst = new RectF();
	private RectF mRev2BtnDst = new RectF();

	private LibFrameText mTipsLabel;
	private int mTipsMsgCount;
	private int mTipsMsgIdx;
	private List<String> mTipsMsgList;
	/**
	 * Set in init when the player holds item 9 or 10, cleared when that item is used; they decide
	 * which revive buttons appear while dead.
	 */
	private boolean mHaveRevive;
	private boolean mHaveRevive2;

	/**
	 * Loads and scales every bitmap once. Item icons are found by resource name money_item1 to
	 * money_item18, so icon index k belongs to item number k + 1. The language picks the button
	 * image, the tap hint and the four tip messages.
	 */
	public GameItemBox(BattleView view) {
		mView = view;
		mActivity = view.activity;
		Bitmap img;
		Resources res = mView.resources;

		img = BitmapFactory.decodeResource(res, R.drawable.money_item_bar);
		mBoxImg = Bitmap.createScaledBitmap(img, BOX_WIDTH, BOX_HEIGHT, true);
		img.recycle();

		int y1 = BOX_TOP;
		int y2 = y1 + ITEM_HEIGHT;
		// Slot i spans x = 30 + 145·i to that plus 145, at y 1200–1330; slot 2, for example,
		// covers 320–465.
		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
			int x1 = (i * ITEM_WIDTH) + 30;
			int x2 = x1 + ITEM_WIDTH;
			mItemRect[i] = new RectF(x1, y1, x2, y2);
		}

		mItemImg = new Bitmap[18];
		for (int i = 0; i < mItemImg.length; i++) {
			int imgNo = res.getIdentifier("money_item" + (i+1), "drawable", mActivity.getPackageName());
			img = BitmapFactory.decodeResource(res, imgNo);
			mItemImg[i] = Bitmap.createScaledBitmap(img, ITEM_WIDTH, ITEM_HEIGHT, true);
			img.recycle();
		}

		mBlackImg = BitmapFactory.decodeResource(res, R.drawable.money_item_black_tb);
		mBlackImg = Bitmap.createScaledBitmap(mBlackImg, ITEM_WIDTH, ITEM_HEIGHT, true);

		if ("ja".equals(mView.lang)) {
			mItemBtnImg = BitmapFactory.decodeResource(res, R.drawable.button_icon_item_ja);
		} else {
			mItemBtnImg = BitmapFactory.decodeResource(res, R.drawable.button_icon_item_en);
		}

		mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWindowPaint.setColor(Color.BLACK);
		mWindowPaint.setAlpha(130);

		LibFrameText frameText = new LibFrameText(18);
		frameText.paintStroke.setStrokeWidth(3.0f);
		frameText.paint.setColor(Color.rgb(255, 255, 0));// 黄
		frameText.paintStroke.setColor(Color.rgb(255, 69, 0));// 橙

		String tapUseStr = "タップで使用";
		if (!"ja".equals(mView.lang)) {
			tapUseStr = "Use by the tap";
		}
		frameText.setCenterText(tapUseStr, 400, 437);
		mTapUseLabel = frameText;
		
		mTipsLabel = new LibFrameText(20);
		List<String> msgList = new ArrayList<String>();
		if ("ja".equals(mView.lang)) {
			msgList.add("蘇生アイテムがあれば復活できるかも・・・");
			msgList.add("負けても勝点は手に入るよ!");
			msgList.add("味方のために通信は維持しよう");
			msgList.add("連携やチェインの種類を覚えよう");
		} else {
			msgList.add("If there are items you may be able to resurrect...");
			msgList.add("Points can be earned even in the case of defeat!");
			msgList.add("Let's keep network communication for my friends");
			msgList.add("Let's learn the type of cooperation and chain.");
		}
		mTipsMsgList = msgList;
	}

	// --------------------
	// アップデート
	// --------------------
	public void upDate() {
		// Each frame while sliding, the bar moves 170 px. Opening takes five frames, -800, -630,
		// -460, -290, -120 and then 50 clamped to 0; closing mirrors this.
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

		// Slot permissions are only recomputed while open, so the values set by closeBox stay in
		// force during the slide-out.
		if (state == STATE_OPEN) {
			DataUnit me = mView.unitData[mView.myIdx];
			DataUnit target = mView.unitData[mView.myTargetIdx];
			DataUnit boss = mView.unitData[4];
			int scene = mView.scene;
			boolean actFlag = mView.battle.battleActionFlag;
			// Unit 4 is the boss throughout this class, and units 0–3 are the players looped over
			// below.
			boolean bossFlag = target.idx == 4;

			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				// An empty slot is marked true, but draw skips it and touchUp also requires a
				// non-zero item number, so it can never be used.
				if (mItemNum[i] == 0) {
					mButtonFlag[i] = true;
				} else if (!me.actionSelectFlag && !me.deathFlag
						&& scene == 4 && !actFlag) {
					if (mItemNum[i] == 1) {
						// Single-target items require the chosen target to be a living non-boss;
						// item 1 additionally needs the target to be below max HP.
						if (target.hp < target.maxHp && !bossFlag && !target.deathFlag) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 2) {
						boolean dFlag = false;
						// Party-wide items are enabled if at least one of the four players would
						// benefit, here any living player below max HP.
						for (int j = 0; j < 4; j++) {
							DataUnit th = mView.unitData[j];
							if (th.hp < th.maxHp && !th.deathFlag) {
								dFlag = true;
								break;
							}
						}
						mButtonFlag[i] = dFlag;
					} else if (mItemNum[i] == 3) {
						if (target.actVal < 1000.0f && !bossFlag && !target.deathFlag) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 4) {
						if (!me.actSpdUp) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 5) {
						if (target.sklVal < 1000.0f && !bossFlag && !target.deathFlag) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 6) {
						boolean dFlag = false;
						for (int j = 0; j < 4; j++) {
							DataUnit th = mView.unitData[j];
							if (th.sklVal < 1000.0f && !th.deathFlag) {
								dFlag = true;
								break;
							}
						}
						mButtonFlag[i] = dFlag;
					} else if (mItemNum[i] == 7) {
						mButtonFlag[i] = true;
					} else if (mItemNum[i] == 8) {
						mButtonFlag[i] = true;
					} else if (mItemNum[i] == 9) {
						// Item 9 needs a connected non-boss target that has neither revive flag
						// yet; unlike the others it does not require the target to be alive.
						if (!target.revive && !target.revive2 && !bossFlag && !target.disconnectFlag) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 10) {
						boolean dFlag = false;
						for (int j = 0; j < 4; j++) {
							DataUnit th = mView.unitData[j];
							if (!th.revive2 && !th.disconnectFlag) {
								dFlag = true;
								break;
							}
						}
						mButtonFlag[i] = dFlag;
					} else if (mItemNum[i] == 11) {
						// Items 11–15 act on the boss, so they are blocked only once the boss
						// already carries that debuff, or its stronger form.
						if (!boss.dark && !boss.dark2) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 12) {
						if (!boss.dark2) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 13) {
						if (!boss.poison && !boss.poison2) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 14) {
						if (!boss.poison2) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 15) {
						if (!boss.changeFlag) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 16) {
						mButtonFlag[i] = true;
					} else if (mItemNum[i] == 17) {
						if (!target.rat && !target.rat2 && !target.deathFlag && !bossFlag) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					} else if (mItemNum[i] == 18) {
						if (!me.rat2) {
							mButtonFlag[i] = true;
						} else {
							mButtonFlag[i] = false;
						}
					}
				} else {
					mButtonFlag[i] = false;
				}
			}
		}
	}

	// --------------------
	// 描画
	// --------------------
	public void draw(Canvas canvas) {
		// The closed bar is replaced by a single item button. While sliding, the icons are drawn
		// without names; names appear only once the bar is fully open.
		if (state == STATE_CLOSE) {
			canvas.drawBitmap(mItemBtnImg, mItemBtnSrc, mItemBtnDst, null);
		} else {
			canvas.drawBitmap(mBoxImg, mBoxScrollX, BOX_TOP, null);
			float y = BOX_TOP;
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				if (mItemNum[i] > 0) {
					float xx = mItemRect[i].left + mBoxScrollX;
					// Icons are drawn at the slot's left edge plus the scroll offset. The black
					// overlay then dims any slot upfront that upDate marked unusable.
					canvas.drawBitmap(mItemImg[mItemNum[i] - 1], xx, y, null);
					if (state == STATE_OPEN) {
						mItemNameLable[i].draw(canvas);
					}
					if (!mButtonFlag[i]) {
						canvas.drawBitmap(mBlackImg, xx, y, null);
					}
				}
			}
		}

		DataUnit me = mView.unitData[mView.myIdx];
		int scene = mView.scene;
		// 死亡中
		if (me.deathFlag && scene == 4 && useItemFlag == -1
				&& !mView.battle.battleActionFlag) {
			canvas.drawRoundRect(mWindowRect, 25, 25, mWindowPaint);

			String msg = mTipsMsgList.get(mTipsMsgIdx);
			mTipsLabel.drawCenter(msg, 400, 315, canvas);
			mTipsMsgCount++;
			// The tip changes after 91 frames. The loop draws until it gets an index other than
			// the current one, so the list must hold at least two messages.
			if (mTipsMsgCount > 90) {
				mTipsMsgCount = 0;
				Random r = new Random();
				int next;
				do {
					next = r.nextInt(mTipsMsgList.size());
				} while (next == mTipsMsgIdx);
				mTipsMsgIdx = next;
			}
			
			boolean tapUseFlag = false;
			if (mHaveRevive) {
				// mItemImg[8] and mItemImg[9] are the icons for items 9 and 10; the positions come
				// from upDateRevBtn.
				canvas.drawBitmap(mItemImg[8], mRevBtnSrc, mRevBtnDst, null);
				tapUseFlag = true;
			}
			if (mHaveRevive2) {
				canvas.drawBitmap(mItemImg[9], mRevBtnSrc, mRev2BtnDst, null);
				tapUseFlag = true;
			}
			if (tapUseFlag) {
				mTapUseLabel.draw(canvas);
			}
		}
	}

	/**
	 * A drag that starts and stays on the open bar and moves more than 20 px left closes it.
	 * Rightward or shorter drags are ignored.
	 */
	public void touchMove(PointF touchFirstPoint, PointF touchPoint) {
		if (state == STATE_OPEN) {
			if (BOX_RECT.contains(touchFirstPoint.x, touchFirstPoint.y) && BOX_RECT.contains(touchPoint.x, touchPoint.y)) {
				if (touchPoint.x - touchFirstPoint.x < -20) {
					closeBox();
				}
			}
		}
	}

	/**
	 * A tap counts only when both the touch-down and touch-up points lie inside the same target
	 * rectangle, so a drag off a button cancels it.
	 */
	public void touchUp(PointF touchFirstPoint, PointF touchPoint) {
		int me = mView.myIdx;
		DataUnit my = mView.unitData[me];

		if (state == STATE_OPEN) {
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				if (mButtonFlag[i]) {
					if (mItemNum[i] != 0
							&& mItemRect[i].contains(touchFirstPoint.x, touchFirstPoint.y)
							&& mItemRect[i].contains(touchPoint.x, touchPoint.y)) {
						// actionSelectFlag is set before the useItemFlag check, so the player's
						// turn choice is consumed even when an earlier item is still pending and
						// the method returns.
						if (!mView.battle.battleActionFlag && !my.actionSelectFlag) {
							my.actionSelectFlag = true;
							if (useItemFlag != -1) {
								return;
							}
							useItemFlag = i;
							int itemNum = mItemNum[i];
							// The sender's user id and the item's code string are combined by
							// GetEncryptionText into the comma-separated text passed to
							// libUDP.useItem.
							int gameScoreId = mView.unitData[mView.myIdx].userId;
							// テキスト変換
							String itemCode = getItemCode(itemNum);
							String encryptionFormatText = GetEncryptionText(gameScoreId, itemCode);
							mView.libUDP.useItem(encryptionFormatText);
						} else {
							return;
						}
					}
				}
			}
		} else if (state == STATE_CLOSE) {
			if (mItemBtnDst.contains(touchFirstPoint.x, touchFirstPoint.y) && mItemBtnDst.contains(touchPoint.x, touchPoint.y)) {
				openBox();
			}
		}
		
		int scene = mView.scene;
		// 死亡中
		if (my.deathFlag && scene == 4 && useItemFlag == -1
				&& !mView.battle.battleActionFlag) {
			boolean pushBtnFlag = false;
			int itemNum = 0;
			if (mHaveRevive && mRevBtnDst.contains(touchFirstPoint.x, touchFirstPoint.y) && mRevBtnDst.contains(touchPoint.x, touchPoint.y)) {
				// Item 9 is aimed at the player themself by resetting myTargetIdx; item 10 affects
				// every player and needs no target.
				mView.myTargetIdx = me;
				mView.upDateStatusBar();
				pushBtnFlag = true;
				itemNum = 9;
			}
			if (!pushBtnFlag && mHaveRevive2 && mRev2BtnDst.contains(touchFirstPoint.x, touchFirstPoint.y) && mRev2BtnDst.contains(touchPoint.x, touchPoint.y)) {
				pushBtnFlag = true;
				itemNum = 10;
			}
			if (pushBtnFlag) {
				// If several slots hold the same item number, the last matching slot is the one
				// marked for use.
				for (int i = 0; i < MAX_ITEM_SLOT; i++) {
					if (mItemNum[i] == itemNum) {
						useItemFlag = i;
					}
				}
				int gameScoreId = mView.unitData[mView.myIdx].userId;
				// テキスト変換
				String itemCode = getItemCode(itemNum);
				String encryptionFormatText = GetEncryptionText(gameScoreId, itemCode);
				mView.libUDP.useItem(encryptionFormatText);
			}
		}
	}

	/**
	 * Requires useItemFlag to hold a slot index; with -1 the array access throws. Only item 9 gets
	 * a random seed of 0 or 1, and useItem later revives a dead target only when the seed is 1.
	 */
	public void setUseItem() {
		int itemNum = mItemNum[useItemFlag];
		int seed = 0;
		if (itemNum == 9) {
			Random r = new Random();
			seed = r.nextInt(2);
			if (seed == 0) {
				seed = 0;
			} else {
				seed = 1;
			}
		}
		
		// Action kinds for items are the item number plus 10, so item 9 becomes kind 19. The
		// target index travels in slideX and the seed in slideY.
		int kind = itemNum + 10;
		int u = mView.myIdx;
		int x = mView.myTargetIdx;
		int y = seed;
		mSaveItemAct = new DataAction();
		mSaveItemAct.kind = kind;
		mSaveItemAct.userIdx = u;
		mSaveItemAct.slideX = x;
		mSaveItemAct.slideY = y;
		sendItemAction();
	}

	public void sendItemAction() {
		// The host queues the action directly on its own battle action list; any other player
		// sends the same four values through libUDP.
		if (mView.myIdx == mView.hostIdx) {
			mView.battle.actionList.add(mSaveItemAct);
		} else {
			mView.libUDP.sendAction(mSaveItemAct.kind, mSaveItemAct.userIdx,
					mSaveItemAct.slideX, mSaveItemAct.slideY);
		}
	}

	private void openBox() {
		// Each of these only acts in its resting state, so taps during a slide are ignored.
		if (state == STATE_CLOSE) {
			mView.activity.playSE(1);
			state = STATE_RIGHT;
		}
	}

	public void closeBox() {
		if (state == STATE_OPEN) {
			mView.activity.playSE(1);
			state = STATE_LEFT;
			// Permissions are cleared immediately so that no slot stays tappable while the bar
			// slides out.
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				mButtonFlag[i] = false;
			}
		}
	}

	//--------------------
	//アイテム使用
	//--------------------
	public void useItem(int user, int target, int itemNum, int seed) {
		// Applies an item for any player, including remote ones; user and target are unit indices.
		// Items 2, 4, 6, 8, 10, 12, 14, 15, 16 and 18 add 10 to the user's score and the rest add
		// 1.
		if (itemNum != 2 && itemNum != 4 && itemNum != 6
				&& itemNum != 8 && itemNum != 10 && itemNum != 12
				&& itemNum != 14 && itemNum != 15 && itemNum != 16 && itemNum != 18) {
			totalItem[user]++;
		} else {
			totalItem[user] += 10;
		}
		itemTalk(user, itemNum);

		DataUnit my = mView.unitData[user];
		DataUnit th = mView.unitData[target];
		DataUnit boss = mView.unitData[4];
		float percent;
		int hp;
		// Effect ids follow the item number plus 15; party-wide items also show effNum - 1 on each
		// player. Item 2, for example, shows effect 17 on the user and 16 on each player.
		int effNum = itemNum + 15;

		if (itemNum == 1) {
			if (!th.deathFlag && !th.disconnectFlag) {
				mActivity.playSE(6);
				percent = 0.3f;
				// Heals pass a positive amount to setDamage and attacks pass a negative one. Item
				// 1 on a target with 250 max HP gives (int)(250·0.3) = 75.
				hp = (int)(th.maxHp * percent);
				mView.damage.setDamage(th, hp);
				mView.effect.setEffect(effNum, th);
			}
		} else if (itemNum == 2) {
			mActivity.playSE(6);
			mView.effect.setEffect(effNum, my);
			for (int i = 0; i < 4; i++) {
				DataUnit p = mView.unitData[i];
				if (!p.deathFlag && !p.disconnectFlag) {
					hp = p.maxHp;
					mView.damage.setDamage(p, hp);
					mView.effect.setEffect(effNum - 1, p);
				}
			}
		} else if (itemNum == 3) {
			mActivity.playSE(18);
			int actRecover = 300;
			mView.battle.upDateAct(th, actRecover);
			mView.effect.setEffect(effNum, th);
		} else if (itemNum == 4) {
			mView.activity.playSE(18);
			mView.effect.setEffect(effNum, my);
			for (int i = 0; i < 4; i++) {
				DataUnit p = mView.unitData[i];
				p.actSpdUp = true;
				mView.effect.setEffect(effNum - 1, p);
			}
		} else if (itemNum == 5) {
			mView.activity.playSE(18);
			int sklRecover = 300;
			mView.battle.upDateSkl(th, sklRecover);
			mView.effect.setEffect(effNum, th);
		} else if (itemNum == 6) {
			mView.activity.playSE(18);
			mView.effect.setEffect(effNum, my);
			int sklRecover = 1000;
			for (int i = 0; i < 4; i++) {
				DataUnit p = mView.unitData[i];
				mView.battle.upDateSkl(p, sklRecover);
				mView.effect.setEffect(effNum - 1, p);
			}
		} else if (itemNum == 7) {
			mView.activity.playSE(19);
			percent = 0.09f;
			// Item 7 deals 9% of the boss's max HP, so 1000 max HP gives -90; item 8 uses 30%.
			hp = -(int)(boss.maxHp * percent);
			mView.damage.setDamage(my, boss, hp);
			mView.effect.setEffect(effNum, boss);
		} else if (itemNum == 8) {
			mView.activity.playSE(19);
			percent = 0.3f;
			hp = -(int)(boss.maxHp * percent);
			mView.damage.setDamage(my, boss, hp);
			mView.effect.setEffect(effNum, boss);
		} else if (itemNum == 9) {
			mView.activity.playSE(6);
			if (!th.disconnectFlag) {
				// A dead target with seed 1 returns at a quarter of max HP, and with seed 0 only
				// shows the failure text. Either way the revive flag is consumed, and a living
				// target instead gets revive set with the seed unless it already has revive2.
				if (th.deathFlag) {
					if (seed == 1) {
						mView.activity.playSE(6);
						mView.effect.setEffect(24, th);
						mView.damage.setReviveText(th, true);
						th.deathFlag = false;
						hp = th.maxHp / 4;
						mView.damage.setDamage(th, hp);
					} else {
						mView.damage.setReviveText(th, false);
					}
					th.revive = false;
				} else {
					if (!th.revive2) {
						th.revive = true;
						th.reviveFlag = seed;
					}
				}
			} else {
				mView.damage.setReviveText(th, false);
			}
		} else if (itemNum == 10) {
			mView.activity.playSE(6);
			mView.effect.setEffect(25, my);
			for (int i = 0; i < 4; i++) {
				DataUnit p = mView.unitData[i];
				if (!p.disconnectFlag) {
					if (p.deathFlag) {
						mView.effect.setEffect(24, p);
						mView.damage.setReviveText(p, true);
						p.deathFlag = false;
						hp = p.maxHp;
						mView.damage.setDamage(p, hp);
						// A living player gets revive2, which replaces any weak revive flag; a
						// dead one comes back at full HP.
						p.revive2 = false;
					} else {
						p.revive = false;
						p.revive2 = true;
					}
				} else {
					mView.damage.setReviveText(p, false);
				}
			}
		} else if (itemNum == 11) {
			mView.activity.playSE(5);
			boss.dark = true;
			boss.darkCount = 5;
			mView.effect.setEffect(effNum, boss);
		} else if (itemNum == 12) {
			mView.activity.playSE(5);
			boss.dark = false;
			boss.dark2 = true;
			mView.effect.setEffect(effNum, boss);
		} else if (itemNum == 13) {
			mView.activity.playSE(5);
			boss.poison = true;
			boss.poisonCount = 5;
			boss.posonUserIdx = user;
			mView.effect.setEffect(effNum, boss);
		} else if (itemNum == 14) {
			mView.activity.playSE(5);
			boss.poison = false;
			boss.poison2 = true;
			boss.poisonCount = 5;
			boss.posonUserIdx = user;
			mView.effect.setEffect(effNum, boss);
		} else if (itemNum == 15) {
			mView.activity.playSE(20);
			mView.effect.setEffect(effNum, boss);
			if (!boss.changeFlag) {
				boss.changeFlag = true;
				if (!boss.actionFlag) {
					boss.damageMotionCount = 3;
				}
				percent = 0.7f;
				// The HP percentage is taken before max HP shrinks so the boss keeps the same
				// ratio. With 500/1000 HP, hpPer is 50, the new max is 700 and HP becomes 350.
				long hpPer = boss.hp * 100L / boss.maxHp;
				boss.maxHp = (int)(boss.maxHp * percent);
				boss.hp = (int)(boss.maxHp * hpPer / 100);
				boss.atk = (int)(boss.atk * percent);
				boss.def = (int)(boss.def * percent);
				boss.dex = (int)(boss.dex * percent);
				mView.battle.upDateHp(boss, 0);
				mView.upDateStatusBar();
			}
		} else if (itemNum == 16) {
			mView.activity.playSE(6);
			mView.effect.setEffect(17, my);
			for (int i = 0; i < 4; i++) {
				DataUnit p = mView.unitData[i];
				p.dark = false;
				p.dark2 = false;
				p.poison = false;
				p.poison2 = false;
				p.stopFlag = false;
				p.water = false;
				hp = p.maxHp;
				mView.damage.setDamage(p, hp);
				mView.effect.setEffect(effNum, p);
				float actRecover = 1000f;
				float sklRecover = 1000f;
				mView.battle.upDateAct(p, actRecover);
				mView.battle.upDateSkl(p, sklRecover);
			}
		} else if (itemNum == 17) {
			mView.activity.playSE(21);
			mView.effect.setEffect(effNum, th);
			if (!th.rat2) {
				th.rat = true;
			}
		} else if (itemNum == 18) {
			mView.activity.playSE(21);
			mView.effect.setEffect(effNum, my);
			for (int i = 0; i < 4; i++) {
				DataUnit p = mView.unitData[i];
				p.rat = false;
				p.rat2 = true;
				mView.effect.setEffect(effNum-1, p);
			}
		}

		// Only the local player's own use frees the slot and the pending index; other players'
		// uses just change unitData. The revive buttons are rebuilt in case item 9 or 10 was
		// spent.
		if (user == mView.myIdx && useItemFlag != -1) {
			mItemNum[useItemFlag] = 0;
			useItemFlag = -1;
			
			if (itemNum == 9) {
				mHaveRevive = false;
			}
			if (itemNum == 10) {
				mHaveRevive2 = false;
			}
			upDateRevBtn();
		}
	}

	/**
	 * Lays out the death window: x 120–680 from y 295, 40 px tall, or 155 px tall when a revive
	 * button is shown. One button sits at x 328–473; with both, they sit at 245–390 and 410–555,
	 * 20 px apart, at y 320.
	 */
	private void upDateRevBtn() {
		mWindowRect.left = 120;
		mWindowRect.top = 295;
		mWindowRect.right = 120 + 560;
		mWindowRect.bottom = 295 + 40;
		if (mHaveRevive || mHaveRevive2) {
			mWindowRect.bottom += 115;
		}
		
		float btnX = 120 + 208;
		float btnY = 320;
		if (mHaveRevive) {
			if (mHaveRevive2) {
				btnX = 245;
			}
			mRevBtnDst.left = btnX;
			mRevBtnDst.top = btnY;
			mRevBtnDst.right = btnX + ITEM_WIDTH;
			mRevBtnDst.bottom = btnY + ITEM_HEIGHT;
			btnX += ITEM_WIDTH + 20;
		}
		
		if (mHaveRevive2) {
			mRev2BtnDst.left = btnX;
			mRev2BtnDst.top = btnY;
			mRev2BtnDst.right = btnX + ITEM_WIDTH;
			mRev2BtnDst.bottom = btnY + ITEM_HEIGHT;
		}
	}

	// --------------------------
	// アイテムを使用するとき喋る
	// --------------------------
	public void itemTalk(int idx, int itemNum) {
		// Shows the item's icon as a speech message from unit idx; itemNum must be 1–18.
		Bitmap img = mItemImg[itemNum - 1];
		mView.msgBox.setTalk(idx, img);
	}

	//---------------------------------
	//状態更新（デバフ自動解除、毒ダメージ）
	//---------------------------------
	public void upDateDebuf(DataUnit unit) {
		// Players (idx below 4) count down darkness, binding and wet states, clearing each when
		// its counter reaches 0. The boss counts down only while its weak darkness flag is set,
		// and clearing it leaves dark2 untouched.
		if (unit.idx < 4) {
			// 暗闇デバフ解除
			if (unit.dark || unit.dark2) {
				unit.darkCount--;
				if (unit.darkCount <= 0) {
					unit.dark = false;
					unit.dark2 = false;
				}
			}
			// 　束縛デバフ解除
			if (unit.stopFlag) {
				unit.stopCount--;
				if (unit.stopCount <= 0) {
					unit.stopFlag = false;
				}
			}

			//水濡れ解除
			if (unit.water) {
				unit.waterCount--;
				if (unit.waterCount <= 0) {
					unit.water = false;
				}
			}
		} else {
			if (unit.dark) {
				unit.darkCount--;
				if (unit.darkCount <= 0) {
					unit.dark = false;
				}
			}
		}

		//毒ダメージ
		if (unit.actionFlag) {
			if (unit.poison || unit.poison2) {
				mView.activity.playSE(5);
				float percent = 0.0f;
				if (unit.poison) {
					percent = 0.02f;
				} else if (unit.poison2) {
					percent = 0.07f;
				}
				int poisonDamage = -(int) (unit.maxHp * percent);
				// Damage is at least 1: with 30 max HP and weak poison, (int)(0.6) = 0 is raised
				// to -1.
				if (poisonDamage > -1) {
					poisonDamage = -1;
				}
				mView.damage.setPoison(unit, poisonDamage);
				unit.poisonCount--;
				if (unit.poisonCount <= 0) {
					unit.poison = false;
					unit.poison2 = false;
				}
			}
		}
	}

	public void init() {
		// Empty pieces from doubled or trailing dashes are skipped and anything after five items
		// is ignored. An unknown code still takes a slot, with item number 0.
		String[] code = myItem.split("-");
		int idx = 0;
		for (int i = 0; i < code.length && idx < MAX_ITEM_SLOT; i++) {
			if (!code[i].equals("")) {
				int num = getItemNum(code[i]);
				mItemNum[idx] = num;
				mItemNameLable[idx] = new LibFrameText(15);
				// Name labels are centred at x = 32 + 145·idx + 76, so slot 0 is centred at 108,
				// slot 1 at 253, all at y 1290.
				float x = (idx * ITEM_WIDTH) + 32;
				mItemNameLable[idx]
						.setCenterText(getItemName(num), x + 88 - 12, 1290);
				idx++;
				if (num == 9) {
					mHaveRevive = true;
				}
				if (num == 10) {
					mHaveRevive2 = true;
				}
			}
		}
		// Must run after the revive flags are set so that the death window and its buttons are
		// sized for the items held.
		upDateRevBtn();
	}

	/**
	 * Maps the eighteen item code strings to numbers 1–18 and any other string to 0; getItemCode
	 * is its exact inverse.
	 */
	private int getItemNum(String code) {
		int num = 0;
		if (code.equals("item0_1w")) {
			num = 1;
		} else if (code.equals("item0_1s")) {
			num = 2;
		} else if (code.equals("item12_1w")) {
			num = 3;
		} else if (code.equals("item12_1s")) {
			num = 4;
		} else if (code.equals("item12_2w")) {
			num = 5;
		} else if (code.equals("item12_2s")) {
			num = 6;
		} else if (code.equals("item0_6w")) {
			num = 7;
		} else if (code.equals("item0_6s")) {
			num = 8;
		} else if (code.equals("item0_2w")) {
			num = 9;
		} else if (code.equals("item0_2s")) {
			num = 10;
		} else if (code.equals("item0_5w")) {
			num = 11;
		} else if (code.equals("item0_5s")) {
			num = 12;
		} else if (code.equals("item0_3w")) {
			num = 13;
		} else if (code.equals("item0_3s")) {
			num = 14;
		} else if (code.equals("item0_4s")) {
			num = 15;
		} else if (code.equals("item0_7s")) {
			num = 16;
		} else if (code.equals("item0_8w")) {
			num = 17;
		} else if (code.equals("item0_8s")) {
			num = 18;
		}
		return num;
	}

	/**
	 * Returns the empty string for numbers outside 1–18.
	 */
	private String getItemCode(int itemNum) {
		String code = "";
		if (itemNum == 1) {
			code = "item0_1w";
		} else if (itemNum == 2) {
			code = "item0_1s";
		} else if (itemNum == 3) {
			code = "item12_1w";
		} else if (itemNum == 4) {
			code = "item12_1s";
		} else if (itemNum == 5) {
			code = "item12_2w";
		} else if (itemNum == 6) {
			code = "item12_2s";
		} else if (itemNum == 7) {
			code = "item0_6w";
		} else if (itemNum == 8) {
			code = "item0_6s";
		} else if (itemNum == 9) {
			code = "item0_2w";
		} else if (itemNum == 10) {
			code = "item0_2s";
		} else if (itemNum == 11) {
			code = "item0_5w";
		} else if (itemNum == 12) {
			code = "item0_5s";
		} else if (itemNum == 13) {
			code = "item0_3w";
		} else if (itemNum == 14) {
			code = "item0_3s";
		} else if (itemNum == 15) {
			code = "item0_4s";
		} else if (itemNum == 16) {
			code = "item0_7s";
		} else if (itemNum == 17) {
			code = "item0_8w";
		} else if (itemNum == 18) {
			code = "item0_8s";
		}
		return code;
	}

	/**
	 * Returns the slot label for an item number in Japanese when the activity's language is "ja",
	 * and in English otherwise; it is empty for unknown numbers.
	 */
	public String getItemName(int itemNum) {
		String code = "";
		String lang = mView.activity.lang;
		if ("ja".equals(lang)) {
			if (itemNum == 1) {
				code = "HP回復(弱)";
			} else if (itemNum == 2) {
				code = "HP回復(強)";
			} else if (itemNum == 3) {
				code = "行動回復(弱)";
			} else if (itemNum == 4) {
				code = "行動回復(強)";
			} else if (itemNum == 5) {
				code = "必殺回復(弱)";
			} else if(itemNum == 6){
				code = "必殺回復(強)";
			} else if(itemNum==7){
				code = "サンダー(弱)";
			} else if(itemNum==8){
				code = "サンダー(強)";
			} else if(itemNum==9){
				code = "蘇生(弱)";
			} else if(itemNum==10){
				code = "蘇生(強)";
			} else if(itemNum==11){
				code = "暗闇(弱)";
			} else if(itemNum==12){
				code = "暗闇(強)";
			} else if(itemNum==13){
				code = "毒(弱)";
			} else if(itemNum==14){
				code = "毒(強)";
			} else if(itemNum==15){
				code = "チェンジ";
			} else if(itemNum==16){
				code = "万能薬";
			} else if(itemNum==17){
				code = "窮鼠(弱)";
			} else if(itemNum==18){
				code = "窮鼠(強)";
			}
		} else {
			if (itemNum == 1) {
				code = "Heal(w)";
			} else if (itemNum == 2) {
				code = "Heal(s)";
			} else if (itemNum == 3) {
				code = "Turn(w)";
			} else if (itemNum == 4) {
				code = "Turn(s)";
			} else if (itemNum == 5) {
				code = "SP(w)";
			} else if(itemNum == 6){
				code = "SP(s)";
			} else if(itemNum == 7){
				code = "Thunder(w)";
			} else if(itemNum == 8){
				code = "Thunder(s)";
			} else if(itemNum == 9){
				code = "Revive(w)";
			} else if(itemNum == 10){
				code = "Revive(s)";
			} else if(itemNum == 11){
				code = "Darkness(w)";
			} else if(itemNum == 12){
				code = "Darkness(s)";
			} else if(itemNum == 13){
				code = "Poison(w)";
			} else if(itemNum == 14){
				code = "Poison(s)";
			} else if(itemNum == 15){
				code = "Change(s)";
			} else if(itemNum == 16){
				code = "HealStatus(s)";
			} else if(itemNum == 17){
				code = "Rat(w)";
			} else if(itemNum == 18){
				code = "Rat(s)";
			}
		}
		return code;
	}

	//---------------------------------
	//文字列暗号化
	//---------------------------------
	private String GetEncryptionText(int gameScoreId, String itemText) {
		// The user id is split into quotient and remainder by 31, e.g. 100 gives 3 and 7. The item
		// code is then handled as up to two parts separated by underscores.
		long secretNum1 = gameScoreId / 31;
		long secretNum2 = gameScoreId % 31;
		long[] secretNum3 = new long[2];
		long[] secretNum4 = new long[2];
		String[] tempStrArray = new String[2];
		for (int i = 0; i < 2; i++) {
			tempStrArray[i] = "";
			secretNum3[i] = 0;
			secretNum4[i] = 0;
		}

		int arrayCnt = 0;
		// Each letter or digit becomes a two-digit number via GetAlphabetNum and the numbers are
		// concatenated. For "item0_1w", "item0" becomes 1930152337, which gives 7·n/41 = 329538203
		// and 7·n%41 = 36.
		for (int i = 0; i < itemText.length(); i++) {
			if ("_".equals(String.valueOf(itemText.charAt(i)))) {
				if (arrayCnt < 2) {
					long wkLong1 = Long.parseLong(tempStrArray[arrayCnt]);
					secretNum3[arrayCnt] = 7 * wkLong1 / 41;
					secretNum4[arrayCnt] = 7 * wkLong1 % 41;
					arrayCnt++;
				}
			} else {
				tempStrArray[arrayCnt] += String.valueOf(GetAlphabetNum(String
						.valueOf(itemText.charAt(i))));
			}
		}

		// The text after the last underscore is only closed off here, so "1w" becomes 3833, giving
		// 654 and 17. With no underscore, the first part is never converted and both of its values
		// stay 0.
		if (arrayCnt == 1) {
			long wkLong1 = Long.parseLong(tempStrArray[arrayCnt]);
			secretNum3[arrayCnt] = 7 * wkLong1 / 41;
			secretNum4[arrayCnt] = 7 * wkLong1 % 41;
		}
		long wkLong = secretNum1 + secretNum2;
		for (int i = 0; i <= arrayCnt; i++) {
			wkLong = wkLong + secretNum3[i] + secretNum4[i];
		}
		// The check value is the sum of all parts mod 37. Id 100 with "item0_1w" sums to
		// 329538920, which gives 11 and the text "11,3,7,329538203,36,654,17,".
		long hash = wkLong % 37;
		String encryptionText = String.valueOf(hash) + ","
				+ String.valueOf(secretNum1) + "," + String.valueOf(secretNum2)
				+ ",";
		for (int i = 0; i <= arrayCnt; i++) {
			encryptionText += String.valueOf(secretNum3[i]) + ","
					+ String.valueOf(secretNum4[i]) + ",";
		}
		return encryptionText;
	}

	/**
	 * Letters a–z map to 11–36 and digits 0–9 to 37–46, so every character yields exactly two
	 * digits. Any other character gives 0, which adds a single digit.
	 */
	private int GetAlphabetNum(String alphabet) {
		int alphabetNum = 0;
		if (alphabet.equals("a")) {
			alphabetNum = 11;
		} else if (alphabet.equals("b")) {
			alphabetNum = 12;
		} else if (alphabet.equals("c")) {
			alphabetNum = 13;
		} else if (alphabet.equals("d")) {
			alphabetNum = 14;
		} else if (alphabet.equals("e")) {
			alphabetNum = 15;
		} else if (alphabet.equals("f")) {
			alphabetNum = 16;
		} else if (alphabet.equals("g")) {
			alphabetNum = 17;
		} else if (alphabet.equals("h")) {
			alphabetNum = 18;
		} else if (alphabet.equals("i")) {
			alphabetNum = 19;
		} else if (alphabet.equals("j")) {
			alphabetNum = 20;
		} else if (alphabet.equals("k")) {
			alphabetNum = 21;
		} else if (alphabet.equals("l")) {
			alphabetNum = 22;
		} else if (alphabet.equals("m")) {
			alphabetNum = 23;
		} else if (alphabet.equals("n")) {
			alphabetNum = 24;
		} else if (alphabet.equals("o")) {
			alphabetNum = 25;
		} else if (alphabet.equals("p")) {
			alphabetNum = 26;
		} else if (alphabet.equals("q")) {
			alphabetNum = 27;
		} else if (alphabet.equals("r")) {
			alphabetNum = 28;
		} else if (alphabet.equals("s")) {
			alphabetNum = 29;
		} else if (alphabet.equals("t")) {
			alphabetNum = 30;
		} else if (alphabet.equals("u")) {
			alphabetNum = 31;
		} else if (alphabet.equals("v")) {
			alphabetNum = 32;
		} else if (alphabet.equals("w")) {
			alphabetNum = 33;
		} else if (alphabet.equals("x")) {
			alphabetNum = 34;
		} else if (alphabet.equals("y")) {
			alphabetNum = 35;
		} else if (alphabet.equals("z")) {
			alphabetNum = 36;
		} else if (alphabet.equals("0")) {
			alphabetNum = 37;
		} else if (alphabet.equals("1")) {
			alphabetNum = 38;
		} else if (alphabet.equals("2")) {
			alphabetNum = 39;
		} else if (alphabet.equals("3")) {
			alphabetNum = 40;
		} else if (alphabet.equals("4")) {
			alphabetNum = 41;
		} else if (alphabet.equals("5")) {
			alphabetNum = 42;
		} else if (alphabet.equals("6")) {
			alphabetNum = 43;
		} else if (alphabet.equals("7")) {
			alphabetNum = 44;
		} else if (alphabet.equals("8")) {
			alphabetNum = 45;
		} else if (alphabet.equals("9")) {
			alphabetNum = 46;
		}
		return alphabetNum;
	}

	/**
	 * Recycles the bar, icon and button bitmaps and nulls them, so draw and itemTalk must not be
	 * called afterwards.
	 */
	public void release() {
		if (mBoxImg != null) {
			mBoxImg.recycle();
			mBoxImg = null;
		}

		if (mItemImg != null) {
			for (Bitmap b : mItemImg) {
				if (b != null) {
					b.recycle();
				}
			}
			mItemImg = null;
		}

		if (mItemBtnImg != null) {
			mItemBtnImg.recycle();
			mItemBtnImg = null;
		}
	}
}
