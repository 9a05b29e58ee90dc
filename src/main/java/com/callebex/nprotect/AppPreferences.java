/*
 * Wraps the private IncaPreference SharedPreferences file in static getters and setters for three
 * boolean flags and one int status. Each call opens the file through the given Context. The three
 * getters return false when their key is absent. Each setter writes with commit(), which blocks
 * until the value is stored, so a read made right after it sees the new value.
 */
package com.callebex.nprotect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the IncaPreference file that AndroidInca and ScannerActivity read
 * directly as well.
 */
public final class AppPreferences {
	/**
	 * OptionActivity opens this same name as a literal string, so renaming it here would split the
	 * settings across two files.
	 */
	private static final String PREFERENCE_NAME = "IncaPreference";
	private static final String KEY_EULA = "key_bool_eula_checked";
	private static final String KEY_REALTIME = "key_bool_realtime_work";
	private static final String KEY_EXTERNAL_MEMORY = "key_bool_external_memory";
	private static final String KEY_DB_UPDATE_STATUS = "key_int_db_update_status";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
	}

	public static boolean isEulaChecked(Context context) {
		return getPreferences(context).getBoolean(KEY_EULA, false);
	}

	public static void setEulaChecked(Context context, boolean checked) {
		getPreferences(context).edit().putBoolean(KEY_EULA, checked).commit();
	}

	public static boolean isRealtimeWork(Context context) {
		return getPreferences(context).getBoolean(KEY_REALTIME, false);
	}

	public static void setRealtimeWork(Context context, boolean work) {
		getPreferences(context).edit().putBoolean(KEY_REALTIME, work).commit();
	}

	public static boolean isExternalMemory(Context context) {
		return getPreferences(context).getBoolean(KEY_EXTERNAL_MEMORY, false);
	}

	public static void setExternalMemory(Context context, boolean use) {
		getPreferences(context).edit().putBoolean(KEY_EXTERNAL_MEMORY, use).commit();
	}

	// 패턴 DB 갱신 상태 (UpdateActivity는 새 패턴을 받은 뒤 103을 기록한다)
	public static void setDbUpdateStatus(Context context, int status) {
		getPreferences(context).edit().putInt(KEY_DB_UPDATE_STATUS, status).commit();
	}
}
