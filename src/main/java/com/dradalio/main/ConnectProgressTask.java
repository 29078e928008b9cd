/*
 * Runnable posted by rechargeWithDialog that shows a spinner progress dialog with a connecting
 * message, and does nothing when no network is available.
 */
package com.dradalio.main;

import android.app.ProgressDialog;
import android.content.Context;

final class ConnectProgressTask implements Runnable {
	private final Context context;
	private final ProgressDialog dialog;

	ConnectProgressTask(final Context context,
			final ProgressDialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		if (!AdUtils.isNetworkAvailable(context)) {
			return;
		} else {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("连接中");
			dialog.show();
		}
	}

}
