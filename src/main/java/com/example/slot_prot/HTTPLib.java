/*
 * Runs one HTTP GET on a background thread and hands the response body back through a callback on
 * the UI thread. The caller builds the task with a handler and calls get; doInBackground reads the
 * whole body into a byte array, and onPostExecute reports it with status 0. If the task has been
 * cancelled, onCancelled reports status -1 with no body instead. mUri is written on the worker
 * thread and read by both callbacks.
 */
package com.example.slot_prot;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPLib extends AsyncTask<String,Integer,byte[]> {
	
	/**
	 * Receives the requested URI, 0 on completion or -1 on cancellation, and the body bytes, which
	 * may be null.
	 */
	public interface HTTPResultHandler {
		public abstract void onHTTPResult(String uri, int status, byte[] body);
	}
	
	private HTTPResultHandler mHandler;
	private String mUri;
	
	public HTTPLib(HTTPResultHandler h){
		mHandler = h;
		mUri = null;
	}
	
	/**
	 * An AsyncTask can execute only once, so each request needs a new HTTPLib.
	 */
	public void get(String uri){
		execute(uri);
	}
	
	protected byte[] doInBackground(String... param){
		// URLを生成
		URL url = null;
		try {
			url = new URL(param[0]);
		}
		catch(Exception e){
			// 例外の場合、処理を中断
			cancel(false);
		}
		mUri = param[0];

		// URLに接続
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			// 60000 ms is a 60-second limit on each read.
			http.setReadTimeout(60000);

			http.connect();
		}
		catch(Exception e){
			// 例外の場合、処理を中断
			cancel(false);
		}
		
		// 応答のストリームを取得
		InputStream is = null;
		try {
			is = http.getInputStream();
		}
		catch(Exception e){
		}
		if (is == null) {
			// 例外の場合、処理を中断
			cancel(false);
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int size = 0;
		byte[] buf = new byte[512];
		
		while(true){
			try {
				size = is.read(buf);
			}
			catch(Exception e){
				// 例外の場合、処理を中断
				cancel(false);
				size = -1;
			}
			if (size <= 0) break;
			try {
				bos.write(buf,0,size);
			}
			catch(Exception e){
			}
		}
		// An empty body is reported as null, not as a zero-length array.
		return bos.size()<1?null:bos.toByteArray();
	}

	protected void onPostExecute(byte[] result) {
		mHandler.onHTTPResult(mUri,0,result);
	}

	protected void onCancelled(){
		mHandler.onHTTPResult(mUri, -1, null);
	}
}
