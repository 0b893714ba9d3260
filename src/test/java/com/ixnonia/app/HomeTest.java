/*
 * Tests the home tab's three lists, 推荐, 缘分 and 新人, under Robolectric against the stub server:
 * their users as the server's flags select them, paging and pull-to-refresh, the filter, row
 * actions, retries and error reports, and the advert carousel with the web page it opens. The main
 * field holds the test's MainActivity; openHome builds it on first use and waits until all three
 * lists have items. page, list, users and uids read each list from FirstPageFragment's page fields
 * by reflection, and serverUids builds the expected set from the users table, so most checks
 * compare sets, not order.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.data.WebItemInfo;
import com.elvono.httputil.ACache;
import com.ixnonia.app.activity.MessageDetailUserActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.activity.WebBrowserActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import star.yx.tabview.FirstPageFragment;
import star.yx.tabview.MainActivity;
import stubserver.StubServer;

/**
 * The home tab: its three lists from the server, the new-user header, paging and refresh, the filter, the row actions,
 * and the advert carousel with the web page it opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTest {
	/**
	 * Built by openHome on first use, or directly by tests that need the activity before any list
	 * loads; every helper reads the lists through it.
	 */
	private FragmentActivity main;

	@Test
	public void listsShowServerUsersAndRowOpensProfile() throws Exception {
		openHome();
		// Compared as sets: 推荐 has users flagged is_show_home, 缘分 is_request_zhenhun, 新人 every
		// user, and the first two also take VIP users.
		assertEquals(serverUids("is_show_home"), new TreeSet<String>(uids(0)));
		assertEquals(serverUids("is_request_zhenhun"), new TreeSet<String>(uids(1)));
		assertEquals(serverUids(null), new TreeSet<String>(uids(2)));
		assertEquals("何俊杰", text(page(0), R.id.new_user_name)); // the newest users in turn
		// 3.3 s of looper time turns the new-user header to the next name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
		assertEquals("郑雨桐", text(page(0), R.id.new_user_name));
		show(2);
		StartTest.saveScreen(main, "target/home-new-users.png");

		ListView list = list(0);
		// Child 1 is the first user row, after the header; the intent carries that user under
		// mPersonalInfo and personalObj.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = started(main);
		assertEquals("com.ixnonia.app.activity.PersonalActivity", intent.getComponent().getClassName());
		UserBasicInfo user = (UserBasicInfo) intent.getBundleExtra("mPersonalInfo").getSerializable("personalObj");
		assertEquals(uids(0).get(0), user.uid);
	}

	@Test
	public void reopenedHomeShowsAdvertsFromImageHost() throws Exception {
		openHome();
		// Leaving and reopening the home tab must still give a carousel of three slides.
		tab(main, 1);
		tab(main, 0);
		openHome();
		final ViewPager carousel = (ViewPager) list(0).findViewById(R.id.viewpager);
		assertEquals(3, carousel.getAdapter().getCount());
		// Reads the first advert picture straight from the image host to learn its top-left pixel.
		InputStream in = new URL("http://images.example/seed/adv1.png").openStream();
		final int pixel = BitmapFactory.decodeStream(in).getPixel(0, 0);
		in.close();
		// Waits until slide 0 shows that pixel, meaning the downloaded picture has replaced the
		// built-in one.
		waitUntil(() -> {
			Bitmap shown = ((BitmapDrawable) ((ImageView) carousel.findViewWithTag(0)).getDrawable()).getBitmap();
			return shown.getPixel(0, 0) == pixel;
		});
		StartTest.saveScreen(main, "target/home-adverts.png");

		carousel.findViewWithTag(0).performClick(); // slides carry their place as tag
		Activity web = opened(WebBrowserActivity.class);
		assertEquals("春季交友会", title(web));
		assertEquals("http://site.example/adv/1", shadowOf((WebView) web.findViewById(R.id.item_webview)).getLastLoadedUrl());
		StartTest.saveScreen((FragmentActivity) web, "target/web-advert.png");
		((ViewGroup) ((ViewGroup) web.findViewById(R.id.actionbar)).getChildAt(3)).getChildAt(0).performClick(); // share
		// The share starts a chooser; its EXTRA_INTENT holds the text: title, the URL in brackets,
		// then the invitation.
		Intent share = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("春季交友会 [ http://site.example/adv/1 ]，邀请来玩", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webPageWithoutUrlShowsBundledPage() throws Exception {
		// An empty URL makes the web screen load demo_1.html from the app's assets.
		Intent intent = new Intent().putExtra("detail_info", new WebItemInfo("活动", ""));
		Activity web = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/demo_1.html", shadowOf((WebView) web.findViewById(R.id.item_webview)).getLastLoadedUrl());
	}

	@Test
	public void tapOnASlideWithoutAdvertDoesNothing() throws Exception {
		// Writes a seed with only the first advert and points stubserver.seed at it before the
		// reset; the property is cleared in finally so later resets use the normal seed.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
		seed.put("adverts", new JSONArray().put(seed.getJSONArray("adverts").get(0)));
		Files.write(Paths.get("target/seed-one-advert.json"), seed.toString().getBytes("UTF-8"));
		System.setProperty("stubserver.seed", "target/seed-one-advert.json");
		try {
			StubServer.reset();
			openHome();
			final ViewPager carousel = (ViewPager) list(0).findViewById(R.id.viewpager);
			assertEquals(2, carousel.getAdapter().getCount()); // the built-in pictures until the adverts are cached
			// Taps slide 0 until it starts an activity, which happens once the single advert has
			// arrived; slide 1 has no advert behind it, so its tap starts nothing.
			waitUntil(() -> {
				carousel.findViewWithTag(0).performClick();
				return started(main) != null;
			});
			carousel.findViewWithTag(1).performClick();
			assertEquals(null, started(main));
		} finally {
			System.clearProperty("stubserver.seed");
		}
	}

	@Test
	public void endOfListLoadsNextPage() throws Exception {
		twoPagesOfUsers();
		openHome();
		// Before paging, 推荐 holds 22 users and 新人 20; the next pages bring them to 35 and 36.
		assertEquals(22, uids(0).size());
		assertEquals(20, uids(2).size());
		show(0);
		list(0).setSelection(list(0).getCount() - 1);
		show(1); // before the next page is asked for and arrives: it still goes to 推荐
		waitUntil(() -> uids(0).size() == 35);
		assertEquals(serverUids("is_show_home"), new TreeSet<String>(uids(0)));
		assertEquals(serverUids("is_request_zhenhun"), new TreeSet<String>(uids(1)));
		scrollToEnd(2);
		waitUntil(() -> uids(2).size() == 36);
		assertEquals(serverUids(null), new TreeSet<String>(uids(2)));
		pull(0); // back to the first page, and the end loads the next one again
		waitUntil(() -> uids(0).size() == 22);
		scrollToEnd(0);
		waitUntil(() -> uids(0).size() == 35);
		pull(2);
		waitUntil(() -> uids(2).size() == 20);
		scrollToEnd(2);
		waitUntil(() -> uids(2).size() == 36);
	}

	@Test
	public void recreatedHomeViewShowsEachUserOnceAndOnlyItsCarouselsTurn() throws Exception {
		openHome();
		// Keeps the carousel of the view that is about to be destroyed, to check later that it no
		// longer turns.
		ViewPager old = (ViewPager) list(0).findViewById(R.id.viewpager);
		Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.Container);
		main.getSupportFragmentManager().beginTransaction().detach(home).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.getSupportFragmentManager().beginTransaction().attach(home).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		openHome(); // the same page with a new view, from the cached replies
		assertEquals(serverUids(null).size(), uids(2).size());
		int shown = old.getCurrentItem();
		// The wait uses real time rather than looper time; the old pager must stay on its slide
		// while the new one has moved past slide 0.
		Thread.sleep(5500); // the carousels turn every 5 s
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, old.getCurrentItem());
		assertTrue(((ViewPager) list(0).findViewById(R.id.viewpager)).getCurrentItem() > 0);
	}

	@Test
	public void reopenedHomeWithNewUsersFromServerEndsItsWait() throws Exception {
		openHome();
		tab(main, 1);
		waitUntil(() -> !spinnerShows()); // the discover tab has its dates
		ACache.get(main).remove("home_page_cache_info_21"); // 推荐 and 缘分 stay cached, 新人 is asked for
		tab(main, 0);
		openHome();
		// Only 新人 is fetched, and its reply must hide the spinner.
		assertFalse(spinnerShows());
	}

	@Test
	public void pullToRefreshReloadsList() throws Exception {
		openHome();
		// A new user makes the same request that twoPagesOfUsers makes; 推荐 still holds 10 before
		// the pull and shows the newcomer after it.
		JSONObject u = createUser("newcomer", "13900002000");
		post("/User/request/token/" + u.getString("token") + "/uid/" + u.getString("uid"), "request_data",
				"{\"request_code\":1009,\"data\":{\"is_request_value\":1}}");
		assertEquals(10, uids(0).size());
		pull(0);
		waitUntil(() -> uids(0).contains(u.getString("uid")));
		assertEquals(serverUids("is_show_home"), new TreeSet<String>(uids(0)));
	}

	@Test
	public void failingServerIsRetriedThreeTimesThenReported() throws Exception {
		try {
			serverFails(true);
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
			assertEquals(1 + 4, failedReplies.get()); // the adverts, and the first list with three retries
		} finally {
			serverFails(false);
		}
	}

	@Test
	public void failingServerAnsweringAfterHomeIsLeftIsNoCrash() throws Exception {
		try {
			serverFails(true);
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			tab(main, 1);
			waitUntil(() -> failedReplies.get() == 1 + 4 + 2); // the home tab's, then the discover tab's dates and stories
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} finally {
			serverFails(false);
		}
	}

	@Test
	public void failedNextPageIsAskedAgainAndARefusedOneIsReportedOnce() throws Exception {
		twoPagesOfUsers();
		openHome();
		try {
			serverFails(true);
			// The failed next-page request must end the spinner; the same end scroll then asks
			// again, and the page arrives.
			scrollToEnd(0);
			waitUntil(() -> !spinnerShows());
		} finally {
			serverFails(false);
		}
		list(0).setSelection(0);
		scrollToEnd(0);
		waitUntil(() -> uids(0).size() == 35);

		UserBasicInfo.getInstance().token = "stale"; // signed out elsewhere: the next page is refused
		scrollToEnd(2);
		waitUntil(() -> errorDialogs() >= 1);
		settle(); // the refusal asks for no further page
		assertEquals(1, errorDialogs());
	}

	/** 25 more users, each shown in all three lists: they fill more than one page. */
	private static void twoPagesOfUsers() throws Exception {
		// Phones run from 13900001000 to 13900001024, one per user.
		for (int i = 0; i < 25; i++) {
			JSONObject u = createUser("pager" + i, "1390000" + (1000 + i));
			// Each user makes the request_data post with its own token and uid.
			post("/User/request/token/" + u.getString("token") + "/uid/" + u.getString("uid"), "request_data",
					"{\"request_code\":1009,\"data\":{\"is_request_value\":1}}");
		}
	}

	@Test
	public void homeAsksAgainAfterErrorReplies() throws Exception {
		signIn("xiaoyu", "123456");
		String token = UserBasicInfo.getInstance().token;
		UserBasicInfo.getInstance().token = "stale"; // the server answers with token errors
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Five error dialogs show the failed round is over; after that, leaving and reopening home
		// must load all three lists, or openHome never returns.
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SweetAlertDialog).count() == 5);
		UserBasicInfo.getInstance().token = token; // the adverts, the three lists, then the adverts again answered so
		tab(main, 1);
		tab(main, 0);
		openHome();
	}

	@Test
	public void filterByGenderCityOrNoneAndKeepItPerTab() throws Exception {
		openHome();
		final List<UserBasicInfo> all = users(0);
		choose(0, 3); // 女
		waitUntil(() -> users(0).size() < all.size());
		// Filtering on 女 keeps exactly the unfiltered rows with userGender 1, and the title names
		// the choice.
		assertTrue(users(0).stream().allMatch(u -> u.userGender == 1));
		assertEquals(all.stream().filter(u -> u.userGender == 1).count(), users(0).size());
		assertEquals("条件筛选:女", text(page(0), R.id.tuijian_condition_title));
		StartTest.saveScreen(main, "target/home-filter.png");

		choose(0, 1); // a city: the second dialog lists the cities of the tab's rows
		ListView cities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int hangzhou = 0;
		// Finds 杭州 by its label, since the order of the cities comes from the rows.
		while (!"杭州".equals(cities.getItemAtPosition(hangzhou))) {
			hangzhou++;
		}
		shadowOf(cities).performItemClick(hangzhou);
		waitUntil(() -> users(0).size() == 2); // 39 and 198 live in 杭州
		assertEquals(Arrays.asList("39", "198"), uids(0));
		assertEquals("条件筛选:杭州", text(page(0), R.id.tuijian_condition_title));

		choose(0, 0); // no filter
		assertEquals(all.size(), users(0).size());
		assertEquals("条件筛选", text(page(0), R.id.tuijian_condition_title));

		choose(0, 2); // 男 on 推荐, 女 on 缘分; a reopened home tab applies each again
		choose(1, 3);
		tab(main, 1);
		tab(main, 0);
		openHome();
		// Each sub-tab keeps its own filter after the tab is reopened, and the unfiltered 新人 still
		// holds every user.
		waitUntil(() -> users(0).stream().allMatch(u -> u.userGender == 0) && users(1).stream().allMatch(u -> u.userGender == 1));
		assertEquals("条件筛选:男", text(page(0), R.id.tuijian_condition_title));
		assertEquals("条件筛选:女", text(page(1), R.id.tuijian_condition_title));
		assertEquals(serverUids(null), new TreeSet<String>(uids(2)));
	}

	@Test
	public void rowLikeTalkAndDate() throws Exception {
		signIn("xiaoyu", "123456");
		openHome();
		View row = list(0).getChildAt(1);
		assertEquals("陈子墨", text(row, R.id.user_name));
		// The count rises from 1 to 2 once the vote for uid 47 reaches the server.
		assertEquals("1人喜欢", text(row, R.id.like_to_u_num));
		row.findViewById(R.id.like_to_u).performClick();
		waitUntil(() -> likes(47) == 1);
		assertEquals("2人喜欢", text(row, R.id.like_to_u_num));
		row.findViewById(R.id.like_to_u).performClick(); // once only
		assertEquals("已经点过了哦", ShadowToast.getTextOfLatestToast());
		assertEquals("2人喜欢", text(row, R.id.like_to_u_num));

		row.findViewById(R.id.start_talk).performClick();
		Activity chat = opened(MessageDetailUserActivity.class);
		assertEquals("陈子墨", title(chat));
		StartTest.saveScreen((FragmentActivity) chat, "target/home-row-talk.png");
		// The date screen's title ends with the row user's name.
		row.findViewById(R.id.date_to_u).performClick();
		Activity date = opened(PostDateActivity.class);
		assertTrue(title(date).endsWith("陈子墨"));
		StartTest.saveScreen((FragmentActivity) date, "target/home-row-date.png");
	}

	@Test
	public void reusedRowShowsNoEarlierSignature() throws Exception {
		JSONObject nora = createUser("nora", "13900000000");
		// Sets nora's signnote to an empty string.
		post("/User/modifyUserAttr/token/" + nora.getString("token") + "/uid/" + nora.getString("uid"), "user_attr",
				"{\"data\":{\"signnote\":\"\"}}");
		openHome();
		ListView list = list(2); // every user, the newest first
		// Adapter position of nora: the header count plus her index among the users; noras + 1 is
		// the user after her, whose signnote is not empty.
		int noras = list.getHeaderViewsCount() + uids(2).indexOf(nora.getString("uid"));
		View row = list.getAdapter().getView(noras + 1, null, list);
		assertEquals(StubServer.user(Integer.parseInt(uids(2).get(1))).getString("signnote"), text(row, R.id.user_one_word));
		list.getAdapter().getView(noras, row, list); // the row view scrolled away, reused for nora
		assertEquals("", text(row, R.id.user_one_word));
	}

	@Test
	public void guestRowActionsOpenWelcome() throws Exception {
		openHome();
		View row = list(0).getChildAt(1);
		// For a guest, each of the three actions starts the welcome screen, and no vote reaches
		// the server.
		for (int id : new int[] {R.id.like_to_u, R.id.start_talk, R.id.date_to_u}) {
			row.findViewById(id).performClick();
			assertEquals(RegisterLoginWelcome.class.getName(), started(main).getComponent().getClassName());
		}
		assertEquals(0, StubServer.table("votes").length());
	}

	/** Starts the activity the home screen asked for, which must be of the given class. */
	private Activity opened(Class<? extends Activity> type) {
		// Robolectric does not start activities, so the helper checks the requested class and
		// builds the activity from the intent.
		Intent intent = started(main);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String title(Activity activity) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar);
		// Child 2 of the action bar holds the title text.
		return ((TextView) bar.getChildAt(2)).getText().toString();
	}

	private static int likes(int uid) throws Exception {
		int n = 0;
		JSONArray votes = StubServer.table("votes");
		for (int i = 0; i < votes.length(); i++) {
			// Counts every vote whose target is uid, whatever its kind.
			n += votes.getJSONObject(i).getInt("target") == uid ? 1 : 0;
		}
		return n;
	}

	/** Taps the filter title of sub-tab i and picks choice c of R.array.filter_conditions. */
	private void choose(int i, int c) throws Exception {
		// Shows the sub-tab first so its page's filter title is the one tapped; the idle lets the
		// dialog exist before it is read.
		show(i);
		page(i).findViewById(R.id.tuijian_condition).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks list item c; for c = 1 a second dialog, of cities, follows.
		shadowOf(dialog.getListView()).performItemClick(c);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scrollToEnd(int i) throws Exception {
		show(i);
		ListView list = list(i);
		// getCount includes the header views, so count - 1 is the last row.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the list of sub-tab i to its top, pulls it down and lets go. */
	private void pull(int i) throws Exception {
		show(i);
		list(i).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		PtrFrameLayout frame = (PtrFrameLayout) page(i).findViewById(R.id.rotate_header_list_view_frame);
		frame.setDurationToClose(0); // no header animation: under a paused clock it takes minutes
		frame.setDurationToCloseHeader(0);
		// One gesture: down at y 50, moves every 20 px from 60 to 400 with event times y ms after
		// the start, and up at 400 after 500 ms.
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 50, 0));
		for (int y = 60; y <= 400; y += 20) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 160, y, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 160, 400, 0));
	}

	private void openHome() throws Exception {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		// Waits until each list has more than one item, then gives delayed posts 100 ms of looper
		// time.
		waitUntil(() -> list(0).getCount() > 1 && list(1).getCount() > 1 && list(2).getCount() > 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Shows sub-tab i (推荐, 缘分, 新人) as a tap on its title does. */
	private void show(int i) {
		ViewGroup indicator = (ViewGroup) main.findViewById(R.id.viewpager_indicator_view);
		((ViewGroup) indicator.getChildAt(0)).getChildAt(i).performClick();
		// The tap starts a pager scroll; one second of looper time lets it finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The page of sub-tab i. */
	private View page(int i) throws Exception {
		// Reads the field from whatever fragment sits in Container, so the home tab must be
		// showing.
		Object home = main.getSupportFragmentManager().findFragmentById(R.id.Container);
		// The page0, page1 and page2 fields of FirstPageFragment are private, so reflection with
		// setAccessible reads them.
		Field f = FirstPageFragment.class.getDeclaredField("page" + i);
		f.setAccessible(true);
		return (View) f.get(home);
	}

	private ListView list(int i) throws Exception {
		return (ListView) page(i).findViewById(R.id.home_list);
	}

	/** The users in the rows of sub-tab i, in order (from the adapter: a reload empties the list before it tells the view). */
	private List<UserBasicInfo> users(int i) throws Exception {
		ListAdapter rows = list(i).getAdapter();
		List<UserBasicInfo> users = new ArrayList<UserBasicInfo>();
		// Starts past the header views, so header items are never cast to UserBasicInfo.
		for (int p = list(i).getHeaderViewsCount(); p < rows.getCount(); p++) {
			users.add((UserBasicInfo) rows.getItem(p));
		}
		return users;
	}

	private List<String> uids(int i) throws Exception {
		return users(i).stream().map(u -> u.uid).collect(Collectors.toList());
	}

	/** The uids of the server's users with the flag set (all with null), but for the signed-in user. */
	private static TreeSet<String> serverUids(String flag) throws Exception {
		TreeSet<String> uids = new TreeSet<String>();
		JSONArray users = StubServer.table("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			// A user counts when no flag is given, the flag is 1, or is_vip is 1; the signed-in
			// user is left out, because the lists do not show them.
			if ((flag == null || u.getInt(flag) == 1 || u.getInt("is_vip") == 1)
					&& !u.getString("id").equals(UserBasicInfo.getInstance().uid)) {
				uids.add(u.getString("id"));
			}
		}
		return uids;
	}
}
