/*
 * Builds request payloads as {"data": {...}} with the app ids and device identifiers,
 * Base64-encodes them into the URL path of a GET, and returns the reply text. httpGet returns
 * "lose" when there is no network or the request fails, and most callers turn that into an error
 * string. The charge methods store the server's message in the static lastMessage, which
 * PurchaseResultTask reads. The dialog variants post their progress and result tasks to a Handler
 * on the calling thread's looper.
 */
package com.dradalio.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器请求客户端
 */
final class AdServiceClient {
	/**
	 * Shared with PurchaseResultTask, and set by recharge and rechargeWithDialog.
	 */
	static String lastMessage = "lose";

	/**
	 * 请求用户信息
	 * 
	 * @return 用户信息，连接失败时为 "Error:linkexceptional"
	 */
	protected static String fetchUserInfo() {
		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json2.put("app_list_id", SdkConfig.appListId);
			json2.put("market_list_id", SdkConfig.marketListId);
			json2.put("imei", SdkConfig.device.imei);
			json.put("data", json2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// For example, the payload {"data":{"app_list_id":…,"market_list_id":…,"imei":…}} is
		// Base64-encoded and appended after "/adva/usrinfo/".
		String strMsg = AdServiceClient.httpGet(SdkConfig.adServerUrl + "/adva/usrinfo/"
				+ Base64.encode(json.toString().getBytes()));
		// "lose" is httpGet's failure value, mapped here to "Error:linkexceptional".
		if (strMsg != null && strMsg.equals("lose")) {
			return "Error:linkexceptional";
		} else {
			return strMsg;
		}
	}

	
	/**
	 * 上传商品订单记录
	 */
	protected static String saveGoods(JSONArray goods) {
		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json2.put("app_list_id", SdkConfig.appListId);
			json2.put("market_list_id", SdkConfig.marketListId);
			json2.put("usrdata", AppConnect.usrdate);
			json2.put("imei", SdkConfig.device.imei);
			json2.put("goods", goods);
			json.put("data", json2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strMsg = AdServiceClient.httpGet(SdkConfig.dataServerUrl + "/idva/svgoodsdk/"
				+ Base64.encode(json.toString().getBytes()));
		if (strMsg != null && strMsg.equals("lose")) {
			return "Error:linkexceptional";
		} else {
			return strMsg;
		}
	}
	
	/**
	 *短信方法
	 */
	protected static String sendSms() {
		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json2.put("app_list_id", SdkConfig.appListId);
			json2.put("market_list_id", SdkConfig.marketListId);
			json2.put("imei", SdkConfig.device.imei);
			json2.put("usrdata", AppConnect.usrdate);
			json.put("data", json2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strMsg = AdServiceClient.httpGet(SdkConfig.dataServerUrl + "/idva/sms/"
				+ Base64.encode(json.toString().getBytes()));
		// The raw reply is returned, so a failure comes back as "lose".
		return strMsg;
	}

	/**
	 * 记录应用行为
	 * 
	 * @param action
	 *            行为代码
	 */
	protected static String recordAction(String action) {
		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json2.put("app_list_id", SdkConfig.appListId);
			json2.put("market_list_id", SdkConfig.marketListId);
			json2.put("imei", SdkConfig.device.imei);
			json2.put("imsi", SdkConfig.device.imsi);
			json2.put("action_id", action);
			json2.put("usrdata", AppConnect.usrdate);
			json.put("data", json2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Unlike the other payloads, this one also carries the IMSI and the action code.
		String requestUrl = SdkConfig.dataServerUrl + "/idva/usraction/"
				+ Base64.encode(json.toString().getBytes());
		return AdServiceClient.httpGet(requestUrl);
	}

	/**
	 * 修改用户金额
	 * 
	 * @param changeMoney
	 *            金额
	 * @param usrData
	 *            自定义参数
	 * @return 服务器返回的 message，解析失败时为 null
	 */
	protected static String recharge(int changeMoney, String usrData) {

		String encodedResponse = requestCharge(changeMoney, usrData);
		// The reply is expected to be Base64 JSON, and any reply that does not parse, including a
		// refused amount, sets lastMessage to null.
		String responseContent = new String(Base64.decode(encodedResponse));
		try {
			JSONObject json = new JSONObject(responseContent);
			lastMessage = json.getString("message");

		} catch (JSONException e) {
			lastMessage = null;
			e.printStackTrace();
		}
		return lastMessage;
	}

	/** 带有对话框的用户信息获取方法 */
	protected static String fetchUserInfoWithDialog(Context context) {
		// The dialog is shown and closed through the calling thread's looper, the thread that
		// created it, while the request runs on that thread. This call blocks for up to 5 s
		// connect plus 10 s read.
		ProgressDialog pg = new ProgressDialog(context);
		Handler han = new Handler();// 進度taskHandler
		// ServerConnectTask shows the dialog only when a network is available.
		han.post(new ServerConnectTask(context, pg));

		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json2.put("app_list_id", SdkConfig.appListId);
			json2.put("market_list_id", SdkConfig.marketListId);
			json2.put("imei", SdkConfig.device.imei);
			json.put("data", json2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strMsg = AdServiceClient.httpGet(SdkConfig.adServerUrl + "/adva/usrinfo/"
				+ Base64.encode(json.toString().getBytes()));
		// Posted after the request returns, so it is queued behind the show task.
		han.post(pg::cancel);
		if (strMsg != null && strMsg.equals("lose")) {
			return "Error:linkexceptional";
		} else {
			return strMsg;
		}
	}

	/**
	 * 带有对话框的消费方法
	 * 
	 * @param changeMoney
	 *            消费金额
	 * @param usrData
	 *            自定义串
	 * @return 消费结果 Lackofbalance 金幣不足 Success 購買成功
	 */
	protected static String rechargeWithDialog(Context context,
			int changeMoney, String usrData) {
		// Unlike recharge, a parse failure here sets lastMessage to "lose", the failure value.
		// The dialog's tasks run in order on the calling thread's looper, the thread that
		// created it.
		Handler han = new Handler();

		// 連接進度框
		final ProgressDialog pg = new ProgressDialog(context);
		// Shows the spinner only when a network is available.
		han.post(new ConnectProgressTask(context, pg));

		String encodedResponse = requestCharge(changeMoney, usrData);
		String responseContent = new String(Base64.decode(encodedResponse));
		try {
			JSONObject json = new JSONObject(responseContent);
			lastMessage = json.getString("message");

		} catch (JSONException e) {
			lastMessage = "lose";
			e.printStackTrace();
		}

		// PurchaseResultTask reads lastMessage, so it is posted only after lastMessage has been
		// set above.
		han.post(new PurchaseResultTask(context, pg));

		if (lastMessage != null && lastMessage.equals("lose")) {
			// Unlike fetchUserInfo, the failure string carries no "Error:" prefix.
			return "linkexceptional";
		} else {
			return lastMessage;
		}
	}

	/** 金额小于等于0时直接返回 "lose" */
	private static String requestCharge(int changeMoney, String usrData) {
		String strMsg;
		// An amount of 0 or below never reaches the server and yields "lose".
		if (changeMoney <= 0) {
			strMsg = "lose";
		} else {
			JSONObject json = new JSONObject();
			JSONObject json2 = new JSONObject();
			try {
				json2.put("app_list_id", SdkConfig.appListId);
				json2.put("market_list_id", SdkConfig.marketListId);
				json2.put("imei", SdkConfig.device.imei);
				json2.put("money", changeMoney);
				json2.put("usrdata", usrData);
				json.put("data", json2);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String requestUrl = SdkConfig.dataServerUrl + "/idva/chgmnyva/"
					+ Base64.encode(json.toString().getBytes());
			strMsg = AdServiceClient.httpGet(requestUrl);
		}
		return strMsg;
	}

	/**
	 * 使用JAVA标准方法进行HTTP请求
	 * 
	 * @param url
	 *            请求URL
	 * @return 请求响应的字符串
	 */
	protected static String httpGet(final String url) {
		HttpURLConnection conn = null;
		// This default is returned when there is no network and when any step below throws.
		String strResMsg = "lose";
		if (!AdUtils.isNetworkAvailable(SdkConfig.context)) {
			return strResMsg;
		}
		try {
			URL requestUrl = new URL(url);
			if (SdkConfig.device.networkType == 2) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.172", 80));
				conn = (HttpURLConnection) requestUrl.openConnection(proxy);
			} else if (SdkConfig.device.networkType == 8) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.200", 80));
				conn = (HttpURLConnection) requestUrl.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) requestUrl.openConnection();
			}

			conn.setDoInput(true);
			// A request can block for 5 s while connecting plus 10 s on each read.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(5000);
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			String line = br.readLine();
			StringBuffer sb = new StringBuffer();
			// Lines are joined without separators, so a reply of "a\nb" becomes "ab".
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			strResMsg = sb.toString();
			br.close();
			is.close();
		} catch (Exception e) {
			// 请求失败时返回已有结果
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return strResMsg;
	}
}
