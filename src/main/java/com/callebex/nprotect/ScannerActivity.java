package com.callebex.nprotect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.callebex.nprotect.engine.MalwareDatabase;

import java.io.FileOutputStream;
import java.io.PrintWriter;

//=============================================================
public class ScannerActivity extends Activity implements View.OnClickListener, Runnable {

	// Widgets
    public EditText	pathInput 	= null;
    public Button		stopButton 	= null;
    public Button		startButton = null;
    public CheckBox	sdcardCheck = null;
    public TextView	fileNumView	= null;
    public TextView	findNumView = null;

    // Handler messages
    public static final int MSG_INIT_PATH 	= 0;
    public static final int MSG_FILE_COUNT	= 1;
    public static final int MSG_FIND_COUNT	= 2;
    public static final int MSG_TIMER			= 3;
    public static final int MSG_SHOW_TIMEOUT	= 4;
    public static final int MSG_SCAN_DONE		= 5;
    public static final int MSG_SCAN_FINISH	= 6;
    public static final int MSG_NEXT			= 7;

    // Status vars
    public int		status 		= 0;
    /**
     * run() reads scanning on the scan thread between phases. Stop confirm, Back, Home and
     * onDestroy clear it on the main thread, so it is volatile for the scan thread to see.
     */
    public volatile boolean scanning 	= false;
    /**
     * Only Back, Home and onDestroy set stopRequested. While it is false, MSG_NEXT opens the
     * results screen.
     */
    public boolean stopRequested = false;
    /**
     * The touch listeners read these flags and swallow touches on a disabled button, so its
     * onClick never fires.
     */
    boolean			startDisabled = false;
    boolean			stopDisabled = false;
    public boolean stopDialogShown = false;
    
    // timer vars
    public int timerState = 0;
    /**
     * timerState 1 means a ScanTimer is running or new timers are blocked. At 0, MSG_SHOW_TIMEOUT
     * may start a 3 s timer.
     */
    ScanTimer countDownTimer = null;

    // App vars
    public String 	pathText 	= "";
    public int		fileCount 	= 0;
    public int		findCount 	= 0;

    private NotificationManager notificationManager = null;

    // Preference vars
    SharedPreferences prefs = null;


    // A thread to run scan operation
    public Thread scanThread = null;

    // A handler for inter-thread messaging
    public Handler handler = new ScannerHandler(this);
    

    // A toast
    public Toast toast = null;

    //------------------------------------------------
    private void saveSdcardOption() {
        // Called on every checkbox click and on pause, so the next onCreate restores the same
        // choice.
        if (sdcardCheck.isChecked() == true)
            AppPreferences.setExternalMemory(this, true);
        else
            AppPreferences.setExternalMemory(this, false);
    }
    
	//---------------------------------------------------
	public final int writeEventLog(String cls, String desc, String time) {
		// Appends one "cls@desc@time" line ending in CRLF. Returns 0 on success, 1 if the file
		// cannot be opened, 2 if writing fails, and 3 if closing throws; 3 replaces any earlier
		// result.
		FileOutputStream fos = null;
	    PrintWriter pw = null;
	    int result = 0;

	    try {
	        // MODE_APPEND keeps earlier log lines; the file is private to the app.
	        fos = openFileOutput("event_multi_lang.txt", Context.MODE_APPEND);
	    } catch (Exception e) {
	        e.getMessage();
	        return 1;
	    }

	    try {
	    	pw = new PrintWriter(fos);
	    	pw.printf("%s@%s@%s\r\n", cls, desc, time);
	    	// PrintWriter keeps write errors to itself; checkError flushes and reports them.
	    	if (pw.checkError()) result = 2;
	    } catch (Exception e) {
	        e.getMessage();
	        result = 2;
	    } finally {
	    	// 사용이 끝난 파일을 close한다.
	    	try {
	            if (pw != null)   pw.close();
	            if (fos != null)  fos.close();
	        } catch (Exception e) {
	            e.getMessage();
	            return 3;
	        }
	    	// garbage collection 실행
	    	System.gc();
	    }
	    return result;
	}
	    
	//------------------------------------------
	public void onClick(View v) {

		String date = null;

        if (v.getId() == R.id.btn_start) {
            // 검색 시작 버튼을 클릭했을 경우
        	
        	// 쓰레드를 생성한다.
			scanThread = new Thread(this);
        	// Must be set before the thread starts, because run() checks it before each phase.
        	scanning = true;
        	stopDialogShown = false;

        	// 검색된 파일/악성앱 갯수 초기화
        	fileCount = 0;
        	findCount = 0;
        	stopRequested = false;
        	timerState = 0;

			String num = getResources().getString(R.string.scanneract_num);
			fileNumView.setText(Integer.toString(fileCount) + num);
			fileNumView.invalidate();
			findNumView.setText(Integer.toString(findCount) + num);
			findNumView.invalidate();

        	// 결과 저장소 초기화
        	ScanResultStore.clearResults();
    		// The old list is emptied and a fresh one installed before the thread starts, so
    		// results from the new scan never mix with earlier ones.
    		ScanResultStore.reset();

    		// 검색 쓰레드 시작
			scanThread.start();
			
			// 이벤트로그에 기록한다.
			date = ScanDates.currentTimestamp();
			writeEventLog("12", "16", date);

        	// Start stays disabled until MSG_NEXT re-enables it.
        	startDisabled = true;
        	startButton.setBackgroundResource(R.drawable.btn_nomal_disable);
        	stopDisabled = false;
        	stopButton.setBackgroundResource(R.drawable.btn_nomal_up);
            
        } else if (v.getId() == R.id.btn_stop) {
            // 검색 중지 버튼을 클릭했을 경우
        	
			// 검색 중지 여부를 묻는 대화상자를 보여준다.
			String alert_title = getResources().getString(R.string.option_note);
            String alert_msg = getResources().getString(R.string.scanneract_ask_scan_stop2);
            String alert_yes = getResources().getString(R.string.scanneract_yes);
            String alert_no = getResources().getString(R.string.scanneract_no);
            // Both dialog listeners clear this flag again.
            stopDialogShown = true;
            new AlertDialog.Builder(this)
                .setTitle(alert_title)
                .setMessage(alert_msg)
                .setIcon(R.drawable.inca_logo)
                .setPositiveButton(alert_yes, new StopConfirmListener(this))
                .setNegativeButton(alert_no, new StopCancelListener(this))
                .show();

        } else if (v.getId() == R.id.check_sdcard) {
            // 외부 저장소에 대한 검색 선택 체크박스를 클릭했을 경우
            saveSdcardOption();
        }
	}

    
	//--------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// 타이틀 바를 숨긴다
      	this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	// requestWindowFeature must run before setContentView, or the framework throws.
    	setContentView(R.layout.scanner);
    	
    	// 중지 버튼 등록
    	stopButton = (Button)findViewById(R.id.btn_stop);
    	stopButton.setOnTouchListener(new StopTouchListener(this));
    	stopButton.setOnClickListener(this);
    	// Stop stays disabled until a scan starts.
    	stopDisabled = true;
    	stopButton.setBackgroundResource(R.drawable.btn_nomal_disable);
    	
    	// 시작 버튼 등록
    	startButton = (Button)findViewById(R.id.btn_start);
        startButton.setOnTouchListener(new StartTouchListener(this));
    	startButton.setOnClickListener(this);
    	
    	// 외부저장소 사용 체크 버튼 등록
    	sdcardCheck = (CheckBox)findViewById(R.id.check_sdcard);
    	sdcardCheck.setOnClickListener(this);
    	
    	// 경로 입력 위젯 핸들러 생성
    	pathInput = (EditText)findViewById(R.id.et_path);
    	
    	// 현재까지 검색된 파일 개수, 악성앱 개수 0으로 초기화
    	fileCount = 0;
    	findCount = 0;
    	stopRequested = false;
    	timerState = 0;
    	
    	// 파일 개수 출력을 위한 핸들러 등록
    	fileNumView = (TextView)findViewById(R.id.tv_file_num);
    	
    	// 악성앱 개수 출력을 위한 핸들러 등록
    	findNumView = (TextView)findViewById(R.id.tv_find_num);

		// Preferences
		prefs = getSharedPreferences("IncaPreference", MODE_PRIVATE);
		
		// 외부저장소 검색 설정값을 읽어온다
		boolean external_memory = AppPreferences.isExternalMemory(this);
        // Restored before any auto-start below, so the scan uses the saved storage choice.
        sdcardCheck.setChecked(external_memory);

        // 검색 시작에 대한 intent가 있으면, 검색을 바로 시작한다
		Intent intent = getIntent();
		if (intent != null)
		{
			String param = intent.getStringExtra("start_scan");
            // A "start_scan" extra equal to "start" takes the same path as a user tap. It runs
            // only after every widget above is bound.
            if (param != null && param.equals("start")) {
            	// 시작 버튼 강제 클릭
            	startButton.performClick();
            }
		}
	}

    
    //---------------------------------------------------------
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Clearing the fields below does not interrupt the scan thread. It only ends when run()
    	// next sees scanning false.
    	stopRequested = true;
    	scanning = false;
    	
    	// 핸들러 회수
        if (handler != null)
        {
            handler = null;
        }
        
        // 쓰레드 회수
        if (scanThread != null)
        {
        	scanThread = null;
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back and Home both flag the scan to stop, then fall through to the default key
			// handling.
			stopRequested = true;
			scanning = false;
			success = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_HOME:
			stopRequested = true;
			scanning = false;
			success = super.onKeyDown(keyCode, event);
			break;
		default:
		    success = super.onKeyDown(keyCode, event);
			break;
		}
		return success;
	}
    
    //---------------------------------------------------------
    @Override
    public void onPause() {
		super.onPause();
		
    	// 타이머 회수
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
    	
		// 토스트 메시지 화면에서 제거
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		
		// 진행중인 타이머 메시지를 제거
		handler.removeMessages(MSG_SHOW_TIMEOUT);
		// Blocks new timers while paused. onResume sets this back to 0.
		timerState = 1;
		
        saveSdcardOption();
        
        // garbage collection 실행
        System.gc();
    }

    @Override
    public void onResume() {
    	super.onResume();

    	// Timer and toast were cancelled in onPause, so start from a clean state.
    	timerState = 0;
    	toast = null;
    	countDownTimer = null;
    	
    	sdcardCheck.setText(R.string.scanner_external_storage);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	
    	// garbage collection 실행
        System.gc();
    }
    
    //------------------------------------------------------------
    public void run() {
    	// 메인 쓰레드와는 별도로 스캔 작업을 실행한다.

    	// 악성코드 DB 인스턴스를 가져온다.
    	MalwareDatabase malwareDb = MalwareDatabase.getInstance(this);
    	
    	// Runs on scanThread. Progress reaches the screen through handler, which was created on
    	// the main thread and so runs there.
    	FileScanner scanner = new FileScanner(this, handler, malwareDb);
    	
    	// 설치된 앱부터 검색
    	if (sdcardCheck.isChecked() == true) {
        	// 외부저장소 옵션 선택 했을때만 스캔
    		if (scanning) {
            	scanner.scanInstalledApps(this);     			
        		// Checked again so a stop during the app scan skips the storage scan.
        		if (scanning) {
        			// 외부저장소 검색 라인
        	    	int state = StorageUtils.getStorageState();        	
        	        if (state == 4) {
        	        	String external = StorageUtils.getExternalStoragePath();
        	        	// An empty path skips the storage scan. Only ".apk" files are scanned.
        	        	if (external.equals("") == false) {
        	        		scanner.scanPath(this, external, ".apk");
        	        	}
        	        }
        	        // garbage collection 실행
        	        System.gc();
        		}
    		}
    	} else {
        	// 외부저장소를 검색 안 하더라도 설치된 apk파일은 검색
    		// 이건 설치된 앱만 검색하라는 것이다.
    		scanner.scanInstalledApps(this);     					
    	}

    	// onDestroy clears handler while this thread may still run; a closed screen gets no
    	// messages.
    	Handler screenHandler = handler;
    	if (screenHandler == null) {
    		return;
    	}
    	// Each message is put at the front of the queue, so MSG_NEXT, posted last, is handled
    	// before MSG_SCAN_DONE or MSG_SCAN_FINISH. Progress messages still pending are overtaken
    	// too.
    	if (scanning == false) {  // 중단 버튼을 누른 경우
            screenHandler.sendMessageAtFrontOfQueue(Message.obtain(screenHandler, MSG_SCAN_FINISH));
    	} else {
	    	// 정상 검색 완료시 메시지 보내기
	        screenHandler.sendMessageAtFrontOfQueue(Message.obtain(screenHandler, MSG_SCAN_DONE));
    	}
        // 검색 종료 후 화면 전환 처리 메시지
        screenHandler.sendMessageAtFrontOfQueue(Message.obtain(screenHandler, MSG_NEXT));
    }
}
