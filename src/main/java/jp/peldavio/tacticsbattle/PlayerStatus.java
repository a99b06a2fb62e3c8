/*
 * Describes one status effect on a player, such as an attack, a heal or an item effect. Each new
 * instance takes a sequential ID from a shared static counter, while copies keep the source's ID.
 * The constants pack a status into one byte. The top two bits, selected by PLAYERSTATE_TYPE, give
 * the kind: plain status, item used, item targeted or item set. The low six bits, selected by
 * PLAYERSTATE_PARAM, give the plain state or item number. Status stores one of these codes,
 * alongside optional parameters and timing values.
 */
package jp.peldavio.tacticsbattle;

/**
 * プレーヤー状態クラス
 *
 */
public class PlayerStatus {
	/** ID取得用 */
	public static int ID_SOURCE;

	/**
	 * Mask for the kind bits: for example 0x81 & 0xC0 = 0x80 (targeted) and 0x81 & 0x3F = 1, the
	 * potion item.
	 */
	public static final int PLAYERSTATE_TYPE = 0xC0;

	/**
	 * Plain states are all below 0x40, so their kind bits are 00 and they count as
	 * PLAYERSTATE_TYPE_STATUS_SET.
	 */
	public static final int PLAYERSTATE_NONE = 0;
	public static final int PLAYERSTATE_ATTACKING = 1;
	public static final int PLAYERSTATE_ATTACKED = 2;
	public static final int PLAYERSTATE_HEALED = 3;
	public static final int PLAYERSTATE_SKILL = 4;
	public static final int PLAYERSTATE_TRAPPED = 5;
	public static final int PLAYERSTATE_MOVEATTACK = 6;
	/**
	 * Upper bound of the one-byte code space that the kind and parameter bits share.
	 */
	public static final int PLAYERSTATE_MAX = 0xFF;

	/**
	 * Each kind is a kind base plus an item number. The number must stay below 0x40, or it would
	 * spill into the kind bits and change the decoded kind.
	 */
	public static final int PLAYERSTATE_TYPE_ITEM_USE = 0x40;
	public static final int PLAYERSTATE_TYPE_ITEM_TARGETED = 0x80;
	public static final int PLAYERSTATE_TYPE_ITEM_SETTED = 0xC0;

	/**
	 * A zero kind covers codes 0 to 0x3F, which is where the plain PLAYERSTATE values live.
	 */
	public static final int PLAYERSTATE_TYPE_STATUS_SET = 0;
	/**
	 * Mask for the low six bits, which hold the plain state or item number under any kind.
	 */
	public static final int PLAYERSTATE_PARAM = 0x3F;

	//アイテム(Use, Targeted, Setted, Item)
    public static final int PLAYERSTATE_POTION_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x01;
    /**
     * Potion uses item number 1 and has no set variant.
     */
    public static final int PLAYERSTATE_POTION_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x01;

    /**
     * Each item number pairs a W and an S variant with consecutive numbers, here 2 and 3. In this
     * group only the S variant has a set code.
     */
    public static final int PLAYERSTATE_HPCARE_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x02;
    public static final int PLAYERSTATE_HPCARE_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x02;
    public static final int PLAYERSTATE_HPCARE_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x03;
    public static final int PLAYERSTATE_HPCARE_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x03;
    public static final int PLAYERSTATE_HPCARE_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x03;
    public static final int PLAYERSTATE_REVIVAL_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x04;
    public static final int PLAYERSTATE_REVIVAL_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x04;
    public static final int PLAYERSTATE_REVIVAL_W_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x04;
    public static final int PLAYERSTATE_REVIVAL_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x05;
    public static final int PLAYERSTATE_REVIVAL_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x05;
    public static final int PLAYERSTATE_REVIVAL_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x05;

    /**
     * Item numbers 6 and 7. Unlike the healing groups, both variants here have use, targeted and
     * set codes.
     */
    public static final int PLAYERSTATE_CHANGE_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x06;
    public static final int PLAYERSTATE_CHANGE_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x06;
    public static final int PLAYERSTATE_CHANGE_W_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x06;
    public static final int PLAYERSTATE_CHANGE_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x07;
    public static final int PLAYERSTATE_CHANGE_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x07;
    public static final int PLAYERSTATE_CHANGE_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x07;

    /**
     * Item numbers 8 and 9, with use and targeted codes only.
     */
    public static final int PLAYERSTATE_THUNDER_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x08;
    public static final int PLAYERSTATE_THUNDER_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x08;
    public static final int PLAYERSTATE_THUNDER_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x09;
    public static final int PLAYERSTATE_THUNDER_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x09;

    /**
     * Item numbers 0x0A and 0x0B; as with HP care, only the S variant has a set code.
     */
    public static final int PLAYERSTATE_APCARE_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x0A;
    public static final int PLAYERSTATE_APCARE_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x0A;
    public static final int PLAYERSTATE_APCARE_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x0B;
    public static final int PLAYERSTATE_APCARE_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x0B;
    public static final int PLAYERSTATE_APCARE_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x0B;

    /**
     * Item numbers 0x0C and 0x0D, in the same layout as the AP care group.
     */
    public static final int PLAYERSTATE_SPCARE_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x0C;
    public static final int PLAYERSTATE_SPCARE_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x0C;
    public static final int PLAYERSTATE_SPCARE_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x0D;
    public static final int PLAYERSTATE_SPCARE_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x0D;
    public static final int PLAYERSTATE_SPCARE_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x0D;

    public static final int PLAYERSTATE_ALLCARE_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x0E;
    public static final int PLAYERSTATE_ALLCARE_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x0E;
    public static final int PLAYERSTATE_ALLCARE_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x0E;
    public static final int PLAYERSTATE_ALLCARE_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x0E;
    //((ステータス)(付与種別)(器))

    public static final int PLAYERSTATE_POISON_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x0F;
    /**
     * Item numbers 0x0F and 0x10, with all three kinds for both variants.
     */
    public static final int PLAYERSTATE_POISON_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x0F;
    public static final int PLAYERSTATE_POISON_W_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x0F;
    public static final int PLAYERSTATE_POISON_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x10;
    public static final int PLAYERSTATE_POISON_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x10;
    public static final int PLAYERSTATE_POISON_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x10;

    public static final int PLAYERSTATE_BLINDER_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x11;
    public static final int PLAYERSTATE_BLINDER_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x11;
    public static final int PLAYERSTATE_BLINDER_W_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x11;
    public static final int PLAYERSTATE_BLINDER_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x12;
    public static final int PLAYERSTATE_BLINDER_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x12;
    public static final int PLAYERSTATE_BLINDER_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x12;

    /**
     * 0x14 is the highest item number defined, so the largest code is SC_CAT_S_SETED = 0xC0 + 0x14
     * = 0xD4.
     */
    public static final int PLAYERSTATE_SC_CAT_W_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x13;
    public static final int PLAYERSTATE_SC_CAT_W_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x13;
    public static final int PLAYERSTATE_SC_CAT_W_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x13;
    public static final int PLAYERSTATE_SC_CAT_S_USED = PLAYERSTATE_TYPE_ITEM_USE + 0x14;
    public static final int PLAYERSTATE_SC_CAT_S_TARGETED = PLAYERSTATE_TYPE_ITEM_TARGETED + 0x14;
    public static final int PLAYERSTATE_SC_CAT_S_SETED = PLAYERSTATE_TYPE_ITEM_SETTED + 0x14;

	/**
	 * Assigned from ID_SOURCE by the no-argument constructor; the copy constructor reuses the
	 * source's value.
	 */
	public int ID;
	/** 有効ならtrue */
	public boolean Valid;
	/**
	 * Holds one PLAYERSTATE code, decoded with the PLAYERSTATE_TYPE and PLAYERSTATE_PARAM masks.
	 */
	public int Status;
	/**
	 * May be null: the no-argument constructor leaves it unset, and the copy constructor clones it
	 * only when present.
	 */
	public int StatusParams[];
	public int StatusProcessMS;
	public int StatusStartMS;
	public int ValidProcessMS;

	/**
	 * Takes the current counter value and then increments it, so successive instances get
	 * consecutive IDs. Every new status starts valid.
	 */
	public PlayerStatus() {
		this.ID = ID_SOURCE;
		ID_SOURCE++;
		this.Valid = true;
	}

	/**
	 * Keeps the source's ID without advancing ID_SOURCE, so a copy and its source have the same
	 * ID. The parameter array is cloned, so changing the copy's values leaves the source
	 * unchanged.
	 */
	public PlayerStatus(PlayerStatus src) {
		this.ID = src.ID;
		this.Valid = src.Valid;
		this.Status = src.Status;
		this.StatusProcessMS = src.StatusProcessMS;
		this.StatusStartMS = src.StatusStartMS;
		this.ValidProcessMS = src.ValidProcessMS;
		if (src.StatusParams != null) {
			this.StatusParams = (int[]) src.StatusParams.clone();
		}
	}
}
