/*
 * Builds request URLs for user status and background images, fetches each one on its own new
 * thread, and routes the reply back into the BattleView by checking which endpoint prefix the
 * request URL contains. The text path reads the response in 512-byte chunks, turns it into a
 * String and passes it to resultHTTP(String, String). The image path decodes the stream straight
 * into a Bitmap for resultHTTP(String, Bitmap). Both callbacks run on the worker thread and write
 * fields of mView, its activity and its unit.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LibHTTP {
//インスタンス紹介
	private BattleView mView;
	
//コンストラクタ
	public LibHTTP(BattleView view){
		mView	= view;
	}
	
//URLインスタンス
    static final String URL_PELDAVIO		= "http://game-server.example";
    static final String URL_STATUS		= URL_PELDAVIO + "/api/status_get.php";
    static final String URL_RESULT		= URL_PELDAVIO + "/api/vs_result.php";
    static final String URL_BACK_IMG	= URL_PELDAVIO + "/api/img/bg";
    
//背景画像取得
    public void getBackImg(int backImgNum){
		//引数:背景画像の番号(int型)
		String img = URL_BACK_IMG + backImgNum + ".jpg";
		//getImgDataスレッドの呼び出し
		getImgData(img);
	}
    
//userIdからユーザーのステータス取得
	public void getUserStatus(int id){
		//引数:ユーザーID(int型)
		String url = URL_STATUS + "?id=" + id + "&game=2";
		//getStringDataスレッドの呼び出し
		getStringData(url);
	}
	
//スレッド(getImgData):引数に与えられたURLに読み込みに行くスレッド
	private void getImgData(String url){
		//引数:Url(String型)
		new getImgDataThread(url).start();
	}
	
//スレッド(getStringData):引数に与えられたURLに読み込みに行くスレッド
	public void getStringData(String url){
		//引数:Url(String型)
		new getStringDataThread(url).start();
	}
	
//受信結果解析(テキスト取得)
	private void resultHTTP(String url, String str){
		//引数:url(String型), データ(String型)
		if(str != null){
			// Status replies go to every player slot whose positive userId appears in the URL. For
			// example, "...status_get.php?id=12&game=2" updates only the slot holding 12, because
			// "?id=1&" is not found in it.
			if(url.indexOf(URL_STATUS) != -1){
				for(int i=0; i<2; i++){
					int userId = mView.activity.userId[i];
					String id = String.valueOf(userId);
					// The id is matched against the whole id parameter of the URL.
					if(userId > 0 && url.indexOf("?id=" + id + "&") != -1){
						mView.unit.setStatus(i, str);
					}
				}
			}
			else if(url.indexOf(URL_RESULT) != -1){
				// A battle-result reply always sets resultOK and starts UDP receiving before the
				// JSON is parsed. Missing or null keys, or a parse failure, leave gold and ex at
				// 0.
				mView.resultOK = true;
				//通信受信メソッド呼び出し
				mView.libUDP.ReceiveStart();
				int gold = 0;
				int ex = 0;
				try{
					JSONObject json = new JSONObject(str);
					if(! json.isNull("get_gold")){
						gold = json.getInt("get_gold");
					}
					if(! json.isNull("get_ex")){
						ex = json.getInt("get_ex");
					}
				}catch(Exception e){};
					
				// Rewards are applied only when gold is positive, so {"get_gold":0,"get_ex":5}
				// changes nothing.
				if(gold > 0){
					mView.activity.gold = gold;
					mView.activity.exp = ex;
					mView.activity.dailyPop = true;
				}
			}
		}
	}

//受信結果解析(画像取得)
	private void resultHTTP(String url, Bitmap img){
		//引数:url(String型), データ(Bitmap型)
		if(img != null){
			// Only background-image URLs are forwarded, and a null bitmap is ignored.
			if(url.indexOf(URL_BACK_IMG) != -1){
				mView.setBackImg(img);
			}
		}
	}
	
//スレッド(getImgData):引数に与えられたURLに読み込みに行くスレッド
	private class getImgDataThread extends Thread{
		
		//URL
		private String mUrl = "";
		//コンストラクタ
		public getImgDataThread(String url){
			mUrl = url;
		}
		
		//スレッド内容
		public void run(){
			//データの取得
			try{
				URL uriDat = new URL(mUrl);
				InputStream in = uriDat.openStream();
				// BitmapFactory returns null when the data cannot be decoded, and resultHTTP then
				// ignores it.
				Bitmap img = BitmapFactory.decodeStream(in);
				//受信結果返送
				resultHTTP(mUrl, img);
				//ストリームの終了
				in.close();
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
//スレッド(getStringData):引数に与えられたURLに読み込みに行くスレッド
	private class getStringDataThread extends Thread{
		
		//URL
		private String mUrl = "";
		
		//コンストラクタ
		public getStringDataThread(String url){
			mUrl = url;
		}
		
		//スレッド内容
		public void run(){
			//connect
			HttpURLConnection http;
			// If the URL or the connection fails, the thread ends with no callback.
			try{
				URL uri = new URL(mUrl);
				http = (HttpURLConnection) uri.openConnection();
				http.setRequestMethod("GET");
				http.setReadTimeout(60 * 1000);		//60秒でタイムアウト
				http.connect();
			}catch(Exception e){
				return;
			}
			
			//InputStreamの取得
			InputStream in = null;
			// Any exception here leaves in null, so no data is read.
			try{
				in = http.getInputStream();

			}catch(Exception e){
			}
			
			//データの取得
			if(in != null){
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[512];
					int len = 0;
					boolean end = false;
					
					// The loop ends at end of stream (-1), on a zero-length read, or when read
					// throws.
					while(true){
						try{
							len = in.read(buf);
						}catch(Exception e){
							end = true;
						}
						
						if(end){
							len = -1;
						}
						if(len <= 0){
							break;
						}
						try{
							bos.write(buf, 0, len);
						}catch(Exception e){
						}
					}
					
					// An empty body produces no callback.
					if(bos.size() >= 1){
						byte[] data = bos.toByteArray();
						String result = null;
						if(data!=null && data.length>0){
							// Bytes are decoded with the platform default charset.
							result = new String(data);
						}
						resultHTTP(mUrl, result);
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}    
}
