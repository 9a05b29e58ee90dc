/*
 * Handles the Yes button of the stop-scan question: it clears scanning, which the scan thread
 * checks between phases, then writes a stop event with the current time to the event log.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class StopConfirmListener implements DialogInterface.OnClickListener {
	final ScannerActivity activity;
	//------------------------------------------------------
	StopConfirmListener(ScannerActivity _activity) {
		activity = _activity;
	}
	//------------------------------------------------------
	public final void onClick (DialogInterface dialog, int id) {

		String date = null;
		
		// 검색 상태값을 중단 상태로 바꾼다
		activity.scanning = false;
		activity.stopDialogShown = false;
		
		// 이벤트 로그에 메시지를 쓴다
		date = ScanDates.currentTimestamp();
		activity.writeEventLog("12", "14", date);
	}
}
