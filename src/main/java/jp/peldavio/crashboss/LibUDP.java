/*
 * Runs reliable text messaging over UDP for a battle of up to four slots. One slot is the host: it
 * sends to every peer, while a non-host talks only to the host. setData, sendSync and setReData
 * queue messages on each DataUnit's sendList or reList, with an IDX suffix holding the sender slot
 * and a per-recipient sequence number. upDate advances counters and transmits on each call. A
 * Receive thread passes each datagram to receiveData, which acknowledges it, drops repeats via
 * isDataOverlap and applies the data to mView and its GameBattle. Retries past setUDP's limit
 * reroute a peer through the relay or kill it and pick a new host. copySocket must run before
 * ReceiveStart or any send.
 */
package jp.peldavio.crashboss;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;

/**
 * upDate, receiveData, setData and useItem all synchronize on this instance. Handling one received
 * packet therefore never interleaves with a transmit step or with queuing from another caller;
 * setReData and isDataOverlap are called here only from inside those locked paths.
 */
public class LibUDP {
    /**
     * Address of the relay and item server. setUDP never wraps a message whose destination already
     * equals it.
     */
    static final String SERVER_IP = ExApplication.serverIp("203.0.113.17");
    /**
     * Attempts allowed per queued message before setUDP reports a connection error; raised to 225
     * (150 * 1.5) while scene is 2.
     */
    private static final int SEND_COUNT = 150;
    /**
     * receiveData recognizes message kinds with indexOf on the whole packet text, trying them in a
     * fixed order where the first match wins, so a tag must not appear inside the text of another
     * kind.
     */
    private static final String TAG_CHECK		= "CHK_SEND";
    private static final String TAG_INFO		= "INFO";
    private static final String TAG_GAME		= "GAME_SEND";
    private static final String TAG_RE			= "TAG_RE";
    private static final String TAG_GAME_RE		= "GAME_RE";
    private static final String TAG_ACT			= "ACT_SEND";
    private static final String TAG_ACT_OK		= "ACT_OK";
    private static final String TAG_ACT_NG		= "ACT_NG";
    private static final String TAG_SKL_USE		= "SKL_SEND";
    private static final String TAG_TALK		= "TAG_TALK";
    private static final String TAG_KILL		= "TAG_KILL";
    private static final String TAG_DO_ACT		= "TAG_DO_ACT";
    private static final String TAG_START_WEAK	= "TAG_START_WEAK";
    private static final String TAG_SET_WEAK	= "TAG_SET_WEAK";
    private static final String TAG_DEL_WEAK	= "TAG_DEL_WEAK";
    private static final String TAG_SYNC		= "SYC_SEND";
    private static final String TAG_SYNC_RE		= "SYC_RE";
    private static final String TAG_CPU			= "TAG_CPU";
    private static final String TAG_MAP			= "MAP";
    /**
     * Separator before the sender slot and sequence number; every parser reads the comma-separated
     * fields after the first IDX.
     */
    private static final String TAG_IDX			= "IDX";
    private static final String TAG_UP_OK		= "UP_OK";
    private static final String TAG_END_ACT		= "TAG_END_ACT";
    /**
     * Replies from the item server to useItem. They carry no IDX, so they are never acknowledged
     * or checked for repeats.
     */
    private static final String TAG_ITEM_OK		= ":ok,:";
    private static final String TAG_ITEM_NG		= ":ng,:";

    /**
     * Static, so every instance shares it. copySocket fills it from the application; killUDP
     * closes and clears it, after which sends fail inside sendUDP's catch.
     */
    private static DatagramSocket mSocket = null;
    private boolean mLoopFlag;
    private BattleView mView;
    /**
     * Flipped on every upDate call that reaches peer traffic, so queued messages and queued
     * acknowledgments go out on alternating calls.
     */
    private boolean sendControlFlag;

    /**
     * Server-bound messages queued by useItem. upDate sends the head once and removes it, with no
     * retry and no acknowledgment.
     */
    List<DataSend> sendServerList = new ArrayList<>();

    public LibUDP(BattleView view){
        mView = view ;
    }


    /**
     * One transmit step. A pending server message takes the whole call. Otherwise, outside CPU
     * battles, it advances relay fallback and sends either each peer's oldest unacknowledged
     * message or its queued acknowledgments. It then updates stall counters and connectImgFlag,
     * and broadcasts own state when nothing else was sent.
     */
    public synchronized void upDate(){
        if(sendServerList.size() >0){
            DataSend data = sendServerList.get(0);
            setUDP(data);
            sendServerList.remove(0);
        }else if(!mView.cpuBattle){

            int myIdx  = mView.myIdx;
            int hostIdx  = mView.hostIdx;
            int scene = mView.scene;
            int i;
            DataUnit player;
            GameBattle gb = mView.battle;





            // In scene 2, each call counts a peer that has not yet answered the sync (syncFlag
            // false); once relayCount passes 90, that peer is switched to the relay server.
            if(mView.scene == 2){
                for(i =0; i<4; i++){
                    player = mView.unitData[i];
                    if(i != myIdx && player.userId > 0){
                        if( !player.disconnectFlag && !player.syncFlag){
                            if(!player.relayServerFlag){
                                player.relayCount++;
                                if(player.relayCount > 90){
                                    player.relayServerFlag = true;
                                    Log.v(	"テスト", "リレーに切り替える" + player.name);
                                }
                            }
                        }
                    }
                }

            }

            boolean sendFlag = false;
            sendControlFlag = !sendControlFlag;

            for(i=0; i<4; i++){
                player = mView.unitData[i];
                if(i != myIdx && player.userId > 0 && !player.disconnectFlag){

                    // Only the head of sendList is sent, and it stays there until an
                    // acknowledgment removes it in receiveData. Each peer therefore has one
                    // message in flight and receives them in order; setUDP counts every resend
                    // toward the error limit.
                    if(sendControlFlag){
                        if(player.sendList.size()>0){
                            setUDP(player.sendList.get(0));
                            sendFlag = true;
                        }
                    }else{
                        // Acknowledgments are dropped from reList after one send. If one is lost,
                        // the peer retransmits, and receiveData queues a fresh acknowledgment for
                        // the repeat.
                        for(int j = 0; j< player.reList.size(); j++){
                            setUDP(player.reList.get(j));
                            player.reList.remove(j);
                            sendFlag = true;
                        }
                    }
                }
            }

            // connectImg ends up true when a watched peer has been quiet for more than 60 counted
            // calls, and always before scene 4; scene 5 forces it false.
            boolean connectImg = false;
            if(scene == 5){	//通信切断結果シーン
                mView.connectImgFlag = connectImg;
                return;
            }else{

                // The host watches every live peer; a non-host watches only the host. The stall
                // counter grows only while nothing is queued for that peer and no battle action
                // runs, and an INFO record from that unit resets it. Past 60 the indicator shows.
                // At each multiple of 100 (100, 200, ...) CHK_SEND is queued, and the now
                // non-empty sendList pauses the counter until it is acknowledged.
                if(myIdx == hostIdx ){
                    for(i =0; i<4; i++){
                        player = mView.unitData[i];
                        if(i != myIdx && player.userId > 0){
                            if(!player.disconnectFlag){
                                if(player.sendList.size() ==0 && !gb.battleActionFlag){
                                    player.stopConnectCount++;
                                    int count = player.stopConnectCount;
                                    if(player.stopConnectCount> 60){
                                        connectImg = true;
                                        if(count%100==0){
                                            setData(TAG_CHECK);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }else{
                    player = mView.unitData[hostIdx];
                    if(player.sendList.size() ==0 && !gb.battleActionFlag){
                        player.stopConnectCount++;
                        int count = player.stopConnectCount;
                        if(player.stopConnectCount> 60){
                            connectImg = true;
                            if( count%100==0){
                                setData(TAG_CHECK);
                            }
                        }
                    }
                }

                // From scene 4 on (scene 5 already returned), own state is broadcast only on calls
                // where nothing was sent above and neither battleActionFlag nor stopGageFlag is
                // set.
                if(scene<4){
                    connectImg = true;
                }else if(!sendFlag && !gb.battleActionFlag && !gb.stopGageFlag){
                    sendMyInfo();
                }

                mView.connectImgFlag = connectImg;
            }
        }
    }





    //送信データ処理＊Receive
    private synchronized void receiveData(String strData)throws Exception{
        // Branches are tried in order and the first tag found wins. Any exception from parsing or
        // indexing is caught at the end and logged with the packet text; examples are a short
        // field list, a bad number or a slot outside unitData. Steps already taken for that packet
        // stay in effect.
        try{
            int myIdx  = mView.myIdx;
            DataUnit my = mView.unitData[myIdx];
            GameBattle gb = mView.battle;






            //メインデータ受信
            if(strData.indexOf(TAG_INFO) != -1){
                // INFO is the unacknowledged state broadcast from sendMyInfo. Splitting on INFO
                // gives the text before it, the unit records, and a trailer. The trailer holds the
                // record count and, from the host, weakTime, which is read only when the count
                // exceeds 1.
                if(!gb.battleActionFlag){	//バトルフェースの時のみ有効
                    //1ユニット10要素: idx,HP,行動値,必殺値,x,y,矢印有無,角度,scaleX,scaleY
                    String[] arrayText = strData.split(TAG_INFO);

                    String[] temp = arrayText[2].split(",");
                    int unitDataNum = Integer.parseInt(temp[0]);

                    if(unitDataNum > 1){
                        gb.weakTime = Long.parseLong(temp[1]);
                    }

                    arrayText = arrayText[1].split(",");
                    for(int i =0; i<unitDataNum; i++){
                        // Each record is 10 fields, so record i starts at i*10; for example, the
                        // third record (i=2) uses fields 20 to 29. The arrow fields are always
                        // present and are read only when the flag is 1.
                        int dataNum = i * 10;
                        int unitIdx = Integer.parseInt(arrayText[dataNum+0]);
                        DataUnit unit = mView.unitData[unitIdx];

                        int hp =  Integer.parseInt(arrayText[dataNum+1]);
                        unit.hp = hp;
                        // A positive hp clears deathFlag, but hp 0 does not set it here.
                        if(hp > 0){
                            unit.deathFlag = false;
                        }

                        unit.actVal = Float.parseFloat( arrayText[dataNum+2]);
                        unit.sklVal  = Float.parseFloat( arrayText[dataNum+3]);
                        float x = Float.parseFloat(arrayText[dataNum+4]);
                        float y = Float.parseFloat( arrayText[dataNum+5]);
                        unit.pos.set(x, y);
                        int flag = Integer.parseInt( arrayText[dataNum+6]);

                        if(flag == 1){
                            float angle = Float.parseFloat( arrayText[dataNum+7]);
                            float scaleX = Float.parseFloat( arrayText[dataNum+8]);
                            float scaleY = Float.parseFloat( arrayText[dataNum+9]);
                            gb.setArrow(unit, angle, scaleX, scaleY);
                        }else{
                            unit.arrowFlag = false;
                        }
                        gb.upDateHp(unit, 0);
                        gb.upDateAct(unit, 0);
                        gb.upDateSkl(unit, 0);
                        // Any record for a unit clears its stall counter, which upDate uses for
                        // the connection indicator and CHK_SEND.
                        unit.stopConnectCount = 0;	//カウントリセット
                    }
                }
            }





            //接続レスポンス処理
            else if(strData.indexOf(TAG_SYNC) != -1){

                // The reply is sent for every copy received, since the sender keeps retrying until
                // one reply arrives. It carries our relay flag so the peer can route to us through
                // the relay too.
                setReData(strData, TAG_SYNC_RE);

                //IDXでの相手の軸を判定変更
                String[] arrayData = strData.split(TAG_IDX);
                arrayData = arrayData[1].split(",");
                int fromIdx = Integer.parseInt(arrayData[0]);
                DataUnit from = mView.unitData[fromIdx];


                // The port comes from a third IDX field, using the text before '_', and is taken
                // only once. The first packet with a third field sets changePortFlag, which blocks
                // later changes; a value of 0 keeps portNum but still sets the flag.
                if(!from.changePortFlag){	//2回以上のrecieve値は無視
                    if(arrayData.length > 2){
                        int changePort = Integer.parseInt((arrayData[2].split("_"))[0]);
                        if(changePort != 0){	//相手のポートが新しければ置き換え
                            from.portNum = changePort;
                        }
                        from.changePortFlag = true; 	//ポート変更のフラグ
                    }

                }
            }



            //次画面移動命令
            else if(strData.indexOf(TAG_END_ACT) != -1){
                // Not checked for repeats, since setting endActionFlag again changes nothing.
                setReData(strData, TAG_RE);

                String[] arrayData = strData.split(TAG_IDX);
                arrayData = arrayData[1].split(",");
                int fromIdx = Integer.parseInt(arrayData[0]);
                DataUnit from = mView.unitData[fromIdx];
                from.endActionFlag = true;
            }



            //ゲージ停止解除
            else if(strData.indexOf(TAG_UP_OK) != -1){
                setReData(strData, TAG_RE);
                gb.stopGageFlag = false;
            }






            //接続レスポンス受信
            else if(strData.indexOf(TAG_SYNC_RE) != -1){	//相手に繋がった標
                // Reply to our SYC_SEND, with fields for the replying slot, the acknowledged
                // sequence number and that peer's relay flag. Only a reply matching a queued entry
                // marks the peer synced, so a late copy changes nothing. A relay flag of 1 moves
                // our traffic to that peer onto the relay as well.
                String[] arrayData = strData.split(TAG_IDX);
                arrayData = arrayData[1].split(",");
                int fromIdx = Integer.parseInt(arrayData[0]);
                int delIdx = Integer.parseInt(arrayData[1]);
                int relayFlag = Integer.parseInt(arrayData[2]);

                DataUnit from = mView.unitData[fromIdx];
                for(int i =0; i < from.sendList.size(); i++){
                    if(from.sendList.get(i).dataIdx == delIdx){

                        from.sendList.remove(i);
                        from.syncFlag = true ;
                        if(relayFlag == 1){
                            from.relayServerFlag = true ;
                        }

                        Log.d(	"プレイヤー", "idx=" + from.idx + from.name + "との通信OK");
                        return;
                    }
                }
            }







            //ゲームデータ受信
            else if(strData.indexOf(TAG_GAME) != -1){

                // Layout after the tag: four disconnect flags, the stage number and four wall
                // flags. After these come a CPU block and a 154-value map block, each enclosed in
                // its own tag pair, as built by sendGameData.
                setReData(strData, TAG_GAME_RE);
                if(!isDataOverlap(strData)){

                    String[] arrayText = strData.split(TAG_GAME)[1].split(",");

                    for(int i=0; i< 4; i++){

                        DataUnit player = mView.unitData[i];
                        // A 1 kills a slot that is still live here; a 0 never revives a slot
                        // already disconnected.
                        int disconnectFlag = Integer.parseInt(arrayText[i]);	//切断情報

                        if(!player.disconnectFlag){
                            if(disconnectFlag == 1){ 	//切断済みの場合
                                killUnit(player);
                            }
                        }
                    }
                    int stageNum =  Integer.parseInt(arrayText[4]);
                    gb.stageBackNum = stageNum;

                    gb.wallFlag[0] = Integer.parseInt(arrayText[5]);
                    gb.wallFlag[1] = Integer.parseInt(arrayText[6]);
                    gb.wallFlag[2] = Integer.parseInt(arrayText[7]);
                    gb.wallFlag[3] = Integer.parseInt(arrayText[8]);

                    // Splitting on TAG_CPU gives the text before, the CPU block and the text
                    // after, so index 1 is exactly the text between the two markers.
                    String cpuDataList = strData.split(TAG_CPU)[1];
                    mView.setCpuData(cpuDataList);

                    arrayText = strData.split(TAG_MAP)[1].split(",");
                    // Fewer than 154 map values throws, so gb.map and gameDataOkFlag stay
                    // unchanged, although stage, wall and CPU data are already applied.
                    int[] map = new int[154];
                    for(int i =0; i<154; i++){
                        map[i] = Integer.parseInt(arrayText[i]);
                    }

                    gb. map = map;

                    my.gameDataOkFlag = true;
                }
            }






            //ゲームデータレスポンス受信
            else if(strData.indexOf(TAG_GAME_RE) != -1){
                // Acknowledgment of GAME_SEND. Once the matching queued entry is removed, the peer
                // is marked as holding the game data.
                String[] arrayData = strData.split(TAG_IDX);
                arrayData = arrayData[1].split(",");
                int fromIdx = Integer.parseInt(arrayData[0]);
                int delIdx = Integer.parseInt(arrayData[1]);
                DataUnit from = mView.unitData[fromIdx];
                for(int i =0; i < from.sendList.size(); i++){
                    if(from.sendList.get(i).dataIdx == delIdx){
                        from.sendList.remove(i);
                        from.gameDataOkFlag = true ;

                        Log.v("テスト","プレイヤー" + from.idx + from.name + "ゲームデータOK");
                        return;
                    }
                }
            }




            //接続確認
            else if(strData.indexOf(TAG_CHECK) != -1){
                // CHK_SEND only asks for a reply and changes nothing else; in scene 5 it goes
                // unanswered.
                int scene = mView.scene;
                if(scene != 5){
                    setReData(strData, TAG_RE);
                }

            }




            //一般レスポンス
            else if(strData.indexOf(TAG_RE) != -1){
                // Generic acknowledgment: removes the first queued entry for that peer with the
                // acknowledged sequence number; a repeat finds nothing and is ignored.
                String[] arrayData = strData.split(TAG_IDX);
                arrayData = arrayData[1].split(",");
                int fromIdx = Integer.parseInt(arrayData[0]);
                int delIdx = Integer.parseInt(arrayData[1]);
                DataUnit from = mView.unitData[fromIdx];
                for(int i =0; i < from.sendList.size(); i++){
                    if(from.sendList.get(i).dataIdx == delIdx){
                        from.sendList.remove(i);
                        return;
                    }
                }
            }







            //アクション確定
            else if(strData.indexOf(TAG_DO_ACT) != -1){
                // The action list is replaced wholesale. It is cleared, then rebuilt from a count
                // followed by four fields per action (kind, userIdx, slideX, slideY) starting at
                // field 1; for example, a count of 2 uses fields 1-4 and 5-8.
                setReData(strData, TAG_RE);

                if(!isDataOverlap(strData)){
                    List<DataAction> actList = gb.actionList;
                    actList.clear();

                    String[] arrayData = strData.split(TAG_DO_ACT)[1].split(",");
                    int actSize = Integer.parseInt(arrayData[0]);
                    int dataNum = 0;
                    for(int i =0; i<actSize; i++){
                        DataAction act = new DataAction();
                        act.kind = Integer.parseInt(arrayData[dataNum+1]);
                        act.userIdx = Integer.parseInt(arrayData[dataNum+2]);
                        act.slideX = Float.parseFloat(arrayData[dataNum+3]);
                        act.slideY = Float.parseFloat(arrayData[dataNum+4]);
                        actList.add(act);
                        dataNum+=4;
                    }
                    gb.startAction(actList);
                }

            }












            //アクション受信
            else if(strData.indexOf(TAG_ACT) != -1){

                // While an action is running or actions are set, every copy is refused with
                // ACT_NG, and the sequence number is not recorded for duplicate detection.
                if(gb.battleActionFlag || gb.setActionFlag){
                    setReData(strData, TAG_ACT_NG);
                    return;
                }else{

                    String[] arrayData = strData.split(TAG_ACT)[1].split(",");
                    int kind = Integer.parseInt(arrayData[0]);
                    int userIdx = Integer.parseInt(arrayData[1]);
                    float slideX = Float.parseFloat(arrayData[2]);
                    float slideY = Float.parseFloat(arrayData[3]);

                    // Kinds 10 and above get a plain TAG_RE, so the sender's ACT_OK handler, which
                    // zeroes its actVal, runs only for kinds below 10.
                    if(kind >= 10){
                        setReData(strData, TAG_RE);
                    }else{
                        setReData(strData, TAG_ACT_OK);	//アイテム使用以外はACT_OKで返す
                    }

                    if(!isDataOverlap(strData)){

                        //アクション格納
                        DataAction act = new DataAction();
                        act.kind = kind;
                        act.userIdx = userIdx;
                        act.slideX = slideX;
                        act.slideY = slideY;
                        gb.actionList.add(act);

                        DataUnit user = mView.unitData[userIdx];
                        // For kinds below 10 the acting unit is marked as having chosen, and its
                        // action value is zeroed.
                        if(kind<10){	//アイテム以外なら
                            user.actionSelectFlag = true;
                            user.actVal = 0;
                            gb.upDateAct(user, 0);
                        }
                    }
                }
            }





























            //マルチバトル時のアクション受信レスポンス
            else if(strData.indexOf(TAG_ACT_OK) != -1){

                // Our action was accepted. On the matching queued entry, our own actVal is zeroed
                // and refreshed through upDateAct.
                String[] arrayData = strData.split(TAG_IDX)[1].split(",");
                int fromIdx = Integer.parseInt(arrayData[0]);
                int delIdx = Integer.parseInt(arrayData[1]);
                DataUnit from = mView.unitData[fromIdx];
                for(int i =0; i < from.sendList.size(); i++){
                    if(from.sendList.get(i).dataIdx == delIdx){
                        from.sendList.remove(i);

                        my.actVal = 0;
                        gb.upDateAct(my, 0);
                        return;
                    }}
            }





            //アクション拒否
            else if(strData.indexOf(TAG_ACT_NG) != -1){
                // Our action was refused. If an item use is pending (useItemFlag not -1), itemBox
                // resends it; otherwise actionSelectFlag is cleared so a new choice can be made.
                String[] arrayData = strData.split(TAG_IDX)[1].split(",");
                int fromIdx = Integer.parseInt(arrayData[0]);
                int delIdx = Integer.parseInt(arrayData[1]);
                DataUnit from = mView.unitData[fromIdx];
                for(int i =0; i < from.sendList.size(); i++){
                    if(from.sendList.get(i).dataIdx == delIdx){
                        from.sendList.remove(i);
                        int flag = mView.itemBox.useItemFlag;
                        if(flag != -1){
                            Log.v("テスト", "ACT_NG アイテムの為、再送信");
                            mView.itemBox.sendItemAction();
                        }else{
                            my.actionSelectFlag = false;
                        }
                        return;
                    }
                }
            }




            //必殺使用
            else if(strData.indexOf(TAG_SKL_USE) != -1){
                // Skill use goes through the host. The host acknowledges a request and, unless a
                // battle action is running, applies it and rebroadcasts with sendSklUse to every
                // other slot, including the requester, which applies it in the else branch. With
                // battleActionFlag set, the && skips isDataOverlap, so that copy's sequence number
                // is not recorded.
                int userIdx = Integer.parseInt( strData.split(TAG_SKL_USE)[1].split(",")[0]);
                DataUnit user = mView.unitData[userIdx];

                if(mView.hostIdx == mView.myIdx){	//ホストなら
                    setReData(strData, TAG_RE);
                    if(!gb.battleActionFlag && !isDataOverlap(strData)){
                        sendSklUse(user);
                    }
                }else{
                    setReData(strData, TAG_RE);
                    if(!isDataOverlap(strData)){
                        user.sklVal = 0;
                        gb.upDateSkl(user, 0);
                        user.sklUseFlag = true;
                        mView.activity.playBigSE(7);
                    }
                }
            }














            //会話時の受信
            else if(strData.indexOf(TAG_TALK) != -1){
                // Same host round trip as skill use, without the battle-action check: the host
                // shows the talk and rebroadcasts it, and the others show it when the host's copy
                // arrives.
                String[] arrayData = strData.split(TAG_TALK)[1].split(",");
                int userIdx = Integer.parseInt( arrayData[0]);
                int category = Integer.parseInt( arrayData[1]);
                int msgNum =   Integer.parseInt( arrayData[2]);


                if(mView.hostIdx == mView.myIdx){	//ホストなら
                    setReData(strData, TAG_RE);
                    if(!isDataOverlap(strData)){
                        sendTalk(userIdx, category, msgNum);
                    }
                }else{
                    setReData(strData, TAG_RE);
                    if(!isDataOverlap(strData)){
                        mView.activity.playSE(0);
                        mView.msgBox.setTalk(userIdx, category, msgNum);
                    }
                }
            }




            //弱点ボス開始処理
            else if(strData.indexOf(TAG_START_WEAK) != -1){
                // The three boss messages are applied as received, with no host rebroadcast; each
                // copy is acknowledged but applied only once.
                setReData(strData, TAG_RE);

                if(!isDataOverlap(strData)){
                    String[] arrayData = strData.split(TAG_START_WEAK)[1].split(",");
                    gb.weakFlag[0] = Integer.parseInt(arrayData[0]);
                    gb.weakFlag[1] = Integer.parseInt(arrayData[1]);
                }
            }






            //弱点ボス登場処理
            else if(strData.indexOf(TAG_SET_WEAK) != -1){
                setReData(strData, TAG_RE);

                if(!isDataOverlap(strData)){
                    gb.setWeakBoss();
                }
            }



            //弱点ボス終了処理
            else if(strData.indexOf(TAG_DEL_WEAK) != -1){
                setReData(strData, TAG_RE);

                if(!isDataOverlap(strData)){
                    gb.resetWeakBoss();
                }
            }



            //ユニットキル受信
            else if(strData.indexOf(TAG_KILL) != -1){
                setReData(strData, TAG_RE);

                if(!isDataOverlap(strData)){

                    // Arrives from sendUnitKill, which changeHost calls on the host after losing a
                    // slot; the slot is then marked disconnected here as well.
                    int killUnitIdx = Integer.parseInt( strData.split(TAG_KILL)[1].split(",")[0]);
                    DataUnit killUnit = mView.unitData[killUnitIdx];
                    killUnit(killUnit);
                }
            }


            //アイテム完了
            else if(strData.indexOf(TAG_ITEM_OK) != -1){
                // Server reply to useItem; it carries no IDX, so nothing is acknowledged or
                // deduplicated.
                Log.v("テスト", "サーバーからITEM_OK");
                mView.itemBox.setUseItem();
            }

            //アイテム失敗
            else if(strData.indexOf(TAG_ITEM_NG) != -1){
                Log.v("テスト", "サーバーからITEM_NG");
                mView.itemBox.useItemFlag = -1;
            }


            //正体不明
            else{
                Log.v("テスト", "★その他の受信" + strData	);
            }
        }catch(Exception e){
            Log.v("テスト", "受信E = " + strData);
            Log.v("テスト",	"e =" + e);
        }

    }





    //受信セット**IDX
    public boolean isDataOverlap(String stringData){
        // Detects only a repeat of the last sequence number seen from that sender. This suffices
        // because each sender keeps one message in flight per recipient and raises the number by
        // one. Example: recvIdx 6 and packet "...IDX2,7," set recvIdx to 7 and return false; a
        // resend of 7 returns true. recvIdx is shared by every message kind from that sender.
        String[] arrayText = stringData.split(TAG_IDX);
        arrayText = arrayText[1].split(",");
        int fromIdx = Integer.parseInt(arrayText[0]);
        int dataIdx = Integer.parseInt(arrayText[1]);

        boolean overlapFlag = false;
        DataUnit from = mView.unitData[fromIdx];
        if(from.recvIdx != dataIdx){
            from.recvIdx = dataIdx;
        }else{
            overlapFlag = true;
        }
        return overlapFlag;
    }





    //メンバー全員へ送信データセット setData
    public synchronized void setData(String strData){
        // Queues a reliable message. The host queues a separate copy for every live peer, each
        // taking the next sequence number kept on that peer's DataUnit. A non-host queues only for
        // the host, without checking its disconnect flag. For example, slot 1 with host dataIdx 4
        // sending TAG_END_ACT gives "TAG_END_ACT,IDX1,5,".
        int myIdx = mView.myIdx;
        int hostIdx = mView.hostIdx;
        if(myIdx == hostIdx){ 			//ホストなら全員に配る
            // On the host, text that already holds an IDX suffix is cut at its first IDX, so only
            // the new suffix follows the payload.
            if(strData.indexOf(TAG_IDX) != -1){
                strData = strData.split(TAG_IDX)[0];
            }
            for(int i=0; i<4; i++){
                DataUnit player = mView.unitData[i];
                if(i != myIdx && player.userId > 0){
                    if(!player.disconnectFlag){

                        player.dataIdx++;
                        int dataIdx = player.dataIdx;

                        DataSend data = new DataSend();
                        data.text = strData + "," + TAG_IDX+myIdx+","+dataIdx+",";
                        data.ip = player.useIp;
                        data.port = player.portNum;
                        data.dataIdx = dataIdx;
                        data.toIdx = i;
                        player.sendList.add(data);
                    }
                }
            }

        }else{ //でなければホストにのみデータ送信
            DataUnit host = mView.unitData[mView.hostIdx];
            host.dataIdx++;
            int dataIdx = host.dataIdx;

            DataSend data = new DataSend();
            data.text = strData + "," + TAG_IDX+myIdx+","+dataIdx+",";
            data.ip = host.useIp;
            data.port = host.portNum;
            data.dataIdx = dataIdx;
            data.toIdx = host.idx;
            host.sendList.add(data);
        }
    }








    //受信レスポンスセット setReData
    public void setReData(String stringData, String tag){

        // Builds an acknowledgment for the packet's sender: tag, IDX, our slot and the packet's
        // sequence number, plus our relay flag for SYC_RE. For example, slot 0 acknowledging 5
        // with relay on gives "SYC_REIDX0,5,1,". It goes to reList, so it is sent once, and
        // nothing is queued for a disconnected sender.
        String[] arrayText = stringData.split(TAG_IDX);
        arrayText = arrayText[1].split(",");
        int fromIdx = Integer.parseInt(arrayText[0]);
        int delDataIdx = Integer.parseInt(arrayText[1]);
        DataUnit from = mView.unitData[fromIdx];
        if(!from.disconnectFlag){
            DataSend data = new DataSend();
            StringBuilder sb = new StringBuilder();
            sb.append(tag);
            sb.append(TAG_IDX);
            sb.append(mView.myIdx);
            sb.append(",");
            sb.append(delDataIdx);
            sb.append(",");

            if(TAG_SYNC_RE.equals(tag)){
                int flag =0;
                if(from.relayServerFlag){
                    flag = 1;
                }
                sb.append(flag);
                sb.append(",");
            }

            data.text = sb.toString();
            data.ip = from.useIp;
            data.port = from.portNum;
            data.toIdx = from.idx;
            from.reList.add(data);
        }
    }







    //UDP送信＊Send
    private void setUDP(DataSend data){
        // Each call is one attempt. On the attempt after the limit (the 151st, or 226th in scene
        // 2), nothing is sent, the counter restarts at 0 and connectError decides the outcome. The
        // message stays queued, so retries begin again unless the peer is killed.
        data.count++;

        DataUnit to = mView.unitData[data.toIdx];
        int errorCount = SEND_COUNT;
        if(mView.scene == 2){
            errorCount = (int)(errorCount*1.5f);
        }


        if(data.count > errorCount){
            data.count = 0;
            connectError(data);			//送信エラー発生！一定時間送信出来ない場合
        }else{

            String TEXT = data.text;
            String IP = data.ip;
            int PORT = data.port;

            // The text is prefixed with the peer's globalIp and portNum joined by '_' and sent to
            // the server's port 51000; a message already addressed to SERVER_IP is sent as it is.
            if(to.relayServerFlag){
                if(!IP.equals(SERVER_IP)){
                    TEXT = to.globalIp + "_" + to.portNum +"_"+ data.text;
                    IP = SERVER_IP;
                    PORT = 51000;
                }
            }

            sendUDP(TEXT,IP,PORT);
        }
    }


















    /**
     * In scene 2, a failure on a direct route changes nothing here, leaving upDate's relayCount to
     * move unsynced peers to the relay. In other scenes, or when the relay was already in use,
     * changeHost gives up on the peer.
     */
    private void connectError(DataSend sendData){
        Log.d("テスト", "通信エラーデータ" + sendData.text);
        DataUnit to = mView.unitData[sendData.toIdx];

        if(mView.scene != 2 || to.relayServerFlag){	//リレーサーバーからすらも通信不可
            Log.v("テスト", "リレーサーバーでも通信不可" + to.idx + to.name);
            changeHost( to );
        }
    }





    //ホストの変更
    private void changeHost(DataUnit to){
        // The host kills the unreachable slot and tells the rest with sendUnitKill. A non-host
        // kills it locally; if it was the host, the next slot is chosen by stepping past
        // disconnected ones while below 3. Example: host 0 lost, slot 1 disconnected, slot 2 live
        // gives new host 2.
        int  newHost;
        int myIdx  = mView.myIdx;
        int hostIdx = mView.hostIdx;
        if(myIdx == hostIdx){
            killUnit(to);
            sendUnitKill(to.idx);

        }else{
            killUnit(to);
            mView.unitData[myIdx].actionSelectFlag =false;	//アイテム選択ロール
            if( to.idx == hostIdx){
                newHost = hostIdx+1;
                for( ; newHost<3 && mView.unitData[newHost].disconnectFlag; newHost++){
                }

                mView.hostIdx = newHost;
                Log.v("テスト", "新ホスト" + newHost +
                        mView.unitData[newHost].name);




                // A slot that becomes host in scene 2 rebuilds the stage and CPU data and queues
                // GAME_SEND to the remaining live peers.
                if(mView.scene == 2 && myIdx == newHost){
                    mView.battle.createStage();
                    mView.initCpuData();
                    sendGameData();
                }
            }
        }

        // An item use still pending is resent through itemBox after the change.
        int flag = mView.itemBox.useItemFlag;
        if(flag != -1){
            Log.v("テスト", "ホスト変更 アイテム使用中だった為、再送信");
            mView.itemBox.sendItemAction();
        }
    }










    //通信できないユニットを削除する killUnit
    private void killUnit(DataUnit to){
        // Marks the slot dead and disconnected and empties both queues. From then on upDate and
        // setReData skip it, the host's setData queues nothing for it, and no pending message to
        // it is retried.
        Log.v("テスト", "通信切断" + to.name);
        to.hp = 0;
        mView.battle.upDateHp(to, 0);

        to.disconnectFlag = true;
        to.deathFlag = true;

        to.sendList.clear();
        to.reList.clear();
    }











    //-------------------------------------

    private void sendUDP(String sendText,String ip, int port){
        // Sends immediately, bypassing the queues, with the text encoded as UTF-8. Any failure is
        // printed and ignored, so callers never learn of it; this includes an unresolvable host
        // name and a null or closed socket.
        final String DATA = sendText;
        final String IP = ip;
        final int PORT = port;

        try{
            InetAddress inetAddress = InetAddress.getByName(IP);
            byte[] buf;
            buf = DATA.getBytes("UTF-8");
            DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddress, PORT);
            mSocket.send(packet);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }





    /**
     * Copies the socket held by ExApplication into the static field; a null socket is only logged,
     * so sends and receives then fail inside their catch blocks.
     */
    public void copySocket(){
        ExApplication exApplication = (ExApplication)mView.activity.getApplication();
        mSocket =exApplication.getSocket();// 外からもらったソケットを記録
        Log.v("テスト", "本体からソケットコピー");
        if(mSocket == null){
            Log.v("テスト", "ソケットnull  ");
        }

    }












    //受信スタート
    public void ReceiveStart()
    {
        // Each call starts another Receive thread.
        mLoopFlag = true;
        new Receive().start();
    }

    //受信終了
    public void killUDP()
    {
        // Clearing the flag before closing ends the thread cleanly: the blocked receive fails and
        // is printed, and the loop then sees the flag off and stops.
        mLoopFlag = false;
        if(mSocket != null)
            mSocket.close();
        mSocket = null;
    }

    // *リスナ***********************
    class Receive extends Thread
    {
        @Override
        public void run()
        {
            // One 2048-byte buffer is reused for every packet. The text is built from the received
            // length with the platform default charset before receiveData runs, so the next
            // receive may overwrite the buffer.
            byte[] buf = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while(mLoopFlag)
            {
                try {
                    //DatagramPacket型でrecevie(受信)
                    mSocket.receive(packet);
                    int len = packet.getLength();
                    String strData = new String(buf, 0, len);

                    receiveData(strData);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

































































    /**
     * Broadcasts state straight through sendUDP to each live peer, directly or via the relay, with
     * no sequence number or queue. The host sends its own record plus every slot whose userId is
     * not positive, then the count and weakTime; a non-host sends only its own record with count
     * 1. Example: host 0 with slots 2 and 3 at userId 0 sends three records, then
     * "INFO3,<weakTime>,".
     */
    private void sendMyInfo(){
        int myIdx  = mView.myIdx;
        int hostIdx  = mView.hostIdx;
        StringBuilder sb = new StringBuilder();
        sb.append(TAG_INFO);
        if(myIdx == hostIdx){
            //ホストの場合 自分とCPUの情報を送る
            int unitDataNum = 0;
            for(DataUnit unit: mView.unitData){
                if(unit.idx == myIdx || unit.userId <= 0){
                    sb.append(createInfoData(unit));
                    unitDataNum++;
                }
            }
            sb.append(TAG_INFO);
            sb.append(unitDataNum);
            sb.append(",");
            sb.append(mView.battle.weakTime);
            sb.append(",");

        }else{
            DataUnit my = mView.unitData[myIdx];
            sb.append(createInfoData(my));
            sb.append(TAG_INFO);
            sb.append(1);
            sb.append(",");
        }

        for(DataUnit player :  mView.unitData){
            //相手に送信
            if(player.idx != myIdx && player.userId > 0){
                if(!player.disconnectFlag){

                    if(player.relayServerFlag){
                        sendUDP(player.globalIp + "_" + player.portNum + "_"+ sb.toString(), SERVER_IP, 51000);
                    }else{
                        sendUDP(sb.toString(), player.useIp, player.portNum);
                    }
                }
            }
        }
    }







    /**
     * Writes the 10 comma-terminated fields that receiveData reads at stride 10. The arrow angle
     * and scales are written even when the flag is 0, so the stride never changes.
     */
    private String createInfoData(DataUnit unit){
        StringBuilder sb = new StringBuilder();

        sb.append(unit.idx);
        sb.append(",");
        sb.append(unit.hp);
        sb.append(",");
        sb.append(unit.actVal);
        sb.append(",");
        sb.append(unit.sklVal);
        sb.append(",");
        sb.append(unit.pos.x);
        sb.append(",");
        sb.append(unit.pos.y);
        sb.append(",");

        if(unit.arrowFlag){
            sb.append("1,");
        }else{
            sb.append("0,");
        }

        sb.append(unit.arrowAngle);
        sb.append(",");
        sb.append(unit.arrowScaleX);
        sb.append(",");
        sb.append(unit.arrowScaleY);
        sb.append(",");

        return sb.toString();
    }




    /**
     * Queues SYC_SEND to every other slot with a positive userId, from host and non-host alike and
     * without checking disconnectFlag. It uses the same per-peer sequence counter as setData, and
     * each peer answers with SYC_RE carrying its relay flag.
     */
    public void sendSync(){
        int myIdx  = mView.myIdx;
        int dataIdx,i;
        DataUnit player ;

        for(i=0; i<4; i++){
            player = mView.unitData[i];
            if(i != myIdx && player.userId > 0){
                player.dataIdx++;
                dataIdx = player.dataIdx;

                DataSend data = new DataSend();
                data.text = TAG_SYNC + ","+TAG_IDX+myIdx+","+dataIdx+",";
                data.ip = player.useIp;
                data.port = player.portNum;
                data.dataIdx = dataIdx;
                data.toIdx = i;
                player.sendList.add(data);
            }
        }
    }






    /**
     * Fields kind, userIdx, x and y are written in the order receiveData reads them; the receiver
     * answers with ACT_OK, TAG_RE or ACT_NG.
     */
    public void sendAction(int kind, int userIdx,float x,float y){
        String textData = TAG_ACT + kind + "," + userIdx + "," + x + "," + y;
        setData(textData);
    }



    /**
     * Writes the count first, then four fields per action, matching the TAG_DO_ACT parser; an
     * empty list sends count 0, leaving receivers with an empty action list when startAction runs.
     */
    public void sendDoAction(List<DataAction> actList){
        int size = actList.size();
        StringBuilder sb = new StringBuilder();

        sb.append(TAG_DO_ACT);
        sb.append(size);
        sb.append(",");
        for(DataAction act: actList){
            sb.append(act.kind);
            sb.append(",");
            sb.append(act.userIdx);
            sb.append(",");
            sb.append(act.slideX);
            sb.append(",");
            sb.append(act.slideY);
            sb.append(",");
        }

        setData(sb.toString());
    }






    /**
     * The host applies the effect locally before broadcasting. A non-host only asks the host,
     * which applies it and rebroadcasts, so every slot, including the requester, applies it on the
     * host's copy.
     */
    public void sendSklUse(DataUnit user){
        if(mView.hostIdx  == mView.myIdx){
            user.sklVal  = 0;
            mView.battle.upDateSkl(user, 0);
            user.sklUseFlag = true;
            mView.activity.playBigSE(7);
        }
        String textData = TAG_SKL_USE + user.idx;
        setData(textData);
    }







    public void sendUnitKill(int killUnitIdx){
        String textData = TAG_KILL + killUnitIdx;
        setData(textData);
    }




    /**
     * The text is sent as given, without IDX, to the server's port 55554. upDate sends one such
     * message per call, oldest first, and receiveData handles the reply through the item tags.
     */
    public synchronized void useItem(String textData){
        DataSend data = new DataSend();
        data.text = textData;
        data.ip = SERVER_IP;
        data.port = 55554;
        sendServerList.add(data);
        Log.v("テスト","サーバーリストへ追加した");
    }



    /**
     * Same host round trip as sendSklUse: the host shows the talk before broadcasting, and a
     * non-host shows it only when the host's copy comes back.
     */
    public void sendTalk(int userIdx, int category, int msgNum){
        if(mView.hostIdx == mView.myIdx){	//ホストなら
            mView.activity.playSE(0);
            mView.msgBox.setTalk(userIdx, category, msgNum);
        }


        String textData = TAG_TALK + userIdx +","+category+"," + msgNum;
        setData(textData);
    }



    /**
     * Receivers store the two values into weakFlag[0] and weakFlag[1].
     */
    public void sendStartWeak(int flag0, int flag1){
        String textData = TAG_START_WEAK + flag0 + "," + flag1;
        setData(textData);
    }



    public void sendSetWeak(){
        String textData = TAG_SET_WEAK;
        setData(textData);
    }



    public void sendResetWeak(){
        String textData = TAG_DEL_WEAK;
        setData(textData);
    }






    /**
     * Builds the GAME_SEND layout that receiveData parses. It writes a 0 or 1 per slot for
     * disconnect, stageBackNum and four wall flags. Then come cpuDataList between TAG_CPU markers
     * and the 154 map values between TAG_MAP markers. Disconnected slots are sent as 1, so
     * receivers kill them too.
     */
    public void sendGameData(){
        StringBuilder sb = new StringBuilder();
        sb.append(TAG_GAME);

        for(int i=0; i<4; i++){
            DataUnit player = mView.unitData[i];
            if(!player.disconnectFlag){
                sb.append("0");
                sb.append(",");
            }else{
                sb.append("1");
                sb.append(",");
            }
        }

        sb.append(mView.battle.stageBackNum);
        sb.append(",");
        for(int i=0; i<4; i++){
            sb.append(mView.battle.wallFlag[i]);
            sb.append(",");
        }

        sb.append(TAG_CPU);
        sb.append(mView.cpuDataList);
        sb.append(TAG_CPU);

        sb.append(TAG_MAP);
        for(int i=0; i<154; i++){
            sb.append(mView.battle.map[i]);
            sb.append(",");
        }
        sb.append(TAG_MAP);

        setData(sb.toString());
    }



    /**
     * Receivers set endActionFlag on the sending slot.
     */
    public void sendEndAction(){
        setData(TAG_END_ACT);
    }


    /**
     * Receivers clear stopGageFlag.
     */
    public void sendUpOk(){
        setData(TAG_UP_OK);
    }


}
