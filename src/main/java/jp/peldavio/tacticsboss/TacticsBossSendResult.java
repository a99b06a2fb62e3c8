/*
 * Reports a finished boss battle to a results server and applies the gold and experience it
 * returns to the activity. sendResult(int,int) gathers IDs and the version from the activity,
 * masks each value and stores two URLs in shared fields. The no-argument sendResult() then starts
 * SendResultAsync: its background step requests the delete URL and then the result URL, and its
 * UI-thread step parses the JSON reply. remove() detaches the activity, so a reply that arrives
 * later is ignored.
 */
package jp.peldavio.tacticsboss;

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

public class TacticsBossSendResult {

	private TacticsBossMainActivity activity;
	private String sendUrlResult;
	private String sendUrlDelete;

	public TacticsBossSendResult(TacticsBossMainActivity _activity) {
		this.activity = _activity;
	}

	public void remove() {
		activity = null;
	}

	public void sendResult(int alivePlayer, int aliveBoss) {
		// Strips the dots from the version name and reads the rest as one number, so "4.1.6"
		// becomes 416; a name with any other non-digit text makes parseInt throw.
		int version = Integer.parseInt(getVersionName().replaceAll("\\.", ""));
		int myID = activity.getPlayerID();
		int bossNo = activity.getBossNo();
		int gameID = activity.getGameID();
		int sendPort = activity.getPlayerPort();
		final int ck = 912345678;
		// Each value has its sign bit cleared before the XOR with ck, so a negative input such as
		// -1 becomes 0x7FFFFFFF first.
		int p01 = (7 & 0x7FFFFFFF) ^ ck;
		int p02 = (gameID & 0x7FFFFFFF) ^ ck;
		int p03 = (myID & 0x7FFFFFFF) ^ ck;
		int p04 = (alivePlayer & 0x7FFFFFFF) ^ ck;
		int p05 = (aliveBoss & 0x7FFFFFFF) ^ ck;
		int p06 = (version & 0x7FFFFFFF) ^ ck;
		int p07 = (1 & 0x7FFFFFFF) ^ ck;
		int p08 = (bossNo & 0x7FFFFFFF) ^ ck;
		String p01h = Integer.toHexString(p01);
		String p02h = Integer.toHexString(p02);
		String p03h = Integer.toHexString(p03);
		String p04h = Integer.toHexString(p04);
		String p05h = Integer.toHexString(p05);
		String p06h = Integer.toHexString(p06);
		String p07h = Integer.toHexString(p07);
		String p08h = Integer.toHexString(p08);
		// Integer.toHexString gives lowercase hex without leading zeros, so the fields in this
		// query vary in width.
		sendUrlResult = "http://results.example/api/vs_result_boss.php?param=01:" + p01h + "_02:" + p02h + "_03:" + p03h + "_04:" + p04h + "_05:" + p05h + "_06:" + p06h + "_07:" + p07h + "_08:" + p08h + "";

		// UDP情報削除用URL
		sendUrlDelete = "http://results.example/udp/delete_data.php?cid=" + myID + "&port_num=" + sendPort;

		// Both URL fields must be set before the task starts, because the background thread reads
		// them when it runs; a second call before then replaces them.
		sendResult();
	}

	public String getVersionName() {
		// Fallback returned when the package lookup throws or returns null.
		String ver_name = "4.1.6";
		PackageInfo packageInfo;

		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (null != packageInfo) {
				ver_name = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ver_name;
	}

	public void sendResult() {
		// From API 11, execute() runs tasks one at a time, so the thread pool executor is chosen
		// to let this request run alongside other tasks.
		Boolean newAndroid = Build.VERSION.SDK_INT >= 11;
		// A RejectedExecutionException, thrown when the executor can't take the task, is only
		// logged, and the result is then not sent.
		try {
			SendResultAsync sendResultAsync = new SendResultAsync();
			if (newAndroid) {
				sendResultAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				sendResultAsync.execute();
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	public class SendResultAsync extends AsyncTask<String, Void, String> {
		/**
		 * The delete request is sent first and its reply is discarded; only the result request's
		 * reply, or null if it failed, reaches onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			//送信情報削除
			sendRequest(sendUrlDelete);
			//リザルト送信
			return sendRequest(sendUrlResult);
		}

		/**
		 * Skips the reply when remove() has cleared the activity, or when the request failed or
		 * returned nothing. Both keys are read before either setter runs, so a missing get_gold or
		 * get_ex throws JSONException, which is logged and leaves gold and experience unchanged.
		 */
		@Override
		protected void onPostExecute(String result) {

			//非同期処理完了時にUIスレッドで実行される (引数は doInBackground の戻り値)
			if (activity!=null&&result!=null&&result.length()!=0) {
				try {
					JSONObject root = new JSONObject(result);
					int get_gold = root.getInt("get_gold");
					int get_ex = root.getInt("get_ex");
					activity.setGold(get_gold);
					activity.setExp(get_ex);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String sendRequest(String _url) {
		return sendRequest(_url, "UTF-8");
	}

	public String sendRequest(String _url, String charset) {

		// Stays null if opening, connecting or reading throws, since every exception is caught and
		// only logged.
		String res = null;
		HttpURLConnection con = null;

		try {
			/* ページにアクセスするので、URLオブジェクトを用意 */
			URL url = new URL(_url);

			/* HttpURLConnectionを取得 */
			con = (HttpURLConnection) url.openConnection();

			/* User-Agentヘッダを設定 */
			con.setRequestProperty("User-Agent", String.format("Mozilla/5.0 (Linux; Android %s; %s)", android.os.Build.VERSION.RELEASE, android.os.Build.MODEL));

			/* レスポンスを受け取る */
			InputStream in = con.getInputStream();

			/* レスポンスをStringに変換 */
			res = InputStreamToString(in, charset);

		} catch (Exception e) {
			// エラー処理
			e.printStackTrace();
		}

		return res;
	}

	public String InputStreamToString(InputStream is, String charset) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
		StringBuilder result = new StringBuilder();
		String line;

		// readLine drops line terminators, so a multi-line reply is joined with no separators.
		while ((line = br.readLine()) != null) {
			result.append(line);
		}
		br.close();
		is.close();

		return result.toString();
	}

}
