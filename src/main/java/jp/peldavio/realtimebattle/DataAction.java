package jp.peldavio.realtimebattle;

/**
 * One unit action: acting unit, action, target and damage.
 */
public class DataAction {
	//行動するユニットのidx
	int userIdx;
	//行動の名前ID
	int name;
	//行動の種類ID
	int kind;
	//対象idx
	int targetIdx;
	//ダメージ値
	int damage;
	//攻撃到達場所の座標（攻撃アニメさせる時）
	float moveX,moveY;
	//初期化処理済みか否か
	boolean initFlag;
}
