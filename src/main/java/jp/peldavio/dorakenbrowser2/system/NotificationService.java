/*
 * Background service that asks a push server for one pending message and turns the reply into a
 * notification, a login dialog or a permanent opt-out. onStartCommand either stops at once on a
 * screen-off start or calls checkNewinfo, which builds a query from stored device values and hands
 * it to loadJsonAsync. The fetched text lands in jsonData, and parseJson, back on the main thread,
 * copies push_url, message and login_alert into shared fields that showNotification and
 * showLoginAlert then read.
 */
package jp.peldavio.dorakenbrowser2.system;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.StartActivity;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

	public int created = 0;
	/**
	 * nsUrl, message and loginAlert start as "0", which parseJson treats as nothing to show and no
	 * alert, so a failed parse on a fresh instance posts nothing.
	 */
	public String nsUrl = "0";
	public String message = "0";
	public String loginAlert = "0";
	public String ibMessage;
	public String nsJsonUrl = "";
	public String jsonData = "";
	/**
	 * Activity a notification tap opens; it is set only in checkNewinfo, so showNotification
	 * relies on checkNewinfo having run first.
	 */
	Class<?> className;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}
	final IBinder binder = new NSBinder();
	public void setMessage(String mes) {
		ibMessage = mes;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

	    super.onStartCommand(intent, flags, startId);


	    String screenOff = null;

	    if (intent != null) {
	    	screenOff = intent.getStringExtra("screenOff");
	    }

	    // A start carrying any screenOff extra only stops the service; every other start,
	    // including one with a null intent, runs a check.
	    if (screenOff != null)  {
	    	this.stopSelf();
	    }
	    else {
	    	checkNewinfo();
	    	created = 1;
	    }
		return Service.START_NOT_STICKY;
	}

	//Requests the push info from the server unless notifications are off
	public void checkNewinfo() {
		SharedPreferences prefDevice = getSharedPreferences("device", MODE_PRIVATE);
		String adId = prefDevice.getString("adId", "");
		String androidId = prefDevice.getString("androidId", "");
		String version = prefDevice.getString("version", "");

		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		boolean nsCheck = pref.getBoolean("nsCheck", false);
		boolean deleted = pref.getBoolean("deleted", false);
		boolean classicCheck = pref.getBoolean("classicCheck", false);



        String uiType = "2";

		// Stops without contacting the server when notifications are off or a previous reply
		// marked this device deleted; the defaults mean a missing config also skips the check.
		if (deleted || nsCheck == false){
			this.stopSelf();
		}
		else {
			className = StartActivity.class;

			// Classic UI users get taps routed to UI1MainActivity and report ui=1; everyone else
			// gets StartActivity and ui=2.
			if (classicCheck) {
				className = UI1MainActivity.class;
				uiType = "1";
			}

			// The stored ad id fills the googleadid, sid and imei parameters alike, and the values
			// are joined without URL encoding.
			String getValues = "googleadid=" + adId + "&sid=" + adId + "&imei=" + adId + "&andid=" + androidId + "&version=" + version + "&ui=" + uiType;



			nsJsonUrl = "https://push-api.example/api/push.php?" + getValues;
			loadJson();
		}
	}

	public void loadJson() {
		new loadJsonAsync().execute();
	}

	public void parseJson() {
		// Fields are assigned in order, so a JSONException after the first getString leaves the
		// earlier fields updated and the later ones holding their previous values.
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			nsUrl = jsonObject.getString("push_url");
			message = jsonObject.getString("message");
			loginAlert = jsonObject.getString("login_alert");
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// A message of "-1" is the opt-out: clearing nsCheck and setting deleted makes later
		// checkNewinfo calls stop early and keeps ReStartReceiver from starting the service.
		if (message.equals("-1")) {
			SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("nsCheck", false);
			editor.putBoolean("deleted", true);
			editor.apply();
			this.stopSelf();
		}
		else {
			// A message of "0" means nothing new; the login alert is decided separately, so one
			// reply can produce both a notification and an alert.
			if (!message.equals("0")) {
				showNotification();
			}


			if (loginAlert.equals("1")) {
				showLoginAlert();
			}
		}
	}

	public void showNotification() {

		Context context = getApplicationContext();

		int icon = 0;
		int nsType = 0;

		// The first page name found in push_url picks the notification id and large icon, for
		// example a URL containing btm.php gives id 2 and ns_icon2; with no match both stay 0.
		if (nsUrl.contains("info.php")) {
			nsType = 1;
			icon = R.drawable.ns_icon1;
		}
		else if (nsUrl.contains("btm.php")) {
			nsType = 2;
			icon = R.drawable.ns_icon2;
		}
		else if (nsUrl.contains("gacha_mail.php")) {
			nsType = 3;
			icon = R.drawable.ns_icon3;
		}
		else if (nsUrl.contains("battle_new2.php")) {
			nsType = 4;
			icon = R.drawable.ns_icon4;
		}
		else if (nsUrl.contains("boss_monster.php")) {
			nsType = 5;
			icon = R.drawable.ns_icon5;
		}
		else if (nsUrl.contains("battle_new3.php") || nsUrl.contains("battle_new4.php")) {
			nsType = 6;
			icon = R.drawable.ns_icon6;
		}
		else if (nsUrl.contains("status.php?mode=detail")) {
			nsType = 7;
			icon = R.drawable.ui2_mypage_new2;
		}
		else if (nsUrl.contains("mail_box2.php")) {
			nsType = 8;
			icon = R.drawable.ui2_mypage_new3;
		}
		else if (nsUrl.contains("gild2.php?mode=2")) {
			nsType = 9;
			icon = R.drawable.ui2_mypage_new6;
		}
		else if (nsUrl.contains("pbox.php")) {
			nsType = 10;
			icon = R.drawable.ui2_mypage_new7;
		}
		else if (nsUrl.contains("ouen.php")) {
			nsType = 11;
			icon = R.drawable.ui2_mypage_new8;
		}

		Intent intent = new Intent(context, className);
		intent.setAction("notificationBoot");
		intent.putExtra("nsUrl", nsUrl);
		intent.putExtra("nsType", nsType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Calendar cal = Calendar.getInstance();
		// Casting the millisecond clock to int keeps only its low 32 bits; used as the request
		// code, it gives successive notifications separate PendingIntents.
		int nowTimeMillis = (int)cal.getTimeInMillis();

		PendingIntent contentIntent = PendingIntent.getActivity(context, nowTimeMillis, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap lcIcon = BitmapFactory.decodeResource(getResources(), icon);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.ic_ns_small);
		builder.setLargeIcon(lcIcon);

		builder.setTicker(message);
		builder.setContentTitle(message);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Using nsType as the id means a new push of the same type replaces the earlier one still
		// shown.
		nm.notify(nsType, builder.build());
	}

	public void showLoginAlert() {



		// NEW_TASK is required because the activity is started from a service context rather than
		// from an activity.
		Intent intent = new Intent(getApplicationContext(), TransparentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("nsUrl", nsUrl);
		intent.putExtra("message", message);
		startActivity(intent);
	}

	class loadJsonAsync extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			jsonData = Util.sendRequest(nsJsonUrl);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			if (jsonData != null) {
				parseJson();
			}
		}
	}

	private class NSBinder extends Binder {
		NotificationService getService() {
			return NotificationService.this;
		}
	}



	@Override
	public void onDestroy() {
	}

}
