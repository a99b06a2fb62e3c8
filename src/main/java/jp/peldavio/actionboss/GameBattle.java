/*
 * Runs the battle rules for each frame: status timers and gauges for every unit, hit tests for
 * live attacks and for the boss's pooled hazards, CPU movement and attack choices, boss special
 * skills, and the overlays drawn on top of the stage. Units 0–3 form the player side and 4–6 the
 * enemy side, with 4 the boss and 5–6 the mobs. upDate drives the per-frame logic and then
 * upDateAtkData, while draw both paints and counts down the visual timers, so those timers run per
 * draw call. When players are present, the local unit is always processed, but CPU units and
 * player-side attacks on enemies are processed only when the local index equals the host index.
 * Damage is not subtracted here; it is written into the target's dmgFlag slot for the attacker's
 * index.
 */
package jp.peldavio.actionboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

//攻撃データとかHPとかの処理
//ちなみにCPU操作の処理
public class GameBattle {
	/**
	 * Owner of all shared battle state: unitData, stage, mission, damage, effect and status
	 * helpers are all reached through it.
	 */
	private BattleView mView;


	/**
	 * Live attack objects; each one counts down and is removed once its count hits zero or it hits
	 * a unit or a block.
	 */
	List<DataAtk> atkList = new ArrayList<DataAtk>();

	/**
	 * Full-screen rectangle in canvas pixels, filled by the flash overlay in draw.
	 */
	private static final Rect SCREEN = new Rect(0, 0, 800, 1350);
	private Paint mScreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Fixed pools of hazard objects that each boss special reuses; delFlag true marks a slot as
	 * idle. Sizes are set in initData: 4 bombs, 4 fires, 6 warnings and 10 swords.
	 */
	DataUnit[] bombData;
	DataUnit[] fireData;
	DataUnit[] warningData;
	DataUnit[] swordData;

	/**
	 * Fog bitmap, drawn over the whole screen while mFogCount is positive; the fog skill sets that
	 * count to 180.
	 */
	Bitmap mFogImg;
	Paint mFogPaint;
	int mFogCount;

	//ゲーム終了系
	private final static int GAME_END_COUNT = 60;
	/**
	 * Frames left before the end condition is checked again, started at GAME_END_COUNT by
	 * upDateHp.
	 */
	private int mGameEndCount;
	/**
	 * Set by upDateHp once either side has no living unit; cpuAI also reads it.
	 */
	boolean gameEndFlag;

	//画面フラッシュ
	private int mScreenCount;

	//レーダー用
	private List<Rect> mRadarRect = new ArrayList<Rect>();
	/**
	 * White at alpha 180, set in initData, and used for both the radar cells and the radar ground
	 * line.
	 */
	private Paint mRadarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The radar is 40 columns of 10 px starting at x=380, so it spans 380..780; the ground line
	 * sits at y=120, matching Y_MARGIN in initRadar.
	 */
	private final static Rect RADAR_GROUND = new Rect(380, 120, 780, 122);

	//ログ
	private String mLang;
	/**
	 * Each entry stays for 200 draw calls and is removed when its drawCount runs out.
	 */
	private List<DataLog> mLogList = new ArrayList<DataLog>();
	/**
	 * Replaced in initData by a size-20 label before it is ever drawn.
	 */
	private LibText mLogLabel = new LibText(18);

	//ボス用
	boolean sklMaxInfoFlag;
	/**
	 * The skill-name banner is shown while this count is positive; each draw takes one off, from
	 * 30.
	 */
	private int mBossSklMsgCount;
	private LibFrameText mBossSklMsgLabel;

	/**
	 * The blow-away ripple is drawn for these remaining frames around mBlowAwayPos, which holds
	 * world coordinates.
	 */
	private int mBlowAwayCount;
	private Paint mBlowAwayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PointF mBlowAwayPos = new PointF();

	//AI用
	private Random mRan = new Random();

	/**
	 * mActivity must be assigned before initData runs, because initData calls
	 * mActivity.getPackageName().
	 */
	public GameBattle(BattleView view) {
		mView = view;

		mActivity = view.activity;
		mLang = mView.activity.lang;

		initData();
	}

	/**
	 * One logic step. Units are updated first, then attacks and hazards, and last the delayed
	 * end-of-battle check.
	 */
	public void upDate(){
		int my = mView.myIdx;
		int host = mView.hostIdx;
		DataUnit myData = mView.unitData[my];
		// Every unit is simulated locally; units with userId <= 0 get AI, and only the player side
		// (idx < 4) can touch mission objects.
		if(mView.cpuOnlyBattle){
			//CPU全操作
			mView.mission.upDate();
			for(DataUnit data: mView.unitData){
				if(data.userId <= 0){
					cpuAI(data);
				}
				upDateVal(data);
				mView.stage.hitUnit(data);
				if(data.idx < 4){
					mView.mission.hitObj(data);
				}
			}
		}else{
			//プレイヤー有り
			upDateVal(myData);
			mView.stage.hitUnit(myData);
			mView.mission.hitObj(myData);
			// Only the host advances the mission and steps CPU units. In this branch, human units
			// other than the local one are not stepped here.
			if(my == host){
				mView.mission.upDate();
				//ホストならAIを操作
				for(DataUnit data: mView.unitData){
					if(data.userId <= 0){
						cpuAI(data);
						upDateVal(data);
						mView.stage.hitUnit(data);
						if(data.idx < 4){
							mView.mission.hitObj(data);
						}
					}
				}
			}
		}


		upDateAtkData();

		// After the 60-frame wait both sides are checked again. A player-side wipe is tested
		// first, so if both sides are gone the result is 2. If both sides still have someone
		// standing, for example after a revive, the flag is cleared and play goes on.
		if(gameEndFlag){
			if(mGameEndCount > 0){
				mGameEndCount--;
				if(mGameEndCount <= 0){
					//生存フラグ確認
					boolean myAliveFlag = false;
					for(int i=0; i<4; i++){
						DataUnit data = mView.unitData[i];
						//切断は死んでるのと同じ
						if(!data.deathFlag && !data.disconnectFlag){
							myAliveFlag = true;
							break;
						}
					}

					boolean enemyAliveFlag = false;
					for(int i=4; i<7; i++){
						DataUnit data = mView.unitData[i];
						if(!data.deathFlag){
							enemyAliveFlag = true;
							break;
						}
					}

					if(!myAliveFlag){
						endBattle(2);
					}else if(!enemyAliveFlag){
						endBattle(1);
					}else{
						gameEndFlag = false;
					}

				}
			}
		}
	}

	/**
	 * Advances every attack and every active hazard by one frame and resolves their hits.
	 */
	private void upDateAtkData() {
		int my = mView.myIdx;
		int host = mView.hostIdx;

		//攻撃処理
		for(int i=0; i<atkList.size(); i++){
			boolean delFlag = false;
			DataAtk aData = atkList.get(i);
			// Attacks whose count is already zero are left alone. Otherwise the count drops before
			// upDate, and an attack that reaches zero on this frame is deleted without a hit test.
			if(aData.count > 0){
				aData.count--;
				aData.upDate();
				if(aData.count <= 0){
					delFlag = true;
				}else{
					int atackerIdx = aData.userIdx;
					DataUnit attacker = mView.unitData[atackerIdx];
					// An attacker index of 4 or more is an enemy, so the attack is tested against
					// units 0–3.
					if(atackerIdx >= 4){
						//味方を攻撃
						for(int n=0; n<4; n++){
							DataUnit hold = mView.unitData[n];
							if(!hold.deathFlag){
								// The loop breaks on the first overlapping living unit, so one
								// attack damages at most one unit.
								if(RectF.intersects(hold.getDamageRect(), aData.getRect())){
									//当たった
									boolean dmgUpDate = false;
									// This only decides which client records the damage. The
									// attack is removed on a hit even when this client does not
									// record it.
									if(mView.cpuOnlyBattle){
										//CPUだけなら全処理
										dmgUpDate = true;
									}else if(n == my){
										//自分
										dmgUpDate = true;
									}else if(my == host && hold.userId <= 0){
										//CPUはホストが更新
										dmgUpDate = true;
									}
									if(dmgUpDate){
										int effKind = -1;
										// Kind 101 is the skill attack produced by cpuAI when
										// sklUseFlag is set; it selects effect kind 1.
										if(aData.kind == 101){
											effKind = 1;
										}
										int dmg = mView.damage.getUnitDamage(aData.kind, attacker, hold);
										hold.effKind = effKind;
										// The value goes into the slot for this attacker, so
										// several attackers can hit the same unit in one frame
										// without overwriting each other.
										hold.dmgFlag[atackerIdx] = dmg;
									}
									delFlag = true;
									break;
								}
							}
						}
					}else{
						//敵を攻撃
						if(my == host){
							//ホストのみ処理
							for(int n=4; n<7; n++){
								DataUnit hold = mView.unitData[n];
								if(!hold.deathFlag){
									if(RectF.intersects(hold.getDamageRect(), aData.getRect())){
										int effKind = -1;
										if(aData.kind == 101){
											effKind = 1;
										}
										//チェイン開始
										if(hold.chainTime <= 0){
											resetChain(hold.idx);
											hold.chainTime = 10;
										}
										//攻撃者ごとに1回だけ数える
										if(hold.chainUnitFlag[atackerIdx] == 0){
											hold.chainUnitFlag[atackerIdx] = 1;
											hold.chainNum++;
											if(hold.chainNum >= 4){
												hold.chainTime = 0;
											}
										}

										int dmg = mView.damage.getUnitDamage(aData.kind, attacker, hold);
										hold.effKind = effKind;
										hold.dmgFlag[atackerIdx] = dmg;
										delFlag = true;
										break;
									}
								}
							}
						}
					}

					//ブロックとの処理
					if(aData.kind <= 99){
						for(DataUnit block: mView.stage.blockData){
							if(block.kind == 15){
								if(RectF.intersects(block.getBlockRect(), aData.getRect())){
									mView.effect.setEffect(0, block);
									delFlag = true;
									break;
								}
							}else if(block.kind == 2){
								if(RectF.intersects(block.getBlockRect(), aData.getRect())){
									attacker.blockFlag = block.idx;
									delFlag = true;
									break;
								}
							}
						}
					}
				}

				if(delFlag){
					atkList.remove(i);
				}
			}
		}


		//注意警告
		for(DataUnit obj: warningData){
			if(!obj.delFlag){
				obj.warningCount--;
				if(obj.warningCount <= 0){
					doBossSp(obj);
				}
			}
		}
		//ボンバー
		for(DataUnit obj: bombData){
			if(!obj.delFlag){
				int idx = obj.idx;
				int count = obj.warningCount;

				float mvx = 0;
				float mvy = 0;

				if(idx == 0){
					mvx = -count * 0.3f;
					mvy = -count * 0.55f;
				}else if(idx == 1){
					mvx = -count * 0.2f;
					mvy = -count * 0.45f;
				}else if(idx == 2){
					mvx = count * 0.2f;
					mvy = -count * 0.45f;
				}else if(idx == 3){
					mvx = count * 0.3f;
					mvy = -count * 0.55f;
				}

				//移動
				if(count > 20){
					obj.movePower.x = mvx;
				}else{
					obj.movePower.x = 0;
				}
				if(count > 30){
					obj.movePower.y = mvy;
				}else{
					obj.movePower.y = 0;
				}

				// movePower is set before stage.hitUnit is called on the bomb, the same call used
				// for units.
				mView.stage.hitUnit(obj);

				obj.warningCount--;
				if(obj.warningCount <= 0){
					doBossSp(obj);
				}

			}
		}
		//ファイヤー
		for(DataUnit obj: fireData){
			if(!obj.delFlag){
				int idx = obj.idx;
				int count = obj.warningCount;
				// A fire starts at 300. Taking off 240 makes its first 60 frames follow the bomb
				// arc. After that count is zero or below, so both speeds are zero and the fire
				// stays in place for about 240 frames.
				count -= 240;
				float mvx = 0;
				float mvy = 0;

				if(idx == 0){
					mvx = -count * 0.3f;
					mvy = -count * 0.55f;
				}else if(idx == 1){
					mvx = -count * 0.2f;
					mvy = -count * 0.45f;
				}else if(idx == 2){
					mvx = count * 0.2f;
					mvy = -count * 0.45f;
				}else if(idx == 3){
					mvx = count * 0.3f;
					mvy = -count * 0.55f;
				}

				//移動
				if(count > 20){
					obj.movePower.x = mvx;
				}else{
					obj.movePower.x = 0;
				}
				if(count > 30){
					obj.movePower.y = mvy;
				}else{
					obj.movePower.y = 0;		
				}

				mView.stage.hitUnit(obj);

				final int DO_INTERBAL = 20;
				// A hit test runs when warningCount is a multiple of 20. Over a life of 300 down
				// to 1 that gives 15 ticks (300, 280, ..., 20), and each tick can hit again.
				if(obj.warningCount % DO_INTERBAL == 0){
					int kind = obj.spKind;
					RectF hitRect = obj.getBlockRect();
					// The host checks the local unit and the player-side CPUs; other clients check
					// only their own unit.
					if(my == host){
						//自分とCPUを処理
						for(int n=0; n<4; n++){
							DataUnit hold = mView.unitData[n];
							if(hold.userId <= 0 || hold.idx == my){
								if(RectF.intersects(hold.getDamageRect(), hitRect)){
									hitBossSp(kind, hold);
								}
							}
						}
					}else{
						//自分だけ対処
						DataUnit hold = mView.unitData[my];
						if(RectF.intersects(hold.getDamageRect(), hitRect)){
							hitBossSp(kind, hold);
						}
					}
				}

				obj.warningCount--;
				if(obj.warningCount <= 0){
					obj.delFlag = true;
				}

			}
		}
		//ソード
		for(DataUnit obj: swordData){
			if(!obj.delFlag){
				// Swords are set 2500–2999 px above the boss at count 300. They hang while the
				// count is 220 or more, about 80 frames, and then drop 20 px each frame.
				if(obj.warningCount < 220){
					obj.pos.y += 20;
					final int DO_INTERBAL = 10;
					// While falling, a sword is tested every 10 frames; the first unit it hits
					// uses it up.
					if(obj.warningCount % DO_INTERBAL == 0){
						int kind = obj.spKind;
						RectF hitRect = obj.getBlockRect();
						if(my == host){
							//自分とCPUを処理
							for(int n=0; n<4; n++){
								DataUnit hold = mView.unitData[n];
								if(hold.userId <= 0 || hold.idx == my){
									if(RectF.intersects(hold.getDamageRect(), hitRect)){
										hitBossSp(kind, hold);
										//一度の衝突で消滅
										obj.delFlag = true;
										break;
									}
								}
							}
						}else{
							//自分だけ対処
							DataUnit hold = mView.unitData[my];
							if(RectF.intersects(hold.getDamageRect(), hitRect)){
								hitBossSp(kind, hold);
								//一度の衝突で消滅
								obj.delFlag = true;
								break;
							}
						}
					}
				}


				obj.warningCount--;
				if(obj.warningCount <= 0){
					obj.delFlag = true;
				}

			}
		}
	}

	/**
	 * Draws the overlays in a fixed order: fog, flash, units, radar, attacks, chain labels, log,
	 * ripple, hazards and the skill banner. Fog, flash, log, ripple, banner, drawDelCount and
	 * fire-animation timers all advance here, so they count draw calls.
	 */
	public void draw(float WORLD_X, float WORLD_Y, Canvas c){
		//フォグ
		if(mFogCount > 0){
			mFogCount--;
			c.drawBitmap(mFogImg, 0, 0, null);
		}
		//フラッシュ
		if(mScreenCount > 0){
			mScreenCount--;
			// The flash fades as the count falls. With a count of 20, the first draw uses 19 and
			// gives alpha 186, and the last draw gives 110. Values over 36 are held at 255.
			int alpha = 110 + mScreenCount * 4;
			if(alpha > 255) alpha = 255;
			mScreenPaint.setAlpha(alpha);
			c.drawRect(SCREEN, mScreenPaint);
		}

		int forI = mView.animeNum2;
		//ユニット
		for(DataUnit hold: mView.unitData){
			// Once the death motion ends, a dead unit other than the local one is still drawn for
			// the 60 draws set in drawDelCount, and then skipped.
			if(hold.deathFlag
				&& hold.deathMotionCount <= 0
				&& hold.idx != mView.myIdx)
			{
				if(hold.drawDelCount > 0){
					hold.drawDelCount--;
				}else{
					continue;
				}
			}
			// A unit charging a skill gets the aura from initData: the 320 px frames for the boss,
			// and the 160 px frames for mobs and player units.
			if(hold.sklUseFlag == 1 && !hold.deathFlag){
				if(hold.idx == 4){
					Bitmap img = sklChrImgBoss[mView.animeNum9];
					hold.drawUnitBackBoss(WORLD_X, WORLD_Y, img, c);
				}else if(hold.idx == 5 || hold.idx == 6){
					Bitmap img = sklChrImg[mView.animeNum9];
					hold.drawUnitBackMob(WORLD_X, WORLD_Y, img, c);
				}else{
					Bitmap img = sklChrImg[mView.animeNum9];
					hold.drawUnitBack(WORLD_X, WORLD_Y, img, c);
				}
			}
			hold.drawUnit(WORLD_X, WORLD_Y, forI, c);
		}

		//自分のターゲット
		int target = mView.myTargetIdx;
		//レーダー
		for(DataUnit hold: mView.unitData){
			// Units on the radar are the living ones, the ones still in their death motion, and
			// always the local unit; the local target gets the highlighted marker.
			if(!hold.deathFlag
				|| hold.deathMotionCount > 0
				|| hold.idx == mView.myIdx
			){
				if(hold.idx == target){
					hold.targetDrawRadar(c);
				}else{
					hold.drawRadar(c);
				}
			}
		}
		c.drawRect(RADAR_GROUND, mRadarPaint);
		drawRadar(c);
		//攻撃アニメ
		for(DataAtk data: atkList){
			// initFlag makes each attack's start cue play once, on the first draw after it is
			// created. A full-gauge attack has kind 100 (actPercent 100) and gets the double sound
			// and a 10-frame black flash.
			if(!data.initFlag){
				data.initFlag = true;

				//攻撃開始時の効果音とフラッシュ
				if(data.kind <= 99){
					mActivity.playSE(24);
				}else if(data.kind == 100){
					mActivity.playSE(24);
					mActivity.playSE(24);
					setScreenColor(10, Color.BLACK);
				}else if(data.kind == 101){
					//スキル
					mActivity.playBigSE(25);
					setScreenColor(20, Color.BLACK);
				}
			}
			data.draw(WORLD_X, WORLD_Y, c);
		}

		//表示系
		final int LOG_MARGIN = 10;
		final int LOG_TOP = 95;
		//連携コンボ
		for(int i=4; i<7; i++){
			DataUnit hold = mView.unitData[i];
			if(!hold.deathFlag){
				if(hold.chainTime > 0){
					StringBuilder sb = new StringBuilder();
					sb.append(hold.name);
					sb.append(" ");
					sb.append(hold.chainNum);
					if("ja".equals(mLang)){
						sb.append("チェイン 残り ");
						sb.append(hold.chainTime);
						sb.append("秒");
					}else{
						sb.append("Chain remaining time ");
						sb.append(hold.chainTime);
						sb.append("sec");
					}
					float x = LOG_MARGIN;
					float y = ((i-4) * 25) + 20;
					hold.chainLabel.draw(sb.toString(), x, y, c);
				}
			}
		}


		//ログ
		for(int i=0; i<mLogList.size(); i++){
			// Log rows are stacked 25 px apart from LOG_TOP, oldest first, each in its own colour.
			DataLog obj = mLogList.get(i);
			float x = LOG_MARGIN;
			float y = LOG_TOP + (i * 25);

			mLogLabel.paint.setColor(obj.color);
			mLogLabel.draw(obj.text, x, y, c);

			obj.drawCount--;
			if(obj.drawCount <= 0){
				mLogList.remove(i);
			}
		}
		//吹き飛ばしの波紋
		if(mBlowAwayCount > 0){
			mBlowAwayCount--;
			// The ring grows as the count runs down. At count 19 the radius is 38; at count 10 it
			// is 290, with a second ring at 240; at 0 it is 570 with alpha 0. The inner ring
			// appears only once the radius passes 50.
			int r = 570 - (mBlowAwayCount * 28);
			//フェードアウト
			int alpha = mBlowAwayCount * 90;
			mBlowAwayPaint.setAlpha(alpha);

			c.drawCircle(
				mBlowAwayPos.x - WORLD_X, mBlowAwayPos.y - WORLD_Y
				, r, mBlowAwayPaint);
			if(r > 50){
				c.drawCircle(
					mBlowAwayPos.x - WORLD_X, mBlowAwayPos.y - WORLD_Y
					, r - 50, mBlowAwayPaint);
			}
		}


		//注意警告
		for(DataUnit obj: warningData){
			if(!obj.delFlag){
				obj.drawBlock(WORLD_X, WORLD_Y, c);
			}
		}
		//ボンバー
		for(DataUnit obj: bombData){
			if(!obj.delFlag){
				obj.drawBlock(WORLD_X, WORLD_Y, c);
			}
		}

		//ファイヤー
		boolean doAnime = mView.animeChangeFlag;
		// Fire frames move forward only on draws where animeChangeFlag is set, cycling through 0
		// up to maxAnimeNum−1.
		for(DataUnit obj: fireData){
			if(!obj.delFlag){
				if(doAnime){
					int next = obj.animeNum + 1;
					if(obj.maxAnimeNum <= next){
						next = 0;
					}
					obj.animeNum = next;
				}

				obj.drawBlock(WORLD_X, WORLD_Y, c);
			}
		}
		//ソード
		for(DataUnit obj: swordData){
			if(!obj.delFlag){
				obj.drawBlock(WORLD_X, WORLD_Y, c);
			}
		}
		//スキルメッセージ
		if(mBossSklMsgCount > 0){
			mBossSklMsgCount--;
			mBossSklMsgLabel.draw(c);
		}
	}

	/**
	 * Queues a coloured line for 200 draw calls; it appears below any lines already queued.
	 */
	public void setLog(String str, int color){
		DataLog obj = new DataLog();
		obj.text = str;
		obj.color = color;
		obj.drawCount = 200;
		mLogList.add(obj);
	}

	/**
	 * Clears the chain count and every per-attacker flag on the given unit, so every attacker
	 * counts again.
	 */
	public void resetChain(int tIdx){
		DataUnit target = mView.unitData[tIdx];
		target.chainNum = 0;
		for(int i=0; i<target.chainUnitFlag.length; i++){
			target.chainUnitFlag[i] = 0;
		}
	}

	/**
	 * Per-frame timers for one unit. Status countdowns run even for dead units, but poison, chain
	 * and gauge growth apply only to living ones.
	 */
	public void upDateVal(DataUnit data){

		//ボス以外は停止処理
		if(data.stopFlag && data.idx != 4){
			data.stopCount--;
			if(data.stopCount < 0){
				data.stopFlag = false;
			}
		}

		if(data.dark || data.dark2){
			data.darkCount--;
			if(data.darkCount <= 0){
				data.dark = false;
				// On the player side both darkness flags end together; on the enemy side only dark
				// is cleared and dark2 stays set.
				if(data.idx < 4){
					data.dark2 = false;
				}
			}
		}

		if(data.water){
			data.waterCount--;
			if(data.waterCount <= 0){
				data.water = false;
			}
		}

		if(!data.deathFlag){
			// Poison ticks every 90 frames by writing a fixed code into dmgFlag for the poisoner
			// in place of an amount; each poison type has its own code, and poison wins if both
			// are set. The boss poison's count of 5 gives 5 ticks, about 450 frames once ticking
			// starts.
			if(data.poison || data.poison2){
				data.doPoisonCount--;
				if(data.doPoisonCount <= 0){
					data.doPoisonCount = 90;
					if(data.poison){
						//毒
						data.dmgFlag[data.poisonUserIdx] = 9999991;
					}else if(data.poison2){
						//ボス系の毒
						data.dmgFlag[data.poisonUserIdx] = 9999992;
					}

					data.poisonCount--;
					if(data.poisonCount <= 0){
						data.poison = false;
						data.poison2 = false;
					}
				}
			}

			// Every 30 frames take one off chainTime, and the chain is cleared when it reaches
			// zero. A chain ended at once by a fourth attacker has chainTime 0 and is not reset
			// here.
			if(data.idx >= 4){//チェインは敵のみ
				if(data.chainTime > 0){
					data.chainCount++;
					if(data.chainCount >= 30){
						data.chainCount = 0;
						data.chainTime--;
					}
					if(data.chainTime <= 0){
						resetChain(data.idx);
					}
				}
			}




			// The action gauge gains actValPlus per frame, 2.5 times that under actSpdUp. The
			// skill gauge always gains 1.5 per frame, so filling it from zero takes about 667
			// frames.
			float upNum = data.actValPlus;
			if(data.actSpdUp){
				upNum *= 2.5f;
			}
			upDateAct(data, upNum);

			upNum = 1.50f;
			upDateSkl(data, upNum);
		}
	}

	/**
	 * Adds num to hp (negative for damage), clamps to 0..maxHp, and handles death, revive, the end
	 * trigger and skill gain from damage. Dead units are ignored.
	 */
	public void upDateHp(DataUnit data, int num){

		//死亡中は処理しない
		if(!data.deathFlag){
			data.hp += num;
			if(data.hp > data.maxHp){
				data.hp = data.maxHp;
			}else if(data.hp <= 0){
				data.hp = 0;

				mActivity.playSE(8);

				// A revive item is used up at the first death whether or not it works. It works
				// only when reviveFlag is 1 and the unit is connected, and it clears the enemy
				// slots (4–6) of dmgFlag.
				if(data.revive){
					//蘇生
					if(data.reviveFlag == 1 && !data.disconnectFlag){
						mView.activity.playSE(6);
						mView.effect.setEffect(24, data);
						mView.stage.revivePos(data);
						mView.damage.setReviveText(data, true);

						//攻撃情報初期化
						for(int i=4; i<7; i++){
							data.dmgFlag[i] = 0;
						}

						data.deathFlag = false;
						int dmg = data.maxHp / 4;		//	1/4回復
						mView.damage.setDamage(data, dmg);
					}else{
						mView.damage.setReviveText(data, false);
					}

					data.revive = false;
				}else if(data.revive2){
					//全回復で蘇生
					if(!data.disconnectFlag){
						mView.activity.playSE(6);
						mView.effect.setEffect(25, data);
						mView.stage.revivePos(data);
						mView.damage.setReviveText(data, true);
						//攻撃情報初期化
						for(int i=4; i<7; i++){
							data.dmgFlag[i] = 0;
						}

						data.deathFlag = false;
						int dmg = data.maxHp;
						mView.damage.setDamage(data, dmg);
					}else{
						mView.damage.setReviveText(data, false);
					}

					data.revive2 = false;
				}
			}

			// A death resets every status ailment and starts the death motion (9) and the draw
			// linger (60).
			if(data.hp <= 0){
				data.deathMotionCount = 9;
				data.drawDelCount = 60;
				data.deathFlag = true;

				//ステートリセット
				data.dark = false;
				data.dark2 = false;
				data.poison = false;
				data.poison2 = false;
				data.stopFlag = false;
				data.water = false;

				//ゲーム終了判定
				boolean myAliveFlag = false;
				for(int i=0; i<4; i++){
					DataUnit data2 = mView.unitData[i];
					if(!data2.deathFlag && !data2.disconnectFlag){
						myAliveFlag = true;
						break;
					}
				}
				boolean eneAliveFlag = false;
				for(int i=4; i<7; i++){
					DataUnit data2 = mView.unitData[i];
					if(!data2.deathFlag){
						eneAliveFlag = true;
						break;
					}
				}
				// Either side being wiped starts the 60-frame wait; upDate then confirms the
				// result, so a revive within that time can cancel it.
				if(!myAliveFlag || !eneAliveFlag){
					mGameEndCount = GAME_END_COUNT;
					gameEndFlag = true;
				}

			}else{
				data.deathFlag = false;
				data.fallFlag = false;

				//被ダメでスキルゲージ上昇
				if(num < 0){
					if(data.idx == 4){
						upDateSkl(data, 150);
					}else{
						if(mView.cpuOnlyBattle){
							//CPUすべて処理
							upDateSkl(data, 100);
						}else{
							if(data.idx == mView.myIdx){
								//自分の処理
								upDateSkl(data, 100);
							}
						}
					}
				}
			}

			// The product is computed in long so hp*100 cannot overflow int. For example, hp 750
			// of 1000 gives 75. maxHp must not be zero.
			data.hpPercent = (int)((long)data.hp * 100 / data.maxHp);


			//Status更新
			mView.status.upDateHpLabel(data);
		}
	}

	/**
	 * While stopped, gains are dropped, but resets and drains still apply. Callers pass 0 after
	 * setting actVal directly, just to refresh actPercent, for example 620 gives 62.
	 */
	public void upDateAct(DataUnit data, float num){
		//停止中は増えない
		if(data.stopFlag && num > 0){
			num = 0;
		}
		data.actVal += num;

		if(data.actVal > 1000){
			data.actVal = 1000;
		}

		data.actPercent = (int)(data.actVal * 100.0f / 1000.0f);
	}

	/**
	 * Water blocks gains only. Only unit 0 triggers the gauge-full cue, and sklMaxInfoFlag is not
	 * cleared anywhere in this class, so the cue plays at most once per instance unless other code
	 * resets it.
	 */
	public void upDateSkl(DataUnit data, float num){
		//水状態は増えない
		if(data.water && num > 0){
			num = 0;
		}
		data.sklVal += num;

		if(data.sklVal > 1000){
			data.sklVal = 1000;
		}
		data.sklPercent = (int)(data.sklVal * 100.0f / 1000.0f);

		//スキル満タンのお知らせ
		if(data.idx == 0){
			if(!sklMaxInfoFlag){
				if(!data.deathFlag){
					if(data.sklVal >= 1000){
						sklMaxInfoFlag = true;
						mActivity.playSE(11);
						setScreenColor(5, Color.WHITE);
					}
				}

			}

		}

	}

	/**
	 * A flash replaces the current one only if it lasts at least as long as what remains. A
	 * 20-frame laser flash therefore cannot cut short a 130-frame time-stop flash.
	 */
	private void setScreenColor(int count, int color) {
		if(count >= mScreenCount){
			mScreenPaint.setColor(color);
			mScreenCount = count;
		}
	}

	//レーダー描画処理
	public void drawRadar(Canvas cv){
		Paint p = mRadarPaint;
		for(Rect hold: mRadarRect){
			cv.drawRect(hold, p);
		}
	}

	/**
	 * Builds the static radar cells, appending to mRadarRect, so a second call doubles them. For
	 * terrain, column i stacks stageInfo[i][0] cells upward from y=120. For example, column 3 with
	 * height 2 gives cells at x=410 with tops at 110 and 100.
	 */
	public void initRadar(){
		final int X_MARGIN = 380;
		final int Y_MARGIN = 120;

		final int SIZE = 10;

		//地形
		int[][] info = mView.stage.stageInfo;
		for(int i=0; i<40; i++){
			int maxHeight = info[i][0];
			if(maxHeight > 0){
				//ブロックがあったところだけ
				int x = (i * SIZE) + X_MARGIN;
				for(int n=0; n<maxHeight; n++){
					int y = Y_MARGIN - ((n + 1) * SIZE);

					Rect r = new Rect(x, y, x + SIZE, y + SIZE);
					mRadarRect.add(r);

				}
			}
		}

		//ブロック
		final int ORIGIN_Y = 20;

		final int NEW_SIZE = 10;

		// Blocks of kinds 1, 14, 15 and 5 are scaled by 1/8 from y=20; a block at (800, 400) lands
		// at (480, 70).
		float ratio = 0.125f;
		for(DataUnit data: mView.stage.blockData){
			//指定されたのだけ
			if(data.kind == 1
				|| data.kind == 14
				|| data.kind == 15
				|| data.kind == 5
			){
				int x = X_MARGIN + (int)(data.pos.x * ratio);
				int y = ORIGIN_Y + (int)(data.pos.y * ratio);

				Rect r = new Rect(x, y, x + NEW_SIZE, y + NEW_SIZE);
				mRadarRect.add(r);

			}
		}
	}

	//AI操作
	private void cpuAI(DataUnit data) {

		if(!data.stopFlag){
			// Once the game is ending, each living CPU targets itself. It keeps that target until
			// its 150-frame timer runs out.
			if(gameEndFlag){
				if(!data.deathFlag){
					data.AItargetIdx = data.idx;
				}
			}
			if(data.idx < 4){
				//プレイヤーのCPU
				if(data.AItargetCount > 0){
					data.AItargetCount--;
				}else{
					data.AItargetCount = 150;
					data.AItargetIdx = mRan.nextInt(3) + 4;
				}
			}else{
				//敵用
				if(data.AItargetCount > 0){
					data.AItargetCount--;
				}else{
					data.AItargetCount = 150;
					data.AItargetIdx = mRan.nextInt(4);
				}
			}
			DataUnit target = mView.unitData[data.AItargetIdx];
			if(target.deathFlag){
				//次の更新でターゲットを選び直す
				data.AItargetCount = 0;
			}

			int idx = data.idx;
			float mvx = 0;
			float mvy = 0;

			if(data.deathFlag){
				data.movePower.x = 0;
				data.movePower.y = 0;
				data.jumpCount = 0;
			}else{
				//スキル
				if(data.sklVal >= 1000){
					if(idx == 4){
						//ボス：スキルをランダムに選ぶ
						int use = -1;

						// For the boss num is 0; mEnemyNewSkl holds one list per enemy, in the
						// same order as units 4–6.
						int num = idx - 4;
						List<Integer> list = mEnemyNewSkl.get(num);

						if(list.size() > 0){
							int ranIdx = mRan.nextInt(list.size());
							use = list.get(ranIdx);
						}else{
							// With an empty list, use stays -1. That matches no constant
							// (BOSS_NO_SKL is -99), so only this reset happens.
							data.sklVal = 0;
						}
						Log.v("テスト", "ボススキル" + use);
						// Each choice drops the gauge to a partial value rather than zero, so the
						// next skill comes sooner; BOSS_BLOW_AWAY, for example, leaves 60.
						// Specials are only recorded in enemySpFlag here.
						if(use == BOSS_NO_SKL){
							data.sklVal = 50;
						}else if(use == BOSS_SKL){
							mActivity.playBigSE(7);
							data.sklUseFlag = 1;
							data.sklVal = 20;
						}else if(use == BOSS_LASER){
							data.sklVal = 20;
							data.enemySpFlag = use;
						}else if(use == BOSS_BOMB){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}else if(use == BOSS_BLOW_AWAY){
							data.sklVal = 60;
							data.enemySpFlag = use;
						}else if(use == BOSS_THUNDER){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}else if(use == BOSS_POISON){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}else if(use == BOSS_DARK){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}else if(use == BOSS_FREEZE){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}else if(use == BOSS_TIME_STOP){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}
						else if(use == BOSS_SHIELD){
							data.sklVal = 50;
							data.enemySpFlag = use;
						}
						else if(use == BOSS_FOG){
							data.sklVal = 40;
							data.enemySpFlag = use;
						}
						else if(use == BOSS_FIRE){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}
						else if(use == BOSS_SWORD){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}
						else if(use == BOSS_THUNDER2){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}
						else if(use == BOSS_WATER){
							data.sklVal = 30;
							data.enemySpFlag = use;
						}

						upDateSkl(data, 0);
					}else if(data.idx == 5 || data.idx == 6){
						//ザコ：スキルをランダムに選ぶ
						int use = -1;

						// A mob only uses BOSS_SKL. An empty list drops it to 50. Any other entry
						// leaves the gauge full, so a new pick is made on the next AI frame.
						int num = data.idx - 4;
						List<Integer> list = mEnemyNewSkl.get(num);

						if(list.size() > 0){
							int ranIdx = mRan.nextInt(list.size());
							use = list.get(ranIdx);
						}
						Log.v("テスト", "ボススキル" + use);
						if(use == -1){
							data.sklVal = 50;
						}else if(use == GameBattle.BOSS_SKL){
							mActivity.playBigSE(7);
							data.sklUseFlag = 1;
							data.sklVal = 20;
						}

						upDateSkl(data, 0);
					}else{
						//MAXきたら使う
						mActivity.playBigSE(7);
						data.sklUseFlag = 1;
						data.sklVal = 0;

						mView.battle.upDateSkl(data, 0);
					}
				}


				float targetX = target.pos.x;
				float targetY = target.pos.y;
				float myX = data.pos.x;
				float myY = data.pos.y;

				float rangeX = Math.abs(targetX - myX);
				float rangeY = Math.abs(targetY - myY);

				float spd = data.moveSpd;
				if(data.moveSpdUp){
					spd *= 1.6f;
				}else if(data.moveSpdDown){
					spd *= 0.5f;
				}

				//ターゲットに向かって走る
				if(myX > targetX + 45){
					//左
					mvx = -spd;
					if(myY > targetY + 160){
						data.direction = 1;
					}else if(targetY > myY + 160){
						data.direction = 2;
					}else{
						data.direction = 0;
					}
				}else if(myX + 45 < targetX){
					//右
					mvx = spd;
					if(myY > targetY + 160){
						data.direction = 4;
					}else if(targetY > myY + 160){
						data.direction = 5;
					}else{
						data.direction = 3;
					}
				}else{
					//縦方向
					if(rangeX < rangeY){
						if(targetY < myY){
							data.direction = 6;
						}else{
							data.direction = 7;
						}
					}
				}

				//反転移動
				if(data.AImoveReverseCount > 0){
					data.AImoveReverseCount--;
					if(mvx == 0)mvx = spd;
					mvx = -mvx;
					if(data.direction == 0 || data.direction == 1 || data.direction == 2){
						data.direction += 3;
					}else if(data.direction == 3 || data.direction == 4 || data.direction == 5){
						data.direction -= 3;
					}
				}else{
					if(mRan.nextInt(100) == 0){
						data.AImoveReverseCount = 40;
					}
				}

				//ジャンプ
				if(data.jumpFlag == 0 && mRan.nextInt(4) == 0){
					mActivity.playSE(22);

					data.jumpCount = data.maxJumpCount;
					float jumpPower = data.maxJumpPower;
					if(data.moveSpdUp){
						jumpPower *= 1.5f;
					}else if(data.moveSpdDown){
						jumpPower *= 0.6f;
					}
					data.jumpPower = jumpPower;
					data.jumpFlag++;
				}

				int wJump = data.wallJump;
				// A second jump can start only on the last frame of the current rise (jumpCount
				// 1), with a 1-in-5 chance.
				if(data.jumpCount == 1 && mRan.nextInt(5) == 0){
					//2段ジャンプ
					mActivity.playSE(22);

					data.jumpCount = data.maxJumpCount;
					float jumpPower = data.maxJumpPower;
					if(data.moveSpdUp){
						jumpPower *= 1.5f;
					}else if(data.moveSpdDown){
						jumpPower *= 0.6f;
					}
					data.jumpPower = jumpPower;
					data.jumpFlag++;
				}else if(data.pos.y >= 560 && wJump != 0 && data.absMoveCount <= 3){
					//壁ジャンプ
					mActivity.playSE(22);

					data.jumpCount = data.maxJumpCount;

					float jumpPower = data.maxJumpPower;
					if(data.moveSpdUp){
						jumpPower *= 1.5f;
					}else if(data.moveSpdDown){
						jumpPower *= 0.6f;
					}
					data.jumpPower = jumpPower;

					if(wJump == 1){
						data.absMovePower.x = -18;
						data.direction = 1;
					}else if(wJump == 2){
						data.absMovePower.x = 18;
						data.direction = 4;
					}
					data.absMovePower.y = -8;
					data.absMoveCount = 5;
				}else if(data.pos.y >= 680){
					//下に落ちすぎたら飛び出す
					mActivity.playSE(22);

					data.jumpCount = data.maxJumpCount;
					float jumpPower = data.maxJumpPower;
					if(data.moveSpdUp){
						jumpPower *= 1.5f;
					}else if(data.moveSpdDown){
						jumpPower *= 0.6f;
					}
					data.jumpPower = jumpPower;

					if(wJump == 1){
						data.absMovePower.x = -18;
						data.direction = 1;
					}else{
						data.absMovePower.x = 18;
						data.direction = 4;
					}
					data.absMovePower.y = -8;
					data.absMoveCount = 5;
				}

				//ジャンプ中
				if(data.jumpFlag >= 1){
					if(data.jumpPower > 0){
						mvy = -data.jumpPower;
					}

					data.jumpCount--;
					if(data.jumpCount <= 0){
						data.jumpPower *= 0.87f;
					}
				}


				data.movePower.x = mvx;
				data.movePower.y = mvy;

				boolean atkFlag = false;

				//攻撃判定
				if(rangeX < 600){
					if(mRan.nextInt(15) == 0){
						if(data.actVal >= 1000){
							atkFlag = true;
						}else if(data.sklUseFlag == 1 && mRan.nextInt(10) == 0){
							atkFlag = true;
						}else if(data.actVal >= 200 && mRan.nextInt(20) == 0){
							atkFlag = true;
						}
					}
				}

				// During cooldown sklUseFlag is cleared on the first cooldown frame, so the aura
				// lasts until the attack is issued. The attack kind is the gauge percent (0–100),
				// or 101 for a skill, and the gauge empties.
				if(data.atkDelay > 0){
					if(data.atkDelay == data.maxAtkDelay){
						data.sklUseFlag = 0;
					}

					data.atkDelay--;
				}else if(atkFlag){
					//攻撃処理
					data.atkDelay = data.maxAtkDelay;
					int kind = data.actPercent;
					if(data.sklUseFlag == 1){
						kind = 101;
					}
					data.actVal = 0;
					mView.battle.upDateAct(data, 0);

					data.atkFlag = kind;

				}
			}




		}


	}


	//####### 	ここからボス処理
	static final int BOSS_NO_SKL = -99;
	/**
	 * Special-skill codes shared by mEnemyNewSkl, enemySpFlag and each hazard's spKind.
	 * BOSS_NO_SKL is -99 so that it stays apart from -1, which the skill lists use for no entry.
	 */
	static final int BOSS_SKL = 0;
	static final int BOSS_LASER = 1;
	static final int BOSS_BOMB = 2;
	static final int BOSS_BLOW_AWAY = 3;//吹き飛ばし

	static final int BOSS_THUNDER = 4;
	static final int BOSS_POISON = 5;
	static final int BOSS_DARK = 6;
	static final int BOSS_FREEZE = 7;//凍結
	static final int BOSS_TIME_STOP = 8;
	static final int BOSS_SHIELD = 9;
	static final int BOSS_FOG = 10;
	static final int BOSS_FIRE = 11;
	static final int BOSS_SWORD = 12;
	static final int BOSS_THUNDER2 = 13;
	static final int BOSS_WATER = 14;

	/**
	 * Starts a boss special. Laser, blow-away, time stop, shield and fog take effect at once.
	 * Bomb, thunder, poison, darkness, freeze, water, fire and sword arm pooled objects that
	 * upDateAtkData resolves later. The sound plays and the name banner shows for 30 frames when
	 * set.
	 */
	public void setBossSP(DataUnit data, int skl) {
		int[][] info = mView.stage.stageInfo;

		int se = -1;

		String name = null;

		String lang = mLang;

		data.atkMotionCount = 6;


		if(skl == BOSS_LASER){
			doBossLaser(data);

		}else if(skl == BOSS_BOMB){
			se = 29;
			// All four bombs start at the boss position with 60 frames each; any bombs still
			// flying are overwritten.
			for(int i=0; i<4; i++){
				DataUnit obj = bombData[i];

				obj.pos.set(data.pos.x, data.pos.y);
				obj.warningCount = 60;
				obj.spKind = skl;
				obj.delFlag = false;
			}
		}else if(skl == BOSS_BLOW_AWAY){
			se = 27;
			doBossBlowAway(data);
		}
		else if(skl == BOSS_THUNDER || skl == BOSS_THUNDER2){
			//左右に2ブロックおきに設置
			se = 28;
			float y = 800;
			int centerIdx = (int)(data.pos.x / 80) - 1;

			for(int i=0; i<3; i++){
				int x = centerIdx - (i*2);
				if(x >= 0 && x < 40){
					int tmpY = info[x][0];//地形の高さ
					// The warning sits on top of the terrain: a column height of 2 gives y = 800 −
					// 240 = 560.
					setWarning(skl, i, x * 80, y - ((tmpY + 1) * 80));
				}

			}

			centerIdx += 2;

			for(int i=0; i<3; i++){
				int x = centerIdx + (i*2);
				if(x >= 0 && x < 40){
					int tmpY = info[x][0];//地形の高さ
					setWarning(skl, i+3, x * 80, y - ((tmpY + 1) * 80));
				}
			}

		}else if(skl == BOSS_POISON){
			se = 28;
			float x = data.pos.x;
			float y = data.pos.y;
			// Two warnings at boss height, at x−200 and x+280, each in its own slot.
			setWarning(skl, 0, x - 200, y);
			setWarning(skl, 1, x + 280, y);
			if("ja".equals(lang)){
				name = "警告";
			}else{
				name = "Warning";
			}
		}else if(skl == BOSS_DARK){
			se = 28;
			float x = data.pos.x;
			float y = data.pos.y;
			setWarning(skl, 0, x - 200, y);
			setWarning(skl, 1, x + 280, y);
			if("ja".equals(lang)){
				name = "警告";
			}else{
				name = "Warning";
			}
		}else if(skl == BOSS_FREEZE){
			se = 28;
			float x = data.pos.x;
			float y = data.pos.y;
			setWarning(skl, 0, x - 200, y);
			setWarning(skl, 1, x + 280, y);
			if("ja".equals(lang)){
				name = "警告";
			}else{
				name = "Warning";
			}
		}else if(skl == BOSS_TIME_STOP){
			se = 9;
			setScreenColor(130, Color.WHITE);
			if("ja".equals(lang)){
				name = "時を止める";
			}else{
				name = "Time stop";
			}

			// Time stop is applied to every unit except the boss, including mobs 5 and 6, on every
			// client and without any hit test.
			for(DataUnit obj: mView.unitData){
				if(obj.idx != 4){
					hitBossSp(skl, obj);
				}
			}
		}else if(skl == BOSS_SHIELD){
			se = 6;
			setScreenColor(10, Color.BLUE);
			//敵全員
			for(int i=4; i<7; i++){
				DataUnit hold = mView.unitData[i];
				hitBossSp(skl, hold);
			}
		}else if(skl == BOSS_FOG){
			se = 27;

			// This 180-frame fog overlay matches the 180-frame darkness that hitBossSp gives each
			// player-side unit.
			mFogCount = 180;
			//味方のみ
			for(int i=0; i<4; i++){
				DataUnit hold = mView.unitData[i];
				hitBossSp(skl, hold);
			}
			if("ja".equals(lang)){
				name = "霧";
			}else{
				name = "Fog";
			}
		}else if(skl == BOSS_FIRE){
			se = 29;
			//4発
			for(int i=0; i<4; i++){
				DataUnit obj = fireData[i];
				obj.pos.set(data.pos.x, data.pos.y);
				obj.warningCount = 300;
				obj.spKind = skl;
				obj.delFlag = false;
			}
			if("ja".equals(lang)){
				name = "火炎";
			}else{
				name = "Fire";
			}
		}else if(skl == BOSS_SWORD){
			setScreenColor(30, Color.rgb(0xff, 0x45, 0x00));
			se = 27;
			float baseX = data.pos.x;
			float baseY = data.pos.y;

			// Each sword gets a random offset of 0–599 px to either side and a start height of
			// 2500–2999 px above the boss.
			for(int i=0; i<10; i++){
				DataUnit obj = swordData[i];
				float xPlus = mRan.nextInt(600);
				int dir = mRan.nextInt(2);
				if(dir == 1)xPlus = -xPlus;

				float x = baseX + xPlus;
				float y = baseY;
				//上空から落とす
				y -= (mRan.nextInt(500) + 2500);

				obj.pos.set(x, y);
				obj.warningCount = 300;
				obj.spKind = skl;
				obj.delFlag = false;
			}
			if("ja".equals(lang)){
				name = "降剣";
			}else{
				name = "Sword";
			}
		}
		else if(skl == BOSS_WATER){
			se = 28;
			float x = data.pos.x;
			float y = data.pos.y;
			setWarning(skl, 0, x - 200, y);
			setWarning(skl, 1, x + 280, y);
			if("ja".equals(lang)){
				name = "警告";
			}else{
				name = "Warning";
			}
		}

		if(se != -1){
			mActivity.playBigSE(se);
		}

		//スキル名
		if(name != null){
			mBossSklMsgLabel.setCenterText(name, 400, 360);
			mBossSklMsgCount = 30;
		}
	}

	/**
	 * Arms warning slot i for 30 frames with skill skl; a warning already running in that slot is
	 * replaced.
	 */
	private void setWarning(int skl, int i, float x, float y) {
		DataUnit obj = warningData[i];
		obj.pos.set(x, y);
		obj.warningCount = 30;
		obj.spKind = skl;
		obj.delFlag = false;
	}


	//警告・ボンバーのカウント終了後の発動
	private void doBossSp(DataUnit data) {
		String name = null;

		String lang = mLang;

		int skl = data.spKind;

		int my = mView.myIdx;
		int host = mView.hostIdx;

		int se = 0;
		int screenCol = 0;
		int effKind = 0;
		RectF hitRect = null;

		if(skl == BOSS_BOMB){
			se = 3;
			screenCol = Color.RED;
			effKind = 1;
			hitRect = data.getBossBombRect();
		}else if(skl == BOSS_THUNDER || skl == BOSS_THUNDER2){
			se = 19;
			screenCol = Color.YELLOW;
			effKind = 22;
			hitRect = data.getBossThunderRect();

			if("ja".equals(lang)){
				name = "雷";
			}else{
				name = "Thunder";
			}
		}else if(skl == BOSS_POISON){
			se = 5;
			screenCol = Color.rgb(220, 30, 220);
			effKind = 29;
			hitRect = data.getBoss160Rect();

			if("ja".equals(lang)){
				name = "毒";
			}else{
				name = "Poison";
			}
		}else if(skl == BOSS_DARK){
			se = 5;
			screenCol = Color.BLACK;
			effKind = 27;
			hitRect = data.getBoss160Rect();

			if("ja".equals(lang)){
				name = "暗闇";
			}else{
				name = "Darkness";
			}
		}else if(skl == BOSS_FREEZE){
			se = 19;
			screenCol = Color.YELLOW;
			effKind = 34;
			hitRect = data.getBoss160Rect();

			if("ja".equals(lang)){
				name = "電磁波(行動禁止)";
			}else{
				name = "Electro waves(Action ban)";
			}
		}else if(skl == BOSS_WATER){
			se = 5;
			screenCol = Color.BLUE;
			effKind = 36;
			hitRect = data.getBoss160Rect();

			if("ja".equals(lang)){
				name = "水(必殺禁止)";
			}else{
				name = "Water(SP ban)";
			}
		}

		// Only slot 0 plays the sound, flash and name, so a volley of several objects gives one
		// cue.
		if(data.idx == 0){
			mActivity.playBigSE(se);
			setScreenColor(20, screenCol);
			if(name != null){
				mBossSklMsgLabel.setCenterText(name, 400, 360);
				mBossSklMsgCount = 30;
			}

		}

		mView.effect.setEffect(effKind, data);

		//ヒット
		if(my == host){
			//自分とCPUを処理
			for(int n=0; n<4; n++){
				DataUnit hold = mView.unitData[n];
				if(hold.userId <= 0 || hold.idx == my){
					if(RectF.intersects(hold.getDamageRect(), hitRect)){
						hitBossSp(skl, hold);
					}
				}
			}
		}else{
			//自分だけ対処
			DataUnit hold = mView.unitData[my];
			if(RectF.intersects(hold.getDamageRect(), hitRect)){
				hitBossSp(skl, hold);
			}
		}

		data.delFlag = true;

		//雷2は確率で連続発動
		if(my == host){
			if(data.idx == 0){
				if(skl == BOSS_THUNDER2){
					if(mRan.nextInt(4) != 0){
						mView.unitData[4].enemySpFlag = BOSS_THUNDER2;
					}
				}
			}
		}
	}

	/**
	 * Applies one special's effect to one unit. Damage skills store an amount from
	 * damage.getUnitDamage into the boss slot dmgFlag[4], using kind 50 for laser and fire, 101
	 * for bomb, 90 for thunder and 100 for sword; status skills set the unit's counters and flags.
	 */
	private void hitBossSp(int skl, DataUnit data){
		DataUnit boss = mView.unitData[4];
		if(skl == BOSS_LASER){
			int dmg = mView.damage.getUnitDamage(50, boss, data);
			data.effKind = 15;
			data.dmgFlag[4] = dmg;

		}else if(skl == BOSS_BOMB){
			int dmg = mView.damage.getUnitDamage(101, boss, data);
			data.dmgFlag[4] = dmg;
		}else if(skl == BOSS_BLOW_AWAY){
			// Centres are the positions plus 40. The push is 38 px per frame when the unit is
			// within 80 px of the boss on the other axis, and 20 otherwise, for 16 frames. A unit
			// 200 px left at the same height gets (-38, +20), because a tie on y counts as below.
			float centerX = boss.pos.x + 40;
			float centerY = boss.pos.y + 40;

			float pCenterX = data.pos.x + 40;
			float pCenterY = data.pos.y + 40;

			float rangeX = Math.abs(pCenterX - centerX);
			float rangeY = Math.abs(pCenterY - centerY);

			float x = 0;
			float y = 0;
			if(pCenterX < centerX){
				//左
				if(rangeY < 80){
					x = -38;
				}else{
					x = -20;
				}
			}else{
				//右
				if(rangeY < 80){
					x = 38;
				}else{
					x = 20;
				}
			}

			if(pCenterY < centerY){
				//上
				if(rangeX < 80){
					y = -38;
				}else{
					y = -20;
				}
			}else{
				//下
				if(rangeX < 80){
					y = 38;
				}else{
					y = 20;
				}
			}


			data.absMovePower.x = x;
			data.absMovePower.y = y;
			data.absMoveCount = 16;
		}else if(skl == BOSS_THUNDER || skl == BOSS_THUNDER2){
			int dmg = mView.damage.getUnitDamage(90, boss, data);
			data.dmgFlag[4] = dmg;
		}else if(skl == BOSS_POISON){
			data.poisonCount = 5;
			data.poison2 = true;
			data.effKind = 28;
		}else if(skl == BOSS_DARK){
			// Durations in frames: darkness 600, freeze stop 200, time-stop 150, water 500; poison
			// gets 5 ticks.
			data.darkCount = 600;
			data.dark2 = true;
			data.effKind = 26;
		}else if(skl == BOSS_FREEZE){
			//チャージは全部キャンセル
			data.actVal = 0;
			upDateAct(data, 0);

			data.stopCount = 200;
			data.stopFlag = true;
			data.effKind = 34;
		}else if(skl == BOSS_TIME_STOP){
			//チャージは全部キャンセル
			data.actVal = 0;
			upDateAct(data, 0);

			data.stopCount = 150;
			data.stopFlag = true;
			data.effKind = 34;
		}
		else if(skl == BOSS_SHIELD){
			data.shield = 3;
		}else if(skl == BOSS_FOG){
			data.darkCount = 180;
			data.dark2 = true;
		}
		else if(skl == BOSS_FIRE){
			int dmg = mView.damage.getUnitDamage(50, boss, data);
			data.dmgFlag[4] = dmg;
		}
		else if(skl == BOSS_SWORD){
			int dmg = mView.damage.getUnitDamage(100, boss, data);
			data.dmgFlag[4] = dmg;
		}
		else if(skl == BOSS_WATER){
			//スキルゲージを全部キャンセル
			data.sklVal = 0;
			upDateSkl(data, 0);

			data.waterCount = 500;
			data.water = true;
			data.effKind = 28;
		}
	}

	/**
	 * Fires a cross of beams through the boss tile, each reaching 1020 px past it, plus two
	 * diagonals, then hits every unit this client is responsible for. The straight beams use a
	 * fixed 80 px size, inset by 10; the diagonal band uses obj.height.
	 */
	private void doBossLaser(DataUnit obj) {
		int my = mView.myIdx;
		int host = mView.hostIdx;

		setScreenColor(20, Color.BLACK);

		mView.effect.setPannelEffect(obj);

		// The beams are centred 50 px above the boss position.
		float bossY = obj.pos.y - 50;
		int margin = 10;
		int SIZE = 80;

		int TOP = (int)(bossY - 1020);
		int BOTTOM = (int)(SIZE + bossY + 1020);
		int LEFTS = (int)(obj.pos.x - 1020);
		int RIGHTS = (int)(obj.pos.x + SIZE + 1020);

		//縦のレーザー
		obj.atkRect.left = obj.pos.x + margin;
		obj.atkRect.top = TOP;
		obj.atkRect.right = obj.pos.x + SIZE - margin;
		obj.atkRect.bottom = BOTTOM;

		//横のレーザー
		obj.atkRect2.left = LEFTS;
		obj.atkRect2.top = margin + bossY;
		obj.atkRect2.right = RIGHTS;
		obj.atkRect2.bottom = SIZE + bossY - margin;

		for(int i=0; i<4; i++){
			DataUnit hold = mView.unitData[i];

			boolean checkFlag = false;
			if(hold.idx == my){
				checkFlag = true;
			}else{
				if(my == host){
					if(hold.userId <= 0){
						checkFlag = true;
					}
				}
			}

			if(checkFlag){
				boolean hitFlag = false;
				if(RectF.intersects(obj.atkRect, hold.getDamageRect())){
					hitFlag = true;
				}else if(RectF.intersects(obj.atkRect2, hold.getDamageRect())){
					hitFlag = true;
				}else{
					//斜めのレーザーの当たり判定
					RectF rect = hold.getDamageRect();

					float x = rect.left;
					float y = rect.top;
					float y2 = rect.bottom;

					float termX = obj.pos.x + margin;
					float termY = bossY + margin;
					float termY2 = obj.height + bossY - margin;

					// minusX is how far the unit's left edge is to the right of the beam origin. A
					// 45° band moves vertically by that much: up for one diagonal and down for the
					// other. The unit is hit if its vertical span overlaps either shifted band.
					// Unlike the straight beams, the diagonals have no length limit.
					float minusX = x - termX;

					float atkTop = termY - minusX;
					float atkBottom = termY2 - minusX;
					if(y <= atkBottom && y2 >= atkTop){
						hitFlag = true;
					}else{
						atkTop = termY + minusX;
						atkBottom = termY2 + minusX;
						if(y <= atkBottom && y2 >= atkTop){
							hitFlag = true;
						}
					}
				}

				if(hitFlag){
					hitBossSp(BOSS_LASER, hold);
				}
			}

		}

	}

	/**
	 * Starts the 20-frame ripple and pushes each covered unit whose damage rect overlaps the boss
	 * rect grown by 300 px on every side.
	 */
	private void doBossBlowAway(DataUnit obj) {
		int my = mView.myIdx;
		int host = mView.hostIdx;

		setScreenColor(5, Color.WHITE);

		mBlowAwayPos.set(obj.pos.x + 40, obj.pos.y - 10);
		mBlowAwayCount = 20;

		float floatRange = 300;

		obj.atkRect.left = obj.pos.x - floatRange;
		obj.atkRect.top = obj.pos.y - floatRange;
		obj.atkRect.right = obj.pos.x + obj.width + floatRange;
		obj.atkRect.bottom = obj.pos.y + obj.height + floatRange;

		for(int i=0; i<4; i++){
			DataUnit hold = mView.unitData[i];

			boolean checkFlag = false;
			if(hold.idx == my){
				checkFlag = true;
			}else{
				if(my == host){
					if(hold.userId <= 0){
						checkFlag = true;
					}
				}
			}

			if(checkFlag){
				if(RectF.intersects(obj.atkRect, hold.getDamageRect())){
					hitBossSp(BOSS_BLOW_AWAY, hold);
				}
			}

		}

	}
	//####### 	ここまでボス処理

	public void endBattle(int result){
		// Result 1 is a win (sound 13), 2 a loss and 3 a draw. Any other value leaves empty text
		// with the loss sound 14. The subtitle is always empty, and the scene then switches to 5.
		mView.result = result;
		String resultTxt = "";
		String resultSubTxt = "";
		int se = 14;
		if(result == 1){
			se = 13;
			if("ja".equals(mLang)){
				resultTxt = "勝利";
			}else{
				resultTxt = "WIN";
			}
		}else if(result == 2){
			if("ja".equals(mLang)){
				resultTxt = "敗北";
			}else{
				resultTxt = "LOSE";
			}
		}else if(result == 3){
			if("ja".equals(mLang)){
				resultTxt = "引き分け";
			}else{
				resultTxt = "DRAW";
			}
		}
		mActivity.playBigSE(se);
		mView.setResultText(resultTxt, resultSubTxt);
		mView.changeScene(5);
	}

	/**
	 * Aura animation, 9 frames picked by animeNum9: 160 px for most units and 320 px for the boss.
	 */
	Bitmap[] sklChrImg;
	Bitmap[] sklChrImgBoss;
	private BattleActivity mActivity;

	/**
	 * Loads and scales every bitmap this class draws, fills the hazard pools with inactive
	 * objects, and turns each enemy's skill pattern into a list of skill codes.
	 */
	private void initData() {
		final BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		//画像の読み込み
		Bitmap holdBuf = null;
		int resId;

		sklChrImg = new Bitmap[9];
		sklChrImgBoss = new Bitmap[9];
		// Each flash frame is decoded once and scaled twice, for the normal and the boss aura.
		for(int i=0; i<9; i++){
			resId = res.getIdentifier("flash_" + i, "drawable", mActivity.getPackageName());
			holdBuf = BitmapFactory.decodeResource(res, resId);
			sklChrImg[i] = Bitmap.createScaledBitmap(holdBuf, 160, 160, true);
			sklChrImgBoss[i] = Bitmap.createScaledBitmap(holdBuf, 320, 320, true);

			holdBuf.recycle();
			holdBuf = null;
		}

		//レーダー系
		mRadarPaint.setColor(Color.WHITE);
		mRadarPaint.setAlpha(180);

		//ログ
		mLogLabel = new LibText(20);

		//ボス系
		mBlowAwayPaint.setStyle(Paint.Style.STROKE);
		mBlowAwayPaint.setColor(Color.WHITE);
		mBlowAwayPaint.setStrokeWidth(30);

		// Six warning slots cover the largest volley, thunder's three on each side.
		final int DATA_SIZE = 6;
		//注意
		Bitmap holdImg;
		holdBuf = BitmapFactory.decodeResource(res, R.drawable.warning_fireball_cell);
		holdImg = Bitmap.createScaledBitmap(holdBuf, 80, 80, true);
		holdBuf.recycle();
		holdBuf = null;

		warningData = new DataUnit[DATA_SIZE];
		for(int i=0; i<DATA_SIZE; i++){
			DataUnit obj = new DataUnit();

			obj.idx = i;

			obj.kind = 20;//警告

			obj.width = 80;
			obj.height = 80;

			obj.delFlag = true;

			// All warning slots share one bitmap; bombs and swords below do the same.
			obj.blockImg = new Bitmap[1];
			obj.blockImg[0] = holdImg;

			warningData[i] = obj;
		}

		//ボンバー
		holdBuf = BitmapFactory.decodeResource(res, R.drawable.bomb);
		holdImg = Bitmap.createScaledBitmap(holdBuf, 80, 80, true);
		holdBuf.recycle();
		holdBuf = null;

		bombData = new DataUnit[4];
		for(int i=0; i<4; i++){
			DataUnit obj = new DataUnit();

			obj.idx = i;

			obj.width = 80;
			obj.height = 80;

			obj.delFlag = true;

			obj.blockImg = new Bitmap[1];
			obj.blockImg[0] = holdImg;

			bombData[i] = obj;
		}

		//ファイヤー
		final int MAX_ANIME = 3;
		Bitmap[] fireImg = new Bitmap[MAX_ANIME];

		String imgName = "obj7_";
		for(int i=0; i<MAX_ANIME; i++){
			resId = res.getIdentifier(imgName + i, "drawable", activity.getPackageName());
			holdBuf = BitmapFactory.decodeResource(res, resId);
			holdImg = Bitmap.createScaledBitmap(holdBuf, 80, 80, true);
			holdBuf.recycle();
			holdBuf = null;

			fireImg[i] = holdImg;
		}

		//ボスの炎の色
		LightingColorFilter colorFilter = new LightingColorFilter(0xCC55FF, 0x000000);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColorFilter(colorFilter);

		final int FIRE_MAX = 4;
		fireData = new DataUnit[FIRE_MAX];
		for(int i=0; i<FIRE_MAX; i++){
			DataUnit obj = new DataUnit();
			obj.idx = i;

			obj.width = 80;
			obj.height = 80;

			obj.delFlag = true;

			obj.maxAnimeNum = MAX_ANIME;

			obj.blockImg = fireImg;
			obj.blockPaint = p;

			fireData[i] = obj;
		}

		mFogPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFogPaint.setColor(Color.WHITE);
		mFogPaint.setAlpha(150);
		holdBuf = BitmapFactory.decodeResource(res, R.drawable.fog);
		// Scaled to 800×1350, the same size as SCREEN, so it covers the whole view.
		mFogImg = Bitmap.createScaledBitmap(holdBuf, 800, 1350, true);
		holdBuf.recycle();
		holdBuf = null;

		//降剣
		holdBuf = BitmapFactory.decodeResource(res, R.drawable.atk_sword);
		holdImg = Bitmap.createScaledBitmap(holdBuf, 60, 180, true);
		holdBuf.recycle();
		holdBuf = null;

		final int SWORD_MAX = 10;//攻撃量
		swordData = new DataUnit[SWORD_MAX];
		for(int i=0; i<SWORD_MAX; i++){
			DataUnit obj = new DataUnit();

			obj.idx = i;

			obj.width = 60;
			obj.height = 180;

			obj.delFlag = true;

			obj.blockImg = new Bitmap[1];
			obj.blockImg[0] = holdImg;

			swordData[i] = obj;
		}

		LibFrameText label = new LibFrameText(60);
		label.paintStroke.setStrokeWidth(7);
		label.paintStroke.setColor(Color.rgb(200, 50, 200));
		mBossSklMsgLabel = label;

		//敵ごとの使用スキル
		List<List<Integer>> allList = new ArrayList<List<Integer>>();
		// enemyPattern[i] lists codes separated by commas for enemy 4+i; known codes map to BOSS_*
		// values and others are dropped. For example, "21,22,20" becomes BOSS_SKL, BOSS_LASER,
		// BOSS_NO_SKL. Codes with spaces around them do not match.
		for(int i=0; i<3; i++){
			String str = mView.activity.enemyPattern[i];
			String[] arrStr = str.split(",");
			List<Integer> list2 = new ArrayList<Integer>();
			for(String data: arrStr){
				int use = -1;
				if("20".equals(data)){
					use = BOSS_NO_SKL;
				}else if("21".equals(data)){
					use = BOSS_SKL;
				}else if("22".equals(data)){
					use = BOSS_LASER;
				}else if("23".equals(data)){
					use = BOSS_BOMB;
				}else if("24".equals(data)){
					use = BOSS_BLOW_AWAY;
				}else if("25".equals(data)){
					use = BOSS_THUNDER;
				}else if("101".equals(data)){
					use = BOSS_POISON;
				}else if("102".equals(data)){
					use = BOSS_DARK;
				}else if("103".equals(data)){
					use = BOSS_FREEZE;
				}else if("107".equals(data)){
					use = BOSS_FIRE;
				}else if("108".equals(data)){
					use = BOSS_WATER;
				}else if("109".equals(data)){
					use = BOSS_THUNDER2;
				}else if("110".equals(data)){
					use = BOSS_SHIELD;
				}else if("111".equals(data)){
					use = BOSS_SWORD;
				}else if("112".equals(data)){
					use = BOSS_FOG;
				}else if("113".equals(data)){
					use = BOSS_TIME_STOP;
				}

				if(use != -1){
					Integer in = use;
					list2.add(in);

					Log.d("テスト", "使用スキル in=" + in);
				}
			}
			allList.add(list2);
		}

		mEnemyNewSkl = allList;
	}

	/**
	 * Skill choices per enemy, index 0 for the boss; cpuAI picks from them at random when a gauge
	 * is full.
	 */
	List<List<Integer>> mEnemyNewSkl;

	/**
	 * Hands every bitmap array and the fog image to mView.imgRelease. Any exception is logged with
	 * a stack trace and then swallowed, so release never throws.
	 */
	public void release(){
		try{
			mView.imgRelease(sklChrImg);
			sklChrImg = null;

			mView.imgRelease(sklChrImgBoss);
			sklChrImgBoss = null;

			for(DataUnit data: warningData){
				mView.imgRelease(data.blockImg);
				data.blockImg = null;
			}

			for(DataUnit data: bombData){
				mView.imgRelease(data.blockImg);
				data.blockImg = null;
			}

			for(DataUnit data: fireData){
				mView.imgRelease(data.blockImg);
				data.blockImg = null;
			}

			for(DataUnit data: swordData){
				mView.imgRelease(data.blockImg);
				data.blockImg = null;
			}

			mView.imgRelease(mFogImg);
		}catch(Exception ex){
			Log.v("テスト", "メモリ解放" + ex);
			Log.i("テスト", "message", new Throwable());
		}
	}
}
