/*
 * Plays frame-by-frame battle effects (hits, explosions, laser panels and bullets, item and
 * boss-skill animations) on a canvas. The constructor decodes every image set into
 * mEffectImgDataList in a fixed order, so an effect's type number is also its index into that
 * list. setEffect, setBossSkl, setLaserEffect and createLaser each queue a TempData with its own
 * copy of a frame list, and draw advances each queued effect on every call until its frames run
 * out. A laser panel spawns moving bullet effects when its single frame expires. Strong item types
 * also start a full-screen colored flash that draw shows for a fixed number of calls.
 */
package jp.peldavio.crashboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameEffect{
	/**
	 * Each type value must equal the position where loadImg adds that image set: HIT is 0 for
	 * hit_eff, EXPRO is 1 for eff_explosion, and so on up to WATER at 37 for eff_water.
	 */
	static final int NOT = -1;
	static final int HIT = 0;
	static final int EXPRO = 1;
	static final int BIG_EXPRO = 2;
	private static final int LASER_DOWN = 10;
	private static final int LASER_UP = 8;
	private static final int LASER_RIGHT = 9;
	private static final int LASER_LEFT = 7;
	private static final int LASER_45 = 11;
	private static final int LASER_135 = 12;
	private static final int LASER_225 = 13;
	private static final int LASER_315 = 14;
	static final int HIT_LASER = 15;
	static final int ITM_HEAL=16;
	static final int ITM_HEAL2=17;
	/**
	 * Number of draw calls a single-image bullet stays on screen; createLaser uses it for every
	 * kind from LASER_LEFT upward.
	 */
	private static final int LASER_SHOW = 17;
	
	static final int ITM_ACT = 18;
	static final int ITM_ACT2 = 19;
	static final int ITM_SKILL = 20;
	static final int ITM_SKILL2 = 21;
	static final int ITM_THUND=22;
	static final int ITM_THUND2=23;
	static final int ITM_REVIVE = 24;
	static final int ITM_REVIVE2 = 25;
	static final int ITM_DARK = 26;
	static final int ITM_DARK2 = 27;
	static final int ITM_POISON = 28;
	static final int ITM_POISON2 = 29;
	static final int ITM_CHANGE = 30;
	static final int ITM_STHEAL = 31;
	static final int ITM_RAT = 32;
	static final int ITM_RAT2 = 33;
	static final int STOP = 34;
	static final int DEF_DOWN = 35;
	static final int BLESS = 36;
	static final int WATER = 37;

	private static final int PANEL_VERTICAL = 3;
	private static final int PANEL_HORIZONTAL = 4;
	private static final int PANEL_JUJI = 5;
	private static final int PANEL_CROSS = 6;
	
	/**
	 * Number of draw calls each animation frame stays before it is dropped.
	 */
	private static final int SHOW_COUNT=2;
	private static final int PANEL_SHOW=6;
	/**
	 * Number of draw calls left for the full-screen item flash; zero means no flash.
	 */
	private int mItemBackCount;
	
	private BattleView mView;
	private List<EffectImgData> mEffectImgDataList=new ArrayList<EffectImgData>();
	private List<TempData> mTempDataList=new ArrayList<TempData>();
	private Bitmap[] mEffItemBackImg=new Bitmap[6];
	private Resources mResources;
	private Paint mPaintAlpha180;
	private Paint mFlashPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Shared placeholder target for every boss-skill effect, so each setBossSkl call moves all
	 * queued boss-skill effects that are still playing.
	 */
	private DataUnit mBossSkl;
	private static final Rect SCREEN=new Rect(0,0,800,1010);
	/**
	 * Matches the item_back images after the 90 degree turn, since a 320x240 region rotated
	 * becomes 240x320.
	 */
	private static final Rect ITEM_BACK_SRC=new Rect(0,0,240,320);
	
	public GameEffect(BattleView view) {
		mView=view;
		mResources=mView.resources;
		mPaintAlpha180=new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintAlpha180.setAlpha(180);
		loadImg();
		
		Matrix matrix=new Matrix();
		matrix.postRotate(90);
		for(int i=0; i<6; i++) {
			final int id = mResources.getIdentifier("item_back"+i, "drawable", mView.activity.getPackageName());
			mEffItemBackImg[i] = BitmapFactory.decodeResource(mResources, id);
			// Assumes each item_back source is at least 320x240 pixels and swaps it to portrait.
			mEffItemBackImg[i]=Bitmap.createBitmap(mEffItemBackImg[i],0,0,320,240,matrix,true);
		}
		
		DataUnit data=new DataUnit();
		// draw recognises idx 99 and uses this position unchanged.
		data.idx=99;
		mBossSkl=data;
	}
	private void setStrongItemBack(int color) {
		mItemBackCount=15;
		mFlashPaint.setColor(color);
		// Must follow setColor, because setColor also sets alpha from the color and would override
		// the 70.
		mFlashPaint.setAlpha(70);
	}
	public void setBossSkl(int type, DataBossSkl skl) {
		final EffectImgData data = mEffectImgDataList.get(type);
		float x = skl.pos.x - 40;
		float y = skl.pos.y - 40;
		// Example: a skill at (300,400) is drawn from (260,360), or from (260,310) for WATER.
		if(type==WATER) y-=50;
		mBossSkl.pos.set(x, y);
		
		final TempData tmpData=new TempData();
		tmpData.effectKind = type;
		tmpData.target = mBossSkl;
		// Copied so that dropping played frames leaves the loaded image set intact.
		tmpData.imgList = new ArrayList<Bitmap>(data.imgList);
		tmpData.showCount = SHOW_COUNT;
		tmpData.width=280;
		tmpData.height=280;
		tmpData.src = data.src;
		mTempDataList.add(tmpData);
	}
	public void setEffect(int type, DataUnit target) {
		final EffectImgData data = mEffectImgDataList.get(type);
		final TempData tmpData=new TempData();
		tmpData.effectKind = type;
		tmpData.target = target;
		tmpData.imgList = new ArrayList<Bitmap>(data.imgList);
		tmpData.showCount = SHOW_COUNT;
		tmpData.width=data.width;
		tmpData.height=data.height;
		tmpData.src = data.src;
		// BLESS shows its first frame for one draw instead of two; later frames use SHOW_COUNT
		// again.
		if(type==BLESS) tmpData.showCount=1;
		mTempDataList.add(tmpData);
		// Only these strong variants start the screen flash; other types leave mItemBackCount
		// alone.
		if(type==ITM_HEAL2 ||
				type==ITM_ACT2 ||
				type==ITM_SKILL2 ||
				type==ITM_STHEAL ||
				type==ITM_REVIVE2
				) setStrongItemBack(Color.rgb(255, 255, 255));
		else if(type==ITM_THUND2)setStrongItemBack(Color.rgb(255, 255, 60));
		else if(type==ITM_POISON2)setStrongItemBack(Color.rgb(220, 30, 220));
		else if(type==ITM_DARK2)setStrongItemBack(Color.rgb(0, 0, 0));
		else if (type==ITM_RAT2 || 
				type==ITM_CHANGE
				)setStrongItemBack(Color.rgb(255, 0, 0));
	}
	public void setLaserEffect(DataUnit data) {
		// Maps the unit's kind to a panel: 10 vertical, 11 horizontal, 12 JUJI, 13 CROSS; a kind 0
		// unit with idx 4 gets both JUJI and CROSS. Other values queue nothing.
		switch (data.kind) {
		case 10:
			createLaser(PANEL_VERTICAL, data);
			break;
		case 11:
			createLaser(PANEL_HORIZONTAL, data);
			break;
		case 12:
			createLaser(PANEL_JUJI, data);
			break;
		case 13:
			createLaser(PANEL_CROSS, data);
			break;
		case 0:
			if (data.idx == 4) {
				createLaser(PANEL_JUJI, data);
				createLaser(PANEL_CROSS, data);
			}
			break;
		}
	}
	private void createLaser(int panelType, DataUnit data) {
		final EffectImgData effImgData = mEffectImgDataList.get(panelType);
		final TempData tmpData = new TempData();
		
		tmpData.effectKind = panelType;
		tmpData.target = data;
		tmpData.imgList = new ArrayList<Bitmap>(effImgData.imgList);
		tmpData.width = effImgData.width;
		tmpData.height = effImgData.height;
		tmpData.src=effImgData.src;
		// Panels (kinds 3 to 6) last PANEL_SHOW draws, and bullets last LASER_SHOW draws.
		tmpData.showCount=panelType<LASER_LEFT ? PANEL_SHOW : LASER_SHOW;
		mTempDataList.add(tmpData);
	}
	public void draw(Canvas canvas) {
		float x,y;
		if(mItemBackCount>0) {
			mItemBackCount--;
			// The flash is painted before the effect loop, so effects appear on top of it.
			canvas.drawRect(SCREEN, mFlashPaint);
			// animeNum6 must stay within 0 to 5 to index the six flash images.
			canvas.drawBitmap(mEffItemBackImg[mView.animeNum6], ITEM_BACK_SRC, SCREEN, mFlashPaint);
		}
		Paint paint=mPaintAlpha180;
		// The size is read on every pass, so bullets added by createLaser during this loop are
		// drawn in the same call.
		for(int i=0; i<mTempDataList.size(); i++) {
			final TempData tmpData=mTempDataList.get(i);
			
			// An effect whose frames have all been dropped is removed here, on the draw after its
			// last frame.
			if(tmpData.imgList.size()>0==false) {
				mTempDataList.remove(i);
				continue;
			}
			final int kind=tmpData.effectKind;
			final DataUnit target = tmpData.target;
			final int targetIdx = target.idx;
			
			x = target.pos.x;
			y = target.pos.y;
			
			if(targetIdx==99) {
				// boss skill effects are drawn at the position set in setBossSkl
			} else {
				// Panels and bullets on a kind 0 unit with idx 4 start 55 pixels further right and
				// down.
				if(target.kind==0 && targetIdx==4){
					if(kind>=PANEL_VERTICAL && kind<=LASER_315) {
						x+=55;
						y+=55;
					}
				}
				// Per-draw growth of a straight bullet's offset; diagonal bullets use laserside on
				// both axes.
				float laserSpd=30;
				float laserside=25;
				
				if(kind==HIT || kind==EXPRO || kind==HIT_LASER) {
					if(tmpData.target.kind==0) {
						if(targetIdx!=4) {
							x-=50;
							y-=50;
						}
					} else {
						x-=65;
						y-=65;
					}
				} else if(kind==BIG_EXPRO || kind==STOP) {
					if(target.kind==0) {
						if(targetIdx!=4) {
							x-=200;
							y-=200;
						} else {
							x-=150;
							y-=150;
						}
					} else {
						x-=215;
						y-=215;
					}
				} else if(kind==DEF_DOWN) {
					x-=150;
					y-=200;
				} else if(kind==PANEL_VERTICAL ||
						kind==PANEL_HORIZONTAL ||
						kind==PANEL_JUJI ||
						kind==PANEL_CROSS
						) {
					x-=115;
					y-=115;
				} else if(kind==LASER_UP) {
					// moveY grows before the draw, so after n draws the bullet is 30n pixels up,
					// for example 510 after all 17 draws.
					x-=17;
					y-=430;
					tmpData.moveY-=laserSpd;
				} else if(kind==LASER_DOWN) {
					x-=17;
					tmpData.moveY+=laserSpd;
				} else if(kind==LASER_LEFT) {
					x-=430;
					y-=17;
					tmpData.moveX-=laserSpd;
				} else if(kind==LASER_RIGHT) {
					y-=17;
					tmpData.moveX+=laserSpd;
				} else if(kind==LASER_45) {
					// After 17 draws a diagonal bullet has moved 425 pixels on each axis.
					tmpData.moveX+=laserside;
					tmpData.moveY+=laserside;
				} else if(kind==LASER_135) {
					x-=330;
					tmpData.moveX-=laserside;
					tmpData.moveY+=laserside;
				} else if(kind==LASER_225) {
					x-=330;
					y-=330;
					tmpData.moveX-=laserside;
					tmpData.moveY-=laserside;
				} else if(kind==LASER_315) {
					y-=330;
					tmpData.moveX+=laserside;
					tmpData.moveY-=laserside;
				} else if(kind==ITM_STHEAL) {
					x-=200;
					y-=300;
				}else if(kind==ITM_HEAL2 || 
						kind==ITM_ACT2 || 
						kind==ITM_SKILL2 || 
						kind==ITM_REVIVE2 || 
						kind==ITM_RAT2
						) {
					// These strong item effects ignore the target and are drawn at a fixed screen
					// position.
					x=50;
					y=155;
				}else if(kind==BLESS) {
					x-=300;
					y-=100;
				} else {
					// Every remaining kind, including item effects, is placed by idx alone and
					// does not check the target's kind.
					if(targetIdx==4) {
						x-=150;
						y-=150;
					} else {
						x-=200;
						y-=200;
					}
				}
			}
			
			// moveX and moveY stay at zero for everything except bullets.
			x+=tmpData.moveX;
			y+=tmpData.moveY;
			
			tmpData.dst.left = x;
			tmpData.dst.top = y;
			tmpData.dst.right = x + tmpData.width;
			tmpData.dst.bottom = y + tmpData.height;
			canvas.drawBitmap(tmpData.imgList.get(0), tmpData.src, tmpData.dst, paint);
			tmpData.showCount--;
			// Once a frame's count runs out, the next frame gets SHOW_COUNT draws, whatever count
			// the effect started with.
			if (tmpData.showCount <= 0) {
				tmpData.showCount = SHOW_COUNT;
				tmpData.imgList.remove(0);
				// A panel's only frame has just been dropped, so its bullets start on the same
				// target as the panel.
				if(kind==PANEL_VERTICAL) {
					createLaser(LASER_UP, tmpData.target);
					createLaser(LASER_DOWN, tmpData.target);
				} else if(kind==PANEL_HORIZONTAL) {
					createLaser(LASER_LEFT, tmpData.target);
					createLaser(LASER_RIGHT, tmpData.target);
				} else if(kind==PANEL_JUJI) {
					createLaser(LASER_UP, tmpData.target);
					createLaser(LASER_DOWN, tmpData.target);
					createLaser(LASER_LEFT, tmpData.target);
					createLaser(LASER_RIGHT, tmpData.target);
				} else if(kind==PANEL_CROSS) {
					createLaser(LASER_45, tmpData.target);
					createLaser(LASER_135, tmpData.target);
					createLaser(LASER_225, tmpData.target);
					createLaser(LASER_315, tmpData.target);
				}
			}
		}
	}
	private void loadImg() {
		Matrix flip=new Matrix();
		flip.preScale(-1, 1);
		loadArrImgResId("hit_eff", 200, 200, 7);
		loadArrImgResId("eff_explosion", 200, 200, 7);
		// BIG_EXPRO reuses the explosion's frame list object and source rectangle, but drawn at
		// 500x500.
		EffectImgData exData=mEffectImgDataList.get(EXPRO);
		EffectImgData bigData=new EffectImgData();
		bigData.src=exData.src;
		bigData.width=500;
		bigData.height=500;
		bigData.imgList=exData.imgList;
		mEffectImgDataList.add(bigData);
		flip=new Matrix();
		flip.preScale(1, -1);
		Matrix f45=new Matrix();
		f45.preScale(-1, 1);
		Matrix ang45=new Matrix();
		ang45.setRotate(45);
        Matrix ang90=new Matrix();
        ang90.setRotate(90);
        Matrix ang270=new Matrix();
        ang270.setRotate(270);
        Matrix ang135=new Matrix();
        ang135.setRotate(135);
        Matrix ang225=new Matrix();
        ang225.setRotate(225);
        Matrix ang315=new Matrix();
        ang315.setRotate(315);
		// These twelve single images fill indices 3 to 14, matching the four panels and then
		// LASER_LEFT through LASER_315.
		loadImgResId("beam1",300,300, ang90);
        loadImgResId("beam1",300,300, null);
        loadImgResId("beam2",300,300, null);
        loadImgResId("beam2",300,300, ang45);
        // The horizontally mirrored bullet at index 7 serves LASER_LEFT.
        loadImgResId("crb_bullet",500,104, f45);
		loadImgResId("crb_bullet",104,500,ang270);
		loadImgResId("crb_bullet",500,104,null);
		loadImgResId("crb_bullet",104,500,ang90);
		loadImgResId("crb_bullet",400,400, ang45);
		loadImgResId("crb_bullet",400,400, ang135);
		loadImgResId("crb_bullet",400,400, ang225);
		loadImgResId("crb_bullet",400,400, ang315);
		loadArrImgResId("beamhit", 200, 200, 9);
		
		// item_eff1_ to item_eff16_ fill indices 16 to 31; item_eff18_ comes before item_eff17_ so
		// that ITM_RAT is 32 and ITM_RAT2 is 33.
		loadArrImgResId("item_eff1_", 500, 500, 8);
		loadArrImgResId("item_eff2_", 700, 700, 8);
		loadArrImgResId("item_eff3_", 500, 500, 8);
		loadArrImgResId("item_eff4_", 700, 700, 8);
		loadArrImgResId("item_eff5_", 500, 500, 8);
		loadArrImgResId("item_eff6_", 700, 700, 8);
		loadArrImgResId("item_eff7_", 500, 500, 8);
		loadArrImgResId("item_eff8_", 500, 500, 8);
		loadArrImgResId("item_eff9_", 500, 500, 8);
		loadArrImgResId("item_eff10_", 700, 700, 8);
		loadArrImgResId("item_eff11_", 500, 500, 8);
		loadArrImgResId("item_eff12_", 500, 500, 8);
		loadArrImgResId("item_eff13_", 500, 500, 8);
		loadArrImgResId("item_eff14_", 500, 500, 8);
		loadArrImgResId("item_eff15_", 500, 500, 8);
		loadArrImgResId("item_eff16_", 500, 500, 8);
		loadArrImgResId("item_eff18_", 500, 500, 8);
		loadArrImgResId("item_eff17_", 700, 700, 8);
		loadArrImgResId("eff_stop", 500, 500, 8);
		loadArrImgResId("eff_def_down", 500, 500, 10);
		loadArrImgResId("eff_bless", 800, 600, 30);
		loadArrImgResId("eff_water", 500, 500, 8);
		
	}
	private void loadImgResId(String imgName,int width,int height,Matrix matrix) {
		final int id = mResources.getIdentifier(imgName, "drawable", mView.activity.getPackageName());

		Bitmap img = BitmapFactory.decodeResource(mResources, id);
		// The rotated copy keeps the full image, and src below takes its new bounds.
		if(matrix!=null)
			img=Bitmap.createBitmap(img, 0, 0, img.getWidth(),img.getHeight(), matrix, true);
		
		EffectImgData data = new EffectImgData();
		data.src=new Rect(0, 0, img.getWidth(), img.getHeight());
		data.width=width;
		data.height=height;
		data.imgList.add(img);
		mEffectImgDataList.add(data);
	}
	/**
	 * Decodes frames named imgName0 to imgName(maxEffect-1); maxEffect must be at least one
	 * because src is taken from the last decoded frame.
	 */
	private void loadArrImgResId(String imgName,int width,int height,int maxEffect) {
		Bitmap img=null;
		EffectImgData data = new EffectImgData();
		for (int i=0; i<maxEffect; i++) {
			final int id = mResources.getIdentifier(imgName+i, "drawable", mView.activity.getPackageName());
			img = BitmapFactory.decodeResource(mResources, id);

			data.imgList.add(img);
		}
		data.width=width;
		data.height=height;
		data.src=new Rect(0, 0, img.getWidth(), img.getHeight());
		mEffectImgDataList.add(data);
	}
	/**
	 * Recycles the bitmaps and then nulls both lists, so no effect may be queued or drawn
	 * afterwards.
	 */
	public void release() throws Exception {
		if(mEffectImgDataList!=null) {
			for (EffectImgData data : mEffectImgDataList) {
				for (Bitmap img : data.imgList) {
					img.recycle();
				}
			}
			mEffectImgDataList = null;
		}
		if(mTempDataList!=null) {
			for (TempData data : mTempDataList) {
				for (Bitmap img : data.imgList) {
					img.recycle();
				}
			}
			mTempDataList = null;
		}
	}
	class TempData {
		RectF dst;
		DataUnit target;
		List<Bitmap> imgList;
		/**
		 * Draws left before the current first frame is dropped.
		 */
		int showCount;
		int effectKind;
		/**
		 * Offset added to the computed position on every draw; only bullets change it.
		 */
		float moveX;
		float moveY;
		int width, height;
		Rect src;
		public TempData() {
			dst=new RectF();
		}
	};
	/**
	 * One loaded image set: the frames, the size they are drawn at on screen, and the region of
	 * each frame that is drawn.
	 */
	class EffectImgData {
		List<Bitmap> imgList;
		int width,height;
		Rect src;
		public EffectImgData() {
			imgList=new ArrayList<Bitmap>();
		}
	}
}
