/*
 * Sends the app's requests to one API host through a single shared AsyncHttpClient. Each URL is
 * built as HOME_URL plus an endpoint path plus slash-separated key/value path segments such as
 * /token/…/uid/…. Most calls read the session token and uid from the UserBasicInfo singleton, so
 * those fields must be set before the per-user requests run. Responses go straight to the caller's
 * TextHttpResponseHandler; only getToken parses its own reply, caching an upload token in
 * tokenMap. The two file helpers save JSON text to the app's private storage and read it back.
 */
package com.elvono.httputil;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.elvono.commonUtil.MyLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	static String TAG="HttpUtil";
	public static final String FILE_HOST_SITE = "http://files.example/";

	/**
	 * Values of the err_code field in server replies; SUCCESS (0) is the only one checked here, in
	 * getToken.
	 */
	public final static int SUCCESS = 0;
	public final static int LR_API_INVITE_CODE_ERROR = 10000;
	public final static int LR_API_TOKEN_ERROR = 10001;
	public final static int LR_API_USER_ERROR = 10002;
	public final static int LR_API_DB_ERROR = 10003;
	public final static int LR_API_INVILID_PARM_ERROR = 10004;
	public final static int LR_API_NO_GIFT_ERROR = 10005;
	public final static int LR_API_NO_MESSAGE_ERROR = 10006;
	public final static int LR_API_USERNAME_DUPLICATE_ERROR = 10007;

	/**
	 * Base address; each endpoint path is appended directly, so a login request starts with
	 * HOME_URL followed by /User/login/.
	 */
	final static String HOME_URL = "http://api.example/index.php?s=";
	final static String UPLOAD_TOKEN = "/Index/getToken/";
	
    /**
     * 用户请求
     */
	final static String USER_REQUEST = "/User/request/";

    /**
     * 时间线请求接口
     */
	final static String TIME_LINE_REQUEST = "/Timeline/request/";

    /**
     * 动态请求
     */
	final static String STORY_REQUEST = "/Story/request/";

    /**
     * 约会请求
     */
	final static String DATE_REQUEST = "/Date/request/";
	
    /**
     * 聊天请求
     */
	final static String TALK_REQUEST = "/Talk/request/";


	final static String REQUIRE_INVITE_CODE = "/User/requiregeneratorCode/";

	final static String REGISTER_URL = "/User/register/";
	final static String MODIFY_USER_ATTR_URL = "/User/modifyUserAttr/";

	final static String LOGIN_URL = "/User/login/";
	final static String LOGINOUT_URL = "/User/loginout/";

	final static String SEARCH_USER_URL = "/Search/searchMobile/";
	
	/**
	 * Held weakly, so the client can be garbage collected between requests; getInstance creates a
	 * fresh one whenever the reference has been cleared.
	 */
	private static WeakReference<AsyncHttpClient> clintWeakRefreence;

	/**
	 * Maps the fetch time in epoch seconds, as a decimal string, to the upload token. onSuccess
	 * clears it before each insert, so it holds at most one entry.
	 */
	static Map<String, String> tokenMap = new HashMap<String, String>();
	
	/**
	 * Synchronized so two threads cannot each build a client at the same moment. The timeouts and
	 * redirect setting that each request method applies go onto this shared instance, so they
	 * affect every request that follows.
	 */
	private static synchronized AsyncHttpClient getInstance() {
		if(clintWeakRefreence == null){
			clintWeakRefreence = new WeakReference<AsyncHttpClient>(new AsyncHttpClient());
		} else {
			AsyncHttpClient client_temp = clintWeakRefreence.get();
			if(client_temp == null){
				clintWeakRefreence = new WeakReference<AsyncHttpClient>(new AsyncHttpClient());
			}
		}
		
		return clintWeakRefreence.get();
	}
	
	/**
	 * Returns the cached token when it was fetched less than 7200 seconds ago; for example, a
	 * token stored at 1000 is returned while the clock reads below 8200. Otherwise it starts an
	 * asynchronous fetch and returns the empty string at once. The new token only becomes visible
	 * to a later call, after onSuccess has stored it. The file_name argument is sent only on that
	 * fetch.
	 */
	public static String getToken(String file_name){
		String token_file_name = "";
		
		Set<String> keys=tokenMap.keySet();
		Iterator<String> it=keys.iterator();  
		while(it.hasNext()){
			String token_time = it.next();

			// Keys are whole seconds, so they fit Integer.valueOf; a key that is not a number
			// would throw NumberFormatException.
			long last_update_time = Integer.valueOf(token_time);
			
            long now = System.currentTimeMillis() / 1000;
            // 缓存的 token 在 7200 秒内有效
	    	if (last_update_time + 7200 > now){
				return tokenMap.get(token_time);
	        }
		}
		RequestParams parms = new RequestParams("file_name",file_name);
		
		AsyncHttpClient client = getInstance();
		if(client == null){
			return token_file_name;
		}
		client.post(HOME_URL + UPLOAD_TOKEN, parms,new TextHttpResponseHandler() {        	
	        @Override
	        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { 
	        }
	        
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, String responseString) {
	        	try {
            		JSONObject message_body = new JSONObject(responseString);
					// Any non-zero err_code leaves the cache as it was, so an expired token keeps
					// causing a new request on each call.
					if(message_body.getInt("err_code") != SUCCESS){
						MyLog.v(TAG,"[analyticJson] errorcode:"+message_body.getInt("err_code")+",message:"+message_body.getString("err_msg"));
						return;
					}
			        JSONObject data =  message_body.getJSONObject("data");
			        if(!data.isNull("token")){
                        String token = data.getString("token");
                        // Clearing first drops the previous token, so the loop above only ever
                        // sees the newest timestamp.
                        tokenMap.clear();
                        tokenMap.put(String.valueOf((System.currentTimeMillis() / 1000)), token);
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}

	        	return;
			}
		});

		return token_file_name;
	}

	/**
	 * Wraps the invite code and a nested data object of profile fields into one JSON string, sent
	 * as the invite_content_value form field; the same image URL fills both avatar sizes. If
	 * building the JSON fails, the method returns without sending, so the handler is never called.
	 */
	public static void register(UserBasicInfo userinfo, TextHttpResponseHandler response_handler){
		JSONObject message_body=new JSONObject();
		
		try {
			message_body.put("invite_code", userinfo.userInviteCode);
			JSONObject register_userinfo = new JSONObject();
			register_userinfo.put("name", userinfo.userName);
			register_userinfo.put("password", userinfo.userPasswd);
			register_userinfo.put("avatar_small", userinfo.userHeaderImageUrl);
			register_userinfo.put("avatar_normal", userinfo.userHeaderImageUrl);
			register_userinfo.put("signnote", userinfo.userSignname);
			register_userinfo.put("gendar", userinfo.userGender);
			register_userinfo.put("birthday", userinfo.userBirthday);
			register_userinfo.put("keynote", userinfo.userKeynote);

			message_body.put("data", register_userinfo);
			
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "register message error.");
			return;
		}
		String request_data = message_body.toString();
		
		RequestParams parms = new RequestParams("invite_content_value", request_data);
		AsyncHttpClient client = getInstance();
		// Connect timeout 10 s, response timeout 30 s, redirects off; each request method repeats
		// these settings on the shared client.
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);
		client.post(HOME_URL + REGISTER_URL, parms, response_handler);
	}

	/**
	 * Credentials travel in the URL path, not the body. For name "ann" and password "pw" the URL
	 * is HOME_URL + /User/login//name/ann/password/pw, with each part trimmed and percent-encoded
	 * by Uri.encode. With a null name nothing is sent and the handler is never called.
	 */
	public static void login(UserBasicInfo userinfo, TextHttpResponseHandler response_handler){
		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(LOGIN_URL);
		require_url.append("/name/");

		if (null == userinfo.userName) {
			Log.d("err:", "user name is null");
		} else {
			require_url.append(Uri.encode(userinfo.userName.trim()));
			require_url.append("/password/");
			require_url.append(Uri.encode(userinfo.userPasswd.trim()));

			client.post(	require_url.toString(),
							null,
							response_handler);
		}
	}

	/**
	 * Sends the current token and uid from UserBasicInfo as path segments and posts no body.
	 */
	public static void loginOut(TextHttpResponseHandler response_handler){
		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		client.post( HOME_URL + LOGINOUT_URL + "/token/" + UserBasicInfo.getInstance().token + "/uid/" + UserBasicInfo.getInstance().uid,
				null,
				response_handler);
	}

	/**
	 * Sends one attribute as {"invite_code":"1001","data":{attr_name:attr_value}} in the user_attr
	 * form field, to a URL that carries the session token and uid.
	 */
	public static void modifyAttr(String attr_name, String attr_value, TextHttpResponseHandler response_handler){
		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(MODIFY_USER_ATTR_URL);
		require_url.append("/token/");
		require_url.append(UserBasicInfo.getInstance().token);
		require_url.append("/uid/");
		require_url.append(UserBasicInfo.getInstance().uid);

		JSONObject message_body=new JSONObject();
		try {
			message_body.put("invite_code", "1001");

			JSONObject register_userinfo = new JSONObject();
			register_userinfo.put(attr_name, attr_value);

			message_body.put("data", register_userinfo);

		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "register message error.");
			return;
		}

		RequestParams parms = new RequestParams("user_attr", message_body.toString());

		MyLog.v(TAG, "modifyAttr, require, url:" + HOME_URL + MODIFY_USER_ATTR_URL + ", user_attr:" + message_body.toString());
		client.post(require_url.toString(),
					parms,
					response_handler);
	}

	/**
	 * The page number goes in the path after token and uid, as in /page/2, while the search text
	 * goes in the key_word form field rather than the path.
	 */
	public static void searchUser(String search_value, int search_page, TextHttpResponseHandler response_handler){
		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(SEARCH_USER_URL);
		require_url.append("/token/");
		require_url.append(UserBasicInfo.getInstance().token);
		require_url.append("/uid/");
		require_url.append(UserBasicInfo.getInstance().uid);

		require_url.append("/page/");
		require_url.append(String.valueOf(search_page));

		RequestParams parms = new RequestParams("key_word", search_value);

		MyLog.v(TAG, "searchUser, require, url:" + HOME_URL + SEARCH_USER_URL + ", search_value:" + search_value);
		client.post(require_url.toString(),
				parms,
				response_handler);
	}

	/**
	 * Posts the mobile number as the mobile form field; it reads no session fields from
	 * UserBasicInfo.
	 */
	public static void acquireInviteCode(String mobile_number, TextHttpResponseHandler response_handler){

		RequestParams parms = new RequestParams("mobile", mobile_number);
		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);
		client.post(HOME_URL + REQUIRE_INVITE_CODE, parms, response_handler);

	}

	/**
	 * Posts caller-built JSON as the request_data form field to the user endpoint, with token and
	 * uid in the path. The four methods below follow the same steps for the timeline, story, date
	 * and talk endpoints. If UserBasicInfo.getInstance() returns null, the request is dropped and
	 * the handler is never called.
	 */
	public static void doUserRequest(String json, TextHttpResponseHandler response_handler){
		RequestParams parms = new RequestParams("request_data", json);

		if(UserBasicInfo.getInstance() == null)
		{
			MyLog.v(TAG, "UserBasicInfo.getInstance() == null.");
			return;
		}

		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(USER_REQUEST);
		require_url.append("/token/");
		require_url.append(UserBasicInfo.getInstance().token);
		require_url.append("/uid/");
		require_url.append(UserBasicInfo.getInstance().uid);
		MyLog.v(TAG, "UserBasicInfo, require, url:" + HOME_URL + USER_REQUEST + ", json:" + json);
		client.post(require_url.toString(), parms, response_handler);
	}

	/**
	 * Same steps as doUserRequest, aimed at TIME_LINE_REQUEST.
	 */
	public static void doUserTimeLineRequest(String json, TextHttpResponseHandler response_handler){
		RequestParams parms = new RequestParams("request_data", json);

		if(UserBasicInfo.getInstance() == null)
		{
			MyLog.v(TAG, "UserBasicInfo.getInstance() == null.");
			return;
		}

		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(TIME_LINE_REQUEST);

		require_url.append("/token/");
		require_url.append(UserBasicInfo.getInstance().token);
		require_url.append("/uid/");
		require_url.append(UserBasicInfo.getInstance().uid);
		MyLog.v(TAG, "doUserTimeLineRequest, require, url:" + HOME_URL + TIME_LINE_REQUEST + ", json:" + json);
		client.post(require_url.toString(), parms, response_handler);
	}

	/**
	 * Same steps as doUserRequest, aimed at STORY_REQUEST.
	 */
	public static void doUserStoryRequest(String json, TextHttpResponseHandler response_handler){
		RequestParams parms = new RequestParams("request_data", json);

		if(UserBasicInfo.getInstance() == null)
		{
			MyLog.v(TAG, "UserBasicInfo.getInstance() == null.");
			return;
		}

		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);


		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(STORY_REQUEST);

		require_url.append("/token/");
		require_url.append(UserBasicInfo.getInstance().token);
		require_url.append("/uid/");
		require_url.append(UserBasicInfo.getInstance().uid);
		MyLog.v(TAG, "doUserStoryRequest, require, url:" + HOME_URL + STORY_REQUEST + ", json:" + json);
		client.post(require_url.toString(), parms, response_handler);
	}


	/**
	 * Same steps as doUserRequest, aimed at DATE_REQUEST.
	 */
	public static void doUserDateRequest(String json, TextHttpResponseHandler response_handler){
		RequestParams parms = new RequestParams("request_data", json);

		if(UserBasicInfo.getInstance() == null)
		{
			MyLog.v(TAG, "UserBasicInfo.getInstance() == null.");
			return;
		}

		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(DATE_REQUEST);

		require_url.append("/token/");
		require_url.append(UserBasicInfo.getInstance().token);
		require_url.append("/uid/");
		require_url.append(UserBasicInfo.getInstance().uid);
		MyLog.v(TAG, "doUserDateRequest, require, url:" + HOME_URL + DATE_REQUEST + ", json:" + json);
		client.post(require_url.toString(), parms, response_handler);
	}

	/**
	 * Same steps as doUserRequest, aimed at TALK_REQUEST.
	 */
	public static void doUserTalkRequest(String json, TextHttpResponseHandler response_handler){
		RequestParams parms = new RequestParams("request_data", json);

		if(UserBasicInfo.getInstance() == null)
		{
			MyLog.v(TAG, "UserBasicInfo.getInstance() == null.");
			return;
		}

		AsyncHttpClient client = getInstance();
		client.setConnectTimeout(10000);
		client.setResponseTimeout(30000);
		client.setEnableRedirects(false);

		StringBuilder require_url = new StringBuilder();
		require_url.append(HOME_URL);
		require_url.append(TALK_REQUEST);

		require_url.append("/token/");
		require_url.append(UserBasicInfo.getInstance().token);
		require_url.append("/uid/");
		require_url.append(UserBasicInfo.getInstance().uid);
		MyLog.v(TAG, "doUserTalkRequest, require, url:" + HOME_URL + TALK_REQUEST + ", json:" + json);
		client.post(require_url.toString(), parms, response_handler);
	}

	/**
	 * Writes the string as one file in the app's private files directory, deleting any existing
	 * file of that name first. getBytes uses the platform default charset, which on Android is
	 * UTF-8, matching the reader in loadJsonFromFile. Any failure is swallowed, so the caller
	 * cannot tell whether the write happened.
	 */
	public static void saveToFile(Context context, String filename, String json_value){
		FileOutputStream out = null;
		try {
			File dir = context.getFilesDir();

			File out_file = new File(dir, filename);

			if (out_file.isFile()) {
				out_file.delete();
			}
			out = context.openFileOutput(filename ,Context.MODE_PRIVATE);
			out.write(json_value.getBytes());
		} catch (Exception e) {
		} finally {
			try {
				if(out != null){
					out.close();
				}
			} catch (Exception ee) {
			}
		}
	}



	/**
	 * Reads the named private file as UTF-8 and joins its lines without newline characters. A
	 * missing file or a read error yields whatever was read so far, which is the empty string when
	 * the file cannot be opened.
	 */
	public static String loadJsonFromFile(Context context, String filename ){
		FileInputStream in = null;
		
		StringBuilder result = new StringBuilder();;
		try {
			String encode = "utf-8";
			in = context.openFileInput(filename);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, encode));
			String line = "";
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
		} catch (Exception e) {
		} finally {
			try {
				if(in != null){
					in.close();
				}
			} catch (Exception ee) {
			}
		}
		return result.toString();
	}
}
