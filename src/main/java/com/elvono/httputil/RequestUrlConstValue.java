/*
 * Builds and serves a static table of request URLs read from the COMMON_CFG section of an INI file
 * named by MetaData.URL_LIST_CONST. InitUrlMap fills UrlConstValue. GetUrl and GetRootUrl look
 * names up and call InitUrlMap first while the table does not exist yet. SetRootUrl replaces the
 * root_site and web_site entries at run time. The map is static state shared by every caller.
 */
package com.elvono.httputil;

import android.content.Context;
import android.util.Log;

import com.elvono.commonUtil.MetaData;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ReaderIni;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class RequestUrlConstValue {
	private static final String TAG = "RequestUrlConstValue";
	public static  Map<String, String> UrlConstValue = null;
	static SoftReference<Map<String, String>> ref = null;
	
	/**
	 * Returns 0 once the table is built, or -1 if the INI reader could not be obtained, in which
	 * case the new map exists but stays empty.
	 */
	public static int InitUrlMap(Context context){
	    int ret_code = 0;
	    UrlConstValue = new HashMap<String, String>();
	    ref = new SoftReference<Map<String, String>> (UrlConstValue);
	    
	    ReaderIni reader_ini = ReaderIni.GetInIReader(context, MetaData.URL_LIST_CONST);
	    
	    if(reader_ini == null){
	    	Log.v(TAG , "reader_ini:"+reader_ini);
	    	return -1;
	    }
	    
	    if (UrlConstValue.size() > 0) {
	    	Log.v(TAG , "UrlConstValue.size() > 0");
	    	return ret_code;
		}
	    
	    // A conn_type other than exactly "http" is only logged; it is still used as the scheme.
	    String conn_type =  reader_ini.getValue("COMMON_CFG", "conn_type");   
	    if(!conn_type.matches("http")) {
	    	Log.v(TAG , "conn_type:"+conn_type);
	    }
	    String root_site = reader_ini.getValue("COMMON_CFG", "root_site");
	    StringBuffer temp_url = new StringBuffer();
	    temp_url.append(conn_type); //http
	    temp_url.append("://");
	    temp_url.append(root_site);
	    UrlConstValue.put("root_site", new String(temp_url));	

	    //############################Get common_header
	    String common_header = reader_ini.getValue("COMMON_CFG", "COMMON_HEADER");  	    

	    //######################Get url list
	    String str_url_list =  reader_ini.getValue("COMMON_CFG", "URL_NAME");
	    // URL_NAME lists entry names joined by #. For "a##b" the split gives a, an empty name and
	    // b, and the empty one is skipped below. Each entry becomes conn_type + :// +
	    // COMMON_HEADER + its own value.
	    String[] str_categorie_name = str_url_list.split("#");
	    
	    for(int i = 0; i < str_categorie_name.length ; i++){
	    	Log.v(TAG , "str_categorie_name["+i+"]:"+str_categorie_name[i]);
	    	String url_name = str_categorie_name[i];
	    	if (url_name.length() == 0){
	    		continue;
	    	}
	       
		    String url_value = reader_ini.getValue("COMMON_CFG", url_name);  
		    StringBuffer url = new StringBuffer();
		    url.append(conn_type);
		    url.append("://");
		    url.append(common_header);
		    url.append(url_value);
		    Log.v(TAG , "url:"+url);
		    UrlConstValue.put(url_name, new String(url));
		}
		return ret_code;
	}
	
	/**
	 * Only keys already present are replaced; no new key is added, and the same url goes into both
	 * root_site and web_site.
	 */
	public static void SetRootUrl(String url){
		if(UrlConstValue.containsKey("root_site") ){
			String value = UrlConstValue.get("root_site");
			if(!value.equals(url)){
				MyLog.v(TAG, "old:"+value+",url:"+url);
				UrlConstValue.remove("root_site");
				UrlConstValue.put("root_site", url);
			};
		} 
		
		if(UrlConstValue.containsKey("web_site") ){
			String value = UrlConstValue.get("web_site");
			if(!value.equals(url)){
				MyLog.v(TAG, "old:"+value+",url:"+url);
				UrlConstValue.remove("web_site");
				UrlConstValue.put("web_site", url);
			};
		} 
   	} 
	
	
	/**
	 * Builds the table on first use and returns null for a name it does not hold.
	 */
	public static String GetRootUrl(Context context, String url_name){
		if(ref == null){
			MyLog.v(TAG, "GetRootUrl ref == null");
			if(UrlConstValue == null) {
				InitUrlMap(context);
			}
			
			return UrlConstValue.get(url_name);
		}
		
		if(UrlConstValue == null) {
			InitUrlMap(context);
		}
		
		return UrlConstValue.get(url_name);
   	} 
	
	/**
	 * Builds the table only while ref is still null; once InitUrlMap has run, lookups go straight
	 * to the map.
	 */
	public static String GetUrl(Context context, String url_name){
		if(ref == null){
			MyLog.v(TAG, "GetUrl ref == null");

			if(UrlConstValue == null) {
				InitUrlMap(context);
			}
			
			return UrlConstValue.get(url_name);
		}
		
		MyLog.v(TAG, "ref != null");

		return UrlConstValue.get(url_name);
   	} 


}
