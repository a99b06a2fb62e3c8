/*
 * Advances the boss-battle state by one tick on each process() call. It measures elapsed time
 * since start() and, while the activity reports a playing or result status, runs these stages in
 * order: corporation areas, formation bookkeeping, per-player statuses and recovery with the
 * win/lose check, timed field and extra objects, and then the queued game commands, before passing
 * the model to the processer. Commands arrive through sendCommand into a list that each tick
 * walks, skipping entries already marked processed, so setGameModel and start must run before the
 * first process call. Random outcomes and most damage are applied only when _is_host is true.
 * Outgoing events are "code=args" strings queued with rising numbers and read through
 * getSystemCommand.
 */
package jp.peldavio.tacticsboss;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.peldavio.dorakenbrowser2.R;

/**
 * Acts as a TacticsBossGameSource whose getSourceType is 0 and whose sendCommand only queues work
 * for the next tick.
 */
public class TacticsBossGameServer implements TacticsBossGameSource {
	/**
	 * Longest gap allowed between two accepted chain hits; a hit arriving more than 3000 ms after
	 * the last accepted one clears the chain instead of extending it.
	 */
	public static final int CHAIN_ATTACK_SPAN_MS = 3000;
	/**
	 * Taken from the activity singleton at construction, so the activity instance must exist
	 * before this object is built.
	 */
	private TacticsBossMainActivity _activity;
	private TacticsBossGameModel _model;
	/**
	 * Receives outgoing game commands, model updates and the game result; also supplies the local
	 * player for recovery and warp decisions.
	 */
	private TacticsBossGameProcesser _processer;
	/**
	 * Pending and handled commands; null until start() runs, and entries stay in the list with
	 * their processed flag set rather than being removed.
	 */
	private List<TacticsBossGameCommand> _command_list;
	/**
	 * Refreshed from the activity at the start of every process() call, so a host change takes
	 * effect on the next tick.
	 */
	private volatile boolean _is_host;
	/**
	 * App-clock baseline in ms; every tick measures _process_ms against it.
	 */
	private long _process_start_ms;
	/**
	 * Elapsed ms since start(), used as the timestamp for statuses, chain timing and object ages
	 * in the current tick.
	 */
	private int _process_ms;
	/**
	 * Starts at 1 and is incremented before each enqueue, so the first system command carries
	 * number 2 and later ones keep rising.
	 */
	private int _system_command_no;
	/**
	 * Concurrent queue so getSystemCommand can read it while process() adds to it.
	 */
	private ConcurrentLinkedQueue<SystemCommand> _system_command_queue;
	/**
	 * Creation time of the last corporation that resolved; a new one is only created once more
	 * than 60000 ms have passed since this value.
	 */
	private int _prev_corporation_start_ms;
	/**
	 * Set to _process_ms when the host creates a corporation.
	 */
	private int _corporation_start_ms;
	/**
	 * Start time of the current chain; 0 means no chain is running.
	 */
	private long _chain_attack_start_ms;
	/**
	 * Time of the last hit accepted into the chain; the 3000 ms window is measured from here, not
	 * from the chain start.
	 */
	private long _last_chain_attack_ms;
	/**
	 * Distinct attackers in the current chain, compared by reference; null whenever no chain is
	 * running.
	 */
	private List<TacticsBossPlayer> _chain_attack_player_list;
	
	/**
	 * Leaves the model and command list unset, so setGameModel and start() must be called before
	 * process().
	 */
	public TacticsBossGameServer(TacticsBossGameProcesser processer, boolean host){
		_activity = TacticsBossMainActivity.instance;
		_processer = processer;
		_is_host = host;
		_system_command_no = 1;
		_system_command_queue = new ConcurrentLinkedQueue<SystemCommand>();
		_prev_corporation_start_ms = 0;
		_corporation_start_ms = 0;
	}
	
	/**
	 * Returns the head of the queue without removing it when exactly one item is left, and removes
	 * it when two or more are queued. With three queued, two calls return and remove the first
	 * two, and every later call returns the last one again with the same No until something new is
	 * added. Returns null on an empty queue.
	 */
	public SystemCommand getSystemCommand(){
		SystemCommand last_item = _system_command_queue.peek();
		if(last_item == null){
			last_item = null;
		}else if(_system_command_queue.size() != 1){
			// キュー残が1件の場合は取り出さずにそのまま返す
			last_item = _system_command_queue.poll();
		}
		
		return last_item;
	}
	
	/**
	 * Numbers the command before queuing it, so each queued SystemCommand has a higher No than the
	 * one before.
	 */
	private void sendSystemCommand(String command){
		_system_command_no++;
		_system_command_queue.add(new SystemCommand(_system_command_no,command));
	}
	
	public void setGameModel(TacticsBossGameModel model){
		_model = model;
	}
	
	/**
	 * Resets the time baseline and replaces the command list, which drops any commands still
	 * pending from an earlier run.
	 */
	public void start(){
		_process_start_ms = _activity.getAppMS();
		_command_list = new ArrayList<TacticsBossGameCommand>();
	}
	
	/**
	 * Sets each player's last AP and SP recovery time to the current tick, so the first recovery
	 * in processPlayer only credits time from here on. For example, if play starts at 5000 ms, a
	 * player's first recovery at 5250 ms covers 250 ms.
	 */
	public void onStartPlay(){
		// リカバリ開始時間をリセット
		List<TacticsBossPlayer> player_list = _model.getPlayerList();
		for(TacticsBossPlayer player:player_list){
			player.setPrevRecoverAPMS(_process_ms);
			player.setPrevRecoverSPMS(_process_ms);
		}
	}
	
	/**
	 * Sends code 4 and records the formation as previous before sending positions, so the
	 * formation != previous check in processGame does not fire again on the next tick.
	 */
	private void onFormationStart(int formation){
		sendSystemCommand("4=" + formation);
		_model.setPrevFormation(formation);
		
		sendFormationPositionData(formation);
	}
	
	/**
	 * Only formations 1 and 2 carry point data. Coordinates are truncated to int and joined by
	 * commas, so points (2.7,3.1) and (4,5) for formation 1 give "3=1=2,4=3,5". Nothing is sent
	 * when the point list is empty, and the model's formation item must be set.
	 */
	private void sendFormationPositionData(int formation){
		// フォーメーション座標系のデータをクライアントに転送する
		if(formation == 1 || formation == 2){
			String x_list = "";
			String y_list = "";
			List<TacticsBossPoint2D> points = _model.getFormationItem().Points;
			if(points.size() > 0){
				for(TacticsBossPoint2D point:points){
					if(x_list.length() > 0){
						x_list += ",";
						y_list += ",";
					}
					x_list += String.valueOf((int)point.getX());
					y_list += String.valueOf((int)point.getY());
				}
				String command = "3=" + formation + "=" + x_list + "=" + y_list;
				sendSystemCommand(command);
			}
		}
	}
	
	@Override
	public synchronized void process(){
		_is_host = _activity.isHost();
	
		_process_ms = (int)(_activity.getAppMS() - _process_start_ms);
		
		if(_activity.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_PLAYING || _activity.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT){
			processGame();
		}
	}
	
	/**
	 * Order matters here: corporation and formation effects change HP before processPlayer checks
	 * for deaths, and commands run last, so their effects are seen by the death and result checks
	 * on the next tick.
	 */
	private void processGame(){
		// Field size bounds the squares of the sword-shaped area attack in command 20.
		int field_cols = _model.getFieldCols();
		int field_rows = _model.getFieldRows();
		
		// 処理開始からの経過時間を得る
		_model.setWorldProcessMS(_process_ms);
		
		TacticsBossPlayer boss = _model.getPlayerByID(_activity.getBossID());
		List<TacticsBossPlayer> player_list = _model.getPlayerList();
		_model.getPlayerByID(_activity.getPlayerID());
		

		// コーポレーション処理 ---
		TacticsBossGameModel.CorporationItem setted_corporation = _model.getCorporationItem();
		
		// チェイン攻撃の有効処理
		TacticsBossGameModel.ChainAttackItem ai = _model.getChainAttackItem();
		// Clears the chain-attack display item 1200 ms after it started; one started at 10000 ms
		// is cleared on the first tick after 11200 ms.
		if( ai != null && ai.StartMS < _process_ms - 1200){
			_model.setChainAttackItem(null);
		}

		// コーポレーションのセット
		if(_is_host && _model.getGameReuslt() == 0 && setted_corporation == null && (_process_ms - _prev_corporation_start_ms > 60000)){
			// セット
			int corporation_type = (int)(Math.random() * 3);

			// 有効エリアの決定
			CopyOnWriteArrayList<TacticsBossPoint2D> points = new CopyOnWriteArrayList<TacticsBossPoint2D>(); 
			TacticsBossPoint2D[] filed_points = _model.getMovablePoints();
			// Uses the first four movable points, so getMovablePoints must return at least four
			// entries.
			for(int i=0;i<4;i++){
				points.add(new TacticsBossPoint2D(filed_points[i]));
			}
			setted_corporation = (new TacticsBossGameModel()).new CorporationItem(_model,corporation_type);
			setted_corporation.Points = points;
			_model.setCorporationItem(setted_corporation);

			// Encodes the area as "1=type=xs=ys"; for type 2 with points (1,2),(3,4),(5,6),(7,8)
			// the command is "1=2=1,3,5,7=2,4,6,8".
			String system_command = "1=" + corporation_type + "=";
			String xs = "";
			String ys = "";
			for(TacticsBossPoint2D point:points){
				if(xs != ""){
					xs += ",";
				}
				if(ys != ""){
					ys += ",";
				}
				xs += (int)point.getX();
				ys += (int)point.getY();
			}
			system_command += xs + "=" + ys;
			sendSystemCommand(system_command);
			
			// Records when this corporation was created.
			_corporation_start_ms = _process_ms;
			
			_activity.playSE(R.raw.se75);
		}

		// コーポレーション有効処理
		if(setted_corporation != null){
			// エリアチェック
			int player_num = 0;
			for(int i=0;i<setted_corporation.Points.size();i++){
				TacticsBossPlayer player_on_area = _model.getPlayerByPosition(setted_corporation.Points.get(i));
				if(player_on_area != null && player_on_area.getParty() == 1 && !player_on_area.isDead()){
					player_num++;
				}
			}
			
			int alive_player_num = _model.getAlivePlayerNum();
			// Resolves when every living player is on the area or 30000 ms after creation. The
			// alive count must be above 0 so that a wiped party does not match a count of 0.
			if( (alive_player_num > 0 && player_num == alive_player_num) || (_process_ms - setted_corporation.getCreatedMS() >= 30000)){
				// コーポレーションの効果発動
				if(_is_host){
					// A timeout with nobody on the area clears the corporation without any effect.
					if(player_num > 0){
						// Tells clients the type and how many players took part, as
						// "2=type=count".
						String system_command = "2=" + setted_corporation.Type + "=" + player_num;
						_model.setOnCorporation(setted_corporation.Type, player_num);
						
						sendSystemCommand(system_command);
						switch(setted_corporation.Type){
							case 0:
								// フリーズ状態追加
								TacticsBossPlayerStatus freez_status = new TacticsBossPlayerStatus();
								freez_status.StartMS = _process_ms;
								freez_status.Status = 8;
								// Lasts 8000 ms per participant, so 3 players give 24000 ms; while
								// status 8 is valid, processPlayer sets the boss's AP recovery
								// rate to 0.
								freez_status.ProcessSpanMS = player_num * 8000;
								boss.addPlayerStatus(freez_status);
								_activity.playSE(R.raw.tcb_se_freez2);
								break;
							case 1:
								// ダメージ
								if(boss != null){
									// Deals 10% of max HP per participant, capped at current HP.
									// With HPMax 5000 and 3 players that is 1500, but if HP is
									// 1200 the damage becomes 1200 and HP ends at 0.
									int damage = (int)(boss.getHPMax() * 0.1 * player_num);
									if(damage > boss.getHP()){
										damage = (int)boss.getHP();
									}
									boss.setHP((int)(boss.getHP() - damage));

									TacticsBossPlayerStatus damaged_status = new TacticsBossPlayerStatus();
									// Status 10 carries the damage value and expires 2400 ms later
									// in processPlayer.
									damaged_status.Status = 10;
									damaged_status.StartMS = _process_ms;
									damaged_status.Value = damage;
									boss.addPlayerStatus(damaged_status);								
									
									if(boss.getHP() <= 0){
										// ボスが死んだ
										_activity.setFiID("1");
									}
								}
								
								_activity.playSE(R.raw.tcb_se_damage2);
								break;
							case 2:
								// シールド
								List<TacticsBossPlayer> player_list2 = _model.getPlayerList();
								for(TacticsBossPlayer p:player_list2){
									if(p != null && p.getParty() == 1 && !p.isDead()){
										TacticsBossPlayerStatus shield_status = new TacticsBossPlayerStatus();
										shield_status.StartMS = _model.getWorldProcessMS();
										shield_status.Status = 9;
										// Lasts 10000 ms per participant; for 2 players, 20000 ms
										// on every living party-1 member.
										shield_status.ProcessSpanMS = player_num * 10000;
										p.addPlayerStatus(shield_status);
									}
								}
								
								_activity.playSE(R.raw.tcb_se_shield2);
								
								break;
						}
					}
				}
				
				// Stores the creation time, not the trigger time, so the 60000 ms gap counts from
				// creation: one created at 60001 ms allows the next only when _process_ms - 60001
				// exceeds 60000.
				_prev_corporation_start_ms = setted_corporation.getCreatedMS();
				
				_model.setCorporationItem(null);
			}
		}
		
		// フォーメーションの処理
		if(_is_host && _model.getFormationType() >= 0){
			TacticsBossGameModel.FormationItem fi = _model.getFormationItem();
			if(fi != null){
				int formation = _model.getFormation();
				int prev_formation = _model.getPrevFormation();
				
				// A newly selected formation different from the stored previous one starts it,
				// which sets previous equal to it, so later ticks take the else branch.
				if(formation >= 0 && formation != prev_formation){
					// 発動
					onFormationStart(formation);
				}else{
					int formation_type = _model.getFormationType();
					int prev_formation_type = _model.getPrevFormationType();
					
					// updateFormationCommand may dissolve the formation (leader dead or 60000 ms
					// elapsed), but fi still refers to the old item for the rest of this block.
					fi.update();
					updateFormationCommand();
					
					TacticsBossPoint2D leader_position = _model.getFormationLeaderPosition();
					
					// A change of formation type resends the positions and takes the leader's
					// current position as the new reference point.
					if(formation_type != prev_formation_type){
						// フォーメーション座標の保存と設定の送信
						if(formation_type == 1 || formation_type == 2){
							sendFormationPositionData(formation_type);
						}
						
						_model.setPrevFormationType(formation_type);
						_model.setPrevFormationLeaderPosition(leader_position);
					}
						
					// Resends positions only when the leader has moved more than 0.2 from the last
					// position sent, which avoids a resend every tick.
					if(leader_position != null && leader_position.getDistance(_model.getPrevFormationLeaderPosition()) > 0.2){
						// フォーメーション座標の保存
						if(formation_type == 1 || formation_type == 2){
							sendFormationPositionData(formation_type);
						}
						
						_model.setPrevFormationLeaderPosition(leader_position);
					}
					
					// フォーメーション攻撃の実行
					if(_model.getFormation() > 0 ){
						int formation_attack_start_ms = _model.getFormationAttackStartMS();
						// Collected formation hits resolve 1000 ms after the first one arrived;
						// command 102 sets that start time, and -1 means nothing is collected.
						if(formation_attack_start_ms > 0 && _process_ms - formation_attack_start_ms >= 1000){
							int attack_num = _model.getFormationAttack();
							int damage = _model.getFormationAttackDamage();
							if(attack_num > 1){
								// Multi-hit bonus of 25% per hit: 3 hits totalling 400 give 400 *
								// 1.75 = 700, 2 hits give 1.5x, and a single hit gets no bonus.
								damage = (int)(damage * (1.0 + 0.25 * attack_num));
							}
							if(damage > 0){
								showDamage(_model.getPlayerByID(_activity.getBossID()), damage);
								// Applies the total to the boss and announces it as
								// "5=damage=hits".
								sendSystemCommand("5=" + damage + "=" + attack_num);
							}
							
							// Resets the collection so that the next hit starts a new 1000 ms
							// window, and records when the last formation attack happened and how
							// many hits it had.
							_model.setFormationAttack(0);
							_model.setFormationAttackDamage(0);
							_model.setFormationAttackStartMS(-1);
							
							_model.setLastFormationAttackMS(_model.getWorldProcessMS());
							_model.setLastFormationAttackNum(attack_num);
						}
					}else{
						_model.setFormationAttack(0);
						_model.setFormationAttackDamage(0);
						_model.setFormationAttackStartMS(-1);
					}
				}
			}
		}

		// ボス、プレイヤーの処理 ---
		// ボスが死んでいる場合、勝ち、逆の場合は負け
		if(player_list != null){
			boolean boss_alive = true;
			boolean player_alive = false;
			for(TacticsBossPlayer p:player_list){
				processPlayer(p);

				if(p.isDead() && p.getObjectType() == 19){
					boss_alive = false;
				}
				
				if(!p.isDead() && p.getObjectType() != 19){
					player_alive = true;
				}
			}
			
			// The result is decided only once. A dead boss wins even if every player also died in
			// the same tick.
			if(_model.getGameReuslt() == 0){
				int game_result = 0;
				
				if(!boss_alive){
					game_result = 1;
				}
				
				if(game_result == 0){
					if(!player_alive){
						game_result = -1;
					}
				}
				
				if(game_result != 0){
					// The activity is told at once. The host tells the processer 500 ms later
					// through the handler, while a non-host tells it right away.
					_activity.onGameResult(game_result);
					_model.setGameResult(game_result);
					
					if(_is_host){
						_activity._handler.postDelayed(_runnableOnGameResult, 500);
					}else{
						_processer.onGameResult(game_result);
					}
				}
			}
		}

		// FieldObjectの処理 ---
		for(TacticsBossFieldObject obj:_model.getFieldObjectList()){
			if(obj == null){
				continue;
			}
			
			switch(obj.getObjectType()){
			// Once opened (status 1) for more than 1000 ms, the object returns to status 0 and
			// whoever stands on it is sent to the first movable point.
			case 36:
				// チェスト
				if(obj.getStatus() == 1 && obj.getStatusChangedMS() < _process_ms - 1000){
					obj.setStatus(0);
					// ワープの場合、その時点でワープ
					TacticsBossPlayer player2 = _model.getPlayerByPosition(obj.getLeftCol(),obj.getTopRow());
					if(player2 != null){
						// Only the local player's instance, or the host for CPU players with
						// negative IDs, issues the jump, so no other player's warp is sent from
						// here.
						if(player2 == _processer.getPlayer() || (_is_host && player2.getPlayerID() < 0) ){
							// 自分またはCPUのプレイヤーは即時ワープ
							TacticsBossPoint2D[] jump_points = _model.getMovablePoints();
							int jump_x = (int)jump_points[0].getX();
							int jump_y = (int)jump_points[0].getY();
							TacticsBossGameCommand command = TacticsBossGameCommand.createJumpCommand(player2,jump_x,jump_y,player2.getDirection());
							// 次のコマンド番号を割り当て
							command.setNo(player2.getLastCommandNo() + 1);
							// コマンドの送信
							_processer.sendCommand(command);
						}
					}
				}
				break;
			case 38:
				// Reverts to status 0 after 1000 ms with no other effect.
				if(obj.getStatus() == 1 && obj.getStatusChangedMS() < _process_ms - 1000){
					obj.setStatus(0);
				}
				break;
			}
		}

		// ExtraObjectの処理 ---
		for(TacticsBossExtraObject obj:_model.getExtraObjectList()){
			// 開始から経過した時間をセット
			int obj_process_ms = _model.getWorldProcessMS() - obj.getCreatedMS();
			obj.setProcessMS(obj_process_ms);
			switch(obj.getObjectType()){
			// Punch squares wait 500 ms, then check once for a hit, setting status 1 so they never
			// check again.
			case 49:
				switch(obj.getStatus()){
				case 0:
					if(obj_process_ms > 500){
						// ダメージチェック
						obj.setStatus(1);
						if(_is_host){						
							int ex = boss.getLeftCol();
							int ey = boss.getTopRow();
							int x = obj.getLeftCol();
							int y = obj.getTopRow();
							
							// Compares the square with the boss's top-left cell, passing row
							// before column.
							boolean result = TacticsBossCpuAction.checkUnitEnemy(ey,ex,y,x);
							if(result){
								TacticsBossPlayer attacker = _model.getPlayerByID(obj.getPlayerID());
								
								// Chain rules: the first hit starts a chain with its attacker as a
								// member but chain 0. A different attacker within 3000 ms of the
								// last accepted hit joins, and chain becomes the member count. A
								// repeat attacker gets chain 0 and does not refresh the timer.
								// Example: A at 1000 gives 0, B at 2500 gives 2, then C at 6000 is
								// 3500 ms late, so the chain is cleared, C gets 0 and no new chain
								// starts until the next hit.
								int chain = 0;
								if(_chain_attack_start_ms > 0){
									// 3秒以上たったメンバーを排除
									if((_process_ms - _last_chain_attack_ms) > CHAIN_ATTACK_SPAN_MS){
										_chain_attack_start_ms = 0;
										_last_chain_attack_ms = 0;
										_chain_attack_player_list = null;
									}else{
										// 同じ攻撃者以外のなら、チェインカウントを追加
										boolean valid = true;
										for(TacticsBossPlayer p:_chain_attack_player_list){
											if(attacker == p){
												// 攻撃者がいるなら加算しない
												valid = false;
											}
										}
										if(valid){
											_last_chain_attack_ms = _process_ms;
											_chain_attack_player_list.add(attacker);
											chain = _chain_attack_player_list.size();
										}
									}
								}else{
									_chain_attack_start_ms = _process_ms;
									_last_chain_attack_ms = _process_ms;
									_chain_attack_player_list = new ArrayList<TacticsBossPlayer>();
									_chain_attack_player_list.add(attacker);
								}

								// Damage kind 1 for punches; the chain count feeds the damage
								// formula.
								int damage = TacticsBossDamage.getEnemyDamage(boss,attacker,1,_activity.getGameSetting(),1.0f ,chain);
								
								showDamage(boss, damage);
								
								// Chains of 2 or more are shown and broadcast as "6=chain=damage";
								// reaching 4 clears the chain so that the next hit starts over.
								if(chain > 1){
									// チェイン攻撃あり
									_model.setChainAttackItem(_process_ms, chain, damage);
									sendSystemCommand("6=" + chain + "=" + damage);
									
									if(chain == 4){
										_chain_attack_start_ms = 0;
										_last_chain_attack_ms = 0;
										_chain_attack_player_list = null;
									}
								}
								
								// Credits the value returned by getEnemyDamage, before showDamage
								// caps it to the boss's remaining HP.
								attacker.addTotalDamage(damage);
								
								// Passes the finishing attacker's ID to setFiID when the boss's HP
								// is exactly 0.
								if(boss.getHP() == 0){
									_activity.setFiID(String.valueOf(attacker.getPlayerID()));
								}
							}
						}
					}
					break;
				case 1:
					// Punch squares disappear once 1200 ms old.
					if(obj_process_ms > 1200){
						// 終了
						obj.setStatus(2);
						obj.setValid(false);
					}
					break;
				}
				break;
			case 50:
				// Cannonballs that are no longer valid are skipped entirely.
				if(obj.isValid()){
					switch(obj.getStatus()){
					case 0:
						// A ball still flying after 2000 ms snaps to its destination with only a
						// sound, and continue skips the damage check used by the normal landing.
						if(obj_process_ms > 2000){
							// 着弾
							obj.setPosition(obj.getDestination());
							obj.setStatus(1);
							obj.setStatusChangedMS(_model.getWorldProcessMS());
							_activity.playSE(1);
							continue;
						}
						
						// 飛行中
						double obj_dx = obj.getVector().getX() * obj_process_ms / 200;
						double obj_dy = obj.getVector().getY() * obj_process_ms / 200;
						double obj_distance = obj.getCreatedPosition().getDistance(obj.getDestination());
						// Landing happens on the first tick on which the distance covered reaches
						// the distance to the target.
						if(Math.sqrt(obj_dx * obj_dx + obj_dy * obj_dy) < obj_distance){
							double obj_x = obj.getCreatedPosition().getX() + obj_dx;
							double obj_y = obj.getCreatedPosition().getY() + obj_dy;
							obj.setPosition(obj_x, obj_y);
						}else{
							// 着弾
							obj.setPosition(obj.getDestination());
							obj.setStatus(1);
							obj.setStatusChangedMS(_model.getWorldProcessMS());
							_activity.playSE(R.raw.tcb_se_cannon2);
							
							if(_is_host){
								// ダメージ処理
								int ex = boss.getLeftCol();
								int ey = boss.getTopRow();
								int x = obj.getLeftCol();
								int y = obj.getTopRow();
								
								// Landing damage uses the same hit test and chain rules as
								// punches, with damage kind 2.
								boolean result = TacticsBossCpuAction.checkUnitEnemy(ey,ex,y,x);
								if(result){
									TacticsBossPlayer attacker = _model.getPlayerByID(obj.getPlayerID());
									
									int chain = 0;
									if(_chain_attack_start_ms > 0){
										// 3秒以上たったメンバーを排除
										if((_process_ms - _last_chain_attack_ms) > CHAIN_ATTACK_SPAN_MS){
											_chain_attack_start_ms = 0;
											_last_chain_attack_ms = 0;
											_chain_attack_player_list = null;
										}else{
											// 同じ攻撃者以外のなら、チェインカウントを追加
											boolean valid = true;
											for(TacticsBossPlayer p:_chain_attack_player_list){
												if(attacker == p){
													// 攻撃者がいるなら加算しない
													valid = false;
												}
											}
											if(valid){
												_last_chain_attack_ms = _process_ms;
												_chain_attack_player_list.add(attacker);
												chain = _chain_attack_player_list.size();
											}
										}
									}else{
										_chain_attack_start_ms = _process_ms;
										_last_chain_attack_ms = _process_ms;
										_chain_attack_player_list = new ArrayList<TacticsBossPlayer>();
										_chain_attack_player_list.add(attacker);
									}

									int damage = TacticsBossDamage.getEnemyDamage(boss,attacker,2,_activity.getGameSetting(),1.0f ,chain);
									
									showDamage(boss, damage);
									if(chain > 1){
										// チェイン攻撃あり
										_model.setChainAttackItem(_process_ms, chain, damage);
										sendSystemCommand("6=" + chain + "=" + damage);
										
										if(chain == 4){
											_chain_attack_start_ms = 0;
											_last_chain_attack_ms = 0;
											_chain_attack_player_list = null;
										}
									}
									
									attacker.addTotalDamage(damage);
									
									if(boss.getHP() == 0){
										_activity.setFiID(String.valueOf(attacker.getPlayerID()));
									}
								}
							}

							// Leaves the status switch after a landing; the ball stays in status 1
							// until it is cleared.
							break;
						}
						break;
					case 1:
						// Removes the landed ball 2000 ms after landing.
						if(_process_ms - obj.getStatusChangedMS() > 2000){
							// 終了
							obj.setValid(false);
						}
						break;
					}
				}
				break;
			// Sword area squares warn for 1500 ms, then switch to status 1 and hit whoever stands
			// on them; they are removed once 2500 ms old.
			case 51:
				switch(obj.getStatus()){
				case 0:
					if(obj_process_ms > 1500){
						// 発動
						obj.setStatus(1);
						
						// continue moves to the next extra object, so a non-host only advances the
						// status and never applies damage.
						if(!_is_host){
							continue;
						}
						
						// 攻撃
						TacticsBossPlayer boss2 = _model.getPlayerByID(_activity.getBossID());
						for(TacticsBossPlayer p:player_list){
							// Only players whose top-left cell equals the square are hit, with
							// damage kind 4.
							if(p.getLeftCol() != obj.getLeftCol() || p.getTopRow() != obj.getTopRow()){
								continue;
							}
							int damage = TacticsBossDamage.getPlayerDamage(boss2,p,4,_activity.getGameSetting(),1.0f);
							showDamage(p, damage);
						}
					}
					break;
				case 1:
					if(obj_process_ms > 2500){
						// 終了
						obj.setStatus(2);
						obj.setValid(false);
					}
					break;
				}
				break;
			// Same timing as the sword squares, with damage kind 2.
			case 52:
				switch(obj.getStatus()){
				case 0:
					if(obj_process_ms > 1500){
						// 発動
						obj.setStatus(1);

						if(!_is_host){
							continue;
						}
						
						// 攻撃
						TacticsBossPlayer boss2 = _model.getPlayerByID(_activity.getBossID());
						for(TacticsBossPlayer p:player_list){
							if(p.getLeftCol() != obj.getLeftCol() || p.getTopRow() != obj.getTopRow()){
								continue;
							}
							int damage = TacticsBossDamage.getPlayerDamage(boss2,p,2,_activity.getGameSetting(),1.0f);
							showDamage(p, damage);
						}
					}
					break;
				case 1:
					if(obj_process_ms > 2500){
						// 終了
						obj.setStatus(2);
						obj.setValid(false);
					}
					break;
				}
				break;
			// Same timing as the sword squares, with damage kind 3.
			case 53:
				switch(obj.getStatus()){
				case 0:
					if(obj_process_ms > 1500){
						// 発動
						obj.setStatus(1);
						
						if(!_is_host){
							continue;
						}
						
						// 攻撃
						TacticsBossPlayer boss2 = _model.getPlayerByID(_activity.getBossID());
						for(TacticsBossPlayer p:player_list){
							if(p.getLeftCol() != obj.getLeftCol() || p.getTopRow() != obj.getTopRow()){
								continue;
							}
							int damage = TacticsBossDamage.getPlayerDamage(boss2,p,3,_activity.getGameSetting(),1.0f);
							showDamage(p, damage);
						}
					}
					break;
				case 1:
					if(obj_process_ms > 2500){
						// 終了
						obj.setStatus(2);
						obj.setValid(false);
					}
					break;
				}
				break;
			// Same timing as the sword squares, with damage kind 5.
			case 54:
				switch(obj.getStatus()){
				case 0:
					if(obj_process_ms > 1500){
						// 発動
						obj.setStatus(1);

						if(!_is_host){
							continue;
						}
						
						// 攻撃
						TacticsBossPlayer boss2 = _model.getPlayerByID(_activity.getBossID());
						for(TacticsBossPlayer p:player_list){
							if(p.getLeftCol() != obj.getLeftCol() || p.getTopRow() != obj.getTopRow()){
								continue;
							}
							int damage = TacticsBossDamage.getPlayerDamage(boss2,p,5,_activity.getGameSetting(),1.0f);
							showDamage(p, damage);
						}
					}
					break;
				case 1:
					if(obj_process_ms > 2500){
						// 終了
						obj.setStatus(2);
						obj.setValid(false);
					}
					break;
				}
				break;
			// Status areas warn for 1500 ms, then affect the occupant once and are removed at 3000
			// ms; this runs on every instance, not only the host.
			case 55:
				switch(obj.getStatus()){
				case 0:
					if(obj_process_ms > 1500){
						// 発動
						obj.setStatus(1);
						
						// そのマスに誰かいればステータス追加
						TacticsBossPlayer p = _model.getPlayerByPosition(obj.getLeftCol(),obj.getTopRow());
						if(p == null){
							continue;
						}
						
						// Only object types with bit 0x10 set qualify; both 18 (0x12) and 19
						// (0x13) pass this test, so the type-19 check below is what leaves the
						// boss out.
						if((p.getObjectType() & 0x10) == 0){
							continue;
						}
						
						if(p.getObjectType() == 19){
							continue;
						}
						
						// すでに毒がかかっていたらリセットだけ
						boolean poison_setted = false;
						for(TacticsBossPlayerStatus status:p.getPlayerStatusList()){
							if(status.Valid){
								switch(status.Status){
								case 208:
									status.StartMS = _process_ms;
									poison_setted = true;
									break;
								}
							}
						}
						
						// 毒がまだないなら追加
						if(!poison_setted){
							TacticsBossPlayerStatus poison_status = new TacticsBossPlayerStatus();
							poison_status.Status = 208;
							poison_status.StartMS = _process_ms;
							p.addPlayerStatus(poison_status);
						}
					}
					break;
				case 1:
					if(obj_process_ms > 3000){
						// 終了
						obj.setStatus(2);
						obj.setValid(false);
					}
					break;
				}
				break;
			// Same as the type-55 area, but with status 210.
			case 56:
				switch(obj.getStatus()){
				case 0:
					if(obj_process_ms > 1500){
						// 発動
						obj.setStatus(1);
						
						// そのマスに誰かいればステータス追加
						TacticsBossPlayer p = _model.getPlayerByPosition(obj.getLeftCol(),obj.getTopRow());
						if(p == null){
							continue;
						}
						
						if((p.getObjectType() & 0x10) == 0){
							continue;
						}
						
						if(p.getObjectType() == 19){
							continue;
						}
						
						// すでにかかっていたらリセットだけ
						boolean blinder_setted = false;
						for(TacticsBossPlayerStatus status:p.getPlayerStatusList()){
							if(status.Valid){
								switch(status.Status){
								case 210:
									status.StartMS = _process_ms;
									blinder_setted = true;
									break;
								}
							}
						}
						
						// まだないなら追加
						if(!blinder_setted){
							TacticsBossPlayerStatus blinder_status = new TacticsBossPlayerStatus();
							blinder_status.Status = 210;
							blinder_status.StartMS = _process_ms;
							p.addPlayerStatus(blinder_status);
						}
					}
					break;
				case 1:
					if(obj_process_ms > 3000){
						// 終了
						obj.setStatus(2);
						obj.setValid(false);
					}
					break;
				}
				break;
			}
		}

		// 期限切れのチェイン攻撃をリセット
		if(_chain_attack_start_ms > 0 && (_process_ms - _last_chain_attack_ms) > CHAIN_ATTACK_SPAN_MS){
			_chain_attack_start_ms = 0;
			_last_chain_attack_ms = 0;
			_chain_attack_player_list = null;
		}
		
		// コマンドがあれば処理 ---
		for(TacticsBossGameCommand command:_command_list){
			if(command.isProcessed()){
				continue;
			}

			TacticsBossPlayer commander = command.getCommander();
			
			switch(command.getCommand()){
			case 1:{
				// 移動
				if(commander == null){
					continue;
				}
				
				// 他のプレイヤーがいる場合、キャンセル
				TacticsBossPlayer op = _model.getOtherPlayerByPosition(commander,command.getParameter(0),command.getParameter(1));
				if(op == null){
					int move_x = command.getParameter(0);
					int move_y = command.getParameter(1);
					int direction = command.getParameter(2);

					int dx = (int)(move_x - commander.getX());
					int dy = (int)(move_y - commander.getY());
					// A one-cell step such as (3,4) to (3,5) gives |0| + |1| = 1 and calls
					// setHalfAP; longer moves only change the sound.
					if(Math.abs(dx) + Math.abs(dy) == 1){
						commander.setHalfAP();
						_activity.playSE(7);
					}else{
						_activity.playSE(8);
					}
					// Keeps the old position and the time of the move along with the new position.
					commander.setPrevPosition(new TacticsBossPoint2D(commander.getPosition()));
					commander.setPrevPositionMS(_process_ms);
					commander.setPosition(move_x,move_y,direction);
					
					// FormationLeaderの場合はフォーメーションを更新
					if(_model.getFormationItem() != null && _model.getFormationItem().Type > 0 && _model.getFormationItem().Leader == commander){
						updateFormationCommand();
					}
					
					TacticsBossFieldObject fo = _model.getFieldObjectByPosition(move_x, move_y);
					// The boss never opens chests or picks up potions.
					if(commander != boss && fo != null){
						// 宝箱やアイテムの取得
						switch(fo.getObjectType()){
						case 36:
							if(fo.getStatus() == 0){
								// チェスト開封
								fo.setStatus(1);
								// The chest's open time starts the 1000 ms timer after which the
								// field-object pass resets it and warps the occupant.
								fo.setStatusChangedMS(_process_ms);
								_activity.playSE(4);
							}
							break;
						case 37:
							if(fo.getStatus() == 0){
								// 取得でポーション追加
								fo.setStatus(1);
								// Potions stay at status 1 after pickup; nothing in this class
								// resets them.
								commander.incPotionNum();
								_activity.playSE(R.raw.se13);
							}
							break;
						}
					}
				}
				
				command.setProcessed(true);
				continue;
			}
			case 2:{
				// 方向転換 ---
				if(commander == null){
					continue;
				}

				int direction = command.getParameter(0);
				// Only the four right angles are accepted; any other value is ignored, but the
				// command still counts as processed.
				switch(direction){
				case 0:
				case 90:
				case 180:
				case 270:
					commander.setDirection(direction);
					break;
				}
						
				command.setProcessed(true);
				continue;
			}
			case 3:{
				// はじかれ移動 ---
				if(commander == null){
					continue;
				}
				
				// 他のプレイヤーがいる場合、キャンセル
				TacticsBossPlayer op = _model.getPlayerByPosition(command.getParameter(0),command.getParameter(1));
				if(op == null){
					int move_x = command.getParameter(0);
					int move_y = command.getParameter(1);

					commander.setPrevPosition(new TacticsBossPoint2D(commander.getPosition()));
					commander.setPrevPositionMS(_process_ms);
					commander.setPosition(move_x,move_y,commander.getDirection());
				
					TacticsBossFieldObject fo = _model.getFieldObjectByPosition(move_x, move_y);
					if(fo != null){
						// 宝箱やアイテムの取得
						switch(fo.getObjectType()){
						case 36:
							if(fo.getStatus() == 0){
								// チェスト開封
								fo.setStatus(1);
								fo.setStatusChangedMS(_process_ms);
								_activity.playSE(4);
							}
							break;
						case 37:
							if(fo.getStatus() == 0){
								// 取得でポーション追加
								fo.setStatus(1);
								commander.incPotionNum();
								_activity.playSE(R.raw.se13);
							}
							break;
						}
					}
				}
				
				command.setProcessed(true);
				continue;
			}
			case 4:{
				// ポーション使用
				if(commander != null){
					_activity.playSE(R.raw.se54);
					int target_id = command.getParameter(0);
					// Target 0 means no target: nothing happens and no potion is used, but the
					// command is marked processed.
					if(target_id != 0){
						TacticsBossPlayer target = _model.getPlayerByID(target_id);
						TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
						use_status.Status = 65;
						use_status.StartMS = _process_ms;
						commander.addPlayerStatus(use_status);
						
						// Using a potion on someone else counts as support.
						if(target_id != commander.getPlayerID()){
							commander.addSupport(1);
						}
						
						if(_activity.isHost() && target != null){
							TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
							cared_status.Status = 130;
							cared_status.StartMS = _process_ms;
							target.addPlayerStatus(cared_status);
							
							// 全回復
							int heal = (int)(target.getHPMax() - target.getHP());
							target.setHP((int)target.getHPMax());
							TacticsBossPlayerStatus heal_status = new TacticsBossPlayerStatus();
							heal_status.Status = 4;
							heal_status.StartMS = _process_ms;
							heal_status.Value = heal;
							target.addPlayerStatus(heal_status);
						}
						// The potion count drops on every instance, even though only the host
						// restores HP.
						commander.decPotionNum();
					}
				}
				command.setProcessed(true);
				continue;
			}
			case 5:{
				// アイテム使用
				if(commander != null && _activity.isOnGame()){
					command.setProcessed(true);
					int target_id;
					switch(command.getParameter(0)){
					// Single full heal on a living, present target; all instances add the visual
					// statuses, only the host restores HP.
					case 2:{
						// 単体全回復
						target_id = 0;
						if(_model != null){
							target_id = command.getParameter(1);
						}
						if(target_id != 0){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 66;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null && !target.isDead() && !target.isLost()){
								TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
								cared_status.Status = 130;
								cared_status.StartMS = _process_ms;
								target.addPlayerStatus(cared_status);
								
								if(_activity.isHost()){
									int heal = (int)(target.getHPMax() - target.getHP());
									target.setHP((int)target.getHPMax());
									TacticsBossPlayerStatus heal_status = new TacticsBossPlayerStatus();
									heal_status.Status = 4;
									heal_status.StartMS = _process_ms;
									heal_status.Value = heal;
									target.addPlayerStatus(heal_status);
								}
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se54);
						}
						break;
					}
					// Heals every living, present player except the boss, and counts as 10 item
					// uses.
					case 3:{
						// 全体全回復
						if(_model != null){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 67;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							for(TacticsBossPlayer target:_model.getPlayerList()){
								if(target != null && !target.isDead() && !target.isLost() && target.getPlayerID() != _activity.getBossID()){
									TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
									cared_status.Status = 131;
									cared_status.StartMS = _process_ms;
									target.addPlayerStatus(cared_status);
								}
							}
							
							if(_activity.isHost()){
								for(TacticsBossPlayer target:_model.getPlayerList()){
									if(target != null && !target.isDead() && !target.isLost() && target.getPlayerID() != _activity.getBossID()){
										int heal = (int)(target.getHPMax() - target.getHP());
										target.setHP((int)target.getHPMax());
										TacticsBossPlayerStatus heal_status = new TacticsBossPlayerStatus();
										heal_status.Status = 4;
										heal_status.StartMS = _process_ms;
										heal_status.Value = heal;
										target.addPlayerStatus(heal_status);
									}
								}
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se54);
						}
						break;
					}
					// Single revive on a non-boss target. A living target gets a standing 196 mark
					// unless it already has 196 or 197; processPlayer uses that mark the next time
					// the target's HP drops to 0.
					case 4:{
						// 単体リバイブ
						target_id = 0;
						if(_model != null){
							target_id = command.getParameter(1);
						}
						if(target_id != _activity.getBossID()){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 68;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null && !target.isDead()){
								boolean revival_setted = false;
								for(TacticsBossPlayerStatus status:target.getPlayerStatusList()){
									if(status.Valid && (status.Status == 197 || status.Status == 196)){
										revival_setted = true;
									}
								}
								if(!revival_setted){
									TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
									revivaled_status.Status = 196;
									revivaled_status.StartMS = _process_ms;
									target.addPlayerStatus(revivaled_status);
								}
							}
							
							// For a target already down, the host rolls now and applies the result
							// 130 ms later on the handler. The runnable reads the _process_ms
							// field when it runs, not when it was posted.
							if(_is_host && target != null && target.isDead()){
								// 倒れている場合、50%で復帰
								final TacticsBossPlayer player_in_handler = target;
								if(Math.random() < 0.5){
									_activity.getHandler().postDelayed(new Runnable(){
										@Override
										public void run() {
											// "9=1" reports a successful revival at half strength;
											// the other branch reports "9=0" and adds status 11.
											player_in_handler.setLastCommand("9=1");
											player_in_handler.setLastCommandNo(player_in_handler.getLastCommandNo() + 1);
											player_in_handler.revival(0.5, _process_ms);
											TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
											revivaled_status.Status = 132;
											revivaled_status.StartMS = _process_ms;
											player_in_handler.addPlayerStatus(revivaled_status);
										}
									}, 130);
								}else{
									_activity.getHandler().postDelayed(new Runnable(){
										@Override
										public void run() {
											player_in_handler.setLastCommand("9=0");
											player_in_handler.setLastCommandNo(player_in_handler.getLastCommandNo() + 1);
											TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
											revivaled_status.Status = 11;
											revivaled_status.StartMS = _process_ms;
											player_in_handler.addPlayerStatus(revivaled_status);
										}
									}, 130);
								}
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se47);
						}
						break;
					}
					// Full revive: downed players are brought back at full strength on the host
					// after 130 ms, and living ones get a 197 mark unless already marked.
					case 5:{
						// 全体リバイブ
						if(_model != null){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 69;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							for(TacticsBossPlayer target:_model.getPlayerList()){
								if(target != null && target != boss){
									if(target.isDead()){
										if(_is_host){
											final TacticsBossPlayer player_in_handler = target;
											_activity.getHandler().postDelayed(new Runnable(){
												@Override
												public void run() {
													player_in_handler.setLastCommand("9=1");
													player_in_handler.setLastCommandNo(player_in_handler.getLastCommandNo() + 1);
													player_in_handler.revival(1.0, _process_ms);
												}
											}, 130);
										}
										TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
										revivaled_status.Status = 133;
										revivaled_status.StartMS = _process_ms;
										target.addPlayerStatus(revivaled_status);
										continue;
									}
									
									boolean revival_setted = false;
									for(TacticsBossPlayerStatus status:target.getPlayerStatusList()){
										if(status.Valid && (status.Status == 197 || status.Status == 196)){
											revival_setted = true;
										}
									}
									if(!revival_setted){
										TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
										revivaled_status.Status = 197;
										revivaled_status.StartMS = _process_ms;
										target.addPlayerStatus(revivaled_status);
									}
								}
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se47);
						}
						break;
					}
					case 6:{
						// ボス弱体化
						if(_model != null){
							command.getParameter(1);
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 70;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(_activity.getBossID());
							if(target != null && target.getObjectType() == 19){
								// Scales max HP by 0.8 while keeping the HP ratio: HP 3000 of 5000
								// is 0.6, the new max is 4000 and HP becomes 2400. Repeated use
								// compounds, so two uses leave 0.64 of the stats.
								double hp_rate = target.getHP() / target.getHPMax();
								int hp_max = (int)(target.getHPMax() * 0.8);
								int hp = (int)(hp_max * hp_rate);
								target.setHPMax(hp_max);
								target.setHP(hp);
								target.setAttack(target.getAttack() * 0.8);
								target.setDeffence(target.getDeffence() * 0.8);
								target.setDex(target.getDex() * 0.8);
								
								TacticsBossPlayerStatus poison_status = new TacticsBossPlayerStatus();
								// Status 198 expires after 40000 ms in processPlayer.
								poison_status.Status = 198;
								poison_status.StartMS = _process_ms;
								target.addPlayerStatus(poison_status);
								
								TacticsBossPlayerStatus targeted_status = new TacticsBossPlayerStatus();
								targeted_status.Status = 134;
								targeted_status.StartMS = _process_ms;
								target.addPlayerStatus(targeted_status);
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se31);
						}
						break;
					}
					// Same weakening as item 6, but with statuses 199 and 135 and counted as 10
					// item uses.
					case 7:{
						// ボス弱体化
						if(_model != null){
							target_id = _activity.getBossID();
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 71;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null && target.getObjectType() == 19){
								double hp_rate = target.getHP() / target.getHPMax();
								int hp_max = (int)(target.getHPMax() * 0.8);
								int hp = (int)(hp_max * hp_rate);
								target.setHPMax(hp_max);
								target.setHP(hp);
								target.setAttack(target.getAttack() * 0.8);
								target.setDeffence(target.getDeffence() * 0.8);
								target.setDex(target.getDex() * 0.8);
								
								TacticsBossPlayerStatus poison_status = new TacticsBossPlayerStatus();
								poison_status.Status = 199;
								poison_status.StartMS = _process_ms;
								target.addPlayerStatus(poison_status);
								
								TacticsBossPlayerStatus targeted_status = new TacticsBossPlayerStatus();
								targeted_status.Status = 135;
								targeted_status.StartMS = _process_ms;
								target.addPlayerStatus(targeted_status);
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se31);
						}
						break;
					}
					case 8:{
						// 雷：ボスにHPの1/8のダメージ
						if(_model != null){
							command.getParameter(1);
						}
						target_id = _activity.getBossID();
						if(target_id == _activity.getBossID()){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 72;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							TacticsBossPlayerStatus thunder_status = new TacticsBossPlayerStatus();
							thunder_status.Status = 136;
							thunder_status.StartMS = _process_ms;
							target.addPlayerStatus(thunder_status);
							
							if(_activity.isHost() && target != null && target.getObjectType() == 19){
								// Deals an eighth of max HP, capped at current HP; HPMax 4000
								// gives 500. Only the host changes HP.
								int damage = (int)(target.getHPMax() / 8.0);
								if(damage > target.getHP()){
									damage = (int)target.getHP();
								}
								target.setHP((int)(target.getHP() - damage));
								TacticsBossPlayerStatus damaged_status = new TacticsBossPlayerStatus();
								damaged_status.Status = 3;
								damaged_status.StartMS = _process_ms;
								damaged_status.Value = damage;
								target.addPlayerStatus(damaged_status);
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se109);
						}
						break;
					}
					case 9:{
						// 雷：ボスにHPの1/4のダメージ
						if(_model != null){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 73;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							// Deals a quarter of max HP on the host, only while the boss is alive;
							// HPMax 4000 gives 1000.
							if(boss != null && !boss.isDead()){
								TacticsBossPlayerStatus thunder_status = new TacticsBossPlayerStatus();
								thunder_status.Status = 137;
								thunder_status.StartMS = _process_ms;
								boss.addPlayerStatus(thunder_status);
								
								if(_activity.isHost()){
									int damage = (int)(boss.getHPMax() / 4.0);
									if(damage > boss.getHP()){
										damage = (int)boss.getHP();
									}
									boss.setHP((int)(boss.getHP() - damage));
									TacticsBossPlayerStatus damaged_status = new TacticsBossPlayerStatus();
									damaged_status.Status = 3;
									damaged_status.StartMS = _process_ms;
									damaged_status.Value = damage;
									boss.addPlayerStatus(damaged_status);
								}
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se109);
						}
						break;
					}
					case 10:{
						// AP回復
						target_id = 0;
						if(_model != null){
							target_id = command.getParameter(1);
						}
						if(target_id != 0){
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null){
								TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
								use_status.Status = 66;
								use_status.StartMS = _process_ms;
								commander.addPlayerStatus(use_status);
								
								TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
								cared_status.Status = 130;
								cared_status.StartMS = _process_ms;
								target.addPlayerStatus(cared_status);
								
								// Adds half of APMax, or only the missing AP when getAPMeter() is
								// above 0.5; with APMax 60, an AP of 40 and a meter above 0.5, it
								// adds 20 and reaches 60.
								double dap = target.getAPMax() / 2.0;
								if(target.getAPMeter() > 0.5){
									dap = (int)(target.getAPMax() - target.getAP());
								}
								double ap = target.getAP() + dap;
								target.setAP(ap);
								
								commander.addUseItem(1);
								_activity.playSE(R.raw.se54);
							}
						}
						break;
					}
					// Adds status 203 to the target; processPlayer then sets its APMax to 25 on
					// every tick while the status is in its list, without checking Valid or
					// expiring it.
					case 11:{
						target_id = command.getParameter(1);
						if(_model.getPlayerByID(target_id) != null){
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 75;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayerStatus target_status = new TacticsBossPlayerStatus();
							target_status.Status = 139;
							target_status.StartMS = _process_ms;
							target.addPlayerStatus(target_status);
							
							TacticsBossPlayerStatus set_status = new TacticsBossPlayerStatus();
							set_status.Status = 203;
							set_status.StartMS = _process_ms;
							target.addPlayerStatus(set_status);
							
							commander.addUseItem(10);
							_activity.playSE(R.raw.se54);
						}
						break;
					}
					case 12:{
						// 単体SP回復
						target_id = 0;
						if(_model != null){
							target_id = command.getParameter(1);
						}
						if(target_id != 0){
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null){
								TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
								use_status.Status = 76;
								use_status.StartMS = _process_ms;
								commander.addPlayerStatus(use_status);
								
								TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
								cared_status.Status = 140;
								cared_status.StartMS = _process_ms;
								target.addPlayerStatus(cared_status);
								// Sets SP to 1000 directly; the item use is counted even when the
								// target ID is unknown.
								target.setSP(1000.0);
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se54);
						}
						break;
					}
					case 13:{
						// 全体SP回復
						if(_model != null){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 77;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							for(TacticsBossPlayer target:_model.getPlayerList()){
								// Only players with positive IDs are refilled.
								if(target != null && target.getPlayerID() > 0){
									TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
									cared_status.Status = 141;
									cared_status.StartMS = _process_ms;
									target.addPlayerStatus(cared_status);
									target.setSP(1000.0);
								}
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se54);
						}
						break;
					}
					case 14:{
						// 全体HP/SP回復と状態異常の解除
						if(_model != null){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 78;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							for(TacticsBossPlayer target:_model.getPlayerList()){
								if(target != null && !target.isDead() && target.getPlayerID() != _activity.getBossID()){
									TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
									cared_status.Status = 142;
									cared_status.StartMS = _process_ms;
									target.addPlayerStatus(cared_status);
									target.setHP((int)target.getHPMax());
									target.setSP(1000.0);
									
									// Also ends statuses 207 to 210 on each refreshed player.
									for(TacticsBossPlayerStatus status:target.getPlayerStatusList()){
										if(status.Valid){
											switch(status.Status){
											case 207:
											case 208:
											case 209:
											case 210:
												status.Valid = false;
												break;
											}
										}
									}
								}
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se54);
						}
						break;
					}
					// Items 15 to 18 put status 207, 208, 209 or 210 on the boss. In processPlayer
					// 207 deals 1/40 of max HP every 4 s for 16 s and 208 deals 1/20 for 40 s; in
					// command 11, 209 or 210 on the boss gives its targets a 30% or 70% dodge
					// chance.
					case 15:{
						if(_model != null){
							target_id = _activity.getBossID();
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 79;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null && target.getObjectType() == 19){
								TacticsBossPlayerStatus poison_status = new TacticsBossPlayerStatus();
								poison_status.Status = 207;
								poison_status.StartMS = _process_ms;
								target.addPlayerStatus(poison_status);
								
								TacticsBossPlayerStatus targeted_status = new TacticsBossPlayerStatus();
								targeted_status.Status = 143;
								targeted_status.StartMS = _process_ms;
								target.addPlayerStatus(targeted_status);
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se25);
						}
						break;
					}
					case 16:{
						if(_model != null){
							target_id = _activity.getBossID();
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 80;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null && target.getObjectType() == 19){
								TacticsBossPlayerStatus poison_status = new TacticsBossPlayerStatus();
								poison_status.Status = 208;
								poison_status.StartMS = _process_ms;
								target.addPlayerStatus(poison_status);
								
								TacticsBossPlayerStatus targeted_status = new TacticsBossPlayerStatus();
								targeted_status.Status = 144;
								targeted_status.StartMS = _process_ms;
								target.addPlayerStatus(targeted_status);
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se25);
						}
						break;
					}
					case 17:{
						if(_model != null){
							target_id = _activity.getBossID();
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 81;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null && target.getObjectType() == 19){
								TacticsBossPlayerStatus poison_status = new TacticsBossPlayerStatus();
								poison_status.Status = 209;
								poison_status.StartMS = _process_ms;
								target.addPlayerStatus(poison_status);
								
								TacticsBossPlayerStatus targeted_status = new TacticsBossPlayerStatus();
								targeted_status.Status = 145;
								targeted_status.StartMS = _process_ms;
								target.addPlayerStatus(targeted_status);
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se25);
						}
						break;
					}
					case 18:{
						if(_model != null){
							target_id = _activity.getBossID();
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 82;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							TacticsBossPlayer target = _model.getPlayerByID(target_id);
							if(target != null && target.getObjectType() == 19){
								TacticsBossPlayerStatus poison_status = new TacticsBossPlayerStatus();
								poison_status.Status = 210;
								poison_status.StartMS = _process_ms;
								target.addPlayerStatus(poison_status);
								
								TacticsBossPlayerStatus targeted_status = new TacticsBossPlayerStatus();
								targeted_status.Status = 146;
								targeted_status.StartMS = _process_ms;
								target.addPlayerStatus(targeted_status);
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se25);
						}
						break;
					}
					// Items 19 and 20 give party members status 211 or 212, which command 10 turns
					// into status 147 or 148 on the boss when they attack.
					case 19:{
						if(_model != null){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 83;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							for(TacticsBossPlayer target:_model.getPlayerList()){
								if(target != null && !target.isDead() && target.getPlayerID() != _activity.getBossID()){
									TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
									cared_status.Status = 211;
									cared_status.StartMS = _process_ms;
									target.addPlayerStatus(cared_status);
								}
							}
							commander.addUseItem(1);
							_activity.playSE(R.raw.se29);
						}
						break;
					}
					case 20:{
						if(_model != null){
							TacticsBossPlayerStatus use_status = new TacticsBossPlayerStatus();
							use_status.Status = 84;
							use_status.StartMS = _process_ms;
							commander.addPlayerStatus(use_status);
							
							for(TacticsBossPlayer target:_model.getPlayerList()){
								if(target != null && !target.isDead() && target.getPlayerID() != _activity.getBossID()){
									TacticsBossPlayerStatus cared_status = new TacticsBossPlayerStatus();
									cared_status.Status = 212;
									cared_status.StartMS = _process_ms;
									target.addPlayerStatus(cared_status);
								}
							}
							commander.addUseItem(10);
							_activity.playSE(R.raw.se29);
						}
						break;
					}
					}
				}
				continue;
			}
			case 6:{
				// パンチ：向いている方向に4マス分の攻撃エフェクト
				if(commander != null){
					command.setProcessed(true);
					_activity.playSE(2);
					
					double start_x = commander.getLeftCol();
					double start_y = commander.getTopRow();
					double dx = 0.0;
					double dy = 0.0;
					// Direction 0 points up (dy -1) and angles run clockwise; any other direction
					// leaves dx and dy at 0.
					switch(commander.getDirection()){
					case 0:
						dx = 0.0;
						dy = -1.0;
						break;
					case 90:
						dx = 1.0;
						dy = 0.0;
						break;
					case 180:
						dx = 0.0;
						dy = 1.0;
						break;
					case 270:
						dx = -1.0;
						dy = 0.0;
						break;
					}
					
					// Places up to four punch squares ahead of the attacker, skipping cells off
					// the field; facing 90 from column 6 on a 9-column field gives only columns 7
					// and 8.
					for(int i=1;i<=4;i++){
						double obj_x = start_x + i * dx;
						double obj_y = start_y + i * dy;
						if(obj_x >= 0.0 && obj_x < _model.getFieldCols() && obj_y >= 0.0 && obj_y < _model.getFieldRows()){
							TacticsBossExtraObject obj = new TacticsBossExtraObject();
							obj.setObjectType(49);
							obj.setPosition(obj_x, obj_y);
							obj.setDirection(commander.getDirection());
							obj.setVector(dx, dy);
							obj.setCreatedMS(_model.getWorldProcessMS());
							obj.setProcessMS(0);
							obj.setPlayerID(commander.getPlayerID());
							_model.addExtraObject(obj);
						}
					}
				}
				continue;
			}
			case 7:{
				// 大砲攻撃
				if(commander == null){
					continue;
				}
				
				command.setProcessed(true);
				
				// The command is marked processed even when no field object stands at the firing
				// cell.
				TacticsBossFieldObject cannon = _model.getFieldObjectByPosition(command.getParameter(0), command.getParameter(1));
				if(cannon == null){
					continue;
				}
				
				double fire_x = command.getParameter(0) + 0.5;
				double fire_y = command.getParameter(1) + 0.5;
				double land_x = command.getParameter(2) + 0.5;
				double land_y = command.getParameter(3) + 0.5;
				
				double dx = land_x - fire_x;
				double dy = land_y - fire_y;
				double distance = Math.sqrt(dx * dx + dy * dy);
				// acos gives 0 to 180 degrees measured from +x; because screen y grows downward,
				// dy > 0 is flipped to 360 - deg, so up is 90 and down is 270.
				double deg = Math.acos(dx / distance) / Math.PI * 180;
				if(dy > 0){
					// 360度回転
					deg = 360 - deg;
				}
				// 22.5ずれる
				int direction = (int)Math.floor((22.5 + deg) / 45);
				if(direction > 7){
					direction = 0;
				}
				cannon.setDirection(direction * 45);
				cannon.setStatus(1);
				cannon.setStatusChangedMS(_process_ms);
				
				_activity.playSE(R.raw.se59);

				// 大砲の弾を重ねる
				TacticsBossExtraObject obj = new TacticsBossExtraObject();
				obj.setObjectType(50);
				obj.setStatus(0);
				obj.setCreatedMS(_process_ms);
				obj.setPosition(fire_x, fire_y);
				obj.setCreatedPosition(fire_x, fire_y);
				obj.setDestination(land_x, land_y);
				// Stores a unit vector, which the flight code scales by age / 200.
				obj.setVector(dx/distance,dy/distance);
				obj.setPlayerID(commander.getPlayerID());
				_model.addExtraObject(obj);

				continue;
			}
			case 8:{
				// セリフ
				if(commander != null){
					command.setProcessed(true);

					int talk_no = command.getParameter(0);
					// The talk number is category times 100 plus index: 305 is shown, while 300
					// and 5 are ignored because one part is 0.
					int talk_cat = talk_no / 100;
					int talk_index = talk_no % 100;
					
					if(talk_cat > 0 && talk_index > 0){
						commander.setTalk(talk_no, _process_ms);
					}
				}
				continue;
			}
			case 9:{
				// 座標と向きのセット
				if(commander == null){
					continue;
				}

				// 移動
				int move_x = command.getParameter(0);
				int move_y = command.getParameter(1);
				int direction = command.getParameter(2);
				// A clearing of the previous position marks this as a direct placement rather than
				// a move.
				commander.setPrevPosition(null);
				commander.setPrevPositionMS(0);
				commander.setPosition(move_x,move_y,direction);
				command.setProcessed(true);
				continue;
			}
			case 10:{
				// ボスへの攻撃
				if(commander == null){
					continue;
				}
				// 212 on the attacker always gives 2, while 211 gives 1 only if no 212 has been
				// seen earlier in the list.
				int kyuuso = 0;

				List<TacticsBossPlayerStatus> status_list = commander.getPlayerStatusList();
				for(TacticsBossPlayerStatus status:status_list){
					status.ProcessMS = _process_ms - status.StartMS;
					switch(status.Status){
					case 211:
						if(kyuuso == 0){
							kyuuso = 1;
						}
						break;
					case 212:
						kyuuso = 2;
						break;
					}
				}
				
				// Direct attacks use the same chain rules as punches, with damage kind 0, and run
				// only on the host.
				if(_is_host && boss != null){
					int chain = 0;
					if(_chain_attack_start_ms > 0){
						// 3秒以上たったメンバーを排除
						if((_process_ms - _last_chain_attack_ms) > CHAIN_ATTACK_SPAN_MS){
							_chain_attack_start_ms = 0;
							_last_chain_attack_ms = 0;
							_chain_attack_player_list = null;
						}else{
							// 同じ攻撃者以外のなら、チェインカウントを追加
							boolean valid = true;
							for(TacticsBossPlayer p:_chain_attack_player_list){
								if(commander == p){
									// 攻撃者がいるなら加算しない
									valid = false;
								}
							}
							if(valid){
								_last_chain_attack_ms = _process_ms;
								_chain_attack_player_list.add(commander);
								chain = _chain_attack_player_list.size();
							}
						}
					}else{
						_chain_attack_start_ms = _process_ms;
						_last_chain_attack_ms = _process_ms;
						_chain_attack_player_list = new ArrayList<TacticsBossPlayer>();
						_chain_attack_player_list.add(commander);
					}
					
					int damage = TacticsBossDamage.getEnemyDamage(boss, commander, 0, _activity.getGameSetting(), 1.0f,chain);

					_activity.addConsoleLog("attack:" + damage +"/" + commander.getPlayerID());
					showDamage(boss, damage);

					if(chain > 1){
						// チェイン攻撃あり
						_model.setChainAttackItem(_process_ms, chain, damage);
						sendSystemCommand("6=" + chain + "=" + damage);
						
						if(chain == 4){
							_chain_attack_start_ms = 0;
							_last_chain_attack_ms = 0;
							_chain_attack_player_list = null;
						}
					}
					
					_activity.playSE(R.raw.pzb_enemy_damage);
					
					commander.addTotalDamage(damage);
					if(boss.getHP() == 0){
						_activity.setFiID(String.valueOf(commander.getPlayerID()));
					}
				}

				
				TacticsBossPlayerStatus kyuuso_status = new TacticsBossPlayerStatus();
				switch(kyuuso){
				case 1:
					kyuuso_status = new TacticsBossPlayerStatus();
					kyuuso_status.Status = 147;
					kyuuso_status.StartMS = _process_ms;
					break;
				case 2:
					kyuuso_status = new TacticsBossPlayerStatus();
					kyuuso_status.Status = 148;
					kyuuso_status.StartMS = _process_ms;
					break;
				}
				
				if(kyuuso_status != null){
					boss.addPlayerStatus(kyuuso_status);
				}
				
				if(_is_host && commander.getObjectType() == 19) {
				}
				
				command.setProcessed(true);
				continue;
			}
			case 11:{
				// ボスからプレイヤーへの攻撃
				if(commander == null){
					continue;
				}
				// The dodge chance is read from statuses on the attacker: 209 sets 0.3 unless a
				// chance is already set, and 210 always sets 0.7.
				TacticsBossPlayer target_player = command.getTarget();
				
				if(_activity.isHost() && target_player != null){
					// 回避率の判定
					double doudge_p = 0.0;
					for(TacticsBossPlayerStatus status:commander.getPlayerStatusList()){
						if(status.Valid){
							switch(status.Status){
							case 209:
								if(doudge_p == 0.0){
									doudge_p = 0.3;
								}
								break;
							case 210:
								doudge_p = 0.7;
								break;
							}
						}
					}
					
					boolean attack = true;
					if(doudge_p > 0.0 && Math.random() <= doudge_p){
						attack = false;
					}
					
					if(attack){
						// ダメージ処理
						int damage = TacticsBossDamage.getPlayerDamage(commander, target_player, 0, _activity.getGameSetting(), 1.0f);
						showDamage(target_player, damage);
						_activity.playSE(R.raw.pzb_player_damage);
					}else{
						// 回避
						TacticsBossPlayerStatus dodge_status = new TacticsBossPlayerStatus();
						dodge_status.Status = 5;
						dodge_status.StartMS = _model.getWorldProcessMS();
						dodge_status.ProcessSpanMS = 1200;
						target_player.addPlayerStatus(dodge_status);
						// A dodge gives the target status 5 for 1200 ms and reports "10" as its
						// next command.
						target_player.setLastCommand("10");
						target_player.setLastCommandNo(target_player.getLastCommandNo() + 1);
					}
				}

				// The attacker turns to the given direction on every instance, whether or not
				// damage was dealt.
				int direction2 = command.getParameter(0);
				
				commander.setDirection(direction2);
						
				command.setProcessed(true);
				continue;
			}
			case 12:{
				// ボスのはじき攻撃
				if(_activity.isHost() && commander != null && commander.getPlayerID() == _activity.getBossID()){
					int row = _model.getFieldRows();
					int col = _model.getFieldCols();
					int ex = commander.getLeftCol();
					int ey = commander.getTopRow();
					ArrayList<TacticsBossPlayer> players = TacticsBossEnemyAction.getTargetPlayers(_model, ex, ey);
					int count = players.size();
					for(int i=0;i<count;i++){
						TacticsBossPlayer target_player = players.get(i);
						int px = target_player.getLeftCol();
						int py = target_player.getTopRow();
						int y = py;
						int x = px;
						
						// ボスから見た方向
						int direction;
						// Direction is judged against the boss's top-left cell, with ex + 1 and ey
						// + 1 as its far edges: above is 0, right 90, below 180, otherwise 270.
						if(py < ey){
							direction = 0;
						}else if(px > ex + 1){
							direction = 90;
						}else if(py > ey + 1){
							direction = 180;
						}else{
							direction = 270;
						}
						
						// はじき先を決める（端にいる場合ははじかない）
						switch(direction){
						// Pushes two cells, or one if the second is blocked; a player on the edge
						// is skipped and one a cell away lands on the edge. With py 5 pushed up, y
						// becomes 3, or 4 if 3 is blocked.
						case 0:
							if(y == 0){
								continue;
							}
							if(y == 1){
								y = 0;
							}else{
								y = py - 2;
								if(!_model.canMove(x, y)){
									y = py - 1;
								}
							}
							break;
						case 90:
							if(x == col - 1){
								continue;
							}
							if(x == col - 2){
								x = col - 1;
							}else{
								x = px + 2;
								if(!_model.canMove(x, y)){
									x = px + 1;
								}
							}
							break;
						case 180:
							if(y == row - 1){
								continue;
							}
							if(y == row - 2){
								y = row - 1;
							}else{
								y = py + 2;
								if(!_model.canMove(x, y)){
									y = py + 1;
								}
							}
							break;
						case 270:
							if(x == 0){
								continue;
							}
							if(x == 1){
								x = 0;
							}else{
								x = px - 2;
								if(!_model.canMove(x, y)){
									x = px - 1;
								}
							}
							break;
						}
						
						// If the final cell is blocked too, no push is sent. The push and the
						// follow-up attack both carry the target's next command number, and the
						// attack is sent with an extra argument of 100.
						if(_model.canMove(x, y)){
							TacticsBossGameCommand striked_command1 = TacticsBossGameCommand.createStrikedMoveCommand(target_player, x, y, direction);
							striked_command1.setNo(target_player.getLastCommandNo() + 1);
							_processer.sendCommand(striked_command1);
							
							TacticsBossGameCommand striked_command2 = TacticsBossGameCommand.createBossAttackCommand(commander, target_player, direction);
							striked_command2.setNo(target_player.getLastCommandNo() + 1);
							_processer.sendCommand(striked_command2, 100);
						}
					}
					command.setProcessed(true);
				}
				continue;
			}
			case 13:{
				if(commander == null){
					continue;
				}
				TacticsBossPlayer target_player = command.getTarget();
				
				if(_activity.isHost() && target_player != null){
					// ダメージ処理
					int damage = TacticsBossDamage.getPlayerDamage(commander, target_player, 6, _activity.getGameSetting(), 1.0f);
					showDamage(target_player, damage);
					
					_activity.playSE(R.raw.pzb_player_damage);
				}
									
				int move_x = command.getParameter(0);
				int move_y = command.getParameter(1);
				int direction2 = command.getParameter(2);
				commander.setPrevPosition(new TacticsBossPoint2D(commander.getPosition()));
				commander.setPrevPositionMS(_process_ms);
				commander.setPosition(move_x, move_y, direction2);
				
				command.setProcessed(true);
				continue;
			}
			case 20:{
				// ボスの範囲攻撃 ---
				if(commander != null){
					command.setProcessed(true);
					
					// ボスの占有範囲
					int min_x = commander.getLeftCol();
					int min_y = commander.getTopRow();
					int max_x = commander.getRightCol();
					int max_y = commander.getBottomRow();
					
					int no = command.getParameter(0);

					// SE再生
					_activity._handler.postDelayed(_activity._runnablePlaySeDanger, 0);
					_activity._handler.postDelayed(_activity._runnablePlaySeDanger, 500);
					_activity._handler.postDelayed(_activity._runnablePlaySeDanger, 1000);
					
					switch(no){
					case 1:
						_activity.setSeArea(R.raw.tcb_se_fire);
						break;
					case 2:
						_activity.setSeArea(R.raw.se29);
						break;
					case 3:
						_activity.setSeArea(R.raw.se43);
						break;
					case 4:
						_activity.setSeArea(R.raw.se109);
						break;
					}
					_activity._handler.postDelayed(_activity._runnablePlaySeArea, 1500);
					
					switch(no){
					case 1:
						// 「剣」ボス攻撃
						commander.setExtraAttackStatus(1);
						commander.setExtraAttackStartMS(_process_ms);
						// 進行方向から攻撃ポイントを割り出し
						switch(commander.getDirection()){
						case 0:
							// Builds a fan of five rows beyond the boss: row i spans j from -i to
							// i+1, so widths are 2, 4, 6, 8 and 10. Facing 0, row min_y-1 covers
							// min_x to min_x+1 and row min_y-5 covers min_x-4 to min_x+5.
							for(int i=0;i<5;i++){
								for(int j=-i;j<=i+1;j++){
									int fx = min_x + j;
									int fy = min_y - 1 - i;
									if(fx < 0 || fx >= field_cols || fy < 0 || fy >= field_rows){
										continue;
									}
									
									TacticsBossExtraObject obj = new TacticsBossExtraObject();
									obj.setObjectType(51);
									obj.setPosition(fx, fy);
									// 予定地を表すのでCreatedPositionにセット
									obj.setCreatedPosition(fx, fy);
									obj.setStatus(0);
									obj.setCreatedMS(_process_ms);
									_model.addExtraObject(obj);
								}
							}
							break;
						case 90:
							for(int i=0;i<5;i++){
								for(int j=-i;j<=i+1;j++){
									int fx = max_x + 1 + i;
									int fy = min_y + j;
									if(fx < 0 || fx >= field_cols || fy < 0 || fy >= field_rows){
										continue;
									}
									
									TacticsBossExtraObject obj = new TacticsBossExtraObject();
									obj.setObjectType(51);
									obj.setPosition(fx, fy);
									// 予定地を表すのでCreatedPositionにセット
									obj.setCreatedPosition(fx, fy);
									obj.setStatus(0);
									obj.setCreatedMS(_process_ms);
									_model.addExtraObject(obj);
								}
							}
							break;
						case 180:
							for(int i=0;i<5;i++){
								for(int j=-i;j<=i+1;j++){
									int fx = min_x + j;
									int fy = max_y + 1 + i;
									if(fx < 0 || fx >= field_cols || fy < 0 || fy >= field_rows){
										continue;
									}
									
									TacticsBossExtraObject obj = new TacticsBossExtraObject();
									obj.setObjectType(51);
									obj.setPosition(fx, fy);
									// 予定地を表すのでCreatedPositionにセット
									obj.setCreatedPosition(fx, fy);
									obj.setStatus(0);
									obj.setCreatedMS(_process_ms);
									_model.addExtraObject(obj);
								}
							}
							break;
						case 270:
							for(int i=0;i<5;i++){
								for(int j=-i;j<=i+1;j++){
									int fx = min_x - 1 - i;
									int fy = min_y + j;
									if(fx < 0 || fx >= field_cols || fy < 0 || fy >= field_rows){
										continue;
									}
									
									TacticsBossExtraObject obj = new TacticsBossExtraObject();
									obj.setObjectType(51);
									obj.setPosition(fx, fy);
									// 予定地を表すのでCreatedPositionにセット
									obj.setCreatedPosition(fx, fy);
									obj.setStatus(0);
									obj.setCreatedMS(_process_ms);
									_model.addExtraObject(obj);
								}
							}
							break;
						}

						break;
					case 2:{
						// 「火」ボス攻撃
						commander.setExtraAttackStatus(2);
						commander.setExtraAttackStartMS(_process_ms);
						
						// ボスの位置を通る縦2列と横2列（ボスのマスは除く）
						int row = 11;
						
						int ey = min_y;
						int ex = min_x;
						for(int i=0;i<20;i++){
							int x;
							int y;
							if(i < row){
								x = ex;
								y = i;
								// Skips the boss's own two rows and columns. The inner loop then
								// adds the neighbouring column or row, so a boss at (4,5) marks
								// columns 4 and 5 on 9 rows each, plus rows 5 and 6 on 7 columns
								// each.
								if(y == ey || y == ey + 1){
									continue;
								}
							}else{
								x = i - row;
								y = ey;
								if(x == ex || x == ex + 1){
									continue;
								}
							}
							
							for(int j=0;j<2;j++){
								int xPlus;
								int yPlus;
								if(i < row){
									xPlus = j;
									yPlus = 0;
								}else{
									xPlus = 0;
									yPlus = j;
								}
								x += xPlus;
								y += yPlus;
								TacticsBossExtraObject obj = new TacticsBossExtraObject();
								obj.setObjectType(52);
								obj.setPosition(x, y);
								// 予定地を表すのでCreatedPositionにセット
								obj.setCreatedPosition(x, y);
								obj.setStatus(0);
								obj.setCreatedMS(_process_ms);
								_model.addExtraObject(obj);
							}
						}
						break;
					}
					case 3:{
						// 「風」ボス攻撃
						commander.setExtraAttackStatus(3);
						commander.setExtraAttackStartMS(_process_ms);
						
						// 攻撃範囲は9x11のフィールド内
						int col = 9;
						int row = 11;
						
						int ey = min_y;
						int ex = min_x;
						int x = 0;
						
						// Marks rows above the boss first, then rows below. Going up, row ey-yi
						// gets cells ex-yi-1, ex-yi, ex+yi and ex+yi+1; reaching y -1 switches
						// direction with yi back to 1. With ey 3 there are 4 upward steps and 6
						// downward ones, and the final 11th step reaches y 11.
						int yi = 1;
						boolean up = true;
						int end = 4;
						for(int i=0;i<row;i++){
							// 縦のループ
							int y;
							int xPlus;
							if(up){
								y = ey - yi;
								xPlus = -1;
								if(y == -1){
									up = false;
									yi = 1;
									continue;
								}
							}else{
								y = ey + 1 + yi;
								xPlus = 1;
								if(y == row){
									end = 2;
								}
							}

							for(int j=0;j<end;j++){
								// 横のループ
								if(end == 2){
									if(j==0){
										y = ey;
										x = ex - 1;
									}else{
										y = ey + 1;
										x = ex + 2;
									}
								}else{
									switch(j){
									case 0:
										x = ex - yi;
										break;
									case 1:
										x = ex + yi + 1;
										break;
									case 2:
										x = ex - yi + xPlus;
										break;
									case 3:
										x = ex + yi + 1 + xPlus;
										break;
									}
								}
								// Only columns are checked here; the row values come from the walk
								// above.
								if(x <= -1 || x >= col){
									continue;
								}
								
								TacticsBossExtraObject obj = new TacticsBossExtraObject();
								obj.setObjectType(53);
								obj.setPosition(x, y);
								// 予定地を表すのでCreatedPositionにセット
								obj.setCreatedPosition(x, y);
								obj.setStatus(0);
								obj.setCreatedMS(_process_ms);
								_model.addExtraObject(obj);
							}
							
							yi++;
						}
						break;
					}
					case 4:{
						// 「氷」ボス攻撃
						commander.setExtraAttackStatus(2);
						commander.setExtraAttackStartMS(_process_ms);
						
						// 固定数のマスがパラメータで来るので、それをセット
						int t_num = (command.getParameterList().size() - 1) / 2;
						for(int i=0;i<t_num;i++){
							int t_x = command.getParameter(i * 2 + 1);
							int t_y = command.getParameter(i * 2 + 2);
							TacticsBossExtraObject obj = new TacticsBossExtraObject();
							obj.setObjectType(54);
							obj.setPosition(t_x, t_y);
							// 予定地を表すのでCreatedPositionにセット
							obj.setCreatedPosition(t_x, t_y);
							obj.setStatus(0);
							obj.setCreatedMS(_process_ms);
							_model.addExtraObject(obj);
						}
						break;
					}
					}
				}
				continue;
			}
			case 21:{
				// 状態異常エリアの設置
				if(commander != null){
					switch(command.getParameter(0)){
					case 101:
						// Same pair layout as the ice attack: 101 places type-55 squares and 102
						// places type-56 squares; other codes place nothing but are still marked
						// processed.
						if(command.getParameterList() != null){
							int t_num = (command.getParameterList().size() - 1) / 2;
							for(int i=0;i<t_num;i++){
								int t_x = command.getParameter(i * 2 + 1);
								int t_y = command.getParameter(i * 2 + 2);
								TacticsBossExtraObject obj = new TacticsBossExtraObject();
								obj.setObjectType(55);
								obj.setPosition(t_x, t_y);
								obj.setCreatedPosition(t_x, t_y);
								obj.setStatus(0);
								obj.setCreatedMS(_process_ms);
								_model.addExtraObject(obj);
							}
						}
						break;
					case 102:
						if(command.getParameterList() != null){
							int t_num = (command.getParameterList().size() - 1) / 2;
							for(int i=0;i<t_num;i++){
								int t_x = command.getParameter(i * 2 + 1);
								int t_y = command.getParameter(i * 2 + 2);
								TacticsBossExtraObject obj = new TacticsBossExtraObject();
								obj.setObjectType(56);
								obj.setPosition(t_x, t_y);
								obj.setCreatedPosition(t_x, t_y);
								obj.setStatus(0);
								obj.setCreatedMS(_process_ms);
								_model.addExtraObject(obj);
							}
						}
						break;
					}
					command.setProcessed(true);
				}
				continue;
			}
			case 101:{
				if(commander == null){
					continue;
				}

				command.setProcessed(true);
				
				if(_activity.isHost()){
					int formation_type = command.getParameter(0);
				
					int exec_formation_type = -1;
					switch(formation_type){
					case 0:
						// クリア
						_model.setFormationItem(null);
						updateFormationCommand();
						exec_formation_type = 0;
						break;
					case 1:
						// 攻撃
						TacticsBossGameModel.FormationItem item_a = _model.new FormationItem(_model,commander,1);
						// リーダーのフォーメーション開始時間を作成時間とする
						if(commander.getFormationStartMS() < 1){
							commander.setFormationStartMS(_model.getWorldProcessMS());
						}
						item_a.setCreatedMS(commander.getFormationStartMS());
						_model.setFormationItem(item_a);
						updateFormationCommand();
						
						exec_formation_type = 1;
						break;
					case 2:
						// 守備
						TacticsBossGameModel.FormationItem item_d = _model.new FormationItem(_model,commander,2);
						// リーダーのフォーメーション開始時間を作成時間とする
						if(commander.getFormationStartMS() < 1){
							commander.setFormationStartMS(_model.getWorldProcessMS());
						}
						item_d.setCreatedMS(commander.getFormationStartMS());
						_model.setFormationItem(item_d);
						updateFormationCommand();
						
						exec_formation_type = 2;
						break;
					}
				}else{
					// Non-host instances build the same formation item for types 1 and 2, so their
					// state matches the host's.
					int formation_type = command.getParameter(0);
					switch(formation_type){
					case 0:
						// クリア
						_model.setFormationItem(null);
						updateFormationCommand();
						break;
					case 1:
					case 2:
						// 攻撃/守備
						TacticsBossGameModel.FormationItem item_a = _model.new FormationItem(_model,commander,formation_type);
						// リーダーのフォーメーション開始時間を作成時間とする
						if(commander.getFormationStartMS() < 1){
							commander.setFormationStartMS(_model.getWorldProcessMS());
						}
						item_a.setCreatedMS(commander.getFormationStartMS());
						_model.setFormationItem(item_a);
						updateFormationCommand();
						break;
					}
				}
							
				continue;
			}
			case 102:{
				// フォーメーション攻撃の集計
				if(_model.getFormationAttackStartMS() < 1){
					_model.setFormationAttackStartMS(_model.getWorldProcessMS());
					_model.setFormationAttack(0);
					_model.setFormationAttackDamage(0);
				}
				int formation_damage = command.getParameter(0);
				_model.setFormationAttack(_model.getFormationAttack() + 1);
				_model.setFormationAttackDamage(_model.getFormationAttackDamage() + formation_damage);

				command.setProcessed(true);
				continue;
			}
			}
		}

		// Runs on every game tick, even when no command changed anything.
		_processer.onGameModelUpdated(_model);
	}

	/**
	 * Dead players take no damage. Damage is capped at current HP, so 80 against 50 HP removes 50
	 * and records 50 in a status 3 that processPlayer expires after 1000 ms.
	 */
	private void showDamage(TacticsBossPlayer player,int damage){
		if(player.isDead()){
			return;
		}
		if(damage > player.getHP()){
			damage = (int)player.getHP();
		}
		player.setHP((int)player.getHP() - damage);
		
		TacticsBossPlayerStatus damaged_status = new TacticsBossPlayerStatus();
		damaged_status.Status = 3;
		damaged_status.StartMS = _process_ms;
		damaged_status.Value = damage;
		player.addPlayerStatus(damaged_status);		
	}
	
	private void updateFormationCommand(){
		int type = -1;
		TacticsBossPlayer leader = null;
		if(_model.getFormationItem() != null){
			type = _model.getFormationItem().Type;
			leader = _model.getFormationItem().Leader;
		}
		
		// Dissolves the formation when its leader is dead or 60000 ms after its creation time,
		// clearing the leader's timers; the content view is told only when the leader is the local
		// player.
		if(leader != null && (leader.isDead() || _model.getWorldProcessMS() > _model.getFormationItem().getCreatedMS() + 60000)){
			// 崩壊したので、元に戻す
			_model.setFormationItem(null);
			_model.setPrevFormationType(-1);
			leader.setFormationStartMS(0);
			leader.setFormationInvalidMS(-1);
			
			if(leader == _model.getPlayerByID(_activity.getPlayerID())){
				_activity.getContentsView().onFormationEnd();
			}
		}else if(type < 0 ){
			// そのまま
		}else{
			// Formations 1 and 2 only refresh their progress; type 0 and unknown types do nothing.
			switch(type){
			case 1:
				// 集中：経過だけもらう
				if(leader != null){
					_model.getFormationItem().update();
				}
				break;
			case 2:
				// 守備：経過だけもらう
				if(leader != null){
					_model.getFormationItem().update();
				}
				break;
			}
		}
	}
	
	private void processPlayer(TacticsBossPlayer player){
		// 各プレイヤーの状態でプレイヤーの処理を送る
		if(!_activity.isOnGame()){
			return;
		}
		if(player.isLost()){
			return;
		}

		// フォーメーション禁止時間の減算
		if(player.getParty() == 1 && player.getFormationStartMS() >= 0 && ((_model.getFormationItem() != null && _model.getFormationItem().Leader != player) || _model.getFormationItem() == null || _model.getFormationItem().Type == 0)){
			int ms = 60000 - (_model.getWorldProcessMS() - player.getFormationStartMS());
			if(ms >= 0){
				player.setFormationInvalidMS(ms);
			}else{
				// 0になったので、禁止を解除
				player.setFormationInvalidMS(-1);
			}
		}else{
			player.setFormationInvalidMS(-1);
		}

		// Deadチェック
		if(player.getHP() <= 0){
			// Only the host settles downed players. Revive marks are used up here, and 197 wins
			// over 196 whatever their order.
			if(_is_host){
				// リバイブ状態の確認
				int revival = 0;
				List<TacticsBossPlayerStatus> status_list_revival = player.getPlayerStatusList();
				for(TacticsBossPlayerStatus status_r:status_list_revival){
					if(status_r.Valid == false){
						continue;
					}
					switch(status_r.Status){
					case 196:
						if(revival == 0){
							revival = 1;
						}
						status_r.Valid = false;
						break;
					case 197:
						revival = 2;
						status_r.Valid = false;
						break;
					}
				}
				
				// リバイブ中の場合、50%で復帰
				switch(revival){
				case 1:
					// A 196 mark gives a 50% chance to return at half strength; otherwise "9=0"
					// and status 11 report the failure.
					if(Math.random() < 0.5){
						player.setLastCommand("9=1");
						player.setLastCommandNo(player.getLastCommandNo() + 1);
						player.revival(0.5,_process_ms);
						TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
						revivaled_status.Status = 132;
						revivaled_status.StartMS = _process_ms;
						player.addPlayerStatus(revivaled_status);
					}else{
						player.setLastCommand("9=0");
						player.setLastCommandNo(player.getLastCommandNo() + 1);
						TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
						revivaled_status.Status = 11;
						revivaled_status.StartMS = _process_ms;
						player.addPlayerStatus(revivaled_status);
					}
					break;
				case 2:
					player.revival(1.0,_process_ms);
					player.setLastCommand("9=1");
					player.setLastCommandNo(player.getLastCommandNo() + 1);
					TacticsBossPlayerStatus revivaled_status = new TacticsBossPlayerStatus();
					revivaled_status.Status = 133;
					revivaled_status.StartMS = _process_ms;
					player.addPlayerStatus(revivaled_status);
					break;
				}
				
				// Still at 0 HP after revive handling means the player is marked dead.
				if(player.getHP() <= 0){
					player.deth();
				}
			}
		}else{
			// ホストでない場合、ダウンから復帰させる
			if(!_is_host){
				// Non-host instances bring a player back from downed whenever HP is above 0.
				player.setDead(false);
			}
		}

		// 有効なプレイヤーかチェック
		if(player.getPlayerID() > 0){
			// Positive-ID players unknown to the activity are marked lost.
			if(!_activity.isValidPlayer(player.getPlayerID())){
				player.lost();
			}
		}

		// Recovery rates per second; status 8 below can set the AP rate to 0 for this tick.
		double ap_recover_sec = 10f;
		double sp_recover_sec = 66f;
		
		// ボスの進行時間が2分で、APMaxから半分に
		if(player.getPlayerID() == _activity.getBossID()){
			if(_model.getWorldProcessMS() >= 120000){
				player.setAPMax(30.0);
			}else{
				player.setAPMax(60.0);
			}
		}
		
		// ステータスに関する処理
		List<TacticsBossPlayerStatus> status_list = player.getPlayerStatusList();
		for(TacticsBossPlayerStatus status:status_list){
			// Each status's age is recomputed from _process_ms on every tick, and its Valid flag
			// is cleared once the duration for its code is passed.
			status.ProcessMS = _process_ms - status.StartMS;
			switch(status.Status){
			case 3:
				if(status.ProcessMS > 1000){
					status.Valid = false;
				}
				break;
			case 5:
				if(status.ProcessMS > status.ProcessSpanMS){
					status.Valid = false;
				}
				break;
			case 8:
				if(status.ProcessMS > status.ProcessSpanMS){
					status.Valid = false;
				}
				
				// AP回復停止
				if(status.Valid){
					ap_recover_sec = 0f;
				}
				break;
			case 9:
				if(status.ProcessMS > status.ProcessSpanMS){
					status.Valid = false;
				}
				break;
			case 10:
				if(status.ProcessMS > 2400){
					status.Valid = false;
				}
				break;
			case 198:
				if(status.ProcessMS > 40000){
					status.Valid = false;
				}
				break;
			case 203:
				player.setAPMax(25.0);
				break;
			case 207:
				if(status.ProcessMS > 16000){
					status.Valid = false;
				}

				if(status.Valid){
					// Damage lands whenever this tick and the previous one fall in different 4000
					// ms periods: 7990 then 8010 gives periods 1 and 2, so damage is dealt. 207
					// deals 1/40 of max HP, so 100 for HPMax 4000.
					if( (_process_ms / 4000 != status.PrevProcessMS/4000)){
						// 4秒に1回のダメージ
						int damage = (int)(player.getHPMax() / 40);
						if(damage > player.getHP()){
							damage = (int)player.getHP();
						}
						player.setHP((int)(player.getHP() - damage));
						
						TacticsBossPlayerStatus damaged_status = new TacticsBossPlayerStatus();
						damaged_status.Status = 3;
						damaged_status.StartMS = _process_ms;
						damaged_status.Value = damage;
						player.addPlayerStatus(damaged_status);		
						
						if(player.getHP() <= 0){
							// HPが0になった
							_activity.setFiID("1");
						}
					}
				}
				break;
			case 208:
				if(status.ProcessMS > 40000){
					status.Valid = false;
				}
	
				if(status.Valid){
					// Same 4000 ms tick as status 207, but dealing 1/20 of max HP over 40000 ms.
					if( (_process_ms / 4000 != status.PrevProcessMS/4000)){
						// 4秒に1回のダメージ
						int damage = (int)(player.getHPMax() / 20);
						if(damage > player.getHP()){
							damage = (int)player.getHP();
						}
						player.setHP((int)(player.getHP() - damage));
						
						TacticsBossPlayerStatus damaged_status = new TacticsBossPlayerStatus();
						damaged_status.Status = 3;
						damaged_status.StartMS = _process_ms;
						damaged_status.Value = damage;
						player.addPlayerStatus(damaged_status);		
						
						if(player.getHP() <= 0){
							// HPが0になった
							_activity.setFiID("1");
						}
					}
				}
				break;
			case 209:
				if(status.ProcessMS > 40000){
					status.Valid = false;
				}
				break;
			}
			// Updated for every status on every tick; the 4000 ms damage ticks depend on this.
			status.PrevProcessMS = _process_ms;
		}
		
		// リカバリー
		if(player == _processer.getPlayer() || (_is_host && player.getPlayerID() <= 0)){
			if(!player.isDead()){
				double ap_recover_ms = _process_ms - player.getPrevRecoverAPMS();
				int sp_recover_ms = _process_ms - player.getPrevRecoverSPMS();

				// 250 ms since the last recovery gives 2.5 AP and (int)(0.25 * 66) = 16 SP.
				double ap_recover = ap_recover_sec * (ap_recover_ms / 1000.0);
				int sp_recover = (int)(((sp_recover_ms / 1000.0)) * sp_recover_sec);
				player.recoverAP(ap_recover);
				player.recoverSP(sp_recover);

				player.setPrevRecoverAPMS(_process_ms);
				player.setPrevRecoverSPMS(_process_ms);
			}
		}
		
		// CPUの動作 ---
		if(_activity.isHost()){
			// On the host, object type 18 runs the CPU member logic and type 19 the boss logic, in
			// both cases only when canAction allows.
			switch(player.getObjectType()){
				case 18:
					processPlayerCpuMember(player);
					break;
				case 19:
					processPlayerBoss(player);
					break;
			}
		}
	} 
	
	private void processPlayerCpuMember(TacticsBossPlayer player){
		// CPUの動作モデルを生成して処理するのみ
		if(player.canAction()){
			TacticsBossCpuAction.cpuAction(_activity,_processer,_model,player);
		}
	}

	private void processPlayerBoss(TacticsBossPlayer player){
		// CPUの動作モデルを生成して処理するのみ
		if(player.canAction()){
			TacticsBossEnemyAction.enemyAction(_activity,_processer,_model,player);
		}
	}	
	
	
	@Override
	public int getSourceType() {
		return 0;
	}

	/**
	 * Does nothing but queue; the command takes effect on the next processGame tick.
	 */
	@Override
	public void sendCommand(TacticsBossGameCommand command) {
		// 仕掛かり中のコマンドリストに追加（処理で使う）だけ
		_command_list.add(command);
	}

	/**
	 * Reads the model's result when it runs, 500 ms after the host posts it.
	 */
	private Runnable _runnableOnGameResult = new Runnable(){
		@Override
		public void run() {
			_processer.onGameResult(_model.getGameReuslt());
		}
	};
	
	/**
	 * One outgoing system message; No is the sequence number given by sendSystemCommand and
	 * Command is the "code=args" text.
	 */
	public class SystemCommand{
		public int No;
		public String Command;
		
		public SystemCommand(int no,String command){
			No = no;
			Command = new String(command);
		}
	}
}
