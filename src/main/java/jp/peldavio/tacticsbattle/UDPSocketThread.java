/*
 * Opens a UDP socket on its own port, sends one UTF-8 string to the given address once, then
 * receives datagrams until told to stop. Each receive waits at most 60 ms, so the loop rechecks
 * its stop flags about that often. Each non-empty datagram is decoded and handed to the listener,
 * and a true return from the listener ends the loop. If the socket cannot be opened, the listener
 * gets error code 1 and nothing is sent. The socket is closed on this thread when the loop ends.
 */
package jp.peldavio.tacticsbattle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**********************************************************
 * UDPソケット用スレッド
 **********************************************************/
public class UDPSocketThread extends Thread {

	/**
	 * Both callbacks run on this thread, not the caller's. A true return from onUDPDataRecv stops
	 * the receive loop, while the return value of onUDPDataError is ignored.
	 */
	public interface UDPRecvListener {
		//データ受信コールバック
		//	reciver:受信イベントハンドラを持つUDPSocketThreadクラスを指定
		//	data:受信した文字列
		public boolean onUDPDataRecv(UDPSocketThread reciver, String data);
		//エラーコールバック
		//	errcode:エラーコード(1:ソケット取得エラー)
		public boolean onUDPDataError(UDPSocketThread reciver, int errcode);
	};

	//UDPソケット通信クラス
	private DatagramSocket _socket;

	//受信に使うスレッドクラス
	private UDPSocketThread _instance = this;
	public String Name;
	
	//スレッド終了用フラグ
	private volatile boolean _done = false;
	//スレッド終了用トリガー
	private volatile boolean _exit_switch = false;
	//送信データ
	private String _send_data;
	//送信先IP
	private String _send_ip;
	//送信先ポート
	private int _send_port;
	//自分のポート
	private int _my_port;
	
	//送受信コールバックインターフェース
	private UDPRecvListener _listener;
	
	/**********************************************************
	 * コンストラクタ
	 * 引数：	send_ip:送信するIPアドレス
	 * 			send_port:送信先ポート
	 * 			my_port:自分のポート
	 **********************************************************/
	public UDPSocketThread(UDPRecvListener reciver, 
			String data, String send_ip, int send_port, int my_port) {
		// data and send_ip must be non-null, because new String(null) throws NullPointerException
		// before the thread starts.
		_send_data = new String(data);
		_send_ip = new String(send_ip);
		_send_port = send_port;
		_my_port = my_port;
		_listener = reciver;
	}
	/**********************************************************
	 * スレッド開始関数
	 **********************************************************/
	@Override
	public void start() {
		super.start();
	}

	/**********************************************************
	 * スレッド本文
	 **********************************************************/
	@Override
	public void run() {
	
		//UDPソケットを開いておく
		try {
			// Binding happens inside run, so any failure here, such as the port already being in
			// use, is reported through the error callback and never to the caller of start.
			_socket = new DatagramSocket(_my_port);
		} catch(Exception e) {
			_socket = null;
		}
		if(_socket == null) {
			_listener.onUDPDataError(this, 1);
			return;	//ソケット取得失敗
		}

		//送信アドレス作成
		InetAddress ia = null;
		byte[] send_buf = null;
		try {
			// Lookup and encoding failures are swallowed here, leaving ia or send_buf null.
			ia = InetAddress.getByName(_send_ip);
		} catch(Exception e) {}
		try {
			send_buf = _send_data.getBytes("UTF-8");
		} catch(Exception e) {}
		
		// The packet is built once, before the loop, from the data fixed in the constructor.
		DatagramPacket send_packet
			= new DatagramPacket(send_buf, send_buf.length, ia, _send_port);

		//受信バッファ
		byte[] resv_buf = new byte[256];
		
		//送信済フラグ
		boolean sended = false;
		
		//受信ループ
		while(_done == false && _exit_switch == false) {
			//データ送信
			if(sended == false) {
				try {
					_socket.send(send_packet);
				} catch(Exception e) {}
				// The flag is set even if send threw, so the datagram is attempted exactly once
				// and never retried.
				sended = true;
			}
			
			if(sended == false)
				continue;

			//パケットクラスの作成(毎回作り直す)
			DatagramPacket recv_packet = new DatagramPacket(resv_buf, resv_buf.length);
			
			//ソケットのタイムアウトを設定
			try {
				// A receive that times out throws SocketTimeoutException, an IOException caught
				// below. num then stays 0 and the loop goes back to check _done and _exit_switch.
				_socket.setSoTimeout(60);
			} catch(Exception e) {}
			
			//終了フラグ
			if(_exit_switch == true)
				break;

			//受信バイト数と受信バッファ
			int num  = 0;
			
			//UDPパケットの受信
			try {
				_socket.receive(recv_packet);
				num = recv_packet.getLength();
			} catch(IOException e){}
			
			//受信データ
			byte[] recv_data = recv_packet.getData();
			
			// Datagrams of length 0, or whose first byte is 0, are skipped. A datagram longer than
			// the 256-byte buffer is cut to fit by DatagramPacket.
			if((num > 0) && (recv_data != null) && (recv_data[0] != 0)) {
				//受信データ処理
				if(num < recv_data.length)
					recv_data[num] = 0;
				//バイトコードから文字列を生成
				String recv_text = null;
				try {
					recv_text = new String(recv_data, "UTF-8");
				} catch (Exception e) {}
				//コールバック呼び出し
				if(_listener != null && recv_text != null && recv_text.length() > 0) {
					// The listener's answer becomes the stop flag, so returning true ends the loop
					// after this packet.
					_done = _listener.onUDPDataRecv(_instance, recv_text);
				}
			}
		}

		//Socket Close
		try {
			_socket.close();
		} catch(Exception e){}
		_socket = null;
	}
	
	public void quit() {
		// Only sets the flag. The thread notices it at its next check, which can take up to about
		// one 60 ms receive timeout.
		_exit_switch = true;
	}
}
