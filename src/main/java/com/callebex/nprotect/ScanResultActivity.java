package com.callebex.nprotect;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the detections of the last scan. An app row offers Uninstall, a file row offers Delete;
 * each removal leaves the list and is recorded in the scan log as repaired.
 */
public class ScanResultActivity extends ListActivity {
	// ScanResultStore's list and the adapter's list, index-aligned
	public ArrayList results = null;
	public ArrayList items = null;
	public ScanResultAdapter adapter = null;

	// the row the last dialog was opened for, -1 before any
	public int selectedIndex = -1;
	public String filePath = "";
	public String packageName = "";

	public TextView summaryText = null;
	public Handler handler = new ScanResultHandler(this);
	private UninstallAPKReceiver uninstallReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_result);

		summaryText = (TextView)findViewById(R.id.tv_summary);
		results = ScanResultStore.getResults();
		if (results == null) {
			results = new ArrayList();
		}
		items = new ArrayList(results);
		adapter = new ScanResultAdapter(this, this, items);
		setListAdapter(adapter);
		updateSummary();

		// 앱이 삭제되면 해당 항목을 목록에서 뺀다
		uninstallReceiver = new UninstallAPKReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(uninstallReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uninstallReceiver != null) {
			unregisterReceiver(uninstallReceiver);
			uninstallReceiver = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectedIndex = position;
		ScanResultItem item = (ScanResultItem)items.get(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(item.getDetectName())
			.setIcon(R.drawable.inca_logo);
		String cancel = getResources().getString(R.string.scanresult_cancel);
		if ("0".equals(item.getCategory())) {
			// installed app
			packageName = item.getExtra();
			builder.setMessage(R.string.scanresult_ask_uninstall)
				.setPositiveButton(R.string.scanresult_uninstall, new UninstallPackageListener(this))
				.setNegativeButton(cancel, new CancelListener(this));
		} else {
			// file
			filePath = item.getFilePath();
			builder.setMessage(R.string.scanresult_ask_delete)
				.setPositiveButton(R.string.scanresult_delete, new DeleteFileListener(this))
				.setNegativeButton(cancel, new DismissListener(this));
		}
		builder.show();
	}

	public final void updateSummary() {
		summaryText.setText(getResources().getString(R.string.scanresult_summary,
				ScanResultStore.getFileCount(), ScanResultStore.getFindCount()));
	}

	/**
	 * Called once a row left both lists: one detection fewer, and a repaired line in the scan log.
	 */
	public final void onResultRemoved(ScanResultItem item) {
		ScanResultStore.setFindCount(ScanResultStore.getFindCount() - 1);
		FileScanner.writeCheckLog(this, item, "1", ScanDates.currentTimestamp());
	}
}
