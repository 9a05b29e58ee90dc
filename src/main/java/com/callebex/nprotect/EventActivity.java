/*
 * Shows the event log kept in the private file event_multi_lang.txt as a list, and rewrites that
 * file. On each resume, onResume rebuilds the label table and lists, then loadRecords reads the
 * file. The first line is a version header. Each later line holds an '@'-separated type, item and
 * time, which parseRecord turns into a display item and a raw item. Both lists are then copied
 * reversed, last file line first, into entries (the adapter's list) and savedEntries (which
 * saveRecords writes back). onPause empties and drops every list, so the data exists only between
 * onResume and onPause.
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

/**
 * 이벤트 로그 액티비티.
 */
public class EventActivity extends ListActivity implements View.OnClickListener {
	/**
	 * Display items in file order, filled by parseRecord; loadRecords copies them reversed into
	 * entries.
	 */
	public ArrayList formattedEntries = null;
	/**
	 * Display items with the last file line first; this list is handed to EventAdapter, so a
	 * position passed to onListItemClick indexes it.
	 */
	public ArrayList entries = null;
	/**
	 * Raw type, item and time strings in file order, kept in step with formattedEntries.
	 */
	public ArrayList rawEntries = null;
	/**
	 * Raw items in the same reversed order as entries, so index n in both lists is the same
	 * record; saveRecords writes from this list.
	 */
	public ArrayList savedEntries = null;
	public EventAdapter adapter = null;
	public int selectedPosition = 0;
	/**
	 * Localized strings indexed by the numeric codes stored in the file; onResume fills it before
	 * loadRecords runs, and parseRecord needs it filled.
	 */
	public ArrayList labels = null;
	public Handler handler = new EventHandler(this);

	/**
	 * Status codes returned by saveVersion and saveRecords; code 2 means a write failure in one
	 * and a close failure in the other, as each method's doc comment states.
	 */
	private static final int RETURN_OK = 0;
	private static final int RETURN_ERROR = 1;
	private static final int WRITE_EXCEPTION = 2;
	private static final int HANDLE_EXCEPTION = 3;

	/**
	 * Returns 0 on success and 1 when the file cannot be opened, since openFileInput throws
	 * FileNotFoundException and nRet keeps its start value. Any other exception, such as a
	 * non-numeric or out-of-range code, gives 2. In that case the reversed copy is skipped, so
	 * entries stays empty even though formattedEntries may hold the lines parsed before the
	 * failure.
	 */
	private int loadRecords()
	{
		int nRet = 1;
		InputStream fis = null;
		try {
			fis = openFileInput("event_multi_lang.txt");
			if(fis != null) {
				InputStreamReader in;
				BufferedReader reader;

				in = new InputStreamReader (fis);
				reader = new BufferedReader (in);

				boolean isFirstLine = true;
				EventItem item;
				EventItem rawItem;

				String strBuf;
				while(true) {
					strBuf = reader.readLine(); 
					if(strBuf == null)
						break;

					// The "ver@..." header written by saveVersion and saveRecords is not a record,
					// so only the lines after it go to parseRecord.
					if(isFirstLine) {
						isFirstLine = false;
						scanFields(strBuf);
					} else {
						parseRecord(strBuf);
					}
				}

				fis.close(); fis = null;
				in = null;
				reader = null;
				System.gc();
				
				// Copies from the last index down: parsed lines A, B, C become C, B, A in both
				// entries and savedEntries.
				int iCount = formattedEntries.size();
				int j = iCount - 1;
				for(int i=0; i<iCount; i++) {
					item = (EventItem)formattedEntries.get(j);
					rawItem = (EventItem)rawEntries.get(j);
					entries.add(item);
					savedEntries.add(rawItem);
					j--; 
					item = null; rawItem = null;
				}

			}
			
			nRet = 0;
		}
		catch(FileNotFoundException e) { }
		catch(Exception e) { nRet = 2; }
		finally {
			// A record that fails to parse leaves the loop before fis.close() above.
			try {
				if(fis != null) { fis.close(); fis = null; }
			}
			catch(IOException e) { e.printStackTrace(); }
		}
		
		return nRet;
	}
	
	/**
	 * Writes one record in the type@item@time form that parseRecord reads back; readLine drops the
	 * trailing CR LF. Returns 1 if printf throws, otherwise 0.
	 */
	private static int writeRecord(PrintWriter writer, String tType, String tItem, String tMessage) 
	{
		int nRet = 0;
		try {
			writer.printf("%s@%s@%s\r\n", tType, tItem, tMessage);
		}
		catch(Exception e) { 
			e.getMessage();
			nRet = 1; 
		}
		
		return nRet; 
	}

	// 첫 줄(버전 정보)을 '@' 단위로 읽고 넘긴다.
	private static void scanFields(String tBuf) 
	{
		int nPos = 0;
		int nNext = 0; 
		String subStr = null;
		while(nPos >= 0) {
			nPos = tBuf.indexOf('@', nNext);
			subStr = nPos > 0? tBuf.substring(nNext, nPos) :
				tBuf.substring(nNext);
			nNext = nPos + 1;
		}
	}

	/**
	 * Splits one record line at '@' and appends a display item and a raw item. The first two
	 * fields are indexes into labels. For example, "6@7@T" gives the name labels[6], the content
	 * labels[7] and the time T, while the raw item keeps "6", "7" and "T". A non-numeric field or
	 * an index past the end of labels throws, and loadRecords turns that into status 2. Fields
	 * after the third are ignored.
	 */
	private void parseRecord(String tBuf) 
	{
		String subStr = null;

		int nPos = 0;
		int nNext = 0;

		EventItem event, rawEvent;

		String tType = "";
		String tItem = "";

		String tName = "";
		String tContent = "";
		String tDate = "";

		int i=0;
		// After the last '@', indexOf returns -1: the rest of the line becomes the final field,
		// and the loop ends at the next check.
		while(nPos >= 0) {
			nPos = tBuf.indexOf('@', nNext);
			subStr = nPos > 0? tBuf.substring(nNext, nPos) :
				tBuf.substring(nNext);

			if(i == 0) {
				tName = (String)labels.get(Integer.parseInt(subStr));
				tType = subStr;
			}
			else if(i == 1) {
				tContent = (String)labels.get(Integer.parseInt(subStr));
				tItem = subStr;
			}
			else if(i == 2) {
				tDate = subStr;
			}

			i++;
			nNext = nPos + 1;
		}

		// Labels 2, 3 and 4 are the name, content and time captions, so each displayed line reads
		// "caption : value".
		String name = (String)labels.get(2);
		name += " : ";
		name += tName;

		String content = (String)labels.get(3);
		content += " : ";
		content += tContent;

		String date = (String)labels.get(4);
		date += " : ";
		date += tDate;

		// 보여줄 아이템에는 이름, 내용, 일자로 문자열을 조합한다.
		event = new EventItem(name, content, date);

		// The raw item keeps the numeric codes, not the localized text, so saveRecords writes the
		// codes back unchanged.
		rawEvent = new EventItem(tType, tItem, tDate);
		formattedEntries.add(event);
		rawEntries.add(rawEvent);

		event = null;
		rawEvent = null;
	}

	/**
	 * 기존의 로그파일을 새로 만든다. 
	 * @param version value of version to write into the log file.
	 * @return 0: 성공, 1: 에러, 2: 쓰기 예외, 3: 핸들링 예외
	 */
	public final int saveVersion(String version)
	{
		int nRet = RETURN_OK;
		PrintWriter writer = null;
		FileOutputStream fos = null;
		
		try {
			// MODE_PRIVATE replaces any existing file, so after this call the file holds only the
			// version header and every stored record is gone.
			fos = openFileOutput("event_multi_lang.txt", Context.MODE_PRIVATE);
		}
		catch(Exception e) {
			e.getMessage();
			return RETURN_ERROR;
		}

		try {
			writer = new PrintWriter(fos);
			writer.printf("ver@%s\r\n", version);
			// PrintWriter keeps write errors to itself; checkError flushes and reports them.
			if(writer.checkError()) { nRet = WRITE_EXCEPTION; }
		}
		catch(Exception e) { 
			e.getMessage();
			nRet = WRITE_EXCEPTION;
		}
		finally {
			try {
				if(writer != null) { writer.close(); writer = null; }
				if(fos != null) { fos.close(); fos = null; }
			}
			catch(Exception e) {
				e.getMessage();
				// A close failure returns 3 from inside finally, replacing whatever nRet held.
				return HANDLE_EXCEPTION;
			}
			System.gc();
		}
	
		return nRet;
	}

	/**
	 * 메모리에 있는 로그 정보를 로그파일에 다시 쓴다. 최대 1000개까지 저장한다.
	 * @param version value of version to write into the log file.
	 * @return 0: 성공, 1: 에러, 2: 닫기 예외
	 */
	public final int saveRecords(String version)
	{
		int nRet = RETURN_OK;
		PrintWriter writer = null;
		FileOutputStream fos = null;
		try {
			fos = openFileOutput("event_multi_lang.txt", Context.MODE_PRIVATE);
			writer = new PrintWriter(fos);
			writer.printf("ver@%s\r\n", version);

			EventItem item;
			// savedEntries has the last file line first, so walking it from the highest index
			// writes records back in the order loadRecords read them.
			int iCount = savedEntries.size();

			// With more than 1000 entries, only indexes 999 down to 0 are written, which are the
			// last 1000 lines read. With 1200 entries, the 200 at indexes 1000 to 1199 are
			// dropped.
			if(iCount > 1000) {
				int i = 999;
				while(i >= 0) { 
					item = (EventItem)savedEntries.get(i);
					// writeRecord's status is not checked here; write errors are picked up by
					// checkError after the loop.
					writeRecord(writer, item.getFirst(), item.getSecond(), item.getThird()); 
					item = null;
					i--;
				} 
			}
			else {
				int j = iCount - 1, i = 0;
				while(i < iCount) {
					item = (EventItem)savedEntries.get(j);
					writeRecord(writer, item.getFirst(), item.getSecond(), item.getThird()); 
					item = null;
					j--;
					i++;
				}
			}
			// PrintWriter keeps write errors to itself; checkError flushes and reports them.
			if(writer.checkError()) { nRet = RETURN_ERROR; }
		}
		catch(Exception e) { 
			e.getMessage();
			nRet = RETURN_ERROR;
		}
		finally {
			try {
				if(writer != null) { writer.close(); writer = null; }
				if(fos != null) { fos.close(); fos = null; }
			}
			catch(Exception e) {
				e.getMessage();
				// A close failure returns 2 from inside finally, replacing whatever nRet held.
				return WRITE_EXCEPTION;
			}

			System.gc();
		}
	
		return nRet;
	}

	/* 전체 삭제 버튼을 누르면 확인 대화상자를 띄운다. */
	@Override
	public void onClick(View view) {
		// Nothing is deleted here; the dialog only offers the choice, and its button listeners are
		// given this activity.
		if(view.getId() == R.id.btn_all_delete) {
			String del = this.getResources().getString(R.string.scanresult_delete);
			String ask_all_del = this.getResources().getString(R.string.checklogactivity_ask_all_del);
			String cancel = this.getResources().getString(R.string.scanresult_cancel);

			new AlertDialog.Builder(this)
			.setTitle(del)
			.setMessage(ask_all_del)
			.setIcon(R.drawable.inca_logo)
			.setPositiveButton(del, new EventClearListener(this))
			.setNegativeButton(cancel, new EventDismissListener(this))
			.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
		Button btn = (Button)findViewById(R.id.btn_all_delete);
		btn.setOnClickListener(this);
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		EventItem event;
		// Stored before the dialog opens, because show returns at once and the choice is made
		// later through the dialog's buttons.
		selectedPosition = position;

		event = (EventItem)entries.get(position);
		String del = this.getResources().getString(R.string.scanresult_delete);
		String this_item_del = this.getResources().getString(R.string.checklogactivity_this_item_del);
		String cancel = this.getResources().getString(R.string.scanresult_cancel);

		new AlertDialog.Builder(this)
		.setTitle(del)
		.setMessage(this_item_del)
		.setIcon(R.drawable.inca_logo)
		.setPositiveButton(del, new EventDeleteListener(this))
		.setNegativeButton(cancel, new EventCancelListener(this))
		.show();

	}

	@Override
	public void onPause() {
		super.onPause();

		// Every list and the adapter are emptied and set to null, so code that reads them between
		// onPause and the next onResume finds null.
		if(formattedEntries != null) { formattedEntries.clear(); formattedEntries = null; }
		if(entries != null) { entries.clear(); entries = null; }
		if(rawEntries != null) { rawEntries.clear(); rawEntries = null; }
		if(savedEntries != null) { savedEntries.clear(); savedEntries = null; }
		if(labels != null) { labels.clear(); labels = null; }
		if(adapter != null) {adapter.clear(); adapter = null; }

		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The lists are recreated and the file is reread on every resume, so the list shows the
		// file's current contents.
		formattedEntries = new ArrayList();
		entries = new ArrayList();
		rawEntries = new ArrayList();
		savedEntries = new ArrayList();
		// The order of these additions fixes each string's index. The codes stored in the file and
		// the captions 2, 3 and 4 used by parseRecord depend on it, so reordering changes what
		// existing files display.
		labels = new ArrayList();
		labels.add(this.getResources().getString(R.string.main_update2));
		labels.add(this.getResources().getString(R.string.update_started2));
		labels.add(this.getResources().getString(R.string.main_event_log_name));
		labels.add(this.getResources().getString(R.string.main_event_log_content));
		labels.add(this.getResources().getString(R.string.main_event_log_time));
		labels.add(this.getResources().getString(R.string.update_has_stopped));
		labels.add(this.getResources().getString(R.string.main_program));
		labels.add(this.getResources().getString(R.string.main_program_start));
		labels.add(this.getResources().getString(R.string.update_not_complete));
		labels.add(this.getResources().getString(R.string.option_realtime));
		labels.add(this.getResources().getString(R.string.option_realtime_started));
		labels.add(this.getResources().getString(R.string.option_realtime_paused));
		labels.add(this.getResources().getString(R.string.scanneract_custom_scan));
		labels.add(this.getResources().getString(R.string.scanneract_custom_scan_complete));
		labels.add(this.getResources().getString(R.string.scanneract_custom_scan_stop));
		labels.add(this.getResources().getString(R.string.update_final));
		labels.add(this.getResources().getString(R.string.scanneract_custom_scan_start));

		loadRecords();
		// The adapter is built on entries after loadRecords has filled it.
		adapter = new EventAdapter(this, this, entries);
		setListAdapter(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		System.gc();
	}
}
