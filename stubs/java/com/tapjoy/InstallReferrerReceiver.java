// Stand-in for the Tapjoy SDK's install-referrer receiver (not served by any registry): keeps the referrer in prefs.
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			context.getSharedPreferences("tapjoy", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
		}
	}
}
