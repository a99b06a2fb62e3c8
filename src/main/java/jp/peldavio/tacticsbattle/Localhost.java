/*
 * Reads this device's Wi-Fi IPv4 address through the WifiManager of the running MainActivity.
 * getIP returns the raw integer, and getIPAddress returns a dotted string and logs it. Both skip
 * the lookup when no activity instance exists or it has Exit set, returning 0 or null.
 */
package jp.peldavio.tacticsbattle;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;

/**
 * ローカルホスト問い合わせクラス
 *
 */
public class Localhost {

	/**
	 * IPアドレス取得
	 * @return WifiのIPアドレス(取得できない場合は0)
	 */
	public static final int getIP() {
		int ret = 0;
		// Without a live, non-exiting activity there is no Context to get the Wi-Fi service from,
		// so 0 is returned.
		if (MainActivity.instance != null && MainActivity.instance.Exit == false) {
			WifiManager wifiManager = (WifiManager)MainActivity.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ret = wifiInfo.getIpAddress();
		}
		return ret;
	}

	public String getIPAddress() throws IOException{

		String strIPAddess = null;

		if (MainActivity.instance != null && MainActivity.instance.Exit == false) {
			WifiManager wifiManager = (WifiManager)MainActivity.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			strIPAddess = ((ipAddress >> 0) & 0xFF) + "."
				+ ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
				+ "." + ((ipAddress >> 24) & 0xFF);
			Log.v("IP Address",strIPAddess);

			int RSSI_MAX_LEVEL = 5;
			// calculateSignalLevel buckets the RSSI into levels 0 to RSSI_MAX_LEVEL - 1, here 0 to
			// 4.
			int currentRssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), RSSI_MAX_LEVEL);

		}

		return strIPAddess;
	}

}
