/*
 * Issues HTTP GET requests on background threads and hands the replies to the battle view: text
 * replies for player status and the boss battle result, and a decoded bitmap for the enemy image.
 * Each public request method builds a URL and starts a new thread. When the body arrives, the
 * matching resultHTTP overload checks which fixed URL the request URL contains and routes the
 * reply to a BattleView field or method. Failures and empty bodies are dropped silently, so
 * callers get no callback for them.
 */
package jp.peldavio.crashboss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

//==================================================
//	HTTP通信管理
//==================================================
public class LibHTTP
{
	static final String URL_PELDAVIO = "http://game-server.example";
	static final String URL_RESULT = "http://game-server.example/api/vs_result_boss.php";
	static final String URL_STATUS = "http://game-server.example/api/status_get.php";

	/**
	 * Shared with every worker thread; the resultHTTP callbacks read and write its fields on those
	 * threads, not on the thread that made the request.
	 */
	private BattleView mView;

	public LibHTTP( BattleView view )
	{
		mView = view;
	}

	//---------------------------------------------
	//	プレイヤーステータス取得
	//---------------------------------------------
	public void getUserStatus( int userId )
	{
		// The id is followed by '&' so resultHTTP can match '?id=<userId>&' exactly; e.g. id 12
		// gives ?id=12&game=8, which does not match a unit with id 1 or 123.
		String url = URL_STATUS + "?id=" + userId + "&game=" + 8;
		getStringData( url );
	}

	//---------------------------------------------
	//	文字情報取得
	//---------------------------------------------
	public void getStringData( String url )
	{
		// Returns at once; the reply reaches resultHTTP(String, String) on the new thread.
		new getStringDataThread( url ).start();
	}

	//---------------------------------------------
	//	画像情報取得
	//---------------------------------------------
	public void getEnemyImg( String imgUrl )
	{
		// imgUrl is appended to the base as it stands, with no separator added; resultHTTP later
		// routes the bitmap by testing this full URL against enemyImg[0].
		String url = URL_PELDAVIO + imgUrl;
		getImgData( url );
	}

	private void getImgData( String url )
	{
		new getImgDataThread( url ).start();
	}

	//---------------------------------------------
	//	戦闘結果送信
	//---------------------------------------------
	public void sendResult()
	{
		//	結果データ暗号化
		int no01 = 8 & 0x7FFFFFFF;
		// Each value is masked to non-negative before the XOR, e.g. -1 becomes 0x7FFFFFFF, so no
		// sign bit from the input reaches the hex text.
		int no02 = mView.myResultId & 0x7FFFFFFF;
		int no03 = mView.activity.userId[0] & 0x7FFFFFFF;
		int no04 = mView.result & 0x7FFFFFFF;
		int no05 = mView.myWinPoint & 0x7FFFFFFF;
		int no06 = mView.activity.getVersionNum() & 0x7FFFFFFF;
		int no07 = 1 & 0x7FFFFFFF;
		int no08 = mView.activity.bossNum & 0x7FFFFFFF;							//ボス番号

		// Every field is XORed with the same constant, so applying the same XOR again restores it.
		no01 = no01 ^ 912345678;
		no02 = no02 ^ 912345678;
		no03 = no03 ^ 912345678;
		no04 = no04 ^ 912345678;
		no05 = no05 ^ 912345678;
		no06 = no06 ^ 912345678;
		no07 = no07 ^ 912345678;
		no08 = no08 ^ 912345678;

		//	16進数変換
		String str01 = Integer.toHexString( no01 );
		String str02 = Integer.toHexString( no02 );
		String str03 = Integer.toHexString( no03 );
		String str04 = Integer.toHexString( no04 );
		String str05 = Integer.toHexString( no05 );
		String str06 = Integer.toHexString( no06 );
		String str07 = Integer.toHexString( no07 );
		String str08 = Integer.toHexString( no08 );

		//	データ成形
		String data = "01:" + str01 + "_02:" + str02 + "_03:" + str03 + "_04:" + str04 + "_05:" + str05
				+ "_06:" + str06 + "_07:" + str07 + "_08:" + str08;
		// Fields are joined as NN:hex pairs separated by '_', e.g. 01:<hex>_02:<hex>; the text
		// holds only digits, hex letters, colons and underscores and goes into the query
		// unencoded.
		String url = URL_RESULT + "?param=" + data;

		// The reply is routed by URL_RESULT in resultHTTP, which reads the reward fields.
		getStringData( url );
	}

	//**********************************************
	//	スレッド(文字)
	//**********************************************
	private class getStringDataThread extends Thread
	{
		private String mUrl = "";
		public getStringDataThread( String url )
		{
			mUrl = url;
		}

		public void run()
		{
			try
			{
				URL url = new URL( mUrl );
				HttpURLConnection http = ( HttpURLConnection )url.openConnection();
				http.setRequestMethod( "GET" );

				//	timeout
				http.setReadTimeout( 60000 );
				http.connect();

				//	文字取得開始
				InputStream in = http.getInputStream();
				if( in == null ) return;

				ByteArrayOutputStream bo = new ByteArrayOutputStream();

				byte[] buffer = new byte[512];
				int size = -1;
				while( true )
				{
					try
					{
						// A read exception ends the loop just like end of stream, keeping any
						// bytes already collected.
						size = in.read( buffer );
					}
					catch( Exception ex )
					{
						size = -1;
					}

					if( size <= 0 ) break;

					bo.write( buffer, 0, size );
				}

				//	とったはいいが、通信失敗してたらキャンセル
				if( bo.size() < 1 )
				{
					// An empty body produces no callback at all.
					return;
				}

				//	取得データに変換
				byte[] result = bo.toByteArray();
				String data = null;
				if( result != null && result.length > 0 )
				{
					// Decoded with the platform default charset.
					data = new String( result );
				}

				resultHTTP( mUrl, data );
			}
			catch( Exception ex )
			{
				// Failures while connecting or opening the stream are only printed, and no
				// callback follows.
				ex.printStackTrace();
			}
		}
	}

	//**********************************************
	//	スレッド(画像)
	//**********************************************
	private class getImgDataThread extends Thread
	{
		private String mUrl = "";
		public getImgDataThread( String url )
		{
			mUrl = url;
		}

		public void run()
		{
			HttpURLConnection http;
			try
			{
				URL url = new URL( mUrl );
				http = ( HttpURLConnection )url.openConnection();
				http.setRequestMethod( "GET" );
				http.setReadTimeout( 60000 );
				http.connect();
			}
			catch( Exception ex )
			{
				// A connection failure ends the thread with no callback.
				return;
			}

			//	画像取得開始
			InputStream in = null;
			try
			{
				//	実際に読み取り開始
				in = http.getInputStream();
			}
			catch( Exception ex )
			{
				//処理なし
			}

			// in stays null when getInputStream threw, e.g. for an HTTP error status.
			if( in == null ) return;

			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int size = -1;
			while( true )
			{
				try
				{
					size = in.read( buffer );
				}
				catch( Exception ex )
				{
					size = -1;
				}

				if( size <= 0 ) break;

				try
				{
					bo.write( buffer, 0, size );
				}
				catch( Exception ex )
				{
					//処理なし
				}
			}

			//	とったはいいが、通信失敗してたらキャンセル
			if( bo.size() < 1 )
			{
				return;
			}

			//	取得データに変換
			byte[] result = bo.toByteArray();

			//	画像情報に合うようデータ変更
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = false;

			// decodeByteArray returns null for bytes it cannot decode, so a reply that is not an
			// image is dropped.
			Bitmap bmp = BitmapFactory.decodeByteArray( result, 0, result.length, option );

			if( bmp != null )
			{
				resultHTTP( mUrl, bmp );
			}
		}
	}



	//**********************************************
	//	取得データの分析、画像データ用
	//**********************************************
	private void resultHTTP( String url, Bitmap bmp )
	{
		// Only a URL containing enemyImg[0] is delivered; any other image URL is ignored.
		if( url.indexOf( mView.activity.enemyImg[0] ) != -1 )
		{
			mView.setEnemyData( 4, bmp );
		}
	}

	//**********************************************
	//	取得データの分析、文字データ用
	//**********************************************
	private void resultHTTP( String url, String data )
	{
		if( data == null )
		{
			return;
		}

		if( url.indexOf( URL_STATUS ) != -1 )
		{
			//	プレイヤーステータス取得
			for( int i = 0; i < MyConst.MAX_PLAYER; i++ )
			{
				DataUnit dataUnit = mView.unitData[i];
				String userId = String.valueOf( dataUnit.userId );

				//	ユーザーIDが無効、またはURLに含まれていなければ対象外
				if( dataUnit.userId <= 0 ) continue;
				if( url.indexOf( "?id=" + userId + "&" ) == -1 ) continue;

				mView.setStatus( i, data );
			}
		}
		else if( url.indexOf( URL_RESULT ) != -1 )
		{
			//	結果送信
			if( mView.resultOK == false )
			{
				Log.v( "テスト", "結果送信完了" );

				mView.resultOK = true;

				JSONObject json;
				int getGold = 0;
				int getExp = 0;
				// A missing or null key leaves its value at 0, and a body that is not JSON leaves
				// both at 0 because the exception is swallowed.
				try
				{
					json = new JSONObject( data );
					if( json.isNull( "get_gold" ) == false ) getGold = json.getInt( "get_gold" );
					if( json.isNull( "get_ex" ) == false ) getExp = json.getInt( "get_ex" );
				}
				catch( Exception ex )
				{
					//処理なし
				}

				//	得点を持っているか
				if( getGold > 0 )
				{
					mView.activity.gold = getGold;
					mView.activity.exp = getExp;
					mView.activity.dailyPop = true;
				}
			}
		}
	}
}
