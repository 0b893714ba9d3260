/*
 * Manages one shared SQLite database whose tables are described in an INI file. The first
 * get_table_manager_instance call reads the table names and column lists from that file into
 * DBTableObject entries keyed by table name. Callers fetch an entry with GetTableObject to page,
 * count, insert, update or delete rows. Nearly every operation starts with getDB, which closes the
 * helper and connection left by the previous operation and opens a fresh writable one. Write and
 * count methods close it again through releaseDB, while methods returning a Cursor leave it open
 * until the next getDB.
 */
package com.elvono.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvono.commonUtil.MetaData;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ReaderIni;
import com.elvono.commonUtil.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBTableManager {
	/**
	 * helper and db are shared by every DBTableObject through DBTableManager.this and are replaced
	 * on each getDB call; releaseDB nulls helper but leaves db referring to the closed database
	 * until the next getDB.
	 */
	private DBHelper helper = null;
	private SQLiteDatabase db = null;
	private Context context = null;
	/**
	 * Keyed by the trimmed table name from the INI file; filled only by InitDBTableData and not
	 * changed afterwards.
	 */
	private Map<String, DBTableObject> table_map = null;
	private static final String TAG_SQL = "DBTableManager";
	/**
	 * Raw comma-split TABLE_NAME value, so entries may keep surrounding spaces; a non-null array
	 * also makes InitDBTableData return early.
	 */
	private String[] str_table_name_array;
	/**
	 * The single shared instance; get_table_manager_instance is the path that also loads the table
	 * descriptions into it.
	 */
	public static DBTableManager g_DbTablemanager = null;
	private DBTableManager(Context context) {
		this.context = context;
		table_map = new HashMap<String, DBTableObject>();
	}

	private static final String TAG = "DBTableManager";
	
	//此接口线程安全
	public synchronized static DBTableManager get_table_manager_instance(Context context) {
		// Only the first call builds the instance and loads the INI descriptions. An exception
		// there is logged and the partly filled instance is still kept, and because the instance
		// is now non-null, InitDBTableData is never run again for it.
		if (g_DbTablemanager == null ) {
			Log.v(TAG, "init db manager>>>>>>");
			g_DbTablemanager = new DBTableManager(context) ;
			try {
				g_DbTablemanager.InitDBTableData();
				
			} catch (Exception ex) {
				Log.v(TAG, "g_DbTablemanager, message:" + ex.getMessage());
			}
		}
		// Every call, first or later, opens a fresh helper and writable connection and closes both
		// again before returning the manager.
		g_DbTablemanager.getDB();
		g_DbTablemanager.releaseDB();
		Log.v(TAG, "db manager get >>>>>>");
		return g_DbTablemanager;
	}
	
	/**
	 * Closes helper and connection but keeps the helper reference; getDB calls this first to drop
	 * whatever the previous operation left open. Errors while closing are only logged.
	 */
	public void close() {
		try {
			if ( helper != null ) {
				helper.close();
			}
			if ( db!= null) {
				db.close();
			}
			db = null;
		} catch (Exception ex) {
			MyLog.v(TAG, "ex:" + ex.getMessage());
		}
	}
	
	/**
	 * After this, the next get_table_manager_instance call builds a new instance and reads the INI
	 * file again.
	 */
	public static void free_table_manager_instance() {
		if (null != g_DbTablemanager) {
			g_DbTablemanager.close();
			g_DbTablemanager = null ;			
		}
	}

	public void delete_db() {
	}

	/**
	 * Returns true only if every configured table name is found in sqlite_master; the first
	 * missing name gives false. The connection opened here is not released by this method.
	 */
	public Boolean check_db_table() {
		getDB();
		if (str_table_name_array == null || db == null) {
			Log.v(TAG, "str_table_name_array is not exist.");
			return false;
		}
		for (int i = 0; i < str_table_name_array.length; ++i) {
			String table_name = str_table_name_array[i];
			// Names are trimmed because the split array keeps spaces, e.g. "a, b" yields " b".
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table_name.trim() });
			if (c == null) {
				// 查询结果为 null 时说明该表不存在
				Log.v(TAG, "str_table_name_array[" + i + "]:" + str_table_name_array[i] + " is not exist.");
				return false;
			}
			
			// A table that does not exist gives no row.
			int count = c.getCount();
			if (count <= 0) {
				c.close();
				return false;
			}
			c.close();
		}
		return true;
	}
	
	/**
	 * Closes only the connection; helper stays set, and db still refers to the closed object.
	 */
	public void release_db_conn() {
		if (null != db) {
			try {
				db.close();
			} catch (Exception ex) {
				MyLog.v(TAG, "EX:" + ex.getMessage());
			}
		}
	}

	/**
	 * Runs a raw query on a fresh connection and retries once after an exception: the connection
	 * is reopened writable, or readable if that throws SQLiteException, and the same SQL runs
	 * again. An exception in the retry is not caught and reaches the caller. The connection stays
	 * open so the returned cursor can be read until the next getDB.
	 */
	public Cursor query(String sql, String[] selectargs){
		Cursor c = null;
		getDB();
		do {
			c = null;
			if (this.db == null) {
				c = null;
				break;
			}
			try {
				c = this.db.rawQuery(sql, selectargs);
			} catch (Exception ex) {
				MyLog.v(TAG, "ex:" + ex.getMessage());
				//数据库连接出错了
				this.db = null;
				if (this.helper != null) {
					//重连数据库
					try {
						this.db = helper.getWritableDatabase();
					} catch (android.database.sqlite.SQLiteException e) {
						this.db = helper.getReadableDatabase();						
					}
					if (this.db != null) {
						c = this.db.rawQuery(sql, selectargs);
					}
				}
			}
		} while (false);
		return c;
	}
	
	 /**
	  * Closes db and helper only while helper is set, then nulls helper. Any exception, for
	  * example from a null db, is only logged.
	  */
	 void releaseDB() {
		try {
			if (this.helper != null) {
				this.db.close();
				helper.close();
			}
		}catch (Exception ex) {
			MyLog.v(TAG_SQL, "msg:" + ex.getStackTrace());
		}	
		helper = null;
	}
	/**
	 * Closes whatever helper and connection remain, builds a new DBHelper and opens it writable.
	 * When opening fails db is null, which callers check before use.
	 */
	void getDB()
	{
		//先关闭数据库连接
		close();
		
		helper = null;
		try
		{
			// 时间+版本号
			this.helper = new DBHelper(this.context, MetaData.DATABASE_NAME, MetaData.DATABASE_VERSION);
		} catch (NumberFormatException exception)
		{
			// Only a NumberFormatException from the constructor leads to this retry with the fixed
			// version string; any other exception leaves helper null, so no connection is opened.
			this.helper = new DBHelper(this.context, MetaData.DATABASE_NAME, "10");
			MyLog.v(TAG, "MSG:" + exception.getMessage());
		} catch (Exception ex) {
			MyLog.v(TAG, "MSG:" + ex.getMessage());
		}
		if ( this.helper != null ) {
			// 可读可写
			try {
				this.db = helper.getWritableDatabase();
			} catch (Exception ex) {
				MyLog.v(TAG, "DBTableManager(), MSG:" + ex.getMessage());
				this.db = null;
			}
		} else {
			MyLog.v(TAG, "DBTableManager(), MSG: db is null");
		}
	}
	/**
	 * Same single retry as query, but releaseDB runs after the attempt and any retry. A retry
	 * failure still propagates after releaseDB. If db is null from the start, the loop exits
	 * before the try and releaseDB is not reached.
	 */
	public void execSQL(String sql, Object[] bindArgs) {
		getDB();
		do {
			if (this.db == null) {
				break;
			}
			try {
				this.db.execSQL(sql, bindArgs);
			} catch (Exception ex) {
				MyLog.v(TAG, "ex:" + ex.getMessage());
				this.db = null;
				//获取数据库连接出错
				if (this.helper != null) {
					try {
						this.db = helper.getWritableDatabase();
					} catch (android.database.sqlite.SQLiteException e) {
						this.db = helper.getReadableDatabase();						
					}
					if (this.db != null) {
						this.db.execSQL(sql, bindArgs);
					}
				}
			} finally {
				releaseDB();
			}
		} while (false);
	}

	// item数据类型
	public class DBItemInfo {
		/**
		 * One configured column. name is the column name and type is the text after the comma in
		 * the INI entry; ConvertDataToList acts only on "string", "int" and "double" after
		 * trimming.
		 */
		private String name;
		private String type;

		public DBItemInfo(String name, String type) {
			this.name = name;
			this.type = type;
		}
		public String GetName() {
			return this.name;
		}
		public String GetType() {
			return this.type;
		}
	}

	/**
	 * Per-table wrapper built from the INI file. As an inner class, every method uses the
	 * enclosing manager's shared helper and db, so each call replaces any connection another table
	 * object left open.
	 */
	public class DBTableObject {

		// 表名称
		private String table_name;
		// item列表
		private ArrayList<DBItemInfo> item_list = null;
		// 主键
		private String primary_key_name;

		/**
		 * A null item_list is only logged and leaves item_list null, after which ConvertDataToList
		 * returns null for any cursor.
		 */
		public DBTableObject(String table_name, String primary_key_name, ArrayList<DBItemInfo> item_list) {
			this.table_name = table_name;
			this.primary_key_name = primary_key_name;
			Log.v(TAG, "DBTableObject()table_name:" + table_name);
			if (item_list == null) {
				Log.v(TAG, "item_list == null");
			} else {
				this.item_list = item_list;
			}
		}
		
		public String get_primary_key_name() {
			return this.primary_key_name ;
		}

		/** 根据开始位置和分页大小获取数据 */
		// start_index: 开始位置  page_size: 每页大小
		public ArrayList<Map<String, String>> GetAllData(int start_index, int page_size) {
			// Pages by descending _id whatever the configured key is. SQLite reads "LIMIT a , b"
			// as offset a, count b, so start_index 20 and page_size 10 return the 21st to 30th
			// rows from the highest _id. An error or an empty page gives null. On success the
			// connection stays open and ConvertDataToList closes the cursor; on error releaseDB
			// closes everything.
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(this.table_name);
			sql.append(" order by _id DESC LIMIT ? , ? ");
			Log.v(TAG, "GetAllData() sql:" + sql);
			DBTableManager.this.getDB();
			Cursor c;
			ArrayList<Map<String, String>> list;
			try {
				c = DBTableManager.this.db.rawQuery(new String(sql), new String[] { String.valueOf(start_index), String.valueOf(page_size) });
				list = ConvertDataToList(c);
			} catch (Exception ex) {
				DBTableManager.this.releaseDB();
				Log.v(TAG, "MESSAGE:" + ex.getMessage());
				list = null;
			}
			return list;
		}


		/**
		 * Turns each row into a map of column name to text holding the primary key plus every
		 * configured column. Returns null when item_list or the cursor is null or there are no
		 * rows; in the other cases the cursor is closed before returning.
		 */
		public ArrayList<Map<String, String>> ConvertDataToList(Cursor cs) {
			ArrayList<Map<String, String>> value_list = null;

			if (this.item_list == null || cs == null) {
				Log.v(TAG, "Search:" + "item_list == null || cs == null");
				return null;
			}
			if (cs != null && cs.getCount() == 0) {
				cs.close();
				Log.v(TAG, "Search:" + "cs != null && cs.getCount() == 0");
				return null;
			}
			value_list = new ArrayList<Map<String, String>>();
			Log.v(TAG, "ConvertDataToList(), COUNT:" + cs.getCount());
			try {
				cs.moveToFirst();// 必须运行此语句，否则会出现cs.getColumnIndex(DBItemInfo.GetName());的错误
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					// 获取ID
					try {
						// A row whose primary key cannot be read as an int is skipped: continue in
						// a do-while jumps to the moveToNext condition, so the walk goes on
						// without adding a map for that row.
						int _id = cs.getInt(cs.getColumnIndex(this.primary_key_name));
						MyLog.v(TAG, "key:" + this.primary_key_name + " value_id:" + _id);
						map.put(this.primary_key_name, String.valueOf(_id));
					} catch (Exception ex) {
						MyLog.v(TAG, "key:" + this.primary_key_name + " not exist");
						continue ;
					} 

					// Columns are read by configured type, e.g. an int 7 becomes "7" and a double
					// 3 becomes "3.0". Unknown types and per-column read errors are logged, that
					// column is left out and the row is still added.
					for (DBItemInfo itemName : DBTableObject.this.item_list) {
						try {
							if ("string".equals(itemName.GetType().trim())) {
								String value = cs.getString(cs.getColumnIndex(itemName.GetName()));
								map.put(itemName.GetName(), value);
							} else if ("int".equals(itemName.GetType().trim())) {
								int value = cs.getInt(cs.getColumnIndex(itemName.GetName()));
								map.put(itemName.GetName(), String.valueOf(value));
							} else if ("double".equals(itemName.GetType().trim())) {
								double value = cs.getDouble(cs.getColumnIndex(itemName.GetName()));
								map.put(itemName.GetName(), String.valueOf(value));
							} else {
								MyLog.v(TAG, "[ConvertDataToList] itemName.GetName()" + itemName.GetName() + ",itemName.GetType():"+ itemName.GetType());
							}
						} catch (Exception ex) {
							MyLog.v(TAG, "[ConvertDataToList] itemName.GetName()" + itemName.GetName() + ",itemName.GetType():"+ itemName.GetType());
							Log.v(TAG, "err:" + ex.getMessage());
						}
					}
					value_list.add(map);
				} while (cs.moveToNext());
			} catch (Exception ex) {
				// An error outside the per-column handlers ends the walk early; the rows mapped so
				// far are still returned.
				MyLog.v(TAG, "exception:" + ex.getMessage());
			}
			cs.close();
			return value_list;
		}

		/**
		 * Unlike the manager-level query there is no retry, and any exception yields null. The
		 * connection stays open for the returned cursor until the next getDB.
		 */
		public Cursor query(String sql, String[] selectargs) {
			Cursor c = null;
			DBTableManager.this.getDB();
			do {
				if (DBTableManager.this.db == null) {
					c = null;
					break;
				}
				MyLog.v(TAG, "query(), SQL:" + sql);
				try {
					c = DBTableManager.this.db.rawQuery(sql, selectargs);
				} catch (Exception ex) {
					Log.v(TAG, "query(), message:" + ex.getMessage());
					c = null;
				}
			} while (false);
			return c;
		}

		/** 返回数据总条数 */
		public int getCount() {
			// Reads the single row of the count query through the column named after the
			// expression text "count(1)". Errors give 0, and releaseDB runs in finally on both
			// paths, including after the return in catch.
			int count = 0;
			String sql;
			DBTableManager.this.getDB();
			try {
				sql = "select count(1) from " + this.table_name;
				Cursor c = DBTableManager.this.db.rawQuery(sql, null);
				do {
					if (c == null) {
						break;
					}
					c.moveToFirst();
					count = c.getInt(c.getColumnIndex("count(1)"));
					c.close();
				} while (false);
			} catch (Exception ex) {
				Log.v(TAG, "message:" + ex.getMessage());
				return 0;
			} finally {
				DBTableManager.this.releaseDB();
			}

			return count;
		}

		/**
		 * Deletes from the table named by the argument, not this object's table. A null db makes
		 * the delete throw, which is caught and logged like any other error, and the connection is
		 * released either way.
		 */
		public void deleteItem(String table, String[] whereArgs, String whereClause) {
			DBTableManager.this.getDB();
			try {
				DBTableManager.this.db.delete(table, whereClause, whereArgs);
			} catch (Exception ex) {
				MyLog.v(TAG, "ERR:" + ex.getMessage());
			} finally {
				DBTableManager.this.releaseDB();
			}
		}
		
		/**
		 * Exits without releaseDB when no connection could be opened; otherwise SQL errors are
		 * only logged and the connection is closed afterwards.
		 */
		public void execSQL(String sql, Object[] bindArgs) {
			MyLog.v(TAG, "exe sql:" + sql);
			DBTableManager.this.getDB();
			do {
				if (DBTableManager.this.db == null) {
					MyLog.v(TAG, "db is null ,  sql:" + sql);
					break;
				}
				
				try {
					DBTableManager.this.db.execSQL(sql, bindArgs);
				} catch (Exception ex) {
					MyLog.v(TAG, "ERR:" + ex.getMessage());
				}  finally {
					DBTableManager.this.releaseDB();
				} 
			} while (false);
		}

		/** 添加数据 */
		public void insert(Map<String, String> value_map) {
			// Every value is put into ContentValues as text. The returned row id, -1 on failure as
			// SQLiteDatabase.insert reports it, is only logged. Errors, including a null map, are
			// logged, and the connection is released in finally.
			DBTableManager.this.getDB();
			if (DBTableManager.this.db == null) {
				Log.v(TAG, "insert but db == null");
				return;
			}
			try {
				ContentValues cv = new ContentValues();
				Iterator<Map.Entry<String, String>> iterator = value_map.entrySet().iterator();
				while (iterator.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry entry = iterator.next();
					cv.put((String) entry.getKey(), (String) entry.getValue());
					Log.v(TAG, entry.getKey() + ":" + entry.getValue());
				}
				long row = DBTableManager.this.db.insert(this.table_name, null, cv);
				Log.v(TAG, "row:" + row);
			} catch (Exception ex) {
				Log.v(TAG, "message:" + ex.getMessage());
			} finally {
				Log.v(TAG, "finally end!");
				DBTableManager.this.releaseDB();
			}
		}

		/** 根据主键删除数据 */
		public void delete(int id) {
			// Deletes by primary key bound as text, e.g. id 5 with key _id gives "_id = ?" with
			// "5"; the connection is released after the attempt.
			DBTableManager.this.getDB();
			do {
				if (DBTableManager.this.db == null) {
					break;
				}
				String where = this.primary_key_name + " = ?";
				String[] whereValue = { Integer.toString(id) };
				try {
					DBTableManager.this.db.delete(this.table_name, where, whereValue);
				} catch (Exception ex) {
					MyLog.v(TAG, "MSAGE:" + ex.getStackTrace());
				} finally {
					DBTableManager.this.releaseDB();
				}
			} while (false);
		}

		/** 根据主键更新数据 */
		public void update(int id, Map<String, String> value_map) {
			// Uses the same key filter as delete and overwrites only the columns present in
			// value_map, each as text. Only the update call itself sits in the try whose finally
			// releases the connection.
			DBTableManager.this.getDB();
			do {
				if (DBTableManager.this.db == null) {
					break;
				}
				String where = this.primary_key_name + " = ?";
				String[] whereValue = { Integer.toString(id) };
				ContentValues cv = new ContentValues();
				Iterator<Map.Entry<String, String>> iterator = value_map.entrySet().iterator();
				while (iterator.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry entry = iterator.next();
					cv.put((String) entry.getKey(), (String) entry.getValue());
					Log.v(TAG, "update:" + entry.getKey() + ":" + entry.getValue() + "/t");
				}
				try {
					DBTableManager.this.db.update(this.table_name, cv, where, whereValue);
				} catch (Exception ex) {
					MyLog.v(TAG, "message:" + ex.getStackTrace());
				} finally {
					DBTableManager.this.releaseDB();
				}
			} while (false);
		}

		/**
		 * Returns DISTINCT rows whose key equals rowId, with the cursor already on its first row;
		 * rowId is written into the filter text. The connection stays open for the cursor, and
		 * null comes back when no connection opened or the query threw.
		 */
		public Cursor get(long rowId) throws SQLException {
			Cursor cursor = null;
			DBTableManager.this.getDB();
			do {
				if (DBTableManager.this.db == null) {
					break;
				}
				try {
					cursor = DBTableManager.this.db.query(true, this.table_name, null, this.primary_key_name + "=" + rowId, null, null, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
					}
				} catch (Exception ex) {
					MyLog.v(TAG, "msg:" + ex.getStackTrace());
				}
			} while (false);
			return cursor;
		}
	}

	/**
	 * Null for names missing from TABLE_NAME, for tables with no datacount, and for names with
	 * surrounding spaces, since the map keys are trimmed.
	 */
	public DBTableObject GetTableObject(String table_name) {
		return this.table_map.get(table_name);
	}
	
	/**
	 * Returns the largest create_time, or the largest value of the column named by time_string,
	 * over the table or over rows matching year and month when Utils.isEmpty is false for both.
	 */
	public static int get_db_last_updated_time2(Context context, String table_name, String year, String month, String time_string) {
		int max_value = 0;
		
		DBTableManager table_manager = DBTableManager.get_table_manager_instance(context);
		DBTableManager.DBTableObject db_obj = table_manager.GetTableObject(table_name);
		if (db_obj == null) {
			MyLog.v(TAG, "home_material_item db_obj == null");
			return 0;
		} else {
			String arg_values = "max(create_time)";
			if (null != time_string &&  time_string.length() != 0) {
				arg_values = "max(" + time_string + ")";
			}
			String sql = null;
			Cursor cursor = null;
			if (Utils.isEmpty(year) || Utils.isEmpty(month)) {
				sql = "select " + arg_values + " from " + table_name;
				cursor = db_obj.query(sql, null);
			} else {
				sql = "select  " + arg_values + "  from " + table_name + " where year = ? and month = ?";
				cursor = db_obj.query(sql, new String []{year, month});
			}
			if (cursor == null) {
				MyLog.v(TAG, "cursor == null, sql:" + sql);
				return 0;
			} 
			
			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				cursor.close();
				MyLog.v(TAG, "cursor.getCount() == 0, sql:" + sql);
				return 0;
			}
			try {
				// The aggregate's result column is named after its expression text, so arg_values
				// also serves as the column name, e.g. "max(create_time)". Because max_value
				// starts at 0, a result below 1 returns 0.
				int create_time_index = cursor.getColumnIndex(arg_values);
				int create_value = 0;
				 do {
					create_value = cursor.getInt(create_time_index);
					MyLog.v(TAG, "create_value:" + create_value);
					if ( create_value > max_value) {
						max_value = create_value;
					}
				} while (cursor.moveToNext());
			} catch (Exception ex) {
				MyLog.v(TAG, "MESSAGE:" + ex.getMessage());
			} finally {
				// The cursor is closed here on every path after the empty check; the connection
				// opened by db_obj.query stays open until the next getDB.
				cursor.close();
			}
		}
		return max_value;
	}
	
	/**
	 * Same as get_db_last_updated_time2, but when arg_name is non-empty it filters on that one
	 * column equal to arg_value.
	 */
	public static int get_db_last_updated_time(Context context, String table_name, String arg_name, String arg_value, String time_string) {
		int max_value = 0;
		
		DBTableManager table_manager = DBTableManager.get_table_manager_instance(context);
		DBTableManager.DBTableObject db_obj = table_manager.GetTableObject(table_name);
		if (db_obj == null) {
			MyLog.v(TAG, "home_material_item db_obj == null");
			return 0;
		} else {
			String arg_values = "max(create_time)";
			if (null != time_string &&  time_string.length() != 0) {
				arg_values = "max(" + time_string + ")";
			}
			String sql = null;
			Cursor cursor = null;
			if (null == arg_name || arg_name.length() == 0) {
				sql = "select " + arg_values + " from " + table_name;
				cursor = db_obj.query(sql, null);
			} else {
				// The "+" before the column name is a unary plus in SQL, so the comparison still
				// uses the column's own value, e.g. "where +type = ?".
				sql = "select  " + arg_values + "  from " + table_name + " where +" + arg_name + " = ?";
				cursor = db_obj.query(sql, new String []{arg_value});
			}
			if (cursor == null) {
				MyLog.v(TAG, "cursor == null, sql:" + sql);
				return 0;
			} 
			
			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				cursor.close();
				MyLog.v(TAG, "cursor.getCount() == 0, sql:" + sql);
				return 0;
			}
			try {
				int create_time_index = cursor.getColumnIndex(arg_values);
				int create_value = 0;
				 do {
					create_value = cursor.getInt(create_time_index);
					MyLog.v(TAG, "create_value:" + create_value);
					if ( create_value > max_value) {
						max_value = create_value;
					}
				} while (cursor.moveToNext());
				// The cursor is closed only when the loop finishes without an exception.
				cursor.close();
			} catch (Exception ex) {
				MyLog.v(TAG, "MESSAGE:" + ex.getMessage());
			}
		}
		return max_value;
	}
	
	/**
	 * Runs the caller's SQL; table_name only picks the configured table object that executes it,
	 * and an unconfigured name returns 0. The SQL must select exactly max(create_time) without an
	 * alias, because the value is looked up by that column name.
	 */
	public static int get_db_last_updated_time(Context context, String table_name, String sql, String [] args) {
		int max_value = 0;
		
		DBTableManager table_manager = DBTableManager.get_table_manager_instance(context);
		DBTableManager.DBTableObject db_obj = table_manager.GetTableObject(table_name);
		if (db_obj == null) {
			MyLog.v(TAG, "" + table_name + " db_obj == null");
			return 0;
		} else {
			Cursor cursor = db_obj.query(sql, args);
			if (cursor == null) {
				MyLog.v(TAG, "cursor == null, sql:" + sql);
				return 0;
			} 
			
			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				//仔细斟酌，这里真的是可以这么处理吗？
				//关闭了Cursor的话，其它的同步项怎么办呢？
				cursor.close();
				MyLog.v(TAG, "cursor.getCount() == 0, sql:" + sql);
				return 0;
			}
			try {
				int create_time_index = cursor.getColumnIndex("max(create_time)");
				int create_value = 0;
				 do {
					create_value = cursor.getInt(create_time_index);
					MyLog.v(TAG, "create_value:" + create_value);
					if ( create_value > max_value) {
						max_value = create_value;
					}
				} while (cursor.moveToNext());
				cursor.close();
			} catch (Exception ex) {
				MyLog.v(TAG, "MESSAGE:" + ex.getMessage());
			}
		}
		return max_value;
	}

	/** 获取数据库指定表中的最新索引
	 * @param table_name: 要求表中存在扩展字段 create_time
	 * @return 返回该表中的最大的create_time
	 * */
	public static int get_db_last_updated_time(Context context, String table_name) {
		// Fixed form of the lookup. Without a create_time column the query fails inside
		// db_obj.query, which returns null, so 0 comes back.
		int max_value = 0;
		
		DBTableManager table_manager = DBTableManager.get_table_manager_instance(context);
		DBTableManager.DBTableObject db_obj = table_manager.GetTableObject(table_name);
		if (db_obj == null) {
			MyLog.v(TAG, "home_material_item db_obj == null");
			return 0;
		} else {
			String sql = "select max(create_time)" + " from " + table_name;
			Cursor cursor = db_obj.query(sql, null);
			if (cursor == null) {
				MyLog.v(TAG, "cursor == null, sql:" + sql);
				return 0;
			} 
			
			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				//仔细斟酌，这里真的是可以这么处理吗？
				//关闭了Cursor的话，其它的同步项怎么办呢？
				cursor.close();
				MyLog.v(TAG, "cursor.getCount() == 0, sql:" + sql);
				return 0;
			}
			try {
				int create_time_index = cursor.getColumnIndex("max(create_time)");
				int create_value = 0;
				 do {
					create_value = cursor.getInt(create_time_index);
					MyLog.v(TAG, "create_value:" + create_value);
					if ( create_value > max_value) {
						max_value = create_value;
					}
				} while (cursor.moveToNext());
				cursor.close();
			} catch (Exception ex) {
				MyLog.v(TAG, "MESSAGE:" + ex.getMessage());
			}
		}
		return max_value;
	}
	
	/**
	 * Counts all rows, or the rows where key_name equals key_value when key_name is non-empty.
	 * Unconfigured tables and any error give 0, and the cursor is closed in finally.
	 */
	public static int get_db_count(String table_name, Context context, String key_name, String key_value) {
		int count = 0;
		DBTableManager table_manager = DBTableManager.get_table_manager_instance(context);
		DBTableManager.DBTableObject db_obj = table_manager.GetTableObject(table_name);
		if (db_obj == null) {
			MyLog.v(TAG, "get_db_count(),db_obj == null");
			return 0;
		} else {
			Cursor c = null;
			try {
				String sql;
				if (null != key_name && key_name.length() > 0) {
					sql = "select count(1) from " + table_name + " where " + key_name + " = ? ";
					c = db_obj.query(sql, new String [] {key_value});
				} else {
					sql = "select count(1) from " + table_name;
					c = db_obj.query(sql, null);
				}
				if (c == null) {
					MyLog.v(TAG, "c == null, sql:" + sql + ", key:" + key_name + ", value:" + key_value);
					return 0;
				}
				c.moveToFirst();
				count = c.getInt(c.getColumnIndex("count(1)"));
				MyLog.v(TAG, "get_db_count count:" + count);
			} catch (Exception ex) {
				MyLog.v(TAG, "message:" + ex.getMessage());
				count = 0;
			} finally {
				if (c != null) {
					c.close();
				}
			}

		}
		return count;
	}

	/**　获取数据库中所有的表名
	 * 
	 * @return 表名称列表
	 */
	public String[] GetTableNameList() {
		// Returns the split array itself with untrimmed entries, or null if the INI table list was
		// never read.
		return this.str_table_name_array;
	}

	// 初始化表数据
	private int InitDBTableData() {
		// Reads the INI file once. COMMON_CFG/TABLE_NAME lists the tables, and each table section
		// gives datacount plus entries data1 to dataN. Returns -1 when no reader is available and
		// 0 otherwise. A non-numeric datacount throws NumberFormatException out of here, leaving
		// the tables read so far registered and the rest absent.
		int i = 0, j = 0;
		if (null != this.str_table_name_array) {
			// 已读取过一次，就不在读取了
			return 0;
		}

		ReaderIni reader_ini = ReaderIni.GetInIReader(this.context, MetaData.TABLE_INFO);
		if (reader_ini == null) {
			return -1;
		}
		this.str_table_name_array = reader_ini.getValue("COMMON_CFG", "TABLE_NAME").split(",");
		for (i = 0; i < this.str_table_name_array.length; ++i) {
			Log.v(TAG, "str_table_name_array[" + i + "]:" + this.str_table_name_array[i]);
			String table_name = this.str_table_name_array[i].trim();
			// 单个表的值
			String table_count = reader_ini.getValue(table_name, "datacount");
			Log.v(TAG, "table" + table_name + ",table_count:" + table_count);

			// Tables with no datacount get no DBTableObject, so GetTableObject returns null for
			// them.
			if (table_count == null || table_count.length() == 0) {
				Log.v(TAG, "table_count:" + 0);
				continue;
			}

			String primary_key_name = ""; // 主键
			ArrayList<DBItemInfo> item_list = new ArrayList<DBItemInfo>();
			// The bound is parsed again on each loop check. Entries that are missing or have no
			// comma are skipped.
			for (j = 1; j <= Integer.parseInt(table_count); ++j) {
				String item = reader_ini.getValue(table_name, "data" + j);
				if (null == item) {
					Log.v(TAG, "table" + table_name + ", item == null" + ", data" + j);
					continue;
				}
				int pos = item.indexOf(",");
				if (-1 == pos) {
					Log.v(TAG, "table" + table_name + ",-1 == pos" + ", data" + j);
					continue;
				}
				// 解析
				String table_item_name = item.substring(0, pos);
				String table_item_type = "";
				int key_pos = item.indexOf("#");
				if (-1 == key_pos) {
					table_item_type = item.substring(pos + 1);
				} else {
					table_item_type = item.substring(pos + 1, key_pos);
					String key = item.substring(key_pos + 1);
					if ("key".equals(key)) {
						primary_key_name = table_item_name;
					}
				}

				Log.v(TAG, "table" + table_name + ",table_item_name:" + table_item_name + ",table_item_type:" + table_item_type + ",primary_key_name:" + primary_key_name);

				DBItemInfo dbitem = new DBItemInfo(table_item_name,
						table_item_type);
				item_list.add(dbitem);
			}
			// 生成表格
			DBTableObject tableobject = new DBTableObject(table_name,
					primary_key_name, item_list);
			// A repeated name in TABLE_NAME replaces the earlier object.
			table_map.put(table_name, tableobject);
		}
		return 0;
	}
}
