/*
 * Runs the UDP messaging for a two-player battle. Outgoing messages get a sequence index and are
 * resent on every upDate call until the peer acknowledges them. A background Receive thread parses
 * incoming text by tag and writes the results into the shared BattleView state. Each accepted
 * message is answered with an acknowledgement that carries its index and the relay flag. Once
 * relay mode is on, packets meant for the peer are prefixed with the peer's global address and
 * port and sent to SERVER_IP instead. copySocket must run before ReceiveStart or any send, because
 * both use the static socket.
 */
package jp.peldavio.realtimebattle;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;

public class LibUDP {

	/**
	 * Static, so it is shared by every instance. copySocket takes it from the application and
	 * killUDP closes it and sets it to null.
	 */
	private static DatagramSocket mSocket;
	private BattleView mView;
    /**
     * Set once when the class loads. The server address is compared with the packet target in
     * sendUDP and with the sender address in isKnownSender.
     */
    static final String SERVER_IP = ExApplication.serverIp("203.0.113.17");
    /**
     * Nothing in this class ever sets the relay flag back to false. While it is true, sendUDP
     * routes peer traffic through the server, and setReData reports it to the peer as 1 in every
     * acknowledgement.
     */
    private boolean   mRelayServerFlag = false;
	/**
	 * The Receive loop checks this flag only between packets, so stopUDP takes effect after the
	 * next datagram or exception.
	 */
	private boolean mLoopFlag;

    private static final String TAG_CONNECT_OK = "udp_recv_ok";

	private static final String TAG_FIRST_SYNC 	= "FIRST_SYC";
	private static final String TAG_COMMAND 	= "TAG_COMMAND";
	private static final String TAG_CMD_OK 		= "TAG_CMD_OK";
	private static final String TAG_CMD_NG 		= "TAG_CMD_NG";
	private static final String TAG_MOTION 		= "TAG_MOTION";
	private static final String TAG_SIM_MOTION 	= "TAG_SIM_MOTION";
	private static final String TAG_UPDATE 		= "TAG_UPDATE";
	private static final String TAG_UP_OK 		= "TAG_UP_OK";
	private static final String TAG_ACT_RESET 	= "TAG_ACT_RESET";
	private static final String TAG_RE 			= "TAG_RE";
	private static final String TAG_TALK 		= "TAG_TALK";

	/**
	 * Item replies are matched by substring anywhere in the text, like every other tag. They carry
	 * no index.
	 */
	private static final String TAG_ITEM_OK 	= ":ok,:";
	private static final String TAG_ITEM_NG 	= ":ng,:";

	/**
	 * setData appends ",IDX<n>," to every queued message, and the receiving side reads the number
	 * that follows this marker.
	 */
	private static final String TAG_IDX 		= "IDX";

	/**
	 * Maximum send attempts for one queued message before sendUDP gives up. During the sync scene
	 * the limit is 450 instead.
	 */
	private static final int   SEND_COUNT 		= 300;

	/**
	 * sendList holds messages waiting for an acknowledgement, reList holds acknowledgements that
	 * go out once each, and sendServerList holds server messages that go out once each. Only
	 * sendList entries are kept until a reply removes them.
	 */
	List<DataSend> sendList = new ArrayList<DataSend>();
	List<DataSend> reList = new ArrayList<DataSend>();
	List<DataSend> sendServerList = new ArrayList<DataSend>();
    /**
     * コンストラクタ.
     * @param view　バトル画面
     */
    public LibUDP(BattleView view){
    	mView = view;
    }

    /**
     * Each call sends at most one server message, advances the silence counters, and then sends
     * acknowledgements plus the head of sendList. The host and guest do these in different orders
     * and use different idle messages.
     */
    public synchronized void upDate(){
    	BattleView mv = mView;

        // The server queue drains one entry per call, and the entry is removed at once without
        // waiting for any reply.
        if(sendServerList.size() > 0){
     	   DataSend data = sendServerList.get(0);
       	    sendUDP(data);
       	    sendServerList.remove(0);
        }

        // CPU battles skip all peer traffic and all timeout counting.
        if(!mv.unit.cpuBattle){
	    	if(mView.gameScene == BattleView.SCENE_SYNC){

		    	// During sync, if no acknowledgement has set firstSyncFlag, relay mode starts on
		    	// the 91st call. The counter runs 1..91 and the flag is set when it passes 90.
		    	if(!mv.firstSyncFlag && !mRelayServerFlag){
		    		mRelayCount++;
		    		if(mRelayCount > 90){
		    			mRelayServerFlag = true;
		    			Log.v("テスト","リレーに切り替える");
		    		}
		    	}

		   }
	    	else if(mView.gameScene ==BattleView.SCENE_BATTLE){
	    		// stopConnectCount counts calls since the last sign of life from the peer. The
	    		// receive handlers and setReData reset it to zero.
	    		stopConnectCount++;

	    		// After 50 silent calls the connection image is shown. Every 18th count with no
	    		// device connectivity adds to connectErrorCount, which errorEnd uses to choose the
	    		// loser. Every 60th count queues a server ping, so counts 54, 72 and 90 check
	    		// connectivity and counts 60 and 120 ping.
	    		if(stopConnectCount > 50 ){
	    			mv.connectImgFlag = true;
	    			if(stopConnectCount % 18 == 0 && !mv.activity.isConnect()){
	    				connectErrorCount++;
	    			}
	    			if(stopConnectCount % 60 == 0){
	    				checkConnect();
	    			}
	    		}
	    		else{
	    			// Any recent traffic clears the error count and serverConnectOk, so the next
	    			// silent stretch is judged from scratch.
	    			mv.connectImgFlag = false;
	    			connectErrorCount = 0;
	    			serverConnectOk = false;
	    		}
	    	}

	        // The host sends acknowledgements first, then the head of its queue. If it sent
	        // nothing during battle, it queues a status message instead.
	        if(mView.unit.hostFlag){
	        	boolean sendFlag = false;
	        	for(int i = 0; i < reList.size(); i++){

	        		sendUDP(reList.get(i));
	        		reList.remove(i);
	        		sendFlag = true;
	        	}
	        	if(sendList.size() > 0){
	        		// Only the head entry is sent. Later entries wait until an acknowledgement
	        		// removes it, so messages go out in queue order.
	        		sendUDP(sendList.get(0));
	        		sendFlag = true;
	        	}
	        	if(!sendFlag){
	        		// sendStatus only queues the message through setData, so it goes out on a
	        		// later call and is retried like any other entry.
	        		if(mView.gameScene == BattleView.SCENE_BATTLE) mView.libUDP.sendStatus();
	        	}
        	}
        	else{
        		// The guest sends its queue head first, then acknowledgements. When idle in battle
        		// it queues a sync message at counts 30, 60, 90 and so on. The host's TAG_RE reply
        		// to that message resets this side's silence counter.
        		boolean sendFlag = false;
	        	if(sendList.size() > 0){
	        		sendUDP(sendList.get(0));
	        		sendFlag = true;
	        	}
	        	for(int i = 0; i < reList.size(); i++){
	        		sendUDP(reList.get(i));
	        		reList.remove(i);
	        		sendFlag = true;
	        	}
	        	if(!sendFlag && mView.gameScene == BattleView.SCENE_BATTLE){
	        		// The >= 30 test keeps count 0, where 0 % 30 is also 0, from triggering a
	        		// sync.
	        		if(stopConnectCount >= 30 && stopConnectCount % 30 == 0){
	        		sendSync();
	        		}
	        	}
	        }
    	}
	}

	//===========================================================
	//  受信処理
	//===========================================================

	private int mDataIdx;
	/**
	 * mRecvIdx is the last index accepted by isDataOverlap, and mReIdx is the last index
	 * acknowledged by setReData. mDataIdx starts at 0, so the first queued message is IDX1.
	 */
	private int mRecvIdx;
	private int mReIdx;
	private int connectErrorCount;
	private int stopConnectCount;
	private int mRelayCount;
	/**
	 * Makes sure the peer port is taken from a first-sync message only once.
	 */
	private boolean mChangePortFlag;
	/**
	 * Set when the server answers a checkConnect ping. errorEnd counts a missing answer as a
	 * connection fault.
	 */
	private boolean serverConnectOk;
	/**
	 * Only the first tag found in the fixed if-chain is handled. Any parse exception is logged and
	 * the message is dropped, and it is not acknowledged if the exception comes before setReData.
	 */
	private synchronized void receiveData(String receivedData){
    	try {
	    		Log.v("テスト","受信="+receivedData);

	    		//----------------------------------------------------------------------
	        	// 初回同期確認
	        	//----------------------------------------------------------------------
	    		if(receivedData.indexOf(TAG_FIRST_SYNC) != -1){
	    			// For text like "FIRST_SYC,IDX3,51234_x", the part after IDX splits into "3"
	    			// and "51234_x", so the new enemy port is 51234. A value of 0 keeps the
	    			// current port.
	    			setReData(receivedData, TAG_RE);

	    			if(!mChangePortFlag){
		 				String[] arrayData = receivedData.split(TAG_IDX)[1].split(",");
			    		if(arrayData.length > 1){
			    			String[] temp = arrayData[1].split("_");
			    			int changePort = Integer.parseInt(temp[0]);
			    			Log.v("テスト","ポート切り出し?"+changePort);
			    			if(changePort != 0){
			    				DataUnit enemy = mView.unit.unitData[1];
				    			enemy.portNum = changePort;
				    			mChangePortFlag = true;
				    			Log.v("テスト","ポート変更しました"+changePort);
			    			}
			    		}
		    		}
	    		}

	    		//----------------------------------------------------------------------
	        	// リレーフラグ変更
	    		//----------------------------------------------------------------------
	        	else if(receivedData.indexOf(TAG_RE) != -1){

	        		// TAG_RE acknowledges sync and plain messages. For "TAG_RE7,1," recvIdx is 7
	        		// and changeFlag is 1: the pending entry 7 is removed and relay mode turns on.
	        		// Setting firstSyncFlag ends the relay countdown in upDate.
	        		stopConnectCount = 0;
	        		mView.firstSyncFlag = true;
	        		String[] arrayText = receivedData.split(TAG_RE)[1].split(",");
	        		int recvIdx = Integer.parseInt(arrayText[0]);
	        		int changeFlag = Integer.parseInt(arrayText[1]);

	        		for(int i = 0; i < sendList.size(); i ++){
		        		if(sendList.get(i).dataIdx == recvIdx){
		        			if(changeFlag == 1){
		    	        		mRelayServerFlag = true;
		        			}
		        			sendList.remove(i);
		        			break;
		        		}
		        	}
	    		//----------------------------------------------------------------------
	    	     // 行動データ受信成功
	    		//----------------------------------------------------------------------
	    		}else if(receivedData.indexOf(TAG_UP_OK) != -1){
	        		// Acknowledges a status message. onlineUpDate runs only when a pending entry
	        		// with that index is found and removed.
	        		stopConnectCount = 0;

	        		String[] arrayText = receivedData.split(TAG_UP_OK)[1].split(",");
	        		int recvIdx = Integer.parseInt(arrayText[0]);
	        		for(int i = 0; i < sendList.size(); i ++){
		        		if(sendList.get(i).dataIdx == recvIdx){

		        			sendList.remove(i);
		        			mView.unit.onlineUpDate();
		        			break;
		        		}
		        	}
	    		}
	    		//----------------------------------------------------------------------
		    	 // コマンドデータ受信成功
		    	//----------------------------------------------------------------------
		    	else if(receivedData.indexOf(TAG_CMD_OK) != -1){
		    		// cmdOk is called even if no pending entry matches the index.
		    		mView.command.cmdOk();
	        		stopConnectCount = 0;

	        		String[] arrayText = receivedData.split(TAG_CMD_OK)[1].split(",");
	        		int recvIdx = Integer.parseInt(arrayText[0]);
	        		for(int i = 0; i < sendList.size(); i ++){
		        		if(sendList.get(i).dataIdx == recvIdx){
		        			sendList.remove(i);
		        			break;
		        		}
		        	}
	    		}
	    		//----------------------------------------------------------------------
	        	// コマンドデータ受信失敗
	        	//----------------------------------------------------------------------
	    		else if(receivedData.indexOf(TAG_CMD_NG) != -1){
	        		stopConnectCount = 0;

	        		String[] arrayText = receivedData.split(TAG_CMD_NG)[1].split(",");
	        		int recvIdx = Integer.parseInt(arrayText[0]);
	        		for(int i = 0; i < sendList.size(); i ++){
		        		if(sendList.get(i).dataIdx == recvIdx){
		        			sendList.remove(i);
		        			break;
		        		}
		        	}
	        		// The peer refused the command. If it was not yet confirmed, the local
	        		// selection is cleared so a new command can be chosen.
	        		if(!mView.command.cmdOkFlag){
	        			DataUnit myData = mView.unit.unitData[0];
	        			myData.cmdSelectFlag = false;
	        		}
	    		//----------------------------------------------------------------------
	        	// 先制HP, ACT, SKLデータ受信(ターン終了時に同期とるためのデータ）
	        	//----------------------------------------------------------------------
	    		}else if(receivedData.indexOf(TAG_UPDATE) != -1){
	    			// While a battle action is running, a status message is acknowledged with
	    			// TAG_RE and not applied. The sender's entry is still removed, but without its
	    			// onlineUpDate call.
	    			if(!mView.unit.battleActFlag){
		    			setReData(receivedData, TAG_UP_OK);

		    			if(!isDataOverlap(receivedData)){
		    			DataUnit myData = mView.unit.unitData[0];
		    			DataUnit enemyData = mView.unit.unitData[1];

		    			// The sender's own values come first and become the enemy's. For example,
		    			// "TAG_UPDATE80,3,1,60,2,0,45,IDX9," gives enemy hp 80, act 3, skl 1, my
		    			// hp 60, my act 2 and skl 0, and timeRimitPercent 45.
		    			String[] arrayText = receivedData.split(TAG_UPDATE)[1].split(",");
		    			enemyData.hp 	= Integer.parseInt(arrayText[0]);
		    			enemyData.actVal 	= Integer.parseInt(arrayText[1]);
		    			enemyData.sklVal 	= Integer.parseInt(arrayText[2]);

		    			myData.hp 	= Integer.parseInt(arrayText[3]);
		    			// Local gauges are left alone while a command is selected, so a chosen
		    			// action is not overwritten by older values.
		    			if(!myData.cmdSelectFlag){
		        			myData.actVal 	= Integer.parseInt(arrayText[4]);
			    			myData.sklVal 	= Integer.parseInt(arrayText[5]);
		    			}
		    			mView.unit.timeRimitPercent = Integer.parseInt(arrayText[6]);
		    			mView.unit.onlineUpDate();

		    			}
	        		}else{
	        			setReData(receivedData, TAG_RE);
	        		}
	    		//----------------------------------------------------------------------
	        	//　アクションリセット
	        	//----------------------------------------------------------------------
	    		} else if(receivedData.indexOf(TAG_ACT_RESET) != -1){
	    			setReData(receivedData, TAG_RE);

	    			// Empties the enemy action gauge and marks the enemy as having chosen, without
	    			// any command data.
	    			if(!isDataOverlap(receivedData)){
	    				DataUnit enemyData = mView.unit.unitData[1];

	    				enemyData.actVal = 0;
	    				mView.unit.upDateAct(enemyData, 0);
	    				enemyData.cmdSelectFlag = true;
	    			}
	    		//----------------------------------------------------------------------
	        	// コマンドデータ受信(バトル中は失敗を返す）
	        	//----------------------------------------------------------------------
	    		}else if(receivedData.indexOf(TAG_COMMAND) != -1){

	    			// A command that arrives during a running action gets CMD_NG and is not
	    			// applied. The sender then clears its own selection in the TAG_CMD_NG branch.
	    			if(mView.unit.battleActFlag){
	    				Log.v("テスト","CMD_NG"+receivedData);
	    				setReData(receivedData, TAG_CMD_NG);

	    			}else{
	    				Log.v("テスト","CMD_OK"+receivedData);
	    				setReData(receivedData, TAG_CMD_OK);

		    			if(!isDataOverlap(receivedData)){
			    			DataUnit enemyData = mView.unit.unitData[1];
			    			// Only the first command per selection is taken. A resent copy that
			    			// passes the duplicate check is still ignored while cmdSelectFlag is
			    			// set.
			    			if(!enemyData.cmdSelectFlag){
			    			enemyData.cmdSelectFlag = true;
				    			String[] reseiveStr = receivedData.split(TAG_COMMAND)[1].split(",");
				    			DataAction cmdData = new DataAction();

				    			cmdData.kind 		= Integer.parseInt(reseiveStr[0]);
				    			cmdData.name 		= Integer.parseInt(reseiveStr[1]);
				    			int muserIdx 	= Integer.parseInt(reseiveStr[2]);
				    			int tuerIdx		= Integer.parseInt(reseiveStr[3]);
				    			// Each side stores itself at unitData[0], so indices are mirrored:
				    			// the sender's 0 becomes 1 here, and any other value becomes 0.
				    			muserIdx = muserIdx == 0 ? 1 : 0;
				    			tuerIdx = tuerIdx == 0 ? 1 : 0;

				    			cmdData.userIdx 	= muserIdx;
				    			cmdData.targetIdx 	= tuerIdx;
				    			cmdData.damage 	= Integer.parseInt(reseiveStr[4]);

				    			// Every kind except 6 empties the enemy action gauge, and kind 5
				    			// also empties its skill gauge.
				    			if(cmdData.kind != 6){
				    				enemyData.actVal = 0;
				    				mView.unit.upDateAct(enemyData, 0);
				    			}
				    			if(cmdData.kind == 5){
				    				enemyData.sklVal = 0;
				    				mView.unit.upDateSkl(enemyData, 0);
				    			}
				    			mView.unit.commandList.add(cmdData);
			    			}//end if
		    			}
	    			}
	    		//----------------------------------------------------------------------
	        	// モーションデータ受信
	        	//----------------------------------------------------------------------
	    		}else if(receivedData.indexOf(TAG_MOTION) != -1){
	    			setReData(receivedData, TAG_RE);

	    			if(!isDataOverlap(receivedData)){
		    		// The fields come in the order sendMotion writes them. The action is written
		    		// to the battle log and then played.
		    		String[] reseiveStr = receivedData.split(TAG_MOTION)[1].split(",");
	    			DataAction cmdData = new DataAction();

	    			cmdData.kind 		= Integer.parseInt(reseiveStr[0]);
	    			cmdData.name 		= Integer.parseInt(reseiveStr[1]);
	    			int muserIdx 	= Integer.parseInt(reseiveStr[2]);
	    			int tuerIdx		= Integer.parseInt(reseiveStr[3]);
	    			muserIdx = muserIdx == 0 ? 1 : 0;
	    			tuerIdx = tuerIdx == 0 ? 1 : 0;

	    			cmdData.userIdx 	= muserIdx;
	    			cmdData.targetIdx 	= tuerIdx;
	    			cmdData.damage 	= Integer.parseInt(reseiveStr[4]);

	    			mView.log.setBattleLog(cmdData);
	    			mView.unit.setMotion(cmdData);
	    			}
	        	}
	    		else if(receivedData.indexOf(TAG_SIM_MOTION) != -1){
	    			setReData(receivedData, TAG_RE);
	    			if(!isDataOverlap(receivedData)){

			    			// Ten fields make two actions of five fields each, and each action's
			    			// indices are mirrored the same way as a single motion.
			    			String[] reseiveStrA = receivedData.split(TAG_SIM_MOTION)[1].split(",");
			    			DataAction cmdA = new DataAction();
			    			DataAction cmdB = new DataAction();

			    			cmdA.kind 		= Integer.parseInt(reseiveStrA[0]);
			    			cmdA.name 		= Integer.parseInt(reseiveStrA[1]);
			    			int muserIdx 	= Integer.parseInt(reseiveStrA[2]);
			    			int tuerIdx		= Integer.parseInt(reseiveStrA[3]);
			    			muserIdx = muserIdx == 0 ? 1 : 0;
			    			tuerIdx = tuerIdx == 0 ? 1 : 0;

			    			cmdA.userIdx 	= muserIdx;
			    			cmdA.targetIdx 	= tuerIdx;
			    			cmdA.damage 	= Integer.parseInt(reseiveStrA[4]);

			    			cmdB.kind 		= Integer.parseInt(reseiveStrA[5]);
			    			cmdB.name 		= Integer.parseInt(reseiveStrA[6]);
			    			muserIdx 	= Integer.parseInt(reseiveStrA[7]);
			    			tuerIdx		= Integer.parseInt(reseiveStrA[8]);

			    			muserIdx = muserIdx == 0 ? 1 : 0;
			    			tuerIdx = tuerIdx == 0 ? 1 : 0;

			    			cmdB.userIdx 	= muserIdx;
			    			cmdB.targetIdx 	= tuerIdx;
			    			cmdB.damage 	= Integer.parseInt(reseiveStrA[9]);


			    			mView.unit.setSimMotion(cmdA, cmdB);
	    			}
		   }else if(receivedData.indexOf(TAG_TALK) != -1){

	    			setReData(receivedData, TAG_RE);
	    			if(!isDataOverlap(receivedData)){
			    			String[] reseiveStrA = receivedData.split(TAG_TALK)[1].split(",");
			    			int cate 	= Integer.parseInt(reseiveStrA[0]);
			    			int msg	= Integer.parseInt(reseiveStrA[1]);
			    			// The message is shown as coming from side 1, the enemy.
			    			mView.msgBox.setTalk(1, cate, msg);
		   } }else if(receivedData.indexOf(TAG_ITEM_OK) != -1){
			   // Item replies come from the server, so they are neither acknowledged nor checked
			   // for duplicates.
			   Log.v("テスト","ITEM_OK");
			   mView.itemBox.setUseItem();
		   }else if(receivedData.indexOf(TAG_ITEM_NG) != -1){
			   // A refused item clears the command selection and resets useItemFlag to -1.
			   DataUnit my = mView.unit.unitData[0];
			   my.cmdSelectFlag = false;
			   mView.itemBox.useItemFlag = -1;
		   }
		   else if(receivedData.indexOf(TAG_CONNECT_OK) != -1){
			   serverConnectOk  = true;
			   Log.v("テスト","サーバーとの接続確認");
		   }

	    } catch (Exception e) {
	    	Log.v("テスト","受信処理EX"+e);
	    	Log.v("テスト","受信処理EX"+receivedData);

	    }

	}

	//送信データ保存
    public synchronized void setData(String data){
    	// The target is read from the enemy's current useIp and portNum when the message is
    	// queued. For example, on the third call, "TAG_TALK2,5" becomes "TAG_TALK2,5,IDX3,".
    	DataUnit enemyData = mView.unit.unitData[1];

    	mDataIdx++;
    	int idx = mDataIdx;

    	DataSend sendData = new DataSend();
    	sendData.textData = data+","+ TAG_IDX +idx+",";
    	sendData.ip 	  = enemyData.useIp;
    	sendData.port 	  = enemyData.portNum;
    	sendData.dataIdx = idx;

    	sendList.add(sendData);
    }

    /**
     * Builds "<tag><idx>,<flag>,". For example, data ending "IDX3," with tag TAG_RE and relay off
     * gives "TAG_RE3,0,". Every received copy is acknowledged again, including duplicates. The
     * silence counter resets only when the index differs from the last acknowledged one.
     */
    public synchronized void setReData(String data, String tag){

    	DataUnit enemyData = mView.unit.unitData[1];

    	String[] arrayText = data.split(TAG_IDX);
		int idx = Integer.parseInt(arrayText[1].split(",")[0]);

    	DataSend sendData = new DataSend();

    	int flag = 0;
    	if(mRelayServerFlag) flag = 1;
    	sendData.textData = tag+idx+","+flag+",";

    	sendData.ip 	  = enemyData.useIp;
    	sendData.port 	  = enemyData.portNum;
    	reList.add(sendData);

    	if(mReIdx != idx){
    		mReIdx = idx;
    		stopConnectCount=0;
    	}
    }

    /**
     * Returns true only when the index equals the last accepted one. For example, if IDX4 arrives
     * twice, the first copy returns false and stores 4, and the second returns true. Only the most
     * recent index is remembered.
     */
    public boolean isDataOverlap(String data){
		boolean flag = true;
		String[] arrayText = data.split(TAG_IDX);
		int idx = Integer.parseInt(arrayText[1].split(",")[0]);

    	if(mRecvIdx != idx){
    		mRecvIdx = idx;
    		flag = false;
    	}
    	return flag;
    }

	/**
	 * The attempt count is stored on the DataSend itself. With SEND_COUNT 300, the 301st call
	 * resets the count and calls checkConnect(sendData) instead of sending.
	 */
	private void sendUDP(DataSend sendData) {
    	int errorCount = SEND_COUNT;
    	if(mView.gameScene == BattleView.SCENE_SYNC) errorCount = 450;
		 sendData.count++;
    	 if(sendData.count > errorCount){
    		 sendData.count = 0;
    		 checkConnect(sendData);
    	 }
    	 else{
		        String DATA = sendData.textData;
		        String IP = sendData.ip;
		        int PORT = sendData.port;

		        // In relay mode, "globalIp_port_text" is sent to SERVER_IP port 51000. Packets
		        // already addressed to the server are sent unchanged.
		        if(mRelayServerFlag && !IP.equals(SERVER_IP)){
	    	        DataUnit enemy = mView.unit.unitData[1];
		        	DATA = enemy.globalIp + "_" + enemy.portNum+"_"+sendData.textData;
		        	IP = SERVER_IP;
		        	PORT = 51000;
		        }

		        Log.v("テスト","送信"+DATA);
		        try{
		            InetAddress inetAddress = InetAddress.getByName(IP);
	               byte[] buf = DATA.getBytes("UTF-8");

		            DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddress, PORT);
		            mSocket.send(packet);
		        } catch(Exception ex) {
		        	Log.v("テスト","送信 ex="+DATA+ex);
		        }
    		 
    	 }
	}

    public void checkConnect(DataSend sendData) {
    	// Giving up is ignored at the end scene and during direct (non-relay) sync. Because
    	// sendUDP reset the count, another 450 attempts follow. In every other case the battle
    	// ends.
    	if(mView.gameScene == BattleView.SCENE_END ||(mView.gameScene == BattleView.SCENE_SYNC && !mRelayServerFlag)) return;
    	else errorEnd();
    }

    /**
     * Clears all three queues so nothing more is sent, and ends the battle in scene 4. If the
     * battle had started, any connectivity error, a network change, or no server reply makes the
     * enemy win (result 2). Otherwise this side wins (result 1).
     */
    private void errorEnd(){

    	Log.v("テスト","endError"+connectErrorCount);

    	DataUnit myData = mView.unit.unitData[0];
    	DataUnit enemyData = mView.unit.unitData[1];

    	sendServerList.clear();
    	sendList.clear();
    	reList.clear();

        if(mView.unit.firstBattleActFlag){
	    	if(connectErrorCount != 0 || mView.activity.changeNetworkFlag || !serverConnectOk){
	        	//通信状態NGの時は相手側の勝ちにする
	    		mView.result = 2;
	    		mView.connectErrorState = 1;
	    		mView.unit.setWinMotion(enemyData, 0);

	    	}else{
	        	mView.result = 1;
				mView.unit.setWinMotion(myData, 0);
	    	}
		}

        mView.unit.gameEndFlag = true;
        mView.connectError = true;
        mView.changeGameScene(4);
    }



	//===========================================================
	//  通信処理
	//===========================================================

	 /**
     * 初期化.
     */
    public void copySocket(){
    	// The socket comes from the application object, and every LibUDP shares it through the
    	// static field.
    	ExApplication application = (ExApplication) mView.activity.getApplication();
    	mSocket = application.getSocket();
   }

    /**
     * 受信開始.
     */
    public void ReceiveStart(){
       	// Every call starts a new receive thread on the same socket.
       	mLoopFlag = true;
    	new Receive().start();
    }

    /**
     * 受信停止.
     */
    public void stopUDP(){
    	// Stops the loop but leaves the socket open.
    	mLoopFlag = false;
    }

    public void killUDP(){
    	mLoopFlag = false;
        if(mSocket != null) {
            // Closing the socket makes the blocked receive throw, and the loop then sees mLoopFlag
            // false and exits.
            mSocket.close();
            mSocket = null;
        }
    }

	//---------------------------------------------------------------
	//  受信クラス
	//---------------------------------------------------------------
    class Receive extends Thread {

        @Override
        public void run(){
            // One 1024-byte buffer is reused for every packet. Only the received length is
            // decoded.
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            while(mLoopFlag) {
                try{

                    // 受信データ
                	mSocket.receive(packet);
                    // Packets from unknown addresses are dropped before parsing.
                    if(!isKnownSender(packet.getAddress())){
                        continue;
                    }
                    int len = packet.getLength();
                    String data = new String(buf, 0, len);
                    receiveData(data);

                } catch(Exception ex) {
                }
            }
        }
    }

    /**
     * Accepts the server, or the enemy's useIp or globalIp. String.valueOf turns a null field into
     * the text "null" rather than throwing.
     */
    private boolean isKnownSender(InetAddress address){
        if(address == null) return false;
        String sender = address.getHostAddress();
        if(SERVER_IP.equals(sender)) return true;
        DataUnit enemy = mView.unit.unitData[1];
        if(enemy == null) return false;
        return sender.equals(String.valueOf(enemy.useIp))
                || sender.equals(String.valueOf(enemy.globalIp));
    }

    //---------------------------------------------------------------
	//  送信処理
	//---------------------------------------------------------------
    //同期用
    public void sendSync(){
    	// Every send method goes through setData, so each message gets an index and is retried
    	// until acknowledged.
    	setData(TAG_FIRST_SYNC);
    }
    //行動選択フラグ終了
    public void sendResetAct() {
    	setData(TAG_ACT_RESET);
    }
    //コマンド送信
	public void sendCmd(DataAction cmd) {
    	// Writes kind, name, userIdx, targetIdx and damage, the same order the TAG_COMMAND branch
    	// reads them.
    	StringBuilder data = new StringBuilder();
    	data.append(TAG_COMMAND).append(cmd.kind).append(",").append(cmd.name).append(",")
    														.append(cmd.userIdx).append(",")
    														.append(cmd.targetIdx).append(",")
    														.append(cmd.damage);
    	setData(data.toString());
	}

	public void sendTalk(int cate,int msg) {
    	StringBuilder data = new StringBuilder();
    	data.append(TAG_TALK).append(cate).append(",").append(msg);
    	setData(data.toString());

		}
    //バトルステータス送信
	private void sendStatus() {
    	// This side's values come first, because the receiver reads the first three as its enemy's
    	// values.
    	GameUnit ut = mView.unit;
    	DataUnit host = ut.unitData[0];
    	DataUnit gest = ut.unitData[1];

    	StringBuilder data = new StringBuilder();
    	data.append(TAG_UPDATE)	.append(host.hp).append(",")
			    				.append(host.actVal).append(",")
			    				.append(host.sklVal).append(",")
			    				.append(gest.hp).append(",")
			    				.append(gest.actVal).append(",")
			    				.append(gest.sklVal).append(",")
			    				.append(ut.timeRimitPercent);

    	setData(data.toString());
	}

	public void sendMotion(DataAction cmd) {
    	StringBuilder data = new StringBuilder();
    	data.append(TAG_MOTION).append(cmd.kind).append(",")
    														.append(cmd.name).append(",")
    														.append(cmd.userIdx).append(",")
    														.append(cmd.targetIdx).append(",")
    														.append(cmd.damage);
    	setData(data.toString());
	}
	public void sendMotion(DataAction cmdA, DataAction cmdB) {
    	StringBuilder data = new StringBuilder();
    	data.append(TAG_SIM_MOTION).append(cmdA.kind).append(",")
																.append(cmdA.name).append(",")
																.append(cmdA.userIdx).append(",")
																.append(cmdA.targetIdx).append(",")
																.append(cmdA.damage).append(",")

																.append(cmdB.kind).append(",")
										    					.append(cmdB.name).append(",")
										    					.append(cmdB.userIdx).append(",")
										    					.append(cmdB.targetIdx).append(",")
										    					.append(cmdB.damage);
    	setData(data.toString());
	}

	/**
	 * Item requests skip indexing and acknowledgement. They go to the server on port 55554 once,
	 * through sendServerList, and the reply is handled by the ITEM_OK and ITEM_NG branches.
	 */
	public synchronized void useItem(String data){
		DataSend sendData = new DataSend();
    	sendData.textData = data;
    	sendData.ip 	  = ExApplication.serverIp("203.0.113.17");
    	sendData.port 	  = 55554;
    	sendServerList.add(sendData);
	}
	int mInterval;

	/**
	 * Queues a ping with this side's port to the server on port 50011. The "udp_recv_ok" reply
	 * sets serverConnectOk.
	 */
	public synchronized void checkConnect() {
    	DataSend data = new DataSend();
		data.textData = "check,"+mView.activity.portNum[0]+",";
		data.ip 	  = SERVER_IP;
		data.port 	  = 50011;

		sendServerList.add(data);

	}

}
