/*
 * Runs one turn-based monster battle screen. onCreate reads the encounter options from the
 * launching Intent, sizes the views, starts a 500 ms blink loop and fetches battle data on a
 * background task; parseJson fills the fields and loadJsonPost draws them. Button handlers,
 * delayed Runnables and nextCommand share the fields turn, result, commandLock and battleResult as
 * a small state machine that ends by starting the next screen with the outcome. On ranking-map
 * battles (game 4), sendResult also encodes the outcome into a query string and sends it in the
 * background.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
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

public class MonsterBattleActivity extends Activity {

	TextView textViewBattleSkipMark = null;
	TextView textViewBattleCommandMark = null;
	TextView textViewBattleInfo = null;
	TextView textViewBattleNext = null;
	ImageView imageViewBattleBg = null;
	ImageView imageViewBattleChar = null;
	LinearLayout linearLayoutBattleNext = null;
	RelativeLayout relativeLayoutBattleEffect = null;
	Bitmap bitmapBg = null;
	Bitmap bitmapChar = null;
	/**
	 * Address of the battle data, taken from the "jsonUrl" Intent extra and fetched again after
	 * every failed attempt.
	 */
	String jsonUrl = "";
	String mark = "►";
	/**
	 * Text that the blink loop shows beside the chosen command; escapeCommand prefixes it with two
	 * newlines so the marker sits two lines lower, beside the escape option.
	 */
	String commandMark = mark;
	/**
	 * Prefix joined to the enemy_img and battle_bg file names to form the image download
	 * addresses.
	 */
	String imageDir = "http://game-host.example/member/newflash/rpg3/images/";
	int boss = 0;//中ボスフラグ
	int mimic = 0;//大ボスフラグ
	int flash = 0;//フラッシュのモンスターかフラグ
	int escape = 0;//逃げ成功フラグ
	int game = 2;//2->フィールド 3->ダンジョン 4->ランキングマップ
	int numturn = 3;//ターン数のみセット用
	int battle_win = 0;//戦闘勝利確率
	int escape_win = 0;//逃げ成功確率
	int level = 1;//レベル
	int atk = 1;//攻撃力
	int guard = 1;//守備力
	int pspeed = 1;//素早さ
	int timelose = 0;//負けた場合の来れる時間延長
	int exp = 0;//戦闘勝利時の経験値
	int gold = 0;//戦闘勝利時の報酬ゴールド
	int crion = 0;//クリティカル（1:true 0:false）
	int ecrion = 0;//敵クリティカル（1:true 0:false）
	int powermax = 0;//勇者攻撃最大ダメージ
	int powermin = 0;//勇者攻撃最小ダメージ
	int pcpowermax = 0;//勇者クリティカル最大ダメージ
	int pcpowermin = 0;//勇者クリティカル最小ダメージ
    int epowermax = 0;//敵攻撃最大ダメージ
    int epowermin = 0;//敵攻撃最小ダメージ 
    int ecpowermax = 0;//敵クリティカル最大ダメージ
    int ecpowermin = 0;//敵クリティカル最小ダメージ
    String occupation = "";//職業
    String name_player = "";//ユーザー名
    String textatk = "";//攻撃力の表示名
    String skillattack = "";//攻撃コマンド名
    String enemy_name = "";//敵の名前
    String enemy_img = "";//敵の画像
    String battle_bg = "";//バック画像
    String enemy_message = "";//敵のメッセージ
	/**
	 * Counts commands taken; every check against numturn treats the turn where turn == numturn as
	 * the final one that settles the battle.
	 */
	int turn = 0;//カウント
	int result = 0;//0->戦闘中 1->戦闘勝利 2->戦闘敗北 3->逃げ成功 4->戦闘終了
	int battleResult = 0;//結果 1->勝利 2->敗北 3->逃げ成功
	int commandLock = 0;//0->選択可 1->選択不可
	int enemyId = 0;
	int occupation_no = 0;
	int gameId = 0;
	String sessionId = "";
	String customerId = "";
	String resultUrl;//結果送信用URL	
	AnimationDrawable loading;//ローディングアニメーション用
	Context context;
	Resources resources;
	String lang;//言語設定用
	int configLang;//言語設定用
	SoundLite sound;//サウンド用
	/**
	 * Activity started when the battle ends. It is set in onCreate from classicCheck and is
	 * replaced in nextCommand only for game 2 or 3, so ranking-map battles return to the chosen
	 * main screen.
	 */
	Class<?> className;
	AlphaAnimation animationChar1 = null;//アニメーションエフェクト用
	AlphaAnimation animationChar2 = null;//アニメーションエフェクト用
	AlphaAnimation animationBg1 = null;//アニメーションエフェクト用
	AlphaAnimation animationBg2 = null;//アニメーションエフェクト用
	
	
	/**
	 * Blink loop on the UI thread: each message toggles the markers and then posts another what-0
	 * message 500 ms later, so it runs until onDestroy removes those messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler timeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Message massage = new Message();

			int markVisible = textViewBattleSkipMark.getVisibility();

			// While a command is being processed, the skip and command markers stay hidden and
			// only the NEXT label blinks.
			if(commandLock == 1){
				if(markVisible == View.VISIBLE){
					textViewBattleSkipMark.setVisibility(View.GONE);
					textViewBattleCommandMark.setText("");
				}
				// Switches between "NEXT" and the marked form, so a full on-off cycle takes two
				// ticks (1 s).
				if(textViewBattleNext.getText().toString().equals("NEXT")){
					textViewBattleNext.setText(mark + " NEXT");
				} else {
					textViewBattleNext.setText("NEXT");
				}
			} else if(markVisible == View.VISIBLE){
				textViewBattleSkipMark.setVisibility(View.GONE);
				textViewBattleCommandMark.setText("");
			} else {
				textViewBattleSkipMark.setVisibility(View.VISIBLE);
				textViewBattleCommandMark.setText(commandMark);
			}

			// A fresh message is needed for each post; what 0 is the value onDestroy removes.
			massage.what = 0;
			sendMessageDelayed(massage, 500);
		}
	};
	
	/**
	 * Sends resultUrl, which sendResult must set before execute; the response is not used
	 * afterwards.
	 */
	private class sendResultAsync extends AsyncTask<Object,Object,String>{ 	
		
		@Override
		protected String doInBackground(Object... params) {
			
			// リクエスト送信し、レスポンスを取得
			String responseString = Util.sendRequest(resultUrl);
			
			return responseString;
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Apart from the ranking-map extras, every Intent extra read here has a default used when
		// it is absent.
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		resources = getResources();

		Intent intent = getIntent();
		jsonUrl = intent.getStringExtra("jsonUrl");
		boss = intent.getIntExtra("boss", 0);
		flash = intent.getIntExtra("flash", 0);
		mimic = intent.getIntExtra("mimic", 0);
		game = intent.getIntExtra("game", 2);
		// Session and customer ids are read only for ranking-map battles; sendResult, which parses
		// customerId, is likewise called only when game is 4.
		if(game == 4){
			sessionId = intent.getStringExtra("sessionId");
			customerId = intent.getStringExtra("customerId");
			//アナリティクス記録
			Util.sendAnalyticsClass(getApplication(),getLocalClassName());
		}
		
		// The locale string returned here is later sent as the lang parameter of the result
		// request.
		configLang = intent.getIntExtra("configLang", 0);
		lang = Util.setLocale(context,configLang);

		//画面サイズ設定値取得
	    SharedPreferences prefFrame = getSharedPreferences("frame",Activity.MODE_PRIVATE);
	    // Sizes are read with a default of 0 if they were never stored.
	    int displayWidth = prefFrame.getInt("displayWidth", 0);
	    int loadingHeight = prefFrame.getInt("loadingHeight", 0);

	    //設定値取得
		SharedPreferences prefConfig = getSharedPreferences("config",Activity.MODE_PRIVATE);
		boolean bgmCheck = prefConfig.getBoolean("bgmCheck", true);
		boolean seCheck = prefConfig.getBoolean("seCheck", true);
		boolean voiceCheck = prefConfig.getBoolean("voiceCheck", true);
		boolean classicCheck = prefConfig.getBoolean("classicCheck", false);

		setContentView(R.layout.activity_monster_battle);
		
		imageViewBattleBg = (ImageView)findViewById(R.id.imageViewBattleBg);
		imageViewBattleChar = (ImageView)findViewById(R.id.imageViewBattleChar);
		textViewBattleSkipMark = (TextView)findViewById(R.id.textViewBattleSkipMark);
		textViewBattleCommandMark = (TextView)findViewById(R.id.textViewBattleCommandMark);
		textViewBattleInfo = (TextView)findViewById(R.id.textViewBattleInfo);
		textViewBattleNext = (TextView)findViewById(R.id.textViewBattleNext);
		relativeLayoutBattleEffect = (RelativeLayout)findViewById(R.id.relativeLayoutBattleEffect);
		linearLayoutBattleNext = (LinearLayout)findViewById(R.id.linearLayoutBattleNext);

		//ロード中画像のアニメーションを開始
		ImageView imageViewLoading = (ImageView)findViewById(R.id.imageViewLoading);
		// The loading icon is made a square of loadingHeight on each side.
		LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight,loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);
		loading = (AnimationDrawable)imageViewLoading.getBackground();
		loading.start();

		//幅と高さを画面サイズに合わせる
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth,displayWidth);
		imageViewBattleBg.setLayoutParams(params);
		imageViewBattleChar.setLayoutParams(params);
		relativeLayoutBattleEffect.setLayoutParams(params);
		linearLayoutBattleNext.setLayoutParams(params);
		
		//点滅処理開始
		timeHandler.sendEmptyMessage(0);
		
		//アニメーション設定
		animationChar1 = new AlphaAnimation(1.0f, 0.1f);
		// Each pair fades one way over 100 ms; showEffect chains them so the target fades out and
		// back in twice.
		animationChar2 = new AlphaAnimation(0.1f, 1.0f);
		animationChar1.setDuration(100);
		animationChar2.setDuration(100);
		
		// The overlay fades between invisible and 80 % opaque, so the images stay faintly visible
		// during a flash.
		animationBg1 = new AlphaAnimation(0.0f, 0.8f);
		animationBg2 = new AlphaAnimation(0.8f, 0.0f);
		animationBg1.setDuration(100);
		animationBg2.setDuration(100);
		
		//SE読み込み
		sound = new SoundLite(context,bgmCheck,seCheck,voiceCheck);
		// se11 is the button sound, se17 the player attack and se18 the enemy attack.
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.se17);
		sound.loadSe(R.raw.se18);
		
		//設定値の振り分け
		className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;

		//Jsonデータ読み込み実行
		loadJson();
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
  		super.onWindowFocusChanged(hasFocus);
  	}

	//Jsonデータ読み込み
	public void loadJson(){
		// Each call starts a new task; onPostExecute calls this again on failure, so loading
		// repeats with no upper limit until a response arrives.
		new loadJsonAsync().execute();
	}

	//Jsonデータ読み込み非同期処理
	class loadJsonAsync extends AsyncTask<Object,Object,String>{
		/**
		 * Runs off the UI thread: parsing and both image downloads finish here so that
		 * onPostExecute only has to place the results.
		 */
		@Override
		protected String doInBackground(Object... params) {

			// リクエスト送信し、レスポンスを取得
			String responseString = Util.sendRequest(jsonUrl);

			//取得できたらJsonを解析＆画像読み込み
			if(responseString == null){
				// Waits before returning null so that the retry from onPostExecute is delayed.
				Util.pauseBeforeRetry();
			} else {
				parseJson(responseString);//Jsonデータを解析
				bitmapBg = Util.getImageBitmap(imageDir + battle_bg);//背景画像読み込み
				bitmapChar = Util.getImageBitmap(imageDir + enemy_img);//キャラ画像読み込み
			}

			// Returning the raw response lets onPostExecute decide between retrying (null) and
			// drawing (non-null).
			return responseString;
		}

		@Override
	    protected void onPostExecute(String responseString) {
			//データが取れてなかったら再度読み込み
			if(responseString == null){
				// onPostExecute runs on the UI thread, so starting a new task from here is
				// allowed.
				loadJson();
			} else {
				loadJsonPost();
			}
		}
	}

	//Jsonデータ処理
	public void parseJson(String responseString){
		try {
			JSONObject jsonObject1 = new JSONObject(responseString);
			// The "content" value is itself a JSON string, so it is parsed a second time. When
			// mimic is non-zero, encounter-specific keys get an "m_" prefix; player stats and
			// enemy critical values always use the plain keys.
			JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("content"));

			//大ボスの場合はキーに"m_"を付ける
			String s = (mimic == 0) ? "" : "m_";
			
			//各変数にセット
			level = jsonObject2.getInt("level");
			// A JSONException from any missing key stops parsing at that point and is only
			// printed, so later fields keep their previous values.
			atk = jsonObject2.getInt("atk");
			guard = jsonObject2.getInt("guard");
			pspeed = jsonObject2.getInt("pspeed");
			timelose = jsonObject2.getInt("timelose");
			ecrion = jsonObject2.getInt("ecrion");
			ecpowermax = jsonObject2.getInt("ecpowermax");
			ecpowermin = jsonObject2.getInt("ecpowermin");
			numturn = jsonObject2.getInt(s + "numturn");//大ボスの場合はm_numturn
			battle_win = jsonObject2.getInt(s + "battle_win");//大ボスの場合はm_battle_win
			escape_win = jsonObject2.getInt(s + "escape_win");//大ボスの場合はm_escape_win
			crion = jsonObject2.getInt(s + "crion");//大ボスの場合はm_crion
			exp = jsonObject2.getInt(s + "exp");//大ボスの場合はm_exp
			gold = jsonObject2.getInt(s + "gold");//大ボスの場合はm_gold
			powermax = jsonObject2.getInt(s + "powermax");//大ボスの場合はm_powermax
			powermin = jsonObject2.getInt(s + "powermin");//大ボスの場合はm_powermin
			epowermax = jsonObject2.getInt(s + "epowermax");//大ボスの場合はm_epowermax
			epowermin = jsonObject2.getInt(s + "epowermin");//大ボスの場合はm_epowermin
			pcpowermax = jsonObject2.getInt(s + "pcpowermax");//大ボスの場合はm_pcpowermax
			pcpowermin = jsonObject2.getInt(s + "pcpowermin");//大ボスの場合はm_pcpowermin
			occupation = jsonObject2.getString("occupation");
			name_player = jsonObject2.getString("name_player");
			textatk = jsonObject2.getString("textatk");
			skillattack = jsonObject2.getString("skillattack");
			enemy_name = jsonObject2.getString(s + "enemy_name");//大ボスの場合はm_enemy_name
			enemy_img = jsonObject2.getString(s + "enemy_img");//大ボスの場合はm_enemy_img
			battle_bg = jsonObject2.getString(s + "battle_bg");//大ボスの場合はm_battle_bg
			occupation_no = jsonObject2.getInt("occupation_no");
			enemy_message = jsonObject2.getString("enemy_message");

			//余計な文字消し
			enemy_img = enemy_img.replace("my_images/", "");
			// After the prefix is removed, the enemy id is formed by keeping only the digits of
			// the image name, for example "enemy12.png" gives 12.
			battle_bg = battle_bg.replace("my_images/", "");

			//ファイル名から敵ＩＤ取得
			enemyId = Integer.parseInt(enemy_img.replaceAll("[^0-9]", ""));

			//ゲームID取得
			gameId = jsonObject2.getInt("game_id");

		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	//Json読み込み終了後処理
	public void loadJsonPost(){

		//背景と敵画像セット
		imageViewBattleBg.setImageBitmap(bitmapBg);
		// Bitmaps may be null if a download failed; they are shown as given.
		imageViewBattleChar.setImageBitmap(bitmapChar);

		//メッセージ調整用
		int atkLength = textatk.length();
		// Full-width spaces used to align the ":" of the three stat lines when the attack label
		// length varies.
		String space1 = "";
		String space2 = "";

		//日本語の場合だけのみスペース処理
		if(configLang == 0){
			// Japanese only: a 2-character attack label gets one full-width space, and a label
			// longer than 3 characters pads the defense and agility labels by the difference, e.g.
			// a 5-character label adds two spaces to each.
			if(atkLength == 2){
				space1 = "　";
			} else if(atkLength > 3){
				for(int i = 0; i < atkLength - 3; i++){
					space2 += "　";
				}
			}
		}

		//ステータス表示用のビュー取得
		TextView textViewBattleCommandAttack = (TextView)findViewById(R.id.textViewBattleCommandAttack);
		TextView textViewBattleCommandEscape = (TextView)findViewById(R.id.textViewBattleCommandEscape);
		TextView textViewBattleName = (TextView)findViewById(R.id.textViewBattleName);
		TextView textViewBattleJob = (TextView)findViewById(R.id.textViewBattleJob);
		TextView textViewBattleLevel = (TextView)findViewById(R.id.textViewBattleLevel);
		TextView textViewBattleAtk = (TextView)findViewById(R.id.textViewBattleAtk);
		TextView textViewBattleGuard = (TextView)findViewById(R.id.textViewBattleGuard);
		TextView textViewBattleSpeed = (TextView)findViewById(R.id.textViewBattleSpeed);

		//ビューの設定値をセット
		textViewBattleInfo.setText(resources.getString(R.string.battle_encount, enemy_name) + "\n" + enemy_message);
		textViewBattleCommandAttack.setText(skillattack + "\n");
		textViewBattleCommandAttack.setVisibility(View.VISIBLE);
		textViewBattleCommandEscape.setVisibility(View.VISIBLE);
		textViewBattleName.setText(name_player);
		textViewBattleJob.setText(occupation);
		textViewBattleLevel.setText(resources.getString(R.string.battle_level) + "：" + level);
		textViewBattleAtk.setText(textatk + space1 + "：" + atk);
		textViewBattleGuard.setText(resources.getString(R.string.battle_defense) + space2 + "：" + guard);
		textViewBattleSpeed.setText(resources.getString(R.string.battle_agility) + space2 + "：" + pspeed);

		// The loading cover stays up until the data is drawn, which keeps the command buttons
		// covered while the fields are still defaults.
		loading.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);

	}

	//戦闘終了（アクティビティの終了）
	protected void onDestroy(){
		// Teardown order matters: the blink messages are removed before the views they touch are
		// set to null.
		super.onDestroy();

		// Only what-0 messages are removed; Runnables already posted through other Handlers are
		// not cancelled here.
		timeHandler.removeMessages(0);

		//BGM停止
		sound.stopBgm();

		//サウンド用解放をし
		sound.finish();

		//ビットマップ用のメモリ開放
		Util.deleteBitmap(bitmapBg);
		Util.deleteBitmap(bitmapChar);
		// Releasing view and bitmap references after Util.deleteBitmap lets the images be
		// reclaimed once the activity is gone.
		textViewBattleSkipMark = null;
		textViewBattleCommandMark = null;
		textViewBattleInfo = null;
		textViewBattleNext = null;
		relativeLayoutBattleEffect = null;
		linearLayoutBattleNext = null;
		// Drawables are detached before the ImageView fields are cleared, so the views no longer
		// point at the deleted bitmaps.
		imageViewBattleBg.setImageDrawable(null);
		imageViewBattleBg = null;
		imageViewBattleChar.setImageDrawable(null);
		imageViewBattleChar = null;

		timeHandler = null;

		sound = null;
		loading = null;
		context = null;
		resources = null;

		//ガベージコレクション
		System.runFinalization();
		// Finalization and collection are requested explicitly right after the references are
		// dropped.
		System.gc();
	}

	//サウンド制御
	protected void onPause(){
		super.onPause();
		// BGM stops whenever the screen leaves the foreground and restarts in onResume.
		sound.stopBgm();
	}

	//サウンド制御
	protected void onResume(){
		super.onResume();
		// Starts BGM each time the activity resumes, including right after onCreate.
		sound.startBgm(2,1.0f);
	}
	
	//キーイベント処理
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//戻るボタン無効化	
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is reported as unhandled and never passed to the superclass, so the only way
			// out of a battle is through nextCommand.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	//こうげき
	public void attackCommand(View v){
		// commandLock blocks repeat taps until the enemy's non-final attack finishes in
		// showEffectDamegeFinish.
		if(commandLock != 1){//コマンド処理中ではなければ実行
			sound.startSe(R.raw.se11,0.3f);
			commandLock = 1;
			// Resets the marker to the attack position in case an earlier escape moved it down.
			commandMark = mark;
			// Incremented before the effect so the finish Runnables can check for the final turn.
			turn ++;
			showEffectAttack();
		}
	}

	//にげる
	public void escapeCommand(View v){
		if(commandLock != 1){//コマンド処理中ではなければ実行
			sound.startSe(R.raw.se11,0.3f);
			commandLock = 1;
			// Two newlines push the blinking marker down two lines, beside the escape option.
			commandMark = "\n\n" + mark;//にげるの位置に印を表示
			turn ++;
			// Escape succeeds only on the final turn and only when escape_win is non-zero;
			// escape_win is not used as a probability here. For example, with numturn 3 escape
			// succeeds only on the third command.
			if(turn == numturn && escape_win != 0){//ターン数終了かつ逃げ成功確率が０でない場合
				textViewBattleInfo.setText(resources.getString(R.string.battle_escape, enemy_name));
				battleResult = 3;//にげる成功
				result = 4;//戦闘終了
				escape = 1;
				//ランキングマップの場合は結果を送信
				if(game == 4){
					sendResult();
				}
			} else {//逃げ失敗時
				textViewBattleInfo.setText(resources.getString(R.string.battle_do_not_escape) + "\n");
				// A failed escape keeps the battle running, so the next NEXT tap starts the
				// enemy's attack.
				result = 0;//戦闘中
				//終了ターンの場合は逃げ失敗でも終了
				if(turn == numturn) escape = 1;
			}

			// Shows NEXT whether the escape succeeded or failed; nextCommand then handles the
			// stored result.
			linearLayoutBattleNext.setVisibility(View.VISIBLE);
		}
	}

	//SKIP場合はすぐ次のターンに
	public void skipCommand(View v){
		if(commandLock != 1){//コマンド処理中ではなければ実行
			// The skip label and its marker are blanked with a full-width space rather than
			// hidden.
			TextView textViewBattleSkip = (TextView)findViewById(R.id.textViewBattleSkip);
			textViewBattleSkip.setText("　");
			textViewBattleSkipMark.setText("　");
			linearLayoutBattleNext.setVisibility(View.VISIBLE);
			commandLock = 1;
			// Jumps straight to the final turn, so the outcome follows only from battle_win.
			turn =numturn;//ターン最終に合わせる
			// Only 100 counts as a win; any other value, for example 99, gives a loss.
			result = (battle_win == 100) ? 1 : 2;//戦闘勝敗を100%・0%だけチェックする
			// Called directly so the win or loss message shows at once; the next NEXT tap (result
			// 4) leaves the screen.
			nextCommand(null);
		}
	}

	//NEXTコマンドの連続処理
	public void nextCommand(View v){
		// Each NEXT tap moves the state machine one step: 0 runs the enemy attack, 1 or 2 shows
		// the outcome and sets 4, and 4 leaves.
		sound.startSe(R.raw.se11,0.3f);//SE読み込み&再生

		//0->戦闘中 1->戦闘勝利 2->戦闘敗北 3->逃げ成功 4->戦闘終了
		if(result == 0){
			// NEXT is hidden during the enemy attack; the finish Runnable shows it again only on
			// the final turn.
			linearLayoutBattleNext.setVisibility(View.GONE);
			showEffectDamege();//戦闘中は敵の攻撃エフェクト

		} else if(result == 1){//戦闘勝利（次画面への処理）
			textViewBattleInfo.setText(resources.getString(R.string.battle_win,enemy_name)+"\n");

			//ここから勝利エフェクトを処理
			AlphaAnimation winAlpha = new AlphaAnimation(1,0);
			// The enemy fades out over one second and is then left hidden.
			winAlpha.setDuration(1000);
			imageViewBattleChar.startAnimation(winAlpha);
			imageViewBattleChar.setVisibility(View.GONE);
			battleResult = 1;
			// Setting 4 here makes the next NEXT tap start the return screen.
			result = 4;//戦闘終了
			
			//ランキングマップの場合は結果を送信
			if(game == 4){
				sendResult();
			}
		} else if(result == 2){//戦闘敗北
			// The time-penalty line is added only for field battles (game 2).
			String s = "";
			if(game == 2){
				s = "\n" + resources.getString(R.string.battle_penalty, timelose);
			}
			textViewBattleInfo.setText(resources.getString(R.string.battle_lose, enemy_name) + s);
			// Loss results are not sent to the server, unlike wins and successful escapes.
			battleResult = 2;
			result = 4;//戦闘終了
		} else if(result == 4){//戦闘終了（各ステージへの戻り処理）
			// Game 4 keeps the className chosen in onCreate.
			if(game == 2){
				className = FieldActivity.class;
			} else if(game == 3){
				className = DungeonActivity.class;
			} else if(game == 4){
				//ランキングマップの場合は結果を送信済み
			}
			// The receiving screen gets the outcome (1 win, 2 loss, 3 escape) together with the
			// rewards and encounter flags.
			Intent intent = new Intent(context,className);
			intent.putExtra("result", battleResult);
			intent.putExtra("exp", exp);
			intent.putExtra("gold", gold);
			intent.putExtra("enemy_name", enemy_name);
			intent.putExtra("enemyId", enemyId);
			intent.putExtra("occupation_no", occupation_no);
			intent.putExtra("boss", boss);
			intent.putExtra("flash", flash);
			intent.putExtra("escape", escape);
			startActivity(intent);
			// finish() removes the battle from the back stack, so the player cannot return to it.
			finish();
		}
	}


	//戦闘結果をパラメータにまとめて送信
	public void sendResult(){
		String php = "http://game-host.example/api/battle_end.php";
		
		// Each of the eight values is masked, XORed with this one constant, written as eight hex
		// digits and joined with single-letter separators.
		int specialMagicNumber = 912345678;//XOR用の数字
		
		//各値をマスクして配置
		int bit00 = Integer.parseInt(customerId) & ~0;//ユーザー
		// The job id is moved up 16 bits and its top bit cleared, for example job 3 becomes
		// 0x00030000 before the XOR.
		int bit01 = occupation_no << 16 & 0x7fff0000;//職業ＩＤ
		int bit02 = gameId & 0xfffff;//ゲームＩＤ
		int bit03 = exp & 0x7fffffff;//経験値
		int bit04 = gold & 0x10ffffff;//ゴールド
		int bit05 = boss & 0x20ffffff;//0：雑魚敵 1：中ボス
		int bit06 = battleResult & 0x30ffffff;//0：戦闘中 1：戦闘勝利 2：戦闘敗北 3：逃げ成功 4：戦闘終了
		int bit07 = enemyId & 0x40ffffff;//敵のID
		
		//謎の数字でビットを反転させる
		bit00 ^= specialMagicNumber;
		// The same constant is XORed into every value; XOR with it a second time restores the
		// masked value.
		bit01 ^= specialMagicNumber;
		bit02 ^= specialMagicNumber;
		bit03 ^= specialMagicNumber;
		bit04 ^= specialMagicNumber;
		bit05 ^= specialMagicNumber;
		bit06 ^= specialMagicNumber;
		bit07 ^= specialMagicNumber;

		//ビット演算したものを0xなしの１６進数に変換
		String ss00 = Integer.toHexString(bit00);
		// toHexString writes the value unsigned without leading zeros, so a negative result
		// already has 8 digits and smaller ones are shorter.
		String ss01 = Integer.toHexString(bit01);
		String ss02 = Integer.toHexString(bit02);
		String ss03 = Integer.toHexString(bit03);
		String ss04 = Integer.toHexString(bit04);
		String ss05 = Integer.toHexString(bit05);
		String ss06 = Integer.toHexString(bit06);
		String ss07 = Integer.toHexString(bit07);
		
		//8桁にゼロ埋めして桁合わせ
		if(ss00.length() < 8) for(;ss00.length() < 8;ss00 = "0" + ss00);
		// Left-pads with zeros to exactly 8 digits, for example "1f" becomes "0000001f".
		if(ss01.length() < 8) for(;ss01.length() < 8;ss01 = "0" + ss01);
		if(ss02.length() < 8) for(;ss02.length() < 8;ss02 = "0" + ss02);
		if(ss03.length() < 8) for(;ss03.length() < 8;ss03 = "0" + ss03);
		if(ss04.length() < 8) for(;ss04.length() < 8;ss04 = "0" + ss04);
		if(ss05.length() < 8) for(;ss05.length() < 8;ss05 = "0" + ss05);
		if(ss06.length() < 8) for(;ss06.length() < 8;ss06 = "0" + ss06);
		if(ss07.length() < 8) for(;ss07.length() < 8;ss07 = "0" + ss07);
		
		//区切りのアルファベットを挟んで連結
		String ss = "a" + ss00 + "b" + ss01 + "c" + ss02 + "d" + ss03 + "e" + ss04 + "f" + ss05 + "e" + ss06 + "d" + ss07;
		// The joined string is 72 characters (eight 8-digit blocks plus eight separators), and the
		// separators are a b c d e f e d in that order.
		resultUrl = php + "?lang=" + lang + "&param=" + ss;

		// Runs the request off the UI thread; resultUrl must already be set.
		new sendResultAsync().execute();
	}
	
	//攻撃アニメーションのラインナブル処理
	private final Runnable runnableAnimationChar1 = new Runnable() {
		// Each Runnable only starts an animation, so the timing comes entirely from the delays
		// used in showEffect.
		public void run() {
			imageViewBattleChar.startAnimation(animationChar1);
		}
	};
	
	//攻撃アニメーションのラインナブル処理
	private final Runnable runnableAnimationChar2 = new Runnable() {
		public void run() {
			imageViewBattleChar.startAnimation(animationChar2);
		}
	};
	
	//背景アニメーションのラインナブル処理
	private final Runnable runnableAnimationBg1 = new Runnable() {
		public void run() {
			relativeLayoutBattleEffect.startAnimation(animationBg1);
		}
	};
	
	//背景アニメーションのラインナブル処理
	private final Runnable runnableAnimationBg2 = new Runnable() {
		public void run() {
			relativeLayoutBattleEffect.startAnimation(animationBg2);
		}
	};
	
	//攻撃エフェクト
	public void showEffect(boolean attack){
		// Posts four alternating 100 ms fades at 0, 100, 200 and 300 ms, so one flash lasts 400
		// ms, matching the 400 ms delay of the finish Runnables. true flashes the enemy image and
		// false flashes the effect overlay.
		if(attack){
			//アニメーション処理をハンドラで順番に実行
			Handler handler0 = new Handler();
			handler0.postDelayed(runnableAnimationChar1, 0);
			Handler handler1 = new Handler();
			handler1.postDelayed(runnableAnimationChar2, 100);
			Handler handler2 = new Handler();
			handler2.postDelayed(runnableAnimationChar1, 200);
			Handler handler3 = new Handler();
			handler3.postDelayed(runnableAnimationChar2, 300);
		} else {
			//アニメーション処理をハンドラで順番に実行
			Handler handler0 = new Handler();
			handler0.postDelayed(runnableAnimationBg1, 0);
			Handler handler1 = new Handler();
			handler1.postDelayed(runnableAnimationBg2, 100);
			Handler handler2 = new Handler();
			handler2.postDelayed(runnableAnimationBg1, 200);
			Handler handler3 = new Handler();
			handler3.postDelayed(runnableAnimationBg2, 300);
		}
	}
	
	//攻撃したときのエフェクト（最終ターンのクリティカルは画面全体の点滅）
	public void showEffectAttack(){
		// The enemy image always flashes; the blue full-screen flash is added only on a critical
		// final turn.
		showEffect(true);
		sound.startSe(R.raw.se17,0.6f);
		// A critical hit can happen only on the final turn when crion is 1, and its finish
		// Runnable always sets a win.
		if(turn == numturn && crion == 1){
			relativeLayoutBattleEffect.setBackgroundColor(0xff3333ff);//青くする
			relativeLayoutBattleEffect.setVisibility(View.VISIBLE);
			showEffect(false);
			Handler handle= new Handler();
			handle.postDelayed(showEffectCliticalAttackFinish,400);
		} else {
			// A normal attack finishes after the 400 ms flash.
			Handler handle= new Handler();
			handle.postDelayed(showEffectAttackFinish,400);
		}
	}
	
	//攻撃したときのダメージ表示
    private final Runnable showEffectAttackFinish = new Runnable() {
        public void run() {

    		int atkDamage;
    		// Equal bounds give a fixed damage value.
    		if(powermax == powermin){
    			atkDamage = powermax;
    		} else {
    			int randMax;
    			int randMin;
    			Random mRand = new Random(System.currentTimeMillis());
    			// Bounds are ordered first so the random range stays positive whichever of the two
    			// is larger.
    			if(powermax > powermin){
    				randMax = powermax - powermin;
    				randMin = powermin;
    			} else {
    				randMax = powermin - powermax;
    				randMin = powermax;
    			}
    			// nextInt excludes its bound, so powermin 10 and powermax 15 give 10 to 14.
    			atkDamage = mRand.nextInt(randMax) + randMin;
    		}
            textViewBattleInfo.setText(resources.getString(R.string.battle_damage1, name_player, atkDamage));
    		// NEXT appears so the player can move on to the enemy's attack or to the win.
    		linearLayoutBattleNext.setVisibility(View.VISIBLE);
    		//戦闘勝利判定
    		if(turn == numturn && battle_win == 100){
    			// Without this, result stays 0 and the next NEXT tap runs the enemy's attack.
    			result = 1;
    		}
        }
    };
    
    //クリティカル攻撃したときのダメージ表示
    private final Runnable showEffectCliticalAttackFinish = new Runnable() {
        public void run() {
        	// Hides the blue overlay, then sets it back to red, the colour of the enemy's normal
        	// attack.
        	relativeLayoutBattleEffect.setVisibility(View.GONE);
        	relativeLayoutBattleEffect.setBackgroundColor(0xffff3333);//背景色を赤に戻す

    		int atkDamage;
    		if(pcpowermax == pcpowermin){
    			atkDamage = pcpowermax;
    		} else {
    			Random mRand = new Random(System.currentTimeMillis());
    			// Damage ranges from pcpowermin up to but not including pcpowermax.
    			atkDamage = mRand.nextInt(pcpowermax - pcpowermin) + pcpowermin;
    		}
            textViewBattleInfo.setText(resources.getString(R.string.battle_damage2, name_player, atkDamage));
    		linearLayoutBattleNext.setVisibility(View.VISIBLE);
    		
   			// A critical final-turn attack wins even when battle_win is not 100.
   			result = 1;
        }
    };
	
    //攻撃を受けたときのダメージ表示
    private final Runnable showEffectDamegeFinish = new Runnable() {
        public void run() {
        	// The overlay is hidden, but its colour is left for showEffectDamege to set the next
        	// time.
        	relativeLayoutBattleEffect.setVisibility(View.GONE);

    		int difDamage;
    		if(epowermax == epowermin){
    			difDamage = epowermax;
    		} else {
    			Random mRand = new Random(System.currentTimeMillis());
    			difDamage = mRand.nextInt(epowermax - epowermin) + epowermin;
    		}
            textViewBattleInfo.setText(resources.getString(R.string.battle_damage3, enemy_name, difDamage));
    		
    		// Before the final turn, commands are unlocked here, which ends a round that began
    		// with attack or a failed escape.
    		if(turn != numturn){
    			commandLock = 0;
			} else {
				//戦闘敗北判定
    			result = 2;
				// On the final turn the player stays locked and has to press NEXT to see the loss.
				linearLayoutBattleNext.setVisibility(View.VISIBLE);
			}
        }
    };
    
    //クリティカル攻撃を受けたときのダメージ表示
    private final Runnable showEffectCliticalDamageFinish = new Runnable() {
        public void run() {
        	// Sets the colour back to red after the yellow critical flash.
        	relativeLayoutBattleEffect.setVisibility(View.GONE);
        	relativeLayoutBattleEffect.setBackgroundColor(0xffff3333);//黄色味を抜いて赤に戻す

        	int difDamage;
    		if(ecpowermax == ecpowermin){
    			difDamage = ecpowermax;
    		} else {
    			Random mRand = new Random(System.currentTimeMillis());
    			difDamage = mRand.nextInt(ecpowermax - ecpowermin) + ecpowermin;
    		}
            textViewBattleInfo.setText(resources.getString(R.string.battle_damage4, enemy_name, difDamage));
    		// A critical enemy hit can happen only on the final turn and always sets a loss.
    		linearLayoutBattleNext.setVisibility(View.VISIBLE);
    		
			//戦闘敗北判定
			result = 2;
        }
    };
	
	//攻撃を受けたときのエフェクト（画面全体の点滅）
	public void showEffectDamege(){
		// The enemy's attack is critical only on the final turn with ecrion 1: yellow overlay and
		// the critical finish instead of red and the normal finish.
		if(turn == numturn && ecrion == 1){
			relativeLayoutBattleEffect.setBackgroundColor(0xffffaa00);//黄色くする
			Handler handle= new Handler();
			handle.postDelayed(showEffectCliticalDamageFinish,400);
		} else {
			relativeLayoutBattleEffect.setBackgroundColor(0xffff3333);//赤くする
			Handler handle= new Handler();
			handle.postDelayed(showEffectDamegeFinish,400);
		}
		// The overlay is shown after its colour and finish Runnable are chosen, then flashed with
		// the same 400 ms pattern.
		relativeLayoutBattleEffect.setVisibility(View.VISIBLE);
		showEffect(false);
		sound.startSe(R.raw.se18,1.0f);
	}
}
