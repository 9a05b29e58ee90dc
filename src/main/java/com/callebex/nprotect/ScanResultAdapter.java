/*
 * Fills each row of the scan result list from a ScanResultItem: an icon, plus product name,
 * detection name and file path, each shown after a localized label prefix. The list given to the
 * constructor is both handed to ArrayAdapter and kept in items, so getView reads the same entries
 * that the adapter counts.
 */
package com.callebex.nprotect;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public final class ScanResultAdapter extends ArrayAdapter {

    private ArrayList items;
    final ScanResultActivity activity;

    //------------------------------------------
    public ScanResultAdapter(ScanResultActivity _activity, Context context, ArrayList resultArray) {
        super(context, R.layout.scan_result_row, resultArray);
        activity = _activity;
        items = resultArray;
    }

    //------------------------------------------
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when the list offers one and inflates the row layout only
        // otherwise.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.scan_result_row, null);
        }

        ScanResultItem item = (ScanResultItem)items.get(position);
        // A null entry leaves the row as inflated or recycled, so it may still show an earlier
        // item's text.
        if (item != null) {
            ImageView imgIcon = (ImageView)v.findViewById(R.id.iconItem); 
            TextView dispPackageName = (TextView)v.findViewById(R.id.productname); 
            TextView dispVirusName = (TextView)v.findViewById(R.id.virusname);
            TextView dispFilePath = (TextView)v.findViewById(R.id.filepath);

            Resources rs = null;
            String prefix = "";
            String sp = "";

            // Each view is checked for null, so the row layout may omit any of the four widgets
            // without a crash.
            if (imgIcon != null) {
            	 imgIcon.setImageDrawable(item.getIcon());
            }

            if (dispPackageName != null) {
                rs = activity.getResources();
                prefix = rs.getString(R.string.scanresult_product_name);
                sp = item.getSummary();
                // Both an empty summary and the literal text not installed are replaced by the
                // localized not-installed string; for example, an empty summary shows as the
                // product prefix followed by that string.
                if (sp.equals("")) {
                    sp = activity.getResources().getString(R.string.scanresult_not_installed);
                } else if (sp.equals("not installed")) {
                	sp = activity.getResources().getString(R.string.scanresult_not_installed);
                }
                dispPackageName.setText(prefix + sp);
            }
            
            if (dispVirusName != null) {
                rs = activity.getResources();
                prefix = rs.getString(R.string.scanresult_detect_name);
                dispVirusName.setText(prefix + item.getDetectName());

            }
            if (dispFilePath != null) {
                rs = activity.getResources();
                prefix = rs.getString(R.string.scanresult_file);
                dispFilePath.setText(prefix + item.getFilePath());
            } 
        }
        return v;
    }
}
