/*
 * A sliding tray of item buttons at the bottom of the field: a holder bitmap with five slots
 * beside a switch tab, sliding left to hide the holder and right to show it. The constructor
 * splits the parent's width between the two bitmaps by their image widths and lays out the button
 * and label rectangles. setItemArray builds one ImageIconButton per item name, labels it from
 * GameMain's dictionaries and starts the tray closing. processComponent moves the tray by _speed
 * per call according to _slide_status. A clicked item is reported to the activity and removed from
 * its slot, and the tray closes.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Region;

import jp.peldavio.dorakenbrowser2.R;

public class ItemHolder extends ScreenComponentContainer implements ScreenComponent.OnClickedListener {
	private MainActivity _activity;
	private Bitmap _holder_bitmap;
	private int _holder_width, _holder_height;
	private Bitmap _switch_bitmap;
	private int _switch_width, _switch_height;
	private Rect _holder_rect, _switch_rect;
	/**
	 * Slide offset added to _default_x; it is -_holder_width when closed and 6% of the width when
	 * open.
	 */
	private int _dx;
	/**
	 * X position given through setPosition; sliding moves around it without changing it.
	 */
	private int _default_x;
	private int _speed;
	// -1: closing, 0: closed, 1: opened, 2: opening
	private int _slide_status;
	private int _button_width, _button_height;
	private Rect[] _item_button_rects;
	private Rect[] _item_name_rects;
	private ImageIconButton[] _item_buttons;
	private Paint _item_name_paint;
	private String[] _item_array;
	/**
	 * Label colors: indexes 0 to 2 for the enabled cycle, and 3 for disabled buttons.
	 */
	private int _item_name_colors[];

	public ItemHolder(ScreenComponentView screen, FieldView parent) {
		super(screen);
		_activity = screen.getActivity();
		// Starts hidden and in the opening state; FieldView's setInGame makes it visible.
		setVisible(false);
		_dx = 0;
		_slide_status = 2;
		
		setPosition(0, 0);
		_width = parent.getWidth();
		
		Bitmap holderBitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.item_buttons);
		Bitmap switchBitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.item_buttons_r);
		
		// With a 400 wide holder image, a 100 wide switch image and a 480 wide parent, the holder
		// gets 384 pixels and the switch 96.
		_holder_width = (int)(_width * (holderBitmap.getWidth() / ((double)switchBitmap.getWidth() + (double)holderBitmap.getWidth())));
		_switch_width = _width - _holder_width;
		
		// Each height keeps its image's aspect ratio.
		_holder_height = (int)(_holder_width * ((double)holderBitmap.getHeight() / (double)holderBitmap.getWidth()));
		_switch_height = (int)(_switch_width * ((double)switchBitmap.getHeight() / (double)switchBitmap.getWidth()));
		
			//Scale _holder_bitmap image to _holder_width X _holder_height
			_holder_bitmap = Bitmap.createScaledBitmap(holderBitmap, _holder_width, _holder_height, true);
			//Recycle original bitmap
			if(_holder_bitmap != holderBitmap) {
				holderBitmap.recycle();
			}
		
			//Scale _switch_bitmap image to _switch_width X _switch_height
			_switch_bitmap = Bitmap.createScaledBitmap(switchBitmap, _switch_width, _switch_height, true);
			//Recycle original bitmap
			if(_switch_bitmap != switchBitmap) {
				switchBitmap.recycle();
			}
		
		_height = _holder_height;
		_holder_rect = new Rect(0, 0, _holder_width, _height);
		// The switch's touch rectangle, and the component region, extend 1.6 times the switch's
		// drawn width past the holder.
		_switch_rect = new Rect(_holder_width,  0,  _holder_width + (int)(_switch_width * 1.6), _height);
		setComponentRegion(new Region(0, 0, _holder_width + (int)(_switch_width * 1.6), _height));
		
		// For a 480 wide parent, the slide speed is 17 pixels per call.
		_speed = (int)(_width / 32.0) + 2;
		
		// With width 480, buttons are 84 by 67; slot i starts at 3.26% of the width plus 0.98
		// button widths per slot, so slot 1 starts at x 97 and neighbours overlap slightly.
		_button_width = (int)(_width * 0.175);
		_button_height = (int)(_button_width * 0.8);
		_item_button_rects = new Rect[5];
		_item_name_rects = new Rect[5];
		for(int i = 0; i < 5; ++i) {
			int xx = (int)(_width * 0.0326 + _button_width * 0.98 * i);
			int yy = (int)(_height * 0.03);
			_item_button_rects[i] = new Rect(xx, yy,  _button_width + xx,  _button_height + yy);
			// Each label rectangle spans 60% to 95% of the button height, inside the button's
			// lower part.
			_item_name_rects[i] = new Rect(xx, (int)(yy + _button_height * 0.6),  _button_width + xx,  (int)(yy + _button_height * 0.95));
		}
		
		_item_name_paint = new Paint();
		_item_name_paint.setTextSize(_button_width / 6 + 1);
		_item_name_paint.setTextAlign(Align.CENTER);
		_item_name_paint.setStyle(Style.FILL);
		_item_name_paint.setARGB(255, 224, 224, 224);
		
		_item_name_colors = new int[4];
		_item_name_colors[0] = Color.argb(224, 255, 255, 255);
		_item_name_colors[1] = Color.argb(224, 255, 255, 255);
		_item_name_colors[2] = Color.argb(224, 255, 255, 255);
		_item_name_colors[3] = Color.argb(224, 192, 192, 192);
		
		
		// Re-applies the current position so that _default_x records it.
		setPosition(_x, _y);
	}
	
	@Override
	public void setPosition(int x, int y) {
		// The position given here becomes the slide's base; sliding goes through
		// setScrollingPosition, so the base is kept.
		_default_x = x;
		super.setPosition(x, y);
	}
	
	public void open() {
		_slide_status = 2;
	}
	
	private void setScrollingPosition(int x, int y){
		super.setPosition(x, y);
	}
	
	public void setItemArray(String[] itemNameArray) {
		// Names are copied into a fresh array sized to the input; a null entry leaves its slot
		// with no button.
		if(itemNameArray != null) {
			_item_array = new String[itemNameArray.length];
			_item_buttons = new ImageIconButton[itemNameArray.length];
			for(int i = 0; i < itemNameArray.length; ++i) {
				if(itemNameArray[i] != null) {
					_item_array[i] = new String(itemNameArray[i]);
				}
			}
		}
		for(int i = 0; i < _item_array.length; ++i) {
			if(_item_array[i] == null) {
				continue;
			}
			
			// Each item name is looked up as a drawable resource of the same name. getIdentifier
			// returns 0 when none exists, and the button is then built with a null icon and draws
			// nothing.
			int res_id = _activity.getResources().getIdentifier(_item_array[i], "drawable",
					_activity.getPackageName());
			Bitmap img = null;
			Bitmap res_img = null;
			if(res_id > 0) {
				res_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
			}
			if((res_img != null)) {
				img = Bitmap.createScaledBitmap(res_img, _button_width, _button_height, true);
				res_img.recycle();
			}
			_item_buttons[i] = new ImageIconButton(getScreen(), this, img, _item_button_rects[i].left, _item_button_rects[i].top);
			// The tag holds the item name, which setItemButtonEnabled and onClickedHandler match
			// against.
			_item_buttons[i].setTag(_item_array[i]);
			String name;
			try { 
				// The label is the ITEM_LABEL_DICIONARY entry at the index that ITEM_NO_DICIONARY
				// maps the name to; any exception during the lookup leaves the label empty.
				name = _activity.getGameMain().ITEM_LABEL_DICIONARY[_activity.getGameMain().ITEM_NO_DICIONARY.get(_item_array[i]).intValue()];
				// Shorten the label with ".." until it fits the button
				if(_item_name_paint.measureText(name) > _item_name_rects[i].width()) {
					// Each pass drops one more character before "..", stopping at length 2; a
					// ten-character label that never fits ends as its first two characters plus
					// "..".
					int len = name.length() - 1;
					name = name.substring(0, len) + "..";
					while(len > 2 && _item_name_paint.measureText(name) > _item_name_rects[i].width()) {
						--len;
						name = name.substring(0, len) + "..";
					}
				}
			}catch(Exception e) {
				name = "";
			}
			_item_buttons[i].setName(name);
			addComponent(_item_buttons[i]);
		}
		// The tray is placed fully hidden and set to closing; processComponent then clamps it and
		// marks it closed.
		this.setPosition(this._x, this._y);
		_dx  = - _holder_width;
		_slide_status = -1;
		setScrollingPosition(_default_x + _dx, _y);
	}
		
	
  public int getSlideStatus() {
	  return _slide_status;
  }
	
   @Override
   protected void processComponent() {
	   // Closing (-1) moves left until _dx reaches -_holder_width and then sets closed (0).
	   // Opening (2) moves right until it reaches 6% of the width and then sets opened (1); with
	   // width 480 and speed 17 it stops at _dx 28. The closed and opened states leave the
	   // position alone.
	   switch(_slide_status) {
	   case -1:
		   _dx -= _speed;
		   if(_dx <= -_holder_width) {
			   _dx = -_holder_width;
			   _slide_status = 0;
		   }
		   setScrollingPosition(_default_x + _dx, _y);
		   break;
	   case 2:
		   _dx += _speed;
		   if(_dx >= _width * 0.06) {
			   _dx = (int)(_width * 0.06);
			   _slide_status = 1;
		   }
		   setScrollingPosition(_default_x + _dx, _y);
		   break;
	   default:
		   break;
	   }
	}
   
   public void close() {
	   _slide_status = -1;
   }
   
   @Override
	public void drawComponentOverlay(Canvas cv) {
	   if(_activity == null || _activity.Exit) {
		   return;
	   }
	   int text_color = 0;
	   // Label colors cycle through eight 400 ms steps of game time: steps 0 to 2 use color 0,
	   // steps 3 and 7 use color 1, and steps 4 to 6 use color 2.
	   switch(_activity.getGameMain().getGameMS() / 400 % 8) {
	   case 0:
	   case 1:
	   case 2:
		   text_color = 0; break;
		case 3:
		case 7:
		   text_color = 1; break;
		case 4:
		case 5:
		case 6:
		   text_color = 2; break;
		default:
			break;
	   }
			
	    if(_item_buttons != null) { 
	    	for(int i = 0; i < _item_buttons.length; ++i) {
			   ImageIconButton button = _item_buttons[i];
		   if(button == null) { continue; }
	   		if(button.getName() == null) { continue; }
	   		int center_x = _item_name_rects[i].centerX();
	   		// Labels are centered in their rectangle, with the baseline an eighth of the button
	   		// height above its bottom; disabled buttons use color 3.
	   		int base_y = _item_name_rects[i].bottom - button.getHeight() / 8;
	   		if(button.isEnabled()) {
	   			_item_name_paint.setColor(_item_name_colors[text_color]);
	   		} else {
	   			_item_name_paint.setColor(_item_name_colors[3]);
	   		}
	   		cv.drawText(button.getName(), center_x, base_y, _item_name_paint); 
	   	}
	    }
	}

	@Override
	protected void drawComponent(Canvas cv) {
		cv.drawBitmap(_holder_bitmap, _holder_rect.left,  _holder_rect.top, null);
		cv.drawBitmap(_switch_bitmap, _switch_rect.left, _switch_rect.top, null);
	}
	

	@Override
	protected void onComponentTouchedDown(int x, int y) {
		
	}
	
	@Override
	protected void onComponentTouchedUp(int x, int y) {
		if(_switch_rect.contains(x, y)) {
			this.onSwitchClicked();
		}
	}
	private void onSwitchClicked() {
		// A switch tap while opened (1) or opening (2) starts closing; while closing or closed it
		// changes nothing.
		switch(_slide_status) {
		case 1:
			_slide_status = -1;
			break;
		case 2:
			_slide_status = -1;
			break;
		default:
			break;
		}
	}
	
	public void setItemButtonEnabled(String name, boolean enabled) {
		if(name != null) {
			for(int i = 0; i < _item_buttons.length; ++i) {
				// Matches by tag against visible buttons only; emptied slots are skipped.
				if(_item_buttons[i] == null || !_item_buttons[i].isVisible()) { continue; }
				if(name.equals(_item_buttons[i].getTag())) {
					_item_buttons[i].setEnabled(enabled);
				}
			}
		}
	}
	
	@Override
	public void onClickedHandler(ScreenComponent comp) {
		// The item is reported to the activity first. For "item0_2s" or "item0_8s", the "item0_2w"
		// or "item0_8w" button is also disabled. The clicked button is then removed and its slot
		// nulled so that the overlay and lookups skip it, and the tray starts closing.
		if(comp.getTag() != null) {
			String item = (String)comp.getTag();
			 getScreen().getActivity().onItemButtonClicked(item);
			 if("item0_2s".equals(item)) {
				this.setItemButtonEnabled("item0_2w", false);
			 }
			 if("item0_8s".equals(item)) {
				this.setItemButtonEnabled("item0_8w", false);
			 }
			 this.removeComponent(comp);
			 for(int i = 0; i < _item_buttons.length; ++i) {
				 if(_item_buttons[i] == comp) {
					 _item_buttons[i] = null;
				 }
			 }
			 this.close();
		}
	}
	
}
