/*
 * Shows a slide-up chat panel of preset messages sorted into category tabs, and sends the chosen
 * message. The constructor loads images, lays out fixed button positions and reads each category's
 * strings until one is missing. upDate moves the panel between closed and open. draw paints the
 * panel, the scrolled message buttons and the tabs. touchMove and touchUp share the scroll
 * offsets, the slide flag and the state. A tap on a message shows it for the local unit and sends
 * its category and index over UDP, and getMessage turns such a pair back into text.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

public class GameMsgBox {
	private BattleView mView;
	private LibText mFrameText;
	// カテゴリ画像 x2
	private Bitmap[][] mCategoryImg = new Bitmap[MAX_CATEGORY][2];
	private Rect mCategorySrc;
	private RectF mCategoryDst = new RectF();
	// メッセージボックス
	private Bitmap mBoxImg;
	private Rect mBoxSrc;
	private RectF mBoxDst = new RectF();
	private PointF mBoxPos = new PointF();
	private static final int BOX_WIDTH =  800;
	private static final int BOX_HEIGHT = 480;
	// カテゴリボタン
	private PointF[] mCategoryPos = new PointF[MAX_CATEGORY];
	private static final int CATEGORY_WIDTH =  100;
	private static final int CATEGORY_HEIGHT =  65;
	// メッセージボタン
	private PointF[] mBackPos = new PointF[MAX_MSG];
	private static final int BACK_WIDTH = 240;
	private static final int BACK_HEIGHT = 65;
	// その他
	private static final int BOX_SPEED = 60;
	private static final int BOX_CLOSE_Y = 499;
	private static final int MAX_MSG = 30;
	private static final int MAX_CATEGORY = 7;
	// 状態
	private int mCategory;
	/**
	 * Vertical offset added to every panel element, from 0 (open) to BOX_CLOSE_Y (closed), so the
	 * panel slides as one piece.
	 */
	private float mBoxScrollY = (float)BOX_CLOSE_Y;
	int state = STATE_CLOSE;
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_UP = 2;
	static final int STATE_DOWN = 3;
	// スライド
	private static final int SLIDE_MOVE_INVALID = 20;
	/**
	 * mSlideY is the drag in progress and mSaveSlideY the committed scroll; touchUp folds the
	 * first into the second, and draw adds both.
	 */
	private float mSlideY;
	private float mSaveSlideY;
	/**
	 * Per-category maximum upward scroll, kept as a positive number and negated when clamping in
	 * touchMove.
	 */
	private float[] mSlideRimit = new float[MAX_CATEGORY];
	private boolean mSlideFlag;
	// テキスト
	private List<List<String>> mTextList = new ArrayList<List<String>>(MAX_CATEGORY);
	private Paint mPaintAlpha = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GameMsgBox(BattleView view) {
		mView = view;

		loadImg(view);

		mBoxPos.x = 20;
		mBoxPos.y = 920;
		for(int a=0;a<MAX_CATEGORY;a++) {
			mCategoryPos[a] = new PointF();
			// Tabs sit 111 px apart from x=37, so tab 6 spans x 703..803.
			mCategoryPos[a].x = a*(CATEGORY_WIDTH+11)+37;
			mCategoryPos[a].y = 1000;
		}

		for(int a=0;a<MAX_MSG;a++) {
			// Messages fill a three-column grid row by row: columns start at x 42, 300 and 558,
			// and rows are 83 px apart from y 1083.
			int x = a%3;
			int y = a/3;
			mBackPos[a] = new PointF();
			mBackPos[a].x = x*(BACK_WIDTH+18)+42;
			mBackPos[a].y = y*(BACK_HEIGHT+18)+1083;
		}

		mFrameText = new LibText(24);

		BattleActivity activity = view.activity;
		Resources resources = view.resources;
		int msgRes;
		// 存在しないリソースに当たるまで読み込む
		for(int cate=0;cate<MAX_CATEGORY;cate++) {
			List<String> text = new ArrayList<String>();
			try{
				// getIdentifier returns 0 for a missing name, so getString throws and the catch
				// ends this category's list; any failure only stops the current category.
				for(int a=0;;a++) {
					msgRes = resources.getIdentifier("msg"+cate+"_"+a, "string", activity.getPackageName());
					text.add(activity.getString(msgRes));
				}
			} catch(Exception e) {}
			mTextList.add(text);
		}

		// スライド限界にフリーエリアを作っておく
		for(int cate=0;cate<MAX_CATEGORY;cate++) {
			int size = mTextList.get(cate).size();
			int sizeX = size%3;
			int sizeY = size/3;
			// Leaves the last rows on screen at full scroll. For example, 10 messages give sizeX 1
			// and sizeY 3, reduced to 1, so the limit is 83 px; 12 messages give sizeY 4, reduced
			// to 1, also 83 px.
			if(sizeX!=0 && sizeY>2) {sizeY-=2;}
			else if(sizeY>3) {sizeY-=3;}
			mSlideRimit[cate] = sizeY * (BACK_HEIGHT+18);
		}

	}

	public void upDate() {
		if(state==STATE_UP) {
			// Each frame moves 60 px: from 499 the ninth step reaches -41, is clamped to 0 and the
			// panel counts as open.
			mBoxScrollY-=BOX_SPEED;
			if(mBoxScrollY<0) {
				mBoxScrollY=0;
				state=STATE_OPEN;
			}
		} else if(state==STATE_DOWN) {
			mBoxScrollY+=BOX_SPEED;
			if(mBoxScrollY>BOX_CLOSE_Y) {
				mBoxScrollY=BOX_CLOSE_Y;
				state=STATE_CLOSE;
			}
		}
	}

	public void draw(Canvas canvas) {
		float x,y;

		x = mBoxPos.x;
		y = mBoxPos.y + mBoxScrollY;
		mBoxDst.left   = x;
		mBoxDst.top    = y;
		mBoxDst.right  = x+BOX_WIDTH;
		mBoxDst.bottom = y+BOX_HEIGHT;
		canvas.drawBitmap(mBoxImg, mBoxSrc, mBoxDst,null);

		// テキスト表示
		List<String> text;
		text = mTextList.get(mCategory);
		for(int a=0;a<text.size();a++) {
			x = mBackPos[a].x;
			y = mBackPos[a].y + mSaveSlideY + mSlideY + mBoxScrollY;

			// フェードイン
			float ov = mBackPos[0].y + mBoxScrollY - y;
			if(ov>0) {
				int alpha = (int)(255-ov*3);
				if(alpha<0) {alpha=0;}
				mPaintAlpha.setAlpha(alpha);
				mFrameText.setAlpha(alpha);
			} else {
				mPaintAlpha.setAlpha(255);
				mFrameText.setAlpha(255);
			}

			// カテゴリボタンより上は描画しない
			if(y<mCategoryPos[0].y+mBoxScrollY) {continue;}

			canvas.drawBitmap(mBackImg, x, y, mPaintAlpha);

			String msg = text.get(a);
			mFrameText.drawCenter(msg, x+BACK_WIDTH/2, y+BACK_HEIGHT/2, canvas);
		}

		// カテゴリボタン表示
		for(int a=0;a<MAX_CATEGORY;a++) {
			x = mCategoryPos[a].x;
			y = mCategoryPos[a].y + mBoxScrollY;
			mCategoryDst.left   = x;
			mCategoryDst.top    = y;
			mCategoryDst.right  = x+CATEGORY_WIDTH;
			mCategoryDst.bottom = y+CATEGORY_HEIGHT;
			if(mCategory==a) {
				canvas.drawBitmap(mCategoryImg[a][0], mCategorySrc, mCategoryDst,null);
			} else {
				canvas.drawBitmap(mCategoryImg[a][1], mCategorySrc, mCategoryDst,null);
			}
		}

		// The chat button appears only when the panel is closed and itemBox.state is 0, the same
		// condition touchUp uses to accept the tap.
		if(state==STATE_CLOSE && mView.itemBox.state==0) {
			canvas.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDst,null);
		}

	}

	private RectF decisionRect = new RectF();
	public void touchMove(Point touchFirstPoint, Point touchPoint) {
		if(state==STATE_OPEN) {
			final int MARGIN = 60;
			decisionRect.left   = mBoxPos.x;
			decisionRect.right  = mBoxPos.x + BOX_WIDTH;
			decisionRect.top    = mBoxPos.y + MARGIN;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + MARGIN;
			// Only drags that begin inside the panel area (x 20..820, y 980..1460 when open)
			// scroll the list.
			if(decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)==false) {return;}

			float slide = touchPoint.y-touchFirstPoint.y;
			// Moves under 20 px are treated as taps. Past that, 20 px is taken off the distance so
			// scrolling starts at 0 instead of jumping.
			if(Math.abs(slide)<SLIDE_MOVE_INVALID) {return;}
			mSlideFlag = true;
			if(slide>0) {
				slide -= SLIDE_MOVE_INVALID;	// 判定を優しくする為に＋α
			} else {
				slide += SLIDE_MOVE_INVALID;	// 判定を優しくする為に＋α
			}
			float now = mSaveSlideY + slide;
			float rimit = -mSlideRimit[mCategory];
			float start = 0;
			// Keeps mSaveSlideY + mSlideY within [-limit, 0]. For example, saved -40 and a drag of
			// -80 (-60 after the dead zone) give -100; with limit 83, slide becomes -43.
			if(now<rimit) {
				slide = rimit - mSaveSlideY;
			} else if(now>start) {
				slide = start - mSaveSlideY;
			}
			mSlideY = slide;
		}
	}

	private RectF mChatBtnDst = new RectF(370,1295,470,1395);
	private Rect mChatBtnSrc = new Rect(0,0,128,128);
	public void touchUp(Point touchFirstPoint, Point touchPoint) {
		if(state==STATE_CLOSE && mView.itemBox.state==0) {
			if(mChatBtnDst.contains(touchFirstPoint.x, touchFirstPoint.y)==false) {return;}
			// Both the press and the release must be on the button, so a drag that leaves it opens
			// nothing.
			if(mChatBtnDst.contains(touchPoint.x, touchPoint.y)==false) {return;}
			mView.activity.playSE(9);
			mSlideFlag=false;
			mSaveSlideY=0;
			mSlideY=0;
			state=STATE_UP;
			return;
		}

		if(state==STATE_OPEN) {
			final int MARGIN = 60;
			decisionRect.left   = mBoxPos.x;
			decisionRect.right  = mBoxPos.x + BOX_WIDTH;
			decisionRect.top    = mBoxPos.y + MARGIN;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + MARGIN;
			// ボックス外 キャンセル扱いでボックスクローズ
			if(decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)==false) {
				// A press outside that is released outside closes the panel. A press outside that
				// is released inside does nothing.
				if(decisionRect.contains(touchPoint.x, touchPoint.y)==false) {
					mView.activity.playSE(9);
					state=STATE_DOWN;
				}
				return;
			}

			mSaveSlideY += mSlideY;
			mSlideY=0;

			// A release that ends a scroll is consumed here, so it can't also select a tab or
			// message.
			if(mSlideFlag==true) {
				mSlideFlag=false;
				return;
			}

			final float EXTEND_VALUE = 3;	// 判定を優しくする為に少しDstを大きく

			// カテゴリー選択処理
			for(int a=0;a<MAX_CATEGORY;a++) {
				decisionRect.left   = mCategoryPos[a].x - EXTEND_VALUE;
				decisionRect.right  = mCategoryPos[a].x + CATEGORY_WIDTH + EXTEND_VALUE;
				// Tab hit boxes ignore mBoxScrollY; this code runs only when open, where the
				// scroll is 0 after upDate.
				decisionRect.top    = mCategoryPos[a].y - EXTEND_VALUE;
				decisionRect.bottom = mCategoryPos[a].y + CATEGORY_HEIGHT + EXTEND_VALUE;
				if(decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)==false) {continue;}
				if(decisionRect.contains(touchPoint.x, touchPoint.y)==false) {continue;}

				mSaveSlideY = 0;
				mSlideY=0;
				mCategory=a;
				mSlideFlag=false;
				return;
			}

			// 選択メッセージを送信
			List<String> text = mTextList.get(mCategory);
			for(int a=0;a<text.size();a++) {
				float x = mBackPos[a].x;
				float y = mBackPos[a].y + mSaveSlideY + mSlideY + mBoxScrollY;

				// 未描画エリア
				if(touchPoint.y<mCategoryPos[0].y+CATEGORY_HEIGHT+mBoxScrollY) {continue;}
				if(y<mCategoryPos[0].y+BACK_HEIGHT/2+mBoxScrollY) {continue;}

				decisionRect.left   = x - EXTEND_VALUE;
				decisionRect.right  = x + BACK_WIDTH + EXTEND_VALUE;
				decisionRect.top    = y - EXTEND_VALUE;
				decisionRect.bottom = y + BACK_HEIGHT + EXTEND_VALUE;
				if(decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)==false) {continue;}
				if(decisionRect.contains(touchPoint.x, touchPoint.y)==false) {continue;}

				mView.activity.playSE(1);
				// The text is shown locally before sending. Only the indices travel, and the
				// receiver rebuilds the text with getMessage.
				mView.talk.setTalk(mView.unit.myIdx, text.get(a));
				mSlideFlag=false;
				mView.libUDP.sendMsg(mCategory, a);
				return;
			}
		}
	}

	public String getMessage(int cotegoryNum, int msgNum) {
		// Both indices must be in range for this device's loaded lists, or List.get throws.
		return mTextList.get(cotegoryNum).get(msgNum);
	}

	private Bitmap mBackImg;
	private Bitmap mChatBtnImg;
	private void loadImg(BattleView view) {
		BattleActivity activity = view.activity;
		Resources resources = view.resources;
		String lang = activity.lang;

		mBoxImg = BitmapFactory.decodeResource(resources, R.drawable.message_box_tb);
		mBoxSrc = new Rect(0, 0, mBoxImg.getWidth(), mBoxImg.getHeight());

		if(lang.equals("ja")) {
			mChatBtnImg = BitmapFactory.decodeResource(resources, R.drawable.tcb_chat_ja);
		} else {
			mChatBtnImg = BitmapFactory.decodeResource(resources, R.drawable.tcb_chat_en);
		}

		// Only the top 100x42 region of each tab image is drawn, stretched into the 100x65
		// destination.
		mCategorySrc = new Rect(0,0,CATEGORY_WIDTH,CATEGORY_HEIGHT-23);
		int imgRes;
		for(int a=0;a<mCategoryImg.length;a++) {
			for(int b=0;b<mCategoryImg[a].length;b++) {
				if(lang.equals("ja")) {
					imgRes = resources.getIdentifier("category"+a+"_"+b, "drawable",
							activity.getPackageName());
				} else {
					imgRes = resources.getIdentifier("category"+a+"_"+b+"_en", "drawable",
							activity.getPackageName());
				}
				mCategoryImg[a][b] = BitmapFactory.decodeResource(resources, imgRes);
			}
		}
		Bitmap bmp;
		bmp = BitmapFactory.decodeResource(resources, R.drawable.message_back_tb);
		// Pre-scaling lets draw place the button with just x and y. The unscaled original is
		// recycled right away.
		mBackImg = Bitmap.createScaledBitmap(bmp, BACK_WIDTH, BACK_HEIGHT, true);
		bmp.recycle();
	}

	public void release() {
		if(mBoxImg!=null) {mBoxImg.recycle(); mBoxImg=null;}
		if(mChatBtnImg!=null) {mChatBtnImg.recycle(); mChatBtnImg=null;}
		if(mBackImg!=null) {mBackImg.recycle(); mBackImg=null;}	
		if(mCategoryImg!=null) {
			for(Bitmap[] images : mCategoryImg) {
				for(Bitmap image : images) {
					image.recycle();
				}
			}
			// Setting the array to null makes a second release call skip this loop.
			mCategoryImg=null;
		}
	}

}
