package jp.peldavio.chat;

public class DataSend {
	/** 情報 */
	String text;
	/** 宛先 */
	String ip;
	/** ポート */
	int port;
	/** 送信数 */
	int count;
	/** 情報ID */
	int dataIdx;
}
