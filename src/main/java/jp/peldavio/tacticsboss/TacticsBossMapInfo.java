/*
 * Holds one map's size, image file, move map and field objects; init fills them all and marks the
 * map ready.
 */
package jp.peldavio.tacticsboss;

public class TacticsBossMapInfo {
	public String Name;
	public int Cols;
	public int Rows;
	public String ImageFileName;
	public int[] MoveMap;
	public boolean Inited;
	
	public TacticsBossGameData.FieldObjectData[] FieldObjectArray;

	/**
	 * The arrays are stored as given, not copied.
	 */
	public void init(int cols, int rows, String image_file, int[] move_map, TacticsBossGameData.FieldObjectData[] field_object_array){
		this.Cols = cols;
		this.Rows = rows;
		this.ImageFileName = image_file;
		this.MoveMap = move_map;
		this.FieldObjectArray = field_object_array;
		this.Inited = true;
	}
}
