/*
 * Fetches chat images over HTTP on background threads and uploads a bitmap as JPEG, reporting
 * results back to MainView. getImgData filters the URL by the image-host prefix and starts a
 * getImgDataThread, which decodes the response into a Bitmap and hands a non-null result to
 * mView.userMsg through resultHTTP. postBitmap compresses and POSTs on its own thread, then passes
 * the first response line to mView.resultImgURL. Any failure while compressing or uploading shows
 * a dialog through mView.activity and skips that callback.
 */
package jp.peldavio.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LibHTTP {
	/** Viewクラス */
	private MainView mView;

	public LibHTTP(MainView mainView) {
		this.mView = mainView;
	}

	public void getImgData(String requestURL) {
		// Only URLs under the image path are fetched; a null or any other URL returns without
		// starting a thread.
		if (requestURL == null || !requestURL.startsWith("http://chat-images.example/image/")) {
			return;
		}
		new getImgDataThread(requestURL).start();
	}

	private class getImgDataThread extends Thread {
		private String mUrl = "";

		public getImgDataThread(String requestURL) {
			mUrl = requestURL;
		}

		public void run() {
			try {
				URL url = new URL(mUrl);
				InputStream istream = url.openStream();
				// decodeStream yields null when the bytes are not a decodable image, and
				// resultHTTP then does nothing.
				Bitmap imgData = BitmapFactory.decodeStream(istream);
				// Runs on the worker thread, before the stream is closed.
				resultHTTP(mUrl, imgData);
				istream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void resultHTTP(String url, Bitmap imgData) {
		if (imgData != null && url.indexOf("http://chat-images.example/image/") != -1) {
			Log.v("テスト", "サーバーから画像URL +"+ url);
			mView.userMsg.setImg(imgData, 1);
		}
	}

	public void postBitmap(final Bitmap postBMP) {
		Log.v("テスト", "サーバーに画像postします");
		new Thread(){
			@Override public void run(){
			    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			    try {
			      // The whole bitmap is buffered in memory as JPEG at quality 100 before any
			      // connection is opened.
			      postBMP.compress(Bitmap.CompressFormat.JPEG, 100, jpg);
			    } catch (Exception e1) {
			      Log.v("テスト","画像変換失敗" + e1);
			      String title;
			      String msg;
			      String btn;
			      if ("ja".equals(mView.lang)) {
						title = "エラー"+ e1;
						msg = "画像の送信に失敗しました" + e1;
						btn = "閉じる";
					} else {
						title = "エラー"+ e1;
						msg = "Send image failure" + e1;
						btn = "close";
					}
			        mView.activity.createDialog(title, msg, btn);
			        return;
			    }
			    
			    String result = null;
			    try {
			      URL url = new URL("http://chat-images.example/image_up.php");
			      HttpURLConnection http = (HttpURLConnection) url.openConnection();
			      http.setRequestMethod("POST");
			      // The body is the raw JPEG bytes with no multipart wrapping.
			      http.setRequestProperty("Content-Type", "application/octet-stream");
			      http.setDoInput(true);
			      http.setDoOutput(true);
			      http.setUseCaches(false);
			      http.connect();
			      
			      OutputStream out = new BufferedOutputStream(http.getOutputStream());
			      out.write(jpg.toByteArray());
			      out.flush();

			      InputStream in = new BufferedInputStream(http.getInputStream());
			      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			      // Only the first response line is kept; an empty body gives null, which is still
			      // passed to resultImgURL.
			      result = reader.readLine();
			      reader.close();
			      in.close();
			      out.close();
			      http.disconnect();
			    } catch (Exception e) {
			      String title;
			      String msg;
			      String btn;
			      if ("ja".equals(mView.lang)) {
						title = "エラー"+ e;
						msg = "画像の送信に失敗しました" + e;
						btn = "閉じる";
					} else {
						title = "エラー"+ e;
						msg = "Send image failure" + e;
						btn = "close";
					}
			        mView.activity.createDialog(title, msg, btn);
			      return;
			    }
			    mView.resultImgURL(result);
			    }
			}.start();
		}
}
