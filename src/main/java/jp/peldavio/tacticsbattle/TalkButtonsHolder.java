/*
 * Shows a vertically scrolling list of talk buttons through a fixed clipping window. draw shifts
 * the children by the scroll offset, and the touch handlers subtract the same offset so hit tests
 * match. A touch down resets drag state and presses the topmost hit child. A move past a threshold
 * turns into scrolling through setScrollY. A touch up then either delivers a click or, after a
 * drag, only releases the buttons.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;

/**
 * トークを選択するボタン群のホルダークラス
 *
 */
public class TalkButtonsHolder extends ScreenComponentContainer {

	/**
	 * Always between -(_height - _view_height) and 0; more negative values reveal content further
	 * down.
	 */
	private int _scroll_y = 0;
	private int _view_width;
	private int _view_height;
	private boolean _moving;

	public TalkButtonsHolder(ScreenComponentView screen) {
		super(screen);
	}

	/**
	 * 表示上のサイズ(コンポーネントがHolderの外に表示される場合の処理のため。<br>
	 * クリッピングの領域を設定)
	 * @param width
	 * @param height
	 */
	public void setViewSize(int width, int height) {
		_view_width = width;
		_view_height = height;
	}

	/**
	 * 縦方向のスクロール位置を変更する。
	 * @param sy
	 */
	public void setScrollY(int sy) {
		// Example: _height 500 and _view_height 300 allow offsets from -200 to 0, so sy -250
		// becomes -200 and sy 30 becomes 0.
		if(_height < _view_height) {
			_scroll_y = 0;
			return;
		}

		// Scrolling is clamped to the top (0) and to the end of the content.
		_scroll_y = sy;
		if(_scroll_y > 0) _scroll_y = 0;
		if(_scroll_y < -(_height - _view_height)) {
			_scroll_y = -(_height - _view_height);
		}
	}

	@Override
	public void draw(Canvas cv) {
		if(isVisible()) {
			cv.save();
			cv.translate(_x, _y + _scroll_y);
			// In the translated frame this rectangle maps back onto the holder's fixed window, so
			// the same area stays visible at any offset.
			cv.clipRect(0, -_scroll_y, _view_width, -_scroll_y + _view_height);

			drawComponent(cv);
			for(int i = 0; i < _component_list.size(); i ++) {
				ScreenComponent comp = _component_list.get(i);
				if(comp != null) {
					comp.draw(cv);
				}
			}

			cv.restore();
		}
	}

	@Override
	public void onTouchDown(int x, int y) {
		// Every child is cast to TextButton below, so the list must hold only TextButtons.
		if(isVisible() && contains(x, y)) {
			int child_x = x - _x;
			int child_y = y - (_y + _scroll_y);

			_touch_down_start_x = x;
			_touch_down_start_y = y;
			// A touch up reaches this holder only inside it, so a drag that ended outside is
			// cleared here.
			for(int i = 0; i < _component_list.size(); i ++) {
				((TextButton)_component_list.get(i)).setPushed(false);
			}
			_touch_down_prev_y = 0;
			_moving = false;

			boolean processed = false;
			// Search from the last added child backward so the one drawn on top gets the touch.
			for(int i = 0; i < _component_list.size(); i ++) {
				ScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
				if(comp == null) continue;

				if(comp.contains(child_x, child_y)) {
					comp.onTouchDown(child_x, child_y);
					processed = true;
					break;
				}
			}

			if(!processed) {
				super.onTouchDown(x, y);
			}
		}
	}

	@Override
	public void onTouchUp(int x, int y) {
		if(isVisible() && contains(x, y)) {
			// After a drag the release is not a click, so the buttons are only reset.
			if(!_moving) {
				int child_x = x - _x;
				int child_y = y - (_y + _scroll_y);
				boolean processed = false;
				for(int i = 0; i < _component_list.size(); i ++) {
					ScreenComponent comp = _component_list.get(_component_list.size() - 1 - i);
					if(comp == null) continue;
					if(comp.contains(child_x, child_y)) {
						comp.onTouchUp(child_x, child_y);
						processed = true;
						break;
					}
				}
				if(!processed) {
					super.onTouchUp(x, y);
				}
			} else {
				for(int i = 0; i < _component_list.size(); i ++) {
					TextButton  comp = (TextButton)_component_list.get(i);
					comp.setPushed(false);
				}
			}
			_touch_down_prev_y = 0;
			_moving = false;
		}
	}

	@Override
	public void onTouchMove(int x, int y) {
		if(isVisible()) {
			onComponentTouchedMove(x, y);
			_touch_down_prev_y = y;
		}
	}

	@Override
	public void onComponentTouchedMove(int x, int y) {
		// A zero means no move has been seen since touch down; onTouchMove stores y after this
		// call, so the first move only seeds it. Scrolling starts once the finger is a tenth of
		// the view height from the start, e.g. 40 px for a 400 px window. It then moves 1.25 times
		// the finger, so an 8 px step scrolls 10 px.
		if(_touch_down_prev_y != 0) {
			if(_moving || Math.abs(y - _touch_down_start_y) >= _view_height / 10.0) {
				_moving = true;
				int dy = (int)((y - _touch_down_prev_y) * 1.25);

				setScrollY(_scroll_y + dy);
			}
		}
	}

}
