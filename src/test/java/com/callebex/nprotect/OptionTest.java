package com.callebex.nprotect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.callebex.nprotect.engine.MalwareDatabase;
import com.callebex.nprotect.service.MalwareScanService;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Options, reserved scan, boot start, real-time protection, AReceiver. */
@RunWith(RobolectricTestRunner.class)
public class OptionTest {
	private static final String TS = "@\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\r\n";
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void closeDatabase() {
		if (MalwareDatabase.isInstantiated()) {
			MalwareDatabase.getInstance(ctx).close();
		}
	}

	// Ticking real-time protection stores it, starts the service and logs 9@10.
	@Test
	public void tickingRealtimeStartsServiceAndLogs() throws Exception {
		option().findViewById(R.id.option_realtime).performClick();
		assertTrue(AppPreferences.isRealtimeWork(ctx));
		assertService(shadowOf(ctx).getNextStartedService());
		assertTrue(log().matches("9@10" + TS));
	}

	// Set saves 09:30, schedules a daily alarm for the next 09:30 and shows the time
	// through toLocalizedAmPm (which gives the Korean marker).
	@Test
	@Config(qualifiers = "ko")
	public void setSavesReservationSchedulesAlarmAndShowsIt() throws Exception {
		long now = System.currentTimeMillis();
		OptionActivity o = reserve(9, 30);
		assertEquals(9, prefs().getInt("key_int_reservation_hour", -1));
		assertEquals(30, prefs().getInt("key_int_reservation_minute", -1));
		ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		long next = alarm.getTriggerAtMs() - now;
		assertTrue(next >= 0 && next <= AlarmManager.INTERVAL_DAY + AlarmManager.INTERVAL_HOUR);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(9 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		assertEquals("Daily reserved scan 09:30 \uc624\uc804", o.reservationText.getText().toString());
	}

	// The alarm's intent, within the lateness, makes AndroidInca start a scan by itself.
	@Test
	public void reservedScanStartsScanningByItself() throws Exception {
		int[] t = minutesFromNow(2);
		reserve(t[0], t[1]);
		Intent scan = inca(alarmIntent());
		assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("start", scan.getStringExtra("start_scan"));
		ScannerActivity s = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
		Thread thread = s.scanThread;
		assertTrue(s.scanning);
		thread.join();
		AppTests.idle();
	}

	// BOOT_COMPLETED starts the service once the licence is accepted and protection is on.
	@Test
	public void bootStartsService() {
		assertService(boot(true, true));
	}

	// With the service running, installing a package whose APK is a pattern opens the prompt
	// naming it; Uninstall opens the system uninstall screen for it.
	@Test
	public void infectedInstallOpensUninstallPrompt() throws Exception {
		Robolectric.buildService(MalwareScanService.class).create();
		Intent prompt = install("com.example.bad", "bad");
		assertEquals(UninstallDialog.class.getName(), prompt.getComponent().getClassName());
		assertEquals("Bad app", prompt.getStringExtra("label"));
		assertEquals("com.example.bad", prompt.getStringExtra("name"));
		assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		UninstallDialog d = Robolectric.buildActivity(UninstallDialog.class, prompt).setup().get();
		AlertDialog dialog = dialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Bad app is malware. Uninstall it?", shadowOf(dialog).getMessage().toString());
		Intent delete = shadowOf(ctx).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:com.example.bad"), delete.getData());
		assertTrue(d.isFinishing());
	}

	// A broadcast addressed to AReceiver opens the scanner.
	@Test
	public void broadcastToAReceiverOpensScanner() {
		ctx.sendBroadcast(new Intent().setComponent(new ComponentName(ctx, AReceiver.class)));
		AppTests.idle();
		Intent scanner = shadowOf(ctx).getNextStartedActivity();
		assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
	}

	// Unticking stops the service and logs 9@11; reopening shows the stored choice.
	@Test
	public void untickingStopsServiceAndSurvivesReopening() throws Exception {
		AppPreferences.setRealtimeWork(ctx, true);
		OptionActivity o = option();
		assertTrue(o.realtimeCheck.isChecked());
		o.realtimeCheck.performClick();
		assertService(shadowOf(ctx).getNextStoppedService());
		assertTrue(log().matches("9@11" + TS));
		assertFalse(option().realtimeCheck.isChecked());
	}

	// Clear removes both keys and the alarm and says none is set.
	@Test
	public void clearRemovesReservationAndAlarm() {
		OptionActivity o = reserve(9, 30);
		o.findViewById(R.id.btn_reservation_clear).performClick();
		assertFalse(prefs().contains("key_int_reservation_hour"));
		assertFalse(prefs().contains("key_int_reservation_minute"));
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertEquals("No reserved scan", o.reservationText.getText().toString());
	}

	// A reservation start past the lateness, or with no reservation saved, starts nothing.
	@Test
	public void lateOrMissingReservationStartsNothing() throws Exception {
		int[] t = minutesFromNow(-2);
		OptionActivity o = reserve(t[0], t[1]);
		Intent alarm = alarmIntent();
		assertNull(inca(alarm));
		o.findViewById(R.id.btn_reservation_clear).performClick();
		assertNull(inca(alarm));
	}

	// BOOT_COMPLETED starts nothing without the licence or without protection.
	@Test
	public void bootNeedsLicenceAndProtection() {
		assertNull(boot(false, true));
		assertNull(boot(true, false));
	}

	// A package whose APK matches no pattern opens nothing, nor does any once the service is gone.
	@Test
	public void cleanInstallOrStoppedServiceOpensNothing() throws Exception {
		ServiceController<MalwareScanService> service = Robolectric.buildService(MalwareScanService.class).create();
		assertNull(install("com.example.clean", "clean"));
		service.destroy();
		assertNull(install("com.example.bad", "bad"));
	}

	// Cancel on the uninstall prompt closes it and opens nothing.
	@Test
	public void uninstallPromptCancelCloses() {
		Intent prompt = new Intent(ctx, UninstallDialog.class).putExtra("label", "A").putExtra("name", "a.b");
		UninstallDialog d = Robolectric.buildActivity(UninstallDialog.class, prompt).setup().get();
		assertFalse(dialogButton(AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertTrue(d.isFinishing());
		assertNull(shadowOf(ctx).getNextStartedActivity());
	}

	private OptionActivity option() {
		return Robolectric.buildActivity(OptionActivity.class).setup().get();
	}

	private OptionActivity reserve(int hour, int minute) {
		OptionActivity o = option();
		o.timePicker.setHour(hour);
		o.timePicker.setMinute(minute);
		o.findViewById(R.id.btn_reservation_set).performClick();
		return o;
	}

	// Hour and minute this many minutes from now, waiting while that falls on another day.
	private static int[] minutesFromNow(int minutes) throws InterruptedException {
		Calendar now = Calendar.getInstance(), c = (Calendar) now.clone();
		c.add(Calendar.MINUTE, minutes);
		if (c.get(Calendar.DATE) != now.get(Calendar.DATE)) {
			Thread.sleep(1000);
			return minutesFromNow(minutes);
		}
		return new int[] {c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
	}

	// What the scheduled alarm opens when it goes off (licence accepted: no EULA screen).
	private Intent alarmIntent() {
		shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
		Intent alarm = shadowOf(ctx).getNextStartedActivity();
		assertEquals(AndroidInca.class.getName(), alarm.getComponent().getClassName());
		AppPreferences.setEulaChecked(ctx, true);
		return alarm;
	}

	private Intent inca(Intent intent) throws Exception {
		AppTests.startMain(intent);
		return shadowOf(ctx).getNextStartedActivity();
	}

	private Intent boot(boolean licence, boolean protection) {
		AppPreferences.setEulaChecked(ctx, licence);
		AppPreferences.setRealtimeWork(ctx, protection);
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppTests.idle();
		return shadowOf(ctx).getNextStartedService();
	}

	// Installs a package whose APK holds content, and announces it.
	private Intent install(String name, String content) throws Exception {
		Files.write(new File(ctx.getFilesDir(), "mobilepattern.bin").toPath(), ("Trojan.Test@" + AppTests.md5("bad") + "\n").getBytes());
		File apk = new File(ctx.getFilesDir(), name + ".apk");
		Files.write(apk.toPath(), content.getBytes());
		AppTests.installApp(ctx, name, apk, "Bad app");
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
		AppTests.idle();
		return shadowOf(ctx).getNextStartedActivity();
	}

	private static AlertDialog dialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		AppTests.idle();
		return dialog;
	}

	private static void assertService(Intent service) {
		assertEquals(MalwareScanService.class.getName(), service.getComponent().getClassName());
	}

	private AlarmManager alarms() {
		return (AlarmManager) ctx.getSystemService(Application.ALARM_SERVICE);
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("IncaPreference", 0);
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(new File(ctx.getFilesDir(), "event_multi_lang.txt").toPath()), "UTF-8");
	}
}
