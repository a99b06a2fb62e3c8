/*
 * Holds one battle unit's stats, status effects, counters, positions and images. It draws the
 * unit, its radar dot and its block form, and it computes collision rectangles. drawUnit also
 * counts down the attack and death animation counters, so drawing once per frame sets the
 * animation speed. Kind 18 blocks carry fireballs: upDateFire2 recomputes their offsets around
 * pos, and drawBlock and isFire2Dmg read those offsets.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class DataUnit{

	//攻撃判定はdataAtkクラスにて

	int idx;
	int userId;
	int lv;
	String name;
	String job;
	String selialId;
	String globalIp;
	String localIp;
	String useIp;
	int port;
	int kind;
	boolean initFlag;
	boolean delFlag;
	boolean deathFlag;
	int hp, maxHp;
	int atk;
	int def;
	int dex;
	float moveSpd;
	float jumpPower;
	float maxJumpPower;
	int maxJumpCount;
	int jumpCount;
	int jumpFlag;
	int direction;
	boolean rat, rat2, dark, dark2, poison, poison2, revive, revive2;
	int effKind;
	float atkMoveSpd;
	int atkMoveCount;
	int itemKouka[] = new int[3];
	int ouenKouka[] = new int[3];
	int atkFlag;
	int dmgFlag;		//もう動けないフラグではない
	int blockFlag;	//触れると死亡フラグ
	int reviveFlag;
	int sendWarpIdx;
	int animeNum;
	int maxAnimeNum;
	String imgNum;
	int width;
	int height;
	boolean syncFlag;	//同期タイプのマーフィー
	boolean disconnectFlag;	//切断されたかどうか判定
	boolean gameDataFlag;	//ゲームデータを送るかどうか
	boolean landingFlag;	//着地したかどうかのフラグ
	boolean fallFlag;	//即死判定有りかどうかのフラグ、ゲーム開始時にtrue　そして着地でfalse そして以後false
	LibBar actBar, hpBar;
	int actPercent, hpPercent, sklPercent;	//100*(stc_x / max_)
	float actVal, sklVal;		//max_に対しての割合 (isRemote=falseのときのみ)
	float actValPlus;
	boolean actSpdUp, sklSpdUp;
	int sklUseFlag;	//ボタンクリック時、可能ならtrue
	int cpuStrongCount;
	int objHitCount;	//画面揺らしカウント
	boolean hpHeal;
	int hpHealCount;	//毎ターン体力回復処理

///////////////遠隔ユニットだけで使う変数/////////////////
	int absMoveCount;	//画面補間カウント
	int changeCount;
///////////////////////////////////////////////////////

	PointF pos = new PointF();	//移動計算用座標
	PointF movePos = new PointF();	//補正後座標
	PointF movePower = new PointF();	//移動量はターンごとに10カウントされるのでそのリセット用(相殺処理)
	PointF absMovePower = new PointF();	//絶対値用移動量、ps.x、ps.yの絶対値、わかりずらいなぁ
	private RectF mRect = new RectF();
	/**
	 * An anti-aliased paint for drawRadar. No colour is set in this class.
	 */
	Paint radarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Matrix matrix = new Matrix();

	//ひとまず、偶数がチャージ１、３
	//			奇数がチャージなし
	boolean moveSpdUp, moveSpdDown;
	int moveSpdCount;	//保留

	int doPoisonCount;
	int poisonCount;
	int darkCount;
	int ratCount;

	//遠隔ユーザーのワープ残り時間表示用番号(マルチプレイ用)
	int warpCount;

	//みたまが着地時の燃えカウント
	int breakCount;

	//ヤスリのジャンプ周りの処理用
	int wallJump;
	int wallJumpCheck;

	//攻撃間隔カウント
	int atkDelay, maxAtkDelay;	//毎ターン増やしてdelayになったら残りの無視で、攻撃後はリセットする
	int atkMotionCount;
	int deathMotionCount;	//死亡時の回転アニメの残り時間

	PointF warpPos = new PointF();	//ワープ時の座標ぉ

	//実際に入る画像たち
	Bitmap chrImg[][];

	//攻撃当たり判定用のRect (攻撃は２種類あるので念ため２つ設ける)
	RectF atkRect = new RectF();
	RectF atkRect2 = new RectF();

	//ブロック関連の変数たち(このユニットのtypeがtypeだけど関係ないんです(8ｗ8))
	//現在armazonしか存在しない
	Bitmap blockImg[];
	Paint blockPaint = null;

	//みたまの時のよー変数
	List<PointF> firePos;		//ここの座標に円状に回転する
	int angle;			//回す角度
	Bitmap fire2Img;		//火の球画像

	/**
	 * The act bar and HP bar are drawn 20 and 12 px above the sprite, before any direction offset.
	 * While jumpFlag is above 0 the frame is forced to 1 unless an attack motion overrides it.
	 */
	public void drawUnit(float scrollX, float scrollY, int anime, Canvas canvas){

		float x = pos.x - scrollX;
		float y = pos.y - scrollY;

		float h = 5.0f;

		actBar.draw(x+h, y-20.0f, actPercent, canvas);
		hpBar.draw(x+h, y-12.0f, hpPercent, canvas);

		int job = 0;

		if(jumpFlag > 0)
			anime = 1;

		// Directions 0 to 2 use image row 0 and 3 to 5 use row 1, and 6 and 7 use rows 2 and 3. On
		// rows 0 and 1 an attack counter starting at 6 gives the frames 2,2,3,3,4,4 over six
		// draws. A start of 10 or less keeps the frame index at 0 or above.
		if(direction==0 || direction==1 || direction==2){
			x -= 40.0f;
			y -= 36.0f;
			job = 0;

			if(atkMotionCount > 0){
				atkMotionCount--;
				anime = 4 - atkMotionCount/2;
			}
		}else if(direction==3 || direction==4 || direction==5){
			y -= 36.0f;
			job = 1;

			if(atkMotionCount > 0){
				atkMotionCount--;
				anime = 4 - atkMotionCount/2;
			}
		}else if(direction==6){
			x -= 2.0f;
			y -= 2.0f;
			job = 2;

		}else if(direction==7){
			x -= 2.0f;
			y -= 2.0f;
			job = 3;
		}

		// angle rises from 0° at a count of 10 to 100° at a count of 0. For row 0 the x shift goes
		// from 7.3 to 80.3 over the same span. Row 1 rotates the other way. Rows 2 and 3 fall back
		// to row 0 with no shift.
		if(deathFlag){

			//angleは角度
			int angle = 100 - deathMotionCount*10;

			if(job==0){
				x += 80.3f - deathMotionCount * 7.3f;
				y += 15.4f - deathMotionCount * 1.4f;
			}else if(job==1){
				x -= 44 - deathMotionCount * 4;
				y += 57.2 - deathMotionCount * 5.2f;
				angle = -angle;
			}else{
				job=0;
			}

			matrix.setTranslate(x, y);
			// The rotation pivots around (40,40) of the bitmap, after the translation to the
			// screen position.
			matrix.preRotate(angle, 40.0f, 40.0f);

			if(deathMotionCount > 0)
				deathMotionCount--;

			canvas.drawBitmap(chrImg[job][0], matrix, null);
		}else{
			canvas.drawBitmap(chrImg[job][anime], x, y, null);
		}

	}

	/**
	 * Plots the unit on a 1/8-scale map whose origin is at (480,20), using map coordinates without
	 * scroll. For example, pos (800,400) gives a dot at (585,75).
	 */
	public void drawRadar(Canvas canvas){

		float x = 480.0f;	//固定だからいいやろｗ
		float y = 20.0f;		//右上固定でも大丈夫やろｗ

		float rate = 0.125f;

		x = x + ((pos.x + 40.0f)*rate);	//画像分40の差で中心になるハズ
		y = y + ((pos.y + 40.0f)*rate);	//画像分40の差で中心になるハズ

		canvas.drawCircle(x, y, 8.0f, radarPaint);
	}

	/**
	 * Fireball f orbits at a radius of 70*(f+1). At angle 90 fireball 1 sits at about (0,140). The
	 * angle advances 5° per call and resets to 0 once it passes 360.
	 */
	public void upDateFire2(){

		//角度変える、5度ずつ回転、pos.x,pos.yは回転の中心
		int ang = angle;
		final double PI = 3.141592653589793;
		int MAX_FIRE = firePos.size();

		for(int f=0; f<MAX_FIRE; ++f){

			int r = f * 70 + 70;
			float a = (float)(Math.cos(ang * PI / 180) * r);
			float b = (float)(Math.sin(ang * PI / 180) * r);

			firePos.get(f).set(a,b);
		}

		ang += 5;

		if(ang > 360)
			ang = 0;

		angle = ang;
	}

	/**
	 * For kind 18 the fireballs are drawn first, offset by 10 px, so the block image
	 * blockImg[animeNum] is drawn over them.
	 */
	public void drawBlock(float scrollX, float scrollY, Canvas canvas){

		float x = pos.x - scrollX;
		float y = pos.y - scrollY;
		float h = 10.0f;

		if(kind == 18){
			Bitmap b = fire2Img;
			float a = x + h;
			float c = y + h;
			int MAX_FIRE = firePos.size();

			for(int f=0; f<MAX_FIRE; ++f){
				float p = a + firePos.get(f).x;
				float q = c + firePos.get(f).y;
				canvas.drawBitmap(b, p,q, null);
			}
		}

		canvas.drawBitmap(blockImg[animeNum], x,y, blockPaint);

	}

	/**
	 * The face bitmap is drawn 40 px up and left of pos.
	 */
	public void drawUnitBack(float scrollX, float scrollY, Bitmap face, Canvas canvas){

		float x = (pos.x -40.0f) - scrollX;
		float y = (pos.y -40.0f) - scrollY;

		//自機ユニットの円を設置する
		canvas.drawBitmap(face, x, y, null);
	}

	/**
	 * Returns a new RectF on each call, inset 25 px on each side and 10 px top and bottom. An
	 * 80x80 unit at (0,0) gives (25,10)-(55,70).
	 */
	public RectF getDamageRect() {
		float hosei1 = 25.0f;
		float hosei2 = 10.0f;

        float l = pos.x + hosei1;
        float t = pos.y + hosei2;

        float r = pos.x + width -hosei1;
        float b = pos.y + height -hosei2;

        RectF rect = new RectF(l,t,r,b);
		return rect;
    }

	/**
	 * Uses movePos instead of pos and leaves the bottom edge uninset. It shares mRect with
	 * getBlockRect, so calling either one overwrites the other's earlier result.
	 */
	public RectF getUnitMoveRect() {
		float hosei1 = 20.0f;
		float hosei2 = 5.0f;

        mRect.left = movePos.x + hosei1;
        mRect.top = movePos.y + hosei2;

        mRect.right = movePos.x + width -hosei1;
        mRect.bottom = movePos.y + height;

        return mRect;
    }

	/**
	 * Covers the full width and height from pos, with no inset.
	 */
	public RectF getBlockRect() {
		float hosei = 0.0f;

        mRect.left = pos.x + hosei;
        mRect.top = pos.y + hosei;

        mRect.right = pos.x + width -hosei;
        mRect.bottom = pos.y + height -hosei;

        return mRect;
    }

	/**
	 * Tests each fireball as a 60x60 square at pos plus its offset, without the 10 px drawing
	 * offset, and stops at the first overlap. An empty firePos returns false.
	 */
	public boolean isFire2Dmg(DataUnit tmp){

		boolean b = false;

		RectF unitRect = tmp.getDamageRect();		//生きているユニットのダメージ判定
		float hx = pos.x;
		float hy = pos.y;
		float hw = 60.0f;
		float hh = 60.0f;

		//みたまの火の球のダメージ判定
		int MAX_FIRE = firePos.size();

		for(int f=0; f<MAX_FIRE; ++f){

			float x = hx + firePos.get(f).x;
			float y = hy + firePos.get(f).y;
			RectF fireRect = new RectF(x, y, x+hw, y+hh);

			if(RectF.intersects(unitRect, fireRect)){
				b = true;
				break;
			}
		}

		return b;
	}
}
