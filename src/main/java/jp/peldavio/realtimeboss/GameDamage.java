/*
 * Turns attacks into signed hit-point changes and shows them as fading per-character numbers over
 * the targeted unit. getDamage works out a value that is negative for a normal hit, or MISS, and
 * setDamage applies shield cuts, queues a DamageData entry, changes the target's hp and adds to
 * the per-ally totals. setFailure queues a text-only entry. upDate counts every entry down and
 * drops expired ones, and draw renders whatever remains, so both share damageList with the two
 * producers.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameDamage {
	private static final int DISP_COUNT = 16;
	private static final int FONT_SIZE = 40;
	private static final int WIDTH_MARGIN = 26;
	/**
	 * Sentinel returned by getDamage; setDamage shows it as text and leaves hp unchanged.
	 */
	static final int MISS = 9999999;	
	
	private BattleView mView;
	/**
	 * Indexed by charaIdx, so only callers with charaIdx below 4 add to it.
	 */
	int[] totalDamage = new int[4];	// 味方の総ダメージ量
	/**
	 * Counts entries per targetIdx during one draw pass, so targetIdx must stay within 0..6.
	 */
	private int[] mTargetOverlap = new int[7];

	class DamageData {
		int targetIdx;
		int dispCount;
		/**
		 * Holds the same PointF object as the target, so a target whose point is moved in place
		 * carries its numbers with it.
		 */
		PointF pos;
		int digit;
		String[] damageText;
		LibFrameText[] frameText;
	}
	List<DamageData> damageList = new ArrayList<DamageData>();
	
	public GameDamage(BattleView view) {
		mView = view;
	}
	
	public void upDate() {
		// 	ダメージ情報の更新
		for (int i=0; i<damageList.size(); i++) {
			DamageData d = damageList.get(i);
			d.dispCount--;
			if (d.dispCount < 0) {
				// Stepping i back keeps the element that shifts into slot i from being skipped; an
				// entry starting at DISP_COUNT 16 is removed on the 17th call.
				damageList.remove(i);
				i--;
			}
		}
	}
	
	public void draw(Canvas canvas) {
		// ダメージ描画
		if (damageList.size() > 0) {

			for (int i=0; i<mTargetOverlap.length; i++) {
				mTargetOverlap[i] = 0;
			}
			for (int i=0; i<damageList.size(); i++) {

				DamageData d = damageList.get(i);
	   	   		// A second entry on the same target is drawn 50 px higher, a third 100 px.
	   	   		int offY = mTargetOverlap[d.targetIdx]*50;
	   	   		mTargetOverlap[d.targetIdx]++;

				float centerX, baseY;
	   	   		if (d.targetIdx < 4) {
	   	   			centerX = d.pos.x + 135;
					baseY = d.pos.y + 205 - offY;
				} else if (d.targetIdx == 4) {
	   	   			centerX = d.pos.x + 170;
					baseY =  d.pos.y + (350 - offY);
				} else {
	   	   			centerX = d.pos.x + 60;
					baseY = d.pos.y + (130 - offY);
				}
				
				// Integer division centres the string: 3 digits give 39, so the characters sit at
				// -39, -13 and +13 from centerX.
				float totalX = d.digit * WIDTH_MARGIN / 2;
				
				boolean missFlag = false;
				if ("M".equals(d.damageText[0])) {
					missFlag = true;
				}
				for (int j=0; j<d.digit; j++) {

	   	   			// Later characters lag less and settle first. With dispCount 16, character 0
	   	   			// is at -160 with alpha 35, and from dispCount 5 down it holds at -50 with
	   	   			// full alpha.
	   	   			float baseSpeed = (j*10*2) - (d.dispCount*10);
	   	   			if (baseSpeed > -50) {
	   	   				baseSpeed = -50;
					}
	   	   			int alpha = (int) (baseSpeed * 2) + 355;	// 徐々に薄く
					if (alpha > 255) {
						alpha = 255;
					}
					d.frameText[j].setAlpha(alpha);

	   	   			float targetY = baseY + baseSpeed;
		   	   		float targetX = centerX + (j*WIDTH_MARGIN) - totalX;
		   	   		if (missFlag) {
			   	   		targetX = centerX + (j*(WIDTH_MARGIN+2)) - totalX;
						if (j == 0) {
				   	   		targetX -= 5;
						} else if (j == 1) {
				   	   		targetX += 5;
						}
		   	   		}
					d.frameText[j].draw(d.damageText[j], targetX, targetY, canvas);
				}    	   		
			}
		}
	}

	public void setDamage(int charaIdx , DataUnit target, int ai, int atk) {
		
		// A dead target whose death motion count is 0 gets no number and no hp change.
		if (target.deathFlag && target.deathMotionCount == 0) {
			return;
		}
		if (atk == MISS) {

			DamageData damage = new DamageData();
			damage.dispCount = DISP_COUNT;
			damage.targetIdx = target.idx;
			damage.pos = target.pos;
			String str = "MISS";
			damage.digit = str.length();
			damage.damageText = new String[damage.digit];
			damage.frameText = new LibFrameText[damage.digit];
			int color = Color.rgb(255, 255, 255);
			for (int j=0; j<damage.digit; j++) {
				damage.damageText[j] = str.substring(j, j+1);
				damage.frameText[j] = new LibFrameText(FONT_SIZE-10);
				damage.frameText[j].setTextColor(color);
			}
			damageList.add(damage);
			return;
		} else if (target.shield > 0 && ai != 11 && ai != 3) {

			// The cut uses the count after decrementing. Integer division truncates toward zero,
			// so -100 becomes -33 on the 1 case and -50 otherwise.
			target.shield--;
			if (ai == 7) {
				// 1回ガード
				atk = 0;
			} else if(target.shield == 1) {
				// 2/3カット
				atk /= 3;
			} else{
				// 1/2カット
				atk /= 2;
			}
		}

		DamageData damage = new DamageData();
		damage.dispCount = DISP_COUNT;
		damage.targetIdx = target.idx;
		damage.pos = target.pos;
		String str = String.valueOf(atk);
		// The minus sign is dropped for display; the colour alone shows the sign.
		if (atk < 0) {
			str = String.valueOf(-atk);
		}
		damage.digit = str.length();
		damage.damageText = new String[damage.digit];
		damage.frameText = new LibFrameText[damage.digit];
		int color;
		if (ai == 11) {
			color = Color.rgb(240, 30, 220);
		} else if (atk <= 0) {
			color = Color.rgb(255, 50, 50);
		} else {
			color = Color.rgb(0, 255, 0);
		}
		for (int j=0; j<damage.digit; j++) {
			damage.damageText[j] = str.substring(j, j+1);
			damage.frameText[j] = new LibFrameText(FONT_SIZE);
			damage.frameText[j].setTextColor(color);
		}
		damageList.add(damage);
			
			
		// 体力の更新
		target.hp += atk;
		if (target.hp > target.maxHp) {
			target.hp = target.maxHp;
		} else if (target.hp <= 0) {
			target.hp = 0;
			mView.unit.setDeath(target.idx);
		}
		// 総ダメージの更新
		if (charaIdx < 4) {
			if (ai == 1 || ai == 5 || ai == 11) {
				// Negating makes a hit (negative atk) add a positive amount to the total.
				totalDamage[charaIdx] += -atk;
			}
		}
	}

	public void setFailure(DataUnit target) {

		DamageData damage = new DamageData();
		damage.dispCount = DISP_COUNT;
		damage.targetIdx = target.idx;
		damage.pos = target.pos;
		String str = "Revive Failure";
		// Each character is drawn separately, so the label length sets how many LibFrameText
		// objects are made.
		if ("ja".equals(mView.activity.lang)) {
			str = "蘇生失敗";
		}
		damage.digit = str.length();
		damage.damageText = new String[damage.digit];
		damage.frameText = new LibFrameText[damage.digit];
		int color = Color.rgb(255, 255, 255);
		for (int j=0; j<damage.digit; j++) {
			damage.damageText[j] = str.substring(j, j+1);
			damage.frameText[j] = new LibFrameText(FONT_SIZE-10);
			damage.frameText[j].setTextColor(color);
		}
		damageList.add(damage);
	}

	public int getDamage(int ai, final DataUnit chara , final DataUnit target) {
		
		int atk = 0;

		Random rand = new Random();
		if (ai == 3) {

			//  会心の一撃
			int rate = 35 + rand.nextInt(16);
			if (target.idx == 4) {	// 大アマゾネスのとき
				rate = 15 + rand.nextInt(16);
			}
			// Returned as a positive value, not negated like the normal path, so setDamage adds it
			// to hp.
			atk = (int) ((float)target.maxHp*((float)rate*0.01f));
	
		} else if(ai == 4) {

			// ぷぷん
			atk = 500;
		
		} else if(ai == 1) {

			atk = 1;				// 攻撃力1
	
		} else {
			
			// 通常攻撃
			float lvRate = (float)mView.activity.gameSetting;
			atk = chara.atk * 2 + chara.dex - target.def;
			// The compound division truncates the float result. Example: atk 50, dex 20, def 40
			// gives 80, and with gameSetting 50 the divisor is 3.1, giving 25.
			atk /= (2.0f + lvRate * 2.2f * 0.01f);
			Log.d("テスト", "GS="+lvRate+chara.name+" dmg="+atk);
			int locVal = 5;
			if (chara.idx < 4) {
				// 味方の攻撃
				if (target.idx == 4) {
					// 大アマ戦は「MHP1%以上」
					locVal = 1;	
				}
				//下限設定
				int min = (int) ((float)target.maxHp * (float)locVal / 100.0f );
				if (atk < min) {
					atk = min;
				}
				Log.d("テスト", "下限設定"+locVal+"後の dmg="+atk);

				// セルが偶数だったら攻撃+30%
				if (chara.cell%2 == 0) {
					atk = (int) (atk * 1.3f);
				}
				
			} else {
				// 敵の攻撃
				locVal = 5;
				//下限設定
				int min = (int) ((float)target.maxHp * (float)locVal / 100.0f );
				if (atk < min) {
					atk = min;
				}

				// 上限設定を隠し仕様に
				float maxRate = 20.0f + lvRate;
				if (maxRate>=49) {
					maxRate=49;
				}
				int max = (int) ((float)target.maxHp * maxRate / 100.0f );
				if (atk > max) {
					atk = max;
				}
				Log.d("テスト", "敵の設定後の dmg="+atk);

				// セルが奇数だったら攻撃-30%
				if (target.cell%2 == 1) {
					atk = (int) (atk * 0.7f);
				}
			}
			
			Log.d("テスト", "実際の dmg="+atk);
			
			if (ai == 5) {
				// 攻撃力2.7倍
				atk = (int) (atk * 2.7f);
			} else if (ai == 8) {
				atk *= 2;
			} else if(ai == 6) {
				atk = (int) (atk * 0.8f);
			} else if(ai == 33) {
				atk = (int) (atk * 3.5f);
			}
			
			// Raising atk to at least 3 here keeps the 20% spread below at 2 or more, since
			// nextInt needs a positive bound.
			if (atk < 3) {
				atk = 3;
			}
			
			// ランダム幅
			int randMax = 2;
			// Example: atk 100 gives randMax 20, so the final value moves by up to 19 either way.
			if (atk > 10) {
				randMax = atk * 20 /100;
			}
			int randPlus = rand.nextInt(randMax);
			if (rand.nextInt(2) == 0) {
				randPlus = -randPlus;
			}
			
			atk += randPlus;
			int max = (int) ((float)target.maxHp * 0.94f );
			if (atk > max) {
				atk = max;
			}

			atk = -atk;
			
			// dark is checked first, so a unit with both flags misses 25% of the time.
			if (chara.dark) {
				// 暗黒のミスは25%
				int rnd = rand.nextInt(4);
				if (rnd == 0) {
					atk = MISS;
				}
			} else if(chara.dark2) {
				// 暗黒のミスは50%
				int rnd = rand.nextInt(2);
				if (rnd == 0) {
					atk = MISS;
				}
			}
		}
		
		return atk;
	}
	
}
