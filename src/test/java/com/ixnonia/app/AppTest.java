package com.ixnonia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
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

	/** The message of the dialog shown last (SweetAlertDialog's content text), or null when none shows. */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		View content = d == null || !d.isShowing() ? null : d.findViewById(R.id.content_text);
		return content == null ? null : ((TextView) content).getText().toString();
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
}
