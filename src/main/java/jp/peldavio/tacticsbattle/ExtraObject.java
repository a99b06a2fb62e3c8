/*
 * Factory-built records for transient objects of two kinds, skill shots and bullets, each holding
 * a creator ID, start and destination coordinates, creation time and status. For each kind, one
 * factory takes IDs from a shared static counter and the other takes the ID and status as given,
 * leaving the counter unchanged.
 */
package jp.peldavio.tacticsbattle;

public class ExtraObject {
	public static final int EXRRAOBJ_SKILLSHOT = 1;
	public static final int EXRRAOBJ_BULLET = 2;
	
	/**
	 * Starts at 0 and is post-incremented, so the first generated ID is 0 and the next is 1.
	 */
	private static int mExtraObjectID = 0;
	
	public int ID;
	public int CreatedMS;
	public int Type;
	public int CreaterID;
	public int[] Params;
	public int Status;
	public int ChangedMS;
    public int SE_Status;
	public float X;
	public float Y;

	public static ExtraObject createSkillShot(int id, int creater_id, int start_position_x, int start_position_y, int dst_position_x, int dst_position_y, int fire_kind,
			int status, int created_ms ) {
		ExtraObject new_extra_obj = new ExtraObject();
		new_extra_obj.ID = id;
		new_extra_obj.Type = EXRRAOBJ_SKILLSHOT;
		new_extra_obj.CreaterID = creater_id;
		// Params layout: [0],[1] start x,y; [2],[3] destination x,y; [4] fire kind, present only
		// for skill shots.
		new_extra_obj.Params = new int[5];
		new_extra_obj.Params[0] = start_position_x;
		new_extra_obj.Params[1] = start_position_y;
		new_extra_obj.Params[2] = dst_position_x;
		new_extra_obj.Params[3] = dst_position_y;
		new_extra_obj.Params[4] = fire_kind;
		new_extra_obj.Status = status;
		new_extra_obj.CreatedMS = created_ms;
		return new_extra_obj;
	}
	
	/**
	 * Status starts at 0; no factory sets ChangedMS, SE_Status, X or Y, so they stay 0.
	 */
	public static ExtraObject createSkillShot(int creater_id, int start_position_x, int start_position_y, int dst_position_x, int dst_position_y, int fire_kind, int created_ms) {
		ExtraObject new_extra_obj = new ExtraObject();
		new_extra_obj.ID = mExtraObjectID++;
		new_extra_obj.Type = EXRRAOBJ_SKILLSHOT;
		new_extra_obj.CreaterID = creater_id;
		new_extra_obj.Params = new int[5];
		new_extra_obj.Params[0] = start_position_x;
		new_extra_obj.Params[1] = start_position_y;
		new_extra_obj.Params[2] = dst_position_x;
		new_extra_obj.Params[3] = dst_position_y;
		new_extra_obj.Params[4] = fire_kind;
		new_extra_obj.CreatedMS = created_ms;
		new_extra_obj.Status = 0;
		return new_extra_obj;
	}
	
	public static ExtraObject createBullet(int creater_id, int start_position_x, int start_position_y, int dst_position_x, int dst_position_y, int created_ms) {
		ExtraObject new_extra_obj = new ExtraObject();
		new_extra_obj.ID = mExtraObjectID++;
		new_extra_obj.Type = EXRRAOBJ_BULLET;
		new_extra_obj.CreaterID = creater_id;
		// Bullets carry only four Params and no fire kind, so reading Params[4] on a bullet throws
		// ArrayIndexOutOfBoundsException.
		new_extra_obj.Params = new int[4];
		new_extra_obj.Params[0] = start_position_x;
		new_extra_obj.Params[1] = start_position_y;
		new_extra_obj.Params[2] = dst_position_x;
		new_extra_obj.Params[3] = dst_position_y;
		new_extra_obj.CreatedMS = created_ms;
		new_extra_obj.Status = 0;
		return new_extra_obj;
	}
	
	/**
	 * Same as the counter-based bullet factory, but the caller supplies the ID and status.
	 */
	public static ExtraObject createBullet(int id, int creater_id, int start_position_x, int start_position_y, int dst_position_x, int dst_position_y, int status, int created_ms) {
		ExtraObject new_extra_obj = new ExtraObject();
		new_extra_obj.ID = id;
		new_extra_obj.Type = EXRRAOBJ_BULLET;
		new_extra_obj.CreaterID = creater_id;
		new_extra_obj.Params = new int[4];
		new_extra_obj.Params[0] = start_position_x;
		new_extra_obj.Params[1] = start_position_y;
		new_extra_obj.Params[2] = dst_position_x;
		new_extra_obj.Params[3] = dst_position_y;
		new_extra_obj.CreatedMS = created_ms;
		new_extra_obj.Status = status;
		return new_extra_obj;
	}
	
}
