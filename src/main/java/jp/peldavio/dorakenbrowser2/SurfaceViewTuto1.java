/*
 * Draws one step of a tutorial overlay onto this surface: the field state picks the step, and draw
 * dims the screen with semi-transparent black, cuts holes for the message box and a target, then
 * places an arrow bitmap pointing at the target. The layout comes from package-visible size
 * fields. Nothing in this class assigns most of them; loadBitmap only fills in the sizes it
 * derives. So the display, footer and button sizes must be set before loadBitmap runs, and
 * loadBitmap must run before the first draw. onDraw locks the holder's canvas, runs draw and posts
 * one frame; the surface callbacks are empty, so frames appear only when onDraw is called.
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
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("Instantiatable")
class SurfaceViewTuto1 extends SurfaceView implements SurfaceHolder.Callback {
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
	 * Tutorial step drawn by draw. Only 3, 6, 7, 10, 14, 16, 18, 20, 24, 26, 28, 32, 34 and 36
	 * draw anything; any other value, including the initial 1, leaves a cleared frame.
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
	int arrowTop = 0;
	int arrowLeft = 0;
	/**
	 * circleTop is set once by loadBitmap, while circleLeft is rewritten by each circle step in
	 * draw.
	 */
	int circleTop = 0;
	int circleLeft = 0;
	int circleRadius = 0;
	int buttonWidth = 0;
	int buttonHeight = 0;
	int footerWidth = 0;
	int footerHeight = 0;
	int imageViewHeight = 0;


	public SurfaceViewTuto1(Context context) {
		super(context);
		initSurfaceView(context);
	}

	public SurfaceViewTuto1(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurfaceView(context);
	}

	public SurfaceViewTuto1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSurfaceView(context);
	}
	
	/**
	 * Decodes both arrow images and derives the sizes from displayWidth; with displayWidth 1080
	 * this gives arrowWidth and arrowHeight 154, footerWidth 216, buttonWidth 180 and circleRadius
	 * 144.
	 */
	public void loadBitmap(){
		this.bitmapDown = BitmapFactory.decodeResource(r, R.drawable.tuto_arrow_down);
		this.bitmapLeft = BitmapFactory.decodeResource(r, R.drawable.tuto_arrow_left);
		int w = bitmapDown.getWidth(); 
		int h = bitmapDown.getHeight();
		arrowWidth = (int)(displayWidth/7.0f);
		arrowHeight = arrowWidth;
		footerWidth = (int)(displayWidth/5.0f);
		buttonWidth = (int)(displayWidth/6.0f);
		circleRadius = (int)(displayWidth/7.5f);
		// The arrow's bottom edge sits at the top of the button row above the footer, and
		// circleTop is that row's vertical centre; footerHeight and buttonHeight are read here but
		// never assigned by this method.
		arrowTop = displayHeight - footerHeight - buttonHeight - arrowHeight;
		circleTop = displayHeight - footerHeight - buttonHeight/2;
		srcDown = new Rect(0, 0, w, h);
		// The down bitmap's width and height swapped; this covers the whole left bitmap only when
		// that image is the down image's size turned a quarter turn.
		srcLeft = new Rect(0, 0, h, w);
		dstDown = new Rect(0, 0, arrowWidth, arrowHeight);
		dstLeft = new Rect(0, 0, arrowHeight, arrowWidth);
		// The 1.0 factors give the same size as dstLeft.
		dstLeftSmall = new Rect(0,0, (int)(arrowHeight*1.0), (int)(arrowWidth*1.0));
	}

	public void initSurfaceView(Context context) {
		this.mSurfaceHolder = getHolder();
		this.mSurfaceHolder.addCallback(this);
	}

	/**
	 * Call only while the surface exists; each call draws exactly one frame from the current
	 * state.
	 */
	public void onDraw() {
		Canvas canvas = this.mSurfaceHolder.lockCanvas();
		draw(canvas);
		this.mSurfaceHolder.unlockCanvasAndPost(canvas);
	}
	
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		Paint paint = new Paint();
		Path path = new Path();
		// Wipes every pixel, including whatever super.draw painted, so each frame starts fully
		// transparent and nothing from an earlier step remains.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		boolean mypageButton = false;
		boolean footerButton = false;
		boolean storyButton = false;
		boolean gameButton = false;
		int top = 0;
		int bottom = 0;
		int arrowY = 0;
		int arrowX = 0;
		// Most cases only set a flag and positions for the if chain below; cases 6 and 16 draw
		// directly and set no flag, so nothing else is drawn for them.
		switch(state){
		case 3:
			// buttonWidth is a sixth of displayWidth, so factors 0.5, 4.5 and 5.5 centre the
			// circle on the first, fifth or sixth slot; with buttonWidth 180 the first is x 90.
			circleLeft = (int)(buttonWidth*0.5); 
			mypageButton = true;
			break;
		case 6:
			int right;
			{
			top = messageBottom + 5;
			right = (int)(displayWidth / 1.2);
			bottom = messageBottom + (int)(imageViewHeight/7.7) + 10;
			paint.setColor(0xFFEC008C);
			// Outer rectangle clockwise and inner one counter-clockwise cancel under the default
			// non-zero fill, leaving a magenta frame 15 pixels thick.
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
			arrowX = (int)(displayWidth/1.5);
			storyButton = true;
			break;
		// メッセージ下の4項目それぞれに矢印を描く
		case 16:
			paint.setColor(0x88000000);
			path.addRect(0, 0, displayWidth, messageBottom, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			// With displayHeight 1920, messageBottom 600, dipToPx returning 180 and arrowHeight
			// 154: boukenHeight 1320, top2 (1320-720)/2 = 300, aY 600+300+90-77 = 913, centring
			// the arrow in the first of four 180-pixel rows that are themselves centred below the
			// message.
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
			// Translations accumulate, so each one moves the next arrow down one further row.
			canvas.translate(0, bY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeftSmall, null);
			canvas.translate(0, bY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeftSmall, null);
			canvas.translate(0, bY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeftSmall, null);
			break;
		case 18:
			// footerWidth is a fifth of displayWidth, so 0.5 and 3.5 centre the circle on the
			// first and fourth footer slots.
			circleLeft = (int)(footerWidth*0.5); 
			footerButton = true;
			break;
		case 20:
			circleLeft = (int)(buttonWidth*5.5); 
			mypageButton = true;
			break;
		case 24:
			gameButton = true;
			break;
		case 26:
			circleLeft = (int)(footerWidth*0.5); 
			footerButton = true;
			break;
		case 28:
			circleLeft = (int)(buttonWidth*4.5); 
			mypageButton = true;
			break;
		case 32:
			gameButton = true;
			break;
		case 34:
			circleLeft = (int)(footerWidth*0.5); 
			footerButton = true;
			break;
		case 36:
			circleLeft = (int)(footerWidth*3.5); 
			footerButton = true;
			break;
		default:
			break;
		}
		// 画面全体を暗くし、メッセージと対象部分だけ穴をあける
		if(mypageButton){
			// Centres the arrow horizontally on the circle.
			arrowLeft = circleLeft - arrowWidth/2; 
			paint.setColor(0x88000000);

			// The clockwise full-screen rectangle with counter-clockwise holes leaves the holes
			// undimmed; where the message rectangle and circle overlap, the winding becomes -1 and
			// that area is dimmed again.
			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			path.addCircle(circleLeft, circleTop, circleRadius, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			canvas.translate(arrowLeft, arrowTop);
			canvas.drawBitmap(this.bitmapDown, srcDown, dstDown, null);
		}else if(footerButton){
			arrowLeft = circleLeft - arrowWidth/2; 
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			path.addCircle(circleLeft, displayHeight-footerHeight/2, circleRadius, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			// The arrow's bottom ends a tenth of an arrow height above the footer's top edge.
			canvas.translate(arrowLeft, displayHeight-footerHeight-(int)(arrowHeight*1.1));
			canvas.drawBitmap(this.bitmapDown, srcDown, dstDown, null);
		}else if(storyButton){
			// Centres the arrow vertically in the band; for top 800, bottom 1000 and arrowWidth
			// 154 it gives 800+100-77 = 823.
			arrowY = top + ((bottom-top)/2 - arrowWidth/2);
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			path.addRect(0, top, displayWidth, bottom, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			canvas.translate(arrowX, arrowY);
			canvas.drawBitmap(this.bitmapLeft, srcLeft, dstLeft, null);
		}else if(gameButton){
			// The band is the button row directly above the footer, and the arrow starts two
			// thirds of the way across.
			top = displayHeight - footerHeight - buttonHeight;
			bottom = displayHeight - footerHeight;
			arrowY = top + ((bottom-top)/2 - arrowWidth/2);
			arrowX = (int)(displayWidth / 1.5); 
			paint.setColor(0x88000000);

			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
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
