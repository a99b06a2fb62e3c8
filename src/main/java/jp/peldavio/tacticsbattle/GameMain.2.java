package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.R;

public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver { 

    private MainActivity _activity;
	private   volatile boolean				mExitSwitch = false;				// ゲームの終了フラグ

    int _screen_width;

	private   Bitmap[] 			            mFieldObjectImageList;			// フィールドに置かれたオブジェクトのビットマップ

	private   Bitmap						mBulletImage;					// 弾丸の画像
	private   Bitmap						mExplosionImage;				// 爆発の画像

	private   Bitmap[] 			            mSkillShotImageList;			// 念力の画像
	private   ArrayList<ExtraObject>		mBulletList;					// 弾丸リスト
	private   ArrayList<ExtraObject>		mSkillShotList;					// アクションリスト
	private Paint[] mSkillShotPaintList;										// 念力の描画用オブジェクトリスト
	private ArrayList<Effect>				mEffectList;					// エフェクトリスト

	private   Paint							mMoveCellPaint;					// セルの描画用ペイント
	private   Paint							mAttackableCellPaint;			// 攻撃可能セルの描画用ペイント
	private   Paint							mShootCellPaint;				// 射撃可能セルの描画用ペイント
	private   Paint							mShootCellDPaint;				// 射撃可能セルの描画用ペイント
	private   Paint							mResultMessageInPaint;			// リザルトスクリーンの描画用ペイント
	private   Paint							mResultMessageOutPaint;			// リザルトスクリーンの描画用ペイント
	private   Paint							mResultScoreMessageInPaint;		// リザルトスクリーンの描画用ペイント
	private   Paint							mResultScoreMessageOutPaint;	// リザルトスクリーンの描画用ペイント

	private   static Paint					mDHPPlusInPaint;				// ダメージを表す描画用ペイント(増加)
	private   static Paint					mDHPPlusOutPaint;				// ダメージを表す描画用ペイント(増加)
	private   static Paint					mDHPMinusInPaint;				// ダメージを表す描画用ペイント(減少)
	private   static Paint					mDHPMinusOutPaint;				// ダメージを表す描画用ペイント(減少)

	private   Paint							mAttackedPaint;					// 攻撃された事を表す際に描画の際に使用するaPaint

	private   ArrayList<Command>			mCommandList;                   // 未実行のコマンドリスト

	int							mFieldCenterX;					// フィールド中央のX座標(ピクセル)
	int							mFieldCenterY;					// フィールド中央のY座標(ピクセル)
	
	private boolean mIsServer;
	HashMap<String, Bitmap> mServerResourceBitmap; // サーバーから受け取ったBitmapの名前とそのBitmapを対応させる。
	HashMap<String, String> mServerResourcePath;  // サーバーから取得したリソース名とファイルパスを対応に

	private Server mServer;

	private int _field_cell_width;	// フィールドセルの横幅
	private int _field_cell_height;  // フィールドセルの縦幅
	private int _field_view_width;	// フィールドのピクセル単位の横幅
	private int _field_view_height;  // フィールドのピクセル単位の縦幅

	private int mItemButtonsHeight;

	private int mItemButtonsWidth;

	private int mItemScore;

	// VSscreen
	String[] mVSInfoBtimapNameJAArray = new String[] {
			"s0",
			"s1",
			"s2",
			"s3",
			"s4",
			"s5",
			"s6",
			"s7",
			"s8",
			"s9",
			"point_back",
			"point_text0",
			"point_text1",
			"bonus_back",
			"bonus_text",
			"f1",
			"f2",
			"f3",
			"f4",
	};
	String[] mVSInfoBtimapNameEnArray = new String[] {
			"s0",
			"s1",
			"s2",
			"s3",
			"s4",
			"s5",
			"s6",
			"s7",
			"s8",
			"s9",
			"point_back",
			"point_text0_en",
			"point_text1_en",
			"bonus_back",
			"bonus_text",
			"f1",
			"f2",
			"f3",
			"f4",
	};
	String[] mVSInfoBtimapNameArray;

	Bitmap[] mVSInfoBitmapArray;
	Bitmap mVSInfoBitmap;
	Paint mVSInfoPaint;
	int mVSInfoFLeftX;
	int mVSInfoFLeftY;
	int mVSInfoFRightX;
	int mVSInfoFRightY;
	int mVSInfoMessageX;
	int mVSInfoMessageY;
	int mVSInfoPanelX;
	int mVSInfoPanelY;
	int mVSInfoSpecialX;
	int mVSInfoSpecialY;
	Paint[] mStartMessageEnameNamePaintList;
	Paint[] mStartMessageEnameScorePaintList;
	Bitmap mItemButtonsBitmap;
	Rect mItemButtonsViewRect;
	Rect mItemButtonsBitmapRect;
	Rect mItemButtonsRViewRect;

	private volatile long _field_commanded_ms;
	private int mGameTimeMS;
	private ArrayList<TalkLogItem> _talk_log;


	// GameItem
	long mPrevItemButtonClickedMS;


	int _talked_text_dx;
	int _talked_text_dy;
	private Bitmap _talked_view_bg;
	private Paint _talked_view_message_paint;

	int _talk_text_dx;
	int _talk_text_dy;
	private Bitmap _talk_view_bg;
	private Paint _talk_view_message_paint;

	private Player[] mPlayerList;

	private ArrayList<EventLogItem> mMessageList;
	private HashMap<Integer, String> _messages_dic;
	private Bitmap[][] _item_use_bg_list;

	private int _field_cell_rows;
	private int _field_cell_cols;

	Paint[] mFrameSpanMSPaintArray;

	public void init(boolean is_server, String game_json) {

		mGameTimeMS = 90000;
				
		mItemScore = 0;
		_field_commanded_ms = 0;
		mPrevItemButtonClickedMS = 0;

		mIsServer = is_server;

		_talk_log = new ArrayList<TalkLogItem>();

		InputStream is = null;
		BufferedReader br = null;
		_messages_dic = new HashMap<Integer, String>();
		// If the asset is missing or cannot be read, the dictionary simply stays empty or partial
		// and initialisation continues.
		try {
			is = _activity.getAssets().open("messages.txt");
		}catch(Exception e) {
			;
		}
		if(is != null) {
			try {
				br = new BufferedReader(new InputStreamReader(is));
			}catch(Exception e) {
				;
			}
		}
		if(br != null) {
			int index = 1;
			int lang = ((MainActivity)this._activity).getLang();
			try {
				// Each line of messages.txt is "number<TAB>first text<TAB>second text". Column 2
				// is used when the language value is 1, and column 1 otherwise.
				if(lang == 1) index = 2;
				while(true) {
					String line = br.readLine();
					if(line == null) break;
					line = line.trim();
					String array[] = line.split("\t");
					// Lines with fewer than three columns, numbers that fail to parse or are not
					// positive, and empty texts are all skipped. A repeated number keeps the last
					// text read.
					if(array.length < 3) continue;
					int talk_no = 0;
					try {	talk_no = Integer.parseInt(array[0]); } catch(Exception e) { }
					if(talk_no <= 0) continue;
					if(array[index] == null || array[index].length() <= 0) continue;
					_messages_dic.put(talk_no, array[index]);
				}
			}catch(Exception e) {
				;
			}
		}

		mServerResourcePath = new HashMap<String, String>();
		mServerResourceBitmap = new HashMap<String, Bitmap>();

		// mExitSwitch is volatile and can be set from another thread, so it is checked between the
		// expensive steps to stop setup early. A return here leaves the later fields null.
		if(mExitSwitch) {
			return;
		}

		if(mIsServer) {
			mServer = new Server(this);
		}

		this.mCommandList = new ArrayList<Command>();
		this.mBulletList = new ArrayList<ExtraObject>();
		this.mSkillShotList = new ArrayList<ExtraObject>();
		this.mEffectList = new ArrayList<Effect>();

		mSkillShotPaintList = new Paint[3];
		mSkillShotPaintList[0] = new Paint();
		mSkillShotPaintList[0].setAlpha(128);
		mSkillShotPaintList[1] = new Paint();
		mSkillShotPaintList[2] = new Paint();
		mSkillShotPaintList[2].setAlpha(64);

		this.mAttackedPaint = new Paint();
		
		// setGameJson may set mExitSwitch, and every later step depends on the column and row
		// counts it provides.
		setGameJson(game_json); // _field_cell_cols、_field_cell_rowsを設定。
		if(mExitSwitch) return;

		// フィールドとコンテンツサイズの設定
		_field_cell_width = _screen_width / _field_cell_cols;
		// Cells are square, so the field height follows from the row count alone and not from the
		// screen height.
		_field_cell_height = _field_cell_width;
		_field_view_width = _field_cell_width * _field_cell_cols;
		_field_view_height = _field_cell_height * _field_cell_rows;
		
		_activity.getScreen().onFieldSizeSetted(_field_view_width, _field_view_height);
		_activity.setSTStatus(21);


		// 画像のセット

		if (mExitSwitch) {
			return;
		}

		// Only language value 0 selects the first name set. Every other value falls back to the
		// _en names, which differ only at indices 11 and 12.
		if(((MainActivity)this._activity).getLang() == 0) {
			mVSInfoBtimapNameArray = mVSInfoBtimapNameJAArray;
		}
		else {
			mVSInfoBtimapNameArray = mVSInfoBtimapNameEnArray;
		}
		mVSInfoBitmapArray = new Bitmap[mVSInfoBtimapNameArray.length];
		for(int i = 0; i < mVSInfoBitmapArray.length; i++) {
			// getIdentifier returns 0 when no drawable has that name, so how missing images are
			// handled depends on createScaledResourceBitmap.
			int res_id = _activity.getResources().getIdentifier(mVSInfoBtimapNameArray[i], "drawable", _activity.getPackageName());
			int width;
			int height;
			// Sizes are proportional to the field width, and each height ratio keeps the image's
			// aspect ratio. For example, on a 1080-pixel field, index 10 becomes 918 by 144, and
			// index 11 becomes 432 by 44.
			switch(i) {
				case 10:
					width = (int)(_field_view_width * 0.85);
					height = (int)(width * 0.15714285714285714);
					break;
				case 11:
					width = (int)(_field_view_width * 0.4);
					height = (int)(width * 0.10268948655256724);
					break;
				case 12:
					// The size of index 12 is derived from the width of index 11, with separate
					// ratios for each language's text image.
					if(_activity.getLang() == 0) {
						width = (int)(_field_view_width * 0.4 * 0.1784841075794621);
						height = (int)(width * 0.5753424657534246);
					}
					else {
						width = (int)(_field_view_width * 0.4 * 0.3691931540342298);
						height = (int)(width * 0.2781456953642384);
					}
					break;
				case 13: // ボーナスロケットまで…背景
				case 14: // ボーナスロケットまで…テキスト
					width = (int)(_field_view_width * 0.3);
					height = (int)(width * 0.484);
					break;
				case 15:
				case 16:
				case 17:
				case 18:
					width = (int)(_field_view_width * 0.16);
					height = (int)(width * 0.8);
					break;
				case 0:// 数字
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				default:
					// On a 1080-pixel field, digits are 77 by 77 pixels.
					width = (int)(_field_view_width/14);
					height = width;
					break;
			}
			mVSInfoBitmapArray[i] = createScaledResourceBitmap(res_id, width, height);
		}

		if (mExitSwitch) {
			return;
		}

		// 中心位置
		mFieldCenterX = _field_cell_cols * _field_cell_width / 2;
		mFieldCenterY = _field_cell_rows * _field_cell_height / 2;

		// These three offsets read mVSInfoPanelX and mVSInfoPanelY before those fields are
		// assigned a few lines below, so they use whatever values the fields held beforehand, such
		// as zero on a first call, not the centred panel position.
		mVSInfoMessageX     = (int)(mVSInfoPanelX + mVSInfoBitmapArray[10].getWidth() * 0.15);
		mVSInfoMessageY     = (int)(mVSInfoPanelY + mVSInfoBitmapArray[10].getHeight() * 0.50);
		mVSInfoSpecialX	    = (int)(mVSInfoPanelX - (_field_cell_width * 0.20));
		mVSInfoSpecialY     = (int)(mVSInfoPanelY - (mVSInfoBitmapArray[10].getHeight()/1.8));


		// The composed panel is 5 percent wider and 60 percent taller than the background at index
		// 10, which leaves room for the offsets used when drawing into it.
		int vs_width 		= (int)(mVSInfoBitmapArray[10].getWidth() * 1.05);
		int vs_height 		= (int)(mVSInfoBitmapArray[10].getHeight() * 1.60);


		// This centres the background on the field, shifted left by 2.5 percent of its width to
		// match the extra width of the composed panel.
		mVSInfoPanelX	    = (int) (mFieldCenterX)  - mVSInfoBitmapArray[10].getWidth()/2 - (int)(mVSInfoBitmapArray[10].getWidth() * 0.025);
		mVSInfoPanelY       = (int) (mFieldCenterY)  - mVSInfoBitmapArray[10].getHeight()/2;
		mVSInfoFLeftX       = (int) (mVSInfoPanelX + mVSInfoBitmapArray[15].getWidth() * 0.28);
		mVSInfoFLeftY       = (int) (mVSInfoPanelY - mVSInfoBitmapArray[15].getHeight()/10);
		mVSInfoFRightX      = (int) (mVSInfoFLeftX + vs_width * 0.78);
		mVSInfoFRightY      = (int) (mVSInfoPanelY - mVSInfoBitmapArray[15].getHeight()/10);

		mVSInfoBitmap = Bitmap.createBitmap(vs_width, vs_height, Bitmap.Config.ARGB_8888);

		// 次の得点
		int info_centerY = (int)(mVSInfoBitmapArray[10].getHeight() * 1.10);
		Canvas vs_canvas = new Canvas(mVSInfoBitmap);
		vs_canvas.drawBitmap(mVSInfoBitmapArray[10], (int)(mVSInfoBitmapArray[10].getWidth() * 0.05), (int)(mVSInfoBitmapArray[10].getHeight() * 0.60) - 1, null);
		vs_canvas.drawBitmap(mVSInfoBitmapArray[11], (int)(mVSInfoBitmapArray[10].getWidth() * 0.19), info_centerY - mVSInfoBitmapArray[11].getHeight()/2, null);
		int messageX = (int)(mVSInfoBitmapArray[10].getWidth() * 0.19) + mVSInfoBitmapArray[11].getWidth();
		// mVSInfoPaint is still unassigned at this point and is only created after the panel is
		// composed, so on a first call the digit and point-text bitmaps below are drawn with
		// whatever paint the field already holds.
		int score = mPlayerList[0].Score;
		// The score is clamped to 0..999, so at most three digit bitmaps are drawn and the
		// score_col == 4 branch below is never reached with this clamp in place.
		if(score < 0) score = 0;
		if(score > 999) score = 999;
		int score_v = score;
		int score_col = 0;
		if(score >= 0 && score < 10) {
			score_col = 1;
		}
		if(score >= 10 && score < 100) {
			score_col = 2;
		}
		if(score >= 100 && score < 1000) {
			score_col = 3;
		}
		if(score >= 1000 && score < 10000) {
			score_col = 4;
		}
		// score_div starts at the place value of the leading digit. For example, 407 gives
		// score_col 3 and score_div 100, so the loop draws digits 4, 0 and 7 with score_div going
		// 100, 10, 1. Indices 0..9 of mVSInfoBitmapArray must stay the digit images for this
		// lookup to work.
		int score_div = (int)Math.pow(10, score_col-1);
		for(int i = 0; i < score_col; i++) {
			int d = score_v/score_div;
			score_v = score_v - d*score_div;
			score_div /= 10;
			vs_canvas.drawBitmap(mVSInfoBitmapArray[d], messageX, info_centerY - mVSInfoBitmapArray[d].getHeight()/2, mVSInfoPaint);
			messageX += mVSInfoBitmapArray[d].getWidth();
		}
		vs_canvas.drawBitmap(mVSInfoBitmapArray[12], messageX, info_centerY - mVSInfoBitmapArray[12].getHeight()/2, mVSInfoPaint);
		// ボーナスロケットまで…
		if(mPlayerList[0].Score >= 12) {
			if(_activity.getLang() == 0) {
				vs_canvas.drawBitmap(mVSInfoBitmapArray[13], 0, 0, null);
				vs_canvas.drawBitmap(mVSInfoBitmapArray[14], 0, 0, null);
			}
		}

		mVSInfoPaint = new Paint();

		mStartMessageEnameNamePaintList = new Paint[2];
		mStartMessageEnameNamePaintList[0] = new Paint();
		mStartMessageEnameNamePaintList[0].setStyle(Paint.Style.FILL);
		mStartMessageEnameNamePaintList[0].setARGB(192, 192, 192, 160);
		mStartMessageEnameNamePaintList[0].setTextSize((int)(_field_cell_width * 0.60));
		mStartMessageEnameNamePaintList[0].setTextAlign(Paint.Align.CENTER);
		mStartMessageEnameNamePaintList[1] = new Paint();
		mStartMessageEnameNamePaintList[1].setStyle(Paint.Style.FILL);
		mStartMessageEnameNamePaintList[1].setARGB(128, 64, 80, 80);
		mStartMessageEnameNamePaintList[1].setTextSize((int)(_field_cell_width * 0.60));
		mStartMessageEnameNamePaintList[1].setTextAlign(Paint.Align.CENTER);

		mStartMessageEnameScorePaintList = new Paint[2];
		mStartMessageEnameScorePaintList[0] = new Paint();
		mStartMessageEnameScorePaintList[0].setStyle(Paint.Style.FILL);
		mStartMessageEnameScorePaintList[0].setARGB(192, 192, 192, 160);
		mStartMessageEnameScorePaintList[0].setTextAlign(Paint.Align.CENTER);
		mStartMessageEnameScorePaintList[0].setTextSize((int)(_field_cell_width * 0.50));
		mStartMessageEnameScorePaintList[1] = new Paint();
		mStartMessageEnameScorePaintList[1].setStyle(Paint.Style.FILL);
		mStartMessageEnameScorePaintList[1].setARGB(128, 64, 80, 80);
		mStartMessageEnameScorePaintList[1].setTextAlign(Paint.Align.CENTER);
		mStartMessageEnameScorePaintList[1].setTextSize((int)(_field_cell_width * 0.50));


		if (mExitSwitch) {
			return;
		}

		// 移動可能範囲描画用ペイントの設定
		mMoveCellPaint = new Paint();
		mMoveCellPaint.setStyle(Paint.Style.FILL);
		mMoveCellPaint.setARGB(160,  64, 80, 160);

		// 攻撃可能範囲描画用ペイントの設定
		mAttackableCellPaint = new Paint();
		mAttackableCellPaint.setStyle(Paint.Style.FILL);
		mAttackableCellPaint.setARGB(160,  160, 80, 64);

		// 射撃可能範囲描画用ペイントの設定
		mShootCellPaint = new Paint();
		mShootCellPaint.setStyle(Paint.Style.FILL);
		mShootCellPaint.setARGB(140,  212, 96, 64);

		// 射撃可能範囲(死角エリア)描画用ペイントの設定
		mShootCellDPaint = new Paint();
		mShootCellDPaint.setStyle(Paint.Style.FILL);
		mShootCellDPaint.setARGB(80,  212, 96, 64);

		float font_stroke = 2.0f;

		// Narrow screens use a thinner outline so the stroked text stays readable at smaller
		// sizes.
		if(_screen_width < 600) {
			font_stroke = 1.0f;
		}

		// 結果表示の描画の際に使用するペイントの設定
		mResultMessageInPaint = new Paint();
		mResultMessageInPaint.setStyle(Paint.Style.FILL);
		mResultMessageInPaint.setARGB(192, 224, 255, 192);
		mResultMessageInPaint.setTextSize((int)(_field_cell_width * .75));
		mResultMessageInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultMessageInPaint.setTextAlign(Paint.Align.CENTER);

		mResultMessageOutPaint = new Paint();
		mResultMessageOutPaint.setStyle(Paint.Style.STROKE);
		mResultMessageOutPaint.setARGB(192, 32, 32, 32);
		mResultMessageOutPaint.setTextSize((int)(_field_cell_width * .75));
		mResultMessageOutPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultMessageOutPaint.setTextAlign(Paint.Align.CENTER);
		mResultMessageOutPaint.setStrokeWidth(font_stroke);

		mResultScoreMessageInPaint = new Paint();
		mResultScoreMessageInPaint.setStyle(Paint.Style.FILL);
		mResultScoreMessageInPaint.setARGB(224, 224, 224, 224);
		mResultScoreMessageInPaint.setTextSize((int)(_field_cell_width * 0.66));
		mResultScoreMessageInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultScoreMessageInPaint.setTextAlign(Paint.Align.CENTER);

		mResultScoreMessageOutPaint = new Paint();
		mResultScoreMessageOutPaint.setStyle(Paint.Style.STROKE);
		mResultScoreMessageOutPaint.setARGB(224, 32, 32, 32);
		mResultScoreMessageOutPaint.setTextSize((int)(_field_cell_width * .66));
		mResultScoreMessageOutPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mResultScoreMessageOutPaint.setTextAlign(Paint.Align.CENTER);
		mResultScoreMessageOutPaint.setStrokeWidth(font_stroke);

		// ダメージ表示の描画の際に使用するペイントの設定(増加)
		mDHPPlusInPaint = new Paint();
		mDHPPlusInPaint.setTextSize(_field_cell_width / 2);
		mDHPPlusInPaint.setStyle(Paint.Style.FILL);
		mDHPPlusInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mDHPPlusInPaint.setARGB(255, 64, 224, 192);

		mDHPPlusOutPaint = new Paint();
		mDHPPlusOutPaint.setTextSize(_field_cell_width / 2);
		mDHPPlusOutPaint.setStyle(Paint.Style.STROKE);
		mDHPPlusOutPaint.setTypeface(Typeface.DEFAULT_BOLD);

		mDHPPlusOutPaint.setARGB(255, 32, 32, 32);
		mDHPPlusOutPaint.setStrokeWidth(font_stroke);

		// ダメージ表示の描画の際に使用するペイントの設定(減少)
		mDHPMinusInPaint = new Paint();
		mDHPMinusInPaint.setTextSize(_field_cell_width / 2);
		mDHPMinusInPaint.setStyle(Paint.Style.FILL);
		mDHPMinusInPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mDHPMinusInPaint.setARGB(255, 192, 64, 32);

		mDHPMinusOutPaint = new Paint();
		mDHPMinusOutPaint.setTextSize(_field_cell_width / 2);
		mDHPMinusOutPaint.setStyle(Paint.Style.STROKE);
		mDHPMinusOutPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mDHPMinusOutPaint.setARGB(255, 32, 32, 32);
		mDHPMinusOutPaint.setStrokeWidth(font_stroke);

		// フレーム処理時間計測用ペイントの設定
		mFrameSpanMSPaintArray = new Paint[2];
		mFrameSpanMSPaintArray[0] = new Paint();
		mFrameSpanMSPaintArray[0].setTextSize(_field_cell_width / 3);
		mFrameSpanMSPaintArray[0].setStyle(Paint.Style.FILL);
		mFrameSpanMSPaintArray[0].setARGB(240, 224, 224, 224);

		mFrameSpanMSPaintArray[1] = new Paint();
		mFrameSpanMSPaintArray[1].setTextSize(_field_cell_width / 3);
		mFrameSpanMSPaintArray[1].setStyle(Paint.Style.FILL);
		mFrameSpanMSPaintArray[1].setARGB(240, 32, 32, 32);


		// Playerの画像とアニメ定義の設定

		Player.init(this);

		// フィールドオブジェクトの画像の設定
		mFieldObjectImageList = new Bitmap[9];

		mFieldObjectImageList[0] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bomb_icon", "drawable", MainActivity.instance.getPackageName()), 
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[1] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bomb_2", "drawable", MainActivity.instance.getPackageName()), 
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[2] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("box", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[3] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("box_open", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[4] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("cannon_0", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[5] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("cannon_1", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[6] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("circle", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[7] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("circle_a", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mFieldObjectImageList[8] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("pitfall", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);

		mBulletImage = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bullet", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mExplosionImage = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("explosion", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);

		mSkillShotImageList = new Bitmap[2];

		mSkillShotImageList[0] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("shot1", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);
		mSkillShotImageList[1] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("shot2", "drawable", MainActivity.instance.getPackageName()),
				_field_cell_width, _field_cell_height);


		// アイテムボタンの作成
	    if (mExitSwitch) {
			return;
		}

		// The two button strips are placed side by side on a canvas whose height is the sum of
		// their heights, so the lower half stays transparent unless the strips differ in height.
		// The result is then scaled to the field width.
		Bitmap itemButtonsBitmap = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.item_buttons);
		Bitmap itemButtonsRBitmap = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.item_buttons_r);

		int itemButtonsWidth = itemButtonsBitmap.getWidth() + itemButtonsRBitmap.getWidth();
		int itemButtonsHeight = itemButtonsBitmap.getHeight() + itemButtonsRBitmap.getHeight();

		Bitmap itemButtonsPanelBitmap = Bitmap.createBitmap(itemButtonsWidth, itemButtonsHeight, Bitmap.Config.ARGB_8888);

		Canvas cv = new Canvas(itemButtonsPanelBitmap);

		cv.drawBitmap(itemButtonsBitmap, 0, 0, null);
		cv.drawBitmap(itemButtonsRBitmap, itemButtonsBitmap.getWidth(), 0, null);

		mItemButtonsWidth = (int) (_field_view_width);
		// The button bar height is fixed at a ratio of the field width. For example, a 1080-pixel
		// field gives a bar 167 pixels high.
		mItemButtonsHeight = (int) (mItemButtonsWidth * 0.15462962962962962);

		mItemButtonsBitmap = Bitmap.createScaledBitmap(itemButtonsPanelBitmap, mItemButtonsWidth, mItemButtonsHeight, true);

		// The source bitmaps are recycled only after the scaled copy exists, and they must not be
		// used afterwards.
		itemButtonsBitmap.recycle();
		itemButtonsRBitmap.recycle();
		itemButtonsPanelBitmap.recycle();
		
		// しゃべるテキストのフレーム
		Bitmap talk_view_bg = BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.talk_view_bg);

		int talked_view_bg_width = (_field_cell_width*4);
		int talked_view_bg_height = (int)(_field_cell_height * 0.9);

		_talked_text_dx = talked_view_bg_width/2;
		_talked_text_dy = (int)(talked_view_bg_height * 0.66);

		_talked_view_bg = Bitmap.createScaledBitmap(talk_view_bg, talked_view_bg_width, talked_view_bg_height, true);
		talk_view_bg.recycle();

		_talked_view_message_paint = new Paint();
		_talked_view_message_paint.setTextSize((int)(talked_view_bg_height * 0.44));
		_talked_view_message_paint.setStyle(Paint.Style.FILL);
		_talked_view_message_paint.setARGB(240,  255, 255, 255);
		_talked_view_message_paint.setTextAlign(Paint.Align.CENTER);


		_talk_text_dx = talked_view_bg_width/2;
		_talk_text_dy = (int)(talked_view_bg_height * 0.66);

		// The speech frame is drawn in code at the same size as the scaled talk background: a
		// translucent filled rounded rectangle with a stroked border inset by 1 pixel.
		_talk_view_bg = Bitmap.createBitmap(talked_view_bg_width, talked_view_bg_height, Bitmap.Config.ARGB_8888);
		Canvas tv = new Canvas(_talk_view_bg);
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.FILL);
		pt.setARGB(192, 0, 0, 0);
		tv.drawRoundRect(new RectF(1, 1, talked_view_bg_width-2, talked_view_bg_height-2), talked_view_bg_width/10, talked_view_bg_width/10, pt);
		pt.setStyle(Paint.Style.STROKE);
		pt.setStrokeWidth(2);
		pt.setARGB(192, 96, 144, 192);
		tv.drawRoundRect(new RectF(1, 1, talked_view_bg_width-2, talked_view_bg_height-2), talked_view_bg_width/10, talked_view_bg_width/10, pt);

		_talk_view_message_paint = new Paint();
		_talk_view_message_paint.setTextSize((int)(talked_view_bg_height * 0.44));
		_talk_view_message_paint.setStyle(Paint.Style.FILL);
		_talk_view_message_paint.setARGB(192,  255, 255, 255);
		_talk_view_message_paint.setTextAlign(Paint.Align.CENTER);


		// The visible button rectangle is right-aligned to a narrow strip at the left edge, so
		// most of the bar starts off-screen to the left. For example, a 1080-pixel bar has a strip
		// 69 pixels wide and a view left edge of -1011.
		this.mItemButtonsRViewRect = new Rect(0, _field_view_height - mItemButtonsHeight, (int)(mItemButtonsWidth*0.06481481481481481), _field_view_height);
		this.mItemButtonsBitmapRect = new Rect(0, 0, mItemButtonsWidth, mItemButtonsHeight);
		this.mItemButtonsViewRect = new Rect(mItemButtonsRViewRect.right - this.mItemButtonsBitmapRect.width(), _field_view_height - mItemButtonsHeight, mItemButtonsRViewRect.right, _field_view_height);
		this.mMessageList = new ArrayList<EventLogItem>();
		_activity.getScreen().getTalkPanel().setTalkItems(_messages_dic);

		
		// This table has 4 colour rows and 6 frames, filled from drawables named by colour prefix
		// plus 1 through 6. Slots whose image fails to load are left null.
		_item_use_bg_list = new Bitmap[4][6];
		
		for(int i = 0; i < 4; i++) {
			String bg_name = null;
            switch (i) {
				case 0: // 青色
	                bg_name = "item_use_blue_";
					break;

				case 1: // 緑色
					bg_name = "item_use_green_";
					break;
				
				case 2: // 金色
	                bg_name = "item_use_gold_";
					break;
				
				case 3: // 黒色
	                bg_name = "item_use_black_";
					break;
            }

			for(int j = 1; j <= 6; j++) {
	    		int id = _activity.getResources().getIdentifier(bg_name + j, "drawable", _activity.getPackageName());
	        	Bitmap bg = createScaledResourceBitmap(id, 320, 240);
	        	if(bg != null)
	        		_item_use_bg_list[i][j-1] = bg;
			}
		}
	}
}
