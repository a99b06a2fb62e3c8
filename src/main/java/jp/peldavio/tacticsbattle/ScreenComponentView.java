/*
 * A SurfaceView that lays out and paints the battle screen: the field view, the status panel, four
 * icon buttons (item, potion, skill, talk), the skill meter, a pulsing screen message and an
 * optional frame-rate readout. Setup happens in stages: surfaceChanged records the screen size and
 * passes it to the activity, onFieldSizeSetted builds the field view and three buttons, and
 * onGameResourceReady adds the status view and the talk button. Until each stage runs, its fields
 * stay null and the per-frame paths skip them. Each update call refreshes button state from the
 * game, then locks the canvas, paints, lets the activity draw on top and posts. Touches are
 * forwarded to the field view and every button, and clicks come back through onClickedHandler.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//画面の構成コンポーネントを保持するクラス
public class ScreenComponentView extends SurfaceView implements SurfaceHolder.Callback, ScreenComponent.OnClickedListener  {

	private MainActivity _activity;
	private SurfaceHolder _holder;
	private int _width;
	private int _height;
	/**
	 * Counts painted frames only while the fps switch is on; every hundredth frame (counter % 100
	 * == 99) triggers a new fps sample.
	 */
	volatile int _painted_counter;
	private String _fps_text;
	private Paint _fps_text_paint;
	/**
	 * When true, surfaceChanged creates the fps text paint and paint draws and recomputes the fps
	 * text.
	 */
	private boolean _draw_fps_switch;
	private Bitmap _sp_bar_bg_bmp;
	private Bitmap _sp_bar_val_bmp;
	private Rect _screen_rect;
	private Rect _field_rect;
	private Rect _status_rect;
	private Rect _controls_rect;
	private int _screen_message_x;
	private int _screen_message_y;
	private String _screen_message;
	private Paint _screen_message_paint;
	/**
	 * Time of the previous fps sample; the gap to the next one spans 100 frames.
	 */
	private volatile long _prev_painted_ms;
	private FieldView _field_view;
	private StatusView _status_view;
	private ImageIconButton _item_button;
	private ImageIconButton _potion_button;
	private ImageIconButton _skill_button;
	private ImageIconButton _talk_button;
	private GameMain _game;
	private int _potion_num_x;
	private int _potion_num_y;
	Paint _potion_num_paint;
	/**
	 * Bar under the skill button: the icon's width, a quarter of its height, 2 px below it.
	 */
	Rect _skill_meter;
	Paint _skill_meter_bg_paint;
	Paint _skill_meter_val_paint;
	/**
	 * Filled width of the skill meter in pixels, recomputed in update as the meter width times the
	 * game's skill fraction.
	 */
	int _skill_meter_val;
	/**
	 * Time of the last accepted touch-up; touch-downs and touch-ups within 400 ms after it are
	 * rejected.
	 */
	private volatile long _prev_touch_up_ms;
	
	/**
	 * Width stays 0 until surfaceChanged, so paint draws nothing before the surface has a size.
	 */
	public ScreenComponentView(MainActivity context) {
		super(context);
		_activity = context;
		_width = 0;
		_height = 0;
		_painted_counter = 0;
		_draw_fps_switch = false;
		_holder = getHolder();
		_holder.addCallback(this);
	}
	
	public void setScreenMessage(String message) {
		if(message == null) {
			_screen_message = null;
		} else {
			// Stores a separate String instance; null clears the message so paint skips it.
			_screen_message = new String(message);
		}
	}
	
	public MainActivity getActivity() {
		return _activity;
	}
	
	public void setGame(GameMain game) {
		_game = game;
	}
	
	/**
	 * Needs onFieldSizeSetted to have run first, or _field_view is null and this throws
	 * NullPointerException.
	 */
	public ItemHolder getItemHolder() {
		return _field_view.getItemHolder();
	}

	/**
	 * Needs surfaceChanged (for _width) and setGame first. Every icon is a tenth of the field
	 * width and placed relative to the field's bottom right: with an 800 px field, icons are 80
	 * px, potion at right-200/bottom+20, skill at right-90/bottom+20, item below the potion at
	 * bottom+140.
	 */
	public void onFieldSizeSetted(int field_view_width, int field_view_height) {
		
		//フィールド画面
		int field_x, field_y;
		// Centres the field horizontally at the top; e.g. screen 1080 and field 800 give field_x =
		// 140.
		field_x = (_width - field_view_width) / 2;
		field_y = 0;
		_field_rect = new Rect(field_x, field_y, field_x + field_view_width, field_y + field_view_height);
		_field_view = new FieldView(this, _game, field_view_width, field_view_height, field_x, field_y);
		
		//アイテムボタン
		int item_icon_width, item_icon_height, item_x, item_y;
		item_icon_width = field_view_width / 10;
		item_icon_height = item_icon_width;
		Bitmap item_icon;
		// getLang() 0 picks one icon resource and any other value picks the other.
		if(_activity.getLang() == 0) {
			item_icon = _game.createScaledResourceBitmap(MainActivity.instance.getResources().getIdentifier("itemj", "drawable", MainActivity.instance.getPackageName()), item_icon_width, item_icon_height);
		} else {
			item_icon = _game.createScaledResourceBitmap(MainActivity.instance.getResources().getIdentifier("iteme", "drawable", MainActivity.instance.getPackageName()), item_icon_width, item_icon_height);
		}
		item_x = (int)(_field_rect.right - (double)item_icon_width * 2.5);
		item_y = (int)(_field_rect.bottom + (double)item_icon_height * 1.75);
		_item_button = new ImageIconButton(this, this, item_icon, item_x, item_y);
		// Buttons start hidden; update shows them once the game is running.
		_item_button.setVisible(false);

		//ポーションボタン
		int potion_icon_width, potion_icon_height, potion_x, potion_y;
		potion_icon_width = field_view_width / 10;
		potion_icon_height = potion_icon_width;
		Bitmap potion_icon;
		potion_icon = _game.createScaledResourceBitmap(MainActivity.instance.getResources().getIdentifier("item", "drawable", MainActivity.instance.getPackageName()), potion_icon_width, potion_icon_height);
		potion_x = (int)(_field_rect.right - (double)potion_icon_width * 2.5);
		potion_y = _field_rect.bottom + potion_icon_height / 4;
		_potion_button = new ImageIconButton(this, this, potion_icon, potion_x, potion_y);
		_potion_button.setVisible(false);
		_potion_num_x = potion_x + potion_icon_width / 2;
		// The potion count is centred on the icon (centre-aligned paint) with its baseline about
		// 1.34 icon heights below the icon's top, i.e. under it; with an 80 px icon that is
		// potion_y + 108.
		_potion_num_y = (int)(potion_y + (double)potion_icon_height * 1.34) + 1;

		//スキルボタン
		int skill_icon_width, skill_icon_height, skill_x, skill_y;
		skill_icon_width = field_view_width / 10;
		skill_icon_height = skill_icon_width;
		Bitmap skill_icon;
		skill_icon = _game.createScaledResourceBitmap(MainActivity.instance.getResources().getIdentifier("skill", "drawable", MainActivity.instance.getPackageName()), skill_icon_width, skill_icon_height);
		skill_x = (int)(_field_rect.right - (double)skill_icon_width * 1.125);
		skill_y = _field_rect.bottom + potion_icon_height / 4;
		_skill_button = new ImageIconButton(this, this, skill_icon, skill_x, skill_y);
		_skill_button.setVisible(false);
		// With an 80 px icon the meter spans skill_y+82 to skill_y+102, 20 px tall.
		_skill_meter = new Rect(skill_x, skill_y + skill_icon_height + 2, skill_x + skill_icon_width, skill_y + skill_icon_height + 2 + skill_icon_height / 4);
		_skill_meter_bg_paint = new Paint();
		_skill_meter_bg_paint.setARGB(255, 32, 32, 64);
		_skill_meter_bg_paint.setStyle(Paint.Style.FILL);
		_skill_meter_val_paint = new Paint();
		_skill_meter_val_paint.setARGB(255, 32, 192, 64);
		_skill_meter_val_paint.setStyle(Paint.Style.FILL);

		//数字
		_potion_num_paint = new Paint();
		_potion_num_paint.setStyle(Paint.Style.FILL);
		// Text size is 2/5 of the icon width, e.g. 32 for an 80 px icon.
		_potion_num_paint.setTextSize((int)((double)potion_icon_width / 2.5));
		_potion_num_paint.setARGB(192, 255, 255, 255);
		_potion_num_paint.setTextAlign(Paint.Align.CENTER);
		
		//SPメータ
		int x, y;
		// The SP bar bitmaps match the skill meter's size.
		_sp_bar_bg_bmp = Bitmap.createBitmap(skill_icon_width, skill_icon_height / 4, Bitmap.Config.ARGB_8888);
		for(y = 0; y < _sp_bar_bg_bmp.getHeight(); y++) {
			for(x = 0; x < _sp_bar_bg_bmp.getWidth(); x++) {
				_sp_bar_bg_bmp.setPixel(x, y, Color.argb(255, 16, 32, 16));
			}
		}
		_sp_bar_val_bmp = Bitmap.createBitmap(skill_icon_width, skill_icon_height / 4, Bitmap.Config.ARGB_8888);
		for(y = 0; y < _sp_bar_val_bmp.getHeight(); y++) {
			double yy = (double)y / (double)(_sp_bar_val_bmp.getHeight()- 1);
			double color_d;
			// 0.5≧yy なら yy に対して線形に、0.5<yyなら (0.5 - (yy-0.5))*2 に対して線形に変化させる
			color_d = 0.5 - Math.abs(0.5 - yy);
			color_d *= 2;
			for(x = 0; x < _sp_bar_val_bmp.getWidth(); x++) {
				int r, g, b;
				r = (int)(32 + 112 * color_d);
				g = 200;
				b = (int)(32 + 112 * color_d);
				_sp_bar_val_bmp.setPixel(x, y, Color.argb(255, r, g, b));
			}
		}
	}
	
	public TalkPanel getTalkPanel() {
		return _field_view.getTalkPanel();
	}
	
	/**
	 * Needs onFieldSizeSetted first, since it reads _field_rect and _field_view. With an 800 px
	 * field, status_size is 296, so the status panel is 592×192 at the left, starting at the
	 * game's field height.
	 */
	public void onGameResourceReady() {
		int status_x, status_y, status_size, status_width, status_height;
		status_x = 0;
		status_y = _game.getFieldHeight();
		status_size = (int)((double)_field_rect.width() / 2.7);
		status_width = status_size * 2;
		status_height = (int)((double)status_size * 0.65);
		_field_view.setBG(_game.getMapBG());
		_status_view = new StatusView(_activity, status_x, status_y, status_width, status_height);
		
		//tcb_chatボタン
		int talk_icon_width, talk_icon_height, talk_x, talk_y;
		talk_icon_width = _field_rect.width() / 10;
		talk_icon_height = talk_icon_width;
		Bitmap talk_icon;
		
		if(_activity.getLang() == 0) {
			talk_icon = _game.createScaledResourceBitmap(MainActivity.instance.getResources().getIdentifier("tcb_chat_ja", "drawable", MainActivity.instance.getPackageName()), talk_icon_width, talk_icon_height);
		} else {
			talk_icon = _game.createScaledResourceBitmap(MainActivity.instance.getResources().getIdentifier("tcb_chat_en", "drawable", MainActivity.instance.getPackageName()), talk_icon_width, talk_icon_height);
		}
		
		// Puts the talk button in the skill button's column and the item button's row.
		talk_x = (int)((double)_field_rect.right - (double)talk_icon_width * 1.125);
		talk_y = (int)((double)_field_rect.bottom + (double)talk_icon_height * 1.75);
		_talk_button = new ImageIconButton(this, this, talk_icon, talk_x, talk_y);
		_talk_button.setVisible(false);
	}
	
	public void update() {
		// _holder becomes null in surfaceDestroyed, so nothing is drawn after the surface is gone.
		if(MainActivity.instance == null || _holder == null)
			return;
		
		boolean inGame;
		// The game counts as running only for a status of at least 31 and below 32.
		if(MainActivity.instance.getSTStatus() >= 31 && MainActivity.instance.getSTStatus() < 32) {
			inGame = true;
		} else {
			inGame = false;
		}
		
		if(_field_view != null) {
			_field_view.setInGame(inGame);
			// The field view is processed before the buttons, and the slide statuses read below
			// come from it.
			_field_view.process();
		}
		
		if(_item_button != null) {
			// No null check on _field_view is needed here because _item_button is only created in
			// onFieldSizeSetted after the field view.
			if(inGame && _field_view.getItemHolder().getSlideStatus() == 0) {
				_item_button.setVisible(true);
			} else {
				_item_button.setVisible(false);
			}
		}
		if(_talk_button != null) {
			// The talk button is created in onGameResourceReady, which needs the field view to
			// exist already.
			if(inGame && _field_view.getTalkPanel().getSlideStatus() == 0) {
				_talk_button.setVisible(true);
			} else {
				_talk_button.setVisible(false);
			}
		}
		if(_potion_button != null) {
			if(inGame) {
				_potion_button.setVisible(true);
				_potion_button.setEnabled(_game.canPotion());
			} else {
				_potion_button.setVisible(false);
			}
		}
		if(_skill_button != null) {
			if(inGame) {
				_skill_button.setVisible(true);
				_skill_button.setEnabled(_game.canSkill());
				float skill_val;
				skill_val = _game.getSkillMeter();
				// E.g. meter 80 px and skill 0.5 give 40 px filled and alpha 0.5*128+64 = 128; at
				// 1.0 or more the fill turns opaque bright green. A fraction above 1 makes the
				// fill wider than the bar, but paint clips it to the bar.
				_skill_meter_val = (int)((float)_skill_meter.width() * skill_val);
				if(skill_val < 1.0F) {
					_skill_meter_val_paint.setARGB((int)(skill_val * 128) + 64, 64, 192, 96);
				} else {
					_skill_meter_val_paint.setARGB(255, 64, 255, 128);
				}
			} else {
				_skill_button.setVisible(false);
			}
		}
		
		if(_holder != null) {
			Canvas cv;
			// lockCanvas can return null, in which case the frame is skipped. The activity draws
			// after paint so its output lies on top, and unlockCanvasAndPost shows the frame.
			cv = _holder.lockCanvas();
			if(cv != null) {
				paint(cv);
				_activity.onUpdate(cv);
				_holder.unlockCanvasAndPost(cv);
			}
		}
	}
	
	/**
	 * Paints bottom to top: black clear, field, status, buttons with potion count and skill meter,
	 * message, fps. Each component is drawn between save and restore so canvas changes it makes
	 * don't carry over to the next one.
	 */
	private synchronized void paint(Canvas cv) {
		if(_width < 1)
			return;
		
		cv.drawARGB(255, 0, 0, 0);

		//フィールド画面
		if(_field_view != null) {
			cv.save();
			_field_view.draw(cv);
			cv.restore();
		}

		//Status画面
		if(_status_view != null) {
			cv.save();
			_status_view.draw(cv);
			cv.restore();
		}
		
		//アイテムボタン
		if(_item_button != null) {
			cv.save();
			_item_button.draw(cv);
			cv.restore();
		}

		//ポーションボタン
		if(_potion_button != null && _potion_button.isVisible()) {
			cv.save();
			_potion_button.draw(cv);
			cv.restore();
			// The potion count is drawn only while the potion button is visible.
			if(_game != null && _potion_num_paint != null)
				cv.drawText(String.valueOf(_game.getPotionNum()), _potion_num_x, _potion_num_y, _potion_num_paint);
		}
		
		//スキルボタン
		if(_skill_button != null && _skill_button.isVisible()) {
			cv.save();
			_skill_button.draw(cv);
			cv.restore();
			Path sp_max_clip = new Path();
			// The corner radius is the meter height / 3.6, about 5.6 px for a 20 px meter.
			sp_max_clip.addRoundRect(new RectF(_skill_meter.left, _skill_meter.top, _skill_meter.right, _skill_meter.bottom), (float)_skill_meter.height() / 3.6F, (float)_skill_meter.height() / 3.6F, Path.Direction.CCW);
			cv.save();
			// Clipping to the rounded rectangle gives the background and the fill rounded corners
			// and keeps a fill wider than the bar inside it.
			cv.clipPath(sp_max_clip);
			cv.drawRect(_skill_meter, _skill_meter_bg_paint);
			cv.drawRect(_skill_meter.left, _skill_meter.top, _skill_meter.left + _skill_meter_val, _skill_meter.bottom, _skill_meter_val_paint);
			cv.restore();
		}
		
		//トークボタン
		if(_talk_button != null) {
			cv.save();
			_talk_button.draw(cv);
			cv.restore();
		}

		//プログラムから設定された画面メッセージ
		if(_screen_message != null) {
			if(_screen_message_paint != null) {
				//通信状態に応じて色を赤・白・青に変える
				float r = 255.0F;
				float g = 255.0F;
				float b = 255.0F;
				switch(_activity.ConnectType) {
				case -1:
					r = 1.00F;
					g = 0.75F;
					b = 0.75F;
					break;
				case 0:
					r = 1.00F;
					g = 1.00F;
					b = 1.00F;
					break;
				case 1:
					r = 0.75F;
					g = 0.75F;
					b = 1.00F;
					break;
				}
				
				//メッセージの表示濃度を処理カウントに応じて0, 64, 192, 224, 240, 255と推移させる
				switch(_activity.getProcessCount() / 20 % 10) {
				case 0:
					// Step 0 has alpha 0, so the message is invisible there.
					_screen_message_paint.setARGB(   0, (int)( 96.0F * r), (int)( 96.0F * g), (int)( 96.0F * b));	break;
				case 1:case 9:
					_screen_message_paint.setARGB(  64, (int)( 96.0F * r), (int)( 96.0F * g), (int)( 96.0F * b)); break;
				case 2:case 8:
					_screen_message_paint.setARGB( 192, (int)(160.0F * r), (int)(160.0F * g), (int)(160.0F * b)); break;
				case 3:case 7:
					_screen_message_paint.setARGB( 224, (int)(212.0F * r), (int)(212.0F * g), (int)(212.0F * b)); break;
				case 4:case 6:
					_screen_message_paint.setARGB( 240, (int)(240.0F * r), (int)(240.0F * g), (int)(240.0F * b)); break;
				case 5:
					_screen_message_paint.setARGB( 255, (int)(255.0F * r), (int)(255.0F * g), (int)(255.0F * b)); break;
				}
				cv.drawText(_screen_message, _screen_message_x, _screen_message_y, _screen_message_paint);
			}
		}
		
		//デバッグ用フレーム毎秒表示機能
		if(_draw_fps_switch) {
			if(_fps_text != null)
				cv.drawText(_fps_text, 4, _height - 24, _fps_text_paint);
			_painted_counter++;
			if(_painted_counter % 100 == 99) {
				//フレーム毎秒表示
				long now;
				now = _activity.getCurrentMS();
				int paint_100_ms;
				// Elapsed time over 100 frames; e.g. 1700 ms gives 17 ms per frame and text
				// [58.824].
				paint_100_ms = (int)(now - _prev_painted_ms);
				double frame_ms;
				frame_ms = (double)paint_100_ms / 100.0;
				_fps_text = String.format("[%3.3f]%n", 1000.0 / frame_ms);
				_prev_painted_ms = now;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) { }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Rebuilds the paints and message position from the new size on every call, then reports
		// the size to the activity.
		_width = width;
		_height = height;
		if(_draw_fps_switch) {
			_fps_text_paint = new Paint();
			_fps_text_paint.setARGB(192, 192, 192, 192);
			_fps_text_paint.setTextSize(24.0F);
		}

		//画面領域
		_screen_rect = new Rect(0, 0, width, height);
		
		_screen_message_paint = new Paint();
		// E.g. a 1080 px wide screen gives text size 62; the message is centred on the screen.
		_screen_message_paint.setTextSize(_width / 18 + 2);
		_screen_message_paint.setStyle(Paint.Style.FILL);
		_screen_message_paint.setTextAlign(Paint.Align.CENTER);
		_screen_message_paint.setARGB(240, 255, 255, 255);
		_screen_message_x = _width / 2;
		_screen_message_y = _height / 2;
		
		_activity.onScreenSizeSetted(width, height);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Removing the callback and dropping the holder makes update return early from then on.
		if(_holder != null) {
			_holder.removeCallback(this);
			_holder = null;
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x, y;
		x = (int)event.getX();
		y = (int)event.getY();
		long now = _activity.getCurrentMS();
		// Down and up go to the field view and every existing button with the raw coordinates;
		// returning true keeps the rest of the gesture coming to this view.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// E.g. last up at 1000 ms: a down before 1400 returns false, which ends Android's
			// delivery of that gesture to this view.
			if(now < _prev_touch_up_ms + 400)
				return false;
			if(_field_rect != null && _field_view != null) {
				_field_view.onTouchDown(x, y);
			}
			if(_talk_button != null) {
				_talk_button.onTouchDown(x, y);
			}
			if(_item_button != null) {
				_item_button.onTouchDown(x, y);
			}
			if(_potion_button != null) {
				_potion_button.onTouchDown(x, y);
			}
			if(_skill_button != null) {
				_skill_button.onTouchDown(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if(now < _prev_touch_up_ms + 400)
				return false;
			// The timestamp is taken before dispatch, so it starts the 400 ms lockout even if a
			// handler takes time.
			_prev_touch_up_ms = now;
			if(_field_rect != null && _field_view != null) {
				_field_view.onTouchUp(x, y);
			}
			if(_talk_button != null) {
				_talk_button.onTouchUp(x, y);
			}
			if(_item_button != null) {
				_item_button.onTouchUp(x, y);
			}
			if(_potion_button != null) {
				_potion_button.onTouchUp(x, y);
			}
			if(_skill_button != null) {
				_skill_button.onTouchUp(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are not subject to the 400 ms lockout.
			if(_field_rect != null && _field_view != null) {
				_field_view.onTouchMove(x, y);
			}
			break;
		}
		return true;
	}

	@Override
	public void onClickedHandler(ScreenComponent comp) {
		// Components are matched by reference; each check is separate, so one click runs at most
		// the branch of its own button.
		if(comp == _talk_button) {
			_field_view.getTalkPanel().open();
		}
		if(comp == _item_button) {
			_field_view.getItemHolder().open();
		}
		if(comp == _potion_button) {
			_game.onPotionButtonClick();
		}
		if(comp == _skill_button) {
			_game.onSkillButtonClick();
		}
	}
	
	/**
	 * Needs onFieldSizeSetted to have run so that _field_view exists.
	 */
	public void showEndButton() {
		_field_view.showEndButton();
	}

}
