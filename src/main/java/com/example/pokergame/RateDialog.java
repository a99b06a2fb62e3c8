/*
 * Shows the game's rules in a dialog: a WebView that loads a rules page for the activity's
 * language, placed above a close button. Both views are sized from the GameScreen's screen
 * dimensions. The language code chooses the title and button text for ja or en and is passed as
 * the lang query parameter.
 */
package com.example.pokergame;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class RateDialog extends Dialog implements View.OnClickListener{
	
	private final int WC = LayoutParams.WRAP_CONTENT;
	private Context mContext;
	private Button mCloseButton;
	private WebView mHelpView;
	
	GameScreen mGameScreen;

	public RateDialog(Context context, GameScreen gamescreen) {
		super(context);
		mContext = context;
		mGameScreen = gamescreen;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		

		// Any language other than ja or en leaves the title and button text unset.
		if(mGameScreen.mActivity.lang.equals("ja")){
			setTitle("ルール説明");
		}
		else if(mGameScreen.mActivity.lang.equals("en")){
			setTitle("rule");
		}

		
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		mHelpView = new WebView(mContext);
		mHelpView.loadUrl("http://pokergame.example/api/p_exp.php?lang="+mGameScreen.mActivity.lang);
		// Example: on a 1300x800 screen the WebView is 1000x400 (width/1.3, half the height) and
		// the button is 433x133 (a third of the width, a sixth of the height).
		float w = mGameScreen.mScreenWidth/1.3f;
		float h = mGameScreen.mScreenHeight-mGameScreen.mScreenHeight/2.0f;
		ll.addView(mHelpView, createParam((int)w, (int)h));

		mCloseButton = new Button(mContext);
		if(mGameScreen.mActivity.lang.equals("ja")){
			mCloseButton.setText("閉じる");
		}
		else if(mGameScreen.mActivity.lang.equals("en")){
			mCloseButton.setText("close");
		}
		mCloseButton.setOnClickListener(this);
		w = mGameScreen.mScreenWidth/3.0f;
		h = mGameScreen.mScreenHeight/6.0f;
		ll.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		ll.addView(mCloseButton, createParam((int)w, (int)h));
		setContentView(ll);

		
	}
	
	private LinearLayout.LayoutParams createParam(int width, int height) {
	  LinearLayout.LayoutParams param
	    = new LinearLayout.LayoutParams(width, height);
	  return param;
	}
	@Override
	public void onClick(View v){
		// The dialog is dismissed only when the click comes from the close button.
		if(v == mCloseButton){
			dismiss();
		}

	}

}
