package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.RejectedExecutionException;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {

	/**
	 * リソース
	 */
	private Resources resources;

	/**
	 * サウンド
	 */
	private SoundLite sound;

	/**
	 * プレイヤーデータたち
	 */
	private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];

	/**
	 * エネミーデータ
	 */
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];

	/**
	 * システムデータ
	 */
	private PuzzleBossSystemData systemData = new PuzzleBossSystemData();

	/**
	 * プログレスバー（コンボ）
	 */
	private CustomProgressView progressViewCombo;

	/**
	 * アルファ8
	 */
	private AlphaAnimation alphaOut8;

	/**
	 * ソケット
	 */
	private DatagramSocket socket;

	/**
	 * HashMap
	 */
	private SparseIntArray hashMapIndex;

	/**
	 * コンボ下限
	 */
	private int comboBreak;

	/**
	 * タイムカウンター
	 */
	private int timeCounter;

	/**
	 * タイムカウンターマックス
	 */
	private int timeCounterMax;

	/**
	 * ホストかどうか
	 */
	private boolean host;

	/**
	 * 終了かどうか
	 */
	private boolean finish;

	/**
	 * レディかどうか
	 */
	private boolean ready;

	/**
	 * MVPかどうか
	 */
	private boolean mvp;

	/**
	 * レシーブスタートかどうか
	 */
	private boolean receiveStart;

	/**
	 * レシーブフィニッシュかどうか
	 */
	private boolean receiveFinish;

	/**
	 * レシーブコネクトかどうか
	 */
	private boolean receiveConnect;

	/**
	 * 送信データバッファ
	 */
	private StringBuilder sb;

	/**
	 * 送信データバッファ(コマンド用)
	 */
	private StringBuilder sbc;

	/**
	 * UDP
	 */
	private class UDP extends AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... params) {
			return sendData(params);
		}

		@Override
		protected void onPostExecute(String data) {
		}
	}

	/**
	 * パターン表示
	 * 
	 * @param type
	 *            攻撃パターンID
	 */
	public void showTextEnemyAttack(int type) {
		String name = "attack_pattern" + type;
		int resId = getId(name, "string");
		String text = resources.getString(resId);
		TextView textViewEnemyAttack = (TextView) findViewById(R.id.textViewEnemyAttack);
		textViewEnemyAttack.setText(text);
		if (textViewEnemyAttack.getVisibility() == View.INVISIBLE) {
			textViewEnemyAttack.setVisibility(View.VISIBLE);
		}
		textViewEnemyAttack.startAnimation(alphaOut8);
	}

	/**
	 * CPU
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 */
	public void cpuAction(int index) {
		playerData[index].resetAp();
		int combo = (int) (Math.random() * 8) + 1;
		int comboJob = (int) (Math.random() * 4) + 1;
		playerData[index].combo = playerData[index].comboPlus + combo;
		playerData[index].count = playerData[index].combo * 3;
		playerData[index].comboJob = comboJob;
		int rand1 = (int) (Math.random() * 100);
		if (rand1 < 40) {
			int heal = getPlayerHeal(index, 3);
			showPlayerHeal(index, heal);
		}
		int rand2 = (int) (Math.random() * 100);
		if (rand2 < 40 && playerData[index].shield != 2) {
			setPlayerShield(index, playerData[index].shield + 1);
		}
		setPlayerAttack(index);
	}

	/**
	 * レディ送信
	 */
	@SuppressLint("NewApi")
	public void sendDataReady() {
		for (int i = 1; i < 4; i++) {
			if (!playerData[i].cpu) {
				if (!playerData[i].receiveStart) {
					if (timeCounter == timeCounterMax - 100) {
						setTurn(i);
					} else if (timeCounter == timeCounterMax - 200) {
						setTurnPort(i);
					}
				}
				if (!playerData[i].sending) {
					int turn, connect;
					if (playerData[i].turn) {
						turn = 1;
					} else {
						turn = 0;
					}
					if (!ready) {
						connect = -4;
					} else if (!playerData[i].receiveReady) {
						connect = -3;
					} else if (!receiveStart) {
						connect = -2;
					} else {
						connect = -1;
					}
					String sendDataOrg = ":" + connect + ":" + playerData[0].id + ":" + turn + ":";
					try {
						playerData[i].sending = true;
						String s;
						if (playerData[i].turn) {
							s = playerData[i].globalIp + "_" + playerData[i].turnPort + "_" + sendDataOrg;
						} else {
							s = sendDataOrg;
						}
						UDP udp = new UDP();
						udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s, i);
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
						playerData[i].sending = false;
					}
				}
			}
		}
		if (!receiveStart && playerData[1].receiveStart && playerData[2].receiveStart
				&& playerData[3].receiveStart) {
			receiveStart = true;
		}
		if (!receiveStart && timeCounter == (timeCounterMax - 300)) {
			for (int i = 1; i < 4; i++) {
				if (!playerData[i].receiveStart) {
					connectError(i);
				}
			}
			receiveStart();
		}
	}

	/**
	 * ターンセット
	 * 
	 * @param index
	 */
	public void setTurn(int index) {
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName("203.0.113.17");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		playerData[index].inetAddress = inetAddress;
		playerData[index].sendPort = 51000;
		playerData[index].turnPort = playerData[index].port;
		playerData[index].turn = true;
	}

	/**
	 * ターンポートセット
	 * @param index
	 */
	public void setTurnPort(int index) {
		if (playerData[index].recvPort != 0) {
			playerData[index].turnPort = playerData[index].recvPort;
		}
	}

	/**
	 * リシーブスタート
	 */
	public void receiveStart() {
		receiveStart = true;
		receiveConnect = true;
		sendMessageDelayed(101, 2000);
	}
	
	/**
	 * センドデータ取得（ホスト）
	 */
	public String getSendDataHost() {
		sb.setLength(0);
		sb.append(":1:");
		// 自分
		sb.append(playerData[0].id);
		sb.append("/");
		sb.append(playerData[0].hp);
		sb.append("/");
		sb.append(playerData[0].shield);
		sb.append("/");
		sb.append(playerData[0].commandNo);
		sb.append("/");
		sb.append(playerData[0].command);
		sb.append(":");
		// 1P
		sb.append(playerData[1].id);
		sb.append("/");
		sb.append(playerData[1].hp);
		sb.append("/");
		sb.append(playerData[1].shield);
		sb.append("/");
		sb.append(playerData[1].commandNo);
		sb.append("/");
		sb.append(playerData[1].command);
		sb.append(":");
		// 2P
		sb.append(playerData[2].id);
		sb.append("/");
		sb.append(playerData[2].hp);
		sb.append("/");
		sb.append(playerData[2].shield);
		sb.append("/");
		sb.append(playerData[2].commandNo);
		sb.append("/");
		sb.append(playerData[2].command);
		sb.append(":");
		// 3P
		sb.append(playerData[3].id);
		sb.append("/");
		sb.append(playerData[3].hp);
		sb.append("/");
		sb.append(playerData[3].shield);
		sb.append("/");
		sb.append(playerData[3].commandNo);
		sb.append("/");
		sb.append(playerData[3].command);
		sb.append(":");
		// エネミー
		sb.append(enemyData[0].hp);
		sb.append("/");
		sb.append(enemyData[0].commandNo);
		sb.append("/");
		sb.append(enemyData[0].command);
		sb.append(":");
		// システム
		sb.append(systemData.commandNo);
		sb.append("/");
		sb.append(systemData.command);
		sb.append(":");
		return sb.toString();
	}

	/**
	 * センドデータ取得（ゲスト）
	 */
	public String getSendDataGuest() {
		sb.setLength(0);
		sb.append(":2:");
		// 自分
		sb.append(playerData[0].id);
		sb.append("/");
		sb.append(playerData[0].commandNo);
		sb.append("/");
		sb.append(playerData[0].command);
		sb.append(":");
		return sb.toString();
	}
	
	/**
	 * センドデータ取得（フィニッシュ）
	 */
	public String getSendDataFinish() {
		sb.setLength(0);
		sb.append(":10:");
		// 自分
		sb.append(playerData[0].id);
		sb.append("/");
		sb.append(playerData[0].commandNo);
		sb.append("/");
		sb.append(playerData[0].command);
		sb.append(":");
		return sb.toString();
	}
	
	/**
	 * コマンド生成（フィニッシュ）
	 * @return String
	 */
	public String getFinishCommand() {
		sbc.setLength(0);
		sbc.append("20=");
		sbc.append(systemData.result);
		sbc.append("=");
		sbc.append(systemData.fiId);
		sbc.append("=");
		sbc.append(systemData.tdId);
		sbc.append("=");
		sbc.append(systemData.spId);
		sbc.append("=");
		sbc.append(systemData.uiId);
		return sbc.toString();
	}

	/**
	 * コマンド生成（アタック）
	 * @return String
	 */
	public String getAttackCommand(int index) {
		sbc.setLength(0);
		sbc.append("1=");
		sbc.append(playerData[index].combo);
		sbc.append("=");
		sbc.append(playerData[index].comboJob);
		sbc.append("=");
		sbc.append(playerData[index].attack);
		return sbc.toString();
	}
	
	/**
	 * センドデータ
	 * 
	 * @param sendDataOrg
	 *            送信データ
	 */
	@SuppressLint("NewApi")
	public boolean sendDataUdp(String sendDataOrg) {
		for (int i = 1; i < 4; i++) {
			if (!playerData[i].cpu && !playerData[i].sending
					&& playerData[i].connect != 0) {
				try {
					playerData[i].sending = true;
					String s;
					if (playerData[i].turn) {
						s = playerData[i].globalIp + "_" + playerData[i].turnPort + "_"
								+ sendDataOrg;
					} else {
						s = sendDataOrg;
					}
					UDP udp = new UDP();
					udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s, i);

				} catch (RejectedExecutionException e) {
					e.printStackTrace();
					playerData[i].sending = false;
				}
			}
		}
		return true;
	}

	/**
	 * ソケット送信
	 * 
	 * @param params
	 *            送信データ、プレイヤーインデックス
	 */
	public String sendData(Object... params) {
		String sendData = (String) params[0];
		int index = (Integer)params[1];
		if (sound != null) {
			try {
				byte[] buf = sendData.getBytes("UTF-8");
				DatagramPacket packet = new DatagramPacket(buf, buf.length,
						playerData[index].inetAddress, playerData[index].sendPort);
				socket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
			playerData[index].sending = false;
		}
		return null;
	}

	/**
	 * データ受信
	 * 
	 * @param data
	 *            UDPデータ
	 */
	public void recvData(String data) {
		data = data.replaceFirst(":", "");
		String[] args = data.split(":", -1);

		if (!Util.isNumber(args[0])) {
			Util.log(data);
			return;
		}
		try {
			int type = Integer.parseInt(args[0]);
			int index;
			switch (type) {
			// ホストレスポンス
			case 1:
				if (!finish) {
					for (int i = 1; i < 5; i++) {
						recvPlayerDataHost(args[i], i);
					}
					recvEnemyData(args[5]);
					recvSystemData(args[6]);
				}
				break;
			// ゲストレスポンス
			case 2:
				if (!finish) {
					recvPlayerDataGuest(args[1]);
				}
				break;
			// レディレスポンス
			case -3:
				index = hashMapIndex.get(Integer.parseInt(args[1]));
				playerData[index].receiveReady = true;
				setTruePort(args, index);
				break;
			// スタートレスポンス
			case -2:
				index = hashMapIndex.get(Integer.parseInt(args[1]));
				playerData[index].receiveReady = true;
				playerData[index].receiveStart = true;
				setTruePort(args, index);
				showStartLog();
				break;
			// コネクトレスポンス
			case -1:
				if (!receiveConnect) {
					index = hashMapIndex.get(Integer.parseInt(args[1]));
					playerData[index].receiveReady = true;
					playerData[index].receiveStart = true;
					playerData[index].receiveConnect = true;
					setTruePort(args, index);
					if (!receiveConnect && playerData[1].receiveConnect
							&& playerData[2].receiveConnect
							&& playerData[3].receiveConnect) {
						receiveStart();
					}
				}
				break;
			// フィニッシュ
			case 10:
				recvFinishData(args[1]);
				break;
			}
		} catch (NumberFormatException e) {
			Util.log(data);
		} catch (ArrayIndexOutOfBoundsException e) {
			Util.log(data);
		} catch (Resources.NotFoundException e) {
			Util.log(data);
		}
	}
	private void setTruePort(String[] args, int index) {
		if (!args[2].equals("0")) {
			if (!playerData[index].turn) {
				setTurn(index);
			}
			String[] args2 = args[3].split("_", -1);
			playerData[index].recvPort = Integer.parseInt(args2[0]);
		}
	}

	// ゲストデータ
	private void recvPlayerDataGuest(String args) {
		String[] args2 = args.split("/", -1);
		int index = hashMapIndex.get(Integer.parseInt(args2[0]));
		playerData[index].time = System.currentTimeMillis();
		int commandNo = Integer.parseInt(args2[1]);
		if (commandNo > playerData[index].commandNo) {
			playerData[index].commandNo = commandNo;
			recvPlayerCommand(index, args2[2]);
		}
	}

	// プレイヤーデータ
	private void recvPlayerDataHost(String args, int i) {
		String[] args2 = args.split("/", -1);
		int index = hashMapIndex.get(Integer.parseInt(args2[0]));
		if (i == 1) {
			playerData[index].time = System.currentTimeMillis();
		}
		int hp = Integer.parseInt(args2[1]);
		if (hp != playerData[index].hp) {
			if (hp < playerData[index].hp) {
				int damage = playerData[index].hp - hp;
				showPlayerDamage(index, damage);
			} else if (hp > playerData[index].hp) {
				int heal = hp - playerData[index].hp;
				showPlayerHeal(index, heal);
			}
		}
		int shield = Integer.parseInt(args2[2]);
		if (shield != playerData[index].shield) {
			setPlayerShield(index, shield);
		}
		int commandNo = Integer.parseInt(args2[3]);
		if (commandNo > playerData[index].commandNo) {
			playerData[index].commandNo = commandNo;
			if (args2.length == 5) {
				recvPlayerCommand(index, args2[4]);
			}
		}
	}

	/**
	 * コマンド（プレイヤー）
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param command
	 *            コマンド
	 */
	private void recvPlayerCommand(int index, String command) {
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		switch (type) {
		// アタック
		case 1:
			int combo = Integer.parseInt(args3[1]);
			int comboJob = Integer.parseInt(args3[2]);
			int attack = Integer.parseInt(args3[3]);
			recvPlayerAttack(index, combo, comboJob, attack);
			break;
		// ヒール
		case 2:
			sound.startSe(R.raw.se54, 1.0F);
			if (host) {
				int heal = Integer.parseInt(args3[1]);
				int targetId = Integer.parseInt(args3[2]);
				recvPlayerHeal(index, targetId, heal);
			}
			break;
		// シールド
		case 3:
			sound.startSe(R.raw.se23, 1.0F);
			if (host) {
				int shield = Integer.parseInt(args3[1]);
				int targetId = Integer.parseInt(args3[2]);
				recvPlayerShield(index, targetId, shield);
			}
			break;
		// ポジション
		case 4:
			int position = Integer.parseInt(args3[1]);
			recvPlayerPosition(index, position);
			break;
		// メッセージ
		case 5:
			recvPlayerMessage(index, args3[1]);
			break;
		// アイテム
		case 6:
			int targetId = Integer.parseInt(args3[2]);
			recvPlayerItem(index, targetId, args3[1]);
			break;
		// リレイズ
		case 7:
			int raise = Integer.parseInt(args3[1]);
			if (raise == 0) {
				reraiseFailure(index);
			} else {
				reraiseSuccess(index);
			}
			break;
		// 強制デス
		case 8:
			sendMessage(34, index);
			break;
		// プレイヤーダメージ
		case 9:
			if (host) {
				int damage = Integer.parseInt(args3[1]);
				showPlayerDamage(index, damage);
			}
			break;
		}
	}

	/**
	 * エネミーデータ
	 * 
	 * @param args
	 *            データ
	 */
	private void recvEnemyData(String args) {
		String[] args2 = args.split("/", -1);
		int hp = Integer.parseInt(args2[0]);
		if (hp < enemyData[0].hp) {
			enemyData[0].hp = hp;
			if (hp == 0) {
				sendMessageDelayed(10, 600);
			}
		}
		int commandNo = Integer.parseInt(args2[1]);
		if (commandNo > enemyData[0].commandNo) {
			enemyData[0].commandNo = commandNo;
			recvEnemyCommand(args2[2]);
		}
	}

	/**
	 * コマンド（エネミー）
	 * 
	 * @param command
	 *            コマンド
	 */
	private void recvEnemyCommand(String command) {
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		sendMessage(38, type);
		switch (type) {
		// アタック
		case 1:
			sendMessage(19);
			sendMessageDelayed(20, 400);
			break;
		// ダメージポジション
		case 3:
			recvPlayerDamagePosition(args3[1], args3[2]);
			break;
		// 毒
		case 101:
			enemyAttackPoison();
			break;
		// 暗闇
		case 102:
			enemyAttackDarkness();
			break;
		}
	}

	/**
	 * システムデータ
	 * 
	 * @param args
	 *            データ
	 */
	private void recvSystemData(String args) {
		String[] args2 = args.split("/", -1);
		int commandNo = Integer.parseInt(args2[0]);
		if (commandNo > systemData.commandNo) {
			systemData.commandNo = commandNo;
			recvSystemCommand(args2[1]);
		}
	}

	/**
	 * コマンド（システム）
	 * 
	 * @param command
	 *            コマンド
	 */
	private void recvSystemCommand(String command) {
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		switch (type) {
		// ポジション
		case 1:
			recvPlayerComboIndex(args3[1], args3[2]);
			break;
		// コンボレベル
		case 2:
			int index = hashMapIndex.get(Integer.parseInt(args3[3]));
			playerData[index].comboChain = Integer.parseInt(args3[1]);
			playerData[index].comboJob = Integer.parseInt(args3[2]);
			showTextViewChain();
			break;
		// コンボ成功
		case 3:
			resetComboChain();
			String comboChainText = getComboChainText(args3[1]);
			systemData.attack = Integer.parseInt(args3[2]);
			sendMessage(30, comboChainText);
			sendMessageDelayed(37, 0, 2200);
			break;
		// コンボ失敗
		case 4:
			resetComboChain();
			String comboChainErrorText = resources
					.getString(R.string.combination_failure);
			sendMessage(35, comboChainErrorText);
			break;
		// コンボ下限
		case 5:
			comboBreak = Integer.parseInt(args3[1]);
			progressViewCombo.setProgressVertical(comboBreak);
			break;
		// LEVEL DOWN
		case 6:
			int _type = Integer.parseInt(args3[1]);
			showComboBreak(_type);
			break;
		}
	}

	/**
	 * フィニッシュ
	 * @param args プレイヤーデータ
	 */
	private void recvFinishData(String args) {
		String[] args2 = args.split("/", -1);
		int index = hashMapIndex.get(Integer.parseInt(args2[0]));
		int commandNo = Integer.parseInt(args2[1]);
		if (commandNo > playerData[index].commandNo && args2.length == 3) {
			playerData[index].commandNo = commandNo;
			recvFinishCommand(index, args2[2]);
		}
	}
	
	/**
	 * コマンド処理
	 * @param index プレイヤーインデックス
	 * @param command コマンド
	 */
	private void recvFinishCommand(int index, String command) {
		String[] args3 = command.split("=", -1);
		int type = Integer.parseInt(args3[0]);
		switch (type) {
		// メッセージ
		case 5:
			recvPlayerMessage(index, args3[1]);
			break;
		// フィニッシュ
		case 20:
			recvFinishCommand(args3);
			break;
		}
	}
	
	/**
	 * フィニッシュ
	 * @param args3 コマンド
	 */
	private void recvFinishCommand(String[] args3) {
		int _finishResult = Integer.parseInt(args3[1]);
		if (!receiveFinish && _finishResult != 2) {
			receiveFinish = true;
			systemData.fiId = args3[2];
			systemData.tdId = args3[3];
			systemData.spId = args3[4];
			systemData.uiId = args3[5];
			if (mvp) {
				sendMessageDelayed(108, 4000);
			} else {
				mvp = true;
			}
		}
	}

	/**
	 * アタック
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param combo
	 *            コンボ数
	 * @param comboJob
	 *            コンボ職業ID
	 * @param attack
	 *            アタック値
	 */
	private void recvPlayerAttack(int index, int combo, int comboJob, int attack) {
		if (!playerData[index].dead) {
			playerData[index].attack = attack;
			sendMessage(6, index);
			if (host && attack != 0) {
				enemyDamage(index);
				playerData[index].totalDamage += attack;
				playerData[index].combo = combo;
				playerData[index].comboJob = comboJob;
				setComboChain(index);
			}
		}
	}

	/**
	 * ヒール
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param targetId
	 *            ターゲットID
	 * @param heal
	 *            ヒール値
	 */
	private void recvPlayerHeal(int index, int targetId, int heal) {
		int target = hashMapIndex.get(targetId);
		showPlayerHeal(target, heal);
		if (index != target) {
			playerData[index].support++;
		}
	}

	/**
	 * シールド
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param targetId
	 *            ターゲットID
	 * @param shield
	 *            シールド値
	 */
	private void recvPlayerShield(int index, int targetId, int shield) {
		int target = hashMapIndex.get(targetId);
		setPlayerShield(target, playerData[target].shield + shield);
		if (index != target) {
			playerData[index].support++;
		}
	}

	/**
	 * メッセージ
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param messageId
	 *            メッセージID
	 */
	private void recvPlayerMessage(int index, String messageId) {
		String name = "battle_message" + messageId;
		int resId = getId(name, "string");
		String message = resources.getString(resId);
		sendMessage(12, index, message);
	}

	/**
	 * アイテム
	 * 
	 * @param index
	 *            プレイヤーインデックス
	 * @param targetId
	 *            ターゲットID
	 * @param itemCode
	 *            アイテムコード
	 */
	private void recvPlayerItem(int index, int targetId, String itemCode) {
		int target = hashMapIndex.get(targetId);
		sendMessage(8, index, target, itemCode);
	}
}
