/*
 * Reads the pattern version number from the app-private file clientpatternver.txt.
 * readPatternVersion first checks that the file exists and then reads only its first line. It
 * takes the second '@'-separated field through extractVersionField and parses it only when
 * NumberChecker accepts it as numeric. A missing file, an IO failure or a non-numeric field all
 * leave the result at -1.
 */
package com.callebex.nprotect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class PatternVersionReader {
	public static int readPatternVersion(Context context) {
		InputStream input = null;
		InputStreamReader in = null;
		
		int version = -1;
		
		if(!PatternVersionReader.hasPatternVersionFile(context)) {
			return version;
		}
		
		try {
			// openFileInput reads from the same app files directory that getFileStreamPath checks
			// in hasPatternVersionFile.
			input = context.openFileInput("clientpatternver.txt");

			if(input == null) {
				return version;
			}
			
			in = new InputStreamReader(input);
			
			BufferedReader bufferedReader = new BufferedReader(in);
			String line = bufferedReader.readLine();
			
			String ver = extractVersionField(line);
			
			if(com.callebex.nprotect.engine.NumberChecker.isNumeric(ver)) {
				version = Integer.parseInt(ver);
			}
			
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if(input != null) {
				try {
					input.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
 			}
		}
		
		return version;
	}
	
	// '@'로 구분된 필드 중 두 번째 필드를 반환
	public static String extractVersionField(String line) {
		int fieldIndex = 0;
		int start = 0;
		int end = 0;
		
		// The version stays empty when the line has fewer than two fields, for example "abc" with
		// no '@'.
		String version = "";
		
		// An empty file's readLine gives null, which has no fields.
		if(line == null) {
			return version;
		}
		
		// For "a@12@b", the first pass (end=1) gives "a", the second (end=4) gives "12" as the
		// version, and the third (end=-1) takes the tail "b" and ends the loop.
		while(end >= 0) {
			end = line.indexOf('@', start);
			
			String field;
			// If '@' is the very first character, end is 0, so that first field becomes the whole
			// remaining line rather than an empty string.
			if(end > 0) {
				field = line.substring(start, end);
			}
			else {
				field = line.substring(start);
			}
			
			if(fieldIndex == 1) {
				version = field;
			}

			start = end + 1;
			fieldIndex++;
		}
		
		return version;
	}
	
	public static boolean hasPatternVersionFile(Context context) {
		File file = context.getFileStreamPath("clientpatternver.txt");
		
		boolean result = file.exists();
		
		return result;
	}
}
