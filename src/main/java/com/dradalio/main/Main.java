/*
 * Activity that hides the title bar, shows the SDK layout with a background drawable, and calls
 * AppConnect.showAlipay with "0.01". On destroy it finalizes the AppConnect instance and releases
 * AdProvider.
 */
package com.dradalio.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

public class Main extends Activity {
	private RelativeLayout rootLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.kdssa.sdk.R.layout.main);
		this.rootLayout = this.findViewById(com.kdssa.sdk.R.id.compat_control_corner_material);
		this.rootLayout.setBackgroundResource(com.kdssa.sdk.R.drawable.font);
		AppConnect.getInstance(this);
		AppConnect.getInstance(this).showAlipay("0.01");
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppConnect.getInstance(this).finalize();
        AdProvider.release();
	}
}
