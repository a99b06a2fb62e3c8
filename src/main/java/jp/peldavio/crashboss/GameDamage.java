/*
 * Computes battle damage values and turns damage, heal, poison and status events into floating
 * text over each unit. Damage formulas return negative numbers for HP loss, or the MISS value;
 * setDamage and setPoison pass them to the battle's HP update, add to per-unit totals and record
 * who finished off the unit at index 4. Every text goes through setDamageText into one of five
 * lists keyed by target index, where repeated damage merges into one counter. draw is called each
 * frame to animate, stack and expire those entries.
 */
package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameDamage {
	private BattleActivity mActivity;
	private BattleView mView;
	/**
	 * Per-frame count of text slots already used above each target index, so later entries stack
	 * 36 pixels higher; reset for each list in draw.
	 */
	private int[] mTargetOverlap = new int[5];
	private LibFrameText mRedLabel;
	private LibFrameText mGreenLabel;
	private LibFrameText mPurpleLabel;
	private LibFrameText mAtkUpLabel;
	private LibFrameText mWhiteLabel;
	private LibFrameText mHitLabel;
	private String mLang;
	/**
	 * Five queues of texts, one per unit index 0 to 4, all created in the constructor, so
	 * get(target.idx) needs idx in that range.
	 */
	private List<List<DamageData>> allDamageList = new ArrayList<List<DamageData>>();
	private static final int TEXT_DMG = 1;
	private static final int TEXT_HEAL = 2;
	private static final int TEXT_POISON = 3;
	private static final int TEXT_ATK = 4;
	private static final int TEXT_WHITE = 5;
	/**
	 * Frames the text slides down at 10 pixels per frame, starting 60 pixels above its rest
	 * position; after that, draw counts dispCount down from 50 and removes the entry once it drops
	 * below zero.
	 */
	private static final int MOVE_COUNT = 6;
	private static final int DISP_COUNT = 50;
	int lastAttackerIdx;	//とどめを刺した者(MVP賞)
	/**
	 * Returned instead of a damage value; it is positive, so setDamage, setPoison and the totals
	 * check for it explicitly.
	 */
	private static final int MISS = 9999990;
	/**
	 * Damage dealt per attacker index, kept positive by subtracting the negative damage values.
	 */
	int[] totalDamage = new int[5];	//ダメージ計
	/**
	 * One queued text: kind selects the label color, hit counts merged damage events, and
	 * moveCount and dispCount drive the animation in draw.
	 */
	class DamageData {
		String damageText;
		int kind;
		int moveCount;
		int dispCount;
		DataUnit target;
		int hit;
	}
	public GameDamage(BattleView view){
		mActivity = view.activity;
		mView = view;
		mLang = view.lang;
		for(int i=0; i<5; i++) {
			List<DamageData> subList = new ArrayList<DamageData>();
			allDamageList.add(subList);
		}
		mHitLabel = new LibFrameText(36);
		mHitLabel.paintStroke.setStrokeWidth(6.0f);
		mHitLabel.paint.setColor(Color.rgb(255, 255, 0));
		mHitLabel.paintStroke.setColor(Color.rgb(255, 69, 0));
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
	public void draw(Canvas canvas){
		//ダメージテキスト
		for(List<DamageData> allList : allDamageList){
			if(allList.size() > 0){
				for(int i=0; i<mTargetOverlap.length; i++) mTargetOverlap[i] = 0;
				for(int i=0; i<allList.size(); i++){
					DamageData dd = allList.get(i);
					DataUnit t = dd.target;
					float x = t.pos.x;
					float y = t.pos.y;
					int missHeight = 36 * mTargetOverlap[t.idx];
					mTargetOverlap[t.idx]++;
					if(dd.kind == TEXT_DMG){
						mRedLabel.drawCenter(dd.damageText, x+t.width/2.0f, y + t.height/2.0f - 10 - missHeight + (-dd.moveCount*10), canvas);
						mHitLabel.drawCenter(dd.hit + "HIT", x+t.width/2.0f, y + t.height/2.0f - 46 - missHeight + (-dd.moveCount*10), canvas);
						mTargetOverlap[t.idx]++;
					}else if(dd.kind == TEXT_HEAL){
						mGreenLabel.drawCenter(dd.damageText, x+t.width/2.0f, y + t.height/2.0f - 10 - missHeight + (-dd.moveCount*10), canvas);
					}else if(dd.kind == TEXT_POISON){
						mPurpleLabel.drawCenter(dd.damageText, x+t.width/2.0f, y + t.height/2.0f - 10 - missHeight + (-dd.moveCount*10), canvas);
					}else if(dd.kind == TEXT_ATK){
						mAtkUpLabel.drawCenter(dd.damageText, x+t.width/2.0f, y + t.height/2.0f - 10 - missHeight + (-dd.moveCount*10), canvas);
					}else if(dd.kind == TEXT_WHITE){
						mWhiteLabel.drawCenter(dd.damageText, x+t.width/2.0f, y + t.height/2.0f - 10 - missHeight + (-dd.moveCount*10), canvas);
					}
					// The text slides first and then counts down its resting time, so an entry is
					// dropped only after both have run out.
					if(dd.moveCount > 0) {
						dd.moveCount--;
					}else{
						dd.dispCount--;
						if(dd.dispCount < 0){
							allList.remove(i);
						}
					}
				}
			}
		}
	}
	public int getPlayerDamage(DataUnit mine, DataUnit boss) {
		mine.atkCount++;
		// benefit ends as the larger absolute movement component, which later raises damage by
		// that many percent.
		float benefit = Math.abs(mine.movePower.x);
		float powY = Math.abs(mine.movePower.y);
		if(benefit > powY) benefit = benefit;
		else benefit = powY;
		// Floor of 1% of the defender's max HP, at least 1, applied to each contributor's raw
		// attack.
		int limit = (int) (boss.maxHp * 0.01f);
		if(limit < 1) limit = 1;
		float atk = 0;
		atk = mine.atk * 2.5f + mine.dex - boss.def;
		if(atk < limit) atk = limit;
		//チェイン中の仲間の攻撃力を加算
		for(int i=0; i<5; i++){
			// Each unit flagged in chainFlag adds its own raw attack, floored the same way, before
			// scaling.
			if(!mine.chainFlag[i]) continue;
			DataUnit chain = mView.unitData[i];
			float add = 0;
			add = chain.atk * 2.5f + chain.dex - boss.def;
			if(add < limit) add = limit;
			atk += add;
		}
		// The raw total is divided by 3.0 plus 2.2% of gameSetting. Example: atk 100, dex 20, def
		// 30 gives 240; with gameSetting 0 this divides to 80, and a movement of 20 makes it 96.
		float stageDefDown = mView.activity.gameSetting;
		float subAlpha = 2.2f * stageDefDown * 0.01f;
		float printAlpha = 3.0f + subAlpha;
		atk = atk/printAlpha;
		if(atk < 1) atk = 1;
		atk = atk * (1.0f + benefit/100);
		// A skill hit multiplies by 1.8, truncates, and raises the floor to 5% of max HP.
		if(mine.sklUseFlag) {
			atk = (int) (atk * 1.8f);
			limit = (int) (boss.maxHp * 0.05f);
		}
		if(atk < limit) atk = limit;
		if(mine.rat || mine.rat2){
			// The bonus grows with missing HP and is clamped to at least 1, so it only helps at or
			// below about 41% HP for rat and 60% for rat2; at 30 of 100 HP rat gives 0.7*1.7 =
			// 1.19.
			float ratEnhance = 1.0f - (float) mine.hp/mine.maxHp;
			if(mine.rat) ratEnhance *= 1.7f;
			else if(mine.rat2) ratEnhance *= 2.5f;
			if(ratEnhance < 1.0f) ratEnhance = 1.0f;
			atk = atk * ratEnhance;
		}
		// Attackers other than index 4 gain 30% for each simNum above 1, so simNum 3 gives 1.6
		// times.
		if(mine.idx != 4){
			atk = atk * (1.0f + 0.3f*(mView.battle.simNum-1));	//協力プレイは30%ずつ威力UP
		}

		//盾ダメージダウン80%
		if(boss.shield > 0) {
			boss.shield--;
			atk = atk * 0.2f;
		}
		
		//HP40%以内に抑える
		int hightValue = (int) (boss.maxHp * 0.40f);
		if(atk > hightValue) atk = hightValue;
		atk = -atk;
		
		// atkCount was raised at the start, so every 5th call (every 3rd with dark2) returns MISS
		// whatever was computed; dark is checked before dark2.
		if(mine.dark){	//5撃ごとにMISS
			if(mine.atkCount % 5 == 0){
				atk = MISS;
			}
		} else {
			if(mine.dark2){	//3撃ごとにMISS
				if(mine.atkCount % 3 == 0){
					atk = MISS;
				}
			}
		}
		return (int) atk;
	}
	public int getObjDamage(DataUnit target, float percent) {
		// Takes the larger of the unit's movement and 1.5 times its hit movement, using the
		// biggest absolute component of each.
		float power = Math.abs(target.movePower.x);
		float powY = Math.abs(target.movePower.y);
		if(power > powY) power = power;
		else power = powY;
		float hitPower = Math.abs(target.hitMovePower.x);
		float powY2 = Math.abs(target.hitMovePower.y);
		if(hitPower > powY2) hitPower = hitPower;
		else hitPower = powY2;
		hitPower = hitPower * 1.5f;
		if(power > hitPower) hitPower = power;
		// The base is a fraction of the target's own max HP. Example: maxHp 1000, percent 0.1 and
		// hitPower 40 give -100*1.5 = -150, or -15 for index 4.
		float atk = target.maxHp * percent;
		if(atk <= 0) atk = 1;
		//割合0.3の場合は移動量による補正・軽減を行わない
		if(percent != MyConst.DMG_LIFE) {
			atk = -atk * (1.0f + hitPower/80);
			if(target.sklUseFlag) atk = atk * 0.1f;			//スキル発生中はダメージ減
			if(target.shield > 0) {
				target.shield--;
				atk = atk * 0.2f;
			}
		}
		if(target.idx == 4) atk = atk * 0.1f;
		// The cast truncates toward zero, so small results can become 0, which setDamage still
		// treats as damage.
		return (int) atk;
	}
	public void setBossLaser(DataUnit laser) {
		int boxS = 75;
		//ボスレーザーが当ってる人を見て回る
		laser.atkRect.left = laser.pos.x+boxS;
		laser.atkRect.top = 15;
		laser.atkRect.right = laser.pos.x+laser.width-boxS;
		laser.atkRect.bottom = 995;
		laser.atkRect2.left = 15;
		laser.atkRect2.top = laser.pos.y+boxS;
		laser.atkRect2.right = 785;
		laser.atkRect2.bottom = laser.pos.y+laser.height-boxS;
		for(DataUnit mine : mView.unitData) {
			if(mine.idx == 4) continue;
			boolean hit = false;
			
			if(RectF.intersects(laser.atkRect, mine.getRect())) {
				hit = true;
			}else{
				if(RectF.intersects(laser.atkRect2, mine.getRect())) {
					hit = true;
				}
			}
			
			RectF md = mine.getRect();
			float l = md.left;	//プレイヤー左位置
			float t = md.top;	//プレイヤー上位置
			float b = md.bottom;	//プレイヤー下位置
			// l is the horizontal distance from the vertical band's left edge, and shifting the
			// horizontal band up and down by l gives two 45-degree diagonals. Example: a unit at y
			// 400 with height 200 has a band from 475 to 525, so a unit 100 pixels to the right is
			// hit if its span meets 375 to 425 or 575 to 625.
			l = l - (laser.pos.x+boxS);
			float laserpos = (laser.pos.y+boxS) - l;
			float laserbottom = (laser.pos.y+laser.height-boxS) - l;
			if(t <= laserbottom && b >= laserpos){
				hit = true;
			}else{
				laserpos = (laser.pos.y+boxS) + l;
				laserbottom = (laser.pos.y+laser.height-boxS) + l;
				if(t <= laserbottom && b >= laserpos){
					hit = true;
				}
			}
			if(hit){
				mView.effect.setEffect(15, mine);
				// The laser unit is the attacker and the hit unit the defender, so the laser's own
				// stats and flags feed the formula; the two-argument setDamage credits no attacker
				// total.
				int damageNum = mView.damage.getPlayerDamage(laser, mine);
				mView.damage.setDamage(mine, damageNum);
			}
		}
	}
	public void setBossBless(DataUnit bless) {
		//ブレスが当ってる人を見て回る
		int boxRange = 255;
		// The hit area reaches 255 pixels past each side of the unit and lies 45 to 250 pixels
		// below its bottom edge.
		bless.atkRect.left = bless.pos.x - boxRange;
		bless.atkRect.top = bless.pos.y + bless.height + 45;
		bless.atkRect.right = bless.pos.x + bless.width + boxRange;
		bless.atkRect.bottom = bless.pos.y + bless.height + 250;
		for(DataUnit mine : mView.unitData) {
			if(mine.idx == 4) continue;
			boolean hit = false;
			
			if(RectF.intersects(bless.atkRect, mine.getRect())) {
				hit = true;
			}
				
			if(hit){
				mView.effect.setEffect(1, mine);
				int damageNum = mView.damage.getPlayerDamage(bless, mine);
				mView.damage.setDamage(mine, damageNum);
			}
		}
	}
	public void setDamage(DataUnit attacker, DataUnit target, int damage){
		// Records the finishing blow only when an index-4 target that was alive becomes dead
		// through this call.
		boolean setMvpFlag = false;
		if(target.idx == 4){
			if(!target.deathFlag) setMvpFlag = true;
		}
		//実際にダメージを与える
		setDamage(target, damage);
		//この攻撃で倒した場合はとどめを刺した者を記録
		if(setMvpFlag) {
			if(target.deathFlag){
				lastAttackerIdx = attacker.idx;
			}
		}
		// The total grows by the damage size only when the hit was not a miss and the target is
		// still alive afterwards.
		if(damage != MISS && !target.deathFlag) totalDamage[attacker.idx] -= damage;
	}
	public void setDamage(DataUnit target, int damage){
		//ワープ中は当たらない
		if(target.warpCount > 0 && damage <= 0) return;
		int kind = TEXT_HEAL;
		String damageText = "";
		if(damage == MISS) {
			kind = TEXT_WHITE;
			damageText = "MISS";
			setDamageText(kind, target, damageText);
			return;
		}
		// Zero and negative values count as damage; hits on dead or disconnected units are dropped
		// with no text or HP change.
		if(damage <= 0){
			if(target.deathFlag || target.disconnectFlag) return;
			kind = TEXT_DMG;
			mActivity.playBigSE(3);
			if(target.idx == 4) {
				if(!target.actionFlag) target.damageMotionCount = 3;
			}
		}
		// The text shows the size of the value, so setDamageText can parse and add it.
		damageText = String.valueOf(damage);
		if(damage < 0) damageText = String.valueOf(-damage);
		setDamageText(kind, target, damageText);
		mView.battle.upDateHp(target, damage);
	}
	public void setPoison(DataUnit target, int damage){
		// Unlike setDamage, poison skips the warp, death and disconnect checks and always triggers
		// the hit motion.
		mActivity.playBigSE(5);
		String dmgTxt = String.valueOf(damage);
		if(damage < 0) dmgTxt = String.valueOf(-damage);
		target.damageMotionCount = 3;
		setDamageText(TEXT_POISON, target, dmgTxt);
		boolean setMvpFlag = false;
		if(target.idx == 4){
			if(!target.deathFlag) setMvpFlag = true;
		}
		mView.battle.upDateHp(target, damage);
		// The recorded poison user, found through posonUserIdx, gets the finishing credit and the
		// total.
		if(setMvpFlag) {
			if(target.deathFlag){
				int poisonUser = target.posonUserIdx;
				DataUnit attacker = mView.unitData[poisonUser];
				lastAttackerIdx = attacker.idx;
			}
		}
		if(damage != MISS) totalDamage[target.posonUserIdx] -= damage;
	}
	public void setAtkUp(DataUnit target){
		String txt = "Strength30% Up";
		if("ja".equals(mLang)) txt = "攻撃力30%上昇";
		setDamageText(TEXT_ATK, target, txt);
	}
	public void setReviveText(DataUnit target, boolean flag) {
		String txt = "";
		if(flag) {
			txt = "Success";
			if("ja".equals(mLang)) txt = "蘇生成功";
		} else {
			txt = "Failure";
			if("ja".equals(mLang)) txt = "蘇生失敗";
		}
		setDamageText(TEXT_WHITE, target, txt);
	}
	public void setChain(DataUnit target, int count) {
		// The chain count uses the same yellow label as the strength-up message.
		String txt = count+"CHAIN!";
		if("ja".equals(mLang)) txt = count+"チェイン!";
		setDamageText(TEXT_ATK, target, txt);
	}
	private void setDamageText(int kind, DataUnit target, String txt) {
		// Damage to a target already showing damage text is folded into the first such entry: the
		// texts are added, hit rises and the display time restarts while the slide continues.
		// Example: 120 then 80 becomes 200 with 2HIT.
		if(kind == TEXT_DMG){
			//ダメージ表示を1つにまとめるロジック
			List<DamageData> allList = allDamageList.get(target.idx);
			for(DamageData dd : allList){
				if(dd.kind == TEXT_DMG) {
					int nowDmg = Integer.parseInt(dd.damageText);
					int plusDmg = Integer.parseInt(txt);
					dd.damageText = String.valueOf(nowDmg+plusDmg);
					dd.dispCount = DISP_COUNT;
					dd.hit++;
					return;
				}
			}
		}
		
		DamageData dmg = new DamageData();
		dmg.kind = kind;
		dmg.moveCount = MOVE_COUNT;
		dmg.dispCount = DISP_COUNT;
		dmg.target = target;
		dmg.damageText = txt;
		// hit starts at 1, so a new damage entry reads 1HIT.
		dmg.hit++;
		List<DamageData> allList = allDamageList.get(target.idx);
		allList.add(dmg);
	}
}
