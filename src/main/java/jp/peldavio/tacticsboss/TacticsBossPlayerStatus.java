/*
 * One timed effect or item event on a player: Status holds a code, the MS fields hold times, Value
 * a number, and Valid whether the entry still counts. Codes below 64 are plain states. Item codes
 * pack an item number into the low six bits (PLAYERSTATE_PARAM) and a phase into the top two bits
 * (PLAYERSTATE_TYPE): 128 is targeted, 64 used and 192 set.
 */
package jp.peldavio.tacticsboss;

public class TacticsBossPlayerStatus {
	
	public static final int PLAYERSTATE_NONE = 0;
	public static final int PLAYERSTATE_ATTACKING = 1;
	public static final int PLAYERSTATE_ATTACKED = 2;
	public static final int PLAYERSTATE_DAMAGED = 3;
	public static final int PLAYERSTATE_HEALED = 4;
	public static final int PLAYERSTATE_DODGED = 5;
	public static final int PLAYERSTATE_TRAPPED = 6;
	public static final int PLAYERSTATE_REVIVALED = 7;
	public static final int PLAYERSTATE_FREEZ = 8;
	public static final int PLAYERSTATE_SHIELD = 9;
	public static final int PLAYERSTATE_DAMAGED_LONG = 10;
	public static final int PLAYERSTATE_REVIVAL_FAIL = 11;
	
	
	/**
	 * HPCARE_W is item 2, so targeted is 128+2=130 and used is 64+2=66; HPCARE_S_SETED 195 is
	 * 192+3, item 3 in the set phase.
	 */
	public static final int PLAYERSTATE_HPCARE_W_TARGETED = 130;
	public static final int PLAYERSTATE_HPCARE_W_USED = 66;
	public static final int PLAYERSTATE_HPCARE_S_SETED = 195;
	public static final int PLAYERSTATE_HPCARE_S_TARGETED = 131;
	public static final int PLAYERSTATE_HPCARE_S_USED = 67;
	
	public static final int PLAYERSTATE_APCARE_W_TARGETED = 138;
	public static final int PLAYERSTATE_APCARE_W_USED = 74;
	public static final int PLAYERSTATE_APCARE_S_SETED = 203;
	public static final int PLAYERSTATE_APCARE_S_TARGETED = 139;
	public static final int PLAYERSTATE_APCARE_S_USED = 75;
	
	
	public static final int PLAYERSTATE_SPCARE_W_TARGETED = 140;
	public static final int PLAYERSTATE_SPCARE_W_USED = 76;
	public static final int PLAYERSTATE_SPCARE_S_SETED = 205;	
	public static final int PLAYERSTATE_SPCARE_S_TARGETED = 141;
	public static final int PLAYERSTATE_SPCARE_S_USED = 77;
	
	public static final int PLAYERSTATE_ALLCARE_W_TARGETED = 142;
	public static final int PLAYERSTATE_ALLCARE_W_USED = 78;
	/**
	 * These have the same values as the ALLCARE_W constants, so a status code alone cannot tell
	 * the S and W forms apart.
	 */
	public static final int PLAYERSTATE_ALLCARE_S_TARGETED = 142;
	public static final int PLAYERSTATE_ALLCARE_S_USED = 78;
	
	public static final int PLAYERSTATE_POISON_W_SETED = 207;
	public static final int PLAYERSTATE_POISON_W_TARGETED = 143;
	public static final int PLAYERSTATE_POISON_W_USED = 79;
	public static final int PLAYERSTATE_POISON_S_SETED = 208;
	public static final int PLAYERSTATE_POISON_S_TARGETED = 144;
	public static final int PLAYERSTATE_POISON_S_USED = 80;
	public static final int PLAYERSTATE_BLINDER_W_SETED = 209;
	public static final int PLAYERSTATE_BLINDER_W_TARGETED = 145;
	public static final int PLAYERSTATE_BLINDER_W_USED = 81;
	public static final int PLAYERSTATE_BLINDER_S_SETED = 210;
	public static final int PLAYERSTATE_BLINDER_S_TARGETED = 146;
	public static final int PLAYERSTATE_BLINDER_S_USED = 82;
	
	
	public static final int PLAYERSTATE_SC_CAT_W_TARGETED = 147;
	public static final int PLAYERSTATE_SC_CAT_W_USED = 83;
	public static final int PLAYERSTATE_SC_CAT_W_SETED = 211;
	public static final int PLAYERSTATE_SC_CAT_S_TARGETED = 148;
	public static final int PLAYERSTATE_SC_CAT_S_USED = 84;
	public static final int PLAYERSTATE_SC_CAT_S_SETED = 212;
	
	public static final int PLAYERSTATE_REVIVAL_W_TARGETED = 132;
	public static final int PLAYERSTATE_REVIVAL_W_USED = 68;
	public static final int PLAYERSTATE_REVIVAL_W_SETED = 196;
	public static final int PLAYERSTATE_REVIVAL_S_TARGETED = 133;
	public static final int PLAYERSTATE_REVIVAL_S_USED = 69;
	public static final int PLAYERSTATE_REVIVAL_S_SETED = 197;
	
	public static final int PLAYERSTATE_THUNDER_W_TARGETED = 136;
	public static final int PLAYERSTATE_THUNDER_W_USED = 72;
	public static final int PLAYERSTATE_THUNDER_S_TARGETED = 137;
	public static final int PLAYERSTATE_THUNDER_S_USED = 73;
	
	public static final int PLAYERSTATE_CHANGE_W_TARGETED = 134;
	public static final int PLAYERSTATE_CHANGE_W_USED = 70;
	public static final int PLAYERSTATE_CHANGE_W_SETED = 198;
	public static final int PLAYERSTATE_CHANGE_S_TARGETED = 135;
	public static final int PLAYERSTATE_CHANGE_S_USED = 71;
	public static final int PLAYERSTATE_CHANGE_S_SETED = 199;
	
	
	/**
	 * Potion is item 1: targeted is 128+1=129, used is 64+1=65.
	 */
	public static final int PLAYERSTATE_POTION_TARGETED = 129;
	public static final int PLAYERSTATE_POTION_USED = 65;
	
	public static final int PLAYERSTATE_PARAM = 63;

	public static final int PLAYERSTATE_MAX = 255;

	/**
	 * Status & PLAYERSTATE_TYPE gives the phase and Status & PLAYERSTATE_PARAM the item, so 141
	 * gives 128 (targeted) and 13.
	 */
	public static final int PLAYERSTATE_TYPE = 192;
	public static final int PLAYERSTATE_TYPE_ITEM_TARGETED = 128;
	public static final int PLAYERSTATE_TYPE_ITEM_USE = 64;
	public static final int PLAYERSTATE_TYPE_ITEM_SETTED = 192;
	public static final int PLAYERSTATE_TYPE_STATUS_SET = 0;
	
	
	
	
	
	public int Status;
	public int StartMS;
	public int ProcessMS;
	public int ProcessSpanMS;
	public int Value;
	public int PrevProcessMS;
	/**
	 * Starts true; isFreezed and isShielded count only entries whose Valid is still true.
	 */
	public boolean Valid = true;
}
