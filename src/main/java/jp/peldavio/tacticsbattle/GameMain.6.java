package jp.peldavio.tacticsbattle;
import java.util.ArrayList;

import jp.peldavio.dorakenbrowser2.R;

public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver {

	/** アプリステータス. */
	private volatile int mAppStatus;
	/** 終了スイッチ. */
	private volatile boolean mExitSwitch;
	/** ゲームステータス. */
	private int mGameStatus;
	/** セーブアイテムスコア. */
	private int mItemScore;
	/** プレイヤーリスト. */
	private Player[] mPlayerList;
	/** フィールドオブジェクトリスト. */
	private ArrayList<FieldObject> mFieldObjectList;
	/** フィールドオブジェクトマップ. */
	private int[] mFieldObjectMap;
	
	/** ログメッセージリスト. */
	private ArrayList<EventLogItem> mMessageList;
	/** ゲーム結果メッセージ. */
	private String mResultMessage;
	/** ゲーム結果スコアメッセージ. */
	private String mResultScoreMessage;
	
	/** UDP同期カウント. */
	private int mSyncCount;
	private boolean mIsServer;
	/** サーバスレッド. */
	private Server mServer;

	/** ゲーム経過時間. */
	private int mGameMS;
	/** ゲーム制限時間. */
	private int mGameTimeMS;
	/** ゲーム結果時間. */
	private long mGameResultMS;
	/** VS表示時間. */
	private int mVSDisplayMS;
	
	public volatile boolean connectingFlag;

	// Field data
	private int _field_cell_cols;
	private int _field_cell_rows;
	// Activity object.
	private MainActivity _activity;
	
	/*
	 * CPUプレイヤーの自動操作
	 */
	private void CPUPlayerProcess() {
		if (mExitSwitch) return;
		
		// Only slot 1 with ID -1 is driven here. Any other value means a real peer controls that
		// slot, so the method does nothing.
		if (mPlayerList[1].ID != -1) {
			return;
		}
		if (!mPlayerList[1].canAction()) {
			return;
		}
		
		Player player = mPlayerList[0];
		Player cpu = mPlayerList[1];
		
		// 0: 通常, 1: 視界低下(209), 2: 視界大幅低下(210)
		int act_mode = 0;
		if (null != cpu.StatusList) {
			for (int i = 0; i < cpu.StatusList.size(); i++) {
				PlayerStatus player_status = cpu.StatusList.get(i);
				// Status 210 overrides 209 regardless of list order. Status 209 only applies while
				// the mode is still 0, so a 210 seen earlier is never downgraded.
				if (player_status.Status == 209 && act_mode == 0) {
					act_mode = 1;
				}
				if (player_status.Status == 210) {
					act_mode = 2;
				}
			}
		}
		String actionString = null;
		String command_params = null;
		//プレイヤーとCPUの距離
		int dx = mPlayerList[1].X - mPlayerList[0].X;
		int dy = mPlayerList[1].Y - mPlayerList[0].Y;
		double last_distance = Math.sqrt(dx*dx+dy*dy);
		boolean visible = true;
		// Status 209 limits sight to a straight-line distance of 2, and 210 limits it to 1.5.
		// Outside that range the CPU keeps its last TargetX/TargetY, so it heads for where the
		// player was last seen rather than where the player is now.
		if(act_mode == 1 && last_distance > 2){
			//状態異常の場合距離外は判断しない。
			visible = false;
		}else if (act_mode == 2 &&  last_distance > 1.5){
			//状態異常の場合距離外は判断しない。
			visible = false;
		}
		if (visible)
		{
			//視認距離内だった時
			cpu.TargetX = player.X;
			cpu.TargetY = player.Y;
		}
		//ターゲットの位置
		int x = cpu.TargetX - cpu.X;
		int y = cpu.TargetY - cpu.Y;
		// This is the squared distance to the target, not the root. The later ">= 7" check
		// therefore compares against a squared value; for example, x=2, y=2 gives 8.
		double target_distance = Math.abs(x*x + y*y);
		
		//十字範囲内の座標が開いていたら魔法攻撃
		if((cpu.canSkill())&&
				(x*y==0)&&                                      //同一直線上
				Math.abs(x)+Math.abs(y)<=4&&					//範囲判定
				(
						(x<0&&cpu.Direction==180)||				//向き判定
						(x>0&&cpu.Direction==0)||
						(y<0&&cpu.Direction==90)||
						(y>0&&cpu.Direction==270)
				)){
			//魔法攻撃の更新
			actionString = "skill";
			command_params = String.valueOf(cpu.X) +":" +String.valueOf(cpu.Y)+":"+String.valueOf(cpu.Direction);
		}
		//目前にターゲットがいれば攻撃
		if(actionString == null&&Math.abs(x)+Math.abs(y)==1){
			if(x<0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X-1) +":" +String.valueOf(cpu.Y)+":180";
			}
			if(x>0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X+1) +":" +String.valueOf(cpu.Y)+":0";
			}
			if(y<0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X) +":" +String.valueOf(cpu.Y-1)+":90";
			}
			if(y>0){
				actionString = "attack";
				command_params = String.valueOf(cpu.X) +":" +String.valueOf(cpu.Y+1)+":270";
			}
		}

		
		
		//HPが半分以下の時に回復
		if(cpu.HP<cpu.HPMax*0.5&&cpu.ItemArray[0]>0&&(actionString==null||(actionString!=null&&cpu.HP<player.HP))){
			actionString = "item";
			// The item command uses item index 1 (ItemArray[0]) and passes the CPU's own ID as the
			// target.
			command_params = String.valueOf(1) + ":"+cpu.ID;
		}

		//スキルを使える時に動く
		if(actionString == null&&(cpu.SkillPoint>800)){
			//プレイヤーと距離を4ブロック開ける
			if(x<-4&&x>=-6&&y==0){
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = (cpu.X-1) +":" +cpu.Y+":180";
				}else{
					command_params = (cpu.X-2) +":" +cpu.Y+":180";
				}
			}
			if(cpu.Direction != 180 &&x<-1&&x>=-4&&y==0){
				actionString = "move";
				command_params = (cpu.X-1) +":" +cpu.Y+":180";
			}
			if(x>4&&x<=6&&y==0){
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = (cpu.X+1) +":" +cpu.Y+":0";
				}else{
					command_params = (cpu.X+2) +":" +cpu.Y+":0";
				}
			}
			if(cpu.Direction != 0 &&x>1&&x<=4&&y==0){
				actionString = "move";
				command_params = (cpu.X+1) +":" +cpu.Y+":0";
			}
			if(y<-4&&y>=-6&&x==0){
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = cpu.X +":" +(cpu.Y-1)+":90";
				}else{
					command_params = cpu.X +":" +(cpu.Y-2)+":90";
				}
			}
			if(cpu.Direction != 90 &&y<-1&&y>=-4&&x==0){
				actionString = "move";
				command_params = cpu.X +":" +(cpu.Y-1)+":90";
			}
			if(y>4&&y<=6&&x==0){
				actionString = "move";
				//大砲があれば
				if(isCannon(cpu.X,cpu.Y)){
					command_params = cpu.X +":" +(cpu.Y+1)+":270";
				}else{
					command_params = cpu.X +":" +(cpu.Y+2)+":270";
				}
			}
			if(cpu.Direction != 270 &&y>1&&y<=4&&x==0){
				actionString = "move";
				command_params = cpu.X +":" +(cpu.Y+1)+":270";
			}
		}
		
		//アイテム回収に移動処理
		//アイテムの探索
		int it_x = -1;
		int it_y = -1;
		//アイテムとCPUの距離
		int it_dx = 0;
		int it_dy = 0;
		double it_distance = -1;//-1はアイテム未発見
		
		// Item boxes are searched for only while the CPU holds fewer than 2 of item 0. Otherwise
		// it_x stays -1 and it_distance stays -1, so every item-driven branch below is skipped.
		if(cpu.ItemArray[0] < 2){
			// The search starts from 99*99 as the squared-distance limit, so only boxes closer
			// than 99 cells can be chosen.
			int mindis = 99*99;//範囲外の距離の二乗
			for (int i = 0;i< mFieldObjectList.size();i++)
			{
				FieldObject item = mFieldObjectList.get(i);
				//未開封のアイテムボックスのみ
				if (item.Type != 5 || item.Status != 0) continue;
				//CPUからの距離が短いものを選ぶ
				int distance = (cpu.X - item.X) * (cpu.X - item.X) + (cpu.Y - item.Y) * (cpu.Y - item.Y);
    			if(distance < mindis){
    				//CPUの近くにあるか、プレイヤーから離れていることが前提
    				if(distance <= 4||(player.X - item.X) * (player.X - item.X) + (player.Y - item.Y) * (player.Y - item.Y)>4  ){
    					mindis = distance;
    					it_x = item.X;
    					it_y = item.Y;
    				}
    			}
			}
		}
		if(it_x >= 0){
			it_dx = it_x - cpu.X;
			it_dy = it_y - cpu.Y;
			it_distance = Math.sqrt(it_dx*it_dx+it_dy*it_dy);
			//アイテムが２個未満のときはアイテムを最優先にする
			if(actionString==null||cpu.ItemArray[0] < 2){
				//アイテムまで最短経路
				if(it_dx*it_dy==0&&(it_dx+it_dy)!=0&&Math.abs(it_dx)<=2&&Math.abs(it_dy)<=2){
					actionString = "move";
					command_params = String.valueOf(cpu.X+it_dx) +":" +String.valueOf(cpu.Y+it_dy)+":";
					//向きを取得
					if(it_dx<0){
						command_params = command_params + "180";
					}if(it_dx>0){
						command_params = command_params + "0";
					}if(it_dy<0){
						command_params = command_params + "90";
					}if(it_dy>0){
						command_params = command_params + "270";
					}
				}
				//アイテムが斜めの場合
				if(Math.abs(it_dx*it_dy)==1){
					actionString = "move";
					if(it_dx==-1){
						command_params = cpu.X+it_dx +":" +(cpu.Y+it_dy)+":180";
					}
					if(it_dx==1){
						command_params = cpu.X+it_dx +":" +(cpu.Y+it_dy)+":0";
					}
				}
			}
			//アイテム最優先の場合のみ
			if(actionString==null&&cpu.ItemArray[0] < 2&&it_distance<=4){
				if(it_dx<-2){
					if(Math.abs(it_dy)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = (cpu.X-1) +":" +cpu.Y+":180";
						}else{
							command_params = (cpu.X-2) +":" +cpu.Y+":180";
						}
					}
				}
				if(it_dx>2){
					if(Math.abs(it_dy)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = (cpu.X+1) +":" +cpu.Y+":0";
						}else{
							command_params = (cpu.X+2) +":" +cpu.Y+":0";
						}
					}
				}
				if(it_dy<-2){
					if(Math.abs(it_dx)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = cpu.X +":" +(cpu.Y-1)+":90";
						}else{
							command_params = cpu.X +":" +(cpu.Y-2)+":90";
						}
					}
				}
				if(it_dy>2){
					if(Math.abs(it_dx)<=1){
						actionString = "move";
						if(isCannon(cpu.X,cpu.Y)){
							command_params = cpu.X +":" +(cpu.Y+1)+":270";
						}else{
							command_params = cpu.X +":" +(cpu.Y+2)+":270";
						}
					}
				}
			}
		}
		//行動が決まっていないときは距離を調整
		if(actionString==null){       
			//アイテムがあればアイテムへ、なければプレイヤーへ近づく
			if(cpu.ItemArray[0] < 2&&it_distance!=-1){
				if(it_dx<-2&&Math.abs(it_dy)<Math.abs(it_dx)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}else{
						command_params = (cpu.X-2) +":" +cpu.Y+":180";
					}
				}
				if(it_dx>2&&Math.abs(it_dy)<Math.abs(it_dx)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}else{
						command_params = (cpu.X+2) +":" +cpu.Y+":0";
					}
				}
				if(it_dy<-2&&Math.abs(it_dx)<Math.abs(it_dy)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y-2)+":90";
					}
				}
				if(it_dy>2&&Math.abs(it_dx)<Math.abs(it_dy)){
					actionString = "move";
					// Unlike the other three directions, this one always asks for a 2-cell step
					// and never checks for a cannon.
					command_params = cpu.X +":" +(cpu.Y+2)+":270";
				}
			}else{
				if(x<-4&&Math.abs(y)<Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}else{
						command_params = (cpu.X-2) +":" +cpu.Y+":180";
					}
				}
				if(x>4&&Math.abs(y)<Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}else{
						command_params = (cpu.X+2) +":" +cpu.Y+":0";
					}
				}
				if(y<-4&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y-2)+":90";
					}
				}
				if(y>4&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}else{
						command_params = cpu.X +":" +(cpu.Y+2)+":270";
					}
				}
			}
		}
		if(actionString==null){
			//プレイヤーとの距離の二乗が７以上のときは十字方向の大砲の位置に移動する
			if(target_distance >= 7){
				int mx=0;
				int my=0;
				for(int ix=-2;ix<=2;ix++){
					if(ix!=0){
						//x方向の十字範囲にあれば移動する
						if(cpu.X + ix >= 0 && cpu.X + ix < _field_cell_cols&&mFieldObjectMap[cpu.X + ix + cpu.Y*_field_cell_cols] == 4){
							mx=ix;
							my=0;
							break;
						}
						//y方向の十字範囲にあれば移動する
						if(cpu.Y + ix >= 0 &&cpu.Y + ix < _field_cell_rows&&mFieldObjectMap[cpu.X + (cpu.Y + ix)*_field_cell_cols] == 4){
							mx=0;
							my=ix;
							break;
						}
					}
				}
				// Because only one of mx or my is ever non-zero, a sum of 0 means nothing was
				// found.
				if(mx+my!=0){
					if(mx<0){
						actionString = "move";
						command_params = cpu.X+mx +":" +cpu.Y+":180";
					}
					if(mx>0){
						actionString = "move";
						command_params = cpu.X+mx +":" +cpu.Y+":0";
					}
					if(my<0){
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y+my)+":90";
					}
					if(my>0){
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y+my)+":270";
					}
				}
			}

			if(actionString==null){
				if(x<-2&&Math.abs(y)<=Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}else{
						command_params = (cpu.X-2) +":" +cpu.Y+":180";
					}
				}
				if(x>2&&Math.abs(y)<=Math.abs(x)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}else{
						command_params = (cpu.X+2) +":" +cpu.Y+":0";
					}
				}
				if(y<-2&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y-2)+":90";
					}
				}
				if(y>2&&Math.abs(x)<Math.abs(y)){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)){
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}else{
						command_params = cpu.X +":" +(cpu.Y+2)+":270";
					}
				}
			}
			//★剣の攻撃範囲内（X違い1ブロック）に回り込みたい
			if(actionString==null&&cpu.HP>cpu.HPMax*0.55){//HPが少なくなったら行わない
				//ターゲットより上の２ブロックの時
				if(Math.abs(x) == 1&&y<0&&y>=-2){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)&&y==-2){
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}else{
						command_params = cpu.X +":" +(cpu.Y+y)+":90";
					}
				}
				//ターゲットより下の２ブロックの時
				if(Math.abs(x) == 1&&y>0&&y<=2){
					actionString = "move";
					//大砲があれば
					if(isCannon(cpu.X,cpu.Y)&&y==2){
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}else{
						command_params = cpu.X +":" +(cpu.Y+y)+":270";
					}
				}
			}
			//★プレイヤーとの距離が２の時はツメる。
			if(actionString==null&&(Math.abs(x)==2||Math.abs(y)==2)){
				//縦方向の距離が大きい時は縦をつめる
				if(Math.abs(x)<Math.abs(y)){
					//y=-2の時
					if(y==-2){
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y-1)+":90";
					}
					//y=+2の時
					if(y==2){
						actionString = "move";
						command_params = cpu.X +":" +(cpu.Y+1)+":270";
					}
				}else{
					//x=-2の時
					if(x==-2){
						actionString = "move";
						command_params = (cpu.X-1) +":" +cpu.Y+":180";
					}
					//x=+2の時
					if(x==2){
						actionString = "move";
						command_params = (cpu.X+1) +":" +cpu.Y+":0";
					}
				}
			}
		}
		// The exit switch is checked again because it is volatile and may have been set during the
		// decision logic. Nothing is sent when no action was chosen.
		if (!mExitSwitch)
		{
			if (actionString != null) {
				sendCommand(-1, actionString, command_params);
			}
		}
	}
	
	/**
	 * メッセージリストを取得する.
	 * @return メッセージリスト
	 */
	public ArrayList<EventLogItem> getMessageList() {
		return this.mMessageList;
	}
	/**
	 * サーバーか否かを返す.
	 * @return サーバーフラグ
	 */
	public boolean isServer() {
		return this.mIsServer;
	}

	/**
	 * データを同期する.
	 */
	private synchronized void sync() {
		// Syncing stops once mAppStatus reaches 11 or the exit switch is set. A client sends only
		// while connectingFlag is false, while the server always syncs.
		if (!this.mExitSwitch && mAppStatus < 11 && (this.mIsServer || !connectingFlag)) {
			if (this.mIsServer) {
				this.mServer.sync(15);

				String gameData = this.mServer.getSyncGameData();
				if (gameData != null) {
					// The first three characters of each sync payload are a header and are dropped
					// before parsing.
					this.setGameStatusData(gameData.substring(3));
				}
				String playerData = this.mServer.getSyncPlayerData();
				if (playerData != null) {
					this.setPlayerData(playerData.substring(3));
				}

				String sendData = new String(_activity.getSTStatusData());
				sendData += "\n";
				// A null gameData or playerData is still appended here as the text "null". Only
				// the local setters above skip null values.
				sendData += gameData + "\n";
				sendData += playerData;

				sendData(sendData);
			} else {
				this.sendDataIfEmpty(_activity.getSTStatusData());
			}
			
		}
	}

	/**
	 * ゲームステータスを設定する.
	 * @param data
	 * @return 設定の成功可否
	 */
	public synchronized boolean setGameStatusData(final String data) {
		if (this.mExitSwitch) return false;
		if (data == null) return false;
		if (data.length() < 3) return false;
		
		// The expected format is "status/ms/winner". Integer.parseInt throws on any non-numeric
		// field, and a negative status is rejected only after the split.
		String[] param = data.trim().split("/");
		if (param.length >= 3) {
			int game_status = Integer.parseInt(param[0]);
			if (game_status < 0) return false;
			this.mGameStatus = game_status;
			int ms = Integer.parseInt(param[1]);
			int win_player = Integer.parseInt(param[2]);

			// In status 1 the time value is the VS display time. In any other status it is elapsed
			// game time. The ST status is only ever raised here, never lowered.
			if (this.mGameStatus == 1 && ms >= 0) {
				this.mVSDisplayMS = ms;
				if (_activity.getSTStatus() < 30) {
					_activity.setSTStatus(30);
				}
			}
			if (this.mGameStatus != 1 && ms >= 0) {
				this.mGameMS = ms;
				if (this.mGameStatus == 2) {
					if (_activity.getSTStatus() < 31) {
						_activity.setSTStatus(31);
					}
				}
			}

			// The result is built only once, on the transition from app status 8 with game status
			// 3. Setting mAppStatus to 10 blocks any repeat.
			if (this.mAppStatus == 8) {

				if (game_status == 3) {
					int score = 0;
					_activity.setSTStatus(40);
					this.mAppStatus = 10;
					this.mGameResultMS = _activity.getCurrentMS();

					// A winner of 0 means a draw. If a player ID is also 0, the draw and win
					// branches can both run, and the later one overwrites the message and score.
					if (win_player == 0) {
						if (this.mGameMS >= this.mGameTimeMS) {
							this.mResultMessage = _activity.getString(R.string.result_message_timeup_draw);
						} else {
							this.mResultMessage = _activity.getString(R.string.result_message_draw);
						}
						MainActivity.instance.onResult(3,0);
						if (this.isVSCPU()) {
							//CPU対戦はスコアなし
							score = 0;
						} else {
							score = 2;
						}
					}
					if(win_player == mPlayerList[0].ID) {
						if (this.mGameMS >= this.mGameTimeMS) {
							this.mResultMessage = _activity.getString(R.string.result_message_timeout_win);
						} else {
							this.mResultMessage = _activity.getString(R.string.result_message_win);
						}
						this.mResultMessage = this.mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
						MainActivity.instance.onResult(1,0);
						//CPU対戦の場合
						if (this.isVSCPU()) {
							//モンスター相手はスコアなし
							score = 0;
						} else {
							score = this.mPlayerList[0].Score;
						}
					}
					if(win_player == mPlayerList[1].ID) {
						if (this.mGameMS >= this.mGameTimeMS) {
							this.mResultMessage = _activity.getString(R.string.result_message_timeout_lose);
						} else {
							this.mResultMessage = _activity.getString(R.string.result_message_lose);
						}
						// Slot 0's label is used in the lose message as well.
						this.mResultMessage = this.mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
						MainActivity.instance.onResult(2,0);
						//CPU対戦の場合
						if (this.isVSCPU()) {
							//CPU対戦はスコアなし
							score = 0;
						} else {
							score = 1;
						}
					}

					//アイテムスコアを足しておく
					score += this.mItemScore;

					if (score > 0) {
						this.mResultScoreMessage = _activity.getString(R.string.result_message_win_point);
						this.mResultScoreMessage = this.mResultScoreMessage.replace("[:score:]", String.valueOf(score));
					}	
				}
			}

			// Every accepted update increments mSyncCount, even when no result is produced.
			this.mSyncCount++;
			return true;
		}
		return false;
	}
	
}
