/*
 * Runs the chat panel shown during a battle. A chat button opens a box of preset messages sorted
 * into four category tabs, and the player can scroll the list and pick a message. Picked messages
 * appear as speech balloons over units. upDate moves mBoxScrollY between BOX_CLOSE_Y and 0 through
 * the UP and DOWN states. Each change of position goes through upDatePos, which places images and
 * labels at their base coordinates plus the box scroll and list slide offsets. Touch handlers get
 * the press point fpos and the current or release point pos; drawTalk counts down each balloon's
 * frames while drawing it.
 */
package jp.peldavio.crash;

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

public class GameMsgBox {

	private static final int BACK_WIDTH=227;
	private static final int BACK_HEIGHT=65;

	/**
	 * Number of drawTalk calls a text balloon stays on screen; image balloons get half of it.
	 */
	private static final int TALK_TEXT_COUNT=60;
	private static final int MAX_CATEGORY=4;	//カテゴリーの最大数
	private static final int SLIDE_MOVE_INVALID=20;	//スライド移動の遊び
	private static final int BOX_SPEED=120;	//開閉のスピード

	private static final int CATEGORY_WIDTH=150;
	private static final int CATEGORY_HEIGHT=65;

	private static final int BOX_WIDTH=760;
	private static final int BOX_HEIGHT=450;
	/**
	 * Offset added to every y while the box is closed; it pushes the panel down by this amount,
	 * and 0 means fully open.
	 */
	private static final int BOX_CLOSE_Y=399;	//ボックスを閉じている時のy座標

	private PointF mBoxPos;
	private LibImg mBoxImg;

	static final int STATE_CLOSE=0;
	static final int STATE_OPEN=1;
	static final int STATE_UP=2;
	static final int STATE_DOWN=3;
	/**
	 * Only touch handling and the open/close sounds react in OPEN or CLOSE; UP and DOWN are the
	 * animation states stepped by upDate.
	 */
	int state=STATE_CLOSE;

	private PointF[] mCategoryPos;	//カテゴリーの位置
	private LibImg[] mCategoryImg;

	private int mCategory;	//現在のカテゴリーNo.

	private PointF[] mBackPos;	//テキストの背景の位置
	private LibImg[] mBackImg;

	private List<List<LibText>> mAllTextLabel=new ArrayList<List<LibText>>(MAX_CATEGORY);	//カテゴリーごとのテキスト

	/**
	 * mSlideY is the offset of the drag in progress. mSaveSlideY is the total of finished drags
	 * and always stays within -mSlideRimit[mCategory] to 0.
	 */
	private float mSlideY;	//スライド移動量
	private float mSaveSlideY;
	private float[] mSlideRimit=new float[MAX_CATEGORY];

	private float mBoxScrollY=BOX_CLOSE_Y;

	private RectF decisionRect=new RectF();
	private boolean mSlideFlag;

	/**
	 * Both arrays are indexed by balloon slot, and that same index picks the unit in
	 * mView.unitData.
	 */
	private Bitmap[] mTalkImg=new Bitmap[2];
	private int[] mTalkCount=new int[2];
	private LibImg[] mTalkBackImg;
	private LibText[] mTalkLabel;
	private Bitmap mChatBtnImg;
	private Rect mChatBtnSrc;
	private RectF mChatBtnDst;
	private BattleView mView;

	public GameMsgBox(BattleView view){
		mView=view;

		mBoxPos=new PointF();
		mChatBtnSrc=new Rect(0, 0, 128, 128);
		mChatBtnDst=new RectF(533, 1210, 633, 1310);

		// loadText must run first because its largest per-category message count sizes both the
		// background grid and the background images.
		int maxMsg=loadText();
		mBoxPos.x=20;
		mBoxPos.y=900;

		mCategoryPos=new PointF[MAX_CATEGORY];
		for(int i=0;i<mCategoryPos.length;++i){
			mCategoryPos[i]=new PointF();
			mCategoryPos[i].x=180*i+55;
			mCategoryPos[i].y=980;
		}

		final int COLMUN=3;	//1列に並べるテキストの数
		final int SPACE_X=18;	//テキストの左右間隔
		final int TOP_Y=1063;	//最上部のy座標
		final int SPACE_Y=18;	//テキストの上下間隔
		mBackPos=new PointF[maxMsg];
		for(int i=0;i<maxMsg;++i){
			int num=i%COLMUN;
			int nest=i/COLMUN;
			mBackPos[i]=new PointF();
			// The backgrounds form a grid three columns wide; index 4 gives column 1, row 1, so
			// x=(227+18)*1+42=287 and y=1063+83=1146.
			mBackPos[i].x=(BACK_WIDTH+SPACE_X)*num+42;
			mBackPos[i].y=TOP_Y+(BACK_HEIGHT+SPACE_Y)*nest;
		}

		// upDatePos reads the loaded images, so it has to follow loadImg.
		loadImg(maxMsg, view);
		upDatePos();
		mTalkLabel=new LibText[2];
		mTalkLabel[0]=new LibText(22);
		mTalkLabel[1]=new LibText(22);
	}

	public void upDate(){
		if(state==STATE_UP){
			// Moves 120 pixels a frame, so opening goes 399, 279, 159, 39, then -81, which is
			// clamped to 0: four frames.
			mBoxScrollY-=BOX_SPEED;
			if(mBoxScrollY<0){
				mBoxScrollY=0;
				state=STATE_OPEN;
			}
			upDatePos();
		}
		else if(state==STATE_DOWN){
			mBoxScrollY+=BOX_SPEED;
			if(mBoxScrollY>BOX_CLOSE_Y){
				mBoxScrollY=BOX_CLOSE_Y;
				state=STATE_CLOSE;
			}
			upDatePos();
		}
	}

	public void draw(Canvas c) {
		c.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDst, null);

		// The chat button is drawn in every state; the box itself is only hidden once it is fully
		// closed.
		if(state==STATE_CLOSE)return;
		mBoxImg.draw(c);
		List<LibText> textList=mAllTextLabel.get(mCategory);
		for(int i=0;i<textList.size();++i){
			mBackImg[i].draw(c);
			LibText label=textList.get(i);
			label.draw(c);
		}

		for(int i=0;i<MAX_CATEGORY;++i){
			if(mCategory==i){
				// Frame 0 of a tab image marks the selected category and frame 1 the others.
				mCategoryImg[i].draw(0, c);
			}
			else{
				mCategoryImg[i].draw(1, c);
			}
		}
	}

	public void drawTalk(Canvas c){
		for(int i=0;i<mTalkCount.length;++i){
			// The counter drops once per draw, so a balloon's lifetime is measured in frames
			// drawn.
			if(mTalkCount[i]<=0)continue;
			--mTalkCount[i];
			DataUnit unit=mView.unitData[i];
			float x=unit.pos.x-((mTalkBackImg[i].width-100)/2);
			float y=unit.pos.y-40;

			// If this device is not the host, the field is seen mirrored, so x is flipped within
			// 800 pixels and y becomes 830-y.
			if(!mView.hostFlag){
				//上下を逆さに
				x=800-x-mTalkBackImg[i].width;
				y=1010-y-180;
			}

			// Image balloons are 150 tall rather than 50, so they are raised 70 pixels.
			if(mTalkImg[i]!=null)y-=70;
			float textX=x+mTalkBackImg[i].width/2;
			float textY=y+22;
			mTalkBackImg[i].setPos(x, y);
			mTalkBackImg[i].draw(c);
			if(mTalkLabel[i].text!=null){
				mTalkLabel[i].setCenterText(mTalkLabel[i].text, textX, textY);
				mTalkLabel[i].draw(c);
			}
			if(mTalkImg[i]!=null){
				c.drawBitmap(mTalkImg[i], x+9, y, null);
			}
		}
	}

	public void touchMove(PointF fpos, PointF pos){
		if(state!=STATE_OPEN)return;
		final int BEZEL=60;	//開閉の枠
		decisionRect.left=mBoxPos.x;
		decisionRect.right=mBoxPos.x+BOX_WIDTH;
		decisionRect.top=mBoxPos.y+BEZEL;
		decisionRect.bottom=mBoxPos.y+BOX_HEIGHT+BEZEL;
		if(!decisionRect.contains(fpos.x, fpos.y))return;
		// The drag is measured from the press point. The first 20 pixels count as a dead zone and
		// are removed from the offset, so small finger jitter does not count as a scroll.
		float sub=pos.y-fpos.y;
		if(Math.abs(sub)<SLIDE_MOVE_INVALID)return;
		mSlideFlag=true;
		if(sub>0)sub-=SLIDE_MOVE_INVALID;
		else sub+=SLIDE_MOVE_INVALID;
		float num=mSaveSlideY+sub;
		// Clamps the total offset to the range from -limit to 0. For example, with 50 already
		// scrolled up and 100 dragged down, sub is 80 and the total would be 30, so sub becomes 50
		// and the total ends at 0.
		float rimit=-mSlideRimit[mCategory];
		float up=0;
		if(num<rimit){
			sub=rimit-mSaveSlideY;
		}
		else if(num>up){
			sub=up-mSaveSlideY;
		}
		mSlideY=sub;
		upDatePos();
	}

	public void touchUp(PointF fpos, PointF pos){
		if(state==STATE_CLOSE){
			// Opening needs both the press and the release to land on the button.
			if(mChatBtnDst.contains(fpos.x, fpos.y)&&mChatBtnDst.contains(pos.x, pos.y)){
				openBox();
			}
			return;
		}
		if(state!=STATE_OPEN)return;

		final int BEZEL=60;	//開閉の枠
		decisionRect.left=mBoxPos.x;
		decisionRect.right=mBoxPos.x+BOX_WIDTH;
		decisionRect.top=mBoxPos.y+BEZEL;
		decisionRect.bottom=mBoxPos.y+BOX_HEIGHT+BEZEL;
		if(decisionRect.contains(fpos.x, fpos.y)){
			// A release inside the box commits the drag offset. A press that starts outside and
			// also releases outside closes the box.
			mSaveSlideY+=mSlideY;
			mSlideY=0;
		}
		else{
			if(!decisionRect.contains(fpos.x, fpos.y)&&!decisionRect.contains(pos.x, pos.y)){
				closeBox();
			}
			return;
		}

		// A release that ends a scroll is not treated as a tap on a tab or a message.
		if(mSlideFlag){
			mSlideFlag=false;
			return;
		}

		final float KENTEI=3;	//当たり判定の遊び

		//判定タイプ=カテゴリー
		for(int i=0;i<MAX_CATEGORY;++i){
			decisionRect.left=mCategoryPos[i].x-KENTEI;
			decisionRect.right=mCategoryPos[i].x+CATEGORY_WIDTH+KENTEI;
			decisionRect.top=mCategoryPos[i].y-KENTEI;
			decisionRect.bottom=mCategoryPos[i].y+CATEGORY_HEIGHT+KENTEI;
			if(!decisionRect.contains(fpos.x, fpos.y)||!decisionRect.contains(pos.x, pos.y)){
				continue;
			}
			// Changing category resets the scroll, because each category has its own limit.
			mSaveSlideY=0;
			mSlideY=0;
			mCategory=i;
			mSlideFlag=false;
			upDatePos();
			return;
		}

		//判定タイプ=メッセージ
		{
			// Releases above the bottom edge of the tab row never pick a message.
			float upPos=mCategoryPos[0].y+CATEGORY_HEIGHT+mBoxScrollY;
			if(pos.y<upPos){
				return;
			}
		}

		List<LibText> talkList=mAllTextLabel.get(mCategory);
		for(int i=0;i<talkList.size();++i){
			float x=mBackPos[i].x;
			float y=mBackPos[i].y+mSaveSlideY+mSlideY+mBoxScrollY;
			//カテゴリーに隠れているメッセージは判定しない
			if(y<mCategoryPos[0].y+32+mBoxScrollY){
				continue;
			}
			decisionRect.left=x-KENTEI;
			decisionRect.right=x+BACK_WIDTH+KENTEI;
			decisionRect.top=y-KENTEI;
			decisionRect.bottom=y+BACK_HEIGHT+KENTEI;
			if(!decisionRect.contains(fpos.x, fpos.y)||!decisionRect.contains(pos.x, pos.y)){
				continue;
			}
			mView.activity.playSE(0);
			setTalk(0, mCategory, i);
			mSlideFlag=false;
			if(!mView.cpuBattle){
				//通信ありの時
				mView.libUDP.setData("TAG_TALK"+mCategory+","+i);
			}
			return;
		}
	}

	/**
	 * Opening clears any scroll left over from last time, so the list always starts at its top.
	 */
	public void openBox(){
		if(state==STATE_CLOSE){
			mView.activity.playSE(1);
			mSlideFlag=false;
			mSaveSlideY=0;
			mSlideY=0;

			state=STATE_UP;
		}
	}

	public void closeBox(){
		if(state==STATE_OPEN){
			mView.activity.playSE(1);
			state=STATE_DOWN;
		}
	}

	public void setTalk(int num, int cate ,int select){
		mTalkImg[num]=null;
		LibText label=mAllTextLabel.get(cate).get(select);
		mTalkLabel[num].text=label.text;
		float width=mTalkLabel[num].paint.measureText(label.text);
		// The text balloon is at least 80 pixels wide plus 40 of padding and is 50 tall.
		if(width<80)width=80;
		mTalkBackImg[num].setSize(width+40, 50);
		mTalkCount[num]=TALK_TEXT_COUNT;
	}

	/**
	 * An image balloon clears the text so that drawTalk draws only the bitmap.
	 */
	public void setTalk(int num, Bitmap img){
		mTalkLabel[num].text=null;
		mTalkImg[num]=img;
		mTalkBackImg[num].setSize(170, 150);
		mTalkCount[num]=TALK_TEXT_COUNT/2;
	}

	public void upDatePos(){
		{
			float x=mBoxPos.x;
			float y=mBoxPos.y+mBoxScrollY;
			mBoxImg.setPos(x, y);
		}

		for(int i=0;i<MAX_CATEGORY;++i){
			float x=mCategoryPos[i].x;
			float y=mCategoryPos[i].y+mBoxScrollY;
			mCategoryImg[i].setPos(x, y);
		}

		List<LibText> textList=mAllTextLabel.get(mCategory);
		for(int i=0;i<textList.size();++i){
			float x=mBackPos[i].x;
			float y=mBackPos[i].y+mSaveSlideY+mSlideY+mBoxScrollY;
			// sub is how far a row sits above the first row's resting line. Alpha drops by 3 for
			// each pixel, so it reaches 0 at 85 pixels, and anything above the tab top is hidden
			// completely.
			float sub=mBackPos[0].y+mBoxScrollY-y;
			int alpha=255;
			if(sub>0){
				alpha-=sub*3;
				if(alpha<0)alpha=0;
			}
			float up=mCategoryPos[0].y+mBoxScrollY;
			if(y<up){
				alpha=0;
			}
			mBackImg[i].paint.setAlpha(alpha);
			mBackImg[i].setPos(x, y);

			LibText label=textList.get(i);
			label.paint.setAlpha(alpha);

			// Labels are centred on their 227x65 background.
			x+=BACK_WIDTH/2;
			y+=BACK_HEIGHT/2;
			label.setCenterText(label.text, x, y);

		}
	}

	//画像読み込み
	private void loadImg(int maxMsg, BattleView view){
		BattleActivity activity=view.activity;
		Resources resource=view.resources;
		String lang=view.activity.lang;
		int id;

		{
			//メッセージボックス
			Bitmap bmp=BitmapFactory.decodeResource(resource, R.drawable.message_box_tb);
			mBoxImg=new LibImg(bmp, BOX_WIDTH, BOX_HEIGHT);
		}

		if(lang.equals("ja")){
			mChatBtnImg=BitmapFactory.decodeResource(resource, R.drawable.tcb_chat_ja);
		}
		else{
			mChatBtnImg=BitmapFactory.decodeResource(resource, R.drawable.tcb_chat_en);
		}

		{
			//カテゴリー
			mCategoryImg=new LibImg[MAX_CATEGORY];
			for(int i=0;i<mCategoryImg.length;++i){
				int nest=i;
				// Category 0 uses image set 0, and categories 1 to 3 use sets 4 to 6. Each set has
				// two frames, with an _en suffix unless the language is ja.
				if(i>=1)nest+=3;
				final int NEST_MAX=2;
				Bitmap[] bmp=new Bitmap[NEST_MAX];
				for(int j=0;j<NEST_MAX;++j){
					if(lang.equals("ja")){
						id=resource.getIdentifier("category"+nest+"_"+j, "drawable",activity.getPackageName());
					}
					else{
						id=resource.getIdentifier("category"+nest+"_"+j+"_en", "drawable",activity.getPackageName());
					}
					bmp[j]=BitmapFactory.decodeResource(resource, id);
				}
				mCategoryImg[i]=new LibImg(bmp, CATEGORY_WIDTH, CATEGORY_HEIGHT);
			}
		}

		Bitmap bmp=BitmapFactory.decodeResource(resource, R.drawable.message_back_tb);
		mBackImg=new LibImg[maxMsg];
		for(int i=0;i<maxMsg;++i){
			mBackImg[i]=new LibImg(bmp, BACK_WIDTH, BACK_HEIGHT);
		}

		//吹き出し
		mTalkBackImg=new LibImg[2];
		// Each slot gets its own LibImg, because each balloon is sized separately.
		bmp=BitmapFactory.decodeResource(resource, R.drawable.tak);
		mTalkBackImg[0]=new LibImg(bmp,0,0);
		bmp=BitmapFactory.decodeResource(resource, R.drawable.tak);
		mTalkBackImg[1]=new LibImg(bmp,0,0);
	}

	public int loadText(){
		BattleActivity activity=mView.activity;
		Resources resource=mView.resources;

		for(int i=0;i<MAX_CATEGORY;++i){
			int nest=i;
			if(i>=1)nest+=3;
			List<LibText> textList=new ArrayList<LibText>();

			try{
				// Reads msg<n>_0, msg<n>_1 and so on until a lookup throws. The catch then stores
				// the list gathered so far, so a category with no strings gets an empty list.
				for(int j=0;;++j){
					String title="msg"+nest+"_"+j;
					int id=resource.getIdentifier(title, "string", activity.getPackageName());
					LibText label=new LibText(24);
					label.text=activity.getString(id);
					textList.add(label);
				}
			}catch(Exception e){
				mAllTextLabel.add(textList);
			}
		}

		final int COLMUN=3;
		int maxMsg=0;
		for(int i=0;i<MAX_CATEGORY;++i){
			int count=mAllTextLabel.get(i).size();
			int num=count%COLMUN;
			int nest=count/COLMUN;
			// Works out the scroll limit in rows of 83 pixels. For example, 13 texts give 13%3=1
			// and 13/3=4; since 4>2, that becomes 2, so the limit is 166.
			if(num!=0&&nest>MAX_CATEGORY-2)nest-=MAX_CATEGORY-2;
			else if(nest>MAX_CATEGORY-1)nest-=MAX_CATEGORY-1;
			mSlideRimit[i]=(BACK_HEIGHT+18)*nest;
			if(maxMsg<count)maxMsg=count;
		}
		return maxMsg;
	}

	/**
	 * Frees the box, background, tab and chat button bitmaps; the balloon images and label paints
	 * are not touched here.
	 */
	public void release(){
		if(mBoxImg!=null){
			mBoxImg.release();
			mBoxImg=null;
		}

		if(mBackImg!=null){
			for(LibImg img:mBackImg){
				img.release();
			}
		}

		if(mCategoryImg!=null){
			for(LibImg img:mCategoryImg){
				img.release();
			}
			mCategoryImg=null;
		}

		if(mChatBtnImg!=null){
			mChatBtnImg.recycle();
			mChatBtnImg=null;
		}
	}
}
