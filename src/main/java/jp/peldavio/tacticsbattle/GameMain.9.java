package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

//Activityクラス以外の役目を行うクラス
public class GameMain implements UDPSocketThread.UDPRecvListener , UDPSocketThread2.UDPRecvReciver{

	//画像関連
	HashMap<String, Bitmap> mServerResourceBitmap = null; 	    //サーバーリソースのビットマップイメージ
	private Bitmap[][]      mChrEffectImageArray  = null; 	    //キャラクターエフェクトアニメパターン

	private volatile int      mAppStatus        = 0;

	private int          	 mItemScore        ;

	private volatile boolean     mExitSwitch       = false;
	private MainActivity         _activity         = null;           //Activityの参照

	public volatile boolean       resvingFlag       = false;

	private volatile int _comm_check_status       = 0;

	private Bitmap _talk_view_bg    = null;    //話す画面の下半分の背景
	private Bitmap _talked_view_bg  = null;    //話される側での話し画面の下半分の背景
	private Bitmap[][] _item_use_bg_list = null;
	String[] ITEM_NAME_DICIONARY;

	private Player[]     mPlayerList;  //プレイヤーの変数。[0]=自分 [1]=相手プレイヤー

	private UDPSocketThread     mItemRegUDPThread         = null;    //アイテム使用をサーバーへ送るスレッド
	private UDPSocketThread2    mEnemyPlayerUDPThread     = null;    //相手プレイヤー追跡のための変数


	private Server    mServer                = null;

	//相手プレイヤーからのレスポンスを検知
	private long mProcessMS = 0 , mUDPSuccessMS = 0;

	private void onEnemyPlayerSendData(String data) {

		if(resvingFlag) { }
		if(_comm_check_status != 0)
		{
			//送信不能状態のため。
			return;
		}
		mUDPSuccessMS = mProcessMS;

		resvingFlag = true;

		if(data == null)
		{
			return;
		}
		if(data.length() < 5 || !data.startsWith("st:"))
		{
			return;
		}

		String[] lines = data.split("\n");

		int player_id = 0,  st_status=-1;
		String st_body = lines[0].substring(3).trim();
		String[] st_params = st_body.split("/");
		if(st_params.length >= 2){
			player_id = Integer.parseInt(st_params[0]);
			st_status = Integer.parseInt(st_params[1]);
		}

		if (player_id <= 0 || st_status < 0){
			return;
		}

		_activity.addDebugInfo(player_id +":" + data);

		// プレイヤー情報確認
		int index = -1;
		for ( int idx=0 ; idx < mPlayerList.length ; idx++ ) {
			if ( mPlayerList[idx].ID == player_id ) {
				index = idx ;
				break;
			}
		}

		if ( index != 1)
		{
			return ; // 想定外のIDのためスルー
		}

		Player send_player = mPlayerList[1];

		send_player.STStatus = st_status;
		if (lines.length >= 2) {
			for(int i=1 ; i < lines.length ; i++){
				String line = lines[i];
				if(line == null || line.length() <= 3 || line.charAt(2) != ':') continue;
				// 2文字 + 1文字目の「:」をスキップするため +3
				String name = line.substring(0, 2);

				String body = line.substring(3).trim();
				if(name.equals("td") && _activity.getSTStatus() <=  10){	//STstatus <= 10の場合だけ
					//チェック
					String[] params = body.split("/");
					int app_platform = 0, app_version = 0;
					if(params.length >= 2){
						app_platform = Integer.parseInt(params[0]);
						app_version  = Integer.parseInt(params[1]);
					}
					send_player.Platform      = app_platform;
					send_player.AppVer        = app_version;
					_activity.setSTStatus(11);
				}
				if(name.equals("gd")){	setGameStatusData(body);	}
				if(name.equals("pd")){	setPlayerData    (body);	    }
				if(name.equals("fd")){	setFieldObjectData(body);   }
				if(name.equals("xd")){	setExtraObjectData(body);   }
				if(name.equals("ed")) setEventLogData    (body);
				if(name.equals("md")){	   setMessageData("md:" + body);     }
				if(name.equals("cm")){
					mServer.sendCommand(body);	//サーバーにPostする。
				}
			}
			resvingFlag = false;
		}
	}

	private void onItemServerSendData(String item, String result) {

		if(result != null && result.startsWith(":ok")){
			useItem(mPlayerList[0].ID, item);
		}

		if(mItemRegUDPThread != null){
			mItemRegUDPThread.Name = null;
			//強制終了する
			if(mItemRegUDPThread.isAlive()){
				mItemRegUDPThread.quit();
				try{
					mItemRegUDPThread.join(200);
				}catch(Exception ex){}
			}
			mItemRegUDPThread = null;
		}
	}

	public void onDestroy(){

		if(mExitSwitch) return;
		mExitSwitch = true;

		if(mAppStatus >= 5 && mAppStatus <= 8) ConnectDeletePlayer();	//プレイヤーキャラデータをサーバーから消す。

		mAppStatus  = 99;
		//通信スレッドを停止
		if(mItemRegUDPThread != null) mItemRegUDPThread.quit();
		if(mEnemyPlayerUDPThread != null) mEnemyPlayerUDPThread.quit();

		try{
			//イメージ系をすべて破棄する
			for (String key: mServerResourceBitmap.keySet()) {
				mServerResourceBitmap.get(key).recycle();
				mServerResourceBitmap.put(key, null);
			}
		}catch(Exception exi){}

		mServerResourceBitmap = null;

		if(mChrEffectImageArray != null){
			for(int i=0; i<mChrEffectImageArray.length; i++){
				if(mChrEffectImageArray[i] != null){
					for(int j=0; j < mChrEffectImageArray[i].length; j++){
						if(mChrEffectImageArray[i][j] != null){
							mChrEffectImageArray[i][j].recycle();
							mChrEffectImageArray[i][j] = null;
						}
					}
				}
				mChrEffectImageArray[i] = null;
			}
			mChrEffectImageArray = null;
		}

		if(_talked_view_bg != null) { _talked_view_bg.recycle(); _talked_view_bg = null;}
		if(_talk_view_bg != null)   { _talk_view_bg.recycle(); _talk_view_bg = null;}

	}

	//プレイヤーデータを受信するサーバーデータを削除します。
	public void ConnectDeletePlayer() {


		int port = mPlayerList[0].Port;

		if(port < 0)  port = mPlayerList[0].Port;

		String url  = "http://game-server.example/udp/delete_data.php";
		String uri  =  url + "?cid=" + String.valueOf(mPlayerList[0].ID) + "&port_num=" + String.valueOf(port);
		mPlayerList[0].DeleteURI = uri;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection http;
				try {
					http = (HttpURLConnection)new URL(mPlayerList[0].DeleteURI).openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(1000);
					http.connect();
				} catch (Exception e) {return;}

				InputStream is = null;
				try{
					is = http.getInputStream();   //未接続なら例外
				}catch(Exception e){}

				if(is != null){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();	//入力ストリームを貯金
					byte[] buf = new byte[ 512 ];
					int size = -1;
					try{size = is.read( buf ); }catch(Exception e){}
					try{bos.write( buf, 0, size );}catch(Exception e){}

					if(bos.size() < 1) return;
					try{bos.close();}catch(Exception e){}
					try{is.close();}catch(Exception e){}
				}
			}
		});
		thread.start();
	}


	//相手プレイヤーのデータを受信するサーバーデータを削除します。
	private void ConnectDeleteEnemy() {


		int port = mPlayerList[1].Port;

		if(port < 0)  port = mPlayerList[1].Port;

		String url  = "http://game-server.example/udp/delete_data.php";
		String uri  =  url + "?cid=" + String.valueOf(mPlayerList[1].ID) + "&port_num=" + String.valueOf(port);
		mPlayerList[1].DeleteURI = uri;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection http;
				try {
					http = (HttpURLConnection)new URL(mPlayerList[1].DeleteURI).openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(1000);
					http.connect();
				} catch (Exception e) {return;}

				InputStream is = null;
				try{
					is = http.getInputStream();   //未接続なら例外
				}catch(Exception e){}

				if(is != null){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();	//入力ストリームを貯金
					byte[] buf = new byte[ 512 ];
					int size = -1;
					try{size = is.read( buf ); }catch(Exception e){}
					try{bos.write( buf, 0, size );}catch(Exception e){}
					try{bos.close();}catch(Exception e){}
					try{is.close();}catch(Exception e){}
				}
			}
		});
		thread.start();
	}

	//課金アイテムの番号かどうか。
	private boolean isMoneyItem(int item_no){
		return item_no >= 2 && item_no < 21 && ITEM_NAME_DICIONARY[item_no] != null;
	}

	//アイテムを使う
	public synchronized void usePlayerItem(int no){
		if(isMoneyItem(no)){
			final String item_name = ITEM_NAME_DICIONARY[no];
			String data            = GetEncryptionText(mPlayerList[0].ID, item_name);

			if(mItemRegUDPThread != null){
				mItemRegUDPThread.quit();
				try{
					mItemRegUDPThread.join(150);
				}catch(Exception ex){};
				mItemRegUDPThread = null;
			}

			mItemRegUDPThread = new UDPSocketThread(this, data, "203.0.113.17", 55554, 5555);
			mItemRegUDPThread.Name = item_name;
			mItemRegUDPThread.start();
		}
	}

	//サーバーへアイテム情報を登録
	private void useItem(int commander_id, String item){
		String command = null;
		String command_param = null;
		if (ITEM_NAME_DICIONARY[17].equals(item) ) {
			command = "item";
			command_param = String.valueOf(17) + ":" + mPlayerList[1].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[18].equals(item) ) {
			command = "item";
			command_param = String.valueOf(18) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[15].equals(item) ) {
			command = "item";
			command_param = String.valueOf(15) + ":" + mPlayerList[1].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[16].equals(item) ) {
			command = "item";
			command_param = String.valueOf(16) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[8].equals(item) ) {
			command = "item";
			command_param = String.valueOf(8) + ":" + mPlayerList[1].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[9].equals(item) ) {
			command = "item";
			command_param = String.valueOf(9) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}

		if (ITEM_NAME_DICIONARY[16].equals(item) ) {
			command = "item";
			command_param = String.valueOf(16) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[14].equals(item) ) {
			command = "item";
			command_param = String.valueOf(14) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[10].equals(item) ) {
			command = "item";
			command_param = String.valueOf(10) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[11].equals(item) ) {
			command = "item";
			command_param = String.valueOf(11) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[4].equals(item) ) {
			command = "item";
			command_param = String.valueOf(4) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[5].equals(item) ) {
			command = "item";
			command_param = String.valueOf(5) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[2].equals(item) ) {
			command = "item";
			command_param = String.valueOf(2) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[3].equals(item) ) {
			command = "item";
			command_param = String.valueOf(3) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[12].equals(item) ) {
			command = "item";
			command_param = String.valueOf(12) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[13].equals(item) ) {
			command = "item";
			command_param = String.valueOf(13) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}

		if (ITEM_NAME_DICIONARY[7].equals(item) ) {
			command = "item";
			command_param = String.valueOf(7) + ":" + mPlayerList[1].ID;
			mItemScore += 10;
		}
		if (ITEM_NAME_DICIONARY[19].equals(item) ) {
			command = "item";
			command_param = String.valueOf(19) + ":" + mPlayerList[0].ID;
			mItemScore++;
		}
		if (ITEM_NAME_DICIONARY[20].equals(item) ) {
			command = "item";
			command_param = String.valueOf(20) + ":" + mPlayerList[0].ID;
			mItemScore += 10;
		}
		if (command != null) {
			sendCommand(commander_id, command, command_param);
		}
	}


	private String GetEncryptionText(int id, String itemText) {
		long temp1, temp2;
		long[] itemTemp1 = new long[2];
		long[] itemTemp2 = new long[2];
		String[] name    = new String[2];
		int count        = 0;

		temp1 = id / 31L;
		temp2 = id % 31L;
		for (int i = 0; i < 2; i++) {
			name[i] = "";
			itemTemp1[i] = 0;
			itemTemp2[i] = 0;
		}
		for (int i = 0; i < itemText.length(); i++) {
			String s = String.valueOf(itemText.charAt(i));
			if (s.equals("_")) {
				if (count < 2) {
					long tmp = Long.parseLong(name[count]);
					itemTemp1[count] = 7 * tmp / 41;
					itemTemp2[count] = 7 * tmp % 41;
					count++;
				}
			} else {
				name[count] += String.valueOf(GetAlphabetNum(String.valueOf(itemText.charAt(i))));
			}
		}
		if (count == 1) {
			long tmp = Long.parseLong(name[count]);
			itemTemp1[count] = 7 * tmp / 41;
			itemTemp2[count] = 7 * tmp % 41;
		}
		long sum = temp1 + temp2;
		for (int i = 0; i <= count; i++) {
			sum += itemTemp1[i] + itemTemp2[i];
		}
		long hash = sum % 37;

		String text = String.valueOf(hash) + "," +
				String.valueOf(temp1) + "," +
				String.valueOf(temp2) + ",";
		for (int i = 0; i <= count; i++) {
			text += String.valueOf(itemTemp1[i]) + "," +
					String.valueOf(itemTemp2[i]) + ",";
		}
		return text;
	}

	private int GetAlphabetNum(String text) {
		int num = 0;
		if (text.equals("a")) {
			num = 11;
		} else if (text.equals("b")) {
			num = 12;
		} else if (text.equals("c")) {
			num = 13;
		} else if (text.equals("d")) {
			num = 14;
		} else if (text.equals("e")) {
			num = 15;
		} else if (text.equals("f")) {
			num = 16;
		} else if (text.equals("g")) {
			num = 17;
		} else if (text.equals("h")) {
			num = 18;
		} else if (text.equals("i")) {
			num = 19;
		} else if (text.equals("j")) {
			num = 20;
		} else if (text.equals("k")) {
			num = 21;
		} else if (text.equals("l")) {
			num = 22;
		} else if (text.equals("m")) {
			num = 23;
		} else if (text.equals("n")) {
			num = 24;
		} else if (text.equals("o")) {
			num = 25;
		} else if (text.equals("p")) {
			num = 26;
		} else if (text.equals("q")) {
			num = 27;
		} else if (text.equals("r")) {
			num = 28;
		} else if (text.equals("s")) {
			num = 29;
		} else if (text.equals("t")) {
			num = 30;
		} else if (text.equals("u")) {
			num = 31;
		} else if (text.equals("v")) {
			num = 32;
		} else if (text.equals("w")) {
			num = 33;
		} else if (text.equals("x")) {
			num = 34;
		} else if (text.equals("y")) {
			num = 35;
		} else if (text.equals("z")) {
			num = 36;
		} else if (text.equals("0")) {
			num = 37;
		} else if (text.equals("1")) {
			num = 38;
		} else if (text.equals("2")) {
			num = 39;
		} else if (text.equals("3")) {
			num = 40;
		} else if (text.equals("4")) {
			num = 41;
		} else if (text.equals("5")) {
			num = 42;
		} else if (text.equals("6")) {
			num = 43;
		} else if (text.equals("7")) {
			num = 44;
		} else if (text.equals("8")) {
			num = 45;
		} else if (text.equals("9")) {
			num = 46;
		}
		return num;
	}

	public void destroy(){


		mExitSwitch = true;

		if(mEnemyPlayerUDPThread != null){
			mEnemyPlayerUDPThread.quit();
			try {
				mEnemyPlayerUDPThread.wait(120);
			} catch (Exception ex) {
				//ignore all exception
			}
			mEnemyPlayerUDPThread = null;
		}

		if(_item_use_bg_list != null){
			for(int i=0; i<_item_use_bg_list.length; i++){
				for(int j=0; j<6; j++){
					if(_item_use_bg_list[i][j] != null){
						_item_use_bg_list[i][j].recycle();
						_item_use_bg_list[i][j] = null;
					}
				}
				_item_use_bg_list[i] = null;
			}
			_item_use_bg_list = null;
		}
	}
}
