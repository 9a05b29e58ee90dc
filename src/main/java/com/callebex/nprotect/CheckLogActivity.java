/*
 * Shows the stored scan check log as a list, newest first, and asks for confirmation before
 * deleting one entry or all of them. onResume loads the private file checklog_multi_lang.txt. Its
 * first line is a version header, and each later line is an '@'-separated record. parseLine turns
 * each record into a display item, with codes replaced by localized labels, and a raw item that
 * keeps the codes. Both sequences are then reversed into visibleEntries, which backs the adapter,
 * and allEntries, which saveLog writes back in file order. onPause clears and nulls every list, so
 * they exist only between onResume and onPause.
 */
package com.callebex.nprotect;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CheckLogActivity extends ListActivity implements View.OnClickListener {

	public	CheckLogAdapter		adapter = null;					// 체크 로그 어댑터
	public Handler					handler = null;
	public ArrayList<ScanResultItem>	displayEntries = null;		// 파일에서 읽은 순서대로 저장한 표시용 항목
	public ArrayList<ScanResultItem>	visibleEntries = null;		// 화면에 표시할 리스트. 최신 검사내역이 먼저 오도록 역순으로 저장
	public ArrayList<ScanResultItem>	rawEntries = null;			// 파일에 기록된 코드값 그대로의 항목
	public ArrayList<ScanResultItem>	allEntries = null;			// 파일에 저장할 용도. 역순으로 저장
	/**
	 * This is the last tapped row, an index into visibleEntries. It is set before the delete
	 * dialog opens, and that dialog's listeners receive this activity.
	 */
	public int						selectedPosition = 0;
	
	/**
	 * Localized strings are added in onResume in a fixed order, and parseLine reads indices 3, 4
	 * and 5. Reordering the adds changes which text each code shows.
	 */
	public ArrayList<String>			labels = null;
	
	public CheckLogActivity() {
		handler = new CheckLogHandler(this);	
		displayEntries = null;
		visibleEntries = null;
		rawEntries = null;
		allEntries = null;
		adapter = null;
		selectedPosition = 0;
		labels = null;		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.check_log);

		// 검사 로그 전부 삭제 버튼
		Button btn = (Button)findViewById(R.id.btn_all_delete);
		btn.setOnClickListener(this);
	}
	
	public void onClick(View v) {	
		// 검사 로그 전부 삭제하시겠습니까? 화면에 표시
		if(v.getId() == R.id.btn_all_delete) {		
			String delstr = getResources().getString(R.string.scanresult_delete);
			String msg = getResources().getString(R.string.checklogactivity_ask_all_del);
			String cancelstr = getResources().getString(R.string.scanresult_cancel);
			
			new AlertDialog.Builder(this)
				.setTitle(delstr)
				.setMessage(msg)
				.setIcon(R.drawable.inca_logo)
				.setPositiveButton(delstr,
					new CheckLogClearListener(this)
				)
				.setNegativeButton(cancelstr,
					new CheckLogDismissListener(this)
				)
				.show();
		}
	}
	
	/**
	 * Position indexes visibleEntries, which is newest first, so 0 is the most recent check.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectedPosition = position;
		
		ScanResultItem listItem = visibleEntries.get(position);

		String delstr = getResources().getString(R.string.scanresult_delete);
		String msg = getResources().getString(R.string.checklogactivity_this_item_del);
		String cancelstr = getResources().getString(R.string.scanresult_cancel);
		
		new AlertDialog.Builder(this)
			.setTitle(delstr)
			.setMessage(msg)
			.setIcon(R.drawable.inca_logo)
			.setPositiveButton(delstr,
                new CheckLogDeleteListener(this)
			)
			.setNegativeButton(cancelstr,
                new CheckLogCancelListener(this)
			)
			.show();
	}
	
	/**
	 * Rewrites the whole file from allEntries, which is newest first, so both branches walk it
	 * backwards to restore oldest-first file order. Returns 0 on success, 1 when opening or
	 * writing fails and 2 when closing fails. A return inside finally replaces any earlier return,
	 * so a close failure reports 2 even after a write error.
	 */
	public final int saveLog(String version) {
		FileOutputStream fos = null;
		PrintWriter pw = null;
		
		try {
			// 파일은 전부 비워지고 다시 저장된다
			fos = openFileOutput("checklog_multi_lang.txt", Context.MODE_PRIVATE);
			pw = new PrintWriter(fos);
			
			// The header comes first because loadLog treats the first line as version data, not as
			// a record.
			pw.printf("ver@%s\r\n", version);
			
			int listSize = allEntries.size();
			
			// 로그가 1000건을 넘으면 최신 로그 1000건만 저장한다
			int maxEntries = 1000;
			// With 1200 entries, indices 999 down to 0 are written, which is the newest 1000 with
			// the oldest of them first. Indices 1000 to 1199, the oldest entries, are dropped.
			if(listSize > maxEntries) {
				for(int i=(maxEntries-1); i >= 0; i--) {
					ScanResultItem obj = allEntries.get(i);
					String detectName = obj.getDetectName();
					String fileName = obj.getFilePath();
					// Raw items hold the numeric codes in the status name and status code slots,
					// so the file keeps codes rather than localized labels.
					String state = obj.getStatusName();
					String state_repair = obj.getStatusCode();
					String date = obj.getDate();
					String category = obj.getCategory();
					
					writeEntry(pw, detectName, fileName, state, state_repair, date, category);
				}
			}
			else {
				// Example: allEntries [C, B, A], with A oldest, gives j = 2, 1, 0, so the file
				// gets A, B, C in that order.
				for(int i=0, j=(listSize-1); i < listSize; i++, j--) {
					ScanResultItem obj = allEntries.get(j);
					String detectName = obj.getDetectName();
					String fileName = obj.getFilePath();
					String state = obj.getStatusName();
					String state_repair = obj.getStatusCode();
					String date = obj.getDate();
					String category = obj.getCategory();				
					
					writeEntry(pw, detectName, fileName, state, state_repair, date, category);
				}
			}
			// PrintWriter keeps write errors to itself; checkError flushes and reports them.
			if(pw.checkError()) {
				return 1;
			}
		} catch(Exception e) {
			e.getMessage();
			return 1;
		} finally {
			try {
				if(pw != null) {
					pw.close();
				}
				if(fos != null) {
					fos.close();
				}
			} catch(Exception ie) {
				ie.getMessage();
				return 2;
			}

			System.gc();
		}
		
		return 0;
	}
	
	/**
	 * Writes one record as six '@'-separated fields ending in CRLF, the layout parseLine reads
	 * back. Returns 0, or 1 if printf throws. PrintWriter records I/O errors instead of throwing
	 * them, so those surface only through checkError in the caller.
	 */
	private static int writeEntry(PrintWriter pw, String detectName, String filePath, String statusName, String statusCode, String date, String category) {
		try {
			pw.printf("%s@%s@%s@%s@%s@%s\r\n", detectName, filePath, statusName, statusCode, date, category);
		} catch(Exception e) {
			e.getMessage();
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Fills displayEntries and rawEntries in file order, which needs the lists and labels that
	 * onResume creates first. Returns 0 after a full read, 1 if the file does not exist yet and 2
	 * on any other failure, including a record whose code fields are not integers. In that case
	 * the reversal loop never runs, so the list shows nothing even if earlier lines parsed.
	 */
	private int loadLog() {
		InputStream fis = null;
		InputStreamReader isr;
		BufferedReader br;
		String line;
		
		boolean isFirst = true;

		try {
			fis = openFileInput("checklog_multi_lang.txt");
			
			if(fis != null) {
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				
				// 첫 줄은 버전 정보, 그 다음 줄부터 로그 항목
				while((line = br.readLine()) != null) {
					if(isFirst) {
						splitLine(line);
						isFirst = false;
					}
					else {	
						parseLine(line);
					}
				}
				
				fis.close();
				
				System.gc();
				
				// 최신 검사 로그부터 보여주기 위해 역방향으로 루프를 실행함
				int listSize = displayEntries.size();
				// Example: file records A, B, C give visibleEntries and allEntries [C, B, A], and
				// the display item and raw item at each index describe the same record.
				for(int i=0, j = listSize-1; i < listSize; i++, j--) {
					ScanResultItem item = displayEntries.get(j);
					ScanResultItem rawItem = rawEntries.get(j);

					visibleEntries.add(item);
					allEntries.add(rawItem);
				}
				
				return 0;
			}
			else {
				return 0;	// 비정상 케이스
			}
		} catch(FileNotFoundException fnf) {
			return 1;	// 해당 단말의 최초 체크로그
		}catch(Exception e) {
			return 2;
		} finally {
			// A line that fails to parse leaves the loop before fis.close() above.
			try {
				if(fis != null) {
					fis.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void splitLine(String line) {
		int idx;
		int start = 0;
		String data = "";
		
		while(true) {
			idx = line.indexOf('@', start);
			if(idx > 0) {
				data = line.substring(start, idx);
			}
			else {
				data = line.substring(start);
			}
			start = idx + 1;
			
			if(idx < 0) {
				break;
			}
		}
	}
	
	/**
	 * Splits a record on '@' into up to six fields, in writeEntry's order. Fields past the sixth
	 * are ignored and missing ones stay empty. The loop stops after the segment that follows the
	 * last '@', so "a@b" yields two fields.
	 */
	private void parseLine(String line) {
		int start = 0;
		int idx;
		int tokenStep = 0;
		
		String detectName = "";
		String fileName = "";
		String stateCode = "";
		String state_repair_code = "";
		String date = "";
		String category = "";
		String state = "", state_repair = "";
		
		/* '@'로 구분된 필드를 순서대로 읽는다 */
		while(true) {
			idx = line.indexOf('@', start);
			
			String data;
			if(idx > 0) {
				data = line.substring(start, idx);
			}
			else {
				data = line.substring(start);
			}
			
			if(tokenStep==0) {
				detectName = data;
			}
			else if(tokenStep==1) {
				fileName = data;
			}
			else if(tokenStep==2) {
				stateCode = data;
			}
			else if(tokenStep==3) {
				state_repair_code = data;				
			}
			else if(tokenStep==4) {
				date = data;
			}
			else if(tokenStep==5) {
				category = data;
			}
			
			start = idx + 1;
			tokenStep++;
			
			if(idx < 0) {
				break;
			}
		}
		
		/* 상태 코드를 표시용 문자열로 변환 */
		int status = Integer.parseInt(stateCode);
		switch(status) {
		case 0:
			state = labels.get(3);
			break;
		}
		
		/* 치료 상태 코드를 표시용 문자열로 변환 */
		int state_repair_num = Integer.parseInt(state_repair_code);
		// Repair code 0 maps to the not-repaired label and 1 to the repaired label. Other values
		// show empty text.
		switch(state_repair_num) {
		case 0:
			state_repair = labels.get(4);
			break;
		case 1:
			state_repair = labels.get(5);
			break;
		}
		
		// The display item carries labels for the UI, and the raw item keeps the original codes
		// for saveLog. Both lists grow together, so one index names the same record in each.
		ScanResultItem displayObj = new ScanResultItem(detectName, fileName, state, state_repair, date, category, "", null);
		ScanResultItem rawObj = new ScanResultItem(detectName, fileName, stateCode, state_repair_code, date, category, "", null);
		displayEntries.add(displayObj);
		rawEntries.add(rawObj);
	}
	
	/**
	 * Labels and lists must exist before loadLog, because parseLine reads labels and appends to
	 * the lists. Reading on every resume reflects whatever the file holds at that moment.
	 */
	public void onResume() {
		super.onResume();
		
		displayEntries = new ArrayList<ScanResultItem>();
		visibleEntries = new ArrayList<ScanResultItem>();
		rawEntries = new ArrayList<ScanResultItem>(); 
		allEntries = new ArrayList<ScanResultItem>();
		labels = new ArrayList<String>();
		
		labels.add(getResources().getString(R.string.scanresult_detect_name));
		labels.add(getResources().getString(R.string.scanresult_file));
		labels.add(getResources().getString(R.string.check_log_row_state));
		labels.add(getResources().getString(R.string.logactivity_status_title_scanner));
		labels.add(getResources().getString(R.string.scanresult_not_repair));
		labels.add(getResources().getString(R.string.scanresult_repaired));
		labels.add(getResources().getString(R.string.checklogactivity_date));

		loadLog();
		adapter = new CheckLogAdapter(this, this, visibleEntries);
		setListAdapter(adapter);
	}
	
	/**
	 * All lists and the adapter are dropped here and rebuilt from the file on the next onResume,
	 * so in-memory changes not written by saveLog are lost.
	 */
	public void onPause() {
		super.onPause();
		
		if(displayEntries != null) {
			displayEntries.clear();
			displayEntries = null;
		}
		
		if(visibleEntries != null) {
			visibleEntries.clear();
			visibleEntries = null;	
		}
		
		if(rawEntries != null) {						
			rawEntries.clear();
			rawEntries = null;
		}
		
		if(allEntries != null) {
			allEntries.clear();
			allEntries = null;
		}
		
		if(labels != null) {
			labels.clear();
			labels = null;
		}
		
		if(adapter != null) {
			adapter.clear();
			adapter = null;		
		}
		
		System.gc();
	}
	
	public void onStop() {
		super.onStop();
		
		System.gc();
	}
	
	/**
	 * Truncates the file to only the version header, which removes every record, so the next
	 * loadLog shows an empty list. Returns 0 on success, 1 if the file cannot be opened, 2 on a
	 * write error and 3 if closing fails.
	 */
	public final int saveVersion(String version) {
		FileOutputStream fos;
		PrintWriter pw = null;
		
		try {
			fos = openFileOutput("checklog_multi_lang.txt", Context.MODE_PRIVATE);
		} catch(Exception e) {
			e.getMessage();
			return 1;
		}
		
		try {
			pw = new PrintWriter(fos);  
			
			pw.printf("ver@%s\r\n", version);
			if(pw.checkError()) {
				return 2;
			}
		} catch(Exception e) {
			e.getMessage();
			return 2;
		} finally {
			try {
				if(pw != null) {
					pw.close();
				}
				
				if(fos != null) {
					fos.close();
				}
			} catch(Exception ie) {
				ie.getMessage();
				return 3;
			}
			
			System.gc();
		}
		
		return 0;
	}

}
