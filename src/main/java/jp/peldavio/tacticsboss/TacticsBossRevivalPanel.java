/*
 * A panel with two revival item buttons, offered while at least one of those items is held. The
 * constructor renders a translucent rounded background once, centres the two icon buttons side by
 * side and starts hidden. show() enables each button according to the item holder and makes the
 * panel visible. A click revives with the button's tag as item number and removes that item, and
 * the panel hides once neither item is left. drawComponent rotates four advice messages and pulses
 * a tap prompt, timed from when show() ran.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import jp.peldavio.dorakenbrowser2.R;

public class TacticsBossRevivalPanel extends TacticsBossScreenComponentContainer 
                                     implements TacticsBossScreenComponent.OnClickedListener
{
	private TacticsBossMainActivity _activity;
	private Bitmap _bg; 
	
	private TacticsBossImageIconButton _revival_w_button, _revival_s_button;
	
	private Paint _message_paint;
	private String _message_text;
	private int _message_x, _message_y;
	private String _tap_message_text;
	private Paint _tap_message_paint;
	private int _tap_message_x, _tap_message_y;
	private long _show_start_ms;
	private String[] _message_texts;
	
	public TacticsBossRevivalPanel(TacticsBossMainView root, int button_width, int button_height)
	{
		super(root);
		_activity = root.getMainActivity(); 

		_message_texts = new String[4];
		_message_texts[0] = _activity.getString(R.string.battle_advice1);
		_message_texts[1] = _activity.getString(R.string.battle_advice2);
		_message_texts[2] = _activity.getString(R.string.battle_advice3);
		_message_texts[3] = _activity.getString(R.string.battle_advice4);

		_tap_message_text = _activity.getString(R.string.battle_advice_tap);
		
		int w_width = button_width, w_height = button_height;
		Bitmap w_icon = TacticsBossMainActivity.instance.getImage("item0_2w", "resource", w_width, w_height);

		// The panel size follows from the button size: 100x80 buttons give a 380x160 panel.
		int width = (int)(w_width * 3.8), height = w_height * 2; 
		this.setSize(width, height);
		
		_bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(_bg);
		cv.drawARGB(0, 0, 0, 0);
		
		Paint paint = new Paint();
		paint.setARGB(192,0,0,0);
		paint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		// The corner radius is a quarter of the height, 40 px for a 160 px panel.
		path.addRoundRect(new RectF(0,0,width,height), height/4, height/4, Path.Direction.CW);
		cv.drawPath(path, paint);

		// The two buttons plus the gap are centred: with 100x80 buttons the gap is 40, the first x
		// is (380-240)/2 = 70, the second x is 70+100+40 = 210, and y is (160-80)/2 = 40.
		int gap = (int)(w_width * 0.4);
		int button_base_x = ((width) - (w_width * 2 + gap)) / 2;
		int button_sx = button_base_x + w_width + gap, button_y = (height - w_height) / 2; 

		_revival_w_button = new TacticsBossImageIconButton(this.getScreen(), null, 
				w_icon, button_base_x, button_y);
		_revival_w_button.setOnClickedListener(this);
		// The tag holds the item number that onClickedHandler passes to revival() and
		// removeItemButton(): 4 for this button, 5 for the other.
		_revival_w_button.setTag(new Integer(4));
		this.addComponent(_revival_w_button);
		_revival_w_button.setOnClickedListener(this);
		
		Bitmap s_icon = TacticsBossMainActivity.instance.getImage("item0_2s", "resource", w_width, w_height); 
		
		_revival_s_button = new TacticsBossImageIconButton(this.getScreen(), null,
				s_icon, button_sx, button_y);
		_revival_s_button.setOnClickedListener(this);
		_revival_s_button.setTag(new Integer(5));
		this.addComponent(_revival_s_button);
		_revival_s_button.setOnClickedListener(this);
		
		_message_paint = new Paint();
		_message_paint.setARGB(255, 255, 255, 255);
		_message_paint.setStyle(Paint.Style.FILL);
		// Text sizes scale with the button width: 100 px buttons give 17 px message text and 26 px
		// prompt text.
		_message_paint.setTextSize(w_width / 6 + 1);
		_message_paint.setTextAlign(Paint.Align.CENTER);
		
		_tap_message_paint = new Paint();
		_tap_message_paint.setARGB(255, 255, 255, 255);
		_tap_message_paint.setStyle(Paint.Style.FILL);
		_tap_message_paint.setTextSize(w_width / 4 + 1);
		_tap_message_paint.setTextAlign(Paint.Align.CENTER);
		
		// Both texts are centred on x because their paints align to CENTER; with 80 px buttons the
		// message baseline is at 26 and the prompt baseline at 160-16 = 144.
		_message_x = width / 2; _message_y = w_height / 3;
		
		_tap_message_x = width / 2; _tap_message_y = height - w_height / 5;
		
		this.setVisible(false);
	}
	
	public void show()
	{
		// When neither item is held nothing changes and the panel stays hidden; otherwise the
		// timer is reset so the rotation begins at the first message.
		boolean w_enabled = false, s_enabled = false; 
		
		if(TacticsBossMainActivity.instance.getItemHolder().getRevivalW() != null) {
			w_enabled = true;
		}
		if(TacticsBossMainActivity.instance.getItemHolder().getRevivalS() != null) {
			s_enabled = true;
		}
		
		if(w_enabled || s_enabled) {
			_revival_w_button.setEnabled(w_enabled);
			_revival_s_button.setEnabled(s_enabled);
			this._show_start_ms = this._activity.getAppMS();
			this._message_text = this._message_texts[0]; 
			this.setVisible(true);
		}		
	}
		
	public void hide()
	{
		super.setVisible(false);
	}
	
	@Override 
	public void onClickedHandler(TacticsBossScreenComponent comp)
	{
		// The clicked button is disabled at once and the holder is asked again after the removal,
		// so the panel hides only when both items are gone.
		if(comp == _revival_s_button || comp == _revival_w_button) {
			int item_no = ((Integer)comp.getTag()).intValue(); 
			
			TacticsBossMainActivity.instance.getGameView().revival(item_no);
			TacticsBossMainActivity.instance.getItemHolder().removeItemButton(item_no); 
			
			comp.setEnabled(false);
			boolean w_enabled = false;
			boolean s_enabled = false;
			w_enabled = (TacticsBossMainActivity.instance.getItemHolder().getRevivalW() != null) ? true : false;
			s_enabled = (TacticsBossMainActivity.instance.getItemHolder().getRevivalS() != null) ? true : false;
			if(!w_enabled && !s_enabled) {
				this.hide();
			}

		}
	}
	
	@Override
	protected void drawComponent(Canvas cv)
	{
		cv.drawBitmap(_bg, 0, 0, null);
		
		// The message index is (elapsed ms / 6000) mod 4, so each message shows for 6 s and the
		// cycle repeats every 24 s: at 13000 ms, 13000/6000 = 2 selects the third message.
		long d_ms = _activity.getAppMS() - _show_start_ms;
		_message_text = _message_texts[(int)((d_ms / 6000L) % 4)]; 
		cv.drawText(this._message_text, this._message_x, this._message_y, _message_paint);
		// Alpha is 255*(1.1+sin(t/800)) capped at 255, so it swings between about 25 and 255,
		// stays at 255 while sin is above -0.1, and one pulse takes 2π*800 ≈ 5027 ms.
		int alpha = (int)(255 * (1.1 + Math.sin(d_ms / 800.0))); if(alpha > 255) alpha = 255;
		_tap_message_paint.setAlpha(alpha);
		cv.drawText(this._tap_message_text, _tap_message_x, _tap_message_y, _tap_message_paint);

	}
}
