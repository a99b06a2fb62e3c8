/*
 * Exposes the SDK as static methods, each of which calls a.a() and either forwards its arguments
 * directly or first packs them into a Bundle. The Bundle-building methods share one pattern:
 * media_id and identifier go in as extras, and requestType holds the name() of the m constant
 * chosen for that request. When the static a.a_4 is set, it goes in under "individual" before the
 * bundle is passed to sdk.a(activity, bundle).
 */
package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.a;
import net.jalnedor.appdriver.sdk.compress.m;

public final class ADAService {

	public static final int MODE_REWARD 	= 0;
	public static final int MODE_PROMOTION 	= 1;
	public static final int MODE_GYRO		= 2;
	
	public static final String REWARD_LANDSCAPE = "landscape";
	public static final String REWARD_PORTRAIT = "portrait";
	
	public static int REWARD_ACTIVITY_REQUEST_CODE = 8595;
	
	public static final int REWARD_ACTIVITY_FAILD = 0x00000000;
	public static final int REWARD_ACTIVITY_SUCCESS = 0x00000001;
	

	public static void setup(Activity activity, int media_id, String identifier) {
		// Passes 0 as the fourth argument and null as the option; the sandbox variants pass 1
		// instead, which is the only difference between each setup pair.
		a.a().a(activity, media_id, identifier, 0, null);
	}
	
	public static void setup(Activity activity, int media_id, String identifier, ADAServiceOption option) {
		a.a().a(activity, media_id, identifier, 0, option);
	}

	public static void setupInSandbox(Activity activity, int media_id, String identifier) {
		a.a().a(activity, media_id, identifier, 1, null);
	}

	public static void setupInSandbox(Activity activity, int media_id, String identifier, ADAServiceOption option) {
		a.a().a(activity, media_id, identifier, 1, option);
	}
	
	public static void setIndividualParams(Map map) {
		a.a().a(map);
	}

	public static void monthlyIn(Activity context, String monthlyKey) {
		a.a().c(context, monthlyKey);
	}

	public static void monthlyOut(Activity context, String monthlyKey) {
		a.a().d(context, monthlyKey);
	}
	
	public static void achieve(Activity activity, String achieveKey) {
		a.a().a(activity, achieveKey);
	}

	public static void childAchieve(Activity activity, String achieveKey) {
		a.a().b(activity, achieveKey);
	}

	public static void childAchieve(Activity activity, String achieveKey,
			String userCode) {
		a.a().a(activity, achieveKey, userCode);
	}
	
	public static void multiAchieve(Activity activity) {
		a.a().a_4(activity);
	}

    public static void payInApp(Activity activity, String inappCost,
                                String inappName, float inappPrice, int inappNum,
                                String inappCurrency){
    	a.a().a(activity, inappCost, inappName, inappPrice, inappNum, inappCurrency);
    }

	public static void openCrossWall(Activity activity, int order) {
		a.a().a(activity, order);
	}

	public static void openCrossWall(Activity activity, int order, String identifier) {
		a.a().a_5(activity, order, identifier);
	}
	
	public static void openInterstitial(Activity activity, int order) {
		a.a().b(activity, order);
	}

	public static void openInterstitial(Activity activity, int order, String identifier) {
		a.a().b(activity, order, identifier);
	}
	
	/**
	 * This method and openOfferWallItemOption both use REWARD_INDEX_I and differ only in the
	 * item_identifier, item_price, item_name and item_image extras.
	 */
	public static void openOfferWall(Activity activity,int media_id , String identifier){
		a sdk = a.a();
		Bundle bundle = new Bundle();
		bundle.putInt("media_id", media_id);
		bundle.putString("identifier", identifier);
		bundle.putString("requestType", m.REWARD_INDEX_I.name());
		// individual params are handed over once and then cleared
		if (a.a_4 != null) {
			bundle.putSerializable("individual", a.a_4);
			a.a_4 = null;
		}
		sdk.a(activity, bundle);
	}
	public static void openOfferWallItemOption(Activity activity,int media_id , String identifier,String item_identifier, int item_price,String item_name,String item_image){
		a sdk = a.a();
		Bundle bundle = new Bundle();
		bundle.putInt("media_id", media_id);
		bundle.putString("identifier", identifier);
		bundle.putString("item_identifier", item_identifier);
		bundle.putInt("item_price", item_price);
		bundle.putString("item_name", item_name);
		bundle.putString("item_image", item_image);
		bundle.putString("requestType", m.REWARD_INDEX_I.name());
		if (a.a_4 != null) {
			bundle.putSerializable("individual", a.a_4);
			a.a_4 = null;
		}
		sdk.a(activity, bundle);
	}
	/**
	 * Builds the same keys as executeDirectClick; only the requestType differs, REWARD_RETRIEVE_R
	 * here against REWARD_CLICK_C there.
	 */
	public static void openOfferWallDetail(Activity activity,int media_id , String identifier,int campaign_id){
		a sdk = a.a();
		Bundle bundle = new Bundle();
		bundle.putInt("media_id", media_id);
		bundle.putString("identifier", identifier);
		bundle.putInt("campaign_id", campaign_id);
		bundle.putString("requestType", m.REWARD_RETRIEVE_R.name());
		if (a.a_4 != null) {
			bundle.putSerializable("individual", a.a_4);
			a.a_4 = null;
		}
		sdk.a(activity, bundle);
	}
	public static void executeDirectClick(Activity activity,int media_id , String identifier,int campaign_id){
		a sdk = a.a();
		Bundle bundle = new Bundle();
		bundle.putInt("media_id", media_id);
		bundle.putString("identifier", identifier);
		bundle.putInt("campaign_id", campaign_id);
		bundle.putString("requestType", m.REWARD_CLICK_C.name());
		if (a.a_4 != null) {
			bundle.putSerializable("individual", a.a_4);
			a.a_4 = null;
		}
		sdk.a(activity, bundle);
	}
	/**
	 * Unlike the other openOfferWall, this one adds an ow_type key and a "params" map, and uses
	 * REWARD_REDIRECT_RD.
	 */
	public static void openOfferWall(Activity activity,String owType,int media_id, String identifier,Map map){
		a sdk = a.a();
		Bundle bundle = new Bundle();
		bundle.putString("ow_type", owType);
		bundle.putInt("media_id", media_id);
		bundle.putString("identifier", identifier);
		bundle.putString("requestType", m.REWARD_REDIRECT_RD.name());
		(a.b = new HashMap<>()).putAll(map);
		bundle.putSerializable("params", a.b);
		a.b = null;
		if (a.a_4 != null) {
			bundle.putSerializable("individual", a.a_4);
			a.a_4 = null;
		}
		sdk.a(activity, bundle);
	}
	
	/**
	 * Returns the FrameLayout that a.a() produces for these arguments and builds no Bundle.
	 */
	public static FrameLayout getOfferWallLayout(Activity activity, int mediaId, String identifier) {
		return a.a().a(activity, mediaId, identifier);
	}
}
