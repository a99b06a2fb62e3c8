/*
 * Draws a 5-row by 6-column grid of drop images on a SurfaceView, where each cell holds an int
 * index into the drop bitmaps. Callers change the grid through initDrops, setDrop and changeDrops,
 * read it through getDrop or the copy that getDrops returns, then call drawCanvas to repaint.
 * setSize must supply the cell width first, because each cell is drawn as a dropWidth square. The
 * value 99 marks an empty cell, and lock adds a dark overlay. The first frame is drawn when the
 * surface is created.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressLint("Instantiatable")
class SurfaceViewExt extends SurfaceView implements SurfaceHolder.Callback{

    /* Resources */
    private final Resources mResources = getResources();

    private final int row = 5;
    private final int col = 6;
    
    /**
     * Indexed as [row][col]. Until initDrops runs, every cell holds 0.
     */
    private int[][] drops = new int[row][col];

    /* SurfaceHolder */
    private SurfaceHolder mSurfaceHolder;
    /**
     * loadBitmap fills only slots 0 to 5.
     */
    private Bitmap[] mBitmaps = new Bitmap[10];
    private int dropWidth = 0;       // ドロップ1つ分の幅
    
    /* drop */
    private int deleteIndex = 99;
    
    /* 消去判定実行中ロック */
    private boolean lock = false;
    
	private Rect src;

    public SurfaceViewExt(Context context) {
        super(context);
        loadBitmap();
        initSurfaceView(context);

    }

    public SurfaceViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmap();
        initSurfaceView(context);
    }

    public SurfaceViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadBitmap();
        initSurfaceView(context);
    }
    
    public void setDeleteIndex(int _deleteIndex){
    	deleteIndex = _deleteIndex;
    }
    
    public void setSize(int _displayWidth,int _dropWidth){
    	dropWidth= _dropWidth;      
    }
    
    public void setLock(boolean _lock){
    	lock = _lock;
    }
    
    /**
     * Copies each row, so changes to the result do not reach the grid.
     */
    public int[][] getDrops(){
       	int [][] clone = new int[drops.length][];
    	for(int i=0; i < drops.length; i++) {	
    		clone[i] = new int[drops[i].length];
    		System.arraycopy(drops[i], 0, clone[i], 0, drops[i].length);
    	}
    	
    	return clone;
    }

    public void initDrops(){
        for(int i=0;i<row;++i){
        	for(int j=0;j<col;++j){
        		int index = getRandomIndex();            // ドロップの種類 0～5
                drops[i][j] = index;
        	}
        }
    }
	        
    /**
     * Swaps two cells. Passing the same cell twice leaves it unchanged.
     */
    public void changeDrops(int fromRow,int fromCol, int toRow,int toCol){
    	
    	int fromIndex = drops[fromRow][fromCol];
    	int toIndex = drops[toRow][toCol];
    	
    	drops[toRow][toCol] = fromIndex;
    	drops[fromRow][fromCol] = toIndex;
    	
    }
    
    public void setDrop(int row,int col,int index){
    	drops[row][col] = index;
    }
    
    public int getDrop(int row,int col){
    	return drops[row][col];
    }
    
    private void loadBitmap(){
        // リソースからBitmapを6つのインスタンスにデコード
        mBitmaps[0] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop0);
        mBitmaps[1] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop1);
        mBitmaps[2] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop2);
        mBitmaps[3] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop3);
        mBitmaps[4] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop4);
        mBitmaps[5] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop5);
        
        int w = mBitmaps[0].getWidth();
        int h = mBitmaps[0].getHeight();
        // Every bitmap is drawn from this one rectangle, taken from drop 0, so each image is
        // scaled as if it had drop 0's size.
        src = new Rect(0, 0, w, h);
    }

    public int getRandomIndex(){
    	// Math.random() returns a value in [0,1), so the product truncates to 0 through 5, one of
    	// the six loaded kinds.
    	int index = (int)(Math.random() * 6);
        return index;
    }

    private void initSurfaceView(Context context){
        // SurfaceViewのSurfaceHolderを取得
    	mSurfaceHolder = getHolder();
        // このSurfaceを管理するCallbackをセット
    	mSurfaceHolder.addCallback(this);
    }

    
    public void drawCanvas(){
    	// lockCanvas returns null when no surface exists, so call this only between surfaceCreated
    	// and surfaceDestroyed.
    	Canvas canvas = mSurfaceHolder.lockCanvas();
        draw(canvas);        // 描画の実行
        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void draw(Canvas canvas){

        // 背景を透過にする
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int dstLeft;
        int dstTop;
                
        Rect dst = null;
        
        for(int i=0;i<row;++i){
        	for(int j=0;j<col;++j){
        		int index = drops[i][j];
        		
        		// 何も無かったりデリートだったら描画しない
        		if(index==99 || (index > 99 && index <= deleteIndex) || index >= mBitmaps.length)continue;
        		
        	    // For example, cell (2,3) with dropWidth 100 covers left 300, top 200, right 400
        	    // and bottom 300.
        	    dstLeft = j*dropWidth;
                dstTop = i*dropWidth;

                dst = new Rect(dstLeft, dstTop, dstLeft + dropWidth, dstTop + dropWidth);

        		canvas.drawBitmap(mBitmaps[index], src, dst, null);
        	}
        }
        
        // ロック中ならロック表示
        if(lock){
        	// Black at alpha 0x3F darkens the whole grid by about a quarter while lock is set.
        	canvas.drawColor(0x3F000000);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawCanvas();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
