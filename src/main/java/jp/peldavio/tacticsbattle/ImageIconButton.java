/*
 * A push button that draws one bitmap and calls its OnClickedListener when it is released after a
 * press. The icon is copied at construction into a mutable ARGB_8888 bitmap, which sets the
 * button's size and touch region; with a null icon these are left as the base class has them and
 * nothing is drawn. The look comes from the low two bits of getStatus(): disabled draws the icon
 * dimmed to 75%, enabled draws it unchanged, and enabled and pushed dims it to 50%.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

public class ImageIconButton extends ScreenComponent {
	private Bitmap _iconBitmap;
	private Paint _pushed_paint;
	private Paint _disabled_paint;

	public ImageIconButton(ScreenComponentView screen, ScreenComponent.OnClickedListener listener, Bitmap icon, int x, int y) {
		super(screen);
		_onClickedListener = listener;
		if(icon != null) {
			_iconBitmap = icon.copy(Bitmap.Config.ARGB_8888, true);
			_width = _iconBitmap.getWidth();
			_height = _iconBitmap.getHeight();
			setComponentRegion(new Region(0, 0, _width - 1, _height - 1));
			_disabled_paint = new Paint();
			ColorMatrix pushed_cm = new ColorMatrix();
			// Scales red, green and blue by 0.5 and keeps alpha, which darkens the pressed icon.
			pushed_cm.setScale(0.5f, 0.5f, 0.5f, 1.0f);
			ColorMatrixColorFilter pushed_f = new ColorMatrixColorFilter(pushed_cm);
			_pushed_paint = new Paint();
			_pushed_paint.setColorFilter(pushed_f);
			ColorMatrix da_cm = new ColorMatrix();
			da_cm.setScale(0.75f, 0.75f, 0.75f, 1.0f);
			ColorMatrixColorFilter da_f = new ColorMatrixColorFilter(da_cm);
			_disabled_paint = new Paint();
			_disabled_paint.setColorFilter(da_f);
		}
		setPosition(x, y);
		// Buttons start enabled, so they respond to touch at once.
		setEnabled(true);
	}
	@Override
	public void setOnClickedListener(OnClickedListener listener) {
		_onClickedListener = listener;
	}
	
	@Override
	protected void processComponent() {
		
	}
	
	@Override
	public void onComponentTouchedDown(int x, int y) {	
		if(isEnabled()) {
			setPushed(true);
		}
	}
	
	@Override
	public void onComponentTouchedUp(int x, int y) {
		// A click fires only if a touch-down pushed the button first, and the pushed flag is
		// cleared before the listener runs.
		if(isEnabled()) {
			if(isPushed()) {
				setPushed(false);
				if(_onClickedListener != null) {
					_onClickedListener.onClickedHandler(this);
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
			if(_iconBitmap != null) {
				cv.drawBitmap(_iconBitmap, 0, 0, _disabled_paint);
			}
			break;
		case 2:
			if(_iconBitmap != null) {
				cv.drawBitmap(_iconBitmap, 0, 0, null);
			}
			break;
		case 3:
			if(_iconBitmap != null) {
				cv.drawBitmap(_iconBitmap, 0, 0, _pushed_paint);
			}
			break;
		default:
			break;
		}
	}
}
