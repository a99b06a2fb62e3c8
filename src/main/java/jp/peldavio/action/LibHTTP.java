/*
 * Sends the game's HTTP requests on background threads and routes each reply back to the battle
 * view by the URL prefix it was sent to. Each public request method builds a URL from a fixed
 * prefix plus parameters and starts a new thread. That thread reads the body as text or decodes it
 * as a bitmap, then calls the matching resultHTTP overload. Text replies either store a unit's
 * status, fill both units' network details from a matching reply, or apply a one-time match
 * reward. Bitmap replies become the background. Replies arrive on the worker threads, in whatever
 * order the server answers.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/////////////////////////////////////////////////////////////////////////////////
//LibHTTP ...HTTPライブラリクラス
/////////////////////////////////////////////////////////////////////////////////
public class LibHTTP {
	
////////////////////////////////////////////////////////
//■通信用定数準備
final static String URL_BACK_IMG = "http://game-server.example/api/img/bg"; //背景画像URL
final static String URL_PELDAVIO = "http://game-server.example"; //サイトURL
/**
 * Parameters are appended straight after the trailing '?', so callers pass a query string that is
 * already formed.
 */
final static String URL_MATCHING = "http://game-server.example/udp/matching_game.php?"; //対戦マッチングURL
/**
 * getUserStatus adds the query, and resultHTTP finds the owning unit by matching the "?id=N&" part
 * it wrote.
 */
final static String URL_STATUS = "http://game-server.example/api/status_get.php"; //キャラステータス取得URL
final static String URL_RESULT = "http://game-server.example/api/vs_result.php"; //試合結果送信


//////////////メンバ変数
private BattleView mView;

	
	//*************************
	// コンストラクタ
	//*************************
	public LibHTTP(BattleView view) {
		//ビュー取得
		mView = view;
	}
	
	

//////////////////////////////////////////////////////////////
//HTTP通信
//////////////////////////////////////////////////////////////

//**********************************************************
//●背景画像データ取得リクエスト
//**********************************************************
public void getBackImg(int imgNum) {
	//URL取得
	String url = URL_BACK_IMG + imgNum + ".jpg";
	//取得開始！
	getImgData(url);
}


//**********************************************************
//●マッチングデータ取得リクエスト
//**********************************************************
public void matchingRequest(String sParam) {
	//URL取得
	String url = URL_MATCHING + sParam;
	
	//取得開始！
	getStringData(url);

	
	//テスト用表示
	Log.v("テスト","MATCH="+sParam);
}

//**********************************************************
//●ユーザステータス取得リクエスト
//**********************************************************
public void getUserStatus(int userId) {
	//URL取得
	String url = URL_STATUS + "?id="+userId+"&game=9";
	//取得開始！
	getStringData(url);
}


//**********************************************************
//●画像データを取得する
//**********************************************************
private void getImgData(String urlString){
	// Returns at once; the result, if any, is delivered later from the new thread.
	new getImgDataThread(urlString).start();
}

/**
 * Any URL can be passed, but only replies whose URL contains one of the known prefixes are acted
 * on.
 */
public void getStringData(String urlString){
	new getStringDataThread(urlString).start();
}


//------------------------------------------------------------------------------
//●文字列を取得する
//------------------------------------------------------------------------------
private class getStringDataThread extends Thread {
private String mUrl = "";
  public getStringDataThread(String urlString){
	  mUrl = urlString;
  }

@Override
public void run() {
  InputStream istream;
  
  try {
      URL url = new URL(mUrl);
      // Only a read timeout is set here; the connect step has no explicit timeout.
      HttpURLConnection http = (HttpURLConnection) url.openConnection();
      http.setRequestMethod("GET");
      http.setReadTimeout(60000); //60秒

      http.connect();

      istream = http.getInputStream();
      
      //HTTPデータ
      if (istream == null) {
      	return;
      }
      
      
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      int len;

      while (true) {
          //読み込み失敗時は終端扱い
          len = -1;
          try {
              // A failed read leaves len at -1, so an error mid-body ends the loop and whatever
              // was read so far is still delivered.
              len = istream.read(buf);
          } catch (Exception e) {
          }
          if (len <= 0) {
              break;
          }
          bos.write(buf, 0, len);
      }
      //HTTPデータがあれば結果送信
      if(bos.size() >= 1) {
          String soData = null;
          byte[] baData = bos.toByteArray();
          if(baData != null && baData.length > 0){
              // Bytes are decoded with the platform default charset; an empty body never reaches
              // this point, so no callback is made for it.
              soData = new String(baData);
          }
          // Runs on this worker thread, not on the caller's thread.
          resultHTTP(mUrl, soData);
      }
  } catch (Exception e) {
      // A URL, connect or stream failure ends the request with only a stack trace and no callback.
      e.printStackTrace();
  }
}
}

//**********************************************************
//●画像データを取得する
//**********************************************************
private class getImgDataThread extends Thread {
	private String mUrl = "";
	public getImgDataThread(String urlString){
	  	  mUrl = urlString;
		  	  }


	@Override
	public void run() {
		Bitmap bmpData = null;
	    URL url;
	    InputStream istream;
	    
	    try {
	        url = new URL(mUrl);
	        istream = url.openStream();
	        // decodeStream yields null for data it cannot decode, and resultHTTP drops null, so a
	        // bad image leaves the current background in place.
	        bmpData = BitmapFactory.decodeStream(istream);
	                    
		    //結果送信 
		    resultHTTP(mUrl, bmpData);
		         
		    // The stream is closed only after the callback returns; an exception before this point
		    // skips the close.
		    istream.close();
		        } catch (Exception e) {//サーバが落ちてるとかだと例外がでる
		        	e.printStackTrace();
		        }
	}

}


//**********************************************************
//●結果取得
//**********************************************************
//テキストデータ取得
private void resultHTTP(String url, String sData) {

	//成功したら！
	if(sData != null) {
		
		///////////////ステータス結果
		if(url.indexOf(URL_STATUS) != -1) {
			//味方、敵のユーザIDをURLから判定して次の処理をする
			for(int i=0; i < 2; i++) {
				//ユーザID取得
				int userId = mView.unitData[i].userId;
				String sUserId = String.valueOf(userId);
				
				//URLから判定
				if(userId > 0) {
					// The trailing '&' keeps user 12 from matching "?id=120&game=9". A userId of 0
					// or less is never matched, so its reply is dropped.
					if(url.indexOf("?id=" + sUserId + "&") != -1) {
						mView.setStatus(i, sData);
					}
				}
			}
		}
		//マッチング通信完了
		else if(url.indexOf(URL_MATCHING) != -1) {
			//分解（データを）
			String[] sArr;
			try {
			// Splitting on double quotes puts the text of the n-th quoted string at index 2n-1, so
			// indices 3, 7, ..., 31 are the 2nd, 4th, ..., 16th quoted strings.
			sArr = sData.split("\"");
			}
			catch(Exception e) {
				Log.v("テスト", "matchi ex="+e);
				return;
			}
			
			//データセット
			try {
			//ユニットデータ取得
			DataUnit unitMe = mView.unitData[0];
			DataUnit unitEnemy = mView.unitData[1];
			
			// Too few pieces or a non-numeric port throws and returns before matchingFlag is set;
			// fields assigned before the failure keep their new values.
			unitMe.selialId = sArr[3];
			unitEnemy.selialId = sArr[7];
			
			unitMe.localIp = sArr[11];
			unitEnemy.localIp = sArr[15];
			
			unitMe.globalIp = sArr[19];
			unitEnemy.globalIp = sArr[23];
			
			unitMe.port = Integer.parseInt(sArr[27]);
			unitEnemy.port = Integer.parseInt(sArr[31]);
			
			//敵IPをグローバルかローカルで使い分け
			if(unitEnemy.globalIp.equals(unitMe.globalIp)) {
				// Equal global addresses mean both sides share one public address, so the enemy's
				// local address is used instead.
				unitEnemy.useIp = unitEnemy.localIp;
			}
			else {
				unitEnemy.useIp = unitEnemy.globalIp;
			}
			
			//マッチング成功したとこで
			mView.matchingFlag = true;
			}
			catch(Exception e) {
				return;
			}
		}
		///////////////対戦終了結果
		else if(url.indexOf(URL_RESULT) != -1) {
			//2回いかないようにする
			if(!mView.resultOK) {
				
				//テスト用
				Log.v("テスト", "結果送信完了");
				
				//成功ＯＫにします！
				mView.resultOK = true;
				//UDP開始
				mView.libUDP.ReceiveStart();
				
				// Both default to 0, so a missing key or an unparsable body gives no reward.
				int goldNum = 0;
				int expNum = 0;
				
				//jasonでデータ抽出
				try {
					JSONObject jo = new JSONObject(sData);
					if(jo.isNull("get_gold") == false) {
						goldNum = jo.getInt("get_gold");
					}
					if(jo.isNull("get_ex") == false) {
						expNum = jo.getInt("get_ex");
					}
				}
				catch(Exception e) {
				}
				
				//ゴールドでリワード
				if(goldNum >= 1) {
					// exp is stored only together with a positive gold amount; a reply with
					// experience but no gold changes nothing.
					mView.activity.gold = goldNum;
					mView.activity.exp = expNum;
					mView.activity.dailyPop = true;
				}
				
			}
		}
		
	}
}

//画像データ取得
private void resultHTTP(String url, Bitmap bmpData) {
	//成功したら！
	if(bmpData != null) {
		///////////////背景画像
		if(url.indexOf(URL_BACK_IMG) != -1) {
		    // Only background URLs are routed; any other bitmap reply is ignored.
		    mView.setBackImg(bmpData);
		}
	
	}
}

//////////////////////////////////////////////////////////////
//HTTP通信結果を送信
//////////////////////////////////////////////////////////////
public void sendResult() {
	//送信データ準備
	//01=ゲームID（9）
	//02=マッチングID
	//03=user_id（ユーザID）
	//04=試合結果
	//05=cpu_flag（マルチは0、CPU戦は1）
	//06=相手のuser_id
	//07=接続エラー状態
	//08=アイテムポイント
	
	//ゲーム情報
	int gameId = 9; //ゲームID
	
	//ユニットデータ取得
	DataUnit unitMe = mView.unitData[0];
	DataUnit unitEnemy = mView.unitData[1];
	
	//それぞれのデータ（符号ビットは落とす）
	int useId = mView.myResultId & 0x7fffffff; //試合で使用のマッチングID
	// Masking clears bit 31, so a value of -1 becomes 2147483647 and every field is non-negative
	// before the XOR.
	int myId = unitMe.userId & 0x7fffffff; //ユーザID
	int result = mView.result & 0x7fffffff; //試合結果
	
	//CPU戦の場合
	int cpuFlag = 0;
	if(mView.cpuBattle) {
		cpuFlag = 1;
	}
	cpuFlag = cpuFlag & 0x7fffffff;
	//相手ユーザID
	int enemyId = unitEnemy.userId & 0x7fffffff;
	
	//試合時エラーフラグ
	int modeNum = mView.connectErrorState & 0x7fffffff;
	
	//アイテム数を別にみる
	int itemNum = mView.itemBox.itemPoint & 0x7fffffff;

	/////////////暗号化のためデータをすべてXOR
	int code = 912345678;
	// code is below 2^31 and every operand has bit 31 clear, so each XOR result stays
	// non-negative; XOR with the same code again restores the value.
	gameId = gameId ^ code;
	useId = useId ^ code;
	myId = myId ^ code;
	result = result ^ code;
	cpuFlag = cpuFlag ^ code;
	enemyId = enemyId ^ code;
	modeNum = modeNum ^ code;
	itemNum = itemNum ^ code;
	
	
	//暗号化したものを16進数にして文字列化
	String s01 = Integer.toHexString(gameId);
	// toHexString gives lowercase digits without leading zeros, so the field lengths vary.
	String s02 = Integer.toHexString(useId);
	String s03 = Integer.toHexString(myId);
	String s04 = Integer.toHexString(result);
	String s05 = Integer.toHexString(cpuFlag);
	String s06 = Integer.toHexString(enemyId);
	String s07 = Integer.toHexString(modeNum);
	String s08 = Integer.toHexString(itemNum);
	
	//各項目を"_"で連結
	String sParam = "01:"+s01+"_02:"+s02+"_03:"+s03+"_04:"+s04+"_05:"+s05+"_06:"+s06+"_07:"+s07+"_08:"+s08;
	
	//URLに渡してリクエスト開始
	String url = URL_RESULT  + "?param=" + sParam;
	// The reply is handled in resultHTTP, where resultOK lets only the first successful reply
	// start UDP and set the reward.
	getStringData(url);
}
}
