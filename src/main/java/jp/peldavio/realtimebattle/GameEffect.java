/*
 * Plays short frame-by-frame battle effects on a BattleView canvas. The constructor decodes every
 * effect's frames into mEffectImgDataList, where each entry's list index must equal its kind
 * constant, and it also loads six rotated item backdrops. setEffect and setSimEffect queue a
 * TempData that copies one entry's frame list. draw is then called once per frame: it draws the
 * front bitmap of each queued effect, drops that bitmap when its show count runs out, and removes
 * the effect once no frames remain. release recycles the bitmaps and nulls both lists, so it
 * belongs after the last draw.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameEffect {

	private BattleActivity mActivity;
	private BattleView mView;
	private Resources mResources;
	/**
	 * Scale factors from base layout units to view pixels, read once in the constructor; every
	 * destination rectangle multiplies base coordinates by them.
	 */
	private float mScaleX;
	private float mScaleY;

	/**
	 * Kind codes double as indexes into mEffectImgDataList; the gaps at 1 and 3 hold the mirrored
	 * attack and skill images used for player 1.
	 */
	static final int ATK = 0;
	static final int SKL = 2;
	static final int DEF = 4;
	static final int HEAL = 5;
	static final int CHRG = 6;
	static final int SIM = 7;

	static final int ITM_HEAL = 8;
	static final int ITM_HEAL2 = 9;
	static final int ITM_ACT = 10;
	static final int ITM_ACT2 = 11;
	static final int ITM_SKILL = 12;
	static final int ITM_SKILL2 = 13;
	static final int ITM_THUND = 14;
	static final int ITM_THUND2 = 15;
	static final int ITM_REVIVE = 16;
	static final int ITM_REVIVE2 = 17;	
	static final int ITM_DARK = 18;
	static final int ITM_DARK2 = 19;
	static final int ITM_POISON = 20;
	static final int ITM_POISON2 = 21;
	static final int ITM_CHANGE = 22;
	static final int ITM_STHEAL = 23;
	static final int ITM_RAT = 24;
	static final int ITM_RAT2 = 25;
	static final int ITM_RAT_ATK = 26;
	
	/**
	 * Number of draw calls a frame stays on screen. For ATK and SKL the first frame uses
	 * ATK_SHOW_COUNT or SKILL_SHOW_COUNT instead, and every later frame falls back to SHOW_COUNT.
	 */
	private static final int SHOW_COUNT = 2;
	private static final int ATK_SHOW_COUNT = 3;
	private static final int SKILL_SHOW_COUNT = 10;
	static final int NOT = -1;

	/**
	 * Loaded frame sets, looked up by kind index.
	 */
	private List<EffectImgData> mEffectImgDataList = new ArrayList<EffectImgData>();
	/**
	 * Effects currently playing, in the order they were queued.
	 */
	private List<TempData> mTempDataList = new ArrayList<TempData>();

	private Bitmap[] mEffItemBackImg = new Bitmap[6];
	private Rect mItemBackImgSrc;
	/**
	 * One flash paint per target index, 0 and 1; setEffect colours it and draw fades it.
	 */
	private Paint[] mFlashPaint = new Paint[2];
	private Rect backDst;

	public GameEffect(BattleView View) {
		mActivity = View.activity;
		mView = View;
		mResources = View.resources;
		mScaleX = View.scaleX;
		mScaleY = View.scaleY;

		loadImg(View);

		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// Each item_back image is cut to 320 by 240 and turned 90 degrees, giving a 240 by 320
		// bitmap that mItemBackImgSrc covers exactly.
		for (int i=0; i < 6; i++) {
			int imgId = mResources.getIdentifier("item_back" + i, "drawable",
					mActivity.getPackageName());
			mEffItemBackImg[i] = BitmapFactory.decodeResource(mResources, imgId);
			mEffItemBackImg[i] = Bitmap.createBitmap(mEffItemBackImg[i], 0, 0, 320, 240, matrix, true);
		}
		mItemBackImgSrc = new Rect(0,0,240,320);
		// The backdrop and its tint are stretched over 840 by 960 base units.
		int right = (int)(840 * mScaleX);
		int bottom = (int)(960 * mScaleY);
		backDst = new Rect(0,0,right,bottom);
		
		mFlashPaint[0] = new Paint();
		mFlashPaint[1] = new Paint();				
	}

	/**
	 * comIdx selects the frame set and the effect kind, and playerIdx picks the mirrored images
	 * and the skill direction. targetIdx (0 or 1) selects the unit the effect is drawn on and the
	 * flash paint.
	 */
	public void setEffect(int comIdx, int playerIdx, int targetIdx) {

		EffectImgData temp = mEffectImgDataList.get(comIdx);

		TempData data = new TempData();
		data.effectKind = comIdx;
		data.targetIdx = targetIdx;
		// the second player uses the mirrored attack/skill images
		if ((comIdx == ATK || comIdx == SKL) && playerIdx == 1) {
			temp = mEffectImgDataList.get(comIdx + 1);
		}

		// the skill effect moves across the screen
		if (comIdx == 2) {
			float storX = 640;
			float storY = 400;
			float endX = -560;
			float endY = 400;

			if (playerIdx == 1) {
				storX = -360;
				storY = 400;
				endX = 840;
				endY = 400;
			}

			data.pos = new PointF();
			data.pos.set(storX, storY);

			// The path is split into one step per draw. For player 0 the skill goes from x 640 to
			// -560, so each draw moves (-560 - 640) / 10 = -120; player 1 moves +120, and y stays
			// at 400.
			float distanceX = (endX - storX) / SKILL_SHOW_COUNT;
			float distanceY = (endY - storY) / SKILL_SHOW_COUNT;

			data.moveDistance = new PointF();
			data.moveDistance.set(distanceX, distanceY);

			// The list is a new ArrayList over the same bitmaps, so draw can remove frames without
			// emptying the loaded set.
			data.imgList = new ArrayList<Bitmap>(temp.imgList);
			data.showCount = SKILL_SHOW_COUNT;
		} else {
			data.imgList = new ArrayList<Bitmap>(temp.imgList);
			data.showCount = SHOW_COUNT;
			if (comIdx == ATK) {
				data.showCount = ATK_SHOW_COUNT;
			}
		}

		data.width = temp.width;
		data.height = temp.height;
		data.src = temp.src;
		mTempDataList.add(data);

		// background flash colour for item effects
		if (data.effectKind == ITM_HEAL2
				|| data.effectKind == ITM_ACT2
				|| data.effectKind == ITM_SKILL2
				|| data.effectKind == ITM_STHEAL
				|| data.effectKind == ITM_REVIVE2) {
			// Only these item kinds set a colour; the paint keeps it until another such effect
			// targets the same index.
			mFlashPaint[targetIdx].setColor(Color.rgb(255, 255, 255));
		} else if (data.effectKind == ITM_THUND2) {
			mFlashPaint[targetIdx].setColor(Color.rgb(255, 255, 60));
		} else if (data.effectKind == ITM_POISON2) {
			mFlashPaint[targetIdx].setColor(Color.rgb(220, 30, 220));
		} else if (data.effectKind == ITM_DARK2) {
			mFlashPaint[targetIdx].setColor(Color.rgb(0, 0, 0));
		} else if (data.effectKind == ITM_RAT2 || data.effectKind == ITM_CHANGE) {
			mFlashPaint[targetIdx].setColor(Color.rgb(255, 0, 0));
		}
	}

	public void setSimEffect() {

		// Index 7 is the five-frame line_eff set. This effect has no target and is placed once at
		// base (260, 560) with its 320 by 184 size, so draw never moves it.
		EffectImgData temp = mEffectImgDataList.get(7);
		TempData data = new TempData();
		data.effectKind = SIM;
		data.imgList = new ArrayList<Bitmap>(temp.imgList);
		data.showCount = SHOW_COUNT;
		data.width = temp.width;
		data.height = temp.height;
		data.src = temp.src;

		data.dst.left = 260 * mScaleX;
		data.dst.top = 560 * mScaleY;
		data.dst.right = (data.width + 260) * mScaleX;
		data.dst.bottom = (data.height + 560) * mScaleY;
		mTempDataList.add(data);

	}

	public void draw(Canvas canvas) {
		try {
			for (int i = 0; i < mTempDataList.size(); i++) {
				TempData data = mTempDataList.get(i);

				if (data.imgList.size() > 0) {
					if (data.effectKind == SKL) {

						// The position advances after drawing, so the first draw shows the start
						// point.
						float x = data.pos.x;
						float y = data.pos.y;

						data.dst.left = x * mScaleX;
						data.dst.top = y * mScaleY;
						data.dst.right = (data.width + x) * mScaleX;
						data.dst.bottom = (data.height + y) * mScaleY;
						canvas.drawBitmap(data.imgList.get(0), data.src,
								data.dst, null);

						data.pos.x += data.moveDistance.x;
						data.pos.y += data.moveDistance.y;
					} else if (data.effectKind == SIM) {
						canvas.drawBitmap(data.imgList.get(0), data.src,
								data.dst, null);
					} else {
						int playerIdx = data.targetIdx;
						// Non-skill effects follow the target unit's current position on every
						// draw.
						float x = mView.unit.unitData[playerIdx].pos.x;
						float y = mView.unit.unitData[playerIdx].pos.y;

						// offset from the target unit's position
						if (data.effectKind == ATK) {
							// The horizontal offset shifts by 70 per target: target 0 gets +35 and
							// target 1 gets -35.
							x += 35 - (playerIdx * 70);
							y += 30;
						} else if (data.effectKind == DEF
								|| data.effectKind == HEAL
								|| data.effectKind == CHRG) {
							x += 15 - (playerIdx * 70);
							y += 12;
						} else if (data.effectKind >= ITM_HEAL) {
							// All item kinds share one offset: (-15, -30) for target 0 and (-85,
							// -30) for target 1.
							x += -15 - (playerIdx * 70);
							y += -30;
						}

						// item effect background
						if (data.effectKind == ITM_HEAL2 
								|| data.effectKind == ITM_ACT2
								|| data.effectKind == ITM_SKILL2
								|| data.effectKind == ITM_THUND2
								|| data.effectKind == ITM_REVIVE2
								|| data.effectKind == ITM_DARK2
								|| data.effectKind == ITM_POISON2
								|| data.effectKind == ITM_CHANGE
								|| data.effectKind == ITM_STHEAL
								|| data.effectKind == ITM_RAT2) {
							
							// Both alphas rise as frames are used up. With 8 frames left the
							// backdrop alpha is 170 - 48 = 122 and the tint is 60 - 48 = 12; with
							// 1 frame left they are 164 and 54.
							int alpha = 170 - data.imgList.size() * 6;
							mFlashPaint[playerIdx].setAlpha(alpha);

							// The backdrop index follows the frames left: 8, 7 or 6 give 0
							// (negative values clamp to 0), 5 gives 1, and so on down to 1, which
							// gives 5, the last backdrop.
							int num = 6 - data.imgList.size();
							if (num < 0) num = 0;
							canvas.drawBitmap(mEffItemBackImg[num], mItemBackImgSrc, backDst, mFlashPaint[playerIdx]);

							alpha = 60 - data.imgList.size() * 6;
							mFlashPaint[playerIdx].setAlpha(alpha);
							canvas.drawRect(backDst, mFlashPaint[playerIdx]);
						}

						data.dst.left = x * mScaleX;
						data.dst.top = y * mScaleY;
						data.dst.right = (data.width + x) * mScaleX;
						data.dst.bottom = (data.height + y) * mScaleY;
						canvas.drawBitmap(data.imgList.get(0), data.src,
								data.dst, null);
					}

					// For example, an 8-frame defense effect shows each frame for 2 draws, so 16
					// draws, and is removed on the 17th. ATK's single frame lasts 3 draws and the
					// skill's lasts 10.
					data.showCount--;
					if (data.showCount <= 0) {
						data.showCount = SHOW_COUNT;
						data.imgList.remove(0);
					}
				} else {
					mTempDataList.remove(i);
				}
			}
		} catch(Exception e) {
			// Any exception ends this pass over the list after logging; the effects not yet
			// reached are drawn on the next call.
			Log.v("テスト","EFFex" + e);
		}
	}

	private void loadImg(BattleView View) {

		Matrix matrix = new Matrix();
		// Horizontal mirror for player 1's attack and skill images.
		matrix.preScale(-1f,1f);

		// ATK
		loadImgResId("atk_effect", 200, 200);
		loadImgResId("atk_effect", 200, 200, matrix);

		// SKILL
		loadImgResId("skill_eff_player", 560, 560);
		loadImgResId("skill_eff_player", 560, 560, matrix);

		// Call order fixes the list indexes: defense, heal and charge land at 4 to 6, line_eff at
		// 7, and item_eff1_ to item_eff17_ at 8 to 24.
		loadArrImgResId("defense_coop_eff", 240, 240,8);
		loadArrImgResId("heal_coop_eff", 240, 240,8);
		loadArrImgResId("charge_coop_eff", 240, 240,8);
		loadArrImgResId("line_eff",320,184,5);

		loadArrImgResId("item_eff1_",300,300,8);
		loadArrImgResId("item_eff2_",300,300,8);
		loadArrImgResId("item_eff3_",300,300,8);
		loadArrImgResId("item_eff4_",300,300,8);
		loadArrImgResId("item_eff5_",300,300,8);
		loadArrImgResId("item_eff6_",300,300,8);
		loadArrImgResId("item_eff7_",300,300,8);
		loadArrImgResId("item_eff8_",300,300,8);
		loadArrImgResId("item_eff9_",300,300,8);
		loadArrImgResId("item_eff10_",300,300,8);
		loadArrImgResId("item_eff11_",300,300,8);
		loadArrImgResId("item_eff12_",300,300,8);
		loadArrImgResId("item_eff13_",300,300,8);
		loadArrImgResId("item_eff14_",300,300,8);
		loadArrImgResId("item_eff15_",300,300,8);
		loadArrImgResId("item_eff16_",300,300,8);
		loadArrImgResId("item_eff17_",300,300,8);
		// ITM_RAT2 reuses the ITM_RAT images
		EffectImgData temp = mEffectImgDataList.get(24);
		// Adding the same object again puts it at 25, which moves item_eff18_ to 26, ITM_RAT_ATK.
		mEffectImgDataList.add(temp);
		loadArrImgResId("item_eff18_",300,300,8);
	}

	/**
	 * width and height are draw sizes in base units and are independent of the bitmap's pixel
	 * size, which becomes src.
	 */
	private void loadImgResId(String fileName, int width, int height) {

		int imgId = mResources.getIdentifier(fileName, "drawable",
				mActivity.getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(mResources, imgId);
		EffectImgData data = new EffectImgData();
		data.src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		data.width = width;
		data.height = height;
		data.imgList.add(bmp);
		mEffectImgDataList.add(data);
	}

	private void loadImgResId(String fileName, int width, int height, Matrix m) {

		int imgId = mResources.getIdentifier(fileName, "drawable",
				mActivity.getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(mResources, imgId);
		// The decoded source is recycled once the mirrored bitmap has been created from it.
		Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		EffectImgData data = new EffectImgData();
		data.src = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
		data.width = width;
		data.height = height;
		data.imgList.add(bmp2);
		mEffectImgDataList.add(data);
		bmp.recycle();
	}

	/**
	 * Frames are resources named fileName0 to fileName(effCount-1). src comes from the last frame,
	 * so all frames are expected to share its size, and effCount must be at least 1.
	 */
	private void loadArrImgResId(String fileName, int width, int height, int effCount) {
		EffectImgData data = new EffectImgData();
		Bitmap bmp = null;
		for (int i = 0; i < effCount; i++) {
			int imgId = mResources.getIdentifier(fileName + i, "drawable",
					mActivity.getPackageName());
			bmp = BitmapFactory.decodeResource(mResources, imgId);
			data.imgList.add(bmp);
		}
		data.width = width;
		data.height = height;
		data.src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		mEffectImgDataList.add(data);
	}

	/**
	 * Queued effects hold the same bitmap objects as the loaded sets, so both loops reach those
	 * bitmaps. Afterwards both lists are null, so no effect can be queued.
	 */
	public void release() {

		if (mEffectImgDataList != null) {
			for (EffectImgData data : mEffectImgDataList) {
				for (Bitmap bmp : data.imgList) {
					bmp.recycle();
				}
			}
			mEffectImgDataList = null;
		}
		if (mTempDataList != null) {
			for (TempData data : mTempDataList) {
				for (Bitmap bmp : data.imgList) {
					bmp.recycle();
				}
			}
			mTempDataList = null;
		}
		for (int i = 0; i < 6; i++) {
			if (mEffItemBackImg[i] != null) {
				mEffItemBackImg[i].recycle();
				mEffItemBackImg[i] = null;
			}
		}
	}

	// **************************************
	// Inner class
	// **************************************
	class EffectImgData {
		List<Bitmap> imgList;
		int width;
		int height;
		Rect src;

		public EffectImgData() {
			imgList = new ArrayList<Bitmap>();
		}
	}

	/**
	 * State of one playing effect: dst is rebuilt on each draw, while pos and moveDistance are set
	 * only for skill effects.
	 */
	class TempData {
		List<Bitmap> imgList;
		PointF moveDistance;
		int effectKind;
		int targetIdx;
		int width;
		int height;
		PointF pos;
		Rect src;
		RectF dst;
		int showCount;

		public TempData() {
			dst = new RectF();
		}
	}
}
