/*
 * Record of one game event: the acting player, an EVENT_ code, integer parameters and message
 * lines.
 */
package jp.peldavio.tacticsbattle;

public class EventLogItem {
	public static final int EVENT_USE_ITEM = 1;
	public static final int EVENT_GET_ITEM = 2;
	public static final int EVENT_JUMP = 3;
	public static final int EVENT_FALL = 4;
	public static final int EVENT_BOMB = 5;
	
	public int PlayerID;
	public int Event;
	public int[] ParamArray;
    String[] Message;
}
