/*
 * Loads effect frames into a template list whose positions match the effect-kind constants, and
 * plays them as timed overlays on a BattleView. setEffect, setPannelEffect and createLaser copy a
 * template into a TempData entry on mTempDataList, picking a sound and sometimes a full-screen
 * colour flash. draw is called once per frame: it places each entry by its target unit and the
 * scroll offset, advances frames every SHOW_COUNT calls and drops entries whose frames are used
 * up. Panel entries spawn moving laser entries when their single image expires. release recycles
 * the bitmaps and must be the last call.
 */
package jp.peldavio.actionboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameEffect {

	/**
	 * Effect kinds are also indexes into mEffectImgDataList, so each value must equal the position
	 * at which loadImg adds its frames; e.g. HIT_LASER=15 is the beamhit set added right after the
	 * fourteen panel and laser images.
	 */
	static final int NOT = -1;
	static final int HIT = 0;
	static final int EXPRO = 1;
	static final int BIG_EXPRO = 2;
	static final int HIT_LASER = 15;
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
	static final int ITM_CHANGE = 30;
	static final int ITM_STHEAL = 31;
	static final int ITM_RAT = 32;
	static final int ITM_RAT2 = 33;
	static final int STOP = 34;
	static final int DEF_DOWN = 35;
	static final int WATER = 36;
	/** レーザー発射 */
	private final static int LASER_SHOW = 17;
	/**
	 * These are template indexes too; createLaser treats any kind from LASER_LEFT up as a
	 * travelling laser that keeps its image for LASER_SHOW draw calls.
	 */
	private final static int LASER_LEFT = 7;
	private final static int LASER_RIGHT = 9;
	private final static int LASER_UP = 8;
	private final static int LASER_DOWN = 10;
	private final static int LASER_45 = 11;
	private final static int LASER_135 = 12;
	private final static int LASER_225 = 13;
	private final static int LASER_315 = 14;
	private final static int PANEL_HORIZONTAL = 4;
	private final static int PANEL_VERTICAL = 3;
	private final static int PANEL_JUJI = 5;
	private final static int PANEL_CROSS = 6;
	/**
	 * Draw calls per animation frame, so a 7-frame hit lasts 14 calls; PANEL_SHOW replaces it only
	 * for a panel's single image.
	 */
	private final static int SHOW_COUNT = 2;
	private final static int PANEL_SHOW = 6;
	/** 画面表示範囲 */
	private final static Rect SCREEN = new Rect(0, 0, 800, 940);
	/** アイテムイメージ枠 */
	private final static Rect ITEM_BACK_SRC = new Rect(0, 0, 240, 320);
	/** workメンバ */
	private int mItemBackCount;
	/** エフェクトイメージ情報 */
	private List<EffectImgData> mEffectImgDataList = new ArrayList<EffectImgData>();
	/** 表示中のエフェクト情報 */
	private List<TempData> mTempDataList = new ArrayList<TempData>();
	/** エフェクトイメージ枠 */
	private Bitmap[] mEffItemBackImg = new Bitmap[6];
	/**
	 * Colour is set by setStrongItemBack; draw paints the whole screen with it while
	 * mItemBackCount is above zero.
	 */
	private Paint mFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 描画先のView */
	private BattleView mView;
	private Resources mResources;
	private Paint mPaintAlpha180;
	/**
	 * The filter keeps red and blue and scales green by 0x44/255, so a white pixel becomes
	 * (255,68,255), drawn at alpha 120.
	 */
	private Paint mPaintBossLaser;

	public GameEffect(BattleView view) {
		mView = view;
		mResources = view.resources;
		mPaintAlpha180 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintAlpha180.setAlpha(180);
		// colorFilerを作成
		final LightingColorFilter bossAtkFilter = new LightingColorFilter(0xFF44FF, 0x000000);
		mPaintBossLaser = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBossLaser.setColorFilter(bossAtkFilter);
		mPaintBossLaser.setAlpha(120);
		// Must follow the mView and mResources assignments, because loadImg reads both.
		loadImg();

		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// アイテムイメージ枠読み込み
		for (int n = 0; n < 6; n++) {
			int resId = mResources.getIdentifier("item_back" + n, "drawable",
					mView.activity.getPackageName());
			mEffItemBackImg[n] = BitmapFactory.decodeResource(mResources, resId);
			// Rotating a 320x240 region by 90 degrees gives a 240x320 bitmap, which matches
			// ITEM_BACK_SRC; each item_back drawable must decode to at least 320x240.
			mEffItemBackImg[n] = Bitmap.createBitmap(mEffItemBackImg[n], 0, 0, 320, 240, matrix,
					true);
		}
	}

	/**
	 * キャラ関係のエフェクトを登録（画面揺れなし）
	 */
	public void setEffect(int effectKind, DataUnit unit) {
		// deathMotionCount > 0 still lets an effect land on a dying unit while its death animation
		// plays.
		if (effectKind == ITM_REVIVE || effectKind == ITM_REVIVE2 || unit.deathFlag == false
				|| unit.deathMotionCount > 0) {
			// 蘇生以外は死亡後のユニットにエフェクトは出ない
			EffectImgData temp = mEffectImgDataList.get(effectKind);
			TempData data = new TempData();
			data.effectKind = effectKind;
			data.target = unit;
			// The frame list is copied because draw removes frames from it; sharing the template
			// list would empty it for later effects.
			data.imgList = new ArrayList<Bitmap>(temp.imgList);
			data.showCount = SHOW_COUNT;
			data.width = temp.width;
			data.height = temp.height;
			data.src = temp.src;
			// Kinds with no branch here, such as BIG_EXPRO, HIT_LASER and WATER, play no sound
			// from this method.
			if (effectKind == HIT) {
				mView.activity.playSE(2);
			} else if (effectKind == EXPRO) {
				mView.activity.playBigSE(3);
			} else if (effectKind == ITM_HEAL || effectKind == ITM_HEAL2 || effectKind == ITM_REVIVE
					|| effectKind == ITM_REVIVE2) {
				mView.activity.playBigSE(6);
			} else if (effectKind == ITM_ACT || effectKind == ITM_ACT2 || effectKind == ITM_SKILL
					|| effectKind == ITM_SKILL2) {
				mView.activity.playBigSE(18);
			} else if (effectKind == ITM_THUND || effectKind == ITM_THUND2) {
				mView.activity.playBigSE(19);
			} else if (effectKind == ITM_DARK || effectKind == ITM_DARK2
					|| effectKind == ITM_POISON || effectKind == ITM_POISON2
					|| effectKind == STOP || effectKind == DEF_DOWN) {
				mView.activity.playBigSE(5);
			} else if (effectKind == ITM_CHANGE) {
				mView.activity.playBigSE(20);
			} else if (effectKind == ITM_STHEAL) {
				mView.activity.playBigSE(6);
				mView.activity.playBigSE(18);
			} else if (effectKind == ITM_RAT || effectKind == ITM_RAT2) {
				mView.activity.playBigSE(21);
			}
			mTempDataList.add(data);
			// Units of kind 20 never flash; self-only kinds also need the target index to equal
			// mView.myIdx, while thunder, poison, dark, rat and change flash whoever is hit.
			if (unit.kind != 20) {
				if (effectKind == ITM_HEAL2 || effectKind == ITM_ACT2 || effectKind == ITM_SKILL2
						|| effectKind == ITM_STHEAL || effectKind == ITM_REVIVE2) {
					if (unit.idx == mView.myIdx) {
						// 回復／蘇生／リフレッシュなら自分にだけ
						setStrongItemBack(Color.rgb(255, 255, 255));
					}
				} else if (effectKind == ITM_THUND2) {
					setStrongItemBack(Color.rgb(255, 255, 60));
				} else if (effectKind == ITM_POISON2) {
					setStrongItemBack(Color.rgb(220, 30, 220));
				} else if (effectKind == ITM_DARK2) {
					setStrongItemBack(Color.rgb(0, 0, 0));
				} else if (effectKind == ITM_RAT2 || effectKind == ITM_CHANGE) {
					setStrongItemBack(Color.rgb(255, 0, 0));
				}
			}
		}
	}

	/**
	 * アイテム背景色の変更
	 * 
	 * @param color
	 *            色
	 */
	private void setStrongItemBack(int color) {
		// The flash lasts 15 draw calls.
		mItemBackCount = 15;
		mFlashPaint.setColor(color);
		// setColor replaces the alpha with the colour's own 255, so the alpha must be set
		// afterwards.
		mFlashPaint.setAlpha(60);
	}

	/**
	 * パネルのエフェクトを登録（画面揺れなし）
	 */
	public void setPannelEffect(DataUnit unit) {
		// Kinds 9 to 13 map to the big explosion and the four panel beams; kind 0 with index 4
		// starts both cross panels without a sound, ending in eight lasers.
		if (unit.kind == 9) {
			mView.activity.playBigSE(3);
			// The sound is played here because setEffect has no sound branch for BIG_EXPRO.
			setEffect(BIG_EXPRO, unit);
		} else if (unit.kind == 10) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_VERTICAL, unit);
		} else if (unit.kind == 11) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_HORIZONTAL, unit);
		} else if (unit.kind == 12) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_JUJI, unit);
		} else if (unit.kind == 13) {
			mView.activity.playBigSE(12);
			createLaser(PANEL_CROSS, unit);
		} else if (unit.kind == 0 && (unit.idx == 4)) {
			createLaser(PANEL_JUJI, unit);
			createLaser(PANEL_CROSS, unit);
		}
	}

	/**
	 * Builds a TempData from a panel or laser template; panels and lasers have one image each, so
	 * showCount alone decides how long they stay.
	 */
	private void createLaser(int effectKind, DataUnit target) {
		EffectImgData temp = mEffectImgDataList.get(effectKind);
		TempData data = new TempData();
		data.effectKind = effectKind;
		data.target = target;
		data.imgList = new ArrayList<Bitmap>(temp.imgList);
		data.width = temp.width;
		data.height = temp.height;
		data.src = temp.src;
		int showCount = PANEL_SHOW;

		// 発射されたレーザーは発射位置を保持
		if (effectKind >= LASER_LEFT) {
			showCount = LASER_SHOW;
			// Only draw's boss branch reads these, so lasers from other units keep following the
			// target's current position.
			data.startX = target.pos.x;
			data.startY = target.pos.y;
		}

		data.showCount = showCount;
		mTempDataList.add(data);
	}

	/**
	 * エフェクト表示
	 * 
	 * @param distX
	 *            横スクロール量
	 * @param distY
	 *            縦スクロール量
	 */
	public void draw(float distX, float distY, Canvas canvas) {
		Paint paint = mPaintAlpha180;
		// The countdown runs once per draw call, so the flash shows for the next 15 calls.
		if (mItemBackCount > 0) {
			mItemBackCount--;
			// 背景色の変更
			canvas.drawRect(SCREEN, mFlashPaint);
			// 背景イメージの表示
			canvas.drawBitmap(mEffItemBackImg[mView.animeNum6], ITEM_BACK_SRC, SCREEN, mFlashPaint);
		}
		// size() is read on every pass, so lasers appended by a panel during this loop are moved
		// and drawn in the same call.
		for (int n = 0; n < mTempDataList.size(); n++) {
			TempData data = mTempDataList.get(n);
			paint = mPaintAlpha180;
			if (data.imgList.size() > 0) {
				int effectKind = data.effectKind;
				DataUnit unit = data.target;
				int unitIdx = unit.idx;
				int unitKind = unit.kind;
				float x;
				float y;
				// Kinds 3 to 14 cover the panels and the lasers; for the boss they are placed 50
				// pixels above the stored start point and tinted.
				if (unitKind == 0 && unitIdx == 4 && effectKind >= 3
						&& effectKind <= LASER_315) {
					// ボスのレーザー発射時は開始位置基準
					x = data.startX - distX;
					y = data.startY - 50 - distY;
					paint = mPaintBossLaser;
				} else {
					x = data.target.pos.x - distX;
					y = data.target.pos.y - distY;
					if (effectKind == HIT_LASER && unitKind == 0 && unitIdx < 4) {
						// ボス攻撃はエフェクトの色を変える
						paint = mPaintBossLaser;
					}
				}
				/** 発射速度 */
				final float LASER_MOVE_POWER = 30f;
				final float LASER_ANGLE_MOVE_POWER = 25f;

				// Offsets shift the image's top-left from the unit position; a boss hit is raised
				// 110 pixels rather than 60.
				if (effectKind == HIT || effectKind == EXPRO || effectKind == HIT_LASER) {
					if (unitKind == 0 && unitIdx == 4) {
						x -= 60;
						y -= 110;
					} else {
						x -= 60;
						y -= 60;
					}
				} else if (effectKind == BIG_EXPRO) {
					// 大爆発
					x -= 210;
					y -= 210;
				} else if (effectKind == PANEL_VERTICAL || effectKind == PANEL_HORIZONTAL
						|| effectKind == PANEL_JUJI || effectKind == PANEL_CROSS) {
					x -= 110;
					y -= 110;
				} else if (effectKind == LASER_UP) {
					// The 104x500 upward beam starts 420 above the target, so it extends upward
					// from it.
					x -= 12;
					y -= 420;
					// draw changes the entry each call, so calling draw twice per frame would
					// double a laser's speed; after 17 calls moveY reaches -510.
					data.moveY -= LASER_MOVE_POWER;
				} else if (effectKind == LASER_DOWN) {
					x -= 12;
					data.moveY += LASER_MOVE_POWER;
				} else if (effectKind == LASER_LEFT) {
					x -= 420;
					y -= 12;
					data.moveX -= LASER_MOVE_POWER;
				} else if (effectKind == LASER_RIGHT) {
					y -= 12;
					data.moveX += LASER_MOVE_POWER;
				} else if (effectKind == LASER_45) {
					// No base offset: the diagonal image starts at the target and travels 25
					// pixels per call on each axis.
					data.moveX += LASER_ANGLE_MOVE_POWER;
					data.moveY += LASER_ANGLE_MOVE_POWER;
				} else if (effectKind == LASER_135) {
					x -= 320;
					data.moveX -= LASER_ANGLE_MOVE_POWER;
					data.moveY += LASER_ANGLE_MOVE_POWER;
				} else if (effectKind == LASER_225) {
					x -= 320;
					y -= 320;
					data.moveX -= LASER_ANGLE_MOVE_POWER;
					data.moveY -= LASER_ANGLE_MOVE_POWER;
				} else if (effectKind == LASER_315) {
					y -= 320;
					data.moveX += LASER_ANGLE_MOVE_POWER;
					data.moveY -= LASER_ANGLE_MOVE_POWER;
				} else if (effectKind == ITM_STHEAL) {
					x -= 200;
					y -= 300;
				} else {
					// Item and status effects use 500x500 frames placed 210 up and left; DEF_DOWN
					// and kind 20 units with spKind 4 or 14 are raised further.
					x -= 210;
					y -= 210;
					if (effectKind == DEF_DOWN) {
						y -= 50;
					} else if (unitKind == 20) {
						int spKind = unit.spKind;
						if (spKind == 4) {
							y -= 150;
						} else if (spKind == 14) {

							y -= 50;
						}
					}

				}
				// The movement is added after this call's step, so a laser's first visible frame
				// is already 30 pixels along.
				x += data.moveX;
				y += data.moveY;
				// Off-screen entries are not drawn but still count down below, so they still
				// expire.
				if (x > -300 && x < 800 && y > -300 && y < 1350) {
					// 画面内なら取得
					data.dst.left = x;
					data.dst.top = y;
					data.dst.right = x + data.width;
					data.dst.bottom = y + data.height;
					// 画像読み込み
					canvas.drawBitmap(data.imgList.get(0), data.src, data.dst, paint);
				}
				data.showCount--;
				if (data.showCount <= 0) {
					data.showCount = SHOW_COUNT;
					// Panels and lasers hold one image, so this empties them and the else branch
					// removes them on the next call.
					data.imgList.remove(0);
					// PANEL_JUJI fires four straight lasers and PANEL_CROSS four diagonal ones,
					// all starting from the unit's current position.
					if (effectKind == PANEL_VERTICAL) {
						createLaser(LASER_UP, unit);
						createLaser(LASER_DOWN, unit);
					} else if (effectKind == PANEL_HORIZONTAL) {
						createLaser(LASER_LEFT, unit);
						createLaser(LASER_RIGHT, unit);
					} else if (effectKind == PANEL_JUJI) {
						createLaser(LASER_UP, unit);
						createLaser(LASER_DOWN, unit);
						createLaser(LASER_LEFT, unit);
						createLaser(LASER_RIGHT, unit);
					} else if (effectKind == PANEL_CROSS) {
						createLaser(LASER_45, unit);
						createLaser(LASER_135, unit);
						createLaser(LASER_225, unit);
						createLaser(LASER_315, unit);
					}
				}
			} else {
				mTempDataList.remove(n);
				// Stepping back keeps the entry that shifted into slot n from being skipped.
				n--;
			}
		}
	}

	/**
	 * エフェクトイメージ読み込み
	 */
	private void loadImg() {
		// エフェクト画像読み込み
		Matrix reverse = new Matrix();
		reverse.preScale(-1, 1);
		loadArrImgResId("hit_eff", 200, 200, 7);
		loadArrImgResId("eff_explosion", 200, 200, 7);
		// Index 2 (BIG_EXPRO) shares the explosion's frame list and source rectangle but is drawn
		// at 500x500 instead of 200x200.
		EffectImgData expro = mEffectImgDataList.get(1);
		EffectImgData data = new EffectImgData();
		data.src = expro.src;
		data.width = 500;
		data.height = 500;
		data.imgList = expro.imgList;
		mEffectImgDataList.add(data);
		Matrix straight = new Matrix();
		straight.preScale(1, -1);
		Matrix horizontal = new Matrix();
		horizontal.preScale(-1, 1);

		Matrix m45 = new Matrix();
		m45.setRotate(45);
		Matrix m90 = new Matrix();
		m90.setRotate(90);
		Matrix m270 = new Matrix();
		m270.setRotate(270);
		Matrix m135 = new Matrix();
		m135.setRotate(135);
		Matrix m225 = new Matrix();
		m225.setRotate(225);
		Matrix m315 = new Matrix();
		m315.setRotate(315);

		// panel laser
		// 縦・横
		loadImgResId("beam1", 300, 300, m90);
		loadImgResId("beam1", 300, 300, null);
		// 十字・クロス
		loadImgResId("beam2", 300, 300, null);
		loadImgResId("beam2", 300, 300, m45);

		// 左・上
		loadImgResId("crb_bullet", 500, 104, horizontal);
		loadImgResId("crb_bullet", 104, 500, m270);
		// 右・下
		loadImgResId("crb_bullet", 500, 104, null);
		loadImgResId("crb_bullet", 104, 500, m90);

		// 斜め
		loadImgResId("crb_bullet", 400, 400, m45);
		loadImgResId("crb_bullet", 400, 400, m135);
		loadImgResId("crb_bullet", 400, 400, m225);
		loadImgResId("crb_bullet", 400, 400, m315);

		loadArrImgResId("beamhit", 200, 200, 9);

		//キャラ、アイテム系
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
		// item_eff18_ lands at 32 (ITM_RAT) and item_eff17_ at 33 (ITM_RAT2), because the list
		// position, not the file number, sets the index.
		loadArrImgResId("item_eff18_", 500, 500, 8);
		loadArrImgResId("item_eff17_", 500, 500, 8);
		// Indexes 34 to 36 are STOP, DEF_DOWN and WATER; DEF_DOWN has ten frames.
		loadArrImgResId("eff_stop", 500, 500, 8);
		loadArrImgResId("eff_def_down", 500, 500, 10);
		loadArrImgResId("eff_water", 500, 500, 8);
	}

	/**
	 * 追加画像読み込み（通常時準拠）
	 * 
	 * @param imgName
	 *            画像リソース名
	 * @param width
	 *            表示横幅
	 * @param height
	 *            表示高さ
	 * @param move
	 *            変形マトリクス（null なら変形なし）
	 */
	private void loadImgResId(String imgName, int width, int height, Matrix move) {
		int resId = mResources.getIdentifier(imgName, "drawable", mView.activity
				.getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(mResources, resId);
		if (move != null) {
			// A 45-degree rotation enlarges the bitmap's bounding box; src covers the whole
			// result, which draw scales to width and height.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), move, true);
		}
		EffectImgData data = new EffectImgData();
		data.src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		data.width = width;
		data.height = height;
		data.imgList.add(bmp);
		mEffectImgDataList.add(data);
	}

	/**
	 * 追加画像読み込み配列
	 * 
	 * @param fileName
	 *            画像リソース名（連番の前まで）
	 * @param width
	 *            表示横幅
	 * @param height
	 *            表示高さ
	 * @param imgNum
	 *            読み込み枚数
	 */
	private void loadArrImgResId(String fileName, int width, int height, int imgNum) {
		EffectImgData data = new EffectImgData();
		Bitmap bmp = null;
		for (int n = 0; n < imgNum; n++) {
			int resId = mResources.getIdentifier(fileName + n, "drawable", mView.activity
					.getPackageName());
			bmp = BitmapFactory.decodeResource(mResources, resId);
			data.imgList.add(bmp);
		}

		// 横幅の表示サイズ
		data.width = width;
		data.height = height;
		// The source rectangle comes from the last frame, so every frame must share its size and
		// imgNum must be at least 1, or bmp stays null.
		data.src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		mEffectImgDataList.add(data);
	}

	/**
	 * Entries on mTempDataList hold the same bitmap objects as the templates they were copied
	 * from.
	 */
	public void release() {
		// 画像ファイル
		if (mEffectImgDataList != null) {
			for (EffectImgData eData : mEffectImgDataList) {
				for (Bitmap img : eData.imgList) {
					img.recycle();
				}
			}
			// Both lists are nulled, so setEffect and draw cannot be called after release.
			mEffectImgDataList = null;
		}
		if (mTempDataList != null) {
			for (TempData tData : mTempDataList) {
				for (Bitmap img : tData.imgList) {
					img.recycle();
				}
			}
			mTempDataList = null;
		}

	}

	/**
	 * 実際に登録される付随エフェクトのデータ
	 */
	class TempData {
		/** エフェクト種類 */
		int effectKind;
		/** エフェクトの対象となるユニットデータ */
		DataUnit target;
		/** 画像の大きさ */
		Rect src;
		/** 描画位置 */
		RectF dst = new RectF();
		/** 残りの表示画像リスト */
		List<Bitmap> imgList;
		/** 画像の横幅 */
		int width;
		/** 画像の高さ */
		int height;
		/** 1枚あたりの残り表示カウント */
		int showCount;
		/** レーザー系用変数 */
		float startX;
		float startY;
		/**
		 * Pixel distance built up by draw, added to the base position on every call.
		 */
		float moveX;
		float moveY;
	}

	/**
	 * エフェクト画像保存用データクラス・パネル・キャラ毎にデータ作成
	 */
	class EffectImgData {
		/** ゲーム進行中に表示させるエフェクト画像リスト */
		List<Bitmap> imgList = new ArrayList<Bitmap>();
		/** 画像の横幅 */
		int width;
		/** 画像の高さ */
		int height;
		/** 画像サイズ */
		Rect src;
	}
}
