/*
 * Runs an update screen whose worker thread downloads a remote update list and compares its app
 * and pattern version numbers with the installed app's versionCode and the locally stored pattern
 * version. Depending on the result, it downloads either a new pattern database into private
 * storage or a new APK onto external storage, and then opens the system installer. The worker
 * reports to the UI thread only by posting message codes to handler, and it writes the shared
 * public progress field for that purpose. The running flag is set by the start button and cleared
 * by the stop button, onPause and onStop; it is polled between download blocks, so a transfer can
 * be halted part-way. The update list file is deleted as soon as checkUpdateList has read it, and
 * again in onDestroy.
 */
package com.callebex.nprotect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callebex.nprotect.engine.MalwareDatabase;
import com.callebex.nprotect.engine.NetworkUtil;
import com.callebex.nprotect.engine.NumberChecker;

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

import javax.net.ssl.HttpsURLConnection;

/**
 * The activity is its own click listener and its own Runnable: onClick starts a Thread on this, so
 * run executes off the UI thread and must reach the views through handler.
 */
public class UpdateActivity extends Activity
                            implements View.OnClickListener, Runnable {
	
	//progressBar
	public ProgressBar progressBar = null;

	// reference to notification manager
	@SuppressWarnings("unused")
	private NotificationManager notificationManager = null;
	
	/**
	 * The download loops write progress as a percentage of the expected length; maxProgress is set
	 * to 100 in onCreate and again before each start.
	 */
	public int progress = 0;
	public int maxProgress = 0;
	
	// handler messages
	public static final int messageProgressRefresh		= 0;
	/**
	 * The worker posts each code with sendMessageAtFrontOfQueue, so a newer status is handled
	 * before any older messages still queued.
	 */
	public static final int messageProgressStep			= 1;
	public static final int messageInstallStart			= 2;
	public static final int messageFailed				= 3;
	public static final int messageDownloadError		= 4;
	public static final int messageFinished				= 5;
	public static final int messageCheckFailed			= 6;
	public static final int messageUpToDate				= 7;
	public static final int messageUpdateRequired		= 8;
	public static final int messageNoExternalStorage	= 9;
	public static final int messageNoNetwork			= 10;
	
	public Button startButton 					= null;
	public Button stopButton 					= null;
	
	public TextView contentText 				= null;
	// downloads go on while this is set
	public boolean running 						= false;
	
	// 0: idle, 1: auto start
	public int mode 							= 0;
	
	/**
	 * Holds the "update_type" intent extra. When it is nonzero, run's autostart branch uses it
	 * directly as a code 5, 7 or 8, the same codes decideUpdateType returns.
	 */
	public int updateType 						= 0;
	/**
	 * serverVersion and patternVersion hold the version fields parsed from the update list;
	 * patchResult keeps the last code from checkUpdateList.
	 */
	public String serverVersion					= "";
	public String patternVersion 				= "";
	public int patchResult						= 0;

	/**
	 * Set together with the button backgrounds in onCreate and onClick.
	 */
	boolean startPressed 						= false;
	boolean stopEnabled							= false;

	// worker thread handle
	public Thread workerThread 					= null;
	
	/**
	 * Created while the activity is constructed on the main thread, so the messages posted by the
	 * worker are handled on the main thread.
	 */
	public Handler handler = new UpdateHandler(this);
	
    /**
     * Returns a state code. 1: updatelist.txt is missing. 2: any other failure. 5: pattern update
     * due. 6: nothing to do. 7: newer APK and newer pattern. 8: newer APK only. 0: an opened
     * stream came back null. 3: closing in finally threw. Example: installed versionCode 20, list
     * app version 21, list pattern 300, local pattern 290 gives 7; with local pattern 300 it gives
     * 8.
     */
    private int checkUpdateList(int versionCode) {
    	String str = "";
    	int result = 3;
    	int state = 0;
    	
    	// File: updatelist.txt
    	InputStream inputStream = null;
    	InputStreamReader inputStreamReader = null;
    	BufferedReader bis = null;
    	
    	// File: clientpatternver.txt
    	InputStream inputStream2 = null;
    	InputStreamReader inputStreamReader2 = null;
    	BufferedReader bis2 = null;
    	
		int latestVersion = 0;
		int latestPatternVersion = 0;
		int currentPatternVersion = 0;
    	
        try {
			inputStream = openFileInput("updatelist.txt");

			if (inputStream != null) {
				inputStreamReader = new InputStreamReader(inputStream);
				bis = new BufferedReader(inputStreamReader);
				
				// updatelist.txt: app version, pattern version, pattern URL, apk URL, one unused line
				String version, pversion, patternUrl, apkUrl;
				// The list must hold its lines in this order: app version, pattern version,
				// pattern URL, APK URL.
				version = bis.readLine();
				pversion = bis.readLine();
				patternUrl = bis.readLine();
				apkUrl = bis.readLine();
				bis.readLine();

				// The URLs are stored in ScanDates before any version check, so
				// downloadMobilePattern and downloadApk can still read them after this file has
				// been deleted.
				ScanDates.setPatternUrl(patternUrl);
				ScanDates.setApkUrl(apkUrl);

				this.serverVersion = PatternVersionReader
						.extractVersionField(version);
				this.patternVersion = PatternVersionReader
						.extractVersionField(pversion);
				ScanDates.setPatternVersion(this.patternVersion);

				// A non-numeric app version throws NumberFormatException and ends in state 2. A
				// non-numeric pattern version only falls back to 0.
				latestVersion = Integer.parseInt(this.serverVersion);
				
				if(NumberChecker.isNumeric(this.patternVersion)) {
					latestPatternVersion = Integer
							.parseInt(this.patternVersion);
				} else {
					latestPatternVersion = 0;
				}

				// Same app version: a missing local pattern file means 5. Otherwise the result is
				// 5 only when the list's pattern is strictly greater. Example: 300 against 290
				// gives 5; 300 against 310 gives 6.
				if (latestVersion == versionCode) {		
					// is clientpatternver.txt unavailable?
					if (!PatternVersionReader.hasPatternVersionFile(this)) {
						// pattern version update
						state = 5;
					} else {
						// Each branch opens clientpatternver.txt at most once, into inputStream2,
						// which the finally block closes.
						inputStream2 = openFileInput("clientpatternver.txt");
						if (inputStream2 != null) {
							inputStreamReader2 = new InputStreamReader(
									inputStream2);
							bis2 = new BufferedReader(
									inputStreamReader2);
							// Only the first line of the local pattern file is read, in the same
							// field format that writePatternVersion produces.
							str = PatternVersionReader.extractVersionField(bis2.readLine());
							if(NumberChecker.isNumeric(str)) {
								currentPatternVersion = Integer
										.parseInt(str);
							} else {
								currentPatternVersion = 0;
							}
							if (latestPatternVersion == currentPatternVersion) {
								// good
								state = 6;
							} else if (latestPatternVersion > currentPatternVersion) {
								// pattern update
								state = 5;
							} else {
								// good
								state = 6;
							}
						}
					}
				} else if (latestVersion > versionCode) { // newer app version available
					
					// is clientpatternver.txt unavailable?
					if (!PatternVersionReader.hasPatternVersionFile(this)) {
						// For a newer app version, a missing local pattern file counts as a newer
						// pattern too, giving 7.
						state = 7;
					} else {
						inputStream2 = openFileInput("clientpatternver.txt");
						if (inputStream2 != null) {
							inputStreamReader2 = new InputStreamReader(
									inputStream2);
							bis2 = new BufferedReader(
									inputStreamReader2);
							str = PatternVersionReader.extractVersionField(bis2.readLine());
							if(NumberChecker.isNumeric(str)) {
								currentPatternVersion = Integer
										.parseInt(str);
							} else {
								currentPatternVersion = 0;
							}
							if (latestPatternVersion == currentPatternVersion) {
								// APK newer, pattern same
								state = 8;
							} else if (latestPatternVersion > currentPatternVersion) {
								// APK newer, pattern newer
								state = 7;
							} else {
								// A local pattern newer than the listed one still gives 8, because
								// the APK alone is due.
								state = 8;
							}
						}
					}
				} else { // installed app is newer than the listed one
					// An installed app newer than the listed one follows the same pattern
					// comparison as the equal-version branch, giving 5 or 6.
					if (!PatternVersionReader.hasPatternVersionFile(this)) {
						state = 5;
					} else {
						inputStream2 = openFileInput("clientpatternver.txt");
						if (inputStream2 != null) {
							inputStreamReader2 = new InputStreamReader(
									inputStream2);
							bis2 = new BufferedReader(
									inputStreamReader2);
							str = PatternVersionReader.extractVersionField(bis2.readLine());
							if(NumberChecker.isNumeric(str)) {
								currentPatternVersion = Integer
										.parseInt(str);
							} else {
								currentPatternVersion = 0;
							}
							if (latestPatternVersion == currentPatternVersion) {
								// Nothing updatable
								state = 6;
							} else if (latestPatternVersion > currentPatternVersion) {
								// pattern update
								state = 5;
							} else {
								state = 6;
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The list file is absent, for example because no download wrote it.
			state = 1;
		} catch (Exception e) {
			e.printStackTrace();
			state = 2;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (inputStream2 != null) {
					inputStream2.close();
				}
				//delete temp. update info file
				File file = getFileStreamPath("updatelist.txt");
				// Because the list is deleted here, it can be checked only once; any further check
				// must download it again.
				if (file.exists())
					file.delete();
				// state is copied only when the closes succeed; if one throws, result keeps its
				// starting value 3.
				result = state;
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
        
        return result;
    }
    
    /**
     * Returns true only when the path exists. A null path throws inside and yields false.
     */
    private static boolean fileExists(String path) {
    	boolean result = false;
    	File dirPath = null;
        try {
        	dirPath = new File(path);
        	if(dirPath.exists()) {
        		result = true;
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
           	System.gc();
        }
        return result;
    }
    
    /**
     * Returns 0 when the whole declared length was written. 9: no network, checked before any
     * connection is made. 1: byte count differs from Content-Length. 2: malformed URL. 3: timeout.
     * 4: other I/O error. 5: write or other failure. 7: stopped after the full length. 8: no
     * Content-Length, even though the data was saved. 6: cleanup threw. decideUpdateType treats
     * every nonzero code as a failed check.
     */
    private int downloadUpdateList() {
    	int result = 6;
    	int state = 0;
    	URL url = null;
    	String filename = "updatelist.txt";
		InputStream is = null;
		boolean isStop = false;
		int realDownloadSize = 0;
    	
    	// to write update list file(updatelist.txt) into private directory
 		FileOutputStream os = null;
 		
 		HttpsURLConnection connection = null;
 		
 		if(!NetworkUtil.isNetworkConnected(this)) {
 			System.gc();
 			return 9;
 		}
 		
		try {
			url = new URL("https://updates.vendor.example/android/version/updatelist2.txt");
	        // Sets the standard keepAlive system property for the whole process, so later
	        // HttpURLConnections in this process do not reuse pooled connections.
	        System.setProperty("http.keepAlive", "false");
	        
			connection = (HttpsURLConnection)url.openConnection();
			connection.setReadTimeout(4000);
	        connection.setConnectTimeout(4000);
	        // getResponseCode already sends the request. On any code other than 200, the
	        // connection is dropped and a fresh one to the same URL is opened and read below.
	        int iResCode = connection.getResponseCode();
	        if (iResCode != HttpURLConnection.HTTP_OK) {
	        	connection.disconnect();
	        	connection = (HttpsURLConnection)url.openConnection();
	        }
			
			connection.connect();			
			// open file for write
 			os = openFileOutput(filename, Context.MODE_PRIVATE);
			is = connection.getInputStream();
			// -1 when the server sends no content length
			int downloadSize = connection.getContentLength();
			// count for downloaded size
			int count = 0;
			byte[] block = new byte[1024];
			int readSize = 0;
			while(true) {
				// A return of -1 at end of stream, or 0, ends the loop.
				readSize = is.read(block);
				if (readSize <= 0)
					break;
				
				try {
					// if download thread is stopped
					if(!this.running) {
						isStop = true;
						break;
					}
					os.write(block, 0, readSize);
					count += readSize;
					realDownloadSize = count;
				} catch (Exception e) {
					e.printStackTrace();					
					state = 5;
					break;
				}
			}
			// Example: with Content-Length 2048, two full 1024-byte blocks make realDownloadSize
			// 2048 and state stays 0; a stop after the first block leaves 1024 and gives 1.
			if (downloadSize == -1) {
				state = 8;
			} else {
				if (realDownloadSize == downloadSize) {
					if (isStop == true) {
						state = 7;
					}
				} else {
					state = 1;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			state = 2;
		}catch (SocketTimeoutException ste){
			ste.printStackTrace();
			state = 3;
		}catch (IOException e) {
			// network or file error
			e.printStackTrace();
			Log.i("Check Net", "err: " + e);
			state = 4;
		}catch (Exception e) {
			state = 5;
			e.printStackTrace();
		} finally {
			// the result only stands when all resources were released
			try {
				if (null != os) {
					os.close();
				}
				if (null != is) {
					is.close();
				}
				if (null != connection) {
					try {					
						connection.disconnect();
						// result takes state only after every stream and the connection closed
						// without throwing.
						result = state;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					result = state;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.gc();
		}

		return result;
    }
    
    /**
     * Maps the check onto codes that run dispatches. 1: list download failed. 2: own package not
     * found. 3: checkUpdateList returned 0 to 3. 5 to 8 pass through. Any other value of 4 or more
     * would leave 0, which run also treats as a failed check.
     */
    private int decideUpdateType() {
    	
    	int versionCode = 0;
    	int result = 0;
    	
    	if(downloadUpdateList() != 0) {
    		result = 1;
    	} else {
	       	try {
	    		// The versionCode of the installed package is the number compared against the
	    		// list's app version.
	    		versionCode = getApplicationContext().getPackageManager().
	    			getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
	    	} catch (PackageManager.NameNotFoundException nnfe) {
	    		nnfe.printStackTrace();
	    		return 2;
	    	}	    	
	    	                
	    	// The list file written by downloadUpdateList is read here and then deleted inside
	    	// checkUpdateList.
	    	this.patchResult = checkUpdateList(versionCode);
	    	
			if (this.patchResult >= 4) {
				if (this.patchResult == 6) {
					result = 6;
				} else {
					switch (this.patchResult) {
						case 5:
							result = 5;
							break;
						case 7:
							result = 7;
							break;
						case 8:
							result = 8;
							break;
						default:
							break;
					}
				} // end of else 
			}  else {
				result = 3;
			} // end of if
    	}    	
    	return result;
    }
    
    /**
     * Streams the pattern URL taken from the list into private mobilepattern.bin and posts
     * progress for each block. On a complete download it records the new pattern version, closes
     * the database and posts messageInstallStart. Otherwise it posts messageNoNetwork,
     * messageFailed or messageDownloadError. An empty pattern URL returns without any message.
     */
    private void downloadMobilePattern() {
    	URL url = null;
    	
 		FileOutputStream os = null;
 		InputStream is = null;
 		HttpsURLConnection connection = null;
 		boolean isError = false;
 		int result = 0;
		try {
			if(!NetworkUtil.isNetworkConnected(this)) {
				try {
					Thread.sleep(30);
				} catch(InterruptedException ie) { }
				handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageNoNetwork));
				return;
			}
			String strFullPath = ScanDates.getPatternUrl();
			if(strFullPath.equals("")) {
				return;
			}
	 		url = new URL(strFullPath);
	 		
		 	System.setProperty("http.keepAlive", "false");
	        
			connection = (HttpsURLConnection)url.openConnection();
			connection.setReadTimeout(4000);
	        connection.setConnectTimeout(4000);
	        int iResCode = connection.getResponseCode();
	        if (iResCode != HttpURLConnection.HTTP_OK) {
	        	connection.disconnect();
	        	connection = (HttpsURLConnection)url.openConnection();
	        }
			
			connection.connect();
			// open file for write
 			os = openFileOutput("mobilepattern.bin", Context.MODE_PRIVATE);
			is = connection.getInputStream();
			// -1 when the server sends no content length
			int downloadSize = connection.getContentLength();			
			// count for downloaded size			
			int count = 0;		
			byte[] block = new byte[1024];
			// Bytes per percent. Example: Content-Length 204800 gives 2048.0, so after 102400
			// bytes progress is 50.
			float increamentalValue = downloadSize / 100.0F;
			int readSize = 0;
			while(true) {
				readSize = is.read(block);
				if (readSize <= 0)
					break;
				try {
					// if download thread is stopped
					if(!this.running) {
						result = 1;
						break;
					}
					os.write(block, 0, readSize);
					count += readSize;
					progress = (int) (count / increamentalValue);
					// for smooth progress image rendering
					try {
						Thread.sleep(5);
					} catch(InterruptedException ie) { }
					// Both messages go to the front of the queue, so the refresh posted second is
					// handled before the step.
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageProgressStep));
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageProgressRefresh));
				} catch (Exception e) {
					e.printStackTrace();
					isError = true;
					break;
				}
			}
			// Without Content-Length the bytes stay in the file, but failure is reported and the
			// pattern version file is left unchanged.
			if (downloadSize == -1) {
				try {
					Thread.sleep(30);
				} catch(InterruptedException ie) { }
				handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
			} else {
				// failed!
				if (isError) {
					try {
						Thread.sleep(30);
					} catch(InterruptedException ie) { }
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
				} else {
					// A stop part-way leaves count below the length and ends in the messageFailed
					// branch further down.
					if (count == downloadSize) {
						if (result == 1) {
							//stoped by user
							try {
								Thread.sleep(30);
							} catch(InterruptedException ie) { }
							handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
						} else {
							progress = 100;
							// short pause before notifying the UI
							try {
								Thread.sleep(30);
							} catch(InterruptedException ie) { }
							// Records in clientpatternver.txt the version that checkUpdateList
							// stored in ScanDates, so the next check compares the list against it.
							writePatternVersion();

							// isInstantiated guards the call, so getInstance is reached only when
							// an instance already exists.
							if(MalwareDatabase.isInstantiated()) {
								MalwareDatabase.getInstance( UpdateActivity.this).close();
							}

							AppPreferences.setDbUpdateStatus(this, 103);
							
							//Notify progressbar as ending status
							handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageProgressRefresh));
							
							// short pause before notifying the UI
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {}
							handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageInstallStart));
						}
					} else {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {}
						handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} catch (SocketTimeoutException ste){
			ste.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} finally {
			try {
				if (null != os) {
					os.close();
				}
				if (null != is) {
					is.close();
				}
				if (connection != null)
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			System.gc();
		}
		
    }
    
    /**
     * Overwrites clientpatternver.txt with one line "PatternVer@<version>" ending in CRLF. Returns
     * 0 on success, 1 when opening or writing threw, and 2 when closing threw. PrintWriter keeps
     * write errors to itself, so a failed write still returns 0.
     */
    private int writePatternVersion() {
    	FileOutputStream fos = null;
    	PrintWriter writer = null;
    	int result = 2;
    	int state = 0;
    	
    	try {
	    	fos = openFileOutput("clientpatternver.txt", Context.MODE_PRIVATE);
			writer = new PrintWriter(fos);
			writer.printf("PatternVer@%s\r\n", ScanDates.getPatternVersion());
    	} catch (Exception e) {			
			e.getMessage();
			state = 1;
		} finally {
			// the result only stands when the file was closed
			try {
				if(writer != null) { 
					writer.close(); 
				}
				if(fos != null) {
					fos.close(); 
				}
				result = state;
			} catch(Exception e) { e.getMessage(); }
			System.gc();
		}
    	return result;
    }

    /**
     * Needs a nonempty APK URL, a network, storage state 4 and a nonempty external storage path.
     * It writes the package into a download folder on external storage and then asks the system to
     * install it. Progress and failure messages follow the same rules as downloadMobilePattern.
     */
    private void downloadApk() {
    	URL url = null;
    	
 		FileOutputStream os = null;
 		InputStream is = null;
 		HttpsURLConnection connection = null;
 		boolean isError = false;
 		int result = 0;
		try {
			String strFullPath = ScanDates.getApkUrl();
			if(strFullPath.equals("")) {
				return;
			}		
			if(!NetworkUtil.isNetworkConnected(this)) {
				try {
					Thread.sleep(30);
				} catch(InterruptedException ie) { }
				handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageNoNetwork));
				return;
			}
			
			int storageState = StorageUtils.getStorageState();
			// Any storage state other than 4 posts messageNoExternalStorage and returns before a
			// connection is made.
			if(storageState != 4) {
				try {
					Thread.sleep(30);
				} catch(InterruptedException ie) { }
				handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageNoExternalStorage));
				System.gc();
				return;
			}
			
			String chkPath = StorageUtils.getExternalStoragePath();
			// An empty storage path returns with no message, so the UI gets only the
			// messageFinished that run posts.
			if(chkPath.equals("")) {
				System.gc();
				return; 
			}
			StringBuilder workingPath = new StringBuilder(chkPath);
			workingPath.append("/download/");
			
			chkPath = workingPath.toString(); 
			if(!fileExists(chkPath)) {
				//dir create
				File dirs = new File(chkPath);
				// mkdir creates only the last directory, so the storage root must already exist.
				dirs.mkdir();
			}
			
			url = new URL(strFullPath);
		
		 	System.setProperty("http.keepAlive", "false");
	        
			connection = (HttpsURLConnection)url.openConnection();
			connection.setReadTimeout(4000);
	        connection.setConnectTimeout(4000);
	        int iResCode = connection.getResponseCode();
	        if (iResCode != HttpURLConnection.HTTP_OK) {
	        	connection.disconnect();
	        	connection = (HttpsURLConnection)url.openConnection();
	        }
			
			connection.connect();			
			// open file for write
			StringBuilder installPackage = new StringBuilder(chkPath);
			installPackage.append("com.callebex.nprotect.apk");
			File installFile = new File(installPackage.toString());
			os = new FileOutputStream( installFile);
			is = connection.getInputStream();
			// -1 when the server sends no content length
			int downloadSize = connection.getContentLength();
			// count for downloaded size			
			int count = 0;			
			byte[] block = new byte[1024];
			// Same bytes-per-percent scaling as the pattern download.
			float increamentalValue = downloadSize / 100.0F;
			int readSize = 0;
			while(true) {
				readSize = is.read(block);
				if (readSize <= 0)
					break;
				
				try {
					//if download thread is stopped
					if(!this.running) {
						result = 1;
						break;
					}
					os.write(block, 0, readSize);
					count += readSize;
					progress = (int) (count / increamentalValue);
					
					// for smooth progress image rendering
					try {
						Thread.sleep(5);
					} catch(InterruptedException ie) { }
					
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageProgressStep));
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageProgressRefresh));
				} catch (Exception e) {
					e.printStackTrace();
					isError = true;
					break;
				}
			}
			if (downloadSize == -1) {
				try {
					Thread.sleep(30);
				} catch(InterruptedException ie) { }
				handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
			} else {
				// failed!
				if (isError) {
					try {
						Thread.sleep(30);
					} catch(InterruptedException ie) { }
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
				} else {
					if (count == downloadSize) {
						if (result == 1) {	
							//stoped by user
							try {
								Thread.sleep(30);
							} catch(InterruptedException ie) { }
							handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
						} else {							
							progress = 100;
							
							// short pause before notifying the UI
							try {
								Thread.sleep(30);
							} catch(InterruptedException ie) { }
							//Notify progressbar as ending status
							handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageProgressRefresh));
							
							// short pause before notifying the UI
							try {
								Thread.sleep(30);
							} catch(InterruptedException ie) { }
							// messageInstallStart is posted before the installer is launched, so
							// the UI updates even if no installer is found.
							handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageInstallStart));							
							
							StringBuilder finalInstallPackage = new StringBuilder(chkPath);
							finalInstallPackage.append("com.callebex.nprotect.apk");
							File finalInstallFile = new File(finalInstallPackage.toString());
							Intent i = new Intent(Intent.ACTION_VIEW);
				            // ACTION_VIEW with the package-archive MIME type on the saved file's
				            // URI hands the download to the system installer.
				            i.setDataAndType(Uri.fromFile(finalInstallFile),
				                    "application/vnd.android.package-archive");
				            startActivity(i);
						}
					} else {
						try {
							Thread.sleep(30);
						} catch(InterruptedException ie) { }
						handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFailed));
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} catch (ActivityNotFoundException anfe) {
			// When no activity can open the package, the exception is only logged and no error
			// message is posted.
			anfe.printStackTrace();			
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageDownloadError));
		} finally {
			try {
				if (null != os) {
					os.close();
				}
				if (null != is) {
					is.close();
				}
				if (null != connection)
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			System.gc();
		}		
    }
    
    /**
     * Returns 1 only when an exception is thrown. A delete that returns false still counts as 0.
     */
    private int deleteUpdateList() {
        int result = 0;
        File file = null;
        // delete temp. update info file
        try {
            file = getFileStreamPath("updatelist.txt");
            if (file.exists()) file.delete();
        } catch (Exception e) {
            e.getMessage();
            result = 1;
        }
        return result;       
    }
    
    /**
     * Appends one line "scanMode@code@timeStamp" ending in CRLF to event_multi_lang.txt. Returns 0
     * on success, 1 when the file cannot be opened, 2 on a write error and 3 when closing throws,
     * in which case the return inside finally replaces state. onClick logs code "1" on start and
     * "5" on stop.
     */
    public final int writeEventLog(String scanMode, String code, String timeStamp) {
        int state = 0;
        
    	FileOutputStream fos = null;
    	PrintWriter  writer = null;
    	
    	try {
    		fos = openFileOutput("event_multi_lang.txt", Context.MODE_APPEND);
    	} catch(Exception e) {
    		e.getMessage();
    		return 1;
    	}
    	
    	try {
            writer = new PrintWriter(fos);
			writer.printf("%s@%s@%s\r\n",scanMode, code, timeStamp);
			// PrintWriter keeps write errors to itself; checkError flushes and reports them.
			if(writer.checkError()) {
				state = 2;
			}
        } catch(Exception e) {
        	state = 2;
        	e.getMessage();
		} finally {
			try {
				if(writer != null) {
					writer.close();
				}
				if(fos != null) {
					fos.close();
				}
			} catch(Exception e) {
				e.getMessage();
				return 3;
			}
			System.gc();
		}
		return state;
    }

    /**
     * Differs from showMessageDialog in its fixed strings and in its button, which gets
     * UpdateDialogCancelListener instead of UpdateDialogIgnoreListener.
     */
    public final void showNoReplyDialog() {
    	String title = getResources().getString(R.string.option_note);
    	String message = getResources().getString(R.string.update_no_reply);
    	String closeButton = getResources().getString(R.string.update_close);
    	AlertDialog.Builder confirm = new AlertDialog.Builder(UpdateActivity.this);
        confirm.setTitle(title)
        	.setMessage(message)
        	.setIcon(R.drawable.inca_logo)
        	.setNeutralButton(closeButton, new UpdateDialogCancelListener(UpdateActivity.this))
        	.show();
    }
    
    public final void showMessageDialog(String title, String message) {
    	String closeButton = getResources().getString(R.string.update_close);    	
    	AlertDialog.Builder confirm = new AlertDialog.Builder(UpdateActivity.this);
    	
        confirm.setTitle(title)
        	.setMessage(message)
        	.setIcon(R.drawable.inca_logo)
        	.setNeutralButton(closeButton, new UpdateDialogIgnoreListener(UpdateActivity.this))
        	.show();
    }
    
    @Override
    public void onClick(View v) {    	
    	// running is set to true before the thread starts; otherwise the download loops would stop
    	// at their first block. The refresh message is posted before start so the bar shows 0
    	// first.
    	if(v.getId() == R.id.btn_update_start) {   		
    		String notifyUpdate = getResources().getString(R.string.update_preparing);
    		contentText.setText(notifyUpdate);
    		contentText.invalidate();
    		
			// check for network connection
    		if (NetworkUtil.isNetworkConnected(this)) {
    			workerThread = new Thread(this);
    			this.running = true;
    			progress = 0;
    			maxProgress = 100;
    			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageProgressRefresh));
    			workerThread.start();
    			writeEventLog("0", "1", ScanDates.currentTimestamp());
    			startPressed = true;
    			startButton.setBackgroundResource(R.drawable.btn_nomal_disable);
    			stopEnabled = false;
    			stopButton.setBackgroundResource(R.drawable.btn_nomal_up);
    		} else {
    			String title = getResources().getString(R.string.option_note);
    	    	String message = getResources().getString(R.string.update_no_network);
    	    	String closeButton = getResources().getString(R.string.update_close);
    	    	AlertDialog.Builder confirm = new AlertDialog.Builder(UpdateActivity.this);
    			confirm.setTitle(title)
    				.setMessage(message)
					.setIcon(R.drawable.inca_logo)
					.setNeutralButton(closeButton, new UpdateDialogDismissListener(UpdateActivity.this))
					.show();
    		} 
    	}
    	
    	// Stopping only clears running. The worker sees the flag between blocks, then posts
    	// messageFailed, or messageCheckFailed while the list is still downloading, followed by
    	// messageFinished.
    	if(v.getId() == R.id.btn_update_stop) {
    		this.running = false;
    		writeEventLog("0", "5", ScanDates.currentTimestamp());
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.update);
    	
    	// The views and listeners are bound before the intent is read, because auto start calls
    	// performClick, which uses contentText, the buttons and handler.
    	this.progressBar = ((ProgressBar)findViewById(R.id.progress_update));
    	
    	this.startButton = (Button)findViewById(R.id.btn_update_start);
    	this.startButton.setOnTouchListener(new UpdateButtonUpTouchListener(this));
    	this.startButton.setOnClickListener(this);
    	
    	this.stopButton = (Button)findViewById(R.id.btn_update_stop);
    	this.stopButton.setOnTouchListener(new UpdateButtonDownTouchListener(this));
    	this.stopButton.setOnClickListener(this);
    	this.stopEnabled = true;
    	this.stopButton.setBackgroundResource(R.drawable.btn_nomal_disable);
    	this.contentText = (TextView)findViewById(R.id.tv_update_content);
    	
    	// progress bar initialization    	
    	this.maxProgress = 100;
    	this.progress = 0;
    	this.mode = 0;
    	this.updateType = 0;
    	contentText.setText("");
        contentText.invalidate();

        // if intent object exist
		Intent intent = getIntent();
		if (intent != null) {
			// A nonzero extra skips the version check: run downloads directly according to this
			// code.
			this.updateType = intent.getIntExtra("update_type", 0);
			if (this.updateType != 0) { // Auto update start
				this.mode = 1; // AutoStart
				// performClick calls onClick directly, so auto start also needs a network; without
				// one only the dialog appears, and mode stays 1.
				this.startButton.performClick();	
				return;
			}
		}
    	this.mode = 0; // idle
    }    
    
    // activity onDestroy callback
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// Removes any update list left behind by a check that did not reach checkUpdateList.
    	deleteUpdateList();
    	
    	if (this.handler != null) {
    		this.handler = null;
    	}
    	if (this.workerThread != null) {
    		this.workerThread = null;
    	}
    	System.gc();
    }
  
    // activity onPause callback
    @Override
    public void onPause() {
    	super.onPause();
    	// Leaving the screen halts any download at its next block.
    	this.running = false;
    	System.gc();
    }
    
    // activity onStop callback
    @Override
    public void onStop() {
    	super.onStop();
    	this.running = false;
    }
    
    @Override
    public void run() {    	
    	// idle mode
    	if(this.mode == 0) {
    		// Idle mode runs the full check, and only codes 5, 7 and 8 lead to a download.
    		int type = decideUpdateType();
        	// Codes 0 to 3 mean the check itself failed; 7 and 8 are handled alike.
        	if (type < 4) {
        		handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageCheckFailed));
        	} else if (type == 6) {
        		handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageUpToDate));
        	} else {
        		switch (type) {
        		case 5:				
        			downloadMobilePattern();
        			break;
        		case 7:        			
        			downloadApk();
        			break;
        		case 8:
        			downloadApk();
        			break;
        		default:
        			break;
        		}
        	}
    	} else if(this.mode == 1) { // autostart mode
    		// Autostart trusts updateType, then resets mode to 0 so that a later start press runs
    		// a full check. Any other code downloads nothing and leaves mode at 1.
    		switch (this.updateType) {
    		case 5:				
    			downloadMobilePattern();
    			this.mode = 0;
    			break;
    		case 7:        			
    			downloadApk();
    			this.mode = 0;
    			break;
    		case 8:
    			downloadApk();
    			this.mode = 0;
    			break;
    		default:
    			break;
    		}
    		
    	}
		// Posted after either branch, following any message the download methods already sent.
		handler.sendMessageAtFrontOfQueue(Message.obtain(handler, messageFinished));
    	
    	this.workerThread = null;
    	System.gc();
    }
}
