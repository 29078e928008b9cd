package com.dradalio.main;

import android.content.Context;
import android.graphics.Bitmap;

/** The ad loader as the host app sees it, handed out by AdProvider. */
public interface IMyAD {
	Bitmap getAd(String surl, Context context);

	void Destroy();

	Bitmap getimageAd(String surl, Context context);

	String sendRequest(String surl);

	void setAdListener(Context context, String formOf, String appName,
			String responseURL);
}
