/*
 * Draws a three-button bar along the bottom of the 800x1300 design canvas and turns finished taps
 * on it into actions on the view, its activity and the message list. The labels are built once, in
 * the constructor, for the current language. draw picks which label pair to show from the view's
 * scene and from the message list's touchImg flag, which is set while one image is shown enlarged.
 * touchUp needs both the press point and the release point inside the same button, so dragging off
 * a button cancels it.
 */
package jp.peldavio.chat;

import static jp.peldavio.chat.MyConst.SCENE_CHAT;
import static jp.peldavio.chat.MyConst.SCENE_END;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class Menu {
	private MainView mView;
	private Paint mMenuBackPaint;
	private Paint mButtonPaint;
	private LibFrameText mDisMsg;
	private LibFrameText mEndMsg;
	private LibFrameText mSaveMsg;
	private LibFrameText mImgMsg;
	private LibFrameText mCloseMsg;
	private LibFrameText mLogMsg;
	
	
	/**
	 * Full-width strip from y 1200 to 1300; UserMsg uses its top edge as the lower limit when
	 * scrolling an enlarged image.
	 */
	static final RectF MENU_RECT = new RectF(0, 1200, 800, 1300);
	/**
	 * Index order matters: 0 is disconnect/end, 1 is image, 2 is log/close. initData centers
	 * labels on these rects and touchUp tests them by index.
	 */
	static final RectF[] BTN  ={
									 new RectF(10, 1205, 155, 1295)
									,new RectF(490, 1205, 635, 1295)
									,new RectF(645, 1205, 790, 1295)
								};
								
								
	/**
	 * The view's lang must already be set, because initData reads it.
	 */
	public Menu(MainView view){
		mView=view;
		initData();
	}
	
	public void draw(Canvas canvas){
		canvas.drawRect(MENU_RECT,mMenuBackPaint);
		for(int i=0;i<3;++i){
			canvas.drawRect(BTN[i],mButtonPaint);
		}
		int scene=mView.scene;
		if(scene==SCENE_END){
			mEndMsg.draw(canvas);
		}else{
			mDisMsg.draw(canvas);
		}
		
		if(mView.userMsg.touchImg==true){
			mSaveMsg.draw(canvas);
			mCloseMsg.draw(canvas);
		}else{
			mImgMsg.draw(canvas);
			mLogMsg.draw(canvas);
		}
	}
	
	/**
	 * touchFirst is where the finger went down and touchPoint is where it lifted. Each button is
	 * tested in turn, but the rects do not overlap, so at most one fires.
	 */
	public void touchUp(PointF touchFirst,PointF touchPoint){
		MainActivity activity=mView.activity;
		int scene=mView.scene;
		String lang=mView.lang;
		//終了もしくはゲームをきる
		
		
		if(BTN[0].contains(touchFirst.x, touchFirst.y)
		&&BTN[0].contains(touchPoint.x, touchPoint.y)){
			// In chat this closes any enlarged image, posts a system message (kind 2), tells the
			// peer through sendDis and then moves to SCENE_END; in the end scene the same button
			// exits. Other scenes ignore it.
			if(scene==SCENE_CHAT){
				mView.userMsg.touchImg=false;
				if("ja".equals(lang)){
					mView.userMsg.setMsg("切断しました。", 2);
				}else{
					mView.userMsg.setMsg("Disconnected", 2);
				}
				mView.libUDP.sendDis();
				mView.changeScene(SCENE_END);
			}else if(scene==SCENE_END){
				mView.activity.exitGame();
			}
		}
		//画像を送るもしくは保存する
		if(BTN[1].contains(touchFirst.x, touchFirst.y)
		&&BTN[1].contains(touchPoint.x, touchPoint.y)){
			if(mView.userMsg.touchImg==true){
				if("ja".equals(lang)){
					// A failing saveBitmap is caught here and reported in a dialog instead of
					// propagating.
					try{
						activity.saveBitmap(mView.userMsg.lightBoxImg.img);
						activity.makeToast("保存しました。");
					}catch(Exception e){
						String title="保存失敗";
						String msg="画像の保存に失敗しました。";
						String button="閉じる";
						activity.createDialog(title, msg, button);
					}
				}else{
					try{
						activity.saveBitmap(mView.userMsg.lightBoxImg.img);
						activity.makeToast("Save the Image");
					}catch(Exception e){
						String title="Error";
						String msg="Save the Image error";
						String button="Close";
						activity.createDialog(title, msg, button);
					}
				}
			}else if(scene==SCENE_CHAT){
				activity.pushSendImg();
			}else{
				String title="エラー";
				String msg="未接続です";
				String button="閉じる";
				activity.createDialog(title, msg, button);
			}
		}
		//Log保存か、または画像の閉じる
		if(BTN[2].contains(touchFirst.x, touchFirst.y)
		&&BTN[2].contains(touchPoint.x, touchPoint.y)){
			// The third button closes the enlarged image if one is shown, and otherwise exports
			// the log.
			if(mView.userMsg.touchImg==true){
				mView.userMsg.touchImg=false;
			}else{
				activity.pushSaveLogText();
			}
		}
	}
	
	private void initData(){
		String lang=mView.lang;
		PointF[] center=new PointF[3];
		for(int i=0;i<3;++i){
			// Midpoint of each button; for example, BTN[0] gives (82.5, 1250), and labels are
			// centered there.
			float x=BTN[i].left+(BTN[i].right-BTN[i].left)/2;
			float y=BTN[i].top+(BTN[i].bottom-BTN[i].top)/2;
			center[i]=new PointF(x,y);
		}
		mDisMsg=new LibFrameText(24);
		mEndMsg=new LibFrameText(24);
		mSaveMsg=new LibFrameText(24);
		mCloseMsg=new LibFrameText(24);
		mImgMsg=new LibFrameText(24);
		mLogMsg=new LibFrameText(24);
		
		if("ja".equals(lang)){
			mDisMsg.setCenterText("切断する",center[0].x,center[0].y);
			mEndMsg.setCenterText("終了",center[0].x,center[0].y);
			mImgMsg.setCenterText("画像を送る",center[1].x,center[1].y);
			mSaveMsg.setCenterText("保存する",center[1].x,center[1].y);
			mLogMsg.setCenterText("会話を出力",center[2].x,center[2].y);
			mCloseMsg.setCenterText("閉じる",center[2].x,center[2].y);
		}else{
			mDisMsg.setCenterText("Disconnection",center[0].x,center[0].y);
			mEndMsg.setCenterText("End",center[0].x,center[0].y);
			mImgMsg.setCenterText("Send image",center[1].x,center[1].y);
			mSaveMsg.setCenterText("Img save",center[1].x,center[1].y);
			mLogMsg.setCenterText("Log export",center[2].x,center[2].y);
			mCloseMsg.setCenterText("Close",center[2].x,center[2].y);
		}
	
		// The darker green fills the strip and the lighter green fills each button drawn on top of
		// it.
		mMenuBackPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mMenuBackPaint.setColor(Color.rgb(0, 130, 0));
		mButtonPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mButtonPaint.setColor(Color.rgb(0, 200, 0));

	}
}
