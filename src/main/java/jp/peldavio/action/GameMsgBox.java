/*
 * Runs the chat panel of a battle screen: a chat button slides a box of preset phrases up from the
 * bottom, four category tabs pick which phrases show, and speech bubbles appear over the two
 * units. The constructor reads the phrases through loadText, then builds the images in loadImg,
 * and lays everything out with upDatePos. Each frame, upDate moves the box between the closed and
 * open positions by mBoxScrollY, and draw and drawTalk render it. touchMove keeps a pending
 * vertical drag. touchUp commits that drag, switches category, or chooses a phrase, which becomes
 * the own bubble and is sent to the opponent unless cpuBattle is set.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

public class GameMsgBox {
	/**
	 * States advance in a cycle: openBox goes from CLOSE to UP, upDate goes from UP to OPEN once
	 * the scroll reaches 0, closeBox goes from OPEN to DOWN, and upDate goes from DOWN back to
	 * CLOSE.
	 */
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_UP = 2;
	static final int STATE_DOWN = 3;
	int state = STATE_CLOSE;

	// チャット場面固定の定数
	private static final int BOX_WIDTH = 760;
	private static final int BOX_HEIGHT = 430;
	private static final int CATEGORY_WIDTH = 150;
	private static final int CATEGORY_HEIGHT = 65;
	private static final int BACK_WIDTH = 227;
	private static final int BACK_HEIGHT = 65;
	/**
	 * Scroll offset added to every y position while closed. At 120 per frame, opening goes 379,
	 * 259, 139, 19, then -101, which is clamped to 0, so it takes four frames.
	 */
	private static final int BOX_CLOSE_Y = 379;
	/**
	 * Number of drawTalk calls a text bubble stays visible; image bubbles get half of it (30).
	 */
	private static final int TALK_TEXT_COUNT = 60;

	/**
	 * Also subtracted from the drag once it is exceeded, so the list starts moving from zero
	 * instead of jumping by 20.
	 */
	private static final int SLIDE_MOVE_INVALID = 20;// この距離未満の移動はスライドとみなさない
	private static final int BOX_SPEED = 120;// ボックスの動く速さ
	private static final int MAX_CATEGORY = 4;// メッセージのカテゴリの数

	// 場面で変わるデータ
	private BattleView mView;
	private int mCategory;// 現在選択されているカテゴリ

	private RectF mChatBtnDst;
	private Rect mChatBtnSrc;
	private PointF mBoxPos;					// ボックスの座標
	private float mBoxScrollY;				// 上下スクロールの移動量
	private PointF[] mCategoryPos;			// カテゴリーの座標
	private PointF[] mBackPos;				// すべてのセリフ背景の座標
	/**
	 * Kept within -mSlideRimit[mCategory]..0; negative values move the phrases up.
	 */
	private float mSaveSlideY; 					// 確定済みのスライド量
	/**
	 * Pending drag, relative to mSaveSlideY; touchUp folds it in.
	 */
	private float mSlideY; 						// ドラッグ中のスライド量
	/**
	 * Set once a drag passes the dead zone, so the release that ends a drag is not also taken as a
	 * button tap.
	 */
	private boolean mSlideFlag;
	private float[] mSlideRimit = new float[MAX_CATEGORY];	// 各カテゴリのスライドの最大値

	private Bitmap mChatBtnImg;
	private LibImg mBoxImg;						// ゲーム中に変化しないイメージ
	private LibImg[] mCategoryImg;				// ゲーム中に変化しないイメージ
	private LibImg[] mBackImg;					// ゲーム中に変化しないイメージ
	/**
	 * One list per category, indexed 0..3 in the order loadText appends them.
	 */
	private List<List<LibText>> mAllTextLabel = new ArrayList<List<LibText>>(MAX_CATEGORY);	// カテゴリごとのリスト
	private RectF decisionRect = new RectF();

	// 頭上のしゃべり部分のデータ
	private LibImg[] mTalkBack;					// 頭上の吹き出し背景
	/**
	 * Index 0 is the own unit and index 1 is the opponent, matching mView.unitData in drawTalk.
	 */
	private Bitmap[] mTalkImg = new Bitmap[2];			// 吹き出し内に出すイメージを管理
	private int[] mTalkCount = new int[2];				// 表示残り時間
	private LibText[] mTalkLabel;
	private Bitmap[] mTalBackImg;

	public GameMsgBox(BattleView view) {
		mView = view;
		int imgCont = loadText();
		mBoxPos = new PointF();
		mBoxPos.x = 20;
		mBoxPos.y = 920;
		mBoxScrollY = BOX_CLOSE_Y;

		mCategoryPos = new PointF[4];
		for (int i = 0; i < mCategoryPos.length; i++)
		{
			mCategoryPos[i] = new PointF();
			// Tab x positions are 55, 235, 415 and 595.
			mCategoryPos[i].x = (55 + (180 * i));
			mCategoryPos[i].y = 1000;
		}

		mChatBtnSrc = new Rect(0, 0, 128, 128);
		mChatBtnDst = new RectF(410, 1239, 510, 1339);

		// Sized for the largest category and shared by every category, on a three-column grid. For
		// example, i=4 gives column 1, row 1: x = 245+42 = 287, y = 83 + 1000+65+18 = 1166.
		mBackPos = new PointF[imgCont];
		for(int i=0;i<mBackPos.length;i++)
		{
			int calcX = i % 3;
			int calcY = i / 3;
			mBackPos[i] = new PointF();
			mBackPos[i].x = (BACK_WIDTH+18)*calcX + 42;
			mBackPos[i].y = (BACK_HEIGHT+18)*calcY + mCategoryPos[0].y + CATEGORY_HEIGHT + 18;
		}
		loadImg(imgCont, view);
		// Must follow loadImg, because it positions mBoxImg, mCategoryImg and mBackImg.
		upDatePos();

		// 頭上メッセージ用変数
		mTalkLabel = new LibText[2];
		mTalkLabel[0] = new LibText(22);
		mTalkLabel[1] = new LibText(22);
	}

	public void upDate() {
		if (state == STATE_UP) {
			mBoxScrollY -= BOX_SPEED;
			if (mBoxScrollY < 0) {
				mBoxScrollY = 0;
				state = STATE_OPEN;
			}
			upDatePos();
		} else if (state == STATE_DOWN) {
			mBoxScrollY += BOX_SPEED;
			if (mBoxScrollY > BOX_CLOSE_Y) {
				mBoxScrollY = BOX_CLOSE_Y;
				state = STATE_CLOSE;
			}
			upDatePos();
		}
	}

	// 画面に表示
	public void draw(Canvas canvas) {

		canvas.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDst, null);

		// The box is also drawn while it slides (UP or DOWN), not only when OPEN.
		if (state != STATE_CLOSE) {
			mBoxImg.draw(canvas);
			List<LibText> textList = mAllTextLabel.get(mCategory);
			for (int i = 0; i < textList.size(); i++) {
				// mBackImg is indexed by phrase number, so it must hold at least as many entries
				// as the current category has phrases; loadText's returned maximum ensures that.
				mBackImg[i].draw(canvas);

				LibText label = textList.get((int) i);
				label.draw(canvas);
			}
			for (int i = 0; i < MAX_CATEGORY; i++) {
				if (mCategory == i)
				{
					// Frame 0 is the selected tab image and frame 1 the unselected one, in the
					// order loadImg builds them.
					mCategoryImg[i].draw(0, canvas);
				} else
				{
					mCategoryImg[i].draw(1, canvas);
				}
			}
		}
	}

	// 吹き出しを画面に表示
	public void drawTalk(float scrollX, float scrollY, Canvas canvas) {
		// 自分＆対戦相手のメッセージを描画
		for (int j = 0; j < 2; j++)
		{
			if (mTalkCount[j] > 0)
			{
				// The timer counts draw calls, so a bubble's lifetime depends on how often
				// drawTalk runs.
				mTalkCount[j]--;
				DataUnit dData = mView.unitData[j];
				// Centers the bubble over the unit, assuming an 80-wide reference. Image bubbles
				// are raised a further 70 so the taller box sits above the unit.
				float posX = dData.pos.x - ((mTalkBack[j].width - 80) / 2) - scrollX;
				float posY = dData.pos.y - 40 - scrollY;
				if (mTalkImg[j] != null)
					posY -= 70;

				boolean isNomal = true;
				boolean isDown = false;
				float width = mTalkBack[j].width;
				// Keeps the bubble inside an 800x800 area and switches to the edge variant: [2] at
				// the left, [3] at the right, [1] (flipped) at the top. The top check runs last,
				// so its image wins when a bubble hits a corner. The bottom clamp keeps the normal
				// image.
				if (posX < 0)
				{
					posX = 0;
					mTalkBack[j].setImg(mTalBackImg[2]);
					isNomal = false;
				} else if (posX + width > 800)
				{
					posX = 800 - width;
					mTalkBack[j].setImg(mTalBackImg[3]);
					isNomal = false;
				}
				if (posY < 0)
				{
					posY = 0;
					mTalkBack[j].setImg(mTalBackImg[1]);
					isNomal = false;
					isDown = true;
				} else if (posY + 44 > 800)
					posY = 800 - 44;

				if (isNomal)
					mTalkBack[j].setImg(mTalBackImg[0]);

				float centerX = posX + (width / 2);
				float centerY = posY + 22;
				// The flipped bubble has its tail on top, so the text is pushed down 5 to stay in
				// the body.
				if (isDown)
					centerY += 5;
				mTalkBack[j].setPos(posX, posY);
				mTalkBack[j].draw(canvas);
				// テキストメッセージの描画
				if (mTalkLabel[j].text != null)
				{
					mTalkLabel[j].setCenterText(mTalkLabel[j].text, centerX, centerY);
					mTalkLabel[j].draw(canvas);
				}

				// 画像メッセージの描画
				if (mTalkImg[j] != null)
				{
					canvas.drawBitmap(mTalkImg[j], posX + 9, posY, null);
				}
			}
		}
	}

	// 画面を指でなぞっている状態の時(下にスライドしている状態)
	public void touchMove(PointF touchFirst, PointF touchPoint)
	{
		// Dragging is only handled on a fully open box; the hit area sits 60 below mBoxPos.
		if(state == STATE_OPEN)
		{
			int offsetPos = 60;
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x + BOX_WIDTH;
			decisionRect.top = mBoxPos.y + offsetPos;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + offsetPos;
			// ボックスの周辺に触られていることを確認
			if (decisionRect.contains(touchFirst.x, touchFirst.y))
			{
				// Example: dragging 50 down gives 30 after the dead zone. With mSaveSlideY 0, the
				// sum 30 exceeds max 0, so slideY becomes 0 and the list stays put. Dragging 100
				// up gives -80, which is kept if the limit is 83 or more.
				float slideY = (touchPoint.y - touchFirst.y);
				// 小さな移動はスライドとみなさない
				if (Math.abs(slideY) < SLIDE_MOVE_INVALID)
					return;
				mSlideFlag = true;
				// 無効範囲の分を差し引く
				if (slideY > 0) slideY -= SLIDE_MOVE_INVALID;
				else slideY += SLIDE_MOVE_INVALID;
				// スライド後の位置
				float slideNumY = (mSaveSlideY+slideY);
				// 上下移動しすぎないように、移動量を調節
				float min = -mSlideRimit[mCategory];
				float max = 0;
				if (slideNumY < min)
				{
					slideY = min - mSaveSlideY;
				} else if (slideNumY > max)
				{
					slideY = max - mSaveSlideY;
				}
				mSlideY = slideY;
				upDatePos();
				firstTouch = true;
			}
		}
	}
	
	boolean firstTouch;
	public void touchUp(PointF touchFirst, PointF touchPoint)
	{
		// ボックスがまだ出ていない状態では押したボタンの判定のみしかしない
		if(state==STATE_CLOSE)
		{
			// Both the press and the release must land on the button, so sliding off it cancels
			// the tap.
			if(mChatBtnDst.contains(touchFirst.x, touchFirst.y)
			&& mChatBtnDst.contains(touchPoint.x, touchPoint.y))
			{
				openBox();
			}
		}else if(state==STATE_OPEN)
		{
			int offsetPos = 60;
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x + BOX_WIDTH;
			decisionRect.top = mBoxPos.y + offsetPos;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + offsetPos;

			// ボックス内を触られた
			if (decisionRect.contains(touchFirst.x, touchFirst.y))
			{
				// スライド量を確定させる
				mSaveSlideY += mSlideY;
				mSlideY = 0;
				// スライド作業は発生しなかったので、ボタンの判定を行う
				if (mSlideFlag == false)
				{
					float hanteiIgai = 3;
					// カテゴリーを選びなおす
					for (int j = 0; j < MAX_CATEGORY; j++)
					{
						decisionRect.left = mCategoryPos[j].x - hanteiIgai;
						decisionRect.right = mCategoryPos[j].x + CATEGORY_WIDTH + hanteiIgai;
						decisionRect.top = mCategoryPos[j].y - hanteiIgai;
						decisionRect.bottom = mCategoryPos[j].y + CATEGORY_HEIGHT + hanteiIgai;
						// Choosing a category resets the scroll to the top, since slide limits
						// differ per category.
						if (decisionRect.contains(touchFirst.x, touchFirst.y)
						&& decisionRect.contains(touchPoint.x, touchPoint.y))
						{
							mSaveSlideY = 0;
							mSlideY = 0;
							mCategory = j;
							mSlideFlag = false;
							upDatePos();
							firstTouch = true;
							return;
						}
					}
					hanteiIgai = 3;
					// ここまで来てたらカテゴリー以外を選んでいるのでセリフを求める
					List<LibText> textList = mAllTextLabel.get(mCategory);
					for (int j = 0; j < textList.size(); j++)
					{
						float posX = mBackPos[j].x;
						float posY = mBackPos[j].y + (mSaveSlideY+mSlideY) + mBoxScrollY;
						// カテゴリーより上に隠れているセリフは選べない
						if (touchPoint.y < (mCategoryPos[0].y + CATEGORY_HEIGHT + mBoxScrollY))
							continue;
						if (posY < (mCategoryPos[0].y + (CATEGORY_HEIGHT / 2) + mBoxScrollY))
							continue;
						decisionRect.left = posX - hanteiIgai;
						decisionRect.right = posX + BACK_WIDTH + hanteiIgai;
						decisionRect.top = posY - hanteiIgai;
						decisionRect.bottom = posY + BACK_HEIGHT + hanteiIgai;
						if (decisionRect.contains(touchFirst.x, touchFirst.y)
						&& decisionRect.contains(touchPoint.x, touchPoint.y))
						{
							// Shows the phrase as the own bubble (index 0) and sends the category
							// and index so the opponent can show it as well.
							mView.activity.playSE(0);
							setTalk(0, mCategory, j);
							mSlideFlag = false;
							if(!mView.cpuBattle) mView.libUDP.sendTalk(mCategory, j);
							firstTouch = false;
							return;
						}
					}
					return;
				}
				mSlideFlag = false;
			} 
			else if (!decisionRect.contains(touchFirst.x, touchFirst.y)
				 &&  !decisionRect.contains(touchPoint.x, touchPoint.y))
			{
				// ボックス以外を押したのでボックスを閉じる
				closeBox();
			}
		}
	}

	public void openBox() {
		if (state == STATE_CLOSE) {
			mView.activity.playSE(1);
			mSlideFlag = false;
			mSaveSlideY = 0;
			mSlideY = 0;
			state = STATE_UP;
			// Clears the controller's touch state when the box starts opening.
			mView.controller.resetTouch();
			return;
		}
	}
	public void closeBox() {
		if (state == STATE_OPEN) {
			mView.activity.playSE(1);
			state = STATE_DOWN;
			return;
		}
	}

	/**
	 * Text bubble width is the measured text width with a minimum of 80, plus 40 for padding. For
	 * example, text 60 wide is raised to 80, giving a 120x50 bubble. Clearing the image makes
	 * drawTalk draw text only.
	 */
	public void setTalk(int num, int category, int textNum)
	{
		mTalkImg[num] = null;
		LibText text = mAllTextLabel.get(category).get(textNum);
		mTalkLabel[num].text = text.text;
		float width = mTalkLabel[num].paint.measureText(text.text);
		if(width < 80) width = 80;
		mTalkBack[num].setSize(width + 40, 50);
		mTalkCount[num] = TALK_TEXT_COUNT;
	}
	/**
	 * Clears the text so only the image is drawn, in a fixed 170x150 bubble shown for 30 ticks.
	 */
	public void setTalk(int num,Bitmap talkImg)
	{
		mTalkLabel[num].text = null;
		mTalkImg[num] = talkImg;
		mTalkBack[num].setSize(170, 150);
		mTalkCount[num] = TALK_TEXT_COUNT / 2;
	}

	// 各部分の位置を更新
	public void upDatePos()
	{
		// Every y position adds mBoxScrollY, so upDate only has to change that one value for the
		// box, tabs and phrases to move together.
		mBoxImg.setPos(mBoxPos.x, mBoxPos.y + mBoxScrollY);

		for (int j = 0; j < MAX_CATEGORY; j++)
		{
			float posX = mCategoryPos[j].x;
			float posY = mCategoryPos[j].y + mBoxScrollY;
			mCategoryImg[j].setPos(posX, posY);
		}

		List<LibText> textList = mAllTextLabel.get(mCategory);
		for (int j = 0; j < textList.size(); j++)
		{
			float posX = mBackPos[j].x;
			// Phrase y is the grid base plus the committed and pending slide plus the box scroll.
			float posY = mBackPos[j].y + (mSaveSlideY+mSlideY) + mBoxScrollY;
			// 上下のバーからめり込ませる見せ方
			float otherBaseX = (mCategoryPos[0].y + mBoxScrollY) - posY;

			int alpha = 255;
			// 上限、下限をアルファ値により処理
			if(otherBaseX > 0)
			{
				float alphaNum = alpha - (otherBaseX*3);
				alpha = (int)alphaNum;
				if(alpha < 0) alpha = 0;
			}
			// In the end, alpha is 0 whenever the phrase top is above the tab bar top, and 255
			// otherwise.
			if (posY < (mCategoryPos[0].y + mBoxScrollY))
				alpha = 0;
			mBackImg[j].paint.setAlpha(alpha);

			mBackImg[j].setPos(posX, posY);

			LibText text = textList.get(j);
			text.paint.setAlpha(alpha);

			float centerX = posX + (BACK_WIDTH / 2);
			float centerY = posY + (BACK_HEIGHT / 2);
			text.setCenterText(text.text, centerX, centerY);
		}
	}

	private void loadImg(int imgCont, BattleView view)
	{
		BattleActivity activity = view.activity;
		Resources resources = view.resources;
		String lang = view.activity.lang;

		// 読み込み用のテンポラリのビットマップ
		Bitmap bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.message_box_tb);
		mBoxImg = new LibImg(bitmap, BOX_WIDTH, BOX_HEIGHT);

		// チャットボタン
		if(lang.equals("ja"))
			mChatBtnImg = BitmapFactory.decodeResource(resources, R.drawable.tcb_chat_ja);
		else
			mChatBtnImg = BitmapFactory.decodeResource(resources, R.drawable.tcb_chat_en);
		
		// カテゴリー部分
		mCategoryImg = new LibImg[MAX_CATEGORY];
		for (int i = 0; i < mCategoryImg.length; i++)
		{
			int imgId = i;
			// Maps tabs 0..3 to resource numbers 0, 4, 5 and 6. loadText uses the same mapping for
			// message names, so the two must stay in sync.
			if (imgId >= 1)
				imgId += 3;
			// 選択時と非選択時の画像
			Bitmap[] imgList = new Bitmap[2];
			for (int y = 0; y < imgList.length; y++)
			{
				int id;
				if(lang.equals("ja"))
				{
					id = resources.getIdentifier("category" + imgId + "_"
							+ y, "drawable", activity.getPackageName());
				}
				else
				{
					id = resources.getIdentifier("category" + imgId + "_"
							+ y + "_en", "drawable", activity.getPackageName());
				}
				// Non-Japanese languages load the "_en" variant of each tab image.
				imgList[y] = BitmapFactory.decodeResource(resources, id);
			}
			mCategoryImg[i] = new LibImg(imgList, CATEGORY_WIDTH, CATEGORY_HEIGHT);
		}

		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.message_back_tb);
		mBackImg = new LibImg[imgCont];
		for (int i = 0; i < mBackImg.length; i++)
		{
			mBackImg[i] = new LibImg(bitmap, BACK_WIDTH, BACK_HEIGHT);
		}
		
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		mTalBackImg = new Bitmap[4];
		mTalBackImg[0] = BitmapFactory.decodeResource(resources,R.drawable.tak);
		// A vertically flipped 300x45 crop of the normal bubble, used when the bubble is clamped
		// to the top.
		mTalBackImg[1] = Bitmap.createBitmap(mTalBackImg[0], 0, 0, 300, 45, matrix, true);
		
		mTalBackImg[2] = BitmapFactory.decodeResource(resources,R.drawable.talk_back2);
		mTalBackImg[3] = BitmapFactory.decodeResource(resources,R.drawable.talk_back);
		
		// 頭上テキスト部分
		mTalkBack = new LibImg[2];
		// Size 0 until setTalk sets the real bubble size.
		mTalkBack[0] = new LibImg(mTalBackImg[0], 0, 0);// 自分
		mTalkBack[1] = new LibImg(mTalBackImg[0], 0, 0);// 相手
	}

	// 文字を読み込み、カテゴリ内の最大メッセージ数を返す
	public int loadText()
	{
		BattleActivity activity = mView.activity;
		Resources resources = mView.resources;
		// すべてのセリフの頭数を求める
		for (int i = 0; i < MAX_CATEGORY; i++)
		{
			int imgId = i;
			if (imgId >= 1)
				imgId += 3;
			List<LibText> textList = new ArrayList<LibText>();
			try
			{
				// Reads "msg{id}_{n}" strings for n = 0, 1, 2, and so on. The loop ends only when
				// getString throws for the first missing name, and the catch is what appends the
				// category's list.
				for(int y = 0;;y++)
				{
					int id = resources.getIdentifier("msg" + imgId + "_" + y, "string", activity.getPackageName());
					LibText label = new LibText(24);
					label.text = activity.getString(id);
					textList.add(label);
				}
			}catch(Exception e)
			{
				mAllTextLabel.add(textList);
			}
		}
		// ウィンドウからのメッセージのスライド限界値を設定
		int imgCont = 0;
		for(int i = 0;i< MAX_CATEGORY;i++)
		{
			// Scroll limit in whole rows of 83. Example: 10 phrases give remainder 1 and 3 rows,
			// reduced to 1, so the limit is 83. 12 phrases give 4 rows, reduced to 1, so the limit
			// is also 83.
			int messageCont = mAllTextLabel.get(i).size();
			int remainder = messageCont % 3;
			int alignmentCont = messageCont / 3;
			if (remainder != 0 && alignmentCont > 2)
			{
				alignmentCont -= 2;
			} else if (alignmentCont > 3)
				alignmentCont -= 3;
			mSlideRimit[i] = alignmentCont * (BACK_HEIGHT + 18);
			// The largest phrase count across categories becomes the size of mBackPos and
			// mBackImg.
			if (imgCont < messageCont) imgCont = messageCont;
		}
		return imgCont;
	}
	// イメージリリース
	public void release() {
		// Nulls the box and button images, so draw must not be called after this.
		if (mBoxImg != null)
		{
			mBoxImg.release();
			mBoxImg = null;
		}
		if (mChatBtnImg != null)
		{
			mChatBtnImg.recycle();
			mChatBtnImg = null;
		}

		if (mBackImg != null)
		{
			for (LibImg dImg : mBackImg)
			{
				dImg.release();
			}
		}
		if (mCategoryImg != null)
		{
			for (LibImg dImg : mCategoryImg)
			{
				dImg.release();
			}
			mCategoryImg = null;
		}
		if (mTalBackImg != null)
		{
			for (Bitmap dImg : mTalBackImg)
			{
				mView.imgRelease(dImg);
			}
		}
	}
}
