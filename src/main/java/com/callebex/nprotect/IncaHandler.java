package com.callebex.nprotect;

import android.os.Handler;
import android.os.Message;

// A handler for inter-thread messaging
final class IncaHandler extends Handler
{
    final AndroidInca inca;
    
    IncaHandler(AndroidInca _inca) { inca = _inca; }
    
    public final void handleMessage(Message msg) {

        // Only message 0 is handled. It builds the update dialog and keeps it in
        // inca.mUpdateDlg; other codes are ignored.
        switch(msg.what) {
            case 0: 
                inca.mUpdateDlg = inca.createUpdateDialog();
                break;
            default:
        }
    }
}
