/*
 * Receives package broadcasts for the result screen. When the removed package matches the selected
 * result's package, it drops that result from the screen's data and refreshes the list and
 * summary. Only results whose category is "0" are compared by package name.
 */
package com.callebex.nprotect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

//==========================================================
public class UninstallAPKReceiver extends BroadcastReceiver {
	public ScanResultActivity resultActivity = null;

	//--------------------------------------------------------
	public UninstallAPKReceiver(ScanResultActivity activity) {
		super();
		resultActivity = activity;
	}
	
	//--------------------------------------------------------
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();

		// For a package URI, the scheme-specific part is the bare package name that is compared
		// below.
		String pkgURI = data.getSchemeSpecificPart();

		// Actions other than package removal, and a negative selectedIndex, are ignored.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && 
			resultActivity.selectedIndex >= 0) {

			// remove from scan result array & list adapter
			ScanResultItem curItem = (ScanResultItem)resultActivity.results.get(
					resultActivity.selectedIndex);
            String malwareCategory = curItem.getCategory();
            // The null check keeps a missing category from throwing; only "0" passes, so results
            // in other categories never match a package removal.
            if (malwareCategory != null && !malwareCategory.equals("") &&
                    malwareCategory.equals("0")) {
                
                // application
                String pkgName = curItem.getExtra();
                // Removal of some other package leaves the lists unchanged, so uninstalling an
                // unrelated app does not drop the selected entry.
                if (pkgName != null && !pkgName.equals("") &&
                    pkgName.equals(pkgURI)) {

                    // remove from result array & list
                    ScanResultItem oldItem = (ScanResultItem)resultActivity.results.remove(
                            resultActivity.selectedIndex);
                    resultActivity.items.remove(resultActivity.selectedIndex);
                    
                    resultActivity.onResultRemoved(oldItem);
                    
                    // update adapter
                    resultActivity.adapter.notifyDataSetChanged();
                    
                    // update summary
                    resultActivity.updateSummary();
                }
            }
		}
	}
	
}
