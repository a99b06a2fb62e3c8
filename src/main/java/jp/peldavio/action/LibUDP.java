/*
 * Runs a two-player battle link over UDP. Outgoing messages are queued, and a periodic upDate call
 * sends them, so the game logic never sends directly. A background thread reads datagrams from a
 * shared socket and hands each to receiveData, which parses it and updates the opponent's state in
 * BattleView. Queued peer messages carry a running index and are resent on each update until the
 * peer echoes that index back in a reply tag. After too long without syncing, traffic switches to
 * a relay path through the server. copySocket must run before ReceiveStart or any send, because
 * every send and receive uses the static socket it fills.
 */
package jp.peldavio.action;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;

public class LibUDP {
	/**
	 * Each destination in sendUDP is compared with this address: messages already going to it are
	 * never wrapped for the relay.
	 */
	final static String SERVER_IP = ExApplication.serverIp("203.0.113.17");
	private static final String TAG_SYNC = "SYC_SEND";
	private static final String TAG_SYNC_RE = "SYC_RE";
	private static final String TAG_IDX = "IDX";
	private static final String TAG_INFO = "INFO";
	private static final String TAG_TALK = "TAG_TALK";
	private static final String TAG_RE = "TAG_RE";
	private static final String TAG_CONNECT_OK = "udp_recv_ok";
	private static final String TAG_USE_ITEM = "ITEM_SEND";
	private static final String TAG_ITEM_OK = ":ok,:";
	private static final String TAG_ITEM_NG = ":ng,:";
	private static final String TAG_DEL_POISON = "DEL_POI";
	private static final String TAG_DEL_DARK = "DEL_DARK";
	private static final String TAG_GAME = "GAME_SEND";
	private static final String TAG_MAP = "MAP";
	private static final String TAG_GAME_RE = "GAME_RE";

	private BattleView mView;
	/**
	 * Static, so every instance shares the one socket taken from ExApplication; killUDP closes it
	 * for all of them.
	 */
	private static DatagramSocket mSocket;//送信用ソケット

	private boolean mLoopFlag;

	/**
	 * mDataIdx numbers outgoing queued messages from 1 upward; mRecvIdx holds the index of the
	 * last accepted incoming one and starts at 0, so the first real message (index 1) is always
	 * accepted.
	 */
	private int mDataIdx;
	private int mRecvIdx;
	/**
	 * Once true, every peer-bound packet is wrapped and sent through the server in sendUDP; it is
	 * set either by the sync timeout in upDate or by a sync reply whose relay flag is 1.
	 */
	private boolean mRelayServerFlag;
	private boolean mChangePortFlag;
	private boolean serverConnectOk;
	private int mRelayCount;
	private int connectErrorCount;
	/**
	 * Counts updates since the last INFO packet arrived; receiveData resets it to 0 for each one,
	 * so it measures silence from the opponent.
	 */
	int stopConnectCount;
	/**
	 * Limit on how often one queued item may be sent before connectError runs; during the sync
	 * scene it is 300 + 150 = 450.
	 */
	private static final int SEND_COUNT = 300;

	/**
	 * sendServerList goes to the server and each entry is sent once; sendList holds peer messages
	 * resent until acknowledged; reList holds acknowledgements owed to the peer, each sent once.
	 */
	List<DataSend> sendServerList = new ArrayList<DataSend>();
	List<DataSend> sendList = new ArrayList<DataSend>();
	List<DataSend> reList = new ArrayList<DataSend>();

	public LibUDP(BattleView view){
		mView = view;//BattleViewの取得
	}

	/*****************************************************
	 * 
	 * 送受信の更新動作
	 * 
	 ****************************************************/
	public synchronized void upDate()
	{
		try
		{
			//UDP
			boolean connectImgFlag = false;
			boolean online = true;
			// Against the CPU nothing is exchanged with a peer, but queued server messages below
			// are still sent.
			if(mView.cpuBattle) online = false;
			int scene = mView.scene;

			if(online)
			{
				if(scene == MyConst.SCENE_SYNC)
				{
					DataUnit enemy = mView.unitData[1];
					if(!enemy.syncFlag && !mRelayServerFlag)
					{
						// Counts updates spent in the sync scene without the opponent confirming;
						// after 91 of them the link switches to the relay and the silence and
						// error counters start over.
						mRelayCount++;
						if(mRelayCount > 90)
						{
							stopConnectCount = 0;
							connectErrorCount = 0;
							serverConnectOk = false;
							mRelayServerFlag = true;

							Log.v("テスト","リレーに切り替える"+enemy.name);
						}
					}
				}
				else
				{
					// Outside sync, after more than 30 silent updates the connection icon is
					// shown. While the activity reports no network, only the error count grows.
					// Otherwise the server is checked at exactly 60 and 100 updates, and the match
					// is forced to end past 300, which can therefore only happen while a network
					// is reported.
					stopConnectCount++;
					if(stopConnectCount > 30)
					{
						connectImgFlag = true;
						if(!mView.activity.isConnect())//繋がってない
						{
							connectErrorCount++;
						}
						else if(stopConnectCount==60 || stopConnectCount==100)
						{
							//サーバーとの疎通確認
							checkConnectServer();
						}
						else if(stopConnectCount > 300)
						{
							//一定回数経過で強制終了
							errorEnd();
						}
					}
				}
				if(scene == MyConst.SCENE_END) connectImgFlag = false;
				mView.connectImgFlag = connectImgFlag;


			}

			// Only one server message goes out per update, and while any are waiting no peer
			// traffic or INFO packet is sent in that update.
			if(sendServerList.size() > 0)
			{
				DataSend data = sendServerList.get(0);
				sendUDP(data);
				sendServerList.remove(0);
			}
			else if(online)
			{
				if(mView.hostFlag)
				{
					if(reList.size() > 0)//Reを真っ先に送る
					{
						for(int i=0;i<reList.size();i++)
						{
							DataSend data = reList.get(i);
							sendUDP(data);
							reList.remove(i);
						}
					}
					else if(sendList.size() > 0)
					{
						// The head of sendList is not removed here; it stays queued and is resent
						// every update until receiveData removes it when the matching reply
						// arrives, with sendUDP counting the attempts.
						DataSend data = sendList.get(0);
						sendUDP(data);
					}
				}
				else//ゲスト
				{
					//Sendデータ優先に
					if(sendList.size() > 0)
					{
						DataSend data = sendList.get(0);
						sendUDP(data);
					}
					else
					{
						//残っているRe送信
						for(int i=0;i<reList.size();i++)
						{
							DataSend data = reList.get(i);
							sendUDP(data);
							reList.remove(i);
						}

					}
				}

				// INFO is sent every update during battle and end scenes, straight to the socket
				// without queueing or counting, because a later one always replaces a lost one.
				if(scene==MyConst.SCENE_BATTLE || scene==MyConst.SCENE_END)
				{
					sendMyInfo();

				}


			}
		}
		catch(Exception e)
		{
			Log.v("テスト","udp更新"+e);
		}

	}

	/***
	 *
	 * 送信回数の上限を超えたらここに来る
	 *
	 */
	private void connectError(DataSend sendData)
	{
		//サーバーにも通信できない場合、バトル終了
		if(mView.scene != MyConst.SCENE_SYNC || mRelayServerFlag)
		{
			// During sync over a direct link nothing happens here; the item keeps retrying with
			// its count reset while upDate's counter moves the link to the relay.
			Log.v("テスト","リレーサーバーでも通信不可");
			errorEnd();
		}

	}


	/*****************************************************
	 * 
	 * エラーが発生してローカル、リモート、関係なく終了
	 * 
	 ****************************************************/
	private void errorEnd()
	{
		// Clearing both lists stops any further resends, so connectError cannot run again for
		// items already queued.
		stopConnectCount = 0;
		mView.connectImgFlag = false;

		//切断
		sendList.clear();
		reList.clear();
		if(mView.scene==MyConst.SCENE_SYNC || !mView.startBattle)//バトル勃発していない
		{
			//シーンを変える
			mView.changeScene(MyConst.SCENE_FIRST_END);
		}
		else if(mView.scene != MyConst.SCENE_END)//死亡エフェクトがまだ終わってない
		{
			// The battle ends with endBattle(1,false) only when no disconnect was counted, the
			// activity reports no network change and the server answered a check; any other case
			// marks connectErrorState and ends as a loss.
			if(connectErrorCount==0 && !mView.activity.changeNetworkFlag && serverConnectOk)//ネットワークに切り替えられてたらエラーになる
			{
				mView.battle.endBattle(1,false);
			}
			else
			{
				mView.connectErrorState = 1;
				mView.battle.endBattle(MyConst.LOSE,true);
				Log.v("テスト","connectErrorCount"+connectErrorCount);
				Log.v("テスト","changeNetworkFlag"+mView.activity.changeNetworkFlag);
				Log.v("テスト","serverConnectOk"+serverConnectOk);
			}
		}
	}

	/*****************************************************
	 *
	 * 受信したデータ
	 *
	 ****************************************************/
	private void receiveData(String strData)throws Exception
	{

		try
		{
			// The first tag found in the text decides the handler, so the order of these checks
			// matters. Most handlers queue their acknowledgement before the duplicate test, so a
			// resent message is acknowledged again even when its effect is skipped, and the peer
			// stops resending if the first reply was lost.
			Log.v("テスト","受信"+strData);

			DataUnit my = mView.unitData[0];
			DataUnit enemy = mView.unitData[1];
			GameBattle gb = mView.battle;

			if(strData.indexOf(TAG_INFO) != -1)
			{
				stopConnectCount = 0;
				// The fields follow sendMyInfo's order, for example "INFO10.0,20.0,1,80,..."
				// splits into x=10.0, y=20.0, direction=1, hp=80 and so on; -1 in the attack,
				// block and effect fields and 0 in the damage field mean no event.
				String[] arrayText = strData.split(TAG_INFO)[1].split(",");
				float x = Float.parseFloat(arrayText[0]);
				float y = Float.parseFloat(arrayText[1]);
				int direction = Integer.parseInt(arrayText[2]);
				int hp = Integer.parseInt(arrayText[3]);
				float actVal = Float.parseFloat(arrayText[4]);
				float sklVal = Float.parseFloat(arrayText[5]);
				int sklUseFlag = Integer.parseInt(arrayText[6]);
				int atkFlag = Integer.parseInt(arrayText[7]);
				int blockFlag = Integer.parseInt(arrayText[8]);
				int effKind = Integer.parseInt(arrayText[9]);
				int dmgFlag = Integer.parseInt(arrayText[10]);

				enemy.pos.set(x,y);//最新の座標を更新
				enemy.direction = direction;
				enemy.hp = hp;
				enemy.actVal = actVal;
				enemy.sklVal = sklVal;
				gb.upDateHp(enemy,0);
				gb.upDateAct(enemy,0);
				gb.upDateSkl(enemy,0);
				enemy.sklUseFlag = sklUseFlag;

				if(atkFlag != -1) mView.controller.setAtk(1,atkFlag);
				if(blockFlag != -1) mView.stage.setBlockHit(1,blockFlag);
				if(effKind != -1)mView.effect.setEffect(effKind, enemy);
				if(dmgFlag != 0) mView.damage.setDamage(enemy, dmgFlag);

				//ゲストはホストからリミットタイム受け取り
				if(!mView.hostFlag)
				{
					// Only the host appends a twelfth field, so the guest alone reads the limit
					// time.
					mView.battle.rimitTime = Integer.parseInt(arrayText[11]);
				}

			}
			else if(strData.indexOf(TAG_SYNC) != -1)//同期待ち
			{
				setReData(strData,TAG_SYNC_RE);

				if(!mChangePortFlag)
				{
					// The text after IDX holds the index and, if present, a second comma field
					// whose part before "_" is read as the peer's port; a nonzero value replaces
					// enemy.port, and this is done at most once.
					String[] arrayData = strData.split(TAG_IDX)[1].split(",");
					Log.v("テスト","ポート切り出します"+arrayData.length);
					if(arrayData.length > 1)
					{
						String[] arrayPort = arrayData[1].split("_");
						int changePort = Integer.parseInt(arrayPort[0]);
						if(changePort != 0) enemy.port = changePort;
						mChangePortFlag = true;

					}
				}
			}
			else if(strData.indexOf(TAG_SYNC_RE) != -1)//同期返信
			{
				// A sync reply looks like "SYC_RE1,0,": the echoed index, then 1 if the sender is
				// already using the relay.
				String[] arrayData = strData.split(TAG_SYNC_RE)[1].split(",");
				int delIdx = Integer.parseInt(arrayData[0]);
				int relayFlag = Integer.parseInt(arrayData[1]);

				boolean deleteFlag= false;
				//リストから強制削除
				synchronized(this)
				{
					// This runs on the receiver thread, so removal locks this object, the same
					// lock upDate holds while reading sendList.
					for(int i=0;i<sendList.size();i++)
					{
						if(sendList.get(i).dataIdx == delIdx)
						{
							sendList.remove(i);//シンクは必ず最初にあるので問題ないハズ
							deleteFlag = true;
							break;
						}
					}
				}

				if(deleteFlag)
				{
					if(mView.scene == MyConst.SCENE_SYNC)//同期済みの場合はもう処理する必要が無い
					{
						enemy.syncFlag = true;
					}
					// Relay mode is adopted only from the reply to our own pending sync, so both
					// sides end up on the same path.
					if(relayFlag == 1) mRelayServerFlag = true;
				}
			}
			else if(strData.indexOf(TAG_TALK) != -1)
			{
				setReData(strData,TAG_RE);

				// A talk message such as "TAG_TALK2,7,IDX3," splits after the tag into 2 and 7,
				// the category and message numbers.
				if(!isDataOverlap(strData))
				{
					//テキストの処理
					String[] arrayText = strData.split(TAG_TALK)[1].split(",");
					int categoryNum = Integer.parseInt(arrayText[0]);
					int msgNum = Integer.parseInt(arrayText[1]);
					mView.msgBox.setTalk(1,categoryNum,msgNum);
				}
			}
			//TAG_REの中身見て
			else if(strData.indexOf(TAG_RE) != -1)
			{
				// A generic reply such as "TAG_RE3," removes the queued item with index 3; if
				// nothing matches, for example a late duplicate reply, nothing happens.
				String[] arrayData = strData.split(TAG_RE)[1].split(",");
				int delIdx = Integer.parseInt(arrayData[0]);

				//リストから強制削除
				synchronized(this)
				{
					for(int i=0;i<sendList.size();i++)
					{
						if(sendList.get(i).dataIdx == delIdx)
						{
							sendList.remove(i);
							break;
						}
					}
				}
			}
			else if(strData.indexOf(TAG_USE_ITEM) != -1)//アイテム使用
			{
				setReData(strData,TAG_RE);
				if(!isDataOverlap(strData))
				{
					//テキストの処理
					String[] arrayText = strData.split(TAG_USE_ITEM)[1].split(",");
					int itemNum = Integer.parseInt(arrayText[0]);
					int flag = Integer.parseInt(arrayText[1]);
					mView.itemBox.setDoItem(1,itemNum,flag);
				}
			}
			else if(strData.indexOf(TAG_DEL_POISON) != -1)//毒、火傷を消す
			{
				setReData(strData,TAG_RE);
				if(!isDataOverlap(strData))
				{
					enemy.poison = false;
					enemy.poison2 = false;
				}
			}
			else if(strData.indexOf(TAG_DEL_DARK) != -1)//ダークを消す
			{
				setReData(strData,TAG_RE);
				if(!isDataOverlap(strData))
				{
					enemy.dark = false;
				}
			}
			else if(strData.indexOf(TAG_GAME) != -1)//ゲームデータ受信
			{
				setReData(strData,TAG_GAME_RE);
				if(!isDataOverlap(strData))
				{
					String[] arrayData = strData.split(TAG_GAME)[1].split(",");
					int startPos = Integer.parseInt(arrayData[0]);

					int[][] stInfo = new int[30][2];

					// The map sits between two MAP markers as 60 numbers filled pairwise into 30
					// rows: values 0 and 1 go to row 0, values 2 and 3 to row 1.
					String[] arrayText = strData.split(TAG_MAP)[1].split(",");

					int infoIdx = 0;
					for(int i=0;i<60;i++)
					{
						int num = Integer.parseInt(arrayText[i]);
						stInfo[infoIdx][i%2] = num;

						if(i %2 == 1) infoIdx++;
					}
					mView.stage.unitStartPos = startPos;
					mView.stage.stageInfo = stInfo;

					// Receiving the map marks our side as having game data; the sender sets the
					// same flag when the reply arrives.
					my.gameDataFlag = true;
				}
			}
			else if(strData.indexOf(TAG_GAME_RE) != -1)//ゲームデータの返信
			{
				String[] arrayData = strData.split(TAG_GAME_RE)[1].split(",");
				int delIdx = Integer.parseInt(arrayData[0]);
				//リストから強制削除
				synchronized(this)
				{
					for(int i=0;i<sendList.size();i++)
					{
						if(sendList.get(i).dataIdx == delIdx)
						{
							sendList.remove(i);


							my.gameDataFlag = true;

						}
					}
				}
			}
			else if(strData.indexOf(TAG_ITEM_OK) != -1)
			{
				Log.v("テスト","サーバーからITEM_OK");
				mView.itemBox.setUseItem();
			}
			else if(strData.indexOf(TAG_ITEM_NG) != -1)
			{
				Log.v("テスト","サーバーからITEM_NG"+strData);
				mView.itemBox.useItemFlag = -1;//アイテム使用失敗
			}
			else if(strData.indexOf(TAG_CONNECT_OK) != -1)
			{
				// This flag is read by errorEnd to decide whether the match ends normally.
				serverConnectOk = true;
				Log.v("テスト","サーバーとの接続確認");
			}

		}catch(Exception e)
		{
			Log.v("テスト","受信e="+e);
		}
	}

	/*****************************************************
	 *
	 * 受信データがダブってないかを確認
	 *
	 ****************************************************/
	public boolean isDataOverlap(String stringData)
	{
		// Only the single most recent index is remembered, shared by every message type, so a
		// message counts as duplicate only when it repeats the index that came just before it.
		boolean overlap = true;
		String[] arrayText = stringData.split(TAG_IDX);
		int dataIdx = Integer.parseInt(arrayText[1].split(",")[0]);
		if(mRecvIdx != dataIdx)
		{
			mRecvIdx = dataIdx;
			overlap = false;
		}

		return overlap;
	}
	private synchronized void setData(String strData)
	{
		DataUnit enemy = mView.unitData[1];
		//送信データ		
		mDataIdx++;
		int dataIdx = mDataIdx;

		DataSend data = new DataSend();
		// For example sendTalk(2,7) as the third queued message becomes "TAG_TALK2,7,IDX3,", which
		// receiveData, isDataOverlap and setReData all parse by splitting on IDX and then on
		// commas.
		data.text = strData+","+TAG_IDX+dataIdx+",";
		data.ip = enemy.useIp;
		data.port = enemy.port;
		data.dataIdx = dataIdx;

		sendList.add(data);
	}
	public synchronized void setReData(String stringData,String tag)
	{
		DataUnit enemy = mView.unitData[1];

		String[] arrayText = stringData.split(TAG_IDX);
		// For "TAG_TALK2,7,IDX3," the split on IDX gives "3," so the reply is "TAG_RE3,"; the peer
		// uses that index to drop its queued copy.
		int dataIdx = Integer.parseInt(arrayText[1].split(",")[0]);

		DataSend data = new DataSend();
		StringBuilder sb = new StringBuilder();
		sb.append(tag);
		sb.append(dataIdx);
		// Only sync replies carry our relay flag, letting the peer join the relay path.
		if(TAG_SYNC_RE.equals(tag))
		{
			int flag = 0;
			if(mRelayServerFlag) flag = 1;
			sb.append(",");
			sb.append(flag);
		}
		sb.append(",");
		data.text = sb.toString();

		data.ip = enemy.useIp;
		data.port = enemy.port;
		reList.add(data);
	}
	public void sync()
	{
		setData(TAG_SYNC);
	}
	/*****************************************************
	 *
	 * ゲームのデータを送信
	 *
	 ****************************************************/
	public void sendGameData()
	{
		// The result looks like "GAME_SEND<start>,MAP<60 values each followed by a comma>MAP", and
		// setData then adds the index; the closing MAP marks where the map fields end for the
		// receiver.
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_GAME);
		sb.append(mView.stage.unitStartPos);
		sb.append(",");
		sb.append(TAG_MAP);
		//文字で送る
		for(int i=0;i<30;i++)
		{
			for(int j=0;j<2;j++)
			{
				sb.append(mView.stage.stageInfo[i][j]);
				sb.append(",");
			}
		}
		sb.append(TAG_MAP);
		setData(sb.toString());
	}
	/*****************************************************
	 * 
	 * 自分のデータを送信
	 * 
	 ****************************************************/
	private void sendMyInfo()
	{
		DataUnit my = mView.unitData[0];
		DataUnit enemy = mView.unitData[1];
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_INFO);
		sb.append(my.pos.x);
		sb.append(",");
		sb.append(my.pos.y);
		sb.append(",");
		sb.append(my.direction);
		sb.append(",");
		sb.append(my.hp);
		sb.append(",");
		sb.append(my.actVal);
		sb.append(",");
		sb.append(my.sklVal);
		sb.append(",");
		sb.append(my.sklUseFlag);
		sb.append(",");
		sb.append(my.atkFlag);
		sb.append(",");
		sb.append(my.blockFlag);
		sb.append(",");
		sb.append(my.effKind);
		sb.append(",");
		sb.append(my.dmgFlag);
		if(mView.hostFlag)
		{
			sb.append(",");
			sb.append(mView.battle.rimitTime);
		}
		sb.append(",");
		// Uses the three-argument sendUDP directly, so INFO never enters sendList, needs no reply
		// and is never counted toward the limit.
		sendUDP(sb.toString(),enemy.useIp,enemy.port);

		// Attack and block are reset after each send so a single event is reported in only one
		// INFO packet.
		my.atkFlag = -1;
		my.blockFlag = -1;
		mView.setDamageEffect(my);
	}
	//会話を送信
	public void sendTalk(int category,int msgNum)
	{
		setData(TAG_TALK+category+","+msgNum);
	}
	//毒、火傷をキャンセル
	public void sendDelPoison()
	{
		setData(TAG_DEL_POISON);
	}
	//暗闇をキャンセル
	public void sendDelDark()
	{
		setData(TAG_DEL_DARK);
	}
	/**
	 * Goes into sendServerList and is sent once in upDate; the server answers with the ITEM ok or
	 * ng tags that receiveData handles.
	 */
	public synchronized void sendItemServer(String textData)
	{
		DataSend data = new DataSend();
		data.text = textData;
		data.ip = SERVER_IP;
		data.port = 55554;
		sendServerList.add(data);
	}
	public void sendUseItem(int itemNum,int flag)
	{
		setData(TAG_USE_ITEM+itemNum+","+flag);
	}
	public void checkConnectServer()
	{
		DataUnit my = mView.unitData[0];

		//サーバーに疎通確認を送る
		DataSend data = new DataSend();
		// Sends "check," followed by our port, once and without queueing; a reply carrying
		// TAG_CONNECT_OK sets serverConnectOk.
		data.text = "check,"+my.port+",";
		data.ip = SERVER_IP;
		data.port = 50011;
		sendUDP(data);
	}
	/*****************************************************
	 *
	 * 本体からソケット取得
	 *
	 ****************************************************/
	public void copySocket()
	{
		// Must run before ReceiveStart and any send, since both use mSocket.
		ExApplication exApplication = (ExApplication)mView.activity.getApplication();
		mSocket = exApplication.getSocket();
	}

	/*****************************************************
 * 
 * 受信準備
 * 
 ****************************************************/
	public void ReceiveStart() {
		mLoopFlag = true;

		//受信スレッド開始
		Receive recv = new Receive();
		recv.start();

	}

	/*****************************************************
 * 
 * 受信解除
 * 
 ****************************************************/
	public void ReceiveStop() {
		//停止フラグON
		mLoopFlag = false;

	}

	/*****************************************************
	 * 
	 * UDP送受信のクラス(受信)
	 * 
	 ****************************************************/
	class Receive extends Thread {
		@Override
		public void run() {
			// Datagrams longer than 1024 bytes are cut to the buffer size by DatagramPacket.
			byte buf[] = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			// receive blocks, so clearing mLoopFlag takes effect only after the next datagram
			// arrives or receive throws, for example when killUDP closes the socket.
			while(mLoopFlag) {
				try {
					mSocket.receive(packet);
					int len = packet.getLength();
					String strData = new String(buf,0,len);
					receiveData(strData);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void sendUDP(DataSend data)
	{
		//送信回数の上限を設ける
		data.count++;

		// The count rises on every call, so the limit is reached on the 301st call, or the 451st
		// during sync; that call sends nothing, resets the count and runs connectError.
		int errorCount = SEND_COUNT;
		if(mView.scene == MyConst.SCENE_SYNC)
		{
			errorCount += SEND_COUNT * 0.5f;
		}

		if(data.count > errorCount)
		{
			data.count = 0;
			connectError(data);
		}
		else
		{
			sendUDP(data.text,data.ip,data.port);
		}

	}

	/*****************************************************
	 * 
	 * 送信
	 * 
	 ****************************************************/
	private void sendUDP(String sendText,String ip,int port)
	{
		// Relay wrapping prefixes the peer's global address and port, as
		// "<globalIp>_<port>_<text>", and redirects the packet to the server's fixed relay port.
		if(mRelayServerFlag && !ip.equals(SERVER_IP))//リレーサーバー経由
		{
			DataUnit enemy = mView.unitData[1];
			sendText = enemy.globalIp+"_"+enemy.port+"_"+sendText;
			ip = SERVER_IP;
			port = 51000;
		}

		Log.v("テスト","送信="+sendText);

		try {
			InetAddress inetAddress = InetAddress.getByName(ip);
			byte[] buf = sendText.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(buf, buf.length,inetAddress,port);
			mSocket.send(packet);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/*****************************************************
	 * 
	 * このクラスは終わる(socketは終わらない)
	 * 
	 ****************************************************/
	public void stopUDP(){
		// Only stops the receive loop; the shared socket stays open for later use.
		mLoopFlag = false;

	}
	/*****************************************************
	 * 
	 * ソケットは完全に閉じる
	 * 
	 ****************************************************/
	public void killUDP(){
		// Closing the socket also makes a blocked receive in the thread throw, letting the loop
		// see the cleared flag and exit.
		mLoopFlag = false;
		sendList.clear();
		reList.clear();
		if(mSocket != null)
		{
			mSocket.close();
			mSocket=null;
		}


	}
}
