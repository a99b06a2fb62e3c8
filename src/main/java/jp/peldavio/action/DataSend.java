/*
 * Holds one UDP send: a method index, a destination, a duplicate-suppression number and a text
 * payload.
 */
package jp.peldavio.action;

public class DataSend {

//アクション網UDP送信用データ

	int dataIdx;		//どの送信方法か
	String ip;
	int port;
	int count;		//重複送信したくない場合の識別番号
	String text;
}
