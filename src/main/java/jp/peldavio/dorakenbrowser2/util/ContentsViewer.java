/*
 * Starts the app's screens from a content number or a URL, and runs the online-match flow before
 * launching a battle screen. startUrl sends a URL either to showDialogMatchingStart or to a
 * BOOT_DIRS entry, which sends the boot request and then calls startActivity with that entry's
 * content number. The match flow is a chain of steps: a UDP exchange learns the public port and
 * address, then an HTTP poll repeats once a second until the server returns usable data, and
 * setArgsMatching starts the game screen with every player's ports and addresses. The caller must
 * set the public fields first; matchingCount, matchingUrl and progressDialog are shared across the
 * chain and the cancel button.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.example.pokergame.PokerActivity;
import com.example.slot_prot.MainActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import jp.peldavio.blackjack.BlackJackActivity;
import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.GameStartActivity;
import jp.peldavio.dorakenbrowser2.InAppBilling3Activity;
import jp.peldavio.dorakenbrowser2.NavSelectActivity;
import jp.peldavio.dorakenbrowser2.PrologueActivity;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.SceneVideoActivity;
import jp.peldavio.dorakenbrowser2.Talk1Activity;
import jp.peldavio.dorakenbrowser2.Talk2Activity;
import jp.peldavio.dorakenbrowser2.TrainingActivity;
import jp.peldavio.dorakenbrowser2.UI1TutorialActivity;
import jp.peldavio.dorakenbrowser2.UI2TutorialActivity;
import jp.peldavio.dorakenbrowser2.UranaiActivity;
import jp.peldavio.dorakenbrowser2.UserBattleActivity;
import jp.peldavio.itemdeck.ItemDeckActivity;
import jp.peldavio.puzzle.PuzzleBattleActivity;
import jp.peldavio.puzzle.PuzzleBossActivity;
import jp.peldavio.realtimebattle.BattleActivity;
import jp.peldavio.tacticsboss.TacticsBossMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsViewer {
	/** メインアクティビティ */
	public Activity activity = null;
	
	/** 言語情報 */
	public int configLang = 0;
	
	/** コンテンツ選択動作時に渡す値 */
	public int extraInt = 0;
	/**
	 * These strings are copied into every started Intent; customerId must parse as an int on the
	 * match path, because setArgsMatching calls Integer.parseInt on it.
	 */
	public String lang = "";
	public String customerId = "";
	public String sessionId = "";
	public String charId = "";
	public String extraString = "";
	public Application application = null;
	public Context context = null;
	/**
	 * Sent as the version query parameter of the matching URL.
	 */
	public String version = null;
	
	/** マッチング用のローカルポート */
	private int localPort = 0;
	/** マッチング用のローカルソケット */
	private DatagramSocket socket = null;
	/** マッチング用のプログレスダイアログ */
	private ProgressDialog progressDialog = null;
	/** マッチング待ちカウント */
	private int matchingCount = 0;
	/** マッチングするゲーム種 */
	private int matchingGame = 1;
	/** マッチングサーバーへのURL */
	private String matchingUrl = "";
	
	/**
	 * コンテンツを選択し、インテントを送る
	 * @param contents
	 */
	public void startActivity(int contents) {
		// gaKey stays empty for contents 10, 11 and 18, so no analytics event is sent for them.
		String gaKey = "";
		Intent intent = null;
		// Numbers not listed here, for example 15 or 19, leave intent null, and the method returns
		// without doing anything.
		switch (contents) {
		case 1:
			intent = new Intent(context, NavSelectActivity.class);
			intent.putExtra("navChar", extraInt);
			gaKey = "■ ナビキャラ選択";
			break;
		case 2:
			intent = new Intent(context, TrainingActivity.class);
			intent.putExtra("jsonUrl", extraString);
			gaKey = "■ トレーニング";
			break;
		case 3:
			intent = new Intent(context, UserBattleActivity.class);
			intent.putExtra("jsonUrl", extraString);
			gaKey = "■ ユーザー対戦";
			break;
		case 4:
			intent = new Intent(context, Talk1Activity.class);
			intent.putExtra("jsonUrl", extraString);
			gaKey = "■ 酒場＆港";
			break;
		case 5:
			intent = new Intent(context, Talk2Activity.class);
			intent.putExtra("jsonUrl", extraString);
			gaKey = "■ ダンジョン紹介所";
			break;
		case 6:
			intent = new Intent(context, UranaiActivity.class);
			intent.putExtra("jsonUrl", extraString);
			gaKey = "■ 占い";
			break;
		case 7:
			intent = new Intent(context, PrologueActivity.class);
			intent.putExtra("mode", extraInt);
			gaKey = "■ プロローグ";
			break;
		case 8:
			intent = new Intent(context, UI1TutorialActivity.class);
			gaKey = "■ 旧UIチュートリアル";
			break;
		case 9:
			intent = new Intent(context, UI2TutorialActivity.class);
			intent.putExtra("name", extraString);
			gaKey = "■ 新UIチュートリアル";
			break;
		case 10:
			intent = new Intent(context, SceneVideoActivity.class);
			intent.putExtra("url", extraString);
			break;
		case 11:
			intent = new Intent(context, GameStartActivity.class);
			intent.putExtra("game", extraInt);
			break;
		case 12:
			intent = new Intent(context, MainActivity.class);
			gaKey = "■ スロット";
			break;
		case 13:
			intent = new Intent(context, PokerActivity.class);
			gaKey = "■ ポーカー";
			break;
		case 14:
			intent = new Intent(context, BlackJackActivity.class);
			gaKey = "■ ブラックジャック";
			break;
		case 18:
			intent = new Intent(context, InAppBilling3Activity.class);
			intent.putExtra("url", extraString);
			break;
		case 20:
			intent = new Intent(context, ItemDeckActivity.class);
			gaKey = "■ 対戦バトル用デッキ編集";
			break;
		}
		
		if (intent == null) return;
		
		// Session values are added after the switch so that every content screen receives them,
		// whatever its own extras are.
		intent.putExtra("lang", lang);
		intent.putExtra("configLang", configLang);
		intent.putExtra("customerId", customerId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("charId", charId);
		
		// アクティビティ開始
		activity.startActivity(intent);
		
		// GA送信
		if (!gaKey.isEmpty()) {
			Util.sendAnalytics(application, gaKey);
		}
	}
	
	/**
	 * boot.php のあるディレクトリ -> {コンテンツ番号, extraInt} (チュートリアル: talk, dan3, field3)
	 * 2-6 は同じディレクトリの data/<dir><customerId>.json を、10 と 18 は URL そのものを渡す
	 */
	private static final Object[][] BOOT_DIRS = {
		{"nav", 1, 0}, {"training", 2, 0}, {"user_battle", 3, 0}, {"talk", 4, 0}, {"talk2", 5, 0},
		{"uranai", 6, 0}, {"prologue", 7, 0}, {"tutorial1", 8, 0}, {"tutorial2", 9, 0}, {"scene", 10, 0},
		{"tetris", 11, 1}, {"field3", 11, 2}, {"dan3", 11, 3}, {"slot", 12, 0}, {"poker", 13, 0},
		{"blackjack", 14, 0}, {"pay", 18, 0}, {"deck", 20, 0},
	};

	/**
	 * URL がコンテンツを指していれば開始する (URL からコンテンツへの規則はここだけ)
	 *   .../matching_start.php?game=N      -> オンライン対戦のマッチング
	 *   .../member/<dir>/boot.php[?n=<int>] -> boot.php を送ってからコンテンツ (n は extraInt)
	 * @return コンテンツを開始したら true (ページとしては読まない)
	 */
	public boolean startUrl(final String url) {
		if (url.contains("/matching_start.php")) {
			showDialogMatchingStart(url);
			return true;
		}
		// Example: .../member/talk/boot.php?n=3 clips dir to "talk"; a URL that does not match
		// equals no table name, so the loop finds nothing and false is returned.
		String dir = Util.getClipString(url, "/member/([^/?]+)/boot\\.php");
		for (final Object[] boot : BOOT_DIRS) {
			if (!boot[0].equals(dir)) continue;
			final int contents = (Integer)boot[1];
			// A nonzero table value (the game number for tetris, field3 and dan3) overrides
			// extraInt; otherwise extraInt keeps its earlier value unless n is given.
			if ((Integer)boot[2] != 0) extraInt = (Integer)boot[2];
			String n = Util.getClipString(url, "[?&]n=(\\d+)");
			// n wins over the table value because it is applied last; for .../talk/boot.php?n=3,
			// extraInt becomes 3.
			if (!n.equals("")) extraInt = Integer.parseInt(n);
			if (contents >= 2 && contents <= 6) {
				// Continuing the example, extraString becomes
				// .../member/talk/data/talk<customerId>.json: the text before boot.php plus the
				// data file name.
				extraString = url.substring(0, url.indexOf("boot.php")) + "data/" + dir + customerId + ".json";
			} else if (contents == 10 || contents == 18) {
				extraString = url;
			}
			// The boot request runs off the UI thread; its reply is ignored, and the content
			// starts in onPostExecute on the UI thread even if the request failed.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return Util.sendRequest(url);
				}
				@Override
				protected void onPostExecute(String result) {
					startActivity(contents);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// True is returned at once, before the request finishes, so the caller does not load
			// the page itself.
			return true;
		}
		return false;
	}

	/**
	 * ローカルIPアドレスを取得する
	 * @return ローカルIPアドレス
	 */
	private String getLocalIp() throws IOException {
		// WiFi AP情報を取得するためのWifiManagerを取得
		WifiManager wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// WiFi接続情報を取得
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		// IPアドレスをint型で取得
		int ipInt = wifiInfo.getIpAddress();
		// IPアドレスを文字列に変換
		String ip = (ipInt &0xff) + "." + ((ipInt >>8 ) &0xff) + "." + ((ipInt >>16 ) &0xff) + "." + ( ipInt >>24 &0xff) ;
		// The Wi-Fi address int holds the first octet in its lowest byte, so the shifts by 0, 8,
		// 16 and 24 above give the dotted form in order.
		Util.log("L_IP: " + ip);
		return ip;
	}
	
	/**
	 * ローカルポートを取得する
	 * @return ローカルポート
	 */
	private int getLocalPort() throws IOException {
		// Binding to port 0 lets the system pick a free port; the socket is closed straight away,
		// so only the number is kept and handed on to ExApplication.setSocket.
		ServerSocket serverSocket = new ServerSocket(0);
		int port = serverSocket.getLocalPort();
		serverSocket.close();
		return port;
	}
	
	/**
	 * マッチング開始ダイアログを表示
	 */
	public void showDialogMatchingStart(String url) {
		// ソケット取得
		ExApplication exApplication = (ExApplication)application;
		String ip = "";
		// An IOException here is only printed: ip stays empty, and the flow continues with
		// localPort, socket and inetAddress as they were.
		try {
			ip = getLocalIp();
			localPort = getLocalPort();
			exApplication.setSocket(localPort);
			socket = exApplication.getSocket();
			// 経由IPとポートを取得するサーバー
			inetAddress = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// matchingCount初期化
		matchingCount = 0;
		
		// ゲーム種取得
		String stringGameType = Util.getClipString(url, "game=([^&]+)&?");
		// game=5&x=1 clips to "5"; a missing game parameter falls back to game 1.
		if (stringGameType.equals("")) {
			stringGameType = "1";
		}
		// Only the leading digits become matchingGame, so game=5abc gives 5, while the URL below
		// still carries the full clipped text 5abc.
		matchingGame = Integer.parseInt(Util.getClipString(stringGameType, "^(\\d+)"));
		
		// マッチングサーバーURL生成
		String page = "";
		// Games 1-4, 9 and 100 are one-to-one matches, and 5-8 and 10 are boss (co-op) matches;
		// any other number leaves page empty.
		switch (matchingGame) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 9:
		case 100:
			page = "matching.php";
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
			page = "matching_boss.php";
			break;
		}
		// recvData appends port and global_ip later, so the poll URL has all its parameters only
		// after the UDP exchange succeeds.
		matchingUrl = "http://matching.example/udp/" + page + "?version=" + version + "&id=" + customerId + "&game=" + stringGameType + "&local_ip=" + ip;
		
		// The dialog must come first because showProgressDialog sets resources, which
		// matchingStart and the poll results use.
		showProgressDialog();
		getGlobalPort();
	}
	
	/**
	 * マッチング待機中のダイアログ表示
	 */
	private void showProgressDialog() {
		// リソース取得
		resources = activity.getResources();
		
		// プログレスダイアログ表示
		int message = R.string.matching_message;
		// Game 100 is the chat mode and gets its own waiting message.
		if (matchingGame == 100) {
			message = R.string.matching_message_chat;
		}
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(resources.getString(message));
		
		// Back can close the dialog, but only the negative button runs the cancel logic below.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		
		// キャンセルボタン
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// マッチングキャンセル時
				matchingCount = 200;
				if(dialog != null) {
					dialog.dismiss();
				}
				// 前回の対戦時のidをキャンセルする
				new MatchingCancelAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// ダイアログクリア
				progressDialog = null;
			}
		});
		
		progressDialog.show();
	}
	
	/**
	 * リソース
	 */
	private Resources resources = null;
	
	/** IPアドレス */
	private InetAddress inetAddress = null;
	
	/**
	 * グローバルポートを取得
	 */
	private void getGlobalPort() {
		// UDP通信を行う
		UDP udp = new UDP();
		// The local port is passed as the task parameter and reaches sendData as params[0].
		udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPort);
	}
	
	/**
	 * サーバーへデータを送信し、ポートデータを受け取る
	 * @param params
	 * @return ポート:IP
	 */
	private String sendData(Object... params){
		String callback = null;
		// Shadows the field; it holds the same value that getGlobalPort passed in.
		int localPort = (int) params[0];
		String portStr = String.valueOf(localPort);
		try{
			byte[] sendData = portStr.getBytes("UTF-8");
			// The reply is read into 32 bytes; only the received bytes are decoded.
			byte[] recvData = new byte[32];
			
			// UDPパケットを作成
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, inetAddress, 50010);
			DatagramPacket doRecv = new DatagramPacket(recvData, recvData.length);
			
			// 送信・受信
			socket.send(packet);
			// Sending and receiving on the one socket from ExApplication means the reply reports
			// the public port and address seen for that socket; receive blocks the worker thread
			// until a packet arrives.
			socket.receive(doRecv);
			// Any IOException leaves callback null, which makes the UDP task start another
			// exchange.
			callback = new String(doRecv.getData(), 0, doRecv.getLength(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return callback;
	}

	/**
	 * 疎通確認OK 次の処理（サーバーにデータ送信）をおこなう
	 * @param callback
	 */
	private void recvData(String callback) {
		//ポートとIPを分解
		String[] globalPortIp = callback.split(":");
		// The reply is expected as "port:ip"; for "40001:<ip>", globalPort is 40001.
		int globalPort = Integer.parseInt(globalPortIp[0]);
		String globalIp = globalPortIp[1];
		
		// This is appended once per successful exchange, after which matchingUrl holds every
		// parameter the poll and cancel requests send.
		matchingUrl = matchingUrl + "&port=" + globalPort + "&global_ip=" + globalIp;
		
		matchingStart();
	}
	
	/** 対戦マッチング処理 */
	private void matchingStart() {
		// At exactly the 180th retry the message changes to the alert text and no further request
		// is sent, which ends polling after about 180 one-second retries.
		if (matchingCount == 180) {
			progressDialog.setMessage(resources.getString(R.string.matching_alert));
		} else if (matchingCount < 200){
			new MatchingStartAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Runs sendData on a pool thread and hands the reply to recvData on the UI thread; a null
	 * reply starts a fresh exchange through getGlobalPort, with no counter kept.
	 */
	private class UDP extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(Object... params) {
			String strJson = sendData(params);
			return strJson;
		}
		
		@Override
		protected void onPostExecute(String callback){
			if (callback != null) {
				recvData(callback);
			} else {
				getGlobalPort();
			}
		}
	}
	
	/**
	 * マッチングリトライ用スレッド
	 */
	private class MatchingStart implements Runnable {
		@Override
		public void run() {
			// A Handler posts this after a one-second delay, so matchingStart runs again on the UI
			// thread and rechecks matchingCount.
			matchingStart();
		}
	}
	
	/**
	 * マッチングキャンセル
	 */
	private class MatchingCancelAsync extends AsyncTask<Void, Void, String> {
		/**
		 * Uses the same matchingUrl as the poll, differing only in flag=0; if cancel comes before
		 * recvData, that URL still lacks port and global_ip.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			// 前回の対戦時のIDをキャンセルする、JSONはいらない
			return Util.sendRequest(matchingUrl + "&flag=0");
		}
		@Override
		protected void onPostExecute(String result) {}
	}
	
	/**
	 * マッチング問い合わせ
	 */
	private class MatchingStartAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			return Util.sendRequest(matchingUrl + "&flag=1");
		}

		@Override
		protected void onPostExecute(String result) {
			// マッチング問い合わせ結果
			boolean isNoGame = false;
			boolean isRetry = false;
			boolean isCoopFlg = false;
			JSONObject json = null;
			// A null or empty reply counts as not ready yet and is retried.
			if (result == null || result.equals("")) {
				isRetry = true;
			} else {
				// Strips a byte-order mark and a second fixed sequence from the text so that
				// JSONObject can parse it.
				result = result.replace("\ufeff", "").replace("\uefbbBF", "");
				// For one-to-one games any parsable JSON is taken as a found match; only a parse
				// failure retries.
				switch (matchingGame) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 9:
				case 100:
					try {
						json = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
						isRetry = true;
					}
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 10:
					isCoopFlg = true;
					try {
						json = new JSONObject(result);
						// ゲーム実施可否チェック、未実施ならお知らせを表示
						int disableGame = json.getInt("disable_game");
						// For boss games, disable_game nonzero means the game is closed; otherwise
						// rest_time 0 means ready, and any other value, e.g.
						// {"disable_game":0,"rest_time":12}, retries.
						if (disableGame == 0) {
							int restTime = json.getInt("rest_time");
							Util.log("restTime: " + restTime);
							if (restTime != 0) {
								isRetry = true;
							}
						} else {
							isNoGame = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						isRetry = true;
					}
					break;
				}
			}
			// キャンセル済みなら結果を無視する
			if (matchingCount >= 200) return;
			// A cancelled match has already returned above, so a late result neither retries nor
			// starts a game.
			if (isNoGame) {
				// A closed boss game keeps the dialog open with this message and stops polling.
				progressDialog.setMessage(resources.getString(R.string.matching_nogame));
			} else if (isRetry) {
				// The count rises once per retry; the 180th retry ends in the alert message inside
				// matchingStart.
				matchingCount++;
				new Handler().postDelayed(new MatchingStart(), 1000);
			} else {
				// ダイアログ終了
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				// データ設定とマッチング開始
				setArgsMatching(json, isCoopFlg);
			}
		}
	}
	
	/**
	 * マッチング引数設定
	 * @param json マッチングサーバーからのJsonData
	 * @param isCoop ボス戦フラグ
	 */
	private void setArgsMatching(JSONObject json, boolean isCoop) {
		// マッチング引数
		int[] userId = new int[4];			// ユーザーID
		int[] userHp = new int[4];			// ユーザーHP
		int[] port = new int[4];			// ユーザーと対戦相手のポート
		String[] localIp = new String[4];	// ユーザーと対戦相手のローカルIP
		String[] globalIp = new String[4];	// ユーザーと対戦相手のグローバルIP
		int winPoint = 0;		// 対戦相手に得点を上げる
		int winPointEnable = 0;	// 対戦相手に得点を上げるか否か
		String bgImg = "";		// 背景
		int gameSetting = 0;	// ゲーム設定値
		int gameSetting2 = 0;	// ゲーム設定値2
		
		int bossHpDefault = 0;			// ボスのデフォルトHP
		int[] enemyHp = new int[3];		// ボスと雑魚のHP
		String[] enemyImg = new String[3];	// ボスと雑魚のIMG
		String[] enemyName = new String[3];	// ボスと雑魚の名前
		String[] enemyStatus = new String[3];	// ボスと雑魚のステータス
		String[] enemyPattern = new String[3];	// ボスと雑魚のパターン
		
		// JSONパースして変数に格納
		try {
			// A missing key throws into the catch below, leaving the remaining values at their
			// defaults, and the screen is still started with them.
			winPointEnable = json.getInt("win_point_enable");
			if (!isCoop) {
				// 対人戦
				userId[0] = json.getInt("id");
				userId[1] = json.getInt("e_id");
				port[0] = json.getInt("port");
				port[1] = json.getInt("e_port");
				localIp[0] = json.getString("local_ip");
				localIp[1] = json.getString("e_local_ip");
				globalIp[0] = json.getString("ip");
				globalIp[1] = json.getString("e_ip");
				// ユーザーチェック
				//   userId[0]に格納するのは自分のID
				if (userId[0] == 0) {
					// An id of 0 is replaced by customerId so that index 0 holds this user's own
					// id.
					userId[0] = Integer.parseInt(customerId);
				}
			} else {
				// ボス戦
				bgImg = json.getString("bg_img");
				gameSetting = json.getInt("game_setting");
				gameSetting2 = json.getInt("game_setting2");
				winPoint = json.getInt("get_win_point");
				bossHpDefault = json.getInt("boss_hp_default");
				enemyHp[0] = json.getInt("boss_hp");
				enemyHp[1] = json.getInt("enemy_hp");
				enemyHp[2] = json.getInt("enemy_hp2");
				enemyImg[0] = json.getString("boss_img");
				enemyImg[1] = json.getString("enemy_img");
				enemyImg[2] = json.getString("enemy_img2");
				enemyName[0] = json.getString("boss_name");
				enemyName[1] = json.getString("enemy_name");
				enemyName[2] = json.getString("enemy_name2");
				enemyStatus[0] = json.getString("boss_status");
				enemyStatus[1] = json.getString("enemy_status");
				enemyStatus[2] = json.getString("enemy_status2");
				enemyPattern[0] = json.getString("boss_pattern");
				enemyPattern[1] = json.getString("enemy_pattern");
				enemyPattern[2] = json.getString("enemy_pattern2");
				// ユーザーチェック
				int otherUserCount = 0;
				// This user goes to index 0, and the other players fill index 1 upward in server
				// order. Example: customerId 42 with id1..id4 = 7, 42, 9, 11 gives userId [42, 7,
				// 9, 11].
				for (int i = 1; i <= 4; i++) {
					int k = 0;
					int id = json.getInt("id" + i);
					if (id == Integer.parseInt(customerId)) {
						// 自分の場合
						k = 0;
					} else {
						// 他のユーザーの場合
						otherUserCount++;
						k = otherUserCount;
					}
					userId[k] = id;
					userHp[k] = json.getInt("hp" + i);
					port[k] = json.getInt("port" + i);
					localIp[k] = json.getString("local_ip" + i);
					globalIp[k] = json.getString("ip" + i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// 遷移先決定
		String gaKey = "";
		Intent intent = null;
		// Maps the same game numbers as showDialogMatchingStart to the battle screens; any other
		// number returns without starting anything.
		switch (matchingGame) {
		case 1:
			intent = new Intent(context, jp.peldavio.tacticsbattle.MainActivity.class);
			gaKey = "■ タクティクス（対戦）";
			break;
		case 2:
			intent = new Intent(context, BattleActivity.class);
			gaKey = "■ リアルタイム（対戦）";
			break;
		case 3:
			intent = new Intent(context, PuzzleBattleActivity.class);
			gaKey = "■ パズルバトル（対戦）";
			break;
		case 4:
			intent = new Intent(context, jp.peldavio.crash.BattleActivity.class);
			gaKey = "■ クラッシュ（対戦）";
			break;
		case 9:
			intent = new Intent(context, jp.peldavio.action.BattleActivity.class);
			gaKey = "■ アクション（対戦）";
			break;
		case 7:
			intent = new Intent(context, TacticsBossMainActivity.class);
			gaKey = "■ タクティクス（ボス戦）";
			break;
		case 6:
			intent = new Intent(context, jp.peldavio.realtimeboss.BattleActivity.class);
			gaKey = "■ リアルタイム（ボス戦）";
			break;
		case 5:
			intent = new Intent(context, PuzzleBossActivity.class);
			gaKey = "■ パズルバトル（ボス戦）";
			break;
		case 8:
			intent = new Intent(context, jp.peldavio.crashboss.BattleActivity.class);
			gaKey = "■ クラッシュ（ボス戦）";
			break;
		case 10:
			intent = new Intent(context, jp.peldavio.actionboss.BattleActivity.class);
			gaKey = "■ アクション（ボス戦）";
			break;
		case 100:
			intent = new Intent(context, jp.peldavio.chat.MainActivity.class);
			gaKey = "■ チャット";
			break;
		}
		
		if (intent == null) return;
		
		// 遷移先へ渡す値設定
		intent.putExtra("lang", lang);
		intent.putExtra("configLang", configLang);
		intent.putExtra("userId", userId);		// 自分・対戦相手のID
		intent.putExtra("port", port);			// 自分・対戦相手のポート
		intent.putExtra("localIp", localIp);	// 自分・対戦相手のローカルIP
		intent.putExtra("globalIp", globalIp);	// 自分・対戦相手のグローバルIP
		intent.putExtra("winPointEnable", winPointEnable);	// 対戦相手に得点を上げるか否か
		
		// Boss screens also get HP, enemy data and settings, while one-to-one screens receive only
		// the language, ids, ports, addresses and winPointEnable.
		if (isCoop) {
			intent.putExtra("bgImg", bgImg);			// 背景
			intent.putExtra("userHp", userHp);			// 自分・対戦相手のHP
			intent.putExtra("gameSetting", gameSetting);	// ゲーム設定値
			intent.putExtra("gameSetting2", gameSetting2);	// ゲーム設定値2
			intent.putExtra("winPoint", winPoint);		// 対戦相手に得点を上げる
			
			intent.putExtra("enemyHp", enemyHp);			// ボスと雑魚のHP
			intent.putExtra("enemyImg", enemyImg);			// ボスと雑魚のIMG
			intent.putExtra("enemyName", enemyName);		// ボスと雑魚の名前
			intent.putExtra("enemyStatus", enemyStatus);	// ボスと雑魚のステータス
			intent.putExtra("enemyPattern", enemyPattern);	// ボスと雑魚のパターン
			intent.putExtra("bossHpDefault", bossHpDefault);	// ボスのデフォルトHP
		}
		
		// アクティビティ開始
		activity.startActivity(intent);
		
		// GA送信
		Util.sendAnalytics(application, gaKey);
	}
}
