package jp.peldavio.crash;

public class DataAction {
	/**
	 * Values for kind are given in the field comment: 0 is flick, 1 is charge start, 2 is
	 * charging, 3 is skill range, 4 is turn change.
	 */
	int kind;	//0 - フリック時 1 - チャージ開始 2 - チャージ中 3- スキル射程 4 ターン移行時
	int userIdx;
	float slideX;
	float slideY;

}
