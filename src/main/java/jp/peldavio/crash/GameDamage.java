/*
 * Spawns, animates and retires the floating battle numbers and labels, and computes the signed
 * damage for attacks and object contact. getPlayerDamage and getObjDamage return negative values
 * for damage or the MISS sentinel. setDamage, setPoison, setAtkUp and setReviveText turn a value
 * or label into a DamageData entry through setDamageText, and setDamage and setPoison also pass
 * the value to battle.upDateHp. draw is expected once per frame; it slides and fades each entry,
 * counts down its lifetime and then drops it from damageList.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
*
*  クラス    : ゲーム時 戦闘計算用クラス
*
*********************************************************************************/
public class GameDamage {
	private BattleActivity mActivity;
	private BattleView mView;
	private String mLang;
	/**
	 * Per-frame count of entries already drawn for each unit index, so later texts on the same
	 * unit stack upward. It is indexed by targetIdx, so it has room for indices 0 and 1 only.
	 */
	private int[] mTargetOverlap = new int[2];
	/**
	 * Sentinel returned in place of a damage value; setDamage compares against it exactly to show
	 * "MISS" and skips the HP update.
	 */
	static final int MISS = 9999990;
	private static final int FONT_SIZE = 60;
	private static final int WIDTH_MARGIN = 35;
	private static final int OTHER_WIDTH_MARGIN = 30;
	private static final int MOVE_COUNT = 20;		// 動くカウント数
	private static final int DISP_COUNT = 70;		// 動き終わってからの表示カウント数
	private static final int TEXT_NORMAL = 0;
	private static final int TEXT_ATK_UP = 1;
	private static final int TEXT_MISS = 2;
	
	/**
	 * One floating text: each character is drawn by its own LibFrameText so characters can be
	 * offset and animated separately.
	 */
	class DamageData {
		String[] damageText;			// 桁数毎の文字
		int digit; 						// 桁数
		LibFrameText[] frameText;		// 文字毎
		int moveCount;						// 移動カウント数
		int dispCount;						// 表示カウント数
		int textKind;					// 文字種別（通常、攻撃力上昇など）
		int targetIdx; 					// ターゲットunitIdx
	}

	/**
	 * Filled by setDamageText and drained by draw; an entry lives MOVE_COUNT frames moving, then
	 * about DISP_COUNT more frames standing still.
	 */
	List<DamageData> damageList = new ArrayList<DamageData>();
	
	/**************************************************************************
	 * コンストラクタ
	 **************************************************************************/
	public GameDamage(BattleView view) {
		mActivity = view.activity;
		mView = view;

		// 言語取得
		mLang = view.lang;
	}
	
	
	/**************************************************************************
	 * 描画
	 **************************************************************************/
	public void draw(Canvas canvas) {
		if(damageList.size() > 0) {

			// Reset every frame so the stacking offset depends only on entries still in the list.
			for(int i = 0; i < mTargetOverlap.length; i++) {
				mTargetOverlap[i] = 0;
			}

			for(int i = 0; i < damageList.size(); i++) {
				DamageData dl = damageList.get(i);
				
				float px = mView.unitData[dl.targetIdx].pos.x;
				float py = mView.unitData[dl.targetIdx].pos.y;

				int overlapCount = mTargetOverlap[dl.targetIdx];
				int overlapDistance = 55;
				// On the non-host side the position is mirrored against the fixed extents 800 and
				// 1010, including the unit's size, so the text follows the unit as this side sees
				// it.
				if(!mView.hostFlag) {
					px = 800 - px - mView.unitData[dl.targetIdx].width;
					py = 1010 - py - mView.unitData[dl.targetIdx].height;
				}
				// Each earlier entry for the same unit this frame lifts the text 55 px, e.g. the
				// third entry sits 110 px higher than the first.
				py = py + 100 - (overlapCount * overlapDistance);

				mTargetOverlap[dl.targetIdx]++;
				px = px + 50;
								
				float widthMargin = WIDTH_MARGIN;
				float px_width = 0;
				boolean miss = false;
				// 攻撃力上昇の場合
				if(dl.textKind == TEXT_ATK_UP) {
					widthMargin = OTHER_WIDTH_MARGIN;
				}
				else if(dl.textKind == TEXT_MISS) {
					widthMargin = OTHER_WIDTH_MARGIN;
					miss = true;
				}

				// Half the total text width, used to centre the characters: "123" at margin 35
				// gives 52.5, so the characters start at px-52.5, px-17.5 and px+17.5.
				px_width = (float) dl.digit * widthMargin / 2;

				for(int j = 0; j < dl.digit; j++) {

					// 移動高さ
					float countHeight = j * 20;
					float heightCoefficient = 10;
					float minHeight = -50;
					// The offset starts at -200 for character 0 when moveCount is 20 and settles
					// toward -50 as moveCount falls. Each later character is 20 px lower, so it
					// reaches the -50 cap sooner.
					float baseHeight = -(dl.moveCount * heightCoefficient) + countHeight;
					if(baseHeight > minHeight) baseHeight = minHeight;
				
					// アルファ値
					int baseAlpha = 355;
					// Opacity follows the height: -100 gives 155, and the -50 resting height gives
					// 255, so the text becomes opaque as it settles.
					int alpha = (int) (2 * baseHeight) + baseAlpha;
					if(alpha > 255) {
						alpha = 255;
					}

					// アルファをセット
					dl.frameText[j].paint.setAlpha(alpha);
					dl.frameText[j].paintStroke.setAlpha(alpha);

					// 描画					
					float px2 = px - px_width + j * widthMargin;
					// Extra nudge applied only to MISS text, with the second character shifted 10
					// px further.
					if(miss) {
						px2 += 3;
						if(j == 1) {
							px2 += 10;
						}
					}
					
					dl.frameText[j].draw(dl.damageText[j], px2, py + baseHeight, canvas);
				}

				// 表示カウント
				if(dl.moveCount > 0) dl.moveCount--;
				else {
					dl.dispCount--;
					if(dl.dispCount < 0) {
						damageList.remove(i);
					}
				}
			}
		}
	}
		

	/**************************************************************************
	 *  自機の攻撃力計算（プレイヤーが攻撃した時のダメージ）
	 **************************************************************************/
	public int getPlayerDamage(DataUnit myUnit, DataUnit targetUnit) {

		// The counter is advanced before the curse check below, so the first attack is number 1.
		myUnit.atkCount++;
		
		float atk = myUnit.atk * 2;
		float atk2 = targetUnit.def;

		// 攻撃力計算
		
		float movePower = Math.abs(myUnit.movePower.x);
		if(movePower <= Math.abs(myUnit.movePower.y)) {
			movePower = Math.abs(myUnit.movePower.y);
		}
		
		// Example: atk 50 is doubled to 100; against def 40 the difference is 60, and 60 × 0.3
		// gives 18. Speed 50 then gives 18 × 1.5 = 27, which is clamped to between 7% and 22% of
		// the target's maxHp (14 to 44 for maxHp 200), so the result is -27.
		float moveParam = (atk - atk2) * 0.3f;		// 攻撃力と防御力の差から基本ダメージを算出

		if(moveParam <= 0) moveParam = 1;
		moveParam *= (1 + movePower / 100);		// 速さ補正

		int minDmg = (int) (targetUnit.maxHp * 0.07f);		// ダメージは標的最大ＨＰの7％以上
		int maxDmg = (int) (targetUnit.maxHp * 0.22f);		// ダメージは標的最大ＨＰの22％以下

		// 特技を使っている場合は最小・最大ダメージを上げる
		if(myUnit.sklUseFlag) {
			// With the skill, 27 becomes 48 after truncation, and the bounds rise to 24 to 54 for
			// maxHp 200.
			moveParam = (int) (moveParam * 1.8f);
			minDmg = (int) (targetUnit.maxHp * 0.12f);		// ダメージは標的最大ＨＰの12％以上
			maxDmg = (int) (targetUnit.maxHp * 0.27f);		// ダメージは標的最大ＨＰの27％以下
		}
		if(moveParam < minDmg) {
			moveParam = minDmg;
		}

		if(moveParam < 1) moveParam = 1;
		
		if(moveParam > maxDmg) {
			moveParam = maxDmg;		// 最大ダメージ値を超えた場合は最大ダメージ値にする
		}
		
		// 金オブジェクト
		if(myUnit.rat || myUnit.rat2) {
			// The bonus grows as the attacker's HP drops. With half HP, d = 0.5 becomes 0.85 for
			// rat (raised to 1) or 2 for rat2. This doubles the damage up to a raised cap of 32%
			// of the target's maxHp.
			float d = 1 - ((float) myUnit.hp / (float) myUnit.maxHp);

			if(myUnit.rat) {
				d = d * 1.7f;
			} else if(myUnit.rat2) {
				d = d * 4;
			}
			
			if(d < 1) d = 1;
			moveParam = moveParam * d;

			maxDmg = (int) (targetUnit.maxHp * 0.32f);
			if(moveParam > maxDmg) {
				moveParam = maxDmg;		// 最大ダメージ値を超えた場合は最大ダメージ値にする
			}
		}
		
		
		// プレイヤーに与えるダメージ
		int moveDamage = (int) -moveParam;
		
		// ミス判定
		if(myUnit.dark) {
			// カーズ
			if(myUnit.atkCount % 5 == 0) {		// ミス数値
				moveDamage = MISS;
			}  
		} else if(myUnit.dark2) {
			// カーズ
			if(myUnit.atkCount % 3 != 0) {		// ミス数値
				moveDamage = MISS;
			}
		}

		return moveDamage;
	}

	
	/**************************************************************************
	 * 	オブジェクトの攻撃力計算（プレイヤーがオブジェクトに触れた時のダメージ）
	 **************************************************************************/
	public int getObjDamage(DataUnit targetUnit, float dmgRate) {

		// Impact strength is the larger of the unit's own speed component and 1.5 times its hit
		// speed component.
		float atk = Math.abs(targetUnit.movePower.x);
		if(atk <= Math.abs(targetUnit.movePower.y)) {
			atk = Math.abs(targetUnit.movePower.y);
		}

		float atk2 = Math.abs(targetUnit.hitMovePower.x);
		if(atk2 <= Math.abs(targetUnit.hitMovePower.y)) {
			atk2 = Math.abs(targetUnit.hitMovePower.y);
		}

		atk2 = atk2 * 1.5f;
		
		// 自失力が大きい方を有効にする
		float power = atk;
		if(power <= atk2) {
			power = atk2;
		}

		float moveParam;
		
		// 水の場合
		if(dmgRate == 0.3f) {
			
			moveParam = targetUnit.maxHp * dmgRate;
			if(moveParam <= 0) moveParam = 1;
		}
		
		// 通常の場合
		else {
			
			moveParam = targetUnit.maxHp * dmgRate;
			if(moveParam <= 0) moveParam = 1;
			// Example: maxHp 200 at rate 0.1 gives 20, and power 40 scales it by 1.5 to -30. The
			// skill then cuts this to -3.
			moveParam = -moveParam * (1 + power / 80);
			
			// 特殊スキル効果（ダメージ軽減）
			if(targetUnit.sklUseFlag) {
				moveParam = (int) (moveParam * 0.1f);
			}
			
			// Any result that is not at least 1 damage is forced to -1.
			if(moveParam > -1) {
				Log.v("テスト", "オブジェダメージ変更前" + moveParam);
				moveParam = -1;
			}

			// The curse is checked on the other unit of indices 0 and 1, and that unit's attack
			// counter advances.
			int playerIdx = 0;
			if(targetUnit.idx == 0) {
				playerIdx = 1;
			}
			DataUnit player = mView.unitData[playerIdx];
			player.atkCount++;

			// カース確認のため
			// ミス判定
			if(player.dark) {
				// カーズ
				if(player.atkCount % 5 == 0) {		// ミス数値
					moveParam = MISS;
				}  
			} else if(player.dark2) {
				// カーズ
				if(player.atkCount % 3 != 0) {		// ミス数値
					moveParam = MISS;
				}
			} 

		}

		Log.v("テスト", "オブジェダメージ結果" + moveParam + " rate =" + dmgRate);

		return (int) moveParam;
	}

	
	/**************************************************************************
	 * ダメージ表示とHP更新
	 **************************************************************************/
	public void setDamage(int idx, int dmg) {

		DataUnit unit = mView.unitData[idx];
		
		// ワープしている場合はダメージ無し
		if(unit.warpCount <= 0) {
			// ミスの場合
			if(dmg == MISS) {
				String text = "MISS";
				int color = Color.rgb(255, 255, 255);
				setDamageText(idx, text, color, TEXT_MISS);
			} else {
				
				int color;
				// Zero or negative values are damage: red text with a sound. Positive values are
				// shown in green. Both show the absolute value and pass the signed value to
				// upDateHp.
				if(dmg <= 0) {
					mActivity.playBigSE(3);
					
					color = Color.rgb(255, 50, 50);					
				} else {
					color = Color.rgb(0, 255, 0);
				}

				String text = String.valueOf(dmg);
				if(dmg < 0) text = String.valueOf(-dmg);
				
				setDamageText(idx, text, color, TEXT_NORMAL);
				
				// HP更新
				mView.battle.upDateHp(unit, dmg);
			}
		}
	}
		
	/**************************************************************************
	 * 毒ダメージ表示とHP更新
	 **************************************************************************/
	public void setPoison(int idx, int dmg) {
		DataUnit unit = mView.unitData[idx];
		int color = Color.rgb(240, 30, 220);

		mActivity.playBigSE(5);
		
		String text = String.valueOf(dmg);
		if(dmg < 0) text = String.valueOf(-dmg);
		
		setDamageText(idx, text, color, TEXT_NORMAL);
		
		// HP更新
		mView.battle.upDateHp(unit, dmg);
	}		

	
	/**************************************************************************
	 * 攻撃力上昇表記
	 **************************************************************************/
	public void setAtkUp(int idx) {
		int color = Color.rgb(255, 255, 50);
		String text;
		if("ja".equals(mLang)) {
			text = "攻撃力上昇";
		} else {
			text = "Strength Up";
		}
		setDamageText(idx, text, color, TEXT_ATK_UP);
	}
	

	/**************************************************************************
	 * 蘇生表記
	 **************************************************************************/
	public void setReviveText(int idx, boolean isSuccess) {
		int color = Color.rgb(255, 255, 255);
		
		String text;
		if(isSuccess) {
			if("ja".equals(mLang)) {
				text = "蘇生成功";
			} else {
				text = "Success";
			}
		} else {
			if("ja".equals(mLang)) {
				text = "蘇生失敗";
			} else {
				text = "Failure";
			}
		}
		// Uses TEXT_ATK_UP so the label gets the half-size font and narrower spacing.
		setDamageText(idx, text, color, TEXT_ATK_UP);
	}
	

	/**************************************************************************
	 * 共通ダメージテキスト（攻撃力上昇等）
	 **************************************************************************/
	private void setDamageText(int idx, String text, int color, int kind) {
		DamageData dl = new DamageData();
		dl.moveCount = MOVE_COUNT;
		dl.dispCount = DISP_COUNT;
		dl.targetIdx = idx;		// ダメージを受けた対象

		// 桁数計算
		String s = text;
		// Every character becomes its own slot, so labels such as "Strength Up" are drawn and
		// faded character by character like digits.
		int digit = s.length();
		dl.digit = digit;
		String[] digitText = new String[digit];
		LibFrameText[] frameText = new LibFrameText[digit];
	
		int fontSize = FONT_SIZE;

		// 攻撃力上昇、MISS表記の場合のみ文字サイズを半分にする
		if(kind == TEXT_ATK_UP || kind == TEXT_MISS) {
			fontSize = fontSize / 2;
		}
		
		for(int j = 0; j < digit; j++) {
			
			// ダメージ値の桁ごとのテキスト
			digitText[j] = s.substring(j, j+1);
			
			// 所定サイズのフレームテキスト作成
			frameText[j] = new LibFrameText(fontSize);
			frameText[j].paintStroke.setStrokeWidth(6);
			frameText[j].paint.setColor(color);
		}

		dl.textKind = kind;
		
		dl.damageText = digitText;
		dl.frameText = frameText;
		
		damageList.add(dl);
	}

}
