/*
 * Runs the player's command bar on the battle screen: it draws five command buttons, turns taps on
 * them into DataAction commands, and runs a ten-second countdown that picks an attack when it
 * expires. upDate arms the countdown only when both units' action gauges have reached 1000 and the
 * player has not chosen yet, then ticks it down. touchUp and autoCommand both build a command and
 * pass it to setCmd. On the host, setCmd applies the command at once through cmdOk and queues it
 * in the unit's command list; on a client it sends the command and applies it only when cmdOk() is
 * called.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import java.math.BigDecimal;

import jp.peldavio.dorakenbrowser2.R;

// コマンド関係のクラス
public class GameCommand {
	private BattleView mView;
	private BattleActivity mActivity;

	/**
	 * Counts upDate calls since the last tick; the countdown drops 0.1 on every second call.
	 */
	private int mCmdTimeCount; // time計算用
	boolean cmdTimeFlag;	// コマンド選択時間を進めるフラグ
	/**
	 * Remaining command time in seconds, kept as a BigDecimal with one decimal place so repeated
	 * subtraction of 0.1 prints exact values such as 9.9 instead of float drift.
	 */
	private BigDecimal mCmdTime;

	private static final BigDecimal TIME_0  = new BigDecimal("0.0");
	private static final BigDecimal TIME_01 = new BigDecimal("0.1");
	private static final BigDecimal TIME_10 = new BigDecimal("10.0");

	/**
	 * Vertical positions of the countdown value and its caption; both are centred on x 420.
	 */
	final static int CMD_TIME_TOP      = 1162;
	final static int CMD_TIME_TEXT_TOP = 1237;

	final static int BTN_TOP = 1020;

	final static int CMD_ATK        = 0;
	final static int CMD_DEF        = 1;
	final static int CMD_BACK       = 2;
	final static int CMD_HEAL       = 3;
	final static int CMD_CHRG       = 4;
	final static int CMD_SKL        = 5;
	final static int CMD_ITM        = 6;
	final static int CMD_CENTER_ATK = 7;
	final static int CMD_CANCEL     = 8; // コマンドキャンセル用

	private final static int MAX_BTN = 5;
	private LibImg mBtnImg[] = new LibImg[MAX_BTN];
	private LibImg mSklBtnImg[] = new LibImg[2]; // 必殺ボタン(通常・点滅)

	private LibImg mBlackFilterImg; // 半透明フィルタ用

	/**
	 * Evaluates to 150; with the 15 px gap in initBtn, buttons start at x 15, 180, 345, 510 and
	 * 675.
	 */
	private final static int BTN_WIDTH  = 60 * 15 / 6;
	private final static int BTN_HEIGHT = 94;
	/**
	 * The blinking special image is 70 px wider and 86 px taller, and initBtn places it so it
	 * overhangs the charge slot by 35 px left and right and 43 px above and below.
	 */
	private final static int SKL_EFF_BTN_WIDTH =  BTN_WIDTH + 70;   // 必殺ボタンポイント用
	private final static int SKL_EFF_BTN_HEIGHT = BTN_HEIGHT + 86;

	/**
	 * Hit areas for the buttons, indexed like mBtnImg by command kind 0 to 4.
	 */
	private RectF[] mBtnRect = new RectF[MAX_BTN];

	private LibText mTimeLabel;
	private LibText mTimeLabel2;

	boolean cmdOkFlag; //コマンド決定フラグ(これがtrueにならないとコマンドの再選択が行えない)
	/**
	 * Command kind a client has sent to the host, applied later by cmdOk().
	 */
	private int mSaveCmdkind;

	/**
	 * The activity is read first because the caption text and the button images depend on its
	 * language setting.
	 */
	public GameCommand(BattleView view) {
		mView = view;
		mActivity = mView.activity;

		mTimeLabel = new LibText(60, view);
		resetCmdTime();

		String cmdTimeText = "コマンド選択時間";
		if(!"ja".equals(mActivity.lang)) {
			cmdTimeText = "Command Time";
		}
		mTimeLabel2 = new LibText(24, view);
		mTimeLabel2.setCenterText(cmdTimeText, 420, CMD_TIME_TEXT_TOP);

		initBtn(view);
	}

	public void upDate() {
		if(mView.unit.battleActFlag) return;

		DataUnit myData = mView.unit.unitData[0];
		DataUnit targetData = mView.unit.unitData[1];

		// The countdown runs only while the player is alive, has a full gauge (1000) and has not
		// chosen, and the opponent's gauge is also full.
		if(myData.actVal < 1000 || myData.deathFlag || myData.cmdSelectFlag || targetData.actVal < 1000) return;

		// The first qualifying call only arms the countdown at 10.0 and shows it; ticking starts
		// on the next call.
		if(!cmdTimeFlag) {
			cmdTimeFlag = true;
			mCmdTimeCount = 0;
			mCmdTime = TIME_10; // 決め打ちでいいや
			setCmdTimeLabel();
			return;
		}

		// The countdown pauses while connectImgFlag is set.
		if(mView.connectImgFlag) return;

		mCmdTimeCount++;

		// Two calls per tick: 10.0 reaches 0.0 after 100 ticks, that is 200 calls, and then an
		// attack is chosen automatically.
		if(mCmdTimeCount >= 2) {
			mCmdTimeCount = 0;
			mCmdTime = mCmdTime.subtract(TIME_01);
			setCmdTimeLabel();
			if(mCmdTime.floatValue() <= 0) {
				resetCmdTime();
				autoCommand();
			}
		}
	}

	/**
	 * A button is dimmed with the shared black filter when the gauge is not full, an action is
	 * playing, or, for heal, when no heals remain.
	 */
	public void draw(Canvas canvas){
		boolean actFlag = mView.unit.battleActFlag;
		DataUnit myData = mView.unit.unitData[0];

		boolean maxActVal = false;
		boolean maxSklVal  = false;
		if(!myData.deathFlag){
			if(myData.actVal >= 1000) {
				maxActVal = true;
			}
			if(myData.sklVal >= 1000) {
				maxSklVal = true;
			}
		}

		for(int i = 0; i < MAX_BTN; i++){
			// Slot CMD_CHRG shows the special button once the special gauge is full; it alternates
			// between its two images through mView.animeNum2 only while it can be chosen, so
			// animeNum2 must be 0 or 1.
			if(i == CMD_CHRG && maxSklVal) {
				//必殺
				if(maxActVal && !actFlag) {
					mSklBtnImg[mView.animeNum2].draw(canvas);
				} else {
					mSklBtnImg[0].draw(canvas);
				}
			} else {
				// 通常ボタン
				mBtnImg[i].draw(canvas);
			}
			// 選択できないボタン(ゲージ不足・行動中・回復回数切れ)は暗くする
			if(!maxActVal || actFlag || i == CMD_HEAL && myData.canHeal <= 0) {
				// The one filter image is moved onto each button in turn before drawing.
				mBlackFilterImg.dst = mBtnImg[i].dst;
				mBlackFilterImg.draw(canvas);
			}
		}
		mTimeLabel.draw(canvas);
		mTimeLabel2.draw(canvas);
	}

	/**
	 * A tap counts only if both points lie inside the same button; it is ignored during an action,
	 * while an item is in use, when the player is dead or below a full gauge, and when a command
	 * is already pending.
	 */
	public void touchUp(Point fp, Point cp) {
		if(mView.unit.battleActFlag) return;

		// コマンド選択前(ゲージ満タン・死んでいない状態)の場合に限り読み込む
		DataUnit myData = mView.unit.unitData[0];
		boolean actFlag = false; // ゲージ満タンで待機してる場合
		if(!myData.deathFlag) {
			if(myData.actVal >= 1000) {
				actFlag = true;
			}
		}
		if(!actFlag || mView.itemBox.useItemFlag != -1) {
			return;
		}

		for(int i = 0; i < MAX_BTN; i++) {
			if(mBtnRect[i].contains(fp.x, fp.y) && mBtnRect[i].contains(cp.x, cp.y)) {
				// 回復用
				if(i == CMD_HEAL && myData.canHeal <= 0) return;

				if(myData.cmdSelectFlag == true) {
					Log.v("テスト", "コマンド選択中");
					return;
				}
				// Set before sending so a second tap cannot queue a second command.
				myData.cmdSelectFlag = true;

				boolean maxSklVal = false;
				if(!myData.deathFlag){
					if(myData.sklVal >= 1000) {
						maxSklVal = true;
					}
				}
				int userIn;
				int targetIn = 1;

				DataAction cmdData = new DataAction();
				cmdData.kind = i;
				// Without a full special gauge, CMD_CHRG falls through to the self-targeting case
				// shared by defend, evade and heal; with it, the command becomes CMD_SKL aimed at
				// unit 1. Attack, the default, also aims at unit 1.
				switch (cmdData.kind) {
				case CMD_CHRG:
					if(maxSklVal) {
						cmdData.kind = CMD_SKL;
						userIn = 0;
						targetIn = 1;
						break;
					}
				case CMD_DEF:
				case CMD_BACK:
				case CMD_HEAL:
					userIn = 0;
					targetIn = 0;
					break;
				default:
					userIn = 0;
					targetIn = 1;
					break;
				}
				cmdData.name = cmdData.kind;
				cmdData.userIdx = userIn;
				cmdData.targetIdx = targetIn;
				// The amount is computed on the tapping side and stored in the command before
				// setCmd.
				cmdData.damage = mView.damage.getDamage(cmdData.kind, cmdData.userIdx, cmdData.targetIdx);

				setCmd(cmdData);

				return;
			}
		}
	}

	/**
	 * Runs when the countdown expires: a plain attack on unit 1, skipped if an action is playing,
	 * a command is already pending or an item is in use.
	 */
	private void autoCommand() {
		DataUnit myData = mView.unit.unitData[0];
		if(mView.unit.battleActFlag || myData.cmdSelectFlag || mView.itemBox.useItemFlag != -1) {
			return;
		}
		myData.cmdSelectFlag = true;

		DataAction cmdData = new DataAction();
		cmdData.kind = CMD_ATK;
		cmdData.name = cmdData.kind;
		cmdData.userIdx = 0;
		cmdData.targetIdx = 1;
		cmdData.damage = mView.damage.getDamage(cmdData.kind, cmdData.userIdx, cmdData.targetIdx);

		setCmd(cmdData);
	}

	/**
	 * The host applies the command immediately, calls sendResetAct unless fighting the CPU, then
	 * queues it; a client only sends it and remembers the kind until cmdOk() is called.
	 */
	public void setCmd(DataAction cmdData) {
		LibUDP libUDP = mView.libUDP;

		if(mView.unit.hostFlag) {
			cmdOk(cmdData.kind);

			if(!mView.unit.cpuBattle) {
				libUDP.sendResetAct();
			}

			mView.unit.commandList.add(cmdData);
		} else {
			cmdOkFlag = false;
			mSaveCmdkind = cmdData.kind;
			libUDP.sendCmd(cmdData); // コマンドをホストへ送信
		}
	}

	/**
	 * Applies the saved kind at most once per sent command; later calls do nothing until setCmd
	 * clears cmdOkFlag again.
	 */
	public void cmdOk() {
		if(!cmdOkFlag) {
			cmdOkFlag = true;
			cmdOk(mSaveCmdkind);
		}
	}

	/**
	 * Item commands keep the action gauge and every other kind empties it; special also empties
	 * the special gauge and stops its blink effect, and heal uses up one heal and refreshes its
	 * text.
	 */
	private void cmdOk(int cmdkind) {
		mView.activity.playSE(0);
		resetCmdTime();
		DataUnit myData = mView.unit.unitData[0];

		if(cmdkind != CMD_ITM) {
			//ゲージ
			myData.actVal = 0;
			myData.actPercent = 0;
			mView.unit.upDateAct(myData, 0);
		}

		switch (cmdkind) {
		case CMD_SKL:
			// ゲージリセット
			myData.sklVal = 0;
			myData.sklPercent = 0;

			// 必殺ボタン点滅エフェクトリセット
			mView.unit.sklBarEffFlag = false;
			break;
		case CMD_HEAL:
			// 回復使用可能回数-1
			myData.canHeal--;
			// テキスト更新
			mView.help.setCanHealText(myData.canHeal);
			break;
		}
	}

	/**
	 * Stops the countdown and shows 0.0.
	 */
	public void resetCmdTime() {
		cmdTimeFlag = false;
		mCmdTime = TIME_0;
		setCmdTimeLabel();
	}

	private void setCmdTimeLabel() {
		String time = mCmdTime.toPlainString();
		mTimeLabel.setCenterText(time, 420, CMD_TIME_TOP);
	}

	/**
	 * Kinds without a label, such as CMD_ITM, give an empty string; any language other than ja
	 * gets the English labels.
	 */
	public String getCmdText(int cmdkind) {
		String text = "";
		switch (cmdkind) {
		case CMD_ATK : text = "攻撃"; break;
		case CMD_SKL : text = "必殺"; break;
		case CMD_DEF : text = "防御"; break;
		case CMD_BACK : text = "かわす"; break;
		case CMD_CHRG : text = "ためる"; break;
		case CMD_HEAL : text = "回復"; break;
		}

		if(!"ja".equals(mActivity.lang)) {
			switch (cmdkind) {
			case CMD_ATK : text = "Attack"; break;
			case CMD_SKL : text = "SP"; break;
			case CMD_DEF : text = "Defense"; break;
			case CMD_BACK : text = "Evade"; break;
			case CMD_CHRG : text = "Charge"; break;
			case CMD_HEAL : text = "Heal"; break;
			}
		}

		return text;
	}

	/**
	 * Bitmaps are stored by command kind, so index i holds the image and hit rectangle for kind i;
	 * the special image sits on the charge slot (x 675) and its effect image is drawn around it.
	 */
	private void initBtn(BattleView view) {
		String lang = mView.activity.lang;
		Resources res = mView.resources;

		Bitmap bitmap[] = new Bitmap[MAX_BTN];
		Bitmap sklBitmap;// 必殺は2重で表示するので別管理
		Bitmap sklEffBitmap;

		if ("ja".equals(lang)) {
			bitmap[CMD_ATK] = BitmapFactory.decodeResource(res, R.drawable.attack_button);
			bitmap[CMD_DEF] = BitmapFactory.decodeResource(res, R.drawable.defense_button);
			bitmap[CMD_BACK] = BitmapFactory.decodeResource(res, R.drawable.dodge_button);
			bitmap[CMD_HEAL] = BitmapFactory.decodeResource(res, R.drawable.item_button);
			bitmap[CMD_CHRG] = BitmapFactory.decodeResource(res, R.drawable.charge_button);
			sklBitmap = BitmapFactory.decodeResource(res, R.drawable.skill_button);
			sklEffBitmap = BitmapFactory.decodeResource(res, R.drawable.skill_button_eff);
		} else {
			bitmap[CMD_ATK] = BitmapFactory.decodeResource(res, R.drawable.attack_button_en);
			bitmap[CMD_DEF] = BitmapFactory.decodeResource(res, R.drawable.defense_button_en);
			bitmap[CMD_BACK] = BitmapFactory.decodeResource(res, R.drawable.dodge_button_en);
			bitmap[CMD_HEAL] = BitmapFactory.decodeResource(res, R.drawable.item_button_en);
			bitmap[CMD_CHRG] = BitmapFactory.decodeResource(res, R.drawable.charge_button_en);
			sklBitmap = BitmapFactory.decodeResource(res, R.drawable.skill_button_en);
			sklEffBitmap = BitmapFactory.decodeResource(res, R.drawable.skill_button_eff_en);
		}

		float left;
		float top = BTN_TOP;
		float right;
		float bottom = top + BTN_HEIGHT;
		float margin = BTN_WIDTH + 15; // ボタン間隔

		for(int i = 0; i < MAX_BTN; i++) {
			mBtnImg[i] = new LibImg(bitmap[i], BTN_WIDTH, BTN_HEIGHT, view);
			left  = margin * i + 15;
			right = left + BTN_WIDTH;
			mBtnImg[i].setPos(left, top);
			mBtnRect[i] = new RectF(left, top, right, bottom);
		}
		// 必殺
		mSklBtnImg[0] = new LibImg(sklBitmap, BTN_WIDTH, BTN_HEIGHT, view);

		mSklBtnImg[0].setPos(margin * 4 + 15, top);
		mSklBtnImg[1] = new LibImg(sklEffBitmap, SKL_EFF_BTN_WIDTH, SKL_EFF_BTN_HEIGHT, view);

		top = BTN_TOP - 43;
		mSklBtnImg[1].setPos(margin * 4 - 20, top);

		// フィルター
		Bitmap sklFilterImg = BitmapFactory.decodeResource(res, R.drawable.black_button);
		mBlackFilterImg = new LibImg(sklFilterImg, BTN_WIDTH, BTN_HEIGHT, view);
	}

	/**
	 * Frees the button, filter and special images; the button and filter references are nulled
	 * afterwards.
	 */
	public void release() {
		if(mBtnImg != null) {
			for(LibImg img : mBtnImg) {
				img.release();
			}
			mBtnImg = null;
		}

		if(mBlackFilterImg != null) {
			mBlackFilterImg.release();
			mBlackFilterImg = null;
		}

		if(mSklBtnImg != null) {
			for(LibImg img : mSklBtnImg) {
				img.release();
			}
		}
	}
}
