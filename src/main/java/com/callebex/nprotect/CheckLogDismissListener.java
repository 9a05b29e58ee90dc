/*
 * Dialog button listener bound to CheckLogActivity; its click handler contains no statements, so a
 * press changes no log state.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class CheckLogDismissListener implements DialogInterface.OnClickListener {
	final CheckLogActivity checkLogActivity;
	
	CheckLogDismissListener(CheckLogActivity checkLogActivity) {
		this.checkLogActivity = checkLogActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
