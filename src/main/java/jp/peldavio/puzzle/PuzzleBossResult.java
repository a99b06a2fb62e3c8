/*
 * Reports a finished boss fight to a web API. sendResult(int,int) reads four values from the
 * activity and masks each parameter into a hex field. It stores the result URL and a delete URL,
 * then starts a background task. The task calls the delete URL first and the result URL second.
 * Gold and experience from the result response go back to the activity through setGoldExp.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

class PuzzleBossResult {//ゲーム結果をWebAPIのURLに送信する

	/* サーバーへ送信するURL */
	private String sendUrlResult;

	private String sendUrlDelete;

	private PuzzleBossActivity activity;

	PuzzleBossResult(PuzzleBossActivity _activity){
		activity = _activity;
	}

	public void sendResult (int situation, int totalPoint) {

		// Dots are removed before parsing, so "4.3.8" becomes 438. A version name with letters in
		// it would throw NumberFormatException here.
		int appVersion = Integer.parseInt(getVersionName().replaceAll("\\.", ""));
		int keyBit = 0x7fffffff;
		int key = 912345678;
		int tSit = situation;

		// The array must hold at least four entries, in this order: port, battle id, user id, boss
		// id.
		int resultData[] = activity.getResultData();
		int portNum = resultData[0];
		int battleId = resultData[1];
		int userId = resultData[2];
		int bossId = resultData[3];
		int battleType = 5;
		int fixedParam = 1;

		// The mask clears the sign bit, so a negative input becomes non-negative before the XOR.
		// battleType and fixedParam skip this step because they are small positive constants.
		battleId = battleId & keyBit;
		int encUserId = userId & keyBit;
		tSit = tSit & keyBit;
		totalPoint = totalPoint & keyBit;
		appVersion = appVersion & keyBit;
		bossId = bossId & keyBit;

		//各パラメータをキーでXORして送信する
		battleType = battleType ^ key;
		battleId = battleId ^ key;
		encUserId = encUserId ^ key;
		tSit = tSit ^ key;
		totalPoint = totalPoint ^ key;
		appVersion = appVersion ^ key;
		fixedParam = fixedParam ^ key;
		bossId = bossId ^ key;

		// toHexString writes lowercase digits with no leading zeros, so field lengths vary.
		String strBattleType = Integer.toHexString(battleType);
		String strBattleId = Integer.toHexString(battleId);
		String strUserId = Integer.toHexString(encUserId);
		String strSituation = Integer.toHexString(tSit);
		String strTotalPoint = Integer.toHexString(totalPoint);
		String strAppVersion = Integer.toHexString(appVersion);
		String strFixedParam = Integer.toHexString(fixedParam);
		String strBossId = Integer.toHexString(bossId);

		String sendUrl = "http://api.example/api/vs_result_boss.php?param=" +
		"01:" + strBattleType + "_" +
		"02:" + strBattleId + "_" +
		"03:" + strUserId + "_" +
		"04:" + strSituation + "_" +
		"05:" + strTotalPoint + "_" +
		"06:" + strAppVersion + "_" +
		"07:" + strFixedParam + "_" +
		"08:" + strBossId;

		sendUrlResult = sendUrl;

		// This URL uses the unmasked userId in decimal.
		sendUrlDelete = "http://api.example/udp/delete_data.php?cid=" + userId + "&port_num=" + portNum;

		// Both URL fields are assigned before the task starts, because doInBackground reads them
		// from the fields.
		sendResult();
	}

	private String getVersionName(){
		String version = "4.3.8";
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo( activity.getPackageName() , PackageManager.GET_META_DATA );
			if ( packageInfo != null ) {
				version = packageInfo.versionName;
			}
		} catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
		return version;
	}
	
	/* 非同期通信処理を開始 */
	@SuppressLint("NewApi")
	public void sendResult(){
		// The thread pool lets this task run alongside other AsyncTasks. If the pool refuses it,
		// the failure is only logged and nothing is sent.
		try {
			SendResultAsync sendResultAsync = new SendResultAsync();
			sendResultAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	private class SendResultAsync extends AsyncTask<String,Void,String> {

		@Override
		protected String doInBackground(String... params) {
			// The delete call's response is discarded. The result request starts only after the
			// delete call returns.
			sendRequest(sendUrlDelete);
			return sendRequest(sendUrlResult);
		}

		@Override
		protected void onPostExecute(String response) {
			// A null response means the request failed, and an empty body carries no reward. In
			// both cases setGoldExp is not called.
			if(response != null && response.length() != 0){
				try {
					JSONObject json = new JSONObject(response);
					int gold = json.getInt("get_gold");
					int exp = json.getInt("get_ex");
					activity.setGoldExp( gold , exp );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any exception, including an HTTP error status, is caught and leaves the result null.
	 */
	public String sendRequest(String _url, String charset){
		String response = null;

		try{
			URL url = new URL(_url);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestProperty("User-Agent",
					String.format("Mozilla/5.0 (Linux; Android %s; %s)",
							Build.VERSION.RELEASE,
							Build.MODEL));
			InputStream is = con.getInputStream();
			response = InputStreamToString(is, charset);
		}catch(Exception e){
			//Activityで判定
			e.printStackTrace();
		}
		return response;
	}

	public String sendRequest(String _url){
		return sendRequest(_url, "UTF-8");
	}

	/**
	 * readLine strips line breaks, so a body spread over several lines is joined into one string.
	 */
	private String InputStreamToString(InputStream is, String charset) throws IOException{
		BufferedReader br = new BufferedReader(
				new InputStreamReader(is, charset));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while((line = br.readLine())!=null){
			sb.append(line);
		}
		br.close();
		is.close();
		return sb.toString();
	}
}
