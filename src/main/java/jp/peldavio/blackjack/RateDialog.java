/*
 * Dialog that renders MenuScreen's help text as HTML inside a scroll view, with a close button
 * below it. Its title and button label come from the activity's language setting, "ja" or "en".
 * All sizes are fractions of MenuScreen's screen width and height.
 */
package jp.peldavio.blackjack;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RateDialog extends Dialog implements View.OnClickListener {

	Dialog dialog;
	MenuScreen mMenuScreen;

	private Context mContext;
	private Button mCloseButton;

	int dialogKind;

	public RateDialog(Context context, MenuScreen activity, int kind) {
		super(context);
		mContext = context; //Contextを保存
		mMenuScreen = activity;
		dialogKind = kind;
	}

	//ダイアログの設定
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any language other than "ja" or "en" leaves the title and the button label unset.
		if(mMenuScreen.mActivity.GetLang().equals("ja")) {
			setTitle("ルール説明");
		} else if(mMenuScreen.mActivity.GetLang().equals("en")) {
			setTitle("Rule");
		}
		ScrollView sv = new ScrollView(mContext);
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		// テキスト生成（HTMLを適用）
		TextView tv = new TextView(mContext);
		tv.setText(Html.fromHtml(mMenuScreen.helpText));

		//フォント大きさ指定
		tv.setTextSize(16 * mMenuScreen.mScaleWidth);
		
		//スクロールできる要素の大きさ調整
		float scrollItemWidth = mMenuScreen.mScreenWidth / 1.3f;
		// Example: a 1280 by 720 screen gives a text area of about 984 by 360, 1280 / 1.3 wide and
		// half the height.
		float scrollItemHeight = mMenuScreen.mScreenHeight - (mMenuScreen.mScreenHeight / 2.0f);
		
		//テキストをスクロールできるように
		sv.addView(tv);

		ll.addView(sv, createParam((int)scrollItemWidth, (int)scrollItemHeight));

		// ボタン類作成
		mCloseButton = new Button(mContext);
		if(mMenuScreen.mActivity.GetLang().equals("ja")) {
			mCloseButton.setText("閉じる");
		} else if(mMenuScreen.mActivity.GetLang().equals("en")) {
			mCloseButton.setText("Close");
		}
		
		mCloseButton.setOnClickListener(this); //ボタンリスナー登録

		//項目を中央寄せする
		ll.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);

		// Example: on a 1280 by 720 screen the button is about 426 wide and 120 high.
		float itemWidth = mMenuScreen.mScreenWidth / 3.0f;
		float itemHeight = (mMenuScreen.mScreenHeight / 6.0f);

		ll.addView(mCloseButton, createParam((int)itemWidth, (int)itemHeight)); //ボタン配置

		setContentView(ll);
	}


	private LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}

	@Override
	public void onClick(View v) {
		// The dialog is the listener only for the close button, and this check keeps any other
		// view from dismissing it.
		if(v == mCloseButton) {
			dismiss();
		}
	}
}
