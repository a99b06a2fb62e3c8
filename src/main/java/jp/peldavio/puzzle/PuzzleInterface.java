package jp.peldavio.puzzle;

/**
 * Implementers must provide every method, including both startSe overloads.
 */
public interface PuzzleInterface {

	public void recvDataItem(String command);
	
	public void startSe(int type, float volume);

	public void startSe(int type, float volume, float rate);
	
	public int getEnemyDamage(int skillId, int skillLevel);
	
	public void resetCombo();
	
	public void deleteDrops(int color, int skillLevel, int skillId);
	
}
