/*
 * Message handler tied to a scan result screen; message 0 and every other code are accepted and
 * ignored, so sending it messages changes nothing.
 */
package com.callebex.nprotect;

import android.os.Handler;
import android.os.Message;

final class ScanResultHandler extends Handler
{
    final ScanResultActivity resultActivity;

    ScanResultHandler(ScanResultActivity _resultActivity) {
        resultActivity = _resultActivity;
    }

    public final void handleMessage(Message msg) {

        switch(msg.what) {
        	case 0:
        		break;
        	default:
        }
    }
}
