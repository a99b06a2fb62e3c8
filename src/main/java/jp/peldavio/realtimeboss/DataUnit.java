package jp.peldavio.realtimeboss;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * ユニットデータ（0-3 プレイヤー、4 ボス、5-6 ザコ）
 */
public class DataUnit {
	//-------------------------------------------------
	//				DBから読み込んだデータ
	//-------------------------------------------------
	int id;			//ユーザーID (>0 プレイヤー, 0 切断, <0 CPU)
	String name;	//名前
	String job;		//ジョブクラス
	String imgNum;		//絵柄
	int lv;			//レベル
	int hp;			//ヒットポイント
	int maxHp;			//最大ヒットポイント
	int atk;		//攻撃力
	int def;		//ベース防御
	int shield;		//シールド
	int dex;		//敏捷
	String localIp;	//ローカルIP
	String globalIp;	//グローバルIP

	//通信に使用するIP
	String useIp;
	int portNum;

	//インデックス
	int idx;
	int dataIdx;		// 送信データ番号
	int recvIdx;		// 受信データ番号

	//同期・中継
	boolean initFlag;
	boolean syncFlag;
	boolean relayFlag;
	int relayCount;
	boolean changePortFlag;

	//状態 0 待機, 1 移動, 2 待ち, 3 行動, 4 攻撃モーション
	int state;
	//セル番号 0..7
	int cell;
	boolean cellMoveFlag;

	//アクション値、スキル値
	int actionVal;
	int actionValPlus;
	int skillVal;

	//汎用カウント
	int motionCount;
	int damageMotionCount;
	int jumpCount;
	float jumpY;

	//戦闘不能
	boolean deathFlag;
	int deathMotionCount;
	//復活条件設定
	int reviveFlag;
	boolean revive;
	boolean revive2;

	//状態異常
	boolean dark,dark2;
	int darkCount;
	boolean poison,poison2;
	int poisonCount;
	int poisonUserIdx;
	boolean rat,rat2;
	int ratCount;
	boolean actSpdUp;
	boolean stDown;
	boolean stop;
	int stopCount;
	boolean water;
	int waterCount;

	//応援効果
	int[] ouenKouka = new int[3];
	/**
	 * ouenKouka above is three zeroed entries from construction, and canHeal starts at 3 on every
	 * new unit; nothing here resets it.
	 */
	int canHeal = 3;	//可能回復回数

	//アイテム効果
	int[] itemKouka = new int[3];

	//キャラクタデータ
	Bitmap[] chrImg;

	/**
	 * All four points are created with the unit, so they start non-null at (0,0) and callers can
	 * write x and y without allocating.
	 */
	PointF pos = new PointF();
	PointF basePos = new PointF();
	//移動目標地点
	PointF movePos = new PointF();
	PointF moveDistance = new PointF();//スライド移動用
}
