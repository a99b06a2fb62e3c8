/*
 * Shows the help page in a dialog: a WebView loads a remote page in the current language, with a
 * close button below it. The title and the button label come from MainActivity.instance, so the
 * activity must have run onCreate before this dialog is created. The close button only dismisses
 * the dialog.
 */
package com.example.slot_prot;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class RateDialog extends Dialog implements Button.OnClickListener {
    private Context mContext;

    private WebView mHelpView;
	private Button mCloseButton;
	
	public RateDialog(Context context){
		super(context);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(MainActivity.instance.getResourcesString(R.array.help_title_list));
        
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        mHelpView = new WebView(mContext);
        // The English page is selected by the lang=en query parameter. Any other language gets the
        // default page.
        if ("en".equals(MainActivity.instance.getLang())) {
        	mHelpView.loadUrl("http://slot-help.example/api/slot_exp.php?lang=en");
        } else {
        	mHelpView.loadUrl("http://slot-help.example/api/slot_exp.php");
        }
        ll.addView(mHelpView);
        
        mCloseButton = new Button(mContext);
        mCloseButton.setText(MainActivity.instance.getResourcesString(R.array.closeconfirm_title_list));
        mCloseButton.setOnClickListener(this);
        ll.addView(mCloseButton);
        
        setContentView(ll);
	}
	
    @Override
	public void onClick(View v) {
		// Only clicks on the close button dismiss the dialog.
		if(v == mCloseButton){
			dismiss();
		}
	}
}
