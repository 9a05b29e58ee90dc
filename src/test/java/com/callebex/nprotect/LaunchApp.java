/*
 * Asks the PackageManager for the app's MAIN/LAUNCHER activity and builds that activity with
 * Robolectric's setup(), which runs create, start and resume. It then idles the main looper,
 * prints every visible TextView in the window depth first (buttons included, as they are
 * TextViews), reports the next activity the screen started, and draws the decor view into a PNG.
 * NATIVE graphics mode makes the view get a real measured size and makes the drawing produce
 * actual pixels.
 */
package com.callebex.nprotect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host the way a launcher does: the MAIN/LAUNCHER activity is looked up
 * through the PackageManager from the manifest, started, and the texts on its screen printed
 * (and drawn to target/launch.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must resolve; none or several fail here before anything is
		// built.
		assertEquals(1, launchers.size());
		main.setClassName(main.getPackage(), launchers.get(0).activityInfo.name);
		// The class is loaded from the manifest's activity name, so the test follows whichever
		// activity the manifest marks as launcher.
		Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		// Runs work posted during setup, so the printed texts are the ones after start-up.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Started " + type.getName());
		printTexts(activity.getWindow().getDecorView());
		// peek leaves the intent queued and reports only the next start, for example the licence
		// screen on a first launch.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null) {
			System.out.println("It opened " + next.getComponent().getClassName());
		}

		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this depends on the decor view having
		// been laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		// The relative path resolves against the working directory, and the target folder must
		// already exist, otherwise FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn to " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Only the view's own visibility is checked, so a visible TextView inside a GONE parent is
		// still printed.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
