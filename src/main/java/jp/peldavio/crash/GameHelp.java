/*
 * Shows a help popup that describes a board object or wall when the player holds a touch on it.
 * The touch methods record a press and cancel it if the finger drifts. upDate counts frames while
 * the press is held, then checkTouchObj hit-tests objects first and walls second. On a match it
 * fills up to five text labels from the language-specific text lists, sizes the window and starts
 * a countdown. draw uses that countdown to show the popup and fade it out.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameHelp {
	/**
	 * Number of draw calls the popup stays visible; draw decrements mHelpCount once per call.
	 */
	private static final int OBJ_HELP_COUNT = 180;
	/**
	 * upDate must run more than this many times while held, so the check fires on the 7th call.
	 */
	private static final int TOUCH_OBJ_COUNT = 6;

	private BattleActivity mActivity;
	private BattleView mView;
	private LibFrameText[] mHelpLabel;
	private RectF mWindowRect;
	private Paint mWindowPaint;
	/**
	 * Left, top, right and bottom border strips around the play field, in host screen coordinates.
	 */
	private RectF[] mWallRect = new RectF[4];
	private String mLang;

	private boolean mTouchFlag;
	private int mTouchCount;
	private PointF mTouchPoint = new PointF();
	private PointF mTouchFirstPoint = new PointF();
	/**
	 * Remaining popup frames; 0 means nothing is drawn.
	 */
	private int mHelpCount;

	public GameHelp(BattleView view) {
		mActivity = view.activity;
		mView = view;
		mLang = view.activity.lang;

		// Label 0 is the title at size 50; labels 1 to 4 are body lines at size 26.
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
		mWindowRect = new RectF(80, 200, 720, 420);
		mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWindowPaint.setColor(Color.WHITE);

		mWallRect[0] = new RectF(0, 50, 50, 960);
		mWallRect[1] = new RectF(50, 0, 750, 50);
		mWallRect[2] = new RectF(750, 50, 800, 960);
		mWallRect[3] = new RectF(50, 960, 750, 1010);
	}

	/**
	 * checkTouchObj clears mTouchFlag, so each press triggers at most one check; only touchUp
	 * resets mTouchCount.
	 */
	public void upDate() {
		if (mTouchFlag) {
			mTouchCount++;
			if (mTouchCount > TOUCH_OBJ_COUNT) {
				checkTouchObj();
			}
		}
	}

	/**
	 * The count is decremented before the fade test. Alpha works out to 50 + 5 * count: 200 at
	 * count 30 and 50 at count 0. The window alpha is 50 lower, falling from 150 to 0. Labels
	 * cleared to "" are still drawn, just empty.
	 */
	public void draw(Canvas canvas) {
		if (mHelpCount > 0) {
			mHelpCount--;
			if (mHelpCount <= 30) {
				// fade out during the last frames
				int alpha = 200 - (150 - mHelpCount * 5);
				for (int idx = 0; idx < 5; idx++) {
					mHelpLabel[idx].paint.setAlpha(alpha);
					mHelpLabel[idx].paintStroke.setAlpha(alpha);
				}
				mWindowPaint.setAlpha(alpha - 50);
			}

			canvas.drawRoundRect(mWindowRect, 10, 10, mWindowPaint);

			for (int idx = 0; idx < 5; idx++) {
				mHelpLabel[idx].draw(canvas);
			}
		}
	}

	/**
	 * Stores the caller's PointF objects themselves rather than copies of their coordinates.
	 */
	public void touchFirst(PointF fristPoint, PointF touchPoint) {
		mTouchFlag = true;
		mTouchPoint = touchPoint;
		mTouchFirstPoint = fristPoint;
	}

	/**
	 * Movement of 50 px or more on either axis cancels the press. For example, first (100,100) and
	 * current (130,160) gives dy = 60, so it cancels. The flag stays off until the next
	 * touchFirst.
	 */
	public void touchMove(PointF fristPoint, PointF touchPoint) {
		if (mTouchFlag) {
			float deltaX = Math.abs(fristPoint.x - touchPoint.x);
			float deltaY = Math.abs(fristPoint.y - touchPoint.y);

			// 50ピクセル以上移動したらキャンセル
			if ((deltaX >= 50) || (deltaY >= 50)) {
				mTouchFlag = false;
			} else {
				mTouchPoint = touchPoint;
				mTouchFirstPoint = fristPoint;
			}
		}
	}

	public void touchUp() {
		mTouchFlag = false;
		mTouchCount = 0;
	}

	/**
	 * A hit needs both the first and the current point inside the same rect. An object whose kind
	 * has no text does not stop the search, and objects always take precedence over walls.
	 */
	private void checkTouchObj() {
		mTouchFlag = false;

		for (DataUnit obj : mView.battle.objData) {
			if (obj.delFlag == false) {
				RectF rect;
				if (mView.hostFlag) {
					// The host and the guest see the board differently, so each uses its own rect
					// for the object.
					rect = obj.getRealRect();
				} else {
					rect = obj.getGestRealRect();
				}

				if (rect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y)
						&& rect.contains(mTouchPoint.x, mTouchPoint.y)) {
					List<String> arrText = getObjHelpText(obj.kind);
					int textCount = arrText.size();

					if (textCount != 0) {
						mActivity.playSE(0);
						int alpha = 200;
						for (int idx = 0; idx < 5; idx++) {
							if (idx < textCount) {
								float posY = 260;
								if (idx > 0) {
									posY += (25 + 45 * idx);
								}

								// Resetting alpha here makes a popup opened mid-fade start fully
								// opaque again.
								mHelpLabel[idx].paint.setAlpha(alpha);
								mHelpLabel[idx].paintStroke.setAlpha(alpha);
								mHelpLabel[idx].setCenterText(arrText.get(idx), 400, posY);
							} else {
								// Clears unused lines so text from an earlier, longer popup is not
								// drawn.
								mHelpLabel[idx].text = "";
							}
						}

						// The window bottom grows with the line count: 420 for up to three lines,
						// 450 for four, 480 for five.
						if (textCount == 5) {
							mWindowRect.bottom = 480;
						} else if (textCount == 4) {
							mWindowRect.bottom = 450;
						} else {
							mWindowRect.bottom = 420;
						}
						mWindowPaint.setAlpha(150);

						// Restarts the countdown even if a popup is already showing.
						mHelpCount = OBJ_HELP_COUNT;

						return;
					}
				}
			}
		}

		for (int idx = 0; idx < 4; idx++) {
			RectF rect;
			if (mView.hostFlag) {
				rect = mWallRect[idx];
			} else {
				// For the guest, wall idx is hit-tested against the opposite strip: 0 with 2, 1
				// with 3. The kind is still read from wallFlag[idx].
				rect = mWallRect[(idx + 2) % 4];
			}

			if (rect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y)
					&& rect.contains(mTouchPoint.x, mTouchPoint.y)) {
				// 表示
				int kind = mView.battle.wallFlag[idx];
				List<String> arrText = getWallHelpText(kind);
				int textCount = arrText.size();

				if (textCount != 0) {
					mActivity.playSE(0);
					int alpha = 200;
					for (int idx2 = 0; idx2 < 5; idx2++) {
						if (idx2 < textCount) {
							float posY = 260;
							if (idx2 > 0) {
								posY += (25 + 45 * idx2);
							}

							mHelpLabel[idx2].paint.setAlpha(alpha);
							mHelpLabel[idx2].paintStroke.setAlpha(alpha);
							mHelpLabel[idx2].setCenterText(arrText.get(idx2), 400, posY);
						} else {
							mHelpLabel[idx2].text = "";
						}
					}

					if (textCount == 5) {
						mWindowRect.bottom = 480;
					} else if (textCount == 4) {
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
	}

	/**
	 * Returns the title first, then the body lines, in Japanese when mLang is "ja" and in English
	 * otherwise. Unknown kinds return an empty list, which makes checkTouchObj keep searching.
	 * Kinds 2 and 10 to 13 produce five English lines, the label maximum.
	 */
	private List<String> getObjHelpText(int kind) {
		// 戻り値
		List<String> text = new ArrayList<>();

		boolean jp = "ja".equals(mLang);

		if (kind == 1) {
			if (jp) {
				text.add("木");
				text.add("ぶつかると跳ね返ります。");
			} else {
				text.add("Tree");
				text.add("You bounce when you hit it");
			}
		} else if (kind == 2) {
			if (jp) {
				text.add("樽");
				text.add("ぶつかると跳ね返ります。数回ぶつかると壊すことができます。");
				text.add("壊すと何か出てくるかも・・・");
			} else {
				text.add("Barrel");
				text.add("You bounce when you hit it.");
				text.add("You can break a barrel when you crash");
				text.add("When you hit on it several times");
				text.add("A lucky thing may happen when you break it");
			}
		} else if (kind == 3) {
			if (jp) {
				text.add("速度DOWN床");
				text.add("踏むと移動速度が下がります");
			} else {
				text.add("Speed down floor");
				text.add("Your speed decreases when you overlap with it");
			}
		} else if (kind == 4) {
			if (jp) {
				text.add("速度UP床");
				text.add("踏むと移動速度が上がります");
			} else {
				text.add("Speed up floor");
				text.add("Your speed rises up when you overlap with it");
			}
		} else if (kind == 5) {
			if (jp) {
				text.add("トゲ");
				text.add("当たるとダメージを受けます");
				text.add("ぶつかる事で動かせます");
			} else {
				text.add("Needle");
				text.add("You are damaged when you hit it");
				text.add("You can move needle when you hit it");
			}
		} else if (kind == 6) {
			if (jp) {
				text.add("ハート");
				text.add("取るとHPが30%回復します");
			} else {
				text.add("Portion");
				text.add("Your HP gauges are replenished when you get it");
			}
		} else if (kind == 7) {
			if (jp) {
				text.add("炎");
				text.add("当たるとダメージを受けます");
			} else {
				text.add("Flame");
				text.add("You damaged when hit it");
			}
		} else if (kind == 8) {
			if (jp) {
				text.add("攻撃UP剣");
				text.add("攻撃力が30%上昇します");
			} else {
				text.add("Strength up sword");
				text.add("Attack will rise 30%");
			}
		} else if (kind == 9) {
			if (jp) {
				text.add("パネル (爆弾)");
				text.add("踏むと爆弾が爆発します");
				text.add("踏んだ人はダメージを受けません");
				text.add("爆風にぶつかった相手がダメージを受けます。");
			} else {
				text.add("Bomb　pannel");
				text.add("A bomb explodes when you overlap with it");
				text.add("The person who stepped it are not damaged");
				text.add("The opponent who hits the Bomb-Blast are damaged");
			}
		} else if ((kind == 10) || (kind == 11) || (kind == 12) || (kind == 13)) {
			if (jp) {
				text.add("レーザーパネル");
				text.add("踏むと矢印の方向にレーザーが出ます");
				text.add("踏んだ人はダメージを受けません");
				text.add("レーザーにぶつかった相手がダメージを受けます");
			} else {
				text.add("Laser　pannel");
				text.add("A laser appears in the direction of the");
				text.add("arrow when you overlap with it");
				text.add("The person who stepped it arenot damaged");
				text.add("The opponent who hits the Laser are damaged");
			}
		} else if ((kind == 14) || (kind == 15) || (kind == 16)) {
			if (jp) {
				text.add("ワープ");
				text.add("踏むと別のワープ位置へ移動します");
				text.add("ワープによって駒の移動方向が変わります");
			} else {
				text.add("Warp zone");
				text.add("You move to another warp zone when you overlap with it");
				text.add("The direction where you go changes by warp");
			}
		} else if (kind == 17) {
			if (jp) {
				text.add("バネブロック");
				text.add("ぶつかると勢いよく跳ね返ります");
			} else {
				text.add("Spring block");
				text.add("You bounce like a brick when you hit it");
			}
		} else if (kind == 18) {
			if (jp) {
				text.add("硬いブロック");
				text.add("ぶつかっても少ししか跳ね返りません");
			} else {
				text.add("Hard block");
				text.add("You bounce little when you hit it");
			}
		}

		return	text;
	}

	/**
	 * Only wall kinds 1 to 3 have text; any other value gives an empty list, so no popup appears
	 * for that wall.
	 */
	private List<String> getWallHelpText(int kind) {
		// 戻り値
		List<String> text = new ArrayList<>();

		boolean jp = "ja".equals(mLang);

		if (kind == 1) {
			if (jp) {
				text.add("炎の壁");
				text.add("ぶつかるとダメージを受けます");
			} else {
				text.add("Flame wall");
				text.add("You are damaged when you hit it");
			}
		} else if (kind == 2) {
			if (jp) {
				text.add("バネ壁");
				text.add("ぶつかると勢いよく跳ね返ります");
			} else {
				text.add("Spring wall");
				text.add("You bounce like a brick when you hit it");
			}
		} else if (kind == 3) {
			if (jp) {
				text.add("硬い壁");
				text.add("ぶつかっても少ししか跳ね返りません");
			} else {
				text.add("Hard wall");
				text.add("You bounce little when you hit it");
			}
		}

		return	text;
	}

}
