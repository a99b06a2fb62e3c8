/*
 * Callbacks through which ConnectUDP reports connecting state, reply text and the final outcome.
 */
package jp.peldavio.dorakenbrowser2.util;

public interface DirectConnectHolder {

	public void setConnectingFlag(boolean flag);
	public void ReceiveMain(String recvStr);
	public void onConnectDone();
	public void onConnectFail();
	public void onConnectResult(String dataText, int result, byte[] data);
}
