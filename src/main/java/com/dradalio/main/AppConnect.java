/*
 * Builds one process-wide AppConnect whose constructor copies the manifest's list IDs and server
 * URLs, the device's IMEI and IMSI, and a network type taken from the active APN name into
 * SdkConfig's static fields. getInstance has to run before the other methods, because showAlipay
 * reads those fields. showAlipay builds a JSON payload from them, Base64-encodes it into a
 * data-server URL and hands that URL to the ad loader's setAdListener. The remaining methods
 * forward to AdServiceClient, and setBannerShow does so on a new thread.
 */
package com.dradalio.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's face to the host app; its settings come from the manifest's meta-data. */
public final class AppConnect {
	/**
	 * Null until getInstance first runs. The tests set it back to null so the next getInstance
	 * runs the constructor again.
	 */
	static AppConnect instance;
	/** The host's own data sent with requests. */
	public static String usrdate;

	private AppConnect(Context context) {
		// Only the application context goes into the static SdkConfig.context, so the caller's
		// Activity is not held there.
		Context app = context.getApplicationContext();
		SdkConfig.context = app;
		try {
			// If the package lookup fails, the stack trace is printed and the four IDs keep
			// whatever values they already had.
			Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			SdkConfig.appListId = meta.getString("APP_LIST_ID");
			SdkConfig.marketListId = meta.getString("MARKET_LIST_ID");
			SdkConfig.adServerUrl = meta.getString("AD_SERVER_URL");
			SdkConfig.dataServerUrl = meta.getString("DATA_SERVER_URL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		SdkConfig.device.imei = tm.getDeviceId();
		SdkConfig.device.imsi = tm.getSubscriberId();
		NetworkInfo info = ((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, apn is null; both equalsIgnoreCase checks are then false and the
		// type is 0. Matching ignores case, so an APN named "CMWAP" gives 2.
		String apn = info == null ? null : info.getExtraInfo();
		SdkConfig.device.networkType = "cmwap".equalsIgnoreCase(apn) ? 2
				: "ctwap".equalsIgnoreCase(apn) ? 8 : 0;
	}

	/**
	 * The first caller's context decides the configuration; later calls ignore their argument and
	 * return the same object.
	 */
	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect(context);
		}
		return instance;
	}

	/** Lets this instance go; when the collector calls it on an earlier one, the current one stays. */
	@Override
	public void finalize() {
		if (instance == this) {
			instance = null;
		}
	}

	/** Records, off the UI thread, that a banner ad's page was opened. */
	public void setBannerShow(Context context) {
		// The context argument is unused, and the result of recordAction is dropped.
		new Thread(() -> AdServiceClient.recordAction("bannershow")).start();
	}

	/** Opens the data server's Alipay recharge page for that amount. */
	public void showAlipay(String money) {
		// The payload has the shape {"data":{app_list_id, market_list_id, imei, money, usrdata}}.
		// If a put throws, the outer object may lack "data".
		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json2.put("app_list_id", SdkConfig.appListId);
			json2.put("market_list_id", SdkConfig.marketListId);
			json2.put("imei", SdkConfig.device.imei);
			json2.put("money", money);
			json2.put("usrdata", usrdate);
			json.put("data", json2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AdProvider.getInstance().setAdListener(SdkConfig.context, null, null,
				SdkConfig.dataServerUrl + "/idva/alipay/" + Base64.encode(json.toString().getBytes()));
	}

	/**
	 * This and the methods below pass their arguments unchanged to AdServiceClient's static
	 * methods of the same name and return its result as is.
	 */
	public String fetchUserInfo() {
		return AdServiceClient.fetchUserInfo();
	}

	public String fetchUserInfoWithDialog(Context context) {
		return AdServiceClient.fetchUserInfoWithDialog(context);
	}

	public String recharge(int money, String usrData) {
		return AdServiceClient.recharge(money, usrData);
	}

	public String rechargeWithDialog(Context context, int money, String usrData) {
		return AdServiceClient.rechargeWithDialog(context, money, usrData);
	}

	public String saveGoods(JSONArray goods) {
		return AdServiceClient.saveGoods(goods);
	}

	public String sendSms() {
		return AdServiceClient.sendSms();
	}

	public String recordAction(String action) {
		return AdServiceClient.recordAction(action);
	}
}
