package com.callebex.nprotect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.robolectric.Robolectric;

/**
 * What the tests share: the main looper, worker threads, the main screen's start, and fake
 * installed apps with the MD5 a pattern names.
 */
final class AppTests {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A null thread has already ended its run(), which clears the field that held it.
	static void await(Thread thread) throws Exception {
		if (thread != null) {
			thread.join();
		}
		idle();
	}

	static Intent launcherIntent(Context ctx) {
		return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
	}

	// The main screen started from intent, once its update check at launch has ended.
	static AndroidInca startMain(Intent intent) throws Exception {
		AndroidInca inca = Robolectric.buildActivity(AndroidInca.class, intent).setup().get();
		await(inca.mThread);
		return inca;
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	// Installs package pkg whose APK is apk; a null label shows the package name.
	static void installApp(Context ctx, String pkg, File apk, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(ctx.getPackageManager()).installPackage(info);
	}
}
