/*
 * Handler tied to EventActivity; its switch has only a default branch, so every message it
 * receives is ignored.
 */
package com.callebex.nprotect;

import android.os.Handler;
import android.os.Message;

final class EventHandler extends Handler {
	final EventActivity eventActivity;
	
	EventHandler(EventActivity eventActivity) {
		this.eventActivity = eventActivity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {		
		default:
		}
	}
	
}
