/*
 * Simulates a two-player tactics match and turns its state into text lines for clients. Clients
 * send lines like "id:no:verb/params" to sendCommand, which checks them and queues a Command on
 * the sending player. process() runs a countdown and then calls gameProcess() on every tick.
 * gameProcess() runs each player's queued commands, applies statuses and recovery, advances field
 * objects, projectiles and effects, and checks revival, victory and time-out. It then rebuilds the
 * cached "gd:", "pd:", "fd:", "xd:", "ed:" and "md:" strings that sync() and the getters return.
 * setFieldObjectList and start() must run before play begins, because the tick code reads the
 * field object array and the player array without null checks.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Random;

public class Server {
	/**
	 * Match phases that process() switches on. NONE holds until start(), START is the countdown,
	 * NORMAL accepts and runs commands, and RESULT keeps objects and sync data updating but skips
	 * commands and player upkeep.
	 */
	public static final int GAMESTATE_NONE   = 0;
	public static final int GAMESTATE_START  = 1;
	public static final int GAMESTATE_NORMAL = 2;
	public static final int GAMESTATE_RESULT = 3;
	
	private MainActivity mActivity;
	private GameMain mGame;
	private Random _rnd;

	private int mGameStatus;
	/**
	 * Clock readings from MainActivity.getCurrentMS(), both -1 until set. mServerStartMS is
	 * stamped by start(). mGameStartMS is stamped when the countdown ends, and every game-time
	 * value below is measured from it.
	 */
	private long mServerStartMS;
	private long mGameStartMS;
	
	/**
	 * Milliseconds since play began, recomputed at the top of each gameProcess(). Every
	 * StatusStartMS, CreatedMS, StatusChangeMS and talk timestamp uses this scale, so any two of
	 * them can be compared directly.
	 */
	private int mGameMS;
	private ServerPlayerData[] mPlayerList;
	private FieldObject[] mFieldObjectList;
	private ArrayList<ExtraObject> mExtraObjectList;
	private ArrayList<Effect> mEffectList;
	private ArrayList<EventLogItem> mEventLogList;
	/**
	 * The mGameMS of the previous tick, starting at 0. The difference from it drives HP recovery
	 * only; AP and SP use each player's PrevRecoverMS instead.
	 */
	private int mPrevGameProcessMS;
	/**
	 * ID of the winning player, put into the "gd:" line only in RESULT. It stays 0 when neither
	 * player qualifies, for example when both reach 0 HP or when HP ratios tie at time-out.
	 */
	private int mWinPlayerID;
	/**
	 * Talk entries from the last 2000 ms, serialized into the "md:" line. A fresh list is created
	 * by start(), so a tick before start() would have no list to read.
	 */
	private ArrayList<TalkLogItem> _talk_log;
	
	//Jump
	private Point[] mJumpList;
	
	/**
	 * Cached protocol lines, replaced as whole strings by updateSyncData(). They are volatile so
	 * that the unsynchronized getters see the latest reference without taking the server lock.
	 */
	private volatile String mSyncEventData;
	private volatile String mSyncMessageData;
	private volatile String mSyncGameData;
	private volatile String mSyncPlayerData;
	private volatile String mSyncFieldObjectData;
	private volatile String mSyncExtraObjectData;

	
	/**
	 * Bit flags for sync(); the game line is always sent. For example 0x01 | 0x08 = 9 returns the
	 * game, player, event and message lines, and 0x0F returns every line.
	 */
	public static final int SYNC_FORMAT_PLAYER      = 0x01; //Playerデータ
	public static final int SYNC_FORMAT_FIELDOBJ    = 0x02; //FieldObjectデータ
	public static final int SYNC_FORMAT_EXTRAOBJ    = 0x04; //ExtraObjectデータ
	public static final int SYNC_FORMAT_MESSAGE     = 0x08; //メッセージ

	public static final int SYNC_PLAYER_INDEX_ID          = 0; //ID
	public static final int SYNC_PLAYER_INDEX_HP          = 1; //HP
	public static final int SYNC_PLAYER_INDEX_X           = 2; //X
	public static final int SYNC_PLAYER_INDEX_Y           = 3; //Y
	public static final int SYNC_PLAYER_INDEX_DIRECTION   = 4; //Direction
	public static final int SYNC_PLAYER_INDEX_ACTION_POINT= 5; //ActionPoint
	public static final int SYNC_PLAYER_INDEX_SKILL_POINT = 6; //SkillPoint
	public static final int SYNC_PLAYER_INDEX_STATUS      = 7; //Status
	public static final int SYNC_PLAYER_INDEX_ATTACK_MS   = 8; //Attack
	public static final int SYNC_PLAYER_INDEX_ATTACKED_MS = 9; //Damage
	public static final int SYNC_PLAYER_INDEX_ITEM        =10; //ItemList
	public static final int SYNC_PLAYER_INDEX_NUM         =12; //Num
	
	public static final int SYNC_FIELDOBJ_INDEX_ID        = 0; //ID
	public static final int SYNC_FIELDOBJ_INDEX_TYPE      = 1; //Type
	public static final int SYNC_FIELDOBJ_INDEX_X         = 2; //X
	public static final int SYNC_FIELDOBJ_INDEX_Y         = 3; //Y
	public static final int SYNC_FIELDOBJ_INDEX_DIRECTION = 4; //Direction
	public static final int SYNC_FIELDOBJ_INDEX_STATUS    = 5; //Status
	public static final int SYNC_FIELDOBJ_INDEX_NUM       = 0; //Num
	
	public static final int SYNC_EXTRAOBJ_INDEX_ID     = 0; //ID
	public static final int SYNC_EXTRAOBJ_INDEX_TYPE   = 1; //Type
	public static final int SYNC_EXTRAOBJ_INDEX_PARAMS = 2; //Params
	public static final int SYNC_EXTRAOBJ_INDEX_STATUS = 3; //Status
	public static final int SYNC_EXTRAOBJ_INDEX_NUM    = 4; //Num

	
	/**
	 * Extra-object type for fire bullets. The skill shot is handled as the bare type 2 in
	 * gameProcess() and updateSyncData().
	 */
	public static final int EXTRAOBJ_TYPE_BULLET = 1;
	
	/**
	 * The player array and the field object array stay null here. start() and setFieldObjectList()
	 * fill them, and gameProcess() reads both without null checks.
	 */
	public Server(GameMain game){
		mGame = game;
		mActivity = game.getActivity();
		_rnd = new Random();
		mGameStatus = GAMESTATE_NONE;
		mServerStartMS = -1;
		mGameStartMS = -1;

		mExtraObjectList = new ArrayList<ExtraObject>();
		mEffectList = new ArrayList<Effect>();
		mEventLogList = new ArrayList<EventLogItem>();
	}
	
	/**
	 * Builds a new array that holds a FieldObject constructed from each passed entry. The server
	 * then changes Status, StatusChangeMS and Direction on these new instances during play. A null
	 * argument throws at foList.length.
	 */
	public void setFieldObjectList(FieldObject[] foList){
		mFieldObjectList = new FieldObject[foList.length];
		for(int i=0;i<foList.length;i++){
			mFieldObjectList[i] = new FieldObject(foList[i]);
		}
	}
	
	/**
	 * Keeps the given array reference as the wormhole destinations. Passing null makes a wormhole
	 * that has been stepped on reset without moving anyone.
	 */
	public void setJumpList(Point[] jumpList){
		mJumpList = jumpList;
	}
	
	/**
	 * Stamps the countdown start and builds exactly two players from GameMain players 0 and 1.
	 * Recovery rates must be derived after the array exists, because onUpdateDex reads every Dex.
	 * Both players then start with AP at 500, half of the 1000 cap, and SP at 0.
	 */
	public void start(){
		mServerStartMS = mActivity.getCurrentMS();
		mGameStatus = GAMESTATE_START;
		_talk_log = new ArrayList<TalkLogItem>();
		
		mPlayerList = new ServerPlayerData[2];
		int i;
		for(i=0;i<mPlayerList.length;i++){
			mPlayerList[i] = new ServerPlayerData(mGame.getPlayer(i));
		}
		// Must come after the player array is filled; onUpdateDex also runs again later whenever
		// Attack, Deffence or Dex are swapped or reset.
		this.onUpdateDex();
		for(i=0;i<mPlayerList.length;i++){
			// The same starting resources for both players whatever their stats; only the recovery
			// rates set just above depend on Dex.
			mPlayerList[i].AP = 500;
			mPlayerList[i].PrevActionMS = 0;
			mPlayerList[i].SP = 0;
			mPlayerList[i].PrevSkillMS = 0;
		}
	}
	
	/**
	 * Sets per-second AP and SP recovery from the players' Dex values, relative to the lowest Dex.
	 * When the lowest Dex is 1 or more, each rate factor is Dex / minDex * 0.75, clamped to [1.0,
	 * 1.8], so the weakest player always gets 1.0. Example: Dex 10 and 20 give factors 0.75,
	 * clamped to 1.0, and 1.5. That yields AP/SP recovery of 200/40 and 300/60 per second.
	 */
	private void onUpdateDex(){
		double min_dex = mPlayerList[0].Dex;
		double max_dex = mPlayerList[0].Dex;
		int i;
		for(i=0;i<mPlayerList.length;i++){
			if(mPlayerList[i].Dex < min_dex){
				min_dex = mPlayerList[i].Dex;
			}
			if(mPlayerList[i].Dex > max_dex){
				max_dex = mPlayerList[i].Dex;
			}
		}
		// A lowest Dex below 1 would make the ratio unbounded, so fixed tables are used instead.
		// If every Dex is under 10, both players get 250/50. Otherwise players under 10 get 200/40
		// and the rest get 280/56.
		if(min_dex < 1){
			if(max_dex < 10){
				for(i=0;i<mPlayerList.length;i++){
					mPlayerList[i].APRecover = 250;
					mPlayerList[i].SPRecover = 50;
				}
			}else{
				for(i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].Dex < 10){
						mPlayerList[i].APRecover = 200;
						mPlayerList[i].SPRecover = 40;
					}else{
						mPlayerList[i].APRecover = 280;
						mPlayerList[i].SPRecover = 56;
					}
				}
			}
		}else{
			for(i=0;i<mPlayerList.length;i++){
				// Example of the clamp: Dex 8 against a minimum of 2 gives 3.0, which is cut to
				// 1.8. The result is AP recovery of 360 and SP recovery of 72 per second.
				double dex_rate = (mPlayerList[i].Dex / min_dex) * 0.75;
				if(dex_rate < 1.0){
					dex_rate = 1.0;
				}
				if(dex_rate > 1.8){
					dex_rate = 1.8;
				}
				mPlayerList[i].APRecover = 200 * dex_rate;
				mPlayerList[i].SPRecover = 40 * dex_rate;
			}
		}
	}
	
	/**
	 * Advances the match by one tick. Callers outside share the same lock as sendCommand and sync,
	 * so a command can never arrive in the middle of a tick.
	 */
	public synchronized void process(){
		switch(mGameStatus){
		case GAMESTATE_START:
			// The countdown lasts 5000 + 1000 = 6000 ms after start(). When it ends, PrevRecoverMS
			// is zeroed so that the first AP/SP recovery is measured from game time 0, the moment
			// mGameStartMS is stamped.
			if(mActivity.getCurrentMS() - mServerStartMS >= (5 * 1000)+1000){
				mGameStatus = GAMESTATE_NORMAL;
				mGameStartMS = mActivity.getCurrentMS();
				mPlayerList[0].PrevRecoverMS = 0;
				mPlayerList[1].PrevRecoverMS = 0;
			}
			break;
		case GAMESTATE_NORMAL:
		// RESULT still ticks so that projectiles, effects, the talk log and the sync strings keep
		// moving after the match is decided.
		case GAMESTATE_RESULT:
			gameProcess();
			break;
		}
	}
	
	/**
	 * One simulation step, run in this order: per-player commands and upkeep (NORMAL only), field
	 * object timers, extra objects, effects, the app-status check, death and revival, talk log,
	 * time-out, and finally sync rebuilding. Later stages see changes made by earlier ones in the
	 * same tick.
	 */
	private synchronized void gameProcess(){
		// ゲーム中の時間
		mGameMS = (int)(mActivity.getCurrentMS() - mGameStartMS);
		// 前回処理からの時間
		int process_ms = mGameMS - mPrevGameProcessMS;
		// process_ms is the real gap since the previous tick, so HP recovery is the same per
		// second whatever the tick rate.
		mPrevGameProcessMS = mGameMS;
		// Update Player
		int i;
		// Each player is handled completely, commands then statuses then recovery, before the next
		// player. So player 0's commands act on player 1's state before player 1's own commands
		// run in this tick.
		for(i=0;i<mPlayerList.length;i++){
			ServerPlayerData player = mPlayerList[i];
			// Player: Command Process
			if(mGameStatus == GAMESTATE_NORMAL){
				// Commands run before the status scan. A status added by an item this tick, such
				// as 0xC3 from DRINK_M, is already counted in this tick's recovery totals.
				this.processCommand(player);
				// Status変化チェック
				double hp_recover = player.HPRecover;
				// Per-second rates start from the player's base values. Active statuses below add
				// to them only for this tick; the stored rates are never changed.
				double ap_recover = player.APRecover;
				double sp_recover = player.SPRecover;
				double poison_damage = 0;
				boolean trapped = false;
				// Status codes split into a category in the top two bits and a parameter in the
				// low six bits. Expired or invalid entries are nulled during the scan and
				// compacted afterwards.
				if(player.StatusList.size() > 0){
					int j;
					for(j=0;j<player.StatusList.size();j++){
						PlayerStatus player_status = (PlayerStatus)player.StatusList.get(j);
						if(player_status == null){
							continue;
						}
						// Age of the status in game time. Example: an entry started at 3000 with
						// ValidProcessMS 1200 becomes invalid once mGameMS reaches 4200. An entry
						// whose ValidProcessMS is not positive is only ended by something clearing
						// Valid.
						player_status.StatusProcessMS = mGameMS - player_status.StatusStartMS;
						if(player_status.ValidProcessMS > 0 && player_status.StatusProcessMS >= player_status.ValidProcessMS){
							player_status.Valid = false;
						}
						if(!player_status.Valid){
							// Nulling instead of removing keeps index j pointing at the next entry
							// during this loop. The do-while loop below removes the nulls.
							player.StatusList.set(j, null);
							continue;
						}
						// Example split: 0xC3 gives category 0xC0 and parameter 3, small HP
						// regeneration. 0x05 gives category 0 and parameter 5, the swamp trap.
						// 0xCF and 0xD0, added by CANDLE and CROSSBOW, give parameters 15 and 16,
						// the two poison strengths.
						int status_type = player_status.Status & 0xC0;
						int status_param = player_status.Status & 0x3F;
						switch(status_type){
						case 0:
							switch(status_param){
							case 5: //Trap
								trapped = true;
								break;
							}
							break;
						case 0xC0:
							switch(status_param){
							case 3: //HP回復（小）
								// Adds HP per second. Example: HPMax 300 gives 2 + 10 = 12 extra
								// HP per second for as long as the status lasts.
								hp_recover += 2 + (player.HPMax / 30);
								break;
							case 11: //AP回復（小）
								ap_recover += 250;
								break;
							case 13: //SP回復（小）
								sp_recover += 75;
								break;
							case 15: //毒（小）
								// Poison strength in HP per second. With HPMax 300 the small
								// poison is 1 + 6 = 7 and the large one is 1 + 12 = 13; several
								// poisons add together.
								poison_damage += 1 + (player.HPMax / 50);
								break;
							case 16: //毒（大）
								poison_damage += 1 + (player.HPMax / 25);
								break;
							}
							break;
						}
					}
					// Compacts the list by removing each null in place and advancing only past
					// kept entries. The outer size check guarantees one element on entry, and the
					// loop ends when the list empties or the index passes the end.
					int del_pos = 0;
					do{
						// null分をリストから削除
						PlayerStatus status = (PlayerStatus)player.StatusList.get(del_pos);
						if(status == null){
							player.StatusList.remove(del_pos);
						}else{
							del_pos++;
						}
					}while(player.StatusList.size() > 0 && del_pos < player.StatusList.size());
				}
				// Player: HP Recover Process
				double dhp = (int)((process_ms * hp_recover) / 1000);
				// Recovery is truncated to whole HP per tick before it is added. Example: 250 ms
				// at 12 HP/s gives 3. The total is capped at HPMax before poison is subtracted.
				double hp = mPlayerList[i].HP + dhp;
				if(hp > player.HPMax){
					hp = player.HPMax;
				}
				// Poison lands in bursts: it is applied only when more than 1800 ms have passed
				// since PrevPoisonDamagedMS. The burst is elapsed time times rate. Example: 1900
				// ms at 7/s gives 13 damage, recorded as a status 0x02 entry holding -13 for 1200
				// ms.
				if(poison_damage > 0){
					int ms = mGameMS - player.PrevPoisonDamagedMS;
					if(ms > 1800){
						double damage = (int)((ms * poison_damage) / 1000);
						hp -= damage;
						player.PrevPoisonDamagedMS = mGameMS;
						
						//ステータス追加
						PlayerStatus status_item = new PlayerStatus();
						status_item.Status = 0x02;
						status_item.StatusStartMS = mGameMS;
						status_item.StatusProcessMS = 0;
						status_item.ValidProcessMS = 1200;
						status_item.StatusParams = new int[1];
						status_item.StatusParams[0] = 0 - (int)damage;
						player.StatusList.add(status_item);
					}
				}
				// With no poison left the timer goes back to 0. CANDLE and CROSSBOW read 0 as idle
				// and restart the timer at the moment they are applied, so the first burst is not
				// backdated.
				if(player.PrevPoisonDamagedMS > 0 && poison_damage == 0){
					player.PrevPoisonDamagedMS = 0;
				}
				if(hp < 0){
					hp = 0;
				}
				player.HP = hp;

				// AP and SP grow by (time since PrevRecoverMS) × rate, and PrevRecoverMS moves
				// forward every untrapped tick. While trapped nothing accrues. On the first free
				// tick PrevRecoverMS jumps to now, so trapped time earns nothing. Example: 200 ms
				// at 250/s adds 50 AP, capped at 1000.
				if(!trapped){
					if(player.Trapped){
						player.PrevRecoverMS = mGameMS;
					}
					int recover_ms = mGameMS - player.PrevRecoverMS;
					// Player: AP Recover Process
					if(player.AP < 1000){
						double dap = (int)((recover_ms * ap_recover) / 1000);
						double ap = mPlayerList[i].AP + dap;
						if(ap > 1000){
							ap = 1000;
						}
						mPlayerList[i].AP = ap;
					}
					// Player: SP Recover Process
					if(player.SP < 1000){
						double dsp = (int)((recover_ms * sp_recover) / 1000);
						double sp = mPlayerList[i].SP + dsp;
						if(sp > 1000){
							sp = 1000;
						}
						mPlayerList[i].SP = sp;
					}
					player.PrevRecoverMS = mGameMS;
				}
				player.Trapped = trapped;

				// Player: Attack Effect Timeout
				if(mPlayerList[i].AttackMS > 0 && mGameMS > mPlayerList[i].AttackMS + 1200){
					// The attack and hit markers sent to clients last 1200 ms; -1 means no marker.
					// The > 0 test leaves untouched a marker set at exactly game time 0.
					mPlayerList[i].AttackMS = -1;
				}
				// Player: Attacked Effect Timeout
				if(mPlayerList[i].AttackedMS > 0 && mGameMS > mPlayerList[i].AttackedMS + 1200){
					mPlayerList[i].AttackedMS = -1;
				}
			}
		}
		
		// FieldObject
		for(i=0;i<mFieldObjectList.length;i++){
			// Field object timers by type. Trap: 0 becomes 1 when stepped on, then 2 after 500 ms
			// with damage applied, then 3 after 2000 ms more. Wormhole: 1 after being stepped on,
			// then back to 0 after 1000 ms with a teleport. Ice: 1 after being fired on, then 0
			// after 1000 ms.
			switch(mFieldObjectList[i].Type){
			case 2: // Trap
				// Trap Effect Timeout
				if(mFieldObjectList[i].Status == 2){
					if(mGameMS > mFieldObjectList[i].StatusChangeMS + 2000){
						mFieldObjectList[i].Status = 3;						
					}
				}
				// Trap(Start-Effect) Effect Timeout
				if(mFieldObjectList[i].Status == 1){
					// Damage is given to whoever is standing on the trap cell when the 500 ms
					// delay ends, found by position, not necessarily the player who set it off.
					if(mGameMS > mFieldObjectList[i].StatusChangeMS + 500){
						ServerPlayerData player = null;
						// Playerを検出
						int j;
						for(j=0;j<mPlayerList.length;j++){
							if(mPlayerList[j].X == mFieldObjectList[i].X && mPlayerList[j].Y == mFieldObjectList[i].Y){
								player = mPlayerList[j];
							}
						}
						if(player != null){
							// A quarter of HPMax, capped at current HP; for example HPMax 200
							// gives 50. Event 5 is logged with the victim's ID.
							double dmg = player.HPMax * 0.25;
							if(player.HP < dmg){
								dmg = player.HP;
							}
							player.HP -= dmg;
							EventLogItem message = new EventLogItem();
							message.Event = 5;
							message.PlayerID = player.ID;
							mEventLogList.add(message);
						}
						mFieldObjectList[i].Status = 2;
						mFieldObjectList[i].StatusChangeMS = mGameMS;
					}
				}
				break;
			case 4: //Wormhole
				// Wormhole(Start-Effect) Effect Timeout
				if(mFieldObjectList[i].Status == 1){
					if(mGameMS > mFieldObjectList[i].StatusChangeMS + 1000){
						// nx and ny record a player who is not on the wormhole; with two players
						// that is the opponent. The random destination is rerolled until it
						// differs from that player's cell, so the teleport never lands on the
						// opponent.
						ServerPlayerData player = null;
						int nx = -1, ny = -1;
						// Playerを検出＆非以外の相手を検出
						int j;
						for(j=0;j<mPlayerList.length;j++){
							if(mPlayerList[j].X == mFieldObjectList[i].X && mPlayerList[j].Y == mFieldObjectList[i].Y){
								player = mPlayerList[j];
							}else{
								nx = mPlayerList[j].X;
								ny = mPlayerList[j].Y;
							}
						}
						if(player != null && mJumpList != null){
							int x,y;
							do{
								int index = (int)(Math.random() * mJumpList.length);
								x = mJumpList[index].x;
								y = mJumpList[index].y;
							}while(x == nx && y == ny);
							player.X = x;
							player.Y = y;
							EventLogItem message = new EventLogItem();
							message.Event = 3;
							message.PlayerID = player.ID;
							mEventLogList.add(message);
						}
						// Goes back to 0 even if no one was on the cell, so the same wormhole can
						// be set off again.
						mFieldObjectList[i].Status = 0;
					}
				}
				break;
			case 6: //Ice
				// Ice(Way破壊) Status Timeout
				if(mFieldObjectList[i].Status == 1){
					if(mGameMS > mFieldObjectList[i].StatusChangeMS + 1000){
						mFieldObjectList[i].Status = 0;
					}
				}
				break;
			}
		}
		// Extra Objects
		for(i=0;i<mExtraObjectList.size();i++){
			// Bullets (type 1) are timed from creation. At status 0 they wait 500 ms, then hit
			// once and become 1, and at 1200 ms after creation they become 2. Skill shots (type 2)
			// fly first and are timed from impact.
			ExtraObject obj = (ExtraObject)mExtraObjectList.get(i);
			switch(obj.Type){
			case EXTRAOBJ_TYPE_BULLET:
				if(obj == null){
					break;
				}
				int ms = mGameMS - obj.CreatedMS;
				switch(obj.Status){
				// The hit runs only once: Status is moved to 1 in the same tick as the damage, so
				// later ticks skip this branch.
				case 0:
					if(ms > 500){
						obj.Status = 1;
						obj.ChangedMS = mGameMS;
						//ダメージ処理
						ServerPlayerData attacker = null;
						int j;
						for(j=0;j<mPlayerList.length;j++){
							if(obj.CreaterID == mPlayerList[j].ID){
								attacker = mPlayerList[j];
							}
						}
						if(attacker != null){
							// Normalizes the from/to cells into a rectangle in any direction.
							// Example: from (5,2) to (2,2) covers x 2..5 and y 2..2. Every player
							// inside is hit, including the shooter if standing there.
							int minX, maxX, minY, maxY;
							if(obj.Params[0] > obj.Params[2]){
								minX = (int)obj.Params[2];
								maxX = (int)obj.Params[0];
							}else{
								minX = (int)obj.Params[0];
								maxX = (int)obj.Params[2];
							}
							if(obj.Params[1] > obj.Params[3]){
								minY = (int)obj.Params[3];
								maxY = (int)obj.Params[1];
							}else{
								minY = (int)obj.Params[1];
								maxY = (int)obj.Params[3];
							}
							for(j=0;j<mPlayerList.length;j++){
								ServerPlayerData deffencer = (ServerPlayerData)mPlayerList[j];
								if(deffencer.X >= minX && deffencer.X <= maxX &&
								   deffencer.Y >= minY && deffencer.Y <= maxY){
									// (2 × Attack − Deffence) × a random factor from 1.4 up to
									// 1.7, then clamped to between HPMax/2 and 0.9·HPMax, then
									// capped at HP. Example: Attack 50, Deffence 30 and factor 1.5
									// give 105. With HPMax 200 the limits are 100 and 180, so 105
									// is kept.
									double damage = (int)(((attacker.Attack * 2) - deffencer.Deffence) * (1.4 + _rnd.nextDouble() * 0.3));
									if(damage < deffencer.HPMax / 2){
										damage = (int)(deffencer.HPMax / 2);
									}
									if(damage > deffencer.HPMax * 0.9){
										damage = (int)(deffencer.HPMax * 0.9);
									}
									if(deffencer.HP < damage){
										damage = deffencer.HP;
									}
									deffencer.HP -= damage;
									deffencer.AttackedMS = mGameMS;
									
									//ステータス追加
									PlayerStatus status_item = new PlayerStatus();
									status_item.Status = 0x02;
									status_item.StatusStartMS = mGameMS;
									status_item.StatusProcessMS = 0;
									status_item.ValidProcessMS = 1200;
									status_item.StatusParams = new int[1];
									status_item.StatusParams[0] = 0 - (int)damage;
									deffencer.StatusList.add(status_item);
								}
							}
						}
					}
					break;
				case 1:
					// Measured from creation, so status 1 covers roughly 500 ms to 1200 ms of the
					// bullet's life.
					if(ms > 1200){
						obj.Status = 2;
					}
					break;
				}
				break;
			case 2:
				if(obj == null){
					break;
				}
				{
					// Distance flown in cells: 1.2 cells/s for the first 500 ms, reaching 0.6,
					// then 1.5 cells/s. Example: for a 4-cell path, 0.6 + 1.5 × (t − 0.5) = 4
					// gives impact at about 2.77 s.
					int move_ms = mGameMS - obj.CreatedMS;
					switch(obj.Status){
					case 0:
						// 移動距離（最初の500msは低速）
						float position;
						// The slow phase ends at exactly 0.6 cells, which is where the fast
						// formula starts, so the position never jumps.
						if(move_ms < 500){
							position = (float)(move_ms * 1.2 / 1000.0);
						}else{
							position = (float)(0.6 + 1.5 * ((move_ms - 500) / 1000.0));
						}
						int dx = obj.Params[2] - obj.Params[0];
						int dy = obj.Params[3] - obj.Params[1];
						float length = (float)Math.sqrt(dx * dx + dy * dy);
						// Progress is the fraction of the straight-line path covered. Reaching 1.0
						// means the shot has arrived.
						float progress = position / length;
						// On impact the shot snaps to the target cell and damages only players on
						// that exact cell, by HPMax/4 capped at HP. The shooter is included if
						// standing there.
						if(progress >= 1.0){
							// 着弾
							obj.X = obj.Params[2];
							obj.Y = obj.Params[3];
							obj.Status = 1;
							obj.ChangedMS = mGameMS;
							for(int j=0;j<mPlayerList.length;j++){
								ServerPlayerData player = mPlayerList[j];
								if(player.X == obj.X && player.Y == obj.Y){
									double damage = (int)(player.HPMax / 4);
									if(player.HP < damage){
										damage = player.HP;
									}
									player.HP -= damage;
									player.AttackedMS = mGameMS;
									
									//ステータス追加
									PlayerStatus status_item = new PlayerStatus();
									status_item.Status = 0x02;
									status_item.StatusStartMS = mGameMS;
									status_item.StatusProcessMS = 0;
									status_item.ValidProcessMS = 1200;
									status_item.StatusParams = new int[1];
									status_item.StatusParams[0] = 0 - (int)damage;
									player.StatusList.add(status_item);
								}
							}
							break;
						}
						// Position between cells as a float, so clients can draw smooth flight; it
						// is sent multiplied by 100.
						obj.X = obj.Params[0] + dx * progress;
						obj.Y = obj.Params[1] + dy * progress;
						break;
					case 1:
						// After impact the shot stays visible for 1200 ms, counted from ChangedMS
						// (the impact time), not from creation.
						if(mGameMS - obj.ChangedMS > 1200){
							obj.Status = 2;
						}
						break;
					}
				}
				break;
			}
		}
		// Stage moves forward one step every 30 ms and stops at 100, so an effect finishes 3000 ms
		// after StartMS.
		for(i=0;i<mEffectList.size();i++){
			Effect e = (Effect)mEffectList.get(i);
			e.Stage = (mGameMS - e.StartMS) / 30;
			if(e.Stage > 100){
				e.Stage = 100;
			}
		}
		for(i=0;i<mEffectList.size();i++){
			Effect e = (Effect)mEffectList.get(i);
			if(e.Stage >= 100){
				mEffectList.remove(i);
			}
		}
		
		// ゲーム結果表示モードへ
		if(mGameStatus == GAMESTATE_NORMAL){
			// An app status of 10 reported by GameMain ends the match at once. mWinPlayerID is
			// left unchanged.
			if(GameMain.instance.getAppStatus() == 10){
				mGameStatus = GAMESTATE_RESULT;
			}
		}
		
		// ゲーム結果
		if(mGameStatus == GAMESTATE_NORMAL){
			// A player at 0 HP or below is checked for revival statuses. If none of them fires,
			// the match ends in this tick.
			for(i=0;i<mPlayerList.length;i++){
				ServerPlayerData player = mPlayerList[i];
				if(player.HP <= 0){
					//死んだ人のステータスチェック
					int revival = 0;
					int revival_type = 0;
					int j;
					for(j=0;j<player.StatusList.size();j++){
						PlayerStatus status = (PlayerStatus)player.StatusList.get(j);
						if(status == null){
							continue;
						}
						// 0xC4 gives a 50% roll on this tick only: if the roll fails, revival
						// stays 0 and the match ends. A valid 0xC5 anywhere in the list sets type
						// 2 and takes priority over a successful 0xC4 roll.
						if(revival_type == 0 && status.Valid == true && status.Status == 0xC4 /*忍びの泉*/){
							if(Math.random() < 0.5){
								//　50%で発動
								revival_type = 1;
							}
						}
						if(status != null && status.Valid == true && status.Status == 0xC5 /*神毒度(英雄)*/){
							revival_type = 2;
						}
					}
					//ステータスごとの処理
					switch(revival_type){
					case 1: //忍びの泉
						// Only the first matching valid status is used up and invalidated, so
						// another copy from a second DRINK_L or item 5 remains for a later death.
						for(j=0;j<player.StatusList.size();j++){
							PlayerStatus status = (PlayerStatus)player.StatusList.get(j);
							if(status == null){
								continue;
							}
							if(status != null && status.Valid == true && status.Status == 0xC4){
								// 回復量決定:最大HPの半分
								revival += (player.HPMax / 2);
								
								//　ステータス解除
								status.Valid = false;
								break;
							}
						}
						break;
					case 2: //神毒度(英雄)
						for(j=0;j<player.StatusList.size();j++){
							PlayerStatus status = (PlayerStatus)player.StatusList.get(j);
							if(status == null){
								continue;
							}
							if(status != null && status.Valid == true && status.Status == 0xC5){
								// 回復量決定:最大HP全回復
								revival += player.HPMax;
								
								//　ステータス解除
								status.Valid = false;
								break;
							}
						}
						break;
					}
					//　回復量オーバーは調整
					if(revival > player.HPMax){
						// HPMax/2 or HPMax can never exceed HPMax, so this cap only bounds the
						// amount added.
						revival = (int)player.HPMax;
					}
					// No revival: the winner is whichever player still has HP above 0, or 0 if
					// both are down. The break stops the player loop, so the second player is not
					// checked for revival.
					if(revival <= 0){
						mGameStatus = GAMESTATE_RESULT;
						mWinPlayerID = 0;
						if(mPlayerList[0].HP > 0){
							mWinPlayerID = mPlayerList[0].ID;
						}
						if(mPlayerList[1].HP > 0){
							mWinPlayerID = mPlayerList[1].ID;
						}
						break;
					}else{
						// Revived HP replaces the non-positive value. Two 1200 ms statuses let
						// clients show the heal amount (0x03) and which revival happened (0x85 for
						// type 2, 0x84 otherwise).
						player.HP = revival;
						//　復活ステータス追加
						PlayerStatus player_status = new PlayerStatus();
						player_status.Status = 0x03; /* HP回復（共有） */
						player_status.StatusStartMS = mGameMS;
						player_status.StatusProcessMS = 0;
						player_status.ValidProcessMS = 1200;
						player_status.StatusParams = new int[1];
						player_status.StatusParams[0] = revival; /* HP回復量（共有） */
						player.StatusList.add(player_status);
						PlayerStatus player_status1 = new PlayerStatus();
						if(revival_type == 2 /*神毒度(英雄)*/){
							player_status1.Status = 0x85; /* 復活(大)（共有） */
						}else{
							player_status1.Status = 0x84; /* 復活(小)（共有） */
						}
						player_status1.StatusStartMS = mGameMS;
						player_status1.StatusProcessMS = 0;
						player_status1.ValidProcessMS = 1200;
						player.StatusList.add(player_status1);
					}
				}
			}
		}
		
		// メッセージリスト処理
		mSyncMessageData = null;
		// Talk entries older than 2000 ms are pruned. The rest become "md:" followed by
		// ID/Talk/FromID/ToID/TalkMS entries joined by commas. The field stays null when none
		// remain, and sync() then leaves out the line.
		for(i=0;i<_talk_log.size();i++){
			if(_talk_log.get(i).TalkMS < mGameMS - (1000 * 2)){
				_talk_log.remove(i);
			}
		}
		// Example line: one entry gives "md:" followed by its five slash-separated fields; a
		// second entry is added after a comma.
		if(_talk_log.size() > 0){
			mSyncMessageData = "md:";
			for(i=0;i<_talk_log.size();i++){
				if(i > 0){
					mSyncMessageData += ",";
				}
				TalkLogItem item = _talk_log.get(i);
				mSyncMessageData += item.ID + "/" + item.Talk + "/" + item.FromID + "/" + item.ToID + "/" + item.TalkMS;
			}
		}
		
		//　ゲーム終了チェック
		if(mGameStatus == GAMESTATE_NORMAL && mGameMS >= mGame.getGameTimeMS()){
			// At time-out the winner is the player with the higher HP/HPMax ratio, not the higher
			// raw HP. Example: 60/200 = 0.3 beats 90/400 = 0.225. Equal ratios leave 0.
			mGameStatus = GAMESTATE_RESULT;
			mWinPlayerID = 0;
			// Ratios are computed only when both HPMax values are positive, so a player with HPMax
			// 0 means no winner at time-out.
			if(mPlayerList[0].HPMax > 0 && mPlayerList[1].HPMax > 0){
				if(mPlayerList[0].HP / mPlayerList[0].HPMax > mPlayerList[1].HP / mPlayerList[1].HPMax){
					mWinPlayerID = mPlayerList[0].ID;
				}
				if(mPlayerList[0].HP / mPlayerList[0].HPMax < mPlayerList[1].HP / mPlayerList[1].HPMax){
					mWinPlayerID = mPlayerList[1].ID;
				}
			}
		}
		
		// Sync strings are rebuilt every tick while the activity is not exiting, so the getters
		// return data from this tick.
		if(MainActivity.instance.Exit == false){
			this.updateSyncData();
		}
	}
	
	/**
	 * Parses one client line of the form "id:no:verb/p1:p2:...". Example: "3:12:move/4:5:90" asks
	 * player 3, as command 12, to move to (4,5) facing 90. It is accepted only in NORMAL. A valid
	 * line becomes one Command appended to the sender's queue, which processCommand runs on the
	 * next tick.
	 */
	public synchronized void sendCommand(String command_line){
		if(mGameStatus != GAMESTATE_NORMAL){
			return;
		}
		if(command_line == null){
			return;
		}
		// Whitespace at the ends is trimmed, so a trailing newline from the transport does not
		// break the last parameter.
		command_line = command_line.trim();
		// The header comes before the first "/", and the parameters are in the second chunk. Text
		// after a second "/" is ignored.
		String[] command_chunks = command_line.split("/");
		if(command_chunks[0].length() < 1){ //コマンド内容なし
			return;
		}
		// The header needs at least three colon-separated fields: player ID, command number and
		// verb.
		String[] command_heads = command_chunks[0].split(":");
		if(command_heads.length < 3){ //コマンドヘッダ
			return;
		}
		if(command_heads[0].length() < 1){
			return;
		}
		if(command_heads[1].length() < 1){
			return;
		}
		if(command_heads[2].length() < 1){
			return;
		}
		Command command = null;
		String[] command_params = null;
		
		// 0 and -1 act as "not parsed" markers, because parse failures are swallowed. So an ID of
		// 0 or a negative command number is rejected as if it were missing.
		int id = 0, no = -1;
		try{
			id = Integer.parseInt(command_heads[0]);
		}catch(Exception e){}
		try{
			no = Integer.parseInt(command_heads[1]);
		}catch(Exception e){}
		if(id == 0 || no < 0){ //コマンドID, コマンドNoなし
			return;
		}
		//　既に受け取ったコマンドか判断（応答なし）
		boolean recieved = false;
		ServerPlayerData commander = null;
		int i, j;
		// A command number already queued for this player is dropped. Resends of the same command
		// are ignored, because processed commands stay in the list with Processed set.
		for(i=0;i<mPlayerList.length;i++){
			if(mPlayerList[i].ID == id){
				commander = mPlayerList[i];
				for(j=0;j<mPlayerList[i].CommandArray.size();j++){
					if(mPlayerList[i].CommandArray.get(j).No == no){
						recieved = true;
					}
				}
				break;
			}
		}
		if(commander == null || recieved == true){
			return;
		}
		//　方向変更
		if("turn".equals(command_heads[2])){
			// Turn accepts only 0, 90, 180 or 270. Any other value leaves command null and nothing
			// is queued.
			if(command_params == null && command_chunks.length > 1){
				if(command_chunks[1].length() > 0){
					command_params = command_chunks[1].split(":");
				}
			}
			if(command_params != null && command_params.length >= 1){
				int direction = -1;
				try{
					direction = Integer.parseInt(command_params[0]);
				}catch(Exception e){}
				if(direction == 0
				|| direction == 90
				|| direction == 180
				|| direction == 270){
					command = new Command();
					command.CommanderID = id;
					command.No = no;
					command.Command = 7; // Turn
					command.ParameterArray = new int[1];
					command.ParameterArray[0] = direction;
					command.Recieved = true;
					command.Processed = false;
					command.CommandLine = "" + command_line;
				}
			}
		}
		// 移動
		if("move".equals(command_heads[2])){
			// Needs x, y and direction, all non-negative. Adjacency, occupancy and whether the
			// player can act are checked later in processCommand.
			if(command_params == null && command_chunks.length > 1){
				if(command_chunks[1].length() > 0){
					command_params = command_chunks[1].split(":");
				}
			}
			if(command_params != null && command_params.length >= 3 &&
			   command_params.length >= 3){
				int x = -1;
				try{
					x = Integer.parseInt(command_params[0]);
				}catch(Exception e){}
				int y = -1;
				try{
					y = Integer.parseInt(command_params[1]);
				}catch(Exception e){}
				int direction = -1;
				try{
					direction = Integer.parseInt(command_params[2].trim());
				}catch(Exception e){}
				// -1 from a failed parse fails this test, so unparsable coordinates never build a
				// command.
				if(x >= 0 && y >= 0 && direction >= 0){
					// コマンド保存
					command = new Command();
					command.CommanderID = id;
					command.No = no;
					command.Command = 1; // Move
					command.ParameterArray = new int[3];
					command.ParameterArray[0] = x;
					command.ParameterArray[1] = y;
					command.ParameterArray[2] = direction;
					command.Recieved = true;
					command.Processed = false;
					command.CommandLine = "" + command_line;
				}
			}
		}
		//　攻撃
		if("attack".equals(command_heads[2])){
			// Attack uses the same x:y:direction shape as move. The cell must hold the opponent
			// when the command is processed, not when it is received.
			command_params = command_chunks[1].split(":");
			if(command_params.length >= 3){
				int x = -1;
				try{
					x = Integer.parseInt(command_params[0]);
				}catch(Exception e){}
				int y = -1;
				try{
					y = Integer.parseInt(command_params[1]);
				}catch(Exception e){}
				int direction = -1;
				try{
					direction = Integer.parseInt(command_params[2].trim());
				}catch(Exception e){}
				if(x >= 0 && y >= 0 && direction >= 0){
					// コマンド保存
					command = new Command();
					command.CommanderID = id;
					command.No = no;
					command.Command = 2; // Attack
					command.ParameterArray = new int[3];
					command.ParameterArray[0] = x;
					command.ParameterArray[1] = y;
					command.ParameterArray[2] = direction;
					command.Recieved = true;
					command.Processed = false;
					command.CommandLine = "" + command_line;
				}
			}
		}
		//　スキル
		if("skill".equals(command_heads[2])){
			// The skill path is fixed from the commander's position and facing when the command is
			// received. It starts 1 cell ahead and ends 4 cells ahead. Facing 90 decreases y and
			// 270 increases it. Example: at (2,3) facing 0 the path is (3,3) to (6,3).
			int x1 = commander.X;
			int y1 = commander.Y;
			int x2 = x1, y2 = y1;
			if(commander.Direction == 0){
				x1++;
				x2 += 4;
			}
			if(commander.Direction == 90){
				y1--;
				y2 -= 4;
			}
			if(commander.Direction == 180){
				x1--;
				x2 -= 4;
				y2 = y1;
			}
			if(commander.Direction == 270){
				y1++;
				y2 += 4;
			}
			//　範囲チェック
			if(x1 >= 0 && x1 < mGame.getFieldCellCols() && y1 >= 0 && y1 < mGame.getFieldCellRows()){
				// The command is rejected only if the first cell is off the field. The far end is
				// clamped instead. Example: with 5 columns, an end x of 6 becomes 4.
				if(x2 < 0){
					x2 = 0;
				}
				if(x2 >= mGame.getFieldCellCols()){
					x2 = mGame.getFieldCellCols() - 1;
				}
				if(y2 < 0){
					y2 = 0;
				}
				if(y2 >= mGame.getFieldCellRows()){
					y2 = mGame.getFieldCellRows() - 1;
				}
				// コマンド保存
				command = new Command();
				command.CommanderID = id;
				command.No = no;
				command.Command = 4; // Skill
				command.ParameterArray = new int[5];
				command.ParameterArray[0] = x1;
				command.ParameterArray[1] = y1;
				command.ParameterArray[2] = x2;
				command.ParameterArray[3] = y2;
				command.ParameterArray[4] = commander.Direction;
				command.Recieved = true;
				command.Processed = false;
				command.CommandLine = "" + command_line;
			}
		}
		
		//　ファイア
		if("fire".equals(command_heads[2])){
			// Fire needs four non-negative coordinates, from and to. processCommand later requires
			// full AP, so a fire command sent early is used up without effect.
			command_params = command_chunks[1].split(":");
			if(command_params.length >= 4){
				int fromX = -1;
				try{
					fromX = Integer.parseInt(command_params[0]);
				}catch(Exception e){}
				int fromY = -1;
				try{
					fromY = Integer.parseInt(command_params[1]);
				}catch(Exception e){}
				int toX = -1;
				try{
					toX = Integer.parseInt(command_params[2]);
				}catch(Exception e){}
				int toY = -1;
				try{
					toY = Integer.parseInt(command_params[3]);
				}catch(Exception e){}
				if(fromX >= 0 && fromY >= 0 && toX >= 0 && toY >= 0){
					// コマンド保存
					command = new Command();
					command.CommanderID = id;
					command.No = no;
					command.Command = 5; // Fire
					command.ParameterArray = new int[4];
					command.ParameterArray[0] = fromX;
					command.ParameterArray[1] = fromY;
					command.ParameterArray[2] = toX;
					command.ParameterArray[3] = toY;
					command.Recieved = true;
					command.Processed = false;
					command.CommandLine = "" + command_line;
				}
			}
		}
		
		// アイテム
		if("item".equals(command_heads[2])){
			// Items 1–5 and 7–20 are accepted; 6 and anything else are dropped. A second parameter
			// is required, usually the target player ID.
			command_params = command_chunks[1].split(":");
			int item = -1;
			if(command_params.length >= 1){
				try{
					item = Integer.parseInt(command_params[0]);
				}catch(Exception e){}
			}
			// For item 7 the second parameter is the player whose stats are swapped with the
			// commander's.
			if(item >= 0){
				switch(item){
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					int param = 0;
					if(command_params.length >= 2){
						param = Integer.parseInt(command_params[1]);
						command = new Command();
						command.CommanderID = id;
						command.No = no;
						command.Command = 3; // Item
						command.ParameterArray = new int[2];
						command.ParameterArray[0] = item;
						command.ParameterArray[1] = param;
						command.Recieved = true;
						command.Processed = false;
						command.CommandLine = "" + command_line;
					}
					break;
				}
			}
		}
		
		// メッセージ
		if("talk".equals(command_heads[2])){
			// The first parameter is the recipient ID and must be non-zero. The second is the talk
			// code, which must be positive.
			command_params = command_chunks[1].split(":");
			int to_id = 0;
			if(command_params.length >= 2){
				try{
					to_id = Integer.parseInt(command_params[0]);
				}catch(Exception e){}
			}
			if(to_id != 0){
				int talk = -1;
				try{
					talk = Integer.parseInt(command_params[1]);
				}catch(Exception e){}
				// The talk code packs category × 100 + number; for example 205 is category 2,
				// number 5, split later in processCommand.
				if(talk > 0){
					command = new Command();
					command.CommanderID = id;
					command.No = no;
					command.Command = 6; // Talk
					command.ParameterArray = new int[2];
					command.ParameterArray[0] = to_id; // to_id
					command.ParameterArray[1] = talk;  // category, number
					command.Recieved = true;
					command.Processed = false;
					command.CommandLine = "" + command_line;
				}
			}
		}
		
		// コマンド登録
		if(command == null){
			return;
		}
		// Commands queue in arrival order and run in that order. They are never removed, so both
		// the resend check and getLastRecivedCommand see the full history.
		commander.CommandArray.add(command);
	}

	/**
	 * Runs each command in the player's queue that has not yet run, exactly once, and marks it
	 * Processed even when its checks fail, so rejected commands are not retried. Along the way it
	 * tracks the highest processed command number and stores it in LastProcessedCommandNo. The
	 * "pd:" line sends that number to clients so they know which commands the server has handled.
	 */
	private synchronized void processCommand(ServerPlayerData player)
	{
		// Stays -1 when nothing has been processed, and the -1 is stored as it is.
		int processed_no = -1;
		
		for(int i=0;i<player.CommandArray.size();i++){
			Command command = (Command)player.CommandArray.get(i);
			// Handled commands are skipped, but their numbers still count toward the highest
			// processed number.
			if(command.Processed){
				//　最後の処理済みコマンド番号
				if(command.No > processed_no){
					processed_no = command.No;
				}
				continue;
			}
			int x,y;
			switch(command.Command){
			// Move is refused when canAction() is false or when any player, the mover included,
			// stands on the target cell.
			case 1: // Move
				if(command.ParameterArray == null || command.ParameterArray.length < 3){
					break;
				}
				x = command.ParameterArray[0];
				y = command.ParameterArray[1];
				int direction = command.ParameterArray[2];
				//　移動可能かチェック
				boolean error = false;
				// canAction() decides whether the player may act now; its rule is in
				// ServerPlayerData.
				if(!player.canAction()){
					error = true;
				}
				//　人が居たら移動不能
				int j;
				// Since the mover's own cell counts as occupied, moving onto the current cell is
				// refused.
				for(j=0;j<mPlayerList.length;j++){
					if(x == mPlayerList[j].X &&
					   y == mPlayerList[j].Y){
						error = true;
					}
				}
				if(error == false){
					int dx = x - player.X;
					int dy = y - player.Y;
					int ap = 0;
					boolean trapped = false;
					// This sets the player's new AP, not a cost. A one-cell step leaves AP at 500,
					// and any other distance leaves 0. Being trapped by a swamp forces 0.
					if(Math.abs(dx) + Math.abs(dy) == 1){
						ap = 500;
					}
					// FieldObject
					for(j=0;j<mFieldObjectList.length;j++){
						// Landing effects, keyed on the object's type. Each fires only from status
						// 0, so an object already set off does nothing until its timer in
						// gameProcess resets it.
						if(x == mFieldObjectList[j].X &&
						   y == mFieldObjectList[j].Y){
							switch(mFieldObjectList[j].Type){
							// Arms the trap; gameProcess applies damage 500 ms later to whoever is
							// then on this cell.
							case 2: // Trap
								if(mFieldObjectList[j].Status == 0){
									mFieldObjectList[j].Status = 1;
									mFieldObjectList[j].StatusChangeMS = mGameMS;
								}
								break;
							// Swamp: adds status 5 for 4000 ms, which gameProcess reads as
							// trapped, stopping AP and SP recovery. It also logs event 4 and
							// forces this move's AP to 0.
							case 3: // Swamp
								if(mFieldObjectList[j].Status == 0){
									trapped = true;
									mFieldObjectList[j].Status = 1;
									mFieldObjectList[j].StatusChangeMS = mGameMS;
								
									//ステータス追加
									PlayerStatus status_item = new PlayerStatus();
									status_item.Status = 5;
									status_item.StatusStartMS = mGameMS;
									status_item.StatusProcessMS = 0;
									status_item.Valid = true;
									status_item.ValidProcessMS = 4000;
									player.StatusList.add(status_item);

									EventLogItem message = new EventLogItem();
									message.Event = 4;
									message.PlayerID = player.ID;
									mEventLogList.add(message);
								}
								break;
							// Arms the wormhole; gameProcess teleports whoever is on the cell 1000
							// ms later.
							case  4: //　Wormhole
								if(mFieldObjectList[j].Status == 0){
									mFieldObjectList[j].Status = 1;
									mFieldObjectList[j].StatusChangeMS = mGameMS;
								}
								break;
							// Money: adds one to ItemArray[0], the counter POTION_S spends and
							// "pd:" reports. Status 1 marks it collected, and event 2 is logged
							// with parameter 1.
							case  5: //　Money(Item)
								if(mFieldObjectList[j].Status == 0){
									player.ItemArray[0]++;
									mFieldObjectList[j].Status = 1;

									EventLogItem message = new EventLogItem();
									message.Event = 2;
									message.ParamArray = new int[1];
									message.ParamArray[0] = 1;
									message.PlayerID = player.ID;
									mEventLogList.add(message);
								}
								break;
							}
						}
					}
					player.X = x;
					player.Y = y;
					player.Direction = direction;
					// Any move cancels earlier status 6 entries. A new one is added below only if
					// the new cell is next to an enemy.
					for(j=0;j<player.StatusList.size();j++){
						PlayerStatus ps = player.StatusList.get(j);
						if(ps == null){
							continue;
						}
						if(ps.Status == 6 && ps.Valid == true){
							ps.Valid = false;
						}
					}
					// Unless trapped, each enemy next to the new cell gives status 6 for 4000 ms,
					// holding that enemy's position. An attack can use it once to act even when
					// canAction() is false.
					if(trapped){
						ap = 0;
					}else{
						//　周りの敵を確認
						for(j=0;j<mPlayerList.length;j++){
							if(mPlayerList[j] == player){
								continue;
							}
							ServerPlayerData enemy = (ServerPlayerData)mPlayerList[j];
							// "Next to" means Manhattan distance exactly 1, so diagonal cells do
							// not count.
							if(Math.abs(enemy.X - player.X) + Math.abs(enemy.Y - player.Y) == 1){
								//ステータス追加
								PlayerStatus status_item = new PlayerStatus();
								status_item.Status = 6;
								status_item.StatusStartMS = mGameMS;
								status_item.StatusProcessMS = 0;
								status_item.Valid = true;
								status_item.ValidProcessMS = 4000;
								status_item.StatusParams = new int[2];
								status_item.StatusParams[0] = enemy.X;
								status_item.StatusParams[1] = enemy.Y;
								player.StatusList.add(status_item);
								
							}
						}
					}
					// Move sets AP rather than subtracting from it, and stamps PrevActionMS.
					player.AP = ap;
					player.PrevActionMS = mGameMS;
				}
				break;
			// Attack: the target cell must hold another player. The attacker is refused when
			// canAction() is false, unless a valid status 6 is found; that status is then used up.
			case 2: // Attack
				if(command.ParameterArray == null || command.ParameterArray.length < 3){
					break;
				}
				x = command.ParameterArray[0];
				y = command.ParameterArray[1];
				int direction2 = command.ParameterArray[2];
				//　移動可能かチェック
				error = false;
				// The status 6 is invalidated as soon as it is found, even if the attack is then
				// refused for another reason.
				if(!player.canAction()){
					boolean move_action = false;
					for(PlayerStatus s : player.StatusList){
						if(s == null){
							continue;
						}
						if(s.Valid && s.Status == 6){
							//　移動可能ステータスにより許可
							move_action = true;
							//　ステータス解除
							s.Valid = false;
							break;
						}
					}
					if(!move_action){
						error = true;
					}
				}
				//　自分の位置へは移動不可能
				for(j=0;j<mPlayerList.length;j++){
					// Only the commander's own entry is compared here, so attacking one's own cell
					// is always refused.
					if(mPlayerList[j].ID != command.CommanderID){
						continue;
					}
					if(x == mPlayerList[j].X &&
					   y == mPlayerList[j].Y){
						error = true;
					}
				}
				ServerPlayerData attacker = null;
				ServerPlayerData deffencer = null;
				// The attacker is found by CommanderID, which for queued commands is the
				// processing player. The defender is whichever other player is on (x,y).
				for(j=0;j<mPlayerList.length;j++){
					if(mPlayerList[j].ID == command.CommanderID){
						attacker = mPlayerList[j];
					}
					if(mPlayerList[j].ID != command.CommanderID){
						if(x == mPlayerList[j].X &&
						   y == mPlayerList[j].Y){
							deffencer = mPlayerList[j];
						}
					}
				}
				if(attacker == null || deffencer == null){
					error = true;
				}
				if(error == false){
					//Player: Damage Process
					double damage = (int)(((attacker.Attack * 2) - deffencer.Deffence) * (0.8 + _rnd.nextDouble() * 0.4));
					// (2 × Attack − Deffence) × a random factor from 0.8 up to 1.2, truncated,
					// then clamped to between HPMax/5 and HPMax/2. Example: Attack 50 and Deffence
					// 30 give 70 at factor 1.0, within [40, 100] for HPMax 200.
					if(damage < deffencer.HPMax / 5){
						damage = (int)(deffencer.HPMax / 5);
					}
					if(damage > deffencer.HPMax / 2){
						damage = (int)(deffencer.HPMax / 2);
					}
					//　キャトレイアの計算(猫士(剣士)のスキル発動)
					//ステータス確認
					if(attacker.StatusList != null){
						// The attacker is the processing player, so the counters read from player
						// belong to the attacker. A remaining 0xD4 charge (index 1) takes priority
						// over a 0xD3 charge (index 0).
						int cat_type = 0;
						//　猫巫女ステータス
						if(player.SC_CAT_SETED_NUM[1] > 0){
							cat_type = 2;
						}
						//　猫士ステータス
						if(cat_type == 0 &&
						   player.SC_CAT_SETED_NUM[0] > 0){
							cat_type = 1;
						}
						for(j=0;j<attacker.StatusList.size();j++){
							PlayerStatus ps = (PlayerStatus)attacker.StatusList.get(j);
							if(ps == null){
								continue;
							}
							// 0xD3 boost: damage × (1 + missing-HP ratio / 2). Example: at 50/200
							// HP the ratio is 0.75, giving ×1.375, so 70 becomes 96. Each use
							// spends one charge, and the status is invalidated when none remain.
							// The defender gets status 0x93.
							if(cat_type == 1 &&
							   ps.Status == 0xD3 &&
							   ps.Valid == true){
								double hpRRate = (attacker.HPMax - (double)attacker.HP) / attacker.HPMax;
								damage = (int)((1 + (hpRRate / 2)) * damage);
								player.SC_CAT_SETED_NUM[0]--;
								if(player.SC_CAT_SETED_NUM[0] < 1){
									ps.Valid = false;
								}
								//毒ステータス追加
								PlayerStatus status_item = new PlayerStatus();
								status_item.Status = 0x93;
								status_item.StatusStartMS = mGameMS;
								status_item.StatusProcessMS = 0;
								status_item.ValidProcessMS = 1200;
								deffencer.StatusList.add(status_item);
								break;
							}
							if(ps == null ||
							   cat_type != 2 ||
							   ps.Status != 0xD4 ||
							   ps.Valid != true){
								continue;
							}
							//猫巫女(まほう使い)ステータス
							double hpRRate = (attacker.HPMax - (double)attacker.HP) / attacker.HPMax;
							// 0xD4 boost: damage × (1 + missing-HP ratio), so at 50/200 HP, 70
							// becomes 122. It applies after the clamp, so it can exceed HPMax/2.
							// NPC_MATAMORPH grants 3 charges, each adding 0x94 to the defender.
							damage = (int)((1 + hpRRate) * damage);
							player.SC_CAT_SETED_NUM[1]--;
							if(player.SC_CAT_SETED_NUM[1] < 1){
								ps.Valid = false;
							}
							PlayerStatus status_item = new PlayerStatus();
							status_item.Status = 0x94;
							status_item.StatusStartMS = mGameMS;
							status_item.StatusProcessMS = 0;
							status_item.ValidProcessMS = 1200;
							deffencer.StatusList.add(status_item);
							break;
						}
					}
					// The final cap: damage never exceeds the defender's remaining HP, so HP ends
					// at 0 at the lowest.
					if(deffencer.HP < damage){
						damage = deffencer.HP;
					}
					//　HPへダメージ
					deffencer.HP -= damage;
					//　方向を変える
					if(x == attacker.X - 1){ //　左向き
						// Faces the attacked cell based on its offset. The direction sent with the
						// command is applied last and replaces this.
						attacker.Direction = 180;
					}
					if(x == attacker.X + 1){ //　右向き
						attacker.Direction = 0;
					}
					if(y == attacker.Y - 1){ //　上向き
						attacker.Direction = 90;
					}
					if(y == attacker.Y + 1){ //　下向き
						attacker.Direction = 270;
					}
					//攻撃後行動力消費
					attacker.AP = 0;
					// 攻撃行動時間セット
					attacker.PrevActionMS = mGameMS;
					// 攻撃エフェクトセット
					attacker.AttackMS = mGameMS;
					// Markers that clients show for 1200 ms; gameProcess resets them to -1.
					deffencer.AttackedMS = mGameMS;
					
					//ステータス追加
					PlayerStatus attack_status = new PlayerStatus();
					// The defender gets two 1200 ms statuses: 0x01 holds the damage as a positive
					// amount, and 0x02 holds it negated, the same form used by bullet, skill and
					// poison hits.
					attack_status.Status = 0x01;
					attack_status.StatusStartMS = mGameMS;
					attack_status.StatusProcessMS = 0;
					attack_status.ValidProcessMS = 1200;
					attack_status.StatusParams = new int[1];
					attack_status.StatusParams[0] = (int)damage;
					deffencer.StatusList.add(attack_status);
					PlayerStatus status_item = new PlayerStatus();
					status_item.Status = 0x02;
					status_item.StatusStartMS = mGameMS;
					status_item.StatusProcessMS = 0;
					status_item.ValidProcessMS = 1200;
					status_item.StatusParams = new int[1];
					status_item.StatusParams[0] = 0 - (int)damage;
					deffencer.StatusList.add(status_item);

					//　方向を再指定
					attacker.Direction = direction2;
				}
				break;
				
			// ParameterArray[0] is the item number. For most items ParameterArray[1] is the target
			// ID, and nothing happens if no player has that ID. Every item that takes effect also
			// adds a status 0x40 plus the item number, for example 0x4C for item 12, on the user
			// or the target.
			case 3: // Item
				if(command.ParameterArray == null || command.ParameterArray.length < 2){
					break;
				}
				switch(command.ParameterArray[0]){
				// POTION_S always targets the user and is the only item that spends ItemArray[0]
				// and resets AP. The heal is 35% to 50% of HPMax, capped at missing HP. Example:
				// HPMax 200 at HP 150 with a roll of 0.4 gives 80, capped to 50.
				case 1: // POTION_S
					if(player.HP < player.HPMax){
						// At full HP nothing is consumed, but AP is still set to 0.
						double heal = (int)(player.HPMax * (0.35 + Math.random() * 0.15));
						if((player.HP + heal) > player.HPMax){
							heal = player.HPMax - player.HP;
						}
						PlayerStatus status_item = new PlayerStatus();
						status_item.Status = 0x41;
						status_item.StatusStartMS = mGameMS;
						status_item.StatusProcessMS = 0;
						status_item.StatusParams = new int[1];
						status_item.StatusParams[0] = (int)heal;
						player.StatusList.add(status_item);
						//　アイテムを一つ減らす
						player.ItemArray[0]--;
						// Event 1 with the item number as its only parameter; every item case logs
						// events this way.
						EventLogItem ei = new EventLogItem();
						ei.PlayerID = command.CommanderID;
						ei.Event = 1;
						ei.ParamArray = new int[1];
						ei.ParamArray[0] = 1;
						mEventLogList.add(ei);
							
						PlayerStatus healed_status = new PlayerStatus();
						healed_status.Status = 3;
						healed_status.StatusStartMS = mGameMS;
						healed_status.StatusProcessMS = 0;
						healed_status.ValidProcessMS = 1200;
						healed_status.StatusParams = new int[1];
						healed_status.StatusParams[0] = (int)heal;
						player.StatusList.add(healed_status);
						player.HP += heal;
					}
					// AP is zeroed and PrevActionMS stamped even when no heal happened.
					player.AP = 0;
					player.PrevActionMS = mGameMS;
					
					break;
				// DRINK_S: gives the target 0x82, gives the user 0x42, and, when the computed
				// amount is at least 1, an immediate heal shown as status 3 with the amount.
				case 2: // DRINK_S
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x82;
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);
							
							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x42;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player.StatusList.add(player_status1);

							int heal = (int)(1 + player.HPMax / 4);
							if((player.HP + heal) > player.HPMax){
								heal = (int)(player.HPMax - player.HP);
							}
							if(heal >= 1){
								PlayerStatus player_status2 = new PlayerStatus();
								player_status2.Status = 3;
								player_status2.StatusStartMS = mGameMS;
								player_status2.StatusProcessMS = 0;
								player_status2.ValidProcessMS = 1200;
								player_status2.StatusParams = new int[1];
								player_status2.StatusParams[0] = heal;
								target.StatusList.add(player_status2);
								target.HP +=heal;
							}
							//EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 2;
							mEventLogList.add(ei);
						}
					}
					break;
				// DRINK_M: gives the target 0xC3. gameProcess reads 0xC3 as regeneration of 2 +
				// HPMax/30 per second, on top of the display statuses.
				case 3: // DRINK_M
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x83;
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x43;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player.StatusList.add(player_status1);
							
							PlayerStatus player_status2 = new PlayerStatus();
							// Unlike the display statuses, no ValidProcessMS is set here; the
							// regeneration lasts until something clears Valid.
							player_status2.Status = 0xC3; /* HP回復（小） */
							player_status2.StatusStartMS = mGameMS;
							player_status2.StatusProcessMS = 0;
							target.StatusList.add(player_status2);
							
							//EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 3;
							mEventLogList.add(ei);
						}
					}
					break;
				// DRINK_L: gives the target 0xC4. If the target dies while it is valid,
				// gameProcess rolls 50% to revive at HPMax/2.
				case 4: // DRINK_L
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							// Marked Valid explicitly, because the death check in gameProcess
							// reads only valid 0xC4 entries.
							player_status.Status = 0xC4; /*忍びの泉（英雄）*/
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.Valid = true;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);
							
							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x44;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.Valid = true;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);

							//EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 4;
							mEventLogList.add(ei);
						}
					}
					break;
				// Item 5: gives the target 0xC5, which gameProcess uses at death for a guaranteed
				// full-HP revival, taking priority over 0xC4.
				case 5: // 復活(大)付与
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0xC5; /*神毒度(英雄)*/
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.Valid = true;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);
							
							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x45;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.Valid = true;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);

							//EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 5;
							mEventLogList.add(ei);
						}
					}
					break;
				// BOMB_FIRE damage: (Attack − target Dex / 7) × a random factor from 1.52 up to
				// 1.74, divided by armor 1.7–1.8 + √(Deffence/2). Example: Attack 60, Dex 14 and
				// Deffence 32 give 58 × 1.6 / 5.75 ≈ 16.
				case 8: // BOMB_FIRE
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							// Target Dex lowers the attack and target Deffence raises the divisor,
							// through a square root, so high defence has less and less effect.
							double attack = (player.Attack - target.Dex / 7);
							attack = attack * (1.52 + Math.random() * 0.22);
							double armor = 1.7 + (Math.random() * 0.1);
							armor = armor + Math.sqrt(target.Deffence / 2);
							int damage = (int)(attack / armor);
							if(damage < target.HPMax / 4){
								damage = (int)(target.HPMax / 4);
							}
							if(damage > target.HPMax / 2){
								damage = (int)(target.HPMax / 2);
							}
							// Clamped to between HPMax/4 and HPMax/2 first, then scaled by 0.8.
							// Continuing the example with HPMax 200: 16 is raised to 50, then
							// becomes 40.
							damage = (int)(damage * 0.8);
							// The same two boosts as a melee attack, but chosen from the user's
							// valid statuses instead of the charge counters. Here 0xD3 is
							// invalidated outright, and 0xD4 is not spent.
							if(player.StatusList != null){
								int cat_type = 0;
								for(j=0;j<player.StatusList.size();j++){
									PlayerStatus ps = (PlayerStatus)player.StatusList.get(j);
									if(ps == null){
										continue;
									}
									if(cat_type == 0 &&
									   ps.Status == 0xD3 &&
									   ps.Valid == true){
										//猫士(剣士)ステータス確認
										cat_type = 1;
									}
									if(ps != null &&
									   ps.Status == 0xD4 &&
									   ps.Valid == true){
										//猫巫女(まほう使い)
										cat_type = 2;
										break;
									}
								}
								for(j=0;j<player.StatusList.size();j++){
									PlayerStatus ps = (PlayerStatus)player.StatusList.get(j);
									if(ps == null){
										continue;
									}
									if(cat_type == 1 &&
									   ps.Status == 0xD3 &&
									   ps.Valid == true){
										//猫士ステータス
										double hpRRate = (player.HPMax - (double)player.HP) / player.HPMax;
										damage = (int)(damage * (1 + (hpRRate / 2)));
										ps.Valid = false;
										//毒ステータス追加
										PlayerStatus status_item = new PlayerStatus();
										status_item.Status = 0x93;
										status_item.StatusStartMS = mGameMS;
										status_item.StatusProcessMS = 0;
										status_item.ValidProcessMS = 1200;
										target.StatusList.add(status_item);
										break;
									}
									if(ps == null ||
									   cat_type != 2 ||
									   ps.Status != 0xD4 ||
									   ps.Valid != true){
										continue;
									}
									//猫巫女(まほう使い)ステータス
									double hpRRate = (player.HPMax - (double)player.HP) / player.HPMax;
									damage = (int)(damage * (1 + hpRRate));
									//毒ステータス追加
									PlayerStatus status_item = new PlayerStatus();
									status_item.Status = 0x94;
									status_item.StatusStartMS = mGameMS;
									status_item.StatusProcessMS = 0;
									status_item.ValidProcessMS = 1200;
									target.StatusList.add(status_item);
									break;
								}
							}
							//　アイテムダメージ
							if(target.HP < damage){
								// Damage larger than HP sets HP to exactly 0 instead of going
								// negative.
								target.HP = 0;
							}else{
								target.HP -= damage;
							}
							//　エフェクト追加
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x88; /* 炎(火薬)（共有） */
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x48;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);

							//　ダメージステータス追加
							PlayerStatus damage_item = new PlayerStatus();
							damage_item.Status = 0x02;
							damage_item.StatusStartMS = mGameMS;
							damage_item.StatusProcessMS = 0;
							damage_item.ValidProcessMS = 1200;
							damage_item.StatusParams = new int[1];
							damage_item.StatusParams[0] = 0 - damage; /* 共有ダメージ量*/
							target.StatusList.add(damage_item);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 8;
							mEventLogList.add(ei);
						}
					}
					break;
				// BOMB_THUNDER uses the fire formula with a factor from 1.62 up to 1.84, but
				// clamps much higher before scaling.
				case 9: // BOMB_THUNDER
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							double attack = (player.Attack - target.Dex / 7);
							attack = attack * (1.62 + Math.random() * 0.22);
							double armor = 1.7 + (Math.random() * 0.1);
							armor = armor + Math.sqrt(target.Deffence / 2);
							int damage = (int)(attack / armor);
							// Clamped to between 0.53 and 0.72 of HPMax, then ×1.25, giving 66% to
							// 90% of HPMax. Example: HPMax 200 gives at least 106 × 1.25 = 132 and
							// at most 144 × 1.25 = 180.
							if(damage < target.HPMax * 0.53){
								damage = (int)(target.HPMax * 0.53);
							}
							if(damage > target.HPMax * 0.72){
								damage = (int)(target.HPMax * 0.72);
							}
							// Unlike the fire bomb, the user's statuses play no part, so no extra
							// boosts apply.
							damage = (int)(damage * 1.25);
							//　アイテムダメージ
							if(target.HP < damage){
								target.HP = 0;
							}else{
								target.HP -= damage;
							}
							//　エフェクト追加
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x89; /*雷（稲妻）（共有）*/
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x49;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);

							//　ダメージステータス追加
							PlayerStatus damage_item = new PlayerStatus();
							damage_item.Status = 0x02;
							damage_item.StatusStartMS = mGameMS;
							damage_item.StatusProcessMS = 0;
							damage_item.ValidProcessMS = 1200;
							damage_item.StatusParams = new int[1];
							damage_item.StatusParams[0] = 0 - damage; /* 共有ダメージ量*/
							target.StatusList.add(damage_item);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 9;
							mEventLogList.add(ei);
						}
					}
					break;
				// BOMB_HOLY: adds a flat 300 AP to the target, capped at 1000, with no damage.
				case 10: // BOMB_HOLY
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x8A;
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							player_status.Valid = true;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);
							
							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x4A;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player_status1.Valid = true;
							target.StatusList.add(player_status1);

							// Example: a target at 850 AP ends at 1000, not 1150.
							target.AP += 300;
							if(target.AP > 1000){
								target.AP = 1000;
							}
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 10;
							mEventLogList.add(ei);
						}
					}
					break;
				// BOMB_ICE: no damage; the target gets 0xCB, which adds 250 AP per second in
				// gameProcess.
				case 11: // BOMB_ICE
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x8B; /*氷（スタン）（共有）*/
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.Valid = true;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x4B;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.Valid = true;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);

							//　AP回復ステータス追加
							PlayerStatus iced_status = new PlayerStatus();
							// 0xCB splits into category 0xC0 and parameter 11, the AP regeneration
							// branch in gameProcess.
							iced_status.Status = 0xCB; /* AP回復（小） */
							iced_status.StatusStartMS = mGameMS;
							iced_status.StatusProcessMS = 0;
							target.StatusList.add(iced_status);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 11;
							mEventLogList.add(ei);
						}
					}
					break;
				// Item 12: adds a flat 300 SP to the target, capped at 1000; the 0x4C status goes
				// on the user.
				case 12: // SP回復
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x8C;
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x4C;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player.StatusList.add(player_status1);

							target.SP += 300;
							if(target.SP > 1000){
								target.SP = 1000;
							}
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 12;
							mEventLogList.add(ei);
						}
					}
					break;
				// Item 13: gives the target 0xCD, which gameProcess turns into 75 extra SP per
				// second.
				case 13: // SP継続回復
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x8D;
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x4D;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player.StatusList.add(player_status1);

							PlayerStatus player_status2 = new PlayerStatus();
							// 0xCD splits into category 0xC0 and parameter 13; no ValidProcessMS
							// is set.
							player_status2.Status = 0xCD; /* SP回復（小） */
							player_status2.StatusStartMS = mGameMS;
							player_status2.StatusProcessMS = 0;
							target.StatusList.add(player_status2);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 13;
							mEventLogList.add(ei);
						}
					}
					break;
				// ELIXIR restores HP, AP and SP to full and resets Attack, Deffence and Dex to the
				// Normal_ values. It then invalidates negative statuses on the target: the swamp
				// trap 0x05, 0x8F–0x92, and the timed 0xCF–0xD2 effects from CANDLE, CROSSBOW,
				// SLOWLIZER and NPC_HEALER.
				case 14: // ELIXIR              (HP AP SP 100%)
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							double heal = 0;
							if(target.HP < target.HPMax){
								heal = target.HPMax - target.HP;
							}
							target.HP += heal;
							target.AP = 1000;
							target.SP = 1000;
							
							// Stats are reset before the status scan. The 0xC7 branch below resets
							// them again and also recomputes the recovery rates.
							target.Attack = target.Normal_Attack;
							target.Deffence = target.Normal_Deffence;
							target.Dex = target.Normal_Dex;
							
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x8E; /*エリクサー（英雄）*/
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							player_status.Valid = true;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							// Only valid entries are checked, so statuses that have already
							// expired are left alone.
							for(j=0;j<target.StatusList.size();j++){
								if(target.StatusList.get(j) == null){
									continue;
								}
								if(target.StatusList.get(j).Valid != true){
									continue;
								}
								switch(target.StatusList.get(j).Status){
								case 0x05:
								case 0x8F:
								case 0x90:
								case 0x91:
								case 0x92:
								case 0xCF:
								case 0xD0:
								case 0xD1:
								case 0xD2:
									//有効ステータス解除
									target.StatusList.get(j).Valid = false;
									break;
								// 0xC7 is the stat swap mark from NPC_WIZARD. Clearing it puts
								// this player back to base stats. onUpdateDex then recomputes both
								// players' rates from the new Dex values.
								case 0xC7: //　能力値交換
									//有効ステータス解除
									target.StatusList.get(j).Valid = false;
									
									//　ステータス再計算
									target.Attack = target.Normal_Attack;
									target.Deffence = target.Normal_Deffence;
									target.Dex = target.Normal_Dex;
									this.onUpdateDex();
									
									break;
								}
							}
							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x4E;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player_status1.Valid = true;
							target.StatusList.add(player_status1);

							player_status = new PlayerStatus();
							player_status.Status = 0x03;
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							player_status.StatusParams = new int[1];
							player_status.StatusParams[0] = (int)heal;
							player_status.Valid = true;
							target.StatusList.add(player_status);

							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 14;
							mEventLogList.add(ei);
						}
					}
					break;
				// CANDLE: adds 0xCF for 10 s, the small poison in gameProcess. Example: with HPMax
				// 300 that is 7 HP per second, landing in bursts more than 1800 ms apart.
				case 15: // CANDLE
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							// Starts the poison timer only when it is idle, so a second poisoning
							// does not reset a burst already counting.
							if(target.PrevPoisonDamagedMS == 0){
								target.PrevPoisonDamagedMS = mGameMS;
							}
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x8F; 
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x4F;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);

							PlayerStatus player_status2 = new PlayerStatus();
							player_status2.Status = 0xCF;
							player_status2.StatusStartMS = mGameMS;
							player_status2.StatusProcessMS = 0;
							player_status2.ValidProcessMS = 10 * 1000;
							target.StatusList.add(player_status2);

							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 15;
							mEventLogList.add(ei);
						}
					}					
					break;
				// CROSSBOW: adds 0xD0 for 20 s, the large poison. With HPMax 300 that is 13 HP per
				// second, using the same burst timing.
				case 16: // CROSSBOW
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							if(target.PrevPoisonDamagedMS == 0){
								target.PrevPoisonDamagedMS = mGameMS;
							}
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x90; 
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x50;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);
							
							PlayerStatus player_status2 = new PlayerStatus();
							player_status2.Status = 0xD0;
							player_status2.StatusStartMS = mGameMS;
							player_status2.StatusProcessMS = 0;
							player_status2.ValidProcessMS = 20 * 1000;
							target.StatusList.add(player_status2);

							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 16;
							mEventLogList.add(ei);
						}
					}
					break;
				// SLOWLIZER: adds 0xD1 for 10 s, alongside the display statuses 0x91 and 0x51.
				// ELIXIR clears 0xD1.
				case 17: // SLOWLIZER
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x91; 
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x51;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);
							
							PlayerStatus player_status2 = new PlayerStatus();
							player_status2.Status = 0xD1;
							player_status2.StatusStartMS = mGameMS;
							player_status2.StatusProcessMS = 0;
							player_status2.ValidProcessMS = 10 * 1000;
							target.StatusList.add(player_status2);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 17;
							mEventLogList.add(ei);
						}
					}
					break;
				// NPC_HEALER: adds 0xD2 for 200 s, one of the statuses ELIXIR clears.
				case 18: // NPC_HEALER
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x92; 
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.Valid = true;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x52;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							target.StatusList.add(player_status1);
							
							PlayerStatus player_status2 = new PlayerStatus();
							player_status2.Status = 0xD2;
							player_status2.StatusStartMS = mGameMS;
							player_status2.StatusProcessMS = 0;
							player_status2.ValidProcessMS = 200 * 1000;
							target.StatusList.add(player_status2);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 18;
							mEventLogList.add(ei);
						}
					}
					break;
				// NPC_BLOODER: adds 0xD3 and one charge for the 0xD3 melee boost.
				case 19: // NPC_BLOODER
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0xD3; 
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);
							// Each use adds exactly one charge, and each boosted melee hit spends
							// one.
							target.SC_CAT_SETED_NUM[0]++;
							
							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x53;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player.StatusList.add(player_status1);

							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 19;
							mEventLogList.add(ei);
						}
					}
					break;
				// NPC_MATAMORPH: adds 0xD4 with three charges for the stronger 0xD4 melee boost.
				case 20: // NPC_MATAMORPH
					if(command.ParameterArray.length >= 2){
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
								break;
							}
						}
						if(target != null){
							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0xD4; 
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);
							// Three charges per use, and they stack: two uses give six boosted
							// hits.
							target.SC_CAT_SETED_NUM[1] += 3;

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x54;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.ValidProcessMS = 2800;
							player.StatusList.add(player_status1);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 20;
							mEventLogList.add(ei);
						}
					}
					break;
				// NPC_WIZARD: swaps Attack, Deffence and Dex between the commander and the target,
				// then recomputes recovery rates. Both players get a 0xC7 status for 200 s, and
				// ELIXIR uses it to restore base stats.
				case 7: // NPC_WIZARD           (NPC exchange players param)
					if(command.ParameterArray.length >= 2){
						ServerPlayerData commander = null;
						ServerPlayerData target = null;
						for(j=0;j<mPlayerList.length;j++){
							if(command.ParameterArray[1] == mPlayerList[j].ID){
								target = mPlayerList[j];
							}
							if(command.CommanderID == mPlayerList[j].ID){
								commander = mPlayerList[j];
							}
						}
						if(commander != null && target != null){
							// With the commander as the target, each swap exchanges a value with
							// itself and nothing changes, though the statuses are still added.
							double tmp = target.Attack;
							target.Attack = commander.Attack;
							commander.Attack = tmp;
							tmp = target.Deffence;
							target.Deffence = commander.Deffence;
							commander.Deffence = tmp;
							tmp = target.Dex;
							target.Dex = commander.Dex;
							commander.Dex = tmp;
							this.onUpdateDex();

							PlayerStatus player_status = new PlayerStatus();
							player_status.Status = 0x87; 
							player_status.StatusStartMS = mGameMS;
							player_status.StatusProcessMS = 0;
							player_status.Valid = true;
							player_status.ValidProcessMS = 1200;
							if(target.StatusList == null){
								target.StatusList = new ArrayList<PlayerStatus>();
							}
							target.StatusList.add(player_status);

							PlayerStatus player_status1 = new PlayerStatus();
							player_status1.Status = 0x87;
							player_status1.StatusStartMS = mGameMS;
							player_status1.StatusProcessMS = 0;
							player_status1.Valid = true;
							player_status1.ValidProcessMS = 1200;
							player.StatusList.add(player_status1);
							
							// 0xC7 lasts 200 s and is marked Valid so that ELIXIR's scan finds it.
							PlayerStatus player_status2 = new PlayerStatus();
							player_status2.Status = 0xC7; 
							player_status2.StatusStartMS = mGameMS;
							player_status2.StatusProcessMS = 0;
							player_status2.Valid = true;
							player_status2.ValidProcessMS = 200 * 1000;
							target.StatusList.add(player_status2);
							
							PlayerStatus player_status3 = new PlayerStatus();
							player_status3.Status = 0xC7; 
							player_status3.StatusStartMS = mGameMS;
							player_status3.StatusProcessMS = 0;
							player_status3.Valid = true;
							player_status3.ValidProcessMS = 200 * 1000;
							if(player.StatusList == null){
								player.StatusList = new ArrayList<PlayerStatus>();
							}
							player.StatusList.add(player_status3);
						
							PlayerStatus player_status4 = new PlayerStatus();
							player_status4.Status = 0x47;
							player_status4.StatusStartMS = mGameMS;
							player_status4.StatusProcessMS = 0;
							player_status4.Valid = true;
							player_status4.ValidProcessMS = 2800;
							player.StatusList.add(player_status4);
							
							//　EventLog
							EventLogItem ei = new EventLogItem();
							ei.PlayerID = command.CommanderID;
							ei.Event = 1;
							ei.ParamArray = new int[1];
							ei.ParamArray[0] = 7;
							mEventLogList.add(ei);
						}
					}
					break;
				}
				break;
			// Fire needs full AP (1000) and uses all of it. Any Ice object on the from cell is
			// turned toward the target and set to status 1 for 1000 ms. A bullet is then created
			// whatever the Ice result.
			case 5: // Fire
				if(command.ParameterArray == null || command.ParameterArray.length < 4){
					break;
				}
				// Fire is refused without full AP, and the command is still marked processed.
				if(player.AP < 1000){
					break;
				}
				
				//AP消費
				player.AP = 0;
				// 攻撃行動時間セット
				player.PrevActionMS = mGameMS;

				// Only Ice objects on the from cell react; every other type is skipped.
				for(j=0;j<mFieldObjectList.length;j++){
					if(mFieldObjectList[j].X == command.ParameterArray[0]
					&& mFieldObjectList[j].Y == command.ParameterArray[1]){
						FieldObject obj = (FieldObject)mFieldObjectList[j];
						if(obj.Type != 6){ //Ice
							continue;
						}
						// 向き変更
						double dx = command.ParameterArray[2] - command.ParameterArray[0];
						// dy is taken as from − to, so up (lower y) is positive. The angle is
						// acos(dx / length) in degrees, reflected to 360 − angle when dy is
						// negative. Example: (2,2) to (2,0) gives 90, and (2,2) to (2,4) gives
						// 270.
						double dy = command.ParameterArray[1] - command.ParameterArray[3];
						if(dx != 0 || dy != 0){
							// The angle is truncated to whole degrees; for example 45.9° is stored
							// as 45.
							int deg = (int)((Math.acos(dx / Math.sqrt(dx * dx + dy  * dy)) / Math.PI) * 180);
							if(dy < 0){
								deg = 360 - deg;
							}
							obj.Direction = deg;
						}
						obj.Status = 1;
						obj.StatusChangeMS = mGameMS;
					}
				}
				// 弾生成
				ExtraObject bullet = ExtraObject.createBullet(command.CommanderID,
						command.ParameterArray[0],
						command.ParameterArray[1],
						command.ParameterArray[2],
						command.ParameterArray[3],
						mGameMS);
				// gameProcess hits the bullet's rectangle 500 ms after creation.
				mExtraObjectList.add(bullet);
				break;
			// Skill needs full SP (1000) and uses all of it, resets AP to 0, and stamps
			// PrevActionMS and PrevSkillMS.
			case 4: // Skill
				if(player.SP < 1000){
					break;
				}
				if(command.ParameterArray == null || command.ParameterArray.length < 5){
					break;
				}
				// スキルオブジェクト生成
				ExtraObject obj = ExtraObject.createSkillShot(command.CommanderID,
						command.ParameterArray[0],
						command.ParameterArray[1],
						command.ParameterArray[2],
						command.ParameterArray[3],
						command.ParameterArray[4],
						mGameMS);
				// gameProcess moves the shot along the path fixed in sendCommand and damages the
				// target cell on arrival.
				mExtraObjectList.add(obj);
				// AP 消費
				player.AP = 0;
				// 攻撃行動時間セット
				player.PrevActionMS = mGameMS;
				player.PrevSkillMS = mGameMS;
				// SP 消費
				player.SP = 0;
				break;
			// Talk: sent only if the recipient ID matches a player. The item is added both to the
			// server log, which becomes the "md:" line for 2000 ms, and to the recipient's own
			// TalkLog.
			case 6: // Talk
				if(command.ParameterArray == null || command.ParameterArray.length < 2){
					break;
				}
				int to_id = command.ParameterArray[0];
				int talk_param = command.ParameterArray[1];
				TalkLogItem talk_item = null;
				
				//　相手を検出
				ServerPlayerData to_player = null;
				for(j=0;j<mPlayerList.length;j++){
					if(mPlayerList[j].ID == to_id){
						to_player = mPlayerList[j];
					}
				}
				// No matching recipient leaves talk_item null, so the log update below is skipped.
				if(to_player != null){
					talk_item = new TalkLogItem();
					talk_item.Talk = talk_param;
					// Example: talk code 205 gives category 2 and number 5.
					talk_item.TalkCategory = talk_param / 100;
					talk_item.TalkNo = talk_param % 100;
					talk_item.TalkMS = mGameMS;
					talk_item.FromID = command.CommanderID;
					talk_item.ToID = to_id;
					_talk_log.add(talk_item);
				}
				if(talk_item != null){
					to_player.addTalkLogItem(talk_item);
				}
				break;

			// Turn checks the direction again even though sendCommand already did, so commands
			// built any other way still get the same check.
			case 7: // Turn
				if(command.ParameterArray == null || command.ParameterArray.length < 1){
					break;
				}
				direction = command.ParameterArray[0];
				//　方向変更可能かチェック
				error = true;
				if(direction == 0   ||
				   direction == 90  ||
				   direction == 180 ||
				   direction == 270){
					error = false;
				}
				if(error == false){
					player.Direction = direction;
				}
				break;
			}
			
			// Set even when the command was refused, so every queued command runs exactly once.
			command.Processed = true;
			
			//　最後の処理済みコマンド番号
			if(command.Processed && command.No > processed_no){
				processed_no = command.No;
			}
		}
		
		// A player with no handled commands reports -1.
		player.LastProcessedCommandNo = processed_no;
	}
	
	/**
	 * The highest command number queued for the given player, processed or not. Returns -1 if the
	 * ID is unknown or nothing has arrived.
	 */
	public int getLastRecivedCommand(int id){
		int no = -1;
		for(int i=0;i<mPlayerList.length;i++){
			if(mPlayerList[i].ID == id){
				for(int j=0;j<mPlayerList[i].CommandArray.size();j++){
					if(mPlayerList[i].CommandArray.get(j).No > no){
						no = mPlayerList[i].CommandArray.get(j).No;
					}
				}
			}
		}
		return no;
	}
	
	/**
	 * Rebuilds the cached lines, then returns the game line plus the lines selected by the flags,
	 * each ending in a newline. Example: flags 0x0F return game, player, field, extra and event
	 * lines, plus the message line when it is non-null.
	 */
	public synchronized String sync(int syncDataType){
		this.updateSyncData();
		
		StringBuilder data = new StringBuilder();
		// The game line is always first, so clients can read the match phase and clock before
		// anything else.
		data.append(mSyncGameData + "\n");
		if((syncDataType & SYNC_FORMAT_PLAYER) != 0){
			data.append(mSyncPlayerData + "\n");
		}
		if((syncDataType & SYNC_FORMAT_FIELDOBJ) != 0){
			data.append(mSyncFieldObjectData + "\n");
		}
		if((syncDataType & SYNC_FORMAT_EXTRAOBJ) != 0){
			data.append(mSyncExtraObjectData + "\n");
		}
		if((syncDataType & SYNC_FORMAT_MESSAGE) != 0){
			data.append(mSyncEventData + "\n");
		}
		// The message line is skipped when null, which happens whenever no talk entry from the
		// last 2000 ms remains.
		if((syncDataType & SYNC_FORMAT_MESSAGE) != 0 && mSyncMessageData != null){
			data.append(mSyncMessageData + "\n");
		}
		
		return data.toString(); 
	}

	/**
	 * Returns the most recent cached lines without locking. The result can be null before the
	 * first rebuild.
	 */
	public String getSyncGameData(){
		return mSyncGameData;
	}

	public String getSyncPlayerData(){
		return mSyncPlayerData;
	}

	public String getSyncFieldObjectData(){
		return mSyncFieldObjectData;
	}

	public String getSyncExtraObjectData(){
		return mSyncExtraObjectData;
	}
	
	public String getSyncEventData(){
		return mSyncEventData;
	}

	public String getSyncMessageData(){
		return mSyncMessageData;
	}

	/**
	 * Rebuilds every cached line from the current state. Any caller outside this lock can see old
	 * and new lines mixed across getters, but never a half-built string.
	 */
	private synchronized void updateSyncData(){
		if(MainActivity.instance.Exit == true){
			return;
		}
		int game_ms;
		// During the countdown the clock sent is time since start(), from 0 to 6000 ms. After that
		// it is mGameMS.
		if(mGameStatus == GAMESTATE_START){
			game_ms = (int)(mActivity.getCurrentMS() - mServerStartMS);
		}else{
			game_ms = mGameMS;
		}
		int game_status = mGameStatus;
		int game_win_player = 0;
		// The winner is sent only in RESULT. Other phases always send 0.
		if(mGameStatus == GAMESTATE_RESULT){
			game_win_player = mWinPlayerID;
		}
		StringBuilder syncGameData_b = new StringBuilder();
		syncGameData_b.append("gd:");
		syncGameData_b.append(game_status);
		syncGameData_b.append('/');
		syncGameData_b.append(game_ms);
		syncGameData_b.append('/');
		syncGameData_b.append(game_win_player);
		mSyncGameData = syncGameData_b.toString();
		
		// PlayerData
		StringBuilder player_data_b = new StringBuilder();
		// One record per player, comma-separated. Fields are separated by '/' in this order: ID,
		// HP, Attack, Deffence, Dex, X, Y, Direction, AP, SP, last processed command number,
		// statuses, ItemArray[0], talk. HP and stats are truncated to ints.
		if(mPlayerList != null){
			int i, j, k;
			for(i=0;i<mPlayerList.length;i++){
				ServerPlayerData player = (ServerPlayerData)mPlayerList[i];
				StringBuilder status_b = new StringBuilder();
				int status_num = 0;
				// Statuses are joined by '&'. Each is ID#Status#StartMS#ProcessMS, followed by
				// #param for every entry in StatusParams. Null entries are skipped.
				for(j=0;j<player.StatusList.size();j++){
					PlayerStatus player_status = (PlayerStatus)player.StatusList.get(j);
					if(player_status == null){
						continue;
					}
					if(status_num > 0){
						status_b.append('&');
					}
					status_num++;
					status_b.append(player_status.ID);
					status_b.append('#');
					status_b.append(player_status.Status);
					status_b.append('#');
					status_b.append(player_status.StatusStartMS);
					status_b.append('#');
					status_b.append(player_status.StatusProcessMS);
					if(player_status.StatusParams != null){
						for(k=0;k<player_status.StatusParams.length;k++){
							status_b.append('#');
							status_b.append(player_status.StatusParams[k]);
						}
					}
				}
				// The '/' separators are fixed, so an empty status list still leaves an empty
				// field between two slashes.
				StringBuilder player_status_b = new StringBuilder();
				player_status_b.append(player.ID);
				player_status_b.append('/');
				player_status_b.append((int)player.HP);
				player_status_b.append('/');
				player_status_b.append((int)player.Attack);
				player_status_b.append('/');
				player_status_b.append((int)player.Deffence);
				player_status_b.append('/');
				player_status_b.append((int)player.Dex);
				player_status_b.append('/');
				player_status_b.append(player.X);
				player_status_b.append('/');
				player_status_b.append(player.Y);
				player_status_b.append('/');
				player_status_b.append(player.Direction);
				player_status_b.append('/');
				player_status_b.append((int)player.AP);
				player_status_b.append('/');
				player_status_b.append((int)player.SP);
				player_status_b.append('/');
				player_status_b.append(player.LastProcessedCommandNo);
				player_status_b.append('/');
				player_status_b.append(status_b);
				player_status_b.append('/');
				player_status_b.append(player.ItemArray[0]);
				player_status_b.append('/');
				// Pops the oldest entry from the player's TalkLog. Each talk item appears in only
				// one rebuilt line, written as ToID#Talk#TalkMS; "0" is written when the log is
				// empty.
				if(player.TalkLog.size() > 0){
					TalkLogItem talk_item = (TalkLogItem)player.TalkLog.remove(0);
					player_status_b.append(talk_item.ToID);
					player_status_b.append('#');
					player_status_b.append(talk_item.Talk);
					player_status_b.append('#');
					player_status_b.append(talk_item.TalkMS);
				}else{
					player_status_b.append('0');
				}
				if(i < mPlayerList.length - 1){
					player_status_b.append(',');
				}
				player_data_b.append(player_status_b);
			}
		}
		mSyncPlayerData = "pd:" + player_data_b.toString();

		// FieldObjecData
		StringBuilder field_object_data_b = new StringBuilder();
		// Field objects are written as ID/Type/X/Y/Direction/Status, comma-separated, under the
		// "fd:" prefix.
		for(int i=0;i<mFieldObjectList.length;i++){
			FieldObject obj = (FieldObject)mFieldObjectList[i];
			StringBuilder field_object_status_b = new StringBuilder("" + obj.ID);
			field_object_status_b.append('/');
			field_object_status_b.append(obj.Type);
			field_object_status_b.append('/');
			field_object_status_b.append(obj.X);
			field_object_status_b.append('/');
			field_object_status_b.append(obj.Y);
			field_object_status_b.append('/');
			field_object_status_b.append(obj.Direction);
			field_object_status_b.append('/');
			field_object_status_b.append(obj.Status);
			if(i < mFieldObjectList.length - 1){
				field_object_status_b.append(',');
			}
			field_object_data_b.append(field_object_status_b);
		}
		mSyncFieldObjectData = "fd:" + field_object_data_b.toString();
		
		// ExtraObjectData
		String extra_object_data = "xd:";
		// Extra objects are written as ID/Type/CreaterID/params/Status/CreatedMS. The params field
		// is built per type below.
		int i;
		for(i=0;i<mExtraObjectList.size();i++){
			ExtraObject obj = (ExtraObject)mExtraObjectList.get(i);
			String obj_data = new String();
			String params = null;
			// Bullets send their five Params joined by '#'.
			switch(obj.Type){
			case EXTRAOBJ_TYPE_BULLET:
				params = obj.Params[0] + "#" +
						 obj.Params[1] + "#" +
						 obj.Params[2] + "#" +
						 obj.Params[3] + "#" +
						 obj.Params[4];
				break;
			// Skill shots send their fractional position ×100 as ints. Example: X 3.456 becomes
			// 345.
			case 2:
				params = (int)(obj.X * 100) + "#" +
						 (int)(obj.Y * 100);
				break;
			}
			if(params != null){
				obj_data += obj.ID;
				obj_data += "/";
				obj_data += obj.Type;
				obj_data += "/";
				obj_data += obj.CreaterID;
				obj_data += "/";
				obj_data += params;
				obj_data += "/";
				obj_data += obj.Status;
				obj_data += "/";
				obj_data += obj.CreatedMS;
			}
			if(extra_object_data.length() > 0){
				extra_object_data += ",";
			}
			extra_object_data += obj_data;
		}
		mSyncExtraObjectData = extra_object_data;
		
		// EventData
		String message_data = "ed:";
		// Sends at most the 6 newest events, newest first. Each is written as
		// Event/PlayerID/params, with params joined by '#'.
		if(mEventLogList.size() > 0){
			int item_num = mEventLogList.size();
			if(item_num > 6){ //Message Line
				item_num = 6;
			}
			int last_index = mEventLogList.size() - 1;
			for(i=0;i<item_num;i++){
				int j;
				// Walks back from the last index, so i = 0 is the most recent event.
				EventLogItem log_item = (EventLogItem)mEventLogList.get(last_index - i);
				boolean valid = false;
				// Events whose PlayerID matches no current player are skipped but still count
				// toward the 6, so fewer lines can be sent.
				for(j=0;j<mPlayerList.length;j++){
					if(log_item.PlayerID == mPlayerList[j].ID){
						valid = true;
					}
				}
				if(valid){
					if(message_data.length() > 3){ //"ed:"
						message_data += ",";
					}
					message_data += log_item.Event + "/" + log_item.PlayerID + "/";
					if(log_item.ParamArray != null && log_item.ParamArray.length > 0){
						for(j=0;j<log_item.ParamArray.length;j++){
							if(j > 0){
								message_data += "#";
							}
							message_data += "" + log_item.ParamArray[j];
						}
					}
				}
			}
		}
		mSyncEventData = message_data;
	}
}
