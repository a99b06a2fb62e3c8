/*
 * Decides one turn for the 2x2 boss unit and turns it into game commands sent through the
 * processer. enemyAction zeroes the boss's AP, scans the cells bordering the boss for living
 * units, then rolls a number from 0 to 99 to choose between a random jump, a strike, a special
 * move, a plain attack or a step toward the nearest unit. The private helpers build the command
 * for each choice, and every send stamps the command with the boss's last command number plus one.
 * checkUnitPlayer is the free-space test shared by the move, jump and charge paths, and
 * getTargetPlayers repeats the neighbor scan for callers that only need the units.
 */
package jp.peldavio.tacticsboss;

import java.util.ArrayList;
import java.util.List;

public class TacticsBossEnemyAction {

	/**
	 * Kind codes handed to createSExtraAttackCommand to tell the server extra attacks apart;
	 * enemyServerExtraAttac switches on them.
	 */
	public static final int BOSS_SEATTACK_POISON = 101;
	public static final int BOSS_SEATTACK_BLINDER = 102;
	public static final int BOSS_SEATTACK_FREEZ = 103;


	/**
	 * When true, enemyAction skips the neighbor scan and all of the rolls and only runs
	 * enemyServerExtraAttac.
	 */
	private static boolean _server_extra_attack_test = false;
	
	public static void enemyAction(
			TacticsBossMainActivity activity, TacticsBossGameProcesser processer, 
			TacticsBossGameModel game_model, TacticsBossPlayer enemy_player) {
		// 敵のAPを0にしておく
		enemy_player.setAP(0);
		
		// 盤面の大きさ
		int row = game_model.getFieldRows();
		int col = game_model.getFieldCols();
		
		// 敵の座標、サイズ
		int player_size = 2;
		// The boss covers rows ey..ey+1 and columns ex..ex+1, and all of the neighbor and movement
		// math below works from this top-left corner.
		int ey = enemy_player.getTopRow();
		int ex = enemy_player.getLeftCol();
		
		int ePlayerID = activity.getBossID();
		
		// 周りにプレイヤーがいるかを検索する
		ArrayList<TacticsBossPlayer> attackTargets = new ArrayList<TacticsBossPlayer>();
		ArrayList<Integer> attackDirections = new ArrayList<Integer>();
		int p_x,p_y,direction;
		TacticsBossPlayer player;
		// One roll from 0 to 99 drives the action choice and, in the move branch, the parity that
		// picks the axis.
		int rand = (int)(Math.random()*100);
		
		// 攻撃を行える場合には攻撃方向を攻撃リストに追加する
		if(_server_extra_attack_test) {
			enemyServerExtraAttac(processer, game_model, enemy_player);
		} else {
			// Directions are in degrees: 0 up, 90 right, 180 down, 270 left. Each side probes the
			// two cells just outside the 2x2 block, and each hit is stored with the side it was
			// found on, so the two lists stay index-aligned.
			for(int r = 0; r < 4; r++) {
				direction = r*90;
				p_y = ey;
				p_x = ex;
				switch(direction) {
				case 0:
					// 上方向
					if (p_y != 0) {
						for (int add_x = 0; add_x < player_size; add_x++) {
							player = game_model.getPlayerByPosition(p_x + add_x, p_y - 1);
							if (player != null && !player.isDead()) {
								attackTargets.add(player);
								attackDirections.add(direction);
							}
						}
					}
					break;
				case 90:
					// 右方向
					if (p_x != col - player_size) {
						for (int add_y = 0; add_y < player_size; add_y++) {
							player = game_model.getPlayerByPosition(p_x + player_size, p_y + add_y);
							if (player != null && !player.isDead()) {
								attackTargets.add(player);
								attackDirections.add(direction);
							}
						}
					}
					break;
				case 180:
					// 下方向
					if (p_y != row - player_size) {
						for (int add_x = 0; add_x < player_size; add_x++) {
							player = game_model.getPlayerByPosition(p_x + add_x, p_y + player_size);
							if (player != null && !player.isDead()) {
								attackTargets.add(player);
								attackDirections.add(direction);
							}
						}
					}
					break;
				case 270:
					// 左方向
					if (p_x != 0) {
						for (int add_y = 0; add_y < player_size; add_y++) {
							player = game_model.getPlayerByPosition(p_x - 1, p_y + add_y);
							if (player != null && !player.isDead()) {
								attackTargets.add(player);
								attackDirections.add(direction);
							}
						}
					}
					break;
				}
			}
			
			// 隣接したユニットがいれば攻撃を行い、いない場合には移動または遠距離攻撃を行う
			int attack_num = attackTargets.size();
			TacticsBossGameCommand command;
			// With neighbors present the roll splits as follows: 0–19 jump (20%), 20–49 strike
			// (30%), 50–69 special (20%) and 70–99 plain attack (30%).
			if(attack_num != 0) {
				// 攻撃が可能な場合
				if(rand < 20) {
					// 確率でランダムジャンプ
					randomJumpEnemy(processer, game_model, enemy_player, ePlayerID);
				} else if(rand < 50) {
					// 確率で地震攻撃
					command = TacticsBossGameCommand.createBossStrikeAttackCommand(enemy_player);
					command.setNo(enemy_player.getLastCommandNo() + 1);
					processer.sendCommand(command);
				} else if(rand < 70) {
					enemyAttackSpecial(processer,game_model,enemy_player);
				} else {
					// Picks a stored hit uniformly, so a unit found in two probed cells is twice
					// as likely to be chosen, and the matching direction comes from the same
					// index.
					int select_index = (int)(Math.random() * attack_num);
					player = attackTargets.get(select_index);
					direction = attackDirections.get(select_index);
					
					command = TacticsBossGameCommand.createBossAttackCommand(enemy_player, player,direction);
					command.setNo(enemy_player.getLastCommandNo() + 1);
					processer.sendCommand(command);
				}
			} else {
				// 攻撃が不可能な場合移動を行う
				if(rand < 50){
					// 50%で遠距離攻撃する
					enemyAttackSpecial(processer,game_model,enemy_player);
				} else {
					// それ以外の場合には近くのプレイヤーに向かって移動する
					TacticsBossPlayer targetPlayer = null;
					// Only units whose top-left corner is closer than 100 to the boss's corner can
					// be chosen, and a tie keeps the earlier unit in list order because the test
					// is strict.
					double shortRange = 100;
					
					// プレイヤーを探索する
					List<TacticsBossPlayer> player_list = game_model.getPlayerList();
					for(TacticsBossPlayer pp : player_list) {
						// 死亡しているユニットとボス自身は対象外
						if(pp.isDead()) continue;
						if(pp.getPlayerID() == ePlayerID) continue;
						p_y = pp.getTopRow();
						p_x = pp.getLeftCol();
						
						// 距離を計算
						double y,x;
						// Distance is Euclidean between top-left corners: a boss at (3,4) and a
						// unit at (6,0) give x 3, y 4 and range 5.
						if(p_y > ey) {
							y = p_y - ey;
						} else {
							y = ey - p_y;
						}
						if(p_x > ex) {
							x = p_x - ex;
						} else {
							x = ex - p_x;
						}
						// 縦横差分の二乗の和の平方根が距離
						double target_range = Math.sqrt(Math.pow(y,2) + Math.pow(x, 2));
						if(target_range < shortRange) {
							targetPlayer = pp;
							shortRange = target_range;
						}
					}
					
					// With no living non-boss unit to head for, the boss jumps instead of walking.
					if(targetPlayer == null) {
						// 何もせずテレポートで移動する
						randomJumpEnemy(processer, game_model, enemy_player, ePlayerID);
					} else {
						// ある距離の敵目掛けて移動する。縦移動と横移動を半々でランダムに選択する
						p_y = targetPlayer.getTopRow();
						p_x = targetPlayer.getLeftCol();
						// Rows overlap when the target's top row is the boss's top row or the row
						// below, so only a horizontal step is taken; column overlap is tested next
						// for a vertical step, and otherwise the parity of the roll (which is
						// 50–99 here) picks the axis.
						if((ey == p_y) || (ey+1 == p_y)) {
							if(p_x > ex) {
								// 右方向に移動
								direction = 90;
							} else {
								// 左方向に移動
								direction = 270;
							}
						} else if ((ex == p_x) || (ex+1 == p_x)) {
							if(p_y > ey) {
								direction = 180;
							} else {
								direction = 0;
							}
						} else {
							if(rand % 2 == 0) {
								if(p_y > ey) {
									// 下方向に移動
									direction = 180;
								} else {
									// 上方向に移動
									direction = 0;
								}
							} else {
								if(p_x > ex) {
									// 右方向に移動
									direction = 90;
								} else {
									// 左方向に移動
									direction = 270;
								}
							}
						}
						
						// 移動座標を求める
						p_y = ey;
						p_x = ex;
						switch(direction) {
						case 0:
							p_y = ey - 1;
							break;
						case 90:
							p_x = ex + 1;
							break;
						case 180:
							p_y = ey + 1;
							break;
						case 270:
							p_x = ex - 1;
							break;
						}
						
						// 指定した方向にプレイヤーユニットが存在するかチェックする
						if(checkUnitPlayer(game_model,ePlayerID,p_x,p_y)) {
							// プレイヤーユニットがいなければそのまま移動する
							command = TacticsBossGameCommand.createMoveCommand(enemy_player, p_x, p_y, direction);
							command.setNo(enemy_player.getLastCommandNo() + 1);
							processer.sendCommand(command);
						} else {
							// プレイヤーユニットがいた場合ランダムワープを行う
							randomJumpEnemy(processer, game_model, enemy_player, ePlayerID);
						}
					}
				}
			}
		}
	}
		
	/**
	 * Returns true when none of the four cells of the 2x2 block with top-left corner (x, y) holds
	 * a unit other than ePlayerID; dead units still block, because isDead is not checked.
	 */
	private static boolean checkUnitPlayer(TacticsBossGameModel game_model,int ePlayerID,int x,int y) {
		int player_size = 2;
		for(int add_y=0; add_y<player_size; add_y++) {
			for(int add_x=0; add_x<player_size; add_x++) {
				TacticsBossPlayer tmpPlayer = game_model.getPlayerByPosition(x+add_x, y+add_y);
				if(tmpPlayer != null && tmpPlayer.getPlayerID() != ePlayerID) return false;
			}
		}
		return true;
	}
	
	private static void randomJumpEnemy(
			TacticsBossGameProcesser processer, TacticsBossGameModel game_model, TacticsBossPlayer enemy_player,int ePlayerID) {
		// 敵を現在の場所から移動させる。ただし近すぎず、離れすぎず。ユニットがかぶらないように
		boolean ptnFlag = false;
		int md_y = 0, md_x = 0;
		// The bounds here are fixed at 10 rows and 8 columns instead of being read from the model.
		int row = 10;
		int col = 8;
		
		// Each try shifts the corner by -4..+4 on each axis and then clamps it (left column 1 plus
		// -4 gives -3, clamped to 0), and the loop repeats until checkUnitPlayer accepts the
		// landing block.
		while(!ptnFlag) {
			// -4～+4のランダム分を足し引き
			md_y = enemy_player.getTopRow() - 4 + (int)(Math.random()*9);
			md_x = enemy_player.getLeftCol() - 4 + (int)(Math.random()*9);
			if(md_x < 0) md_x = 0;
			if(md_x >= col) md_x = col - 1;
			if(md_y < 0) md_y = 0;
			if(md_y >= row) md_y = row - 1;
			// 他ユニットがいるかをチェックする
			if(checkUnitPlayer(game_model,ePlayerID,md_x,md_y)) ptnFlag = true;
		}
		// The jump keeps the boss's current facing.
		TacticsBossGameCommand command = TacticsBossGameCommand.createJumpCommand(enemy_player, md_x, md_y, enemy_player.getDirection());
		command.setNo(enemy_player.getLastCommandNo() + 1);
		processer.sendCommand(command);
	}
	
	private static void enemyAttackSpecial(
			TacticsBossGameProcesser processer, TacticsBossGameModel game_model, TacticsBossPlayer enemy_player) {
		double randResult = Math.random();
		if(randResult < 0) {
			enemyServerExtraAttac(processer,game_model,enemy_player);
		} else {
			enemyAttackSpecialA(processer,game_model,enemy_player);
		}
	}
	
	/**
	 * Builds one server extra attack chosen by sea_no and sends it, numbered like the other
	 * commands; a kind without a case leaves command null, and nothing is sent.
	 */
	private static void enemyServerExtraAttac(
			TacticsBossGameProcesser processer, TacticsBossGameModel game_model, TacticsBossPlayer enemy_player) {
		// サーバーのテストコマンドのテスト処理
		TacticsBossGameCommand command = null;
		// sea_no is fixed to the blinder code, so the blinder branch is the one that runs.
		int sea_no = BOSS_SEATTACK_BLINDER;
		switch(sea_no) {
		case BOSS_SEATTACK_POISON:
			command = enemySEAttackPoison(processer,game_model,enemy_player);
			break;
		case BOSS_SEATTACK_BLINDER:
			command = enemySEAttackBlinder(processer,game_model,enemy_player);
			break;
		}
		if(command != null) {
			command.setNo(enemy_player.getLastCommandNo() + 1);
			processer.sendCommand(command);
		}
	}
	
	/**
	 * Returns a poison command without sending it; its params hold five distinct cells as x,y
	 * pairs around a random open center.
	 */
	private static TacticsBossGameCommand enemySEAttackPoison(
			TacticsBossGameProcesser processer,  TacticsBossGameModel game_model, TacticsBossPlayer enemy_player) {
		// 毒ガス攻撃用
		// 中心から2マス以内のランダムな5マスに霧を出現させる。
		
		int point_num = 5;
		int range = 2;
		int p = 0;
		int[] point = new int[point_num];
		int field_cols = game_model.getFieldCols();
		int field_rows = game_model.getFieldRows();

		// Centers fall in 2..cols-1 and 2..rows-1, so the spread below never goes below zero, and
		// the center is redrawn until canMove accepts it.
		int base_x = 2 + (int)(Math.random() * (field_cols-2));
		int base_y = 2 + (int)(Math.random() * (field_rows-2));
		while(!game_model.canMove(base_x, base_y)) {
			base_x = 2 + (int)(Math.random() * (field_cols-2));
			base_y = 2 + (int)(Math.random() * (field_rows-2));
		}
		
		while(p < point_num) {
			// The cast floors base-2 plus 0..4, which gives base-2..base+1 on each axis. A cell
			// that canMove rejects gets one redraw, and that redraw is kept whether or not it
			// passes.
			int serch_x = (int)(base_x - range + (Math.random() * (range * 2)));
			int serch_y = (int)(base_y - range + (Math.random() * (range * 2)));
			if(!game_model.canMove(serch_x, serch_y)) {
				// トラブった場合にはもう一回だけチャンスを与える
				serch_x = (int)(base_x - range + (Math.random() * (range * 2)));
				serch_y = (int)(base_y - range + (Math.random() * (range * 2)));
			}
			// Cells are packed as x + y*cols so one int compares both axes: with 8 columns, (3,5)
			// becomes 43, and the loop below decodes it back with 43%8=3 and 43/8=5.
			int search_pos = serch_x + serch_y * field_cols ;
			boolean found = true;
			
			// A cell equal to any stored value is drawn again, so the loop ends only once five
			// distinct cells are stored.
			for(int i=0; i<point.length; i++) {
				if(point[i] == search_pos) found = false;
			}
			if(found) {
				point[p] = search_pos;
				p++;
			}
		}
		// 座標を変換する
		int[] params = new int[point_num*2];
		for(int i=0; i<point.length; i++) {
			int x = point[i] % field_cols;
			int y = point[i] / field_cols;
			params[i*2] = x;
			params[i*2+1] = y;
		}
		TacticsBossGameCommand command = TacticsBossGameCommand.createSExtraAttackCommand(
				enemy_player, BOSS_SEATTACK_POISON, params);
		return command;
	}
	
	/**
	 * Uses the same cell selection as enemySEAttackPoison; only the kind code in the command is
	 * different.
	 */
	private static TacticsBossGameCommand enemySEAttackBlinder(
			TacticsBossGameProcesser processer,  TacticsBossGameModel game_model, TacticsBossPlayer enemy_player) {
		// 目つぶし攻撃用
		// 中心から2マス以内のランダムな5マスに霧を出現させる。
		
		int point_num = 5;
		int range = 2;
		int p = 0;
		int[] point = new int[point_num];
		int field_cols = game_model.getFieldCols();
		int field_rows = game_model.getFieldRows();

		int base_x = 2 + (int)(Math.random() * (field_cols-2));
		int base_y = 2 + (int)(Math.random() * (field_rows-2));
		while(!game_model.canMove(base_x, base_y)) {
			base_x = 2 + (int)(Math.random() * (field_cols-2));
			base_y = 2 + (int)(Math.random() * (field_rows-2));
		}
		
		while(p < point_num) {
			int serch_x = (int)(base_x - range + (Math.random() * (range * 2)));
			int serch_y = (int)(base_y - range + (Math.random() * (range * 2)));
			if(!game_model.canMove(serch_x, serch_y)) {
				// トラブった場合にはもう一回だけチャンスを与える
				serch_x = (int)(base_x - range + (Math.random() * (range * 2)));
				serch_y = (int)(base_y - range + (Math.random() * (range * 2)));
			}
			int search_pos = serch_x + serch_y * field_cols ;
			boolean found = true;
			
			for(int i=0; i<point.length; i++) {
				if(point[i] == search_pos) found = false;
			}
			if(found) {
				point[p] = search_pos;
				p++;
			}
		}
		// 座標を変換する
		int[] params = new int[point_num*2];
		for(int i=0; i<point.length; i++) {
			int x = point[i] % field_cols;
			int y = point[i] / field_cols;
			params[i*2] = x;
			params[i*2+1] = y;
		}
		TacticsBossGameCommand command = TacticsBossGameCommand.createSExtraAttackCommand(
				enemy_player, BOSS_SEATTACK_BLINDER, params);
		return command;
	}
	
	/**
	 * Picks one of four moves with equal odds by flooring random*4. The first three kinds go into
	 * a command with null params, while thunder builds and sends its own command and returns.
	 */
	private static void enemyAttackSpecialA(
			TacticsBossGameProcesser processer, TacticsBossGameModel game_model, TacticsBossPlayer enemy_player) {
		// 必殺技を発動
		TacticsBossGameCommand command = null;
		int ea_no = (int)(Math.random() * 4);
		switch(ea_no) {
		case 0:
			// 強打 1マス先を二回攻撃する
			command = TacticsBossGameCommand.createExtraAttackCommand(enemy_player, 1, null);
			break;
		case 1:
			// 横切り 目の前2マスに二回攻撃する
			command = TacticsBossGameCommand.createExtraAttackCommand(enemy_player, 2, null);
			break;
		case 2:
			// 波動
			command = TacticsBossGameCommand.createExtraAttackCommand(enemy_player, 3, null);
			break;
		case 3:
			// 雷攻撃
			enemyAttackThunder(processer,game_model,enemy_player);
			return;
		case 4:
			// 突進攻撃
			enemyAttackCharge(processer,game_model,enemy_player);
			return;
		}
		command.setNo(enemy_player.getLastCommandNo() + 1);
		processer.sendCommand(command);
	}

	/**
	 * Sends kind 4 with 20 strike cells stored as x,y pairs in a 40-slot array. A cell is kept
	 * only if it lies outside the boss's inclusive rectangle, and the same cell may be drawn
	 * twice.
	 */
	private static void enemyAttackThunder(
			TacticsBossGameProcesser processer, TacticsBossGameModel game_model, TacticsBossPlayer enemy_player){
		// 必殺技(雷攻撃)を発動
		
		// ボス自身の範囲以外のところに雷を20発落とす
		int min_x = enemy_player.getLeftCol();
		int min_y = enemy_player.getTopRow();
		int max_x = enemy_player.getRightCol();
		int max_y = enemy_player.getBottomRow();
		int col = game_model.getFieldCols();
		int row = game_model.getFieldRows();
		
		// 雷を落とす座標をランダムに決める
		int[] t_params = new int[40];
		int t_num = 0;
		while(t_num < 20) {
			int t_x = (int)(Math.random()*col);
			int t_y = (int)(Math.random()*row);
			if(t_x < min_x || t_x > max_x || t_y < min_y || t_y > max_y) {
				t_params[t_num*2] = t_x;
				t_params[t_num*2+1] = t_y;
				t_num++;
			}
		}
		
		TacticsBossGameCommand command = TacticsBossGameCommand.createExtraAttackCommand(enemy_player, 4, t_params);
		command.setNo(enemy_player.getLastCommandNo() + 1);
		processer.sendCommand(command);
	}

	/**
	 * Charges a random living non-boss unit, drops any candidate whose landing block is occupied,
	 * and falls back to thunder once none remain.
	 */
	private static void enemyAttackCharge(
			TacticsBossGameProcesser processer, TacticsBossGameModel game_model, TacticsBossPlayer enemy_player){
		// 必殺技(突進)を発動
		boolean search = true;
		boolean attackFlg = false;
		int target_index;
		TacticsBossGameCommand command;
		ArrayList<TacticsBossPlayer> list_index = new ArrayList<TacticsBossPlayer>();
		List<TacticsBossPlayer> player_list = game_model.getPlayerList();
		for(TacticsBossPlayer pp : player_list) {
			if(pp.getPlayerID() != enemy_player.getPlayerID()) {
				// 死んでいない場合にはそのユニットを追加
				if(!pp.isDead()) list_index.add(pp);
			}
		}
		while(search) {
			int player_num = list_index.size();
			if(player_num == 0) break;
			target_index = (int)(Math.random() * player_num);
			TacticsBossPlayer t_player = list_index.get(target_index);
			int p_y = t_player.getTopRow();
			int p_x = t_player.getLeftCol();
			
			int ey = enemy_player.getTopRow();
			int ex = enemy_player.getLeftCol();
			
			// ターゲットと縦横いずれかが揃っていればその方向のターゲットの手前へ、
			// 揃っていなければターゲットの斜め手前へ突進する
			int direction, f_x, f_y;
			// The landing corner puts the boss's two columns or rows just short of the target: a
			// target to the right at column 5 gives f_x 3 (covering 3 and 4), and a target to the
			// left at column 1 gives f_x 2. Row alignment is tested first, and a diagonal target
			// always ends in a vertical charge.
			if((p_y == ey) || (p_y == ey+1)) {
				// プレイヤーと縦面が合っている
				f_y = ey;
				if(p_x < ex) {
					// プレイヤーが左にいる
					f_x = p_x + 1;
					direction = 270;
				} else {
					// プレイヤーが右にいる。
					f_x = p_x - 2;
					direction = 90;
				}
			} else if((p_x == ex) || (p_x == ex+1)) {
				// プレイヤーと横面が合っている
				f_x = ex;
				if(p_y < ey) {
					// プレイヤーが上にいる
					f_y = p_y + 1;
					direction = 0;
				} else {
					// プレイヤーが下にいる。
					f_y = p_y - 2;
					direction = 180;
				}
			} else {
				// 縦横どちらも揃っていない。
				if(p_x < ex) {
					f_x = p_x + 1;
				} else {
					f_x = p_x - 2;
				}
				if(p_y < ey) {
					f_y = p_y + 1;
					direction = 0;
				} else {
					f_y = p_y - 2;
					direction = 180;
				}
			}
			
			boolean no_unit = checkUnitPlayer(game_model,enemy_player.getPlayerID(),f_x,f_y);
			
			if(no_unit) {
				command = TacticsBossGameCommand.createBossChargeAttackCommand(enemy_player, t_player, f_x, f_y, direction);
				command.setNo(enemy_player.getLastCommandNo() + 1);
				processer.sendCommand(command);
				search = false;
				attackFlg = true;
			} else {
				// Removing by index shrinks the list, so the loop always ends, either with a
				// charge sent or with the list empty.
				list_index.remove(target_index);
				continue;
			}
		}
		// 攻撃可能な相手がない場合には雷の範囲攻撃
		if(!attackFlg) {
			enemyAttackThunder(processer,game_model,enemy_player);
		}
	}
	
	/**
	 * Lists the living units in the cells bordering a 2x2 block at (ex, ey), checking the sides in
	 * up, right, down, left order; unlike enemyAction, it records no directions.
	 */
	public static ArrayList<TacticsBossPlayer> getTargetPlayers(TacticsBossGameModel game_model,int ex,int ey) {
		// 盤面の大きさ
		ArrayList<TacticsBossPlayer> targets = new ArrayList<TacticsBossPlayer>();
		int row = game_model.getFieldRows();
		int col = game_model.getFieldCols();
		// プレイヤーサイズ
		int player_size = 2;
		
		// 周りにプレイヤーがいるかを検索する
		TacticsBossPlayer enemy_player;
		int p_x, p_y, direction;
		
		for(int r = 0; r < 4; r++) {
			direction = r*90;
			p_y = ey;
			p_x = ex;
			switch(direction) {
			case 0:
				// 上方向
				if (p_y != 0) {
					for (int add_x = 0; add_x < player_size; add_x++) {
						enemy_player = game_model.getPlayerByPosition(p_x + add_x, p_y - 1);
						if (enemy_player != null && !enemy_player.isDead()) {
							targets.add(enemy_player);
						}
					}
				}
				break;
			case 90:
				// 右方向
				if (p_x != col - player_size) {
					for (int add_y = 0; add_y < player_size; add_y++) {
						enemy_player = game_model.getPlayerByPosition(p_x + player_size, p_y + add_y);
						if (enemy_player != null && !enemy_player.isDead()) {
							targets.add(enemy_player);
						}
					}
				}
				break;
			case 180:
				// 下方向
				if (p_y != row - player_size) {
					for (int add_x = 0; add_x < player_size; add_x++) {
						enemy_player = game_model.getPlayerByPosition(p_x + add_x, p_y + player_size);
						if (enemy_player != null && !enemy_player.isDead()) {
							targets.add(enemy_player);
						}
					}
				}
				break;
			case 270:
				// 左方向
				if (p_x != 0) {
					for (int add_y = 0; add_y < player_size; add_y++) {
						enemy_player = game_model.getPlayerByPosition(p_x - 1, p_y + add_y);
						if (enemy_player != null && !enemy_player.isDead()) {
							targets.add(enemy_player);
						}
					}
				}
				break;
			}
		}
		return targets;
	}
}
