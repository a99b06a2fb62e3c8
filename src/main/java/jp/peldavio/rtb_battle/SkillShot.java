/*
 * Records a shot's source and target cells, status and time; createInstance takes its ID from a
 * static counter, while the public constructor is given one.
 */
package jp.peldavio.rtb_battle;

public class SkillShot {
	public int ID;
	public int ToX;
	public int ToY;
	public int FromX;
	public int FromY;
	public int Status;
	public int ShotMS;
	
	private static int ID_VAL;
	
	private SkillShot() {
		this.ID = ID_VAL;
		ID_VAL++;
	}
	
	public SkillShot(int id) {
		this.ID = id;
	}
	
	public static SkillShot createInstance() {
		SkillShot s;
		s = new SkillShot();
		
		return s;
	}
}
