/*
 * Holds the state of one game unit (player, boss, mob or block) and draws it onto an Android
 * Canvas, offset by the current scroll. drawUnit skips units far off screen, then sends idx 4 to
 * drawBoss, idx 5 or 6 to drawMob, and draws any other idx itself. Each draw path picks a sprite
 * row from direction and counts atkMotionCount, deathMotionCount and dmgMotionCount down by one
 * per call, so these counters act as per-draw timers. The rect getters build hit, movement and
 * area boxes from pos, width and height. For blocks of kind 18, upDateFire2 rotates the firePos
 * offsets, which drawBlock and isFire2Dmg then read.
 */
package jp.peldavio.actionboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class DataUnit {
	String name;
	int lv;
	
	int idx;
	int dataIdx;
	int stIdx;
	String job;
	int animeNum;
	int maxAnimeNum;
	int maxAtkDelay;
	int atkDelay;
	int moveSpdCount;
	boolean moveSpdUp;
	boolean moveSpdDown;
	boolean defDownFlag;
	String localIp;
	String globalIp;
	int port;
	String useIp;
	int sendWarpIdx;
	int recvIdx;
	int relayCount;
	int relayWaitCount;
	boolean syncFlag;
	int[] dmgFlag = new int[7];
	
	int userId;
	int sklUseFlag;
	
	boolean initFlag; //最初
	boolean deathFlag;
	boolean delFlag;
	boolean relayServerFlag;

	List<DataSend> sendList = new ArrayList<DataSend>();
	List<DataSend> reList = new ArrayList<DataSend>();
	
	int missionFlag;
	boolean bossChange;
	int kind;
	int width;
	int height;
	int AItargetIdx;
	int AItargetCount;
	int AImoveReverseCount;
	int spKind;
	
	float jumpPower;
	float maxJumpPower;
	
	int chainNum;
	int chainCount;
	LibFrameText chainLabel;
	int[] chainUnitFlag = new int[4];
	int chainTime;
	
	boolean landingFlag;
	int absMoveCount;

	int wallJump;
	int wallJumpCheck;
	
	boolean revive;
	boolean revive2;
	int reviveFlag;

	//状態異常
	boolean dark;
	boolean dark2;
	boolean poison;
	boolean poison2;
	boolean water;
	boolean rat;
	boolean rat2;
	
	//状態異常カウント
	int darkCount;
	int poisonCount;
	int waterCount;
	int ratCount;
	
	int objHitCount;
	
	//攻撃モーションカウント
	int atkMotionCount;
	int deathMotionCount;
	int dmgMotionCount;
	
	//画像
	String imgNum;
	LibImg stChrImg;
	LibImg stTargetChrImg;
	/**
	 * Indexed as [row][frame]: the row comes from direction (0 to 3) and the frame from anime;
	 * boss and mob draws use [3][2] for the hurt and stopped pose.
	 */
	Bitmap[][] chrImg;
	
	int drawDelCount;
	
	//動き
	PointF pos = new PointF();
	/**
	 * Read only by getUnitMoveRect.
	 */
	PointF movePos = new PointF();
	int direction;
	int jumpFlag;
	int jumpCount;
	boolean fallFlag;
	int maxJumpCount;
	float moveSpd;
	PointF movePower = new PointF();
	PointF absMovePower = new PointF();
	Matrix matrix = new Matrix();
	
	//ワープ座標
	PointF warpPos = new PointF();
	int warpCount;
		
	//行動プログレスバー(クールタイム)
	LibBar actBar;
	float actVal;
	float actValPlus;
	boolean actSpdUp;
	int actPercent;
	
	//体力プログレスバー
	LibBar hpBar;
	int hpPercent;
	
	//攻撃範囲
	RectF atkRect = new RectF();
	int atkFlag;
	int blockFlag;
	
	//攻撃範囲2
	RectF atkRect2 = new RectF();
	
	//攻撃力
	int atk;
	
	//防御力
	int def;
	int defBase;
	//HP
	int hp;
	int maxHp;
	
	//パラメータ
	int dex;
	
	//攻撃移動速度
	float atkMoveSpd;
	int atkMoveCount;
	
	//スキルパワー
	float sklVal;
	int sklPercent;

		
	//AIチェンジカウント
	int changeCount;
	
	//敵必殺技フラグ
	int enemySpFlag;
	
	int breakCount;
	//停止中の描画用
	Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	//被ダメージ時の描画用
	Paint dmgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	int effKind;

	int[] ouenKouka = new int[3];
	int[] itemKouka = new int[3];

	boolean disconnectFlag;
	boolean stopFlag;
	int stopCount;
	int stopConnectCount;

	boolean changePortFlag;

	int doPoisonCount;
	int poisonUserIdx;
	
	Paint radarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint targetRadarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	boolean gameDataFlag;

	//画像
	Bitmap[] blockImg;
	/**
	 * When null, blocks are drawn with the default paint.
	 */
	Paint blockPaint = null;
	Bitmap fire2Img;
	/**
	 * Fire offsets relative to pos, rewritten by upDateFire2; must be set before upDateFire2,
	 * isFire2Dmg or a kind 18 drawBlock runs.
	 */
	List<PointF> firePos;
	/**
	 * Rotation of the fire ring in degrees, advanced 5 per upDateFire2 call.
	 */
	int angle;

	//シールド円
	Bitmap[] shieldImg;
	Bitmap[] shieldImg2;

	Paint shieldPaint;

	/**
	 * 0 draws no shield, 1 draws shieldImg, and any other positive value draws shieldImg2.
	 */
	int shield;

	int warningCount;
	
	/* ****************
	 * ユニット描画
	 * ****************
	 */
	public void drawUnit(float scrollX, float scrollY, int anime, Canvas canvas){

		//描画位置計算
		float xPos = pos.x - scrollX;
		float yPos = pos.y - scrollY;

		//画面圏外はやらない
		if(xPos < -200 || xPos > 800){
			return;
		}
		if(yPos < -200 || yPos > 1350){
			return;
		}

		xPos = pos.x - scrollX;
		yPos = pos.y - scrollY;
		// Keeps the unshifted screen position so drawShield places the shield from the unit's
		// anchor, not from the sprite offset.
		float tmpX = xPos;
		float tmpY = yPos;
		if(idx == 4){
			drawBoss(scrollX,scrollY,anime,canvas);
		}else if(idx == 5 || idx == 6){
			drawMob(scrollX,scrollY,anime,canvas);
		}else{
			xPos = pos.x - scrollX;
			yPos = pos.y - scrollY;
			int war = 0;

			//バー描画位置計算
			actBar.draw(xPos+5, yPos-20, actPercent, canvas);
			hpBar.draw(xPos+5, yPos-12, hpPercent, canvas);

			//ジャンプ中・停止中は固定画像
			if(jumpFlag > 0 || stopFlag){
				anime = 1;
			}
			//向き別に画像切り替え
			switch (direction) {
				case 0:
				case 1:
				case 2:
					// Directions 0 to 2 share row 0, and the sprite is shifted 40 left and 36 up.
					xPos -=40;
					yPos -=36;
					war = 0;
					if(atkMotionCount > 0){
						atkMotionCount--;
						// The frame is derived from the remaining count: starting at 4, the next
						// calls see 3, 2, 1, 0 and show frames 3, 3, 4, 4, after which the
						// passed-in anime is used again.
						anime = 4 - (atkMotionCount/2);
					}
					break;
				case 3:
				case 4:
				case 5:
					yPos -=36;
					war = 1;
					if(atkMotionCount > 0){
						atkMotionCount--;
						anime = 4 - (atkMotionCount/2);
					}
					break;
				case 6:
					xPos -=2;
					yPos -=2;
					war = 2;
					break;
				case 7:
					xPos -=2;
					yPos -=2;
					war = 3;
					break;

			}



			//死亡時の回転処理
			if(deathFlag){
				// Tilt grows as the count falls, for example count 10 gives 0 degrees and count 0
				// gives 100; the x/y shifts scale the same way (row 0: x +7.3 at count 10, up to
				// +80.3 at count 0).
				int ang = 100-(10*deathMotionCount);
				if(war == 0){
					xPos += 80.3f-(7.3f*deathMotionCount);
					yPos += 15.4f-(1.4f*deathMotionCount);
				}else if(war == 1){
					xPos -= 44-(4*deathMotionCount);
					yPos += 57.2-(5.2f*deathMotionCount);
					ang = -ang;
				}else{
					// Directions 6 and 7 fall back to row 0, so the death pose always uses a
					// side-facing sprite.
					war = 0;
				}
				matrix.setTranslate(xPos, yPos);
				// Rotation pivots at (40,40) inside the bitmap, after translating to the screen
				// position.
				matrix.preRotate(ang, 40, 40);
				if(deathMotionCount > 0)	deathMotionCount--;
				canvas.drawBitmap(chrImg[war][0], matrix, null);//キャラ画像描画

			}else{
				canvas.drawBitmap(chrImg[war][anime], xPos, yPos, null); //キャラ画像描画


				drawShield(tmpX, tmpY, canvas);
			}
		}
	}

	private void drawShield(float tmpX, float tmpY, Canvas canvas) {
		// The local variable shadows the field and holds the same paint.
		Paint shieldPaint = this.shieldPaint;
		//シールド円
		if(shield > 0) {
			// Level 1 uses the small set shifted 5 down; higher levels use shieldImg2 shifted 15
			// up. In both cases the default branch also covers direction 7 and any value outside 0
			// to 6.
			if (shield == 1) {
				tmpY += 5;
				switch (direction) {
					case 0:
					case 1:
					case 2:
						canvas.drawBitmap(shieldImg[0], tmpX - 25, tmpY, shieldPaint);
						break;
					case 3:
					case 4:
					case 5:
						canvas.drawBitmap(shieldImg[1], tmpX + 50, tmpY, shieldPaint);
						break;
					case 6:
						canvas.drawBitmap(shieldImg[2], tmpX + 5, tmpY - 16, shieldPaint);
						break;
					case 7:
					default:
						canvas.drawBitmap(shieldImg[3], tmpX + 5, tmpY + 17, shieldPaint);
						break;
				}

			} else {
				tmpY += -15;
				switch (direction) {
					case 0:
					case 1:
					case 2:
						canvas.drawBitmap(shieldImg2[0], tmpX - 30, tmpY, shieldPaint);
						break;
					case 3:
					case 4:
					case 5:
						canvas.drawBitmap(shieldImg2[1], tmpX + 55, tmpY, shieldPaint);
						break;
					case 6:
						canvas.drawBitmap(shieldImg2[2], tmpX - 12, tmpY - 20, shieldPaint);
						break;
					case 7:
					default:
						canvas.drawBitmap(shieldImg2[3], tmpX - 12, tmpY + 48, shieldPaint);
						break;
				}

			}
		}
	}

	/* ****************
	 * ボス描画
	 * ****************
	 */
	public void drawBoss(float scrollX, float scrollY, int anime, Canvas canvas){

		//描画位置計算
		float xPos = pos.x - scrollX;
		float yPos = pos.y - scrollY;
		float tmpX = xPos;
		float tmpY = yPos;
		// The boss sprite is drawn 50 left and 95 up from pos; the +55 on the bars puts them 5
		// right of pos.x, at 115 and 107 above pos.y.
		yPos -= 95;
		xPos -= 50;
		int war = 0;

		//バー描画位置計算
		actBar.draw(xPos+55, yPos-20, actPercent, canvas);
		hpBar.draw(xPos+55, yPos-12, hpPercent, canvas);

		//ジャンプ中は固定画像
		if(jumpFlag > 0){
			anime = 1;
		}
		//向き別に画像切り替え
			switch(direction){
				case 0:
				case 1:
				case 2:
					war = 0;
					if(atkMotionCount > 0){
						atkMotionCount--;
						anime = 4 - (atkMotionCount/2);
					}
					break;
				case 3:
				case 4:
				case 5:
					war = 1;
					if(atkMotionCount > 0){
						atkMotionCount--;
						anime = 4 - (atkMotionCount/2);
					}
					break;
				case 6:
					war = 2;
					break;
				case 7:
					war = 3;
					break;
			}


		//死亡時の回転処理
		if(deathFlag){
			int ang = 100-(10*deathMotionCount);
			matrix.setTranslate(xPos, yPos);
			matrix.preRotate(ang, 40, 40);
			if(deathMotionCount > 0)	deathMotionCount--;
			canvas.drawBitmap(chrImg[war][0], matrix, null);//キャラ画像描画

		}else{

			//被ダメカウント
			if(dmgMotionCount > 0){
				dmgMotionCount--;
				canvas.drawBitmap(chrImg[3][2], xPos, yPos, dmgPaint);//キャラ画像描画
			}else{
				if(stopFlag){
					canvas.drawBitmap(chrImg[3][2], xPos, yPos, blackPaint);
				}else{
					canvas.drawBitmap(chrImg[war][anime], xPos, yPos, null);//キャラ画像描画
				}

			}

				// The boss shield is placed 40 higher than the unit anchor.
				drawShield(tmpX, tmpY - 40, canvas);

		}
	}

	/* ****************
	 * モブ描画
	 * ****************
	 */
	public void drawMob(float scrollX, float scrollY, int anime, Canvas canvas){

		//描画位置計算
		float xPos = pos.x - scrollX;
		float yPos = pos.y - scrollY;
		float tmpX = xPos;
		float tmpY = yPos;
		// The mob sprite is drawn 10 left and 15 up from pos; unlike the boss, the mob has no
		// stopped-pose branch.
		yPos -= 15;
		xPos -= 10;
		int war = 0;

		//バー描画位置計算
		actBar.draw(xPos+15, yPos-20, actPercent, canvas);
		hpBar.draw(xPos+15, yPos-12, hpPercent, canvas);

		//ジャンプ中は固定画像
		if(jumpFlag > 0){
			anime = 1;
		}
		//向き別に画像切り替え
			switch(direction){
				case 0:
				case 1:
				case 2:
					war = 0;
					if(atkMotionCount > 0){
						atkMotionCount--;
						anime = 4 - (atkMotionCount/2);
					}
					break;
				case 3:
				case 4:
				case 5:
					war = 1;
					if(atkMotionCount > 0){
						atkMotionCount--;
						anime = 4 - (atkMotionCount/2);
					}
					break;
				case 6:
					war = 2;
					break;
				case 7:
					war = 3;
					break;
			}

		//死亡時の回転処理
		if(deathFlag){
			int ang = 100-(10*deathMotionCount);
			matrix.setTranslate(xPos, yPos);
			matrix.preRotate(ang, 40, 40);
			if(deathMotionCount > 0)	deathMotionCount--;
			canvas.drawBitmap(chrImg[war][0], matrix, null);//キャラ画像描画

		}else{

			//被ダメカウント
			if(dmgMotionCount > 0){
				dmgMotionCount--;
				canvas.drawBitmap(chrImg[3][2], xPos, yPos, dmgPaint);//キャラ画像描画
			}else{
				canvas.drawBitmap(chrImg[war][anime], xPos, yPos, null);//キャラ画像描画
			}

			drawShield(tmpX, tmpY, canvas);

		}
	}

	public void drawRadar(Canvas canvas){
		drawRadar(radarPaint, canvas);
	}

	public void targetDrawRadar(Canvas canvas){
		drawRadar(targetRadarPaint, canvas);
	}

	/**
	 * The minimap starts at (380,20) and scales world coordinates by 1/8. For example, a non-boss
	 * unit at (800,400) is drawn at (380+105, 20+55) = (485,75) with radius 8; the boss uses a
	 * +100 centre offset and radius 12.
	 */
	private void drawRadar(Paint paint, Canvas canvas){
		float xPos = 380;
		float yPos = 20;
		if(idx == 4){
			xPos += (pos.x + 100) * 0.125f;
			yPos += (pos.y + 100) * 0.125f;
			canvas.drawCircle(xPos,yPos , 12, paint);
		}else{
			xPos += (pos.x + 40) * 0.125f;
			yPos += (pos.y + 40) * 0.125f;
			canvas.drawCircle(xPos,yPos , 8, paint);
		}
	}

	//炎の位置を回転させる
	public void upDateFire2(){
		int ang = angle;
		double MATH_PI = 3.1415926535897932384626433832795;
		int MAX_FIRE = firePos.size();
		for(int c = 0; c < MAX_FIRE; c += 1){
			// Fire c sits on a circle of radius 70*(c+1); for example, at angle 90 fire 1 is about
			// (0,140).
			int pow = (c * 70) + 70;
			float xMove = (float) (Math.cos(ang * MATH_PI / 180) * pow);
			float yMove =  (float) (Math.sin(ang * MATH_PI / 180) * pow);
			firePos.get(c).set(xMove,yMove);
		}
		// The angle advances after the offsets are set, so this call's positions use the old
		// angle; after 360 it wraps to 0, which means both 360 and 0 are drawn once.
		ang += 5;
		if(ang > 360){
			ang = 0;
		}
		angle = ang;
	}

	/* ****************
	 * ブロック描画
	 * ****************
	 */
	public void drawBlock(float scrollX, float scrollY, Canvas canvas){

		//描画位置計算
		float xPos = pos.x - scrollX;
		float yPos = pos.y - scrollY;

		//画面圏外はやらない
		if(xPos < -80 || xPos > 800){
			return;
		}
		if(yPos < -80 || yPos > 1350)		return;

		//パーティクル
		if(kind == 18){
			Bitmap bmp = fire2Img;
			// Fires are drawn from pos plus 10, plus each rotating offset, and before the block,
			// so the block image draws over them.
			float tmpX = xPos + 10;
			float tmpY = yPos + 10;
			int MAX_FIRE = firePos.size();
			for(int c = 0; c < MAX_FIRE; c += 1){
				float cp1 = tmpX + firePos.get(c).x;
				float cp2 = tmpY + firePos.get(c).y;
				canvas.drawBitmap(bmp, cp1, cp2, null);
			}
		}

		canvas.drawBitmap(blockImg[animeNum], xPos, yPos, blockPaint);
	}

	/* ****************
	 * ユニット背面描画
	 * ****************
	 */
	public void drawUnitBack(float scrollX, float scrollY, Bitmap bmp, Canvas canvas){

		float xPos = pos.x - 40 - scrollX;
		float yPos = pos.y - 40 - scrollY;

		canvas.drawBitmap(bmp, xPos, yPos, null);
	}

	/* ****************
	 * ボス背面描画
	 * ****************
	 */
	public void drawUnitBackBoss(float scrollX, float scrollY, Bitmap bmp, Canvas canvas){

		float xPos = pos.x - 120 - scrollX;
		float yPos = pos.y - 170 - scrollY;

		canvas.drawBitmap(bmp, xPos, yPos, null);
	}

	/* ****************
	 * モブ背面描画
	 * ****************
	 */
	public void drawUnitBackMob(float scrollX, float scrollY, Bitmap bmp, Canvas canvas){

		float xPos = pos.x - 40 - scrollX;
		float yPos = pos.y - 55 - scrollY;

		canvas.drawBitmap(bmp, xPos, yPos, null);
	}

	/**
	 * Returns a new rect each call. The boss gets a fixed 140x160 box. Mobs (idx 5 or 6) are inset
	 * 20 on each side and shifted 5 up. Other units are inset 25 and 10; for example, width 80 and
	 * height 80 gives x from pos.x+25 to pos.x+55 and y from pos.y+10 to pos.y+70.
	 */
	public RectF getDamageRect(){
		RectF rect = new RectF();
		if(idx == 4){
			rect.left = pos.x - 30;
			rect.top = pos.y - 90;
			rect.right = pos.x + 110;
			rect.bottom = pos.y + 70;
		}else if(idx == 5 || idx == 6){
			float tmp = 20;
			float tmp2 = 5;
			rect.left = pos.x + tmp;
			rect.top = pos.y - tmp2;
			rect.right = pos.x + width - tmp;
			rect.bottom = pos.y + height - tmp2;
		}else{
			float tmp = 25;
			float tmp2 = 10;
			rect.left = pos.x + tmp;
			rect.top = pos.y + tmp2;
			rect.right = pos.x + width - tmp;
			rect.bottom = pos.y + height - tmp2;
		}
		return rect;
	}

	/**
	 * Uses movePos rather than pos; the sides are inset 20 and the top 5, but the bottom keeps the
	 * full height.
	 */
	public RectF getUnitMoveRect(){
		RectF rect = new RectF();
		float tmp = 20;
		float tmp2 = 5;
		rect.left = movePos.x + tmp;
		rect.top = movePos.y + tmp2;
		rect.right = movePos.x + width - tmp;
		rect.bottom = movePos.y + height;

		return rect;
	}

	public RectF getBlockRect(){
		RectF rect = new RectF();
		rect.left = pos.x;
		rect.top = pos.y;
		rect.right = pos.x + width;
		rect.bottom = pos.y + height;
		return rect;
	}

	/**
	 * Same as getBlockRect but extended 160 upward.
	 */
	public RectF getBossThunderRect(){
		RectF rect = new RectF();
		rect.left = pos.x;
		rect.top = pos.y - 160;
		rect.right = pos.x + width;
		rect.bottom = pos.y + height;
		return rect;
	}

	/**
	 * Extends 160 left and up and 240 right and down from pos, a 400x400 area.
	 */
	public RectF getBoss160Rect(){
		RectF rect = new RectF();
		rect.left = pos.x - 160;
		rect.top = pos.y - 160;
		rect.right = pos.x + 240;
		rect.bottom = pos.y + 240;
		return rect;
	}

	/**
	 * Extends 100 left and up and 180 right and down, a 280x280 area.
	 */
	public RectF getBossBombRect(){
		RectF rect = new RectF();
		rect.left = pos.x - 100;
		rect.top = pos.y - 100;
		rect.right = pos.x + 180;
		rect.bottom = pos.y + 180;
		return rect;
	}

	/* ****************
	 * ユニットの描画範囲取得メソッド
	 * ****************
	 */
	public RectF getDrawRect(float scrollX, float scrollY){
		RectF rect = new RectF();
		if(idx == 4){
			rect.left = pos.x - 40 - scrollX;
			rect.top = pos.y - 90 - scrollY;
			rect.right = pos.x + 120 - scrollX;
			rect.bottom = pos.y + 80 - scrollY;
		}else{
			//クリップする範囲は、可視左右に(画像サイズ+20)画素です。
			int addVar = 20;
			rect.left = pos.x - addVar - scrollX;
			rect.top = pos.y - addVar - scrollY;
			rect.right = pos.x + width + addVar - scrollX;
			rect.bottom = pos.y + height + addVar - scrollY;
		}
		return rect;
	}

	//炎の範囲
	public boolean isFire2Dmg(DataUnit unit){
		boolean retBool = false;
		RectF clRect = unit.getDamageRect();
		float w = 60;
		float h = 60;
		float x,y;
		x = pos.x;
		y = pos.y;
		int MAX_FIRE = firePos.size();
		for(int c = 0; c < MAX_FIRE; c += 1){
			float cp1 = x + firePos.get(c).x;
			float cp2 = y + firePos.get(c).y;
			RectF tmpCl =  new RectF(cp1, cp2, cp1 + w, cp2 + h);
			if(RectF.intersects(clRect, tmpCl)){
				retBool = true;
				break;
			}
		}
		return retBool;
	}

}
