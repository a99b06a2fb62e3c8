/*
 * Builds and draws the battle screen's status panel: a boss HP bar at the top and five bottom
 * slots, where slot 0 shows the current target, slots 1 to 3 the other players and slot 4 the
 * local player. mStUnitIdx maps each slot to an index in mView.unitData, and initData writes the
 * inverse into each unit's stIdx (enemies get 0), so label updates driven by a unit can find its
 * slot. The constructor loads the bitmaps, bars and fixed labels; initStatus must run afterwards,
 * once units' chrImg exist, to build portraits, target the boss (index 4) and fill name and damage
 * labels. draw then runs each frame, while upDateHpLabel, upDateAtkMvp and touchUp rewrite labels
 * or change the target as the battle goes on.
 */
package jp.peldavio.actionboss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import jp.peldavio.dorakenbrowser2.R;

public class GameStatus {
	/**
	 * Slot-to-unit map: entry 0 is the target, 1 to 3 the other players in unitData order, 4 the
	 * local player; initData fills 1 to 4 and upDateTarget sets entry 0.
	 */
	private int mStUnitIdx[] = new int[5];
	private BattleView mView;
	LibImg sklOkImg[];
	private LibImg mChrImg[];
	private LibFrameText mBossHpLabel;
	private LibFrameText mNameLabel[];
	private LibFrameText mHpLabel[];
	private LibFrameText mAtkMvpLabel[];
	private LibFrameText mDeathLabel[];
	private LibFrameText mFallLabel[];
	private LibFrameText mTargetLabel;
	private LibFrameText mDisconnectLabel[];
	private LibFrameText mMissionLabel[];
	private LibFrameText mSklLabel[];
	private LibFrameText mSklTapLabel;
	private LibBar mHpBar[];
	private LibBar mBossHpBar;
	private LibBar mActBar[];
	private LibBar mSklBar[];
	private Bitmap mIconImgDark[];
	private Bitmap mIconImgPoison[];
	private Bitmap mIconImgRat[];
	private Bitmap mIconImgRevive[];
	private Bitmap mIconImgAct;
	private Bitmap mIconImgChange;
	private Bitmap mIconImgDefDown;
	private Bitmap mIconImgStop;
	private Bitmap mIconImgWater;
	private RectF mBtnRect[];
	/**
	 * Side length in pixels of each status icon; drawIcon also uses it as the step between icons
	 * in a row.
	 */
	static final private int ICON_SIZE = 26;
	
	public GameStatus( BattleView view ) {
		mView = view;
		initData();
	}
	
	/**
	 * Reads live values (hpPercent, actPercent, sklPercent, flags) from the units every frame;
	 * only label texts are cached, so they must be refreshed through the upDate methods.
	 */
	public void draw( Canvas canvas ) {
		try {
			DataUnit boss = mView.unitData[4]; 
			mBossHpBar.draw( boss.hpPercent, canvas );
			mBossHpLabel.draw( canvas );
			
			// pulse the skill-ready overlay alpha between 140 and 230
			if ( mSklAlphaCon ) {
				// Steps of 5 per frame, so one sweep from 140 to 230 takes 18 frames.
				mSklAlpha += 5;
				if ( mSklAlpha >= 230 ) {
					mSklAlphaCon = false;
				}
			}else{
				mSklAlpha -= 5;
				if ( mSklAlpha <= 140 ) {
					mSklAlphaCon = true;
				}
			}
		
			int maxDraw;
			maxDraw = 5;
			for ( int i=0; i<maxDraw; i++ ) {
				int unitIdx = mStUnitIdx[i];
				DataUnit unit = mView.unitData[unitIdx];
				
				mChrImg[i].draw( canvas );
				mActBar[i].draw( unit.actPercent, canvas );
				
				// Slot 0 shows the TARGET caption where other slots show a skill gauge; for slots
				// 1 to 4 the unitIdx < 4 test passes, as initData puts only players there.
				if ( i == 0 ) {
					mTargetLabel.draw( canvas );
				} else if ( unitIdx < 4 ) {
					mSklBar[i].draw( unit.sklPercent, canvas );
					mSklLabel[i].draw( canvas );
					// A gauge of 1000 or more means the skill is ready; the tap prompt shows only
					// in the local player's slot while alive, the same condition touchUp checks
					// before firing the skill.
					if ( unit.sklVal >= 1000.0F ) {
						sklOkImg[i].paint.setAlpha( mSklAlpha );
						sklOkImg[i].draw( mView.animeNum10, canvas );
						if ( i == 4 && unit.deathFlag == false ) {
							mSklTapLabel.draw( canvas );
						}
					}
				}
				
				mHpBar[i].draw( unit.hpPercent, canvas );
				mHpLabel[i].draw( canvas );
				mNameLabel[i].draw( canvas );
				if ( i != 0 ) {
					mAtkMvpLabel[i].draw( canvas );
				}
				// Only one state caption is shown, with priority disconnect, fall, death, then
				// mission; a missionFlag of 0 or more counts as mission done.
				if ( unit.disconnectFlag ) {
					mDisconnectLabel[i].draw( canvas );
				}else if ( unit.fallFlag ) {
					mFallLabel[i].draw( canvas );
				}else if ( unit.deathFlag ) {
					mDeathLabel[i].draw( canvas );
				}else if ( unit.missionFlag >= 0 ) {
					mMissionLabel[i].draw( canvas );
				}
				
				// Same x layout as initData's posX: slot 0 at 15, slot 1 at 180, then 155 apart,
				// e.g. slot 3 at 180 + 2 * 155 = 490.
				float iconX = 0;
				if ( i == 0 ) {
					iconX = 15;
				} else if ( i == 1 ) {
					iconX = 180;
				} else {
					iconX = 180 + (i-1) * 155;
				}
				final float iconY = 904;
				drawIcon( unit, iconX, iconY, canvas );
			}
		} catch (Exception ex) {
			Log.v( "テスト", "ステータス描画 ex=" + ex );
		}
	}
	
	/**
	 * Lays active status icons left to right from (sx, sy), advancing ICON_SIZE after each one
	 * drawn, so absent effects leave no gap; with dark, poison and water set, icons land at sx, sx
	 * + 26 and sx + 52. For each paired effect only one icon shows and the first flag wins, so
	 * dark and dark2 together draw only mIconImgDark[0].
	 */
	public void drawIcon( DataUnit unit, float sx, float sy, Canvas canvas ) {
		if ( unit.dark ) {
			canvas.drawBitmap( mIconImgDark[0], sx, sy, null );
			sx += ICON_SIZE;
		} else
		if ( unit.dark2 ) {
			canvas.drawBitmap( mIconImgDark[1], sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.poison ) {
			canvas.drawBitmap( mIconImgPoison[0], sx, sy, null );
			sx += ICON_SIZE;
		} else
		if ( unit.poison2 ) {
			canvas.drawBitmap( mIconImgPoison[1], sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.rat ) {
			canvas.drawBitmap( mIconImgRat[0], sx, sy, null );
			sx += ICON_SIZE;
		} else
		if ( unit.rat2 ) {
			canvas.drawBitmap( mIconImgRat[1], sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.revive ) {
			canvas.drawBitmap( mIconImgRevive[0], sx, sy, null );
			sx += ICON_SIZE;
		} else
		if ( unit.revive2 ) {
			canvas.drawBitmap( mIconImgRevive[1], sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.actSpdUp ) {
			canvas.drawBitmap( mIconImgAct, sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.bossChange ) {
			canvas.drawBitmap( mIconImgChange, sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.defDownFlag ) {
			canvas.drawBitmap( mIconImgDefDown, sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.stopFlag ) {
			canvas.drawBitmap( mIconImgStop, sx, sy, null );
			sx += ICON_SIZE;
		}
		if ( unit.water ) {
			canvas.drawBitmap( mIconImgWater, sx, sy, null );
			sx += ICON_SIZE;
		}
	}
	
	/**
	 * Rewrites a unit's HP text after its hp or maxHp changes. The boss also gets the large label
	 * centred on its bar: x 150 to 650 and y 155 to 179 give the centre (400, 167).
	 */
	public void upDateHpLabel( DataUnit unit ) {
		int unitIdx = unit.idx;
		int myTage = mView.myTargetIdx;
		
		if ( unitIdx == 4 ) {
			int hp = unit.hp;
			int maxHp = unit.maxHp;
			mBossHpLabel.setCenterText( hp + " / " + maxHp, 250 + 150, 162 + 5 );
		}
		
		// Players always have a slot; an enemy other than the boss is shown only when it is the
		// current target, through slot 0 since its stIdx is 0.
		if ( unitIdx < 4 || unitIdx == myTage ) {
			int LabelIdx = unit.stIdx;
			float hpRightX;
			// Right edge is the slot's posX plus 135, e.g. slot 2: 315 + 155 = 470, which is 335 +
			// 135.
			if ( LabelIdx == 0 ) {
				hpRightX = 150;
			} else if ( LabelIdx == 1 ) {
				hpRightX = 315;
			} else {
				hpRightX = 315 + (LabelIdx-1) * 155;
			}
			StringBuilder sb = new StringBuilder();
			sb.append( unit.hp );
			sb.append( " / " );
			sb.append( unit.maxHp );
			mHpLabel[LabelIdx].setRightCenterText( sb.toString(), hpRightX, 828 );
			// A player who is also the target appears twice, so slot 0's copy is updated as well.
			if ( myTage == unitIdx ) {
				mHpLabel[0].setRightCenterText( sb.toString(), 150, 828 );
			}
		}
	}
	
	/**
	 * Sets each player's damage label from mView.damage.totalDamage, indexed by unit index 0 to 3
	 * and placed through stIdx; right edges match upDateHpLabel but at y 794. draw never shows
	 * this label in slot 0.
	 */
	public void upDateAtkMvp() {
		boolean jaFlag = false;
		if ( "ja".equals( mView.lang ) ) {
			jaFlag = true;
		}
		int totalDamage[] = mView.damage.totalDamage;
		for ( int i=0; i<4; i++ ) {
			DataUnit player = mView.unitData[i];
			int atkMvpDmg = totalDamage[i];			
			int LabelIdx = player.stIdx;
			float rightX;
			if ( LabelIdx == 0 ) {
				rightX = 150;
			} else if ( LabelIdx == 1 ) {
				rightX = 315;
			} else {
				rightX = 315 + (LabelIdx-1) * 155;
			}
			StringBuilder sb = new StringBuilder();
			if ( jaFlag ) {
				sb.append( "ダメージ " );
			} else {
				sb.append( "Damage " );				
			}
			sb.append( atkMvpDmg );
			mAtkMvpLabel[LabelIdx].setRightCenterText( sb.toString(), rightX, 794 );
		}
	}
	
	/**
	 * Puts a unit in slot 0 and refreshes its HP, portrait and name; callers set mView.myTargetIdx
	 * themselves.
	 */
	public void upDateTarget( int targetIdx ) {
		mStUnitIdx[0] = targetIdx;
		DataUnit target = mView.unitData[targetIdx];
		upDateHpLabel( target );
		
		// Players use a separate target portrait placed at x 40 by initStatus, since their own
		// stChrImg sits in their player slot; enemies reuse stChrImg, which initStatus already
		// places in the target slot.
		mChrImg[0] = ( targetIdx < 4 ) ? target.stTargetChrImg : target.stChrImg;
		
		mNameLabel[0].setCenterText( target.name, 70+15, 812 );
		upDateHpLabel( target );
	}
	
	/**
	 * Acts only when both the touch-down point and the release point fall in the same slot
	 * rectangle, so a drag from one slot onto another does nothing.
	 */
	public void touchUp( PointF touchFirst, PointF touchPoint ) {
		for ( int i=0; i<5; i++ ) {
			if ( mBtnRect[i].contains( touchFirst.x, touchFirst.y ) ) {
				if ( mBtnRect[i].contains( touchPoint.x, touchPoint.y ) ) {
					// Tapping the local player's slot fires the skill when the gauge is full and
					// the player is alive, resetting the gauge to 0; otherwise it makes the local
					// player the target.
					if ( i == 4 ) {
						DataUnit my = mView.unitData[mView.myIdx];
						if ( my.sklVal >= 1000.0F && my.deathFlag == false ) {
							mView.activity.playBigSE( 7 );
							my.sklUseFlag = 1;
							my.sklVal = 0;
							mView.battle.upDateSkl( my, 0 );
							mView.battle.sklMaxInfoFlag = false;
						}else{
							mView.activity.playSE( 0 );
							mView.myTargetIdx = my.idx;
							upDateTarget( my.idx );
						}
					}else
					if ( i == 0 ) {
						mView.activity.playSE( 0 );
						int nextTarget;
						if ( mView.myTargetIdx == 4 ) {
							nextTarget = 5;
						}else
						if ( mView.myTargetIdx == 5 ) {
							nextTarget = 6;
						}else{
							nextTarget = 4;
						}
						mView.myTargetIdx = nextTarget;
						upDateTarget( nextTarget );
					}else{
						// Tapping another player's slot targets that player; tapping the current
						// target again plays no sound and changes nothing.
						int unitIdx = mStUnitIdx[i];
						DataUnit unit = mView.unitData[unitIdx];
						if ( mView.myTargetIdx != unit.idx ) {
							mView.activity.playSE( 0 );
							mView.myTargetIdx = unit.idx;
							upDateTarget( unit.idx );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Must run after initData, since it relies on stIdx, and after each unit's chrImg is loaded;
	 * portraits are built from frame chrImg[3][0].
	 */
	public void initStatus() {
		mView.myTargetIdx = 4;
		upDateTarget( 4 );
		
		int sx;
		int sy;
		// Player portraits are 90 px and sit 25 px right of their slot's posX, e.g. stIdx 1 gives
		// 205 = 180 + 25; enemies get one 100 px image at (35, 845) because they only appear in
		// slot 0.
		for ( DataUnit unit : mView.unitData ) {
			if ( unit.idx < 4 ) {
				sx = 205 + (unit.stIdx-1)*155;
				sy = 840;
				unit.stChrImg = new LibImg( unit.chrImg[3][0], 90, 90 );
				unit.stChrImg.setPos( sx, sy );
				unit.stTargetChrImg = new LibImg( unit.chrImg[3][0], 90, 90 );
				unit.stTargetChrImg.setPos( 40, sy );
			} else {
				sx = 35;
				sy = 845;
				unit.stChrImg = new LibImg( unit.chrImg[3][0], 100, 100 );
				unit.stChrImg.setPos( sx, sy );
			}
		}
		
		// Reads stChrImg for every slot including slot 0, so the boss image asked for by
		// upDateTarget above, which ran before this method built the images, is set here. Name x
		// is posX + 70, the middle of a 140 px bar.
		for ( int i=0; i<5; i++ ) {
			DataUnit unit = mView.unitData[mStUnitIdx[i]];
			mChrImg[i] = unit.stChrImg;
			float nameX = 70 + 15; 
			if ( i == 1 ) {
				nameX = 70 + 180;
			} else 
			if ( i > 1 ) {
				nameX = 70+180 + (i-1) * 155;
			}
			mNameLabel[i].setCenterText( unit.name, nameX, 812 );
		}
		
		upDateAtkMvp();
	}
	
	/**
	 * Called from the constructor; needs mView.myIdx, unitData, resources, lang and activity to be
	 * ready.
	 */
	private void initData() {
		final int myIdx = mView.myIdx;
		
		// Slot 4 is the local player; the loop fills slots 1 to 3 with the other three players in
		// index order, e.g. myIdx 2 gives slots 1, 2, 3 = units 0, 1, 3.
		mStUnitIdx[4] = myIdx;
		int mypos = 1;
		for ( int i = 0; i<4; i++ ) {
			DataUnit player = mView.unitData[i];
			if ( player.idx != myIdx ) {
				mStUnitIdx[mypos] = player.idx;
				mypos++;
			}
		}
		
		BattleActivity activity = mView.activity;
		Resources res = mView.resources;

		String lang = mView.lang;
		Bitmap hpBarBackImg = BitmapFactory.decodeResource( res, R.drawable.hp_bar2 ); 
		Bitmap hpBarImg = BitmapFactory.decodeResource( res, R.drawable.hp_bar ); 
		Bitmap hpBarRedImg = BitmapFactory.decodeResource( res, R.drawable.hp_bar_red );
		Bitmap actBarBackImg = BitmapFactory.decodeResource( res, R.drawable.action_bar2 ); 
		Bitmap actBarImg = BitmapFactory.decodeResource( res, R.drawable.action_bar );
		int sklBar2;
		sklBar2 = R.drawable.skill_bar2_coop;
		Bitmap sklBarBackImg = BitmapFactory.decodeResource( res, sklBar2 );
		sklBar2 = R.drawable.skill_bar_coop;
		Bitmap sklBarImg = BitmapFactory.decodeResource( res, sklBar2 );
		Bitmap sklOk[] = new Bitmap[10];
		for ( int i=0; i<sklOk.length; i++ ) {
			// Loads ten animation frames named sp_ok0 to sp_ok9 by resource name lookup, in frame
			// order.
			int sklUseNum = res.getIdentifier( "sp_ok"+i, "drawable", activity.getPackageName() );
			sklOk[i] = BitmapFactory.decodeResource( res, sklUseNum );
		}
		
		String msgSkl = "SP Power Gauge";
		if ( "ja".equals( lang ) ) {
			msgSkl = "必殺ゲージ";
		}
		
		final int maxDraw = 5;
		mChrImg = new LibImg[maxDraw];
		mHpBar = new LibBar[maxDraw];
		mActBar = new LibBar[maxDraw];
		mSklBar = new LibBar[maxDraw];
		mNameLabel = new LibFrameText[maxDraw];
		mHpLabel = new LibFrameText[maxDraw];
		mSklLabel = new LibFrameText[maxDraw];
		mDeathLabel = new LibFrameText[maxDraw];
		mDisconnectLabel = new LibFrameText[maxDraw];
		mMissionLabel = new LibFrameText[maxDraw];
		mFallLabel = new LibFrameText[maxDraw];
		sklOkImg = new LibImg[maxDraw];
		mBtnRect = new RectF[maxDraw];
		mAtkMvpLabel = new LibFrameText[maxDraw];
		
		// Each slot's widgets share posX, so bars, captions and tap area stay aligned; captions
		// are centred at posX + 70.
		for ( int i=0; i<maxDraw; i++ ) {
			mNameLabel[i] = new LibFrameText( 14 );
			mHpLabel[i] = new LibFrameText( 14 );
			mSklLabel[i] = new LibFrameText( 14 );
			mAtkMvpLabel[i] = new LibFrameText( 12 );
			mAtkMvpLabel[i].paint.setColor( Color.GREEN );
			
			final int barW = 140;
			final int barH = 14;
			final int labelY = 812;

			int posX = 0;
			if ( i == 0 ) {
				posX = 15;
			} else 
			if ( i == 1 ) {
				posX = 180;
			} else {
				posX = 180 + (i-1) * 155;
			}
			
			// Action bar sits 7 px above the name line at y 812 and the HP bar 9 px below it; the
			// skill bar is lower at y 930.
			mActBar[i] = new LibBar( posX, labelY-7, barW, barH, actBarBackImg, actBarImg, null, 0 );
			
			mHpBar[i] = new LibBar( posX, labelY+9, barW, barH, hpBarBackImg, hpBarImg, hpBarRedImg, 35 );
			
			mSklBar[i] = new LibBar( posX, 930, barW, barH, sklBarBackImg, sklBarImg, null, 0 );
			mSklLabel[i].setCenterText( msgSkl, 70+posX, 937 );
			
			// Each slot gets its own LibImg so draw can set its alpha separately; 140 is the
			// bottom of the pulse.
			sklOkImg[i] = new LibImg( sklOk, 140, 130 );
			sklOkImg[i].setPos( posX, 825 );
			sklOkImg[i].paint.setAlpha( 140 );
			
			// Tap area spans the slot from the HP bar top (y 821) to the skill bar bottom (y 944),
			// 140 px wide.
			mBtnRect[i] = new RectF( posX, labelY+9, posX+barW, (930+barH) );
			
			mDeathLabel[i] = new LibFrameText( 18 );
			mDeathLabel[i].paint.setColor( Color.RED );
			String text;
			if ( "ja".equals( lang ) ) {
				text = "戦闘不能";
			} else {
				text = "Dead";
			} 
			mDeathLabel[i].setCenterText( text, 70+posX, 895 );
			mDisconnectLabel[i] = new LibFrameText( 18 );
			mDisconnectLabel[i].paint.setColor( Color.RED );
			if ( "ja".equals( lang ) ) {
				text = "通信切断";
			} else {
				text = "Disconnect";
			} 
			mDisconnectLabel[i].setCenterText( text, 70+posX, 895 );
			mFallLabel[i] = new LibFrameText( 18 );
			mFallLabel[i].paint.setColor( Color.RED );
			if ( "ja".equals( lang ) ) {
				text = "落下しました";
			} else {
				text = "Falling";
			} 
			mFallLabel[i].setCenterText( text, 70+posX, 895 );
			mMissionLabel[i] = new LibFrameText( 18 );
			mMissionLabel[i].paint.setColor( Color.YELLOW );
			if ( "ja".equals( lang ) ) {
				text = "ミッション達成";
			} else {
				text = "Mission Success";
			} 
			mMissionLabel[i].setCenterText( text, 70+posX, 847 );
		}
		
		mTargetLabel = new LibFrameText(16);
		mTargetLabel.paintStroke.setStrokeWidth(8);
		mTargetLabel.paint.setColor( Color.rgb( 255, 150, 0 ) );
		mTargetLabel.paintStroke.setColor( Color.rgb( 70, 20, 0 ) );
		String targetText = "ターゲット";
		if ( "ja".equals( lang ) == false ) {
			targetText = "TARGET";
		}
		mTargetLabel.setCenterText( targetText, 70+15, 937 );
		
		mSklTapLabel = new LibFrameText(18);
		mSklTapLabel.paintStroke.setStrokeWidth(3);
		mSklTapLabel.paint.setColor( Color.rgb( 255, 255, 0 ) );
		mSklTapLabel.paintStroke.setColor( Color.rgb( 255, 69, 0 ) );
		String sklOkText= "タップで必殺";
		if ( "ja".equals( lang ) == false ) {
			sklOkText = "SP by the tap";
		}
		mSklTapLabel.setCenterText( sklOkText, 70+180+155*3, 895 );
				
		// Assigns stIdx in the same order as mStUnitIdx above so the two stay inverse: units 4 to
		// 6 get 0, the local player 4, other players 1 to 3 in index order.
		int stPlayerIdx = 1;
		for ( int i=0; i<7; i++ ) {
			DataUnit unit = mView.unitData[i];
			if ( i >= 4 ) {
				unit.stIdx = 0;
			} else
			if ( unit.idx == myIdx ) {
				unit.stIdx = 4;
			} else {
				unit.stIdx = stPlayerIdx;
				stPlayerIdx++;
			}
			// Every unit also gets its own small 70 by 8 HP and action bars, built from the same
			// bitmaps as the panel bars.
			unit.hpBar = new LibBar( 0, 0, 70, 8, hpBarBackImg, hpBarImg, hpBarRedImg, 35 );
			unit.actBar = new LibBar( 0, 0, 70, 8, actBarBackImg, actBarImg, null, 0 );
		}
		
		mIconImgDark = new Bitmap[2];
		Bitmap icon = BitmapFactory.decodeResource( res, R.drawable.icon_dark1 );
		// Each icon is decoded, scaled to ICON_SIZE square, and the decoded bitmap recycled once
		// the scaled one is made.
		mIconImgDark[0] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_dark2 );
		mIconImgDark[1] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		mIconImgPoison = new Bitmap[2];
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_poison1 );
		mIconImgPoison[0] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_poison2 );
		mIconImgPoison[1] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		mIconImgRat = new Bitmap[2];
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_kyuso1 );
		mIconImgRat[0] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_kyuso2 );
		mIconImgRat[1] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		mIconImgRevive = new Bitmap[2];
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_rev1 );
		mIconImgRevive[0] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_rev2 );
		mIconImgRevive[1] = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_act ); 
		mIconImgAct = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_down ); 
		mIconImgChange = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_def_down ); 
		mIconImgDefDown = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_move_stop ); 
		mIconImgStop = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		icon = BitmapFactory.decodeResource( res, R.drawable.icon_skl_stop ); 
		mIconImgWater = Bitmap.createScaledBitmap( icon, ICON_SIZE, ICON_SIZE, true );	icon.recycle();
		
		// The boss bar is 500 by 24 at (150, 155); its label text is set later by upDateHpLabel.
		mBossHpBar = new LibBar( 150, 155, 500, 24, hpBarBackImg, hpBarImg, hpBarRedImg, 35 );
		mBossHpLabel = new LibFrameText( 24 );
	}
	
	/**
	 * Frees bitmaps through mView.imgRelease, covering each skill-ready overlay and every status
	 * icon set.
	 */
	public void release() {
		for ( int i=0; i<2; i++ ) {
			if ( mActBar[i] != null ) mActBar[i].release();
			if ( mSklBar[i] != null ) mSklBar[i].release();
			if ( mHpBar[i] != null ) mHpBar[i].release();
		}
		for ( LibImg img : sklOkImg ) {
			mView.imgRelease( img );
		}
		mView.imgRelease( mIconImgDark );
		mView.imgRelease( mIconImgPoison );
		mView.imgRelease( mIconImgRat );
		mView.imgRelease( mIconImgRevive );
		mView.imgRelease( mIconImgAct );
		mView.imgRelease( mIconImgChange );
		mView.imgRelease( mIconImgDefDown );
		mView.imgRelease( mIconImgStop );
		mView.imgRelease( mIconImgWater );
	}

	/**
	 * Current alpha of the skill-ready overlay and whether it is rising; they start at Java's
	 * defaults 0 and false and only draw changes them.
	 */
	private int mSklAlpha;
	private boolean mSklAlphaCon;
}
