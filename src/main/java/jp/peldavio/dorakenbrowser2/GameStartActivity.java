/*
 * Shows the start screen for one of three mini-games, chosen by the game extra, with sound
 * settings taken from the config preferences. The start button launches that game's activity,
 * passing on the tutorial flag, customerId, sessionId and language, then closes this screen.
 * onCreate sets className and keeps the launching Intent that gameStartClick reads later.
 */
package jp.peldavio.dorakenbrowser2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

public class GameStartActivity extends Activity {
	
	Context context;
	
	SoundLite sound;
	
	int configLang;
	
	Intent bootIntent;
	
	
	Class<?> className = null;
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        /** タイトル非表示 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
    	context = getApplicationContext();
        
        /* インテントからデータを取得 */
        bootIntent = getIntent();
        // 1 selects TetrisActivity, 2 FieldActivity and 3 DungeonActivity; any other value leaves
        // layoutId 0 and className null.
        int game = bootIntent.getIntExtra("game", 0);
        configLang = bootIntent.getIntExtra("configLang", 0);
        
        Util.setLocale(context, configLang);
        
        int layoutId = 0;
        switch(game){
		case 1:
			className = TetrisActivity.class;
			layoutId = R.layout.activity_tetris_start;
			break;
		case 3:
			className = DungeonActivity.class;
			layoutId = R.layout.activity_dungeon_start;
			break;
		case 2:
			className = FieldActivity.class;
			layoutId = R.layout.activity_field_start;
			break;
		default:
			break;
        }
        setContentView(layoutId);
        
        SharedPreferences pref = this.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Each sound kind defaults to on when it was never saved.
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		sound = new SoundLite(getApplicationContext(), bgmCheck, seCheck, voiceCheck);
	}
	
	public void gameStartClick(View view){
		sound.startSe(R.raw.se9, 1.0F);
		
		Intent intent = new Intent(getApplicationContext(), className);
		
		// Extras are read from the stored launching Intent; missing strings are forwarded as null.
		boolean tutorial = bootIntent.getBooleanExtra("tutorial", false);
		String customerId = bootIntent.getStringExtra("customerId");
		String sessionId = bootIntent.getStringExtra("sessionId");
		intent.putExtra("tutorial", tutorial);
        intent.putExtra("customerId", customerId);
        intent.putExtra("sessionId", sessionId);
		intent.putExtra("configLang", configLang);
		
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// sound.finish runs before the references are nulled.
		sound.finish();
		
		className = null;
		sound = null;
		bootIntent = null;
		context = null;
		
		System.runFinalization();
		System.gc();
	}
}
