/*
 * Background sender that sends queued strings as UTF-8 UDP datagrams to one fixed address and
 * port. send may be called from any thread; run polls the queue about every 30 ms, sending at most
 * one message per pass, until quit sets the volatile flag.
 */
package jp.peldavio.rtb_battle;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPSendThread extends Thread {
	private volatile boolean mExitSwitch;
	private int mMyPort;
	private int mSendPort;
	private String mSendIP;
	
	private ConcurrentLinkedQueue<String> mSendDataQ = new ConcurrentLinkedQueue<String>();
	
	public UDPSendThread(int myPort, int sendPort, String sendIP) {
		mMyPort = myPort;
		mSendIP = sendIP;
		mSendPort = sendPort;
		mExitSwitch = false;
	}
	
	@Override
	public void start() {
		super.start();
	}
	
	public void send(String sendData) {
		mSendDataQ.add(sendData);
	}
	
	@Override
	public void run() {
		while (!mExitSwitch) {
			String sendData = mSendDataQ.poll();
			if(sendData != null) {
				// Each message opens and closes its own socket; a port of -1 binds to any free
				// local port, and any other value binds to mMyPort. Failures are swallowed and the
				// message is not retried.
				DatagramSocket socket = null; 
				try {
					if (mMyPort == -1) {
						socket = new DatagramSocket();
					}
					else {
						socket = new DatagramSocket(mMyPort);
					}
				} catch( Exception e){
				}
				if(socket != null) {
					InetAddress serverAddr = null;
					byte[] sendData2 = null;
					try {
						serverAddr = InetAddress.getByName(mSendIP);
					} catch( Exception e){
					}
					
					try {
						sendData2 = sendData.getBytes("UTF-8");
					} catch(Exception e) {
					}
					
					DatagramPacket packet= null;
					try {
						packet = new DatagramPacket(sendData2, sendData2.length, serverAddr, mSendPort); 
					} catch( Exception e){
					}
					if(packet != null) {
						try {
							socket.send(packet);
						} catch( Exception e){
						}
					}
				}
				if (socket != null) {
					socket.close();
				}
			}
			
			// Exiting here skips the sleep; messages still queued when quit is called are not
			// sent.
			if (mExitSwitch) {
				break;
			}
			
			try {
				Thread.sleep(30);
			} catch(Exception e) {
			}
		}
	}
	
	public void quit() {
		mExitSwitch = true;
	}
}
