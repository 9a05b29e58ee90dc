/*
 * Hosts two tabs, each starting its activity from an intent: the scan log (CheckLogActivity),
 * selected first, and the event log (EventActivity). After adding them, it sets every tab
 * indicator to a height of 40 dp converted to pixels.
 */
package com.callebex.nprotect;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * 로그 액티비티.
 */
public class LogActivity extends TabActivity implements View.OnClickListener {
	/**
	 * 로그 액티비티를 생성한다.
	 * @param savedInstanceState savedInstanceState object.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android throws if it is called
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.log);

		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;
		Intent intent;
		Resources res;

		intent = new Intent().setClass(this, CheckLogActivity.class);
		res = getResources();

		String scan = res.getString(R.string.logactivity_scan);

		spec = tabHost.newTabSpec("checklog").setIndicator(scan).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, EventActivity.class);
		res = getResources();

		String event = res.getString(R.string.logactivity_event);

		spec = tabHost.newTabSpec("event").setIndicator(event).setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);

		int nSizeInDp = 40;
		int pixelHeight = 0;

		Context context = getApplicationContext();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Converts dp to pixels, rounding to the nearest pixel: at density 1.5, 40 * 1.5 + 0.5 =
		// 60.5, which truncates to 60.
		pixelHeight = (int)(nSizeInDp * metrics.density + 0.5F);

		TabWidget tabWidget = tabHost.getTabWidget();

		int nTabWidgetChildCount = tabWidget.getChildCount();

		// Changes each indicator's existing layout params in place; both tabs were added above, so
		// both indicators are covered.
		for(int i=0; i<nTabWidgetChildCount; i++) {
			View view = tabWidget.getChildAt(i);
			ViewGroup.LayoutParams params = view.getLayoutParams();  
			params.height = pixelHeight;
			view = null;
			params = null;
		}

		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();

		System.gc();
	}

	@Override
	public void onStop() {
		super.onStop();

		System.gc();
	}

	@Override
	public void onClick(View v) {
	}
}
