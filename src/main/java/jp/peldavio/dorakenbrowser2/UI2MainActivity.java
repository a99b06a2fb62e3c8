/*
 * Newer main screen built on UI1MainActivity. It keeps the session and loadPage flow, but replaces
 * the web home page with a native my page, adds a footer menu, and shows several API pages
 * natively. startSession trusts the session stored in userData and only fetches a new one when
 * sessionId is empty; it loads the header before sessionReady runs. openNative intercepts URLs
 * containing a PANES entry and loads them with the matching data class on a background thread,
 * retrying once after reloadSession when a load returns 2. showPane switches among the my page,
 * menu and WebView areas, and native pages appear in the menu area.
 */
package jp.peldavio.dorakenbrowser2;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import jp.peldavio.dorakenbrowser2.data.FriendStatusData;
import jp.peldavio.dorakenbrowser2.data.GunStatusData;
import jp.peldavio.dorakenbrowser2.data.MonsterData;
import jp.peldavio.dorakenbrowser2.data.MypageData;
import jp.peldavio.dorakenbrowser2.data.PageViewData;
import jp.peldavio.dorakenbrowser2.data.StatusData;
import jp.peldavio.dorakenbrowser2.data.ToolboxData;
import jp.peldavio.dorakenbrowser2.data.UI2UserData;
import jp.peldavio.dorakenbrowser2.data.UiData;
import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * 新UIのメイン画面: ヘッダー (UiData)、マイページ (MypageData)、メニュー、ネイティブの各画面 (data/ の読み込み) と WebView
 * (セッションは StartActivity が保存した userData)
 */
public class UI2MainActivity extends UI1MainActivity {

	/** ネイティブで表示する API (data/ の読み込みクラスと同じ順) */
	static final String[] PANES = {"/api/status.php", "/api/fstatus.php", "/api/gun.php", "/api/toolbox.php", "/api/monster.php", "/api/page_view.php"};

	LayoutInflater inflater;
	LinearLayout linearLayoutMypage;
	ScrollView scrollViewMenu;
	/**
	 * Stays null if the header load fails; showHeader and setMypage both check for that.
	 */
	UiData uiData = null;
	/**
	 * Set for every result except 1, so lvUpUrl and lvDownUrl are available for results 3 and 4.
	 */
	MypageData mypageData = null;
	Bitmap playerBitmap = null;
	/**
	 * Set only while a PageViewData page is shown; onClickPageBack follows its backUrl.
	 */
	PageViewData pageViewData = null;

	@Override
	String base() { return "http://www.app-server.example"; }
	@Override
	int layout() { return R.layout.activity_ui2_main; }
	@Override
	int tutorial() { return 9; }
	@Override
	int ui() { return 2; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate ends with startSession, whose callback runs after onCreate returns, so
		// these views are ready before it uses them.
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);
		scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);
	}

	/** StartActivity がセッションを保存済み。なければ取り直す */
	@Override
	void startSession() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Only an empty session is fetched here; an expired one is caught later by loaders
				// that get result 2.
				if (sessionId.equals("")) reloadSession();
				// The header loads on the same background thread before sessionReady, so it is
				// filled in before the first page opens.
				loadHeader();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				showHeader();
				sessionReady();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	boolean reloadSession() {
		UI2UserData data = new UI2UserData();
		if (data.loadJson(sessionUrl()) != 0) return false;
		// Same flow as the base version, but the reply is parsed by UI2UserData.
		setSession(data.sessionId, data.customerId, data.charId, data.navCharId, data.gunId, data.fcId, data.buyUrl, data.teikiUrl);
		return true;
	}

	void loadHeader() {
		UiData data = new UiData();
		int result = data.loadJson(makeAbsoluteURL("/api/ui.php"));
		// Result 2 causes one session refresh and one retry; the URL is rebuilt so that it carries
		// the new PHPSESSID.
		if (result == 2 && reloadSession()) result = data.loadJson(makeAbsoluteURL("/api/ui.php"));
		// Any other result keeps the previous uiData.
		if (result == 0) uiData = data;
	}

	void showHeader() {
		if (uiData == null) return;
		// setViewer later passes name to ContentsViewer as extraString.
		name = uiData.name;
		((TextView)findViewById(R.id.textViewName)).setText(uiData.name + "  " + uiData.gunName);
		((TextView)findViewById(R.id.textViewHeaderInfo)).setText(resources.getString(R.string.main_header_info,
				uiData.lv, uiData.gold, uiData.kizuna, uiData.detailLv));
		// The five battle flags enable the five header buttons in the same order.
		boolean[] battles = {uiData.onlineBattle1Enable, uiData.onlineBattle2Enable, uiData.onlineBattle3Enable,
				uiData.onlineBattle4Enable, uiData.onlineBattle5Enable};
		int[] menus = {R.id.imageViewHeaderMenu1, R.id.imageViewHeaderMenu2, R.id.imageViewHeaderMenu3,
				R.id.imageViewHeaderMenu4, R.id.imageViewHeaderMenu5};
		for (int i = 0; i < menus.length; i++) {
			findViewById(menus[i]).setEnabled(battles[i]);
		}
	}

	@Override
	void showHome() {
		// Home is the native my page, so handleIntent and onClickHome show it in place of the web
		// top page.
		showMypage();
	}

	/** 表示する面を切り替える (0: マイページ 1: メニュー 2: WebView) */
	void showPane(int pane, String title) {
		findViewById(R.id.scrollViewMypage).setVisibility(pane == 0 ? View.VISIBLE : View.GONE);
		scrollViewMenu.setVisibility(pane == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.frameLayoutMain).setVisibility(pane == 2 ? View.VISIBLE : View.GONE);
		// A null title hides the title bar.
		findViewById(R.id.relativeLayoutTitle).setVisibility(title == null ? View.GONE : View.VISIBLE);
		((TextView)findViewById(R.id.textViewTitle)).setText(title);
	}

	@Override
	void showWeb(String url) {
		// Loads that go through showWeb first switch to the WebView pane.
		showPane(2, null);
		super.showWeb(url);
	}

	public void showMypage() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				MypageData data = new MypageData();
				int result = data.loadJson(makeAbsoluteURL("/api/mypage.php"));
				if (result == 2 && reloadSession()) result = data.loadJson(makeAbsoluteURL("/api/mypage.php"));
				// Result codes: 0 shows the page, 3 and 4 open the level-up and level-down URLs,
				// and 2 refreshes the session and retries once. Any other final result shows an
				// error toast.
				if (result != 1) mypageData = data;
				// The player image is fetched only on 0; otherwise playerBitmap keeps its earlier
				// image.
				if (result == 0) playerBitmap = Util.getImageBitmap(base() + data.playerImg);
				return result;
			}
			@Override
			protected void onPostExecute(Integer result) {
				if (result == 3) {
					loadPage(mypageData.lvUpUrl);
				} else if (result == 4) {
					loadPage(mypageData.lvDownUrl);
				} else if (result == 0) {
					setMypage();
				} else {
					Toast.makeText(context, R.string.main_load_error, Toast.LENGTH_SHORT).show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void setMypage() {
		// Rebuilt on each show, so the views and listeners reflect the latest data.
		linearLayoutMypage.removeAllViews();
		linearLayoutMypage.addView(inflater.inflate(R.layout.ui2_mypage, linearLayoutMypage, false));
		linearLayoutMypage.addView(inflater.inflate(R.layout.ui2_mypage_banner, linearLayoutMypage, false));
		if (playerBitmap != null) ((ImageView)findViewById(R.id.imageViewMypagePlayer)).setImageBitmap(playerBitmap);
		// 見出しの大きさは画面幅から (チュートリアルと同じ)
		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(displayWidth * 35 / 100, displayWidth * 7 / 100);
		header.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		findViewById(R.id.imageViewMypageViewHeader4).setLayoutParams(header);
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.imageViewMypagePlayer) {
					onClickStatus(v);
				} else if (v.getId() == R.id.imageViewMypageHelp) {
					loadPage(mypageData.helpUrl);
				} else {
					onClickUrl(v);
				}
			}
		};
		int[] buttons = {R.id.imageViewMypagePlayer, R.id.imageViewMypageHelp, R.id.imageViewMypageTweetButton1,
				R.id.imageViewMypageMessageButton, R.id.imageViewMypageAdviceButton};
		for (int i = 0; i < buttons.length; i++) {
			findViewById(buttons[i]).setOnClickListener(onClick);
			// The first two buttons keep their layout, and only the three more buttons are
			// resized.
			if (i < 2) continue;
			// 「もっと見る」ボタンは画面幅の 15% (チュートリアルと同じ)
			RelativeLayout.LayoutParams more = new RelativeLayout.LayoutParams(displayWidth * 15 / 100, displayWidth * 15 / 100 * 7 / 18);
			more.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			more.setMargins(0, i == 2 ? 0 : displayWidth * (i == 3 ? 2 : 12) / 100, displayWidth * 6 / 100, 0);
			findViewById(buttons[i]).setLayoutParams(more);
		}
		((TextView)findViewById(R.id.textViewMypageTweet)).setText(Html.fromHtml(mypageData.tweet));
		((TextView)findViewById(R.id.textViewMypageMessage)).setText(Html.fromHtml(mypageData.message + "<br>" + mypageData.advice));
		// A non-empty helpUrl swaps the tweet box for the help button.
		boolean help = !mypageData.helpUrl.equals("");
		findViewById(R.id.relativeLayoutMypageTweet).setVisibility(help ? View.GONE : View.VISIBLE);
		findViewById(R.id.imageViewMypageHelp).setVisibility(help ? View.VISIBLE : View.GONE);
		String[] news = {mypageData.newInfo, mypageData.newDengon, mypageData.newMail, mypageData.newGacha,
				mypageData.newBattle, mypageData.newGuild, mypageData.newPresent, mypageData.newOuen};
		int[] newViews = {R.id.imageViewMypageNewInfo, R.id.imageViewMypageNewDengon, R.id.imageViewMypageNewMail,
				R.id.imageViewMypageNewGacha, R.id.imageViewMypageNewBattle, R.id.imageViewMypageNewGuild,
				R.id.imageViewMypageNewPresent, R.id.imageViewMypageNewOuen};
		int newSize = displayWidth * 8 / 100;
		for (int i = 0; i < news.length; i++) {
			// A value equal to the string null dims that badge to 20%, and any other value shows
			// it fully; each badge is a square 8% of the width.
			findViewById(newViews[i]).setAlpha(news[i].equals("null") ? 0.2f : 1f);
			findViewById(newViews[i]).setLayoutParams(new LinearLayout.LayoutParams(newSize, newSize));
		}
		// The value disable hides the matching more button.
		if (mypageData.messageMore.equals("disable")) findViewById(R.id.imageViewMypageMessageButton).setVisibility(View.GONE);
		if (mypageData.adviceMore.equals("disable")) findViewById(R.id.imageViewMypageAdviceButton).setVisibility(View.GONE);
		// Without header data, the boss banners keep their inflated state.
		if (uiData != null) {
			boolean[] bosses = {uiData.onlineBoss1Enable, uiData.onlineBoss2Enable, uiData.onlineBoss3Enable,
					uiData.onlineBoss4Enable, uiData.onlineBoss5Enable};
			int[] banners = {R.id.imageViewMypageBannerRTBBoss, R.id.imageViewMypageBannerPZBBoss, R.id.imageViewMypageBannerTCBBoss,
					R.id.imageViewMypageBannerCRBBoss, R.id.imageViewMypageBannerACBBoss};
			for (int i = 0; i < banners.length; i++) {
				findViewById(banners[i]).setEnabled(bosses[i]);
			}
		}
		showPane(0, null);
	}

	/** フッターのメニュー */
	public void onClickMenu(View v) {
		int id = v.getId();
		// Ids other than the four named ones open the etc menu.
		if (id == R.id.imageViewMenuMypage) {
			showMypage();
		} else if (id == R.id.textViewMenuQuest) {
			showMenu(R.string.main_title_quest, R.layout.ui2_menu_quest, R.layout.ui2_menu_play);
			// The quest texts and their enabled state come from my page data; without it the
			// inflated defaults remain.
			if (mypageData != null) {
				TextView dungeon = (TextView)findViewById(R.id.textViewMenuItemDungeon);
				TextView field = (TextView)findViewById(R.id.textViewMenuItemField);
				dungeon.setText(mypageData.danText);
				field.setText(mypageData.fieldText);
				dungeon.setEnabled(!mypageData.danBar.equals("disable"));
				field.setEnabled(!mypageData.fieldBar.equals("disable"));
			}
		} else if (id == R.id.textViewMenuComm) {
			showMenu(R.string.main_title_comm, R.layout.ui2_menu_comm);
		} else if (id == R.id.textViewMenuShop) {
			showMenu(R.string.main_title_shop, R.layout.ui2_menu_shop);
		} else {
			showMenu(R.string.main_title_etc, R.layout.ui2_menu_etc);
		}
	}

	void showMenu(int title, int... layouts) {
		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);
		// Layouts are stacked in argument order in a new container that replaces the previous menu
		// content.
		for (int layout : layouts) {
			menu.addView(inflater.inflate(layout, menu, false));
		}
		scrollViewMenu.removeAllViews();
		scrollViewMenu.addView(menu);
		showPane(1, resources.getString(title));
	}

	/** クエストメニュー (ui2_menu_quest) のボタン */
	public void onClickButtonTap(View v) {
		// The dungeon item goes through onClickQuest because its URL comes from my page data; the
		// others use the id-based URL.
		if (v.getId() == R.id.textViewMenuItemDungeon) {
			onClickQuest(v);
		} else {
			onClickUrl(v);
		}
	}

	/** クエストのうち、マイページのデータが URL を持つもの */
	public void onClickQuest(View v) {
		if (mypageData == null) return;
		int id = v.getId();
		// Ids other than dungeon, training and quiz all load battleUrl. Nothing happens until my
		// page data has loaded.
		loadPage(id == R.id.textViewMenuItemDungeon ? mypageData.danUrl : id == R.id.textViewMenuItemTraining ? mypageData.trUrl
				: id == R.id.textViewMenuItemQuiz ? mypageData.quizUrl : mypageData.battleUrl);
	}

	public void onClickStatus(View v) {
		// Going through loadPage lets openNative show the status page natively.
		loadPage("/api/status.php");
	}

	@Override
	boolean openNative(String url) {
		// A PANES match is handled before any base-class check, including ContentsViewer, and the
		// first match in array order wins.
		for (int i = 0; i < PANES.length; i++) {
			if (url.contains(PANES[i])) {
				loadData(i, url);
				return true;
			}
		}
		return super.openNative(url);
	}

	/** data/ の各クラスで読み込み、その画面を出す */
	void loadData(final int pane, final String url) {
		new AsyncTask<Void, Void, Object>() {
			// Written on the background thread and read in onPostExecute.
			Bitmap image = null;
			@Override
			protected Object doInBackground(Void... params) {
				// At most two attempts: a result of 2 followed by a successful reloadSession loops
				// again, and any other failure stops.
				for (int retry = 0; retry < 2; retry++) {
					Object data;
					int result;
					String img;
					// Case numbers are PANES indexes, so the two must keep the same order; index 5
					// and any higher index use PageViewData.
					switch (pane) {
					case 0: StatusData s = new StatusData(); result = s.loadJson(url); data = s; img = s.playerImg; break;
					case 1: FriendStatusData f = new FriendStatusData(); result = f.loadJson(url); data = f; img = f.playerImg; break;
					case 2: GunStatusData g = new GunStatusData(); result = g.loadJson(url); data = g; img = g.gunImg; break;
					case 3: ToolboxData t = new ToolboxData(); result = t.loadJson(url); data = t; img = ""; break;
					case 4: MonsterData m = new MonsterData(); result = m.loadJson(url); data = m; img = m.monsterImg; break;
					default: PageViewData p = new PageViewData(); result = p.loadJson(url); data = p; img = p.topImage; break;
					}
					if (result == 0) {
						// An empty image path means no image, and relative paths get base() in
						// front.
						if (!img.equals("")) image = Util.getImageBitmap(img.startsWith("http") ? img : base() + img);
						return data;
					}
					if (result != 2 || !reloadSession()) break;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object data) {
				if (data == null) {
					Toast.makeText(context, R.string.main_load_error, Toast.LENGTH_SHORT).show();
				} else {
					showData(data, image);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void showData(Object data, Bitmap image) {
		scrollViewMenu.removeAllViews();
		// Native pages reuse the menu scroll view, which is why showPane(1, ...) at the end shows
		// them.
		scrollViewMenu.addView(inflater.inflate(R.layout.ui2_page, scrollViewMenu, false));
		if (image != null) ((ImageView)findViewById(R.id.imageViewPage)).setImageBitmap(image);
		// The default title is the data class name; a PageViewData page uses its own title.
		String title = data.getClass().getSimpleName();
		StringBuilder text = new StringBuilder();
		// Cleared first, so back follows backUrl only when a PageViewData page was the last one
		// shown.
		pageViewData = null;
		if (data instanceof PageViewData) {
			pageViewData = (PageViewData)data;
			title = pageViewData.title;
			text.append(pageViewData.contents);
		} else {
			// 読み込んだ項目をそのまま並べる
			for (Field field : data.getClass().getFields()) {
				try {
					text.append(field.getName()).append(": ").append(field.get(data)).append("<br>");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		if (data instanceof StatusData) {
			findViewById(R.id.linearLayoutPageStatus).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textViewStatusKiai)).setText(resources.getString(R.string.main_kiai, ((StatusData)data).kiai));
		}
		if (data instanceof FriendStatusData) {
			FriendStatusData f = (FriendStatusData)data;
			findViewById(R.id.linearLayoutPageFriend).setVisibility(View.VISIBLE);
			String[] disables = {f.gunKanyuDisable, f.ouenDisable, f.gildDisable, f.dengonDisable, f.minimailDesiable};
			int[] buttons = {R.id.imageViewFriendStatusButton1, R.id.imageViewFriendStatusButton2, R.id.imageViewFriendStatusButton3,
					R.id.imageViewFriendStatusButton4, R.id.imageViewFriendStatusButton5};
			for (int i = 0; i < buttons.length; i++) {
				// A button is enabled when its flag is empty or "0"; any other value disables it.
				findViewById(buttons[i]).setEnabled(disables[i].equals("") || disables[i].equals("0"));
			}
		}
		((TextView)findViewById(R.id.textViewPage)).setText(Html.fromHtml(text.toString()));
		showPane(1, title);
	}

	public void onClickPageBack(View v) {
		// Without a back URL, back returns to my page.
		if (pageViewData != null && !pageViewData.backUrl.equals("")) {
			loadPage(pageViewData.backUrl);
		} else {
			showMypage();
		}
	}
}
