/*
 * Holds the values returned by the API for one session and turns some of them into URL query
 * strings. setQuery parses a JSON response and, depending on whether it looks like a push payload
 * or a session payload, overwrites one of two groups of fields; everything else keeps the
 * constructor's defaults. addUrlQuery then reads the stored session id, customer id and gun id to
 * append them to a page URL. The key constants serve both as the JSON field names read by setQuery
 * and as the query parameter names written by addUrlQuery.
 */
package jp.peldavio.dorakenbrowser2.data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlDataInformation {
    String sid;
    String sessionid;
    String customerid;
    String gunid;
    String fcid;
    String username;
    String newmail;
    String newinfo;
    String version;
    String char_num;
    /**
     * Extra notification values, filled only by the session branch of setQuery.
     */
    String new_mail2;
    String new_info2;
    String new_battle;
    String new_gacha;
    String new_dengon;
    String new_present;
    String new_ouen;
    String new_sugoroku;
    String new_gild;

    /* APIDATA */
    String buy_url;
    /**
     * Set only from the session payload; they start as empty strings.
     */
    String teiki_url;
    String nav_char;

    /* PUSHDATA */
    String pushUrl;
    /**
     * Push fields, written only when the response text contains "push_url".
     */
    String message;
    String loginAlert;

    /**
     * Public, unlike the other keys; it is both the JSON key for the session id and the first
     * parameter addUrlQuery always adds.
     */
    public static final String SESSIONID = "PHPSESSID";   
    static final String CUSTOMERID = "customer_id";
    static final String GUNID = "gun_id";
    static final String NEWMAIL = "new_mail";
    static final String NEWINFO = "new_info";
    static final String VERSION = "version";
    static final String PUSHURL = "push_url";
    static final String MESSAGE = "message";
    static final String LOGINALERT = "login_alert";
    static final String USERNAME = "user_name";
    static final String FCID = "fcid";
    static final String CHAR_NUM = "char_num";
    static final String NAV_CHAR = "nav_char";
    static final String SID = "sid";

    /* APIDATA */
    static final String BUY_URL = "buy_url";
    static final String TEIKI_URL = "teiki_url";
    

    public String getNewMail2() {
        return new_mail2;
    }

    public String getNewInfo2() {
        return new_info2;
    }

    public String getNewBattle() {
        return new_battle;
    }

    public String getNewGacha() {
        return new_gacha;
    }

    public String getNewDengon() {
        return new_dengon;
    }

    public String getNewPresent() {
        return new_present;
    }

    public String getNewOuen() {
        return new_ouen;
    }

    public String getNewSugoroku() {
        return new_sugoroku;
    }

    public String getNewGild() {
        return new_gild;
    }

    /**
     * Defaults are placeholders until setQuery succeeds: customerid, gunid and version start as
     * null, the new_* flags hold the literal text "null" rather than a null reference, and the
     * mail, info and push fields start at "0".
     */
    public UrlDataInformation(String sid) {
        this.sid = sid;
        sessionid = "";
        customerid = null;
        /* ANDROIDのFCID */
        fcid = "";
        username = "username";
        /* ANDROIDのPUSHのURL */
        pushUrl = "0";
        message = "0";
        loginAlert = "0";
        char_num = "1-1";
        nav_char = "1"; 
        newmail = "0";
        newinfo = "0";

        /* APIURL */
        buy_url = "";
        teiki_url = "";
        new_mail2 = "null";
        new_info2 = "null";
        new_battle = "null";
        new_gacha = "null";
        new_dengon = "null";
        new_present = "null";
        new_ouen = "null";
        new_sugoroku = "null";
        new_gild = "null";
    }

    /* setters getters */
    public String getSid(){
	return sid;
    }
    
    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }

    public String getGunid() {
        return gunid;
    }

    public void setGunid(String gunid) {
        this.gunid = gunid;
    }
    
    public String getNewmail() {
        return newmail;
    }

    public void setNewmail(String newmail) {
        this.newmail = newmail;
    }
    
    /* setters getters */
    public String getNewInfo() {
        return newinfo;
    }

    public void setNewInfo(String newinfo) {
        this.newinfo = newinfo;
    }
    
    public String getVersion(){
	return version;
    }

    public void setVersion(String version) {
	this.version = version;
    }

    public String getUsername() {
	return username;
    }

    public void setUsername(String username) {
	this.username = username;
    }

    public String getFcid() {
	return fcid;
    }

    public void setFcid(String fcid) {
	this.fcid = fcid;
    }

    /* APIURL */
    public String getCharNum() {
	return char_num;
    }

    public void setCharNum(String char_num) {
	this.char_num = char_num;
    }
    
    public String getNavChar() {
	return nav_char;
    }

    public void setNavChar(String nav_char) {
	this.nav_char = nav_char;
    }
    
    public String getBuyUrl(){
	return buy_url;
    }
    
    public void setBuyUrl(String buy_url) {
	this.buy_url = buy_url;
    }
    
    public String getTeikiUrl(){
	return teiki_url;
    }
    
    public void setTeikiUrl(String teiki_url) {
	this.teiki_url = teiki_url;
    }

    /* PUSHURL */
    public String getPushUrl() {
	return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
	this.pushUrl = pushUrl;
    }

    public String getMessage() {
	return message;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    public String getLoginAlert() {
	return loginAlert;
    }

    public void setLoginAlert(String loginAlert) {
	this.loginAlert = loginAlert;
    }
    
    /**
     * The payload type is chosen by a raw substring search for "push_url" in the text, before any
     * key lookup, so a session response containing that text anywhere, even inside a value, takes
     * the push branch.
     */
    public void setQuery(String query) {
        try{
            // Invalid JSON, including the empty string returned for a failed HTTP status, throws
            // here and no field changes.
            JSONObject json = new JSONObject(query);
            if(query.indexOf(PUSHURL) != -1){
            	// getString throws on a missing key, so fields are assigned in order until the
            	// first absent key; setters before it have already run and later ones do not.
            	setPushUrl(json.getString(PUSHURL));
            	setMessage(json.getString(MESSAGE));
            	setLoginAlert(json.getString(LOGINALERT));
            }else{
                // Same partial-update rule: if version is missing, the session id, customer id,
                // gun id and new mail are updated, while username and everything after it keep
                // their old values.
                setSessionid(json.getString(SESSIONID));
                setCustomerid(json.getString(CUSTOMERID));
                setGunid(json.getString(GUNID));
                setNewmail(json.getString(NEWMAIL));

                setVersion(json.getString(VERSION));
                /* ANDROID用 */
                setUsername(json.getString(USERNAME));
                setFcid(json.getString(FCID));
                setCharNum(json.getString(CHAR_NUM));
                setNavChar(json.getString(NAV_CHAR));
                setNewInfo(json.getString(NEWINFO));
                setBuyUrl(json.getString(BUY_URL));
                setTeikiUrl(json.getString(TEIKI_URL));

                new_mail2 = json.getString("new_mail2");
                new_info2 = json.getString("new_info2");
                new_battle = json.getString("new_battle");
                new_gacha = json.getString("new_gacha");
                new_dengon = json.getString("new_dengon");
                new_present = json.getString("new_present");
                new_ouen = json.getString("new_ouen");
                new_sugoroku = json.getString("new_sugoroku");
                new_gild = json.getString("new_gild");
            }
        }catch(JSONException e){
        	// The error is only printed; callers get no signal that parsing failed.
        	e.printStackTrace();
        }
    }

    /**
     * makeQueryString("gun_id", "7", "&") gives "gun_id=7&"; neither name nor value is encoded.
     */
    public String makeQueryString(String name, String value, String delim) {
        return name + "=" + value + delim;
    }

    public String makeQueryString(String name, String value) {
        return name + "=" + value;
    }
    
    public String addUrlQuery(String AbsoluteUrl, ArrayList<String> param){
        StringBuffer query = new StringBuffer(AbsoluteUrl);
        String delimiter = "&";
        if(AbsoluteUrl.indexOf("?") == -1){
            query.append("?");
        }else if(AbsoluteUrl.lastIndexOf(delimiter) != AbsoluteUrl.length() - 1){
            query.append(delimiter);
        }
        query.append(makeQueryString(UrlDataInformation.SESSIONID,
                getSessionid(), delimiter));
        if (param != null) {
            // Entries other than customer_id and gun_id are ignored, and a key listed twice is
            // appended twice.
            for (int i = 0; param.size() > i; i++) {
                if (param.get(i).equals(CUSTOMERID)) {
                    query.append(makeQueryString(CUSTOMERID,
                            getCustomerid(), delimiter));
                } else if (param.get(i).equals(GUNID)) {
                    query.append(makeQueryString(GUNID, getGunid(), delimiter));
                }
            }
        }
        // Every appended pair ends with the delimiter, so this check always removes the final "&".
        if(query.toString().lastIndexOf(delimiter) == query.length() -1){
            query.deleteCharAt(query.length() - 1);
        }        
        return query.toString();
    }
}
