/*
 * Swaps the start button's pressed and released backgrounds on touch while start is enabled; while
 * startDisabled is set, the touch is consumed, so no click reaches ScannerActivity.onClick.
 */
package com.callebex.nprotect;

import android.view.MotionEvent;
import android.view.View;

final class StartTouchListener implements View.OnTouchListener {
	final ScannerActivity activity;
	StartTouchListener(ScannerActivity _activity) {
		activity = _activity;
	}

	//------------------------------------------------------
	public final boolean onTouch(View v, MotionEvent event) {
		if (activity.startDisabled)
			return true;
		
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: activity.startButton.setBackgroundResource(R.drawable.btn_nomal_down);
            break;
        case MotionEvent.ACTION_UP: activity.startButton.setBackgroundResource(R.drawable.btn_nomal_up);
            break;
        }
        // Returning false lets the button go on to deliver its normal click.
        return false;
	}
}
