/*
 * Builds the device's dotted IPv4 address from the current Wi-Fi connection info, using the
 * GameScreen's context.
 */
package com.example.testbattle;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;

public class Localhost {

	GameScreen mGameScreen;
	
	public Localhost(GameScreen gameScreen){
		mGameScreen = gameScreen;
	}
	
	// 自身のIPアドレスを取得
	public String getIPAddress() throws IOException {
		Context context = mGameScreen.getContext();
		WifiManager wifiMgr;
		wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		int ipAddress = wifiInfo.getIpAddress();
	
		String strIPAddess = (ipAddress >> 0 & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
                + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
		
		Log.v("IP Address", strIPAddess);
		
		int numberOfLevels = 5;
		
		WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
		
		return strIPAddess;
	}
}
