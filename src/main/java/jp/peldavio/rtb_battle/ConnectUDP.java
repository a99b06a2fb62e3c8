/*
 * Sends one UTF-8 text datagram per task on an AsyncTask background thread and, unless the kind is
 * -1, waits briefly for one reply, which goes to the DirectConnectHolder's ReceiveMain. SendData
 * starts the task, and doInBackground runs SendMain and then send. The holder hears the outcome on
 * the UI thread: onConnectResult gets 0 after a normal finish, or -1 and null data when an
 * exception cancelled the task. The socket field is shared so the error path can close it.
 */
package jp.peldavio.rtb_battle;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ConnectUDP extends AsyncTask<String,Integer,byte[]> {
	private DirectConnectHolder mHolder;
	String mDataText;
	static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	DatagramSocket socket;
	InetAddress inetAddress;

	// コンストラクタ
	public ConnectUDP(DirectConnectHolder h) {
		mHolder = h;
	}

	// 送信
	public void SendData( String sendText, String sendIP, int portNum, int connectKind ) {
		// Port and kind travel as strings because AsyncTask params share one type; an AsyncTask
		// instance can execute only once, so each send needs a new ConnectUDP.
		execute( sendText, sendIP, String.valueOf(portNum), String.valueOf(connectKind) );
	}

	// バックグラウンドで実行
	@Override
	protected byte[] doInBackground(String... params) {
		byte[] data = new byte[1];
		mDataText = params[0];

		try {
			SendMain( params[0], params[1], params[2], params[3] );
		} catch (Exception e) {
			// 例外発生時はログの出力と接続中フラグの解除
			Log.d("err",e.toString());
			mHolder.setConnectingFlag(false);
			if( socket != null ){
				socket.close();
			}
			e.printStackTrace();
			// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the holder
			// gets -1 rather than 0.
			cancel(false);
		}
		return data;
	}

	// UI 操作
	@Override
	protected void onPostExecute( byte[] result ) {
		mHolder.onConnectResult( mDataText, 0, result );
	}

	// onPostExecute()が呼出された場合はキャンセルはかけない
	// onPostExecute()が呼出せなかった時だけこっちでタイムアウト判定する
	@Override
	protected void onCancelled() {
		mHolder.onConnectResult( mDataText, -1, null );
	}

	//////////////////////////////////////////////////////////////////////
	// 送信（連絡用）
	//		connectKind = -1の場合レスポンスを待たない
	//////////////////////////////////////////////////////////////////////
	public boolean send( String sendText, String sendIP, String port, int connectKind ) throws Exception {
		int portNum = Integer.parseInt(port);

		// ソケット作成
		if( connectKind == -1 ){
			socket = new DatagramSocket();
		} else {
			// Reply mode binds the holder's first listed port, so the peer's answer comes back to
			// that fixed port; creating the socket throws if that port is already bound.
			socket = new DatagramSocket(mHolder.getPortNumList(0)); // 固定ポートを指定する
		}
		inetAddress = InetAddress.getByName(sendIP);
		
		// 送信
		byte buf[] = sendText.getBytes( "UTF-8" );
		DatagramPacket outPacket = new DatagramPacket(buf, buf.length, inetAddress, portNum);
		socket.send(outPacket);

		if( connectKind == -1 ){
			socket.close();
		} else {
			// サーバのレスポンス受信待ち
			byte buff[] = new byte[512];
			// A reply longer than 512 bytes is cut to 512 by the datagram API.
			DatagramPacket recvPacket = new DatagramPacket(buff, buff.length);

			// ホストプレイヤーはタイムアウトを長めに取る
			if( GameMain.instance.isServer() ){
				// If no reply arrives in time, receive throws, and doInBackground then clears the
				// connecting flag, closes the socket and cancels, which reports -1.
				socket.setSoTimeout(400);
			} else {
				socket.setSoTimeout(300);
			}
			socket.receive(recvPacket); // サーバーから送信待ち
			// Only the getLength() bytes actually received are decoded, so a shorter reply
			// carries no trailing NUL characters into recvStr.
			String recvStr = new String(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getLength(), "UTF-8");
			
			mHolder.ReceiveMain( recvStr );
			socket.close();

			mHolder.setConnectingFlag(false);
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// サーバー接続
	//////////////////////////////////////////////////////////////////////
	public void SendMain( String sendText, String sendIP, String port, String connectKind ) throws Exception {
		// 送信通知
		send( sendText, sendIP, port, Integer.parseInt(connectKind) );

		br.readLine();
	}
}
