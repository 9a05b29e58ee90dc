/*
 * Dialog button handler bound to a scan result screen; its click does nothing, so the button
 * leaves the results, the selection and the file untouched.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final ScanResultActivity resultActivity;
    //------------------------------------------------------
    DismissListener(ScanResultActivity activity) {
        resultActivity = activity;
    }
    //------------------------------------------------------
    public final void onClick (DialogInterface dialog, int id) {
        // Nothing to do
    }
}
