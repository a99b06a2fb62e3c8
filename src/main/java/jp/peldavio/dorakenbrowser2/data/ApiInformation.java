/*
 * Fetches account data from a fixed API endpoint and keeps it in a UrlDataInformation, which this
 * class wraps and mostly delegates to. A caller passes a page URL to apiCheck, and only URLs
 * containing "api=on" trigger getApiInformation. That builds the request from APIURL plus the
 * stored sid, fetches it with getData and hands any non-null body to UrlDataInformation.setQuery
 * for parsing. Every getter and setter afterwards reads or writes that one shared
 * UrlDataInformation, so values reflect the last parse or the constructor defaults. getData and
 * postJsonData are standalone HTTP helpers that return the body text, an empty string or null.
 */
package jp.peldavio.dorakenbrowser2.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApiInformation {
	/**
	 * The base URL already ends with "?", so getApiInformation appends "sid=..." directly; a base
	 * without that trailing "?" would leave the sid outside any query string.
	 */
	public String APIURL = "http://service.example/api/index.php?";
    /**
     * apiCheck matches this marker as a plain substring anywhere in the URL, not as a parsed query
     * parameter.
     */
    public static final String APION = "api=on";
    
    //UrlDataInformation 情報系
    UrlDataInformation udi;
    
    /**
     * Only the sid is set here; every other value stays at UrlDataInformation's defaults until
     * getApiInformation gets a parsable response.
     */
    public ApiInformation(String sid){
    	//初期化
    	udi = new UrlDataInformation(sid);
    }
    
    public void getApiInformation(){
    	// For sid "abc" the request is APIURL followed by "sid=abc"; the sid is appended as-is,
    	// without URL encoding.
    	String query = new StringBuilder(APIURL)
		.append("sid=").append(udi.getSid()).toString();
    	query = getData(query);
    	// Null means an IOException and leaves the stored data untouched. An empty string (status
    	// 400 or above) is still passed on, where JSON parsing fails and is caught inside
    	// setQuery.
    	if(query!=null)	udi.setQuery(query);
    }
    
    public void apiCheck(String url){
        // The fetch runs on the calling thread, so this blocks for up to the timeouts set in
        // getData.
        if(url.indexOf(APION) != -1){
        	getApiInformation();
        }
    }
    
    // GET request to the given URL
    public String getData(String sUrl) {
        HttpClient objHttp = new DefaultHttpClient();
        String sReturn;
        
        HttpParams objParams = objHttp.getParams();
        // 30000 ms both for connecting and for waiting on socket reads; a timeout surfaces as an
        // IOException and so yields null.
        HttpConnectionParams.setConnectionTimeout(objParams, 30000);
        HttpConnectionParams.setSoTimeout(objParams, 30000);
        
        try {
            sReturn = "";
            HttpGet objGet = new HttpGet(sUrl);
            HttpResponse objResponse = objHttp.execute(objGet);
            
            // A status below 400 reads the body; 400 or above skips reading and returns the empty
            // string set at the top of the try, not null.
            if (objResponse.getStatusLine().getStatusCode() < 400) {
                // レスポンスデータ読み出し
                InputStream objStream = objResponse.getEntity().getContent();
                
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                // readLine strips line terminators, so a multi-line body comes back joined into
                // one line; the bytes are decoded with the platform default charset.
                while ((sLine = objBuf.readLine()) != null) {
                    objJson.append(sLine);
                }
                sReturn = objJson.toString();
                objStream.close();
            }
        }
        catch( IOException exception) {
            // Only IOException maps to null; runtime exceptions, such as one from an unparsable
            // URL in the HttpGet constructor, reach the caller.
            sReturn = null;
        }
        return sReturn;
    }
    
    // Url String Json request POST
    public String postJsonData(String sUrl, String sJson) {
        HttpClient objHttp = new DefaultHttpClient();
        String sReturn;
        
        try {
            sReturn = "";
            HttpPost objPost = new HttpPost(sUrl);
            
            // The JSON text goes out as a single form field named "json", URL-encoded as UTF-8 in
            // the request body.
            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>(2);
            objValuePairs.add(new BasicNameValuePair("json", sJson));
            objPost.setEntity(new UrlEncodedFormEntity(objValuePairs, "UTF-8"));
            
            HttpResponse objResponse = objHttp.execute(objPost);
            
            // Same result rules as getData: body text below 400, empty string otherwise, null on
            // IOException.
            if (objResponse.getStatusLine().getStatusCode() < 400) {
                // レスポンスデータ読み出し
                InputStream objStream = objResponse.getEntity().getContent();
                
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                while ((sLine = objBuf.readLine()) != null) {
                    objJson.append(sLine);
                }
                sReturn = objJson.toString();
                objStream.close();
            }
        }
        catch( IOException exception) {
            sReturn = null;
        }
        return sReturn;
    }
    
    /**
     * Delegates so that the appended PHPSESSID, customer_id and gun_id values come from the last
     * parsed API data.
     */
    public String addUrlQuery(String url, ArrayList<String> param){
		return udi.addUrlQuery(url, param);
    }
    
    public String getSessionid() {
		return udi.getSessionid();
	}
    
    public String getCustomerid() {
		return udi.getCustomerid();
	}
    
    public String getNewmail() {
		return udi.getNewmail();
	}
    
    public String getNewInfo() {
		return udi.getNewInfo();
	}
    
    public String getVersion() {
		return udi.getVersion();
	}
    
    public String getGunid() {
		return udi.getGunid();
	}
    
    public String getUsername() {
		return udi.getUsername();
	}
    
    public String getFcid() {
		return udi.getFcid();
	}
    
    public String getCharNum() {
		return udi.getCharNum();
	}
    
    public String getNavChar() {
		return udi.getNavChar();
	}
	
	public String getBuyUrl() {
		return udi.getBuyUrl();
	}
	
	public String getTeikiUrl() {
		return udi.getTeikiUrl();
	}
	
	public String getPushUrl() {
		return udi.getPushUrl();
	}
    
    public String getMessage() {
		return udi.getMessage();
	}
    
    public String getLoginAlert() {
		return udi.getLoginAlert();
	}
	
	public void setNavChar(String navChar){
		udi.setNavChar(navChar);
	}
	
	public void setBuyUrl(String buyUrl){
		udi.setBuyUrl(buyUrl);	
	}
	
	public void setTeikiUrl(String teikiUrl){
		udi.setTeikiUrl(teikiUrl);	
	}

	/**
	 * Reads the package-private field directly; it holds the literal text "null" until a session
	 * payload is parsed.
	 */
	public String getNewMail2() {
		return udi.new_mail2;
	}

	public String getNewInfo2() {
		return udi.new_info2;
	}

	public String getNewBattle() {
		return udi.new_battle;
	}

	public String getNewGacha() {
		return udi.new_gacha;
	}

	public String getNewDengon() {
		return udi.new_dengon;
	}

	public String getNewPresent() {
		return udi.new_present;
	}

	public String getNewOuen() {
		return udi.new_ouen;
	}

	public String getNewSugoroku() {
		return udi.new_sugoroku;
	}

	public String getNewGild() {
		return udi.new_gild;
	}
}
