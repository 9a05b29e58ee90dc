/*
 * Process-wide holder for a scan's result list, its file count, its detection count and a finished
 * flag, shared through static fields. ScannerActivity's start click calls clearResults and then
 * reset, so each scan begins with a fresh empty list and zeroed counters.
 */
package com.callebex.nprotect;

import java.util.ArrayList;

//====================================================================
public final class ScanResultStore {

    // 멀티스레드에서 static member vars (for multi-threaded access)
    public static ArrayList results = null;
    public static int		fileCount = 0;
    public static int		findCount = 0;
    public static int		finished = 0;
    
    //---------------------------------------
    public static void reset() {
    	results = null;
    	results = new ArrayList();
        fileCount = 0;
        findCount = 0;
        finished = 0;
    }
    
	public static void addResult(ScanResultItem result) {
		// Needs reset to have run first, because before any reset or after clearResults the list
		// is null and add throws.
		results.add(result);
	}    
	
    public static void clearResults() 
    {
        if (results != null) {
        	results.clear();
        	results = null;
        }
    }
	
    public static void setFileCount(int num) {
    	fileCount = num;
    }
    
    public static void setFindCount(int num) {
    	findCount = num;
    }

    public static int isFinished() {
    	return finished;
    }

    public static void markFinished() {
    	finished = 1;
    }
    
    public static ArrayList getResults() {
        return results;
    }
    
    public static int getFileCount() {
    	return fileCount;
    }
    
    public static int getFindCount() {
    	return findCount;
    }
}
