package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {

	private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];
	private PuzzleBossSystemData systemData = new PuzzleBossSystemData();

	private CustomProgressView progressViewCombo;
	private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
	private CustomProgressView[] progressViewEnemy = new CustomProgressView[1];

	private AlphaAnimation alphaFlash; // ダメージ時のアニメーション
	private ArrayList<Integer> indexes; // 人数カウンタ
	private int target; // 現在ターゲット

	private boolean finish;
	private boolean combination; // 合体フラグ
	private boolean host; // ホストかどうか

	private Resources resources;
	private PuzzleSurfaceView surfaceView;
	private int comboBreak;
	private int comboBreakMax;
	private int[] idHp;
	private int[][] idTargetPlayer;
	private int enemyFend;

	public void checkEnemyPinch() {
		// The pinch state begins below 30% of max HP, truncated. For example, hpMax 1000 gives a
		// pinch at hp 299 or less.
		boolean nextPinch = enemyData[0].hp < (int) (enemyData[0].hpMax * 0.3F) ? true : false;
		// The bar is recolored only when the pinch state flips, which avoids resetting the
		// drawable on every hit.
		if (enemyData[0].pinch != nextPinch) {
			enemyData[0].pinch = nextPinch;
			progressViewEnemy[0].setColor(R.drawable.custom_progress1); // HPゲージ
		}
	}

	public void showAnimationEffect(int idImageView, int idAnimation) {
		ImageView imageView = (ImageView) findViewById(idImageView);
		imageView.setVisibility(ImageView.VISIBLE);
		imageView.setBackgroundResource(idAnimation);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		if (animationDrawable != null) {
			// Stopping first makes start() replay the effect from its first frame.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			animationDrawable.start();
		}
	}

	public void hiddenAnimationEffect(int idImageView) {
		ImageView imageView = (ImageView) findViewById(idImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		imageView.setVisibility(ImageView.INVISIBLE);
	}

    // アニメーションのエフェクト
	private AnimationDrawable[] animationDrawable;

	public void showAnimationDamageAll() {
		resetTarget();
		if (!finish) {
			// Restarting a running animation requires stop() first, because start() on a running
			// AnimationDrawable does not rewind it.
			if (animationDrawable[1].isRunning()) {
				animationDrawable[1].stop();
			} else {
				findViewById(R.id.imageViewEffectDamageAll).setVisibility(ImageView.VISIBLE);
			}
			animationDrawable[1].start();
		}
	}

	public void showAnimationComboChain(String _message) {
		findViewById(R.id.imageViewEffectBg).setVisibility(ImageView.VISIBLE);
		findViewById(R.id.imageViewEffectFront).setVisibility(ImageView.VISIBLE);
		animationDrawable[2].start();
		animationDrawable[3].start();
		sendMessageDelayed(28, 2000);
		sendMessage(35, _message);
		sound.startSe(R.raw.se109, 1f);
	}

	public void hiddenAnimationComboChain() {
		// Frames 2 and 3 are started together, so checking 2 alone decides whether both are
		// hidden.
		if (animationDrawable[2].isRunning()) {
			animationDrawable[2].stop();
			animationDrawable[3].stop();
			findViewById(R.id.imageViewEffectBg).setVisibility(ImageView.INVISIBLE);
			findViewById(R.id.imageViewEffectFront).setVisibility(ImageView.INVISIBLE);
		}
	}

	public void hiddenAnimationComboBreak() {
		if (animationDrawable[2].isRunning()) {
			animationDrawable[2].stop();
			findViewById(R.id.imageViewEffectBg).setVisibility(ImageView.INVISIBLE);
		}
	}

	public void showAnimationItem() {
		findViewById(R.id.imageViewEffectItemBg).setVisibility(ImageView.VISIBLE);
		animationDrawable[4].start();
		sendMessageDelayed(40, 1200);
	}

	public void hiddenAnimationItem() {
		if (animationDrawable[4].isRunning()) {
			animationDrawable[4].stop();
			findViewById(R.id.imageViewEffectItemBg).setVisibility(ImageView.INVISIBLE);
		}
	}

	private int[] idImagePlayer;

	public void showPlayerDead(int _index) {
		int duration = 100;
		RotateAnimation animationRotate = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.6f,
				Animation.RELATIVE_TO_SELF, 0.7f);
		animationRotate.setFillAfter(true); // アニメーション終了後もレイアウトを維持
		animationRotate.setDuration(duration);

		ImageView imageView = (ImageView) findViewById(idImagePlayer[_index]);
		imageView.startAnimation(animationRotate);
	}

	public void resetPlayerDead(int _index) {
		int duration = 100;

		RotateAnimation animationRotate = new RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.6f,
				Animation.RELATIVE_TO_SELF, 0.7f);
		animationRotate.setFillAfter(true);
		animationRotate.setDuration(duration);

		ImageView imageView = (ImageView) findViewById(idImagePlayer[_index]);
		imageView.startAnimation(animationRotate);

		playerData[_index].dead = false;

		// Re-adds the index without checking for duplicates, so callers must only revive a player
		// that was removed from indexes.
		indexes.add(Integer.valueOf(_index));

		// Index 0 is the local player. Reviving it unlocks the board and refills the drops so play
		// can resume.
		if (_index == 0) {
			surfaceView.setLock(false);
			surfaceView.setFinish(false);
			surfaceView.initDrops(); // ドロップを降らす
			surfaceView.drawCanvas();
			hiddenAdvice();
		}

		// Mirrors the check in showPlayerDamage: two or more living players switch combination
		// mode back on. Only the host broadcasts it.
		if (indexes.size() >= 2) {
			combination = true;
			if (host) {
				sendMessage(14);
			}
		}
	}

	// レイズ
	private boolean advice;
	private int[] itemIds;

	public void showAdvice() {
		advice = true;

		int resurrection = getResurrection();
		switch (resurrection) {
		case 1:
		case 2:
			int res = resurrection == 1 ? R.drawable.item0_2w : R.drawable.item0_2s;
			ImageView imageView = (ImageView) findViewById(R.id.imageViewAdvice1);
			imageView.setImageResource(res);
			imageView.setVisibility(ImageView.VISIBLE);
			findViewById(R.id.imageViewAdvice2_1).setVisibility(ImageView.GONE);
			findViewById(R.id.imageViewAdvice2_2).setVisibility(ImageView.GONE);
			findViewById(R.id.linearLayoutAdviceButton).setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.textViewAdvice2).setVisibility(TextView.VISIBLE);
			break;
		case 3:
			findViewById(R.id.imageViewAdvice1).setVisibility(ImageView.GONE);
			findViewById(R.id.imageViewAdvice2_1).setVisibility(ImageView.VISIBLE);
			findViewById(R.id.imageViewAdvice2_2).setVisibility(ImageView.VISIBLE);
			findViewById(R.id.linearLayoutAdviceButton).setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.textViewAdvice2).setVisibility(TextView.VISIBLE);
			break;
		default:
			findViewById(R.id.linearLayoutAdviceButton).setVisibility(LinearLayout.GONE);
			findViewById(R.id.textViewAdvice2).setVisibility(TextView.GONE);
			break;
		}
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(700);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				findViewById(R.id.linearLayoutAdvice).setVisibility(LinearLayout.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		findViewById(R.id.linearLayoutAdvice).startAnimation(animation);

		changeAdvice(1);
	}

	public void hiddenAdvice() {
		if (advice) {
			advice = false;

			AlphaAnimation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(700);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					findViewById(R.id.linearLayoutAdvice).setVisibility(LinearLayout.GONE);
				}
			});
			findViewById(R.id.linearLayoutAdvice).startAnimation(animation);
		}
	}

	public void changeAdvice(int _advice) {
		if (advice) {
			TextView textView = (TextView) findViewById(R.id.textViewAdvice1);
			int resId = getId("battle_advice" + _advice, "string");
			textView.setText(resources.getString(resId));

			int advice = _advice;
			// Picks a random advice number from 1 to 5 that differs from the current one. The
			// repeating delayed message therefore always shows new text every 4 seconds while
			// advice is visible.
			while (advice == _advice) {
				advice = (int) ((Math.random() * 5) + 1);
			}
			sendMessageDelayed(2, advice, 4000);
		}
	}

	public void onClickUseResurrection(View _v) {
		hiddenAdvice();
		int index = 0;
		switch (_v.getId()) {
		case R.id.imageViewAdvice1:
			int resurrection = getResurrection();
			// A total of 1 means only item 5 is held and 2 means only item 6, so the single button
			// maps back to that item id.
			int itemId = resurrection == 1 ? 5 : 6;
			index = getButtonIndex(itemId);
			break;
		case R.id.imageViewAdvice2_1:
			index = getButtonIndex(5);
			break;
		case R.id.imageViewAdvice2_2:
			index = getButtonIndex(6);
			break;
		}
		sendMessage(300, index);
	}

	public int getResurrection() {
		int resurrection = 0;
		// Assumes itemIds holds at least 5 slots. Item 5 counts 1 and item 6 counts 2, so the sum
		// encodes which revive items are held. For example, one of each gives 3, which shows both
		// buttons in showAdvice.
		for (int i = 0; i < 5; i++) {
			if (itemIds[i] == 5) {
				resurrection++;
			} else if (itemIds[i] == 6) {
				resurrection += 2;
			}
		}
		return resurrection;
	}

	/**
	 * Returns the first slot holding itemId. If none is found it falls back to slot 0, the same
	 * value as a match in slot 0.
	 */
	public int getButtonIndex(int itemId) {
		int index = 0;
		for (int i = 0; i < 5; i++) {
			if (itemIds[i] == itemId) {
				index = i;
				break;
			}
		}
		return index;
	}

	public void setProgressViewColor(int _index) {
		boolean nextPinch = playerData[_index].hp < (int) (playerData[_index].hpMax * 0.3F) ? true
				: false;
		if (playerData[_index].pinch != nextPinch) {
			playerData[_index].pinch = nextPinch;
			int resId = nextPinch ? R.drawable.custom_progress1 : R.drawable.custom_progress6;
			progressViewPlayer[_index].setColor(resId); // HPゲージ
		}
	}

	private SoundLite sound;
	private int[] idLayoutPlayer;
	private AlphaAnimation[] alphaOutDamagePlayer = new AlphaAnimation[4];
	private AnimationSet[] animationQuakePlayer;
	private LinearLayout linearLayoutEffect;

	public void showPlayerDamage(int _index, int _damage) { // ダメージを与える
		if (!playerData[_index].dead) {

			// A player in the waiting state skips the shake so the two animations do not overlap.
			if (!playerData[_index].animating) { // 待ち状態になっていなければ振動を始める
				findViewById(idLayoutPlayer[_index]).startAnimation(animationQuakePlayer[_index]);
			}

			sound.startSe(R.raw.pzb_player_damage, 1f);

			// 設定
			setEnemyImage(2); // エネミーの画像変更
			sendMessageDelayed(9, 400);

			// Clamps at zero instead of going negative, so a hit larger than the remaining HP
			// always leaves hp exactly 0, which the death check below depends on.
			playerData[_index].hp = _damage > playerData[_index].hp ? 0 : playerData[_index].hp - _damage;
			if (playerData[_index].hp == 0) {
				int resurrection = 0;
				// Only the host rolls the automatic revive. Clients learn the result through
				// command "7=<0|1>", so the outcome is decided in one place.
				if (host && playerData[_index].reraise > 0) { // ホストで自動蘇生呪文持ちの場合
					resurrection = 1;
					float rate = 1.0f;
					if (playerData[_index].reraise == 1) { // 1/2の確率で成功
						// With reraise level 1, Math.random()*2 truncates to 0 or 1 with roughly
						// equal odds. Any other positive level always revives, and the heal rate
						// is then 1.0 instead of 0.5.
						resurrection = (int) (Math.random() * 2);
						rate = 0.5f;
					}

					if (resurrection == 0) {
						reraiseFailure(_index);
					} else {
						reraiseSuccess(_index);
						playerHealItem(_index, rate);
					}
					playerData[_index].command = "7=" + resurrection;
					playerData[_index].commandNo++;

					// On a successful revive the player never reaches the death handling below.
					// That skips the damage flash and the HP text update in this call too.
					if (resurrection == 1) {
						return;
					}
				}

				removeIndex(_index);

				playerData[_index].dead = true;
				playerData[_index].combo = 0;
				playerData[_index].comboChain = 0;

				if (!playerData[_index].animating) {
					sendMessageDelayed(13, _index, 450);
				}

				if (playerData[_index].shield > 0) {
					setPlayerShield(_index, 0);
				}

				// Reads as (not self and is the target) or (is self and targeting someone else).
				// In both cases the highlighted target marker is cleared with a white SRC_IN
				// filter and targeting falls back to the local player.
				if (_index != 0 && _index == target || _index == 0 && _index != target) {
					int currentPosition = playerData[target].position;
					ImageView imageView = (ImageView) findViewById(idTargetPlayer[target][currentPosition]);
					imageView.setColorFilter(0xFFFFFF, PorterDuff.Mode.SRC_IN);
					target = 0;
				}

				if (combination) {
					// 合体状態を解除させる
					if (indexes.size() == 1) { // プレイヤーが１人だけになった場合
						combination = false;
					}

					resetComboChain();
					TextView textView = (TextView) findViewById(R.id.textViewChain);
					textView.setText("");
				}

				if (_index == 0) { // 自分の場合
					// 攻撃可能フラグを落とす
					darknessPlayerBreak();
					surfaceView.setLock(true);
					surfaceView.setFinish(true);
					surfaceView.drawCanvas();
					showItemView(false);
				}

				// Only when all four players are dead is the wipe-out message sent. Otherwise a
				// local death offers the revive advice.
				if (playerData[0].dead && playerData[1].dead && playerData[2].dead && playerData[3].dead) { // 全滅
					sendMessageDelayed(105, 600);
				} else {
					if (_index == 0) { // 自分が死んだ場合
						showAdvice();
					}
				}
			}

			linearLayoutEffect.setBackgroundColor(0x99FF3333);
			linearLayoutEffect.startAnimation(alphaFlash);

			changePlayerHp(_index, _damage, 0);
		}
	}

	public void removeIndex(int _index) {
		int length = indexes.size();
		for (int i = 0; i < length; i++) {
			int index = indexes.get(i).intValue();
			if (_index == index) {
				// Removes by position and then breaks, so only the first matching entry is dropped
				// and the loop never reads past the shortened list.
				indexes.remove(i);
				break;
			}
		}
	}

	public void showPlayerHeal(int _index, int _heal) {
		// Dead players cannot be healed. HP is capped at hpMax.
		if (!playerData[_index].dead) {
			playerData[_index].hp = playerData[_index].hp + _heal > playerData[_index].hpMax ? playerData[_index].hpMax
					: playerData[_index].hp + _heal;
			changePlayerHp(_index, 0, _heal);
		}
	}

	private AlphaAnimation alphaOut2;

	public void changePlayerHp(int _index, int _damage, int _heal) {
		String message;
		int color;
		if (_damage > 0) { // ダメージを受けた
			message = "-" + _damage;
			color = 0xFFFF3333;
		} else { // 回復した
			message = "+" + _heal;
			color = 0xFFFF00FF;
		}
		progressViewPlayer[_index].setProgress(playerData[_index].hp); // HPゲージ
		setProgressViewColor(_index);
		((TextView) findViewById(idHp[_index])).setText(String.valueOf(playerData[_index].hp)); // HP値

		int resId = getId("textViewDamagePlayer" + _index, "id");
		TextView textView = (TextView) findViewById(resId);
		textView.setTextColor(color);
		textView.setTextSize(15);
		textView.setText(message);
		textView.startAnimation(alphaOutDamagePlayer[_index]);
	}

	public void reraiseSuccess(int _index) {
		sound.startSe(R.raw.se54, 1f);
		String message = resources.getString(R.string.battle_reraise_success);
		showBattleMessage(_index, message);
		if (playerData[_index].dead) {
			resetPlayerDead(_index);
		}
		playerData[_index].reraise = 0;
		setUseItemVisible(_index, 5, false);
	}

	public void reraiseFailure(int _index) {
		sound.startSe(R.raw.se22, 1f);
		String message = resources.getString(R.string.battle_reraise_failure);
		showBattleMessage(_index, message);
		playerData[_index].reraise = 0;
		setUseItemVisible(_index, 5, false);

		// Avoids re-showing the advice when it is already visible after a failed revive.
		if (_index == 0 && !advice) {
			showAdvice();
		}
	}

	public void showPlayerError(int _index) {
		int resId = getId("textViewDamagePlayer" + _index, "id");
		TextView textView = (TextView) findViewById(resId);
		textView.setTextColor(0xFFFFFF00);
		textView.setTextSize(13);
		textView.setText(resources.getString(R.string.connect_error_title));
	}

	public void showPlayerFend(int _index, int _resId) {
		sound.startSe(R.raw.se87, 1f);

		int resId = getId("textViewDamagePlayer" + _index, "id");
		TextView textView = (TextView) findViewById(resId);
		textView.setTextColor(0xFFFFFF00);
		textView.setTextSize(13);
		textView.setText(resources.getString(_resId));
		textView.startAnimation(alphaOutDamagePlayer[_index]);
	}

	public void showEnemyFend() {
		sound.startSe(R.raw.se87, 1f);

		TextView textView = (TextView) findViewById(R.id.textViewFendEnemy0);
		textView.setText(resources.getString(R.string.enemy_fend2));
		textView.startAnimation(alphaOut2);
	}

	public void showItemMessage(int _index, int _id) {
		int resId = getId("battle_item_name" + _id, "string");
		String message = resources.getString(resId);
		showBattleMessage(_index, message);
	}

	@Override
	public void resetCombo() {
		playerData[0].combo = 0;
		playerData[0].count = 0;
		playerData[0].comboJob = 0;
		playerData[0].attack = 0;
	}

	@Override
	public void deleteDrops(int _effect, int _combo, int _count) {
		switch (_effect) {
		case 0: // 攻撃
			playerData[0].combo = _combo;
			playerData[0].count = _count;
			playerData[0].comboJob = surfaceView.getComboJob();
			setPlayerAttack(0);
			break;

		case 1: // 回復
			int heal = getPlayerHeal(target, _count);
			if (host) {
				// Like damage, healing and shields are applied locally only on the host. Everyone
				// else learns of them from the command string.
				showPlayerHeal(target, heal);
			}
			sound.startSe(R.raw.se54, 1f);
			playerData[0].command = "2=" + heal + "=" + playerData[target].id;
			playerData[0].commandNo++;
			break;

		case 2: // シールド
			if (host) {
				setPlayerShield(target, playerData[target].shield + _combo);
			}
			sound.startSe(R.raw.se23, 1f);
			playerData[0].command = "3=" + _combo + "=" + playerData[target].id;
			playerData[0].commandNo++;
			break;

		case 3: // 毒
			int damage = getPlayerPoison(0, _count);
			if (host) {
				showPlayerDamage(0, damage);
			}
			playerData[0].command = "9=" + damage;
			playerData[0].commandNo++;
			break;

		default:
			return;
		}

		// Heal and shield count as support only when aimed at another player, not at the local
		// player.
		if (_effect == 1 || _effect == 2) {
			if (target != 0) {
				playerData[0].support++;
			}
		}
	}

	private int getPlayerHeal(int _index, int _count) {
		// Heals 6% of the target's max HP per drop, truncated. For example, hpMax 1000 with 3
		// drops heals 180.
		return (int) (playerData[_index].hpMax * 0.06 * _count);
	}

	private int getPlayerPoison(int _index, int _count) {
		// Poison deals 5% of the player's own max HP per drop. For example, hpMax 1000 with 4
		// drops deals 200.
		return (int) (playerData[_index].hpMax * 0.05 * _count);
	}

	// プレイヤーの攻撃
	private void setPlayerAttack(int _index) {
		// rand ranges over 0 to 100. A combo of 4 or less with no combo or damage bonus misses
		// with chance (enemyFend+5)/101. For example, enemyFend 10 gives a miss on 15 of 101
		// values.
		int rand = (int) (Math.random() * 101);
		if (playerData[_index].combo <= 4 && playerData[_index].comboPlus == 0 && playerData[_index].damageUp == 0
				&& rand < enemyFend + 5) {
			playerData[_index].attack = 0;
		} else {
			playerData[_index].attack = getEnemyDamage(playerData[_index].combo, playerData[_index].count);
			playerData[_index].totalDamage += playerData[_index].attack;
		}

		// まず送信する
		playerData[_index].command = getAttackCommand(_index);
		playerData[_index].commandNo++;

		sendMessage(6, _index);

		// ホストのみダメージを反映する
		if (host && playerData[_index].attack != 0) {
			enemyDamage(_index);
			setComboChain(_index);
		}
	}

	private void setComboBreak(int _index) { // コンボブレイクゲージを上げる
		// No gain once the gauge is full. A combo of 1 adds nothing, and the per-combo increase
		// grows steeply, with 10 or more giving 4435.
		if (comboBreak != comboBreakMax) { // まだ上がる余地があれば

		int increase;
		switch (playerData[_index].combo) {
		case 1:
			return;
		case 2:
			increase = 100;
			break;
		case 3:
			increase = 210;
			break;
		case 4:
			increase = 342;
			break;
		case 5:
			increase = 514;
			break;
		case 6:
			increase = 754;
			break;
		case 7:
			increase = 1114;
			break;
		case 8:
			increase = 1691;
			break;
		case 9:
			increase = 2671;
			break;
		default:
			increase = 4435;
			break;
		}

		comboBreak += increase;

		// Overshoot is clamped to the maximum, and a full gauge triggers the combo-break message
		// after 500 ms. Later calls then stop adding.
		if (comboBreak >= comboBreakMax) {
			comboBreak = comboBreakMax;
			sendMessageDelayed(33, 500);
		}

		systemData.command = "5=" + comboBreak;
		systemData.commandNo++;

		progressViewCombo.setProgressVertical(comboBreak);
	}
	}

	private void showComboBreak() {
		// The break effect is rolled once here and sent as "6=<type>", so every side shows the
		// same effect through showComboBreak(int).
		int type = (int) (Math.random() * 3);

		systemData.command = "6=" + type;
		systemData.commandNo++;

		showComboBreak(type);
	}

	private void showComboBreak(int _type) {
		int resId1 = 0;
		int resId2 = 0;

		switch (_type) {
		case 0:
			enemyData[0].freezing = true;
			resId1 = R.string.combo_break0;
			resId2 = R.drawable.icon_freeze;
			break;

		case 1:
			// str and def are cut to a quarter by compound assignment, which truncates if the
			// fields are integers. Repeated breaks compound, for example 100, then 25, then 6.
			enemyData[0].str *= 0.25;
			resId1 = R.string.combo_break1;
			resId2 = R.drawable.icon_str_down;
			break;

		case 2:
			enemyData[0].def *= 0.25;
			resId1 = R.string.combo_break2;
			resId2 = R.drawable.icon_def_down;
			break;
		}

		ImageView imageView = (ImageView)findViewById(R.id.imageViewStateEnemy0_3);
		imageView.setImageResource(resId2);
		imageView.setVisibility(ImageView.VISIBLE);
		// The state icon is scheduled to be cleared after 10 seconds.
		sendMessageDelayed(32, 10000);

		showAnimationComboChain(resources.getString(resId1));

		// The gauge restarts at zero after each break.
		comboBreak = 0;
		progressViewCombo.setProgressVertical(comboBreak);
	}
}
