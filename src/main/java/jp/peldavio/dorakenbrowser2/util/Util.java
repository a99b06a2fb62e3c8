/*
 * Static helpers shared across the app: debug logging, switching the app locale, blocking HTTP
 * HEAD, GET and POST calls that return body text (or null or false on failure), loading network or
 * resource images into ImageViews, small string utilities, screen-size arithmetic, and lookup
 * tables from numbers, character ids and view ids to raw sounds, loading XML resources and server
 * paths. The class keeps no state, so methods can be called in any order. The two POST and GET
 * request methods both read their responses through InputStreamToString. Each image setter
 * delegates to its matching getter and leaves the view untouched when that getter returns null.
 * sendAnalyticsClass passes a class name through getScreenName before handing the result to
 * sendAnalytics.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;

/**
 * All members are static and no fields are declared, so no call depends on an earlier one.
 */
public class Util {
	//========================
	// ログ出力
	//========================
	public static void log(String message) {
		// Null and empty messages are dropped rather than passed to Log.d. The fixed tag of dashes
		// puts every one-argument log line under the same tag, so they can be filtered together.
		if (message != null && !message.isEmpty()) {
			String tag = "--------------------";
			Log.d(tag, message);
		}
	}

	/**
	 * Same null and empty guard as the one-argument form, but the caller chooses the tag.
	 */
	public static void log(String tag, String message) {
		if (message != null && !message.isEmpty()) {
			Log.d(tag, message);
		}
	}
	
	/**
	 * 言語設定
	 */
	public static String setLocale(Context context, int lang){
		Locale locale;
		String lang_str;

		// Only 0 selects Japanese. The default label sits on case 1, so 1 and every other value
		// fall through to US English; for example, lang 5 returns "en".
		switch(lang){
			default:
			case 1:
				locale = Locale.US;
				lang_str = "en";
				break;
			case 0:
				locale = Locale.JAPAN;
				lang_str = "ja";
				break;
		}
		// Sets both the JVM default locale and the resources' configuration, so Locale-sensitive
		// formatting and resource string lookups through this context agree.
		Locale.setDefault(locale);										// 言語を設定
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);		// 言語の変更適用
		
		// Returns the two-letter code that matches the locale just applied, so callers can keep or
		// send it alongside the change.
		return lang_str;
	}
	
	/**
	 * URLのPHPSESSIDを削除する
	 * @param sessureurl
	 * @return セッションIDが削除されたURL
	 */
	public static String deleteSessionId(String sessureurl) {

		StringBuffer replaceUrl = new StringBuffer();

		// The URL must contain '?', because the query is read from the second element of the
		// split. Text after a second '?' is not copied into the result.
		String[] splitUrl = sessureurl.split("\\?");
		String[] splitQuery = splitUrl[1].split("&");
		replaceUrl.append(splitUrl[0] + "?");
		for(int i = 0; i < splitQuery.length; i++){
			// Pairs are dropped by substring match, so any pair containing PHPSESSID or api=on
			// anywhere in its key or value is removed. For example,
			// "a.php?x=1&PHPSESSID=abc&api=on" keeps only "x=1&" after the loop.
			if(!splitQuery[i].contains("PHPSESSID") && !splitQuery[i].contains("api=on")){
				replaceUrl.append(splitQuery[i]);
				replaceUrl.append("&");								
			}
		}
		// Strips the '&' appended after the last kept pair, so the example becomes "a.php?x=1".
		// When nothing is kept the buffer ends in '?' and stays that way, e.g.
		// "a.php?PHPSESSID=abc" gives "a.php?".
		if(replaceUrl.toString().lastIndexOf("&") == replaceUrl.length()-1){
			replaceUrl.deleteCharAt(replaceUrl.length()-1);
		}

		return replaceUrl.toString();
	}

	/** 
	 * アクティビティークラスを取得し日本語名に変換
	 * @param className
	 * @return
	 */
	public static String getScreenName(String className) {
		// Exact, case-sensitive match on simple activity class names. Any name not listed yields
		// an empty string.
		return className.equals("CharCreate1Activity")? "■ 会員登録" :
			className.equals("BattleActivity")?
				"■ モンスターバトル" :
				(className.equals("DungeonActivity")?
					"■ ダンジョン" : 
					(className.equals("FieldActivity")?
						"■ フィールド" : 
						(className.equals("TetrisActivity")?
							"■ DORARIS" :
							(className.equals("InAppBilling3Activity")?
								"■ ゴールド購入" :
								(className.equals("UI1MainActivity")?
									"■ 旧UI起動" : 
									(className.equals("UI2MainActivity")?
										"■ 新UI起動" : 
										""))))));
	}
	
	/**
	 * アナリティクス送信用
	 * @param className
	 */
	public static void sendAnalyticsClass(Application app, String className) {
		// The class name is mapped first, so an activity missing from getScreenName reports an
		// empty screen name.
		sendAnalytics(app, getScreenName(className));
	}

	/**
	 * アナリティクス送信用
	 * @param screenName
	 */
	public static void sendAnalytics(Application app, String screenName) {
		try {
			// The cast throws ClassCastException when the Application is not an ExApplication; the
			// catch prints it and no hit is sent.
			ExApplication application = (ExApplication)app;
			// The screen name is set on the tracker before the AppView hit is built, so the hit is
			// recorded under that name.
			Tracker tracker = application.getTracker(ExApplication.TrackerName.APP_TRACKER);

			// スクリーン名を設定します。
			tracker.setScreenName(screenName);

			// スクリーンのヒットを送信します。
			tracker.send(new HitBuilders.AppViewBuilder().build());
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param _url 存在チェックしたいURL
	 * @return true:存在する, false:存在しない
	 */
    public static boolean isExistUrl(String _url){
    	URL url;
    	HttpURLConnection connect = null;
    	// status stays 0 when the URL is malformed or the connection throws IOException, which
    	// makes the method return false.
    	int status = 0;
    	try{
    		url = new URL(_url);
    		connect = (HttpURLConnection)url.openConnection();
    		// HEAD asks only for headers, so existence is checked without downloading the body.
    		connect.setRequestMethod("HEAD");
    		connect.connect();
    		status = connect.getResponseCode();
    		connect.disconnect();
    	}
    	catch(IOException e){
    		e.printStackTrace();
    	}
    	
    	// Only 200 counts as existing; any other status, such as 204 or 404, gives false.
    	return (status == HttpURLConnection.HTTP_OK);
    }
    
    /**
     * @param _url POSTで送信するURL
     * @param args POSTデータを格納した Map&lt;String, String&gt;
     * @return 宛先から返されたデータ
     */
	public static String sendRequest(String _url, HashMap<String, String> args){
		
    	HttpURLConnection con = null;
    	URL url;
    	String result = null;
		String post = "";
		// Builds a form-style body by joining key=value pairs with '&'. Pairs come in the
		// HashMap's iteration order, which is unspecified. Keys are written as given; only
		// non-empty values are URL-encoded as UTF-8.
		for(Map.Entry<String, String> a : args.entrySet()){
			
			// The separator goes before every pair except the first, which is detected by the body
			// still being empty.
			if(!post.equals("")){
				post+="&";
			}

			String key = a.getKey();
			String urlParam = a.getValue();

			if(urlParam != null && !urlParam.equals("")){
				try {
					urlParam = URLEncoder.encode(urlParam, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// A null value is concatenated as the text "null" and an empty one as nothing. For
			// example, {a:"x y", b:null} gives "a=x+y&b=null", in either order.
			post = post + key + "=" + urlParam;
		}
    	
    	try{
    		url = new URL(_url);
    		con = (HttpURLConnection)url.openConnection();
    		con.setDoInput(true);
    		con.setDoOutput(true);
    		con.setUseCaches(false);
    		// Content-Length is the character count of the body. Encoded values are ASCII, so this
    		// equals the UTF-8 byte count as long as the keys are ASCII too.
    		con.setRequestProperty("Content-Length", String.valueOf(post.length()));
    		con.setRequestMethod("POST");
    		con.setRequestProperty("Connection", "Keep-Alive");
    		// Reports the device's Android release and model in a Mozilla-style User-Agent; the
    		// GET variant sends the same header.
    		con.setRequestProperty("User-Agent", String.format("Mozilla/5.0 (Linux; Android %s; %s)",Build.VERSION.RELEASE,Build.MODEL));
    		// The PrintStream writes UTF-8 and is closed before the response is read, which
    		// completes the request body.
    		PrintStream ps = new PrintStream(con.getOutputStream(), true, "UTF-8");
    		ps.print(post);
    		ps.close();
    		// getInputStream throws for error statuses of 400 and above. That and any other
    		// exception is caught and printed, so callers receive null on failure.
    		result = InputStreamToString(con.getInputStream(), "UTF-8");
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return result;
    } 
	
	/**
	 * @param _url GETで送信するURL
	 * @param charset 宛先のデータの文字コード
	 * @return 宛先から返されたデータ
	 */
	public static String sendRequest(String _url, String charset){

		URL url;
		String result = null;
		try{
			url = new URL(_url);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("User-Agent", String.format("Mozilla/5.0 (Linux; Android %s; %s)",Build.VERSION.RELEASE,Build.MODEL));
			// No method is set and connect is never called; opening the input stream sends the GET
			// implicitly.
			InputStream is = connection.getInputStream();
			// charset controls how the response bytes are decoded. An unknown charset name throws
			// inside the try, so the method returns null.
			result = InputStreamToString(is, charset);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// null when the URL is malformed, the server answers with an error status, or reading
		// fails.
		return result;
	}

	/**
	 * @param _url GETで送信するURL
	 * @return 宛先から返されたデータ（文字コードはUTF-8）
	 */
    public static String sendRequest(String _url){
    	// Decodes the response as UTF-8.
    	return sendRequest(_url, "UTF-8");
	}

	/**
	 * 読み込みに失敗したとき、再読み込みの前に待つ (届かないサーバーに間を置かず問い合わせ続けないように)
	 */
	public static void pauseBeforeRetry() {
		// Waits half a second. An interrupt ends the wait early and is swallowed, so the thread's
		// interrupted flag is not set afterwards.
		try { Thread.sleep(500); } catch (InterruptedException e) { }
	}
	
	/**
	 * InputStreamをStringに変換する
	 * @param is
	 * @param charset
	 * @return
	 */
	private static String InputStreamToString(InputStream is, String charset) throws IOException{
			
		BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine strips line terminators and none are re-added, so a multi-line response comes
		// back joined; for example, "a\nb" becomes "ab".
		while((line = br.readLine()) != null){
			sb.append(line);
		}
		// Closing the reader also closes the wrapped stream; is.close() then closes it again.
		br.close();
		is.close();

		return sb.toString();
	}

    /**
     * 正規表現の( )で囲まれた部分を取り出すメソッド
     * @param source 元の文字列
     * @param pattern 正規表現のパターン
     * @return 取り出した文字列
     */
    public static String getClipString(String source, String pattern){
    	// The pattern is compiled on every call. It needs at least one capturing group, otherwise
    	// group(1) throws IndexOutOfBoundsException when there is a match.
    	Pattern p = Pattern.compile(pattern);
    	Matcher m = p.matcher(source);
    	// Only the first match is used; for example, source "id=42;id=7" with pattern "id=(\d+)"
    	// returns "42". No match returns "". A match in which group 1 did not take part returns
    	// null.
    	if(m.find()){
    		return m.group(1);
    	}
    	else{
    		return "";
    	}
    }
    
    /**
     * プレイリスト用デコードメソッド
     * @param playlist
     * @return デコード後の文字列
     */
	public static String decodeString(String playlist) {
		// Wraps each "#digits" in an entity form, e.g. "#12354" becomes "&#12354;". The text is
		// not decoded here; that is left to whatever renders it.
		final String original_pattern = "#[0-9]+"; 
    	Pattern p = Pattern.compile(original_pattern);
    	Matcher m = p.matcher(playlist);
    	// The find() check only avoids calling replaceAll when nothing matches; replaceAll resets
    	// the matcher and scans from the start. $0 is the whole match, so "a#1b#23" becomes
    	// "a&#1;b&#23;".
    	if(m.find()){
    		playlist =  m.replaceAll("&$0;");
    	}

		// Text with no '#' followed by digits is returned unchanged.
		return playlist;
	}

	/**
	 * 端末固有のIDからMD5形式に変換するメソッド
	 * @param deviceid
	 * @return シリアルID
	 */
	public static String getSerialId(String deviceid) {
		MessageDigest mDigest = null;
	    try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    // Hashes the id's bytes in the platform default charset, which is UTF-8 on Android.
	    mDigest.update(deviceid.getBytes());

	  //取得した変換後の値を16進数の文字列に変換する
		byte[] value = mDigest.digest();
		StringBuffer hash = new StringBuffer();

		for (int i=0; i < value.length; i++) {
			// Each byte is masked to 0-255, and values up to 0x0f get a leading zero. Every byte
			// therefore yields exactly two lowercase hex digits, and the MD5 result is 32
			// characters; for example, 0x0a becomes "0a" and 0xff becomes "ff".
			if ((value[i] & 0xff) <= 0x0f) {
				hash.append("0");
			}
			hash.append(Integer.toHexString(value[i] & 0xff));
		}

		return hash.toString();
	}
	
	/** ImageViewにネット上の画像を取り込む 
	 * @param imageUrl 画像のパス
	 * @param imageView 画像を当て込むImageView
	 */
	public static void setImageDrawable(String imageUrl, ImageView imageView){
		// Downloads on the calling thread through getImageDrawable; on any failure the view keeps
		// its current image.
		Drawable dr = getImageDrawable(imageUrl);
		if(dr != null){
			imageView.setImageDrawable(dr);
		}
	}
		
	/**
	 * Drawableへネット上の画像を取り込む（非同期で実行はしてないです）
	 * @param imageUrl 画像のパス
	 * @return Drawable
	 */
	public static Drawable getImageDrawable(String imageUrl) {
		try {
			URL url = new URL(imageUrl);
			InputStream ism = url.openStream();
			// The second argument is only a source name for the drawable. Any failure, including a
			// malformed URL or an unreadable stream, is caught and the method returns null.
			Drawable dr = Drawable.createFromStream(ism, "webimg");
			ism.close();
			return dr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** ImageViewにネット上の画像を取り込む 
	 * @param imageUrl 画像のパス
	 * @param imageView 画像を当て込むImageView
	 */
	public static void setImageBitmap(String imageUrl, ImageView imageView){
		// Same flow as setImageDrawable: a null bitmap leaves the view unchanged.
		Bitmap bm = getImageBitmap(imageUrl);
		if(bm != null){
			imageView.setImageBitmap(bm);
		}
	}
	
	/**
	 * Bitmapへネット上の画像を取り込む（非同期で実行はしてないです）
	 * @param imageUrl 画像のパス
	 * @return Bitmap
	 */
	public static Bitmap getImageBitmap(String imageUrl) {
		try {
			URL url = new URL(imageUrl);
			InputStream ism = url.openStream();
			// decodeStream returns null when the bytes are not a decodable image, and that null is
			// returned as is.
			Bitmap bm = BitmapFactory.decodeStream(ism);
			ism.close();
			return bm;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/** 端末内の画像の当て込み 
	 * @param resources
	 * @param imageView 画像を当て込むImageView
	 * @param resId 画像のリソースID
	 */
	public static void setImageBitmap(Resources resources, ImageView imageView, int resId) {
		try{
		BitmapFactory.Options bitmapFactoryoptions = new BitmapFactory.Options();
		// inScaled=false keeps the resource's stored pixel size instead of scaling it to the
		// screen density.
		bitmapFactoryoptions.inScaled=false;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, bitmapFactoryoptions);
		// Clearing the drawable first detaches the previous image before the new bitmap is set.
		imageView.setImageDrawable(null);
		imageView.setImageBitmap(bitmap);
		}
		catch(Exception | OutOfMemoryError e){
			e.printStackTrace();
			// On decode failure such as OutOfMemoryError, a collection is requested; the view
			// keeps whatever it showed before, or nothing after the clear.
			System.runFinalization();
			System.gc();
		}
	}
	
	/**
	 * Bitmapをメモリ解放する 
	 * @param bitmap
	 */
	public static void deleteBitmap(Bitmap bitmap){
		// Null is ignored. After recycle the bitmap must not be drawn or used again, so it should
		// be detached from any view first.
		if(null != bitmap){
			bitmap.recycle();
		}
	}
	
	/**
	 * 画面サイズ取得(正確にはAndroidが想定するサイズではない)
	 * @param context
	 * @return
	 */
	public static boolean isTablet(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		dis.getMetrics(metrics);

		// Pixels divided by physical dots per inch give width and height in inches; the diagonal
		// then follows by Pythagoras.
		double widthAbs = metrics.widthPixels/metrics.xdpi;
		double heightAbs = metrics.heightPixels/metrics.ydpi;
		double result = Math.sqrt((widthAbs*widthAbs)+(heightAbs*heightAbs));
		
		// Example: 1080x1920 at 420 dpi gives about 2.57 by 4.57 inches, a 5.2-inch diagonal, so
		// false. Only a diagonal above 6.5 inches counts as a tablet.
		return (result>6.5) ? true :false;
	}
	
	 /**
     * 数値のチェック処理
     * @param str 判定する文字列
     * 数値ならtrueを返す
     */
    public static boolean isNumber(String str) {
        // 数値フォーマットを正規表現で指定（符号つき整数）
        // "\\A"は文頭にマッチ、"\\z"は文末にマッチ
        String rexp = "\\A[-]?[0-9]+\\z";
        // \A and \z anchor the whole string, so find() succeeds only when the entire text is
        // digits with an optional leading minus. "-12" is true, while "+12", "1.5", "" and "12\n"
        // are false. There is no length limit, so true does not mean the value fits in an int.
        Pattern p = Pattern.compile(rexp);
        Matcher m = p.matcher(str);

        // 数値フォーマットに一致するか比較
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * DPからPXに変換
	 * @param context
	 * @param dp
	 * @return px
	 */
	public static int dipToPx(Context context, int dp) {
		Resources resource = context.getResources();
		DisplayMetrics metrics = resource.getDisplayMetrics();
		// Adding 0.5 before the int cast rounds positive results to nearest: 10 dp at density
		// 2.625 is 26.25 + 0.5, giving 26, and 3 dp is 7.875 + 0.5, giving 8. For negative dp the
		// cast truncates toward zero.
		return (int)(dp * metrics.density + 0.5f);
	}

	/**
	 * DPからPXに変換
	 * @param context
	 * @param dp
	 * @return px
	 */
	public static int dipToPx(Context context, float dp) {
		Resources resource = context.getResources();
		DisplayMetrics metrics = resource.getDisplayMetrics();
		// Same rounding for fractional dp; for example, 1.5 dp at density 3 gives 4.5 + 0.5, which
		// is 5.
		return (int)(dp * metrics.density + 0.5f);
	}

	// 文字列内のバイト数を取得
	public static int getByte(String str) {
		int gotBytes= 0;
		// Null and empty strings count as 0 without encoding.
		if(str == null || str.length() == 0){
			gotBytes = 0;
		}
		else{
			try {
				String charset = "Shift_JIS";
				// Counts bytes in Shift_JIS, where ASCII takes one byte and full-width Japanese
				// characters take two; for example, "aあ" gives 3. If the charset is unavailable,
				// the count stays 0.
				gotBytes = str.getBytes(charset).length;
			}
			catch(UnsupportedEncodingException e) { 
			}
		}

		return gotBytes;
	}
	
	
    
    /**
     * ジングル音の設定
     * @param type
     * @return
     */
    public static int getJingleRes(int type){
    	int res_id = 0;
		// Only 13 through 24 map to jingle resources. Any other type returns 0, which is never a
		// valid resource id, so callers must check for it.
		switch(type){
		case 13: res_id = R.raw.jingle13; break;
		case 14: res_id = R.raw.jingle14; break;
		case 15: res_id = R.raw.jingle15; break;
		case 16: res_id = R.raw.jingle16; break;
		case 17: res_id = R.raw.jingle17; break;
		case 18: res_id = R.raw.jingle18; break;
		case 19: res_id = R.raw.jingle19; break;
		case 20: res_id = R.raw.jingle20; break;
		case 21: res_id = R.raw.jingle21; break;
		case 22: res_id = R.raw.jingle22; break;
		case 23: res_id = R.raw.jingle23; break;
		case 24: res_id = R.raw.jingle24; break;
		}
		
		return res_id;

    }
    
    /**
     * SE設定
     * @param type
     * @return
     */
    public static int getSeRes(int type){
    	int res_id = 0;
		// Each type from 1 through 106 maps to the raw sound with the same number; anything else
		// returns 0.
		switch(type){
		case 1: res_id = R.raw.se1; break;
		case 2: res_id = R.raw.se2; break;
		case 3: res_id = R.raw.se3; break;
		case 4: res_id = R.raw.se4; break;
		case 5: res_id = R.raw.se5; break;
		case 6: res_id = R.raw.se6; break;
		case 7: res_id = R.raw.se7; break;
		case 8: res_id = R.raw.se8; break;
		case 9: res_id = R.raw.se9; break;
		case 10: res_id = R.raw.se10; break;
		case 11: res_id = R.raw.se11; break;
		case 12: res_id = R.raw.se12; break;
		case 13: res_id = R.raw.se13; break;
		case 14: res_id = R.raw.se14; break;
		case 15: res_id = R.raw.se15; break;
		case 16: res_id = R.raw.se16; break;
		case 17: res_id = R.raw.se17; break;
		case 18: res_id = R.raw.se18; break;
		case 19: res_id = R.raw.se19; break;
		case 20: res_id = R.raw.se20; break;
		case 21: res_id = R.raw.se21; break;
		case 22: res_id = R.raw.se22; break;
		case 23: res_id = R.raw.se23; break;
		case 24: res_id = R.raw.se24; break;
		case 25: res_id = R.raw.se25; break;
		case 26: res_id = R.raw.se26; break;
		case 27: res_id = R.raw.se27; break;
		case 28: res_id = R.raw.se28; break;
		case 29: res_id = R.raw.se29; break;
		case 30: res_id = R.raw.se30; break;
		case 31: res_id = R.raw.se31; break;
		case 32: res_id = R.raw.se32; break;
		case 33: res_id = R.raw.se33; break;
		case 34: res_id = R.raw.se34; break;
		case 35: res_id = R.raw.se35; break;
		case 36: res_id = R.raw.se36; break;
		case 37: res_id = R.raw.se37; break;
		case 38: res_id = R.raw.se38; break;
		case 39: res_id = R.raw.se39; break;
		case 40: res_id = R.raw.se40; break;
		case 41: res_id = R.raw.se41; break;
		case 42: res_id = R.raw.se42; break;
		case 43: res_id = R.raw.se43; break;
		case 44: res_id = R.raw.se44; break;
		case 45: res_id = R.raw.se45; break;
		case 46: res_id = R.raw.se46; break;
		case 47: res_id = R.raw.se47; break;
		case 48: res_id = R.raw.se48; break;
		case 49: res_id = R.raw.se49; break;
		case 50: res_id = R.raw.se50; break;
		case 51: res_id = R.raw.se51; break;
		case 52: res_id = R.raw.se52; break;
		case 53: res_id = R.raw.se53; break;
		case 54: res_id = R.raw.se54; break;
		case 55: res_id = R.raw.se55; break;
		case 56: res_id = R.raw.se56; break;
		case 57: res_id = R.raw.se57; break;
		case 58: res_id = R.raw.se58; break;
		case 59: res_id = R.raw.se59; break;
		case 60: res_id = R.raw.se60; break;
		case 61: res_id = R.raw.se61; break;
		case 62: res_id = R.raw.se62; break;
		case 63: res_id = R.raw.se63; break;
		case 64: res_id = R.raw.se64; break;
		case 65: res_id = R.raw.se65; break;
		case 66: res_id = R.raw.se66; break;
		case 67: res_id = R.raw.se67; break;
		case 68: res_id = R.raw.se68; break;
		case 69: res_id = R.raw.se69; break;
		case 70: res_id = R.raw.se70; break;
		case 71: res_id = R.raw.se71; break;
		case 72: res_id = R.raw.se72; break;
		case 73: res_id = R.raw.se73; break;
		case 74: res_id = R.raw.se74; break;
		case 75: res_id = R.raw.se75; break;
		case 76: res_id = R.raw.se76; break;
		case 77: res_id = R.raw.se77; break;
		case 78: res_id = R.raw.se78; break;
		case 79: res_id = R.raw.se79; break;
		case 80: res_id = R.raw.se80; break;
		case 81: res_id = R.raw.se81; break;
		case 82: res_id = R.raw.se82; break;
		case 83: res_id = R.raw.se83; break;
		case 84: res_id = R.raw.se84; break;
		case 85: res_id = R.raw.se85; break;
		case 86: res_id = R.raw.se86; break;
		case 87: res_id = R.raw.se87; break;
		case 88: res_id = R.raw.se88; break;
		case 89: res_id = R.raw.se89; break;
		case 90: res_id = R.raw.se90; break;
		case 91: res_id = R.raw.se91; break;
		case 92: res_id = R.raw.se92; break;
		case 93: res_id = R.raw.se93; break;
		case 94: res_id = R.raw.se94; break;
		case 95: res_id = R.raw.se95; break;
		case 96: res_id = R.raw.se96; break;
		case 97: res_id = R.raw.se97; break;
		case 98: res_id = R.raw.se98; break;
		case 99: res_id = R.raw.se99; break;
		case 100: res_id = R.raw.se100; break;
		case 101: res_id = R.raw.se101; break;
		case 102: res_id = R.raw.se102; break;
		case 103: res_id = R.raw.se103; break;
		case 104: res_id = R.raw.se104; break;
		case 105: res_id = R.raw.se105; break;
		case 106: res_id = R.raw.se106; break;
		}
		
		return res_id;

    }

    
    /**
     * SE音量設定
     * @param seVol
     * @return
     */
	public static float getSeVol(int seVol) {
		// vol starts at full volume, so levels 1 to 10 scale linearly to 0.1 through 1.0. Every
		// other value, including 0 and negatives, gives 1.0.
		float vol = 1f;

		switch(seVol){
			case 1: vol = 0.1f; break;
			case 2: vol = 0.2f; break;
			case 3: vol = 0.3f; break;
			case 4: vol = 0.4f; break;
			case 5: vol = 0.5f; break;
			case 6: vol = 0.6f; break;
			case 7: vol = 0.7f; break;
			case 8: vol = 0.8f; break;
			case 9: vol = 0.9f; break;
			case 10: vol = 1f; break;
		}
		
		return vol;
	}

	/**
	 * 設定されたキャラによってロード画面の画像を変更する
	 * @param charid
	 * @return ロード画面のリソースID
	 */
	public static int getLoadingRes(String charid) {

		// charid must not be null, since equals is called on it. Ids "1-1" through "23-2", a
		// number followed by -1 or -2, select the matching loading XML; any other string falls
		// back to the 1-1 resource.
		int res_id = R.xml.loading_1_1;

		if(charid.equals("1-1")){
			res_id = R.xml.loading_1_1;
		}
		else if(charid.equals("1-2")){
			res_id = R.xml.loading_1_2;
		}
		else if(charid.equals("2-1")){
			res_id = R.xml.loading_2_1;
		}
		else if(charid.equals("2-2")){
			res_id = R.xml.loading_2_2;
		}
		else if(charid.equals("3-1")){
			res_id = R.xml.loading_3_1;
		}
		else if(charid.equals("3-2")){
			res_id = R.xml.loading_3_2;
		}
		else if(charid.equals("4-1")){
			res_id = R.xml.loading_4_1;
		}
		else if(charid.equals("4-2")){
			res_id = R.xml.loading_4_2;
		}
		else if(charid.equals("5-1")){
			res_id = R.xml.loading_5_1;
		}
		else if(charid.equals("5-2")){
			res_id = R.xml.loading_5_2;
		}
		else if(charid.equals("6-1")){
			res_id = R.xml.loading_6_1;
		}
		else if(charid.equals("6-2")){
			res_id = R.xml.loading_6_2;
		}
		else if(charid.equals("7-1")){
			res_id = R.xml.loading_7_1;
		}
		else if(charid.equals("7-2")){
			res_id = R.xml.loading_7_2;
		}
		else if(charid.equals("8-1")){
			res_id = R.xml.loading_8_1;
		}
		else if(charid.equals("8-2")){
			res_id = R.xml.loading_8_2;
		}
		else if(charid.equals("9-1")){
			res_id = R.xml.loading_9_1;
		}
		else if(charid.equals("9-2")){
			res_id = R.xml.loading_9_2;
		}
		else if(charid.equals("10-1")){
			res_id = R.xml.loading_10_1;
		}
		else if(charid.equals("10-2")){
			res_id = R.xml.loading_10_2;
		}
		else if(charid.equals("11-1")){
			res_id = R.xml.loading_11_1;
		}
		else if(charid.equals("11-2")){
			res_id = R.xml.loading_11_2;
		}
		else if(charid.equals("12-1")){
			res_id = R.xml.loading_12_1;
		}
		else if(charid.equals("12-2")){
			res_id = R.xml.loading_12_2;
		}
		else if(charid.equals("13-1")){
			res_id = R.xml.loading_13_1;
        }
		else if(charid.equals("13-2")){
			res_id = R.xml.loading_13_2;
        }
		else if(charid.equals("14-1")){
			res_id = R.xml.loading_14_1;
        }
		else if(charid.equals("14-2")){
			res_id = R.xml.loading_14_2;
        }
		else if(charid.equals("15-1")){
			res_id = R.xml.loading_15_1;
        }
		else if(charid.equals("15-2")){
			res_id = R.xml.loading_15_2;
        }
		else if(charid.equals("16-1")){
			res_id = R.xml.loading_16_1;
        }
		else if(charid.equals("16-2")){
			res_id = R.xml.loading_16_2;
        }
		else if(charid.equals("17-1")){
			res_id = R.xml.loading_17_1;
        }
		else if(charid.equals("17-2")){
			res_id = R.xml.loading_17_2;
        }
		else if(charid.equals("18-1")){
			res_id = R.xml.loading_18_1;
        }
		else if(charid.equals("18-2")){
			res_id = R.xml.loading_18_2;
        }
		else if(charid.equals("19-1")){
			res_id = R.xml.loading_19_1;
        }
		else if(charid.equals("19-2")){
			res_id = R.xml.loading_19_2;
        }
		else if(charid.equals("20-1")){
			res_id = R.xml.loading_20_1;
        }
		else if(charid.equals("20-2")){
			res_id = R.xml.loading_20_2;
        }
		else if(charid.equals("21-1")){
			res_id = R.xml.loading_21_1;
        }
		else if(charid.equals("21-2")){
			res_id = R.xml.loading_21_2;
        }
		else if(charid.equals("22-1")){
			res_id = R.xml.loading_22_1;
        }
		else if(charid.equals("22-2")){
			res_id = R.xml.loading_22_2;
        }
		else if(charid.equals("23-1")){
			res_id = R.xml.loading_23_1;
        }
		else if(charid.equals("23-2")){
			res_id = R.xml.loading_23_2;
        }

		return res_id;

 	}

	/**
	 * Maps a clicked view id to a server path. Several ids share one path through stacked case
	 * labels, and an id not listed keeps the /member/info.php default.
	 */
	public static String getOnClickUrl(int id) {
    	String url = "/member/info.php";
    	switch(id){
		// Returns the same path as the default, listed explicitly.
		case R.id.textViewMenuItemEtcInfo:	// ユーザー名設定
			url = "/member/info.php";
			break;

		case R.id.imageViewStatusPlate1:	// 力の腕輪
		case R.id.imageViewHeaderMenu1:
		case R.id.imageViewMypageBannerRTB:
			url = "/member/real_time_battle1.php";
			break;

		case R.id.imageViewStatusPlate2:	// 俊敏の腕輪
		case R.id.imageViewHeaderMenu2:
		case R.id.imageViewMypageBannerPZB:
			url = "/member/real_time_battle3.php";
			break;

		case R.id.imageViewStatusPlate3:	// 魔力の腕輪
		case R.id.imageViewHeaderMenu3:
		case R.id.imageViewMypageBannerTCB:
			url = "/member/real_time_battle2.php";
			break;

		case R.id.imageViewStatusPlate4:	// 精神の腕輪
		case R.id.imageViewHeaderMenu4:
		case R.id.imageViewMypageBannerCRB:
			url = "/member/real_time_battle4.php";
			break;

		case R.id.imageViewStatusPlate5:	// 英雄の腕輪
		case R.id.imageViewHeaderMenu5:
		case R.id.imageViewMypageBannerACB:
			url = "/member/real_time_battle5.php";
			break;

		// Boss pages are numbered independently of the regular battle pages. For example, the RTB
		// banner opens real_time_battle1 while its boss banner opens real_time_battle_boss2, so
		// each pair has to be checked on its own when editing.
		case R.id.imageViewMypageBannerACBBoss:	// ボス戦
			url = "/member/real_time_battle_boss5.php";
			break;

		case R.id.imageViewMypageBannerCRBBoss:	// ボス戦
			url = "/member/real_time_battle_boss4.php";
			break;

		case R.id.imageViewMypageBannerRTBBoss:	// ボス戦
			url = "/member/real_time_battle_boss2.php";
			break;

		case R.id.imageViewMypageBannerPZBBoss:	// ボス戦
			url = "/member/real_time_battle_boss1.php";
			break;

		case R.id.imageViewMypageBannerTCBBoss:	// ボス戦
			url = "/member/real_time_battle_boss3.php";
			break;

		case R.id.imageViewHeaderMenu6:
			// The only path returned here that lies outside /member/.
			url = "/matching_start.php?game=100";	//  天下一武道会へ
            break;
            
		case R.id.textViewFooter2:	// プレイリスト
		case R.id.textViewMenuItemEtcPlayList:	// プレイリスト
		case R.id.linearLayoutMenuPlayList:	// プレイリスト
			url = "/member/playlist.php";
			break;

		case R.id.textViewFooter13:	// コミュ いいね！
		case R.id.textViewMenuItemCommLike:	
			url = "/member/flist.php?sqls=clear";
			break;

		case R.id.textViewFooter11:	// オプション
		case R.id.textViewMenuItemEtcSettings:	// オプション
			url = "/member/page.php?page=reg_top";
			break;

		case R.id.textViewFooter10:	// アリーナ
		case R.id.textViewMenuItemArena:	
			url = "/member/battle_new.php?pag=top";
			break;

		case R.id.linearLayoutStatusKiai:	 // 気合
			url = "/member/kiai.php";
			break;

		case R.id.textViewFooter8:	// ギルド
		case R.id.textViewMenuItemCommGun:	
			url = "/member/subcat4.php";
			break;

		case R.id.textViewFooter9:	// 広場
		case R.id.textViewMenuItemCommHiroba:	
			url = "/member/ms_board22.php";
			break;

		case R.id.textViewFooter6:	// メール
		case R.id.textViewMenuItemCommMail:	
		case R.id.imageViewStatusButton5:	// 前:メール　後:王宮
			url = "/member/mail_box2.php?sql=clear";
			break;

		// /member/af_pc.php is also returned further down for linearLayoutMenuTouroku.
		case R.id.textViewFooter3:	// 会員登録
		case R.id.imageViewBanner1:
		case R.id.imageViewMenuItemGoldTouroku:	// 会員登録
	        url = "/member/af_pc.php";
	        break;

		case R.id.textViewFooter12:	// ヘルプ
		case R.id.textViewMenuItemEtcHelp:	// ヘルプ
		case R.id.imageViewHelp:	// ヘルプ
	        url = "/member/subcat8.php";
	        break;

		case R.id.textViewMenuItemGunShirei:	// 軍指令
			url = "/member/gun_shirei.php";
			break;

		case R.id.imageViewFriendStatusButton2:	// 歌編集
		case R.id.textViewMenuItemOuen:	
		case R.id.imageViewStatusButton2:	// 前:歌編集　後:闘技場ランキング
		case R.id.textViewMenuItemCommOuen:	
	        url = "/member/ouen.php?read_ui=yes";
	        break;

		case R.id.imageViewMenuItemGoldFriend:	// じんみゃく
		case R.id.imageViewBanner3:
	        url = "/member/party.php?page=friend";
	        break;
	        
		// No statement follows this label, so it falls through to the next one and shares
		// /member/sendmail3.php.
		case R.id.imageViewFriendStatusButton1:	// 軍

		case R.id.textViewMenuItemGun:	
	        url = "/member/sendmail3.php";
	        break;

		case R.id.imageViewFriendStatusButton3:	// ギルド
		case R.id.textViewMenuItemGuild:	
	        url = "/member/gild3.php";
	        break;

		case R.id.imageViewFriendStatusButton4:	// 伝言
		case R.id.textViewMenuItemDengonWrite:	
	        url = "/member/write_message2.php?table=message_board_status&mode=add";
	        break;

		case R.id.imageViewFriendStatusButton5:	// メール
		case R.id.textViewMenuItemMail:	
	        url = "/member/sendmail2.php";
	        break;

		case R.id.textViewMenuItemBlack:	// 黒
	        url = "/member/black_list.php";
	        break;

		case R.id.imageViewFriendStatusButton6:	// 軍
		case R.id.textViewMenuItemJusyou:	
		case R.id.imageViewStatusButton6:	
			url = "/member/rank_hist.php";
			break;

		// Falls through like the label above and shares /member/friendlist.php.
		case R.id.imageViewFriendStatusButton7:	// おきに？

		case R.id.textViewMenuItemLike:	
	        url = "/member/friendlist.php";
	        break;

		case R.id.textViewMenuItemParty:	// バトルパーティ
	        url = "/member/set_party.php";
	        break;

		case R.id.imageViewFriendStatusButton8:	// 来店
		case R.id.textViewMenuItemPresent2:	
	        url = "/member/sendp.php";
	        break;

		case R.id.textViewMenuItemSyame:	// 写メ
		case R.id.textViewMenuItemCommSyame:	
	        url = "/member/image_mail.php";
	        break;
	        


		case R.id.textViewMenuItemShitei:	// 試練
			url = "/member/shitei.php";
			break;

		case R.id.textViewMenuItemKikaku:	// 企画
			url = "/member/kikaku.php";
			break;

		case R.id.textViewMenuItemSenreki:	// 戦歴
	        url = "/member/sonota.php";
	        break;
	        
		case R.id.textViewMenuItemPresent:	// アイテム
		case R.id.imageViewStatusButton1:
		case R.id.textViewMenuItemCommPresent:	
	        url = "/member/pbox.php";
	        break;

		case R.id.textViewMenuItemZukan1:	// 道場生
	        url = "/member/zukan.php?smode=foods";
	        break;

		case R.id.textViewMenuItemZukan2:	// 風来姫
	        url = "/member/zukan4.php";
	        break;

		case R.id.textViewMenuItemZukan3:	// 忍者道
	        url = "/member/zukan2.php?smode=foods";
	        break;

		case R.id.textViewMenuItemZukan4:	// 異世界の人
			url = "/member/put_in.php";
			break;

		case R.id.textViewMenuItemZukan5:	// 以下略
			url = "/member/put_in2.php";
			break;

		case R.id.textViewMenuItemCommTweet:	// ツイッター
			url = "/member/tw00.php";
			break;

		case R.id.textViewMenuItemCommDengon:	// 伝言板
		case R.id.imageViewStatusButton4:
			// The id query parameter is sent with an empty value.
			url = "/member/status.php?mode=detail&id=&next_page=1";
			break;

		case R.id.textViewMenuItemCommGuild:	// ギルド
		case R.id.imageViewStatusButton3:
			url = "/member/subcat3.php";
			break;

		case R.id.textViewMenuItemCommList:	// 道場
			url = "/member/subcat2.php";
			break;

		case R.id.textViewMenuItemCommBlack:	// 黒
			url = "/member/blist.php?sqls=clear";
			break;

		case R.id.textViewMenuItemCommParty:	// パーティ
			url = "/member/friend_list.php";
			break;

		case R.id.textViewMenuItemEtcKankin:	// 換金
			url = "/member/change.php";
			break;

		case R.id.textViewMenuItemEtcPcAccess:	// PCアクセス
			url = "/member/pc.php";
			break;

		case R.id.textViewMenuItemEtcPrologue:	// プロローグ
			url = "/member/html5/movie/proro.php?bgm=08&menu=no&seft=09";
			break;

		case R.id.imageViewMenuItemGachaFree:	// 無料ガチャ
			url = "/member/free_gacha.php";
			break;

		case R.id.imageViewMenuItemGacha1:	// ガチャ１
			url = "/member/gacha.php";
			break;

		case R.id.imageViewMenuItemGacha2:	// ガチャ２
			url = "/member/gacha2.php";
			break;

		case R.id.imageViewMenuItemGacha3:	// ガチャ３
			url = "/member/gacha3.php";
			break;

		case R.id.imageViewMenuItemGoldBuy:	// 千里眼
			url = "/member/pay2.php?app=no";
			break;

		case R.id.imageViewMenuItemGoldEtc:	// ゴールドタ（獲得方法ページ）
			url = "/member/page.php?page=get_point";
			break;

		case R.id.textViewMenuItemGoldGet:	// ゴールドゲット
			url = "/member/point_hist.php";
			break;

		case R.id.textViewMenuItemItemGet:	// アイテムゲット
			url = "/member/item_hist.php";
			break;

		case R.id.textViewMenuItemLogin:	// ログイン
			url = "/member/lstamp.php";
			break;

		case R.id.textViewMenuItemDoraris:	// どらりす
			url = "/member/tetris.php";
			break;
			
		case R.id.textViewMenuItemUranai:	// 神のくじ
			url = "/member/uranai.php";
			break;

		case R.id.textViewMenuItemStory:	// 物語
			url = "/member/bouken.php";
			break;

		case R.id.imageViewMypageTweetButton1:	// つぶやく
			url = "/member/tw00.php?mode=w";
			break;

		case R.id.imageViewMypageMessageButton:	// おしらせメッセージ
			url = "/member/more2.php?seft=09";
			break;

		case R.id.imageViewMypageAdviceButton:	// おすすめ情報
			url = "/member/more.php?seft=09";
			break;

		case R.id.imageViewMypageGoldRirekiButton1:	// ごーるどり
			url = "/member/page.php?page=rank2&seft=09";
			break;

		case R.id.imageViewMypageGoldRirekiButton2:	// 新なが
			url = "/member/page.php?page=rank&seft=09";
			break;

		case R.id.imageViewMypageSenkyouButton:	// 戦況
			url = "/member/battle_log.php?seft=09";
			break;



		case R.id.textViewMenuItemField:	// フィールド
			url = "/member/field.php";
			break;

		case R.id.textViewMenuItemRankingMonthly:	// 月間の強者
			url = "/member/page.php?page=rank";
			break;

		case R.id.textViewMenuItemRankingDaily:	// 本日の姫神
			url = "/member/page.php?page=rank2";
			break;

		case R.id.textViewMenuItemRankingBeginner:	// 初心者
			url = "/member/srank.php";
			break;

		case R.id.textViewMenuItemRankingDoraris:	// どらりす
			url = "/member/doraris_ranking.php";
			break;

		case R.id.textViewMenuItemRankingOld:	// 過去
			url = "/member/past_rank.php";
			break;

		case R.id.textViewMenuItemRankingOld2:	// 過去
			url = "/member/past_rank2.php";
			break;

		case R.id.textViewMenuItemShopBukiya:	// 武具屋
			url = "/member/arms.php";
			break;

		case R.id.textViewMenuItemShopDouguya:	// 道具屋
			url = "/member/tool.php";
			break;

		case R.id.textViewMenuItemShopTeiki:	// 定期
			url = "/member/pay5.php?app=no";
			break;

		case R.id.textViewMenuItemShopKoukanjo:	// 交換所
			url = "/member/subcat1.php";
			break;

		case R.id.textViewMenuItemShopKajiya:	// 鍛冶屋
			url = "/member/kajiya.php";
			break;


		case R.id.linearLayoutMenuMonsterSetting:	// モンスター設定
			url = "/member/subcat10.php";
			break;

		case R.id.linearLayoutMenuUeki:	// 植木
			url = "/member/subcat11.php";
			break;

		case R.id.linearLayoutMenuAction:	// ユーザーの行動
			url = "/member/show_koudou.php";
			break;

		case R.id.linearLayoutMenuTouroku:	// ユーザー登録
			url = "/member/af_pc.php";
			break;

    	}
    	
    	// Returned paths carry no scheme or host.
    	return url;
	}

}
