/*
 * Holds raw HTML for one menu page and twelve category pages, each fetched with a session id.
 * loadMenuHtml and loadCatHtml build URLs with the session id appended and pass them to load. Each
 * result is stored in the matching public field. The fields stay null until their loader runs, and
 * the two loaders can be called independently and in either order.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

public class CatHtmlData {

	public String menuHtml = null;

	public String catHtml1 = null;
	public String catHtml2 = null;
	public String catHtml3 = null;
	public String catHtml4 = null;
	public String catHtml5 = null;
	public String catHtml6 = null;
	public String catHtml7 = null;
	public String catHtml8 = null;
	public String catHtml9 = null;
	public String catHtml10 = null;
	public String catHtml11 = null;
	public String catHtml12 = null;

	public void loadMenuHtml(String phpsessid) {
		// The session id is concatenated without any encoding, so it must already be usable in a
		// query string.
		menuHtml = load("http://game-portal.example/member/menu.php?PHPSESSID=" + phpsessid);
	}

	public void loadCatHtml(String phpsessid) {
		// Twelve requests run one after another, with ids 1 through 12 filling catHtml1 through
		// catHtml12. Whatever load returns for each page is stored unchecked, so one failed page
		// does not stop the rest.
		catHtml1 = load("http://game-portal.example/member/cat.php?id=1&PHPSESSID=" + phpsessid);
		catHtml2 = load("http://game-portal.example/member/cat.php?id=2&PHPSESSID=" + phpsessid);
		catHtml3 = load("http://game-portal.example/member/cat.php?id=3&PHPSESSID=" + phpsessid);
		catHtml4 = load("http://game-portal.example/member/cat.php?id=4&PHPSESSID=" + phpsessid);
		catHtml5 = load("http://game-portal.example/member/cat.php?id=5&PHPSESSID=" + phpsessid);
		catHtml6 = load("http://game-portal.example/member/cat.php?id=6&PHPSESSID=" + phpsessid);
		catHtml7 = load("http://game-portal.example/member/cat.php?id=7&PHPSESSID=" + phpsessid);
		catHtml8 = load("http://game-portal.example/member/cat.php?id=8&PHPSESSID=" + phpsessid);
		catHtml9 = load("http://game-portal.example/member/cat.php?id=9&PHPSESSID=" + phpsessid);
		catHtml10 = load("http://game-portal.example/member/cat.php?id=10&PHPSESSID=" + phpsessid);
		catHtml11 = load("http://game-portal.example/member/cat.php?id=11&PHPSESSID=" + phpsessid);
		catHtml12 = load("http://game-portal.example/member/cat.php?id=12&PHPSESSID=" + phpsessid);
	}

	public String load(String url) {
		// Uses the two-argument sendRequest with the "SJIS" encoding name, unlike the JSON
		// loaders, which use the one-argument form. The response is returned as is.
		String responseString = Util.sendRequest(url, "SJIS");
		return responseString;
	}
}
