/*
 * Uninstall button handler for UninstallDialog: it reads the package name from the activity's
 * intent extras, starts the system delete action for that package, and finishes the activity in
 * every case.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

//=========================================================
final class UninstallConfirmListener implements DialogInterface.OnClickListener {

	final UninstallDialog dialog;
	
	//--------------------------------------------------
	UninstallConfirmListener(UninstallDialog _dialog) {
		this.dialog = _dialog;
	}
	
	//--------------------------------------------------
	public final void onClick (DialogInterface dialog, int id) {

		Bundle extras = this.dialog.getIntent().getExtras();
		if (extras != null) {
			// A missing "name" extra gives null, so the URI becomes package:null.
			String packageName = extras.getString("name");
			this.dialog.startActivity(new Intent(
					Intent.ACTION_DELETE, Uri.parse("package:" + packageName))
			);
		}
		
        this.dialog.finish();
	}
}
