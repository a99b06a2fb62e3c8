/*
 * Thread that sends one UTF-8 string by UDP from a fixed local port to a given address, then waits
 * on the same socket for a reply. run polls receive with a 50 ms timeout so it can notice quit,
 * which only sets a volatile flag checked at the top of each pass and just before sending. The
 * first reply that is 1 to 127 bytes long and doesn't start with a zero byte closes the socket and
 * goes to onUDPRecv. If the socket can't be opened, onUDPError is called instead. The receiver
 * must be set before start, and quitting ends the thread with no callback.
 */
package jp.peldavio.tacticsboss;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP通信を行うスレッド
 * 
 */
public class TacticsBossUDPSendThread extends Thread {

	private String _data;
	private String _send_data;
	private String _send_ip;
	private int _send_port;
	private int _my_port;
	private UDPRecvReciver _reciver;
	/**
	 * Written by quit from another thread and read by run, hence volatile.
	 */
	private volatile boolean _exit_switch;

	public TacticsBossUDPSendThread(String data, String sendIP, int sendPort, int _myPort) {
		_send_data = new String(data);
		_send_ip = sendIP;
		_send_port = sendPort;
		_my_port = _myPort;
		_exit_switch = false;
	}

	@Override
	public void start() {
		super.start();
	}

	/**
	 * 保持データの取得
	 * 
	 * @return　保持データ
	 */
	public String getData() {
		return _data;
	}

	/**
	 * 保持データの設定
	 * 
	 * @param data　設定する文字列
	 */
	public void setData(String data) {
		if (data == null) {
			_data = null;
		} else {
			_data = new String(data);
		}
	}

	public String getSendData() {
		return _send_data;
	}

	/**
	 * UDPの動作が終わったことを知らせるオブジェクトの登録
	 * 
	 */
	public void setReciver(UDPRecvReciver reciver) {
		_reciver = reciver;
	}

	/**
	 * UDP通信の実行
	 * 
	 */
	@Override
	public void run() {
		DatagramSocket _socket = null;
		try {
			_socket = new DatagramSocket(_my_port);
		} catch (Exception e) {
		}

		if (_socket != null) {
			// This local copy is set to null after the first send, so the data goes out once while
			// the loop keeps receiving.
			String send_data = new String(_send_data);
			while (true) {
				//スレッドを疑似的に終了
				if (_exit_switch) {
					_socket.close();
					break;
				}

				//送信
				if (send_data != null) {
					InetAddress ia = null;
					byte[] send_data_char_array = null;

					try {
						//送り先のIPをInetAddressへ変換
						ia = InetAddress.getByName(_send_ip);
					} catch (Exception e) {}

					try {
						//文字列のデータを配列へ変換
						send_data_char_array = _send_data.getBytes("UTF-8");
					} catch (Exception e) {}

					//送り先等の情報をDatagramPacketに設定
					DatagramPacket send_dp = new DatagramPacket(send_data_char_array, send_data_char_array.length, ia, _send_port);
					//送信==============================
					//スレッドを疑似的に終了
					if (_exit_switch) {
						_socket.close();
						break;
					}
					if (send_dp != null) {
						try {
							_socket.send(send_dp);
						} catch (Exception e) {
						}
					}
					//送信データをnullにして、送信しない処理に
					send_data = null;
				}

				//受信データを受け取るためのDatagramPacketの作成
				byte recv_data_char_array[] = new byte[128];
				DatagramPacket recv_dp = new DatagramPacket(recv_data_char_array, recv_data_char_array.length);

				//受信
				try {
					// The timeout bounds how long each pass blocks, so the exit flag is rechecked
					// about every 50 ms while nothing arrives.
					_socket.setSoTimeout(50);
				} catch (Exception e) {
				}
				int recv_length = 0;
				try {
					_socket.receive(recv_dp);
					recv_length = recv_dp.getLength();
				} catch (IOException ioe) {
				}
				recv_data_char_array = recv_dp.getData();
				// A reply must be shorter than the 128-byte buffer so index recv_length is free
				// for the terminating zero; a full 128-byte packet, or one whose first byte is
				// zero, is ignored and the loop goes on.
				if (recv_length > 0 && recv_length < 128 && recv_data_char_array != null && recv_data_char_array[0] != 0) {
					recv_data_char_array[recv_length] = 0;

					if (_socket != null) {
						_socket.close();
					}
					_reciver.onUDPRecv(this, recv_data_char_array);
					return;
				}
			}
		} else {
			_reciver.onUDPError(this);
		}
	}

	public void quit() {
		_exit_switch = true;
	}

	/**
	 * このクラスのUDPの受信完了等を知らせる必要のあるクラスが実装するクラス
	 * 
	 */
	public interface UDPRecvReciver {
		public void onUDPRecv(TacticsBossUDPSendThread self, byte array_data[]);

		public void onUDPError(TacticsBossUDPSendThread self);

	}
}
