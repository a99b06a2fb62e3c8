/*
 * A chat panel for a battle screen loads preset messages for seven categories, slides a message
 * box up and down, lets the player scroll and tap a message, and draws speech bubbles above units.
 * The constructor calls loadText first, which fills mAllTextLabel and mSlideRimit and returns the
 * size of the largest category. It then lays out the button grid, calls loadImg, and finally calls
 * upDatePos. Each frame, upDate advances the open or close animation through state, and drawTalk
 * counts down bubbles queued by setTalk. touchMove and touchUp change the shared scroll offsets
 * mBoxScrollY, mSaveSLideY and mSlideY, and every layout is recomputed from these offsets in
 * upDatePos.
 */
package jp.peldavio.actionboss;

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

public class GameMsgBox{

	
	/**
	 * Panel lifecycle: openBox moves CLOSE to UP, upDate moves UP to OPEN once the scroll reaches
	 * 0, closeBox moves OPEN to DOWN, and upDate moves DOWN back to CLOSE.
	 */
	int state = STATE_CLOSE;
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_UP = 2;
	static final int STATE_DOWN = 3;
	
	private BattleView mView;
	
	private static final int MAX_CATEGORY = 7;
	private static final int TALK_TEXT_COUNT = 60;
	
	private PointF[] mCategoryPos;
	private PointF[] mBackPos;
	private LibImg[] mBackImg;
	private LibImg[] mCategoryImg;
	private LibImg mBoxImg;
	private Bitmap mChatBtnImg;
	
	private PointF mBoxPos = new PointF();
	/**
	 * Vertical offset added to every panel part: 0 means fully raised and BOX_CLOSE_Y means fully
	 * lowered.
	 */
	private float mBoxScrollY = BOX_CLOSE_Y;
	private static final int BOX_SPEED = 120;
	
	/**
	 * Maximum upward scroll distance per category, in pixels, computed in loadText.
	 */
	private float[] mSlideRimit = new float[MAX_CATEGORY];
	/**
	 * Scroll offset committed by finished drags, kept between -mSlideRimit[mCategory] and 0.
	 * mSlideY holds the offset of the current drag relative to it, and touchUp folds one into the
	 * other.
	 */
	private float mSaveSLideY;
	private float mSlideY;
	/**
	 * Set once a drag passes the dead zone, so that lifting the finger after a drag is not taken
	 * as a tap.
	 */
	private boolean mSlideFlag;
	
	private int mCategory; //選択中のカテゴリ(button)
	private List<List<LibText>> mAllTextLabel = new ArrayList<List<LibText>>(MAX_CATEGORY); //全てのカテゴリの文字

	boolean firstTouch; //タッチイベント(ACTION_DOWN)判定用。
	
	private RectF decisionRect = new RectF(); //タッチ判定用
	
	//台詞関連
	private LibImg[] mTalkBack;
	private Bitmap[] mTalBackImg;
	private LibText[] mTalkLabel;
	private Bitmap[] mTalkImg = new Bitmap[MAX_CATEGORY];
	/**
	 * Frames left to show each bubble. The index is a unit index into mView.unitData, not a
	 * category, although the array is sized by MAX_CATEGORY.
	 */
	private int[] mTalkCount = new int[MAX_CATEGORY]; 

	private static final int BACK_WIDTH = 227;
	private static final int BACK_HEIGHT = 65;
	private static final int CATEGORY_WIDTH = 94;
	private static final int CATEGORY_HEIGHT = 65;
	private static final int BOX_WIDTH = 760;
	private static final int BOX_HEIGHT = 430;
	private static final int BOX_CLOSE_Y = 379;
	/**
	 * Dead zone in pixels before a vertical drag starts scrolling. It is also subtracted from the
	 * drag distance so scrolling starts smoothly from zero.
	 */
	private static final int SLIDE_MOVE_INVALID = 20;

	private Rect mChatBtnSrc = new Rect(0,0,128,128);
	private RectF mChatBtnDst = new RectF(410,1239,510,1339);

	public GameMsgBox(BattleView v){
		mView = v;	
		//文字の読み込み、最大メッセージ数の取得
		int maxMsg = loadText();
		
		mBoxPos.x = 20;
		mBoxPos.y = 920;
		
		mCategoryPos = new PointF[MAX_CATEGORY];
		for(int i=0; i<mCategoryPos.length; i++){
			mCategoryPos[i] = new PointF();
			// Category buttons are 104 px apart, so button 6 sits at x 660.
			mCategoryPos[i].x = 36 + i*104;
			mCategoryPos[i].y = 1000;
		}

		mBackPos = new PointF[maxMsg];
		for(int i=0; i<maxMsg; i++){
			// Three-column message grid: message 4 falls in column 1, row 1, giving (287, 1166).
			int posX = i%3;
			int posY = i/3;
			
			mBackPos[i] = new PointF();
			mBackPos[i].x = 42 + posX*245;
			mBackPos[i].y = 1083 + posY*83;
		}
		
		//img読み込み
		loadImg(maxMsg,v);
		
		//座標セット
		upDatePos();

		mTalkLabel = new LibText[MAX_CATEGORY];
		for(int i=0; i<mTalkLabel.length; i++){
			mTalkLabel[i] = new LibText(22);
		}
	}
	
	public void upDate(){
		if(state == STATE_UP){
			// At 120 px per frame the box opens in four frames: 379 becomes 259, then 139, then
			// 19, then -101, which is clamped to 0.
			mBoxScrollY -= BOX_SPEED;
			if(mBoxScrollY < 0){
				mBoxScrollY = 0;
				state = STATE_OPEN;
			}
			//座標セット
			upDatePos();
		}
		else if(state == STATE_DOWN){
			mBoxScrollY += BOX_SPEED;
			if(mBoxScrollY > BOX_CLOSE_Y){
				mBoxScrollY = BOX_CLOSE_Y;
				state = STATE_CLOSE;
			}
			//座標セット
			upDatePos();
		}
	}


	
	public void draw(Canvas c){
		if(state == STATE_CLOSE){
			c.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDst, null);
		}
		else{
			mBoxImg.draw(c);
			
			// mBackImg was sized to the largest category, so indexing it by the current category's
			// list size stays in range.
			List<LibText> textLabelList = mAllTextLabel.get(mCategory);
			
			for(int i=0; i<textLabelList.size(); i++){
				mBackImg[i].draw(c);
				LibText textLabel = textLabelList.get(i);
				textLabel.draw(c);
			}
			
			for(int i=0; i<MAX_CATEGORY; i++){
				if(mCategory == i){
					// Frame 0 is the selected look and frame 1 the unselected look.
					mCategoryImg[i].draw(0, c);
				}
				else{
					mCategoryImg[i].draw(1, c);
				}
			}
		}

	}
	
	public void drawTalk(float scrollX, float scrollY, Canvas c){
		for(int i=0; i<MAX_CATEGORY; i++){
			// The count only drops while drawTalk runs, so a bubble lasts for a number of drawTalk
			// calls.
			if(mTalkCount[i] > 0){
				mTalkCount[i]--;
				DataUnit uData = mView.unitData[i];
				
				float dx, dy;
				// Places the bubble relative to the unit in screen space; a bubble 160 wide starts
				// 40 px left of the unit's x.
				dx = uData.pos.x - ((mTalkBack[i].width-80)/2) - scrollX;
				dy = uData.pos.y - 40 - scrollY;
				if(mTalkImg[i] != null){
					// Image bubbles are taller, so they are lifted a further 70 px.
					dy -= 70;
				}
				boolean nomalImg = true;
				boolean straightTalkBack = false;
				float backWidth = mTalkBack[i].width;
				float backHeight = 50;
				// Clamps the bubble inside the 800 px width and swaps in the edge variant. If the
				// top clamp also applies below, the flipped image set there wins.
				if(dx < 0){
					dx = 0;
					mTalkBack[i].setImg(mTalBackImg[2]);
					nomalImg = false;
				}
				else if(dx+backWidth > 800){
					dx = 800-backWidth;
					mTalkBack[i].setImg(mTalBackImg[3]);
					nomalImg = false;
				}
				if(dy < 0){
					dy = 0;
					mTalkBack[i].setImg(mTalBackImg[1]);
					nomalImg = false;
					straightTalkBack = true;
				}
				else if(dy+backHeight*0.88f > 800){
					dy = 800-backHeight*0.88f;
				}
				if(nomalImg){
					mTalkBack[i].setImg(mTalBackImg[0]);
				}
				float textX = dx+(backWidth/2);
				float textY = dy+22;
				if(straightTalkBack){
					textY += 5;
				}
				mTalkBack[i].setPos(dx, dy);
				mTalkBack[i].draw(c);

				if(mTalkLabel[i].text != null){
					mTalkLabel[i].setCenterText(mTalkLabel[i].text, textX, textY);
					mTalkLabel[i].draw(c);
				}
				if(mTalkImg[i] != null){
					c.drawBitmap(mTalkImg[i], 9+dx, dy, null);
				}
			}
		}
	}
	
	public void touchMove(PointF first, PointF point){
		if(state == STATE_OPEN){
			// The hit area is the box shifted 60 px down. The scroll offset is left out because
			// this only runs in STATE_OPEN, where mBoxScrollY is 0.
			int avoidBh = 60;
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x+BOX_WIDTH;
			decisionRect.top = mBoxPos.y + avoidBh;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + avoidBh;

			//座標内のタッチ
			if(decisionRect.contains(first.x, first.y)){
				
				// Example: with limit 166, saved offset 0 and a drag 100 px up, dy is -100 and
				// becomes -80 after the dead zone. That lies within [-166, 0], so mSlideY is -80.
				// A drag 50 px down instead clamps dy to 0.
				float dy = point.y - first.y;
				if(Math.abs(dy) < SLIDE_MOVE_INVALID){
					return;
				}
				mSlideFlag = true;
				if(dy > 0){
					dy -= SLIDE_MOVE_INVALID;
				}
				else{
					dy += SLIDE_MOVE_INVALID;
				}
				float moveY = mSaveSLideY + dy;
				float startY = -mSlideRimit[mCategory];
				float endY = 0;
				if(moveY < startY){
					dy = startY-mSaveSLideY;
				}
				else if(moveY > endY){
					dy = endY-mSaveSLideY;
				}
				
				mSlideY = dy;
				
				upDatePos();

				firstTouch = true;
			}				
		}
	}
	
	public void touchUp(PointF first, PointF point){

		if(state == STATE_CLOSE){
			// The chat button opens the box only when both the press and the release fall on it.
			if(mChatBtnDst.contains(first.x, first.y)){
				if(mChatBtnDst.contains(point.x, point.y)){
					openBox();
				}
			}
		}
		else if(state == STATE_OPEN){
			int avoidBh = 60;
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x+BOX_WIDTH;
			decisionRect.top = mBoxPos.y + avoidBh;
			decisionRect.bottom = mBoxPos.y + BOX_HEIGHT + avoidBh;

			//座標内のタッチ
			if(decisionRect.contains(first.x, first.y)){

				// Commits the drag so the next drag starts from here.
				mSaveSLideY += mSlideY;
				mSlideY = 0;

				if(!mSlideFlag){
					// Three pixels of tolerance around each button.
					int hantei = 3;
					for(int i=0; i<MAX_CATEGORY; i++){
						decisionRect.left = mCategoryPos[i].x - hantei;
						decisionRect.right = mCategoryPos[i].x + CATEGORY_WIDTH + hantei;
				
						decisionRect.top = mCategoryPos[i].y - hantei;
						decisionRect.bottom = mCategoryPos[i].y + CATEGORY_HEIGHT + hantei;
						if(decisionRect.contains(first.x, first.y)){
	
							//指が離れた後も連続して座標内かどうかを判定
							if(decisionRect.contains(point.x, point.y)){
								// Switching category resets the scroll, because each category has
								// its own limit.
								mSaveSLideY = 0;
								mSlideY = 0;
								mCategory = i;
								mSlideFlag = false;
								
								//座標セット
								upDatePos();
								firstTouch = true;
								return;
							}
						}
					}
					
					hantei = 3;
					
					List<LibText> textLabelList = mAllTextLabel.get(mCategory);
					
					for(int i=0; i<textLabelList.size(); i++){
						float dx = mBackPos[i].x;
						// Same row position as in upDatePos, so the hit test matches what is
						// drawn.
						float dy = mBackPos[i].y + mSaveSLideY + mSlideY + mBoxScrollY;
						
						
						//カテゴリーバーより上か、メッセージボックスより上の場合は判定しない
						if(point.y < mCategoryPos[0].y+CATEGORY_HEIGHT+mBoxScrollY ||
								dy < mCategoryPos[0].y+32+mBoxScrollY){
							continue;
						}
						
						decisionRect.left = dx - hantei;
						decisionRect.right = dx + BACK_WIDTH + hantei;
						decisionRect.top = dy - hantei;
						decisionRect.bottom = dy + BACK_HEIGHT + hantei;
							
						
						if(decisionRect.contains(first.x, first.y)){
							//指が離れた後も連続して座標内かどうかを判定
							if(decisionRect.contains(point.x, point.y)){
								// Shows the chosen message over the player's own unit and sends it
								// to the other player unless the battle is CPU-only.
								mView.activity.playSE(0);

								setTalk(mView.myIdx, mCategory, i);
								mSlideFlag = false;
								if(!mView.cpuOnlyBattle){
									mView.libUDP.sendTalk(mView.myIdx, mCategory, i); //To Other Player
								}
								firstTouch = false;
								return;
							}
						}
					}
				}
				else{
					mSlideFlag = false;
					return;
				}
			}
			else{
				// decisionRect still holds the box area here, so a press and release both outside
				// the box close it.
				if(!decisionRect.contains(first.x, first.y) &&
						!decisionRect.contains(point.x, point.y)){
					closeBox();
				}
			}
		}
	}
	
	public void openBox(){
		if(state == STATE_CLOSE){
			
			mView.activity.playSE(1);

			
			// Each opening starts unscrolled and clears the controller's touch state.
			mSlideFlag = false;
			mSaveSLideY = 0;
			mSlideY = 0;
			state = STATE_UP;
			mView.controller.resetTouch();
		}
	}
	
	public void closeBox(){
		if(state == STATE_OPEN){
			mView.activity.playSE(1);

			state = STATE_DOWN;
		}
	}
	
	
	/**
	 * The bubble width is the text width plus 40, with the text width floored at 80. Text 150 px
	 * wide gives a 190x50 bubble, shown for 60 frames.
	 */
	public void setTalk(int idx, int cotegoryNum, int msgNum){

		mTalkImg[idx] = null;

		LibText label = mAllTextLabel.get(cotegoryNum).get(msgNum);
		
		mTalkLabel[idx].text = label.text;
		float labelWidth = mTalkLabel[idx].paint.measureText(label.text);
		
		if(labelWidth < 80){
			labelWidth = 80;
		}
		
		mTalkBack[idx].setSize(labelWidth+40, 50);
		
		mTalkCount[idx] = TALK_TEXT_COUNT;
	}
	
	/**
	 * Image bubble: clearing the text makes drawTalk skip the label, and it lasts 30 frames.
	 */
	public void setTalk(int idx, Bitmap bmp){

		mTalkLabel[idx].text = null;
		mTalkImg[idx] = bmp;
		mTalkBack[idx].setSize(170, 150);
		
		mTalkCount[idx] = 30;
	}

	
	/**
	 * ボックス・カテゴリ・メッセージの座標と透明度を更新する。
	 */
	public void upDatePos(){
		mBoxImg.setPos(20, mBoxPos.y + mBoxScrollY);

		for(int i=0; i<MAX_CATEGORY; i++){
			float dx = mCategoryPos[i].x;
			float dy = mCategoryPos[i].y + mBoxScrollY;
			mCategoryImg[i].setPos(dx, dy);
		}
		
		List<LibText> textLabelList = mAllTextLabel.get(mCategory);
		
		for(int i=0; i<textLabelList.size(); i++){

			float dx = mBackPos[i].x;
			float dy = mBackPos[i].y + mSaveSLideY + mSlideY + mBoxScrollY;
			int alpha = 255;
			
			// Rows scrolled above the first row's home line fade by 3 per pixel: 40 px above gives
			// an alpha of 255 - 120 = 135, and 85 px or more gives 0. Rows above the category
			// bar's top are hidden entirely.
			float alphaDy = mBackPos[0].y + mBoxScrollY - dy;
			if(alphaDy > 0){
				alpha = (int)(alpha - (alphaDy*3));
				if(alpha < 0){
					alpha = 0;
				}
			}
			
			if(dy < mCategoryPos[0].y + mBoxScrollY){
				alpha = 0;
			}
			
			mBackImg[i].paint.setAlpha(alpha);
			mBackImg[i].setPos(dx, dy);
			LibText textLabel = textLabelList.get(i);
			textLabel.paint.setAlpha(alpha);
			// Centers the text in its back using integer halves, 113 and 32.
			textLabel.setCenterText(textLabel.text, dx + (BACK_WIDTH/2), dy + (BACK_HEIGHT/2));
		}
	}
	
	/**
	 * 使用する画像の読み込み
	 * @param maxMsg
	 */
	private void loadImg(int maxMsg, BattleView v){
		BattleActivity activity = v.activity;
		Resources res = v.resources;
		// "ja" selects Japanese images; any other language uses the English ones.
		String lang = v.activity.lang;


		//後で複数扱うのでBitmapで取得
		Bitmap img;
		img = BitmapFactory.decodeResource(res, R.drawable.message_box_tb);
		mBoxImg = new LibImg(img, BOX_WIDTH, BOX_HEIGHT);

		if(lang.equals("ja")){
			mChatBtnImg = BitmapFactory.decodeResource(res, R.drawable.tcb_chat_ja);
		}
		else{
			mChatBtnImg = BitmapFactory.decodeResource(res, R.drawable.tcb_chat_en);
		}

		
		//カテゴリー
		mCategoryImg = new LibImg[MAX_CATEGORY];
		for(int i=0; i<mCategoryImg.length; i++){
			Bitmap[] arrImg = new Bitmap[2];

			int id = i;
			
			int drawableId;
			for(int j=0; j<2; j++){
				if(lang.equals("ja")){
					// Each category has two frames, looked up by the name category<i>_<j>, with an
					// _en suffix outside Japanese.
					drawableId=res.getIdentifier("category" + id + "_" + j, "drawable",activity.getPackageName());
				}
				else{

					drawableId=res.getIdentifier("category" + id + "_" + j + "_en", "drawable",activity.getPackageName());
				}
				
				arrImg[j] = BitmapFactory.decodeResource(res, drawableId);
			}
			
			mCategoryImg[i] = new LibImg(arrImg, CATEGORY_WIDTH, CATEGORY_HEIGHT);
		}

		// All message backs share this one bitmap.
		img = BitmapFactory.decodeResource(res, R.drawable.message_back_tb);
		mBackImg = new LibImg[maxMsg];
		
		for(int i=0; i<maxMsg; i++){
			mBackImg[i] = new LibImg(img, BACK_WIDTH, BACK_HEIGHT);
		}
		
		Matrix m = new Matrix();
		// Vertical flip. The flipped 300x45 copy is used when a bubble is pushed against the top
		// edge.
		m.preScale(1f, -1f);
		
		//台詞
		mTalBackImg = new Bitmap[4];
		mTalBackImg[0] = BitmapFactory.decodeResource(res, R.drawable.tak);
		
		//上下逆転イラスト
		mTalBackImg[1] = Bitmap.createBitmap(mTalBackImg[0], 0, 0, 300, 45, m, true);
		
		//左右逆転イラスト
		mTalBackImg[2] = BitmapFactory.decodeResource(res, R.drawable.talk_back2);
		
		// Index 2 is used at the left edge and index 3 at the right edge, as chosen in drawTalk.
		mTalBackImg[3] = BitmapFactory.decodeResource(res, R.drawable.talk_back);
		
		mTalkBack = new LibImg[MAX_CATEGORY];
		for(int i=0; i<mTalkBack.length; i++){
			// The size stays zero until setTalk sets it.
			mTalkBack[i] = new LibImg(mTalBackImg[0], 0, 0);
		}
	}
	
	/**
	 * 文字編纂
	 * @return　一番文字数の多いカテゴリの文字数
	 */
	public int loadText(){

		BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		//////////////////////////////////////////////////////////
		//文字列の読み込み
		//////////////////////////////////////////////////////////

		for(int j=0; j<MAX_CATEGORY; j++){
			int i = j;
			int drawableId;
			
			List<LibText> textLabelList = new ArrayList<LibText>();
			
			int textId = 0;
			// Reads msg<category>_<n> until a lookup fails. A missing name gives id 0, and
			// getString(0) throws Resources.NotFoundException, which ends the loop.
			while(true){
				try{
					drawableId=res.getIdentifier("msg" + i + "_" + textId, "string", activity.getPackageName());
					LibText textLabel = new LibText(24);
					textLabel.text = activity.getString(drawableId);
					textLabelList.add(textLabel);
					textId++;
				}
				catch(Exception e){
					//該当する文字列が無くなったら終了
					break;
				}
			}
			
			mAllTextLabel.add(textLabelList);
		}
		

		int maxMsg = 0;
		for(int i=0; i<MAX_CATEGORY; i++){
			int msgSize = mAllTextLabel.get(i).size();
			// Turns the message count into full rows beyond those visible. For example, 14
			// messages gives 14%3 = 2 and 14/3 = 4, so 4 - 2 leaves 2 rows, and the limit is 166
			// px.
			int slideX = (msgSize%3);
			int slideY = (msgSize/3);
			if(slideX != 0){
				if(slideY > 2){
					slideY-=2;
				}
			}
			else{
				if(slideY > 3){
					slideY-=3;
				}
			}
			mSlideRimit[i] = 83*slideY;

			if(maxMsg < msgSize){
				maxMsg = msgSize;
			}
		}
		
		return maxMsg;
	}
	

	/**
	 * Frees the images; the bubble bitmaps go through mView.imgRelease.
	 */
	public void release(){
		if(mBoxImg != null){
			mBoxImg.release();
			mBoxImg = null;
		}
		if(mChatBtnImg != null){
			mChatBtnImg.recycle();
			mChatBtnImg = null;
		}
		if(mBackImg != null){
			
			for(LibImg img : mBackImg){
				img.release();
			}
		}
		if(mCategoryImg != null){
			for(LibImg img : mCategoryImg){
				img.release();
			}
			mCategoryImg = null;
		}
		if(mTalBackImg != null){
			for(Bitmap img : mTalBackImg){
				mView.imgRelease(img);
			}
		}
	}
}
