/*
 * Loads battle effect frame sequences once and plays them back frame by frame on a canvas. loadImg
 * fills mEffectImgDataList so that each list index equals one kind constant, from ATK (0) to WATER
 * (31). Each setEffect overload copies one kind's frames into a TempData queued in mTempDataList,
 * adding a target, a move path or per-cell drawing depending on the overload. draw is called once
 * per frame: it places each queued effect, draws its first remaining frame, counts down showCount,
 * drops that frame when the count runs out and removes entries with no frames left. release
 * recycles the bitmaps and nulls both lists, so setEffect and draw cannot follow it.
 */
package jp.peldavio.realtimeboss;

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

import jp.peldavio.dorakenbrowser2.R;

// エフェクト表示処理
public class GameEffect {
	private BattleActivity mActivity;
	private BattleView mView;
	private Resources mResources;
	/**
	 * Looked up by kind with get(p_kind), so the order of additions in loadImg must match the kind
	 * constants.
	 */
	private List<EffectImgData> mEffectImgDataList = new ArrayList<EffectImgData>();
	/**
	 * Effects in play; each holds its own copy of the frame list, so consuming frames never
	 * empties the loaded templates.
	 */
	private List<TempData> mTempDataList = new ArrayList<TempData>();

	/**
	 * Cell targeting flags shared by every queued effect; the cell overload of setEffect replaces
	 * the array, so a later cell effect also moves where earlier ones are drawn.
	 */
	private boolean[] mCellAtkFlag = new boolean[4];

	static final int NOT = -1;
	static final int ATK = 0;
	static final int SKILL = 1;
	static final int DEF = 2;
	static final int HEAL = 3;
	static final int CHRG = 4;
	static final int LINE_ATK = 5;   // 全体攻撃
	static final int MAGIC_ATK = 6;   // マジック攻撃
	static final int USUALLY_ATK = 7;   // 通常攻撃
	static final int COOP_SKILL = 8;   // 共同奥義攻撃
	static final int COOP_ATK = 9;   // 共同攻撃

	static final int ITM_HEAL = 10;   // 回復アイテム
	static final int ITM_HEAL2 = 11;   // 回復アイテム
	
	static final int ITM_ACT = 12;   // 消耗アクティブアイテム（素早さとか攻撃とか）
	static final int ITM_ACT2 = 13;   // 消耗アクティブアイテム（素早さとか攻撃とか）
	
	static final int ITM_SKILL = 14;   // 奥義アイテム
	static final int ITM_SKILL2 = 15;   // 奥義アイテム
	
	static final int ITM_THUND = 16;   // 雷ダメージ
	static final int ITM_THUND2 = 17;   // 雷ダメージ
	
	static final int ITM_REVIVE = 18;   // 復活
	static final int ITM_REVIVE2 = 19;   // 復活
	
	static final int ITM_DARK = 20;   // 闇
	static final int ITM_DARK2 = 21;   // 闇
	
	static final int ITM_POISON = 22;   // 毒
	static final int ITM_POISON2 = 23;   // 毒
	
	static final int ITM_CHANGE = 24;   // 大進化
	
	static final int ITM_STHEAL = 25;   // ステータス回復
	
	static final int ITM_RAT = 26;   // 混乱
	static final int ITM_RAT2 = 27;   // 混乱
	static final int ITM_RAT_RED = 28;   // 混乱
	static final int STOP = 29;   // 停止
	
	static final int DEF_DOWN = 30;   // 防御ダウン

	static final int WATER = 31;   // 水ダメージ
	
	/**
	 * Like the other show counts, this only sets the first frame's length: draw resets the counter
	 * to SHOW_COUNT after each frame is dropped.
	 */
	private static final int COOP_SKILL_SHOW_COUNT = 10;   // 共同奥義エフェクトの長さ

	private static final int SHOW_COUNT = 2;   // 通常エフェクトの長さ
	private static final int SKILL_SHOW_COUNT = 6;   // 必殺エフェクトの長さ

	/**
	 * Background frames item_back0 to item_back5, picked in draw by how many effect frames remain.
	 */
	private Bitmap[] mEffItemBackImg = new Bitmap[6];

	private Paint mItemBackAlphaPaint;

	private Rect backDst;

	private Rect mItemBackImgSrc;

	private Paint flashPaint = new Paint();


	public GameEffect(BattleView p_view) {
		mActivity = p_view.activity;
		mView = p_view;

		mItemBackAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mResources = p_view.resources;

		loadImg(p_view);

        // 回転行列を生成
        Matrix matrix = new Matrix();
        // A 320x240 region rotated by 90 degrees becomes 240x320, which is why mItemBackImgSrc is
        // 240 wide and 320 high.
        matrix.postRotate(90);
		
		for(int i = 0; i < 6; i++){
	        int resId = mResources.getIdentifier("item_back" + i, "drawable", mActivity.getPackageName());

			mEffItemBackImg[i] = BitmapFactory.decodeResource(mResources, resId);
	        
	        mEffItemBackImg[i] = Bitmap.createBitmap(mEffItemBackImg[i], 0, 0, 320, 240, matrix, true); 
	        
		}
		
		mItemBackImgSrc = new Rect(0, 0, 240, 320);

		mItemBackAlphaPaint.setAlpha(220);
		
		int w = 840;
		int h = 1050;
		
		// Area covered by the item background bitmap and its tinted rectangle.
		backDst = new Rect(0, 0, w, h) ;
	}

	/**
	 * Queues an effect drawn at the target unit's position; ATK's first frame lasts 4 draws
	 * instead of SHOW_COUNT.
	 */
	public void setEffect(int p_kind, int p_targetIdx) {
		EffectImgData temp = mEffectImgDataList.get(p_kind);

		TempData saveTemp = new TempData();
		saveTemp.effectKind = p_kind;
		saveTemp.targetIdx = p_targetIdx;
		// A copy, because draw removes frames from the front as they expire.
		saveTemp.imgList = new ArrayList<Bitmap>(temp.imgList);
		saveTemp.showCount = SHOW_COUNT;
		
		// 通常攻撃の場合、長さを伸ばす
		if (p_kind == ATK) {
			saveTemp.showCount = 4;
		}
		
		saveTemp.width = temp.width;
		saveTemp.height = temp.height;
		saveTemp.src = temp.src;
		mTempDataList.add(saveTemp);
	}

	/**
	 * Queues a projectile that starts 30 px left of and 40 px below the user's position and moves
	 * toward the centre of the target's box in six equal steps.
	 */
	public void setEffect(int p_kind, int p_userIdx, int p_targetIdx) {
		EffectImgData temp = mEffectImgDataList.get(p_kind);

		TempData saveTemp = new TempData();
		saveTemp.effectKind = p_kind;
		saveTemp.userIdx = p_userIdx;
		saveTemp.targetIdx = p_targetIdx;
		saveTemp.imgList = new ArrayList<Bitmap>(mEffectImgDataList.get(p_kind).imgList);

		// 必殺エフェクトの場合
		saveTemp.showCount = SKILL_SHOW_COUNT;

		// エフェクト移動
		float startX = mView.unit.unitData[saveTemp.userIdx].pos.x - 30f;
		float startY = mView.unit.unitData[saveTemp.userIdx].pos.y + 40f;

		saveTemp.pos = new PointF();
		saveTemp.pos.set(startX, startY);

		float endX = mView.unit.unitData[saveTemp.targetIdx].pos.x;
		float endY = mView.unit.unitData[saveTemp.targetIdx].pos.y;
		
		int w = mEffectImgDataList.get(saveTemp.effectKind).width;
		int h = mEffectImgDataList.get(saveTemp.effectKind).height;

		// Index 4 has a 340-pixel box, other indexes a 120-pixel one. Example with user at
		// (100,500), boss at (400,100) and a 300x200 effect: start (70,540), end (420,170), step
		// about (58.3,-61.7). The halving is integer division.
		if (saveTemp.targetIdx == 4) {
			// ボスの場合は中央に移動
			endX += (340 - w) / 2;
			endY += (340 - h) / 2;
		} else {
			// 各プレイヤーの表示座標の中心へ移動
			endX += (120 - w) / 2;
			endY += (120 - h) / 2;
		}
		
		float xDistance = (endX - startX) / 6f;
		float yDistance = (endY - startY) / 6f;

		saveTemp.moveDistance = new PointF();
		saveTemp.moveDistance.set(xDistance, yDistance);

		saveTemp.width = temp.width;
		saveTemp.height = temp.height;
		saveTemp.src = temp.src;
		mTempDataList.add(saveTemp);

	}

	/**
	 * Queues an effect with no target. Kinds not listed here keep showCount 0, so draw drops their
	 * first frame after one draw.
	 */
	public void setEffect(int p_kind) {
		EffectImgData temp = mEffectImgDataList.get(p_kind);

		TempData saveTemp = new TempData();
		saveTemp.effectKind = p_kind;
		saveTemp.imgList = new ArrayList<Bitmap>(mEffectImgDataList.get(p_kind).imgList);

		if (p_kind == COOP_ATK || p_kind == ITM_THUND2 || p_kind == ITM_THUND2 || p_kind == ITM_DARK2) {
			saveTemp.showCount = SHOW_COUNT;
		} else if (p_kind == COOP_SKILL) {
			saveTemp.showCount = COOP_SKILL_SHOW_COUNT;

			// エフェクト移動
			float startX = 450f;
			float startY = 135f;

			saveTemp.pos = new PointF();
			saveTemp.pos.set(startX, startY);

			float endX = -1120f;
			float endY = startY;
			
			// (-1120 - 450) / 10 = -157, so the sweep moves 157 px left per draw on a fixed y of
			// 135.
			float xDistance = (endX - startX) / 10f;
			float yDistance = (endY - startY) / 10f;

			saveTemp.moveDistance = new PointF();
			saveTemp.moveDistance.set(xDistance, yDistance);
		}
		
		saveTemp.width = temp.width;
		saveTemp.height = temp.height;
		saveTemp.src = temp.src;
		mTempDataList.add(saveTemp);

	}

	/**
	 * Queues an effect repeated on each flagged cell; kinds other than LINE_ATK and USUALLY_ATK
	 * are forced to 240x240.
	 */
	public void setEffect(int p_kind, boolean[] p_cellAtkFlag) {
		EffectImgData temp = mEffectImgDataList.get(p_kind);
		// The caller's array is kept, not copied.
		mCellAtkFlag = p_cellAtkFlag;

		TempData saveTemp = new TempData();
		saveTemp.effectKind = p_kind;
		saveTemp.imgList = new ArrayList<Bitmap>(mEffectImgDataList.get(p_kind).imgList);
		saveTemp.showCount = SHOW_COUNT;

		// 「全体攻撃」又は「通常攻撃」の場合
		if (p_kind == LINE_ATK || p_kind == USUALLY_ATK) {
			saveTemp.width = temp.width;
			saveTemp.height = temp.height;
		} else {
			saveTemp.width = 240;
			saveTemp.height = 240;
		}
		saveTemp.src = temp.src;
		saveTemp.cellFlag = true; // 各セルに対しエフェクトを描画するか
		mTempDataList.add(saveTemp);
	}

	public void draw(Canvas p_canvas) {

		for (int i = 0; i < mTempDataList.size(); i++) {
			TempData temp = mTempDataList.get(i);

			// Entries with no frames left are removed on the pass after their last frame expires.
			if (temp.imgList.size() > 0) {
				try {
					if (temp.effectKind == LINE_ATK) {
						float left = 405f;
						float top;

						// One beam per row at x=405, with rows 230 px apart from top 95; for
						// example row 2 gives top 555.
						for (int j = 0; j < 4; j++) {
							if (mCellAtkFlag[j]) {
								// 攻撃する
								top = j * 230 + 95;

								temp.dst.left = left;
								temp.dst.top = top;
								temp.dst.right = left + temp.width;
								temp.dst.bottom = top + temp.height;

								p_canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, null);
							}
						}
					} else if (temp.effectKind == USUALLY_ATK) {
						
						// The offset shrinks as frames are used up: with 8 frames it is -104 and
						// with 1 frame -13, so the fireball drifts 13 px down and right per frame.
						float add = -(temp.imgList.size() * 13);
						// Cells lie on two columns 210 px apart (j % 2) and rows 230 px apart (j /
						// 2). For example j=3 gives left 565+add and top 275+add.
						for (int j = 0; j < 8; j++) {
							if (mCellAtkFlag[j]) {
								// 攻撃する
								float left = ((j % 2) * 210) + 355 + add;
								float top = (int)(j / 2) * 230 + 45 + add;

								temp.dst.left = left;
								temp.dst.top = top;
								temp.dst.right = left + temp.width;
								temp.dst.bottom = top + temp.height;

								p_canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, null);
							}
						}
					} else {
						// Other cell effects use the same grid from 405/90, with no drift.
						if (temp.cellFlag) {
							for (int j = 0; j < 8; j++) {
								if (mCellAtkFlag[j]) {
									// 攻撃する
									float left = ((j % 2) * 210) + 405;
									float top = (int)(j / 2) * 230 + 90;

									temp.dst.left = left;
									temp.dst.top = top;
									temp.dst.right = left + temp.width;
									temp.dst.bottom = top + temp.height;

									p_canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, null);
								}
							}
						} else if (temp.effectKind == COOP_ATK) {
							float left = -50f;
							float top = 155f;

							temp.dst.left = left;
							temp.dst.top = top;
							temp.dst.right = left + temp.width;
							temp.dst.bottom = top + temp.height;

								p_canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, null);
						} else if 
						// アイテム使用の場合(背景あり)
						(temp.effectKind == ITM_HEAL2 || 
							temp.effectKind == ITM_ACT2 || 
							temp.effectKind == ITM_SKILL2 || 
							temp.effectKind == ITM_THUND2 || 
							temp.effectKind == ITM_POISON2 || 
							temp.effectKind == ITM_DARK2 	) {
							
							// Item effects with a background: a fading background frame, then a
							// tinted rectangle, then the effect frame. Heal, action and skill
							// items sit at x=320 and the rest at x=-100.
							float left = -100f;

							float top = 155f;
							
							if(temp.effectKind == ITM_HEAL2 || temp.effectKind == ITM_ACT2 || temp.effectKind == ITM_SKILL2){
								flashPaint.setColor(Color.rgb(255, 255, 255));
								left = 320f;
							}
							else if(temp.effectKind == ITM_THUND2){
								flashPaint.setColor(Color.rgb(255, 255, 60));
							}
							else if(temp.effectKind == ITM_POISON2){
								flashPaint.setColor(Color.rgb(220, 30, 220));
							}
							else if(temp.effectKind == ITM_DARK2){
								flashPaint.setColor(Color.rgb(0, 0, 0));
							}
							
							// Alpha and background index follow the remaining frames. With 8
							// frames, alpha is 112 and index 6-8=-2 is clamped to 0. With 1 frame,
							// alpha is 154 and index is 5.
							int alpha = 160 - (temp.imgList.size() * 6);
							flashPaint.setAlpha(alpha);
							
							int index = ( 6 - temp.imgList.size());
							
							if( index < 0 ){
								index = 0;
							}
							else if(index > 5){
								index = 5;
 							}
							
							// Only flashPaint's alpha affects the bitmap; its color is used by the
							// rectangle below.
							p_canvas.drawBitmap(mEffItemBackImg[index], mItemBackImgSrc, 	backDst, flashPaint); 
		
							// 四角で埋める
							alpha = 80 - (temp.imgList.size() * 6);
							flashPaint.setAlpha(alpha);
							
							p_canvas.drawRect(backDst, flashPaint);
	
							// エフェクトを絵を出す
							temp.dst.left = left;
							temp.dst.top = top;
							temp.dst.right = left + temp.width;
							temp.dst.bottom = top + temp.height;

							p_canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, null);
							
						}
						else {
						// エフェクト移動
						if (temp.effectKind == SKILL || temp.effectKind == COOP_SKILL) {
	
							float left = temp.pos.x;
							float top = temp.pos.y;
	
							temp.dst.left = left;
							temp.dst.top = top;
							temp.dst.right = left + temp.width;
							temp.dst.bottom = top + temp.height;
	
							p_canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, null);
							
							// エフェクト移動
							temp.pos.x = temp.pos.x + temp.moveDistance.x;
							temp.pos.y = temp.pos.y + temp.moveDistance.y;
							
						} else {
	
							// Anchored at the target unit's position; players (indexes below 4)
							// get offsets by kind, and higher indexes are centred in their box.
							float left = mView.unit.unitData[temp.targetIdx].pos.x;
							float top = mView.unit.unitData[temp.targetIdx].pos.y;
	
							// プレイヤー毎にエフェクトの描画座標をズラす
							if (temp.targetIdx < 4) {
								if (temp.effectKind == ATK) {
									left += 30f;
									top += 30f;
								} else if (temp.effectKind == DEF || temp.effectKind == HEAL || temp.effectKind == CHRG) {
									left += 15f;
									top += 15f;
								} else if (temp.effectKind == MAGIC_ATK) {
									left += 30f;
									top -= 10f;
								}
							} else if(temp.targetIdx >= 4){
								if (temp.targetIdx == 4) {
									left += (340 - temp.width) / 2;
									top += (340 - temp.height) / 2;
								} else {
									left += (120 - temp.width) / 2;
									top += (120 - temp.height) / 2;
								}
							}
	
							// Every item kind (ITM_HEAL and above) is shifted 20 px up and left.
							if( temp.effectKind >= ITM_HEAL ){
								left -= 20;
								top -= 20;
							}
							
							if( temp.effectKind == ITM_RAT_RED || temp.effectKind == ITM_CHANGE ){
								
								if( temp.effectKind == ITM_RAT_RED ){
									flashPaint.setColor(Color.rgb(255, 0, 0));
								}
								else if( temp.effectKind == ITM_CHANGE ){
									flashPaint.setColor(Color.rgb(200, 0, 0));
								}

								int alpha = 160 - (temp.imgList.size() * 6);
								flashPaint.setAlpha(alpha);
								
								// imgList holds at least one frame here, so index stays at 5 or
								// below; only the lower bound needs clamping.
								int index = ( 6 - temp.imgList.size());
								
								if( index < 0 ){
									index = 0;
								}
								
								p_canvas.drawBitmap(mEffItemBackImg[index], mItemBackImgSrc, 	backDst, flashPaint); 
			
								// 四角で埋める
								alpha = 80 - (temp.imgList.size() * 6);
								flashPaint.setAlpha(alpha);
								
								p_canvas.drawRect(backDst, flashPaint);
								
							}
							
							temp.dst.left = left;
							temp.dst.top = top;
							temp.dst.right = left + temp.width;
							temp.dst.bottom = top + temp.height;
	
							p_canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, null);
						}
						}
					}
					
					// After the first frame expires, each later frame lasts SHOW_COUNT draws. For
					// example an 8-frame kind from setEffect(kind, target) shows for 16 draws and
					// is removed on the 17th pass.
					temp.showCount--;
					if (temp.showCount <= 0) {
						// タイマーセットしなおし
						temp.showCount = SHOW_COUNT;
						temp.imgList.remove(0);
					}
				} catch (Exception ex) {
					Log.d("テスト", "eff" + ex);
					Log.d("テスト", "eff EX" + temp.effectKind);
				}
			} else {
				// 画像のない要素は削除
				mTempDataList.remove(i);
			}
		}
	}

	/**
	 * Order of additions defines each kind's index; the comments give the index each entry must
	 * land on.
	 */
	private void loadImg(BattleView p_view) {
		EffectImgData temp;
		Bitmap img;
		int width;
		int height;

		// 基本攻撃エフェクト0
		temp = new EffectImgData();
		img = BitmapFactory.decodeResource(mResources, R.drawable.atk_effect);
		temp.src = new Rect(0, 0, img.getWidth(), img.getHeight());
		
		// The attack effect is drawn 100 px larger than its bitmap in each direction.
		width = img.getWidth() + 100;
		height = img.getHeight() + 100;

		temp.width = width;
		temp.height = height;
		temp.imgList.add(img);
		mEffectImgDataList.add(temp);

		// 必殺技エフェクト1
		temp = new EffectImgData();
		int resourceId = R.drawable.eff_group1;
		img = BitmapFactory.decodeResource(mResources, resourceId);
		temp.src = new Rect(0, 0, img.getWidth(), img.getHeight());
		
		width = img.getWidth() + 140;
		height = img.getHeight() + 70;
		
		temp.width = width;
		temp.height = height;
		temp.imgList.add(img);
		mEffectImgDataList.add(temp);

		// 防御エフェクト2	
		loadImgResId("defense_coop_eff", 8);

		// 回復エフェクト3	
		loadImgResId("heal_coop_eff", 8);

		// 溜エフェクト4		
		loadImgResId("charge_coop_eff", 8);
		
		// 線攻撃エフェクト5	
		loadImgResId("laser_eff", 8);

		// 魔法攻撃エフェクト6	
		loadImgResId("magic_fire_eff", 8);

		// 普通攻撃エフェクト7	
		loadImgResId("fireball_eff", 8);

        // 共同奥義エフェクト8		
		temp = new EffectImgData();
		img = BitmapFactory.decodeResource(mResources, R.drawable.big_skill_eff1);
		temp.src = new Rect(0, 0, img.getWidth(), img.getHeight());
		
		// Fixed 1120x840 size; the COOP_SKILL sweep in setEffect starts from x=450 and runs toward
		// -1120, this width.
		width = 1120;
		height = 840;
		
		temp.width = width;
		temp.height = height;
		temp.imgList.add(img);
		mEffectImgDataList.add(temp);

		// 共同攻撃エフェクト9		
		loadImgResId("attack_eff", 12);

		// 全回復エフェクト10	
		loadImgResId("item_eff1_", 8);

		// ヒールマークエフェクト11	
		loadImgResId("item_eff2_", 8);

		// ＳＰ回復エフェクト12	
		loadImgResId("item_eff3_", 8);

		// SPマークエフェクト13	
		loadImgResId("item_eff4_", 8);

		// 奥義マーク上昇エフェクト14	
		loadImgResId("item_eff5_", 8);

		// 奥義上昇エフェクト15	
		loadImgResId("item_eff6_", 8);

		// 雷降エフェクト16	
		loadImgResId("item_eff7_", 8);

		// 雷エフェクト17	
		loadImgResId("item_eff8_", 8);

		// 復活エフェクト18	
		loadImgResId("item_eff9_", 8);

		// 復活エフェクト19	
		loadImgResId("item_eff10_", 8);

		// 闇降エフェクト20	
		loadImgResId("item_eff11_", 8);

		// 闇エフェクト21	
		loadImgResId("item_eff12_", 8);

		// 毒降エフェクト22	
		loadImgResId("item_eff13_", 8);

		// 毒エフェクト23	
		loadImgResId("item_eff14_", 8);

		// 大進化エフェクト24	
		loadImgResId("item_eff15_", 8);

		// ひかるエフェクト25	
		loadImgResId("item_eff16_", 8);

		// 混乱上昇エフェクト26	
		loadImgResId("item_eff17_", 8);

		// 混乱エフェクト27	
		loadImgResId("item_eff18_", 8);

		// 混乱エフェクト28	
		temp = mEffectImgDataList.get(26);
		mEffectImgDataList.add(temp);

		// 停止エフェクト29	
		loadImgResId("eff_stop", 8);

		// 防御ダウンエフェクト30	
		loadImgResId("eff_def_down", 10);

		// 水ダメージエフェクト31	
		loadImgResId("eff_water", 8);

	}

	/**
	 * Loads frames p_name+"0" to p_max-1 by resource name, in order. The draw size is chosen by
	 * name: 240x240 by default, 600x800 for attack_eff, 300x300 for item_eff names, 700x800 for
	 * the six background item effects and 480x240 for laser_eff.
	 */
	private void loadImgResId(String p_name, int p_max) {
		EffectImgData temp = new EffectImgData();
		Bitmap img = null;
		int width = 0;
		int height = 0;
		
		for (int j = 0; j < p_max; j++) {
			int resourceId = mResources.getIdentifier(p_name + j, "drawable", mActivity.getPackageName());
			img = BitmapFactory.decodeResource(mResources, resourceId);
			
			width = 240;
			height = 240;
							
			// 共同攻撃の場合
			if( p_name.equals("attack_eff") ){
				width = 600;
				height = 800;
			}
			
			if( p_name.indexOf("item_eff") != -1 ){
				width = 300;
				height = 300;
				
				if(p_name.equals("item_eff2_") || p_name.equals("item_eff4_") || 
					p_name.equals("item_eff6_") || p_name.equals("item_eff8_") ||
					p_name.equals("item_eff12_") || p_name.equals("item_eff14_") ){
					
					// 背景ありのアイテム演出
					width = 700;
					height = 800;
				}
			}
			
			// レーザー攻撃
			if( p_name.indexOf("laser_eff") != -1 ){
				width = 480;
				height = 240;
			}
			
			// 火の玉は45度回転させる
			if(p_name.equals("fireball_eff") ){
				
				Matrix matrix = new Matrix();
				float degrees = 45;
				matrix.postRotate(degrees);
				
				// The fireball frame is a 240x240 region of the decoded bitmap, rotated 45
				// degrees.
				temp.imgList.add(Bitmap.createBitmap(img, 0, 0, width, height, matrix, true)); 
			}
			else{
				temp.imgList.add(img);
			}
		}
		
		temp.width = width;
		temp.height = height;
		
		// src comes from the last decoded frame, so every frame of this name is drawn with that
		// frame's bounds.
		temp.src = new Rect(0, 0, img.getWidth(), img.getHeight());
		mEffectImgDataList.add(temp);
	}

	/**
	 * Recycles template and queued bitmaps and the backgrounds, then nulls both lists.
	 */
	public void release() {
		if (mEffectImgDataList != null) {
			for (EffectImgData temp : mEffectImgDataList) {
				for (Bitmap img : temp.imgList) {
					img.recycle();
				}
			}
			mEffectImgDataList = null;
		}
		if (mTempDataList != null) {
			for (TempData temp : mTempDataList) {
				for (Bitmap img : temp.imgList) {
					img.recycle();
				}
			}
			mTempDataList = null;
		}

		for(int i = 0; i < 6; i++){
			if (mEffItemBackImg[i] != null){
				mEffItemBackImg[i].recycle();
				mEffItemBackImg[i] = null;
			}
		}
	}

	// エフェクト画像用データ
	class EffectImgData {
		/**
		 * Frames in play order; draw only shows index 0 and removes it when its count ends.
		 */
		List<Bitmap> imgList;
		Rect src;
		int width;
		int height;
		EffectImgData() {
			imgList = new ArrayList<Bitmap>();
		}
	}

	// エフェクト描画用データ
	class TempData {
		List<Bitmap> imgList;
		Rect src;
		PointF pos;
		PointF moveDistance;
		/**
		 * Reused and overwritten on each draw.
		 */
		RectF dst;
		/**
		 * Draws left for the current first frame.
		 */
		int showCount;
		int effectKind;
		int width;
		int height;
		int userIdx;
		int targetIdx;
		/**
		 * True only for effects queued by the cell overload; it sends them to the per-cell grid in
		 * draw.
		 */
		boolean cellFlag;
		TempData() {
			dst = new RectF();
		}
	}
}
