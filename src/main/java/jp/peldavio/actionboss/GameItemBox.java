/*
 * Runs the in-battle item bar. It loads the item images and slides a five-slot bar in from the
 * left edge and back out. Items that cannot be used right now are greyed out, and taps become
 * item-use requests. A tap sends an encoded request to the item server through mView.libUDP and
 * records the slot in useItemFlag. setUseItem then applies the effect locally, broadcasts it as
 * host, or stores it for reDoItem on a non-host client. setDoItem carries out every item effect on
 * the shared mView.unitData units. While the local unit is dead in scene 4, a rotating tips window
 * with revive buttons is drawn, and myItem must be set before init fills the slots.
 */
package jp.peldavio.actionboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameItemBox
{
	//Battle
	private BattleActivity mActivity;
    private BattleView mView;
    
    //GameItemBox
    private static final float BOX_CLOSE_X = -800.0f;
	/**
	 * Bar states: CLOSE is hidden, OPEN is fully shown, RIGHT is sliding in and LEFT is sliding
	 * out; upDate turns RIGHT into OPEN and LEFT into CLOSE.
	 */
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_RIGHT = 2;
	static final int STATE_LEFT = 3;
	/**
	 * Pixels moved per upDate call. Opening from -800 takes five calls (-630, -460, -290, -120,
	 * then 50 clamped to 0), and closing also takes five (down to -850, clamped to -800).
	 */
	private static final int BOX_SPEED = 170;
	private static final int BOX_WIDTH = 800;
	private static final int BOX_HEIGHT = 114;
	private static final int BOX_TOP = 1236;
	/**
	 * Fixed area of the open bar; touchMove accepts only drags that start and stay inside it.
	 */
	private static final RectF BOX_RECT = new RectF(0, BOX_TOP, BOX_WIDTH, BOX_TOP + BOX_HEIGHT);
	private static final int ITEM_WIDTH = 145;
	private static final int ITEM_HEIGHT = 120;
	private static final int MAX_ITEM_SLOT = 5;
	private Paint mWindowPaint;
	private Bitmap mBoxImg;
	private Bitmap[] mItemImg;
	private Bitmap mBlackImg;
	/**
	 * Horizontal offset added to the bar and item positions when drawing; it ranges from
	 * BOX_CLOSE_X to 0.
	 */
	private float mBoxScrollX;
	/**
	 * Per-slot usability cached from checkItemUseJudge; a false entry draws the black overlay over
	 * that slot's item.
	 */
	private boolean mButtonFlag[];
	/**
	 * Item number per slot, 1 to 18, with 0 meaning empty; the matching mItemImg index is this
	 * number minus one.
	 */
	private int mItemNum[];
	private RectF mItemRect[];
	private LibFrameText mItemNameLable[];
	/**
	 * Counts upDate calls while open, so usability is rechecked only on every tenth call.
	 */
	private int mCheckInterval;
	/**
	 * Slot index of the item whose use is in progress, or -1 when none. touchUp refuses a second
	 * use while it is set, and setDoItem resets it after applying the use.
	 */
	int useItemFlag;
	
	//tips
	private Bitmap mItemBtnImg;
	private Rect mItemBtnSrc;
	private RectF mItemBtnDst;
	private RectF mWindowRect;
	private LibFrameText mTapUseLabel;
	private LibFrameText mTipsLabel;
	/**
	 * Index into mTipsMsgList of the tip on screen; mTipsMsgCount counts draw calls until the tip
	 * changes.
	 */
	private int mTipsMsgIdx;
	private int mTipsMsgCount;
	private List<String> mTipsMsgList;
	
	private Rect mRevBtnSrc;
	private RectF mRevBtnDst;
	private RectF mRev2BtnDst;
	/**
	 * Set while the slots hold a weak (item 9) or strong (item 10) revive item; they decide which
	 * buttons the death window shows and how upDateRevBtn lays it out.
	 */
	private boolean mHaveRevive;
	private boolean mHaveRevive2;
	
	/**
	 * Dash-separated item codes for this player, read by init; empty pieces are skipped.
	 */
	String myItem;
	int state;
	/**
	 * Copy of the last request a non-host player sent. reDoItem resends it until setDoItem applies
	 * the use and clears mSaveUseFlag.
	 */
	private int mSaveItemNum;
	private int mSaveItemFlag;
	private int mSaveUserIdx;
	private int mSaveTargetIdx;
	private boolean mSaveUseFlag;
	
	/**
	 * Item-use score per unit index 0 to 6, added to by setDoItem.
	 */
	int totalItem[];
    static final int JUMP_COUNT = 9;
    
    public GameItemBox(BattleView battleView)
    {
    	mView = battleView;
    	mActivity = battleView.activity;
	 	useItemFlag = -1;

		// Start fully hidden, so draw shows only the item button.
		mBoxScrollX = BOX_CLOSE_X;
		state = STATE_CLOSE;
		
		mButtonFlag = new boolean[MAX_ITEM_SLOT];
		mItemNum = new int[MAX_ITEM_SLOT];
		mItemRect = new RectF[MAX_ITEM_SLOT];
		mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];
		// One counter for each of the seven unit slots that setDoItem can credit.
		totalItem = new int [7];
		
		mItemBtnSrc = new Rect(0, 0, 128, 128);
		mItemBtnDst = new RectF(290, BOX_TOP + 3, 390, BOX_TOP + 103);

		mWindowRect = new RectF();
		mRevBtnSrc = new Rect(0, 0, ITEM_WIDTH, ITEM_HEIGHT);
		mRevBtnDst = new RectF();
		mRev2BtnDst = new RectF();
		
		// initData fills mItemRect, so the arrays above must exist first; init supplies the slot
		// contents later.
		initData();
    }
    
    //更新
    public void upDate()
    {
    	// Slide by BOX_SPEED per call and switch to the resting state once the offset passes its
    	// limit; the clamp keeps the bar from overshooting.
    	if(state == STATE_RIGHT)
    	{
    		mBoxScrollX += BOX_SPEED;
    		
    		if(mBoxScrollX > 0.0f)
    		{
    			mBoxScrollX = 0.0f;
    			state = STATE_OPEN;
    		}
    	}
    	else if(state == STATE_LEFT)
    	{
    		mBoxScrollX -= BOX_SPEED;
    		
    		if(mBoxScrollX < BOX_CLOSE_X)
    		{
    			mBoxScrollX = BOX_CLOSE_X;
    			state = STATE_CLOSE;
    		}
    	}
    	
    	// Usability depends on the battle state, so it is refreshed every 10 calls while open
    	// rather than on every call. After closeBox clears the flags, items stay greyed after
    	// reopening until the next check.
    	if(state == STATE_OPEN)
    	{
    		mCheckInterval++;
        	if(mCheckInterval >= 10)
        	{
        		mCheckInterval = 0;
        		
        		int i;
                for(i = 0; i < MAX_ITEM_SLOT; i++)
                {
                	mButtonFlag[i] = checkItemUseJudge(i);
                }
        	}
    	}
    }
    
    //描画
    public void draw(Canvas canvas)
    {
    	// When closed, only the item button is drawn; every other state, including both slides,
    	// draws the bar at its current offset.
    	if(state == STATE_CLOSE)
    	{
    		canvas.drawBitmap(mItemBtnImg, mItemBtnSrc, mItemBtnDst, null);
    	}
    	else
    	{
    		canvas.drawBitmap(mBoxImg, mBoxScrollX, BOX_TOP, null);
        	
        	float itemx;
        	float itemy = BOX_TOP;
        	int i;
        	for(i = 0; i < MAX_ITEM_SLOT; i++)
        	{
        		if(mItemNum[i] > 0)
        		{
        			// mItemRect holds open-bar positions, so adding the negative scroll offset
        			// makes the items move with the bar while it slides.
        			itemx = mItemRect[i].left + mBoxScrollX;
        			canvas.drawBitmap(mItemImg[mItemNum[i] - 1], itemx, itemy, null);
        			
        			// Names are placed at open-bar positions in init, so they are drawn only when
        			// the bar is fully open.
        			if(state == STATE_OPEN)
        			{
        				mItemNameLable[i].draw(canvas);
        			}
        			
        			if(!mButtonFlag[i])
        			{
        				canvas.drawBitmap(mBlackImg, itemx, itemy, null);
        			}
        		}
        	}
    	}
    	
    	//tips window while dead
    	DataUnit unit = mView.unitData[mView.myIdx];
    	int scene = mView.scene;
    	// The tips window does not depend on the bar state; it appears only while the local unit
    	// is dead and mView.scene is 4.
    	if(unit.deathFlag && scene == 4)
    	{
    		canvas.drawRoundRect(mWindowRect, 25, 25, mWindowPaint);
    		
	    	String tips = mTipsMsgList.get(mTipsMsgIdx);
	    	mTipsLabel.drawCenter(tips, 400, 315, canvas);

	    	// Counts draw calls; on the 91st call the count resets and a new tip is picked at
	    	// random. The retry loop needs more than one entry, and initData supplies five.
	    	mTipsMsgCount++;
	    	if(mTipsMsgCount > 90)
	    	{
	    		mTipsMsgCount = 0;
	    		
	    		Random random = new Random();
	    		int num;
	    		while(true)
	    		{
	    			num = random.nextInt(mTipsMsgList.size());
	    			//pick a different message than the current one
	    			if(num != mTipsMsgIdx)
	    			{
	    				break;
	    			}
	    		}
	    		mTipsMsgIdx = num;
	    	}
	    	
	    	//revive buttons
	    	boolean flag = false;
    		// mItemImg indexes 8 and 9 hold the images for item numbers 9 and 10, with positions
    		// from upDateRevBtn; the tap hint is drawn only if at least one button is.
    		if(mHaveRevive)
	    	{
		    	canvas.drawBitmap(mItemImg[8], mRevBtnSrc, mRevBtnDst, null);
		    	flag = true;
	    	}
	    	if(mHaveRevive2)
	    	{
		    	canvas.drawBitmap(mItemImg[9], mRevBtnSrc, mRev2BtnDst, null);
		    	flag = true;
	    	}
	    	if(flag)
	    	{
		    	mTapUseLabel.draw(canvas);
	    	}
    	}
    }
    
    /**
     * Closes the open bar on a leftward drag of more than 20 pixels when both the press point and
     * the current point lie inside BOX_RECT. For example, a press at x 400 moved to 370 gives -30
     * and closes the bar.
     */
    public void touchMove(PointF downPt, PointF movePt)
    {
    	if(state == STATE_OPEN)
    	{
	    	if(BOX_RECT.contains(downPt.x, downPt.y) && BOX_RECT.contains(movePt.x, movePt.y))
	    	{
		    	//swipe left closes the box
	            if((movePt.x - downPt.x) < -20)
	            {
	            	closeBox();
	            }
	    	}
    	}
    }
    
    /**
     * Handles a finished tap, which counts only when the press and release points fall in the same
     * rectangle. On the open bar, a usable item starts a use request; on the closed bar, the item
     * button opens it. Separately, while dead in scene 4, a revive button starts a revive request.
     */
    public void touchUp(PointF downPt, PointF upPt)
    {
    	int i;
    	
    	int myIdx = mView.myIdx;
    	
    	if(state == STATE_OPEN)
    	{
	    	for(i = 0; i < MAX_ITEM_SLOT; i++)
	    	{
	    		if(mItemNum[i] != 0)
	    		{
		    		if(mItemRect[i].contains(downPt.x, downPt.y) && mItemRect[i].contains(upPt.x, upPt.y))
		    		{
		    			// Rechecked here rather than read from mButtonFlag, which can lag by up to
		    			// ten calls; a tap on an unusable item ends the whole handler.
		    			if(!checkItemUseJudge(i))
		    			{
		    				return;
		    			}
		    			
		    			// Only one request may be in flight; useItemFlag stays set until setDoItem
		    			// consumes the slot.
		    			if(useItemFlag == -1)
		    			{
		    				useItemFlag = i;
		    			}
		    			else
		    			{
		    				return;
		    			}
		    			
		    			//ask the server to use the item
		    			int iNum = mItemNum[i];
		    			String sItemCode;
		    			int userId = mView.unitData[myIdx].userId;
		    			sItemCode = this.getItemCode(iNum);
		    			String sNewItemCode = GetEncryptionText(userId, sItemCode);
		    			mView.libUDP.sendItemServer(sNewItemCode);

		    			break;
		    		}
	    		}
	    	}
    	}
	    else if(state == STATE_CLOSE)
	    {
    		if(mItemBtnDst.contains(downPt.x, downPt.y) && mItemBtnDst.contains(upPt.x, upPt.y))
    		{
				openBox();
    		}
	    }
    	
    	//revive buttons while dead
    	DataUnit unit = mView.unitData[myIdx];
    	int scene = mView.scene;
    	// While dead, checkItemUseJudge rejects every bar item, so these buttons are how revive
    	// items get used in that state.
    	if(unit.deathFlag && scene == 4)
    	{
    		if(useItemFlag == -1)
    		{
    			boolean flag = false;
    			int itemNum = 0;
    			
    			if(mHaveRevive && mRevBtnDst.contains(downPt.x, downPt.y) && mRevBtnDst.contains(upPt.x, upPt.y))
    			{
    				// The weak revive acts on mView.myTargetIdx, so the target is switched to this
    				// player first. The strong revive affects all players and leaves the target
    				// unchanged.
    				mView.myTargetIdx = myIdx;
    				mView.status.upDateTarget(myIdx);
    				itemNum = 9;
    				flag = true;
    			}
    			
    			// !flag stops a single tap from triggering both buttons.
    			if(!flag && mHaveRevive2 && mRev2BtnDst.contains(downPt.x, downPt.y) && mRev2BtnDst.contains(upPt.x, upPt.y))
    			{
    				itemNum = 10;
    				flag = true;
    			}
    			
    			if(flag)
    			{
    				//useItemFlag
    				for(i = 0; i < MAX_ITEM_SLOT; i++)
    				{
    					if(mItemNum[i] == itemNum)
    					{
    						useItemFlag = i;
    					}
    				}
    				
		    		int userId = mView.unitData[mView.myIdx].userId;
		    		String itemCode = getItemCode(itemNum);
		    		String txt = GetEncryptionText(userId, itemCode);
		    		mView.libUDP.sendItemServer(txt);
    			}
    		}
    	}
    }
    
    public void setUseItem()
    {
    	// Reads the item from the slot touchUp recorded, so this needs useItemFlag to be a valid
    	// slot. The revive outcome for item 9 is decided once here and passed both to sendUseItem
    	// and to setDoItem; every other item uses itemFlag 0. CPU-only battles apply the use
    	// directly, the host broadcasts and applies it, and other players send it and keep a copy
    	// for reDoItem.
    	int itemNum = mItemNum[useItemFlag];
    	int itemFlag = 0;
    	
		//the weak revive succeeds with a 2 in 3 chance
		if(itemNum == 9)
		{
			Random random = new Random();
			// nextInt(3) gives 0, 1 or 2, and only 0 leaves itemFlag at 0.
			int resv = random.nextInt(3);
			if(resv == 0)
			{
				itemFlag = 0;
			}
			else
			{
				itemFlag = 1;
			}
		}
    	
    	int userIdx = mView.myIdx;
    	int targetIdx = mView.myTargetIdx;
    	
    	if(mView.cpuOnlyBattle)
    	{
    		setDoItem(userIdx, targetIdx, itemNum, itemFlag);
    	}
    	else
    	{
    		if(userIdx == mView.hostIdx)
    		{
    			//host
    			mView.libUDP.sendUseItem(userIdx, targetIdx, itemNum, itemFlag);
    			setDoItem(userIdx, targetIdx, itemNum, itemFlag);
    		}
    		else
    		{
    			//keep the request until the host applies it
    			mSaveUseFlag = true;
    			mSaveUserIdx = userIdx;
    			mSaveTargetIdx = targetIdx;
    			mSaveItemNum = itemNum;
    			mSaveItemFlag = itemFlag;
    			mView.libUDP.sendUseItem(userIdx, targetIdx, itemNum, itemFlag);
    		}
    	}
    }
    
    /**
     * Resends a saved non-host request while mSaveUseFlag is still set. If this player has since
     * become the host (hostIdx equals the saved user), it broadcasts and applies the request
     * itself, and setDoItem then clears the flag; otherwise the flag stays set for another
     * attempt.
     */
    public void reDoItem()
    {
    	if(mSaveUseFlag)
    	{
			int userIdx = mSaveUserIdx;
			int targetIdx = mSaveTargetIdx;
			int itemNum = mSaveItemNum;
			int iFlag = mSaveItemFlag;
			if(userIdx == mView.hostIdx)
			{
				//host
				mView.libUDP.sendUseItem(userIdx, targetIdx, itemNum, iFlag);
				setDoItem(userIdx, targetIdx, itemNum, iFlag);
			}
			else
			{
				mSaveUseFlag = true;
				mView.libUDP.sendUseItem(userIdx, targetIdx, itemNum, iFlag);
			}
    	}
    }
    
    private void openBox()
    {
	    // Starts sliding in only from the fully closed state, so a tap on the button during a
	    // slide does nothing.
	    if(state == STATE_CLOSE)
	    {
	    	//tap
            mView.activity.playSE(1);
	    	
	    	state = STATE_RIGHT;
	    }
    }
    
    public void closeBox()
    {
    	// Only a fully open bar starts closing; clearing mButtonFlag greys every item until upDate
    	// rechecks them after the next open.
    	if(state == STATE_OPEN)
	    {
    		//tap
            mView.activity.playSE(1);
            
	    	state = STATE_LEFT;
	    	
	    	int i;
            for(i = 0; i < MAX_ITEM_SLOT; i++)
            {
            	mButtonFlag[i] = false;
            }
	    }
    }
    
    /**
     * Carries out one item use by unit userIdx on unit targetIdx, whether the use is local, from
     * the host or from another player. Slots 0 to 3 are players, 4 to 6 are enemies, and slot 4 is
     * read as the boss. It adds to the score, shows the user's item bubble and a log line, then
     * changes unit fields for the item number. An unknown number only scores and logs.
     */
    public void setDoItem(int userIdx, int targetIdx, int itemNum, int itemFlag)
    {
    	//strong items count 10, weak items count 1
    	if(itemNum == 2 || itemNum == 4 || itemNum == 6 || itemNum == 8 || itemNum == 10 ||
    	itemNum == 12 || itemNum == 14 || itemNum == 15 || itemNum == 16 || itemNum == 18)
		{
			// Items 15 and 16 have only a strong code in getItemNum and are scored like the strong
			// items. For example, Heal(s) (item 2) adds 10, while Heal(w) (item 1) adds 1.
			totalItem[userIdx] += 10;
		}
    	else
    	{
    		totalItem[userIdx] += 1;
    	}
    	
    	itemTalk(userIdx, itemNum);

    	int i;
    	int myIdx = mView.myIdx;
    	int hostIdx = mView.hostIdx;
    	DataUnit user = mView.unitData[userIdx];
    	DataUnit boss = mView.unitData[4];
    	DataUnit target = mView.unitData[targetIdx];
    	
    	//log
    	StringBuilder sb = new StringBuilder();
	    sb.append(user.name);
	    if("ja".equals(mView.lang))
	    {
	    	sb.append("は ");
	    	sb.append(getItemName(itemNum));
	    	sb.append("を使用した");
	    }
	    else
	    {
	    	sb.append(" used an ");
	    	sb.append(getItemName(itemNum));
	    }
		mView.battle.setLog(sb.toString(), Color.rgb(0, 240, 255));
    	
    	if(itemNum == 1)
    	{
    		if(!target.deathFlag && !target.disconnectFlag)
    		{
	    		// The heal is 30% of max HP, truncated: maxHp 1234 gives 370. It is written to
	    		// dmgFlag slot 4 with effect 16 and skipped for a dead or disconnected target.
	    		int heal = (int)(target.maxHp * 0.3f);
	    		target.effKind = 16;
				target.dmgFlag[4] = heal;
    		}
    	}
    	else if(itemNum == 2)
    	{
			// Gives a full heal to every living, connected player, again stored in dmgFlag slot 4.
			for(i = 0; i < 4; i++)
			{
				DataUnit unit = mView.unitData[i];
    			if(unit.deathFlag || unit.disconnectFlag)
    			{
    				continue;
    			}
				int heal = unit.maxHp;
				unit.effKind = 17;
    			unit.dmgFlag[4] = heal;
			}
    	}
    	else if(itemNum == 3)
    	{
    		// The gauge change is applied only when the target is this player, or, on the host,
    		// when the target has userId <= 0. The effect kind is still set on every client.
    		if(targetIdx == myIdx || (myIdx == hostIdx && target.userId <= 0))
    		{
    			int value = 300;
				mView.battle.upDateAct(target, value);
    		}
    		target.effKind = 18;
    	}
    	else if(itemNum == 4)
    	{
			// Sets actSpdUp on all four player slots, dead ones included.
			for(i = 0; i < 4; i++)
			{
				DataUnit unit = mView.unitData[i];
				unit.actSpdUp = true;
				unit.effKind = 19;
			}
    	}
    	else if(itemNum == 5)
    	{
    		if(targetIdx == myIdx || (myIdx == hostIdx && target.userId <= 0))
    		{
    			int value = 300;
				mView.battle.upDateSkl(target, value);
    		}
    		target.effKind = 20;
    	}
    	else if(itemNum == 6)
    	{
			for(i = 0; i < 4; i++)
			{
				DataUnit unit = mView.unitData[i];
				// Adds 1000 to the skill gauge of each player this client is responsible for, by
				// the same rule as item 3.
				if(unit.idx == myIdx || (myIdx == hostIdx && unit.userId <= 0))
	    		{
	    			int value = 1000;
					mView.battle.upDateSkl(unit, value);
	    		}
				unit.effKind = 21;
			}
    	}
    	else if(itemNum == 7)
    	{
			// Thunder damage is negative and stored in the user's dmgFlag slot: maxHp 5000 gives
			// -500 for the weak item and -2000 per enemy for the strong one.
			int dmg = -(int)(target.maxHp * 0.1f);
			target.effKind = 22;
			target.dmgFlag[userIdx] = dmg;
    	}
    	else if(itemNum == 8)
    	{
			for(i = 4; i < 7; i++)
			{
				DataUnit unit = mView.unitData[i];
				int dmg = -(int)(unit.maxHp * 0.4f);
				unit.effKind = 23;
				unit.dmgFlag[userIdx] = dmg;
			}
    	}
    	else if(itemNum == 9)
    	{
    		// Weak revive: a dead target comes back only when itemFlag is 1; otherwise the failure
    		// text is shown. A living target without revive2 gets revive set in advance.
    		if(!target.disconnectFlag)
			{
    			if(target.deathFlag)
    			{
    				if(itemFlag == 1)
    				{
    					target.deathFlag = false;
	    	    		target.revive = true;
						target.reviveFlag = itemFlag;
	    				mView.battle.upDateHp(target, 0);
    				}
    				else
    				{
	    				mView.damage.setReviveText(target, false);
    				}
    			}
    			else if(!target.revive2)
    			{
    				target.revive = true;
					target.reviveFlag = itemFlag;
    				target.effKind = 24;
    			}
			}
    		else
    		{
    			mView.damage.setReviveText(target, false);
    		}
    	}
    	else if(itemNum == 10)
    	{
			// Strong revive: every connected player gets revive2 in place of revive, and dead ones
			// are brought back at once with an HP refresh.
			for(i = 0; i < 4; i++)
			{
				DataUnit unit = mView.unitData[i];
				
				if(!unit.disconnectFlag)
				{
					if(unit.deathFlag)
	    			{
	    				unit.deathFlag = false;
	    	    		unit.revive = false;
	    	    		unit.revive2 = true;
	    				mView.battle.upDateHp(unit, 0);
	    			}
	    			else
	    			{
	    				unit.revive = false;
	    	    		unit.revive2 = true;
	    				unit.effKind = 25;
	    			}
				}
				else
				{
					mView.damage.setReviveText(target, false);
				}
			}
    	}
    	else if(itemNum == 11)
    	{
    		target.dark = true;
    		// Darkness lasts a count of 10 * 60 = 600 on the target.
    		target.darkCount = 10 * 60;
    		target.effKind = 26;
    	}
    	else if(itemNum == 12)
    	{
			for(i = 4; i < 7; i++)
			{
				DataUnit unit = mView.unitData[i];
				unit.dark = false;
				// The strong form sets dark2 and clears dark on all three enemy slots.
				unit.dark2 = true;
				unit.effKind = 27;
			}
    	}
    	else if(itemNum == 13)
    	{
    		target.poison = true;
    		// Weak poison puts a count of 5 on one target, credited to the user through
    		// poisonUserIdx. The strong form does the same to all enemies using poison2.
    		target.poisonCount = 5;
    		target.effKind = 28;
    		target.poisonUserIdx = userIdx;
    	}
    	else if(itemNum == 14)
    	{
			for(i = 4; i < 7; i++)
			{
				DataUnit unit = mView.unitData[i];
				unit.poison = false;
	    		unit.poison2 = true;
	    		unit.poisonCount = 5;
	    		unit.effKind = 29;
				unit.poisonUserIdx = userIdx;
			}
    	}
    	else if(itemNum == 15)
    	{
    		// The boss can change only once; the flag blocks repeats, and checkItemUseJudge also
    		// rejects item 15 once it is set.
    		if(!boss.bossChange)
    		{
    			boss.bossChange = true;
    			final float rate = 0.7f;
    			long oldMaxHp = boss.maxHp;
    			// The HP percentage is computed in long arithmetic, so hp * 100 cannot overflow
    			// int, and it is truncated. For example, maxHp 10000 and hp 4050 give 40, so the
    			// new maxHp of 7000 gets hp 2800.
    			long nowHp = boss.hp * 100L / oldMaxHp;
    			boss.maxHp = (int)(oldMaxHp * rate);
	    		boss.hp = (int)(boss.maxHp * nowHp / 100);//keep the HP percentage
    			// atk, def, defBase, dex and actValPlus are all scaled by the same 0.7.
    			boss.atk = (int)(boss.atk * rate);
    			boss.def = (int)(boss.def * rate);
    			boss.defBase = (int)(boss.defBase * rate);	
    			boss.dex = (int)(boss.dex * rate);
    			boss.actValPlus *= rate;
    			boss.effKind = 30;
    			mView.battle.upDateHp(boss, 0);
    		}
    	}
    	else if(itemNum == 16)
    	{
    		// Clears dark, poison, stop and water for all four players, dead or not. It heals and
    		// fills gauges only for living, connected ones, and the gauges follow the same rule as
    		// item 3.
    		for(i = 0; i < 4; i++)
			{
    			DataUnit unit = mView.unitData[i];
    			
    			unit.dark = false;
    			unit.dark2 = false;
    			unit.poison = false;
    			unit.poison2 = false;
    			unit.stopFlag = false;
    			unit.water = false;

    			if(unit.deathFlag || unit.disconnectFlag)
    			{
    				continue;
    			}
    			
    			unit.dmgFlag[4] = unit.maxHp;
    			unit.effKind = 31;
    			
    			if(unit.idx == myIdx || (myIdx == hostIdx && unit.userId <= 0))
	    		{
    				mView.battle.upDateAct(unit, 1000);
    				mView.battle.upDateSkl(unit, 1000);
	    		}
			}
    	}
    	else if(itemNum == 17)
    	{
    		target.rat = true;
    		target.effKind = 32;
    	}
    	else if(itemNum == 18)
    	{
    		// The strong form sets rat2 and clears rat on all four players; the weak form at item
    		// 17 marks a single target.
    		for(i = 0; i < 4; i++)
			{
    			DataUnit unit = mView.unitData[i];
    			unit.rat = false;
    			unit.rat2 = true;
    			unit.effKind = 33;
			}
    	}
    	
		// Uses by other players arrive with another userIdx, so only this player's own uses empty
		// a slot. Clearing mSaveUseFlag stops reDoItem from resending, and upDateRevBtn redoes the
		// death-window layout once a revive item is gone.
		if(userIdx == myIdx)
    	{
	    	//consume the used item slot
	    	if(useItemFlag != -1)
	    	{
		    	mItemNum[useItemFlag] = 0;
		    	useItemFlag = -1;
		    	mSaveUseFlag = false;
		    	
		    	if(itemNum == 9)
		    	{
		    		mHaveRevive = false;
		    	}
		    	if(itemNum == 10)
		    	{
		    		mHaveRevive2 = false;
		    	}
		    	upDateRevBtn();
	    	}
    	}
    }
    
    public void itemTalk(int userIdx, int itemNum)
    {
    	// Shows the item's image in the user's talk bubble; itemNum must be 1 to 18 to index
    	// mItemImg.
    	Bitmap img = mItemImg[itemNum - 1];
    	mView.msgBox.setTalk(userIdx, img);
    }
    
    //whether the item in the slot can be used now
    private boolean checkItemUseJudge(int slotIdx)
    {
    	// An empty slot returns true, and every item is refused while this player is dead or the
    	// scene is not 4. Single-target items test mView.myTargetIdx. Group items return true as
    	// soon as one unit in their group would still be affected.
    	boolean result;
    	
    	int i;
    	int itemNum = mItemNum[slotIdx];
    	DataUnit myUnit = mView.unitData[mView.myIdx];
    	DataUnit unit = mView.unitData[mView.myTargetIdx];
    	
    	int scene = mView.scene;
    	
    	if(itemNum == 0)
    	{
    		result = true;
    	}
    	else if(myUnit.deathFlag || scene != 4)
    	{
			result = false;
    	}
    	else
    	{
    		boolean dieFlag;
    		boolean useFlag;

    		//dieFlag: target is a player, useFlag: target is an enemy
    		if(unit.idx < 4)
    		{
    			dieFlag = true;
    			useFlag = false;
    		}
    		else
    		{
    			dieFlag = false;
    			useFlag = true;
    		}
    		
    		if(itemNum == 1)
    		{
    			result = dieFlag && (unit.hp < unit.maxHp) && !unit.deathFlag;
    		}
    		else if(itemNum == 2)
    		{
    			for(i = 0; i < 4; i++)
    			{
    				DataUnit cUnit = mView.unitData[i];
    				if(cUnit.hp < cUnit.maxHp && !cUnit.deathFlag)
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else if(itemNum == 3)
    		{
    			// A gauge already at 1000 or more blocks the gauge items.
    			result = dieFlag && (unit.actVal < 1000.0f) && !unit.deathFlag;
    		}
    		else if(itemNum == 4)
    		{
    			for(i = 0; i < 4; i++)
    			{
    				DataUnit cUnit = mView.unitData[i];
    				if(!cUnit.actSpdUp && !cUnit.deathFlag)
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else if(itemNum == 5)
    		{
    			result = dieFlag && (unit.sklVal < 1000.0f) && !unit.deathFlag;
    		}
    		else if(itemNum == 6)
    		{
    			for(i = 0; i < 4; i++)
    			{
    				DataUnit cUnit = mView.unitData[i];
    				if((cUnit.sklVal < 1000.0f) && !cUnit.deathFlag)
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else if(itemNum == 7)
    		{
    			result = useFlag && !unit.deathFlag;
    		}
    		else if(itemNum == 8)
    		{
    			// Strong thunder, like item 16 below, is always allowed once this player is alive
    			// in scene 4.
    			result = true;
    		}
    		else if(itemNum == 9)
    		{
    			result = dieFlag && !unit.revive && !unit.revive2 && !unit.disconnectFlag;
    		}
    		else if(itemNum == 10)
    		{
    			for(i = 0; i < 4; i++)
    			{
    				DataUnit cUnit = mView.unitData[i];
    				if(!cUnit.revive2 && !cUnit.disconnectFlag)
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else if(itemNum == 11)
    		{
    			result = useFlag && !unit.dark && !unit.dark2 && !unit.deathFlag;
    		}
    		else if(itemNum == 12)
    		{
    			for(i = 4; i < 7; i++)
    			{
    				DataUnit cUnit = mView.unitData[i];
    				if(!cUnit.dark2 && !cUnit.deathFlag)
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else if(itemNum == 13)
    		{
    			result = useFlag && !unit.poison && !unit.poison2 && !unit.deathFlag;
    		}
    		else if(itemNum == 14)
    		{
    			for(i = 4; i < 7; i++)
    			{
    				DataUnit cUnit = mView.unitData[i];
    				if(!cUnit.poison2 && !cUnit.deathFlag)
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else if(itemNum == 15)
    		{
    			DataUnit boss = mView.unitData[4];
    			result = !boss.bossChange;
    		}
    		else if(itemNum == 16)
    		{
    			result = true;
    		}
    		else if(itemNum == 17)
    		{
    			result = dieFlag && !unit.rat && !unit.rat2 && !unit.deathFlag;
    		}
    		else if(itemNum == 18)
    		{
    			for(i = 0; i < 4; i++)
    			{
    				DataUnit cUnit = mView.unitData[i];
    				if(!cUnit.rat2 && !cUnit.deathFlag)
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else
    		{
    			result = false;
    		}
    	}

    	return result;
    }
    
    /**
     * Lays out the death window and revive buttons around x 400. With both items, the buttons sit
     * at 245–390 and 410–555, stepping ITEM_WIDTH + 20 = 165. With one item, the button sits alone
     * at 328–473. With none, the window shrinks to bottom 335 to hold only the tip text.
     */
    private void upDateRevBtn()
    {
    	final int H = ITEM_HEIGHT;
    	float startX = 245.0f;
    	float startY = 320.0f;
    	float addX = (ITEM_WIDTH + 20);
    	
    	mWindowRect.left = 120.0f;
		mWindowRect.top = 295.0f;
		mWindowRect.right = 680.0f;
    	if(mHaveRevive && mHaveRevive2)
    	{
    		mWindowRect.bottom = 450.0f;
    	}
    	else if(mHaveRevive || mHaveRevive2)
    	{
    		startX = 328.0f;
    		mWindowRect.bottom = 450.0f;
    	}
    	else
    	{
    		mWindowRect.bottom = 335.0f;
    	}
    	
    	if(mHaveRevive)
    	{
    		mRevBtnDst.left = startX;
    		mRevBtnDst.top = startY;
    		mRevBtnDst.right = startX + ITEM_WIDTH;
    		mRevBtnDst.bottom = startY + H;

    		startX += addX;
    	}
    	if(mHaveRevive2)
    	{
    		mRev2BtnDst.left = startX;
    		mRev2BtnDst.top = startY;
    		mRev2BtnDst.right = startX + ITEM_WIDTH;
    		mRev2BtnDst.bottom = startY + H;
    	}
    }
    
    public void init()
    {
    	// Fills the slots from myItem in order, skipping empty pieces, and notes whether revive
    	// items are present. For example, "item0_1w--item0_2s" gives slot 0 = 1 and slot 1 = 10,
    	// with mHaveRevive2 set. An unrecognised code still takes a slot, but with number 0, so it
    	// is drawn as empty.
    	String[] sArray = myItem.split("-");
    	
    	int index = 0;
    	
    	int i;
    	for(i = 0; i < sArray.length; i++)
    	{
    		if(!sArray[i].equals(""))
    		{
    			int itemNum = getItemNum(sArray[i]);
        		mItemNum[index] = itemNum;
        		
        		mItemNameLable[index] = new LibFrameText(15);
        		// The label centre is at 32 + 145 * index + 76, e.g. 108 for slot 0 and 253 for
        		// slot 1, near the middle of each slot.
        		float xx = 32 + (index * ITEM_WIDTH);
        		mItemNameLable[index].setCenterText(getItemName(itemNum), xx + 76.0f, BOX_TOP + 90);
        		index++;
        		
            	if(itemNum == 9)
            	{
            		mHaveRevive = true;
            	}
            	if(itemNum == 10)
            	{
            		mHaveRevive2 = true;
            	}
    		}
    	}
    	
    	upDateRevBtn();
    }
    
    //item code to item number
    private int getItemNum(String itemCode)
    {
    	// Unknown codes return 0. This table and getItemCode must stay inverse to each other,
    	// because the code sent to the server is rebuilt from the slot number.
    	int itemNum = 0;
    	if(itemCode.equals("item0_1w"))
		{
    		itemNum = 1;
		}
    	else if(itemCode.equals("item0_1s"))
    	{
    		itemNum = 2;
    	}
    	else if(itemCode.equals("item12_1w"))
    	{
    		itemNum = 3;
    	}
    	else if(itemCode.equals("item12_1s"))
    	{
    		itemNum = 4;
    	}
    	else if(itemCode.equals("item12_2w"))
    	{
    		itemNum = 5;
    	}
    	else if(itemCode.equals("item12_2s"))
    	{
    		itemNum = 6;
    	}
    	else if(itemCode.equals("item0_6w"))
    	{
    		itemNum = 7;
    	}
    	else if(itemCode.equals("item0_6s"))
    	{
    		itemNum = 8;
    	}
    	else if(itemCode.equals("item0_2w"))
    	{
    		itemNum = 9;
    	}
    	else if(itemCode.equals("item0_2s"))
    	{
    		itemNum = 10;
    	}
    	else if(itemCode.equals("item0_5w"))
    	{
    		itemNum = 11;
    	}
    	else if(itemCode.equals("item0_5s"))
    	{
    		itemNum = 12;
    	}
    	else if(itemCode.equals("item0_3w"))
    	{
    		itemNum = 13;
    	}
    	else if(itemCode.equals("item0_3s"))
    	{
    		itemNum = 14;
    	}
    	else if(itemCode.equals("item0_4s"))
    	{
    		itemNum = 15;
    	}
    	else if(itemCode.equals("item0_7s"))
    	{
    		itemNum = 16;
    	}
    	else if(itemCode.equals("item0_8w"))
    	{
    		itemNum = 17;
    	}
    	else if(itemCode.equals("item0_8s"))
    	{
    		itemNum = 18;
    	}
    	
    	return itemNum;
    }
    
    //item number to item code
    private String getItemCode(int itemNum)
    {
    	// Numbers outside 1 to 18 give an empty code.
    	String itemCode = "";
    	if(itemNum == 1)
		{
    		itemCode = "item0_1w";
		}
    	else if(itemNum == 2)
    	{
    		itemCode = "item0_1s";
    	}
    	else if(itemNum == 3)
    	{
    		itemCode = "item12_1w";
    	}
    	else if(itemNum == 4)
    	{
    		itemCode = "item12_1s";
    	}
    	else if(itemNum == 5)
    	{
    		itemCode = "item12_2w";
    	}
    	else if(itemNum == 6)
    	{
    		itemCode = "item12_2s";
    	}
    	else if(itemNum == 7)
    	{
    		itemCode = "item0_6w";
    	}
    	else if(itemNum == 8)
    	{
    		itemCode = "item0_6s";
    	}
    	else if(itemNum == 9)
    	{
    		itemCode = "item0_2w";
    	}
    	else if(itemNum == 10)
    	{
    		itemCode = "item0_2s";
    	}
    	else if(itemNum == 11)
    	{
    		itemCode = "item0_5w";
    	}
    	else if(itemNum == 12)
    	{
    		itemCode = "item0_5s";
    	}
    	else if(itemNum == 13)
    	{
    		itemCode = "item0_3w";
    	}
    	else if(itemNum == 14)
    	{
    		itemCode = "item0_3s";
    	}
    	else if(itemNum == 15)
    	{
    		itemCode = "item0_4s";
    	}
    	else if(itemNum == 16)
    	{
    		itemCode = "item0_7s";
    	}
    	else if(itemNum == 17)
    	{
    		itemCode = "item0_8w";
    	}
    	else if(itemNum == 18)
    	{
    		itemCode = "item0_8s";
    	}
    	
    	return itemCode;
    }
    
    public String getItemName(int itemNum)
    {
    	// Numbers outside 1 to 18 return an empty name; the language is read from
    	// mView.activity.lang.
    	String sName = "";
    	
    	if("ja".equals(mView.activity.lang))
    	{
	    	if(itemNum == 1)
			{
	    		sName = "HP回復(弱)";
			}
	    	else if(itemNum == 2)
	    	{
	    		sName = "HP回復(強)";
	    	}
	    	else if(itemNum == 3)
	    	{
	    		sName = "行動回復(弱)";
	    	}
	    	else if(itemNum == 4)
	    	{
	    		sName = "行動回復(強)";
	    	}
	    	else if(itemNum == 5)
	    	{
	    		sName = "必殺回復(弱)";
	    	}
	    	else if(itemNum == 6)
	    	{
	    		sName = "必殺回復(強)";
	    	}
	    	else if(itemNum == 7)
	    	{
	    		sName = "サンダー(弱)";
	    	}
	    	else if(itemNum == 8)
	    	{
	    		sName = "サンダー(強)";
	    	}
	    	else if(itemNum == 9)
	    	{
	    		sName = "蘇生(弱)";
	    	}
	    	else if(itemNum == 10)
	    	{
	    		sName = "蘇生(強)";
	    	}
	    	else if(itemNum == 11)
	    	{
	    		sName = "暗闇(弱)";
	    	}
	    	else if(itemNum == 12)
	    	{
	    		sName = "暗闇(強)";
	    	}
	    	else if(itemNum == 13)
	    	{
	    		sName = "毒(弱)";
	    	}
	    	else if(itemNum == 14)
	    	{
	    		sName = "毒(強)";
	    	}
	    	else if(itemNum == 15)
	    	{
	    		sName = "チェンジ";
	    	}
	    	else if(itemNum == 16)
	    	{
	    		sName = "万能薬";
	    	}
	    	else if(itemNum == 17)
	    	{
	    		sName = "窮鼠(弱)";
	    	}
	    	else if(itemNum == 18)
	    	{
	    		sName = "窮鼠(強)";
	    	}
    	}
    	else
    	{
    		if(itemNum == 1)
			{
	    		sName = "Heal(w)";
			}
	    	else if(itemNum == 2)
	    	{
	    		sName = "Heal(s)";
	    	}
	    	else if(itemNum == 3)
	    	{
	    		sName = "Turn(w)";
	    	}
	    	else if(itemNum == 4)
	    	{
	    		sName = "Turn(s)";
	    	}
	    	else if(itemNum == 5)
	    	{
	    		sName = "SP(w)";
	    	}
	    	else if(itemNum == 6)
	    	{
	    		sName = "SP(s)";
	    	}
	    	else if(itemNum == 7)
	    	{
	    		sName = "Thunder(w)";
	    	}
	    	else if(itemNum == 8)
	    	{
	    		sName = "Thunder(s)";
	    	}
	    	else if(itemNum == 9)
	    	{
	    		sName = "Revive(w)";
	    	}
	    	else if(itemNum == 10)
	    	{
	    		sName = "Revive(s)";
	    	}
	    	else if(itemNum == 11)
	    	{
	    		sName = "Darkness(w)";
	    	}
	    	else if(itemNum == 12)
	    	{
	    		sName = "Darkness(s)";
	    	}
	    	else if(itemNum == 13)
	    	{
	    		sName = "Poison(w)";
	    	}
	    	else if(itemNum == 14)
	    	{
	    		sName = "Poison(s)";
	    	}
	    	else if(itemNum == 15)
	    	{
	    		sName = "Change(s)";
	    	}
			else if(itemNum == 16)
	    	{
	    		sName = "HealStatus(s)";
	    	}
	    	else if(itemNum == 17)
	    	{
	    		sName = "Rat(w)";
	    	}
	    	else if(itemNum == 18)
	    	{
	    		sName = "Rat(s)";
	    	}
    	}
    	
    	return sName;
    }
    
    //builds the encoded item-use text sent to the item server
    private String GetEncryptionText(int iUserId, String sItemCode)
    {
    	// Each part of the code between '_' characters becomes a number made by joining
    	// GetAlphabetNum values. That number is multiplied by 7 and split into quotient and
    	// remainder by 41, and the userId is split by 31. The output is a checksum (the sum of all
    	// these values mod 37) followed by the values themselves, each with a trailing comma.
    	long mUserId = iUserId;
    	long idQuot = mUserId / 31;
    	long idRem = mUserId % 31;
    	long work = 0;
    	long codeRem[] = new long[2];
    	long codeQuot[] = new long[2];
    	String sCode[] = new String[2];
    	String sItemText = sItemCode;
    	int iLength = sItemText.length();
    	int iCount = 0;
    	int l;
    	
    	for(l = 0; l < 2; l++)
    	{
    		sCode[l] = "";
    		codeRem[l] = 0;//初期化
    		codeQuot[l] = 0;//初期化
    	}
    	
    	//itemCode
    	for(l = 0; l < iLength; l++)
    	{
    		// Characters before an '_' build the current sCode entry. For example, "item0" gives
    		// 19, 30, 15, 23, 37 and the string 1930152337; a long is needed because "item12"
    		// gives twelve digits.
    		String sCac = String.valueOf(sItemText.charAt(l));
    		if("_".equals(sCac))
    		{
    			if(iCount < 2)
    			{
    				long code = Long.parseLong(sCode[iCount]);
    				work = (code * 7);
    				codeQuot[iCount] = (work / 41);
    				codeRem[iCount] = work % 41;
    				iCount++;
    			}
    		}
    		else
    		{
        		int iCNum = GetAlphabetNum(sCac);
        		sCode[iCount] = sCode[iCount] + String.valueOf(iCNum);
    		}
    	}
    	
    	//the part after the last "_"
		if(iCount == 1)
		{
			long code = Long.parseLong(sCode[iCount]);
			work = (code * 7);
			codeQuot[iCount] = (work / 41);
			codeRem[iCount] = work % 41;
		}
		
		// Tracing "item0_1w" with userId 100: 100 gives 3 and 7, and 1930152337 * 7 = 13511066359
		// gives 329538203 and 36. With 654 and 17, the sum 329538920 mod 37 is 11, so the text is
		// "11,3,7,329538203,36,654,17,".
		long GSum = 0;
		GSum = GSum + idQuot;
		GSum = GSum + idRem;
		for(int n = 0; n <= iCount; n++)
		{
			GSum = GSum + codeQuot[n];
			GSum = GSum + codeRem[n];
		}
		GSum = GSum % 37;
		
		String ans = String.valueOf(GSum) + ",";
		ans = ans + String.valueOf(idQuot) + "," + String.valueOf(idRem) + ",";
		for(int n = 0; n <= iCount; n++)
		{
			ans = ans + String.valueOf(codeQuot[n]) + "," + String.valueOf(codeRem[n]) + ",";
		}
		
		return ans;
    }
    
    private int GetAlphabetNum(String sChar)
    {
    	// Maps a lowercase letter to 11–36 and a digit to 37–46, so every mapped character adds
    	// exactly two digits. Any other character gives 0, which adds a single "0".
    	int iNum = 0;
    	
    	if(sChar.equals("a"))
    	{
    		iNum = 11;
    	}
    	else if(sChar.equals("b"))
    	{
    		iNum = 12;
    	}
    	else if(sChar.equals("c"))
    	{
    		iNum = 13;
    	}
    	else if(sChar.equals("d"))
    	{
    		iNum = 14;
    	}
    	else if(sChar.equals("e"))
    	{
    		iNum = 15;
    	}
    	else if(sChar.equals("f"))
    	{
    		iNum = 16;
    	}
    	else if(sChar.equals("g"))
    	{
    		iNum = 17;
    	}
    	else if(sChar.equals("h"))
    	{
    		iNum = 18;
    	}
    	else if(sChar.equals("i"))
    	{
    		iNum = 19;
    	}
    	else if(sChar.equals("j"))
    	{
    		iNum = 20;
    	}
    	else if(sChar.equals("k"))
    	{
    		iNum = 21;
    	}
    	else if(sChar.equals("l"))
    	{
    		iNum = 22;
    	}
    	else if(sChar.equals("m"))
    	{
    		iNum = 23;
    	}
    	else if(sChar.equals("n"))
    	{
    		iNum = 24;
    	}
    	else if(sChar.equals("o"))
    	{
    		iNum = 25;
    	}
    	else if(sChar.equals("p"))
    	{
    		iNum = 26;
    	}
    	else if(sChar.equals("q"))
    	{
    		iNum = 27;
    	}
    	else if(sChar.equals("r"))
    	{
    		iNum = 28;
    	}
    	else if(sChar.equals("s"))
    	{
    		iNum = 29;
    	}
    	else if(sChar.equals("t"))
    	{
    		iNum = 30;
    	}
    	else if(sChar.equals("u"))
    	{
    		iNum = 31;
    	}
    	else if(sChar.equals("v"))
    	{
    		iNum = 32;
    	}
    	else if(sChar.equals("w"))
    	{
    		iNum = 33;
    	}
    	else if(sChar.equals("x"))
    	{
    		iNum = 34;
    	}
    	else if(sChar.equals("y"))
    	{
    		iNum = 35;
    	}
    	else if(sChar.equals("z"))
    	{
    		iNum = 36;
    	}
    	else if(sChar.equals("0"))
    	{
    		iNum = 37;
    	}
    	else if(sChar.equals("1"))
    	{
    		iNum = 38;
    	}
    	else if(sChar.equals("2"))
    	{
    		iNum = 39;
    	}
    	else if(sChar.equals("3"))
    	{
    		iNum = 40;
    	}
    	else if(sChar.equals("4"))
    	{
    		iNum = 41;
    	}
    	else if(sChar.equals("5"))
    	{
    		iNum = 42;
    	}
    	else if(sChar.equals("6"))
    	{
    		iNum = 43;
    	}
    	else if(sChar.equals("7"))
    	{
    		iNum = 44;
    	}
    	else if(sChar.equals("8"))
    	{
    		iNum = 45;
    	}
    	else if(sChar.equals("9"))
    	{
    		iNum = 46;
    	}
    	
    	return iNum;
    }
    
    private void initData()
    {
    	// Loads and scales every bitmap that draw uses, and builds the slot rectangles, labels and
    	// tip texts in the language from mView.lang.
    	Resources res = mView.resources;
    	String lang = mView.lang;
    	Bitmap iImg;
    	
    	//item box
    	iImg = BitmapFactory.decodeResource(res, R.drawable.money_item_bar);
    	mBoxImg = Bitmap.createScaledBitmap(iImg, BOX_WIDTH, BOX_HEIGHT, true);
    	iImg.recycle();
    	
    	int itemX;
    	int itemY = BOX_TOP;
    	int i;
    	for(i = 0; i < MAX_ITEM_SLOT; i++)
    	{
    		// Slot i spans x 30 + 145 * i to 175 + 145 * i, e.g. slot 4 from 610 to 755;
    		// neighbouring slots share one edge.
    		itemX = 30 + (i * ITEM_WIDTH);
    		mItemRect[i] = new RectF(itemX, itemY, itemX + ITEM_WIDTH, itemY + ITEM_HEIGHT);
    	}

    	//item images
    	mItemImg = new Bitmap[18];
    	int iID;
    	for(i = 0; i < mItemImg.length; i++)
    	{
	    	// Images are looked up by the names money_item1 to money_item18, so index i holds item
	    	// number i + 1.
	    	iID = res.getIdentifier("money_item" + (i + 1), "drawable", mActivity.getPackageName());
	    	iImg = BitmapFactory.decodeResource(res, iID);
	    	mItemImg[i] = Bitmap.createScaledBitmap(iImg, ITEM_WIDTH, ITEM_HEIGHT, true);
	    	iImg.recycle();
    	}
    	
    	//overlay for unusable items
    	mBlackImg = BitmapFactory.decodeResource(res, R.drawable.money_item_black_tb);
    	mBlackImg = Bitmap.createScaledBitmap(mBlackImg, ITEM_WIDTH, ITEM_HEIGHT, true);
    	
    	//item button
		if("ja".equals(lang))
		{
			mItemBtnImg = BitmapFactory.decodeResource(res, R.drawable.button_icon_item_ja);
		}
		else
		{
			mItemBtnImg = BitmapFactory.decodeResource(res, R.drawable.button_icon_item_en);
		}
		
		//tips window
    	mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mWindowPaint.setColor(Color.BLACK);
    	// Alpha 130 of 255 makes the tips window translucent black.
    	mWindowPaint.setAlpha(130);

    	LibFrameText label;
    	
    	//tap label
    	label = new LibFrameText(18);
    	label.paintStroke.setStrokeWidth(3.0f);
    	label.paint.setColor(Color.rgb(255, 255, 0));
    	label.paintStroke.setColor(Color.rgb(255, 69, 0));
		String tap = "タップで使用";
		if(!"ja".equals(lang))
		{
			tap = "Use by the tap";
		}
    	// Centred at x 400, the middle of the 800-wide layout, just below the revive buttons
    	// placed by upDateRevBtn.
    	label.setCenterText(tap, 400, 437);
    	mTapUseLabel = label;
    	
    	//画面tips
    	mTipsLabel = new LibFrameText(20);
    	List<String> slist = new ArrayList<String>();
    	if("ja".equals(lang))
    	{
    		slist.add("蘇生アイテムがあれば復活できるかも・・・");
    		slist.add("負けても勝点は手に入るよ!");
    		slist.add("味方のために通信は維持しよう");
    		slist.add("連携やチェインの種類を覚えよう");
    		slist.add("画面をスライドして、仲間の戦いを観戦しよう");
    	}
    	else
    	{
    		slist.add("If there are items you may be able to resurrect...");
    		slist.add("Points can be earned even in the case of defeat!");
    		slist.add("Let's keep network communication for my friends");
    		slist.add("Let's learn the type of cooperation and chain.");
    		slist.add("Let's slide the screen and watch fellow fights");
    	}
    	
    	mTipsMsgList = slist;
    }
    
    public void release()
    {
    	// Frees the bar and item bitmaps; draw and itemTalk both index mItemImg, so neither may
    	// run after this.
    	if(mBoxImg != null)
    	{
    		mBoxImg.recycle();
    		mBoxImg = null;
    	}
    	
    	if(mItemImg != null)
    	{
    		for(Bitmap img : mItemImg)
    		{
    			if(img!=null)
    			{
    				img.recycle();
    			}
    		}
    		mItemImg = null;
    	}
    }
}
