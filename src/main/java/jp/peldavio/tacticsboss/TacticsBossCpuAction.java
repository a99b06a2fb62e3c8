/*
 * Picks and sends one CPU turn for a computer-controlled player against the boss by queuing
 * commands through the processer. It drinks a potion when HP is low. Otherwise it attacks if any
 * orthogonal neighbour cell lies inside the boss's 2x2 footprint, or else turns toward the boss
 * and steps to the first passable cell from a fixed list of candidates. checkUnitEnemy does the
 * footprint test. Facings are degrees: 0 up (row minus 1), 90 right, 180 down, 270 left.
 */
package jp.peldavio.tacticsboss;

public class TacticsBossCpuAction {
	public static void cpuAction(TacticsBossMainActivity activity, TacticsBossGameProcesser processer, TacticsBossGameModel model, TacticsBossPlayer player) {
		player.setAP(0);
		TacticsBossGameCommand command;

		// Below half HP with a potion left, for example 49 of 100, the turn is only the potion on
		// the player's own ID, and the early return skips moving and attacking.
		if (player.getHP() < (player.getHPMax() * 0.5) && player.getPotionNum() > 0) {
			command = TacticsBossGameCommand.createPotionCommand(player, player.getPlayerID());
			command.setNo(player.getLastCommandNo() + 1);
			processer.sendCommand(command);
			return;
		}

		TacticsBossPlayer enemy = model.getPlayerByID(activity.getBossID());
		int ey = enemy.getTopRow();
		int ex = enemy.getLeftCol();

		int row = model.getFieldRows();
		int col = model.getFieldCols();
		int py = player.getTopRow();
		int px = player.getLeftCol();
		int x = 0;
		int y = 0;
		// 敵がいるかどうかの判断
		boolean isAttack = false;
		int direction = 0;
		// Neighbours are tried up, right, down, left, and the first one touching the boss stops
		// the loop, so direction keeps that side's facing.
		for (int i = 0; i < 4; i++) {
			switch (i) {
				case 0:
					y = py - 1;
					x = px;
					direction = 0;
					break;
				case 1:
					y = py;
					x = px + 1;
					direction = 90;
					break;
				case 2:
					y = py + 1;
					x = px;
					direction = 180;
					break;
				case 3:
					y = py;
					x = px - 1;
					direction = 270;
					break;
			}

			// A neighbour is one step away, so -1 and the row or column count are the only
			// out-of-field values.
			if (y == -1 || y == row) {
				continue;
			}
			if (x == -1 || x == col) {
				continue;
			}
			if (checkUnitEnemy(ey, ex, y, x)) {
				isAttack = true;
				break;
			}
		}
		// 敵がいたら攻撃
		if (isAttack) {
			// An attack is two commands: a move onto the player's own cell that only sets the
			// facing, then the attack on the boss.
			command = TacticsBossGameCommand.createMoveCommand(player, px, py, direction);
			command.setNo(player.getLastCommandNo() + 1);
			processer.sendCommand(command);

			command = TacticsBossGameCommand.createAttackCommand(player, model.getPlayerByID(activity.getBossID()));
			command.setNo(player.getLastCommandNo() + 1);
			processer.sendCommand(command);
		} else {
			// 敵の方向へ向く方向の計算
			int rand = (int)(Math.random() * 100);
			// The boss spans rows ey to ey+1 and columns ex to ex+1. If the player shares neither,
			// a coin flip picks a vertical or horizontal facing. Sharing a column forces vertical,
			// and sharing a row forces horizontal. Example: player at row 5, column 1 and boss at
			// 2,4 gives 0 or 90.
			if (ey != py && ey + 1 != py) {
				if (ex != px && ex + 1 != px) {
					if (rand % 2 == 0) {
						if (py > ey) {
							direction = 0;
						} else {
							direction = 180;
						}
					} else {
						if (px > ex) {
							direction = 270;
						} else {
							direction = 90;
						}
					}
				} else {
					if (py > ey) {
						direction = 0;
					} else {
						direction = 180;
					}
				}
			} else {
				if (px > ex) {
					direction = 270;
				} else {
					direction = 90;
				}
			}

			boolean isMove = false;
			int cd = direction;
			// 前2マス→前→斜め前→横の順に移動先を探す
			for (int i = 0; i < 6; i++) {
				x = px;
				y = py;
				switch (direction) {
					case 0:
						switch (i) {
							case 0:
								// The two-step jump is only tried when the cell in between is
								// passable.
								if (!model.canMove(x, py - 1)) {
									continue;
								}
								y = py - 2;
								break;
							case 1:
								y = py - 1;
								break;
							case 2:
								y = py - 1;
								x = px - 1;
								break;
							case 3:
								y = py - 1;
								x = px + 1;
								break;
							case 4:
								x = px - 1;
								// Side steps also change the facing to the side moved toward, so
								// cd can differ from direction.
								cd = 270;
								break;
							case 5:
								x = px + 1;
								cd = 90;
								break;
						}
						break;
					case 90:
						switch (i) {
							case 0:
								if (!model.canMove(px + 1, y)) {
									continue;
								}
								x = px + 2;
								break;
							case 1:
								x = px + 1;
								break;
							case 2:
								y = py - 1;
								x = px + 1;
								break;
							case 3:
								y = py + 1;
								x = px + 1;
								break;
							case 4:
								y = py - 1;
								cd = 0;
								break;
							case 5:
								y = py + 1;
								cd = 180;
								break;
						}
						break;
					case 180:
						switch (i) {
							case 0:
								if (!model.canMove(x, py + 1)) {
									continue;
								}
								y = py + 2;
								break;
							case 1:
								y = py + 1;
								break;
							case 2:
								y = py + 1;
								x = px - 1;
								break;
							case 3:
								y = py + 1;
								x = px + 1;
								break;
							case 4:
								x = px - 1;
								cd = 270;
								break;
							case 5:
								x = px + 1;
								cd = 90;
								break;
						}
						break;
					case 270:
						switch (i) {
							case 0:
								if (!model.canMove(px - 1, y)) {
									continue;
								}
								x = px - 2;
								break;
							case 1:
								x = px - 1;
								break;
							case 2:
								y = py - 1;
								x = px - 1;
								break;
							case 3:
								y = py + 1;
								x = px - 1;
								break;
							case 4:
								y = py - 1;
								cd = 0;
								break;
							case 5:
								y = py + 1;
								cd = 180;
								break;
						}
						break;
				}

				if (y == -1 || y == row) {
					continue;
				}
				if (x == -1 || x == col) {
					continue;
				}
				if (model.canMove(x, y)) {
					isMove = true;
					break;
				}
			}
			// 移動できるなら移動
			if (isMove) {
				command = TacticsBossGameCommand.createMoveCommand(player, x, y, cd);
				command.setNo(player.getLastCommandNo() + 1);
				processer.sendCommand(command);
			}
		}
	}

	// 敵かどうかの判断
	public static boolean checkUnitEnemy(int ey, int ex, int y, int x) {
		int size = 2;

		for (int j = 0; j < size; j++) {
			for (int k = 0; k < size; k++) {
				if (ey + j == y && ex + k == x) {
					return true;
				}
			}
		}

		return false;
	}
}
