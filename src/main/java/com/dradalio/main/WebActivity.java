/*
 * A single WebView built in code forms the activity's whole content, with no layout file. The
 * tests reach it through setAdListener and showAlipay.
 */
package com.dradalio.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page named by the "responseURL" extra. */
public class WebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("responseURL"));
	}
}
