/*
 * Shows timed speech bubbles for up to four units, with one slot for each index 0–3. setTalk and
 * setTalk2 fill a slot and restart its countdown. Each draw call stretches a background bitmap to
 * fit the text near the unit's position, draws the text through LibFrameText, and counts the slot
 * down until it clears itself. The red-or-cyan colour choice is a single field shared by every
 * slot, so the latest setTalk2 call decides it for all two-line bubbles.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.peldavio.dorakenbrowser2.R;

public class GameTalk {

	/**
	 * Number of draw calls a bubble stays up; each draw of a filled slot subtracts one, so a new
	 * talk lasts 130 frames.
	 */
	private static final int TALK_TEXT_COUNT	= 130;
	
	private Rect srcRect				= new Rect();
	private RectF dstRect				= new RectF();
	
	private BattleView mView;
	
	private LibFrameText mFrameText;
	private int[]	mTalkTextCount		= new int[4];
	private String[] mTalkText			= new String[4];
	private String[] mTalkText2			= new String[4];
	
	private Bitmap mTalkBackImg;
	private boolean redTalk;
	
	public GameTalk(BattleView battleView) {
		
		mView		= battleView;
		Resources r	= battleView.resources;
		
		mFrameText	= new LibFrameText(25);
		
		mTalkBackImg = BitmapFactory.decodeResource(r, R.drawable.talk_back_tb);
		int width	= mTalkBackImg.getWidth();
		int height	= mTalkBackImg.getHeight();
		srcRect		= new Rect(0,0,width,height);
	}
	
	public void setTalk(int userIdx, String talkText) {
		mTalkText[userIdx] 			= talkText;
		// Clearing the second line makes draw use the single-line layout, even if the slot held a
		// two-line talk before.
		mTalkText2[userIdx]			= null;
		mTalkTextCount[userIdx]		= TALK_TEXT_COUNT;
	}
	
	public void setTalk2(int userIdx, int targetIdx, String talkText, String talkText2) {
		// Targets at index 4 or above give the first line red, lower targets cyan.
		if (targetIdx>=4) {
			redTalk = true;
		} else {
			redTalk = false;
		}

		mTalkText[userIdx] 			= talkText;
		mTalkText2[userIdx]			= talkText2;
		mTalkTextCount[userIdx]		= TALK_TEXT_COUNT;
	}

	public void draw(Canvas canvas) {

		for (int i=0; i<4; i++) {
			
			if (mTalkText[i] == null) {
				continue;
			}
			
			// Bubble width is the wider of the two lines and never under 80; e.g. a 50-pixel line
			// gives 80.
			float textWidth = mFrameText.getRealWidth(mTalkText[i]);
			if (textWidth<80) {
				textWidth = 80;
			}

			if (mTalkText2[i] != null) {
				float textWidth2 = mFrameText.getRealWidth(mTalkText2[i]);
				if (textWidth2>textWidth) {
					textWidth = textWidth2;
				}
			}
			
			DataUnit uData = mView.unit.unitData[i];
			
			float width	= textWidth;
			// The bubble's right edge sits 100 pixels right of the unit's x, so wider text grows
			// leftward: with width 80, left is x+20 and right is x+100.
			float left	= uData.pos.x - width + 100;
			float top	= uData.pos.y + 30;
			float right = left + width;
			float bottom = top + 55;
			
			// An empty first line with a second line is drawn as one yellow line, so only a
			// non-empty first line doubles the height to 110.
			if ((mTalkText2[i]!=null) && (!"".equals(mTalkText[i]))) {
				bottom += 55;
			}

			dstRect	= new RectF(left-9, top, right+7, bottom);
			canvas.drawBitmap(mTalkBackImg, srcRect, dstRect, null);
			
			width /= 2;
			left = left + width;
			float centerY = top + (bottom-top)/2 - 2;
			
			if (mTalkText2[i] == null) {
				mFrameText.drawCenter(mTalkText[i], left, centerY, canvas);
			} else {
				if ("".equals(mTalkText[i])) {
					mFrameText.setTextColor(Color.rgb(255, 255, 80));
					mFrameText.drawCenter(mTalkText2[i], left, centerY, canvas);
				} else {
					float height2	= (bottom-top)/5;
					
					if (redTalk) {
						mFrameText.setTextColor(Color.rgb(255, 80, 80));
					} else {
						mFrameText.setTextColor(Color.rgb(80, 255, 255));
					}
					mFrameText.drawCenter(mTalkText[i], left, centerY-height2, canvas);

					mFrameText.setTextColor(Color.rgb(255, 255, 80));
					mFrameText.drawCenter(mTalkText2[i], left, centerY+height2/2, canvas);
				}
				// Restores white so later single-line bubbles are not drawn in the last colour
				// set.
				mFrameText.setTextColor(Color.rgb(255, 255, 255));
			}
			
			// The countdown only runs for slots holding text; at zero both lines are emptied and
			// the slot is skipped from then on.
			mTalkTextCount[i]--;
			if (mTalkTextCount[i] <= 0) {
				mTalkText[i]		= null;
				mTalkText2[i]		= null;
			}
		}
	}
		
	public void release(){
		
		if (mTalkBackImg != null) {
			mTalkBackImg.recycle();
			mTalkBackImg = null;
		}
	}
}
