/*
 * Image button that also draws a centred caption over its image in a given colour, with the text
 * size and position taken from the image's dimensions.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class TacticsBossTextButton extends TacticsBossImageIconButton {

	int _text_x;
	int _text_y;
	String _text;

	Paint _text_paint;

	public TacticsBossTextButton(TacticsBossMainView _screen, OnClickedListener _listener, String _text, Bitmap _image, int _x, int _y, int _color) {
		super(_screen, _listener, _image, _x, _y);

		this._text = new String(_text);

		// For a 120-wide, 100-high image: text size 34, drawn at x 60 and baseline y 61, centred
		// horizontally by the CENTER alignment.
		int text_size = (int)((double)_image.getHeight() * 0.34);

		_text_paint = new Paint();
		_text_paint.setTextSize(text_size);
		_text_paint.setTextAlign(Paint.Align.CENTER);
		_text_paint.setColor(_color);
		_text_paint.setStyle(Paint.Style.FILL);

		_text_x = _image.getWidth() / 2;
		_text_y = (int)((double)_image.getHeight() * 0.61);

	}

	public String getText() {
		return _text;
	}

	@Override
	protected void drawComponent(Canvas cv) {
		super.drawComponent(cv);

		cv.drawText(_text, _text_x, _text_y, _text_paint);
	}

	@Override
	public void onComponentTouchedDown(int _x, int _y) {
		if (isVisible()) {
			super.onComponentTouchedDown(_x, _y);
		}
	}

}
