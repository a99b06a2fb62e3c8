/*
 * Runs a text-over-UDP protocol between two battle peers, with a relay server as a fallback route.
 * Outgoing messages are tagged, given an IDX sequence number by setData and queued in sendList,
 * and upDate sends the head again on every call until the receiver answers with a reply tag
 * carrying the same number. A Receive thread reads datagrams and passes them to receiveData, which
 * picks a branch by tag, queues replies through setReData and applies the payload to the
 * BattleView state. upDate, receiveData, setData, setReData and useItem are synchronized on the
 * instance, so the receive thread and the caller of upDate take turns on the lists and counters.
 * copySocket must run before ReceiveStart or any send, because mSocket is static and starts null.
 */
package jp.peldavio.crash;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.ExApplication;

public class LibUDP {
    /**
     * Messages waiting for acknowledgement, oldest first. upDate resends only the head, and only a
     * matching reply in receiveData removes an entry, so one unanswered message holds back
     * everything queued behind it.
     */
    List<DataSend> sendList = new ArrayList<DataSend>();
    /**
     * Replies built by setReData. Each one is sent once and then removed, with no acknowledgement,
     * because a lost reply is recovered when the peer resends its own message.
     */
    List<DataSend> reList = new ArrayList<DataSend>();
    /**
     * Messages addressed to the relay server, such as item use. They are sent ahead of all peer
     * traffic, one per upDate call, and are dropped after a single send.
     */
    List<DataSend> sendServerList = new ArrayList<DataSend>();

    private BattleView mView;//通信上、クラッシュに必要な Viewクラス
    private boolean mLoopFlag;                            // UDP受信用スレッドの終了フラグ
    /**
     * Static, so it is shared by every LibUDP. killUDP closes it and sets it to null for all of
     * them until copySocket runs again.
     */
    private static DatagramSocket mSocket;            // ソケットクラス
    /**
     * Raised by setData before use, so the first queued message carries 1. sendUpdate reads it
     * right after setData to learn the index of the UPDATE it just queued.
     */
    private int mDataIdx;                                // 送信するデータのID用
    /**
     * Index of the last message that setReData answered. A change means fresh data arrived, and
     * the disconnect counters are reset.
     */
    private int mReIdx;
    /**
     * Index of the last message accepted by isDataOverlap. Only a direct repeat is caught: with 5
     * and then 5 the second is dropped, but with 5, 6 and then 5 the third is accepted.
     */
    private int mRecvIdx;
    private int mRelayCount;                        //リレーサーバーに切り替え用のカウント
    /**
     * Counts upDate calls during a stall in which the activity reports no connection. errorEnd
     * blames the opponent only while this is zero.
     */
    private int connectErrorCount;                    //接続エラー回数カウント
    private boolean serverConnectOk;            //サーバーとの接続を確認済みならtrue
    private boolean mRelayServerFlag;            //リレーサーバーに切り替え
    private boolean mChangePortFlag;            //ポートの切り替え込みならtrue
    /**
     * Once set by errorEnd, upDate does nothing more. No code here clears it.
     */
    private boolean errorEnd;
    /**
     * Counts idle upDate calls in battle. Any acknowledgement, or any new incoming index in
     * setReData, sets it back to zero.
     */
    int stopConnectCount;                //通信途切れカウント

    //------------------------------------------------------------
    //リレーサーバー設定
    static final String SERVER_IP = ExApplication.serverIp("203.0.113.17");             //リレーサーバーIP

    //------------------------------------------------------------
    //タグ情報

    //------------------------------------------------------------
    //通信最終確認に利用するタグ
    private static final String TAG_CHECK = "CHK_SEND";    //udp送信先の生存確認
    /**
     * receiveData tests this tag last, so it takes effect only when the datagram has none of the
     * other tags.
     */
    private static final String TAG_CONNECT_OK = "udp_recv_ok";    //udpの受信確認済み(サーバーの受信設定を確認）

    //------------------------------------------------------------
    //大分類タグ
    private static final String TAG_SYNC = "SYC_SEND";        //ユニット情報同期用タグ
    private static final String TAG_UPDATE = "UPDATE";        //ユニット情報更新用タグ
    private static final String TAG_ACT = "ACT_SEND";        //行動選択同期用タグ
    static final String TAG_MOTION = "TAG_MOTION";        //プレイヤスキルモーション同期タグ
    static final String TAG_SIM_MOTION = "TAG_SIM_MOTION";    //複数プレイヤのモーション同期タグ
    private static final String TAG_SKL_USE = "SKL_SEND";    //スキル使用同期タグ
    static final String TAG_TALK = "TAG_TALK";            //チャットデータ同期タグ

    /**
     * The two item tags are matched anywhere in the text. They are tested after every peer tag.
     */
    private static final String TAG_ITEM_OK = ":ok,:";            //アイテムを使用
    private static final String TAG_ITEM_NG = ":ng,:";            //使用できない アイテムを使用

    //------------------------------------------------------------
    //返答タグ
    private static final String TAG_SYNC_RE = "SYC_RE";    //SYNCの確認用返答タグ
    private static final String TAG_UP_OK = "UP_OK";        //UPDATEの確認用返答タグ
    private static final String TAG_ACT_OK = "ACT_OK";        //ACTの確認用返答タグ
    private static final String TAG_ACT_NG = "ACT_NG";        //ACTの確認用返答タグ
    private static final String TAG_ITEM_ACT_OK = "ACT_ITEM_OK";//ACTの確認用返答タグ
    private static final String TAG_SKL_OK = "SKL_RE";        //SKL_USEの確認用返答タグ
    private static final String TAG_RE = "TAG_RE";            //TAG_SYNCの確認用返答タグ

    //------------------------------------------------------------
    //分類用
    private static final String TAG_IDX = "IDX";                //簡略化などで使用
    private static final String TAG_MAP = "MAP";                //マップデータ同期用のカテゴリ分別用

    //------------------------------------------------------------
    //送信時の設定
    private static final int SEND_COUNT = 300;                 //接続エラーとするまでの再送回数

    //--------------------------------------------------------------
    //初期化
    public LibUDP(BattleView view) {
        // The view supplies the scene, the unit data, the battle state and the activity. Nothing
        // else is ready until copySocket is called.
        mView = view;
    }

    //--------------------------------------------------------------
    //メインの生成時にアプリ内で使用してるUDPソケットをコピー
    public void copySocket() {
        ExApplication exApplication = (ExApplication) mView.activity.getApplication();
        // Overwrites the static socket for every instance with the one the application object
        // holds.
        mSocket = exApplication.getSocket();
    }

    //--------------------------------------------------------------
    //UDPデータ受信スレッド
    class Receive extends Thread {
        /**
         * Loops while mLoopFlag is set and blocks in receive. The same buffer and packet are
         * reused, so each datagram is turned into a String before the next receive. Datagrams
         * longer than 2048 bytes are cut to the buffer size.
         */
        @Override
        public void run() {
            byte[] buf = new byte[2048];
            //受信用パケットの生成
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (mLoopFlag) {
                try {
                    //受信待ちの状態になる
                    mSocket.receive(packet);
                    //受信データを文字列に変換
                    int len = packet.getLength();
                    // Only the first len bytes belong to this datagram.
                    String strData = new String(buf, 0, len);
                    receiveData(strData);
                } catch (Exception e) {
                    // The loop goes on after an error. After killUDP, the close makes receive
                    // throw, and the cleared flag then ends the loop.
                    e.printStackTrace();
                }
            }
        }
    }

    //--------------------------------------------------------------
    //ソケット受信開始
    public void ReceiveStart() {
        mLoopFlag = true;

        // Every call starts another thread, and all of them read from the shared socket.
        Receive r = new Receive();
        r.start();
    }

    //--------------------------------------------------------------
    //ソケット受信の停止フラグを立てる
    public void ReceiveStop() {
        // A thread blocked in receive keeps waiting until a datagram arrives or the socket is
        // closed.
        mLoopFlag = false;
    }

    //--------------------------------------------------------------
    //送信を行う共通メソット
    //ただしロスト時の再送の為、UDPパケットも生成
    public synchronized void upDate() {
        // An exception in any step is logged and the rest of this call is skipped. The next call
        // starts from the top again.
        try {
            if (!errorEnd) {
                //---------------------------------------------------
                //通信状況を確認
                int scene = mView.scene;
                //CPU戦でなければオンライン
                boolean gestFlag = mView.cpuBattle ? false : true;

                //---------------------------------------------------
                //バトル開始前、同期できないまま90回を超えたらリレーに変える
                if (scene == 2 && gestFlag && !mView.firstSyncFlag && !mRelayServerFlag) {
                    // This count advances only before battle, in online play, before the first
                    // SYNC is acknowledged and while the link is still direct. On the 91st such
                    // call the link switches to relay.
                    mRelayCount++;
                    if (mRelayCount > 90) {
                        // The counters and the server check are reset so the relay route starts
                        // fresh. From now on sendUDP wraps every peer message.
                        stopConnectCount = 0;
                        connectErrorCount = 0;
                        serverConnectOk = false;
                        mRelayServerFlag = true;
                        Log.v("テスト", "リレーに切り替える");
                    }
                }

                //-------------------------------------------------------------
                //サーバー宛てのデータ送出を行う（アイテム使用など）
                if (sendServerList.size() > 0) {
                    DataSend data = sendServerList.get(0);

                    // Only the head is sent in this call, and it is removed without waiting for
                    // any answer. When a server message is sent, no peer traffic goes out in the
                    // same call.
                    sendUDP(data);
                    sendServerList.remove(0);
                    //---------------------------------------------------------
                    //通常の送信処理
                } else {
                    //バトル処理がない状態が続く場合（通信途切れ）は接続画像を表示
                    boolean flag = false;
                    // The count rises only during online battle (scene 3) while no battle action
                    // is running. connectImgFlag is worked out again on every call, so the image
                    // shows only from the 31st idle call onward.
                    if (gestFlag && scene == 3 && !mView.battle.battleActionFlag) {
                        stopConnectCount++;
                        if (stopConnectCount > 30) flag = true;
                    }
                    mView.connectImgFlag = flag;
                    //---------------------------------------------------------
                    //通信途切れが続く場合の確認
                    if (stopConnectCount > 30 && scene == 3) {
                        //もし通信していない場合はエラーカウントに加算
                        if (!mView.activity.isConnect() && stopConnectCount % 1 == 0) {
                            connectErrorCount++;
                            Log.v("テスト", "通信不可加算★★");
                        } else if (stopConnectCount == 60 || stopConnectCount == 100) {
                            Log.v("テスト", "サーバーへ確認");
                            checkConnect();
                        }
                    }

                    //---------------------------------------------------------
                    //ホストとゲストで送信の優先順位が異なる
                    if (mView.hostFlag) {
                        //->送信予約の,レスポンスのみの再送信する
                        if (reList.size() > 0) {
                            // Pending replies come before the host's own messages.
                            for (int i = 0; i < reList.size(); i++) {
                                //リストからリクエストデータを取り出し送信
                                sendUDP(reList.get(i));
                                reList.remove(i);
                            }
                        } else if (sendList.size() > 0) {
                            // The head stays in the list. sendUDP counts each attempt, and the
                            // entry is sent again on every call until it is acknowledged.
                            sendUDP(sendList.get(0));

                        } else {
                            if (gestFlag && scene == 3 && !mView.battle.battleActionFlag) {
                                // UPDATE is queued only when there are no replies to send and no
                                // message is waiting. setData queues it, so it goes out on a later
                                // call.
                                sendUpdate();
                            }
                        }
                    } else {
                        //A.送信待機している対象を再送信する

                        if (sendList.size() > 0) {
                            // The guest gives its own pending message priority, and replies go out
                            // only when sendList is empty.
                            sendUDP(sendList.get(0));
                        } else {
                            //B.返信リストを送信する
                            for (int i = 0; i < reList.size(); i++) {
                                //リストからリクエストデータを取り出し送信
                                sendUDP(reList.get(i));
                                reList.remove(i);
                            }

                            // While the stall goes on, a CHK_SEND is queued at counts 15, 30, 45
                            // and so on. The TAG_RE reply to it sets stopConnectCount back to
                            // zero.
                            if (stopConnectCount > 14 && stopConnectCount % 15 == 0 && scene == 3) {
                                setData(TAG_CHECK);
                                Log.v("テスト", "SYNC送信");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("テスト", "UDP更新" + e);
        }
    }

    //--------------------------------------------------------------
    //UDPの送信処理
    private void sendUDP(DataSend data) {
        // The attempt count lives on the DataSend. Entries made fresh for each send, such as
        // replies and server checks, are always on attempt 1.
        data.count++;

        int ERROR = SEND_COUNT;
        if (mView.scene == 2) ERROR = (int) (SEND_COUNT * 1.5f);

        //サーバー接続エラー
        if (data.count > ERROR) {
            data.count = 0;
            connectError(data);
        } else {
            sendUDP(data.text, data.ip, data.port);
        }
    }

    //--------------------------------------------------------------
    //リレーサーバーから相手に転送してもらう仕様について
    private void sendUDP(String sendText, String ip, int port) {

        //もしリレーサーバーに転送してもらうなら
        if (mRelayServerFlag && !ip.equals(SERVER_IP)) {
            // In relay mode the opponent's globalIp and port go in front of the text. For example,
            // with port 40000, "SKL_SEND,IDX7," becomes "<globalIp>_40000_SKL_SEND,IDX7,", and the
            // packet goes to SERVER_IP on port 51000 instead of to useIp.
            DataUnit enemy = mView.unitData[1];
            //相手のアドレスとポートを先頭に付けてリレーサーバーへ送信
            sendText = enemy.globalIp + "_" + enemy.port + "_" + sendText;
            ip = SERVER_IP;
            port = 51000;
        }
        String DATA = sendText;
        String IP = ip;
        int PORT = port;

        try {
            //送信用パケットの生成
            //1送信先IPを変換
            InetAddress inetAddress;
            inetAddress = InetAddress.getByName(IP);
            //2送信データをバイトへ変換
            byte[] buf = DATA.getBytes("UTF-8");
            DatagramPacket packet
                    = new DatagramPacket(buf, buf.length, inetAddress, PORT);

            // Any failure here, including a null or closed socket, is printed and the packet is
            // lost for this attempt. Entries still in sendList are retried on later calls.
            mSocket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------
    //クライアントが相手を認識できない時の処理
    private void connectError(DataSend sendData) {
        // In scene 2 on a direct link this does nothing. The message keeps being retried, and
        // mRelayCount can still switch the link to relay.
        if (mView.scene != 2 || mRelayServerFlag) {
            Log.v("テスト", "リレーサーバーでも通信不可");
            errorEnd();
        }
    }

    //--------------------------------------------------------------
    //ソケット受信の停止フラグを立てる
    public void stopUDP() {
        // Same effect as ReceiveStop. The socket stays open.
        mLoopFlag = false;
    }

    //--------------------------------------------------------------
    //受信を止めてソケットを閉じる
    public void killUDP() {
        // The flag is cleared before the socket is closed, so the receive thread, woken by the
        // exception from the close, sees the flag and leaves its loop.
        mLoopFlag = false;
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    //--------------------------------------------------------------
    //受信時の処理
    //--------------------------------------------------------------
    //UDPの受信処理
    private synchronized void receiveData(String strData) throws Exception {
        // The first tag found, in the order of this chain, decides the branch, and the other tags
        // are not tested. A parse error is logged and the datagram is ignored. Payload fields are
        // read as strData.split(tag)[1].split(","). For example, "ACT_SEND0,1.5,2.0,IDX7," gives
        // 0, 1.5, 2.0 and IDX7.
        try {
            Log.v("テスト", "受信 =" + strData);

            DataUnit my = mView.unitData[0];
            DataUnit enemy = mView.unitData[1];

            //--------------------------------------------------------------
            //SYCデータ
            if (strData.indexOf(TAG_SYNC) != -1) {

                //-------------------------------------------------
                //返答用タグの作成 ※常に返す
                setReData(strData, TAG_SYNC_RE);

                //---------------------------------------------------------------
                //ポートがまだ切り替えてないなら、ポートの切り替えを行う
                if (!mChangePortFlag) {
                    // Only when the text after IDX has a second comma field, such as
                    // "IDX5,40001_x", is the number before the first underscore (here 40001) taken
                    // as the peer's port, and 0 keeps the old port. A plain "IDX5," has one field,
                    // so later SYNCs keep being checked.
                    String[] arrayData = strData.split(TAG_IDX)[1].split(",");
                    Log.v("テスト", "ポート切り出し" + arrayData.length);
                    if (arrayData.length > 1) {
                        String[] arrData = arrayData[1].split("_");
                        int changePort = Integer.parseInt(arrData[0]);

                        if (changePort != 0) enemy.port = changePort;

                        mChangePortFlag = true;
                    }
                }

                //----------------------------------------------------------------
                //SYNC情報の取得とセット
                //すでに取得済みであれば除外
                if (!isDataOverlap(strData)) {
                    // The fields after SYC_SEND are the stage number and then four wall values.
                    // The map is the text between the two MAP markers and must hold the 154 values
                    // written by sync.
                    String[] arrayText = strData.split(TAG_SYNC)[1].split(",");
                    int stageNum = Integer.parseInt(arrayText[0]);

                    //-------------------------------------------
                    //ホストでなければステージと壁情報とマップ情報取得
                    if (!mView.hostFlag) {
                        mView.battle.stageBackNum = stageNum;

                        //-------------------------------------------------------------
                        //壁の情報
                        mView.battle.wallFlag[0] = Integer.parseInt(arrayText[1]);
                        mView.battle.wallFlag[1] = Integer.parseInt(arrayText[2]);
                        mView.battle.wallFlag[2] = Integer.parseInt(arrayText[3]);
                        mView.battle.wallFlag[3] = Integer.parseInt(arrayText[4]);

                        String[] arrStrMap = strData.split(TAG_MAP)[1].split(",");
                        int[] map = new int[154];
                        for (int i = 0; i < 154; i++) {
                            map[i] = Integer.parseInt(arrStrMap[i]);
                        }
                        mView.battle.map = map;
                    }

                    // Set on both sides when the first new SYNC arrives, even though the host
                    // ignores the payload.
                    mView.enemyDataFlag = true;
                }

                //------------------------------------------------------------
                //大分類SYNCデータ確認用タグ
            } else if (strData.indexOf(TAG_SYNC_RE) != -1) {
                //------------------------------------------------
                //相手から返答があったのでカウントをリセット
                stopConnectCount = 0;
                // The reply has the form "SYC_RE5,1,": the index, then 1 when the peer is using
                // the relay.
                connectErrorCount = 0;
                serverConnectOk = false;

                String[] arrayData = strData.split(TAG_SYNC_RE)[1].split(",");
                int delIdx = Integer.parseInt(arrayData[0]);
                int relayFlag = Integer.parseInt(arrayData[1]);

                for (int i = 0; i < sendList.size(); i++) {
                    DataSend sendData = sendList.get(i);
                    //中の返信テキストを削除
                    if (sendData.dataIdx == delIdx) {

                        sendList.remove(i);

                        //最初の接続は返答があればインターバルなしで突入
                        if (mView.scene == 2) mView.firstSyncFlag = true;


                        //リレーサーバーか否か
                        if (relayFlag == 1) {
                            Log.v("テスト", "相手がリレー");
                            // If the peer is on the relay, this side switches as well, so both
                            // route through the same server.
                            mRelayServerFlag = true;
                        }
                        return;
                    }
                }

                //- - - - - - - - - - - - - - - - - - - - - -
                //プレイヤの実際の行動をセット
            } else if (strData.indexOf(TAG_ACT) != -1) {
                //すでにカーソルがセットされているなら除外
                if (mView.battle.battleActionFlag) {
                    // This side is already running a battle action, so ACT_NG tells the sender to
                    // clear its cursor or resend its item.
                    setReData(strData, TAG_ACT_NG);
                } else {
                    String[] arrayText = strData.split(TAG_ACT)[1].split(",");
                    int kind = Integer.parseInt(arrayText[0]);
                    float x = Float.parseFloat(arrayText[1]);
                    float y = Float.parseFloat(arrayText[2]);

                    //- - - - - - - - - - - - - - - - - - - - -
                    //ACTデータを返信
                    if (kind >= 2) setReData(strData, TAG_ITEM_ACT_OK);
                    else setReData(strData, TAG_ACT_OK);

                    //- - - - - - - - - - - - - - - - - - - - -
                    //データの重複確認
                    if (!isDataOverlap(strData)) {
                        //-----------------------------------------
                        //データのセット
                        DataAction act = new DataAction();
                        act.kind = kind;
                        // Index 1 is the opponent in unitData.
                        act.userIdx = 1;
                        act.slideX = x;
                        act.slideY = y;
                        mView.battle.actionList.add(act);

                        //--------------------------------------
                        //actionがアイテムの時はアクション値がないので減少しない
                        if (kind < 2) {
                            //-----------------------------------------
                            //相手のアクション値を0にリセット
                            enemy.actVal = 0;
                            mView.battle.upDateAct(enemy, enemy.actVal);
                        }

                        //----------------------------------------
                        //カーソル表示をfalseに
                        enemy.actionSelectFlag = false;
                    }
                }

                //- - - - - - - - - - - - - - - - - - - - - -
                //ACTデータ用の確認
            } else if (strData.indexOf(TAG_ACT_OK) != -1) {

                // The action value is spent only once the peer confirms the action, not when it is
                // sent.
                String[] arrayData = strData.split(TAG_ACT_OK)[1].split(",");
                int delIdx = Integer.parseInt(arrayData[0]);

                for (int i = 0; i < sendList.size(); i++) {
                    DataSend sendData = sendList.get(i);
                    //中の返信テキストを削除
                    if (sendData.dataIdx == delIdx) {
                        sendList.remove(i);
                        //-------------------------------------------------------
                        //送信データのアクション値を0にセット
                        my.actVal = 0;
                        mView.battle.upDateAct(my, my.actVal);
                        return;
                    }
                }

                //- - - - - - - - - - - - - - - - - - - - - -
                //ACTデータ用の失敗　すでに相手がカーソル中
            } else if (strData.indexOf(TAG_ACT_NG) != -1) {
                String[] arrayData = strData.split(TAG_ACT_NG)[1].split(",");
                int delIdx = Integer.parseInt(arrayData[0]);

                for (int i = 0; i < sendList.size(); i++) {
                    DataSend sendData = sendList.get(i);
                    //中の返信テキストを削除
                    if (sendData.dataIdx == delIdx) {
                        sendList.remove(i);

                        //-----------------------------------------------
                        //アイテムのACTデータ用
                        if (mView.itemBox.useItemFlag != -1) {
                            Log.v("テスト", "ACT_NG アイテムの為、再送信");
                            mView.itemBox.sendItemAction();

                            //-----------------------------------------------
                            //通常の使えなかった場合
                        } else {
                            //アクションカーソルを消す
                            my.actionSelectFlag = false;
                        }
                        return;
                    }
                }

                //- - - - - - - - - - - - - - - - - - - - - -
                //ACTデータ確認用タグ（アイテムの場合）
            } else if (strData.indexOf(TAG_ITEM_ACT_OK) != -1) {
                String[] arrayData = strData.split(TAG_ITEM_ACT_OK)[1].split(",");
                int delIdx = Integer.parseInt(arrayData[0]);

                for (int i = 0; i < sendList.size(); i++) {
                    DataSend sendData = sendList.get(i);
                    //中の返信テキストを削除
                    if (sendData.dataIdx == delIdx) {
                        // For item actions only the entry is removed, and the action value is left
                        // unchanged.
                        sendList.remove(i);
                        return;
                    }
                }

                //- - - - - - - - - - - - - - - - - - - - - -
                //TAG_MOTIONデータ
            } else if (strData.indexOf(TAG_MOTION) != -1) {
                //返信タグ付け
                setReData(strData, TAG_RE);

                //データの重複確認
                if (!isDataOverlap(strData)) {
                    // The fields are kind, user, slideX and slideY. The user index is swapped
                    // because the sender's 0 is this side's 1; any value other than 0 becomes 0.
                    // For example, "TAG_MOTION4,0,1.0,2.0,IDX9," gives kind 4 for user 1.
                    String[] arrayText = strData.split(TAG_MOTION)[1].split(",");
                    DataAction cmdData = new DataAction();
                    cmdData.kind = Integer.parseInt(arrayText[0]);
                    int userIdx = Integer.parseInt(arrayText[1]);
                    userIdx = userIdx == 0 ? 1 : 0;
                    cmdData.userIdx = userIdx;
                    cmdData.slideX = Float.parseFloat(arrayText[2]);
                    cmdData.slideY = Float.parseFloat(arrayText[3]);
                    mView.battle.setAction(cmdData);
                }

                //- - - - - - - - - - - - - - - - - - - - - -
                //１度に複数のプレイヤがモーションを取得する場合
            } else if (strData.indexOf(TAG_SIM_MOTION) != -1) {

                //返信タグ付け
                setReData(strData, TAG_RE);

                if (!isDataOverlap(strData)) {
                    // Two records of four fields each, at positions 0 to 3 and 4 to 7. Each user
                    // index is swapped, and both records are applied together.
                    String[] arrayText = strData.split(TAG_SIM_MOTION)[1].split(",");

                    //-------------------------------------
                    //A
                    DataAction cmdA = new DataAction();
                    cmdA.kind = Integer.parseInt(arrayText[0]);
                    int userIdx = Integer.parseInt(arrayText[1]);
                    userIdx = userIdx == 0 ? 1 : 0;
                    cmdA.userIdx = userIdx;
                    cmdA.slideX = Float.parseFloat(arrayText[2]);
                    cmdA.slideY = Float.parseFloat(arrayText[3]);

                    //-------------------------------------
                    //B
                    DataAction cmdB = new DataAction();
                    cmdB.kind = Integer.parseInt(arrayText[4]);
                    userIdx = Integer.parseInt(arrayText[5]);
                    userIdx = userIdx == 0 ? 1 : 0;
                    cmdB.userIdx = userIdx;
                    cmdB.slideX = Float.parseFloat(arrayText[6]);
                    cmdB.slideY = Float.parseFloat(arrayText[7]);

                    mView.battle.setSimAction(cmdA, cmdB);
                }

                //- - - - - - - - - - - - - - - - - - - - - - -
                //更新情報の更新
            } else if (strData.indexOf(TAG_UPDATE) != -1) {
                //バトルのみに更新する
                if (mView.scene >= 3 && !mView.battle.battleActionFlag) {
                    //データの確認を送信
                    setReData(strData, TAG_UP_OK);
                    //--------------------------------------------
                    //まだ取得してないデータなら値をセット
                    if (!isDataOverlap(strData)) {
                        //--------------------------
                        //データの分割
                        String[] arrayData = strData.split(TAG_UPDATE)[1].split(",");
                        //相手
                        enemy.hp = Integer.parseInt(arrayData[0]);
                        enemy.actVal = Float.parseFloat(arrayData[1]);
                        enemy.sklVal = Float.parseFloat(arrayData[2]);
                        //自身
                        my.hp = Integer.parseInt(arrayData[3]);
                        // While the player is choosing an action, the local action and skill
                        // values are kept and not overwritten by the peer's copy.
                        if (my.actionSelectFlag == false) {
                            my.actVal = Float.parseFloat(arrayData[4]);
                            my.sklVal = Float.parseFloat(arrayData[5]);
                        }
                        //カーソル
                        int flag = Integer.parseInt(arrayData[6]);
                        // With flag 1, fields 7 to 9 are the arrow and rimitTime moves to field
                        // 10. Otherwise rimitTime is field 7. This layout needs the data from
                        // getArrorData to arrive as comma-separated fields after sklVal1.
                        if (flag == 1) {
                            float angle = Float.parseFloat(arrayData[7]);
                            float scaleX = Float.parseFloat(arrayData[8]);
                            float scaleY = Float.parseFloat(arrayData[9]);

                            mView.battle.setEnemyArrow(angle, scaleX, scaleY);
                            mView.battle.rimitTime = Integer.parseInt(arrayData[10]);
                        } else {
                            mView.battle.delEnemyArrow();
                            mView.battle.rimitTime = Integer.parseInt(arrayData[7]);
                        }

                        //-----------------------------------------------------------
                        //ゲスト側の更新処理
                        mView.battle.gestUpDate();
                    }

                    //------------------------------------------------------------------
                    //バトル行動中ならUPDATEデータは確認用のみ
                } else {
                    // Before battle, or while an action is running, a plain TAG_RE is sent
                    // instead. The sender then removes its entry without running hostUpDate or the
                    // arrow code.
                    setReData(strData, TAG_RE);
                }

                //UPDATE用データ確認タグ
            } else if (strData.indexOf(TAG_UP_OK) != -1) {
                //------------------------------------------------
                //相手から返答があったのでカウントをリセット
                stopConnectCount = 0;
                connectErrorCount = 0;
                serverConnectOk = false;

                String[] arrayData = strData.split(TAG_UP_OK)[1].split(",");
                // The reply has the form "UP_OK<index><replier's arror data>,". Field 1 is the
                // cursor flag and fields 2 to 4 are the arrow.
                int delIdx = Integer.parseInt(arrayData[0]);
                GameBattle cb = mView.battle;
                //-- - - - - - - - - - - - - - - - - - - - - -
                //データの直接探索
                for (int i = 0; i < sendList.size(); i++) {
                    DataSend sendData = sendList.get(i);
                    //中の返信テキストを削除
                    if (sendData.dataIdx == delIdx) {
                        sendList.remove(i);
                        //------------------------------------------------
                        //リミットの処理 データの数字が合致
                        if (cb.rimitEndFlag) {
                            // rimitEndIdx is the index of the UPDATE sent when rimitTime reached
                            // 0. For example, if that index is 40, an acknowledgement of 40 or
                            // higher runs checkRimit.
                            if (cb.rimitEndIdx <= delIdx) {
                                cb.checkRimit();
                            }
                        }

                        //------------------------------------------------
                        //バトル行動中はカーソルは更新しない
                        if (cb.battleActionFlag) return;
                        //------------------------------------------------
                        //ホスト側の更新処理
                        mView.battle.hostUpDate();

                        //ロックされていない場合はカーソル処理
                        int flag = Integer.parseInt(arrayData[1]);
                        if (flag == 1) {
                            float angle = Float.parseFloat(arrayData[2]);
                            float scaleX = Float.parseFloat(arrayData[3]);
                            float scaleY = Float.parseFloat(arrayData[4]);


                            cb.setEnemyArrow(angle, scaleX, scaleY);
                        } else {
                            cb.delEnemyArrow();
                        }
                        return;
                    }
                }
                //- - - - - - - - - - - - - - - - - - - - - -
                //通信途切れチェック用タグ
            } else if (strData.indexOf(TAG_CHECK) != -1) {
                // Only acknowledged. setReData also resets the counters here when the index is
                // new.
                setReData(strData, TAG_RE);
                //- - - - - - - - - - - - - - - - - - - - - -
                //大分類タグ確認データ
            } else if (strData.indexOf(TAG_RE) != -1) {
                //------------------------------------------------
                //相手から返答があったのでカウントをリセット
                stopConnectCount = 0;
                connectErrorCount = 0;
                serverConnectOk = false;

                // This is the plain reply used for motions, chat, checks, and for UPDATE or
                // SKL_SEND received during an action. It removes the matching entry and does
                // nothing else.
                String[] arrayData = strData.split(TAG_RE)[1].split(",");
                int delIdx = Integer.parseInt(arrayData[0]);

                for (int i = 0; i < sendList.size(); i++) {
                    DataSend sendData = sendList.get(i);
                    //中の返信テキストを削除
                    if (sendData.dataIdx == delIdx) {
                        sendList.remove(i);
                        return;
                    }
                }
                //- - - - - - - - - - - - - - - - - - - - - -
                //スキル使用データ
            } else if (strData.indexOf(TAG_SKL_USE) != -1) {
                //他行動中は確認のみ
                if (mView.battle.battleActionFlag) {
                    // The reply is TAG_RE rather than SKL_RE, so the sender drops its request
                    // without spending its skill value or starting the skill.
                    setReData(strData, TAG_RE);

                    //他行動中でなければ実際に使う処理
                } else {
                    setReData(strData, TAG_SKL_OK);

                    if (!isDataOverlap(strData)) {
                        enemy.sklVal = 0;
                        mView.battle.upDateSkl(enemy, enemy.sklVal);

                        enemy.sklUseFlag = true;

                        //音の再生
                        mView.activity.playSE(7);
                        mView.activity.playSE(7);
                    }

                }
                //- - - - - - - - - - - - - - - - - - - - - -
                //SKL_SENDデータ確認タグ
            } else if (strData.indexOf(TAG_SKL_OK) != -1) {
                // The skill value is spent and the skill starts only when the peer accepts the
                // request.
                String[] arrayData = strData.split(TAG_SKL_OK)[1].split(",");
                int delIdx = Integer.parseInt(arrayData[0]);

                for (int i = 0; i < sendList.size(); i++) {
                    DataSend sendData = sendList.get(i);
                    //中の返信テキストを削除
                    if (sendData.dataIdx == delIdx) {
                        sendList.remove(i);

                        //送信データのSKL値を0にセット
                        my.sklVal = 0;
                        mView.battle.upDateSkl(my, my.sklVal);

                        //スキルStart！
                        my.sklUseFlag = true;
                        mView.activity.playSE(7);

                        return;
                    }
                }
                //- - - - - - - - - - - - - - - - - - - - - -
                //チャットデータ
            } else if (strData.indexOf(TAG_TALK) != -1) {
                setReData(strData, TAG_RE);
                //データの重複確認
                if (!isDataOverlap(strData)) {
                    // Only the category and message numbers are sent, never free text.
                    String[] arrayText = strData.split(TAG_TALK)[1].split(",");
                    //0 カテゴリ
                    int categoryNum = Integer.parseInt(arrayText[0]);
                    //1 メッセージ
                    int msgNum = Integer.parseInt(arrayText[1]);
                    //txtbox に値をセット
                    mView.msgBox.setTalk(1, categoryNum, msgNum);
                }

                //- - - - - - - - - - - - - - - - - - - - - -
                //アイテム使用完了               実際の使用ではない
            } else if (strData.indexOf(TAG_ITEM_OK) != -1) {
                Log.v("テスト", "サーバーからITEM_OK");
                // Server replies carry no IDX. They get no reply and no duplicate check.
                mView.itemBox.setUseItem();

                //- - - - - - - - - - - - - - - - - - - - - -
                //アイテム使用失敗
            } else if (strData.indexOf(TAG_ITEM_NG) != -1) {
                Log.v("テスト", "サーバーからITEM_NG");

                // Setting -1 also makes a later ACT_NG hide the cursor instead of resending the
                // item.
                mView.itemBox.useItemFlag = -1;

            } else if (strData.indexOf(TAG_CONNECT_OK) != -1) {
                // Any later acknowledgement from the peer clears this again, so it stays true only
                // while the server has answered and the peer has not.
                serverConnectOk = true;
                Log.v("テスト", "サーバーとの接続確認");
            }
        } catch (Exception e) {
            Log.v("テスト", "受信 ex=" + e);
        }

    }

    //--------------------------------------------------------------
    //データの重複確認
    public boolean isDataOverlap(String stringData) {
        // Reads the number after the first IDX up to the next comma, and records it when it is
        // new. Because of that side effect, each message must be checked only once. setData
        // numbers from 1 and mRecvIdx starts at 0, so the first message is never taken as a
        // duplicate.
        boolean flag = true;

        String[] arrayData = stringData.split(TAG_IDX);
        int dataIdx = Integer.parseInt(arrayData[1].split(",")[0]);        //受け取ったデータ
        if (mRecvIdx != dataIdx) {
            mRecvIdx = dataIdx;
            flag = false;
        }
        return flag;
    }

    //--------------------------------------------------------------
    //TAG_SYNCデータを送信
    public void sync() {
        //--------------------------------------------------------
        //生成データ → ステージ番号,壁状態(4個),マップデータ
        int stageBackNum = mView.battle.stageBackNum;
        // Builds, for example, "SYC_SEND3,0,1,0,1,MAP" followed by 154 values each ending in a
        // comma, then "MAP". setData then adds ",IDXn,".
        String txt = TAG_SYNC + stageBackNum + ",";
        //ステージの壁状態
        for (int i = 0; i < 4; i++) {
            txt = txt + mView.battle.wallFlag[i] + ",";
        }
        txt += TAG_MAP;
        //マップのデータ（154個）
        for (int i = 0; i < 154; i++) {
            txt = txt + mView.battle.map[i] + ",";
        }
        txt += TAG_MAP;
        setData(txt);

    }

    //--------------------------------------------------------------
    //TAG_ACTデータを送信バトル行動中
    public void sendAction(int kind, float x, float y) {
        // For example, kind 1 at 12.5 and 30.0 gives "ACT_SEND1,12.5,30.0", which is queued as
        // "ACT_SEND1,12.5,30.0,IDX8,".
        String txt = TAG_ACT + kind + "," + x + "," + y;
        setData(txt);
    }

    //--------------------------------------------------------------
    //ITEM使用時の送信 送り先はサーバー
    public synchronized void useItem(String textData) {
        // Goes to the server on port 55554 and is never wrapped, because its address equals
        // SERVER_IP. It has no IDX and is sent once.
        DataSend data = new DataSend();
        data.text = textData;
        data.ip = SERVER_IP;
        data.port = 55554;
        sendServerList.add(data);
    }

    //--------------------------------------------------------------
    //スキル使用を送信リストに追加
    public void sendSklUse() {
        // The tag alone, so the datagram reads "SKL_SEND,IDXn,".
        setData(TAG_SKL_USE);
    }

    //--------------------------------------------------------------
    //TAG_UPDATEデータを送信=======
    private void sendUpdate() {
        int rimitTime = mView.battle.rimitTime;
        DataUnit my = mView.unitData[0];
        DataUnit enemy = mView.unitData[1];
        int hp = my.hp;
        float actVal = my.actVal;
        float sklVal = my.sklVal;

        int hp1 = enemy.hp;
        float actVal1 = enemy.actVal;
        float sklVal1 = enemy.sklVal;
        String arrorData = mView.battle.getArrorData();

        //TAG_UPDATEセット
        mView.libUDP.setData(TAG_UPDATE + hp + "," + actVal + "," + sklVal + ","
                + hp1 + "," + actVal1 + "," + sklVal1 + arrorData + rimitTime);

        //リミットによるバトルの終了の場合、地点データを保存
        if (rimitTime == 0) {
            // mDataIdx now holds the index of the UPDATE just queued, so its acknowledgement can
            // trigger checkRimit.
            mView.battle.rimitEndIdx = mDataIdx;
            mView.battle.rimitEndFlag = true;
        }
    }

    //--------------------------------------------------------------
    //送信データをセット
    public synchronized void setData(String strData) {
        DataUnit enemy = mView.unitData[1];
        // For example, with mDataIdx at 6, "SKL_SEND" becomes "SKL_SEND,IDX7,".
        mDataIdx++;
        int dataIdx = mDataIdx;

        DataSend data = new DataSend();
        data.text = strData + "," + TAG_IDX + dataIdx + ",";
        // The address and port are copied at queue time, so a port change from SYNC does not
        // affect entries already queued.
        data.ip = enemy.useIp;
        data.port = enemy.port;
        data.dataIdx = dataIdx;

        sendList.add(data);

    }

    //--------------------------------------------------------------
    //SYNCなどの返信用
    public synchronized void setReData(String stringData, String tag) {

        //返信データの準備
        DataUnit enemy = mView.unitData[1];
        //データの分割
        String[] arrayData = stringData.split(TAG_IDX);
        //受け取ったデータ
        int dataIdx = Integer.parseInt(arrayData[1].split(",")[0]);
        DataSend data = new DataSend();
        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        if (tag.equals(TAG_UP_OK)) {
            String arror = mView.battle.getArrorData();
            sb.append(dataIdx);
            sb.append(arror);
        } else if (TAG_SYNC_RE.equals(tag)) {
            sb.append(dataIdx);
            int flag = 0;
            if (mRelayServerFlag) {
                flag = 1;
            }
            sb.append(",");
            sb.append(flag);
        } else {
            sb.append(dataIdx);
        }
        sb.append(",");
        data.text = sb.toString();

        data.ip = enemy.useIp;
        data.port = enemy.port;
        reList.add(data);

        //新しいデータなら通信途切れカウントをリセット
        if (mReIdx != dataIdx) {
            mReIdx = dataIdx;

            stopConnectCount = 0;
            connectErrorCount = 0;
            serverConnectOk = false;
        }
    }

    //--------------------------------------------------------------
    //サーバーへの接続確認
    public void checkConnect() {
        DataUnit my = mView.unitData[0];
        DataSend data = new DataSend();

        // Sent at once, not queued, to port 50011 with this side's port. An answer containing
        // udp_recv_ok sets serverConnectOk.
        data.text = "check," + my.port + ",";
        data.ip = SERVER_IP;
        data.port = 50011;
        sendUDP(data);
    }

    //--------------------------------------------------------------
    //エラーによるバトルエンド=======================================
    private void errorEnd() {
        // Clearing both queues and setting errorEnd stops upDate from sending anything more.
        stopConnectCount = 0;

        mView.connectImgFlag = false;
        sendList.clear();
        reList.clear();
        errorEnd = true;
        // Before battle, or before the first action, the scene is forced to 3 and the battle ends
        // with code 3.
        if (mView.scene == 2 || !mView.battle.firstActionFlag) {
            mView.changeScene(3);
            mView.battle.endBattle(3, false);
        } else if (mView.scene != 4) {
            //-----------------------------------------------------
            //サーバーへの接続確認ができないなら相手の問題として終わる
            if (connectErrorCount == 0 && !mView.activity.changeNetworkFlag && serverConnectOk) {
                mView.battle.endBattle(1, false);
            } else {
                //ネットワーク設定時の通信不可
                mView.connectErrorState = 1;
                mView.battle.endBattle(2, true);
            }
        }
    }
}
