/*
 * Runs one slot-machine game screen. When the surface appears it sizes and loads the machine
 * bitmaps, then starts a frame loop on its own thread that advances and draws a SlotMachine and
 * counts up the coin payout. Each spin is checked with a server in three requests. An opening
 * request returns player id, coins and setting. A start request sends the bet and receives the
 * coin count and setting before the reels spin. A result request reports the win and returns the
 * final coin count. mGameStatus carries the flow from INIT through WAIT, BET, REEL_ROLLING and
 * UP_COIN or RESULT back to WAIT, and both the loop thread and the callbacks read and write it.
 */
package com.example.slot_prot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONObject;

/**
 * The view is its own surface callback, loop Runnable and HTTP result handler, so all three entry
 * points read and write the same fields below.
 */
public class GameScreen extends SurfaceView
	implements SurfaceHolder.Callback, Runnable, HTTPLib.HTTPResultHandler {

	// ゲーム状態
	static final int GAMESTATE_INIT = 0;             // ゲーム開始処理中(非同期)
	static final int GAMESTATE_WAIT = 2;             // 待機中状態
	static final int GAMESTATE_BET = 3;              // ベット処理中
	static final int GAMESTATE_REEL_ROLLING = 5;     // リール回転中
	static final int GAMESTATE_REEL_BREAKING = 6;    // リール停止中
	/**
	 * Entered only from REEL_ROLLING when the machine reports a payout above zero; a zero payout
	 * goes to GAMESTATE_RESULT instead.
	 */
	static final int GAMESTATE_UP_COIN = 8;          // 獲得コイン加算中
	static final int GAMESTATE_RESULT = 9;           // 獲得コインなし
	static final int GAMESTATE_OVER = 10;            // ゲーム落ち

	static final int mOS_info = 0;
	static final int mVer_info = 2;

	// サーバー通信用URI
	static final String INIT_URI = "http://slot-api.example/api/slot_open.php";
	static final String START_URI = "http://slot-api.example/api/slot_start.php";
	static final String RESULT_URI = "http://slot-api.example/api/slot_end.php";

	/**
	 * Written by the loop thread, by onBet, startGame and onEnd, and by the HTTP callbacks without
	 * locking. onHTTPResult accepts the opening response only while this is still GAMESTATE_INIT.
	 */
	int mGameStatus;
	MainActivity mActivity;
	/**
	 * Volatile so the loop thread sees onPause and onResume. While it is set, gameDraw paints
	 * nothing, but the loop still runs process and the payout counting.
	 */
	private volatile boolean mSuspending;               // サスペンド中フラグ
	/**
	 * Incremented once per loop pass by process and read through getProcessCount.
	 */
	private int mProcessCount;
	

	private int mPlayerID;          // プレイヤーID
	/**
	 * Set to 1, 2 or 3 when the opening, start or result request is sent, and reset to 0 whenever
	 * a response for it is handled.
	 */
	private int mServerCon;         // サーバー通信状態(0:未接続)	

	SlotMachine mSlotMachine;
	Bitmap mBodyImage;              // スロットボディ画像(リールセルは除く)
	Bitmap[] mReelImageList;
	Bitmap[] mPanelImageList;
	int mScreenWidth;               // 端末スクリーン幅
	int mScreenHeight;              // 端末スクリーン高さ
	int mMachineWidth;              // スロットマシンボディ幅
	int mMachineHeight;             // スロットマシンボディ高さ
	int mReelCellImageWidth;        // リールセル用画像幅
	int mReelCellImageHeight;       // リールセル用画像高さ
	private int mCoinNum;           // コイン数
	/**
	 * Snapshot sent to the server in both the start and result requests. It is taken when the
	 * opening data loads and again in onEnd, so the coin onBet deducts is not part of it.
	 */
	private int mGameStartCoinNum;  // ゲーム開始時のコイン数

	SurfaceHolder mHolder;
	Thread mGameThread;
	/**
	 * The loop in run exits at its next check after gameExit clears this; volatile makes the
	 * change visible across threads.
	 */
	volatile boolean mGameRunning = false;
	Handler mHandler;
	Paint mFPSPaint;
	String mFPSLabel;
	long mPrevFPSCountNS;           // 前回FPSが更新された時刻(NS)

	// HTTP通信用
	private HTTPLib mHTTPLib;
	private int mSettingVal;        // 設定値
	private int mGameID;            // ゲームID

	private int mResultCoinNum;     // 今回の結果コイン枚数
	/**
	 * Counts from 0 up to mResultCoinNum, one step every second loop pass, and is shown as
	 * mCoinNum + mUpCoinNum during the payout.
	 */
	private int mUpCoinNum;         // ビッグ中に順次加算してくコイン枚数
	/**
	 * Held until the post-payout wait in the loop reaches zero, and only then copied into
	 * mCoinNum.
	 */
	private int mServerCoinNum;     // サーバーから結果にかかわらず返されたコイン枚数
	/**
	 * Frames left before nextGame after a payout finishes. With a minimum frame of about 12 ms,
	 * the value 80 gives roughly 960 ms or more.
	 */
	private int mCoinReturnWait;

	public GameScreen(MainActivity activity) {
		super(activity);

		//表示系初期化処理
		mActivity = activity;
		// Bound to the thread that constructs the view, so onEnd can post the game-over dialog to
		// it.
		mHandler = new Handler();
		mReelImageList = new Bitmap[8];
		
		mSlotMachine = new SlotMachine(this);
		mGameStatus = GAMESTATE_INIT;

		SurfaceHolder holder = getHolder();
		// Registering the callback defers all sizing, image loading and the loop start to
		// surfaceCreated; nothing is drawn before then.
		holder.addCallback(this);
		
		/* ゲームの初期化 */
		mCoinNum = 0;        //コイン数
		mGameStartCoinNum = mCoinNum;
		// The coin display shows 0 until the opening response supplies the real count.
		mSlotMachine.setVisibleCoinScore(mCoinNum);
		mProcessCount = 0;
		mServerCon = 0;
		mCoinReturnWait = 0;
	}
	
	public MainActivity getMainActivity() {
		return mActivity;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;

		// -------　ゲーム表示系　------
		mScreenWidth = getWidth();
		mScreenHeight = getHeight();

		/**リール画像表示サイズのチェック**/ 
		int screenSize = Math.min(mScreenWidth, mScreenHeight); //デバイスの横幅か立幅を取得

		mMachineWidth = (int)Math.floor(screenSize * 1.0);	// スロットマシンの横表示幅
		mMachineHeight = (int)Math.floor(mMachineWidth * 1.40625);	// スロットマシンの縦表示幅
		int machine_y = (mScreenHeight - mMachineHeight) / 2;	// スロットマシンの表示初期位置
		
		/**リール画像の取得**/
		mReelCellImageWidth = (int)(mMachineWidth * 0.28125); // リール画像表示幅
		mReelCellImageHeight = mReelCellImageWidth;	// リール画像表示高さ
		// 画像リソースからサイズ変更して取得
		loadReelCellImage(mReelCellImageWidth, mReelCellImageHeight);
		// 各セルのビットマップイメージを格納
		mSlotMachine.setReelCellImage(mReelImageList);
		// ボディの読み込み
		loadBodyImage(mMachineWidth, mMachineHeight);
		// ボディのイメージを渡す
		mSlotMachine.setBodyImage(mBodyImage, mPanelImageList);
		// 初期化処理
		mSlotMachine.init();

		mFPSPaint = new Paint();
		mFPSPaint.setStyle(Paint.Style.FILL);
		mFPSPaint.setARGB(255, 128, 128, 128);
		mFPSPaint.setTextSize(24);
		mSuspending = false;

		// スロットマシンの表示位置を指定
		mSlotMachine.setDrawPosition(0, machine_y);

		//表示	描画
		Canvas cv = holder.lockCanvas();
		gameDraw(cv);
		holder.unlockCanvasAndPost(cv);

		// The loop starts after mHolder and all bitmaps are set, because run reads mHolder on its
		// first pass.
		mGameRunning = true;
		mGameThread = new Thread(this);
		mGameThread.start();

		//BGM再生
		mActivity.startBGM();
		
		// The opening request is sent last, so the machine is already being drawn while the state
		// is still INIT.
		loadInitParam();
	}

	// リール画像読み込み関数
	private void loadReelCellImage(int width, int height) {
		Bitmap bitmap;
		for(int i = 0; i < 8; ++i){
			// Uses icon_0 + i, so the eight reel drawables are expected to have consecutive
			// resource ids. Each full-size decode is recycled once its scaled copy is stored.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_0 + i);

			mReelImageList[i] = Bitmap.createScaledBitmap(bitmap, width, height, true);
			bitmap.recycle();
		}
	}

	// ボディ読み込み関数
	private void loadBodyImage(int width, int height){
		Bitmap bitmap;

		// Splits the machine height between body and panel. For a height of 1012, the body gets
		// (int)(1012*0.7533333)=762 and each panel gets 250.
		int body_height = (int)(height * 0.7533333333333333);	// ボディ部分
		int panel_height = height - body_height;				// パネル部分

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body);
		mBodyImage = Bitmap.createScaledBitmap(bitmap, width, body_height, true);
		bitmap.recycle();

		// Four panel bitmaps indexed 0 to 3, one for each panel display case, each scaled to the
		// full width and the panel height.
		mPanelImageList = new Bitmap[4];

		// ０表示時
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_0);
		mPanelImageList[0] = Bitmap.createScaledBitmap(bitmap, width, panel_height, true);
		bitmap.recycle();
		
		// １表示時
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_1);
		mPanelImageList[1] = Bitmap.createScaledBitmap(bitmap, width, panel_height, true);
		bitmap.recycle();
		
		// ２表示時
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_2);
		mPanelImageList[2] = Bitmap.createScaledBitmap(bitmap, width, panel_height, true);
		bitmap.recycle();

		// ３表示時
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panel_3);
		mPanelImageList[3] = Bitmap.createScaledBitmap(bitmap, width, panel_height, true);
		bitmap.recycle();
	}

	//HTTP関連
	public void loadInitParam() {
		//サーバーから初期設定値を読み出し
		String session = mActivity.getSessionID();  // セッションIDを取得
		
		// A missing or empty session id shows the opening error dialog and sends no request.
		if(session == null || session.length() < 1){
			serverError(0); //サーバー通信エラー
		} else {
			mServerCon = 1;
			mHTTPLib = new HTTPLib(this);
			mHTTPLib.get(INIT_URI + "?PHPSESSID=" + session);
		}
	}

	private void serverError(int no){
		//情報取得エラー
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
		// Only numbers 0 to 3 show a dialog. Any other number builds the dialog but never shows
		// it.
		switch (no){
			case 0://ゲーム開始時
				dlgBuilder.setTitle (mActivity.getResourcesString(R.array.initerror_title_list));
				dlgBuilder.setMessage(mActivity.getResourcesString(R.array.initerror_text_list));
				dlgBuilder.setCancelable(false);
				dlgBuilder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int uniqueNo) {
							exitGame(); //終了処理
						}
				});
				dlgBuilder.show();
				break;
			
			case 1://ゲーム開始時
			case 2://ゲーム終了時
				dlgBuilder.setTitle (mActivity.getResourcesString(R.array.dataerror_title_list));
				dlgBuilder.setMessage(mActivity.getResourcesString(R.array.dataerror_text_list));
				dlgBuilder.setCancelable(false);
				dlgBuilder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int uniqueNo) {
							exitGame(); //終了処理
						}
				});
				dlgBuilder.show();
				break;
			case 3://設定値エラー
				dlgBuilder.setTitle (mActivity.getResourcesString(R.array.setting_error_title_list));
				dlgBuilder.setMessage(mActivity.getResourcesString(R.array.setting_error_text_list));
				dlgBuilder.setCancelable(false);
				dlgBuilder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int uniqueNo) {
							exitGame(); //終了処理
						}
				});
				dlgBuilder.show();
				break;
			}
	}

	//メッセージを表示して終了する
	public void appExitWidthDialog(String title,String text){//サーバーエラー表示
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
		dlgBuilder.setTitle(title);//title
		dlgBuilder.setMessage(text);//text
		dlgBuilder.setCancelable(false);
		dlgBuilder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int uniqueNo) {
					exitGame(); //終了処理
				}
			});
		dlgBuilder.show();
	}

	private void initNoMedal(){
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
		dlgBuilder.setTitle(mActivity.getResourcesString(R.array.nomedalover_title_list));
		dlgBuilder.setMessage(mActivity.getResourcesString(R.array.nomedalover_text_list));
		dlgBuilder.setCancelable(false);
		dlgBuilder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int uniqueNo) {
					exitGame(); //終了処理
				}
			});
		dlgBuilder.show();
	}

	// 変換用 番号:エラーコード:タイプ:タイトル:内容　をSTRING配列に変換する
	private String[] getErrorInfo(String data) {
		//初期データがない場合
		if(data == null || data.length()<5){ return null ;}
		// Expects "number:code:type:title:text". For example, "3:1:2:Title%20A:Msg" gives
		// ["3","1","2","Title A","Msg"]. Inputs shorter than 5 characters or with fewer than 4
		// fields give null.
		String info[] = data.split(":");
		if(info.length < 4){ return null ;}
		String result[] =new String[5];

		//エラーの番号
		try{
			// Parsing and re-printing normalises the three numeric fields, so "01" becomes "1" for
			// the equals checks in callers. Any non-numeric field makes the whole result null.
			result[0] = String.valueOf(Integer.parseInt(info[0]));
		   result[1] = String.valueOf(Integer.parseInt(info[1]));
		   result[2] = String.valueOf(Integer.parseInt(info[2]));
		} catch (Exception e) {
		   return null;
		}

		if(info[3] == null||info[3].length()<1){
			result[3] = null;
		}else{
			try {
				// The title is URL-decoded as UTF-8. A decode failure leaves it null, which makes
				// callers fall back to the stock data-error dialog.
				result[3] = URLDecoder.decode(info[3], "UTF8").toString();
			} catch (Exception e) {
				result[3] = null;
			}
		}

		// A fourth field with no fifth still yields a result, with the text entry null.
		if(info.length < 5||info[4] == null||info[4].length()<1){
			result[4] = null;
		}else{
			try {
				result[4] = URLDecoder.decode(info[4], "UTF8").toString();
			} catch (Exception e) {
				result[4] = null;
			}
		}
		return result;
	}

	//ゲームデータロード
	public boolean onInitParamLoaded(String data) {
		//JSON形式(id, medal, setting)で初期値を受け取る
		boolean result = false;
		if (data == null) {
			//サーバー通信情報取得エラー
			serverError(0);
			result = false;
		} else if(data.startsWith("ng:")){//エラー
			String text = data.substring(3);
			String info[] = getErrorInfo(text);
			if(info == null){//読み込み不能なエラーの取得
				appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),mActivity.getResourcesString(R.array.dataerror_text_list));
			}else{
				// info: [0]番号 [1]エラーコード [2]タイプ [3]タイトル [4]表示文
				   if("1".equals(info[1])){
					   if("2".equals(info[2]) && info[3] != null && info[4] != null){//アプリを閉じるエラーの場合メッセージを表示する
						   appExitWidthDialog(info[3],info[4]);
					   }else{
						   appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),mActivity.getResourcesString(R.array.dataerror_text_list));
					   }
					   result = false;
				   }
			}
				mServerCon = 0;
				return result;
		} else {
			int id;
			int medal;
			int setting;

			//JSONデコード
			JSONObject json;
			// A body that is not JSON, or that lacks "id", is treated as an opening failure.
			try {
				json = new JSONObject(data);
				id = json.getInt("id");
			} catch (Exception e) {
				serverError(0);
				result = false;
				return result;
			}
			// A missing medal or setting is mapped to -1 and handled the same way as a server
			// value of exactly -1: opening error 0.
			if(id==-1){
				serverError(0);
				result = false;
			}else{
				try {
					medal = json.getInt("medal");
				} catch (Exception e) {
					medal = -1;
				}
				if(medal==-1){
					serverError(0);
					result = false;
				}else{
					try {
						setting = json.getInt("setting");
					} catch (Exception e) {
						setting = -1;
					}
					if(setting==-1){
						serverError(0);
						result = false;
					}else if(setting < 1 || setting > 10){
						//無効な設定値が設定されている場合
						serverError(3);
						result = false;
					}else{
						mPlayerID = id;
						mCoinNum = medal;
						// Zero or negative medals show the no-medal dialog and keep the state at
						// INIT, so no bet is accepted.
						if(mCoinNum < 1){
							initNoMedal();//メダルエラーでゲーム終了
						}else{
							//ゲームの標準モードへ変換

							mGameStartCoinNum = mCoinNum;
							mGameStatus = GAMESTATE_WAIT;

							String s = "json get:" + data +
							"\nid:" + id +
							" medal:" + medal +
							" setting:" + setting;
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	//ゲーム開始時の通信
	private boolean sendGameData(int player_id, int bet, int game_id, int medal) {
		//データの圧縮
		int datapack1 = player_id & 0x00FFFFFF;
		int datapack2 = bet<<16; //ゲームIDの上位にベット数を置く
		// Only four bet bits survive. Bet 3 with game id 1234 (0x04D2) packs to 0x000304D2.
		datapack2 = datapack2 & 0x000F0000; //ベット数部分の切り取り

		datapack2 += (0x0000FFFF & (int)game_id); //ゲームIDデータ追加用
		int datapack3 = medal & 0x7FFFFFFF; //コイン数記録
		int datapack4 = 2;

		int ketchu = 912345678; //XOR用のキー
		// Each packed word is XORed with the same fixed key before being written out.
		datapack1 = datapack1 ^ ketchu;
		datapack2 = datapack2 ^ ketchu;
		datapack3 = datapack3 ^ ketchu;
		datapack4 = datapack4 ^ ketchu;

		// toHexString gives lowercase digits without leading zeros, so each word is left-padded
		// with '0' to 8 characters, for example "1a" becomes "0000001a".
		String compress1 = Integer.toHexString(datapack1);
		String compress2 = Integer.toHexString(datapack2);
		String compress3 = Integer.toHexString(datapack3);
		String compress4 = Integer.toHexString(datapack4);
		//8文字に満たない場合先頭を0で補完する
		int count = 8;
		if(compress1.length()<count) {
			while(compress1.length()<count){
				compress1 = "0" + compress1;
			}
		}

		if(compress2.length()<count) {
			while(compress2.length()<count){
				compress2 = "0" + compress2;
			}
		}

		if(compress3.length()<count) {
			while(compress3.length()<count){
				compress3 = "0" + compress3;
			}
		}

		if(compress4.length()<count) {
			while(compress4.length()<count){
				compress4 = "0" + compress3;
			}
		}

		// The parameter is 36 characters: the letters a, b, c and d, each followed by one 8-digit
		// word.
		String data = "a" + compress1 + "b" + compress2 + "c" + compress3 + "d" + compress4;//データの区切り文字はa,b,c,d

		String get = START_URI + "?param=" + data;

		mServerCon = 2;
		// A new HTTPLib is made for every request, replacing the reference to the previous one.
		mHTTPLib = new HTTPLib(this);
		mHTTPLib.get(get);
		return true;
	}

	//結果を得たときの通信
	private boolean sendGameResultData(int player_id, int result, int game_id, int medal) {
			
		//データの圧縮
		int datapack1 = player_id & 0x00FFFFFF;
		// Same layout as the start request, except the result coin count takes bits 16 to 30. A
		// result of 15 with game id 1234 packs to 0x000F04D2.
		int datapack2 = result<<16; //ゲームIDの上位に結果コイン数を置く
		datapack2 = datapack2 & 0x7FFF0000; //結果コイン数部分の切り取り
		datapack2 += (0x0000FFFF & (int)game_id); //ゲームIDデータ追加用
		int datapack3 = medal & 0x7FFFFFFF; //コイン数記録
		int datapack4 = 2;

		int ketchu = 912345678; //XOR用のキー
		datapack1 = datapack1 ^ ketchu;
		datapack2 = datapack2 ^ ketchu;
		datapack3 = datapack3 ^ ketchu;
		datapack4 = datapack4 ^ ketchu;

		String compress1 = Integer.toHexString(datapack1);
		String compress2 = Integer.toHexString(datapack2);
		String compress3 = Integer.toHexString(datapack3);
		String compress4 = Integer.toHexString(datapack4);

		//8文字に満たない場合先頭を0で補完する
		int count = 8;

		if(compress1.length()<count) {
			while(compress1.length()<count){
				compress1 = "0" + compress1;
			}
		}

		if(compress2.length()<count) {
			while(compress2.length()<count){
				compress2 = "0" + compress2;
			}
		}

		if(compress3.length()<count) {
			while(compress3.length()<count){
				compress3 = "0" + compress3;
			}
		}

		if(compress4.length()<count) {
			while(compress4.length()<count){
				compress4 = "0" + compress3;
			}
		}

		String data = "a" + compress1 + "b" + compress2 + "c" + compress3 + "d" + compress4;//データの区切り文字はa,b,c,d

		String get = RESULT_URI + "?param=" + data;

		// Marks the result request as pending until onHTTPResult handles its reply.
		mServerCon = 3;
		mHTTPLib = new HTTPLib(this);
		mHTTPLib.get(get);
		return true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	
	public void surfaceDestroyed(SurfaceHolder holder) { }

	// 時間による処理
	private void process() {
		mProcessCount++;
	}

	// 画面の再描画
	private void gameDraw(Canvas cv) {
		if (mGameRunning &&
			!mSuspending &&
			cv != null) {
			// Any exception from the machine's draw abandons the rest of this frame. The caller
			// still posts the canvas.
			try {
				cv.drawARGB(255, 0, 0, 0);
				// スロットマシンを描画
				mSlotMachine.draw(cv);
			} catch (Exception e) {
				return;
			}

			if(mFPSLabel != null) {

			}

		}
	}

	// コイン数取得
	public int getCoinNum(){
		return mCoinNum;
	}

	// ゲーム開始 (CoinNumがプラスの場合のみtrueを返す)
	public boolean onBet() {
		// Refuses the bet with no coins. Otherwise one coin is deducted locally at once, and this
		// value is replaced by the server's count when a valid start response arrives.
		if(mCoinNum < 1) {
			//メダルがないのでベットできない
			return false;
		}
		mCoinNum--;		// 賭け金を支払う
		mGameStatus = GAMESTATE_BET;
		return true;
	}

	//ゲームを安全に終了させる
	public void gameExit() {
		//ゲームが正常に終了されるようにフラグを設定する
		mGameRunning = false;
		try {
			mGameThread.join(600);
		} catch (Exception e) {
		}
		mGameThread = null;
	}

	public void onGameResult(int resultNum) {
		// Reports using the pre-bet snapshot mGameStartCoinNum rather than the live count.
		sendGameResultData(mPlayerID, resultNum, mGameID, mGameStartCoinNum);
	}
	
	// 処理回数取得
	public int getProcessCount(){
		return mProcessCount;	
	}

	// ゲーム実行用スレッド
	public void run() {
		long past = System.nanoTime();
		mPrevFPSCountNS = past;
		int index = 0;	// ループ回数
		Canvas cv;
		while (mGameRunning) {
			process();
			// The live count is pushed to the display every pass, before the machine advances.
			mSlotMachine.setVisibleCoinScore(mCoinNum);		// コインの表示
			mSlotMachine.process();

			// Reacts only once per spin, because the state leaves REEL_ROLLING in the same pass it
			// sees the machine's result state.
			if (mGameStatus == GAMESTATE_REEL_ROLLING &&
				mSlotMachine.getStatus() == SlotMachine.SlotState.SLOT_STATE_RESULT){
					// リール動作完了
					// 勝ち負け演出へ移行
					mResultCoinNum = mSlotMachine.getResultCoinNum();
					mUpCoinNum = 0;
					// A win starts sound effects 4 and 6 and fever mode; both are stopped when the
					// count-up reaches the payout.
					if (mResultCoinNum > 0){
						mGameStatus = GAMESTATE_UP_COIN;
						mActivity.playSE(4);
						mActivity.playSE(6);
						mSlotMachine.setFever(1);
					} else {
						mGameStatus = GAMESTATE_RESULT;
					}

			}

			if (mGameStatus == GAMESTATE_UP_COIN) {
				mSlotMachine.setVisibleCoinScore(mCoinNum + mUpCoinNum);		// コインの表示
				// In the wait phase no coins are added. When the wait hits zero, the machine moves
				// to the next game, and the server's final count replaces the local one.
				if(mCoinReturnWait > 0){
					mCoinReturnWait--;
					if(mCoinReturnWait == 0){
						mSlotMachine.nextGame();
						mCoinNum = mServerCoinNum;
					}
				} else if((index % 2) == 0) {
					mUpCoinNum++;
					if (mUpCoinNum == mResultCoinNum) {
						mActivity.stopSE(4);
						mActivity.stopSE(6);
						mSlotMachine.setFever(0);
						mActivity.playSE(5);
						// 払い出し完了後、次のゲームまでの待機フレーム数
						mCoinReturnWait = 80;
					}
				}
			}

			// lockCanvas can return null, for example while the surface is unavailable; the frame
			// is then skipped.
			cv = mHolder.lockCanvas();
			if(mGameRunning && cv != null) {
				gameDraw(cv);
				mHolder.unlockCanvasAndPost(cv);
			}
			long elapsed = System.nanoTime() - past;
			if (mGameRunning == true) {
				long elapsedMS = elapsed / 1000000L;

				// Targets at least 12 ms per pass. Work that took 5 ms sleeps 7 ms, and work that
				// took 15 ms still sleeps 1 ms.
				int sleepMS = 1;		// とりあえずデフォルト値を１msに設定
				if(elapsedMS < 12) {	// 最小のフレーム間隔(MS)
					sleepMS = 12 - (int)elapsedMS;
				}
				
				try {
					Thread.sleep(sleepMS);
				} catch (Exception e) { }
			}
			
			// The timer restarts after the sleep, so the next elapsed value measures only work and
			// drawing.
			past = System.nanoTime();
			index++;
		}
	}
		
	/**
	 * Formats the rate with one truncated tenth digit, for example 59.87 becomes "FPS:59.8".
	 */
	public void onFPSCountUpdate() {
		final long now = System.nanoTime();
		long elapsed = now - mPrevFPSCountNS;
		mPrevFPSCountNS = now;
		int elapsedMS = (int)(elapsed / 1000000L);

		int fpsInt, fpsD;
		double fps;
		double elapsedSEC = elapsedMS / 60.0;
		fps = 1000.0 / elapsedSEC;
		fpsInt = (int)Math.floor(fps);
		fpsD = (int)Math.floor((fps - fpsInt) * 10);

		mFPSLabel = "FPS:" + String.valueOf(fpsInt) + "." + String.valueOf(fpsD);
	}

	public void onStart() {
		//メダル投入ボタンが押された時一回呼び出される（ベットできる時のみ呼び出される）
		mActivity.playSE(2);
		//サーバーに接続
		//ゲームごとに固有のIDを発行（時刻から生成）
		Date now = new Date();
		// Keeps the id in 0 to 32766 so it fits the 16-bit game id field. A time of 100000 ms
		// gives 100000 % 32767 = 1699.
		mGameID = (int)(now.getTime() % 32767); //16bitに納める的な処理
		// Sends the machine's current bet with the pre-bet coin snapshot; the reels start only
		// when the reply is accepted.
		sendGameData(mPlayerID, mSlotMachine.getBetting(), mGameID, mGameStartCoinNum);
	}

	private void startGame() {
		// Reached only from a start response that passed the setting and coin checks.
		mGameStatus = GAMESTATE_REEL_ROLLING;
		mSlotMachine.start();
	}

	public void onEnd() {
		// Returns to WAIT and takes the coin snapshot that the next start request will send.
		mGameStatus = GAMESTATE_WAIT;
		mGameStartCoinNum = mCoinNum;
		if(mCoinNum < 1){
			//コインが無くなったらゲームオーバーを表示する
			mHandler.post(new Runnable() {
				public void run() {
					 gameOver();
				}
			});

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		// Only ACTION_UP is forwarded, with view-pixel coordinates. Returning true for every
		// action consumes the whole gesture, so its later events keep arriving.
		switch (action) {
		case MotionEvent.ACTION_UP:
			// リール部分を触ったらTYPEに応じた処理をかける
			mSlotMachine.onTouch(x, y);
			switch (mGameStatus) {
			default:
				break;
			}
			break;
		default:
			break;
		}
		return true;
	}

	//HTTP通信の結果処理
	public void onHTTPResult(String uri, int res, byte[] data){
		//uriが無い場合は無視する
		if(uri == null){return ;}
		String response = null;
		// A null or empty body leaves response null, which every branch treats as a communication
		// failure.
		if(data != null) {
			if(data.length > 0){
				//データが存在した場合の処理
				response = new String(data);
			}
		}

		// Replies are matched by whether the request address contains each constant. An opening
		// reply that arrives after INIT matches neither of the other two addresses and is ignored.
		if(uri.indexOf(INIT_URI) >= 0){//初期データを取得する場合
			if(res != 0||response == null){//通信エラー
				switch(mGameStatus) {
				case GAMESTATE_INIT:
					//ゲームを起動させない(エラー表示)
					onInitParamLoaded(null);
					break;
				}
				mServerCon = 0;
				return;
			}

			if(mGameStatus==GAMESTATE_INIT){
				onInitParamLoaded(response);
				mServerCon = 0;
				return ;
			}

		}

		//ゲーム開始時の通信
		if(uri.indexOf(START_URI) >= 0) {
			// A start reply needs res 0 and at least 4 characters. Anything else shows data error
			// 1.
			if(res == 0&&response!=null&&response.length()>=4){
				if(response.startsWith("ng:")){//エラー
					String text = response.substring(3);
					String info[] = getErrorInfo(text);
					if(info == null){//読み込み不能なエラーの取得
						appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),mActivity.getResourcesString(R.array.dataerror_text_list));
						mServerCon = 0;
					}else{
						// info: [0]番号 [1]エラーコード [2]タイプ [3]タイトル [4]表示文
						if("1".equals(info[1])){
							if("2".equals(info[2])&&info[3] != null&&info[4] != null){//アプリを閉じるエラーの場合メッセージを表示する
								appExitWidthDialog(info[3],info[4]);
							}else{//精密に判別しないエラーである場合
								appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),mActivity.getResourcesString(R.array.dataerror_text_list));
							}
							mServerCon = 0;
						}else{//エラー以外はエラー処理しない
							mServerCon = 0;
						}
					}
				}else{//ゲーム開始
					  //形式: xxx:コイン数(16進):設定値:...
					  String get2[] = response.substring(3).split(":");

					//要素数が足りない場合
					if(get2.length < 4){
						serverError(1);
						mServerCon = 0;
					}else{
						int value1=-1;//端末のセーブされたコイン数
						int value2=-1;//現在のスロットの設定
						try{
							// The hex word is XORed with a fixed constant to get the coin count.
							// Hex values above 7fffffff make parseInt throw, leaving -1.
							value1 = Integer.parseInt(get2[1],16)^0x3a551468;//コイン数
						}catch(Exception e){}

						try{
							value2 = Integer.parseInt(get2[2]);//現在の設定値
						}catch(Exception e){}

						// The setting is checked before the coins, so a bad setting shows dialog 3
						// even if the coin field is also bad.
						if(value2<1||value2>10){//設定値制限を越えた場合
							//アプリを閉じる警告表示
							serverError(3);
							mServerCon = 0;
						}else if(value1 < 0){
							//コイン数が正常に取得出来なかった場合
							serverError(1);
							mServerCon = 0;
						}else{
							//ゲームを実行させる
							mCoinNum = value1;
							mSlotMachine.setVisibleCoinScore(mCoinNum);
							mServerCon = 0;

							//設定値をmSlotMachineへ入れる
							mSlotMachine.setSettingVal(value2);
							startGame();
						}
					}
				}

			}else{//通信エラー
				serverError(1);
				mServerCon = 0;
			}

		}else if(uri.indexOf(RESULT_URI) >= 0){//ゲームの成果を報告したとき
			if(res == 0&&response!=null){
				if(response.startsWith("ng:")){//エラー
					String text = response.substring(3);
					String info[] = getErrorInfo(text);
					if(info == null){//読み込み不能なエラーの取得
						appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),mActivity.getResourcesString(R.array.dataerror_text_list));
						mServerCon = 0;
					}else{
				        // info: [0]番号 [1]エラーコード [2]タイプ [3]タイトル [4]表示文
						   if("1".equals(info[1])){
							   if("2".equals(info[2])&&info[3] != null&&info[4] != null){//アプリを閉じるエラーの場合メッセージを表示する
								   appExitWidthDialog(info[3],info[4]);
							   }else{//精密に判別しないエラーである場合
								   appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),mActivity.getResourcesString(R.array.dataerror_text_list));
		
							   }
							   mServerCon = 0;
						   }else{//エラー以外はエラー処理しない
							   mServerCon = 0;
		
						   }
						}
				}else{// xxx:ゲームの最終コイン枚数(16進):...
					String get2[] = response.substring(3).split(":");
		
					//要素数が足りない場合
					if(get2.length < 3){
						serverError(2);
						mServerCon = 0;
					}else{
						int value=-1;
						try{
							// Decoded the same way as the start reply: hex, then XORed with the
							// same fixed constant. A negative or unparsable value shows data error
							// 2.
							value = Integer.parseInt(get2[1],16)^0x3a551468;//コインに補正をかけて取得する
						}catch(Exception e){}
						if(value < 0){
							//正常に取得出来なかった場合
							serverError(2);
							mServerCon = 0;
						}else{
							// The final count is only stored here; the payout loop applies it
							// after its wait ends, while resultOK lets the machine continue.
							mServerCoinNum = value;
							mSlotMachine.resultOK();
							mServerCon = 0;

						}
						}
			
					}
			}else{//通信エラー
				serverError(2);
				mServerCon = 0;

			}
		}
	}

	/**
	 * Takes its strings from MainActivity.instance while building the dialog on mActivity.
	 * Confirming finishes the activity.
	 */
	private void gameOver() {
		//ゲーム終了処理
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);
		dlgBuilder.setTitle (MainActivity.instance.getResourcesString(R.array.gameover_title_list));
		dlgBuilder.setMessage(MainActivity.instance.getResourcesString(R.array.gameover_text_list));
		dlgBuilder.setCancelable(false);
		dlgBuilder.setPositiveButton(MainActivity.instance.getResourcesString(R.array.confirmbutton_label_list),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int uniqueNo) {
					exitGame();
				}
			});
		dlgBuilder.show();
	}

	private void exitGame(){//ゲーム強制終了処理
		// Only finishes the activity; it does not clear mGameRunning itself.
		mActivity.finish();//スロット終了
	}

	public void onPause(){
		// Suspends drawing only; game state, the loop and the network callbacks continue.
		mSuspending = true;
	}

	public void onResume(){
		mSuspending = false;
	}
}
