/*
 * Gives this device's IPv4 address as dotted text, taken either from InetAddress.getLocalHost or
 * from the current Wi-Fi connection info obtained through the Activity.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Localhost {
	Activity mActivity = null;

	public Localhost(Activity activity) {
		mActivity = activity;
	}

	public String getIPData() {
		// Stays empty when the lookup throws SecurityException or UnknownHostException.
		String ip = "";

		try {
			// ローカルIPアドレスの取得
			InetAddress inetAddress = InetAddress.getLocalHost();
			ip = inetAddress.getHostAddress();
		} catch (SecurityException e) {
		} catch (UnknownHostException e) {
		}

		return ip;
	}

	public String getIPAddress() throws IOException {
		WifiManager wifiManager = (WifiManager) mActivity.getSystemService(mActivity.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// 以下の値が IP アドレス値
		int ipAddress = wifiInfo.getIpAddress();

		// WifiInfo stores the first octet in the lowest byte, so shifting by 0, 8, 16 and 24 and
		// masking each byte gives the octets in order; for example, 0x04030201 becomes 1.2.3.4.
		@SuppressWarnings("deprecation")
		String strIPAddess = (ipAddress >> 0 & 0xff) + "." +
							 (ipAddress >> 8 & 0xff) + "." +
							 (ipAddress >> 16 & 0xff) + "." +
							 (ipAddress >> 24 & 0xff);
		Log.v("IP Address", strIPAddess);

		@SuppressWarnings("deprecation")
		int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);

		return strIPAddess;
	}

}
