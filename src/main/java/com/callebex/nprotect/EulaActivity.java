/*
 * Shows the end-user licence text from a raw resource and records the user's choice. Agree stores
 * the EULA flag as true and returns the extra separate_execute 0. Disagree or the back key stores
 * false and returns 1. The buttons and the back key all finish with RESULT_OK, so callers tell the
 * outcome apart by the extra, not by the result code.
 */
package com.callebex.nprotect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/* EULA 내용을 표시하고 동의여부를 결과로 돌려준다 */
public class EulaActivity extends Activity implements View.OnClickListener {
	
	public Button		agreeButton = null;
	public Button		disagreeButton = null;
	public TextView		eulaText = null;
	
	/**
	 * Lines are joined with a space and each blank line becomes a newline, so paragraphs reflow to
	 * the view's width: "a", "b", "", "c" gives "a b \nc ". If reading fails, the result stays
	 * empty, because eula is assigned only after the loop.
	 */
	private String readEulaText(){
		String eula = "";
		BufferedReader reader = null;
		
		try {
			Resources resources = getResources();
			reader = new BufferedReader(
					new InputStreamReader(
							resources.openRawResource(
									R.raw.eula)));
			
			StringBuilder sb = new StringBuilder();
			
			while(true){
				String str = reader.readLine();
				
				if (str == null)
					break;
				
				if(TextUtils.isEmpty(str)){
					sb.append("\n");
				}else{
					sb.append(str).append(" ");
				}
			}
			
			eula = sb.toString();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.gc();
		}
		
		return eula;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android rejects the request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.eula);
		
		agreeButton = (Button) findViewById(R.id.btn_eula_agree);
		agreeButton.setOnClickListener(this);
		
		disagreeButton = (Button) findViewById(R.id.btn_eula_disagree);
		disagreeButton.setOnClickListener(this);
		
		eulaText = (TextView) findViewById(R.id.tv_eula_contents);
		eulaText.setText(readEulaText());
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		System.gc();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		System.gc();
	}
	
	@Override
	public void onClick(View v) {
		// The launching intent is reused as the result, so the caller gets back its own extras
		// plus separate_execute.
		Intent result = getIntent();
		if(v.getId() == R.id.btn_eula_agree) {
			AppPreferences.setEulaChecked(this, true);
			result.putExtra("separate_execute", 0);
		} else if(v.getId() == R.id.btn_eula_disagree) {
			AppPreferences.setEulaChecked(this, false);
			result.putExtra("separate_execute", 1);
		}
		this.setResult(RESULT_OK, result);
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) { // back 키를 눌렀을 때
			AppPreferences.setEulaChecked(this, false);
			Intent result = getIntent();
			result.putExtra("separate_execute", 1);
			this.setResult(RESULT_OK, result);
			this.finish();
			isConsumed = super.onKeyDown(keyCode, event);
		} else {
			isConsumed = super.onKeyDown(keyCode, event);
		}
		
		return isConsumed;
	}
}
