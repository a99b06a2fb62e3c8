/*
 * Full-screen black container that shows a centred white status message, switches it to the
 * loading text when game loading starts and hides it when loading ends; on its first layout it
 * sizes that text from its width and tells the activity it is ready.
 */
package jp.peldavio.rtb_battle;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContentHolder extends FrameLayout {
	private MainActivity mActivity;
	private boolean mIsInited;
	private TextView mLoadingMessage;
	
	public ContentHolder( MainActivity activity ){
		super(activity);
		
		mActivity = activity;
		setBackgroundColor(0xFF000000);
		mLoadingMessage = new TextView(mActivity);
		mLoadingMessage.setTextColor(0xFFFFFFFF);
		mLoadingMessage.setText(mActivity.getString(R.string.connect_init_message));
		mLoadingMessage.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1,-1);
		addView(mLoadingMessage,messageParams);
	}

	public void onGameLoadingStart() {
		mLoadingMessage.setText(mActivity.getString(R.string.loading_message));
	}

	public void onGameLoadingEnd() {
		mLoadingMessage.setVisibility(View.GONE);
	}
	
	public void onLayout(boolean changed,int l, int t, int r, int b){
		super.onLayout(changed,l,t,r,b);
		
		if(!mIsInited){
			mIsInited = true;
			
			// テキストサイズ指定
			int text_size = (r - l) / 36 * 1;
			if( text_size < 12 ){
				text_size = 12;
			}
			if( text_size > 64 ){
				text_size = 64;
			}
			mLoadingMessage.setTextSize(text_size);

			mActivity.onContentHolderSetted(this);
		}
	}
	
	public void onDraw(Canvas cv){
		super.onDraw(cv);
	}
}
