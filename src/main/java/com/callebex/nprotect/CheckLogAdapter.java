/*
 * Binds ScanResultItem entries to check_log_row views in CheckLogActivity's list, prefixing each
 * field with a localized label and colouring the status text by status code. The text comes from
 * the adapter's own list, but the colour is read from the activity's allEntries at the same
 * position. Both lists must therefore stay index-aligned.
 */
package com.callebex.nprotect;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class CheckLogAdapter extends ArrayAdapter {
	final CheckLogActivity checkLogActivity;
	
	private ArrayList items;

	/**
	 * items is also handed to ArrayAdapter, so the adapter's count follows the same list that
	 * getView reads.
	 */
	public CheckLogAdapter(CheckLogActivity checkLogActivity, Context context, ArrayList items) {
		super(context, R.layout.check_log_row, items);	
		
		this.checkLogActivity = checkLogActivity;
		this.items = items;
	}
	
	@Override
	public final View getView(int position, View v, ViewGroup parent) {
		View view = v;
		
		// A new check_log_row is inflated only when Android supplies no recycled row.
		if(view == null) {
			LayoutInflater vi = (LayoutInflater) this.checkLogActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			view = vi.inflate(R.layout.check_log_row, null);
		}
		
		ScanResultItem item = (ScanResultItem) items.get(position);
		if(item != null) {
			TextView diagnoseName = (TextView) view.findViewById(R.id.diagnosename);
			TextView filePath = (TextView) view.findViewById(R.id.filepath);
			TextView status = (TextView) view.findViewById(R.id.status);
			TextView date = (TextView) view.findViewById(R.id.date);
			
			// Each TextView missing from the layout is skipped instead of failing.
			if(diagnoseName != null) {
				String detectName_title = this.checkLogActivity.getResources().getString(R.string.scanresult_detect_name);
				diagnoseName.setText(detectName_title + item.getDetectName());
			}
			
			if(filePath != null) {
				String file_title = this.checkLogActivity.getResources().getString(R.string.scanresult_file);
				filePath.setText(file_title + item.getFilePath());
			}
			
			if(status != null) {
				String detectedStatus_msg = item.getStatusName();
				// The status name and code are joined with no separator; for example, name "X" and
				// code "0" display as "X0".
				status.setText(detectedStatus_msg + item.getStatusCode());
			}
			
			if(date != null) {
				String datetime_title = this.checkLogActivity.getResources().getString(R.string.checklogactivity_date);
				date.setText(datetime_title + item.getDate());
			}
			
			ScanResultItem rawItem = (ScanResultItem) this.checkLogActivity.allEntries.get(position);
			// The status code must be a decimal string, or Integer.parseInt throws
			// NumberFormatException.
			int statusCode = Integer.parseInt(rawItem.getStatusCode());
			
			// Code 0 gives opaque orange (255,162,0), and code 1 gives white at alpha 0xBB. Any
			// other code sets no colour, so a recycled row keeps the colour it already had.
			switch(statusCode) {
			case 0:
				status.setTextColor(ColorStateList.valueOf(Color.argb(0xFF, 0xFF, 0xA2, 0x00)));
				break;
			case 1:
				status.setTextColor(ColorStateList.valueOf(Color.argb(0xBB, 0xFF, 0xFF, 0xFF)));
				break;
			default:
			}
		
		}
		
		return view;
	}
}
