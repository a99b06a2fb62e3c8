/*
 * Draws one step of a tutorial overlay: state picks the step, and draw dims the screen with
 * semi-transparent black, cuts holes for the message box and a target circle, oval or band, and
 * places an arrow bitmap on it. Unlike the per-draw sizes, the circle and arrow positions are
 * computed inside draw for each step, and loadBitmap only derives sizes from displayWidth. That
 * width must be set before loadBitmap runs, and loadBitmap must run before the first draw. Step 36
 * overwrites the shared circleRadius1 field, so later circle steps see the smaller radius until
 * loadBitmap runs again. onDraw draws one frame on demand; the surface callbacks do nothing.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("Instantiatable")
class SurfaceViewTuto2 extends SurfaceView implements SurfaceHolder.Callback {
	Context context;
	private SurfaceHolder mSurfaceHolder;
	private Resources r = this.getResources();
	private Bitmap bitmapDown;
	private Bitmap bitmapLeft;	
	Rect srcDown;
	Rect srcLeft;
	Rect dstDown;
	Rect dstLeft;
	Rect dstLeftSmall;
	/**
	 * Tutorial step drawn by draw. Only 3, 5, 6, 7, 10, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34
	 * and 36 draw anything; other values, including the initial 1, leave a cleared frame.
	 */
	int state = 1; 
	int displayWidth = 0;
	int displayHeight = 0;
	int messageWidth = 0;
	int messageHeight = 0;
	int messageLeft = 0;
	int messageRight = 0;
	int messageTop = 0;
	int messageBottom = 0;
	int arrowWidth = 0;
	int arrowHeight = 0;
	/**
	 * circleRadius1 sizes the circles of the upper-circle steps and circleRadius2 the footer
	 * circles.
	 */
	int circleRadius1 = 0;
	int circleRadius2 = 0;
	int buttonWidth = 0;
	int buttonHeight = 0;
	int footerWidth = 0;
	int footerHeight = 0;
	int headerHeight = 0;
	int imageViewHeight = 0;


	public SurfaceViewTuto2(Context context) {
		super(context);
		initSurfaceView(context);
	}

	public SurfaceViewTuto2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurfaceView(context);
	}

	public SurfaceViewTuto2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSurfaceView(context);
	}
	
	/**
	 * With displayWidth 1080 this yields arrowWidth and arrowHeight 154, footerWidth and
	 * buttonWidth 180, circleRadius1 166 and circleRadius2 144; it also restores circleRadius1
	 * after step 36 has shrunk it.
	 */
	public void loadBitmap(){
		this.bitmapDown = BitmapFactory.decodeResource(r, R.drawable.tuto_arrow_down);
		this.bitmapLeft = BitmapFactory.decodeResource(r, R.drawable.tuto_arrow_left);
		int w = bitmapDown.getWidth(); 
		int h = bitmapDown.getHeight();
		arrowWidth = (int)(displayWidth/7.0f);
		arrowHeight = arrowWidth;
		footerWidth = (int)(displayWidth/6.0f);
		buttonWidth = (int)(displayWidth/6.0f);
		circleRadius1 = (int)(displayWidth/6.5f);
		circleRadius2 = (int)(displayWidth/7.5f);
		srcDown = new Rect(0, 0, w, h);
		srcLeft = new Rect(0, 0, h, w);
		dstDown = new Rect(0, 0, arrowWidth, arrowHeight);
		dstLeft = new Rect(0, 0, arrowHeight, arrowWidth);
		dstLeftSmall = new Rect(0,0, (int)(arrowHeight*1.0), (int)(arrowWidth*1.0));
	}

	public void initSurfaceView(Context context) {
		this.mSurfaceHolder = getHolder();
		this.mSurfaceHolder.addCallback(this);
	}

	public void onDraw() {
		Canvas canvas = this.mSurfaceHolder.lockCanvas();
		draw(canvas);
		this.mSurfaceHolder.unlockCanvasAndPost(canvas);
	}
	
	public void draw(Canvas canvas) {
		// The first call draws the base view, and the transparent clear that follows wipes the
		// canvas so each frame shows only this step's overlay.
		super.draw(canvas);
		
		Paint paint = new Paint();
		Path path = new Path();
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		boolean mypageButton = false;
		boolean questButton = false;
		boolean footerButton = false;
		boolean storyButton = false;
		boolean gameButton = false;
		int top = 0;
		int bottom = 0;
		int arrowY = 0;
		int arrowX = 0;
		int arrowLeft = 0;
		int circleTop = 0;
		int circleLeft = 0;
		// Most cases only set a flag and positions for the if chain below; cases 6 and 16 draw
		// directly and set no flag.
		switch(state){
		case 3:
			// The circle's centre sits 0.6 message heights above messageTop and halfway across;
			// for messageTop 1200, messageHeight 300 and width 1080 that is (540, 1020).
			circleTop = (int)(messageTop-messageHeight*0.6f);
			circleLeft = (int)(displayWidth*0.5); 
			mypageButton = true;
			break;
		case 5:
			// For quest steps circleTop is the oval's top edge, not a centre; offsets of 70, 188
			// and 306 dp below the header stack three slots 118 dp apart.
			circleTop = headerHeight+Util.dipToPx(context,70);
			questButton = true;
			break;
		case 6:
			int right;
			{
			top = messageBottom + 5;
			// Keeps the frame's right edge 10 pixels in from the display edge, mirroring the left
			// edge at 10.
			right = displayWidth - 10;
			bottom = messageBottom + (int)(imageViewHeight/7.7) + 10;
			paint.setColor(0xFFEC008C);
			path.addRect(10, top, right, bottom, Path.Direction.CW);
			path.addRect(25, top+15, right-15, bottom-15, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			}
			break;
		case 7:
			top = messageBottom + (int)(imageViewHeight/4.8);
			bottom = messageBottom + (int)(imageViewHeight/2.7);
			arrowX = (int)(displayWidth/2.4);
			storyButton = true;
			break;
		case 10:
			top = messageBottom + (int)(imageViewHeight/2.8);
			bottom = messageBottom + (int)(imageViewHeight/1.92);
			arrowX = (int)(displayWidth/1.9);
			storyButton = true;
			break;
		case 14:
			top = messageBottom + (int)(imageViewHeight/1.97);
			bottom = messageBottom + (int)(imageViewHeight/1.5);
			arrowX = (int)(displayWidth/1.3);
			storyButton = true;
			break;
		// メッセージ下の4項目それぞれに矢印を描く
		case 16:
			paint.setColor(0x88000000);
			path.addRect(0, 0, displayWidth, messageBottom, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			int aX = (int)(displayWidth/1.27);
			int bY = Util.dipToPx(context,60);
			int bY2 = (int)(bY/2.0);
			int aY2 = (int)((this.arrowHeight * 1.0)/2.0);
			int boukenHeight = displayHeight - messageBottom;
			int top2 = (boukenHeight - (bY * 4))/2;
			int aY = messageBottom + top2 + bY2 - aY2;
			canvas.drawPath(path, paint);
			canvas.translate(aX, aY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeftSmall, null);
			canvas.translate(0, bY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeftSmall, null);
			canvas.translate(0, bY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeftSmall, null);
			canvas.translate(0, bY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeftSmall, null);	
			break;
		case 18:
			// footerWidth is a sixth of displayWidth here, so 0.5 centres the circle on the first
			// footer slot.
			circleLeft = (int)(footerWidth*0.5); 
			footerButton = true;
			break;
		case 20:
			circleTop = (int)(messageTop-messageHeight*0.6f);
			circleLeft = (int)(displayWidth*0.5); 
			mypageButton = true;
			break;
		case 22:
			circleTop = headerHeight+Util.dipToPx(context,188);
			questButton = true;
			break;
		case 24:
			gameButton = true;
			break;
		case 26:
			circleLeft = (int)(footerWidth*0.5); 
			footerButton = true;
			break;
		case 28:
			circleTop = (int)(messageTop-messageHeight*0.6f);
			circleLeft = (int)(displayWidth*0.5); 
			mypageButton = true;
			break;
		case 30:
			circleTop = headerHeight+Util.dipToPx(context,306);
			questButton = true;
			break;
		case 32:
			gameButton = true;
			break;
		case 34:
			circleLeft = (int)(footerWidth*0.5); 
			footerButton = true;
			break;
		case 36:
			// The circle sits 1.3 footer heights above the bottom at 5.72 footer widths across
			// (1029 for width 1080); its radius becomes 0.6 of circleRadius2 (86 for 144), and
			// this persists in circleRadius1 for later steps.
			circleTop = (int)(displayHeight-footerHeight*1.3);
			circleLeft = (int)(footerWidth*5.72); 
			circleRadius1 = (int)(this.circleRadius2*0.6);
			mypageButton = true;
			break;
		default:
			break;
		}
		
		// 画面全体を暗くし、メッセージと対象部分だけ穴をあける
		int arrowTop;
		if(mypageButton){
			// The arrow's bottom ends half an arrow above the circle centre; circleTop 1020 and
			// arrowHeight 154 put its top at 789.
			arrowTop = (int)(circleTop-this.arrowHeight*1.5); 
			arrowLeft = circleLeft - arrowWidth/2; 
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			// Extends the message hole one pixel below messageBottom.
			path.addRect(messageLeft, messageTop, messageRight, messageBottom+1, Path.Direction.CCW);
			path.addCircle(circleLeft, circleTop, circleRadius1, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			canvas.translate(arrowLeft, arrowTop);
			canvas.drawBitmap(this.bitmapDown, srcDown, dstDown, null);
		}else if(questButton){
			// The quest step cuts no message hole, so the message box stays dimmed; the arrow's
			// top starts half an arrow above the oval's top edge, so it overlaps that edge.
			circleLeft = (int)(displayWidth*0.5); 
			arrowTop = (int)(circleTop-this.arrowHeight*0.5);
			arrowLeft = circleLeft - arrowWidth/2; 
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			int imageWidth = Util.dipToPx(context, 280); // ovalWidth
			// Centres the 280 dp oval horizontally; it is 98 dp tall below circleTop.
			int ovalLeft = (displayWidth - imageWidth) / 2;
			int ovalRight = ovalLeft + imageWidth;
			int ovalBottom = circleTop + Util.dipToPx(context, 98); // ovalHeight
			RectF rectF = new RectF(ovalLeft, circleTop, ovalRight, ovalBottom);
			path.addOval(rectF, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			canvas.translate(arrowLeft, arrowTop);
			canvas.drawBitmap(this.bitmapDown, srcDown, dstDown, null);
		}else if(footerButton){
			
			arrowLeft = circleLeft - arrowWidth/2; 
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom+1, Path.Direction.CCW);
			// The circle is centred in the footer's height at the slot chosen by circleLeft.
			path.addCircle(circleLeft, displayHeight-footerHeight/2, circleRadius2, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			// The arrow's bottom ends a tenth of an arrow height above the footer's top.
			canvas.translate(arrowLeft, displayHeight-footerHeight-(int)(arrowHeight*1.1));
			canvas.drawBitmap(this.bitmapDown, srcDown, dstDown, null);
		}else if(storyButton){
			// Centres the left-pointing arrow vertically in the highlighted band.
			arrowY = top + ((bottom-top)/2 - arrowWidth/2);
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom+1, Path.Direction.CCW);
			path.addRect(0, top, displayWidth, bottom, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			canvas.translate(arrowX, arrowY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeft, null);
		}else if(gameButton){
			// The band is the button row just above the footer, and the arrow starts two thirds
			// across.
			top = displayHeight - footerHeight - buttonHeight;
			bottom = displayHeight - footerHeight;
			arrowY = top + ((bottom-top)/2 - arrowWidth/2);
			arrowX = (int)(displayWidth / 1.5); 
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom+1, Path.Direction.CCW);
			path.addRect(0, top, displayWidth, bottom, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			canvas.translate(arrowX, arrowY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeft, null);
		}
	}

	/**
	 * Surface lifecycle events trigger no drawing; frames come only from onDraw.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
}
