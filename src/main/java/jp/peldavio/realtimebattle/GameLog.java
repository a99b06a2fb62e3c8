/*
 * Turns battle actions and status events into colored, centered text lines, and draws them as a
 * scrolling log over a translucent panel. The setBattleLog overloads build action messages into a
 * pending list. addSubList later moves them in order through setLogList, which measures each
 * segment, fixes its screen position and grows or scrolls the panel. Status and
 * simultaneous-action messages skip the pending list and are placed at once. Each frame, draw
 * replays the placed entries and shows only the newest ten unless the expanded view is on, and
 * touchUp toggles that view when the panel is tapped. Message language follows the activity's lang
 * value: "ja" selects Japanese and any other value selects English.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class GameLog {
	/**
	 * Count of entries placed by setLogList. It rises with every addition to mLogList, so it
	 * always equals that list's size, and it drives row height, scrolling and the ten-row limit.
	 */
	private int mLogNum;
	/**
	 * Placed entries. Each is a fresh DataLog that holds the copied text and colors plus a
	 * computed position for every segment.
	 */
	private List<DataLog> mLogList = new ArrayList<DataLog>();
	/**
	 * Pending lines built by the setBattleLog overloads. Nothing here is drawn until addSubList
	 * moves it into mLogList.
	 */
	private List<DataLog> mSubLogList = new ArrayList<DataLog>();
	/**
	 * Unscaled row pitch. It is multiplied by mScaleY wherever it becomes a pixel value.
	 */
	private static final int LOG_HEIGHT = 40;
    /**
     * Vertical offset added to every entry when drawing. It stays zero up to ten entries, then
     * moves up one row per extra entry so the newest row stays at the panel bottom.
     */
    private float mLogScrollY;

    private String mLang;
    final static int LOG_DAMAGE = 0;
    final static int LOG_SIM_ATK = 1;
    /**
     * Panel rectangle in screen pixels, used for drawing; its bottom grows with the entry count.
     */
    private RectF mLogBackDst;
    /**
     * The same panel in unscaled units, kept in step with mLogBackDst and used only for touch hit
     * tests.
     */
    private Rect mLogBackRect;
    private Paint mLogBackPaint;
    private Paint mLogBack2Paint;
    private BattleView mView;
	private int colorMy = Color.rgb(200, 200, 255);
	private int colorEnemy = Color.rgb(255, 200, 200);
	private int colorRed = Color.rgb(255, 80, 80);
	private int colorGreen = Color.rgb(0, 255, 0);
	private int colorYellow = Color.rgb(255, 255, 30);
	private int colorPurple = Color.rgb(240, 30, 220);
    private float mScreenX;
	private float mScaleX;
	private float mScaleY;
	private float mScaleSmall;
	private Paint mLogPaint;
    /**
     * Scratch rectangle reused while the screen shakes, so mLogBackDst itself is never moved.
     */
    private RectF mShakeDst = new RectF();
	/**
	 * Gap in pixels between the last segment's baseline and the divider drawn under an entry
	 * flagged by setLine.
	 */
	private float lineBottom;
	private Paint mLinePaint;
	/**
	 * Expanded view flag. When set, draw shows every entry shifted down and uses the darker panel
	 * paint.
	 */
	boolean bigLog;

	/**
	 * Copies the view's scales, screen width and language once, so later changes to those view
	 * fields do not reach this log.
	 */
	public GameLog(BattleView battleView) {
		mView = battleView;
		mScaleX = mView.scaleX;
		mScaleY = mView.scaleY;
		mScaleSmall = mView.scaleSmall;
		mScreenX = mView.screenX;
		mLang = mView.activity.lang;

		// The panel starts 840 units wide and zero high, so it is invisible until setLogList gives
		// it height.
		mLogBackDst = new RectF(0, 0, 840 * mScaleX, 0);
		mLogBackRect = new Rect(0, 0, 840, 0);
		mLogBackPaint = new Paint();
		mLogBackPaint.setColor(Color.argb(150, 30, 30, 30));
		mLogBack2Paint = new Paint();
		mLogBack2Paint.setColor(Color.argb(220, 30, 30, 30));
	    mLogPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // Text is sized with the small scale while rows are spaced with mScaleY, so line spacing
	    // and glyph size scale independently.
	    mLogPaint.setTextSize(26 * mScaleSmall);
	    mLogPaint.setTypeface(Typeface.DEFAULT_BOLD);
	    lineBottom = 10 * mScaleY;
	    mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mLinePaint.setColor(Color.argb(220, 150, 150, 150));
	    mLinePaint.setStrokeWidth(3 * mScaleSmall);
	}
	public void upDatePos() {
	}
	public void upDate() {
	}
	/**
	 * Draws the panel, then every segment of each visible entry at its stored position plus the
	 * scroll offset. Normally the loop starts at mLogNum - 10, so with 13 entries indices 3 to 12
	 * are drawn; earlier entries would sit above the panel top because of the negative scroll. In
	 * the expanded view all entries are drawn 560 scaled units lower. For example, with 12 entries
	 * the first lands at (30 - 80 + 560) * scaleY = 510 * scaleY, inside the 960-unit panel.
	 */
	public void draw(Canvas canvas) {
		int num = 0;
		int end = mLogList.size();
		// only the last 10 entries fit in the normal log area
		if (mLogNum > 10) {
			num += mLogNum - 10;
		}
		float fix = 0;
		Paint backPaint = mLogBackPaint;
		if (bigLog == true) {
			fix = 560 * mScaleY;
			num = 0;
			backPaint = mLogBack2Paint;
		}
		RectF backDst = mLogBackDst;
		// While shaking, the same horizontal offset moves the panel (through the scratch
		// rectangle), every text segment and the divider lines together, so the log shakes as one
		// block.
		float shakeX = 0;
		if (mView.shakeX != 0) {
			shakeX = mView.shakeX * mScaleX;
			mShakeDst.left = backDst.left + mView.shakeX * mScaleX;
			mShakeDst.top = backDst.top;
			mShakeDst.right = backDst.right + mView.shakeX * mScaleX;
			mShakeDst.bottom = backDst.bottom;
			backDst = mShakeDst;
		}
		// The panel is drawn before the text so the translucent background sits behind it.
		canvas.drawRect(backDst, backPaint);
	    for (int i = num; i < end; i++) {
	    	DataLog log = mLogList.get(i);
	    	for (int j = 0; j < log.arrText.size(); j++) {
	    		String text = log.arrText.get(j);
	    		PointF pos = log.pos.get(j);
	    		mLogPaint.setColor(log.arrColor.get(j));
	    		float y = pos.y + mLogScrollY + fix;
	    		canvas.drawText(text, pos.x + shakeX, y, mLogPaint);
	    		// A flagged entry gets a single full-width divider, drawn once after its last
	    		// segment, lineBottom below that segment's baseline.
	    		if (log.lineFlag == true) {
		    		if (j == log.arrText.size() - 1) {
		    			y += lineBottom;
	    				canvas.drawLine(shakeX, y, mScreenX + shakeX, y, mLinePaint);
		    		}
	    		}
	    	}
	    }
	}
	/**
	 * Counts as a tap on the panel only when both the press point and the release point lie inside
	 * the unscaled panel rectangle. The expanded view can toggle only once more than ten entries
	 * exist. It sets the panel to 960 units high, or back to 400, which is the height reached
	 * after ten entries. The view's touch state is reset for any tap inside the panel, even when
	 * nothing toggles.
	 */
	public void touchUp(Point touchFirstPoint, Point touchPoint) {
		if (mLogBackRect.contains(touchFirstPoint.x, touchFirstPoint.y)) {
			if (mLogBackRect.contains(touchPoint.x, touchPoint.y)) {
				if (mLogNum > 10) {
					bigLog = !bigLog;
					if (bigLog == true) {
						mLogBackDst.bottom = 960 * mScaleY;
						mLogBackRect.bottom = 960;
					} else {
						mLogBackDst.bottom = 400 * mScaleY;
						mLogBackRect.bottom = 400;
					}
				}
				mView.resetTouch();
			}
		}
	}
	/**
	 * Marks the newest placed entry, not a pending one. setLogList copies only text, colors and
	 * positions, so a flag set on a pending line would be lost; call this after addSubList for the
	 * divider to follow the latest batch. Does nothing when no entry has been placed yet.
	 */
	public void setLine() {
    	if (mLogList.size() > 0) {
        	int i = mLogList.size() - 1;
			mLogList.get(i).lineFlag = true;
    	}
	}
	/**
	 * Placed immediately, so it appears before any lines still waiting in the pending list.
	 */
	public void setSimLog() {
		DataLog log = new DataLog();
		if ("ja".equals(mLang)) {
			log.add("同時に行動した！");
		} else {
			log.add("simultaneous action!");
		}
		setLogList(log);
	}
	/**
	 * Dispatches on the command's kind field. The paired overload sometimes passes the name field
	 * as the kind instead.
	 */
	public void setBattleLog(DataAction cmd) {
		int kind = cmd.kind;
		setBattleLog(kind, cmd);
	}
	/**
	 * Appends the pending lines for one action. The kind selects attack (0), defend (1), evade
	 * (2), heal (3), SP gauge charge (4), special attack (5) or item use (6); any other kind adds
	 * nothing. User and target are looked up by index in the view's unit data, so both indices
	 * must be valid there.
	 */
	private void setBattleLog(int kind, DataAction cmd) {
		int userIdx = cmd.userIdx;
		int targetIdx = cmd.targetIdx;
		int damage = cmd.damage;
		DataLog log = null;
    	String dmgTxt = String.valueOf(damage);
    	// The sign is dropped for display, e.g. -120 is shown as "120".
    	if (damage < 0) {
        	dmgTxt = String.valueOf(-damage);
    	}
    	// 9999990 marks a missed attack
    	if (damage == 9999990) {
    		dmgTxt = "MISS";
    	}
		// Unit 0's name gets the player color and unit 1's the enemy color. When a unit targets
		// itself, both names take that unit's color.
		int userColor = colorMy;
		int targetColor = colorEnemy;
		if (userIdx == 1) {
			userColor = colorEnemy;
			targetColor = colorMy;
		}
		if (userIdx == targetIdx) {
			if (userIdx == 0) {
				userColor = colorMy;
				targetColor = colorMy;
			} else {
				userColor = colorEnemy;
				targetColor = colorEnemy;
			}
		}
		DataUnit user = mView.unit.unitData[userIdx];
		DataUnit target = mView.unit.unitData[targetIdx];

		if (kind == 0) {
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add(user.name, userColor);
				log.add("は攻撃した");
				mSubLogList.add(log);
				// The shield note and reduction are skipped on a miss, which also keeps "MISS"
				// away from Integer.parseInt. Shield level 2 divides the shown number by three and
				// any other positive level by two, with integer division: 90 becomes "30" or "45",
				// and 7 becomes "2" or "3".
				if(target.shield > 0 && damage != 9999990) {
					log = new DataLog();
					log.add(target.name, targetColor);
					log.add("の防御効果によりダメージが半減した");
					mSubLogList.add(log);
					if(target.shield == 2) {
						dmgTxt = String.valueOf(Integer.parseInt(dmgTxt) / 3);
					} else {
						dmgTxt = String.valueOf(Integer.parseInt(dmgTxt) / 2);
					}
				}
				log = new DataLog();
				log.add(target.name, targetColor);
				log.add("に");
				log.add(dmgTxt, colorRed);
				log.add("ダメージ");
				mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(user.name, userColor);
				log.add(" attacked.");
				mSubLogList.add(log);
				if(target.shield > 0 && damage != 9999990) {
					log = new DataLog();
					log.add("as a result of ");
					log.add(target.name, targetColor);
					log.add("'s defensive effect, damage was down by half.");
					mSubLogList.add(log);
					if(target.shield == 2) {
						dmgTxt = String.valueOf(Integer.parseInt(dmgTxt) / 3);
					} else {
						dmgTxt = String.valueOf(Integer.parseInt(dmgTxt) / 2);
					}
				}
				// The English line puts the damage number first and the target name last, the
				// reverse of the Japanese word order.
				log = new DataLog();
				log.add(dmgTxt, colorRed);
				log.add(" points of damage to ");
				log.add(target.name, targetColor);
				mSubLogList.add(log);
			}
		}
		else if (kind == 1) {
			if ("ja".equals(mLang)) {
    			log = new DataLog();
    			log.add(target.name, targetColor);
    			log.add("は");
    			log.add("防御した");
    			mSubLogList.add(log);
			} else {
    			log = new DataLog();
    			log.add(target.name, targetColor);
    			log.add(" defended.");
    			mSubLogList.add(log);
			}
		}
		else if (kind == 2) {
			if ("ja".equals(mLang)) {
    			log = new DataLog();
    			log.add(target.name, targetColor);
    			log.add("は");
    			log.add("回避した");
    			mSubLogList.add(log);
			} else {
    			log = new DataLog();
    			log.add(target.name, targetColor);
    			log.add(" evaded.");
    			mSubLogList.add(log);
			}
		}
		else if (kind == 3) {
			if ("ja".equals(mLang)) {
    			log = new DataLog();
    			log.add(target.name, targetColor);
    			log.add("は");
    			log.add(dmgTxt, colorGreen);
    			log.add("回復した");
    			mSubLogList.add(log);
			} else {
				log = new DataLog();
    			log.add(dmgTxt, colorGreen);
    			log.add(" points of heal to ");
    			log.add(target.name, targetColor);
    			mSubLogList.add(log);
			}
		}
		else if (kind == 4) {
			// The percentage is fixed text and is not derived from the command.
			String sklPercent = "50%";
			if ("ja".equals(mLang)) {
    			log = new DataLog();
    			log.add(target.name, targetColor);
    			log.add("の必殺ゲージが");
    			log.add(sklPercent, colorGreen);
    			log.add("増加した");
    			mSubLogList.add(log);
			} else {
				log = new DataLog();
    			log.add(target.name, targetColor);
				log.add(" charged SP power gauge by ");
    			log.add(sklPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if (kind == 5) {
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add(user.name, userColor);
				log.add("は必殺攻撃を繰り出した");
				mSubLogList.add(log);
				// For a special attack the shield only adds a note; the shown damage is not
				// reduced.
				if(target.shield > 0) {
					log = new DataLog();
					log.add("必殺攻撃により防御効果が無効化された！");
					mSubLogList.add(log);
				}
				log = new DataLog();
				log.add(target.name, targetColor);
				log.add("に");
				log.add(dmgTxt, colorRed);
				log.add("ダメージ");
				mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(user.name, userColor);
				log.add(" unleashed special power.");
				mSubLogList.add(log);
				if(target.shield > 0) {
					log = new DataLog();
					log.add("Defensive effect was invalidated by SP power.");
					mSubLogList.add(log);
				}
				log = new DataLog();
    			log.add(dmgTxt, colorRed);
				log.add(" points of damage to ");
				log.add(target.name, targetColor);
				mSubLogList.add(log);
			}
		}
		else if (kind == 6) {
			// For item use the command's name field carries the item number. It picks both the
			// displayed item name and the follow-up line below.
			int itemNum = cmd.name;
			String itemName = mView.itemBox.getItemName(itemNum);
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add(user.name, userColor);
	    		log.add("は");
	    		log.add(itemName, colorYellow);
	    		log.add("を使用した");
	    		mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(user.name, userColor);
				log.add(" used ");
				log.add(itemName, colorYellow);
				mSubLogList.add(log);
			}
			// Item 1 adds a heal line, 3 a turn gauge line, 5 an SP gauge line, 7 and 8 a damage
			// line, 15 a gauge swap line and 16 a cure line. Items 2, 4, 6, 9, 10, 12, 13, 14 and
			// any other number show only the usage line.
			if (itemNum == 1) {
				if ("ja".equals(mLang)) {
	    			log = new DataLog();
	    			log.add(target.name, targetColor);
	    			log.add("は");
	    			log.add(dmgTxt, colorGreen);
	    			log.add("回復した");
	    			mSubLogList.add(log);
				} else {
					log = new DataLog();
	    			log.add(dmgTxt, colorGreen);
	    			log.add(" points of heal to ");
	    			log.add(target.name, targetColor);
	    			mSubLogList.add(log);
				}
			}
			else if (itemNum == 2) {
			}
			else if (itemNum == 3) {
				String actPercent = "30%";
				if ("ja".equals(mLang)) {
	    			log = new DataLog();
	    			log.add(target.name, targetColor);
	    			log.add("の行動力が");
	    			log.add(actPercent, colorGreen);
	    			log.add("増加した");
	    			mSubLogList.add(log);
				} else {
					log = new DataLog();
	    			log.add(target.name, targetColor);
					log.add(" charged turn gauge by ");
	    			log.add(actPercent, colorGreen);
					mSubLogList.add(log);
				}
			}
			else if (itemNum == 4) {
			}
			else if (itemNum == 5) {
				String sklPercent = "30%";
				if ("ja".equals(mLang)) {
	    			log = new DataLog();
	    			log.add(target.name, targetColor);
	    			log.add("の必殺ゲージが");
	    			log.add(sklPercent, colorGreen);
	    			log.add("増加した");
	    			mSubLogList.add(log);
				} else {
					log = new DataLog();
	    			log.add(target.name, targetColor);
					log.add(" charged SP power gauge by ");
	    			log.add(sklPercent, colorGreen);
					mSubLogList.add(log);
				}
			}
			else if (itemNum == 6) {
			}
			else if (itemNum == 7 || itemNum == 8) {
				if ("ja".equals(mLang)) {
	    			log = new DataLog();
	    			log.add(target.name, targetColor);
	    			log.add("に");
	    			log.add(dmgTxt, colorRed);
	    			log.add("ダメージ");
	    			mSubLogList.add(log);
				} else {
					log = new DataLog();
	    			log.add(dmgTxt, colorRed);
	    			log.add(" points of damage to ");
	    			log.add(target.name, targetColor);
					mSubLogList.add(log);
				}
			}
			else if (itemNum == 9 || itemNum == 10 || itemNum == 12 || itemNum == 13 || itemNum == 14) {
			}
			else if (itemNum == 15) {
				if ("ja".equals(mLang)) {
					log = new DataLog();
					log.add("お互いの必殺ゲージが入れ替わった！");
					mSubLogList.add(log);
				} else {
					log = new DataLog();
					log.add("swiped each SP gauge!");
					mSubLogList.add(log);
				}
			}
			else if (itemNum == 16) {
				String allPercent = "100%";
				if ("ja".equals(mLang)) {
					log = new DataLog();
					log.add(target.name, targetColor);
					log.add("の状態異常が治り、全ゲージが");
					log.add(allPercent, colorGreen);
					log.add("増加した");
					mSubLogList.add(log);
				} else {
					log = new DataLog();
					log.add(target.name, targetColor);
					log.add("healed bad status! and all gauge by");
					log.add(allPercent, colorGreen);
					mSubLogList.add(log);
				}
			}
		}
	}
	/**
	 * Logs two commands resolved together. Each side's action code is its name field, replaced by
	 * 6 for an item use, and each pair of codes selects a fixed sequence of pending lines. For
	 * mixed pairs, one ordering is written out and the other swaps the arguments and recurses, so
	 * names and colors follow the swapped roles. Pairs with no branch, such as codes outside 0 to
	 * 6, add nothing.
	 */
	public void setBattleLog(DataAction cmdA, DataAction cmdB) {
		DataLog log = null;
		int A = cmdA.name;
		int B = cmdB.name;
		if (cmdA.kind == 6) {
			A = cmdA.kind;
		}
		if (cmdB.kind == 6) {
			B = cmdB.kind;
		}
		DataUnit aData = mView.unit.unitData[cmdA.userIdx];
		DataUnit bData = mView.unit.unitData[cmdB.userIdx];
		int aColor = colorMy;
		int bColor = colorEnemy;
    	// Colors follow cmdA's unit: if its idx is 1, A's name gets the enemy color and B's the
    	// player color.
    	if(aData.idx == 1) {
			aColor = colorEnemy;
			bColor = colorMy;
    	}
    	// B's damage text is prepared here because the branches where B uses a special attack
    	// write B's damage line directly. They do not go through the single-command overload, e.g.
    	// -300 shows as "300" and 9999990 as "MISS".
    	int damageB = cmdB.damage;
    	String dmgTxtB = String.valueOf(damageB);
    	if (damageB < 0) {
        	dmgTxtB = String.valueOf(-damageB);
    	}
    	if (damageB == 9999990) {
    		dmgTxtB = "MISS";
    	}
		// Attack against attack: a 1.5x note comes first, then both attacks in A, B order. The
		// name field is passed as the kind, so these calls never read cmd.kind.
		if(A == 0 && B == 0) {
			if ("ja".equals(mLang)) {
    			log = new DataLog();
    			log.add("通常の1.5倍ダメージ！");
    			mSubLogList.add(log);
			} else {
    			log = new DataLog();
    			log.add("damage is 1.5 times higher than normal.");
    			mSubLogList.add(log);
			}
			setBattleLog(cmdA.name, cmdA);
			setBattleLog(cmdB.name, cmdB);
		}
		else if(A == 0 && B == 1) {
			setBattleLog(cmdB);
			setBattleLog(cmdA);
			String actPercent = "40%";
	    	String sklPercent = "25%";
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add("攻撃を防ぎ、");
	    		log.add(bData.name, bColor);
	    		log.add("の行動力が");
	    		log.add(actPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
				log = new DataLog();
				log.add("攻撃を防ぎ、");
				log.add(bData.name, bColor);
				log.add("の必殺ゲージが");
				log.add(sklPercent, colorGreen);
				log.add("増加した");
				mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add(" defended attack and charged turn gauge by ");
				log.add(actPercent, colorGreen);
				mSubLogList.add(log);
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add(" defended attack and charged SP power gauge by ");
				log.add(sklPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if(A == 1 && B == 0) {
			// Mirrored pair: swapping the arguments reuses the branch above with B's command as
			// the first one, so roles and colors are recomputed from the swapped units.
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 1 && B == 1) {
			setBattleLog(cmdA);
			setBattleLog(cmdB);
			String actPercent = "40%";
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add("同時行動により強い防御効果が発動！");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add("お互いの行動ゲージが");
	    		log.add(actPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add("strong defensive effect occured by simultaneous action!");
				mSubLogList.add(log);
				log = new DataLog();
				log.add("They charged their turn gauge by ");
				log.add(actPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if(A == 0 && B == 4) {
			setBattleLog(cmdA);
			String sklPercent = "70%";
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add("攻撃を受け");
	    		log.add(bData.name, bColor);
	    		log.add("の必殺ゲージが");
	    		log.add(sklPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add(" was attacked and charged SP power gauge by ");
				log.add(sklPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if(A == 4 && B == 0) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 1 && B == 4) {
			setBattleLog(cmdA);
			String actPercent = "40%";
	    	String sklPercent = "70%";
			if ("ja".equals(mLang)) {
		    	log = new DataLog();
		    	log.add("同時行動により");
		    	log.add(bData.name, bColor);
		    	log.add("の必殺ゲージが");
		    	log.add(sklPercent, colorGreen);
		    	log.add("増加した");
		    	mSubLogList.add(log);
		    	log = new DataLog();
		    	log.add(aData.name, aColor);
		    	log.add("の行動力が");
		    	log.add(actPercent, colorGreen);
		    	log.add("増加した");
		    	mSubLogList.add(log);
			} else {
		    	log = new DataLog();
		    	log.add("Simultaneous action and ");
		    	log.add(bData.name, bColor);
		    	log.add(" charged SP power gauge by ");
		    	log.add(sklPercent, colorGreen);
		    	mSubLogList.add(log);
		    	log = new DataLog();
		    	log.add(aData.name, aColor);
		    	log.add(" charged turn gauge by ");
		    	log.add(actPercent, colorGreen);
		    	mSubLogList.add(log);
			}
		}
		else if(A == 4 && B == 1) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 4 && B == 4) {
	    	String sklPercent = "70%";
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add("同時行動により");
	    		log.add(aData.name, aColor);
	    		log.add("の必殺ゲージが");
	    		log.add(sklPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add("同時行動により");
	    		log.add(bData.name, bColor);
	    		log.add("の必殺ゲージが");
	    		log.add(sklPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
			} else {
	    		log = new DataLog();
	    		log.add("Simultaneous action and ");
	    		log.add(aData.name, aColor);
	    		log.add(" charged SP power gauge by ");
	    		log.add(sklPercent, colorGreen);
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add("Simultaneous action and ");
	    		log.add(bData.name, bColor);
	    		log.add(" charged SP power gauge by ");
	    		log.add(sklPercent, colorGreen);
	    		mSubLogList.add(log);
			}
		}
		else if(A == 0 && B == 2) {
			String actPercent = "20%";
			String sklPercent = "50%";
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add(aData.name, aColor);
	    		log.add("は攻撃した");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add(bData.name, bColor);
	    		log.add("は回避した");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add("攻撃をかわし、");
	    		log.add(bData.name, bColor);
	    		log.add("の行動力が");
	    		log.add(actPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add("攻撃をかわし、");
	    		log.add(bData.name, bColor);
	    		log.add("の必殺ゲージが");
	    		log.add(sklPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
			} else {
	    		log = new DataLog();
	    		log.add(aData.name, aColor);
	    		log.add(" attacked.");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add(bData.name, bColor);
	    		log.add(" evaded.");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add(bData.name, bColor);
	    		log.add(" evaded attack and charged turn gauge by ");
	    		log.add(actPercent, colorGreen);
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add(bData.name, bColor);
	    		log.add(" evaded attack and charged SP power gauge by ");
	    		log.add(sklPercent, colorGreen);
	    		mSubLogList.add(log);
			}
		}
		else if(A == 2 && B == 0) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 1 && B == 2) {
			setBattleLog(cmdA);
			setBattleLog(cmdB);
			String actPercent = "99%";
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add("お互いの行動ゲージが");
				log.add(actPercent, colorGreen);
				log.add("増加した");
				mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add("They charged their turn gauge by ");
				log.add(actPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if(A == 2 && B == 1) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 4 && B == 2) {
			setBattleLog(cmdB);
			String sklPercent = "70%";
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add("同時行動により");
				log.add(aData.name, aColor);
				log.add("の必殺ゲージが");
	    		log.add(sklPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
			} else {
	    		log = new DataLog();
	    		log.add("Simultaneous action and ");
				log.add(aData.name, aColor);
				log.add(" charged SP power gauge by ");
	    		log.add(sklPercent, colorGreen);
	    		mSubLogList.add(log);
			}
		}
		else if(A == 2 && B == 4) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 2 && B == 2) {
			setBattleLog(cmdA);
			setBattleLog(cmdB);
			String actPercent = "99%";
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add("お互いの行動ゲージが");
				log.add(actPercent, colorGreen);
				log.add("増加した");
				mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add("They charged their turn gauge by ");
				log.add(actPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if(A == 0 && B == 5) {
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add(bData.name, bColor);
	    		log.add("は必殺攻撃を繰り出した");
	    		mSubLogList.add(log);
	    		log = new DataLog();
	    		log.add("必殺攻撃により");
				log.add(aData.name, aColor);
				log.add("の行動が妨害された！");
	    		mSubLogList.add(log);
				log = new DataLog();
				log.add("通常の1.5倍ダメージ！");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add("に");
	    		log.add(dmgTxtB, colorRed);
	    		log.add("ダメージ");
	    		mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add(" unleashed special power.");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add("'s action was thwarted by SP power!");
				mSubLogList.add(log);
				log = new DataLog();
				log.add("damage is 1.5 times higher than normal.");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(dmgTxtB, colorRed);
				log.add(" points of damage to ");
				log.add(aData.name, aColor);
				mSubLogList.add(log);
			}
		}
		else if(A == 5 && B == 0) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 1 && B == 5) {
			setBattleLog(cmdA);
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add("は必殺攻撃を繰り出した");
				mSubLogList.add(log);
				log = new DataLog();
				log.add("必殺攻撃により防御効果が無効化された！");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add("に");
				log.add(dmgTxtB, colorRed);
				log.add("ダメージ");
				mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add(" unleashed special power.");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add("Defensive effect was invalidated by SP power.");
				mSubLogList.add(log);
				log = new DataLog();
    			log.add(dmgTxtB, colorRed);
				log.add(" points of damage to ");
				log.add(aData.name, aColor);
				mSubLogList.add(log);
			}
		}
		else if(A == 5 && B == 1) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 4 && B == 5) {
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add("は必殺攻撃を繰り出した");
				mSubLogList.add(log);
				log = new DataLog();
				log.add("必殺攻撃により");
				log.add(aData.name, aColor);
				log.add("の行動が妨害された！");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add("に");
	    		log.add(dmgTxtB, colorRed);
	    		log.add("ダメージ");
	    		mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add(" unleashed special power.");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add("Defensive effect was invalidated by SP power.");
				mSubLogList.add(log);
				log = new DataLog();
    			log.add(dmgTxtB, colorRed);
				log.add(" points of damage to ");
				log.add(aData.name, aColor);
				mSubLogList.add(log);
			}
		}
		else if(A == 5 && B == 4) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 2 && B == 5) {
			String actPercent = "20%";
			String sklPercent = "50%";
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add("は必殺攻撃を繰り出した");
				mSubLogList.add(log);
				setBattleLog(cmdA);
				log = new DataLog();
				log.add("攻撃をかわし、");
				log.add(aData.name, aColor);
				log.add("の行動力が");
				log.add(actPercent, colorGreen);
				log.add("増加した");
				mSubLogList.add(log);
				log = new DataLog();
	    		log.add("攻撃をかわし、");
	    		log.add(aData.name, aColor);
	    		log.add("の必殺ゲージが");
	    		log.add(sklPercent, colorGreen);
	    		log.add("増加した");
	    		mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(bData.name, bColor);
				log.add(" unleashed special power.");
				mSubLogList.add(log);
				setBattleLog(cmdA);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add(" evaded attack and charged turn gauge by ");
				log.add(actPercent, colorGreen);
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add(" evaded attack and charged SP power gauge by ");
				log.add(sklPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if(A == 5 && B == 2) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 5 && B == 5) {
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add("通常の1.5倍ダメージ！");
				mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add("damage is 1.5 times higher than normal.");
				mSubLogList.add(log);
			}
			setBattleLog(cmdA.name, cmdA);
			setBattleLog(cmdB.name, cmdB);
		}
		else if(A == 0 && B == 3) {
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add(aData.name, aColor);
	    		log.add("は攻撃した");
	    		mSubLogList.add(log);
				setBattleLog(cmdB);
	    		log = new DataLog();
	    		log.add(aData.name, aColor);
	    		log.add("の攻撃が無効化された");
	    		mSubLogList.add(log);
			} else {
	    		log = new DataLog();
	    		log.add(aData.name, aColor);
	    		log.add(" attacked.");
	    		mSubLogList.add(log);
				setBattleLog(cmdB);
	    		log = new DataLog();
	    		log.add(aData.name, aColor);
	    		log.add("'s attack was invalidated.");
	    		mSubLogList.add(log);
			}
		}
		else if(A == 3 && B == 0) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 1 && B == 3) {
			String actPercent = "40%";
			setBattleLog(cmdB);
			setBattleLog(cmdA);
			if ("ja".equals(mLang)) {
				log = new DataLog();
				log.add("同時行動により強い防御効果が発動！");
				mSubLogList.add(log);
		    	log = new DataLog();
		    	log.add(aData.name, aColor);
		    	log.add("の行動力が");
		    	log.add(actPercent, colorGreen);
		    	log.add("増加した");
		    	mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add("strong defensive effect occured by simultaneous action!");
				mSubLogList.add(log);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add(" charged turn gauge by ");
				log.add(actPercent, colorGreen);
				mSubLogList.add(log);
			}
		}
		else if(A == 3 && B == 1) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 4 && B == 3) {
			setBattleLog(cmdB);
	    	String sklPercent = "70%";
			if ("ja".equals(mLang)) {
		    	log = new DataLog();
		    	log.add("同時行動により");
	    		log.add(aData.name, aColor);
		    	log.add("の必殺ゲージが");
		    	log.add(sklPercent, colorGreen);
		    	log.add("増加した");
		    	mSubLogList.add(log);
			} else {
		    	log = new DataLog();
		    	log.add("Simultaneous action and ");
	    		log.add(aData.name, aColor);
		    	log.add(" charged SP power gauge by ");
		    	log.add(sklPercent, colorGreen);
		    	mSubLogList.add(log);
			}
		}
		else if(A == 3 && B == 4) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 2 && B == 3) {
			setBattleLog(cmdA);
			setBattleLog(cmdB);
		}
		else if(A == 3 && B == 2) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 5 && B == 3) {
			if ("ja".equals(mLang)) {
	    		log = new DataLog();
	    		log.add(aData.name, aColor);
	    		log.add("は必殺攻撃を繰り出した");
	    		mSubLogList.add(log);
				setBattleLog(cmdB);
	    		log = new DataLog();
				log.add(aData.name, aColor);
	    		log.add("の攻撃が無効化された");
	    		mSubLogList.add(log);
			} else {
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add(" unleashed special power.");
				mSubLogList.add(log);
				setBattleLog(cmdB);
				log = new DataLog();
				log.add(aData.name, aColor);
				log.add("'s attack was invalidated.");
				mSubLogList.add(log);
			}
		}
		else if(A == 3 && B == 5) {
			setBattleLog(cmdB, cmdA);
		}
		else if(A == 3 && B == 3) {
			setBattleLog(cmdA);
			setBattleLog(cmdB);
		}
		else if(A == 6 || B == 6) {
			setBattleLog(cmdA);
			setBattleLog(cmdB);
		}
	}
	/**
	 * Shows poison damage without its sign, colors the name by the unit's idx, and places the line
	 * immediately instead of queueing it.
	 */
	public void setPoisonLog(DataUnit uData, int damage) {
		String dmgTxt = String.valueOf(damage);
		if (damage < 0) {
			dmgTxt = String.valueOf(-damage);
		}
		int targetColor = colorMy;
		if (uData.idx == 1) {
			targetColor = colorEnemy;
		}
		DataLog log = new DataLog();
		if ("ja".equals(mLang)) {
			log.add(uData.name, targetColor);
			log.add("は毒により、");
			log.add(dmgTxt, colorPurple);
			log.add("ダメージ受けた");
		} else {
			log.add(dmgTxt, colorPurple);
			log.add(" points of damage to ");
			log.add(uData.name, targetColor);
		}
		setLogList(log);
	}
	public void clearPoisonLog(DataUnit uData) {
		int targetColor = colorMy;
		if (uData.idx == 1) {
			targetColor = colorEnemy;
		}
		DataLog log = new DataLog();
		if ("ja".equals(mLang)) {
			log.add(uData.name, targetColor);
			log.add("の毒状態が治った！");
		} else {
			log.add(uData.name, targetColor);
			log.add(" is cured of a poison!");
		}
		setLogList(log);
	}
	public void clearDarkLog(DataUnit uData) {
		int targetColor = colorMy;
		if (uData.idx == 1) {
			targetColor = colorEnemy;
		}
		DataLog log = new DataLog();
        if ("ja".equals(mLang)) {
        	log.add(uData.name, targetColor);
			log.add("の暗闇状態が治った！");
		} else {
        	log.add(uData.name, targetColor);
        	log.add(" is cured of a darkness!");
        }
		setLogList(log);
	}
	/**
	 * Reports revival through the item numbered 9; flag picks the success or failure text. The
	 * line is placed immediately.
	 */
	public void setReviveLog(DataUnit uData, boolean flag) {
		int targetColor = colorMy;
		if (uData.idx == 1) {
			targetColor = colorEnemy;
		}
		String itemName = mView.itemBox.getItemName(9);
		DataLog log = new DataLog();
        if (flag == true) {
        	if ("ja".equals(mLang)) {
        		log.add(uData.name, targetColor);
        		log.add("は" + itemName + "を使い、復活した！");
        	} else {
        		log.add(uData.name, targetColor);
        		log.add(" used " + itemName + " and revived!");
        	}
        } else {
        	if ("ja".equals(mLang)) {
        		log.add(uData.name, targetColor);
        		log.add("は" + itemName + "を使ったが、復活に失敗した");
        	} else {
        		log.add(uData.name, targetColor);
        		log.add(" used " + itemName + " and failure revive");
        	}
		}
		setLogList(log);
	}
	/**
	 * Success-only revival message for the item numbered 10, placed immediately.
	 */
	public void setRevive2Log(DataUnit uData) {
		int targetColor = colorMy;
		if (uData.idx == 1) {
			targetColor = colorEnemy;
		}
		String itemName = mView.itemBox.getItemName(10);
		DataLog log = new DataLog();
        if ("ja".equals(mLang)) {
        	log.add(uData.name, targetColor);
        	log.add("は" + itemName + "を使い、復活した！");
        } else {
        	log.add(uData.name, targetColor);
        	log.add(" used " + itemName + " and revived!");
        }
        setLogList(log);
	}
	/**
	 * Moves pending lines into the placed list in the order they were queued, then empties the
	 * pending list so each battle message is placed once.
	 */
	public void addSubList() {
		for (DataLog dataLog : mSubLogList) {
			setLogList(dataLog);
		}
		mSubLogList.clear();
	}
	/**
	 * Places one entry as the next row: row n sits at baseline (40 n - 10) * scaleY, e.g. the
	 * third row at 110 * scaleY. Segment widths are measured with the log paint, the whole line is
	 * centred on mScreenX, and each segment starts where the previous one ended.
	 */
	private void setLogList(DataLog addLog) {
		mLogNum++;
		float height = LOG_HEIGHT * mLogNum - 10;
		height *= mScaleY;
		List<Float> arrWidth = new ArrayList<Float>();
		// The leading zero makes segment i start after the widths of segments 0 to i-1. Example:
		// widths 100 and 60 on a 720-pixel screen give a total of 160, a first start of 280 and a
		// second start of 380.
		arrWidth.add(0f);
		float allWidth = 0;
	    for (int i = 0; i < addLog.arrText.size(); i++) {
	    	String text = addLog.arrText.get(i);
			float  TEXT_WIDTH = mLogPaint.measureText(text);
			arrWidth.add(TEXT_WIDTH);
	    	allWidth += TEXT_WIDTH;
	    }
	    // center the whole line horizontally
	    float x = (mScreenX - allWidth) / 2;
		DataLog log = new DataLog();
	    for (int i = 0; i < addLog.arrText.size(); i++) {
			x += arrWidth.get(i);
			log.arrText.add(addLog.arrText.get(i));
			log.pos.add(new PointF(x, height));
			log.arrColor.add(addLog.arrColor.get(i));
	    }
		mLogList.add(log);
		// Up to ten rows the panel grows one row per entry, reaching 400 units. After that the
		// panel stays put and the scroll offset shifts every row up: 12 rows give -80 * scaleY,
		// putting the newest baseline at 390 * scaleY.
		if (mLogNum > 10) {
			mLogScrollY = LOG_HEIGHT * (10 - mLogNum);
			mLogScrollY *= mScaleY;
		} else {
			mLogBackDst.bottom = LOG_HEIGHT * mLogNum;
			mLogBackRect.bottom = LOG_HEIGHT * mLogNum;
			mLogBackDst.bottom *= mScaleY;
		}
	}
}
