/*
 * Holds a server-side snapshot of one player built from a Player: scalar fields are copied, the
 * strings and int arrays are duplicated, and the command, status and talk log lists are new lists
 * filled with copy-constructed elements. The Normal_ fields start from the player's current HP
 * max, attack, defence, dex, base dex and dex advantage, and the recovery rates start at zero.
 * Fields the constructor doesn't assign keep Java defaults (0, false, null). canAction and
 * canSkill compare AP and SP with 1000.0.
 */
package jp.peldavio.tacticsbattle;

import java.util.ArrayList;

public class ServerPlayerData {
	public int ID; //プレイヤーのID
	public int GameID; //GameID
	public int Level; //レベル
	public double HP; //HP
	public double HPMax; //最大HP(ステータスで増えたりするのを考慮)
	public double AP; //AP
	public double SP; // SP 1000.0以上でスキル使用可能
	public double Attack; //攻撃力
	public double Deffence; //防御力
	public double Dex; //器用さ
	public int PrevActionMS; //最後にActionした時刻Msec
	public int PrevRecoverMS; //最後にHP AP回復処理をした時の時刻msec
	public int PrevSkillMS; // 最後にスキルを使った時刻msec
	public int Normal_HPMax; //最大HP
	public int Normal_Attack; //攻撃力
	public int Normal_Deffence; //防御力
	public int Normal_Dex; //器用さ
	public int Normal_BaseDex; //基本命中率
	public int Normal_DexAdvantage; //有利属性補正
	public double Normal_HPRecover; //通常時毎秒HP回復量
	public double Normal_APRecover; //通常時毎秒AP回復量
	public double Normal_SPRecover; //通常時毎秒SP回復量
	public int PrevPoisonDamagedMS; //前回、毒ダメージを受けた時刻msec
	public double HPRecover; //毎秒HP回復量
	public double APRecover; //毎秒AP回復量
	public double SPRecover; //毎秒SP回復量
	public double HPRecoverEx; //追加HP回復量
	public double APRecoverEx; //追加AP回復量
	public double SPRecoverEx; //追加SP回復量
	/**
	 * The constructor allocates it with two zeroed entries.
	 */
	public int[] SC_CAT_SETED_NUM; //各P系SC
	public String GlobalIP; //Global IP アドレス
	public String LocalIP; //Local IP アドレス
	public int Port; //待ち受けポート番号
	public int X; //x座標
	public int Y; //y座標
	public int Direction; // 向き
	public int[] ItemArray; //アイテム所持数
	public int[] StatusArray; //Status番号
	public int[] StatusStartMSArray; //状態変化の開始時刻Msec
	public ArrayList<Command> CommandArray; //コマンド配列
	ArrayList<PlayerStatus> StatusList; //ステータスの配列
	public int LastProcessedCommandNo; //最後に処理したコマンド番号
	public ArrayList<TalkLogItem> TalkLog; //Log
	public int Platform; //デバイスのプラットフォーム
	public int AppVer; //アプリのバージョン
	int ConStatus; //ステータス
	public String DeleteURI;
	public boolean Trapped; // トラップで捕まったか？
	public int AttackMS; //攻撃時刻msec
	public int AttackedMS; //攻撃された時刻msec
	
	/**
	 * The player's item, status and status-time arrays and its three lists must be non-null, since
	 * they are cloned or iterated without checks.
	 */
	public ServerPlayerData(Player player) {
		ID = player.ID;
		GameID = player.GameID;
		Level = player.Level;
		HP = player.HP;
		HPMax = player.HPMax;
		Attack = player.Attack;
		Deffence = player.Deffence;
		Dex = player.Dex;
		Normal_HPMax = player.HPMax;
		Normal_Attack = player.Attack;
		Normal_Deffence = player.Deffence;
		Normal_Dex = player.Dex;
		Normal_BaseDex = player.BaseDex;
		Normal_DexAdvantage = player.DexAdvantage;
		PrevPoisonDamagedMS = 0;
		HPRecover = 0.00;
		APRecover = 0.00;
		SPRecover = 0.00;
		HPRecoverEx = 0.00;
		APRecoverEx = 0.00;
		SPRecoverEx = 0.00;
		SC_CAT_SETED_NUM = new int[2];
		if(player.GlobalIP != null) {
			GlobalIP = new String(player.GlobalIP);
		}
		if(player.LocalIP != null) {
			LocalIP = new String(player.LocalIP);
		}
		Port = player.Port;
		X = player.X;
		Y = player.Y;
		Direction = player.Direction;
		// clone gives new int arrays, so later changes to either player's arrays don't affect the
		// other's.
		ItemArray = player.ItemArray.clone();
		StatusArray = player.StatusArray.clone();
		StatusStartMSArray = player.StatusStartMSArray.clone();
		CommandArray = new ArrayList<Command>();
		for(int i = 0; i < player.CommandArray.size(); i++) {
			CommandArray.add(new Command(player.CommandArray.get(i)));
		}
		StatusList = new ArrayList<PlayerStatus>();
		for(int i = 0; i < player.StatusList.size(); i++) {
			StatusList.add(new PlayerStatus(player.StatusList.get(i)));
		}
		TalkLog = new ArrayList<TalkLogItem>();
		for(int i = 0; i < player.TalkLog.size(); i++) {
			TalkLog.add(new TalkLogItem(player.TalkLog.get(i)));
		}
	}
	
	/**
	 * Adds the given item itself, unlike the constructor, which stores copies.
	 */
	public void addTalkLogItem(TalkLogItem item) {
		TalkLog.add(item);
	}
	
	public boolean canAction() {
		return (AP >= 1000.0);
	}
	
	/**
	 * Needs both AP and SP at 1000.0 or more; e.g. AP 1200 and SP 900 give false.
	 */
	public boolean canSkill() {
		return(canAction() && SP >= 1000.0);
	}

}
