/*
 * Holds one combatant's battle state on top of TacticsBossGameObject: base stats and their rates
 * against a maximum, HP, the AP gauge that gates actions and the SP gauge that gates skills,
 * status bit flags, a list of timed TacticsBossPlayerStatus effects, formation and position
 * timestamps, and per-player counters. A player is built empty or from
 * TacticsBossGameData.PlayerData, and assign copies another player's state into this one. Game
 * logic changes it through recoverAP, recoverSP, deth, lost and revival, and checks canAction,
 * canSkill, isFreezed and getDamageRate; getImage picks an animation frame from the object type,
 * facing and elapsed milliseconds.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TacticsBossPlayer extends TacticsBossGameObject {
	/**
	 * Status is a bit set: DEAD and LOST can be on together, and STATUS_NONE means neither is set.
	 */
	public static final int STATUS_NONE = 0x0000;
	public static final int STATUS_DEAD = 0x0001;
	public static final int STATUS_LOST = 0x0002;
	/**
	 * Player types are the low nibble of the object type, and setObjectType accepts them only
	 * under the 0x10 high nibble, so a CPU member is 0x12 (18) and the boss 0x13 (19).
	 */
	public static final int PLAYERTYPE_NONE = 0;
	public static final int PLAYERTYPE_HUMAN_MEMBER = 1;
	public static final int PLAYERTYPE_CPU_MEMBER = 2;
	public static final int PLAYERTYPE_BOSS = 3;
	
	private int _player_id;
	private int _party;
	private String _name;
	private String _label;
	private double _hp;
	private double _hp_max;
	private double _attack;
	private double _attack_rate;
	private double _deffence;
	private double _deffence_rate;
	private double _dex;
	private double _dex_rate;
	private double _ap;
	private double _sp;
	private double _ap_max;
	private int _potion_num;
	private int _potion_support_num;
	private int _prev_recover_ap_ms;
	private int _prev_recover_sp_ms;
	private int _sp_recover_sec;
	private int _last_command_no;
	private String _last_command;
	private int _status;
	private int _extra_attack_status;
	private int _extra_attack_start_ms;
	private int _level;
	private int _formation_type;
	private int _formation_invalid_ms;
	private int _formation_start_ms;
	/**
	 * Timed effects; a CopyOnWriteArrayList lets isFreezed and isShielded iterate over a snapshot
	 * while other code adds entries, without ConcurrentModificationException.
	 */
	private List<TacticsBossPlayerStatus>		_status_list;
	private int _last_talk_no;
	private int _last_talk_ms;
	private TacticsBossPoint2D _prev_position;
	private int _prev_position_ms;
	private int _useItem_w;
	private int _useItem_s;
	private int _totalDamage;
	private int _useItem;
	private int _support;
	private boolean _is_host;
	
	public Paint Paint;
	
public static double MaxHP = 0;

public static double MaxAttack = 0;

/**
 * Stores attack as a fraction of the given maximum, e.g. attack 50 with max 200 gives 0.25; a max
 * of 0 gives Infinity or NaN through double division. The rate is fixed at call time, and
 * setAttack does not update it.
 */
public void setMaxAttack(double max_attack) {
	_attack_rate = _attack / max_attack;
}
	
public static double MaxDeffence = 0;
public void setMaxDeffence(double max_deffence) {
	_deffence_rate = _deffence / max_deffence;
}

public static double MaxDex = 0;
public void setMaxDex(double max_dex) {
	_dex_rate = _dex / max_dex;
}
	


	/**
	 * Resets through init, then starts at level 1 with no formation timing (-1) and a new Paint.
	 */
	public TacticsBossPlayer() {
		init();
		
		_level = 1;
		_formation_invalid_ms = -1;
		_formation_start_ms = -1;
Paint = new Paint();
	}
	
	/**
	 * When data is non-null, copies its battle stats, and the label is the name cut to its first 6
	 * characters, so a 9-character name keeps 6. AP max is 35 when the player ID matches the boss
	 * ID and 40 otherwise, which needs TacticsBossMainActivity.instance to be set before
	 * construction.
	 */
	public TacticsBossPlayer(TacticsBossGameData.PlayerData data) {
		super(data);
		
		_formation_invalid_ms = -1;
		_formation_start_ms = -1;
		if (data != null) {
			_player_id = data.PlayerID;
			if (data.Name == null) {
				_name = null;
				_label = null;
			} else {
				_name = new String(data.Name);
				_label = (_name.length() > 6) ? _name.substring(0, 6) : _name;
			}
			_level = data.Level;
			_party = data.Party;
			_hp = data.HP;
			_hp_max = data.HPMax;
			_attack = data.Attack;
			_deffence = data.Deffence;
			_dex = data.Dex;
			_ap = data.AP;
			_sp = data.SP;
if (_player_id == TacticsBossMainActivity.instance.getBossID()) _ap_max = 35; else _ap_max = 40;
		}
	}
	
	@Override
	protected void init() {
		super.init();
		_player_id = 0;
		_party = 0;
		_level = 0;
		_last_command_no = 0;
		_last_command = null;
		_formation_invalid_ms = -1;
		_formation_start_ms = -1;
		_status_list = new CopyOnWriteArrayList<TacticsBossPlayerStatus>();

		_totalDamage = 0;
		_useItem = 0;
		_support = 0;
	}
	
	/**
	 * Copies src's state with new String and TacticsBossPoint2D instances, so the two players
	 * share no name or position objects. Level, the status list, the support potion count,
	 * extra-attack and talk data, and the damage, item and support counters are not copied and
	 * keep this object's values. A null src returns false after super.assign has already received
	 * it.
	 */
	public boolean assign(TacticsBossPlayer src) {
		super.assign(src);

		if (src == null) {
			return false;
		}
		_player_id = src._player_id;
		_party = src._party;
		if (src._name == null) {
			_name = null;
		} else {
			_name = new String(src._name);
		}
		if (src._label == null) {
			_label = null;
		} else {
			_label = new String(src._label);
		}
		_hp = src._hp;
		_hp_max = src._hp_max;
		_attack = src._attack;
		_deffence = src._deffence;
		_dex = src._dex;
		_attack_rate = src._attack_rate;
		_deffence_rate = src._deffence_rate;
		_dex_rate = src._dex_rate;
		_ap = src._ap;
		_sp = src._sp;
		_ap_max = src._ap_max;
		_potion_num = src._potion_num;
		_prev_recover_ap_ms = src._prev_recover_ap_ms;
		_prev_recover_sp_ms = src._prev_recover_sp_ms;
		_sp_recover_sec = src._sp_recover_sec;
		_position = new TacticsBossPoint2D(src._position);
		_direction = src._direction;
		_last_command_no = src._last_command_no;
		if (src._last_command == null) {
			_last_command = null;
		} else {
			_last_command = new String(src._last_command);
		}
		_status = src._status;
		_formation_type = src._formation_type;
		_formation_start_ms = src._formation_start_ms;
		_formation_invalid_ms = src._formation_invalid_ms;
		if (src._prev_position == null) {
			_prev_position = null;
		} else {
			_prev_position = new TacticsBossPoint2D(src._prev_position);
		}
		_prev_position_ms = src._prev_position_ms;

		_useItem_w = src._useItem_w;
		_useItem_s = src._useItem_s;

		return true;
	}
	
	public TacticsBossPoint2D getPrevPosition() { return _prev_position; }
	public void setPrevPosition(TacticsBossPoint2D position) {
		_prev_position = position;
	}
	
	public int getUseItemW() { return _useItem_w; }
	public int getUseItemS() { return _useItem_s; }
	public void incUseItemW() {_useItem_w += 1;}
	public void incUseItemS()  {_useItem_s += 1;}
	
	/**
	 * True when any entry still marked Valid is a freeze; entries with Valid false are skipped, so
	 * an effect can be switched off without being removed from the list.
	 */
	public boolean isFreezed() {
		for (TacticsBossPlayerStatus status : _status_list) {
			if( (status.Status == TacticsBossPlayerStatus.PLAYERSTATE_FREEZ) && (status.Valid)){
				return true;
			}
		}
		
		return false;
	}

	public boolean isShielded() {
		for (TacticsBossPlayerStatus status : _status_list) {
			if( (status.Status == TacticsBossPlayerStatus.PLAYERSTATE_SHIELD) && (status.Valid)){
				return true;
			}
		}
		return false;
	}

	/**
	 * The multiplier is 1.0 normally and 0.5 while a valid shield entry exists, so 80 becomes 40.
	 */
	public double getDamageRate() {
		double damage_rate = 1.0;
		if (this.isShielded()) {
			damage_rate *= 0.5;
		}

		return damage_rate;
	}

	public int getPrevPositionMS() {
		return _prev_position_ms;
	}
	public void setPrevPositionMS(int ms) {
		_prev_position_ms = ms;
	}
	public int getFormationStartMS() {
		return _formation_start_ms;
	}
	public void setFormationStartMS(int ms) {
		_formation_start_ms = ms;
	}
	public int getFormationInvalidMS() {
		return _formation_invalid_ms;
	}
	public void setFormationInvalidMS(int ms) {
		_formation_invalid_ms = ms;
	}
	@Override
	public void setObjectType(int type) {
		// Splits type into bits 4-7 (object class) and bits 0-3 (player type): 0x12 is accepted,
		// while 0x14 or 0x21 leave _obj_type unchanged.
		int obj_type = type & 0x00f0;
		int player_type = type & 0x000f;
		// 0x10: player object type
		if (obj_type != 0x0010) {
			return;
		}
		switch (player_type) {
		case PLAYERTYPE_NONE:
		case PLAYERTYPE_HUMAN_MEMBER:
		case PLAYERTYPE_CPU_MEMBER:
		case PLAYERTYPE_BOSS:
			_obj_type = type;
			break;
		default:
			break;
		}
	}
	public int getPlayerID() { return _player_id; }
	public void setPlayerID(int player_id) {
		_player_id = player_id;
	}
	@Override
	public int getStatus() { return _status; }
	@Override
	public void setStatus(int status) {
		_status = status;
	}
	public List<TacticsBossPlayerStatus> getPlayerStatusList(){
		return _status_list;
	}
	public void addPlayerStatus(TacticsBossPlayerStatus status){
		_status_list.add(status);
	}
	public int getLevel() { return _level; }
	public String getName() { return _name; }
	public String getLabel() { return _label; }
	public int getParty() { return _party; }
	public void setParty(int party) {
		_party = party;
	}
	
	public int getExtraAttackStatus() { return _extra_attack_status; }
	public void setExtraAttackStatus(int status) {
		_extra_attack_status = status;
	}
	public int getExtraAttackStartMS() { return _extra_attack_start_ms; }
	public void setExtraAttackStartMS(int status) {
		_extra_attack_start_ms = status;
	}
	
	public double getHP() { return _hp; }
	public void setHP(int hp) {
		_hp = hp;
	}
	public double getHPMax() { return _hp_max; }
	public void setHPMax(int hp_max) {
		_hp_max = hp_max;
	}
	public double getAttack() { return _attack; }
	public void setAttack(double attack) {
		_attack = attack;
	}
	public double getAttackRate() { return _attack_rate; }
	public double getDeffence() { return _deffence; }
	public void setDeffence(double deffence) {
		_deffence = deffence;
	}
	public double getDeffenceRate() { return _deffence_rate; }
	public double getDex() { return _dex; }
	public void setDex(double dex) {
		_dex = dex;
	}
	public double getDexRate() { return _dex_rate; }

	/**
	 * Members (17, 18) cycle through four frames per direction, starting at 4, 8, 0 or 12, and
	 * advance every 400 ms: direction 90 at 1300 ms gives 8 + 3 = 11. The boss (19) alternates
	 * between two frames: direction 90 at 500 ms gives 5 + 3 = 8. Any other object type passes -1
	 * to getImage(int).
	 */
	public Bitmap getImage(int direction, int ms) {
		int bmp_index = -1;
		switch (_obj_type) {
		case 17:
		case 18:
			switch (direction) {
			case 0:
				bmp_index = 4;
				break;
			case 90:
				bmp_index = 8;
				break;
			case 180:
				bmp_index = 0;
				break;
			case 270:
				bmp_index = 12;
				break;
			}
			bmp_index += (ms / 400) % 4;
			break;
		case 19:
			switch (direction) {
			case 0:
				bmp_index = 10 + ((ms / 400) % 2);
				break;
			case 90:
				bmp_index = 5 + ((ms / 400) % 2) * 3;
				break;
			case 180:
				bmp_index = 4 + ((ms / 400) % 2) * 3;
				break;
			case 270:
				bmp_index = 3 + ((ms / 400) % 2) * 3;
				break;
			}
			break;
			
		}
		return getImage(bmp_index);
	}
	
	/**
	 * Sets LOST and empties AP and SP but leaves HP unchanged; isDead counts LOST as dead, and
	 * revival and setDead(false) clear only DEAD, so a lost player stays out.
	 */
	public void lost() {
		_status |= STATUS_LOST;
		_ap = 0;
		_sp = 0;
	}
	public void deth() {
		_status |= STATUS_DEAD;
		_hp = 0;
		_ap = 0;
		_sp = 0;
	}
	public boolean isDead() {
		return ((_status & STATUS_DEAD) != 0) || ((_status & STATUS_LOST) != 0);
	}
	public boolean isLost() {
		return (_status & STATUS_LOST) != 0;
	}
	public void setDead(boolean dead) {
		if (dead) {
			_status |= STATUS_DEAD;
			_ap = 0;
		} else {
			_status &= ~STATUS_DEAD;
		}
	}
	/**
	 * Clears DEAD and sets HP to the truncated fraction of max, clamped to 1..max: max 350 at rate
	 * 0.3 gives 105, and rate 0 gives 1. It also empties AP and records ms as the last AP recovery
	 * time.
	 */
	public void revival(double hp_rate, int ms) {
		_status &= ~STATUS_DEAD;
		_hp = (int)(_hp_max * hp_rate);
		if (_hp < 1)	_hp = 1;
		if (_hp > _hp_max)	_hp = _hp_max;
		_ap = 0;
		_prev_recover_ap_ms = ms;
	}
	/**
	 * Acting needs a player who is neither dead nor lost and has a full AP gauge, e.g. 40 of 40;
	 * canSkill also needs SP at 1000, the cap that recoverSP keeps.
	 */
	public boolean canAction() {
		return (!isDead()) && (_ap >= _ap_max);
	}
	public boolean canSkill() {
		return (canAction() && (_sp >= 1000));
	}
	public double getAP() { return _ap; }
	/**
	 * Fill ratio of the AP gauge, e.g. 20 of 40 gives 0.5.
	 */
	public double getAPMeter() { return _ap / _ap_max; }
	public void setAP(double ap) {
		_ap = ap;
	}
	/**
	 * Gives 20 for a max of 40 and 17.5 for the boss's 35.
	 */
	public void setHalfAP() {
		_ap = _ap_max / 2;
	}
	public double getAPMax() { return _ap_max; }
	public void setAPMax(double max) {
		_ap_max = max;
	}
	public double getSP() { return _sp; }
	public void setSP(double sp) {
		_sp = sp;
	}
	/**
	 * Adds recover and caps the result at the AP max; the result is not clamped at zero.
	 */
	public void recoverAP(double recover) {
		_ap += recover;
		if (_ap > _ap_max)	_ap = _ap_max;
	}
	public void recoverSP(int recover) {
		_sp += recover;
		if (_sp > 1000)	_sp = 1000;
	}

	public int getLastTalkNo() { return _last_talk_no; }
	public int getLastTalkMS() { return _last_talk_ms; }
	public void setTalk(int no, int ms) {
		_last_talk_no = no;
		_last_talk_ms = ms;
	}
	public int getPotionNum() { return _potion_num; }
	public void incPotionNum() { _potion_num++; }
	public void decPotionNum() { _potion_num--; }
	public int getPotionSupportNum() { return _potion_support_num; }
	public void incPotionSupportNum() { _potion_support_num++; }
	public int getPrevRecoverAPMS() { return _prev_recover_ap_ms; }
	public void setPrevRecoverAPMS(int ms) {
		_prev_recover_ap_ms = ms;
	}
	public int getPrevRecoverSPMS() { return _prev_recover_sp_ms; }
	public void setPrevRecoverSPMS(int ms) {
		_prev_recover_sp_ms = ms;
	}
	public int getSPRecoverSec() { return _sp_recover_sec; }
	public void setSPRecoverSec(int recover) {
		_sp_recover_sec = recover;
	}
	public int getLastCommandNo() { return _last_command_no; }
	public void setLastCommandNo(int no) {
		_last_command_no = no;
	}
	public String getLastCommand() { return _last_command; }
	public void setLastCommand(String command) {
		_last_command = command;
	}
	
	
	
	public boolean isHost() { return _is_host; }
	public void setIsHost(boolean host) { _is_host = host; }
	public int getTotalDamage(){return _totalDamage;}
	public int getUseItem(){return _useItem;}
	public int getSupport(){return _support;}
	public void setTotalDamage(int totalDamage){_totalDamage = totalDamage;}
	public void setUseItem(int useItem){_useItem = useItem;}
	public void setSupport(int support){_support = support;}
	
	public void addTotalDamage(int damage){_totalDamage += damage;}
	public void addUseItem(int useItem){_useItem += useItem;}
	public void addSupport(int support){_support += support;}
}
