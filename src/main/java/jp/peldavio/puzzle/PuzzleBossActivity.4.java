package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {
	private Context context;
	private Class<?> className;
	private boolean finish;

	private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];

	private String[] itemCodes;

	private TranslateAnimation[] translateStartPlayer = new TranslateAnimation[4];
	private TranslateAnimation[] translateStartEnemy = new TranslateAnimation[4];
	private TranslateAnimation[] translateEndPlayer = new TranslateAnimation[4];
	private TranslateAnimation[] translateEndEnemy = new TranslateAnimation[4];

	private AlphaAnimation[] alphaOutDamagePlayer = new AlphaAnimation[4];
	private AlphaAnimation[] alphaOutDamageEnemy = new AlphaAnimation[5];
	private AlphaAnimation[] alphaOutMessagePlayer = new AlphaAnimation[4];
	private AlphaAnimation[][] animationTarget;

	private AnimationSet[] animationQuakePlayer;
	private AnimationSet[] animationQuakeEnemy;
	private AnimationSet[] animationFendPlayer;
	private AnimationDrawable[] animationDrawable;

	private SoundLite sound;

	private PuzzleItem puzzleItem;

	private int[] idLayoutEnemy;
	private int[] idImageEnemy;
	private int[] idLayoutPlayer;
	private int[] idImageShield;
	private int[] idEffectPlayer;
	private int[] idTextMessage;
	private int[] idIndex;
	private int[] itemIds;

	private boolean tablet;

	@SuppressLint("NewApi")
	public void setLayoutParamsPlayer(final int index, int battleHeight, int width, int canvasHeight,
	int startTop, int enemyCanvasWidth) {
		int marginRight = 0;
		int marginLeft = 0;
		int playerImagePlusTop = 0;
		// Each slot sits one canvasHeight lower than the previous one, pulled back up by 27% of
		// canvasHeight per index, so neighbouring slots overlap. With canvasHeight 200, startTop
		// 10 and index 2 the top is 400 + 10 - 108 = 302.
		playerImagePlusTop = index *canvasHeight;
		playerImagePlusTop += startTop -(int) (index * canvasHeight *0.27f);
		// Only positions 0 and 1 set margins; any other value leaves both margins at 0.
		switch (playerData[index].position) {
		case 0: marginRight = (int) (width *0.8f);
			marginLeft = -1 *(int) (width *0.1f);
			break;
		case 1: marginRight = (int) (width *0.1f);
			marginLeft = (int) (width *0.6f);
			break;
		default: break;
		}
		LayoutParams layoutParamsPlayer = new LayoutParams(width, canvasHeight);
		layoutParamsPlayer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsPlayer.setMargins(0, playerImagePlusTop, marginRight, 0);
		findViewById(idLayoutPlayer[index]).setLayoutParams(layoutParamsPlayer);
		int shieldHeight = (int) (canvasHeight *0.7);
		// Keeps the shield at a 66:126 width-to-height ratio. With canvasHeight 200 it is 140 high
		// and (int)(66 * 140 / 126.0) = 73 wide.
		int shieldWidth = (int) (66 *(shieldHeight /126.0));
		int shieldMarginBottom = (int) (canvasHeight *0.05);
		LayoutParams layoutParamsShield = new LayoutParams(shieldWidth, shieldHeight);
		layoutParamsShield.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParamsShield.setMargins(0, 0, 0, shieldMarginBottom);
		findViewById(idImageShield[index]).setLayoutParams(layoutParamsShield);
		float playerTextTop = 0.1f;
		if (tablet) playerTextTop += 0.1f;
		int messageTop = playerImagePlusTop + (int) (canvasHeight *playerTextTop);
		// Moves the message a further 60% of the width left of the player's right margin.
		marginRight += (int) (width *0.6f);
		LayoutParams layoutParamsText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsText.setMargins(0, messageTop, marginRight, 0);
		findViewById(idTextMessage[index]).setLayoutParams(layoutParamsText);
		int playerEffectSize = (int) (width *0.8);
		int playerEffectMarginBottom = (int) (canvasHeight *0.03);
		LayoutParams layoutParamsEffect = new LayoutParams(playerEffectSize, playerEffectSize);
		layoutParamsEffect.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// On tablets the effect stays flush with the bottom edge.
		if (!tablet) layoutParamsEffect.setMargins(0, 0, 0, playerEffectMarginBottom);
		findViewById(idEffectPlayer[index]).setLayoutParams(layoutParamsEffect);
		// The index view shares the effect's size and placement.
		findViewById(idIndex[index]).setLayoutParams(layoutParamsEffect);
		int stateTop = (int) (canvasHeight *0.3f);
		int playerStateWidth = (int) (width *0.22f);
		LayoutParams layoutParamsState = new LayoutParams(playerStateWidth, LayoutParams.WRAP_CONTENT);
		layoutParamsState.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsState.setMargins(0, stateTop, 0, 0);
		String stateId = "linearLayoutStatePlayer" +index;
		findViewById(getId(stateId, "id")).setLayoutParams(layoutParamsState);
		// distance from the player's slot to the enemy's front
		int qX = marginLeft +(int) (enemyCanvasWidth *0.6f);
		// qX and qY are the offsets from this slot to the enemy. qY aims at 70% of canvasHeight
		// above the battle area's vertical centre, measured from this slot's top.
		int qY = (int) ((battleHeight /2.0f) -canvasHeight *0.7f) -playerImagePlusTop;
		translateStartPlayer[index] = new TranslateAnimation(0, -1 *qX, 0, qY);
		translateStartPlayer[index].setDuration(250);
		translateEndPlayer[index] = new TranslateAnimation(-1 *qX, 0, qY, 0);
		// The return move starts 450 ms after it is started, so the player holds at the enemy
		// before sliding back.
		translateEndPlayer[index].setStartOffset(450);
		translateEndPlayer[index].setDuration(250);
		// This listener chains the attack: reaching the enemy starts the return move and shows the
		// enemy's damage.
		translateStartPlayer[index].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {
				// This flag is read by the return listeners to know whether any other player is
				// still mid-attack.
				playerData[index].animating = true;
			}
			public void onAnimationEnd(Animation a) {
				// Cancel the finished outbound move before the return move is started on the same
				// view.
				a.cancel();
				startAnimationEnd(index);
				showEnemyDamage(index);
			}
			public void onAnimationRepeat(Animation a) {}
		});
		translateEndPlayer[index].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {}
			public void onAnimationEnd(Animation a) {
				// The enemy image is switched to 5 only by the last player to return, that is,
				// when no other player is still animating. This player's flag is cleared after the
				// check, and the check skips it anyway.
				switch (index) {
				case 0:
					if (!playerData[1].animating
					&& !playerData[2].animating
					&& !playerData[3].animating) setEnemyImage(5);
					// A dead player is shown dead only after the return move has finished.
					if (playerData[0].dead) showPlayerDead(index);
					playerData[0].animating = false;
					break;
				case 1:
					if (!playerData[0].animating
					&& !playerData[2].animating
					&& !playerData[3].animating) setEnemyImage(5);
					if (playerData[1].dead) showPlayerDead(index);
					playerData[1].animating = false;
					break;
				case 2:
					if (!playerData[0].animating
					&& !playerData[1].animating
					&& !playerData[3].animating) setEnemyImage(5);
					if (playerData[2].dead) showPlayerDead(index);
					playerData[2].animating = false;
					break;
				case 3:
					if (!playerData[0].animating
					&& !playerData[1].animating
					&& !playerData[2].animating) setEnemyImage(5);
					if (playerData[3].dead) showPlayerDead(index);
					playerData[3].animating = false;
					break;
				default:
					break;
				}
			}
			public void onAnimationRepeat(Animation a) {}
		});
	}
	public void startAnimationEnd(int playerNum) {
		// An attack of 0 shows the enemy fending instead of the hit effect. In both cases the
		// player's return move is started.
		if (playerData[playerNum].attack ==0) {
			showEnemyFend();
		} else {
			// Stopping a running one-shot drawable lets start() replay it from the first frame.
			// The effect view is made visible only when it was not already playing.
			if (animationDrawable[0].isRunning()) {
				animationDrawable[0].stop();
			} else {
				findViewById(R.id.imageViewEffectAttack).setVisibility(View.VISIBLE);
			}
			animationDrawable[0].start();
			setEnemyImage(1);
			findViewById(idLayoutEnemy[0]).startAnimation(animationQuakeEnemy[0]);
		}
		findViewById(idLayoutPlayer[playerNum]).startAnimation(translateEndPlayer[playerNum]);
	}
	/**
	 * Builds the frame animation for effect `type` and stores it at animationDrawable[type], so
	 * that array needs more than `type` entries. Types 0 and 1 play once; types 2 to 4 loop.
	 */
	public void setAnimationDrawable(int type) {
		int imageViewId = 0;
		int drawableArrayId = 0;
		int duration = 0;
		boolean oneShot = true;
		switch (type) {
		case 0:
			imageViewId = R.id.imageViewEffectAttack;
			drawableArrayId = R.array.effect_attack1;
			duration = 50;
			break;
		case 1:
			imageViewId = R.id.imageViewEffectDamageAll;
			drawableArrayId = R.array.effect_damage_all;
			duration = 100;
			break;
		case 2:
			imageViewId = R.id.imageViewEffectBg;
			drawableArrayId = R.array.effect_cc_bg;
			duration = 100;
			oneShot = false;
			break;
		case 3:
			imageViewId = R.id.imageViewEffectFront;
			drawableArrayId = R.array.effect_cc_front;
			duration = 100;
			oneShot = false;
			break;
		case 4:
			imageViewId = R.id.imageViewEffectItemBg;
			drawableArrayId = R.array.effect_item_bg;
			duration = 100;
			oneShot = false;
			break;
		default:
			break;
		}
		ScaleType scaleType;
		ImageView imageView = (ImageView) findViewById(imageViewId);
		animationDrawable[type] = new AnimationDrawable();
		animationDrawable[type].setOneShot(oneShot);
		BitmapDrawable frame;
		Options options = new Options();
		// Lets the platform purge the decoded frame bitmaps under memory pressure.
		options.inPurgeable = true;
		TypedArray imageArray = getResources().obtainTypedArray(drawableArrayId);
		int counter = imageArray.length();
		int resourceId;
		for (int i =0; i <counter; i++) {
			// An entry without a resource id falls back to pzb_clear.
			resourceId = imageArray.getResourceId(i, R.drawable.pzb_clear);
			frame = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), resourceId, options));
			animationDrawable[type].addFrame(frame, duration);
		}
		// One-shot effects are stretched to fill the view; looping ones are centre-cropped.
		scaleType = oneShot ? ScaleType.FIT_XY : ScaleType.CENTER_CROP;
		imageView.setImageDrawable(animationDrawable[type]);
		imageView.setScaleType(scaleType);
		// The typed array is released only after every frame has been read from it.
		imageArray.recycle();
	}
	/**
	 * Builds the shake animations for player slot `num` or for the enemy. For a player,
	 * animationTarget[num] must hold at least two entries.
	 */
	public void setAnimationSet(int num, boolean player) {
		TranslateAnimation[] translateAnimation = new TranslateAnimation[10];
		int quake = 40;
		int quakeDuration = 50;
		// Each 50 ms step starts one step after the previous one: offsets are 50, 100, … 350 ms
		// for steps 0 to 6.
		int quakeStartOffset = quakeDuration;
		// shake: alternating horizontal and vertical moves
		translateAnimation[0] = new TranslateAnimation(0, quake, 0, 0);
		translateAnimation[1] = new TranslateAnimation(0, -1 *quake, 0, 0);
		translateAnimation[2] = new TranslateAnimation(0, 0, 0, quake);
		translateAnimation[3] = new TranslateAnimation(0, 0, 0, -1 *quake);
		translateAnimation[4] = new TranslateAnimation(0, quake, 0, 0);
		translateAnimation[5] = new TranslateAnimation(0, -1 *quake, 0, 0);
		translateAnimation[6] = new TranslateAnimation(0, 0, 0, quake);
		translateAnimation[7] = new TranslateAnimation(0, 0, 0, -1 *quake);
		translateAnimation[0].setDuration(quakeDuration);
		translateAnimation[1].setDuration(quakeDuration);
		translateAnimation[2].setDuration(quakeDuration);
		translateAnimation[3].setDuration(quakeDuration);
		translateAnimation[4].setDuration(quakeDuration);
		translateAnimation[5].setDuration(quakeDuration);
		translateAnimation[6].setDuration(quakeDuration);
		translateAnimation[7].setDuration(quakeDuration);
		translateAnimation[0].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[1].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[2].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[3].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[4].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[5].setStartOffset(quakeStartOffset);
		quakeStartOffset += quakeDuration;
		translateAnimation[6].setStartOffset(quakeStartOffset);
		if (player) {
			// true makes the set share one interpolator across all of its steps.
			animationQuakePlayer[num] = new AnimationSet(true);
			animationQuakePlayer[num].addAnimation(translateAnimation[0]);
			animationQuakePlayer[num].addAnimation(translateAnimation[1]);
			animationQuakePlayer[num].addAnimation(translateAnimation[2]);
			animationQuakePlayer[num].addAnimation(translateAnimation[3]);
			animationQuakePlayer[num].addAnimation(translateAnimation[4]);
			animationQuakePlayer[num].addAnimation(translateAnimation[5]);
			animationQuakePlayer[num].addAnimation(translateAnimation[6]);
			animationQuakePlayer[num].addAnimation(translateAnimation[7]);
			animationTarget[num][0] = getAnimationSetTarget();
			animationTarget[num][1] = getAnimationSetTarget();
			// Enemy damage fade slots 0 to 3 follow the player index; slot 4 is filled by the
			// enemy branch, which is why that array has five entries.
			alphaOutDamageEnemy[num] = new AlphaAnimation(1f, 0f);
			alphaOutDamageEnemy[num].setFillAfter(true);
			alphaOutDamageEnemy[num].setDuration(1000);
			alphaOutDamagePlayer[num] = new AlphaAnimation(1f, 0f);
			alphaOutDamagePlayer[num].setFillAfter(true);
			alphaOutDamagePlayer[num].setDuration(2000);
			alphaOutMessagePlayer[num] = new AlphaAnimation(1f, 0f);
			alphaOutMessagePlayer[num].setFillAfter(true);
			alphaOutMessagePlayer[num].setDuration(4000);
			// The fend move is slower and wider: 100 px right over 300 ms, then back starting at
			// 300 ms.
			quake = 100;
			quakeDuration = 300;
			quakeStartOffset = quakeDuration;
			translateAnimation[8] = new TranslateAnimation(0, quake, 0, 0);
			translateAnimation[9] = new TranslateAnimation(0, -1 *quake, 0, 0);
			translateAnimation[8].setDuration(quakeDuration);
			translateAnimation[9].setDuration(quakeDuration);
			translateAnimation[9].setStartOffset(quakeStartOffset);
			animationFendPlayer[num] = new AnimationSet(true);
			animationFendPlayer[num].addAnimation(translateAnimation[8]);
			animationFendPlayer[num].addAnimation(translateAnimation[9]);
		} else {
			animationQuakeEnemy[num] = new AnimationSet(true);
			animationQuakeEnemy[num].addAnimation(translateAnimation[0]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[1]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[2]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[3]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[4]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[5]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[6]);
			animationQuakeEnemy[num].addAnimation(translateAnimation[7]);
			// The enemy shake waits 100 ms before it starts.
			animationQuakeEnemy[num].setStartOffset(100);
			alphaOutDamageEnemy[4] = new AlphaAnimation(1f, 0f);
			alphaOutDamageEnemy[4].setFillAfter(true);
			alphaOutDamageEnemy[4].setDuration(1000);
		}
	}
	public void setLayoutParamsEnemy(int num, int height, int width, int canvasHeight) {
		LayoutParams layoutParamsEnemy = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int enemyMarginLeft = Util.dipToPx(context, 20);
		// Centres the enemy vertically, then raises it by 5% of canvasHeight. With height 1000 and
		// canvasHeight 400 the top is 300 - 20 = 280.
		int enemyMarginTop = (int) ((height -canvasHeight) *0.5 -canvasHeight *0.05);
		layoutParamsEnemy.setMargins(enemyMarginLeft, enemyMarginTop, 0, 0);
		findViewById(idLayoutEnemy[0]).setLayoutParams(layoutParamsEnemy);
		LayoutParams layoutParamsEnemyBg = new LayoutParams(width, canvasHeight);
		findViewById(idImageEnemy[0]).setLayoutParams(layoutParamsEnemyBg);
		// The attack effect is a square of canvasHeight, raised 27% of canvasHeight above the
		// centred position.
		LayoutParams layoutParamsEffectAttack = new LayoutParams(canvasHeight, canvasHeight);
		int marginLeftEffect = Util.dipToPx(context, 60);
		int marginTopEffect = (int) ((height -canvasHeight) *0.5 -canvasHeight *0.27);
		layoutParamsEffectAttack.setMargins(marginLeftEffect, marginTopEffect, 0, 0);
		findViewById(R.id.imageViewEffectAttack).setLayoutParams(layoutParamsEffectAttack);
		// The enemy slides right by its own width, and fillAfter holds it there until
		// translateEndEnemy brings it back.
		translateStartEnemy[num] = new TranslateAnimation(0, width, 0, 0);
		translateStartEnemy[num].setFillAfter(true);
		translateStartEnemy[num].setDuration(300);
		translateStartEnemy[num].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {
				// The enemy's animating flag is set when it leaves and cleared only when the
				// return move ends.
				enemyData[0].animating = true;
			}
			public void onAnimationEnd(Animation a) {}
			public void onAnimationRepeat(Animation a) {}
		});
		translateEndEnemy[num] = new TranslateAnimation(width, 0, 0, 0);
		translateEndEnemy[num].setFillAfter(true);
		translateEndEnemy[num].setDuration(300);
		translateEndEnemy[num].setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {}
			public void onAnimationEnd(Animation a) {
				enemyData[0].animating = false;
			}
			public void onAnimationRepeat(Animation a) {}
		});
	}
	public void setItemDeck(String itemDeck) {
		// The limit -1 keeps trailing empty entries, which the loop below then skips.
		String[] listItemCode = itemDeck.split("-", -1);
		String itemCode;
		int itemId;
		int counter =0;
		// empty entries are skipped; at most five items are taken
		for (int i =0; i <listItemCode.length; i++) {
			itemCode = listItemCode[i];
			if (itemCode ==null || itemCode.equals("")) continue;
			// "0" maps to id 0 without a lookup; any other code goes through puzzleItem.
			itemId = itemCode.equals("0") ? 0 : puzzleItem.itemCodeToId(itemCode);
			itemIds[counter] = itemId;
			itemCodes[counter] = itemCode;
			counter++;
			// Stops after the fifth stored item, so itemIds and itemCodes need at least five
			// entries.
			if (counter >4) break;
		}
	}
	public void finishActivity(View view) {
		// The sound is started before the next screen is launched and this one finishes.
		sound.startSe(R.raw.se11, 0.3f);
		Intent intentSet = new Intent(context, className);
		intentSet.setAction("noAction");
		startActivity(intentSet);
		finish();
	}
}
