/*
 * Fetches text by HTTP GET on background threads and sends each reply back into the battle view.
 * getUserStatus and sendResult build a query URL and pass it to getStringData, which starts one
 * worker thread per request. The thread reads the whole body and calls resultHTTP, which tells
 * status replies from result replies by the base URL the request contains. Status text goes to
 * mView.setStatus for each matching player slot. The first result reply sets mView.resultOK,
 * restarts UDP receiving and stores gold and experience, all on the worker thread.
 */
package jp.peldavio.crash;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

//------------------------------------------------------------------------------
/**
 * HTTP処理.
 */
public class LibHTTP {

    /** URL格納用(ステータス) */
    static final String URL_STATUS = "http://game-api.example/api/status_get.php";
    
    /** URL格納用(結果) */
    static final String URL_RESULT = "http://game-api.example/api/vs_result.php";
    static final String URL_PELDAVIO = "http://game-api.example";


	private BattleView mView;

	//--------------------------------------------------------------------------
	/**
	 * コンストラクタ.
	 */
	public LibHTTP(BattleView bView) {

		this.mView = bView;
	}

	//--------------------------------------------------------------------------
	/**
	 * ユーザのステータスを取得.
	 */
	public void getUserStatus(int userId) {

		// The id is followed by "&" so that resultHTTP can match "?id=<id>&" and id 1 is not
		// mistaken for id 12.
		String url = URL_STATUS + "?id=" + userId + "&game=4";

		
		getStringData(url);
	}

	//--------------------------------------------------------------------------
	/**
	 * 文字列データをGETで取得.
	 */
	public void getStringData(String url) {

		// Returns at once; the reply arrives later through resultHTTP, and the thread is never
		// joined or reused.
		getStringDataThread resGetThread = new getStringDataThread(url);
		resGetThread.start();
	}

	//--------------------------------------------------------------------------
	/**
	 * 取得、格納スレッド.
	 */
	private class getStringDataThread extends Thread{

		private String mUrl = "";
		
		//----------------------------------------------------------------------
		/**
		 * コンストラクタ.
		 */
		public getStringDataThread(String url) {

			mUrl = url;
		}

		//----------------------------------------------------------------------
		/**
		 * スレッド処理.
		 */
		@Override
		public void run() {

            try {
            	
    			URL url = new URL(mUrl);
    			HttpURLConnection http = (HttpURLConnection)url.openConnection();

    			http.setRequestMethod("GET");		//メソッド指定
    			http.setReadTimeout(60000);			//タイムアウトを60秒に設定
    			http.connect();

                // An error status (400 and above) makes getInputStream throw, which lands in the
                // outer catch, so no callback happens.
                InputStream is = http.getInputStream();

                if (is != null) {

                	ByteArrayOutputStream bos = new ByteArrayOutputStream();
                	byte[] buf = new byte[512];
                	
                	for (;;) {
                		
                		// 読み込み失敗時は終端扱い
                		int len = -1;
                		try{
                			len = is.read(buf);
                		}catch(Exception innerE){
                			
                		}

                		// A zero-length read ends the loop too, the same as -1 at end of stream.
                		if (len > 0) {
                			
                			bos.write(buf, 0, len);
                		}else{
                			
                			break;
                		}
                	}

                	// An empty body produces no callback, so resultHTTP only receives non-empty
                	// text from here.
                	if(bos.size() >= 1){
                		
                		byte[] bss = null;
                		String result=null;
                		bss = bos.toByteArray();
                		//文字列へ変換
                		if(bss != null && bss.length > 0){
                			
                			// Decodes with the platform default charset, which is UTF-8 on
                			// Android.
                			result = new String(bss);
                		}
                
                		
                    	resultHTTP(mUrl, result);
                	}                	
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
	

	//--------------------------------------------------------------------------
	/**
	 * HTTP結果解析.
	 */
    private void resultHTTP(String url, String resultString) {
    	
    	if(resultString != null){
    		
	    	// Substring test on the full request URL, e.g. URL_STATUS + "?id=7&game=4" contains
	    	// URL_STATUS, while result URLs start with URL_RESULT instead.
	    	if(url.indexOf(URL_STATUS) != -1){
	    		
	    		for(int i=0; i<MyConst.MAX_USER; i++){

	    			String userId = String.valueOf(mView.activity.userId[i]);
	    			
	    			// Slots with id 0 or less are skipped; if several slots hold the same id, each
	    			// receives the same text.
	    			if(mView.activity.userId[i] > 0 && url.indexOf("?id=" + userId + "&") != -1){

	    				mView.setStatus(i, resultString);
	    			}
	    		}
	    	}else if(url.indexOf(URL_RESULT) != -1 && mView.resultOK == false){

	    		Log.v("テスト","結果送信完了");
	    		
	    		// Set before parsing, so any later result reply is ignored even when this body is
	    		// not valid JSON.
	    		mView.resultOK = true;
	    		
	    		mView.libUDP.ReceiveStart();
	    		
	    		int gold = 0;
	    		int exp = 0;
	    		
	    		try{
	    			
	        		JSONObject obj = new JSONObject(resultString);

	        		// isNull is true for a missing key or a JSON null, so absent fields leave the
	        		// value at 0.
	        		if(!obj.isNull( "get_gold" )){
	        			
	        			gold = obj.getInt( "get_gold" );
	        		}

	        		if(!obj.isNull( "get_ex" )){
	        			
	        			exp = obj.getInt( "get_ex" );
	        		}

	    		}catch(Exception e){
	    			
	    		}

	    		// Experience is stored only together with positive gold; a reply with get_ex but
	    		// no gold changes nothing.
	    		if(gold > 0){
	    			
	    			mView.activity.gold = gold;
	    			mView.activity.exp = exp;
	    			mView.activity.dailyPop = true;	    			
	    		}
	    	}
    	}
    }

    //--------------------------------------------------------------------------
	/**
	 * 結果送信.
	 */
    public void sendResult(){
    	
		DataUnit my = mView.unitData[MyConst.MY];
		DataUnit enemy = mView.unitData[MyConst.ENEMY];

		int mode = 4;

		// Masking with 0x7fffffff clears the sign bit, so -1 becomes 0x7fffffff and every field
		// stays non-negative before the XOR.
		int resultSync = mView.myResultId & 0x7fffffff;
		int userId = my.userId & 0x7fffffff;
		int result = mView.result & 0x7fffffff;
		int cpuBattle = ((mView.cpuBattle == false)?0:1) & 0x7fffffff;
		int enemyUserId = enemy.userId & 0x7fffffff;
		int errorState = mView.connectErrorState & 0x7fffffff;
		int point = mView.itemBox.itemPoint & 0x7fffffff;

		int hen = 912345678;

		// Every field, the fixed mode 4 included, is XORed with the same hen; XORing with hen
		// again restores each value.
		mode = mode ^ hen;
		resultSync = resultSync ^ hen;
		userId = userId ^ hen;
		result = result ^ hen;
		cpuBattle = cpuBattle ^ hen;
		enemyUserId = enemyUserId ^hen;
		errorState = errorState ^ hen;
		point = point ^ hen;

		// Gives tagged lowercase hex fields joined by underscores, like "01:<hex>_02:<hex>";
		// toHexString adds no leading zeros, so field lengths vary.
		String param = String.format("01:%s_02:%s_03:%s_04:%s_05:%s_06:%s_07:%s_08:%s",
						Integer.toHexString(mode),
						Integer.toHexString(resultSync),
						Integer.toHexString(userId),
						Integer.toHexString(result),
						Integer.toHexString(cpuBattle),
						Integer.toHexString(enemyUserId),
						Integer.toHexString(errorState),
						Integer.toHexString(point)
						);

		// The param holds only hex digits, colons and underscores, so it is appended without URL
		// encoding.
		String url = URL_RESULT + "?param=" + param;

		// The reply is acted on only while mView.resultOK is false.
		getStringData(url);
    }
}
//------------------------------------------------------------------------------
