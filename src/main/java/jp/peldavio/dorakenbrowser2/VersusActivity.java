/*
 * Runs a three-round battle screen. onCreate downloads a JSON battle description, fills the status
 * window and enemy picture, then waits for taps. The attack, skip and NEXT controls lead into
 * nextCommand, which reads the shared state counter and result code to pick the next step. Effect
 * steps are started through Handler.postDelayed, and the last Runnable of each chain shows that
 * turn's message, reveals NEXT and advances state. A repeating Handler message blinks the command
 * markers every 500 ms. After the outcome has been shown, the next tap opens the main activity
 * chosen from preferences and passes it the battle's game URL.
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
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class VersusActivity extends Activity {
	
	Context context;
	Resources resources;
	
	//UI
	TextView textViewVersusSkipMark = null;
	TextView textViewVersusCommandMark = null;
	TextView textViewVersusCommandAttack = null;
	TextView textViewVersusInfo = null;
	TextView textViewVersusNext = null;
	TextView textViewVersusName = null;
	TextView textViewVersusJob = null;
	TextView textViewVersusLevel = null;
	TextView textViewVersusAtk = null;
	TextView textViewVersusGuard = null;
	TextView textViewVersusSpeed = null;
	ImageView imageViewVersusSupport = null;
	ImageView imageViewVersusChar = null;
	LinearLayout linearLayoutVersusNext = null;
	RelativeLayout relativeLayoutVersusEffect = null;

	String mark = "\u25ba";
	String commandMark = mark;
	/**
	 * Base address for pictures: enemy pictures load from its enemy/ folder and support pictures
	 * from attack/, each joined with a file name taken from the JSON.
	 */
	String imagePath = "http://game.example/member/html5/vs/images/";

	// Data
	int game = 2;
	/**
	 * A value of 1 makes the battle end in a win and any other value in a loss, so the outcome is
	 * fixed by the JSON and not by the turns played.
	 */
	int playerwin = 0;
	int level = 1;
	int atk = 1;
	int guard = 1;
	int pspeed = 1;
	String occupation = "";
	String name_player = "";
	String textatk = "";
	String skillattack = "";
	String enemy_name = "";
	String enemy_img = "";
	String gameurl = "";

	/**
	 * Values 0–2 index the player's three turns and 3–5 the enemy's (state minus 3 picks the enemy
	 * column); 6 means every turn is done or skip was pressed.
	 */
	int state = 0;					// 画面状態
	int result = 0;					// ゲーム結果 0:通常, 1:WIN, 2:LOSE, 4:WIN/LOSEテキスト表示
	int versusResult = 0;			// VersusActivityの処理結果 0:何もせず終了, 1:勝利, 2:敗北
	/**
	 * Once set to 1 it also makes attackCommand do nothing, so the opening attack cannot be
	 * started twice; nothing sets it back to 0.
	 */
	int commandLock = 0;			// スキップコマンド比表示 0:表示, 1:非表示
	int enemyId = 0;
	int occupation_no = 0;

	// アニメーション
	AlphaAnimation attackAlphaStart = null;
	AlphaAnimation attackAlphaEnd = null;
	AlphaAnimation damageAlphaStart = null;
	AlphaAnimation damageAlphaEnd = null;
	TranslateAnimation supportPlayerInTranslate = null;
	TranslateAnimation supportPlayerOutTranslate = null;
	TranslateAnimation supportEnemyInTranslate = null;
	TranslateAnimation supportEnemyOutTranslate = null;
	/**
	 * Each flash step lasts this long, and effect chains post their steps at multiples of it, so a
	 * two-flash chain finishes after 4 × 100 = 400 ms.
	 */
	int alphaDuration = 100;
	/**
	 * Support slides take this long; support chains slide out after 2× (1000 ms) and continue
	 * after 3× (1500 ms).
	 */
	int translateDuration = 500;

	// 味方・敵のターンデータ
	String[][] playerData = new String[4][3];
	String[][] enemyData = new String[4][3];
	
	SoundLite sound;
	int configLang;
	/**
	 * Activity opened when the battle ends; onCreate picks it from the classicCheck preference.
	 */
	Class<?> className;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		resources = getResources();
		
		// 画面サイズと戦闘設定ファイルを受け取る
		Intent i = getIntent();
		int displayWidth = i.getIntExtra("displayWidth", 720);
		String jsonUrl = i.getStringExtra("jsonUrl");
		configLang = i.getIntExtra("configLang", 0);
		
		Util.setLocale(context, configLang);
		
		this.setContentView(R.layout.versus);

		// jsonの読み込み
		String jsonData = Util.sendRequest(jsonUrl);
		if (jsonData == null) {
			jsonData = Util.sendRequest(jsonUrl);
		}
		
		// 戦闘設定ファイルのパース処理
		boolean parsed = jsonData != null && this.parseJson(jsonData);
		
		imageViewVersusSupport = (ImageView)this.findViewById(R.id.imageViewVersusSupport);
		imageViewVersusChar = (ImageView)this.findViewById(R.id.imageViewVersusChar);
		textViewVersusSkipMark = (TextView)findViewById(R.id.textViewVersusSkipMark);
		textViewVersusCommandMark = (TextView)findViewById(R.id.textViewVersusCommandMark);
		textViewVersusCommandAttack = (TextView)findViewById(R.id.textViewVersusCommandAttack);
		textViewVersusInfo = (TextView)findViewById(R.id.textViewVersusInfo);
		textViewVersusNext = (TextView)findViewById(R.id.textViewVersusNext);
		textViewVersusName = (TextView)this.findViewById(R.id.textViewVersusName);
		textViewVersusJob = (TextView)this.findViewById(R.id.textViewVersusJob);
		textViewVersusLevel = (TextView)this.findViewById(R.id.textViewVersusLevel);
		textViewVersusAtk = (TextView)this.findViewById(R.id.textViewVersusAtk);
		textViewVersusGuard = (TextView)this.findViewById(R.id.textViewVersusGuard);
		textViewVersusSpeed = (TextView)this.findViewById(R.id.textViewVersusSpeed);
		
		// コマンドマークの表示
		if (Build.VERSION.SDK_INT < 13) {
			mark = "≫";
			commandMark = "\n" + mark + "\n";
			textViewVersusSkipMark.setText(mark);
			textViewVersusCommandMark.setText(commandMark);
		} else {
			commandMark = "\n\u25ba\n";
		}
		
		// コマンドマークの点滅処理
		timeHandler.sendEmptyMessage(0);
		
		// 攻撃力の文字数に応じて余白を調整 日本語のみ調整
		int atkLength = textatk.length();
		String space1 = "";
		String space2 = "";
		
		if (configLang == 0) {
			if (atkLength == 2) {
				space1 = "　";
			} else if (atkLength > 3) {
				for (int j = 0; j < atkLength - 3; j++) {
					space2 += "　";
				}
			}
		}
		
		// テキスト表示
		textViewVersusInfo.setText(resources.getString(R.string.battle_encount, enemy_name));
		textViewVersusCommandAttack.setText("\n" + skillattack + "\n");
		textViewVersusName.setText(name_player);
		textViewVersusJob.setText(occupation);
		textViewVersusLevel.setText(resources.getString(R.string.battle_level) + "：" + level);
		textViewVersusAtk.setText(textatk + space1 + "：" + atk);
		textViewVersusGuard.setText(resources.getString(R.string.battle_defense) + space2 + "：" + guard);
		textViewVersusSpeed.setText(resources.getString(R.string.battle_agility) + space2 + "：" + pspeed);
		
		// 画像表示
		relativeLayoutVersusEffect = (RelativeLayout)this.findViewById(R.id.relativeLayoutVersusEffect);
		// The attack flash dims the enemy picture to 10% and back; the damage animations fade the
		// effect overlay in to 80% and out again.
		attackAlphaStart = new AlphaAnimation(1.0f, 0.1f);
		attackAlphaStart.setDuration(alphaDuration);
		attackAlphaEnd = new AlphaAnimation(0.1f, 1.0f);
		attackAlphaEnd.setDuration(alphaDuration);
		
		damageAlphaStart = new AlphaAnimation(0.0f, 0.8f);
		damageAlphaStart.setDuration(alphaDuration);
		damageAlphaEnd = new AlphaAnimation(0.8f, 0.0f);
		damageAlphaEnd.setDuration(alphaDuration);

		// 画面横幅サイズ 減速アニメーション
		supportPlayerInTranslate = new TranslateAnimation(0, displayWidth, 0, 0);
		supportPlayerInTranslate.setDuration(translateDuration);
		supportPlayerInTranslate.setInterpolator(new DecelerateInterpolator(1));
		supportPlayerInTranslate.setFillAfter(true);
		
		supportPlayerOutTranslate = new TranslateAnimation(displayWidth, displayWidth * 2, 0, 0);
		supportPlayerOutTranslate.setDuration(translateDuration);
		supportPlayerOutTranslate.setInterpolator(new DecelerateInterpolator(1));
		
		supportEnemyInTranslate = new TranslateAnimation(displayWidth * 2, displayWidth, 0, 0);
		supportEnemyInTranslate.setDuration(translateDuration);
		supportEnemyInTranslate.setInterpolator(new DecelerateInterpolator(1));
		supportEnemyInTranslate.setFillAfter(true);
		
		supportEnemyOutTranslate = new TranslateAnimation(displayWidth, 0, 0, 0);
		supportEnemyOutTranslate.setDuration(translateDuration);
		supportEnemyOutTranslate.setInterpolator(new DecelerateInterpolator(1));
		
		linearLayoutVersusNext = (LinearLayout)this.findViewById(R.id.linearLayoutVersusNext);
		
		// SharedPreferencesの取得
		SharedPreferences pref = this.getSharedPreferences("config", MODE_PRIVATE);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		boolean classicCheck = pref.getBoolean("classicCheck", false);


		// 効果音の読み込み
		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;

		// 横幅に合わせて表示する
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, (int)( displayWidth / 23f * 26f ));
		imageViewVersusChar.setLayoutParams(params);
		linearLayoutVersusNext.setLayoutParams(params);
		relativeLayoutVersusEffect.setLayoutParams(params);
		// 敵画像の表示
		Util.setImageDrawable(imagePath + "enemy/" + enemy_img, imageViewVersusChar);
		
		// 最初は画面外に援護画像を配置する
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(displayWidth, (int)( displayWidth / 23f * 26f ));
		// A negative left margin of one full width parks the support picture just off the left
		// edge until a slide animation brings it in.
		params2.setMargins(- displayWidth, 0, 0, 0);
		imageViewVersusSupport.setLayoutParams(params2);
		
		// 戦闘設定ファイルを読めない場合は戦闘を行わない
		if (!parsed) {
			this.finish();
		}
        
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	}
	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		timeHandler.removeMessages(0);
		sound.stopBgm();

		textViewVersusSkipMark = null;
		textViewVersusCommandMark = null;
		textViewVersusCommandAttack = null;
		textViewVersusInfo = null;
		textViewVersusNext = null;
		textViewVersusName = null;
		textViewVersusJob = null;
		textViewVersusLevel = null;
		textViewVersusAtk = null;
		textViewVersusGuard = null;
		textViewVersusSpeed = null;
		relativeLayoutVersusEffect = null;
		linearLayoutVersusNext = null;
		
		imageViewVersusSupport.setImageDrawable(null);
		imageViewVersusSupport = null;
		imageViewVersusChar.setImageDrawable(null);
		imageViewVersusChar = null;
		
		timeHandler = null;
		sound = null;
		
		System.runFinalization();
		System.gc();
	}
	
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Music plays only while the screen is in the foreground: it is stopped here and started
		// again in onResume.
		sound.stopBgm();
	}

	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		sound.startBgm(2, 1f);
	}
	
	
	// 戻るキーを無効にする
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key is consumed, so the battle can be left only through the final nextCommand
		// tap or a failed load.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			return true;
		} else {
			
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	/**
	 * The top-level object carries the battle data as a JSON string under "content", which is
	 * parsed a second time. Every key is read with a throwing getter, so one missing or mistyped
	 * key makes the method return false. Fields read before that key keep their new values.
	 */
	public boolean parseJson(String jsonData) {

		boolean parseResult = false;
		
		try {

			JSONObject jsonObject = new JSONObject(jsonData);
			JSONObject content = new JSONObject(jsonObject.getString("content"));

			// ウィンドウの表示に必要な情報を取得
			level = content.getInt("level");
			atk = content.getInt("atk");
			guard = content.getInt("guard");
			pspeed = content.getInt("pspeed");
			playerwin = content.getInt("playerwin");
			occupation = content.getString("occupation");
			
			name_player = content.getString("name_player");
			textatk = content.getString("textatk");
			skillattack = content.getString("skillattack");
			enemy_name = content.getString("enemyname");
			enemy_img = content.getString("enemyimg");
			
			gameurl = content.getString("gameurl");

			playerData[0][0] = content.getString("pturn1_text");
			playerData[0][1] = content.getString("pturn2_text");
			playerData[0][2] = content.getString("pturn3_text");
			playerData[1][0] = content.getString("pturn1_img");
			playerData[1][1] = content.getString("pturn2_img");
			playerData[1][2] = content.getString("pturn3_img");
			playerData[2][0] = content.getString("pturn1_fail");
			playerData[2][1] = content.getString("pturn2_fail");
			playerData[2][2] = content.getString("pturn3_fail");
			playerData[3][0] = content.getString("pturn1_type");
			playerData[3][1] = content.getString("pturn2_type");
			playerData[3][2] = content.getString("pturn3_type");
	
			enemyData[0][0] = content.getString("eturn1_text");
			enemyData[0][1] = content.getString("eturn2_text");
			enemyData[0][2] = content.getString("eturn3_text");
			enemyData[1][0] = content.getString("eturn1_img");
			enemyData[1][1] = content.getString("eturn2_img");
			enemyData[1][2] = content.getString("eturn3_img");
			enemyData[2][0] = content.getString("eturn1_fail");
			enemyData[2][1] = content.getString("eturn2_fail");
			enemyData[2][2] = content.getString("eturn3_fail");
			enemyData[3][0] = content.getString("eturn1_type");
			enemyData[3][1] = content.getString("eturn2_type");
			enemyData[3][2] = content.getString("eturn3_type");
			
			parseResult = true;

		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return parseResult;
	}
	

	// 攻撃コマンドの表示
	public void attackCommand(View view) {
		
		// The first tap plays the sound and runs the plain flash for turn 1 (state 0), whatever
		// that turn's type or flag. The finish runnable then shows the message and NEXT, and later
		// turns go through nextCommand.
		if (commandLock != 1) {
			
			sound.startSe(11, 0.3f);
			commandLock = 1;
			showEffectAttack();
		}

	}
	
	
	// スキップコマンドの表示
	public void skipCommand(View view) {
		
		((TextView)findViewById(R.id.textViewVersusSkip)).setText("　");
		textViewVersusSkipMark.setText("　");
	
		linearLayoutVersusNext.setVisibility(LinearLayout.VISIBLE);
		
		// Jumping to state 6 with the result set makes nextCommand show the win or loss message at
		// once and set result to 4, so the following tap leaves. Pending effect finish runnables
		// check for state 6 or state ≤ 2 and do not overwrite that text.
		commandLock = 1;
		state = 6;
		result = (playerwin == 1) ? 1 : 2;
		nextCommand(null);
	}


	// コマンドマークの点滅処理
	@SuppressLint("HandlerLeak")
	private Handler timeHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			Message massage = new Message();
			// getVisibility() returns 0 (View.VISIBLE) while the skip marker shows, so each tick
			// flips it.
			int markVisible = textViewVersusSkipMark.getVisibility();
			
			// 次画面コマンド時
			if (commandLock == 1) {
				
				if (markVisible == 0) {
					
					textViewVersusSkipMark.setVisibility(LinearLayout.GONE);
					textViewVersusCommandMark.setText("");
				} else {
					
					textViewVersusSkipMark.setVisibility(LinearLayout.VISIBLE);
				}
				
				if (textViewVersusNext.getText().toString().equals("NEXT")) {
					
					textViewVersusNext.setText(mark + " NEXT");
				} else {
					
					textViewVersusNext.setText("NEXT");
				}
			} else {	// 通常画面コマンド時
				
				if (markVisible == 0) {
					
					textViewVersusSkipMark.setVisibility(LinearLayout.GONE);
					textViewVersusCommandMark.setText("");
				} else {
					
					textViewVersusSkipMark.setVisibility(LinearLayout.VISIBLE);
					textViewVersusCommandMark.setText(commandMark);
				}
			}
			
			// A new message with what 0 is posted for 500 ms later on every tick, which is why
			// removeMessages(0) in onDestroy ends the loop.
			massage.what = 0;
			sendMessageDelayed(massage, 500);
		}
	};

	private final Runnable delayEffectSupportPlayerInStart = new Runnable() {
		
		public void run() {
			
			// These posts are never cancelled, so the null check covers runnables that fire after
			// onDestroy cleared the view.
			if (imageViewVersusSupport != null) {

				imageViewVersusSupport.startAnimation(supportPlayerInTranslate);
			}
		}
	};

	private final Runnable delayEffectSupportPlayerOutStart = new Runnable() {
		
		public void run() {
			
			if (imageViewVersusSupport != null) {

				imageViewVersusSupport.startAnimation(supportPlayerOutTranslate);
			}
		}
	};

	private final Runnable delayEffectSupportPlayerEnd = new Runnable() {
		
		public void run() {
			
			if (imageViewVersusSupport == null) {
				return;
			}
			imageViewVersusSupport.setVisibility(LinearLayout.GONE);
			
			// ドット絵を非表示にし、次の処理へ進む
			if (state <= 2) {
				
				if (playerData[2][state].equals("0")) {
					
					showEffectAttack();
				} else {
					
					new Handler().postDelayed(delayAttackEffectFinish, 0);
				}
			}
		}
	};

	private final Runnable delayEffectSupportEnemyInStart = new Runnable() {
		
		public void run() {
			
			if (imageViewVersusSupport != null) {

				imageViewVersusSupport.startAnimation(supportEnemyInTranslate);
			}
		}
	};

	private final Runnable delayEffectSupportEnemyOutStart = new Runnable() {
		
		public void run() {
			
			if (imageViewVersusSupport != null) {

				imageViewVersusSupport.startAnimation(supportEnemyOutTranslate);
			}
		}
	};
	
	private final Runnable delayEffectSupportEnemyEnd = new Runnable() {
		
		public void run() {
			
			if (imageViewVersusSupport == null) {
				return;
			}
			imageViewVersusSupport.setVisibility(LinearLayout.GONE);
			
			// ドット絵を非表示にし、次の処理へ進む
			if (state != 6) {
				
				int tempState = state - 3;
				if (enemyData[2][tempState].equals("0")) {
					
					showEffectDamege();
				} else {
					
					new Handler().postDelayed(delayDamageEffectFinish, 0);
				}
			}
		}
	};

	private final Runnable delayAttackEffectStart = new Runnable() {
		
		public void run() {
			
			imageViewVersusChar.startAnimation(attackAlphaStart);
		}
	};

	private final Runnable delayAttackEffectEnd = new Runnable() {
		
		public void run() {
			
			imageViewVersusChar.startAnimation(attackAlphaEnd);
		}
	};
	
	
	private final Runnable delayAttackEffectFinish = new Runnable() {
		
		public void run() {
			
			// This bound keeps the index within columns 0–2 and ignores a late call after skip
			// moved state to 6.
			if (state <= 2) {
				
				textViewVersusInfo.setText(playerData[0][state]);
				linearLayoutVersusNext.setVisibility(LinearLayout.VISIBLE);
				state++;
			}
		}
	};
	
	private final Runnable delayDamageEffectStart = new Runnable() {
		
		public void run() {
			
			relativeLayoutVersusEffect.startAnimation(damageAlphaStart);
		}
	};

	private final Runnable delayDamageEffectEnd = new Runnable() {
		
		public void run() {
			
			relativeLayoutVersusEffect.startAnimation(damageAlphaEnd);
		}
	};

	private final Runnable delayDamageEffectFinish = new Runnable() {
		
		public void run() {
			
			relativeLayoutVersusEffect.setVisibility(RelativeLayout.GONE);
			linearLayoutVersusNext.setVisibility(LinearLayout.VISIBLE);
			
			// This also runs at state 3, which shows enemy column 0 and moves to 4. When state
			// reaches 6 the result is set, so the next tap shows the outcome. The overlay is
			// hidden and NEXT shown even after a skip.
			if (state != 6) {
				
				textViewVersusInfo.setText(enemyData[0][state - 3]);
				state++;

				// 敵ターン終了時に勝敗処理を行う
				if (state >= 6) {
					result = (playerwin == 1) ? 1 : 2;
				}
			}
		}
	};
	
	
	public void nextCommand(View view) {

		// The tap sound plays on every tap except the final one that leaves the screen.
		if (result != 4) {
			
			sound.startSe(11, 0.3f);
		}
		
		// result == 0 のとき戦闘を続ける
		if (result == 0) {
			
			// A player turn whose flag is "1" with "buff" in its image name shows its message
			// without animation and advances. Type "2" runs the support slide, and anything else
			// runs the flash. In the effect cases NEXT is hidden until the chain's finish runnable
			// shows it again, so taps cannot overlap an effect.
			if (state < 3) {
				
				if (playerData[2][state].equals("1") && playerData[1][state].indexOf("buff") != -1) {
					
					textViewVersusInfo.setText(playerData[0][state]);
					state++;
				} else if(playerData[3][state].equals("2")) {
					
					linearLayoutVersusNext.setVisibility(LinearLayout.GONE);
					
					// 援護画像差し替え
					Util.setImageDrawable(imagePath + "attack/" + playerData[1][state], imageViewVersusSupport);
					imageViewVersusSupport.setVisibility(LinearLayout.VISIBLE);
					
					showEffectSupportPlayer();
				} else {
					
					linearLayoutVersusNext.setVisibility(LinearLayout.GONE);
					showEffectAttack();
				}

			} else if(state == 3) {

				linearLayoutVersusNext.setVisibility(LinearLayout.GONE);
				// 敵ダメージ処理・ドット絵表示
				showEffectDamege();
			} else if(state > 3) {
				
				// States 4 and 5 map to enemy columns 1 and 2 with the same three-way choice. The
				// buff branch sets the result itself because no finish runnable runs.
				int tempState = state - 3;
				if (enemyData[2][tempState].equals("1") && enemyData[1][tempState].indexOf("buff") != -1) {
					
					textViewVersusInfo.setText(enemyData[0][tempState]);
					state++;
					
					// 敵ターン終了時に勝敗処理を行う
					if (state >= 6) {
						
						result = (playerwin == 1) ? 1 : 2;
					}
				} else if(enemyData[3][tempState].equals("2")) {
					
					linearLayoutVersusNext.setVisibility(LinearLayout.GONE);
					
					Util.setImageDrawable(imagePath + "attack/" + enemyData[1][tempState], imageViewVersusSupport);
					imageViewVersusSupport.setVisibility(LinearLayout.VISIBLE);
					
					showEffectSupportEnemy();
				} else {
					
					linearLayoutVersusNext.setVisibility(LinearLayout.GONE);
					showEffectDamege();
				}
			}
		} else if(result == 1) {	// 勝利時
			
			// Results 1 and 2 each show the outcome message once, record versusResult and move to
			// 4, so the following tap takes the last branch.
			textViewVersusInfo.setText(resources.getString(R.string.battle_win, enemy_name) + "\n");
			versusResult = 1;
			result = 4;
		} else if(result == 2) {	// 敗北時
			
			textViewVersusInfo.setText(resources.getString(R.string.battle_lose, enemy_name));
			versusResult = 2;
			result = 4;
		} else if(result == 4) {	// バトル終了
			
			// Opens the chosen main activity with the battle's game URL and closes this screen.
			Intent intent = new Intent(context, className);
			intent.putExtra("loadUrl", gameurl);
			startActivity(intent);
			
			this.finish();
		}		
	}
	
	
	/*
	 * エフェクト処理・ドット絵表示
	 */
	public void showEffectSupportPlayer() {

		// Support timing: slide in at 0, slide out at 1000 ms, and at 1500 ms the end runnable
		// hides the picture and continues with the flash or the text.
		new Handler().postDelayed(delayEffectSupportPlayerInStart, 0);
		new Handler().postDelayed(delayEffectSupportPlayerOutStart, translateDuration * 2);
		new Handler().postDelayed(delayEffectSupportPlayerEnd, translateDuration * 3);
		sound.startSe(19, 1f);
	}

	public void showEffectSupportEnemy() {

		new Handler().postDelayed(delayEffectSupportEnemyInStart, 0);
		new Handler().postDelayed(delayEffectSupportEnemyOutStart, translateDuration * 2);
		new Handler().postDelayed(delayEffectSupportEnemyEnd, translateDuration * 3);
		sound.startSe(19, 1f);
	}

	
	public void showEffectAttack() {

		// Two flashes: fading at 0 and 200 ms and restoring at 100 and 300 ms. At 400 ms the
		// finish shows the turn text and advances state.
		new Handler().postDelayed(delayAttackEffectStart, 0);
		new Handler().postDelayed(delayAttackEffectEnd, alphaDuration);
		new Handler().postDelayed(delayAttackEffectStart, alphaDuration * 2);
		new Handler().postDelayed(delayAttackEffectEnd, alphaDuration * 3);
		new Handler().postDelayed(delayAttackEffectFinish, alphaDuration * 4);
		sound.startSe(17, 0.6f);
	}
	
	
	public void showEffectDamege() {

		// The overlay is made visible first because delayDamageEffectFinish hides it again after
		// the second flash.
		relativeLayoutVersusEffect.setVisibility(RelativeLayout.VISIBLE);
		new Handler().postDelayed(delayDamageEffectStart, 0);
		new Handler().postDelayed(delayDamageEffectEnd, alphaDuration);
		new Handler().postDelayed(delayDamageEffectStart, alphaDuration * 2);
		new Handler().postDelayed(delayDamageEffectEnd, alphaDuration * 3);
		new Handler().postDelayed(delayDamageEffectFinish, alphaDuration * 4);
		sound.startSe(18, 1f);
	}
}
