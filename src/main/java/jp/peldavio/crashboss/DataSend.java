/*
 * One queued outgoing text with its destination address, port and counters.
 */
package jp.peldavio.crashboss;

/**
 * 送信リストデータ
 */
public class DataSend {
	
	int dataIdx;
	String text;		// 送信テキスト
	String ip;
	int port;
	int count;
	int toIdx;			// 送信先UserIdx
	
}
