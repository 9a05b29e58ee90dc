/*
 * On a dialog click, removes the entry at selectedPosition from both check-log lists, refreshes
 * the adapter, and saves the log with "1.0".
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class CheckLogDeleteListener implements DialogInterface.OnClickListener {
	final CheckLogActivity checkLogActivity;
	
	CheckLogDeleteListener(CheckLogActivity checkLogActivity) {
		this.checkLogActivity = checkLogActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The same index is removed from both lists, so they stay aligned only if they were
		// aligned beforehand.
		this.checkLogActivity.visibleEntries.remove(this.checkLogActivity.selectedPosition);
		this.checkLogActivity.allEntries.remove(this.checkLogActivity.selectedPosition);
		this.checkLogActivity.adapter.notifyDataSetChanged();
		this.checkLogActivity.saveLog("1.0");
	}
}
