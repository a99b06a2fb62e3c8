/*
 * Holds the client-side state of one battle: the players, field objects, extra objects, field
 * size, walkable-cell map, clocks and the formation and corporation bookkeeping. setGameData
 * rebuilds all of this from a received TacticsBossGameData, and setMapInfo must come after it,
 * because it reads the field size to build the walkable map and the shuffled list of free cells.
 * Most queries scan _player_list linearly by cell or ID. The formation queries compare
 * _world_process_ms with the FormationItem creation time, so they depend on setWorldProcessMS
 * being kept current. The static init must run once, before the item dictionaries are read.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TacticsBossGameModel {

	/**
	 * Captured from the static activity instance when the model is constructed, so that instance
	 * must already be set; it supplies the resource manager, host ID, boss ID and language.
	 */
	private TacticsBossMainActivity	_activity		=	TacticsBossMainActivity.instance;
	private	TacticsBossGameData		_sync_game_data = null;

	/** アイテム No */
	public static final int ITEM_POTION			= 1;
	public static final int ITEM_HPCARE_W		= 2;
	public static final int ITEM_HPCARE_S		= 3;
	public static final int ITEM_REVIVAL_W		= 4;
	public static final int ITEM_REVIVAL_S		= 5;
	public static final int ITEM_CHANGE_W		= 6;
	public static final int ITEM_CHANGE_S		= 7;
	public static final int ITEM_THUNDER_W		= 8;
	public static final int ITEM_THUNDER_S		= 9;
	public static final int ITEM_APCARE_W		= 10;
	public static final int ITEM_APCARE_S		= 11;
	public static final int ITEM_SPCARE_W		= 12;
	public static final int ITEM_SPCARE_S		= 13;
	public static final int ITEM_ALLCARE_W		= 14;
	public static final int ITEM_ALLCARE_S		= 14;
	public static final int ITEM_POISON_W		= 15;
	public static final int ITEM_POISON_S		= 16;
	public static final int ITEM_BLINDER_W		= 17;
	public static final int ITEM_BLINDER_S		= 18;
	public static final int ITEM_SC_CAT_W		= 19;
	public static final int ITEM_SC_CAT_S		= 20;

	/**
	 * Sizes the name and label arrays, so valid item numbers run from 0 to 20 and slot 0 is never
	 * given a code.
	 */
	public static final int ITEM_MAX		= 21;

	/**
	 * Filled only by init(); the map goes from resource code to item number, and the two arrays
	 * are indexed by item number.
	 */
	public static HashMap<String , Integer>		ITEM_NO_DICIONARY	= null;
	public static String[]						ITEM_NAME_DICIONARY	= null;
	public static String[]						ITEM_LABEL_DICIONARY	= null;

	/** フォーメーション */
	public static final int FORMATION_MS	= 60000; /* msec */
	/**
	 * Describes a formation started by a leader: Type picks the shape, and Points lists the cells
	 * that other members must occupy for the formation to count.
	 */
	public class FormationItem {
		public int Type		= 0;
		TacticsBossPlayer	Leader	= null;
		public List<TacticsBossPoint2D>	Points	= null;
		private int		_field_cols	= 0;
		private int		_field_rows	= 0;
		private int		_created_ms	= 0;
		private boolean	_start_data_sended	= false;

		public FormationItem(TacticsBossGameModel gm , TacticsBossPlayer leader , int type) {
			Leader	= leader;
			Type	= type;
			_field_cols	= gm.getFieldCols();
			_field_rows	= gm.getFieldRows();
			Points	= new	CopyOnWriteArrayList<TacticsBossPoint2D>();
			// Points are computed from the leader's position at this moment; if the leader moves
			// later, update() must be called again to follow.
			update();
			_created_ms	= gm.getWorldProcessMS();
			_start_data_sended	= false;
		}

		public int getCreatedMS() {
			return	_created_ms;
		}

		public void setCreatedMS(int ms) {
			_created_ms = ms;
		}

		public boolean getStartDataSended() {
			return	_start_data_sended;
		}

		public void setStartDataSended(boolean val) {
			_start_data_sended = val;
		}

		/**
		 * Clears and rebuilds Points from the leader's current cell. Type 0, any unknown type or a
		 * null leader leaves the list empty, so getFormation then counts only the leader.
		 */
		public void update() {
			Points.clear();
			switch(Type)
			{
			case 1:
			{
				if (Leader != null) {
					// Type 1 gives three cells in row topRow+1, at columns left-1 to left+1; for a
					// leader at (4,5) that is (3,6), (4,6) and (5,6).
					int final_y	= Leader.getTopRow() + 1;
					for (int x=Leader.getLeftCol()-1; x<=Leader.getLeftCol()+1; x++) {
						Points.add(new TacticsBossPoint2D(x, final_y));
					}
				}
			}
				break;
			case 2:
			{
				if (Leader != null) {
					// Type 2 gives the cell in row topRow-1 above the leader plus the cells to its
					// left and right in the same row; for a leader at (4,5) that is (4,4), (3,5)
					// and (5,5).
					Points.add(new TacticsBossPoint2D(Leader.getLeftCol(), Leader.getTopRow()-1));
					Points.add(new TacticsBossPoint2D(Leader.getLeftCol()-1, Leader.getTopRow()));
					Points.add(new TacticsBossPoint2D(Leader.getLeftCol()+1, Leader.getTopRow()));
				}
			}
				break;
			case 0: default:
				break;
			}
		}
	}

	/**
	 * Stores a corporation type, the field size and its creation time; its update() has an empty
	 * body, so Points stays empty.
	 */
	public class CorporationItem {

		public int Type				= -1;
		public int Status;
		public List<TacticsBossPoint2D>	Points	= null;
		private int		_field_cols	= 0;
		private int		_field_rows	= 0;
		private int		_created_ms	= 0;

		public CorporationItem(TacticsBossGameModel gm , int type) {
			_field_cols	= gm.getFieldCols();
			_field_rows	= gm.getFieldRows();
			Type	= type;
			Points	= new	CopyOnWriteArrayList<TacticsBossPoint2D>();
			update();
			_created_ms	= gm.getWorldProcessMS();
		}

		public int getCreatedMS() {
			return	_created_ms;
		}

		private void update() {
		}

	}

	private int		_bonus_start_ms	= 0;

	/**
	 * Copy-on-write lists let the scanning methods iterate while another thread replaces or adds
	 * entries, without raising a concurrent modification error.
	 */
	private	List<TacticsBossPlayer>			_player_list		=	new CopyOnWriteArrayList<TacticsBossPlayer>();
	private List<TacticsBossFieldObject>	_field_obj_list		=	new CopyOnWriteArrayList<TacticsBossFieldObject>();
	private List<TacticsBossExtraObject>	_extra_obj_list		=	new CopyOnWriteArrayList<TacticsBossExtraObject>();

	public	int LastCorporationStartMS	= 0;
	private FormationItem	_formation_item		= null;
	private CorporationItem	_corporation_item	= null;
	private int				_on_corporation_ms	= 0;
	private int				_on_corporation_type	= -1;
	private int				_on_corporation_num		= 0;

	private int				_field_cols			= 0;
	private int				_field_rows			= 0;

	/**
	 * Walkable flags stored row-major with _field_cols entries per row; a value of 1 means the
	 * cell can be walked on.
	 */
	private int[]					_move_map;
	private int[][]					_move_map2;
	/**
	 * Free walkable cells gathered and shuffled once, in setMapInfo; getMovablePoints filters them
	 * again against the current players.
	 */
	public TacticsBossPoint2D[]		_movable_points;

	public String	SystemCommand	= null;
	public int		SystemCommandNo;
	private int		_game_status;
	private int		_game_process_ms	= 0;
	private int		_world_process_ms	= 0;
	private int		_start_process_ms	= 0;
	private int		_game_result;
	private Bitmap	_bg_image		= null;

	private int		_process_start_ms	= 0;

	public class ChainAttackItem {
		public long	StartMS		= 0;
		public int	Num			= 0;
		public int	Damage		= 0;
	}

	private ChainAttackItem	_chain_attack	= null;
	private int		_last_formation_attack_ms		= 0;
	private int		_last_formation_attack_num		= 0;
	private int		_formation_attack_damage		= 0;
	private int		_formation_attack				= 0;
	private int		_formation_attack_start_ms		= 0;
	private TacticsBossPoint2D	_prev_formation_leader_position	= null;
	private int		_prev_formation				= -1;
	private int		_prev_formation_type;

	private long	_chain_info_ms		= 0;
	private int		_chain_info_num		= 0;

	public static void init() {

		// Each code maps to one item number; ITEM_ALLCARE_W and ITEM_ALLCARE_S share the value 14,
		// and only the "s" code is registered.
		ITEM_NO_DICIONARY	= new HashMap<String , Integer>();
		ITEM_NO_DICIONARY.put("item_potion" , ITEM_POTION);
		ITEM_NO_DICIONARY.put("item0_1w" , ITEM_HPCARE_W);
		ITEM_NO_DICIONARY.put("item0_1s" , ITEM_HPCARE_S);
		ITEM_NO_DICIONARY.put("item0_2w" , ITEM_REVIVAL_W);
		ITEM_NO_DICIONARY.put("item0_2s" , ITEM_REVIVAL_S);
		ITEM_NO_DICIONARY.put("item0_4w" , ITEM_CHANGE_W);
		ITEM_NO_DICIONARY.put("item0_4s" , ITEM_CHANGE_S);
		ITEM_NO_DICIONARY.put("item0_6w" , ITEM_THUNDER_W);
		ITEM_NO_DICIONARY.put("item0_6s" , ITEM_THUNDER_S);
		ITEM_NO_DICIONARY.put("item12_1w" , ITEM_APCARE_W);
		ITEM_NO_DICIONARY.put("item12_1s" , ITEM_APCARE_S);
		ITEM_NO_DICIONARY.put("item12_2w" , ITEM_SPCARE_W);
		ITEM_NO_DICIONARY.put("item12_2s" , ITEM_SPCARE_S);
		ITEM_NO_DICIONARY.put("item0_7s" , ITEM_ALLCARE_S);
		ITEM_NO_DICIONARY.put("item0_3w" , ITEM_POISON_W);
		ITEM_NO_DICIONARY.put("item0_3s" , ITEM_POISON_S);
		ITEM_NO_DICIONARY.put("item0_5w" , ITEM_BLINDER_W);
		ITEM_NO_DICIONARY.put("item0_5s" , ITEM_BLINDER_S);
		ITEM_NO_DICIONARY.put("item0_8w" , ITEM_SC_CAT_W);
		ITEM_NO_DICIONARY.put("item0_8s" , ITEM_SC_CAT_S);

		ITEM_NAME_DICIONARY	= new String[ITEM_MAX];
		ITEM_LABEL_DICIONARY	= new String[ITEM_MAX];
		// Inverts the map so that an item number gives back its code; any slot without a code,
		// such as 0, stays null.
		Iterator<String>	it = ITEM_NO_DICIONARY.keySet().iterator();
		while(it.hasNext()) {
			String	code	= it.next();
			ITEM_NAME_DICIONARY[ITEM_NO_DICIONARY.get(code)]	=	code;
		}
		// Every slot first gets a generic label, so numbers that have no specific label below
		// still return a string.
		for (int i=0; i<ITEM_LABEL_DICIONARY.length; i++) {
			ITEM_LABEL_DICIONARY[i]	=	"アイテム";
		}
/* 言語設定 */
		if (TacticsBossMainActivity.instance.getLang() == 0) {
			ITEM_LABEL_DICIONARY[ITEM_POTION]			=	"回復薬";

			ITEM_LABEL_DICIONARY[ITEM_POISON_W]			=	"ポイズン（弱）";
			ITEM_LABEL_DICIONARY[ITEM_POISON_S]			=	"ポイズン（強）";
			ITEM_LABEL_DICIONARY[ITEM_THUNDER_W]		=	"サンダー（弱）";
			ITEM_LABEL_DICIONARY[ITEM_THUNDER_S]		=	"サンダー（強）";
			ITEM_LABEL_DICIONARY[ITEM_REVIVAL_W]		=	"蘇生（弱）";
			ITEM_LABEL_DICIONARY[ITEM_REVIVAL_S]		=	"蘇生（強）";
			ITEM_LABEL_DICIONARY[ITEM_CHANGE_W]			=	"チェンジ（弱）";
			ITEM_LABEL_DICIONARY[ITEM_CHANGE_S]			=	"チェンジ";
			ITEM_LABEL_DICIONARY[ITEM_ALLCARE_S]		=	"万能薬（強）";

			ITEM_LABEL_DICIONARY[ITEM_HPCARE_W]			=	"HP回復（弱）";
			ITEM_LABEL_DICIONARY[ITEM_HPCARE_S]			=	"HP回復（強）";
			ITEM_LABEL_DICIONARY[ITEM_APCARE_W]			=	"行動回復（弱）";
			ITEM_LABEL_DICIONARY[ITEM_APCARE_S]			=	"行動回復（強）";
			ITEM_LABEL_DICIONARY[ITEM_SPCARE_W]			=	"必殺回復（弱）";
			ITEM_LABEL_DICIONARY[ITEM_SPCARE_S]			=	"必殺回復（強）";
			ITEM_LABEL_DICIONARY[ITEM_BLINDER_W]		=	"暗やみ（弱）";
			ITEM_LABEL_DICIONARY[ITEM_BLINDER_S]		=	"暗やみ（強）";
			ITEM_LABEL_DICIONARY[ITEM_SC_CAT_W]			=	"窮鼠（弱）";
			ITEM_LABEL_DICIONARY[ITEM_SC_CAT_S]			=	"窮鼠（強）";
		} else {
			ITEM_LABEL_DICIONARY[ITEM_POTION]			=	"Potion";

			ITEM_LABEL_DICIONARY[ITEM_POISON_W]			=	"Poison(W)";
			ITEM_LABEL_DICIONARY[ITEM_POISON_S]			=	"Poison(S)";
			ITEM_LABEL_DICIONARY[ITEM_THUNDER_W]		=	"Thunder(W)";
			ITEM_LABEL_DICIONARY[ITEM_THUNDER_S]		=	"Thunder(S)";
			ITEM_LABEL_DICIONARY[ITEM_REVIVAL_W]		=	"Reborn(W)";
			ITEM_LABEL_DICIONARY[ITEM_REVIVAL_S]		=	"Reborn(S)";
			ITEM_LABEL_DICIONARY[ITEM_CHANGE_W]			=	"Change(W)";
			ITEM_LABEL_DICIONARY[ITEM_CHANGE_S]			=	"Change";
			ITEM_LABEL_DICIONARY[ITEM_ALLCARE_S]		=	"Special Potion";

			ITEM_LABEL_DICIONARY[ITEM_HPCARE_W]			=	"HP Potion(W)";
			ITEM_LABEL_DICIONARY[ITEM_HPCARE_S]			=	"HP Potion(S)";
			ITEM_LABEL_DICIONARY[ITEM_APCARE_W]			=	"AP Potion(W)";
			ITEM_LABEL_DICIONARY[ITEM_APCARE_S]			=	"AP Potion(S)";
			ITEM_LABEL_DICIONARY[ITEM_SPCARE_W]			=	"SP Potion(W)";
			ITEM_LABEL_DICIONARY[ITEM_SPCARE_S]			=	"SP Potion(S)";
			ITEM_LABEL_DICIONARY[ITEM_BLINDER_W]		=	"Darkness(W)";
			ITEM_LABEL_DICIONARY[ITEM_BLINDER_S]		=	"Darkness(S)";
			ITEM_LABEL_DICIONARY[ITEM_SC_CAT_W]			=	"Cornered rat(W)";
			ITEM_LABEL_DICIONARY[ITEM_SC_CAT_S]			=	"Cornered rat(S)";
		}
	}

	public	TacticsBossGameData	getGameData() {
		return	_sync_game_data;
	}

	public	void setGameData(TacticsBossGameData game_data) {

		// The lists are rebuilt before the field size and clocks are copied, and setMapInfo should
		// be called after this method so that it sees the new size.
		_game_status		=	game_data.GameStatus;
		setPlayerDataList(game_data.PlayerList);
		setFieldObjectDataList(game_data.FieldObjectList);
		setExtraObjectDataList(game_data.ExtraObjectList);
		_field_cols			=	game_data.FieldCols;
		_field_rows			=	game_data.FieldRows;
		_world_process_ms	=	game_data.WorldProcessMS;
		_start_process_ms	=	game_data.StartProcessMS;
		_game_process_ms	=	game_data.GameProcessMS;

		// A separate object is built through the copy constructor and kept as the value
		// getGameData returns.
		_sync_game_data		= new TacticsBossGameData(game_data);
	}

	public ChainAttackItem getChainAttackItem() {
		return	_chain_attack;
	}

	public void setChainAttackItem(ChainAttackItem ai) {
		_chain_attack = ai;
	}

	public void setChainAttackItem(long ms , int num , int dam) {
		_chain_attack = new ChainAttackItem();
		_chain_attack.StartMS	=	ms;
		_chain_attack.Num		=	num;
		_chain_attack.Damage	=	dam;
	}

	public int getLastFormationAttackMS() {
		return	_last_formation_attack_ms;
	}

	public void setLastFormationAttackMS(int ms) {
		_last_formation_attack_ms = ms;
	}

	public int getLastFormationAttackNum() {
		return	_last_formation_attack_num;
	}

	public void setLastFormationAttackNum(int num) {
		_last_formation_attack_num = num	;
	}

	public int getFormationAttack() {
		return	_formation_attack;
	}

	public void setFormationAttack(int val)  {
		_formation_attack = val;
	}
	
	public int getFormationAttackDamage() {
		return	_formation_attack_damage;
	}

	public void setFormationAttackDamage(int val)  {
		_formation_attack_damage = val;
	}

	public int getFormationAttackStartMS() {
		return	_formation_attack_start_ms;
	}

	public void setFormationAttackStartMS(int val)  {
		_formation_attack_start_ms = val;
	}

	public TacticsBossPoint2D getFormationLeaderPosition() {
		TacticsBossPoint2D	p	= null;
		if (_formation_item != null && _formation_item.Leader != null)
			p	= _formation_item.Leader.getPosition();

		return p;
	}

	public TacticsBossPoint2D getPrevFormationLeaderPosition() {
		return	_prev_formation_leader_position;
	}

	public void setPrevFormationLeaderPosition(TacticsBossPoint2D p) {
		// Stores a new point built from p instead of keeping the caller's reference; a null p goes
		// straight to that constructor.
		_prev_formation_leader_position = new TacticsBossPoint2D(p);
	}

	public Bitmap getMapImage() {
		return	_bg_image;
	}

	/**
	 * Recycles the bitmap and drops the reference, so getMapImage returns null until setMapInfo
	 * loads another image.
	 */
	public void releaseMapImage() {
		if (_bg_image != null) {
			_bg_image.recycle();
			_bg_image	= null;
		}
	}

	public int[] getMoveMap() {
		return	_move_map;
	}

	public int getBonusStartMS() {
		return	_bonus_start_ms;
	}

	public FormationItem getFormationItem() {
		return	_formation_item;
	}

	public void setFormationItem(FormationItem item) {
		_formation_item = item;
	}

	/**
	 * Returns the milliseconds elapsed since the formation was created while they are within
	 * FORMATION_MS, and -1 otherwise. For example, created at 10000: at world time 40000 it
	 * returns 30000, and at 75000 it returns -1, since 65000 exceeds 60000.
	 */
	public int getFormationTime() {
		if (_formation_item != null && _formation_item.Type != 0) {
			if (_world_process_ms - _formation_item.getCreatedMS() <= FORMATION_MS)
				return	_world_process_ms - _formation_item.getCreatedMS();
		}
		return	-1;
	}

	/* フォーメーション形態 */
	public int getFormationType() {
		return	(_formation_item == null)?-1:_formation_item.Type;
	}

	/**
	 * Counts the leader as 1, then adds 1 for each formation cell held by a party-1 player. Cells
	 * that are empty or held by another party add nothing.
	 */
	public int getFormationMemberNum() {
		int member_num = 0;
		if (_formation_item != null && _formation_item.Type != 0) {
			if (_world_process_ms - _formation_item.getCreatedMS() <= FORMATION_MS) {
				/* フォーメーション成立人数 */
				member_num = 1; /* リーダー */
				Iterator<TacticsBossPoint2D>	it	= _formation_item.Points.iterator();
				while(it.hasNext()) {
					TacticsBossPoint2D	point	= it.next();
					TacticsBossPlayer	p		= getPlayerByPosition(point);
					if (p != null && p.getParty() == 1) {
						member_num++;
					}
				}
			}
		}

		return	member_num;
	}

	/**
	 * Repeats the member count of getFormationMemberNum and reports the formation Type only when
	 * at least two members stand in place. An expired formation leaves the count at 0, so it
	 * reports 0.
	 */
	public int getFormation() {
		int member_num = 0;
		int	type	= 0;
		if (_formation_item != null && _formation_item.Type != 0) {
			if (_world_process_ms - _formation_item.getCreatedMS() <= FORMATION_MS) {
				/* フォーメーション成立人数 */
				member_num = 1; /* リーダー */
				Iterator<TacticsBossPoint2D>	it	= _formation_item.Points.iterator();
				while(it.hasNext()) {
					TacticsBossPoint2D	point	= it.next();
					TacticsBossPlayer	p		= getPlayerByPosition(point);
					if (p != null && p.getParty() == 1) {
						member_num++;
					}
				}
			}
			if (member_num >= 2) type	= _formation_item.Type;

		}
		return	type;
	}

	/**
	 * The leader counts as a member. Any player standing on a formation cell also counts, with no
	 * party check here, but only while getFormation is non-zero, which also guarantees
	 * _formation_item is not null.
	 */
	public boolean isInFormationMember(TacticsBossPlayer player) {
		if (getFormation() != 0) {
			if (player == _formation_item.Leader)
				return true;
			else
			{
				Iterator<TacticsBossPoint2D>	it	= _formation_item.Points.iterator();
				while(it.hasNext()) {
					TacticsBossPoint2D	point	= it.next();
					TacticsBossPlayer	p		= getPlayerByPosition(point);
					if (player == p)
						return true;
				}
			}				
		}
		return	false;
	}

	public int getPrevFormation() {
		return	_prev_formation;
	}

	public void setPrevFormation(int f) {
		_prev_formation = f;
	}

	public int getPrevFormationType() {
		return	_prev_formation_type;
	}

	public void setPrevFormationType(int f) {
		_prev_formation_type = f;
	}

	public CorporationItem getCorporationItem() {
		return	_corporation_item;
	}

	public void setCorporationItem(CorporationItem item) {
		_corporation_item = item;
	}

	/**
	 * Stamps the current world time along with the type and count, so a later reader can measure
	 * how long ago the corporation happened.
	 */
	public void setOnCorporation(int type , int num) {
		_on_corporation_ms		= _world_process_ms;
		_on_corporation_type	= type;
		_on_corporation_num		= num;
	}

	/**
	 * Only the type goes back to -1; the stored time and count keep their last values.
	 */
	public void resetOnCorporation() {
		_on_corporation_type	= -1;
	}

	public int getOnCorporationType() {
		return	_on_corporation_type;
	}

	public int getOnCorporationNum() {
		return	_on_corporation_num;
	}

	public int getOnCorporationMS() {
		return	_on_corporation_ms;
	}

	/**
	 * Out-of-range cells, occupied cells and a missing move map all give false; otherwise the flag
	 * at row*_field_cols+col must equal 1. With 9 columns, cell (2,3) reads index 29.
	 */
	public boolean canMove(int col , int row)
	{
		if (_move_map == null) return	false;

		if (col < 0 || col >= _field_cols || row < 0 || row >= _field_rows) return false;

		if (getPlayerByPosition(col, row) != null) return false;

		int good	=	_move_map[row*_field_cols+col];
		return	(good == 1)?true:false;
	}

	/**
	 * Needs _field_cols and _field_rows already set, since both the scan and setMoveMap2 read
	 * _move_map by those sizes.
	 */
	public void setMapInfo(TacticsBossMapInfo mapInfo) {
		_bg_image		=	_activity.ResourceManager.getItem(mapInfo.ImageFileName).Image;
		_move_map		=	mapInfo.MoveMap;
		setMoveMap2();

		// Keeps cells that are walkable, free of players (canMove checks occupancy) and free of
		// any field object whose top-left cell is there.
		List<TacticsBossPoint2D>	pl	= new ArrayList<TacticsBossPoint2D>();
		for (int r=0;r<_field_rows;r++) {
			for (int c=0;c<_field_cols;c++) {
				/* 歩行可能な場所 */
				if (_move_map[r*_field_cols+c] == 1) {
					/* 何も無く移動可能なスペース */
					if (canMove(c , r) && getFieldObjectByPosition(c , r) == null) 	{
						pl.add(new TacticsBossPoint2D(c, r));
					}
				}
			}
		}
		_movable_points	= new TacticsBossPoint2D[pl.size()];
		pl.toArray(_movable_points);
		// Shuffles by 2×length random pair swaps; with 40 points that makes 80 attempts, and a
		// draw where n1 equals n2 swaps nothing. An empty array skips the loop.
		for (int i=0; i<_movable_points.length*2; i++) {
			int n1	= (int)(Math.random()*_movable_points.length);
			int n2	= (int)(Math.random()*_movable_points.length);
			if (n1 != n2) {
				TacticsBossPoint2D	p	= _movable_points[n1];
				_movable_points[n1]	= _movable_points[n2];
				_movable_points[n2]	= p;
			}
		}
		pl.clear();
	}

	public int[][]					getMoveMap2() {
		return	_move_map2;
	}

/* 移動マップ設定 */
	public void setMoveMap2() {
		// Reshapes the flat map into 11 rows of 9 columns, wrapping every 9 entries; for example
		// entry 20 lands at row 2, column 2.
		_move_map2	= new int[11][9];
		int x = 0, y = 0;
		for (int mpos:_move_map) {
			_move_map2[y][x] = mpos;
			x++;
			if (x == 9) {
				x = 0;
				y++;
			}
		}
	}

	/* 標格可能ポイントリストを渡す  */
	public TacticsBossPoint2D[] getMovablePoints() {
		TacticsBossPoint2D[] p;
		List<TacticsBossPoint2D>	pl	= new ArrayList<TacticsBossPoint2D>();

		// A candidate is dropped when any player's top-left cell matches it; cells covered only by
		// another part of a wider player are kept.
		for (int i=0; i<_movable_points.length; i++) {
			boolean	ok	= true;
// プレイヤーのいる位置は除外
			Iterator<TacticsBossPlayer>	it	= _player_list.iterator();
			while(it.hasNext()) {
				TacticsBossPlayer ppos = it.next();
				if (ppos.getLeftCol() == _movable_points[i].getX()
				&& ppos.getTopRow() == _movable_points[i].getY())
				{
					ok	= false;
				}
			}
			if (ok == true) {
				pl.add(_movable_points[i]);
			}
		}
		p = new TacticsBossPoint2D[pl.size()];
		pl.toArray(p);

		// Shuffles a fresh array with length random pair swaps, so two calls usually return
		// different orders; _movable_points itself is left in its order.
		for (int i=0; i<p.length; i++) {
			int n1	= (int)(Math.random()*p.length);
			int n2	= (int)(Math.random()*p.length);
			if (n1 != n2) {
				TacticsBossPoint2D	pp	= p[n1];
				p[n1]	= p[n2];
				p[n2]	= pp;
			}
		}

		return p;
	}

	public int getFieldCols() {
		return this._field_cols;
	}

	public void setFieldCols(int val) {
		_field_cols = val;
	}

	public int getFieldRows() {
		return this._field_rows;
	}

	public void setFieldRows(int val) {
		_field_rows = val;
	}

	public TacticsBossPlayer getPlayerByID(int id) {
		Iterator<TacticsBossPlayer>	it	= _player_list.iterator();
		while(it.hasNext()) {
			TacticsBossPlayer p	= it.next();
			if (p.getPlayerID() == id)
				return	p;
		}
		return	null;
	}

	/**
	 * Looks up the boss by the activity's boss ID and scans the ring of cells just around its
	 * rectangle, in the order left side, right side, row above, row below. The first living player
	 * found is returned, or null if there is none.
	 */
	public TacticsBossPlayer getPlayerByNextBoss() {
		TacticsBossPlayer boss	= getPlayerByID(_activity.getBossID());
		int col1	= boss.getLeftCol();
		int row1	= boss.getTopRow();
		int col2	= boss.getRightCol();
		int row2	= boss.getBottomRow();

/* ボスに近い生存味方パーティを求める */
// 左隣
		if (col1 > 0) {
			int row;
			for (row=row1; row<=row2;row++) {
				TacticsBossPlayer	p	= getPlayerByPosition(col1-1 , row);
				if (p != null && p.isDead() == false) {
					return	p;
				}
			}
		}
// 右隣
		if (col2 < _field_cols-1) {
			int row;
			for (row=row1; row<=row2; row++) {
				TacticsBossPlayer	p	= getPlayerByPosition(col2+1 , row);
				if (p != null && p.isDead() == false) {
					return	p;
				}
			}
		}
// 上隣
		if (row1 > 0) {
			int col;
			for (col=col1; col<=col2; col++) {
				TacticsBossPlayer	p	= getPlayerByPosition(col , row1-1);
				if (p != null && p.isDead() == false) {
					return	p;
				}
			}
		}
// 下隣
		if (row2 < _field_rows-1) {
			int col;
			for (col=col1; col<=col2;col++) {
				TacticsBossPlayer	p	= getPlayerByPosition(col , row2+1);
				if (p != null && p.isDead() == false) {
					return	p;
				}
			}
		}

		return	null;
	}

	/* ppos 指定した位置と生存状態かかわらず位置だけ判定 */
	public TacticsBossPlayer getPlayerByPosition(int col , int row) {
		Iterator<TacticsBossPlayer>	it	= _player_list.iterator();
		while(it.hasNext()) {
			TacticsBossPlayer p	= it.next();
			int	left_col	= p.getLeftCol();
			// Width and height are converted to an inclusive last index; a width of 2.0 at left
			// column 3 covers columns 3 and 4.
			int	right_col	= (int)(left_col + p.getWidth() - 1.0);
			int	top_row		= p.getTopRow();
			int	bottom_row	= (int)(top_row + p.getHeight() - 1.0);
			if (col >= left_col && col <= right_col
			&& row >= top_row && row <= bottom_row) {
				return	p;
			}
		}
		return	null;
	}

	/* このプレイヤー以外で指定位置にいるプレイヤーを返す */
	public TacticsBossPlayer getOtherPlayerByPosition(TacticsBossPlayer player , int col , int row) {
		Iterator<TacticsBossPlayer>	it	= _player_list.iterator();
		while(it.hasNext()) {
			TacticsBossPlayer p	= it.next();
			if (p == player) continue;

			int	left_col	= p.getLeftCol();
			int	right_col	= (int)(left_col + p.getWidth() - 1.0);
			int	top_row		= p.getTopRow();
			int	bottom_row	= (int)(top_row + p.getHeight() - 1.0);
			if (col >= left_col && col <= right_col
			&& row >= top_row && row <= bottom_row) {
				return	p;
			}
		}
		return	null;
	}

	/* ppos 指定した位置と生存状態かかわらず位置だけ判定 */
	public TacticsBossPlayer getPlayerByPosition(TacticsBossPoint2D ppos) {
		Iterator<TacticsBossPlayer>	it	= _player_list.iterator();
		while(it.hasNext()) {
			TacticsBossPlayer p	= it.next();
			if (p.getPosition().getDistance(ppos) < 1.0) {
				return p;
			}
		}
		return	null;
	}

	/**
	 * Returns the position in _player_list, counting null entries too, and -1 when the player is
	 * not in the list.
	 */
	public int getPlayerIndex(TacticsBossPlayer player) {
		int index = 0;
		Iterator<TacticsBossPlayer>	pi	= _player_list.iterator();
		while (pi.hasNext()) {
			TacticsBossPlayer p	= pi.next();
			if	(p != null) {
				if (p == player)
					return	index;
			}

			index++;
		}

		return	-1;
	}

	public List<TacticsBossPlayer> getPlayerList() {
		return	_player_list;
	}

	/**
	 * Clears the list first, so a null argument leaves it empty. The maxima start at 0 and are
	 * written to the static TacticsBossPlayer fields only when a list is given; an empty list sets
	 * all four to 0.
	 */
	public void setPlayerDataList(List<TacticsBossGameData.PlayerData>	data_list) {
		_player_list.clear();
		if	(data_list != null) {

			double max_hp		   = 0;
			double max_attack	   = 0;
			double max_deffence    = 0;
			double max_dex		   = 0;

			Iterator<TacticsBossGameData.PlayerData>	data_it	= data_list.iterator();
			while(data_it.hasNext()) {
				TacticsBossGameData.PlayerData	data	= data_it.next();
				if (data != null) {
					TacticsBossPlayer	p	= new TacticsBossPlayer(data);
					// Marks the player as host when its ID equals the activity's host player ID;
					// every player starts facing direction 180.
					p.setIsHost(p.getPlayerID() == _activity.getHostPlayerID());
					p.setDirection(180); /* 初期向き */
					_player_list.add(p);
					if (p.getHPMax() > max_hp) {
						max_hp = p.getHPMax();
					}
					if (p.getAttack() > max_attack) {
						max_attack = p.getAttack();
					}
					if (p.getDeffence() > max_deffence) {
						max_deffence = p.getDeffence();
					}
					if (p.getDex() > max_dex) {
						max_dex = p.getDex();
					}


				}
			}

			// These class-wide maxima are shared by every player object and are replaced on each
			// call, so they always describe the most recent list.
			TacticsBossPlayer.MaxHP         = max_hp;
			TacticsBossPlayer.MaxAttack	    = max_attack;
			TacticsBossPlayer.MaxDeffence   = max_deffence;
			TacticsBossPlayer.MaxDex        = max_dex;

		}
	}

	/**
	 * Only party-1 players that are not dead are counted, so an enemy or the boss never adds to
	 * the total.
	 */
	public int getAlivePlayerNum() {
		int alive_player_num = 0;
		Iterator<TacticsBossPlayer>	it	= _player_list.iterator();
		while(it.hasNext()) {
			TacticsBossPlayer p	= it.next();
			if (p.getParty() == 1) {
				if (p.isDead() == false) {
					alive_player_num++;
				}
			}
		}
		return	alive_player_num;
	}

	public List<TacticsBossFieldObject> getFieldObjectList() {
		return	_field_obj_list;
	}

	public void setFieldObjectDataList(List<TacticsBossGameData.FieldObjectData>	data_list) {
		_field_obj_list.clear();
		if	(data_list != null) {
			Iterator<TacticsBossGameData.FieldObjectData>	data_it	= data_list.iterator();
			while(data_it.hasNext()) {
				TacticsBossGameData.FieldObjectData	data	= data_it.next();
				if (data != null) {
					TacticsBossFieldObject o	= new TacticsBossFieldObject(data);
					_field_obj_list.add(o);
				}
			}
		}
	}

	/**
	 * Matches only the object's top-left cell, and returns the first such object in list order.
	 */
	public TacticsBossFieldObject getFieldObjectByPosition(int x, int y) {

		if(_field_obj_list != null) {
			Iterator<TacticsBossFieldObject> it	= _field_obj_list.iterator();
			while (it.hasNext()) {
				TacticsBossFieldObject o	= it.next();
				if (o != null && o.getLeftCol() == x && o.getTopRow() == y) {
					return o;
				}
			}
		}

		return null;
	}

	public List<TacticsBossExtraObject> getExtraObjectList() {
		return	_extra_obj_list;
	}

	public void setExtraObjectDataList(List<TacticsBossGameData.ExtraObjectData>	data_list) {
		_extra_obj_list.clear();
		if	(data_list != null) {
			Iterator<TacticsBossGameData.ExtraObjectData>	data_it	= data_list.iterator();
			while(data_it.hasNext()) {
				TacticsBossGameData.ExtraObjectData	data	= data_it.next();
				if (data != null) {
					TacticsBossExtraObject o	= new TacticsBossExtraObject(data);
					_extra_obj_list.add(o);
				}
			}
		}
	}

	/**
	 * Rejects null with false; any other object is appended without a duplicate check, even if the
	 * same object is already in the list.
	 */
	public boolean addExtraObject(TacticsBossExtraObject obj) {
		if (obj == null) {
			return	false;
		}
		_extra_obj_list.add(obj);
		return	true;
	}

	public int getWorldProcessMS() {
		return	_world_process_ms;
	}

	public void setWorldProcessMS(int ms) {
		_world_process_ms = ms;
	}

	public int getStatus() {
		return	_game_status;
	}

	public void setGameStatus(int val) {
		_game_status = val;
	}

	public int getGameReuslt() {
		return	_game_result;
	}

	/**
	 * Clearing both items ends any formation or corporation, so getFormation, getFormationType and
	 * getFormationTime report none until new items are set.
	 */
	public void setGameResult(int val) {
		_game_result = val;
		_corporation_item = null;
		_formation_item = null;
	}
}
