/*
 * Computes integer damage for the two sides of a fight. getPlayerDamage gives damage dealt to a
 * player, clamped to a band set by that player's max HP. getEnemyDamage gives damage a player
 * deals to the boss, with status boosts, a floor and a chain multiplier. Both use a random factor
 * from 0.80 to just under 1.21.
 */
package jp.peldavio.tacticsboss;

public class TacticsBossDamage {
	public static int getPlayerDamage(TacticsBossPlayer enemy, TacticsBossPlayer player, int type, int gameSetting, float jinParam) {
		float rand = (float)((Math.random() * 41 + 80) * 0.01);
		float setting = (float) (gameSetting * 2.0 * 0.01 + 4.0);
		float param = (float) ((enemy.getAttack() + enemy.getDex() - player.getDeffence() * jinParam) / setting);
		float shield = 1.0f;
		float extra = 1.0f;
		switch (type) {
			case 0:
				extra = 1.4f;
				break;
			case 1:
				extra = 1.2f;
				break;
			case 2:
				extra = 2.2f;
				break;
			case 3:
				extra = 2.4f;
				break;
			case 4:
				extra = 2.6f;
				break;
			case 5:
				extra = 3.0f;
				break;
			case 6:
				extra = 1.6f;
				break;
		}
		int damage = (int) (param * rand * extra * shield);
		// Example: gameSetting 10 gives setting 4.2. Attack 50, dex 20, defence 30 and jinParam 1
		// give param of about 9.52. Type 0 at rand 1.0 gives 13. With HPMax 200 the band is 20 to
		// 30, so the result is 20.
		int damageMax = (int)(player.getHPMax() / 100.0 * (gameSetting + 5));
		int damageMin = (int) (player.getHPMax() / 100.0 * 10);
		if (damage > damageMax) {
			damage = damageMax;
		} else if (damage < damageMin) {
			damage = damageMin;
		}
		return damage;
	}

	public static int getEnemyDamage(TacticsBossPlayer enemy, TacticsBossPlayer player, int type, int gameSetting, float jinParam, int chain) {
		int kyuso = 0;
		// Status 212 always wins over 211 in either order, because 211 only sets 1 while nothing
		// is set yet.
		for(TacticsBossPlayerStatus status : player.getPlayerStatusList()) {
			switch(status.Status) {
				case 211:
					if(kyuso == 0) kyuso = 1;
					break;
				case 212:
					kyuso = 2;
					break;
			}
		}
		int damage = 0;
		float rand = (float)((Math.random() * 41 + 80) * 0.01);
		// Example: boss HPMax 1000 with gameSetting 20 gives 1000 × 70 × 0.0001 = 7.
		float setting = (float)(enemy.getHPMax() * (100.0 - gameSetting * 1.5) * 0.0001);
		switch (type) {
			case 0:
			case 1: {
				float param = (float) ((player.getAttack() * jinParam + player.getDex()) * 2.0 - enemy.getDeffence());
				damage = (int) (param * rand * (type == 0 ? 1.0f : 3.0f));
				break;
			}
			case 2:
				damage = (int) (setting * rand);
				break;
		}
		if(kyuso != 0) {
			double damageUp = 1.0;
			if(kyuso == 1) {
				damageUp = 1.0 - player.getHP() / player.getHPMax() + 0.8;
			} else if(kyuso == 2) {
				damageUp = 1.0 - player.getHP() / player.getHPMax() + 1.6;
			}
			// The compound assignment truncates back to int. The multiplier is 1.8 (status 211) or
			// 2.6 (status 212), minus the HP-over-HPMax term.
			damage *= damageUp;
		}
		int damageMin = (int) (setting * 0.4);
		if (damage < damageMin) {
			damage = damageMin;
		}
		// The chain multiplier comes after the floor, so chain 2 triples even a floored value.
		if (chain > 0) {
			damage *= (chain + 1);
		}
		return damage;
	}
}
