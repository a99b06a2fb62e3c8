/*
 * Computes attack, heal and special amounts for commands and shows results as floating text above
 * a unit. getDamage returns a signed amount, negative for damage and positive for healing, or the
 * MISS marker. setDamage, setPoison and setFailure turn a result into text, and the first two also
 * change HP. Each text entry in damageList is split into one LibFrameText per character, animated
 * by upDate and laid out by draw, which stacks entries over the same unit so they do not overlap.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameDamage {

	/**
	 * An entry moves for 12 upDate calls, then stays for 21 more before removal, as dispCount 20
	 * counts down past 0.
	 */
	private static final int MOVE_COUNT = 12;
	private static final int DISP_COUNT = 20;

	/**
	 * Marker values passed as damage instead of an amount; they show text and leave HP unchanged.
	 */
	static final int MISS    = 9999990;
	static final int INVALID = 9999991;
	/**
	 * Select the per-character layout in draw; 0 means a plain number.
	 */
	private static final int MISS_TEXT = 1;
	private static final int FAIL_JA_TEXT = 2;
	private static final int FAIL_EN_TEXT = 3;
	private static final int INVALID_JA_TEXT = 4;
	private static final int INVALID_EN_TEXT = 5;

	private static final int FONT_SIZE = 60;
	private static final int WIDTH_MARGIN = 30 +5;

	private BattleView mView;

	/**
	 * Per-unit count of entries already drawn this frame, indexed by target 0 or 1.
	 */
	private int[] mTargetOverlap = new int [2];

	List<DamageData> damageList = new ArrayList<DamageData>();

	public GameDamage(BattleView view){
		mView = view;
	}

	public void upDate() {
		for(int i = 0; i < damageList.size(); i++){
			DamageData dData = damageList.get(i);
			if(dData.moveCount > 0){
				dData.moveCount--;
			}	else {
				dData.dispCount--;
				if(dData.dispCount < 0){
					damageList.remove(i);
				}
			}
		}
	}

	public void draw(Canvas canvas) {
		if(damageList.size() <= 0) return;

		//重なり防止
		for(int i = 0; i < mTargetOverlap.length; i++){
			// Reset each frame so stacking starts from the bottom again.
			mTargetOverlap[i] = 0;
		}

		for(int i = 0; i < damageList.size(); i++ ) {
			DamageData dData = damageList.get(i);
			DataUnit targetData = mView.unit.unitData[dData.targetIdx];

			// 重なった分表示をずらす
			int tPos = 55 * mTargetOverlap[dData.targetIdx]; // 文字の縦幅
			mTargetOverlap[dData.targetIdx]++;

			float left = targetData.pos.x + 135;
			float top = (targetData.pos.y + 115) - tPos;
			// Computed in int before conversion, e.g. 3 characters give 105 / 2 = 52.
			float widthHalf = WIDTH_MARGIN * dData.digit / 2;

			String dText;
			float x,y;
			for(int n = 0; n < dData.digit; n++){
				// 一文字ずつずらして浮き上がらせる
				y = (n * (FONT_SIZE / 3) ) - (dData.moveCount * (FONT_SIZE/6));
				if(y > -50)y = -50;
				int alpha = 355 + (int)(y * 2);
				if(alpha > 255) alpha = 255;

				dData.frameText[n].paint.setAlpha(alpha);
				dData.frameText[n].paintStroke.setAlpha(alpha);

				// 中央寄せと対象ごとの横位置補正
				float numWidth = (n * WIDTH_MARGIN - widthHalf) - dData.targetIdx * 60;
				y += top ;
				x = numWidth + left;

				// 状態異常文字の調製
				if(dData.textKind == MISS_TEXT) {
					// MISS
					float adjustMargin = 8;
					x = n * (WIDTH_MARGIN+5) - widthHalf - adjustMargin + left - dData.targetIdx * 60;
					switch (n) {
					case 0 :
						x -= 3;
						break;
					case 1 :
						x += 16;
						break;
					}
				} else if(dData.textKind == FAIL_JA_TEXT) {
					// 蘇生失敗
					x = n * FONT_SIZE - widthHalf - 8 + left - dData.targetIdx * 60 - 50;

				} else if(dData.textKind == FAIL_EN_TEXT) {
					// Failure
					x += 18;
					switch (n) {
					case 5 :
						x -= 25;
						break;
					case 6 :
						x -= 35;
						break;
					default :
						if(n >= 4){
							x -= 28;
						} else if(n == 3){
							x -= 13;
						}
						break;
					}
				} else if(dData.textKind == INVALID_JA_TEXT) {
					// 無効
					x = n * (WIDTH_MARGIN+25) - widthHalf - 8 + left - dData.targetIdx * 60 - 15;

				} else if(dData.textKind == INVALID_EN_TEXT) {
					//invalid
					x += 18;
					if(n >= 1) {
						x -= 13; //調整
					}
					switch (n) {
						case 5 :
							x -= 15;
							break;
						case 6 :
							x -= 30;
							break;
					}
				}
				dText = dData.damageText[n];
				dData.frameText[n].draw(dText, x, y, canvas);
			}
		}
	}


	public void setDamage(int target, int damage) {
		DataUnit targetData = mView.unit.unitData[target];
		// No text is shown on a dead unit once deathMotionCount is 0.
		if(targetData.deathFlag && targetData.deathMotionCount == 0) return;

		if(damage == MISS){//miss
			String dText = "MISS";
			int textColor = Color.rgb(255, 255, 255);
			setDamageText(target, dText, textColor);
		} else if(damage == INVALID){//無効
			String dText = "無効";
			if(!"ja".equals(mView.activity.lang)) {
				dText = "Invalid";
			}
			int textColor = Color.rgb(255, 50, 50);
			setDamageText(target, dText, textColor);
		} else {
			int textColor;

			// Zero or negative is a hit: red text, a screen shake and shield reduction before HP
			// changes; positive is green healing. The text shows the absolute value while HP gets
			// the signed amount.
			if(damage <= 0) {
				textColor = Color.rgb(255, 50, 50);
				// 画面揺れ
				mView.shakeScreen(target);
				damage = fixShield(damage, targetData); //シールド
			} else {
				textColor = Color.rgb(0, 255, 0);
			}

			String dText = String.valueOf(damage);
			if(damage < 0){
				dText = String.valueOf(-damage);
			}
			setDamageText(target, dText, textColor);
			mView.unit.upDateHp(targetData, damage);
		}
	}

	/* 毒によるHP変化
	 */
	public void setPoison(int target, int power) {
		DataUnit targetData = mView.unit.unitData[target];
		DamageData dData = new DamageData();
		dData.moveCount = MOVE_COUNT;
		dData.dispCount = DISP_COUNT;
		dData.targetIdx = target;

		// power is added to HP as given, so a negative power lowers it; the text shows its
		// absolute value.
		int damage = power;
		String dText = String.valueOf(damage);
		if(damage < 0){
			dText = String.valueOf(-damage);
		}
		int textColor = Color.rgb(240, 30, 220);
		setDamageText(target, dText, textColor);
		mView.unit.upDateHp(targetData, damage);
		mView.unit.checkDeath();
	}

	/* 失敗エフェクト(蘇生失敗)
	 */
	public void setFailure(int target){
		DamageData dData = new DamageData();
		dData.moveCount = MOVE_COUNT;
		dData.dispCount = DISP_COUNT;
		dData.targetIdx = target;
		String dText = "Failure";
		if("ja".equals(mView.activity.lang)) {
			dText = "蘇生失敗";
		}
		int textColor = Color.rgb(255, 255, 255);
		setDamageText(target, dText, textColor);
	}

	private void setDamageText(int target, String dText, int textColor) {
		DamageData dData = new DamageData();
		dData.moveCount = MOVE_COUNT;
		dData.dispCount = DISP_COUNT;
		dData.targetIdx = target;

		int digit = dText.length();

		dData.digit = digit;
		dData.damageText = new String[digit];
		dData.frameText = new LibFrameText[digit];

		for(int i = 0; i < digit; i++) {
			dData.damageText[i]   = dText.substring(i, i+1);
			dData.frameText[i] = new LibFrameText(FONT_SIZE, mView);
			dData.frameText[i].paintStroke.setStrokeWidth(6 * mView.scaleSmall);
			dData.frameText[i].paint.setColor(textColor);
		}

		if("M".equals(dData.damageText[0])) {
			dData.textKind = MISS_TEXT;
		} else if("蘇".equals(dData.damageText[0])) {
			dData.textKind = FAIL_JA_TEXT;
		} else if("F".equals(dData.damageText[0])) {
			dData.textKind = FAIL_EN_TEXT;
		} else if("無".equals(dData.damageText[0])) {
			dData.textKind = INVALID_JA_TEXT;
		} else if("I".equals(dData.damageText[0])) {
			dData.textKind = INVALID_EN_TEXT;
		}

		damageList.add(dData);
	}

	/**
	 * Each hit uses one shield charge; the hit that leaves 1 charge is cut to a third, any other
	 * to half, with integer division toward zero: from shield 2, -90 becomes -30; from shield 1,
	 * -90 becomes -45.
	 */
	private int fixShield(int damage, DataUnit target) {
		if(target.shield > 0) {
			target.shield--;
			if(target.shield == 1) {
				damage /= 3;
			} else {
				damage /= 2;
			}
		}
		return damage;
	}

	/* ダメージ計算
	 */
	public int getDamage(int cmdkind, int user, int target) {
		int damage = 0;
		DataUnit userData = mView.unit.unitData[user];
		DataUnit targetData = mView.unit.unitData[target];
		Random rnd = new Random();

		if(cmdkind == GameCommand.CMD_HEAL) {
			// 回復
			int power = rnd.nextInt(16) + 35;
			float heal = (float)power * 0.01f;
			int hp = (int) (targetData.maxHp * heal);
			damage = hp;
		} else if(cmdkind == GameCommand.CMD_CHRG) {
			damage = 500;
		} else if(cmdkind == GameCommand.CMD_DEF) {
			damage = 1;
		} else {
			// 基本ダメージ
			damage = userData.atk * 2 - targetData.def;

			// 乱数幅
			int randomMax = 2;

			// 小さい値で乱数幅が0にならないようにする
			if(damage >= 10){
				float p = (float)damage * 0.2f;
				randomMax = (int)p;
			}
			// 乱数
			damage = rnd.nextInt(randomMax);
			// 正負乱数
			int dark1 = rnd.nextInt(2);
			if(dark1 == 0) damage = -damage;
			// Example: atk 50 against def 40 gives base 60 and spread 12, so 49 to 71 before
			// clamping.
			damage += (userData.atk *2) - targetData.def;

			// Normal attacks are clamped to 20 to 51 percent of the target's max HP; special
			// doubles the roll and clamps to 51 to 90 percent.
			int min = (int)((float)targetData.maxHp * 0.2f);
			int max = (int)((float)targetData.maxHp * 0.51f);

			if(cmdkind == GameCommand.CMD_SKL) {
				damage *= 2;
				min = (int)((float)targetData.maxHp * 0.51f);
				max = (int)((float)targetData.maxHp * 0.9f);
			}

			if(damage < min) damage = min;
			if(damage < 1)  damage = 1;
			if(damage > max) damage = max;

			// アイテム効果(HPが減るほど威力上昇)
			if(userData.rat || userData.rat2) {
				float percent = 1.0f - ((float)userData.hp / (float)userData.maxHp);
				if(userData.rat) {
					percent *= 1.7f;
				} else if(userData.rat2) {
					percent *= 5.0f;
				}
				if(percent < 1.0f) percent = 1.0f; // 最小値固定
				damage *= percent;
				max = (int)((float)targetData.maxHp * 0.99f );
				if(damage > max) damage = max;
			}
			damage = -damage; //ダメージは負数

			// dark turns one roll in four into MISS, dark2 three in four; dark wins when both are
			// set.
			if(userData.dark) {
				//1/4で攻撃失敗
				int darkrun = rnd.nextInt(4);
				if(darkrun == 0) {
					damage = MISS;
				}
			} else if(userData.dark2) {
				//3/4で攻撃失敗
				int darkrun = rnd.nextInt(4);
				if(darkrun != 0) {
					damage = MISS;
				}
			}
		}
		return damage;
	}

	/**
	 * One floating text: per-character strings and paints, the animation counters and the unit it
	 * belongs to.
	 */
	class DamageData {
		int moveCount;
		int dispCount;
		int digit;
		int textKind; // 0-通常　1-MISS 2-蘇生失敗 3-Failure 4-無効 5-Invalid
		int targetIdx;
		String[] damageText;
		LibFrameText[] frameText;
	}
}
