package jp.peldavio.rtb_battle;

/**
 * Plain data holder for one shot; all fields are public and read and written directly by the game
 * loop.
 */
public class Bullet {
	public int Status;					// 0-消失中（発射後の表示時間終了）	1-飛行中	2-着弾中	3-爆発中（着弾後の表示時間終了）
	public float X,Y;					// 位置（フィールドライン番号、10000倍）
	public int Fly;						// 飛行向き（度）
	public int FireMS,LandMS;			// 発射・着弾計算タイマー（ミリ秒）
	public int LandX,LandY;				// 着弾目標セル番号
	public int FireX,FireY;				// 発射セル番号
}
