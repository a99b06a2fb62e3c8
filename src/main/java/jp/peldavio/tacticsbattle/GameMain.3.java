package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import java.util.ArrayList;
import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameMain implements UDPSocketThread.UDPRecvListener,UDPSocketThread2.UDPRecvReciver {
	
	private ArrayList<TalkLogItem> _talk_log;
	private volatile int mAppStatus;
	private ArrayList<Command> mCommandList;
	private long mEnemyInitWaitStartMS;
	private UDPSocketThread2 mEnemyPlayerUDPThread;
	private volatile boolean mExitSwitch;
	private Bitmap mExplosionImage;
	private Bitmap[] mFieldObjectImageList;
	private ArrayList<FieldObject> mFieldObjectList;
	private int[] mFieldObjectMap;
	String mFrameMSInfo;
	private long mGameResultMS;
	private int mGameTimeMS;
	private boolean mIsServer;
	private int mItemScore;
	private String mMapBGFileName;
	private int[] mMoveMap;
	private int mProcessCount;
	private long mProcessMS;
	private volatile boolean mResourceLoaded;
	private String mResultMessage;
	private String mResultScoreMessage;
	private Server mServer;
	HashMap<String, String> mServerResourcePath;

	private MainActivity _activity;

	private volatile boolean _connect_fail_closing;
	private long mUDPSuccessMS;
	private Player[] mJsonPlayerList;
	private Player[] mPlayerList;
	private boolean mVSCPU;
	private int mSyncCount;
	private volatile int _comm_check_status;
	
	private int _field_cell_cols;
	private int _field_cell_rows;

	public boolean isVSCPU() {
		return mVSCPU;
	}

	public int getItemScore() {
		return mItemScore;
	}
		
	public int getPotionNum() {
		return mPlayerList[0].ItemArray!=null?mPlayerList[0].ItemArray[0]:0;
	}
	public boolean canPotion() {
		return mPlayerList[0].canAction() && getPotionNum()>0;
	}

	public void addTalkLog(TalkLogItem talk) {
		// Talk entries are de-duplicated by ID, so a repeated packet adds nothing.
		boolean add = true;
		for(int i=0;i<_talk_log.size();i++) {
			if(_talk_log.get(i).ID==talk.ID) {
				add = false;
			}
		}
		if(add) {
			_talk_log.add(talk);
		}
	}
		
 
	public boolean canSkill() {
		return mPlayerList!=null && _activity.getSTStatus()==31?
			mPlayerList[0].canSkill():false;		
	}
	
	public float getSkillMeter() {
		return mPlayerList!=null && _activity.getSTStatus()==31?
				(float)mPlayerList[0].SkillPoint/1000.0f:0.0f;		
	}
	
	/**
	 * This maps an object type and status to a preloaded image. Combinations not listed return
	 * null, and type 2 with status 2 uses the shared explosion image.
	 */
	public Bitmap getFiledObjectImage(int type,int status) {
		int index = -1;
		switch(type) {
			case 2:
				switch(status) {
					case 1:index = 0;break;
					case 2:return mExplosionImage;
					case 3:index = 1;break;
				}
				break;
			case 3:
				switch(status) {
					case 1:index = 8;break;
				}
				break;
			case 4:
				switch(status) {
					case 0:index = 6;break;
					case 1:index = 7;break;
				}
				break;
			case 5:
				switch(status) {
					case 0:index = 2;break;
					case 1:index = 3;break;
				}
			break;
			case 6:
				switch(status) {
					case 0:index = 4;break;
					case 1:index = 5;break;
				}
			break;
		}
		return index<0?null:mFieldObjectImageList[index];
	}
	
	public Bitmap createScaledResourceBitmap(int res_id,int width,int height) {
		Bitmap bmp = BitmapFactory.decodeResource(_activity.getResources(), res_id);
		Bitmap result_bmp = null;
		if(bmp==null) {
			result_bmp = null;
		} else {
			result_bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			// createScaledBitmap can return the same bitmap when the size already matches, so the
			// source is only recycled when a new one was made.
			if(bmp!=result_bmp) {
				bmp.recycle();
			}
		}
		return result_bmp;
	}	
 	
	public int[] getFieldObjectMap() {
		return mFieldObjectMap;
	}
	
	public int getAppStatus() {
		return mAppStatus;
	}

	public int getProcessCount() {
		return mProcessCount;
	}
	
	public FieldObject getCannon(int X,int Y) {
		for(int i=0;i<mFieldObjectList.size();i++) {
			FieldObject fo = mFieldObjectList.get(i);
			if(fo.X==X && fo.Y==Y) {
				return fo;
			}
		}
		return null;
	}
	
	public boolean isCannon(int X,int Y) {
		// The grid is stored row-major as cols*Y+X. There is no bounds check, so callers must pass
		// in-range cells.
		return mFieldObjectMap[_field_cell_cols*Y+X]==6;
	}
	
	/**
	 * This parses the map and player JSON into the grid, the players and the field objects. It
	 * returns false when the JSON, the grid size or the map image is missing, or when exiting.
	 */
	private boolean setGameJson(String json_data) {
		// The status is set to 5 (waiting for resources) before anything is checked, so it holds
		// even when parsing fails.
		mAppStatus = 5;
		if(json_data==null) return false;
		JSONObject json_parser;
		try {
			json_parser = new JSONObject(json_data);
			if(json_parser==null) return false; 
		} catch (Exception e) {
			return false;
		}
		_field_cell_cols = 0;
		
		try{
			_field_cell_cols = json_parser.getInt("cols");
			_field_cell_rows = json_parser.getInt("rows");
		}catch(Exception e) {
			_field_cell_cols = 0;
		}
		// The long multiply rejects grids whose cell count would overflow an int before the map
		// arrays are sized from it.
		if(_field_cell_cols<1 || _field_cell_rows<1
				|| (long)_field_cell_cols*_field_cell_rows>Integer.MAX_VALUE) {
			return false;
		}
		String mapimg_path = null;
		try{
			mapimg_path = json_parser.getString("map_image");
		}catch(Exception e) {
		}
		if(mapimg_path==null) return false;
		mMapBGFileName = mapimg_path;
		mServerResourcePath.put(mapimg_path, "http://game-assets.example/udp/img/map/"+mapimg_path);
		
		mMoveMap = new int[_field_cell_cols*_field_cell_rows];
		
		JSONArray move_json_list = null;
		try{
			move_json_list = json_parser.getJSONArray("move");
		}catch(Exception e) {
		}
		if(move_json_list!=null) {
			// Missing or non-integer move entries leave the cell at 0. canMove only accepts cells
			// equal to 1, so such cells are not walkable.
			for(int i=0;i<_field_cell_cols*_field_cell_rows;i++) {
				if(i<move_json_list.length()) {
					try {
						mMoveMap[i] = move_json_list.getInt(i);
					}catch(Exception e) {
					}
				}
			}
		}
		JSONArray player_json_list = null;
		try{
			player_json_list = json_parser.getJSONArray("player");
		}catch(Exception e) {
		}
		// This stops parsing early if shutdown was requested while the map was being read.
		if(mExitSwitch) return false;
		int max_hp_max = 0;
		int max_attack = 0;
		int max_def = 0;
		int max_dex = 0;
		int score = 0;
		
		if(player_json_list!=null) {
			for(int i=0;i<player_json_list.length();i++) {
				JSONObject player_node = null;
				try {
					player_node = (JSONObject)player_json_list.get(i);
				}catch(Exception e) {}
				if(player_node==null) continue;
				int id = -1;
				int game_id = 0;
				String name = null;
				String label = null;
				int level = 0;
				int hp = -1;
				int hp_max = -1;
				int attack = -1;
				int deffence = -1;
				int dex = -1;
				int x = -1;
				int y = -1;
				int direction = -1;
				String item = null;
				String image_name = null;
				
				try {id = player_node.getInt("id");}catch(Exception e) {}
				try {game_id = player_node.getInt("game_id");}catch(Exception e) {}
				try {level = player_node.getInt("level");}catch(Exception e) {}
				try {name= player_node.getString("name");}catch(Exception e) {}
				try {
					label= player_node.getString("label");
					label = label.replace('/', '_');
				}catch(Exception e) {}
				try {hp = player_node.getInt("hp");}catch(Exception e) {}
				try {hp_max = player_node.getInt("hp_max");
					if(hp_max>max_hp_max) max_hp_max = hp_max;
				}catch(Exception e) {}
				try {attack = player_node.getInt("attack");
					if(attack>max_attack) max_attack = attack;
				}catch(Exception e) {}
				try {deffence = player_node.getInt("def");
					if(deffence>max_def) max_def = deffence;
				}catch(Exception e) {}
				try {dex = player_node.getInt("dex");
					if(dex>max_dex) max_dex = dex;
				}catch(Exception e) {}
				try {score = player_node.getInt("score");}catch(Exception e) {}
				try {x = player_node.getInt("x");}catch(Exception e) {}
				try {y = player_node.getInt("y");}catch(Exception e) {}
				try {direction = player_node.getInt("direction");}catch(Exception e) {}
				try {item = player_node.getString("item");}catch(Exception e) {}
				try {image_name = player_node.getString("image");}catch(Exception e) {}
				
				int player_index = -1;
				// Entries whose id matches neither local player are skipped. If both ids are
				// equal, the second check wins and the entry goes to index 1.
				if(id == mPlayerList[0].ID) player_index = 0;
				if(id == mPlayerList[1].ID) player_index = 1;
				if(player_index<0) continue;
				mPlayerList[player_index].GameID = game_id;
				try{mPlayerList[player_index].Name = new String(name);
				} catch(Exception e) {}
				mPlayerList[player_index].Label = new String(label);
				mPlayerList[player_index].Level = level;
				mPlayerList[player_index].HP = hp;
				mPlayerList[player_index].HPMax = hp_max;
				mPlayerList[player_index].Attack = attack;
				mPlayerList[player_index].Deffence = deffence;
				mPlayerList[player_index].Dex = dex;
				mPlayerList[player_index].Score = score;				
				mPlayerList[player_index].X = x;
				mPlayerList[player_index].Y = y;
				mPlayerList[player_index].Direction = direction;
				mPlayerList[player_index].ImageName = new String(image_name);
				// The snapshot is taken before the dex scaling below, so mJsonPlayerList keeps the
				// values as they were received.
				mJsonPlayerList[player_index] = new Player(mPlayerList[player_index]);
				
				if(item!=null && item.length()>0) {
					String[] item_list = item.split("-");
					int i_i = 0;
					for(int l=0;l<item_list.length;l++) {
						// Only item codes longer than three characters are kept, and the list
						// stops filling once DeckItemArray is full.
						if(item_list[l].length()>3) {
							if(i_i<mPlayerList[player_index].DeckItemArray.length) {
								mPlayerList[player_index].DeckItemArray[i_i++] = item_list[l];
							}
						}
					}
				}
				mServerResourcePath.put("chr_img_"+player_index,
						"http://game-assets.example/udp/img/chr/"+image_name+".png");
				for(int img_index=0;img_index<3;img_index++) {
					mServerResourcePath.put("chr_img_"+player_index+"_"+(img_index+2),
							"http://game-assets.example/udp/img/chr/"+image_name+"_"+(img_index+2)+".png");
				}				
			}
			int min_dex = Integer.MAX_VALUE;
			for(int p_i=0;p_i<mPlayerList.length;p_i++) {
				// Attack and defence are rescaled so the strongest value seen in the JSON becomes
				// 100, e.g. attack 40 with a max of 80 gives 50. If every player lacked the key,
				// the max stays 0 and the division by zero in floating point yields a value cast
				// to int.
				mPlayerList[p_i].AttackDisp = (int)(mPlayerList[p_i].Attack*100.0/max_attack);
				mPlayerList[p_i].DeffenceDisp = (int)(mPlayerList[p_i].Deffence*100.0/max_def);
				// Dex itself is overwritten with its scaled value, so the raw dex is only kept in
				// the mJsonPlayerList copy taken earlier.
				mPlayerList[p_i].Dex = (int)(mPlayerList[p_i].Dex*100.0/max_dex);
				
				if(mPlayerList[p_i].Dex<min_dex) {
					min_dex = mPlayerList[p_i].Dex; 
				}
			}
			// This runs only after all players are scaled, because BaseDex and DexAdvantage need
			// the smallest scaled dex. For example, scaled dex 100 and 75 give BaseDex 75 and
			// advantages 25 and 0.
			for(int p_i=0;p_i<mPlayerList.length;p_i++) {
				mPlayerList[p_i].BaseDex = min_dex;
				mPlayerList[p_i].DexAdvantage = mPlayerList[p_i].Dex-min_dex;
			}
		}
			
		JSONArray obj_json_list = null;
		try{
			obj_json_list = json_parser.getJSONArray("object");
		}catch(Exception e) {
		}
		
		// The object map is rebuilt on every parse, so cells from an earlier map never carry over.
		mFieldObjectMap = new int[_field_cell_cols*_field_cell_rows];;
		
		if(obj_json_list!=null) {
			ArrayList<FieldObject> field_object_list = new ArrayList<FieldObject>();
			for(int i=0;i<obj_json_list.length();i++) {
				JSONObject obj_node = null;
				try {
					obj_node = (JSONObject)obj_json_list.get(i);
				}catch(Exception e) {}
				if(obj_node==null) continue;
				int id = 0;
				int type = -1;
				int x = -1;
				int y = -1;
				int direction = 0;
				
				try {type = obj_node.getInt("type");}catch(Exception e) {}
				if(type<=0) continue;
				try {id = obj_node.getInt("id");}catch(Exception e) {}
				try {x = obj_node.getInt("x");}catch(Exception e) {}
				try {y = obj_node.getInt("y");}catch(Exception e) {}
				try {direction = obj_node.getInt("direction");}catch(Exception e) {}
				if(x<0 || y<0 || x>=_field_cell_cols || y>=_field_cell_rows) continue;
				// clients only keep object types above 3
				if(mIsServer || type>3) {
					FieldObject field_object = new FieldObject(this);
					field_object.ID = id;
					field_object.Type = type;
					field_object.X = x;
					field_object.Y = y;
					field_object.Direction = direction;
					field_object_list.add(field_object);
					mFieldObjectMap[_field_cell_cols*y+x] = type;
				}
			}
			mFieldObjectList = field_object_list;

			// Clients return here, so only the server reads the jump list and passes objects to
			// mServer.
			if(mIsServer) {
				FieldObject[] field_object_array = new FieldObject[mFieldObjectList.size()]; 
				for(int i=0;i<mFieldObjectList.size();i++) {
					field_object_array[i] = mFieldObjectList.get(i);
				}
				mServer.setFieldObjectList(field_object_array);
			} else {
				return true;
			}
			
			JSONArray jump_json_list = null;
			try{
				jump_json_list = json_parser.getJSONArray("jump");
			}catch(Exception e) {
			}
			if(jump_json_list!=null) {
				ArrayList<Point> jump_tise_list = new ArrayList<Point>(); 
				boolean blank_flag;
				for(int i=0;i<jump_json_list.length();i++) {
					JSONObject obj_node = null;
					try {
						obj_node = (JSONObject)jump_json_list.get(i);
					}catch(Exception e) {}
					if(obj_node==null) continue;
					int x = -1;
					int y = -1;
					
					try {x = obj_node.getInt("x");}catch(Exception e) {}
					try {y = obj_node.getInt("y");}catch(Exception e) {}
					if(x<0 || y<0 || x>=_field_cell_cols || y>=_field_cell_rows) continue;
					// jump cells must not be occupied by a field object
					blank_flag = true;
					for(int fo_i=0;fo_i<mFieldObjectList.size();fo_i++) {
						if(x==mFieldObjectList.get(fo_i).X && y==mFieldObjectList.get(fo_i).Y) {
							blank_flag = false;
							break;
						}
					}
					if(blank_flag) {
						jump_tise_list.add(new Point(x,y));
					}
				}
				if(jump_tise_list.size()>0 && mIsServer) {
					Point[] jump_tise_array = new Point[jump_tise_list.size()]; 
					jump_tise_list.toArray(jump_tise_array);
					mServer.setJumpList(jump_tise_array);
				}
			}
		}
		
		return true;
	}	

	public int getGameTimeMS() {
		return mGameTimeMS;
	}

	public Player getPlayer(int index) {
		return mPlayerList[index];
	}

	public void process() {
		if(mExitSwitch) return;
		mProcessMS = _activity.getCurrentMS();
		mFrameMSInfo = _activity.getSTStatusData();
		// The three-part status goes 0, then 1 once the sync timeout is hit, then 3 after being
		// handled here, so the disconnect result is built only once.
		if(_comm_check_status==1) {
			_comm_check_status = 3;
			mAppStatus = 10;
			mGameResultMS = _activity.getCurrentMS();
			if(mEnemyPlayerUDPThread!=null) {
				mEnemyPlayerUDPThread.quit();
				try {
					mEnemyPlayerUDPThread.wait(360L);
				}catch(Exception e) {}
				mEnemyPlayerUDPThread = null;
			}
			if(_activity.isConnectChanged()) {
				mResultMessage = _activity.getString(R.string.result_message_disconnect_lose);
				mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
				MainActivity.instance.onResult(2, 1);
			} else {
				mResultMessage = _activity.getString(R.string.result_message_disconnect_win);
				mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
				mResultScoreMessage = _activity.getString(R.string.result_message_win_point);
				mResultScoreMessage = mResultScoreMessage.replace("[:score:]", String.valueOf(mPlayerList[0].Score));
				ConnectDeleteEnemy();
				MainActivity.instance.onResult(1, 1);
			}
		}
		// connection timeouts: before the game starts and while it runs
		if(!mVSCPU && !_connect_fail_closing && mAppStatus<6 && mUDPSuccessMS>0L
				&& mProcessMS-mUDPSuccessMS>2500L) {
			_connect_fail_closing = true;
			mAppStatus = 3;
		}
		if(!mVSCPU && !_connect_fail_closing && _comm_check_status==0 && mAppStatus>=6 && mAppStatus<=8
				&& mUDPSuccessMS>0L && mProcessMS-mUDPSuccessMS>3600L) {
			_comm_check_status = 1;
			_activity.setSTStatus(32);
		}
		switch(mAppStatus) {
			case 3:
				mAppStatus = 4;
				break;
			case 4:
				onConnectionFailExit();
				break;
			case 5:
				if(!_connect_fail_closing && mResourceLoaded) {
					mSyncCount = 0;
					mAppStatus = 7;
					mEnemyInitWaitStartMS = mProcessMS;
				}
				if(mProcessCount%7==1) {
					String send_data = _activity.getSTStatusData();
					sendData(send_data);
				}
				break;
			case 6:
				if(mProcessCount%3==2) {
					sync();
				}
				if(mVSCPU) {
					if(mSyncCount>0) {
						mAppStatus = 8;
						_activity.setSTStatus(30);
					}
					break;
				}
				if((!mIsServer || mPlayerList[1].STStatus>=23) && mSyncCount>0) {
					mAppStatus = 8;
					_activity.setSTStatus(30);
				}
				break;
			case 7:
				// Waits for the enemy to report status 23, but gives up after 12 s so a silent
				// peer cannot block the start.
				if(mVSCPU || mPlayerList[1].STStatus>=23 || mProcessMS>mEnemyInitWaitStartMS+12000L) {
					if(mIsServer) {
						mServer.start();
					}
					mAppStatus = 6;
				}
				if(mProcessCount%7==1) {
					String send_data = _activity.getSTStatusData();
					sendData(send_data);
				}
				break;
			case 8:
				gameProcess();
				break;
			case 10:
				gameProcess();
				// && binds before ||, so the result screen opens 1 s after the result is sent, or
				// after 10 s regardless.
				if(_activity.isGameResultSended() && mProcessMS-mGameResultMS>1000L
						|| mProcessMS-mGameResultMS>10000L) {
					mAppStatus = 11;
				}
				break;
		}
		// The tick counter drives every modulo schedule below, so it is frozen once exiting.
		if(!mExitSwitch) {
			mProcessCount++;
		}
	}
	
	private synchronized void gameProcess() {
		if(_connect_fail_closing || mExitSwitch) return;
		if(mIsServer) {
			mServer.process();
			if(mProcessCount%4==0) {
				// pick which data groups are synced on this tick
				int sync_process = mProcessCount/4;
				int sync_type = 0;
				if(sync_process%2==1) {
					sync_type = sync_type | 1;
				}
				if(sync_process%2==0) {
					sync_type = sync_type | 4;
				}
				if(sync_process%3==0) {
					sync_type = sync_type | 2;
				}
				if(sync_process%5==0) {
					sync_type = sync_type | 8;
				}
				String server_sync_data = mServer.sync(sync_type);
				server_sync_data = _activity.getSTStatusData()+"\n"+server_sync_data;
				if(!mVSCPU) { 
					sendData(server_sync_data);
				}
				// The first three characters of each server chunk are dropped before it is applied
				// locally. The message data is passed whole.
				setGameStatusData(mServer.getSyncGameData().substring(3));
				if((sync_type & 1)!=0) {
					setPlayerData(mServer.getSyncPlayerData().substring(3));
				}
				if((sync_type & 2)!=0) {
					setFieldObjectData(mServer.getSyncFieldObjectData().substring(3));
				}
				if((sync_type & 4)!=0) {
					setExtraObjectData(mServer.getSyncExtraObjectData().substring(3));
				}
				if((sync_type & 8)!=0) {
					setEventLogData(mServer.getSyncEventData().substring(3));
				}
				if((sync_type & 8)!=0) {
					setMessageData(mServer.getSyncMessageData());
				}
			}
		} else {
			// Each send carries at most one unacknowledged command, the first in the list. With no
			// command, a status-only packet still goes out every 9 ticks.
			if(mProcessCount%3==0) {
				Command command = null;
				Command player_command;
				for(int i=0;i<mCommandList.size();i++) {
					player_command = mCommandList.get(i);
					if(player_command!=null && !player_command.Recieved) {
						command = player_command;
						break;
					}
				}
				if(command!=null || mProcessCount%9==0) {
					String player_sufix = _activity.getSTStatusData();
					if(command!=null) {
						String cm = "cm:"+command.CommandLine;
						player_sufix = player_sufix + "\n";
						player_sufix = player_sufix + cm;
					}
					sendData(player_sufix);
				}
			}
		}
		for(int i=0;i<mPlayerList.length;i++) {
			mPlayerList[i].process();
		}
		if(mVSCPU) {
			CPUPlayerProcess();
		}
	}
	
	/**
	 * A move target must be inside the grid, walkable, not the player's own cell, at most two
	 * steps away by Manhattan distance, and not the enemy's cell.
	 */
	private boolean canMove(int x,int y) {
		if(x<0 || x>=_field_cell_cols || y<0 || y>=_field_cell_rows) return false;
		if(mMoveMap[_field_cell_cols*y+x]!=1) return false;
		int my_x = mPlayerList[0].X;
		int my_y = mPlayerList[0].Y;
		if(x==my_x && y==my_y) return false;
		int x1 = my_x-x;
		int y1 = my_y-y;
		if(Math.abs(x1)+Math.abs(y1)>2) return false;
		int en_x = mPlayerList[1].X;
		int en_y = mPlayerList[1].Y;
		if(en_x==x && en_y==y) return false;
		// a straight two-cell move needs a free, walkable middle cell
		if(Math.abs(x1)==2) {
			// x1/2 is the half step, so for my_x 5 and x 3 the middle cell is 4.
			if(en_x==(my_x-x1/2) && en_y==y) {
				return false;
			}
			if(mMoveMap[my_x-x1/2+_field_cell_cols*y]!=1) return false;
		}
		if(Math.abs(y1)==2) {
			if(en_x==x && en_y==(my_y-y1/2)) {
				return false;
			}
			if(mMoveMap[x+_field_cell_cols*(my_y-y1/2)]!=1) return false;
		}
		return true;
	}

	public void draw(Canvas cv) {
		if(!_connect_fail_closing && !mExitSwitch && cv==null) {}
	}
	
}
