/*
 * Three-second one-shot countdown that, when it ends, sets the activity's timerState back to 0, so
 * ScannerHandler may start another timer on the next timeout message.
 */
package com.callebex.nprotect;

import android.os.CountDownTimer;

public final class ScanTimer  extends CountDownTimer {
	ScannerActivity scanner;
	
	public ScannerActivity activity = null;

	//--------------------------------------------------
	public ScanTimer(ScannerActivity activity, ScannerActivity ac) {
		super(3000, 3000);
		this.scanner = activity;
		this.activity = ac;
	}
 
	//--------------------------------------------------
	public final void onFinish() {

		// 타이머 플래그를 0으로 되돌린다
		this.activity.timerState = 0;
    	
	}
	
	//--------------------------------------------------
	public final void onTick(long millisUntilFinished) {
	}
}
