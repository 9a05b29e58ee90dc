package com.callebex.nprotect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on the main thread and shows what the scan thread wrote into the activity's fields.
 */
final class ScannerHandler extends Handler
	{
	    final private ScannerActivity activity;

		//--------------------------------------------------
		ScannerHandler(ScannerActivity _activity) {
			activity = _activity;
		}

		public final void handleMessage(Message msg) {

			String m_num = null;
			String unit_name = null;
			String newTitle = null;
			String str = null;
			String date = null;
			
			// 다국어 처리를 위해 xml에서 문자열을 읽어온다. 
	    	unit_name = activity.getResources().getString(R.string.scanneract_malware);
        	newTitle = activity.getResources().getString(R.string.scanneract_scan_complete);
        	str = activity.getResources().getString(R.string.scanneract_scanner_stop);
        	m_num = activity.getResources().getString(R.string.scanneract_num);
			
			// MSG_TIMER and MSG_SCAN_FINISH fall to default and do nothing.
			switch(msg.what) {
			
			// 검색 경로를 표시한다.
        	case ScannerActivity.MSG_INIT_PATH: 
        		activity.pathInput.setText(activity.pathText);
            	activity.pathInput.invalidate();
        		break;
        		
        	// 검색된 파일 개수를 표시한다.
        	case ScannerActivity.MSG_FILE_COUNT: 
    			activity.fileNumView.setText(Integer.toString(activity.fileCount) + m_num);
    			activity.fileNumView.invalidate();
        		break;
        		
        	// 검색된 악성코드 개수를 표시한다.
        	case ScannerActivity.MSG_FIND_COUNT: 
    			activity.findNumView.setText(Integer.toString(activity.findCount) + m_num);
    			activity.findNumView.invalidate();
        		break;
        		
        	// 타이머가 동작 중이 아닐 때만 타이머를 시작한다.
        	case ScannerActivity.MSG_SHOW_TIMEOUT:
				// Set to 1 before starting, so repeated timeout messages during the 3 s cannot
				// stack timers. ScanTimer puts it back to 0.
				if (activity.timerState != 1 && activity.timerState == 0) {
					activity.timerState = 1;
					activity.countDownTimer = new ScanTimer(activity, activity);
					activity.countDownTimer.start();
				}
        		break;
        		
        	// app 전체 검색이 완료되었을 경우
        	case ScannerActivity.MSG_SCAN_DONE:
				// 이벤트 로그 쓰기
				date = ScanDates.currentTimestamp();
				activity.writeEventLog("12", "13", date);
				
				// The same timestamp goes to the event log and to the last-scan preference.
				SharedPreferences.Editor editor = activity.prefs.edit();
				editor.putString("key_str_last_scan_date", date);
				editor.commit();
        		break;
        	
        	// 검색이 끝난 경우 - 버튼 상태를 되돌리고 결과 화면으로 이동한다.
        	case ScannerActivity.MSG_NEXT:

				activity.startDisabled = false;
				activity.startButton.setBackgroundResource(R.drawable.btn_nomal_up);
				activity.stopDisabled = true;
				activity.stopButton.setBackgroundResource(R.drawable.btn_nomal_disable);

				// After Back, Home or onDestroy, only the buttons are reset and the screen stays.
				if (activity.stopRequested == false) {
					// 검색된 앱/파일 갯수를 저장소에 저장한다
					ScanResultStore.setFileCount(activity.fileCount);
					ScanResultStore.setFindCount(activity.findCount);
					// Pending timeouts are dropped and new ones blocked before this activity
					// finishes.
					activity.handler.removeMessages(ScannerActivity.MSG_SHOW_TIMEOUT);
					activity.timerState = 1;
					Intent intent = new Intent(activity, ScanResultActivity.class);
					activity.startActivity(intent);
					activity.finish();
	        		// garbage collection 실행
	    	        System.gc();
				}
			    break;

        	default:
        		break;
			}
		}
	}
