/*
 * Picks the round's top damage, support and item players, then turns those picks into a result
 * dialog and a point total. setMVP must run first. It scans the four player records and stores
 * comma-joined ids through setMvpId. getDialogMessage reads those ids back, with a finish id at
 * index 0, and maps each id to a playerData slot. It builds the name lines, adds bonus whenever
 * slot 0 appears, and reports the total through sendResult.
 */
package jp.peldavio.puzzle;

import android.content.res.Resources;
import android.util.SparseIntArray;

import jp.peldavio.dorakenbrowser2.R;

class PuzzleBossMvp {//MVPを判定しダイアログメッセージを生成するクラス
	
	//MVPとゲーム結果をセットする
	public static void setMVP(PuzzleBossActivity activity){
		PuzzleBossPlayerData playerData[] = activity.getPlayerData();

		int totalSupport = 0;
		int totalItem = 0;
		int mvpDamage = 0;
		int mvpSupport = 0;
		int mvpItem = 0;

		String mvpId = "";
		String mvpSupportId = "";
		String mvpItemId = "";

		for(int i=0; i<4; i++){
			if(!(playerData[i].dead)){

				int mDamage = playerData[i].totalDamage;
				int mItem = playerData[i].useItem;
				int mSupport = playerData[i].support;
				int mId = playerData[i].id;

				/* ダメージ */
				if(mDamage >= mvpDamage){//ダメージが最高のプレイヤーを選出

					if(mDamage > mvpDamage){
						mvpDamage = mDamage;
						mvpId = String.valueOf(mId);
					}else if(mDamage == mvpDamage){
						mvpId = mvpId.isEmpty() ? String.valueOf(mId) : mvpId + "," + mId;
					}
				}

				/* 支援 */
				if(mSupport > 0){
					totalSupport += mSupport;

					if(mSupport > mvpSupport){
						mvpSupport = mSupport;
						mvpSupportId = String.valueOf(mId);
					}else if(mSupport == mvpSupport){
						mvpSupportId = mvpSupportId + "," + mId;
					}
				}

				/* アイテム */
				if(mItem > 0){
					totalItem += mItem;

					if(mItem > mvpItem){
						mvpItem = mItem;
						mvpItemId = String.valueOf(mId);
					}else if(mItem == mvpItem){
						mvpItemId = mvpItemId + "," + mId;
					}
				}
			}
		}

		// "0" is the value getDialogMessage reads as nobody in that category.
		if(totalSupport == 0){//支援が発生してなければ0
			mvpSupportId = "0";
		}
		if(totalItem == 0){//アイテムを使用してなければ0
			mvpItemId = "0";
		}

		activity.setMvpId(mvpId, mvpSupportId, mvpItemId);
	}

	static String getDialogMessage(PuzzleBossActivity activity, Resources res, int winPoint){
		int deadCount = 0;
		PuzzleBossPlayerData[] playerData = activity.getPlayerData();
		
		// deadCount actually counts players still alive, so it is 4 only when nobody died.
		for(int i=0; i<4; i++){
			if(!(playerData[i].dead)){
				deadCount++;
			}
		}

		SparseIntArray hashMapIndex = activity.getHashMapIndex();

		String mvpFinishName = "";
		String mvpName = "";
		String mvpSupportName = "";
		String mvpItemName = "";

		String mvpIds[] = activity.getMvpId();
		String mvpFinishId = mvpIds[0];
		String mvpId = mvpIds[1];//ダメージ
		String mvpSupportId = mvpIds[2];
		String mvpItemId = mvpIds[3];

		// An empty damage id splits into one empty element, which the loop below turns into the
		// none text.
		String mvpIdParts[] = mvpId.split(",", 0);//ダメージ
		String mvpSupportParts[] = mvpSupportId.split(",", 0);
		String mvpItemParts[] = mvpItemId.split(",", 0);

		int mvpCount = mvpIdParts.length;//ダメージ
		int mvpSupportCount = mvpSupportParts.length;
		int mvpItemCount = mvpItemParts.length;

		// This is one tenth of winPoint, rounded up, so winPoint 95 gives 10. Each category that
		// includes slot 0 adds it once, and survival by all four adds it twice.
		int getPoint = (int) Math.ceil(winPoint * 0.1);
		int bonus = 0;
		int SurvivalPoint = 0;
		int totalPoint = 0;
		int usedItemPoint = playerData[0].useItem;//アイテムを使用した自分自身が受け取る
		int idTemp = 0;
		int position = 0;

		if(deadCount == 4){
			SurvivalPoint = getPoint * 2;
		}

		/* 討伐 */
		if(mvpFinishId.equals("1")){
			mvpFinishName = res.getString(R.string.mvp_none);
		}else{
			idTemp = Integer.parseInt(mvpFinishId);
			// hashMapIndex turns a player id into its playerData index, and index 0 is the local
			// player.
			position = hashMapIndex.get(idTemp);
			mvpFinishName = playerData[position].name;
			if(position == 0)bonus += getPoint;
		}

		/* ダメージ */
		for(int i=0; i<mvpCount; i++){
			if(mvpIdParts[i].isEmpty()){//0人の場合はカットする
				mvpName = res.getString(R.string.mvp_none);
				break;
			}
			idTemp = Integer.parseInt(mvpIdParts[i]);
			position = hashMapIndex.get(idTemp);
			String mvpMember = playerData[position].name;
			if(i == 0){
                mvpName = mvpMember;
            }else{
                mvpName = mvpName + res.getString(R.string.mvp_space) + mvpMember;
            }
			if(position == 0)bonus += getPoint;
		}

		/* 支援 */
		for(int i=0; i<mvpSupportCount; i++){
			idTemp = Integer.parseInt(mvpSupportParts[i]);

			if(idTemp == 0){//0人の場合はカットする
				mvpSupportName = res.getString(R.string.mvp_none);
				break;
			}

			position = hashMapIndex.get(idTemp);
			String mvpMember = playerData[position].name;
			if(i == 0){
				mvpSupportName = mvpMember;
			}else{
				mvpSupportName = mvpSupportName + res.getString(R.string.mvp_space) + mvpMember;
			}
			if(position == 0)bonus += getPoint;
		}

		/* アイテム */
		for(int i=0; i<mvpItemCount; i++){
			idTemp = Integer.parseInt(mvpItemParts[i]);

			if(idTemp == 0){//0人の場合はカットする
				mvpItemName = res.getString(R.string.mvp_none);
				break;
			}

			position = hashMapIndex.get(idTemp);
			String mvpMember = playerData[position].name;
			if(i == 0){
				mvpItemName = mvpMember;
			}else{
				mvpItemName = mvpItemName + res.getString(R.string.mvp_space) + mvpMember;
			}
			if(position == 0){
				//自分が使用した場合は個別にポイントを加算
				bonus += (int)Math.ceil(((winPoint + usedItemPoint) * 0.01)*usedItemPoint);
			}
		}

		//体力0の場合はポイントが低下
		if(playerData[0].dead){
			winPoint = 10;
			bonus = 0;
		}

		totalPoint = winPoint + bonus + SurvivalPoint + usedItemPoint;

		activity.sendResult( 1 , totalPoint );

		return res.getString(R.string.mvp_finish) + mvpFinishName + "\n\n"
		+ res.getString(R.string.mvp_damage) + mvpName + "\n\n"//ダメージ
		+ res.getString(R.string.mvp_support) + mvpSupportName + "\n\n"
		+ res.getString(R.string.mvp_item) + mvpItemName + "\n\n"
		+ "-------------------------------\n\n"
		+ res.getString(R.string.mvp_base) + winPoint + "\n"
		+ res.getString(R.string.mvp_item_point) + usedItemPoint + "\n"
		+ res.getString(R.string.mvp_bonus) + bonus + "\n"
		+ res.getString(R.string.mvp_survival) + SurvivalPoint + "\n\n"
		+ res.getString(R.string.mvp_total) + totalPoint;
	}
}
