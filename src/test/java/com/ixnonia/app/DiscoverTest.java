/*
 * Exercises the discover tab's stories and dates sub-tabs under Robolectric against the stub
 * server: the guest prompt, paging at each list's end, votes from the list, a reload after a
 * posted story, retries after failed pages and a single report of a refused one, a recreated view,
 * reused rows, and writing a story with a photo. The static helpers list, showDatesSubTab,
 * pageToEnd and uploadedPicture are also called from DateTest. Each test first puts data on the
 * server through call or storiesAndDates, then builds the main activity and waits on the lists'
 * adapters.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.activity.WriteStoryActivity;
import com.ixnonia.app.adapter.DateListViewAdapter;
import com.ixnonia.app.adapter.StoryListViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

/** The discover tab: its stories and dates sub-tabs, and writing a story from it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest extends AppTest {

	/** The discover sub-tab list whose adapter is of the given class, once laid out. */
	static ListView list(Activity main, Class<?> adapter) throws Exception {
		// A one-element array lets the lambda store what it found, since a lambda may only read
		// effectively final locals.
		ListView[] found = new ListView[1];
		// The assignment inside the condition retries the search until it succeeds; the list need
		// not exist until the pager has built its page.
		waitUntil(() -> (found[0] = find(main.getWindow().getDecorView(), adapter)) != null);
		return found[0];
	}

	/**
	 * Depth-first search that returns the first ListView whose adapter is an instance of the
	 * class, or null; the loop stops as soon as a child yields one, and a view that is not a
	 * ViewGroup ends the descent.
	 */
	private static ListView find(View v, Class<?> adapter) {
		if (v instanceof ListView && adapter.isInstance(((ListView) v).getAdapter())) {
			return (ListView) v;
		}
		ListView l = null;
		for (int i = 0; l == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			l = find(((ViewGroup) v).getChildAt(i), adapter);
		}
		return l;
	}

	/** Taps the dates sub-tab's title and lets the pager settle. */
	static void showDatesSubTab(Activity main) {
		ArrayList<View> found = new ArrayList<View>();
		// The title is found by its visible text 活动 and the first match is tapped; one second of
		// looper time lets the pager finish scrolling.
		main.getWindow().getDecorView().findViewsWithText(found, "活动", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Scrolls the list to its last row and waits for the next page to arrive. */
	static void pageToEnd(ListView list, int expected) throws Exception {
		// Selecting the last row sets off the end-of-list load; expected is the count after the
		// next page, e.g. 20 rows plus a page of 5 gives 25.
		list.setSelection(list.getAdapter().getCount() - 1);
		waitUntil(() -> list.getAdapter().getCount() == expected);
	}

	/** The key of the one uploaded file, which holds a decodable picture. */
	static String uploadedPicture() throws Exception {
		// Takes the first row of the files table; a null bitmap from its stored bytes fails the
		// assertion.
		String key = StubServer.table("files").getJSONObject(0).getString("key");
		byte[] f = StubServer.file(key);
		assertNotNull(BitmapFactory.decodeByteArray(f, 0, f.length));
		return key;
	}

	/** A date as siqi posts them. */
	private static final String DATE = "{date_type:0,date_topic:1,pay_type:0,date_time:'周六',date_address:'公园',detail_describe:'散步'}";

	/** Stories by zimo ("第0篇故事" and on) and dates by siqi. */
	private static void storiesAndDates(int stories, int dates) throws Exception {
		// Alternates the two kinds of post; with 25 stories and 45 dates, i runs up to 44 and the
		// story calls stop after i = 24.
		for (int i = 0; i < Math.max(stories, dates); i++) {
			if (i < stories) {
				call("zimo", "Story", 1000, "{content:'第" + i + "篇故事'}");
			}
			if (i < dates) {
				call("siqi", "Date", 1000, DATE);
			}
		}
	}

	@Test
	public void guestGetsRegisterPromptOnDates() throws Exception {
		FragmentActivity main = mainTab(1);
		ListView dates = list(main, DateListViewAdapter.class);
		showDatesSubTab(main);
		// The prompt lives on the page that holds the list: the list is GONE, the page's
		// no_message shows register_date_show, and tapping the page starts the register welcome.
		View page = (View) dates.getParent();
		assertEquals(View.GONE, dates.getVisibility());
		assertEquals(main.getString(R.string.register_date_show), text(page, R.id.no_message));
		page.performClick();
		assertEquals(RegisterLoginWelcome.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void listsPageAtTheirEndsAndVoteFromList() throws Exception {
		// 25 of each fills a first page of 20 and a second page of 5.
		storiesAndDates(25, 25);
		signIn("xiaoyu", "123456");
		FragmentActivity main = mainTab(1);
		ListView stories = list(main, StoryListViewAdapter.class), dates = list(main, DateListViewAdapter.class);
		waitUntil(() -> stories.getAdapter().getCount() == 20 && dates.getAdapter().getCount() == 20);
		// The newest story comes first: 第24篇故事 was the last one posted.
		assertEquals("第24篇故事", text(stories.getChildAt(0), R.id.details));
		StartTest.saveScreen(main, "target/discover-stories.png");
		// Paging the dates leaves the stories at 20, so each list pages on its own.
		pageToEnd(dates, 25);
		assertEquals(20, stories.getAdapter().getCount());
		pageToEnd(stories, 25);

		// Back at the top, children 0 and 1 are the two newest stories, ids 25 and 24; one gets a
		// like and the other a dislike.
		stories.setSelection(0);
		waitUntil(() -> stories.getFirstVisiblePosition() == 0);
		stories.getChildAt(0).findViewById(R.id.like_nums_view).performClick();
		stories.getChildAt(1).findViewById(R.id.dislike_nums_view).performClick();
		waitUntil(() -> StubServer.table("votes").length() == 2);
		assertEquals("1", text(stories.getChildAt(0), R.id.like_nums));
		// Both votes are by uid 39: the dislike on story 24 and the like on story 25.
		assertEquals("[story_dislike 24 39, story_like 25 39]", rows("votes", "kind", "target", "uid"));

		call("zimo", "Story", 1000, "{content:'又一篇故事'}"); // a story posted from here reloads the list
		main.findViewById(R.id.add_story).performClick();
		// Hands back the writer's result with post set to 1; the list then reloads to its first 20
		// rows, and paging reaches 26 with the added story.
		shadowOf(main).receiveResult(started(main), Activity.RESULT_OK, new Intent().putExtra("post", 1));
		waitUntil(() -> stories.getAdapter().getCount() == 20);
		pageToEnd(stories, 26);
	}

	@Test
	public void failedPagesAreAskedAgainAndARefusedOneIsReportedOnce() throws Exception {
		// 45 dates give pages of 20, 20 and 5; the test pages only as far as 40.
		storiesAndDates(25, 45);
		signIn("xiaoyu", "123456");
		FragmentActivity main = mainTab(1);
		ListView stories = list(main, StoryListViewAdapter.class), dates = list(main, DateListViewAdapter.class);
		waitUntil(() -> stories.getAdapter().getCount() == 20 && dates.getAdapter().getCount() == 20);
		// While the server fails, selecting row 19 of each list asks for the next page and that
		// request fails; finally restores the server even if a line throws.
		try {
			serverFails(true);
			stories.setSelection(19);
			dates.setSelection(19);
			settle();
		} finally {
			serverFails(false);
		}
		for (ListView list : new ListView[] {stories, dates}) { // back to the top, then to the end again
			list.setSelection(0);
			waitUntil(() -> list.getFirstVisiblePosition() == 0);
		}
		// The failed pages are asked for again: stories reach 25 and dates 40.
		pageToEnd(stories, 25);
		pageToEnd(dates, 40);

		try {
			serverFails(true);
			main.findViewById(R.id.add_story).performClick(); // a story posted, and the reload fails
			shadowOf(main).receiveResult(started(main), Activity.RESULT_OK, new Intent().putExtra("post", 1));
			shadowOf(Looper.getMainLooper()).idle();
			// Scrolling up after the failed reload; the list must then have no child rows.
			stories.scrollListBy(-300);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			serverFails(false);
		}
		assertEquals(0, stories.getChildCount());

		UserBasicInfo.getInstance().token = "stale"; // signed out elsewhere: the next page of dates is refused
		dates.setSelection(39);
		// Waits for the first error dialog, then lets the looper settle and checks that no second
		// dialog came from another page request.
		waitUntil(() -> errorDialogs() >= 1);
		settle();
		assertEquals(1, errorDialogs());
	}

	@Test
	public void storiesAreAskedForAgainAfterAnErrorReply() throws Exception {
		call("zimo", "Story", 1000, "{content:'第一篇故事'}");
		signIn("xiaoyu", "123456");
		String token = UserBasicInfo.getInstance().token;
		UserBasicInfo.getInstance().token = "stale"; // the server answers with a token error
		FragmentActivity main = mainTab(1);
		ListView stories = list(main, StoryListViewAdapter.class);
		// The error reply hides the stories list.
		waitUntil(() -> stories.getVisibility() == View.GONE);
		// With the token restored, switching tabs and back makes the list ask again, and it shows
		// the one story.
		UserBasicInfo.getInstance().token = token;
		tab(main, 0);
		tab(main, 1);
		ListView again = list(main, StoryListViewAdapter.class);
		waitUntil(() -> again.getAdapter().getCount() == 1);
	}

	@Test
	public void recreatedViewShowsEachStoryOnce() throws Exception {
		call("zimo", "Story", 1000, "{content:'第一篇故事'}");
		FragmentActivity main = mainTab(1);
		waitUntil(() -> list(main, StoryListViewAdapter.class).getAdapter().getCount() == 1);
		// Detaching and attaching rebuilds the fragment's view but keeps the fragment; its one
		// story must not be added to the adapter twice.
		Fragment discover = main.getSupportFragmentManager().findFragmentById(R.id.Container);
		main.getSupportFragmentManager().beginTransaction().detach(discover).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.getSupportFragmentManager().beginTransaction().attach(discover).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		ListView stories = list(main, StoryListViewAdapter.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, stories.getAdapter().getCount());
	}

	@Test
	public void reusedRowsShowNoEarlierHeight() throws Exception {
		createUser("nora", "13900000000"); // no height
		for (String name : new String[] {"xiaoyu", "nora"}) {
			call(name, "Story", 1000, "{content:'湖边的一天'}");
			call(name, "Date", 1000, DATE);
		}
		signIn("zimo", "123456");
		FragmentActivity main = mainTab(1);
		ListView stories = list(main, StoryListViewAdapter.class), dates = list(main, DateListViewAdapter.class);
		waitUntil(() -> stories.getAdapter().getCount() == 2 && dates.getAdapter().getCount() == 2);
		for (ListView list : new ListView[] {stories, dates}) {
			// Without a convertView, position 1 builds xiaoyu's row with 165cm; passing that view
			// back for position 0, nora's, must clear the height because she has none.
			View row = list.getAdapter().getView(1, null, list);
			assertEquals("165cm", text(row, R.id.user_tall));
			list.getAdapter().getView(0, row, list); // the row view scrolled away, reused for nora's
			assertEquals("", text(row, R.id.user_tall));
		}
	}

	@Test
	public void writtenStoryWithPhotoShowsInList() throws Exception {
		signIn("xiaoyu", "123456");
		FragmentActivity main = mainTab(1);
		ListView stories = list(main, StoryListViewAdapter.class);
		main.findViewById(R.id.add_story).performClick();
		Intent write = started(main);
		FragmentActivity writer = Robolectric.buildActivity(WriteStoryActivity.class, write).setup().get();
		((TextView) writer.findViewById(R.id.timeline_text)).setText("周末去海边看日出");
		((TextView) writer.findViewById(R.id.timeline_marker)).setText("旅行");
		// Image source item 1, which pickPhoto then answers.
		writer.findViewById(R.id.timeline_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pickPhoto(writer);
		StartTest.saveScreen(writer, "target/write-story.png");
		writer.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		waitUntil(() -> writer.isFinishing());
		// Story columns: the text, the marker, uid 39 and image_0 as the upload key under the
		// image host prefix.
		assertEquals("周末去海边看日出 旅行 39 http://images.example/" + uploadedPicture(),
				fields(StubServer.table("stories").getJSONObject(0), "content", "marker", "uid", "image_0"));

		// Passes the writer's own result code and intent to the main activity, since Robolectric
		// does not deliver them on finish.
		shadowOf(main).receiveResult(write, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
		waitUntil(() -> stories.getChildCount() == 1);
		// The marker is shown between ## marks.
		assertEquals("周末去海边看日出 ##旅行##", texts(stories.getChildAt(0), R.id.details, R.id.marker_title));
	}
}
