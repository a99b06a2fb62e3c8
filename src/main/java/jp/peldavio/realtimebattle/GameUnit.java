/*
 * Runs a two-sided real-time battle: it holds both fighters' state, turns chosen commands into
 * per-frame animation steps, raises the action and special gauges over time, and draws the scene.
 * Each frame upDate (or onlineUpDate) advances the values and plays the head of each side's motion
 * queue. upDateBattle takes commands from commandList and expands them through setMotion, or
 * through setSimMotion when both sides chose together. Index 0 of unitData is always the local
 * player, drawn on the right, and index 1 is the opponent or CPU. initUnit must run before
 * setStatus, initCpu, initStatusBar and initActionVal, because all of them read unitData, and
 * release recycles every bitmap at the end.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

/**
 * Owns both DataUnit records and the queues that connect command choice, animation playback, death
 * and victory sequences; coordinates are in a fixed design space that draw scales by mScaleX and
 * mScaleY.
 */
public class GameUnit {
	/**
	 * A side may act once actVal reaches this; upDateAct clamps to it and derives actPercent as
	 * actVal * 100 / 1000.
	 */
	static final int MAX_ACT_VAL = 1000;
	/**
	 * Ceiling for the per-frame action gain in CPU battles; initActionVal multiplies it by a speed
	 * share clamped to 0.3..0.7, giving 21 to 49 per update.
	 */
	static final float MAX_ACT_VAL_PLUS = 70;
	/**
	 * With the same 0.3..0.7 clamp this yields 45 to 105 per update in online battles.
	 */
	static final float ON_MAX_ACT_VAL_PLUS = 150;//オンライン時の行動値上昇量の最大値
	static final int MAX_SKL_VAL = 1000; //必殺ゲージ最大値
	/**
	 * upDateVal adds this per update in CPU battles and twice this online; at 3 per update an
	 * empty gauge fills after 334 updates (1000 / 3 rounded up).
	 */
	static final float SKL_VAL_PLUS = 3; //必殺ゲージ1フレームでの上昇値
	static final float ON_SKL_VAL_PLUS = 6; //オンライン時１フレームでの上昇値
	
	private static final int ICON_SIZE = 34; //アイコンサイズ
	/**
	 * Frame length of one motion step: doMotion counts motionCount down from 12 to 0 and fires its
	 * key frames at fixed counts such as 11, 8, 6, 4 and 2.
	 */
	private static final int MOTION_COUNT = 12;
	/**
	 * These motion kinds are separate from command kinds (0 attack, 1 defense, 2 wait, 3 heal, 4
	 * charge, 5 special, 6 item, 7 simultaneous attack, 8 cancel); setMotion translates one into
	 * the other.
	 */
	private static final int MOTION_MOVE = 0;
	private static final int MOTION_ATK = 1;
	private static final int MOTION_DEF = 2;
	private static final int MOTION_HEAL = 3;
	private static final int MOTION_CHRG = 4;
	private static final int MOTION_SKL = 5;
	private static final int MOTION_WAIT = 6;
	private static final int MOTION_END = 8;
	private static final int MOTION_CANCEL = 7;
	/**
	 * Frames of the death slide; draw rotates the fallen sprite by 10 degrees per elapsed frame,
	 * so it ends at 90 degrees.
	 */
	private static final int DEATH_MOTION_COUNT = 9;
	private static final int SHIELD_WIDTH = 108;
	private static final int SHIELD_HEIGHT = 138;
	private static final int SHIELD2_WIDTH = 110;
	private static final int SHIELD2_HEIGHT = 210;
	/**
	 * Number of cpuAutoCommand calls the CPU holds back while the player's gauge is above 950,
	 * before it picks a command anyway.
	 */
	private static final int CPU_WAIT_COUNT = 60;
	/**
	 * Number of host updates in a match; timeRimitPercent is mTimeRimit * 100 / 1200, so 600
	 * remaining shows as 50.
	 */
	private final int TIME_RIMIT = 1200;
	
	/**
	 * Index 0 is the local player and index 1 the opponent; the slots are filled by initUnit, and
	 * every idx field in the class refers to this array.
	 */
	DataUnit unitData[] = new DataUnit[2];
	/**
	 * Commands waiting to run; upDateBattle looks at no more than the first two and clears the
	 * list once it starts a motion.
	 */
	List <DataAction> commandList = new ArrayList <DataAction>();//行動を格納するリスト
	/**
	 * Two queues indexed by side, created in initData; each frame the head of each queue is played
	 * by doMotion and removed when its countdown ends.
	 */
	List <List <DataAction>> mMotionList = new ArrayList <List <DataAction>>();//再生するモーションを格納
	/**
	 * One entry per fallen unit, added by checkDeath and consumed by deathMotion.
	 */
	List <DataAction> deathList = new ArrayList <DataAction>();
	/**
	 * Entries for the victory loop that winMotion plays after the game ends.
	 */
	List <DataAction> winList = new ArrayList <DataAction>();
	/**
	 * Set by setMotion and cleared three frames after both motion queues empty; while it is set,
	 * gauges stop rising in CPU battles and the action bars are hidden.
	 */
	boolean battleActFlag;//行動中フラグ
	/**
	 * Until the first setMotion, upDateVal uses a fixed action gain of 25 (45 online) instead of
	 * the speed-based gain.
	 */
	boolean firstBattleActFlag;
	boolean sklBarEffFlag; //必殺エフェクトフラグ
	boolean gameEndFlag; //ゲーム終了フラグ
	boolean cpuBattle; //CPU戦フラグ
	boolean hostFlag; //ホストフラグ
	private boolean mFirstChatCloseFlag; //チャット説明画面フラグ
	/**
	 * Set by doMotion when both queues are empty; upDate then waits out mMotionEndWaitCount before
	 * it accepts the next command.
	 */
	private boolean mMotionEndFlag; //モーション終了フラグ
	private int mMotionEndWaitCount; //モーション終了カウント
	/**
	 * Set to 30 when the player's gauge fills; draw decrements it each frame, so the overlay fades
	 * from alpha 245 down to 100.
	 */
	private int mSklBarEffCount; //必殺エフェクトカウント
	/**
	 * Frames spent holding a lone command in case the opponent is about to act; reset by
	 * setMotion.
	 */
	private int mSimWaitCount; //同時選択時のカウント
	private boolean mSimWaitFlag; //同時選択時の待ちフラグ
	boolean timeUpFlag; //時間切れフラグ
	/**
	 * The match is over on time when this reaches 0 or below; upDateVal checks it on every call.
	 */
	int timeRimitPercent = 100;
	private int mTimeRimit = TIME_RIMIT;
	
	private Bitmap mIconImgDark[];
	private Bitmap mIconImgPoison[];
	private Bitmap mIconImgRat[];
	private Bitmap mIconImgRevive[];
	private Bitmap mIconImgHp;
	private Bitmap mIconImgAct;
	private Bitmap mIconImgSkl;
	/**
	 * Base stats for a CPU opponent, read from fields 15 to 17 of the player's status data when no
	 * opponent id exists, and used by initCpu.
	 */
	private int CPU_ATK;
	private int CPU_DEF;
	private int CPU_DEX;
	private int cpuWaitCount; //CPUが待つカウント
	
	//バー
	private LibBar mSklBar; //必殺ゲージ
	private LibImg mSklBarEff; //必殺ゲージ演出
	private LibBar mTimeBar; //タイムバー
	private LibText mStatusBarLabel[]; //ステータス総合バーテキスト
	private LibFrameText mSklBarLabel; //必殺ゲージテキスト
	private LibFrameText mTimeBarLabel; //制限時間テキスト
	
	private BattleActivity mActivity;
	private BattleView mView;
	private Resources mRes;
	private float mScaleX;
	private float mScaleY;
	/**
	 * Slot 0 holds the scaled shield image and slot 1 its mirrored copy; draw picks the slot by
	 * unit idx.
	 */
	private Bitmap mShieldImg[] = new Bitmap[2];
	private Bitmap mShield2Img[] = new Bitmap[2];
	private Paint mShieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	int myResultId; //自身の戦歴のID
	int myWinPoint; //自身のポイント
	
	/**
	 * Takes the shared view, activity, resources and scale from the view, then builds the shared
	 * bars and icons; the two units are not created until initUnit.
	 */
	public GameUnit(BattleView gameView) {
		mView = gameView;
		mActivity = gameView.activity;
		mRes = gameView.resources;
		mScaleX = gameView.scaleX;
		mScaleY = gameView.scaleY;
		initData();
	}
	
	/*
	 * ゲームループ
	 */
	public void upDate() {
		
		//ゲーム終了演出
		if (gameEndFlag) {
			// Once the game has ended, only the victory loop runs; motions, deaths and gauges are
			// frozen.
			winMotion();
			return;
		}
		
		//コマンドフェイズの演出
		if (mMotionEndFlag) {
			// A pause of three extra frames after the motions finish; then the poses reset, the
			// command labels clear, a log divider is added, and any commands queued during the
			// motion are dropped.
			if (mMotionEndWaitCount < 3) {
				mMotionEndWaitCount++;
				return;
			}
			mMotionEndWaitCount = 0;
			for (int i = 0; i < 2; i++) {
				DataUnit tempData = unitData[i];
				tempData.patternNum = 0;
				tempData.cmdLabel.text = null;
			}
			mView.log.setLine();
			commandList.clear();
			battleActFlag = false;
			mMotionEndFlag = false;
		}
		
		//モーションを再生する
		for (List <DataAction> list: mMotionList) {
			if (list.size() > 0) {
				DataAction action = list.get(0);
				doMotion(action);
			}
		}
		
		deathMotion(); //死亡モーションを再生する
		
		//CPU戦なら毎フレーム、能力値を更新する
		if (cpuBattle && !battleActFlag) {
			upDateVal();
		}
	}
	
	/*
	 * オンラインのゲームループ
	 */
	public void onlineUpDate() {
		//非選択時のみ値を更新する
		if (!battleActFlag) {
			upDateVal();
			//同時選択時のカウント
			if (mSimWaitFlag == true) {
				mSimWaitCount++;
			}
		}
	}
	
	/*
	 * 描画
	 */
	public void draw(Canvas canvas) {
		// Only the horizontal screen shake is applied; positions are design coordinates multiplied
		// by the scale at each draw call.
		float shakeX = mView.shakeX;
		//キャラの描画
		for (DataUnit uData: unitData) {
			//シェイクしたX,Yを取得
			float posX = uData.pos.x + shakeX;
			float posY = uData.pos.y;
			// A living unit shows its current pose frame; patternNum is advanced by the motion
			// code.
			if (!uData.deathFlag) {
				canvas.drawBitmap(uData.chrImg[uData.patternNum], posX * mScaleX, posY * mScaleY, null);
				//防御の描画
				if (uData.shield == 1) {
					// The shield offset depends on the side: level 1 sits 5 units right for the
					// player and 95 for the opponent; level 2 sits 5 left and 105 right
					// respectively.
					posX += 5 + uData.idx * 90;
					posY += 65;
					canvas.drawBitmap(mShieldImg[uData.idx], posX * mScaleX, posY * mScaleY, mShieldPaint);
				} else if (uData.shield == 2) {
					posX += -5 + uData.idx * 110;
					posY += 22;
					canvas.drawBitmap(mShield2Img[uData.idx], posX * mScaleX, posY * mScaleY, mShieldPaint);
				}
				//ステータスアイコンの描画
				posX = 590 - uData.idx * 560 + shakeX;
				posY = 710;
				if (uData.dark) {
					canvas.drawBitmap(mIconImgDark[0], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				} else if (uData.dark2) {
					canvas.drawBitmap(mIconImgDark[1], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				}
				if (uData.poison) {
					canvas.drawBitmap(mIconImgPoison[0], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				} else if (uData.poison2) {
					canvas.drawBitmap(mIconImgPoison[1], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				}
				if (uData.rat) {
					canvas.drawBitmap(mIconImgRat[0], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				} else if (uData.rat2) {
					canvas.drawBitmap(mIconImgRat[1], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				}
				if (uData.revive) {
					canvas.drawBitmap(mIconImgRevive[0], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				} else if (uData.revive2) {
					canvas.drawBitmap(mIconImgRevive[1], posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				}
				if (uData.hpHeal) {
					canvas.drawBitmap(mIconImgHp, posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				}
				if (uData.actSpdUp) {
					canvas.drawBitmap(mIconImgAct, posX * mScaleX, posY * mScaleY, null);
					posX += ICON_SIZE;
				}
				if (uData.sklSpdUp) {
					canvas.drawBitmap(mIconImgSkl, posX * mScaleX, posY * mScaleY, null);
				}
			} else {
				//死亡モーション
				Matrix mx = new Matrix();
				// elapsed = 9 - deathMotionCount; at deathMotionCount 4 the player's sprite gets
				// angle 50, x offset 175, anglePlus 40 and y offset -40 + 12 = -28, so it lifts
				// slightly mid-fall.
				int angle = (DEATH_MOTION_COUNT - uData.deathMotionCount) * 10;
				float plusXDeath = 35 * (DEATH_MOTION_COUNT - uData.deathMotionCount);
				float anglePlus = 45 - Math.abs(45 - angle);
				float plusYDeath = -anglePlus + (2.4f * (DEATH_MOTION_COUNT - uData.deathMotionCount));
				// The opponent falls the other way: at the same frame the angle is -50, the x
				// offset -57.5 and the y offset -40 + 132.5 = 92.5.
				if (uData.idx == 1) {
					angle = -angle;
					plusXDeath = -11.5f * (DEATH_MOTION_COUNT - uData.deathMotionCount);
					plusYDeath = -anglePlus + (26.5f * (DEATH_MOTION_COUNT - uData.deathMotionCount));
				}
				// The rotation is applied before the translation, so the sprite turns about its
				// own top-left corner and is then placed.
				mx.postRotate(angle);
				mx.postTranslate((posX + plusXDeath) * mScaleX, (posY + plusYDeath) * mScaleY);
				canvas.drawBitmap(uData.chrImg[0], mx, null);
			}
			
			//生のポジションを使って描画
			uData.miniChrImg.draw(canvas);
			uData.hpLabel.draw(canvas);
			//行動力ゲージ
			if (!battleActFlag) {
				uData.actLabel.draw(canvas);
				uData.actBar.draw(uData.actPercent, canvas);
			}
			//HPバー
			uData.hpBar.draw(uData.hpPercent, canvas);
			
			uData.nameLabel.draw(canvas);
			
			//ステータスバー
			for (int i = 0; i < 3; i++) {
				uData.statusBar[i].draw(0, canvas);
				// ouenBar and itemBar entries exist only when the matching effect is positive
				// (initStatusBar creates them under the same test), so these checks keep empty
				// slots from being drawn.
				if (uData.ouenKouka[i] > 0) {
					uData.ouenBar[i].draw(0, canvas);
				}
				if (uData.itemKouka[i] > 0) {
					uData.itemBar[i].draw(0, canvas);
				}
			}
			if (uData.cmdLabel.text != null) {
				uData.cmdLabel.draw(canvas);
			}
		}
		
		//必殺ゲージ、制限時間を描画
		DataUnit myData = unitData[0];
		mSklBar.draw(myData.sklPercent, canvas);
		mSklBarLabel.draw(canvas);
		if (mSklBarEffCount > 0) {
			mSklBarEffCount--;
			mSklBarEff.paint.setAlpha(100 + (mSklBarEffCount * 5));
			mSklBarEff.draw(canvas);
		}
		mTimeBar.draw(timeRimitPercent, canvas);
		mTimeBarLabel.draw(canvas);
		
		for (int i = 0; i < 3; i++) {
			mStatusBarLabel[i].draw(canvas);
		}
	}
	
	/*
	 * 選択されたコマンドを実行する
	 */
	public void upDateBattle() {
		// A new command is taken only when no motion is playing and the post-motion pause has
		// finished.
		if (!battleActFlag && !mMotionEndFlag) {
			if (cpuBattle) {
				// The CPU may append its own command here, so in CPU battles the list can hold
				// both sides' choices.
				cpuAutoCommand();
			}
			if (commandList.size() > 0) {
				LibUDP udp = mView.libUDP;
				DataAction cmdData = commandList.get(0);
				//死亡したユーザーのコマンドは取り除く
				if (unitData[cmdData.userIdx].deathFlag) {
					commandList.remove(0);
					return;
				}
				//両者のコマンドが揃っていれば同時選択
				if (commandList.size() >= 2) {
					DataAction cmdA = cmdData;
					DataAction cmdB = commandList.get(1);
					if (cmdA.userIdx != cmdB.userIdx) {
						commandList.clear();
						if (!cpuBattle) {
							// Online, the exchange is sent to the peer before it is applied
							// locally, so both devices replay the same commands.
							udp.sendMotion(cmdA, cmdB);
						}
						setSimMotion(cmdA, cmdB);
						return;
					}
				}
				int enemyIdx;
				if (cmdData.userIdx == 0) {
					enemyIdx = 1;
				} else {
					enemyIdx = 0;
				}
				DataUnit enemyData = unitData[enemyIdx];
				//相手の行動値が満タン間近なら同時選択を少し待つ
				if (enemyData.actVal > 980 && (cpuBattle && mSimWaitCount < 10 || !cpuBattle && mSimWaitCount < 5)) {
					if (cpuBattle) {
						mSimWaitCount++;
					} else {
						mSimWaitFlag = true;
					}
				} else {
					commandList.clear();
					if (!cpuBattle) {
						udp.sendMotion(cmdData);
					}
					mView.log.setBattleLog(cmdData);
					setMotion(cmdData);
				}
			}
		}
	}
	
	/*
	 * GameUnitクラスに格納されたListのモーションを動かす
	 */
	private void doMotion(DataAction action) {
		DataUnit uData;
		//初回は初期化
		if (!action.initFlag) {
			action.initFlag = true;
			uData = unitData[action.userIdx];
			uData.motionCount = MOTION_COUNT;
			if (action.kind == MOTION_MOVE || action.kind == MOTION_END) {
				//移動モーション
				if (action.kind == MOTION_END) {
					// Deaths caused by the damage just dealt are detected before the unit starts
					// walking back.
					checkDeath(); //死亡チェック
				}
				float moveX = action.moveX;
				float moveY = action.moveY;
				uData.movePos.set(moveX, moveY); //移動先座標を取得
				float distanceX = uData.movePos.x - uData.pos.x;
				float distanceY = uData.movePos.y - uData.pos.y;
				// The distance is split into 12 shares: the first six frames move 1.9 shares each
				// and the last six 0.1 share each (11.4 + 0.6 = 12); a distance of 120 moves 19
				// per frame, then 1 per frame.
				float moveDisX = distanceX / MOTION_COUNT;
				float moveDisY = distanceY / MOTION_COUNT;
				uData.moveDistance.set(moveDisX * 1.9f, moveDisY * 1.9f);
				uData.moveDistance2.set(moveDisX * 0.1f, moveDisY * 0.1f);
			} else if (action.kind == MOTION_WAIT) {
				//待機
				mActivity.playSE(16);
			}
		} else {
			uData = unitData[action.userIdx];
			//モーションを再生する
			if (uData.motionCount > 0) {
				uData.motionCount--;
				
				//モーションを動かす
				int kind = action.kind;
				int mCount = uData.motionCount;
				int idx = action.userIdx;
				int tarIdx = action.targetIdx;
				switch (kind) {
				case MOTION_MOVE: //移動
				case MOTION_END: //帰還
					// Walking toggles between poses 0 and 1 three times during the step.
					if (mCount == 11 || mCount == 7 || mCount == 4) {
						uData.patternNum++;
						if (uData.patternNum >= 2) {
							uData.patternNum = 0;
						}
					}
					if (mCount >= 6) {
						uData.pos.x += uData.moveDistance.x;
						uData.pos.x += uData.moveDistance.y;
					} else {
						uData.pos.x += uData.moveDistance2.x;
						uData.pos.y += uData.moveDistance2.y;
					}
					// Snapping to the target on the last frame removes accumulated float error.
					if (uData.motionCount == 0) {
						uData.pos.x = uData.movePos.x;
						uData.pos.y = uData.movePos.y;
					}
					break;
				case MOTION_ATK: //攻撃
					// Attacking cycles poses 0 to 4, changing every three frames.
					if (mCount == 11 || mCount == 8 || mCount == 5 || mCount == 2) {
						uData.patternNum++;
						if (uData.patternNum >= 5) {
							uData.patternNum = 0;
						}
					}
					// The hit lands at count 4 with its effect, sound and damage number; when a
					// rat status is set, a different effect and sound are used and only rat is
					// cleared, leaving rat2.
					if (mCount == 4) {
						if (uData.rat || uData.rat2) {
							if (action.damage == 9999990) {
								mActivity.playSE(9);
							} else {
								mActivity.playSE(12);
							}
							mView.effect.setEffect(26, idx, tarIdx);
							uData.rat = false;
						} else {
							if (action.damage == 9999990) { //ミス
								mActivity.playSE(9);
							} else {
								mActivity.playSE(2);
							}
							mView.effect.setEffect(0, idx, tarIdx);
						}
						mView.damage.setDamage(tarIdx, action.damage);
					}
					break;
				case MOTION_DEF: //防御
					if (mCount == 11) { //エフェクト
						mView.effect.setEffect(4, idx, tarIdx);
					} else if (mCount == 6) { //音
						mActivity.playSE(3);
						// For defense, the damage field carries the shield increase; the level is
						// capped at 2 because draw has images only for levels 1 and 2.
						unitData[action.targetIdx].shield += action.damage;
						if (unitData[action.targetIdx].shield > 2) {
							unitData[action.targetIdx].shield = 2;
						}
					}
					break;
				case MOTION_HEAL: //回復
					if (mCount == 11) {
						mView.effect.setEffect(5, idx, tarIdx);
					} else if (mCount == 6) {
						mActivity.playSE(4);
						mView.damage.setDamage(tarIdx, action.damage);
					}
					break;
				case MOTION_CHRG: //充電
					if (mCount == 11) {
						mView.effect.setEffect(6, idx, tarIdx);
					} else if (mCount == 6) {
						mActivity.playSE(5);
						// For charge, the damage field is the amount added to the special gauge,
						// and setSimMotion sets it to 700 in several pairings.
						upDateSkl(uData, action.damage);
					}
					break;
				case MOTION_SKL: //必殺
					if (mCount == 11 || mCount == 8 || mCount == 5 || mCount == 2) {
						uData.patternNum++;
						if (uData.patternNum >= 5) {
							uData.patternNum = 0;
						}
					}
					// The special plays its wind-up at count 8 and its hit at count 2.
					if (mCount == 8) {
						mActivity.playSE(10);
						mView.effect.setEffect(2, idx, tarIdx);
					} else if (mCount == 2) {
						if (uData.rat || uData.rat2) {
							if (action.damage == 9999990) {
								mActivity.playSE(9);
							} else {
								mActivity.playSE(12);
							}
							mView.effect.setEffect(26, idx, tarIdx);
							uData.rat = false;
						} else {
							if (action.damage == 9999990) { //ミス
								mActivity.playSE(9);
							} else {
								mActivity.playSE(2);
							}
							mView.effect.setEffect(0, idx, tarIdx);
						}
						// A special hit removes the target's shield entirely before the damage is
						// shown.
						unitData[tarIdx].shield = 0;
						mView.damage.setDamage(tarIdx, action.damage);
					}
					break;
				case MOTION_CANCEL:
					//弾かれる動き
					if (mCount == 11 || mCount == 7 || mCount == 4) {
						uData.patternNum++;
						if (uData.patternNum >= 2) {
							uData.patternNum = 0;
						}
					}
					// Counts 11 to 3 push 25 units outward for nine frames and counts 2 to 0 pull
					// back 40 for three, so the player ends 105 units left of the start (-225 +
					// 120) and the opponent 105 right.
					if (mCount > 2) {
						uData.pos.x += 50 * idx - 25;
					} else {
						uData.pos.x += 40 - 80 * idx;
					}
					break;
				}

				//アクションを終了
			} else {
				// When the countdown is over, the step leaves its queue; the debuff display
				// refreshes when that side's queue runs empty.
				mView.log.addSubList();
				DataUnit myData = unitData[0];
				DataUnit enemyData = unitData[1];
				//ステータス効果のアイコン表示
				if (action.userIdx == 0) {
					mMotionList.get(0).remove(0);
					if (mMotionList.get(0).size() == 0) {
						mView.itemBox.upDateDebuf(myData);
					}
				} else if (action.userIdx == 1) {
					mMotionList.get(1).remove(0);
					if (mMotionList.get(1).size() == 0) {
						mView.itemBox.upDateDebuf(enemyData);
					}
				}
				//モーション終了の合図
				if (mMotionList.get(0).size() == 0 && mMotionList.get(1).size() == 0) {
					myData.cmdSelectFlag = false;
					enemyData.cmdSelectFlag = false;
					mMotionEndFlag = true;
				}
			}
		}
	}
	
	/*
	 * コマンドからモーションのリストを作成する
	 */
	public void setMotion(DataAction cmdData) {
		// Every call marks a command as started: the command timer is reset, the simultaneous wait
		// is cleared, and gauges stop rising until the motion ends.
		mView.command.resetCmdTime();
		int kind = cmdData.kind;
		int idx = cmdData.userIdx;
		int tarIdx = cmdData.targetIdx;
		int damage = cmdData.damage;
		DataUnit user = unitData[idx];
		battleActFlag = true;
		firstBattleActFlag = true;
		mSimWaitCount = 0;
		mSimWaitFlag = false;
		//テキストを描画
		String imgText = mView.command.getCmdText(cmdData.name);
		// Command text is centred at x 700 for the player and 140 for the opponent; item names use
		// 650 and 190.
		int posX = 700 - idx * 560;
		int posY = 445;
		if (kind == 6) { //アイテム
			imgText = mView.itemBox.getItemName(cmdData.name);
			posX = 650 - idx * 460;
			unitData[idx].cmdLabel.setCenterText(imgText, posX, posY);
		} else {
			unitData[idx].cmdLabel.setCenterText(imgText, posX, posY);
		}
		//モーションのリスト作成
		//攻撃の場合はあらかじめ移動コマンドを入れる
		if (kind == 0) {
			DataAction action = new DataAction();
			action.kind = MOTION_MOVE;
			action.userIdx = idx;
			action.moveX = 120 + (idx * 390); //間合いを詰める距離
			action.moveY = 520;
			mMotionList.get(idx).add(action);
			action = new DataAction();
			action.kind = MOTION_ATK;
			action.userIdx = idx;
			action.targetIdx = tarIdx;
			action.damage = damage;
			mMotionList.get(idx).add(action);
			//必殺攻撃
		} else if (kind == 5) {
			DataAction action = new DataAction();
			action.kind = MOTION_SKL;
			action.userIdx = idx;
			action.targetIdx = tarIdx;
			action.damage = damage;
			mMotionList.get(idx).add(action);
			//同時選択でキャンセルの場合の戻る動作
		} else if (kind == 8) {
			DataAction action = new DataAction();
			action.kind = MOTION_CANCEL;
			action.userIdx = idx;
			action.targetIdx = tarIdx;
			action.damage = damage;
			mMotionList.get(idx).add(action);
			//防御、回復、充電
		} else if (kind == 1 || kind == 3 || kind == 4) {
			// Defense refunds 500 action points at once; upDateAct caps the total at 1000 on its
			// next call.
			if (kind == 1) {
				user.actVal += 500;
			}
			DataAction action = new DataAction();
			if (kind == 1) {
				action.kind = MOTION_DEF;
			} else if (kind == 3) {
				action.kind = MOTION_HEAL;
			} else if (kind == 4) {
				action.kind = MOTION_CHRG;
			}
			action.userIdx = idx;
			action.targetIdx = tarIdx;
			action.damage = damage;
			mMotionList.get(idx).add(action);
			//待機
		} else if (kind == 2) {
			// Waiting refunds 700 action points and slides the unit sideways to x 610 or 20 before
			// the waiting sound plays.
			user.actVal += 700;
			DataAction action = new DataAction(); //横にスライド
			action.kind = MOTION_MOVE;
			action.userIdx = idx;
			action.moveX = 610 - (idx * 590);
			action.moveY = 520;
			mMotionList.get(idx).add(action);
			action = new DataAction();
			action.kind = MOTION_WAIT;
			action.userIdx = idx;
			mMotionList.get(idx).add(action);
		} else if (kind == 6) {
			int itemNum = cmdData.name;
			mView.itemBox.useItem(idx, tarIdx, itemNum, damage);
			//同時攻撃は中央でぶつかる
		} else if (kind == 7) {
			DataAction action = new DataAction();
			action.kind = MOTION_MOVE;
			action.userIdx = idx;
			action.moveX = 390 - (idx * 150);
			action.moveY = 520;
			mMotionList.get(idx).add(action);
			action = new DataAction();
			action.kind = MOTION_ATK;
			action.userIdx = idx;
			action.targetIdx = tarIdx;
			action.damage = damage;
			mMotionList.get(idx).add(action);
		}
		//最後は元の位置に戻る
		DataAction action = new DataAction();
		action.userIdx = idx;
		action.kind = MOTION_END;
		action.moveX = unitData[idx].basePos.x;
		action.moveY = unitData[idx].basePos.y;
		mMotionList.get(idx).add(action);
	}
	
	/*
	 * 同時選択時に動作を修正する
	 * コマンド 0:攻撃 1:防御 2:待機 3:回復 4:充電 5:必殺
	 */
	public void setSimMotion(DataAction cmdA, DataAction cmdB) {
		int A = cmdA.kind;
		int B = cmdB.kind;
		DataUnit aData = unitData[cmdA.userIdx];
		DataUnit bData = unitData[cmdB.userIdx];
		int MISS = 9999990;
		// Both attacks clash in the middle; MISS is left as is so that a miss stays a miss after
		// scaling.
		if (A == 0 && B == 0) { //攻撃攻撃
			cmdA.kind = 7;
			if (cmdA.damage != MISS) {
				cmdA.damage = (int) (cmdA.damage * 1.5f);
			}
			cmdB.kind = 7;
			if (cmdB.damage != MISS) {
				cmdB.damage = (int) (cmdB.damage * 1.5f);
			}
		} else if (A == 0 && B == 1) { //攻撃防御
			bData.actVal += 400;
			bData.sklVal += 250;
		} else if (A == 1 && B == 0) { //防御攻撃
			aData.actVal += 400;
			aData.sklVal += 250;
		} else if (A == 1 && B == 1) { //防御防御
			// Both shield gains double, and the 2-level cap in doMotion still applies.
			cmdA.damage *= 2;
			cmdB.damage *= 2;
			aData.actVal += 400;
			bData.actVal += 400;
		} else if (A == 0 && B == 4) { //攻撃充電
			cmdB.damage = 700;
		} else if (A == 4 && B == 0) { //充電攻撃
			cmdA.damage = 700;
		} else if (A == 1 && B == 4) { //防御充電
			aData.actVal += 400;
			cmdB.damage = 700;
		} else if (A == 4 && B == 1) { //充電防御
			cmdA.damage = 700;
			bData.actVal += 400;
		} else if (A == 4 && B == 4) { //充電充電
			cmdA.damage = 700;
			cmdB.damage = 700;
		} else if (A == 0 && B == 2) { //攻撃待機
			// Waiting against an attack dodges it, and the waiting side is rewarded.
			cmdA.damage = MISS;
			bData.actVal += 200;
			bData.sklVal += 500;
		} else if (A == 2 && B == 0) { //待機攻撃
			cmdB.damage = MISS;
			aData.actVal += 200;
			aData.sklVal += 500;
		} else if ((A == 1 && B == 2)
				|| (A == 2 && B == 1)) { //防御⇔待機
			aData.actVal += 990;
			bData.actVal += 990;
		} else if (A == 4 && B == 2) {
			cmdA.damage = 700;
		} else if (A == 2 && B == 4) {
			cmdB.damage = 700;
		} else if (A == 2 && B == 2) {
			aData.actVal += 990;
			bData.actVal += 990;
		} else if (A == 0 && B == 5) { //攻撃必殺
			cmdA.kind = 8;
			if (cmdB.damage != MISS) {
				cmdB.damage = (int) (cmdB.damage * 1.5f);
			}
		} else if (A == 5 && B == 0) {
			if (cmdA.damage != MISS) {
				cmdA.damage = (int) (cmdA.damage * 1.5f);
			}
			cmdB.kind = 8;
		} else if (A == 1 && B == 5) {
			// The defender's shield gain is set to zero by the incoming special.
			cmdA.damage = 0;
		} else if (A == 5 && B == 1) {
			cmdB.damage = 0;
		} else if (A == 4 && B == 5) {
			cmdA.damage = 0;
		} else if (A == 5 && B == 4) {
			cmdB.damage = 0;
		} else if (A == 2 && B == 5) {
			aData.actVal += 200;
			aData.sklVal += 500;
			cmdB.damage = MISS;
		} else if (A == 5 && B == 2) {
			cmdA.damage = MISS;
			bData.actVal += 200;
			bData.sklVal += 500;
		} else if (A == 5 && B == 5) {
			if (cmdA.damage != MISS) {
				cmdA.damage = (int) (cmdA.damage * 1.5f);
			}
			if (cmdB.damage != MISS) {
				cmdB.damage = (int) (cmdB.damage * 1.5f);
			}
		} else if (A == 0 && B == 3) { //攻撃回復
			// Healing during an attack restores full HP, and the attack's damage is replaced with
			// the code 9999991, which differs from MISS.
			cmdA.damage = 9999991;
			cmdB.damage = bData.maxHp;
		} else if (A == 3 && B == 0) {
			cmdB.damage = 9999991;
			cmdA.damage = aData.maxHp;
		} else if (A == 1 && B == 3) {
			cmdA.damage *= 2;
			cmdB.damage = bData.maxHp;
			aData.actVal += 400;
		} else if (A == 3 && B == 1) {
			cmdA.damage = aData.maxHp;
			cmdB.damage *= 2;
			bData.actVal += 400;
		} else if (A == 4 && B == 3) {
			cmdA.damage = 700;
			cmdB.damage = bData.maxHp;
		} else if (A == 3 && B == 4) {
			cmdA.damage = aData.maxHp;
			cmdB.damage = 700;
		} else if (A == 2 && B == 3) {
			cmdB.damage = bData.maxHp;
		} else if (A == 3 && B == 2) {
			cmdA.damage = aData.maxHp;
		} else if (A == 5 && B == 3) {
			cmdA.damage = 9999991;
			cmdB.damage = bData.maxHp;
		} else if (A == 3 && B == 5) {
			cmdA.damage = aData.maxHp;
			cmdB.damage = 9999991;
		} else if (A == 3 && B == 3) {
			cmdA.damage = aData.maxHp;
			cmdB.damage = bData.maxHp;
		}
		// The simultaneous log entries are written before either motion is queued.
		mView.log.setSimLog();
		mView.log.setBattleLog(cmdA, cmdB);
		setMotion(cmdA);
		setMotion(cmdB);
		mView.effect.setSimEffect(); //同時エフェクト
	}
	
	/*
	 * ゲーム内のHPを更新する
	 */
	public void upDateHp(DataUnit uData, int plus) {
		// HP is clamped to 0..maxHp, so overheal and overkill are both absorbed here.
		uData.hp += plus;
		if (uData.hp > uData.maxHp) {
			uData.hp = uData.maxHp;
		} else if (uData.hp < 0) {
			uData.hp = 0;
		}
		
		//HPラベルのテキスト位置を計算
		String text = uData.hp + " / " + uData.maxHp;
		float textWidth = uData.hpTextWidth;
		// The label width is measured once from "max / max", the widest possible text, converted
		// from screen pixels into the 840-wide design space, and cached in hpTextWidth.
		if (textWidth == 0) {
			String treme = uData.maxHp + " / "+ uData.maxHp;
			textWidth = uData.hpLabel.paint.measureText(treme);
			textWidth = 840f * textWidth / mView.screenX;
			uData.hpTextWidth = textWidth;
		}
		// The right edge is fixed where the widest text would end if centred at x 700 (or 140), so
		// the label does not shift as HP changes.
		float posX = 700 + (textWidth / 2);
		if (uData.idx == 1) {
			posX = 140 + (textWidth / 2);
		}
		float posY = 760;
		uData.hpLabel.setRightCenterText(text, posX, posY);
		//割合を設定
		uData.hpPercent = (int) ((long) uData.hp * 100 / uData.maxHp);
	}
	
	/*
	 * 行動値を更新する、行動可能時はパーセントが100以上になりフラグが立つ
	 */
	public void upDateAct(DataUnit chr, float plus) {
		// Only the top is clamped; for example 980 + 49 becomes 1000, giving 100 percent.
		chr.actVal += plus;
		if (chr.actVal > MAX_ACT_VAL) {
			chr.actVal = MAX_ACT_VAL;
		}
		
		chr.actPercent = chr.actVal * 100 / MAX_ACT_VAL;
		// The first time any unit reaches a full gauge, the chat guide box is closed, and only
		// once.
		if (!mFirstChatCloseFlag && chr.actVal >= MAX_ACT_VAL) {
			//チャットの案内画面を閉じる
			mFirstChatCloseFlag = true;
			mView.msgBox.closeBox();
		}
	}
	
	
	/*
	 * 必殺ゲージを更新する、しきい値MAXに達するとフラグが立つ
	 */
	public void upDateSkl(DataUnit chr, float plus) {
		chr.sklVal += plus;
		if (chr.sklVal > MAX_SKL_VAL) {
			chr.sklVal = MAX_SKL_VAL;
		}
		
		// The flash is started only for the player's gauge, and sklBarEffFlag keeps it from
		// restarting while the flag stays set.
		chr.sklPercent = chr.sklVal * 100 / MAX_SKL_VAL;
		//必殺ゲージバーの演出
		if (!sklBarEffFlag && chr.idx == 0 && chr.sklPercent >= 100) { //プレイヤーのみ
			sklBarEffFlag = true;
			mSklBarEffCount = 30;
		}
	}
	
	/*
	 * 参加ユーザーが死亡状態かどうかチェックし、死亡動作を実行する
	 */
	public void checkDeath() {
		// Each unit at 0 HP starts its death sequence and loses its gauge and shield; the loop
		// stops at the first unit already marked dead, so units after it are not checked in that
		// call.
		for (DataUnit uData: unitData) {
			if (uData.deathFlag) {
				break;
			}
			if (uData.hp <= 0) {
				uData.deathMotionCount = DEATH_MOTION_COUNT;
				uData.deathFlag = true;
				uData.actVal = 0;
				uData.shield = 0;
				if (uData.idx == 0) {
					mView.command.resetCmdTime();
				}
				DataAction deathMotion = new DataAction();
				deathMotion.userIdx = uData.idx;
				deathList.add(deathMotion);
				// Shakes the screen with idx + 2, which is 2 for the player and 3 for the
				// opponent.
				mView.shakeScreen(uData.idx + 2);
			}
		}
	}
	
	/*
	 *　死亡したキャラの死亡モーションを再生する
	 */
	private void deathMotion() {
		DataUnit tempData;
		// index records the last entry when the pass began; only the entry removed at that
		// position triggers the game-end check.
		int index = deathList.size() - 1;
		for (int i = 0; i < deathList.size(); i++) {
			DataAction tempAction = deathList.get(i);
			tempData = unitData[tempAction.userIdx];
			// The fallen unit slides back to basePos in nine equal shares while draw rotates it.
			if (!tempAction.initFlag) {
				tempAction.initFlag = true;
				//移動モーションにする
				float moveX = tempData.basePos.x;
				float moveY = tempData.basePos.y;
				tempData.movePos.set(moveX, moveY); //移動先座標を取得
				float distanceX = tempData.movePos.x - tempData.pos.x;
				float distanceY = tempData.movePos.y - tempData.pos.y;
				float moveDisX = distanceX / DEATH_MOTION_COUNT;
				float moveDisY = distanceY / DEATH_MOTION_COUNT;
				tempData.moveDistance.set(moveDisX, moveDisY);
				tempData.deathMotionCount = DEATH_MOTION_COUNT;
			} else {
				if (tempData.deathMotionCount > 0) {
					tempData.deathMotionCount--;
					tempData.pos.x += tempData.moveDistance.x;
					tempData.pos.y += tempData.moveDistance.y;
					if (tempData.deathMotionCount == 0) {
						tempData.pos.x = tempData.movePos.x;
						tempData.pos.y = tempData.movePos.y;
					}
				} else {
					// Removing entry i shifts the next entry into i, so that entry is skipped
					// until the next frame.
					deathList.remove(i);
					int damage;
					// revive succeeds only when reviveFlag is 1 and brings the unit back with
					// maxHp / 4 (120 gives 30); otherwise a failure is shown, and revive2 always
					// restores full HP.
					if (tempData.revive) {
						if (tempData.reviveFlag == 1) { //蘇生成功
							mActivity.playSE(4);
							mView.effect.setEffect(16, tempData.idx, tempData.idx);
							tempData.deathFlag = false;
							damage = (int) (tempData.maxHp / 4);
							mView.damage.setDamage(tempData.idx, damage);
							tempData.cmdSelectFlag = false;
							mView.log.setReviveLog(tempData, true);
						} else {
							mView.damage.setFailure(tempData.idx);
							mView.log.setReviveLog(tempData, false);
						}
					} else if(tempData.revive2) { //全快で蘇生
						mActivity.playSE(4);
						mView.effect.setEffect(17, tempData.idx, tempData.idx);
						tempData.deathFlag = false;
						damage = tempData.maxHp;
						mView.damage.setDamage(tempData.idx, damage);
						tempData.cmdSelectFlag = false;
						mView.log.setRevive2Log(tempData);
					}
					// Whatever the outcome, death clears both revive flags, both poison flags and
					// dark; rat and the other statuses are kept.
					if (tempData.revive) {
						tempData.revive = false;
					}
					if (tempData.revive2) {
						tempData.revive2 = false;
					}
					if (tempData.poison) {
						tempData.poison = false;
					}
					if (tempData.poison2) {
						tempData.poison2 = false;
					}
					if (tempData.dark) {
						tempData.dark = false;
					}
					if (i == index) {
						checkGameEnd(); //全滅していたらゲームセット
					}
				}
			}
		}
	}
	
	/*
	 * 参加中のキャラが全滅しているか確認する
	 */
	private void checkGameEnd() {
		DataUnit myData = unitData[0];
		DataUnit enemyData = unitData[1];
		// mView.result is 1 for a win, 2 for a loss and 3 for a draw; a draw starts no victory
		// loop.
		if (myData.deathFlag && enemyData.deathFlag) { //引き分け
			mView.result = 3;
			gameEndFlag = true;
		} else if (myData.deathFlag) { //敗北
			setWinMotion(enemyData, MOTION_MOVE);
			mView.result = 2;
			gameEndFlag = true;
		} else if (enemyData.deathFlag) { //勝利
			mView.result = 1;
			setWinMotion(myData, MOTION_MOVE);
			gameEndFlag = true;
		}
		// Any ending clears the command labels and switches the view to scene 4.
		if (gameEndFlag) {
			mView.log.setLine();
			myData.cmdLabel.text = null;
			enemyData.cmdLabel.text = null;
			mView.changeGameScene(4);
		}
	}
	
	/*
	 * 勝ちの動作を登録する
	 * @param chr 動き対象のキャラクターData
	 * @param kind 動きの種類
	 */
	public void setWinMotion(DataUnit chr, int kind) {
		// Only the kind and the side are set; winMotion fills in the path the first time it sees
		// the entry.
		DataAction winMotion = new DataAction();
		winMotion.kind = kind;
		winMotion.userIdx = chr.idx;
		winList.add(winMotion);
	}
	
	/*
	 * 勝ちの動作
	 */
	private void winMotion() {
		DataUnit tempData;
		// deathMotionCount is reused as the frame counter. Kind 0 rises to y 360 fast then slow
		// (1.7 and then 0.3 shares per frame), kind 1 returns to base slow then fast, and each
		// finished leg flips the kind, so the winner bobs without end.
		for (int i = 0; i < winList.size(); i++) {
			DataAction tempAction = winList.get(i);
			tempData = unitData[tempAction.userIdx];
			if (!tempAction.initFlag) {
				tempAction.initFlag = true;
				//移動モーションにする
				float moveX = tempData.basePos.x;
				float moveY = tempData.basePos.y;
				if (tempAction.kind == 0) {
					moveY = 360;
				}
				tempData.movePos.set(moveX, moveY); //移動先座標を取得
				float distanceX = tempData.movePos.x - tempData.pos.x;
				float distanceY = tempData.movePos.y - tempData.pos.y;
				float moveDisX = distanceX / MOTION_COUNT;
				float moveDisY = distanceY / MOTION_COUNT;
				if (tempAction.kind == 0) {
					tempData.moveDistance.set(moveDisX * 1.7f, moveDisY * 1.7f);
					tempData.moveDistance2.set(moveDisX * 0.3f, moveDisY * 0.3f);
				} else {
					tempData.moveDistance.set(moveDisX * 0.3f, moveDisY * 0.3f);
					tempData.moveDistance2.set(moveDisX * 1.7f, moveDisY * 1.7f);
				}
				tempData.deathMotionCount = MOTION_COUNT;
			} else {
				if (tempData.deathMotionCount > 0) {
					tempData.deathMotionCount--;
					// The pose follows the view's shared animation counter instead of the motion
					// count.
					tempData.patternNum = mView.animeNum2;
					if (tempData.deathMotionCount >= 6) {
						tempData.pos.x += tempData.moveDistance.x;
						tempData.pos.y += tempData.moveDistance.y;
					} else {
						tempData.pos.x += tempData.moveDistance2.x;
						tempData.pos.y += tempData.moveDistance2.y;
					}
					if (tempData.deathMotionCount == 0) {
						tempData.pos.x = tempData.movePos.x;
						tempData.pos.y = tempData.movePos.y;
					}
				} else { //リプレイ
					tempAction.initFlag = false;
					if (tempAction.kind == 0) {
						tempAction.kind = 1;
					} else {
						tempAction.kind = 0;
					}
				}
			}
		}
	}
	
	/*
	 * 行動値、必殺ゲージ、HPを更新する
	 */
	public void upDateVal() {
		DataUnit myData = unitData[0];
		DataUnit enemyData = unitData[1];
		//時間切れの場合はHPの割合から判定
		if (timeRimitPercent <= 0) {
			myData = unitData[0];
			enemyData = unitData[1];
			if (myData.hpPercent == enemyData.hpPercent) {
				mView.result = 3;
			} else if (myData.hpPercent < enemyData.hpPercent) {
				setWinMotion(enemyData, MOTION_MOVE);
				mView.result = 2;
			} else {
				mView.result = 1;
				setWinMotion(myData, MOTION_MOVE);
			}
			timeUpFlag = true;
			gameEndFlag = true;
			mView.log.setLine();
			myData.cmdLabel.text = null;
			enemyData.cmdLabel.text = null;
			mView.changeGameScene(4);
		}
		myData = unitData[0];
		enemyData = unitData[1];
		// Only the host advances values; a guest adds zero, which just refreshes percentages and
		// labels from values set elsewhere.
		if (hostFlag) {
			//行動力バーを更新
			for (DataUnit uData: unitData) {
				// A unit that has already chosen a command, or has fallen, gains nothing.
				if (!uData.deathFlag && !uData.cmdSelectFlag) {
					float actValPlus = uData.actValPlus;
					// Before the first command the gain is a fixed 25 (45 online), but actSpdUp
					// always uses four times the speed-based gain, so 35 becomes 140.
					if (!firstBattleActFlag) {
						actValPlus = 25;
						if (!cpuBattle) {
							actValPlus = actValPlus * 1.8f;
						}
					}
					if (uData.actSpdUp) {
						actValPlus = uData.actValPlus * 4;
					}
					upDateAct(uData, actValPlus);
					
					//必殺ゲージを更新
					float sklValPlus;
					// Special gain is 6 online and 3 against the CPU, and sklSpdUp multiplies it
					// by six, giving 36 or 18.
					if (!cpuBattle) {
						sklValPlus = SKL_VAL_PLUS * 2;
					} else {
						sklValPlus = SKL_VAL_PLUS;
					}
					if (uData.sklSpdUp) {
						sklValPlus *= 6;
					}
					upDateSkl(uData, sklValPlus);
					
					//HP自動回復
					if (uData.hpHeal) {
						// Every sixth update heals 6 percent of maxHp, doubled online, with at
						// least 1; maxHp 120 heals 7 (int of 7.2), or 14 online, and maxHp 10
						// heals 1.
						uData.hpHealCount++;
						if (uData.hpHealCount >= 6) {
							uData.hpHealCount = 0;
							int healPlus = (int) (uData.maxHp * 0.06f); //基本6%回復
							//オンラインの場合は回復を2倍にする
							if (!cpuBattle) {
								healPlus *= 2;
							}
							if (healPlus == 0) {
								healPlus = 1;
							}
							upDateHp(uData, healPlus);
						}
					}
				}
			}//行動値バーの更新終了
			//制限時間を更新
			mTimeRimit--;
			timeRimitPercent = (int) ((long) mTimeRimit * 100 / TIME_RIMIT);
		} else { //ゲストの場合は加算しない
			//プレイヤーが待機時は行動値の自動追加はない
			if (!myData.cmdSelectFlag) {
				upDateAct(myData, 0);
				upDateAct(enemyData, 0);
				upDateSkl(myData, 0);
				upDateSkl(enemyData, 0);
			}
			upDateHp(myData, 0);
			upDateHp(enemyData, 0);
		}
		// An item chosen while no command is selected marks the player as selected and sends the
		// item action on.
		if (!myData.cmdSelectFlag) {
			if (mView.itemBox.useItemFlag != -1) {
				myData.cmdSelectFlag = true;
				mView.itemBox.sendItemAction();
			}
		}
	}
	
	/*
	 * CPUが行うコマンド処理
	 * コマンド 0:攻撃 1:防御 2:待機 3:回復 4:充電 5:必殺
	 */
	private void cpuAutoCommand() {
		// The CPU acts only with a full gauge; each early return leaves the gauge full, so the
		// choice is tried again on the next call.
		DataUnit cpuData = unitData[1];
		if (cpuData.actVal >= MAX_ACT_VAL) {
			DataUnit playerData = unitData[0];
			int rand;
			DataAction action;
			// With no player command pending, the CPU stalls up to 60 calls while the player is
			// above 950, then rolls 0 to 4. After a full stall, 0 or 2 means wait. Otherwise it
			// attacks on a low player HP (under 45 percent, with no stall) or on 0 or 1, and 2, 3
			// and 4 try defense, heal and charge.
			if (commandList.size() <= 0) {
				//プレイヤーの行動値が多い場合少し待つ
				if (playerData.actVal > MAX_ACT_VAL - 50) {
					cpuWaitCount++;
					if (cpuWaitCount < CPU_WAIT_COUNT) {
						return;
					}
				}
				rand = new Random().nextInt(5);
				//待機
				if (cpuWaitCount == CPU_WAIT_COUNT && (rand == 0 || rand == 2)) {
					action = new DataAction();
					action.kind = 2;
					action.name = action.kind;
					action.userIdx = 1;
					action.targetIdx = 1;
					action.damage = mView.damage.getDamage(action.kind,
							action.userIdx, action.targetIdx);
					commandList.add(action);
				} else if ((cpuWaitCount == 0 && playerData.hpPercent < 45)
						|| rand == 0 || rand == 1) { //攻撃
					action = new DataAction();
					action.kind = 0;
					//ゲージが最大なら必殺技
					if (cpuData.sklVal >= MAX_SKL_VAL) {
						action.kind = 5;
						cpuData.sklVal = 0;
					}
					action.name = action.kind;
					action.userIdx = 1;
					action.targetIdx = 0;
					action.damage = mView.damage.getDamage(action.kind,
							action.userIdx, action.targetIdx);
					commandList.add(action);
				} else if (rand == 2) { //防御
					// Defense is skipped when the shield is already at its cap of 2.
					if (cpuData.shield >= 2) {
						return;
					}
					action = new DataAction();
					action.kind = 1;
					action.name = action.kind;
					action.userIdx = 1;
					action.targetIdx = 1;
					action.damage = mView.damage.getDamage(action.kind,
							action.userIdx, action.targetIdx);
					commandList.add(action);
				} else if (rand == 3) { //回復
					// Heal needs a remaining use (canHeal) and HP no higher than 80 percent.
					if (cpuData.canHeal <= 0 || cpuData.hpPercent > 80) {
						return;
					}
					cpuData.canHeal--;
					action = new DataAction();
					action.kind = 3;
					action.name = action.kind;
					action.userIdx = 1;
					action.targetIdx = 1;
					action.damage = mView.damage.getDamage(action.kind,
							action.userIdx, action.targetIdx);
					commandList.add(action);
				} else if (rand == 4) { //充電
					// Charge is skipped when the gauge is above 800.
					if (cpuData.sklVal > MAX_SKL_VAL - 200) {
						return;
					}
					action = new DataAction();
					action.kind = 4;
					action.name = action.kind;
					action.userIdx = 1;
					action.targetIdx = 1;
					action.damage = mView.damage.getDamage(action.kind,
							action.userIdx, action.targetIdx);
					commandList.add(action);
				}
			} else { //プレイヤーのコマンドが設定されている場合
				// Answers the player's pending command. Against an attack or special it attacks or
				// defends with 1 in 5 each, otherwise heals if under 55 percent with uses left,
				// else waits. Against defense it charges unless the gauge is above 800. Against a
				// heal it uses its special when full, else charges.
				DataAction playerCmd = commandList.get(0);
				if (playerCmd.kind == 0 || playerCmd.kind == 5) { //プレイヤーの攻撃、必殺
					rand = new Random().nextInt(5);
					if (rand == 0) { //攻撃
						action = new DataAction();
						action.kind = 0;
						if (cpuData.sklVal >= MAX_SKL_VAL) {
							action.kind = 5;
							cpuData.sklVal = 0;
						}
						action.name = action.kind;
						action.userIdx = 1;
						action.targetIdx = 0;
						action.damage = mView.damage.getDamage(action.kind,
								action.userIdx, action.targetIdx);
						commandList.add(action);
					} else if (rand == 1) { //防御
						action = new DataAction();
						action.kind = 1;
						action.name = action.kind;
						action.userIdx = 1;
						action.targetIdx = 1;
						action.damage = mView.damage.getDamage(action.kind,
								action.userIdx, action.targetIdx);
						commandList.add(action);
					} else if (cpuData.hpPercent < 55 && cpuData.canHeal > 0) { //回復
						cpuData.canHeal--;
						action = new DataAction();
						action.kind = 3;
						action.name = action.kind;
						action.userIdx = 1;
						action.targetIdx = 1;
						action.damage = mView.damage.getDamage(action.kind,
								action.userIdx, action.targetIdx);
						commandList.add(action);
					} else { //待機
						action = new DataAction();
						action.kind = 2;
						action.name = action.kind;
						action.userIdx = 1;
						action.targetIdx = 1;
						action.damage = mView.damage.getDamage(action.kind,
								action.userIdx, action.targetIdx);
						commandList.add(action);
					}
				} else if (playerCmd.kind == 1) { //プレイヤーの防御
					if (cpuData.sklVal > MAX_SKL_VAL - 200) { //自分のゲージが高い
						if (cpuData.shield >= 2) { //自分の防御が2以上なら攻撃
							action = new DataAction();
							action.kind = 0;
							if (cpuData.sklVal >= MAX_SKL_VAL) {
								action.kind = 5;
								cpuData.sklVal = 0;
							}
							action.name = action.kind;
							action.userIdx = 1;
							action.targetIdx = 0;
							action.damage = mView.damage.getDamage(action.kind,
									action.userIdx, action.targetIdx);
							commandList.add(action);
						} else { //自分の防御が2未満なら防御
							action = new DataAction();
							action.kind = 1;
							action.name = action.kind;
							action.userIdx = 1;
							action.targetIdx = 1;
							action.damage = mView.damage.getDamage(action.kind,
									action.userIdx, action.targetIdx);
							commandList.add(action);
						}
					} else { //自分のゲージが低ければ充電
						action = new DataAction();
						action.kind = 4;
						action.name = action.kind;
						action.userIdx = 1;
						action.targetIdx = 1;
						action.damage = mView.damage.getDamage(action.kind,
								action.userIdx, action.targetIdx);
						commandList.add(action);
					}
				} else if (playerCmd.kind == 3) { //プレイヤーの回復
					if (cpuData.sklVal >= MAX_SKL_VAL) { //ゲージがMAXなら必殺
						action = new DataAction();
						action.kind = 5;
						cpuData.sklVal = 0;
						action.name = action.kind;
						action.userIdx = 1;
						action.targetIdx = 0;
						action.damage = mView.damage.getDamage(action.kind,
								action.userIdx, action.targetIdx);
						commandList.add(action);
					} else { //ゲージ途中なら充電
						action = new DataAction();
						action.kind = 4;
						action.name = action.kind;
						action.userIdx = 1;
						action.targetIdx = 1;
						action.damage = mView.damage.getDamage(action.kind,
								action.userIdx, action.targetIdx);
						commandList.add(action);
					}
				} else {
					// A waiting player gets no answer; the CPU keeps its full gauge and the
					// player's command runs alone.
					if (playerCmd.kind == 2) { //プレイヤーの待機
						return;
					}
					action = new DataAction();
					action.kind = 0;
					if (cpuData.sklVal >= MAX_SKL_VAL) {
						action.kind = 5;
						cpuData.sklVal = 0;
					}
					action.name = action.kind;
					action.userIdx = 1;
					action.targetIdx = 0;
					action.damage = mView.damage.getDamage(action.kind,
							action.userIdx, action.targetIdx);
					commandList.add(action);
				}
				
			}//コマンド選択終了
			// Choosing spends the whole gauge, marks the CPU as selected, and resets the stall
			// count.
			cpuData.actVal = 0;
			cpuData.actPercent = (cpuData.actVal * 100 / MAX_ACT_VAL);
			cpuData.cmdSelectFlag = true;
			cpuWaitCount = 0;
		} //CPUがコマンドを実行終了
	}//cpuの自動コマンド終了
	
	/*
	 * ゲームユーザーの初期作成
	 */
	public void initUnit() {
		DataUnit myData = new DataUnit();
		DataUnit enemyData = new DataUnit();
		unitData[0] = myData;
		unitData[1] = enemyData;
		
		//ユーザーごとに初期設定
		myData.chrImg = new Bitmap[5];
		enemyData.chrImg = new Bitmap[5];
		myData.idx = 0;
		enemyData.idx = 1;
		//ユーザーID
		myData.id = mActivity.userId[0];
		enemyData.id = mActivity.userId[1];
		//IPとポート
		myData.globalIp = mActivity.globalIp[0];
		myData.localIp = mActivity.localIp[0];
		myData.portNum = mActivity.portNum[0];
		enemyData.globalIp = mActivity.globalIp[1];
		enemyData.localIp = mActivity.localIp[1];
		enemyData.portNum = mActivity.portNum[1];
		//自身のステータスをまず取得
		mView.libHTTP.getUserStatus(myData.id);
		//相手のステータスを取得
		if (enemyData.id > 0) {
			mView.libHTTP.getUserStatus(enemyData.id);
			//IDが小さい方がホスト
			if (myData.id < enemyData.id) {
				hostFlag = true;
			} else {
				hostFlag = false;
			}
		} else {
			hostFlag = true;
		}
		
		// The player stands on the right at x 565 and the opponent on the left at x 65; pos starts
		// at the base.
		myData.basePos.set(565, 520); //右側のポジション
		enemyData.basePos.set(65, 520); //左側のポジション
		myData.pos.set(myData.basePos.x, myData.basePos.y);
		enemyData.pos.set(enemyData.basePos.x, enemyData.basePos.y);
		//コマンドラベル
		myData.cmdLabel = new LibFrameText(70, mView);
		myData.cmdLabel.shakeFlag = true;
		myData.cmdLabel.paintStroke.setStrokeWidth(6 * mView.scaleSmall);
		enemyData.cmdLabel = new LibFrameText(70, mView);
		enemyData.cmdLabel.shakeFlag = true;
		enemyData.cmdLabel.paintStroke.setStrokeWidth(6 * mView.scaleSmall);
		//HPバー
		Bitmap barBackImg = BitmapFactory.decodeResource(mRes, R.drawable.hp_bar2);
		Bitmap barImg = BitmapFactory.decodeResource(mRes, R.drawable.hp_bar);
		Bitmap barImg2 = BitmapFactory.decodeResource(mRes, R.drawable.hp_bar_red);
		myData.hpBar = new LibBar(635, 780, 130, 18, barBackImg, barImg, barImg2, 35, true, mView);
		enemyData.hpBar = new LibBar(75, 780, 130, 18, barBackImg, barImg, barImg2, 35, true, mView);
		//行動力バー
		barBackImg = BitmapFactory.decodeResource(mRes, R.drawable.action_bar2);
		barImg = BitmapFactory.decodeResource(mRes, R.drawable.action_bar);
		myData.actBar = new LibBar(645, 525, 110, 16, barBackImg, barImg, null, 0, true, mView);
		enemyData.actBar = new LibBar(85, 525, 110, 16, barBackImg, barImg, null, 0, true, mView);
		String text = "行動力";
		if (!"ja".equals(mActivity.lang)) {
			text = "Turn Gauge";
		}
		myData.actLabel = new LibFrameText(22, mView);
		myData.actLabel.setCenterText(text, 700, 510);
		myData.actLabel.shakeFlag = true;
		enemyData.actLabel = new LibFrameText(22, mView);
		enemyData.actLabel.setCenterText(text, 140, 510);
		enemyData.actLabel.shakeFlag = true;
	}
	
	/*
	 * ユーザーのステータスを設定し、画像も同時に読み込む
	 */
	public void setStatus(int idx, String data) {
		// Reads a newline-separated record: 0 name (cut to 10 characters), 1 level, 2 maxHp, 4 to
		// 6 attack, defense and speed, 7 job, 9 image key, 18 to 20 support bonuses and 21 to 23
		// item bonuses. The player's record also gives 11 result id, 12 points, 13 items and, with
		// no opponent, 15 to 17 CPU base stats. On any parse error the error is logged and
		// initFlag stays false, so a later call can retry, though fields already set remain.
		DataUnit uData = unitData[idx];
		if (!uData.initFlag) {
			try {
				String[] text = data.split("\n");
				String name = text[0];
				if (name.length() > 10) {
					name = name.substring(0, 10);
				}
				uData.name = name;
				uData.lv = Integer.parseInt(text[1]);
				uData.maxHp = Integer.parseInt(text[2]);
				uData.hp = uData.maxHp;
				uData.atk = Integer.parseInt(text[4]);
				uData.def = Integer.parseInt(text[5]);
				uData.dex = Integer.parseInt(text[6]);
				uData.job = text[7];
				uData.imgNum = text[9];
				String labeltext;
				labeltext = "Lv" + uData.lv + ":" + uData.name;
				uData.nameLabel = new LibFrameText(22, mView);
				float posX = 700 - uData.idx * 560;
				float posY = 820;
				uData.nameLabel.setCenterText(labeltext, posX, posY);
				uData.nameLabel.shakeFlag = true;
				uData.hpLabel = new LibFrameText(26, mView);
				uData.hpLabel.paint.setColor(Color.rgb(200, 255, 180));
				uData.hpLabel.paintStroke.setColor(Color.rgb(0, 70, 0));
				uData.hpLabel.shakeFlag = true;
				// Builds the HP label and percentage now that maxHp is known.
				upDateHp(uData, 0);
				//応援効果とアイテム効果を読み込み
				uData.ouenKouka[0] = Integer.parseInt(text[18].trim());
				uData.ouenKouka[1] = Integer.parseInt(text[19].trim());
				uData.ouenKouka[2] = Integer.parseInt(text[20].trim());
				uData.itemKouka[0] = Integer.parseInt(text[21].trim());
				uData.itemKouka[1] = Integer.parseInt(text[22].trim());
				uData.itemKouka[2] = Integer.parseInt(text[23].trim());
				if (idx == 0) {
					//戦歴を読み込み
					myResultId = Integer.parseInt(text[11]);
					//自身のポイントを読み込み、ヘルプでポイントを伝える
					myWinPoint = Integer.parseInt(text[12]);
					mView.itemBox.myItem = text[13];
					mView.help.setWinPointHelp(myWinPoint);
					if (mView.activity.userId[1] <= 0) { //CPUの場合はここで設定
						CPU_ATK = Integer.parseInt(text[15].trim());
						CPU_DEF = Integer.parseInt(text[16].trim());
						CPU_DEX = Integer.parseInt(text[17].trim());
					}
				}
				
				// initFlag is set only after the images have been requested, so a failure earlier
				// leaves the unit open for another attempt.
				loadImg(idx, uData.imgNum);
				uData.initFlag = true;
			} catch (Exception e) {
				Log.v("テスト", "ex" + e);
			}
		}
	}
	
	/*
	 * CPU戦の初期化
	 */
	public void initCpu() {
		// Each stat of the CPU shifts by a random 1..max(2, stat / 8) up or down, and each shift
		// moves the level by 2 in the same direction (floor 1), so the level ends within 6 of the
		// player's. Attack 40 gives a shift of 1..5, and attack 10 gives 1..2.
		DataUnit myData = unitData[0];
		//ステータス決定
		int myAtk = myData.atk;
		int myDef = myData.def;
		int myDex = myData.dex;
		DataUnit cpuData = unitData[1];
		int[] plus = {myAtk / 8, myDef / 8, myDex / 8};
		int lv = myData.lv;
		Random r = new Random();
		for (int i = 0; i < plus.length; i++) { //plusの幅が上下8分の１までになる
			if (plus[i] < 2) {
				plus[i] = 2;
			}
			//1以上幅分をランダムで取得して足す
			plus[i] = r.nextInt(plus[i]) + 1;
			//プラスかマイナスかランダム
			if (r.nextInt(2) == 0) {
				plus[i] = -plus[i];
				lv -= 2;
			} else {
				lv += 2;
			}
		}
		if (lv < 1) {
			lv = 1;
		}
		cpuData.name = "CPU";
		cpuData.lv = lv;
		cpuData.atk = (plus[0] + myAtk);
		cpuData.def = (plus[1] + myDef);
		cpuData.dex = (plus[2] + myDex);
		// maxHp is the sum of attack, defense and speed; 45 + 38 + 41 gives 124.
		cpuData.maxHp = cpuData.atk + cpuData.def + cpuData.dex; //最大HPは攻守素早の合計値
		cpuData.hp = cpuData.maxHp;
		//相手がいない場合は読み込んだCPUのステータスを基準にする
		if (mView.activity.userId[1] <= 0) {
			cpuData.lv = lv; //乱数決定後のレベルで
			cpuData.atk = (CPU_ATK + plus[0]);
			cpuData.def = (CPU_DEF + plus[1]);
			cpuData.dex = (CPU_DEX + plus[2]);
			cpuData.maxHp = cpuData.atk + cpuData.def + cpuData.dex; //最大HPは攻守素早の合計値
			cpuData.hp = cpuData.maxHp;
		}
		
		//ラベル設定
		String labeltext;
		labeltext = "Lv" + cpuData.lv + ":" + cpuData.name;
		cpuData.nameLabel = new LibFrameText(22, mView);
		float posX = 700 - cpuData.idx * 560;
		float posY = 820;
		cpuData.nameLabel.setCenterText(labeltext, posX, posY);
		cpuData.nameLabel.shakeFlag = true;
		cpuData.hpLabel = new LibFrameText(26, mView);
		cpuData.hpLabel.paint.setColor(Color.rgb(200, 255, 180));
		cpuData.hpLabel.paintStroke.setColor(Color.rgb(0, 70, 0));
		cpuData.hpLabel.shakeFlag = true;
		upDateHp(cpuData, 0);
		//画像ロード(自分と別の画像を読み込む)
		String imgNum;
		// Draws from the key format "c<1..23>_<1..2>" until it differs from the player's key, so
		// the two fighters never share a sprite set.
		do {
			int chrNum = new Random().nextInt(23) + 1; //0を含むので+1
			int sex = new Random().nextInt(2) + 1;//1から2
			imgNum = "c" + chrNum + "_" + sex;
		} while(imgNum.equals(myData.imgNum));
		cpuData.imgNum = imgNum;
		loadImg(1, cpuData.imgNum);
		cpuData.initFlag = true;
	}
	
	/**
	 * Loads the five pose frames named imgNum_0 to imgNum_4, scales each to 210 design units, and
	 * mirrors them for the opponent with a -1 horizontal scale.
	 */
	private void loadImg(int idx, String imgNum) {
		DataUnit uData = unitData[idx];
		//画像の生成(bmp)
		int width = (int) (210 * mScaleX);
		int heigth = (int) (210 * mScaleY);
		//左右反転
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		try {
			for (int i = 0; i < 5; i++) {
				int resId = mRes.getIdentifier(imgNum + "_" + i,
						"drawable", mActivity.getPackageName());
				uData.chrImg[i] = BitmapFactory.decodeResource(mRes, resId);
				uData.chrImg[i] = Bitmap.createScaledBitmap(uData.chrImg[i], width, heigth, true);
				if (idx == 1) { //画像を左右に反転する
					uData.chrImg[i] = Bitmap.createBitmap(uData.chrImg[i],
							0, 0, width, heigth, matrix, true);
				}
			}//画像Loop終了
			// The small portrait sits at x 715 for the player and 80 for the opponent.
			uData.miniChrImg = new LibImg(uData.chrImg[0], 120, 120, mView);
			float posX = 715 - uData.idx * 635;
			float posY = 1200;
			uData.miniChrImg.setPos(posX, posY);
		} catch (Exception e) {
			Log.v("テスト", "画像番号 ex" + e + ("imgNum" + imgNum));
			// On any loading error, the fixed image key "c1_1" is loaded instead.
			loadImg(idx, "c1_1");
		}
	}
	
	/**
	 * Both motion queues must exist before setMotion or doMotion index them by side.
	 */
	private void initData() {
		List <DataAction> actionList1 = new ArrayList <DataAction>();
		List <DataAction> actionList2 = new ArrayList <DataAction>();
		mMotionList.add(actionList1);
		mMotionList.add(actionList2);
		String text = "必殺ゲージ";
		if (!"ja".equals(mActivity.lang)) {
			text = "SP Power Gauge";
		}
		//必殺ゲージバー
		mSklBarLabel = new LibFrameText(28, mView);
		mSklBarLabel.setCenterText(text, 700, 927);
		mSklBarLabel.shakeFlag = true;
		Bitmap barBackImg = BitmapFactory.decodeResource(mRes, R.drawable.skill_bar2);
		Bitmap barImg = BitmapFactory.decodeResource(mRes, R.drawable.skill_bar);
		mSklBar = new LibBar(600, 870, 200, 30, barBackImg, barImg, null, 0, true, mView);
		Bitmap bmp = BitmapFactory.decodeResource(mRes, R.drawable.skill_bar_eff);
		mSklBarEff = new LibImg(bmp, 250, 80, mView);
		mSklBarEff.setPos(575, 845);
		mSklBarEff.shakeFlag = true;
		text = "制限時間";
		if (!"ja".equals(mActivity.lang)) {
			text = "Remaining Time";
		}
		mTimeBarLabel = new LibFrameText(28, mView);
		mTimeBarLabel.setCenterText(text, 140, 927);
		mTimeBarLabel.shakeFlag = true;
		barBackImg = BitmapFactory.decodeResource(mRes, R.drawable.time_bar2);
		barImg = BitmapFactory.decodeResource(mRes, R.drawable.time_bar);
		Bitmap barImg2 = BitmapFactory.decodeResource(mRes, R.drawable.time_bar_red);
		mTimeBar = new LibBar(40, 870, 200, 30, barBackImg, barImg, barImg2, 30, true, mView);
		//ステータスバーラベル
		String label1 = "攻撃力";
		String label2 = "防御力";
		String label3 = "素早さ";
		if (!"ja".equals(mActivity.lang)) {
			label1 = "Strength";
			label2 = "Defense";
			label3 = "Dexterity";
		}
		float x = 678;
		mStatusBarLabel = new LibText[3];
		mStatusBarLabel[0] = new LibText(22, mView);
		mStatusBarLabel[0].setLeftCenterText(label1, x, 1235);
		mStatusBarLabel[1] = new LibText(22, mView);
		mStatusBarLabel[1].setLeftCenterText(label2, x, 1280);
		mStatusBarLabel[2] = new LibText(22, mView);
		mStatusBarLabel[2].setLeftCenterText(label3, x, 1325);
		//シールドエフェクト設定
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.def_effect);
		int width = (int) (SHIELD_WIDTH * mScaleX);
		int heigth = (int) (SHIELD_HEIGHT * mScaleY);
		mShieldImg[0] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		mShieldImg[1] = Bitmap.createBitmap(mShieldImg[0],
				0, 0, width, heigth, matrix, true);
		//シールドエフェクト設定
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.def_effect2_1);
		width = (int) (SHIELD2_WIDTH * mScaleX);
		heigth = (int) (SHIELD2_HEIGHT * mScaleY);
		mShield2Img[0] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		mShield2Img[1] = Bitmap.createBitmap(mShield2Img[0],
				0, 0, width, heigth, matrix, true);
		mShieldPaint.setAlpha(180);
		
		//ステータスアイコン
		width = (int) (ICON_SIZE * mScaleX);
		heigth = (int) (ICON_SIZE * mScaleY);
		mIconImgDark = new Bitmap[2];
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_dark1);
		mIconImgDark[0] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_dark2);
		mIconImgDark[1] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		mIconImgPoison = new Bitmap[2];
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_poison1);
		mIconImgPoison[0] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_poison2);
		mIconImgPoison[1] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		mIconImgRat = new Bitmap[2];
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_kyuso1);
		mIconImgRat[0] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_kyuso2);
		mIconImgRat[1] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		mIconImgRevive = new Bitmap[2];
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_rev1);
		mIconImgRevive[0] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_rev2);
		mIconImgRevive[1] = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_hp);
		mIconImgHp = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_act);
		mIconImgAct = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(mRes, R.drawable.icon_skl);
		mIconImgSkl = Bitmap.createScaledBitmap(bmp, width, heigth, true);
		bmp.recycle();
	}
	
	/*
	 * ステータスバーを初期化
	 */
	public void initStatusBar() {
		// Each pair of bars shares 140 units in proportion to the two sides' values: attack 60
		// against 40 gives widths 84 and 56. A side with bonuses splits its width into base,
		// support and item parts by share of the total, so 84 with stat 60 and support 6 becomes
		// 75 plus 8. Each part is at least 3 wide, and the player's bars start at x 535, the
		// opponent's at 165.
		Bitmap statusBarImg[] = new Bitmap[4];
		statusBarImg[0] = BitmapFactory.decodeResource(mRes, R.drawable.my_status_bar);
		statusBarImg[1] = BitmapFactory.decodeResource(mRes, R.drawable.enemy_status_bar);
		statusBarImg[2] = BitmapFactory.decodeResource(mRes, R.drawable.ouen_status_bar);
		statusBarImg[3] = BitmapFactory.decodeResource(mRes, R.drawable.item_status_bar);
		//自分と敵のステータスを読み込む
		int status[][] = new int[2][3];
		status[0][0] = unitData[0].atk;
		status[0][1] = unitData[0].def;
		status[0][2] = unitData[0].dex;
		status[1][0] = unitData[1].atk;
		status[1][1] = unitData[1].def;
		status[1][2] = unitData[1].dex;
		float barWidth = 140;
		int posY;
		int posX;
		int statusWidth; //応援、アイテム効果を除いた部分の幅
		int ouenWidth; //応援効果で上昇した幅
		int itemWidth; //アイテムで上昇した幅
		float totalStatus;
		float totalParcent;//効果を除いた割合
		float ouenParcent;
		float itemParcent;
		int height = 30;//バーの高さ
		//全バーを生成
		for (int i = 0; i < 2; i++) {
			DataUnit uData = unitData[i];
			uData.statusBar = new LibBar[3];
			uData.ouenBar = new LibBar[3];
			uData.itemBar = new LibBar[3];
			posX = 535 - i * 370;
			for (int j = 0; j < 3; j++) {
				//攻、守、速の順
				float myStatus = status[0][j];
				float enemyStatus = status[1][j];
				float statusSum = (myStatus + enemyStatus);
				int allWidth = (int) (barWidth * ((status[i][j] * 100 / statusSum) / 100));
				statusWidth = allWidth;
				ouenWidth = 0;
				itemWidth = 0;
				if (uData.ouenKouka[j] > 0 || uData.itemKouka[j] > 0) {
					totalStatus = status[i][j]; //現在のステータス合計
					int statusNum = status[i][j] - (uData.ouenKouka[j] + uData.itemKouka[j]);
					totalParcent = statusNum * 100 / totalStatus;
					ouenParcent = uData.ouenKouka[j] * 100 / totalStatus;
					itemParcent = uData.itemKouka[j] * 100 / totalStatus;
					statusWidth = (int) (allWidth * (totalParcent / 100));
					ouenWidth = (int) (allWidth * (ouenParcent / 100));
					itemWidth = (int) (allWidth * (itemParcent / 100));
				}
				
				if (statusWidth < 3) {
					statusWidth = 3;
				}
				posY = 1220 + j * 45;//攻、守、素早さの順に下に配置する
				uData.statusBar[j] = new LibBar(posX, posY, statusWidth, height,
						statusBarImg[i], null, null, 0, false, mView);
				if (uData.ouenKouka[j] > 0) {
					if (ouenWidth < 3) {
						ouenWidth = 3;
					}
					uData.ouenBar[j] = new LibBar(posX + statusWidth, posY,
							ouenWidth, height, statusBarImg[2], null, null, 0, false, mView);
				}
				if (uData.itemKouka[j] > 0) {
					if (itemWidth < 3) {
						itemWidth = 3;
					}
					uData.itemBar[j] = new LibBar(posX + statusWidth + ouenWidth, posY,
							itemWidth, height, statusBarImg[3], null, null, 0, false, mView);
				}
			}
		}
	}
	
	/*
	 * 素早さによって行動値の上昇量を決定し、オンラインの場合は上昇量を増やす
	 */
	public void initActionVal() {
		// Each side's gain is its share of total speed, clamped to 0.3..0.7, times the mode's
		// maximum: speeds 30 and 70 give 21 and 49 against the CPU, and equal speeds give 35 each,
		// or 75 online. cpuBattle must already be set.
		float totalDex = 0;
		for (DataUnit chr : unitData) {
			totalDex += chr.dex;
		}
		//自分と相手の素早さを比較
		float temp;
		float parcent;
		for (DataUnit chr : unitData) {
			temp = chr.dex;
			parcent = (temp / totalDex);
			if (parcent < 0.3) {
				parcent = 0.3f;
			}
			if (parcent > 0.7) {
				parcent = 0.7f;
			}
			float maxPlus = MAX_ACT_VAL_PLUS;
			if (!cpuBattle) {
				maxPlus = ON_MAX_ACT_VAL_PLUS;
			}
			chr.actValPlus = parcent * maxPlus;
		}
	}
	
	/**
	 * Recycles the units' sprites and bars, then the shared gauges, shields and icons; the whole
	 * sequence is inside one try, so an exception partway ends the remaining releases without
	 * reporting.
	 */
	public void release() {
		try {
			for (DataUnit data: unitData) {
				if (data != null) {
					arrRelease(data.chrImg);
				}
				if (data != null && data.miniChrImg != null) {
					data.miniChrImg.release();
					data.miniChrImg = null;
				}
				if (data.actBar != null) {
					data.actBar.release();
				}
				if (data.hpBar != null) {
					data.hpBar.release();
				}
				if (data.statusBar != null) {
					for (int i = 0; i < data.statusBar.length; i++) {
						data.statusBar[i].release();
					}
				}
				if (data.ouenBar != null) {
					for (int i = 0; i < data.ouenBar.length; i++) {
						data.ouenBar[i].release();
					}
				}
				if (data.itemBar != null) {
					for (int i = 0; i < data.itemBar.length; i++) {
						data.itemBar[i].release();
					}
				}
			}
			if (mSklBar != null) {
				mSklBar.release();
			}
			if (mSklBarEff != null) {
				mSklBarEff.release();
			}
			if (mTimeBar != null) {
				mTimeBar.release();
			}
			arrRelease(mShieldImg);
			arrRelease(mShield2Img);
			arrRelease(mIconImgDark);
			arrRelease(mIconImgPoison);
			arrRelease(mIconImgRat);
			arrRelease(mIconImgRevive);
			release(mIconImgHp);
			release(mIconImgAct);
			release(mIconImgSkl);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Recycles a single bitmap, ignoring null.
	 */
	private void release(Bitmap img) {
		if (img != null) {
			img.recycle();
		}
	}
	
	/**
	 * Recycles each element, skipping a null array and null entries.
	 */
	private void arrRelease(Bitmap img[]) {
		if (img != null) {
			for (Bitmap tempImg: img) {
				if (tempImg != null) {
					tempImg.recycle();
				}
			}
		}
	}
}
