package com.callebex.nprotect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//====================================================================
public final class ScanDates {

    /**
     * Static values shared by every caller; each is empty until its setter runs.
     */
    private static String currentDate = "";
    private static String prevDate = "";
    private static String lastDate = "";
    
    // Constructor
    public ScanDates() { }
    //---------------------------------------
    public static String getCurrentDate() {
        return ScanDates.currentDate;
    }
    //---------------------------------------
    public static void setCurrentDate(String date) {
        ScanDates.currentDate = date;
    }
    //---------------------------------------
    public static String getLastDate() {
        return ScanDates.lastDate;
    }
    //---------------------------------------
    public static void setLastDate(String date) {
        ScanDates.lastDate = date;
    }
    //---------------------------------------
    public static String getPrevDate() {
        return ScanDates.prevDate;
    }
    //---------------------------------------
    public static void setPrevDate(String date) {
        ScanDates.prevDate = date;
    }
    //---------------------------------------
    public static String currentTimestamp() {
        String timeStamp = "";
        
        // A new formatter each call, because SimpleDateFormat is not thread-safe. The output is
        // zero-padded 24-hour time, 19 characters long. The fixed locale keeps it independent of
        // the device language; the time zone is the device default.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.KOREA);
    	Date objDate = new Date();
    	timeStamp = sdf.format(objDate);
    	// garbage collection 실행
    	System.gc();
        
        return timeStamp;
    }
}
