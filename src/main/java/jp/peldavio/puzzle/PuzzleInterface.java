/*
 * Callbacks the puzzle code uses to receive item data, play sound effects, score combos and clear
 * drops.
 */
package jp.peldavio.puzzle;

public interface PuzzleInterface {

	public void recvDataItem(String data);
	
	public void startSe(int resId, float volume);

	public void startSe(int resId, float volume, float speed);
	
	public int getEnemyDamage(int combo, int count);
	
	public void resetCombo();
	
	public void deleteDrops(int type, int combo, int count);
	
}
