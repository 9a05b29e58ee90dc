/*
 * Brings ScannerActivity to the screen each time this receiver fires.
 */
package com.callebex.nprotect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent alarm) {
		/* 스캐너 액티비티를 화면에 띄운다 */
		Intent scannerActivity = new Intent(context, ScannerActivity.class);
		// A receiver's context has no task of its own, so starting an activity from it needs a new
		// task.
		scannerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(scannerActivity);
		System.gc();
	}

}
