package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {

	private Context context;//コンテキスト

	private PuzzleBossPlayerData[] playerData =//プレイヤーデータ
			new PuzzleBossPlayerData[4];

	private PuzzleBossEnemyData[] enemyData =//敵データ
			new PuzzleBossEnemyData[1];

	private SparseIntArray hashMapIndex;//IDとインデックス

	private Resources resources;//リソース

	private SoundLite sound;//サウンド

	private PuzzleItem puzzleItem;//アイテム
	private FrameLayout frameLayoutBattleMessage;
	private FrameLayout frameLayoutBattleItem;//アイテム
	private TranslateAnimation translateItemViewIn;//アイテム
	private TranslateAnimation translateItemViewOut;//アイテム
	private TranslateAnimation translateMessageViewIn;
	private TranslateAnimation translateMessageViewOut;

	private boolean start;//開始
	private boolean finish;//終了
	private boolean cpu;//CPU操作
	private boolean host;//ホスト

	private boolean itemLock;//アイテムロックフラグ

	private CustomProgressView[]//HPなどのプログレスバー
			progressViewPlayer = new CustomProgressView[4];

	private AlphaAnimation[] alphaOutMessagePlayer
			= new AlphaAnimation[4];

	private AlphaAnimation[][] animationTarget;

	private AnimationDrawable loading;//ローディング

	private int target;//ターゲット
	private int itemIndex;

	private int disconnect;//ネットワーク切断フラグ

	private int[] idIndex;

	private int[] itemIds;//アイテムIDs

	private String[] itemCodes;//アイテムコードs

	private int[] idEffectPlayer;

	private int battleHeight;
	private int playerHeight;
	private int playerWidth;
	private int startTop;
	private int enemyWidth;

	private int gold;//GOLD
	private int exp;//EXP

	private int[] idTextMessage;

	private boolean receiveStart;

	private int[][] idTargetPlayer;

	private enum NetworkStatus {//ネットワーク状態

		OFF,

		MOBILE,

		WIFI,

		WIMAX,

		LTE
	}

	private NetworkStatus networkStatus;//ネットワーク状態

	private BroadcastReceiver connectivityActionReceiver;//ネットワーク監視

	/**
	 * Only a real change of position moves the view and plays the sound, so repeating the same
	 * position does nothing.
	 */
	private void recvPlayerPosition(int index, int position) {
		if (playerData[index].position != position) {
			playerData[index].position = position;
			setLayoutParamsPlayer(index, battleHeight, playerWidth, playerHeight, startTop, enemyWidth);

			sound.startSe(R.raw.se71, 1.0f);

			// When the moved player is the current target, the highlight is cleared everywhere and
			// redrawn on the view for the new position.
			if (index == target) {
				resetTargetAll();

				int positionNew = playerData[index].position;
				ImageView imageViewNew = (ImageView) findViewById(idTargetPlayer[index][positionNew]);
				imageViewNew.setColorFilter(0xdd00ff99, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void recvPlayerComboIndex(String idStr, String ciStr) {
		// The limit -1 keeps trailing empty fields, so "1,2,," still yields four entries and the
		// empty ones fail in parseInt instead of being dropped.
		String[] ids = idStr.split(",", -1);
		String[] cis = ciStr.split(",", -1);

		// Always reads exactly four entries from each list; a shorter list throws, and an id not
		// in hashMapIndex maps to index 0.
		for (int i = 0; i < 4; i++) {
			int index = hashMapIndex.get(Integer.parseInt(ids[i]));
			int comboIndex = Integer.parseInt(cis[i]);
			playerData[index].comboIndex = comboIndex;

			// Index 0 marks the start of a combo; any later index removes the effect image shown
			// for that player.
			if (comboIndex == 0) {
				sendMessage(26, index, R.drawable.effect_cc_char1_4);//コンボ開始
			}
			else {
				removeImage(idEffectPlayer[index]);
			}

			((TextView) findViewById(idIndex[index])).setTextColor(Color.WHITE);

			// A combo index of 10 clears the label; any other value is shown one-based, so 0
			// displays as "1".
			if (comboIndex == 10) {
				((TextView) findViewById(idIndex[index])).setText("");
			}
			else {
				((TextView) findViewById(idIndex[index])).setText(String.valueOf(playerData[index].comboIndex + 1));
			}
		}
	}

	@SuppressLint("NewApi")
	private void recvPlayerDamagePosition(String idStr, String poStr) {
		// Message 7 is queued 1.5 s ahead, before the markers below are drawn.
		sendMessageDelayed(7, 1500);

		String[] ids = idStr.split(",", -1);
		String[] pos = poStr.split(",", -1);

		// Each of the four players gets a danger marker on the reported position, with any target
		// tint cleared first.
		for (int i = 0; i < 4; i++) {
			int index = hashMapIndex.get(Integer.parseInt(ids[i]));
			int position = Integer.parseInt(pos[i]);

			ImageView imageView = (ImageView) findViewById(idTargetPlayer[index][position]);

			imageView.setImageResource(R.drawable.pzb_danger);
			imageView.setColorFilter(null);
			imageView.startAnimation(animationTarget[index][position]);
		}
	}

	/**
	 * Runs when a player's connection drops; the player is marked as finished receiving, so
	 * nothing more is awaited from them.
	 */
	private void connectError(int index) {
		playerData[index].connect = 0;
		playerData[index].receiveFinish = true;

		// Before receiveStart the player is treated as dead and removed; after it, they take
		// damage equal to their whole HP and can no longer be revived.
		if (!receiveStart) {
			playerData[index].dead = true;
			playerData[index].hp = 0;
			progressViewPlayer[index].setProgress(playerData[index].hp);
			showPlayerDead(index);
			removeIndex(index);
		}
		else {
			playerData[index].reraise = 0;//蘇生なし

			setUseItemVisible(index, 5, false);//蘇生アイテムを使用できないようにする

			int damage = playerData[index].hp;
			showPlayerDamage(index, damage);
		}

		showPlayerError(index);

		// A client that is not host picks the host again, since the lost player may have been the
		// host.
		if (!host) {
			setHostId();
		}
	}

	public void showDialogResult() {
		// With no gold and no exp the result dialog is skipped and the message panel opens at
		// once.
		if (gold == 0 && exp == 0) {
			showMessageView(true);
		}
		else {
			Util.log("showDialogResult");

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setMessage(resources.getString(R.string.gold_exp_result_message, gold, exp));

			// The dialog cannot be cancelled, so the message panel only opens through the OK
			// button.
			dialog.setCancelable(false);

			dialog.setPositiveButton(resources.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showMessageView(true);
						}
					});

			dialog.show();
		}
	}

	public void onClickHiddenItemView(View v) {
		if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
			showItemView(false);
		}
		else if (frameLayoutBattleMessage.getVisibility() == View.VISIBLE) {
			showMessageView(false);
		}
	}

	public void onClickShowItemView(View v) {
		if (start && !finish && !playerData[0].dead) {
			sound.startSe(R.raw.se11, 0.3f);//ボタン音
			showItemView(frameLayoutBattleItem.getVisibility() != View.VISIBLE);
		}
	}

	/**
	 * Showing the item panel first closes the message panel, so the two panels are never open
	 * together.
	 */
	private void showItemView(boolean show) {
		if (show) {
			showMessageView(false);
			frameLayoutBattleItem.startAnimation(translateItemViewIn);
		}
		else if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
			frameLayoutBattleItem.startAnimation(translateItemViewOut);
		}

	}

	public void onClickShowMessageView(View v) {
		sound.startSe(R.raw.se11, 0.3f);//ボタン音
		showMessageView(frameLayoutBattleMessage.getVisibility() != View.VISIBLE);
	}

	private void showMessageView(boolean show) {
		if (show) {
			showItemView(false);
			frameLayoutBattleMessage.startAnimation(translateMessageViewIn);
		}
		else if (frameLayoutBattleMessage.getVisibility() == View.VISIBLE) {
			frameLayoutBattleMessage.startAnimation(translateMessageViewOut);
		}
	}

	/**
	 * imageViewBattleMessageType ボタン押下
	 */
	public void onClickChangeMessageType(View v) {
		//タブ切り替え
		ImageView imageViewBattleMessageType1 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType1);
		ImageView imageViewBattleMessageType2 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType2);
		ImageView imageViewBattleMessageType3 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType3);
		ImageView imageViewBattleMessageType4 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType4);
		ImageView imageViewBattleMessageType5 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType5);
		ImageView imageViewBattleMessageType6 =
				(ImageView) findViewById(R.id.imageViewBattleMessageType6);

		imageViewBattleMessageType1.setImageResource(R.drawable.bmc1_d);
		imageViewBattleMessageType2.setImageResource(R.drawable.bmc2_d);
		imageViewBattleMessageType3.setImageResource(R.drawable.bmc3_d);
		imageViewBattleMessageType4.setImageResource(R.drawable.bmc4_d);
		imageViewBattleMessageType5.setImageResource(R.drawable.bmc5_d);
		imageViewBattleMessageType6.setImageResource(R.drawable.bmc6_d);

		findViewById(R.id.tableLayoutBattleMessage1).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage2).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage3).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage4).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage5).setVisibility(View.GONE);
		findViewById(R.id.tableLayoutBattleMessage6).setVisibility(View.GONE);

		switch (v.getId()) {
			case R.id.imageViewBattleMessageType1:
				imageViewBattleMessageType1.setImageResource(R.drawable.bmc1_e);
				findViewById(R.id.tableLayoutBattleMessage1).setVisibility(View.VISIBLE);
				break;

			case R.id.imageViewBattleMessageType2:
				imageViewBattleMessageType2.setImageResource(R.drawable.bmc2_e);
				findViewById(R.id.tableLayoutBattleMessage2).setVisibility(View.VISIBLE);
				break;

			case R.id.imageViewBattleMessageType3:
				imageViewBattleMessageType3.setImageResource(R.drawable.bmc3_e);
				findViewById(R.id.tableLayoutBattleMessage3).setVisibility(View.VISIBLE);
				break;

			case R.id.imageViewBattleMessageType4:
				imageViewBattleMessageType4.setImageResource(R.drawable.bmc4_e);
				findViewById(R.id.tableLayoutBattleMessage4).setVisibility(View.VISIBLE);
				break;

			case R.id.imageViewBattleMessageType5:
				imageViewBattleMessageType5.setImageResource(R.drawable.bmc5_e);
				findViewById(R.id.tableLayoutBattleMessage5).setVisibility(View.VISIBLE);
				break;

			case R.id.imageViewBattleMessageType6:
				imageViewBattleMessageType6.setImageResource(R.drawable.bmc6_e);
				findViewById(R.id.tableLayoutBattleMessage6).setVisibility(View.VISIBLE);
				break;

			// A view that is not one of the six tabs returns here with every tab dimmed and every
			// table hidden.
			default:
				return;
		}

		((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0, 0);//スクロール

	}

	/**
	 * textViewBattleMessage ボタン押下
	 */
	public void onClickSendBattleMessage(View v) {
		// The message id is the part of the view's entry name after "textViewBattleMessage", and
		// it also selects the string "battle_message" + id.
		String messageId = Util.getClipString(resources.getResourceEntryName(v.getId()), "textViewBattleMessage(.+)");

		// Command 5 carries a battle message; commandNo is increased so the new command counts as
		// a separate one.
		playerData[0].command = "5=" + messageId;
		playerData[0].commandNo++;

		//ID取得
		String name = "battle_message" + messageId;
		int resId = getId(name, "string");
		String message = resources.getString(resId);

		showMessageView(false);
		sendMessage(12, 0, message);
	}

	private void showBattleMessage(int index, String message) {
		sound.startSe(R.raw.se21, 1.0f);

		TextView textView = ((TextView) findViewById(idTextMessage[index]));

		textView.setText(message);
		textView.setVisibility(TextView.VISIBLE);

		textView.startAnimation(alphaOutMessagePlayer[index]);
	}

	//ネットワーク状態イベント登録
	private void setNetworkEvent() {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		networkStatus = getConnectedState(ni);

		connectivityActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm =
						(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();

				boolean z = (ni != null && ni.isConnected());
				NetworkStatus networkStatus = getConnectedState(ni);

				onConnectedChanged(z, networkStatus);
			}
		};

		registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

	//ネットワーク状態変化
	private void onConnectedChanged(boolean connected, NetworkStatus networkStatus) {
		// Only a change of network type counts; a switch to OFF is ignored, and so is any change
		// in a CPU game.
		if (!networkStatus.equals(this.networkStatus)) {
			//networkStatus.OFF（接続断）のときは何もしない
			//接続先が変わったときは接続を切断する
			if (!networkStatus.equals(NetworkStatus.OFF) && !cpu) {
				// The disconnect flag keeps the game over popup from showing more than once.
				if (disconnect == 0) {
					disconnect();
				}

				// The result is sent only while some network is still connected.
				if (connected) {
					sendResult(2, 0);
				}
			}
		}
	}

	private void disconnect() {
		//切断
		Util.log("disconnect()");

		disconnect = 1;

		//ローディング停止
		if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
			loading.stop();
			findViewById(R.id.linearLayoutLoading).setVisibility(View.INVISIBLE);
		}

		//ポップアップ表示
		showGameOver(2);
	}

	private NetworkStatus getConnectedState(NetworkInfo info) {
		NetworkStatus status = NetworkStatus.OFF;

		if (info != null && info.isConnected()) {
			// Mobile and mobile DUN links map to LTE only for the LTE subtype; any other connected
			// type stays OFF.
			switch (info.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
					switch (info.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_LTE:
							status = NetworkStatus.LTE;
							break;
						default:
							status = NetworkStatus.MOBILE;
							break;
					}
					break;

				case ConnectivityManager.TYPE_WIMAX:
					status = NetworkStatus.WIMAX;
					break;

				case ConnectivityManager.TYPE_WIFI:
					status = NetworkStatus.WIFI;
					break;
			}
		}

		return status;
	}

	//---------------------------- アイテム ----------------------------------//

	public void onClickUseItem(View v) {
		// itemLock stops a second item from being used until this one is accepted, rejected or
		// times out.
		if (!finish && !itemLock && !playerData[0].dead) {
			itemLock = true;
			// A view that is not one of the five slots falls back to slot 0.
			int index = 0;

			switch (v.getId()) {
				case R.id.imageViewItem1:
					index = 0;
					break;
				case R.id.imageViewItem2:
					index = 1;
					break;
				case R.id.imageViewItem3:
					index = 2;
					break;
				case R.id.imageViewItem4:
					index = 3;
					break;
				case R.id.imageViewItem5:
					index = 4;
					break;
			}

			sendMessage(300, index);

		}
	}

	public void sendDataItem(int index) {
		// The check runs locally first; a failed check releases the lock and plays the warning
		// sound without any network request.
		boolean canUse = canUseItem(target, itemIds[index]);//使用可能かどうか

		if (!canUse) {
			sound.startSe(R.raw.se10, 1.0f);//警告音
			itemLock = false;
		}
		else {
			// The slot is kept here because recvDataItem only sees the server reply and uses this
			// index.
			itemIndex = index;
			//アイテム使用通知
			puzzleItem.sendDataUseItem(playerData[0].id, itemCodes[index]);

			// Message 303 is a 2 s timeout for the item reply.
			sendMessageDelayed(303, 2000);//アイテム使用のタイムアウト
		}
	}

	private boolean canUseItem(int target, int itemId) {
		boolean canUse = false;

		switch (itemId) {
			case 1:
			case 2:
				// Item 1 checks only the target, while item 2 is usable if any living player is
				// below full HP.
				if (itemId == 1) {
					//対象にHP回復を適用できる状態か
					if (!playerData[target].dead && playerData[target].hp != playerData[target].hpMax) {
						return true;
					}

					return false;
				}

				//全員にHP回復を適用できる状態か
				for (int i = 0; i < 4; i++) {
					if (!playerData[i].dead && playerData[i].hp != playerData[i].hpMax) {
						canUse = true;
						break;
					}
				}

				return canUse;
			case 3:
			case 4:
				//全員にHP回復を適用できる状態か
				for (int i = 0; i < 4; i++) {
					if (!playerData[i].dead && playerData[i].hp != playerData[i].hpMax) {
						canUse = true;
						break;
					}
				}

				return canUse;
			case 5:
				//対象に蘇生を適用できる状態か
				if (playerData[target].connect != 0 && playerData[target].reraise == 0) {
					return true;
				}

				return false;
			case 6:
				//全員に蘇生を適用できる状態か
				for (int i = 0; i < 4; i++) {
					// Item 6 is usable if any connected player is dead or has no revive set;
					// unlike the other loops, this one does not stop early.
					if (playerData[i].connect != 0 && (playerData[i].dead || playerData[i].reraise == 0)) {
						canUse = true;
					}
				}

				return canUse;
			case 7:
				//対象に物理攻撃アップを適用できる状態か
				if (!playerData[target].dead && playerData[target].damageUp == 0) {
					return true;
				}

				return false;
			case 8:
				//全員に物理攻撃アップを適用できる状態か
				for (int i = 0; i < 4; i++) {
					if (!playerData[i].dead && playerData[i].damageUp == 0) {
						canUse = true;
					}
				}

				return canUse;
			case 9:
			case 10:
				//対象にコンボ＋を適用できる状態か
				if (!playerData[target].dead && playerData[target].comboPlus == 0) {
					return true;
				}

				return false;
			case 11:
			case 12:
			case 19:
			case 20:
				return true;
			case 13:
			case 14:
				// Enemy debuffs of the same kind do not stack: each item is refused while its
				// effect is still active.
				if (enemyData[0].poison != 0) {
					return false;
				}

				return true;
			case 15:
			case 16:
				if (enemyData[0].darkness != 0) {
					return false;
				}

				return true;
			case 17:
			case 18:
				if (enemyData[0].damageDown != 0) {
					return false;
				}

				return true;
		}

		// An unknown id, including 0 for a slot already used, can never be used.
		return false;
	}

	public void recvDataItem(String data) {
		// Any reply not starting with ":ok," leaves itemLock set, and only the timeout releases
		// it.
		if (data.startsWith(":ok,")) {
			useItem(itemIndex);
		}
	}

	private void useItem(int index) {
		int itemId = itemIds[index];
		String itemCode = itemCodes[index];

		// Command 6 is item code plus target id, sent as the next command number.
		playerData[0].command = "6=" + itemCode + "=" + playerData[target].id;
		playerData[0].commandNo++;

		//アイテム欄非表示
		String name = "imageViewItem" + (index + 1);
		int viewIdItem = getId(name, "id");
		((ImageView) findViewById(viewIdItem)).setImageResource(R.drawable.battle_item_black);//ブラック

		// Setting the slot to 0 marks it as used, and canUseItem refuses id 0 from then on.
		itemIds[index] = 0;//アイテム消費状態

		useItem(0, target, itemId);

		itemLock = false;
	}


}
