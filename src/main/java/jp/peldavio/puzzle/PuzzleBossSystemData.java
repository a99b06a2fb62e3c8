/*
 * Public fields with no logic: four id strings, a command and its number, and the result, attack,
 * poison and darkness values.
 */
package jp.peldavio.puzzle;

public class PuzzleBossSystemData {//システムデータ
	
	public String fiId = "";//討伐
	public String tdId = "";//ダメージ
	public String spId = "";//支援
	public String uiId = "";//アイテム
	public String command = "";
	public int commandNo = 0;
	public int result = 0;
	public int attack = 0;
	public int poison = 0;
	public boolean darkness = false;

}
