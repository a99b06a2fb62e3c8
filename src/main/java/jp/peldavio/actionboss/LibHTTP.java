/*
 * Fetches text and images with HTTP GET on background threads and passes each response to the
 * BattleView given at construction. Each public method builds a URL and starts a
 * getStringDataThread or a getImgDataThread. The thread reads the whole body and calls the
 * matching resultHTTP overload, which tells requests apart by searching the URL for known
 * substrings. Status text goes to setStatus for matching units, the result reply updates the
 * activity's gold and exp once, and bitmaps are routed to enemy or background slots. All callbacks
 * run on the worker thread.
 */
package jp.peldavio.actionboss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LibHTTP {
	static final String URL_STATUS = "http://game-api.example/api/status_get.php";
	static final String URL_RESULT = "http://game-api.example/api/vs_result_boss.php";
	static final String URL_PELDAVIO = "http://game-api.example";
	private BattleView mView;
	public LibHTTP(BattleView view){
		mView = view;
	}
	public void getUserStatus(int other_id)
	{
		// resultHTTP finds the unit again by the substring "?id=<id>&", so the id must follow '?'
		// directly and be followed by '&'.
		String url = URL_STATUS+"?id="+other_id+"&game=10";
		getStringData(url);
    }
	public void getStringData(String url){
		new getStringDataThread(url).start();
	}
	public void getBackImg(String url){
		// The argument is a path on the host, and resultHTTP later finds it inside the full URL by
		// comparing against enemyImg and bgImg.
		url = URL_PELDAVIO + url;
		getImgData(url);
	}
	public void getEnemyImg(String url){
		url = URL_PELDAVIO + url;
		getImgData(url);
	}
	private void getImgData(String url){
        //別スレッド
    	new getImgDataThread(url).start();
	}
	public void sendResult(){
		Log.v("テスト", "result="+mView.result);
		int pram0 = 10;
		// Masking clears the sign bit, and XOR with a positive constant keeps it clear, so each
		// toHexString below yields at most eight digits with no sign extension.
		int pram1 = mView.myResultId&0x7FFFFFFF;
		int pram2 = mView.activity.userId[0]&0x7FFFFFFF;
		int pram3 = mView.result&0x7FFFFFFF;
		int pram4 = mView.myWinPoint&0x7FFFFFFF;
		int pram5 = mView.activity.getVersionNum()&0x7FFFFFFF;
		int pram6 = 1&0x7FFFFFFF;	//プレイヤーカウント
		int pram7 = mView.activity.bossNum&0x7FFFFFFF;	//ボスキャラ番号
		pram0=pram0^912345678;
		pram1=pram1^912345678;
		pram2=pram2^912345678;
		pram3=pram3^912345678;
		pram4=pram4^912345678;
		pram5=pram5^912345678;
		pram6=pram6^912345678;
		pram7=pram7^912345678;
		String hex0 = Integer.toHexString(pram0);
		String hex1 = Integer.toHexString(pram1);
		String hex2 = Integer.toHexString(pram2);
		String hex3 = Integer.toHexString(pram3);
		String hex4 = Integer.toHexString(pram4);
		String hex5 = Integer.toHexString(pram5);
		String hex6 = Integer.toHexString(pram6);
		String hex7 = Integer.toHexString(pram7);
		// Tags 01 to 08 carry pram0 to pram7 in order, joined by underscores.
		String hex = "01:"+hex0
		+"_02:"+hex1+"_03:"+hex2+"_04:"+hex3+"_05:"+hex4
		+"_06:"+hex5+"_07:"+hex6+"_08:"+hex7;
		String sndUrl = URL_RESULT + "?param="+hex;
		getStringData(sndUrl);
	}
	private class getStringDataThread extends Thread{
		private String mUrl = "";
		public getStringDataThread(String url){
			mUrl = url;
		}
		@Override
		public void run() {
		    //上で作ったHttpURLConnectionオブジェクトに、リクエスト時間やヘッダー情報を設定し、データを取り出す。
	    	HttpURLConnection http;
			InputStream is;
			// Stays null for an empty body, and resultHTTP then ignores it.
			String data = null;
	    	try {
	    		URL url = new URL(mUrl);
	    		http = (HttpURLConnection) url.openConnection();
				//GETメソッドを指定します。この設定をする場合はsetDoOutput(false)は実行しません。
				http.setRequestMethod("GET");
				//タイムアウトまでの時間をミリ秒単位で設定します。
				http.setReadTimeout(60000);
				//通信を行います。
				http.connect();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return;
	    	}
			try {
					is = http.getInputStream();
					if(is==null)return;
					int size;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[512];	//バッファサイズの変更用
					while(true){
						size = -1;
						try {
							// A read exception leaves size at -1, which is treated like end of
							// stream, so a partial body is still delivered.
							size = is.read(buf);
						} catch (Exception e) {
						}
						if(size<=0)break;
						bos.write(buf,0,size);
					}
					// An empty body produces no callback at all.
					if(bos.size()<1)return;
					byte[] b = bos.toByteArray();
					// Bytes are turned into text with the platform default charset.
					if(b!=null&&b.length>0)data = new String(b);
					resultHTTP(mUrl,data);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}
	private class getImgDataThread extends Thread{
		private String mUrl = "";
		public getImgDataThread(String url){
			mUrl = url;
		}
		@Override
		public void run() {
	    	HttpURLConnection http;
			InputStream is;
	    	try {
	    		URL url = new URL(mUrl);
	    		http = (HttpURLConnection) url.openConnection();
				//GETメソッドを指定します。この設定をする場合はsetDoOutput(false)は実行しません。
				http.setRequestMethod("GET");
				//タイムアウトまでの時間をミリ秒単位で設定します。
				http.setReadTimeout(60000);
				//通信を行います。
				http.connect();
	    	} catch (Exception e) {
	    		// A failure to connect drops the image request silently, with no callback.
	    		return;
	    	}
			is = null;
			try {
				is = http.getInputStream();
			} catch (Exception e) {	
			}
			if(is!=null){
				//画像データの読み込み
		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        byte[] bbb = new byte[1024];
		        int size = -1;
		        for(;;){
		            try { size = is.read(bbb);
		            } catch (Exception e) { size = -1; }
		            if(size<=0) { break; }
		            try { bos.write(bbb,0,size);
		            } catch (Exception e) {}
		        }
		        if( bos.size() < 1 ){ return; }
		        byte[] data = bos.toByteArray();
		        // bmpに画像データ
		        BitmapFactory.Options option = new BitmapFactory.Options();
		        // With bounds-only decoding off, the full pixel data is decoded.
		        option.inJustDecodeBounds = false; // for prepare options
		        Bitmap bmp =  BitmapFactory.decodeByteArray(data,0,data.length, option);
		        
		        // Bytes that do not decode to an image produce no callback.
		        if(bmp ==null) return;
		        
		        resultHTTP(mUrl, bmp);
			}
		}
	}
	private void resultHTTP(String url,String result_str){
		if(result_str==null)return;
		//status_get
		if(url.indexOf(URL_STATUS)!=-1){
    		for(int i=0;i<4;i++){
    			DataUnit uData = mView.unitData[i];
    			String player_id = String.valueOf(uData.userId);
    			// userId>0 skips empty slots, and the trailing '&' keeps id 1 from matching a URL
    			// for id 12.
    			if(uData.userId>0&&url.indexOf("?id="+player_id+"&")!=-1){
    				mView.setStatus(i, result_str);
    			}
    		}
		}
		//送った結果
		else if(url.indexOf(URL_RESULT)!=-1){
	    	// resultOK makes only the first result reply count, even if the request is repeated.
	    	if(mView.resultOK==false){
	    		//一応通知
	    		Log.v("テスト", "結果送信完了");
	    		mView.resultOK=true;
				//jsonで解析
				int get_gold = 0;
				int get_ex = 0;
	    		try {
	    			JSONObject json = new JSONObject(result_str);
	    			if(!json.isNull("get_gold"))get_gold = json.getInt("get_gold");
	    			if(!json.isNull("get_ex"))get_ex = json.getInt("get_ex");
	    		} catch (Exception e) {
	    		}
				// If get_gold is missing, zero or unparsable, gold and exp stay unchanged, because
				// a parse failure leaves both locals at 0.
				if(get_gold>0){
					mView.activity.gold = get_gold;
					mView.activity.exp = get_ex;
					mView.activity.dailyPop = true;
				}
	    	}
		}
	}
	private void resultHTTP(String url,Bitmap bmp){
		// Branch order decides the slot when a URL contains several names. When enemyImg[1] equals
		// enemyImg[2], the MOB1 branch always wins and copies its images into MOB2, because the
		// MOB2 branch is never reached.
		if(	//ボス
				url.indexOf(mView.activity.enemyImg[0])!=-1)
		{
			mView.setEnemyData(MyConst.BOSS,bmp);
		}
		else if(	//ザコ兵１		
				url.indexOf(mView.activity.enemyImg[1])!=-1)
		{
			mView.setEnemyData(MyConst.MOB1,bmp);
			//ザコ兵1と2が同じとき
    		if(mView.activity.enemyImg[1].equals(mView.activity.enemyImg[2])){
    			DataUnit mob1 = mView.unitData[MyConst.MOB1];
    			DataUnit mob2 = mView.unitData[MyConst.MOB2];
    			mob2.chrImg = mob1.chrImg;
    			mob2.stChrImg = mob1.stChrImg;
    			mob2.initFlag = true;
    		}
		}
		else if(	//ザコ兵1と2が違う時
				url.indexOf(mView.activity.enemyImg[2])!=-1)
		{
			mView.setEnemyData(MyConst.MOB2,bmp);
		}
		else if(	//背景
				url.indexOf(mView.activity.bgImg)!=-1)
		{
			mView.setBackImg(bmp);
		}
	}

}
