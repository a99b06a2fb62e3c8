package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Per-player state; BattleView uses index 0 as this player and 1 as the opponent, and treats an id
 * of 0 or less as the CPU.
 */
public class DataUnit {
	//-------------------------------------------------
	//				DBから読み込んだデータ
	//-------------------------------------------------
	int id;			//ユーザーID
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

    //汎用カウント
    int motionCount;

    PointF basePos = new PointF();

	//-------------------------------------------------
	//				ステータスバー
	//-------------------------------------------------
    LibBar[] statusBar;
    LibBar actBar;//アクションゲージ
    LibBar hpBar;//HPゲージ
    LibBar[] ouenBar;//応援ゲージ
    LibBar[] itemBar;//アイテムゲージ

    int actVal;
    int actPercent;//ATBゲージの溜まり具合

    int hpPercent;//HPの溜まり具合

    int patternNum;//アイコン変換用

    //状態異常
    boolean dark,dark2;
    int darkCount;

    boolean poison,poison2;
    int poisonCount;

    boolean rat,rat2;
    boolean actSpdUp;

    //アクション値加算量
    float actValPlus;

    //スキル値
    int sklVal;
    int sklPercent;//スキルの溜まり具合
    boolean sklSpdUp;

	//ラベル表示
	LibFrameText actLabel;
	LibFrameText cmdLabel;
    boolean cmdSelectFlag;

	//戦闘不能
	boolean deathFlag;
    int deathMotionCount;
    //復活条件設定
    int reviveFlag;

    boolean revive;
    boolean revive2;

	//応援効果
	int[] ouenKouka = new int[3];
    int canHeal = 3;	//可能回復回数

	//アイテム効果
	int[] itemKouka = new int[3];

	//HP回復
	boolean hpHeal;
	int hpHealCount;


	//味方Imgオブジェクト
	LibImg miniChrImg;

    //初期化が終了しているか否か
	boolean initFlag;

    //通信に使用するIP
	//２つが一致している場合はローカルIPを使用
	//一致していない場合はGlobalIP
	String useIp;

	//インデックス
	int idx;
	/**
	 * useIp is chosen in changeGameScene during SYNC: localIp when both globalIp values match,
	 * otherwise globalIp.
	 */
	int portNum;

    //キャラクタデータ
    Bitmap[] chrImg;

    PointF pos = new PointF();
    //移動目標地点
    PointF movePos = new PointF();
    PointF moveDistance = new PointF();//スライド移動用
    PointF moveDistance2 = new PointF();//移動量2

    //ラベル
    LibFrameText nameLabel;
    LibFrameText hpLabel;
    float hpTextWidth;
}
