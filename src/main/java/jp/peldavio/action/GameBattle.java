/*
 * Runs one battle between two units, unitData index 0 being the local player and index 1 the
 * opponent: upDate advances their gauges, projectiles, countdowns and the time limit, and draw
 * renders the scene from the same state each frame. In CPU battles cpuAI drives the opponent and
 * both units are updated here, otherwise only the local unit is. upDateHp, upDateAct and upDateSkl
 * are the only paths here that change HP and gauges; a death starts a short countdown that ends in
 * endBattle, and an expired timer ends in rimitEndBattle. initRadar must be called once after the
 * stage is loaded, and release frees the skill images.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameBattle
{
	// カウント
	private static final int GAME_END_COUNT = 60;

	// 矩形
	private static final Rect SCREEN = new Rect(0, 0, 800, 800);
	/**
	 * Strip 300 wide (30 radar columns of 10 px) and 2 high, sitting on the radar's baseline y =
	 * 120 used by initRadar.
	 */
	private static final Rect RADAR_GROUND = new Rect(480, 800-680, 480+300, 800-678);
	
	// 攻撃データ
	List<DataAtk> atkList = new ArrayList<DataAtk>();
	
	// スキル発動フラグ
	boolean sklMaxInfoFlag;
	
	// ゲーム終了フラグ
	boolean gameEndFlag;
	
	/**
	 * Counts down from GAME_END_COUNT only while gameEndFlag is set.
	 */
	private int mGameEndCount;
	
	// 画面全体のフラッシュ
	private Paint mScreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Frames of flash left; draw decrements it and fades mScreenPaint with it.
	 */
	private int mScreenCount;
	/**
	 * Vignette paints: mDarkPaint has the wide clear centre, mDark2Paint the narrow one.
	 */
	private Paint mDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mDark2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	// レーダー
	private List<Rect> mRadarRect = new ArrayList<Rect>();
	private Paint mRadarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// 乱数
	private Random mRan = new Random();
	
	// CPUバトル用
	private int cpuMoveReverseCount;
	
	// スキルエフェクト用
	Bitmap[] sklChrImg;
	
	// 制限時間
	int rimitTime;
	/**
	 * Counts upDate calls on the host; every 30 of them remove one second from rimitTime.
	 */
	private int mRimitTimeCount;
	private LibFrameText mRimitTimeLabel;
	
	// 参照
	private BattleView mView;
	private BattleActivity mActivity;
	
	// 言語
	private String mLang;
	
	public GameBattle(BattleView mView) {
		this.mView = mView;
		// mActivity must be set before initData, which reads the package name through it.
		this.mActivity = mView.activity;
		this.mLang = mView.activity.lang;
		
		//初期化
		initData();
		
		// 制限時間
		rimitTime = 90;
	}
	
	// 状態・座標更新
	public void upDate() throws Exception
	{
		DataUnit mydata = mView.unitData[0];
		DataUnit enemydata = mView.unitData[1];
		
		// 攻撃ユニットごとの処理
		if (mView.cpuBattle) {
			// cpuAI only sets the opponent's movement and attack requests; the update loop below
			// then applies gauges and knockback to both units.
			cpuAI(mydata, enemydata);
			for (DataUnit unit : mView.unitData) {
				// ユニット更新
				upDateVal(unit);
				// ノックバック
				mView.stage.hitUnit(unit);
			}
		} else {
			// ユニット更新
			upDateVal(mydata);
			// ノックバック
			mView.stage.hitUnit(mydata);
		}
		
		// 弾
		for (int i = 0; i < atkList.size(); i++) {
			// Removing an entry shifts the later entries down by one while i still advances.
			DataAtk aData = atkList.get(i);
			if (aData.count > 0) {
				aData.count--;
				aData.upDate();
				// A projectile whose lifetime runs out is dropped before any hit test.
				if (aData.count <= 0) {
					atkList.remove(i);
				} else {
					DataUnit user = null;
					DataUnit other = null;
					int userIdx = aData.userIdx;
					int otherIdx = 0;
					// In a non-CPU battle, projectiles owned by unit 0 are not tested against a
					// unit here; only the other unit's projectiles can hit the local player.
					if (mView.cpuBattle || userIdx != 0) {
						if (userIdx == 0) otherIdx = 1;
						user = mView.unitData[userIdx];
						other = mView.unitData[otherIdx];
						if (RectF.intersects(other.getDamageRect(), aData.getRect())) {
							int keepTime = -1;
							// Kind 101 is the skill attack; its hit stores effKind 1, every other
							// kind stores -1.
							if (aData.kind == 101) keepTime = 1;
							int dmg = mView.damage.getPlayerDamage(aData.kind, user, other);
							other.effKind = keepTime;
							// The damage is only stored on the target's dmgFlag here; applying it
							// is left to the target's own handling of that field.
							other.dmgFlag = dmg;
							atkList.remove(i);
							continue;
						}
					}
					// Only kinds up to 99 (normal shots) collide with blocks; kinds 100 and 101
					// pass through them.
					if (aData.kind <= 99) {
						for (DataUnit block : mView.stage.blockData) {
							if (block.kind == 15) {
								// 攻撃ブロック
								if (RectF.intersects(block.getBlockRect(), aData.getRect())) {
									// 爆発エフェクト
									mView.effect.setEffect(0, block);
									// 弾消滅
									atkList.remove(i);
									break;
								}
							} else if (block.kind == 2) {
								// 通常ブロック
								if (RectF.intersects(block.getBlockRect(), aData.getRect())) {
									user = mView.unitData[userIdx];
									// ブロックを消す
									mView.stage.setBlockHit(0, block.idx);
									// Records which block this shooter broke, so the hit can be
									// reported for that block.
									user.blockFlag = block.idx;
									// 弾消滅
									atkList.remove(i);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		// ゲーム終了
		if (gameEndFlag && mGameEndCount > 0) {
			mGameEndCount--;
			if (mGameEndCount <= 0) {
				// Rechecked after the delay because a revive in upDateHp can clear deathFlag in
				// the meantime.
				if (mydata.deathFlag && enemydata.deathFlag) {
					// 引き分け
					endBattle(3);
				} else {
					// 勝敗
					if (mydata.deathFlag) endBattle(2);
					else if (enemydata.deathFlag) endBattle(1);
					else gameEndFlag = false;
				}
			}
		}
		
		// 制限時間
		if (mView.hostFlag) {
			mRimitTimeCount++;
			// At 30 updates per second the initial 90 lasts 2700 host updates.
			if (mRimitTimeCount >= 30) {
				mRimitTimeCount = 0;
				rimitTime--;
			}
		}
		// Once rimitTime reaches zero, this check passes again on every later update. It relies on
		// changeScene(MyConst.SCENE_END) to stop upDate from being called again.
		if (rimitTime <= 0) {
			// Compares whole percentages, so 33.9% and 33.1% both count as 33 and give a draw.
			if (mydata.hpPercent == enemydata.hpPercent) { 
				// タイムオーバー 体力が同じ  引き分け
				rimitEndBattle(3);
			} else if (mydata.hpPercent < enemydata.hpPercent) {
				// タイムオーバー 敗北
				rimitEndBattle(2);
			} else {
				// タイムオーバー 勝利 体力が多く残っている
				rimitEndBattle(1);
			}
		}
	}
	
	// 描画
	public void draw(float offsetX, float offsetY, Canvas canvas)
	{
		DataUnit mydata = mView.unitData[0];

		// 画面全体のフラッシュ
		if (mScreenCount > 0) {
			mScreenCount--;
			// The color was set with full alpha, then faded here; a 20-frame flash first draws at
			// 110 + 19 * 4 = 186 and ends at 110.
			mScreenPaint.setAlpha(110 + mScreenCount * 4);
			canvas.drawRect(SCREEN, mScreenPaint);
		}
		
		int anime2 = mView.animeNum2;
		
		// ユニット
		for (DataUnit unit : mView.unitData) {
			// スキル待機中エフェクト
			if (unit.sklUseFlag == 1) {
				// animeNum9 indexes the nine flash images, so it must stay in 0..8, and sklChrImg
				// must not yet be released.
				Bitmap unitBackImg = sklChrImg[mView.animeNum9];
				unit.drawUnitBack(offsetX, offsetY, unitBackImg, canvas);
			}
			// キャラクター
			unit.drawUnit(offsetX, offsetY, anime2, canvas);

		}
		
		// 暗くする
		if (mydata.dark2) {
			canvas.drawRect(SCREEN, mDark2Paint);
		} else if (mydata.dark) {
			canvas.drawRect(SCREEN, mDarkPaint);
		}
		
		// 見えていないユニット
		for (DataUnit unit : mView.unitData) {
			unit.drawRadar(canvas);
		}
		
		// レーダー枠の地面
		canvas.drawRect(RADAR_GROUND, mRadarPaint);
		
		// レーダー
		drawRadar(canvas);

		// 弾
		for (DataAtk aData : atkList) {
			// 飛ばし始め
			if (!aData.initFlag) {
				// Marking it first keeps the launch sound and flash to a single play per
				// projectile.
				aData.initFlag = true;
				if (aData.kind <= 99) {
					mActivity.playSE(24);
				} else if (aData.kind == 100) {
					mActivity.playSE(24);
					mActivity.playSE(24);
					// Kind 100 is the full-charge shot: doubled sound and a 10-frame black flash;
					// the skill shot 101 gets 20 frames.
					setScreenColor(10, 0xff000000);
				} else if (aData.kind == 101) {
					mActivity.playBigSE(25);
					setScreenColor(20, 0xff000000);
				}
			}
			aData.draw(offsetX, offsetY, canvas);
		}
		
		// 制限時間
		int i = rimitTime;
		// Formats seconds as m:ss, e.g. 75 gives "1:15" and 5 gives "0:05".
		int m = i / 60;
		i = i % 60;
		StringBuilder bul = new StringBuilder();
		bul.append(m).append(":");
		if (i < 10) bul.append("0");
		bul.append(i);
		mRimitTimeLabel.draw(bul.toString(), 25, 55, canvas);
	}
	
	// バトルカウント毎に値を更新
	public void upDateVal(DataUnit unit)
	{
		// Dead units freeze all timers and gauges until revived.
		if (unit.deathFlag) return;
		
		// ヒール
		if (unit.hpHeal) {
			unit.hpHealCount--;
			if (unit.hpHealCount <= 0) {
				unit.hpHealCount = 20;
				// Every 20 updates heal 5% of max HP, e.g. 50 for maxHp 1000, truncated toward
				// zero.
				int dmg = (int) (unit.maxHp * 0.05);
				upDateHp(unit, dmg);
			}
		}
		
		// 毒
		if (unit.poison || unit.poison2) {
			unit.doPoisonCount--;
			if (unit.doPoisonCount <= 0) {
				unit.doPoisonCount = 90;
				if (unit.poison) {
					// One of two marker values in dmgFlag picks the poison tick type; poison wins
					// when both flags are set.
					unit.dmgFlag = 9999991;
				} else if (unit.poison2) {
					unit.dmgFlag = 9999992;
				}
				// poisonCount counts ticks, not updates, so each remaining tick is 90 more
				// updates.
				unit.poisonCount--;
				if (unit.poisonCount <= 0) {
					unit.poison = false;
					unit.poison2 = false;
					// Both poison flags end together, and the end is sent over UDP to the other
					// side.
					mView.libUDP.sendDelPoison();
				}
			}
		}
		
		// 暗闇
		if (unit.dark) {
			unit.darkCount--;
			if (unit.darkCount <= 0) {
				unit.dark = false;
				mView.libUDP.sendDelDark();
			}
		}
		
		// アクションバー
		float upNum = unit.actValPlus;
		// With actSpdUp the action gauge fills 3.5 times faster.
		if (unit.actSpdUp) upNum = upNum * 3.5f;
		upDateAct(unit, upNum);
		
		// スキルバー
		upNum = 1.5f;
		if (unit.sklSpdUp) upNum = upNum * 5.0f;
		upDateSkl(unit, upNum);
	}
	
	// HP更新
	public void upDateHp(DataUnit unit, int dmg)
	{
		if (unit.deathFlag) return;
		
		// Positive dmg heals and negative dmg hurts; overheal is capped at maxHp.
		unit.hp += dmg;
		if (unit.hp > unit.maxHp) {
			unit.hp = unit.maxHp;
		} else {
			if (unit.hp <= 0) {
				unit.hp = 0;
				mActivity.playSE(8);
				if (unit.revive) {
					// A revive is used up whether it succeeds or fails; revive restores a quarter
					// of max HP, revive2 all of it, and a disconnected unit cannot revive.
					if (unit.reviveFlag == 1 && !unit.disconnectFlag) {
						// 蘇生成功
						mView.activity.playSE(6);
						mView.effect.setEffect(24, unit);
						mView.damage.setReviveText(unit, true);
						unit.deathFlag = false;
						int heal = unit.maxHp / 4;
						mView.damage.setDamage(unit, heal);
						mView.stage.revivePos(unit);
					} else {
						// 蘇生失敗
						mView.damage.setReviveText(unit, false);
					}
					unit.revive = false;
				} else if (unit.revive2) {
					if (!unit.disconnectFlag) {
						// 蘇生成功
						mView.activity.playSE(6);
						mView.effect.setEffect(25, unit);
						mView.damage.setReviveText(unit, true);
						unit.deathFlag = false;
						int heal = unit.maxHp;
						mView.damage.setDamage(unit, heal);
						mView.stage.revivePos(unit);
					} else {
						// 蘇生失敗
						mView.damage.setReviveText(unit, false);
					}
					unit.revive2 = false;
				}
			}
		}
		if (unit.hp > 0) {
			unit.deathFlag = false;
			unit.fallFlag = false;
			// Taking damage while alive adds 100 (10%) to the skill gauge, but in a non-CPU battle
			// only for the local unit.
			if (dmg < 0) {
				// スキルバー制御
				if (mView.cpuBattle) {
					upDateSkl(unit, 100);
				} else if (unit.idx == 0) {
					upDateSkl(unit, 100);
				}
			}
		} else {
			unit.deathMotionCount = 9;
			unit.deathFlag = true;
			// 死亡カウント
			mGameEndCount = GAME_END_COUNT;
			gameEndFlag = true;
		}
		
		// The long product avoids int overflow for large HP, e.g. hp 333 of 1000 gives 33; maxHp
		// must be positive.
		unit.hpPercent = (int) (unit.hp * 100L / unit.maxHp);
		// HPラベル更新
		mView.status.upDateHpLabel(unit);
	}
	
	// アクション 展開カウント
	public void upDateAct(DataUnit unit, float num)
	{
		unit.actVal += num;
		// Capped at 1000 but not floored, so actPercent runs up to 100, e.g. 450 gives 45.
		if (unit.actVal > 1000f) unit.actVal = 1000f;
		unit.actPercent = (int) (100 * unit.actVal / 1000f);
	}
	
	// スキルゲージの状態を更新 増減
	public void upDateSkl(DataUnit unit, float num)
	{
		unit.sklVal += num;
		if (unit.sklVal > 1000f) unit.sklVal = 1000f;
		unit.sklPercent = (int) ((float) (100 * unit.sklVal / 1000f));
		
		// The full-gauge sound and white flash fire only once per battle for unit 0, since this
		// class never clears sklMaxInfoFlag.
		if (unit.idx == 0 && !sklMaxInfoFlag
		&& !unit.deathFlag && unit.sklVal >= 1000f) {
			sklMaxInfoFlag = true;
			mActivity.playSE(11);
			setScreenColor(5, 0xffffffff);
		}
	}

	// 画面全体のフラッシュ
	private void setScreenColor(int count, int color)
	{
		mScreenPaint.setColor(color);
		mScreenCount = count;
	}
	
	// レーダー描画
	public void drawRadar(Canvas canvas)
	{
		Paint p = this.mRadarPaint;
		for (Rect radarRec : mRadarRect) {
			canvas.drawRect(radarRec, p);
		}
	}
	
	//レーダー 初期化
	public void initRadar()
	{
		// Terrain columns: each of the first 30 stageInfo rows gives a height in 10 px squares
		// stacked upward from y = 120 at x = 480 + i * 10, e.g. column 3 height 2 adds (510,110)
		// and (510,100).
		int offsetX = 480;
		int offsetY = 800-680;
		int[][] info = mView.stage.stageInfo;
		int height;
		// stageInfo must have at least 30 rows, and every call appends, so calling twice
		// duplicates the rects.
		for (int i = 0; i < 30; i++) {
			height = info[i][0];
			if (height > 0) {
				int bx = offsetX + i * 10;
				for (int j = 0; j < height; j++) {
					int by = offsetY - (j+1) * 10;
					Rect frame = new Rect(bx, by, bx+10, by+10);
					mRadarRect.add(frame);
				}
			}
		}
		offsetX = 480;
		offsetY = 20;
		// Block positions are shrunk by 1/8 onto the radar, e.g. a block at (320, 640) lands at
		// (520, 100).
		float shrinkNum = 80f / 640f;
		for (DataUnit block : mView.stage.blockData) {
			// レーダーに表示するブロックの種類
			switch (block.kind) {
			case 1:
			case 14:
			case 15:
			case 5:
				break;
			default:
				continue;
			}
			int bx = offsetX + (int) (block.pos.x * shrinkNum);
			int by = offsetY + (int) (block.pos.y * shrinkNum);
			Rect frame = new Rect(bx, by, bx+10, by+10);
			mRadarRect.add(frame);
		}
	}
	
	/** CPU制御 */
	private void cpuAI(DataUnit mydata, DataUnit enemydata)
	{
		boolean atkFlag = false;
		float mv_x = 0;
		float mv_y = 0;
		DataUnit my = mydata;
		DataUnit cpu = enemydata;
		// A dead CPU is held still and cannot jump, and no other AI step runs.
		if (cpu.deathFlag) {
			cpu.movePower.x = 0;
			cpu.movePower.y = 0;
			cpu.jumpCount = 0;
			return;
		}
		
		// スキル発動
		if (cpu.sklVal >= 1000f) {
			mActivity.playBigSE(7);
			cpu.sklUseFlag = 1;
			cpu.sklVal = 0;
			// Called with 0 only to refresh sklPercent after the reset.
			mView.battle.upDateSkl(cpu, 0);
		}
		
		// 攻撃判定
		float mydata_x = my.pos.x;
		float mydata_y = my.pos.y;
		float cpudata_x = cpu.pos.x;
		float cpudata_y = cpu.pos.y;
		float move_x = Math.abs(mydata_x - cpudata_x);
		float move_y = Math.abs(mydata_y - cpudata_y);
		// Within 570 px horizontally there is a 1-in-15 chance each update to want an attack.
		if (move_x < 570f && mRan.nextInt(15) == 0) {
			atkFlag = true;
		}
		
		// 移動力
		float moveSpd = cpu.moveSpd;
		if (cpu.moveSpdUp) {
			moveSpd = moveSpd * 1.6f;
		} else if (cpu.moveSpdDown) {
			moveSpd = moveSpd * 0.5f;
		}
		
		// 方向 (0〜2: 左向き, 3〜5: 右向き)
		if (cpudata_x > mydata_x + 45f) {
			mv_x = -moveSpd;
			if (mydata_y + 160f < cpudata_y) {
				cpu.direction = 1;
			} else if (cpudata_y + 160f < mydata_y) {
				cpu.direction = 2;
			} else {
				cpu.direction = 0;
			}
		} else if (cpudata_x + 45f < mydata_x) {
			mv_x = moveSpd;
			if (mydata_y + 160f < cpudata_y) {
				cpu.direction = 4;
			} else if (cpudata_y + 160f < mydata_y) {
				cpu.direction = 5;
			} else {
				cpu.direction = 3;
			}
		} else {
			// Inside the dead zone the CPU stands still and faces 6 or 7 only when the vertical
			// gap is larger.
			if (move_x < move_y) {
				if (mydata_y < cpudata_y) {
					cpu.direction = 6;
				} else {
					cpu.direction = 7;
				}
			}
		}
		
		// For 40 updates after a 1-in-100 trigger the CPU backs away, negating movement and
		// mirroring facings 0-2 and 3-5; 6 and 7 stay.
		if (cpuMoveReverseCount > 0) {
			cpuMoveReverseCount--;
			mv_x = -mv_x;
			if (cpu.direction == 1
			|| cpu.direction == 2
			|| cpu.direction == 0) {
				cpu.direction = cpu.direction + 3;
			} else if (cpu.direction == 3
			|| cpu.direction == 5
			|| cpu.direction == 4){
				cpu.direction = cpu.direction - 3;
			}
		} else if (mRan.nextInt(100) == 0) {
			// backflag
			cpuMoveReverseCount = 40;
		}
		
		// ランダムでジャンプ開始
		if (cpu.jumpFlag == 0 && mRan.nextInt(4) == 0) {
			mActivity.playSE(22);
			cpu.jumpCount = cpu.maxJumpCount;
			float jPow = cpu.maxJumpPower;
			if (cpu.moveSpdUp) {
				jPow = jPow * 1.5f;
			} else if (cpu.moveSpdDown) {
				jPow = jPow * 0.6f;
			}
			cpu.jumpPower = jPow;
			cpu.jumpFlag++;
		}
		// ランダムで二段目
		if (cpu.jumpCount == 1 && mRan.nextInt(5) == 0) {
			mActivity.playSE(22);
			cpu.jumpCount = cpu.maxJumpCount;
			float jPow = cpu.maxJumpPower;
			if (cpu.moveSpdUp) {
				jPow = jPow * 1.5f;
			} else if (cpu.moveSpdDown) {
				jPow = jPow * 0.6f;
			}
			cpu.jumpPower = jPow;
			cpu.jumpFlag++;
		}
		
		// 地面ジャンプ 壁判定
		int blockFlag = cpu.wallJump;
		// Near the floor (y >= 560) and touching a wall, the CPU kicks 18 px away from it and 8 up
		// for 5 updates, provided no earlier push is still strong.
		if (cpu.pos.y >= 280*2 && blockFlag != 0
		&& cpu.absMoveCount <= 3) {
			mActivity.playSE(22);
			cpu.jumpCount = cpu.maxJumpCount;
			float jPow = cpu.maxJumpPower;
			if (cpu.moveSpdUp) {
				jPow = jPow * 1.5f;
			} else if (cpu.moveSpdDown) {
				jPow = jPow * 0.6f;
			}
			cpu.jumpPower = jPow;
			if (blockFlag == 1){
				cpu.absMovePower.x = -18;
				cpu.direction = 1;
			} else if (blockFlag == 2) {
				cpu.absMovePower.x = 18;
				cpu.direction = 4;
			}
			cpu.absMovePower.y = -8;
			cpu.absMoveCount = 5;
		}
		
		// ジャンプ判定
		if (cpu.jumpFlag >= 1) {
			if (cpu.jumpPower > 0) mv_y = -cpu.jumpPower;
			cpu.jumpCount--;
			// After jumpCount runs out, lift decays by 13% per update, e.g. 20 then 17.4 then
			// 15.1.
			if (cpu.jumpCount <= 0) cpu.jumpPower = cpu.jumpPower * 0.87f;
		}
		
		// 代入
		cpu.movePower.x = mv_x;
		cpu.movePower.y = mv_y;
		
		// 攻撃硬直  攻撃発動
		if (cpu.atkDelay > 0) {
			// atkDelay equals maxAtkDelay only on the first update after an attack, so that is
			// when the pending skill flag is cleared.
			if (cpu.atkDelay == cpu.maxAtkDelay) {
				cpu.sklUseFlag = 0;
			}
			cpu.atkDelay--;
		} else {
			// Needs at least 200 action (20%) unless a skill is pending; the charge percent
			// becomes the attack kind, e.g. actVal 450 gives kind 45, and a full gauge gives kind
			// 100.
			if (atkFlag && (cpu.actVal >= 200 || cpu.sklUseFlag == 1)) {
				cpu.atkDelay = cpu.maxAtkDelay;
				int unitIdx = cpu.idx;
				int atkKind = cpu.actPercent;
				if (cpu.sklUseFlag == 1) atkKind = 101;
				cpu.actVal = 0;
				mView.battle.upDateAct(cpu, 0);
				mView.controller.setAtk(unitIdx, atkKind);
			}
		}
	}

	// ゲーム終了
	public void endBattle(int result) {
		DataUnit my = mView.unitData[0];
		DataUnit you = mView.unitData[1];
		mView.result = result;
		// 条件
		String resultTxt = "";
		String resultSubTxt = "";
		// Sound 13 plays only for a win; loss and draw use 14.
		int se = 14;
		if (result == 1) {
			se = 13;
			if ("ja".equals(mLang)) {
				resultTxt = "勝利";
				if (you.fallFlag) {
					resultSubTxt = "相手が落下した為";
				}
			} else {
				resultTxt = "WIN";
				if (you.fallFlag) {
					resultSubTxt = "The opponent fell";
				}
			}
		} else if (result == 2) {
			if ("ja".equals(mLang)) {
				resultTxt = "敗北";
				if (my.fallFlag) {
					resultSubTxt = "落下した為";
				}
			} else {
				resultTxt = "LOSE";
				if (my.fallFlag) {
					resultSubTxt = "You fell.";
				}
			}
		} else if (result == 3) {
			if ("ja".equals(mLang)) {
				resultTxt = "引き分け";
				// In a draw the local unit's fall is reported in preference to the opponent's.
				if (my.fallFlag) {
					resultSubTxt = "落下した為";
				} else if (you.fallFlag) {
					resultSubTxt = "相手が落下した為";
				}
			} else {
				resultTxt = "DRAW";
				if (my.fallFlag) {
					resultSubTxt = "You fell.";
				} else if (you.fallFlag) {
					resultSubTxt = "The opponent fell";
				}
			}
		}
		mActivity.playBigSE(se);
		mView.setResultText(resultTxt, resultSubTxt);
		mView.changeScene(MyConst.SCENE_END);
	}
	
	// 時間切れ
	public void rimitEndBattle(int result){
		// 勝敗条件
		mView.result = result;
		// 条件
		String resultTxt = "";
		String resultSubTxt = "";
		int se = 14;
		if ("ja".equals(mLang)) {
			resultSubTxt = "タイムオーバー";
			if (result == 1) {
				se = 13;
				resultTxt = "勝利";
			} else if (result == 2) {
				resultTxt = "敗北";
			} else if (result == 3) {
				resultTxt = "引き分け";
			}
		} else {
			resultSubTxt = "Time over";
			if (result == 1) {
				se = 13;
				resultTxt = "WIN";
			} else if (result == 2) {
				resultTxt = "LOSE";
			} else if (result == 3) {
				resultTxt = "DRAW";
			}
		}
		mActivity.playBigSE(se);
		mView.setResultText(resultTxt, resultSubTxt);
		mView.changeScene(MyConst.SCENE_END);
	}
	
	// 通信エラー 回線切断 勝敗条件
	public void endBattle(int playerResult, boolean connectError) {
		mView.result = playerResult;
		// 結果テキスト
		String resultTxt = "";
		String resultSubTxt = "";
		// No sound plays on these endings, unlike the other two end methods.
		if (connectError) {
			if ("ja".equals(mLang)) {
				resultSubTxt = "通信が出来なかった為";
			} else {
				resultSubTxt = "connect error";
			}
		} else {
			if ("ja".equals(mLang)) {
				resultSubTxt = "相手が通信を切断した為";
			} else {
				resultSubTxt = "connect error";
			}
		}
		if (playerResult == 1) {
			if ("ja".equals(mLang)) {
				resultTxt = "勝利";
			} else {
				resultTxt = "WIN";
			}
		} else if (playerResult == 2) {
			if ("ja".equals(mLang)) {
				resultTxt = "敗北";
			} else {
				resultTxt = "LOSE";
			}
		} else {
			// Any result other than 1 or 2 leaves the main text empty and replaces the sub text.
			if ("ja".equals(mLang)) {
				resultSubTxt = "相手との通信に失敗しました";
			} else {
				resultSubTxt = "connect error";
			}
		}
		mView.setResultText(resultTxt, resultSubTxt);
		mView.changeScene(MyConst.SCENE_END);
	}
	
	// 初期化
	private void initData() {
		Resources r = this.mView.resources;
		//画像
		sklChrImg = new Bitmap[9];
		for (int i = 0; i < sklChrImg.length; i++) {
			// Loads images named flash_0 to flash_8 by name, matching the nine-entry array.
			int id = r.getIdentifier("flash_" + i, "drawable", mActivity.getPackageName());
			Bitmap bmp = BitmapFactory.decodeResource(r, id);
			final int size = 80 * 2;
			sklChrImg[i] = Bitmap.createScaledBitmap(bmp, size, size, true);
			// The unscaled original is freed once its scaled copy exists.
			bmp.recycle();
		}
		
		// レーダー系
		mRadarPaint.setColor(0xffffffff);
		mRadarPaint.setAlpha(180);
		// 画面
		int centerX = 800 / 2;
		int centerY = 800 / 2;
		int radius = 400;
		RadialGradient shader;
		shader = new RadialGradient(centerX, centerY, radius,
			0x00ffffff, 0xee000000, Shader.TileMode.CLAMP);
		mDarkPaint.setDither(true);
		mDarkPaint.setShader(shader);
		// 画面
		centerX = 800 / 2;
		centerY = 800 / 2;
		radius = 250;
		shader = new RadialGradient(centerX, centerY, radius,
			0x00ffffff, 0xee000000, Shader.TileMode.CLAMP);
		mDark2Paint.setDither(true);
		mDark2Paint.setShader(shader);
		// ラベル
		mRimitTimeLabel = new LibFrameText(50);
	}

	
	// 破棄
	public void release() {
		mView.imgRelease(sklChrImg);
		// Nulled so draw must not reach the skill standby effect after release.
		sklChrImg = null;
	}
	
}
