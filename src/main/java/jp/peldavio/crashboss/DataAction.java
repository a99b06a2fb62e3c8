package jp.peldavio.crashboss;

/**
 * アクションデータ用
 */
public class DataAction {
	/**
	 * The kind of action taken.
	 */
	int kind;	// 種別
	float slideX;
	float slideY;
	int userIdx;	// 誰が行動したか
}
