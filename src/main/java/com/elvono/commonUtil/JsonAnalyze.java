/*
 * Parses server JSON replies with org.json. GetHeaderInfo copies count, size and time from the
 * "head" object into a WebHeaderInfo. analyzeJson rejects any reply whose err_code is not 0.
 * Otherwise it passes each element of the "data" array to a caller-supplied AnalyzeJson, which
 * turns it into a string map.
 */
package com.elvono.commonUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonAnalyze {
    private final static String TAG = "JsonAnalyze";

    public static WebHeaderInfo GetHeaderInfo(String result)
    {
        // This object is returned even when the input is null or invalid. If parsing fails
        // partway, the fields read before the failure keep their parsed values.
        WebHeaderInfo head = new WebHeaderInfo();
        if (result == null)
        {
            MyLog.v(TAG, "[GetHeaderInfo]result == null");
        }
        else  {
            try {
                JSONObject mJsonObject = new JSONObject(result);
                JSONObject mobj = mJsonObject.getJSONObject("head");

                head.count = mobj.getInt("count");
                head.size = mobj.getInt("size");
                head.time = mobj.getInt("time");

                MyLog.v(TAG, "[GetHeaderInfo] msg:" + head.count
                        + ",size:" + head.size
                        + ",time:" + head.time);
            }
            catch (Exception e) {
                MyLog.v(TAG, "[GetHeaderInfo] message" + e.getMessage());
                e.printStackTrace();
            }
        }
        return head;
    }
	
	
	/**
	 * Returns null for null input, a non-zero err_code or any parse error. Returns an empty list
	 * when "data" is empty or analyze_object is null. Otherwise returns the non-null maps in array
	 * order.
	 */
	public static ArrayList<Map<String, String>> analyzeJson(String result, AnalyzeJson analyze_object)
	{
		ArrayList<Map<String, String> > list = null;
		if (result == null)
		{
			MyLog.v(TAG, "[analyticJson] result=null");
		}
		else  {
			try {
		    	list = new ArrayList<Map<String, String> >();
                JSONObject mJsonObject = new JSONObject(result);

                // If err_code is missing, a JSONException is thrown and caught below, so the
                // result is null.
                if( mJsonObject.getInt("err_code") != 0 ) {
                    MyLog.v(TAG, "[analyticJson] errorcode:" + mJsonObject.getInt("err_code")
                            + ",message:" + mJsonObject.getString("err_msg"));

                    return null;
                }

		    	JSONArray  mJsonArray = mJsonObject.getJSONArray("data");
		    	for (int i = 0 ;i<mJsonArray.length(); i++)
		    	{
		    		// An element that is not an object makes this cast throw. The catch then
		    		// discards the whole list, not just that element.
		    		JSONObject jo = (JSONObject)mJsonArray.opt(i);

                    if (null != analyze_object)
                    {
                        Map<String, String> item = analyze_object.GetAnalyzeObject(jo);
                        // A mapper can skip an element by returning null.
                        if (null != item) {
                            list.add(item);
                        }
                    }
		    	}
		    	MyLog.v(TAG, "[analyticJson] length:"+list.size());
	    	 }
	    	 catch ( Exception e) {
	    		e.printStackTrace();
	    		list = null;
	    		
	    	 }	    	
		}
		return list;
	}
	
	public interface AnalyzeJson
	{
		/* get map info from json */
		public Map<String,String> GetAnalyzeObject(JSONObject jo);
	}
}
