package com.ixnonia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
	 * Creates an account as the register wizard does (a code for a mobile, then /User/register/); returns the reply's
	 * data (uid, token). The user is a woman born 1990-01-01.
	 */
	protected static JSONObject createUser(String name, String mobile) throws Exception {
		String code = post("/User/requiregeneratorCode/", "mobile", mobile).getString("code");
		JSONObject data = new JSONObject().put("name", name).put("password", "123456").put("gendar", 1).put("birthday", "1990-01-01");
		return post("/User/register/", "invite_content_value", new JSONObject().put("invite_code", code).put("data", data).toString());
	}

	/** Posts one form field to the server's API path (e.g. "/User/register/") and returns the reply's data. */
	protected static JSONObject post(String path, String field, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/index.php?s=" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write((field + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optJSONObject("data");
		}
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
}
