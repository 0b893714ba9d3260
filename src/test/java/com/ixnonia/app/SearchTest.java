/*
 * Drives the search screen through its search box and checks the rows of its result list against
 * what the stub server's users table predicts. Each search types into the first child of
 * main_search_layout, taps the second and idles the main looper. The results are then read back
 * from home_list as UserBasicInfo items and compared as uid sets. The first test reaches the
 * screen through the intent that the home header's click starts. The second builds the screen
 * directly, after creating enough users to need a second page.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnonia.app.activity.SearchActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.TreeSet;

import star.yx.tabview.MainActivity;
import stubserver.StubServer;

/** Search from the home tab's header: matching users by name, paging at the end, the empty view. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppTest {
	/**
	 * The screen under test. Each test sets it before calling search, list or uids, because all
	 * three read it.
	 */
	private SearchActivity search;

	@Test
	public void keywordFindsUsersAndRowOpensProfile() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.header_search_view).performClick();
		// The search screen is built from the intent that the header click asked to start, so the
		// test follows the app's own navigation.
		Intent intent = started(main);
		search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		search("yu");
		// Expected ids are the users whose name contains the keyword. A TreeSet makes the
		// comparison with uids() ignore row order and duplicates.
		TreeSet<String> expected = new TreeSet<String>();
		JSONArray users = StubServer.table("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("name").contains("yu")) {
				expected.add(users.getJSONObject(i).getString("id"));
			}
		}
		// Results arrive asynchronously, so the comparison waits until the list has at least one
		// row.
		waitUntil(() -> list().getCount() > 0);
		assertEquals(expected, uids());
		StartTest.saveScreen(search, "target/search-results.png");

		// Clicking row 0 must start PersonalActivity carrying that row's user in the
		// "mPersonalInfo" bundle under "personalObj". The two are matched by uid.
		list().performItemClick(list().getChildAt(0), 0, 0);
		Intent profile = started(search);
		assertEquals("com.ixnonia.app.activity.PersonalActivity", profile.getComponent().getClassName());
		UserBasicInfo user = (UserBasicInfo) profile.getBundleExtra("mPersonalInfo").getSerializable("personalObj");
		assertEquals(((UserBasicInfo) list().getItemAtPosition(0)).uid, user.uid);

		// The test expects this keyword to match no user: the screen then shows no_message and
		// hides the list entirely rather than leaving it empty.
		search("nobody");
		waitUntil(() -> search.findViewById(R.id.no_message).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list().getVisibility());
		StartTest.saveScreen(search, "target/search-empty.png");
	}

	@Test
	public void endOfResultsLoadsNextPage() throws Exception {
		// Names pager0 to pager24, with numbers 13900001000 to 13900001024 (for example, i = 3
		// gives "1390000" + 1003).
		for (int i = 0; i < 25; i++) {
			createUser("pager" + i, "1390000" + (1000 + i));
		}
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search("pager");
		// The first page holds 20 rows. Selecting row 19, the last, is what asks for the next
		// page, which brings the count to 25.
		waitUntil(() -> list().getCount() == 20);
		list().setSelection(19);
		waitUntil(() -> list().getCount() == 25);
		// A set size of 25 also shows that the second page repeated no user from the first.
		assertEquals(25, uids().size());
	}

	/**
	 * Depends on the box's child order: index 0 is the text field and index 1 the button. Idling
	 * the main looper runs the work the click posted before returning.
	 */
	private void search(String keyword) {
		ViewGroup box = (ViewGroup) search.findViewById(R.id.main_search_layout);
		((EditText) box.getChildAt(0)).setText(keyword);
		box.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) search.findViewById(R.id.home_list);
	}

	/**
	 * Collects the uid of every adapter item, so it sees all rows, not only those laid out on
	 * screen.
	 */
	private TreeSet<String> uids() {
		TreeSet<String> uids = new TreeSet<String>();
		for (int i = 0; i < list().getCount(); i++) {
			uids.add(((UserBasicInfo) list().getItemAtPosition(i)).uid);
		}
		return uids;
	}
}
