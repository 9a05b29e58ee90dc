/*
 * Dialog button handler that dismisses the dialog and then finishes the UninstallDialog activity
 * that hosts it.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

//=========================================================
final class CloseDialogListener implements DialogInterface.OnClickListener {
	final UninstallDialog dialog;
	//--------------------------------------------------
	CloseDialogListener(UninstallDialog _dialog) {
		this.dialog = _dialog;
	}
	//--------------------------------------------------
	public final void onClick (DialogInterface dialog, int id) {
        dialog.dismiss();
        // The click parameter shadows the field, so this.dialog is needed to reach the activity;
        // finishing it ends the uninstall prompt screen.
        this.dialog.finish();
	}
}
