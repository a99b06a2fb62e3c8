package jp.peldavio.crash;

//------------------------------------------------------------------------------
/**
 * 定数.
 */
public class MyConst {

	/** WALL情報用 */
	static final int WALL_LEFT = 0;					// 左壁
	/**
	 * Side indexes 0 to 3; they share values with the wall types below and must not be mixed with
	 * them.
	 */
	static final int WALL_TOP = 1;					// 上壁
	static final int WALL_RIGHT = 2;				// 右壁
	static final int WALL_BOTTOM = 3;				// 下壁

	/**
	 * Wall types, a separate value set from the side indexes.
	 */
	static final int WALL_SPD = 2;					// スピード壁
	static final int WALL_SLOW = 3;					// スロー壁
	static final int WALL_FW = 1;					// ファイア壁


	/** SCENE情報用 */
	static final int SCENE_HTTP = 1;				// HTTP通信
	static final int SCENE_SYNC = 2;				// 時間同期
	static final int SCENE_BATTLE = 3;				// バトル
	static final int SCENE_END = 4;					// 終了時

	
	/** プレイヤー用 */
	static final int MAX_CHR_IMG = 4;				// キャラ画像MAX
	static final float SKL_MOVE_UP = 1.7f;			// スキル：移動速度プラス値
	
	static final float MAX_ACT_VAL = 1000f;			// アクションMAX
	static final float MAX_SKL_VAL = 1000f;			// スキルMAX
	/**
	 * On a 1000 gauge, 100 per gain fills it in 10 gains, while the CPU at 60 needs 17.
	 */
	static final float MAX_ACT_VAL_PLUS = 100f;		// 1P移動の移動アクションプラス値
	static final float CPU_MAX_ACT_VAL_PLUS = 60f;	// CPUの移動アクションプラス値
	static final float SKL_VAL_PLUS = 3.2f;			// スキルプラス値
	static final float CPU_SKL_VAL_PLUS = 2.5f;		// CPUスキルプラス値

	/** x/yがMAPデータ */
	static final int MAX_BACK = 15;					// MAPのMAX
	
	/** オブジェクトデータ */
	static final int MAX_OBJ = 19;					// オブジェクトMAX
	/**
	 * Object ids run 0 to 18 without gaps; MAX_OBJ must stay one past the last id.
	 */
	static final int OBJ_PLAYER = 0;				// プレイヤー
	static final int OBJ_TREE = 1;					// 木
	static final int OBJ_BARREL = 2;				// ゲート
	static final int OBJ_MOVE_DOWN = 3;				// 上から下に難易度上げ装置
	static final int OBJ_MOVE_UP = 4;				// 下から上に難易度上げ装置
	static final int OBJ_TOGE = 5;					// トゲトゲ
	static final int OBJ_LIFE = 6;					// ライフ回復
	static final int OBJ_FIRE = 7;					// 絨毯爆撃
	static final int OBJ_ATK = 8;					// 範囲攻撃
	static final int OBJ_BOMB = 9;					// 爆撃
	static final int OBJ_LASER_VERTICAL = 10;		// 上下レーザー
	static final int OBJ_LASER_HORIZONTAL = 11;		// 左右レーザー
	static final int OBJ_LASER_JUJI = 12;			// 十字レーザー
	static final int OBJ_LASER_CROSS = 13;			// ×レーザー
	static final int OBJ_X_WARP = 14;				// Xワープ
	static final int OBJ_Y_WARP = 15;				// Yワープ
	static final int OBJ_XY_WARP = 16;				// XYワープ
	static final int OBJ_BOUND = 17;				// バウンド
	static final int OBJ_STOP = 18;					// 麻痺

	static final int OBJ_SIZE = 70;					// オブジェクトサイズ
	static final int BIG_OBJ_SIZE = 90;				// でかオブジェクトサイズ
	static final int PLAYER_SIZE = 100;				// プレイヤーサイズ

	static final float DMG_LIFE = 0.3f;				// ライフダメージ
	static final float DMG_TOGE = 0.06f;			// トゲトゲダメージ
	static final float DMG_FIRE = 0.03f;			// 絨毯爆撃
	static final float DMG_FW = 0.04f;				// ファイアダメージ
	static final float DMG_BOMB = 0.1f;				// 爆撃
	static final float DMG_LASER = 0.13f;			// レーザー

	/** 画面サイズ */
	static final float DESIGN_SCREEN_WIDTH = 800f;
	static final float DESIGN_SCREEN_HEIGHT = 1350f;

	/** マップデータ */
	static final int MAP_MY = -1;					// マイデータ
	static final int MAP_ENEMY = -2;				// 対戦データ

	/** ユーザデータ */
	static final int MAX_USER = 2;					// ユーザデータMAX

	/** 味方/敵情報 */
	static final int MY = 0;						// 自分
	static final int ENEMY = 1;						// 敵方

	/**
	 * Holds constants only and is never instantiated.
	 */
	private MyConst() {}
}
//------------------------------------------------------------------------------
