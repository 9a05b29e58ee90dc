/*
 * Robolectric tests for the launch flow and the two log screens. Each launch goes through
 * AppTests.startMain, which waits for AndroidInca's start-up thread, and then checks the intents
 * the screen started through its shadow. Robolectric does not run the started activity itself, so
 * the licence screen is built by hand from its for-result intent, and its result is fed back with
 * receiveResult. The log tests write event_multi_lang.txt or checklog_multi_lang.txt straight into
 * the files directory, build the list screen, then compare the row texts and the file contents
 * after deleting one row and then all rows. Each test gets a fresh application from Robolectric,
 * so a first launch sees no licence flag.
 */
package com.callebex.nprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen, the licence, and the two logs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The same Application the activities run in, so its files and preferences are the ones they
	 * read and write.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private AndroidInca launch() throws Exception {
		// The intent comes from the package manager, so it is the manifest's launcher intent with
		// no reservation extras.
		return AppTests.startMain(AppTests.launcherIntent(app));
	}

	private List<String> lines(String name) throws Exception {
		// getFileStreamPath points at openFileOutput's directory. readAllLines treats "\r\n" as
		// one line end, so the app's line ends leave no stray "\r".
		return Files.readAllLines(app.getFileStreamPath(name).toPath(), StandardCharsets.UTF_8);
	}

	private void write(String name, String text) throws Exception {
		// Replaces the whole file, seeding a log as if the app had written it.
		Files.write(app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * For example, the prefix "6@7@" counts the program-start events.
	 */
	private static int count(List<String> lines, String prefix) {
		int n = 0;
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	// Builds EulaActivity from what the main screen started, and hands its result back.
	private EulaActivity openEula(AndroidInca inca) {
		// Pops the for-result start and checks it targets EulaActivity.
		Intent eula = shadowOf(inca).getNextStartedActivityForResult().intent;
		assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
		// Also drains the same start from the plain started queue, where it is recorded too, so a
		// later getNextStartedActivity does not return it.
		shadowOf(inca).getNextStartedActivity();
		// Built with that exact intent, so getIntent() matches the request when the result is
		// handed back.
		return Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
	}

	private void returnResult(AndroidInca inca, EulaActivity eula) {
		// Delivers whatever result code and data EulaActivity passed to setResult to AndroidInca's
		// onActivityResult.
		shadowOf(inca).receiveResult(eula.getIntent(), shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
	}

	@Test
	public void firstLaunchShowsLicenceAndAgreeKeepsMainScreen() throws Exception {
		AndroidInca inca = launch();
		assertEquals("No scan yet", ((TextView) inca.findViewById(R.id.tv_last_scan_date)).getText().toString());
		EulaActivity eula = openEula(inca);
		assertTrue(((TextView) eula.findViewById(R.id.tv_eula_contents)).getText().toString().contains("Licence Agreement"));

		eula.findViewById(R.id.btn_eula_agree).performClick();
		assertTrue(eula.isFinishing());
		returnResult(inca, eula);
		assertFalse(inca.isFinishing());
		assertTrue(AppPreferences.isEulaChecked(app));

		List<String> events = lines("event_multi_lang.txt");
		assertEquals("ver@1.0", events.get(0));
		assertEquals(2, events.size());
		// The timestamp is expected in yyyy-MM-dd HH:mm:ss form.
		assertTrue(events.get(1).matches("6@7@\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(List.of("ver@1.0"), lines("checklog_multi_lang.txt"));

		// A second launch logs a second start, no second header, and no licence.
		AndroidInca again = launch();
		events = lines("event_multi_lang.txt");
		assertEquals(1, count(events, "ver@"));
		assertEquals(2, count(events, "6@7@"));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void disagreeOrBackClosesMainScreen() throws Exception {
		AndroidInca inca = launch();
		EulaActivity eula = openEula(inca);
		eula.findViewById(R.id.btn_eula_disagree).performClick();
		returnResult(inca, eula);
		assertTrue(inca.isFinishing());
		assertFalse(AppPreferences.isEulaChecked(app));

		AndroidInca second = launch();
		EulaActivity back = openEula(second);
		// Back arrives through onKeyDown directly, and the main screen is expected to finish
		// exactly as after Disagree.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(second, back);
		assertTrue(second.isFinishing());
		assertFalse(AppPreferences.isEulaChecked(app));
	}

	@Test
	public void buttonsOpenTheirScreensAndLastScanDateShows() throws Exception {
		// With the licence already accepted, no EULA start is queued, so each
		// getNextStartedActivity below returns the screen that button opened.
		AppPreferences.setEulaChecked(app, true);
		// Written under the raw key that AndroidInca shows verbatim in its last-scan label.
		app.getSharedPreferences("IncaPreference", Activity.MODE_PRIVATE).edit()
				.putString("key_str_last_scan_date", "2026-12-01 10:00:00").commit();
		AndroidInca inca = launch();
		assertEquals("2026-12-01 10:00:00", ((TextView) inca.findViewById(R.id.tv_last_scan_date)).getText().toString());

		int[] buttons = {R.id.scanner_btn, R.id.update_btn, R.id.history_btn, R.id.option_btn};
		// Index-aligned with buttons: the i-th button must open the i-th screen.
		Class<?>[] screens = {ScannerActivity.class, UpdateActivity.class, LogActivity.class, OptionActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			inca.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(inca).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// A plain button click must not carry start_scan; OptionTest expects it only when a
			// reserved scan opens the scanner.
			assertFalse(started.hasExtra("start_scan"));
		}
	}

	@Test
	public void logScreenHostsBothLogsInTabs() {
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		TabHost host = log.getTabHost();
		String[] tags = {"checklog", "event"};
		Class<?>[] screens = {CheckLogActivity.class, EventActivity.class};
		for (int i = 0; i < tags.length; i++) {
			// The tabs are compared by their content intents, since Robolectric does not start the
			// child activities.
			Intent content = shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
		}
	}

	// Deletes one row through its dialog and returns the file after that; then deletes all.
	private List<String> deleteRowThenAll(ListActivity screen, int row, String file) throws Exception {
		ListView list = screen.getListView();
		// getChildAt counts only the rows on screen, which equals the position here because the
		// lists are short and unscrolled.
		list.performItemClick(list.getChildAt(row), row, row);
		clickPositive();
		List<String> afterOne = lines(file);
		screen.findViewById(R.id.btn_all_delete).performClick();
		clickPositive();
		return afterOne;
	}

	private static void clickPositive() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the posted work from the dialog click run before the file is read back.
		AppTests.idle();
	}

	private static List<String> texts(ListView list, int view) {
		List<String> texts = new ArrayList<String>();
		// getView with a null convertView inflates a fresh row for each position, so every row's
		// text is read, on screen or not.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(view)).getText().toString());
		}
		return texts;
	}

	@Test
	public void scanLogListsNewestFirstDeletesOneAndAll() throws Exception {
		// Entries run oldest to newest; the fourth field is 0 for a detection and 1 once the item
		// was repaired.
		write("checklog_multi_lang.txt", "ver@1.0\r\nOld@/a.apk@0@0@2026-01-01 00:00:00@1\r\n"
				+ "Mid@/b.apk@0@1@2026-01-02 00:00:00@0\r\nNew@/c.apk@0@0@2026-01-03 00:00:00@1\r\n");
		CheckLogActivity screen = Robolectric.buildActivity(CheckLogActivity.class).setup().get();
		ListView list = screen.getListView();
		// The rows are listed in the reverse of file order.
		assertEquals(List.of("Detected: New", "Detected: Mid", "Detected: Old"), texts(list, R.id.diagnosename));
		// Row 1 is Mid, whose repair field is 1.
		assertEquals("Found by scan, repaired", texts(list, R.id.status).get(1));

		List<String> afterOne = deleteRowThenAll(screen, 1, "checklog_multi_lang.txt");
		// Deleting row 1 (Mid) removes only its line; the header and the other lines keep their
		// order.
		assertEquals(List.of("ver@1.0", "Old@/a.apk@0@0@2026-01-01 00:00:00@1", "New@/c.apk@0@0@2026-01-03 00:00:00@1"), afterOne);
		assertEquals(List.of("ver@1.0"), lines("checklog_multi_lang.txt"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void eventLogListsNewestFirstDeletesOneAndAll() throws Exception {
		write("event_multi_lang.txt", "ver@1.0\r\n6@7@2026-01-01 00:00:00\r\n12@16@2026-01-02 00:00:00\r\n9@10@2026-01-03 00:00:00\r\n");
		EventActivity screen = Robolectric.buildActivity(EventActivity.class).setup().get();
		ListView list = screen.getListView();
		assertEquals(List.of("Event : Real-time protection", "Event : Manual scan", "Event : Program"), texts(list, R.id.event_name));
		assertEquals("Content : Scan started", texts(list, R.id.content).get(1));

		// Row 0 is the newest entry, the 9@10 line, so only that line leaves the file.
		List<String> afterOne = deleteRowThenAll(screen, 0, "event_multi_lang.txt");
		assertEquals(List.of("ver@1.0", "6@7@2026-01-01 00:00:00", "12@16@2026-01-02 00:00:00"), afterOne);
		assertEquals(List.of("ver@1.0"), lines("event_multi_lang.txt"));
	}

	@Test
	public void logLineWithNonNumericCodeDoesNotCrashTheScreens() throws Exception {
		write("event_multi_lang.txt", "ver@1.0\r\n6@7@2026-01-01 00:00:00\r\nx@7@2026-01-02 00:00:00\r\n");
		write("checklog_multi_lang.txt", "ver@1.0\r\nOld@/a.apk@0@0@2026-01-01 00:00:00@1\r\nBad@/b.apk@zero@0@2026-01-02 00:00:00@1\r\n");
		EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
		CheckLogActivity scans = Robolectric.buildActivity(CheckLogActivity.class).setup().get();
		// Both screens must open with zero rows, so the one valid line in each file is not listed
		// either.
		assertEquals(0, events.getListView().getAdapter().getCount());
		assertEquals(0, scans.getListView().getAdapter().getCount());
	}
}
