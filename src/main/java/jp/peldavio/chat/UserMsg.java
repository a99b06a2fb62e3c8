/*
 * Keeps the chat history as a list of text or image entries laid out in 800x1300 design
 * coordinates, and draws them as speech bubbles. setMsg and setImg append an entry below the
 * previous ones, using the running heightSum, and scroll automatically so that the new entry is
 * visible. Scrolling is two-phase: slideScreen stores a pending offset during a drag, slideEnd
 * commits it, and draw adds both. The touchImg flag switches scrolling and drawing between the
 * list and one enlarged image; Menu reads and clears this flag. makeLogText renders the list as
 * plain text for export.
 */
package jp.peldavio.chat;

import static jp.peldavio.chat.Menu.MENU_RECT;
import static jp.peldavio.chat.MyConst.DESIGN_SCREEN_HEIGHT;
import static jp.peldavio.chat.MyConst.DESIGN_SCREEN_WIDTH;
import static jp.peldavio.chat.MyConst.ENEMY;
import static jp.peldavio.chat.MyConst.MSG_IMG;
import static jp.peldavio.chat.MyConst.MSG_TEXT;
import static jp.peldavio.chat.MyConst.MY;
import static jp.peldavio.chat.MyConst.SYSTEM;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.peldavio.dorakenbrowser2.R;

public class UserMsg {
	private MainView mView;

	private Paint mTextPaint;
	private Paint mMiniTextPaint;
	private Paint mTalkBackPaint;
	private Paint mSystemTalkBackPaint;
	private Bitmap[] mTalkPiro;
	private Rect mTalkPiroSrc;
	private String[] mName;
	/**
	 * Line spacing; getFontMetrics(null) returns the recommended distance between lines.
	 */
	private float fontHeight;
	/**
	 * Negative, because ascent is negative; subtracting it moves a baseline so the text is
	 * centered on a point.
	 */
	private float fontHelf;
	/**
	 * Total height of all entries added so far, without margins; the next entry's y adds
	 * TEXT_MARGIN once per entry on top of this.
	 */
	private float heightSum;
	private List<DataMsg> mMsgInfoList = new ArrayList<DataMsg>();
	
	/**
	 * Committed scroll offset; it stays at or below 0, and more negative moves the content up.
	 * mSlideY holds the drag not yet committed.
	 */
	private float mScreenY;
	private float mSlideY;
	/**
	 * True while lightBoxImg is shown enlarged in place of the list.
	 */
	boolean touchImg;
	private float mImgScreenY;
	private float mImgSlideY;
	DataMsg lightBoxImg;
	/**
	 * Unscrolled destination of the enlarged image; mImgScreenY and mImgSlideY shift it
	 * vertically.
	 */
	private Rect lightBoxDst;
	
	private final static DateFormat DF_JP = new SimpleDateFormat("k:mm",Locale.JAPANESE);
	private final static DateFormat DF_EN = new SimpleDateFormat("k:mm",Locale.ENGLISH);
	/**
	 * Counted in characters, not pixels.
	 */
	private static final int MAX_MSG_WIDTH = 14;
	private static final int TOP_MARGIN = 70;
	private static final int TEXT_MARGIN = 50;
	private static final int TEXT_BACK_MARGIN = 10;
	private static final int ROUND = 18;
	private static final float MAX_IMG_SIZE = 500;
	
	public UserMsg(MainView view){
		mView = view;
		Resources res = mView.resources;
		String lang = mView.lang;
		mTalkPiro = new Bitmap[2];
		// One tail bitmap is decoded and then mirrored for MY, so each side's tail points toward
		// its own bubble. The array has no SYSTEM slot, and draw never uses it for system text.
		mTalkPiro[ENEMY]=BitmapFactory.decodeResource(res,R.drawable.piro);
		int piroW=mTalkPiro[ENEMY].getWidth();
		int piroH=mTalkPiro[ENEMY].getHeight();
		mTalkPiroSrc=new Rect(0,0,piroW,piroH);
		Matrix matrix=new Matrix();
		matrix.preScale(-1.0f, 1.0f);
		mTalkPiro[MY]=Bitmap.createBitmap(mTalkPiro[ENEMY], 0, 0, piroW, piroH, matrix, false);
		// Indexed by MY, ENEMY and SYSTEM; the trailing space separates the name from the time in
		// captions.
		mName=new String[3];
		if("ja".equals(lang)){
			mName[MY]="自分 ";
			mName[ENEMY]="相手 ";
			mName[SYSTEM]="システム ";
		}else{
			mName[MY]="Oneself ";
			mName[ENEMY]="Opponent ";
			mName[SYSTEM]="System ";
		}
		
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.rgb(0, 0, 0));
		mTextPaint.setTextSize(26);
		mMiniTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMiniTextPaint.setColor(Color.rgb(0, 0, 0));
		mMiniTextPaint.setTextSize(20);
		mTalkBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTalkBackPaint.setColor(Color.rgb(255, 255, 255));
		mSystemTalkBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSystemTalkBackPaint.setColor(Color.rgb(150, 220, 240));
		
		fontHeight = mTextPaint.getFontMetrics(null);//1行文の文字高さ
		fontHelf = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
	}
	
	public void setMsg(String msg,int kind){
		// The sound plays even when the message turns out blank and nothing is added.
		mView.activity.playSE(0);
		//textを改行する
		boolean check=false;
		float maxWidth=0f;
		// Each line longer than 14 characters is cut into 14-character pieces, so 30 characters
		// give 14, 14 and 2. maxWidth keeps the widest measured piece.
		String[] strMsg = msg.split("\n");
		List<String> listTextMsg = new ArrayList<String>();
		for(int i=0;i<strMsg.length;i++){
			String str=strMsg[i].trim();
			// The message is dropped only if every line is blank; blank lines inside a real
			// message are kept.
			if(str.length()>0){
				check=true;
			}
			
			while(strMsg[i].length()>MAX_MSG_WIDTH){
				String sub=strMsg[i].substring(0, MAX_MSG_WIDTH);
				float f=mTextPaint.measureText(sub);
				if(maxWidth<f){
					maxWidth=f;
				}
				listTextMsg.add(sub);					
				strMsg[i]=strMsg[i].substring(MAX_MSG_WIDTH);
			}
			float f=mTextPaint.measureText(strMsg[i]);
			if(maxWidth<f){
				maxWidth=f;
			}
			listTextMsg.add(strMsg[i]);
		}
		//textをセットする
		if(check==true){
			DataMsg msgData=new DataMsg();
			msgData.userKind=kind;
			msgData.msgKind=MSG_TEXT;
			msgData.msg=listTextMsg;
			float x=30;
			// Below all earlier entries: the first lands at 70+50*1+0 = 120, and after a 72-high
			// first bubble the second lands at 70+100+72 = 242.
			float y=TOP_MARGIN+TEXT_MARGIN*(mMsgInfoList.size()+1)+heightSum;
			float lenX=maxWidth+TEXT_BACK_MARGIN*2;
			float lenY=fontHeight*listTextMsg.size()+TEXT_BACK_MARGIN*2;
			// Others sit 30 from the left, MY is right-aligned 30 from the right edge, and SYSTEM
			// is centered.
			if(kind==MY){
				x=DESIGN_SCREEN_WIDTH-(x+lenX);
			}else if(kind==SYSTEM){
				x=(DESIGN_SCREEN_WIDTH-lenX)/2;
			}
			msgData.pos=new PointF(x,y);
			msgData.size=new Point((int)lenX,(int)lenY);
			msgData.time=getTime();
			mMsgInfoList.add(msgData);
			heightSum+=lenY;
			
			y+=lenY;
			float topRimit=0;
			// This reduces to topRimit = 1250 - bottom. Text also subtracts 100, and the slide is
			// applied only when negative, so the list only ever moves up. Example: bottom 1400
			// with mScreenY 0 gives -150, then -250, so the bubble ends at 1150, above the menu.
			if(DESIGN_SCREEN_HEIGHT < y){
				topRimit=DESIGN_SCREEN_HEIGHT
				-(TOP_MARGIN+lenY+TEXT_MARGIN*2)
				+TOP_MARGIN+TEXT_MARGIN
				-(y-lenY);
			}
			float slide=topRimit-mScreenY-(topRimit<0?TEXT_MARGIN*2:0);
			if(slide<0){
				mScreenY+=slide;
			}
		}
	}
	
	public void setImg(Bitmap bitmap, int kind){
		mView.activity.playSE(0);
		DataMsg msgData=new DataMsg();
		msgData.userKind=kind;
		msgData.msgKind=MSG_IMG;
		// The rounded copy keeps the source size, so imgSrcRect taken from the original still fits
		// it.
		msgData.img=changeRaoundBitmap(bitmap,ROUND);
		
		int bitW=bitmap.getWidth();
		int bitH=bitmap.getHeight();
		msgData.imgSrcRect=new Rect(0,0,bitW,bitH);
		float x=30;
		float y=TOP_MARGIN+TEXT_MARGIN*(mMsgInfoList.size()+1)
				+heightSum;
		float scale;
		// The longer side is scaled to 500, so 1000x750 becomes 500x375; smaller images are
		// enlarged.
		if(bitW>bitH){
			scale=MAX_IMG_SIZE/bitW;
		}else{
			scale=MAX_IMG_SIZE/bitH;
		}
		float lenX=bitW*scale;
		float lenY=bitH*scale;
		if(kind==MY){
			x=DESIGN_SCREEN_WIDTH-(x+lenX);
		}else if(kind==SYSTEM){
			x=(DESIGN_SCREEN_WIDTH-lenX)/2;
		}
		msgData.pos=new PointF(x,y);
		msgData.size=new Point((int)lenX,(int)lenY);
		msgData.time=getTime();
		mMsgInfoList.add(msgData);
		heightSum+=lenY;
				
		y+=lenY;
		float topRimit=0;
		if(DESIGN_SCREEN_HEIGHT < y){
			topRimit=DESIGN_SCREEN_HEIGHT
			-(TOP_MARGIN+lenY+TEXT_MARGIN*2)
			+TOP_MARGIN+TEXT_MARGIN
			-(y-lenY);
		}
		// Same rule as for text, but without the extra 100 margin.
		float slide=topRimit-mScreenY;
		if(slide<0){
			mScreenY+=slide;
		}
	}
	
	/**
	 * first and move are the y coordinates of the drag start and the current point; only the
	 * pending offset changes here.
	 */
	public void slideScreen(float first,float move){
		float slide=move-first;
		if(touchImg==false){
			float top=mScreenY+slide;
			float bottom=0;
			int lastIdx=mMsgInfoList.size()-1;
			if(lastIdx>=0){
				DataMsg msgData=mMsgInfoList.get(lastIdx);
				float posY=msgData.pos.y;
				float lenY=msgData.size.y;
				// Lowest allowed offset, set so the last entry's bottom reaches 800. If it already
				// ends above 800, the list fits and the pending slide is left unchanged. Example:
				// a last bottom of 1500 clamps the offset to the range -700..0.
				bottom=800-(posY+lenY);
				if(posY+lenY<800){
					return;
				}
			}
			if(top<bottom){
				slide=bottom-mScreenY;
			}else if(top>0){
				slide=0-mScreenY;
			}
			mSlideY=slide;
		}else{
			float top=mImgScreenY+slide;
			// Lets the image bottom reach the menu top; an image shorter than that gets 0, so it
			// cannot scroll.
			float bottom=-(lightBoxDst.bottom-MENU_RECT.top);
			if(bottom>0){
				bottom=0;
			}
			if(top<bottom){
				slide=bottom-mImgScreenY;
			}else if(top>0){
				slide=0-mImgScreenY;
			}
			mImgSlideY=slide;
		}
		
	}
	
	public void slideEnd(){
		if(touchImg==false){
			mScreenY+=mSlideY;
			mSlideY=0;
		}else{
			mImgScreenY+=mImgSlideY;
			mImgSlideY=0;
		}
	}
	
	public void draw(Canvas canvas) {
		if(touchImg==false){
			for(int i=0;i<mMsgInfoList.size();i++){
				DataMsg msgData = mMsgInfoList.get(i);
				float x = msgData.pos.x;
				// Adds the committed and pending scroll, so a drag shows live before slideEnd.
				float y = msgData.pos.y+(mScreenY+mSlideY);
				float l = x+msgData.size.x;
				float b = y+msgData.size.y;
				// 20x20 tail, 15 left of the bubble; for MY it moves to the bubble's right edge.
				float px=x-15;
				float py=y+TEXT_BACK_MARGIN/2;
				float pl=px+20;
				float pb=py+20;
				// Caption of name and time, drawn just above the entry and right-aligned for MY.
				String time=mName[ENEMY]+msgData.time;
				float nameX=x;
				if(msgData.userKind==MY){
					px=l-5;
					pl=px+20;
					time=mName[MY]+msgData.time;
					nameX=l-mMiniTextPaint.measureText(time);
				}
				if(msgData.msgKind==MSG_TEXT){
					if(msgData.userKind!=SYSTEM){
						canvas.drawText(time, nameX, y-TEXT_BACK_MARGIN/2, mMiniTextPaint);
						canvas.drawBitmap(mTalkPiro[msgData.userKind]
							, mTalkPiroSrc, new RectF(px,py,pl,pb), null);
						canvas.drawRoundRect(new RectF(x,y,l,b)
     							, ROUND , ROUND , mTalkBackPaint);
					}else{
						canvas.drawRoundRect(new RectF(x,y,l,b)
     							, ROUND , ROUND , mSystemTalkBackPaint);
					}
		
					float startX=x+TEXT_BACK_MARGIN;
					// Puts the first line's center half a line below the top padding; each later
					// line is one fontHeight lower.
					float startY=y+TEXT_BACK_MARGIN+fontHeight / 2 - fontHelf;
					for(int j=0;j<msgData.msg.size();j++){
						canvas.drawText(msgData.msg.get(j)
							, startX, startY+(j)*fontHeight, mTextPaint);
					}
				}else if(msgData.msgKind==MSG_IMG){
					canvas.drawText(time
							, nameX, y-TEXT_BACK_MARGIN/2, mMiniTextPaint);
					canvas.drawBitmap(msgData.img
							, msgData.imgSrcRect, new RectF(x,y,x+msgData.size.x,y+msgData.size.y), null);
				}
			}
		}else{
			// Selected image at full width, shifted by the image scroll offsets.
			float l = lightBoxDst.left;
			float t = lightBoxDst.top+(mImgScreenY+mImgSlideY);
			float r = lightBoxDst.right;
			float b = lightBoxDst.bottom+(mImgScreenY+mImgSlideY);
			RectF dst=new RectF(l,t,r,b);
			canvas.drawBitmap(lightBoxImg.img
						, lightBoxImg.imgSrcRect, dst, null);
		}
	}
	
	public void touchImg(PointF tBPnt,PointF tPnt){
		if(touchImg==false){
			float difX=Math.abs(tBPnt.x-tPnt.x);
			float difY=Math.abs(tBPnt.y-tPnt.y);
			// Counts as a tap only if the finger moved at most 30 on both axes and at least one
			// point lies above the menu strip.
			if(!(difX>30) && !(difY>30)){
				float menuT=MENU_RECT.top;
				if(!(tBPnt.y >= menuT) || !(tPnt.y >= menuT) ){
					for(int i=0;i<mMsgInfoList.size();i++){
						DataMsg msgData = mMsgInfoList.get(i);
						if(msgData.msgKind==MSG_IMG){
							float x = msgData.pos.x;
							float y = msgData.pos.y+(mScreenY+mSlideY);
							RectF rectImg = new RectF(x
									, y
									, x+msgData.size.x
									, y+msgData.size.y);
							if(rectImg.contains(tBPnt.x, tBPnt.y)
							&&rectImg.contains(tPnt.x, tPnt.y)){
								lightBoxImg=msgData;
								float bitW=(float)msgData.img.getWidth();
								float bitH=(float)msgData.img.getHeight();
								// Width is scaled to 800 with height proportional, top at 70; a
								// 400x300 image gives (0, 70, 800, 670). If several entries
								// contain the tap, the last one wins.
								float ratio=DESIGN_SCREEN_WIDTH/bitW;
								lightBoxDst=new Rect(0
										, TOP_MARGIN
										, (int)DESIGN_SCREEN_WIDTH
										, TOP_MARGIN+(int)(ratio*bitH));
								mImgScreenY=0;
								mImgSlideY=0;
								touchImg=true;
							}
							
						}
					}
					// Runs for any tap above the menu, whether or not it hit an image.
					mView.activity.closeKeyBoard();
				}
			}
			
		}
	}
	
	/**
	 * Each text entry gets a "[name time]" prefix followed by its lines, each ending in a newline;
	 * image entries get a fixed Japanese marker whatever lang is.
	 */
	public String makeLogText(){
		String logText="";
		for(int i=0;i<mMsgInfoList.size();i++){
			DataMsg msgData = mMsgInfoList.get(i);
			String name="[";
			if(msgData.userKind==MY){
				name+=mName[MY]+msgData.time;
			}else if(msgData.userKind==ENEMY){
				name+=mName[ENEMY]+msgData.time;
			}else if(msgData.userKind==SYSTEM){
				name+=mName[SYSTEM]+msgData.time;
			}
			name+="]";
			
			if(msgData.msgKind==MSG_TEXT){
				logText+=name;
				for(int j=0;j<msgData.msg.size();j++){
					logText=logText+msgData.msg.get(j)+"\n";
				}
			}else{
				logText+=name+"画像送信\n";
			}
		}
		return logText;
	}
	
	private String getTime(){
		String time;
		String lang=mView.lang;
		if("ja".equals(lang)){
			// "k" is the hour as 1 to 24, so midnight shows as 24.
			time = DF_JP.format(new Date(System.currentTimeMillis()));
		}else{
			time = DF_EN.format(new Date(System.currentTimeMillis()));
		}
		return time;
	}
	
	private Bitmap changeRaoundBitmap(Bitmap bitmap,float round){
		
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		Rect rect = new Rect(0,0,x,y);
		RectF rectf = new RectF(0,0,x,y);
		
		Bitmap drawBmp = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(drawBmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The opaque rounded rect acts as a mask; SRC_IN then keeps bitmap pixels only inside it,
		// leaving the corners transparent.
		canvas.drawRoundRect(rectf, ROUND, ROUND, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return drawBmp;
	}
}
