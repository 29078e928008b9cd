/*
 * Runnable posted by fetchUserInfoWithDialog that shows an indeterminate server-connection dialog,
 * and does nothing when no network is available.
 */
package com.dradalio.main;

import android.app.ProgressDialog;
import android.content.Context;

final class ServerConnectTask implements Runnable {
	private final Context context;
	private final ProgressDialog dialog;

	ServerConnectTask(final Context context,
			final ProgressDialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		if (!AdUtils.isNetworkAvailable(context)) {
			return;
		} else {
			dialog.setMessage("正在与服务器连接");
			dialog.setIndeterminate(true);
			dialog.show();
		}
	}

}
