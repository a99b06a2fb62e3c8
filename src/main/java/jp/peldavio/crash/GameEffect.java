/*
 * Plays sprite-based battle effects on a Canvas. The constructor loads every frame sequence into a
 * template list whose position equals the effect-kind constant. setEffect and setLaserEffect push
 * per-instance copies into an active list. draw, called once per tick, positions, fades, advances
 * and discards those copies, and panel effects spawn directional lasers when their frame ends.
 * When the view is not the host, every rectangle is rotated 180 degrees about the 800x1010 field,
 * and release recycles the bitmaps and nulls both lists, so it must come last.
 */
package jp.peldavio.crash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameEffect {
	private BattleView mView;
	private Resources mResources;

	// データ
	private List<EffectImgData> mEffectImgDataList = new ArrayList<EffectImgData>();
	/**
	 * Effects currently playing; setEffect and createLaser append entries, and draw removes them
	 * once their frame list is empty.
	 */
	private List<TempData> mTempDataList = new ArrayList<TempData>();
	/**
	 * Six pre-rotated item backdrops, picked by how many frames an item effect has left.
	 */
	private Bitmap[] mEffItemBackImg = new Bitmap[6];
	private Rect mItemBackImgSrc, backDst;
	private Paint mPaintAlpha180;
	/**
	 * Number of draw calls each frame stays on screen before the next frame replaces it.
	 */
	private final static int SHOW_COUNT = 2;
	
	private final static int PANEL_SHOW = 6;
	private final static int LASER_SHOW = 17;
	/**
	 * One flash paint per target idx, so target.idx must be 0 or 1; effects on the same side share
	 * the paint's colour.
	 */
	private Paint[] mFlashPaint = new Paint[2];
	// アイテム行動管理用
	final static int NOT = -1;
	/**
	 * Item kinds 16 to 34 index the template list in loadImg's order: item_eff1_ to item_eff17_
	 * fill 16 to 32, 33 reuses the 32 entry, and item_eff18_ is 34.
	 */
	final static int ITM_ACT = 18;
	final static int ITM_ACT2 = 19;
	final static int ITM_SKILL = 20;
	final static int ITM_SKILL2 = 21;
	final static int ITM_THUND = 22;
	final static int ITM_THUND2 = 23;
	final static int ITM_REVIVE = 24;
	final static int ITM_REVIVE2 = 25;
	final static int ITM_DARK = 26;
	final static int ITM_DARK2 = 27;
	final static int ITM_POISON = 28;
	final static int ITM_POISON2 = 29;
	final static int ITM_CHANGE = 30;
	final static int ITM_STHEAL = 31;
	final static int ITM_RAT = 32;
	final static int ITM_RAT2 = 33;
	final static int ITM_RAT_ATK = 34;
	final static int HIT = 0;
	final static int EXPRO = 1;
	final static int BIG_EXPRO = 2;
	final static int HIT_LASER = 15;
	final static int ITM_HEAL = 16;
	final static int ITM_HEAL2 = 17;
	
	// レーザー方向引数用
	private final static int PANEL_VERTICAL		= 3;
	private final static int PANEL_HORIZONTAL	= 4;
	private final static int PANEL_JUJI			= 5;
	private final static int PANEL_CROSS		= 6;	
	/**
	 * Directions 7 to 10 and 11 to 14 each form a cycle of four, so adding 2 modulo 4 within a
	 * group gives the opposite direction, which createLaser relies on.
	 */
	private final static int LASER_LEFT			= 7;
	private final static int LASER_UP			= 8;
	private final static int LASER_RIGHT		= 9;
	private final static int LASER_DOWN			= 10;
	private final static int LASER_45			= 11;
	private final static int LASER_135			= 12;
	private final static int LASER_225			= 13;
	private final static int LASER_315			= 14;
	

	/**
	 * loadImg runs first because every later call indexes the template list by kind.
	 */
	public GameEffect(BattleView view) {
		mView = view;
		mResources = view.resources;
		mPaintAlpha180 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintAlpha180.setAlpha(150);
		// 画像ロード
		loadImg();
		Matrix rotMatrix = new Matrix();
		rotMatrix.postRotate(90f);
		for(int i = 0;i<6;i++) {
			int back = mResources.getIdentifier("item_back"+i, "drawable",mView.activity.getPackageName());
			mEffItemBackImg[i] = BitmapFactory.decodeResource(mResources, back);
			// Takes the 320x240 region at the origin and rotates it 90 degrees, giving a 240x320
			// bitmap that mItemBackImgSrc covers whole; a smaller source image makes createBitmap
			// throw.
			mEffItemBackImg[i] = Bitmap.createBitmap(mEffItemBackImg[i], 0, 0, 320, 240, rotMatrix, true);
		}
		mItemBackImgSrc = new Rect(0, 0, 240, 320);
		// Full field size, the same 800x1010 that draw uses to mirror coordinates.
		backDst = new Rect(0, 0, 800, 1010);
		mFlashPaint[0] = new Paint();
		mFlashPaint[1] = new Paint();
	}

	/**
	 * effectKind is used directly as a template index, so it must be below the list size, which is
	 * 35 after loadImg.
	 */
	public void setEffect(int effectKind,DataUnit target) {
		EffectImgData temp = mEffectImgDataList.get(effectKind);
		TempData data = new TempData();
		data.effectKind = effectKind;
		data.target = target;
		// A fresh list lets draw remove frames from this instance without emptying the shared
		// template; the bitmaps themselves stay shared.
		data.imgList = new ArrayList<Bitmap>(temp.imgList);
		data.showCount = SHOW_COUNT;
		data.width = temp.width;
		data.height = temp.height;
		data.src = temp.src;
		data.paint.setAlpha(180);
		mTempDataList.add(data);
		int idx = target.idx;
		// Only the flashing item kinds set a colour; draw overwrites the alpha that setColor
		// leaves before each use.
		if(data.effectKind==ITM_HEAL2||data.effectKind==ITM_ACT2||
		data.effectKind==ITM_SKILL2||data.effectKind==ITM_STHEAL||
		data.effectKind==ITM_REVIVE2) {
			mFlashPaint[idx].setColor(Color.rgb(255, 255, 255));
		}else if(data.effectKind==ITM_THUND2) {
			mFlashPaint[idx].setColor(Color.rgb(255, 255, 60));
		}else if(data.effectKind==ITM_POISON2) {
			mFlashPaint[idx].setColor(Color.rgb(220, 30, 220));
		}else if(data.effectKind==ITM_DARK2) {
			mFlashPaint[idx].setColor(Color.rgb(0, 0, 0));
		}else if(data.effectKind==ITM_RAT2||data.effectKind==ITM_CHANGE) {
			mFlashPaint[idx].setColor(Color.rgb(255, 0, 0));
		}
	}
	/**
	 * Target kinds 10 to 13 map to the four panel shapes; any other kind adds nothing.
	 */
	public void setLaserEffect(DataUnit target) {
    	if(target.kind==10) {
			createLaser(PANEL_VERTICAL,target);
		}else if(target.kind==11) {
			createLaser(PANEL_HORIZONTAL,target);
		}else if(target.kind==12) {
			createLaser(PANEL_JUJI,target);
		}else if(target.kind==13) {
			createLaser(PANEL_CROSS,target);
		}	
    }
	/**
	 * kind stays as effectKind so draw moves the beam in its logical direction, while num picks
	 * the image. On the guest side the opposite image is used, e.g. LASER_LEFT 7 gives (0+2)%4+7 =
	 * 9, LASER_RIGHT, because draw later rotates the whole rectangle 180 degrees.
	 */
	private void createLaser(int kind,DataUnit target) {
		int num = kind;
		if(mView.hostFlag==false) {
			if(kind>=LASER_LEFT&&kind<=LASER_DOWN) {
				num = (kind-LASER_LEFT+2)%4+LASER_LEFT;
			}
			if(kind>=LASER_45&&kind<=LASER_315) {
				num = (kind-LASER_45+2)%4+LASER_45;
			}
		}
		EffectImgData temp = mEffectImgDataList.get(num);
		TempData data = new TempData();
		data.effectKind = kind;
		data.target = target;
		data.imgList = new ArrayList<Bitmap>(temp.imgList);
		data.width = temp.width;
		data.height = temp.height;
		data.src = temp.src;
		// Panels hold their single frame for 6 draws at alpha 220; lasers, kind 7 and up, hold for
		// 17 draws at alpha 200, fading 3 per draw to 149.
		int t = SHOW_COUNT*3;
		int a = 220;
		if(kind>=7) {
			t = LASER_SHOW;
			a = 200;
		}
		data.paint.setAlpha(a);
		data.showCount = t;
		mTempDataList.add(data);
	}
	
	public void draw(Canvas canvas) {
		try {
			// size() is read on each pass, so lasers appended by a finishing panel are drawn in
			// the same call.
			for (int j = 0; j < mTempDataList.size(); j++) {
				TempData data = mTempDataList.get(j);
				if (data.imgList.size() > 0) {
					int effectKind = data.effectKind;
					float x = data.target.pos.x;
					float y = data.target.pos.y;
					boolean show = false;
					
					// 座標調整
					if(effectKind==HIT||effectKind==EXPRO||
					effectKind==HIT_LASER) {
						if(data.target.kind==0) {
							x -= 50;
							y -= 50;
						}else {
							x -= 65;
							y -= 65;
						}
					}else if(effectKind==BIG_EXPRO) {
						if(data.target.kind==0) {
							x -= 200;
							y -= 200;
						}else {
							x -= 215;
							y -= 215;
						}
					}else if(effectKind==PANEL_VERTICAL||effectKind==PANEL_HORIZONTAL||
					effectKind==PANEL_JUJI||effectKind==PANEL_CROSS) {
						x -= 115;
						y -= 115;
					}else if(effectKind==LASER_UP) {
						y -= 430;
						x -= 17;
						data.moveY -= 30;
						show = true;
					}else if(effectKind==LASER_DOWN) {
						x -= 17;
						data.moveY += 30;
						show = true;
					}else if(effectKind==LASER_LEFT) {
						x -= 430;
						y -= 17;
						data.moveX -= 30;
						show = true;
					}else if(effectKind==LASER_RIGHT) {
						y -= 17;
						data.moveX += 30;
						show = true;
					}else if(effectKind==LASER_45) {
						data.moveX += 25;
						data.moveY += 25;
						show = true;
					}else if(effectKind==LASER_135) {
						x -= 330;
						data.moveX -= 25;
						data.moveY += 25;
						show = true;
					}else if(effectKind==LASER_225) {
						x -= 330;
						y -= 330;
						data.moveX -= 25;
						data.moveY -= 25;
						show = true;
					}else if(effectKind==LASER_315) {
						y -= 330;
						data.moveX += 25;
						data.moveY -= 25;
						show = true;
					}else {
						x -= 200;
						y -= 200;
					}
					if(effectKind==ITM_HEAL2||effectKind==ITM_ACT2||effectKind==ITM_SKILL2||
					effectKind==ITM_STHEAL||effectKind==ITM_THUND2||
					effectKind==ITM_POISON2||effectKind==ITM_DARK2||effectKind==ITM_REVIVE2||
					effectKind==ITM_RAT2||effectKind==ITM_CHANGE) {
						int idx = data.target.idx;
						// Flash strength grows as frames run out. With 8 frames left the backdrop
						// alpha is 170-48 = 122 and the overlay 60-48 = 12; with 1 left they are
						// 164 and 54.
						int a = 170-data.imgList.size()*6;
						mFlashPaint[idx].setAlpha(a);
						// The backdrop index is 6 minus the frames left, clamped at 0, so 8, 7 and
						// 6 frames all show item_back0 and the last frame shows item_back5.
						int count = (6-data.imgList.size());
						if(count<0) {
							count = 0;
						}
						canvas.drawBitmap(mEffItemBackImg[count],mItemBackImgSrc,backDst, mFlashPaint[idx]);
						a = 60-data.imgList.size()*6;
						mFlashPaint[idx].setAlpha(a);
						// Tints the whole field with the colour chosen in setEffect.
						canvas.drawRect(backDst, mFlashPaint[idx]);
						
					}
					// Only the laser branches set show, so only lasers fade.
					if(show) {
						int alpha = data.paint.getAlpha();
						alpha -= 3;
						data.paint.setAlpha(alpha);
					}
					// 座標セット
					x += data.moveX;
					y += data.moveY;

					// ホストじゃない場合
					if(!mView.hostFlag) {
						x = 800-x-data.width;
						y = 1010-y-data.height;
					}
					data.dst.left = x;
					data.dst.top = y;
					data.dst.right = data.width+x;
					data.dst.bottom = data.height+y;
					canvas.drawBitmap(data.imgList.get(0), data.src, data.dst,
							data.paint);
					// When the count runs out, the first frame is dropped and the count resets to
					// SHOW_COUNT, so only the first frame of a laser or panel uses its longer
					// count.
					data.showCount--;
					if (data.showCount <= 0) {
						data.showCount = SHOW_COUNT;
						data.imgList.remove(0);
						// A panel has one frame, so this fires once, as the panel vanishes, and
						// spawns its beams on the same target.
						if(effectKind==PANEL_VERTICAL) {
							createLaser(LASER_UP,data.target);
							createLaser(LASER_DOWN,data.target);
						}else if(effectKind==PANEL_HORIZONTAL) {
							createLaser(LASER_LEFT,data.target);
							createLaser(LASER_RIGHT,data.target);
						}else if(effectKind==PANEL_JUJI) {
							createLaser(LASER_UP,data.target);
							createLaser(LASER_DOWN,data.target);
							createLaser(LASER_LEFT,data.target);
							createLaser(LASER_RIGHT,data.target);
						}else if(effectKind==PANEL_CROSS) {
							createLaser(LASER_45,data.target);
							createLaser(LASER_135,data.target);
							createLaser(LASER_225,data.target);
							createLaser(LASER_315,data.target);
						}
					}
				} else {
					// Removal happens on the draw after the last frame was shown.
					mTempDataList.remove(j);
				}
			}
		} catch (Exception e) {
			Log.v("テスト", "EFFex" + e);
		}

	}

	/**
	 * The order of these calls is the index contract with the kind constants; inserting or moving
	 * a load shifts every later kind.
	 */
	private void loadImg() {
		Matrix matrix = new Matrix();
		matrix.preScale(-1.0f, 1.0f);
		loadArrImgResId("hit_eff", 200, 200,7);
		loadArrImgResId("eff_explosion", 200, 200,7); //EXPRO
		// 中・大爆発エフェクト準備
		EffectImgData expro = mEffectImgDataList.get(EXPRO);
		// BIG_EXPRO reuses the explosion's frame list object and src but draws them at 500x500.
		EffectImgData data = new EffectImgData();
		data.src = expro.src;
		data.width = 500;
		data.height = 500;
		data.imgList = expro.imgList;
		mEffectImgDataList.add(data);
		
		matrix = new Matrix();
		matrix.preScale(1.0f, -1.0f);
		Matrix matrix0 = new Matrix(); // 反転マトリックス
		matrix0.preScale(-1.0f, 1.0f);
		Matrix matrix45 = new Matrix();
		matrix45.setRotate(45);
		Matrix matrix90 = new Matrix();
		matrix90.setRotate(90);
		Matrix matrix270 = new Matrix();
		matrix270.setRotate(270);
		Matrix matrix135 = new Matrix();
		matrix135.setRotate(135);
		Matrix matrix225 = new Matrix();
		matrix225.setRotate(225);
		Matrix matrix315 = new Matrix();
		matrix315.setRotate(315);
		
		// Each direction gets its own pre-rotated copy; a rotation such as 45 degrees enlarges the
		// bitmap to its bounding box, and src follows that new size.
		loadImgResId("beam1", 300, 300,matrix90); //PANEL_VERTICAL
		loadImgResId("beam1", 300, 300,null); //PANEL_HORIZONTAL
		loadImgResId("beam2", 300, 300,null); //PANEL_JUJI
		loadImgResId("beam2", 300, 300,matrix45); //PANEL_CROSS
		loadImgResId("crb_bullet", 500, 104,matrix0); //LASER_LEFT
		loadImgResId("crb_bullet", 104, 500,matrix270); //LASER_UP
		loadImgResId("crb_bullet", 500, 104,null); //LASER_RIGHT
		loadImgResId("crb_bullet", 104, 500,matrix90); //LASER_DOWN
		loadImgResId("crb_bullet", 400, 400,matrix45); //LASER_45
		loadImgResId("crb_bullet", 400, 400,matrix135); //LASER_135
		loadImgResId("crb_bullet", 400, 400,matrix225); //LASER_225
		loadImgResId("crb_bullet", 400, 400,matrix315); //LASER_315
		
		loadArrImgResId("beamhit", 200, 200,9);
		// item=============================
		loadArrImgResId("item_eff1_", 500, 500,8);
		loadArrImgResId("item_eff2_", 500, 500,8);
		loadArrImgResId("item_eff3_", 500, 500,8);
		loadArrImgResId("item_eff4_", 500, 500,8);
		loadArrImgResId("item_eff5_", 500, 500,8);
		loadArrImgResId("item_eff6_", 500, 500,8);
		loadArrImgResId("item_eff7_", 500, 500,8);
		loadArrImgResId("item_eff8_", 500, 500,8);
		loadArrImgResId("item_eff9_", 500, 500,8);
		loadArrImgResId("item_eff10_", 500, 500,8);
		loadArrImgResId("item_eff11_", 500, 500,8);
		loadArrImgResId("item_eff12_", 500, 500,8);
		loadArrImgResId("item_eff13_", 500, 500,8);
		loadArrImgResId("item_eff14_", 500, 500,8);
		loadArrImgResId("item_eff15_", 500, 500,8);
		loadArrImgResId("item_eff16_", 500, 500,8);
		loadArrImgResId("item_eff17_", 500, 500,8);
		// ネズミ
		data = mEffectImgDataList.get(ITM_RAT);
		mEffectImgDataList.add(data);
		loadArrImgResId("item_eff18_", 300, 300,8);
		
	}

	/**
	 * width and height are the drawn size, not the bitmap size; src spans the whole decoded and
	 * transformed bitmap.
	 */
	private void loadImgResId(String img,int width,int height,Matrix matrix) {
		int resId = mResources.getIdentifier(img, "drawable",
				mView.activity.getPackageName());
		Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeResource(mResources, resId);
		if(matrix != null) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					matrix, true);
		}
		EffectImgData data = new EffectImgData();
		data.src = new Rect(0, 0,bitmap.getWidth(), bitmap.getHeight());
		data.width = width;
		data.height = height;
		data.imgList.add(bitmap);
		mEffectImgDataList.add(data);		
	}
	/**
	 * Loads img0 to img(max-1) as frames. src is taken from the last one, so all frames are
	 * expected to match in size; with max 0, bitmap stays null and getWidth throws.
	 */
	private void loadArrImgResId(String img,int width,int height,int max) {
		EffectImgData data = new EffectImgData();
		Bitmap bitmap = null;
		for (int i = 0; i < max; i++) {
			int resId = mResources.getIdentifier(img + i, "drawable",
					mView.activity.getPackageName());
			bitmap = BitmapFactory.decodeResource(mResources, resId);
			data.imgList.add(bitmap);
		}
		data.width = width;
		data.height = height;
		data.src = new Rect(0, 0,bitmap.getWidth(), bitmap.getHeight());
		mEffectImgDataList.add(data);
	}
	/**
	 * Afterwards both lists are null, so setEffect throws and draw only logs. The template and
	 * active lists hold the same bitmap objects.
	 */
	public void release() throws Exception {
		if (mEffectImgDataList != null) {
			for (EffectImgData data : mEffectImgDataList) {
				for (Bitmap bitmap : data.imgList) {
					bitmap.recycle();
				}
			}
			mEffectImgDataList = null;
		}
		if (mTempDataList != null) {
			for (TempData data : mTempDataList) {
				for (Bitmap bitmap : data.imgList) {
					bitmap.recycle();
				}
			}
			mTempDataList = null;
		}
	}

	/**
	 * Per-instance state: the remaining frames, ticks left on the current frame, accumulated laser
	 * travel and its own paint for fading.
	 */
	class TempData {
		int effectKind,showCount,width,height;
		List<Bitmap> imgList;
		Rect src;
		float moveX,moveY;
		DataUnit target;
		RectF dst = new RectF();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	};

	/**
	 * Template loaded once: frame list, source rect and drawn size.
	 */
	class EffectImgData {
		int width,height;
		Rect src;
		List<Bitmap> imgList = new ArrayList<Bitmap>();
	};

}
