/*
 * Turns multi-touch input into movement, jump and attack commands for the player's unit, draws the
 * on-screen controls, and spawns attack objects. The touch callbacks record up to four finger
 * positions in mTouchPoint. Each frame, upDate reads those positions and writes movePower,
 * direction, jump and attack fields onto the player's DataUnit, and draw renders the buttons from
 * the state upDate left behind. setAtk builds a DataAtk from a unit's position and direction,
 * using bitmaps that initData pre-rotates, and appends it to the battle's attack list. The
 * constructor runs initData first; after release the image fields are null, so draw and setAtk
 * must not be called.
 */
package jp.peldavio.actionboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.Arrays;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

public class GameController {
	private BattleView mView;
	private BattleActivity mActivity;
	
	/**
	 * Hit polygons in screen pixels with y pointing down; pointJudge needs each one convex and
	 * listed clockwise on screen, as here, or every interior point tests as outside.
	 */
	private static final List<PointF> MOVE_BTN = Arrays.asList(new PointF(12, 950),
															new PointF(370, 950),
															new PointF(370, 1228),
															new PointF(12, 1228));
	private static final List<PointF> JUMP_BTN = Arrays.asList(new PointF(460, 950),
															new PointF(560, 950),
															new PointF(700, 1228),
															new PointF(460, 1228));
	private static final List<PointF> ATK_BTN = Arrays.asList(new PointF(575, 950),
															new PointF(798, 950),
															new PointF(798, 1228),
															new PointF(715, 1228));
	
	/**
	 * Scratch references to the current edge's endpoints inside pointJudge; being static, they are
	 * shared by every instance.
	 */
	private static PointF path1 = new PointF();
	private static PointF path2 = new PointF();
	
	/**
	 * Knob offset drawn by draw, clamped by upDate to the 55px vector in the drag direction.
	 */
	private float mSlideX, mSlideY;
	
	private Paint mBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBtnPushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBtnPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap[][] mAtkImg;
	private Matrix mBtnMatrix = new Matrix();
	private Path mMoveBtnPath = new Path();
	/**
	 * mMoveBtnFlag marks that a finger owns the move pad; the jump and attack flags keep last
	 * frame's pressed state, used for press-edge detection and for darkening the buttons.
	 */
	private boolean mMoveBtnFlag, mJumpBtnFlag, mAtkBtnFlag;
	private int mMoveBtnIdx;
	private PointF mMoveTouchFirst = new PointF();
	private float mBtnAngle;
	/**
	 * One slot per finger index 0..3; (0,0) marks a free slot and lies outside every button
	 * polygon.
	 */
	private PointF[] mTouchPoint = new PointF[4];
	/**
	 * True while a horizontal slide is moving the unit; toggled with hysteresis in upDate.
	 */
	private boolean mMoveStart;
	
	private Paint mBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mRedFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBossAtkFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBossAtk2FilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Bitmap mMoveBtnImg, mMoveBtnImg2, mJumpBtnImg, mAtkBtnImg;
	
// 初期化データ, アップデート	
	public GameController(BattleView view) {
		mView = view;
		mActivity = view.activity;
		initData();
	}
	
	//--------------------------------------------------------------------------//
	//
	// 毎フレーム処理
	//
	//--------------------------------------------------------------------------//
	public void upDate(){
		//=== 操作ユーザーのデータ
		DataUnit my = mView.unitData[mView.myIdx];
		
		//=== 　ユーザー操作
		float moveX, moveY;
		moveX = moveY = 0;
		// A dead or stopped unit gets zero movement and returns before the pressed flags update,
		// so they keep their last values.
		if(my.deathFlag || my.stopFlag) {
			my.movePower.x = moveX;
			my.movePower.y = moveY;
			my.jumpCount = 0;
			return;
		}else if(mMoveBtnFlag) {
			float ax, ay;
			float bx = mMoveTouchFirst.x;
			float cx = mTouchPoint[mMoveBtnIdx].x;
			float by = mMoveTouchFirst.y;
			float cy = mTouchPoint[mMoveBtnIdx].y;
			ax = Math.abs(bx - cx);
			ay = Math.abs(by - cy);
			
			// Drag angle in degrees from the first touch to the current finger; draw also uses it
			// to rotate the arrow image.
			float ang = (float)(Math.atan2(cy - by, cx - bx) * 180 / Math.PI);
			mBtnAngle = ang;
			float xLimit = (float)( Math.cos(ang * Math.PI / 180) * 55);
			float yLimit = (float)( Math.sin(ang * Math.PI / 180) * 55);
			// Knob offset is 40% of the drag, clamped per axis to a 55px vector at the same angle:
			// a 200px drag right gives x=80, clamped to 55; a drag of 100 right and 100 down gives
			// 40 each, clamped to about 38.9.
			float x = 0.4f * (cx - bx);
			float y = 0.4f * (cy - by);
			if(Math.abs(x) > Math.abs(xLimit)) x = xLimit;
			if(Math.abs(y) > Math.abs(yLimit)) y = yLimit;
			mSlideX = x;
			mSlideY = y;
			
			//=== スライド判定
			if(mMoveStart == false && ax > 20) mMoveStart = true;
			else if(ax < 12) mMoveStart = false;

			// Above, sliding starts once the horizontal offset exceeds 20px and stops below 12px,
			// so 12–20 keeps the previous state; here a mostly vertical drag over 30px sets
			// direction 6 (finger above start) or 7 (below) and cancels sliding.
			if(ay > 30 && ax < ay) {
				if(by > cy) {
					my.direction = 6;
				}else my.direction = 7;
				mMoveStart = false;
			}
			
			//===　スライド中
			if(mMoveStart){
				// Speed boosts stack as multipliers: moveSpd 10 becomes 17 with moveSpdUp or 5
				// with moveSpdDown; left drag faces 0, right faces 3.
				float powerX = my.moveSpd;
				
				if(my.moveSpdUp) powerX *= 1.7f;
				else if(my.moveSpdDown) powerX *= 0.5f;
				
				if(bx > cx){
					moveX = -(powerX);
					my.direction = 0;
				}else if(bx < cx){
					moveX = powerX;
					my.direction = 3;
				}
			}
			
			//=== 斜め方向判定
			float axy = Math.abs(ax - ay);
			// A diagonal drag overrides the direction set above when both axes exceed 20px and
			// differ by under 45px (e.g. ax 60, ay 40): left-up 1, left-down 2, right-up 4,
			// right-down 5.
			if(ax > 20 && axy < 45 && ay > 20) {
				if(bx > cx) {
					if(by > cy) {
						my.direction = 1;
					}else if(by < cy) {
						my.direction = 2;
					}
				}else if(bx < cx) {
					if(by > cy) {
						my.direction = 4;
					}else if(by < cy) {
						my.direction = 5;
					}
				}
			}
		}else {
			mSlideX = mSlideY = 0;
		}
		
		//=== ボタン押し判定
		boolean jumpBtnFlag=false, atkBtnFlag=false;
		// The finger steering the move pad is skipped, so it cannot press jump or attack even if
		// it drifts onto them.
		for(int i = 0; i < 4; i++) {
			if(mMoveBtnFlag && i == mMoveBtnIdx) {
				;
			}else {
				if(pointJudge(JUMP_BTN, mTouchPoint[i])) jumpBtnFlag = true;
				if(pointJudge(ATK_BTN, mTouchPoint[i])) atkBtnFlag = true;
			}
		}
		
		//=== ジャンプ
		int wallJump = my.wallJump; //壁ジャンプ情報
		// Jumps fire only on the press edge and once the hold window has run out; they are allowed
		// from jumpFlag 0 or 1 (double jump) or during wall contact.
		if(mJumpBtnFlag == false && jumpBtnFlag && my.jumpCount <= 0) {
			if(my.jumpFlag < 2 || wallJump != 0){ //二段ジャンプまで, または壁ジャンプ
				mActivity.playSE(22);
				my.jumpCount = my.maxJumpCount; //ジャンプ猶予
				float power = my.maxJumpPower; //ジャンプ強度
				if(my.moveSpdUp) power *= 1.5f;
				else if(my.moveSpdDown) power *= 0.6f;
				my.jumpPower = power;
				
				//通常ジャンプ
				if(wallJump == 0) {
					my.jumpFlag += 1;
				//壁ジャンプ
				}else {
					// A wall jump pushes the unit away from the wall (1 pushes left and faces 1, 2
					// pushes right and faces 4) for 5 frames and leaves jumpFlag unchanged, so it
					// uses up no air jump.
					if(wallJump == 1) {
						my.absMovePower.x = -18f;
						my.direction = 1;
					}else if(wallJump == 2) {
						my.absMovePower.x = 18f;
						my.direction = 4;
					}
					my.absMovePower.y = -8f;
					my.absMoveCount = 5;
				}
			}
		}
		mJumpBtnFlag = jumpBtnFlag;
		mAtkBtnFlag = atkBtnFlag;
		
		// Letting go of jump ends the hold window, so upward power starts decaying on this frame.
		if(!jumpBtnFlag) my.jumpCount = 0;
		
		//=== ジャンプ中の場合
		if(my.jumpFlag >= 1){
			if(my.jumpPower > 0)  moveY = -my.jumpPower;
			
			my.jumpCount -= 1;
			if(my.jumpCount <= 0) my.jumpPower *= 0.87f;
		}
		
		//=== 攻撃
		if(my.atkDelay > 0){
			if(my.atkDelay == my.maxAtkDelay){
				my.sklUseFlag = 0;
			}
			my.atkDelay -= 1;
		}else if(mAtkBtnFlag) {
			my.atkDelay = my.maxAtkDelay;
			int actNo = my.actPercent; //通常攻撃
			if(my.sklUseFlag == 1) actNo = 101; //コマンド
			my.atkFlag = actNo;
		}
		
		// Written last so every path past the early return stores this frame's movement.
		my.movePower.x = moveX;
		my.movePower.y = moveY;
	}
	
	//--------------------------------------------------------------------------//
	//
	// 描画
	//
	//--------------------------------------------------------------------------//
	public void draw(Canvas canvas) {
		// Pad fill goes first and the outline last, so the arrow and knob sit between them.
		if(mMoveBtnFlag) canvas.drawPath(mMoveBtnPath, mBtnPushPaint);
		else canvas.drawPath(mMoveBtnPath, mBtnPaint);
		
		mBtnMatrix.setTranslate(101, 1068);
		// Rotates the 180×42 arrow about its centre (90,21) to the drag angle.
		mBtnMatrix.preRotate(mBtnAngle, 90, 21);
		canvas.drawBitmap(mMoveBtnImg2, mBtnMatrix, null);
		canvas.drawBitmap(mMoveBtnImg, 91 + mSlideX, 989 + mSlideY, null);
		
		canvas.drawPath(mMoveBtnPath, mBtnPaintStroke);
		
		// Pressed buttons draw through mBlackPaint, darkened to 60%.
		if(mJumpBtnFlag) canvas.drawBitmap(mJumpBtnImg, 460, 950, mBlackPaint);
		else canvas.drawBitmap(mJumpBtnImg, 460, 950, null);
		
		if(mAtkBtnFlag) canvas.drawBitmap(mAtkBtnImg, 575, 950, mBlackPaint);
		else canvas.drawBitmap(mAtkBtnImg, 575, 950, null);
	}
	
	//--------------------------------------------------------------------------//
	//
	// ボタン操作, マルチタッチ
	//
	//--------------------------------------------------------------------------//
	public void touchFirst(int idx, PointF touch_point) {
		// Only the first finger to land in the move pad claims it; later fingers there are ignored
		// until that one lifts.
		if(mMoveBtnFlag == false && pointJudge(MOVE_BTN, touch_point)){
			mMoveBtnIdx = idx;
			mMoveTouchFirst.set(touch_point.x, touch_point.y);
			mMoveBtnFlag = true;
		}
		
		mTouchPoint[idx].set(touch_point.x, touch_point.y);
	}
	
	public void touchUp(int idx, PointF touch_first, PointF touch_point) {
		if(mMoveBtnFlag && idx == mMoveBtnIdx){
			mMoveBtnFlag = false;
			mMoveStart = false;
		}
		
		// Freeing the slot keeps a lifted finger from still counting as a button press.
		mTouchPoint[idx].set(0, 0);
	}
	
	public void touchMove(int idx, PointF touch_point) {
		mTouchPoint[idx].set(touch_point.x, touch_point.y);
	}
	
	public void resetTouch() {
		mMoveBtnFlag = false;
		mMoveStart = false;
		
		for(int i = 0; i < mTouchPoint.length; i++)
			mTouchPoint[i].set(0, 0);
	}
	
	/**
	 * Comes before the other fields, so only the player's unit has actVal reset, its action
	 * refreshed and atkFlag recorded.
	 */
	public void setAtk(int set_idx, int atk_id) {
		DataUnit atk_chara = mView.unitData[set_idx];
		if(set_idx == mView.myIdx) {
			atk_chara.actVal = 0;
			mView.battle.upDateAct(atk_chara, 0f);
			atk_chara.atkFlag = atk_id;
		}
		atk_chara.atkMotionCount = 6;
		
		int direction = atk_chara.direction;
		float x = atk_chara.pos.x, y = atk_chara.pos.y;
		int moveCount = atk_chara.atkMoveCount;
		float atkMoveSpd = atk_chara.atkMoveSpd;
		Paint filter = null;
		
		int img_id = 0;
		// Command 101 uses the 260px image, shifted up-left by 90, with +20 count and +9 speed;
		// 100 uses the 140px image shifted 30, count ×2.5, +5 speed and a red tint; below 100,
		// count scales by atk_id/45+0.1, truncated to int: count 10 with id 45 gives 11, with id 0
		// gives 1.
		if(atk_id == 101){ //コマンド
			img_id = 2;
			x -= 90;
			y -= 90;
			moveCount += 20;
			atkMoveSpd += 9;
		}else if(atk_id == 100){
			img_id = 1;
			x -= 30;
			y -= 30;
			moveCount *= 2.5f;
			atkMoveSpd += 5;
			filter = mRedFilterPaint;
		}else if(atk_id < 100){
			moveCount *= (float)atk_id / 45f + 0.1f;
		}
		
		// Indices 4 and up are bosses: index 4 spawns 50px higher, others 10px, and the boss tints
		// replace any red tint.
		if(set_idx >= 4) { //ボス
			if(set_idx == 4) {
				y -= 50;
			}else{
				y -= 10;
			}
			if(atk_id == 100){
				filter = mBossAtk2FilterPaint;
			}else{
				filter = mBossAtkFilterPaint;
			}
		}
		
		// direction indexes the image row, so it must stay in 0..7, the range upDate assigns.
		DataAtk atk_data = new DataAtk(
				set_idx, atk_id, direction, moveCount, atkMoveSpd,
				x, y, mAtkImg[img_id][direction],
				filter);
		mView.battle.atkList.add(atk_data);
	}
	
	//--------------------------------------------------------------------------//
	//
	// 当たり判定系
	// Pointのポリゴン内外判定
	//
	//--------------------------------------------------------------------------//
	/**
	 * 与えられた座標リストをパスとした多角形の内外部判定を返す
	 * @param figure_path 判定したい図形のパスとして使う座標リスト
	 * @param touch_point 判定したい座標
	 * @return 図形内にあるか否か
	 */
	private static boolean pointJudge(List<PointF> figure_path, PointF touch_point) {
		// For each edge p1→p2, wrapping to the first vertex, the expression is a cross product
		// whose sign tells which side the point lies on; (100,1000) on MOVE_BTN's top edge gives
		// 17900, inside. A negative value on any edge means outside, and a point on an edge (zero)
		// counts as inside.
		int path_num = figure_path.size();
		for(int i = 0; i < path_num; i++) {
			path1 = figure_path.get(i);
			int j = i + 1;
			if(j < path_num) path2 = figure_path.get(j);
			else path2 = figure_path.get(0);

			float judge_value = (
				  ( (touch_point.x) * (path1.y - path2.y) )
				+ ( (path1.x) * (path2.y - touch_point.y) )
				+ ( (path2.x) * (touch_point.y - path1.y) )
			);
			
			if(judge_value < 0) return false;
		}
		return true;
	}
	
	//--------------------------------------------------------------------------//
	//
	// 準備
	//
	//--------------------------------------------------------------------------//
	private void initData() {
		Resources res = mView.resources;
		
		mBtnPaint.setColor(Color.rgb(40, 40, 40));
		mBtnPushPaint.setColor(Color.rgb(0, 0, 0));
		mBtnPaintStroke.setStrokeWidth(2);
		mBtnPaintStroke.setStyle(Paint.Style.STROKE);
		mBtnPaintStroke.setColor(Color.rgb(150, 150, 150));
		
		// Built from MOVE_BTN so the drawn pad matches its hit area exactly.
		for(int i = 0; i < MOVE_BTN.size(); i++){
			PointF point = MOVE_BTN.get(i);
			if(i == 0) mMoveBtnPath.moveTo(point.x, point.y);
			else mMoveBtnPath.lineTo(point.x, point.y);
		}mMoveBtnPath.close();
		// Slots must exist before any touch callback calls set on them.
		for(int i = 0; i < 4; i++)
			mTouchPoint[i] = new PointF();

		// rot0 mirrors horizontally instead of rotating.
		Matrix rot0=new Matrix(),  rot45=new Matrix(), rot90=new Matrix();
		Matrix rot270=new Matrix(), rot135=new Matrix(), rot225=new Matrix(), rot315=new Matrix();
		
		//0.0 反転
		rot0.preScale(-1, 1);
		//45
		rot45.setRotate(45);
		//90
		rot90.setRotate(90);
		//270
		rot270.setRotate(270);
		//135
		rot135.setRotate(135);
		//225
		rot225.setRotate(225);
		//315
		rot315.setRotate(315);
		
		//--- 攻撃
		int WIDTH = 80, HEIGHT = 80;
		// Indexed [size][direction]: row 0 is 80px from atk0, row 1 the same frames scaled to
		// 140px, row 2 260px from atk1; row 0's source sits at direction 3 and row 2's at 0, so
		// the two rows use different rotation tables.
		mAtkImg = new Bitmap[3][8];
		Bitmap bmp1 = BitmapFactory.decodeResource(res, R.drawable.atk0);
		Bitmap bmp0 = Bitmap.createScaledBitmap(bmp1, WIDTH, HEIGHT, true);
		bmp1.recycle();
		//左
		mAtkImg[0][0] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot0, true);
		mAtkImg[0][1] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot225, true);
		mAtkImg[0][2] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot135, true);
		//右
		mAtkImg[0][3] = bmp0;
		mAtkImg[0][4] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot315, true);
		mAtkImg[0][5] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot45, true);
		mAtkImg[0][6] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot270, true);
		mAtkImg[0][7] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot90, true);
		
		WIDTH = 140; HEIGHT = 140;
		mAtkImg[1][0] = Bitmap.createScaledBitmap(mAtkImg[0][0], WIDTH, HEIGHT, true);
		mAtkImg[1][1] = Bitmap.createScaledBitmap(mAtkImg[0][1], WIDTH, HEIGHT, true);
		mAtkImg[1][2] = Bitmap.createScaledBitmap(mAtkImg[0][2], WIDTH, HEIGHT, true);
		mAtkImg[1][3] = Bitmap.createScaledBitmap(mAtkImg[0][3], WIDTH, HEIGHT, true);
		mAtkImg[1][4] = Bitmap.createScaledBitmap(mAtkImg[0][4], WIDTH, HEIGHT, true);
		mAtkImg[1][5] = Bitmap.createScaledBitmap(mAtkImg[0][5], WIDTH, HEIGHT, true);
		mAtkImg[1][6] = Bitmap.createScaledBitmap(mAtkImg[0][6], WIDTH, HEIGHT, true);
		mAtkImg[1][7] = Bitmap.createScaledBitmap(mAtkImg[0][7], WIDTH, HEIGHT, true);
		
		WIDTH = 260; HEIGHT = 260;
		bmp1 = BitmapFactory.decodeResource(res, R.drawable.atk1);
		bmp0 = Bitmap.createScaledBitmap(bmp1, WIDTH, HEIGHT, true);
		bmp1.recycle();
		mAtkImg[2][0] = bmp0;
		mAtkImg[2][1] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot45, true);
		mAtkImg[2][2] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot315, true);
		mAtkImg[2][3] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot0, true);
		mAtkImg[2][4] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot135, true);
		mAtkImg[2][5] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot225, true);
		mAtkImg[2][6] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot90, true);
		mAtkImg[2][7] = Bitmap.createBitmap(bmp0, 0, 0, WIDTH, HEIGHT, rot270, true);
		
		// LightingColorFilter multiplies each channel: 0x99 keeps 60%; the red filter keeps red
		// and 40% of green and blue; the boss filters keep red and blue with green at 20% or
		// removed.
		ColorFilter filter = new LightingColorFilter(0x999999, 0x000000);
		mBlackPaint.setColorFilter(filter);
		
		filter = new LightingColorFilter(0xFF6666, 0x000000);
		mRedFilterPaint.setColorFilter(filter);
		
		filter = new LightingColorFilter(0xFF33FF, 0x000000);
		mBossAtkFilterPaint.setColorFilter(filter);
		
		filter = new LightingColorFilter(0xff00ff, 0x000000);
		mBossAtk2FilterPaint.setColorFilter(filter);
		
		bmp1 = BitmapFactory.decodeResource(res, R.drawable.btn_move);
		mMoveBtnImg = Bitmap.createScaledBitmap(bmp1, 200, 200, true);
		bmp1.recycle();
		
		bmp1 = BitmapFactory.decodeResource(res, R.drawable.btn_move2);
		mMoveBtnImg2 = Bitmap.createScaledBitmap(bmp1, 180, 42, true);
		bmp1.recycle();
		
		// Japanese-labelled jump and attack buttons for "ja", English otherwise; these are drawn
		// unscaled.
		if("ja".equals(mView.lang)) {
			mJumpBtnImg = BitmapFactory.decodeResource(res, R.drawable.btn_jump);
			mAtkBtnImg = BitmapFactory.decodeResource(res, R.drawable.btn_atk);
		}else {
			mJumpBtnImg = BitmapFactory.decodeResource(res, R.drawable.btn_jump_en);
			mAtkBtnImg = BitmapFactory.decodeResource(res, R.drawable.btn_atk_en);
		}
	}
	
	//--------------------------------------------------------------------------//
	//
	// 開放
	//
	//--------------------------------------------------------------------------//
	public void release() {
		// Each image field is nulled after release, so draw and setAtk must not run afterwards.
		mView.imgRelease(mAtkImg);
		mAtkImg = null;
		mView.imgRelease(mMoveBtnImg);
		mMoveBtnImg = null;
		mView.imgRelease(mMoveBtnImg2);
		mMoveBtnImg2 = null;
		mView.imgRelease(mJumpBtnImg);
		mJumpBtnImg = null;
		mView.imgRelease(mAtkBtnImg);
		mAtkBtnImg = null;
	}
}
