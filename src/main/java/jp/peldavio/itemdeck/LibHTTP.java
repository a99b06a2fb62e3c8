/*
 * Performs the item deck's network calls. Each public method builds a URL and starts a new thread
 * for it. The thread passes the string or image result to resultHTTP, which picks the ItemDeckView
 * callback by checking which endpoint the URL contains. Callbacks run on that worker thread, not
 * the UI thread. On a network or parse exception, no callback fires.
 */
package jp.peldavio.itemdeck;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LibHTTP {

	private static final String URL_GET_ITEM_INFO = "http://game-server.example/api/item_get.php";
	private static final String URL_GET_ICON_IMG = "http://game-server.example/html/gacha3/icon/";
	private static final String URL_SAVE = "http://game-server.example/api/deck_save.php";

	private ItemDeckView mView;

	public LibHTTP(ItemDeckView view) {
		mView = view;
	}

	public void getItemInfo(){
		// The session id is sent as the PHPSESSID query parameter.
		String sessionId = mView.activity.sessionId;
		String requestURL = URL_GET_ITEM_INFO + "?PHPSESSID=" + sessionId;
		getStringData(requestURL);
	}

	public void getIconImg(String code){
		String requestURL = this.URL_GET_ICON_IMG + code + ".png";

		getImgData(requestURL);
	}

	public void saveDeckInfo(String allDeckInfo){
		// allDeckInfo is appended raw with no separator or encoding, so it must already start the
		// query string.
		String requestURL = this.URL_SAVE + allDeckInfo;
	    getStringData(requestURL);
	}

	private void getImgData(String requestURL){
		new getImgDataThread(requestURL).start();
	}
	private void getStringData(String requestURL){
		new getStringDataThread(requestURL).start();
	}

	private void resultHTTP(String url, String data){
		if(url.indexOf(URL_GET_ITEM_INFO)!=-1){
			this.mView.setItemInfo(data);
		}else if(url.indexOf(URL_SAVE)!=-1){
			// Any reply other than exactly "ok" counts as failure (0).
			if("ok".equals(data)){
				this.mView.saveResult(1);
			}else{
				this.mView.saveResult(0);
			}
		}
	}

	private void resultHTTP(String url, Bitmap imgData){
		if(url.indexOf(this.URL_GET_ICON_IMG)!=-1){
			// The full URL is passed back so the view can tell which icon code arrived.
			// decodeStream yields null for undecodable data, and that null is forwarded.
			this.mView.setIconImg(url, imgData);
		}
	}

	private class getImgDataThread extends Thread {
		private String mUrl = "";

		public getImgDataThread(String requestURL){
			this.mUrl = requestURL;
		}

		@Override
		public void run() {
			try {

				URL url = new URL(this.mUrl);
				InputStream istream = url.openStream();
				Bitmap imgData = BitmapFactory.decodeStream(istream);

				resultHTTP(mUrl, imgData);

				istream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	private class getStringDataThread extends Thread {
		private String mUrl = "";

		public getStringDataThread(String requestURL){
			this.mUrl = requestURL;
		}

		@Override
		public void run() {
			try{
				URL url = new URL(this.mUrl);
				HttpURLConnection http = (HttpURLConnection)url.openConnection();
				http.setRequestMethod("GET");
				// A read stalled for 60 seconds throws and ends the request with no callback.
				http.setReadTimeout(60000);
				http.connect();

				//リクエスト後のデータ取得
				InputStream is = http.getInputStream();
				if(is == null){
					return;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[512];

				while (true) {
					// a failed read ends the loop
					int size = -1;
					try {
						size = is.read(buf);
					} catch (Exception e) {
					}

					// A read error is treated like end of stream, so a partial body is still
					// delivered.
					if (size <= 0) {break;}
					bos.write(buf, 0, size);
				}

				// An empty response returns without any callback, so the else branch below always
				// receives a non-empty array.
				if(bos.size() < 1){ return; }
				byte[] ret = bos.toByteArray();
				String retData = null;
				if (ret == null || ret.length <= 0) {
					retData = null;
				}else{
					// Decodes with the platform default charset.
					retData = new String(ret);
				}

				resultHTTP(this.mUrl, retData);

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
