/*
 * Holds the game's shared constants: the design screen size, movement and jump limits, skill and
 * spirit caps, damage ratios, collision object codes, direction codes, scene states and game
 * results. The private constructor keeps the class from being instantiated, so the values are read
 * only as static fields.
 */
package jp.peldavio.actionboss;

public class MyConst {
	private MyConst(){}
	/**
	 * Design screen size: width 800 by height 1350.
	 */
	static final float DESIGN_SCREEN_WIDTH		= 800f;
	static final float DESIGN_SCREEN_HEIGHT		= 1350f;
	
	static final float CHR_MARGIN_X = 20f;	//マージン
	static final float CHR_MARGIN_Y = 5f;	//マージン
	static final float MAX_MOVE_SPD = 12f;//チャージアタックの速さ
	static final float MAX_JUMP_POWER = 37;
	static final int MAX_JUMP_COUNT = 13;
	static final int MOVE_SPD_COUNT = 120;
	static final float SKL_VAL_PLUS = 1.5f; //スキルパワーの基本上昇量
	static final float MAX_ACT_VAL_PLUS = 6; //たくみ上限アップの基本値
	/**
	 * The skill cap and the spirit cap are both 1000.
	 */
	static final float MAX_SKL_VAL = 1000; //スキル最大値
	static final float MAX_ACT_VAL = 1000; //気力最大値
	static final int MAX_JUMP = 2;
	static final int MAX_UNIT = 7;
	static final int MAX_ATK_DELAY = 15;
	
	/**
	 * These damage and heal values are fractions, not points; for example, 0.3 means 30 percent.
	 */
	static final float DMG_LIFE = 0.3f;	//ライフアイテムの回復量の割合
	static final float DMG_FIRE2 = 0.18f;	//火の毎カウントの割合
	static final float DMG_FIRE = 0.08f;	//火吹きメラの毎カウントの割合
	static final float DMG_LASER = 0.16f;	//レーザーの毎カウントの割合
	static final float DMG_BOMB = 0.13f;	//爆弾の毎カウントの割合
	static final float DMG_TOGE = 0.1f;	//トゲの毎カウントの割合
	static final float DMG_DROP = 0.25f;	//?の大きさに対する落下ダメージの割合
	
	static final float ATK_MOVE_SPD = 20f;
	static final int ATK_MOVE_COUNT = 27;
	
	//当たり判定定義
	static final int MAX_OBJ = 19;
	/**
	 * Each collision code is a distinct int, running from 0 for units up to 20 for warning marks.
	 */
	static final int OBJ_UNIT = 0;
	static final int OBJ_BLOCK = 1;
	static final int OBJ_BARREL = 2;
	static final int OBJ_MOVE_DOWN = 3;
	static final int OBJ_MOVE_UP = 4;
	static final int OBJ_TOGE = 5;
	static final int OBJ_LIFE = 6;
	static final int OBJ_FIRE = 7; //火吹きメラ
	static final int OBJ_ATK = 8;	//攻撃範囲
	static final int OBJ_BOMB = 9;	//ボンバーの投げる爆弾
	static final int OBJ_LASER_VERTICAL = 10;	//縦レーザーの当たり判定
	static final int OBJ_LASER_HORIZONTAL = 11;	//横レーザーの当たり判定
	static final int OBJ_LASER_JUJI = 12;	//斜めレーザーの当たり判定
	static final int OBJ_LASER_CROSS = 13;	//十字(?)形のレーザーの当たり判定用
	static final int OBJ_BOUND = 14;	//場外摘出用
	static final int OBJ_STOP = 15;	//空中静止用
	static final int OBJ_DROP = 16;
	static final int OBJ_ICE = 17;	//ダイアの氷
	static final int OBJ_FIRE2 = 18;	//ダイアの火
	static final int OBJ_WARP = 19;
	static final int OBJ_WARNING = 20;	//注意マークの当たり判定

	static final int MOB1 = 5;
	static final int MOB2 = 6;
	static final int BOSS = 4;
	static final int MAX_PLAYER = 4;
    //方向定義
    static final int D_LEFT			= 0;
    /**
     * Codes 0 to 2 are the left-facing directions, 3 to 5 the right-facing ones, and 6 and 7 are
     * straight up and down.
     */
    static final int D_LEFT_UP		= 1;
    static final int D_LEFT_DOWN	= 2;
    static final int D_RIGHT		= 3;
    static final int D_RIGHT_UP		= 4;
    static final int D_RIGHT_DOWN	= 5;
    static final int D_UP			= 6;
    static final int D_DOWN			= 7;
	
	static final int OBJ_HIT_COUNT = 30;
	
	//シーン管理
	static final int SCENE_NOT =0;
	/**
	 * Scene states count up from 0, which means no scene.
	 */
	static final int SCENE_INIT =1;
	static final int SCENE_SYNC =2;
	static final int SCENE_DATA =3;
	static final int SCENE_BATTLE =4;
	static final int SCENE_END =5;
	
	//ゲームの結果
	static final int WIN=1;
	/**
	 * Result codes start at 1, so 0 is left free to mean no result.
	 */
	static final int LOSE=2;
	static final int DRAW=3;
}
