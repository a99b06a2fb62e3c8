/*
 * Holds a snapshot of one game: its state code, start and game spans in milliseconds, elapsed-time
 * counters, field size, and lists of player, field and extra object records. The record classes
 * are inner classes, so each needs an enclosing TacticsBossGameData to be created. Their copy
 * constructors duplicate another record, and their setData methods take values from a live game
 * object. setObjectList sorts a mixed record list into the player and field lists by type code.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class TacticsBossGameData {
	
	/**
	 * Values for GameStatus, which no code here sets, so a new object holds 0, GAMESTATE_NONE.
	 */
	public static final int GAMESTATE_NONE = 0;
	public static final int GAMESTATE_START = 1;
	public static final int GAMESTATE_PLAY = 2;
	public static final int GAMESTATE_RESULT = 3;
	public static final int GAMESTATE_EXIT = 4;
	public int GameStatus;
	/**
	 * Not final; a changed value applies to each object built afterwards, since init reads it. The
	 * default spans are 6 s to start and 90 s of play.
	 */
	public static int DEFAULT_START_SPAN_MS = 6000;
	public static int DEFAULT_GAME_SPAN_MS = 90000;
	public int StartSpanMS;
	public int GameSpanMS;
	public int StartProcessMS;
	public int GameProcessMS;
	public int WorldProcessMS;
	public int FieldCols;
	public int FieldRows;
	public List<PlayerData> PlayerList;
	public List<FieldObjectData> FieldObjectList;
	public List<ExtraObjectData> ExtraObjectList;

	public TacticsBossGameData() {

		init();
		
	}

	public TacticsBossGameData(TacticsBossGameData data) {

		init();
		
	}

	private void init() {
		
		StartSpanMS = DEFAULT_START_SPAN_MS;
		GameSpanMS = DEFAULT_GAME_SPAN_MS;
		PlayerList = new ArrayList<PlayerData>();
		FieldObjectList = new ArrayList<FieldObjectData>();
		ExtraObjectList = new ArrayList<ExtraObjectData>();
		
	}

	/**
	 * Appends without clearing, so calling it twice adds the same records twice. A null or empty
	 * list does nothing, and null entries are skipped. Codes 17 to 19 are cast to PlayerData and
	 * 35 to 38 to FieldObjectData; a record whose class does not match its code throws
	 * ClassCastException. All other codes are ignored, and ExtraObjectList is never filled here.
	 */
	public void setObjectList(List<GameObjectData> source_list) {
		
		if (source_list != null && source_list.size() >= 1) {
			for (GameObjectData go : source_list) {
				if (go != null) {
					switch (go.ObjectType) {
					// player objects
					case 17:
					case 18:
					case 19:
						PlayerList.add((PlayerData)go);
						break;
					// field objects
					case 35:
					case 36:
					case 37:
					case 38:
						FieldObjectList.add((FieldObjectData)go);
						break;
					}
				}
			}
		}
		
	}
	
	public class GameObjectData {
		
	    public int ObjectID;
	    public int ObjectType;
	    public TacticsBossPoint2D Position;
	    public int Direction;
	    public double Width;
	    public double Height;
	    public int Status;
	    public String ImageName;
	    public Bitmap[] ImageList;

	    public GameObjectData() {

	    	init();
	    	
	    }
	    
	    /**
	     * data must not be null. Position gets its own point, while ImageList is not copied and
	     * stays null.
	     */
	    public GameObjectData(GameObjectData data) {

	    	init(); 
	    	ObjectID = data.ObjectID;
	    	ObjectType = data.ObjectType;
	    	Position = new TacticsBossPoint2D(data.Position);
	    	Direction = data.Direction;
	    	Width = data.Width;
	    	Height = data.Height;
	    	Status = data.Status;
	    	if (data.ImageName == null) {
	    		ImageName = null;
	    	} else {
	    		ImageName = new String(data.ImageName);
	    	}
	    	
	    }
	    
	    /**
	     * Only these three fields are set; every other field keeps its Java default.
	     */
	    private void init() {
	    	
	    	ObjectType = 0;
	    	Position = new TacticsBossPoint2D();
	    	Status = 0;
	    	
	    }

	    /**
	     * Copies type, position, direction, size and status from the live object, leaving
	     * ObjectID, ImageName and ImageList as they were.
	     */
	    public void setData(TacticsBossGameObject targetObject) {
	    	
	    	ObjectType = targetObject.getObjectType();
	    	Position = new TacticsBossPoint2D(targetObject.getPosition());
	    	Direction = targetObject.getDirection();
	    	Width = targetObject.getWidth();
	    	Height = targetObject.getHeight();
	    	Status = targetObject.getStatus();
	        
	    }
	    
	}
	
	/**
	 * Player record; a new one has type code 16.
	 */
	public class PlayerData extends GameObjectData {
		
	    public int PlayerID;
	    public String Name;
	    public String Label;
	    public int Level;
	    public double HP;
	    public double HPMax;
	    public double SP;
	    public double AP;
	    public int Party;
	    public double Attack;
	    public double Deffence;
	    public double Dex;
	    public int[] ItemArray;

	    public PlayerData() {

	    	super();
	    	ObjectType = 16;
	    	
	    }

	    /**
	     * ItemArray is cloned, so the copy and the source do not share the array.
	     */
	    public PlayerData(PlayerData data) {
	    	
	    	super(data);
	    	PlayerID = data.PlayerID;
	    	if (data.Name == null) {
	    		Name = null;
	    	} else {
	    		Name = new String(data.Name);
	    	}
	    	if (data.Label == null) {
	    		Label = null;
	    	} else {
	    		Label = new String(data.Label);
	    	}
	    	Level = data.Level;
	    	HP = data.HP;
	    	HPMax = data.HPMax;
	    	Party = data.Party;
	    	Attack = data.Attack;
	    	Deffence = data.Deffence;
	    	Dex = data.Dex;
	    	if (data.ImageName == null) {
	    		ImageName = null;
	    	} else {
	    		ImageName = new String(data.ImageName);
	    	}
	    	if (data.ItemArray == null) {
	    		ItemArray = null;
	    	} else {
	    		ItemArray = data.ItemArray.clone();
	    	}
	    	
	    }

	    /**
	     * The base fields are copied first, then the player's ID, party and HP values. Name, Level
	     * and the other stats are left unchanged.
	     */
	    public void setData(TacticsBossPlayer targetPlayer) {
	    	
	        super.setData(targetPlayer);
	    	PlayerID = targetPlayer.getPlayerID();
	    	Party = targetPlayer.getParty();
	    	HP = targetPlayer.getHP();
	    	HPMax = targetPlayer.getHPMax();
	        
	    }

	}
	
	/**
	 * Field object record; a new one has type code 32.
	 */
	public class FieldObjectData extends GameObjectData {

		public FieldObjectData() {

			super();
	    	ObjectType = 32;
			
		}
		
		public FieldObjectData(FieldObjectData data) {
			
			super(data);
			
		}
		
	}
	
	/**
	 * Extra object record; a new one has type code 48.
	 */
	public class ExtraObjectData extends GameObjectData {

		public ExtraObjectData() {

			super();
	    	ObjectType = 48;
			
		}
		
		public ExtraObjectData(ExtraObjectData data) {
			
			super(data);
			
		}
		
	}
	
}
