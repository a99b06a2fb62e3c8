/*
 * Exchanges game state among up to four players over one shared UDP socket, using the host as a
 * hub: non-host players queue messages only for the host, and the host re-sends what it receives
 * to the others. Reliable messages wait in each unit's sendList, and upDate resends the head of
 * that list every call until a reply carrying the same dataIdx removes it. Replies wait in reList
 * and are sent once. The Receive thread passes each datagram to receiveData, which picks a handler
 * by searching for a tag, queues a reply through setReData, drops repeats through isDataOverlap
 * and updates the BattleView. Unreachable peers are reached by wrapping packets with their global
 * address and port and sending them to the relay server. After too many resends a peer is marked
 * disconnected, and the host role may pass to another player.
 */
package jp.peldavio.actionboss;

import android.graphics.Color;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;

public class LibUDP {

    /**
     * Server address used for item messages on port 55554 and for relayed packets on port 51000.
     */
    static final String SERVER_IP = ExApplication.serverIp("203.0.113.17");
    /**
     * Number of send attempts for one queued message before connectError runs; in scene 2 the
     * limit becomes 300*1.5 = 450.
     */
    private static final int SEND_COUNT = 300;
    private static final String TAG_RE = "TAG_RE";
    private static final String TAG_SYNC = "SYC_SEND";
    private static final String TAG_SYNC_RE = "SYC_RE";
    private static final String TAG_USE_ITEM = "ITEM_SEND";
    private static final String TAG_MISSION = "TAG_MISSION";
    private static final String TAG_INFO = "INFO";
    private static final String TAG_MAP = "MAP";
    private static final String TAG_GAME = "GAME_SEND";
    private static final String TAG_GAME_RE = "GAME_RE";
    private static final String TAG_U_START_POS = "TAG_U_S_POS";
    private static final String TAG_TALK = "TAG_TALK";
    private static final String TAG_KILL = "TAG_KILL";
    private static final String TAG_WAIT = "TAG_WAIT";
    private static final String TAG_CHECK = "CHK_SEND";
    private static final String TAG_IDX = "IDX";
    private static final String TAG_CPU = "TAG_CPU";
    /**
     * The server's item replies carry no IDX suffix and are matched by these colon-wrapped
     * strings.
     */
    private static final String TAG_ITEM_OK = ":ok,:";
    private static final String TAG_ITEM_NG = ":ng,:";
    private BattleView mView;
    /**
     * Static, so it is shared by every instance and by the receive thread; copySocket is the only
     * place that sets it, and killUDP closes it and sets it to null.
     */
    private static DatagramSocket mSocket;
    /**
     * Messages for the item server. upDate sends at most one per call and removes it right after
     * that single setUDP call, so these are never resent.
     */
    List<DataSend> sendServerList = new ArrayList<DataSend>();
    /**
     * The receive loop keeps running while this is true; ReceiveStart sets it and killUDP clears
     * it.
     */
    private boolean mLoopFlag;

    public LibUDP(BattleView mView) {
        this.mView = mView;
    }

    /**
     * Runs one network step: it updates the timeout counters, then sends either one queued server
     * message or each unit's replies plus the head of its sendList. A non-empty server queue takes
     * the whole step, so no peer traffic goes out on that call.
     */
    public synchronized void upDate() {
        boolean sendFlag = true;
        boolean connectImgFlag = false;
         // A CPU-only battle stops peer sending, but the server queue is still drained.
         if(mView.cpuOnlyBattle){
         	sendFlag=false;
         }
        final int myIdx = mView.myIdx;
        final int hostIdx = mView.hostIdx;
        final int scene = mView.scene;
        if(scene==2){//バトル用通信
        	for(int i = 0; i < 4; i++) {
        		DataUnit player = mView.unitData[i];
        		// Counts steps only for live peers that have not yet acknowledged the sync message
        		// (syncFlag is set by the SYNC_RE handler).
        		if(i != myIdx && player.userId > 0 && !player.disconnectFlag && !player.syncFlag) {
        			if(!player.relayServerFlag){
        				player.relayCount++;
        				// After 121 steps without a sync reply the peer is reached through the
        				// relay, and setUDP skips the next 10 sends to it.
        				if(player.relayCount > 120){
        					player.relayServerFlag = true;
        					player.relayWaitCount = 10;
        					Log.v("テスト","リレーに切り替える"+player.name);
        				}		
        			}
        		}
        	}
        }else{//ホスト用通信
        	 // The host watches every other joined, live player; a non-host watches only the host.
        	 if(myIdx == hostIdx) {
        		 for(int i = 0; i<4;i++) {
        			 DataUnit player = mView.unitData[i];
        			 if(player.userId > 0 && myIdx != player.idx
        				 && !player.disconnectFlag) {
        			 player.stopConnectCount++;
        			 // stopConnectCount is reset whenever an INFO record for that unit arrives.
        			 // Past 40 the connection indicator is raised, and a check message is queued
        			 // when the count reaches 90, 180 and so on.
        			 if(player.stopConnectCount > 40) {//受信が一定時間なければ確認送信
        				 connectImgFlag = true;
        				 if(player.stopConnectCount % 90 == 0) {
        					 sendCheck(player);
        					 Log.v("テスト",player.name+"受信こないので通信確認送信");
        				 }
        			 	}
        		 	}
        	 	}
        	 } else {
        		 DataUnit host = mView.unitData[hostIdx];
        		 host.stopConnectCount++;
        		 if(host.stopConnectCount > 40) {
        			 connectImgFlag = true;
        			 if(host.stopConnectCount % 90 == 0) {
        				 sendCheck(host);
        				 Log.v("テスト",host.name+"受信こないので通信確認送信");
        			 }
        		 }
        	 }
        }
    	// The server queue is served first and alone; the message is removed whether or not it
    	// actually went out.
    	if(sendServerList.size()>0) {//サーバーへデータ送信（アイテム情報）
    		DataSend data = sendServerList.get(0);
    		setUDP(data);
    		sendServerList.remove(0);
    	}else if(sendFlag){
    		if(myIdx == hostIdx) {//ホストが他プレイヤーに送信
    			for(int i = 0; i < 4; i++) {
    				DataUnit player = mView.unitData[i];
					List<DataSend> sendList = player.sendList;
					List<DataSend> reList = player.reList;
					DataSend data;
					int j;
	    				// Replies are sent and dropped without waiting for anything; if one is
	    				// lost, the original sender resends, and that produces a new reply.
	    				if(reList.size()>0) {//受信情報得返信
	    					for(j = 0; j < reList.size(); j++) {
	    						data = reList.get(j);
	    						setUDP(data);
	    						reList.remove(j);
	    					}
	    				}
    					// Only the head is sent and it stays queued. It leaves the list only when
    					// a TAG_RE, SYNC_RE or GAME_RE with its dataIdx arrives, or when killUnit
    					// clears the list, so each peer has one reliable message in flight at a
    					// time.
    					if(sendList.size() > 0){//各プレイヤーへ送信
	    					data = sendList.get(0);
	    					setUDP(data);
    					}
    			}
    		} else {//ホストにのみ送信
    			for(int i = 0; i < 4; i++) {
    				DataUnit player = mView.unitData[i];
					List<DataSend> sendList = player.sendList;
					List<DataSend> reList = player.reList;
					DataSend data;
						if(sendList.size() > 0) {
							data = sendList.get(0);
							setUDP(data);
						}
						for(int j = 0; j < reList.size(); j++) {
							data = reList.get(j);
							setUDP(data);
							reList.remove(j);
						}
    			}
    		}
    		// State info is broadcast every step in scenes 4 and 5; in any other scene the
    		// indicator is forced on.
    		if(scene==4||scene==5){
    			sendMyInfo();//自分の情報送信(ホストの場合他プレイヤーにも送信)
    		}else{
    			connectImgFlag = true;
    		}
    		// The indicator is updated only on this branch, that is, when the server queue was
    		// empty and sending is enabled.
    		mView.connectImgFlag = connectImgFlag;
    	}
    }

    /**
     *	通信確認データを設定
     */
    private void sendCheck(DataUnit unit) {
    	// Uses the unit's own dataIdx counter so the reply can be matched. For example, with myIdx
    	// 1 and a new dataIdx of 5 the text is "CHK_SENDIDX1,5,", and the TAG_RE reply removes it
    	// from the queue.
    	unit.dataIdx++;
    	int dataIdx = unit.dataIdx;
    	DataSend data = new DataSend();
    	data.text = TAG_CHECK + TAG_IDX + mView.myIdx + "," + dataIdx + ",";
    	data.ip = unit.useIp;
    	data.port = unit.port;
    	data.dataIdx = dataIdx;
    	data.toIdx = unit.idx;
    	unit.sendList.add(data);
    }
    
    /**
     * 送られてきたデータ解析（各プレイヤー）
     */
    private synchronized void receiveData(String strData) throws Exception{
        // Runs on the receive thread, serialized with upDate through the instance lock. Two
        // separate chains run in turn: the first handles INFO or SYNC, and the second picks the
        // first tag that appears anywhere in the text, so the order of the checks matters.
        String[] arrayText;
        String[] arrayData;
        int unitDataNum;
        final int myIdx = mView.myIdx;
        final int hostIdx = mView.hostIdx;
        final DataUnit my = mView.unitData[myIdx];
        final GameBattle gb = mView.battle;
        if(strData.indexOf(TAG_INFO)!=-1){//各プレイヤーの各種情報受信
            // INFO text looks like INFO + records + INFO + trailer, so splitting gives an empty
            // part, the records, and the trailer of count, missionTime and bossWeakTime.
            arrayText = strData.split(TAG_INFO);
            arrayData = arrayText[2].split(",");
            
            unitDataNum = Integer.parseInt(arrayData[0]);
            // The mission timers are read only when more than one record is present; a non-host
            // sender writes a count of 1 and no timers.
            if(unitDataNum > 1){
            	mView.mission.missionTime = Integer.parseInt(arrayData[1]);
            	mView.mission.bossWeakTime = Integer.parseInt(arrayData[2]);
            }
            arrayData = arrayText[1].split(",");

            int unitIdx ;
            float x ;
            float y ;
            int hp;
            for(int i = 0; i < unitDataNum; i++) {
            	// Each record has 29 fields: idx, x, y, direction, hp, actVal, sklVal, sklUseFlag,
            	// atkFlag, blockFlag, effKind, shield, missionFlag, enemySpFlag, chainNum,
            	// chainTime, six status flags and seven damage flags. Record i starts at i*29, so
            	// the third record starts at field 58.
            	final int dataNum = i*29;
            	unitIdx = Integer.parseInt(arrayData[dataNum + 0]);
            		final DataUnit unit = mView.unitData[unitIdx];
            		x = Float.parseFloat(arrayData[dataNum + 1]);
            		y = Float.parseFloat(arrayData[dataNum + 2]);
            		unit.pos.set(x, y);
            		unit.direction = Integer.parseInt(arrayData[dataNum + 3]);
            		hp = Integer.parseInt(arrayData[dataNum + 4]);
            		unit.hp = hp;
            		// A positive hp revives the unit; an hp of 0 does not set deathFlag here.
            		if(unit.hp > 0 ){
            			unit.deathFlag = false;
            		}
            		unit.actVal = Float.parseFloat(arrayData[dataNum + 5]);
            		unit.sklVal = Float.parseFloat(arrayData[dataNum + 6]);
            		unit.sklUseFlag = Integer.parseInt(arrayData[dataNum + 7]);
            		unit.atkFlag = Integer.parseInt(arrayData[dataNum + 8]);
            		unit.blockFlag = Integer.parseInt(arrayData[dataNum + 9]);
            		unit.effKind = Integer.parseInt(arrayData[dataNum + 10]);
            		unit.shield = Integer.parseInt(arrayData[dataNum + 11]);
            		unit.missionFlag = Integer.parseInt(arrayData[dataNum + 12]);
            		unit.enemySpFlag = Integer.parseInt(arrayData[dataNum + 13]);
            		// The chain fields are always present in a record but are applied only to
            		// units with an index of 4 or more.
            		if(unitIdx>=4){//敵が載せる
            			unit.chainNum = Integer.parseInt(arrayData[dataNum + 14]);
            			unit.chainTime = Integer.parseInt(arrayData[dataNum + 15]);
            		}
            		int poison = Integer.parseInt(arrayData[dataNum + 16]);
            		int poison2 = Integer.parseInt(arrayData[dataNum + 17]);
            		int dark = Integer.parseInt(arrayData[dataNum + 18]);
            		int dark2 = Integer.parseInt(arrayData[dataNum + 19]);
            		int stop = Integer.parseInt(arrayData[dataNum + 20]);
            		int water = Integer.parseInt(arrayData[dataNum + 21]);
            		// Each status flag is sent as 1 or 0, and any value other than 1 reads as
            		// false.
            		if(poison==1){
            			unit.poison = true;
            		}else{
            			unit.poison = false;
            		}
            		if(poison2==1){
            			unit.poison2 = true;
            		}else{
            			unit.poison2 = false;
            		}
            		if(dark==1){
            			unit.dark = true;
            		}else{
            			unit.dark = false;
            		}
            		if(dark2==1){
            			unit.dark2 = true;
            		}else{
            			unit.dark2 = false;
            		}
            		if(stop==1){
            			unit.stopFlag = true;
            		}else{
            			unit.stopFlag = false;
            		}
            		if(water==1){
            			unit.water = true;
            		}else{
            			unit.water = false;
            		}
            		for(int j=0;j<7;j++){//ダメージ表示情報
            			int dmgFlag = Integer.parseInt(arrayData[dataNum + 22+j]);
            			unit.dmgFlag[j] = dmgFlag;
            		}
            		gb.upDateHp(unit, 0);
            		gb.upDateAct(unit, 0);
            		gb.upDateSkl(unit, 0);
            		mView.setFlagEvent(unit);
       	
            		// Resets the count of the unit named in the record. Host packets include the
            		// host's own record, so on clients they reset the host's counter.
            		unit.stopConnectCount = 0;//受信したら接続エラーカウントリセット
            	}
                
            }else if(strData.indexOf(TAG_SYNC) != -1) {
            	// The reply is queued before anything else, so a repeated SYNC is still
            	// acknowledged.
            	setReData(strData, TAG_SYNC_RE);//返信データの設定
            	int fromIdx;
            	arrayText = strData.split(TAG_IDX);
            	arrayData = arrayText[1].split(",");
            	fromIdx = Integer.parseInt(arrayData[0]);
            	final DataUnit from = mView.unitData[fromIdx];
            	// Only done once per unit, and only when the text carries a field after dataIdx;
            	// locally built SYNC text never has one. The part before the first underscore, if
            	// it is non-zero, replaces the sender's port.
            	if(!from.changePortFlag && arrayData.length>2) {//同期中に1度だけ通信開始したので変更後のポートを再取得
            		int changePort = Integer.parseInt(arrayData[2].split("_")[0]);
            		if(changePort!=0){
            			from.port = changePort;
            		}
            		from.changePortFlag = true;
            	}
            }
        if(strData.indexOf(TAG_CHECK) != -1) {//通信確認のみ
        	// A check message only needs its TAG_RE reply, which empties the sender's matching
        	// queue entry.
        	setReData(strData, TAG_RE);//返信データの設定
        } else if(strData.indexOf(TAG_TALK) != -1) {//メッセージ受信
            	int userIdx;
            	int category;
            	int msgNum;
            	arrayText = strData.split(TAG_TALK);
            	arrayData = arrayText[1].split(",");
            	userIdx = Integer.parseInt(arrayData[0]);
            	category = Integer.parseInt(arrayData[1]);
            	msgNum = Integer.parseInt(arrayData[2]);
            	setReData(strData, TAG_RE);//返信データの設定

            	// The duplicate test comes after the reply, so a resent copy still stops the
            	// sender's retries but is not acted on twice.
            	if(!isDataOverlap(strData)) {
            		if(userIdx!=myIdx){
        				mView.activity.playSE(0);
            			mView.msgBox.setTalk(userIdx, category, msgNum);
            		}
            		// setData strips the incoming IDX suffix and adds a fresh one for each other
            		// player.
            		if(myIdx == hostIdx) {//ホストの場合のみ他プレイヤーにデータを送信
            			setData(strData);//ホストから各プレイヤーへ送る
            		}
            }
          } else if(strData.indexOf(TAG_USE_ITEM) != -1) {
            	setReData(strData, TAG_RE);//返信データの設定

          if(!isDataOverlap(strData)) {
            	int userIdx;
            	int targetIdx;
            	int itemNum;
            	int itemFlag;
            	arrayText = strData.split(TAG_USE_ITEM);
            	arrayData = arrayText[1].split(",");
            	userIdx = Integer.parseInt(arrayData[0]);
            	targetIdx = Integer.parseInt(arrayData[1]);
            	itemNum = Integer.parseInt(arrayData[2]);
            	itemFlag = Integer.parseInt(arrayData[3]);
            	mView.itemBox.setDoItem(userIdx, targetIdx, itemNum, itemFlag);

            	if(myIdx == hostIdx) {//ホストの場合のみ各プレイヤーにデータを送信
            		setData(strData);
            	}
          	}
        } else if(strData.indexOf(TAG_MISSION) != -1) {//キングスミッションの捕捉指定を受信
            	setReData(strData, TAG_RE);//返信データの設定

            if(!isDataOverlap(strData)) {
            	arrayText = strData.split(TAG_MISSION);
            	arrayData = arrayText[1].split(",");
            	int flag = Integer.parseInt(arrayData[0]);
            	int kind = Integer.parseInt(arrayData[1]);
            	int length = Integer.parseInt(arrayData[2]);
            	int[] point = null;
            	// Returns without applying the mission when fewer fields follow than length
            	// claims. The trailing IDX fields are part of arrayData and count toward the
            	// fields available.
            	if(length > arrayData.length - 3) {
            		return;
            	}
            	if(length > 0) {
            		point = new int[length];
            		for(int i = 0; i < length; i++) {
            			point[i] = Integer.parseInt(arrayData[i+3]);
            		}
            	} else if(flag == 2) {
            		mView.mission.successPlayer = Integer.parseInt(arrayData[3]);
            	}
            	mView.mission.setMission(flag, kind, point);
          	}
        }else if(strData.indexOf(TAG_SYNC_RE) != -1) {//各プレイヤーの同期
        	arrayText = strData.split(TAG_IDX);
            arrayData = arrayText[1].split(",");
            int fromIdx = Integer.parseInt(arrayData[0]);
            int delIdx = Integer.parseInt(arrayData[1]);
            int relayFlag = Integer.parseInt(arrayData[2]);//0か1
            final DataUnit from = mView.unitData[fromIdx];

            // Stale or unknown acknowledgements match nothing and are ignored.
            for(int i = 0; i < from.sendList.size(); i++) {
            	if(from.sendList.get(i).dataIdx == delIdx) {
            		from.sendList.remove(i);
            		from.syncFlag = true;
            		// A relay flag of 1 means the peer reaches us through the relay, so we switch
            		// to the relay for that peer too.
            		if(relayFlag==1){//相手がリレーserver経由の場合
            			Log.v("テスト",from.name+"現状"+from.relayServerFlag+" リレーに変更");
            			from.relayServerFlag = true;
            		}
            		Log.v("テスト","プレイヤー"+from.idx+from.name+"との通信OK");
            		return;
            	}
            }

          	/**
          	 * ゲームデータの同期を受信
          	 */
        } else if(strData.indexOf(TAG_GAME) != -1) {
        	// While the scene is 2 or lower, a WAIT reply is sent instead of GAME_RE. The host
        	// keeps the message queued, pauses it for 10 sends and then retries.
        	if(mView.scene<=2){
        		setReData(strData, TAG_WAIT);//返信データの設定
        	}else{
        		Log.v("テスト","ゲームデータきたよ");
        		setReData(strData, TAG_GAME_RE);//返信データの設定

        		if(!isDataOverlap(strData)) {
        			arrayText = strData.split(TAG_GAME);
        			arrayData = arrayText[1].split(",");
        			// The first four fields are per-player disconnect flags; a 1 kills a player
        			// that is still marked connected here.
        			for(int i = 0; i < 4; i++) {
        				final DataUnit player = mView.unitData[i];
        				int disconnectFlag = Integer.parseInt(arrayData[i]);
        				if(!player.disconnectFlag) {//フラグ更新
        					if(disconnectFlag==1){
        						killUnit(player);
        					}
        				}
        			}
        			// The CPU list and the start position sit between paired markers, so element 1
        			// of each split is the enclosed text.
        			String cpuDataList = strData.split(TAG_CPU)[1];
        			int startPos = Integer.parseInt(strData.split(TAG_U_START_POS)[1]);
        			int[][] stInfo = new int[40][2];
        			arrayText = strData.split(TAG_MAP)[1].split(",");
        			int infoIdx = 0;
        			// The 80 map numbers fill 40 pairs: even i goes to column 0, odd i goes to
        			// column 1 and then moves to the next row, so i=5 lands in stInfo[2][1].
        			for(int i=0;i<80;i++){
        				int num = Integer.parseInt(arrayText[i]);
        				stInfo[infoIdx][i%2] = num;
        				if(i%2==1){
        					infoIdx++;
        				}
        				}
        			mView.setCpuData(cpuDataList);
        			mView.stage.unitStartPos = startPos;
        			mView.stage.stageInfo = stInfo;
        			// Marks this player's own copy as having received the game data.
        			my.gameDataFlag = true;
        		}
        	}
          } else if(strData.indexOf(TAG_GAME_RE) != -1) {//ゲームデータ受信の返信
        	  arrayText = strData.split(TAG_IDX);
              arrayData = arrayText[1].split(",");
              int fromIdx = Integer.parseInt(arrayData[0]);
              int delIdx = Integer.parseInt(arrayData[1]);
             final DataUnit from = mView.unitData[fromIdx];

            for(int i = 0; i < from.sendList.size(); i++) {
              if(from.sendList.get(i).dataIdx == delIdx) {
	              from.sendList.remove(i);
	              from.gameDataFlag = true;//ゲームデータ同期
	              Log.v("テスト","プレイヤー"+from.idx+from.name+"ゲームデータOK");
	              return;
              }
            }
          } else if(strData.indexOf(TAG_RE) != -1) {
        	  arrayText = strData.split(TAG_IDX);
              arrayData = arrayText[1].split(",");
              int fromIdx = Integer.parseInt(arrayData[0]);
              int delIdx = Integer.parseInt(arrayData[1]);
             final DataUnit from = mView.unitData[fromIdx];
            for(int i = 0; i < from.sendList.size(); i++) {
              if(from.sendList.get(i).dataIdx == delIdx) {
	              from.sendList.remove(i);
	              return;
              }
            }
          } else if(strData.indexOf(TAG_WAIT) != -1) {
        	  arrayText = strData.split(TAG_IDX);
              arrayData = arrayText[1].split(",");
              int fromIdx = Integer.parseInt(arrayData[0]);
              int delIdx = Integer.parseInt(arrayData[1]);
            DataUnit from = mView.unitData[fromIdx];
            for(int i = 0; i < from.sendList.size(); i++) {
	              DataSend fromData = from.sendList.get(i);
	              if(fromData.dataIdx == delIdx) {
	            	  fromData.wait = 10;
	            	  return;
	              }
            }
          } else if(strData.indexOf(TAG_KILL) != -1) {//キル情報を受信(各プレイヤー)
            	setReData(strData, TAG_RE);//返信データの設定
           if(!isDataOverlap(strData)) {

	            	arrayText = strData.split(TAG_KILL);
	            	arrayData = arrayText[1].split(",");
	            	int killUnitIdx = Integer.parseInt(arrayData[0]);
	            	DataUnit killUnit = mView.unitData[killUnitIdx];
	            	killUnit(killUnit);
	           }
        } else if(strData.indexOf(TAG_ITEM_OK) != -1) {//スロット使用許可(アイテム)
              	mView.itemBox.setUseItem();
  
         } else if(strData.indexOf(TAG_ITEM_NG) != -1) {//スロット使用不許可
        	 Log.v("テスト","サーバーからITEM_NG");
              	mView.itemBox.useItemFlag=-1;
         }
    
    }

    /**
     * 同じデータが送られてきた時の処理判断用
     */
    public boolean isDataOverlap(final String stringData) {
    	boolean flag = true;
    	String[] arrayText = stringData.split(TAG_IDX);
    	arrayText = arrayText[1].split(",");
    	int fromIdx = Integer.parseInt(arrayText[0]);
    	int dataIdx = Integer.parseInt(arrayText[1]);
    	DataUnit from = mView.unitData[fromIdx];

    	if(from.recvIdx != dataIdx) {
    		from.recvIdx = dataIdx;
    		flag = false;
    	}
    	return flag;
    }

    /**
     *  送信データを設定(ホスト→各プレイヤー、各プレイヤー→ホスト)
     */
    public synchronized void setData(String strData) {
    	final int myIdx = mView.myIdx;
    	final int hostIdx = mView.hostIdx;
if(myIdx == hostIdx) {
    	int dataIdx;
    		// Keeps only the text before the first "IDX", so relayed messages carry the host's
    		// index and sequence instead of the original sender's.
    		if(strData.indexOf(TAG_IDX)!=-1){//送られてきたデータの場合IDXを切り捨てて更新して送りなおす
    			strData = strData.split(TAG_IDX)[0];
    		}
            for(int i = 0; i < 4; i++) {
              final DataUnit player = mView.unitData[i];
              if(i != myIdx && player.userId > 0 && !player.disconnectFlag) {
                player.dataIdx++;
                dataIdx = player.dataIdx;
                DataSend data = new DataSend();
                // For example, sendTalk(0,1,5) from host 0 to a player whose counter becomes 8
                // gives "TAG_TALK0,1,5,IDX0,8,". Relayed text keeps its trailing comma, which adds
                // an empty field that is never read.
                data.text = strData + "," + TAG_IDX + myIdx + "," + dataIdx + ",";
                data.ip = player.useIp;
                data.port = player.port;
                data.dataIdx = dataIdx;
                data.toIdx = i;
                player.sendList.add(data);
              }
            }
          } else {
        	  final DataUnit host = mView.unitData[mView.hostIdx];
              host.dataIdx++;
              int dataIdx = host.dataIdx;
              DataSend data = new DataSend();
              data.text = strData + "," + TAG_IDX + myIdx + "," + dataIdx + ",";
              data.ip = host.useIp;
              data.port = host.port;
              data.dataIdx = dataIdx;
              data.toIdx = host.idx;
              host.sendList.add(data);
          }

    }

    /**
     * データの送り主に確認の返信データを設定(各プレイヤー→ホスト、ホスト→各プレイヤー)
     */
    public void setReData(final String stringData, String tag) {
    	String[] arrayText = stringData.split(TAG_IDX);
    	arrayText = arrayText[1].split(",");

    	int fromIdx = Integer.parseInt(arrayText[0]);
    	int delDataIdx = Integer.parseInt(arrayText[1]);
    	DataUnit from = mView.unitData[fromIdx];
    	if(!from.disconnectFlag) {
    		DataSend data = new DataSend();
    		StringBuilder sb = new StringBuilder();
    		sb.append(tag);
    		sb.append(TAG_IDX);
    		sb.append(mView.myIdx);
    		sb.append(",");
    		sb.append(delDataIdx);
    		sb.append(",");
    		// Only SYNC_RE adds a third field: 1 if we already reach that sender through the
    		// relay, otherwise 0.
    		if(TAG_SYNC_RE.equals(tag)){
    			int localFlag = from.relayServerFlag?1:0;
    			sb.append(localFlag);
    			sb.append(",");
    		}
    		data.text = sb.toString();
    		data.ip = from.useIp;
    		data.port = from.port;
    		data.toIdx = from.idx;
    		from.reList.add(data);
    	}
    }

    /**
     * 同期をとる
     */
    public synchronized void sendSync() {
    	final int myIdx = mView.myIdx;
    	int dataIdx;
        for(int i = 0; i < 4; i++) {
          final DataUnit player = mView.unitData[i];
          if(i != myIdx && player.userId > 0 ) {
            player.dataIdx++;
            dataIdx = player.dataIdx;
            DataSend data = new DataSend();
            data.text = TAG_SYNC + TAG_IDX + myIdx + "," + dataIdx + ",";
            data.ip = player.useIp;
            data.port = player.port;
            data.dataIdx = dataIdx;
            data.toIdx = i;
            player.sendList.add(data);
          }
        }
    }

    /**
     * 切断したユニットIDを送信
     *
     */
    public void sendUnitKill(int killUnitIdx) {
    	// Sent reliably through setData; receivers read the unit index as the first field after
    	// the tag.
    	setData(TAG_KILL + killUnitIdx);

    }
    
    /**
     * アイテム使用情報をサーバーへ
     */
    public synchronized void sendItemServer(String textData) {
       	// No IDX suffix and no retry; the server answers with ITEM_OK or ITEM_NG.
       	DataSend data = new DataSend();
       	data.text = textData;
        data.ip = SERVER_IP;
    	data.port = 55554;
    	sendServerList.add(data);
    }
    
    /**
     * スロットのアイテムを使用を送信(選択プレイヤーidx, 取り込み対象idx, アイテム種類idx, スロット)
    */
    public void sendUseItem(int userIdx, int targetIdx, int itemNum, int flag) {
    	// Field order must match the TAG_USE_ITEM parser: user, target, item number, flag.
    	setData(TAG_USE_ITEM + userIdx + "," + targetIdx + "," + itemNum + "," + flag);
    }

    /**
     * メッセージを送信
     */
    public void sendTalk(int userIdx, int category, int msgNum) {
    	setData(TAG_TALK + userIdx + "," + category + "," + msgNum);

    }
    
    /**
     *	キングスのミッションの捕捉情報を送信
     */
    public void sendMission(int flag, int kind, int[] point) {
    	// Writes flag, kind, and then either the point count followed by the points, or 0 followed
    	// by successPlayer when flag is 2.
    	StringBuilder sb = new StringBuilder();
    	sb.append(TAG_MISSION);
    	sb.append(flag);
    	sb.append(",");
    	sb.append(kind);
    	sb.append(",");
    	if(point == null) {
    		sb.append(0);
    		sb.append(",");
    		if(flag ==2 ){
    			sb.append(mView.mission.successPlayer);
    		}
    	} else {
    		sb.append(point.length);
    		sb.append(",");
    		for(int i = 0; i < point.length; i++) {
    			sb.append(point[i]);
    			sb.append(",");
    		}
    		
    	}
    	setData(sb.toString());

    }

    /**
     * 自分の情報を各プレイヤーに送信(各プレイヤー→ホスト、ホスト→各プレイヤー)
     */
    private void sendMyInfo() {
       	// Sent directly rather than queued, so a lost packet is not retried; the next step sends
       	// fresh state anyway.
       	final int myIdx = mView.myIdx;
    	final int hostIdx = mView.hostIdx;

    	StringBuilder sb = new StringBuilder();
    	sb.append(TAG_INFO);
    	// The host packs its own unit and every unit with userId of 0 or less, so clients receive
    	// CPU state from the host alone.
    	if(myIdx == hostIdx) {//倍数のデータ送信
    		int unitDataNum = 0;
    		for(DataUnit unit : mView.unitData) {
    			if(unit.idx == myIdx || unit.userId <= 0) {
    				sb.append(createInfoData(unit));
    				unitDataNum++;
    			}
    		}
    		sb.append(TAG_INFO);
    		sb.append(unitDataNum);
    		sb.append(",");
    		sb.append(mView.mission.missionTime);
    		sb.append(",");
    		sb.append(mView.mission.bossWeakTime);
    		sb.append(",");
    	} else {//1つのデータの送信
    		final DataUnit my = mView.unitData[myIdx];
    		sb.append(createInfoData(my));
    		sb.append(TAG_INFO);
    		sb.append(1);
    		sb.append(",");
    	}
    	final DataUnit[] unitData = mView.unitData;
    	for(DataUnit player : unitData){
			if(player.idx !=myIdx && player.userId>0 && !player.disconnectFlag){
				if(player.relayServerFlag){
					// The relay prefix is the peer's global address and port, separated by
					// underscores, and the packet goes to port 51000.
					sendUDP(player.globalIp+"_"+player.port+"_"+sb.toString(),SERVER_IP, 51000);
				}else{
					sendUDP(sb.toString(), player.useIp, player.port);
				}
    		}
    	}
	}
    
    /**
     * 送信する自分の情報データを作成
     */
    private String createInfoData(DataUnit unit) {

  		// Field order and count (29 for a seven-entry dmgFlag) must match the parser in
  		// receiveData. The chain fields are always written, even though the receiver reads them
  		// only for units with an index of 4 or more.
  		StringBuilder sb = new StringBuilder();
  		sb.append(unit.idx);
  		sb.append(",");
  		sb.append(unit.pos.x);
  		sb.append(",");
  		sb.append(unit.pos.y);
  		sb.append(",");
  		sb.append(unit.direction);
  		sb.append(",");
  		sb.append(unit.hp);
  		sb.append(",");
  		sb.append(unit.actVal);
  		sb.append(",");
  		sb.append(unit.sklVal);
  		sb.append(",");
  		sb.append(unit.sklUseFlag);
  		sb.append(",");
  		sb.append(unit.atkFlag);
  		sb.append(",");
  		sb.append(unit.blockFlag);
  		sb.append(",");
  		sb.append(unit.effKind);
  		sb.append(",");
  		sb.append(unit.shield);
  		sb.append(",");
  		sb.append(unit.missionFlag);
  		sb.append(",");
  		sb.append(unit.enemySpFlag);
  		sb.append(",");
  		sb.append(unit.chainNum);
  		sb.append(",");
  		sb.append(unit.chainTime);
  		sb.append(",");
  		int poison = 0;
  		int poison2 = 0;
  		int dark = 0;
  		int dark2 = 0;
  		int stop = 0;
  		int water = 0;
  		if(unit.poison){
  			poison =1;
  		}
  		if(unit.poison2){
  			poison2 =1;
  		}
  		if(unit.dark){
  			dark =1;
  		}
  		if(unit.dark2){
  			dark2 =1;
  		}
  		if(unit.stopFlag){
  			stop =1;
  		}
  		if(unit.water){
  			water =1;
  		}
  		sb.append(poison);
  		sb.append(",");
  		sb.append(poison2);
  		sb.append(",");
  		sb.append(dark);
  		sb.append(",");
  		sb.append(dark2);
  		sb.append(",");
  		sb.append(stop);
  		sb.append(",");
  		sb.append(water);
  		sb.append(",");
  		for(int dmgFlag:unit.dmgFlag){//ダメージ表示情報
  			sb.append(dmgFlag);
  			sb.append(",");
  		}
  		
  		// Calls setFlagEvent for each unit it packs, just as the receiver does after parsing.
  		mView.setFlagEvent(unit);
  		return sb.toString();
  	}
  	
  	/**
  	 * ホストがゲーム情報データを各プレイヤーに送信
  	 */
  	public void sendGameData() {
  		// Writes four disconnect flags, the CPU list between CPU markers, the start position
  		// between position markers, and 40 map pairs between MAP markers. It goes out reliably
  		// through setData.
  		StringBuilder sb = new StringBuilder();
      	sb.append(TAG_GAME);
  		for(int i = 0;i<4;i++) {
  			final DataUnit player = mView.unitData[i];
  			if(!player.disconnectFlag) {
  				sb.append("0");
  				sb.append(",");
  			} else {
  				sb.append("1");
  				sb.append(",");
  			}
  		}
  		sb.append(TAG_CPU);
  		sb.append(mView.cpuDataList);
  		sb.append(TAG_CPU);
  		sb.append(TAG_U_START_POS);
  		sb.append(mView.stage.unitStartPos);
  		sb.append(TAG_U_START_POS);
  		sb.append(TAG_MAP);
  		for(int i=0;i<40;i++){
  			for(int j = 0; j < 2 ; j++) {
  				sb.append(mView.stage.stageInfo[i][j]);
  				sb.append(",");
  			}
  		}
  		sb.append(TAG_MAP);
  		setData(sb.toString());
  	}
  	
  	/**
  	 * 各ユニットごとデータ送信
  	 */
    private void setUDP(DataSend data) {
        // Each call handles one attempt. A pending relay wait skips the attempt for any message to
        // that unit, then the message's own wait is checked, and only after that is the attempt
        // counted and sent.
        String TEXT = data.text;
        String IP = data.ip;
        int PORT = data.port;
        DataUnit to = mView.unitData[data.toIdx];
        if(to.relayWaitCount>0){
        	to.relayWaitCount--;
        }else if(data.wait>0) {
        	data.wait--;
        } else {
	      	data.count++;
	      	int errorCount = SEND_COUNT;
	        // In scene 2 the limit is 450 attempts, so the 451st call that reaches this point
	        // triggers connectError.
	        if(mView.scene == 2) {
	        	errorCount=(int) (errorCount*1.5f);
	        }
	        if(data.count > errorCount) {//接続エラー
	        	data.count = 0;
	        	connectError(data);
	        }else{
		        // Packets already addressed to the server are not wrapped a second time.
		        if(to.relayServerFlag&&!IP.equals(SERVER_IP)){
		        	TEXT=to.globalIp+"_"+to.port+"_"+data.text;
		        	IP=SERVER_IP;
		        	PORT=51000;
		        }
		        sendUDP(TEXT, IP, PORT);
  		}
        }
  }
    /**
     * 接続エラー発生時の処理ホストの切り替え
     */
    private void connectError(DataSend sendData) {
      // Outside scene 2 every send timeout leads to changeHost. In scene 2 it does only once the
      // peer is on the relay; before that, upDate switches it to the relay after 120 steps.
      DataUnit to = mView.unitData[sendData.toIdx];
      if(mView.scene != 2 || to.relayServerFlag) {
      	changeHost(to);
      }
      
    }

    private void changeHost(DataUnit to){
    	final int myIdx = mView.myIdx;
      	final int hostIdx = mView.hostIdx;
      	// The host drops the peer and tells the others through a reliable KILL message.
      	if(myIdx == hostIdx) {
      		killUnit(to);
      		sendUnitKill(to.idx);//該当プレイヤーをキル
      	} else {
      		killUnit(to);
      		if(to.idx == hostIdx) {
      			// A non-host that loses the host picks the next index that is not disconnected,
      			// stopping at 3 without checking it. For example, with host 0 lost and 1
      			// disconnected, index 2 becomes host.
      			int newHostIdx = hostIdx+1;
      			while(newHostIdx < 3 && mView.unitData[newHostIdx].disconnectFlag) {
      				newHostIdx++;
      			}
      			mView.hostIdx = newHostIdx;
            Log.v("テスト","新ホスト"+newHostIdx+mView.unitData[newHostIdx].name);
              if(myIdx == newHostIdx) {
            		// The new host rebuilds the stage and CPU data in scene 2 and sends it out, or
            		// resets the mission in scene 4.
            		if(mView.scene == 2) {//ゲーム情報(CPUデータ)作成
            			mView.stage.createStage();
            			mView.initCpuData();
            			sendGameData();
            		} else if(mView.scene == 4) {
            			mView.mission.changeMission(0);
            		}
            	}
              
            }
      	}

      	// Runs on every call, whichever player was dropped.
      	mView.itemBox.reDoItem();
    }

    private void killUnit(DataUnit to){
        Log.v("テスト","通信切断"+to.name);
        // Clearing both queues stops every retry and reply to this unit.
        to.sendList.clear();
        to.reList.clear();
        to.hp = 0;
		mView.battle.upDateHp(to, 0);
		to.deathFlag=true;
        // The log line is written only the first time a unit is dropped.
        if(!to.disconnectFlag) {//はじめて取れたフラグ
        	to.disconnectFlag = true;
        	StringBuilder sb = new StringBuilder();
        	sb.append(to.name);
        	if("ja".equals(mView.lang)) {
        		sb.append("との通信が切れました");
        	}else {
        		sb.append(" is connect error");
        	}
        	mView.battle.setLog(sb.toString(), Color.RED);//通信途絶した旨を記述
        }
    }
    /**
     * UDPで送信する
     */
    private void sendUDP(String sendText, String ip, int port) {
        // The name is resolved on every call. All exceptions are swallowed, so a failed send shows
        // up only as a missing reply.
        try {
          InetAddress inetAddress = InetAddress.getByName(ip);
          byte[] buf = sendText.getBytes("UTF-8");

          DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddress, port);
          mSocket.send(packet);

        } catch (Exception e) {
        }
    }

    public void copySocket() {
		// Takes the socket from the application; because the field is static, it replaces the
		// socket for every instance.
		final ExApplication exApplication = (ExApplication)mView.activity.getApplication();
		mSocket = exApplication.getSocket();
    }

    public void ReceiveStart(){
        // Each call starts another receive thread.
        mLoopFlag = true;
        Receive recv = new Receive();
        recv.start();
    }

    /**
     * 通信停止
     */
    public void killUDP() {
    	mLoopFlag = false;
    	if(mSocket !=null) {
    		// Closing makes a blocked receive throw, and the loop then exits because the flag is
    		// false.
    		mSocket.close();
    		mSocket = null;
    	}
    }

    /**
     * データ受信スレッド
     */
    class Receive extends Thread{
      @Override
      public void run() {
        // Datagrams longer than 2048 bytes are truncated.
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf,buf.length);
        String strData;
        int len;
		while(true)  {
			// Every exception is swallowed, including parse errors from receiveData, so one bad
			// packet does not stop the loop.
			if(!mLoopFlag)break;
        	try {
        		mSocket.receive(packet);
        		len = packet.getLength();
				strData = new String(buf,0,len);
          		receiveData(strData);
        	} catch (Exception e) {
        	}
        }
      }
    }

}
