/*
 * Exchanges UDP strings over a socket obtained from MainActivity, in one of two modes chosen by
 * connecttype. In mode 1 it goes through a relay server, wrapping each outgoing string as prefix +
 * data + "@_". In any other mode it sends straight to the given IP and port. Callers enqueue
 * strings with send or sendIfEmpty. The loop in run takes at most one queued string per pass and
 * sends it, then receives one datagram with a 50 ms timeout and queues a copy of its bytes. A
 * second thread started by run drains that receive queue, splits relay frames into text and port,
 * and calls onUDPRecv. quit sets one volatile flag that both threads check. This class only drops
 * its reference to the shared socket and never closes it.
 */
package jp.peldavio.tacticsbattle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.peldavio.dorakenbrowser2.ExApplication;

/**********************************************************
 * UDPソケット用スレッド
 **********************************************************/
public class UDPSocketThread2 extends Thread {

	/**
	 * Both callbacks are called from the internal dispatch thread. port is the number parsed from
	 * a relay frame, or 0 in direct mode or when parsing fails.
	 */
	public interface UDPRecvReciver {
		//データ受信コールバック
		//	data:受信した文字列
		//  connecttype:接続タイプ
		void onUDPRecv(UDPSocketThread2 reciver, String data, int connecttype, int port);
		//エラーコールバック
		//	errcode:エラーコード
		void onUDPError(UDPSocketThread2 reciver, int errcode);
	};
	
	//リレーサーバ接続時のIP
	private static final String RelayServerIP = ExApplication.serverIp("203.0.113.10");
	//リレーサーバ接続時のポート
	private static final int RelayServerPort = 51000;

	//リレーサーバ経由の時に使う送信データIP&ポートのプレフィクス文字列
	private String _relay_send_prefix;
	
	//UDPソケット通信クラス
	private DatagramSocket _socket;

	//受信に使うスレッドクラス
	private UDPSocketThread2 _instance = this;

	//送信先IP
	private String mSendIP;
	//送信先ポート
	private int mSendPort;
	//UDP接続方法
	private int mConnectType;
	//ループ完了フラグ
	private volatile boolean mExitSwitch;
	
	//送信データのキュー
	private ConcurrentLinkedQueue<String> mSendDataQ;
	//受信データのキュー
	private ConcurrentLinkedQueue<byte[]> mResvDataQ;

	//送受信コールバックインターフェース
	private UDPRecvReciver mReciver;
	
	//受信スレッド
	private volatile Thread mRecvDataSenderThread;

	//スレッド間最新送信データ
	public String Data;
	
	/**********************************************************
	 * コンストラクタ
	 * 引数：	sendip:送信するIPアドレス
	 * 			sendport:送信先ポート
	 * 			myport:自分のポート
	 **********************************************************/
	public UDPSocketThread2(UDPRecvReciver reciver, 
			String sendip, int sendport, int myport, int connecttype) {
		//UDPソケットをMainActivityから取得
		_socket = MainActivity.instance.getSocket();
		//送信データキュー
		mSendDataQ = new ConcurrentLinkedQueue<String>();
		//受信データキュー
		mResvDataQ = new ConcurrentLinkedQueue<byte[]>();

		// The socket taken from MainActivity above may be null. In that case both loops skip
		// sending and receiving, and in relay mode strings polled from the queue are discarded.
		mSendIP = sendip;
		mSendPort = sendport;
		mConnectType = connecttype;
		mReciver = reciver;
		
		mExitSwitch = false;
	}
	/**********************************************************
	 * スレッド開始関数
	 **********************************************************/
	@Override
	public void start() {
		super.start();
	}

	/**********************************************************
	 * 受信コールバックの設定
	 **********************************************************/
	public void setReciver(UDPRecvReciver reciver){
		mReciver = reciver;
	}

	/**********************************************************
	 * 接続方法の取得
	 **********************************************************/
	public int getConnectType() {
		return mConnectType;
	}

	/**********************************************************
	 * 送信キューが空の時のみデータキューの追加
	 **********************************************************/
	public synchronized void sendIfEmpty(String senddata) {
		// The check and the add are atomic together, because this method and send are synchronized
		// on this object. A string is accepted only while at most one is waiting, so this method
		// never grows the queue past two entries. After quit, the string is dropped.
		if(!mExitSwitch && mSendDataQ.size() <= 1)
			mSendDataQ.add(senddata);
	}
	
	/**********************************************************
	 * 送信キューにデータ追加
	 **********************************************************/
	public synchronized void send(String senddata) {
		if(!mExitSwitch)
			mSendDataQ.add(senddata);
	}

	/**********************************************************
	 * ポートのセット関数
	 **********************************************************/
	public void setPort(int port) {
		mSendPort = port;
		// Format is IP + "_" + port + "_@". For example, IP A and port 6000 give "A_6000_@", so
		// the payload "hi" goes out as "A_6000_@hi@_". The relay loop also rebuilds this at its
		// start, so calling this before start works too.
		_relay_send_prefix = mSendIP + "_" + String.valueOf(mSendPort) + "_@";
	}
	
	/**********************************************************
	 * スレッド本文
	 **********************************************************/
	@Override
	public void run() {

		//受信スレッドの作成
		mRecvDataSenderThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String _comm_text;
				String sTemp = null;
				int len;
				int port;
				byte[] recv_packet;
				
				while (!mExitSwitch) {
					_comm_text = null;
					recv_packet = mResvDataQ.poll();
					if (recv_packet != null) {
						sTemp = null;
						len = recv_packet.length;
						port = 0;
						
						// Relay frames start with '@' and must be longer than 5 bytes. For
						// example, "@@hello@_6000_" plus the trailing 0 (len 15) works like this:
						// si skips both '@' to 2, the backward search finds the '@' at 7 so ei=6,
						// and the text is "hello". Then si=8, which moves to 9 past the '_', and
						// ei=14 drops the 0 and the '_' to reach 12. Bytes 9 to 12 give port 6000.
						if( recv_packet[0] == '@' && len > 5 ) {//リレーサーバ経由
							int si = 0 ;
							int ei = len-1 ;

							if( recv_packet[0] == '@' )
								si++;
							if( recv_packet[1] == '@' )
								si++;

							//データは最後 @まで
							for( ; ei>si; ei--) {

								if( recv_packet[ei] == '@' ) {
									ei-- ;
									break ;
								}
							}
					
							// If no '@' follows the text, ei reaches si, nothing is decoded, and
							// the callback still fires with null text and port 0.
							if( ei > si ) {
								try {
									_comm_text = new String(recv_packet, si, (ei-si+1), "UTF-8");
								} catch (Exception e) {	}

								si = ei+2 ;
								ei = len-1 ;

								try{
									if( recv_packet[si] == '_' )
										si++;

									if( recv_packet[ei] == 0)
										ei-- ;

									if( recv_packet[ei] == '_' )
										ei-- ;
		
									if( ei > si ) {
										sTemp = new String(recv_packet, si, (ei-si+1), "UTF-8");
									}

									//データが取れてるならポートも取れているだろう
									if( sTemp != null ) {
										port = Integer.parseInt( sTemp ) ;
									}
								} catch (Exception e) {}
							}

						} else {//直接ソケット送信
							try {
								// Direct-mode text is the whole copied array. Because the enqueuer
								// always appends one extra byte, which is 0, the string ends with
								// a NUL character.
								_comm_text = new String(recv_packet, "UTF-8");
							} catch (Exception e) {}
						}

						// Nothing is delivered after quit or while no receiver is set. setReciver
						// can swap the target between packets.
						if (!mExitSwitch && mReciver != null) {
							mReciver.onUDPRecv(_instance, _comm_text, mConnectType, port);
						}
					}

					if (mExitSwitch)
						break;
					
					// The thread sleeps after every poll, at least 5 ms even with a backlog, which
					// paces delivery to the receiver.
					if(mResvDataQ.isEmpty()){
						try {
							Thread.sleep(10);
						} catch(Exception e) {
							;
						}
					} else {
						try {
							Thread.sleep(5);
						} catch(Exception e) {
							;
						}
					}
				}
			}
		});
		//無限ループ受信開始
		mRecvDataSenderThread.start();
		
		//受信バッファ(使いまわす)
		byte[] resv_buf = new byte[1024];
		//バイト配列ポインタ
		byte[] recv_data;
		
		// Only 1 selects relay mode. Every other value runs the local loop below.
		if(mConnectType == 1) {//リレーサーバ接続ループ
			//文字列送信データ
			String sendtext;
			
			//送信先IP作成
			InetAddress ia = null;
			try {
				// The relay address is resolved once per run.
				ia = InetAddress.getByName(RelayServerIP);
			} catch(Exception e) {}
		
			_relay_send_prefix = mSendIP + "_" + String.valueOf(mSendPort) + "_@";
			
			//送信バイト配列
			byte[] send_buf;
			//データ送信パケット
			DatagramPacket send_packet;

			while (!mExitSwitch) {

				//送信データがあるかを確認
				sendtext = mSendDataQ.poll();
				// At most one queued string is sent per pass, and each pass also spends up to 50
				// ms in receive. A backlog of n strings therefore takes n passes to leave.
				if (_socket == null || sendtext == null
						|| mExitSwitch) {

					if (mExitSwitch) {
						_socket = null; // MainActivityで開放
						return;
					}

					// 受信処理へ
				} else {

					//リレーサーバ経由節は送信データを整形
					sendtext = _relay_send_prefix + sendtext + "@_";

					send_buf = null;
					try {
						send_buf = sendtext.getBytes("UTF-8");
					} catch (Exception e) {
					}
					send_packet = new DatagramPacket(send_buf,
							send_buf.length, ia, RelayServerPort);

					if (mExitSwitch) {
						_socket = null; // MainActivityで開放
						break;
					}

					//送信
					if (send_packet != null) {
						try {
							// Send errors are swallowed, and that string is lost rather than
							// requeued.
							_socket.send(send_packet);
						} catch (Exception e) {
						}
					}
				}

				if (mExitSwitch)
					break;

				if (_socket == null) {
					continue;
				}
			
				DatagramPacket packet
					= new DatagramPacket(resv_buf, resv_buf.length);

				if (mExitSwitch) {
					_socket = null; // MainActivityで開放
					break;
				}

				//ソケットのタイムアウトを設定
				try {
					_socket.setSoTimeout(50);
				} catch(Exception e) {}

				if (mExitSwitch) {
					_socket = null; // MainActivityで開放
					break;
				}

				//受信バイト数と受信バッファ
				int num  = 0;
				
				//UDPパケットの受信
				try {
					_socket.receive(packet);
					num = packet.getLength();
				} catch(IOException e){}

				if (mExitSwitch) {
					_socket = null; // MainActivityで開放
					break;
				}

				//受信データポインタの取得
				recv_data = packet.getData();
							
				// Relay mode needs more than 2 bytes, while direct mode accepts any non-zero
				// length. In both modes a leading 0 byte drops the datagram.
				if (!mExitSwitch
						&& (num > 2) && (recv_data != null) && (recv_data[0] != 0)) {
					//受信データ処理
					if(num < 1024)
						recv_data[num] = 0;
					// The copy is needed because resv_buf is reused by the next receive. Its extra
					// last byte is always 0: it is written explicitly when num < 1024, and when
					// num is 1024 it comes from the zero padding of Arrays.copyOf.
					mResvDataQ.add(Arrays.copyOf(recv_data, num+1) );
				}
			}
			
			// This point is reached only once mExitSwitch is true.
			_socket = null; // MainActivityで開放
			return ;
		}

		//ローカルモード
		//送信アドレス情報
		InetAddress ia = null;
		//送信文字列
		String sendtext;
		//送信バッファ
		byte[] send_buf;
		//送信パケット
		DatagramPacket send_packet;
		
		try {
			// The direct destination is resolved once per run. mSendPort, however, is read for
			// each packet, so setPort affects the next send.
			ia = InetAddress.getByName(mSendIP);
		} catch(Exception e) {}

		while (!mExitSwitch) {
			//送信データがあるかを確認
			sendtext = mSendDataQ.poll();

			if(sendtext != null){
				
				if (mExitSwitch) {
					_socket = null; // MainActivityで開放
					break;
				}
				
				if (!mExitSwitch) {
					if (_socket != null) {
						send_buf = null;
						try {
							send_buf = sendtext.getBytes("UTF-8");
						} catch (Exception e) {
						}
						send_packet = new DatagramPacket(send_buf, send_buf.length,
								ia, mSendPort);

						if (mExitSwitch) {
							_socket = null; // MainActivityで開放
						} else {
							//送信
							if (send_packet != null) {
								try {
									_socket.send(send_packet);
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}

			if (!mExitSwitch) {
				if (_socket == null) {
					continue;
				}

				DatagramPacket packet
					= new DatagramPacket(resv_buf, resv_buf.length);

				if (mExitSwitch) {
					_socket = null; // MainActivityで開放
				} else {
					//ソケットのタイムアウトを設定
					try {
						_socket.setSoTimeout(50);
					} catch(Exception e) {}

					if (mExitSwitch) {
						_socket = null; // MainActivityで開放
					} else {
						//受信バイト数
						int num  = 0;
						//UDPパケットの受信
						try {
							_socket.receive(packet);
							num = packet.getLength();
						} catch(IOException e) {}

						if (!mExitSwitch) {
							//受信データポインタの取得
							recv_data = packet.getData();

							if (!mExitSwitch
									&& (num > 0) && (recv_data != null)
									&& (recv_data[0] != 0)) {
								
								//受信データ処理
								if(num < 1024)
									recv_data[num] = 0;
								mResvDataQ.add(Arrays.copyOf(recv_data, num+1) );
							}
							// After a receive, the loop restarts here whether or not data arrived.
							continue;
						} else {
							_socket = null; // MainActivityで開放
						}
					}
				}
			}

			// Reached only after one of the checks above saw mExitSwitch set, so this ends local
			// mode just as the loop condition would.
			_socket = null; // MainActivityで開放
			break;
		}
	}
	
	/**********************************************************
	 * quitコマンド
	 **********************************************************/
	public void quit() {
		// Both threads watch this flag. Strings still queued are never sent, and send and
		// sendIfEmpty ignore new ones.
		mExitSwitch = true;
	}
}
