/*
 * On a dialog click, removes the selected event from both event lists, refreshes the adapter, and
 * saves the records with "1.0".
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class EventDeleteListener implements DialogInterface.OnClickListener {
	final EventActivity eventActivity;
	
	EventDeleteListener(EventActivity eventActivity) {
		this.eventActivity = eventActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The same selectedPosition is removed from both lists, so they stay index-aligned only if
		// they already were.
		this.eventActivity.entries.remove(this.eventActivity.selectedPosition);
		this.eventActivity.savedEntries.remove(this.eventActivity.selectedPosition);
		this.eventActivity.adapter.notifyDataSetChanged();
		this.eventActivity.saveRecords("1.0");
	}
}
