/*
 * Plain mutable record of one bullet's id, status, position and sound-played flag.
 */
package jp.peldavio.tacticsbattle;

public class Bullet {
	public int ID;
	public int Status;
	public float X;
	public float Y;
    public boolean SE_Played;
}
