/*
 * Draws the battle field on a SurfaceView and turns finger releases into cell touches for
 * GameMain. The first surfaceChanged tells the activity the view is ready and creates the time
 * paints. After that, every update recomputes the remaining-time label and paints one frame
 * through lockCanvas. Each frame layers the background colour and bitmap, then the game, the time
 * label, the message panel and the result dialog, in that order. update and paint are synchronized
 * on the view, so frames from different threads do not interleave.
 */
package jp.peldavio.rtb_battle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class FieldView extends SurfaceView implements SurfaceHolder.Callback {
	public static final int FIELDVIEW_STATE_CREATING = 0;
	public static final int FIELDVIEW_STATE_CREATED = 1;
	
	private MainActivity mActivity;
	private GameMain mGame;
	private SurfaceHolder mHolder;
	private int mStatus;
	private Bitmap mBG;
	
	// タイムゲージ関連
	private Rect mTimeGageRect;
	private Paint mTimeGageBGPaint,mTimeGagePaint;
	private String mTimeInfo;
	private float mRestTimeRate;
	private Paint mTimeInfoPaint;
	private int mTimeInfoTextSize;
	private int mTimeLabelX, mTimeLabelY;
	
	private Paint mDebugInfoPaint;
	
	// メッセージ表示部分関連
	private int mMessageLineHeight;				// 1行の高さ
	private Rect mMessageRect;					// 全体Rect
	private Paint mMessageBGPaint;				// 背景
	private Paint mMessageTextPaintList[];		// メッセージテキスト色リスト
	
	/**
	 * フィールドの描画を制御するペイン
	 */
	public FieldView(MainActivity activity,GameMain game){
		super(activity);

		mActivity = activity;
		mGame = game;

		// デバッグ用
		mDebugInfoPaint = new Paint();
		mDebugInfoPaint.setStyle(Style.FILL);
		mDebugInfoPaint.setARGB(255,224,192,240);
		mDebugInfoPaint.setTextSize(28);

		// フィールド上部のメッセージ表示部分
		int messageTextSize = (int) (mGame.getFieldCellWidth()/3)+2;
		mMessageLineHeight = (int) (messageTextSize * 1.1);
		mMessageRect = new Rect( 0,0,messageTextSize * 16, (int)(mMessageLineHeight * 6.25) );
		// Index 0 is blue for player 0's segments, 1 is red for other players' segments, and 2 is
		// grey for the rest.
		mMessageTextPaintList = new Paint[3];
		mMessageBGPaint = new Paint();
		mMessageBGPaint.setStyle(Style.FILL);
		mMessageBGPaint.setARGB(128,0,0,0);
		mMessageTextPaintList[0] = new Paint();
		mMessageTextPaintList[0].setStyle(Style.FILL);
		mMessageTextPaintList[0].setARGB(255,120,140,255);
		mMessageTextPaintList[0].setTextSize(messageTextSize);
		mMessageTextPaintList[1] = new Paint();
		mMessageTextPaintList[1].setStyle(Style.FILL);
		mMessageTextPaintList[1].setARGB(255,255,140,120);
		mMessageTextPaintList[1].setTextSize(messageTextSize);
		mMessageTextPaintList[2] = new Paint();
		mMessageTextPaintList[2].setStyle(Style.FILL);
		mMessageTextPaintList[2].setARGB(255,224,224,224);
		mMessageTextPaintList[2].setTextSize(messageTextSize);

		mStatus = FIELDVIEW_STATE_CREATING;
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public void setBG(Bitmap bg){
		mBG = bg;
	}

	/**
	 * SurfaceViewの更新
	 */
	synchronized public void update(){
		// タイムゲージ設定
		int time = mGame.getGameTimeMS() - GameMain.instance.getGameMS();
		if( time < 0 ){ time = 0; }
		int min = (int)(time / (60 * 1000));
		int sec = (int)((time / (   1 * 1000)) % 60);
		mTimeInfo = String.format("%d:%02d",min,sec);
		mRestTimeRate = (float)time / mGame.getGameTimeMS();
		if( mRestTimeRate < 0.0f ){ mRestTimeRate = 0.0f; }
		if( mTimeInfoPaint != null ){
			// Below 30 s the label turns red when getGameMS()/300 is odd, so it blinks every 300
			// ms; the null check covers calls before surfaceChanged has made the paint.
			if( (time < 30000) && (((mGame.getGameMS() / 300) % 2) == 1) ){
				mTimeInfoPaint.setARGB(255,224,96,64);	// 残り時間30秒未満は点滅
			} else {
				mTimeInfoPaint.setARGB(255,255,255,255);
			}
		}
		if( !MainActivity.instance.Exit ){
			// 終了中は描画しない
			Canvas cv = mHolder.lockCanvas();
			if( cv != null ){				// ロックに失敗した場合はnull
				paint( cv );
				mHolder.unlockCanvasAndPost(cv);
			}
		}
	}

	/**
	 * 描画処理
	 */
	synchronized private void paint( Canvas cv ){
		// フィールド範囲塗りつぶし
		cv.drawARGB(255,0,0,192);
		if( mBG != null ){
			cv.drawBitmap(mBG,0,0,null);
		}
		
		// ゲーム画面を描画
		mGame.drawGame( cv );

		// デバッグ用情報取得
		for( int i = 0; i < 6; i++ ){
			GameMain.instance.getDebugInfo(i);
		}
		
		// タイムゲージを表示
		if( mTimeInfo != null ){
			// The label's right end sits half its width before the view's right edge, and its
			// baseline is one text size down from the top.
			int w = (int)(mTimeInfoPaint.measureText(mTimeInfo) * 1.5f);
			cv.drawText(mTimeInfo, getWidth() - w, mTimeInfoTextSize, mTimeInfoPaint);
		}

		//--------------------------------------------------
		// フィールド上部のメッセージに表示
		//--------------------------------------------------
		ArrayList<MessageItem> messages = GameMain.instance.getMessageList();
		cv.drawRect(mMessageRect,mMessageBGPaint);
		if( (messages != null) && (messages.size() > 0) ){
			for( int i = 0; i < messages.size(); i++ ){
				// Newest message on top: i = 0 reads the last list entry and draws at one line
				// height, with older ones below.
				MessageItem mi = messages.get( (messages.size()-1) - i );
				
				// メッセージを表示
				int x = 0;
				for( int j = 0; j < mi.Message.length; j++ ){
					Paint p = mMessageTextPaintList[2];
					// Each segment's first character is a colour code and the rest is its text;
					// '0' picks player colouring and anything else is grey. Each segment moves x
					// by its drawn width, so the segments join on one line; an empty segment would
					// make charAt throw.
					if( mi.Message[j].charAt(0) == '0' ){
						if( mi.PlayerID == GameMain.instance.getPlayer(0).ID ){
							p = mMessageTextPaintList[0];
						} else {
							p = mMessageTextPaintList[1];
						}
					}
					cv.drawText(mi.Message[j].substring(1),x + 12,mMessageLineHeight * (i+1),p);
					x += p.measureText(mi.Message[j].substring(1));
				}
			}
		}

		// 勝敗ダイアログがあればここで描画
		mGame.drawResult(cv);
	}
	
	//
	// SurfaceView 関連
	//
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * サーフェスの大きさが定まるのはonLayoutよりsurfaceChangedの後
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// タイムゲージ作成
		if( mStatus == FIELDVIEW_STATE_CREATING ){
			mActivity.onFieldViewSetted();

			// タイムゲージ
			mTimeGageRect = new Rect(
				(int)(w * 0.73),
				(int)(h * 0.040),
				(int)(w * 0.982),
				(int)(h * 0.08));

			// For a 1280 × 720 surface the gauge spans 934..1256 by 28..57, and the time text size
			// is 64 (1280/22 = 58, plus 6).
			mTimeInfoTextSize = (w / 22) + 6;
			mTimeInfoPaint = new Paint();
			mTimeInfoPaint.setStyle(Style.FILL);
			mTimeInfoPaint.setTextSize(mTimeInfoTextSize);
			mTimeInfoPaint.setARGB(255,255,255,255);
			mTimeInfoPaint.setTextAlign(Align.LEFT);

			mTimeLabelX = mTimeGageRect.left;
			mTimeLabelY = (int)(mTimeGageRect.top - mTimeInfoPaint.descent());
			mTimeGageBGPaint = new Paint();
			mTimeGageBGPaint.setStyle(Style.FILL);
			mTimeGageBGPaint.setARGB(255,0,12,24);

			mTimeGagePaint = new Paint();
			mTimeGagePaint.setStyle(Style.FILL);
			mTimeGagePaint.setARGB(255,192,48,24);

			mStatus = FIELDVIEW_STATE_CREATED;
		}
		// Runs on every surface change, so a frame is drawn at once at the new size.
		update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch( event.getAction() ){
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// Converts pixels to a cell by division truncated to int: with 60 px cells, x 130
				// gives column 2. Touches past the last row or column are ignored.
				int cx = (int)(x/mGame.getFieldCellWidth());
				int cy = (int)(y/mGame.getFieldCellHeight());
				if( (cx < mGame.getFieldCellCols()) && (cy < mGame.getFieldCellRows()) ){
					mGame.onCellTouch(cx,cy);
				}
				break;
		}

		// Returning true for every action keeps later events of the gesture coming to this view,
		// and the ACTION_UP handling depends on that.
		return true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
