/*
 * Shared constants: the design canvas size that layout coordinates are written in, scene numbers,
 * message kinds, and the user-kind values MY, ENEMY and SYSTEM, which index per-user arrays.
 */
package jp.peldavio.chat;

public class MyConst {
	
	private MyConst(){}
	
	static final String MATCHING_URI = "http://matching.example/udp/matching_game.php?";
	static final float DESIGN_SCREEN_WIDTH = 800;
	static final float DESIGN_SCREEN_HEIGHT = 1300;
	
	static final int SCENE_NOT = 0;
	static final int SCENE_SYNC = 1;
	static final int SCENE_CHAT = 2;
	static final int SCENE_END = 3;//切断された場合や終了ボタンで
		
	static final int MSG_TEXT = 0;
	static final int MSG_IMG = 1;
	
	static final int MY = 0;
	static final int ENEMY = 1;
	static final int SYSTEM = 2; 
	static final int MAX_USER = 2;
	
	
}
