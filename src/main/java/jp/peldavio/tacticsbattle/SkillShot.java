/*
 * Bare data holder for a skill shot: start and end coordinates, ID, direction, status.
 */
package jp.peldavio.tacticsbattle;

//スキルショットの情報
public class SkillShot {
	public int FromX;
	public int FromY;
	public int ToX;
	public int ToY;
	public int ID;
	public int Direction; //方向
	public int Status;
}
