package com.ixnonia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Base of the app's tests: the server stand-in runs with its seed data, and the user starts as a guest. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetState() {
		StubServer.reset();
		UserBasicInfo user = UserBasicInfo.getInstance();
		user.resetUserInfo();
		user.saveUserBasicInfo();
		user.loadUserBasicInfo();
	}

	/** Logs in through the server's login call and stores the token and uid as LoginActivity does. */
	protected static void signIn(String name, String password) throws Exception {
		InputStream in = new URL("http://api.example/index.php?s=/User/login/name/" + name + "/password/" + password).openStream();
		JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
		in.close();
		UserBasicInfo user = UserBasicInfo.getInstance();
		user.token = data.getString("token");
		user.uid = data.getString("uid");
		user.isLogin = true;
		user.saveUserBasicInfo();
	}

	/**
	 * One API call as the named user (password 123456), posted the way HttpUtil posts it, e.g.
	 * call("zimo", "Story", 1000, "{content:'...'}"); returns the whole reply.
	 */
	protected static JSONObject call(String name, String area, int code, String data) throws Exception {
		InputStream in = new URL("http://api.example/index.php?s=/User/login/name/" + name + "/password/123456").openStream();
		JSONObject me = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
		in.close();
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/index.php?s=/" + area + "/request/token/"
				+ me.getString("token") + "/uid/" + me.getString("uid")).openConnection();
		c.setDoOutput(true);
		String body = new JSONObject().put("request_code", code).put("data", new JSONObject(data)).toString();
		c.getOutputStream().write(("request_data=" + URLEncoder.encode(body, "UTF-8")).getBytes("UTF-8"));
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive on it), or fails after 15 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", condition.call());
	}

	/** The next activity the given one started, or null. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The texts of the views with the given ids under root, joined by spaces. */
	protected static String texts(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			s.append(s.length() > 0 ? " " : "").append(text(root, id));
		}
		return s.toString();
	}

	/** The given fields of each record in a table of the server, as fields() joins them, sorted. */
	protected static String rows(String table, String... names) throws Exception {
		List<String> rows = new ArrayList<String>();
		JSONArray a = StubServer.table(table);
		for (int i = 0; i < a.length(); i++) {
			rows.add(fields(a.getJSONObject(i), names));
		}
		Collections.sort(rows);
		return rows.toString();
	}

	/** The given fields of a record the server holds, joined by spaces. */
	protected static String fields(JSONObject record, String... names) {
		StringBuilder s = new StringBuilder();
		for (String name : names) {
			s.append(s.length() > 0 ? " " : "").append(record.opt(name));
		}
		return s.toString();
	}
}
