/*
 * Runs the peer-to-peer UDP link for a battle of up to four players, where one unit index acts as
 * host. Outgoing game events are turned into tagged text by the send methods and queued by setData
 * into one list per peer. upDate, called repeatedly, resends the head of each list until a TAG_RE
 * reply arrives through the Receive thread and receiveData removes it. receiveData acknowledges
 * each message, drops repeats by sequence number and applies the payload to the BattleView state.
 * When a peer stays silent past the retry limit, checkConnect either removes that unit or promotes
 * the next live unit to host.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Color;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;

/**
 * upDate, receiveData, setData and setReData are synchronized on this instance, so the receive
 * thread and the caller of upDate do not edit the queues or unit counters at the same moment.
 */
public class LibUDP{
	private  static final String TAG_ACTION = "TAG_ACTION";
	private  static final String TAG_CPU_DATA = "CPU_DATA";

	/**
	 * Acknowledgement tag, sent as TAG_RE followed by the received sequence number, the replier's
	 * unit index and a 0/1 relay flag, each followed by a comma.
	 */
	private  static final String TAG_RE = "TAG_RE";
	/**
	 * Sent by a non-host that has heard nothing for a while; only the host answers it, with a
	 * TAG_RE acknowledgement.
	 */
	private  static final String TAG_CHECK = "CHK_SEND";
	private  static final String TAG_DMG = "TAG_DMG";
	//アイテム使用
	private  static final String TAG_USE_ITEM = "TAG_USE_ITEM";
	//アイテムOK
	private static final String TAG_ITEM_OK = ":ok,:";
	//アイテムNG
	private static final String TAG_ITEM_NG = ":ng,:";
	//ファイヤボム削除
	private static final String TAG_DEL_FIRE = "DEL_FIRE";
	//抜刀オーラ解除タグ
	private static final String TAG_DEL_SWORD = "DEL_SWORD";
	//時間停止解除タグ
	private static final String TAG_DEL_STOP = "DEL_STOP";
	//フォグ解除タグ
	private static final String TAG_DEL_FOG = "DEL_FOG";
	//初回同期
	private static final String TAG_FIRST_SYNC = "FIRST_SYNC";
	/**
	 * Reply to FIRST_SYNC, in the same layout as TAG_RE; receiving it sets the peer's syncFlag and
	 * can switch it to relay.
	 */
	private static final String TAG_SYNC_RE = "F_SYNC_RE";
	/**
	 * setData appends this tag, then the sender's unit index and a per-peer sequence number, to
	 * every queued message; setReData and isDataOverlap read those two fields back.
	 */
	private static final String TAG_IDX = "TAG_IDX";
	//コマンドデータ
	private static final String TAG_COMMAND = "TAG_COMMAND";
	private static final String TAG_COUNT = "COUNT";
	private static final String TAG_CELL = "CELL_MOVE";
	private static final String TAG_CELL_ATK = "CELL_ATK";
	private static final String TAG_MSG = "TALK_MSG";
	private static final String TAG_UNIT_VAL = "UNIT_VAL";
	//通信切れユニット処理
	private static final String TAG_KILL_UNIT = "KILL_UNIT";

	//送信データ
	List<List<DataSend>> 	sendList = new ArrayList<List<DataSend>>();

	/**
	 * Outgoing acknowledgements; unlike sendList entries, these are removed as soon as they are
	 * sent and are never retried.
	 */
	List<DataSend>			reList = new ArrayList<DataSend>();

	/**
	 * Messages for the fixed server address; upDate sends at most one per call and drops it after
	 * a single attempt.
	 */
	List<DataSend>			sendServerList = new ArrayList<DataSend>();

	/**
	 * Static, so every LibUDP instance shares it; it is set by copySocket and cleared by killUDP.
	 */
	private static DatagramSocket mSocket;
	//サーバーIP
	static final String SERVER_IP = ExApplication.serverIp("203.0.113.17");
	//接続エラー回数
	static final int CONNECT_ERROR_COUNT = 70;
	/**
	 * Ticks without a sign of life. It is reset by most incoming battle messages and, on the host,
	 * whenever all send queues are empty; at CONNECT_ERROR_COUNT or more, the connection-lost
	 * image is shown.
	 */
	private int mConnectCount;
	//ホスト変更フラグ
	boolean hostChangeFlag;

	//ループフラグ
	private boolean mLoopFlag;
	//通信中断フラグ
	private boolean mStopConnect;
	//View
	private BattleView mView;

	public LibUDP(BattleView view){
		mView = view;

		// One queue per unit index 0-3, so sendList.get(toIdx) always exists for any peer index.
		for(int i = 0; i < 4; i++){
			List<DataSend> subList = new ArrayList<DataSend>();
			sendList.add(subList);
		}

	}

	/**
	 * Called once per tick. It does nothing while mStopConnect is set, which is the case while
	 * checkConnect is dropping a peer.
	 */
	public synchronized void upDate(){
		try{
			if(!mStopConnect){

				BattleView bView = mView;
				int state = bView.mGameScene;
				GameUnit unit = bView.unit;
				int myIdx = unit.myIdx;
				int hostIdx = unit.hostIdx ;

				//戦闘
				if(state == BattleView.SCENE_SYNC){
					//リレーチェック
					if(state == BattleView.SCENE_SYNC){
						// During the sync scene, a live peer that has not answered FIRST_SYNC
						// gains one count per tick; on the 91st tick it is marked relayFlag, and
						// sendUDP then routes its traffic through the server.
						for(int i = 0; i < 4; i++){
							DataUnit uData = unit.unitData[i];
							if(i != myIdx && uData.id > 0 && !uData.syncFlag && !uData.relayFlag){
								uData.relayCount++;
								if(uData.relayCount > 90){
									uData.relayFlag = true;
									Log.v("テスト","リレーに切り替える" + uData.name);
								}
							}
						}
					}


				}

				//サーバーへ送信
				if(sendServerList.size() > 0){
					// Only the head is sent, then removed, so three queued server messages need
					// three upDate calls.
					DataSend send = sendServerList.get(0);

					sendUDP(send);
					sendServerList.remove(0);
				}

				boolean flag = false;
				//ホスト以外なら
				if(myIdx != hostIdx){

					if(state == BattleView.SCENE_BATTLE || state == BattleView.SCENE_COUNT){
						mConnectCount++;

						//接続切れ画面
						if(mConnectCount >= CONNECT_ERROR_COUNT){
							// Reached after 70 silent ticks in the battle or count scene; from
							// then on, at counts 70, 140, 210 and so on, a CHK_SEND is queued if
							// the host queue is empty.
							flag = true;

							//送信待ちがなければ定期的に同期確認を送る
							if(mConnectCount % 70 == 0){

								List<DataSend> list = sendList.get(hostIdx);
								if(list.size() == 0){
									sendChek();
									Log.d("テスト","同期確認 conCount" + mConnectCount);
								}
							}
						}
					}

					//送信リストを送る 自分以外の複数の可能性が有る
					for(int i = 0; i < 4; i++){
						// Only the head of each queue is sent. Later messages to the same peer
						// wait until receiveData removes the head on its TAG_RE, which keeps each
						// peer's messages in order.
						List<DataSend> list = sendList.get(i);
						if(list.size() > 0){
							DataSend n = list.get(0);
							//トライしてダメなら、ホストの接続切れ
							sendUDP(n);
						}
					}
					//受信返信リストを送る
					for(int i = 0; i < reList.size(); i++){
						DataSend send = reList.get(i);
						//同期返信処理
						sendUDP(send);
						reList.remove(i);
					}

				}
				else{
					//受信返信リストを送る
					for(int i = 0; i < reList.size(); i++){
						DataSend send = reList.get(i);
						//同期返信処理
						sendUDP(send);
						reList.remove(i);
					}

					//送信リストを送る 自分以外の複数の可能性が有る
					boolean checkFlag = false;
					// As host, any unacknowledged message pauses the battle and counts toward the
					// connection-lost limit; once every queue is empty, the pause and the count
					// are cleared.
					for(int i = 0; i < 4; i++){
						List<DataSend> list = sendList.get(i);
						if(list.size() > 0){
							DataSend n = list.get(0);
							sendUDP(n);
							checkFlag = true;
						}
					}

					//同期リストが有るなら
					if(checkFlag){
						//戦闘停止
						bView.stopBattle = true;
						mConnectCount++;
					}
					else{
						//リストがすべて消えていたら
						bView.stopBattle = false;
						mConnectCount = 0;
					}

					//接続切れ画面
					if(mConnectCount >= CONNECT_ERROR_COUNT){
						flag = true;
					}

				}
				//接続切れを表示
				bView.connectImgFlag = flag;
			}


		}catch(Exception e){Log.d("テスト","UDP更新" + e);};

	}

	/**
	 * Blocks on the shared socket and hands each datagram to receiveData as text. The loop runs
	 * until killUDP clears mLoopFlag.
	 */
	class Receive extends Thread {
		@Override
		public void run() {

			// A datagram longer than 1024 bytes is cut to the buffer size by
			// DatagramSocket.receive.
			byte[] buf = new byte[1024];

			final DatagramPacket packet = new DatagramPacket(buf, buf.length);
			while(mLoopFlag){
				int length = 0;
				try {
					mSocket.receive(packet);
					length = packet.getLength();
					String stringData = new String(buf, 0, length);

					receiveData(stringData);
				}
				//例外を無視
				catch (Exception e) {
					// Also reached when killUDP closes the socket and receive throws; the loop
					// condition then ends the thread.
					continue;
				}

			}
		}
	}

	//解析部
	private synchronized void receiveData(String stringData) throws Exception{
		// Dispatches on the first tag found with indexOf, so the order of this else-if chain
		// decides which handler takes a message. Most handlers acknowledge first and check for a
		// repeat afterwards, so a resent message whose earlier reply was lost is answered again
		// but applied only once. Any parse error is logged and the message is dropped.
		try{
			Log.d("送受信","受信" + stringData);
			// Incoming data is ignored while checkConnect or cpuBattle is rebuilding the peer set.
			if(mStopConnect){
				return;
			}
			DataUnit[] uData;
			DataUnit unit;
			//返信
			if(stringData.indexOf(TAG_RE) != -1){
				// Example: "TAG_RE5,2,0," gives sequence 5 from unit 2, which removes the entry
				// with dataIdx 5 from sendList.get(2) and so lets upDate move on to that peer's
				// next message.
				String[] idxData = stringData.split(TAG_RE);
				String[] arrayData = idxData[1].split(",");

				long useIdx = Long.parseLong(arrayData[0]);
				int sendUserIdx = Integer.parseInt(arrayData[1]);

				List<DataSend> uList = sendList.get(sendUserIdx);
				for(int i = 0; i < uList.size(); i++){
					DataSend send = uList.get(i);
					if(send.dataIdx == useIdx){
						uList.remove(i);

						return;
					}
				}
			}
			//同期返信
			else if(stringData.indexOf(TAG_SYNC_RE) != -1){
				// Field three is the peer's relay flag; a 1 switches this side to relay for that
				// peer too, so both ends use the same route.
				String[] idxData = stringData.split(TAG_SYNC_RE);
				String[] arrayData = idxData[1].split(",");

				long useIdx = Long.parseLong(arrayData[0]);
				int sendUserIdx = Integer.parseInt(arrayData[1]);
				int relayFlag = Integer.parseInt(arrayData[2]);

				List<DataSend> uList = sendList.get(sendUserIdx);
				for(int i = 0; i < uList.size(); i++){
					DataSend send = uList.get(i);
					if(send.dataIdx == useIdx){
						uData = mView.unit.unitData;
						unit = uData[sendUserIdx];
						//中継フラグ
						if(relayFlag == 1){
							Log.v("テスト","相手リレーなので切り替え");

							unit.relayFlag = true;
						}
						unit.syncFlag = true;

						uList.remove(i);
						return;
					}
				}
				return;
			}
			//通信チェック
			else if(stringData.indexOf(TAG_CHECK) != -1){
				// Non-hosts never answer a check, so their own queued check stays in the host
				// queue until the host replies.
				if(mView.unit.myIdx == mView.unit.hostIdx){
					//返信
					setReData(TAG_RE, stringData);

				}
			}
			//アイテム使用完了
			else if(stringData.indexOf(TAG_ITEM_OK) != -1){
				Log.v("テスト","ITEM_OK");
				// Reply from the item server; no sequence or TAG_IDX check applies here.
				mView.itemBox.setUseItem();
			}
			//アイテム使用失敗
			else if(stringData.indexOf(TAG_ITEM_NG) != -1){
				//値
				mView.itemBox.useItemFlag = -1;

			}
			//アイテム使用
			else if(stringData.indexOf(TAG_USE_ITEM) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}

				// Fields are user, target, item number and value. Item 3 becomes command kind 103,
				// which keeps items apart from ordinary command kinds.
				String[] idxData = stringData.split(TAG_USE_ITEM);
				String[] arrayText = idxData[1].split(",");

				int userIdx = Integer.parseInt(arrayText[0]);
				int targetIdx = Integer.parseInt(arrayText[1]);
				int itemNum = Integer.parseInt(arrayText[2]);
				int size = Integer.parseInt(arrayText[3]);
				//アイテムメニュー
				DataCommand com = new DataCommand();
				com.userIdx = new int[1];
				com.userIdx[0] = userIdx;
				//アイテムは100以降
				com.kind = itemNum + 100;

				com.targetIdx = new int[1];
				com.targetIdx[0] = targetIdx;

				com.damage = new int[1];
				com.damage[0] = size;
				// The item command is inserted ahead of the first command whose initFlag is false;
				// if every command has started, it goes to the end.
				List<DataCommand> subList = mView.unit.commandList;
				//未初期化のコマンドの前に入れる
				boolean flag = false;
				for(int i = 0; i < subList.size(); i++){
					DataCommand command = subList.get(i);
					if(!command.initFlag){
						//追加
						subList.add(i,com);
						flag = true;
						break;
					}
				}
				//メインリストに入れる
				if(!flag){
					subList.add(com);
				}

				return;
			}
			//初回同期
			else if(stringData.indexOf(TAG_FIRST_SYNC) != -1){
				//返信
				setReData(TAG_SYNC_RE, stringData);

				// The sender index is read from the TAG_IDX part. A third comma field, when
				// present, supplies a port before its first underscore; 0 leaves the port
				// unchanged, and changePortFlag allows only one change.
				String[] idxData = stringData.split(TAG_IDX);
				String[] arrayData = idxData[1].split(",");

				int uIdx = Integer.parseInt(arrayData[0]);

				uData = mView.unit.unitData;
				unit = uData[uIdx];
				//初回同期時のみポート変更を有効にする
				if(!unit.changePortFlag && arrayData.length > 2){
					String[] text = arrayData[2].split("_");
					int port = Integer.parseInt(text[0]);
					//0なら変更しない
					if(port != 0){
						unit.portNum = port;
					}
					unit.changePortFlag = true;

				}
			}

			//CPUデータ同期
			else if(stringData.indexOf(TAG_CPU_DATA) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}



				// The whole remainder, including the trailing TAG_IDX fields, is passed to
				// setCpuData; only the leading user index is parsed here.
				String[] idxData = stringData.split(TAG_CPU_DATA);
				String arrayData = idxData[1];
				String userText = arrayData.split(",")[0];

				int userIdx = Integer.parseInt(userText);

				mView.unit.setCpuData(userIdx,arrayData);

				return;
			}
			//カウント同期
			else if(stringData.indexOf(TAG_COUNT) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}

				// Takes the sender's count time as is and clears the silence counter.
				String[] idxData = stringData.split(TAG_COUNT);
				String[] arrayText = idxData[1].split(",");

				long count = Long.parseLong(arrayText[0]);

				mView.countTime = count;

				//通信カウントリセット
				mConnectCount = 0;

				return;
			}
			//セル移動同期
			else if(stringData.indexOf(TAG_CELL) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}

				String[] idxData = stringData.split(TAG_CELL);
				String[] arrayText = idxData[1].split(",");

				int userIdx = Integer.parseInt(arrayText[0]);
				int moveCellNum = Integer.parseInt(arrayText[1]);

				// The move is dropped if any of the first four units already occupies the target
				// cell; the message has still been acknowledged and its sequence recorded.
				uData = mView.unit.unitData;
				//移動先に他のユニットがいる場合は動かさない
				for(int i = 0; i < 4; i++){
					if(uData[i].cell == moveCellNum){
						return;
					}
				}
				mView.unit.moveCell(userIdx, moveCellNum);

				//ホストなら送る
				if(mView.unit.myIdx == mView.unit.hostIdx){
					// The host forwards the move to the other peers; setData replaces the original
					// sender's TAG_IDX suffix with the host's own.
					setData(stringData);
				}
				return;
			}
			//メッセージ同期
			else if(stringData.indexOf(TAG_MSG) != -1){

				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				String[] idxData = stringData.split(TAG_MSG);
				String[] arrayData = idxData[1].split(",");

				int userIdx = Integer.parseInt(arrayData[0]);
				//カテゴリ
				int categoryNum = Integer.parseInt(arrayData[1]);
				//メッセージ
				int msgNum = Integer.parseInt(arrayData[2]);

				//ここで指定カテゴリ内のとあるメッセージをセットする
				String message = mView.msgBox.getMessage(categoryNum, msgNum);
				mView.talk.setTalk(userIdx,message);


				//ホストなら送る
				if(mView.unit.myIdx == mView.unit.hostIdx){
					// Forwarded by the host as with cell moves, so every peer shows the message.
					setData(stringData);
				}
				return;
			}
			//行動値・スキル値同期
			else if(stringData.indexOf(TAG_UNIT_VAL) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				String[] idxData = stringData.split(TAG_UNIT_VAL);
				String[] arrayText = idxData[1].split(",");

				uData = mView.unit.unitData;
				int count = 0;

				// Expects exactly seven action/skill pairs, as sendUnitVal writes one pair per
				// unitData entry; fewer fields throw and drop the whole message.
				for(int i = 0; i < 7; i++){
					unit = uData[i];
					//行動値
					int aVal = Integer.parseInt(arrayText[count]);
					count++;
					//スキル値
					int sVal = Integer.parseInt(arrayText[count]);
					count++;

					// Units in state 2, which TAG_COMMAND sets, keep their local values; doDebuf
					// still runs for every unit.
					if(unit.state != 2){
						unit.actionVal = aVal;
						unit.skillVal = sVal;
					}
					//ここでデバフ処理
					mView.itemBox.doDebuf(unit);
				}
				//通信カウントリセット
				mConnectCount = 0;

				return;
			}
			//コマンドデータ
			else if(stringData.indexOf(TAG_COMMAND) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}

				//使用ユーザー取得
				String[] idxData = stringData.split(TAG_COMMAND);
				String[] arrayData = idxData[1].split(",");

				DataCommand com = new DataCommand();
				com.kind = Integer.parseInt(arrayData[0]);
				//ユーザーIDX
				com.userIdx = new int[1];
				com.userIdx[0] = Integer.parseInt(arrayData[1]);
				//対象位IDX
				com.targetIdx = new int[1];
				com.targetIdx[0] = Integer.parseInt(arrayData[2]);
				//ダメージ量
				com.damage = new int[1];
				com.damage[0] = Integer.parseInt(arrayData[3]);

				//行動可能状態へ
				mView.unit.unitData[com.userIdx[0]].actionVal = 0;
				// Marks the acting unit as having used its turn; kind 5 also spends the skill
				// value.
				mView.unit.unitData[com.userIdx[0]].state = 2;
				if(com.kind == 5){
					mView.unit.unitData[com.userIdx[0]].skillVal = 0;
				}
				//追加
				mView.unit.commandSubList.add(com);
			}
			//アクションデータ
			else if(stringData.indexOf(TAG_ACTION) != -1){

				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				String[] idxData = stringData.split(TAG_ACTION);
				String[] arrayData = idxData[1].split(",");

				DataCommand com = new DataCommand();
				com.kind = Integer.parseInt(arrayData[0]);

				// Layout is kind, user count, users, target count, targets, damage count, damages.
				// Example: "3,2,0,1,1,4,1,120" gives kind 3, users [0,1], nextIdx 4, target [4],
				// nextIdx 6, damage [120].
				int size = checkSize(Integer.parseInt(arrayData[1]), arrayData.length - 2);

				//ユーザーIDX
				com.userIdx = new int[size];
				for(int i = 0; i < size; i++){
					com.userIdx[i] = Integer.parseInt(arrayData[i + 2]);
				}
				int nextIdx = size +2;
				//対象位IDX
				size = checkSize(Integer.parseInt(arrayData[nextIdx]), arrayData.length - nextIdx - 1);
				com.targetIdx = new int[size];
				for(int i = 0; i < size; i++){
					com.targetIdx[i] = Integer.parseInt(arrayData[nextIdx + 1 + i]);
				}
				// Skips the count field plus the targets just read: 4 + 1 + 1 = 6 in the example.
				nextIdx = nextIdx + size +1;
				//ダメージ量
				size = checkSize(Integer.parseInt(arrayData[nextIdx]), arrayData.length - nextIdx - 1);
				com.damage = new int[size];
				for(int i = 0; i < size; i++){
					com.damage[i] = Integer.parseInt(arrayData[nextIdx + 1 + i]);
				}
				//アクション実行
				mView.unit.setMotion(com);
				//通信カウントリセット
				mConnectCount = 0;

				return;
			}
			//セルアタック(セル攻撃時の同期)
			else if(stringData.indexOf(TAG_CELL_ATK) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				String[] idxData = stringData.split(TAG_CELL_ATK);
				String[] arrayData = idxData[1].split(",");

				//攻撃種類
				int kind= Integer.parseInt(arrayData[0]);
				//命中数
				int size = checkSize(Integer.parseInt(arrayData[1]), (arrayData.length - 2) / 2);
				// Pairs follow the count as target, damage, target, damage; available is half the
				// remaining fields, so an odd leftover is not counted.
				int[] targetIdx = new int[size];
				int[] damage = new int[size];

				for(int i = 0; i < size; i++){
					targetIdx[i] = Integer.parseInt(arrayData[i * 2 + 2]);
					damage[i] = Integer.parseInt(arrayData[i * 2 + 3]);
				}
				//ライン攻撃の場合
				if(kind == 7){
					// Kind 7 takes the line-attack path; all other kinds share doUsuallyAtk.
					mView.cell.doLineAtk(size, targetIdx, damage);
				}
				//違う場合
				else{
					mView.cell.doUsuallyAtk(kind, size, targetIdx, damage);
				}
				//通信カウントリセット
				mConnectCount = 0;

				return;
			}
			//ダメージ同期
			else if(stringData.indexOf(TAG_DMG) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}

				//使用ユーザー取得
				String[] idxData = stringData.split(TAG_DMG);
				String[] arrayData = idxData[1].split(",");

				int userIdx = Integer.parseInt(arrayData[0]);
				int targetIdx = Integer.parseInt(arrayData[1]);
				int damage = Integer.parseInt(arrayData[2]);

				// The fixed third argument 1 is passed to setDamage for every remote damage
				// message.
				DataUnit tUnit = mView.unit.unitData[targetIdx];

				//ダメージ処理
				mView.damage.setDamage(userIdx, tUnit, 1, damage);
				//通信カウントリセット
				mConnectCount = 0;
				return;
			}
			//ファイアボム削除
			else if(stringData.indexOf(TAG_DEL_FIRE) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				// Each of these removal handlers only zeroes or resets local effect state, so
				// applying one twice would be harmless, but the repeat check still runs.
				mView.unit.fireTurn = 0;
				//通信カウントリセット
				mConnectCount = 0;
			}
			else if(stringData.indexOf(TAG_DEL_FOG) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				mView.unit.fogTurn = 0;

				//暗闇のユニットを解除
				for(int i = 0; i < 4; i++){
					DataUnit unit2 = mView.unit.unitData[i];
					unit2.dark2 = false;
				}
				//通信カウントリセット
				mConnectCount = 0;
			}
			else if(stringData.indexOf(TAG_DEL_STOP) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				// Clears stop on all seven unitData entries, while the fog handler above clears
				// dark2 on only the first four.
				mView.unit.timeStopTurn = 0;
				for(int i = 0; i < 7; i++){
					DataUnit unit2 = mView.unit.unitData[i];
					unit2.stop = false;
				}
				mView.unit.mScreenCount = 0;
				//通信カウントリセット
				mConnectCount = 0;
			}
			else if(stringData.indexOf(TAG_DEL_SWORD) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}


				// Sets swordTurn to 1 instead of 0, then plays sound 13 and tints the screen for
				// 30 with an orange-red color.
				mView.unit.swordTurn = 1;
				mView.activity.playSE(13);
				mView.unit.setScreenColor(30, Color.rgb(255, 69, 0));
				//通信カウントリセット
				mConnectCount = 0;
			}
			//ユニット死亡
			else if(stringData.indexOf(TAG_KILL_UNIT) != -1){
				//返信
				setReData(TAG_RE, stringData);
				//すでに使用している場合は実行しない
				if(isDataOverlap(stringData)){
					return;
				}
				//対象ユーザー取得
				String[] idxData = stringData.split(TAG_KILL_UNIT);
				int uIdx = Integer.parseInt(idxData[1].split(",")[0]);

				// Applied on a peer when the host reports that a unit has dropped; the help text
				// mirrors the host's own message in checkConnect.
				killUnit(uIdx);
				String name = mView.unit.unitData[uIdx].name;
				if("ja".equals(mView.activity.lang)){
					mView.setHelpTextRed(name + "の接続が切れました...");
				}
				else{
					mView.setHelpTextRed("Connection error of" + name);
				}
				return;
			}
		}catch(Exception e){
			Log.d("テスト","UDP受信" + e);
			Log.d("テスト","UDP受信データ" + stringData);

		};
	}
	//受信した個数が残りのデータ数に収まるか確認
	private static int checkSize(int size, int available){
		// Rejects a count that is negative or larger than the fields left, so the parsing loops
		// stay inside arrayData; the exception is caught in receiveData and the message is
		// dropped.
		if(size < 0 || size > available){
			throw new IllegalArgumentException("size " + size);
		}
		return size;
	}
	//データをセット
	public synchronized void setData(String text){
		// Queues text for delivery with a fresh per-peer sequence number. The host fans it out to
		// every live peer except itself, and a non-host sends only to the host.
		int myIdx = mView.unit.myIdx;
		int hostIdx = mView.unit.hostIdx;
		DataUnit[] uData = mView.unit.unitData;
		//ホストなら全員に
		if(myIdx == hostIdx){
			// Strips a received TAG_IDX suffix so that forwarded messages carry the host as
			// sender. Example: "CELL_MOVE2,15,TAG_IDX2,7," becomes
			// "CELL_MOVE2,15,TAG_IDX0,<seq>,".
			if(text.indexOf(TAG_IDX) != -1){
				String[] idxData = text.split(TAG_IDX);
				text = idxData[0];
			}

			text += TAG_IDX + myIdx;

			for(int i = 0; i < 4; i++){
				DataUnit unit = uData[i];
				//自分以外
				if(i != myIdx && unit.id > 0){

					// Each peer's DataUnit keeps its own counter, so the same broadcast gets a
					// different sequence number per recipient; that number is both the TAG_RE key
					// and the repeat check value on the receiver.
					unit.dataIdx++;
					long sIdx = unit.dataIdx;

					DataSend data = new DataSend();
					data.toIdx = i;
					data.textData = text + "," + sIdx + ",";
					data.ip = unit.useIp;
					data.port = unit.portNum;
					data.dataIdx = sIdx;
					List<DataSend> subList = sendList.get(i);
					subList.add(data);
				}
			}
		}
		else{

			// No stripping here; a non-host passes only its own events.
			text += TAG_IDX + myIdx;

			DataUnit unit = uData[hostIdx];
			unit.dataIdx++;
			long sIdx = unit.dataIdx;

			DataSend data = new DataSend();
			data.toIdx = hostIdx;
			data.textData = text + "," + sIdx + ",";
			data.ip = unit.useIp;
			data.port = unit.portNum;
			data.dataIdx = sIdx;
			List<DataSend> subList = sendList.get(hostIdx);
			subList.add(data);
		}

	}

	public void killUDP(){
		// Clearing the flag first means the exception that close causes in the blocked receive
		// ends the thread instead of looping.
		mLoopFlag = false;

		if(mSocket != null){
			mSocket.close();
			mSocket = null;
		}
	}

	public void copySocket(){
		// Must run before ReceiveStart and before any send, as both use mSocket.
		ExApplication app = (ExApplication) mView.activity.getApplication();

		mSocket = app.getSocket();
	}

	public void ReceiveStart(){

		// Starts a new receive thread on each call; killUDP is what stops them.
		mLoopFlag = true;

		//スレッド開始
		final Receive receive =new Receive();
		receive.start();
	}

	private  void sendChek(){
		// Produces "CHK_SEND" plus the TAG_IDX fields, which the host answers with TAG_RE.
		setData(TAG_CHECK);
	}
	//カウントタイム同期
	public void sendCountTime(long countTime){
		String value = TAG_COUNT + countTime + ",";
		setData(value);
	}
	//自分のセルナンバー
	public void sendCellMove(int cellNum){
		int myIdx = mView.unit.myIdx;
		mView.libUDP.setData(TAG_CELL + myIdx + "," + cellNum + ",");
	}
	//その他攻撃
	public void sendCellAtk(int kind,int size, int[] indexs, int[] damages){
		// Builds kind, size, then each target and damage as a pair, the layout the CELL_ATK
		// handler reads.
		String text = TAG_CELL_ATK;
		text += kind + ",";
		text += size + ",";
		for(int i = 0; i < size; i++){
			text += indexs[i] + ",";
			text += damages[i] + ",";
		}

		setData(text);
	}
	//コマンドデータ実行
	public void sendCommand(DataCommand com){
		// Only the first user, target and damage entry is sent; TAG_COMMAND carries single values.
		int kind = com.kind;
		int uIdx = com.userIdx[0];
		int tIdx = com.targetIdx[0];
		int damage = com.damage[0];
		mView.libUDP.setData(TAG_COMMAND + kind + "," + uIdx + "," + tIdx + "," + damage + ",");
	}
	//アイテム使用
	public void sendItemCommand(int userIdx, int targetIdx, int itemNum, int value){
		setData(TAG_USE_ITEM + userIdx + "," + targetIdx + "," + itemNum + "," + value + ",");
	}
	//アイテム使用
	public void useItem(int idx, String text){
		Log.v("テスト","アイテム減算");
		// Goes to the server queue on port 55554 without TAG_IDX or sequence fields; the server's
		// ":ok,:" or ":ng,:" reply is handled in receiveData.
		DataSend data = new DataSend();
		data.textData = text;
		data.ip = SERVER_IP;
		data.port = 55554;

		sendServerList.add(data);
	}
	//メッセージデータ
	public void sendMsg(int categoryNum, int msgNum){
		int myIdx = mView.unit.myIdx;
		setData(TAG_MSG + myIdx + "," + categoryNum +  "," + msgNum  + ",");
	}
	//CPUデータ
	public void sendCpuData(String text){
		setData(TAG_CPU_DATA + text);
	}
	//アクションデータ
	public void sendAction(DataCommand com){
		int kind = com.kind ;
		int[] userIdx = com.userIdx;
		int[] targetIdx = com.targetIdx;
		int[] damage = com.damage ;

		// Each array is written as its length followed by its elements, so the receiver can split
		// the three variable-length groups.
		int uLength = userIdx.length;
		int tLength = targetIdx.length;
		int dLength = damage.length;

		StringBuilder text = new StringBuilder();

		text.append(TAG_ACTION);
		text.append(kind);
		text.append(",");

		text.append(uLength);
		text.append(",");
		for(int i = 0; i < uLength; i++){
			text.append(userIdx[i]);
			text.append(",");
		}


		text.append(tLength);
		text.append(",");
		for(int i = 0; i < tLength; i++){
			text.append(targetIdx[i]);
			text.append(",");
		}

		text.append(dLength);
		text.append(",");
		for(int i = 0; i < dLength; i++){
			text.append(damage[i]);
			text.append(",");
		}

		setData(text.toString());
	}
	//行動値・スキル値データ
	public void sendUnitVal(DataUnit[] unitData){
		// One pair per entry of the array passed in, in array order; the receiver reads exactly
		// seven pairs.
		StringBuilder text =new StringBuilder();

		text.append(TAG_UNIT_VAL);
		for(DataUnit unit : unitData){
			text.append(unit.actionVal);
			text.append(",");
			text.append(unit.skillVal);
			text.append(",");
		}

		setData(text.toString());
	}
	//ダメージアクション到達
	public void sendDmg(int uIdx, int tIdx, int damage){
		setData(TAG_DMG + uIdx + "," + tIdx  + "," + damage  + ",");
	}
	//ファイアボム削除送信
	public void sendDelFire(){
		setData(TAG_DEL_FIRE);
	}
	public void sendDelFog(){
		setData(TAG_DEL_FOG);
	}
	//タイムストップ削除送信
	public void sendDelStop(){
		setData(TAG_DEL_STOP);
	}
	//抜刀オーラ解除送信
	public void sendDelSword(){
		setData(TAG_DEL_SWORD);
	}

	private void sendUDP(DataSend send){
		// Every call counts as one attempt. The count lives on the DataSend, so resending the head
		// of a queue raises it each tick.
		send.count++;
		DataUnit cData = mView.unit.unitData[send.toIdx];

		// The limit is 300 attempts, raised to 450 in the sync scene.
		int SEND_ERROR_COUNT = 300;

		//バトルのときはマシ
		if(mView.mGameScene == BattleView.SCENE_SYNC){
			SEND_ERROR_COUNT *= 1.5f;
		}

		if(send.count > SEND_ERROR_COUNT){
			// The count is reset before checkConnect, so if that peer is kept the message gets
			// another full round of attempts.
			send.count = 0;
			checkConnect(send);
		}
		else{
			String TEXT = send.textData;

			String IP = send.ip;
			int PORT = send.port;
			//中継と本来の送信先が違うなら
			if(cData.relayFlag && !IP.equals(SERVER_IP)){
				//中継用に送信先のIPとポートを付加する
				TEXT = cData.globalIp + "_" + cData.portNum + "_" + send.textData;
				// For a relayed peer, the datagram goes to the server on port 51000 with the
				// peer's global IP and port prepended, separated by underscores; server-bound
				// messages keep their own address.
				IP = SERVER_IP;
				PORT = 51000;
			}

			String data = TEXT;
			String ip = IP;
			int port = PORT;
			try{
				//データを詰める
				Log.d("送受信","送信=" + data);

				InetAddress inetAddress = InetAddress.getByName(ip);
				// Encoded as UTF-8; the Receive thread decodes with the platform default charset.
				byte[] buf = data.getBytes("UTF-8");

				DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddress, port);

				mSocket.send(packet);


			}
	        //例外を無視
	        catch (Exception e) {
	        	Log.d("テスト","送信ex" + e);
	        	Log.d("テスト","送信ex" + data);
	        }
		}
	}
	public void checkConnect(DataSend send){
		// Called when a message runs out of attempts. mStopConnect blocks upDate and receiveData
		// while peers are removed, and it is cleared again at the end.
		mStopConnect = true;

		DataUnit[] uData = mView.unit.unitData;
		int myIdx = mView.unit.myIdx;
		int hostIdx = mView.unit.hostIdx ;

		int tIdx = send.toIdx;

		// In the sync scene a peer is dropped only once it is already relayed; otherwise nothing
		// changes here and the message keeps retrying while the relay switch in upDate can take
		// effect.
		if(mView.mGameScene != BattleView.SCENE_SYNC || uData[tIdx].relayFlag){

			Log.v("テスト","新通信でカウントオーバー" + send.textData);
			//自分がホストの時は相手の通信切れ
			if(myIdx == hostIdx){
				Log.v("テスト",tIdx + "の通信切れで殺す");
				// The dead peer's queue is cleared so upDate stops retrying it; killUnit's id 0
				// then keeps setData from queueing to it again.
				List<DataSend> subList = sendList.get(tIdx);
				//通信中止
				subList.clear();
				//ユニットを削除
				killUnit(tIdx);
				//相手に送信
				String text = TAG_KILL_UNIT + tIdx +",";
				// Broadcast goes only to peers still alive, because the dropped unit already has
				// id 0.
				setData(text);
				String name = mView.unit.unitData[tIdx].name;
				//メッセージ
				if("ja".equals(mView.activity.lang)){
					mView.setHelpTextRed(name + "の接続が切れました...");
				}
				else{
					mView.setHelpTextRed("Connection error of" + name);
				}
			}
			//相手がホストの場合はCPU切替
			else{
				// A non-host only talks to the host, so a timeout here means the host is lost,
				// whatever toIdx was.
				cpuBattle();
			}
		}
		mStopConnect = false;
	}


	//UDPユニットを削除
	private void killUnit(int uIdx){
		// Setting id to 0 takes the unit out of setData, sendSync and setReData. Outside SCENE_END
		// the unit also gets hp 0 and a death effect.
		DataUnit unit2 = mView.unit.unitData[uIdx];
		//セルモードなら
		if(mView.getGameScene() == BattleView.SCENE_END){
			unit2.id = 0;
		}
		//戦闘モードなら
		else{
			unit2.id = 0;
			unit2.hp = 0;
			//ここで死亡エフェクト
			mView.unit.setDeath(uIdx);
		}
	}

	//CPUバトルに切り替え
	private void cpuBattle(){
		// Drops everything pending for the old host, including unsent acknowledgements, before
		// choosing a new one.
		mConnectCount = 0;
		mStopConnect = true;
		int myIdx = mView.unit.myIdx;
		int hostIdx = mView.unit.hostIdx ;
		//ホスト切れの場合のリスト
		List<DataSend> subList = sendList.get(hostIdx);
		subList.clear();

		reList.clear();

		String name = mView.unit.unitData[hostIdx].name;
		//メッセージ
		if("ja".equals(mView.activity.lang)){
			mView.setHelpTextRed("ホスト " + name + "の接続が切れました...");
		}
		else{
			mView.setHelpTextRed("Connection error of host " + name);
		}
		//ホストを削除
		killUnit(hostIdx);

		//ホストを変更
		mView.unit.hostIdx++;

		// Example: if host 0 drops and unit 1 has id 0, hostIdx moves 0 → 1 → 2 and stops at live
		// unit 2. The bound of 3 keeps it a valid sendList index even when no live unit is found.
		hostChangeFlag = true;

		//生存しているユニットまでホストを進める
		while(mView.unit.hostIdx < 3 && mView.unit.unitData[mView.unit.hostIdx].id <= 0){
			mView.unit.hostIdx++;
		}
		Log.v("テスト","新ホスト" + mView.unit.hostIdx);

		// Cleared before sendSync and the item resend so that their queued messages are processed
		// normally.
		mStopConnect = false;

		//同期をとる
		sendSync();


		//戦闘なら
		if(mView.getGameScene() == BattleView.SCENE_SYNC){
			//自分が新ホストならCPUデータを初期化
			if(mView.unit.hostIdx == myIdx){
				// The new host takes over the CPU units' data only during the battle scene.
				mView.unit.initCpuData();
			}
		}
		//戦闘以外なら
		else{
			//ホスト変更時の待機解除
			DataUnit myUnit = mView.unit.unitData[myIdx];
			// Outside battle, the local unit's state is reset to 0 so it is not left waiting on
			// the old host.
			myUnit.state = 0;
		}
		//アイテム使用中ならホスト変更後に再送信
		if(mView.itemBox.useItemFlag != -1){
			Log.v("テスト","ホスト変更 アイテム使用中だったた為、再送信");
			// A pending item use is sent again so that it reaches the new host.
			mView.itemBox.sendItemAction();
		}
	}
	//全員に同期を送る
	public void sendSync(){
		// Queues FIRST_SYNC to every other live unit, each with its next sequence number, and
		// expects F_SYNC_RE back.
		DataUnit[] uData = mView.unit.unitData;
		int myIdx = mView.unit.myIdx;
		//自分以外に同期
		for(int i = 0; i < 4; i++){
			DataUnit unit = uData[i];

			//死んでる場合は対象外
			if(i == myIdx || unit.id <= 0){
				continue;
			}
			//SEND設定
			unit.dataIdx++;
			int sIdx = unit.dataIdx;
			DataSend send = new DataSend();
			// Example from unit 2 with sequence 5: "FIRST_SYNC,TAG_IDX2,5,". That has only two
			// fields after TAG_IDX, so the receiver's port field is absent.
			send.textData = TAG_FIRST_SYNC + "," + TAG_IDX + myIdx + "," + sIdx + ",";

			send.port = unit.portNum;
			send.dataIdx = sIdx;
			send.toIdx = i;
			send.ip = unit.useIp;
			send.port = unit.portNum;
			send.dataIdx = sIdx;

			List<DataSend> subList = sendList.get(i);
			subList.add(send);
		}

	}
	//リストにデータを追加(返信)
	public synchronized void setReData(String tagText,String text){
		// Reads the sender index and sequence after TAG_IDX and queues a reply carrying that
		// sequence, this unit's index and whether this side relays that sender.
		String[] idxData = text.split(TAG_IDX);
		String[] arrayData = idxData[1].split(",");
		int sendUserIdx = Integer.parseInt(arrayData[0]);

		int sendIdx = Integer.parseInt(arrayData[1]);

		DataUnit unit = mView.unit.unitData[sendUserIdx];

		// Nothing is queued for units already removed (id 0), so a late message from a dropped
		// peer gets no reply.
		if(unit.id > 0){
			DataSend send = new DataSend();
			StringBuilder builder = new StringBuilder();
			//タグ識別
			builder.append(tagText);
			//受信データのIDX
			builder.append(sendIdx);
			builder.append(",");
			//自分のIDX
			builder.append(mView.unit.myIdx);
			builder.append(",");
			//切替フラグ
			if(unit.relayFlag){
				// Tells the sender that this side relays it; its F_SYNC_RE handler then relays in
				// return.
				builder.append(1);
			}
			else{
				builder.append(0);
			}
			builder.append(",");

			send.textData = builder.toString();
			send.ip = unit.useIp;
			send.port = unit.portNum;
			send.toIdx = sendUserIdx;
			reList.add(send);

		}
	}
	//データ重複確認
	public boolean isDataOverlap(String text){
		// Returns false for a new message and records its number. Only the last sequence per
		// sender is kept, so an exact resend is caught but an older number is treated as new.
		boolean flag = true;
		String[] idxData = text.split(TAG_IDX);
		String[] arrayData = idxData[1].split(",");
		int sendUserIdx = Integer.parseInt(arrayData[0]);

		int sendIdx = Integer.parseInt(arrayData[1]);

		DataUnit unit = mView.unit.unitData[sendUserIdx];
		//データに変化があったかチェック
		if(unit.recvIdx != sendIdx){
			flag = false;
			unit.recvIdx = sendIdx;
		}
		return flag;
	}
}
