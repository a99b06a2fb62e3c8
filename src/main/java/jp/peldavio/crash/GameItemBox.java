/*
 * Runs the battle screen's item tray: up to five item slots loaded from a dash-separated code
 * string, a slide-in panel drawn on a canvas, and use of an item by tapping it. Each frame, upDate
 * moves the tray through CLOSE, RIGHT, OPEN, LEFT and back to CLOSE, and recomputes which slots
 * are usable from BattleView's unit data; draw then paints the current state. touchUp picks a
 * slot, marks the local unit's action as chosen, stores the slot in useItemFlag and sends an
 * encoded item message through libUDP. setUseItem then builds the action and sendItemAction queues
 * or sends it, and useItem applies the effect and empties the slot. init must run after myItem is
 * set, because it alone fills mItemNum and creates the name labels.
 */
package jp.peldavio.crash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

import jp.peldavio.dorakenbrowser2.R;

public class GameItemBox {
	/**
	 * Tray states. CLOSE shows only the open button, RIGHT and LEFT are slide steps advanced by
	 * upDate, and OPEN is the only state in which items can be tapped or swiped shut.
	 */
	final static int STATE_CLOSE                = 0;
	final static int STATE_OPEN                 = 1;
	final static int STATE_RIGHT                = 2;
	final static int STATE_LEFT                 = 3;
	
	final static int JUMP_COUNT             = 9;
    
	/**
	 * Score the local player earns from item use: useItem adds 10 for each strong item, Change or
	 * cure-all, and 1 for any other item.
	 */
	int itemPoint                               = 0;
	/**
	 * Dash-separated item codes parsed by init. Empty pieces are skipped, so "item0_1w--item0_3s"
	 * fills two slots.
	 */
	String myItem;
	
	/**
	 * Pixels moved per upDate frame. From -800 the tray needs five frames to open, because the
	 * fifth step overshoots to +50 and is clamped to 0.
	 */
	private final static int BOX_SPEED              = 170;
	private final static float BOX_CLOSE_X          = -800.0f;
	private final static int BOX_TOP                = 1200;
	private final static int BOX_WIDTH              = 800;
	private final static int BOX_HEIGHT             = 124;
	/**
	 * Open-position area of the tray. touchMove closes the tray only for drags that start and stay
	 * inside it.
	 */
	private final static RectF BOX_RECT             = new RectF(
			0,
			BOX_TOP,
			BOX_WIDTH,
			BOX_TOP+BOX_HEIGHT);
	private final static int ITEM_WIDTH             = 145;
	private final static int ITEM_HEIGHT            = 130;
	private final static int MAX_ITEM_SLOT          = 5;
	
	private BattleView mView;
	private BattleActivity mActivity;
	
	private Bitmap mBoxImg;
    
	int state                       = GameItemBox.STATE_CLOSE;
	private float mBoxScrollX       = GameItemBox.BOX_CLOSE_X;
	/**
	 * Per-slot usable flag: false draws the black overlay and blocks taps. Empty slots are set
	 * true, but touchUp also requires a non-zero item.
	 */
	private boolean[] mButtonFlag   = new boolean[GameItemBox.MAX_ITEM_SLOT];
	/**
	 * Item number per slot, 1 to 18, where 0 means empty. It indexes mItemImg as itemNum-1.
	 */
	private int[] mItemNum          = new int[GameItemBox.MAX_ITEM_SLOT];
	/**
	 * Slot rectangles in the fully open layout. Hit tests do not add mBoxScrollX, so they only
	 * match the drawn slots while OPEN.
	 */
	private RectF[] mItemRect       = new RectF[GameItemBox.MAX_ITEM_SLOT];
	private Bitmap[] mItemImg;
	private Bitmap mBlackImg;
	private LibFrameText[] mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];
    
	private Rect mItemBtnSrc          = new Rect(0, 0, 128, 128);
	private RectF mItemBtnDst         = new RectF(413, 1210,513, 1310);  //ボタンの座標設定
	private Bitmap mItemBtnImg;
    
	/**
	 * Slot index of the item chosen by touchUp but not yet applied, or -1. setUseItem and useItem
	 * for user 0 index mItemNum with it, so they need it set.
	 */
	int useItemFlag                 = -1;
	/**
	 * Last built item action, kept in a field so sendItemAction can send it again.
	 */
	DataAction mSaveItemAct;
    
	/**
	 * Loads and scales every bitmap and builds the slot rectangles. Each decoded source is
	 * recycled once its scaled copy exists.
	 */
	public GameItemBox(BattleView view){
        
		mView = view;
		mActivity = view.activity;
        
		Resources res = view.resources;
        
		//アイテムボックス画像(透過あり)
		Bitmap b = BitmapFactory.decodeResource(res, R.drawable.money_item_bar);
		mBoxImg = Bitmap.createScaledBitmap(b, BOX_WIDTH, BOX_HEIGHT, true);
		b.recycle();
        
		//Rect設定
		int top = BOX_TOP;
		int bottom = top + ITEM_HEIGHT;
		for(int i = 0; i < MAX_ITEM_SLOT; i++){
			// Slots sit 145 px apart from x=30: slot 0 spans 30 to 175, and slot 4 spans 610 to
			// 755.
			int left = i * (ITEM_WIDTH) + 30;
			int right = left + ITEM_WIDTH;
			mItemRect[i] = new RectF(left, top, right, bottom);
		}		
        
		//アイテム画像(透過なし)
		mItemImg= new Bitmap[18];
		for(int i = 0; i < mItemImg.length; i++){
			int resID = res.getIdentifier("money_item" + (i+1), "drawable", mActivity.getPackageName());
			b = BitmapFactory.decodeResource(res, resID);
			mItemImg[i] = Bitmap.createScaledBitmap(b, ITEM_WIDTH, ITEM_HEIGHT, true);
			b.recycle();
		}
		mBlackImg = BitmapFactory.decodeResource(res, R.drawable.money_item_black_tb);//アイテムが使用できない場合に表示
		mBlackImg = Bitmap.createScaledBitmap(mBlackImg, ITEM_WIDTH, ITEM_HEIGHT, true);
        
		//開くボタン画像(透過あり)
		if("ja".equals(mView.lang)){
			mItemBtnImg = BitmapFactory.decodeResource(res, R.drawable.button_icon_item_ja);
		}else{
			mItemBtnImg = BitmapFactory.decodeResource(res, R.drawable.button_icon_item_en);
		}
        
	}
    
	/**
	 * Called every frame. It advances the slide animation first, so a tray that reaches OPEN this
	 * frame gets its flags computed in the same call.
	 */
	public void upDate(){
		//ボックスの動き
		if(state == GameItemBox.STATE_RIGHT){
			mBoxScrollX += BOX_SPEED;
			// Clamps the overshoot and ends the slide. For example, -800, -630, -460, -290, -120,
			// then +50 is clamped to 0 and the state becomes OPEN.
			if(mBoxScrollX > 0){
				mBoxScrollX = 0.0f;
				state = GameItemBox.STATE_OPEN;
			}
		}else if(state == GameItemBox.STATE_LEFT){
			mBoxScrollX -= BOX_SPEED;
			if(mBoxScrollX < BOX_CLOSE_X){
				mBoxScrollX = BOX_CLOSE_X;
				state = GameItemBox.STATE_CLOSE;
			}
		}
        
		//ボタンの表示設定
		if(state == GameItemBox.STATE_OPEN){
			DataUnit myData = mView.unitData[0];
			DataUnit enemyData = mView.unitData[1];
			int gameScene = mView.scene;
			boolean actFlag = mView.battle.battleActionFlag;
			int itemNum;
			for(int i = 0; i < MAX_ITEM_SLOT; i++){
				itemNum = mItemNum[i];
				if(itemNum == 0){ //アイテムが空の場合
					mButtonFlag[i] = true;
				}else if(myData.actionSelectFlag || myData.deathFlag||
						gameScene != 3 || actFlag ){ //自分のターンでない
					mButtonFlag[i] = false;
				}else{ //自分のアクションターン
					// Each weak item is usable until its own effect or the strong one is active,
					// and each strong item is blocked only by its own flag. For example, item 9 is
					// blocked by revive or revive2, and item 10 only by revive2.
					if(itemNum == 1){ //回復(弱)
						if(myData.hp < myData.maxHp){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 2){ //回復(強)
						if(!myData.hpHeal){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 3){ //行動(弱)
						// Turn and special boosts stay usable only while the gauge is below 1000.
						if(myData.actVal < 1000.0f){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 4){ //行動(強)
						if(!myData.actSpdUp){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 5){ //必殺(弱)
						if(myData.sklVal < 1000.0f){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 6){ //必殺(強)
						if(!myData.sklSpdUp){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 7){ //サンダー
						mButtonFlag[i] = true;
					}else if(itemNum == 8){ //サンダー
						mButtonFlag[i] = true;
					}else if(itemNum == 9){ //蘇生(弱)
						if(!myData.revive && !myData.revive2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 10){ //蘇生(強)
						if(!myData.revive2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 11){ //暗闇(弱)
						if(!enemyData.dark && !enemyData.dark2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 12){ //暗闇(強)
						if(!enemyData.dark2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 13){ //毒(弱)
						if(!enemyData.poison && !enemyData.poison2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 14){ //毒(強)
						if(!enemyData.poison2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 15){ //チェンジ
						mButtonFlag[i] = true;
					}else if(itemNum == 16){ //万能薬
						mButtonFlag[i] = true;
					}else if(itemNum == 17){ //ネズミ(弱)
						if(!myData.rat && !myData.rat2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(itemNum == 18){ //ネズミ(強)
						if(!myData.rat2){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * When the tray is closed only the open button is drawn. Otherwise item images are offset by
	 * mBoxScrollX so they slide with the panel.
	 */
	public void draw(Canvas canvas){
		if(state == GameItemBox.STATE_CLOSE){
			canvas.drawBitmap(mItemBtnImg, mItemBtnSrc, mItemBtnDst, null);
		}else{
			canvas.drawBitmap(mBoxImg, mBoxScrollX, BOX_TOP, null);
            
			int itemNum;
			int mItemImgNum;
			Bitmap itemImg;
			float dstY = BOX_TOP;
			for(int i = 0; i < MAX_ITEM_SLOT; i++){
				itemNum = mItemNum[i];
                
				if(itemNum > 0){
					float dstX = mItemRect[i].left + mBoxScrollX;
					mItemImgNum = itemNum - 1;
					itemImg = mItemImg[mItemImgNum];
					canvas.drawBitmap(itemImg, dstX, dstY, null);
					// Labels are laid out at the open position, so they are drawn only once the
					// tray has stopped at OPEN.
					if(state == GameItemBox.STATE_OPEN){
						mItemNameLable[i].draw(canvas);
					}
					if(!mButtonFlag[i]){
						canvas.drawBitmap(mBlackImg, dstX, dstY, null);
					}
				}
			}
		}
        
	}
    
	/**
	 * A leftward drag of more than 20 px, starting and staying inside the open tray, starts the
	 * close animation.
	 */
	public void touchMove(PointF touchFirstPoint, PointF touchPoint){
		if(state == GameItemBox.STATE_OPEN &&
				BOX_RECT.contains(touchFirstPoint.x, touchFirstPoint.y) &&
				BOX_RECT.contains(touchPoint.x, touchPoint.y) &&
				(touchPoint.x - touchFirstPoint.x < -20)){
			closeBox();
		}
	}
    
	/**
	 * A tap counts only if the touch starts and ends inside the same slot rectangle or the open
	 * button.
	 */
	public void touchUp(PointF touchFirstPoint, PointF touchPoint){
        
		if(state == GameItemBox.STATE_OPEN){
			DataUnit myData = mView.unitData[0];
			int itemNum;
			for(int i = 0; i < MAX_ITEM_SLOT; i++){
				itemNum = mItemNum[i];
				//押されたアイテムボタンを取得		
				if(mButtonFlag[i] == true && itemNum != 0 &&
						mItemRect[i].contains(touchFirstPoint.x, touchFirstPoint.y)&&
						mItemRect[i].contains(touchPoint.x, touchPoint.y)){
					// If an action is already chosen or a battle action is running, the tap is
					// ignored without sending anything.
					if(mView.battle.battleActionFlag || myData.actionSelectFlag){ //既にアクション選択されていた
						return;
					}
					// This flag is set before the pending-item check, so a tap while another item
					// is pending still marks the action chosen but sends nothing.
					myData.actionSelectFlag = true;//アクション選択済みフラグ
					if(useItemFlag != -1){
						return;
					}
					useItemFlag = i;//アイテム番号格納
                    
					//UDP送信(アイテム選択)
					int myId = mView.unitData[0].userId;
					String getItemTxt = getItemCode(itemNum);
					String textData = GetEncryptionText(myId, getItemTxt);
					mView.libUDP.useItem(textData);
				}
			}
		}else if(state == GameItemBox.STATE_CLOSE && 
				mItemBtnDst.contains(touchFirstPoint.x, touchFirstPoint.y) && 
				mItemBtnDst.contains(touchPoint.x, touchPoint.y)){
			openBox();
		}
        
	}
    
	/**
	 * Builds the action for the pending slot. It must run while useItemFlag holds a slot, since -1
	 * would make the array access throw.
	 */
	public void setUseItem(){
		int itemNum = mItemNum[useItemFlag];
		int flag = 0;
		// For item 9 only, flag is a random 0 or 1 carried in slideX. Every other item sends 0.
		if(itemNum == 9){//復活
			Random random = new Random();
			int ran = random.nextInt(2);
			if(ran == 0){
				flag = 0;
			}else if(ran ==1){
				flag = 1;
			}
		}
		mSaveItemAct = new DataAction();
		// The action kind is the item number shifted by two, so item 1 becomes kind 3 and item 18
		// becomes kind 20.
		mSaveItemAct.kind = itemNum + 2;
		mSaveItemAct.userIdx = 0;
		mSaveItemAct.slideX = flag;
		sendItemAction();
	}
    
	/**
	 * The host appends the action to its own battle list, and any other player sends the kind and
	 * slideX over UDP.
	 */
	public void sendItemAction(){
		if(mView.hostFlag){
			mView.battle.actionList.add(mSaveItemAct);
		}else{
			mView.libUDP.sendAction(mSaveItemAct.kind, mSaveItemAct.slideX, 0.0f);	
		}
	}
    
	private void openBox(){
		if(state == GameItemBox.STATE_CLOSE){
			mView.activity.playSE(1);
			state = GameItemBox.STATE_RIGHT;
		}
        
	}
    
	/**
	 * Clearing the flags darkens every filled slot until the tray is open again and upDate
	 * recomputes them.
	 */
	public void closeBox(){
		if(state == GameItemBox.STATE_OPEN){
			mView.activity.playSE(1);
			state = GameItemBox.STATE_LEFT;
            
			int dataMax = GameItemBox.MAX_ITEM_SLOT;
			for(int i = 0; i < dataMax; i++){
				mButtonFlag[i] = false;
			}
		}
        
	}
    
	/**
	 * Applies an item used by userIdx, where 0 is the local unit and 1 the other. It scores, shows
	 * the item in the message box, plays the effect, changes the target, and for user 0 empties
	 * the used slot.
	 */
	public void useItem(int userIdx, int itemNum, int flag){
		if(userIdx == 0){
			if(itemNum == 2 ||
					itemNum == 4 ||
					itemNum == 6 ||
					itemNum == 8 ||
					itemNum == 10 ||
					itemNum == 12 ||
					itemNum == 14 ||
					itemNum == 15 ||
					itemNum == 16 ||
					itemNum == 18){
				itemPoint += 10;
			}else{
				itemPoint ++;
			}
		}
		itemTalk(userIdx, itemNum);
        
		//itemNumに応じてエフェクトをセット+動作
		int targetIdx = getItemTarget(userIdx, itemNum);
		DataUnit target = mView.unitData[targetIdx];
		int effectKind;
        
		// The visual effect kind is itemNum+15, so item 7 uses effect 22. The revive items 9 and
		// 10 set no effect.
		if(itemNum != 9 && itemNum != 10){ //蘇生以外
			effectKind = itemNum + 15;
			mView.effect.setEffect(effectKind, target);
		}
		
		DataUnit user;
		user = mView.unitData[userIdx];
		int damage;
		//アイテム効果反映
		if(itemNum == 1){ //回復(弱)
			mActivity.playSE(6);
			// Heals 30% of the target's max HP as a positive value: maxHp 1000 gives 300.
			damage = (int)(target.maxHp * 0.3f);
			mView.damage.setDamage(targetIdx, damage);
		}else if(itemNum == 2){ //回復(強)
			mActivity.playSE(6);
			target.hpHeal = true;
		}else if(itemNum == 3){ //行動(弱)
			mActivity.playSE(18);
			damage = 300;
			mView.battle.upDateAct(target, damage);
		}else if(itemNum == 4){ //行動(強)
			mView.activity.playSE(18);
			target.actSpdUp = true;
		}else if(itemNum == 5){ //必殺(弱)
			mView.activity.playSE(18);
			damage = 300;
			mView.battle.upDateSkl(target, damage);
		}else if(itemNum == 6){ //必殺(強)
			mView.activity.playSE(18);
			target.sklSpdUp = true;
		}else if(itemNum == 7){ //サンダー
			mView.activity.playSE(19);
			// Negative values are damage. With maxHp 1000 the weak thunder deals -100 and the
			// strong one -700.
			damage = - (int)(target.maxHp * 0.1f);
			mView.damage.setDamage(targetIdx, damage);
		}else if(itemNum == 8){ //サンダー
			mView.activity.playSE(19);
			damage = - (int)(target.maxHp * 0.7f);
			mView.damage.setDamage(targetIdx, damage);
		}else if(itemNum == 9){ //蘇生(弱)
			mView.activity.playSE(6);
			target.revive = true;
			target.reviveFlag = flag;
		}else if(itemNum == 10){ //蘇生(強)
			mView.activity.playSE(6);
			// Strong status items clear the matching weak flag, so only one level is active at a
			// time.
			target.revive = false;
			target.revive2 = true;
		}else if(itemNum == 11){ //暗闇(弱)
			mView.activity.playSE(5);
			target.dark = true;
			target.darkCount = 5;
		}else if(itemNum == 12){ //暗闇(強)
			mView.activity.playSE(5);
			target.dark = false;
			target.dark2 = true;
		}else if(itemNum == 13){ //毒(弱)
			mView.activity.playSE(5);
			target.poison = true;
			target.poisonCount = 5;
		}else if(itemNum == 14){ //毒(強)
			mView.activity.playSE(5);
			target.poison = false;
			target.poison2 = true;
			target.poisonCount = 5;
		}else if(itemNum == 15){ //チェンジ
			mView.activity.playSE(20);
			// Change swaps the special gauge between the user and the opposite unit, then
			// refreshes both with a zero add.
			float sklVal = user.sklVal;
			user.sklVal = target.sklVal;
			target.sklVal = sklVal;
			mView.battle.upDateSkl(user, 0);
			mView.battle.upDateSkl(target, 0);
		}else if(itemNum == 16){ //万能薬
			//ステータス回復
			mView.activity.playSE(18);
			mView.activity.playSE(6);
			// The cure-all heals by max HP, adds 1000 to both gauges and clears darkness and
			// poison at both levels.
			mView.damage.setDamage(targetIdx, target.maxHp);
			mView.battle.upDateAct(target, 1000.0f);
			mView.battle.upDateSkl(target, 1000.0f);
			target.dark = false;
			target.dark2 = false;
			target.poison = false;
			target.poison2 = false;
		}else if(itemNum == 17){ //ネズミ(弱)
			mView.activity.playSE(21);
			target.rat = true;
		}else if(itemNum == 18){ //ネズミ(強)
			mView.activity.playSE(21);
			target.rat = false;
			target.rat2 = true;
		}
        
		// Only the local player's use empties a slot. An opponent's item leaves mItemNum and
		// useItemFlag as they are.
		if(userIdx == 0){
			mItemNum[useItemFlag] = 0;
			useItemFlag = -1;
		}
	}
    
	/**
	 * Shows the item image as a speech bubble for the user. itemNum must be 1 to 18 to index the
	 * image array.
	 */
	public void itemTalk(int userIdx, int itemNum){
		int mItemImgNum = itemNum-1;
		Bitmap itemImg = mItemImg[mItemImgNum];
		mView.msgBox.setTalk(userIdx, itemImg);
	}
    
	/**
	 * Ticks status effects for a unit, doing nothing unless its actionFlag is set.
	 */
	public void upDateDebuf(DataUnit uData){
		if(uData.actionFlag){
			if(uData.poison || uData.poison2){ //毒状態
				mView.activity.playSE(5);
				int targetIdx = uData.idx;
				float rate = 0;
				// Weak poison takes 3% of max HP and strong poison 18%. maxHp 1000 with strong
				// poison gives -180, and maxHp 20 with weak poison gives 0, which is raised to the
				// minimum of -1.
				if(uData.poison){
					rate = 0.03f;
				}else if(uData.poison2){
					rate = 0.18f;
				}
				int damage =  + (int)(uData.maxHp * rate);
				damage = -damage;
				if(damage > -1){
					damage = -1;
				}
				mView.damage.setPoison(targetIdx, damage);
				uData.poisonCount--;
				// Poison ends for both levels when poisonCount, set to 5 by items 13 and 14,
				// reaches zero.
				if(uData.poisonCount <= 0){
					uData.poison = false;
					uData.poison2 = false;
				}
			}
			// Only weak darkness counts down here, from 5 set by item 11. dark2 is not cleared in
			// this method.
			if(uData.dark){ //暗闇回復
				uData.darkCount--;
				if(uData.darkCount <= 0){
					uData.dark = false;
				}				
			}
		}
	}
    
	/**
	 * Fills slots in the order the codes appear. An unknown code becomes item 0, leaving its slot
	 * empty but still taking a position.
	 */
	public void init(){
		String itemCode;
		int itemNum;
		String[] itemParts = myItem.split("-");
		int mCount = 0;
		int length = itemParts.length;
		for (int i = 0; i < length; i++) {
			if(!itemParts[i].equals("")){
				itemCode = itemParts[i];
				itemNum = getItemNum(itemCode);
				mItemNum[mCount] = itemNum;
				mItemNameLable[mCount] = new LibFrameText(15);
				// Each label is centred at slot x plus 76, with slot x = index*145+32. For
				// example, slot 1 is centred at (253, 1290).
				float x = mCount * GameItemBox.ITEM_WIDTH + 32;
				mItemNameLable[mCount].setCenterText(getItemName(itemNum), x + 76, GameItemBox.BOX_TOP +90);
				mCount++;
			}			
		}
	}
    
	/**
	 * Items 1 to 6, 9, 10 and 16 to 18 target the user's own side, and items 7, 8 and 11 to 15
	 * target the other side. The index is flipped when the opponent uses the item.
	 */
	private int getItemTarget(int userIdx, int itemNum){
		boolean myTarget = false;
        
		if(
				itemNum == 1 ||
				itemNum == 2 ||
				itemNum == 3 ||
				itemNum == 4 ||
				itemNum == 5 ||
				itemNum == 6||
				itemNum == 9 ||
				itemNum == 10||
				itemNum == 16||
				itemNum == 17||
				itemNum == 18){
			myTarget = true;
		}
		int targetIdx;
		if(userIdx == 0){ //回復・回復弱体自分
			if(myTarget){
				targetIdx = 0;
			}else{
				targetIdx = 1;
			}
		}else{ //敵からのプラスアイテム
			if(myTarget){
				targetIdx = 1;
			}else{
				targetIdx = 0;
			}
		}
		return targetIdx;
	}
    
	/**
	 * Maps a wire item code to its item number 1 to 18, or 0 for an unknown code.
	 */
	private int getItemNum(String itemCode){
		int itemNum = 0;
		if(itemCode.equals("item0_1w")){
			itemNum = 1;
		}else if(itemCode.equals("item0_1s")){
			itemNum = 2;
		}else if(itemCode.equals("item12_1w")){
			itemNum = 3;
		}else if(itemCode.equals("item12_1s")){
			itemNum = 4;
		}else if(itemCode.equals("item12_2w")){
			itemNum = 5;
		}else if(itemCode.equals("item12_2s")){
			itemNum = 6;
		}else if(itemCode.equals("item0_6w")){
			itemNum = 7;
		}else if(itemCode.equals("item0_6s")){
			itemNum = 8;
		}else if(itemCode.equals("item0_2w")){
			itemNum = 9;
		}else if(itemCode.equals("item0_2s")){
			itemNum = 10;
		}else if(itemCode.equals("item0_5w")){
			itemNum = 11;
		}else if(itemCode.equals("item0_5s")){
			itemNum = 12;
		}else if(itemCode.equals("item0_3w")){
			itemNum = 13;
		}else if(itemCode.equals("item0_3s")){
			itemNum = 14;
		}else if(itemCode.equals("item0_4s")){
			itemNum = 15;
		}else if(itemCode.equals("item0_7s")){
			itemNum = 16;
        }else if(itemCode.equals("item0_8w")){
            itemNum = 17;
        }else if(itemCode.equals("item0_8s")){
            itemNum = 18;
		}
		return itemNum;
	}
    
	//UDP送信用テキスト(生)
	private String getItemCode(int itemNum){
		String itemCode = "";
		if(itemNum == 1){
			itemCode = "item0_1w";
		}else if(itemNum == 2){
			itemCode = "item0_1s";
		}else if(itemNum == 3){
			itemCode = "item12_1w";
		}else if(itemNum == 4){
			itemCode = "item12_1s";
		}else if(itemNum == 5){
			itemCode = "item12_2w";
		}else if(itemNum == 6){
			itemCode = "item12_2s";
		}else if(itemNum == 7){
			itemCode = "item0_6w";
		}else if(itemNum == 8){
			itemCode = "item0_6s";
		}else if(itemNum == 9){
			itemCode = "item0_2w";
		}else if(itemNum == 10){
			itemCode = "item0_2s";
		}else if(itemNum == 11){
			itemCode = "item0_5w";
		}else if(itemNum == 12){
			itemCode = "item0_5s";
		}else if(itemNum == 13){
			itemCode = "item0_3w";
		}else if(itemNum == 14){
			itemCode = "item0_3s";
		}else if(itemNum == 15){
			itemCode = "item0_4s";
		}else if(itemNum == 16){
			itemCode = "item0_7s";
        }else if(itemNum == 17){
            itemCode = "item0_8w";
        }else if(itemNum == 18){
            itemCode = "item0_8s";
		}
		return itemCode;
	}
    
	/**
	 * Label text for a slot in Japanese or English. Unknown numbers give an empty string.
	 */
	public String getItemName(int itemNum){
		String itemName = "";
        
		if("ja".equals(mView.activity.lang)){
			if(itemNum == 1){
				itemName = "HP回復(弱)";
			}else if(itemNum == 2){
				itemName = "HP回復(強)";
			}else if(itemNum == 3){
				itemName = "行動回復(弱)";
			}else if(itemNum == 4){
				itemName = "行動回復(強)";
			}else if(itemNum == 5){
				itemName = "必殺回復(弱)";
			}else if(itemNum == 6){
				itemName = "必殺回復(強)";
			}else if(itemNum == 7){
				itemName = "サンダー(弱)";
			}else if(itemNum == 8){
				itemName = "サンダー(強)";
			}else if(itemNum == 9){
				itemName = "蘇生(弱)";
			}else if(itemNum == 10){
				itemName = "蘇生(強)";
			}else if(itemNum == 11){
				itemName = "暗闇(弱)";
			}else if(itemNum == 12){
				itemName = "暗闇(強)";
			}else if(itemNum == 13){
				itemName = "毒(弱)";
			}else if(itemNum == 14){
				itemName = "毒(強)";
			}else if(itemNum == 15){
				itemName = "チェンジ";
			}else if(itemNum == 16){
				itemName = "万能薬";
            }else if(itemNum == 17){
                itemName = "窮鼠(弱)";
            }else if(itemNum == 18){
                itemName = "窮鼠(強)";
			}
		}else{
			if(itemNum == 1){
				itemName = "Heal(w)";
			}else if(itemNum == 2){
				itemName = "Heal(s)";
			}else if(itemNum == 3){
				itemName = "Turn(w)";
			}else if(itemNum == 4){
				itemName = "Turn(s)";
			}else if(itemNum == 5){
				itemName = "SP(w)";
			}else if(itemNum == 6){
				itemName = "SP(s)";
			}else if(itemNum == 7){
				itemName = "Thunder(w)";
			}else if(itemNum == 8){
				itemName = "Thunder(s)";
			}else if(itemNum == 9){
				itemName = "Revive(w)";
			}else if(itemNum == 10){
				itemName = "Revive(s)";
			}else if(itemNum == 11){
				itemName = "Darkness(w)";
			}else if(itemNum == 12){
				itemName = "Darkness(s)";
			}else if(itemNum == 13){
				itemName = "Poison(w)";
			}else if(itemNum == 14){
				itemName = "Poison(s)";
			}else if(itemNum == 15){
				itemName = "Change(s)";
			}else if(itemNum == 16){
				itemName = "HealStatus(s)";
            }else if(itemNum == 17){
                itemName = "Rat(w)";
            }else if(itemNum == 18){
                itemName = "Rat(s)";
			}
		}
		return itemName;
	}
    
	/**
	 * Packs the id and item code into "hash,id/31,id%31," followed by one pair per code part. For
	 * id 100 the id part is "3,7,". The hash is the sum of all listed numbers modulo 37.
	 */
	private String GetEncryptionText(int id, String itemText){
        
		long temp1 = id / 31;
		long temp2 = id % 31;
		long sum;
		long hash;
        
		//アルファベットを変換
		long[] itemTemp1 = new long[2];
		long[] itemTemp2 = new long[2];
		String[] name = new String[itemTemp1.length];
		int count = 0;
		for(int i = 0; i < name.length; i++){
			name[i] = "";
			itemTemp1[i] = 0;
			itemTemp2[i] = 0;
		}
		int length = itemText.length();
		for(int i = 0; i < length; i++){
			// Each underscore closes a part. The part's digit string is multiplied by 7, and its
			// quotient and remainder by 41 are stored.
			if("_".equals(String.valueOf(itemText.charAt(i)))){
				if(count < itemTemp1.length){
					long temp = Long.parseLong(name[count]);
					itemTemp1[count] = (temp * 7) / 41;
					itemTemp2[count] = (temp * 7) % 41;
					count++;
				}
			}else{
				// Each character adds its GetAlphabetNum value as text, so "item0" builds
				// "1930152337".
				name[count] += String.valueOf(GetAlphabetNum(String.valueOf(itemText.charAt(i))));
			}
		}
		// Codes have one underscore and no trailing one, so the part after it is closed here,
		// after the loop.
		if(count == 1){
			long temp = Long.parseLong(name[count]);
			itemTemp1[count] = (temp * 7) / 41;
			itemTemp2[count] = (temp * 7) % 41;
		}
        
		sum = temp1 + temp2;
		for(int i = 0; i <= count; i++){
			sum += itemTemp1[i] + itemTemp2[i];
		}
		hash = sum % 37;
		String text = String.valueOf(hash) + "," + String.valueOf(temp1) + "," + String.valueOf(temp2) + ",";
		for(int i = 0; i <= count; i++){
			text += String.valueOf(itemTemp1[i]) + "," + String.valueOf(itemTemp2[i]) + ",";
		}
        
		return text;
	}
    
	/**
	 * Maps a to z onto 11 to 36 and 0 to 9 onto 37 to 46, so each known character adds two digits.
	 * Any other character maps to 0.
	 */
	private int GetAlphabetNum(String text){
		int num = 0;
		if(text.equals("a")){
			num = 11;
		}else if(text.equals("b")){
			num = 12;
		}else if(text.equals("c")){
			num = 13;
		}else if(text.equals("d")){
			num = 14;
		}else if(text.equals("e")){
			num = 15;
		}else if(text.equals("f")){
			num = 16;
		}else if(text.equals("g")){
			num = 17;
		}else if(text.equals("h")){
			num = 18;
		}else if(text.equals("i")){
			num = 19;
		}else if(text.equals("j")){
			num = 20;
		}else if(text.equals("k")){
			num = 21;
		}else if(text.equals("l")){
			num = 22;
		}else if(text.equals("m")){
			num = 23;
		}else if(text.equals("n")){
			num = 24;
		}else if(text.equals("o")){
			num = 25;
		}else if(text.equals("p")){
			num = 26;
		}else if(text.equals("q")){
			num = 27;
		}else if(text.equals("r")){
			num = 28;
		}else if(text.equals("s")){
			num = 29;
		}else if(text.equals("t")){
			num = 30;
		}else if(text.equals("u")){
			num = 31;
		}else if(text.equals("v")){
			num = 32;
		}else if(text.equals("w")){
			num = 33;
		}else if(text.equals("x")){
			num = 34;
		}else if(text.equals("y")){
			num = 35;
		}else if(text.equals("z")){
			num = 36;
		}else if(text.equals("0")){
			num = 37;
		}else if(text.equals("1")){
			num = 38;
		}else if(text.equals("2")){
			num = 39;
		}else if(text.equals("3")){
			num = 40;
		}else if(text.equals("4")){
			num = 41;
		}else if(text.equals("5")){
			num = 42;
		}else if(text.equals("6")){
			num = 43;
		}else if(text.equals("7")){
			num = 44;
		}else if(text.equals("8")){
			num = 45;
		}else if(text.equals("9")){
			num = 46;
		}
		return num;
	}
    
	/**
	 * Recycles the tray, item and button bitmaps and nulls them, so draw must not be called
	 * afterwards.
	 */
	public void release(){		
		if(mBoxImg != null){
			mBoxImg.recycle();
			mBoxImg = null;
		}
		if(mItemImg != null){
			int count = mItemImg.length;
			for(int i = 0; i < count; i++){
				if(mItemImg[i] != null){
					mItemImg[i].recycle();
				}
				mItemImg[i] = null;
			}
			mItemImg = null;
		}
		if(mItemBtnImg != null){
			mItemBtnImg.recycle();
			mItemBtnImg = null;
		}
	}
}
