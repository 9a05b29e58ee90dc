/*
 * Holds the pattern update location, the APK update location and the pattern version as
 * process-wide static values, and formats the current time for event log entries. Every caller
 * shares the same static fields, so a value set anywhere is what every later getter returns in
 * that process.
 */
package com.callebex.nprotect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//====================================================================
public final class ScanDates {

    /**
     * The update list's pattern URL, APK URL and pattern version, shared by every caller; each is
     * empty until its setter runs.
     */
    private static String patternUrl = "";
    private static String apkUrl = "";
    private static String patternVersion = "";
    
    // Constructor
    public ScanDates() { }
    //---------------------------------------
    public static String getPatternUrl() {
        return ScanDates.patternUrl;
    }
    //---------------------------------------
    public static void setPatternUrl(String url) {
        // A null argument is stored as given, so getPatternUrl can then return null instead of the
        // initial empty string.
        ScanDates.patternUrl = url;
    }
    //---------------------------------------
    public static String getPatternVersion() {
        return ScanDates.patternVersion;
    }
    //---------------------------------------
    public static void setPatternVersion(String version) {
        ScanDates.patternVersion = version;
    }
    //---------------------------------------
    public static String getApkUrl() {
        return ScanDates.apkUrl;
    }
    //---------------------------------------
    public static void setApkUrl(String url) {
        ScanDates.apkUrl = url;
    }
    //---------------------------------------
    public static String currentTimestamp() {
        String timeStamp = "";
        
        // A new formatter is built on each call, so callers on different threads never share one;
        // the pattern yields a zero-padded year-month-day and 24-hour hours:minutes:seconds in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.KOREA);
    	Date objDate = new Date();
    	timeStamp = sdf.format(objDate);
    	// garbage collection 실행
    	System.gc();
        
        return timeStamp;
    }
}
