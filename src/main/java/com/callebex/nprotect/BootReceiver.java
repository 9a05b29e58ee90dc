/*
 * Restarts MalwareScanService after the device finishes booting, but only when the user has
 * accepted the EULA and real-time scanning is switched on in AppPreferences.
 */
package com.callebex.nprotect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.callebex.nprotect.service.MalwareScanService;

public class BootReceiver extends BroadcastReceiver {

    private final String logTag = "BootReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag, "OnReceive..");
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (AppPreferences.isEulaChecked(context) == true
                    && AppPreferences.isRealtimeWork(context) == true) {
                context.startService(new Intent(context, MalwareScanService.class));
            }
        }
    }

}
