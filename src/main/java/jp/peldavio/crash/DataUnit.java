/*
 * Holds the full state of one battle unit: stats, gauges, status effects, images, labels, movement
 * and its network address. The unit keeps two positions: pos for where it stands and movePos for
 * where it is moving. Both hit rectangles are inset by a margin that is larger when kind is 0.
 * Each rectangle getter builds a new RectF from the current fields, so callers get a snapshot
 * rather than a live view.
 */
package jp.peldavio.crash;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

public class DataUnit {

	int idx;
	int userId;
	int kind;
	String name = "";
	String job;

	int lv;
	int maxHp;
	int hp;
	int actPercent;
	int hpPercent;
	float actVal;
	int actValPlus;
	int sklPercent;
	float sklVal;

	int atk;
	int def;
	int dex;

	float width;
	float height;
	float drawWidth;
	float drawHeight;
	String imgNum;

	PointF pos = new PointF();
	PointF movePos = new PointF();
	PointF drawPosPlus = new PointF();
	PointF warpPos = new PointF();
	boolean warpFlag;

	int moveCount;
	int hitMoveCount;
	PointF movePower = new PointF();
	PointF hitMovePower = new PointF();

	int chrImgAnimeNum;

	Bitmap ballImg;

	LibImg stChrImg;
	LibImg stBallImg;

	Bitmap[] chrImg;
	int maxChrImgNum;

	int hitCount;
	int atkCount;
	int breakCount;

	boolean strongFlag;
	int changeKindCount;
	boolean changeKindFlag;

	LibFrameText nameLabel;
	LibFrameText hpLabel;
	LibFrameText actLable;
	LibFrameText sklLabel;
	LibFrameText atkLabel;
	LibFrameText defLabel;
	LibFrameText dexLabel;
	LibFrameText deathLabel;

	boolean rat;
	int ratCount;
	boolean rat2;
	boolean poison;
	int poisonCount;
	boolean poison2;
	boolean revive;
	int reviveFlag;
	boolean revive2;
	int darkCount;
	boolean dark;
	boolean dark2;
	boolean actSpdUp;
	boolean sklSpdUp;
	boolean	hpHeal;
	int hpHealCount;
	boolean deathFlag;
	boolean delFlag;
	int seCount;

	/**
	 * Both effect arrays hold three entries each.
	 */
	int[] ouenKouka = new int[3];
	int[] itemKouka = new int[3];

	int warpCount;

	LibBar hpBar;
	LibBar actBar;
	LibBar sklBar;
	LibBar[] ouenBar;
	LibBar[] statusBar;
	LibBar[] itemBar;

	LibImg sklOkImg;

	boolean initFlag;
	boolean	sklUseFlag;
	boolean actionFlag;
	boolean actionSelectFlag;
	int sendWarpIdx;

	int objHitCount;
	int hitWallCount;

	RectF atkRect = new RectF();
	RectF atkRect2 = new RectF();

	int secondKind;

	//--使用するIPアドレスを指定--//
	String useIp;

	//--サーバーにUDPを送る--//
	String globalIp;
	String localIp;
	int port;

	String selialId;	//判別用文字

	/**
	 * Example: pos (100,200), width and height 80, kind 0 gives (112,212,168,268); any other kind
	 * insets by 5 instead.
	 */
	public RectF getRect() {
		float plus = 5;

		if(kind == 0) {
			plus = 12;
		}

		RectF rectF = new RectF(
				pos.x + plus,
				pos.y + plus,
				pos.x + width - plus,
				pos.y + height - plus
				);

		return rectF;
	}

	/**
	 * Uses the same inset rule as getRect, applied to movePos instead of pos.
	 */
	public RectF getMoveRect() {
		float plus = 5;

		if(kind == 0) {
			plus = 12;
		}

		RectF rectF = new RectF(
				movePos.x + plus,
				movePos.y + plus,
				movePos.x + width - plus,
				movePos.y + height - plus
				);

		return rectF;
	}

	/**
	 * The uninset bounds, which are larger than getRect by the margin on every side.
	 */
	public RectF getRealRect() {
		RectF rectF = new RectF(
				pos.x,
				pos.y,
				pos.x + width,
				pos.y + height
				);

		return rectF;
	}

	/**
	 * Mirrors the unit on both axes: x=100, width=50 becomes 800-100-50=650, so the far edge maps
	 * to the near edge.
	 */
	public RectF getGestRealRect() {
		float x = pos.x;
		float y = pos.y;

		// 相手側から見た位置に反転
		x = 800f - x - width;
		y = 1010f - y - height;


		RectF rectF = new RectF(
				x,
				y,
				x + width,
				y + height
				);

		return rectF;
	}

}
