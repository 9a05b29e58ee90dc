package com.callebex.nprotect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.callebex.nprotect.engine.MalwareDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * Runs on ScannerActivity's scan thread: checks each file against the malware patterns, counts
 * files and detections in the activity's fields and tells its handler, which shows them.
 */
public final class FileScanner {
	final ScannerActivity activity;
	final Handler handler;
	final MalwareDatabase malwareDb;

	public FileScanner(ScannerActivity _activity, Handler _handler, MalwareDatabase _malwareDb) {
		activity = _activity;
		handler = _handler;
		malwareDb = _malwareDb;
	}

	// 설치된 앱의 APK를 모두 검사한다
	public void scanInstalledApps(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (ApplicationInfo app : apps) {
			if (!activity.scanning) {
				return;
			}
			String detectName = scanFile(app.sourceDir);
			if (detectName != null) {
				ScanResultItem item = new ScanResultItem(detectName, app.sourceDir, "0", "0",
						ScanDates.currentTimestamp(), "0", app.loadLabel(pm).toString(), app.loadIcon(pm));
				item.setExtra(app.packageName);
				addDetection(context, item);
			}
		}
	}

	// folder 아래에서 이름이 ending으로 끝나는 파일을 모두 검사한다
	public void scanPath(Context context, String folder, String ending) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!activity.scanning) {
				return;
			}
			if (file.isDirectory()) {
				scanPath(context, file.getPath(), ending);
			} else if (file.getName().endsWith(ending)) {
				String detectName = scanFile(file.getPath());
				if (detectName != null) {
					addDetection(context, new ScanResultItem(detectName, file.getPath(), "0", "0",
							ScanDates.currentTimestamp(), "1", "not installed", null));
				}
			}
		}
	}

	// Counts the file, shows its path unless a ScanTimer holds path updates back, and returns
	// the detection name or null.
	private String scanFile(String path) {
		activity.fileCount++;
		handler.sendMessage(Message.obtain(handler, ScannerActivity.MSG_FILE_COUNT));
		if (activity.timerState == 0) {
			activity.pathText = path;
			handler.sendMessage(Message.obtain(handler, ScannerActivity.MSG_INIT_PATH));
			handler.sendMessage(Message.obtain(handler, ScannerActivity.MSG_SHOW_TIMEOUT));
		}
		return malwareDb.findMalware(path);
	}

	private void addDetection(Context context, ScanResultItem item) {
		activity.findCount++;
		handler.sendMessage(Message.obtain(handler, ScannerActivity.MSG_FIND_COUNT));
		ScanResultStore.addResult(item);
		writeCheckLog(context, item, "0", item.getDate());
	}

	/**
	 * Appends detectName@filePath@0@repair@date@category to the scan log; repair is 0 for a
	 * detection and 1 once it was removed.
	 */
	static void writeCheckLog(Context context, ScanResultItem item, String repair, String date) {
		try {
			FileOutputStream fos = context.openFileOutput("checklog_multi_lang.txt", Context.MODE_APPEND);
			PrintWriter pw = new PrintWriter(fos);
			pw.printf("%s@%s@0@%s@%s@%s\r\n", item.getDetectName(), item.getFilePath(), repair,
					date, item.getCategory());
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
