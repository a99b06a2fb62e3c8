package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {
	// プレイヤーデータ
	private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];
	
	// ボスデータ
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];
	
	// システムデータ
	private PuzzleBossSystemData systemData = new PuzzleBossSystemData();

	private PuzzleSurfaceView surfaceView;

	private Resources resources;

	private SoundLite sound;

	private TimerHandler timerHandler;

	private ArrayList<Integer> indexes;

	private AlphaAnimation alphaIn1;
	private AlphaAnimation alphaOut3;
	private AnimationSet animationChain;
	private AlphaAnimation[][] animationTarget;

	private int[] idLayoutEnemy;
	private int[] idImageEnemy;
	private int[] idImageShield;
	private int[] idEffectPlayer;
	private int[] idIndex;
	private int[] idImageComboChain;
	private int[] idTextComboChain;
	private int[][] idTargetPlayer;
	
	private int timeCounter;
	
	private int plusJob;
	private int minusJob;

	private boolean host;
	private boolean finish;
	private boolean mvp;
	private boolean combination;

	private int playerFend;

	// コンボの基礎ダメージ
	private double paramDamage;

	private void hiddenComboBreak() {
		enemyData[0].freezing = false;
		enemyData[0].str = enemyData[0].strDef;
		enemyData[0].def = enemyData[0].defDef;

		findViewById(R.id.imageViewStateEnemy0_3).setVisibility(View.GONE);
	}
	
	public void enemyDamage(int index) {
		if (!finish) {
			// index 4 は毒によるダメージ
			int attack;
			if (index != 4) {
				attack = playerData[index].attack;
			} else {
				attack = systemData.poison;
			}
			
			int hpAfter = enemyData[0].hp - attack;
			// Only the first killing blow schedules the finish; afterwards finish blocks further
			// damage.
			if (hpAfter <= 0) {
				hpAfter = 0;
				sendMessageDelayed(10, 600);

				// Index 4 is poison damage, which has no player, so the finishing id falls back to
				// "1".
				systemData.fiId = index != 4 ? String.valueOf(playerData[index].id) : "1";
				
				PuzzleBossMvp.setMVP(this);
			}
			enemyData[0].hp = hpAfter;
			
		}
	}
	
	public void enemyDestroy() {
		alphaIn1.cancel();
		findViewById(idLayoutEnemy[0]).startAnimation(alphaOut3);
		
		showGameOver(1);
		
		if (host) {
			playerData[0].command = getFinishCommand();
			playerData[0].commandNo++;
			mvp = true;
		}
	}
	
	private void setComboChain(int type) {
		if ((playerData[type].comboChain > 0) || (!combination)) {
			setComboBreak(type);
			return;
		}
		
		// limit is the number of live players taking part, taken from indexes; the chain is only
		// judged once every one of them has linked.
		int limit = indexes.size();
		int chain = playerData[type].combo;
		int job = playerData[type].comboJob;

		int connect = 0;
		for(int i = 0; i < 4; i++) {
			if (playerData[i].comboChain != 0) {
				connect++;
			}
		}
		
		// A player may only link at the next free slot. comboIndex must equal the number of
		// players already linked, otherwise the whole chain breaks.
		if (playerData[type].comboIndex != connect) {
			setComboBreak(type);
			return;
		}
		
		// While slots are still open, the link is recorded and broadcast as command "2" and the
		// chain display is refreshed. Evaluation waits for the last member.
		if (connect != limit - 1) {
			playerData[type].comboChain = chain;
			systemData.command = "2=" + chain + "=" + job + "=" + playerData[type].id;
			systemData.commandNo++;
			showTextViewChain();
			return;
		}
		
		int[] chains = new int[4];
		int[] jobs = new int[4];
		for(int i = 0; i < 4; i++) {
			// comboIndex 10 marks a player with no slot; such entries are skipped so they cannot
			// index outside the four-element arrays.
			if ((playerData[i].comboChain != 0) && (playerData[i].comboIndex != 10)) {
				int index = playerData[i].comboIndex;
				chains[index] = playerData[i].comboChain;
				jobs[index] = playerData[i].comboJob;
			}
		}
		// The current player's values are written last because their comboChain is still 0 and so
		// was skipped in the loop above.
		chains[connect] = chain;
		jobs[connect] = job;
		
		boolean jobCombo = true;
		boolean powerCombo = true;
		boolean reversePowerCombo = true;
		boolean chainCombo = true;
		boolean detailCombo = true;
		int totalPower = 0;
		// border1 is the value every link must exceed for detailCombo, and border2 is the total
		// needed for the total-power bonus. Both depend on party size; the defaults apply when
		// limit is 1.
		int border1 = 20;
		int border2 = 3;
		switch (limit) {
		case 2:
			border1 = 5;
			border2 = 14;
			break;

		case 3:
			border1 = 4;
			border2 = 18;
			break;

		case 4:
			border1 = 3;
			border2 = 20;
			break;
		}
		
		for(int i = 0; i < limit; i++) {
			int jobThis = jobs[i];
			int chainThis = chains[i];
			totalPower += chainThis;
			
			if (chainThis <= border1) {
				detailCombo = false;
			}

			if (i == 0) {
				continue;
			}
			
			// In a two-player chain both links need at least 4, otherwise every order-based bonus
			// is cancelled. detailCombo and the total check still count.
			if (limit == 2) {
				if (chains[0] < 4) {
					powerCombo = false;
					reversePowerCombo = false;
					chainCombo = false;
					jobCombo = false;
					break;
				}
				if (chainThis < 4) {
					powerCombo = false;
					reversePowerCombo = false;
					chainCombo = false;
					jobCombo = false;
					break;
				}
			}
			
			// Each neighbouring pair rules out the bonuses it contradicts. A rise cancels the
			// falling and equal bonuses, a drop cancels the rising and equal bonuses, and a tie
			// cancels both ordered ones. So at most one of power, reversePower and chain can
			// survive.
			if (chainThis > chains[i - 1]) {
				powerCombo = false;
				reversePowerCombo = false;
			} else if (chainThis < chains[i - 1]) {
				powerCombo = false;
				chainCombo = false;
			} else {
				chainCombo = false;
				reversePowerCombo = false;
			}
			
			// Job 10 counts as no job and never satisfies the same-job bonus.
			if (jobThis == 10) {
				jobCombo = false;
				continue;
			}
			
			if (jobThis != jobs[i - 1]) {
				jobCombo = false;
				continue;
			}
		}
		
		int power = 0;
		// The flags follow the same order as the power added: 5, 10, 20, 30, 40, 50. They are sent
		// joined by commas and are also read back by getComboChainText.
		int[] type2 = new int[6];
		
		if (powerCombo) {
			power += 5;
			type2[0] = 1;
		}
		
		if (jobCombo) {
			power += 10;
			type2[1] = 1;
		}
		
		if (detailCombo) {
			power += 20;
			type2[2] = 1;
		}
		
		if (totalPower >= border2) {
			power += 30;
			type2[3] = 1;
		}
		
		if (reversePowerCombo) {
			power += 40;
			type2[4] = 1;
		}
		
		if (chainCombo) {
			power += 50;
			type2[5] = 1;
		}
		
		// When power is 0, no bonus matched and command "4" reports the failure. Either way,
		// resetComboChain clears the chain afterwards.
		if (power != 0) {
			String commandType = getComboChainType(type2);
			float lengthParam = 1.0f;
			
			switch (limit) {
			case 2:
				lengthParam = 0.25f;
				break;

			case 3:
				lengthParam = 0.5f;
				break;

			case 4:
				lengthParam = 0.75f;
				break;
				
			default:
				break;
			}
			
			// The reward is a percentage of the boss's maximum HP, scaled by party size. For
			// example, hpMax 10000, power 15 (power plus job) and four links give 10000 * 0.01 *
			// 15 * 0.75 = 1125.
			int damage = (int)(enemyData[0].hpMax * 0.01f * power * lengthParam);

			playerData[type].attack = damage;
			
			systemData.command = "3=" + commandType + "=" + playerData[type].attack;
			systemData.commandNo++;
			
			String text = getComboChainText(commandType);

			enemyDamage(type);
			
			sendMessage(30, text);
			sendMessageDelayed(37, type, 2200);
		} else {
			systemData.command = "4";
			systemData.commandNo++;

			String text = resources.getString(R.string.combination_failure);
			sendMessage(35, text);
		}
		
		resetComboChain();
	}
	
	private String getComboChainType(int[] type) {
		StringBuilder data = new StringBuilder(16);
		data.append(type[0]);
		data.append(",");
		data.append(type[1]);
		data.append(",");
		data.append(type[2]);
		data.append(",");
		data.append(type[3]);
		data.append(",");
		data.append(type[4]);
		data.append(",");
		data.append(type[5]);
		
		return data.toString();
	}
	
	private String getComboChainText(String type) {
		StringBuilder data = new StringBuilder(64);
		
		// The limit of -1 keeps trailing fields, so six values are always present for a
		// well-formed type string. Each set flag i maps to string resource "combination(i+1)".
		String[] separate = type.split(",", -1);

		for(int i = 0; i < 6; i++) {
			int value = Integer.parseInt(separate[i]);
			if (value == 0) {
				continue;
			}
			
			String name = "combination" + String.valueOf(i+1);
			int id = getId(name, "string");
			data.append(resources.getString(id));
			data.append("\n");
		}
		
		return data.toString();
	}
	
	private int getId(String name, String type) {
		return resources.getIdentifier(name, type, getPackageName());
	}
	
	private void resetComboChain() {
		for(int i = 0; i < 4; i++) {
			playerData[i].comboJob = 0;
			playerData[i].comboChain = 0;
			// 10 is the shared "no slot" value that showTextViewChain and setComboChain skip.
			playerData[i].comboIndex = 10;
			
			removeImage(idEffectPlayer[i]);
			
			((TextView)findViewById(idIndex[i])).setText("");
			((TextView)findViewById(idIndex[i])).setTextColor(Color.WHITE);
		}
		
		resetTextViewChain();
		
		// Only the host restarts combo selection, after 600 ms.
		if ((host) && (combination)) {
			sendMessageDelayed(14, 600);
		}
	}
	
	private void showTextViewChain() {
		int limit = 0;

		int[] chains = new int[4];
		int[] jobs = new int[4];
		for(int i = 0; i < 4; i++) {
			if ((playerData[i].comboChain != 0) && (playerData[i].comboIndex != 10)) {
				int index = playerData[i].comboIndex;
				chains[index] = playerData[i].comboChain;
				jobs[index] = playerData[i].comboJob;
				limit++;
			}
		}

		// Only the first three links are shown because there are three chain views. A zero ends
		// the list, since slots fill in order.
		for (int i = 0; i < 3; i++) {
			if (chains[i] == 0) {
				break;
			}
			
			String prefix;
			if (i == 0) {
				prefix = " ";
			} else {
				prefix = "→ ";
			}
			
			((TextView)findViewById(idTextComboChain[i])).setText(prefix + chains[i] + " ");
			if ((jobs[i] != 10) && (jobs[i] != 0)) {
				((ImageView)findViewById(idImageComboChain[i])).setImageBitmap(surfaceView.getBitmap(jobs[i]));
				findViewById(idImageComboChain[i]).setVisibility(View.VISIBLE);
			}
		}
		
		for(int i = 0; i < 4; i++) {
			if (playerData[i].comboChain != 0) {
				sendMessage(36, i, 0xFFAAAAAA);
			} else if (playerData[i].comboIndex == limit) {
				sendMessage(26, i, R.drawable.effect_cc_char1_4);
			} else {
				sendMessage(36, i, 0xFFFFFFFF);
			}
		}
	}
	
	private void resetTextViewChain() {
		for (int i = 0; i < 3; i++) {
			((TextView)findViewById(idTextComboChain[i])).setText("");
			removeImage(idImageComboChain[i]);
			findViewById(idImageComboChain[i]).setVisibility(View.GONE);
		}
	}

	private void showTextViewChain(String text) {
		TextView textViewChain = (TextView)findViewById(R.id.textViewChain);
		textViewChain.setText(text);
		textViewChain.startAnimation(animationChain);
	}
	
	private void setPlayerShield(int state, int shield) {
		// The shield level is clamped to 0..2, so passing shield - 1 from 0 leaves it at 0.
		if (shield <= -1) {
			shield = 0;
		} else if (shield >= 3) {
			shield = 2;
		}
		playerData[state].shield = shield;
		ImageView image = (ImageView)findViewById(idImageShield[state]);
		
		switch (shield) {
		case 0:
			image.setImageBitmap(null);
			break;

		case 1:
			image.setImageResource(R.drawable.def_effect);
			break;

		case 2:
			image.setImageResource(R.drawable.def_effect2_1);
			break;

		default:
			break;
		}
	}
	
	// プレイヤーから敵へのダメージ
	@Override
	public int getEnemyDamage(int power, int type) {
		// Each extra point of power adds 0.6 to the base multiplier: power 1 gives 1.0, power 3
		// gives 2.2. type adds one percent per unit, so type 20 gives 1.2.
		double damageParam0 = (power - 1) * 0.6 + 1.0;
		double damageParam1 = 0.6;
		double damageParam2 = (type * 0.01) + 1.0;
		double damageParam3 = 1.0;
		double damageParam4 = 1.0;
		int damage = 1;

		int plus = surfaceView.getComboJobs(plusJob);
		int minus = surfaceView.getComboJobs(minusJob);
		
		if (plus > minus) {
			// The multiplier grows geometrically with the job count difference: two more plus jobs
			// than minus jobs gives 1.4^2 = 1.96, and two more minus jobs gives 0.8^2 = 0.64.
			// Equal counts leave 1.0.
			damageParam3 = Math.pow(1.4, plus - minus);
		} else if (plus < minus) {
			damageParam3 = Math.pow(0.8, minus - plus);
		}
		
		if (playerData[0].damageUp == 1) {
			// hp and hpMax are divided before the subtraction; if both are integer fields the
			// quotient truncates, so the multiplier stays at 1.8 (or 2.6) until hp reaches 0,
			// where it becomes 2.8 (or 3.6).
			damageParam4 = 1.0 - playerData[0].hp / playerData[0].hpMax + 0.8;
		} else if (playerData[0].damageUp == 2) {
			damageParam4 = 1.0 - playerData[0].hp / playerData[0].hpMax + 1.6;
		}
		
		float damageParam6;
		if (playerData[0].position == 0) {
			damageParam6 = 1.6f;
		} else {
			damageParam6 = 0.8f;
		}
		
		damage = (int)(paramDamage * damageParam0 * damageParam1 * damageParam2 * damageParam3 * damageParam4 * damageParam6);
		
		// The enemy sets a floor for each power level, so a small product never yields less than
		// that minimum.
		int damageMin = enemyData[0].getDamageLimit(power);
		if (damage < damageMin) {
			damage = damageMin;
		}

		return damage;
	}
	
	@SuppressLint("NewApi")
	public void getPlayerDamagePosition() {
		int[] position = new int[4];
		for(int i = 0; i < 4; i++) {
			// Each player is given a random lane, 0 or 1. The choices are broadcast as
			// "3=ids=lanes" so that other clients show the same targets.
			int index = (int)(Math.random() * 2);
			position[i] = index;
			ImageView imageView = (ImageView)findViewById(idTargetPlayer[i][index]);
			imageView.setImageResource(R.drawable.pzb_danger);
			imageView.setColorFilter(null);
			imageView.startAnimation(animationTarget[i][index]);
			sendMessageDelayed(21, i, index, 1500);
		}
		
		StringBuilder data = new StringBuilder(64);
		data.append("3=");
		data.append(playerData[0].id);
		data.append(",");
		data.append(playerData[1].id);
		data.append(",");
		data.append(playerData[2].id);
		data.append(",");
		data.append(playerData[3].id);
		data.append("=");
		data.append(position[0]);
		data.append(",");
		data.append(position[1]);
		data.append(",");
		data.append(position[2]);
		data.append(",");
		data.append(position[3]);
		
		enemyData[0].command = data.toString();
		enemyData[0].commandNo++;
	}
	
	public void getPlayerDamagePosition(int type, int position) {
		if ((playerData[type].dead) || (finish)) {
			return;
		}
		
		boolean fend = false;
		// Standing in the other lane than the one attacked always avoids the hit. Otherwise
		// darkness gives a random dodge chance.
		if (playerData[type].position != position) {
			// 攻撃回避
			fend = true;
		} else if (enemyData[0].darkness != 0) {
			int percent = (int)(Math.random() * 101);
			int add = 0;
			if (enemyData[0].darkness == 1) {
				add = 15;
			} else {
				add = 45;
			}
			
			// percent ranges from 0 to 100. With playerFend 5 and heavy darkness, values below 60
			// dodge, about 60 of 101 outcomes.
			if (percent < (playerFend + 10 + add)) {
				fend = true;
			}
		}
		
		if (fend) {
			playerData[type].command = "8";
			playerData[type].commandNo++;
			sendMessage(34, type);
		} else {
			int damage = getPlayerDamage(type, 2);
			showPlayerDamage(type, damage);
		}
	}
	
	public void getPlayerDamageHost(int type, int damageType) {
		if (playerData[type].dead) {
			return;
		}
		
		// Hits from the host always roll the dodge chance, even without darkness, using a base of
		// playerFend + 10.
		int percent = (int)(Math.random() * 101);
		int add = 0;
		
		if (enemyData[0].darkness != 0) {
			if (enemyData[0].darkness == 1) {
				add = 15;
			} else {
				add = 45;
			}
		}
		
		if (percent < (playerFend + 10 + add)) {
			playerData[type].command = "8";
			playerData[type].commandNo++;
			sendMessage(34, type);
		} else {
			int damage = getPlayerDamage(type, damageType);
			showPlayerDamage(type, damage);
		}
	}
	
	public int getPlayerDamage(int type, int damageType) {
		float param0;
		if (playerData[type].position == 0) {
			param0 = 1.2f;
		} else {
			param0 = 0.8f;
		}
		
		float param1 = 1.0f;
		if (playerData[type].shield > 0) {
			if (playerData[type].shield == 1) {
				param1 = 0.65f;
			} else {
				param1 = 0.50f;
			}
			// A shield absorbs part of one hit and then drops a level, so level 2 protects the
			// next two hits.
			setPlayerShield(type, playerData[type].shield - 1);
		}
		
		float param2 = 1.0f;
		if (enemyData[0].damageDown != 0) {
			if (enemyData[0].damageDown == 1) {
				param2 = 0.75f;
			} else {
				param2 = 0.50f;
			}
		}
		
		float param3 = 1.0f;
		switch (damageType) {
		case 0:
			param3 = 1.0f;
			break;
			
		case 1:
			param3 = 0.55f;
			break;
		
		case 2:
			param3 = 0.7f;
			break;

		default:
			break;
		}
		
		float param4 = 0.9f;
		int damage = (int)(getRandParam(enemyData[0].str) * param0 * param1 * param2 * param4 * param3);
		
		// The final damage is clamped to the player's own damageMin..damageMax range.
		if (damage > playerData[type].damageMax) {
			damage = playerData[type].damageMax;
		} else if (damage < playerData[type].damageMin) {
			damage = playerData[type].damageMin;
		}

		return damage;
	}
	
	private void playerDamageEnd() {
		if ((!playerData[0].animating) && (!playerData[1].animating) && (!playerData[2].animating) && (!playerData[3].animating)) {
			setEnemyImage(5);
		}
	}
	
	public void startTimer() {
		Util.log("startTimer()");
		timerHandler.sendEmptyMessage(0);
	}
	
	public void stopTimer() {
		Util.log("stopTimer()");
		timerHandler.removeMessages(0);
	}
	
	public void hostAction() {
		if (!enemyData[0].freezing) {
			// Actions come only every apMax+1 ticks. While frozen, the enemy gains no ap.
			if (enemyData[0].ap != enemyData[0].apMax) {
				enemyData[0].ap++;
			} else {
				enemyAction();
			}
		}
		
		for(int i = 1; i < 4; i++) {
			if (playerData[i].cpu) {
				if (!playerData[i].dead) {
					if (playerData[i].ap != playerData[i].apMax) {
						playerData[i].ap++;
					} else {
						cpuAction(i);
					}
				}
			}
		}
	}
	
	public void loopImage() {
		if ((enemyData[0].animating) || (enemyData[0].freezing)) {
			return;
		}
		
		int type = 5;

		// The idle frame toggles between 5 and 8 every 10 timer ticks.
		if ((timeCounter / 10) % 2 == 0) {
			type = 5;
		} else {
			type = 8;
		}
		
		setEnemyImage(type);
	}
	
	public void checkConnect() {
		long realTime = System.currentTimeMillis();
		for(int i = 1; i < 4; i++) {
			if (playerData[i].cpu) {
				continue;
			}
			
			if (playerData[i].connect == 0) {
				continue;
			}
			
			// Human players who have not been heard from for more than 30 seconds are reported as
			// disconnected. CPU players and players with connect 0 are ignored.
			if ((realTime - playerData[i].time) > 30000) {
				sendMessage(106, i);
			}
		}
	}
	
	public void enemyAction() {
		enemyData[0].ap = 0;
		
		int pattern = (int)(Math.random() * enemyData[0].pattern.length);
		int type = enemyData[0].pattern[pattern];
		switch (type) {
		case 1:
		case 2:
		case 3:
			break;
			
		case 101:
			// Poison is replaced by a normal attack once 28 or more drops are poisoned, and
			// darkness is replaced while it is still active. Unknown pattern values also fall back
			// to a normal attack.
			if (surfaceView.getPoison() >= 28) {
				type = 1;
			}
			break;
			
		case 102:
			if (systemData.darkness) {
				type = 1;
			}
			break;
			
		default:
			type = 1;
			break;
		}
		
		// Type 3 is not broadcast as an enemy command.
		if (type != 3) {
			enemyData[0].command = String.valueOf(type);
			enemyData[0].commandNo++;
		}
		
		sendMessage(38, type);

		switch (type) {
		case 1:
			// 単体攻撃
			enemyAttackSingle();
			break;
			
		case 2:
			// 二回攻撃
			enemyAttackDouble();
			break;
			
		case 3:
			sendMessage(11);
			sendMessageDelayed(7, 1500);
			break;

		case 101:
			// 毒攻撃
			enemyAttackPoison();
			break;
			
		case 102:
			// 暗闇攻撃
			enemyAttackDarkness();
			break;

		default:
			break;
		}
	}
	
	private void setEnemyImage(int type) {
		((ImageView)findViewById(idImageEnemy[0])).setImageBitmap(enemyData[0].bitmaps[type]);
	}
	
    private void enemyAttackSingle() {
		int limit = indexes.size();
		int index0 = (int)(Math.random() * limit);
		
		int target = indexes.get(index0).intValue();

		sendMessageDelayed(5, target, 1, 200);
		sendMessage(19);
		sendMessageDelayed(20, 400);
    }

    private void enemyAttackDouble() {
		int limit = indexes.size();
		int index0 = (int)(Math.random() * limit);
		// Both hits pick a target independently, so the same player can be hit twice.
		int index1 = (int)(Math.random() * limit);
		
		int target0 = indexes.get(index0).intValue();
		int target1 = indexes.get(index1).intValue();

		sendMessage(5, target0, 2);
		sendMessageDelayed(5, target1, 2, 600);
    }

    private void enemyAttackPoison() {
		sound.startSe(R.raw.se25, 1.0f);

		if (!playerData[0].dead) {
		    surfaceView.changeDropsPoison(3);
		    surfaceView.drawCanvas();
		}

		setEnemyImage(2);
	    sendMessageDelayed(9, 400);
    }

    private void enemyAttackDarkness() {
		sound.startSe(R.raw.se25, 1.0f);
			
		if (!playerData[0].dead) {
			darknessPlayer();
			// Darkness is lifted after 10 seconds by message 3.
			sendMessageDelayed(3, 10000);
	    }
		
		setEnemyImage(2);
	    sendMessageDelayed(9, 400);
    }

	private void darknessPlayer() {
		systemData.darkness = true;
		surfaceView.setDarkness(3);
		surfaceView.drawCanvas();
    }
	
	private void darknessPlayerBreak() {
		if (systemData.darkness) {
			systemData.darkness = false;
			surfaceView.setDarkness(0);
			surfaceView.drawCanvas();
		}
	}
}
