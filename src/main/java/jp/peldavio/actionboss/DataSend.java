/*
 * Plain holder for one outgoing message, its address and counters.
 */
package jp.peldavio.actionboss;

/** 送信クラス */
public class DataSend {
	String ip;
	int port;
	String text;
	int wait;
	int count;
	int dataIdx;
	int toIdx;
}
