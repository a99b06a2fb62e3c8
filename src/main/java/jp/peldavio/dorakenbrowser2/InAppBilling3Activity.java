/*
 * Buys an in-app item, then reports the purchase to the server. onCreate reads url, sessionId and
 * customerId from the launching Intent. A buy button calls onClickBuy, which asks the billing
 * service to purchase the product named by the button's tag. On an OK response it posts the
 * session, customer id, purchase data and signature to url on a background thread, and shows the
 * server's answer when it returns.
 */
package jp.peldavio.dorakenbrowser2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * ゴールド購入 (アプリ内課金 v3): 購入できたら購入データを url (ContentsViewer の extra) へ送る
 */
public class InAppBilling3Activity extends Activity {

	String url, sessionId, customerId;
	TextView textViewBillingMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		sessionId = intent.getStringExtra("sessionId");
		customerId = intent.getStringExtra("customerId");
		Util.setLocale(getApplicationContext(), intent.getIntExtra("configLang", 0));
		setContentView(R.layout.activity_in_app_billing3);
		textViewBillingMessage = (TextView)findViewById(R.id.textViewBillingMessage);
		Util.sendAnalyticsClass(getApplication(), getClass().getSimpleName());
	}

	public void onClickBuy(View v) {
		// The button's tag must hold the product id as a String, because the cast fails for any
		// other type.
		Bundle result = InAppBillingService.purchase(3, getPackageName(), (String)v.getTag(), "inapp", customerId);
		// Any response code other than OK shows the unpaid message and sends nothing to the
		// server.
		if (result.getInt("RESPONSE_CODE") != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			textViewBillingMessage.setText(R.string.billing_unpaid);
			return;
		}
		final HashMap<String, String> args = new HashMap<String, String>();
		args.put("PHPSESSID", sessionId);
		args.put("customer_id", customerId);
		args.put("purchase_data", result.getString("INAPP_PURCHASE_DATA"));
		args.put("signature", result.getString("INAPP_DATA_SIGNATURE"));
		// Runs on the thread pool so this post does not queue behind other AsyncTasks, which
		// otherwise run one at a time.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Util.sendRequest(url, args);
			}
			@Override
			protected void onPostExecute(String answer) {
				// A null answer shows the unpaid message; any other answer shows the paid message
				// with the answer on the next line.
				textViewBillingMessage.setText(answer == null ? getString(R.string.billing_unpaid) : getString(R.string.billing_paid) + "\n" + answer);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onClickClose(View v) {
		finish();
	}
}
