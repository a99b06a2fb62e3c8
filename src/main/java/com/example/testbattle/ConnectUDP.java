/*
 * Sends one UTF-8 text datagram on an AsyncTask worker thread. Unless connectKind is -1, it then
 * waits briefly for a reply and hands it to GameScreen.ReceiveMain. AsyncTask allows execute only
 * once, so each SendData call needs a new instance. On success, onPostExecute reports code 0 to
 * the handler. On any exception, including no reply within the timeout, the task closes the
 * sockets, clears connectingFlag and cancels itself, so onCancelled reports -1 with a null
 * response.
 */
package com.example.testbattle;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ConnectUDP extends AsyncTask<String,Integer,byte[]>
{
	DatagramSocket socket;
	DatagramSocket recvSocket;
	
	InetAddress inetAddress;
	
	static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	
	GameScreen mGameScreen;

	String mDataText;
	
	public interface ConnectResultHandler{
		void onConnectResult(String data_text,int success,byte[] response);
	}
	
	private ConnectResultHandler mHandler;
	
	public ConnectUDP(ConnectResultHandler handler,GameScreen gamescreen){
		mHandler = handler;
		mGameScreen = gamescreen;
	}
	
	public void SendData(String data_text,String send_ip_address,int send_port_num,int connectKind){
		execute(data_text,send_ip_address,String.valueOf(send_port_num),String.valueOf(connectKind));
	}
	
	@Override
	protected byte[] doInBackground(String... params) {
		
		byte[] data_text = new byte[1];
		
		// Kept so that both callbacks can report which message they belong to.
		mDataText = params[0];
		
		try {
			SendMain(params[0],params[1],params[2],params[3]);
		} catch (Exception e){
			if(mGameScreen != null)mGameScreen.connectingFlag = false;
			if(socket != null)socket.close();
			if(recvSocket != null)recvSocket.close();

			e.printStackTrace();
			cancel(false);
		}
		// Holds a single zero byte, not the reply. The reply reaches the game only through
		// ReceiveMain.
		return data_text;
	}
	
	@Override
	protected void onPostExecute(byte[] response) {
		mHandler.onConnectResult(mDataText, 0, response);
	}
	
	@Override
	protected void onCancelled() {
		mHandler.onConnectResult(mDataText, -1, null);
	}
	
	
	// 送信処理
	public boolean send(String data_text,String send_ip_address,String send_port_num,String connectKindStr) throws Exception {

		 /// 送信先ポート番号
		int send_port = Integer.parseInt(send_port_num);
		int connectKind = Integer.parseInt(connectKindStr);
		 
		if(connectKind == -1 || data_text.equals("check,")){
			 socket = new DatagramSocket();
		}else{
			 // Binding to portNum[0] makes it the datagram's source port, which is the same port
			 // the reply is awaited on below.
			 socket = new DatagramSocket(mGameScreen.portNum[0]);
		}
		 
		inetAddress = InetAddress.getByName(send_ip_address);
		byte[] buf = data_text.getBytes("UTF-8");

		DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddress, send_port);

		socket.send(packet);
		 
		if(connectKind == -1){
			 socket.close();
			 return true;
		 }
		 else{
			 // The send socket is closed first so that the same local port can be bound again for
			 // receiving.
			 socket.close();
			 int myPortNum = mGameScreen.portNum[0];
			 
			 recvSocket = new DatagramSocket(myPortNum);
			 
			 // Any reply longer than 256 bytes is cut to fit this buffer.
			 byte[] buf2 = new byte[256];
		     DatagramPacket packet2 = new DatagramPacket(buf2, buf2.length);
		     // On timeout, receive throws SocketTimeoutException, which is an IOException. The
		     // catch below returns false, so SendMain throws and the task is cancelled.
		     recvSocket.setSoTimeout(150);///<受信待ちタイムアウト
		     try{
		     	recvSocket.receive(packet2);
		     }catch(IOException e){
		     	e.printStackTrace();
		     	if(recvSocket != null)recvSocket.close();
		     	mGameScreen.connectingFlag = false;
		     	return false;
		     }
		     String recvStr = new String(packet2.getData(), 0, packet2.getLength(), "UTF-8");
		     
		     mGameScreen.receiveText = recvStr;
		     
		     // Runs on the worker thread, not the UI thread.
		     mGameScreen.ReceiveMain(recvStr);
		     
		     recvSocket.close();
		     mGameScreen.connectingFlag = false;
		 }
		 return true;
	 }
	 
	public void SendMain(String data_text,String send_ip_address,String send_port_num,String connectKindStr) throws Exception {
	  
		if(!send(data_text,send_ip_address,send_port_num,connectKindStr)){
			throw new IOException("No reply received");
		}

		br.readLine();
	}
}
