package com.dradalio.main;

import android.content.Context;
import android.graphics.Bitmap;

/** The ad loader as the host app sees it, handed out by AdProvider. */
public interface IMyAD {
	Bitmap getAd(String surl, Context paramContext);

	void Destroy();

	Bitmap getimageAd(String surl, Context paramContext);

	String sendRequest(String paramString);

	void setAdListener(Context paramContext, String formOf, String appName,
			String responseURL);
}
