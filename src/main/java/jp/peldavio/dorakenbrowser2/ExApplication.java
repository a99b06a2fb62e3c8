/*
 * Holds state shared by all activities: one UDP socket and an analytics Tracker per TrackerName.
 * setSocket must run before getSocket, because the socket field stays null until then. Trackers
 * are created on first request and then reused. serverIp lets a system property replace an address
 * written in the code.
 */
package jp.peldavio.dorakenbrowser2;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * アプリケーション: マッチングからゲームへ引き継ぐUDPソケットと、アナリティクスのトラッカーを保持する
 */
public class ExApplication extends Application {

	/** トラッカーの種類 */
	public enum TrackerName {
		APP_TRACKER,
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private DatagramSocket socket;

	/**
	 * 中継・マッチングサーバーのアドレス (設定 jp.peldavio.serverIp があればそちらを使う)
	 * @param address コードに書かれたアドレス
	 */
	public static String serverIp(String address) {
		// Returns the property when it is set, otherwise the given address unchanged.
		return System.getProperty("jp.peldavio.serverIp", address);
	}

	/**
	 * マッチング用のソケットを新しく開く (ゲームが閉じるので、マッチングごとに作り直す)
	 * @param localPort
	 */
	public void setSocket(int localPort) throws SocketException {
		// Each call replaces the field with a new socket bound to localPort, and it throws
		// SocketException if that socket cannot be opened.
		socket = new DatagramSocket(localPort);
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Synchronized, so threads asking for the same id at once still get a single tracker; each
	 * tracker is named after the package.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getPackageName()));
		}
		return mTrackers.get(trackerId);
	}
}
