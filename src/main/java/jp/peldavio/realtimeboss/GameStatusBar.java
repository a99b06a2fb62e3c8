/*
 * Draws the HP, skill and action gauges for battle units. Seven bitmaps are decoded and scaled to
 * 100x14 at construction and freed by release. Each draw method places its gauge at an offset from
 * the unit's position and stretches the fill image to a width proportional to the value. The unit
 * at index 4 also gets a wide HP bar at the top. A blink counter for low HP is shared by every
 * drawHp call.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.peldavio.dorakenbrowser2.R;

public class GameStatusBar {
	private Bitmap mHpBarBack;
	private Bitmap mHpBar;
	private Bitmap mHpBarRed;
	/**
	 * Alpha of the low-HP red overlay. It rises by 3 on each drawHp call with HP under 30% and
	 * wraps from above 160 back to 80. Because it is shared, two low-HP units make it advance
	 * twice per frame.
	 */
	private int mAlphaCount;
	private Bitmap mSkillBarBack;
	private Bitmap mSkillBar;
	private Bitmap mActionBarBack;
	private Bitmap mActionBar;
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	private Paint mPaintAlpha = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LibFrameText mFrameText;

	private static final int BAR_WIDTH = 100;
	private static final int BAR_HEIGHT = 14;

	public GameStatusBar(BattleView view) {
		Resources resources = view.resources;
		mFrameText = new LibFrameText(22);
		mFrameText.setTextColor(Color.rgb(200, 255, 180));
		mFrameText.setStrokeColor(Color.rgb(0, 70, 0));

		srcRect = new Rect(0,0,BAR_WIDTH,BAR_HEIGHT);
		Bitmap bmp;

		bmp = BitmapFactory.decodeResource(resources, R.drawable.hp_bar2);
		mHpBarBack = Bitmap.createScaledBitmap(bmp, BAR_WIDTH, BAR_HEIGHT, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(resources, R.drawable.hp_bar);
		mHpBar = Bitmap.createScaledBitmap(bmp, BAR_WIDTH, BAR_HEIGHT, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(resources, R.drawable.hp_bar_red);
		mHpBarRed = Bitmap.createScaledBitmap(bmp, BAR_WIDTH, BAR_HEIGHT, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(resources, R.drawable.skill_bar2_coop);
		mSkillBarBack = Bitmap.createScaledBitmap(bmp, BAR_WIDTH, BAR_HEIGHT, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(resources, R.drawable.skill_bar_coop);
		mSkillBar = Bitmap.createScaledBitmap(bmp, BAR_WIDTH, BAR_HEIGHT, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(resources, R.drawable.action_bar2);
		mActionBarBack = Bitmap.createScaledBitmap(bmp, BAR_WIDTH, BAR_HEIGHT, true);
		bmp.recycle();
		bmp = BitmapFactory.decodeResource(resources, R.drawable.action_bar);
		mActionBar = Bitmap.createScaledBitmap(bmp, BAR_WIDTH, BAR_HEIGHT, true);
		bmp.recycle();
	}

	public void drawHp(DataUnit cData, Canvas canvas) {
		float x = cData.pos.x;
		float y = cData.pos.y;

		// Bar position depends on the unit index: indices 0..3, index 4, and the rest each use
		// their own offset from pos.
		if(cData.idx<4) {
			x += 84;
			y += 210;
		} else if(cData.idx==4) {
			x += 120;
			y += 354;
		} else {
			x += 10;
			y += 134;
		}

		canvas.drawBitmap(mHpBarBack, x, y, null);

		// Long arithmetic avoids overflow in hp*100, and the division truncates before conversion.
		// For example, hp 599 of 2000 gives 29, not 29.95. maxHp must be non-zero.
		float count = cData.hp*100L / cData.maxHp;
		// The fill width is count percent of 100 px, so 29 gives a 29 px bar drawn from the left
		// edge.
		dstRect = new RectF(x, y, x+(BAR_WIDTH * (float)(count/100)), y+BAR_HEIGHT);
		canvas.drawBitmap(mHpBar, srcRect, dstRect, null);

		if(count<30) {
			mAlphaCount+=3;
			if(mAlphaCount>160) {mAlphaCount=80;}
			mPaintAlpha.setAlpha(mAlphaCount);
			canvas.drawBitmap(mHpBarRed, srcRect, dstRect, mPaintAlpha);
		}

		// The HP number is right-aligned 5 px inside the bar's end and vertically centred, nudged
		// 2 px up.
		mFrameText.drawVerticalCenterRight(""+cData.hp, x+BAR_WIDTH-5, y+(dstRect.bottom-dstRect.top)/2-2, canvas);

		if(cData.idx==4) {
			dstRect.left   = 150;
			dstRect.top    = 95;
			dstRect.right  = 650;
			dstRect.bottom = 95+24;
			// The same 100x14 images are stretched across 500x24 for the large bar (x 150..650, y
			// 95..119).
			canvas.drawBitmap(mHpBarBack, srcRect, dstRect, null);

			dstRect.right = 150+(500 * (float)(count/100));
			canvas.drawBitmap(mHpBar, srcRect, dstRect, null);

			if(count<30) {
				// Reuses the alpha set above, so the large overlay doesn't advance the blink a
				// second time.
				canvas.drawBitmap(mHpBarRed, srcRect, dstRect, mPaintAlpha);
			}

			mFrameText.drawCenter(cData.hp+" / "+cData.maxHp, 400, 107, canvas);
		}
	}

	public void drawSkill(DataUnit cData, Canvas canvas) {
		float x = cData.pos.x+84;
		float y = cData.pos.y+225;

		canvas.drawBitmap(mSkillBarBack, x, y, null);

		// Skill is measured on a 0..1000 scale. For example, 500 gives 50 and a 50 px fill.
		float count = cData.skillVal*100/1000;
		dstRect = new RectF(x, y, x+(BAR_WIDTH * (float)(count/100)), y+BAR_HEIGHT);
		canvas.drawBitmap(mSkillBar, srcRect, dstRect, null);

	}

	public void drawAction(DataUnit cData, Canvas canvas) {
		// A zero action value hides both the back and the fill of the gauge.
		if(cData.actionVal==0) {return;}

		float x = cData.pos.x;
		float y = cData.pos.y;

		if(cData.idx<4) {
			x += 84;
			y += 40;
		} else if(cData.idx==4) {
			x += 120;
			y -= 19;
		} else {
			x += 10;
			y -= 19;
		}

		canvas.drawBitmap(mActionBarBack, x, y, null);

		// Same 0..1000 scale as the skill gauge. For example, 250 gives a 25 px fill.
		float count = cData.actionVal*100/1000;
		dstRect = new RectF(x, y, x+(BAR_WIDTH * (float)(count/100)), y+BAR_HEIGHT);
		canvas.drawBitmap(mActionBar, srcRect, dstRect, null);
	}

	public void release() {
		// Each bitmap is nulled after recycle, so repeated calls are harmless.
		if(mHpBarBack!=null) {mHpBarBack.recycle(); mHpBarBack = null;}
		if(mHpBar!=null) {mHpBar.recycle(); mHpBar=null;}
		if(mHpBarRed!=null) {mHpBarRed.recycle(); mHpBarRed=null;}
		if(mSkillBarBack!=null) {mSkillBarBack.recycle(); mSkillBarBack=null;}
		if(mSkillBar!=null) {mSkillBar.recycle(); mSkillBar=null;}
		if(mActionBarBack!=null) {mActionBarBack.recycle(); mActionBarBack=null;}
		if(mActionBar!=null) {mActionBar.recycle(); mActionBar=null;}
	}
}
