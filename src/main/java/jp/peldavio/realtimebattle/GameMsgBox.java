/*
 * Runs the in-battle chat box: phrase strings for four categories are loaded from resources, laid
 * out as tiles in a three-column grid, and slid up or down one step per upDate call. Touches
 * drag-scroll the tile list, switch category or send a phrase, and a chosen phrase becomes a
 * speech bubble drawn beside a unit for a set number of draw calls. The fields state, mBoxScrollY,
 * mSaveSlideY, mSlideY and mCategory together decide where everything sits, so upDatePos must run
 * after any of them changes. The constructor calls loadText before building any arrays, because
 * its message count sizes the tile positions and images.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

public class GameMsgBox {
	//クラス定数
	private static final int TALK_TEXT_COUNT = 60;
	/**
	 * Drag dead zone. Vertical moves under 20 are ignored, and longer ones have 20 removed so the
	 * scroll starts from zero instead of jumping.
	 */
	private static final int SLIDE_MOVE_INVALID = 20;

	//最大数系
	private static final int MAX_CATEGORY = 4;


	//大きさ
	private static final int BOX_WIDTH = 800;
	private static final int BOX_HEIGHT = 480;
	private static final int CATEGORY_WIDTH = 150;
	private static final int CATEGORY_HEIGHT = 65;
	private static final int BACK_WIDTH = 240;
	private static final int BACK_HEIGHT = 65;

	//メッセージボックス開閉関係
	private static final int BOX_CLOSE_Y = 429;
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_UP = 2;
	static final int STATE_DOWN = 3;
	/**
	 * Cycles CLOSE to UP (openBox), UP to OPEN (upDate once the scroll passes 0), OPEN to DOWN
	 * (closeBox), and DOWN to CLOSE (upDate once past BOX_CLOSE_Y).
	 */
	int state = STATE_CLOSE;
	/**
	 * Opening from 429 takes four upDate calls: 309, 189, 69, then -51, which is clamped to 0.
	 */
	private static final int BOX_SPEED = 120;

	//メンバ変数
	private BattleView mView;
	private float mScaleX;
	private float mScaleY;
	private LibImg mBoxImg;
	private LibImg[] mCategoryImg;
	private LibImg[] mBackImg;
	private int mCategory;
	private PointF mBoxPos = new PointF();
	/**
	 * Vertical offset added to every element of the box. It is 429 when closed and 0 when fully
	 * open.
	 */
	private float mBoxScrollY = BOX_CLOSE_Y;
	private PointF[] mBackPos;
	/**
	 * Per-category maximum scroll distance, filled by loadText. The combined scroll offset is kept
	 * within minus this value and 0.
	 */
	private float[] mSlideRimit = new float[MAX_CATEGORY];
	/**
	 * Scroll committed by finished drags. mSlideY holds the current drag measured from its touch
	 * start, and positions use the sum of the two.
	 */
	private float mSaveSlideY;
	private float mSlideY;
	private List<List<LibText>> mAllTextLabel = new ArrayList<List<LibText>>(MAX_CATEGORY);

	//判定用（余計な処理が発生しないようにメンバにしておく）
	private RectF decisionRect = new RectF();
	/**
	 * Set once a drag passes the dead zone, so the following touchUp only commits the scroll and
	 * is not taken as a tap.
	 */
	private boolean mSlideFlag;

	//会話（ステッカー）用
	private Bitmap[] mTalkImg = new Bitmap[2];
	/**
	 * Remaining draw calls for each bubble. draw counts it down and shows the bubble while it is
	 * above zero.
	 */
	private int[] mTalkCount = new int[2];
	private LibImg[] mTalkBackImg;
	private LibText[] mTalkLabel;

	//カテゴリの座標
	private PointF[] mCategoryPos;

	//チャットボタン用（ゲーム中用）
	private Bitmap mChatBtnImg;
	private Rect mChatBtnSrc = new Rect(0,0,128,128);
	/**
	 * Given in unscaled layout coordinates and used as such for the touch test. mChatBtnDrawDst is
	 * the screen-scaled copy used for drawing.
	 */
	private RectF CHAT_BTN_DST = new RectF(425,1275,525,1375);
	private RectF mChatBtnDrawDst;

	public GameMsgBox(BattleView view) {
		mView = view;
		mScaleX = mView.scaleX;
		mScaleY = mView.scaleY;

		//テキストの読み込み
		int maxMsg = loadText();

		//箱の位置
		mBoxPos.x = 20;
		mBoxPos.y = 920;

		//カテゴリの位置
		mCategoryPos = new PointF[MAX_CATEGORY];
		// Category tabs sit in one row at y 1000, with x values 75, 255, 435 and 615.
		for (int i = 0; i < mCategoryPos.length; i++) {
			mCategoryPos[i] = new PointF();
			mCategoryPos[i].x = 75 + (CATEGORY_WIDTH + 30) * i;
			mCategoryPos[i].y = 1000;
		}

		//背景の位置を算出
		mBackPos = new PointF[maxMsg];
		// Tile i goes to column i%3 and row i/3. For example, i=4 gives x=42+258=300 and
		// y=1083+83=1166.
		for (int i = 0; i < mBackPos.length; i++) {
			//3列で並べる
			int w = i % 3;
			int h = i / 3;

			mBackPos[i] = new PointF();
			mBackPos[i].x = 42 + (BACK_WIDTH + 18) * w;
			mBackPos[i].y = 1083 + (BACK_HEIGHT + 18) * h;
		}

		//画像の読み込み
		loadImg(maxMsg, mView);

		//箱の位置合わせ
		upDatePos();

		//ステッカー（会話のふきだし）
		mTalkLabel = new LibText[2];
		// Index 0 and 1 match the unit indices in unitData that draw uses to place each bubble.
		mTalkLabel[0] = new LibText(30, mView);
		mTalkLabel[1] = new LibText(30, mView);

		//チャットボタンの位置
		mChatBtnDrawDst = new RectF(
				CHAT_BTN_DST.left*mScaleX, CHAT_BTN_DST.top*mScaleY, CHAT_BTN_DST.right*mScaleX, CHAT_BTN_DST.bottom*mScaleY);

	}

	/**
	 * Advances the open or close slide by BOX_SPEED and clamps it at the end. Meant to be called
	 * once per frame.
	 */
	public void upDate() {
		if (state == STATE_UP) {
			mBoxScrollY -= BOX_SPEED;

			if (mBoxScrollY < 0) {
				mBoxScrollY = 0;
				state = STATE_OPEN;
			}

			upDatePos();
		}
		else if (state == STATE_DOWN) {
			mBoxScrollY += BOX_SPEED;

			if (mBoxScrollY > BOX_CLOSE_Y) {
				mBoxScrollY = BOX_CLOSE_Y;
				state = STATE_CLOSE;
			}

			upDatePos();
		}
	}

	/**
	 * The chat button shows only while the box is closed and itemBox.state is 0. Bubbles are drawn
	 * whatever the box state, and their countdown advances here, so their lifetime is counted in
	 * draw calls.
	 */
	public void draw(Canvas canvas) {
		//チャットボタン
		if (state == STATE_CLOSE && mView.itemBox.state == 0) {
			canvas.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDrawDst, null);
		}

		if (state != STATE_CLOSE) {
			mBoxImg.draw(canvas);

			//選択カテゴリの取得
			List<LibText> textLabelList = mAllTextLabel.get(mCategory);

			// mBackImg has maxMsg entries, so any category's list fits its index range.
			for (int i = 0; i < textLabelList.size(); i++) {
				mBackImg[i].draw(canvas);

				//ラベルの取得
				LibText label = textLabelList.get(i);
				label.draw(canvas);
			}

			// Frame 0 marks the selected category and frame 1 marks the others.
			for (int i = 0; i < MAX_CATEGORY; i++) {
				if (mCategory == i) {
					mCategoryImg[i].draw(0, canvas);
				}
				else {
					mCategoryImg[i].draw(1, canvas);
				}
			}
		}

		//会話（ステッカー）の描画
		for (int i = 0; i < 2; i++) {
			if (mTalkCount[i] > 0) {
				mTalkCount[i]--;

				DataUnit uData = mView.unit.unitData[i];
				float x, y, tx, ty;
				// Unit 0's bubble ends 100 right of the unit's x, while unit 1's bubble starts 110
				// right of it. The text centre is half the bubble width across and 28 down.
				if (i == 0) {
					x = uData.pos.x - mTalkBackImg[i].width + 100;
					y = uData.pos.y + 30;
					tx = x + mTalkBackImg[i].width/2f;
					ty = y + 28;
				}
				else {
					x = uData.pos.x + 110;
					y = uData.pos.y + 30;
					tx = x + mTalkBackImg[i].width/2f;
					ty = y + 28;

				}
				mTalkBackImg[i].setPos(x, y);
				mTalkBackImg[i].draw(canvas);

				if (mTalkLabel[i].text != null) {
					mTalkLabel[i].setCenterText(mTalkLabel[i].text, tx, ty);
					mTalkLabel[i].draw(canvas);
				}
				if (mTalkImg[i] != null) {
					// Drawn straight onto the canvas, so the layout position is scaled here by
					// hand.
					canvas.drawBitmap(mTalkImg[i], (x+9)*mScaleX, y*mScaleY, null);
				}
			}
		}
	}

	/**
	 * Acts only while fully open and only for drags that began inside the box, whose test area is
	 * shifted down by 60. For example, with a limit of 166 and a saved scroll of -100, a drag
	 * worth -90 would reach -190, so slidePos is clamped to -66.
	 */
	public void touchMove(Point touchFirstPoint, Point touchPoint) {
		if (state == STATE_OPEN) {
			int topMargin = 60;
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x + BOX_WIDTH;
			decisionRect.top = mBoxPos.y + topMargin;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + topMargin;

			if (decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)) {
				float slidePos = touchPoint.y - touchFirstPoint.y;
				if (Math.abs(slidePos) < SLIDE_MOVE_INVALID) {
					return;
				}
				mSlideFlag = true;

				if (slidePos > 0) {
					slidePos -= SLIDE_MOVE_INVALID;
				}
				else {
					slidePos += SLIDE_MOVE_INVALID;
				}

				float rimit = mSaveSlideY + slidePos;
				float min = -mSlideRimit[mCategory];
				float max = 0;

				if (rimit < min) {
					slidePos = min - mSaveSlideY;
				}
				else if (rimit > max) {
					slidePos = max - mSaveSlideY;
				}

				mSlideY = slidePos;

				upDatePos();
			}
		}
	}

	/**
	 * A tap counts only when both the press and the release points fall inside the same target
	 * rectangle.
	 */
	public void touchUp(Point touchFirstPoint, Point touchPoint) {
		if (state == STATE_CLOSE) {
			if (CHAT_BTN_DST.contains(touchFirstPoint.x, touchFirstPoint.y)
					&& CHAT_BTN_DST.contains(touchPoint.x, touchPoint.y)) {
				openBox();
			}
		}
		else if (state == STATE_OPEN) {
			int topMargin = 60;
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x + BOX_WIDTH;
			decisionRect.top = mBoxPos.y + topMargin;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + topMargin;

			// The scroll is committed before the tap checks, so a drag that ends here is never
			// also read as a tap.
			if (decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)) {
				//スクロールしたかどうかの判定
				mSaveSlideY += mSlideY;
				mSlideY = 0;
				if (mSlideFlag) {
					mSlideFlag = false;
					return;
				}

				//カテゴリを押したかどうかの判定
				float margin = 3;
				for (int i = 0; i < MAX_CATEGORY; i++) {
					decisionRect.left = mCategoryPos[i].x - margin;
					decisionRect.right = mCategoryPos[i].x + CATEGORY_WIDTH + margin;
					decisionRect.top = mCategoryPos[i].y - margin;
					decisionRect.bottom = mCategoryPos[i].y + CATEGORY_HEIGHT + margin;
					if (decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)
							&& decisionRect.contains(touchPoint.x, touchPoint.y)) {

						// Switching category resets the scroll, since each category has its own
						// length and limit.
						mSaveSlideY = 0;
						mSlideY = 0;
						mCategory = i;
						mSlideFlag = false;
						upDatePos();
						return;
					}
				}

				//メッセージを押したかどうかの判定
				margin = 3;
				List<LibText> textLabelList = mAllTextLabel.get(mCategory);
				for (int i = 0; i < textLabelList.size(); i++) {
					//座標
					float x, y;
					x = mBackPos[i].x;
					y = mBackPos[i].y + mSaveSlideY + mSlideY + mBoxScrollY;

					//カテゴリの表示範囲であるかどうかの確認
					if (touchPoint.y < mCategoryPos[0].y + CATEGORY_HEIGHT + mBoxScrollY
							|| y < mCategoryPos[0].y + CATEGORY_HEIGHT/2 + mBoxScrollY) {
						continue;
					}

					//判定範囲の設定
					decisionRect.left = x - margin;
					decisionRect.right = x + BACK_WIDTH + margin;
					decisionRect.top = y - margin;
					decisionRect.bottom = y + BACK_HEIGHT + margin;

					if (decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y)
							&& decisionRect.contains(touchPoint.x, touchPoint.y)) {
						mView.activity.playSE(1);

						//------------------------------
						//会話の開始
						//------------------------------
						setTalk(0, mCategory, i);
						mSlideFlag = false;

						//------------------------------
						//会話を相手に送信
						//------------------------------
						if ((mView.unit.cpuBattle == false)) {
							// The phrase goes out as category and index numbers, not text, except
							// in CPU battles.
							mView.libUDP.sendTalk(mCategory, i);
						}

						return;
					}
				}
			}
			else if (decisionRect.contains(touchFirstPoint.x, touchFirstPoint.y) == false
					&& decisionRect.contains(touchPoint.x, touchPoint.y) == false) {
				closeBox();
			}
		}
	}

	/**
	 * Only a closed box can open. Resetting the scroll makes every opening start at the top of the
	 * list.
	 */
	public void openBox() {
		if (state == STATE_CLOSE) {
			mView.activity.playSE(9);
			mSlideFlag = false;
			mSaveSlideY = 0;
			mSlideY = 0;
			state = STATE_UP;
		}
	}

	/**
	 * Only a fully open box closes, so a tap during the opening slide is ignored.
	 */
	public void closeBox() {
		if (state == STATE_OPEN) {
			mView.activity.playSE(9);
			state = STATE_DOWN;
		}
	}


	/**
	 * Shows a phrase from the loaded lists in bubble idx for TALK_TEXT_COUNT draw calls. The
	 * measured pixel width is converted with 840*width/screenX and kept at 80 or more, then 40 is
	 * added. For example, 270 pixels on a screen 1080 wide gives 210, so the bubble is 250 by 63.
	 */
	public void setTalk(int idx, int cotegoryNum, int msgNum) {
		mTalkImg[idx] = null;
		LibText label = mAllTextLabel.get(cotegoryNum).get(msgNum);
		mTalkLabel[idx].text = label.text;

		//ふきだし幅の計算
		float width = mTalkLabel[idx].paint.measureText(label.text);
		width = (840 * width) / mView.screenX;
		if (width < 80) {
			width = 80;
		}
		mTalkBackImg[idx].setSize(width+40, 63);

		mTalkCount[idx] = TALK_TEXT_COUNT;
	}

	/**
	 * Clearing the text makes draw show only the bitmap, in a fixed 170 by 150 bubble for half the
	 * phrase duration.
	 */
	public void setTalk(int idx, Bitmap bmp) {
		mTalkLabel[idx].text = null;
		mTalkImg[idx] = bmp;
		mTalkBackImg[idx].setSize(170, 150);

		mTalkCount[idx] = TALK_TEXT_COUNT / 2;
	}

	/**
	 * Places the box and tabs at their layout positions plus mBoxScrollY. Tiles also get the
	 * scroll offset and fade as they rise above the first row's top: alpha drops by 3 per unit, so
	 * 20 above gives 195 and 85 above gives 0. Any tile above the tab row's top is hidden
	 * completely.
	 */
	public void upDatePos() {
		//箱の表示位置をずらす
		mBoxImg.setPos(mBoxPos.x, mBoxPos.y + mBoxScrollY);

		//カテゴリの表示位置をずらす
		for (int i = 0; i < MAX_CATEGORY; i++) {
			float x, y;
			x = mCategoryPos[i].x;
			y = mCategoryPos[i].y + mBoxScrollY;
			mCategoryImg[i].setPos(x, y);
		}

		//背景とラベルの表示位置をずらす
		List<LibText> textLabelList = mAllTextLabel.get(mCategory);
		for (int i = 0; i < textLabelList.size(); i++) {
			//座標
			float x, y;
			x = mBackPos[i].x;
			y = mBackPos[i].y + mSaveSlideY + mSlideY + mBoxScrollY;

			//カテゴリの下とメッセージ枠の上に来た時に透過率を変化させる
			int alpha = 255;
			float over = mBackPos[0].y + mBoxScrollY  - y;
			if (over > 0) {
				alpha -= 3 * over;
				if (alpha < 0) {
					alpha = 0;
				}
			}
			if (y < mCategoryPos[0].y + mBoxScrollY) {
				alpha = 0;
			}

			mBackImg[i].paint.setAlpha(alpha);
			mBackImg[i].setPos(x, y);

			LibText label = textLabelList.get(i);
			label.paint.setAlpha(alpha);
			// Text is centred in its tile at offsets 120 and 32, since integer halves of the tile
			// size are used.
			label.setCenterText(label.text, x+BACK_WIDTH/2, y+BACK_HEIGHT/2);
		}
	}

	/**
	 * The talk bubble images start at size 0 because setTalk sizes them for each message. Any lang
	 * other than "ja" loads the _en variants.
	 */
	private void loadImg(int maxMsg, BattleView view) {
		//アクティビティ
		BattleActivity activity = view.activity;

		//リソース
		Resources res = view.resources;

		//言語設定
		String lang = view.activity.lang;

		//メッセージボックス
		Bitmap img = BitmapFactory.decodeResource(res, R.drawable.message_box_tb);
		mBoxImg = new LibImg(img, BOX_WIDTH, BOX_HEIGHT, view);

		//カテゴリ画像
		mCategoryImg = new LibImg[MAX_CATEGORY];
		for (int i = 0; i < mCategoryImg.length; i++) {
			int categoryCount = i;
			//カテゴリが１以上であれば３足す（リソース番号は0,4,5,6）
			if (i >= 1) {
				categoryCount += 3;
			}

			Bitmap[] arrImg = new Bitmap[2];
			for (int j = 0; j < arrImg.length; j++) {
				int imgRes;
				if (lang.equals("ja")) {
					imgRes = res.getIdentifier("category"+categoryCount+"_"+j,
							"drawable", activity.getPackageName());
				}
				else {
					imgRes = res.getIdentifier("category"+categoryCount+"_"+j+"_en",
							"drawable", activity.getPackageName());
				}
				arrImg[j] = BitmapFactory.decodeResource(res, imgRes);
			}

			mCategoryImg[i] = new LibImg(arrImg, CATEGORY_WIDTH, CATEGORY_HEIGHT, view);
		}

		//背景
		img = BitmapFactory.decodeResource(res, R.drawable.message_back_tb);
		mBackImg = new LibImg[maxMsg];
		for (int i = 0; i < mBackImg.length; i++) {
			mBackImg[i] = new LibImg(img, BACK_WIDTH, BACK_HEIGHT, view);
		}

		//会話のふきだし
		mTalkBackImg = new LibImg[2];
		img = BitmapFactory.decodeResource(res, R.drawable.talk_back);
		mTalkBackImg[0] = new LibImg(img, 0F, 0F, view);
		img = BitmapFactory.decodeResource(res, R.drawable.talk_back2);
		mTalkBackImg[1] = new LibImg(img, 0F, 0F, view);

		//チャットボタン画像（ゲーム中用）
		if (lang.equals("ja")) {
			mChatBtnImg = BitmapFactory.decodeResource(res, R.drawable.tcb_chat_ja);
		}
		else {
			mChatBtnImg = BitmapFactory.decodeResource(res, R.drawable.tcb_chat_en);
		}
	}

	public int loadText() {
		//アクティビティ
		BattleActivity activity = mView.activity;

		//リソース
		Resources res = mView.resources;

		//会話文章
		for (int i = 0; i < MAX_CATEGORY; i++) {

			int categoryCount = i;
			//カテゴリが１以上であれば３足す（リソース番号は0,4,5,6）
			if (i >= 1) {
				categoryCount += 3;
			}

			List<LibText> textLabelList = new ArrayList<LibText>();

			// getString throws once no more msg<n>_<j> string exists, which ends the endless loop.
			// A category with no strings ends up with an empty list.
			try {
				for (int j = 0; true; j++) {
					int res_id = res.getIdentifier("msg"+categoryCount+"_"+j,
							"string", activity.getPackageName());
					LibText label = new LibText(24, mView);
					label.text = activity.getString(res_id);
					textLabelList.add(label);
				}
			} catch (Exception e) {
				//もうリソースが無いので処理終了
			}

			mAllTextLabel.add(textLabelList);
		}

		//メッセージ数の最大値を調べる
		int maxMsg = 0;
		for (int i = 0; i < MAX_CATEGORY; i++) {
			int msg = mAllTextLabel.get(i).size();

			//列が多くはみ出てしまうか、行が多いと判断する
			int speacial = msg % 3;
			int row = msg / 3;
			int rimit = row;
			if (speacial != 0 && row > 2) {
				rimit += -2;
			}
			else if (row > 3) {
				rimit += -3;
			}

			mSlideRimit[i] = rimit * (BACK_HEIGHT + 18);

			if (maxMsg < msg) {
				maxMsg = msg;
			}
		}

		return maxMsg;
	}


	/**
	 * The fields set to null here leave draw and upDatePos unable to run afterwards.
	 */
	public void release() {
		if (mBoxImg != null) {
			mBoxImg.release();
			mBoxImg = null;
		}

		if (mChatBtnImg != null) {
			mChatBtnImg.recycle();
			mChatBtnImg = null;
		}

		//背景画像の開放
		if (mBackImg != null) {
			for (LibImg libImg : mBackImg) {
				libImg.release();
			}
		}

		//カテゴリ画像の開放
		if (mCategoryImg != null) {
			for (LibImg libImg : mCategoryImg) {
				libImg.release();
			}
			mCategoryImg = null;
		}
	}

}
