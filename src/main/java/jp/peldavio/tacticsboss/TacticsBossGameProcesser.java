/*
 * Keeps a networked boss battle in step between the host and the guests. Local commands are
 * encoded into short "code=param" strings, stored as the commander's last command and queued; the
 * next process() call hands them to the game server. process() also broadcasts a colon-separated
 * snapshot to every other player at most about every 100 ms: the host sends four player slots, the
 * boss and a system command, a guest sends only its own AP/SP and last command, and after a result
 * both send a finish record. Incoming snapshots enter through sendSyncData, which updates HP/AP/SP
 * and turns any newer command number back into a command object through sendCommand. setGameData
 * must run before start() and process(), which both use the model and server it creates.
 */
package jp.peldavio.tacticsboss;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.peldavio.dorakenbrowser2.R;

/**
 * sendCommand and sendSyncData are synchronized on this instance but process() is not. The command
 * queue is a CopyOnWriteArrayList so that process() can drain it while delayed-send threads append
 * to it.
 */
public class TacticsBossGameProcesser  {
	
	/**
	 * Read once from the activity's static instance at construction, so the activity must exist
	 * before a processer is built.
	 */
	private TacticsBossMainActivity _activity;
	private TacticsBossGameView _view;
	private TacticsBossGameModel _model;
	/**
	 * The local player: broadcast skips this ID, and a guest's snapshot reports only this player.
	 */
	private int _player_id;
	/**
	 * Starts at 0 and onGameResult sets it to 2. getSyncData treats 0 and 1 alike, switches to the
	 * finish record on 2, and returns null for any other value.
	 */
	private int _game_status; //2: result received
	private int _game_result;
	private int _game_process_ms;
	/**
	 * Commands already encoded by sendCommand and waiting for process() to forward them to the
	 * server.
	 */
	private List<TacticsBossGameCommand> _local_command_list;
	private boolean _is_host;
	private TacticsBossGameServer _server;
	/**
	 * Starts at 0, so the first process() call broadcasts at once whenever the app clock is past
	 * 100 ms.
	 */
	private long _last_broadcast_ms;
	/**
	 * Highest system command number applied so far. The host repeats the same system record in
	 * every snapshot, so an entry is acted on only when its number is above this one, which makes
	 * each system command take effect once.
	 */
	private int _system_last_command_no;
	
	/**
	 * Only stores identity and host flag; the model and server do not exist until setGameData is
	 * called.
	 */
	public TacticsBossGameProcesser(int player_id, boolean host) {
		_activity = TacticsBossMainActivity.instance;
		_player_id = player_id;
		_local_command_list = new CopyOnWriteArrayList<TacticsBossGameCommand>();
		_is_host = host;
		_last_broadcast_ms = 0l;
		_system_last_command_no = 0;
	}
	
	/**
	 * Each call builds a fresh model and a fresh server bound to it, so any earlier server and its
	 * state are dropped.
	 */
	public void setGameData(TacticsBossGameData data) {
		_model = new TacticsBossGameModel();
		_model.setGameData(data);
		_server = new TacticsBossGameServer(this, _is_host);
		_server.setGameModel(_model);
	}
	
	public TacticsBossGameServer getServer() {
		return _server;
	}
	
	public TacticsBossGameModel getModel() {
		return _model;
	}

	/**
	 * From now on getSyncData sends the ":10:" finish record instead of full state; the result
	 * value is only stored.
	 */
	public void onGameResult(int result) {
		_game_status = 2;
		_game_result = result;
	}
	
	public TacticsBossPlayer getPlayer() {
		
		// Null until setGameData has created a model, because getPlayerByID checks the model
		// first.
		return getPlayerByID(_player_id);
	}
	
	public int getPlayerID() {
		return _player_id;
	}
	
	public void start() {
		_server.start();
	}
	
	/**
	 * One tick: forward queued commands, broadcast if due, then let the server run.
	 */
	public void process() {
		
		long now = _activity.getAppMS();
		
		//send local command
		for(TacticsBossGameCommand command:_local_command_list) {
			
			// Removing during the for-each is allowed here because the CopyOnWriteArrayList
			// iterator walks a snapshot; commands added during the loop are forwarded on the next
			// tick.
			_server.sendCommand(command);
			_local_command_list.remove(command);
		}
		
		//broadcast
		if(_last_broadcast_ms < now - 100) {
			
			//データ送信
			String send_data = "";
			
			// A host still in the GAME_START state sends the activity's start data instead of a
			// sync snapshot. Example of the timing: with the last broadcast at 1000 ms, the next
			// one happens at the first tick whose time is 1101 ms or later.
			if(_activity.isHost() && _activity.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_START)
				send_data = _activity.getStartSendData();
			else
				send_data = getSyncData();
			
			this.broadcast(send_data);
			
			// Set only when a broadcast happened, so the interval is counted from the last send
			// rather than the last tick.
			_last_broadcast_ms = now;
		}

		// Runs after the queue is drained, so commands queued before this tick reach the server in
		// the same tick.
		_server.process();

	}
	
	
	/**
	 * Sends the same string to every player in the model except the local one; does nothing while
	 * the model has no player list.
	 */
	private void broadcast(String data) {
		
		List<TacticsBossPlayer> player_list = _model.getPlayerList();
		
		if(player_list != null) {
			
			for(TacticsBossPlayer player:player_list) {
				
				if(player.getPlayerID() != _player_id){
					
					_activity.sendData(player.getPlayerID(), data);
				}
			}
		}
	}
	
	/**
	 * Builds the outgoing snapshot. On the host the order and count of fields are fixed because
	 * syncHostGameData reads items by position.
	 */
	private String getSyncData() {
		
		String data = null;
		
		if(_activity.isHost()) {
			
			switch(_game_status) {
			
			case 0:
			case 1:
				String send_data_player = getSendDataPlayer();
				String send_data_boss = getSendDataBoss();
				String send_data_system = getSendDataSystem();
				
				// Layout is ":1:" followed by four player records, the boss record and the system
				// record, each ending in ':'.
				data = ":1:" + send_data_player + send_data_boss + send_data_system;
				
				break;
				
			case 2:

				//status type
				data = ":10:"; //フィニッシュ
				
				//last command
				TacticsBossPlayer player = _model.getPlayerByID(_player_id);
				// Finish record is ":10:ID/commandNo/command:", with a null command sent as empty
				// text.
				int last_command_no = player.getLastCommandNo();
				String last_command = player.getLastCommand();
				
				if(last_command == null)
					last_command = "";
				
				//ID
				data += player.getPlayerID();
				data += "/";
				//コマンド番号
				data += last_command_no;
				data += "/";
				//コマンド
				data += last_command;
				data += ":";
				
				break;
			}
		}
		else {
			
			// A guest reports only its own player, so that player must already be in the model.
			TacticsBossPlayer player = _model.getPlayerByID(_player_id);
			
			// AP and SP are truncated to int for the wire.
			int ap = (int)player.getAP();
			int sp = (int)player.getSP();
			
			//last command
			int last_command_no = player.getLastCommandNo();
			String last_command = player.getLastCommand();
			if(last_command == null)
				last_command = "";
			
			switch(_game_status) {
			
			// Example: player 3 with AP 12.7, SP 4 and last command 5 "7=2=3=90" gives
			// ":2:3/12/4/5/7=2=3=90:".
			case 0:
			case 1:
				//status type
				data = ":2:";
				//ID
				data += player.getPlayerID();
				data += "/";
				//AP
				data += ap;
				data += "/";
				//SP
				data += sp;
				data += "/";
				//コマンド番号
				data += last_command_no;
				data += "/";
				//コマンド
				data += last_command;
				data += ":";
				
				break;
			
			case 2:
				//status type
				data = ":10:"; //フィニッシュ
				//ID
				data += player.getPlayerID();
				data += "/";
				//コマンド番号
				data += last_command_no;
				data += "/";
				//コマンド
				data += last_command;
				data += ":";
				
				break;
			}
		}
		// Stays null when _game_status is neither 0, 1 nor 2.
		return data;
	}
	
	/**
	 * Fills a fixed array of four slots with the non-boss players, in model list order; the
	 * receiver reads them as items 0 to 3.
	 */
	private String getSendDataPlayer() {
		
		String send_data_player = "";
		String[] player_status_list = new String[4];
		
		int index = 0;
		
		for(TacticsBossPlayer player : _model.getPlayerList()) {
			
			//ボス以外
			if(player.getPlayerID() != _activity.getBossID()) {
				
				int hp = (int)player.getHP();
				int ap = (int)player.getAP();
				int sp = (int)player.getSP();
				
				//last command
				int last_command_no = player.getLastCommandNo();
				String last_command = player.getLastCommand();
				if(last_command == null)
					last_command = "";
				
				String player_status = "";
				
				//ID
				player_status += player.getPlayerID();
				player_status += "/";
				
				//HP
				player_status += hp;
				player_status += "/";
				
				//AP
				player_status += ap;
				player_status += "/";
				
				//SP
				player_status += sp;
				player_status += "/";
				
				//コマンド番号
				player_status += last_command_no;
				player_status += "/";
				//コマンド
				player_status += last_command;
				
				// Each record is "ID/HP/AP/SP/commandNo/command".
				player_status_list[index++] = player_status;
			}
		}
		
		// Empty slots become "//////:" so the boss is always the fifth item. On receipt that text
		// splits into fewer than three fields, so syncPlayerData skips it.
		for(int i = 0; i < 4; i++) {
			
			if(player_status_list[i] != null)
				send_data_player += player_status_list[i] + ":";
			else
				send_data_player += "//////:";
		}
		
		return send_data_player;
	}
	
	/**
	 * Record is "0/HP/commandNo/command:". The ID is always sent as 0 whatever the boss's real ID,
	 * and the receiver looks up player 0.
	 */
	private String getSendDataBoss() {
		
		String send_data_boss = "";
		
		TacticsBossPlayer boss = _model.getPlayerByID(_activity.getBossID());
		
		int hp = (int)boss.getHP();
		
		//last command
		int last_command_no = boss.getLastCommandNo();
		String last_command = boss.getLastCommand();
		if(last_command == null)
			last_command = "";
		
		//IDダミー
		send_data_boss += "0";
		send_data_boss += "/";
		
		//HP
		send_data_boss += hp;
		send_data_boss += "/";

		//コマンド番号
		send_data_boss += last_command_no;
		send_data_boss += "/";
		//コマンド
		send_data_boss += last_command;
		
		send_data_boss += ":";
		
		return send_data_boss;
	}
	
	/**
	 * With no pending system command it sends "1/:". On receipt "1/" splits into a single field,
	 * so the length-2 check ignores it.
	 */
	private String getSendDataSystem() {
		
		String send_data_system = "";
		
		TacticsBossGameServer.SystemCommand command = _server.getSystemCommand();
		
		if(command == null) {
			
			//コマンド番号ダミー
			send_data_system += "1";
			send_data_system += "/";
			send_data_system += ":";
		}
		else {
			
			//コマンド番号
			send_data_system += command.No;
			send_data_system += "/";
			
			//コマンド
			send_data_system += command.Command;

			send_data_system += ":";
		}
		
		return send_data_system;
	}

	/**
	 * Only replaces the reference held here; the server keeps the model it was given in
	 * setGameData.
	 */
	public void onGameModelUpdated(TacticsBossGameModel model) {
			_model = model;
	}
	
	public TacticsBossPlayer getPlayerByID(int id) {
		
		// Returns null rather than failing when no model has been set yet.
		return _model==null ? null:_model.getPlayerByID(id);
	}
	
	public TacticsBossGameModel getGame() {
		return _model;
	}
	
	/**
	 * Each call starts its own thread that sleeps and then calls the synchronized sendCommand.
	 * Delayed sends are therefore not ordered against each other, and an interrupted sleep sends
	 * at once.
	 */
	public void sendCommand(final TacticsBossGameCommand command, final int delay_ms) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				try { Thread.sleep(delay_ms);} catch(Exception e) {}
				
				sendCommand(command);
			}
		}).start();;
	}
	
	/**
	 * Encodes a command into the wire form that syncPlayerData or syncEnemyData decodes on the
	 * other side. The encoded string and number are stored on the commander only when an encoding
	 * was produced, but the command is queued for the server in either case.
	 */
	synchronized public void sendCommand(TacticsBossGameCommand command) {
		
		TacticsBossPlayer commander = command.getCommander();
		
		if(commander != null) {
			
			String command_data = null;
			
			// Commanders of object type 19 use the table that syncEnemyData decodes; all others
			// use the table below, which syncPlayerData decodes.
			if(commander.getObjectType() == 19)
			{
				switch(command.getCommand()) {
				
				case 1:
					//7=x=y=direction
					command_data = "7=" + command.getParameter(0) +
								   "=" + command.getParameter(1) +
								   "=" + command.getParameter(2);
					break;
					
				case 9:
					//8=x=y=direction
					command_data = "8=" + command.getParameter(0) +
								   "=" + command.getParameter(1) +
								   "=" + command.getParameter(2);
					break;
					
				case 11:
					//0=value
					command_data = "0=" + command.getParameter(0);
					break;
					
				// "1" is a code that syncEnemyData receives and ignores.
				case 12:
					command_data = "1";
					break;
					
				case 13:
					//6=x=y=direction
					command_data = "6=" + command.getParameter(0) +
								   "=" + command.getParameter(1) +
								   "=" + command.getParameter(2);
					break;
					
				case 20:
					// Parameter 0 picks the pattern: 1 becomes "4", 2 becomes "2" and 3 becomes
					// "3". The receiver maps "4", "2" and "3" back to extra attack 1, 2 and 3.
					switch(command.getParameter(0)) {
					
					case 1:
						command_data = "4";
						break;
						
					case 2:
						command_data = "2";
						break;
						
					case 3: //ロボットトラッシュ
						command_data = "3";
						break;
						
					case 4: //暗黒レーザー
					{
						//5=x,x,...=y,y,...
						int t_num = (command.getParameterList().size() - 1) / 2;
						String t_x_param = "";
						String t_y_param = "";
						for(int i = 0; i < t_num; i++) {
							
							if(i > 0) {
								t_x_param += ",";
								t_y_param += ",";
							}
							t_x_param += command.getParameter(i * 2 + 1);
							t_y_param += command.getParameter(i * 2 + 2);
						}
						
						command_data = "5=" + t_x_param + "=" + t_y_param;
						break;
					}
					}
					break;
					
				case 21:
					switch(command.getParameter(0)) {
					
					case 101:
						// Needs at least one x,y pair after the selector; otherwise nothing is
						// recorded, though the command is still queued.
						if(command.getParameterList().size() > 2) {

							int t_num = (command.getParameterList().size() - 1) / 2;
							String t_x_param = "";
							String t_y_param = "";
							for(int i = 0; i < t_num; i++) {
								
								if(i > 0) {
									t_x_param += ",";
									t_y_param += ",";
								}
								t_x_param += command.getParameter(i * 2 + 1);
								t_y_param += command.getParameter(i * 2 + 2);
							}
							command_data = "101=" + t_x_param + "=" + t_y_param;
						}
						break;
						
					// Same pair encoding as 101, with the "102=" prefix.
					case 102:
						if(command.getParameterList().size() > 2) {
							
							int t_num = (command.getParameterList().size() - 1) / 2;
							String t_x_param = "";
							String t_y_param = "";
							for(int i = 0; i < t_num; i++) {
								
								if(i > 0) {
									t_x_param += ",";
									t_y_param += ",";
								}
								t_x_param += command.getParameter(i * 2 + 1);
								t_y_param += command.getParameter(i * 2 + 2);
							}
							command_data = "102=" + t_x_param + "=" + t_y_param;
						}
						break;
					}
					break;
					
				default:
					break;
				}
			}
			else {
				//command check and data set
				switch(command.getCommand()) {
				
				case 1:
					//7=x=y=direction
					command_data = "7=" + command.getParameter(0) +
								   "=" + command.getParameter(1) +
								   "=" + command.getParameter(2);
					break;
					
				case 2:
					//12=direction
					command_data = "12=" + command.getParameter(0);
					break;
					
				// Only the host records striked moves, and syncPlayerData applies code 6 only from
				// host snapshots.
				case 3:
					//6=x=y=direction
					if(_activity.isHost())
						command_data = "6=" + command.getParameter(0) +
								   	   "=" + command.getParameter(1) +
								   	   "=" + command.getParameter(2);
					break;
					
				case 4:
					//3=target_id
					if(command.getParameter(0) != 0) {
						
						int target_id = command.getParameter(0);
						if(target_id != _activity.getBossID())
							command_data = "3=" + target_id;
					}
					break;
					
				case 5:
				{
					//5=item_name=target_id
					int item_no = command.getParameter(0);
					int target_id = command.getParameter(1);
					
					// Items 1 to 20 are sent by name from ITEM_NAME_DICIONARY; the receiver maps
					// the name back through ITEM_NO_DICIONARY.
					if(item_no != 0 && item_no > 0 && item_no < 21) {
						
						String item_name = TacticsBossGameModel.ITEM_NAME_DICIONARY[item_no];
						if(item_name != null)
							command_data = "5=" + item_name + "=" + target_id;
					}
					
					break;
				}
					
				case 6:
					//2
					command_data = "2";
					break;
					
				// Uses parameters 2 to 4, not 0 to 2. The receiver decodes "1=" as a fire command
				// and reads only the first two values as the landing cell.
				case 7:
					//1=x=y=param
					command_data = "1=" + command.getParameter(2) +
								   "=" + command.getParameter(3) +
								   "=" + command.getParameter(4);
					break;
					
				case 8:
					//4=cat_index
					if(command.getParameter(0) > 100) {
						
						int talk_cat = command.getParameter(0) / 100;
						int talk_index = command.getParameter(0) % 100;
						command_data = "4=" + talk_cat + "_" + talk_index;
					}
					break;
					
				case 9:
					//8=x=y=direction
					command_data = "8=" + command.getParameter(0) +
								   "=" + command.getParameter(1) +
								   "=" + command.getParameter(2);
					break;
					
				// Recorded only for the local player. The receiver treats code "0" as an attack on
				// the boss and does not read the ID.
				case 10:
					//0=id=1
					if(command.getCommander().getPlayerID() == _player_id)
						command_data = "0=" + command.getParameter(0) +
											  "=1";
					break;
					
				case 101:
					//11=type
					command_data = "11=" + command.getParameter(0);
					break;
					
				// Also recorded only for the local player.
				case 102:
					//13=damage=direction
					if(command.getCommander().getPlayerID() == _player_id)
						command_data = "13=" + command.getParameter(0) +
									   "=" + command.getParameter(1);
					break;
					
				// Carries four text IDs; the receiver's case "20" stores them in the activity and
				// shows a dialog.
				case 201:
					
					//20=1=fi_id=td_id=sp_id=ui_id
					command_data = "20=1" +
								   "=" + command.getParameterStr(0) +
								   "=" + command.getParameterStr(1) +
								   "=" + command.getParameterStr(2) +
								   "=" + command.getParameterStr(3);
					
					Log.d("--------------------","sendResultData");
					Log.d("--------------------",command_data);
					break;

				default:
					break;
				}
			}
			
			if(commander == _model.getPlayerByID(_activity.getBossID())){
			}

			// The number comes from the command itself, so peers replay it only if it is newer
			// than the last number they have for this commander.
			if(command_data != null) {
					
				commander.setLastCommandNo(command.getNo());
				commander.setLastCommand(command_data);
			}

			// Every command that has a commander is queued, including ones that produced no
			// encoding; process() forwards them to the server.
			_local_command_list.add(command);
		}
	}
	
	/**
	 * Dispatches an incoming snapshot by type. Only number-format and index errors are caught; a
	 * truncated record is logged and dropped, but any changes made before the failure stay
	 * applied.
	 */
	synchronized public void sendSyncData(String game_data, int data_type) {
		
		if(game_data == null)
			return;
		
		try {
			
			switch(data_type) {
			
			case 0: //game start data
				// The activity is told about start data before the positions are applied.
				_activity.onGameStart0Recved();
				this.syncHostGameData(game_data, data_type);
				break;
				
			case 1: //host game data
				this.syncHostGameData(game_data, data_type);
				break;
				
			case 2: //guest game data
				this.syncGuestGameData(game_data);
				break;
				
			case 10: //finish game data
				this.syncFinishGameData(game_data);
				break;
				
			default:
				// For an unknown type the host treats the data as a guest record and a guest
				// treats it as a host snapshot of that type.
				if(_activity.isHost())
					this.syncGuestGameData(game_data);
				else
					this.syncHostGameData(game_data, data_type);
				break;
			}
		}
		catch(NumberFormatException | IndexOutOfBoundsException e) {
			
			Log.w("TacticsBossGameProcesser", "malformed sync data: " + e);
		}
	}
	
	/**
	 * Parses a host message split on ':'. Type 0 carries start positions; any other type carries
	 * four players, the boss and a system command.
	 */
	private void syncHostGameData(String data, int status_type) {
		
		String [] data_items = data.split(":");
		
		if(data_items != null && data_items.length >= 5) {
			
			if(status_type == 0) {
				
				// Start data gives five items of "ID/x/y/direction"; IDs missing from the model
				// are skipped.
				for(int item_index = 0; item_index < 5; item_index++) {
					
					String player_data = data_items[item_index];

					String[] params = player_data.split("/");
					
					if(params.length >= 3) {
						
						int player_id = Integer.parseInt(params[0]);
						int x = Integer.parseInt(params[1]);
						int y = Integer.parseInt(params[2]);
						int direction = Integer.parseInt(params[3]);
						
						TacticsBossPlayer player = _model.getPlayerByID(player_id);
						
						if(player != null) {
							
							player.setPosition(x, y, direction);
						}
					}
				}
			}
			else {
				
				//0-3:プレイヤー 4:ボス 5:system
				for(int i = 0; i < 4; i++) {
					
					// Items 0 to 3 are the player slots in the order getSendDataPlayer wrote them.
					String player_data = data_items[i];
					
					syncPlayerData(player_data, 1);
				}
				
				//ボス
				String enemy_data = data_items[4];
				syncEnemyData(enemy_data, 1);
				
				//system command
				String system_data = data_items[5];
				// Item 5 is read even though only five items are required, so a five-item message
				// updates players and boss and then raises an index error that sendSyncData logs.
				String [] system_command_info = system_data.split("/");
				
				if(system_command_info.length >= 2) {
					
					int system_command_no = Integer.parseInt(system_command_info[0]);
					
					// Commands with a number not above the last applied one are ignored, which
					// stops each 100 ms repeat from firing it again.
					if(system_command_no > _system_last_command_no) {
						
						String system_command = system_command_info[1];
						
						if(system_command != null) {
							
							String[] system_command_params = system_command.split("=");
							
							// The system command's first '='-field selects the kind; each kind
							// checks its own field count.
							switch(system_command_params[0]) {
							
							//Corporation
							case "1":
								
								// Form "1=type=x,x,...=y,y,..." with type 0 to 2. Only points
								// inside the field's columns and rows are kept.
								_activity.playSE(R.raw.se75);
								
								int corporation_type = -1;
								switch(system_command_params[1]) {
								
								case "0":
									corporation_type = 0;
									break;
									
								case "1":
									corporation_type = 1;
									break;
									
								case "2":
									corporation_type = 2;
									break;
								}
								
								if(corporation_type >= 0) {
									
									if(system_command_params.length >= 4) {
										
										String [] x_points = system_command_params[2].split(",");
										String [] y_points = system_command_params[3].split(",");
										
										if(x_points.length > 0 &&
										   y_points.length > 0) {
											
											CopyOnWriteArrayList<TacticsBossPoint2D> points = new CopyOnWriteArrayList<TacticsBossPoint2D>();
											
											int min_x = _model.getFieldCols();
											int min_y = _model.getFieldRows();
											
											for(int i = 0; i < x_points.length; i++) {
												
												int xp = Integer.parseInt(x_points[i]);
												int yp = Integer.parseInt(y_points[i]);
												
												if(xp >= 0 && xp < _model.getFieldCols() &&
												   yp >= 0 && yp < _model.getFieldRows()) {
													
													points.add(new TacticsBossPoint2D(xp, yp));
													
													if(xp < min_x)
														min_x = xp;
													
													if(yp < min_y)
														min_y = yp;
												}
											}
											
											// A throwaway model is created only as the enclosing
											// instance for the inner CorporationItem; the item
											// itself is given _model and stored there.
											TacticsBossGameModel gamemodel = new TacticsBossGameModel();
											_model.setCorporationItem(gamemodel.new CorporationItem(_model, corporation_type));
											
											_model.getCorporationItem().Points = points;
											
										}
									}
								}
								break;
								
							case "2":
								
								//2=type=num
								int renkei_num = 0;
								switch(system_command_params[2]) {
								
								case "1":
									renkei_num = 1;
									break;
								case "2":
									renkei_num = 2;
									break;
								case "3":
									renkei_num = 3;
									break;
								case "4":
									renkei_num = 4;
									break;
								}
								
								switch(system_command_params[1]) {
								
								case "0": //ボス停止
									
									if(renkei_num > 0) {
										
										_activity.playSE(R.raw.tcb_se_freez2);
										
										TacticsBossPlayer boss = _model.getPlayerByID(_activity.getBossID());
										
										if(boss != null) {
											
											TacticsBossPlayerStatus freez_status = new TacticsBossPlayerStatus();
											freez_status.StartMS = _model.getWorldProcessMS();
											freez_status.Status = 8;
											// Duration grows with num, for example num 3 gives
											// 3000 + 3 * 2000 = 9000 ms.
											freez_status.ProcessSpanMS = 3000 + renkei_num * 2000;
											boss.addPlayerStatus(freez_status);
										}
										
										_model.setOnCorporation(0, renkei_num);
									}
									break;
									
								case "1": //ボス弱体化
									if(renkei_num > 0) {
										
										_activity.playSE(R.raw.tcb_se_damage2);
										
										_model.setOnCorporation(1, renkei_num);
									}
									break;
								case "2": //味方強化
									if(renkei_num > 0) {
										
										_activity.playSE(R.raw.tcb_se_shield2);
										
										for(TacticsBossPlayer player:_model.getPlayerList()) {
											
											// Only living players in party 1 get the status, with
											// the same duration formula as above.
											if(player != null && player.getParty() == 1 && !player.isDead()) {
												
												TacticsBossPlayerStatus freez_status = new TacticsBossPlayerStatus();
												freez_status.StartMS = _model.getWorldProcessMS();
												freez_status.Status = 9;
												freez_status.ProcessSpanMS = 3000 + renkei_num * 2000;
												player.addPlayerStatus(freez_status);
											}
										}
										
										_model.setOnCorporation(2, renkei_num);
									}
									break;
								}
								
								break;
								
							//formation
							case "3":
								
								// Sub-type 1 or 2 sets the formation type and replaces its
								// in-bounds points.
								switch(system_command_params[1]) {
									
								//formation
								case "1":
										
									if(system_command_params.length >= 4) {
										
										String [] x_points = system_command_params[2].split(",");
										String [] y_points = system_command_params[3].split(",");
										
										if(x_points.length > 0 &&
										   y_points.length > 0) {
											
											CopyOnWriteArrayList<TacticsBossPoint2D> points = new CopyOnWriteArrayList<TacticsBossPoint2D>();
											
											int min_x = _model.getFieldCols();
											int min_y = _model.getFieldRows();
											
											for(int i = 0; i < x_points.length; i++) {
												
												int xp = Integer.parseInt(x_points[i]);
												int yp = Integer.parseInt(y_points[i]);
												
												if(xp >= 0 && xp < _model.getFieldCols() &&
												   yp >= 0 && yp < _model.getFieldRows()) {
														
													points.add(new TacticsBossPoint2D(xp,yp));
														
													if(xp < min_x)
														min_x = xp;
														
													if(yp < min_y)
														min_y = yp;
												}
											}
											
											_model.getFormationItem().Type = 1;
											_model.getFormationItem().Points = points;
										}
									}
									break;
									
								case "2": 
									
									if(system_command_params.length >= 4) {
										
										String [] x_points = system_command_params[2].split(",");
										String [] y_points = system_command_params[3].split(",");
										
										if(x_points.length > 0 &&
										   y_points.length > 0) {
											
											CopyOnWriteArrayList<TacticsBossPoint2D> points = new CopyOnWriteArrayList<TacticsBossPoint2D>();
											
											int min_x = _model.getFieldCols();
											int min_y = _model.getFieldRows();
											
											for(int i = 0; i < x_points.length; i++) {
												
												int xp = Integer.parseInt(x_points[i]);
												int yp = Integer.parseInt(y_points[i]);
												
												if(xp >= 0 && xp < _model.getFieldCols() &&
												   yp >= 0 && yp < _model.getFieldRows()) {
														
													points.add(new TacticsBossPoint2D(xp,yp));
														
													if(xp < min_x)
														min_x = xp;
														
													if(yp < min_y)
														min_y = yp;
												}
											}
											
											_model.getFormationItem().Type = 2;
											_model.getFormationItem().Points = points;
										}
									}
									break;
								}
								
								break;
							
							//formation type
							case "4":
							
								// Changes only the formation type; type 0 also clears the points.
								// Each branch checks that a formation item exists.
								switch(system_command_params[1]) {
								
								case "0":
									
									if(_model.getFormationItem() != null) {
										_model.getFormationItem().Type = 0;
										_model.getFormationItem().Points.clear();
									}
									break;
								case "1":
									
									if(_model.getFormationItem() != null)
										_model.getFormationItem().Type = 1;
									break;
								case "2":
									
									if(_model.getFormationItem() != null)
										_model.getFormationItem().Type = 2;
									break;
								}
								
								break;
								
							//formation_attack
							case "5":
								
								// Applied only on guests. Form "5=x=num", where num must be 2 to
								// 4.
								if(!_activity.isHost() && system_command_params.length >= 3) {
									
									int attack_num = Integer.parseInt(system_command_params[2]);
									
									if(attack_num > 1 && attack_num <= 4) {
										
										_model.setLastFormationAttackMS(_model.getWorldProcessMS());
										_model.setLastFormationAttackNum(attack_num);
									}
								}
								break;
								
							//chain
							case "6":
								
								// Applied only on guests. Form "6=num=damage", needing num above 1
								// and positive damage.
								if(!_activity.isHost() && system_command_params.length >= 3) {
									
									int chain_num = Integer.parseInt(system_command_params[1]);
									int chain_damage = Integer.parseInt(system_command_params[2]);
									
									if(chain_num > 1 && chain_damage > 0) {
										
										_model.setChainAttackItem(_model.getWorldProcessMS(), 
												   				  chain_num, 
												   				  chain_damage);
									}
								}
								break;
								
							default:
								break;
							}
						}
						
						// Recorded even when the kind was unknown or invalid, so the same number
						// is never reconsidered.
						_system_last_command_no = system_command_no;
					}
				}
			}
		}
	}
	
	/**
	 * A guest message carries a single record, ID/AP/SP/commandNo/command, as item 0.
	 */
	private void syncGuestGameData(String data) {
		
		String [] data_items = data.split(":");
		String player_data = data_items[0];
		
		syncPlayerData(player_data, 2);
	}
	
	/**
	 * A finish message carries a single record, ID/commandNo/command, as item 0.
	 */
	private void syncFinishGameData(String data) {
		
		String [] data_items = data.split(":");
		String player_data = data_items[0];
		
		syncPlayerData(player_data, 10);
	}
	
	/**
	 * The record layout depends on status_type: 1 is ID/HP/AP/SP/no/command, 2 is
	 * ID/AP/SP/no/command, 10 is ID/no/command. Text shorter than 5 characters is ignored.
	 */
	private void syncPlayerData(String player_data, int status_type) {
		
		if(player_data == null || player_data.length() < 5)
			return;
		
		String [] item_chunks = player_data.split("/");
		
		if(item_chunks != null && item_chunks.length >= 3) {
			
			if(item_chunks[0] != null && item_chunks[0].length() >= 1) {
				
				int player_id = 0;
				int hp = 0;
				int ap = 0;
				int sp = 0;
				int last_command_no = 0;
				String last_command = "";
				
				player_id = Integer.parseInt(item_chunks[0]);
				
				// A record for an ID that is not in the model changes nothing.
				TacticsBossPlayer player = this.getPlayerByID(player_id);
				
				if(player != null) {
					
					if(status_type == 1) {
						
						hp = Integer.parseInt(item_chunks[1]);
						ap = Integer.parseInt(item_chunks[2]);
						sp = Integer.parseInt(item_chunks[3]);
						last_command_no = Integer.parseInt(item_chunks[4]);
						
						if(item_chunks != null && item_chunks.length > 5)
							last_command = item_chunks[5];
						
						//**** revivaled
						if(player.isDead() && hp > 0) {
							
							// A player who is dead locally but reported with positive HP gets
							// status 133 at full HP or 132 otherwise, and any valid 196 or 197
							// statuses are switched off.
							TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
							
							if(hp == player.getHPMax())
								revivaled_status.Status = 133;
							else
								revivaled_status.Status = 132;
							
							revivaled_status.StartMS = _model.getWorldProcessMS();
							player.addPlayerStatus(revivaled_status);
							
							//clear specific status
							for(TacticsBossPlayerStatus status:player.getPlayerStatusList()) {
								
								if(status.Valid) {
									
									switch(status.Status) {
									
									case 196: //help
									case 197: //revivaled wait
										status.Valid = false;
										break;
										
									default:
										break;
									}
								}
							}
						}
						
						//**** HP 検査
						syncHpData(player, hp);
					}
					else if (status_type == 2) {
						
						// Guest records have no HP, so HP is left to the host's snapshots.
						ap = Integer.parseInt(item_chunks[1]);
						sp = Integer.parseInt(item_chunks[2]);
						last_command_no = Integer.parseInt(item_chunks[3]);
						
						if(item_chunks != null && item_chunks.length > 4)
							last_command = item_chunks[4];
					}
					else if (status_type == 10) {
						
						// The earlier check for at least three fields makes index 2 present here.
						last_command_no = Integer.parseInt(item_chunks[1]);
						last_command = item_chunks[2];
					}
					
					//AP/SP 同期
					if(status_type == 2 || (status_type == 1 && player.isHost())) {
						
						// AP and SP are taken from a guest's own report, or from a host snapshot
						// only for the record of the host's player, so host copies do not
						// overwrite a guest's own values.
						player.setAP(ap);
						player.setSP(sp);
					}
					
					// Negative IDs take the parsed AP on every record type, including 0 on finish
					// records, which carry no AP.
					if(player.getPlayerID() < 0)
						player.setAP(ap);
					
					// Only a number above the stored one replays the command; repeats of the same
					// snapshot are ignored.
					if(last_command_no > player.getLastCommandNo()) {
						
						TacticsBossGameCommand player_command = null;
						
						if(last_command != null) {
							
							String[] command_params = last_command.split("=");
							
							// Decodes the non-boss table written by sendCommand and rebuilds the
							// matching command with the sender's number.
							switch(command_params[0]) {
							
							case "0": //attack
								
								// Only positive IDs attack, and the target is always the boss.
								if(player.getPlayerID() > 0) {
									
									TacticsBossPlayer boss = _model.getPlayerByID(_activity.getBossID());
									player_command = TacticsBossGameCommand.createAttackCommand(player, boss);
									player_command.setNo(last_command_no);
								}
								break;
								
							case "1": //fire :1=x=y
								
								// Fires from the player's current top-left cell to the landing
								// cell; a value that fails to parse stays -1 and the command is
								// skipped.
								if(last_command.length() > 4 &&
								   last_command.charAt(1) == '=' &&
								   player.getPlayerID() > 0) {
								
									String [] fire_param_array = last_command.split("=");
									int land_x = -1;
									try {
										land_x = Integer.parseInt(fire_param_array[1]);
									}catch(Exception e) {}
									
									int land_y = -1;
									try {
										land_y = Integer.parseInt(fire_param_array[2]);
									}catch(Exception e) {}
									
									if(land_x >= 0 && land_y >= 0) {
										
										player_command = TacticsBossGameCommand.createFireCommand(player, 
																								  player.getLeftCol(), 
																								  player.getTopRow(), 
																								  land_x, 
																								  land_y);
										
										player_command.setNo(last_command_no);
									}
								}
								break;
								
							case "2": //skill
								
								player_command = TacticsBossGameCommand.createSkillCommand(player);
								player_command.setNo(last_command_no);
								break;
								
							case "3": //potion :3=target_id
								
								// Needs exactly one parameter; a target of 0 or a value that fails
								// to parse builds nothing.
								if(last_command.length() > 2 && last_command.charAt(1) == '=') {
									
									String[] potion_param_array = last_command.split("=");
									
									if(potion_param_array.length == 2) {
										
										int target_id = 0;
										try {
											target_id = Integer.parseInt(potion_param_array[1]);
										}catch(Exception e) {}
										
										if(target_id != 0) {
											
											player_command = TacticsBossGameCommand.createPotionCommand(player, target_id);
											player_command.setNo(last_command_no);
										}
									}
								}
								break;
								
							case "4": //talk : 4=cat_index
								
								// Example: "4=3_5" gives category 3 and index 5, so talk number
								// 305; both parts must be positive.
								if(last_command.length() >= 5) {
									
									if(last_command.charAt(1) == '=' && last_command.charAt(3) == '_') {
										
										String talk_cat_text = last_command.substring(2, 3);
										String talk_index_text = last_command.substring(4).trim();
										int talk_cat = 0;
										int talk_index = 0;
										
										try {
											talk_cat = Integer.parseInt(talk_cat_text);
										}catch(Exception e) {}
										
										try {
											talk_index = Integer.parseInt(talk_index_text);
										}catch(Exception e) {}
										
										if(talk_cat > 0 && talk_index > 0) {
											
											int talk_no = talk_cat * 100 + talk_index;
											player_command = TacticsBossGameCommand.createTalkCommand(player, talk_no);
											player_command.setNo(last_command_no);
										}
									}
								}
								break;
								
							case "5": //use item
								
								if(last_command.length() > 4 && last_command.charAt(1) == '=') {
									
									String [] item_param_array = last_command.split("=");
									
									if(item_param_array.length == 3) {
										
										String item_name = item_param_array[1];
										// MIN_VALUE marks a target that failed to parse, since 0
										// and negative IDs are valid targets here.
										int target_id = Integer.MIN_VALUE;
										try {
											target_id = Integer.parseInt(item_param_array[2]);
										}catch(Exception e) {}
										
										if(item_name != null && target_id != Integer.MIN_VALUE) {
											
											Integer item_no_value = TacticsBossGameModel.ITEM_NO_DICIONARY.get(item_name);
											if(item_no_value != null && item_no_value > 0)
											{
												int item_no = item_no_value;
												player_command = TacticsBossGameCommand.createItemCommand(player, item_no, target_id);
												player_command.setNo(last_command_no);
											}
										}
									}
								}
								break;
								
							case "6": //striked move :6=x=y=direction
								
								// Applied only from host snapshots, matching the host-only
								// encoding in sendCommand.
								if(status_type == 1) {
									
									if(last_command.length() > 4 && last_command.charAt(1) == '=') {
										
										String[] params_array = last_command.split("=");
										
										if(params_array.length == 4) {
											
											int x = Integer.parseInt(params_array[1]);
											int y = Integer.parseInt(params_array[2]);
											int direction = Integer.parseInt(params_array[3]);
											
											player_command = TacticsBossGameCommand.createStrikedMoveCommand(player, x, y, direction);
											player_command.setNo(last_command_no);
										}
									}
								}
								break;
								
							case "7": //move :7=x=y=direction
								
								if(last_command.length() > 4 && last_command.charAt(1) == '=') {
									
									String[] params_array = last_command.split("=");
									
									if(params_array.length == 4) {
										
										int x = Integer.parseInt(params_array[1]);
										int y = Integer.parseInt(params_array[2]);
										int direction = Integer.parseInt(params_array[3]);
										
										player_command = TacticsBossGameCommand.createMoveCommand(player, x, y, direction);
										player_command.setNo(last_command_no);
									}
								}
								break;
								
							case "8": //jump
								
								if(last_command.length() > 4 && last_command.charAt(1) == '=') {
									
									String[] params_array = last_command.split("=");
									
									if(params_array.length == 4) {
										
										int x = Integer.parseInt(params_array[1]);
										int y = Integer.parseInt(params_array[2]);
										int direction = Integer.parseInt(params_array[3]);
										
										player_command = TacticsBossGameCommand.createJumpCommand(player, x, y, direction);
										player_command.setNo(last_command_no);
									}
								}
								break;
								
							case "9": //9=0/1
								
								// A bare "9" has no second field; the index error is caught and
								// revival stays 0, which is handled as the wait case.
								if(command_params.length >= 1) {
									
									int revival = 0;
									try {
										revival = Integer.parseInt(command_params[1]);
									}catch(Exception e) {}
									
									// Only guests apply this. 1 adds status 133 or 132 and clears
									// 196 and 197; 0 adds status 11 and clears only 196.
									if(!_activity.isHost() && revival == 1) {
										
										TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
										
										if(player.getHP() == player.getHPMax())
											revivaled_status.Status = 133;
										else
											revivaled_status.Status = 132;
										
										revivaled_status.StartMS = _model.getWorldProcessMS();
										player.addPlayerStatus(revivaled_status);
										
										//clear specific status
										for(TacticsBossPlayerStatus status:player.getPlayerStatusList()) {
											
											if(status.Valid) {
												
												switch(status.Status) {
												
												case 196: //help
												case 197: //revivaled wait
													status.Valid = false;
													break;
													
												default:
													break;
												}
											}
										}
									}
									
									if(!_activity.isHost() && revival == 0) {
										
										//wait revived status
										TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
										revivaled_status.Status = 11;
										revivaled_status.StartMS  = _model.getWorldProcessMS();
										player.addPlayerStatus(revivaled_status);
										
										//clear specific status
										for(TacticsBossPlayerStatus status:player.getPlayerStatusList()) {
											
											if(status.Valid) {
												
												switch(status.Status) {
												
												case 196: //help
													status.Valid = false;
													break;
													
												default:
													break;
												}
											}
										}
									}
								}
								
								break;
								
							case "10": //dodge
								
								// Only a bare "10" is accepted; it adds status 5 for 1200 ms.
								if(command_params.length == 1) {
									
									TacticsBossPlayerStatus dodge_status = new TacticsBossPlayerStatus();
									dodge_status.Status = 5;
									dodge_status.StartMS = _model.getWorldProcessMS();
									dodge_status.ProcessSpanMS = 1200;
									
									player.addPlayerStatus(dodge_status);
								}
								break;
								
							case "11": //formation :11=type
								
								if(command_params.length >= 2) {
									
									int ctype = -1;
									try {
										ctype = Integer.parseInt(command_params[1]);
									}catch(Exception e) {}
									
									// Only formation types 0, 1 and 2 build a command.
									switch(ctype) {
									
									case 0:
									case 1:
									case 2:
										player_command = TacticsBossGameCommand.createFormationCommand(player, ctype);
										player_command.setNo(last_command_no);
										break;
										
									default:
										break;
									}
								}
								break;
								
							case "12": //turn :12=direction
								
								if(command_params.length == 2) {
									
									int direction = -1;
									try {
										direction = Integer.parseInt(command_params[1]);
									}catch(Exception e) {}
									
									// Only the four right-angle directions are accepted.
									switch(direction) {
									
									case 0:
									case 90:
									case 180:
									case 270: 
										player_command = TacticsBossGameCommand.createTurnCommand(player, direction);
										player_command.setNo(last_command_no);
										break;
										
									default:
										break;
									}
								}
								break;
								
							case "13": //formation_attack :13=damage=direction
								
								if(command_params.length == 3) {
									
									// Damage that fails to parse stays 0 and is still sent if the
									// direction is valid.
									int damage = 0;
									try {
										damage = Integer.parseInt(command_params[1]);
									}catch(Exception e) {}
									
									int direction = -1;
									try {
										direction = Integer.parseInt(command_params[2]);
									}catch(Exception e) {}
									
									switch(direction) {
									
									case 0:
									case 90:
									case 180:
									case 270: 
										
										player_command = TacticsBossGameCommand.createFormationAttackCommand(player, damage, direction);
										player_command.setNo(last_command_no);
										break;
									}
								}
								break;
								
							case "20": //20=end_frag=fi_id=td_id=sp_id=ui_id

								// No field-count check, so a short "20" record raises an index
								// error that sendSyncData catches.
								String fi_id = command_params[2];
								String td_id = command_params[3];
								String sp_id = command_params[4];
								String ui_id = command_params[5];
								
								_activity.setFiID(fi_id);
								_activity.setTdID(td_id);
								_activity.setSpID(sp_id);
								_activity.setUiID(ui_id);
									
								// Posts the dialog runnable to the activity's handler instead of
								// running it on this thread.
								_activity._handler.post(_activity._runnableShowDialogMVP);
								
								break;
							}
						}
						
						// The number is stored even when decoding built nothing, so a bad command
						// is not retried on the next snapshot.
						player.setLastCommandNo(last_command_no);
						
						if(player_command != null)
							this.sendCommand(player_command);
					}
				}
			}
		}
	}
	
	/**
	 * Record is "ID/HP/commandNo/command". Parse errors are not caught here and reach
	 * sendSyncData's handler.
	 */
	private void syncEnemyData(String enemy_data, int status_type) {
		
		int player_id = 0;
		int hp = 0;
		int last_command_no = 0;
		String last_command = "";
		
		String [] item_chunks = enemy_data.split("/");
		
		player_id = Integer.parseInt(item_chunks[0]);
		
		hp = Integer.parseInt(item_chunks[1]);
		last_command_no = Integer.parseInt(item_chunks[2]);
		
		if(item_chunks != null && item_chunks.length > 3)
			last_command = item_chunks[3];
		
		TacticsBossPlayer player = this.getPlayerByID(player_id);
		
		if(player == null)
			return;
		
		// HP is applied from every snapshot before the command check.
		syncHpData(player, hp);
		
		// Any different number replays the command, including a lower one, unlike the greater-than
		// check used for players.
		if(last_command_no != player.getLastCommandNo()) {
			
			TacticsBossGameCommand player_command = null;
			
			if(last_command != null) {
				
				String[] command_params = last_command.split("=");
				
				switch(command_params[0]) {
				
				case "0": //attack
					//0=value
					player_command = TacticsBossGameCommand.createBossAttackCommand(player, player, Integer.parseInt(command_params[1]));
					break;
					
				// "1" builds no command.
				case "1":
					break;
					
				case "2":
					player_command = TacticsBossGameCommand.createExtraAttackCommand(player, 2, null);
					break;
					
				case "3": //ロボットトラッシュ
					
					player_command = TacticsBossGameCommand.createExtraAttackCommand(player, 3, null);
					break;
					
				case "4":
					
					player_command = TacticsBossGameCommand.createExtraAttackCommand(player, 1, null);
					break;
					
				case "5": //暗黒レーザー
					//5=x,x,...=y,y,...
					if(last_command.length() > 4) {
						
						// Strips "5=" and builds an array of x,y pairs starting at index 0 with
						// one trailing zero. For example "5=2,3=5,6" gives [2,5,3,6,0].
						String[] t_points = last_command.substring(2).split("=");
						
						if(t_points.length >= 2) {
						
							String x_point_param = t_points[0];
							String y_point_param	 = t_points[1];
							
							String [] x_point_texts = x_point_param.split(",");
							String [] y_point_texts = y_point_param.split(",");
							
							int t_num = x_point_texts.length;
							int [] t_params = new int[t_num * 2 + 1];
							for(int i = 0; i < t_num; i++) {
								
								t_params[i * 2] = Integer.parseInt(x_point_texts[i]);
								t_params[i * 2 + 1] = Integer.parseInt(y_point_texts[i]);
							}
							
							player_command = TacticsBossGameCommand.createExtraAttackCommand(player, 4, t_params);
						}
					}
					break;
					
				case "6": //charge
					//6=x1=y1=direction
					int x = Integer.parseInt(command_params[1]);
					int y = Integer.parseInt(command_params[2]);
					int direction = Integer.parseInt(command_params[3]);

					player_command = TacticsBossGameCommand.createBossChargeAttackCommand(player, player, x, y, direction);
					break;
					
				case "7": //move :7=x=y=direction
					
					if(last_command.length() > 4 && last_command.charAt(1) == '=') {
						
						if(command_params.length == 4) {
							
							// Reuses the variables declared under case "6", since all cases share
							// the switch's scope.
							x = Integer.parseInt(command_params[1]);
							y = Integer.parseInt(command_params[2]);
							direction = Integer.parseInt(command_params[3]);
							
							player_command = TacticsBossGameCommand.createMoveCommand(player, x, y, direction);
						}
					}
					break;
					
				case "8": //jump
					
					if(last_command.length() > 4 && last_command.charAt(1) == '=') {
						
						if(command_params.length == 4) {
							
							x = Integer.parseInt(command_params[1]);
							y = Integer.parseInt(command_params[2]);
							direction = Integer.parseInt(command_params[3]);
							
							player_command = TacticsBossGameCommand.createJumpCommand(player, x, y, direction);
						}
					}
					break;
					
				case "101": //charge extra attack 1 :101=x,x,...=y,y,...
					if(last_command.length() > 5) {
						
						// Strips "101=" and then uses the same pair layout as code 5.
						String [] t_points = last_command.substring(4).split("=");
						
						if(t_points.length >= 2) {
						
							String x_point_param = t_points[0];
							String y_point_param	 = t_points[1];
							
							String [] x_point_texts = x_point_param.split(",");
							String [] y_point_texts = y_point_param.split(",");
							
							int t_num = x_point_texts.length;
							int [] t_params = new int[t_num * 2 + 1];
							for(int i = 0; i < t_num; i++) {
								
								t_params[i * 2] = Integer.parseInt(x_point_texts[i]);
								t_params[i * 2 + 1] = Integer.parseInt(y_point_texts[i]);
							}
							
							int extra_no = 101;
							player_command = TacticsBossGameCommand.createSExtraAttackCommand(player, extra_no, t_params);
						}
					}
					break;
					
				case "102": //charge extra attack 2 :102=x,x,...=y,y,...
					if(last_command.length() > 5) {
						
						// Strips "102=" and uses the same pair layout as code 101.
						String [] t_points = last_command.substring(4).split("=");
						
						if(t_points.length >= 2) {
						
							String x_point_param = t_points[0];
							String y_point_param	 = t_points[1];
							
							String [] x_point_texts = x_point_param.split(",");
							String [] y_point_texts = y_point_param.split(",");
							
							int t_num = x_point_texts.length;
							int [] t_params = new int[t_num * 2 + 1];
							for(int i = 0; i < t_num; i++) {
								
								t_params[i * 2] = Integer.parseInt(x_point_texts[i]);
								t_params[i * 2 + 1] = Integer.parseInt(y_point_texts[i]);
							}
							
							int extra_no = 102;
							player_command = TacticsBossGameCommand.createSExtraAttackCommand(player, extra_no, t_params);
						}
					}
					break;
					
				default:
					break;
				}
			}
			
			if(player_command != null) {
				
				// The number is stored only when a command was built, so an unrecognised code is
				// reconsidered on each snapshot.
				player.setLastCommandNo(last_command_no);
				player_command.setNo(last_command_no);
				
				this.sendCommand(player_command);
			}
		}
	}
	
	/**
	 * Applies the HP from a snapshot and adds a status for the change: status 3 with the loss, or
	 * status 4 with the gain. For example, going from 80 to 65 adds status 3 with Value 15 and
	 * plays a damage sound.
	 */
	private void syncHpData(TacticsBossPlayer player, int hp) {
		
		int _hp = (int)player.getHP();
			
		if(hp != _hp) {
			
			player.setHP(hp);
			int se = 0;
			
			TacticsBossPlayerStatus status = new TacticsBossPlayerStatus();
			status.StartMS = _model.getWorldProcessMS();
			
			if(hp < _hp) {
				
				status.Status = 3;
				status.Value = _hp - hp;
	
				// ID 0, the boss's wire ID, gets the enemy damage sound; everyone else gets the
				// player one.
				if(player.getPlayerID() == 0)
					se = R.raw.pzb_enemy_damage;
				else
					se = R.raw.pzb_player_damage;
			}
			else if(hp > _hp) {
				
				status.Status = 4;
				status.Value = hp - _hp;
				se = R.raw.se54;
			}
			
			player.addPlayerStatus(status);
			// The sound is never 0 here, because equal HP returns before this point and any other
			// HP sets a sound.
			_activity.playSE(se);
			
			// Only guests run the death step when HP is at or below 0.
			if(!_activity.isHost() && player.getHP() <= 0)
				player.deth();
		}
	}
}
