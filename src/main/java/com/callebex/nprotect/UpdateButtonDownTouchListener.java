/*
 * Gives the stop button its pressed and released backgrounds while it is touched, unless the
 * activity's stopEnabled flag is set.
 */
package com.callebex.nprotect;

import android.view.MotionEvent;
import android.view.View;

final class UpdateButtonDownTouchListener implements View.OnTouchListener {
	final UpdateActivity updateActivity;
	
	UpdateButtonDownTouchListener(UpdateActivity updateActivity) {
		this.updateActivity = updateActivity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch while stopEnabled is set, so the button's normal click
		// handling never runs; returning false lets it continue.
		if(this.updateActivity.stopEnabled) {
			return true;
		}
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.updateActivity.stopButton.setBackgroundResource(R.drawable.btn_nomal_down);
			break;
		case MotionEvent.ACTION_UP:
			this.updateActivity.stopButton.setBackgroundResource(R.drawable.btn_nomal_up);
			break;			 
		}
		
		return false;
	}
}
