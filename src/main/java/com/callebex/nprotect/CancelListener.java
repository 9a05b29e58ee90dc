/*
 * Dialog button handler tied to a scan result screen; its click does nothing, so choosing the
 * button changes no scan state, selection or stored result.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    final ScanResultActivity resultActivity;
    //------------------------------------------------------
    CancelListener(ScanResultActivity activity) {
        resultActivity = activity;
    }
    //------------------------------------------------------
    public final void onClick (DialogInterface dialog, int id) {
        // Nothing to do
    }
}
