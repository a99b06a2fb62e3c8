/*
 * Two ways to get this device's IPv4 address as text: GetIPData asks InetAddress for the local
 * host and returns an empty string if that fails, while getIPAddress reads the Wi-Fi connection's
 * address.
 */
package jp.peldavio.rtb_battle;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Localhost {
	public String GetIPData() {
		String str = "";
		try {
			InetAddress ia = InetAddress.getLocalHost();
			str = ia.getHostAddress();
		} catch (SecurityException e) {
			// 接続許可がない時投げられる
		} catch (UnknownHostException e) {
		}
		return str;
	}
	
	public String getIPAddress() throws IOException {
		android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)MainActivity.instance.getSystemService(android.content.Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		int ipAddress = wifiInfo.getIpAddress();
		// WifiInfo holds the address with the first octet in the lowest byte, so the bytes are
		// read from low to high; an address of 0 gives 0.0.0.0.
		String strIPAddess = ((ipAddress >> 0) & 0xFF)+ "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF );
		Log.v("IP Address", strIPAddess);
		
		WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		
		return strIPAddess;
	}
}
