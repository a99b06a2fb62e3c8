/*
 * Holds one text payload with its destination IP and port.
 */
package jp.peldavio.realtimebattle;

public class DataSend {
	
	int count;
	String textData;
	String ip;
	//送信先ポート番号
	int port;
	int dataIdx;
}
