/*
 * On a dialog click, empties both the visible and the full check-log lists, refreshes the adapter,
 * and then persists by calling saveVersion with "1.0".
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class CheckLogClearListener implements DialogInterface.OnClickListener {
	final CheckLogActivity checkLogActivity;
	
	CheckLogClearListener(CheckLogActivity checkLogActivity) {
		this.checkLogActivity = checkLogActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.checkLogActivity.visibleEntries.clear();
		this.checkLogActivity.allEntries.clear();
		this.checkLogActivity.adapter.notifyDataSetChanged();
		this.checkLogActivity.saveVersion("1.0");
	}
}
