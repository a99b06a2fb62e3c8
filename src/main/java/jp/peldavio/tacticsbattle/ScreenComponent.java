/*
 * Base for on-screen widgets that keep status bits, a position and size and a hit region, and that
 * draw and take touches in their own local coordinates. setSize stores a region at the origin and
 * setPosition copies it shifted to the current position, so hit testing works only once setSize
 * has run before a setPosition call. draw and the touch entry points convert from parent space to
 * local space before calling the subclass hooks.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

abstract class ScreenComponent {
	// bit flags for _status.
	public static final int STATUS_BITFIELD_PUSHED		= 0x01;
	public static final int STATUS_BITFIELD_ENABLED		= 0x02;
	public static final int STATUS_BITFIELD_VISIBLE		= 0x04;

	// initial states
	private int _status = ScreenComponent.STATUS_BITFIELD_ENABLED | ScreenComponent.STATUS_BITFIELD_VISIBLE;

	// Mostly used as attribute for touch down event.
	protected int _touch_down_start_x;
	protected int _touch_down_start_y;
	protected int _touch_down_prev_x;
	protected int _touch_down_prev_y;

	private String _name;
	private Object _tag;

	// touch hit-area
	protected int _x;
	protected int _y;
	protected int _dx;
	protected int _dy;	
	protected int _width;
	protected int _height;

	/**
	 * _component_init_region is the shape at the origin; _component_region is a copy shifted by _x
	 * and _y, and stays null until setPosition runs with an init region, which makes contains
	 * return false.
	 */
	private Region _component_region;
	private Region _component_init_region;
	private ScreenComponentView _root_screen;

	protected OnClickedListener _onClickedListener;	

	public OnClickedListener getOnClickedListener(){
		return _onClickedListener;
	}

	public void setOnClickedListener(OnClickedListener listener){
		_onClickedListener = listener;	
	}

	public int getWidth(){
		return _width;
	}

	public int getHeight(){
		return _height;
	}

	public void setSize(int width, int height){
		_width = width;
		_height = height;

		// The region is stored unshifted and only applied at the next setPosition, so calling
		// setSize after positioning leaves the old hit area in place.
		setComponentRegion(new Region(0,0,_width, _height));
	}

	protected void setComponentRegion(Region rgn){
		_component_init_region = rgn;
	}

	public ScreenComponentView getScreen(){
		return _root_screen;
	}

	public ScreenComponent(ScreenComponentView root){
		_root_screen = root;
		_component_region = null;
	}

	public void process(){
		processComponent();
	}

	protected abstract void processComponent();

/* status */	
	public int getStatus(){
		return _status;
	}

	public String getName(){
		return _name;
	}

	public void setName(String name){
		if(name==null){
			_name = null;
		}else{
			_name = new String(name);
		}
	}

	public Object getTag(){
		return _tag;
	}

	public void setTag(Object tag){
		if(tag == null){
			_tag = null;
		}else{
			_tag = tag;
		}
	}

	public boolean isEnabled(){
		// A hidden component reports itself disabled even with the enabled bit set.
		return (isVisible() && ((_status & STATUS_BITFIELD_ENABLED) != 0));
	}

	public boolean isPushed(){
		return ((_status & STATUS_BITFIELD_PUSHED) != 0);
	}

	public boolean isVisible(){
		return ((_status & STATUS_BITFIELD_VISIBLE) != 0);
	}
	
	public void setPushed(boolean pushed){
		if(pushed){
			_status |= STATUS_BITFIELD_PUSHED;
		}else{
			_status &= ~STATUS_BITFIELD_PUSHED;
		}
	}

	public void setEnabled(boolean enabled){
		if(enabled){
			_status |= STATUS_BITFIELD_ENABLED;
		}else{
			_status &= ~STATUS_BITFIELD_ENABLED;
		}
	}

	public void setVisible(boolean visible){
		if(visible){
			_status |= STATUS_BITFIELD_VISIBLE;
		}else{
			_status &= ~STATUS_BITFIELD_VISIBLE;
		}
	}

	abstract protected void drawComponent(Canvas cv);

	public void draw(Canvas cv){
		if(isVisible()){
			// Translate then clip, so drawComponent paints from (0,0) within width by height; save
			// and restore undo both for whatever draws next.
			cv.save();
			cv.translate(_x, _y);
			cv.clipRect(0, 0,  _width, _height);

			drawComponent(cv);

			cv.restore();
		}
	}

	public void setX(int x){
		setPosition(x, _y);
	}

	public void setY(int y){
		setPosition(_x, y);
	}

	public void setPosition(int x, int y){
		_x = x;
		_y = y;

		if(_component_init_region != null){
			// Copy before translating so the origin-based region is never moved; translating it in
			// place would add the offset again on each call.
			_component_region = new Region(_component_init_region);
			_component_region.translate(_x, _y);
		}

		onComponentMoved(_x, _y);
	}

	public Rect getRect(){
		// Relies on the region built by setPosition; before that _component_region is null.
		return _component_region.getBounds();
	}

	public boolean contains(int x, int y){
		return (_component_region != null && isVisible()) ? _component_region.contains(x,y) : false;		
	}

	// These methods are invoked when this component is Touch Event raised.
	public void onTouchDown(int x, int y){
		if(isVisible() && contains(x, y)){
			// Hooks get local coordinates: a component at (10,20) touched at (15,25) receives
			// (5,5).
			onComponentTouchedDown(x - _x, y - _y);

			_touch_down_start_x = x;
			_touch_down_start_y = y;
			_touch_down_prev_x = x;
			_touch_down_prev_y = y;
		}
	}

	public void onTouchMove(int x, int y){
		if(isVisible() && contains(x, y)){
			// prev is updated after the hook, so during the hook it still holds the previous
			// point.
			onComponentTouchedMove(x - _x, y - _y);
			_touch_down_prev_x = x;
			_touch_down_prev_y = y;
		}
	}


	public void onTouchUp(int x, int y){
		if(isVisible() && contains(x, y)){
			onComponentTouchedUp(x - _x, y - _y);
			_touch_down_prev_x = x;
			_touch_down_prev_y = y;
		}
	}

	public interface OnClickedListener {
		public void onClickedHandler(ScreenComponent comp);		
	}


	// These methods are invoked automatically.
	protected void onComponentMoved(int x, int y){}
	protected void onComponentTouchedDown(int x, int y){}
	protected void onComponentTouchedUp(int x, int y){}
	protected void onComponentTouchedMove(int x, int y){}
}
