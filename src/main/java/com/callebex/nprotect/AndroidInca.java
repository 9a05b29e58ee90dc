/*
 * Serves as the app's main screen: it wires four buttons to the scanner, history, option and
 * update screens, shows the last scan date from the IncaPreference store, and prepares the local
 * event log and writes a start entry on creation. A launch intent carrying reservation_scan=start
 * triggers an automatic scan when the stored reservation time has not passed by more than ten
 * seconds. onCreate also starts a background thread (run) that downloads an update list into app
 * storage and compares it with the installed app and pattern versions. That thread stores the
 * outcome in m_nCheckUpdate and posts a message to handler when an update exists, and
 * createUpdateDialog picks its text from that same field.
 */
package com.callebex.nprotect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.callebex.nprotect.engine.NetworkUtil;
import com.callebex.nprotect.engine.NumberChecker;
import com.callebex.nprotect.engine.VersionChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class AndroidInca extends Activity implements View.OnClickListener, Runnable {
	private android.app.NotificationManager m_notification = null;
	private int m_nCreateCount = 0;
	
	public Button btn_scan = null;
	public Button btn_option = null;
	/**
	 * Set to 1 only just before onCreate clicks the scan button for a reserved scan; onClick reads
	 * it to add the start_scan extra and resets it to 0, so a later manual click opens the scanner
	 * without that extra.
	 */
	public int isAutoCall = 0 ;
	
	public final String KEY_LAST_SCAN_DATE = "key_str_last_scan_date";
	private SharedPreferences m_uisetting = null;
	/**
	 * Request code that ties the EULA screen's result back to onActivityResult.
	 */
	private final int INTENT_EULA = 1209;
	public TextView tv_lastscan_date = null;
	/**
	 * Filled by onVersionPatternCheck from the first and second lines of the update list; empty
	 * until the background check has read them.
	 */
	public String strServerVerElement = "";
	public String strPackVerElement = "";
	/**
	 * Outcome code of onVersionPatternCheck, written on the background thread in run and read by
	 * createUpdateDialog: 7 or 8 mean a new app version, 5 a new pattern only.
	 */
	public int m_nCheckUpdate = 0;
	
	private final String RESERVATION_HOUR = "key_int_reservation_hour";
	private final String RESERVATION_MINUTE = "key_int_reservation_minute";
	
	private SharedPreferences m_clearpreference = null;
	
	public final int INT_RESULT_COMMAND_OK = 0;


	public Dialog mUpdateDlg = null;
	public Thread mThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		m_uisetting = getSharedPreferences(
				"IncaPreference",
				Activity.MODE_PRIVATE);
		
		
		btn_scan = (Button)findViewById(R.id.scanner_btn);
		btn_scan.setOnClickListener(this);
		Button btn_update = (Button) findViewById(R.id.update_btn);
		btn_update.setOnClickListener(this);
		Button btn_history = (Button) findViewById(R.id.history_btn);
		btn_history.setOnClickListener(this);
		btn_option = (Button) findViewById(R.id.option_btn);
		btn_option.setOnClickListener(this);

		tv_lastscan_date = (TextView) findViewById(R.id.tv_last_scan_date);
		
		// Runs before the start entry is written so that a missing event_multi_lang.txt is first
		// created with its version header line.
		prepareCheckLog("1.0");
		
		m_nCreateCount++;
		//첫 실행 때만 넣는다.
		if(m_nCreateCount==1){
			// The start entry becomes 6@7@<timestamp>, in the type@code@param layout of
			// writeCheckLog.
			String strParam = ScanDates.currentTimestamp();		
			writeCheckLog("6", "7", strParam);
		}
		
		isAutoCall = 0;
		showLastScanDate();
		
		Intent intent = getIntent();
		if(intent!=null){
			String isReservation = intent.getStringExtra("reservation_scan");
			
			if(isReservation!=null)
			{
				if(isReservation.equals("start"))
				{

					int intRet = 5;
					
					//현재 시간 저장용
					Calendar setcalendar = Calendar.getInstance();
					
					// -1 marks an unset reservation; either part missing cancels the automatic
					// scan with result 1.
					int reserv_hour = m_uisetting.getInt(RESERVATION_HOUR, -1);
					int reserv_minute = m_uisetting.getInt(RESERVATION_MINUTE, -1);
					if(reserv_hour == -1 || reserv_minute == -1){ 
						intRet = 1;	//중단
					}
					else
					{
						// Builds today's date at the reserved hour and minute with seconds zeroed;
						// the milliseconds stay those of the current time.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, reserv_hour);
						calendar.set(Calendar.MINUTE, reserv_minute);
						calendar.set(Calendar.SECOND, 0);
				
						Long RVTime = calendar.getTimeInMillis();
						
						int diff = 10000;
					
						Long SETTime = setcalendar.getTimeInMillis();
						
						// The scan proceeds unless now is more than 10000 ms past the reserved
						// time: with 09:30 reserved, a launch at 09:30:08 is 8000 ms late and
						// proceeds, while 09:30:12 is 12000 ms late and yields 2; a launch before
						// 09:30 also proceeds.
						if(SETTime > (RVTime + diff)){
							intRet = 2;	//중단
						}else{
							intRet = 0;	//계속진행
						}
					}
					
					if(intRet == 0)
					    {
						// Must be set before performClick, because onClick reads the flag to
						// decide whether the scanner starts its scan at once.
						isAutoCall = 1;

						btn_scan.performClick();
					    }
				}
			}
		}

		// The EULA screen is started for a result whether or not a reserved scan was launched
		// above; its answer arrives in onActivityResult.
		if( !AppPreferences.isEulaChecked(this) ) {
			Intent intent2 = new Intent(this, EulaActivity.class);
			startActivityForResult(intent2, INTENT_EULA);
		}

		// The update check does network and file work off the UI thread and reports back only
		// through handler.
		mThread = new Thread(this);
		mThread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	    if( (resultCode == RESULT_OK) && requestCode == INTENT_EULA) {
	        // A missing separate_execute extra defaults to 1, so an accepted EULA without it
	        // closes this screen as well.
	        int nSeparateExecute = data.getIntExtra("separate_execute", 1);
	        if( nSeparateExecute == 1 ) {
	    		finish();
	        }
	    }
	}
	
	public void onClick(View v) {
		// scanner_btn onClick
		if (v.getId() == R.id.scanner_btn) {
			if(isAutoCall==1)
			{
				isAutoCall = 0;
				Intent intentscan = new Intent(this, ScannerActivity.class);
				intentscan.putExtra("start_scan", "start" );
				startActivity(intentscan);
			}else{
				Intent intentscan = new Intent(this, ScannerActivity.class);
				startActivity(intentscan);
			}
			
		}
		// history_btn onClick
		else if (v.getId() == R.id.history_btn) {
			// loading activity Log
			Intent intent = new Intent(this, com.callebex.nprotect.LogActivity.class);
			startActivity(intent);
		}
		// option_btn onClick
		else if (v.getId() == R.id.option_btn) {
			// loading activity Option
			Intent intent = new Intent(this, OptionActivity.class);
			startActivity(intent);
		}
		// update_btn onClick
		else if (v.getId() == R.id.update_btn) {
			Intent intent = new Intent(this, com.callebex.nprotect.UpdateActivity.class);
			startActivity(intent);
		}
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes any update list left behind if the background check had not yet read and deleted
		// it.
		deleteUpdateList();
		
		if (mUpdateDlg != null) {
			mUpdateDlg.dismiss();
			mUpdateDlg = null;
		}
		
		if (handler != null) {
			// Only drops the reference; a message already queued on the handler is not removed by
			// this.
			handler = null;
		}
		
		if (mThread != null) {
			// Only drops the reference; a running check thread keeps going and clears mThread
			// itself when done.
			mThread = null;
		}

		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean bReturn = true;

		// Every branch, back and home included, delegates to the default handling, so the result
		// is always that of super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			bReturn = super.onKeyDown(keyCode, msg);
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			bReturn = super.onKeyDown(keyCode, msg);
		}
		else
		{
			bReturn = super.onKeyDown(keyCode, msg);
		}

		return bReturn;
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();

		// ---
		// 최종 검사일자 UI 업데이트
		// ---
		showLastScanDate();
		System.gc();
	}

	@Override
	public void onStart() {
		super.onStart();
    }
	
	@Override
	public void onStop() {
		super.onStop();
		System.gc();
	}

	public final Dialog createUpdateDialog() {
		String strMsg = "";

		// Codes 7 and 8 give the new-version text, 5 gives the new-pattern text, and any other
		// code leaves the message empty.
		switch (m_nCheckUpdate) {
			case 7: // 새 버전 있음
			case 8: // 새 버전 있음
				strMsg = getResources().getString(R.string.main_be_new_version);
				break;
	
			case 5: // 새 패턴 있음
				strMsg = getResources().getString(R.string.main_be_new_pattern);
	
			default:
				break;
		}

		String strTitle = getResources().getString(R.string.main_update2);
		String strBtnOk = getResources().getString(R.string.main_proceed);
		String strBtnCancel = getResources().getString(R.string.scanresult_cancel);
		
		return new AlertDialog.Builder(this).setTitle(strTitle)
											.setMessage(strMsg)
											.setIcon(R.drawable.inca_logo)
											.setPositiveButton(strBtnOk, new AndroidIncaUpdateListener(this))
											.setNegativeButton(strBtnCancel, new AndroidIncaDismissListener(this))
											.show();
	}
	
	// for check update when app running
	public Handler handler = new IncaHandler(this);

	@Override
	public void run() {
		// nRet starts at 4, which stays the result when the check finds everything current (6).
		int nRet = 4;
		// 업데이트 리스트 다운로드 실패 시 다음의 절차를 수행하지 않음
		if (downloadUpdateList() != 0) {
			nRet = 1;
		}
		else {
			int nVersion = VersionChecker.getVersionCode(getApplicationContext());
			if( nVersion == -1 ) {
				// 버전 확인 실패
				nRet = 2;
			}
			else {
				// 업데이트 리스트 파일을 읽어 패턴 최신 여부 판단
				int nCheck = onVersionPatternCheck(nVersion);
				m_nCheckUpdate = nCheck;
				
				// Mapping: 0 to 3 (no decision, missing file, read error, cleanup failure) give
				// nRet 3; 6 leaves 4; 5, 7 and 8 give 0, the only result that posts a message.
				if( nCheck < 4) {
					nRet = 3;
				}
				else if( nCheck != 6 ) {
					nRet = INT_RESULT_COMMAND_OK;
				}
			}
		}
		
		// 업데이트 확인 다이얼로그 보임
		// onDestroy clears handler, so a check that ends after the screen closed shows nothing.
		Handler screenHandler = handler;
		if( nRet == INT_RESULT_COMMAND_OK && screenHandler != null ) {
			// The message with what 0 goes to the front of the queue so it is handled ahead of
			// pending UI messages.
			screenHandler.sendMessageAtFrontOfQueue(Message.obtain(screenHandler, 0));
		}
		mThread = null;

		System.gc();
	}

	// 결과: 0 성공, 1 파일 크기 불일치, 2 URL 오류, 3 접속 시간 초과, 4 네트워크 오류,
	// 5 파일 쓰기 실패 또는 기타 오류, 6 닫기 실패, 7 네트워크 미연결, 8 파일 크기 알 수 없음
	private int downloadUpdateList() {
		int isCompleted = 0;
		URL listUrl = null;
		HttpsURLConnection httpConn = null;
		FileOutputStream fos = null;
		InputStream is = null;
		int intResponse = 200;
		int totalSize = 0;		// total file size
		int downloadedSize = 0;  // file size downloaded
		int readBytes = 0;

		// Without a connection no request is attempted and 7 is returned at once.
		if (!NetworkUtil.isNetworkConnected(this)) {
			System.gc();
			return 7;
		}

		try
		{
			String strListPath = "https://update.example/android/version/updatelist2.txt";
			listUrl = new URL(strListPath);
			// Turns off HTTP connection reuse for the whole process, not only for this request.
			System.setProperty("http.keepAlive", "false");
			
			httpConn = (HttpsURLConnection) listUrl.openConnection();

			// Both limits are 4000 ms; exceeding either surfaces as SocketTimeoutException, result
			// 3.
			httpConn.setReadTimeout(4000);
			httpConn.setConnectTimeout(4000);

			intResponse = httpConn.getResponseCode(); 
			// getResponseCode already performs the request; on a non-200 answer a fresh connection
			// to the same URL is opened and read from below.
			if (intResponse != HttpURLConnection.HTTP_OK) {
				httpConn.disconnect();
				httpConn = (HttpsURLConnection) listUrl.openConnection();
			}
			httpConn.connect();
			
			// MODE_PRIVATE truncates any earlier updatelist.txt, so new content never mixes with
			// an old list.
			fos = openFileOutput("updatelist.txt", MODE_PRIVATE);
			is = httpConn.getInputStream();
			totalSize = httpConn.getContentLength();
			downloadedSize = 0;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream; counting the bytes of each 1024-byte chunk lets
			// the total be compared with Content-Length afterwards.
			while ((readBytes = is.read(buffer)) > 0) {
				try {
					fos.write(buffer, 0, readBytes);
					downloadedSize += readBytes;
				} catch (Exception e) {
					// 다운로드한 데이터가 파일에 제대로 쓰이지 않은 경우
					isCompleted = 5;
					e.printStackTrace();
					break;
				}
			}
			// A server that sends no Content-Length yields -1 and result 8 even when the whole
			// body arrived; otherwise, for example, 950 of 1000 bytes gives 1.
			if (totalSize == -1)
				isCompleted = 8; // 파일 크기를 알 수 없는 경우
			else if (downloadedSize != totalSize) {
				isCompleted = 1; // 다운로드한 크기가 실제 파일 크기와 다른 경우
			}
		} catch (MalformedURLException msfue) {
			isCompleted = 2; // URL 오류
			msfue.printStackTrace();

		} catch (SocketTimeoutException ste) {
			isCompleted = 3; // 접속 서버의 TimeOut
			ste.printStackTrace();

		} catch (IOException ioe) {
			Log.i("Check Net", "err: " + ioe);
			isCompleted = 4; // 서버와의 접속 오류나 네트워크 오류
			ioe.printStackTrace();

		} catch (Exception e) {
			isCompleted = 5; // 다운로드 미완료 상태
			e.printStackTrace();
		} finally {
			// Closing runs on every path, and a failure here replaces any earlier result with 6.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
				if (httpConn != null) {
					try {
						httpConn.disconnect();
					} catch (Exception disconnectExcp) {
						isCompleted = 6;
						disconnectExcp.printStackTrace();
					}
				}
			} catch (Exception e) {
				isCompleted = 6; // 파일 또는 스트림 Close 과정 오류
				e.printStackTrace();
			}
		}

		System.gc();
		return isCompleted;
	}

	// 검사 로그 파일을 준비하고 버전 머리줄을 기록한다.
	private int prepareCheckLog(String strVersion) {
		int intRet = 0;
		// Removes the single-language log files at fixed absolute paths in the app's data
		// directory; a failure only records 7, which later errors override.
		String[] oldLogFiles = {"/data/data/com.callebex.nprotect/files/event.txt",
				"/data/data/com.callebex.nprotect/files/checklog.txt"};
		try {
			for (String strPath : oldLogFiles) {
				File oldLogFile = new File(strPath);
				if (oldLogFile.exists()) {
					oldLogFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			intRet = 7;
		}

		if (!getFileStreamPath("event_multi_lang.txt").exists()) {
			FileOutputStream fos;
			try {
				fos = openFileOutput("event_multi_lang.txt", MODE_APPEND);
			} catch (Exception e) {
				e.getMessage();
				return 1;
			}
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(fos);
				writer.printf("ver@%s\r\n", strVersion);
			} catch (Exception e) {
				e.getMessage();
				intRet = 2;
			}
			try {
				if (writer != null) {
					writer.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.getMessage();
				return 3;
			}
		}

		// Same steps for the check log file, with codes 4 to 6 in place of 1 to 3.
		if (!getFileStreamPath("checklog_multi_lang.txt").exists()) {
			FileOutputStream fos;
			try {
				fos = openFileOutput("checklog_multi_lang.txt", MODE_APPEND);
			} catch (Exception e) {
				e.getMessage();
				return 4;
			}
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(fos);
				writer.printf("ver@%s\r\n", strVersion);
			} catch (Exception e) {
				e.getMessage();
				intRet = 5;
			}
			try {
				if (writer != null) {
					writer.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.getMessage();
				return 6;
			}
		}

		System.gc();
		return intRet;
	}

	// 이벤트 로그 파일에 한 줄을 덧붙인다.
	private int writeCheckLog(String strType, String strCode, String strParam) {
		int intRet = 0;
		FileOutputStream fos;
		try {
			// MODE_APPEND puts the line after the header and earlier entries; failure to open
			// returns 1 before anything is written.
			fos = openFileOutput("event_multi_lang.txt", MODE_APPEND);
		} catch (Exception e) {
			e.getMessage();
			return 1;
		}
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(fos);
			writer.printf("%s@%s@%s\r\n", strType, strCode, strParam);
			// PrintWriter keeps write errors to itself; checkError flushes and reports them.
			if (writer.checkError()) {
				intRet = 2;
			}
		} catch (Exception e) {
			e.getMessage();
			intRet = 2;
		}
		try {
			if (writer != null) {
				writer.close();
			}
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			e.getMessage();
			return 3;
		}
		System.gc();
		return intRet;
	}

	// 업데이트 리스트 파일을 읽어 현재 버전과 패턴을 비교한다.
	// 결과: 1 파일 없음, 2 읽기 오류, 3 정리 실패, 5 새 패턴, 6 최신 상태, 7 새 버전(새 패턴 포함), 8 새 버전
	private int onVersionPatternCheck(int intNowVer) {
		int intRet = 3;
		int intCheck = 0;
		InputStream isUpdateList = null;
		InputStream isPatternVer = null;
		try {
			isUpdateList = openFileInput("updatelist.txt");
			if (isUpdateList != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(isUpdateList));
				// The list is read by position: lines one and two hold the server app version and
				// the pattern package version, three and four go to ScanDates as the pattern and
				// APK URLs, and a fifth line is read and discarded.
				String strServerVer = reader.readLine();
				String strPackVer = reader.readLine();
				String strLine3 = reader.readLine();
				String strLine4 = reader.readLine();
				reader.readLine();
				ScanDates.setPatternUrl(strLine3);
				ScanDates.setApkUrl(strLine4);
				strServerVerElement = PatternVersionReader.extractVersionField(strServerVer);
				strPackVerElement = PatternVersionReader.extractVersionField(strPackVer);
				ScanDates.setPatternVersion(strPackVerElement);
				// The app version field is parsed without a numeric check, so a non-numeric value
				// throws and ends in result 2, whereas a non-numeric pattern version falls back to
				// 0.
				int nServerVer = Integer.parseInt(strServerVerElement);
				int nPackVer = 0;
				if (NumberChecker.isNumeric(strPackVerElement)) {
					nPackVer = Integer.parseInt(strPackVerElement);
				}
				boolean bNewVersion = nServerVer > intNowVer;

				// Without a client pattern version file the installed pattern counts as outdated.
				if (!PatternVersionReader.hasPatternVersionFile(this)) {
					intCheck = bNewVersion ? 7 : 5;
				} else {
					isPatternVer = openFileInput("clientpatternver.txt");
					if (isPatternVer != null) {
						String strClientPatternVer = PatternVersionReader.extractVersionField(
								new BufferedReader(new InputStreamReader(isPatternVer)).readLine());
						int nClientPatternVer = 0;
						if (NumberChecker.isNumeric(strClientPatternVer)) {
							nClientPatternVer = Integer.parseInt(strClientPatternVer);
						}
						// Worked cases: server 12 on installed 11 with package pattern 205 and
						// client pattern 200 gives 7; server 12 with pattern 200 on both sides
						// gives 8; server 11 on installed 11 with pattern 200 on both sides gives
						// 6.
						if (nPackVer > nClientPatternVer) {
							intCheck = bNewVersion ? 7 : 5;
						} else {
							intCheck = bNewVersion ? 8 : 6;
						}
					}
				}
			}
			// Reached only when no exception occurred, so the initial 3 is replaced here on
			// success.
			intRet = intCheck;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			intRet = 1;
		} catch (Exception e) {
			e.printStackTrace();
			intRet = 2;
		} finally {
			try {
				if (isUpdateList != null) {
					isUpdateList.close();
				}
				if (isPatternVer != null) {
					isPatternVer.close();
				}
				// The downloaded list is deleted on every path, so each check needs a fresh
				// download; a failure while closing or deleting turns any result into 3.
				File updateListFile = getFileStreamPath("updatelist.txt");
				if (updateListFile.exists()) {
					updateListFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				intRet = 3;
			}
		}
		System.gc();
		return intRet;
	}

	/**
	 * Returns 1 only if looking up or deleting throws; a delete that simply does not succeed still
	 * returns 0, and onDestroy ignores the value.
	 */
	private int deleteUpdateList() {
		int intRet = 0;
		File updateListFile = null;

		try {
			updateListFile = getFileStreamPath("updatelist.txt");
			if (updateListFile.exists())
				updateListFile.delete();
		} catch (Exception e) {
			e.getMessage();
			intRet = 1;
		}
		return intRet;
	}


	private void showLastScanDate() {
		// When no scan date is stored, the screen shows the main_no string instead.
		String lastScanDate = m_uisetting.getString(KEY_LAST_SCAN_DATE, getResources().getString(R.string.main_no));
		tv_lastscan_date.setText(lastScanDate);

		tv_lastscan_date.invalidate();
	}

}
