/*
 * Static constants for the game's layout, scenes, sizes, gauge growth, damage and object type ids,
 * shared across the package. The private constructor means the class is never instantiated.
 */
package jp.peldavio.crashboss;

//==================================================
//	変数管理
//==================================================
public class MyConst
{
	//	デザインスクリーン
	static final float DESIGN_SCREEN_WIDTH  = 800;
	static final float DESIGN_SCREEN_HEIGHT = 1350;

	//	シーン番号
	static final int SCENE_HTTP		= 1;
	static final int SCENE_SYNC		= 2;
	static final int SCENE_DATA		= 3;
	static final int SCENE_BATTLE	= 4;
	static final int SCENE_END		= 5;

	static final int MAX_UNIT	= 5;
	//	画面端定数
	static final int WALL_LEFT		= 0;
	static final int WALL_TOP			= 1;
	static final int WALL_RIGHT		= 2;
	static final int WALL_BOTTOM	= 3;

	//	画面端状態
	static final int WALL_SLOW		= WALL_BOTTOM;
	static final int WALL_FW			= WALL_TOP;
	static final int WALL_SPD		= WALL_RIGHT;

	//	サイズ系
	static final int OBJ_SIZE		= 70;
	static final int PLAYER_SIZE	= 100;
	static final int BIG_OBJ_SIZE	= 90;
	static final int BOSS_SIZE		= 200;

	//	キャラ
	static final int MAX_PLAYER		= 4;
	/**
	 * With four players at indices 0 to 3, the boss takes index 4.
	 */
	static final int BOSS			= MAX_PLAYER;

	//	上昇値
	static final float MAX_ACT_VAL			= 1000f;
	/**
	 * Works out to 1000 / 6.25 = 160.
	 */
	static final float MAX_ACT_VAL_PLUS		= MAX_ACT_VAL / 6.25f;
	static final float MAX_SKL_VAL			= 1000f;
	/**
	 * Works out to 1000 / 312.5 = 3.2, compared with 2.5 for the CPU rate below.
	 */
	static final float SKL_VAL_PLUS			= MAX_SKL_VAL / 312.5f;		//スキル上昇量
	static final float CPU_MAX_ACT_VAL_PLUS	= 60f;
	static final float CPU_SKL_VAL_PLUS		= MAX_SKL_VAL / 400f;
	static final float SKL_MOVE_UP			= 1.5f;

	//	ダメージ
	static final float DMG_FIRE		= 0.01f;
	static final float DMG_FW		= 0.02f;
	static final float DMG_TOGE		= 0.04f;
	static final float DMG_BOMB		= 0.08f;
	static final float DMG_LASER	= 0.11f;
	static final float DMG_LIFE		= 0.30f;

	//	オブジェクト番号
	static final int OBJ_UNIT			= 0;
	static final int OBJ_TREE			= 1;
	static final int OBJ_BARREL			= 2;
	static final int OBJ_MOVE_DOWN		= 3;
	static final int OBJ_MOVE_UP		= 4;
	static final int OBJ_TOGE			= 5;
	static final int OBJ_LIFE			= 6;
	static final int OBJ_FIRE			= 7;
	static final int OBJ_ATK			= 8;
	static final int OBJ_BOMB			= 9;
	static final int OBJ_LASER_VERTICAL			= 10;	//レーザー 縦
	static final int OBJ_LASER_HORIZONTAL		= 11;	//レーザー 横
	static final int OBJ_LASER_JUJI				= 12;
	static final int OBJ_LASER_CROSS			= 13;
	static final int OBJ_X_WARP					= 14;
	static final int OBJ_Y_WARP					= 15;
	static final int OBJ_XY_WARP				= 16;
	static final int OBJ_BOUND					= 17;
	static final int OBJ_STOP					= 18;

	/**
	 * Gives 19, one past the last id, so an object id added after OBJ_STOP must also move this
	 * count.
	 */
	static final int MAX_OBJ			= OBJ_STOP + 1;
	//	背景番号
	static final int MAX_BACK			= 15;

	//	マップ情報
	static final int MAP_PLAYER			= -1;
	static final int MAP_BOSS			= -2;

	//コンストラクタ
	private MyConst(){ }
}
