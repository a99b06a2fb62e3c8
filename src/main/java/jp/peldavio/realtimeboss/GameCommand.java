/*
 * Runs the row of five battle command buttons for the player's own unit. upDate recomputes which
 * buttons are enabled from the unit's gauges, death flag and current target, and runs a 10.0
 * countdown. draw paints the buttons, grey overlays, the text board and the timer. touchUp or a
 * countdown timeout builds a DataCommand, which goes into the view's commandSubList when the unit
 * is the host and is otherwise sent through libUDP. Images are loaded in the constructor, and
 * release recycles them, so it belongs after the last draw.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.math.BigDecimal;

import jp.peldavio.dorakenbrowser2.R;

public class GameCommand {
	/**
	 * Button indexes 0 to 4 match COMMAND_ATK to COMMAND_CHRG, so a button index also serves as
	 * the command kind.
	 */
	private static final int MAX_BUTTON = 5;
	/**
	 * Values 0 to 34 index mArrBoardText, and the COMMAND values are also stored in
	 * DataCommand.kind.
	 */
	final static int COMMAND_ATK = 0;
	final static int COMMAND_DEF = 1;
	final static int COMMAND_ITEM = 2;
	final static int COMMAND_HEAL = 3;
	final static int COMMAND_CHRG = 4;
	final static int COMMAND_SKILL = 5;
	final static int COMMAND_COMBO = 6;
	final static int COMMAND_LINE = 7;
	final static int COMMAND_MAGIC = 8;
	final static int COMMAND_USUALLY = 9;
	final static int COMMAND_ATK_2 = 10;
	final static int COMMAND_ATK_3 = 11;
	final static int COMMAND_ATK_4 = 12;
	final static int COMMAND_DEF_2 = 13;
	final static int COMMAND_DEF_3 = 14;
	final static int COMMAND_DEF_4 = 15;
	final static int COMMAND_HEAL_2 = 16;
	final static int COMMAND_HEAL_3 = 17;
	final static int COMMAND_HEAL_4 = 18;
	final static int COMMAND_CHRG_2 = 19;
	final static int COMMAND_CHRG_3 = 20;
	final static int COMMAND_CHRG_4 = 21;
	final static int COMMAND_SKILL_2 = 22;
	final static int COMMAND_SKILL_3 = 23;
	final static int COMMAND_SKILL_4 = 24;
	final static int BOSS_POISON = 25;
	final static int BOSS_DARK = 26;
	final static int BOSS_FREEZE = 27;
	final static int BOSS_TIME_STOP = 28;
	final static int BOSS_SHIELD = 29;
	final static int BOSS_FOG = 30;
	final static int BOSS_FIRE = 31;
	final static int BOSS_SWORD = 32;
	final static int BOSS_THUNDER2 = 33;
	final static int BOSS_WATER = 34;
	/**
	 * BigDecimal keeps the countdown at one exact decimal: 10.0 minus 0.1 gives 9.9, not a float
	 * approximation.
	 */
	private final static BigDecimal TIME_10 = new BigDecimal("10.0");
	private final static BigDecimal TIME_01 = new BigDecimal("0.1");
	final static BigDecimal TIME_0 = new BigDecimal("0.0");
	private BattleView mView;
	private BattleActivity mActivity;
	/**
	 * Rebuilt on every upDate; a false entry means the button is drawn greyed and touchUp ignores
	 * it.
	 */
	private boolean[] mButtonFlag = new boolean[MAX_BUTTON];
	private Bitmap mBlackImg, mBoardImg;
	private String mBoardText;
	private LibText mFrameText18, mFrameText24, mFrameText46, mFrameText56;
	private final static int COMMAND_WIDTH = 150;
	private final static int COMMAND_HEIGHT = 94;
	private final static int BOARD_WIDTH = 560;
	private final static int BOARD_HEIGHT = 80;
	private final static int COMMAND_SKILL2_WIDTH = 220;
	private final static int COMMAND_SKILL2_HEIGHT = 180;
	private Rect mBtnSrc = new Rect(0, 0, COMMAND_WIDTH, COMMAND_HEIGHT);
	private Rect mSpBtnSrc = new Rect(0, 0, COMMAND_SKILL2_WIDTH, COMMAND_SKILL2_HEIGHT);
	/**
	 * Slot 5 is the enlarged rectangle used for one frame of the skill animation on the charge
	 * button.
	 */
	private RectF[] mBtnDst = new RectF[MAX_BUTTON + 1];
	private Rect[] mButtonRect = new Rect[MAX_BUTTON];
	/**
	 * Entries 0 to 4 are drawn for buttons 0 to 4; entries 5 and 6 are the two skill frames shown
	 * on the charge slot.
	 */
	private Bitmap[] mCommandImg = new Bitmap[7];
	private String[] mArrBoardText;
	/**
	 * Set to 10.0 when a selection window opens and to 0.0 after a command is issued.
	 */
	BigDecimal commandTime = TIME_0;
	/**
	 * True while a countdown window is open; clearing it makes the next ready upDate restart at
	 * 10.0.
	 */
	private boolean commandSelectFlag;
	/**
	 * Counts upDate calls since the last 0.1 step.
	 */
	private int commandTimeCount;
	/**
	 * While true, the countdown holds its value without resetting.
	 */
	boolean stopCommandTime;
	
	public GameCommand(BattleView view) {
		mView = view;
		mActivity = mView.activity;
		mFrameText18 = new LibText(18);
		mFrameText24 = new LibText(24);
		mFrameText46 = new LibText(46);
		mFrameText56 = new LibText(56);
		// Holds 35 labels indexed by the COMMAND and BOSS values; any language other than "ja"
		// gets the English set.
		mArrBoardText = new String[35];
		if("ja".equals(mActivity.lang)) {
			mArrBoardText[0] = "攻撃";
			mArrBoardText[1] = "防御";
			mArrBoardText[2] = "アイテム";
			mArrBoardText[3] = "回復";
			mArrBoardText[4] = "ためる";
			mArrBoardText[5] = "必殺";
			mArrBoardText[6] = "連続攻撃";
			mArrBoardText[7] = "ライン攻撃";
			mArrBoardText[8] = "魔法攻撃";
			mArrBoardText[9] = "降弾攻撃";
			mArrBoardText[10] = "2人攻撃連携";
			mArrBoardText[11] = "3人攻撃連携";
			mArrBoardText[12] = "4人攻撃連携";
			mArrBoardText[13] = "2人防御連携";
			mArrBoardText[14] = "3人防御連携";
			mArrBoardText[15] = "4人防御連携";
			mArrBoardText[16] = "2人回復連携";
			mArrBoardText[17] = "3人回復連携";
			mArrBoardText[18] = "4人回復連携";
			mArrBoardText[19] = "2人ためる連携";
			mArrBoardText[20] = "3人ためる連携";
			mArrBoardText[21] = "4人ためる連携";
			mArrBoardText[22] = "2人必殺連携";
			mArrBoardText[23] = "3人必殺連携";
			mArrBoardText[24] = "4人必殺連携";
			mArrBoardText[25] = "毒";
			mArrBoardText[26] = "暗闇";
			mArrBoardText[27] = "電磁波(行動禁止)";
			mArrBoardText[28] = "時を止める(行動禁止)";
			mArrBoardText[29] = "シールド";
			mArrBoardText[30] = "霧";
			mArrBoardText[31] = "火炎";
			mArrBoardText[32] = "降剣";
			mArrBoardText[33] = "雷";
			mArrBoardText[34] = "水(必殺禁止)";
		}
		else {
			mArrBoardText[0] = "attack";
			mArrBoardText[1] = "defense";
			mArrBoardText[2] = "item";
			mArrBoardText[3] = "recovery";
			mArrBoardText[4] = "charge";
			mArrBoardText[5] = "SP";
			mArrBoardText[6] = "Combo attack";
			mArrBoardText[7] = "Line attack";
			mArrBoardText[8] = "Magic attack";
			mArrBoardText[9] = "Usually attack";
			mArrBoardText[10] = "Attack coop2";
			mArrBoardText[11] = "Attack coop3";
			mArrBoardText[12] = "Attack coop4";
			mArrBoardText[13] = "Defense coop2";
			mArrBoardText[14] = "Defense coop3";
			mArrBoardText[15] = "Defense coop4";
			mArrBoardText[16] = "recovery coop2";
			mArrBoardText[17] = "recovery coop3";
			mArrBoardText[18] = "recovery coop4";
			mArrBoardText[19] = "charge coop2";
			mArrBoardText[20] = "charge coop3";
			mArrBoardText[21] = "charge coop4";
			mArrBoardText[22] = "SP coop2";
			mArrBoardText[23] = "SP coop3";
			mArrBoardText[24] = "SP coop4";
			mArrBoardText[25] = "Poison";
			mArrBoardText[26] = "Darkness";
			mArrBoardText[27] = "Electro waves(Action ban)";
			mArrBoardText[28] = "Time stop(Action ban)";
			mArrBoardText[29] = "Shield";
			mArrBoardText[30] = "Fog";
			mArrBoardText[31] = "Fire";
			mArrBoardText[32] = "Sword";
			mArrBoardText[33] = "Thunder";
			mArrBoardText[34] = "Water(SP ban)";
		}
		loadImg(mView);
		// Buttons sit at y 1100, 165 px apart: x is 15, 180, 345, 510 and 675, each 150 by 94.
		for(int i = 0; i < MAX_BUTTON; i++) {
			int x = 15 + 165 * i;
			int y = 1100;
			mButtonRect[i] = new Rect(x, y, x + COMMAND_WIDTH, y + COMMAND_HEIGHT);
			mBtnDst[i] = new RectF(x, y, x + COMMAND_WIDTH, y + COMMAND_HEIGHT);
			if(i == 4) {
				// enlarged skill button, centred on the last button
				x -= (COMMAND_SKILL2_WIDTH - COMMAND_WIDTH) / 2;
				// For i 4: x = 675 - 35 = 640 and y = 1100 - 43 = 1057, so the 220 by 180 image
				// spans 640 to 860 and 1057 to 1237.
				y -= (COMMAND_SKILL2_HEIGHT - COMMAND_HEIGHT) / 2;
				mBtnDst[5] = new RectF(x, y, x + COMMAND_SKILL2_WIDTH, y + COMMAND_SKILL2_HEIGHT);
			}
		}
	}
	
	public void upDate() {
		// Clearing first means no button stays enabled once the scene changes or the unit dies.
		for(int i = 0; i < MAX_BUTTON; i++) {
			mButtonFlag[i] = false;
		}
		int gameScene = mView.getGameScene();
		int myIdx = mView.unit.myIdx;
		DataUnit myCharaData = mView.unit.unitData[myIdx];
		if(gameScene == BattleView.SCENE_BATTLE && !myCharaData.deathFlag) {
			// Below 1000 action only the item button works, and the countdown does not run.
			if(myCharaData.actionVal < 1000) {
				mButtonFlag[COMMAND_ITEM] = true;
			}
			else {
				int targetIdx = mView.target.myTargetIdx;
				DataUnit targetCharaData = mView.unit.unitData[targetIdx];
				if(targetIdx >= 4 && !targetCharaData.deathFlag) {
					mButtonFlag[COMMAND_ATK] = true;
				}
				mButtonFlag[COMMAND_DEF] = true;
				mButtonFlag[COMMAND_ITEM] = true;
				if(myCharaData.canHeal > 0) {
					mButtonFlag[COMMAND_HEAL] = true;
				}
				// With a full skill gauge, charge is enabled for targets at index 4 or above, or
				// another unit below 4, but not self; with a partial gauge it is always enabled.
				if(myCharaData.skillVal >= 1000) {
					if(targetIdx >= 4) {
						mButtonFlag[COMMAND_CHRG] = true;
					}
					else if(targetIdx != myIdx) {
						mButtonFlag[COMMAND_CHRG] = true;
					}
				}
				else {
					mButtonFlag[COMMAND_CHRG] = true;
				}
				if(!commandSelectFlag) {
					commandSelectFlag = true;
					commandTimeCount = 0;
					commandTime = TIME_10;
				}
				else if(!stopCommandTime) {
					// count down 0.1 every 3 updates
					commandTimeCount++;
					// One 0.1 step every 3 calls, so a full 10.0 window lasts 300 updates; at or
					// below zero it clamps to 0.0 and auto-commands.
					if(commandTimeCount >= 3) {
						commandTimeCount = 0;
						commandTime = commandTime.subtract(TIME_01);
						if(commandTime.floatValue() <= 0) {
							commandTime = TIME_0;
							autoCommand();
						}
					}
				}
			}
		}
	}
	
	public void draw(Canvas canvas) {
		for(int i = 0; i < MAX_BUTTON; i++) {
			DataUnit myCharaData = mView.unit.unitData[mView.unit.myIdx];
			int targetIdx = mView.target.myTargetIdx;
			int actionVal = myCharaData.actionVal;
			int skillVal = myCharaData.skillVal;
			// On the charge slot, a full gauge with a target at index 4 or above shows the skill
			// images; animation only runs while the unit is ready and alive.
			if(i == COMMAND_CHRG && skillVal >= 1000 && targetIdx >= 4) {
				int animeNum = 0;
				if(actionVal >= 1000 && !myCharaData.deathFlag) {
					animeNum = mView.animeNum;
				}
				// Frame 1 draws mCommandImg[6] into the enlarged slot 5; frame 0 draws
				// mCommandImg[5] in the normal slot.
				if(animeNum == 1) {
					canvas.drawBitmap(mCommandImg[i + 1 + animeNum], mSpBtnSrc, mBtnDst[i + 1], null);
				}
				else {
					canvas.drawBitmap(mCommandImg[i + 1 + animeNum], mBtnSrc, mBtnDst[i], null);
				}
			}
			else {
				canvas.drawBitmap(mCommandImg[i], mBtnSrc, mBtnDst[i], null);
			}
		}
		for(int i = 0; i < MAX_BUTTON; i++) {
			// Overlays are drawn after all buttons so they cover the skill images as well.
			if(!mButtonFlag[i]) {
				canvas.drawBitmap(mBlackImg, mBtnSrc, mBtnDst[i], null);
			}
		}
		// Null or empty text hides the board; the board is drawn at 140,10 with its text centred
		// at x 420.
		if(mBoardText != null && !"".equals(mBoardText)) {
			canvas.drawBitmap(mBoardImg, 140, 10, null);
			mFrameText46.drawCenter(mBoardText, 420, 50, canvas);
		}
		DataUnit myCharaData = mView.unit.unitData[mView.unit.myIdx];
		String rightText, centerText;
		if("ja".equals(mView.activity.lang)) {
			rightText = "あと " + myCharaData.canHeal + "回";
			centerText = "コマンド選択時間";
		}
		else {
			rightText = "last " + myCharaData.canHeal + "times";
			centerText = "Command Time";
		}
		// x 585 is the centre of the heal button (510 to 660), so the remaining heal count sits
		// under it.
		mFrameText24.drawCenter(rightText, 585, 1212, canvas);
		mFrameText18.drawCenter(centerText, 420, 1280, canvas);
		// toPlainString gives strings such as "10.0", "9.9" and "0.0".
		String commandTimeText = commandTime.toPlainString();
		mFrameText56.drawCenter(commandTimeText, 420, 1240, canvas);
	}
	
	public void touchUp(Point pointDown, Point pointUp) {
		int myIdx = mView.unit.myIdx;
		int targetIdx = mView.target.myTargetIdx;
		DataUnit myCharaData = mView.unit.unitData[myIdx];
		DataUnit targetCharaData = mView.unit.unitData[targetIdx];
		for(int i = 0; i < MAX_BUTTON; i++) {
			// Both press and release must land inside the same enabled button, so a drag that
			// leaves the button does nothing.
			if(mButtonRect[i].contains(pointDown.x, pointDown.y) && mButtonRect[i].contains(pointUp.x, pointUp.y) && mButtonFlag[i]) {
				if(i == COMMAND_ITEM) {
					// Item toggles the item box, state 0 to 2 and 1 to 3, leaving other states
					// alone; it uses no action and does not stop the countdown.
					if(mView.itemBox.state == 0) {
						mView.activity.playSE(9);
						mView.itemBox.state = 2;
					}
					else if(mView.itemBox.state == 1) {
						mView.activity.playSE(9);
						mView.itemBox.state = 3;
					}
				}
				else {
					// State 2 is set below when a command goes out, so repeat taps are ignored
					// until that state changes.
					if(myCharaData.state == 2) {
						return;
					}
					mView.activity.playSE(0);
					commandSelectFlag = false;
					commandTime = TIME_0;
					// Zeroing the action gauge makes the next upDate grey every button except item
					// until the gauge reaches 1000 again.
					myCharaData.actionVal = 0;
					myCharaData.state = 2;
					DataCommand commandData = new DataCommand();
					commandData.userIdx = new int[1];
					commandData.userIdx[0] = myCharaData.idx;
					commandData.kind = i;
					// Defending a target at index 4 or above is redirected to the user.
					if(i == COMMAND_DEF && targetCharaData.idx >= 4) {
						targetCharaData = myCharaData;
					}
					// upDate enables heal only while canHeal is positive; each heal uses one, and
					// a target at index 4 or above becomes the user.
					if(i == COMMAND_HEAL) {
						myCharaData.canHeal--;
						if(targetCharaData.idx >= 4) {
							targetCharaData = myCharaData;
						}
					}
					// A full gauge aimed at index 4 or above becomes COMMAND_SKILL and empties the
					// gauge; a partial gauge aimed there charges the user instead.
					if(i == COMMAND_CHRG) {
						if(myCharaData.skillVal >= 1000) {
							if(targetIdx >= 4) {
								commandData.kind = COMMAND_SKILL;
								myCharaData.skillVal = 0;
							}
						}
						else if(targetIdx >= 4) {
							targetCharaData = myCharaData;
						}
					}
					commandData.targetIdx = new int[1];
					commandData.targetIdx[0] = targetCharaData.idx;
					commandData.damage = new int[1];
					// Damage is computed after kind and target are final, so a redirected or
					// upgraded command is valued correctly.
					commandData.damage[0] = mView.damage.getDamage(commandData.kind, myCharaData, targetCharaData);
					// The host queues its own command locally; other units send it over UDP.
					if(myCharaData.idx == mView.unit.hostIdx) {
						mView.unit.commandSubList.add(commandData);
					}
					else {
						mView.libUDP.sendCommand(commandData);
					}
				}
			}
		}
	}
	
	/**
	 * On timeout the unit always attacks; an own-side target is swapped for unit 4, else 5 if
	 * alive, otherwise 6 without checking it.
	 */
	private void autoCommand() {
		mView.activity.playSE(0);
		commandSelectFlag = false;
		DataUnit myCharaData = mView.unit.unitData[mView.unit.myIdx];
		myCharaData.actionVal = 0;
		myCharaData.state = 2;
		int targetIdx = mView.target.myTargetIdx;
		if(targetIdx < 4) {
			if(mView.unit.unitData[4].deathFlag == false) {
				targetIdx = 4;
			}
			else if(mView.unit.unitData[5].deathFlag == false) {
				targetIdx = 5;
			}
			else {
				targetIdx = 6;
			}
		}
		DataUnit targetCharaData = mView.unit.unitData[targetIdx];
		DataCommand commandData = new DataCommand();
		commandData.userIdx = new int[1];
		commandData.userIdx[0] = myCharaData.idx;
		commandData.kind = COMMAND_ATK;
		commandData.targetIdx = new int[1];
		commandData.targetIdx[0] = targetCharaData.idx;
		commandData.damage = new int[1];
		commandData.damage[0] = mView.damage.getDamage(commandData.kind, myCharaData, targetCharaData);
		if(myCharaData.idx == mView.unit.hostIdx) {
			mView.unit.commandSubList.add(commandData);
		}
		else {
			mView.libUDP.sendCommand(commandData);
		}
	}
	
	public void setBoardText(int idx) {
		// The colour stays on the shared 46 px text until the next set call; idx must be 0 to 34.
		mFrameText46.setTextColor(Color.rgb(255, 255, 255));
		mBoardText = mArrBoardText[idx];
	}
	
	public void setBoardRedText(int idx) {
		// Pale red variant of setBoardText.
		mFrameText46.setTextColor(Color.rgb(255, 200, 200));
		mBoardText = mArrBoardText[idx];
	}
	
	public void resetBoardText() {
		// Null hides the board in draw.
		mBoardText = null;
	}
	
	private void loadImg(BattleView view) {
		Resources res = view.resources;
		String lang = view.activity.lang;
		// Language picks the image set; the layout and the other bitmaps are the same for both.
		if(lang.equals("ja")) {
			mCommandImg[0] = BitmapFactory.decodeResource(res, R.drawable.attack_button);
			mCommandImg[1] = BitmapFactory.decodeResource(res, R.drawable.defense_button);
			mCommandImg[2] = BitmapFactory.decodeResource(res, R.drawable.item_jp);
			mCommandImg[3] = BitmapFactory.decodeResource(res, R.drawable.item_button);
			mCommandImg[4] = BitmapFactory.decodeResource(res, R.drawable.charge_button);
			mCommandImg[5] = BitmapFactory.decodeResource(res, R.drawable.skill_button);
			mCommandImg[6] = BitmapFactory.decodeResource(res, R.drawable.skill_button_eff);
		}
		else {
			mCommandImg[0] = BitmapFactory.decodeResource(res, R.drawable.attack_button_en);
			mCommandImg[1] = BitmapFactory.decodeResource(res, R.drawable.defense_button_en);
			mCommandImg[2] = BitmapFactory.decodeResource(res, R.drawable.item_en);
			mCommandImg[3] = BitmapFactory.decodeResource(res, R.drawable.item_button_en);
			mCommandImg[4] = BitmapFactory.decodeResource(res, R.drawable.charge_button_en);
			mCommandImg[5] = BitmapFactory.decodeResource(res, R.drawable.skill_button_en);
			mCommandImg[6] = BitmapFactory.decodeResource(res, R.drawable.skill_button_eff_en);
		}
		mBlackImg = BitmapFactory.decodeResource(res, R.drawable.black_button);
		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.board);
		// The board is scaled to 560 by 80 and the decoded original is recycled, keeping only the
		// scaled copy.
		mBoardImg = Bitmap.createScaledBitmap(bitmap, BOARD_WIDTH, BOARD_HEIGHT, true);
		bitmap.recycle();
	}
	
	public void release() {
		// Fields are nulled after recycling, so a second call skips them.
		if(mCommandImg != null) {
			for(Bitmap bmp: mCommandImg) {
				bmp.recycle();
			}
			mCommandImg = null;
		}
		if(mBlackImg != null) {
			mBlackImg.recycle();
			mBlackImg = null;
		}
		if(mBoardImg != null) {
			mBoardImg.recycle();
			mBoardImg = null;
		}
	}
}
