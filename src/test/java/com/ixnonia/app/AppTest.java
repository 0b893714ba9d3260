package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import star.yx.tabview.MainActivity;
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
		JSONObject data = login(name, password);
		UserBasicInfo user = UserBasicInfo.getInstance();
		user.token = data.getString("token");
		user.uid = data.getString("uid");
		user.isLogin = true;
		user.saveUserBasicInfo();
	}

	/** Logs the current user out on the server, as another phone would: the app's token is refused from then on. */
	protected static void signOutElsewhere() throws Exception {
		UserBasicInfo user = UserBasicInfo.getInstance();
		post("/User/loginout/token/" + user.token + "/uid/" + user.uid, "x", "");
	}

	/**
	 * One API call as the named user (password 123456), posted the way HttpUtil posts it, e.g.
	 * call("zimo", "Story", 1000, "{content:'...'}"); returns the whole reply.
	 */
	protected static JSONObject call(String name, String area, int code, String data) throws Exception {
		JSONObject me = login(name, "123456");
		String body = new JSONObject().put("request_code", code).put("data", new JSONObject(data)).toString();
		return post("/" + area + "/request/token/" + me.getString("token") + "/uid/" + me.getString("uid"), "request_data", body);
	}

	/** The data (token, uid) of the server's reply to a login with this name and password. */
	private static JSONObject login(String name, String password) throws Exception {
		InputStream in = new URL("http://api.example/index.php?s=/User/login/name/" + name + "/password/" + password).openStream();
		JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
		in.close();
		return data;
	}

	/** How many replies were given status 500 since the server last began to fail. */
	protected static final AtomicInteger failedReplies = new AtomicInteger();
	/** Gives every reply the app's HTTP client receives status 500, as a failing server would. */
	private static final HttpResponseInterceptor STATUS_500 = (response, context) -> {
		failedReplies.incrementAndGet();
		response.setStatusCode(500);
	};
	/** The client HttpUtil uses while the server fails, held so that HttpUtil keeps using it. */
	private static AsyncHttpClient failingClient;

	/** Whether the server fails (each reply of status 500) for the app's requests from now on. */
	protected static void serverFails(boolean fails) throws Exception {
		Method instance = HttpUtil.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		AsyncHttpClient client = (AsyncHttpClient) instance.invoke(null);
		((DefaultHttpClient) client.getHttpClient()).removeResponseInterceptorByClass(STATUS_500.getClass());
		if (fails) {
			failedReplies.set(0);
			((DefaultHttpClient) client.getHttpClient()).addResponseInterceptor(STATUS_500);
		}
		failingClient = fails ? client : null;
	}

	/** Runs the main looper for half a second, so that replies on their way arrive and what they start runs. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** How many error dialogs (SweetAlertDialog) have been shown. */
	protected static long errorDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SweetAlertDialog).count();
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive on it), or fails after 15 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (RuntimeException notYet) {
				// what the condition reads may not be there yet; the last try below reports it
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

	/** Whether a view under root that is shown has the text (or contains it). */
	protected static boolean shows(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view.isShown()) {
				return true;
			}
		}
		return false;
	}

	/** The message of the dialog shown last (SweetAlertDialog's content text), or null when none shows. */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		View content = d == null || !d.isShowing() ? null : d.findViewById(R.id.content_text);
		return content == null ? null : ((TextView) content).getText().toString();
	}

	/** Whether the app's progress dialog (ProgressDiaglog) shows. */
	protected static boolean spinnerShows() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDiaglog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Taps the row titled so in the context menu (ContextMenuDialogFragment) the activity shows. */
	protected static void clickMenuRow(FragmentActivity activity, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> rows = new ArrayList<View>();
		activity.getSupportFragmentManager().findFragmentByTag(com.yalantis.contextmenu.lib.ContextMenuDialogFragment.TAG)
				.getView().findViewsWithText(rows, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		rows.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps tab i (0 home, 1 discover, 2 messages, 3 me) of a main screen's tab bar. */
	protected static void tab(Activity host, int i) {
		GridView tabs = (GridView) host.findViewById(R.id.gvTopBar);
		tabs.performItemClick(tabs.getChildAt(i), i, i);
	}

	/** The main screen as the launcher opens it, switched to tab i. */
	protected static MainActivity mainTab(int i) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		tab(main, i);
		return main;
	}

	/** Picks "相册选取" in the picture dialog shown last and answers the gallery as pickPhoto does. */
	protected static void choosePhoto(Activity activity) throws Exception {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pickPhoto(activity);
	}

	/** Answers the gallery pick the activity started with a new 300x200 picture file. */
	protected static void pickPhoto(Activity activity) throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFFC85078);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent pick = started(activity);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the screens take the pick 50 ms later
	}

	/** The intent as the started activity gets it: written to a parcel and read back, as the system does. */
	protected static Intent delivered(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Posts one form field to the server (path after "index.php?s=") and returns its JSON reply. */
	protected static JSONObject post(String path, String field, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/index.php?s=" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write((field + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * Creates an account as the register wizard does (a code for a mobile, then /User/register/); returns the reply's
	 * data (uid, token). The user is a woman born 1990-01-01.
	 */
	protected static JSONObject createUser(String name, String mobile) throws Exception {
		String code = post("/User/requiregeneratorCode/", "mobile", mobile).getJSONObject("data").getString("code");
		JSONObject user = new JSONObject().put("name", name).put("password", "123456").put("gendar", 1)
				.put("birthday", "1990-01-01").put("signnote", "hi").put("keynote", "码农");
		return post("/User/register/", "invite_content_value",
				new JSONObject().put("invite_code", code).put("data", user).toString()).getJSONObject("data");
	}
}
