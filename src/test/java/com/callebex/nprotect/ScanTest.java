/*
 * Runs the manual scan end to end under Robolectric and checks both the scanner screen and the
 * results screen it opens. setUp creates one installed app's APK in the cache dir, one .apk under
 * external storage, a .txt with the same bytes as that .apk, and a pattern file naming both APKs'
 * MD5s. Each test builds a ScannerActivity through scanner, clicks Start through scan, waits for
 * scanThread in finish, then reads the on-screen counters, the event and check logs in the files
 * dir, and the ScanResultActivity that results builds from the started intent. Holding
 * MalwareDatabase's class lock keeps the scan thread from reaching any file, which lets tests
 * press Stop or leave the screen at a known point.
 */
package com.callebex.nprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.callebex.nprotect.engine.MalwareDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The manual scan (ScannerActivity) and its results (ScanResultActivity).
 * The world: an installed app and an .apk under external storage that the patterns name, and a
 * .txt with the same bytes as that .apk, which is not scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	/**
	 * Package of the installed app the pattern flags; also checked in the uninstall intent's data
	 * and sent in the package-removed broadcast that drops its row.
	 */
	static final String PKG = "com.example.bad";
	Context ctx;
	/**
	 * The installed app's APK, written to the cache dir; its MD5 is the Trojan.App entry.
	 */
	File appApk;
	/**
	 * Sits in a subfolder of external storage, so finding it shows the scan goes below the top
	 * folder.
	 */
	File fileApk;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Drops any pattern set an earlier test loaded, so the pattern file written below is the
		// one a new instance reads.
		closeDb();
		// Storage apks are scanned only with mounted storage;
		// storageApksNeedTheTickAndMountedStorage sets it back to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		appApk = new File(ctx.getCacheDir(), "bad.apk");
		appApk.getParentFile().mkdirs();
		write(appApk, "APP-BYTES");
		AppTests.installApp(ctx, PKG, appApk, null);
		File ext = Environment.getExternalStorageDirectory();
		fileApk = new File(ext, "sub/evil.apk");
		write(fileApk, "FILE-BYTES");
		// Same bytes as evil.apk, so if .txt files were scanned this would be a third Worm.File
		// find and a files count one higher.
		write(new File(ext, "note.txt"), "FILE-BYTES");
		// One Name@hash line per detection; an installed app whose APK hashes to the first entry
		// and a storage file matching the second give exactly two finds.
		write(new File(ctx.getFilesDir(), "mobilepattern.bin"),
				"Trojan.App@" + AppTests.md5("APP-BYTES") + "\nWorm.File@" + AppTests.md5("FILE-BYTES") + "\n");
	}

	@Test
	public void manualScanFindsAppAndStorageApkThenOpensResults() throws Exception {
		ScannerActivity a = scan(true);
		// Every installed app counts as one scanned file, plus the single storage .apk; with N
		// installed apps the counter reads N+1 and note.txt adds nothing.
		int files = installedCount() + 1;
		assertEquals(files + a.getString(R.string.scanneract_num), text(a, R.id.tv_file_num));
		assertEquals(2 + a.getString(R.string.scanneract_num), text(a, R.id.tv_find_num));
		List<String> ev = events();
		// events keeps only type-12 entries: 12@16 when the scan starts and 12@13 when it runs to
		// the end (a stopped scan logs 12@14 instead).
		assertEquals("[12@16, 12@13]", ev.toString());
		// The third @-field of the event log's second line, the 12@13 entry, must equal the stored
		// last-scan date.
		String done = lines("event_multi_lang.txt").get(1).split("@")[2];
		assertEquals(done, ctx.getSharedPreferences("IncaPreference", 0)
				.getString("key_str_last_scan_date", null));
		List<String> log = lines("checklog_multi_lang.txt");
		assertEquals(2, log.size());
		// Check-log fields are name@path@0@action@time@kind: action 0 means nothing done yet, and
		// kind is 0 for an installed app and 1 for a storage file.
		assertTrue(log.get(0), log.get(0).matches("Trojan\\.App@" + appApk.getPath() + "@0@0@.+@0"));
		assertTrue(log.get(1), log.get(1).matches("Worm\\.File@" + fileApk.getPath() + "@0@0@.+@1"));
		// When a scan completes, the screen starts the results and finishes itself.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// the tick is remembered by the next scanner screen
		ScannerActivity again = Robolectric.buildActivity(ScannerActivity.class,
				new Intent(ctx, ScannerActivity.class)).setup().get();
		// The tick set by clicking in scan(true) is read back by a fresh screen, which is why
		// scanner compares before clicking.
		assertTrue(again.sdcardCheck.isChecked());
	}

	@Test
	public void resultsDeleteFileAndDropUninstalledApp() throws Exception {
		ScanResultActivity r = results(scan(true));
		ListView list = r.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Rows follow scan order: installed apps first, then storage files.
		assertEquals("Trojan.App", ((ScanResultItem) list.getAdapter().getItem(0)).getDetectName());
		assertEquals("Worm.File", ((ScanResultItem) list.getAdapter().getItem(1)).getDetectName());
		int files = installedCount() + 1;
		assertEquals(summary(r, files, 2), r.summaryText.getText().toString());

		// file row: Delete removes the file and its row
		tapAndAnswer(r, 1, AlertDialog.BUTTON_POSITIVE);
		assertFalse(fileApk.exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(summary(r, files, 1), r.summaryText.getText().toString());

		// app row: Uninstall opens the system uninstall screen; the row stays until its own
		// package-removed broadcast arrives
		tapAndAnswer(r, 0, AlertDialog.BUTTON_POSITIVE);
		Intent del = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:" + PKG, del.getData().toString());
		// A broadcast for an unrelated package must leave the remaining row in place.
		removed("com.example.other");
		assertEquals(1, list.getAdapter().getCount());
		removed(PKG);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(summary(r, files, 0), r.summaryText.getText().toString());

		List<String> log = lines("checklog_multi_lang.txt");
		// Each action appends a line with action field 1, in the order taken: the delete at index
		// 2, the uninstall at index 3.
		assertEquals(4, log.size());
		assertTrue(log.get(2), log.get(2).matches("Worm\\.File@" + fileApk.getPath() + "@0@1@.+@1"));
		assertTrue(log.get(3), log.get(3).matches("Trojan\\.App@" + appApk.getPath() + "@0@1@.+@0"));
	}

	@Test
	public void storageApksNeedTheTickAndMountedStorage() throws Exception {
		// no tick: only installed apps
		ScannerActivity a = scan(false);
		// With no tick the counter is just the installed apps, one lower than in a ticked scan.
		assertEquals(installedCount() + a.getString(R.string.scanneract_num), text(a, R.id.tv_file_num));
		assertOnlyApp(results(a));
		// tick, storage removed: only installed apps
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertOnlyApp(results(scan(true)));
	}

	@Test
	public void stopYesEndsEarlyAndStillShowsResultsNoGoesOn() throws Exception {
		// No: the scan runs to completion
		ScannerActivity a = stopAndAnswer(AlertDialog.BUTTON_NEGATIVE);
		// Answering No leaves the thread running to the normal 12@13 end with both finds.
		assertEquals("[12@16, 12@13]", events().toString());
		assertEquals(2, results(a).getListView().getAdapter().getCount());

		// Yes before any file is scanned: nothing is scanned, 12@14, the results still open
		ScannerActivity b = stopAndAnswer(AlertDialog.BUTTON_POSITIVE);
		// Both scans write to the same event log, so the second run's 12@16, 12@14 follow the
		// first run's pair.
		assertEquals("[12@16, 12@13, 12@16, 12@14]", events().toString());
		// The lock was held until Yes was handled, so the thread stopped before counting any file.
		assertEquals("0" + b.getString(R.string.scanneract_num), text(b, R.id.tv_file_num));
		ScanResultActivity r = results(b);
		assertEquals(0, r.getListView().getAdapter().getCount());
		assertEquals(summary(r, 0, 0), r.summaryText.getText().toString());
	}

	@Test
	public void unreadableApkOrMissingPatternsDetectNothing() throws Exception {
		// an unreadable APK is counted, not detected, and the scan goes on to the storage
		AppTests.installApp(ctx, "com.example.gone", new File(ctx.getCacheDir(), "gone.apk"), null);
		ScannerActivity a = scan(true);
		assertEquals((installedCount() + 1) + a.getString(R.string.scanneract_num), text(a, R.id.tv_file_num));
		assertEquals(2, results(a).getListView().getAdapter().getCount());
		// no pattern file: nothing is found
		new File(ctx.getFilesDir(), "mobilepattern.bin").delete();
		ScannerActivity b = scan(true);
		assertEquals((installedCount() + 1) + b.getString(R.string.scanneract_num), text(b, R.id.tv_file_num));
		assertEquals("0" + b.getString(R.string.scanneract_num), text(b, R.id.tv_find_num));
		assertEquals(0, results(b).getListView().getAdapter().getCount());
	}

	// Leaving the screen while the scan thread still runs: the thread ends without a crash and
	// opens no results.
	@Test
	public void leavingDuringScanEndsTheThreadQuietly() throws Exception {
		ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class,
				new Intent(ctx, ScannerActivity.class)).setup();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread scan;
		// While this lock is held the scan thread waits before any file, so the screen is
		// destroyed before it scans.
		synchronized (MalwareDatabase.class) {
			c.get().startButton.performClick();
			scan = c.get().scanThread;
			// Installed before the lock is released, so any exception the thread throws once it
			// runs on against the destroyed screen is collected here.
			scan.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
			c.pause().stop().destroy();
		}
		// Bounded wait: a stuck thread lets the test go on and fail on its assertions instead of
		// hanging.
		scan.join(20000);
		AppTests.idle();
		assertEquals("[]", crashes.toString());
		// A scan ended this way must start no results screen.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	// A new scanner screen as the main screen's Scan button opens it, tick set by clicking.
	ScannerActivity scanner(boolean tick) {
		// Each screen starts without an open MalwareDatabase, so a scan reads the pattern file as
		// it is now.
		closeDb();
		ScannerActivity a = Robolectric.buildActivity(ScannerActivity.class,
				new Intent(ctx, ScannerActivity.class)).setup().get();
		// The tick is remembered between screens, so it is clicked only when it differs; clicking
		// unconditionally would turn a remembered tick off.
		if (a.sdcardCheck.isChecked() != tick) {
			a.sdcardCheck.performClick();
		}
		return a;
	}

	ScannerActivity scan(boolean tick) throws Exception {
		ScannerActivity a = scanner(tick);
		a.startButton.performClick();
		return finish(a);
	}

	// The scan thread first takes MalwareDatabase's lock (getInstance); holding it keeps the
	// thread from scanning any file until the Stop dialog was answered.
	ScannerActivity stopAndAnswer(int button) throws Exception {
		ScannerActivity a = scanner(true);
		synchronized (MalwareDatabase.class) {
			a.startButton.performClick();
			a.stopButton.performClick();
			// Stop's dialog is answered while the thread is still blocked on the lock.
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			// The answer is processed before the lock is released, so the thread sees the stop, or
			// its absence, before its first file.
			AppTests.idle();
		}
		return finish(a);
	}

	ScannerActivity finish(ScannerActivity a) throws Exception {
		// Join with a timeout, then assert the thread ended, so a scan that never finishes fails
		// here.
		a.scanThread.join(20000);
		assertFalse(a.scanThread.isAlive());
		// Work the thread left for the main thread is run before callers read counters or the
		// started intent.
		AppTests.idle();
		return a;
	}

	ScanResultActivity results(ScannerActivity a) {
		// Takes the started intent off the shadow's list, so a second call for the same scanner
		// gets null and fails.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ScanResultActivity.class, next).setup().get();
	}

	void assertOnlyApp(ScanResultActivity r) {
		ListView list = r.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Trojan.App", ((ScanResultItem) list.getAdapter().getItem(0)).getDetectName());
	}

	void tapAndAnswer(ScanResultActivity r, int row, int button) {
		// Clicking a row opens its action dialog, which is then answered with the given button.
		r.getListView().performItemClick(null, row, row);
		AppTests.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppTests.idle();
	}

	void removed(String pkg) {
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		AppTests.idle();
	}

	int installedCount() {
		return ctx.getPackageManager().getInstalledApplications(0).size();
	}

	List<String> events() throws Exception {
		List<String> out = new ArrayList<String>();
		for (String l : lines("event_multi_lang.txt")) {
			String[] f = l.split("@");
			// Field 0 is the event type; every other type, such as update events, is dropped,
			// leaving entries like "12@13".
			if (f[0].equals("12")) {
				out.add(f[0] + "@" + f[1]);
			}
		}
		return out;
	}

	List<String> lines(String name) throws Exception {
		File f = new File(ctx.getFilesDir(), name);
		// A log not yet written reads as empty instead of failing.
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	static String summary(ScanResultActivity r, int files, int found) {
		// Builds the text the results screen should show from the same format string with the
		// given counts.
		return r.getString(R.string.scanresult_summary, files, found);
	}

	static String text(ScannerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void closeDb() {
		// getInstance would create an instance just to close it, so it is only closed when one
		// exists.
		if (MalwareDatabase.isInstantiated()) {
			MalwareDatabase.getInstance(ctx).close();
		}
	}

	static void write(File f, String s) throws Exception {
		// Creates parent folders such as sub/ for evil.apk.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
