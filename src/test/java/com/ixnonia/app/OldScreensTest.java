/*
 * Robolectric tests that start each older screen with an explicit Intent and let the stub server's
 * replies arrive through the waiting and seeding helpers of the base test class. They then check
 * list counts, dialogs and which screen a tap would start. Screens hosted in an ActivityGroup are
 * read through its LocalActivityManager and the views it adds to the container. A started screen
 * is identified by resolving the class named in the Intent's component. Several tests seed rows,
 * sign in and then select a late row, which makes the screen ask the server for its next page.
 * Screenshots are written under target/ after a short idle of the main looper.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.activity.MainActivity;
import com.elvono.activity.MainActivityOld;
import com.elvono.data.WebItemInfo;
import com.ixnonia.app.activity.CareUserManagerActivity;
import com.ixnonia.app.activity.DateActivity;
import com.ixnonia.app.activity.DateManagerActivity;
import com.ixnonia.app.activity.HomeActivity;
import com.ixnonia.app.activity.HomeRegisterLoginWelcome;
import com.ixnonia.app.activity.LoginActivity;
import com.ixnonia.app.activity.MessageActivity;
import com.ixnonia.app.activity.MessageDetailUserActivity;
import com.ixnonia.app.activity.MineActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.activity.SearchActivity;
import com.ixnonia.app.activity.WebBrowserActivity;
import com.origamilabs.library.views.StaggeredGridView;
import com.privevex.wizardpager.RegisterHomeActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import stubserver.StubServer;

/** The older screens that stay in the build, each started on its own by an Intent. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldScreensTest extends AppTest {

	/**
	 * Each call replaces the static flag holder before building, so the fake is in place whatever
	 * order the tests run in. setup() takes the activity through create, start, resume and
	 * visible, so callers get a laid-out, resumed screen.
	 */
	private static <T extends Activity> T start(Class<T> c) {
		// ActivityThread.performLaunchActivity, which an ActivityGroup starts its tabs through, runs an
		// SDK-sandbox check that needs the system context Robolectric does not have: switch it off.
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl f = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(
				new com.android.sdksandbox.flags.FeatureFlagsImpl());
		f.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", f);
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/**
	 * Sends a full down and up pair, because the framework's back handling acts on the up event
	 * that follows a tracked down. One call is therefore one press.
	 */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Returns the class of the activity the group shows now. getCurrentActivity is null before any
	 * tab was started, and that would throw a NullPointerException here.
	 */
	private static Class<?> embedded(ActivityGroup host) {
		return host.getLocalActivityManager().getCurrentActivity().getClass();
	}

	/**
	 * Returns null when started gives no Intent. Passing false to Class.forName only loads the
	 * target class, without running its static initialisers, which is all that comparing classes
	 * needs.
	 */
	private static Class<?> next(Activity a) throws Exception {
		Intent i = started(a);
		return i == null ? null : Class.forName(i.getComponent().getClassName(), false, OldScreensTest.class.getClassLoader());
	}

	/** The first view under root showing exactly this text. */
	private static View byText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = byText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	private static void save(Activity a, String name) throws Exception {
		// Advancing the main looper 100 ms lets posted layout and image work finish before the
		// window is captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StartTest.saveScreen(a, "target/" + name + ".png");
	}

	private static int rows(Activity a, int listId) {
		return rows(a.getWindow().getDecorView(), listId);
	}

	/**
	 * The count comes from the adapter, not from the laid-out children, so rows scrolled off
	 * screen still count. A list with no adapter yet gives 0, which lets waitUntil poll before the
	 * first reply. An id that is not a ListView throws ClassCastException.
	 */
	private static int rows(View root, int listId) {
		ListView list = (ListView) root.findViewById(listId);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	@Test
	public void mainHostOpensTheFourTabsAndBackTwiceLeaves() throws Exception {
		MainActivity main = start(MainActivity.class);
		assertEquals(HomeActivity.class, embedded(main));
		ViewGroup container = (ViewGroup) main.findViewById(R.id.Container);
		// The home list lives in the embedded tab's view, the container's first child, and not in
		// the host's own views. More than one row means the server reply has been applied.
		waitUntil(() -> rows(container.getChildAt(0), R.id.home_list) > 1);
		save(main, "old-main");
		Class<?>[] expected = { HomeActivity.class, DateActivity.class, MessageActivity.class, RegisterLoginWelcome.class };
		// Visiting the tabs from last to first ends on the home tab. The single-child check shows
		// that this host swaps each tab's view in rather than keeping earlier pages.
		for (int i = expected.length - 1; i >= 0; i--) {
			tab(main, i);
			assertEquals(expected[i], embedded(main));
			assertEquals(1, container.getChildCount());
			assertTrue(container.getChildAt(0).isShown());
		}
		// The first press leaves the host running; only the second one finishes it.
		back(main);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void oldHostKeepsItsPagesAndGivesGuestsTheWelcomeTab() throws Exception {
		MainActivityOld main = start(MainActivityOld.class);
		// Kept so the check after switching back can show that the first embedded activity was
		// reused, not destroyed and made again.
		Activity homeTab = main.getLocalActivityManager().getCurrentActivity();
		ViewGroup container = (ViewGroup) main.findViewById(R.id.Container);
		View home = container.getChildAt(0);
		waitUntil(() -> rows(home, R.id.home_list) > 1);
		Class<?>[] expected = { HomeActivity.class, DateActivity.class, MessageActivity.class, HomeRegisterLoginWelcome.class };
		// Each tab visited for the first time adds its page to the container. After tab i there
		// are i + 1 children, and the newest one is the page shown.
		for (int i = 1; i < 4; i++) {
			tab(main, i);
			assertEquals(expected[i], embedded(main));
			assertEquals(i + 1, container.getChildCount());
			assertTrue(container.getChildAt(i).isShown());
		}
		save(main, "old-main-old");
		// Returning to tab 0 adds no fifth page: the first page is shown again and the welcome
		// page, child 3, is hidden.
		tab(main, 0);
		assertEquals(4, container.getChildCount());
		assertTrue(home.isShown());
		assertFalse("the page shown is the home tab's own, still running", homeTab.isDestroyed());
		assertFalse(container.getChildAt(3).isShown());
		back(main);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeShowsListsHeaderAdvertsFilterAndSearch() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.home_list);
		// The visible list and two other tab adapters, read by reflection, load on their own, so
		// the condition waits for all three counts the seeded data gives.
		waitUntil(() -> rows(home, R.id.home_list) == 11 && count(home, "adapter1") == 8 && count(home, "adapter2") == 11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("何俊杰", text(home.getWindow().getDecorView(), R.id.new_user_name));
		save(home, "old-home");

		home.findViewById(R.id.tuijian_condition).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the fourth choice of the filter dialog (position and id 3). The list then drops to
		// 7 rows and the title shows the filter label, a colon and the chosen value.
		dialog.getListView().performItemClick(null, 3, 3);
		waitUntil(() -> rows(home, R.id.home_list) == 7);
		assertEquals(getString(R.string.condition_filter) + ":女", text(home.getWindow().getDecorView(), R.id.tuijian_condition_title));

		// Position 1 is used, as in the other tests, because position 0 is not treated as a user
		// row.
		list.performItemClick(null, 1, 1);
		assertEquals(PersonalActivity.class, next(home));
		// The slide tagged 0 is backed by the first advert. Its WebItemInfo extra carries the URL
		// the browser screen will open.
		home.findViewById(R.id.viewpager).findViewWithTag(0).performClick();
		Intent web = started(home);
		assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://site.example/adv/1", ((WebItemInfo) web.getSerializableExtra("detail_info")).getUrl());
		home.findViewById(R.id.header_search_view).performClick();
		assertEquals(SearchActivity.class, next(home));
	}

	/**
	 * Reads a private adapter field by its name, so renaming that field in the activity breaks
	 * these tests only when they run, not when they compile.
	 */
	private static int count(Activity a, String adapter) {
		return ((android.widget.Adapter) ReflectionHelpers.getField(a, adapter)).getCount();
	}

	/**
	 * Resolves through the application's resources, so the expected text follows the resources the
	 * app itself uses.
	 */
	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void dateShowsStoriesAndDatesPagesStoriesAndOffersItsMenu() throws Exception {
		// 21 of each is one more than a page of 20. The second page then holds exactly one item,
		// which the count of 21 below checks.
		for (int i = 1; i <= 21; i++) {
			call("zimo", "Story", 1000, "{content:'故事" + i + "'}");
			call("siqi", "Date", 1000,
					"{date_type:0,date_topic:1,pay_type:0,date_time:'2015-05-01 18:00',date_address:'西湖',detail_describe:'一起吃饭'}");
		}
		signIn("xiaoyu", "123456");
		DateActivity date = start(DateActivity.class);
		ListView stories = (ListView) date.findViewById(R.id.date_list);
		waitUntil(() -> stories.getAdapter().getCount() == 20);
		save(date, "old-date");
		// Selecting row 19, the last of the first page, makes the list ask for the next page.
		stories.setSelection(19);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitUntil(() -> stories.getAdapter().getCount() == 21);

		// Switches to the dates page by tapping its title text.
		byText(date.getWindow().getDecorView(), "活动").performClick();
		waitUntil(() -> byText(date.getWindow().getDecorView(), "一起吃饭") != null);
		save(date, "old-date-dates");
		UserBasicInfo.getInstance().token = "stale"; // signed out elsewhere: the next page of dates is refused
		ListView dates = ReflectionHelpers.getField(date, "listView_1");
		dates.setSelection(19);
		// Waits for the first error dialog, lets any further replies run, then requires exactly
		// one. A refused page must not be reported twice.
		waitUntil(() -> errorDialogs() >= 1);
		settle();
		assertEquals(1, errorDialogs());

		// Nothing in the app wires the action button that opens the menu; it is clicked as the
		// action bar would, with its Integer tag.
		UserBasicInfo.getInstance().isFullProfile = true;
		Class<?>[] opens = { PostDateActivity.class, DateManagerActivity.class };
		String[] items = { "发起约会", "我的约会" };
		for (int i = 0; i < items.length; i++) {
			// onClick picks the action from the view's Integer tag, so a bare view tagged 0 is
			// enough to open the menu.
			View action = new View(date);
			action.setTag(0);
			date.onClick(action);
			shadowOf(Looper.getMainLooper()).idle();
			// Each pass opens a new menu dialog, and the latest dialog is the one just opened.
			View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			((View) byText(menu, items[i]).getParent()).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			assertEquals(opens[i], next(date));
		}
	}

	@Test
	public void messageListsMyThreadsAndOpensTheChat() throws Exception {
		// Another user sends one message to uid 39. The signed-in user's list should then hold
		// exactly that one thread.
		call("zimo", "User", 1003, "{to_uid:39,content:'你好，晓雨'}");
		signIn("xiaoyu", "123456");
		MessageActivity msg = start(MessageActivity.class);
		waitUntil(() -> rows(msg, R.id.message_list) == 1);
		View root = msg.getWindow().getDecorView();
		assertNotNull(byText(root, "你好，晓雨"));
		save(msg, "old-message");
		ListView list = (ListView) msg.findViewById(R.id.message_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = started(msg);
		assertEquals(MessageDetailUserActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen is built from the exact Intent that was started, so the extras the list
		// put there reach it.
		MessageDetailUserActivity detail = Robolectric.buildActivity(MessageDetailUserActivity.class, chat).setup().get();
		waitUntil(() -> byText(detail.getWindow().getDecorView(), "你好，晓雨") != null);
	}

	@Test
	public void mineShowsMeAndOpensMyScreens() throws Exception {
		signIn("xiaoyu", "123456");
		MineActivity mine = start(MineActivity.class);
		waitUntil(() -> "xiaoyu".equals(text(mine.getWindow().getDecorView(), R.id.header_name_tv)));
		save(mine, "old-mine");
		// The following entry and the care manager entry both lead to the same screen.
		mine.findViewById(R.id.following_ll).performClick();
		assertEquals(CareUserManagerActivity.class, next(mine));
		mine.findViewById(R.id.care_manager).performClick();
		assertEquals(CareUserManagerActivity.class, next(mine));
		mine.findViewById(R.id.date_manager).performClick();
		assertEquals(DateManagerActivity.class, next(mine));
		mine.findViewById(R.id.mine_ll).performClick();
		assertEquals(PersonalActivity.class, next(mine));
	}

	@Test
	public void welcomeScreensShowThePhotosAndOpenLoginAndRegister() throws Exception {
		// Both welcome screens share the layout ids and the guest behaviour, so one loop checks
		// both.
		for (Class<? extends Activity> c : new Class[] { RegisterLoginWelcome.class, HomeRegisterLoginWelcome.class }) {
			Activity w = start(c);
			StaggeredGridView grid = (StaggeredGridView) w.findViewById(R.id.staggeredGridView1);
			// A child count of 18 means every tile was laid out, not just some of them.
			assertEquals(18, grid.getChildCount());
			save(w, "old-" + c.getSimpleName());
			w.findViewById(R.id.login).performClick();
			assertEquals(LoginActivity.class, next(w));
			w.findViewById(R.id.register).performClick();
			assertEquals(RegisterHomeActivity.class, next(w));
			// As a guest, tapping a tile leads to registration. The guest test below shows that a
			// signed-in member opens a profile instead.
			grid.getChildAt(0).performClick();
			assertEquals(RegisterHomeActivity.class, next(w));
		}
	}

	@Test
	public void guestsAreSentToTheWelcomeScreenAndMembersOpenTheTilesProfile() throws Exception {
		// No sign-in here, so the message screen shows the guest prompt instead of a list.
		MessageActivity msg = start(MessageActivity.class);
		assertEquals(getString(R.string.register_messge_show), text(msg.getWindow().getDecorView(), R.id.no_message));
		msg.findViewById(R.id.whole_view).performClick();
		assertEquals(RegisterLoginWelcome.class, next(msg));
		DateActivity date = start(DateActivity.class);
		((View) byText(date.getWindow().getDecorView(), getString(R.string.register_date_show)).getParent()).performClick();
		assertEquals(RegisterLoginWelcome.class, next(date));
		date.findViewById(R.id.add_story).performClick();
		assertEquals(RegisterLoginWelcome.class, next(date));

		signIn("xiaoyu", "123456");
		RegisterLoginWelcome w = start(RegisterLoginWelcome.class);
		((ViewGroup) w.findViewById(R.id.staggeredGridView1)).getChildAt(1).performClick();
		Intent profile = started(w);
		assertEquals(PersonalActivity.class.getName(), profile.getComponent().getClassName());
		// In the seeded data, the second tile (index 1) belongs to uid 53.
		assertEquals("53", profile.getStringExtra("uid"));
	}

	@Test
	public void aMemberWithoutMessagesSeesTheEmptyView() throws Exception {
		signIn("xiaoyu", "123456");
		MessageActivity msg = start(MessageActivity.class);
		waitUntil(() -> msg.findViewById(R.id.no_message).isShown());
		assertFalse(msg.findViewById(R.id.message_list).isShown());
	}

	/** Taps tab i's title in the activity's tab indicator. */
	private static void tabTitle(Activity a, int i) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.viewpager_indicator_view)).getChildAt(0)).getChildAt(i).performClick();
	}

	@Test
	public void homeNextPageGoesToItsOwnTabAndAFailedPageIsAskedAgain() throws Exception {
		// Request code 1009 with is_request_value 1 asks for each of the 20 new users to appear on
		// the home page. This gives the home tabs more rows than one page.
		for (int i = 0; i < 20; i++) {
			JSONObject u = createUser("home" + i, "13900003000");
			post("/User/request/token/" + u.getString("token") + "/uid/" + u.getString("uid"), "request_data",
					"{\"request_code\":1009,\"data\":{\"is_request_value\":1}}");
		}
		HomeActivity home = start(HomeActivity.class);
		waitUntil(() -> count(home, "adapter2") == 20); // the load chain ends with the third tab
		// The first tab's count before any further page is asked for; the later wait compares
		// against it.
		int firstPage = count(home, "adapter0");
		try {
			// Turned off again in finally, so a failing step cannot leave the server failing for
			// the later steps.
			serverFails(true);
			home.loadNextPage(0); // the end of the first tab's list
			// A closed progress dialog marks the failed request as done.
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			serverFails(false);
		}
		// Asks again for the page that failed, then switches tabs before the reply arrives. The
		// reply must still grow tab 0's adapter, not the tab shown.
		home.loadNextPage(0);
		tabTitle(home, 1); // before the page arrives
		waitUntil(() -> count(home, "adapter0") > firstPage);

		UserBasicInfo.getInstance().token = "stale"; // signed out elsewhere: the next page of 新人 is refused
		tabTitle(home, 2);
		// page2 is the third tab's page; its list is reached through that view.
		ListView newUsers = (ListView) ((View) ReflectionHelpers.getField(home, "page2")).findViewById(R.id.home_list);
		// Selecting the last row asks for the next page, which the stale token gets refused.
		newUsers.setSelection(newUsers.getCount() - 1);
		waitUntil(() -> errorDialogs() >= 1);
		settle();
		assertEquals(1, errorDialogs());
	}

	@Test
	public void homeSlideWithoutAnAdvertDoesNothingAndTheTimerEndsWithTheScreen() throws Exception {
		// The seed is copied with only its first advert and written to a temp file. The system
		// property then points the stub server at that file before the reset.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
		seed.put("adverts", new JSONArray().put(seed.getJSONArray("adverts").get(0)));
		File oneAdvert = File.createTempFile("seed", ".json");
		Files.write(oneAdvert.toPath(), seed.toString().getBytes("UTF-8"));
		System.setProperty("stubserver.seed", oneAdvert.getPath());
		try {
			StubServer.reset();
			ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
			HomeActivity home = controller.get();
			// advList holding one entry means the advert reply has arrived.
			waitUntil(() -> ((List<?>) ReflectionHelpers.getField(home, "advList")).size() == 1);
			View slides = home.findViewById(R.id.viewpager); // the two bundled slides, built before the advert came
			// Slide 1 has no advert behind it, so the tap starts nothing.
			slides.findViewWithTag(1).performClick();
			assertNull(started(home));
			slides.findViewWithTag(0).performClick();
			assertEquals(WebBrowserActivity.class, next(home));

			Timer timer = ReflectionHelpers.getField(home, "timer");
			// After destroy the screen's Timer must be cancelled. Timer.schedule throws
			// IllegalStateException on a cancelled timer, and that exception is the pass
			// condition.
			controller.pause().stop().destroy();
			try {
				timer.schedule(new TimerTask() {
					public void run() {
					}
				}, 0);
				fail("the slide timer still runs after the screen closed");
			} catch (IllegalStateException cancelled) {
				// cancelled at destroy
			}
		} finally {
			// Clearing the property and resetting again gives later tests the default seed.
			System.clearProperty("stubserver.seed");
			StubServer.reset();
		}
	}

	/** Answers the story writer that the add button opened, as it answers after a post. */
	private static void posted(DateActivity date) {
		// receiveResult matches the started Intent to its request, so the result reaches the
		// activity as the story writer's reply, with post set to 1.
		date.findViewById(R.id.add_story).performClick();
		shadowOf(date).receiveResult(started(date), Activity.RESULT_OK, new Intent().putExtra("post", 1));
	}

	@Test
	public void dateReloadsStoriesAfterEachPostAndPagesThemToTheEndAgain() throws Exception {
		for (int i = 1; i <= 21; i++) {
			call("zimo", "Story", 1000, "{content:'故事" + i + "'}");
		}
		signIn("xiaoyu", "123456");
		DateActivity date = start(DateActivity.class);
		ListView stories = (ListView) date.findViewById(R.id.date_list);
		waitUntil(() -> stories.getAdapter().getCount() == 20);
		stories.setSelection(19);
		waitUntil(() -> stories.getAdapter().getCount() == 21); // the last page
		// The 22nd story is added after paging ended, so only a reload can show it.
		call("zimo", "Story", 1000, "{content:'故事22'}");
		try {
			serverFails(true);
			posted(date); // the reload fails
			shadowOf(Looper.getMainLooper()).idle();
			// A failed reload leaves the list with no child views. Scrolling back proves nothing
			// reappears from the old pages.
			stories.scrollListBy(-300); // back up the list
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			serverFails(false);
		}
		assertEquals(0, stories.getChildCount());
		posted(date);
		// After a successful post the first page of 20 comes back, and paging again now reaches
		// 22. Paging was restarted from the start.
		waitUntil(() -> stories.getAdapter().getCount() == 20);
		stories.setSelection(19);
		waitUntil(() -> stories.getAdapter().getCount() == 22);
	}

	@Test
	public void dateAsksForStoriesAgainAfterTheServerHadNone() throws Exception {
		signIn("xiaoyu", "123456");
		DateActivity before = start(DateActivity.class);
		View none = ((View) before.findViewById(R.id.date_list).getParent()).findViewById(R.id.no_message);
		// The first screen got no stories and shows its empty view.
		waitUntil(() -> none.getVisibility() == View.VISIBLE);
		call("zimo", "Story", 1000, "{content:'第一个故事'}");
		// A new screen must ask the server again rather than keep the empty answer, so it finds
		// the one story added since.
		DateActivity date = start(DateActivity.class);
		ListView stories = (ListView) date.findViewById(R.id.date_list);
		waitUntil(() -> stories.getAdapter().getCount() == 1);
	}

	@Test
	public void mineAsksAgainAfterARefusedLoadAndListsMyIntroductionOnce() throws Exception {
		signIn("xiaoyu", "123456");
		UserBasicInfo me = UserBasicInfo.getInstance();
		String token = me.token;
		// The expired token makes the profile load be refused, and waitUntil waits for the error
		// dialog this causes.
		me.token = "expired";
		start(MineActivity.class);
		waitUntil(() -> dialogText() != null);
		me.token = token;
		MineActivity mine = start(MineActivity.class);
		waitUntil(() -> "xiaoyu".equals(text(mine.getWindow().getDecorView(), R.id.header_name_tv)));
		// A third screen fills from the cached reply. The introduction list must still hold two
		// entries, not a doubled copy.
		start(MineActivity.class); // from the cached reply
		assertEquals(2, me.selfIntroduceList.size());
	}

	@Test
	public void loginFromTheOldHostsWelcomeTabClosesTheWelcomeScreen() throws Exception {
		MainActivityOld main = start(MainActivityOld.class);
		tab(main, 3);
		HomeRegisterLoginWelcome welcome = (HomeRegisterLoginWelcome) main.getLocalActivityManager().getCurrentActivity();
		welcome.findViewById(R.id.login).performClick();
		// An embedded activity starts screens through its ActivityGroup parent, so the host's
		// started Intent is the login screen's.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main)).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("zimo");
		((EditText) login.findViewById(R.id.edit_password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		waitUntil(() -> login.isFinishing());
		// Finishing the login screen must also finish the welcome tab that opened it.
		assertTrue(welcome.isFinishing());
	}
}
