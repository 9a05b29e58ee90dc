/*
 * Lets the user switch real-time protection and set or clear a daily reserved scan. Ticking the
 * checkbox stores the flag through AppPreferences, starts or stops MalwareScanService, and appends
 * a 9@10 or 9@11 line to the event log. Set stores the hour and minute in IncaPreference and
 * schedules a repeating alarm. Clear cancels that alarm by rebuilding an equal PendingIntent and
 * removes both keys. After each change, showReservation reads the keys back, so the label reflects
 * what was saved.
 */
package com.callebex.nprotect;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.callebex.nprotect.service.MalwareScanService;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Options: real-time protection on or off, and the daily reserved scan time whose alarm opens
 * AndroidInca with reservation_scan=start.
 */
public class OptionActivity extends Activity implements View.OnClickListener {
	/**
	 * Both keys live in the same IncaPreference file AppPreferences uses. The -1 read default
	 * stands for no reservation.
	 */
	private final String RESERVATION_HOUR = "key_int_reservation_hour";
	private final String RESERVATION_MINUTE = "key_int_reservation_minute";

	public CheckBox realtimeCheck = null;
	public TimePicker timePicker = null;
	public TextView reservationText = null;
	private SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option);
		// Opens by literal name the file AppPreferences wraps, so both see the same keys.
		prefs = getSharedPreferences("IncaPreference", MODE_PRIVATE);

		realtimeCheck = (CheckBox)findViewById(R.id.option_realtime);
		realtimeCheck.setChecked(AppPreferences.isRealtimeWork(this));
		realtimeCheck.setOnClickListener(this);
		timePicker = (TimePicker)findViewById(R.id.tp_reservation);
		reservationText = (TextView)findViewById(R.id.tv_reservation);
		((Button)findViewById(R.id.btn_reservation_set)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_reservation_clear)).setOnClickListener(this);
		showReservation();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.option_realtime) {
			// 실시간 감시 시작/중지
			boolean on = realtimeCheck.isChecked();
			// When onClick runs, the checkbox has already toggled, so isChecked() is the new state
			// that gets stored.
			AppPreferences.setRealtimeWork(this, on);
			Intent service = new Intent(this, MalwareScanService.class);
			if (on) {
				startService(service);
				writeEventLog("9", "10");
			} else {
				stopService(service);
				writeEventLog("9", "11");
			}
		} else if (v.getId() == R.id.btn_reservation_set) {
			// getHour() is 0 to 23 whether the picker shows 12- or 24-hour time, so the value fits
			// HOUR_OF_DAY directly.
			int hour = timePicker.getHour();
			int minute = timePicker.getMinute();
			prefs.edit().putInt(RESERVATION_HOUR, hour).putInt(RESERVATION_MINUTE, minute).commit();

			// 오늘 그 시각이 지났으면 내일부터 매일 울린다
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Example: at 10:00, choosing 09:30 gives today 09:30, which has passed, so the first
			// trigger becomes tomorrow 09:30. Choosing the current minute also lands in the past,
			// because seconds are zeroed, and moves a day.
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Setting again replaces the earlier alarm, because reservationIntent yields an equal
			// PendingIntent (same target and request code 0). Extras play no part in that match.
			getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, reservationIntent());
			showReservation();
		} else if (v.getId() == R.id.btn_reservation_clear) {
			// A freshly built, equal PendingIntent is enough for cancel to find and drop the
			// scheduled alarm.
			getAlarmManager().cancel(reservationIntent());
			prefs.edit().remove(RESERVATION_HOUR).remove(RESERVATION_MINUTE).commit();
			showReservation();
		}
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager)getSystemService(ALARM_SERVICE);
	}

	private PendingIntent reservationIntent() {
		Intent intent = new Intent(this, AndroidInca.class);
		intent.putExtra("reservation_scan", "start");
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
		// FLAG_IMMUTABLE prevents the receiver from filling in the intent.
		return PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void showReservation() {
		int hour = prefs.getInt(RESERVATION_HOUR, -1);
		int minute = prefs.getInt(RESERVATION_MINUTE, -1);
		// Set writes both keys together and Clear removes both together, so either one missing
		// means nothing is reserved.
		if (hour == -1 || minute == -1) {
			reservationText.setText(R.string.option_reservation_none);
			return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// Locale.US keeps the AM or PM marker in English whatever the device locale, so
		// toLocalizedAmPm always gets the same input. For example, 21:05 formats as "09:05 PM".
		String time = new SimpleDateFormat("hh:mm a", Locale.US).format(calendar.getTime());
		reservationText.setText(getResources().getString(R.string.option_reservation) + " "
				+ StorageUtils.toLocalizedAmPm(this, time));
	}

	// 이벤트 로그에 type@code@timestamp 한 줄을 덧붙인다
	private void writeEventLog(String type, String code) {
		try {
			// MODE_APPEND creates the file if it is absent and otherwise writes at its end, so
			// earlier events are kept.
			PrintWriter writer = new PrintWriter(openFileOutput("event_multi_lang.txt", MODE_APPEND));
			writer.printf("%s@%s@%s\r\n", type, code, ScanDates.currentTimestamp());
			writer.close();
		} catch (Exception e) {
			// On failure only the stack trace is printed; the service start or stop has already
			// happened, but no line is logged.
			e.printStackTrace();
		}
	}
}
