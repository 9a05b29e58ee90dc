/*
 * Dialog button listener bound to EventActivity; its click handler contains no statements, so a
 * press changes no event data.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class EventCancelListener implements DialogInterface.OnClickListener {
	final EventActivity eventActivity;
	
	EventCancelListener(EventActivity eventActivity) {
		this.eventActivity = eventActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
