/*
 * Robolectric tests of the profile screen, both for another user and for the signed-in user's own
 * profile. They cover its fields, its timeline and answers tabs, the action-bar menu, edits,
 * caching and recreation. Screens are built from the Intents an earlier screen started, passed
 * through delivered. Rows are checked as a user sees them, by collecting the visible texts of a
 * freshly built row view. Server effects are checked in StubServer's tables and user records,
 * after flows of row tap, dialog and answer.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.httputil.ACache;
import com.elvono.httputil.HttpUtil;
import com.ixnonia.app.activity.GalleryShowActivity;
import com.ixnonia.app.activity.MessageDetailUserActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.view.PersonalTalkUFragment;
import com.ixnonia.app.view.PersonalTimeLineFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import star.yx.tabview.MainActivity;
import stubserver.StubServer;

/** Issue 8.1-8.3: a user's profile, its menu for another user, and my own profile's menu and edits. */
public class ProfileTest extends AppTest {
	/**
	 * The prefix that uploaded image URLs get on the stub server; the rest of such a URL names the
	 * stored file.
	 */
	private static final String CDN = "http://7xiava.com1.z0.glb.clouddn.com/";

	/**
	 * Waiting for the user name is what marks the profile reply as applied; until then the rows
	 * are not the user's.
	 */
	private static PersonalActivity open(Intent intent, String name) throws Exception {
		PersonalActivity profile = Robolectric.buildActivity(PersonalActivity.class, delivered(intent)).setup().get();
		waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.tv_user_name).equals(name));
		return profile;
	}

	private static PersonalActivity open(String uid, String name) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class).putExtra("uid", uid), name);
	}

	/** The texts of row position of the list as the user sees it there. */
	private static String row(ListView list, int position) {
		ArrayList<String> texts = new ArrayList<String>();
		collect(list.getAdapter().getView(position, null, list), texts);
		return texts.toString();
	}

	/**
	 * Only the TextView's own visibility is checked, so text inside a hidden ViewGroup is still
	 * collected.
	 */
	private static void collect(View view, ArrayList<String> texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void menu(PersonalActivity profile, String title) {
		// The action-bar button tagged 2 opens the menu; the row is then picked by its title.
		profile.findViewById(R.id.actionbar).findViewWithTag(2).performClick();
		clickMenuRow(profile, title);
	}

	private static Intent startedLater(PersonalActivity profile) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the menu starts screens 100 ms later
		return delivered(started(profile));
	}

	@Test
	public void viewUserFromHomeRowWithProfileTimelineAndTalkTabs() throws Exception {
		// Logs in directly to get that user's token, then posts a timeline entry with an image as
		// uid 39.
		JSONObject xiaoyu = post("/User/login/name/xiaoyu/password/123456", "x", "").getJSONObject("data");
		post("/Timeline/request/token/" + xiaoyu.getString("token") + "/uid/39", "request_data", new JSONObject()
				.put("request_code", 1000).put("data", new JSONObject().put("content", "西湖边的早晨")
						.put("image_0", "http://images.example/seed/t1.png")).toString());
		signIn("zimo", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		ListView home = (ListView) main.findViewById(R.id.home_list);
		waitUntil(() -> home.getAdapter() != null && home.getAdapter().getCount() > 1);
		// Scans from position 1 and clicks the row whose user is uid 39.
		for (int i = 1; i < home.getAdapter().getCount(); i++) {
			if ("39".equals(((UserBasicInfo) home.getItemAtPosition(i)).uid)) {
				home.performItemClick(null, i, 0);
			}
		}
		PersonalActivity profile = open(started(main), "xiaoyu");
		assertEquals("女", text(profile.getWindow().getDecorView(), R.id.tv_user_gendar));
		assertEquals(View.GONE, profile.findViewById(R.id.start_call).getVisibility()); // VoIP stays unwired

		ListView rows = (ListView) profile.findViewById(R.id.profile_list);
		// Each checked row gives a label and its value; positions 1, 3, 19 and 20 are fixed by the
		// profile layout's order.
		assertEquals("[真实姓名, 林晓雨]", row(rows, 1));
		assertEquals("[生活城市, 杭州]", row(rows, 3));
		assertEquals("[爱好, 读书、瑜伽]", row(rows, 19));
		assertEquals("[理想的另一半, 温和、有责任心]", row(rows, 20));

		profile.findViewById(R.id.tv_personal_tab_active).performClick();
		ListView timeline = (ListView) profile.findViewById(R.id.timeline_list);
		waitUntil(() -> timeline.getAdapter().getCount() == 1);
		assertTrue(row(timeline, 0), row(timeline, 0).contains("西湖边的早晨"));
		// Tapping the timeline entry opens the gallery, which shows the entry's text.
		timeline.performItemClick(null, 0, 0);
		GalleryShowActivity gallery = Robolectric.buildActivity(GalleryShowActivity.class, delivered(started(profile))).setup().get();
		assertFalse(gallery.isFinishing());
		assertEquals("西湖边的早晨", text(gallery.getWindow().getDecorView(), R.id.gallery_content));

		profile.findViewById(R.id.tv_personal_tab_talk).performClick();
		ListView talk = (ListView) profile.findViewById(R.id.question_list);
		waitUntil(() -> talk.getAdapter().getCount() == 5);
		assertEquals("[你理想的周末是怎样的？, 周末去西湖边散步]", row(talk, 0));
		assertEquals("[你最看重另一半的什么品质？, 真诚]", row(talk, 1));
		// A question the user has not answered shows the no-info string in place of an answer.
		assertEquals("[用一句话介绍你自己, " + profile.getString(R.string.no_info_setting) + "]", row(talk, 4));
	}

	@Test
	public void otherUsersMenuFollowsMessagesAsksForDateAndShares() throws Exception {
		signIn("zimo", "123456");
		PersonalActivity profile = open("39", "xiaoyu");
		menu(profile, "关注");
		waitUntil(() -> StubServer.table("follows").length() == 1);
		JSONObject follow = StubServer.table("follows").getJSONObject(0);
		// The follow record pairs the signed-in user (uid 47) with the user followed (uid 39).
		assertEquals(47, follow.getInt("uid"));
		assertEquals(39, follow.getInt("care_u_id"));

		menu(profile, "消息");
		MessageDetailUserActivity chat = Robolectric.buildActivity(MessageDetailUserActivity.class, startedLater(profile)).setup().get();
		assertFalse(chat.isFinishing());
		assertTrue(shows(chat.getWindow().getDecorView(), "xiaoyu"));

		menu(profile, "约会");
		PostDateActivity date = Robolectric.buildActivity(PostDateActivity.class, startedLater(profile)).setup().get();
		assertTrue(shows(date.getWindow().getDecorView(), date.getString(R.string.tap_date_to_you) + " 林晓雨"));

		profile.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		// The share tap starts a chooser, and the actual send Intent travels in its EXTRA_INTENT.
		// The first line of the text names the real name and the ID.
		Intent share = started(profile).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("林晓雨喜欢和程序员交朋友 ID:39", share.getStringExtra(Intent.EXTRA_TEXT).split("\n")[0]);
	}

	@Test
	public void shareProfileWithoutRealName() throws Exception {
		String uid = createUser("nora", "13900000000").getString("uid");
		signIn("zimo", "123456");
		PersonalActivity profile = open(uid, "nora");
		profile.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		Intent share = started(profile).getParcelableExtra(Intent.EXTRA_INTENT);
		// Without a real name, the share text begins with the user name instead.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("nora喜欢和程序员交朋友 ID:" + uid));
	}

	/** Taps row position of the list, then answers the dialog it opens: a choice index, or a text. */
	private static void edit(ListView list, int position, Object answer) {
		// An Integer answer picks that index in a list dialog. Any other answer is cast to String,
		// typed into the dialog's EditText and confirmed, so other types throw ClassCastException.
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (answer instanceof Integer) {
			shadowOf(dialog).clickOnItem((Integer) answer);
		} else {
			((EditText) shadowOf(dialog).getView()).setText((String) answer);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	/** Taps the menu row titled so and waits for the server's acceptance. */
	private static void toggle(PersonalActivity me, String title) throws Exception {
		// Waiting for the success message makes each toggle finish before the next one opens the
		// menu.
		menu(me, title);
		waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), me.getString(R.string.request_success)));
	}

	private static JSONObject server(int uid) {
		return StubServer.user(uid);
	}

	@Test
	public void ownProfileEditsAttributesAnswerPicturesAndToggles() throws Exception {
		signIn("xiaoyu", "123456");
		MainActivity main = mainTab(3);
		main.findViewById(R.id.mine_ll).performClick();
		PersonalActivity me = open(started(main), "xiaoyu");

		ListView rows = (ListView) me.findViewById(R.id.profile_list);
		edit(rows, 3, "宁波");
		waitUntil(() -> "宁波".equals(server(39).optString("live_city")));
		assertEquals("[生活城市, 宁波]", row(rows, 3));
		// Choice index 1 is stored on the server as status "1" and shown as its label.
		edit(rows, 8, 1);
		waitUntil(() -> "1".equals(server(39).optString("status")));
		assertEquals("[当前状态, 已婚]", row(rows, 8));
		main.findViewById(R.id.mine_ll).performClick(); // opened again: the edits, not the profile first loaded
		ListView again = (ListView) open(started(main), "xiaoyu").findViewById(R.id.profile_list);
		assertEquals("[生活城市, 宁波] [当前状态, 已婚]", row(again, 3) + " " + row(again, 8));

		me.findViewById(R.id.tv_personal_tab_talk).performClick();
		ListView talk = (ListView) me.findViewById(R.id.question_list);
		waitUntil(() -> talk.getAdapter().getCount() == 5);
		edit(talk, 1, "善良");
		waitUntil(() -> StubServer.table("answers").toString().contains("善良"));
		assertEquals("[你最看重另一半的什么品质？, 善良]", row(talk, 1));

		me.findViewById(R.id.iv_user_head).performClick();
		choosePhoto(me);
		// choosePhoto hands the screen an image, and the server record then points into the upload
		// prefix.
		waitUntil(() -> server(39).getString("avatar_normal").startsWith(CDN));
		me.findViewById(R.id.tv_update_picture).performClick();
		choosePhoto(me);
		waitUntil(() -> server(39).getString("picture_default").startsWith(CDN));
		// The part after the prefix is the key of the file the stub server stored.
		assertNotNull(StubServer.file(server(39).getString("picture_default").substring(CDN.length())));

		// Cancel, then ask again, then cancel, moves is_show_home through 0, 1 and 0. The V pair
		// applies and then cancels, ending at 0.
		toggle(me, me.getString(R.string.request_cancel_home_show));
		assertEquals(0, server(39).getInt("is_show_home"));
		toggle(me, "申请推荐页面显示");
		assertEquals(1, server(39).getInt("is_show_home"));
		toggle(me, me.getString(R.string.request_cancel_zhenhun));
		assertEquals(0, server(39).getInt("is_request_zhenhun"));
		toggle(me, "申请加V");
		toggle(me, "取消加V");
		assertEquals(0, server(39).getInt("is_vip"));
	}

	@Test
	public void screenMadeAgainBySystemKeepsItsUser() throws Exception {
		signIn("zimo", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class).putExtra("uid", "39");
		ActivityController<PersonalActivity> profile = Robolectric.buildActivity(PersonalActivity.class, intent).setup();
		waitUntil(() -> text(profile.get().getWindow().getDecorView(), R.id.tv_user_name).equals("xiaoyu"));
		// After recreation the rows must still belong to uid 39, so the uid from the Intent
		// survives.
		profile.recreate(); // as after a rotation
		ListView rows = (ListView) profile.get().findViewById(R.id.profile_list);
		assertEquals("[生活城市, 杭州]", row(rows, 3));
		rows.performItemClick(null, 3, 0);
		ListView talk = (ListView) profile.get().findViewById(R.id.question_list);
		waitUntil(() -> talk.getAdapter().getCount() == 5);
		assertEquals("[你理想的周末是怎样的？, 周末去西湖边散步]", row(talk, 0));
	}

	@Test
	public void timelineAndAnswersAreCachedPerUserButAnErrorIsNot() throws Exception {
		signIn("zimo", "123456");
		View none = open("39", "xiaoyu").findViewById(R.id.timeline_list);
		// The error reply must not be cached: after the entry is posted, the next visit to uid 39
		// shows it.
		waitUntil(() -> none.getVisibility() == View.GONE); // no timeline yet: the server answers an error
		call("xiaoyu", "Timeline", 1000, "{content:'西湖边的早晨'}");
		// Opening another user in between checks that the cache is kept per uid and not shared.
		open("48", "siqi");
		PersonalActivity again = open("39", "xiaoyu");
		ListView timeline = (ListView) again.findViewById(R.id.timeline_list);
		waitUntil(() -> timeline.getAdapter().getCount() == 1);
		ACache cache = ACache.get(again);
		waitUntil(() -> cache.getAsString("user_timeline_info39") != null && cache.getAsString("answer_lists_39") != null);
		assertEquals("user_timeline_info39 answer_lists_39", // the keys that logout drops
				PersonalTimeLineFragment.CACHE_TIMELINE_LIST + " " + PersonalTalkUFragment.CACHE_ANSWER_LIST);
	}

	@Test
	public void editAnsweredAfterLeavingTheScreen() throws Exception {
		signIn("xiaoyu", "123456");
		// getInstance is not public, so reflection reaches HttpUtil's client and its underlying
		// Apache client to add an interceptor.
		Method client = HttpUtil.class.getDeclaredMethod("getInstance");
		client.setAccessible(true);
		DefaultHttpClient http = (DefaultHttpClient) ((AsyncHttpClient) client.invoke(null)).getHttpClient();
		// Each status is one full pass: open, edit twice, close, then release the replies.
		for (int status : new int[] {200, 500}) { // the server takes the edits, or it fails
			ActivityController<PersonalActivity> me = Robolectric.buildActivity(PersonalActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class)).setup();
			ListView talk = (ListView) me.get().findViewById(R.id.question_list);
			waitUntil(() -> talk.getAdapter().getCount() == 5 && me.get().findViewById(R.id.timeline_list).getVisibility() == View.GONE
					&& text(me.get().getWindow().getDecorView(), R.id.tv_user_name).equals("xiaoyu"));
			Semaphore left = new Semaphore(0);
			AtomicInteger replies = new AtomicInteger();
			// Runs on the client's worker threads: each reply blocks until a permit is released,
			// is counted, and gets the status of this pass.
			HttpResponseInterceptor held = (response, context) -> {
				left.acquireUninterruptibly();
				replies.incrementAndGet();
				response.setStatusCode(status);
			};
			http.addResponseInterceptor(held);
			try {
				edit((ListView) me.get().findViewById(R.id.profile_list), 3, "宁波");
				edit(talk, 1, "善良");
				shadowOf(Looper.getMainLooper()).idle(); // the dialogs hand the answers on
				// The screen is destroyed while both replies are still held, so their handlers run
				// against a finished screen.
				me.pause().stop().destroy();
				left.release(2); // the replies come only now, with the screen gone
				waitUntil(() -> replies.get() == 2);
				// Gives the response handlers time to post to the main looper before it is
				// drained.
				Thread.sleep(200);
				shadowOf(Looper.getMainLooper()).idle();
			} finally {
				// A second release frees any thread still blocked if the pass failed early.
				// Removal by class drops this lambda's interceptor; each pass's lambda shares that
				// class.
				left.release(2);
				http.removeResponseInterceptorByClass(held.getClass());
			}
		}
	}

	@Test
	public void incompleteProfileMayNotAskForHomePage() throws Exception {
		createUser("nora", "13900000000");
		signIn("nora", "123456");
		PersonalActivity me = open(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class), "nora");
		// A newly made user's profile is incomplete, so asking for the home page shows the tip
		// instead of sending the request.
		menu(me, "申请推荐页面显示");
		assertEquals(me.getString(R.string.tip_pop_request_text), dialogText());
	}

	@Test
	public void ownProfileIsAskedAgainAfterARefusedLoadAndListsMyIntroductionOnce() throws Exception {
		signIn("xiaoyu", "123456");
		UserBasicInfo me = UserBasicInfo.getInstance();
		String token = me.token;
		me.token = "expired";
		// The expired token makes the first load be refused, which shows an error dialog; the real
		// token is then restored.
		Robolectric.buildActivity(PersonalActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class)).setup();
		waitUntil(() -> dialogText() != null);
		me.token = token;
		open(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class), "xiaoyu");
		// The second open fills from the cached reply; the introduction list must still hold two
		// entries, not a doubled copy.
		open(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class), "xiaoyu"); // from the cached reply
		assertEquals(2, me.selfIntroduceList.size());
	}
}
