/*
 * Runs a background loop that exchanges UTF-8 text datagrams with one fixed host and port. Any
 * thread may queue strings with send(); each pass of run() sends at most one queued string, then
 * binds the local port again and waits up to 240 ms for one reply. Every pass ends with an
 * onConnectResult call, preceded by onUDPRecv when a non-empty reply arrived, and then a 30 ms
 * sleep. quit() sets a volatile flag that the loop checks before and after its blocking steps.
 */
package jp.peldavio.rtb_battle;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPSocketThread  extends Thread {

	// 受信結果通知用インターフェース
	public interface UDPRecvReciver {

		/**
		 * Gets -1 and null when opening the socket, sending or receiving failed in that pass,
		 * otherwise 0 and the reply text or null. A receive timeout throws, so a pass with no
		 * reply reports -1.
		 */
		void onConnectResult(int resultCode, String recvData );

		void onUDPRecv( String recvData );
	}


	// データ送信リスト
	private ConcurrentLinkedQueue<String> mSendDataQ = new ConcurrentLinkedQueue<String>();

	// UDP送信先
	private String mSendIP;
	private int mSendPort;

	// 受信待つポート
	private int mMyPort;

	// 終了スイッチ
	private volatile boolean mExitSwitch;

	// 受信結果通知用クラス
	private UDPRecvReciver mReciver;

	// コンストラクタ
	public UDPSocketThread( UDPRecvReciver reciver, String sendIP, int sendPort, int myPort ) {
		super();
		// 送信先情報
		mSendIP = sendIP;
		mSendPort = sendPort;
		// 受信ポート
		mMyPort = myPort;
		// 受信結果通知用
		mReciver = reciver;
		// スレッド停止スイッチ
		mExitSwitch = false;
	}

	@Override
	public void start() {
		super.start();
	}


	// データ送信要求
	public void send( String sendData ) {
		// The queue is lock-free and unbounded, so send() never blocks the caller.
		mSendDataQ.add( sendData );
	}

	@Override
	public void run() {
		DatagramSocket datagram;

		while( mExitSwitch == false ) {

			// 送信・受信で共通のエラーフラグ
			boolean err = false;

			// 送信
			{
				// 送信要求の確認
				String sendData = mSendDataQ.poll();
				if ( sendData != null ) {
					// tt かぶりチェック（後続の tt を破棄）
					if ( sendData.startsWith("tt") ) {
						// Only the immediate next entry is compared: with [tt1, tt2, tt3] queued,
						// tt1 is sent, tt2 is discarded and tt3 waits for the next pass.
						String strNext = mSendDataQ.peek();
						if( strNext != null ) {
							if ( strNext.startsWith("tt") ) {
								mSendDataQ.poll();
							}
						}
					}
					// sync かぶりチェック
					if ( sendData.startsWith("sync") ) {
						String strNext = mSendDataQ.peek();
						if( strNext != null ) {
							if ( strNext.startsWith("sync") ) {
								// Unlike tt, the later sync replaces the current one: with [sync1,
								// sync2] queued, only sync2 is sent.
								sendData = mSendDataQ.poll();
							}
						}
					}

					datagram = null;
					try {
						// Binding mMyPort makes the datagram leave from the same port that is
						// received on. The socket is closed before the receive step binds that
						// port again.
						datagram = new DatagramSocket( mMyPort ); //UDPポート設定
					} catch (Exception e){
						err = true;
					}

					if (  datagram != null ) {

						InetAddress inetAddress = null;
						byte[] sendBuf = null;

						try {
							inetAddress = InetAddress.getByName( mSendIP );
						} catch (Exception e) {}

						try {
							sendBuf = sendData.getBytes("UTF-8");
						} catch (Exception e) {}

						DatagramPacket packet = null;
						try {
							packet = new DatagramPacket( sendBuf , sendBuf.length , inetAddress , mSendPort);
						} catch (Exception e) {}

						if( packet != null ) {
							try {
								datagram.send(packet);
							} catch (Exception e ) {
								err = true;
							}
						}
					}

					if ( datagram != null ) {
						datagram.close();
					}
				}
			}


			// 受信
			{
				String recvStr = null;
				datagram = null;
				try {
					datagram = new DatagramSocket( mMyPort );
				} catch (Exception e){
					err = true;
				}

				if ( datagram != null) {

					// Datagrams longer than 720 bytes are truncated; only the received bytes are
					// decoded.
					byte[] resvBuf = new byte[720];
					DatagramPacket packet = new DatagramPacket( resvBuf, resvBuf.length );

					if( mExitSwitch == true ) {
						datagram.close();
						break;
					} else {
						try {
							datagram.setSoTimeout( 240 );	// 240msec
						} catch ( Exception e ) {}

						if( mExitSwitch == true ) {
							datagram.close();
							break;
						} else {
							try{
								datagram.receive( packet );
							} catch (Exception e) {
								err = true;
							}
						}
					}

					if( mExitSwitch == true ) {
						datagram.close();
						break;
					} else {
						byte[] recvData = packet.getData();
						// The buffer is freshly zeroed and its length is always 720. A leading
						// pair of zero bytes therefore also filters out a pass where nothing was
						// received.
						if( !mExitSwitch && ( recvData != null ) && ( recvData.length > 2 ) && !( ( recvData[0] == 0 ) && ( recvData[1] == 0 ) ) ) {
							try {
								recvStr = new String( recvData, 0, packet.getLength(), "UTF-8" );
							} catch (Exception e) {}

							if( !mExitSwitch && ( recvStr != null ) && ( recvStr.length() > 0 ) ) {
								if( mReciver != null ) {
									mReciver.onUDPRecv( recvStr );
								}
							}
						}
					}

					datagram.close();
				}

				// 結果通知
				if( err ) {
					mReciver.onConnectResult(-1, null);
				} else {
					mReciver.onConnectResult(0, recvStr);
				}
			}

			try {
				Thread.sleep(30);
			} catch (Exception e) {

			}
		}
	}

	public void quit() {
		// The loop stops only at its next flag check, which can come after a pending receive of up
		// to 240 ms.
		mExitSwitch = true;
	}
}
