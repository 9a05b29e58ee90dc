/*
 * Activity that only shows a malware alert naming the app from its "label" extra. An Uninstall
 * button is handled by UninstallConfirmListener and a Cancel button by CloseDialogListener, and
 * both finish the activity.
 */
package com.callebex.nprotect;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

//==========================================================
public class UninstallDialog extends Activity {

	//--------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // With no extras the screen closes at once and shows no prompt.
	    String label = getResources().getString(R.string.this_app);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The localized default label is replaced even when the extras lack "label", in which
			// case the message begins with the text null.
			label = extras.getString("label");
		} else {
			finish();
			return;
		}

		// Setup button listeners
        AlertDialog dlgUninstall = new AlertDialog.Builder(this)
            .setTitle("nProtect Malware Alert")
            .setNeutralButton(
                getResources().getString(R.string.scanresult_uninstall), 
                new UninstallConfirmListener(this))
            .setNegativeButton(
                getResources().getString(R.string.scanresult_cancel), 
                new CloseDialogListener(this))
            .setMessage(label + 
                    getResources().getString(R.string.is_malware))
            .create();

        dlgUninstall.show();

	}
}
