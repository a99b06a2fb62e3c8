/*
 * Runs a full-screen item deck editor on a SurfaceView: a 30 fps scheduled loop calls doUpdate and
 * then doDraw, and the scene number decides what both do. The view first polls LibHTTP for the
 * item list, which setItemInfo turns into owned items and saved deck strings. It then polls for
 * icons until setIconImg has given every item a bitmap, and only then builds the decks and pages
 * and starts drawing. In the deck scene the user picks one of five decks, drags items between the
 * paged item list and five slots, pages by swipe or arrow, and uses four buttons to fill randomly,
 * clear, save or exit. All drawing and touch math is in an 800 by 1350 design space, and the loop
 * thread and the touch handler share the scene, catch, scroll and save fields.
 */
package jp.peldavio.itemdeck;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.R;

import org.json.JSONArray;

/**
 * Touch is handled entirely in onTouchEvent without calling performClick, which is the lint
 * warning suppressed here.
 */
@SuppressLint("ClickableViewAccessibility")
public class ItemDeckView extends SurfaceView implements SurfaceHolder.Callback  {
	
	/**
	 * Owning activity; this view uses it for sounds, BGM, dialogs, the language, the session id
	 * and the exit path.
	 */
	ItemDeckActivity activity;
	Resources resources;
	/**
	 * In this class requests are issued only from doUpdate; setItemInfo and setIconImg take the
	 * replies and ignore any that arrive outside their own scene.
	 */
	LibHTTP http;
	// メイン処理部分
        private static final long FPS = 30;
        /**
         * Created in surfaceCreated and shut down in surfaceDestroyed, so ticks only run while
         * there is a surface to lock.
         */
        private ScheduledExecutorService mExecutor;
        /**
         * Held by doUpdate for a whole tick, including any scene change made from inside it.
         */
        private final Object mLock = new Object();
	// 画像描画部分
        private SurfaceHolder mSurfaceHolder;

	/**
	 * Every coordinate in this class is in this design space; surfaceCreated derives both the draw
	 * scale and the touch rate from these two sizes.
	 */
	private static final float DESIGN_SCREEN_WIDTH = 800f;		//基準スクリーンサイズ
	private static final float DESIGN_SCREEN_HEIGHT = 1350f;	//基準スクリーンサイズ
	/**
	 * A page is 800 wide, so one page change takes 8 ticks, about 0.27 s at 30 fps.
	 */
	private static final float SCROLL_SPD = 100f;	//スクロールスピード(ページ切り替え時)

	// 処理状態用
	private static final int SCENE_NOT = 0;
	/**
	 * Scenes advance 1, 2, 3 in order; SCENE_NOT is the stop state after a failure or an empty
	 * item list, where doUpdate does nothing and doDraw draws nothing.
	 */
	private static final int SCENE_GET_ITEM_INFO = 1;	// アイテム情報のHTTP取得
	private static final int SCENE_GET_ICON_IMG = 2;	// アイコン画像のHTTP取得
	private static final int SCENE_DECK = 3;		// デッキ画面
	/**
	 * A press on an item or occupied slot goes to CATCH_CHECK, the first move promotes it to
	 * CATCH_DOING, and only a release in CATCH_DOING changes a deck.
	 */
	private static final int CATCH_NOT = 0;         // アイテムをキャッチしてない
	private static final int CATCH_CHECK = 1;       // アイテムをキャッチしてて、ドラッグするか確認してる
	private static final int CATCH_DOING = 2;       // アイテムをキャッチしてて、ドラッグしてる
	private int mScene;
	private int mCatchState;                        // アイテムのキャッチ状態

	// 画像等のデータ
        private List<DataImg> mSelectBtnImgList = new ArrayList<DataImg>();	// ゲーム選択ボタン
        private List<DataImg> mSelectBtnDarkImgList = new ArrayList<DataImg>();	// ゲーム選択ボタン(暗い)
        /**
         * One deck per game, index 0 to 4, in the same order as mDeckTag and both select button
         * lists.
         */
        private List<DataDeck> mDeckDataList = new ArrayList<DataDeck>();	// カートデータ
        /**
         * Holds slot1 to slot5; matched against the col2 field of the item JSON and written as the
         * query keys when saving.
         */
        private List<String> mDeckTag = new ArrayList<String>();		// カートのタグ名
        /**
         * Index into mDeckDataList of the deck being edited; every slot change goes through this
         * deck.
         */
        private int mSelectGame;						// 選択しているゲーム
        private Paint mResultPaint;						// 結果表示テキスト
        private Paint mResultPaintStroke;					// 結果表示テキスト(縁取り)
        private PointF mResultTextPos = new PointF();				// 結果のテキスト表示座標
        private String mResultText;						// 結果のテキスト
        /**
         * Frames left to show the save result; doDraw counts it down and fades the text in the
         * last 20.
         */
        private int mResultTextCount;						// 結果のテキスト表示カウント
        /**
         * Owned items only; after sortItemData each item's idx equals its position here, which the
         * slot lists and the catch index rely on.
         */
        private List<DataItem> mItemDataList = new ArrayList<DataItem>();	// アイテムデータ
        /**
         * -1 when nothing is held, otherwise an idx into mItemDataList.
         */
        private int mCatchItemDataIdx;						// カーソルがキャッチしてるアイテム
        /**
         * Only read when the held item's setDeckFlag is true, meaning it was picked up from a
         * slot.
         */
        private int mCatchDeckSlotIdx;						// アイテムをキャッチしたカートのスロット位置
        private PointF mCatchIconPos = new PointF();				// キャッチしたアイテムの座標
        /**
         * Hit rect used for slot overlap; all zero while nothing is held.
         */
        private RectF mCatchIconMarginRect = new RectF(); 			// キャッチしたアイテムの座標 mCatchIconPos からすこし内側の座標
        private DataImg mSlotBackImg;						// カートの背景画像
        private List<DataImg> mPageBackImgList = new ArrayList<DataImg>();	// ページごとの背景画像
        /**
         * Page numbers start at 1.
         */
        private int mPage;							// アイテム一覧のページ番号
        private int mNewPage;							// 新ページ番号 (ページ切り替え時用)
        /**
         * Set in initPage from the item count.
         */
        private int mMaxPage;							// ページ総数
        private String mPageText;						// ページ数を表すテキスト
        private PointF mPageTextPos = new PointF();				// ページ数のテキスト表示座標
        private boolean mLeftBtnFlag;						// 左ページボタン
        private boolean mRightBtnFlag;						// 右ページボタン
        private DataImg mLeftImg;
        private DataImg mRightImg;
        private Paint mPageTextPaint;
        private List<DataImg> mConfigBtnList = new ArrayList<DataImg>();

        // タッチ処理用
        private PointF mTouchRate = new PointF();			// タッチした座標の基準スクリーンサイズと変換率
        private PointF mTouchPoint = new PointF();			// タッチした座標
        private PointF mTouchStart = new PointF();			// プッシュした座標

        /**
         * Offset applied to all page content: 0 for page 1, -800 for page 2 and so on, since items
         * and page backgrounds are laid out 800 further right per page.
         */
        private float mScrollX;						// ページスクロールのX座標
        private float mChangeScrollX;					// ページスクロール(ページ切り替え時)
        /**
         * True from changePage until upDatePage reaches the target; onTouchEvent ignores touches
         * meanwhile, so only one page change runs at a time.
         */
        private boolean mScrollFlag;					// ページスクロール中フラグ(ページ切り替え時)
        /**
         * Set in surfaceCreated as surface pixels per design unit.
         */
        private float mScaleX;
        private float mScaleY;
        
        /**
         * Set by every slot change and cleared only by a successful save; the exit button uses it
         * to decide whether to ask about saving.
         */
        boolean changeDeckSlotFlag;                     // カートのスロットが変更された場合に true
        
        /**
         * Ticks left before a pending save is reported as failed.
         */
        private int mSaveHttpCount;						// 通信中処理用
        /**
         * Tick counter shared by all three network phases; reset when the icon phase starts and
         * when each save starts, and used modulo 20 or 30 to space out requests.
         */
        private long mHTTPcount;						// 通信中処理用
        /**
         * While true, touches are swallowed and doUpdate resends the save instead of moving pages.
         */
        private boolean mSaveHTTPflag;                          // 通信中はタップできないようにするフラグ
        /**
         * Built by createAllDeckInfo just before a save starts.
         */
        private String mAllDeckInfo;						// 保存する全カート構成データ
	
        /**
         * 3 to 7 for the hovered slot, or 0 when none, so the hover sound plays once each time a
         * slot is entered.
         */
        private int mSePopIdx;							// 以前にポップさせたアイテムのカートスロット番号
        
	private static final int MAX_GAME = 5;

	/**
	 * Registers for surface callbacks, loads the fixed images and enters the item info scene; no
	 * request is sent until surfaceCreated starts the loop.
	 */
	public ItemDeckView(ItemDeckActivity activity) {
		super(activity);
		this.mSurfaceHolder = getHolder();
		this.mSurfaceHolder.addCallback(this);
		setClickable(true);
		this.activity = activity;
		resources = activity.getResources();
		http = new LibHTTP(this);
		
		// Must run before any reply arrives, since it creates the five decks and tags that
		// setItemInfo fills in.
		initData();
		// 通信開始
		changeScene(SCENE_GET_ITEM_INFO);
	}
	
	/**
	 * The deck scene case builds in a fixed order: sorting renumbers items, initDeck maps saved
	 * codes to those new indexes, initPage lays items out by them, changeGame(0) marks the first
	 * deck's items, and resetItemCatch sets the catch index to -1 for doDraw. mScene is assigned
	 * last, so doDraw, which waits for SCENE_DECK, never sees a half-built deck.
	 */
	public void changeScene(int scene) {
		Log.v("テスト", "シーン変更する"+scene);
		switch(scene){
		case SCENE_GET_ICON_IMG:
			// Gives the icon phase its own 240-tick budget instead of whatever the info phase
			// left.
			mHTTPcount = 0;
			break;
		case SCENE_DECK:
			activity.playBgm();		// BGM開始
			sortItemData();
			initDeck();
			initPage();
			changeGame(0);
			resetItemCatch();
			break;
		default:
			break;
		}
		this.mScene = scene;
		Log.v("テスト", "シーン変更完了"+mScene);
	}
	
	/**
	 * 画像の解放
	 * surfaceDestroyed() で releaseFlag が true の時に呼ばれる
	 */
	private void release(){
		// Recycles the bitmaps loaded for the deck scene; an exception here is only logged and
		// does not escape surfaceDestroyed.
		try{
			for(DataItem itemData : mItemDataList){
		            itemData.iconImg.recycle();
		            itemData.iconImg = null;
		        }
			for(DataImg img : mPageBackImgList){
				imgRelease(img);
			}
			for(DataImg img : mConfigBtnList){
				imgRelease(img);
			}
			imgRelease(mSlotBackImg);
			imgRelease(mLeftImg);
			imgRelease(mRightImg);
		}catch(Exception e){
			Log.v("テスト", "リリース ex"+e);
		}
	}
	/**
	 * Skips null so images that were never built can be passed in.
	 */
	private void imgRelease(DataImg img){
		if(img != null){
	            img.release();
		}
	}

	/*
	 * メイン用
	 */
	private Runnable mMainLoop = new Runnable() {
		// Within one tick update always runs before draw, both on the single executor thread.
		public void run() {
			doUpdate();
			doDraw();
		}
	};
	
	// 基本の更新処理部分
	private void doUpdate() {
		// Each tick does one network step in the loading scenes, or in the deck scene either one
		// save step or one page scroll step.
		synchronized (mLock) {
			switch(mScene){
			case SCENE_GET_ITEM_INFO:
                            // Requests at counts 0, 20 ... 240 give 13 tries over about 8 seconds
                            // before the error dialog; any reply accepted by setItemInfo leaves
                            // this scene first.
                            if (mHTTPcount % 20 == 0) {
                                http.getItemInfo();
                            }
                            mHTTPcount++;
                            // 成功せず終了
                            if (mHTTPcount > 240) {
                                changeScene(SCENE_NOT);
                                activity.errorEndDialog();
                            }
                            break;
			case SCENE_GET_ICON_IMG:
                            // Every 30 ticks only icons still missing are requested again, 9
                            // rounds at counts 0 to 240.
                            if (mHTTPcount % 30 == 0) {
                                for(DataItem info : mItemDataList){
                                    if(info.iconImg == null) {
                                        http.getIconImg(info.code);
                                    }
                            }
			}
			mHTTPcount++;
			// 成功せず終了
			if (mHTTPcount > 240) {
			    changeScene(SCENE_NOT);
			    activity.errorEndDialog();
			    break;
			}
			// The scene ends only once every owned item has an icon, filled by setIconImg as
			// replies come in.
			boolean finishFlag = true;
			for (DataItem info : mItemDataList) {
			    if (info.iconImg == null) {
			        finishFlag = false;
			        break;
			    }
			}
			if (finishFlag) {
                            changeScene(SCENE_DECK);
			}
			break;
			case SCENE_DECK:
			    // During a save the request is resent every 20 ticks; mSaveHttpCount starts at
			    // 120, so after 121 ticks without saveResult being called the save is reported as
			    // failed, and page scrolling waits until then.
			    if(mSaveHTTPflag){
			        if(mHTTPcount % 20 == 0){
			            http.saveDeckInfo(mAllDeckInfo);
			        }
			        mHTTPcount++;
			        mSaveHttpCount--;
			        if(mSaveHttpCount < 0){
                                    // 通信エラーで終了
                                    saveResult(0);
                                }
            		}else{
                                // ページ切替時の移動処理
                                upDatePage();
                            }
                            break;
			}
		}
	}

	// 描画処理部分
	private void doDraw() {
		Canvas canvas = null;
		try {
			// Returns before locking, so the finally block has no canvas to post.
			if(mScene < SCENE_DECK) return;
			canvas = mSurfaceHolder.lockCanvas();
			// 基準スクリーンサイズを現在のスクリーンサイズに合わせる
			canvas.scale(mScaleX, mScaleY);
			// 背景
			canvas.drawRGB(0, 0, 0);
			
			// Read once so every element of this frame uses the same scroll and selection even if
			// a touch changes them mid-draw.
			float scrollX = mScrollX;
                        int select = mSelectGame;
                        // Unselected games are drawn dark; the selected one is drawn bright after
                        // this loop.
                        for ( int idx = 0; idx < mSelectBtnDarkImgList.size(); idx ++ ) {
                            if ( idx != select) {
                                DataImg darkBtnImg = mSelectBtnDarkImgList.get(idx);
                                darkBtnImg.draw(canvas);
                            }
                        }
                        
			// 選択ボタン用
			DataImg selectBtnImg = mSelectBtnImgList.get(select);
			selectBtnImg.draw(canvas);

			// スロットの背景部分
			mSlotBackImg.draw(canvas);

			// ページ背景部分
			for(DataImg img : mPageBackImgList){
			    // Each page background sits 800 times its page index to the right and is shifted
			    // by scrollX.
			    img.draw(scrollX, canvas);
			}

			// ページ数テキスト
			canvas.drawText(mPageText, mPageTextPos.x, mPageTextPos.y, mPageTextPaint);
			
			// 左右ページボタン
			if(mLeftBtnFlag){
			    mLeftImg.draw(canvas);
			}
			if(mRightBtnFlag){
			    mRightImg.draw(canvas);
			}
			
			// 設定ボタン
			for(DataImg img : mConfigBtnList){
			    img.draw(canvas);
			}
			
			// 保存結果のテキスト表示
			if(mResultTextCount > 0){
			    // Shown for 90 frames; in the last 20, alpha drops 12 per frame, so the final
			    // frame draws at 255 - 12 × 20 = 15.
			    mResultTextCount--;
			    // だんだん薄くしていく
			    if(mResultTextCount < 20){
			        int alpha = mResultPaint.getAlpha();
                                alpha -= 12;
                                mResultPaint.setAlpha(alpha);
                                mResultPaintStroke.setAlpha(alpha);
			    }
                            float x = mResultTextPos.x;
                            float y = mResultTextPos.y;
                            canvas.drawText(mResultText, x, y, mResultPaintStroke);
                            canvas.drawText(mResultText, x, y, mResultPaint);
			}
			
			// 変換処理(キャッチしてるアイテム)
			int catchItemIdx = mCatchItemDataIdx;
			RectF catchIconMarginRect = mCatchIconMarginRect;
			// Ends as the highest-numbered occupied slot, other than the held item's own, that the
			// held icon overlaps, or -1 when none.
			int popSeFlag = -1;
			
			DataDeck deck = mDeckDataList.get(mSelectGame);
			// Pattern 1 marks the held item's own slot and 2 an occupied slot under the held icon;
			// DataItem.drawIcon decides how each pattern looks.
			for(int idx = 0; idx < 5; idx++){
			    int itemDataIdx = deck.itemDataIdxList.get(idx);
			    if(itemDataIdx == -1) continue;
			    DataItem itemData = mItemDataList.get(itemDataIdx);
			    float x = deck.pos[idx].x;
                            float y = deck.pos[idx].y;
                            int drawPattern = 0;
                            // キャッチしてるアイテムと同じ番号は描画しない
                            if(itemDataIdx == catchItemIdx){
                                drawPattern = 1;
                            }else{
                                if(RectF.intersects(deck.getSlotMarginRect(idx), catchIconMarginRect)){
                                    drawPattern = 2;
                                    popSeFlag = idx;
                                }
                            }
                            itemData.drawIcon(x, y, drawPattern, canvas);
			}
                        // 何かキャッチしててそれが移動可能なら SE 再生
                        if(popSeFlag != -1){
                            // Slots 0 to 4 map to sound ids 3 to 7; the sound is only replayed
                            // when the hovered slot changes, and leaving all slots resets the id
                            // to 0.
                            int popIdx = popSeFlag + 3;
                            if(popIdx != mSePopIdx){
                                mSePopIdx = popIdx;
                                activity.playSE(popIdx);
                            }
                        }else{
                            mSePopIdx = 0;
                        }

                        
			// アイテム一覧用
                        for(DataItem itemData : mItemDataList){
                            boolean blackImgFlag = false;
                            // 現在変換用にキャッチしているアイテムは真っ黒にする
                            if(itemData.idx == catchItemIdx || itemData.setDeckFlag){
                                blackImgFlag = true;
                            }
                            itemData.drawPageIcon(scrollX, blackImgFlag, canvas);
                        }
                		
			// キャッチしたアイテムの描画
                        float drawCatchIconX = mCatchIconPos.x;
                        // Offsets the shadow 10 units down; while nothing is held the position is
                        // -200, -200 and catchItemIdx is -1, so nothing is drawn.
                        float drawCatchIconY = mCatchIconPos.y;
                        int shadowY = 10;
			if(catchItemIdx != -1){
			    DataItem itemData = mItemDataList.get(catchItemIdx);
			    Bitmap blackImg = itemData.blackImg;
		            // The black image is drawn first, 10 units lower, as a shadow, then the icon
		            // on top at the held position.
		            canvas.drawBitmap(blackImg, drawCatchIconX, drawCatchIconY + shadowY, null);
                            Bitmap iconImg = itemData.iconImg;
                            canvas.drawBitmap(iconImg, drawCatchIconX, drawCatchIconY, null);
			}
		} finally {
			// Posts only a canvas that was actually locked.
			if (canvas != null) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * 画面タッチ時の処理
	 * アクションタイプ
	 * 	０ ・・ プッシュ
	 * 	１ ・・ 離した
	 * 	２ ・・ スライド
	 * 	３ ・・ キャンセル
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while loading, saving or scrolling; returning true keeps the rest
		// of the gesture coming.
		if(mScene == SCENE_GET_ITEM_INFO || mScene == SCENE_GET_ICON_IMG) return true;
		if(mSaveHTTPflag || mScrollFlag) return true;
		// Converts pixels to design units, e.g. x = 540 on a 1080 wide surface becomes 540 × 800 /
		// 1080 = 400.
		float x = event.getX() * mTouchRate.x;
		float y = event.getY() * mTouchRate.y;
		mTouchPoint.set(x, y);
		
		PointF touchPoint = mTouchPoint;
		PointF touchStart = mTouchStart;
		DataDeck deck = mDeckDataList.get(mSelectGame);
		float scrollX = mScrollX;
		
		switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The press point stays fixed for the gesture except after a swipe page
                        // change, which moves it.
                        mTouchStart.set(x, y);
                        // アイテムがなにもキャッチされてなかったらの処理
                        if(mCatchState == CATCH_NOT){
                            // ページのアイテムをキャッチしたかチェック
                            for(DataItem itemData : mItemDataList){
                                // Items already in the deck or barred for this game cannot be
                                // picked from the page list.
                                if(itemData.setDeckFlag || itemData.notAvailableFlag) continue;
                                RectF rect = itemData.getDrawRect(scrollX);
                                if(rect.contains(x,y) == true){
                                    mCatchItemDataIdx = itemData.idx;
                                    mCatchState = CATCH_CHECK;
                                    break;
                                }
                            }
                            // カートのスロットをキャッチしたかチェック
                            for(int idx = 0; idx < 5; idx++){
                                // Runs after the page check, so a slot hit overrides a page hit;
                                // only occupied slots can be caught, and the slot index is kept
                                // for the drop.
                                int slotBeforeItemDataIdx = deck.itemDataIdxList.get(idx);
                                if(slotBeforeItemDataIdx == -1) continue;
                                RectF rect = deck.frame[idx];
                                if(rect.contains(x,y) == true){
                                    mCatchItemDataIdx = slotBeforeItemDataIdx;
                                    mCatchDeckSlotIdx = idx;
                                    mCatchState = CATCH_CHECK;
                                    break;
                                }
                            }
                            // 設定ボタンをプッシュしたかチェック
                            for(DataImg btn : mConfigBtnList){
                                // Highlights a config button under the press; the release clears
                                // it.
                                if(btn.touchImg(touchStart, touchPoint)){
                                    btn.filterFlag = true;
                                }
                            }
                	}
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //アイテムがなにもキャッチされてなかったらの処理
                        if(mCatchState == CATCH_NOT){
                            // A swipe counts only if it stays within 30 units vertically and
                            // starts inside the page area, y 320 to 1270, the span of the page
                            // backgrounds; more than 60 units left goes forward and right goes
                            // back, within 1 to mMaxPage.
                            if(Math.abs(touchPoint.y - touchStart.y) < 30 && touchStart.y >= 320 && touchStart.y <= 1270){
                                float slideX = touchPoint.x - touchStart.x;
                                if(slideX < -60){
                                    int newPage = mPage+1;
                                    if(newPage <= mMaxPage){
                                        changePage(newPage, 8);
                                        // Moving the start point means another page change needs a
                                        // fresh 60 units of travel.
                                        mTouchStart.set(x, y);
                                    }
                                }else if(slideX > 60){
                                    int newPage = mPage-1;
                                    if(newPage >= 1){
                                        changePage(newPage, 8);
                                        mTouchStart.set(x, y);
                                    }
                                }
                            }
                            // The highlight follows the finger on and off each button.
                            for(DataImg btn : mConfigBtnList){
                                if(btn.touchImg(touchStart, touchPoint)){
                                    btn.filterFlag = true;
                                }else{
                                    btn.filterFlag = false;
                                }
                            }
                        }else{
                            // キャッチ直後の処理(タッチしたら一度だけ)
                            if(mCatchState == CATCH_CHECK){
                                // The first move after a press only plays the pickup sound; the
                                // icon position is set from the next move, so until then it stays
                                // at -200, -200.
                                activity.playSE(1);
                                mCatchState = CATCH_DOING;
                            // キャッチしてドラッグしてる場合の処理
                            }else if(mCatchState == CATCH_DOING){
                                // The icon is drawn 110 units up and left of the finger, and its
                                // hit rect is inset 35 across and 25 down from the 147 by 118
                                // icon: a finger at (400, 500) gives the icon at (290, 390) and
                                // the rect (325, 415) to (402, 483).
                                float drawCatchIconX = x + -110;
                                float drawCatchIconY = y + -110;
                                mCatchIconPos.set(drawCatchIconX, drawCatchIconY);
                                
                                float marginX = 35;
                                float marginY = 25;
                                mCatchIconMarginRect.left = drawCatchIconX + marginX;
                                mCatchIconMarginRect.top = drawCatchIconY + marginY;
                                mCatchIconMarginRect.right = 147 + drawCatchIconX - marginX;
                                mCatchIconMarginRect.bottom = 118 + drawCatchIconY - marginY;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 画面を離したけど何もキャッチされてなかった場合の処理
                        if(mCatchState == CATCH_NOT){
                            // ゲーム選択のプッシュ処理
                            int size = mSelectBtnImgList.size();
                            // With nothing held a release acts as a button press; touchImg is
                            // given both the press and the release point.
                            for(int idx = 0; idx < size; idx ++ ){
                                DataImg img = mSelectBtnImgList.get(idx);
                                if(img.touchImg(touchStart, touchPoint)){
                                    if(idx != mSelectGame){
                                        changeGame(idx);
                                    }
                                }
                            }
                            // 左右ページボタンのプッシュ処理
                            if(mLeftBtnFlag && mLeftImg.touchImg(touchStart, touchPoint)){
                                int newPage = mPage-1;
                                changePage(newPage, 0);
                            }else if(mRightBtnFlag && mRightImg.touchImg(touchStart, touchPoint)){
                                int newPage = mPage+1;
                                changePage(newPage, 0);
                            }
                            // 設定ボタン
                            size = mConfigBtnList.size();
                            for(int idx = 0; idx < size; idx ++ ){
                                DataImg btn = mConfigBtnList.get(idx);
                                // Clears every highlight, then runs the action of any button hit.
                                btn.filterFlag = false;
                                if(btn.touchImg(touchStart, touchPoint)){
                                    pushConfigBtn(idx);
                                }
                            }
                        // 何かキャッチして(ドラッグしてる状態)、画面を離した部分の処理 
                        }else if(mCatchState == CATCH_DOING){
                            // アイテムのデータ
                            DataItem chatItemData = mItemDataList.get(mCatchItemDataIdx);
                            // キャッチしたアイテムの画像座標
                            RectF catchIconMarginRect = mCatchIconMarginRect;
                            
                            // Only the first slot, in order 0 to 4, whose margin rect meets the
                            // icon's hit rect takes the drop, whether empty or not.
                            boolean firstOkFlag = false;
                            // カートのどこかのスロットと重なってるかチェック
                            for(int idx = 0; idx < 5; idx++){
                                if(RectF.intersects(deck.getSlotMarginRect(idx), catchIconMarginRect)){
                                    firstOkFlag = true;
                                    // 重なってた場合、そのスロットに設定済みのアイテムは初期位置へ返す
                                    int slotBeforeItemDataIdx = deck.itemDataIdxList.get(idx);
                                    // Occupied target: an item dragged from another slot swaps
                                    // with the occupant, which goes into the dragged item's old
                                    // slot; an item dragged from the page list sends the occupant
                                    // back to the list. Dropping a slot item onto its own slot
                                    // sets it there twice and leaves the deck unchanged.
                                    if(slotBeforeItemDataIdx != -1){
                                        // 変換するアイテムがすでにデッキに設定されていた場合( deck.deckDataList の中にある)
                                        if(chatItemData.setDeckFlag){
                                            // 変換するアイテムの設定をクリアする
                                            int catchDeckSlotIdx = mCatchDeckSlotIdx;
                                            DataItem beforeItemDate = mItemDataList.get(slotBeforeItemDataIdx);
                                            setDeckSlot(catchDeckSlotIdx, beforeItemDate);
                                        // 設定していない場合
                                        }else{
                                            DataItem beforeItemDate = mItemDataList.get(slotBeforeItemDataIdx);
                                            resetDeckSlot(idx, beforeItemDate);
                                        }
                                    }else{
                                        // 変換するアイテムがすでにデッキに設定されていた場合( deck.deckDataList の中にある)
                                        if(chatItemData.setDeckFlag){
                                            // 変換するアイテムの設定をクリアする
                                            int catchDeckSlotIdx = mCatchDeckSlotIdx;
                                            // An item moved from one slot to an empty one leaves
                                            // its old slot empty.
                                            resetDeckSlot(catchDeckSlotIdx, chatItemData);
                                        }
                                    }
                                    // 現在変換用にキャッチしているアイテムを設定する
                                    setDeckSlot(idx, chatItemData);
                                    break;
                                }
                            }
                            // Dropping a slot item outside all slots removes it from the deck.
                            if(chatItemData.setDeckFlag && firstOkFlag == false){
                                // 変換するアイテムがすでにデッキに設定されていた場合( deck.deckDataList の中にある)
                                int catchDeckSlotIdx = mCatchDeckSlotIdx;
                                resetDeckSlot(catchDeckSlotIdx, chatItemData);
                            }
                        }
                        // タッチした状態を初期化
                        resetItemCatch();
                        break;
		}

		// Reached after every action; a release while still in CATCH_CHECK, a tap without
		// movement, has changed nothing and has been cleared by resetItemCatch.
		return true; // 次のイベントの為にTRUEにする
	}
	
	/**
	 * ゲーム選択ボタンのプッシュ処理
	 */
        private void changeGame(int kind) {
            // Availability is recomputed for the chosen deck: deck index 2 bars the four item12
            // codes and every other deck bars the four item3 codes.
            activity.playSE(0);

            DataDeck deck = mDeckDataList.get(kind);

            // アイテムの未設定化
            for(DataItem itemData : mItemDataList){
                boolean notAvailableFlag = false;
                // 現在のカートに使用可能なアイテムに設定する
                if(kind == 2){
                    if("item12_1s".equals(itemData.code)){
                        notAvailableFlag = true;
                    }else if("item12_1w".equals(itemData.code)){
                        notAvailableFlag = true;
                    }else if("item12_2s".equals(itemData.code)){
                        notAvailableFlag = true;
                    }else if("item12_2w".equals(itemData.code)){
                        notAvailableFlag = true;
                    }
                }else{
                    if("item3_1s".equals(itemData.code)){
                        notAvailableFlag = true;
                    }else if("item3_1w".equals(itemData.code)){
                        notAvailableFlag = true;
                    }else if("item3_2s".equals(itemData.code)){
                        notAvailableFlag = true;
                    }else if("item3_2w".equals(itemData.code)){
                        notAvailableFlag = true;
                    }
                }
                itemData.notAvailableFlag = notAvailableFlag;
            }
            // Items share one setDeckFlag across all decks, so it is rebuilt from the chosen
            // deck's slots on each switch.
            for(DataItem itemData : mItemDataList){
                itemData.setDeckFlag = false;
            }
            for(int idx = 0; idx < 5; idx++){
                int setItemIdx = deck.itemDataIdxList.get(idx);
                if(setItemIdx != -1){
                    DataItem itemData = mItemDataList.get(setItemIdx);
                    itemData.setDeckFlag = true;
                }
            }
            mSelectGame = kind;
        }

	/**
	 * 変換設定
	 */
        private void setDeckSlot(int slotIdx, DataItem itemData) {
            // Writes the item's idx, which equals its list position after sorting; the caller must
            // clear any slot the item or the previous occupant still held.
            activity.playSE(2);
            DataDeck deck = mDeckDataList.get(mSelectGame);
            deck.itemDataIdxList.set(slotIdx, itemData.idx);
            itemData.setDeckFlag = true;
            changeDeckSlotFlag = true;
        }

	/**
	 * 変換設定解除
	 */
        private void resetDeckSlot(int slotIdx, DataItem itemData) {
            // Marks the deck as changed even when the slot was already empty.
            DataDeck deck = mDeckDataList.get(mSelectGame);
            deck.itemDataIdxList.set(slotIdx, -1);
            itemData.setDeckFlag = false;
            changeDeckSlotFlag = true;
        }

	/**
	 * 設定関係　ボタンのプッシュ処理
	 */
        private void pushConfigBtn(int btnIdx) {
            // Button indexes follow the order of imgNameList in initData: 0 random fill, 1 clear,
            // 2 save, 3 exit.
            activity.playSE(0);
            DataDeck deck = mDeckDataList.get(mSelectGame);
            if(btnIdx == 0){
                // 全部初期化
                for(int idx = 0; idx < 5; idx++){
                    deck.itemDataIdxList.set(idx, -1);
                }
                for(DataItem itemData : mItemDataList){
                    itemData.setDeckFlag = false;
                }
                // ランダムでセット
                int MAX_DATA = mItemDataList.size();
                Random r = new Random();
                int MAX_SET = 5;
                if(MAX_SET > MAX_DATA){
                    MAX_SET = MAX_DATA;
                }
                int MAX_RANDOM_NUM = 5;			//　ランダムでの最大数

                // このゲームで未使用なアイテム(カート非適応)
                List<Integer> ngIdxList = new ArrayList<Integer>();
                // Collects the items barred for the current game, as set by changeGame.
                for(int idx = 0; idx < mItemDataList.size(); idx++){
                    DataItem item = mItemDataList.get(idx);
                    if(item.notAvailableFlag) ngIdxList.add(idx);
                }
                for(int idx = 0; idx < MAX_SET; idx++){
                    int randomNum = 0;
                    int itemIdx = -1;
                    // Each slot draws up to five candidates and stops at the first one that is
                    // neither in an earlier slot nor barred for this game.
                    do{
                        itemIdx = r.nextInt(MAX_DATA);
                        boolean setOK = true;
                        // 既に設定ずみだったらfalse
                        for(int idx2 = 0; idx2 < idx; idx2++){
                            int tempIdx = deck.itemDataIdxList.get(idx2);
                            if(tempIdx == itemIdx){
                                setOK = false;
                                break;
                            }
                        }
                        // 使用不可なカート
                        for(int ngIdx : ngIdxList){
                            if(ngIdx == itemIdx){
                                setOK = false;
                                break;
                            }
                        }
                        if(setOK){
                            break;
                        }
                        randomNum++;
                    }while(randomNum < MAX_RANDOM_NUM);
                    // ランダムでセットするアイテムが見つかってたらセット
                    if(itemIdx != -1){
                        DataItem setItemData = mItemDataList.get(itemIdx);
                        setDeckSlot(idx, setItemData);
                    }
                }
                changeDeckSlotFlag = true;
            // 全部初期化
            }else if(btnIdx == 1){
                // 全部初期化
                for(int idx = 0; idx < 5; idx++){
                    deck.itemDataIdxList.set(idx, -1);
                }
                for(DataItem itemData : mItemDataList){
                    itemData.setDeckFlag = false;
                }
                changeDeckSlotFlag = true;
            // 保存
            }else if(btnIdx == 2){
                // The query is built once here; doUpdate resends this same string until saveResult
                // clears the flag.
                createAllDeckInfo();
                // 保存通信開始
                mHTTPcount = 0;
                // 120 ticks is about 4 seconds at 30 fps.
                mSaveHttpCount = 120;	//通信が失敗した時の為の終了処理カウント
                mSaveHTTPflag = true;
            // やめる
            }else if(btnIdx == 3){
                // Exits directly only when nothing changed since the last successful save;
                // otherwise the activity asks first.
                if(changeDeckSlotFlag){
                    activity.createSaveCheckDialog();
                }else{
                    activity.exitGame();
                }
            }
            
        }
	
	/**
	 * 全部のカートを保存する為のステータス情報を作成する
	 */
        private void createAllDeckInfo() {
            // Builds a query of the form ?PHPSESSID=<id>&slot1=-a--0--b--0--0-&slot2=..., each
            // slot written as -code- or as -0- when empty, the same form initDeck parses back.
            StringBuilder sb = new StringBuilder();
            sb.append("?PHPSESSID="+activity.sessionId);
            final int MAX_SLOT = 5; 
            for(int gameCount = 0; gameCount < 5; gameCount++){
                DataDeck deck = mDeckDataList.get(gameCount);
                sb.append("&");
                sb.append(mDeckTag.get(gameCount));
                sb.append("=");
                for(int idx = 0; idx < MAX_SLOT; idx++){
                    int itemDataIdx = deck.itemDataIdxList.get(idx);
                    if(itemDataIdx == -1){
                        sb.append("-0-");
                    }else{
                        String code = mItemDataList.get(itemDataIdx).code;
                        sb.append("-");
                        sb.append(code);
                        sb.append("-");
                    }
                }
            }
            mAllDeckInfo = sb.toString();
        }
        
	/**
	 * 保存の通信結果
	 */
        public void saveResult(int result) {
            // Called with 1 for success and with 0 from doUpdate on timeout; any value other than
            // 1 shows the failure text.
            String lang = activity.lang;
            String text;
            // 保存成功
            if (result == 1) {
                if ("ja".equals(lang)) {
                    text = "保存されました!";
                } else {
                    text = "saved!";
                }
            // 保存失敗
            } else {
                if ("ja".equals(lang)) {
                    text = "保存に失敗しました";
                } else {
                    text = "Save failed";
                }
            }
            // Centres the text on x = 496, so a 200 unit wide text starts at 396.
            float x = 496f - mResultPaint.measureText(text)/2;
            float y = 1190f;
            mResultTextPos.set(x,y);
            mResultText = text;
            mResultPaint.setAlpha(255);
            mResultPaintStroke.setAlpha(255);
            // 90 frames is about 3 seconds, the last 20 of them fading.
            mResultTextCount = 90;
            mSaveHTTPflag = false;
            if(result == 1){
                // Only a success clears the change flag, so after a failure the exit button still
                // asks about saving.
                changeDeckSlotFlag = false;
            }
        }

	/**
	 * キャッチ状態の初期化
	 */
        private void resetItemCatch() {
            // -200, -200 keeps the icon off screen, and an all-zero rect lies left of every slot,
            // the first starting at x = 29, so it overlaps none.
            mCatchItemDataIdx = -1;
            mCatchIconPos.set(-200, -200);
            mCatchIconMarginRect.left = 0;
            mCatchIconMarginRect.top = 0;
            mCatchIconMarginRect.right = 0;
            mCatchIconMarginRect.bottom = 0;
            mCatchState = CATCH_NOT;
        }

	/**
	 * ページ切り替え
	 */
	private void changePage(int newPage, int seId){
	    // Only sets the target; upDatePage moves the scroll. Page 3 targets x = -1600.
	    activity.playSE(seId);
	    mScrollFlag = true;
	    mChangeScrollX = (newPage-1) * -800;
	    mNewPage = newPage;
	}
	
	/**
	 * ページ移動中時の処理
	 */
        private void upDatePage() {
            // Steps 100 per tick toward the target and snaps to it on reaching or passing it, then
            // commits the page and refreshes text and arrows; from page 1 to 3 that is 16 ticks.
            int newPage = mNewPage;
            if (mPage != newPage) {
                float scrollSpd = SCROLL_SPD;
                float changeScrollX = mChangeScrollX;
                boolean changeOkFlag = false;
                if (mScrollX > changeScrollX) {
                    mScrollX -= scrollSpd;
                    if (mScrollX <= changeScrollX) {
                        changeOkFlag = true;
                    }
                } else if (mScrollX < changeScrollX) {
                    mScrollX += scrollSpd;
                    if (mScrollX >= changeScrollX) {
                        changeOkFlag = true;
                    }
                }
                // ページの変更OK
                if (changeOkFlag) {
                    mScrollX = changeScrollX;
                    mPage = newPage;
                    changePageText();
                    mScrollFlag = false;
                }
            }
        }
	
	/**
	 * ページの変更に合わせてボタン等も変更する
	 */
        private void changePageText() {
            // テキストの変更処理
            String text = mPage + " / " + mMaxPage;
            // Centres the text on x = 400; subtracting half of descent plus ascent centres it
            // vertically on y = 1310.
            Paint paint = mPageTextPaint;
            float textCenterPos = 400;
            float x = textCenterPos - paint.measureText(text)/2;
            float y = 1310 - (paint.descent() + paint.ascent())/2;
            mPageText = text;
            mPageTextPos.set(x, y);
            
            // ページ送りボタンの表示状態の変更処理
            if(mPage > 1){
                // The left arrow shows only past page 1 and the right one only before the last
                // page.
                mLeftBtnFlag = true;
            }else{
                mLeftBtnFlag = false;
            }
            if(mPage < mMaxPage){
                mRightBtnFlag = true;
            }else{
                mRightBtnFlag = false;
            }
        }
	
	/**
	 *	デッキデータを初期化する
	 */
	private void initDeck(){
	    // Every deck shares the same five slot positions, 145 apart from x = 29 at y = 202, i.e.
	    // 29, 174, 319, 464, 609, each frame 147 by 118.
	    PointF[] pos = new PointF[5];
	    RectF[] frame = new RectF[5];
	    float width = 147;
	    float height = 118;
	    for(int drawIdx = 0; drawIdx < 5; drawIdx++){
	        float x = 29 + 145 * drawIdx;
	        float y = 202;
	        pos[drawIdx] = new PointF(x, y);
	        frame[drawIdx] = new RectF(x, y, x + width, y + height);
	    }
	    for(int gameCount = 0; gameCount < mDeckDataList.size(); gameCount++){
	        List<Integer> itemDataIdxList = new ArrayList<Integer>();
	        DataDeck deck = mDeckDataList.get(gameCount);
		String deckInfo = deck.deckInfo;
		String[] arrCode = null;
		boolean errorFlag = false;
		try{
		    // Java split drops trailing empty strings, so -0--0--0--0--0- yields 10 parts, an
		    // empty one before each of the five codes; any other count, or a null string, resets
		    // the deck to five empty slots.
		    arrCode = deckInfo.split("-");
		    if(arrCode.length != 10){
		        errorFlag = true;
                    }
		}catch(Exception e){
		    errorFlag = true;
		}
		if(errorFlag){
		    deckInfo = "-0--0--0--0--0-";
		    arrCode = deckInfo.split("-");
                    deck.deckInfo = deckInfo;
                }
		// Empty parts are skipped, 0 is an empty slot, and a code not among the owned items also
		// becomes -1, so the saved form yields one entry per slot.
		for(int idx = 0; idx < arrCode.length; idx++){
		    String code = arrCode[idx];
		    if("".equals(code)) continue;
	            if("0".equals(code)){
	                itemDataIdxList.add(-1);
	                continue;
	            }
	            boolean setOk = false;
	            for(DataItem itemData : mItemDataList){
	                if(code.equals(itemData.code)){
	                    itemDataIdxList.add(itemData.idx);
	                    setOk = true;
	                    break;
	                }
	            }
	            if(!setOk){
                        itemDataIdxList.add(-1);
	            }
		}
		// All decks reference the same position and frame arrays.
		deck.pos = pos;
		deck.frame = frame;
		deck.itemDataIdxList = itemDataIdxList;
	    }
	}
	
	/**
	 * ページ関係を初期化する
	 */
	private void initPage(){
	    // Builds per-item layout and shared paints, then the page count and one background per
	    // page.
	    Resources res = resources;

	    // One text paint and one outline paint are shared by every item.
	    int fontSize = 21;
	    // 表示テキスト用意
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(Color.rgb(255,255,255));
	    paint.setTextSize(fontSize);
	    paint.setTypeface(Typeface.DEFAULT_BOLD);
	    // 表示テキスト（縁取り用）用意
	    Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paintStroke.setColor(Color.rgb(100,50,0));
	    paintStroke.setAlpha(200);
	    paintStroke.setTextSize(fontSize);
	    paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
	    paintStroke.setStrokeWidth(4);
	    paintStroke.setStyle(Paint.Style.STROKE);

	    
	    // アイテムの画像とマスク用のフィルタ画像
	    int width = 147;
	    int height = 118;
	    // One 147 by 118 black image is shared by all items; the decoded source is recycled once
	    // the scaled copy exists.
	    Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.money_item_black_deck);
	    Bitmap blackFilterImg = Bitmap.createScaledBitmap(bmp, width, height, true);
	    bmp.recycle();
	    
	    for(int idx = 0; idx < mItemDataList.size(); idx++){
		DataItem info = mItemDataList.get(idx);
		// Five columns 145 apart and rows 170 apart, 20 items per page, each page 800 further
		// right and back at row 0: item 23 is column 3, row 4, so x = 464 + 800 = 1264 and y =
		// 1040 - 680 = 360.
		int setIdx = idx;
		int raw = setIdx / 5;
		int comun = setIdx % 5;
		float x = 29+ 145 * comun;
		float y = 360 + 170 * raw;
		x += (setIdx / 20) * 800;
                // ページごとに縦位置を先頭に戻す
                y -= (setIdx / 20) * 680;
                info.pos = new PointF(x, y);
                info.width = width;
                info.height = height;
                info.paint = paint;
                info.paintStroke = paintStroke;
                info.blackImg = blackFilterImg;
	    }

	    // ページの読み書き
	    int itemNum = mItemDataList.size();
	    mPage = 1;
	    // 45 items give 45 / 20 + 1 = 3 pages.
	    mMaxPage = itemNum / 20 + 1;
	    changePageText();

	    // ページの背景画像をつくる
	    bmp = BitmapFactory.decodeResource(res, R.drawable.item_deck_back);
	    // Every page background reuses the same decoded bitmap, 800 apart at y = 320 and 950 tall.
	    for(int pageCount = 0; pageCount < mMaxPage; pageCount++){
		float x = 800*pageCount;
	        DataImg img = new DataImg(bmp);
	        img.setPos(x, 320);
	        img.setSize(800, 950);
	        mPageBackImgList.add(img);
            }
	}
	
	/**
	 * アイテムデータを使用数の多いアイテムから並び替える
	 * 並び替えた時のidxをそのアイテムの設定番号(mItemDataList 内の位置になる)にする。
	 */
        private void sortItemData() {
            // Sorts the use counts ascending and walks them from the largest; for each value it
            // takes, in list order, every item not yet taken whose count is at least that value.
            // Counts 3, 7, 3 give the order item 1, item 0, item 2, with idx renumbered 0, 1, 2 to
            // match the new list.
            int MAX_DATA = mItemDataList.size();
            int[] useNum = new int[MAX_DATA];

            // 使用数が大きい順のソート
            for(int idx = 0; idx < MAX_DATA; idx++){
                DataItem item = mItemDataList.get(idx);
                useNum[idx] = item.useNum;
            }
            Arrays.sort(useNum);
            
            List<DataItem> sortData = new ArrayList<DataItem>();
            int itemIdx = 0;
            for(int idx = MAX_DATA - 1; idx >= 0; idx--){
                int num = useNum[idx];
                for(int idx2 = 0; idx2 < MAX_DATA; idx2++){
                    DataItem item = mItemDataList.get(idx2);
                    if(num <= item.useNum && item.sortFlag == false){
                        // sortFlag marks an item as placed so it lands in the new list once.
                        item.sortFlag = true;
                        item.idx = itemIdx;
                        itemIdx ++;
                        sortData.add(item);
                    }
                }
            }
            mItemDataList = sortData;
        }
	
	/**
	 * アイテム情報を JSON データで取得してデータにセットする
	 */
	public void setItemInfo(String data){
		// Ignores replies after this scene, such as a late response to an earlier retry; an
		// accepted reply moves on to icons if at least one entry has num above 0, otherwise to the
		// no-items dialog and SCENE_NOT.
		if(mScene != SCENE_GET_ITEM_INFO) return;
            boolean haveItem = false;
            try {
                JSONArray jsonObj = new JSONArray(data);
                for(int idx = 0; idx < jsonObj.length(); idx++){
                    int num = 0;
                    if(!jsonObj.getJSONObject(idx).isNull("num")) {
                        num = jsonObj.getJSONObject(idx).getInt("num");
                    }
                    // アイテムを持ってるなら
                    if(num > 0) {
                        // Only entries with num above 0 become items; the count is shown prefixed
                        // with ×.
                        haveItem = true;
                        DataItem info = new DataItem();
                        if(!jsonObj.getJSONObject(idx).isNull("name")) {
                            info.name = jsonObj.getJSONObject(idx).getString("name");
                        }
                        if(!jsonObj.getJSONObject(idx).isNull("col")) {
                            info.code = jsonObj.getJSONObject(idx).getString("col");
                        }
                        if(!jsonObj.getJSONObject(idx).isNull("count")) {
                            info.useNum = jsonObj.getJSONObject(idx).getInt("count");
                        }
                        info.numText = "×"+num;
                        // idx is the JSON position for now and is replaced by sortItemData before
                        // it is used as a list index.
                        info.idx = idx;	// 一時的に取得する順番にする
                        mItemDataList.add(info);
                    }

                    // 保存されている変換のアイテム列
                    if(!jsonObj.getJSONObject(idx).isNull("num2")){
                        // Any entry may carry a saved deck string in num2, applied to the deck
                        // whose tag equals col2; an unmatched name is dropped.
                        String deckInfo = jsonObj.getJSONObject(idx).getString("num2");
                        if(!jsonObj.getJSONObject(idx).isNull("col2")){
                            String deckName = jsonObj.getJSONObject(idx).getString("col2");
                            for(int idx2 = 0; idx2 < mDeckTag.size(); idx2++){
                                String tag = mDeckTag.get(idx2);
                                // 変換の名前と一致したデータをカートに設定する
                                if(tag.equals(deckName)){
                                    DataDeck deck = mDeckDataList.get(idx2);
                                    deck.deckInfo = deckInfo;
                                }
                            }
					}
				}
			}
			} catch (Exception e) {
				// A parse error is only logged; items read before it are kept and decide the
				// branch below.
				Log.v("テスト", "json ex = "+e);
			}
			// アイテムを1つも持っていなかった場合
			if(haveItem == false){
			    activity.createGacha3Dialog();
			    changeScene(SCENE_NOT);
			// 正常に取得した場合
			}else{
			    changeScene(SCENE_GET_ICON_IMG);
			}
	}
	
	/**
	 * ＵＲＬと照合してあってたら画像のセット
	 */
        public void setIconImg(String url, Bitmap bmp) {
            // Assigns the bitmap, scaled to 147 by 118, to every item whose code appears in the
            // URL and that has no icon yet, then recycles the passed bitmap, so it is unusable
            // afterwards.
            if (mScene != SCENE_GET_ICON_IMG) return;
            int width = 147;
            int height = 118;
            for (DataItem info : mItemDataList) {
                if (url.indexOf(info.code) != -1) {
                    if (info.iconImg == null) {
                        info.iconImg = Bitmap.createScaledBitmap(bmp, width, height, true);
                    }
                }
            }
            bmp.recycle();
        }
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
            // スクリーンと画像の比率でスケール差を調整してでオリジナルの画像サイズで作成した画像にあわせる
            mScaleX = ((float) getWidth()) / DESIGN_SCREEN_WIDTH ;
            // A 1080 by 1920 surface gives a scale of 1.35 by about 1.42, and touch rates are the
            // inverses.
            mScaleY = ((float) getHeight()) / DESIGN_SCREEN_HEIGHT;
            // Canvas座標とタッチした座標を合わせる為の値
            mTouchRate.x = DESIGN_SCREEN_WIDTH / getWidth();
            mTouchRate.y = DESIGN_SCREEN_HEIGHT / getHeight();

            // スレッドタイマー(30FPS)
            mExecutor = Executors.newSingleThreadScheduledExecutor();
            // 1000 × 1000 / 30 = 33333 microseconds per tick; with fixed-rate scheduling a slow
            // tick delays later ones but they never overlap.
            long interval = (long) (1000 * 1000 / FPS);
            mExecutor.scheduleAtFixedRate(mMainLoop, 0, interval, TimeUnit.MICROSECONDS);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// スレッドのシャットダウン処理
        	mExecutor.shutdownNow();
		// shutdownNow interrupts the loop and this wait lets the current tick finish, so nothing
		// is drawing when images are recycled below.
		try {
        	    mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
		// Bitmaps are released only when the flag is set.
		if(releaseFlag){
		    release();
		}
	}
        
	/**
	 * Set outside this class; when false, surfaceDestroyed leaves all bitmaps in place.
	 */
	boolean releaseFlag;

	/**
	 * 画像の読み込み
	 * ボタン画像のセットやサイズのセット
	 */
	private void initData() {

	    Resources res = resources;
	    String lang = activity.lang;
	    
	    // ゲーム選択ボタン準備
	    for(int idx = 0; idx < 5; idx++){
	        // Each deck starts as five empty slots in the saved form and gets tag slot1 to slot5,
	        // in the same order as the buttons.
	        DataDeck deck = new DataDeck();
	        deck.deckInfo = "-0--0--0--0--0-";
	        mDeckDataList.add(deck);
	        String tagName = "slot"+(idx+1);
	        mDeckTag.add(tagName);
	        
	        // Button drawables are looked up by name: game_button<n>_0 for normal and _1 for dark,
	        // with _en appended when the language is not ja.
	        StringBuilder fileName = new StringBuilder();
	        fileName.append("game_button");
		fileName.append(idx+1);
		fileName.append("_0");	//0は普通
	        StringBuilder fileNameDark = new StringBuilder();
	        fileNameDark.append("game_button");
                fileNameDark.append(idx+1);
	        fileNameDark.append("_1");	//1はダーク
                if (!"ja".equals(lang)) {
                    fileName.append("_en");
                    fileNameDark.append("_en");
                }
	        // 通常(明るい)
	        int imgId = res.getIdentifier(fileName.toString(), "drawable", activity.getPackageName());
	        Bitmap btnBmp = BitmapFactory.decodeResource(res, imgId);
		DataImg btnImg = new DataImg(btnBmp);
		// 暗い
	        imgId = res.getIdentifier(fileNameDark.toString(), "drawable", activity.getPackageName());
                Bitmap darkBtnBmp = BitmapFactory.decodeResource(res, imgId);
                DataImg darkBtnImg = new DataImg(darkBtnBmp);
	        
                // ゲーム選択ボタンの配置座標
	        int width = 240;
	        int height = 120;
	        int marginX = 190;
	        int marginY = -85;
	        // Four buttons per row, 190 apart from x = -5 at y = 95; the fifth goes to a second
	        // row at x = -5, y = 10.
	        int raw = idx / 4;
	        int comun = idx % 4;
                float x = marginX * comun - 5;
	        float y = marginY * raw + 95;
	        btnImg.setPos(x, y);
	        btnImg.setSize(width, height);
	        darkBtnImg.setPos(x, y);
                darkBtnImg.setSize(width, height);
	        // セット
	        mSelectBtnImgList.add(btnImg);
	        mSelectBtnDarkImgList.add(darkBtnImg);
	    }
	    		
	    // スロットの背景部分
            Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.item_deck_bar);
            DataImg img = new DataImg(bmp);
            img.setPos(0, 200);
            img.setSize(800, 120);
            mSlotBackImg = img;

            // 左ページボタン
            bmp = BitmapFactory.decodeResource(res, R.drawable.page_left_button);
            img = new DataImg(bmp);
            img.setPos(280, 1277);
            img.setSize(66, 66);
            mLeftImg = img;
            // 右ページボタン
            bmp = BitmapFactory.decodeResource(res, R.drawable.page_right_button);
            img = new DataImg(bmp);
            img.setPos(464, 1277);
            img.setSize(66, 66);
            mRightImg = img;
            // ページ数のテキスト表示用意
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(255,255,255));
            paint.setTextSize(30);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            mPageTextPaint = paint;
            
            // 設定関連ボタンなどの準備
            // ベースとなる画像
            Bitmap filterBmp = BitmapFactory.decodeResource(res, R.drawable.black_button);
            // ボタン画像
            List<String> imgNameList = new ArrayList<String>();
            imgNameList.add("auto_set_button");
            imgNameList.add("reset_deck_button");
            imgNameList.add("save_deck_button");
            imgNameList.add("exit_deck_button");
            int marginX = 32;

            for(int idx = 0; idx < imgNameList.size(); idx++){
                String imgName = imgNameList.get(idx);
		int imgId = res.getIdentifier(imgName, "drawable", activity.getPackageName());
		bmp = BitmapFactory.decodeResource(res, imgId);
                // Each config button gets its own image plus the one shared black_button image.
                img = new DataImg(bmp, filterBmp);
                // Buttons sit 192 apart from x = 32 at y = 1080, i.e. 32, 224, 416, 608, each 160
                // by 75; their order sets the index pushConfigBtn receives.
                float x = marginX + (160 + 32) * idx;
                img.setPos(x, 1080);
                img.setSize(160, 75);
                mConfigBtnList.add(img);
            }
	        
            // 保存結果のテキスト表示用意
            int fontSize = 26;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(255,255,255));
            paint.setTextSize(fontSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            mResultPaint = paint;
            // 表示テキスト（縁取り用）用意
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(100,50,0));
            paint.setAlpha(200);
            paint.setTextSize(fontSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setStrokeWidth(4);
            paint.setStyle(Paint.Style.STROKE);
            mResultPaintStroke = paint;
	}
}
