/*
 * Plain holder for one log line: its text, colour and draw counter.
 */
package jp.peldavio.actionboss;

/** ログクラス */
public class DataLog {
	String text;
	int color;
	int drawCount;
}
