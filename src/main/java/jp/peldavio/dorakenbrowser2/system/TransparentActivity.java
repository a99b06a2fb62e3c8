/*
 * Activity that only shows a yes/no dialog with the push message that NotificationService passes
 * in. Yes opens the app's store page when nsUrl points at index_app2.php. Otherwise it opens the
 * main screen of the chosen UI with the notificationBoot action and nsUrl. Both buttons then
 * finish the activity.
 */
package jp.peldavio.dorakenbrowser2.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.StartActivity;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.util.Util;

public class TransparentActivity extends Activity {

	Resources resources;
	boolean classicCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		classicCheck = pref.getBoolean("classicCheck",false);

		//多言語設定
		int configLang = pref.getInt("configLang", 0);
		Util.setLocale(getApplicationContext(), configLang);
		// Read after Util.setLocale so the yes and no button labels are loaded once the saved
		// language has been applied.
		resources = getResources();

		final Intent intent = getIntent();
		final String nsUrl = intent.getStringExtra("nsUrl");
		String message = intent.getStringExtra("message");




			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("PELDAVIO")
					.setMessage(message)
					.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//DORAKENアプリの場合
							if (nsUrl != null && nsUrl.contains("index_app2.php")) {
								Uri uri = Uri.parse("market://details?id=jp.peldavio.dorakenbrowser2");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
							else {
								Class<?> cls = StartActivity.class;

								if (classicCheck) {
									cls = UI1MainActivity.class;
								}
								Intent intent = new Intent(getApplicationContext(), cls);
								intent.setAction("notificationBoot");
								// SINGLE_TOP lets an instance of the target activity already on
								// top receive this intent instead of a new one being created.
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("nsUrl", nsUrl);
								startActivity(intent);
							}


							finish();
						}

					})
					.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//NegativeButtonがクリックされたときの処理
							finish();
						}
					}).show();


	}
}
