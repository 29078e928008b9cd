/*
 * Runnable posted by rechargeWithDialog that shows a toast for lastMessage and opens BalanceDialog
 * when the balance is too low.
 */
package com.dradalio.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

final class PurchaseResultTask implements Runnable {
	private final Context context;
	private final ProgressDialog dialog;

	PurchaseResultTask(final Context context,
			final ProgressDialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		// 显示购买结果
		if (AdServiceClient.lastMessage == null) {
			Toast.makeText(context, "购买失败", 1000).show();
		} else {
			// Exact matches only, and any other message, including "lose", is reported as a failed
			// purchase.
			if (AdServiceClient.lastMessage.equals("Success")) {
				Toast.makeText(context, "购买成功", 1000).show();
			} else if (AdServiceClient.lastMessage.equals("Lackofbalance")) {
				Toast.makeText(context, "余额不足", 1000).show();
				// 余额不足时提示充值
				BalanceDialog.show(context);
			} else {
				Toast.makeText(context, "购买失败", 1000).show();
			}
			// This cancel sits in the non-null branch, where the progress dialog shown by
			// ConnectProgressTask is closed.
			if (dialog.isShowing()) {
				dialog.cancel();
			}
		}
	}
}
