/*
 * A button drawn from two bitmaps: the first when enabled, and the second when disabled or pushed.
 * It marks itself pushed on touch-down; on touch-up it clears that flag and notifies the listener
 * stored in its own _listener field, only if it was pushed and is still enabled.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;

public class ImageToggleButton extends ScreenComponent {	
	private OnClickedListener _listener;
	Bitmap _icon_bitmap;
	Bitmap _icon_disabled_bitmap;
	Bitmap _icon_pushed_bitmap;	
    
	public ImageToggleButton(ScreenComponentView view, OnClickedListener listener, Bitmap img_1, Bitmap img_2) {
		super(view);
		_listener = listener;
		// Bitmap.createBitmap(source) gives bitmaps with the same pixels; img_2 backs both the
		// disabled and the pushed look.
		_icon_bitmap = Bitmap.createBitmap(img_1);
		_icon_disabled_bitmap = Bitmap.createBitmap(img_2);
		_icon_pushed_bitmap = Bitmap.createBitmap(img_2);
		
		// Size and touch region come from img_1 alone, while img_2 is drawn at the same origin
		// whatever its size.
		int width = img_1.getWidth();
		int height = img_1.getHeight();
		_width = width;
		_height = height;
		
		setComponentRegion(new Region(0, 0, _width, _height));
		setEnabled(true);
	}
	
	@Override
	protected void processComponent() {
		
	}
	
	@Override
	public void onComponentTouchedDown(int x, int y) {
		// Touch-down only marks the button as pushed; the listener is notified on touch-up.
		if(isEnabled()) {
			setPushed(true);
		}
	}
	
	@Override
	public void onComponentTouchedUp(int x, int y) {
		if(isEnabled()) {
			if(isPushed()) {
				setPushed(false);
				if(_listener != null) {
					_listener.onClickedHandler(this);
				}
			}
		}
	}
	
	@Override
	protected void drawComponent(Canvas cv) {		
		// 0, 1: disabled / 2: enabled / 3: enabled and pushed
		switch(getStatus() & 3) {
		case 1:
		case 0:
			cv.drawBitmap(_icon_disabled_bitmap, 0, 0, null);
			break;
		case 2:
			cv.drawBitmap(_icon_bitmap, 0, 0, null);
			break;
		case 3:
			cv.drawBitmap(_icon_pushed_bitmap, 0, 0, null);
			break;
		default:
			break;
		}
	}
}
