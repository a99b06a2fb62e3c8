/*
 * Draws a rounded button filled with a vertical three-colour gradient and a two-layer outline. The
 * fill switches to a darker gradient while a touch that began on the button stays on it. touchUp
 * reports a click only when the press and the release are both inside the rectangle.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class LibButton {
	float round=20f;
	int[] colors={0xFF113867, 0xFF144170, 0xFF092031};
	int[] pushColors={0xFF091829, 0xFF032050, 0xFF041324};
	/**
	 * Shaders use absolute canvas coordinates, so setRect rebuilds both gradients whenever the
	 * rectangle changes.
	 */
	private Paint mButtonGradation=new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPushButtonGradation=new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint buttonStroke=new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint buttonStroke2=new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF mButtonRect;

	private boolean mPushColorFlag;

	public LibButton(RectF rect){
		setRect(rect);

		buttonStroke.setStrokeWidth(8.0f);
		buttonStroke.setColor(Color.rgb(255,255,255));
		buttonStroke.setStyle(Paint.Style.STROKE);

		buttonStroke2.setStrokeWidth(11.0f);
		buttonStroke2.setColor(Color.rgb(100,100,100));
		buttonStroke2.setStyle(Paint.Style.STROKE);
	}

	public void draw(Canvas c){
		if(mPushColorFlag){
			c.drawRoundRect(mButtonRect, round, round, mPushButtonGradation);
		}
		else{
			c.drawRoundRect(mButtonRect, round, round, mButtonGradation);
		}

		// The wide grey stroke goes under the narrower white one, so grey shows as an outer rim.
		c.drawRoundRect(mButtonRect, round, round, buttonStroke2);
		c.drawRoundRect(mButtonRect, round, round, buttonStroke);
	}

	public void touchMove(PointF fpos, PointF pos){
		if(mButtonRect.contains(fpos.x, fpos.y)&&mButtonRect.contains(pos.x, pos.y)){
			mPushColorFlag=true;
		}
		else{
			mPushColorFlag=false;
		}
	}

	public boolean touchUp(PointF fpos, PointF pos){
		mPushColorFlag=false;
		if(mButtonRect.contains(fpos.x, fpos.y)&&mButtonRect.contains(pos.x, pos.y)){
			return true;
		}
		return false;
	}

	public void setRect(RectF rect){
		mButtonRect=rect;
		mButtonGradation.setShader(
				new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,colors, null, Shader.TileMode.CLAMP));
		mPushButtonGradation.setShader(
				new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,pushColors, null, Shader.TileMode.CLAMP));
	}
}
