/*
 * On a dialog click, empties both event lists, tells the adapter to redraw, and then calls
 * saveVersion with "1.0" to persist the change.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class EventClearListener implements DialogInterface.OnClickListener {
	final EventActivity eventActivity;
	
	EventClearListener(EventActivity eventActivity) {
		this.eventActivity = eventActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.eventActivity.entries.clear();
		this.eventActivity.savedEntries.clear();
		this.eventActivity.adapter.notifyDataSetChanged();
		this.eventActivity.saveVersion("1.0");
	}
}
