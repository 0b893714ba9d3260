/*
 * Opens the app's SQLite database and builds its schema from SQL script files read through
 * MetaData. onCreate runs the create script, and onUpgrade runs the delete script and then the
 * create script, so any version change rebuilds every table from scratch.
 */
package com.elvono.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elvono.commonUtil.MetaData;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "TAG_SQL_HELPER";
	private Context context = null;
	
	/**
	 * The version string must parse as an integer, or Integer.parseInt throws
	 * NumberFormatException before the helper exists.
	 */
	public DBHelper(Context context, String name, String version) {
		super(context, name, null, Integer.parseInt(version));
    	this.context = context;

    }
	
	/**
	 * Runs each statement of the named script in list order. If the script could not be read,
	 * nothing runs and only a log line is written.
	 */
	private void ExecuteSqlScript(SQLiteDatabase db, String script_name){
		ArrayList<String> str_sql_list =  MetaData.ReadSQLScript(script_name, context);
		if(str_sql_list == null){
			Log.v(TAG,"str_sql_list is null");
			return;
		} else {
			int i =0;
			for(i=0; i < str_sql_list.size(); i++){
				String sql = str_sql_list.get(i);
				db.execSQL(sql);
				Log.v(TAG,"sql is "+sql); 
			}
		}
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {
       //创建数据表
		ExecuteSqlScript(db, MetaData.CREATE_SQL);
    }

	@Override
	public void onOpen(SQLiteDatabase db) {
	    super.onOpen(db);
	};
	
	private void DeleteTable(SQLiteDatabase db){
		ExecuteSqlScript(db, MetaData.DELETE_SQL);
	}
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			Log.v(TAG,"DeleteTable ");
			DeleteTable(db);
		} catch (Exception e){
			Log.v(TAG,"DeleteTable err:"+e.getMessage());
			// Thrown on, so the upgrade's transaction is rolled back rather than committed half done.
			throw e;
		}
    	try{
        	onCreate(db);
    	}catch(Exception e){
    		Log.v(TAG,"onCreate, err:"+e.getMessage());
    		throw e;
    	}
    }

}
