/*
 * Holds one visual effect: its type code, stage, X/Y position and start time in milliseconds. Type
 * codes run from 1 to 18; most kinds come as a _W and _S pair, while 7 and 16 have only an _S
 * code.
 */
package jp.peldavio.tacticsbattle;

public class Effect {
	public static final int EFFECT_TYPE_THUNDERED_W = 1;
	public static final int EFFECT_TYPE_THUNDERED_S = 2;
	public static final int EFFECT_TYPE_POISONED_W = 3;
	public static final int EFFECT_TYPE_POISONED_S = 4;
	public static final int EFFECT_TYPE_BLINDED_W = 5;
	public static final int EFFECT_TYPE_BLINDED_S = 6;
	public static final int EFFECT_TYPE_ALLCARED_S = 7;
	public static final int EFFECT_TYPE_APCARED_W = 8;
	public static final int EFFECT_TYPE_APCARED_S = 9;
	public static final int EFFECT_TYPE_REVIVAL_W = 10;
	public static final int EFFECT_TYPE_REVIVAL_S = 11;
	public static final int EFFECT_TYPE_HPCARED_W = 12;
	public static final int EFFECT_TYPE_HPCARED_S = 13;
	public static final int EFFECT_TYPE_SPCARED_W = 14;
	public static final int EFFECT_TYPE_SPCARED_S = 15;
	public static final int EFFECT_TYPE_CHANGED_S = 16;
	public static final int EFFECT_TYPE_SC_CAT_W = 17;
	public static final int EFFECT_TYPE_SC_CAT_S = 18;
	
	public int Type;
	public int Stage;
	public int X;
	public int Y;
	public int StartMS;
}
