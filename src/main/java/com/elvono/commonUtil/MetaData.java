/*
 * Names the database and its asset files, and reads SQL scripts out of the app's assets.
 */
package com.elvono.commonUtil;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MetaData {
	 //数据库版本号
	 public static final String DATABASE_VERSION = "2013121104";
	 public static final String DATABASE_NAME = "miyou_db";
	 public static final String CREATE_SQL = "miyou_database.data";
	 public static final String DELETE_SQL = "delete_table.sql";
	 public static final String URL_LIST_CONST = "url_const.data";
	 public static final String CITY_CFG = "city_cfg.ini";
	 public static final String TABLE_INFO = "db_cfg.data";
	 public static final String DINARY_CFG = "category_cfg.data";
	 public static final String HOUSE_HELP_INFO = "house_help_know.data";

     public static final String BAIDU_GATE = "http://gate.baidu.com/tc?bd_page_type=1&src=";

	 public static final String DEFAULT_DATA = "music_android_data.sql";
	 public static final String DEFAULT_DATA_DINARY = "house_hlper_dinary_android.sql";

	 static final String TAG_METADATA = "MetaData";

	/**
	 * Builds statements from the script. Blank lines and lines starting with '#' are skipped.
	 * Every other line is trimmed and joined to the current statement with no separator, until a
	 * line that is exactly "$" ends it. For example, "CREATE TABLE t (" and "id INTEGER)" become
	 * "CREATE TABLE t (id INTEGER)". A line break between two bare words therefore joins the words
	 * together. Text after the last "$" is dropped, and any read failure returns null.
	 */
	public static ArrayList<String> ReadSQLScript(String sql_name,Context context) {
		ArrayList<String> pReturnSql = new ArrayList<String>();
		try {
			InputStream ins = context.getResources().getAssets().open(sql_name);
			InputStreamReader inputReader = new InputStreamReader( ins );
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String Result = "";
			while((line = bufReader.readLine()) != null) {
				Log.v(TAG_METADATA, "[1]line is:" + line);
				char[] firstCharArry = new char[10];
				if(line.trim().length() == 0) {
					continue;
				}
				line.getChars(0, 1, firstCharArry, 0);
				if(firstCharArry[0] == 255 && firstCharArry[1] == 254) {
					line = line.substring(2);
					Result = line.trim();
					Log.v(TAG_METADATA, "[2]:line is:" + line);
				}
				else if(firstCharArry[0] == '#') { //注释
					continue;
				}  
				else if("$".equals(line)) {   //语句结束符号
					// A statement shorter than 7 characters is not added. Result is also not
					// cleared, so that text becomes the start of the next statement.
					if(Result.length() < 7) {
						Log.v(TAG_METADATA, "Result length < 7, continue");
						continue;
					}
					pReturnSql.add(Result);
					Log.v(TAG_METADATA, "sql:" + Result);
					Result = "";
				}
				else {
					Result +=  line.trim();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			pReturnSql = null;
		}
		return pReturnSql;
	}
}
