/*
 * Defines package-wide numeric constants: match results, scene codes, design screen size, object
 * kinds, jump limits, damage amounts, gauge limits, directions and attack timing. Each is a
 * package-private static final read by class name, and the private constructor keeps the class
 * from being instantiated.
 */
package jp.peldavio.action;

public class MyConst {
	/*****************************************************
	 * 定数
	 ****************************************************/
	final static int DRAW = 3;
	final static int LOSE = 2;
	/**
	 * Result codes run from 1 to 3, so 0 matches none of them.
	 */
	final static int WIN = 1;
	
	//シーン
	final static int SCENE_NOT = 0;
	/**
	 * Scene codes are distinct values from 0 to 9, so one int can hold the current scene.
	 */
	final static int SCENE_DEBUG = 1;
	final static int SCENE_MATCHING = 2;
	final static int SCENE_INIT = 3;
	final static int SCENE_SYNC = 4;
	final static int SCENE_DATA = 5;
	final static int SCENE_BATTLE = 6;
	final static int SCENE_END = 7;
	final static int SCENE_DIS = 8;
	final static int SCENE_FIRST_END = 9;
	//デザインの画面サイズ
	static final float DESIGN_SCREEN_WIDTH = 800;
	/**
	 * The design layout is portrait, 800 wide by 1350 high.
	 */
	static final float DESIGN_SCREEN_HEIGHT = 1350;

	static final float MAX_MOVE_SPD = 12;	
	static final int MOVE_SPD_COUNT = 120;	
	static final float CHR_MARGIN_X = 20;	
	static final float CHR_MARGIN_Y = 5;	

	/*****************************************************
	 * 
	 * オブジェクト状態

	 ****************************************************/
	final static int OBJ_UNIT = 0;
	final static int OBJ_BLOCK = 1;
	final static int OBJ_BARREL = 2;
	final static int OBJ_MOVE_DOWN = 3;
	final static int OBJ_MOVE_UP = 4;
	final static int OBJ_TOGE = 5;
	final static int OBJ_LIFE = 6;
	final static int OBJ_FIRE = 7;
	final static int OBJ_ATK = 8;
	final static int OBJ_BOMB = 9;
	final static int OBJ_LASER_VERTICAL = 10;
	final static int OBJ_LASER_HORIZONTAL = 11;
	final static int OBJ_LASER_JUJI = 12;
	final static int OBJ_LASER_CROSS = 13;
	final static int OBJ_BOUND = 14;
	final static int OBJ_STOP = 15;
	final static int OBJ_DROP = 16;
	final static int OBJ_ICE = 17;
	final static int OBJ_FIRE2 = 18;
	final static int OBJ_WARP = 19;
	/**
	 * MAX_OBJ equals OBJ_WARP, the highest kind, so it is the largest valid code rather than a
	 * count. The kinds 0 to 19 make 20 values.
	 */
	final static int MAX_OBJ = 19;

	/*****************************************************
	 * 
	 * ジャンプ関連

	 ****************************************************/
	final static int MAX_JUMP = 2;
	
	final static int MAX_JUMP_COUNT = 13;
	final static float MAX_JUMP_POWER = 37f;
	
	/*****************************************************
	 * 
	 * ダメージ定数

	 ****************************************************/
	final static float DMG_FIRE = 0.08f;
	/**
	 * Damage values rise in the order listed, from 0.08 for fire to 0.30 for life.
	 */
	final static float DMG_TOGE = 0.10f;
	final static float DMG_BOMB = 0.18f;
	final static float DMG_LASER = 0.21f;
	final static float DMG_FIRE2 = 0.23f;	
	final static float DMG_DROP = 0.28f;
	final static float DMG_LIFE = 0.30f;
	
	
	final static int MAX_UNIT = 2;
	
	/*****************************************************
	 * 
	 * アクティビーバー関連

	 ****************************************************/
	final static float MAX_ACT_VAL = 1000;
	/**
	 * From zero, 143 additions of 7 pass the 1000 cap, since 1000 / 7 is about 142.9. Additions of
	 * 1.5 reach MAX_SKL_VAL after 667.
	 */
	final static float MAX_ACT_VAL_PLUS = 7;
	final static float MAX_SKL_VAL = 1000;
	final static float SKL_VAL_PLUS = 1.5f;
	
	/*****************************************************
	 * 
	 * 方向

	 ****************************************************/
	final static int D_LEFT = 0;
	/**
	 * There are eight direction codes: 0 to 2 are left-facing, 3 to 5 are right-facing, and 6 and
	 * 7 are straight up and down.
	 */
	final static int D_LEFT_UP = 1;
	final static int D_LEFT_DOWN = 2;
	final static int D_RIGHT = 3;
	final static int D_RIGHT_UP = 4;
	final static int D_RIGHT_DOWN = 5;
	final static int D_UP = 6;
	final static int D_DOWN = 7;

	
	/*****************************************************
	 * 
	 * 攻撃関連

	 ****************************************************/
	final static float ATK_MOVE_SPD = 20;	
	/**
	 * At 20 per count over 27 counts, the total is 540 units.
	 */
	final static int ATK_MOVE_COUNT = 27;	
	final static int MAX_ATK_DELAY = 15;	
	final static int OBJ_HIT_COUNT = 30;
	
	
	
	
	
	/**
	 * The private constructor leaves the class usable only as a holder of constants.
	 */
	private MyConst(){}
	
}
