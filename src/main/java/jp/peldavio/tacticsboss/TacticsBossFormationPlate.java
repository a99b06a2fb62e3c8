/*
 * Draws a rounded black plate with a light grey frame that holds three text buttons in one row,
 * and turns a tap on a button into a formation command for the game view. The buttons are built
 * the first time onSizeChanged runs. After that, setEnabled chooses which buttons can be tapped,
 * and onClickedHandler shows only the tapped button as pushed.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class TacticsBossFormationPlate extends TacticsBossScreenComponentContainer implements TacticsBossScreenComponent.OnClickedListener {

	private Paint _bg_paint;
	private Paint _frame_paint;
	private Path _bg_path;
	/**
	 * Route to the game view that receives the formation commands.
	 */
	private TacticsBossContentsView _listener;
	/**
	 * Filled once by onSizeChanged. Indexes 0, 1 and 2 send formation:1, formation:2 and
	 * formation:0.
	 */
	private TacticsBossTextButton[] _button_array;
	private int _enabled;

	public TacticsBossFormationPlate(TacticsBossContentsView listener, TacticsBossMainView screen, int width, int height) {

		super(screen);
		_listener = listener;
		_bg_paint = new Paint();
		_bg_paint.setARGB(0xff, 0x00, 0x00, 0x00);
		_bg_paint.setStyle(Paint.Style.FILL);
		_frame_paint = new Paint();
		_frame_paint.setARGB(0xff, 0xe0, 0xe0, 0xe0);
		_frame_paint.setStyle(Paint.Style.STROKE);
		setSize(width, height);
		
	}

	@Override
	protected void onSizeChanged(int width, int height) {

		super.onSizeChanged(width, height);
		_bg_path = new Path();
		// The corner radius uses integer division, so width 400 gives 20. The path is rebuilt on
		// every size change, but the buttons below are made only once, so later size changes keep
		// their first size and position.
		_bg_path.addRoundRect(new RectF(0, 0, width - 1, height - 1), width / 20, width / 20, Path.Direction.CW);
		if (_button_array == null) {
			_button_array = new TacticsBossTextButton[3];
			int button_width;
			int button_height;
			int button_gap;
			button_width = width / 4;
			button_height = (int)(button_width * 0.3);
			String[] label_array = new String[3];
			if (getMainActivity().getLang() == 0) {
				label_array[0] = "攻撃陣形";
				label_array[1] = "防御陣形";
				label_array[2] = "陣形解除";
			} else {
				label_array[0] = "攻撃陣形";
				label_array[1] = "防御陣形";
				label_array[2] = "陣形解除";
			}
			// Example for width 400: each button is 100 by 30 and the gap is (400 - 300) / 6 = 16,
			// so the buttons start at x 16, 132 and 248 and are centred vertically.
			button_gap = (width - button_width * label_array.length) / 6;
			int curr_x = 0;
			for (int i = 0; i < 3; i++) {
				Bitmap button_bg = Bitmap.createBitmap(button_width, button_height, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas(button_bg);
				cv.drawARGB(0xff, 0xff, 0xff, 0xff);
				TacticsBossTextButton button = new TacticsBossTextButton(_root_screen, this, label_array[i], button_bg, button_width, button_height, Color.argb(255, 64, 128, 32));
				curr_x = i * button_width + (i + 1) * button_gap;
				addComponent(button, curr_x, (height - button_height) / 2);
				// The tag holds the button's index, but the click handler below matches buttons by
				// reference.
				button.setTag(new Integer(i));
				_button_array[i] = button;
			}
		}
		
	}
	
	/**
	 * 0 disables all three buttons, 1 enables only the first two, 2 only the third, and 3 all of
	 * them. Any other value changes nothing. This needs the buttons that onSizeChanged builds.
	 */
	public void setEnabled(int enabled) {
		
		switch (enabled) {
		case 0:
			_button_array[0].setEnabled(false);
			_button_array[1].setEnabled(false);
			_button_array[2].setEnabled(false);
			break;
		case 1:
			_button_array[0].setEnabled(true);
			_button_array[1].setEnabled(true);
			_button_array[2].setEnabled(false);
			break;
		case 2:
			_button_array[0].setEnabled(false);
			_button_array[1].setEnabled(false);
			_button_array[2].setEnabled(true);
			break;
		case 3:
			_button_array[0].setEnabled(true);
			_button_array[1].setEnabled(true);
			_button_array[2].setEnabled(true);
			break;
		}
	}
	
	@Override
	protected void drawComponent(Canvas cv) {
		
		// The fill comes before the stroke on the same path, so the frame lies over the
		// background.
		cv.drawPath(_bg_path, _bg_paint);
		cv.drawPath(_bg_path, _frame_paint);
		
	}

	@Override
	public void onClickedHandler(TacticsBossScreenComponent component) {
		
		// Stays -1 when the component is not one of these buttons; then every button is unpushed
		// and no command is sent.
		int index = -1;
		for (int i = 0; i < _button_array.length; i++) {
			if (component == _button_array[i]) {
				component.setPushed(true);
				index = i;
			} else {
				_button_array[i].setPushed(false);
			}
		}
		if (index >= 0) {
			switch (index) {
			case 0:
				_listener.getDisplay().getGameView().onCommand("formation:1");
				break;
			case 1:
				_listener.getDisplay().getGameView().onCommand("formation:2");
				break;
			case 2:
				_listener.getDisplay().getGameView().onCommand("formation:0");
				break;
			}
		}

	}

}
