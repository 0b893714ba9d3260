package com.elvono.commonUtil;

import android.os.Environment;
import android.util.Log;

import com.elvono.application.MiAiApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging through android.util.Log, plus an operation log: SaveOptLog appends one line per user
 * operation to a file under getPath(), and SndOptLog hands the collected lines to the system log
 * and starts the file afresh.
 */
public class MyLog {
	private static final String OPT_TAG = "OptLog";
	private static final String OPT_LOG_FILE = "/miai/log/opt_log.txt";

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * Root folder for the app's files, without a trailing slash: the app's external files folder
	 * when external storage is mounted, else its internal files folder.
	 */
	public static String getPath() {
		MiAiApplication app = MiAiApplication.getInstance();
		if (app == null) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = app.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = app.getFilesDir();
		}
		return dir.getPath();
	}

	private static File getOptLogFile() {
		return new File(getPath() + OPT_LOG_FILE);
	}

	/**
	 * Appends "time tag: msg" to the operation log; SndOptLog hands it to the system log later. A
	 * write failure is only logged.
	 */
	public static synchronized void SaveOptLog(String tag, String msg) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
				+ " " + tag + ": " + msg + "\n";
		File file = getOptLogFile();
		Writer writer = null;
		try {
			file.getParentFile().mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(line);
		} catch (Exception e) {
			Log.w(OPT_TAG, "SaveOptLog failed: " + e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends the operation lines saved so far to the system log and deletes the file, so the next
	 * session starts a new log. Returns the number of lines sent.
	 */
	public static synchronized int SndOptLog() {
		File file = getOptLogFile();
		if (!file.exists()) {
			return 0;
		}
		int count = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				Log.i(OPT_TAG, line);
				count++;
			}
		} catch (Exception e) {
			Log.w(OPT_TAG, "SndOptLog failed: " + e);
			return count;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		file.delete();
		return count;
	}
}
