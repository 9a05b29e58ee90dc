/*
 * Handles the No button of the stop-scan question by clearing stopDialogShown, leaving scanning
 * set so the scan thread carries on.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class StopCancelListener implements DialogInterface.OnClickListener {
	final ScannerActivity activity;

	//------------------------------------------------------
	StopCancelListener(ScannerActivity _activity) {
		activity = _activity;
	}
	//------------------------------------------------------
	public final void onClick (DialogInterface dialog, int id) {
		activity.stopDialogShown = false;
	}
}
