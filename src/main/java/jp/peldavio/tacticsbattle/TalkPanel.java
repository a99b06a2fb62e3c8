/*
 * Builds a talk selection panel that slides up from its base position and shows one of four button
 * lists, chosen by the category toggles. The constructor sizes everything from the background
 * image: the category toggles, the shared button background and four TalkButtonsHolder lists that
 * overlap at the same spot. setTalkItems later fills those lists from talk numbers. open, close
 * and a tap on the switch strip change _slide_status, and processComponent moves the panel one
 * step per call. Clicks return to onClickedHandler, which switches the category or sends the
 * chosen talk number to GameMain and closes the panel.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Region;

import java.util.Arrays;
import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.R;

/**
 * トーク選択パネルを表すコンポーネントクラス。
 * カテゴリ別のトークボタンをスライド表示する。
 *
 */
public class TalkPanel extends ScreenComponentContainer implements ScreenComponent.OnClickedListener {

	/** カテゴリ definition:AI */
	private static final int CAT_AI = 0;
	/** カテゴリ definition:EMO */
	private static final int CAT_EMO = 1;
	/** カテゴリ definition:GAG */
	private static final int CAT_GAG = 2;
	/** カテゴリ definition:CH */
	private static final int CAT_CH = 3;

	ScreenComponentView _screen;
	private Bitmap _bg;
	private Bitmap _talk_button_bg;
	private Region _switch_region;
	private int _buttons_x;
	private int _buttons_y;
	private int _buttons_width;
	private int _buttons_height;
	private int _slide_height;
	private int _slide_speed;
	/**
	 * 0 closed, 2 opening, 1 open, -1 closing; processComponent moves only in states 2 and -1.
	 */
	private int _slide_status;
	private ImageToggleButton _cat_button_ai;
	private ImageToggleButton _cat_button_emo;
	private ImageToggleButton _cat_button_gag;
	private ImageToggleButton _cat_button_ch;
	private TalkButtonsHolder _talk_buttons_ai;
	private TalkButtonsHolder _talk_buttons_emo;
	private TalkButtonsHolder _talk_buttons_gag;
	private TalkButtonsHolder _talk_buttons_ch;
	/**
	 * Slide offset from _default_y, kept between -_slide_height and 0.
	 */
	private int _dy;
	/**
	 * Base y recorded by setPosition; slide offsets are always added to this value.
	 */
	private int _default_y;


	/**
	 * トークパネルを作成する。
	 * @param screen
	 */
	public TalkPanel(ScreenComponentView screen) {
		super(screen);
		_screen = screen;

		setVisible(false);

		double _scale;
		Bitmap bg = null;
		int res_id = R.drawable.talk_panel_bg;
		if(res_id > 0) bg = BitmapFactory.decodeResource(screen.getResources(), res_id);

		if(bg != null) {
			// The panel spans 96% of the screen width, and its height keeps the image's aspect
			// ratio.
			int width = (int)(screen.getWidth() * 0.96);
			int height = (int)(width * ((double)bg.getHeight() / bg.getWidth()));
			_bg = Bitmap.createScaledBitmap(bg, width, height, true);
			bg.recycle();

			setSize(width, height);

			// Scale factor for the category button images; e.g. a 1000 px screen gives width 960
			// and a scale of about 1.574.
			_scale = width / 610.0;

			// Tapping this strip opens or closes the panel: the middle 30% of the width, in the
			// top 18% of the height.
			_switch_region = new Region((int)(_width * 0.35), 0, (int)(_width * 0.65), (int)(_height * 0.18));

			_slide_height = (int)(_height * 1.0);
			// The +1 keeps the speed at least 1, so a slide always finishes. Example: height 400
			// gives speed 21 and a full slide in 20 steps.
			_slide_speed = (int)(_height * 0.05) + 1;

		} else {
			// With no background the scale is 0, so the category images below are scaled to zero
			// size.
			_scale = 0;
		}


		// トークカテゴリボタン作成  AI ...
		{
			int res_id1 = 0;
			int res_id2 = 0;
			// Language code 0 selects one image pair and any other code selects the second pair;
			// the same choice repeats for each category.
			if( MainActivity.instance.getLang() == 0 )
			{
				res_id1 = R.drawable.talk_cat_btn_aij2;
				res_id2 = R.drawable.talk_cat_btn_aij1;
			}
			else
			{
				res_id1 = R.drawable.talk_cat_btn_aie2;
				res_id2 = R.drawable.talk_cat_btn_aie1;
			}
			Bitmap bg1 = null;
			Bitmap bg2 = null;
			if(res_id1 > 0 && res_id2 > 0)
			{
				bg1 = BitmapFactory.decodeResource(screen.getResources(), res_id1);
				bg2 = BitmapFactory.decodeResource(screen.getResources(), res_id2);
			}

			if(bg1 != null && bg2 != null)
			{
				bg1 = Bitmap.createScaledBitmap(bg1, (int)(bg1.getWidth() * _scale), (int)(bg1.getHeight() * _scale), true);
				bg2 = Bitmap.createScaledBitmap(bg2, (int)(bg2.getWidth() * _scale), (int)(bg2.getHeight() * _scale), true);

				_cat_button_ai = new ImageToggleButton(screen, this, bg1, bg2);

				// The four toggles sit 24% of the width apart (7%, 31%, 55%, 79%) on one row at
				// 22% of the height.
				int x = (int)(_width * 0.07);
				int y = (int)(_height * 0.22);
				addComponent(_cat_button_ai, x, y);
			}
		}

		// トークカテゴリボタン作成  EMO ...
		{
			int res_id1 = 0;
			int res_id2 = 0;
			if( MainActivity.instance.getLang() == 0 )
			{
				res_id1 = R.drawable.talk_cat_btn_emoj2;
				res_id2 = R.drawable.talk_cat_btn_emoj1;
			}
			else
			{
				res_id1 = R.drawable.talk_cat_btn_emoe2;
				res_id2 = R.drawable.talk_cat_btn_emoe1;
			}
			Bitmap bg1 = null;
			Bitmap bg2 = null;
			if(res_id1 > 0 && res_id2 > 0)
			{
				bg1 = BitmapFactory.decodeResource(screen.getResources(), res_id1);
				bg2 = BitmapFactory.decodeResource(screen.getResources(), res_id2);
			}

			if(bg1 != null && bg2 != null)
			{
				bg1 = Bitmap.createScaledBitmap(bg1, (int)(bg1.getWidth() * _scale), (int)(bg1.getHeight() * _scale), true);
				bg2 = Bitmap.createScaledBitmap(bg2, (int)(bg2.getWidth() * _scale), (int)(bg2.getHeight() * _scale), true);

				_cat_button_emo = new ImageToggleButton(screen, this, bg1, bg2);

				int x = (int)(_width * 0.31);
				int y = (int)(_height * 0.22);
				addComponent(_cat_button_emo, x, y);
			}
		}

		// トークカテゴリボタン作成  GAG ...
		{
			int res_id1 = 0;
			int res_id2 = 0;
			if( MainActivity.instance.getLang() == 0 )
			{
				res_id1 = R.drawable.talk_cat_btn_gagj2;
				res_id2 = R.drawable.talk_cat_btn_gagj1;
			}
			else
			{
				res_id1 = R.drawable.talk_cat_btn_gage2;
				res_id2 = R.drawable.talk_cat_btn_gage1;
			}
			Bitmap bg1 = null;
			Bitmap bg2 = null;
			if(res_id1 > 0 && res_id2 > 0)
			{
				bg1 = BitmapFactory.decodeResource(screen.getResources(), res_id1);
				bg2 = BitmapFactory.decodeResource(screen.getResources(), res_id2);
			}

			if(bg1 != null && bg2 != null)
			{
				bg1 = Bitmap.createScaledBitmap(bg1, (int)(bg1.getWidth() * _scale), (int)(bg1.getHeight() * _scale), true);
				bg2 = Bitmap.createScaledBitmap(bg2, (int)(bg2.getWidth() * _scale), (int)(bg2.getHeight() * _scale), true);

				_cat_button_gag = new ImageToggleButton(screen, this, bg1, bg2);

				int x = (int)(_width * 0.55);
				int y = (int)(_height * 0.22);
				addComponent(_cat_button_gag, x, y);
			}
		}

		// トークカテゴリボタン作成  CH ...
		{
			int res_id1 = 0;
			int res_id2 = 0;
			if( MainActivity.instance.getLang() == 0 )
			{
				res_id1 = R.drawable.talk_cat_btn_chj2;
				res_id2 = R.drawable.talk_cat_btn_chj1;
			}
			else
			{
				res_id1 = R.drawable.talk_cat_btn_che2;
				res_id2 = R.drawable.talk_cat_btn_che1;
			}
			Bitmap bg1 = null;
			Bitmap bg2 = null;
			if(res_id1 > 0 && res_id2 > 0)
			{
				bg1 = BitmapFactory.decodeResource(screen.getResources(), res_id1);
				bg2 = BitmapFactory.decodeResource(screen.getResources(), res_id2);
			}

			if(bg1 != null && bg2 != null)
			{
				bg1 = Bitmap.createScaledBitmap(bg1, (int)(bg1.getWidth() * _scale), (int)(bg1.getHeight() * _scale), true);
				bg2 = Bitmap.createScaledBitmap(bg2, (int)(bg2.getWidth() * _scale), (int)(bg2.getHeight() * _scale), true);

				_cat_button_ch = new ImageToggleButton(screen, this, bg1, bg2);

				int x = (int)(_width * 0.79);
				int y = (int)(_height * 0.22);
				addComponent(_cat_button_ch, x, y);
			}
		}
		// 　ここまでカテゴリボタン配置


		Bitmap bg_talk_button = null;
		res_id = R.drawable.talk_log_bg;
		if(res_id > 0) bg_talk_button = BitmapFactory.decodeResource(screen.getResources(), res_id);

		if(bg_talk_button != null) {

			// Each talk button is a third of the list width (panel width / 3.3) and is stretched
			// to 1.5 times the scaled height.
			float talk_button_scale = (float)(( _width / 3.3) / bg_talk_button.getWidth());
			_talk_button_bg = Bitmap.createScaledBitmap(bg_talk_button,
														(int)(bg_talk_button.getWidth() * talk_button_scale),
														(int)(bg_talk_button.getHeight() * talk_button_scale * 1.5) ,
														true) ;
		}

		// All list geometry is derived from the panel width, so it scales with the screen.
		_buttons_x = (int)(_width * 0.05);
		_buttons_y = (int)(_width * 0.22);
		_buttons_width = (int)(_width * 0.9);
		_buttons_height = (int)(_width * 0.65);

		// Goes through the override, so this also records 0 as _default_y.
		setPosition(0, 0);
		_slide_status = 0; // スライドステータス
		_dy = 0;		   // 変化位置

		// AIカテゴリ用リストホルダーを作成
		{
			// The four holders share one position and size; setCategory keeps only one visible, so
			// they never overlap on screen. Height starts equal to the view size and is reset by
			// setTalkItems.
			_talk_buttons_ai = new TalkButtonsHolder(_screen);
			_talk_buttons_ai.setSize(_buttons_width, _buttons_height);
			_talk_buttons_ai.setViewSize(_buttons_width, _buttons_height);
			_talk_buttons_ai.setPosition(_buttons_x, _buttons_y);
			addComponent( _talk_buttons_ai );
		}
		// EMOカテゴリ用リストホルダーを作成
		{
			_talk_buttons_emo = new TalkButtonsHolder(_screen);
			_talk_buttons_emo.setSize(_buttons_width, _buttons_height);
			_talk_buttons_emo.setViewSize(_buttons_width, _buttons_height);
			_talk_buttons_emo.setPosition(_buttons_x, _buttons_y);
			addComponent(_talk_buttons_emo);
		}
		// GAGカテゴリ用リストホルダーを作成
		{
			_talk_buttons_gag = new TalkButtonsHolder(_screen);
			_talk_buttons_gag.setSize(_buttons_width, _buttons_height);
			_talk_buttons_gag.setViewSize(_buttons_width, _buttons_height);
			_talk_buttons_gag.setPosition(_buttons_x, _buttons_y);
			addComponent(_talk_buttons_gag);
		}
		// CHカテゴリ用リストホルダーを作成
		{
			_talk_buttons_ch = new TalkButtonsHolder(_screen);
			_talk_buttons_ch.setSize(_buttons_width, _buttons_height);
			_talk_buttons_ch.setViewSize(_buttons_width, _buttons_height);
			_talk_buttons_ch.setPosition(_buttons_x, _buttons_y);
			addComponent(_talk_buttons_ch);
		}

		// カテゴリ設定（デフォルトはAI）
		_cat_button_ai.setPushed(true);
		setCategory(CAT_AI);
	}

	/**
	 * 位置を設定し、スライドの基準Y座標として記録する。
	 */
	@Override
	public void setPosition(int x, int y) {
		// Recorded before moving so slides start from the new base.
		_default_y = y;
		super.setPosition(x, y);
	}

	/**
	 * 位置を設定する。
	 * @param x
	 * @param y
	 */
	private void setScrollingPosition(int x, int y) {
		// Moves without touching _default_y, so slide steps do not shift the base they are
		// measured from.
		super.setPosition(x, y);
	}


	/**
	 * トークカテゴリ指定
	 * @param cat カテゴリ(CAT_XXX)
	 */
	private void setCategory(int cat) {
		// Any other value changes no visibility.
		switch(cat) {
			case CAT_AI:
				_talk_buttons_ai.setVisible(true);
				_talk_buttons_emo.setVisible(false);
				_talk_buttons_gag.setVisible(false);
				_talk_buttons_ch.setVisible(false);
				break;
			case CAT_EMO:
				_talk_buttons_ai.setVisible(false);
				_talk_buttons_emo.setVisible(true);
				_talk_buttons_gag.setVisible(false);
				_talk_buttons_ch.setVisible(false);
				break;
			case CAT_GAG:
				_talk_buttons_ai.setVisible(false);
				_talk_buttons_emo.setVisible(false);
				_talk_buttons_gag.setVisible(true);
				_talk_buttons_ch.setVisible(false);
				break;
			case CAT_CH:
				_talk_buttons_ai.setVisible(false);
				_talk_buttons_emo.setVisible(false);
				_talk_buttons_gag.setVisible(false);
				_talk_buttons_ch.setVisible(true);
				break;
		}
	}

	/**
	 * スライドステータス取得
	 * @return スライドステータス
	 */
	public int getSlideStatus() {
		return _slide_status;
	}


    // トーク番号とメッセージのマップから、カテゴリ別にトークボタンを配置する。
    public void setTalkItems(HashMap<Integer, String> map)
    {
		if(map != null)
		{
			// Sorting the keys puts buttons in ascending talk-number order inside each list.
			Integer[] maps = new Integer[map.keySet().size()];
			map.keySet().toArray(maps);
			Arrays.sort(maps);

			int index_ai = 0;
			int index_emo = 0;
			int index_gag = 0;
			int index_ch = 0;
			for(int i = 0; i < maps.length; i ++)
			{
				int no = (int)maps[i];
				String message = map.get(no);
				// Keys mapped to null create no button and do not use a grid slot.
				if(message == null) continue;

				TextButton button = new TextButton(_screen, this, message, _talk_button_bg, 0, 0);
				button.setTag(new Integer(no));
				// The hundreds digit picks the list: 1xx AI, 2xx EMO, 3xx GAG, 4xx CH. For any
				// other number the button is built but never added.
				switch( no/100 )
				{
				case 1:
					_talk_buttons_ai.addComponent(button);
					{
						// Three-column grid with a 2% margin, a column step of width / 3.1 and a
						// row step of _buttons_height / 7.3; e.g. index 4 lands in column 1, row
						// 1.
						final int x = (int)(_talk_buttons_ai.getWidth() * 0.02 + (index_ai % 3) * ( _talk_buttons_ai.getWidth() / 3.1) );
						final int y = (int)(_talk_buttons_ai.getHeight() * 0.02 + (index_ai / 3) * ( _buttons_height / 7.3 ) );
						button.setPosition(x,y);
					}
					index_ai++;
					break;
				case 2:
					_talk_buttons_emo.addComponent(button);
					{
						final int x = (int)(_talk_buttons_ai.getWidth() * 0.02 + (index_emo % 3) * ( _talk_buttons_ai.getWidth() / 3.1) );
						final int y = (int)(_talk_buttons_ai.getHeight() * 0.02 + (index_emo / 3) * ( _buttons_height / 7.3 ) );
						button.setPosition(x,y);
					}
					index_emo++;
					break;
				case 3:
					_talk_buttons_gag.addComponent(button);
					{
						final int x = (int)(_talk_buttons_gag.getWidth() * 0.02 + (index_gag % 3) * ( _talk_buttons_gag.getWidth() / 3.1) );
						final int y = (int)(_talk_buttons_gag.getHeight() * 0.02 + (index_gag / 3) * ( _buttons_height / 7.3 ) );
						button.setPosition(x,y);
					}
					index_gag++;
					break;
				case 4:
					_talk_buttons_ch.addComponent(button);
					{
						final int x = (int)(_talk_buttons_ch.getWidth() * 0.02 + (index_ch % 3) * ( _talk_buttons_ch.getWidth() / 3.1) );
						final int y = (int)(_talk_buttons_ch.getHeight() * 0.02 + (index_ch / 3) * ( _buttons_height / 7.3 ) );
						button.setPosition(x,y);
					}
					index_ch++;
					break;
				}
			}

			// 配置後、ボタン数に合わせてホルダーの高さを再設定する
			int buttons_height = (int)(_buttons_height * 0.02 + (index_ai / 3 + 1) * ( _buttons_height / 7.3)  );
			_talk_buttons_ai.setSize( _talk_buttons_ai.getWidth(), buttons_height );
			buttons_height = (int)(_buttons_height * 0.02 + (index_emo / 3 + 1) * ( _buttons_height / 7.3)  );
			_talk_buttons_emo.setSize( _talk_buttons_emo.getWidth(), buttons_height );
			buttons_height = (int)(_buttons_height * 0.02 + (index_gag / 3 + 1) * ( _buttons_height / 7.3)  );
			_talk_buttons_gag.setSize( _talk_buttons_gag.getWidth(), buttons_height );
			buttons_height = (int)(_buttons_height * 0.02 + (index_ch / 3 + 1) * ( _buttons_height / 7.3)  );
			_talk_buttons_ch.setSize( _talk_buttons_ch.getWidth(), buttons_height );
		}
    }

	public void open() {
		// Lists return to the top before the panel slides open.
		_slide_status = 2;

		_talk_buttons_ai.setScrollY(0);
		_talk_buttons_emo.setScrollY(0);
		_talk_buttons_gag.setScrollY(0);
		_talk_buttons_ch.setScrollY(0);
	}

	@Override
	protected void processComponent () {
		// Opening drives _dy toward -_slide_height, so the panel rises by its own height; closing
		// drives it back to 0. Each limit is clamped exactly, and the state then becomes 1 or 0.
		switch(_slide_status) {
			case 2:
				_dy -= _slide_speed;
				if(_dy <= -_slide_height) {
					_dy = -_slide_height;
					_slide_status = 1;
				}
				setScrollingPosition(_x, _default_y + _dy);
				break;
			case -1:
				_dy += _slide_speed;
				if(_dy >= 0) {
					_dy = 0;
					_slide_status = 0;
				}
				setScrollingPosition(_x, _default_y + _dy);
				break;
		}
	}

	/**
	 * 開かれている場合、閉じる。
	 *
	 */
	public void close() {
		// Only an open or opening panel starts closing; closed or closing panels are left
		// unchanged.
		if(_slide_status == 1 || _slide_status == 2) {
			_slide_status = -1;
		}
	}

	@Override
	protected void drawComponent (Canvas cv) {
		cv.drawBitmap(_bg, 0, 0, null);
	}




	@Override
	protected void onComponentTouchedDown(int x, int y) {

	}


	@Override
	protected void onComponentTouchedUp(int x, int y) {
		// Taps outside the switch strip do nothing here. Inside it, a closed or closing panel
		// starts opening and an open or opening panel closes.
		if(_switch_region.contains(x, y))
		{
			switch(_slide_status) {
				case 0:
					_slide_status = 2;
					break;
				case 1:
					close();
					break;
				case -1:
					_slide_status = 2;
					break;
				case 2:
					close();
					break;
			}
		}
	}


	@Override
	public void onClickedHandler (ScreenComponent comp) {
		// Every click plays sound 13, whether it comes from a category toggle or a talk button.
		MainActivity.instance.playSE(13);
		// カテゴリ選択の切り替えをする
		if(comp == _cat_button_ai) {
			_cat_button_ai.setPushed(true);
			_cat_button_emo.setPushed(false);
			_cat_button_gag.setPushed(false);
			_cat_button_ch.setPushed(false);
			setCategory(CAT_AI);
		}

		if(comp == _cat_button_emo) {
			_cat_button_ai.setPushed(false);
			_cat_button_emo.setPushed(true);
			_cat_button_gag.setPushed(false);
			_cat_button_ch.setPushed(false);
			setCategory(CAT_EMO);
		}

		if(comp == _cat_button_gag) {
			_cat_button_ai.setPushed(false);
			_cat_button_emo.setPushed(false);
			_cat_button_gag.setPushed(true);
			_cat_button_ch.setPushed(false);
			setCategory(CAT_GAG);
		}

		if(comp == _cat_button_ch) {
			_cat_button_ai.setPushed(false);
			_cat_button_emo.setPushed(false);
			_cat_button_gag.setPushed(false);
			_cat_button_ch.setPushed(true);
			setCategory(CAT_CH);
		}

		// トークボタン
		if(comp instanceof TextButton) {
			// The tag holds the talk number set in setTalkItems. If it cannot be read, no stays 0
			// and no talk is sent, but the panel still closes.
			int no = 0;
			try {
				no = (Integer)comp.getTag();
			} catch(Exception e) {

			}
			if( no > 0 )
			{
				GameMain.instance.talk( no );
			}

			close();
		}

	}

}
