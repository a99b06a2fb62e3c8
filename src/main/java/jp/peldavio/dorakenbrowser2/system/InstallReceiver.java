/*
 * Forwards every broadcast it receives, with the same context and intent, first to a new Adjust
 * referrer receiver and then to a new Tapjoy one.
 */
package jp.peldavio.dorakenbrowser2.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tapjoy.InstallReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

		//Adjust
		AdjustReferrerReceiver adBr = new AdjustReferrerReceiver();
        adBr.onReceive(context, intent);

        //Tapjoy
        InstallReferrerReceiver tpBr = new InstallReferrerReceiver();
        tpBr.onReceive(context, intent);

    }

}
