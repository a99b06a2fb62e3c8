// Stand-in for the Adjust SDK's install-referrer receiver (not served by any registry): keeps the referrer in prefs.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			context.getSharedPreferences("adjust", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
		}
	}
}
