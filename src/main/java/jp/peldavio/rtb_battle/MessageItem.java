/*
 * One on-screen message: its type code, sending player and text segments, each starting with a
 * character that selects its colour in FieldView.
 */
package jp.peldavio.rtb_battle;

public class MessageItem {
	public static final int MESSAGETYPE_BOMB = 1;
	public static final int MESSAGETYPE_JUMP = 2;
	public static final int MESSAGETYPE_FALL = 3;
	public static final int MESSAGETYPE_GETPOTION = 4;

	public int ID;
	public int Type;
	public int PlayerID;
	String[] Message;
}
