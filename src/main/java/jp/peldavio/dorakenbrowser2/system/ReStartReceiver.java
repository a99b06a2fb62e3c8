/*
 * Starts NotificationService on any broadcast it receives while notifications are enabled in
 * config; otherwise it does nothing.
 */
package jp.peldavio.dorakenbrowser2.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefConfig = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean nsCheck = prefConfig.getBoolean("nsCheck", false);


		if (nsCheck == true){
			Intent nsIntent = new Intent(context, NotificationService.class);
			// On screen-off the started service only stops itself; any other action makes it check
			// the push server.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				nsIntent.putExtra("screenOff", "off");
			}
			context.getApplicationContext().startService(nsIntent);
		}
	}
}
