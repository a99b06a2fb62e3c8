/*
 * Runs a UDP test screen that talks to a peer over one socket held by the application object,
 * either straight to the peer's global IP or through a relay server. onCreate reads both sides'
 * ids, ports and IPs from the intent, starts the ReceiveLoop thread, and starts tryTurn, which
 * keeps sending a registration packet to the server until an ":ip," reply arrives. ReceiveLoop
 * posts each datagram that starts with ":" to the handler, so recvData and recvDataTurn run on the
 * main thread and can update views. Every send goes through a UDP AsyncTask on the thread pool,
 * and all tasks share the socket field.
 */
package jp.peldavio.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.Util;

public class TestActivity extends Activity {

	// Handlerオブジェクト
	private Handler handler;
	
	// 自分のパラメータ（ユーザIDとポート番号）,相手のパラメータ
	private int userId[] = new int[2];
	/**
	 * Index 0 holds this device's value and index 1 the peer's; onCreate swaps these arrays for
	 * the ones carried by the intent.
	 */
	private int port[] = new int[2];
	
	// 自分のグローバルIP,ローカルIP,相手のグローバルIP,ローカルIP
	private String globalIp[] = new String[2];
	private String localIp[] = new String[2];
	
	// 送信先のアドレス
	private InetAddress sendAddress;
	
	// 送信先のポート
	private int sendPort;

	// 送信カウント
	private int sendCount;
	
	// 受信データ
	private String recvData;
	
	private EditText editText;
	
	/**
	 * Set to true on the main thread by recvDataTurn; the turn thread reads it to stop resending
	 * its registration packet.
	 */
	private boolean receiveTurn;

	/**
	 * Cleared by closeView and onDestroy; ReceiveLoop checks it once per pass, and the 500 ms
	 * socket timeout makes each pass end even when no data comes.
	 */
	private boolean receiveLoop;
	
	// ソケット
	private DatagramSocket socket;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ソケットの取得
		ExApplication exApplication = (ExApplication)getApplication();

		handler = new Handler();
		// Intentの中身を格納
		Intent intent = getIntent();
		this.userId = intent.getIntArrayExtra("userId");
		this.port = intent.getIntArrayExtra("port");
		this.globalIp = intent.getStringArrayExtra("globalIp");
		this.localIp = intent.getStringArrayExtra("localIp");
		
		try {
			socket = exApplication.getSocket();
			// Without the timeout, receive could block forever and the loop would never see
			// receiveLoop turn false; each timeout throws an exception that ReceiveLoop ignores.
			socket.setSoTimeout(500);
			this.sendAddress = InetAddress.getByName(globalIp[1]);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		this.sendCount = 0;
		this.recvData = "";
		
		receiveLoop = true;
		new ReceiveLoop().start();
		
		this.tryTurn();

		setContentView(R.layout.activity_test);
		
		TextView textViewInfo1 = (TextView)findViewById(R.id.textViewInfo1);
		String text = "";
		text += "socket.getLocalPort(): " + socket.getLocalPort() + "\n";
		text += "port[0]: " + port[0] + "\n";
		text += "port[1]: " + port[1] + "\n";
		text += "globalIp[0]: " + globalIp[0] + "\n";
		text += "globalIp[1]: " + globalIp[1];
		textViewInfo1.setText(text);
		
		editText = (EditText)findViewById(R.id.editText);
		// The field starts out holding the peer's port, and sendData1 parses it as the destination
		// port.
		editText.setText(String.valueOf(port[1]));
		
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    }
	
	/*
	 * バックグラウンドに行ったときのイベント
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 受信ループを止める
		receiveLoop = false;
		if (socket != null) {
			socket.close();
		}
		System.runFinalization();
		System.gc();
	}
	
	
	/*
	 * ビューを閉じる
	 */
	public void closeView(View v) {
		
		receiveLoop = false;
		
		finish();
	}
	
	
	/*
	 * 直接通信でデータを送る
	 */
	public void sendData1(View v) {
		
		String editPort = editText.getText().toString();
		
		try {
			this.sendAddress = InetAddress.getByName(globalIp[1]);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// A blank or non-numeric port field sends nothing.
		try {
			// The count below only rises for sends that get past this parse; a third valid send,
			// for example, carries ":3（直接通信）:".
			this.sendPort = Integer.parseInt(editPort);
		} catch (NumberFormatException e) {
			return;
		}
		
		this.sendCount++;
		// データを送信する
		this.sendDataUdp(":" + sendCount + "（直接通信）:");
		
	}
	
	
	/*
	 * リレー通信でデータを送る
	 */
	public void sendData2(View v) {
		
		String editPort = editText.getText().toString();

		try {
			this.sendAddress = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Relay traffic goes to port 51000, apart from the 50001 port that tryTurn uses for
		// registration.
		this.sendPort = 51000;
		
		this.sendCount++;
		// データを送信する
		String prefix = globalIp[1] + "_" + editPort + "_";
		this.sendDataUdp(prefix + ":" + sendCount + "（リレー）:_");
		
	}
	
	
	/*
	 * UDPデータを送る
	 */
	public boolean sendDataUdp (String sendDataOrg) {
		try {
			final UDP myUdp = new UDP();
			// The current sendAddress and sendPort are passed as task arguments, so a later change
			// to those fields doesn't reach a send already queued; the method returns true even
			// when the executor rejects the task.
			myUdp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendDataOrg, this.sendAddress, this.sendPort);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
		return true;
	}

	private void sendDataUdpTo(String sendDataOrg, InetAddress address, int port) {
		try {
			// Takes the destination as arguments, so tryTurn can send without touching the
			// sendAddress and sendPort fields that the buttons change.
			new UDP().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendDataOrg, address, port);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}
	
	
	/*
	 * UDPの送信をする
	 */
	
	private class UDP extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(Object ...params) {
			// Runs on a pool thread because Android forbids network I/O on the main thread.
			return sendData(params);
		}
		@Override
		protected void onPostExecute(String data) {
		}
	}
	
	
	/*
	 * データ送信
	 */
	public String sendData(Object ...params) {
		// Arguments arrive in the order text, InetAddress, Integer port, as queued by sendDataUdp
		// and sendDataUdpTo.
		String s = (String) params[0];
		try {
			// The packet length is the UTF-8 byte count, not the character count, so Japanese text
			// takes more than one byte per character.
			byte[] buf = s.getBytes("UTF-8");
			// The address and port are the ones passed in when the task was queued.
			DatagramPacket packet = new DatagramPacket(buf, buf.length, (InetAddress) params[1], (Integer) params[2]);
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Always null; onPostExecute ignores the result.
		return null;
	}
	
	
	/*
	 * ターン情報を渡す
	 */
	Thread turnThread;
	public void tryTurn() {
		// 接続を試みるランナブルを作成
		Runnable connetionRunner = new Runnable() {
			// 別スレッドでの処理
			public void run() {

				// The relay address and port are kept local, so user sends do not change them.
				final int turnPort = 50001;
				// If the server lookup fails, the current sendAddress stays as the target.
				InetAddress turnAddress = sendAddress;
				
				try {
					turnAddress = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}

				// 送信データ
				String sendData = "";
				// For own id 12, local IP L and peer id 34, the payload is "12,L,34,".
				sendData = "" + userId[0] + "," +localIp[0] + "," + userId[1] + ",";
					
				// ループ
				int loop = 0;
				// Pre-increment with "< 21" gives at most 20 sends, about ten seconds at 500 ms
				// apart, and the loop stops early once receiveTurn is true.
				while ((++loop < 21) && receiveTurn == false) {
					Util.log("ループ: " + loop);
					sendDataUdpTo(sendData, turnAddress, turnPort);
					if (receiveTurn == false) {
						try {
							// 500ミリ秒寝る（500ミリ秒ごとに送信する）
							Thread.sleep(500);
						} catch (Exception e) { }
					}
				}
				
				
			}
		};
		
		// スレッドを作成
        turnThread = new Thread(connetionRunner);
        // スレッドスタート
        turnThread.start();
	}
	
	
	/*
	 * ターン関連のデータの種類別処理
	 */
	public void recvDataTurn(String data) {
		// All colons are removed before splitting, so ":ip,5000,A,5001,B" becomes
		// ["ip","5000","A","5001","B"]: own port, own global IP, peer port, peer global IP.
		String[] args = data.replaceAll(":", "").split(",");
		if (args[0].equals("ip")) {
			int playerPort = Integer.parseInt(args[1]);
			String playerGlobalIp = args[2];
			int enemyPort = Integer.parseInt(args[3]);
			String enemyGlobalIp = args[4];
			
			receiveTurn = true;
			
			TextView textViewInfo2 = (TextView)findViewById(R.id.textViewInfo2);
			String text = "";
			text += "socket.getLocalPort(): " + socket.getLocalPort() + "\n";
			text += "port[0]: " + playerPort + "\n";
			text += "port[1]: " + enemyPort + "\n";
			text += "globalIp[0]: " + playerGlobalIp + "\n";
			text += "globalIp[1]: " + enemyGlobalIp;
			textViewInfo2.setText(text);
		} else if (args[0].equals("ok")) {
			
		} else if (args[0].equals("ng")) {
			
		}
	}
	
	
	/*
	 * 受信データの処理
	 */
	public void recvData(String data, int port) {
		Util.log(data);
		// Only ":ng," and ":ip," replies go to turn handling; any other text is treated as a peer
		// message.
		if (data.startsWith(":ng,") || data.startsWith(":ip,")) {
			this.recvDataTurn(data);
		} else {
			// ":3（直接通信）:" loses its leading colon, splits to ["3（直接通信）"], and is logged as
			// "<sender port>:3（直接通信）".
			String[] args = data.replaceFirst(":", "").split(":");
			// The log keeps growing for the life of the activity and is shown again in full on
			// each receive.
			recvData += port + ":" + args[0] + "\n";
			TextView textViewLog = (TextView)findViewById(R.id.textViewLog);
			textViewLog.setText(recvData);
		}
	}
	
	
	/*
	 * 受信ループ
	 */
	private class ReceiveLoop extends Thread {
		@Override
		public void run() {
			// One buffer and one packet serve every receive, and a datagram longer than 1024 bytes
			// is cut short.
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			String data;
			while (receiveLoop) {
				try {
					socket.receive(packet);
					// Bytes are decoded with the platform default charset, while sendData encodes
					// in UTF-8.
					data = new String(buf, 0, packet.getLength());
					if (data.startsWith(":")) {
						Util.log("受信ポート：" + packet.getPort());
						sendMessage(1, packet.getPort(), data);
					}
				} catch (Exception e) { }
			}
		}
	}
	
	/*
	 * Handlerにメッセージを渡す
	 */
	private void sendMessage(int what, int arg1, Object obj)
	{
		// The handler was created on the main thread in onCreate, so the posted runnable runs
		// there; the sender's port travels in arg1 and the text in obj.
		handler.post(new RunnableProcess(
        handler.obtainMessage(what, arg1, 0, obj)));
	}
	
	/*
	 * Runnableクラス
	 */
	private class RunnableProcess implements Runnable {
		private Message msg;
		
		RunnableProcess(Message _msg) {
			msg = _msg;
		}
		public void run() {
			process(msg);
		}
	}
	
	/*
	 * 受信データをもとに処理
	 */
	public void process(Message msg) {
		
		// 処理の分岐
        switch (msg.what) {
        	// 受信データの処理
        	case 1:
        		// Only what code 1 is handled, and ReceiveLoop sends no other code.
        		recvData(msg.obj.toString(), msg.arg1);
        		break;
        	default:
        		break;
        }
	}

}
