/*
 * Sends one UTF-8 text datagram from a background AsyncTask and, unless the connect kind is -1,
 * waits up to one second for a single reply on the receive port. sendData passes every argument to
 * execute as a string, and doInBackground parses them in send. The holder gets the reply, done or
 * fail callbacks from the worker thread, then a 0 or -1 result on the main thread. Like any
 * AsyncTask, each instance can be executed only once.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ConnectUDP extends AsyncTask<String, Integer, byte[]>{

	private DirectConnectHolder mHolder;
	DatagramSocket sendSocket;
	DatagramSocket recvSocket;
	InetAddress inetAddress;
	String mDataText;

	public ConnectUDP(DirectConnectHolder holder) {
		mHolder = holder;
	}

	public void sendData(String sendText, String sendIp, int sendPort, int recvPort, int connectKind) {
		this.execute(sendText, sendIp, String.valueOf(sendPort), String.valueOf(recvPort), String.valueOf(connectKind));
	}

	@Override
	protected byte[] doInBackground(String... params) {
		byte[] data = new byte[1];

		// Kept so that both result callbacks can report which text was sent.
		mDataText = params[0];
		try {
			send(params[0], params[1], params[2], params[3], params[4]);
		} catch (Exception e) {
			e.printStackTrace();
			mHolder.setConnectingFlag(false);
			if (this.sendSocket != null) this.sendSocket.close();
			if (this.recvSocket != null) this.recvSocket.close();
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the holder
			// gets result -1 with null data.
			this.cancel(false);
		}

		return data;
	}

	protected void onPostExecute(byte[] data) {
		mHolder.onConnectResult(mDataText, 0, data);
	}
	protected void onCancelled() {
		mHolder.onConnectResult(mDataText, -1, null);
	}


	public boolean send(String sendText, String sendIp, String _sendPort, String _recvPort, String _connectKind) throws Exception {
		int sendPort = Integer.parseInt(_sendPort);
		int recvPort = Integer.parseInt(_recvPort);
		int connectKind = Integer.parseInt(_connectKind);
		boolean flag = true;

		// 別のバインドポートが設定されているときは設定する
		if (connectKind == -1) {
			this.sendSocket = new DatagramSocket();
		} else {
			// Binding the send socket to recvPort makes the datagram's source port the same port
			// the reply is awaited on.
			this.sendSocket = new DatagramSocket(recvPort);
		}
		this.inetAddress = InetAddress.getByName(sendIp);
		byte[] buf = sendText.getBytes("UTF-8");

		DatagramPacket packet = new DatagramPacket(buf, buf.length, this.inetAddress, sendPort);

		this.sendSocket.send(packet);
		// Closed before recvSocket binds the same port, since that bind would otherwise fail with
		// the port already in use.
		this.sendSocket.close();

		if (connectKind == -1) {
			return flag;
		}
		this.recvSocket = new DatagramSocket(recvPort);

		byte[] buf2 = new byte[512];

		DatagramPacket packet2 = new DatagramPacket(buf2, buf2.length);
		// receive blocks for at most 1000 ms; a timeout arrives as an IOException and is handled
		// below as a failure. Replies over 512 bytes are cut off.
		this.recvSocket.setSoTimeout(1000);

		try {
			this.recvSocket.receive(packet2);
		} catch (IOException e) {
			e.printStackTrace();
			if (this.recvSocket != null) this.recvSocket.close();
			mHolder.setConnectingFlag(false);
			mHolder.onConnectFail();
			return false;
		}
		String recvStr = new String(packet2.getData(), 0, packet2.getLength(), "UTF-8");
		mHolder.ReceiveMain(recvStr);

		this.recvSocket.close();
		mHolder.setConnectingFlag(false);
		mHolder.onConnectDone();

		return flag;
	}
}
