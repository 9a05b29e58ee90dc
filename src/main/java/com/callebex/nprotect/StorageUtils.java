/*
 * Static helpers for external storage and time strings. One returns a numeric code for the
 * external storage state and another the external storage root path. A third swaps a trailing
 * AM/PM marker between English and Korean to match the device language.
 */
package com.callebex.nprotect;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StorageUtils {
	public static int getStorageState() {
		// Codes are 1 for a null state, 2 for an empty string, 3 for mounted read-only and 4 for
		// mounted; any other state, such as unmounted, leaves 0.
		int storageState = 0;
		
		String state = Environment.getExternalStorageState();
		
		if(state == null) {
			storageState = 1;
		}
		else if(state.equals("")) {
			storageState = 2;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			storageState = 3;
		}
		else if(Environment.MEDIA_MOUNTED.equals(state)) {
			storageState = 4;
		}
		
		return storageState;
	}
	
	public static String toLocalizedAmPm(Context context, String time) {
		int length = time.length();
		if(length == 0) {
			time = "";
			return time;
		}
		
		// Expects a two-character marker after one separator. For example, "10:30 AM" (length 8)
		// gives hourAndMin "10:30" and session "AM". Non-empty strings shorter than three
		// characters make substring throw StringIndexOutOfBoundsException.
		int sublength = length - 3;
		String hourAndMin = time.substring(0, sublength);
		String session = time.substring(length - 2);
		
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		int code = 0;
		
		// Only the language "ko" selects code 2, which produces Korean markers; any other or empty
		// language selects 1, which produces English.
		if((lang != null) && (!lang.equals(""))) {
			if(lang.equals("ko")) {
				code = 2;
			}
			else {
				code = 1;
			}
		}
		else {
			code = 1;
		}
		
		// A marker that isn't in the expected source language is returned unchanged; for example,
		// "10:30 AM" on an English device comes back as is.
		if(code == 1) {
			if(session.equals("오전")) {
				StringBuilder timeBuilder = new StringBuilder(hourAndMin);
				timeBuilder.append(" ");
				timeBuilder.append("AM");
				
				time = timeBuilder.toString();
			}
			else if(session.equals("오후")) {
				StringBuilder timeBuilder1 = new StringBuilder(hourAndMin);
				timeBuilder1.append(" ");
				timeBuilder1.append("PM");
				
				time = timeBuilder1.toString();
			}
		}
		else {
			if(session.equals("AM")) {
				StringBuilder timeBuilder2 = new StringBuilder(hourAndMin);
				timeBuilder2.append(" ");
				timeBuilder2.append("오전");
				
				time = timeBuilder2.toString();
			}
			else if(session.equals("PM")) {
				StringBuilder timeBuilder3 = new StringBuilder(hourAndMin);
				timeBuilder3.append(" ");
				timeBuilder3.append("오후");
				
				time = timeBuilder3.toString();
			}
		}
		
		return time;
	}
	
	public static String getExternalStoragePath() {
		File file = Environment.getExternalStorageDirectory();
		String extStoragePath = file.getAbsolutePath();
		if(extStoragePath == null) {
			extStoragePath = "";
		}
		
		return extStoragePath;
	}
}
