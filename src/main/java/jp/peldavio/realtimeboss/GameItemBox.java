/*
 * Runs a five-slot battle item bar, from loading the equipped items through using them and syncing
 * the result. init splits the equipped-item string into slot numbers and scaled images. upDate,
 * called each frame, slides the bar in or out and recomputes which filled slots may be used from
 * the current unit state. draw renders the bar, darkens disabled slots and, while the local unit
 * is dead in battle, shows rotating tips and revive buttons. touchUp records the chosen slot in
 * useItemFlag and sends a code through libUDP.useItem; setUseItem then builds a DataCommand that
 * sendItemAction queues or sends, and useItem applies the effect and frees the local slot.
 */
package jp.peldavio.realtimeboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameItemBox
{
	/**
	 * Ticks of small darkness that doDebuf counts down; a count of N keeps the flag for N+1 calls,
	 * because the flag clears only once the count goes below zero.
	 */
	final static int DARK_COUNT   = 200;
	/**
	 * Poison length in doDebuf ticks; damage lands when the count is a multiple of 20, so 80 hits
	 * at 80, 60, 40, 20 and 0, five times in all, before the count reaches -1 and clears.
	 */
	final static int POISON_COUNT = 80;
	/**
	 * Written to the user's jumpCount on every applied item use.
	 */
	final static int JUMP_COUNT   = 9;
	
	/**
	 * Sizes every per-slot array; slot i is the i-th non-empty token of myItem.
	 */
	private static final int MAX_ITEM_SLOT = 5;
	private static final int BOX_TOP       = 1200;
	
	/**
	 * Fixed at the open position, 0..840 by 1200..1330, so touchMove only sees swipes made on the
	 * fully open bar.
	 */
	private static final Rect BOX_RECT = new Rect( 0, BOX_TOP, 840, BOX_TOP+130 );
	
	/**
	 * A scroll offset of -840 puts the 840-wide bar fully off the left edge. At 120 per frame,
	 * opening goes -840, -720 … 0 in seven calls and clamps to 0 with STATE_OPEN on the eighth,
	 * because the test is strictly greater than 0; closing mirrors this.
	 */
	private static final float BOX_CLOSE_X = -840.0f;
	private static final int BOX_WIDTH  = 840;
	private static final int BOX_HEIGHT = 130;
	private static final int BOX_SPEED = 120;
	private static final int ITEM_HEIGHT = 130;
	private static final int ITEM_WIDTH  = 152;
	
	/**
	 * Only STATE_OPEN enables slot touches and button checks; RIGHT and LEFT are the sliding
	 * states that upDate moves toward OPEN and CLOSE.
	 */
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN  = 1;
	static final int STATE_RIGHT = 2;
	static final int STATE_LEFT  = 3;
	
	private BattleView mView;

	/**
	 * The last command built by setUseItem, read back by sendItemAction.
	 */
	DataCommand mSaveItemAct;
	/**
	 * Count of draw calls since the shown tip last changed.
	 */
	private int mTipsMsgCount = 0;
	private int mTipsMsgIdx;
	/**
	 * Slot indices that hold items 9 and 10, set by init and used by draw to pick the revive
	 * button images.
	 */
	private int mRevSlotIdx;
	private int mRev2SlotIdx;
	/**
	 * True while the matching revive item is still held; useItem clears them when the local player
	 * uses one.
	 */
	private boolean mHaveRevive;
	private boolean mHaveRevive2;
	
	// アイテムの使用
	int useItemFlag = -1;
	// アイテムの総使用回数
	int [] totalItem = new int[4];
	
	// 装備アイテム
	String myItem;
	
	// アイテムボックスの状態
	int state = STATE_CLOSE;
	
	// アイテムボックスの画像＆SRC＆DST
	private Bitmap mBoxImg;
	/**
	 * The source covers the whole bar image; the destination is rewritten each draw so no
	 * rectangle is allocated per frame.
	 */
	private Rect mBoxSrc = new Rect(0,0,BOX_WIDTH,BOX_HEIGHT);
	private RectF mBoxDst = new RectF();
	
	/**
	 * The bar starts off-screen, matching the initial STATE_CLOSE.
	 */
	private float mBoxScrollX = BOX_CLOSE_X;
	
	// アイテムボタンの使用可不可
	private boolean [] mButtonFlag = new boolean[MAX_ITEM_SLOT];
	// ゲットしたアイテムイメージ
	private Bitmap [] mItemImg = new Bitmap[MAX_ITEM_SLOT];
	// アイテムNo
	private int [] mItemNum = new int[MAX_ITEM_SLOT];
	// クリックエリア
	private Rect [] mItemRect = new Rect[MAX_ITEM_SLOT];
	
	// 操作案内用
	private RectF mWindowRect = new RectF();
	/**
	 * The source is the full item image, already scaled by init to ITEM_WIDTH by ITEM_HEIGHT.
	 */
	private Rect mRevBtnSrc = new Rect(0,0,ITEM_WIDTH,ITEM_HEIGHT);
	/**
	 * Positions of the two revive buttons, laid out by upDateRevBtn; touchUp reads them as hit
	 * areas.
	 */
	private RectF mRevBtnDst = new RectF();
	private RectF mRev2BtnDst = new RectF();
	private LibFrameText mTapUseLabel;
	/**
	 * Draws the rotating tip text shown while the local unit is dead.
	 */
	private LibFrameText mTipsLabel;
	/**
	 * Drawn on top of each disabled slot.
	 */
	private Bitmap mBlackImg;
	// アイテム名
	private LibFrameText mFrameText;
	private Paint mWindowPaint;
	/**
	 * Holds five tips; the reroll in draw needs at least two distinct indices or it would never
	 * end.
	 */
	private List<String> mTipsMsgList;
	
	/**
	 * Loads the bar and overlay images, builds slot hit areas and creates the labels. Any lang
	 * other than "ja", including null, gets English text.
	 */
	public GameItemBox( BattleView battleView )
	{
		mView = battleView;
		
		Resources res = mView.resources;
		String lang = mView.activity.lang;
		
		// アイテムボックンスの画像処理
		mBoxImg = BitmapFactory.decodeResource( res, R.drawable.money_item_bar );
		
		// クリックエリア
		int top = BOX_TOP;
		// Hit areas use the open-bar position; draw adds mBoxScrollX to the same left edges so
		// images slide while taps stay fixed.
		int bottom = top + ITEM_HEIGHT;
		for( int i=0; i< MAX_ITEM_SLOT; i++ ){
			// Slot i starts at 32 + 152*i, so slot 0 spans 32..184 and slot 4 spans 640..792,
			// inside the 840-wide bar.
			int left = i * ITEM_WIDTH + 32;
			int right = left + ITEM_WIDTH;
			mItemRect[i] = new Rect( left, top, right, bottom );
		}
		
		// 真っ黒用
		Bitmap temp = BitmapFactory.decodeResource( res, R.drawable.money_item_black_tb );
			
		// Scales once to slot size; the full-size decode is recycled right after, since only the
		// scaled copy is kept.
		mBlackImg = Bitmap.createScaledBitmap( temp, ITEM_WIDTH, ITEM_HEIGHT, true );
		temp.recycle();
		
		// アイテム名
		mFrameText = new LibFrameText( 15 );
		
		// メッセージ
		mWindowPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		mWindowPaint.setColor( Color.BLACK );
		// Alpha 130 of 255 leaves the battle visible behind the tips window.
		mWindowPaint.setAlpha( 130 );
		
		LibFrameText label = new LibFrameText( 18 );
		// Yellow fill with an orange-red 3-pixel outline, centred at 400,437 near the bottom of
		// the enlarged tips window.
		label.mTextPaintStroke.setStrokeWidth( 3 );
		label.mTextPaint.setColor( Color.rgb(255, 255, 0) );
		label.mTextPaintStroke.setColor( Color.rgb(255, 69, 0) );
		String text = "タップで使用";
		if( !"ja".equals(lang) ){ text = "Use by the tap"; }
		label.setCenterText( text, 400, 437 );
		mTapUseLabel = label;
		
		mTipsLabel = new LibFrameText( 20 );
		// Tips
		List<String> list = new ArrayList<String>();
		
		// Both languages give the same count of tips, so mTipsMsgIdx is valid for either list.
		if( "ja".equals(lang) ){
			list.add( "蘇生アイテムがあれば復活できるかも・・・" );
			list.add( "負けても勝点は手に入るよ!" );
			list.add( "味方のために通信は維持しよう" );
			list.add( "連携やチェインの種類を覚えよう" );
			list.add( "後方は防御力が高まるけど攻撃力が下がるよ" );
		}
		else{ 
			list.add( "If there are items you may be able to resurrect..." );
			list.add( "Points can be earned even in the case of defeat!" );
			list.add( "Let's keep network communication for my friends" );
			list.add( "Let's learn the type of cooperation and chain." );
			list.add( "The defense up in the back posision but the attack down" );
		}
		mTipsMsgList = list;
	}
	/**
	 * Per frame, advances the slide animation and, once open, decides each slot's enabled flag by
	 * item number. Flags are only recomputed while open, so values set elsewhere, like touchMove
	 * clearing them, persist during the slide.
	 */
	public void upDate()
	{
		// アイテムボックスオープン・クローズの状態管理
		if( state == STATE_RIGHT ){
			// Overshoot is clamped and the state switches only when the offset passes 0 (see
			// BOX_CLOSE_X for the frame count).
			mBoxScrollX += BOX_SPEED;
			if( mBoxScrollX > 0 ){
				mBoxScrollX = 0;
				state = STATE_OPEN;
			}
		}
		else if( state == STATE_LEFT ){
			mBoxScrollX -= BOX_SPEED;
			if( mBoxScrollX < BOX_CLOSE_X ){
				mBoxScrollX = BOX_CLOSE_X;
				state = STATE_CLOSE;
			}
		}
		// ボタンの使用可不可
		if( state == STATE_OPEN ){
			// Indices 0–3 are the player's side and 4–6 the enemy side, as every loop below
			// assumes; the local target decides the single-target items.
			int myTargetIdx = mView.target.myTargetIdx;
			DataUnit targetData = mView.unit.unitData[myTargetIdx];
			DataUnit myData = mView.unit.unitData[mView.unit.myIdx];
			
			for( int i=0; i< MAX_ITEM_SLOT; i++ ){
				// ボタンイメージが無い場合
				if( mItemNum[i] == 0 ){
					// Empty slots stay flagged true, yet draw skips them for lack of an image and
					// touchUp skips item number 0.
					mButtonFlag[i] = true;
				}
				// ユーザーが使用中・行動不可・上限に達してるか
				else if( useItemFlag != -1 || myData.deathFlag || (mView.getGameScene() != 5) ){
					// A pending use, the local unit being dead, or any scene other than 5 disables
					// every filled slot before the per-item rules run.
					mButtonFlag[i] = false;
				}
				// HP回復(小)
				else if( mItemNum[i] == 1 ){
					// Small heal needs a living ally target below its maximum HP.
					if( myTargetIdx < 4 && !targetData.deathFlag && targetData.hp < targetData.maxHp ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// HP回復(大)
				else if( mItemNum[i] == 2 ){
					boolean btnOk = false;
					
					// Large heal is enabled if any of the four allies is below maximum HP; death
					// is not checked here.
					for( int j=0; j< 4; j++ ){
						DataUnit temp = mView.unit.unitData[j];
						if( temp.hp < temp.maxHp ){
	 						btnOk = true;
							break;
						}
					}
					if( btnOk ){ mButtonFlag[i] = true; }
					else{ mButtonFlag[i] = false; }
				}
				// 行動回復(小)
				else if( mItemNum[i] == 3 ){
					// The gauge cap is 1000, the same value useItem clamps actionVal to.
					if( myTargetIdx < 4 && !targetData.deathFlag && targetData.actionVal < 1000 ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// 行動回復(大)
				else if( mItemNum[i] == 4 ){
					// Enabled until the local unit has actSpdUp; using item 4 sets it on all four
					// allies, so it is one use per battle per side.
					if( !mView.unit.unitData[mView.unit.myIdx].actSpdUp ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// 必殺回復(小)
				else if( mItemNum[i] == 5 ){
					// Same rule as item 3 but on skillVal.
					if( myTargetIdx < 4 && !targetData.deathFlag && targetData.skillVal < 1000 ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// 必殺回復(大)
				else if( mItemNum[i] == 6 ){
					boolean btnOk = false;
					
					// Enabled while any ally's skill gauge is below its cap of 1000.
					for( int j=0; j< 4; j++ ){
						DataUnit temp = mView.unit.unitData[j];
						if( temp.skillVal < 1000 ){
	 						btnOk = true;
							break;
						}
					}
					
					if( btnOk ){ mButtonFlag[i] = true; }
					else{ mButtonFlag[i] = false; }
				}
				// サンダー(小)
				else if( mItemNum[i] == 7 ){
					// Small thunder needs a living enemy target, index 4 or higher.
					if( myTargetIdx >= 4 && !targetData.deathFlag ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// サンダー(大)
				else if( mItemNum[i] == 8 ){
						// Large thunder hits all three enemies, so no target check is made.
						mButtonFlag[i] = true;
				}
				// 蘇生
				else if( mItemNum[i] == 9 ){
					// The target must be an ally with a nonzero id; it qualifies when dead, or
					// when alive with neither revive reserve set.
					if( myTargetIdx < 4 && targetData.id != 0 ){
						if( targetData.deathFlag || (!targetData.revive && !targetData.revive2) ){
							mButtonFlag[i] = true;
						}
						else{
							mButtonFlag[i] = false;
						}
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// 復活(大)
				else if( mItemNum[i] == 10 ){
					boolean btnOk = false;
					
					// Living allies that already hold revive2 are skipped; any other ally with a
					// nonzero id, dead or without revive2, enables the button.
					for( int j=0; j< 4; j++ ){
						DataUnit temp = mView.unit.unitData[j];
						if( !temp.deathFlag && temp.revive2 ){
							continue;
						}
						else if( temp.id != 0 ){
	 						btnOk = true;
							break;
						}
					}
					
					if( btnOk ){ mButtonFlag[i] = true; }
					else{ mButtonFlag[i] = false; }
				}
				// 暗闇(小)
				else if( mItemNum[i] == 11 ){
					// Needs a living enemy target that has neither darkness flag yet.
					if( myTargetIdx >= 4 && !targetData.deathFlag && (!targetData.dark && !targetData.dark2) ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}	
				// 暗闇(大)
				else if( mItemNum[i] == 12 ){
					boolean btnOk = false;
					// 暗闇を入れられるドラゴンがいるか
					for( int j=4; j< 7; j++ ){
						DataUnit temp = mView.unit.unitData[j];
						if( !temp.deathFlag && !temp.dark2 ){
	 						btnOk = true;
							break;
						}
					}
					
					if( btnOk ){ mButtonFlag[i] = true; }
					else{ mButtonFlag[i] = false; }
				}
				// 毒(小)
				else if( mItemNum[i] == 13 ){
					// Same rule as item 11, using the poison flags.
					if( myTargetIdx >= 4 && !targetData.deathFlag && (!targetData.poison && !targetData.poison2) ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}	
				// 毒(大)
				else if( mItemNum[i] == 14 ){
					boolean btnOk = false;
					// 毒を入れられるドラゴンがいるか
					for( int j=4; j< 7; j++ ){
						DataUnit temp = mView.unit.unitData[j];
						if( !temp.deathFlag && !temp.poison2 ){
	 						btnOk = true;
							break;
						}
					}
					
					if( btnOk ){ mButtonFlag[i] = true; }
					else{ mButtonFlag[i] = false; }
				}
				// チェンジ
				else if( mItemNum[i] == 15 ){
					// Always checks index 4, whatever the current target; one use per battle since
					// useItem sets stDown.
					DataUnit boss = mView.unit.unitData[4];
					if( !boss.stDown ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// 根性
				else if( mItemNum[i] == 16 ){
					// Always enabled once the common checks pass.
					mButtonFlag[i] = true;
				}	
				// チューハット(小)
				else if( mItemNum[i] == 17 ){
					// Needs a living ally target with neither rat flag.
					if( myTargetIdx < 4 &&!targetData.deathFlag && (!targetData.rat && !targetData.rat2) ){
						mButtonFlag[i] = true;
					}
					else{
						mButtonFlag[i] = false;
					}
				}
				// チューハット(大)
				else if( mItemNum[i] == 18 ){
					boolean btnOk = false;
					// 死んでいなく＆窮鼠(大)でもない味方がいたらOKにする
					for( int j=0; j< 4; j++ ){
						DataUnit temp = mView.unit.unitData[j];
						if( !temp.rat2 && !temp.deathFlag ){
	 						btnOk = true;
							break;
						}
					}
					
					if( btnOk ){ mButtonFlag[i] = true; }
					else{ mButtonFlag[i] = false; }
				}
			}
		}
	}
	/**
	 * Draws the bar and its items at the current scroll offset, then the death overlay. The
	 * overlay depends only on the local unit's death and the scene, not on the bar state.
	 */
	public void draw( Canvas canvas )
	{
		// アイテムボックス本体
		mBoxDst.left   = mBoxScrollX;
		mBoxDst.top    = BOX_TOP;
		mBoxDst.right  = mBoxScrollX + BOX_WIDTH;
		mBoxDst.bottom = BOX_TOP + BOX_HEIGHT;
		canvas.drawBitmap( mBoxImg, mBoxSrc, mBoxDst, null );
		// アイテムイメージ
		for( int i=0; i< MAX_ITEM_SLOT; i++ ){
			if( mItemImg[i] == null ){ continue; }
			
			// Items follow the bar offset, while touch hit areas in mItemRect stay at the open
			// position.
			float x = mItemRect[i].left + mBoxScrollX;
			float y = BOX_TOP;
			canvas.drawBitmap( mItemImg[i], x, y, null );
			// アイテム名
			mFrameText.drawCenter( getItemName(mItemNum[i]), x + ITEM_WIDTH/2, BOX_TOP + BOX_HEIGHT/2+30, canvas );
			// ボタンが使用できないなら真っ黒
			if( !mButtonFlag[i] ){
				// Disabled slots are painted over rather than hidden, so the item and its name
				// still show through the dark overlay.
				canvas.drawBitmap( mBlackImg, x, y, null );
			}
		}
		
		// 死んでたら案内と復活ボタンを出す
		int myIdx = mView.unit.myIdx;
		// Reads mGameScene directly, while upDate uses getGameScene and compares against 5.
		DataUnit my = mView.unit.unitData[myIdx];
		int scene = mView.mGameScene;
		
		// The tips window and revive buttons appear whenever the local unit is dead during
		// SCENE_BATTLE, even with the bar closed.
		if( my.deathFlag && scene == BattleView.SCENE_BATTLE ){
			// 背景の黒板
			canvas.drawRoundRect( mWindowRect, 25, 25, mWindowPaint );
			// Tips
			String tipsMsg = mTipsMsgList.get( mTipsMsgIdx );
			mTipsLabel.drawCenter( tipsMsg, 400, 315, canvas );
			// Counts draw calls: the tip changes when the count reaches 91, then restarts from 0.
			mTipsMsgCount++;
			
			if( mTipsMsgCount > 90 ){
				mTipsMsgCount = 0;
				Random r = new Random();
				int nextIdx;
				while(true){
					// Rerolls until the index differs, so the same tip never shows twice in a row.
					nextIdx = r.nextInt(mTipsMsgList.size());
					if( nextIdx != mTipsMsgIdx ){ break; }
				}
				mTipsMsgIdx = nextIdx;
			}
			boolean tapLabelFlag = false;
			
			// Each revive button reuses the image of the slot holding that item, scaled into the
			// box from upDateRevBtn.
			if( mHaveRevive ){
				canvas.drawBitmap( mItemImg[mRevSlotIdx], mRevBtnSrc, mRevBtnDst, null );
				tapLabelFlag = true;
			}
			
			if( mHaveRevive2 ){
				canvas.drawBitmap( mItemImg[mRev2SlotIdx], mRevBtnSrc, mRev2BtnDst, null );
				tapLabelFlag = true;
			}
			// The "tap to use" label shows only when at least one revive button is drawn.
			if( tapLabelFlag ){
				mTapUseLabel.draw( canvas );
			}
		}
	}
	/**
	 * Closes the open bar on a leftward swipe inside BOX_RECT. Both the gesture's first point and
	 * current point must lie in the bar, and x must have moved left by more than 20: starting at x
	 * 500 and now at 470 gives -30, which closes it.
	 */
	public void touchMove( Point touchFirstPoint, Point touchPoint )
	{
		// スクロールで戻す
		if( state == STATE_OPEN ){
			if( BOX_RECT.contains(touchFirstPoint.x, touchFirstPoint.y) && BOX_RECT.contains(touchPoint.x, touchPoint.y) ){
				if( touchPoint.x - touchFirstPoint.x < -20 ){
					mView.activity.playSE(9);
					state = STATE_LEFT;
					mView.resetTouch();
					
					// Clearing the flags darkens every slot during the slide-out; upDate only
					// recomputes them once the bar is open again.
					for( int i=0; i< MAX_ITEM_SLOT; i++ ){
						mButtonFlag[i] = false;
					}
				}
			}
		}
	}
	/**
	 * Handles a tap on the open bar's slots and on the revive buttons drawn while dead. A tap
	 * counts only when both the first and the last touch points fall in the same rectangle, so a
	 * drag out of a slot does nothing.
	 */
	public void touchUp( Point touchFirstPoint, Point touchPoint )
	{
		// アイテムの使用
		if( state == STATE_OPEN ){
			int myIdx = mView.unit.myIdx;
			
			for( int i=0; i< MAX_ITEM_SLOT; i++ ){
				// Disabled and empty slots are skipped before the hit test.
				if( !mButtonFlag[i] || mItemNum[i] == 0 ){
					continue;
				}
				else if( mItemRect[i].contains(touchFirstPoint.x, touchFirstPoint.y) && mItemRect[i].contains(touchPoint.x, touchPoint.y) ){
					mView.activity.playSE(0);
					int itemNum = mItemNum[i];
					
					// アイテム使用可
					if( useItemFlag == -1 ){
						useItemFlag = i;
						
						// 送信前にアイテム入手・暗証番号の作成
						int playerId = mView.unit.unitData[myIdx].id;
						String itemCode = getItemCode( itemNum );
						String textData = GetEncryptionText( playerId, itemCode );
						// 送信
						mView.libUDP.useItem( i, textData );
					}
					else{ return; }
				}
			}
		}
		
		// 復活ボタンタッチ
		int myIdx = mView.unit.myIdx;
		// This part runs even when the bar is closed, because the revive buttons belong to the
		// death overlay.
		DataUnit my = mView.unit.unitData[myIdx];
		int scene = mView.mGameScene;
		
		if( my.deathFlag && scene == BattleView.SCENE_BATTLE ){
			// アイテムを使用したらもう出さない
			if( useItemFlag != -1 ){
				return;
			}
			// いずれかがタッチ
			boolean pushBtn = false;
			int itemNum = 0;
			
			// The small revive also retargets the player to their own unit, so later steps aim at
			// the dead player.
			if( mHaveRevive ){
				if( mRevBtnDst.contains(touchFirstPoint.x, touchFirstPoint.y) && mRevBtnDst.contains(touchPoint.x, touchPoint.y) ){
				itemNum = 9;
				pushBtn = true;
				mView.target.myTargetIdx = myIdx;
				}
			}
			
			// If both buttons were somehow hit, the small revive wins.
			if( !pushBtn ){
				if( mHaveRevive2 ){
					if( mRev2BtnDst.contains(touchFirstPoint.x, touchFirstPoint.y) && mRev2BtnDst.contains(touchPoint.x, touchPoint.y) ){
						itemNum = 10;
						pushBtn = true;
					}
				}
			}
			
			// 該当するアイテムスロットを探す
			if( pushBtn ){
				// Finds the slot holding the tapped item; if two slots hold it, the last one is
				// used.
				for( int i=0; i< MAX_ITEM_SLOT; i++ ){
					if( mItemNum[i] == itemNum ){
						useItemFlag = i;
					}
				}
				
				// 送信前にアイテム入手・暗証番号の作成
				int playerId = my.id;
				String itemCode = getItemCode( itemNum );
				String textData = GetEncryptionText( playerId, itemCode );
				// 送信
				mView.libUDP.useItem( useItemFlag, textData );
				
			}
		}
	}
	/**
	 * Turns the pending slot's item into a DataCommand carrying a single user, target and amount,
	 * then closes the bar and dispatches it. Items 1, 3 and 5 carry heal amounts, item 7 a
	 * negative amount, items 9 and 10 a 0/1 success roll, and item 15 forces target 4.
	 */
	public void setUseItem()
	{
		Log.v("テスト","setuseitem  OKKK");
		
		// useItemFlag must hold a slot index here; -1 would be outside the array.
		int itemNum = mItemNum[useItemFlag];
		int myIdx = mView.unit.myIdx;
		int targetIdx = mView.target.myTargetIdx;
		int damage = 0;
		
		// アイテムごとの処理
		if( itemNum == 1 ){
			DataUnit targetData = mView.unit.unitData[targetIdx];
			Random r = new Random();
			// nextInt(16) gives 0..15, so ran is 35..50; with maxHp 2000 and ran 40 the heal is
			// 2000*0.40 = 800.
			int ran = r.nextInt(16)+35;	// 35から50％
			float rate = 0.01f * ran;
			damage = (int) (targetData.maxHp * rate);
		}
		else if( itemNum == 3 ){
			// The fixed 500 is added to actionVal by useItem and capped at 1000.
			damage = 500;
		}
		else if( itemNum == 5 ){
			damage = 500;
		}
		else if( itemNum == 7 ){
			float ave = 0.12f;
			if( targetIdx == 4 ){ ave = 0.09f; }
			Random r = new Random();
			// Adds -20..19 thousandths to the base rate. For target 4 with maxHp 10000 and temp
			// -5, the rate is 0.085, giving 850, sent as -850; the minimum before negation is 1.
			int temp = r.nextInt(40)-20;
			ave += temp/1000.0f;
			
			DataUnit targetData = mView.unit.unitData[targetIdx];
			damage = (int) (targetData.maxHp * ave);
			if( damage < 1 ){ damage = 1; }
			damage *= -1;
		}
		// 蘇生と復活
		else if( itemNum == 9 || itemNum == 10 ){
			Random r = new Random();
			// Small revive succeeds half the time: 0 fails, 1 succeeds; the large revive is forced
			// to 1.
			int ran = r.nextInt(2);
			if( ran == 0 ){ damage = 0; }//失敗
			else{ damage = 1; }// 成功
			// 復活の場合は必ず成功
			if( itemNum == 10 ){ damage = 1; }
		}
		// チェンジはボスのみ
		else if( itemNum == 15 ){
			targetIdx = 4;
		}
		
		// Sliding left closes the bar as soon as the use is confirmed.
		mView.activity.playSE(9);
		state = STATE_LEFT;
		
		// 送信用データの作成
		mSaveItemAct = new DataCommand();
		mSaveItemAct.userIdx = new int[1];
		mSaveItemAct.userIdx[0] = myIdx;
		// Item commands use kind itemNum + 100; item 7 becomes 107.
		mSaveItemAct.kind = itemNum + 100;
		mSaveItemAct.targetIdx = new int[1];
		mSaveItemAct.targetIdx[0] = targetIdx;
		mSaveItemAct.damage = new int[1];
		mSaveItemAct.damage[0] = damage;
		// 送信＆アクションをとった状態にする
		sendItemAction();
	}
	/**
	 * The host inserts the saved command into the shared command list itself; other players send
	 * its fields through libUDP.
	 */
	public void sendItemAction()
	{
		Log.v("テスト","sendItemAction");
		
		int myIdx = mView.unit.myIdx;
		int hostIdx = mView.unit.hostIdx;
		
		// The host owns commandList, so its own command skips the network.
		if( myIdx == hostIdx ){
			// ホストはコマンドリストに直接入れる
			List<DataCommand> tempList  = mView.unit.commandList;
			// 空いてる場所を探す
			boolean insertOk = false;
			// Inserts before the first command whose initFlag is false, shifting it and the rest
			// back; with no such entry the command is appended.
			for( int j=0; j< tempList.size(); j++ ){
				DataCommand cmd = tempList.get(j);
				if( !cmd.initFlag ){
					tempList.add( j, mSaveItemAct );
					insertOk = true;
					break;
				}
			}
			// リストの最後に追加
			if( !insertOk ){
				tempList.add( mSaveItemAct );
			}
		}
		else{
			int targetIdx = mSaveItemAct.targetIdx[0];
			// Reads the item from mItemNum, so useItemFlag must still point at the slot; useItem
			// resets it only after applying.
			int itemNum = mItemNum[useItemFlag];
			int damage = mSaveItemAct.damage[0];
			
			// 送信
			mView.libUDP.sendItemCommand( myIdx, targetIdx, itemNum, damage );
		}
	}	
	/**
	 * Applies an item use to the shared unit data, with effects and sounds, for any user index
	 * 0–3. Checks the user against totalItem's length 4, which also limits users to the player
	 * side. Gauge changes for items 3, 5, 6 and 16 run only on the host. If the user is the local
	 * player with a pending use, the slot is emptied and the revive layout recomputed.
	 */
	public void useItem( int userIdx, int targetIdx, int itemNum, int damage )
	{
		Log.v("テスト","アイテム user"+userIdx+" item"+itemNum);
		
		if( userIdx < 0 || userIdx >= totalItem.length || userIdx >= mView.unit.unitData.length
			|| targetIdx < 0 || targetIdx >= mView.unit.unitData.length ){
			return;
		}
		
		DataUnit userData = mView.unit.unitData[userIdx];
		DataUnit targetData = mView.unit.unitData[targetIdx];
		
		userData.jumpCount = JUMP_COUNT;

		// 総使用回数の加算
		if( itemNum == 2 || itemNum == 4 || itemNum == 6 || itemNum == 8 || itemNum == 10 || itemNum == 12 || itemNum == 14 || itemNum == 15 || itemNum == 16
			|| itemNum == 18 ){
			totalItem[userIdx] += 10;
		}
		else{
			totalItem[userIdx] += 1;
		}
		
		// The item's name is shown with a target suffix, which is dropped when users target
		// themselves.
		String talk = targetData.name + " to";
		if( "ja".equals(mView.activity.lang) ){
			talk = targetData.name + " へ";
		}
		if( userIdx == targetIdx ){ talk = ""; }
		// 全体にかかるアイテムは名前だけの表示
		if( itemNum == 2 || itemNum == 4 || itemNum == 6 || itemNum == 8 || itemNum == 10 || itemNum == 12 || itemNum == 14  || itemNum == 16 || itemNum == 18
			){
			talk = "";
		}
		
		String talk2 = getItemName( itemNum );
		
		mView.talk.setTalk2( userIdx, targetIdx, talk, talk2  );
		
		// 個別処理
		if( itemNum == 1 ){
			mView.activity.playSE(4);
			// Heals here pass kind 3 to setDamage with a positive amount; thunder passes kind 1
			// with a negative amount.
			mView.damage.setDamage( userIdx, targetData, 3, damage );
		}
		// HP回復(大)
		else if( itemNum == 2 ){
			mView.activity.playSE(4);
			
			// Every ally, dead or alive, receives a setDamage call of its full maxHp.
			for( int i=0; i< 4; i++ ){
				DataUnit tempTage = mView.unit.unitData[i];
				damage = tempTage.maxHp;
				mView.damage.setDamage( userIdx, tempTage, 3, damage );
			}
		}
		// 雷(小)
		else if( itemNum == 7 ){
			mView.activity.playSE(16);
			
			// Sets a six-tick hit motion, the value used by every hit in this class.
			targetData.damageMotionCount = 6;
			mView.damage.setDamage( userIdx, targetData, 1, damage );
			// 演出用に追加
			int [] uIdx = new int[1];
			uIdx[0] = userIdx;
			// Stores the user index for the thunder's staging.
			mView.unit.saveUserIdx = uIdx;
		}
		// 雷(大)
		else if( itemNum == 8 ){
			mView.activity.playSE(16);
			
			for( int i=4; i< 7; i++ ){
				DataUnit tempTage = mView.unit.unitData[i]; 
				// Index 4 takes 30% of maxHp and 5–6 take 45%. With maxHp 3 on index 4 the result
				// is 0.9, truncated to 0, raised to 1 and sent as -1.
				float ave = 0.45f;
				if( i == 4 ){ ave = 0.30f; }
				damage = (int)(tempTage.maxHp * ave);
				if( damage < 1 ){ damage = 1; }
				damage *= -1;
		
				tempTage.damageMotionCount = 6;
				mView.damage.setDamage( userIdx, tempTage, 1, damage );
			}
			// 演出用に追加
			int [] uIdx = new int[1];
			uIdx[0] = userIdx;
			mView.unit.saveUserIdx = uIdx;
		}
		// 蘇生
		else if( itemNum == 9 ){
			mView.activity.playSE(4);
			
			// A dead target revives at a third of maxHp on a roll of 1 (900 becomes 300) if its id
			// is nonzero; a failed roll goes to setFailure. A living target gets a revive reserve
			// instead, unless it already holds revive2.
			if( targetData.deathFlag ){
				// 成功時、IDのあるキャラのみ
				if( damage == 1 ){
					if( targetData.id != 0 ){
						targetData.deathFlag = false;
						damage = targetData.maxHp/3;
						mView.damage.setDamage( userIdx, targetData, 3, damage );
						targetData.state = 0;
					}
				}
				else{
					// サマリーするために呼ぼう
					mView.damage.setFailure( targetData );
				}
			}
			// リザーブされた
			else{
				if( !targetData.revive2 ){
					targetData.revive = true;
		 			targetData.reviveFlag = damage;
				}
			}
		}
		// 復活(大)
		else if( itemNum == 10 ){
			mView.activity.playSE(4);
			
			// Dead allies with a nonzero id come back at full HP; living ones swap revive for
			// revive2, with reviveFlag set to the roll, which setUseItem always sets to 1 for this
			// item.
			for( int i=0; i< 4; i++ ){
				DataUnit tempData = mView.unit.unitData[i];
				if( tempData.deathFlag ){
					// IDのあるキャラのみ
					if( tempData.id != 0 ){
						tempData.deathFlag = false;
						int tempDamage = tempData.maxHp;
						mView.damage.setDamage( userIdx, tempData, 3, tempDamage );
						tempData.state = 0;
					}
				}
				// リザーブされた
				else{
					tempData.revive = false;
					tempData.revive2 = true;
		 			tempData.reviveFlag = damage;
				}
			}
		}
		// 暗闇(小)
		else if( itemNum == 11 ){
			mView.activity.playSE(18);
			
			// Starts small darkness with a fresh DARK_COUNT on a living target that lacks dark2.
			if( !targetData.dark2 && !targetData.deathFlag ){
				targetData.darkCount = DARK_COUNT;
				targetData.dark = true;
				targetData.damageMotionCount = 6;
			}
		}
		// 暗闇(大)
		else if( itemNum == 12 ){
			mView.activity.playSE(18);
			
			// Large darkness sets no count; doDebuf only counts down the small flag on enemies, so
			// dark2 is not cleared there.
			for( int i=4; i< 7; i++ ){
				DataUnit tempTage = mView.unit.unitData[i];
				
				if( !tempTage.deathFlag ){
					tempTage.dark = false;
					tempTage.dark2 = true;
					tempTage.damageMotionCount = 6;
				}
			}
		}
		// 毒(小)
		else if( itemNum == 13 ){
			mView.activity.playSE(18);
			
			// Records the user so doDebuf credits each poison tick to them.
			if( !targetData.poison2 && !targetData.deathFlag ){
				targetData.poisonUserIdx = userIdx;
				targetData.poisonCount = POISON_COUNT;
				targetData.poison = true;
				targetData.damageMotionCount = 6;
			}
		}
		// 毒(大)
		else if( itemNum == 14 ){
			mView.activity.playSE( 18 );
			
			// すべてのドラゴンに毒をいれる
			for( int i=4; i< 7; i++ ){
				DataUnit tempTage = mView.unit.unitData[i];
				
				if( !tempTage.deathFlag ){
					tempTage.poison = false;
					tempTage.poisonUserIdx = userIdx;
					tempTage.poisonCount = POISON_COUNT;
					tempTage.poison2 = true;
					tempTage.damageMotionCount = 6;
				}
			}
		}
		// チェンジ
		else if( itemNum == 15 ){
			mView.activity.playSE( 6 );
			
			// ボスのステータスを下げる
			if( !targetData.deathFlag && !targetData.stDown ){
				targetData.damageMotionCount = 6;
				float rate = 0.7f;
				long hpPer = (targetData.hp * 100L) / targetData.maxHp;
				
				targetData.maxHp = (int)(targetData.maxHp*rate);
				
				targetData.hp = (int)(targetData.maxHp*hpPer/100);
				targetData.atk = (int)(targetData.atk * rate);
				targetData.def = (int)(targetData.def * rate);
				targetData.dex = (int)(targetData.dex * rate);
				
				targetData.stDown = true;
				mView.activity.gameSetting -= 5;
			}
		}
		// 根性
		else if( itemNum == 16 ){
			mView.activity.playSE(4);
			
			// Clears the dark, poison, stop and water flags on all four allies and heals each by
			// its maxHp.
			for( int i=0; i< 4; i++ ){
				DataUnit tempData = mView.unit.unitData[i];
				// ステータス異常を直す
				tempData.dark = false;
				tempData.dark2 = false;
				tempData.poison = false;
				tempData.poison2 = false;
				tempData.stop = false;
				tempData.water = false;
				
				mView.damage.setDamage( userIdx, tempData, 3, tempData.maxHp );
			}
		}
		// チュー_ハット(小)
		else if( itemNum == 17 ){
			mView.activity.playSE( 17 );
			
			// Small rat sets rat with ratCount 1 on a living target that lacks rat2.
			if( !targetData.rat2 && !targetData.deathFlag ){
				targetData.rat = true;
				targetData.ratCount = 1;
			}
		}
		// チュー_ハット(大)
		else if( itemNum == 18 ){
			mView.activity.playSE( 17 );
			
			// Living allies switch from rat to rat2.
			for( int i=0; i< 4; i++ ){
				DataUnit tempData = mView.unit.unitData[i];
				if( !tempData.deathFlag ){
					tempData.rat = false;
					tempData.rat2 = true;		
				}
			}
		}
		// 行動回復(大)
		else if( itemNum == 4 ){
			mView.activity.playSE(5);
			
			// Sets actSpdUp on all four allies regardless of death, which also disables item 4 in
			// upDate.
			for( int i=0; i< 4; i++ ){
				DataUnit tempTage = mView.unit.unitData[i];
				tempTage.actSpdUp = true;
			}		
		}
		
		int myIdx = mView.unit.myIdx;
		// Gauge changes are applied only on the host instance; on other devices these items only
		// show their name and effect here.
		if( myIdx == mView.unit.hostIdx ){
			// 行動回復(小)
			if( itemNum == 3 ){
				mView.activity.playSE(5);
				if( !targetData.deathFlag ){
					targetData.actionVal += damage;
					// Adds the amount carried in the command (500 from setUseItem) and caps the
					// gauge at 1000.
					if( targetData.actionVal > 1000 ){ targetData.actionVal = 1000; }
				}
			}
			// 必殺回復(小)
			else if( itemNum == 5 ){
				mView.activity.playSE(5);
				if( !targetData.deathFlag ){
					targetData.skillVal += damage;
					if( targetData.skillVal > 1000 ){ targetData.skillVal = 1000; }
				}
			}
			// 必殺回復(大)
			else if( itemNum == 6 ){
				mView.activity.playSE(5);
				
				for( int i=0; i< 4; i++ ){
					DataUnit tempTage = mView.unit.unitData[i];
					if( !tempTage.deathFlag ){
						// Fills the skill gauge of each living ally to 1000.
						tempTage.skillVal = 1000;
					}
				}
			}
			// 根性(行動と必殺が１００％)
			else if( itemNum == 16 ){
				mView.activity.playSE(5);
				
				for( int i=0; i< 4; i++ ){
					DataUnit tempData = mView.unit.unitData[i];
					if( !tempData.deathFlag ){
						// Item 16 also fills both gauges of living allies to 1000, on top of the
						// status clearing above.
						tempData.actionVal = 1000;
						tempData.skillVal = 1000;
					}
				}
			}
		}
		// エフェクトを入れる
		int itemEffectNum = itemNum + 9;
		if( itemNum == 17 || itemNum == 18 ){ itemEffectNum = 26; }
		
		// HP回復(大)
		if( itemNum == 2 ){
			mView.activity.playSE(4);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( itemEffectNum );
			mView.effect.setEffect( 10, 0 );
			mView.effect.setEffect( 10, 1 );
			mView.effect.setEffect( 10, 2 );
			mView.effect.setEffect( 10, 3 );
		}
		// 行動回復(大)
		else if( itemNum == 4 ){
			mView.activity.playSE(5);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( itemEffectNum );
			mView.effect.setEffect( 12, 0 );
			mView.effect.setEffect( 12, 1 );
			mView.effect.setEffect( 12, 2 );
			mView.effect.setEffect( 12, 3 );
		}
		// 必殺(大)
		else if( itemNum == 6 ){
			mView.activity.playSE(5);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( itemEffectNum );
			mView.effect.setEffect( 14, 0 );
			mView.effect.setEffect( 14, 1 );
			mView.effect.setEffect( 14, 2 );
			mView.effect.setEffect( 14, 3 );
		}
		// 雷(大)
		else if( itemNum == 8 ){
			mView.activity.playSE(16);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( itemEffectNum );
			mView.effect.setEffect( 16, 4 );
			mView.effect.setEffect( 16, 5 );
			mView.effect.setEffect( 16, 6 );
		}
		// 復活
		else if( itemNum == 10 ){
			mView.activity.playSE(4);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( 11 );
			mView.effect.setEffect( 19, 0 );
			mView.effect.setEffect( 19, 1 );
			mView.effect.setEffect( 19, 2 );
			mView.effect.setEffect( 19, 3 );
		}
		// 暗闇(大)
		else if( itemNum == 12 ){
			mView.activity.playSE(18);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( 21 );
			mView.effect.setEffect( 20, 4 );
			mView.effect.setEffect( 20, 5 );
			mView.effect.setEffect( 20, 6 );
		}
		// 毒(大)
		else if( itemNum == 14 ){
			mView.activity.playSE(18);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( itemEffectNum );
			mView.effect.setEffect( 22, 4 );
			mView.effect.setEffect( 22, 5 );
			mView.effect.setEffect( 22, 6 );
		}
		// 根性
		else if( itemNum == 16 ){
			mView.activity.playSE(4);
			// 画面全体に出す、その後個別に出す
			mView.effect.setEffect( 11 );
			mView.effect.setEffect( 25, 0 );
			mView.effect.setEffect( 25, 1 );
			mView.effect.setEffect( 25, 2 );
			mView.effect.setEffect( 25, 3 );
		}
		// チュー_ハット(大)
		else if( itemNum == 18 ){
			mView.activity.playSE(17);
			// 味方それぞれに出す
			mView.effect.setEffect( 28, 0 );
			mView.effect.setEffect( 26, 1 );
			mView.effect.setEffect( 26, 2 );
			mView.effect.setEffect( 26, 3 );
		}
		else{
			// エフェクト
			mView.effect.setEffect( itemEffectNum, targetIdx );
			
		}
		
		// Only the local user's instance with a pending slot frees it, recycling the image so draw
		// and touchUp skip the slot from then on.
		if( userIdx == myIdx && useItemFlag != -1 ){
			
			mItemNum[useItemFlag] = 0;
			if( mItemImg[useItemFlag] != null ){
				mItemImg[useItemFlag].recycle();
				mItemImg[useItemFlag] = null;
			}
			// アイテムの使用
			Log.v("テスト","使用後にuseItemFlag初期化");
			useItemFlag = -1;
			
			
			// Using a revive item also removes its button, and upDateRevBtn shrinks the tips
			// window if neither is left.
			if( itemNum == 9 ){
				mHaveRevive = false;
			}
			if( itemNum == 10 ){
				mHaveRevive2 = false;
			}
			
			upDateRevBtn();
		}
	}

	/**
	 * Lays out the tips window and revive buttons from the two revive flags. The window is x
	 * 120..680, y 295..335, taller (to 450) when a button exists; one button sits at x 328..480,
	 * and with both, they sit at 245..397 and 410..562.
	 */
	private void upDateRevBtn()
	{
		mWindowRect.left   = 120;
		mWindowRect.top    = 295;
		mWindowRect.right  = 680;
		// 復活ボタンがあるなら高さを大きくする
		float bottom = 335;
		if( mHaveRevive || mHaveRevive2 ){ bottom = 450; }
		mWindowRect.bottom = bottom;
		
		float x = 328;
		float y = 320;
		if( mHaveRevive ){
			// 両方ある時は左に寄せる
			if( mHaveRevive2 ){ x = 245; }
			mRevBtnDst.left   = x;
			mRevBtnDst.top    = y;
			mRevBtnDst.right  = x + ITEM_WIDTH;
			mRevBtnDst.bottom = y + ITEM_HEIGHT;
			x += 165;
		}
		if( mHaveRevive2 ){
			mRev2BtnDst.left   = x;
			mRev2BtnDst.top    = y;
			mRev2BtnDst.right  = x + ITEM_WIDTH;
			mRev2BtnDst.bottom = y + ITEM_HEIGHT;			
		}
	}
	// 毒・暗闇などの状態異常の処理
	public void doDebuf( DataUnit cData )
	{
		// Any exception is logged and swallowed, so a bad unit skips its tick without stopping the
		// caller.
		try{
			// 毒のダメージを与える
			if( cData.poison || cData.poison2 ){
				// 20カウントに1回ダメージ
				if( (cData.poisonCount%20) == 0 ){
					mView.activity.playSE(18);
					// 小
					int damage = 0;
					cData.damageMotionCount = 6;
					float rate = 0;
					// Small poison takes 3% of maxHp (2% for index 4) and large poison 10% (7% for
					// index 4); maxHp 1000 with small poison loses 30 per hit, 150 over five hits.
					if( cData.poison ){
						rate = 0.03f;
						// ボスに対してだけ2%
						if( cData.idx == 4 ){ rate = 0.02f; }
					}
					else if( cData.poison2 ){
						rate = 0.10f;
						if( cData.idx == 4 ){ rate = 0.07f; }
					}
					
					damage = -(int) (cData.maxHp * rate);
					// 毒を入れたユーザーの攻撃として、ダメージの計算と死亡判定
					mView.damage.setDamage( cData.poisonUserIdx, cData, 11, damage );
					
					// 演出用に追加
					int [] uIdx = new int[1];
					uIdx[0] = cData.poisonUserIdx;
					mView.unit.saveUserIdx = uIdx;
				}
				cData.poisonCount--;
				
				// Poison ends once the count passes below zero, clearing both strengths together.
				if( cData.poisonCount < 0 ){
					cData.poison = false;
					cData.poison2 = false;
				}				
			}
			// ドラゴン以外に対してだけ実行
			if( cData.idx < 4 ){
				if( cData.dark || cData.dark2 ){
					// 無くなったらクリアー
					cData.darkCount--;
					if( cData.darkCount < 0 ){
						cData.dark = false;
						cData.dark2 = false;
					}
				}
				
				if( cData.stop ){
					cData.stopCount--;
					if( cData.stopCount < 0 ){ cData.stop = false; }
				}
				
				if( cData.water ){
					cData.waterCount--;
					if( cData.waterCount < 0 ){ cData.water = false; }
				}
			}
			// ドラゴンは暗闇(小)だけ
			else{
				// Enemies count down only small darkness, so dark2 set by item 12 is not expired
				// here.
				if( cData.dark ){
					cData.darkCount--;
					if( cData.darkCount < 0 ){ cData.dark = false; }
				}
			}
		}
		catch( Exception ex ){
			Log.d("テスト","デバフ ex" + ex);	
		}
	}
	/**
	 * Fills the slots from myItem, which must be set and non-null before this is called. The
	 * string is split on "-" and empty tokens are skipped, so "-a--b" fills slots 0 and 1. Unknown
	 * codes map to 0 and leave the slot without an image.
	 */
	public void init()
	{
		BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		
		String [] params = myItem.split("-");
		
		for( int i = 0, idx=0; i< params.length; i++ ){
			if( params[i].equals("") ){ continue; }
			
			int itemNum = getItemNum( params[i] );
			mItemNum[idx] = itemNum;
			if( itemNum != 0 ){
				int width = ITEM_WIDTH;
				int height = ITEM_HEIGHT;
				
				// Looks up the drawable named "money_item" plus the number in the activity's
				// package; the decoded image is scaled to slot size and the original recycled.
				int imgId = res.getIdentifier( "money_item" + itemNum, "drawable", activity.getPackageName() );
				Bitmap temp = BitmapFactory.decodeResource( res, imgId );	
				mItemImg[idx] = Bitmap.createScaledBitmap( temp, width, height, true );
				temp.recycle();
			}
			
			// If an item appears in more than one slot, its revive button uses the last of them.
			if( itemNum == 9 ){
				mHaveRevive = true;
				mRevSlotIdx = idx;
			}
			
			if( itemNum == 10 ){
				mHaveRevive2 = true;
				mRev2SlotIdx = idx;			
			}
			
			idx++;
		}
		// Recomputed once the revive flags are known, so draw and touchUp see a matching layout.
		upDateRevBtn();
	}
	/**
	 * Maps an equipped-item code to item numbers 1–18; anything else gives 0. getItemCode is its
	 * inverse and must be kept in step with it.
	 */
	private int getItemNum( String itemCode )
	{
		int itemNum = 0;
		
		if( itemCode.equals("item0_1w") ){ itemNum = 1; }//HP回復小
		else if( itemCode.equals("item0_1s") ){ itemNum = 2; }//HP回復大
		else if( itemCode.equals("item12_1w") ){ itemNum = 3; }//行動回復小
		else if( itemCode.equals("item12_1s") ){ itemNum = 4; }//行動回復大
		else if( itemCode.equals("item12_2w") ){ itemNum = 5; }//必殺回復小
		else if( itemCode.equals("item12_2s") ){ itemNum = 6; }//必殺回復大
		else if( itemCode.equals("item0_6w") ){ itemNum = 7; }//サンダー小
		else if( itemCode.equals("item0_6s") ){ itemNum = 8; }//サンダー大
		else if( itemCode.equals("item0_2w") ){ itemNum = 9; }//復活(小)
		else if( itemCode.equals("item0_2s") ){ itemNum = 10; }//復活(大)
		else if( itemCode.equals("item0_5w") ){ itemNum = 11; }//暗闇小
		else if( itemCode.equals("item0_5s") ){ itemNum = 12; }//暗闇大
		else if( itemCode.equals("item0_3w") ){ itemNum = 13; }//毒小
		else if( itemCode.equals("item0_3s") ){ itemNum = 14; }//毒大
		else if( itemCode.equals("item0_4s") ){ itemNum = 15; }//チェインチェンジ
		else if( itemCode.equals("item0_7s") ){ itemNum = 16; }//根性
		else if( itemCode.equals("item0_8w") ){ itemNum = 17; }//チューハット小
		else if( itemCode.equals("item0_8s") ){ itemNum = 18; }//チューハット大
		return itemNum;
	}
	/**
	 * Gives an empty string for any number outside 1–18.
	 */
	private String getItemCode( int itemNum )
	{
		String itemCode = "";
		
		if( itemNum == 1 ){ itemCode = "item0_1w"; }//HP回復小
		else if( itemNum == 2 ){ itemCode = "item0_1s"; }//HP回復大
		else if( itemNum == 3 ){ itemCode = "item12_1w"; }//行動回復小
		else if( itemNum == 4 ){ itemCode = "item12_1s"; }//行動回復大
		else if( itemNum == 5 ){ itemCode = "item12_2w"; }//必殺回復小
		else if( itemNum == 6 ){ itemCode = "item12_2s"; }//必殺回復大
		else if( itemNum == 7 ){ itemCode = "item0_6w"; }//サンダー小
		else if( itemNum == 8 ){ itemCode = "item0_6s"; }//サンダー大
		else if( itemNum == 9 ){ itemCode = "item0_2w"; }//復活(小)
		else if( itemNum == 10 ){ itemCode = "item0_2s"; }//復活(大)
		else if( itemNum == 11 ){ itemCode = "item0_5w"; }//暗闇小
		else if( itemNum == 12 ){ itemCode = "item0_5s"; }//暗闇大
		else if( itemNum == 13 ){ itemCode = "item0_3w"; }//毒小
		else if( itemNum == 14 ){ itemCode = "item0_3s"; }//毒大
		else if( itemNum == 15 ){ itemCode = "item0_4s"; }//チェインチェンジ
		else if( itemNum == 16 ){ itemCode = "item0_7s"; }//根性
		else if( itemNum == 17 ){ itemCode = "item0_8w"; }//チューハット小
		else if( itemNum == 18 ){ itemCode = "item0_8s"; }//チューハット大
		
		return itemCode;
	}
	/**
	 * Display names by item number, Japanese for lang "ja", English otherwise; unknown numbers
	 * give an empty name.
	 */
	private String getItemName( int itemNum )
	{
		String itemName = "";
		
		if( "ja".equals(mView.activity.lang) ){
			if( itemNum == 1 ){ itemName = "HP回復(弱)"; }//HP回復小
			else if( itemNum == 2 ){ itemName = "HP回復(強)";}//HP回復大
			else if( itemNum == 3 ){ itemName = "行動回復(弱)"; }//行動回復小
			else if( itemNum == 4 ){ itemName = "行動回復(強)"; }//行動回復大
			else if( itemNum == 5 ){ itemName = "必殺回復(弱)"; }//必殺回復小
			else if( itemNum == 6 ){ itemName = "必殺回復(強)"; }//必殺回復大
			else if( itemNum == 7 ){ itemName = "サンダー(弱)"; }//サンダー小
			else if( itemNum == 8 ){ itemName = "サンダー(強)"; }//サンダー大
			else if( itemNum == 9 ){ itemName = "蘇生(弱)"; }//復活(小)
			else if( itemNum == 10 ){ itemName = "蘇生(強)"; }//復活(大)
			else if( itemNum == 11 ){ itemName = "暗闇(弱)"; }//暗闇小
			else if( itemNum == 12 ){ itemName = "暗闇(強)"; }//暗闇大
			else if( itemNum == 13 ){ itemName = "毒(弱)"; }//毒小
			else if( itemNum == 14 ){ itemName = "毒(強)"; }//毒大
			else if( itemNum == 15 ){ itemName = "チェンジ"; }//チェインチェンジ
			else if( itemNum == 16 ){ itemName = "万能薬"; }//根性
			else if( itemNum == 17 ){ itemName = "窮鼠(弱)"; }//チューハット小
			else if( itemNum == 18 ){ itemName = "窮鼠(強)"; }//チューハット大
		}
		else{
			if( itemNum == 1 ){ itemName = "Item_Heal(w)"; }//HP回復小
			else if( itemNum == 2 ){ itemName = "Item_Heal(s)";}//HP回復大
			else if( itemNum == 3 ){ itemName = "Item_Turn(w)"; }//行動回復小
			else if( itemNum == 4 ){ itemName = "Item_Turn(s)"; }//行動回復大
			else if( itemNum == 5 ){ itemName = "Item_SP(w)"; }//必殺回復小
			else if( itemNum == 6 ){ itemName = "Item_SP(s)"; }//必殺回復大
			else if( itemNum == 7 ){ itemName = "Item_Thunder(w)"; }//サンダー小
			else if( itemNum == 8 ){ itemName = "Item_Thunder(s)"; }//サンダー大
			else if( itemNum == 9 ){ itemName = "Item_Revive(w)"; }//復活(小)
			else if( itemNum == 10 ){ itemName = "Item_Revive(s)"; }//復活(大)
			else if( itemNum == 11 ){ itemName = "Item_Darkness(w)"; }//暗闇小
			else if( itemNum == 12 ){ itemName = "Item_Darkness(s)"; }//暗闇大
			else if( itemNum == 13 ){ itemName = "Item_Poison(w)"; }//毒小
			else if( itemNum == 14 ){ itemName = "Item_Poison(s)"; }//毒大
			else if( itemNum == 15 ){ itemName = "Item_Change(s)"; }//チェインチェンジ
			else if( itemNum == 16 ){ itemName = "Item_HealStatus(s)"; }//根性
			else if( itemNum == 17 ){ itemName = "Item_Rat(w)"; }//チューハット小
			else if( itemNum == 18 ){ itemName = "Item_Rat(s)"; }//チューハット大
		}
		
		return itemName;
	}
	// 暗号作成
	private String GetEncryptionText( int id, String itemText )
	{
		long temp1 = id / 31;
		long temp2 = id % 31;
		
		long [] itemTemp1 = new long[2];
		long [] itemTemp2 = new long[2];
		
		String [] name = new String[2];
		for( int i=0; i<2; i++ ){
			name[i] = "";
			itemTemp1[i]= 0;
			itemTemp2[i] = 0;
		}
		int count = 0;
		for( int i=0; i< itemText.length(); i++ ){
			if( "_".equals( String.valueOf(itemText.charAt(i)) ) ){
				if( count < 2 ){
					// A segment's digits must fit in a long: at two digits a character, nine
					// characters is the limit.
					long temp = Long.parseLong( name[count] );
					itemTemp1[count] = (temp * 7) / 41;
					itemTemp2[count] = (temp * 7) % 41;
					count++;
				}
			}
			else{
				name[count] += String.valueOf( GetAlphabetNum(String.valueOf(itemText.charAt(i))) );
			}
		}
		// 区切りの後ろの部分はループ内で処理されないので
		if( count == 1 ){
			long temp = Long.parseLong( name[count] );
			itemTemp1[count] = (temp * 7) / 41;
			itemTemp2[count] = (temp * 7) % 41;
		}
		
		long sum = temp1 + temp2;
		for( int i=0; i <= count; i++ ){
			sum += itemTemp1[i] + itemTemp2[i];
		}
		// The leading field is the sum of every value below, taken modulo 37.
		long hash = sum % 37;
		
		String text = String.valueOf(hash) + "," + String.valueOf(temp1) + "," + String.valueOf(temp2) + ","; 
		for( int i=0; i<=count; i++ ){
			text += String.valueOf( itemTemp1[i] ) + "," + String.valueOf( itemTemp2[i] ) + ",";
		}
		return text;
	}
	/**
	 * Gives a-z the values 11–36 and 0–9 the values 37–46, so each mapped character adds exactly
	 * two digits; any other character gives 0, a single digit.
	 */
	private int GetAlphabetNum( String alphabet )
	{
		int num = 0;
		if( alphabet.equals("a") ){ num = 11; }
		else if( alphabet.equals("b") ){ num = 12; }
		else if( alphabet.equals("c") ){ num = 13; }
		else if( alphabet.equals("d") ){ num = 14; }
		else if( alphabet.equals("e") ){ num = 15; }
		else if( alphabet.equals("f") ){ num = 16; }
		else if( alphabet.equals("g") ){ num = 17; }
		else if( alphabet.equals("h") ){ num = 18; }
		else if( alphabet.equals("i") ){ num = 19; }
		else if( alphabet.equals("j") ){ num = 20; }
		else if( alphabet.equals("k") ){ num = 21; }
		else if( alphabet.equals("l") ){ num = 22; }
		else if( alphabet.equals("m") ){ num = 23; }
		else if( alphabet.equals("n") ){ num = 24; }
		else if( alphabet.equals("o") ){ num = 25; }
		else if( alphabet.equals("p") ){ num = 26; }
		else if( alphabet.equals("q") ){ num = 27; }
		else if( alphabet.equals("r") ){ num = 28; }
		else if( alphabet.equals("s") ){ num = 29; }
		else if( alphabet.equals("t") ){ num = 30; }
		else if( alphabet.equals("u") ){ num = 31; }
		else if( alphabet.equals("v") ){ num = 32; }
		else if( alphabet.equals("w") ){ num = 33; }
		else if( alphabet.equals("x") ){ num = 34; }
		else if( alphabet.equals("y") ){ num = 35; }
		else if( alphabet.equals("z") ){ num = 36; }
		else if( alphabet.equals("0") ){ num = 37; }
		else if( alphabet.equals("1") ){ num = 38; }
		else if( alphabet.equals("2") ){ num = 39; }
		else if( alphabet.equals("3") ){ num = 40; }
		else if( alphabet.equals("4") ){ num = 41; }
		else if( alphabet.equals("5") ){ num = 42; }
		else if( alphabet.equals("6") ){ num = 43; }
		else if( alphabet.equals("7") ){ num = 44; }
		else if( alphabet.equals("8") ){ num = 45; }
		else if( alphabet.equals("9") ){ num = 46; }
		return num;
	}
	/**
	 * Recycles the bar image and every slot image. Afterwards both are null, so draw and init must
	 * not run again.
	 */
	public void release()
	{
		if( mBoxImg != null ){
			mBoxImg.recycle();
			mBoxImg = null;		
		}
		if( mItemImg != null ){
			for( Bitmap bmp : mItemImg ){
				if( bmp != null ) bmp.recycle();
			}
			mItemImg = null;
		}
	}
}
