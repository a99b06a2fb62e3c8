/*
 * Hosts the battle field screen. It draws a background bitmap and asks GameMain to draw the game,
 * then overlays a countdown timer, a translucent message log box and the result. It also forwards
 * field touches to GameMain. The constructor sizes everything from the game's cell width and the
 * view width, and adds a TalkPanel and an ItemHolder as children; the end button is built up front
 * but is only added as a child by showEndButton. processComponent refreshes the timer string and
 * its colors every tenth call, and drawComponent paints whatever text it last produced.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.ArrayList;

import jp.peldavio.dorakenbrowser2.R;

public class FieldView extends ScreenComponentContainer implements ScreenComponent.OnClickedListener {
	
	public static final int FIELDVIEW_STATE_CREATING = 0x0000;
	public static final int FIELDVIEW_STATE_CREATED = 0x0001;

	
	private GameMain _game;
	private int _cell_width, _cell_height;
	private TalkPanel _talk_panel;
	private ItemHolder _items_holder;
	private ImageIconButton _end_button;
	private Bitmap mBG;
	/**
	 * Vertical pitch of message log rows; row i is drawn with its baseline at mMessageLineHeight *
	 * (i + 1).
	 */
	private int mMessageLineHeight;
	private Rect mMessageRect;
	/**
	 * Four text paints indexed by the leading digit of each message fragment; see drawComponent.
	 */
	private Paint[] mMessageTextPaintList;
	private Paint mMessageBGPaint;
	private int mTimeInfoTextSize;
	/**
	 * Offset in pixels of the shadow copy of the timer text, which is drawn below and to the right
	 * of the main text.
	 */
	private int mTimeInfoTextDifSize;
	private Paint mTimeInfoUnderPaint;
	private Paint mTimeInfoPaint;
	/**
	 * Last formatted countdown such as "1:30"; it is null until the first processComponent call,
	 * and drawComponent skips the timer while it is null.
	 */
	private String mTimeInfo;
	private int _time_x;
	/**
	 * Counts processComponent calls so that the timer is recomputed only on every tenth call.
	 */
	private int _process_count;

	public FieldView(ScreenComponentView screen, GameMain game, int width, int height, int x, int y) {
		super(screen);
		_game = game;
		_width = width;
		_height = height;
		// The touch region covers the view in its own coordinates, starting at 0,0.
		setComponentRegion(new Region(0, 0, _width - 1, _height - 1));
		setPosition(x, y);
		
		//Create Field
		_cell_width = _game.getFieldCellWidth();
		_cell_height = _game.getFieldCellHeight();
		
		//Create EndButton
		Bitmap end_icon;
		if (_game.getActivity().getLang() == 0) {
			end_icon = BitmapFactory.decodeResource(_game.getActivity().getResources(), R.drawable.end_button_ja);
		} else {
			end_icon = BitmapFactory.decodeResource(_game.getActivity().getResources(), R.drawable.end_button_en);
		}
		// The end button is 2.5 cells wide and half as tall; a 40 pixel cell gives 100 by 50.
		int end_button_width = (int) (_cell_width * 2.5);
		int end_button_height = (int) (end_button_width * 0.5);
		Bitmap end_button_icon;
		// The decoded bitmap is reused when it already has the target size. Otherwise a scaled
		// copy is made and the decoded one is recycled, since only the scaled copy is kept.
		if ((end_icon.getWidth() == end_button_width) && 
				end_icon.getHeight() == end_button_height) {
			end_button_icon = end_icon;
		} else {
			//Scale end_button_icon image to end_button_width X end_button_height
			end_button_icon = Bitmap.createScaledBitmap(end_icon, end_button_width, end_button_height, true);
			//Recycle original bitmap
			end_icon.recycle();
		}
		// The button is created with this view as its click listener but is not added as a child
		// here; showEndButton places and adds it.
		_end_button = new ImageIconButton(screen, this, end_button_icon, 0, 0);
		
		
		//Create Talkbox
		_talk_panel = new TalkPanel(screen);
		// The talk panel starts centered horizontally, with its top at the view's bottom edge.
		addComponent(_talk_panel, (_width - _talk_panel.getWidth()) / 2, _height);
		
		//Create ItemHolder
		_items_holder = new ItemHolder(screen, this);
		// The item holder is aligned to the bottom edge and shifted left by 12% of the view width;
		// ItemHolder slides itself relative to this position.
		addComponent(_items_holder, - (int) (_width * 0.12),
				_height - _items_holder.getHeight());
		
		// Message text scales with the cell width: a 40 pixel cell gives text size 15, a line
		// height of 16 and a log box 240 wide by 100 tall.
		int message_text_size = _cell_width / 3 + 2;
		mMessageLineHeight = (int) (message_text_size * 1.1);
		mMessageRect = new Rect(0, 0, message_text_size * 16, (int) (mMessageLineHeight * 6.25));
		mMessageTextPaintList = new Paint[4];
		mMessageBGPaint = new Paint();
		mMessageBGPaint.setStyle(Style.FILL);
		mMessageBGPaint.setARGB(0x80, 0x00, 0x00,0x00);
		// Index 0 is white; indexes 1 to 3 are tinted variants chosen by a fragment's leading
		// digit.
		mMessageTextPaintList[0] = new Paint();
		mMessageTextPaintList[0].setStyle(Style.FILL);
		mMessageTextPaintList[0].setARGB(0xff, 0xff, 0xff, 0xff);
		mMessageTextPaintList[0].setTextSize(message_text_size);
		mMessageTextPaintList[1] = new Paint();
		mMessageTextPaintList[1].setStyle(Style.FILL);
		mMessageTextPaintList[1].setARGB(0xff, 0xa0, 0xc0, 0xff);
		mMessageTextPaintList[1].setTextSize(message_text_size);
		mMessageTextPaintList[2] = new Paint();
		mMessageTextPaintList[2].setStyle(Style.FILL);
		mMessageTextPaintList[2].setARGB(0xff, 0xc0, 0xff, 0xa0);
		mMessageTextPaintList[2].setTextSize(message_text_size);
		mMessageTextPaintList[3] = new Paint();
		mMessageTextPaintList[3].setStyle(Style.FILL);
		mMessageTextPaintList[3].setARGB(0xff, 0x80, 0xff, 0x80);
		mMessageTextPaintList[3].setTextSize(message_text_size);
		
		// Timer size follows the view width: a 480 pixel view gives text size 27 and a shadow
		// offset of 2.
		mTimeInfoTextSize = width / 22 + 6;
		mTimeInfoTextDifSize = mTimeInfoTextSize / 18 + 1;
		mTimeInfoUnderPaint = new Paint();
		mTimeInfoUnderPaint.setStyle(Style.FILL);
		mTimeInfoUnderPaint.setTextSize(mTimeInfoTextSize);
		mTimeInfoUnderPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		mTimeInfoUnderPaint.setTextAlign(Align.LEFT);
		mTimeInfoPaint = new Paint();
		mTimeInfoPaint.setStyle(Style.FILL);
		mTimeInfoPaint.setTextSize(mTimeInfoTextSize);
		mTimeInfoPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		mTimeInfoPaint.setTextAlign(Align.LEFT);
		// If "2:00" measures 60 pixels, time_width is 90 and the timer starts 90 pixels from the
		// right edge.
		int time_width = (int)(mTimeInfoPaint.measureText("2:00") * 1.5f);
		_time_x = width - time_width;

		_process_count = 0;

	}
	
	public void setInGame(boolean inGame) {
		if(_talk_panel != null) {
			_talk_panel.setVisible(inGame);
		}
		if(_items_holder != null) {
			_items_holder.setVisible(inGame);
		}
	}
	
	public TalkPanel getTalkPanel() {
		return _talk_panel;
	}
	
	public ItemHolder getItemHolder() {
		return _items_holder;
	}
	
	public void setBG(Bitmap bg) {
		mBG = bg;
	}
	
	@Override
	public void processComponent() {
		// Nothing is updated once the activity's Exit flag is set.
		if(MainActivity.instance != null && MainActivity.instance.Exit) {
			return;
		}
		// Between updates, the previous string and colors stay in place.
		if(_process_count % 10 == 0) {
		// Remaining time in milliseconds is the total game time minus the elapsed time.
		int time = _game.getGameTimeMS() - _game.getGameMS();
		// While getSTStatus() is below 31, the countdown is held at 90000 ms, which shows as 1:30.
		if(MainActivity.instance.getSTStatus() < 31) {
			time = 90000;
		}
		// Negative remainders clamp to 0, so the display stops at 0:00.
		if(time < 0) {
			time = 0;
		}
		// For 75500 ms this gives min 1 and sec 15, formatted as "1:15".
		int min = time / 60000;
		int sec = (time / 1000) % 60;
		mTimeInfo = String.format("%d:%02d", min, sec);
		if(mTimeInfoPaint != null) {
			// Under 30 seconds, the colors turn red in odd 300 ms slots of elapsed game time, so
			// the timer blinks; the phase is sampled only on the tenth-call updates.
			if(time < 30000 &&
					(_game.getGameMS() / 300) % 2 == 1) {
				// 赤く点滅
				mTimeInfoUnderPaint.setARGB(0xff,0x70,0x30,0x20);
				mTimeInfoPaint.setARGB(0xff,0xe0,0x60,0x40);
			} else {
				mTimeInfoUnderPaint.setARGB(0xff,0x80,0x80,0x80);
				mTimeInfoPaint.setARGB(0xff,0xff,0xff,0xff);
			}
		}
		}
		++_process_count;
		
	}
	
	
	@Override
	public void drawComponent(Canvas cv) {		
		if(mBG != null || MainActivity.instance == null) {
			cv.drawBitmap(mBG, 0f, 0f, null);
		}
		// The game is drawn after the background and before the timer, messages and result, so
		// each later layer covers the earlier ones.
		_game.drawGame(cv);
		// The timer appears once getSTStatus() reaches 30. The shadow copy is drawn first, offset
		// by mTimeInfoTextDifSize, and the main text goes on top.
		if(MainActivity.instance.getSTStatus() >= 30 && mTimeInfo != null) {
			cv.drawText(mTimeInfo, _time_x + mTimeInfoTextDifSize, mTimeInfoTextSize + mTimeInfoTextDifSize, mTimeInfoUnderPaint);
			cv.drawText(mTimeInfo, _time_x, mTimeInfoTextSize, mTimeInfoPaint);
		}
		ArrayList<EventLogItem> messages = GameMain.instance.getMessageList();
		// The log box background is drawn even when there are no messages.
		cv.drawRect(mMessageRect, mMessageBGPaint);
		if(messages != null && messages.size() > 0) {
			for(int i=0; i < messages.size(); ++i) {
				EventLogItem mi;
				// Row 0 shows the list's last entry, and earlier entries go downward.
				mi = messages.get(messages.size() - 1 - i);
				int x = 0;
				// Each message is an array of fragments drawn side by side on one row; x advances
				// by each drawn fragment's width.
				for(int j=0; j < mi.Message.length; ++j) {
					String ms = mi.Message[j];
					if(ms == null) {
						continue;
					}
					// Fragments of two characters or fewer have no text after the two-character
					// prefix and are skipped.
					if(ms.length() <= 2) {
						continue;
					}
					// The first character selects the text color
					if(ms.charAt(0) < '0' ||
							ms.charAt(0) > '9') {
						continue;
					}
					int color = ms.charAt(0) - '0';
					Paint p = mMessageTextPaintList[color];
					// The prefix is dropped: for a fragment "2_Hit", the text "Hit" is drawn with
					// paint 2 at x + 12.
					cv.drawText(mi.Message[j].substring(2), x + 12, mMessageLineHeight * (i + 1), p);
					x += p.measureText(mi.Message[j].substring(2));
				}
			}
		}
		
		// The result layer is drawn last, above the message log.
		_game.drawResult(cv);
	}
	

	/**
	 * Centers the end button in this view and adds it as a child; the button is not shown before
	 * this call.
	 */
	public void showEndButton() {
		int x = _width / 2 - _end_button.getWidth() / 2;
		int y = _height / 2 - _end_button.getHeight() / 2;
		addComponent(_end_button, x, y);
	}

	@Override
	public void onComponentTouchedDown(int x, int y) {
		// Field touches are passed straight to GameMain.
		_game.onFieldTouchDown(x, y);
	}
	
	@Override
	public void onComponentTouchedUp(int x, int y) {
		_game.onFieldTouchUp(x, y);
	}

	@Override
	public void onClickedHandler(ScreenComponent comp) {
		// A click on the end button quits the game through the activity, passing true.
		if(comp == _end_button) {
			_game.getActivity().quitGame(true);	
		}
	}
}
