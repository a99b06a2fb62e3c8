/*
 * Exchanges UDP strings with one peer on two threads. run() owns the socket and loops, sending at
 * most one queued string and then waiting briefly for a datagram. A helper thread that run()
 * starts turns the received bytes into onUDPRecv callbacks. Connect type 1 sends through the given
 * relay socket; other types bind their own socket on mMyPort and send straight to
 * mSendIP:mSendPort. Callers queue strings with send or sendIfEmpty and stop both loops with
 * quit().
 */
package jp.peldavio.tacticsboss;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.peldavio.dorakenbrowser2.ExApplication;

public class TacticsBossUDPSocketThread extends Thread {
	
	public interface UDPRecvReciver { 
		public void onUDPRecv(TacticsBossUDPSocketThread thread, String recieveString, int connectType);
		public void onUDPError(TacticsBossUDPSocketThread thread, int errorCode);
	}
	
	/**
	 * Lets the anonymous Runnable in run() pass this thread to callbacks, since inside that
	 * Runnable "this" would mean the Runnable itself.
	 */
	private TacticsBossUDPSocketThread _instance = this;
	/**
	 * Used only for connect type 1, and run() closes it when the thread ends, so it cannot be
	 * reused afterwards.
	 */
	private DatagramSocket _relay_socket;
	private static final String RelayServerIP = ExApplication.serverIp("203.0.113.17");
	private static final int RelayServerPort = 51000;

	private volatile Thread mRecvDataSenderThread;
	private ConcurrentLinkedQueue<String> mSendDataQ;
	/**
	 * Carries each received datagram, copied with one trailing zero byte, from the socket loop to
	 * the helper thread.
	 */
	private ConcurrentLinkedQueue<byte[]> mResvDataQ; 
	private String mSendIP;
	private int mSendPort;
	private int mMyPort;
	private int mConnectType;
	/**
	 * Volatile so that quit() called from another thread is seen by both loops; once it is set,
	 * new sends are dropped and no more callbacks fire.
	 */
	private volatile boolean mExitSwitch;
	
	private UDPRecvReciver mReciver;
	
	public TacticsBossUDPSocketThread(DatagramSocket relay_socket, UDPRecvReciver reciver, String sendIP, int sendPort, int myPort, int connectType) {
		_relay_socket = relay_socket;
		mSendDataQ = new ConcurrentLinkedQueue<String>();
		mResvDataQ = new ConcurrentLinkedQueue<byte[]>();
		mSendIP = sendIP;
		mSendPort = sendPort;
		mMyPort = myPort;
		mConnectType = connectType;
		mReciver = reciver;
		mExitSwitch = false;
		
	}
	
	public void start() {
		super.start();
	}
	
	public void setReciver(UDPRecvReciver reciver) {
		mReciver = reciver;
	}
		
	public int getConnectType() {
		return mConnectType;
	}
	
    /**
     * Adds the string only while at most one string is waiting; with two or more already queued,
     * the string is dropped.
     */
    public synchronized void sendIfEmpty(String sendData) {
    	if(!mExitSwitch){
    		if(mSendDataQ.size() <= 1) {
    			mSendDataQ.add(sendData);
    		}
    	}
    }
    
    public synchronized void send(String sendData) {
    	if(!mExitSwitch){
			mSendDataQ.add(sendData);
    	}
    }
    
    public void run() {
    	mRecvDataSenderThread = new Thread( new Runnable() {
    	    @Override
    	    public void run() {
    	    	while(!mExitSwitch) {
    		    	byte[] recvData = mResvDataQ.poll();
    		    	// Queued arrays carry one extra zero byte, so a length over 2 means at least
    		    	// two bytes were received, and the '_' test has to check the last two
    		    	// positions.
    		    	if (recvData != null && recvData.length > 2) {
    	                String recieveString = null;
    	                int nLength = recvData.length;
    	                // a message ending in '_' is cut right after its last ':'
    	                if((recvData[nLength-1] == 0x5f) || (recvData[nLength-2] == 0x5f)) {
        		    		// For example, "a:b_" is stored as 5 bytes; the '_' at index 3
        		    		// matches, the scan finds ':' at index 1, nLength becomes 2 and the
        		    		// string is "a:". If there is no ':' after index 0, the length is
        		    		// kept.
        		    		for(int i=nLength-1; i>0; --i) {
        	    	    		if(recvData[i]==0x3a) {
        	    	    			nLength = i+1;
        	    	    			break;
        	    	    		}
        		    	}
    	                }
    	                try {recieveString = new String(recvData, 0, nLength, "UTF-8");} catch (Exception e) {}
    	                if(!mExitSwitch){
    	                	if (mReciver != null) {
    	                		mReciver.onUDPRecv(_instance, recieveString, mConnectType);
    	                  	}
    	                }
    		    	} 
    	    		// Sleeps 5 ms while more data waits and 10 ms when idle, so callbacks come at
    	    		// most about one per 5 ms.
    	    		if (!mExitSwitch) {
    	    			if (mResvDataQ.isEmpty()) {
    	    				try {Thread.sleep(10);} catch (Exception e) {}
    	    			} else {
        	    			try {Thread.sleep(5);} catch (Exception e) {}
    	    			}	
    	    		} else {	
    	    			break;
    	    		}
    	    	}
    	    }
    	});
    	mRecvDataSenderThread.start();

    	DatagramSocket senderSocket;
    	byte[] recieveData = new byte[1024];
    	int recieveLength = 0;
    	// connect type 1: everything goes through the relay server
    	if(mConnectType == 1){
    		senderSocket = _relay_socket;
    	} else {
    		senderSocket = null;
    		// If binding mMyPort throws, the error goes to onUDPError with code 1 and run returns,
    		// while the helper thread keeps polling until quit().
    		try {senderSocket = new DatagramSocket(mMyPort);} catch (Exception e) {}
    		if(senderSocket == null) {
    			mReciver.onUDPError(this, 1);
    			return;
    		}
    	}
    	
    	while(!mExitSwitch) {
        	// One string is sent per pass, paced by the receive timeout: with nothing arriving,
        	// three queued strings take about 300 ms to leave.
        	String sendData = mSendDataQ.poll();
        	if (sendData != null) {
	        	if(mExitSwitch) break;
	        	if(mConnectType == 1) {
	        		if(senderSocket != null) {
		        		if(mExitSwitch) {
		        			senderSocket.close();
		        			break;
		        		} else {
		        			// the relay server reads the destination from the "ip_port_" prefix
		        			sendData = mSendIP + "_" + String.valueOf(mSendPort) + "_" + sendData;
		        	        // The relay host is resolved on every send; with peer host "h", port
		        	        // 6000 and data "MOVE", the datagram carries "h_6000_MOVE".
		        	        InetAddress _serv_ip = null;
		        			try {_serv_ip = InetAddress.getByName(RelayServerIP);} catch (Exception e) {}
		        	        byte[] sendSockData = null;
		        	        try {sendSockData = sendData.getBytes("UTF-8");} catch (Exception e) {}
		                    DatagramPacket sendPacket = new DatagramPacket(sendSockData, sendSockData.length, _serv_ip, RelayServerPort);
		        			if(mExitSwitch) {
			        			senderSocket.close();
			        			senderSocket = null;
			        			_relay_socket = null;
			        			break;
		        			} else {
		        				if (sendPacket != null) {
				        			try {senderSocket.send(sendPacket);} catch (Exception e) {}
		                    	}
		        			}
		        		}
	        		}
	        	} else {
			        InetAddress _serv_ip = null;
			        try {_serv_ip = InetAddress.getByName(mSendIP);} catch (Exception e) {}
			        byte[] sendSockData = null;
			        try {sendSockData = sendData.getBytes("UTF-8");} catch (Exception e) {}
	               	DatagramPacket sendPacket = new DatagramPacket(sendSockData, sendSockData.length, _serv_ip, mSendPort);

	                if(mExitSwitch) {
	        			senderSocket.close();
	        			senderSocket = null;
	        			break;
	        		} else {
	        			if (sendPacket != null) {
	        				if(senderSocket != null) {
			        			try {senderSocket.send(sendPacket);} catch (Exception e) {}
	        				}
	                	}
	        		}
	        	}		
        	}
	    	if (mExitSwitch) break;
	    	
	    	if(senderSocket == null) continue;
	        DatagramPacket recievePacket = new DatagramPacket(recieveData, recieveData.length);
            if(mExitSwitch) {
    			senderSocket.close();
    			senderSocket = null;
    			break;
            } else {
            	// The 100 ms timeout hands control back to the send queue and the exit flag; a
            	// timeout throws an IOException, which is read as length 0.
            	try {senderSocket.setSoTimeout(100);} catch (Exception e) {}
            }
            if(mExitSwitch) {
    			senderSocket.close();
    			senderSocket = null;
    			break;
            } else {
		        try {
		        	senderSocket.receive(recievePacket);
		        	recieveLength = recievePacket.getLength();
		        } catch (IOException e) {recieveLength = 0;}
            }
	        if(mExitSwitch) {
    			senderSocket.close();
    			senderSocket = null;
    			break;
	        }

	        byte[] resvData = recievePacket.getData();
	        if (!mExitSwitch) {
	        	// Relay datagrams need more than 2 bytes and direct ones at least 1, and a leading
	        	// zero byte is rejected in both cases; timeouts fail this test through length 0.
	        	if(recieveLength > (mConnectType == 1 ? 2 : 0) && resvData != null && resvData[0]!=0){
	        		// A full 1024-byte datagram leaves no room for the terminator here, but
	        		// Arrays.copyOf to 1025 pads with zero, so every queued array ends in a zero
	        		// byte.
	        		if (recieveLength < 1024) {
		        		resvData[recieveLength] = 0;
		        	}
		        	mResvDataQ.add(Arrays.copyOf(resvData, recieveLength+1));
	        	}
	        }
    	}
    	if (senderSocket != null) {
        	senderSocket.close();	
    	}
        return;
    }
    
    /**
     * Only sets the flag; the socket loop stops within about one 100 ms receive timeout and then
     * closes the socket.
     */
    public void quit()
	{
		mExitSwitch = true;
	}
		
}
