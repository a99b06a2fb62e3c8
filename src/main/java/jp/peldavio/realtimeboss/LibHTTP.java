/*
 * Downloads images and text from one game server on background threads and hands each reply to the
 * battle view, choosing the target by matching the request URL. The public getters build a full
 * URL and start a worker thread. Each worker does a GET with a 60-second read timeout, reads the
 * whole body into memory, and drops failed or empty replies without calling back. Text goes to
 * resultHTTP(String,String), which fills player slots or reward fields. Bitmaps go to
 * resultHTTP(String,Bitmap), which fills the background or enemy slots 4 to 6. Both callbacks run
 * on the worker thread that made the request.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LibHTTP {
	
	/**
	 * Both are set once in the constructor, and the worker callbacks write their results into
	 * them.
	 */
	private BattleView mView;
	private BattleActivity mActivity;
	
	static final String URL_PELDAVIO		= "http://game-server.example";
	static final String URL_STATUS		= URL_PELDAVIO + "/api/status_get.php";
	static final String URL_RESULT		= URL_PELDAVIO + "/api/vs_result_boss.php";
		
	public LibHTTP(BattleView battleView) {
		
		mView		= battleView;
		mActivity	= battleView.activity;
	}

	public void getBackImg () {
		
		// The same bgImg path is later found again by indexOf in the bitmap callback to route the
		// decoded image.
		String requestURL = URL_PELDAVIO + mActivity.bgImg;
		
		getImgData(requestURL);
	}
	
	public void getEnemyImg (String enemyUrl) {

		String requestURL = URL_PELDAVIO + enemyUrl;
		getImgData(requestURL);
	}
	
	public void getUserStatus (int id) {

		// The "?id=<id>&" fragment is what resultHTTP matches. Id 12 gives "?id=12&game=6", which
		// contains "?id=12&" but not "?id=1&".
		String requestURL = URL_STATUS + "?id=" + id+"&game=6";
		getStringData(requestURL);
	}
	
	private void getImgData (String requestURL) {
		getImgDataThread gt = new getImgDataThread(requestURL);
		gt.start();
	}
	
	/**
	 * Any URL can be fetched, but replies are acted on only for the status and result URLs.
	 */
	public void getStringData (String requestURL) {
		getStringDataThread gt = new getStringDataThread(requestURL);
		gt.start();
	}

	private class getStringDataThread extends Thread {
		
		private String mUrl = "";
		
		public getStringDataThread (String requestURL) {
			mUrl = requestURL;
		}
		
		public void run () {

			HttpURLConnection http = null;
			
			try {
				URL url			= new URL(mUrl);
				http			= (HttpURLConnection)url.openConnection();
				http.setRequestMethod("GET");
				http.setReadTimeout(60000);
				http.connect(); 
			} catch (Exception e) {
	            // A bad URL or connect failure ends the thread with no callback.
	            return;
	        }
			
			InputStream is	= null;
			// If getInputStream throws, is stays null and the whole reply is skipped.
			try {
				is = http.getInputStream();
			} catch (Exception e) {}
			
			if (is != null) {
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] byteData = new byte[512];
		        int byteRead	= -1;
		        
		        while (true) {
		        	try {
		        		// A read error counts as end of stream, so any bytes already buffered are
		        		// still used.
		        		byteRead = is.read(byteData);
		        	} catch (Exception e) {
		        		byteRead = -1;
		        	}
		        	if (byteRead <= 0) {
		        		break;
		        	}
		        	try {
			        	baos.write(byteData, 0, byteRead);
		        	} catch (Exception e) {}
		        }
		        
		        // An empty body produces no callback.
		        if (baos.size() < 1) {
		            return;
		        }

		        byte[] result	= baos.toByteArray();
		        
		        String text = null;
		        if ((result == null)||(result.length < 1 )) {
		        	text = null;
		        } else {
		        	// Decoded with the platform default charset.
		        	text = new String(result);
		        }
		        
		        resultHTTP(mUrl, text);
			}
		}
	}
	
	private class getImgDataThread extends Thread {
		
		private String mUrl = "";
		
		public getImgDataThread (String requestURL) {
			mUrl = requestURL;
		}
		
		public void run () {

			HttpURLConnection http = null;
			
			try {
				URL url			= new URL(mUrl);
				http			= (HttpURLConnection)url.openConnection();
				http.setRequestMethod("GET");
				http.setReadTimeout(60000);
				http.connect(); 
			} catch (Exception e) {
	            return;
	        }
			
			InputStream is	= null;
			try {
				is = http.getInputStream();
			} catch (Exception e) {}
			
			if (is != null) {
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] byteData = new byte[1024];
		        int byteRead	= -1;
		        
		        while (true) {
		        	try {
		        		byteRead = is.read(byteData);
		        	} catch (Exception e) {
		        		byteRead = -1;
		        	}
		        	if (byteRead <= 0) {
		        		break;
		        	}
		        	try {
			        	baos.write(byteData, 0, byteRead);
		        	} catch (Exception e) {}
		        }
		        
		        if (baos.size() < 1) {
		            return;
		        }

		        byte[] result	= baos.toByteArray();
		        
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds	= false;
				
				// Undecodable bytes give null, and then no callback is made.
				Bitmap img = BitmapFactory.decodeByteArray(result, 0, result.length, option);
				if (img != null){
					resultHTTP(mUrl, img);
				}
			}
		}
	}

	private void resultHTTP (String url, String stringData) {
		
		if (stringData != null) {
			if (url.indexOf(URL_STATUS) != -1) {
				// Only the four player slots 0 to 3 are checked. Id 0 or below marks an empty slot
				// and is skipped, and the trailing "&" stops one id from matching as a prefix of
				// another.
				for (int i=0; i<4; i++) {
					int id = mView.unit.unitData[i].id;
					String strId = "?id=" + id + "&";
					if ((id>0) && (url.indexOf(strId) != -1)) {
						mView.unit.setPlayerData(i, stringData);
					}
				}
			} else if (url.indexOf(URL_RESULT) != -1) {

				// These flags are set before parsing, so even unparsable JSON marks the result as
				// received.
				mView.resultOk		= true;
				mView.endButtonFlag	= true;
				
				Log.v("テスト", "結果送信成功");
				int getGold	= 0;
				int getEx	= 0;
				try {
					JSONObject result = new JSONObject(stringData);
					
					if (!(result.isNull("get_gold"))){
						getGold	= result.getInt("get_gold");
					}	
					if (!(result.isNull("get_ex"))){
						getEx	= result.getInt("get_ex");
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The rewards and dailyPop are stored only when gold is positive. Experience with
				// zero gold is discarded.
				if (getGold>0) {
					mActivity.gold	= getGold;
					mActivity.exp	= getEx;
					mActivity.dailyPop	= true;
				}
			}
		}
	}
	
	private void resultHTTP (String url, Bitmap imgData) {
		
		// The branches are tested in order, so the background path wins. If enemyImg[0] equals
		// enemyImg[1], only slot 4 is ever filled.
		if (url.indexOf(mActivity.bgImg) != -1) {
			mView.setBgImg(imgData);
		} else if (url.indexOf(mActivity.enemyImg[0]) != -1) {
			mView.unit.setEnemyData(4, imgData);
		} else if (url.indexOf(mActivity.enemyImg[1]) != -1) {
			
			// the second enemy slot is already filled and both share one image: fill the third slot
			DataUnit[] uData = mView.unit.unitData;
			// A non-null chrImg[11] marks slot 5 as filled. Without this check, two downloads of a
			// shared path would both land in slot 5 and slot 6 would stay empty.
			if ((uData[5].chrImg!= null)&&
				(uData[5].chrImg[11] != null)&&
				(mActivity.enemyImg[1].equals(mActivity.enemyImg[2]))){
				mView.unit.setEnemyData(6, imgData);
			} else {
				mView.unit.setEnemyData(5, imgData);
			}
		} else if (url.indexOf(mActivity.enemyImg[2]) != -1) {
			// This is reached only when the URL contains neither the background path nor the first
			// two enemy paths.
			mView.unit.setEnemyData(6, imgData);
		}
	}
}
