/*
 * Handler tied to CheckLogActivity; its switch has only a default branch, so every message it
 * receives is ignored.
 */
package com.callebex.nprotect;

import android.os.Handler;
import android.os.Message;

final class CheckLogHandler extends Handler {
	final CheckLogActivity checkLogActivity;
	
	CheckLogHandler(CheckLogActivity checkLogActivity) {
		this.checkLogActivity = checkLogActivity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {		
		default:
		}
	}
	
}
