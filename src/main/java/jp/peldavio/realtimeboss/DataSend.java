/*
 * One queued outgoing message with its text, destination address and port, and receiving player
 * index.
 */
package jp.peldavio.realtimeboss;

/**
 * 送信リストデータ
 */
public class DataSend {
	
	int count;
	String textData;
	String ip;
	//送信先ポート番号
	int port;
	long dataIdx;
	int toIdx;			// 送信先UserIdx
}
