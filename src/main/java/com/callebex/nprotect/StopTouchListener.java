/*
 * Shows the stop button's pressed and released backgrounds while stop is enabled; while
 * stopDisabled is set, as it is from onCreate until a scan starts, the touch is consumed and no
 * click fires.
 */
package com.callebex.nprotect;

import android.view.MotionEvent;
import android.view.View;

final class StopTouchListener implements View.OnTouchListener {
	final ScannerActivity activity;
	StopTouchListener(ScannerActivity _activity) {
		activity = _activity;
	}

	//------------------------------------------------------
	public final boolean onTouch(View v, MotionEvent event) {
		if (activity.stopDisabled)
			return true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: activity.stopButton.setBackgroundResource(R.drawable.btn_nomal_down);
        	break;
		case MotionEvent.ACTION_UP: activity.stopButton.setBackgroundResource(R.drawable.btn_nomal_up);
			break;
		}
		return false;
	}
}
