/*
 * Draws the game screen and its status overlays on a View redrawn by a background thread about
 * every 30 ms. run only posts invalidations. onDraw paints black, lets the contents view draw and
 * then process, and overlays the console-log and connection-status bitmaps when the console is on.
 * While the activity is not in game, it also shows pulsing loading or connection text. onLayout
 * builds the paints and bitmaps and sets the screen rectangle, and onDraw does nothing until that
 * rectangle exists. Touches go to the contents view, and onDestroy stops the thread.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class TacticsBossMainView extends View implements Runnable {
	
	private TacticsBossMainActivity _activity;
	private TacticsBossContentsView _contents_view;
	
	private Paint _init_paint;
	private Paint _comm_init_paint;
	private Paint _comm_conncted_direct;
	private Paint _comm_conncted_relay;
	private Paint _loading_paint;
	private Paint _console_paint;
	private Paint _conn_status_paint;
    private Paint _console_view_paint;
    private Paint _conn_status_view_paint;

    /**
     * Text size for both console and connection-status text, also used as the console's line
     * spacing.
     */
    private int _console_font_size;
    /**
     * Overlay level 0 to 3, multiplied by 80 into the alpha of both overlay bitmaps; 0 makes them
     * invisible.
     */
    private int _console_alpha;
	private String _init_text;
	private String _comm_init_text;
	private String _comm_initing_text;
	private String _comm_inited_text;
	private String _loading_text;
	
	private Rect _screen_rect;
	
	/**
	 * Gates both addConsoleLog and the drawing of the two overlays.
	 */
	private boolean _console_switch;
	private Bitmap _console_log_view;
	private Bitmap _conn_status_view;
	/**
	 * Ring buffer of 55 lines; _console_log_index counts every line ever added and picks the slot
	 * modulo the length.
	 */
	private String[] _console_log;
	private int _console_log_index;
	
	private Thread _update_thread;
	
	/**
	 * volatile so the update thread sees the stop request that onDestroy makes from another
	 * thread.
	 */
	private volatile boolean _exit_switch;
	
    public TacticsBossMainView(TacticsBossMainActivity activity) {
        super(activity);
        
        this._activity = activity;
        
        this._console_font_size = 20;
        this._console_paint = new Paint();
        this._console_paint.setARGB(255, 255, 255, 255);
        this._console_paint.setStyle(Paint.Style.FILL);
        this._console_paint.setTextSize(this._console_font_size);
        this._conn_status_paint = new Paint();
        this._conn_status_paint.setARGB(255, 255, 255, 255);
        this._conn_status_paint.setStyle(Paint.Style.FILL);
        this._conn_status_paint.setTextSize(this._console_font_size);

        this._console_view_paint = new Paint();
        this._conn_status_view_paint = new Paint();
        this._console_switch = false;
        this._console_log = new String[55];
        this._console_log_index = 0;
        
        this._console_alpha = 0;
        this._console_view_paint.setAlpha(this._console_alpha * 80);
        this._conn_status_view_paint.setAlpha(this._console_alpha * 80);
        
        // Language 0 selects the Japanese texts, any other value the English ones.
        if (this._activity.getLang() == 0) {
        	this._init_text = "ゲーム初期化中";
        	this._loading_text = "データ読み込み中";
        	this._comm_init_text = "通信確立中...";
        	this._comm_initing_text = "接続中...";
        } else {
        	this._init_text = "Game Initing";
        	this._loading_text = "Data Loading";
        	this._comm_init_text = "Connecting...";
        	this._comm_initing_text = "Connecting";
        }
        this._comm_inited_text = "OK";
    }
    
    public TacticsBossMainActivity getMainActivity() {return this._activity;}
    
    /**
     * Lines are kept only while the console is on and the view is live, each prefixed with the app
     * time. The 56th line overwrites slot 0. updateConsole needs the console bitmap that onLayout
     * creates.
     */
    public void addConsoleLog(String item){
    	if(! this._exit_switch && this._activity != null && this._console_switch){
    		item = this._activity.getAppMS() + ":" + item;
	    	this._console_log[this._console_log_index % this._console_log.length] = item;
	    	this._console_log_index++;
	    	this.updateConsole();
        }
    }
    
    public TacticsBossContentsView getContentsView(){
        return this._contents_view;
    }
    public void setContentsView(TacticsBossContentsView contents_view){
    	this._contents_view = contents_view;
    }
    
    public void setFieldViewSize(int width, int height){
    	int remain_width = this._screen_rect.width() - width;
    	int field_left = remain_width / 2;
    }
    
	/**
	 * The wait is 30 ms minus the time since the previous iteration, clamped to 1..30; e.g. 12 ms
	 * elapsed gives an 18 ms sleep.
	 */
	public void run() {
		int frame_ms = 30;
		long prev_ms = this._activity.getAppMS();
		while(! this._exit_switch){
			long now = this._activity.getAppMS();
			this.postInvalidate();
			long past_ms = now - prev_ms;
			long wait_ms = frame_ms - past_ms;
			if(wait_ms < 1){
				wait_ms = 1;
			}
			if(wait_ms > frame_ms){
				wait_ms = frame_ms;
			}
			prev_ms = now;
			// Rechecked so a stop requested during this iteration skips the sleep.
			if(! this._exit_switch){
				try{Thread.sleep(wait_ms);} catch(Exception ex){}
			}
		}
	}
	@Override
	protected synchronized void onDraw(Canvas cv) {
	    if(this._screen_rect != null){
	    	cv.drawARGB(255, 0, 0, 0);
	    	
		    if(this._contents_view != null){this._contents_view.draw(cv);}
		    
		    if(this._console_switch && this._console_log_view != null){
			    cv.drawBitmap(this._console_log_view, 0, 0, this._console_view_paint);
		    }
		    
		    if(this._console_switch && this._conn_status_view != null){
			    // The status bitmap is cleared and redrawn every frame. Each connection gets a row
			    // 320 pixels from the right edge, from y 16 in 20-pixel steps, and the process
			    // counter sits further left. The bitmap is 80 pixels tall, so about four rows fit.
			    Canvas cva = new Canvas(this._conn_status_view);
			    cva.drawARGB(255, 0, 0, 0);
			    
			    int yy = 16;
			    
			    List<TacticsBossPlayerConnection> cl = this._activity.getConnectionList();
			    if(cl != null){
				    for(TacticsBossPlayerConnection c : cl){
				    	cva.drawText(c.PlayerID + ":" + c.Connection + "/" + c.Port, this.getWidth() - 320, yy, this._conn_status_paint);
				    	yy = yy + 20;
				    }
			    }
			    cva.drawText(this._activity.getConnProcessCounter() + ":", this.getWidth() - 460, 16, this._conn_status_paint);
			    cv.drawBitmap(this._conn_status_view, 0, 0, this._conn_status_view_paint);
		    }
		    
		    // Contents processing runs once per frame, after that frame is drawn.
		    if(this._contents_view != null){this._contents_view.process();}
		    
	    	if(! this._activity.isOnGame()){
		    	if(this._activity.isOnInit()){
			    	// 128 * sin(t / 1000) + 128 makes the text pulse with a period of about 6.3
			    	// seconds.
			    	this._loading_paint.setAlpha((int)(128 * Math.sin(this._activity.getAppMS() / 1000.0)) + 128);
		    		cv.drawText(this._loading_text, this._screen_rect.centerX(), this._screen_rect.height() / 3, this._loading_paint);
		    	}
		    	
		    	if(this._activity.isOnLoad()){
			    	this._init_paint.setAlpha((int)(128 * Math.sin(this._activity.getAppMS() / 1000.0)) + 128);
		    		cv.drawText(this._init_text, this._screen_rect.centerX(), this._screen_rect.height() / 3, this._init_paint);
		    	}
		    	
		    	if(this._activity.isConnecting()){
			    	int cy = this._screen_rect.centerY();
			    	this._init_paint.setAlpha((int)(128 * Math.sin(this._activity.getAppMS() / 1000.0)) + 128);
		    		cv.drawText(this._comm_init_text, this._screen_rect.centerX(), cy, this._init_paint);
		    		cy = cy + (int)(this._init_paint.getTextSize() * 1.2);
		    		
				    List<TacticsBossPlayerConnection> clist = this._activity.getPlayerConnectionList();
				    if(clist != null){
				    	for(TacticsBossPlayerConnection c : clist){
				    		// The local player and unlabeled entries are skipped. Connection state
				    		// 0 shows as connecting, 1 uses the light-blue direct paint, and any
				    		// other value uses the peach relay paint.
				    		if(c.PlayerID != this._activity.getPlayerID() && c.Label != null){
					    		if(c.Connection == 0){
				    				cv.drawText(c.Label + ":" + this._comm_initing_text, 0, cy, this._comm_init_paint);
				    				cy = cy + (int)(this._comm_init_paint.getTextSize() * 1.2);
				    				// continue skips the shared line advance below, since this
				    				// branch has already moved cy down.
				    				continue;
					    		} else if(c.Connection == 1){
					    			cv.drawText(c.Label + ":" + this._comm_inited_text, 0, cy, this._comm_conncted_direct);
				    			} else {
					    			cv.drawText(c.Label + ":" + this._comm_inited_text, 0, cy, this._comm_conncted_relay);
				    			}
					    		cy = cy + (int)(this._comm_init_paint.getTextSize() * 1.2);
				    		}
				    	}
				    }
		    	}
	    	}
	    }
	}

	/**
	 * Redraws all 55 slots in slot order, not time order, at y = (slot + 1) * 20 + 50, e.g. slot 0
	 * at 70 and slot 54 at 1150.
	 */
	private synchronized void updateConsole(){
		Canvas cv = new Canvas(this._console_log_view);
		cv.drawARGB(255, 0, 0, 0);
		
		for(int i=0; i < this._console_log.length; i++){
			if(this._console_log[i] != null){
		    	cv.drawText(this._console_log[i], 2, (i+1) * this._console_font_size + 50, this._console_paint);
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Paints are rebuilt on every layout with text sizes scaled to the width. A width of 1080
		// gives 78 for the large texts (width / 14 + 1) and 46 for the connection list (width / 24
		// + 1).
		int width = right - left;
		int height = bottom - top;
		if(width > 0 && height > 0){
			this._init_paint = new Paint();
			this._init_paint.setTextSize((width / 14) + 1);
			this._init_paint.setARGB(255, 255, 255, 255);
			this._init_paint.setStyle(Paint.Style.FILL);
			this._init_paint.setTextAlign(Paint.Align.CENTER);
	
			this._loading_paint = new Paint();
			this._loading_paint.setTextSize((width / 14) + 1);
			this._loading_paint.setARGB(255, 255, 255, 255);
			this._loading_paint.setStyle(Paint.Style.FILL);
			this._loading_paint.setTextAlign(Paint.Align.CENTER);
			
			this._comm_init_paint = new Paint();
			this._comm_init_paint.setTextSize((width / 24) + 1);
			this._comm_init_paint.setARGB(255, 255, 255, 255);
			this._comm_init_paint.setStyle(Paint.Style.FILL);
			this._comm_init_paint.setTextAlign(Paint.Align.LEFT);
			
			this._comm_conncted_direct = new Paint();
			this._comm_conncted_direct.setARGB(255, 160, 192, 255);
			this._comm_conncted_direct.setStyle(Paint.Style.FILL);
			this._comm_conncted_direct.setTextSize((width / 24) + 1);
	
			this._comm_conncted_relay = new Paint();
			this._comm_conncted_relay.setARGB(255, 255, 192, 160);
			this._comm_conncted_relay.setStyle(Paint.Style.FILL);
			this._comm_conncted_relay.setTextSize((width / 24) + 1);
	
			// Both bitmaps are created only once, at the first nonzero size, and keep that size if
			// the view is later resized.
			if(this._console_log_view == null){
		        this._console_log_view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		        Canvas cv = new Canvas(this._console_log_view);
		        cv.drawARGB(255, 0, 0, 0);
			}
			
	        if(this._conn_status_view == null){
	        	this._conn_status_view = Bitmap.createBitmap(width, 80, Bitmap.Config.ARGB_8888);
			    Canvas cva = new Canvas(this._conn_status_view);
	        	cva.drawARGB(0, 0, 0, 0);
	        }
			
			// The activity is told the size on the first layout, and again only when the width or
			// height changes.
			if(this._screen_rect == null){
				this._screen_rect = new Rect(0, 0, width, height);
				this._activity.onMainViewSetted(width, height);
			} else if(width != this._screen_rect.width() || height != this._screen_rect.height()){
				this._screen_rect = new Rect(0, 0, width, height);
				this._activity.onMainViewSetted(width, height);
			}
		}
	}
    protected void onAttachedToWindow(){
    	// Starts the update thread only once for this view.
    	if(this._update_thread == null){
    		this._update_thread = new Thread(this);
    		this._update_thread.start();
    	}
    }
    
    /**
     * Always returns true so the whole gesture stays with this view; ACTION_CANCEL is handled as a
     * lift. A contents view must be set before the first touch.
     */
    public boolean onTouchEvent(MotionEvent event) {
      int x = (int)event.getX();
      int y = (int)event.getY();

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this._contents_view.onTouchDown(x, y);
          break;

        case MotionEvent.ACTION_MOVE:
            this._contents_view.onTouchMove(x, y);
          break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            this._contents_view.onTouchUp(x, y);
            break;
      }

      return true;
    }
    
    public void switchConsole(){
    	// Cycles 0, 1, 2, 3, 0, giving alphas 0, 80, 160, 240.
    	this._console_alpha = ++this._console_alpha % 4;
    	this._console_view_paint.setAlpha(this._console_alpha * 80);
    	this._conn_status_view_paint.setAlpha(this._console_alpha * 80);
    }

	public void onDestroy() {
		// Waits at most 100 ms for the update thread before dropping the references.
		this._exit_switch = true;
		try{this._update_thread.join(100);} catch(Exception ex){}
		this._activity = null;
		this._contents_view = null;
	}

}
