/*
 * Gives the start button its pressed and released backgrounds while it is touched, unless the
 * activity's startPressed flag is set.
 */
package com.callebex.nprotect;

import android.view.MotionEvent;
import android.view.View;

final class UpdateButtonUpTouchListener implements View.OnTouchListener {
	final UpdateActivity updateActivity;
	
	UpdateButtonUpTouchListener(UpdateActivity updateActivity) {
		this.updateActivity = updateActivity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch while startPressed is set, so the button's normal
		// click handling never runs; returning false lets it continue.
		if(this.updateActivity.startPressed) {
			return true;
		}		
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.updateActivity.startButton.setBackgroundResource(R.drawable.btn_nomal_down);
			break;
		case MotionEvent.ACTION_UP:
			this.updateActivity.startButton.setBackgroundResource(R.drawable.btn_nomal_up);
			break;
		}
		
		return false;
	}
}
