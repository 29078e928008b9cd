package com.dradalio.main;

import android.app.AlertDialog;
import android.content.Context;

/** Tells the user that the balance is too low and asks for a recharge. */
final class BalanceDialog {
	static void show(Context context) {
		new AlertDialog.Builder(context).setTitle("余额不足")
				.setMessage("您的余额不足，请先充值").setPositiveButton("确定", null).show();
	}
}
