/*
 * Deletes the file at the result screen's current file path on confirmation, then drops the
 * selected entry from the screen's result data and refreshes its list and summary.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;

import java.io.File;

final class DeleteFileListener implements DialogInterface.OnClickListener {
    final ScanResultActivity resultActivity;
    //------------------------------------------------------
    DeleteFileListener(ScanResultActivity activity) {
        resultActivity = activity;
    }
    //------------------------------------------------------
    public final void onClick (DialogInterface dialog, int id) {

        // file delete
        File file = new File(resultActivity.filePath);
        // If the file no longer exists, nothing is removed from the lists, so the entry stays on
        // screen.
        if (file.exists()) {
            file.delete();

            // remove from result array & list
            ScanResultItem oldItem = (ScanResultItem)resultActivity.results.remove(
                    resultActivity.selectedIndex);
            // The same selectedIndex is removed from both results and items, so the two must hold
            // matching entries at each position for the right row to go.
            resultActivity.items.remove(resultActivity.selectedIndex);
            
            resultActivity.onResultRemoved(oldItem);

            // update list adapter
            resultActivity.adapter.notifyDataSetChanged();

            // update summary
            resultActivity.updateSummary();
        }

        // garbage collection 실행
        System.gc();        
    }
}
