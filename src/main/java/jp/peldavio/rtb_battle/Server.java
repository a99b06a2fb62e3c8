/*
 * Runs the authoritative state of a two-player grid battle. start copies both players from
 * GameMain; process is called as a tick that advances gauges, field objects, skill shots and
 * bullets, then decides the result; sendCommand applies text commands sent for a player. process
 * and sendCommand share the player, field-object, bullet, skill-shot and message lists, and both
 * are synchronized so a command never runs in the middle of a tick. Each tick ends by serializing
 * the state into a text snapshot cached in mSyncData, which sync returns. setFieldObjectList and
 * start must both run before the first process or sendCommand, since both iterate the arrays those
 * calls fill.
 */
package jp.peldavio.rtb_battle;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class Server {
	private GameMain mGame;
	/**
	 * Clock origin taken from elapsedRealtime in start; every other time in this class is
	 * milliseconds since this value.
	 */
	private long mStartMS;
	/**
	 * Game time recomputed at the start of each process call; commands stamp their times with the
	 * value from the latest tick, not the current clock.
	 */
	private int mGameMS;
	/**
	 * Game time frozen when the state switches to result; the snapshot reports it instead of
	 * mGameMS.
	 */
	private int mGameResultMS;
	/**
	 * Stays 0 when no player wins: a draw, both players at 0 HP, or an end forced by the app
	 * status.
	 */
	private int mWinPlayerID;
	private Player[] mPlayerList;
	private FieldObject[] mFieldObjectList;
	private Point[] mJumpList;
	private ArrayList<Bullet> mBulletList;
	private ArrayList<SkillShot> mSkillShotList;
	private ArrayList<MessageItem> mMessageList;
	public static final int GAMESTATE_NORMAL = 0;
	public static final int GAMESTATE_RESULT = 99;
	/**
	 * Once this becomes GAMESTATE_RESULT, nothing here sets it back, and sendCommand ignores every
	 * command.
	 */
	private int mGameStatus;
	/**
	 * Holds the whole snapshot string, replaced in one assignment per tick so sync never returns a
	 * half-built string.
	 */
	private volatile String mSyncData;
	public Server(GameMain game){
		mGame=game;
		mGameStatus=GAMESTATE_NORMAL;
		mBulletList=new ArrayList<Bullet>();
		mSkillShotList=new ArrayList<SkillShot>();
		mMessageList=new ArrayList<MessageItem>();
	}
	public void setFieldObjectList(FieldObject[] foList){
		// Each object goes through the FieldObject copy constructor, so status changes made by
		// this server stay in its own array; a null argument throws.
		mFieldObjectList=new FieldObject[foList.length];
		for(int i=0;i<foList.length;i++)
			mFieldObjectList[i]=new FieldObject(foList[i]);
	}
	public void setJumpList(Point[] jumpList){
		mJumpList=jumpList;
	}
	/**
	 * Resets the clock and builds the two players from GameMain entries 0 and 1. The gauge reset
	 * times are 0 because gauges are measured against mGameMS, which starts at 0 here.
	 */
	public void start(){
		mStartMS=SystemClock.elapsedRealtime();
		mPlayerList=new Player[2];
		for(int i=0;i<mPlayerList.length;i++){
			mPlayerList[i]=new Player(mGame.getPlayer(i));
		}
		for(int i=0;i<mPlayerList.length;i++){
			mPlayerList[i].ActionPoint=500;
			mPlayerList[i].PrevActionMS=0;
			mPlayerList[i].SkillPoint=0;
			mPlayerList[i].PrevSkillMS=0;
		}
	}
	/**
	 * Tick order matters: player timers and gauges first, then field objects, skill shots,
	 * bullets, end-of-game checks, and finally the snapshot, so the snapshot shows this tick's
	 * results.
	 */
	public synchronized void process(){
		long nowMS=SystemClock.elapsedRealtime();
		mGameMS=(int)(nowMS-mStartMS);
		for(int i=0;i<mPlayerList.length;i++){
			// A damage or heal amount stays in DHP for 1100 ms after DHPMS, then clears to 0.
			if(mPlayerList[i].DHP!=0&&mGameMS>mPlayerList[i].DHPMS+1100){
				mPlayerList[i].DHP=0;
			}
			// Status 1 pins ActionPoint at 0 for 4000 ms. Resetting PrevActionMS on release makes
			// the gauge refill from zero rather than jump to full.
			if(mPlayerList[i].Status==1){
				mPlayerList[i].ActionPoint=0;
				if(mGameMS>mPlayerList[i].StatusChangeMS+4000){
					mPlayerList[i].Status=0;
					mPlayerList[i].PrevActionMS=mGameMS;
				}
			}
			// Full-gauge time is (2300 - Dex*10) * 3 ms. For example, Dex 30 gives 2000*3 = 6000
			// ms, so 3000 ms after the last action ap = 500. Once the gauge reaches 1000, this
			// branch stops running.
			if(mPlayerList[i].Status==0&&mPlayerList[i].ActionPoint<1000){
				int dur=mGameMS-mPlayerList[i].PrevActionMS;
				int actionMS=(int)(2300-mPlayerList[i].Dex*10);
				actionMS*=3;
				int ap=(int)((double)dur/actionMS*1000);
				if(ap>1000)ap=1000;
				mPlayerList[i].ActionPoint=ap;
			}
			// The skill gauge gains 1 point per 8 ms, so it is full 8000 ms after PrevSkillMS.
			if(mPlayerList[i].Status==0&&mPlayerList[i].SkillPoint<1000){
				int dur=mGameMS-mPlayerList[i].PrevSkillMS;
				int sp=dur/8;
				if(sp>1000)sp=1000;
				mPlayerList[i].SkillPoint=sp;
			}
			// AttackMS and AttackedMS return to -1 after 1200 ms, so the snapshot carries a real
			// time only during that window.
			if(mPlayerList[i].AttackMS>0&&mGameMS>mPlayerList[i].AttackMS+1200){
				mPlayerList[i].AttackMS=-1;
			}
			if(mPlayerList[i].AttackedMS>0&&mGameMS>mPlayerList[i].AttackedMS+1200){
				mPlayerList[i].AttackedMS=-1;
			}
		}
		for(int i=0;i<mFieldObjectList.length;i++){
			switch(mFieldObjectList[i].Type){
			// A move in sendCommand sets status 1. After 500 ms the object hits whoever stands on
			// it and goes to 2; after another 2000 ms it goes to 3. Nothing in this class moves it
			// out of 3.
			case 2:
				if(mFieldObjectList[i].Status==2&&mGameMS>mFieldObjectList[i].StatusChangeMS+2000){
					mFieldObjectList[i].Status=3;
				}
				if(mFieldObjectList[i].Status==1&&mGameMS>mFieldObjectList[i].StatusChangeMS+500){
					Player target=null;
					for(int j=0;j<mPlayerList.length;j++){
						// If both players matched this cell, the later index would win, since the
						// loop keeps the last match.
						if(mPlayerList[j].X==mFieldObjectList[i].X&&mPlayerList[j].Y==mFieldObjectList[i].Y){
							target=mPlayerList[j];
						}
					}
					if(target!=null){
						// For example, HPMax 100 deals 25, cut down to the remaining HP so HP
						// never goes below 0.
						int damage=target.HPMax/4;
						if(target.HP<damage)damage=target.HP;
						target.HP-=damage;
						target.DHP=-damage;
						target.DHPMS=mGameMS;
						MessageItem msg=new MessageItem();
						msg.Type=1;
						msg.PlayerID=target.ID;
						mMessageList.add(msg);
					}
					mFieldObjectList[i].Status=2;
					mFieldObjectList[i].StatusChangeMS=mGameMS;
				}
				break;
			// Armed by a move, this object fires 1000 ms later. x and y record the position of the
			// player not standing on it, and stay -1 if no such player is found.
			case 4:
				if(mFieldObjectList[i].Status==1&&mGameMS>mFieldObjectList[i].StatusChangeMS+1000){
					Player target=null;
					int x=-1;
					int y=-1;
					for(int j=0;j<mPlayerList.length;j++){
						if(mPlayerList[j].X==mFieldObjectList[i].X&&mPlayerList[j].Y==mFieldObjectList[i].Y){
							target=mPlayerList[j];
						}else{
							x=mPlayerList[j].X;
							y=mPlayerList[j].Y;
						}
					}
					if(target!=null){
						if(mJumpList!=null){
							// pick a random jump point not occupied by the other player
							while(true){
								int mado=(int)(Math.random()*mJumpList.length);
								int nx=mJumpList[mado].x;
								int ny=mJumpList[mado].y;
								if(nx!=x||ny!=y){
									target.X=nx;
									target.Y=ny;
									break;
								}
							}
							MessageItem msg=new MessageItem();
							msg.Type=2;
							msg.PlayerID=target.ID;
							mMessageList.add(msg);
						}
					}
					// The object returns to 0 even when nobody was on it or no jump list exists,
					// so it can be triggered again.
					mFieldObjectList[i].Status=0;
				}
				break;
			// Set to 1 by a fire command from this cell, with a Direction; it returns to 0 after
			// 1000 ms.
			case 6:
				if(mFieldObjectList[i].Status==1&&mGameMS>mFieldObjectList[i].StatusChangeMS+1000){
					mFieldObjectList[i].Status=0;
				}
				break;
			}
		}
		int skillObj=0;
		for(int i=0;i<mSkillShotList.size();i++){
			SkillShot shot=mSkillShotList.get(i);
			int fromX;
			int toX;
			// From and To are sorted into a bounding box because a shot aimed at -X or -Y has To
			// below From; for example, From X 4 and To X 1 become the range 1..4.
			if(shot.FromX<shot.ToX){
				fromX=shot.FromX;
				toX=shot.ToX;
			}else{
				fromX=shot.ToX;
				toX=shot.FromX;
			}
			int fromY;
			int toY;
			if(shot.FromY<shot.ToY){
				fromY=shot.FromY;
				toY=shot.ToY;
			}else{
				fromY=shot.ToY;
				toY=shot.FromY;
			}
			// A shot waits 400 ms, hits once and becomes 1, then becomes 2 at 1600 ms after ShotMS
			// and is removed below.
			if(shot.Status==0&&mGameMS>shot.ShotMS+400){
				shot.Status=1;
				for(int j=0;j<mPlayerList.length;j++){
					if(mPlayerList[j].X>=fromX&&mPlayerList[j].X<=toX&&mPlayerList[j].Y>=fromY&&mPlayerList[j].Y<=toY){
						// With exactly two players, the attacker is the other index; a player
						// caught in the box is hit by the opponent's numbers.
						Player attacker=mPlayerList[mPlayerList.length-1-j];
						Player target=mPlayerList[j];
						// For example, Attack 100 and Dex 70 give 110, times about 1.38 makes
						// about 151.8. Deffence 50 gives dNum about 1.75 + 5 = 6.75, so damage is
						// about 22. Clamped to the range HPMax/4 to HPMax/2, HPMax 200 raises it
						// to 50. The 1.2 step makes it 60; the compound assignment truncates back
						// to int.
						double aNum=attacker.Attack;
						aNum+=target.Dex/7.0;
						aNum*=1.32+Math.random()*0.12;
						double dNum=1.7+Math.random()*0.1+Math.sqrt(target.Deffence/2);
						int damage=(int)(aNum/dNum);
						if(damage<target.HPMax/4)damage=target.HPMax/4;
						if(damage>target.HPMax/2)damage=target.HPMax/2;
						damage*=1.2;
						if(target.HP<damage)damage=target.HP;
						mPlayerList[j].HP-=damage;
						mPlayerList[j].DHP=-damage;
						mPlayerList[j].DHPMS=mGameMS;
					}
				}
			}else if(shot.Status==1&&mGameMS>shot.ShotMS+1600){
				shot.Status=2;
			}
			if(shot.Status!=2)skillObj++;
		}
		for(int i=0;i<mSkillShotList.size();i++){
			if(mSkillShotList.get(i).Status==2){
				mSkillShotList.remove(i);
			}
		}
		for(int i=0;i<mBulletList.size();i++){
			Bullet bullet=mBulletList.get(i);
			// Bullet status 0 means in flight until LandMS, 1 means landed for 1200 ms, and 2
			// means removed in the next loop.
			switch(bullet.Status){
			case 0:
				// On landing, Fly is forced to 100 and any player on the landing cell loses a
				// quarter of HPMax, capped at the remaining HP.
				if(mGameMS>=bullet.LandMS){
					bullet.Fly=100;
					bullet.Status=1;
					for(int j=0;j<mPlayerList.length;j++){
						if(mPlayerList[j].X==bullet.LandX&&mPlayerList[j].Y==bullet.LandY){
							Player attacker=mPlayerList[0];
							Player target=mPlayerList[j];
							int damage=target.HPMax/4;
							if(damage<target.HPMax/4)damage=target.HPMax/4;
							if(damage>target.HPMax/2)damage=target.HPMax/2;
							if(target.HP<damage)damage=target.HP;
							mPlayerList[j].HP-=damage;
							mPlayerList[j].DHP=-damage;
							mPlayerList[j].DHPMS=mGameMS;
						}
					}
				}else{
					int pastMS=mGameMS-bullet.FireMS;
					// Fly is the percentage of flight time passed; since fire sets LandMS 1600 ms
					// after FireMS, 800 ms in gives 50.
					bullet.Fly=(int)(100*((double)pastMS/(bullet.LandMS-bullet.FireMS)));
					if(bullet.Fly>100)bullet.Fly=100;
				}
				break;
			case 1:
				if(mGameMS>=bullet.LandMS+1200){
					bullet.Status=2;
				}
				break;
			}
		}
		for(int i=0;i<mBulletList.size();i++){
			if(mBulletList.get(i).Status==2){
				mBulletList.remove(i);
			}
		}
		// An app status of 7 from GameMain ends the game here without choosing a winner, so the
		// result reports winner 0.
		if(mGameStatus==GAMESTATE_NORMAL&&GameMain.instance.getAppStatus()==7){
			mGameStatus=GAMESTATE_RESULT;
			mGameResultMS=mGameMS;
		}
		if(mGameStatus==GAMESTATE_NORMAL){
			// On a knockout, the survivor wins; if both players are at 0 HP, the winner stays 0.
			if(mPlayerList[0].HP<=0||mPlayerList[1].HP<=0){
				mGameStatus=GAMESTATE_RESULT;
				mGameResultMS=mGameMS;
				mWinPlayerID=0;
				if(mPlayerList[0].HP>0)mWinPlayerID=mPlayerList[0].ID;
				if(mPlayerList[1].HP>0)mWinPlayerID=mPlayerList[1].ID;
			}
		}
		// On timeout, the higher HP ratio wins and equal ratios give 0. For example, 50/100
		// against 60/200 is 0.5 against 0.3, so player 0 wins. The result time is the limit
		// itself, not the tick time.
		if(mGameStatus==GAMESTATE_NORMAL&&mGameMS>=mGame.getGameTimeMS()){
			mGameStatus=GAMESTATE_RESULT;
			mGameResultMS=mGame.getGameTimeMS();
			mWinPlayerID=0;
			if(mPlayerList[0].HPMax>0&&mPlayerList[1].HPMax>0){
				if((double)mPlayerList[0].HP/mPlayerList[0].HPMax>(double)mPlayerList[1].HP/mPlayerList[1].HPMax){
					mWinPlayerID=mPlayerList[0].ID;
				}
				if((double)mPlayerList[0].HP/mPlayerList[0].HPMax<(double)mPlayerList[1].HP/mPlayerList[1].HPMax){
					mWinPlayerID=mPlayerList[1].ID;
				}
			}
		}
		if(!MainActivity.instance.Exit){
			updateSyncData();
		}
	}
	/**
	 * The first line must start with "command" and the second must be verb:playerID:fields, for
	 * example "command\nmove:1:3:4:90". A non-numeric field throws NumberFormatException, and a
	 * missing field throws ArrayIndexOutOfBoundsException.
	 */
	public synchronized void sendCommand(String cmd){
		if(mGameStatus!=GAMESTATE_NORMAL)return;
		if(cmd==null)return;
		String[] comList=cmd.split("\n");
		if(comList.length<2)return;
		if(comList[0].startsWith("command")){
			Log.d(null, "server command:"+cmd);
			// A move is refused when the player cannot act or any player already stands on the
			// cell, including the mover's own cell. Otherwise it triggers any idle object there,
			// then relocates the player and empties the gauge.
			if(comList[1].startsWith("move:")){
				String[] moveData=comList[1].trim().split(":");
				int playerID=Integer.parseInt(moveData[1]);
				int pX=Integer.parseInt(moveData[2]);
				int pY=Integer.parseInt(moveData[3]);
				int direction=Integer.parseInt(moveData[4]);
				for(int i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].ID==playerID){
						if(!mPlayerList[i].canAction())return;
						for(int j=0;j<mPlayerList.length;j++){
							if(pX==mPlayerList[j].X&&pY==mPlayerList[j].Y)return;
						}
						for(int j=0;j<mFieldObjectList.length;j++){
							if(pX==mFieldObjectList[j].X&&pY==mFieldObjectList[j].Y){
								switch(mFieldObjectList[j].Type){
								case 2:
									if(mFieldObjectList[j].Status==0){
										mFieldObjectList[j].Status=1;
										mFieldObjectList[j].StatusChangeMS=mGameMS;
									}
									break;
								// Stepping here puts the mover into status 1, which process uses
								// to hold the action gauge at 0 for 4000 ms.
								case 3:
									if(mFieldObjectList[j].Status==0){
										mFieldObjectList[j].Status=1;
										mFieldObjectList[j].StatusChangeMS=mGameMS;
										mPlayerList[i].Status=1;
										mPlayerList[i].StatusChangeMS=mGameMS;
										MessageItem msg=new MessageItem();
										msg.Type=3;
										msg.PlayerID=mPlayerList[i].ID;
										mMessageList.add(msg);
									}
									break;
								case 4:
									if(mFieldObjectList[j].Status==0){
										mFieldObjectList[j].Status=1;
										mFieldObjectList[j].StatusChangeMS=mGameMS;
									}
									break;
								// Each such object gives one potion, because process never resets
								// this type's status from 1.
								case 5:
									if(mFieldObjectList[j].Status==0){
										mPlayerList[i].Potion++;
										mFieldObjectList[j].Status=1;
										MessageItem msg=new MessageItem();
										msg.Type=4;
										msg.PlayerID=mPlayerList[i].ID;
										mMessageList.add(msg);
									}
									break;
								}
							}
						}
						mPlayerList[i].X=pX;
						mPlayerList[i].Y=pY;
						mPlayerList[i].Direction=direction;
						mPlayerList[i].ActionPoint=0;
						mPlayerList[i].PrevActionMS=mGameMS;
					}
				}
			}
			if(comList[1].startsWith("attack:")){
				String[] attackData=comList[1].trim().split(":");
				int playerID=Integer.parseInt(attackData[1]);
				int tX=Integer.parseInt(attackData[2]);
				int tY=Integer.parseInt(attackData[3]);
				Player attacker=null;
				Player target=null;
				for(int i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].ID==playerID){
						if(!mPlayerList[i].canAction())return;
						// Only an orthogonally adjacent cell, at Manhattan distance 1, can be
						// attacked.
						if(Math.abs(mPlayerList[i].X-tX)+Math.abs(mPlayerList[i].Y-tY)!=1)return;
						attacker=mPlayerList[i];
					}
				}
				if(attacker==null)return;
				for(int i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].X==tX&&mPlayerList[i].Y==tY)target=mPlayerList[i];
				}
				if(target==null)return;
				// Uses the same formula and clamps as a skill hit, without the 1.2 factor.
				double aNum=attacker.Attack;
				aNum+=target.Dex/7.0;
				aNum*=1.32+Math.random()*0.12;
				double dNum=1.7+Math.random()*0.1+Math.sqrt(target.Deffence/2);
				int damage=(int)(aNum/dNum);
				if(damage<target.HPMax/4)damage=target.HPMax/4;
				if(damage>target.HPMax/2)damage=target.HPMax/2;
				if(target.HP<damage)damage=target.HP;
				target.HP-=damage;
				target.DHP=-damage;
				target.DHPMS=mGameMS;
				// Directions are 0 for +X, 90 for +Y, 180 for -X and 270 for -Y, matching the
				// cases in the skill handler.
				if(tX==attacker.X-1)attacker.Direction=180;
				if(tX==attacker.X+1)attacker.Direction=0;
				if(tY==attacker.Y-1)attacker.Direction=270;
				if(tY==attacker.Y+1)attacker.Direction=90;
				attacker.ActionPoint=0;
				attacker.PrevActionMS=mGameMS;
				attacker.AttackMS=mGameMS;
				target.AttackedMS=mGameMS;
			}
			// The shot starts on the cell next to the player in its facing direction and spans
			// four cells from there. It is refused only when that first cell is off the field; the
			// far end is not clipped to the field.
			if(comList[1].startsWith("skill:")){
				int range=4;
				String[] skillData=comList[1].trim().split(":");
				int playerID=Integer.parseInt(skillData[1]);
				boolean flag=true;
				for(int i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].ID==playerID){
						if(!mPlayerList[i].canAction())return;
						int sX=-1;
						int sY=0;
						int eX=0;
						int eY=0;
						switch(mPlayerList[i].Direction){
						case 0:
							sX=mPlayerList[i].X+1;
							sY=mPlayerList[i].Y;
							eX=mPlayerList[i].X+1+range-1;
							eY=sY;
							if(sX>mGame.getFieldCellCols()-1)flag=false;
							break;
						case 90:
							sX=mPlayerList[i].X;
							sY=mPlayerList[i].Y+1;
							eX=sX;
							eY=sY+1+3;
							if(sY>mGame.getFieldCellRows()-1)flag=false;
							break;
						case 180:
							sX=mPlayerList[i].X-1;
							sY=mPlayerList[i].Y;
							eX=mPlayerList[i].X-1-3;
							eY=sY;
							if(sX<0)flag=false;
							break;
						case 270:
							sX=mPlayerList[i].X;
							sY=mPlayerList[i].Y-1;
							eX=sX;
							eY=sY-1-3;
							if(sY<0)flag=false;
							break;
						}
						if(flag){
							SkillShot shot=SkillShot.createInstance();
							shot.FromX=sX;
							shot.FromY=sY;
							shot.ToX=eX;
							shot.ToY=eY;
							shot.Status=0;
							shot.ShotMS=mGameMS;
							mSkillShotList.add(shot);
							mPlayerList[i].ActionPoint=0;
							mPlayerList[i].PrevActionMS=mGameMS;
							mPlayerList[i].SkillPoint=0;
							mPlayerList[i].PrevSkillMS=mGameMS;
						}
					}
				}
			}
			if(comList[1].startsWith("fire:")){
				String[] fireData=comList[1].trim().split(":");
				int playerID=Integer.parseInt(fireData[1]);
				boolean flag=true;
				for(int i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].ID==playerID&&!mPlayerList[i].canAction()){
						flag=false;
						break;
					}
				}
				if(!flag)return;
				int fX=Integer.parseInt(fireData[2]);
				int fY=Integer.parseInt(fireData[3]);
				int tX=Integer.parseInt(fireData[4]);
				int tY=Integer.parseInt(fireData[5]);
				// A bullet always lands 1600 ms after it is fired; process uses this span for Fly.
				Bullet bullet=new Bullet();
				bullet.FireMS=mGameMS;
				bullet.LandMS=mGameMS+1600;
				bullet.Fly=0;
				bullet.X=fX;
				bullet.Y=fY;
				bullet.FireX=fX;
				bullet.FireY=fY;
				bullet.LandX=tX;
				bullet.LandY=tY;
				int direction=0;
				// The angle comes from acos, which gives 0 to 180 degrees, and is mirrored to 360
				// minus the angle when vKyori is negative. For example, firing from (2,2) at (2,5)
				// gives h 0 and v -3, so acos gives 90 and the direction is 270.
				double hKyori=tX-fX;
				double vKyori=fY-tY;
				if(hKyori!=0||vKyori!=0){
					double kakudo=Math.acos(hKyori/Math.sqrt(hKyori*hKyori+vKyori*vKyori));
					kakudo=kakudo/Math.PI*180;
					direction=(int)kakudo;
					if(vKyori<0)direction=360-direction;
				}
				mBulletList.add(bullet);
				// Only a type 6 object on the firing cell takes this direction and status 1, which
				// process clears after 1000 ms.
				for(int i=0;i<mFieldObjectList.length;i++){
					if(mFieldObjectList[i].X==fX&&mFieldObjectList[i].Y==fY&&mFieldObjectList[i].Type==6){
						mFieldObjectList[i].Status=1;
						mFieldObjectList[i].StatusChangeMS=mGameMS;
						mFieldObjectList[i].Direction=direction;
					}
				}
				for(int i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].ID==playerID){
						mPlayerList[i].ActionPoint=0;
						mPlayerList[i].PrevActionMS=mGameMS;
					}
				}
			}
			if(comList[1].startsWith("item:")){
				String[] itemData=comList[1].trim().split(":");
				int playerID=Integer.parseInt(itemData[1]);
				int item=Integer.parseInt(itemData[2]);
				for(int i=0;i<mPlayerList.length;i++){
					if(mPlayerList[i].ID==playerID){
						if(!mPlayerList[i].canAction())return;
						// The heal always refills HP to HPMax; DHP is positive here so the
						// snapshot shows a gain rather than damage.
						int pluHP=mPlayerList[i].HPMax-mPlayerList[i].HP;
						mPlayerList[i].HP+=pluHP;
						mPlayerList[i].DHP=pluHP;
						mPlayerList[i].DHPMS=mGameMS;
						mPlayerList[i].Potion--;
						mPlayerList[i].ActionPoint=0;
						mPlayerList[i].PrevActionMS=mGameMS;
					}
				}
			}
		}
	}
	/**
	 * Builds the first snapshot if no tick has made one yet; it can still return null if Exit was
	 * already set at that point.
	 */
	public synchronized String sync(){
		if(mSyncData==null)updateSyncData();
		return mSyncData;
	}
	/**
	 * The snapshot lines are: "sync"; a header "01/time/state/winner"; players; field objects;
	 * bullets or "none"; skill shots or "none"; messages or "non". Lines are newline-separated,
	 * entries tab-separated and fields slash-separated. For example, the header at 12345 ms of
	 * play is "01/12345/0/0".
	 */
	private synchronized void updateSyncData(){
		if(MainActivity.instance.Exit)return;
		String data="sync\n";
		if(mGameStatus==GAMESTATE_NORMAL){
			data+="01/"+mGameMS+"/0/0\n";
		}
		if(mGameStatus==GAMESTATE_RESULT){
			data+="01/"+mGameResultMS+"/1/"+mWinPlayerID+"\n";
		}
		for(int i=0;i<mPlayerList.length;i++){
			if(i!=0)data+="\t";
			data+=mPlayerList[i].ID+"/"
				+mPlayerList[i].HP+"/"
				+mPlayerList[i].HPMax+"/"
				+mPlayerList[i].Attack+"/"
				+mPlayerList[i].Deffence+"/"
				+mPlayerList[i].Dex+"/"
				+mPlayerList[i].X+"/"
				+mPlayerList[i].Y+"/"
				+mPlayerList[i].Direction+"/"
				+mPlayerList[i].ActionPoint+"/"
				+mPlayerList[i].SkillPoint+"/"
				+mPlayerList[i].Status+"/"
				+mPlayerList[i].DHP+"/"
				+mPlayerList[i].Potion+"/"
				+mPlayerList[i].AttackMS+"/"
				+mPlayerList[i].AttackedMS+"";
		}
		data+="\n";
		for(int i=0;i<mFieldObjectList.length;i++){
			if(i!=0)data+="\t";
			data+=mFieldObjectList[i].ID+"/"
				+mFieldObjectList[i].Type+"/"
				+mFieldObjectList[i].X+"/"
				+mFieldObjectList[i].Y+"/"
				+mFieldObjectList[i].Direction+"/"
				+mFieldObjectList[i].Status;
		}
		data+="\n";
		if(mBulletList.size()<1){
			data+="none";
		}else{
			for(int i=0;i<mBulletList.size();i++){
				Bullet bullet=mBulletList.get(i);
				// Bullets with status 2 are left out, though process removes them before the
				// snapshot is built.
				if(bullet.Status<2){
					if(i!=0)data+="\t";
					data+=bullet.FireX+"/"
						+bullet.FireY+"/"
						+bullet.LandX+"/"
						+bullet.LandY+"/"
						+bullet.Fly+"/"
						+bullet.Status+"/"
						+bullet.FireMS;
				}
			}
		}
		data+="\n";
		if(mSkillShotList.size()<1){
			data+="none";
		}else{
			for(int i=0;i<mSkillShotList.size();i++){
				if(i!=0)data+="\t";
				SkillShot shot=mSkillShotList.get(i);
				data+=shot.ID+"/"
					+shot.FromX+"/"
					+shot.FromY+"/"
					+shot.ToX+"/"
					+shot.ToY+"/"
					+shot.Status;
			}
		}
		data+="\n";
		if(mMessageList.size()<1){
			data+="non";
		}else{
			// newest messages first, at most six
			int num=0;
			while(true){
				if(num!=0)data+="\t";
				// With eight messages, this reads indices 7 down to 2 and then stops at six
				// entries.
				MessageItem msg=mMessageList.get(mMessageList.size()-1-num);
				data+=msg.Type+"/"
					+msg.PlayerID;
				num++;
				if(num>=6)break;
				if(mMessageList.size()<=num)break;
			}
		}
		data+="\n";
		mSyncData=data;
	}
}
