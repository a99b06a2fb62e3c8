/*
 * Hosts one battle screen, from the launch intent through loading, play and sending the result.
 * onCreate reads the player IDs and language, checks the network, chooses a CPU match or a match
 * against a player and picks which side is the server, then builds an empty frame. Once the
 * content holder has a size, a GameMain is created, which either connects over UDP first or goes
 * straight to an HTTP fetch of the game JSON on a worker thread. The JSON is handed back through
 * mHandler to initGame. onServerResourceLoaded then builds the field, status panel and buttons.
 * onSync and playSE serve the running game, and quitGame tears everything down once, guarded by
 * Exit.
 */
package jp.peldavio.rtb_battle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * リリース版か
	 */
	public static final boolean ReleaseFlag = true;

	/**
	 * サーバーのパス
	 */
	public static final String SERVER_ROOT = "http://server.example/game/";

	/**
	 * マップ画像ファイル群のURL
	 */
	public static final String MAP_IMG_ROOT = SERVER_ROOT + "img/map/";

	/**
	 * マップデータ群のURL
	 */
	public static final String MAP_DATA_ROOT = SERVER_ROOT + "data/";

	/**
	 * キャラ画像ファイル群のURL
	 */
	public static final String CHR_IMG_ROOT = SERVER_ROOT + "img/chr/";

	/**
	 * Set in onCreate and read by isConnecting, so isConnecting needs onCreate to have run first.
	 */
	public static MainActivity instance;

	/**
	 * 終了処理済みか
	 */
	public volatile boolean Exit;

	/**
	 * 戦闘結果送信用
	 */
	public static final String RESULT_SEND_URI =
			"http://api.example/api/vs_result.php";

	/**
	 * サーバーのIPを取得するURL
	 */
	public static final String IP_DATA_URI =
			"http://server.example/test_battle/get_ip.php";

	/**
	 * プラットフォームの情報
	 */
	public static final String PLATFORM_INFO = "1"; //プラットフォームの情報

	/**
	 * アプリ情報
	 */
	public static final String APPVER_INFO = "101";

	/**
	 * プラットフォーム
	 */
	public static final int PLATFORM_VAL = 1;

	/**
	 * アプリバージョン
	 */
	public static final int APPVER_VAL = 101;


	/**
	 * Sound effect IDs accepted by playSE; any other value plays nothing.
	 */
	public static final int SE_WALK1 = 1;
	public static final int SE_WALK2 = 2;
	public static final int SE_DAMAGE = 3;
	public static final int SE_EXPLOSION = 4;
	public static final int SE_SKILL = 5;
	public static final int SE_CANNON = 6;
	public static final int SE_PITFALL = 7;
	public static final int SE_CIRCLE = 8;
	public static final int SE_POTION = 9;
	public static final int SE_WIN = 10;
	public static final int SE_LOSE = 11;

	/**
	 * デバッグ情報地域を表示するか
	 */
	private boolean mDebugInfoSwitch = false;

	/**
	 * 結果送信を非同期に作成したスレッド
	 */
	private Thread mGameResultSendThread;

	/**
	 * プレイヤーID
	 */
	private int mPlayerID;

	/**
	 * マルチプレイヤーの対戦相手
	 */
	private int mEnemyPlayerID;

	/**
	 * ロード後コンテンツの大きさをセットする
	 */
	private int mContentsWidth;
	/**
	 * Pixel size of the content holder, recorded in onContentHolderSetted and passed to the
	 * GameMain constructor.
	 */
	private int mContentsHeight;

	private FieldView mFieldView;

	private StatusView mStatusView;

	/**
	 * CPU対戦か
	 */
	private boolean mVSCPU;

	/**
	 * Serverになるか
	 */
	private boolean mIsServer;

	/**
	 * ゲームJSONの取得先URL
	 */
	private String mGameJsonFileURI;

	/**
	 * 試合結果送信先
	 */
	private String mResultSendUri;

	/**
	 * Created in onCreate on the UI thread; worker-thread callbacks post through it so layout and
	 * game setup run on that thread.
	 */
	private Handler mHandler;

	/**
	 * GameJSONファイルの取得用Thread
	 */
	private Thread mGameJsonGetterThread;

	private Bitmap mPotionButtonBitmap1;
	private Bitmap mPotionButtonBitmap2;
	private Bitmap mSkillButtonBitmap1;
	private Bitmap mSkillButtonBitmap2;
	private Bitmap mSkillMeterBitmap;
	/**
	 * Fill colour for the filled part of the skill meter drawn in onSync.
	 */
	private Paint mSkillMeterValPaint;

	/**
	 * 下パネル
	 */
	private LinearLayout mDownPanel;

	/**
	 * ボタン
	 */
	private LinearLayout mButtonsHolder;
	private ImageButton mPotionButton;
	private ImageButton mSkillButton;
	private ImageView mSkillMeter;
	private TextView mPotionNumLabel;

	/**
	 * Rebuilt in every onResume and released and set to null in onPause, so playSE is silent while
	 * the activity is paused.
	 */
	private SoundPool mSoundPool;
	private MediaPlayer mBGMPlayer;

	/**
	 * Sample IDs returned by mSoundPool.load; they belong to the pool instance that made them and
	 * are reloaded whenever the pool is recreated.
	 */
	private int mSound_walk1;
	private int mSound_walk2;
	private int mSound_explosion;
	private int mSound_cannon;
	private int mSound_damage;
	private int mSound_circle;
	private int mSound_pitfall;
	private int mSound_skill;
	private int mSound_potion;
	private int mSound_win;
	private int mSound_lose;
	private int mSound_explosion_stream;

	/**
	 * マップ表示域
	 */
	private ContentHolder mContentHolder;

	/**
	 * 表示域ホルダ
	 */
	private FrameLayout mAppHolder;

	/**
	 * ゲームクラス
	 */
	private GameMain mGameMain;

	private TextView mDebugInfoView;

	/**
	 * Only 0 selects Japanese; 1 and every other value fall back to US English. Both the JVM
	 * default locale and the resources configuration are updated, and the chosen language code is
	 * returned.
	 */
	public static String setLocale(Context context, int localeId) {
		Locale locale;
		String lang;
		switch (localeId) {
		case 0:
			locale = Locale.JAPAN;
			lang = "ja";
			break;

		case 1:
			locale = Locale.US;
			lang = "en";
			break;

		default:
			locale = Locale.US;
			lang = "en";
			break;
		}

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
		return lang;
	}
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before anything else so isConnecting can reach the system service through it.
		instance = this;
		Exit = false;

		// 受け取ったインテントからPlayerIDを取得
		Intent it = getIntent();
		// A missing intent or a missing customerId extra ends in finish() below without building a
		// screen.
		String customerId = null;
		String enemyId = null;
		int configLang = 0;
		if (it != null) {
			customerId =it.getStringExtra("customerId");
			enemyId = it.getStringExtra("enemyId");
			configLang = it.getIntExtra("configLang", 0);
		}
		// Applied before any getString call so the error dialog below is already in the chosen
		// language.
		setLocale(this, configLang);
		if (customerId != null) {
			mPlayerID = Integer.parseInt(customerId);
			mEnemyPlayerID = Integer.parseInt(enemyId);

			// With no active connected network, only an exit dialog is shown; mHandler and the
			// layout are never created in that case.
			if (!isConnecting()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				// 設定ダイアログ
				alertDialogBuilder.setTitle(getString(R.string.start_connect_error_title));
				alertDialogBuilder.setMessage(getString(R.string.start_connect_error_text));

				// 終了ボタン押下
				alertDialogBuilder.setPositiveButton(getString(R.string.exit_button_label), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

				// AlertDialog作成＆表示
				AlertDialog ad = alertDialogBuilder.create();
				ad.show();
			}
			else {
				mHandler = new Handler();
				// An enemy ID of -1 marks a CPU match, for which the game JSON URL is known at
				// once.
				if (mEnemyPlayerID == -1) {
					// CPU対戦ではserver として扱う
					mVSCPU = true;
					mIsServer = true;
					mGameJsonFileURI = "http://server.example/game/get_game_json.php?player="
							+ mPlayerID + ":" + mEnemyPlayerID;
				}
				else {
					// 対戦相手がいる場合は、UDP接続後に取得する
					mGameJsonFileURI = null;
					// Both devices reach the same choice without talking: for IDs 5 and 9, player
					// 5 becomes the server and player 9 stays a client.
					if (mPlayerID < mEnemyPlayerID) {
						// IDの小さい方がサーバーになる
						mIsServer = true;
					}
				}
				mSkillMeterValPaint = new Paint();
				mSkillMeterValPaint.setStyle(Paint.Style.FILL);
				mSkillMeterValPaint.setARGB(255, 128, 192, 224);

				mAppHolder = new FrameLayout(this);

				// GameMain is not built here; that waits for onContentHolderSetted, which needs
				// the holder's measured size.
				mContentHolder = new ContentHolder(this);
				mAppHolder.addView(mContentHolder);
				if (mDebugInfoSwitch) {
					mDebugInfoView = new TextView(this);
					mDebugInfoView.setMaxLines(16);
					mDebugInfoView.setBackgroundColor(Color.argb(192, 96, 96, 96));
					FrameLayout.LayoutParams dbiParams = new FrameLayout.LayoutParams(600, 400);
					mAppHolder.addView(mDebugInfoView, dbiParams);
				}

				// The screen starts with only the content holder (plus the debug overlay if
				// enabled); the field and buttons come later in onServerResourceLoaded.
				setContentView(mAppHolder);
			}
		}
		else {
			finish();
		}
	}

	/**
	 * ネットワーク接続できているかを判定する。
	 */
	public boolean isConnecting() {
//		通信状態チェック (接続されていない場合は false)
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as not connected.
		return info != null ? info.isConnected() : false;
	}

	/**
	 * デバッグ情報をセットする
	 * */
	public void addDebugInfo(String debugText) {
		// Newest lines are prepended, so the latest entry is always at the top of the 16-line
		// view.
		if (mDebugInfoSwitch) {
			String text = mDebugInfoView.getText().toString();
			text = debugText + "\n" + text;
			mDebugInfoView.setText(text);
		}
	}

	/**
	 * Returns null when the resource cannot be decoded; otherwise the full-size source bitmap is
	 * recycled after scaling and only the scaled copy is kept.
	 */
	public Bitmap createScaledResourceBitmap(int bmpResId, int w, int h) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), bmpResId);
		Bitmap scaled = null;
		if (bmp != null) {
			scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
			bmp.recycle();
		}
		return scaled;
	}

	public void onContentHolderSetted(View contentholder) {
		// Reads the current width and height, so it must be called after the view has been laid
		// out; a zero size would reach GameMain unchanged.
		mContentsWidth = contentholder.getWidth();
		mContentsHeight = contentholder.getHeight();
		// The null check makes repeat calls only refresh the stored size, without creating a
		// second game or starting a second connection.
		if (mGameMain == null) {
			mGameMain = new GameMain(this, mPlayerID, mEnemyPlayerID, mContentsWidth, mContentsHeight);
			// A null URL means a player match whose URL is set only after UDP connects; otherwise
			// it is a CPU match and the fetch starts right away.
			if (mGameJsonFileURI == null) {
				// UDP 接続
				mGameMain.startConnection();
			}
			else {
				// HTTP GET
				startLoadGameJson();
			}
		}
	}

	/**
	 * UDP接続が終了した時の処理
	 */
	public void onUDPConnectDone() {
		// The URL is set before posting so the posted startLoadGameJson reads it, whichever thread
		// calls this.
		mGameJsonFileURI =
				"http://server.example/game/get_game_json.php?player="
				+ mPlayerID + ":" + mEnemyPlayerID;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startLoadGameJson();
			}
		});
	}

	/**
	 * UDP接続に失敗した時の処理
	 */
	public void onUDPConnectFail() {
		// サーバーに接続できないと思われるため、単独プレイにする
		mEnemyPlayerID = -1;
		// Falls back to a CPU match: this device becomes the server and the JSON URL uses enemy ID
		// -1.
		mVSCPU = true;
		mIsServer = true;
		// JSONファイルを取得する
		mGameJsonFileURI =
				"http://server.example/game/get_game_json.php?player="
				+ mPlayerID + ":" + mEnemyPlayerID;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startLoadGameJson();
			}
		});
	}

	/**
	 * ロード画面を出し、ゲームJSONを別スレッドで取得する
	 */
	private void startLoadGameJson() {
		// The loading screen starts on the calling thread, so this must run on the UI thread; both
		// UDP callbacks post it through mHandler for that reason.
		mContentHolder.onGameLoadingStart();

		mGameJsonGetterThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection http = null;
				InputStream is = null;
				try {
					// Any failure to build or connect reports null and ends the thread.
					http = (HttpURLConnection) new URL(mGameJsonFileURI).openConnection();
					http.setRequestMethod("GET");
					// ミリ秒
					http.setReadTimeout(1000);
					// Read timeout is 1000 ms per read, so a stalled server ends the read loop
					// through the exception path below.
					http.connect();

				}
				catch (Exception e) {
					onGameJsonLoaded(null);
					return;
				}
				// A missing stream is treated as a failed load rather than an exception.
				try {
					is = http.getInputStream();
				} catch (Exception e) {
				}
				if (is == null) {
					onGameJsonLoaded(null);
				}
				else {
					int size = -1;
					byte[] buf = new byte[512];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Reads in 512-byte chunks until end of stream or a read error; a read error
					// stops the loop but keeps whatever was already collected.
					for (;;) {
						try {
							size = is.read(buf);
						} catch (Exception ee) {
							size = -1;
						}
						if (size <= 0) {
							break;
						}
						try {
							bos.write(buf, 0, size);
						} catch (Exception e) {
						}
					}
					// An empty body is reported as null, the same as a failed connection, so
					// initGame receives either null or non-empty text.
					if (bos.size() < 1) {
						onGameJsonLoaded(null);
					}
					else {
						byte[] jsonBin = bos.toByteArray();
						// Decoded with the platform default charset.
						final String gameJson = new String(jsonBin);
						onGameJsonLoaded(gameJson);
					}
				}
			}
		});
		mGameJsonGetterThread.start();
	}

	public void onFieldViewSetted() {

		onViewSetted();
	}

	private void onViewSetted() {
	}

	public void onGameJsonLoaded(final String gameJson) {
		// Called from the worker thread; posting moves initGame onto the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initGame(gameJson);
			}
		});
	}

	private void initGame(String gameJson) {
		// quitGame sets mGameMain to null, so a fetch that finishes after quitting is dropped
		// here.
		if (mGameMain == null) {
			return;
		}
		// The null-or-JSON string from the fetch goes straight into init together with the server
		// role.
		mGameMain.init(mIsServer, gameJson);
		mGameMain.loadResource();
	}

	/**
	 * ファイルの日付を取得する
	 *
	 * @param filename
	 *            対象ファイル名
	 * */
	public long getFileDate(String filename) {
		// Returns 0 for an empty name or a missing file, so 0 also means "no file".
		long lastModifiedDate = 0L;
		if (filename == null || filename.length() < 1)
			return 0;
		// Same app-private directory that openFileInput and openFileOutput use, so dates match
		// files written by writeFile.
		String path = getFilesDir() + "/" + filename;
		File l_file = new File(path);
		if ((l_file != null) && l_file.exists()) {
			lastModifiedDate = l_file.lastModified();
		}
		return lastModifiedDate;
	}

	/**
	 * ファイル読み込み
	 *
	 * @param filename
	 *            読み込むファイルを指定
	 * @return Byte配列
	 * */
	public byte[] loadFile(String filename) {
		// Returns null when the name is empty or the file cannot be opened; an existing empty file
		// gives an empty array instead.
		byte[] bin = null;
		if (filename == null || filename.length() < 1)
			return bin;
		FileInputStream fin = null;
		try {
			fin = this.openFileInput(filename);
		} catch (Exception e) {
			fin = null;
		}
		if (fin != null) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] t = new byte[1024];
			int rl;
			for (;;) {
				rl = -1;
				try {
					rl = fin.read(t);
				} catch (Exception e) {
					rl = -1;
				}
				// The loop ends at end of stream or on a read error, so a failing read returns the
				// bytes read so far instead of null.
				if (rl < 0)
					break;

				bout.write(t, 0, rl);
			}
			try {
				fin.close();
			} catch (Exception e) {
			}
			bin = bout.toByteArray();
			try {
				bout.close();
			} catch (Exception e) {
			}
		}
		return bin;
	}

	/**
	 *
	 * ファイルに保存
	 *
	 * @param filename
	 *            書き込むファイルを指定
	 * @param data
	 *            書き込むデータ(Byte)
	 * @return ret 成否
	 * */
	public boolean writeFile(String filename, byte[] data) {
		boolean ret = false;
		// A null array is refused, but an empty array is written and creates an empty file.
		if (filename == null || filename.length() < 1 || data == null)
			return ret;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			fos = this.openFileOutput(filename, Context.MODE_PRIVATE);
		} catch (Exception e) {
			fos = null;
		}
		if (fos != null) {
			boolean err = false;
			try {
				fos.write(data);
			} catch (Exception e) {
				err = true;
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
			// Success depends only on the write; a failure while closing is ignored.
			if (err == false)
				ret = true;
		}
		return ret;
	}


	public void onServerResourceLoaded() {
		// Takes down the loading screen started in startLoadGameJson before the field is added.
		mContentHolder.onGameLoadingEnd(); // リソース読み込み終了


		// The views are handed to GameMain so it can draw into them from now on.
		mFieldView = new FieldView(this, mGameMain);
		mGameMain.setFieldView(mFieldView);

		LinearLayout.LayoutParams fieldViewParams = new LinearLayout.LayoutParams(
				mGameMain.getFieldWidth(), mGameMain.getFieldHeight());
		mContentHolder.addView(mFieldView, fieldViewParams);

		mDownPanel = new LinearLayout(this);

		mStatusView = new StatusView(this);
		mGameMain.setStatusView(mStatusView);

		// Panel sizes come from one third of the holder width. For a width of 1080, status_size is
		// 360, the status view is 720 by 277 ((int)252 × 1.1), and the bottom panel is 252 tall.
		int status_size = mContentHolder.getWidth() / 3;
		LinearLayout.LayoutParams statusViewParams = new LinearLayout.LayoutParams(status_size*2, (int)((int)(status_size*0.7)*1.1));
		mDownPanel.addView(mStatusView, statusViewParams);

		FrameLayout.LayoutParams downPanelParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						(int)(status_size*0.7));
		// The top margin equal to the field height puts the bottom panel directly under the field.
		downPanelParams.topMargin = (int) mGameMain.getFieldHeight();
		mContentHolder.addView(mDownPanel, downPanelParams);

		Bitmap bmp;
		// Four buttons' worth across the status view's width: 720 / 4.2 gives 171 pixels for a 360
		// status_size.
		int btnSize = (int) ((status_size*2) / 4.2);
		mButtonsHolder = new LinearLayout(this);
		mPotionButton = new ImageButton(this);
		bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.item);
		mPotionButtonBitmap1 = Bitmap.createScaledBitmap(bmp, btnSize, btnSize, true);
		bmp.recycle();

		bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_d);
		mPotionButtonBitmap2 = Bitmap.createScaledBitmap(bmp, btnSize, btnSize, true);
		bmp.recycle();

		LinearLayout mPotionButtonHolder = new LinearLayout(this);
		mPotionButtonHolder.setOrientation(LinearLayout.VERTICAL);

		// Buttons start with the second bitmap, the image onSync uses for the disabled state,
		// until the first onSync.
		mPotionButton.setImageBitmap(mPotionButtonBitmap2);
		mPotionButton.setPadding(0, 0, 0, 0);
		mPotionButton.setBackgroundColor(0x00000000);

		mPotionButton.setOnClickListener(this);
		mPotionButtonHolder.addView(mPotionButton, btnSize, btnSize);

		mPotionNumLabel = new TextView(this);
		mPotionNumLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Text size grows with the panel: a status_size of 360 gives 360/16 + 2 = 24.
		mPotionNumLabel.setTextSize((status_size / 16) + 2);

		mPotionNumLabel.setText("0");
		mPotionButtonHolder.addView(mPotionNumLabel, btnSize, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams potionButtonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mButtonsHolder.addView(mPotionButtonHolder, potionButtonParam);

		mSkillButton = new ImageButton(this);
		bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.skill);
		mSkillButtonBitmap1 = Bitmap.createScaledBitmap(bmp, btnSize, btnSize, true);
		bmp.recycle();

		bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.skill_d);
		mSkillButtonBitmap2 = Bitmap.createScaledBitmap(bmp, btnSize, btnSize, true);
		bmp.recycle();

		mSkillButton.setImageBitmap(mSkillButtonBitmap2);
		mSkillButton.setPadding(0, 0, 0, 0);
		mSkillButton.setBackgroundColor(0x00000000);
		mSkillButton.setOnClickListener(this);

		mSkillMeter = new ImageView(this);
		// The meter is as wide as a button and one sixth as tall, and it is redrawn in place on
		// each onSync.
		mSkillMeterBitmap = Bitmap.createBitmap(btnSize, btnSize/6, Bitmap.Config.ARGB_8888);
		mSkillMeter.setImageBitmap(mSkillMeterBitmap);

		LinearLayout mSkillButtonHolder = new LinearLayout(this);
		mSkillButtonHolder.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams skillButtonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mSkillButtonHolder.addView(mSkillButton, skillButtonParam);
		LinearLayout.LayoutParams skillButtonMeterParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mSkillButtonHolder.addView(mSkillMeter, skillButtonMeterParam);
		LinearLayout.LayoutParams skillButtonHolderParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mButtonsHolder.addView(mSkillButtonHolder, skillButtonHolderParam);

		mDownPanel.addView(mButtonsHolder);

		// BGM starts only after the field exists, loops until quitGame releases it, and is paused
		// by onPause.
		mBGMPlayer = MediaPlayer.create(this, R.raw.tb_bgm);
        mBGMPlayer.setLooping(true);
        mBGMPlayer.start();
	}

	public void onSync() {
		// Exit stops UI updates after quitGame, since mGameMain is null from then on.
		if (Exit == false) {
			setPotionNum(mGameMain.getPlayer(0).Potion);
			// Potion is enabled only when player 0 can act and has at least one potion left.
			if (mGameMain.getPlayer(0).canAction() && mGameMain.getPlayer(0).Potion > 0) {
				mPotionButton.setImageBitmap(mPotionButtonBitmap1);
				mPotionButton.setEnabled(true);
			}
			else {
				mPotionButton.setImageBitmap(mPotionButtonBitmap2);
				mPotionButton.setEnabled(false);
			}
			if (mGameMain.getPlayer(0).canSkill()) {
				mSkillButton.setImageBitmap(mSkillButtonBitmap1);
				mSkillButton.setEnabled(true);
			}
			else {
				mSkillButton.setImageBitmap(mSkillButtonBitmap2);
				mSkillButton.setEnabled(false);
			}
			// Drawing goes straight into the bitmap the ImageView shows: first the dark
			// background, then the filled part.
			Canvas cv = new Canvas(mSkillMeterBitmap);
			cv.drawARGB(255, 16,  24, 32);
			mSkillMeter.setImageBitmap(mSkillMeterBitmap);
			// スキルポイントは1000で満タン
			int w = (int)(mSkillMeterBitmap.getWidth() * (mGameMain.getPlayer(0).SkillPoint / 1000.0));
			// The filled width is proportional to SkillPoint out of 1000; for a 171-pixel meter,
			// 500 points fills (int)(171 × 0.5) = 85 pixels.
			cv.drawRect(0, 0, w, mSkillMeterBitmap.getHeight(), mSkillMeterValPaint);
		}
	}

	private void setPotionNum(int potion) {
		mPotionNumLabel.setText(Integer.toString(potion));
	}

	public void playSE(int id) {
		// 99 は終了状態
		if (mGameMain.getAppStatus() != 99) {
			// A null pool means the activity is paused, and the sound is dropped silently.
			if (mSoundPool != null) {
				switch(id) {
				case SE_WALK1:
					mSound_explosion_stream = mSoundPool.play(mSound_walk1, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_WALK2:
					mSound_explosion_stream = mSoundPool.play(mSound_walk2, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_DAMAGE:
					mSound_explosion_stream = mSoundPool.play(mSound_damage, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_EXPLOSION:
					mSound_explosion_stream = mSoundPool.play(mSound_explosion, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_SKILL:
					mSound_explosion_stream = mSoundPool.play(mSound_skill, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_CANNON:
					mSound_explosion_stream = mSoundPool.play(mSound_cannon, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_PITFALL:
					mSound_explosion_stream = mSoundPool.play(mSound_pitfall, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_CIRCLE:
					mSound_explosion_stream = mSoundPool.play(mSound_circle, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_POTION:
					mSound_explosion_stream = mSoundPool.play(mSound_potion, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_WIN:
					mSound_explosion_stream = mSoundPool.play(mSound_win, 1.0f, 1.0f, 0, 0, 1);
					break;
				case SE_LOSE:
					mSound_explosion_stream = mSoundPool.play(mSound_lose, 1.0f, 1.0f, 0, 0, 1);
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Up to 8 streams can play at once; all samples are reloaded because onPause released the
		// previous pool.
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        mSound_walk1 = mSoundPool.load(getApplicationContext(), R.raw.walk1, 1);
        mSound_walk2 = mSoundPool.load(getApplicationContext(), R.raw.walk2, 1);
        mSound_explosion = mSoundPool.load(getApplicationContext(), R.raw.explosion, 1);
        mSound_cannon = mSoundPool.load(getApplicationContext(), R.raw.cannon, 1);
        mSound_damage = mSoundPool.load(getApplicationContext(), R.raw.damage, 1);
        mSound_circle = mSoundPool.load(getApplicationContext(), R.raw.circle, 1);
        mSound_pitfall = mSoundPool.load(getApplicationContext(), R.raw.pitfall, 1);
        mSound_skill = mSoundPool.load(getApplicationContext(), R.raw.skill, 1);
        mSound_potion = mSoundPool.load(getApplicationContext(), R.raw.potion, 1);
        mSound_win = mSoundPool.load(getApplicationContext(), R.raw.win_battle, 1);
        mSound_lose = mSoundPool.load(getApplicationContext(), R.raw.lose_battle, 1);
	}

	@Override
	public void onPause() {
		// Releasing the pool here makes its sample IDs invalid; onResume loads new ones.
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		// Only paused here, so the same player can be restarted; it is released in quitGame.
		if (mBGMPlayer != null) {
	        mBGMPlayer.pause();
		}
		super.onPause();
	}

	@Override
	public void onUserLeaveHint(){
		//ゲーム終了
		quitGame();
	}

	@Override
	public void onDestroy() {
		// Skips a second teardown when quitGame already ran, for example from onUserLeaveHint.
		if (Exit == false) {
			quitGame();
		}
		super.onDestroy();
	}

	/**
	 * 試合終了
	 * @param result
	 */
    public void onResult(int result) {
		// A non-null URL means a result was already sent, so only the first call to onResult acts.
		if (mResultSendUri == null) {
			switch(result) {
			case 1:
				playSE(SE_WIN);
				break;

			case 2:
				playSE(SE_LOSE);
				break;
			}
			// Results 1 and 2 play win and lose sounds; other values play nothing but are still
			// sent.
			mGameMain.ConnectDeletePlayer();

			// パラメータは 01:xx_02:yy... の形式
			// それぞれの値に key で xor をかけ、16進数にして送信する
			int gameType = 1;
			int gameId = mGameMain.getPlayer(0).GameID;
			int customerId = mGameMain.getPlayer(0).ID;
			// 符号を考慮しないようにする
			gameType &= 0x7FFFFFFF;
			// Masking clears the sign bit, so a negative value such as -1 becomes 0x7FFFFFFF and
			// every hex field has no sign.
			gameId &= 0x7FFFFFFF;
			customerId &= 0x7FFFFFFF;
			result &= 0x7FFFFFFF;

			int key = 912345678;
			// All four values are XORed with the same key before being encoded as hex.
			gameType ^= key;
			gameId ^= key;
			customerId ^= key;
			result ^= key;

			// Fields are numbered 01 to 04 and joined with underscores, in the format
			// "01:hex_02:hex_03:hex_04:hex".
			String s = "01:" + Integer.toHexString(gameType) +
					"_02:" + Integer.toHexString(gameId) +
					"_03:" + Integer.toHexString(customerId) +
					"_04:" + Integer.toHexString(result);

			mResultSendUri = RESULT_SEND_URI + "?param=" + s;

			// Sent as a GET on its own thread; the response body is read and thrown away, and only
			// success or failure reaches onGameResultSended.
			mGameResultSendThread = new Thread(new Runnable(){
				@Override
				public void run() {
					HttpURLConnection http = null;
					InputStream is = null;
					try {
						http = (HttpURLConnection) new URL(mResultSendUri)
								.openConnection();
						http.setRequestMethod("GET");
						// ミリ秒
						http.setReadTimeout(1000);
						http.connect();

					} catch (Exception e) {
						onGameResultSended(false);
						return;
					}
					try {
						is = http.getInputStream();
					} catch (Exception e) {
					}
					if (is == null) {
						onGameResultSended(false);
					} else {
						int size = -1;
						byte[] buf = new byte[512];
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						for (;;) {
							try {
								size = is.read(buf);
							} catch (Exception ee) {
								size = -1;
							}
							if (size <= 0) {
								break;
							}
							try {
								bos.write(buf, 0, size);
							} catch (Exception e) {
							}
						}
						try {
							bos.close();
						} catch (Exception e) {
						}
						// Success means a stream was opened and read to the end, whatever the body
						// contained.
						onGameResultSended(true);
					}
				}
			});
			mGameResultSendThread.start();
		}
	}

    private void onGameResultSended(boolean isSended) {
	}

	/**
     * ゲーム終了処理
     */
    public void quitGame() {
    	// Set first so onSync and onDestroy see the shutdown before the game is destroyed.
    	Exit = true;
		if (mGameMain != null) {
			mGameMain.onDestroy();
			mGameMain = null;
		}

		if (mBGMPlayer != null) {
			mBGMPlayer.stop();
			mBGMPlayer.release();
			mBGMPlayer = null;
		}

		// 試合結果を送信するスレッドが終了するのを待つ
		// 300ms 待っても終了しない場合は、諦める
		if (mGameResultSendThread != null && mGameResultSendThread.isAlive()) {
			// Waits at most 300 ms for the result thread; if it is still running, finish goes
			// ahead without it.
			try {
				mGameResultSendThread.join(300);
			}
			catch (Exception e) {
			}
		}
        finish();
	}

    /**
     * ボタンが押された時の処理
     */
	@Override
	public void onClick(View view) {
		// Skill clicks are passed to GameMain with no sound here.
		if (view == mSkillButton) {
			mGameMain.onSkillButtonClick();
		}
		if (view == mPotionButton) {
			mGameMain.onPotionButtonClick();
			// 9 is SE_POTION, so a potion click always plays the potion sound along with the
			// click.
			playSE(9);
		}
	}
}
