/*
 * Renders a grid-based boss battle onto an Android canvas and turns touches, UI commands and item
 * buttons into game commands sent through a TacticsBossGameProcesser. Setup runs in stages: the
 * constructor reads the activity singleton, init builds paints and registers field-object images
 * with the resource manager (which later calls onResourceLoadDone), setGameProcesser sizes the
 * grid cells and prebuilds bars and popups from the model, and prepareResource loads effect frames
 * on a worker thread. processComponent rebuilds the fire-target map that both drawComponent and
 * the tap handler read. drawComponent layers map, objects, bars, overlays, players, effects and
 * timers each frame, and also marks finished animation statuses invalid. Every command sent is
 * numbered one past the acting player's last command number.
 */
package jp.peldavio.tacticsboss;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

/**
 * Serves as the resource-manager callback for its field-object images and as the listener for item
 * buttons; the only signal shared with the worker thread from prepareResource is the volatile exit
 * flag.
 */
public class TacticsBossGameView extends TacticsBossScreenComponent implements TacticsBossResourceManager.ResourceUserInterface, TacticsBossItemHolder.ItemButtonClickedListener {

	private TacticsBossMainActivity _activity;
	private TacticsBossGameProcesser _game_processer;
	/**
	 * Set only by onDestroy. It is volatile because the resource worker thread reads it to stop
	 * between loading phases and to skip posting its completion callback; onCommand and
	 * updateFireMap also return early once it is set.
	 */
	private volatile boolean _exit_switch;
	/**
	 * The local player's ID comes from the processor in setGameProcesser, while the boss ID is
	 * read from the activity in the constructor; getSelfPlayer and getBoss look both up in the
	 * current model.
	 */
	private int _player_id;
	private int _boss_id;
	private int _field_width;
	private int _field_height;
	private int _field_cols;
	private int _field_rows;
	/**
	 * Pixel size of one grid cell, fixed in setGameProcesser by integer division of the view size
	 * by the model's columns and rows. For example a 720 pixel width over 9 columns gives 80, and
	 * any leftover pixels on the right or bottom belong to no cell.
	 */
	private int _field_cell_width;
	private int _field_cell_height;
	
	/**
	 * Screen positions for the formation countdown and the cooperation countdown, derived from
	 * cell sizes in setGameProcesser; the corporation name and number positions are set in init
	 * from the view size instead.
	 */
	private int _formation_time_x;
	private int _formation_time_y;
	int _corporation_name_x;
	int _corporation_name_y;
	int _corporation_num_x;
	int _corporation_num_y;
	int _corporation_time_y;
	int _corporation_time_center_x;
	
	/**
	 * App-clock times at which the Ready/GO sequence and the WIN/LOSE banner started. Both are -1
	 * while idle, and drawComponent only animates them when the value is above zero, resetting the
	 * Ready/GO one to -1 when it finishes.
	 */
	private long _ready_go_ms;
	private long _result_text_ms;
	private String _result_text;
	String _disconnect_label;
	private String _revival_fail_message;
	
	
	private Paint _ap_bg_paint;
	private Paint _ap_paint;
	private Paint _damage_text_in_paint;
	private Paint _damage_text_out_paint;
	private Paint _heal_text_in_paint;
	private Paint _heal_text_out_paint;
	private Paint _time_text_paint;
	private Paint _revival_fail_paint;
	private Paint _disconnect_paint;
	private Paint _chain_attack_num_in_paint;
	private Paint _chain_attack_num_out_paint;
	private Paint _chain_attack_damage_in_paint;
	private Paint _chain_attack_damage_out_paint;
	private Paint _opacity_paint;
	private Paint _player_moving_paint;
	private Paint _ready_go_in_paint;
	private Paint _ready_go_out_paint;
	private Paint _win_point1_paint;
	private Paint _win_point2_paint;
	private Paint _result_text_in_paint;
	private Paint _result_text_out_paint;
	private Paint _damaged_paint;
	private Paint _move_paint;
	private Paint _attack_paint;
	private Paint _fire_map_paint;
	private Paint _player_dodge_paint;
	private Paint _player_dodgeb_paint;
	private Paint _hp_bar_name_in_paint;
	private Paint _hp_bar_name_out_paint;
	private Paint _renkei_message_text_paint;
	private Paint _formation_time_paint;
	private Paint _formation_cell_paint;
	private Paint _formation_cell_frame_paint;
	private Paint _corporation_cell_frame_paint;
	private Paint _corporation_damage_cell_paint;
	private Paint _corporation_freez_cell_paint;
	private Paint _corporation_shield_cell_paint;
	private Paint _corporation_time_paint;
	Paint _formation_attack_text_paint;
	Paint _formation_message1_paint;
	Paint _formation_message2_paint;
	private Paint _talk_text_paint;
	private Paint _boss_hp_frame_paint;
	private Paint _boss_hp_value_text_in_paint;
	private Paint _boss_hp_value_text_out_paint;
	private Paint _boss_hp_bg_paint;
	private Paint _renkei_message_bg_paint;
	private Paint _renkei_message_frame_paint;
	Paint _corporation_text_paint;
	private Paint _boss_burst_paint;

	/**
	 * Selection frame images: index 1 is drawn around the local player when selected and index 0
	 * around any other selected player.
	 */
	private Bitmap[] _player_selected_frame_array;
	Bitmap _shelded_icon;
	private Bitmap _dead_mark;
	private Bitmap _hp_bar_bg_bmp;
	private Bitmap _hp_bar_value_bmp;
	private RectF _hp_bar_rect;
	private Bitmap _ap_bar_bg_bmp;
	private Bitmap _ap_bar_value_bmp;
	private RectF _ap_bar_rect;
	private RectF _renkei_message_rect;
	Bitmap _map_img;
	private Rect _view_rect;
	Bitmap _talk_bg;
	Bitmap _item_pop_bg;
	private Bitmap _formation_attack_image;
	/**
	 * Flattened fire-target grid indexed as row * columns + col, where 1 marks a cell the player
	 * can fire at. It is replaced on every updateFireMap call and read without a null check by the
	 * tap handler, so processComponent must have run at least once before a tap lands.
	 */
	int[] _field_fire_map;
	/**
	 * The player last tapped on the grid; null means item and potion targets default to the local
	 * player. Tapping an empty cell clears it.
	 */
	private TacticsBossPlayer _selected_player;
	private Bitmap _boss_hp_bar_bg_bmp;
	private Bitmap _boss_hp_bar_value_bmp;
	private RectF _boss_hp_bar_rect;
	private Path _boss_hp_bg_path;
	private int _boss_hp_text_size;
	
	
	/**
	 * Start time of the formation banner animation, with 0 meaning idle; the previous formation
	 * value is kept so drawComponent can detect when the model's formation changes.
	 */
	private int _formation_anime_start_ms;
	private int _prev_formation;
	
	/**
	 * Image tables. Field-object images are indexed by the FIELD_OBJECT_IMAGE constants, status
	 * icons by the order set in setGameProcesser, item effects as [effect slot][frame 0..7], and
	 * extra objects by the layout built in prepareResource.
	 */
	Bitmap[] _field_object_image_array;
	Bitmap[] _status_icon_array;
	Bitmap[][] _item_effect_image_array;
	Bitmap[][] _item_use_image_array;
	Bitmap[] _renkei_effect_bg;
	Bitmap[] _extra_object_image_array;
	String[] _item_effect_image_name_array;
	
	/**
	 * Set to true on the handler thread after the worker in prepareResource has finished filling
	 * the effect tables.
	 */
	private volatile boolean _prepare_resource_done;
	private Thread _prepare_resource_thread;
	
	
	// フィールドオブジェクト
	private final int FIELD_OBJECT_IMAGE_BOX_A = 0; // 箱 閉
	/**
	 * Indices into _field_object_image_array. The two cannon groups each take eight consecutive
	 * slots, one per 45 degree facing, so drawing adds the facing index to the _0 constant.
	 */
	private final int FIELD_OBJECT_IMAGE_BOX_B = 1; // 箱 開
	private final int FIELD_OBJECT_IMAGE_BOMB_A = 2; // 爆弾
	private final int FIELD_OBJECT_IMAGE_BOMB_B = 3; // 起爆中
	private final int FIELD_OBJECT_IMAGE_PITFALL = 4; // 落とし穴
	private final int FIELD_OBJECT_IMAGE_CIRCLE_A = 5; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CIRCLE_B = 6; // 攻撃中
	private final int FIELD_OBJECT_IMAGE_CANNON_A_0 = 7; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_A_1 = 8; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_A_2 = 9; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_A_3 = 10; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_A_4 = 11; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_A_5 = 12; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_A_6 = 13; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_A_7 = 14; // 攻撃予告
	private final int FIELD_OBJECT_IMAGE_CANNON_B_0 = 15; // 発射中
	private final int FIELD_OBJECT_IMAGE_CANNON_B_1 = 16; // 発射中
	private final int FIELD_OBJECT_IMAGE_CANNON_B_2 = 17; // 発射中
	private final int FIELD_OBJECT_IMAGE_CANNON_B_3 = 18; // 発射中
	private final int FIELD_OBJECT_IMAGE_CANNON_B_4 = 19; // 発射中
	private final int FIELD_OBJECT_IMAGE_CANNON_B_5 = 20; // 発射中
	private final int FIELD_OBJECT_IMAGE_CANNON_B_6 = 21; // 発射中
	private final int FIELD_OBJECT_IMAGE_CANNON_B_7 = 22; // 発射中
	/**
	 * Total slot count, matching the array allocated in init. In the name table below, only the
	 * first slot of each cannon group carries a resource name; the other seven slots are filled by
	 * rotating that image when it loads, so their entries never match a loaded resource.
	 */
	private final int FIELD_OBJECT_IMAGE_NUM = 23;


	// 大砲の向き別画像は読み込み時に回転して生成するので名前なし
	private String[] _field_object_image_name_array = new String[] {
		"field_obj_box_a_img",
		"field_obj_box_b_img",
		"field_obj_bomb_a_img",
		"field_obj_bomb_b_img",
		"field_obj_pitfall_img",
		"field_obj_circle_a_img",
		"field_obj_circle_b_img",
		"field_obj_cannon_a_0_img",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"field_obj_cannon_b_0_img",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};


	/**
	 * Captures the activity singleton, the boss ID and the localized revival-failure text
	 * (Japanese when getLang() is 0, English otherwise), then sizes and shows the component.
	 * Paints and images are built later by init and setGameProcesser.
	 */
	public TacticsBossGameView(TacticsBossMainView screen, int width, int height) {
		super(screen);
		
		_activity = TacticsBossMainActivity.instance;
		_exit_switch = false;
		_boss_id = _activity.getBossID();
		if(_activity.getLang() == 0) {
			_revival_fail_message = "蘇生失敗";
		}
		else {
			_revival_fail_message = "Revival failed";
		}

		_prepare_resource_done = false;
		setSize(width, height);
		setVisible(true);
	}

	/**
	 * Must run before setGameProcesser, which fills the status icon array allocated here, and
	 * before any resource load completes, since onResourceLoadDone writes into the field-object
	 * array also allocated here. Text sizes scale with the view width.
	 */
	public void init() {
		if(_activity.getLang() == 0) {
			_disconnect_label = "接続切れ";
		}
		else {
			_disconnect_label = "disconnected";
		}
		// Outline strokes shrink to 1 pixel on views narrower than 800 pixels so thin text
		// outlines don't swallow small glyphs.
		float stroke_width = 2.0f;
		if(this._width < 800) {
			stroke_width = 1.0f;
		}
		
		// APバー用BG
		_ap_bg_paint = new Paint();
		_ap_bg_paint.setARGB(255, 0, 0, 0);
		_ap_bg_paint.setStyle(Paint.Style.FILL);

		// APバー用
		_ap_paint = new Paint();
		_ap_paint.setARGB(255, 224, 224, 128);
		_ap_paint.setStyle(Paint.Style.FILL);

		// 蘇生失敗用
		_revival_fail_paint = new Paint();
		_revival_fail_paint.setARGB(224, 224, 224, 224);
		_revival_fail_paint.setStyle(Paint.Style.FILL);
		_revival_fail_paint.setTextSize(this._width/36);
		_revival_fail_paint.setTextAlign(Paint.Align.CENTER);
		
		// 接続切れ表示用
		_disconnect_paint = new Paint();
		_disconnect_paint.setARGB(255, 255, 255, 255);
		_disconnect_paint.setStyle(Paint.Style.FILL);
		_disconnect_paint.setTextSize(this._width/36);
		_disconnect_paint.setTextAlign(Paint.Align.CENTER);
		_disconnect_paint.setFakeBoldText(true);
		
		// チェインアタック回数用
		_chain_attack_num_in_paint = new Paint();
		_chain_attack_num_in_paint.setARGB(240, 240, 232, 128);
		// Font sizes are width fractions plus one so they stay above zero on small views; for
		// example a 720 pixel width gives 720/22+1 = 33 pixels.
		_chain_attack_num_in_paint.setTextSize(this._width/22+1);
		_chain_attack_num_in_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_chain_attack_num_in_paint.setTextAlign(Paint.Align.CENTER);
		_chain_attack_num_in_paint.setStyle(Paint.Style.FILL);
		_chain_attack_num_out_paint = new Paint();
		_chain_attack_num_out_paint.setARGB(240, 32, 32, 32);
		_chain_attack_num_out_paint.setTextSize(this._width/22+1);
		_chain_attack_num_out_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_chain_attack_num_out_paint.setTextAlign(Paint.Align.CENTER);
		_chain_attack_num_out_paint.setStyle(Paint.Style.STROKE);
		_chain_attack_num_out_paint.setStrokeWidth(stroke_width);

		// チェインアタックダメージ用
		_chain_attack_damage_in_paint = new Paint();
		_chain_attack_damage_in_paint.setARGB(240, 255, 96, 96);
		_chain_attack_damage_in_paint.setTextSize(this._width/21+1);
		_chain_attack_damage_in_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_chain_attack_damage_in_paint.setTextAlign(Paint.Align.CENTER);
		_chain_attack_damage_in_paint.setStyle(Paint.Style.FILL);
		_chain_attack_damage_out_paint = new Paint();
		_chain_attack_damage_out_paint.setARGB(240, 32, 32, 32);
		_chain_attack_damage_out_paint.setTextSize(this._width/21+1);
		_chain_attack_damage_out_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_chain_attack_damage_out_paint.setTextAlign(Paint.Align.CENTER);
		_chain_attack_damage_out_paint.setStyle(Paint.Style.STROKE);
		_chain_attack_damage_out_paint.setStrokeWidth(stroke_width);

		// ダメージ 背景用
		_damaged_paint = new Paint();
		_damaged_paint.setARGB(192, 160, 32, 16);
		_damaged_paint.setStyle(Paint.Style.FILL);

		// 移動範囲 背景用
		_move_paint = new Paint();
		_move_paint.setARGB(100, 40, 40, 120);
		_move_paint.setStyle(Paint.Style.FILL);
		
		// 攻撃範囲 背景用
		_attack_paint = new Paint();
		_attack_paint.setARGB(128, 120, 40, 40);
		_attack_paint.setStyle(Paint.Style.FILL);

		// 延焼範囲 背景用
		_fire_map_paint = new Paint();
		_fire_map_paint.setARGB(128, 120, 40, 40);
		_fire_map_paint.setStyle(Paint.Style.FILL);
		
		// 時間表示フォント
		_time_text_paint = new Paint();
		_time_text_paint.setARGB(224, 255, 255, 255);
		_time_text_paint.setStyle(Paint.Style.FILL);
		_time_text_paint.setTextAlign(Paint.Align.RIGHT);
		_time_text_paint.setTextSize(this._width/20+1);
		
		// ダメージ用フォント文字
		_damage_text_in_paint = new Paint();
		_damage_text_in_paint.setARGB(240, 255, 96, 80);
		_damage_text_in_paint.setStyle(Paint.Style.FILL);
		_damage_text_in_paint.setTextAlign(Paint.Align.LEFT);
		_damage_text_in_paint.setTextSize(this._width/22+1);
		_damage_text_in_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_damage_text_in_paint.setFakeBoldText(true);
		_damage_text_out_paint = new Paint();
		_damage_text_out_paint.setARGB(240, 32, 32, 32);
		_damage_text_out_paint.setStyle(Paint.Style.STROKE);
		_damage_text_out_paint.setTextAlign(Paint.Align.LEFT);
		_damage_text_out_paint.setTextSize(this._width/22+1);
		_damage_text_out_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_damage_text_out_paint.setFakeBoldText(true);
		_damage_text_out_paint.setStrokeWidth(stroke_width);
		
		// 回復用フォント文字
		_heal_text_in_paint = new Paint();
		_heal_text_in_paint.setARGB(240, 72, 255, 144);
		_heal_text_in_paint.setStyle(Paint.Style.FILL);
		_heal_text_in_paint.setTextAlign(Paint.Align.LEFT);
		_heal_text_in_paint.setTextSize(this._width/22+1);
		_heal_text_in_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_heal_text_out_paint = new Paint();
		_heal_text_out_paint.setARGB(224, 32, 32, 32);
		_heal_text_out_paint.setStyle(Paint.Style.STROKE);
		_heal_text_out_paint.setTextAlign(Paint.Align.LEFT);
		_heal_text_out_paint.setTextSize(this._width/22+1);
		_heal_text_out_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_heal_text_out_paint.setStrokeWidth(stroke_width);

		// 回避表示
		_player_dodge_paint = new Paint();
		_player_dodge_paint.setARGB(224, 224, 224, 96);
		_player_dodge_paint.setStyle(Paint.Style.FILL);
		_player_dodge_paint.setTextAlign(Paint.Align.CENTER);
		_player_dodge_paint.setTextSize(this._width/30+1);
		_player_dodge_paint.setFakeBoldText(true);

		// 回避表示の影
		_player_dodgeb_paint = new Paint();
		_player_dodgeb_paint.setARGB(224, 112, 112, 48);
		_player_dodgeb_paint.setStyle(Paint.Style.FILL);
		_player_dodgeb_paint.setTextAlign(Paint.Align.CENTER);
		_player_dodgeb_paint.setTextSize(this._width/30+1);
		_player_dodgeb_paint.setFakeBoldText(true);

		// 連携示すフィールドセル用描画パラメータ
		_formation_cell_paint = new Paint();
		_formation_cell_paint.setARGB(224, 204, 212, 64);
		_formation_cell_paint.setStyle(Paint.Style.FILL);

		_formation_cell_frame_paint = new Paint();
		_formation_cell_frame_paint.setARGB(224, 128, 144, 32);
		_formation_cell_frame_paint.setStyle(Paint.Style.STROKE);
		_formation_cell_frame_paint.setStrokeWidth(2.0f);

		// 協力プレイの効果を示す表示
		_corporation_damage_cell_paint = new Paint();
		_corporation_damage_cell_paint.setARGB(192, 255, 130, 72);
		_corporation_freez_cell_paint =  new Paint();
		_corporation_freez_cell_paint.setARGB(192, 255, 255, 255);
		_corporation_shield_cell_paint = new Paint();
		_corporation_shield_cell_paint.setARGB(192, 160, 255, 108);

		_corporation_cell_frame_paint = new Paint();
		_corporation_cell_frame_paint.setARGB(224, 224, 128, 128);
		_corporation_cell_frame_paint.setStyle(Paint.Style.STROKE);
		_corporation_cell_frame_paint.setStrokeWidth(2.0f);
		
		_corporation_time_paint =  new Paint();
		_corporation_time_paint.setARGB(224, 192, 255, 255);
		_corporation_time_paint.setTextAlign(Paint.Align.CENTER);
		_corporation_time_paint.setTextSize(this._width/16+1);
		_corporation_text_paint = new Paint();
		_corporation_text_paint.setARGB(224, 192, 255, 255);
		_corporation_text_paint.setTextAlign(Paint.Align.CENTER);
		_corporation_text_paint.setTextSize(this._width/8+1);
		// The cooperation banner places its count text a sixth of the height above the vertical
		// center and its name at the center, both horizontally centered.
		_corporation_num_x = this._width/2;
		_corporation_num_y = this._height/2-this._height/6;
		_corporation_name_x = this._width/2;
		_corporation_name_y = this._height/2;
		
		// 連携攻撃可能を示す文字用パラメータ
		_formation_attack_text_paint = new Paint();
		_formation_attack_text_paint.setARGB(224, 255, 255, 255);
		_formation_attack_text_paint.setTextAlign(Paint.Align.CENTER);
		_formation_attack_text_paint.setTextSize(this._width/13+1);

		// 陣形起動通知用文字
		_formation_message1_paint = new Paint();
		_formation_message1_paint.setARGB(224, 192, 255, 224);
		_formation_message1_paint.setTextAlign(Paint.Align.CENTER);
		_formation_message1_paint.setTextSize(this._width/13+1);
		_formation_message2_paint = new Paint();
		_formation_message2_paint.setARGB(224, 192, 255, 224);
		_formation_message2_paint.setTextAlign(Paint.Align.CENTER);
		_formation_message2_paint.setTextSize(this._width/13+1);
		
		_opacity_paint = new Paint();

		_player_moving_paint = new Paint();
		_player_moving_paint.setAlpha(192);

		// -1 keeps the Ready/GO animation inactive until onGameStart stamps a start time.
		_ready_go_ms = -1;
		_ready_go_in_paint = new Paint();
		_ready_go_in_paint.setARGB(224, 255, 255, 128);
		_ready_go_in_paint.setTextAlign(Paint.Align.CENTER);
		_ready_go_in_paint.setStyle(Paint.Style.FILL);
		_ready_go_out_paint = new Paint();
		_ready_go_out_paint.setARGB(224, 32, 32, 32);
		_ready_go_out_paint.setTextAlign(Paint.Align.CENTER);
		_ready_go_out_paint.setStyle(Paint.Style.STROKE);
		_ready_go_out_paint.setStrokeWidth(stroke_width);
		
		_win_point1_paint = new Paint();
		_win_point1_paint.setARGB(224, 255, 255, 224);
		_win_point1_paint.setTextAlign(Paint.Align.CENTER);
		_win_point1_paint.setStyle(Paint.Style.FILL);
		_win_point1_paint.setTextSize(this._width/16);
		_win_point2_paint = new Paint();
		_win_point2_paint.setARGB(224, 255, 255, 128);
		_win_point2_paint.setTextAlign(Paint.Align.CENTER);
		_win_point2_paint.setStyle(Paint.Style.FILL);
		_win_point2_paint.setTextSize(this._width/16);
		
		_result_text_ms = -1;
		
		_renkei_message_bg_paint = new Paint();
		_renkei_message_bg_paint.setARGB(255, 64, 64, 64);

		_renkei_message_frame_paint = new Paint();
		_renkei_message_frame_paint.setARGB(255, 255, 255, 255);
		_renkei_message_frame_paint.setStyle(Paint.Style.STROKE);
		_renkei_message_frame_paint.setStrokeWidth(2.0f);
		
		// スクリーン情報
		_view_rect = new Rect(0, 0, this._width, this._height);
		
		// リソースの登録
		_activity.ResourceManager.addItem("field_obj_box_a_img", "resource://box", 1, this);
		// Each registration names the slot in _field_object_image_name_array that
		// onResourceLoadDone will match against; loading completes asynchronously through the
		// callback, not here.
		_activity.ResourceManager.addItem("field_obj_box_b_img", "resource://box_open", 1, this);
		_activity.ResourceManager.addItem("field_obj_bomb_a_img", "resource://bomb_icon", 1, this);
		_activity.ResourceManager.addItem("field_obj_bomb_b_img", "resource://bomb_2", 1, this);
		_activity.ResourceManager.addItem("field_obj_pitfall_img", "resource://pitfall", 1, this);
		_activity.ResourceManager.addItem("field_obj_circle_a_img", "resource://circle", 1, this);
		_activity.ResourceManager.addItem("field_obj_circle_b_img", "resource://circle_a", 1, this);
		_activity.ResourceManager.addItem("field_obj_cannon_a_0_img", "resource://cannon_0", 1, this);
		_activity.ResourceManager.addItem("field_obj_cannon_b_0_img", "resource://cannon_1", 1, this);
		
		// リソースのインスタンス
		_field_object_image_array = new Bitmap[23];
		
		// Six status icon slots, filled in setGameProcesser in the order the draw code indexes
		// them.
		_status_icon_array = new Bitmap[6]; // ステータスアイコン各種

		// Effect name prefixes indexed by effect slot; null slots are skipped by prepareResource,
		// and each non-null prefix gets frame numbers 1 to 8 appended, so "ceff_hpcare_s_" loads
		// "ceff_hpcare_s_1" through "ceff_hpcare_s_8".
		_item_effect_image_name_array = new String[21]; // アイテム込みステータス一覧
		_item_effect_image_name_array[11] = "ceff_apcared_s_";
		_item_effect_image_name_array[3] = "ceff_hpcare_s_";
		_item_effect_image_name_array[14] = "ceff_allcared_s_";
	
		_item_effect_image_name_array[4] = "ceff_revival_w_";
		_item_effect_image_name_array[5] = "ceff_revival_s_";

		_item_effect_image_name_array[8] = "ceff_thundered_w_";
		_item_effect_image_name_array[9] = "ceff_thundered_s_";

		_item_effect_image_name_array[15] = "ceff_poisoned_w_";
		_item_effect_image_name_array[16] = "ceff_poisoned_s_";

		_item_effect_image_name_array[7] = "ceff_change_s_";

		_item_effect_image_name_array[17] = "ceff_blinded_w_";
		_item_effect_image_name_array[18] = "ceff_blinded_s_";

		_item_effect_image_name_array[19] = "ceff_sc_cat_w_";
		_item_effect_image_name_array[20] = "ceff_sc_cat_s_";
		
		_player_selected_frame_array = new Bitmap[2];
		_player_selected_frame_array[0] =_activity.getImage("target2", "resource");
		_player_selected_frame_array[1] =_activity.getImage("target3", "resource");
		
		_dead_mark = _activity.getImage("dead_mark", "resource");
	}
	
	/**
	 * Loads all animation frames on a new thread so the UI thread isn't blocked, then posts
	 * onPreparedResource to the activity's handler after 30 ms. The tables are assigned while the
	 * thread runs, so draw code that indexes them depends on this having completed.
	 */
	public void prepareResource() {
		_prepare_resource_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_item_effect_image_array = new Bitmap[21][];
				// Builds an eight-frame row only for slots that have a name prefix; slots without
				// one stay null in _item_effect_image_array.
				for(int i=0;i<_item_effect_image_name_array.length;i++) {
					if(_item_effect_image_name_array[i] != null) {
						_item_effect_image_array[i] = new Bitmap[8];
						for(int j=0;j<8;j++) {
							String eff_image_name = _item_effect_image_name_array[i] + (j + 1);
							Bitmap eff_img = _activity.getImage(eff_image_name, "resource");
							_item_effect_image_array[i][j] = eff_img;
						}
					}
				}
				
				// Stops after the first and largest loading phase if onDestroy has already been
				// called.
				if(_exit_switch) {
					return;
				}
			
				// Layout: 0 bullet, 1-4 and 5-8 two shot images each in four rotations, 9
				// explosion, 10 danger warning, 11 fire, 12 ice, 13 wind, 14 thunder, 15-16 two
				// poison frames. The extra-object draw code selects images by these indices.
				_extra_object_image_array = new Bitmap[17];
				_extra_object_image_array[0] = _activity.getImage("bullet", "resource");
				Bitmap skill_shot_img1 = _activity.getImage("shot1", "resource");
				Bitmap skill_shot_img2 = _activity.getImage("shot2", "resource");
				// Each pass draws the shot image rotated about its center by (i-1)*90 degrees, so
				// slot k in 1-4 holds the image turned (k-2)*90 degrees: -90, 0, 90 and 180.
				for(int i=0;i<4;i++) {
					Bitmap bmp1 = Bitmap.createBitmap(skill_shot_img1.getWidth(), skill_shot_img1.getHeight(), Bitmap.Config.ARGB_8888);
					Bitmap bmp2 = Bitmap.createBitmap(skill_shot_img2.getWidth(), skill_shot_img2.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas scv1 = new Canvas(bmp1);
					Canvas scv2 = new Canvas(bmp2);
					scv1.translate(skill_shot_img1.getWidth()/2, skill_shot_img1.getHeight()/2);
					scv1.rotate((i-1)*90);
					scv1.translate(-skill_shot_img1.getWidth()/2, - skill_shot_img1.getHeight()/2);
					scv1.drawBitmap(skill_shot_img1, 0, 0, null);
					_extra_object_image_array[i+1] = bmp1;
					
					scv2.translate(skill_shot_img2.getWidth()/2, skill_shot_img2.getHeight()/2);
					scv2.rotate((i-1)*90);
					scv2.translate(-skill_shot_img2.getWidth()/2, - skill_shot_img2.getHeight()/2);
					scv2.drawBitmap(skill_shot_img2, 0, 0, null);
					_extra_object_image_array[i+5] = bmp2;
				}
				_extra_object_image_array[9] = _activity.getImage("explosion", "resource");
				_extra_object_image_array[10] = _activity.getImage("tcb_danger", "resource");
				_extra_object_image_array[11] = _activity.getImage("tcb_fire", "resource");
				_extra_object_image_array[12] = _activity.getImage("tcb_ice", "resource");
				_extra_object_image_array[13] = _activity.getImage("tcb_wind", "resource");
				_extra_object_image_array[14] = _activity.getImage("effect_thunder1_05", "resource");
				_extra_object_image_array[15] = _activity.getImage("ceff_poisoned_s_7", "resource");
				_extra_object_image_array[16] = _activity.getImage("ceff_poisoned_s_8", "resource");

				// A single six-frame item-use animation; drawComponent cycles its frames every 180
				// ms.
				_item_use_image_array = new Bitmap[1][];
				_item_use_image_array[0] = new Bitmap[6];
				for(int i=0;i<6;i++) {
					Bitmap eff_img = _activity.getImage("item_use_green_"+(i+1), "resource");
					_item_use_image_array[0][i] = eff_img;
				}

				_renkei_effect_bg = new Bitmap[5];
				for(int i=0;i<5;i++) {
					_renkei_effect_bg[i] = _activity.getImage("effect_cc_bg"+(i+1), "resource");
				}

				// Scales red by 2 and green and blue by 0.8 to give the boss a red tint;
				// drawComponent applies it once the world clock passes 120 seconds.
				ColorMatrix cm = new ColorMatrix();
				cm.setScale(2, 0.8f, 0.8f, 1.0f);
				ColorMatrixColorFilter color_filter = new ColorMatrixColorFilter(cm);
				_boss_burst_paint = new Paint();
				_boss_burst_paint.setColorFilter(color_filter);

				// The completion flag is set on the handler thread, and only when the view hasn't
				// been destroyed meanwhile.
				if(!_exit_switch) {
					_activity.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onPreparedResource();
						}
					}, 30);
				}
			}
		});
		_prepare_resource_thread.start();
	}

	/**
	 * Runs on the activity handler, posted by the resource worker once all tables are built.
	 */
	private void onPreparedResource() {
		_prepare_resource_done = true;
	}

	public int getFieldCellWidth() {
		return _field_cell_width;
	}
	
	public int getFieldCellHeight() {
		return _field_cell_height;
	}

	/**
	 * Both lookups go through the processor's current model, so they need setGameProcesser to have
	 * been called first.
	 */
	public TacticsBossPlayer getSelfPlayer() {
		TacticsBossGameModel model = _game_processer.getGame();
		return model.getPlayerByID(_player_id);
	}
	
	public TacticsBossPlayer getBoss() {
		TacticsBossGameModel model = _game_processer.getGame();
		return model.getPlayerByID(_boss_id);
	}
	
	/**
	 * Stores the processor, derives cell size from the model grid, and prebuilds every cell-sized
	 * bitmap and paint: shield icon, boss and unit HP/AP bars, talk and item popups and the
	 * formation attack badge. It also scales the map image to the field. Call after init, since it
	 * fills _status_icon_array.
	 */
	public void setGameProcesser(TacticsBossGameProcesser processer) {
		_game_processer = processer;
		TacticsBossGameModel model = _game_processer.getGame();
		_player_id = _game_processer.getPlayerID();
		_field_cell_width = _width / model.getFieldCols();
		_field_cell_height = _height / model.getFieldRows();
		
		Bitmap shield_bmp = _activity.getImage("tcb_shield", "resource");
		// The shield icon is a third of a cell square, so an 80 pixel cell gives a 26 by 26 icon
		// drawn on shielded allies.
		_shelded_icon = Bitmap.createBitmap(_field_cell_width / 3, _field_cell_width / 3, Bitmap.Config.ARGB_8888);
		Canvas cvs = new Canvas(_shelded_icon);
		cvs.drawARGB(0, 0, 0, 0);
		cvs.drawBitmap(shield_bmp, new Rect(0, 0, shield_bmp.getWidth(), shield_bmp.getHeight()), new Rect(0, 0, _shelded_icon.getWidth(), _shelded_icon.getHeight()), null);
		
		_hp_bar_name_in_paint = new Paint();
		_hp_bar_name_in_paint.setARGB(255, 255, 255, 255);
		_hp_bar_name_in_paint.setStyle(Paint.Style.FILL);
		// Name text is about 0.29 of a cell; with an 80 pixel cell, 1.0 + 80/3.5 truncates to 23.
		_hp_bar_name_in_paint.setTextSize((int)(1.0+(_field_cell_width / 3.5)));
		_hp_bar_name_in_paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		_hp_bar_name_in_paint.setTextAlign(Paint.Align.CENTER);
		_hp_bar_name_out_paint = new Paint();
		_hp_bar_name_out_paint.setARGB(255, 32, 32, 32);
		_hp_bar_name_out_paint.setStyle(Paint.Style.STROKE);
		_hp_bar_name_out_paint.setTextSize((int)(1.0+(_field_cell_width / 3.5)));
		_hp_bar_name_out_paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		_hp_bar_name_out_paint.setTextAlign(Paint.Align.CENTER);
		if(_width<600) {
			_hp_bar_name_out_paint.setStrokeWidth(1);
		}
		else {
			_hp_bar_name_out_paint.setStrokeWidth(2);
		}

		_renkei_message_text_paint = new Paint();
		_renkei_message_text_paint.setARGB(255, 255, 255, 255);
		_renkei_message_text_paint.setStyle(Paint.Style.FILL);
		_renkei_message_text_paint.setTextSize((int)(_field_cell_width * 0.4));
		_renkei_message_text_paint.setTextAlign(Paint.Align.CENTER);
		// Message box spanning 2 to 98 percent of the width, 1.4 cells tall and centered
		// vertically at half the view width, not half the height.
		_renkei_message_rect = new RectF((int)(_width * 0.02), (int)(_width*0.5 - _field_cell_height * 0.7), (int)(_width * 0.98), (int)(_width*0.5 + _field_cell_height * 0.7));

		_formation_time_paint = new Paint();
		_formation_time_paint.setARGB(224, 64, 224, 232);
		_formation_time_paint.setStyle(Paint.Style.FILL);
		_formation_time_paint.setTextAlign(Paint.Align.RIGHT);
		_formation_time_paint.setTextSize((int)(1.0+(_field_cell_height * 0.8)));

		_field_cols = model.getFieldCols();
		_field_rows = model.getFieldRows();
		// Formation time is right-aligned near the top-left cell; the cooperation countdown is
		// centered 0.7 cells in from the right edge.
		_formation_time_x = (int)(_field_cell_width * 0.9);
		_formation_time_y = (int)(_field_cell_height * 0.8);
		_corporation_time_center_x = (int)(_field_cell_width * (_field_cols - 0.7));
		_corporation_time_y = (int)(_field_cell_height * 0.8);

		// Slots 0 and 1 are drawn for statuses 196 and 197, slots 2-4 for 207-212 in pairs, and
		// slot 5 for 198/199 on the boss.
		_status_icon_array[0] = _activity.getImage("icon_rev1", "resource");
		_status_icon_array[1] = _activity.getImage("icon_rev2", "resource");
		_status_icon_array[2] = _activity.getImage("icon_status_poisoned", "resource");
		_status_icon_array[3] = _activity.getImage("icon_status_blinded", "resource");
		_status_icon_array[4] = _activity.getImage("icon_status_sc_cat", "resource");
		_status_icon_array[5] = _activity.getImage("icon_status_change", "resource");

		// ボスHPバー
		RectF boss_hp_bar_rect = new RectF(0, 0, (int)(_field_cell_width * (_field_cols - 2.2)), _field_cell_height/2);
		// The boss bar is drawn as a bitmap at the origin, then its on-screen copy is moved to 1.1
		// cells from the left and near the bottom of the first row; it spans the field width minus
		// 2.2 cells and is half a cell tall.
		_boss_hp_bar_rect = new RectF(boss_hp_bar_rect);
		_boss_hp_bar_rect.offsetTo((int)(_field_cell_width * 1.1), _field_cell_height - _field_cell_height/10 - _field_cell_width/2);
		_boss_hp_bar_bg_bmp = Bitmap.createBitmap((int)boss_hp_bar_rect.width(), (int)boss_hp_bar_rect.height(), Bitmap.Config.ARGB_8888);
		_boss_hp_bar_value_bmp = Bitmap.createBitmap((int)boss_hp_bar_rect.width(), (int)boss_hp_bar_rect.height(), Bitmap.Config.ARGB_8888);
		// Base size for the HP numbers; the HP text paints use 1.28 times this, which makes the
		// numbers about 1.05 times the bar height.
		_boss_hp_text_size = (int)(boss_hp_bar_rect.height() * 0.82);
		_hp_bar_rect = new RectF(0, 0, _field_cell_width, (int)(_field_cell_height * 0.25));
		Canvas boss_hp_bar_bg_cv = new Canvas(_boss_hp_bar_bg_bmp);
		Canvas boss_hp_bar_value_cv = new Canvas(_boss_hp_bar_value_bmp);
		// The on-screen frame path uses the moved rectangle with a corner radius of height/3,
		// while the bitmap fill uses a radius of height/2.5 at the origin.
		_boss_hp_bg_path = new Path();
		_boss_hp_bg_path.addRoundRect(_boss_hp_bar_rect, _boss_hp_bar_rect.height()/3, _boss_hp_bar_rect.height()/3, Path.Direction.CCW);
		Path boss_hp_bg_path = new Path();
		boss_hp_bg_path.addRoundRect(boss_hp_bar_rect, (int)(boss_hp_bar_rect.height()/2.5), (int)(boss_hp_bar_rect.height()/2.5), Path.Direction.CCW);
		_boss_hp_bg_paint = new Paint();
		_boss_hp_bg_paint.setARGB(192, 0, 0, 0);
		_boss_hp_bg_paint.setStyle(Paint.Style.FILL);
		_boss_hp_frame_paint = new Paint();
		_boss_hp_frame_paint.setARGB(224, 255, 255, 255);
		_boss_hp_frame_paint.setStyle(Paint.Style.STROKE);
		_boss_hp_frame_paint.setStrokeWidth(2.0f);
		boss_hp_bar_bg_cv.drawPath(boss_hp_bg_path, _boss_hp_bg_paint);
		boss_hp_bar_value_cv.drawColor(0);
		boss_hp_bar_value_cv.drawPath(boss_hp_bg_path, _boss_hp_bg_paint);
		// Recolors every non-transparent pixel of the value bitmap with a vertical gradient:
		// color_d is 0 at the top and bottom rows and 1 at the middle. For a 20 row bar, row 0
		// gives (32,255,32) green and the middle rows approach white.
		for(int y=0;y<_boss_hp_bar_rect.height();y++) {
			double yy = ((double)y/(_boss_hp_bar_rect.height()-1));
			double color_d = (0.5 - Math.abs(0.5 - yy)) * 2.0;
			for(int x=0;x<_boss_hp_bar_rect.width();x++) {
				int r = (int)(32 + 223 * color_d);
				int g = 255;
				int b = (int)(32 + 223 * color_d);
				if(_boss_hp_bar_value_bmp.getPixel(x, y) != 0) {
					_boss_hp_bar_value_bmp.setPixel(x, y, Color.argb(255, r, g, b));
				}
			}
		}
		_boss_hp_value_text_in_paint = new Paint();
		_boss_hp_value_text_in_paint.setARGB(255, 255, 255, 255);
		_boss_hp_value_text_in_paint.setStyle(Paint.Style.FILL);
		_boss_hp_value_text_in_paint.setTextAlign(Paint.Align.CENTER);
		_boss_hp_value_text_in_paint.setTextSize((int)(_boss_hp_text_size * 1.28)); 
		_boss_hp_value_text_in_paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		_boss_hp_value_text_in_paint.setStrokeWidth(2.0f);
		_boss_hp_value_text_out_paint = new Paint();
		_boss_hp_value_text_out_paint.setARGB(255, 64, 64, 64);
		_boss_hp_value_text_out_paint.setStyle(Paint.Style.STROKE);
		_boss_hp_value_text_out_paint.setTextAlign(Paint.Align.CENTER);
		_boss_hp_value_text_out_paint.setTextSize((int)(_boss_hp_text_size * 1.28)); 
		_boss_hp_value_text_out_paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		if(_width<600) {
			_boss_hp_value_text_out_paint.setStrokeWidth(1);
		}
		else {
			_boss_hp_value_text_out_paint.setStrokeWidth(2);
		}
		
		// HPバー
		_hp_bar_bg_bmp = Bitmap.createBitmap((int)_hp_bar_rect.width(), (int)_hp_bar_rect.height(), Bitmap.Config.ARGB_8888);
		// Unit HP bar: one cell wide and a quarter cell tall. The black rounded shape is painted
		// first so the loops below can use its non-transparent pixels as the mask for both the
		// gradient value bitmap and the background.
		_hp_bar_value_bmp = Bitmap.createBitmap((int)_hp_bar_rect.width(), (int)_hp_bar_rect.height(), Bitmap.Config.ARGB_8888);
		Path hp_bg_path = new Path();
		hp_bg_path.addRoundRect(_hp_bar_rect, (int)(_hp_bar_rect.height()/2.5), (int)(_hp_bar_rect.height()/2.5), Path.Direction.CCW);
		Canvas hp_bar_bg_cv = new Canvas(_hp_bar_bg_bmp);
		Paint hp_bar_bg_paint = new Paint();
		hp_bar_bg_paint.setStyle(Paint.Style.FILL);
		hp_bar_bg_paint.setColor(0xff000000);
		hp_bar_bg_cv.drawColor(0);
		hp_bar_bg_cv.drawPath(hp_bg_path, hp_bar_bg_paint);
		for(int y=0;y<_hp_bar_rect.height();y++) {
			double yy = ((double)y/(_hp_bar_rect.height()-1));
			double color_d = (0.5 - Math.abs(0.5 - yy)) * 2.0;
			for(int x=0;x<_hp_bar_rect.width();x++) {
				int r = (int)(32 + 223 * color_d);
				int g = 255;
				int b = (int)(32 + 223 * color_d);
				if(_hp_bar_bg_bmp.getPixel(x, y) != 0) {
					_hp_bar_value_bmp.setPixel(x, y, Color.argb(255, r, g, b));
				}
			}
		}
		// Turns the opaque black mask into a 208-alpha black background after the value bitmap has
		// taken its shape from it.
		for(int y=0;y<_hp_bar_rect.height();y++) {
			int r, g, b;
			r = 0; g = 0; b = 0;
			for(int x=0;x<_hp_bar_rect.width();x++) {
				if(_hp_bar_bg_bmp.getPixel(x, y) != 0) {
					_hp_bar_bg_bmp.setPixel(x, y, Color.argb(208, r, g, b));
				}
			}
		}

		// APバー
		_ap_bar_rect = new RectF(0, 0, _field_cell_width, (int)(_field_cell_height * 0.25));
		// AP bar built the same way as the HP bar, but red and green stay at 255 and only blue
		// follows the gradient, giving yellow edges with a whitish middle.
		_ap_bar_bg_bmp = Bitmap.createBitmap((int)_ap_bar_rect.width(), (int)_ap_bar_rect.height(), Bitmap.Config.ARGB_8888);
		_ap_bar_value_bmp = Bitmap.createBitmap((int)_ap_bar_rect.width(), (int)_ap_bar_rect.height(), Bitmap.Config.ARGB_8888);
		Path ap_bg_path = new Path();
		ap_bg_path.addRoundRect(_ap_bar_rect, (int)(_ap_bar_rect.height()/2.5), (int)(_ap_bar_rect.height()/2.5), Path.Direction.CCW);
		Canvas ap_bar_bg_cv = new Canvas(_ap_bar_bg_bmp);
		Paint ap_bar_bg_paint = new Paint();
		ap_bar_bg_paint.setStyle(Paint.Style.FILL);
		ap_bar_bg_paint.setColor(0xff000000);
		ap_bar_bg_cv.drawColor(0);
		ap_bar_bg_cv.drawPath(ap_bg_path, ap_bar_bg_paint);
		for(int y=0;y<_ap_bar_rect.height();y++) {
			double yy = ((double)y/(_ap_bar_rect.height()-1));
			double color_d = (0.5 - Math.abs(0.5 - yy)) * 2.0;
			for(int x=0;x<_hp_bar_rect.width();x++) {
				int r = 255;
				int g = 255;
				int b = (int)(32 + 223 * color_d);
				if(_ap_bar_bg_bmp.getPixel(x, y) != 0) {
					_ap_bar_value_bmp.setPixel(x, y, Color.argb(255, r, g, b));
				}
			}
		}
		for(int y=0;y<_ap_bar_rect.height();y++) {
			int r, g, b;
			r = 0; g = 0; b = 0;
			for(int x=0;x<_ap_bar_rect.width();x++) {
				if(_ap_bar_bg_bmp.getPixel(x, y) != 0) {
					_ap_bar_bg_bmp.setPixel(x, y, Color.argb(208, r, g, b));
				}
			}
		}
		
		// Field size in pixels is a whole number of cells, which can be smaller than the view when
		// the width or height doesn't divide evenly.
		_field_width = _field_cell_width * _field_cols;
		_field_height = _field_cell_height * _field_rows;
		// Talk and item popups are 3 cells wide and 0.9 cells tall; the draw code centers their
		// text at 1.5 cells from the left edge.
		int talk_width = _field_cell_width * 3;
		int talk_height = (int)(_field_cell_height * 0.9);
		_talk_bg = Bitmap.createBitmap(talk_width, talk_height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(_talk_bg);
		cv.drawARGB(0, 0, 0, 0);
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.FILL);
		pt.setARGB(160, 0, 0, 0);
		cv.drawRect(1, 1, talk_width-2, talk_height-2, pt);
		pt.setStyle(Paint.Style.STROKE);
		pt.setStrokeWidth(2);
		pt.setARGB(192, 224, 224, 224);
		cv.drawRect(0, 0, talk_width-1, talk_height-1, pt);
		
		_talk_text_paint = new Paint();
		_talk_text_paint.setARGB(192, 255, 255, 255);
		_talk_text_paint.setTextSize(talk_height/3);
		_talk_text_paint.setStyle(Paint.Style.FILL);
		_talk_text_paint.setTextAlign(Paint.Align.CENTER);

		// Same size as the talk background but with an opaque fill, used for item-use and
		// revival-failure popups.
		_item_pop_bg = Bitmap.createBitmap(talk_width, talk_height, Bitmap.Config.ARGB_8888);
		Canvas icv = new Canvas(_item_pop_bg);
		icv.drawARGB(0, 0, 0, 0);
		Paint ipt = new Paint();
		ipt.setStyle(Paint.Style.FILL);
		ipt.setARGB(255, 72, 64, 32);
		icv.drawRect(1, 1, talk_width-2, talk_height-2, ipt);
		ipt.setStyle(Paint.Style.STROKE);
		ipt.setStrokeWidth(2);
		ipt.setARGB(255, 224, 224, 224);
		icv.drawRect(0, 0, talk_width-1, talk_height-1, ipt);

		String formation_attack_text;
		if(TacticsBossMainActivity.instance.getLang() == 0) {
			formation_attack_text = "攻撃";
		}
		else {
			formation_attack_text = "Attack";
		}
		Paint formation_attack_paint = new Paint();
		new Rect();
		formation_attack_paint.setTextAlign(Paint.Align.CENTER);
		formation_attack_paint.setTextSize((int)(_field_cell_width * 0.4));
		formation_attack_paint.setARGB(224, 255, 96, 48);
		// ascent is negative, so half of ascent plus descent is the offset that centers the glyphs
		// vertically on the badge's midline.
		float text_height = formation_attack_paint.getFontMetrics().ascent + formation_attack_paint.getFontMetrics().descent;
		_formation_attack_image = Bitmap.createBitmap((int)(_field_cell_width * 1.8), (int)(_field_cell_height*0.8), Bitmap.Config.ARGB_8888);
		Canvas formation_attack_cv = new Canvas(_formation_attack_image);
		formation_attack_cv.drawARGB(192, 64, 64, 64);
		formation_attack_cv.drawText(formation_attack_text, _formation_attack_image.getWidth()/2, _formation_attack_image.getHeight()/2 - (int)(text_height/2.0), formation_attack_paint);
		Paint pta = new Paint();
		pta.setStyle(Paint.Style.STROKE);
		pta.setStrokeWidth(1);
		pta.setARGB(224, 255, 255, 255);
		formation_attack_cv.drawRect(0, 0, _formation_attack_image.getWidth()-1, _formation_attack_image.getHeight()-1, pta);


		// Scales the model's map image to the field size and releases the model's copy when a new
		// bitmap was produced; createScaledBitmap can return the same instance when no scaling is
		// needed, and then it is kept.
		if(model.getMapImage() != null) {
			_map_img = Bitmap.createScaledBitmap(model.getMapImage(), _field_width, _field_height, false);
			if(_map_img != model.getMapImage()) {
				model.releaseMapImage();
			}
		}
	}
	
	/**
	 * Passes map info straight to the current model; the processor must already be set.
	 */
	public void setMapInfo(TacticsBossMapInfo map_info) {
		_game_processer.getGame().setMapInfo(map_info);
	}


	/**
	 * Called by the resource manager for each registered item. It finds every name-table slot
	 * equal to the item's name, stores a copy or rotated copies when status is 3 and an image is
	 * present, and releases the item whether or not it loaded.
	 */
	@Override
	public void onResourceLoadDone(TacticsBossResourceManager.ResourceItem item) {
		if(item.Name != null) {
			for(int i=0;i<_field_object_image_name_array.length;i++) {
				if(_field_object_image_name_array[i].equals(item.Name)) {
					if(item.Status == 3 && item.Image != null) {
						if(item.Name.equals("field_obj_cannon_a_0_img") || item.Name.equals("field_obj_cannon_b_0_img")) {
							// 大砲は8方向分を回転して生成
							for(int j=0;j<=7;j++) {
								// Builds eight facings for a cannon image by rotating about its
								// center by j * -45 degrees, storing them in consecutive slots
								// from the matched index; drawComponent picks a slot from
								// direction / 45, so direction 90 uses the image rotated -90.
								Bitmap bmp = Bitmap.createBitmap(item.Image.getWidth(), item.Image.getHeight(), Bitmap.Config.ARGB_8888);
								Canvas cv = new Canvas(bmp);
								cv.translate(item.Image.getWidth()/2, item.Image.getHeight()/2);
								cv.rotate(j*-45);
								cv.translate(-item.Image.getWidth()/2, - item.Image.getHeight()/2);
								cv.drawBitmap(item.Image, 0, 0, null);
								_field_object_image_array[i +j] = bmp;
							}
						}
						else {
							_field_object_image_array[i] = item.Image.copy(Bitmap.Config.ARGB_8888, false);
						}
					}
					// Release happens after the copy or the rotations have been drawn, so nothing
					// here keeps a reference to the manager's bitmap.
					item.release();
				}
			}
		}
	}
	

	
	/**
	 * Shows the view, reports the boss to the activity as the touched player, and stamps the
	 * Ready/GO start time; drawComponent calls onGamePlayStart 4.8 seconds later.
	 */
	public void onGameStart() {
		setVisible(true);
		_activity.onPlayerTouched(_game_processer.getPlayerByID(_boss_id));
		_ready_go_ms = _activity.getAppMS();
	}
	
	/**
	 * Builds fresh paints for the result banner and starts its fade-in timer. A result of 1 shows
	 * "WIN!" in cyan and -1 shows "LOSE" in red; any other value leaves the text and fill color as
	 * they were.
	 */
	public void onGameResult(int result) {
		_result_text_in_paint = new Paint();
		_result_text_in_paint.setTextSize(_width/7+1);
		_result_text_in_paint.setStyle(Paint.Style.FILL);
		_result_text_in_paint.setTextAlign(Paint.Align.CENTER);
		_result_text_in_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_result_text_out_paint = new Paint();
		_result_text_out_paint.setTextSize(_width/7+1);
		_result_text_out_paint.setStyle(Paint.Style.STROKE);
		_result_text_out_paint.setTextAlign(Paint.Align.CENTER);
		_result_text_out_paint.setTypeface(Typeface.DEFAULT_BOLD);
		_result_text_out_paint.setARGB(224, 32, 32, 32);
		_result_text_out_paint.setStrokeWidth(3.0f);
		// The outline drops from 3 to 2 pixels on views narrower than 800 pixels.
		if(_width < 800) {
			_result_text_out_paint.setStrokeWidth(2.0f);
		}
		
		switch(result) {
			case 1:
				_result_text_in_paint.setARGB(240, 80, 255, 255);
				_result_text = "WIN!";
				break;
			case -1:
				_result_text_in_paint.setARGB(240, 255, 48, 32);
				_result_text = "LOSE";
				break;
		}
		
		_result_text_ms = _activity.getAppMS();
		
	}
	
	/**
	 * Targets the selected player or, with none selected, the processor's player. The command is
	 * sent only when the target exists, is alive and is below maximum HP, and it is always issued
	 * by the local player.
	 */
	public void potion() {
		TacticsBossPlayer target;
		if(_selected_player == null) {
			target = _game_processer.getPlayer();
		}
		else {
			target = _selected_player;
		}
		// HP at or above maximum counts as full, so a full-health target never uses a potion.
		if(target != null && !target.isDead() && !(target.getHP() >= target.getHPMax())) {
			TacticsBossGameCommand command = TacticsBossGameCommand.createPotionCommand(getSelfPlayer(), target.getPlayerID());
			command.setNo(getSelfPlayer().getLastCommandNo() + 1);
			_game_processer.sendCommand(command);
		}
	}
	
	/**
	 * Returns false when the target (selected player, else self) has any valid status 196 or 197,
	 * the statuses that draw the first two status icons; otherwise true, including for an empty
	 * status list.
	 */
	public boolean canUseRevivalW() {
		int target_id;
		if(_selected_player == null) {
			target_id = _player_id;
		}
		else {
			target_id = _selected_player.getPlayerID();
		}
		TacticsBossPlayer target = _game_processer.getPlayerByID(target_id);
		boolean revival_valid = true;
		for(TacticsBossPlayerStatus status : target.getPlayerStatusList()) {
			if(status.Valid && (status.Status == 197 || status.Status == 196)) {
				revival_valid = false;
			}
		}
		return revival_valid;
	}

	/**
	 * Both entry points only forward the item number to the activity; the actual command is built
	 * in useItem.
	 */
	public void revival(int item_no) {
		_activity.onPlayerItemUse(item_no);
	} 

	public void item(int item_no) {
		_activity.onPlayerItemUse(item_no);
	}

	/**
	 * Accepts item numbers 2 through 20. The first group targets the selected player or self, the
	 * second always targets the boss; numbers in range but in neither group, such as 6, leave the
	 * command null and nothing is sent.
	 */
	public void useItem(int item_no) {
		if(item_no < 2 || item_no >= 21) {
			return;
		}
		TacticsBossGameCommand command = null;
		switch(item_no) {
			// 選択中のプレイヤー（未選択なら自分）が対象
			case 2:
			case 3:
			case 4:
			case 5:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 19:
			case 20:
			{
				int target_id;
				if(_selected_player == null) {
					target_id = _player_id;
				}
				else {
					target_id = _selected_player.getPlayerID();
				}
				command = TacticsBossGameCommand.createItemCommand(getSelfPlayer(), item_no, target_id);
				command.setNo(getSelfPlayer().getLastCommandNo() + 1);
				break;
			}
			// ボスが対象
			case 7:
			case 8:
			case 9:
			case 15:
			case 16:
			case 17:
			case 18:
			{
				command = TacticsBossGameCommand.createItemCommand(getSelfPlayer(), item_no, _activity.getBossID());
				command.setNo(getSelfPlayer().getLastCommandNo() + 1);
				break;
			}
		}
		// Commands are built by the local player and numbered one past its last command number,
		// like every other command in this view.
		if(command != null) {
			_game_processer.sendCommand(command);
		}
	} 

	@Override
	protected void onComponentTouchedDown(int x, int y) {
		TacticsBossGameModel model = _game_processer.getGame();
		if(model == null) {
			return;
		}
		int field_cols = model.getFieldCols();
		int field_rows = model.getFieldRows();
		int cell_width = _width / field_cols;
		int cell_height = _height / field_rows;
		int col = x / cell_width;
		int row = y / cell_height;
	}

	@Override
	protected void onComponentTouchedMove(int x, int y) {
	}

	/**
	 * Turns a finger release into one command. A long enough, quick swipe becomes a turn;
	 * otherwise a tap selects a player and then tries fire, formation attack, melee attack and
	 * move in that order. It does nothing outside the grid, before the model exists or when the
	 * activity reports no game in progress.
	 */
	@Override
	protected void onComponentTouchedUp(int x, int y, int dx, int dy, int touch_ms) {
		TacticsBossGameModel model = _game_processer.getGame();
		if(model == null || _activity.isOnGame()==false) {
			return;
		}
		int field_cols = model.getFieldCols();
		int field_rows = model.getFieldRows();
		int cell_width = _width / field_cols;
		int cell_height = _height / field_rows;
		int col = x / cell_width;
		int row = y / cell_height;
		
		// Cells are computed from the full view size; with 80 pixel cells a tap at (250, 170)
		// lands on column 3, row 2.
		if(col < 0 || col >= field_cols || row < 0 || row >= field_rows) {
			return;
		}

		TacticsBossPlayer player = model.getPlayerByID(_player_id);
		// AP to assign locally after a command is sent: stays 0 unless the command is a one-step
		// move, which sets 500.
		int ap = 0;

		// dx and dy are swipe offsets in pixels. The squared length is compared against the square
		// of half a cell width. For example, with cell_width 80 a swipe of 40 pixels or more and
		// shorter than 2 seconds counts as a turn.
		if((dx*dx+dy*dy) >= (cell_width / 2) * (cell_width / 2) && touch_ms < 2000) {
			// 方向転換
			int direction;
			// The dominant axis decides the facing: a left swipe gives 90, right 270, up 180 and
			// down 0. A swipe of dx -60, dy 20 picks the horizontal branch and faces 90.
			if(dx*dx > dy*dy) {
				// 左右
				if(dx < 0) {
					direction = 90;
				}
				else {
					direction = 270;
				}
			}
			else {
				if(dy < 0) {
					direction = 180;
				}
				else {
					direction = 0;
				}
			}
			if(direction < 0) {
				return;
			}
			TacticsBossGameCommand command = TacticsBossGameCommand.createTurnCommand(player, direction);
			command.setNo(player.getLastCommandNo() + 1);
			_game_processer.sendCommand(command);
		}
		else {
			// Any tap on a player selects them and notifies the activity; tapping an empty cell
			// clears the selection.
			TacticsBossPlayer touched_player = model.getPlayerByPosition(col, row);
			if(touched_player != null) {
				_activity.onPlayerTouched(touched_player);
				_selected_player = touched_player;
				// Party 1 players can only be selected; tapping one never produces a command.
				if(touched_player.getParty() == 1) {
					return;
				}
			}
			else {
				_selected_player = null;
			}

			// When the player can't act the selection still changes, but no command is built.
			if(!player.canAction()) {
				return;
			}

			TacticsBossGameCommand command = null;
			// A do/while(false) block so each branch can break out as soon as a command is chosen
			// or the move target is off the grid.
			do {
				// 延焼範囲ならば発射
				if(_field_fire_map[row * field_cols + col] == 1) {
					// A marked fire cell wins over everything else and fires from the player's
					// cell to the tapped cell.
					int fire_x = player.getLeftCol(); 
					int fire_y = player.getTopRow();
					int land_x = col; 
					int land_y = row;
					command = TacticsBossGameCommand.createFireCommand(player, fire_x, fire_y, land_x, land_y);
					command.setNo(player.getLastCommandNo() + 1);
				}
				if(command != null) {
					break;
				}
				
				// Offsets are taken from the center of the player's cell in pixels, with the y
				// offset negated so up is positive for the angle math; d_col and d_row are in
				// cells, player minus tapped.
				int player_col = player.getLeftCol();
				int player_row = player.getTopRow();
				double player_x = player_col + 0.5;
				double player_y = player_row + 0.5;
				double p_dx = x - (cell_width * player_x);
				double p_dy = - (y - (cell_height * player_y));
				int d_col = player_col - col;
				int d_row = player_row - row;

				// 陣形中の敵タッチ
				if(command == null && touched_player != null && touched_player.getParty() < 0 && model.getFormation() > 0 && model.getPlayerByNextBoss() != null && model.isInFormationMember(player)) {
					// During an active formation, tapping an enemy (negative party) sends a
					// formation attack if a next boss exists and the player is a formation member;
					// damage is precomputed here with TacticsBossDamage from the boss and player.
					command = TacticsBossGameCommand.createFormationAttackCommand(player, TacticsBossDamage.getEnemyDamage((TacticsBossPlayer)getBoss(), player, 0, _activity.getGameSetting(), 1.0f, 0), player.getDirection());
					command.setNo(player.getLastCommandNo() + 1);
				}

				// 攻撃
				if(command == null && touched_player != null && touched_player.getParty() < 0 && touched_player.containts(col, row) && (Math.abs(d_col) + Math.abs(d_row) == 1)) {
					// A normal attack needs the tapped cell to belong to the enemy and be exactly
					// one cell away from the player horizontally or vertically, so diagonal
					// neighbors never trigger it.
					command = TacticsBossGameCommand.createAttackCommand(player, (TacticsBossPlayer)getBoss());
					command.setNo(player.getLastCommandNo() + 1);
				}
				
				// 移動
				if(command == null) {
					// Moves only consider taps within two columns and two rows of the player;
					// anything farther ends with no command.
					if(Math.abs(d_col) <= 2 && Math.abs(d_row) <= 2) {
						double deg = (Math.acos(p_dx / Math.sqrt(p_dx*p_dx+p_dy*p_dy))/Math.PI)*180.0;
						if(p_dy < 0) {
							deg = 360.0 - deg;
						}
						// Splits the angle into eight 45 degree sectors centered on the axes: 0
						// right, 2 up, 4 left, 6 down and the odd numbers diagonal. An angle of
						// 340 gives floor(362.5/45) = 8, which wraps to 0.
						int direction = (int) Math.floor((22.5 + deg) / 45.0);
						if(direction > 7) {
							direction = 0;
						}
						
						int move_dx = 0;
						int move_dy = 0;
						// Step count is the truncated straight-line distance in cells capped at 2;
						// diagonal sectors force it to 1. A tap two cells up gives move 2, a tap
						// one cell diagonally gives 1.
						int move = (int) Math.sqrt(d_col*d_col + d_row*d_row);
						int move_direction = 0;
						if(move > 2) {
							move = 2;
						}
						
						switch(direction) {
						case 0:
							move_dx = 1;
							move_direction = 90;
							break;
						case 1:
							move_dx = 1;
							move_dy = -1;
							move = 1;
							move_direction = 90;
							break;
						case 2:
							move_dy = -1;
							move_direction = 0;
							break;
						case 3:
							move_dx = -1;
							move_dy = -1;
							move = 1;
							move_direction = 270;
							break;
						case 4:
							move_dx = -1;
							move_direction = 270;
							break;
						case 5:
							move_dx = -1;
							move_dy = 1;
							move = 1;
							move_direction = 270;
							break;
						case 6:
							move_dy = 1;
							move_direction = 180;
							break;
						case 7:
							move_dx = 1;
							move_dy = 1;
							move = 1;
							move_direction = 90;
							break;
						}
						// Casting the half-cell center back to int gives the player's column and
						// row. Example: player at (3,5) tapping (3,3) is sector 2, so the target
						// is (3,3) facing 0.
						int move_x = (int)player_x + move_dx * move;
						int move_y = (int)player_y + move_dy * move;
						if(move_x < 0 || move_x >=_field_cols || move_y < 0 || move_y >= _field_rows) {
							break;
						}
						
						// Only target cells marked 1 in the move map accept a move, which excludes
						// blocked cells, cells past a blocked neighbor and the player's own cell.
						int[][] move_map = createMoveMap(player);
						if(move_map[move_y][move_x] == 1) {
							if(Math.abs(move_dx * move) + Math.abs(move_dy * move) == 1) {
								ap = 500;
							}
							command = TacticsBossGameCommand.createMoveCommand(player, move_x, move_y, move_direction);
							command.setNo(player.getLastCommandNo() + 1);
						}
					}
				}
			} while(false);

			// The local AP is set right after sending, so any sent fire, attack or two-step move
			// leaves it at 0.
			if(command != null) {
				_game_processer.sendCommand(command);
				player.setAP(ap);
			}
		}
	}

	/**
	 * Handles string commands from other UI parts: "skill" and "formation:0", "formation:1",
	 * "formation:2". Null, unknown strings, a missing model or a destroyed view send nothing.
	 */
	public void onCommand(String command) {
		
		if(command == null || _exit_switch) {
			return;
		}
		
		if("skill".equals(command)) {
			TacticsBossGameModel model = _game_processer.getGame();
			if(model == null) {
				return;
			}
			TacticsBossPlayer player = model.getPlayerByID(_player_id);
			TacticsBossGameCommand player_command = TacticsBossGameCommand.createSkillCommand(player);
			player_command.setNo(player.getLastCommandNo() + 1);
			_game_processer.sendCommand(player_command);
			// SP and AP are zeroed locally as soon as the skill command is sent, without waiting
			// for the processor.
			player.setSP(0.0);
			player.setAP(0.0);
		}
		
		// 連携
		if("formation:1".equals(command)) {
			// The three formation strings differ only in the value passed to
			// createFormationCommand: 1, 2 or 0.
			TacticsBossGameModel model = _game_processer.getGame();
			if(model == null) {
				return;
			}
			TacticsBossPlayer player = model.getPlayerByID(_player_id);
			TacticsBossGameCommand player_command = TacticsBossGameCommand.createFormationCommand(player, 1);
			player_command.setNo(player.getLastCommandNo() + 1);
			_game_processer.sendCommand(player_command);
		}
		if("formation:2".equals(command)) {
			TacticsBossGameModel model = _game_processer.getGame();
			if(model == null) {
				return;
			}
			TacticsBossPlayer player = model.getPlayerByID(_player_id);
			TacticsBossGameCommand player_command = TacticsBossGameCommand.createFormationCommand(player, 2);
			player_command.setNo(player.getLastCommandNo() + 1);
			_game_processer.sendCommand(player_command);
		}
		if("formation:0".equals(command)) {
			TacticsBossGameModel model = _game_processer.getGame();
			if(model == null) {
				return;
			}
			TacticsBossPlayer player = model.getPlayerByID(_player_id);
			TacticsBossGameCommand player_command = TacticsBossGameCommand.createFormationCommand(player, 0);
			player_command.setNo(player.getLastCommandNo() + 1);
			_game_processer.sendCommand(player_command);
		}
	} 
	
	/**
	 * Rebuilds the fire-target grid from the local player's position. Cells are marked only while
	 * the player stands on a type 38 field object, the one drawn with cannon images.
	 */
	private void updateFireMap() {

		if(_game_processer == null || _exit_switch == true) {
			return;
		}
		
		TacticsBossGameModel model = _game_processer.getGame();
		if(model == null) {
			return;
		}
		
		int field_cols = model.getFieldCols();
		int field_rows = model.getFieldRows();


		TacticsBossPlayer player = model.getPlayerByID(_player_id);
		int player_x = player.getLeftCol();
		int player_y = player.getTopRow();
		// A new array every call means stepping off the object clears every mark on the next
		// update.
		_field_fire_map = new int[field_cols * field_rows];

		TacticsBossFieldObject field_object = model.getFieldObjectByPosition(player_x, player_y);		
		// Type 38 is the object type drawn with the cannon images in drawComponent.
		if(field_object != null && field_object.getObjectType()==38) {
			for(int row = player_y - 4;row <= player_y + 4;row++) {
				for(int col = player_x - 4;col <= player_x + 4;col++) {
					if(col < 0 || col >= field_cols || row < 0 || row >= field_rows) {
						continue;
					}
					double dx = player_x - col;
					double dy = player_y - row;
					double dd = dx*dx+dy*dy;
					// Marks a ring by squared distance: more than 2 and less than 16. A diagonal
					// neighbor (1,1) gives 2 and is excluded, (2,0) gives 4 and (3,2) gives 13 and
					// are included, while (4,0) gives 16 and is excluded.
					if(dd > 2.0 && dd < 16.0) {
						_field_fire_map[row * field_cols + col] = 1;
					}
				}
				
			}
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private int[][] createMoveMap(TacticsBossPlayer player) {
		TacticsBossGameModel model = _game_processer.getGame();
		// Rows and columns are fixed at 11 and 9 regardless of the model's field size; the bounds
		// check below keeps writes inside these limits.
		int[][] move_map = new int[11][9];
		int[][] move_map2 = model.getMoveMap2();
		int cy = player.getTopRow();
		int cx = player.getLeftCol();
		int start = 0, end = 0;
		int x, y;
		
		// キー: 500 + 菱形内の行*10 + 列, 値: "移動可否,y,x"
		HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
		// Rows 0-4 of a 5x5 diamond around the player cover 1, 3, 5, 3 and 1 cells, so row 2 spans
		// columns 0-4.
		for(int ty=0; ty < 5; ty++) {
			switch (ty) {
			case 0:
				start=2;end=3;
				break;
			case 1:
				start=1;end=4;
				break;
			case 2:
				start=0;end=5;
				break;
			case 3:
				start=1;end=4;
				break;
			case 4:
				start=2;end=3;
				break;
			}
			for(int tx = start; tx < end; tx++) {
				// The center of the diamond is the player's own cell and is never given a value.
				if(ty == 2 && tx == 2) {
					continue;
				}
					if(ty <= 1) {
						y = cy-(2-ty);
					}
					else if(2 <= ty){
						y = cy+(ty-2);
					}else {
						y = cy;
					}
					if(tx <= 1) {
						x = cx-(2-tx);
					}
					else if(2 <= tx) {
						x = cx+(tx-2);
					}else {
						x = cx;
					}
					// Diamond cells that fall off the 11x9 grid are skipped entirely, so they get
					// neither a hash entry nor a map value.
					if(y>-1 && y<11 && x>-1 && x<9) {
						int key = ty*10+tx+500;
						int value1;
						// Each cell is stored both in the grid and in the hash as "value,y,x"
						// under key 500 + row*10 + column, so the pass below can find the four
						// straight neighbors and the cells behind them.
						if(move_map2[y][x] != 1) {
							value1 = 3;
						}
						else {
							if(model.canMove(x, y) == false) {
								value1 = 2;
							}
							else {
								value1 = 1;
							}
						}
						hashMap.put(key, "" + value1 + "," + y + "," + x);
						move_map[y][x] =  value1;
					}
			}
		}
		
		// 隣接マスが通行不可ならその先のマスも移動不可
		for(int i=0;i<4;i++) {
			// The four pairs are the straight neighbors and the cells two away: up 512 to 502,
			// right 523 to 524, down 532 to 542, left 521 to 520. If the neighbor has value 3 the
			// farther cell becomes 4; diagonal paths are not checked.
			int cTag = 0;
			int nTag = 0;
			switch(i) {
				case 0:
					cTag=512;
					nTag=502;
					break;
				case 1:
					cTag=523;
					nTag=524;
					break;
				case 2:
					cTag=532;
					nTag=542;
					break;
				case 3:
					cTag=521;
					nTag=520;
					break;
			}
			// Both keys exist only when both cells were inside the grid, so a neighbor on the edge
			// never blocks anything.
			if(hashMap.containsKey(cTag) && hashMap.containsKey(nTag)) {
				String cValue = hashMap.get(cTag);
				int c_value = Integer.parseInt(cValue.split(",")[0]);
				if(c_value == 3) {
					String nValue = hashMap.get(nTag);
					String[] nArgs = nValue.split(",");
					int nY = Integer.parseInt(nArgs[1]);
					int nX = Integer.parseInt(nArgs[2]);
					move_map[nY][nX] = 4;
				}
			}
		}
		return move_map;
	}
	
	/**
	 * Each processing pass recomputes the fire map before the next draw or tap reads it.
	 */
	@Override
	protected void processComponent() {
		updateFireMap();
	}

	/**
	 * Draws one frame, but only while the app is in GAME_START2, GAME_PLAYING or GAME_RESULT and a
	 * processor is set. Layers go bottom to top, so later sections cover earlier ones.
	 */
	@Override
	protected void drawComponent(Canvas cv) {
		// Outside those three states nothing is drawn, not even the map.
		if(	(_activity.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_START2 ||
				_activity.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_PLAYING ||
				_activity.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT) && 
				_game_processer != null) {

			TacticsBossGameModel model = _game_processer.getGame();
			if(model == null) {
				return;
			}
			int game_ms = model.getWorldProcessMS();
			
			TacticsBossPlayer self_player = model.getPlayerByID(_player_id);
			TacticsBossPlayer boss = (TacticsBossPlayer)getBoss();
			int field_cols = model.getFieldCols();
			int field_rows = model.getFieldRows();
			// Recomputed from the model here rather than using the cached cell fields, though both
			// use the same integer division.
			int cell_width = _width / field_cols;
			int cell_height = _height / field_rows;
			
			
			if(_map_img != null) {
				cv.drawBitmap(_map_img, 0, 0, null);
			}
			
			// Type 36 draws a circle (blinking at half alpha every other 600 ms of app time while
			// status is 0), type 37 a closed or opened box, and type 38 a cannon whose facing and
			// status pick the image slot. Other types are not drawn.
			List<TacticsBossFieldObject> field_object_list = model.getFieldObjectList();
			if(field_object_list != null) {
				Paint alpha_paint = new Paint();
				for(TacticsBossFieldObject obj : field_object_list) {
					Bitmap obj_img = null;
					Paint p = null;
					int draw_col = 0;
					int draw_row = 0;
					switch(obj.getObjectType()) {
					case 36:
						if(obj.getStatus() == 0) {
							obj_img = _field_object_image_array[FIELD_OBJECT_IMAGE_CIRCLE_A];
							if(_activity.getAppMS()/600%2==0) {
								alpha_paint.setAlpha(128);
								p = alpha_paint;
							}
						}
						else {
							obj_img = _field_object_image_array[FIELD_OBJECT_IMAGE_CIRCLE_B];
						}
						break;
					case 37:
						if(obj.getStatus() == 0) {
							obj_img = _field_object_image_array[FIELD_OBJECT_IMAGE_BOX_A];
						}
						else {
							obj_img = _field_object_image_array[FIELD_OBJECT_IMAGE_BOX_B];
						}
						break;
					case 38:
						// Facing index is direction / 45 clamped to 0-7; 135 gives slot 3 within
						// the cannon group.
						int img_direction =  obj.getDirection() / 45;
						if(img_direction < 0) {
							img_direction = 0;
						}
						if(img_direction > 7) {
							img_direction = 7;
						}
						if(obj.getStatus() == 0) {
							obj_img = _field_object_image_array[FIELD_OBJECT_IMAGE_CANNON_A_0 + img_direction];
						}
						else {
							obj_img = _field_object_image_array[FIELD_OBJECT_IMAGE_CANNON_B_0 + img_direction];
						}
						break;
					}
					
					if(obj_img != null) {
						draw_col = obj.getLeftCol();
						draw_row = obj.getTopRow();
					}

					if(obj_img != null) {
						cv.drawBitmap(obj_img, 
								new Rect(0, 0, obj_img.getWidth(), obj_img.getHeight()), 
								new Rect(		draw_col * cell_width,
												draw_row * cell_height,
												(draw_col + 1) * cell_width,
												(draw_row + 1) * cell_height),
								p);
					}
				}
			}

			// ボスHPバー描画
			cv.drawBitmap(_boss_hp_bar_bg_bmp, _boss_hp_bar_rect.left, _boss_hp_bar_rect.top, null);
			// The value bitmap is clipped to width times HP over max HP; at 300 of 1200 HP a 400
			// pixel bar shows its left 100 pixels.
			int boss_hp_width = (int)(_boss_hp_bar_rect.width() * (boss.getHP() / boss.getHPMax()));
			cv.save();
			cv.clipRect(_boss_hp_bar_rect.left, _boss_hp_bar_rect.top, _boss_hp_bar_rect.left + boss_hp_width, _boss_hp_bar_rect.bottom);
			cv.drawBitmap(_boss_hp_bar_value_bmp, _boss_hp_bar_rect.left, _boss_hp_bar_rect.top, null);
			
			// The baseline is 86 percent down the bar, and it is computed before restore so the
			// clip never affects the text.
			final int boss_hp_bar_text_base_y = (int)(_boss_hp_bar_rect.top + _boss_hp_bar_rect.height() * 0.86);
			cv.restore();
			// Alignment is changed three times per frame on shared paints, so each draw must set
			// it again: "/" is centered, current HP right-aligned and max HP left-aligned, half a
			// text size either side of center.
			_boss_hp_value_text_in_paint.setTextAlign(Paint.Align.CENTER);
			cv.drawText("/", _boss_hp_bar_rect.centerX(), boss_hp_bar_text_base_y, _boss_hp_value_text_in_paint);
			_boss_hp_value_text_in_paint.setTextAlign(Paint.Align.RIGHT);
			cv.drawText("" + (int)boss.getHP(), _boss_hp_bar_rect.centerX() - _boss_hp_text_size / 2, boss_hp_bar_text_base_y, _boss_hp_value_text_in_paint);
			_boss_hp_value_text_in_paint.setTextAlign(Paint.Align.LEFT);
			cv.drawText("" + (int)boss.getHPMax(), _boss_hp_bar_rect.centerX() + _boss_hp_text_size / 2, boss_hp_bar_text_base_y, _boss_hp_value_text_in_paint);
			_boss_hp_value_text_out_paint.setTextAlign(Paint.Align.CENTER);
			cv.drawText("/", _boss_hp_bar_rect.centerX(), boss_hp_bar_text_base_y, _boss_hp_value_text_out_paint);
			_boss_hp_value_text_out_paint.setTextAlign(Paint.Align.RIGHT);
			cv.drawText("" + (int)boss.getHP(), _boss_hp_bar_rect.centerX() - _boss_hp_text_size / 2, boss_hp_bar_text_base_y, _boss_hp_value_text_out_paint);
			_boss_hp_value_text_out_paint.setTextAlign(Paint.Align.LEFT);
			cv.drawText("" + (int)boss.getHPMax(), _boss_hp_bar_rect.centerX() + _boss_hp_text_size / 2, boss_hp_bar_text_base_y, _boss_hp_value_text_out_paint);

			// The frame is stroked last on the moved path so it sits on top of the fill and the
			// text.
			cv.drawPath(_boss_hp_bg_path, _boss_hp_frame_paint);


			// 協力プレイ効果範囲の表示
			TacticsBossGameModel.CorporationItem setted_corporation = model.getCorporationItem();
			// Fills every cell of the active cooperation item, choosing the freeze paint for type
			// 0, damage for type 1 and shield for anything else.
			if(setted_corporation != null) {
				RectF corporation_rect = new RectF();
				for(TacticsBossPoint2D point : setted_corporation.Points) {
					int px = (int)point.getX();
					int py = (int)point.getY();
					// Alpha swings between 0 and 224 with the cosine of game time over 500; the
					// frame uses 32 more so its outline stays visible.
					int alpha_value = (int)(224 * (0.5 + Math.cos(game_ms / 500) /2.0));

					Paint corporation_cell_paint;
					switch(setted_corporation.Type) {
					case 0:
						corporation_cell_paint = _corporation_freez_cell_paint;
						break;
					case 1:
						corporation_cell_paint = _corporation_damage_cell_paint;
						break;
					default:
						corporation_cell_paint = _corporation_shield_cell_paint;
						break;
					}
					corporation_cell_paint.setAlpha(alpha_value);
					_corporation_cell_frame_paint.setAlpha(alpha_value + 32);
					corporation_rect.set(_field_cell_width * px, _field_cell_height * py, (px + 1) * _field_cell_width, (py + 1) * _field_cell_height);
					cv.drawRoundRect(corporation_rect,_field_cell_width / 8, _field_cell_width / 8, corporation_cell_paint);
					corporation_rect.set(_field_cell_width * px, _field_cell_height * py, (px + 1) * _field_cell_width, (py + 1) * _field_cell_height);
					cv.drawRoundRect(corporation_rect,_field_cell_width / 8, _field_cell_width / 8, _corporation_cell_frame_paint);
				}
			}

			// 連携の表示
			if(model.getFormationItem() != null) {
				// Highlights formation cells that lie on the field, are 1 in the model's flat move
				// map and are not occupied by a type 36 object.
				TacticsBossGameModel.FormationItem formation_item = model.getFormationItem();
				int[] move_map = model.getMoveMap();
				for(TacticsBossPoint2D point : formation_item.Points) {
					int px = (int)point.getX();
					int py = (int)point.getY();
					if(px >= 0 && px < field_cols && py >= 0 && py < field_rows && move_map[_field_cols * py + px] == 1 && (model.getFieldObjectByPosition(px, py) == null || model.getFieldObjectByPosition(px, py).getObjectType() != 36)) {
						cv.drawRoundRect(new RectF(_field_cell_width * px, _field_cell_height * py, (px + 1) * _field_cell_width, (py + 1) * _field_cell_height), _field_cell_width / 10, _field_cell_width / 10, _formation_cell_paint);
						cv.drawRoundRect(new RectF(_field_cell_width * px, _field_cell_height * py, (px + 1) * _field_cell_width, (py + 1) * _field_cell_height), _field_cell_width / 10, _field_cell_width / 10, _formation_cell_frame_paint);
					}
				}
			}

			// 移動エリア表示
			if(self_player != null && self_player.canAction()) {
				// Shades every cell the local player can move to, then tints each straight
				// neighbor for which TacticsBossCpuAction.checkUnitEnemy reports the boss, using
				// its top-left cell.
				int[][] move_map = createMoveMap(self_player);
				for(int my=0;my<field_rows;my++) {
					for(int mx=0;mx<field_cols;mx++) {
						if(move_map[my][mx] == 1) {
							cv.drawRect(mx * cell_width + 1, my * cell_height + 1, (mx + 1) * cell_width - 1, (my + 1) * cell_height - 1, _move_paint);
						}
					}
				}
				int ex = boss.getLeftCol();
				int ey = boss.getTopRow();
				for(int i=0; i < 4; i++) {
					int x = self_player.getLeftCol();
					int y = self_player.getTopRow();
					
					switch (i) {
						case 0:
							// 上
							y--;
							break;
						case 1:
							// 右
							x++;
							break;
						case 2:
							// 下
							y++;
							break;
						case 3:
							// 左
							x--;
							break;
					}
					if(TacticsBossCpuAction.checkUnitEnemy(ey,ex,y,x)) {
						cv.drawRect(x * cell_width, y * cell_height, (x + 1) * cell_width, (y + 1) * cell_height, _attack_paint);		
					}
				}				
			}
			
			// アイテム使用エフェクト
			List<TacticsBossPlayer> player_list = model.getPlayerList();
			// Scans every player's statuses for an item-use animation younger than 1400 ms; when
			// several match, the last one found decides the frame and the zoom.
			Bitmap item_use_img = null;
			int use_ms = 0;
			if(player_list != null) {
				for(TacticsBossPlayer player : player_list) {
					for(TacticsBossPlayerStatus status : player.getPlayerStatusList()) {
						switch(status.Status) {
						case 67:
						case 69:
						case 75:
						case 77:
						case 78:
							if(status.ProcessMS < 1400) {
								use_ms = status.ProcessMS;
								item_use_img = _item_use_image_array[0][(status.ProcessMS / 180) % 6];
							}
							break;
						case 71:
						case 73:
						case 80:
							if(status.ProcessMS < 1400) {
								use_ms = status.ProcessMS;
								item_use_img = _item_use_image_array[0][(status.ProcessMS / 180) % 6];
							}
							break;
						}
					}
				}
			}
			// For the first 400 ms the overlay grows from a centered quarter-size rectangle by
			// use_ms/600; at 300 ms it covers 0.75 of each dimension, afterwards the full view.
			if(item_use_img != null) {
				Rect view_rect = new Rect(_view_rect);
				if(use_ms < 400) {
					int view_width = (int)(view_rect.width() * (0.25 + (use_ms / 600.0)));
					int view_height = (int)(view_rect.height() * (0.25 + (use_ms / 600.0)));
					view_rect.set((view_rect.width() - view_width) / 2,
							(view_rect.height() - view_height) / 2,
							(view_rect.width() - view_width) / 2 + view_width,
							(view_rect.height() - view_height) / 2 + view_height);
				}
				cv.drawBitmap(item_use_img, new Rect(0, 0, item_use_img.getWidth(), item_use_img.getHeight()), view_rect, null);
			}

			// Starts the formation banner when the formation value differs from the last frame and
			// more than one member joined; a banner already running is not restarted.
			int formation = model.getFormation();
			int formation_member_num = model.getFormationMemberNum();
			if(_formation_anime_start_ms == 0 && _prev_formation != formation && formation_member_num > 1){
				_formation_anime_start_ms = game_ms;
			}
			if(_formation_anime_start_ms > 0 ) {
				int formation_anime_ms = game_ms - _formation_anime_start_ms;
				if(formation_anime_ms > 1200) {
					_formation_anime_start_ms = 0;
				}
				else {
					cv.drawBitmap(_renkei_effect_bg[(formation_anime_ms / 300) % 5], null, _view_rect, null);
					String formation_message = null;
					if(formation == 1) {
						formation_message = "攻撃陣形!";
					}
					if(formation == 2) {
						formation_message = "防御陣形!";
					}
					if(formation_message != null) {
						String formation_member_message = formation_member_num + "人参加";
						_formation_message1_paint.setARGB(255, 80, 112, 64);
						cv.drawText(formation_member_message, _width / 2 + 2, cell_height * 3 + 2, _formation_message1_paint);
						_formation_message1_paint.setARGB(255, 160, 224, 128);
						cv.drawText(formation_member_message, _width / 2, cell_height * 3, _formation_message1_paint);
						_formation_message2_paint.setARGB(255, 80, 112, 64);
						cv.drawText(formation_message, _width / 2 + 2, cell_height * 8 + 2, _formation_message2_paint);
						_formation_message2_paint.setARGB(255, 160, 224, 128);
						cv.drawText(formation_message, _width / 2, cell_height * 8, _formation_message2_paint);
					}
				}
			}
			// Remembered after drawing so the next frame compares against this frame's formation.
			_prev_formation = formation;

			// Shows the cooperation banner for 1300 ms after the model's cooperation time, cycling
			// the background every 300 ms and drawing the count (1-4) and type (0-2) texts.
			if(model.getOnCorporationType() >= 0 && model.getOnCorporationMS() > game_ms - 1300) {
				// Every shadowed text in this view is drawn once offset down-right by this amount
				// in a dark shade, then in the bright shade at the true position.
				int char_d = cell_width / 20;
				cv.drawBitmap(_renkei_effect_bg[(game_ms / 300) % 5], null, _view_rect, null);
				
				switch(model.getOnCorporationNum()) {
					case 1:
						_corporation_text_paint.setARGB(255, 64, 120, 128);
						cv.drawText(_activity.getString(R.string.corporation_1), _corporation_num_x + char_d, _corporation_num_y + char_d, _corporation_text_paint);
						_corporation_text_paint.setARGB(255, 128, 240, 255);
						cv.drawText(_activity.getString(R.string.corporation_1), _corporation_num_x, _corporation_num_y, _corporation_text_paint);
						break;
					case 2:
						_corporation_text_paint.setARGB(255, 64, 120, 128);
						cv.drawText(_activity.getString(R.string.corporation_2), _corporation_num_x + char_d, _corporation_num_y + char_d, _corporation_text_paint);
						_corporation_text_paint.setARGB(255, 128, 240, 255);
						cv.drawText(_activity.getString(R.string.corporation_2), _corporation_num_x, _corporation_num_y, _corporation_text_paint);
						break;
					case 3:
						_corporation_text_paint.setARGB(255, 64, 120, 128);
						cv.drawText(_activity.getString(R.string.corporation_3), _corporation_num_x + char_d, _corporation_num_y + char_d, _corporation_text_paint);
						_corporation_text_paint.setARGB(255, 128, 240, 255);
						cv.drawText(_activity.getString(R.string.corporation_3), _corporation_num_x, _corporation_num_y, _corporation_text_paint);
						break;
					case 4:
						_corporation_text_paint.setARGB(255, 64, 120, 128);
						cv.drawText(_activity.getString(R.string.corporation_4), _corporation_num_x + char_d, _corporation_num_y + char_d, _corporation_text_paint);
						_corporation_text_paint.setARGB(255, 128, 240, 255);
						cv.drawText(_activity.getString(R.string.corporation_4), _corporation_num_x, _corporation_num_y, _corporation_text_paint);
						break;
				}
				switch(model.getOnCorporationType()) {
					case 0:
						_corporation_text_paint.setARGB(255, 64, 120, 128);
						cv.drawText(_activity.getString(R.string.corporation_name_freez), _corporation_name_x + char_d, _corporation_name_y + char_d, _corporation_text_paint);
						_corporation_text_paint.setARGB(255, 128, 240, 255);
						cv.drawText(_activity.getString(R.string.corporation_name_freez), _corporation_name_x, _corporation_name_y, _corporation_text_paint);
						break;
					case 1:
						_corporation_text_paint.setARGB(255, 64, 120, 128);
						cv.drawText(_activity.getString(R.string.corporation_name_attack), _corporation_name_x + char_d, _corporation_name_y + char_d, _corporation_text_paint);
						_corporation_text_paint.setARGB(255, 128, 240, 255);
						cv.drawText(_activity.getString(R.string.corporation_name_attack), _corporation_name_x, _corporation_name_y, _corporation_text_paint);
						break;
					case 2:
						_corporation_text_paint.setARGB(255, 64, 120, 128);
						cv.drawText(_activity.getString(R.string.corporation_name_shield), _corporation_name_x + char_d, _corporation_name_y + char_d, _corporation_text_paint);
						_corporation_text_paint.setARGB(255, 128, 240, 255);
						cv.drawText(_activity.getString(R.string.corporation_name_shield), _corporation_name_x, _corporation_name_y, _corporation_text_paint);
						break;
				}
			}
			
			// Used to place the shield icon just below the AP bar.
			int bar_height = cell_height / 5;
			int boss_left = -1, boss_right = -1, boss_bottom = -1;
			if(player_list != null) {
				for(TacticsBossPlayer player : player_list) {
					int draw_dx = 0;
					int draw_dy = 0;
					Paint draw_paint = null;
					// Slides a moved player from its previous cell over 66 ms per cell of
					// distance. For a 2 cell move (132 ms), at 66 ms the rate is 0.51 and the
					// image sits 0.98 cells back toward the old cell; once the rate reaches 1 the
					// previous position is cleared.
					if(player.getPrevPosition() != null) {
						int moving_ms = game_ms - player.getPrevPositionMS();
						double move_ms = player.getPosition().getDistance(player.getPrevPosition()) * 66;
						double move_rate = 0.01 + (moving_ms / move_ms);
						if(move_rate < 1.0) {
							double move_dx = player.getPrevPosition().getX() - player.getPosition().getX();
							double move_dy = player.getPrevPosition().getY() - player.getPosition().getY();
							draw_dx = (int)(cell_width * move_dx * (1.0 - move_rate));
							draw_dy = (int)(cell_height * move_dy * (1.0 - move_rate));
							draw_paint = _player_moving_paint;
						}
						else {
							player.setPrevPosition(null);
						}
					}
					int player_left_col = player.getLeftCol();
					int player_top_row = player.getTopRow();
					int player_left_x = player.getLeftCol() * cell_width;
					int player_top_y = player.getTopRow() * cell_height;
					int player_right_x = (int)(player_left_x + cell_width * player.getWidth());
					int player_bottom_y = (int)(player_top_y + cell_height * player.getHeight());
					int player_width = player_right_x - player_left_x;
					int player_height = player_bottom_y - player_top_y;
					
					int img_index = 0;
					boolean freezed = false;
					boolean shielded = false;
					// Only the boss shows the freeze tint and only party 1 players show the shield
					// icon.
					if(player == boss && player.isFreezed()) {
						freezed = true;
					}
					if(player.getParty() == 1 && player.isShielded()) {
						shielded = true;
					}
					// Living, connected, unfrozen players animate from the world clock; others
					// pass 0 so their image stays on one frame.
					if(!player.isDead() && !player.isLost() && !freezed) {
						img_index = model.getWorldProcessMS();
					}
					Bitmap img = player.getImage(player.getDirection(), img_index);
					
					if(player == boss) {
						boss_left = player_left_x;
						boss_right = player_right_x;
						boss_bottom = player_bottom_y;
						int sec = model.getWorldProcessMS() / 1000;
						Paint paint;
						// From 120 seconds of world time the boss is drawn with the red burst
						// filter.
						if(sec >= 120) {
							paint = _boss_burst_paint;
						}
						else {
							paint = null;
						}
						// Draws the boss into a layer and paints a light blue rectangle with
						// SRC_ATOP so only its opaque pixels are tinted; the paint's alpha of 168
						// is applied when restoreToCount composites the layer.
						if(freezed) {
							if(player.Paint == null) {
								player.Paint = new Paint();
							}
							player.Paint.setARGB(168, 144, 212, 255);
							int sc = cv.saveLayer(player_left_x, player_top_y, player_right_x, player_bottom_y, player.Paint, 21);
							cv.drawBitmap(img, null, new Rect(player_left_x, player_top_y, player_right_x, player_bottom_y), paint);
							player.Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
							cv.drawRect(player_left_x, player_top_y, player_right_x, player_bottom_y, player.Paint);
							player.Paint.setXfermode(null);
							cv.restoreToCount(sc);
						}
						else {
							cv.drawBitmap(img, null, new Rect(player_left_x, player_top_y, player_right_x, player_bottom_y), paint);
						}
						
						if(player.getName() != null){
							cv.drawText(player.getName(), player_left_x + cell_width, (int)(player_top_y + cell_height * 1.6), _hp_bar_name_in_paint);
							cv.drawText(player.getName(), player_left_x + cell_width, (int)(player_top_y + cell_height * 1.6), _hp_bar_name_out_paint);
						}
						
						// Icons stack down the right edge starting half an icon below the top;
						// with 80 pixel cells the icons are 20 pixels and the first two span
						// y+10..30 and y+30..50.
						int status_pos = 0;
						int icon_size = cell_width / 4;
						for(TacticsBossPlayerStatus status : player.getPlayerStatusList()) {
							if(status.Valid) {
								switch(status.Status) {
									case 207:
									case 208:
										cv.drawBitmap(_status_icon_array[2], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
										status_pos++;
										break;
									case 209:
									case 210:
										cv.drawBitmap(_status_icon_array[3], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
										status_pos++;
										break;
									case 211:
									case 212:
										cv.drawBitmap(_status_icon_array[4], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
										status_pos++;
										break;
									case 198:
									case 199:
										cv.drawBitmap(_status_icon_array[5], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
										status_pos++;
										break;

								}
							}
						}
						// Effect animations on the boss run at 200 ms per frame, so 1600 ms covers
						// the eight frames. When the time runs out the draw code itself sets the
						// status invalid, which also removes it from every later check.
						for(TacticsBossPlayerStatus status : player.getPlayerStatusList()) {
							if(status.Valid) {
								switch(status.Status) {
								case 135:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[7][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								case 136:
									if(status.ProcessMS < 2000) {
										// This effect waits 400 ms before starting, then plays
										// eight frames through 1999 ms.
										if(status.ProcessMS >= 400) {
											cv.drawBitmap(_item_effect_image_array[8][(status.ProcessMS - 400) / 200], null, new Rect(player_left_x + cell_width / 2 + draw_dx, player_top_y + draw_dy, player_left_x + cell_width + cell_width / 2 + draw_dx, player_bottom_y + draw_dy), null);
										}
									}
									else {
										status.Valid = false;
									}
									break;
								case 137:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[9][status.ProcessMS / 200], null, new Rect(player_left_x + cell_width / 2 + draw_dx, player_top_y + draw_dy, player_left_x + cell_width + cell_width / 2 + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								case 143:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[15][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								case 144:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[16][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								case 145:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[17][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								case 146:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[18][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								case 147:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[19][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								case 148:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[20][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), null);
									}
									else {
										status.Valid = false;
									}
									break;
								}
							}
						}
						// 連携攻撃可能の表示
						if(model.getFormation() > 0 && model.getFormationAttack() > 0 && self_player.canAction() && model.getPlayerByNextBoss() != null && model.isInFormationMember(self_player)) {
							// The formation attack badge sits on the boss's lower-left cell and
							// shows only while the local player could send a formation attack.
							cv.drawBitmap(_formation_attack_image, player_left_x, player_bottom_y - _field_cell_height, null);
						}
					}
					else {
						// Non-boss players draw at the sliding offset with the semi-transparent
						// moving paint; bars, icons, marks and labels use the settled cell.
						cv.drawBitmap(img, null, new Rect(player_left_x + draw_dx, player_top_y + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
						
						// AP at the top and HP at the bottom, each clipped like the boss bar: AP
						// 30 of 60 on an 80 pixel cell shows 40 pixels.
						cv.drawBitmap(_ap_bar_bg_bmp, player_left_x, player_top_y, null);
						cv.save();
						cv.clipRect(
								player_left_x,
								player_top_y,
								(int)(_ap_bar_rect.width() * (player.getAP() / player.getAPMax())) + player_left_x, 
								player_top_y + _ap_bar_rect.height());
						cv.drawBitmap(_ap_bar_value_bmp, player_left_x, player_top_y, null);
						cv.restore();
						cv.drawBitmap(_hp_bar_bg_bmp, player_left_x, player_bottom_y - _hp_bar_rect.height(), null);
						cv.save();
						cv.clipRect(
								player_left_x,
								player_bottom_y - _hp_bar_rect.height(),
								(int)(_hp_bar_rect.width() * (player.getHP() / player.getHPMax())) + player_left_x, 
								player_bottom_y);
						cv.drawBitmap(_hp_bar_value_bmp, player_left_x, player_bottom_y - _hp_bar_rect.height(), null);
						cv.restore();
						if(shielded) {
							cv.drawBitmap(_shelded_icon, player_left_x + draw_dx, player_top_y +  bar_height + draw_dy, null);
						}
						
						for(TacticsBossPlayerStatus status : player.getPlayerStatusList()) {
							if(status.Valid) {
								switch(status.Status) {
								// Revival-failure popup for 2000 ms, placed like the item and talk
								// popups.
								case 11:
									// 蘇生失敗のポップアップ
									if(status.ProcessMS < 2000) {
										// The popup normally starts one cell up and left; column 0
										// moves it right, the last column moves it left, and row 0
										// moves it below the player. A player at column 0, row 0
										// gets it at its own left edge, just under its cell.
										int tx = player_left_x - cell_width;
										int ty = player_top_y - cell_height;
										if(player.getLeftCol() == 0) {
											tx += cell_width;
										}
										if(player.getLeftCol() == field_cols - 1) {
											tx -= cell_width;
										}
										if(player.getTopRow() == 0){
											ty = player_bottom_y;
										}
										ty += (int)(cell_height  * 0.05);
										cv.drawBitmap(_item_pop_bg, tx, ty, null);
										cv.drawText(_revival_fail_message, (int)(tx + cell_width * 1.5), cell_height / 2 + ty, _revival_fail_paint);
									}
									else {
										status.Valid = false;
									}
									break;
								case 132:
									if(status.ProcessMS < 2000) {
										if(status.ProcessMS >= 400) {
											// Item effects on units are drawn one cell taller,
											// extending above the unit, and follow the sliding
											// offset and paint.
											cv.drawBitmap(_item_effect_image_array[4][(status.ProcessMS - 400) / 200], null, new Rect(player_left_x + draw_dx, player_top_y - cell_height + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
										}
									}
									else {
										status.Valid = false;
									}
									break;
								case 133:
									if(status.ProcessMS < 2000) {
										if(status.ProcessMS >= 400) {
											cv.drawBitmap(_item_effect_image_array[5][(status.ProcessMS - 400) / 200], null, new Rect(player_left_x + draw_dx, player_top_y - cell_height + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
										}
									}
									else {
										status.Valid = false;
									}
									break;
								case 138:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[10][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y - cell_height + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
									}
									else {
										status.Valid = false;
									}
									break;
								case 139:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[11][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y - cell_height + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
									}
									else {
										status.Valid = false;
									}
									break;
								case 142:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[14][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y - cell_height + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
									}
									else {
										status.Valid = false;
									}
									break;
								case 144:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[16][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y - cell_height + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
									}
									else {
										status.Valid = false;
									}
									break;
								case 146:
									if(status.ProcessMS < 1600) {
										cv.drawBitmap(_item_effect_image_array[18][status.ProcessMS / 200], null, new Rect(player_left_x + draw_dx, player_top_y - cell_height + draw_dy, player_right_x + draw_dx, player_bottom_y + draw_dy), draw_paint);
									}
									else {
										status.Valid = false;
									}
									break;
								}
							}
						}
						
						// Dead and disconnected players both get the dead mark.
						if(player.isDead() || player.isLost()) {
							cv.drawBitmap(_dead_mark, null, new Rect(player_left_x, player_top_y, player_right_x, player_bottom_y), null);
						}
						if(player.isLost()) {
							// The disconnect label's gray pulses between 64 and 192 with the sine
							// of game time.
							int g = (int)(128 + 64 * Math.sin(game_ms / 500.0));
							_disconnect_paint.setARGB(255, g, g, g);
							cv.drawText(_disconnect_label, (player_left_x + player_right_x) / 2, player_bottom_y, _disconnect_paint);
						}

						// Status icons restart from the top for each player; status 5 doesn't draw
						// an icon but sets the dodge text drawn later.
						int status_pos = 0;
						int icon_size = cell_width / 4;
						String dodge_text = null;
						for(TacticsBossPlayerStatus status : player.getPlayerStatusList()) {
							if(status.Valid) {
								switch(status.Status) {
								case 5: // 回避
									if(_activity.getLang() == 0) {
										dodge_text = "かわした!";
									}
									else {
										dodge_text = "Miss!";
									}
									break;
								case 196:
									cv.drawBitmap(_status_icon_array[0], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
									status_pos++;
									break;
								case 197:
									cv.drawBitmap(_status_icon_array[1], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
									status_pos++;
									break;
								case 207:
								case 208:
									cv.drawBitmap(_status_icon_array[2], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
									status_pos++;
									break;
								case 209:
								case 210:
									cv.drawBitmap(_status_icon_array[3], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
									status_pos++;
									break;
								case 211:
								case 212:
									cv.drawBitmap(_status_icon_array[4], null, new Rect(player_right_x - icon_size, (int)(player_top_y + icon_size * (status_pos + 0.5)), player_right_x, (int)(player_top_y + icon_size * (status_pos + 1.5))), null);
									status_pos++;
									break;
								}
							}
						}
						// The selection frame is matched by object identity against the last
						// tapped player.
						if(player == _selected_player) {
							if(player == self_player) {
								cv.drawBitmap(_player_selected_frame_array[1], null, new Rect(player_left_x, player_top_y, player_right_x, player_bottom_y), null);
							}
							else {
								cv.drawBitmap(_player_selected_frame_array[0], null, new Rect(player_left_x, player_top_y, player_right_x, player_bottom_y), null);
							}
						}
						
						// The label is drawn only when a name is set, though getLabel supplies the
						// text, centered in the first cell near its bottom.
						if(player.getName() != null){
							cv.drawText(player.getLabel(), cell_width / 2 + player_left_x, (int)(player_top_y + cell_height * 0.98), _hp_bar_name_in_paint);
							cv.drawText(player.getLabel(), cell_width / 2 + player_left_x, (int)(player_top_y + cell_height * 0.98), _hp_bar_name_out_paint);
						}

						// The shadow is drawn 2 pixels down-right first, then the bright text.
						if(dodge_text != null) {
							cv.drawText(dodge_text, (player_left_x + player_right_x) / 2 + 2, (int)(player_bottom_y - cell_height * 0.35) + 2, _player_dodgeb_paint);
							cv.drawText(dodge_text, (player_left_x + player_right_x) / 2 , (int)(player_bottom_y - cell_height * 0.35), _player_dodge_paint);
						}
					}
					// These overlays run for every player, the boss included, and read statuses
					// after the branches above may have invalidated some.
					for(TacticsBossPlayerStatus ps : player.getPlayerStatusList()) {
						if(ps != null && ps.Valid && ps.Status == 8) {
							if(player.Paint == null) {
								player.Paint = new Paint();
							}
							player.Paint.setARGB(160, 160, 224, 255);
							int sc = cv.saveLayer(player_left_x, player_top_y, player_right_x, player_bottom_y, player.Paint, 21);
							player.Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
							cv.drawRect(player_left_x, player_top_y, player_right_x, player_bottom_y, player.Paint);
							player.Paint.setXfermode(null);
							cv.restoreToCount(sc);
						}
						if(ps != null && ps.Valid && (ps.Status == 3 || ps.Status == 10)) {
							// Damage flash over the first 160 ms in 40 ms steps at alphas 80, 192,
							// 144 and 64; after that only the number remains while the status is
							// valid.
							switch(ps.ProcessMS/40) {
							case 0:
								_damaged_paint.setAlpha(80);
								cv.drawRect(player_left_x, player_top_y, player_right_x, player_bottom_y, _damaged_paint);
								break;
							case 1:
								_damaged_paint.setAlpha(192);
								cv.drawRect(player_left_x, player_top_y, player_right_x, player_bottom_y, _damaged_paint);
								break;
							case 2:
								_damaged_paint.setAlpha(144);
								cv.drawRect(player_left_x, player_top_y, player_right_x, player_bottom_y, _damaged_paint);
								break;
							case 3:
								_damaged_paint.setAlpha(64);
								cv.drawRect(player_left_x, player_top_y, player_right_x, player_bottom_y, _damaged_paint);
								break;
							}
							cv.drawText("" + ps.Value, player_left_x, (int)(player_top_y + cell_height * 0.5), _damage_text_in_paint);
							cv.drawText("" + ps.Value, player_left_x, (int)(player_top_y + cell_height * 0.5), _damage_text_out_paint);
						}
						// Heal numbers show for 1200 ms after the status started and don't depend
						// on the Valid flag.
						if(ps != null && ps.Status == 4 && ps.StartMS > game_ms - 1200) {
							cv.drawText("" + ps.Value, player_left_x, (int)(player_top_y + cell_height * 0.5), _heal_text_in_paint);
							cv.drawText("" + ps.Value, player_left_x, (int)(player_top_y + cell_height * 0.5), _heal_text_out_paint);
						}
					}
					
				}
			}
			
			// ボス側のチェインアタック表示
			TacticsBossGameModel.ChainAttackItem ai = model.getChainAttackItem();
			// The chain-attack text is centered over the boss using bounds captured while drawing
			// it; the scale is 0.1 plus elapsed ms over 300, capped at 1.15, so after 150 ms it is
			// 0.6.
			if(ai != null) {
				double ai_size = 0.1 + (int)(game_ms - ai.StartMS) / 300.0;
				if(ai_size > 1.15) {
					ai_size = 1.15;
				}
				int ai_font_size = (int)((_width / 20.0) * ai_size);
				_chain_attack_num_in_paint.setTextSize(ai_font_size);
				_chain_attack_num_out_paint.setTextSize(ai_font_size);
				_chain_attack_damage_in_paint.setTextSize(ai_font_size * 1.25f);
				_chain_attack_damage_out_paint.setTextSize(ai_font_size * 1.25f);
				if(_activity.getLang() == 0) {
					cv.drawText(String.valueOf(ai.Num) + "チェイン!", (boss_left + boss_right) / 2 + 2, (int)(boss_bottom - _field_cell_height * 1.2) + 2, _chain_attack_num_in_paint);
					cv.drawText(String.valueOf(ai.Num) + "チェイン!", (boss_left + boss_right) / 2 + 2, (int)(boss_bottom - _field_cell_height * 1.2) + 2, _chain_attack_num_out_paint);
				}
				else {
					cv.drawText(String.valueOf(ai.Num) + "chain!", (boss_left + boss_right) / 2 + 2, (int)(boss_bottom - _field_cell_height * 1.2) + 2, _chain_attack_num_in_paint);
					cv.drawText(String.valueOf(ai.Num) + "chain!", (boss_left + boss_right) / 2 + 2, (int)(boss_bottom - _field_cell_height * 1.2) + 2, _chain_attack_num_out_paint);
				}
				cv.drawText(String.valueOf(ai.Damage), (boss_left + boss_right) / 2, (int)(boss_bottom - _field_cell_height * 0.36), _chain_attack_damage_in_paint);
				cv.drawText(String.valueOf(ai.Damage), (boss_left + boss_right) / 2, (int)(boss_bottom - _field_cell_height * 0.36), _chain_attack_damage_out_paint);
			}
			
			// アイテム発動時のポップアップ表示
			if(player_list != null) {
				// For statuses in the listed range that are valid and younger than 1200 ms, the
				// label is ITEM_LABEL_DICIONARY[status - 64], so 67 shows entry 3; the last match
				// wins.
				for(TacticsBossPlayer player : player_list) {
					String use_item = null;
					for(TacticsBossPlayerStatus status : player.getPlayerStatusList()) {
						if(status.Valid && status.ProcessMS < 1200) {
							switch(status.Status) {
							case 65:
							case 66:
							case 67:
							case 68:
							case 69:
							case 72:
							case 73:
							case 74:
							case 75:
							case 76:
							case 77:
							case 78:
							case 79:
							case 80:
							case 83:
							case 84:
								int item = status.Status - 64;
								use_item= TacticsBossGameModel.ITEM_LABEL_DICIONARY[item];
								break;
							}
						}
					}
					// Placement follows the same edge rules as the revival-failure popup.
					if(use_item != null) {
						int player_left_x = player.getLeftCol() * cell_width;
						int player_top_y = player.getTopRow() * cell_height;
						int player_bottom_y = (int)(player_top_y + cell_height * player.getHeight());
						int tx, ty;
						tx = player_left_x - cell_width;
						ty = player_top_y - cell_height;
						if(player.getLeftCol() == 0) {
							tx += cell_width;
						}
						if(player.getLeftCol() == field_cols - 1) {
							tx -= cell_width;
						}
						if(player.getTopRow() == 0){
							ty = player_bottom_y;
						}
						ty += (int)(cell_height  * 0.05);
						cv.drawBitmap(_item_pop_bg, tx, ty, null);
						cv.drawText(use_item, (int)(tx + cell_width * 1.5), cell_height / 2 + ty, _talk_text_paint);
					}
				}
			} 

			// トークの表示
			if(player_list != null) {
				// Shows the player's last talk phrase for 2000 ms of game time, when TalkMap has
				// text for that number.
				for(TacticsBossPlayer player : player_list) {
					if(player.getLastTalkMS() > game_ms - 2000) {
						int talk_no = player.getLastTalkNo();
						String talk_item = TacticsBossTalkPanel.TalkMap.get(talk_no);
						if(talk_item != null) {
							int player_left_x = player.getLeftCol() * cell_width;
							int player_top_y = player.getTopRow() * cell_height;
							int player_bottom_y = (int)(player_top_y + cell_height * player.getHeight());
							int tx, ty;
							tx = player_left_x - cell_width;
							ty = player_top_y - cell_height;
							if(player.getLeftCol() == 0) {
								tx += cell_width;
							}
							if(player.getLeftCol() == field_cols - 1) {
								tx -= cell_width;
							}
							if(player.getTopRow() == 0){
								ty = player_bottom_y;
							}
							ty += (int)(cell_height  * 0.05);
							cv.drawBitmap(_talk_bg, tx, ty, null);
							cv.drawText(talk_item, (int)(tx + cell_width * 1.5), cell_height / 2 + ty, _talk_text_paint);
						}
					}
				}
			} 
			// Timeline from onGameStart: nothing for 1.6 s, then "Ready" for 1.8 s and "GO!" for
			// 1.4 s; after 4.8 s the timer resets and onGamePlayStart is called once.
			if(_ready_go_ms > 0){
				long ms = _activity.getAppMS() - _ready_go_ms;
				if(ms > 4800) {
					_ready_go_ms = -1;
					_activity.onGamePlayStart();
				}
				else {
					// The win-point notice starts 100 ms after the Ready text and stays until the
					// sequence ends.
					long go_anime_ms = ms - 1600;
					long win_point_anime_ms = ms - 1700;
					if(go_anime_ms >= 0) {
						if(_activity.getWinPointEnabled() == 1) {
							if(win_point_anime_ms >= 0) {
								// 勝利の報酬
								int win_point = _activity.getWinPoint();
								// Nothing is shown for 0 or less; 160 and up, 80 and down and the
								// range between get different colors.
								if(win_point > 0) {
									if(_activity.getLang() == 0) {
										_win_point1_paint.setARGB(224, 128, 128, 112);
										cv.drawText("この相手に勝利したら", _width / 2 + 2 , cell_height * 2 + 2, _win_point1_paint);
										_win_point1_paint.setARGB(224, 255, 255, 224);
										cv.drawText("この相手に勝利したら", _width / 2, cell_height * 2, _win_point1_paint);
										if(win_point >= 160) {
											_win_point2_paint.setARGB(224, 192, 255, 255);
											cv.drawText(win_point+"点!", _width / 2 + 2, cell_height * 3 + 2, _win_point2_paint);
											_win_point2_paint.setARGB(224, 96, 128, 128);
											cv.drawText(win_point+"点!", _width / 2, cell_height * 3, _win_point2_paint);
										}
										else if(win_point <= 80) {
											_win_point2_paint.setARGB(224, 255, 128, 128);
											cv.drawText(win_point+"点!", _width / 2 + 2, cell_height * 3 + 2, _win_point2_paint);
											_win_point2_paint.setARGB(224, 128, 64, 64);
											cv.drawText(win_point+"点!", _width / 2, cell_height * 3, _win_point2_paint);
										}
										else {
											_win_point2_paint.setARGB(224, 255, 255, 192);
											cv.drawText(win_point+"点!", _width / 2 + 2, cell_height * 3 + 2, _win_point2_paint);
											_win_point2_paint.setARGB(224, 128, 128, 96);
											cv.drawText(win_point+"点!", _width / 2, cell_height * 3, _win_point2_paint);
										}
									}
									else {
										_win_point1_paint.setARGB(224, 128, 128, 112);
										cv.drawText("If you win, you'll get", _width / 2 + 2 , cell_height * 2 + 2, _win_point1_paint);
										_win_point1_paint.setARGB(224, 255, 255, 224);
										cv.drawText("If you win, you'll get", _width / 2, cell_height * 2, _win_point1_paint);
										if(win_point >= 160) {
											_win_point2_paint.setARGB(224, 192, 255, 255);
											cv.drawText(win_point+"Points!", _width / 2 + 2, cell_height * 3 + 2, _win_point2_paint);
											_win_point2_paint.setARGB(224, 96, 128, 128);
											cv.drawText(win_point+"Points!", _width / 2, cell_height * 3, _win_point2_paint);
										}
										else if(win_point <= 80) {
											_win_point2_paint.setARGB(224, 255, 128, 128);
											cv.drawText(win_point+"Points!", _width / 2 + 2, cell_height * 3 + 2, _win_point2_paint);
											_win_point2_paint.setARGB(224, 128, 64, 64);
											cv.drawText(win_point+"Points!", _width / 2, cell_height * 3, _win_point2_paint);
										}
										else {
											_win_point2_paint.setARGB(224, 255, 255, 192);
											cv.drawText(win_point+"Points!", _width / 2 + 2, cell_height * 3 + 2, _win_point2_paint);
											_win_point2_paint.setARGB(224, 128, 128, 96);
											cv.drawText(win_point+"Points!", _width / 2, cell_height * 3, _win_point2_paint);
										}
									}
								}
							}
						}
						// Full text size is width/7+1; during the first 400 ms of Ready it scales
						// linearly, so at 200 ms it is half.
						int ready_go_size = _width/7+1;
						_ready_go_in_paint.setAlpha(240);
						_ready_go_out_paint.setAlpha(224);
						// Ready fades out between 1600 and 1800 ms of its own time.
						if(go_anime_ms < 1800) {
							if(go_anime_ms < 400) {
								ready_go_size = (int)(ready_go_size * (go_anime_ms / 400.0));
							}
							_ready_go_in_paint.setTextSize(ready_go_size);
							_ready_go_out_paint.setTextSize(ready_go_size);
							if(go_anime_ms > 1600) {
								_ready_go_in_paint.setAlpha((int)(240.0 * (1.0 - ((go_anime_ms - 1600) / 200.0))));
								_ready_go_out_paint.setAlpha((int)(224.0 * (1.0 - ((go_anime_ms - 1600) / 200.0))));
							}
							cv.drawText("Ready", _width / 2, _height / 2 - ready_go_size / 2, _ready_go_in_paint);
							cv.drawText("Ready", _width / 2, _height / 2 - ready_go_size / 2, _ready_go_out_paint);
						}
						else {
							// GO fades in over 200 ms, holds, and fades from 2900 to 3200 ms,
							// which is exactly where the 4.8 s cutoff ends it.
							_ready_go_in_paint.setTextSize(ready_go_size);
							_ready_go_out_paint.setTextSize(ready_go_size);
							if(go_anime_ms < 2000) {
								_ready_go_in_paint.setAlpha((int)(255.0 * ((go_anime_ms - 1800) / 200.0)));
								_ready_go_out_paint.setAlpha((int)(255.0 * ((go_anime_ms - 1800) / 200.0)));
							}
							if(go_anime_ms > 2900) {
								_ready_go_in_paint.setAlpha((int)(255.0 * (1.0 - ((go_anime_ms - 2900) / 300.0))));
								_ready_go_out_paint.setAlpha((int)(255.0 * (1.0 - ((go_anime_ms - 2900) / 300.0))));
							}
							cv.drawText("GO!", _width / 2, _height / 2 - ready_go_size / 2, _ready_go_in_paint);
							cv.drawText("GO!", _width / 2, _height / 2 - ready_go_size / 2, _ready_go_out_paint);
						}
					}
				}
			}

			// エクストラアイテム表示
			List<TacticsBossExtraObject> extra_obj_list = model.getExtraObjectList();
			// Draws each extra object by type: 49 shots, 50 bullets and their explosions, and
			// 51-56 area attacks that blink the warning image while status is 0.
			if(extra_obj_list != null) {
				for(int i=0;i<extra_obj_list.size();i++) {
					TacticsBossExtraObject obj = extra_obj_list.get(i);
					int obj_ms = model.getWorldProcessMS() - obj.getCreatedMS();
					switch(obj.getObjectType()) {
					// Shots fade in while status is 0: alpha is 255*(250+1.2*ms)/1000, so 63 at
					// creation and 216 at 500 ms; status 1 uses 192.
					case 49:
						Paint skill_paint = null;
						switch(obj.getStatus()) {
							case 0:
								skill_paint = new Paint();
								skill_paint.setAlpha((int)(255.0 * ((250.0 + obj_ms * 1.2)/1000.0)));
								break;
							case 1:
								skill_paint = new Paint();
								skill_paint.setAlpha(192);
								break;
						}
						if(skill_paint != null) {
							// direction/90 + 1 picks a rotated shot slot; direction 90 gives slot
							// 2, the unrotated image, and values past slot 4 wrap to 1.
							int index = obj.getDirection() / 90 + 1;
							if(index > 4) {
								index = 1;
							}
							Bitmap img = _extra_object_image_array[index];
							cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), skill_paint);
						}
						break;
					case 50:
						if(obj.isValid()) {
							switch(obj.getStatus()) {
							case 0:
								// The bullet appears only after flying half a cell. Its half-size
								// is 0.5 cells, shrinking toward 0.35 within 1.3 cells of launch
								// or 0.8 of landing; at 0.9 cells flown it is (0.7+0.15)*0.5 =
								// 0.425.
								double fly = obj.getCreatedPosition().getDistance(obj.getPosition());
								if(fly > 0.5) {
									double ex_size = 0.5;
									double length = obj.getDestination().getDistance(obj.getCreatedPosition());
									if(fly <1.3)
										ex_size = (0.7 + (fly - 0.5) / 0.8 * 0.3) * 0.5;
									if(length - fly < 0.8)
										ex_size = (0.7 + (length - fly) / 0.8 * 0.3) * 0.5;
									cv.drawBitmap(_extra_object_image_array[0], null, new Rect((int)((obj.getX() - ex_size) * cell_width), (int)((obj.getY() - ex_size) * cell_height), (int)((obj.getX() + ex_size) * cell_width), (int)((obj.getY() + ex_size) * cell_height)), null);
								}
								break;
							case 1:
								// The explosion grows quadratically over 160 ms from 0.2 to full
								// size with matching alpha, then swells to 1.15 and fades from
								// 1200 ms over 900 ms.
								int landing_ms = game_ms - obj.getStatusChangedMS();
								if(landing_ms < 160) {
									double ex_rate = 0.2 + (landing_ms / 160.0) * (landing_ms / 160.0) * 0.8; 
									_opacity_paint.setAlpha((int)(255.0 * ex_rate));
									double ex_size = ex_rate * 0.5;
									cv.drawBitmap(_extra_object_image_array[9], null, new Rect((int)((obj.getX() - ex_size) * cell_width), (int)((obj.getY() - ex_size) * cell_height), (int)((obj.getX() + ex_size) * cell_width), (int)((obj.getY() + ex_size) * cell_height)), _opacity_paint);
								}
								else {
									double ex_rate = 1.0 + ((landing_ms - 160) / 1000.0);
									if(ex_rate > 1.15) {
										ex_rate = 1.15;
									}
									if(landing_ms < 1200) {
										_opacity_paint.setAlpha(255);
									}
									else {
										_opacity_paint.setAlpha((int)(255.0 * (1.0 - (landing_ms - 1200.0) / 900.0)));
									}
									double ex_size = ex_rate * 0.5;
									cv.drawBitmap(_extra_object_image_array[9], null, new Rect((int)((obj.getX() - ex_size) * cell_width), (int)((obj.getY() - ex_size) * cell_height), (int)((obj.getX() + ex_size) * cell_width), (int)((obj.getY() + ex_size) * cell_height)), _opacity_paint);
								}
								break;
								
							}
						}
						break;
					// Types 51, 52 and 53 differ only in their status 1 image: fire, ice and wind.
					// The warning blinks on 300 ms and off 300 ms.
					case 51:
						if(obj.isValid()) {
							Paint flame_paint = new Paint();
							Bitmap img = null;
							switch(obj.getStatus()) {
							case 0:
								if(obj.getProcessMS() / 300 % 2 == 0) {
									img = _extra_object_image_array[10];
								}
								break;
							case 1:
								img = _extra_object_image_array[11];
								break;
							}
							if(img != null) {
								cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
							}
						}
						break;
					case 52:
						if(obj.isValid()) {
							Paint flame_paint = new Paint();
							Bitmap img = null;
							switch(obj.getStatus()) {
							case 0:
								if(obj.getProcessMS() / 300 % 2 == 0) {
									img = _extra_object_image_array[10];
								}
								break;
							case 1:
								img = _extra_object_image_array[12];
								break;
							}
							if(img != null) {
								cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
							}
						}
						break;
					case 53:
						if(obj.isValid()) {
							Paint flame_paint = new Paint();
							Bitmap img = null;
							switch(obj.getStatus()) {
							case 0:
								if(obj.getProcessMS() / 300 % 2 == 0) {
									img = _extra_object_image_array[10];
								}
								break;
							case 1:
								img = _extra_object_image_array[13];
								break;
							}
							if(img != null) {
								cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
							}
						}
						break;
					case 54:
						if(obj.isValid()) {
							Paint flame_paint = new Paint();
							Bitmap img;
							switch(obj.getStatus()) {
							case 0:
								img = _extra_object_image_array[10];
								if(obj.getProcessMS() / 300 % 2 == 0) {
									cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
								}
								break;
							case 1:
								img = _extra_object_image_array[14];
								// The thunder image covers a 3 by 3 block: one column either side
								// and two rows above the object's cell.
								cv.drawBitmap(img, null, new Rect((obj.getLeftCol()-1) * cell_width, (obj.getTopRow()) * cell_height - 2*cell_height, (obj.getLeftCol()+ 2) * cell_width, (obj.getTopRow()+1) * cell_height), flame_paint);
								break;
							}
						}
						break;
					case 55:
						if(obj.isValid()) {
							Paint flame_paint = new Paint();
							Bitmap img;
							switch(obj.getStatus()) {
							case 0:
								img = _extra_object_image_array[10];
								if(obj.getProcessMS() / 300 % 2 == 0) {
									cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
								}
								break;
							case 1:
								// Poison and blind clouds play frames 0-5 from 1500 ms in 150 ms
								// steps, then alternate frames 6 and 7; at 2100 ms frame 4 shows.
								int img_no = (obj.getProcessMS() - 1500) / 150;
								if(img_no < 0) {
									img_no = 0;
								}
								if(img_no >= 6) {
									img_no = obj.getProcessMS() / 150 % 2 +6;
								}
								img = _item_effect_image_array[16][img_no];
								cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
								break;
							}
						}
						break;
						case 56:
							if(obj.isValid()) {
								Paint flame_paint = new Paint();
								Bitmap img;
								switch(obj.getStatus()) {
								case 0:
									img = _extra_object_image_array[10];
									if(obj.getProcessMS() / 300 % 2 == 0) {
										cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
									}
									break;
								case 1:
									int img_no = (obj.getProcessMS() - 1500) / 150;
									if(img_no < 0) {
										img_no = 0;
									}
									if(img_no >= 6) {
										img_no = obj.getProcessMS() / 150 % 2 +6;
									}
									img = _item_effect_image_array[18][img_no];
									cv.drawBitmap(img, null, new Rect(obj.getLeftCol() * cell_width, obj.getTopRow() * cell_height, (obj.getLeftCol() + 1) * cell_width, (obj.getTopRow() + 1) * cell_height), flame_paint);
									break;
								}
							}
							break;
					}
				}
			}
			
			// 延焼範囲を表示
			if(self_player != null && self_player.canAction() && _field_fire_map != null) {
				// The fire-target cells are shaded over everything drawn so far, inset by one
				// pixel.
				for(int my=0;my<field_rows;my++) {
					for(int mx=0;mx<field_cols;mx++) {
						if(_field_fire_map[my * field_cols + mx] == 1) {
							cv.drawRect(mx * cell_width + 1, my * cell_height + 1, (mx + 1) * cell_width - 1, (my + 1) * cell_height - 1, _fire_map_paint);
						}
					}
				}
			}
				
			// The result text fades in over 400 ms and its size overshoots: ms/600 of full until
			// 800 ms, then 1.2 easing to 1.0 by 1000 ms. At 300 ms it is half size.
			if(_result_text_ms > 0) {
				long ms = _activity.getAppMS() - _result_text_ms;
				int result_text_size = _width/6+1;
				if(ms < 400) {
					_result_text_in_paint.setAlpha((int)(240.0 * (ms / 400.0)));
					_result_text_out_paint.setAlpha((int)(224.0 * (ms / 400.0)));
				}
				else {
					_result_text_in_paint.setAlpha(240);
					_result_text_out_paint.setAlpha(224);
				}
				if(ms < 800) {
					result_text_size = (int)(result_text_size * (ms / 600.0));
				}
				if(ms > 800 && ms < 1000) {
					result_text_size = (int)(result_text_size * (1.2 - ((ms - 800) / 1000.0)));
				}
				_result_text_in_paint.setTextSize(result_text_size);
				_result_text_out_paint.setTextSize(result_text_size);
				cv.drawText(_result_text, _width / 2, _height / 2 - result_text_size / 2, _result_text_in_paint);
				cv.drawText(_result_text, _width / 2, _height / 2 - result_text_size / 2, _result_text_out_paint);
			}
			
			// 協力プレイのメッセージと残り時間表示
			if(setted_corporation != null) {
				// The cooperation message box shows for 4 s after creation, two lines centered at
				// a quarter of the box height above and below its middle.
				int corporation_ms = game_ms - setted_corporation.getCreatedMS();
				if(corporation_ms <= 4000) {
					cv.drawRoundRect(_renkei_message_rect, cell_width/8, cell_width/8,_renkei_message_bg_paint);
					cv.drawRoundRect(_renkei_message_rect, cell_width/8, cell_width/8,_renkei_message_frame_paint);
					
					String line1;
					String line2;
					switch(setted_corporation.Type) {
						case 0:
							line1 = _activity.getString(R.string.freez_corporation_message_1);
							line2 = _activity.getString(R.string.freez_corporation_message_2);
							break;
						case 1:
							line1 = _activity.getString(R.string.attack_corporation_message_1);
							line2 = _activity.getString(R.string.attack_corporation_message_2);
							break;
						default:
							line1 = _activity.getString(R.string.shield_corporation_message_1);
							line2 = _activity.getString(R.string.shield_corporation_message_2);
							break;
					}
					cv.drawText(line1, 
							_renkei_message_rect.centerX(),
							(int)(_renkei_message_rect.centerY() - _renkei_message_rect.height() * 0.25 - (_renkei_message_text_paint.ascent() + _renkei_message_text_paint.descent()) / 2.0f),
							_renkei_message_text_paint);
					cv.drawText(line2, 
							_renkei_message_rect.centerX(),
							(int)(_renkei_message_rect.centerY() + _renkei_message_rect.height() * 0.25 - (_renkei_message_text_paint.ascent() + _renkei_message_text_paint.descent()) / 2.0f),
							_renkei_message_text_paint);
				}
				// Countdown for 30 s: shown value is 31 minus the rounded-up seconds, so 31 at
				// exactly 0 ms, 30 just after, and 1 at 30000 ms.
				if(corporation_ms <= 30000) {
					int corporation_sec = (int)Math.ceil((double)corporation_ms / 1000.0);
					if(corporation_sec > 30) {
						corporation_sec = 30;
					}
					double corporation_text_pos = (corporation_ms % 1000) / 1000.0;
					// Size pulses each second between 0.624 and 1.2 cells, peaking at half past
					// each second.
					int corporation_time_size = (int)((0.52 + Math.sin(Math.PI * corporation_text_pos) * 0.48) * cell_width * 1.2);
					_corporation_time_paint.setTextSize(corporation_time_size);
					int char_d = cell_width / 20;
					// Centers the digits on the target y using the paint's ascent and descent.
					int corporation_time_y = (int)(_corporation_time_y - (_corporation_time_paint.ascent() + _corporation_time_paint.descent()) / 2.0) ;
					_corporation_time_paint.setARGB(224, 64, 112, 128);
					cv.drawText("" + (31 - corporation_sec),_corporation_time_center_x + char_d, corporation_time_y + char_d, _corporation_time_paint);
					_corporation_time_paint.setARGB(224, 128, 224, 255);
					cv.drawText("" + (31 - corporation_sec),_corporation_time_center_x, corporation_time_y, _corporation_time_paint);
				}
			}

			// 連携時間表示
			if(model.getFormationTime() >= 0) {
				// Shows whole seconds remaining of a 60 s formation; 12500 ms elapsed shows 47.
				int char_d = cell_width / 20;
				int formation_sec = (60000 - model.getFormationTime()) / 1000;
				_formation_time_paint.setARGB(224, 48, 128, 72);
				cv.drawText("" + formation_sec, _formation_time_x + char_d, _formation_time_y + char_d, _formation_time_paint);
				_formation_time_paint.setARGB(224, 96, 255, 144);
				cv.drawText("" + formation_sec, _formation_time_x, _formation_time_y, _formation_time_paint);
			}
		}

	}

	/**
	 * The button tag must hold an Integer item number. Items 2-20 pass through only while the
	 * processor's player is alive and connected.
	 */
	@Override
	public void onItemButtonClicked(TacticsBossScreenComponent btn) {
		int item_no = (Integer)(btn.getTag());
		if(!_game_processer.getPlayer().isDead() && !_game_processer.getPlayer().isLost() && item_no >= 2 && item_no < 21) {
			item(item_no);
		}
	}

	/**
	 * Only raises the exit flag; the worker thread and command and update methods check it.
	 */
	public void onDestroy() {
		_exit_switch = true;
	}
}
