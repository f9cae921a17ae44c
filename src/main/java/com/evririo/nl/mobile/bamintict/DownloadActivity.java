/*
 * Startup screen that brings the app's local files in line with a server file list and then builds
 * the in-memory menu from menu.json. On resume it posts device and version data to the file-list
 * URL and passes the returned JSON array to CompareTask. CompareTask checks it against the
 * filelist.txt saved last time, deletes local files that are no longer listed and collects new
 * entries that no existing local file matches by md5. DownloadTask then fetches those entries one
 * by one into the app's files directory, showing a percentage and a seconds-left estimate. Whether
 * or not anything was downloaded, nextActivity parses menu.json into DivisionList, syncs category
 * choices and seen items, and leaves for the settings screen on a first run or the main screen
 * later. The "hasrunbefore" flag in the "Prefs" preferences marks first runs, and an offline check
 * or a failed request ends in a dialog instead.
 */
package com.evririo.nl.mobile.bamintict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.data.Category;
import com.evririo.nl.mobile.bamintict.data.Division;
import com.evririo.nl.mobile.bamintict.data.DivisionList;
import com.evririo.nl.mobile.bamintict.data.DivisionTranslation;
import com.evririo.nl.mobile.bamintict.data.EnquetteContent;
import com.evririo.nl.mobile.bamintict.data.ImagesContent;
import com.evririo.nl.mobile.bamintict.data.ItemContent;
import com.evririo.nl.mobile.bamintict.data.ItemEvents;
import com.evririo.nl.mobile.bamintict.data.ItemLink;
import com.evririo.nl.mobile.bamintict.data.ItemPDF;
import com.evririo.nl.mobile.bamintict.data.ItemRSS;
import com.evririo.nl.mobile.bamintict.data.ItemVideo;
import com.evririo.nl.mobile.bamintict.data.MenuItem;
import com.evririo.nl.mobile.bamintict.data.SeenItems;
import com.evririo.nl.mobile.bamintict.data.User;
import com.evririo.nl.mobile.bamintict.utils.SettingsSendTask;
import com.evririo.nl.mobile.bamintict.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends Activity{

	/**
	 * Name of the private preferences file that holds the login "key" and the "hasrunbefore" flag;
	 * logoutNow and nextClick both write to this same file.
	 */
	private static final String PREFS_NAME 	= "Prefs";
	private static final String TAG 		= "TAG";

	/**
	 * Opened in onCreate; isFirstConnection reads "hasrunbefore" from it.
	 */
	private SharedPreferences 	settings;
	/**
	 * One editor kept for the activity's lifetime; nextClick uses it to set "hasrunbefore" once
	 * the next screen has been started.
	 */
	private SharedPreferences.Editor editor;
	private ImageView logoIV;
	private ProgressBar pbar;
	private TextView actionTV;
	private TextView percentageTV;

	/**
	 * Only binds the views and opens the preferences; all network work starts in onResume, which
	 * runs after this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setFullScreen(this);
		setContentView(R.layout.activity_download);

		pbar = (ProgressBar) findViewById(R.id.pbHeaderProgress);
		actionTV = (TextView) findViewById(R.id.downloader_action_textview);
		percentageTV = (TextView) findViewById(R.id.downloader_percentage_textview);
		logoIV = (ImageView) findViewById(R.id.downloader_logo);
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		editor = settings.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so coming back to this screen starts a fresh file-list request.
		// Only the device's active network state is checked here, not whether the server answers.
		if (isConnected(getApplicationContext())) {
			//There is proper connection, let's query the menu version we have
			DownloadFileListDataAsync dlFLTask = 
					new DownloadFileListDataAsync();
			// The three params become key, version and os in jsonStringForFileList; the key is
			// sent only when the user must log in.
			dlFLTask.execute(User.getInstance().getKey(),
					User.getInstance().getVersion(),
					"ANDROID");
		} else {
			showOfflineDialog();
		}
	}

	/**
	 * Offline, or no usable file list: on a first run the dialog closes the app, on a later run OK
	 * continues with the cached menu.
	 */
	private void showOfflineDialog() {
		if (isFirstConnection()) {
			showNoConnectionFirstConnect();
		} else {
			showNoConnection();
		}
	}

	/**
	 * Clears the stored login key and the in-memory user, then replaces this screen with
	 * LoginActivity. CompareTask calls it from its worker thread when the server answers with an
	 * object whose "code" is not "ok".
	 */
	public void logoutNow() {
		//Log the user out
		settings.edit().remove("key").apply();
		User.getInstance().setKey("");
		User.getInstance().setUserid(-1);

		Intent intent = 
				new Intent(this,
						LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * True when the active network is connected or still connecting. With no active network,
	 * getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean isConnected(Context ctx) {
		boolean connected = false;

		ConnectivityManager conMgr = 
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			connected = true;
		}

		return connected;
	}

	private static Boolean isNetworkTrafficAvailable() {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process ipProcess = runtime.exec("ping -c 1    www.google.com");
			int     exitValue = ipProcess.waitFor();
			boolean result = false;
			if(exitValue==0) {
				result = true;
				System.out.println("Internet access");
				return result;
			} else {
				System.out.println("No Internet access");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A run counts as first until "hasrunbefore" is stored as true, which only nextClick does. A
	 * run that ends in the first-connect dialog therefore still counts as first the next time.
	 */
	private boolean isFirstConnection() {
		if (settings.getBoolean("hasrunbefore", false)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * On a first run this leaves for SettingsActivity; otherwise it leaves for the activity
	 * registered under the package name plus ".MAINACT". Both intents clear the task, so back does
	 * not return here.
	 */
	public void nextClick() {
		if (isFirstConnection()) {
			Intent first = new Intent(this, SettingsActivity.class);
			first.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(first);
		} else {
			Intent first = new Intent(getPackageName() + ".MAINACT");
			first.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(first);
		}
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
		// Stored after the target was chosen, so this run's choice was still made as a first run;
		// apply writes it asynchronously.
		editor.putBoolean("hasrunbefore", true).apply();
	}

	/**
	 * Overwrites filename in the app's private files directory. A write error is only logged, and
	 * whatever was already written stays on disk.
	 */
	private void writeFileListToFile(String data, String filename) {
		try {
			File file = new File(DownloadActivity.this.getFilesDir(), filename);
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 

			osw.write(data);
			osw.flush();
			osw.close();

			fOut.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		} 
	}

	/**
	 * Same as writeFileListToFile, but the target is at the root of external storage.
	 */
	private void writeFileListToLocalFile(String data, String filename) {
		try {
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 

			osw.write(data);
			osw.flush();
			osw.close();

			fOut.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		} 
	}

	/**
	 * Reads the file line by line and joins the lines with "\n", so a non-empty result always ends
	 * with a newline. A missing or unreadable file gives "" instead of an exception, which callers
	 * treat as no cached list or menu.
	 */
	private String readFileListFromFile(File file) {
		String ret = "";

		try {
			InputStream inputStream = new FileInputStream(file);

			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString + "\n");
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	/**
	 * True only when the canonical path lies strictly below the files directory. Canonicalisation
	 * resolves ".." first, so a "to" value such as "../x" is refused. Appending the separator to
	 * the base keeps the directory itself, and a sibling such as "files2", from matching.
	 */
	private boolean isInsideFilesDir(File file) {
		try {
			String base = getFilesDir().getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parsing happens in CompareTask on its worker thread, not here.
	 */
	public void downloadFiles(String filelist) throws JSONException {
		CompareTask compTask = new CompareTask();
		compTask.execute(filelist);
	}

	/**
	 * Posts the device's version data to the file-list URL on a worker thread and hands the
	 * response text, or null, to onPostExecute on the UI thread.
	 */
	class DownloadFileListDataAsync extends AsyncTask<String, Integer, String> {

		@SuppressWarnings("unused")
		@Override protected void onPreExecute() {}
		@Override
		protected String doInBackground(String... params) {
			android.os.Process.setThreadPriority(
					android.os.Process.THREAD_PRIORITY_BACKGROUND);
			HttpsURLConnection connection = null;

			try {
				try {
					URL url = 
							new URL(getString(R.string.url_filelist));
					connection = (HttpsURLConnection) 
							url.openConnection();	
					// Reads time out after 10 s and connecting after 15 s; a timeout surfaces as
					// an IOException and the task returns null.
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(15000);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestMethod("POST");
					connection.setAllowUserInteraction(false);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					connection.setUseCaches (false);
				} 
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
				catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} 
				catch (ProtocolException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}

				// Getting the output stream opens the connection. The whole body must be written
				// and closed before readResponse reads the answer.
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				try {
					OutputStreamWriter wr = new OutputStreamWriter(out);
					// Body is sent as a single form field "json" holding the request object as
					// URL-encoded text.
					String jsonData = "json=" + URLEncoder.encode(
							jsonStringForFileList(params[0], params[1], params[2]).toString(), "UTF-8");

					wr.write(jsonData);
					wr.flush();
					wr.close(); 

					String thejsonstring = readResponse(connection);
					// An empty body becomes null, so it takes the same offline path as a failed
					// request.
					return (( thejsonstring != null && thejsonstring.length() > 0 ) ? thejsonstring : null);
				}
				catch (IOException ex) {
				}
				catch (JSONException ex) {
					ex.printStackTrace();
				}
				finally {
					if(out != null) {
						out.close();
					}
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}finally {
				if(connection != null) {
					connection.disconnect();
				}
			}

			return null;
		}

		@SuppressWarnings("unused")
		@Override protected void onProgressUpdate(Integer... params) {}
		/**
		 * fileList is the raw server response, or null when the request failed, which is handled as
		 * being offline.
		 */
		@Override protected void onPostExecute(String fileList) {
			if (fileList == null) {
				showOfflineDialog();
				return;
			}
			try {
				downloadFiles(fileList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Connects and reads the whole body, joined with the platform line separator. When
		 * getInputStream throws, as it does for HTTP error statuses, the error stream is read
		 * instead. That way a server error message still reaches CompareTask, which checks its
		 * "code" field. The result is null only when no stream could be read.
		 */
		private String readResponse(HttpsURLConnection connection) {
			String returnstr = null;
			try{
				StringBuilder str = new StringBuilder();
				InputStream is;
				connection.connect(); 

				//Read
				try{is = connection.getInputStream();}
				catch(Exception e){Log.e(TAG, e.getMessage()); is = connection.getErrorStream();}
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String line; 
					while ((line = br.readLine()) != null)
					   str.append(line + System.getProperty("line.separator"));
					returnstr = str.toString();
				}
			} catch(IOException e){Log.e(TAG, e.toString());}
			return returnstr;
		}

		/**
		 * Builds the request object. "key" is added only when User reports that login is required;
		 * the other five fields are always sent.
		 */
		private JSONObject jsonStringForFileList(String key, String version, String os) throws JSONException {
			JSONObject json = new JSONObject();

			if (User.getInstance().shouldLogin())
				json.put("key", key);
			json.put("version", version);
			json.put("os", os);
			json.put("os_version", User.getInstance().getOSVersion());
			json.put("app", User.getInstance().getAppName());
			json.put("devicetype", User.getInstance().getDevice());

			return json;
		}
	}

	/**
	 * Decides which files must be fetched. The result is the list of entries to download, and an
	 * empty result goes straight to nextActivity.
	 */
	private class CompareTask extends AsyncTask<String, Integer, JSONArray> {

		/**
		 * Share of new entries already checked, from 0 to 100, published after each entry.
		 */
		float progressFloat = 0;

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
			// The bar starts at 0 for the comparison phase; DownloadTask later reuses it for
			// download progress.
			pbar.setVisibility(View.VISIBLE);
			pbar.setProgress(0);
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			android.os.Process.setThreadPriority(
					android.os.Process.THREAD_PRIORITY_BACKGROUND);
			JSONArray jarrayGet = new JSONArray();
			JSONArray jarrayDelete = new JSONArray();
			JSONArray testold = null;
			JSONArray testcur;

			//We need to get the versions we have
			try {
				// A JSON array is a valid file list; any other reply is tried as a status object
				// in the catch below.
				testcur = new JSONArray(params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					// A "code" other than "ok" logs the user out; an absent code yields "", which
					// also counts as not ok. cancel(true) stops onPostExecute from running, so no
					// download or menu load follows the logout. With "ok", the empty list is
					// returned and the menu loads from the files already on disk.
					JSONObject obj = new JSONObject(params[0]);
					String result = obj.optString("code");
					if (!result.equalsIgnoreCase("ok")) {
						//Something went wrong again eg key expired! Throw back to loginscherm
						logoutNow();
						cancel(true);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return jarrayGet;
			}

			//The currently known file list
			String oldFileListString = readFileListFromFile(
					new File(getFilesDir(), "filelist.txt"));

			//We need to store the new filelist for comparison purpose
			writeFileListToLocalFile(params[0], 
					"filelistnew.txt");

			// With no cached list, the else branch returns every new entry for download.
			if (oldFileListString != null && !oldFileListString.equals("") && oldFileListString.length() > 0) {
				try {
					testold = new JSONArray(oldFileListString);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				//The new filelist can be saved
				writeFileListToFile(params[0], "filelist.txt");

				int counter = testcur.length();
				int countold = testold.length();
				//First compare old filelist with new, does a file still exist?
				for (int d = 0; d < countold; ++d) {
					boolean hitbool = false;
					try {
						JSONObject test = (JSONObject)testold.get(d);
						for (int e = 0; e < counter; ++e) {
							JSONObject testb = (JSONObject)testcur.get(e);

							if (test.getString("to").equals(testb.getString("to"))) {
								hitbool = true;
								break;
							}
						}
						if (!hitbool) {
							jarrayDelete.put(test);
						}
					} catch (JSONException ex) {
					}
				}

				//Delete the items not present anymore
				int maxvar = jarrayDelete.length();
				// Only paths that resolve inside the files directory are deleted; others are
				// silently skipped.
				for (int d = 0; d < maxvar; ++d) {
					try {
						JSONObject job = 
								jarrayDelete.getJSONObject(d);
						File delfile = 
								new File(getFilesDir() + "/" + job.getString("to"));
						if (isInsideFilesDir(delfile)) {
							delfile.delete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return jarrayGet;
					}
				}

				// Second pass: a new entry is skipped only when some old-listed file exists
				// locally and Utils.checkMD5 accepts it against the new entry's md5. Otherwise the
				// entry is queued for download. Any file in the old list can make the match, not
				// only one with the same "to".
				for (int d = 0; d < counter; ++d) {
					boolean hitbool = false;
					try {
						JSONObject test = (JSONObject)testcur.get(d);
						Log.e("Testing file: ", test.getString("to"));
						for (int e = 0; e < countold; ++e) {
							JSONObject testb = (JSONObject)testold.get(e);

							File tempfile = 
									new File(getFilesDir()+"/"+testb.getString("to"));
							if (tempfile.exists()) {
								if (Utils.checkMD5(test.getString("md5"), 
										tempfile, testb.getString("to"))) {
									hitbool = true;
									break;
								}
							}
						}
						if (!hitbool) {
							Log.e("ADDING ", test.toString());
							jarrayGet.put(test);
						}

						//Update the progress bar so the user knows 
						// the progress of the comparison
						progressFloat = (float)(d + 1) / counter * 100.0F;
						this.publishProgress((int)progressFloat);
					} catch (JSONException ex) {
						break;
					}
				}
			} else {
				// Fresh install or empty cache: the whole new list is stored and returned, so
				// every listed file is downloaded.
				writeFileListToFile(params[0], 
						"filelist.txt");
				return testcur;
			}

			return jarrayGet;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			pbar.setProgress(params[0]);
		}

		@Override
		protected void onPostExecute(JSONArray jarrayGet) {
			try {
				// The bar is forced to 100 only when it is visible on screen.
				if (pbar.isShown()) {
					pbar.setProgress(100);
				}

				//There is something to download
				if (jarrayGet.length() > 0) {
					//So update download screen elements
					downloadTheseFiles(jarrayGet);
				} else {
					//No work to be done
					nextActivity();
				}
			} catch (JSONException ex) {

			}
		}

		/**
		 * Turns each entry into {download URL, relative target path, size}, where the URL is the
		 * url_file_prefix resource plus "from". A new single-thread executor runs the task, so
		 * files are fetched one at a time off the UI thread.
		 */
		private void downloadTheseFiles(JSONArray get) throws JSONException {
			ArrayList<String[]> downloadlist = new ArrayList<String[]>();

			String dllocfile = getResources().getString(
					R.string.url_file_prefix);

			int counter = get.length();
			for (int i = 0; i < counter; ++i) {
				JSONObject item = (JSONObject) get.get(i);
				String[] sa = new String[3];
				String filestr = item.getString("from");
				String tostr = item.getString("to");
				sa[0] = dllocfile+filestr;
				sa[1] = tostr;
				sa[2] = String.valueOf(item.getInt("size"));
				downloadlist.add(sa);
			}
			DownloadTask dtask = new DownloadTask();
			dtask.executeOnExecutor(Executors.newSingleThreadExecutor(), downloadlist);
		}

		/**
		 * Downloads the queued files in list order and keeps the screen updated with a percentage
		 * and a seconds-left estimate.
		 */
		private class DownloadTask extends 
		AsyncTask<ArrayList<String[]>, int[], String> {

			/**
			 * Entries whose file could not be written; filled by doInBackground.
			 */
			private ArrayList<String[]> notDownloaded = new ArrayList<String[]>();
			private Handler timeupdatehandler;
			private Runnable timeupdaterunnable;
			/**
			 * Holds the last published {secondsLeft, percentage}; the one-second ticker counts
			 * these down between real updates.
			 */
			final int[] temptotalAnddoneAndleft = new int[2];

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						actionTV.setText(R.string.action_downloading);
						// Placeholder text shown until the first estimate arrives.
						percentageTV.setText("( ? seconden )");
					}
				});
				setProgressBarIndeterminateVisibility(false);
				pbar.setProgress(0);
				// The max is fixed at 100 so both phases report in percent.
				pbar.setSecondaryProgress(100);
				pbar.setMax(100);
			}

			@Override
			protected String doInBackground(
					ArrayList<String[]>... params) {
				android.os.Process.setThreadPriority(
						android.os.Process.THREAD_PRIORITY_BACKGROUND);

				//Seconds until download ends
				int endTime;
				//Percentage left to be downloaded
				int percentage = 0;

				ArrayList<String[]> list = params[0];

				// Sum of the "size" fields of all queued entries; it is the base for both the
				// percentage and the time estimate.
				int totalDLsize = 0;
				for (String[] ss : params[0]) {
					totalDLsize += Integer.parseInt(ss[2]);
				}

				int bitsLeft = totalDLsize;

				Time now = new Time();
				now.setToNow();

				// "then" stays at the start time, so every estimate measures elapsed time from
				// here.
				Time then = new Time();
				then.setToNow();

				int number = list.size();
				// One connection per file, disconnected in the finally block whatever the outcome.
				for (int z = 0; z < number; ++z) {
					HttpsURLConnection connection = null;
					try {
						try {
							URL url = new URL(list.get(z)[0]);
							connection = (HttpsURLConnection) 
									url.openConnection();	
							connection.setReadTimeout(10000);
							connection.setConnectTimeout(15000);
							connection.setDoOutput(true);
							connection.setDoInput(true);
							connection.setRequestMethod("POST");
							connection.setAllowUserInteraction(false);
							connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
							connection.setUseCaches (false);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (ProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						DataOutputStream out = new DataOutputStream(connection.getOutputStream());
						try {
							OutputStreamWriter wr = new OutputStreamWriter(out);

							// Unlike the file-list request, this body is not URL-encoded.
							String jsonData = "json=" + jsonStringForFile(User.getInstance().getKey(), User.getInstance().getVersion()).toString();
							wr.write(jsonData);
							wr.flush();
							wr.close(); 

							//Url dl succesful?
							boolean succes = readResponse(connection, list.get(z)[1]);
							if (!succes) {
								notDownloaded.add(list.get(z));
							}
							// The size is subtracted whether or not the file was written, so
							// failed files count as done for progress. Example: with sizes 600 and
							// 400, bitsLeft is 400 after the first file and the percentage is 100
							// - 40 = 60.
							bitsLeft -= Integer.parseInt(list.get(z)[2]);
							percentage = 100-(int)(((float)bitsLeft / (float)totalDLsize)*100.0);

							now.setToNow();

							//Determine how many seconds download has taken
							int diff = (int) ((now.toMillis(true)-then.toMillis(true))/1000f);

							//Determine how many seconds left
							endTime = (int)(bitsLeft/( ((float)totalDLsize - (float)bitsLeft) / (float)diff ));
							int[] totalAnddoneAndleft = 
									new int[] {endTime, percentage};

							this.publishProgress(totalAnddoneAndleft);

						}
						catch (IOException ex){
							//Could not connect to server
						}
						catch (JSONException ex){
							ex.printStackTrace();
						}
						finally{
							if(out != null){
								out.close();
							}
						}
					} catch (IOException e) {
						// An IOException while opening the output stream skips this file, with no
						// progress update and no entry in notDownloaded.
						e.printStackTrace();
					}finally {
						if(connection != null){
							connection.disconnect();
						}
					}
				}
				return null;
			}

			/**
			 * Shows the real estimate and percentage, then restarts a one-second ticker that
			 * counts them down until the next real update arrives.
			 */
			@Override
			protected void onProgressUpdate(int[]... params) {

				// The download_seconden resource is a format string that takes the seconds count.
				String text = 
						String.format(getResources().getString(R.string.download_seconden),params[0][0]);

				percentageTV.setText(text);
				pbar.setProgress(params[0][1]);

				// Copied so the ticker starts from the latest real values.
				temptotalAnddoneAndleft[0] = params[0][0];
				temptotalAnddoneAndleft[1] = params[0][1];

				// The handler and runnable are created once per task, on the UI thread, so every
				// tick runs there.
				if (timeupdatehandler == null) {
					timeupdatehandler = new Handler();
					timeupdaterunnable = new Runnable() {
						@Override
						public void run() {
							// Each progress update posts the runnable again. Removing pending
							// posts first leaves one running chain instead of one per update.
							timeupdatehandler.removeCallbacks(timeupdaterunnable);
							//Update it every sec
							temptotalAnddoneAndleft[0] -= 1;
							//Update percentage every five secs
							if (updatePercentage >= 5) {
								temptotalAnddoneAndleft[1] -= 1;
								updatePercentage = 0;
							}
							updatePercentage++;
							String texto = 
									String.format(getResources().getString(R.string.download_seconden),
											temptotalAnddoneAndleft[0]);
							percentageTV.setText(texto);
							pbar.setProgress(temptotalAnddoneAndleft[1]);
							timeupdatehandler.postDelayed(this, 1000);
						}
					};
				}
				timeupdatehandler.postDelayed(timeupdaterunnable, 1000);

			}

			@Override
			protected void onPostExecute(String result) {
				if (notDownloaded.size() > 0) {

				}

				// Stops the ticker before leaving, so it no longer posts updates to this screen.
				if (timeupdatehandler != null) {
					timeupdatehandler.removeCallbacks(timeupdaterunnable);
				}
				// Runs even when some files failed; the menu is built from whatever is on disk.
				nextActivity();
			}

			/**
			 * Returns true only when the response body was copied completely to the target file.
			 * Every failure, including a refused path, yields false.
			 */
			private boolean readResponse(HttpsURLConnection connection, String file) {
				boolean hitbool = false;
				try {
					InputStream is = null;
					FileOutputStream f = null;
					connection.connect();

					try {
						// Splits "to" at the last slash. Example: "img/a/b.png" gives dir
						// files/img/a and name b.png, while "b.png" goes straight into the files
						// directory.
						int splitter = file.lastIndexOf("/");
						//Is there a dir?
						String dir;
						String filename;
						if (splitter == -1) {
							dir = getFilesDir().getAbsolutePath();
							filename = file;
						} else {
							dir = getFilesDir()+"/"+file.substring(0, splitter);
							filename = file.substring(splitter+1, file.length());
						}
						File actualFile = new File(dir+"/"+filename);
						// A path that resolves outside the files directory throws here and is
						// counted as not downloaded.
						if (!isInsideFilesDir(actualFile)) {
							throw new IOException("Invalid file path: " + file);
						}
						//Does the dir exist?
						File fileDir = new File(dir);
						if (!fileDir.exists()) {
							fileDir.mkdirs();
						}
						actualFile.getParentFile().mkdirs();
						// createNewFile leaves an existing file in place; the FileOutputStream
						// below then truncates it.
						actualFile.createNewFile();
						f = new FileOutputStream(actualFile);
						is = connection.getInputStream();
						byte[] buffer = new byte[1024];
						int len1 = 0;
						// Copies 1 KB at a time until the stream ends.
						while ((len1 = is.read(buffer)) > 0 ) {
							f.write(buffer,0, len1);
						}
						f.flush();
						f.close();

						hitbool = true;
					} catch(Exception e){Log.e(TAG, e.toString());}
					finally {
						// Also closed when the copy fails midway; a failed close is caught below.
						if (f != null) {
							f.close();
						}
						if (is != null) {
							is.close();
						}
					}
				} 
				catch(Exception e){
				} 

				return hitbool;
			}

			/**
			 * Body for each file download: the version, a fixed "ANDROID" under "OS" and the app
			 * name. The key parameter is not put into it.
			 */
			private JSONObject jsonStringForFile(String key, String version) throws JSONException {
				JSONObject json = new JSONObject();

				json.put("version", version);
				json.put("OS", "ANDROID");
				json.put("appname", User.getInstance().getAppName());

				return json;
			}

		}
	}

	/**
	 * Reached after syncing, after an empty download list, or from the offline dialog's OK; it
	 * builds the menu and then leaves this screen.
	 */
	private void nextActivity() {

		fillDivisions();
	}

	/**
	 * Rebuilds DivisionList from menu.json, expected as an array of divisions, each with
	 * "division_id" and a "languages" array. Each language becomes one DivisionTranslation. Every
	 * language field is read in its own try, so a missing one only leaves that field unset. A
	 * missing "division_id", "languages" or "data" goes to the outer catch and drops the rest of
	 * the parse.
	 */
	private void fillDivisions() {
		DivisionList.getInstance().resetDivisionList();

		JSONArray menu = null;
		String jsonstring = readFileListFromFile(
				new File(getFilesDir(), "menu.json"));
		try {
			menu = new JSONArray(jsonstring);
			int num = menu.length();

			for (int d = 0; d < num; ++d) {
				JSONObject divobj = (JSONObject)menu.get(d);
				Division div = new Division();
				div.setID(divobj.getInt("division_id"));
				int noOfLanguages = 
						divobj.getJSONArray("languages").length();
				for (int l = 0; l < noOfLanguages; ++l) {
					JSONObject langObj = 
							(JSONObject)divobj.getJSONArray("languages").get(l);
					DivisionTranslation divtransl = new DivisionTranslation();
					try {
						divtransl._name = langObj.getString("division");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._icon = langObj.getString("icon");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._background = langObj.getString("background");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._appLogo = langObj.getString("app_logo");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._appText = langObj.getString("app_text");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._languageID = langObj.getInt("language_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._languageCode = langObj.getString("language_code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._languageIcon = langObj.getString("language_icon");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						divtransl._languageLongName = langObj.getString("language");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// Add new loaded categories.
						divtransl._categories.addAll(loadCategories(langObj.getJSONArray("categories")));

						// Sync new categories with settings data
						syncCategorySelection(divtransl._categories, langObj.getJSONObject("user_categories"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Unlike the fields above, this read is not in its own try.
					JSONArray menuObj = 
							langObj.getJSONArray("data");
					divtransl._menuData = getMenu(menuObj);
					div.addTranslation(divtransl);
				}
				DivisionList.getInstance().addDivision(div);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Uses the first translation of the current division. On a first run every top-level item
		// is marked seen; on later runs the saved seen state is restored for these items.
		List<MenuItem> menuItems = DivisionList.getInstance().getCurrentDivision().getTranslation(0)._menuData;
		if (isFirstConnection()) {
			for (MenuItem item : menuItems) {
				SeenItems.setSeen(item);
				// Commits once per item rather than once after the loop.
				SeenItems.commit(this);
			}
		}
		else {
			SeenItems.restore(this, menuItems);
		}

		nextClick();
	}

	/**
	 * Reads id and title for each category. A category missing either is logged and left out, so
	 * the list can be shorter than the input.
	 */
	private List<Category> loadCategories(JSONArray categories) {
		List<Category> list = new ArrayList<Category>(categories.length());

		for (int i = 0; i < categories.length(); ++i) {
			try {
				JSONObject obj = categories.getJSONObject(i);

				Category category = new Category();
				category.id = obj.getInt("category_id");
				category.title = obj.getString("title");
				list.add(category);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * If the server has no recorded change, the local categories are sent to it with
	 * SettingsSendTask. Otherwise the server's "selected_categories" ids set one boolean in the
	 * default preferences for each category. The value is true when the category's id is listed
	 * and false when it is not.
	 */
	private void syncCategorySelection(List<Category> categories, JSONObject user_categories) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		try {
			// The check is an exact string match against the zero timestamp text.
			if (user_categories.getString("last_change").equals("0000-00-00 00:00:00")) {
				// No category selection made yet, send the current one to the server
				new SettingsSendTask(this, categories).execute();
			}
			else {
				// Set sync preferences with data given by web
				JSONArray selected = user_categories.getJSONArray("selected_categories");
				List<Integer> selectedList = new ArrayList<Integer>(selected.length());
				for(int i = 0; i < selected.length(); ++i)
					selectedList.add(selected.getInt(i));

				for (Category category : categories) {
					boolean checked = selectedList.contains(category.id);
					String key = SettingsActivity.getKey(category.id);

					editor.putBoolean(key, checked);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Applied even after a parse error, so any values already put are kept.
		editor.apply();
	}

	/**
	 * Converts one level of menu JSON into MenuItems, branching on "content_type". Each known type
	 * fills its own item field from "data", and any other type is parsed recursively as a submenu.
	 * An item whose "content_type" or "data" cannot be read is dropped, and the remaining items
	 * are still parsed.
	 */
	private ArrayList<MenuItem> getMenu(JSONArray menuarray) {
		ArrayList<MenuItem> theitems = new ArrayList<MenuItem>();
		int noOfMenuItems = menuarray.length();
		String contenttype;

		for (int m = 0; m < noOfMenuItems; ++m) {
			try {
				JSONObject menuItems = (JSONObject)menuarray.get(m);
				MenuItem menuItem = new MenuItem();
				contenttype = 
						menuItems.getString("content_type");
				try {
					menuItem._menuID = menuItems.getInt("menu_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					menuItem._parentID = menuItems.getInt("parent_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				menuItem._contentType = contenttype;
				try {
					menuItem._title = menuItems.getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (contenttype.equals("system_type_link") || 
						contenttype.equals("system_type_links")) {
					JSONArray dataArray = menuItems.getJSONArray("data");

					int numlinks = dataArray.length();
					// With more than one link, all go into _linkitems. With exactly one, it goes
					// into _linkitem alone, and an empty array throws at get(0), dropping the
					// item.
					if (numlinks > 1) {
						for (int lin = 0; lin < numlinks; lin++) {
							JSONObject linkObj = (JSONObject) dataArray.get(lin);

							ItemLink link = new ItemLink();
							try {
								link._linkID = linkObj.getInt("link_id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								link._url = linkObj.getString("url");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								link._name = linkObj.getString("name");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								link._thumb = linkObj.getString("thumb");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								link._fixedSizeBool = linkObj.getBoolean("fixed_size");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								link._fixedWidth = linkObj.getInt("fixed_width");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								link._fixedHeight = linkObj.getInt("fixed_height");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							menuItem._linkitems.add(link);
						}
					} else {
						JSONObject linkObj = (JSONObject) dataArray.get(0);

						ItemLink link = new ItemLink();
						try {
							link._linkID = linkObj.getInt("link_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							link._url = linkObj.getString("url");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							link._name = linkObj.getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							link._thumb = linkObj.getString("thumb");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							link._fixedSizeBool = linkObj.getBoolean("fixed_size");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							link._fixedWidth = linkObj.getInt("fixed_width");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							link._fixedHeight = linkObj.getInt("fixed_height");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						menuItem._linkitem = link;
					}
				} else if (contenttype.equals("system_type_rss")) {
					JSONArray dataArray = menuItems.getJSONArray("data");
					// Only the first data entry is used for a feed.
					JSONObject linkObj = (JSONObject) dataArray.get(0);

					ItemRSS feed = new ItemRSS();
					try {
						feed._linkID = linkObj.getInt("link_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						feed._url = linkObj.getString("url");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					menuItem._rssitem = feed;


				} else if (contenttype.equals("system_type_pdf")) {
					JSONArray dataArray = menuItems.getJSONArray("data");
					JSONObject pdfObj = (JSONObject) dataArray.get(0);

					ItemPDF thepdf = new ItemPDF();
					try {
						thepdf._pdfID = pdfObj.getInt("pdf_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._name = pdfObj.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._file = pdfObj.getString("file");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._thumb = pdfObj.getString("thumb");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._toc = pdfObj.getJSONArray("toc");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					menuItem._pdfItem = thepdf;
				} else if (contenttype.equals("system_type_pdf")) {
					JSONArray dataArray = menuItems.getJSONArray("data");
					JSONObject pdfObj = (JSONObject) dataArray.get(0);

					ItemPDF thepdf = new ItemPDF();
					try {
						thepdf._pdfID = pdfObj.getInt("pdf_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._name = pdfObj.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._file = pdfObj.getString("file");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._thumb = pdfObj.getString("thumb");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						thepdf._toc = pdfObj.getJSONArray("toc");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					menuItem._pdfItem = thepdf;
				} else if (contenttype.equals("system_type_pdfs")) {
					JSONArray dataArray = menuItems.getJSONArray("data");
					int numlinks = dataArray.length();
					for (int lin = 0; lin < numlinks; lin++) {
						JSONObject pdfObj = (JSONObject) dataArray.get(lin);

						ItemPDF thepdf = new ItemPDF();
						try {
							thepdf._pdfID = pdfObj.getInt("pdf_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							thepdf._name = pdfObj.getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							thepdf._file = pdfObj.getString("file");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							thepdf._thumb = pdfObj.getString("thumb");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							thepdf._toc = pdfObj.getJSONArray("toc");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						menuItem._pdfItems.add(thepdf);
					}
				} else if (contenttype.equals("system_type_contents")) {
					JSONArray dataArray = menuItems.getJSONArray("data");
					int numcontent = dataArray.length();
					for (int lin = 0; lin < numcontent; lin++) {
						JSONObject contentObj = (JSONObject) dataArray.get(lin);

						ItemContent cont = new ItemContent();
						try {
							cont._contentType = 
									contentObj.getString("content_type");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							cont._contentID = contentObj.getInt("content_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							cont._title = contentObj.getString("title");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							cont._subTitle = contentObj.getString("subtitle");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							cont._body = contentObj.getString("body");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Sticky only for the exact string "Yes".
						try {
							cont._isSticky = 
									contentObj.getString("sticky").equals("Yes");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							cont._imagePath = contentObj.getString("image");
						} catch (JSONException e) {
							e.printStackTrace();
							// A content entry without "image" gets an explicit null path.
							cont._imagePath = null;
						}
						menuItem._contentitems.add(cont);
					}
				} else if (contenttype.equals("system_type_content")) {
					// For a single content item, "data" is an object, not an array.
					JSONObject dataObject = menuItems.getJSONObject("data");
					ItemContent cont = new ItemContent();
					try {
						cont._contentType = 
								dataObject.getString("content_type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						cont._contentID = dataObject.getInt("content_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						cont._title = dataObject.getString("title");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						cont._subTitle = dataObject.getString("subtitle");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						cont._body = dataObject.getString("body");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						cont._isSticky = 
								dataObject.getString("sticky").equals("Yes");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						cont._imagePath = dataObject.getString("image");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					menuItem._contentitems.add(cont);
				} else if (contenttype.equals("system_type_enquette")) {
					JSONArray dataArray = menuItems.getJSONArray("data");
					JSONObject enqObj = (JSONObject) dataArray.get(0);
					EnquetteContent enqu = new EnquetteContent();
					// The whole data array is kept alongside the fields read from its first
					// element.
					enqu._data = dataArray;
					try {
						enqu._id = enqObj.getInt("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						enqu._enquette_type = enqObj.getString("enquette_type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						enqu._text = enqObj.getString("text");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						enqu._required = enqObj.getString("required");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					menuItem._enquetteitems.add(enqu);
				} else if (contenttype.equals("system_type_images")) {
					JSONArray dataArray = menuItems.getJSONArray("data");
					int numlinks = dataArray.length();
					for (int lin = 0; lin < numlinks; lin++) {
						JSONObject imgObj = (JSONObject) dataArray.get(lin);
						ImagesContent imgs = new ImagesContent();
						try {
							imgs._videoid = imgObj.getInt("video_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							imgs._name = imgObj.getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							imgs._filepath = imgObj.getString("file");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						menuItem._imagesitems.add(imgs);
					}
				} else if (contenttype.equals("system_type_events")) {
					JSONArray data = menuItems.getJSONArray("data");
					int length = data.length();
					for (int i = 0; i < length; ++i) {
						JSONObject eventObj = data.getJSONObject(i);

						ItemEvents item = new ItemEvents();
						// The raw object is kept on the event besides the parsed fields.
						item.json = eventObj;

						try {
							item._contentType = eventObj.getString("content_type");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							item.eventId = eventObj.getInt("content_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item.title = eventObj.getString("title");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item.description = eventObj.getString("description");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item.date = eventObj.getString("date");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item.time = eventObj.getString("time");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item.timezone = eventObj.getString("timezone");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item.utc_offset = eventObj.getString("utc");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						menuItem._eventsItems.add(item);
					}
				} else if (contenttype.equals("system_type_video") || 
						contenttype.equals("system_type_videos")) {
					JSONArray data = menuItems.getJSONArray("data");
					int length = data.length();
					for (int i = 0; i < length; ++i) {
						JSONObject eventObj = data.getJSONObject(i);

						ItemVideo item = new ItemVideo();
						try {
							item._videoId = eventObj.getInt("video_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item._contentType = eventObj.getString("content_type");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							item._title = eventObj.getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							item._file = eventObj.getString("file");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							item._thumb = eventObj.getString("image");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						menuItem._videoItems.add(item);
					}
				} else {
					// Any other type is a submenu whose "data" holds nested menu items.
					JSONArray dataArray = menuItems.getJSONArray("data");
					menuItem._subitems = getMenu(dataArray);
				}
				theitems.add(menuItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return theitems;
	}

	/**
	 * First-run offline dialog: without downloaded files there is no menu to show, so OK closes
	 * the activity. The "nl" locale gets the Dutch text and every other language the English one.
	 * A plain Button set as the dialog's view acts as OK, and setCancelable(false) stops back from
	 * dismissing the dialog.
	 */
	private void showNoConnectionFirstConnect() {

		final Button dismissme = new Button(this);
		dismissme.setText("OK");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String alert1 = "";
		if (Locale.getDefault().getLanguage().equals("nl"))
			alert1 = getResources().getString(R.string.nok_connection_first_nl);
		else if (Locale.getDefault().getLanguage().equals("en"))
			alert1 = getResources().getString(R.string.nok_connection_first_en);
		else {
			alert1 = getResources().getString(R.string.nok_connection_first_en);
		}
		builder.setMessage(alert1).setCancelable(false);
		builder.setView(dismissme);
		final AlertDialog alert = builder.create();

		// show must come first, because the message TextView centred below is only found once the
		// dialog is shown.
		alert.show();

		dismissme.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				DownloadActivity.this.finish();
			}
		});
		((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	/**
	 * Tick counter for DownloadTask's ticker; the shown percentage drops by one each time it
	 * reaches 5, then it resets. It lives on the activity, so it carries over between progress
	 * updates.
	 */
	private int updatePercentage = 0;

	/**
	 * Later-run offline dialog: OK continues to nextActivity with the files and menu already on
	 * disk. It uses the same language choice and non-cancelable button setup as the first-run
	 * dialog.
	 */
	private void showNoConnection() {

		final Button dismissme = new Button(this);
		dismissme.setText("OK");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String alert1 = "";
		if (Locale.getDefault().getLanguage().equals("nl"))
			alert1 = getResources().getString(R.string.nok_connection_nl);
		else if (Locale.getDefault().getLanguage().equals("en"))
			alert1 = getResources().getString(R.string.nok_connection_en);
		else {
			alert1 = getResources().getString(R.string.nok_connection_en);
		}

		builder.setMessage(alert1).setCancelable(false);
		builder.setView(dismissme);
		final AlertDialog alert = builder.create();

		alert.show();
		dismissme.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				nextActivity();
			}
		});
		((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

}
