/*
 * Runs one turn-based battle screen. onCreate fetches the battle JSON, copies it into fields
 * through parseJson, and fills the player's stat panel. The attack, escape and skip handlers each
 * set commandLock, so further input is ignored until the enemy's turn in delayDamageEffectFinish
 * clears it. timeHandler re-posts itself every 500 ms and blinks either the command marker or the
 * NEXT label, depending on commandLock. Outcomes are staged in result and advanced by nextCommand,
 * which finally hands battleResult, exp, gold and the other values to the next activity as Intent
 * extras. In game 4 an encoded summary is also sent to a server on a background thread.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BattleActivity extends Activity {
	/**
	 * UI Component
	 */
	TextView textViewBattleSkipMark = null;
	TextView textViewBattleCommandMark = null;
	TextView textViewBattleCommandAttack = null;
	TextView textViewBattleInfo = null;
	TextView textViewBattleNext = null;
	TextView textViewBattleName = null;
	TextView textViewBattleJob = null;
	TextView textViewBattleLevel = null;
	TextView textViewBattleAtk = null;
	TextView textViewBattleGuard = null;
	TextView textViewBattleSpeed = null;
	ImageView imageViewBattleBg = null;
	ImageView imageViewBattleChar = null;
	LinearLayout linearLayoutBattleNext = null;
	RelativeLayout relativeLayoutBattleEffect = null;
	
	/**
	 * Other
	 */
	
	String mark = "►";
	/**
	 * Marker blinked beside the command list; escapeCommand prefixes two newlines so the blinking
	 * marker sits two text lines lower.
	 */
	String commandMark = mark;
	String imagePath = "http://rpg.example/member/newflash/rpg3/images/";
	
	Context context;
	Resources resources;
	SoundLite sound;
	int configLang;
	String lang;
	Class<?> className;
	
	/**
	 *	 Intent / JSON params
	 */
	
	int boss = 0;	// 0: Normal 1: Boss
	int mimic = 0; // 0: 敵 1:ミミック
	int flash = 0;
	int escape = 0; // 0: Normal 1: Escape
	int game = 2; // 2: Field 3: Dungeon
	/**
	 * Turn on which the battle resolves; the default of 3 stands only if the JSON is not parsed.
	 */
	int numturn = 3;	
	/**
	 * Only the exact value 100 lets the final attack or a skip end in victory; any other value
	 * leads to defeat.
	 */
	int battle_win = 0;
	/**
	 * Any nonzero value lets an escape succeed, but only when it is attempted on the final turn.
	 */
	int escape_win = 0;
	int level = 1;
	int atk = 1;
	int guard = 1;
	int pspeed = 1;
	int timelose = 0;
	int exp = 0;
	int gold = 0;
	/**
	 * When 1, the attack on the final turn takes the critical path, which always wins.
	 */
	int crion = 0;
	/**
	 * The damage ranges follow: power* is the player's normal hit, epower* the enemy's hit,
	 * pcpower* the player's critical hit.
	 */
	int powermax = 0;
	int powermin = 0;
	int epowermax = 0;
	int epowermin = 0;
	int pcpowermax = 0;
	int pcpowermin = 0;
	String occupation = "";
	String name_player = "";
	String textatk = "";
	String skillattack = "";
	String enemy_name = "";
	String enemy_img = "";
	String battle_bg = "";
	String enemy_message = "";
	
	/**
	 * Common
	 */
	
	int turn = 0;	
	/**
	 * result drives nextCommand's state machine; battleResult is the outcome actually reported
	 * onward.
	 */
	int result = 0;	// Battle End Flag 0: 継続 1: 戦闘勝利 2: 戦闘敗北 4: 戦闘終了
	int battleResult = 0; // 0: なし 1:勝利 2: 敗北 3:逃げる

	/**
	 * 1 blocks the command handlers and switches timeHandler from blinking the marker to animating
	 * NEXT.
	 */
	int commandLock = 0;
	int enemyId = 0;
	int occupation_no = 0;
	int gameId = 0;
	
	/**
	 * Game 4 usage
	 */
	String sessionId = "";
	String customerId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context is used for SoundLite and for the Intent built when the screen
		// ends.
		context = this.getApplicationContext();
		resources = getResources();
		
		Intent intent = getIntent();
		boss = intent.getIntExtra("boss", 0);
		flash = intent.getIntExtra("flash", 0);
		mimic = intent.getIntExtra("mimic", 0);
		
		game = intent.getIntExtra("game", 2);
		
		if(game == 4) {
			sessionId = intent.getStringExtra("sessionId");
			customerId = intent.getStringExtra("customerId");
			Util.sendAnalyticsClass(this.getApplication(), this.getLocalClassName());
		}
		
		configLang = intent.getIntExtra("configLang", 0);
		// The lang returned here is also sent as the lang query parameter in sendGameResultData.
		lang = Util.setLocale(context, configLang);		
		
		setContentView(R.layout.battle);
		
		// The request runs on the UI thread. There are up to five attempts with 500 ms sleeps
		// between them. If all fail, content stays null, parseJson returns at once, and every
		// field keeps its declared default.
		String battleJsonUrl = intent.getStringExtra("battleJsonUrl");
		String content = Util.sendRequest(battleJsonUrl);
		if(content == null){
			for(int i=0;i<4;i++) {
				try { Thread.sleep(500); } catch (InterruptedException e) { }
				content = Util.sendRequest(battleJsonUrl);
				if(content != null){
					break;
				}
			}
		}
		this.parseJson(content);
		
		imageViewBattleBg = (ImageView)findViewById(R.id.imageViewBattleBg);
		imageViewBattleChar = (ImageView)findViewById(R.id.imageViewBattleChar);
		
		textViewBattleSkipMark = (TextView)findViewById(R.id.textViewBattleSkipMark);
		textViewBattleCommandMark = (TextView)findViewById(R.id.textViewBattleCommandMark);
		textViewBattleCommandAttack = (TextView)findViewById(R.id.textViewBattleCommandAttack);
		textViewBattleInfo = (TextView)findViewById(R.id.textViewBattleInfo);
		textViewBattleNext = (TextView)findViewById(R.id.textViewBattleNext);
		textViewBattleName = (TextView)findViewById(R.id.textViewBattleName);
		textViewBattleJob = (TextView)findViewById(R.id.textViewBattleJob);
		textViewBattleLevel = (TextView)findViewById(R.id.textViewBattleLevel);
		textViewBattleAtk = (TextView)findViewById(R.id.textViewBattleAtk);
		textViewBattleGuard = (TextView)findViewById(R.id.textViewBattleGuard);
		textViewBattleSpeed = (TextView)findViewById(R.id.textViewBattleSpeed);
		
		// Below API level 13 a different marker glyph is used, and it is written to both mark
		// views at once.
		if(Build.VERSION.SDK_INT < 13){
			mark = "≫";
			commandMark = mark;
			textViewBattleSkipMark.setText(mark);
			textViewBattleCommandMark.setText(commandMark);
		}
		// Starts the blink loop; each message schedules the next, so it runs until onDestroy
		// removes message 0.
		timeHandler.sendEmptyMessage(0);
		
		
		// Only for configLang 0, full-width spaces keep the colons in line. A 2-character attack
		// label gets one space. An attack label longer than 3 characters adds length minus 3
		// spaces to the defense and agility labels, for example two spaces for a label of length
		// 5.
		int textatk_length = textatk.length();
		String space1 = "";
		String space2 = "";
		if(configLang == 0){
			if(textatk_length == 2){
				space1 = "　";
			} else if(textatk_length > 3) {
				for(int i=0; i<textatk_length-3;i++) {
					space2 += "　";
				}
			}
		}
		
		textViewBattleInfo.setText(resources.getString(R.string.battle_encount, enemy_name) + "\n" + enemy_message);
		textViewBattleCommandAttack.setText(skillattack + "\n");
	
		textViewBattleName.setText(name_player);	
		textViewBattleJob.setText(occupation);
		textViewBattleLevel.setText(resources.getString(R.string.battle_level) + "：" + level);
		textViewBattleAtk.setText(textatk + space1 + "：" + atk);
		textViewBattleGuard.setText(resources.getString(R.string.battle_defense) + space2 + "：" + guard);
		textViewBattleSpeed.setText(resources.getString(R.string.battle_agility) + space2 + "：" + pspeed);
		
		relativeLayoutBattleEffect = (RelativeLayout)findViewById(R.id.relativeLayoutBattleEffect);
		// The animations are built once and reused by the delayed runnables; each lasts 100 ms,
		// matching the 100 ms spacing of the posts.
		attackAlphaStart = new AlphaAnimation(1.0f, 0.1f);
		attackAlphaStart.setDuration(100);
		attackAlphaEnd = new AlphaAnimation(0.1f, 1.0f);
		attackAlphaEnd.setDuration(100);
		damageAlphaStart = new AlphaAnimation(0.0f, 0.8f);
		damageAlphaStart.setDuration(100);
		damageAlphaEnd = new AlphaAnimation(0.8f, 0.0f);
		damageAlphaEnd.setDuration(100);
		
		linearLayoutBattleNext = (LinearLayout)findViewById(R.id.linearLayoutBattleNext);
		
		// BGM, SE and voice default to on and classic mode to off when no value is stored.
		SharedPreferences pref_config = this.getSharedPreferences("config", 3);
		boolean bgmCheck = pref_config.getBoolean("bgmCheck", true);
		boolean seCheck = pref_config.getBoolean("seCheck", true);
		boolean voiceCheck = pref_config.getBoolean("voiceCheck", true);
		boolean classicCheck = pref_config.getBoolean("classicCheck", false);
		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		
		// Destination for games other than 2 and 3; nextCommand replaces it for field and dungeon.
		className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Views have no measured width during onCreate. Here the background's width sizes the
		// background, enemy, effect overlay and NEXT overlay as squares with that side.
		Util.setImageDrawable(imagePath+battle_bg, imageViewBattleBg);
		Util.setImageDrawable(imagePath+enemy_img, imageViewBattleChar);
		
		int width = imageViewBattleBg.getWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		imageViewBattleBg.setLayoutParams(params);
		imageViewBattleChar.setLayoutParams(params);
		relativeLayoutBattleEffect.setLayoutParams(params);
		linearLayoutBattleNext.setLayoutParams(params);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending blink message must be removed first; otherwise handleMessage would run
		// against the view fields nulled below.
		timeHandler.removeMessages(0);
		sound.stopBgm();
		
		textViewBattleSkipMark = null;
		textViewBattleCommandMark = null;
		textViewBattleCommandAttack = null;
		textViewBattleInfo = null;
		textViewBattleNext = null;
		textViewBattleName = null;
		textViewBattleJob = null;
		textViewBattleLevel = null;
		textViewBattleAtk = null;
		textViewBattleGuard = null;
		textViewBattleSpeed = null;
		relativeLayoutBattleEffect = null;
		linearLayoutBattleNext = null;
		imageViewBattleBg.setImageDrawable(null);
		imageViewBattleBg = null;
		imageViewBattleChar.setImageDrawable(null);
		imageViewBattleChar = null;
		timeHandler = null;
		sound = null;
		
		System.runFinalization();
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sound.stopBgm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// BGM starts in onResume and stops in onPause, so it plays only while the screen is in the
		// foreground.
		sound.startBgm(2, 1f);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed, so the player cannot leave mid-battle; every other key goes to
		// the default handling.
		return keyCode != KeyEvent.KEYCODE_BACK ? super.onKeyDown(keyCode, event) : true;
	}
	
	/**
	 * The response's "content" field is itself JSON text, so it is parsed a second time. The mimic
	 * flag switches the enemy and reward keys to their "m_" variants; player stats and names are
	 * always read unprefixed. A missing key throws JSONException, which stops the assignments, so
	 * earlier fields keep their new values and later ones keep their defaults.
	 */
	public boolean parseJson(String content) {
		String prefix = "";	
		if(content == null){
			return false;
		}
		try
		{
			JSONObject object = new JSONObject(content);
			object = new JSONObject(object.getString("content"));
			
			prefix = mimic == 0 ? "" : "m_";
			level = object.getInt("level");
			atk = object.getInt("atk");
			guard = object.getInt("guard");
			pspeed = object.getInt("pspeed");
			timelose = object.getInt("timelose");

			numturn = object.getInt(prefix + "numturn");
			battle_win = object.getInt(prefix + "battle_win");
			escape_win = object.getInt(prefix + "escape_win");
			crion = object.getInt(prefix + "crion");
			
			exp = object.getInt(prefix+"exp");
			gold = object.getInt(prefix+"gold");

			powermax = object.getInt(prefix+"powermax");
			powermin = object.getInt(prefix+"powermin");

			epowermax = object.getInt(prefix+"epowermax");
			epowermin = object.getInt(prefix+"epowermin");
			
			pcpowermax = object.getInt(prefix+"pcpowermax");
			pcpowermin = object.getInt(prefix+"pcpowermin");
			
			occupation = object.getString("occupation");
			name_player = object.getString("name_player");
			textatk = object.getString("textatk");
			skillattack = object.getString("skillattack");
			enemy_name = object.getString(prefix+"enemy_name");
			enemy_img = object.getString(prefix+"enemy_img");
			battle_bg = object.getString(prefix+"battle_bg");
			occupation_no = object.getInt("occupation_no");
			enemy_message = object.getString("enemy_message");
			
			// Stripping the folder lets the names be appended to imagePath. enemyId joins every
			// digit in the file name, so "e1_2.png" gives 12.
			enemy_img = enemy_img.replace("my_images/", "");
			battle_bg = battle_bg.replace("my_images/", "");
			enemyId = Integer.parseInt(enemy_img.replaceAll("[^0-9]", ""));
			
			gameId = object.getInt("game_id");
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}
	
	/**
	 * turn is incremented before showEffectAttack, so its turn == numturn test sees the current
	 * turn.
	 */
	public void attackCommand(View v){
		if(commandLock != 1){
			sound.startSe(11, 0.3f);
			commandLock = 1;
			commandMark = mark;
			++turn;

			showEffectAttack();
		}
	}
	
	/**
	 * With numturn 3, an escape on turn 1 or 2 fails and leaves result 0, so NEXT triggers the
	 * enemy attack and unlocks input. On turn 3 it succeeds only if escape_win is nonzero, setting
	 * result 4 straight away. On turn 3 with escape_win 0, the escape flag is still set and the
	 * enemy attack then sets result 2.
	 */
	public void escapeCommand(View v){
		if(commandLock != 1){
			sound.startSe(11, 0.3f);
			commandLock = 1;
			commandMark = "\n\n" + mark;
			++turn;
			
			if(turn == numturn && escape_win != 0){
				textViewBattleInfo.setText(resources.getString(R.string.battle_escape, enemy_name));
				battleResult = 3;
				result = 4;
				escape = 1;
				
				if(game == 4){
					sendResult();
				}
			} else {
				textViewBattleInfo.setText(resources.getString(R.string.battle_do_not_escape) + "\n");
				result = 0;
				
				if(turn == numturn){
					escape = 1;
				}
			}
			
			linearLayoutBattleNext.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Jumps turn to numturn and picks win or loss from battle_win, then calls nextCommand directly
	 * so the outcome text shows at once. The next NEXT tap (result 4) leaves the screen.
	 */
	public void skipCommand(View v){
		if(commandLock != 1){
			TextView textViewSkip = (TextView)findViewById(R.id.textViewBattleSkip);
			textViewSkip.setText("　");
			
			textViewBattleSkipMark.setText("　");
			
			linearLayoutBattleNext.setVisibility(View.VISIBLE);
			commandLock = 1;
			
			turn = numturn;
			result = battle_win == 100 ? 1 : 2;
			
			this.nextCommand(null);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler timeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			final Message massage = new Message();
			int visibility = textViewBattleSkipMark.getVisibility();
			
			if(commandLock == 1){ // NEXTアニメーション
				if(visibility == View.VISIBLE){
					textViewBattleSkipMark.setVisibility(View.GONE);
					textViewBattleCommandMark.setText("");
				}
				
				if(textViewBattleNext.getText().toString().equals("NEXT")){
					textViewBattleNext.setText(mark + " NEXT");
				} else {
					textViewBattleNext.setText("NEXT");
				}
			} else {
				if(visibility == View.VISIBLE){
					textViewBattleSkipMark.setVisibility(View.GONE);
					textViewBattleCommandMark.setText("");
				} else {
					textViewBattleSkipMark.setVisibility(View.VISIBLE);
					textViewBattleCommandMark.setText(commandMark);
				}
			}
			
			massage.what = 0;
			this.sendMessageDelayed(massage, 500);
		}
	};

	public void sendResult(){
		sendGameResultData();
	}
	
	/**
	 * Game4 用 
	 */
	private boolean sendGameResultData(){
		String getParameters = "";
		String url = "http://rpg.example/api/battle_end.php";
		
		/**
		 * Get parameter set
		 */	
		int customerIdInt = Integer.parseInt(customerId);
		int exp = this.exp;
		int gold = this.gold;
		int boss = this.boss;
		int result = this.battleResult;
		int enemyId = this.enemyId;
		
		int key = 912345678;
		
		int customerIdHex = (customerIdInt & 0xffffffff);
		// occupation_no moves to the upper half with the top bit cleared: 3 becomes 0x00030000.
		int occupation_noHex = (occupation_no << 16) & 0x7fff0000;
		int gameIdHex = (gameId & 0x000fffff);
		int expHex = (exp & 0x7fffffff);
		int goldHex = gold & 0x10ffffff;
		int bossHex = boss & 0x20ffffff;
		int resultHex = result & 0x30ffffff;
		int enemyIdHex = enemyId & 0x40ffffff;

		customerIdHex = customerIdHex ^ key;		
		occupation_noHex = occupation_noHex ^ key;		
		gameIdHex = gameIdHex ^ key;		
		expHex = expHex ^ key;		
		goldHex = goldHex ^ key;		
		bossHex = bossHex ^ key;				
		resultHex = resultHex ^ key;		
		enemyIdHex = enemyIdHex ^ key;
		
		String customerIdHexStr = Integer.toHexString(customerIdHex);		
		String occupation_noHexStr = Integer.toHexString(occupation_noHex);		
		String gameIdHexStr = Integer.toHexString(gameIdHex);		
		String expHexStr = Integer.toHexString(expHex);		
		String goldHexStr = Integer.toHexString(goldHex);		
		String bossHexStr = Integer.toHexString(bossHex);		
		String resultHexStr = Integer.toHexString(resultHex);		
		String enemyIdHexStr = Integer.toHexString(enemyIdHex);
		
		if(customerIdHexStr.length() < 8) {
			while(customerIdHexStr.length() < 8){
				customerIdHexStr = "0" + customerIdHexStr;
			}
		}	
		
		if(occupation_noHexStr.length() < 8) {
			while(occupation_noHexStr.length() < 8){
				occupation_noHexStr = "0" + occupation_noHexStr;
			}
		}	
		
		if(gameIdHexStr.length() < 8) {
			while(gameIdHexStr.length() < 8){
				gameIdHexStr = "0" + gameIdHexStr;
			}
		}	
		
		if(expHexStr.length() < 8) {
			while(expHexStr.length() < 8){
				expHexStr = "0" + expHexStr;
			}
		}	
		
		if(goldHexStr.length() < 8) {
			while(goldHexStr.length() < 8){
				goldHexStr = "0" + goldHexStr;
			}
		}	
		
		if(bossHexStr.length() < 8) {
			while(bossHexStr.length() < 8){
				bossHexStr = "0" + bossHexStr;
			}
		}	
		
		if(resultHexStr.length() < 8) {
			while(resultHexStr.length() < 8){
				resultHexStr = "0" + resultHexStr;
			}
		}	
		
		if(enemyIdHexStr.length() < 8) {
			while(enemyIdHexStr.length() < 8){
				enemyIdHexStr = "0" + enemyIdHexStr;
			}
		}	
		

		getParameters = "a" + customerIdHexStr +
						"b" + occupation_noHexStr +
						"c" + gameIdHexStr +
						"d" + expHexStr +
						"e" + goldHexStr +
						"f" + bossHexStr +
						"e" + resultHexStr +
						"d" + enemyIdHexStr;
		
		// param holds only hex digits and letters, so it is appended without URL encoding.
		url += "?lang=" + lang + "&param=" + getParameters;
		
		/** 結果は無視 **/
		final String requestUrl = url;
		// The request runs on its own thread and its response is dropped; the method returns true
		// without waiting.
		new Thread(new Runnable() {
			public void run() {
				Util.sendRequest(requestUrl);
			}
		}).start();
		return true;
	}
	
	/** アニメーション **/
	AlphaAnimation attackAlphaStart = null;
	AlphaAnimation attackAlphaEnd = null;
	AlphaAnimation damageAlphaStart = null;
	AlphaAnimation damageAlphaEnd = null;

	/**
	 * Both attack-flash runnables target the enemy image; showEffectAttack alternates them to make
	 * it flicker.
	 */
	private final Runnable delayAttackEffectStart = new Runnable() {
		public void run() {
			imageViewBattleChar.startAnimation(attackAlphaStart);
		}
	};
	
	private final Runnable delayAttackEffectEnd = new Runnable() {
		public void run() {
			imageViewBattleChar.startAnimation(attackAlphaEnd);
		}
	};
	
	/**
	 * Start and end are posted at 0, 100, 200 and 300 ms, giving two flickers, and the outcome
	 * runnable follows at 400 ms. Only the final turn with crion 1 takes the critical path.
	 */
	public void showEffectAttack() {
		new Handler().postDelayed(delayAttackEffectStart,0);
		new Handler().postDelayed(delayAttackEffectEnd,100);
		new Handler().postDelayed(delayAttackEffectStart,200);
		new Handler().postDelayed(delayAttackEffectEnd,300);
		sound.startSe(17, 0.6f);
		
		if (turn == numturn && crion == 1) {
			showEffectAttackClitical();
		} else {
			new Handler().postDelayed(delayAttackEffectFinish,400);
		}
	}
	
	/**
	 * Damage is drawn uniformly from [min, max), with the bounds swapped if reversed. With
	 * powermin 10 and powermax 15, nextInt(5) + 10 gives 10 to 14. On the final turn, result
	 * becomes 1 only when battle_win is 100. Otherwise it stays 0, and NEXT runs the enemy attack,
	 * which then ends in defeat.
	 */
	private final Runnable delayAttackEffectFinish = new Runnable() {
		public void run() {
			int damage;
			if (powermax == powermin) {
				damage = powermax;
			} else {
				Random mRand = new Random(System.currentTimeMillis());
							
				if(powermax > powermin){
					damage = mRand.nextInt(powermax - powermin) + powermin;
				} else {
					damage = mRand.nextInt(powermin - powermax) + powermax;
				}
				
			}
			
			textViewBattleInfo.setText(resources.getString(R.string.battle_damage1, name_player, damage));
			linearLayoutBattleNext.setVisibility(View.VISIBLE);
			
			if(turn == numturn && battle_win == 100){
				result = 1;
			}
		}
	};
	
	/**
	 * Tints the effect overlay and flashes it with the damage animations instead of the enemy
	 * image.
	 */
	public void showEffectAttackClitical() {
		relativeLayoutBattleEffect.setBackgroundColor(0xFF3333FF);
		relativeLayoutBattleEffect.setVisibility(View.VISIBLE);
		
		new Handler().postDelayed(delayDamageEffectStart,0);
		new Handler().postDelayed(delayDamageEffectEnd,100);
		new Handler().postDelayed(delayDamageEffectStart,200);
		new Handler().postDelayed(delayDamageEffectEnd,300);

		new Handler().postDelayed(delayCliticalEffectFinish,400);
	}
	
	/**
	 * Restores the overlay to the colour the enemy-hit flash uses. It then draws damage from
	 * [pcpowermin, pcpowermax) and sets result 1 whatever battle_win holds.
	 */
	private final Runnable delayCliticalEffectFinish = new Runnable() {
		public void run() {
			relativeLayoutBattleEffect.setVisibility(View.GONE);
			relativeLayoutBattleEffect.setBackgroundColor(0xFFFF3333);
			
			int damage;
			if (pcpowermax == pcpowermin) {
				damage = pcpowermax;
			} else {
				Random mRand = new Random(System.currentTimeMillis());					
				damage = mRand.nextInt(pcpowermax - pcpowermin) + pcpowermin;
			}
			
			textViewBattleInfo.setText(resources.getString(R.string.battle_damage2, name_player, damage));
			linearLayoutBattleNext.setVisibility(View.VISIBLE);
			result = 1;
		}
	};

	/**
	 * The enemy's turn, triggered by NEXT while result is 0: overlay flashes as in the attack,
	 * then the outcome runnable runs at 400 ms.
	 */
	public void showEffectDamege() {
		relativeLayoutBattleEffect.setVisibility(View.VISIBLE);	
		
		new Handler().postDelayed(delayDamageEffectStart,0);
		new Handler().postDelayed(delayDamageEffectEnd,100);
		new Handler().postDelayed(delayDamageEffectStart,200);
		new Handler().postDelayed(delayDamageEffectEnd,300);
		new Handler().postDelayed(delayDamageEffectFinish,400);
		sound.startSe(18, 1.0f);
	}
	
	private final Runnable delayDamageEffectStart = new Runnable() {
		public void run() {
			relativeLayoutBattleEffect.startAnimation(damageAlphaStart);
		}
	};
	
	private final Runnable delayDamageEffectEnd = new Runnable() {
		public void run() {
			relativeLayoutBattleEffect.startAnimation(damageAlphaEnd);
		}
	};
	
	/**
	 * Before the final turn, clearing commandLock returns control to the player. On the final
	 * turn, result 2 makes the next NEXT tap show the defeat text.
	 */
	private final Runnable delayDamageEffectFinish = new Runnable() {
		public void run() {
			relativeLayoutBattleEffect.setVisibility(View.GONE);
			int damage;
			
			if (epowermax == epowermin) {
				damage = epowermax;
			} else {
				Random mRand = new Random(System.currentTimeMillis());
				damage = mRand.nextInt(epowermax - epowermin) + epowermin;
			}
			
			textViewBattleInfo.setText(resources.getString(R.string.battle_damage3, enemy_name, damage));
			
			if(turn != numturn){
				commandLock = 0;
			} else {
				result = 2;
				linearLayoutBattleNext.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Each NEXT tap advances one step. Result 0 runs the enemy turn, and 1 or 2 shows the win or
	 * loss text and moves to result 4. Only result 1 sends the game-4 summary here; a successful
	 * escape already sent it. The time penalty line is shown only in the field game.
	 */
	public void nextCommand(View v){
		sound.startSe(11, 0.3f);
		if(result == 0){ // 戦闘継続
			linearLayoutBattleNext.setVisibility(View.GONE);
			this.showEffectDamege();
		} else if (result == 1){ // 戦闘勝利
			textViewBattleInfo.setText(resources.getString(R.string.battle_win, enemy_name) + "\n");
			
			AlphaAnimation alpha = new AlphaAnimation(1.0f,0.0f);
			alpha.setDuration(1000);
			imageViewBattleChar.startAnimation(alpha);
			imageViewBattleChar.setVisibility(View.GONE);

			battleResult = 1;
			result = 4;
			
			if(game == 4){
				sendResult();
			}
		} else if (result == 2){ // 戦闘敗北
			String timeloseStr =  "";
			if(game == 2) {
				timeloseStr = "\n" + resources.getString(R.string.battle_penalty, timelose);
			}
			textViewBattleInfo.setText(resources.getString(R.string.battle_lose, enemy_name) + timeloseStr);
	        battleResult = 2;
	        result = 4;
		} else if (result == 4){ // 戦闘画面終了
			if(game == 2){
				className = FieldActivity.class; // フィ−ルドへ
			} else if (game == 3){
				className = DungeonActivity.class; // ダンジョンへ
			}
			
			// The enemy name and id, occupation and boss and flash flags are passed along with the
			// outcome.
			Intent intent_field = new Intent(context, className);
			intent_field.putExtra("result", battleResult);
			intent_field.putExtra("exp", exp);
			intent_field.putExtra("gold", gold);
			intent_field.putExtra("enemy_name", enemy_name);
			intent_field.putExtra("enemyId", enemyId);
			intent_field.putExtra("occupation_no", occupation_no);
			intent_field.putExtra("boss", boss);
			intent_field.putExtra("flash", flash);
			intent_field.putExtra("escape", escape);
			
			startActivity(intent_field);
			// finish removes the battle from the back stack, so returning from the next screen
			// cannot reopen it.
			finish();
		}
	}
}
