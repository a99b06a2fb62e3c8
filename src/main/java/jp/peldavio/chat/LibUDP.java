/*
 * Runs an acknowledged messaging layer over UDP with the peer described by mView.unitData[1].
 * Outgoing sync, disconnect, text and image-URL messages get an increasing IDX number in setData
 * and wait in sendList. upDate, called repeatedly, resends the head of sendList and flushes the
 * acknowledgement replies queued in reList. The Receive thread passes each datagram to
 * receiveData: a TAG_RE ack removes the matching entry, and any other tag queues an ack and is
 * acted on once per new index. Once the relay flag is set, packets go through SERVER_IP, and too
 * many retries end the session in scene 3.
 */
package jp.peldavio.chat;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;

public class LibUDP {
	static final String SERVER_IP = ExApplication.serverIp("203.0.113.17");
	private final static String TAG_RE = "TAG_RE";
	private final static String TAG_IDX = "IDX";
	private final static String TAG_SYNC = "SYNC_SEND";
	private final static String TAG_DIS = "DIS_SEND";
	private final static String TAG_MSG = "MSG_SEND";
	private final static String TAG_IMG = "IMG_SEND";
	
	/**
	 * Per-entry retry limits checked in sendUDP; the larger one applies only when the relay flag
	 * is set and the scene is not 1.
	 */
	private final static int SYNC_COUNT = 300;
	private final static int SEND_COUNT = 600;
	
	/** Viewクラス */
	private MainView mView;
	/** データ送信ポインタ */
	private int mDataIdx;
	/** データ受信ポインタ */
	private int mRecvIdx;
	
	/**
	 * Counts upDate calls in scene 1 before the first ack; past 60 the layer switches to the relay
	 * server.
	 */
	private int mRelayCount;
	
	/**
	 * In scene 2 it rises once per upDate, and each ack resets it to 0.
	 */
	int checkConnectCount;
	
	/**
	 * Keeps the Receive loop running until killUDP clears it.
	 */
	private boolean mLoopFlag;
	/**
	 * Makes a port carried by a sync message apply at most once.
	 */
	private boolean mChangePortFlag;
	/** ソケット */
	private static DatagramSocket mSocket = null;
	private boolean mRelayServerFlag;
	/** 送信データ */
	List<DataSend> sendList = new ArrayList<DataSend>();
	/**
	 * Ack replies waiting to go out; each is sent once and then dropped, without retries.
	 */
	List<DataSend> reList = new ArrayList<DataSend>();
	
	public LibUDP(MainView mainView) {
		this.mView = mainView;
	}

	public synchronized void upDate(){
		try {
			int scene = mView.scene;
			if (scene == 1) {
				// In scene 1 with no ack yet, the 61st such call (mRelayCount reaching 61) turns
				// on relay.
				if (mView.firstSyncFlag == false && mRelayServerFlag == false) {
					mRelayCount++;
					if (mRelayCount > 60) {
						checkConnectCount = 0;
						mRelayServerFlag = true;
					}
				}

			} else if (scene == 2) {
				// 通信確認
				checkConnectCount++;
				// Every 90th call (counts 90, 180, …) queues a sync, so syncs keep going out only
				// while no acks arrive.
				if (checkConnectCount % 90 == 0) {
					// 通信を維持
					Log.v("テスト", "通信確認");
					sendSync();
				}
			}

			if (mView.hostFlag) {
				if (reList.size() > 0) {
					for (int i=0;i<reList.size();i++) {
						DataSend data = reList.get(i);
						sendUDP(data);
						reList.remove(i);
					}
				}
				// Only the head of sendList is sent, so messages go out one at a time; it is
				// resent on every call until its ack removes it.
				if (sendList.size() > 0) {
					DataSend data = sendList.get(0);
					sendUDP(data);
				}
			} else {
				if (sendList.size() > 0) {
					sendUDP(sendList.get(0));
				}
				for (int i=0;i<reList.size();i++) {
					sendUDP(reList.get(i));
					reList.remove(i);
				}
			}
		}catch(Exception e){
			Log.v("テスト", "udp更新" + e);
		}
	}

	/** 
	* 接続エラー
	 */
	private void connectError(DataSend sendData) {
		// 切断
		errorEnd();
	}

	private synchronized void errorEnd() {
		sendList.clear();
		reList.clear();
		mView.changeScene(3);
	}

	private void receiveData(String DATA) throws Exception {
		try {
			// 受信確認の場合
			if (DATA.indexOf(TAG_RE) != -1) {
				// After TAG_RE comes "<index>,<relay flag>,"; a relay flag of 1 from the peer
				// turns on relay here too.
				String[] arrayData = DATA.split(TAG_RE)[1].split(",");
				int delIdx = Integer.parseInt(arrayData[0]);
				int relayFlag = Integer.parseInt(arrayData[1]);
				synchronized (this) {
				for (int i = 0; i < sendList.size(); i++) {
					if (sendList.get(i).dataIdx == delIdx) {
						sendList.remove(i);
						mView.firstSyncFlag = true;
						checkConnectCount = 0;
						if (relayFlag == 1) {
							mRelayServerFlag = true;
						}
						// Returns only on a matching ack; an ack with no match falls through to
						// the checks below.
						return;
					}
				}
				}
			}
			// After disconnect (scene 3) no new data is handled, though acks are still processed
			// above.
			if (mView.scene == 3) {
				return;
			}

			// テキストチャット
			if (DATA.indexOf(TAG_MSG) != -1) {
				// The ack is queued before the duplicate check, so a resend whose ack was lost is
				// acknowledged again but not shown twice.
				setReData(DATA, TAG_RE);
				if (isDataOverlap(DATA) == false) {
					// The text runs from TAG_MSG to the last ",IDX", so commas inside it survive:
					// "MSG_SENDhi, you,IDX7," gives "hi, you".
					String msg = DATA.substring(DATA.indexOf(TAG_MSG) + TAG_MSG.length(), DATA.lastIndexOf("," + TAG_IDX));
					mView.userMsg.setMsg(msg, 1);
				}
				// 画像チャット
			} else if (DATA.indexOf(TAG_IMG) != -1) {
				setReData(DATA, TAG_RE);
				if (isDataOverlap(DATA) == false) {
					String url = DATA.split(TAG_IMG)[1].split(",")[0];
					mView.libHTTP.getImgData(url);
				}
			}

			// 通信維持
			else if (DATA.indexOf(TAG_SYNC) != -1) {
				setReData(DATA, TAG_RE);

				if (mChangePortFlag == false) {
					// The port is the second comma field after IDX, cut at "_"; a bare "IDX3,"
					// yields one field and changes nothing, while 0 leaves the port as is but
					// still sets the flag.
					String[] arrayData = DATA.split(TAG_IDX)[1].split(",");
					Log.v("テスト", "ポート切り出します" + arrayData.length);
					if (arrayData.length > 1) {
						int changePort = Integer.parseInt(arrayData[1].split("_")[0]);
						if (changePort != 0) {
							DataUnit enemy = mView.unitData[1];
							enemy.port = changePort;
						}
						mChangePortFlag = true;
					}
				}
			}

			// 切断
			else if (DATA.indexOf(TAG_DIS) != -1) {
				setReData(DATA, TAG_RE);
				if (isDataOverlap(DATA) == false) {
					if ("ja".equals(mView.lang)) {
						mView.userMsg.setMsg("相手が切断しました。", 2);
					} else {
						mView.userMsg.setMsg("It was disconnected", 2);
					}
					mView.changeScene(3);
				}
			}
		} catch (Exception e) {
			Log.v("テスト", "受信e=" + e);
		}
	}

	/**
	 * Only the last received index is remembered: for indexes 5, 5 the second is a duplicate, but
	 * for 5, 6, 5 none are.
	 */
	public boolean isDataOverlap(String DATA) {
		boolean isDataOverlap = true;

		String[] arrayText = DATA.split(TAG_IDX);
		int dataIdx = Integer.parseInt(arrayText[1].split(",")[0]);
		if (mRecvIdx != dataIdx) {
			mRecvIdx = dataIdx;
			isDataOverlap = false;
		}

		return isDataOverlap;
	}
	
	private synchronized void setData(String sendData) {
		DataUnit enemy = mView.unitData[1];
		mDataIdx++;
		int dataIdx = mDataIdx;
		DataSend data = new DataSend();
		// For example, the third queued sync becomes "SYNC_SEND,IDX3,".
		data.text = sendData + ","+TAG_IDX   + dataIdx  +","  ;
		data.ip = enemy.useIp;
		data.port = enemy.port;
		data.dataIdx = dataIdx;
		sendList.add(data);
	}

	/*
	 * 受信確認の返信
	 */
	public synchronized void setReData(String sendData, String tag) {
		if (mView.scene != 3) {
			DataUnit enemy = mView.unitData[1];
			String[] arrayText = sendData.split(TAG_IDX);
			int dataIdx = Integer.parseInt(arrayText[1].split(",")[0]);
			DataSend data = new DataSend();
			int flag = 0;
			if (mRelayServerFlag) {
				flag = 1;
			}
			// For index 7 with relay off, this gives "TAG_RE7,0,".
			data.text = tag + dataIdx + "," + flag + "," ;
			data.ip = enemy.useIp;
			data.port = enemy.port;
			reList.add(data);
		}
	}

	// 通信維持
	public void sendSync() {
		setData(TAG_SYNC);
	}

	// 切断
	public void sendDis() {
		setData(TAG_DIS);
	}

	// テキストチャット
	public void sendMsg(String msg) {
		setData(TAG_MSG + msg);
	}

	// 画像チャット
	public void sendImgUrl(String url) {
		setData(TAG_IMG + url);
	}

	/**-----------------------------------------------------
	  * UDP ソケット
	------------------------------------------------------*/ 
	/* ソケットのコピー */
	public void copySocket(){
			// Must run before ReceiveStart, since Receive uses mSocket directly.
			ExApplication exApplication = (ExApplication) mView.activity.getApplication();
			mSocket = exApplication.getSocket();
	}
	
	/**------------------------*
	*　　Receiveスレッド        *　          
	*-------------------------*/
	class Receive extends Thread{
			public void run(){
				/** データ格納用バイト配列 */
				byte[] buf = new byte[1024];
				/** 受信パケット */
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
		    	
				while(mLoopFlag){
		        
					try {
						// データの受信
						mSocket.receive(packet);
						int len = packet.getLength();
		   	     		String DATA = new String(buf, 0, len);
		   	             
		   	     		receiveData(DATA);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	}	
	
	public void ReceiveStart(){
		mLoopFlag = true;
		new Receive().start();
		Log.v("テスト", "UDP受信開始");
	}

	/** 
	 * UDP送信 (送信回数が上限を超えたら切断)
	 */
	private void sendUDP(DataSend data) {
		data.count++;
		int errorCount;
		// Relay mode outside scene 1 allows 600 attempts; otherwise 300 are allowed.
		if (mView.scene == 1 || mRelayServerFlag == false) {
			errorCount = SYNC_COUNT;
		} else {
			errorCount = SEND_COUNT;
		}

		// In scene 1, the 301st attempt on one entry calls connectError, which clears both queues
		// and changes to scene 3.
		if (data.count > errorCount) {
			data.count = 0;
			connectError(data);
		} else {
			sendUDP(data.text, data.ip, data.port);
		}
	}

	private void sendUDP(String sendText, String ip, int port) {
		String DATA = sendText;
		String IP = ip;
		int PORT = port;

		// When relaying, the text is prefixed with "<globalIp>_<port>_" of the peer and sent to
		// SERVER_IP on port 51000 instead.
		if (mRelayServerFlag && !ip.equals(SERVER_IP)) {
			DataUnit enemy = mView.unitData[1];
			DATA = enemy.globalIp + "_" + enemy.port + "_" + DATA;
			IP = SERVER_IP;
			PORT = 51000;
		}
		Log.v("テスト", "送信="+ DATA);

		try {
			InetAddress inetAddress = InetAddress.getByName(IP);
			byte[] buf = DATA.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					inetAddress, PORT);
			mSocket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closing the shared socket makes a blocked receive throw, so the Receive loop can see the
	 * cleared flag and exit.
	 */
	public synchronized void killUDP(){
		Log.v("テスト", "UDP終了");
		mLoopFlag = false;
		sendList.clear();
		reList.clear();
		if ( mSocket != null ) {
			mSocket.close();
			mSocket = null;
		}
	}
}
