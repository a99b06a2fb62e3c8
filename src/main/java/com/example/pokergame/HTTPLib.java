/*
 * Fetches the body of one URL with an HTTP GET on a background thread and hands the bytes back
 * through HTTPResultHandler on the UI thread. get starts the AsyncTask, and doInBackground
 * connects and reads the whole response into memory. AsyncTask then calls onPostExecute with id 0
 * and the bytes, or calls onCancelled with id -1 and null once any step has called cancel. An
 * AsyncTask can be executed only once, so each instance serves a single request.
 */
package com.example.pokergame;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPLib extends AsyncTask<String, Integer, byte[] >{
    // 親バックグランドから制御を戻されるためのインタフェース
    public interface HTTPResultHandler {
        public void onHTTPResult( String uri, int id, byte[] result );
    }

    /**
     * Receives every outcome; both completion callbacks report through it together with mUri.
     */
    private HTTPResultHandler   mHandler;
    private String              mUri;

    /**
     * コンストラクタ。
     * @param handler 制御を戻すためのハンドラ。
     */
    public HTTPLib( HTTPResultHandler handler ) {
        mHandler  = handler;
        mUri      = null;
    }

    /**
     * 指定したURIからデータを取得する。
     * @param uri データを取得する為のURI。
     */
    public void get( String uri ) {
        this.execute( uri );
    }

    /**
     * リクエストを発行する。
     */
    @Override
    protected byte[] doInBackground( String... uri ) {
        // URLの作成。
        URL url = null;
        try {
            url = new URL( uri[ 0 ] );
        } catch( Exception e ) {
            // cancel(false) only flags the task and execution continues; the null url then makes
            // openConnection throw inside the next try, which cancels again and leaves http null.
            this.cancel( false );
        }

        // Stored even when the URL is malformed, so the failure callback can still report which
        // URI failed.
        mUri = uri[ 0 ];

        // 通信の確立。
        HttpURLConnection http = null;
        try {
            http = ( HttpURLConnection )url.openConnection();
            http.setRequestMethod( "GET" );
            // 60000 ms means each blocking read may wait up to 60 seconds; no connect timeout is
            // set here.
            http.setReadTimeout( 60000 );
            http.connect();
        } catch( Exception e ) {
            this.cancel( false );
        }

        InputStream is = null;
        try {
            is = http.getInputStream();
        } catch( Exception e ) {
        }

        if( is == null ) {
            this.cancel( false );
        }

        // 通信データの取得。
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); // サイズ無制限。
        byte[] buf = new byte[ 512 ];
        int size = 0;
        while( true ) {
            // データの読み込み。
            size = -1;
            try {
                size = is.read( buf );
            } catch( Exception e ) {
                this.cancel( false );
            }

            // 読み込むデータがなくなったら終了する。
            if( size <= 0 ) {
                // A read failure leaves size at -1 and ends the loop, and marks the task cancelled
                // so a broken stream is reported as a failure.
                break;
            }

            // データを追加する。
            try {
                bos.write( buf, 0, size );
            } catch( Exception e ) {
            }
        }

        // キャンセルが発生した場合、bosのサイズが０になっている。
        if( bos.size() < 1 ) {
            // Also reached when the server sends an empty body without any failure, in which case
            // onPostExecute passes null with id 0.
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * 終了処理を親に連絡する。
     */
    @Override
    protected void onPostExecute( byte[] aResult ) {
        // 親バックグランドに戻す。
        mHandler.onHTTPResult( mUri, 0, aResult );
    }

    /**
     * キャンセル処理
     */
    @Override
    protected void onCancelled() {
        // 親バックグランドに戻す。
        mHandler.onHTTPResult( mUri, -1, null );
    }
}
