/*
 * Describes one game action as a command code, the player who issues it, an optional target, and
 * either a list of integer parameters whose order depends on the code or, for the MVP code, a list
 * of strings. The static create methods fill these fields. Readers take getCommand and then fetch
 * parameters by position, so every index a reader uses must match the order in which its factory
 * adds values. The number set through setNo and the processed flag are left for callers to manage.
 */
package jp.peldavio.tacticsboss;

import java.util.ArrayList;
import java.util.List;

public class TacticsBossGameCommand {
	
	/**
	 * Values stored in _command and returned by getCommand; the codes are grouped at 0 to 13, 20
	 * to 21, 101 to 102 and 201.
	 */
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_MOVE = 1;
	public static final int COMMAND_TURN = 2;
	public static final int COMMAND_STRIKED_MOVE = 3;
	public static final int COMMAND_POTION = 4;
	public static final int COMMAND_ITEM = 5;
	public static final int COMMAND_SKILL = 6;
	public static final int COMMAND_FIRE = 7;
	public static final int COMMAND_TALK = 8;
	public static final int COMMAND_JUMP = 9;
	public static final int COMMAND_ATTACK = 10;
	public static final int COMMAND_BOSS_ATTACK = 11;
	public static final int COMMAND_BOSS_STRIKE_ATTACK = 12;
	public static final int COMMAND_BOSS_CHARGE_ATTACK = 13;
	public static final int COMMAND_EXTRA_ATTACK = 20;
	public static final int COMMAND_BOSS_SEATTACK = 21;
	public static final int COMMAND_FORMATION = 101;
	public static final int COMMAND_FORMATION_ATTACK = 102;
	public static final int COMMAND_MVP = 201;
	/**
	 * Sequence number; stays 0 until setNo is called.
	 */
	private int _no;
	private TacticsBossPlayer _commander;
	private TacticsBossPlayer _target;
	/**
	 * Layout depends on _command. It is null for MVP commands, so getParameter on one of them
	 * throws and getParameterList returns null.
	 */
	private List<Integer> _param_list;
	/**
	 * Set only by createMVPCommand; for every other command it is null and getParameterStr throws.
	 */
	private List<String> _param_list_str;
	private int _command;
	private boolean _processed;
	
	/**
	 * Parameters: 0 direction, 1 move_length, 2 remain_length.
	 */
	public static TacticsBossGameCommand createMoveCommand(TacticsBossPlayer commander, int direction, int move_length, int remain_length) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_MOVE;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(direction);
		command._param_list.add(move_length);
		command._param_list.add(remain_length);
		return command;
		
	}
	
	/**
	 * Parameters: 0 direction.
	 */
	public static TacticsBossGameCommand createTurnCommand(TacticsBossPlayer commander, int direction) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_TURN;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(direction);
		return command;
		
	}

	public static TacticsBossGameCommand createJumpCommand(TacticsBossPlayer commander, int colmun, int row, int way) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_JUMP;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(colmun);	//飛び先のcol
		command._param_list.add(row);		//飛び先のrow
		command._param_list.add(way);		//飛び方向のway
		return command;
		
	}

	/**
	 * The damage is worked out once, here, with the target passed first and the commander second,
	 * and needs TacticsBossMainActivity.instance to be set. The target itself is not stored, so
	 * getTarget returns null for this command; parameter 0 is the damage.
	 */
	public static TacticsBossGameCommand createAttackCommand(TacticsBossPlayer commander, TacticsBossPlayer target) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		float default_mcon = 1.0F;
		int damage = TacticsBossDamage.getEnemyDamage(target, commander, 0, TacticsBossMainActivity.instance.getGameSetting(), default_mcon, 0);
		command._command = COMMAND_ATTACK;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(damage); 
		return command;
		
	}
	
	/**
	 * Parameters: 0 affect_area, 1 speed.
	 */
	public static TacticsBossGameCommand createFormationAttackCommand(TacticsBossPlayer commander, int affect_area, int speed) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = TacticsBossGameCommand.COMMAND_FORMATION_ATTACK;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(affect_area); 
		command._param_list.add(speed); 
		return command;
		
	}
	
	/**
	 * Unlike createAttackCommand, this keeps the target and takes the damage from the caller;
	 * parameter 0 is the damage.
	 */
	public static TacticsBossGameCommand createBossAttackCommand(TacticsBossPlayer commander, TacticsBossPlayer target, int damage) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_BOSS_ATTACK;
		command._commander = commander;
		command._target = target;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(damage); 
		return command;
		
	}

	/**
	 * Parameters: 0 left_col, 1 top_row, 2 area_type; the target is kept too.
	 */
	public static TacticsBossGameCommand createBossChargeAttackCommand(TacticsBossPlayer commander, TacticsBossPlayer target, int left_col, int top_row, int area_type) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_BOSS_CHARGE_ATTACK;
		command._commander = commander;
		command._target = target;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(left_col);
		command._param_list.add(top_row);
		command._param_list.add(area_type);
		return command;
		
	}
	
	/**
	 * Carries an empty, non-null parameter list.
	 */
	public static TacticsBossGameCommand createBossStrikeAttackCommand(TacticsBossPlayer commander) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_BOSS_STRIKE_ATTACK;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		return command;
		
	}

	/**
	 * Same parameter layout as createMoveCommand, under its own command code.
	 */
	public static TacticsBossGameCommand createStrikedMoveCommand(TacticsBossPlayer commander, int direction, int move_length, int remain_length) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_STRIKED_MOVE;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(direction);
		command._param_list.add(move_length);
		command._param_list.add(remain_length);
		return command;
		
	}

	/**
	 * Parameters: 0 heal_point.
	 */
	public static TacticsBossGameCommand createPotionCommand(TacticsBossPlayer commander, int heal_point) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_POTION;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(heal_point);
		return command;
		
	}

	/**
	 * Parameters: 0 item_no, 1 power.
	 */
	public static TacticsBossGameCommand createItemCommand(TacticsBossPlayer commander, int item_no, int power) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_ITEM;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(item_no);
		command._param_list.add(power);
		return command;
		
	}

	/**
	 * Parameters: launch col, launch row, target col, target row, then a direction added last as
	 * index 4.
	 */
	public static TacticsBossGameCommand createFireCommand(TacticsBossPlayer commander, int launch_col, int launch_row, int target_col, int target_row) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_FIRE;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(launch_col);
		command._param_list.add(launch_row);
		command._param_list.add(target_col);
		command._param_list.add(target_row);
		// When the column distance is larger, the way is 270 for a leftward target and 90 for a
		// rightward one. Otherwise it is 180 when the target row is greater and stays 0 in all
		// other cases. Examples: (2,5) to (6,3) gives dx 4, dy -2, so 90; (0,0) to (2,2) is a tie,
		// goes to the row branch and gives 180; firing at the same cell gives 0.
		int way = 0;
		int x_span = target_col - launch_col;
		int y_span = target_row - launch_row;
		if (Math.abs(x_span) > Math.abs(y_span)) {
			if (target_col < launch_col) {
				way = 270;
			}
			if (target_col > launch_col) {
				way = 90;
			}
		} else {
			if (target_row > launch_row) {
				way = 180;
			}
		}
		command._param_list.add(way);
		return command;

	}

	/**
	 * Carries an empty, non-null parameter list.
	 */
	public static TacticsBossGameCommand createSkillCommand(TacticsBossPlayer commander) {		
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_SKILL;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		return command;
		
	}

	/**
	 * Returns null unless talk_no is in 100 to 999 inclusive, so callers must check. For example,
	 * 99 gives null and 100 gives a command with parameter 0 set to 100.
	 */
	public static TacticsBossGameCommand createTalkCommand(TacticsBossPlayer commander, int talk_no) {		
		
		TacticsBossGameCommand command = null;
		if (talk_no >= 100 && talk_no <= 999) {
			command = new TacticsBossGameCommand();
			command._command = COMMAND_TALK;
			command._commander = commander;
			command._param_list = new ArrayList<Integer>();
			command._param_list.add(talk_no);
		}
		return command;
		
	}

	/**
	 * Parameter 0 is extra_id, followed by each value of args in order. A null or empty args gives
	 * just [extra_id]. The values are copied into the list, so later changes to args do not reach
	 * the command.
	 */
	public static TacticsBossGameCommand createExtraAttackCommand(TacticsBossPlayer commander, int extra_id, int[] args) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_EXTRA_ATTACK;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(extra_id);
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				command._param_list.add(args[i]);
			}
		}		
		return command;
		
	}

	/**
	 * Only extra_id 101 or 102 with a non-null args yields a command, coded COMMAND_BOSS_SEATTACK,
	 * with the same layout as createExtraAttackCommand. Every other id, or null args, returns
	 * null.
	 */
	public static TacticsBossGameCommand createSExtraAttackCommand(TacticsBossPlayer commander, int extra_id, int[] args) {
		
		TacticsBossGameCommand command = null;
		switch (extra_id) {
		case 101:
			command = null;
			if (args != null) {
				command = new TacticsBossGameCommand();
				command._command = COMMAND_BOSS_SEATTACK;
				command._commander = commander;
				command._param_list = new ArrayList<Integer>();
				command._param_list.add(extra_id);
				if (args != null && args.length > 0) {
					for (int i = 0; i < args.length; i++) {
						command._param_list.add(args[i]);
					}
				}
			}
			break;
		case 102:
			command = null;
			if (args != null) {
				command = new TacticsBossGameCommand();
				command._command = COMMAND_BOSS_SEATTACK;
				command._commander = commander;
				command._param_list = new ArrayList<Integer>();
				command._param_list.add(extra_id);
				if (args != null && args.length > 0) {
					for (int i = 0; i < args.length; i++) {
						command._param_list.add(args[i]);
					}
				}
			}
			break;
		}
		return command;
		
	}

	/**
	 * Stores the commander's current left column and top row as parameters 1 and 2 after the
	 * formation in parameter 0, so the position is fixed at creation. The commander must not be
	 * null.
	 */
	public static TacticsBossGameCommand createFormationCommand(TacticsBossPlayer commander, int formation) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_FORMATION;
		command._commander = commander;
		command._param_list = new ArrayList<Integer>();
		command._param_list.add(formation);
		command._param_list.add(commander.getLeftCol());
		command._param_list.add(commander.getTopRow());
		return command;
		
	}
	
	/**
	 * Strings are stored as indexes 0 to 3 in the order fi, td, sp, ui. The integer list stays
	 * null.
	 */
	public static TacticsBossGameCommand createMVPCommand(TacticsBossPlayer commander, String fi, String td, String sp, String ui) {
		
		TacticsBossGameCommand command = new TacticsBossGameCommand();
		command._command = COMMAND_MVP;
		command._commander = commander;
		command._param_list_str = new ArrayList<String>();
		command._param_list_str.add(fi);
		command._param_list_str.add(td);
		command._param_list_str.add(sp);
		command._param_list_str.add(ui);
		return command;
		
	}
		
	public int getNo() {
		
		return _no;
		
	}

	public void setNo(int no) {
		
		_no = no;
		
	}

	public int getCommand() {
		
		return _command;
		
	}

	public TacticsBossPlayer getCommander() {
		
		return _commander;
		
	}

	public TacticsBossPlayer getTarget() {
		
		return _target;
		
	}

	/**
	 * Unboxes the stored value. An index beyond what the factory added throws
	 * IndexOutOfBoundsException.
	 */
	public int getParameter(int index) {
		
		return _param_list.get(index);
		
	}

	public String getParameterStr(int index) {
		
		return _param_list_str.get(index);
		
	}

	/**
	 * Returns the command's own list, so changes made through it alter this command.
	 */
	public List<Integer> getParameterList() {
		
		return _param_list;
		
	}

	public boolean isProcessed() {
		
		return _processed;
		
	}

	public void setProcessed(boolean processed) {
		
		_processed = processed;
		
	}
	
}
