package com.dradalio.main;

/** Hands the ad loader to the host app. */
public final class AdProvider {
	public static IMyAD getInstance() {
		return AdLoader.getInstance();
	}

	/** Stops a running download before its next chunk. */
	public static void release() {
		AdLoader.getInstance().Destroy();
	}
}
