/*
 * Holds a vertically scrollable list of text buttons drawn inside a fixed view window. _scroll_y
 * is zero or negative and shifts the content up; draw translates and clips by it, and the touch
 * handlers subtract it to map screen points into content space. A touch down arms the drag,
 * onTouchMove scrolls once the finger passes a threshold, and onTouchUp either taps the topmost
 * button under the finger or, after a drag, just releases all buttons.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Canvas;

public class TacticsBossTalkButtonsHolder extends TacticsBossScreenComponentContainer {

	private int _view_width;
	private int _view_height;
	private int _scroll_y;
	private boolean _moving;

	public TacticsBossTalkButtonsHolder(TacticsBossMainView _screen) {
		super(_screen);
		_scroll_y = 0;
	}

	public void setViewSize(int _width, int _height) {
		_view_width = _width;
		_view_height = _height;
	}

	public void setScrollY(int _y) {
		// Content shorter than the view can't scroll. Otherwise the offset is kept in [-(_height -
		// _view_height), 0]; with _height 1000 and _view_height 400, a request of -700 becomes
		// -600 and 50 becomes 0.
		if (_height < _view_height) {
			_scroll_y = 0;
			return;
		}

		_scroll_y = _y;
		if (_scroll_y > 0) {
			_scroll_y = 0;
		}
		if (_scroll_y < -(_height - _view_height)) {
			_scroll_y = -(_height - _view_height);
		}
	}

	@Override
	public void draw(Canvas cv) {
		if (isVisible()) {
			cv.save();
			cv.translate(_x, _y + _scroll_y);
			// The clip is in content coordinates after the translate: at _scroll_y -200 it keeps
			// content rows 200 to 600 for a 400-high view, which land on screen rows _y to _y +
			// 400.
			cv.clipRect(0, -_scroll_y, _view_width, -_scroll_y + _view_height);
			drawComponent(cv);
			for (int i = 0; i < _component_list.size(); i++) {
				TacticsBossScreenComponent comp = _component_list.get(i);
				if (comp != null) {
					comp.draw(cv);
				}
			}
			cv.restore();
		}
	}

	@Override
	public void onTouchDown(int _x, int _y) {
		if (isVisible()) {
			if (contains(_x, _y)) {
				// The containers pass a touch up only inside this holder, so a drag that ended
				// outside is cleared here.
				for (int i = 0; i < _component_list.size(); i++) {
					// Casts every child, so all children must be non-null TacticsBossTextButton
					// instances.
					TacticsBossTextButton text_button = (TacticsBossTextButton) _component_list.get(i);
					text_button.setPushed(false);
				}
				// A zero _touch_down_prev_y marks that no move has been seen since this touch
				// down, so the first onTouchMove only records its y.
				_touch_down_prev_y = 0;
				_moving = false;
				int x = _x - this._x;
				int y = _y - (this._y + _scroll_y);
				_touch_down_start_x = _x;
				_touch_down_start_y = _y;
				boolean inner_touched = false;
				for (int i = 0; i < _component_list.size(); i++) {
					// Children are tried from last to first, so the one added last, which is drawn
					// on top, gets the touch, and only that one.
					TacticsBossScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
					if (comp != null) {
						if (comp.contains(x, y)) {
							comp.onTouchDown(x, y);
							inner_touched = true;
							break;
						}
					}
				}

				if (inner_touched == false) {
					super.onTouchDown(_x, _y);
				}
			}
		}
	}

	@Override
	public void onTouchUp(int _x, int _y) {
		if (isVisible()) {
			if (contains(_x, _y)) {
				// After a drag the lift is not a tap: buttons are only released, so no button
				// reacts to the end of a scroll.
				if (!_moving) {
					int x = _x - this._x;
					int y = _y - (this._y + _scroll_y);
					boolean inner_touched = false;
					for (int i = 0; i < _component_list.size(); i++) {
						TacticsBossScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
						if (comp != null) {
							if (comp.contains(x, y)) {
								comp.onTouchUp(x, y);
								inner_touched = true;
								break;
							}
						}
					}
					if (inner_touched == false) {
						super.onTouchUp(_x, _y);
					}
				} else {
					for (int i = 0; i < _component_list.size(); i++) {
						TacticsBossTextButton text_button = (TacticsBossTextButton) _component_list.get(i);
						text_button.setPushed(false);
					}
				}
				_touch_down_prev_y = 0;
				_moving = false;
			}
		}
	}

	@Override
	public void onTouchMove(int _x, int _y) {
		if (isVisible()) {
			onComponentTouchedMove(_x, _y);
			_touch_down_prev_y = _y;
		}
	}

	@Override
	public void onComponentTouchedMove(int _x, int _y) {
		if (_touch_down_prev_y != 0) {
			// Scrolling starts only once the finger is at least a tenth of the view height from
			// where it went down, 40 pixels for a 400-high view, and then stays on until the next
			// touch down or up.
			if (_moving || !(Math.abs(_y - _touch_down_start_y) < (_view_height / 10.0))) {
				_moving = true;
				// Content follows the finger at 1.25 times its movement since the last move event,
				// so a 20 pixel drag down adds 25 to _scroll_y before clamping.
				int add_y = (int) ((_y - _touch_down_prev_y) * 1.25);
				setScrollY(_scroll_y + add_y);
			}
		}
	}

}
