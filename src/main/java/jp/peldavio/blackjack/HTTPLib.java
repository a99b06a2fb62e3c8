/*
 * Runs one HTTP GET on a background thread and reports the outcome to an HTTPResultHandler on the
 * UI thread. get starts the task, and an AsyncTask runs only once, so each request needs a new
 * HTTPLib. A completed read reports status 0 with the body, or null if it was empty; a cancelled
 * task reports -1 with null.
 */
package jp.peldavio.blackjack;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPLib extends AsyncTask <String, Integer, byte[]>
{
  public interface HTTPResultHandler
  {
    public void onHTTPResult(String uri, int statuscode, byte[] response);
  }

  private HTTPResultHandler mHandler;
  private String mUri;

  public HTTPLib(HTTPResultHandler handler)
  {
    mHandler = handler;
    mUri = null;
  }
    
  public void get(String uri)
  {
      execute(uri);
  }

  /* 通信処理 */
  @Override protected byte[] doInBackground(String... params)
  {
    URL url = null;
    try {
      url = new URL(params[0]);
    } catch (Exception e) {
      // cancel(false) only flags the task: doInBackground keeps running, its return value is then
      // dropped, and onCancelled runs instead of onPostExecute.
      cancel(false);
    }
    mUri = params[0];
    
    HttpURLConnection http = null;
    try {
      http = (HttpURLConnection) url.openConnection();
      http.setRequestMethod("GET");
      // Sets a 60-second limit per read; no connect timeout is set.
      http.setReadTimeout(60000);
      http.connect();
    } catch (Exception e) {
      cancel(false);
    }
    
    InputStream is = null;
    try {
      is = http.getInputStream();
    } catch (Exception e) {
    }
    
    if(is == null) {
      cancel(false);
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    int size = -1;

    while(true)
    {
      try {
        size = is.read(buf);
      } catch (Exception e) {
        cancel(false);
        size = -1;
      }
      // A read error ends the loop like end of stream, and marks the task cancelled so a partial
      // body is reported as a failure.
      if(size > 0) {
        try {
          bos.write(buf, 0, size);
        } catch (Exception e) {
        }
      } else {
        break;
      }
    }
    // A zero-byte body yields null, which onPostExecute passes on with status 0.
    if(bos.size() < 1) {
      return null;
    } else {
      return bos.toByteArray();
    }
  }

  /* 通信結果処理 */
  @Override protected void onPostExecute(byte[] result)
  {
    mHandler.onHTTPResult(mUri, 0, result);
  }

  @Override protected void onCancelled()
  {
    mHandler.onHTTPResult(mUri, -1, null);
  }
}
