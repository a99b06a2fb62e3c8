/*
 * Parses one text command line into a commander ID, a command code and optional integer
 * parameters, or copies an existing command.
 */
package jp.peldavio.tacticsbattle;

public class Command {
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_MOVE = 1;
	public static final int COMMAND_ATTACK = 2;
	public static final int COMMAND_ITEM = 3;
	public static final int COMMAND_SKILL = 4;
	public static final int COMMAND_FIRE = 5;
	public static final int COMMAND_TALK = 6;
    public static final int COMMAND_TURN = 7;

	public int No;
	public int CommanderID;
	public int Command;
	public int[] ParameterArray;
	public boolean Processed;
	public boolean Recieved;
	
	public String CommandLine;
	
	public Command() {
		
	}
	
	public Command( Command copy_orign ) {
		No = copy_orign.No;
		CommanderID = copy_orign.CommanderID;
		Command = copy_orign.Command;
		// The parameter array is cloned, so the copy can be edited without changing the source.
		if ( copy_orign.ParameterArray != null ) {
			ParameterArray = copy_orign.ParameterArray.clone();
		}
		Processed = copy_orign.Processed;
		Recieved = copy_orign.Recieved;
		CommandLine = new String( copy_orign.CommandLine);
	}
	
	/**
	 * Expects "id:x:verb/p1:p2..."; the first part needs three non-empty colon fields, with field
	 * 0 the commander ID (0 if not numeric) and field 2 the verb. On any early return or unknown
	 * verb, Command stays COMMAND_NONE and only No and CommandLine are set.
	 */
	public Command( int commandNo, String sourceLine ) {
		No = commandNo;
		
		CommandLine = new String(sourceLine);
		
		String[] commandChunk = sourceLine.trim().split("/");
		if ( commandChunk[0].length() < 1 ) {
			return;
		}
		String[] commandCharArray = commandChunk[0].split(":");
		if ( commandCharArray.length < 3 ) {
			return;
		}
		if ( commandCharArray[0].length() < 1 ||
			 commandCharArray[1].length() < 1 ||
			 commandCharArray[2].length() < 1) {
			return;
		}
		int commanderID = 0;
		try {
			commanderID = Integer.parseInt(commandCharArray[0]);
		} catch( Exception e ) {
		}
		CommanderID = commanderID;
		
		String[] moveParamArray = null;
		// A verb with no non-empty parameter part after the slash is never recognised.
		if ( commandChunk.length > 1 && commandChunk[1].length() > 0 ) {
			moveParamArray = commandChunk[1].split(":");
		}
		
		if ( moveParamArray != null ) {
			// move needs at least three parameters and turn needs one; neither stores them in
			// ParameterArray.
			if ( "move".equals(commandCharArray[2]) ) {
				if ( moveParamArray != null &&
					 moveParamArray.length >= 3 ) {
					Command = COMMAND_MOVE;
				}
			}
            if ( "turn".equals(commandCharArray[2]) ) {
                if ( moveParamArray != null &&
                        moveParamArray.length >= 1 ) {
                    Command = COMMAND_TURN;
                }
            }
			if ( "item".equals(commandCharArray[2]) ) {
				String[] itemParamArray = commandChunk[1].split(":");
				int itemKind = -1;
				if ( itemParamArray.length >= 1 ) {
					try {
						itemKind = Integer.parseInt(itemParamArray[0]);
					}catch(Exception e) {
						itemKind = -1;
					}
				}
				if ( itemKind >= 0 ) {
					// item kinds that take a target parameter
					switch(itemKind) {
					case 1:
					case 8:
					case 9:
					case 11:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
						// For example, "3:a:item/8:12" yields CommanderID 3, COMMAND_ITEM and
						// ParameterArray {8, 12}; item kinds not listed stay COMMAND_NONE.
						if ( itemParamArray.length >= 2 ) {
							CommanderID = commanderID;
							Command = COMMAND_ITEM;
							ParameterArray = new int[2];
							ParameterArray[0] = itemKind;
							ParameterArray[1] = Integer.parseInt(itemParamArray[1]);
						}
					}
				}
			}
		}
	}
}
