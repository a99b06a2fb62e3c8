/*
 * Turns up to four touch pointers into movement, jump, attack and skill input for unit 0 of the
 * battle view, and draws the on-screen pad and buttons. The touch methods only record pointer
 * positions and who holds the move pad. Once per frame, upDate reads that state, writes the unit's
 * movement, jump and direction fields, and spawns attacks through setAtk, which adds them to the
 * battle's attack list. draw renders the slide offset, angle and pressed flags that upDate leaves
 * behind. Every touch call must come after construction, which runs initData, and release must be
 * the last call.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

public class GameController {
	private BattleView mView;
	private BattleActivity mActivity;
	private float mSlideX;
	private float mSlideY;
	private float mBtnAngle;
	private boolean mMoveBtnFlag; // タッチしてるかフラグ
	private boolean mMoveStart; // 移動開始フラグ
	private boolean mJumpBtnFlag;
	private boolean mAtkBtnFlag;
	private Paint mBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBtnPushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBtnPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mBtnMatrix = new Matrix();
	private Path mMoveBtnPath = new Path();
	private PointF mMoveTouchFirst = new PointF();
	/**
	 * Skill button area; only touchUp tests it, against both the down and up points.
	 */
	private RectF mSklBtnRect = new RectF(635,805,775,935);
	/**
	 * One slot per pointer index 0–3, allocated in initData. A lifted pointer is reset to (0,0),
	 * which lies outside the jump and attack polygons, so empty slots never count as presses.
	 */
	private PointF[] mTouchPoint = new PointF[4];
	private int mMoveBtnIdx;
	Bitmap mMoveBtnImg;
	Bitmap mMoveBtnImg2;
	Bitmap mJumpBtnImg;
	Bitmap mAtkBtnImg;
	private Paint mBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mRedFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap[][] mAtkImg;
	/**
	 * Vertices of each convex button region in screen pixels, ordered so that pointJudge finds
	 * every inside point on the non-negative side of each edge.
	 */
	private static final List<PointF> MOVE_BTN = Arrays.asList(new PointF(12,950),new PointF(370,950),new PointF(370,1228),new PointF(12,1228));
	private static final List<PointF> JUMP_BTN = Arrays.asList(new PointF(460,950),new PointF(560,950),new PointF(700,1228),new PointF(460,1228));
	private static final List<PointF> ATK_BTN = Arrays.asList(new PointF(575,950),new PointF(798,950),new PointF(798,1228),new PointF(715,1228));
	/**
	 * Scratch vertices shared by every call of the static pointJudge; each call overwrites them.
	 */
	private static PointF path1 = new PointF();
	private static PointF path2 = new PointF();

	/**
	 * The view's activity, resources and lang must already be set, since initData reads them.
	 */
	public GameController(BattleView v) {
		mView = v;
		mActivity = v.activity;
		initData();
	}
	// データ更新一連
	public void upDate() {
		DataUnit my = mView.unitData[0];
		float _my = 0, _mx = 0;
		// 死亡時
		if (my.deathFlag) {
			my.movePower.x = 0;
			my.movePower.y = 0;
			my.jumpCount = 0;
		} else {
			if (mMoveBtnFlag) {
				float fX = mMoveTouchFirst.x;
				float tX = mTouchPoint[mMoveBtnIdx].x;
				float fY = mMoveTouchFirst.y;
				float tY = mTouchPoint[mMoveBtnIdx].y;
				float aX = Math.abs(fX - tX);
				float aY = Math.abs(fY - tY);
				// Angle in degrees from the first touch to the current one. The knob moves 40% of
				// the drag, each axis capped by the 55-unit circle along that angle. For example,
				// a 100-pixel drag right gives 40 and a 200-pixel drag gives 55.
				mBtnAngle = (float)(Math.atan2(tY - fY, tX - fX) * 180.0 / Math.PI);
				float rimitX = (float)(Math.cos(mBtnAngle * Math.PI / 180.0) * 55.0);
				float rimitY = (float)(Math.sin(mBtnAngle * Math.PI / 180.0) * 55.0);
				float dX = (tX - fX) * 0.4f;
				float dY = (tY - fY) * 0.4f;
				if (Math.abs(dX) > Math.abs(rimitX)) dX = rimitX;
				if (Math.abs(dY) > Math.abs(rimitY)) dY = rimitY;
				mSlideX = dX;
				mSlideY = dY;
				// Hysteresis: sideways movement begins once the finger is more than 20 px sideways
				// and stops below 12, so a drag between 12 and 20 keeps the previous state.
				if (!mMoveStart && aX > 20) {
					mMoveStart = true;
				} else if (aX < 12) {
					mMoveStart = false;
				}
				// 上下方向の判定
				if (aY > 30 && aX < aY) {
					if (fY > tY) {
						my.direction = 6;
					} else {
						my.direction = 7;
					}
					mMoveStart = false;
				}
				_my = 0;
				if (mMoveStart) {
					// Speed is scaled by 1.7 or 0.5 and negated for a leftward drag; direction
					// becomes 0 for left and 3 for right. For example, moveSpd 10 with moveSpdUp
					// moving left gives -17.
					_mx = my.moveSpd;
					if (my.moveSpdUp){
						_mx *= 1.7f;
					} else if (my.moveSpdDown){
						_mx *= 0.5f;
					}
					if (fX > tX) {
						_mx *= -1;
						my.direction = 0;
					} else if (fX < tX) {
						my.direction = 3;
					} else {
						_mx = 0;
					}
				} else {
					_mx = 0;
				}

				// Runs after the checks above, so it overrides their direction. When both axes
				// exceed 20 px and differ by under 45 (e.g. aX 60, aY 40), diagonal 1, 2, 4 or 5
				// is set. A drag of aX 40, aY 50 thus faces diagonally while sideways movement
				// stays cancelled.
				float aa = Math.abs(aX - aY);
				if (aX > 20 && aY > 20 & aa < 45) {
					if (fX > tX) {
						if (fY > tY) {
							my.direction = 1;
						} else if (fY < tY) {
							my.direction = 2;
						}
					} else if (fX < tX) {
						if (fY > tY) {
							my.direction = 4;
						} else if (fY < tY) {
							my.direction = 5;
						}
					}
				}
			} else {
				_mx = 0;
				mSlideX = 0;
				mSlideY = 0;
			}
			// タップがジャンプボタンの範囲か判定
			boolean jumpP = false;
			boolean atkP = false;
			// Skips the move pointer, so a finger that started on the pad and slid onto a button
			// does not press it.
			for (int i = 0; i < 4; i++) {
				// 移動タップと同じ場合は無視
				if (mMoveBtnFlag && i == mMoveBtnIdx) continue;
				// ジャンプボタン判定
				if (pointJudge(JUMP_BTN,mTouchPoint[i])) {
					jumpP = true;
				}
				// 攻撃ボタン判定
				if (pointJudge(ATK_BTN,mTouchPoint[i])) {
					atkP = true;
				}
			}
			int wall_jump = my.wallJump;
			// ジャンプ
			if (!mJumpBtnFlag && jumpP && my.jumpCount <= 0 && (my.jumpFlag < 2 || wall_jump != 0)) {
				mActivity.playSE(22);
				my.jumpCount = my.maxJumpCount;
				my.jumpPower = my.maxJumpPower;
				if (my.moveSpdUp){
					my.jumpPower *= 1.5f;
				} else if (my.moveSpdDown){
					my.jumpPower *= 0.6f;
				}
				if (wall_jump == 0) {
					my.jumpFlag++;
				} else {
					// 壁ジャンプ
					if (wall_jump == 1) {
						my.absMovePower.x = -18;
						my.direction = 1;
					} else if (wall_jump == 2) {
						my.absMovePower.x = 18;
						my.direction = 4;
					}
					my.absMovePower.y = -8;
					my.absMoveCount = 5;
				}
			}
			mJumpBtnFlag = jumpP;
			mAtkBtnFlag = atkP;
			// Releasing jump ends the full-power phase early. A held button keeps full lift for
			// maxJumpCount frames; a tap starts decay at once.
			if (!jumpP) my.jumpCount = 0;

			// While jumping, the unit rises by jumpPower, which shrinks by 13% each frame once
			// jumpCount runs out (e.g. 20, 17.4, 15.1). This method only ever sets movePower.y to
			// zero or a negative value.
			if (my.jumpFlag >= 1) {
				if (my.jumpPower > 0) {
					_my = -my.jumpPower;
				}
				my.jumpCount--;
				if (my.jumpCount <= 0) {
					my.jumpPower *= 0.87f;
				}
			}
			// atkDelay equals maxAtkDelay only on the frame after setAtk, so sklUseFlag is cleared
			// then. Holding attack fires again every maxAtkDelay + 1 frames; unlike jump, there is
			// no press-edge check.
			if (my.atkDelay > 0) {
				// スキルディレイ解除
				if (my.atkDelay == my.maxAtkDelay) {
					my.sklUseFlag = 0;
				}
				my.atkDelay--;
			} else {
				if (mAtkBtnFlag) {
					my.atkDelay = my.maxAtkDelay;
					int atkKind=my.actPercent;
					if (my.sklUseFlag==1) atkKind = 101;
					setAtk(my.idx,atkKind);
				}
			}
			my.movePower.x = _mx;
			my.movePower.y = _my;
		}
	}

	/**
	 * The pad is filled darker while held, then the rotated bar, knob and outline are drawn in
	 * that order, so the outline sits on top. Bar and knob share the centre (191, 1089): 101+90
	 * and 1068+21 for the bar rotated about its own centre, and 91+100 and 989+100 for the 200-px
	 * knob before sliding.
	 */
	public void draw(Canvas c) {
		if (mMoveBtnFlag) {
			c.drawPath(mMoveBtnPath, mBtnPushPaint);
		} else {
			c.drawPath(mMoveBtnPath, mBtnPaint);
		}
		mBtnMatrix.setTranslate(101,1068);
		mBtnMatrix.preRotate(mBtnAngle,90,21);
		c.drawBitmap(mMoveBtnImg2,mBtnMatrix,null);
		c.drawBitmap(mMoveBtnImg,91+mSlideX,989+mSlideY,null);
		c.drawPath(mMoveBtnPath, mBtnPaintStroke);
		if (mJumpBtnFlag) {
			// mBlackPaint darkens the button to show it pressed.
			c.drawBitmap(mJumpBtnImg,460,950,mBlackPaint);
		} else {
			c.drawBitmap(mJumpBtnImg,460,950,null);
		}
		if (mAtkBtnFlag) {
			c.drawBitmap(mAtkBtnImg,575,950,mBlackPaint);
		} else {
			c.drawBitmap(mAtkBtnImg,575,950,null);
		}
	}

	/**
	 * Claims the move pad only if no other pointer holds it, recording the start point that upDate
	 * measures drags from; idx must be 0–3.
	 */
	public void touchFirst(int idx, PointF tP) {
		if (!mMoveBtnFlag && pointJudge(MOVE_BTN, tP)) {
			mMoveBtnIdx = idx;
			mMoveTouchFirst.set(tP.x, tP.y);
			mMoveBtnFlag = true;
		}
		mTouchPoint[idx].set(tP.x, tP.y);
	}

	/**
	 * tF is the down point and tP the up point. The skill fires only when the gauge is at least
	 * 1000 and both points lie in mSklBtnRect, so a press that slides off the button cancels it.
	 */
	public void touchUp(int idx, PointF tF, PointF tP) {
		if (mMoveBtnFlag && idx == mMoveBtnIdx) {
			mMoveBtnFlag = false;
			mMoveStart = false;
		}
		DataUnit my = mView.unitData[0];
		if (my.sklVal >= 1000f) {
			if (mSklBtnRect.contains(tF.x, tF.y)
					&& mSklBtnRect.contains(tP.x, tP.y) ){
				mActivity.playBigSE(7);
				my.sklUseFlag = 1;
				my.sklVal = 0;
				mView.battle.upDateSkl(my,0);
				mView.battle.sklMaxInfoFlag = false;
			}
		}
		mTouchPoint[idx].set(0, 0);
	}

	public void touchMove(int idx, PointF tP) {
		mTouchPoint[idx].set(tP.x, tP.y);
	}

	/**
	 * Clears the pointers and move ownership; the next live upDate recomputes the pressed-button
	 * flags from the cleared slots.
	 */
	public void resetTouch(){
		mMoveBtnFlag = false;
		mMoveStart = false;
		for (int i=0;i<mTouchPoint.length;i++) {
			mTouchPoint[i].set(0, 0);
		}
	}

	// 攻撃セット処理
	public void setAtk(int idx,int atkKind) {
		// 攻撃セット
		DataUnit u = mView.unitData[idx];
		// Only unit 0 resets its action gauge and records atkFlag; other units just spawn the
		// attack.
		if (idx == 0) {
			u.actVal = 0;
			mView.battle.upDateAct(u,0);
			u.atkFlag = atkKind;
		}
		u.atkMotionCount = 6;
		int dir = u.direction;
		float ax = u.pos.x;
		float ay = u.pos.y;
		int count = u.atkMoveCount;
		float speed = u.atkMoveSpd;
		int imgNum=0;
		Paint p=null;
		// Larger images shift up-left by half their extra size, so they stay centred where the
		// 80-px image would be: (140−80)/2 = 30 for kind 100 and (260−80)/2 = 90 for kind 101.
		// Other kinds scale the lifetime, truncated to int; for example, atkMoveCount 30 with kind
		// 45 gives 30 × 1.1 = 33, and kind 0 gives 3.
		if (atkKind==101) {
			ax -= 90;ay -= 90;
			count += 20;
			speed += 9;
			imgNum = 2;
		} else if (atkKind==100) {
			ax -= 30;ay -= 30;
			count *= 2.5f;
			speed += 5;
			imgNum = 1;
			p = mRedFilterPaint;
		} else {
			// 攻撃力に応じて寿命を変える
			count *= 0.1f + atkKind / 45f;
		}
		DataAtk a = new DataAtk(idx, atkKind, dir, count, speed, ax, ay,mAtkImg[imgNum][dir],p);
		mView.battle.atkList.add(a);
	}

	/**
	 * For each edge, a is the cross product of the edge and the touch point; any negative value
	 * rejects, so points on an edge count as inside. On MOVE_BTN's top edge, a = 358 × (y − 950),
	 * which is negative above the pad. Only convex shapes with this vertex order work.
	 */
	private static boolean pointJudge(List<PointF> figure_path, PointF touch_point) {
	  int path_num = figure_path.size();
	  for (int i=0; i<path_num; i++) {
	    path1 = figure_path.get(i);
	    if (i+1 < path_num) {
	      path2 = figure_path.get(i+1);
	    } else {
		    path2 = figure_path.get(0);
	    }
	    float a = (touch_point.x * (path1.y - path2.y) + path1.x * (path2.y - touch_point.y) + path2.x * (touch_point.y - path1.y));
	    if (a < 0) return false;
	  }
	  return true;
	}
	// データセット
	private void initData() {
		Resources res = mView.resources;
		mBtnPaint.setColor(Color.rgb(40, 40, 40));
		mBtnPushPaint.setColor(Color.rgb(0, 0, 0));
		mBtnPaintStroke.setStrokeWidth(2f);
		mBtnPaintStroke.setStyle(Paint.Style.STROKE);
		mBtnPaintStroke.setColor(Color.rgb(150, 150, 150));
		for (int i = 0; i < MOVE_BTN.size(); i++) {
			PointF p = MOVE_BTN.get(i);
			if (i == 0) {
				mMoveBtnPath.moveTo(p.x, p.y);
			} else {
				mMoveBtnPath.lineTo(p.x, p.y);
			}
		}
		mMoveBtnPath.close();
		// Touch slots are allocated here; touchFirst, touchMove and touchUp fail until this runs.
		for (int i = 0; i < 4; i++) {
			mTouchPoint[i] = new PointF();
		}
		// Row 0 treats the unrotated atk0 image as direction 3 and its mirror as direction 0,
		// rotating clockwise on screen for the rest. Row 2 treats atk1 as direction 0, so each of
		// its rotations is 180° from row 0's.
		Matrix mPreF = new Matrix();
		mPreF.preScale(-1,1);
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
		mAtkImg = new Bitmap[3][8];
		int h,w;
		h = w = 80;
		Bitmap tempBmp = BitmapFactory.decodeResource(res,R.drawable.atk0);
		Bitmap dfBit = Bitmap.createScaledBitmap(tempBmp,w,h,true);
		tempBmp.recycle();
		mAtkImg[0][0] = Bitmap.createBitmap(dfBit,0,0,w,h,mPreF,true);
		mAtkImg[0][1] = Bitmap.createBitmap(dfBit,0,0,w,h,m225,true);
		mAtkImg[0][2] = Bitmap.createBitmap(dfBit,0,0,w,h,m135,true);
		mAtkImg[0][3] = dfBit;
		mAtkImg[0][4] = Bitmap.createBitmap(dfBit,0,0,w,h,m315,true);
		mAtkImg[0][5] = Bitmap.createBitmap(dfBit,0,0,w,h,m45,true);
		mAtkImg[0][6] = Bitmap.createBitmap(dfBit,0,0,w,h,m270,true);
		mAtkImg[0][7] = Bitmap.createBitmap(dfBit,0,0,w,h,m90,true);
		// Row 1 holds 140-px copies of row 0 in the same direction order.
		h = w = 140;
		mAtkImg[1][0] = Bitmap.createScaledBitmap(mAtkImg[0][0],w,h,true);
		mAtkImg[1][1] = Bitmap.createScaledBitmap(mAtkImg[0][1],w,h,true);
		mAtkImg[1][2] = Bitmap.createScaledBitmap(mAtkImg[0][2],w,h,true);
		mAtkImg[1][3] = Bitmap.createScaledBitmap(mAtkImg[0][3],w,h,true);
		mAtkImg[1][4] = Bitmap.createScaledBitmap(mAtkImg[0][4],w,h,true);
		mAtkImg[1][5] = Bitmap.createScaledBitmap(mAtkImg[0][5],w,h,true);
		mAtkImg[1][6] = Bitmap.createScaledBitmap(mAtkImg[0][6],w,h,true);
		mAtkImg[1][7] = Bitmap.createScaledBitmap(mAtkImg[0][7],w,h,true);
		h = w = 260;
		tempBmp = BitmapFactory.decodeResource(res,R.drawable.atk1);
		dfBit = Bitmap.createScaledBitmap(tempBmp,w,h,true);
		tempBmp.recycle();
		mAtkImg[2][0] = dfBit;
		mAtkImg[2][1] = Bitmap.createBitmap(dfBit,0,0,w,h,m45,true);
		mAtkImg[2][2] = Bitmap.createBitmap(dfBit,0,0,w,h,m315,true);
		mAtkImg[2][3] = Bitmap.createBitmap(dfBit,0,0,w,h,mPreF,true);
		mAtkImg[2][4] = Bitmap.createBitmap(dfBit,0,0,w,h,m135,true);
		mAtkImg[2][5] = Bitmap.createBitmap(dfBit,0,0,w,h,m225,true);
		mAtkImg[2][6] = Bitmap.createBitmap(dfBit,0,0,w,h,m90,true);
		mAtkImg[2][7] = Bitmap.createBitmap(dfBit,0,0,w,h,m270,true);
		// フィルター
		LightingColorFilter BLACK_FILTER = new LightingColorFilter(0x999999, 0x00000000);
		mBlackPaint.setColorFilter(BLACK_FILTER);
		LightingColorFilter redFilter = new LightingColorFilter(0xFF9999, 0x00000000);
		mRedFilterPaint.setColorFilter(redFilter);

		// 画像
		tempBmp = BitmapFactory.decodeResource(res,R.drawable.btn_move);
		mMoveBtnImg = Bitmap.createScaledBitmap(tempBmp,200,200,true);
		tempBmp.recycle();
		tempBmp = BitmapFactory.decodeResource(res,R.drawable.btn_move2);
		mMoveBtnImg2 = Bitmap.createScaledBitmap(tempBmp,180,42,true);
		tempBmp.recycle();
		// Jump and attack images load unscaled, using the ja variants only when lang equals "ja".
		String lang = mView.lang;
		if ("ja".equals(lang)) {
			mJumpBtnImg = BitmapFactory.decodeResource(res,R.drawable.btn_jump);
			mAtkBtnImg = BitmapFactory.decodeResource(res,R.drawable.btn_atk);
		} else {
			mJumpBtnImg = BitmapFactory.decodeResource(res,R.drawable.btn_jump_en);
			mAtkBtnImg = BitmapFactory.decodeResource(res,R.drawable.btn_atk_en);
		}

	}
	/**
	 * Hands each bitmap to the view and drops the reference; draw and setAtk dereference these, so
	 * neither may run afterwards.
	 */
	public void release() {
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
