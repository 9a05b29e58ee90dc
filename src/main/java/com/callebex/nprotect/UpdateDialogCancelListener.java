/*
 * Dialog button listener bound to UpdateActivity; its click handler contains no statements, so a
 * press has no added effect.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class UpdateDialogCancelListener implements DialogInterface.OnClickListener {
	final UpdateActivity updateActivity;
	
	UpdateDialogCancelListener(UpdateActivity updateActivity) {
		this.updateActivity = updateActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
