/*
 * Holds one combatant's stats, network endpoint, grid cell, facing and timers, and paints it on
 * the field. The static bar and hit paints are created only in init, so init must run before any
 * draw. process advances a per-player counter that draw reuses to blink both the stopped sprite
 * and the hit highlight. draw takes cell size and game time from GameMain, picks a sprite frame,
 * then adds the bars.
 */
package jp.peldavio.rtb_battle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Player {
	public int ID;
	public int GameID;
	private GameMain mGame;
	public String Name;
	public String Label;
	
	public int HP;
	public int HPMax;
	public int Attack;
	public int Deffence;
	public int Dex;
	
	public String GlobalIP;
	public String LocalIP;
	public int Port;
	public int X;
	public int Y;
	
	public int Direction;
	
	public int ActionPoint;
	public int SkillPoint;
	public int Status;
	
	public int Level;
	public int Potion;
	public int AppVer;
	public int Platform;
	public int PrevActionMS;
	public int PrevSkillMS;
	public int StatusChangeMS;
	public int AttackMS;
	public int AttackedMS;
	public int DHP;
	public int DHPMS;
	
	public String ImageName;
	public Bitmap[] ImageList;
	
	public String DeleteURI;
	
	private Paint mStopPaint;
	
	private int mProcessCount;
	private static Paint mAPBarBG;
	private static Paint mAPBarVal;
	private static Paint mHPBarBG;
	private static Paint mHPBarVal;
	private static Paint[] mAttackedPaintList;
	
	public Player(GameMain g) {
		this.mGame = g;
		mStopPaint = new Paint();
		mStopPaint.setAlpha(128);
	}
	
	/**
	 * ActionPoint, SkillPoint, Status, Level, Potion, the timing fields and ImageList are not
	 * copied and stay zero or null in the copy. Name, Label and ImageName must be non-null on the
	 * source, while either IP may be null.
	 */
	public Player(Player copyPlayer) {
		this.ID = copyPlayer.ID;
		this.GameID = copyPlayer.GameID;
		this.mGame = copyPlayer.mGame;
		this.Name = new String(copyPlayer.Name);
		this.Label = new String(copyPlayer.Label);
		
		this.HP = copyPlayer.HP;
		this.HPMax = copyPlayer.HPMax;
		this.Attack = copyPlayer.Attack;
		this.Deffence = copyPlayer.Deffence;
		this.Dex = copyPlayer.Dex;
		
		if (copyPlayer.GlobalIP != null) {
			this.GlobalIP = new String(copyPlayer.GlobalIP);
		}
		if (copyPlayer.LocalIP != null) {
			this.LocalIP = new String(copyPlayer.LocalIP);
		}
		this.Port = copyPlayer.Port;
		this.X = copyPlayer.X;
		this.Y = copyPlayer.Y;
		
		this.Direction = copyPlayer.Direction;
		
		this.DHP = copyPlayer.DHP;
		this.DHPMS = copyPlayer.DHPMS;
		
		this.ImageName = new String(copyPlayer.ImageName);
		
		mStopPaint = new Paint();
		mStopPaint.setAlpha(128);
	}
	
	public static void init(GameMain g) {
		mAPBarBG = new Paint();
		mAPBarBG.setStyle(Paint.Style.FILL);
		mAPBarBG.setARGB(255, 0, 0, 0);
		mAPBarVal = new Paint();
		mAPBarVal.setStyle(Paint.Style.FILL);
		mAPBarVal.setARGB(255, 255, 64, 128);
		mHPBarBG = new Paint();
		mHPBarBG.setStyle(Paint.Style.FILL);
		mHPBarBG.setARGB(255, 0, 0, 0);
		mHPBarVal = new Paint();
		mHPBarVal.setStyle(Paint.Style.FILL);
		mHPBarVal.setARGB(255, 64, 224, 192);
		mAttackedPaintList = new Paint[2];
		mAttackedPaintList[0] = new Paint();
		mAttackedPaintList[0].setStyle(Paint.Style.FILL);
		mAttackedPaintList[0].setARGB(212, 212, 80, 48);
		mAttackedPaintList[1] = new Paint();
		mAttackedPaintList[1].setStyle(Paint.Style.FILL);
		mAttackedPaintList[1].setARGB(96, 160, 64, 40);
	}
	
	/**
	 * Acting needs a gauge of at least 1000 and Status 0; any other status blocks it whatever the
	 * points.
	 */
	public boolean canAction() {
		if (this.ActionPoint >= 1000 && this.Status == 0) {
			return true;
		}
		return false;
	}
	
	public boolean canSkill() {
		if (this.canAction() && this.SkillPoint >= 1000) {
			return true;
		}
		return false;
	}
	
	/**
	 * Counts 0-7 give alpha 120, counts 8-15 give 160, and so on, so the stopped sprite pulses
	 * every 8 calls.
	 */
	public void process() {
		if((mProcessCount/8) % 2 == 0) {
			mStopPaint.setAlpha(120);
		}
		else {
			mStopPaint.setAlpha(160);
		}
		mProcessCount++;
	}
	
	public void draw(Canvas cv) {
		int fcw = mGame.getFieldCellWidth();
		int fch = mGame.getFieldCellHeight();
		
		// The frame changes every 240 ms over 4 frames, and each facing row adds 4, so walking
		// uses indices 0-15. For example, Direction 180 at 500 ms gives frame 2, row 3, index 14.
		int index = (mGame.getGameMS()/240) % 4;
		int d = this.Direction / 90;
		// Map direction to sprite row
		switch(d) {
		case 0:
			d = 2;
			break;
		case 1:
			d = 0;
			break;
		case 2:
			d = 3;
			break;
		case 3:
			d = 1;
			break;
		default:
			break;
		}
		index += d*4;
		
		int ax = 0, ay = 0;
		// Only Directions 0 and 180 have attack poses, shown while AttackMS is set and the gauge
		// is below 1000. Frames 16-18 step at 400 and 800 ms, plus 3 when facing 0, and are drawn
		// half a cell up (and half a cell left for 180). ImageList must hold at least 22 bitmaps.
		if (this.AttackMS > 0 && this.ActionPoint < 1000) {
			if (this.Direction == 0 || this.Direction == 180) {
				index = 16;
				ay = -fch/2;
				if (this.Direction == 180) {
					ax = -fcw/2;
				}
				
				int diff = GameMain.instance.getGameMS() - this.AttackMS;
				if (diff > 400) {
					index = 17;
				}
				if (diff > 800) {
					index = 18;
				}
				if (this.Direction == 0) {
					index += 3;
				}
			}
		}
		
		if (this.AttackedMS > 0) {
			if((mProcessCount/8) % 2 == 0) {
				cv.drawRect(this.X*fcw, this.Y*fch, (this.X+1)*fcw, (this.Y+1)*mGame.getFieldCellHeight(), mAttackedPaintList[0]);
			}
			else {
				cv.drawRect(this.X*fcw, this.Y*fch, (this.X+1)*fcw, (this.Y+1)*mGame.getFieldCellHeight(), mAttackedPaintList[1]);
			}
		}
		
		if (this.Status == 1) {
			cv.drawBitmap(this.ImageList[index], this.X*fcw + ax, this.Y*fch + ay, mStopPaint);
		}
		else {
			cv.drawBitmap(this.ImageList[index], this.X*fcw + ax, this.Y*fch + ay, null);
		}
		
		// Only the player matching slot 0 gets an action bar, 90% of the cell scaled by
		// ActionPoint/1000; a 100-pixel cell at 500 points fills 45 pixels.
		if (this.ID == mGame.getPlayer(0).ID) {
			// Draw AP
			cv.drawRect((int)(this.X*fcw + fcw*0.05), this.Y*mGame.getFieldCellHeight(), this.X*fcw + (int)(fcw*0.9), this.Y*mGame.getFieldCellHeight() + (int)(fch*0.16), mAPBarBG);
			int w = (int)(fcw * (this.ActionPoint / 1000.0) * 0.9);
			cv.drawRect(this.X*fcw, this.Y*mGame.getFieldCellHeight(), this.X*fcw + w, this.Y*mGame.getFieldCellHeight() + (int)(fch*0.16), mAPBarVal);
		}
		// The HPMax check avoids dividing by zero. The bar fills the lowest 16% of the cell; a
		// 100-pixel cell with HP 30 of 120 gives a bar 90 pixels wide with 22 filled.
		if (this.HPMax > 0) {
			// Draw HP
			int wAll = (int)(fcw * 0.9);
			int wVal = (int)(wAll * ((double)this.HP / (double)this.HPMax));
			cv.drawRect((int)(this.X*fcw + fcw*0.05),(int)((this.Y+0.84)*mGame.getFieldCellHeight()), (int)(this.X*fcw + fcw*0.05) + wAll, (int)((this.Y+1.0)*mGame.getFieldCellHeight()), mHPBarBG);
			cv.drawRect((int)(this.X*fcw + fcw*0.05),(int)((this.Y+0.84)*mGame.getFieldCellHeight()), (int)(this.X*fcw + fcw*0.05) + wVal, (int)((this.Y+1.0)*mGame.getFieldCellHeight()), mHPBarVal);
		}
	}
}
