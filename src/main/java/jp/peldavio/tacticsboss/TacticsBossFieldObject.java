/*
 * Limits field objects to the 0x20 type group and sets a default-built object to an empty field
 * cell.
 */
package jp.peldavio.tacticsboss;

/**
 * ゲーム中に置かれるオブジェクトの座標などの状態を保持する
 */
public class TacticsBossFieldObject extends TacticsBossGameObject {
	static final int FIELDOBJ_TYPE_NONE = 0; // フィールドのみ、オブジェクトなし
	static final int FIELDOBJ_TYPE_BOMB = 2; // 爆弾
	static final int FIELDOBJ_TYPE_PITFALL = 3; // 落とし穴
	static final int FIELDOBJ_TYPE_CIRCLE = 4; // 障害物 円盤（回りつづける）
	static final int FIELDOBJ_TYPE_BOX = 5;//箱
	static final int FIELDOBJ_TYPE_CANNON = 6;//砲台

	public TacticsBossFieldObject() {
		super();
		// 0x20 is the group with kind NONE, so a new object starts as a plain field cell.
		setObjectType(0x20);
	}

	public TacticsBossFieldObject(TacticsBossGameData.GameObjectData o_data) {
		super(o_data);
	}

	@Override
	public void setObjectType(int type) {
		int obj_type = type & 0xf0;
		int fieldobj_type = type & 0x0f;
		// Only group 0x20 with kind 0, 2, 3, 4, 5 or 6 is stored; kind 1, kinds above 6 and other
		// groups are ignored.
		if (obj_type == 0x20) {
			switch (fieldobj_type) {
			case FIELDOBJ_TYPE_NONE: case FIELDOBJ_TYPE_BOMB: case FIELDOBJ_TYPE_PITFALL: case FIELDOBJ_TYPE_CIRCLE:
			case FIELDOBJ_TYPE_BOX: case FIELDOBJ_TYPE_CANNON:
				_obj_type = type;
				break;
			}
		}
	}
}
