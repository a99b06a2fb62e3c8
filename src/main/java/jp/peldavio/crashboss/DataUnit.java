/*
 * Holds one ally's battle state: its network endpoint and two DataSend queues, character and job
 * data, status-effect flags with counters, stats, gauges, labels, images and screen positions. Its
 * three rect methods build hit boxes from pos or movePos and the unit size, shrinking them by a
 * margin that depends on kind and idx.
 */
package jp.peldavio.crashboss;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * 味方データクラス
 */
public class DataUnit {
	
	int userId;					// ID
	String globalIp;			// IP
	String localIp;				// IP(LAN用)
	int portNum;				// ポート番号
	boolean gameDataOkFlag;
	
	
	/**
	 * Both lists start empty, so entries can be added without a null check; each entry is a
	 * DataSend record.
	 */
	List<DataSend> sendList = new ArrayList<>();
	List<DataSend> reList = new ArrayList<>();
	
	
	int dataIdx;				// リスト登録番号
	int reIdx;
	
	int idx;					// 配列参照番号
	int recvIdx;
	int sendWarpIdx;
	
	String name = "";			// キャラ名
	String imgNum;				// 画像のファイルネーム
	String useIp;
	int chain;
	int chainLoadCount;
	int kind;					// 種類
	int secondKind;				// ２種類目
	int lv;						// レベル
	
	int moveCount;				// 移動カウント
	int breakCount;
	int warpCount;
	boolean warpFlag;
	int hitCount;
	int stopCount;
	int stopConnectCount;
		
	int damageMotionCount;
	int hitMoveCount;
	int atkMotionCount;
	int seCount;
	
	int posonUserIdx;
	
	boolean rat;
	boolean rat2;
	boolean dark;
	boolean dark2;
	int darkCount;
	boolean poison;
	boolean poison2;
	int poisonCount;
	boolean revive;
	boolean revive2;
	int reviveFlag;
	boolean water;
	int waterCount;


	int hitWallCount;
	int changeKindCount;

	float drawWidth;
	float drawHeight;

	float width;
	float height;

	// キャラ
	int chrImgAnimeNum;

	int maxChrImgNum;
	Bitmap[] chrImg;


	// シールド用
	int shield;
	Bitmap[] shieldImg;

	int hp;
	int maxHp;
	int atk;
	int dex;
	int def;					// 守備力

	int bossMaxDef;
	float arrowAngle;

	// スクリーン座標
	PointF pos = new PointF();			// 矩形の左上座標
	/**
	 * pos is the current top-left corner and movePos the planned one; getMoveRect applies to
	 * movePos the same margin that getRect applies to pos.
	 */
	PointF movePos = new PointF();		// 移動予定座標
	PointF drawPosPlus = new PointF();
	PointF warpPos = new PointF();		// ワープ位置
	PointF movePower = new PointF();
	PointF savePos = new PointF();
	
	RectF atkRect = new RectF();
	RectF atkRect2 = new RectF();
	
	
	
	Matrix arrowMx;
	float arrowScaleX;
	float arrowScaleY;

	PointF hitMovePower = new PointF();
	boolean actionSelectFlag;
	boolean actionFlag;

	int[] ouenKouka = new int[3];
	int[] itemKouka = new int[3];
	
	// チェイン
	boolean[] chainFlag = new boolean[5];
	Path chainPath = new Path();
	Path chainPathDraw = new Path();
	
	// フラグ
	boolean changeFlag;
	boolean disconnectFlag;
	boolean delFlag;
	boolean deathFlag;
	boolean arrowFlag;
	boolean sklUseFlag;

	boolean syncFlag;
	boolean endActionFlag;
	boolean chainHitFlag;
	boolean defDownFlag;
	boolean stopFlag;
	boolean initFlag;
	boolean changePortFlag;
	boolean changeKindFlag;


	float actVal;
	int actValPlus;

	// 各種ゲージ
	LibBar actBar;
	int actPercent;

	LibBar sklBar;
	int sklPercent;

	LibBar hpBar;
	int hpPercent;

	String job;				// 職業
	float sklVal;
	boolean actSpdUp;

	Paint shieldPaint;

	boolean relayServerFlag;
	int relayCount;

	LibFrameText atkMvpLabel;
	LibFrameText deathLabel;
	LibFrameText nameLabel;
	LibFrameText weakOkLabel;
	
	Bitmap ballImg;
	
	LibImg stBallImg;
	LibImg stEnemyChrImg;

	int objHitCount;
	
	int atkCount;
	
	
	/**
	 * Shrinks the box on every side: kind 0 uses 20 when idx is 4 and 12 otherwise, and every
	 * other kind uses 5. Example: pos (10,10), size 100×100, kind 0, idx 4 gives (30,30)-(90,90);
	 * kind 1 gives (15,15)-(105,105).
	 */
	public RectF getRect() {
		float margin = 5;
		
		if (kind == 0) {
			if (idx == 4) {
				margin = 20;
			} else {
				margin = 12;
			}
		}
		
		final float left 	= pos.x + margin;
		final float top 	= pos.y + margin;
		final float right 	= pos.x + width - margin;
		final float bottom 	= pos.y + height - margin;

		
		RectF rect = new RectF(left, top, right, bottom);

		return rect;
	}
	
	
	/**
	 * Uses the same margins as getRect but starts from movePos, and returns a new RectF on each
	 * call.
	 */
	public RectF getMoveRect() {
		float margin = 5;
		
		if (kind == 0) {
			if (idx == 4) {
				margin = 20;
			} else {
				margin = 12;
			}
		}
		
		final float left 	= movePos.x + margin;
		final float top 	= movePos.y + margin;
		final float right 	= movePos.x + width - margin;
		final float bottom 	= movePos.y + height - margin;

		
		RectF rect = new RectF(left, top, right, bottom);

		return rect;
	}
	
	
	/**
	 * Returns the full box at pos with no margin, width by height; a zero size gives an empty
	 * rect.
	 */
	public RectF getRealRect() {
		
		final float left 	= pos.x;
		final float top 	= pos.y;
		final float right 	= pos.x + width;
		final float bottom 	= pos.y + height;

		
		RectF rect = new RectF(left, top, right, bottom);

		return rect;
	}
	
	
}
