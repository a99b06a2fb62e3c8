/*
 * Holds one moving attack hitbox: its owner index, kind, direction, count, speed, bitmap and
 * position. upDate moves it one step, draw paints it offset by the scroll, and getRect gives an
 * inset collision box.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class DataAtk {//Unit.Main = Unit.Sub;する時はこのインスタンスはいらない　！！　っと

	int userIdx;
	boolean initFlag;
	int kind;
	int width;
	int height;
	int direction;
	int count;	//数字が０になると攻撃判定終わる
	float moveSpd;
	PointF pos = new PointF();	//移動計算用座標
	private RectF mRect = new RectF();

	//攻撃の画像、domainの関係上そのユニットが持っているものでいいや
	Bitmap img;
	Paint paint;

	public DataAtk(int userIdx, int kind, int direction, int count, float moveSpd, float x, float y, Bitmap img, Paint paint){

		this.userIdx = userIdx;
		this.kind = kind;

		// Any kind other than these leaves width and height at 0.
		if(kind <= 99){
			width = 80;
			height = 80;
		}else if(kind == 100){
			width = 140;
			height = 140;
		}else if(kind == 101){
			width = 260;
			height = 260;
		}

		this.direction = direction;
		this.count = count;
		this.moveSpd = moveSpd;
		pos.set(x,y);
		this.img = img;
		this.paint = paint;
	}

	/**
	 * Diagonal directions add moveSpd on both axes, so they cover about 1.41 times the distance
	 * per step. A direction outside 0 to 7 leaves pos unchanged.
	 */
	public void upDate(){

		float x = pos.x;
		float y = pos.y;

		if(direction == 0){
			x -= moveSpd;
		}else if(direction == 1){
			x -= moveSpd;
			y -= moveSpd;
		}else if(direction == 2){
			x -= moveSpd;
			y += moveSpd;
		}else if(direction == 3){
			x += moveSpd;
		}else if(direction == 4){
			x += moveSpd;
			y -= moveSpd;
		}else if(direction == 5){
			x += moveSpd;
			y += moveSpd;
		}else if(direction == 6){
			y -= moveSpd;
		}else if(direction == 7){
			y += moveSpd;
		}

		pos.set(x,y);
	}

	public void draw(float scrollX, float scrollY, Canvas canvas){

		float x = pos.x - scrollX;
		float y = pos.y - scrollY;

		canvas.drawBitmap(img, x, y, paint);
	}

	/**
	 * Reuses mRect, so each call overwrites the previous result. For example, kind 100 at (0,0)
	 * gives (10,10)-(130,130).
	 */
	public RectF getRect() {
		float hosei = 10.0f;

        mRect.left = pos.x +hosei;
        mRect.top = pos.y +hosei;

        mRect.right = pos.x + width -hosei;
        mRect.bottom = pos.y + height -hosei;

        return mRect;
    }
}
