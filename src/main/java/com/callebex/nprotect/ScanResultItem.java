/*
 * Holds one scan-result record: detection name, file path, status name and code, date, category,
 * summary, icon and an extra string. Values are stored exactly as passed in. Only detectName,
 * filePath and extra can change after construction.
 */
package com.callebex.nprotect;

import android.graphics.drawable.Drawable;

public final class ScanResultItem {
	private String detectName;
	private String filePath;
	private String statusName;
	/**
	 * The status code is kept as a String; CheckLogAdapter parses it with Integer.parseInt, so
	 * there it must contain only decimal digits.
	 */
	private String statusCode;
	private String date;
	private String category;
	private String extra;
	
	private String summary;
	private Drawable icon;
	
	public ScanResultItem(String detectName, String filePath, String statusName, String statusCode, String date, String category, String summary, Drawable icon) {
		this.detectName = detectName;
		this.filePath = filePath;
		this.statusName = statusName;
		this.statusCode = statusCode;
		this.date = date;
		this.category = category;
		// extra is not a constructor argument; it starts as an empty string until setExtra
		// replaces it.
		this.extra = "";
		
		this.summary = summary;
		this.icon = icon;
	}
	
	public final Drawable getIcon() {
		return this.icon;
	}
	
	public final void setExtra(String exInfo) {
		this.extra = exInfo;
	}
	
	public final String getSummary() {
		return this.summary;
	}
	
	public final void setDetectName(String detect) {
		this.detectName = detect;
	}
	
	public final String getExtra() {
		return this.extra;
	}
	
	public final void setFilePath(String path) {
		this.filePath = path;
	}
	
	public final String getCategory() {
		return this.category;
	}
	
	public final String getDetectName() {
        return this.detectName;
    }
    
	public final String getStatusName() {
        return this.statusName;
    }
	
	public final String getFilePath() {
        return this.filePath;
    }
    
    public final String getStatusCode() {
        return this.statusCode;
    }
    
    public final String getDate() {
        return this.date;
    }
}
