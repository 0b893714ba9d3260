package com.elvono.commonUtil;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an INI-style file from the app's assets: "[SECTION]" lines open a section, "key=value"
 * lines fill it, and lines starting with ';' or '#' are comments. Values are kept as written
 * (trimmed), so they may contain '#', ',' or '='.
 */
public class ReaderIni {
	private static final String TAG = "ReaderIni";
	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	/**
	 * Returns null if the asset cannot be read.
	 */
	public static ReaderIni GetInIReader(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			ReaderIni reader = new ReaderIni();
			reader.load(new BufferedReader(new InputStreamReader(in, "UTF-8")));
			return reader;
		} catch (Exception e) {
			MyLog.v(TAG, "GetInIReader, cannot read " + fileName + ": " + e);
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void load(BufferedReader reader) throws java.io.IOException {
		Map<String, String> current = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
				line = line.substring(1).trim();
			}
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				String name = line.substring(1, line.length() - 1).trim();
				current = sections.get(name);
				if (current == null) {
					current = new HashMap<String, String>();
					sections.put(name, current);
				}
				continue;
			}
			int pos = line.indexOf('=');
			if (current != null && pos > 0) {
				current.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
		}
	}

	/**
	 * The value of key in section, or null if either is missing.
	 */
	public String getValue(String section, String key) {
		Map<String, String> values = sections.get(section);
		return values == null ? null : values.get(key);
	}
}
