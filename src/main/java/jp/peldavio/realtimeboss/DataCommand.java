package jp.peldavio.realtimeboss;

/**
 * コマンドデータ（行動するユニット、対象、ダメージ）
 */
public class DataCommand {
	//行動の種類ID
	int kind;
	//行動するユニットのidx
	int[] userIdx;
	//対象idx
	int[] targetIdx;
	//ダメージ値
	int[] damage;
	//初期化処理済みか否か
	boolean initFlag;
}
