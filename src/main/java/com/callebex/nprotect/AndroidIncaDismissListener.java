/*
 * Dialog button listener tied to an AndroidInca activity; its click handler runs no statements, so
 * a press adds no behaviour.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class AndroidIncaDismissListener implements DialogInterface.OnClickListener {
	final AndroidInca androidInca;
	 
	AndroidIncaDismissListener(AndroidInca androidInca) {
		this.androidInca = androidInca;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
