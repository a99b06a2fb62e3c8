/*
 * Draws the battle status display for two units, index 0 for the player's own unit and index 1 for
 * the opponent, both read from mView.unitData. The constructor loads every bitmap and builds the
 * bars and labels once through initData. upDateStatusBar and upDateHpLabel set label text and bar
 * geometry whenever values change. draw runs every frame and only paints, taking gauge percentages
 * and flags from each unit. setChrImg must run before the first draw, because mChrImg is only
 * created there; release frees the images at the end.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import jp.peldavio.dorakenbrowser2.R;

/**
 * 本人及び対戦相手のステータス関連のクラス
 */
public class GameStatus {
	/**
	 * Supplies unitData, lang, resources, activity, animeNum10 and imgRelease to every method
	 * here.
	 */
	private BattleView mView;
	/**
	 * Indexed [unit][stat], where stat 0, 1 and 2 are attack, defense and dexterity in
	 * upDateStatusBar; the base segment comes first, and the mOuenBar and mItemBar segments stack
	 * to its right.
	 */
	private LibBar[][] mStatusBar;
	private LibBar[][] mOuenBar;
	private LibBar[][] mItemBar;
	/**
	 * Index 0 and 1 are the base-bar images for the own unit and the opponent, picked by unit
	 * index in initData; 2 and 3 fill the ouen and item segments.
	 */
	private Bitmap[] mStatusBarImg;
	private LibBar[] mHpBar;
	private LibBar[] mActBar;
	private LibBar[] mSklBar;
	private LibFrameText[][] mStatusLabel;
	private LibFrameText[] mNameLabel;
	private LibFrameText[] mHpLabel;
	private LibFrameText[] mActLabel;
	private LibFrameText[] mSklLabel;
	private LibFrameText mSklTapLabel;
	private LibFrameText[] mDeathLabel;
	private LibFrameText[] mDisconnectLabel;
	private LibImg[] mChrImg;
	LibImg[] sklOkImg;
	private Bitmap[] mIconImgDark;
	private Bitmap[] mIconImgPoison;
	private Bitmap[] mIconImgRat;
	private Bitmap[] mIconImgRevive;
	private Bitmap mIconImgHp;
	private Bitmap mIconImgAct;
	private Bitmap mIconImgSkl;
	/**
	 * Horizontal step between status icons, matching the 26x26 size they are scaled to in
	 * initData.
	 */
	private static final int ICON_SIZE = 26;
	/**
	 * Starts at 0 and is shared by both units' SP-ready images, so the two always pulse in step.
	 */
	private int mSklAlpha; // SP文字の透過度
	private boolean mSklAlphaCon;
	
	public GameStatus(BattleView view){
		super();
		mView = view;
		
		initData();
	}

	public void draw(Canvas canvas){
		// SPの文字
	    if(mSklAlphaCon){
	    	// Moves 5 per frame, rising until it reaches 230 (140 + 90) and then falling until it
	    	// reaches 140, so after the first climb from 0 the alpha cycles between 140 and 230.
	    	mSklAlpha =  mSklAlpha + 5;
	    	if(140 + 90 <= mSklAlpha){
	    		mSklAlphaCon = false;
	    	}
	    }else{
	    	mSklAlpha =  mSklAlpha - 5;
	    	if(140 >= mSklAlpha){
	    		mSklAlphaCon = true;
	    	}
	    }
		
		// Draw order sets the layering: bars are painted before their labels, and the three status
		// segments before the status text that lies on them.
		for(int i=0; i<2; i++){
			// i==0 自分   i==1 相手
			DataUnit unit;
			if(i==0)
				unit = mView.unitData[0];
			else
				unit = mView.unitData[1];

			// アクションポイント
			mActBar[i].draw(unit.actPercent, canvas);
			// HP
			mHpBar[i].draw(unit.hpPercent, canvas);
			// 名前
			mNameLabel[i].draw(canvas);
			// ステータス
			for(int j=0; j<3; j++){
				// バックの黒
				mStatusBar[i][j].draw(0, canvas);
				// 基礎+王笏効果
				mOuenBar[i][j].draw(0, canvas);
				// 基礎+王笏効果+アイテム効果
				mItemBar[i][j].draw(0, canvas);
				// ステータスラベル
				mStatusLabel[i][j].draw(canvas);
			}
			// HPラベル
			mHpLabel[i].draw(canvas);
			// 行動力ラベル
			mActLabel[i].draw(canvas);
			// キャラクター画像
			mChrImg[i].draw(canvas);
			// 技ゲージ後ろのバー
			mSklBar[i].draw(unit.sklPercent, canvas);
			//「SP技ゲージ」ラベル
			mSklLabel[i].draw(canvas);
			// SP技成功画像
			if(unit.sklVal >= 1000){
				// The alpha is set again on every frame from mSklAlpha, which overrides the 140
				// set in initData.
				sklOkImg[i].paint.setAlpha(mSklAlpha);
				// sklOkImg holds the ten sp_ok bitmaps; the view's animeNum10 is passed as the
				// first argument to its draw.
				sklOkImg[i].draw(mView.animeNum10, canvas);
				// 自分でSP技ゲージがＭＡＸの時に「タップでＳＰ技発動」
				if(i==0 && !unit.deathFlag){
					// This label is placed at (705, 875), the same point as the own unit's dead
					// and disconnect labels, so it is hidden once the unit is dead.
					mSklTapLabel.draw(canvas);
				}
			}
			// 通信切断
			if(unit.disconnectFlag){
				// Disconnect takes precedence over death; both labels share one position, so at
				// most one of them is drawn.
				mDisconnectLabel[i].draw(canvas);
			// 死亡
			}else if(unit.deathFlag){
				mDeathLabel[i].draw(canvas);
			}
			// 状態アイコン（暗黒、毒、窮鼠、復活など）
			float iconX = 610 - i * 610;
			float iconY = 888;
			// Icons start at x 610 for the own unit and x 0 for the opponent, both at y 888.
			drawIcon(unit, iconX, iconY, canvas);
		}
	}
	// 状態アイコン（暗黒、毒、窮鼠、復活など）を横に並べて描画
	public void drawIcon(DataUnit unit, float iconX, float iconY, Canvas canvas){
		// pos counts the icons drawn so far, so each icon shifts ICON_SIZE right and absent states
		// leave no gap. For example, dark2 plus poison puts dark2 at iconX and poison at iconX +
		// 26.
		int pos = 0;
		// In each pair the plain flag wins over its "2" variant, so a state shows at most one
		// icon.
		if(unit.dark){
			canvas.drawBitmap(mIconImgDark[0], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}else if(unit.dark2){
			canvas.drawBitmap(mIconImgDark[1], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}
		if(unit.poison){
			canvas.drawBitmap(mIconImgPoison[0], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}else if(unit.poison2){
			canvas.drawBitmap(mIconImgPoison[1], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}
		if(unit.rat){
			canvas.drawBitmap(mIconImgRat[0], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}else if(unit.rat2){
			canvas.drawBitmap(mIconImgRat[1], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}
		if(unit.revive){
			canvas.drawBitmap(mIconImgRevive[0], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}else if(unit.revive2){
			canvas.drawBitmap(mIconImgRevive[1], iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}
		// Three single-image icons follow the four pairs, so at most seven icons show and the last
		// offset is 6 * 26 = 156.
		if(unit.hpHeal){
			canvas.drawBitmap(mIconImgHp, iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}
		if(unit.actSpdUp){
			canvas.drawBitmap(mIconImgAct, iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}
		if(unit.sklSpdUp){
			canvas.drawBitmap(mIconImgSkl, iconX + pos * ICON_SIZE, iconY, null);
			pos++;
		}
	}
	// HPラベルの更新
	public void upDateHpLabel(DataUnit unit){
		// x is the right edge of the text: 603 for the own unit, which is 10 px inside its HP bar
		// that spans 413 to 613, and 377 for the opponent, whose bar spans 187 to 387.
		int i = unit.idx;
		float x;
		if(i==0)
			x = 603;
		else
			x = 377;
		float y = 840;
		// setRightCenterText measures the string to right-align it, so the label must be set again
		// whenever hp or maxHp changes.
		mHpLabel[i].setRightCenterText(unit.hp + " / " + unit.maxHp, x, y);
	}
	
	// キャラクター画像
	public void setChrImg(){
		// Creates mChrImg, which draw uses without a null check, and places the images at x 625
		// for the own unit and x 55 for the opponent.
		mChrImg = new LibImg[2];
		for(int i=0; i<2; i++){
			DataUnit unit = mView.unitData[i];
			mChrImg[i] = new LibImg(unit.chrImg[i][0], 120, 120);
			mChrImg[i].setPos(625 + (-570)*i, 795);
		}
	}
	// ステータスバー
	public void upDateStatusBar(){
		String[] labelTxt = new String[3];
		if("ja".equals(mView.lang)){
			labelTxt[0] = "攻撃力 ";
			labelTxt[1] = "防御力 ";
			labelTxt[2] = "素早さ ";
		}else{
			labelTxt[0] = "Strength ";
			labelTxt[1] = "Defense ";
			labelTxt[2] = "Dexterity ";
		}
		
		// status[unit][stat] holds the totals, with bonuses already included, that are compared
		// between the two units.
		int[][] status = new int[2][3];
		// unit
		DataUnit my = mView.unitData[0];
		DataUnit target = mView.unitData[1];
		status[0][0] = my.atk;
		status[0][1] = my.def;
		status[0][2] = my.dex;
		status[1][0] = target.atk;
		status[1][1] = target.def;
		status[1][2] = target.dex;

		int startX;
		// Base y of the first row; rows sit 28 px apart at 859, 887 and 915, and each bar is 20 px
		// high.
		int addY = 859;
		
		for(int i=0; i<2; i++){
			DataUnit unit;
			int nameX;
			int labelX;
			// 自分
			if(i==0){
				// startX matches the unit's HP bar x (413 and 187); labels start 20 px in, and the
				// name is centered at 100 px, the middle of the 200 px width.
				startX = 413;
				labelX = 433;
				nameX = 513;
				unit = my;
			}else{
				startX = 187;
				labelX = 207;
				nameX = 287;
				unit = target;
			}
			// 名前
			mNameLabel[i].setCenterText(unit.name,
										nameX,
										815);
			upDateHpLabel(unit);
			
			for(int j=0; j<3; j++){
				// 両者の合計に対する割合でバー全体の横幅を決める
				float allVal = status[0][j] + status[1][j];
				// Each unit's bar gets its share of 200 px. For attack 60 against 40, allVal is
				// 100, so the widths are 120 and 80. If both values are 0 the division yields NaN,
				// which casts to 0 and then becomes the minimum of 3.
				int allWidth = (int)(200 * (((status[i][j] * 100 / allVal) / 100.0f)));
				int barWidth = allWidth;
				int ouenWidth = 0;
				int itemWidth = 0;
				// 基礎+王笏効果 または 基礎+アイテム効果
				if(unit.ouenKouka[j] > 0 || unit.itemKouka[j] > 0){
					// 自分のステータスに対する内訳の割合
					float ownVal = status[i][j];
					// The base is the total minus both bonuses, and allWidth is split in
					// proportion. For a total of 60 with ouen 10 and item 5, base is 45, so 120 px
					// becomes 90, 20 and 10.
					int baseVal = status[i][j] - (unit.ouenKouka[j] + unit.itemKouka[j]);
					float baseParcent = (baseVal * 100)/ownVal;
					float ouenParcent = (unit.ouenKouka[j] * 100)/ownVal;
					float itemParcent = (unit.itemKouka[j] * 100)/ownVal;
					barWidth = (int)(allWidth * (baseParcent / 100.0f));
					ouenWidth = (int)(allWidth * (ouenParcent / 100.0f));
					itemWidth = (int)(allWidth * (itemParcent / 100.0f));
				}
				// The 3 px minimum keeps a tiny share visible, so the clamped segments can add up
				// to more than allWidth.
				if(barWidth < 3) 	barWidth = 3;	// 最低横幅を指定
				// ベースステータス
				mStatusBar[i][j].setPos(startX, 
										addY + j * 28,
										barWidth,
										20);
				// 王笏効果付きステータス
				if(unit.ouenKouka[j] > 0){
					if(ouenWidth < 3)	ouenWidth = 3;	// 最低横幅を指定
					// The ouen segment starts where the base ends. When ouen is 0, ouenWidth stays
					// 0 and the item segment starts right after the base.
					mOuenBar[i][j].setPos(startX + barWidth,
										  addY + j * 28,
										  ouenWidth,
										  20);
				}
				// アイテム効果付きステータス
				if(unit.itemKouka[j] > 0){
					if(itemWidth < 3)	itemWidth = 3;	// 最低横幅を指定
					mItemBar[i][j].setPos(startX + barWidth + ouenWidth,
										  addY + j * 28,
										  itemWidth,
										  20);
				}
				// ステータスラベル
				mStatusLabel[i][j].setLeftCenterText(labelTxt[j] + status[i][j],
				               labelX,
				               addY + j * 28 + 10);
			}
		}
	}
	
	// 初期化
	private void initData(){
		String name;
		
		BattleActivity act = mView.activity;
		Resources res = mView.resources;
		String lang = mView.lang;
		
		Bitmap hpBarBackImg;
		Bitmap hpBarImg;
		Bitmap hpBarRedImg;
		Bitmap actBarBackImg;
		Bitmap actBarImg;
		Bitmap sklBarBackImg;
		Bitmap sklBarImg;
		
		// Each gauge bitmap is decoded once and shared by both units' bars and by unit.hpBar and
		// unit.actBar.
		hpBarBackImg	= BitmapFactory.decodeResource(res, R.drawable.hp_bar2);
		hpBarImg		= BitmapFactory.decodeResource(res, R.drawable.hp_bar);
		hpBarRedImg		= BitmapFactory.decodeResource(res, R.drawable.hp_bar_red);
		actBarBackImg	= BitmapFactory.decodeResource(res, R.drawable.action_bar2);
		actBarImg		= BitmapFactory.decodeResource(res, R.drawable.action_bar);
		sklBarBackImg	= BitmapFactory.decodeResource(res, R.drawable.skill_bar2_coop);
		sklBarImg 		= BitmapFactory.decodeResource(res, R.drawable.skill_bar_coop);

		// 自分の基礎ステータス　敵の基礎ステータス 王笏効果　アイテム効果
		mStatusBarImg = new Bitmap[4];
		mStatusBarImg[0] = BitmapFactory.decodeResource(res, R.drawable.my_status_bar);
		mStatusBarImg[1] = BitmapFactory.decodeResource(res, R.drawable.enemy_status_bar);
		mStatusBarImg[2] = BitmapFactory.decodeResource(res, R.drawable.ouen_status_bar);
		mStatusBarImg[3] = BitmapFactory.decodeResource(res, R.drawable.item_status_bar);
		mStatusBar = new LibBar[2][3];
		mOuenBar = new LibBar[2][3];
		mItemBar = new LibBar[2][3];
		mStatusLabel = new LibFrameText[2][3];
		mHpBar = new LibBar[2];
		mActBar = new LibBar[2];
		mSklBar = new LibBar[2];
		mNameLabel = new LibFrameText[2];
		mHpLabel = new LibFrameText[2];
		mActLabel = new LibFrameText[2];
		mSklLabel = new LibFrameText[2];
		mDeathLabel = new LibFrameText[2];
		mDisconnectLabel = new LibFrameText[2];
		sklOkImg = new LibImg[2];
		
		// Finds sp_ok0 through sp_ok9 by name at runtime with getIdentifier.
		Bitmap[] arrImg = new Bitmap[10];
		for(int i=0; i<arrImg.length; i++){
			name = "sp_ok" + i;
			int resourceId = res.getIdentifier(name, "drawable", act.getPackageName());
			arrImg[i] = BitmapFactory.decodeResource(res, resourceId);
		}
		
		String actTxt;
		String sklTxt;
		if("ja".equals(lang)){
			actTxt = "\u884C\u52D5\u529B";
			sklTxt = "\u5FC5\u6BBA\u30B2\u30FC\u30B8";
		}else{
			actTxt = "Turn Gauge";
			sklTxt = "SP Power Gauge";
		}
		for(int i=0; i<2; i++){
			DataUnit unit = mView.unitData[i];
			// HPバー
			unit.hpBar = new LibBar(0, 0, 70, 8, hpBarBackImg, hpBarImg, hpBarRedImg, 35);
			// アクションバー
			unit.actBar = new LibBar(0, 0, 70, 8, actBarBackImg, actBarImg, null, 0);
			mNameLabel[i] = new LibFrameText(20);
			mHpLabel[i] = new LibFrameText(20);
			mActLabel[i] = new LibFrameText(18);
			mSklLabel[i] = new LibFrameText(18);
			mDeathLabel[i] = new LibFrameText(18);
			// Red text centered at x 705 for the own unit and x 95 for the opponent, at y 875.
			mDeathLabel[i].paint.setColor(Color.RED);
			if("ja".equals(lang)) {
			    mDeathLabel[i].setCenterText("戦闘不能",705 + (-610 * 1) * i, 875);
			} else {
			    mDeathLabel[i].setCenterText("Dead",     705 + (-610 * 1) * i, 875);
			}
			mDisconnectLabel[i] = new LibFrameText(18);
			mDisconnectLabel[i].paint.setColor(Color.RED);
			if("ja".equals(lang)) {
			    mDisconnectLabel[i].setCenterText("通信切断",705 + (-610 * 1) * i, 875);
			} else {
			    mDisconnectLabel[i].setCenterText("Disconnect",     705 + (-610 * 1) * i, 875);
			}
			// 行動力バー
			int x = 635 + (-610*1)*i;
			// The gauge starts at x 635 or 25 and is 140 wide, so its label is centered at x + 70.
			mActBar[i] = new LibBar(x, 805, 140, 20, actBarBackImg, actBarImg, null, 0);
			mActLabel[i].setCenterText(actTxt,
							 			  x + 70,
							 			  815);
			// 技ゲージ背景
			mSklBar[i] = new LibBar(x, 915, 140, 20, sklBarBackImg, sklBarImg, null, 0);
			mSklLabel[i].setCenterText(sklTxt,
			 			  		x + 70,
			 			  		925);
			// HPバー
			
			x = 413 + (-226*1)*i;
			// The third bitmap overlays the HP bar and, according to LibBar, shows once the
			// percent is 35 or less, with its alpha pulsing between 50 and 170.
			mHpBar[i] = new LibBar(x, 830, 200, 20, hpBarBackImg, hpBarImg, hpBarRedImg, 35);
			for(int j=0; j<3; j++){
				// バックの黒
				mStatusBar[i][j] = new LibBar(0, 0, 0, 0, mStatusBarImg[i], null, null, 0);
				// 基礎+王笏効果
				mOuenBar[i][j] = new LibBar(0, 0, 0, 0, mStatusBarImg[2], null, null, 0);
				// 基礎+王笏効果+アイテム効果
				mItemBar[i][j] = new LibBar(0, 0, 0, 0, mStatusBarImg[3], null, null, 0);
				// ステータスラベル
				mStatusLabel[i][j] = new LibFrameText(14);
			}
			
			// Images are 150x140, placed at x 630 for the own unit and x 20 for the opponent.
			sklOkImg[i] = new LibImg(arrImg, 150, 140);
			sklOkImg[i].setPos(630 + (-610*1)*i, 805);
			sklOkImg[i].paint.setAlpha(140);
		}
		// Only one tap label exists, because draw shows it for the own unit alone; it has yellow
		// fill with an orange-red stroke.
		mSklTapLabel = new LibFrameText(20);
		mSklTapLabel.paintStroke.setStrokeWidth(3);
		mSklTapLabel.paint.setColor(Color.rgb(255,255,0));
		mSklTapLabel.paintStroke.setColor(Color.rgb(255,69,0));
		String sklOkTxt = "\u30bf\u30c3\u30d7\u3067\u5fc5\u6bba";
		if(!"ja".equals(lang)){
			sklOkTxt = "SP by the tap";
		}
		mSklTapLabel.setCenterText(sklOkTxt,
						  	705,
						  	875);
		
		// Matches ICON_SIZE, so the icons in drawIcon sit edge to edge.
		int w = 26;
		int h = 26;
		// アイコン画像
		mIconImgDark = new Bitmap[2];
		// Each icon is decoded, scaled to 26x26, and its decoded source is recycled; only the
		// scaled result is kept.
		Bitmap tmp = BitmapFactory.decodeResource(res, R.drawable.icon_dark1);
		mIconImgDark[0] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_dark2);
		mIconImgDark[1] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		
		mIconImgPoison = new Bitmap[2];
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_poison1);
		mIconImgPoison[0] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_poison2);
		mIconImgPoison[1] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		
		mIconImgRat = new Bitmap[2];
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_kyuso1);
		mIconImgRat[0] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_kyuso2);
		mIconImgRat[1] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		
		mIconImgRevive = new Bitmap[2];
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_rev1);
		mIconImgRevive[0] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_rev2);
		mIconImgRevive[1] = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_hp);
		mIconImgHp = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_act);
		mIconImgAct = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
		tmp = BitmapFactory.decodeResource(res, R.drawable.icon_skl);
		mIconImgSkl = Bitmap.createScaledBitmap(tmp, w, h, true);
		tmp.recycle();
	}
	
	// リリース
	public void release(){
		// Setting mStatusBarImg to null afterwards makes a repeated call skip it.
		if(mStatusBarImg != null){
			mView.imgRelease(mStatusBarImg);
			mStatusBarImg = null;
		}
		for(int i = 0; i < 2; i++){
			if(mActBar[i] != null){
				mActBar[i].release();
			}
			if(mSklBar[i] != null){
				mSklBar[i].release();
			}
			if(mHpBar[i] != null){
				mHpBar[i].release();
			}
		}
		for(LibImg i:sklOkImg){
			mView.imgRelease(i);
		}
		mView.imgRelease(mIconImgDark);
		mView.imgRelease(mIconImgPoison);
		mView.imgRelease(mIconImgRat);
		mView.imgRelease(mIconImgRevive);
		mView.imgRelease(mIconImgHp);
		mView.imgRelease(mIconImgAct);
		mView.imgRelease(mIconImgSkl);
		
	}
}
