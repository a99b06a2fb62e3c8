package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.R;

public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver {
    private int _field_cell_cols;
    private int _field_cell_rows;
    private int _field_view_height;
    private int _field_view_width;
    private ArrayList<TalkLogItem> _talk_log;
    private volatile int mAppStatus;
    private ArrayList<ExtraObject> mBulletList;
    private ArrayList<Command> mCommandList;
    private ArrayList<Effect> mEffectList;
    private UDPSocketThread2 mEnemyPlayerUDPThread;
    private volatile boolean mExitSwitch;
    private ArrayList<FieldObject> mFieldObjectList;
    private int mGameMS;
    private Bitmap mMapBG;
    private String mMapBGFileName;
    private ArrayList<EventLogItem> mMessageList;
    HashMap<String, Bitmap> mServerResourceBitmap;
    private ArrayList<ExtraObject> mSkillShotList;
    private MainActivity _activity;
    String[] ITEM_LABEL_DICIONARY;
    private Player[] mPlayerList;

    /// <summary>
    /// PlayerDataをセットする
    /// </summary>
    /// <param name="data">サーバーから送信されたゲーム環境データ</param>
    public synchronized boolean setPlayerData(String data) {
        if (mExitSwitch) return false;
        if (data == null || data.length() < 4 || mPlayerList == null) return false;

        String[] players = data.trim().split(",");
        ArrayList<Effect> effectList = new ArrayList<Effect>();
        for (int i = 0; i < players.length; i++) {
            String player_data = players[i].trim();
            String[] params = player_data.split("/");
            //０：ID
            //１：HP
            //２：攻撃
            //３：防御
            //４：Dex
            //５：Ｘ
            //６：Ｙ
            //７：向き
            //８：ＡＰ
            //９：ＳＰ
            //１０：最終処理コマンド番号
            //１１：ステータス
            //１２：アイテム（ポーション）
            //１３：チャット
            if (params.length >= 11) {
                Player player = null;
                int id = Integer.parseInt(params[0]);

                for (int j = 0; j < mPlayerList.length; j++) {
                    if (mPlayerList[j].ID == id) {
                        player = mPlayerList[j];
                        break;
                    }
                }

                if (player != null) {
                    String status = null;
                    int hp =  Integer.parseInt(params[1]);
                    int attack =  Integer.parseInt(params[2]);
                    int def =  Integer.parseInt(params[3]);
                    int dex =  Integer.parseInt(params[4]);
                    int x =  Integer.parseInt(params[5]);
                    int y =  Integer.parseInt(params[6]);
                    int direction =  Integer.parseInt(params[7]);
                    int ap =  Integer.parseInt(params[8]);
                    int sp =  Integer.parseInt(params[9]);
                    int cno =  Integer.parseInt(params[10]);
                    int talk_to = 0;
                    int talk = 0;
                    int talk_ms = 0;
                    if (params.length > 11) {
                        status = params[11];
                    }
                    if (params.length > 12) {
                        int potion_num = Integer.parseInt(params[12]);
                        player.ItemArray[0] = potion_num;
                    }
                    if (params.length > 13) {
                        //13：Talk
                        String[] talk_params = params[13].split("#");
                        if (talk_params.length >= 3) {
                            talk_to = Integer.parseInt(talk_params[0]);
                            talk = Integer.parseInt(talk_params[1]);
                            talk_ms = Integer.parseInt(talk_params[2]);
                        }
                        if (talk > 0) {
                            TalkLogItem talk_item = new TalkLogItem();
                            talk_item.ToID = talk_to;
                            talk_item.Talk = talk;
                            talk_item.TalkMS = talk_ms;
                            player.TalkLog.add(talk_item);
                        }
                    }



                    if (status != null) {
                        status = status.trim();
                    }

                    player.HP = hp;
                    player.Attack = attack;
                    player.Deffence = def;
                    player.Dex = dex;
                    player.X = x;
                    player.Y = y;
                    player.Direction = direction;

                    player.ActionPoint = ap;
                    player.SkillPoint = sp;
                    player.LastProcessedCommandNo = cno;
                    //既に使用済みとして記録されているアイテム
                    boolean[] item_used_status = new boolean[21];
                    if (player.StatusList != null) {
                        for (int j = 0; j < player.StatusList.size(); j++) {
                            PlayerStatus use_status = player.StatusList.get(j);
                            if (use_status != null) {
                                int status_type = use_status.Status & 0xC0;

                                if (status_type == 0x40) {
                                    int status_param = use_status.Status & 0x3F;

                                    if (status_param < item_used_status.length) {
                                        item_used_status[status_param] = true;
                                    }
                                }
                            }
                        }

                    }

                    ArrayList<PlayerStatus> player_status_list = null;
                    if (status != null) {
                        //０：ID
                        //１：ステータスコード
                        //２：開始時刻
                        //３：継続時間
                        //４～：ステータスパラメータ

                        String[] status_item_array = status.split("&");
                        if (status_item_array.length >= 0) {
                            for (int k = 0; k < status_item_array.length; k++) {
                                String[] status_params = status_item_array[k].split("#");
                                if (status_params.length >= 3) {
                                    int status_startMS = -1;
                                    try {
                                        status_startMS = Integer.parseInt(status_params[2]);
                                    } catch (Exception e) {
                                    }

                                    int status_processMS = -1;
                                    try {
                                        status_processMS = Integer.parseInt(status_params[3]);
                                    } catch (Exception e) {
                                    }

                                    int[] status_param_array = null;
                                    if (status_params.length >= 5) {
                                        status_param_array = new int[status_params.length - 3];
                                        for (int l = 0; l < status_param_array.length; l++) {
                                            try {
                                                status_param_array[l] = Integer.parseInt(status_params[4 + l]);
                                            } catch (Exception e) {
                                                status_param_array[l] = 0;
                                            }
                                        }
                                    }


                                    if (status_params[1] != null && status_params[1].length() > 0 && status_processMS >= 0) {
                                        PlayerStatus player_status = new PlayerStatus();
                                        player_status.Status = 0;
                                        try {
                                            player_status.ID = Integer.parseInt(status_params[0]);
                                        } catch (Exception e) {
                                            player_status.ID = -1;
                                        }
                                        try {
                                            player_status.Status = Integer.parseInt(status_params[1]);
                                        } catch (Exception e) {
                                            player_status.Status = 0;
                                        }
                                        if (player_status.Status == 0x84 || player_status.Status == 0x85) {
                                            if (player.Revival == false) {
                                                if (player.ID == mPlayerList[0].ID) {
                                                    _activity.getItemHolder().setItemButtonEnabled("item0_2w", true);
                                                }
                                                _activity.playItemSE(3);
                                            }

                                            //生き返りを設定
                                            player.Revival = true;
                                        }

                                        player_status.StatusProcessMS = status_processMS;
                                        player_status.StatusStartMS = status_startMS;
                                        player_status.StatusParams = status_param_array;
                                        if (player_status_list == null) {
                                            player_status_list = new ArrayList<PlayerStatus>();
                                        }
                                        player_status_list.add(player_status);

                                        int status_type = player_status.Status & 0xC0;
                                        if (status_type == 0x40) {
                                            int status_param = player_status.Status & 0x3F;

                                            //新たに使われたアイテムだけ効果音を鳴らす
                                            if (status_param < item_used_status.length && status_param < player.ItemUsedProcess.length && !item_used_status[status_param]) {
                                                player.ItemUsedProcess[status_param] = true;
                                            }
                                        }


                                    }
                                }
                            }
                        }
                    }

                    for (int j = 0; j < player.ItemUsedProcess.length; j++) {
                        if (player.ItemUsedProcess[j]) {
                            _activity.playItemSE(j);
                            player.ItemUsedProcess[j] = false;
                        }
                    }
                    boolean attack_start = false;
                    boolean attacking = false;

                    if (player.StatusList != null) {
                        for (int k = 0; k < player.StatusList.size(); k++) {
                            PlayerStatus player_status = player.StatusList.get(k);
                            if (player_status.Status == 1 && player_status.Valid == true) {
                                attacking = true;
                            }
                        }
                    }

                    player.StatusList = player_status_list;
                    player.DHP = 0;

                    if (player.StatusList != null) {
                        int dhp_start_ms = 0;
                        for (int k = 0; k < player.StatusList.size(); k++) {
                            PlayerStatus player_status = player.StatusList.get(k);

                            if (attacking == false && player_status.Status == 1 && player_status.Valid == true) {
                                attack_start = true;
                            }

                            if (player_status.Status == 2 && player_status.StatusParams != null && player_status.StatusParams.length >= 1) {
                                //最新のもののみ
                                if (player_status.StatusStartMS >= dhp_start_ms) {
                                    dhp_start_ms = player_status.StatusStartMS;
                                    player.DHP = player_status.StatusParams[0];
                                }
                            }

                            if (player_status.Status == 3 && player_status.StatusParams != null && player_status.StatusParams.length >= 1) {
                                //最新のもののみ
                                if (player_status.StatusStartMS >= dhp_start_ms) {
                                    dhp_start_ms = player_status.StatusStartMS;
                                    player.DHP = player_status.StatusParams[0];
                                }
                            }
                        }
                    }

                    if (attack_start) {
                        _activity.playSE(10);
                    }

                    //処理済みのコマンドを受信済みにする
                    if (player == mPlayerList[0] && player.LastProcessedCommandNo >= 0) {
                        for (int j = 0; j < mCommandList.size(); j++) {
                            Command command = mCommandList.get(j);
                            if (command != null && command.No == player.LastProcessedCommandNo && command.Recieved == false) {
                                command.Recieved = true;
                                if (command.CommanderID == mPlayerList[0].ID && command.Command == 3) {
                                }
                            }
                        }
                    }
                }
            }
        }

        mEffectList = effectList;

        int max_attack = 0;
        int max_deffence = 0;
        int max_dex = 0;
        for (int i = 0; i < mPlayerList.length; i++) {
            if (mPlayerList[i].Attack > max_attack) {
                max_attack = mPlayerList[i].Attack;
            }
            if (mPlayerList[i].Deffence > max_deffence) {
                max_deffence = mPlayerList[i].Deffence;
            }
            if (mPlayerList[i].Dex > max_dex) {
                max_dex = mPlayerList[i].Dex;
            }
        }
        for (int i = 0; i < mPlayerList.length; i++) {
            mPlayerList[i].AttackDisp = (int)((mPlayerList[i].Attack * 100.0) / max_attack);
            mPlayerList[i].DeffenceDisp = (int)((mPlayerList[i].Deffence * 100.0) / max_deffence);
            mPlayerList[i].DexDisp = (int)((mPlayerList[i].Dex * 100.0) / max_dex);
        }


        return true;
    }

    /// <summary>
    /// フィールドオブジェクトデータをセットする
    /// </summary>
    /// <param name="data">フィールドオブジェクトデータ</param>
    public synchronized boolean setFieldObjectData(String data) {
        if (data == null || mFieldObjectList == null) return false;
        String[] fieldObjectData = data.split(",");
        FieldObject obj;
        String[] objParams;
        int id;
        for (int i = 0; i < fieldObjectData.length; i++) {
            if (fieldObjectData[i] != null) {
                objParams = (fieldObjectData[i].trim()).split("/");
                if (objParams.length >= 5) {
                    id = -1;

                    try {
                        id = Integer.parseInt(objParams[0]);
                    } catch (Exception e) {
                    }

                    obj = null;
                    if (id >= 0) {
                        for (int j = 0; j < mFieldObjectList.size(); j++) {
                            if (id == mFieldObjectList.get(j).ID) {
                                obj = mFieldObjectList.get(j);
                            }
                        }

                        if (obj == null) {
                            FieldObject fo = new FieldObject(this);
                            fo.ID = id;
                            fo.Type = Integer.parseInt(objParams[1]);
                            fo.X = Integer.parseInt(objParams[2]);
                            fo.Y = Integer.parseInt(objParams[3]);
                            fo.Direction = Integer.parseInt(objParams[4]);
                            mFieldObjectList.add(fo);
                        }
                    }


                    if (obj != null && objParams.length >= 6) {
                        int direction = Integer.parseInt(objParams[4]);
                        int status = Integer.parseInt(objParams[5]);

                        obj.Direction = direction;
                        obj.Status = status;
                        if (obj.Type == 4 && obj.Status == 0) {
                            //効果音の再生フラグを戻す
                            obj.SE_Status = 0;
                        }

                        if (obj.Type == 6) {
                            obj.setEffectMap();
                        }
                    }
                }
            }
        }
        return true;
    }

    /// <summary>
    /// エキストラオブジェクトデータをセットする
    /// </summary>
    /// <param name="data">エキストラデータ</param>
    public boolean setExtraObjectData(String data) {
        if (data == null || data.length() < 1 || mBulletList == null || mSkillShotList == null) return false;
        String[] extraObjectDataList = data.split(",");
        String[] objData;
        int id;
        for (int i = 0; i < extraObjectDataList.length; i++) {
            objData = extraObjectDataList[i].split("/");
            if (objData.length >= 6) {
                id = -1;

                try {
                    id = Integer.parseInt(objData[0]);
                } catch (Exception e) {
                }
                int type = -1;

                try {
                    type = Integer.parseInt(objData[1]);
                } catch (Exception e) {
                }
                int creator_id = -1;

                try {
                    creator_id = Integer.parseInt(objData[2]);
                } catch (Exception e) {
                }
                int status = -1;

                try {
                    status = Integer.parseInt(objData[4]);
                } catch (Exception e) {
                }
                int created_ms = -1;

                try {
                    created_ms = Integer.parseInt(objData[5]);
                } catch (Exception e) {
                }

                if (id >= 0) {
                    String[] params = objData[3].split("#");
                    switch (type) {
                        case 1:
                            if (params.length >= 5) {
                                int x1 = Integer.parseInt(params[0]);
                                int y1 = Integer.parseInt(params[1]);
                                int x2 = Integer.parseInt(params[2]);
                                int y2 = Integer.parseInt(params[3]);
                                int direction = Integer.parseInt(params[4]);

                                //フィールド内の座標ならば追加または更新する
                                if (x1 >= 0 && x1 < _field_cell_cols && y1 >= 0 && y1 < _field_cell_rows && x2 >= 0 && x2 < _field_cell_cols && y2 >= 0 && y2 < _field_cell_rows && direction >= 0) {
                                    ExtraObject obj = null;
                                    for (int j = 0; j < mSkillShotList.size(); j++) {
                                        if (mSkillShotList.get(j).ID == id) {
                                            obj = mSkillShotList.get(j);
                                        }
                                    }
                                    boolean found = (obj != null);
                                    if (!found) {
                                        obj = ExtraObject.createSkillShot(id, creator_id, x1, y1, x2, y2, direction, status, created_ms);
                                        obj.ID = id;

                                        obj.Type = type;
                                        //効果音を出さないと…
                                        obj.SE_Status = 1;

                                        mSkillShotList.add(obj);
                                    } else if (found) {
                                        obj.Params[0] = x1;
                                        obj.Params[1] = y1;
                                        obj.Params[2] = x2;
                                        obj.Params[3] = y2;
                                        obj.Params[4] = direction;
                                        obj.Status = status;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (params.length >= 2) {
                                int x = Integer.parseInt(params[0]);
                                int y = Integer.parseInt(params[1]);

                                //弾をリストに追加または更新する
                                ExtraObject obj = null;
                                for (int j = 0; j < mBulletList.size(); j++) {
                                    if (mBulletList.get(j).ID == id) {
                                        obj = mBulletList.get(j);
                                    }
                                }

                                boolean found = (obj != null);
                                if (!found) {
                                    obj = ExtraObject.createBullet(id, creator_id, 0, 0, 0, 0, status, created_ms);
                                    obj.X = x;
                                    obj.Y = y;
                                    mBulletList.add(obj);
                                } else if (found) {
                                    obj.X = x;
                                    obj.Y = y;
                                    obj.CreatedMS = created_ms;
                                    obj.Status = status;
                                }
                            }
                            break;
                    }
                }
            }
        }

        return true;
    }


    /// <summary>
    /// 戦闘履歴を更新する
    /// </summary>
    /// <param name="data">更新データ</param>
    public boolean setEventLogData(String data) {
        //イベントタイプ

        //１…アイテムを使った（イベント詳細…アイテム＃）
        //２…アイテムを拾った（イベント詳細…アイテム＃）
        //３…サークル攻撃（詳細なし）
        //４…落とし穴（詳細なし）
        //５…爆発（詳細なし）

        if (mExitSwitch) return false;
        if (data == null || data.length() < 1 || mMessageList == null) return false;
        String[] items = data.split(",");

        mMessageList.clear();

        for (int i = 0; i < items.length; i++) {
            String[] chunks = items[i].split("/");
            int user_id = 0;
            int event_type = -1;
            int[] params = null;
            if (chunks.length >= 2) {
                try {
                    event_type = Integer.parseInt(chunks[0]);
                } catch (Exception e) {
                }
                try {
                    user_id = Integer.parseInt(chunks[1]);
                } catch (Exception e) {
                }

                if (chunks.length >= 3 && chunks[2].length() > 0) {
                    String[] event_params = chunks[2].split("#");
                    params = new int[event_params.length];
                    for (int j = 0; j < params.length; j++) {
                        params[j] = Integer.parseInt(event_params[j]);
                    }
                }
            }

            if (user_id != 0 && event_type >= 0) {
                String player_name = null;

                for (int j = 0; j < mPlayerList.length; j++) {
                    if (mPlayerList[j].ID == user_id) {
                        player_name = mPlayerList[j].Label;
                        break;
                    }
                }

                if (player_name != null) {
                    EventLogItem ei = new EventLogItem();
                    ei.Event = event_type;
                    ei.PlayerID = user_id;
                    if (params != null) {
                        ei.ParamArray = params.clone();
                    }

                    String message = null;
                    String item = null;
                    String player;
                    if (mPlayerList[0].ID == user_id) {
                        player = ",1:" + player_name + ",";
                    } else {
                        player = ",2:" + player_name + ",";
                    }

                    switch (ei.Event) {
                        case 2:
                            String got_item_label = getItemLabel(ei.ParamArray);
                            if (got_item_label != null) {
                                message = _activity.getString(R.string.message_get_item_text);
                                item = ",3:" + got_item_label + ",";
                            }
                            break;
                        case 3:
                            //サークル攻撃
                            message = _activity.getString(R.string.message_circle_text);
                            break;
                        case 1:
                            String used_item_label = getItemLabel(ei.ParamArray);
                            if (used_item_label != null) {
                                message = _activity.getString(R.string.message_use_item_text);
                                item = ",3:" + used_item_label + ",";
                            }
                            break;
                        case 5:
                            //爆発
                            message = _activity.getString(R.string.message_bomb_text);
                            break;
                        case 4:
                            //落とし穴に落ちた
                            message = _activity.getString(R.string.message_pitfall_text);
                            break;
                    }

                    if (message != null) {
                        message = message.replace("[:player:]", player);
                        if (item != null) {
                            message = message.replace("[:item:]", item);
                        }
                        //カラーコード：テキスト,
                        String[] message_chunks = message.split(",");
                        ArrayList<String> messageList = new ArrayList<String>();
                        for (int j = 0; j < message_chunks.length; j++) {
                            if (message_chunks[j] != null && message_chunks[j].length() > 0) {
                                //数字で始まっていなければカラーコード０をつける
                                if (!(message_chunks[j].charAt(0) >= 0x30 && message_chunks[j].charAt(0) <= 0x39)) {
                                    //カラーコードかどうかの判定が微妙だが…
                                    messageList.add("0:" + message_chunks[j]);
                                } else {
                                    //カラーコード付きのまま追加する
                                    messageList.add(message_chunks[j]);
                                }
                            }
                        }

                        ei.Message = new String[messageList.size()];
                        messageList.toArray(ei.Message);

                        mMessageList.add(ei);
                    }
                }
            }
        }

        return true;
    }

    /// <summary>
    /// メッセージデータを更新する
    /// </summary>
    /// <param name="data">更新データ</param>
    /// <returns>更新が成功されたかどうか</returns>
    public boolean setMessageData(String data) {
        if (mExitSwitch) return false;
        if (data == null || data.length() < 4 || !data.startsWith("md:")) return false;
        String[] items = data.substring(3).split(",");

        mMessageList.clear();

        if (mExitSwitch) return false;

        for (int i = 0; i < items.length; i++) {
            String[] chunks = items[i].split("/");
            if (chunks.length >= 5) {
                int id = Integer.parseInt(chunks[0]);
                int talk = Integer.parseInt(chunks[1]);
                int from_id = Integer.parseInt(chunks[2]);
                int to_id = Integer.parseInt(chunks[3]);
                int ms = Integer.parseInt(chunks[4]);

                if (id > 0) {
                    boolean add = true;
                    for (int j = 0; j < _talk_log.size(); j++) {
                        if (_talk_log.get(j).ID == id) {
                            add = false;
                            break;
                        }
                    }

                    if (add) {
                        TalkLogItem item = new TalkLogItem();
                        item.Talk = talk;
                        item.FromID = from_id;
                        item.ToID = to_id;
                        item.TalkMS = ms;
                        _talk_log.add(item);
                    }
                }
            }
        }

        return true;
    }

    /// <summary>
    /// 相手プレイヤーにデータを送信する
    /// </summary>
    /// <param name="data">送信するデータ</param>
    public synchronized void sendData(String data) {
        if (mAppStatus >= 11) return;
        if (mEnemyPlayerUDPThread != null) {
            mEnemyPlayerUDPThread.send(data);
        }
    }

    /// <summary>
    /// 相手プレイヤーにデータを送信する（まだ送信されていなければ）
    /// </summary>
    /// <param name="data">送信するデータ</param>
    public synchronized void sendDataIfEmpty(String data) {
        if (mAppStatus >= 11) return;
        if (mEnemyPlayerUDPThread != null) {
            mEnemyPlayerUDPThread.sendIfEmpty(data);
        }
    }

    public int getGameMS() {
        return mGameMS;
    }

    private String getItemLabel(int[] params) {
        if (params == null || params.length < 1 || ITEM_LABEL_DICIONARY == null) return null;
        int item_no = params[0];
        if (item_no < 0 || item_no >= ITEM_LABEL_DICIONARY.length) return null;
        return ITEM_LABEL_DICIONARY[item_no];
    }

    private boolean loadImage(String name, String uri, long local_date) {
        HttpURLConnection img_connection = null;
        try {
            URL img_url = new URL(uri);
            img_connection = (HttpURLConnection)img_url.openConnection();
        } catch (Exception e) {
        }

        if (mExitSwitch || img_connection == null) {
            return false;
        }

        long img_date_server = img_connection.getLastModified();
        byte[] data = null;
        if (img_date_server != 0 && local_date != 0 && img_date_server < local_date) {
            //更新する必要はないのでサーバーからは読み込まない
            data = MainActivity.instance.loadFile(name);
        }
        if (data == null) {
            //更新する必要があるか、ファイルがないのでサーバーから読み込む
            InputStream img_is = null;
            try {
                img_connection.setReadTimeout(5000);
                img_connection.setConnectTimeout(3000);
                img_connection.connect();
                img_is = img_connection.getInputStream();
            } catch (Exception e) {
            }
            if (img_is == null) {
                return false;
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int len = -1;
                try {
                    len = img_is.read(buffer);
                } catch (Exception e) {
                }
                if (len < 0) {
                    break;
                }
                bout.write(buffer, 0, len);
            }
            img_connection.disconnect();
            data = bout.toByteArray();
            try {
                bout.close();
            } catch (Exception e) {
            }

            MainActivity.instance.writeFile(name, data);
        }

        Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (img == null) {
            return false;
        } else if (mExitSwitch) {
            img.recycle();
            return false;
        }
        if (name.equals(mMapBGFileName)) {
            mMapBG = Bitmap.createScaledBitmap(img, _field_view_width, _field_view_height, true);
            if (mMapBG != img) {
                img.recycle();
            }
        } else if (!mExitSwitch && mServerResourceBitmap != null) {
            mServerResourceBitmap.put(name, img);
        }
        return true;
    }
}
