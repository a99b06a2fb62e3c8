/*
 * Plays sprite effects on the battle canvas: hits, explosions, item pickups, and panels that spawn
 * travelling lasers. At construction every frame set is decoded into a template list whose index
 * is the effect kind, so the load order in loadImg must match the kind constants. setEffect and
 * setPannelEffect copy a template into an active entry, play sounds and, for some items, start a
 * tinted full-screen flash. draw is then called once per frame to advance and paint each active
 * entry and drop finished ones. release recycles the bitmaps and nulls both lists, so it has to be
 * the last call.
 */
package jp.peldavio.action;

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

public class GameEffect {
	//エフェクトの種類
	static final int HIT = 0;
	static final int EXPRO = 1;
	static final int BIG_EXPRO = 2;
	//レーザー反射壁
	private static final int PANEL_VERTICAL = 3;
	private static final int PANEL_HORIZONTAL = 4;
	private static final int PANEL_JUJI = 5;
	private static final int PANEL_CROSS = 6;
	/**
	 * Number of draws a panel image stays before it is removed and its lasers spawn; it equals
	 * PANEL_CROSS only by value and is used as a count.
	 */
	private static final int PANEL_SHOW = 6;
	static final int HIT_LASER =15;
	//回復オーブ
	static final int ITM_HEAL = 16;
	static final int ITM_HEAL2 = 17;
	static final int ITM_ACT = 18;
	static final int ITM_ACT2 = 19;
	static final int ITM_SKILL = 20;
	static final int ITM_SKILL2 = 21;
	static final int ITM_THUND = 22;
	static final int ITM_THUND2 = 23;
	static final int ITM_REVIVE = 24;
	static final int ITM_REVIVE2 = 25;
	static final int ITM_DARK = 26;
	static final int ITM_DARK2 = 27;
	static final int ITM_POISON = 28;
	static final int ITM_POISON2 = 29;
	//魔法増殖オーブ
	static final int ITM_CHANGE = 30;
	//状態変化
	static final int ITM_STHEAL = 31;
	//ネズミ
	static final int ITM_RAT = 32;
	/**
	 * ITM_RAT (32) uses item_eff18_ and ITM_RAT2 (33) uses item_eff17_, because loadImg loads
	 * those two in swapped order.
	 */
	static final int ITM_RAT2 = 33;
	//レーザー
	private static final int LASER_LEFT = 7;
	private static final int LASER_RIGHT = 9;
	private static final int LASER_UP = 8;
	private static final int LASER_DOWN = 10;
	private static final int LASER_45 = 11;
	private static final int LASER_135 = 12;
	private static final int LASER_225 = 13;
	private static final int LASER_315 = 14;
	//レーザー画像を表示させる
	private static final int LASER_SHOW = 17;

	static final int NOT = -1;

	/**
	 * Draws each image of a multi-image effect stays up, so the 7-image hit lasts 14 draws.
	 */
	private static final int SHOW_COUNT = 2;

	private static final Rect SCREEN =
			new Rect(0,0, 800, 940);
	//読み込み画像
	private List<EffectImgData> mEffectImgDataList = new ArrayList<>();
	//実際に使う画像
	private List<TempData> mTempDataList = new ArrayList<>();
	private BattleView mView;
	private Resources mResources;
	private Paint mPaintAlpha180;

	//アイテム入手時の厳選背景
	private Paint mFlashPaint;
	/**
	 * Draws left in the item flash, one per background image.
	 */
	private int mItemBackCount;
	private Bitmap[] mEffItemBackImg = new Bitmap[6];
	/**
	 * Matches the 240×320 size the background images have after the 90-degree rotation in the
	 * constructor.
	 */
	private static final Rect ITEM_BACK_SRC = new Rect(0,0,240,320);

	public GameEffect(BattleView v) {
		mFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mView = v;
		mResources = mView.resources;		
		mPaintAlpha180 = new Paint(Paint.ANTI_ALIAS_FLAG);		
		mPaintAlpha180.setAlpha(180);
		loadImg();
		
		//初期化静的画像を読み込み加工する
		Matrix m = new Matrix();
		m.postRotate(90f);
		for (int i = 0;i<6;i++) {
			int id = mResources.getIdentifier("item_back"+i, "drawable", mView.activity.getPackageName());
			mEffItemBackImg[i] = BitmapFactory.decodeResource(mResources, id);
			mEffItemBackImg[i] =
					Bitmap.createBitmap(mEffItemBackImg[i], 0, 0, 320, 240, m, true);
		}
	}
	/**
	 * The template's frame list is copied so draw can remove frames from the copy while the
	 * template stays whole for later calls. Kinds not in the sound chain, such as BIG_EXPRO or
	 * HIT_LASER, play no sound here.
	 */
	public void setEffect(int effKind,DataUnit target) {
		EffectImgData temp = mEffectImgDataList.get(effKind);
		TempData t = new TempData();
		t.effectKind = effKind;
		t.target = target;
		t.imgList = new ArrayList<>(temp.imgList);
		t.showCount = SHOW_COUNT;
		t.width = temp.width;
		t.height = temp.height;
		t.src = temp.src;
		if (effKind == HIT) {
			mView.activity.playSE(2);
		} else if (effKind == EXPRO) {
			mView.activity.playBigSE(3);
		} else if (effKind == ITM_HEAL
				|| effKind == ITM_HEAL2
				|| effKind == ITM_REVIVE
				|| effKind == ITM_REVIVE2) {
			mView.activity.playBigSE(6);
		} else if (effKind == ITM_ACT
				|| effKind == ITM_ACT2
				|| effKind == ITM_SKILL
				|| effKind == ITM_SKILL2) {
			mView.activity.playBigSE(18);
		} else if (effKind == ITM_THUND
				|| effKind == ITM_THUND2) {
			mView.activity.playBigSE(19);
		} else if (effKind == ITM_DARK
				|| effKind == ITM_DARK2
				|| effKind == ITM_POISON
				|| effKind == ITM_POISON2) {
			mView.activity.playBigSE(5);
		} else if (effKind == ITM_CHANGE) {
			mView.activity.playBigSE(20);
		} else if (effKind == ITM_STHEAL) {
			mView.activity.playBigSE(6);
			mView.activity.playBigSE(18);
		} else if (effKind == ITM_RAT
				|| effKind == ITM_RAT2) {
			mView.activity.playBigSE(21);
		}

		mTempDataList.add(t);
		
		//恒常効果中表示
		if (effKind == ITM_HEAL2
				|| effKind == ITM_ACT2
				|| effKind == ITM_SKILL2
				|| effKind == ITM_STHEAL
				|| effKind == ITM_REVIVE2) {
			//ホワイト
			setStrongItemBack(Color.rgb(255,255,255));
		} else if (effKind == ITM_THUND2) {
			//黄色
			setStrongItemBack(Color.rgb(255,255,60));
		} else if (effKind == ITM_POISON2) {
			//紫
			setStrongItemBack(Color.rgb(220,30,220));
		} else if (effKind == ITM_DARK2) {
			//黒
			setStrongItemBack(Color.rgb(0,0,0));
		} else if (effKind == ITM_RAT2
				|| effKind == ITM_CHANGE) {
			//赤
			setStrongItemBack(Color.rgb(255,0,0));
		}
		
	}

	/**
	 * setAlpha must follow setColor, because setColor replaces the alpha with the colour's own 255
	 * and the flash would cover the screen opaquely.
	 */
	private void setStrongItemBack (int color) {
		mItemBackCount = 6;
		mFlashPaint.setColor(color);
		mFlashPaint.setAlpha(60);
	}
	
	/**
	 * Unit kind 9 explodes and 10 to 13 start a panel that later fires lasers; any other kind does
	 * nothing. The explosion sound is played here because setEffect plays none for BIG_EXPRO.
	 */
	public void setPannelEffect(DataUnit target) {
		int kind = target.kind;
		if (kind == 9) {
			mView.activity.playBigSE(3);
			setEffect(BIG_EXPRO,target);			
		} else if (kind == 10) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_VERTICAL,target);	
		} else if (kind == 11) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_HORIZONTAL,target);	
		} else if (kind == 12) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_JUJI,target);	
		} else if (kind == 13) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_CROSS,target);
		}
	}

	/**
	 * kind is both the template index and the effect kind. Panels and lasers hold one image each,
	 * so showCount alone sets their life: 6 draws for a panel, 17 for a laser.
	 */
	private void createLaser(int kind,DataUnit target) {
		int imgKind = kind;

		EffectImgData temp = mEffectImgDataList.get(imgKind);
		TempData t = new TempData();
		t.effectKind = kind;
		t.target = target;
		t.imgList = new ArrayList<>(temp.imgList);

		t.width = temp.width;
		t.height = temp.height;		
		t.src = temp.src;
		if (kind >= LASER_LEFT) t.showCount = LASER_SHOW;
		else t.showCount = PANEL_SHOW;

		mTempDataList.add(t);		
	}
	
	/**
	 * All counters and laser movement advance per call, not per unit of time. Subtracting scrollX
	 * and scrollY turns each target's world position into screen coordinates.
	 */
	public void draw(float scrollX,float scrollY,Canvas canvas) {
		//レーザーの移動スピード
		float laserMoveP = 30f;
		// 斜めのレーザーの移動スピード
		float laserRightMoveP = 25f;
		// mItemBackCount falls from 6 to 0 over six calls; decrementing first makes count run 0 to
		// 5, so the first call draws image 0 and the sixth image 5.
		if (mItemBackCount > 0) {
			mItemBackCount--;
			canvas.drawRect(SCREEN, mFlashPaint);
			int count = 5-mItemBackCount;
			canvas.drawBitmap(mEffItemBackImg[count],ITEM_BACK_SRC,SCREEN, mFlashPaint);
		}
		
		//全テンポラリーデータを表示
		int removeCount = 0;
		// size() is reread each pass because createLaser appends during the loop, so lasers
		// spawned now are drawn in this same frame; an iterator would throw on those additions.
		for (int i = 0;i<mTempDataList.size();i++) {
			TempData t = mTempDataList.get(i);
			if (t.imgList.size()>0) {
				//画像サイズの半分＝レーザーの中心にする
				//角度による移動方向を変える
				int kind = t.effectKind;
				float ax = t.target.pos.x-scrollX;
				float ay = t.target.pos.y-scrollY;
				// Each branch shifts the draw rectangle's top-left from the target point by a
				// fixed amount per kind; the item effects other than ITM_STHEAL fall to the last
				// branch.
				if (kind == HIT
						|| kind == EXPRO
						|| kind == HIT_LASER) {
					ax = ax -60f;
					ay = ay -60f;					
				} else if (kind == BIG_EXPRO) {
					ax = ax -210f;
					ay = ay -210f;
				} else if (kind == PANEL_VERTICAL
						|| kind == PANEL_HORIZONTAL
						|| kind == PANEL_CROSS
						|| kind == PANEL_JUJI
						) {
					ax = ax -110f;
					ay = ay -110f;
				} else if (kind == LASER_LEFT) {
					ax = ax -420f;
					ay = ay -12f;
					t.moveX -= laserMoveP;
				} else if (kind == LASER_RIGHT) {
					ay = ay -12f;
					t.moveX += laserMoveP;
				} else if (kind == LASER_UP) {
					ax = ax -12f;
					ay = ay -420f;
					t.moveY -= laserMoveP;
				} else if (kind == LASER_DOWN) {
					ax = ax -12f;
					t.moveY += laserMoveP;
				} else if (kind == LASER_45) {
					t.moveX += laserRightMoveP;
					t.moveY += laserRightMoveP;
				} else if (kind == LASER_135) {
					ax = ax -320f;
					t.moveX -= laserRightMoveP;
					t.moveY += laserRightMoveP;
				} else if (kind == LASER_225) {
					ax = ax -320f;
					ay = ay -320f;
					t.moveX -= laserRightMoveP;
					t.moveY -= laserRightMoveP;
				} else if (kind == LASER_315) {
					ay = ay -320f;
					t.moveX += laserRightMoveP;
					t.moveY -= laserRightMoveP;
				} else if (kind == ITM_STHEAL) {
					ax = ax -200f;
					ay = ay -300f;
				} else {
					ax = ax -210f;
					ay = ay -210f;
				}
				ax += t.moveX;
				ay += t.moveY;
				t.dst.left = ax;
				t.dst.top = ay;
				// The whole src bitmap is scaled into width × height, so the template size, not
				// the bitmap size, sets the on-screen size.
				t.dst.right = t.width+ax;
				t.dst.bottom = t.height+ay;
				
				canvas.drawBitmap(t.imgList.get(0), t.src,t.dst,mPaintAlpha180);
				// When showCount reaches zero the current image is dropped and the count reset; a
				// panel, holding one image, reaches this exactly once and spawns its lasers then.
				t.showCount--;
				if (t.showCount <= 0) {
					t.showCount = SHOW_COUNT;
					t.imgList.remove(0);
					
					// Every spawned laser shares the panel's target, so all start from the panel
					// position: two for vertical or horizontal, four straight for JUJI, four
					// diagonal for CROSS.
					if (kind == PANEL_VERTICAL) {
						createLaser(LASER_UP,t.target);	
						createLaser(LASER_DOWN,t.target);	
					} else if (kind == PANEL_HORIZONTAL) {
						createLaser(LASER_LEFT,t.target);	
						createLaser(LASER_RIGHT,t.target);
					} else if (kind == PANEL_JUJI) {
						createLaser(LASER_UP,t.target);	
						createLaser(LASER_DOWN,t.target);
						createLaser(LASER_LEFT,t.target);
						createLaser(LASER_RIGHT,t.target);	
					} else if (kind == PANEL_CROSS) {
						createLaser(LASER_45,t.target);	
						createLaser(LASER_135,t.target);
						createLaser(LASER_225,t.target);	
						createLaser(LASER_315,t.target);	
					}
				}
			} else {
				//テンポラリーデータの削除
				mTempDataList.remove(i);
				removeCount++;
				//for文の増減に合わせないと、テンポラリーデータが残ってしまうことがある
				//とりあえず2度削除したらループ終わる
				if (removeCount > 2) break;
			}
		}
	}
	/**
	 * The call order sets the kind numbers: hit 0, explosion 1, big explosion 2, panels 3 to 6,
	 * lasers 7 to 14, laser hit 15, items 16 to 33. Adding or moving a call shifts every later
	 * kind.
	 */
	private void loadImg() {

		Matrix horizontalRotate = new Matrix();
		horizontalRotate.preScale(-1f, 1f);

		loadArrImgResId("hit_eff", 200, 200, 7);
		loadArrImgResId("eff_explosion", 200, 200, 7);
		// BIG_EXPRO shares the explosion's frame list object and draws it at 500×500 instead of
		// 200×200.
		EffectImgData hitTemp = mEffectImgDataList.get(EXPRO);
		EffectImgData t = new EffectImgData();
		t.src = hitTemp.src;
		t.width = 500;
		t.height = 500;
		t.imgList = hitTemp.imgList;
		mEffectImgDataList.add(t);
		
		//仮パネルレーザー 
		Matrix reverseM = new Matrix();
		reverseM.preScale(1f, -1f);
		Matrix hrM = new Matrix();
		hrM.preScale(-1f, 1f);
		Matrix _45M = new Matrix();
		_45M.setRotate(45);
		Matrix _90M = new Matrix();
		_90M.setRotate(90);
		Matrix _270M = new Matrix();
		_270M.setRotate(270);
		Matrix _135M = new Matrix();
		_135M.setRotate(135);
		Matrix _225M = new Matrix();
		_225M.setRotate(225);
		Matrix _315M = new Matrix();
		_315M.setRotate(315);
		
		loadImgResId("beam1", 300, 300, _90M);		
		loadImgResId("beam1", 300, 300, null);
		
		loadImgResId("beam2", 300, 300, null);
		loadImgResId("beam2", 300, 300, _45M);
		// One bullet image is mirrored or turned to face left, up, right and down, matching kinds
		// 7 to 10; width and height swap for the vertical ones.
		loadImgResId("crb_bullet", 500, 104, hrM);
		loadImgResId("crb_bullet", 104, 500, _270M);
		
		loadImgResId("crb_bullet", 500, 104, null);
		loadImgResId("crb_bullet", 104, 500, _90M);		
		
		loadImgResId("crb_bullet", 400, 400, _45M);
		loadImgResId("crb_bullet", 400, 400, _135M);
		loadImgResId("crb_bullet", 400, 400, _225M);
		loadImgResId("crb_bullet", 400, 400, _315M);
		loadArrImgResId("beamhit", 200, 200, 9);
		
		loadArrImgResId("item_eff1_", 500, 500, 8);
		loadArrImgResId("item_eff2_", 500, 500, 8);
		loadArrImgResId("item_eff3_", 500, 500, 8);
		loadArrImgResId("item_eff4_", 500, 500, 8);
		loadArrImgResId("item_eff5_", 500, 500, 8);
		loadArrImgResId("item_eff6_", 500, 500, 8);
		loadArrImgResId("item_eff7_", 500, 500, 8);
		loadArrImgResId("item_eff8_", 500, 500, 8);
		loadArrImgResId("item_eff9_", 500, 500, 8);
		loadArrImgResId("item_eff10_", 500, 500, 8);
		loadArrImgResId("item_eff11_", 500, 500, 8);
		loadArrImgResId("item_eff12_", 500, 500, 8);
		loadArrImgResId("item_eff13_", 500, 500, 8);
		loadArrImgResId("item_eff14_", 500, 500, 8);
		loadArrImgResId("item_eff15_", 500, 500, 8);
		loadArrImgResId("item_eff16_", 500, 500, 8);
		
		loadArrImgResId("item_eff18_", 500, 500, 8);
		loadArrImgResId("item_eff17_", 500, 500, 8);
	}

	/**
	 * src covers the whole transformed bitmap, so a 45-degree turn yields a larger bounding image
	 * that is then scaled into width × height.
	 */
	private void loadImgResId(String name,int width,int height,Matrix m) {
		
		int id = mResources.getIdentifier(name, "drawable", mView.activity.getPackageName());
		Bitmap img = BitmapFactory.decodeResource(mResources, id);
		if (m != null) img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true);
		EffectImgData c = new EffectImgData();
		c.src = new Rect(0,0,img.getWidth(),img.getHeight());
		c.width = width;
		c.height = height;
		c.imgList.add(img);
		//エフェクトのkindは読み込み順と対応する
		mEffectImgDataList.add(c);
	}

	/**
	 * Frames name0 to name(count-1) go into one template in order; src is taken from the last
	 * frame, so frames are taken to share its size, and count must be at least 1 or bmp stays
	 * null.
	 */
	private void loadArrImgResId(String name,int width,int height,int count) {
		
		int id;
		EffectImgData c = new EffectImgData();//毎回作りなおす
		Bitmap bmp = null;
		for (int i=0;i<count;i++) {
			id = mResources.getIdentifier(name+i, "drawable", mView.activity.getPackageName());
			bmp = BitmapFactory.decodeResource(mResources, id);
			c.imgList.add(bmp);
		}
		c.width = width;
		c.height = height;
		c.src = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
		mEffectImgDataList.add(c);
	}
	/**
	 * The null checks make a repeated call do nothing; after this, draw and setEffect would meet a
	 * null list.
	 */
	public void release() {
		if (mEffectImgDataList != null) {
			for (EffectImgData e:mEffectImgDataList) {
				for (Bitmap b:e.imgList) b.recycle();
			}
			mEffectImgDataList = null;			
		}
		if (mTempDataList != null) {
			for (TempData t:mTempDataList) {
				for (Bitmap b:t.imgList) b.recycle();
			}
			mTempDataList = null;			
		}
	}
	/**
	 * Template for one kind: width and height are the on-screen size, src the part of each bitmap
	 * to draw.
	 */
	class EffectImgData {
		List<Bitmap> imgList = new ArrayList<>();
		int width;
		int height;
		Rect src;
	}
	/**
	 * One running effect; imgList is its own list so frames can be removed one by one, dst is
	 * reused each draw, and moveX and moveY hold how far a laser has travelled.
	 */
	class TempData {
		List<Bitmap> imgList;
		DataUnit target;
		int effectKind;
		int showCount;//次へ切り替わるまでの時間
		int width;
		int height;
		Rect src;
		RectF dst = new RectF();
		float moveX;
		float moveY;
	}

}
