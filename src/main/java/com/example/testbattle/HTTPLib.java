/*
 * Performs a single HTTP GET on a background thread and routes the body on the UI thread. When the
 * URI ends in .jpg or .png, the bytes are decoded into a Bitmap, and that Bitmap or null goes to
 * GameScreen.SetInitData. Otherwise the handler gets the URI, status 0 and the bytes. A failed
 * request cancels the task, so the handler gets status -1 and null instead. doInBackground stores
 * the URI that both callbacks use to choose the route.
 */
package com.example.testbattle;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET (AsyncTask). 画像(.jpg/.png)は背景画像として GameScreen.SetInitData に渡し、それ以外は結果ハンドラに返す
 */
public class HTTPLib extends AsyncTask <String, Integer, byte[]>
{
  public interface HTTPResultHandler
  {
    public void onHTTPResult(String uri, int statuscode, byte[] response);
  }

  private HTTPResultHandler mHandler;
  private GameScreen mGameScreen;
  private String mUri;

  public HTTPLib(HTTPResultHandler handler, GameScreen gameScreen)
  {
    mHandler = handler;
    mGameScreen = gameScreen;
    mUri = null;
  }

  public void get(String uri)
  {
      // An AsyncTask instance can be executed only once, so each GET needs its own HTTPLib.
      execute(uri);
  }

  /* 通信処理 */
  @Override protected byte[] doInBackground(String... params)
  {
    mUri = params[0];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      HttpURLConnection http = (HttpURLConnection) new URL(params[0]).openConnection();
      http.setRequestMethod("GET");
      http.setReadTimeout(60000);
      http.connect();
      InputStream is = http.getInputStream();
      byte[] buf = new byte[512];
      int size;
      while((size = is.read(buf)) > 0) {
        bos.write(buf, 0, size);
      }
      is.close();
    } catch (Exception e) {
      cancel(false);
      return null;
    }
    // An empty body is reported as null, the same as a failed image decode.
    return bos.size() < 1 ? null : bos.toByteArray();
  }

  /* 通信結果処理 */
  @Override protected void onPostExecute(byte[] result)
  {
    if(isImage()) {
      mGameScreen.SetInitData(result == null ? null : BitmapFactory.decodeByteArray(result, 0, result.length));
      return;
    }
    mHandler.onHTTPResult(mUri, 0, result);
  }

  @Override protected void onCancelled()
  {
    if(isImage()) {
      mGameScreen.SetInitData(null);
      return;
    }
    mHandler.onHTTPResult(mUri, -1, null);
  }

  private boolean isImage()
  {
    return mUri != null && (mUri.endsWith(".jpg") || mUri.endsWith(".png"));
  }
}
