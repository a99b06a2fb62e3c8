/*
 * Base class for drawable, touchable screen elements that belong to a TacticsBossMainView. It
 * keeps position, size and a hit region in the parent's coordinates, with the pushed, enabled and
 * visible flags packed into one bit field. draw() translates and clips the canvas before the
 * subclass's drawComponent runs. The touch entry points hit-test against the region, convert to
 * local coordinates and forward to the protected onComponentTouched hooks. The hit region is built
 * from the size only when a position is set, so setSize must come before setPosition, and a later
 * resize needs another setPosition.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

abstract class TacticsBossScreenComponent
{
	/**
	 * Flags combined in _status; a new component starts enabled and visible but not pushed.
	 */
	public static final int STATUS_BITFIELD_PUSHED = 1; 
	public static final int STATUS_BITFIELD_ENABLED = 2;
	public static final int STATUS_BITFIELD_VISIBLE = 4;
	
	protected TacticsBossMainView _root_screen;
	/**
	 * _x and _y are the top-left corner in the parent's coordinates; the touch start and previous
	 * points are stored in parent coordinates as well.
	 */
	protected int _x, _y, _width, _height, _dx, _dy;
	protected int _touch_down_start_x, _touch_down_start_y;
	protected int _touch_down_prev_x, _touch_down_prev_y; 
	protected long _touch_start_ms;
	private String _name; 
	private Object _tag; 
	private int _status;
	
	protected OnClickedListener _onClickedListener; 
	
	/**
	 * _component_init_region is the size-only region at the origin; _component_region is a copy of
	 * it moved to _x/_y and stays null until setPosition runs after a size is set.
	 */
	private Region _component_region, _component_init_region;
	
	public TacticsBossScreenComponent(TacticsBossMainView root)
	{
		_root_screen = root;
		_component_region = null;
		_status = (STATUS_BITFIELD_ENABLED | STATUS_BITFIELD_VISIBLE);
	}
	
	public TacticsBossMainActivity getMainActivity()
	{
		return _root_screen.getMainActivity();
	}
	
	public OnClickedListener getOnClickedListener()
	{
		return _onClickedListener;
	}
	
	public void setOnClickedListener(OnClickedListener listener)
	{
		_onClickedListener = listener;
	}
	
	public int getWidth()
	{
		return _width;
	}
	
	public int getHeight()
	{
		return _height;
	}

	public void setSize(int in_width, int in_height)
	{
		this._width = in_width;
		this._height = in_height;
		// Only the region at the origin is stored here; the hit region used by contains() is
		// rebuilt on the next setPosition.
		this.setComponentRegion(new Region(0, 0, _width, _height));
		onSizeChanged(in_width, in_height);
	}

	protected void onSizeChanged(int in_width, int in_height)
	{
	}
	
	protected void setComponentRegion(Region r)
	{
		_component_init_region = r;
	}
	
	public TacticsBossMainView getScreen()
	{
		return _root_screen;
	}

	/**
	 * Per-frame update; the container overrides this to update its children before itself.
	 */
	public void process() {
		this.processComponent();
	}

	protected abstract void processComponent();
	
	public int getStatus()
	{
		return this._status;
	}
	
	public String getName() {
		return this._name; 
	}
	
	public void setName(String name) {
		if(name == null) {
			_name = null;
		} else {
			_name = new String(name);
		}
	}
	
	public Object getTag(){
		return this._tag;
	}
	
	public void setTag(Object tag) {
		if(tag == null) {
			_tag = null;
		} else {
			_tag = tag;
		}
	}
	
	/**
	 * A hidden component counts as disabled whatever its enabled bit says.
	 */
	public boolean isEnabled()
	{
		return (this.isVisible() && (_status & STATUS_BITFIELD_ENABLED) != 0) ? true : false;
	}
	
	public boolean isPushed()
	{
		return ((_status & STATUS_BITFIELD_PUSHED) != 0) ? true : false;
	}
	
	public boolean isVisible()
	{
		return ((_status & STATUS_BITFIELD_VISIBLE) != 0) ? true : false;
	}
	
	public void setPushed(boolean in_flag)
	{
		if(in_flag == true) {
			_status |= STATUS_BITFIELD_PUSHED;
		} else {
			_status &= ~STATUS_BITFIELD_PUSHED;
		}
	}
	
	public void setEnabled(boolean in_flag)
	{
		if(in_flag == true) {
			_status |= STATUS_BITFIELD_ENABLED; 
		} else {
			_status &= ~STATUS_BITFIELD_ENABLED;
		}
	}

	public void setVisible(boolean in_flag)
	{
		if(in_flag == true) {
			_status |= STATUS_BITFIELD_VISIBLE; 
		} else {
			_status &= ~STATUS_BITFIELD_VISIBLE;
		}
	}
	
	/**
	 * save and restore keep the translation and clip from affecting later drawing, so
	 * drawComponent draws in local coordinates from (0,0) to (_width,_height).
	 */
	public void draw(Canvas cv)
	{
		if(this.isVisible()) {
			cv.save();
			cv.translate(_x, _y);
			cv.clipRect(0, 0, _width, _height);
			this.drawComponent(cv);
			cv.restore();
		}
	}
	
	protected abstract void drawComponent(Canvas cv);

	public void setX(int x)
	{
		setPosition(x, _y);
	}

	public void setY(int y)
	{
		setPosition(_x,y);
	}
	
	/**
	 * The hit region is copied from the region at the origin before it is moved, so moves do not
	 * add up: a 50x20 component moved to (10,5) and then (30,40) covers (30,40) to (80,60).
	 */
	public void setPosition(int x, int y) {
		this._x = x; this._y = y;
		if(this._component_init_region != null) {
			this._component_region = new Region(this._component_init_region);
			this._component_region.translate(this._x, this._y);
		}
		onComponentMoved(this._x, this._y);
	}
	
	protected void onComponentMoved(int x, int y)
	{
	}
	
	/**
	 * Requires setPosition after setSize; until then the region is null.
	 */
	public Rect getRect()
	{
		return _component_region.getBounds();
	}
	
	/**
	 * A hidden component, or one not yet placed, never reports a hit.
	 */
	public boolean contains(int x, int y)
	{
		if(this._component_region != null && this.isVisible()) {
			return this._component_region.contains(x, y);
		}
		return false;
	}
	
	public void onTouchDown(int in_x, int in_y)
	{
		if(this.isVisible() && contains(in_x, in_y)) {
			// The hook receives local coordinates, while the start point and start time are kept
			// in parent coordinates for onTouchUp.
			this.onComponentTouchedDown(in_x - this._x, in_y - this._y);
			_touch_down_start_x = _touch_down_prev_x = in_x; 
			_touch_down_start_y = _touch_down_prev_y = in_y; 
			_touch_start_ms = _root_screen.getMainActivity().getAppMS();
		}
	}

	protected void onComponentTouchedDown(int in_x, int in_y)
	{
	}
	
	public void onTouchMove(int in_x, int in_y)
	{
		if(this.isVisible() && contains(in_x, in_y)) {
			this.onComponentTouchedMove(in_x - this._x, in_y - this._y);
			_touch_down_prev_x = in_x; 
			_touch_down_prev_y = in_y; 
		}
	}
	
	protected void onComponentTouchedMove(int in_x, int in_y)
	{
	}
	
	public void onTouchUp(int in_x, int in_y)
	{
		if(this.isVisible() && contains(in_x, in_y)) {
			_touch_down_prev_x = in_x; 
			_touch_down_prev_y = in_y; 
			// The deltas are start minus end, so a drag from (100,50) to (130,40) gives dx -30 and
			// dy 10; the elapsed time is cut to int.
			int dms = (int)(_root_screen.getMainActivity().getAppMS() - this._touch_start_ms);
			int dx = this._touch_down_start_x - in_x;
			int dy = this._touch_down_start_y - in_y;
			this.onComponentTouchedUp(in_x - this._x, in_y - this._y, dx, dy, dms);
		}
	}
	
	protected void onComponentTouchedUp(int in_x, int in_y, int in_dx, int in_dy, int in_time_span_ms)
	{
	}
	
	public void onTouchResult(int in_dx, int in_dy, int in_time_span_ms)
	{
	}
	
	public interface OnClickedListener {
		public void onClickedHandler(TacticsBossScreenComponent comp);
	}
}
