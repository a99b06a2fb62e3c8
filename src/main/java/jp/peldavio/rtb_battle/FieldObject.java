/*
 * Holds one object placed on the field grid: its type code, cell position, facing in degrees,
 * status and a per-cell effect map. It draws the bitmap GameMain supplies for the current type and
 * status. setEffectMap needs X, Y and Type set first and fills the map once; the copy constructor
 * clones the map so a copy can change independently. Bomb images are split between draw and
 * drawExtra by status, and other types draw only in draw, rotated when Direction is non-zero.
 */
package jp.peldavio.rtb_battle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class FieldObject {
	static final int FIELDOBJ_BOMB = 2;
	static final int FIELDOBJ_PITFALL = 3;
	static final int FIELDOBJ_CIRCLE = 4;
	static final int FIELDOBJ_BOX = 5;
	static final int FIELDOBJ_CANNON = 6;
	
	private GameMain mGame;
	public int ID;
	public int Type;
	public int X,Y;
	public int Direction;
	public int Status;
	public int StatusChangeMS;
	private int mMapCols,mMapRows;
	public int[] EffectMap;
	private boolean mEffectMapSetted;
	private Paint mTransObjectPaint;
	
	public FieldObject( GameMain game ){
		mGame = game;
		mMapCols = mGame.getFieldCellCols();
		mMapRows = mGame.getFieldCellRows();
		EffectMap = new int[mMapCols * mMapRows];

		mTransObjectPaint = new Paint();
		mTransObjectPaint.setAlpha(172);
	}

	// コピーコンストラクタ
	public FieldObject( FieldObject src ){
		mGame = src.mGame;
		ID = src.ID;
		Type = src.Type;
		X = src.X;
		Y = src.Y;
		Direction = src.Direction;
		Status = src.Status;
		StatusChangeMS = src.StatusChangeMS;
		mMapCols = src.mMapCols;
		mMapRows = src.mMapRows;
		EffectMap = src.EffectMap.clone();
		mEffectMapSetted = src.mEffectMapSetted;
		
		mTransObjectPaint = new Paint();
		mTransObjectPaint.setAlpha(172);
	}

	// フィールドオブジェクトの影響範囲マップを作成する（初回のみ）
	public void setEffectMap(){
		// Runs once per object: later calls do nothing even if X, Y or Type changed. X and Y must
		// lie inside the grid or the index is out of range.
		if( !mEffectMapSetted ){
			EffectMap[X + Y * mGame.getFieldCellCols()] = 1;

			int i,j;
			switch( Type ){
				case FIELDOBJ_CANNON:
					for( i = 0; i < mMapRows; i++ ){
						for( j = 0; j < mMapCols; j++ ){
							int dx = X - j;
							int dy = Y - i;
							// Marks as 2 the cells within squared distance under 16 but outside
							// the 3x3 block around the cannon: dx 3, dy 0 (9) and dx 2, dy 2 (8)
							// are marked, while dx 3, dy 3 (18) and dx 1, dy 1 are not; the
							// cannon's own cell keeps its 1.
							if( dx*dx + dy*dy < 16 && (Math.abs(dx) > 1 || Math.abs(dy) > 1) ){
								EffectMap[(i * mMapCols) + j] = 2;
							}
						}
					}
					break;
			}
			mEffectMapSetted = true;
		}
	}
	
	public void process() {
	}

	// 描画
	public void draw( Canvas cv ){
		switch( Type ){
			case FIELDOBJ_BOMB:
				if( (Status == 1) || (Status == 3) ){
					cv.drawBitmap(mGame.getFiledObjectImage(Type,Status),X*mGame.getFieldCellWidth(),Y*mGame.getFieldCellHeight(),null);
				}
				break;
			default:
				if( mGame.getFiledObjectImage(Type,Status) != null ){
					if( Direction == 0 ){
						if( Type == FIELDOBJ_CIRCLE ){
							// プロセスカウントに応じて半透明表示を切り替える
							if(((GameMain.instance.getProcessCount()/15)%2)==0){
								cv.drawBitmap(mGame.getFiledObjectImage(Type,Status),X*mGame.getFieldCellWidth(),Y*mGame.getFieldCellHeight(),null);
							} else {
								cv.drawBitmap(mGame.getFiledObjectImage(Type,Status),X*mGame.getFieldCellWidth(),Y*mGame.getFieldCellHeight(),mTransObjectPaint);
							}
							
						} else {
							cv.drawBitmap(mGame.getFiledObjectImage(Type,Status),X*mGame.getFieldCellWidth(),Y*mGame.getFieldCellHeight(),null);
						}
					} else {
						// 向きに応じて回転して描画
						Matrix m = new Matrix();
						m.postTranslate(X*mGame.getFieldCellWidth(), Y*mGame.getFieldCellHeight());
						// The rotation pivots on the cell centre in local coordinates, so the
						// bitmap drawn at 0,0 turns in place, and the negated angle turns a
						// positive Direction counterclockwise on screen. setMatrix(null)
						// afterwards restores identity for later draws.
						m.preRotate(-Direction,mGame.getFieldCellWidth()/2,mGame.getFieldCellHeight()/2);
						cv.setMatrix(m);
						
						cv.drawBitmap(mGame.getFiledObjectImage(Type,Status),0,0,null);
						cv.setMatrix(null);
					}
				}
				break;
		}
	}
	public void drawExtra( Canvas cv ){
		switch( Type ){
			case FIELDOBJ_BOMB:
				if( Status == 2 ){
					cv.drawBitmap(mGame.getFiledObjectImage(Type,Status),X*mGame.getFieldCellWidth(),Y*mGame.getFieldCellHeight(),null);
				}
				break;
			default:
				break;
		}
	}
}
