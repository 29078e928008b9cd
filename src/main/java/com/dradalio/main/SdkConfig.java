package com.dradalio.main;

import android.content.Context;

/** The SDK's settings, filled by AppConnect.getInstance. */
final class SdkConfig {
	static Context context;
	static String appListId;
	static String marketListId;
	static String adServerUrl;
	static String dataServerUrl;
	static final Device device = new Device();

	static final class Device {
		/** 2 for cmwap, 8 for ctwap, else 0. */
		int networkType;
		String imei;
		String imsi;
	}
}
