/*
 * Exercises the signed-in "me" tab and the screens it opens through Robolectric, against the
 * StubServer that the AppTest helpers talk to. A test signs in, builds each next activity from the
 * intent the previous screen started, clicks views, and then polls with waitUntil until the UI or
 * the server's tables reach the expected state. Two kinds of state are shared: the UserBasicInfo
 * singleton and the StubServer tables. Some tests swap the singleton's token to provoke token
 * errors and then put it back. Helpers such as frame, shownList and openFans advance the main
 * looper so that posted work and layout have run before views are inspected.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allthelucky.common.view.ViewPagerIndicatorView;
import com.ixnonia.app.activity.CareUserManagerActivity;
import com.ixnonia.app.activity.DateManagerActivity;
import com.ixnonia.app.activity.EditTextActivity;
import com.ixnonia.app.activity.HomeActivity;
import com.ixnonia.app.activity.MinePersonalInfoDetailActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.activity.PostGiftUserActivity;
import com.ixnonia.app.activity.WebBrowserActivity;
import com.ixnonia.app.activity.WriteTimeLineActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import star.yx.tabview.MainActivity;
import stubserver.StubServer;

/** Issue 8.4-8.8: the signed-in "me" tab, my details, writing to my timeline, cared users, the gift screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows get their visibility changes, which the details screen follows
public class MeTest extends AppTest {
	/**
	 * Uploaded image URLs must start with this prefix, and the rest of the URL is the key that
	 * StubServer.file looks up.
	 */
	private static final String CDN = "http://7xiava.com1.z0.glb.clouddn.com/";

	/**
	 * Runs the main-looper tasks that fall due within the next 100 ms of simulated time, so posted
	 * layout and image work have finished before views are read.
	 */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Signs in with the shared test password and opens main tab index 3. It then waits until the
	 * header shows the given name, which means the profile reply has been applied.
	 */
	private static MainActivity signedInMeTab(String name) throws Exception {
		signIn(name, "123456");
		MainActivity main = mainTab(3);
		waitUntil(() -> text(main.getWindow().getDecorView(), R.id.header_name_tv).equals(name));
		return main;
	}

	/**
	 * Clicks the row and returns the class name of the activity it started, or null when started
	 * reports no intent.
	 */
	private static String startedClass(android.app.Activity activity, int row) {
		activity.findViewById(row).performClick();
		Intent intent = started(activity);
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void meTabShowsMeAndOpensEachRow() throws Exception {
		MainActivity main = signedInMeTab("xiaoyu");
		assertEquals("喜欢安静的午后和一杯热茶", text(main.getWindow().getDecorView(), R.id.header_mobile_tv));
		assertEquals(PersonalActivity.class.getName(), startedClass(main, R.id.mine_ll));
		assertEquals(MinePersonalInfoDetailActivity.class.getName(), startedClass(main, R.id.myinfo_ll));
		assertEquals(WriteTimeLineActivity.class.getName(), startedClass(main, R.id.write_story));
		assertEquals(CareUserManagerActivity.class.getName(), startedClass(main, R.id.care_manager));
		assertEquals(DateManagerActivity.class.getName(), startedClass(main, R.id.date_manager));
		assertEquals(WebBrowserActivity.class.getName(), startedClass(main, R.id.setting_ll));
		assertEquals(CareUserManagerActivity.class.getName(), startedClass(main, R.id.following_ll));
	}

	@Test
	public void meTabAsksAgainAfterAnErrorReply() throws Exception {
		signIn("xiaoyu", "123456");
		String token = UserBasicInfo.getInstance().token;
		// Only the first profile request uses this replaced token; the real token is restored once
		// the waiting dialog is seen.
		UserBasicInfo.getInstance().token = "stale"; // the server answers with a token error
		MainActivity main = mainTab(3);
		waitUntil(() -> main.getString(R.string.waiting_from_web).equals(dialogText()));
		UserBasicInfo.getInstance().token = token;
		// Leaving for tab 0 and coming back to tab 3 makes the tab ask again, this time with the
		// valid token.
		tab(main, 0);
		tab(main, 3);
		waitUntil(() -> text(main.getWindow().getDecorView(), R.id.header_name_tv).equals("xiaoyu"));
	}

	@Test
	public void reopenedMeTabReadsProfileOnce() throws Exception {
		signIn("xiaoyu", "123456");
		post("/User/modifyUserAttr/token/" + UserBasicInfo.getInstance().token + "/uid/39", "user_attr",
				"{\"data\":{\"live_city\":\"null\"}}"); // the text null, not JSON null
		MainActivity main = signedInMeTab("xiaoyu");
		tab(main, 0);
		tab(main, 3); // from the cached reply
		UserBasicInfo me = UserBasicInfo.getInstance();
		// The tab has been shown twice, yet the self-introduction list still has exactly two
		// entries, so the second read did not append duplicates.
		assertEquals(2, me.selfIntroduceList.size());
		assertEquals("爱好 理想的另一半", me.selfIntroduceList.get(0).attr_name + " " + me.selfIntroduceList.get(1).attr_name);
		assertNull("the text null means no city", me.live_city);
	}

	@Test
	public void detailsShowTagsAndEditNicknameThroughEditor() throws Exception {
		MainActivity main = signedInMeTab("xiaoyu");
		main.findViewById(R.id.myinfo_ll).performClick();
		ActivityController<MinePersonalInfoDetailActivity> details =
				Robolectric.buildActivity(MinePersonalInfoDetailActivity.class, started(main)).setup();
		View screen = details.get().getWindow().getDecorView();
		// Lets the details load finish and lay out before the shown texts are checked.
		frame();
		assertTrue(shows(screen, "林晓雨"));
		assertTrue(shows(screen, "阅读"));
		assertTrue(shows(screen, "旅行"));

		details.get().findViewById(R.id.realname_ll).performClick();
		Intent open = started(details.get());
		// The details screen is paused and stopped before the editor opens, so that restarting it
		// later goes through the same lifecycle a real return from the editor would.
		details.pause().stop();
		screen.setVisibility(View.INVISIBLE); // as the system hides a stopped activity's window
		EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, open).setup().get();
		EditText field = (EditText) editor.findViewById(R.id.edit_content);
		// Whitespace alone counts as empty: the editor shows the empty toast and stays open.
		field.setText("  ");
		editor.findViewById(R.id.edit_save).performClick();
		assertEquals(editor.getString(R.string.util_edit_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		field.setText("林小雨");
		editor.findViewById(R.id.edit_save).performClick();
		waitUntil(() -> editor.isFinishing());
		assertEquals("林小雨", StubServer.user(39).getString("realname"));

		// Restarting the screen and making its window visible again is what lets it refresh and
		// show the saved name.
		details.restart().start().resume();
		screen.setVisibility(View.VISIBLE);
		frame();
		assertTrue(shows(screen, "林小雨"));

		details.get().findViewById(R.id.sex_ll).performClick();
		// Choosing the first item of the sex dialog should store 0 in the server's gendar field
		// and show the matching label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> shows(screen, "男"));
		assertEquals(0, StubServer.user(39).getInt("gendar"));
	}

	@Test
	public void detailsMobileRowOpensThePhoneEditorAndSavesTheNumber() throws Exception {
		signIn("xiaoyu", "123456");
		MinePersonalInfoDetailActivity details = Robolectric.buildActivity(MinePersonalInfoDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MinePersonalInfoDetailActivity.class)).setup().get();
		details.findViewById(R.id.mobile_ll).performClick();
		Intent open = started(details);
		assertEquals("mobile", open.getStringExtra("EVENT_NAME"));
		EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, open).setup().get();
		((EditText) editor.findViewById(R.id.edit_content)).setText("13812345678");
		editor.findViewById(R.id.edit_save).performClick();
		waitUntil(() -> editor.isFinishing());
		assertEquals("13812345678", StubServer.user(39).getString("mobile"));
	}

	@Test
	public void writeTimelineWithPhotoThenItShowsOnMyProfile() throws Exception {
		MainActivity main = signedInMeTab("xiaoyu");
		main.findViewById(R.id.write_story).performClick();
		WriteTimeLineActivity write = Robolectric.buildActivity(WriteTimeLineActivity.class, started(main)).setup().get();
		frame(); // the upload token
		((TextView) write.findViewById(R.id.timeline_text)).setText("今天去爬了宝石山");
		write.findViewById(R.id.timeline_image).performClick();
		choosePhoto(write);
		// The action-bar child tagged 1 is the send action.
		write.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		waitUntil(() -> write.isFinishing());

		JSONObject post = StubServer.table("timeline").getJSONObject(0);
		assertEquals(39, post.getInt("uid"));
		assertEquals("今天去爬了宝石山", post.getString("content"));
		// The URL itself is the failure message, so a wrong prefix shows what was stored.
		assertTrue(post.getString("image_0"), post.getString("image_0").startsWith(CDN));
		// The key left after the CDN prefix must name a file the stub server holds, which proves
		// the photo was uploaded and not just linked.
		assertNotNull(StubServer.file(post.getString("image_0").substring(CDN.length())));

		main.findViewById(R.id.mine_ll).performClick();
		PersonalActivity me = Robolectric.buildActivity(PersonalActivity.class, started(main)).setup().get();
		// Switches the personal screen to the tab whose list is timeline_list before waiting for
		// its single row.
		me.findViewById(R.id.tv_personal_tab_active).performClick();
		ListView timeline = (ListView) me.findViewById(R.id.timeline_list);
		waitUntil(() -> timeline.getAdapter().getCount() == 1);
		frame();
		assertTrue(shows(timeline, "今天去爬了宝石山"));
	}

	@Test
	public void timelineWithoutTextOrPhotoIsRefused() throws Exception {
		signIn("xiaoyu", "123456");
		WriteTimeLineActivity write = Robolectric.buildActivity(WriteTimeLineActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WriteTimeLineActivity.class)).setup().get();
		((TextView) write.findViewById(R.id.timeline_text)).setText("   ");
		write.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		assertEquals(write.getString(R.string.story_must_input_length), dialogText());
		// Runs any pending tasks first, so the screen staying open is checked after everything the
		// click posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(write.isFinishing());
		assertEquals(0, StubServer.table("timeline").length());
	}

	@Test
	public void cameraLeftWithoutAPictureStillNeedsTextAndARefusedPostKeepsTheScreen() throws Exception {
		signIn("xiaoyu", "123456");
		WriteTimeLineActivity write = Robolectric.buildActivity(WriteTimeLineActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WriteTimeLineActivity.class)).setup().get();
		write.findViewById(R.id.timeline_image).performClick();
		// Picks the first item of the image dialog, the camera, whose result is then cancelled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(write).receiveResult(started(write), Activity.RESULT_CANCELED, null); // no picture taken
		write.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		assertEquals(write.getString(R.string.story_must_input_length), dialogText());
		// An empty files table shows that the cancelled camera result caused no upload.
		assertEquals(0, StubServer.table("files").length());

		((TextView) write.findViewById(R.id.timeline_text)).setText("今天去爬了宝石山");
		// Invalidates the session, so the next send is refused; the screen should then show
		// server_failed and stay open.
		signOutElsewhere();
		write.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		waitUntil(() -> write.getString(R.string.server_failed).equals(dialogText()));
		assertFalse(write.isFinishing());
		assertEquals(0, StubServer.table("timeline").length());
	}

	/** The list of the page the indicator shows now. */
	private static ListView shownList(ViewPagerIndicatorView tabs) {
		// Lays out first, so the children's left positions are current.
		frame();
		// Child 1 of the indicator is the pager, and child 0 is the title row used by the tests.
		ViewPager pager = (ViewPager) tabs.getChildAt(1);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A page counts as shown when its left edge equals the current index times the pager
			// width: with item 1 and a width of 480, that is the child at left 480.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return (ListView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/**
	 * Joins the userName of every adapter item with single spaces; trim drops the trailing space,
	 * and an empty adapter gives "".
	 */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((UserBasicInfo) list.getAdapter().getItem(i)).userName).append(' ');
		}
		return names.toString().trim();
	}

	/**
	 * Posts request code 1001 with care_u_id set to whom, under who's own token and uid. who must
	 * therefore have "token" and "uid" keys, as createUser's result and the hand-built object do.
	 */
	private static void follow(JSONObject who, int whom) throws Exception {
		post("/User/request/token/" + who.getString("token") + "/uid/" + who.getString("uid"), "request_data",
				new JSONObject().put("request_code", 1001).put("data", new JSONObject().put("care_u_id", whom)).toString());
	}

	@Test
	public void caredUsersTabsListBothWaysPageAtTheEndAndOpenProfiles() throws Exception {
		signIn("xiaoyu", "123456");
		JSONObject me = new JSONObject().put("uid", "39").put("token", UserBasicInfo.getInstance().token);
		// Twenty-one new users follow uid 39, and the signed-in user follows the first three of
		// them back.
		for (int i = 0; i < 21; i++) {
			JSONObject fan = createUser("fan" + i, "13900000000");
			follow(fan, 39);
			if (i < 3) {
				follow(me, fan.getInt("uid"));
			}
		}
		MainActivity main = signedInMeTab("xiaoyu");
		main.findViewById(R.id.care_manager).performClick();
		CareUserManagerActivity care = Robolectric.buildActivity(CareUserManagerActivity.class, started(main)).setup().get();
		ViewPagerIndicatorView tabs = (ViewPagerIndicatorView) care.findViewById(R.id.viewpager_indicator_view);
		ViewGroup titles = (ViewGroup) tabs.getChildAt(0);
		assertEquals("我关注的", ((TextView) titles.getChildAt(0)).getText().toString());
		assertEquals("关注我的", ((TextView) titles.getChildAt(1)).getText().toString());
		// The first tab lists the three users followed back, newest first.
		waitUntil(() -> shownList(tabs).getAdapter().getCount() == 3);
		assertEquals("fan2 fan1 fan0", names(shownList(tabs)));
		View fan2 = shownList(tabs).getChildAt(0);
		// The like count rises from 1 to 2 as soon as the button is clicked, before the vote row
		// appears on the server.
		assertEquals("1人喜欢", text(fan2, R.id.like_to_u_num));
		fan2.findViewById(R.id.like_to_u).performClick();
		assertEquals("2人喜欢", text(fan2, R.id.like_to_u_num));
		waitUntil(() -> StubServer.table("votes").length() == 1);
		assertEquals("[user " + ((UserBasicInfo) shownList(tabs).getAdapter().getItem(0)).uid + " 39]", rows("votes", "kind", "target", "uid"));

		titles.getChildAt(1).performClick();
		ListView fans = shownList(tabs);
		// The first page of fans stops at 20, so the 21st arrives only after scrolling to the end.
		assertEquals(20, fans.getAdapter().getCount());
		fans.setSelection(19); // scrolled to the end: the next page loads
		waitUntil(() -> fans.getAdapter().getCount() == 21);
		// The oldest follower comes last, after the next page has been appended.
		assertEquals("fan0", names(fans).substring(names(fans).lastIndexOf(' ') + 1));

		fans.performItemClick(null, 20, 0);
		Intent profile = delivered(started(care));
		// The profile intent carries a bundle "mPersonalInfo" that holds the serialized user under
		// "personalObj".
		UserBasicInfo fan0 = (UserBasicInfo) profile.getBundleExtra("mPersonalInfo").getSerializable("personalObj");
		assertEquals("fan0", fan0.userName);
	}

	/**
	 * Reads the count of the adapter stored in the named private field of the screen, through
	 * reflection.
	 */
	private static int rows(CareUserManagerActivity care, String adapter) {
		return ((android.widget.Adapter) ReflectionHelpers.getField(care, adapter)).getCount();
	}

	/** A cared-users screen with its second tab (my fans) loaded and shown. */
	private static CareUserManagerActivity openFans() throws Exception {
		CareUserManagerActivity care = Robolectric.buildActivity(CareUserManagerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CareUserManagerActivity.class)).setup().get();
		// Waits until adapter1 holds the full first page of 20 before switching to its tab.
		waitUntil(() -> rows(care, "adapter1") == 20);
		((ViewGroup) ((ViewGroup) care.findViewById(R.id.viewpager_indicator_view)).getChildAt(0)).getChildAt(1).performClick();
		return care;
	}

	@Test
	public void caredUsersNextPageGoesToItsTabAndARefusedOrFailedPageIsAskedAgain() throws Exception {
		signIn("xiaoyu", "123456");
		for (int i = 0; i < 21; i++) {
			follow(createUser("fan" + i, "13900000000"), 39);
		}
		UserBasicInfo me = UserBasicInfo.getInstance();
		String token = me.token;
		CareUserManagerActivity refused = openFans();
		// The next-page request is the only one that uses this expired token.
		me.token = "expired";
		ListView fans = (ListView) ReflectionHelpers.getField(refused, "userList1");
		fans.setSelection(fans.getCount() - 1); // the end of the list, answered with a token error
		waitUntil(() -> dialogText() != null);
		// Lets any follow-up work run, so that a second error dialog or a further page request
		// would show up.
		settle();
		assertEquals(1, errorDialogs()); // and no later page is asked for
		me.token = token;

		CareUserManagerActivity care = openFans();
		try {
			// The failure flag is reset in finally, even if the wait times out. The failed load
			// should still take its progress dialog down.
			serverFails(true);
			care.loadNextPage();
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			serverFails(false);
		}
		// Asks for the page again after the failure, then shows tab 0 while it loads. The page
		// must still land in adapter1 (21 rows) and leave adapter0 empty, so it goes to the tab
		// that asked for it and not the one shown.
		care.loadNextPage();
		((ViewGroup) ((ViewGroup) care.findViewById(R.id.viewpager_indicator_view)).getChildAt(0)).getChildAt(0).performClick();
		waitUntil(() -> rows(care, "adapter1") == 21);
		assertEquals(0, rows(care, "adapter0"));
	}

	@Test
	public void giftScreenOpensWithActionBarAndActions() throws Exception {
		signIn("zimo", "123456");
		PostGiftUserActivity gift = Robolectric.buildActivity(PostGiftUserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PostGiftUserActivity.class)).setup().get();
		View bar = gift.findViewById(R.id.actionbar);
		bar.findViewWithTag(1).performClick();
		assertEquals(Intent.ACTION_CHOOSER, started(gift).getAction());
		bar.findViewWithTag(2).performClick();
		assertEquals("Example action", ShadowToast.getTextOfLatestToast());
		ArrayList<View> home = new ArrayList<View>();
		bar.findViewsWithText(home, "home", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		home.get(0).performClick();
		assertEquals(HomeActivity.class.getName(), started(gift).getComponent().getClassName());
	}
}
