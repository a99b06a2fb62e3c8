/*
 * Shows a translucent help window describing the board object or wall the player presses and holds
 * without dragging. touchFirst arms the press and stores its points, touchMove disarms it on a
 * drag, and upDate counts frames while it stays armed. After more than six frames, checkTouchObj
 * hit-tests live objects first and then the four walls, filling up to five label lines in Japanese
 * or English. draw then shows the window for a countdown of frames and fades it near the end.
 */
package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameHelp {
	/**
	 * upDate runs checkTouchObj once mTouchCount exceeds this, so on the seventh armed frame.
	 */
	private static final int TOUCH_OBJ_COUNT = 6;
	/**
	 * Countdown loaded on each hit; draw lowers it by one per call, so the window lasts 180 draws.
	 */
	private static final int OBJ_HELP_COUNT = 180;

	private BattleActivity mActivity;
	private BattleView mView;
	private String mLang;

	private Paint mWindowPaint;
	private RectF mWindowRect;
	private LibFrameText[] mHelpLabel;
	/**
	 * Hit areas for the left, top, right and bottom walls, each 50 units thick; the index matches
	 * mView.battle.wallFlag.
	 */
	private RectF[] mWallRect = new RectF[4];

	private PointF mTouchPoint = new PointF();
	private PointF mTouchFirstPoint = new PointF();
	private boolean mTouchFlag;
	private int mTouchCount;
	private int mHelpCount;

	public GameHelp(BattleView mainView) {
		mActivity = mainView.activity;
		mView = mainView;
		mLang = mainView.activity.lang;

		// Label 0 is the larger title line with a thicker stroke; labels 1 to 4 hold body lines.
		mHelpLabel = new LibFrameText[5];
		mHelpLabel[0] = new LibFrameText(50);
		mHelpLabel[0].paintStroke.setStrokeWidth(8);
		mHelpLabel[1] = new LibFrameText(26);
		mHelpLabel[1].paintStroke.setStrokeWidth(4);
		mHelpLabel[2] = new LibFrameText(26);
		mHelpLabel[2].paintStroke.setStrokeWidth(4);
		mHelpLabel[3] = new LibFrameText(26);
		mHelpLabel[3].paintStroke.setStrokeWidth(4);
		mHelpLabel[4] = new LibFrameText(26);
		mHelpLabel[4].paintStroke.setStrokeWidth(4);

		// The default bottom of 420 fits up to three lines; checkTouchObj lowers it for four or
		// five.
		mWindowRect = new RectF(80, 200, 720, 420);
		mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWindowPaint.setColor(Color.WHITE);

		mWallRect[0] = new RectF(0, 50, 50, 960);
		mWallRect[1] = new RectF(50, 0, 750, 50);
		mWallRect[2] = new RectF(750, 50, 800, 960);
		mWallRect[3] = new RectF(50, 960, 750, 1010);
	}

	/**
	 * checkTouchObj clears mTouchFlag, so one armed press triggers one lookup; mTouchCount goes
	 * back to zero only in touchUp.
	 */
	public void upDate() {
		if (mTouchFlag) {
			++mTouchCount;

			if (mTouchCount > TOUCH_OBJ_COUNT) {
				checkTouchObj();
			}
		}
	}

	public void draw(Canvas canvas) {
		if (mHelpCount > 0) {
			--mHelpCount;

			// Over the last 30 frames alpha equals 50 + 5 * mHelpCount: 200 at 30, 100 at 10, 50
			// at 0. The window stays 50 lower and reaches 0.
			if (mHelpCount <= 30) {
				int alpha = 200 - (150 - mHelpCount * 5);

				for (int ii = 0; ii < 5; ++ii) {
					mHelpLabel[ii].paint.setAlpha(alpha);
					mHelpLabel[ii].paintStroke.setAlpha(alpha);
				}

				mWindowPaint.setAlpha(alpha - 50);
			}

			// The window is drawn before the labels so the text sits on top of it.
			canvas.drawRoundRect(mWindowRect, 10, 10, mWindowPaint);

			for (int ii = 0; ii < 5; ++ii) {
				mHelpLabel[ii].draw(canvas);
			}
		}
	}

	/**
	 * Keeps the caller's PointF references and arms the press without resetting mTouchCount.
	 */
	public void touchFirst(PointF touchFirstPoint, PointF touchPoint) {
		mTouchFlag = true;
		mTouchPoint = touchPoint;
		mTouchFirstPoint = touchFirstPoint;
	}

	public void touchMove(PointF touchFirstPoint, PointF touchPoint) {
		if (mTouchFlag) {
			// Moving 50 units or more on either axis disarms the press as a drag. For example, dx
			// 30 and dy 55 cancels it.
			float moveX = Math.abs(touchFirstPoint.x - touchPoint.x);
			float moveY = Math.abs(touchFirstPoint.y - touchPoint.y);

			if (moveX >= 50 || moveY >= 50) {
				mTouchFlag = false;
			} else {
				mTouchPoint = touchPoint;
				mTouchFirstPoint = touchFirstPoint;
			}
		}
	}

	/**
	 * Resetting the count makes the next press wait the full delay again.
	 */
	public void touchUp() {
		mTouchFlag = false;
		mTouchCount = 0;
	}

	private void checkTouchObj() {
		// Cleared first, so a press that matches nothing is not looked up again on later frames.
		mTouchFlag = false;
		List<String> arrText;

		for (DataUnit data : mView.battle.objData) {
			if (data.delFlag) {
				continue;
			}

			RectF unitRect = data.getRealRect();

			// Both the first point and the current point must lie inside the rectangle.
			if (unitRect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y)
				&& unitRect.contains(mTouchPoint.x, mTouchPoint.y))
			{
				arrText = getObjHelpText(data.kind);

				int count = arrText.size();

				// A kind with no help text does not stop the search; the loop tries the next
				// object.
				if (count == 0) {
					continue;
				}

				mActivity.playSE(0);
				int alpha = 200;

				for (int ii = 0; ii < 5; ++ii) {
					if (ii < count) {
						float ymax = 260;
						if (ii > 0) {
							ymax += ii * 45 + 25;
						}

						mHelpLabel[ii].paint.setAlpha(alpha);
						mHelpLabel[ii].paintStroke.setAlpha(alpha);
						mHelpLabel[ii].setCenterText(arrText.get(ii), 400, ymax);
					} else{
						// Emptying the unused labels stops lines from an earlier, longer help from
						// showing.
						mHelpLabel[ii].text = "";
					}
				}

				// Five lines need a bottom of 480 and four need 450; anything shorter uses 420.
				if (count == 5) {
					mWindowRect.bottom = 480;
				} else if (count == 4) {
					mWindowRect.bottom = 450;
				} else {
					mWindowRect.bottom = 420;
				}

				// Restores the opacity that the fade in draw had lowered, then restarts the
				// countdown.
				mWindowPaint.setAlpha(150);
				mHelpCount = OBJ_HELP_COUNT;
				return;
			}
		}

		// Walls are reached only when no object matched, since a match returns above.
		for (int ii = 0; ii < 4; ++ii) {
			RectF rect = mWallRect[ii];

			if (rect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y)
				&& rect.contains(mTouchPoint.x, mTouchPoint.y))
			{
				// The wall's flag picks its text. Kinds other than 1 to 3 give an empty list and
				// are skipped.
				int kind = mView.battle.wallFlag[ii];
				arrText = getWallHelpText(kind);

				int count = arrText.size();

				if (count == 0) {
					continue;
				}

				mActivity.playSE(0);
				int alpha = 200;

				for (int jj = 0; jj < 5; ++jj) {
					if (jj < count) {
						float ymax = 260;
						if (jj > 0) {
							ymax += jj * 45 + 25;
						}

						mHelpLabel[jj].paint.setAlpha(alpha);
						mHelpLabel[jj].paintStroke.setAlpha(alpha);
						mHelpLabel[jj].setCenterText(arrText.get(jj), 400, ymax);
					} else{
						mHelpLabel[jj].text = "";
					}
				}

				if (count == 5) {
					mWindowRect.bottom = 480;
				} else if (count == 4) {
					mWindowRect.bottom = 450;
				} else {
					mWindowRect.bottom = 420;
				}

				mWindowPaint.setAlpha(150);
				mHelpCount = OBJ_HELP_COUNT;
				return;
			}
		}
	}

	/**
	 * Returns the title and then the body lines, in Japanese when mLang is "ja" and in English
	 * otherwise. Unknown kinds give an empty list. Line counts can differ by language: kind 2
	 * gives four Japanese lines but five English ones, which changes the window height.
	 */
	private List<String> getObjHelpText(int kind) {
		List<String> arrText = new ArrayList<String>();
		boolean ja = "ja".equals(mLang) ? true : false;

		if (kind ==  1) {
			if (ja) {
				arrText.add("木");
				arrText.add("ぶつかると跳ね返ります。");
			} else {
				arrText.add("Tree");
				arrText.add("You bounce when you hit it");
			}
		} else if (kind ==  2) {
			if (ja) {
				arrText.add("樽");
				arrText.add("ぶつかると跳ね返ります。");
				arrText.add("数回ぶつかると壊すことができます。");
				arrText.add("壊すと何か出てくるかも・・・");
			} else {
				arrText.add("Barrel");
				arrText.add("You bounce when you hit it.");
				arrText.add("You can break a barrel when you crash");
				arrText.add("When you hit on it several times");
				arrText.add("A lucky thing may happen when you break it");
			}
		} else if (kind ==  3) {
			if (ja) {
				arrText.add("速度DOWN床");
				arrText.add("踏むと移動速度が下がります");
			} else {
				arrText.add("Speed down floor");
				arrText.add("Your speed decreases when you overlap with it");
			}
		} else if (kind ==  4) {
			if (ja) {
				arrText.add("速度UP床");
				arrText.add("踏むと移動速度が上がります");
			} else {
				arrText.add("Speed up floor");
				arrText.add("Your speed rises up when you overlap with it");
			}
		} else if (kind ==  5) {
			if (ja) {
				arrText.add("トゲ");
				arrText.add("当たるとダメージを受けます");
				arrText.add("ぶつかる事で動かせます");
			} else {
				arrText.add("Needle");
				arrText.add("You are damaged when you hit it");
				arrText.add("You can move needle when you hit it");
			}
		} else if (kind ==  6) {
			if (ja) {
				arrText.add("ハート");
				arrText.add("取るとHPが30%回復します");
			} else {
				arrText.add("Portion");
				arrText.add("Your HP gauges are replenished when you get it");
			}
		} else if (kind ==  7) {
			if (ja) {
				arrText.add("炎");
				arrText.add("当たるとダメージを受けます");
			} else {
				arrText.add("Flame");
				arrText.add("You damaged when hit it");
			}
		} else if (kind ==  8) {
			if (ja) {
				arrText.add("攻撃UP剣");
				arrText.add("攻撃力が30%上昇します");
			} else {
				arrText.add("Strength up sword");
				arrText.add("Attack will rise 30%");
			}
		} else if (kind ==  9) {
			if (ja) {
				arrText.add("パネル (爆弾)");
				arrText.add("踏むと爆弾が爆発します");
				arrText.add("踏んだ人はダメージを受けません");
				arrText.add("爆風にぶつかった相手がダメージを受けます。");
			} else {
				arrText.add("Bomb　pannel");
				arrText.add("A bomb explodes when you overlap with it");
				arrText.add("The person who stepped it are not damaged");
				arrText.add("The opponent who hits the Bomb-Blast are damaged");
			}
		} else if (kind == 10 || kind == 11 || kind == 12 || kind == 13) {
			if (ja) {
				arrText.add("レーザーパネル");
				arrText.add("踏むと矢印の方向にレーザーが出ます");
				arrText.add("踏んだ人はダメージを受けません");
				arrText.add("レーザーにぶつかった相手がダメージを受けます");
			} else {
				arrText.add("Laser　pannel");
				arrText.add("A laser appears in the direction of the");
				arrText.add("arrow when you overlap with it");
				arrText.add("The person who stepped it arenot damaged");
				arrText.add("The opponent who hits the Laser are damaged");
			}
		} else if (kind == 14 || kind == 15 || kind == 16) {
			if (ja) {
				arrText.add("ワープ");
				arrText.add("踏むと別のワープ位置へ移動します");
				arrText.add("ワープによって駒の移動方向が変わります");
			} else {
				arrText.add("Warp zone");
				arrText.add("You move to another warp zone when you overlap with it");
				arrText.add("The direction where you go changes by warp");
			}
		} else if (kind == 17) {
			if (ja) {
				arrText.add("バネブロック");
				arrText.add("ぶつかると勢いよく跳ね返ります");
			} else {
				arrText.add("Spring block");
				arrText.add("You bounce like a brick when you hit it");
			}
		} else if (kind == 18) {
			if (ja) {
				arrText.add("硬いブロック");
				arrText.add("ぶつかっても少ししか跳ね返りません");
			} else {
				arrText.add("Hard block");
				arrText.add("You bounce little when you hit it");
			}
		}

		return arrText;
	}

	/**
	 * Uses the same language rule as getObjHelpText, keyed by a wall's flag value instead of an
	 * object kind.
	 */
	private List<String> getWallHelpText(int kind) {
		List<String> arrText = new ArrayList<String>();
		boolean ja = "ja".equals(mLang) ? true : false;

		if (kind == 1) {
			if (ja) {
				arrText.add("炎の壁");
				arrText.add("ぶつかるとダメージを受けます");
			} else {
				arrText.add("Flame wall");
				arrText.add("You are damaged when you hit it");
			}
		} else if (kind == 2) {
			if (ja) {
				arrText.add("バネ壁");
				arrText.add("ぶつかると勢いよく跳ね返ります");
			} else {
				arrText.add("Spring wall");
				arrText.add("You bounce like a brick when you hit it");
			}
		} else if (kind == 3) {
			if (ja) {
				arrText.add("硬い壁");
				arrText.add("ぶつかっても少ししか跳ね返りません");
			} else {
				arrText.add("Hard wall");
				arrText.add("You bounce little when you hit it");
			}
		}

		return arrText;
	}
}
