package com.elvono.httputil;

import android.content.Context;

import com.elvono.commonUtil.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * String cache on disk, one file per key under the app's cache folder ("ACache"). The first line
 * of each file is the time the entry expires, in milliseconds (0 for never), and the rest is the
 * value. An expired entry is deleted when it is read.
 */
public class ACache {
	private static final String TAG = "ACache";
	private static final Map<String, ACache> INSTANCES = new HashMap<String, ACache>();
	private final File mCacheDir;

	private ACache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	public static synchronized ACache get(Context context) {
		File dir = new File(context.getApplicationContext().getCacheDir(), "ACache");
		ACache cache = INSTANCES.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			INSTANCES.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	private File fileFor(String key) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuilder name = new StringBuilder();
			for (byte b : md5.digest(key.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			return new File(mCacheDir, name.toString());
		} catch (Exception e) {
			return new File(mCacheDir, String.valueOf(key.hashCode()));
		}
	}

	/**
	 * Stores a value that does not expire.
	 */
	public void put(String key, String value) {
		write(key, value, 0);
	}

	/**
	 * Stores a value that expires saveTime seconds from now.
	 */
	public void put(String key, String value, int saveTime) {
		write(key, value, System.currentTimeMillis() + saveTime * 1000L);
	}

	private synchronized void write(String key, String value, long expiry) {
		if (key == null || value == null) {
			return;
		}
		mCacheDir.mkdirs();
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(fileFor(key)), "UTF-8");
			writer.write(expiry + "\n" + value);
		} catch (Exception e) {
			MyLog.v(TAG, "put failed:" + e);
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
	 * The stored value, or null if there is none or it has expired.
	 */
	public synchronized String getAsString(String key) {
		if (key == null) {
			return null;
		}
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		BufferedReader reader = null;
		boolean expired = false;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			long expiry = Long.parseLong(reader.readLine().trim());
			if (expiry != 0 && System.currentTimeMillis() > expiry) {
				expired = true;
				return null;
			}
			StringBuilder value = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				value.append(buffer, 0, n);
			}
			return value.toString();
		} catch (Exception e) {
			expired = true;
			MyLog.v(TAG, "getAsString failed:" + e);
			return null;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
			if (expired) {
				file.delete();
			}
		}
	}

	public synchronized boolean remove(String key) {
		return key != null && fileFor(key).delete();
	}
}
