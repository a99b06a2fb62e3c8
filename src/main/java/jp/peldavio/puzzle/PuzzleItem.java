/*
 * Maps puzzle item codes to numeric ids and reports item use to a game server over UDP.
 * sendDataUseItem packs the player id and item code into a comma-separated string of numbers. An
 * AsyncTask then sends that string off the main thread and waits for a short reply. A non-empty
 * reply is passed from onPostExecute, which AsyncTask runs on the main thread, to the
 * PuzzleInterface given at construction.
 */
package jp.peldavio.puzzle;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import jp.peldavio.dorakenbrowser2.ExApplication;

public class PuzzleItem {
	// 親activity
	private PuzzleInterface pif = null;

	// コンストラクタ
	public PuzzleItem(PuzzleInterface _pif) {
		// 親activityを取得
		pif = _pif;
	}

	// 後始末
	public void remove() {
		// 親activityを削除
		pif = null;
	}

	// アイテムコードをidに変換
	public int itemCodeToId(String code) {
		// Unknown codes, including an empty string, leave the id at 0, and a null code throws
		// NullPointerException. Each w code and its s twin take adjacent ids, with w odd and s
		// even.
		int itemId = 0;
		if (code.equals("item0_1w")) {
			itemId = 1;
		} else if (code.equals("item0_1s")) {
			itemId = 2;
		} else if (code.equals("item0_7w")) {
			itemId = 3;
		} else if (code.equals("item0_7s")) {
			itemId = 4;
		} else if (code.equals("item0_2w")) {
			itemId = 5;
		} else if (code.equals("item0_2s")) {
			itemId = 6;
		} else if (code.equals("item0_8w")) {
			itemId = 7;
		} else if (code.equals("item0_8s")) {
			itemId = 8;
		} else if (code.equals("item3_2w")) {
			itemId = 9;
		} else if (code.equals("item3_2s")) {
			itemId = 10;
		} else if (code.equals("item0_4w")) {
			itemId = 11;
		} else if (code.equals("item0_4s")) {
			itemId = 12;
		} else if (code.equals("item0_3w")) {
			itemId = 13;
		} else if (code.equals("item0_3s")) {
			itemId = 14;
		} else if (code.equals("item0_5w")) {
			itemId = 15;
		} else if (code.equals("item0_5s")) {
			itemId = 16;
		} else if (code.equals("item3_1w")) {
			itemId = 17;
		} else if (code.equals("item3_1s")) {
			itemId = 18;
		} else if (code.equals("item0_6w")) {
			itemId = 19;
		} else if (code.equals("item0_6s")) {
			itemId = 20;
		}
		return itemId;
	}

	// UDP送信処理(アイテム使用)
	public class UDP extends AsyncTask<Object, Void, String> {
		/**
		 * Runs on a worker thread, and params[0] must be the String to send.
		 */
		@Override
		protected String doInBackground(Object... params) {
			return sendData(params);
		}
		/**
		 * result is never null here, because sendData returns "" on any IOException, including the
		 * timeout. An empty result calls nothing back.
		 */
		protected void onPostExecute(String result) {
			if (!result.equals("")) {
				pif.recvDataItem(result);
			}
		}
	}
	public String sendData(Object... params){
		DatagramPacket sendPacket, receivePacket;
		DatagramSocket ds;
		byte[] buf1, buf2;
		InetAddress ia = null;
		int dPort = 55554;
		String send, receive = "";
		// The cast throws ClassCastException if the first argument is not a String.
		send = (String) params[0];

		try {
			buf1 = send.getBytes("UTF-8");
			// Replies longer than 16 bytes are cut to fit, since DatagramSocket drops the rest of
			// the datagram.
			buf2 = new byte[16];
			ia = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
			sendPacket = new DatagramPacket(buf1, buf1.length, ia, dPort);
			receivePacket = new DatagramPacket(buf2, buf2.length);
			ds = new DatagramSocket();
			// A lost reply ends the wait after 3 s with an empty result, so the serial task queue goes on.
			ds.setSoTimeout(3000);
			ds.send(sendPacket);
			ds.receive(receivePacket);
			ds.close();
			receive = new String(receivePacket.getData(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return receive;
	}
	/**
	 * Each call starts a new task, since an AsyncTask instance can run only once.
	 */
	public void sendDataUseItem(int id, String itemCode) {
		String encryptionText = getEncryptionText(id, itemCode);
		UDP udp = new UDP();
		udp.execute(encryptionText);
	}

	// プレイヤーidとアイテムコードを数値化し、チェック値付きのカンマ区切りテキストにする
	private static String getEncryptionText(int id, String itemCode) {
		String encryptionText = "";
		long p, q, r;
		long[] aTemp, bTemp;
		long key;
		int num;
		String[] item;

		// The id is split into its quotient and remainder by 31, so id 100 gives p=3 and q=7.
		p = id / 31;
		q = id % 31;
		aTemp = new long[2];
		bTemp = new long[2];
		item = new String[2];
		for (int i = 0; i < 2; i++) {
			item[i] = "";
			aTemp[i] = 0;
			bTemp[i] = 0;
		}
		num = 0;
		// Each letter or digit adds its two-digit value from getAlphabetNum to the current
		// segment, and an underscore closes that segment. For example, "item0_1w" gives the
		// segments "1930152337" and "3833". Codes need at most one underscore, with none first or
		// last, and at most nine characters per segment, or parseLong or the array index throws.
		for (int i = 0; i < itemCode.length(); i++) {
			String s = String.valueOf(itemCode.charAt(i));
			if (s.equals("_")) {
				if (num < 2) {
					r = Long.parseLong(item[num]);
					// For example, 1930152337*7 = 13511066359 gives quotient 329538203 and
					// remainder 36 by 41.
					aTemp[num] = (7 * r) / 41;
					bTemp[num] = (7 * r) % 41;
					num++;
				}
			} else {
				item[num] = item[num] + String.valueOf(getAlphabetNum(s));
			}
		}
		// The last segment has no closing underscore, so it is parsed here, and "3833" gives 654
		// and 17. With no underscore at all, the code stays unparsed and pair 0 stays 0,0.
		if (num == 1) {
			r = Long.parseLong(item[num]);
			aTemp[num] = (7 * r) / 41;
			bTemp[num] = (7 * r) % 41;
		}

		key = p + q;
		for (int i = 0; i <= num; i++) {
			key += aTemp[i] + bTemp[i];
		}
		// For the example, 3+7+329538203+36+654+17 = 329538920, and 329538920 mod 37 = 11.
		key %= 37;

		// The result ends with a comma, as in "11,3,7,329538203,36,654,17,".
		encryptionText = String.valueOf(key) + "," + String.valueOf(p) + ","
				+ String.valueOf(q) + ",";
		for (int i = 0; i <= num; i++) {
			encryptionText = encryptionText + String.valueOf(aTemp[i]) + ","
					+ String.valueOf(bTemp[i]) + ",";
		}

		return encryptionText;
	}

	// 英小文字・数字1文字を数値に変換(該当なしは0)
	private static int getAlphabetNum(String s) {
		// Every mapped value has two digits, so each mapped character adds exactly two digits to a
		// segment. Any other character, such as an upper-case letter, adds the single digit 0.
		int alphabeNum = 0;
		if (s.equals("a")) {
			alphabeNum = 11;
		} else if (s.equals("b")) {
			alphabeNum = 12;
		} else if (s.equals("c")) {
			alphabeNum = 13;
		} else if (s.equals("d")) {
			alphabeNum = 14;
		} else if (s.equals("e")) {
			alphabeNum = 15;
		} else if (s.equals("f")) {
			alphabeNum = 16;
		} else if (s.equals("g")) {
			alphabeNum = 17;
		} else if (s.equals("h")) {
			alphabeNum = 18;
		} else if (s.equals("i")) {
			alphabeNum = 19;
		} else if (s.equals("j")) {
			alphabeNum = 20;
		} else if (s.equals("k")) {
			alphabeNum = 21;
		} else if (s.equals("l")) {
			alphabeNum = 22;
		} else if (s.equals("m")) {
			alphabeNum = 23;
		} else if (s.equals("n")) {
			alphabeNum = 24;
		} else if (s.equals("o")) {
			alphabeNum = 25;
		} else if (s.equals("p")) {
			alphabeNum = 26;
		} else if (s.equals("q")) {
			alphabeNum = 27;
		} else if (s.equals("r")) {
			alphabeNum = 28;
		} else if (s.equals("s")) {
			alphabeNum = 29;
		} else if (s.equals("t")) {
			alphabeNum = 30;
		} else if (s.equals("u")) {
			alphabeNum = 31;
		} else if (s.equals("v")) {
			alphabeNum = 32;
		} else if (s.equals("w")) {
			alphabeNum = 33;
		} else if (s.equals("x")) {
			alphabeNum = 34;
		} else if (s.equals("y")) {
			alphabeNum = 35;
		} else if (s.equals("z")) {
			alphabeNum = 36;
		} else if (s.equals("0")) {
			alphabeNum = 37;
		} else if (s.equals("1")) {
			alphabeNum = 38;
		} else if (s.equals("2")) {
			alphabeNum = 39;
		} else if (s.equals("3")) {
			alphabeNum = 40;
		} else if (s.equals("4")) {
			alphabeNum = 41;
		} else if (s.equals("5")) {
			alphabeNum = 42;
		} else if (s.equals("6")) {
			alphabeNum = 43;
		} else if (s.equals("7")) {
			alphabeNum = 44;
		} else if (s.equals("8")) {
			alphabeNum = 45;
		} else if (s.equals("9")) {
			alphabeNum = 46;
		}
		return alphabeNum;
	}
}
