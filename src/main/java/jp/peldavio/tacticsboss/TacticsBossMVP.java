/*
 * Picks the MVP winners of a finished boss battle and turns them into the result popup text and
 * the local player's point total. setMVP scans the living players of the model and stores three
 * comma-separated ID lists on the activity: top damage, top support and top item use.
 * getDialogMessage reads those lists back, along with a finishing-player ID the activity holds,
 * and resolves the IDs to names. It also adds bonus points for each title the local player holds.
 * It then stores the total on the activity and passes it to the result sender.
 */
package jp.peldavio.tacticsboss;

import android.content.res.Resources;

import java.util.List;

import jp.peldavio.dorakenbrowser2.R;

public class TacticsBossMVP {

	//**************************************************************
	// ＭＶＰ計算クラス
	//**************************************************************

	private TacticsBossMainActivity activity;

	private TacticsBossGameModel model;

	private TacticsBossSendResult sendResult;

	public TacticsBossMVP(TacticsBossMainActivity _activity,
			TacticsBossGameModel _model, TacticsBossSendResult _sendResult) {
		activity = _activity;
		model = _model;
		this.sendResult = _sendResult;
	}

	/**
	 * Drops the shared references; after this, neither setMVP nor getDialogMessage may run, since
	 * both dereference these fields.
	 */
	public void remove() {
		this.activity = null;
		this.model = null;
		this.sendResult = null;
	}

	//ＭＶＰ算出
	public void setMVP() {
		List<TacticsBossPlayer> player_list = model.getPlayerList();
		int damagePoint = 0;
		int supportPoint = 0;
		int itemPoint = 0;
		int totalSP = 0;
		int totalIP = 0;
		String tdID = "";
		String spID = "";
		String uiID = "";
		// Dead players are skipped entirely, so they never hold a title and never add to the
		// support or item totals.
		for (TacticsBossPlayer player : player_list) {
			if (!player.isDead()) {
				int td = player.getTotalDamage();
				int ui = player.getUseItem();
				int sp = player.getSupport();
				int pid = player.getPlayerID();
				// Ties append the ID after a comma. Because damagePoint starts at 0, a living
				// player with zero damage also ties, e.g. a first player 3 with 0 damage leaves
				// tdID as ",3".
				if (td >= damagePoint) {
					if (td > damagePoint) {
						damagePoint = td;
						tdID = String.valueOf(pid);
					} else if (td == damagePoint) {
						tdID = tdID + "," + String.valueOf(pid);
					}
				}
				// Support and item use count only when positive, so those lists stay empty unless
				// someone scored; e.g. players 2, 3 and 4 with support 3, 5 and 5 give spID "3,4".
				if (sp > 0) {
					totalSP = totalSP + sp;
					if (sp > supportPoint) {
						supportPoint = sp;
						spID = String.valueOf(pid);
					} else if (sp == supportPoint) {
						spID = spID + "," + String.valueOf(pid);
					}
				}
				if (ui > 0) {
					totalIP = totalIP + ui;
					if (ui > itemPoint) {
						itemPoint = ui;
						uiID = String.valueOf(pid);
					} else if (ui == itemPoint) {
						uiID = uiID + "," + String.valueOf(pid);
					}
				}
			}
		}
		// An empty support or item list is replaced by "0", which getDialogMessage shows as no
		// winner.
		if (totalSP == 0) {
			spID = "0";
		}
		if (totalIP == 0) {
			uiID = "0";
		}
		activity.setTdID(tdID);
		activity.setSpID(spID);
		activity.setUiID(uiID);
	}

	public String getDialogMessage(int winPoint) {
		//ＭＶＰポップアップ文字列生成
		Resources res = activity._resources;
		List<TacticsBossPlayer> player_list = model.getPlayerList();
		int pID = activity.getPlayerID();
		TacticsBossPlayer mPlayer = model.getPlayerByID(pID);
		String strTd = "";
		String strSp = "";
		String strUi = "";
		String fiID = activity.getFiID();
		String tdID = activity.getTdID();
		String uiID = activity.getUiID();
		String spID = activity.getSpID();
		String[] tdArray = tdID.split(",", 0);
		String[] spArray = spID.split(",", 0);
		String[] uiArray = uiID.split(",", 0);
		int player;
		int tdLen = tdArray.length;
		int spLen = spArray.length;
		int uiLen = uiArray.length;
		// base is a tenth of winPoint rounded up, e.g. winPoint 95 gives 10. Each title entry
		// matching the local player adds one base, and exactly four survivors add two bases.
		int base = (int) Math.ceil(winPoint * 0.1);
		int winPointMVP = 0;
		int winPointGS = 0;
		int alive = 0;
		for (TacticsBossPlayer player2 : player_list) {
			if (!player2.isDead()) {
				alive++;
			}
		}
		if (alive == 4) {
			winPointGS = base * 2;
		}
		String FinishPlayerName = "";
		int ui = mPlayer.getUseItem();
		// A null finishing ID or "1" shows no finisher and earns nothing. Any other text that does
		// not parse as an integer also becomes 0 and shows none.
		if (fiID == null || "1".equals(fiID)) {
			FinishPlayerName = res.getString(R.string.mvp_none);
		} else {
			player = 0;
			try {
				player = Integer.parseInt(fiID);
			} catch (Exception e) {
			}
			if (player == 0) {
				FinishPlayerName = res.getString(R.string.mvp_none);
			} else {
				TacticsBossPlayer tmpPlayer = model.getPlayerByID(player);
				FinishPlayerName = tmpPlayer.getName();
				if (player == pID) {
					winPointMVP = winPointMVP + base;
				}
			}
		}

		// Every tied damage winner is named, joined by the space string, and the local player
		// earns base for each matching entry. Entries that parse to 0 or fail to parse set the
		// text to none without ending the loop.
		for (int i = 0; i < tdLen; i++) {
			player = 0;
			try {
				player = Integer.parseInt(tdArray[i]);
			} catch (Exception e) {
			}
			if (player == 0) {
				strTd = res.getString(R.string.mvp_none);
			} else {
				TacticsBossPlayer tmpPlayer = model.getPlayerByID(player);
				String playerName = tmpPlayer.getName();
				if (i == 0) {
					strTd = playerName;
				} else {
					strTd = strTd + res.getString(R.string.mvp_space)
							+ playerName;
				}
				if (player == pID) {
					winPointMVP = winPointMVP + base;
				}
			}
		}

		for (int i = 0; i < spLen; i++) {
			player = 0;
			try {
				player = Integer.parseInt(spArray[i]);
			} catch (Exception e) {
			}
			// Unlike the damage loop, a 0 entry ends the loop, so the "0" marker from setMVP
			// yields a single none.
			if (player == 0) {
				strSp = res.getString(R.string.mvp_none);
				break;
			} else {
				TacticsBossPlayer tmpPlayer = model.getPlayerByID(player);
				String playerName = tmpPlayer.getName();
				if (i == 0) {
					strSp = playerName;
				} else {
					strSp = strSp + res.getString(R.string.mvp_space)
							+ playerName;
				}
				if (player == pID) {
					winPointMVP = winPointMVP + base;
				}
			}
		}
		for (int i = 0; i < uiLen; i++) {
			player = 0;
			try {
				player = Integer.parseInt(uiArray[i]);
			} catch (Exception e) {
			}
			if (player == 0) {
				strUi = res.getString(R.string.mvp_none);
				break;
			} else {
				TacticsBossPlayer tmpPlayer = model.getPlayerByID(player);
				String playerName = tmpPlayer.getName();
				if (i == 0) {
					strUi = playerName;
				} else {
					strUi = strUi + res.getString(R.string.mvp_space)
							+ playerName;
				}
				// The item title pays ceil((winPoint + ui) * 0.01 * ui) instead of base, e.g.
				// winPoint 100 and ui 3 give ceil(3.09) = 4.
				if (player == pID) {
					winPointMVP = winPointMVP
							+ (int) Math.ceil((winPoint + ui) * 0.01 * ui);
				}
			}
		}
		int wp = 0;
		// A dead local player falls back to a flat 10 base points and loses every title bonus, but
		// the survival bonus and item count are still added.
		if (mPlayer.isDead()) {
			winPoint = 10;
			winPointMVP = 0;
		}
		wp = winPoint + winPointMVP + winPointGS + ui;
		activity.setWinPointTotal(wp);

		// sendResult runs on every call of this method, not only the first.
		sendResult.sendResult(1, wp);

		return res.getString(R.string.mvp_finish) + FinishPlayerName + "\n\n"
				+ res.getString(R.string.mvp_damage) + strTd + "\n\n"
				+ res.getString(R.string.mvp_support) + strSp + "\n\n"
				+ res.getString(R.string.mvp_item) + strUi + "\n\n"
				+ "-------------------------------" + "\n\n"
				+ res.getString(R.string.mvp_base) + winPoint + "\n"
				+ res.getString(R.string.mvp_item_point) + ui + "\n"
				+ res.getString(R.string.mvp_bonus) + winPointMVP + "\n"
				+ res.getString(R.string.mvp_survival) + winPointGS + "\n\n"
				+ res.getString(R.string.mvp_total) + wp;
	}
}
