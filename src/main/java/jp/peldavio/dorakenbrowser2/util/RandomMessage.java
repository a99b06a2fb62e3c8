/*
 * Chooses the RandomText table for a navigator and language. Japanese tables exist only for
 * navigators 2 and 4, so Japanese for 1 or 3 falls through to English, and a navigator outside
 * 1..4 gets an empty string.
 */
package jp.peldavio.dorakenbrowser2.util;

/**
 * ナビキャラのランダムメッセージ (RandomText の各表を振り分ける)
 */
public class RandomMessage {

	/**
	 * @param navChar ナビキャラ 1..4
	 * @param index 1..229 (表にない番号は "")
	 * @param configLang 0:日本語 それ以外:英語 (日本語の表がないナビは英語)
	 */
	public static String getRandomMessage(int navChar, int index, int configLang) {
		if (configLang == 0) {
			if (navChar == 2) return RandomText.getRandomTickerMessage2Ja(index);
			if (navChar == 4) return RandomText.getRandomTickerMessage4Ja(index);
		}
		switch (navChar) {
		case 1: return RandomText.getRandomTickerMessage1En(index);
		case 2: return RandomText.getRandomTickerMessage2En(index);
		case 3: return RandomText.getRandomTickerMessage3En(index);
		case 4: return RandomText.getRandomTickerMessage4En(index);
		}
		return "";
	}
}
