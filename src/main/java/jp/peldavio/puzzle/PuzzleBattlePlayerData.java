/*
 * Holds one player's data for a battle. loadJson fetches a JSON record with Util.sendRequest and
 * fills the name, job and stat fields from it. It reports the outcome as a status number. The
 * ports, combo counters and flags are plain public state that loadJson never touches.
 */
package jp.peldavio.puzzle;

import java.net.InetAddress;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleBattlePlayerData {//ゲームサーバーから取得するプレイヤーデータ

	public InetAddress inetAddress;
	
	public String name = "";//プレイヤー名
	public String charId = "";//キャラごとのID
	public String jobName = "";//職名
	public String image = "";//画像ファイル名
	public String deck = "";//デッキID

	public String globalIp = "";//ルーターのグローバルIP
	public String localIp = "";//内部IP
	public String command = "0";//参加コマンド
	public int commandNo = 0;

	public int port = 0;//ゲームサーバーのポート番号
	public int recvPort = 0;//コマンド受信ポート
	public int sendPort = 0;//コマンド送信ポート
	public int turnPort = 0;//ターン送信ポート
	public int id = 0;//ID、ランダムに振り分けられる

	public int lv = 0;
	public int hp = 0;
	public int hpMax = 0;
	public int str = 0;
	public int def = 0;
	public int agi = 0;

	public int job = 0;//職業
	/**
	 * The *Default stats come from their own hp_default, str_default, def_default and agi_default
	 * keys, so they can differ from the current stats loaded with them.
	 */
	public int hpDefault = 0;
	public int strDefault = 0;
	public int defDefault = 0;
	public int agiDefault = 0;
	public int itemPoint = 0;
	public int winPoint = 0;
	public int gameId = 0;

	public int reraise = 0;
	public int comboPlus = 0;//コンボ数+
	public int comboLimit = 0;//最大コンボ制限
	public int damageUp = 0;//自分の攻撃力UP
	public int darkness = 0;
	public int shield = 0;
	
	public int count = 0;
	public int combo = 0;
	public int comboJob = 0;
	public boolean cpu = false;
	public boolean dead = false;
	public boolean pinch = false;
	public int attack = 0;
	public int fend = 0;
	public boolean sending = false;
	public boolean turn = false;

	public long time = 0;

	/**
	 * Returns 0 when every key parsed, 1 when no response came back, and 2 when the JSON could not
	 * be read.
	 */
	public int loadJson(String path, int situation){
		String response = Util.sendRequest(path);

		if(response == null){//接続できない場合
			situation = 1;
		}else{//取得したjsonデータの解析
			try {
				JSONObject json = new JSONObject(response);
				name = json.getString("name");
				charId = json.getString("char_id");
				jobName = json.getString("job_name");
				image = json.getString("image");
				deck = json.getString("deck");
				// The job number comes from the "job_base" key, not from a key named "job".
				job = json.getInt("job_base");
				gameId = json.getInt("game_id");
				winPoint = json.getInt("win_point");
				lv = json.getInt("lv");
				hp = json.getInt("hp");
				str = json.getInt("str");
				def = json.getInt("def");
				agi = json.getInt("agi");
				hpDefault = json.getInt("hp_default");
				strDefault = json.getInt("str_default");
				defDefault = json.getInt("def_default");
				agiDefault = json.getInt("agi_default");
				// hpMax takes the loaded hp, so the player starts each load at full health.
				hpMax = hp;
				situation = 0;
			} catch (JSONException e) {
				e.printStackTrace();
				situation = 2;
			}
		}
		
		return situation;
	}
}
