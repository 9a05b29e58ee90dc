package com.callebex.nprotect.engine;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionChecker {
	/**
	 * The installed app's versionCode, or -1 when it can't be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
