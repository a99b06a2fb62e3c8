/*
 * Sets up a UDP link with the other player on a background thread: start copies both players'
 * addresses and launches run, which tries a direct link first and, if that times out, a relay
 * link. Each attempt loops, sending start info or status to the peer, until both the activity's
 * status and the peer's reported status reach 11. Meanwhile onUDPRecv, called by the socket
 * threads, records the peer's status from "st:" packets. The outcome goes to the activity as 1
 * (direct), 2 (relay) or 0 (failure), and getConnectionThread then returns the matching socket
 * thread.
 */
package jp.peldavio.tacticsbattle;

import java.net.DatagramSocket;

public class ConnectionHandlerThread extends Thread implements UDPSocketThread2.UDPRecvReciver {
	public volatile int Status;
	public class IPInfo {
		public String GlobalIP;
		public String LocalIP;
		public int Port;
		public int PlayerID;
		public int STStatus;
		public long LastSendMS;
		public long LastResvMS;
		public int ConnectType;
		public String UDPIP;
	}
	private volatile boolean _exit_switch;
	/**
	 * 0 while connecting and -1 once a result has been reported; after that, onUDPRecv ignores
	 * packets.
	 */
	private volatile int _process_status;
	private MainActivity _activity;
	private UDPSocketThread2 _direct_connect_thread;
	private UDPSocketThread2 _relay_connect_thread;
	private int _connect_result;
	/**
	 * Source port of the last accepted reply on the relay socket; 0 until one arrives.
	 */
	private int _enemy_port;
	private IPInfo[] _ip_list;
	DatagramSocket _socket;
	public IPInfo[] getIPInfoList() {
		return _ip_list;
	}
	public UDPSocketThread2 getConnectionThread() {
		UDPSocketThread2 result = null;
		// 1: direct, 2: relay
		switch (_connect_result) {
		case 1:
			result = _direct_connect_thread;
			break;
		case 2:
			result = _relay_connect_thread;
			break;
		}
		return result;
	}
	/**
	 * Needs exactly two players. Entry 1 is the peer, whose address is dialled and whose ID is
	 * matched in replies, and entry 0 supplies the other port. The no-argument this.start() is
	 * Thread.start, which runs run on a new thread.
	 */
	public void start( PlayerInfo[] player_list ) {
		if ( player_list == null ) {
			return;
		}
		if ( player_list.length != 2 ) {
			return;
		}
		_ip_list = new IPInfo[player_list.length];
		for( int i = 0; i < player_list.length; i++ ) {
			PlayerInfo player = player_list[i];
			IPInfo player_ip_info = new IPInfo();
			player_ip_info.PlayerID = player.ID;
			if ( player.GlobalIP == null ) {
				player_ip_info.GlobalIP = null;
			}else {
				player_ip_info.GlobalIP = new String(player.GlobalIP);
			}
			if ( player.LocalIP == null ) {
				player_ip_info.LocalIP = null;
			}else {
				player_ip_info.LocalIP = new String(player.LocalIP);
			}
			player_ip_info.Port = player.Port;
			player_ip_info.STStatus = 0;
			_ip_list[i] = player_ip_info;
		}
		_exit_switch = false;
		this.start();
	}
	public ConnectionHandlerThread( MainActivity activity ) {
		_activity = activity;
		_socket = _activity.getSocket();
		_process_status = 0;
	}
	private void onConnectionFail() {
		_activity.onConnectionResult(0);
		_process_status = -1;
	}
	private void onConnectionDone() {
		// Entry 1's ConnectType is set by whichever attempt succeeded: 0 for direct, 1 for relay.
		if ( _ip_list[1].ConnectType == 0 ) {
			_activity.onConnectionResult(1);
		}else {
			_activity.onConnectionResult(2);
		}
		_process_status = -1;
	}
	private boolean startDirectConnection() {
		boolean result_boo = true;
		
		_activity.setSTStatus(1);
		_direct_connect_thread = new UDPSocketThread2(this,_ip_list[1].UDPIP,_ip_list[1].Port,_ip_list[0].Port,0);
		_direct_connect_thread.start();
		long start_ms = _activity.getCurrentMS();
		long last_send_ms = 0;
		int flag = 0;
		long now_ms = 0;
		do {
			now_ms = _activity.getCurrentMS();
			// last_send_ms starts at 0, so the first pass sends at once and later passes send
			// every 300 ms.
			if ( now_ms - last_send_ms > 300 ) {
				last_send_ms = now_ms;
					// status 11 means the connection is established
					if ( _ip_list[1].STStatus < 11 ) {
						String data = _activity.getStartInfoData();
						_direct_connect_thread.send(data);
					}else {
						String data = _activity.getSTStatusData();
						_direct_connect_thread.send(data);
					}
			}
			if ( _activity.getSTStatus() >= 11 &&
				 _ip_list[1].STStatus >= 11 ) {
				flag = 1;
				_ip_list[1].ConnectType = 0;
			}
			// Gives up after 5 seconds; exit() also ends the loop, with flag 0 and a false result.
			if ( flag != 1 && now_ms > start_ms + 5000 ) {
				flag = -1;
			}
		}while( _exit_switch == false && flag == 0 );
		if ( flag == 1 ) {
			result_boo = true;
		}else {
			result_boo = false;
		}
		return result_boo;
	}
	private boolean startRelayConnection() {
		boolean result_boo = true;
		_activity.setSTStatus(6);
		_relay_connect_thread = new UDPSocketThread2(this,_ip_list[1].UDPIP,_ip_list[1].Port,_ip_list[0].Port,1);
		_relay_connect_thread.start();
		long start_ms = _activity.getCurrentMS();
		long last_send_ms = 0;
		int flag = 0;
		long now_ms = 0;
		do {
			now_ms = _activity.getCurrentMS();
			if ( now_ms - last_send_ms > 500 ) {
				last_send_ms = now_ms;
				if ( _ip_list[1].STStatus < 11 ) {
					
					String data = _activity.getStartInfoData();
					_relay_connect_thread.send(data);
				}else {
					String data = _activity.getSTStatusData();
					_relay_connect_thread.send(data);
				}
			}
			if ( _activity.getSTStatus() >= 11 &&
				 _ip_list[1].STStatus >= 11 ) {
				flag = 1;
				_ip_list[1].ConnectType = 1;
			}
			// After 5 seconds without success, each pass retargets the relay socket to the port
			// that replies came from; failure is declared at 10 seconds.
			if ( flag != 1 && now_ms > start_ms + 5000 ) {
				if ( _enemy_port > 0 ) {
					_relay_connect_thread.setPort(_enemy_port);
				}
			}
			if ( flag != 1 && now_ms > start_ms + 10000 ) {
				flag = -1;
			}
		}while( _exit_switch == false && flag == 0 );
		if ( flag == 1 ) {
			result_boo = true;
		}else {
			result_boo = false;
		}
		return result_boo;
	}
	@Override
	public void run() {
		// If the peer's global IP equals entry 0's, local addresses are dialled, otherwise global
		// ones; entry 0's GlobalIP must be non-null here.
		boolean is_same_global = false;
		int i;
		for( i = 1; i < _ip_list.length; i++ ) {
			if ( _ip_list[0].GlobalIP.equals(_ip_list[i].GlobalIP) ) {
				is_same_global = true;
				break;
			}
		}
		if ( is_same_global == true ) {
			for( i = 0; i < _ip_list.length; i++ ) {
				_ip_list[i].UDPIP = new String(_ip_list[i].LocalIP);
			}
		}else {
			for( i = 0; i < _ip_list.length; i++ ) {
				_ip_list[i].UDPIP = new String(_ip_list[i].GlobalIP);
			}
		}
		if ( startDirectConnection() ) {
			this._connect_result = 1;
			this.onConnectionDone();
		}else {
			// The failed direct socket is stopped and given up to 800 ms to finish before the
			// relay attempt starts.
			if ( _direct_connect_thread != null ) {
				_direct_connect_thread.quit();
				try {
					_direct_connect_thread.join(800);
				}catch(Exception e) {
					
				}
				_direct_connect_thread = null;
			}
			// The relay attempt always dials global addresses, even when the direct attempt used
			// local ones.
			for( i = 0; i < _ip_list.length; i++ ) {
				_ip_list[i].UDPIP = new String(_ip_list[i].GlobalIP);
			}
			if ( startRelayConnection() ) {
				this._connect_result = 2;
				this.onConnectionDone();
			}else {
				if ( _relay_connect_thread != null ) {
					_relay_connect_thread.quit();
					try {
						_relay_connect_thread.join(800);
					}catch(Exception e) {
						
					}
					_relay_connect_thread = null;
				}
				this.onConnectionFail();
			}
		}
	}
	public void exit() {
		_exit_switch = true;
	}
	@Override
	public void onUDPRecv(UDPSocketThread2 reciver, String data, int connectType, int port) {
		if ( reciver == null ) {
			return;
		}
		if ( _process_status < 0 ) {
			return;
		}
		if ( reciver == _relay_connect_thread || reciver == _direct_connect_thread ) {
			if ( data != null ) {
				if ( data.indexOf("st:") == 0 ) {
					String reduced_data = data.substring(3);
						reduced_data = reduced_data.trim();
						// Payloads of three characters or fewer after "st:", such as "2/5", are
						// dropped.
						if ( reduced_data != null && reduced_data.length() > 3 ) {
							String[] lines = reduced_data.split("\n");
							if ( lines[0] != null && lines[0].length() > 3 ) {
								String[] info_params = lines[0].trim().split("/");
								if ( info_params != null && info_params.length == 2 ) {
									int player_id = Integer.parseInt(info_params[0]);
									int st = Integer.parseInt(info_params[1]);
									if ( player_id == _ip_list[1].PlayerID && st >= 0 ) {
										if ( reciver == _relay_connect_thread ) {
											this._enemy_port = port;
										}
										_ip_list[1].STStatus = st;
										if ( _activity.getSTStatus() < 11 ) {
											_activity.setSTStatus(11);
										}
									}
								}
							}
						}
				}
			}
		}
	}
	@Override
	public void onUDPError(UDPSocketThread2 reciver, int error) {
		
	}
}
