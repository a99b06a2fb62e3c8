/*
 * Holds one enemy's stats and status values, plus a 12-frame sprite set cut from a single image.
 * setBitmaps fills the frames, and removeBitmaps recycles them before they can be filled again.
 */
package jp.peldavio.puzzle;

import android.graphics.Bitmap;

public class PuzzleBossEnemyData {//敵データ

	public String name = "";
	public String image = "";//敵絵ファイル名
	public String command = "";
	public int commandNo = 0;
	public boolean animating = false;//スプライトアニメーション中かどうか
	public boolean freezing = false;
	public boolean pinch = false;
	public int id = 0;
	public int hp = 0;
	public int hpMax = 0;
	public int str = 0;
	public int def = 0;
	public int agi = 0;
	public int strDef = 0;
	public int defDef = 0;
	public int agiDef = 0;
	public int poison = 0;
	public int darkness = 0;
	public int damageDown = 0;
    public int ap = 0;
    public int apMax = 60;
    public float damageMin = 0;
    
	public Bitmap bitmaps[] = new Bitmap[12];
    public int pattern[];

	//画像を3x4の正方形に分割してスプライトにする
	public void setBitmaps(Bitmap bitmap){

		int position = 0;
		int xParts = 3;
		int yParts = 4;
		int size_x = bitmap.getWidth();

		// One cell edge comes from the width alone and is used for both axes. A 300px-wide sheet
		// gives 100px cells and needs a height of at least 400px, or createBitmap throws.
		double sizeX = size_x/(double)xParts;
		int int_sizeX = (int)sizeX;

		for(int y=0;y<yParts;y++){
			for(int x=0;x<xParts;x++){
				bitmaps[position] = Bitmap.createBitmap(bitmap, x*int_sizeX, y*int_sizeX, int_sizeX, int_sizeX, null, true);
				position++;
			}
		}
	}
	
	public void removeBitmaps(){
		for(int i=0; i<12; i++){
			if(bitmaps[i] != null){
				// Nulling each slot after recycle stops a second call from recycling it twice.
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
	}
	
	//ダメージ上限を算出
	public int getDamageLimit(int combo){
		// The cast truncates: damageMin 2.5 with combo 3 gives 7.
		return (int)(damageMin*combo);
	}
}
