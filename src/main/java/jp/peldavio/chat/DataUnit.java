package jp.peldavio.chat;

public class DataUnit {
	int userId;
	/** ID */
	int idx;
	/** グローバルIP */
	String globalIp;
	/** ローカルIP */
	String localIp;
	/** 使用するIP */
	String useIp;
	/** ポート番号 */
	int port;
}
