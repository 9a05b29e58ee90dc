/*
 * Dialog button handler that starts the system uninstall screen for the result screen's current
 * packageName and does nothing when that name is empty.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UninstallPackageListener implements DialogInterface.OnClickListener {
    final ScanResultActivity resultActivity;
    //------------------------------------------------------
    UninstallPackageListener(ScanResultActivity activity) {
        resultActivity = activity;
    }
    //------------------------------------------------------
    public final void onClick (DialogInterface dialog, int id) {

        if (resultActivity.packageName.equals("") == false)
        {
            // fromParts builds a package URI with the name as its scheme-specific part, the same
            // part that UninstallAPKReceiver compares against.
            Uri packageUri = Uri.fromParts("package", resultActivity.packageName, null);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
            resultActivity.startActivity(intent);
            
            // garbage collection 실행
            System.gc();
        }
    }   
}
