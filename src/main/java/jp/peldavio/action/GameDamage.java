/*
 * Keeps the floating battle text shown above units (damage totals with hit counts, heals, poison,
 * buffs, revive results and MISS) and computes damage values. setDamage is the main entry point.
 * It turns either a signed amount or one of the sentinel codes into a sound, a queued text entry
 * and an HP change passed to mView.battle.upDateHp. Entries live in two lists chosen by
 * target.idx, so idx must be 0 or 1. draw is called once per frame and advances each entry's
 * timers, removing it when they run out.
 */
package jp.peldavio.action;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameDamage
{
	/**
	 * Sentinel codes passed to setDamage in place of an amount; they are high enough not to
	 * collide with real damage or heal values.
	 */
	final static int FALL   =9999993;
	final static int POISON2=9999992;
	final static int POISON =9999991;
	private final static int MISS = 9999990;
	private BattleActivity mActivity;
	private BattleView mView;

	private final static int DISP_COUNT=50;
	private final static int MOVE_COUNT=6;

	private final static int TEXT_DMG=1;
	private final static int TEXT_HEAL=2;
	private final static int TEXT_POISON=3;
	private final static int TEXT_ATK=4;
	private final static int TEXT_WHITE=5;
	private String mLang;

	/**
	 * Per-frame count of stacking slots already used above each side, so several entries over the
	 * same side are drawn 36px apart instead of on top of each other.
	 */
	private int mTargetOverlap[]=new int[2];

	private LibFrameText mHitLabel;
	private LibFrameText mRedLabel;
	private LibFrameText mGreenLabel;
	private LibFrameText mPurpleLabel;
	private LibFrameText mAtkUpLabel;
	private LibFrameText mWhiteLabel;

	class DamageData
	{
		/**
		 * Number of damage events merged into this entry; drawn as "nHIT" for damage text.
		 */
		int hit;
		int kind;
		String damageText;
		int moveCount;
		int dispCount;
		DataUnit target;
	}
	/**
	 * Indexed by target.idx, so every entry in one list belongs to the same side.
	 */
	private List<List<DamageData> > allDamageList=new ArrayList<List<DamageData> >();

	int lastAttackerIdx;
	int totalDamage[]=new int[2];

	public GameDamage(BattleView view)
	{
		mActivity=view.activity;
		mView=view;
		mLang=view.lang;
		for( int i=0;i<2;i++ )
		{
			List<DamageData> dmgList=new ArrayList<DamageData>();
			allDamageList.add(dmgList);
		}

		mHitLabel=new LibFrameText(36);
		mHitLabel.paintStroke.setStrokeWidth(6);
		mHitLabel.paint.setColor(Color.rgb(255, 255,0));
		mHitLabel.paintStroke.setColor(Color.rgb(255, 69,0));

		mRedLabel=new LibFrameText(38);
		mRedLabel.paintStroke.setStrokeWidth(6);
		mRedLabel.paint.setColor(Color.rgb(255, 50,50));

		mGreenLabel=new LibFrameText(38);
		mGreenLabel.paintStroke.setStrokeWidth(6);
		mGreenLabel.paint.setColor(Color.rgb(0, 255,0));

		mPurpleLabel=new LibFrameText(38);
		mPurpleLabel.paintStroke.setStrokeWidth(6);
		mPurpleLabel.paint.setColor(Color.rgb(240, 30, 220));

		mAtkUpLabel=new LibFrameText(26);
		mAtkUpLabel.paintStroke.setStrokeWidth(6);
		mAtkUpLabel.paint.setColor(Color.rgb(255, 255, 50));
		
		mWhiteLabel=new LibFrameText(26);
		mWhiteLabel.paintStroke.setStrokeWidth(6);
		mWhiteLabel.paint.setColor(Color.rgb(255, 255, 255));
	}

	/**
	 * Each call is one animation frame: text first slides down for moveCount frames, then holds
	 * for dispCount frames.
	 */
	public void draw(float scrollX,float scrollY, Canvas canvas)
	{
		for( List<DamageData> dmgList : allDamageList )
		{
			if( dmgList.size() > 0 )
			{
				for( int dd=0; dd<mTargetOverlap.length;dd++ )
				{
					mTargetOverlap[dd]=0;
				}

				for( int i=0; i< dmgList.size(); i++ )
				{
					DamageData damageData=dmgList.get( i );
					DataUnit target=damageData.target;
					float x=target.pos.x-scrollX;
					float y=target.pos.y-scrollY;

					// Slot offset is read before incrementing; the first entry over a side gets 0,
					// the next 36, and so on.
					int ofs=mTargetOverlap[target.idx] * 36;
					mTargetOverlap[target.idx]++;

					x=x + target.width/2;
					// moveCount starts at MOVE_COUNT (6), so text begins 60px higher and drops
					// 10px per frame until it reaches its resting height.
					y=y-30-ofs+ ( -damageData.moveCount *10);
					if( damageData.kind == TEXT_DMG )
					{
						mRedLabel.drawCenter(damageData.damageText,x,y, canvas);
						mHitLabel.drawCenter(damageData.hit+"HIT",x,y-36, canvas);
						// Damage entries take a second slot because the HIT label sits 36px above
						// the number.
						mTargetOverlap[target.idx]++;
					}
					else if( damageData.kind == TEXT_HEAL )
					{
						mGreenLabel.drawCenter(damageData.damageText,x,y, canvas);
					}
					else if( damageData.kind == TEXT_POISON )
					{
						mPurpleLabel.drawCenter(damageData.damageText,x,y, canvas);
					}
					else if( damageData.kind == TEXT_ATK )
					{
						mAtkUpLabel.drawCenter(damageData.damageText,x,y, canvas);
					}
					else if( damageData.kind == TEXT_WHITE )
					{
						mWhiteLabel.drawCenter(damageData.damageText,x,y, canvas);
					}
					if( damageData.moveCount > 0 )
					{
						damageData.moveCount--;
					}
					else
					{
						damageData.dispCount--;
						// An entry stays for DISP_COUNT+1 frames after it stops moving, because it
						// is removed only once the count goes below zero.
						if( damageData.dispCount < 0 )
						{
							dmgList.remove( i );
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a negative value (damage) of at least 1. For example, atk 100, def 50 and atkKind 50
	 * give (220-50)*0.3=51, then 51*0.8=40.8. With maxHp 1000 the clamps are min 20 and max 350,
	 * the spread is ±0..5, and the result lies between -35 and -45.
	 */
	public int getPlayerDamage(int atkKind,DataUnit attacker,DataUnit target)
	{
		Random r=new Random();
		float dmg=(attacker.atk * 2.2f) - target.def;
		if( dmg < 1 )
		{
			dmg=1.f;
		}
		dmg = dmg * 0.3f;
		int min = (int)(target.maxHp * 0.02f);
		int max = (int)(target.maxHp * 0.35f);

		if( atkKind == 101 )
		{
			dmg = dmg * 3.8f;
			min = (int)(target.maxHp * 0.2f);
			max = (int)(target.maxHp * 0.6f);
		}
		else if( atkKind == 100	)
		{
			dmg = dmg * 1.8f;
			min = (int)(min * 1.2f);
			max = (int)(max * 1.2f);
		}
		else
		{
			// Float division, so atkKind 70 multiplies by 1.0.
			dmg = dmg * (0.3f+atkKind/100.f);
		}

		if( dmg < min )
		{
			dmg=min;
		}
		if( dmg < 1 )
		{
			dmg = 1;
		}

		// Scales damage by missing HP. At half HP, rat gives 0.5*1.7=0.85, which is raised to 1,
		// so no boost; rat2 gives 2.0.
		if( attacker.rat || attacker.rat2 )
		{
			float rate = 1.f - (float)attacker.hp/(float)attacker.maxHp;
			if( attacker.rat )
			{
				rate *= 1.7f;
			}
			else if( attacker.rat2 )
			{
				rate *= 4.0f;
			}

			if( rate < 1 )
			{
				rate = 1.f;
			}
			dmg *= rate;

			//ダメージ上限にも補正をかける
			max = (int)( target.maxHp * 0.6f );
		}


		if( dmg > max )
		{
			dmg = max;
		}
		// Random spread is about ±15% of damage, with a floor so that nextInt always gets a
		// positive bound.
		int kakusan = 2;
		if( dmg >= 10.f )
		{
			kakusan = (int)(dmg * 0.15f);
		}
		int val=r.nextInt( kakusan );

		if( r.nextInt(2) == 0 )
		{
			val=-val;
		}
		dmg=dmg+val;
		if( dmg < 1 )
		{
			dmg=1;
		}

		return (int)-dmg;
	}

	/**
	 * The sign follows setDamage's convention: per5 of exactly 0.3f returns a positive amount (a
	 * heal), and any other rate returns damage. For example, maxHp 200 at 0.1 gives -20.
	 */
	public int getObjDamage(DataUnit obj,float per5)
	{
		float dmg=obj.maxHp * per5;

		if( dmg < 1 )
		{
			dmg=1.f;
		}
		if( per5 != 0.3f )
		{
			dmg=-dmg;
		}

		return (int)dmg;
	}

	/**
	 * A positive dmg heals and zero or below damages; damage to dead or disconnected targets is
	 * dropped entirely, while heals still apply.
	 */
	public void setDamage(DataUnit target,int dmg)
	{
		if( dmg == MISS )
		{
			setDamageText( TEXT_WHITE,target,"MISS" );
		}
		else if( dmg == POISON )
		{
			dmg = (int)(target.maxHp * 0.03f);
			setPoison(target,-dmg);
		}
		else if( dmg == POISON2 )
		{
			dmg = (int)(target.maxHp * 0.18f);
			setPoison(target,-dmg);
		}
		else if( dmg == FALL )
		{
			dmg = target.maxHp;
			// Fall shows no text and deals the target's full max HP.
			setFall(target,-dmg);
		}
		else
		{
			int kind;
			if( dmg <= 0 )
			{
				if( target.deathFlag || target.disconnectFlag )
				{
					return;
				}
				kind=TEXT_DMG;
				mActivity.playBigSE( 3 );
			}
			else
			{
				kind=TEXT_HEAL;

			}
			// The text shows the magnitude only; colour tells damage from heal.
			String dmgVal=String.valueOf(dmg);
			if( dmg < 0)
			{
				dmgVal=String.valueOf(-dmg);
			}

			setDamageText( kind,target,dmgVal);
			mView.battle.upDateHp(target,dmg);
		}

	}

	public void setPoison(DataUnit target,int dmg)
	{
		mActivity.playBigSE( 5 );
		String dmgVal=String.valueOf(dmg);
		if( dmg < 0)
		{
			dmgVal=String.valueOf(-dmg);
		}

		setDamageText(TEXT_POISON,target,dmgVal);
		mView.battle.upDateHp(target,dmg);
	}

	public void setFall(DataUnit target,int dmg)
	{
		mActivity.playBigSE( 26 );
		mActivity.playBigSE( 26 );
		// fallFlag is set before the HP update so upDateHp sees the unit as fallen.
		target.fallFlag=true;
		mView.battle.upDateHp( target,dmg );
	}

	public void setAtkUp(DataUnit target)
	{
		String text;
		if( "ja".equals(mLang) )
		{
			text="攻撃力上昇";
		}
		else
		{
			text="Strength Up";
		}
		setDamageText(TEXT_ATK,target,text);
	}

	public void setReviveText(DataUnit target,boolean flag)
	{
		String text;
		if( flag )
		{
			if( "ja".equals(mLang) )
			{
				text="蘇生成功";
			}
			else
			{
				text="Success";
			}

		}
		else
		{
			if( "ja".equals(mLang) )
			{
				text="蘇生失敗";
			}
			else
			{
				text="Failure";
			}
		}

		setDamageText( TEXT_WHITE,target,text );
	}

	private void setDamageText(int kind, DataUnit target, String text)
	{
		// consecutive damage on the same target is summed into one entry
		if( kind == TEXT_DMG )
		{
			List<DamageData> dmgList=allDamageList.get( target.idx );
			for( DamageData damageData: dmgList )
			{
				if( damageData.kind == TEXT_DMG )
				{
					int nowDmg = Integer.parseInt( damageData.damageText );
					int plusDmg = Integer.parseInt( text );
					damageData.damageText= String.valueOf( nowDmg+plusDmg );

					damageData.dispCount =DISP_COUNT;
					damageData.hit++;
					return;
				}
			}
		}

		DamageData dmg=new DamageData();
		dmg.kind=kind;
		dmg.moveCount=MOVE_COUNT;
		dmg.dispCount=DISP_COUNT;
		dmg.target=target;
		dmg.damageText=text;
		// A new entry starts with hit 1 because the field defaults to 0.
		dmg.hit++;

		List<DamageData> dmgList=allDamageList.get( target.idx );
		dmgList.add( dmg );
	}
}
