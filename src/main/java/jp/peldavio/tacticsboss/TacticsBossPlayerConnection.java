/*
 * Plain per-player record of a network link, with addresses, ports, send and receive times, relay
 * byte buffers and a host flag, all as public fields set elsewhere.
 */
package jp.peldavio.tacticsboss;

public class TacticsBossPlayerConnection {
	/**
	 * States 1-3 cover a direct connection and 4-6 a relay connection, each as initing, fail or
	 * ok.
	 */
	public static final int CONNECTION_STATUS_NONE = 0;
	public static final int CONNECTION_STATUS_DIRECT_CONNECT_INITING = 1;
	public static final int CONNECTION_STATUS_DIRECT_CONNECT_FAIL = 2;
	public static final int CONNECTION_STATUS_DIRECT_CONNECT_OK = 3;
	public static final int CONNECTION_STATUS_RELAY_CONNECT_INITING = 4;
	public static final int CONNECTION_STATUS_RELAY_CONNECT_FAIL = 5;
	public static final int CONNECTION_STATUS_RELAY_CONNECT_OK = 6;
	
	public int PlayerID;
	public int Status;
	public boolean Inited;
	public boolean Valid;
	public int DataStatus;
	public long LastRecvMS;
	public long LastSendMS;
	public String LocalIP;
	public String GlobalIP;
	public int Port;
	public int StartPort;
	public int ChangedPort = 0;
	public int ServerPort = 0;
	
	public String UDPIP;
	public String Label;
	public String Name;
	
	public byte[] Minus2RelayData;
	public byte[] Minus3RelayData;
	
	public boolean IsHost;
	public int Connection;
	
	public int PlayerType;
}
