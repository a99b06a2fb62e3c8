/*
 * Computes battle damage values and queues floating text above units. getUnitDamage turns attacker
 * and target stats into a negative hp change, or the MISS marker. setDamage with an attacker index
 * adds to the MVP totals and logs kills, then the two-argument setDamage decodes marker values,
 * queues text through setDamageText and passes the hp change to mView.battle.upDateHp. Texts live
 * in one list per unit index; on each draw call a text drops into place over MOVE_COUNT calls,
 * stays for DISP_COUNT more, then is removed.
 */
package jp.peldavio.actionboss;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameDamage {
	private BattleActivity mActivity;

	private String mLang;

	private LibFrameText mHitLabel;
	private LibFrameText mRedLabel;
	private LibFrameText mGreenLabel;
	private LibFrameText mPurpleLabel;
	private LibFrameText mAtkUpLabel;
	private LibFrameText mWhiteLabel;

	private final static int MOVE_COUNT = 6;
	private final static int DISP_COUNT = 50;
	/**
	 * Marker values sent through the int damage parameter in place of a real hp change; the
	 * two-argument setDamage checks for them before treating the value as damage or healing.
	 */
	private final static int MISS = 9999990;
	final static int POISON = 9999991;
	final static int POISON2 = 9999992;
	final static int FALL = 9999993;

	private final static int TEXT_DMG = 1;
	private final static int TEXT_HEAL = 2;
	private final static int TEXT_POISON = 3;
	private final static int TEXT_ATK = 4;
	private final static int TEXT_WHITE = 5;

	// number of texts already stacked above each unit
	private int[] mTargetOverlap = new int[7];
	/**
	 * Seven lists, one per unit index, built in the constructor; target.idx selects the list, so
	 * it must be 0 to 6.
	 */
	private List<List<DamageData>> allDamageList = new ArrayList<List<DamageData>>();

	/**
	 * Damage dealt per attacker index, counted only against targets with idx 4 or above; poison
	 * credits 3% or 10% of the target's maxHp.
	 */
	int[] totalDamage = new int[7];
	int lastAttackerIdx;

	/**
	 * One floating text: moveCount counts the draws spent moving, dispCount the draws spent
	 * resting, and hit the damage texts merged into it.
	 */
	class DamageData {
		DataUnit target;
		int kind; // 1 - DAMAGE , 2 -HEAL ...
		String damageText;
		int moveCount;
		int dispCount;
		int hit;
	}

	private BattleView mView;

	public GameDamage(BattleView view) {
		mActivity = view.activity;
		mView = view;
		mLang = view.lang;

		for (int i = 0; i < 7; i++) {
			List<DamageData> dmgList = new ArrayList<DamageData>();
			allDamageList.add(dmgList);
		}

		// create label
		mHitLabel = new LibFrameText(36);
		mHitLabel.paintStroke.setStrokeWidth(6.0f);
		mHitLabel.paint.setColor(Color.rgb(255, 255, 0));
		mHitLabel.paintStroke.setColor(Color.rgb(255, 69, 00));

		mRedLabel = new LibFrameText(38);
		mRedLabel.paintStroke.setStrokeWidth(6.0f);
		mRedLabel.paint.setColor(Color.rgb(255, 50, 50));

		mGreenLabel = new LibFrameText(38);
		mGreenLabel.paintStroke.setStrokeWidth(6.0f);
		mGreenLabel.paint.setColor(Color.rgb(0, 255, 0));

		mPurpleLabel = new LibFrameText(38);
		mPurpleLabel.paintStroke.setStrokeWidth(6.0f);
		mPurpleLabel.paint.setColor(Color.rgb(240, 30, 220));

		mAtkUpLabel = new LibFrameText(26);
		mAtkUpLabel.paintStroke.setStrokeWidth(6.0f);
		mAtkUpLabel.paint.setColor(Color.rgb(255, 255, 50));

		mWhiteLabel = new LibFrameText(26);
		mWhiteLabel.paintStroke.setStrokeWidth(6.0f);
		mWhiteLabel.paint.setColor(Color.rgb(255, 255, 255));

	}

	public void draw(float bgPosX, float bgPosY, Canvas canvas) {

		for (List<DamageData> dmgList : allDamageList) {

			if (dmgList.size() <= 0) {
				continue;
			}

			// Each list holds only one target's texts, so the stack counters start from zero for
			// every list.
			for (int i = 0; i < mTargetOverlap.length; i++) {
				mTargetOverlap[i] = 0;
			}

			for (int i = 0; i < dmgList.size(); i++) {
				DamageData data = dmgList.get(i);
				DataUnit target = data.target;
				float vPosX = target.pos.x - bgPosX;
				float vPosY = target.pos.y - bgPosY;
				// Each earlier text on the same unit pushes this one up 36 px, and a damage text
				// takes two rows (number and HIT line), hence the extra increment below it.
				// Example: after one damage text, the next text sits 72 px higher.
				int heightPos = mTargetOverlap[target.idx] * 36;
				mTargetOverlap[target.idx]++;
				vPosX = vPosX + target.width / 2;
				vPosY = vPosY - 30 - heightPos;
				// With MOVE_COUNT 6 the text starts 60 px above its rest spot and drops 10 px per
				// draw until moveCount reaches 0.
				float down = -(data.moveCount * 10);
				vPosY += down;

				if (data.kind == TEXT_DMG) {
					mRedLabel.drawCenter(data.damageText, vPosX, vPosY, canvas);
					mHitLabel.drawCenter(data.hit + "HIT", vPosX, vPosY - 36,
							canvas);
					mTargetOverlap[target.idx]++;
				} else if (data.kind == TEXT_HEAL) {
					mGreenLabel.drawCenter(data.damageText, vPosX, vPosY,
							canvas);
				} else if (data.kind == TEXT_POISON) {
					mPurpleLabel.drawCenter(data.damageText, vPosX, vPosY,
							canvas);
				} else if (data.kind == TEXT_ATK) {
					mAtkUpLabel.drawCenter(data.damageText, vPosX, vPosY,
							canvas);
				} else if (data.kind == TEXT_WHITE) {
					mWhiteLabel.drawCenter(data.damageText, vPosX, vPosY,
							canvas);
				}

				if (data.moveCount > 0) {
					data.moveCount--;
				} else {
					// Once moving ends, the text stays until dispCount drops below zero, which
					// takes DISP_COUNT + 1 draws.
					data.dispCount--;

					if (data.dispCount < 0) {
						dmgList.remove(i);
					}
				}
			}
		}

	}

	public int getUnitDamage(int type, DataUnit attacker, DataUnit target) {

		Random r = new Random();
		// Base damage is (atk * 2.2 + dex - def) / (5 + 0.022 * gameSetting). Example: atk 100,
		// dex 20, def 40, gameSetting 100 gives 200 / 7.2, about 27.8.
		float dmg = attacker.atk * 2.2f + attacker.dex - target.def;
		float setting = (5.0f + 2.2f * mView.activity.gameSetting * 0.01f);
		dmg /= setting;

		if (dmg < 1) {
			dmg = 1;
		}

		// Floor and ceiling as shares of target maxHp, 1% and 40% unless the type or rat flags
		// change them.
		int[] dmgLimit = { (int) (target.maxHp * 0.01f),
				(int) (target.maxHp * 0.4f) };

		if (type == 101) {
			if (attacker.idx > 4) {
				dmg *= 2.5f;
			} else {
				dmg *= 3.8f;
			}

			dmgLimit[0] = (int) (target.maxHp * 0.05f);
			dmgLimit[1] = (int) (target.maxHp * 0.7f);
		} else if (type == 100) {
			dmg *= 1.8f;
			dmgLimit[0] *= 1.2f;
			dmgLimit[1] *= 1.2f;
		} else {
			// Other types scale by 0.3 + type / 100, so type 70 keeps the base value and type 20
			// halves it.
			dmg *= (0.3f + type / 100.0f);
		}

		if (dmg < dmgLimit[0]) {
			dmg = dmgLimit[0];
		}

		if (dmg < 1) {
			dmg = 1;
		}

		// the lower the attacker's hp, the stronger the attack
		if (attacker.rat || attacker.rat2) {
			// Rate is the missing hp share times 1.7 or 2.5, never below 1. Example: rat with hp
			// 20 of 100 gives 0.8 * 1.7 = 1.36; the ceiling also rises to 80%.
			float rate = 1.0f - (float) attacker.hp / (float) attacker.maxHp;
			if (attacker.rat) {
				rate *= 1.7f;
			} else if (attacker.rat2) {
				rate *= 2.5f;
			}
			if (rate < 1.0f) {
				rate = 1;
			}
			dmg *= rate;

			dmgLimit[1] = (int) (target.maxHp * 0.80f);
		}

		if (dmg > dmgLimit[1]) {
			dmg = dmgLimit[1];
		}

		// Random swing: for 10 or more damage, magnitude is below 15% of it; under 10, it is 0 or
		// 1. A coin flip sets the sign.
		int fluctuation = 2;

		if (dmg >= 10) {
			fluctuation = (int) (dmg * 0.15f);
		}

		fluctuation = r.nextInt(fluctuation);
		int minus = r.nextInt(2);
		if (minus == 0) {
			fluctuation = -fluctuation;
		}

		dmg += fluctuation;

		if (dmg < 1) {
			dmg = 1;
		}

		// chain rate
		if (target.idx >= 4) {
			if (target.chainUnitFlag[attacker.idx] == 1) {
				// Example: chainNum 2 scales damage by 0.5 + 1.4 = 1.9.
				dmg *= 0.5f + target.chainNum * 0.7f;
			}
		}

		// Negative means hp loss to setDamage and upDateHp.
		dmg = -dmg;

		// dark misses one time in five and dark2 one in three; MISS replaces the computed value.
		if (attacker.dark) {
			if (r.nextInt(5) == 0) {
				dmg = MISS;
			}
		} else if (attacker.dark2) {
			if (r.nextInt(3) == 0) {
				dmg = MISS;
			}
		}

		return (int) dmg;
	}

	public int getObjDamage(DataUnit target, float rate) {
		// A rate of exactly 0.3 keeps the value positive, so setDamage treats it as healing; other
		// rates give damage.
		float dmg = target.maxHp * rate;
		if (dmg <= 0) {
			dmg = 1;
		}
		if (rate != 0.3f) {
			dmg = -dmg;
		}
		// For the unit with idx 4 the value is cut to a tenth, and a non-negative result becomes
		// -1.
		if (target.idx == 4) {
			dmg *= 0.1f;
			if (dmg >= 0) {
				dmg = -1;
			}
		}
		return (int) dmg;
	}

	public void setDamage(int attAcktIdx, DataUnit target, int dmg) {
		boolean killMVPflag = false;

		// for MVP
		if (target.deathFlag == false) {
			killMVPflag = true;

			if (target.idx >= 4) {
				if (dmg == POISON) {
					int tempDmg = (int) (target.maxHp * 0.03f);
					totalDamage[attAcktIdx] += tempDmg;

				} else if (dmg == POISON2) {
					int tempDmg = (int) (target.maxHp * 0.10f);
					totalDamage[attAcktIdx] += tempDmg;

				} else if (dmg != MISS) {
					if (dmg < 0) {
						totalDamage[attAcktIdx] += (-dmg);
					}
				}

				target.dmgMotionCount = 20;
				mView.status.upDateAtkMvp();
			}
		}

		setDamage(target, dmg);

		// log the kill
		if (killMVPflag == true && target.deathFlag) {

			lastAttackerIdx = attAcktIdx;

			// Attacker indexes below 4 are read from mView.unitData and named in a yellow log;
			// otherwise only the target's death is logged, in red.
			if (attAcktIdx < 4) {
				DataUnit attacker = mView.unitData[attAcktIdx];

				StringBuilder b = new StringBuilder();
				b.append(attacker.name);

				if ("ja".equals(mView.lang)) {
					b.append("は ");
					b.append(target.name);
					b.append("を倒した");
				} else {
					b.append(" have defeated the ");
					b.append(target.name);
				}

				mView.battle.setLog(b.toString(), Color.YELLOW);
			} else {
				StringBuilder b = new StringBuilder();
				b.append(target.name);

				if ("ja".equals(mView.lang)) {
					b.append("は倒れた");
				} else {
					b.append(" is dead");
				}

				mView.battle.setLog(b.toString(), Color.RED);
			}
		}
	}

	public void setDamage(DataUnit target, int dmg) {

		if (dmg == MISS) {
			setDamageText(TEXT_WHITE, target, "MISS");
			return;
		} else if (dmg == POISON) {
			// Poison markers become 3% or 10% of maxHp, and FALL becomes the full maxHp; FALL
			// shows no text.
			dmg = (int) (target.maxHp * 0.03f);
			setPoison(target, -dmg);
			return;
		} else if (dmg == POISON2) {
			dmg = (int) (target.maxHp * 0.10f);
			setPoison(target, -dmg);
			return;
		} else if (dmg == FALL) {
			dmg = target.maxHp;
			setFall(target, -dmg);
			return;
		}

		// Zero counts as damage. Damage to a dead or disconnected target is dropped with no sound,
		// text or hp change.
		int kind = 1;
		if (dmg <= 0) {
			if (target.deathFlag || target.disconnectFlag) {
				return;
			}
			kind = TEXT_DMG;
			mActivity.playBigSE(3);
		} else {
			kind = TEXT_HEAL;
		}

		// The text shows the size of the change; its color, from kind, tells damage from healing.
		String txt = String.valueOf(dmg);

		if (dmg < 0) {
			txt = String.valueOf(-dmg);
		}

		setDamageText(kind, target, txt);

		mView.battle.upDateHp(target, dmg);
	}
	
	public void setChain(DataUnit target, int chainNum) {
		
		String txt = "";
		if ("ja".equals(mLang)) {
			txt = chainNum + "チェイン!";
		} else {
			txt = chainNum + "CHAIN!";
		}

		
		setDamageText(TEXT_ATK, target, txt);
	}

	public void setPoison(DataUnit target, int dmg) {
		mActivity.playBigSE(5);

		String txt = String.valueOf(dmg);
		if (dmg < 0) {
			txt = String.valueOf(-dmg);
		}
		setDamageText(TEXT_POISON, target, txt);
		mView.battle.upDateHp(target, dmg);
	}

	public void setFall(DataUnit target, int dmg) {
		mActivity.playBigSE(26);
		mActivity.playBigSE(26);

		target.fallFlag = true;

		mView.battle.upDateHp(target, dmg);
	}

	public void setAtkUp(DataUnit target) {
		String txt = "";
		if ("ja".equals(mLang)) {
			txt = "攻撃力上昇";
		} else {
			txt = "Strength Up";
		}
		setDamageText(TEXT_ATK, target, txt);
	}

	public void setReviveText(DataUnit target, boolean result) {
		StringBuilder b = new StringBuilder();
		b.append(target.name);

		if (result) {
			if ("ja".equals(mView.lang)) {
				b.append(" は復活に成功した");
			} else {
				b.append(" succeeded in resurrection");
			}
		} else {
			if ("ja".equals(mView.lang)) {
				b.append(" は復活に失敗した");
			} else {
				b.append(" Failure in resurrection");
			}
		}

		mView.battle.setLog(b.toString(), Color.YELLOW);

		String txt = "";
		if (result) {
			if ("ja".equals(mLang)) {
				txt = "蘇生成功";
			} else {
				txt = "Success";
			}

		} else {
			if ("ja".equals(mLang)) {
				txt = "蘇生失敗";
			} else {
				txt = "Failure";
			}
		}

		setDamageText(TEXT_WHITE, target, txt);
	}

	private void setDamageText(int kind, DataUnit target, String dmg) {

		int HIT = 1;

		// merge consecutive hits into the existing damage text
		if (kind == TEXT_DMG) {
			// A new damage hit joins the first damage text already on that unit: the numbers are
			// parsed and summed, hit goes up, and dispCount resets while moveCount is left as is.
			// Example: "120" with hit 1 plus "30" gives "150" with hit 2. Damage text must be
			// numeric for parseInt.
			List<DamageData> dmgList = allDamageList.get(target.idx);

			for (DamageData data : dmgList) {

				if (data.kind != TEXT_DMG) {
					continue;
				}

				int nowDmg = Integer.parseInt(data.damageText);
				int plusDmg = Integer.parseInt(dmg);

				nowDmg += plusDmg;

				data.damageText = String.valueOf(nowDmg);
				data.dispCount = DISP_COUNT;
				data.hit += HIT;
				return;
			}
		}

		// Without a merge, a new entry starts with hit 1 and the full move and display counts.
		DamageData data = new DamageData();
		data.kind = kind;
		data.moveCount = MOVE_COUNT;
		data.dispCount = DISP_COUNT;
		data.target = target;
		data.damageText = dmg;
		data.hit += HIT;

		List<DamageData> dmgList = allDamageList.get(target.idx);
		dmgList.add(data);

	}

}
