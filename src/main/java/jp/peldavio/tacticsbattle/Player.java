/*
 * Holds one combatant's stats, grid position, network addresses, item and status arrays, queued
 * commands and talk log, and draws it onto the field canvas. The static init must run before any
 * draw, because it builds the shared paints and the AP and HP bar bitmaps, sized to the game's
 * field cell. The copy constructor gives each list a per-element copy, so changes to the copy's
 * commands, statuses or talk log leave the source untouched. process is meant to be called once
 * per frame. Its counter drives the blinking used by draw for the trapped and attacked effects.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * プレーヤークラス
 *
 */
public class Player {

	/** サーバーから提供されたプレーヤーID */
	public int ID;
	/** プレーヤーID */
	public int GameID;
	/** レベル */
	public int Level;
	/** プレーヤー名 */
	public String Name;
	/** ラベル */
	public String Label;
	/** HP */
	public int HP;
	/** HP最大 */
	public int HPMax;
	/** 攻撃力 */
	public int Attack;
	/** 防御 */
	public int Deffence;
	/** すばやさ */
	public int Dex;
	public int BaseDex;
	public int DexAdvantage;

	/** 画面表示攻撃力ボーナス */
	public int AttackDisp;
	/** 画面表示防御力ボーナス */
	public int DeffenceDisp;
	/** 画面表示すばやさボーナス */
	public int DexDisp;

	/** UDP中継IPアドレス */
	public String UDPIP;
	/** グローバルIPアドレス */
	public String GlobalIP;
	/** ローカルIPアドレス */
	public String LocalIP;
	/** ポート */
	public int Port;
	/** X位置 */
	public int X;
	/** Y位置 */
	public int Y;
	/** 向き */
	public int Direction;
	public int DHP;

	/** プラットフォーム */
	public int Platform;
	/** ApplicationVersion */
	public int AppVer;
	/** 接続種別 */
	public int ConnectType;

	/** 画像ファイル名 */
	public String ImageName;
	/** 画像リスト */
	public Bitmap[] ImageList;

	/** 削除用URI */
	public String DeleteURI;

	/** LastProcessedCommandNo */
	public int LastProcessedCommandNo;

	/** 最終行動時刻 */
	public int PrevActionMS;
	/** 最終スキル使用時刻 */
	public int PrevSkillMS;
	/** 攻撃開始時刻 */
	public int AttackMS;
	/** 被攻撃開始時刻 */
	public int AttackedMS;

	/** スコア */
	public int Score;

	/** ActionPoint */
	public int ActionPoint;
	/** SkillPoint */
	public int SkillPoint;

	/** ItemArray */
	public int[] ItemArray;
	/**
	 * Index into ItemArray, which the constructor creates with a single slot.
	 */
	public static final int ITEM_INDEX_HEAL_POTION = 0;

	/** StatusArray */
	public int[] StatusArray;
	/**
	 * Indexes into StatusArray and StatusStartMSArray, both created with STATUS_INDEX_NUM (7)
	 * slots; canAction reads the TRAPPED slot.
	 */
	public static final int STATUS_INDEX_TRAPPED = 0;
	public static final int STATUS_INDEX_BLINDED_A = 1;
	public static final int STATUS_INDEX_BLINDED_B = 2;
	public static final int STATUS_INDEX_POISONED_A = 3;
	public static final int STATUS_INDEX_POISONED_B = 4;
	public static final int STATUS_INDEX_THUNDER_A = 5;
	public static final int STATUS_INDEX_THUNDER_B = 6;
	public static final int STATUS_INDEX_NUM = 7;
	/** StatusStartMS */
	public int[] StatusStartMSArray;
	/** アイテム使用処理済みフラグ */
	boolean[] ItemUsedProcess;

	/** 行動コマンドリスト */
	public ArrayList<Command> CommandArray;

	/** デッキアイテムリスト */
	public String[] DeckItemArray;

	/** プレーヤー状態リスト */
	ArrayList<PlayerStatus> StatusList;

	/** 移動先X */
	public int TargetX;
	/** 移動先Y */
	public int TargetY;
	/** 回復フラグ */
	boolean Revival;

	int ConStatus;
	int STStatus;

	/** 捕縛状態 */
	boolean Trapped;

	/** Gameクラス */
	private GameMain mGame;
	/** 一時停止用ペイント */
	private Paint mStopPaint;
	/** 処理回数 */
	private int mProcessCount;

	/** トークログ */
	ArrayList<TalkLogItem> TalkLog;

	/** APバーのペイント(枠、背景) */
	private static Paint mAPBarBG;
	/** APバーのペイント(本体) */
	private static Paint mAPBarVal;
	/** HPバーのペイント(枠、背景) */
	private static Paint mHPBarBG;
	/** HPバーのペイント(本体) */
	private static Paint mHPBarVal;
	/** 被攻撃時セルのペイント */
	private static Paint[] mAttackedPaintList;
	/** APバー位置/サイズ */
	private static RectF _ap_bar_rect;
	/** HPバー位置/サイズ */
	private static RectF _hp_bar_rect;
	/** APバーの枠、背景画像 */
	private static Bitmap _ap_bar_bg_bmp;
	/** HPバーの枠、背景画像 */
	private static Bitmap _hp_bar_bg_bmp;
	/** APバーの本体画像 */
	private static Bitmap _ap_bar_value_bmp;
	/** HPバーの本体画像 */
	private static Bitmap _hp_bar_value_bmp;

	/**
	 * コンストラクタ
	 * @param game Gameクラス
	 */
	public Player(GameMain game) {
		// mStopPaint starts at alpha 0x80 and keeps it until the first process call switches it to
		// one of its two blink values.
		this.mGame = game;
		this.mStopPaint = new Paint();
		this.mStopPaint.setAlpha(0x80);

		this.ItemArray = new int[1];
		this.StatusArray = new int[7];
		this.StatusStartMSArray = new int[7];

		this.CommandArray = new ArrayList<Command>();
		this.DeckItemArray = new String[5];

		this.StatusList = new ArrayList<PlayerStatus>();
		this.TalkLog = new ArrayList<TalkLogItem>();

		// TargetX starts at -1 while TargetY keeps its default of 0.
		this.TargetX = -1;
		this.ItemUsedProcess = new boolean[21];
	}

	/**
	 * コンストラクタ
	 * @param src 元になるPlayerクラス
	 */
	public Player(Player src) {
		this.ID = src.ID;
		this.GameID = src.GameID;
		this.Level = src.Level;
		this.mGame = src.mGame;
		// Name, Label and ImageName are copied without a null check, so the source must have them
		// set; the three IP strings may be null.
		this.Name = new String(src.Name);
		this.Label = new String(src.Label);
		this.HP = src.HP;
		this.HPMax = src.HPMax;
		this.Attack = src.Attack;
		this.Deffence = src.Deffence;
		this.Dex = src.Dex;
		this.BaseDex = src.BaseDex;
		this.DexAdvantage = src.DexAdvantage;

		if (src.UDPIP != null) {
			this.UDPIP = new String(src.UDPIP);
		}
		if (src.GlobalIP != null) {
			this.GlobalIP = new String(src.GlobalIP);
		}
		if (src.LocalIP != null) {
			this.LocalIP = new String(src.LocalIP);
		}
		this.Port = src.Port;
		this.X = src.X;
		this.Y = src.Y;
		this.Direction = src.Direction;
		this.DHP = src.DHP;
		this.ImageName = new String(src.ImageName);
		if (src.ImageList != null) {
			// clone copies the array only, so both players share the same Bitmap objects.
			this.ImageList = src.ImageList.clone();
		}

		this.ItemUsedProcess = src.ItemUsedProcess.clone();

		this.mStopPaint = new Paint();
		this.mStopPaint.setAlpha(0x80);

		this.ItemArray = src.ItemArray.clone();
		this.StatusArray = src.StatusArray.clone();
		this.StatusStartMSArray = src.StatusStartMSArray.clone();

		// Each element goes through its own copy constructor, so the two players never share list
		// entries.
		this.CommandArray = new ArrayList<Command>();
		for (int i=0;i<src.CommandArray.size();i++) {
			this.CommandArray.add(new Command(src.CommandArray.get(i)));
		}

		this.StatusList = new ArrayList<PlayerStatus>();
		for (int i=0;i<src.StatusList.size();i++) {
			this.StatusList.add(new PlayerStatus(src.StatusList.get(i)));
		}

		this.TalkLog = new ArrayList<TalkLogItem>();
		for (int i=0;i<src.TalkLog.size();i++) {
			this.TalkLog.add(new TalkLogItem(src.TalkLog.get(i)));
		}

		this.TargetX = src.TargetX;
		this.TargetY = src.TargetY;
		this.Revival = src.Revival;
	}

	/**
	 * セルサイズを設定する
	 * @param width セルの幅
	 * @param height セルの高さ
	 */
	private static void setCellSize(int width, int height) {
		//HPバー初期化
		_hp_bar_rect = new RectF(0.0f, 0.0f, width, height / 8);
		// Bars are a full cell wide and height / 8 tall with integer division, so a 64x64 cell
		// gives 64x8 bitmaps and a corner radius of (int)(8 / 2.5) = 3.
		_hp_bar_bg_bmp = Bitmap.createBitmap((int)_hp_bar_rect.width(), (int)_hp_bar_rect.height(), Bitmap.Config.ARGB_8888);
		_hp_bar_value_bmp = Bitmap.createBitmap((int)_hp_bar_rect.width(), (int)_hp_bar_rect.height(), Bitmap.Config.ARGB_8888);

		// 角丸で枠をつける
		Path path = new Path();
		path.addRoundRect(_hp_bar_rect, (int)(_hp_bar_rect.height() / 2.5), (int)(_hp_bar_rect.height() / 2.5), Path.Direction.CCW);	// 角丸処理(サイズ:2.5)

		// 枠と背景部分を描画
		Canvas cv = new Canvas(_hp_bar_bg_bmp);
		Paint rect_paint = new Paint();
		rect_paint.setStyle(Paint.Style.FILL);
		rect_paint.setColor(Color.BLACK);
		cv.drawColor(Color.TRANSPARENT);	// 透明でアルファを埋める
		cv.drawPath(path, rect_paint);	// 角丸の矩形を描画

		// The opaque black rounded rectangle on the background bitmap serves as a mask: only
		// pixels inside it get a color in the value bitmap. yrate rises from 0 at the top and
		// bottom rows to 1 at the centre. With height 8, row 0 gives r = b = 32 and row 3 gives
		// yrate ≈ 0.857 and r = b = 223, a green bar with a light centre band.
		for (int y=0;y<_hp_bar_rect.height();y++) {
			final double yr = (double)y / (_hp_bar_rect.height() - 1);
			double yrate = (0.5 - Math.abs(0.5 -yr)) * 2.0;
			for (int x=0;x<_hp_bar_rect.width();x++) {
				int r = (int)(32 + 223 * yrate);
				int g = 255;
				int b = (int)(32 + 223 * yrate);
				if (_hp_bar_bg_bmp.getPixel(x, y) != Color.TRANSPARENT) {
					_hp_bar_value_bmp.setPixel(x, y, Color.argb(0xFF, r, g, b));
				}
			}
		}
		// Recolours the mask to translucent black (alpha 0xD0). Since these pixels stay
		// non-transparent, the mask still marks the same area after this pass.
		for (int y=0;y<_hp_bar_rect.height();y++) {
			int r, g, b;
			r = 0;
			g = 0;
			b = 0;
			for (int x=0;x<_hp_bar_rect.width();x++) {
				if (_hp_bar_bg_bmp.getPixel(x, y) != Color.TRANSPARENT) {
					_hp_bar_bg_bmp.setPixel(x, y, Color.argb(0xD0, r, g, b));
				}
			}
		}

		//APバー初期化
		_ap_bar_rect = new RectF(0.0f, 0.0f, width, height / 8);
		// Same geometry and two-pass masking as the HP bar. The value gradient keeps red and green
		// at 255 and only varies blue from 32 to 255, giving a yellow bar.
		_ap_bar_bg_bmp = Bitmap.createBitmap((int)_hp_bar_rect.width(), (int)_ap_bar_rect.height(), Bitmap.Config.ARGB_8888);
		_ap_bar_value_bmp = Bitmap.createBitmap((int)_hp_bar_rect.width(), (int)_ap_bar_rect.height(), Bitmap.Config.ARGB_8888);

		// 角丸で枠をつける
		Path ap_path = new Path();
		ap_path.addRoundRect(_ap_bar_rect, (int)(_ap_bar_rect.height() / 2.5), (int)(_ap_bar_rect.height() / 2.5), Path.Direction.CCW);	// 角丸処理(サイズ:2.5)

		// 枠と背景部分を描画
		Canvas ap_bar_cv = new Canvas(_ap_bar_bg_bmp);
		Paint ap_bar_paint = new Paint();
		ap_bar_paint.setStyle(Paint.Style.FILL);
		ap_bar_paint.setColor(Color.BLACK);
		ap_bar_cv.drawColor(Color.TRANSPARENT);	// 透明でアルファを埋める
		ap_bar_cv.drawPath(ap_path, ap_bar_paint);	// 角丸の矩形を描画
		for (int y=0;y<_ap_bar_rect.height();y++) {
			final double yr = (double)y / (_ap_bar_rect.height() - 1);
			double yrate = (0.5 - Math.abs(0.5 - yr)) * 2.0;
			for (int x=0;x<_ap_bar_rect.width();x++) {
				int r,g,b;
				r = 255;
				g = 255;
				b = (int)(32 + 223 * yrate);
				if (_ap_bar_bg_bmp.getPixel(x, y) != Color.TRANSPARENT) {
					_ap_bar_value_bmp.setPixel(x, y, Color.argb(0xFF, r, g, b));
				}
			}
		}
		for (int y=0;y<_ap_bar_rect.height();y++) {
			int r, g, b;
			r = 0;
			g = 0;
			b = 0;
			for (int x=0;x<_ap_bar_rect.width();x++) {
				if (_ap_bar_bg_bmp.getPixel(x, y) != Color.TRANSPARENT) {
					_ap_bar_bg_bmp.setPixel(x, y, Color.argb(0xD0, r, g, b));
				}
			}
		}
	}

	/**
	 * 初期化
	 * @param game Gameクラス
	 */
	public static void init(GameMain game) {

		mAPBarBG = new Paint();
		mAPBarBG.setStyle(Paint.Style.FILL);
		mAPBarBG.setARGB(0xff, 0, 0, 0);

		mAPBarVal = new Paint();
		mAPBarVal.setStyle(Paint.Style.FILL);
		mAPBarVal.setARGB(0xff, 0xff, 0x40, 0x80);

		mHPBarBG = new Paint();
		mHPBarBG.setStyle(Paint.Style.FILL);
		mHPBarBG.setARGB(0xff, 0, 0, 0);

		mHPBarVal = new Paint();
		mHPBarVal.setStyle(Paint.Style.FILL);
		mHPBarVal.setARGB(0xff, 0x40, 0xe0, 0xc0);

		// draw switches between these two shades every 8 process calls to make a damaged cell
		// flash.
		mAttackedPaintList = new Paint[2];
		mAttackedPaintList[0] = new Paint();
		mAttackedPaintList[0].setStyle(Paint.Style.FILL);
		mAttackedPaintList[0].setARGB(0xd4, 0xd4, 0x50, 0x30);
		mAttackedPaintList[1] = new Paint();
		mAttackedPaintList[1].setStyle(Paint.Style.FILL);
		mAttackedPaintList[1].setARGB(0x60,0xA0, 0x40, 0x28);

		// The bar bitmaps depend on the game's cell size, so init must be called again if that
		// size changes.
		setCellSize(game.getFieldCellWidth(), game.getFieldCellHeight());
	}

	/**
	 * 行動可能判定
	 * @return 行動可能ならtrue
	 */
	public boolean canAction() {
		// Acting needs at least 1000 action points and a zero trapped counter; 999 points returns
		// false even if not trapped.
		return ActionPoint >= 1000 && this.StatusArray[STATUS_INDEX_TRAPPED] == 0;
	}

	/**
	 * スキル使用可能判定
	 * @return スキル使用可能ならtrue
	 */
	public boolean canSkill() {
		// Requires everything canAction requires, plus at least 1000 skill points.
		return this.canAction() && SkillPoint >= 1000;
	}

	/**
	 * 処理
	 */
	public void process() {
		// The blink flips every 8 calls: counts 0 to 7 use alpha 0x78, 8 to 15 use 0xA0, and so
		// on. draw reads the same counter for the damage flash.
		if (mProcessCount / 8 % 2 == 0) {
			mStopPaint.setAlpha(0x78);
		}
		else {
			mStopPaint.setAlpha(0xA0);
		}

		mProcessCount++;
	}

	/**
	 * 描画
	 * @param cv Canvas
	 */
	public void draw(Canvas cv) {
		int w = mGame.getFieldCellWidth();
		int h = mGame.getFieldCellHeight();

		//動作による画像を設定する
		int index;
		int dir;
		// The walk frame advances every 240 ms through 4 frames, a cycle of 960 ms.
		index = (mGame.getGameMS() / 240 % 4);
		// Direction in degrees picks a row of 4 frames: 0 gives row 2, 90 row 1, 180 row 3, 270
		// row 0. Values outside 0 to 3 after dividing by 90 are used unchanged as the row.
		dir = this.Direction/90;
		switch (dir) {
		case 0:
			dir = 2;
			break;
		case 1:
			dir = 1;
			break;
		case 2:
			dir = 3;
			break;
		case 3:
			dir = 0;
			break;
		default:
			break;
		}
		// With rows 0 to 3 this selects ImageList entries 0 to 15.
		index += dir*4;

		//攻撃アニメーションを反映させる！
		int ix = 0;
		int iy = 0;
		// The attack animation plays only while AttackMS is set, action points are below 1000, and
		// the player faces 0 or 180. The sprite is shifted up half a cell, and also left half a
		// cell when facing 180.
		if (this.AttackMS > 0 && this.ActionPoint < 1000 && (this.Direction == 0 || this.Direction == 180)) {
			index = 16;
			if (this.Direction == 180) {
				ix = -w / 2;
			}
			iy = -h / 2;

			int progressMS = GameMain.instance.getGameMS() - this.AttackMS;
			// Frames switch after 400 and 800 ms. Facing 180 uses entries 16 to 18; facing 0 adds
			// 3, so 500 ms into an attack at direction 0 gives 17 + 3 = 20.
			if (progressMS > 400) {
				index = 17;
			}
			if (progressMS > 800) {
				index = 18;
			}

			if (this.Direction == 0) {
				index += 3;
			}
		}

		//ダメージを受けているときの表示
		if (this.AttackedMS > 0) {
			//塗りつぶし
			if (mProcessCount / 8 % 2 == 0) {
				// Fills the whole cell under the sprite, so the sprite is drawn over the flash.
				cv.drawRect(this.X * w, this.Y * h, (this.X + 1) * w, (this.Y + 1) * mGame.getFieldCellHeight(), mAttackedPaintList[0]);
			}
			else {
				cv.drawRect(this.X * w, this.Y * h, (this.X + 1) * w, (this.Y + 1) * mGame.getFieldCellHeight(), mAttackedPaintList[1]);
			}
		}

		//動きを止めた時のための薄塗りつぶし
		if (this.Trapped) {
			cv.drawBitmap(this.ImageList[index],
						this.X * w + ix,
						this.Y * h + iy, this.mStopPaint);
		} else {
			//画像描画
			cv.drawBitmap(this.ImageList[index],
						this.X * w + ix,
						this.Y * h + iy, null);
		}

		//自身のときは、ここでAPバーを表示
		if (this.ID == mGame.getPlayer(0).ID) {
			final int APW = w;
			// Clipping cuts the full bar bitmap to APV pixels, so a 64-pixel cell with 500 points
			// shows 32 pixels. At 1000 or more, the clip reaches or passes the bitmap's width and
			// the whole bar shows.
			final int APV = (int)(APW * (this.ActionPoint / 1000.0));
			cv.drawBitmap(_ap_bar_bg_bmp, this.X * w, this.Y * mGame.getFieldCellHeight(), null);

			cv.save();
			cv.clipRect(new Rect(this.X * w, this.Y * mGame.getFieldCellHeight(),
					this.X * w + APV, (int)(this.Y * mGame.getFieldCellHeight() + _ap_bar_rect.height())));
			cv.drawBitmap(_ap_bar_value_bmp, this.X * w, this.Y * mGame.getFieldCellHeight(), null);
			cv.restore();
		}

		//HPバー表示
		if (HPMax > 0) {
			final int HPW = w;
			final int HPV = (int)(HPW * ((double)HP / HPMax));
			cv.drawBitmap(_hp_bar_bg_bmp,
				this.X * w,
				(int)((this.Y + 1) * mGame.getFieldCellHeight() - _hp_bar_rect.height()), null);

			cv.save();
			cv.clipRect(new Rect(this.X * w,
					(int)((this.Y + 1) * mGame.getFieldCellHeight() - _hp_bar_rect.height()),
					this.X * w + HPV, (int)((this.Y + 1.0) * mGame.getFieldCellHeight())));
			cv.drawBitmap(_hp_bar_value_bmp,
					this.X * w,
					(int)((this.Y + 1) * mGame.getFieldCellHeight() - _hp_bar_rect.height()), null);
			cv.restore();
		}
	}
}
