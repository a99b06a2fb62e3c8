/*
 * Holds the state of an effect object spawned by a player, such as a shot, bullet or boss spell:
 * its creation and processing times in ms, the ID of the player that spawned it, and its start
 * point, motion vector and destination. setObjectType narrows the shared type code to this class's
 * 0x30 group.
 */
package jp.peldavio.tacticsboss;

public class TacticsBossExtraObject extends TacticsBossGameObject {
	/**
	 * These are low-nibble kinds, and a full type code adds the 0x30 group, so thunder, for
	 * example, is 0x36.
	 */
	public static final int EXTRAOBJ_TYPE_NONE              = 0;
	public static final int EXTRAOBJ_TYPE_SKILL_SHOT        = 1;// 連射
	public static final int EXTRAOBJ_TYPE_BULLET            = 2;// バレット
	public static final int EXTRAOBJ_TYPE_BOSS_FLAME        = 3;// フレイム
	public static final int EXTRAOBJ_TYPE_BOSS_CROSS        = 4;// クロス
	public static final int EXTRAOBJ_TYPE_BOSS_XCROSS       = 5;// Xクロス
	public static final int EXTRAOBJ_TYPE_BOSS_THUNDER      = 6;// サンダー
	public static final int EXTRAOBJ_TYPE_BOSS_POISON_FOG   = 7;// ポイズンフォグ
	public static final int EXTRAOBJ_TYPE_BOSS_BLINDER      = 8;// ブラインド

	private int _created_ms;// 作成時刻(ms)
	private int _playerID;// 発生元プレイヤーID
	private int _process_ms;// 処理時間(ms)

	private TacticsBossPoint2D _created_position = new TacticsBossPoint2D();// 作成時座標
	private TacticsBossPoint2D _vector = new TacticsBossPoint2D();// ベクトル
	private TacticsBossPoint2D _destination = new TacticsBossPoint2D();// 目的地

	public TacticsBossExtraObject() {
		super();
	}

	public TacticsBossExtraObject(TacticsBossGameData.ExtraObjectData data) {
		super(data);
	}

	public TacticsBossPoint2D getCreatedPosition() {
		return _created_position;
	}

	/**
	 * Each setter swaps in a new point instead of changing the old one, so a point fetched earlier
	 * keeps its old values.
	 */
	public void setCreatedPosition(double x, double y) {
		_created_position = new TacticsBossPoint2D(x, y);
	}

	public TacticsBossPoint2D getVector() {
		return _vector;
	}

	public void setVector(double dx, double dy) {
		_vector = new TacticsBossPoint2D(dx, dy);
	}

	public TacticsBossPoint2D getDestination() {
		return _destination;
	}

	public void setDestination(double dx, double dy) {
		_destination = new TacticsBossPoint2D(dx, dy);
	}

	@Override
	public void setObjectType(int type) {
		// Only codes in group 0x30 with a kind from 0x0 to 0x8 are stored; anything else, such as
		// 0x39 or 0x26, is ignored, and the previous type stays.
		int obj_type = type & 0xf0;
		int player_type = type & 0x0f;
		if (obj_type == 0x30) {
			switch (player_type) {
			case 0x00: case 0x01: case 0x02: case 0x03: case 0x04: case 0x05: case 0x06: case 0x07:
			case 0x08:
				_obj_type = type;
				break;
			}
		}
	}
	
	public int getCreatedMS() {
		return _created_ms;
	}
	public void setCreatedMS(int ms) {
		_created_ms = ms;
	}

	public int getProcessMS() {
		return _process_ms;
	}
	public void setProcessMS(int ms) {
		_process_ms = ms;
	}

	public int getPlayerID() {
		return _playerID;
	}
	public void setPlayerID(int playerID) {
		_playerID = playerID;
	}
	
}
