/*
 * Checks the update screen's Start and the update check made when the main screen launches,
 * against an UpdateServer started for each test on a temporary folder. serve writes the pattern
 * file and updatelist2.txt, whose lines give the app version, the pattern version, the pattern URL
 * and the APK URL, followed by a spare line. Tests open UpdateActivity or launch AndroidInca, wait
 * for the worker thread, and then check clientpatternver.txt, mobilepattern.bin, the event log,
 * the message text and dialog, and started intents. setUp clears ScanDates's static URLs and
 * pattern version and closes MalwareDatabase so earlier tests leave nothing behind. tearDown stops
 * the server so the next test can bind port 443 again.
 */
package com.callebex.nprotect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.callebex.nprotect.engine.MalwareDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import updateserver.UpdateServer;

/**
 * The update screen's Start and the update check at launch, against the stand-in
 * update server serving a temp folder. The app's versionCode is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	// the APK the server offers; its MD5 is named by the pattern below
	private static final byte[] APK = "fake apk".getBytes(StandardCharsets.UTF_8);
	/**
	 * A single Name@hash line; once it is downloaded and loaded, findMalware on the served APK's
	 * path returns Test.Fake.
	 */
	private static final byte[] PATTERN = "Test.Fake@7d1a74b71f520cefc02be3bef0754f1e\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;
	private File site;
	private File apk;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		site = tmp.newFolder("site");
		apk = put("apk/new.apk", APK);
		server = new UpdateServer(site, new File("stubs/updateserver.p12"), "changeit");
		// static state of earlier tests: the list's URLs and a loaded pattern set
		ScanDates.setPatternUrl("");
		ScanDates.setApkUrl("");
		ScanDates.setPatternVersion("");
		// Closing drops the pattern set loaded earlier, so findMalware in a test reflects only
		// what that test downloaded.
		MalwareDatabase.getInstance(ctx).close();
	}

	@After
	public void tearDown() {
		// setUp can fail before the server exists, leaving this null.
		if (server != null) {
			server.stop();
		}
	}

	private File put(String path, byte[] data) throws Exception {
		File file = new File(site, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private void serve(int version, int patternVersion, byte[] pattern) throws Exception {
		put("pattern/mobilepattern.bin", pattern);
		// A Version above the app's versionCode of 1 means a new app is offered; PatternVer is
		// compared with the number stored in clientpatternver.txt.
		put("android/version/updatelist2.txt", ("Version@" + version + "\nPatternVer@" + patternVersion
				+ "\nhttps://update.example/pattern/mobilepattern.bin\nhttps://update.example/apk/new.apk\nspare\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static UpdateActivity open() {
		return Robolectric.buildActivity(UpdateActivity.class).setup().get();
	}

	private static UpdateActivity start() throws Exception {
		UpdateActivity activity = open();
		activity.startButton.performClick();
		// Returns only after the worker thread has ended, so files and messages are final.
		AppTests.await(activity.workerThread);
		return activity;
	}

	private AndroidInca launch() throws Exception {
		return AppTests.startMain(AppTests.launcherIntent(ctx));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(ctx.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
	}

	private void assertEvents(String... events) throws Exception {
		// The leading newline lets the first line match too, and the trailing "@" keeps "0@1" from
		// matching a "0@15" line.
		String log = "\n" + read("event_multi_lang.txt");
		for (String event : events) {
			assertTrue(event + " in " + log, log.contains("\n" + event + "@"));
		}
	}

	private void assertMessage(int id, UpdateActivity activity) {
		// The message must show both in the screen's text and in the latest dialog.
		assertEquals(ctx.getString(id), activity.contentText.getText().toString());
		assertEquals(ctx.getString(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void startDownloadsNewPatternThenIsUpToDate() throws Exception {
		serve(1, 7, PATTERN);
		// With no pattern loaded yet, the served APK is not flagged.
		assertNull(MalwareDatabase.getInstance(ctx).findMalware(apk.getPath()));

		UpdateActivity activity = start();
		assertEquals("PatternVer@7", read("clientpatternver.txt").trim());
		assertArrayEquals(PATTERN, Files.readAllBytes(ctx.getFileStreamPath("mobilepattern.bin").toPath()));
		assertEvents("0@1", "0@15");
		assertTrue(activity.isFinishing());
		assertEquals("Test.Fake", MalwareDatabase.getInstance(ctx).findMalware(apk.getPath()));

		// A second Start against the same list finds stored pattern version 7 equal to the served
		// 7, so it reports up to date.
		assertMessage(R.string.update_now_recent, start());
	}

	// An empty clientpatternver.txt counts as pattern version 0.
	@Test
	public void emptyPatternVersionFileStillGetsThePattern() throws Exception {
		serve(1, 7, PATTERN);
		Files.write(ctx.getFileStreamPath("clientpatternver.txt").toPath(), new byte[0]);
		start();
		assertEquals("PatternVer@7", read("clientpatternver.txt").trim());
	}

	@Test
	public void newVersionNeedsExternalStorageThenOpensInstaller() throws Exception {
		serve(2, 7, PATTERN);
		// Version 2 is above the app's 1, so the app itself must be downloaded, and that needs
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertMessage(R.string.update_need_external_storage, start());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpdateActivity activity = start();
		// The new APK is saved under download/ on external storage, and the installer is opened on
		// that path.
		File got = new File(Environment.getExternalStorageDirectory(), "download/com.callebex.nprotect.apk");
		assertArrayEquals(APK, Files.readAllBytes(got.toPath()));
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(got.getAbsolutePath(), installer.getData().getPath());
	}

	@Test
	public void startWithoutNetworkSaysSoAndStartsNoThread() {
		// With no active network Start shows a message and never creates workerThread.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UpdateActivity activity = open();
		activity.startButton.performClick();
		assertNull(activity.workerThread);
		assertEquals(ctx.getString(R.string.update_no_network),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void stopDuringDownloadStops() throws Exception {
		// 4 MB: over 4000 blocks of 1 KB with a 5 ms pause each, so it is still running when Stop comes
		serve(1, 7, new byte[4 << 20]);
		UpdateActivity activity = open();
		activity.startButton.performClick();
		Thread worker = activity.workerThread;
		File pattern = ctx.getFileStreamPath("mobilepattern.bin");
		// Busy-waits until the first bytes arrive; asserting the worker is alive stops the loop
		// from spinning forever if it ended early.
		while (pattern.length() == 0) {
			assertTrue("the pattern download began", worker.isAlive());
			Thread.sleep(1);
		}
		activity.stopButton.performClick();
		AppTests.await(worker);
		// 0@8 comes with the stopped message; its text may be overwritten by progress messages
		// that were still queued, as the handler's messages go to the front of the queue
		assertEvents("0@1", "0@5", "0@8");
		// A stopped download leaves a partial file.
		assertTrue(pattern.length() < (4 << 20));
		// No version is recorded after a stop, so the next update still sees the pattern as new.
		assertFalse(ctx.getFileStreamPath("clientpatternver.txt").exists());
	}

	@Test
	public void launchOffersNewPatternAndProceedDownloadsItThenNoDialog() throws Exception {
		serve(1, 9, PATTERN);
		AppPreferences.setEulaChecked(ctx, true);
		AndroidInca inca = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.main_be_new_pattern), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTests.idle();
		Intent proceed = shadowOf(inca).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), proceed.getComponent().getClassName());
		// The launch dialog's positive button starts the update screen with update_type 5.
		assertEquals(5, proceed.getIntExtra("update_type", 0));

		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, proceed).setup().get();
		AppTests.await(activity.workerThread);
		assertEquals("PatternVer@9", read("clientpatternver.txt").trim());
		assertTrue(activity.isFinishing());

		// Stored version 9 now equals the served 9, so no new dialog appears and the latest dialog
		// is still the earlier one.
		launch();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	// The launch check's worker can end after the main screen closed: it then shows nothing.
	@Test
	public void launchCheckEndingAfterTheScreenClosedShowsNothing() throws Exception {
		serve(1, 9, PATTERN);
		AppPreferences.setEulaChecked(ctx, true);
		ActivityController<AndroidInca> main = Robolectric.buildActivity(AndroidInca.class,
				AppTests.launcherIntent(ctx)).setup();
		// Waits for the launch check's thread so its dialog exists before the screen is destroyed.
		AppTests.await(main.get().mThread);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		main.pause().stop().destroy();
		// Runs the check's body on this thread after destroy to mimic a worker ending late;
		// assertSame proves it shows no new dialog.
		main.get().run();
		AppTests.idle();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}
}
