/*
 * Manages the lower half of the battle screen. It hosts the game display and lays out, below it,
 * four icon buttons (potion, item, skill, talk), two status views and a formation plate, all sized
 * from the display width in setGameDisplay. Every draw recomputes the buttons' visibility and
 * enabled state from the local player and the game result, then paints the potion count and a
 * rounded SP meter. Clicks become command strings sent to the display. setGameDisplay must run
 * before drawing, clicks or onGameResult, because it creates the buttons that those paths use.
 * setGameProcesser binds the player that the draw code reads.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**********************************************************
 * TacticsBossContentsViewクラス
 **********************************************************/
public class TacticsBossContentsView extends TacticsBossScreenComponentContainer
implements TacticsBossScreenComponent.OnClickedListener{

	/**************************************************
	 * member変数
	 **************************************************/
	//ゲームのメインアクティビティ参照
	private TacticsBossMainActivity _activity;

	//ゲーム画面
	private TacticsBossDisplayView _display;

	//ステータスビュー
	private TacticsBossStatusView _self_status_view;
	
	
	//ステータスビュー
	private TacticsBossStatusView _target_status_view;
	
	//フォーメーションプレート
	private TacticsBossFormationPlate _formation_plate;

	//プレイヤー
	private TacticsBossPlayer _player;
	
	//ボタン
	private TacticsBossImageIconButton _potion_button;
	private TacticsBossImageIconButton _item_button;
	private TacticsBossImageIconButton _skill_button;
	private TacticsBossImageIconButton _talk_button;
	
	//ポーションボタンにつける情報描画用
	private Rect _potion_info_rect;
	private Paint _potion_info_paint;

	//スキルボタンにつける情報描画用
	private RectF _skill_bar_rect;
	private Paint _skill_meter_paint;
	private Paint _skill_meter_bg_paint;
	private Paint _skill_bar_frame_paint;
	
	private Path _sp_bar_path ;

	//ゲーム結果
	private int _result;

	
	/**********************************************************
	 * コンストラクタ
	 **********************************************************/
	public TacticsBossContentsView(TacticsBossMainView root, int w, int h) {
		// The view stays hidden until onGameStart. _result 0 means the game is still running, and
		// any other value freezes the action buttons.
		super(root);
		//派生元からメインアクティビティ参照を得る
		_activity = root.getMainActivity();
		setSize(w, h);		//サイズをセット
		setPosition(0, 0);	//位置を(0, 0)に揃える
		_result = 0;
		setVisible(false);
	}
	
	/**********************************************************
	 * ゲーム開始コールバック関数
	 **********************************************************/
	public void onGameStart() {
		setVisible(true);
	}

	/**
	 * The talk button is left active. Because _result is now non-zero, drawComponent keeps the
	 * potion, item and skill buttons disabled from here on.
	 */
	public void onGameResult(int result) {
		_potion_button.setEnabled(false);
		_item_button.setEnabled(false);
		_skill_button.setEnabled(false);
		_display.onGameResult(result);
		_result = result;
	}
	
	/**********************************************************
	 * ゲームの処理＆表示クラスの設定
	 **********************************************************/
	public void setGameDisplay(TacticsBossDisplayView game_display, int x, int y) {
		//ゲーム処理＆表示クラスの設定
		_display = game_display;
		addComponent(_display, x, y);

		//ボタンや上下バーの幅を計算
		int ICON_BUTTON_WIDTH = _display.getWidth() / 11;
		int ICON_BUTTON_HEIGHT = ICON_BUTTON_WIDTH;
		// Status sizes come from this container's width, not the display's. For example, a width
		// of 720 gives 216 by 172 (216*0.8=172.8 truncated).
		int STATUS_WIDTH = (int) (_width * 0.3);
		int STATUS_HEIGHT = (int) (STATUS_WIDTH * 0.8);
		int ICON_BUTTON_OVERWRAP_V = ICON_BUTTON_HEIGHT / 2;

		//ボタン位置
		int BUTTON_ICON_X1 = (int) (_display.getWidth() + x
				- ICON_BUTTON_WIDTH * 2.5);
		int BUTTON_ICON_X2 = (int) (_display.getWidth() + x
				- ICON_BUTTON_WIDTH * 1.25);
		int BUTTON_ICON_Y1 = _display.getHeight() + 8;
		int BUTTON_ICON_Y2 = BUTTON_ICON_Y1 + ICON_BUTTON_HEIGHT
				+ (int) (ICON_BUTTON_OVERWRAP_V * 1.15);

		//ポーションボタンにつく描画クラス
		_potion_info_paint = new Paint();
		_potion_info_paint.setARGB(255, 255, 255, 255);
		_potion_info_paint.setStyle(Paint.Style.FILL);
		_potion_info_paint.setTextSize(ICON_BUTTON_WIDTH / 4);
		_potion_info_paint.setTextAlign(Paint.Align.CENTER);
		//スキルバー描画クラス
		_skill_meter_paint = new Paint();
		_skill_meter_paint.setStyle(Paint.Style.FILL);
		_skill_meter_bg_paint = new Paint();
		_skill_meter_bg_paint.setARGB(255, 0, 0, 64);
		_skill_meter_bg_paint.setStyle(Paint.Style.FILL);
		_skill_bar_frame_paint = new Paint();
		_skill_bar_frame_paint.setARGB(224, 255, 255, 255);
		_skill_bar_frame_paint.setStyle(Paint.Style.STROKE);

		//ボタンアイコンの作成
		// アイコンボタンの作成
		Bitmap potion_button_icon = null;
		Bitmap item_button_icon = null;
		
		// getLang 0 loads the _ja images and any other value loads the _en images. The skill icon
		// has a single image.
		if(TacticsBossMainActivity.instance.getLang() == 0) { //日本語
			potion_button_icon = TacticsBossMainActivity.instance.getImage(
					"button_icon_potion_ja", "resource", 
					ICON_BUTTON_WIDTH, ICON_BUTTON_HEIGHT);
		} else {
			potion_button_icon = TacticsBossMainActivity.instance.getImage(
					"button_icon_potion_en", "resource", 
					ICON_BUTTON_WIDTH, ICON_BUTTON_HEIGHT);
		}

		// ポーションボタン
		_potion_button = new TacticsBossImageIconButton(getScreen(),
				null, potion_button_icon,
				BUTTON_ICON_X1, BUTTON_ICON_Y1);
		_potion_button.setOnClickedListener(this); // クリックされたときの受信先を指定
		// This rect covers the potion button plus half an icon below it. The potion count is drawn
		// near its bottom edge.
		_potion_info_rect = new Rect(BUTTON_ICON_X1, BUTTON_ICON_Y1,
				BUTTON_ICON_X1 + ICON_BUTTON_WIDTH,
				BUTTON_ICON_Y1 + ICON_BUTTON_HEIGHT
						+ ICON_BUTTON_OVERWRAP_V);
		addComponent(_potion_button);

		//アイテムボタン
		if(TacticsBossMainActivity.instance.getLang() == 0) { //日本語
			item_button_icon = TacticsBossMainActivity.instance.getImage(
					"button_icon_item_ja", "resource",
					ICON_BUTTON_WIDTH, ICON_BUTTON_HEIGHT);
		} else {
			item_button_icon = TacticsBossMainActivity.instance.getImage(
					"button_icon_item_en", "resource",
					ICON_BUTTON_WIDTH, ICON_BUTTON_HEIGHT);
		}
		_item_button = new TacticsBossImageIconButton(getScreen(), null, 
				item_button_icon, BUTTON_ICON_X1, BUTTON_ICON_Y2);
		_item_button.setOnClickedListener(this);		//クリックされたときの受信先を指定
		addComponent(_item_button);

		//スキルボタン
		Bitmap skill_button_icon = TacticsBossMainActivity.instance.getImage("skill", "resource", ICON_BUTTON_WIDTH, ICON_BUTTON_HEIGHT);
		_skill_button = new TacticsBossImageIconButton(getScreen(), null, 
				skill_button_icon, BUTTON_ICON_X2, BUTTON_ICON_Y1);
		_skill_button.setOnClickedListener(this);		//クリックされたときの受信先を指定
		addComponent(_skill_button);

		// SPバーの作成
		_skill_bar_rect = new RectF(
				BUTTON_ICON_X2,
				BUTTON_ICON_Y1 + ICON_BUTTON_HEIGHT
						+ ICON_BUTTON_OVERWRAP_V / 8,
				BUTTON_ICON_X2 + ICON_BUTTON_WIDTH,
				(int) (BUTTON_ICON_Y1 + ICON_BUTTON_HEIGHT
						+ ICON_BUTTON_OVERWRAP_V / 8 + ICON_BUTTON_OVERWRAP_V / 2.5));
		
		_sp_bar_path = new Path();
		_sp_bar_path.addRoundRect(_skill_bar_rect,
				ICON_BUTTON_HEIGHT / 5,
				ICON_BUTTON_HEIGHT / 5,
				Path.Direction.CCW);
		
		//トークボタン
		Bitmap talk_button_icon = null;
		if (TacticsBossMainActivity.instance.getLang() == 0) { //日本語
			talk_button_icon = TacticsBossMainActivity.instance.getImage("tcb_chat_ja",
					"resource", ICON_BUTTON_WIDTH, ICON_BUTTON_HEIGHT);
		} else {
			talk_button_icon = TacticsBossMainActivity.instance.getImage("tcb_chat_en",
					"resource", ICON_BUTTON_WIDTH, ICON_BUTTON_HEIGHT);
		}

		_talk_button = new TacticsBossImageIconButton(getScreen(), null,
				talk_button_icon, BUTTON_ICON_X2, BUTTON_ICON_Y2);
		_talk_button.setOnClickedListener(this); // クリックされたときの受信先を指定
		addComponent(_talk_button);

		//ステータスバーの作成
		_self_status_view = new TacticsBossStatusView(getScreen(), STATUS_WIDTH, STATUS_HEIGHT);
		_self_status_view.setVisible(true);
		// The target status sits at x and the own status to its right, 1 px apart. The target view
		// stays hidden until setStatusTargetPlayer.
		addComponent(_self_status_view, x + STATUS_WIDTH + 1, _display.getHeight());

		_target_status_view = new TacticsBossStatusView(getScreen(), STATUS_WIDTH, STATUS_HEIGHT);
		_target_status_view.setVisible(false);
		addComponent(_target_status_view, x, _display.getHeight());
		
		// The formation plate sits under the status views.
		_formation_plate = new TacticsBossFormationPlate(this, getScreen(), _display.getWidth(), _display.getWidth() / 8);
		_formation_plate.setPosition(x, _display.getHeight() + STATUS_HEIGHT);
		addComponent(_formation_plate);
	}

	/**********************************************************
	 * ゲームの表示クラスを取得
	 **********************************************************/
	public TacticsBossDisplayView getDisplay() {
		return _display;
	}

	/**********************************************************
	 * ステータス表示するプレイヤーのセット
	 **********************************************************/
	public void setStatusTargetPlayer(TacticsBossPlayer player) {
		_target_status_view.setPlayer(player);
		_target_status_view.setVisible(true);
	}

	/**********************************************************
	 * ゲーム処理クラスの設定
	 **********************************************************/
	public void setGameProcesser(TacticsBossGameProcesser game_processer) {
		// The local player is looked up by the processor's own ID. Call this after setGameDisplay,
		// otherwise the own status view does not exist yet and never receives the player.
		_player = game_processer.getPlayerByID(game_processer.getPlayerID());
		if (_self_status_view != null)
			_self_status_view.setPlayer(_player);
	}
	
	/**********************************************************
	 * コンポーネントのタッチされたときコールバック
	 **********************************************************/
	@Override
	protected void onComponentTouchedDown(int x, int y) {}

	/**********************************************************
	 * 描画関数
	 **********************************************************/
	@Override
	public void drawComponent(Canvas cv) {

		//ボタンの有効/無効
		if(_display != null) {

			// ポーションボタン
			if (_potion_button != null) {
				// The potion button shows only while the player is alive. It is enabled only while
				// the game runs, potions remain and canAction is true.
				if (_player != null && !_player.isDead()) {
					_potion_button.setVisible(true);
					if (_result == 0 && _player != null
							&& _player.getPotionNum() > 0
							&& _player.canAction()) {
						_potion_button.setEnabled(true);
					} else {
						_potion_button.setEnabled(false);
					}
				} else {
					_potion_button.setVisible(false);
				}
			}
			// スキルボタン
			if (_skill_button != null) {
				// The skill button follows the same visibility rule, but it is enabled by canSkill
				// alone.
				if (_player != null && !_player.isDead()) {
					_skill_button.setVisible(true);
					if (_result == 0 && _player != null
							&& _player.canSkill()) {
						_skill_button.setEnabled(true);
					} else {
						_skill_button.setEnabled(false);
					}
				} else {
					_skill_button.setVisible(false);
				}
			}
			//アイテムボタンの活性制御
			if(_player != null && (_result != 0 || !_player.isDead())){
				//ポーションの数を表示
				String potion_num = String.valueOf(_player.getPotionNum());
				cv.drawText(potion_num,
						_potion_info_rect.centerX(), _potion_info_rect.bottom
								- _potion_info_paint.getTextSize() / 2,
						_potion_info_paint);

				// SPバーの表示
				cv.save();
				// The clip confines the meter to the rounded shape, which also trims any SP above
				// 1000 that would overflow the rect. restore comes before the frame stroke so the
				// frame is drawn unclipped.
				cv.clipPath(_sp_bar_path);
				cv.drawRect(_skill_bar_rect, _skill_meter_bg_paint);

				double sp = _player.getSP();
				// 1000 SP means full. For example, sp 500 on a 60 px rect gives 30 px, with color
				// alpha 168, R 160, G 96 and B 80. At 1000 and above the color is fixed.
				int skill_bar_width = (int) (sp / 1000 * _skill_bar_rect
						.width());

				if (!_player.isDead()) {
					if (sp >= 1000) {
						_skill_meter_paint.setARGB(255, 128, 192, 255);
					} else {
						_skill_meter_paint.setARGB(
								(int) (sp / 1000 * 144) + 96, 
								192 - (int) (sp / 1000 * 64), 
								(int) (sp / 1000 * 64) + 64, 
								(int) (sp / 1000 * 160));
					}
					cv.drawRect(_skill_bar_rect.left, _skill_bar_rect.top,
							skill_bar_width + _skill_bar_rect.left,
							_skill_bar_rect.bottom, _skill_meter_paint);
				}
				cv.restore();
				cv.drawPath(_sp_bar_path, _skill_bar_frame_paint);

				// アイテムボタン
				_item_button.setEnabled(_result == 0 && !_player.isDead());
			}
		}
	}

	@Override
	protected void drawComponentOverlay(Canvas cv) {}
	
	/**********************************************************
	 * ボタンが押されたときのハンドラ
	 **********************************************************/
	@Override
	public void onClickedHandler(TacticsBossScreenComponent comp) {
		// オンゲーム時のみ受付

		if (_activity.isOnGame()) {
			// Potion, item and skill commands are accepted only while the activity reports an
			// ongoing game, and item also needs a living player. Talk goes through at any time.
			if (comp == _potion_button) {
				_display.onCommand("potion_button"); //ゲームのボタン処理を呼び出す
			}
			if (comp == _item_button) {
				if(_player != null && !_player.isDead())
					_display.onCommand("item_button"); //ゲームのボタン処理を呼び出す
			}
			if (comp == _skill_button) {
				_display.onCommand("skill_button"); //ゲームのボタン処理を呼び出す
			}
		}
		if(comp == _talk_button){
			_display.onCommand("talk_button"); //ゲームのボタン処理を呼び出す
		}
	}

	public void setFormation(int formation) {
		// Bypasses the display's own onCommand and goes to its game view. For example, 2 becomes
		// "formation:2".
		_display.getGameView().onCommand("formation:"+formation);
		
	}

	public void onFormationEnd() {
		_formation_plate.setEnabled(2);
	}

	public void onDestroy() {
		// onClickedHandler dereferences _activity, so no clicks may arrive after this.
		_activity = null;
	}
}
