/*
 * Shows a slide-up chat panel of preset messages grouped into seven tabs, plus speech bubbles
 * drawn above up to five units. The constructor reads each tab's messages from string resources,
 * lays them out in a three-column grid, loads the images and places everything. Each frame, upDate
 * moves mBoxScrollY between BOX_CLOSE_Y and 0 through the states CLOSE, UP, OPEN, DOWN. upDatePos
 * then rebuilds every drawn position from that scroll plus the committed and in-progress slide
 * offsets. touchMove drags the list, and touchUp commits the drag, switches tab, picks a message
 * or opens and closes the box; setTalk arms a bubble that drawTalk counts down.
 */
package jp.peldavio.crashboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

/**
 * メッセージボックスクラス
 *
 */
public class GameMsgBox {

	/**
	 * Position of the box when fully open; everything drawn also adds mBoxScrollY to its y.
	 */
	private PointF mBoxPos;
	private LibImg mBoxImg;
	private Bitmap mChatBtnImg;
	private RectF mChatBtnDst;		//チャットボタン位置（閉じている時）
	private Rect mChatBtnSrc;
	private LibImg[] mBackImg;		//カテゴリ背景
	private PointF[] mBackPos;		//背景位置
	private LibImg[] mCategoryImg;	//カテゴリタブ
	private PointF[] mCategoryPos;	//タブ位置保存用
	private List<List<LibText>> mAllTextLabel;	//全メッセージ保存用
	/**
	 * Per-tab maximum upward slide in pixels, filled by loadText; touchMove keeps the total slide
	 * within minus this value and 0.
	 */
	private float[] mSlideRimit;	//最大下スクロール量
	private BattleView mView;
	/**
	 * Slide already committed by finished drags; mSlideY holds the offset of the drag in progress,
	 * and positions use their sum.
	 */
	private float mSaveSlideY;
	private float mSlideY;
	private int mCategory;
	/**
	 * Set once a drag passes SLIDE_MOVE_INVALID, so the following touchUp treats the gesture as a
	 * scroll rather than a tap.
	 */
	private boolean mSlideFlag;
	/**
	 * Vertical offset added to every box element: BOX_CLOSE_Y while closed, 0 while open.
	 */
	private float mBoxScrollY;
	/**
	 * Scratch rectangle reused for every hit test; the close check in touchUp relies on it still
	 * holding the box area.
	 */
	private RectF decisionRect;

	/**
	 * Drags shorter than this are ignored, and longer ones have it subtracted so scrolling starts
	 * from zero instead of jumping by 20.
	 */
	private static final int SLIDE_MOVE_INVALID = 20;	// スライド有効距離

	private static final int BOX_HEIGHT = 450;	//メッセージボックスサイズ
	private static final int BOX_WIDTH = 760;
	private static final int BACK_HEIGHT = 65;	//メッセージ背景のサイズ
	private static final int BACK_WIDTH = 227;

	private static final int CATEGORY_HEIGHT = 65;	//カテゴリタブサイズ
	private static final int CATEGORY_WIDTH = 94;
	private static final int MAX_CATEGORY = 7;		//カテゴリ数

	private static final int BOX_CLOSE_Y = 399;
	/**
	 * Opening from 399 takes four frames: 279, 159, 39, then -81 clamped to 0.
	 */
	private static final int BOX_SPEED = 120;

	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_UP = 2;
	static final int STATE_DOWN = 3;

	int state = STATE_CLOSE;

	/**
	 * Frames a text bubble stays visible; image bubbles get 30.
	 */
	private static final int TALK_TEXT_COUNT = 60;	//セリフ表示のターン数
	private Bitmap[] mTalkImg;
	/**
	 * Remaining frames per unit slot 0 to 4; drawTalk only draws slots above zero.
	 */
	private int[] mTalkCount;
	private LibImg[] mTalkBackImg;		//セリフ背景
	private LibText[] mTalkLabel;			//セリフ文章


	/**
	 * コンストラクタ
	 *
	 * @param view ゲームViewのインスタンス
	 */
	public GameMsgBox(BattleView view) {
		mBoxPos = new PointF();
		decisionRect = new RectF();
		mBoxScrollY = BOX_CLOSE_Y;
		mSlideRimit = new float[MAX_CATEGORY];
		mAllTextLabel = new ArrayList<List<LibText>>(MAX_CATEGORY);
		mTalkImg = new Bitmap[5];
		mTalkCount = new int[5];
		mChatBtnSrc = new Rect(0, 0, 128, 128);
		// Screen area of the chat button, which is the only touch target while closed; the source
		// takes the top-left 128x128 of the bitmap.
		mChatBtnDst = new RectF(533, 1210, 633, 1310);

		mView = view;
		// Must run first: it returns the largest tab's message count, which sizes mBackPos and
		// mBackImg, and fills mSlideRimit.
		int maxMsg = loadText();
		mBoxPos.x = 20;			// メッセージボックスX座標
		mBoxPos.y = 900;		// メッセージボックスY座標

		int offsetX = 36;

		mCategoryPos = new PointF[MAX_CATEGORY];	//タブX位置

		for (int i = 0; i < mCategoryPos.length; i++) {
			mCategoryPos[i] = new PointF();
			// Tabs sit 104 px apart, so tab 0 is at x 36 and tab 6 at x 660.
			mCategoryPos[i].x = i * (CATEGORY_WIDTH + 10) + offsetX;
			mCategoryPos[i].y = 980;
		}

		offsetX = 42;		//メッセージ背景X座標
		int offsetY = 163;	//メッセージ背景Y座標

		mBackPos = new PointF[maxMsg];	//メッセージ座標
		for (int i = 0; i < maxMsg; i++) {
			int col = i % 3;
			int row = i / 3;
			mBackPos[i] = new PointF();
			mBackPos[i].x = col * (BACK_WIDTH + 18) + offsetX;
			// Cell pitch is 245 by 83; for i 4, col 1 and row 1 give x 287 and y 1146.
			mBackPos[i].y = row * (BACK_HEIGHT + 18) + 900 + offsetY;
		}

		// Must come before upDatePos, which positions the images created here.
		loadImg(maxMsg, view);	// 画像をロード

		upDatePos();

		mTalkLabel = new LibText[5];
		for (int i = 0; i < 5; i++) {

			mTalkLabel[i] = new LibText(22);
		}
	}


	/**
	 * メッセージ画面のアップデート
	 *
	 */
	public void upDate() {

		if (state == STATE_UP) {
			//メッセージボックスを上に移動
			mBoxScrollY -= BOX_SPEED;
			// The overshoot is clamped before the state changes, so OPEN is only ever reached at
			// exactly 0 and CLOSE at exactly 399.
			if (mBoxScrollY < 0) {
				mBoxScrollY = 0;
				state = STATE_OPEN;
			}
			upDatePos();

		} else if (state == STATE_DOWN) {
			//メッセージボックスを閉じる
			mBoxScrollY += BOX_SPEED;
			if (mBoxScrollY > BOX_CLOSE_Y) {
				mBoxScrollY = BOX_CLOSE_Y;
				state = STATE_CLOSE;
			}
			upDatePos();
		}
	}


	/**
	 * メッセージ画面の描画
	 *
	 * @param canvas 描画キャンバス
	 */
	public void draw(Canvas canvas) {
		if (state == STATE_CLOSE) {
			//メッセージボックス閉じ時

			// チャットボタン描画
			canvas.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDst, null);

		} else {
			//メッセージボックス開放時
			//ベースボックス画像
			mBoxImg.draw(canvas);
			//メッセージ画像
			List<LibText> textLabelList = mAllTextLabel.get(mCategory);
			for (int i = 0; i < textLabelList.size(); i++) {

				// mBackImg is sized by the largest tab, so it has a slot for every message in any
				// tab.
				mBackImg[i].draw(canvas);
				LibText textLabel = textLabelList.get(i);
				textLabel.draw(canvas);
			}

			//カテゴリタブ画像
			for (int i = 0; i < MAX_CATEGORY; i++) {

				// Frame 0 marks the selected tab and frame 1 the others.
				if (mCategory == i) {
					mCategoryImg[i].draw(0, canvas);
				} else {
					mCategoryImg[i].draw(1, canvas);
				}
			}
		}
	}


	/**
	 * セリフ描画
	 *
	 * @param canvas 描画キャンバス
	 */
	public void drawTalk(Canvas canvas) {
		for (int i = 0; i < 5; i++) {
			if (mTalkCount[i] > 0) {
				mTalkCount[i]--;
				DataUnit uData = mView.unitData[i];
				float centerX;
				// ユニットの上に吹き出しを配置
				float x = uData.pos.x - (mTalkBackImg[i].width - 100) / 2.0f;
				float y = uData.pos.y - 40;
				if (y < 0) y = 0;
				// Image bubbles are raised 70 more after the top clamp, so they can start above
				// the screen.
				if (mTalkImg[i] != null) y -= 70;
				centerX = x + mTalkBackImg[i].width / 2.0f;
				// Text sits 22 px below the bubble top, about the middle of the 50 px text bubble.
				float centerY = y + 22;

				mTalkBackImg[i].setPos(x, y);
				mTalkBackImg[i].draw(canvas);
				if (mTalkLabel[i].text != null) {
					mTalkLabel[i].setCenterText(mTalkLabel[i].text, centerX, centerY);
					mTalkLabel[i].draw(canvas);
				}

				if (mTalkImg[i] != null) {
					canvas.drawBitmap(mTalkImg[i], x + 9, y, null);
				}
			}
		}
	}

	/**
	 * タッチ移動（メッセージボックススライド処理）
	 *
	 * @param firstPos 指を触れた座標
	 * @param movePos 指がタッチしている座標
	 */
	public void touchMove(PointF firstPos, PointF movePos) {
		// Drags are ignored while the box is animating or closed.
		if (state == STATE_OPEN) {
			// メッセージボックス開放中
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x + BOX_WIDTH;
			int offset = 60;
			decisionRect.top = mBoxPos.y + offset;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + offset;
			// The touch area is the box shifted 60 px down.
			if (decisionRect.contains(firstPos.x, firstPos.y)) {
				// スタート地点が領域内にタッチ

				float moveY = movePos.y - firstPos.y;
				// スライドの有効距離の判定

				if (Math.abs(moveY) < SLIDE_MOVE_INVALID) {
					// 有効距離を満たしていない

				} else {
					// 有効距離を満たしている
					mSlideFlag = true;
					// スクロール量の調整
					if (moveY > 0) {
						// For example, a move of 50 becomes 30, and -50 becomes -30.
						moveY -= SLIDE_MOVE_INVALID;
					} else {
						moveY += SLIDE_MOVE_INVALID;
					}

					// moveY is measured from the start of the touch, so it is the whole drag, not
					// a step. With a limit of 166, a saved -150 and a move of -30, the sum -180 is
					// clamped so that moveY is -16 and the total lands on -166.
					float sum = mSaveSlideY + moveY;		// 移動後の合計量
					float max = -mSlideRimit[mCategory];	// 最大スクロール量(上)
					float min = 0;							// 最大スクロール量(下)

					// 最大スクロールとの比較
					if (sum < max) {
						moveY = max - mSaveSlideY;

					} else if (sum > min) {
						moveY = min - mSaveSlideY;
					}
					mSlideY = moveY;	// スライド量を設定

					upDatePos();
				}
			}
		}
	}


	/**
	 * タッチアップ（カテゴリ選択処理やメッセージボックスの開閉）
	 *
	 * @param firstPos 指を触れた座標
	 * @param upPos 指を離した座標
	 */
	public void touchUp(PointF firstPos, PointF upPos) {
		// A tap must both start and end on the button.
		if (state == STATE_CLOSE) {
			if (mChatBtnDst.contains(firstPos.x, firstPos.y)	// スタート地点
 					&& mChatBtnDst.contains(upPos.x, upPos.y)	// 終点
					) {
				openBox();
			}

		} else if (state == STATE_OPEN) {
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x + BOX_WIDTH;
			int offset = 60;
			decisionRect.top = mBoxPos.y + offset;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + offset;
			// decisionRect still holds the box area set just above.
			if (decisionRect.contains(firstPos.x, firstPos.y)) {
				// メッセージBOXの範囲内で開始されたタッチ

				mSaveSlideY += mSlideY; 	// スライド値を加算
				mSlideY = 0; 				// スライドをリセット

				if (mSlideFlag == false) {
					// スライドはない⇒カテゴリ選択かメッセージ選択

					int clickRadius = 3; 		// 当たり判定の拡張

					for (int i = 0; i < MAX_CATEGORY; i++) {
						// カテゴリの判定処理

						decisionRect.left = mCategoryPos[i].x - clickRadius;
						decisionRect.right = mCategoryPos[i].x + CATEGORY_WIDTH + clickRadius;
						decisionRect.top = mCategoryPos[i].y - clickRadius;
						decisionRect.bottom = mCategoryPos[i].y + CATEGORY_HEIGHT + clickRadius;

						// 判定処理
						if (decisionRect.contains(firstPos.x, firstPos.y)	// スタート地点
								&& decisionRect.contains(upPos.x, upPos.y)	// 終点
								) {

							// 初期化
							mSaveSlideY = 0;
							mSlideY = 0;

							mCategory = i;			// カテゴリ変更
							mSlideFlag = false;		// スライドフラグリセット
							upDatePos();

							return;
						}
					}

					clickRadius = 3; 		// 当たり判定の拡張

					List<LibText> textLabelList = mAllTextLabel.get(mCategory);
					for (int i = 0; i < textLabelList.size(); i++) {
						// 判定処理(メッセージ)

						float x = mBackPos[i].x;
						// Same formula as upDatePos; mSlideY is already 0 here.
						float y = mBackPos[i].y + mSaveSlideY + mSlideY + mBoxScrollY; // 絶対座標にしたいのでboxScrollYを加算

						// タッチポイントがカテゴリタブの下にある時.

						if (upPos.y < mCategoryPos[0].y + CATEGORY_HEIGHT + mBoxScrollY ||
								y < mCategoryPos[0].y + BACK_HEIGHT / 2 + mBoxScrollY
								) {
							continue;
						}

						decisionRect.left = x - clickRadius;
						decisionRect.right = x + BACK_WIDTH + clickRadius;
						decisionRect.top = y - clickRadius;
						decisionRect.bottom = y + BACK_HEIGHT + clickRadius;

						if (decisionRect.contains(firstPos.x, firstPos.y)	// スタート地点
								&& decisionRect.contains(upPos.x, upPos.y)	// 終点
								) {
							//メッセージを選択

							mSlideFlag = false;

							// Against the CPU the bubble is shown locally with a sound; otherwise
							// only the unit, tab and message indexes are sent through libUDP.
							if (mView.cpuBattle) {
								mView.activity.playSE(0);
								setTalk(mView.myIdx, mCategory, i);
							} else {
								mView.libUDP.sendTalk(mView.myIdx, mCategory, i);
							}
							return;
						}
					}
				} else {

					// A scroll gesture selects nothing; the flag is cleared for the next touch.
					mSlideFlag = false;
				}
			} else {
				// メッセージボックスの外側で開始されたタッチ
				// ⇒閉じる処理
				if (!decisionRect.contains(firstPos.x, firstPos.y) &&
						!decisionRect.contains(upPos.x, upPos.y)) {

					closeBox();
				}
			}
		}
	}


	/**
	 * メッセージBOXを開状態に切り替え
	 *
	 */
	public void openBox() {

		// Only acts when closed; the slide is reset so the list reopens at the top of the current
		// tab, which is kept.
		if (state == STATE_CLOSE) {
			mView.activity.playSE(1);
			mSlideFlag = false;
			mSaveSlideY = 0;
			mSlideY = 0;
			state = STATE_UP;
		}
	}


	/**
	 * メッセージBOXを閉じる
	 *
	 */
	public void closeBox() {

		// Only acts when fully open, so a close during the opening animation is ignored.
		if (state == STATE_OPEN) {
			mView.activity.playSE(1);
			state = STATE_DOWN;
		}
	}


	/**
	 * セリフ描画登録
	 *
	 * @param myIdx 自分のキャラ番号
	 * @param cotegoryNum カテゴリ番号
	 * @param msgNum メッセージ番号
	 */
	public void setTalk(int myIdx, int cotegoryNum, int msgNum) {
		// Clearing the image makes drawTalk use the text layout, without the 70 px raise.
		mTalkImg[myIdx] = null;		//画像ダメにセット
		LibText label = mAllTextLabel.get(cotegoryNum).get(msgNum);
			//ラベル取得
		mTalkLabel[myIdx].text = label.text;
			//ラベル
		float w = mTalkLabel[myIdx].paint.measureText(label.text);
			//サイズ取得
		if (w < 80) w = 80;
		// The width is text plus 40 px padding, with at least 80 for the text, so the minimum is
		// 120.
		mTalkBackImg[myIdx].setSize(40 + w, 50);
			//背景設定
		mTalkCount[myIdx] = TALK_TEXT_COUNT;
			//表示カウント
	}


	/**
	 * セリフビットマップ描画登録
	 *
	 * @param myIdx 自分のキャラ番号
	 * @param bmp 登録ビットマップ
	 */
	public void setTalk(int myIdx, Bitmap bmp) {
		// A null text makes drawTalk skip the label and draw only the image.
		mTalkLabel[myIdx].text = null;	//テキストをダメにセット
		mTalkImg[myIdx] = bmp;
		mTalkBackImg[myIdx].setSize(170, 150);	//背景サイズ
		mTalkCount[myIdx] = 30;
	}


	/**
	 * 位置更新
	 */
	public void upDatePos() {
		//ベースボックス
		mBoxImg.setPos(20, mBoxPos.y + mBoxScrollY);

		//カテゴリ
		for (int i = 0; i < MAX_CATEGORY; i++) {
			float x = mCategoryPos[i].x;
			float y = mCategoryPos[i].y + mBoxScrollY;
			mCategoryImg[i].setPos(x, y);
		}

		//メッセージ
		List<LibText> textLabelList = mAllTextLabel.get(mCategory);

		for (int i = 0; i < textLabelList.size(); i++) {

			float x = mBackPos[i].x;
			float y = mBackPos[i].y + mSaveSlideY + mSlideY + mBoxScrollY;  // 絶対座標にするのでboxScrollYを加算

			// アルファ値を決定
			float underLimit = (mBackPos[0].y + mBoxScrollY) - y;
			int alphaVal = 255;
			if (underLimit > 0) {
				alphaVal -= 3 * underLimit;
				if (alphaVal < 0) {
					alphaVal = 0;
				}
			}

			// カテゴリの下にある時は透明に
			if (y < mCategoryPos[0].y + mBoxScrollY) {
				alphaVal = 0;
			}

			mBackImg[i].paint.setAlpha(alphaVal);
			mBackImg[i].setPos(x, y);

			LibText label = textLabelList.get(i);
			label.paint.setAlpha(alphaVal);
			// Integer halves place the text centre at 113 and 32 px into the cell.
			label.setCenterText(label.text, x + BACK_WIDTH / 2, y + BACK_HEIGHT / 2);
		}
	}


	/**
	 * 画像のロード
	 *
	 * @param msgCount メッセージ数
	 * @param view ゲームViewのインスタンス
	 */
	private void loadImg(int msgCount, BattleView view){
		BattleActivity activity = view.activity;
		Resources res = view.resources;
		String lang = view.activity.lang;
		int code;
		Bitmap img;

		// 右上「チャット」ボタン
		img = BitmapFactory.decodeResource(res, R.drawable.message_box_tb);	// ベースチャットボックス画像
		mBoxImg = new LibImg(img, BOX_WIDTH, BOX_HEIGHT);
		// The value "ja" selects Japanese images; any other language gets English ones.
		if (lang.equals("ja")) {
			mChatBtnImg = BitmapFactory.decodeResource(res, R.drawable.tcb_chat_ja);
		} else {
			mChatBtnImg = BitmapFactory.decodeResource(res, R.drawable.tcb_chat_en);
		}


		// カテゴリ画像
		mCategoryImg = new LibImg[MAX_CATEGORY];
		for (int i = 0; i < mCategoryImg.length; i++) {
			Bitmap[] arrImg = new Bitmap[2];
			int category = i;
			for (int j = 0; j < 2; j++) {
				if (lang.equals("ja")){
					// Names follow category<i>_<j>, with an _en suffix otherwise; draw uses frame
					// 0 for selected and 1 for unselected.
					code = res.getIdentifier("category" + category + "_" + j, "drawable", activity.getPackageName());
				} else {
					code = res.getIdentifier("category" + category + "_" + j + "_en", "drawable", activity.getPackageName());
				}
				arrImg[j] = BitmapFactory.decodeResource(res, code);
			}

			mCategoryImg[i] = new LibImg(arrImg, CATEGORY_WIDTH, CATEGORY_HEIGHT);
		}

		img = BitmapFactory.decodeResource(res, R.drawable.message_back_tb);
		mBackImg = new LibImg[msgCount];
		for (int i = 0; i < msgCount; i++) {
			// Every grid slot gets its own LibImg, but all of them share one bitmap.
			mBackImg[i] = new LibImg(img, BACK_WIDTH, BACK_HEIGHT);
		}

		mTalkBackImg = new LibImg[5];	//セリフ背景
		img = BitmapFactory.decodeResource(res, R.drawable.tak);
		for (int i = 0; i < 5; i++) {
			// Bubbles start at 0 by 0; setTalk sizes them before use.
			mTalkBackImg[i] = new LibImg(img, 0, 0);
		}
	}


	/**
	 * メッセージのロードと設定
	 *
	 * @return カテゴリ内の最大メッセージ数
	 */
	public int loadText() {
		BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		int maxLine = 0;
		for (int i = 0; i < MAX_CATEGORY; i++) {
			int category = i;
			List<LibText> textLabelList = new ArrayList<LibText>();

			int lineNum = 0;
			// Reads msg<tab>_0, _1 and so on until lookup fails; getIdentifier gives 0 for a
			// missing name and getString then throws, so a gap in numbering ends the tab.
			while(true){
				try {
					int code = res.getIdentifier("msg" + category + "_" + lineNum, "string", activity.getPackageName());
					LibText textLabel = new LibText(24);
					textLabel.text = activity.getString(code);
					textLabelList.add(textLabel);
					lineNum++;
				} catch (Exception e) {
					// 該当する文字列リソースが無くなったら終了
					break;
				}
			}

			mAllTextLabel.add(textLabelList);
		}

		int w = 3;	// 行ごとの要素数
		for (int i = 0; i < MAX_CATEGORY; i++) {
			List<LibText> textLabelList = mAllTextLabel.get(i);
			int len = textLabelList.size();

			int col = len % w;
			int row = len / w;

			if (col != 0 && row > 2) {
				row -= 2;	// 表示行を超える量を考慮
			} else if (row > 3) {
				row -= 3;	// 表示行を超える量
			}
			// With 10 messages, col 1 and row 3 reduce to 1 row, giving 83 px; with 15, col 0 and
			// row 5 reduce to 2 rows, giving 166 px.
			mSlideRimit[i] = row * (BACK_HEIGHT + 18);

			if (maxLine < len) {
				maxLine = len;
			}
		}
		// Largest message count over all tabs.
		return maxLine;
	}


	/**
	 * 画像の開放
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

		if (mBackImg != null) {
			for (LibImg img : mBackImg) {
				img.release();
			}
		}

		if (mCategoryImg != null) {
			for (LibImg img : mCategoryImg) {
				img.release();
			}
			mCategoryImg = null;
		}
	}
}
