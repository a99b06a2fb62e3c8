/*
 * Button that draws centered text over the background image handled by ImageIconButton, with text
 * size and placement derived from that image.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * テキストボタンを表すコンポーネントクラス。
 * 背景画像の上にテキストを表示する。
 *
 */
public class TextButton extends ImageIconButton {
	String _text;
	Paint _text_paint;
	int _text_x;
	int _text_y;

	/**
	 * テキストボタンを作成する。
	 * @param screen OS画面ウインドウ
	 * @param listener クリックイベントリスナー
	 * @param text テキスト
	 * @param bg 背景
	 * @param x 表示位置X
	 * @param y 表示位置Y
	 */
	public TextButton(ScreenComponentView screen, ScreenComponent.OnClickedListener listener, String text, Bitmap bg, int x, int y) {
		super(screen, listener, bg, x, y);

		_text = new String(text);
		// Text height is 34% of the image height and its baseline sits at 61%, centered
		// horizontally; e.g. a 100 px tall image gives size 34 at y 61.
		int text_size = (int)(bg.getHeight() * 0.34);
		_text_paint = new Paint();
		_text_paint.setTextSize(text_size);
		_text_paint.setTextAlign(Paint.Align.CENTER);
		_text_paint.setARGB(240,  192, 192, 192);
		_text_paint.setStyle(Paint.Style.FILL);

		_text_x = bg.getWidth() / 2;
		_text_y = (int)(bg.getHeight() * 0.61);

	}

	/**
	 * テキストを取得する。
	 * @return テキスト
	 */
	public String getText() {
		return _text;
	}

	@Override
	protected void drawComponent(Canvas cv) {
		// The background is drawn first so the text stays on top.
		super.drawComponent(cv);
		cv.drawText(_text, _text_x, _text_y, _text_paint);
	}

	@Override
	public void onComponentTouchedDown(int x, int y) {
		// Hidden buttons ignore touch down, so they never show a pressed state.
		if(isVisible()) {
			super.onComponentTouchedDown(x, y);
		}
	}

}
