/*
 * Starts UpdateActivity from the AndroidInca activity when a dialog button is pressed, passing the
 * activity's update-check code along.
 */
package com.callebex.nprotect;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens UpdateActivity and passes the current m_nCheckUpdate as update_type.
 */
final class AndroidIncaUpdateListener implements DialogInterface.OnClickListener {
	final AndroidInca androidInca;
	
	AndroidIncaUpdateListener(AndroidInca androidInca) {
		this.androidInca = androidInca;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent updateIntent = new Intent(this.androidInca, UpdateActivity.class);
		
		// Only codes 5, 7 and 8 add an update_type extra; any other value, such as 0 or 6, still
		// launches UpdateActivity but with no extra.
		switch(this.androidInca.m_nCheckUpdate) {
		case 5:
			updateIntent.putExtra("update_type", 5);
			break;
		case 7:
			updateIntent.putExtra("update_type", 7);
			break;
		case 8:
			updateIntent.putExtra("update_type", 8);
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		default:
		}
			
		this.androidInca.startActivity(updateIntent);
		
	}
}
