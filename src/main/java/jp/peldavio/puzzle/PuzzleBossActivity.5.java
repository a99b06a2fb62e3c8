package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import java.net.DatagramPacket;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {
	private class loadImageBgAsync extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return Util.getImageBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				// Keeps the bottom 73% of the image and drops the top 27%. For a height of 1000
				// the crop starts at y 270 and is 730 high, which stays inside the bitmap.
				int ch = (int)((float)bh * 0.73f);
				int startY = (int)((float)bh * 0.27f);
				Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, startY, bw, ch, null, true);
				ImageView imageViewBg = (ImageView) findViewById(R.id.imageViewBg);
				imageViewBg.setImageBitmap(bitmap2);
				// The flag is set before showStartLog so the log can tell whether both images have
				// arrived. A null result leaves the flag false and shows no update.
				loadImageBg = true;
				showStartLog();
			}
		}
	}

	private class loadImageEnemyAsync extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return Util.getImageBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				enemyData[0].setBitmaps(bitmap);
				setEnemyImage(5);
				// The enemy bitmaps must be set before setEnemyImage reads them. The flag is then
				// checked by showStartLog together with the background flag.
				loadImageEnemy = true;
				showStartLog();
			}
		}
	}

	public void loadImageEnemy(String url) {
		new loadImageEnemyAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public void loadImageBg(String url) {
		new loadImageBgAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public void showStartLog() {
		StringBuilder sb = new StringBuilder();
		String info;
		// "Done" only shows once both images have loaded; until then the loading text stays.
		if (loadImageBg && loadImageEnemy) {
			info = resources.getString(R.string.connect_info4);
		} else {
			info = resources.getString(R.string.connect_info1);
		}
		sb.append(resources.getString(R.string.connect_info3));
		sb.append(info);
		sb.append("\n");

		// Slot 0 is the local player; only human slots 1..3 with a non-empty name are listed.
		for (int i = 1; i < 4; i++) {
			int length = playerData[i].name.length();
			if (!playerData[i].cpu && length != 0) {
				if (playerData[i].receiveStart) {
					info = resources.getString(R.string.connect_info4);
				} else {
					info = resources.getString(R.string.connect_info2);
				}
				// 7文字まで.
				String name = (length > 7) ? playerData[i].name.substring(0, 7) : playerData[i].name;
				sb.append("\n　");
				sb.append(name);
				sb.append("：");
				sb.append(info);
			}
		}
		TextView textViewLoadingInfo = (TextView) findViewById(R.id.textViewLoadingInfo);
		textViewLoadingInfo.setText(sb.toString());
	}

	public void gameStart() {
		// Guard so that repeated calls start the game view and its animations only once.
		if (!showGameView) {
			showGameView = true;
			Util.log("gameStart()");
			loading.stop();
			findViewById(R.id.linearLayoutLoading).setVisibility(View.INVISIBLE);
			// If the game is already finished, loading is still hidden but the board and start
			// sequence are skipped.
			if (!finish) {
				surfaceView.setVisibility(View.VISIBLE);
				// 敵表示開始.
				View view = findViewById(idLayoutEnemy[0]);
				view.startAnimation(alphaIn1);
				// ポイントメッセージ.
				showWinPointMessage(true, winPoint);
				// メッセージ表示.
				showMessageView(true);
				// スタートアニメーション.
				showGameStartReady();
			}
		}
	}

	public void showWinPointMessage(boolean start, int _winPoint) {
		// Colour comes from the field winPoint, not from _winPoint, so the result message shows
		// the lose points in the colour of the current winPoint. 160 or more is cyan, 80 or less
		// is red, anything between is yellow.
		if (winPointEnable != 0) {
			int textColor = 0xFFFFFF00;
			if (winPoint >= 160) {
				textColor = 0xFF00FFFF;
			} else if (winPoint <= 80) {
				textColor = 0xFFFF3333;
			}
			TextView textView = (TextView) findViewById(R.id.textViewWinPointMessage);
			textView.setTextColor(textColor);
			textView.setVisibility(View.VISIBLE);

			if (start) {
				textView.setText(resources.getString(R.string.win_point_start_message, _winPoint));
				textView.startAnimation(alphaIn2);
			} else {
				textView.setText(resources.getString(R.string.win_point_result_message, _winPoint));
				textView.startAnimation(alphaIn3);
			}
		}
	}

	public AlphaAnimation getAlphaAnimation(float a, float b, int duration, int offset) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(a, b);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setStartOffset(offset);
		return alphaAnimation;
	}

	public void loadJson(String url) {
		new loadJsonAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public void loadJsonPost() {
		// デッキ設定.
		setItemDeck(playerData[0].deck);
		// アイテムボタンイメージ設定.
		setItemButton();
		// 敵パラメータ設定.
		setEnemyParam();

		// ready is set before the receive thread starts and before the timer, so incoming messages
		// see the finished setup.
		ready = true;
		// 受信スレッド.
		new ReceiveLoop().start();
		// タイマー開始.
		startTimer();
		// CPUの連携開始.
		if (cpu) {
			sendMessage(101);
		}
	}

	public int getRandParam(int param) {
		// Spread of roughly ±20%: param 100 gives a value between 80 and 120 inclusive. Small
		// inputs such as 0 or 1 truncate to 0, so 0 is forced up to 1.
		int min = (int)((float)param * 0.8f);
		int max = (int)((float)param * 1.2f);
		int rand = (max - min) + 1;
		rand = (int)(Math.random() * rand) + min;
		if (rand == 0) {
			rand = 1;
		}
		return rand;
	}

	public void setEnemyParam() {
		// Bossの敵画像読み込み.
		String url = "http://puzzle-server.example" + enemyData[0].image;
		loadImageEnemy(url);
		// 攻撃力・防御力を素早さで補正.
		playerData[0].str += (int)Math.round((double)playerData[0].agi / 2.0);
		playerData[0].def += (int)Math.round((double)playerData[0].agi / 2.0);
		// 連携・連続攻撃補正.
		if (playerData[0].agi - enemyData[0].agi > 0) {
			// Extra hits only when the player is faster: agi 30 vs enemy agi 20 gives (30/20 - 1)
			// * 10 = 5. The value is capped at 20, so a ratio of 3.0 or more counts as 20.
			playerFend = (int)Math.round(((double)playerData[0].agi * 1.0 / (double)enemyData[0].agi - 1.0) * 10.0);
			if (playerFend > 20) {
				playerFend = 20;
			}
		} else {
			// Otherwise only a strictly faster enemy gets a bonus; with equal speed neither side's
			// value is touched.
			if (enemyData[0].agi - playerData[0].agi > 0) {
				enemyFend = (int)Math.round(((double)enemyData[0].agi * 1.0 / (double)playerData[0].agi - 1.0) * 10.0);
				if (enemyFend > 20) {
					enemyFend = 20;
				}
			}
		}
		
		// 基本ダメージ(80%～120%).
		double d = Math.random() * 41.0;
		int n = (int)d;
		n += 80;
		double m = n * 0.01;
		// str 50, enemy def 30 and m 1.10 give (100 - 30) * 1.10 = 77.0. A def above twice str
		// makes this negative.
		paramDamage = ((double)playerData[0].str * 2.0 - enemyData[0].def) * m;

		// 体力設定.
		TextView textViewMaxHp = (TextView) findViewById(R.id.textViewHpMaxEnemy0);
		textViewMaxHp.setText(String.valueOf(enemyData[0].hpMax));
		textViewHpEnemy0.setText(String.valueOf(enemyData[0].hp));
	}

	public void setItemButton() {
		setButtonImage(0);
		setButtonImage(1);
		setButtonImage(2);
		setButtonImage(3);
		setButtonImage(4);
	}

	public void setButtonImage(int index) {
		int position = index + 1;
		int id = itemIds[index];
		String imageName = itemCodes[index];
		// The ids are looked up by name, so the layout must hold imageViewItem1..5 and
		// textViewItem1..5 for indexes 0..4.
		int imageView = getId("imageViewItem" + position, "id");
		int textView = getId("textViewItem" + position, "id");
		int image = 0;
		int text = 0;
		// An id of 0 means an empty slot: it gets a black image and keeps its current label text.
		if (id == 0) {
			image = R.drawable.battle_item_black;
		} else {
			image = getId(imageName, "drawable");
			text = getId("battle_item_name" + id, "string");
		}
		ImageView item = (ImageView) findViewById(imageView);
		TextView itemText = (TextView) findViewById(textView);
		item.setImageResource(image);
		if (text != 0) {
			itemText.setText(resources.getString(text));
		}
	}

	public void resetTarget() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 2; col++) {
				int color;
				// Row 0 is always drawn in the dim colour. In the other rows only the selected
				// target's current position is highlighted.
				if (row == 0) {
					// 半透明の白.
					color = 0x66FFFFFF;
				} else {
					// 選択中のターゲットか判定.
					if (row == target && col == playerData[target].position) {
						// 緑.
						color = 0xDD00FF99;
					} else {
						// 非選択色.
						color = 0x00FFFFFF;
					}
				}
				ImageView target2 = (ImageView) findViewById(idTargetPlayer[row][col]);
				target2.setImageResource(R.drawable.target2);
				target2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// ターゲット選択時アニメーション.
	public AlphaAnimation getAnimationSetTarget() {
		AlphaAnimation a0 = new AlphaAnimation(1.0f, 0.0f);
		// Four reverse repeats give five 300 ms passes, about 1.5 s, with a sound on each repeat.
		a0.setRepeatCount(4);
		a0.setRepeatMode(Animation.REVERSE);
		long duration = 300;
		a0.setDuration(duration);

		a0.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				sound.startSe(R.raw.se72, 0.2f);
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		return a0;
	}

	public AnimationSet getAnimationSetGameStart() {
		long duration = 100;
		ScaleAnimation up = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation down = new ScaleAnimation(1.2f, 0.0f, 1.2f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// It grows in for 300 ms, holds, then shrinks from 1000 ms to 1300 ms. Fill-after keeps
		// the shrunk state so the text stays hidden.
		up.setDuration(duration * 3);
		down.setDuration(duration * 3);
		down.setStartOffset(duration * 10);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(up);
		animationSet.addAnimation(down);
		animationSet.setFillAfter(true);
		return animationSet;
	}

	public void showGameStartReady() {
		AnimationSet animationSet = getAnimationSetGameStart();
		animationSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Message 103 moves on to the next step of the start sequence 100 ms after "Ready"
				// disappears.
				sendMessageDelayed(103, 100);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
		textViewGameStart.setText(resources.getString(R.string.ready));
		textViewGameStart.setTextColor(0xFFFFFF00);
		textViewGameStart.startAnimation(animationSet);
	}

	public void showGameStartGo() {
		AnimationSet animationSet = getAnimationSetGameStart();
		animationSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				alphaIn2.cancel();
				findViewById(R.id.textViewYou).startAnimation(alphaOut7);
				TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
				textViewGameStart.setText("");
				// メッセージ非表示.
				showMessageView(false);
				// タッチロック解除.
				surfaceView.setLock(false);
				// Canvas初期化.
				surfaceView.drawCanvas();
				// ゲーム開始.
				long systemTime = System.currentTimeMillis();
				// The start time of the remote players is reset to the same moment that play
				// begins.
				playerData[1].time = systemTime;
				playerData[2].time = systemTime;
				playerData[3].time = systemTime;
				// start is set last, after the board is unlocked and redrawn, so play only begins
				// once the view is ready.
				timeCounter = timeCounterMax;
				start = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		TextView textViewGameStart = (TextView) findViewById(R.id.textViewGameStart);
		textViewGameStart.setText(resources.getString(R.string.go));
		textViewGameStart.startAnimation(animationSet);
	}

	public void showGameOver(int result) {
		// finish makes this run once; later calls such as a second result do nothing.
		if (!finish) {
			Util.log("showGameOver()");
			finish = true;
			systemData.result = result;

			// BGM停止.
			sound.stopBgm();
			// ダークネスブレイク.
			darknessPlayerBreak();
			// アイテムボタン非表示.
			showItemView(false);
			// メッセージ非表示.
			showMessageView(false);
			// アドバイス非表示.
			hiddenAdvice();
			// タッチロック.
			surfaceView.setLock(true);
			surfaceView.setFinish(true);
			resetComboChain();

			// エフェクト.
			long duration = 2000;
			ScaleAnimation upAnimation = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ScaleAnimation downAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			upAnimation.setDuration(duration);
			downAnimation.setDuration(duration);
			downAnimation.setStartOffset(duration);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(upAnimation);
			animationSet.addAnimation(downAnimation);
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// For a win, message 108 is sent from whichever finishes second, this
					// animation or the 5000 ms delay, since mvp is set by the first of them.
					if (systemData.result == 1) {
						if (mvp) {
							sendMessageDelayed(108, 500);
						} else {
							mvp = true;
						}
					} else if (systemData.result == 2) {
						showMessageView(true);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			TextView textViewGameOver = (TextView) findViewById(R.id.textViewGameOver);
			AlphaAnimation alphaAnimation = getAlphaAnimation(0.0f, 1.0f, 2000, 2000);

			int id = 0;
			if (result == 1) {
				sound.startSe(R.raw.jingle13, 1.0f);
				textViewGameOver.setText(resources.getString(R.string.we_win));
				textViewGameOver.setTextColor(0xFF00FFFF);
				if (winPointEnable == 1) {
					id = R.id.textViewMvpMessage;
				} else {
					id = R.id.imageViewEndButton;
				}
				sendMessageDelayed(108, 5000);
			} else if (result == 2) {
				sound.startSe(R.raw.jingle14, 1.0f);
				textViewGameOver.setText(resources.getString(R.string.we_lose));
				textViewGameOver.setTextColor(0xFFFF3333);
				id = R.id.imageViewEndButton;
				// ポイント負け.
				if (winPointEnable == 1 && disconnect == 0) {
					// 敗北ポイントに使用アイテム数を足す.
					int loseP = playerData[0].useItem + 3;
					sendResult(result, loseP);
					showWinPointMessage(false, loseP);
				}
			}
			textViewGameOver.startAnimation(animationSet);
			// id stays 0 if the result is neither 1 nor 2, and findViewById(0) would then return
			// null.
			findViewById(id).setVisibility(View.VISIBLE);
			findViewById(id).startAnimation(alphaAnimation);

			// Starts the fade of the board from alpha 255. drawCanvasAlpha then repeats itself.
			sendMessageDelayed(25, 255, 500);
		}
	}

	private void showDialogMvp() {
		// Shown at most once per activity, and only when win points are on.
		if (winPointEnable != 0 && !showDialogMvp) {
			Util.log("showDialogMvp");
			showDialogMvp = true;
			// メッセージ非表示.
			findViewById(R.id.textViewMvpMessage).setVisibility(View.INVISIBLE);
			findViewById(R.id.textViewMvpMessage).startAnimation(getAlphaAnimation(1.0f, 0.0f, 500, 0));
			// ダイアログメッセージ作成.
			String dialogMessage = PuzzleBossMvp.getDialogMessage(this, resources, winPoint);
			// MVPダイアログ.
			TextView titleView = new TextView(this);
			titleView.setTextColor(0xFF99CCFF);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			titleView.setText(resources.getString(R.string.mvp_title));
			titleView.setGravity(Gravity.CENTER);
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setCustomTitle(titleView);
			ad.setMessage(dialogMessage);
			ad.setCancelable(false);
			ad.setPositiveButton(resources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sound.startSe(R.raw.se11, 0.3f);
						findViewById(R.id.imageViewEndButton).setVisibility(View.VISIBLE);
						dialog.dismiss();
						showDialogResult();
					}
				}
			);
			ad.show();
		}
	}

	public void drawCanvasAlpha(int alpha) {
		// It steps down by 8 every 50 ms, so from 255 it takes 32 steps, about 1.6 s, to clamp at
		// 0 and stop.
		int value = alpha - 8;
		if (value < 0) {
			value = 0;
		}
		surfaceView.drawCanvasAlpha(value);
		if (value != 0) {
			sendMessageDelayed(25, value, 50);
		}
	}

	public void showEnemyDamage(int target) {
		if (playerData[target].attack != 0) {
			// トータルダメージ記録.
			playerData[target].totalDamage += playerData[target].attack;
			// SE.
			sound.startSe(R.raw.pzb_enemy_damage, 1.0f);
			// ダメージ表示.
			String s = "textViewDamageEnemy" + target;
			int id = getId(s, "id");
			TextView textViewDamageEnemy = (TextView) findViewById(id);
			// 自分のダメージは色変更.
			if (target == 0) {
				textViewDamageEnemy.setTextColor(0xFF00CCFF);
				textViewDamageEnemy.setTextSize(30.0f);
			}
			textViewDamageEnemy.setText(String.valueOf(playerData[target].attack));
			textViewDamageEnemy.startAnimation(alphaOutDamageEnemy[target]);
			// 体力ゲージ.
			progressViewEnemy[0].setProgress(enemyData[0].hp);
			// 体力値.
			textViewHpEnemy0.setText(String.valueOf(enemyData[0].hp));
			// ピンチ.
			checkEnemyPinch();
		}
	}

	public void showEnemyPoison() {
		if (!finish) {
			float r = 0.015f;
			if (enemyData[0].poison == 1) {
				r = 0.0035f;
			}
			// The poison tick is 1.5% of max HP, or 0.35% when poison is 1: hpMax 10000 gives 150
			// or 35.
			int poison = (int)((float)enemyData[0].hpMax * r);
			// ホストのみダメージ計算.
			if (host) {
				systemData.poison = poison;
				enemyDamage(4);
			}
			// SE.
			sound.startSe(R.raw.se25, 1.0f);
			// ダメージ表示.
			TextView textViewDamageEnemy = (TextView) findViewById(R.id.textViewPoisonEnemy0);
			textViewDamageEnemy.setText(String.valueOf(poison));
			textViewDamageEnemy.startAnimation(alphaOutDamageEnemy[4]);
			// 体力ゲージ.
			progressViewEnemy[0].setProgress(enemyData[0].hp);
			// ピンチ.
			checkEnemyPinch();
		}
	}

	// 受信スレッド.
	private class ReceiveLoop extends Thread {
		@Override
		public void run() {
			// A datagram over 1024 bytes is cut off at the buffer size. Only payloads starting
			// with ":" are passed on.
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			while (receiveLoop) {
				try {
					socket.receive(packet);
					String _data = new String(buf, 0, packet.getLength());
					if (_data.startsWith(":")) {
						sendMessage(1, _data);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private PuzzleBossPlayerData playerData[] = new PuzzleBossPlayerData[4];
	private PuzzleBossEnemyData enemyData[] = new PuzzleBossEnemyData[1];
	private PuzzleBossSystemData systemData = new PuzzleBossSystemData();

	private boolean host;
	private boolean cpu;
	private AlphaAnimation alphaIn1;
	private AlphaAnimation alphaIn2;
	private AlphaAnimation alphaIn3;
	private AnimationDrawable loading;

	private PuzzleSurfaceView surfaceView;
	private CustomProgressView[] progressViewEnemy = new CustomProgressView[1];

	// ダメージ表示アニメーション.
	private AlphaAnimation[] alphaOutDamageEnemy = new AlphaAnimation[5];

	private int[] itemIds;
	private String[] itemCodes;

	// 敵レイアウトID.
	private int[] idLayoutEnemy;
	// 攻撃対象プレイヤー.
	private int[][] idTargetPlayer;
	private int target;

	private boolean finish;
	private boolean ready;
	private boolean start;

	// 制限時間リセット用.
	private int timeCounter;
	// 制限時間設定値.
	private int timeCounterMax;
	private boolean loadImageBg;
	private boolean loadImageEnemy;

	private boolean showDialogMvp;
	private boolean showGameView;

	private AlphaAnimation alphaOut7;
	private TextView textViewHpEnemy0;

	private int enemyFend;
	private int playerFend;
	private double paramDamage;
	private Resources resources;
	private SoundLite sound;

	private int winPoint;
	private int winPointEnable;
	private int disconnect;
	private boolean mvp;
}
