package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;
import android.graphics.Paint;
import java.util.HashMap;

public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver {

	private MainActivity _activity;
	private volatile boolean mExitSwitch = false;

	int _screen_width;
	int _screen_height;

	private int _field_cell_cols;
	private int _field_cell_width;
	private int _field_cell_height;

	private Player[] mPlayerList;

	HashMap<String, Integer> ITEM_NO_DICIONARY;

	private volatile int mAppStatus;

	private volatile long _field_commanded_ms = 0;

	long _touch_start_ms;
	int _touch_start_x;
	int _touch_start_y;

	long mPrevItemButtonClickedMS;

	private long mGameResultMS;
	private String mResultMessage;
	private Paint mResultMessageInPaint;
	private Paint mResultMessageOutPaint;
	private String mResultScoreMessage;
	private Paint mResultScoreMessageInPaint;
	private Paint mResultScoreMessageOutPaint;

	public void drawResult(Canvas cv){
		if((mAppStatus == 10 || mAppStatus == 11) && !mExitSwitch
				&& _activity.getCurrentMS() - mGameResultMS >= 500){
			cv.drawARGB(144, 0, 0, 0);
			if(mResultMessage != null){
				// colour cycles through 16 steps, one step every 100 ms
				int tick = (int)(_activity.getCurrentMS()/100) % 16;
				// At tick 15, alpha reaches 250, so it stays within the 0 to 255 range.
				int a = tick * 12 + 70;
				int r = tick * 12;
				int g = 255 - tick * 4;
				int b = tick * 8 + 128;
				mResultMessageInPaint.setARGB(a, r, g, b);
				int result_y = (int)(_screen_height / 2 - mResultMessageInPaint.getTextSize() / 2.0f);
				cv.drawText(mResultMessage, _screen_width / 2, result_y, mResultMessageInPaint);
				cv.drawText(mResultMessage, _screen_width / 2, result_y, mResultMessageOutPaint);
				if(mResultScoreMessage != null){
					a = tick * 12 + 70;
					r = 224;
					g = 224;
					b = 224;
					mResultScoreMessageInPaint.setARGB(a, r, g, b);
					cv.drawText(mResultScoreMessage, _screen_width / 2,
							(int)(result_y + mResultMessageInPaint.getTextSize() * 1.4), mResultScoreMessageInPaint);
					cv.drawText(mResultScoreMessage, _screen_width / 2,
							(int)(result_y + mResultMessageOutPaint.getTextSize() * 1.4), mResultScoreMessageOutPaint);
				}
			}
		}
	}

	public void onFieldTouchDown(int x, int y){
		_touch_start_x = x;
		_touch_start_y = y;
		_touch_start_ms = _activity.getCurrentMS();
	}

	public void onFieldTouchUp(int x, int y){
		int cell = x/_field_cell_width;
		int row = y/_field_cell_height;

		long ms = _activity.getCurrentMS();

		// A press shorter than 1.8 s may be a swipe-to-turn; longer presses always fall through to
		// a cell tap.
		if(Math.abs(ms - _touch_start_ms)< 1800){
			boolean isTurn = true;
			if(mPlayerList[0].canAction()){
				// a tap on a reachable cell is a move, not a turn
				if(canMove( cell, row))
					isTurn = false;
			}

			int diff_x = _touch_start_x - x;
			int diff_y = _touch_start_y - y;
			double distance = Math.sqrt(diff_x * diff_x + diff_y * diff_y);

			// too short a swipe counts as a tap
			if(distance<_field_cell_width * 0.2)
				isTurn = false;

			if(isTurn){
				int direction = 0;
				// Direction is taken from start minus end, so a swipe right gives a negative
				// diff_x and direction 0; up on screen gives positive diff_y and 90. The dominant
				// axis wins, and a tie goes to the horizontal branch.
				if(Math.abs(diff_x) < Math.abs(diff_y)){
					if(diff_y<0)
						direction = 270;
					else
						direction = 90;
				}
				else{
					if(diff_x<0)
						direction = 0;
					else
						direction = 180;
				}

				String command = "turn";
				String command_param = String.valueOf(direction);
				sendCommand(mPlayerList[0].ID,command, command_param);

				_field_commanded_ms = ms;

				return;
			}
		}

		onCellTouchUp(cell, row);
	}

	public void onCellTouchUp(int col, int row){
		if(mExitSwitch) return;

		if(mAppStatus == 99) return;

		if(mAppStatus == 11){ }

		if(mPlayerList[0].canAction()){
			fieldTouch(col, row);
		}
		else{
			if(mPlayerList[0].StatusList == null) return ;

			for(int i =0; i<mPlayerList[0].StatusList.size();i++){
				PlayerStatus s = mPlayerList[0].StatusList.get(i);
				// While the player cannot act, only a cell marked by a valid status 6 entry reacts
				// to a tap; its first two params are the marked column and row.
				if(s.Valid && s.Status == 6
					&& s.StatusParams!=null &&
					s.StatusParams.length>=2){
					int x = s.StatusParams[0];
					int y = s.StatusParams[1];
					if(x == col && y == row){

						// The mark is used up on the first matching tap, even when no attack is
						// sent or the 300 ms gap blocks the send.
						s.Valid = false;
						String gameCommand = null;
						String gameCommand_param = null;
						int diff_x = col - mPlayerList[0].X;
						int diff_y = row - mPlayerList[0].Y;
						if(diff_x!= 0 || diff_y != 0){
							int direction = 0;
							// Here diff is target minus player, the opposite sign of the swipe
							// case, so the branches are mirrored to keep 0 = right, 90 = up, 180 =
							// left, 270 = down. A tie counts as vertical.
							if(Math.abs(diff_x) > Math.abs(diff_y)){
								if(diff_x<0)
									direction = 180;
								else
									direction = 0;
							}
							else{
								if(diff_y<0)
									direction = 90;
								else
									direction = 270;
							}

							// The attack needs the tapped cell to hold the opponent and the
							// opponent to be exactly one cell away in Manhattan distance, e.g.
							// player (3,4), opponent (3,5).
							if(col == mPlayerList[1].X &&
									row ==  mPlayerList[1].Y &&
									 Math.abs(mPlayerList[0].X -mPlayerList[1].X)
									 +Math.abs(mPlayerList[0].Y -mPlayerList[1].Y)==1){
								gameCommand = "attack";
								gameCommand_param = col + ":" + row+ ":"+direction;
							}
						}

						if(gameCommand!=null){

							long ms = _activity.getCurrentMS();
							if(ms - _field_commanded_ms > 300){
								sendCommand(mPlayerList[0].ID,
								gameCommand, gameCommand_param);

								_field_commanded_ms = ms;
							}

						}
						return;
					}
				}
			}
		}

	}

	private void fieldTouch(int x, int y){
		if(mExitSwitch) return;
		if(mAppStatus == 99) return;

		int cell = x;
		int row = y;

		String gameCommand = null;
		String gameCommand_param = null;

		FieldObject c = getCannon(mPlayerList[0].X, mPlayerList[0].Y);
		// The effect map is row-major, so cell (x, y) is at index cols * y + x; a value of 2 there
		// means the cannon under the player can fire at that cell.
		if(c != null && c.EffectMap[_field_cell_cols * y + x]==2){
			gameCommand = "fire";
			gameCommand_param= mPlayerList[0].X + ":" +mPlayerList[0].Y+":"+x+":"+y;
		}

		if(gameCommand == null){
			int diff_x = cell - mPlayerList[0].X;
			int diff_y = row - mPlayerList[0].Y;
			if(diff_x!= 0 || diff_y != 0){
				int direction = 0;
				if(Math.abs(diff_x) > Math.abs(diff_y)){
					if(diff_x<0)
						direction = 180;
					else
						direction = 0;
				}
				else{
					if(diff_y<0)
						direction = 90;
					else
						direction = 270;
				}

				// A move is tried before an attack, so a reachable cell never turns into an
				// attack.
				if(canMove(cell, row)){
					gameCommand = "move";
					gameCommand_param = cell+ ":" + row+ ":"+direction;

				}
				else if(cell == mPlayerList[1].X &&
						row ==  mPlayerList[1].Y &&
						Math.abs(mPlayerList[0].X -mPlayerList[1].X)
						+Math.abs(mPlayerList[0].Y -mPlayerList[1].Y)+ 1 == 2){
					gameCommand = "attack";
					gameCommand_param = cell + ":" + row+ ":"+direction;
				}
			}
		}
		
		if(gameCommand!=null){

			long ms = _activity.getCurrentMS();
			// Field commands sent closer together than 300 ms are dropped; the turn swipe updates
			// the same timestamp.
			if(ms - _field_commanded_ms > 300){
				sendCommand(mPlayerList[0].ID,gameCommand, gameCommand_param);

				_field_commanded_ms = ms;
			}
		}
	}

	private boolean isOnGamePlaying(){
		return true;
	}


	public void onItemButtonClicked(String text) {
		long ms = _activity.getCurrentMS();
		// Item buttons are throttled to one use per second, and the timestamp is set before the
		// lookup so a press of an unknown item still counts.
		if(isOnGamePlaying() == false ||  
			ms < mPrevItemButtonClickedMS + 1000) return;

		mPrevItemButtonClickedMS = ms;
		// An unknown text gives a null here and throws; numbers below 2 are ignored.
		int no = ITEM_NO_DICIONARY.get(text).intValue();
		if(no >= 2){
			usePlayerItem(no);
		}
	}

	public void onSkillButtonClick() {

		if(isOnGamePlaying() == false ||
			mPlayerList[0].canAction()== false) return;
		long ms = _activity.getCurrentMS();
		// The skill send leaves the command timestamp unchanged, so it does not delay the next
		// field command.
		if(ms - _field_commanded_ms >= 300){
			sendCommand(mPlayerList[0].ID,
						"skill", null);
		}
	}

	/**
	 * Sends a talk message addressed to the opponent.
	 */
	public void talk(int talk) {
		String gameCommand = "talk";
		String gameCommand_param = "" + mPlayerList[1].ID +":"+talk;
		sendCommand(mPlayerList[0].ID,gameCommand, gameCommand_param);
	}

	public void onPotionButtonClick() {
		if(isOnGamePlaying() == false ||
			mPlayerList[0].canAction()== false) return;
		String gameCommand = "item";
		// Item number 1 is the potion, always used on the local player.
		String gameCommand_param = String.valueOf(1) + ":" + mPlayerList[0].ID;
		sendCommand(mPlayerList[0].ID,gameCommand, gameCommand_param);
	}

}
