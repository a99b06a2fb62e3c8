/*
 * Describes one object placed on the game's cell grid and draws it: X and Y are cells, scaled by
 * GameMain's cell size when drawn, and Direction rotates every image except a bomb's. Each object
 * owns a grid-sized EffectMap that setEffectMap fills once, marking the object's own cell and, for
 * a cannon, the cells it covers. Images come from GameMain by type and status.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class FieldObject {
	static final int FIELDOBJ_BOMB = 2;
	static final int FIELDOBJ_PITFALL = 3;
	static final int FIELDOBJ_CIRCLE = 4;
	static final int FIELDOBJ_BOX = 5;
	static final int FIELDOBJ_CANNON = 6;
	
	public int ID;
	public int Type;
	public int X;
	public int Y;
	public int Direction;
	public int Status;
	public int StatusChangeMS;
    public int SE_Status;
	public int[] EffectMap;
	/**
	 * Makes setEffectMap fill the map only once per object; copies inherit this flag.
	 */
	private boolean mEffectMapSetted;
	private GameMain mGame;
	private int mMapCols;
	private int mMapRows;
	private Paint mTransObjectPaint;
	
	
	/**
	 * Sizes EffectMap from the game's current grid, so the game must already know its dimensions.
	 */
	public FieldObject( GameMain game_main ) {
		mGame = game_main;
		mMapCols = mGame.getFieldCellCols();
		mMapRows = mGame.getFieldCellRows();
		EffectMap = new int[mMapCols * mMapRows];
		mTransObjectPaint = new Paint();
		mTransObjectPaint.setAlpha(172);
		mEffectMapSetted = false;
	}
	
	public FieldObject( FieldObject copy_source ) {
		mGame = copy_source.mGame;
		ID = copy_source.ID;
		Type = copy_source.Type;
		X = copy_source.X;
		Y = copy_source.Y;
		Direction = copy_source.Direction;
		Status = copy_source.Status;
		StatusChangeMS = copy_source.StatusChangeMS;
		mMapCols = copy_source.mMapCols;
		mMapRows = copy_source.mMapRows;
		if ( copy_source.EffectMap == null ) {
			EffectMap = null;
		}else {
			// The map is cloned, so changes to a copy's effects don't reach the source; the Paint
			// is rebuilt with the same alpha.
			EffectMap = copy_source.EffectMap.clone();
		}
		mEffectMapSetted = copy_source.mEffectMapSetted;
		mTransObjectPaint = new Paint();
		mTransObjectPaint.setAlpha(172);
	}
	
	/**
	 * X and Y must lie inside the grid, or the index is out of range.
	 */
	public void setEffectMap() {
		if ( mEffectMapSetted == false ) {
			EffectMap[this.X + this.Y * mGame.getFieldCellCols()] = 1;
			switch( this.Type ) {
			case FieldObject.FIELDOBJ_CANNON:
				// mark the cannon's range, excluding the cells right around it
				for( int i = 0; i < mMapRows; i++ ) {
					for( int j = 0; j < mMapCols; j++ ) {
						int dx = this.X - j;
						int dy = this.Y - i;
						// Marks cells whose squared distance is under 16 but that lie outside the
						// 3x3 block around the cannon. For a cannon at (5,5), (8,5) gives 9 and is
						// marked 2, (9,5) gives 16 and is not, and (6,6) is inside the block so
						// stays 0. The cannon's own cell keeps 1.
						if ( dx*dx+dy*dy < (int)(4*4) ) {
							if ( Math.abs(dx) > 1 || Math.abs(dy) > 1 ) {
								EffectMap[i * mMapCols + j] = 2;
							}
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
	
	public void draw( Canvas cv ) {
		switch( this.Type ) {
		case FIELDOBJ_BOMB:
			if ( mGame.getFiledObjectImage(this.Type,this.Status) != null ) {
				cv.drawBitmap( mGame.getFiledObjectImage(this.Type,this.Status), this.X * mGame.getFieldCellWidth(), this.Y * mGame.getFieldCellHeight(), null );
			}
			break;
		case FIELDOBJ_CIRCLE:
			if ( mGame.getFiledObjectImage(this.Type,this.Status) != null ) {
				if ( this.Direction != 0 ) {
					Matrix matrix = new Matrix();
					matrix.postTranslate(this.X * mGame.getFieldCellWidth(), this.Y * mGame.getFieldCellHeight());
					// preRotate after postTranslate turns the image by -Direction degrees about
					// its cell centre before moving it to the cell. setMatrix(null) then resets
					// the canvas to identity, which drops any transform set earlier.
					matrix.preRotate( (float)-this.Direction, mGame.getFieldCellWidth() / 2, mGame.getFieldCellHeight() / 2 );
					cv.setMatrix(matrix);
					cv.drawBitmap( mGame.getFiledObjectImage(this.Type,this.Status), 0f, 0f, null );
					cv.setMatrix(null);				
				}else {
					// blink between opaque and translucent
					if ( GameMain.instance.getProcessCount() / 15 % 2 == 0 ) {
						cv.drawBitmap( mGame.getFiledObjectImage(this.Type,this.Status), this.X * mGame.getFieldCellWidth(), this.Y * mGame.getFieldCellHeight(), null );
					}else{
						cv.drawBitmap( mGame.getFiledObjectImage(this.Type,this.Status), this.X * mGame.getFieldCellWidth(), this.Y * mGame.getFieldCellHeight(), mTransObjectPaint );
					}
				}
			}
			break;
		default:
			if ( mGame.getFiledObjectImage(this.Type,this.Status) != null ) {
				if ( this.Direction == 0 ) {
					cv.drawBitmap( mGame.getFiledObjectImage(this.Type,this.Status), this.X * mGame.getFieldCellWidth(), this.Y * mGame.getFieldCellHeight(), null );
				}else {
					android.graphics.Matrix matrix = new android.graphics.Matrix();
					matrix.postTranslate(this.X * mGame.getFieldCellWidth(), this.Y * mGame.getFieldCellHeight());
					matrix.preRotate( (float)-this.Direction, mGame.getFieldCellWidth() / 2, mGame.getFieldCellHeight() / 2 );
					cv.setMatrix(matrix);
					cv.drawBitmap( mGame.getFiledObjectImage(this.Type,this.Status), 0f, 0f, null );
					cv.setMatrix(null);
				}
			}
			break;
		}
	}

	public void drawExtra( Canvas cv ) {
		switch( this.Type ) {
		case FIELDOBJ_BOMB:
			// This extra pass draws only a bomb in status 2, using the same image lookup as draw.
			if ( this.Status == 2 ) {
				cv.drawBitmap( mGame.getFiledObjectImage(this.Type,this.Status), this.X * mGame.getFieldCellWidth(), this.Y * mGame.getFieldCellHeight(), null );
			}
			break;
		}
	}
	
}
