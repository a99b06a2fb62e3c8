/*
 * Lets the player pick a target among seven units by tapping. It draws a selection panel: a
 * translucent marker over the chosen unit, portraits of the target and of the player's own unit,
 * and bar pairs comparing attack, defence and dexterity. init must run after the unit data exists
 * and before draw, because it builds the 120-pixel portraits that draw uses. touchUp changes
 * myTargetIdx, which draw reads each frame. Indices 0–3, 4, and 5–6 are laid out and hit-tested
 * differently.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.reflect.Array;

import jp.peldavio.dorakenbrowser2.R;

public class GameTarget {

	private static final int CHR_HEIGHT		= 120;
	private static final int CHR_WIDTH		= 120;

	private static final int TARGET_WIDTH	= 120;
	private static final int TARGET_HEIGHT	= 120;
	
	/**
	 * Selected unit index, 0–6; starts at 4, the unit with the large 340-pixel hit box.
	 */
	int myTargetIdx;
	
	private Bitmap mTargetImg;
	private Bitmap mMyImg;
	private Bitmap[] mUnitImg;
	
	private BattleView mView;
	
	private Rect mBarSrcRect;
	private RectF mBarDstRect;
	private Bitmap[] mBarImg;
	private Paint mPaintImgAlpha;
	private LibFrameText mFrameText;
	private String[] mStatusNameText;

	public GameTarget(BattleView battleView) {
		myTargetIdx	= 4;
		mUnitImg	= new Bitmap[7];
		mBarDstRect	= new RectF();
		mPaintImgAlpha = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStatusNameText = new String[3];
			
		mView		= battleView;
		Resources r	= battleView.resources;
		
		mTargetImg = BitmapFactory.decodeResource(r, R.drawable.target);
		// Scaled to 120x120 once here so draw can blit it without scaling.
		mTargetImg = Bitmap.createScaledBitmap(mTargetImg, TARGET_WIDTH, TARGET_HEIGHT, true);
		// Alpha 190 of 255 lets the unit show through the marker.
		mPaintImgAlpha.setAlpha(190);
		
		mBarImg = new Bitmap[4];
		mBarImg[0]	= BitmapFactory.decodeResource(r, R.drawable.enemy_status_bar);
		mBarImg[1]	= BitmapFactory.decodeResource(r, R.drawable.my_status_bar);
		mBarImg[2]	= BitmapFactory.decodeResource(r, R.drawable.ouen_status_bar);
		mBarImg[3]	= BitmapFactory.decodeResource(r, R.drawable.item_status_bar);
		// All four bar images share the first image's source rectangle.
		int width	= mBarImg[0].getWidth();
		int height	= mBarImg[0].getHeight();
		mBarSrcRect	= new Rect(0,0,width,height);

		mFrameText	= new LibFrameText(20);
	
		if ("ja".equals(mView.activity.lang)) {
			mStatusNameText[0]	= "攻撃力 ";
			mStatusNameText[1]	= "防御力 ";
			mStatusNameText[2]	= "素早さ ";
		} else {
			mStatusNameText[0]	= "Strength ";
			mStatusNameText[1]	= "Defense ";
			mStatusNameText[2]	= "Dexterity ";
		}
	}
	
	public void init () {
		
		Matrix matrix = new Matrix();
		// A negative x scale mirrors images horizontally.
		matrix.preScale(-1, 1);
		int width	= CHR_WIDTH;
		int height	= CHR_HEIGHT;
		
		for (int i=0; i<7; i++) {
			DataUnit cData	= mView.unit.unitData[i];

			if (i < 4) {
				mUnitImg[i] = Bitmap.createScaledBitmap(cData.chrImg[0], width, height, true);
				
				if (i == (mView.unit.myIdx)) {
					// The own unit's portrait is copied before mirroring, so it keeps the original
					// facing while units 0–3 in mUnitImg face the other way.
					mMyImg = Bitmap.createBitmap(mUnitImg[i]);
				}
				mUnitImg[i] = Bitmap.createBitmap(mUnitImg[i],0, 0, width, height, matrix, true);
			} else {
				// Units 4–6 use image 5 of their character images, unmirrored.
				mUnitImg[i] = Bitmap.createScaledBitmap(cData.chrImg[5], width, height, true);
			}
													 
		}
	}
	
	public void draw(Canvas canvas) {

		float left	= 0;
		float top	= 0;
		float chrLeft = 0;
		// Both portraits and all status bars hang from this y value; bar rows start here at
		// 45-pixel steps.
		float chrTop = 1250;

		Bitmap bitImg = null;
		DataUnit[] uData = mView.unit.unitData;

		if (myTargetIdx<4) {
			left	= uData[myTargetIdx].pos.x + 72;
			top		= uData[myTargetIdx].pos.y + 72;
			
			chrLeft	= 15;
			bitImg	= mUnitImg[myTargetIdx];
		} else if (myTargetIdx>=4) {
			if (myTargetIdx == 4) {
				// Marker offsets differ by group: +72 for units 0–3, +110 for unit 4, and none for
				// 5 and 6.
				left	= uData[myTargetIdx].pos.x + 110;
				top		= uData[myTargetIdx].pos.y + 110;
			} else if ((myTargetIdx == 5)||(myTargetIdx == 6)){
				left	= uData[myTargetIdx].pos.x + 0;
				top		= uData[myTargetIdx].pos.y + 0;
			}
			
			bitImg	= mUnitImg[myTargetIdx];
			chrLeft	= 5;
		}
		
		canvas.drawBitmap(bitImg	, chrLeft	, chrTop		, null);
		canvas.drawBitmap(mMyImg	, 705		, chrTop		, null);
		canvas.drawBitmap(mTargetImg	, left		, top		, mPaintImgAlpha);
		
		// row 0: target status, row 1: own status
		int[] arraySize = {2,3};
		// Same as new int[2][3].
		int[][] status = (int[][])Array.newInstance(int.class, arraySize);
		
		status[0][0] = uData[myTargetIdx].atk;
		status[0][1] = uData[myTargetIdx].def;
		status[0][2] = uData[myTargetIdx].dex;

		status[1][0] = uData[mView.unit.myIdx].atk;
		status[1][1] = uData[mView.unit.myIdx].def;
		status[1][2] = uData[mView.unit.myIdx].dex;
		
		for (int i=0; i<2; i++) {
			
			int unitIdx = mView.unit.myIdx;
			if (i==0) {
				unitIdx = myTargetIdx;
			}
			
			for (int j=0; j<3; j++) {
				
				// Each target/own bar pair splits 160 pixels in proportion to the two values; e.g.
				// target attack 300 and own 100 give 75% and 25%, so 120 and 40 pixels.
				float totalStatus	= status[1][j] + status[0][j];
				float totalParcent	= status[i][j]*100L/totalStatus;
				float barWidth		= 160 * (totalParcent/100);
				
				float noneBarWidth	= barWidth;
				float ouenBarWidth	= 0;
				float itemBarWidth	= 0;
				
				// When boosts apply, that unit's bar is split into base, ouen and item parts in
				// proportion to its own value; e.g. value 100 with boosts 20 and 10 on a 40-pixel
				// bar gives 28, 8 and 4 pixels.
				if ((uData[unitIdx].ouenKouka[j]>0)||(uData[unitIdx].itemKouka[j]>0)) {
					
					totalStatus 		= status[i][j];
					int noneBarStatus	= (status[i][j] - (uData[unitIdx].ouenKouka[j]+uData[unitIdx].itemKouka[j]));
					float noneBarParcent	= noneBarStatus*100L/totalStatus;
					
					float ouenBarParcent	= uData[unitIdx].ouenKouka[j]*100L/totalStatus;
					
					float itemBarParcent	= uData[unitIdx].itemKouka[j]*100L/totalStatus;

					noneBarWidth		= barWidth * (noneBarParcent/100F);
					ouenBarWidth		= barWidth * (ouenBarParcent/100F);
					itemBarWidth		= barWidth * (itemBarParcent/100F);
				}
				
				// Segments are at least 3 pixels wide so a tiny share stays visible; a widened
				// base part pushes the later parts right, making the whole bar longer than
				// barWidth.
				if (noneBarWidth<3) {
					noneBarWidth = 3;
				}
				
				// Target bars start at x 130 and own bars at 555, each row 30 pixels tall.
				left	= 130 + i*425;
				top		= chrTop + j*45;

				float width	= noneBarWidth;
				float right		= left + width;
				float bottom	= top + 30;
				
				mBarDstRect.left = left;
				mBarDstRect.top = top;
				mBarDstRect.right = right;
				mBarDstRect.bottom = bottom;

				canvas.drawBitmap(mBarImg[i], mBarSrcRect, mBarDstRect, null);
				
				if (uData[unitIdx].ouenKouka[j]>0) {
					if (ouenBarWidth<3) {
						ouenBarWidth = 3;
					}
					// Only left and right change; top and bottom are still those of the base
					// segment, so the boost parts share its row.
					mBarDstRect.left = left + noneBarWidth;
					mBarDstRect.right = left + noneBarWidth + ouenBarWidth;

					canvas.drawBitmap(mBarImg[2], mBarSrcRect, mBarDstRect, null);
				}
				
				if (uData[unitIdx].itemKouka[j]>0) {
					if (itemBarWidth<3) {
						itemBarWidth = 3;
					}
	
					mBarDstRect.left = left + noneBarWidth + ouenBarWidth;
					mBarDstRect.right = left + noneBarWidth + ouenBarWidth + itemBarWidth;
					canvas.drawBitmap(mBarImg[3], mBarSrcRect, mBarDstRect, null);
				}
				
				left	= left + 15;
				top		= top + (bottom-top)/2;
				
				// The label starts 15 pixels into the bar, vertically centred on the row, as the
				// stat name followed by its value.
				mFrameText.drawVerticalCenter(mStatusNameText[j] + status[i][j], left, top, canvas);
			}
		}
	}
	
	public void touchUp(Point touchFirstPoint, Point touchPoint) {
		
		float left	= 0;
		float top	= 0;
		float right	= 0;
		float bottom= 0;

		DataUnit[] uData = mView.unit.unitData;
		
		for (int i=0; i<7; i++) {
			
			// Units with idx 4 or above become unselectable once deathFlag is set; units below 4
			// stay selectable.
			if ((uData[i].idx >= 4) && (uData[i].deathFlag)) {
				continue;
			}
			
			// Hit boxes are 135x130 offset 67 from the position for units 0–3 and 340x340 for unit
			// 4. For units 5 and 6, the 120-pixel character box is widened by 15 on each side to
			// 150x150.
			if (i < 4) {
				left	= uData[i].pos.x + 67;
				top		= uData[i].pos.y + 67;
				right	= left + 135;
				bottom	= top + 130;
			} else if (i == 4) {
				left	= uData[i].pos.x;
				top		= uData[i].pos.y;
				right	= left + 340;
				bottom	= top + 340;
			} else if ((i == 5)||(i == 6)){
				int hanteiMargin	= 15;
				left	= uData[i].pos.x - hanteiMargin;
				right	= left + CHR_WIDTH + hanteiMargin*2;
				top		= uData[i].pos.y - hanteiMargin;
				bottom	= top + CHR_HEIGHT + hanteiMargin*2;
			}
			
			RectF frame = new RectF(left, top, right, bottom);
			// Both the press and release points must lie in the same box, so dragging into or out
			// of a unit does not select it; the first matching unit in index order wins.
			if ((frame.contains(touchFirstPoint.x, touchFirstPoint.y))&&
			    (frame.contains(touchPoint.x, touchPoint.y))) {
				if (myTargetIdx != i) {
					// The sound plays only when the target actually changes.
					mView.activity.playSE(1);
				}

				myTargetIdx = i;
				return;
			}
		}
	}

	/**
	 * Recycles the bitmaps built here and drops the references.
	 */
	public void release(){
		
		if (mTargetImg != null) {
			mTargetImg.recycle();
			mTargetImg = null;
		}

		if (mMyImg != null) {
			mMyImg.recycle();
			mMyImg = null;
		}

		if (mUnitImg != null) {
			for (Bitmap bmp:mUnitImg) {
				if (bmp!= null){
					bmp.recycle();
				}
			}
			mUnitImg = null;
		}

		
		if (mBarImg != null) {
			for (Bitmap bmp:mBarImg) {
				bmp.recycle();
			}
			mBarImg = null;
		}
	}
	
}
