/*
 * Drives the date screens through Robolectric against the stub server: a date posted from the
 * discover tab with a picture, a date aimed at one user that is refused until its details are
 * filled in, an unreadable picture and a refused post that keep the chosen gift, and joining a
 * date and then finding it in the date manager. The private helpers type, fill, dialogText and
 * confirmDialog act on the post screen and on whichever dialog was shown last, so each test calls
 * them in the order the screen raises its dialogs. Each outcome is checked twice: in the stub
 * server's tables, then in the rows the lists show.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.app.activity.DateManagerActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.adapter.DateListViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

/** Posting a date, joining one, and the user's own dates. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DateTest extends AppTest {
	/**
	 * Column names of a row in the stub server's dates table; the expected strings in the tests
	 * give the values in this order, so adding a column here changes every such string.
	 */
	private static final String[] DATE = {"uid", "date_type", "to_uid", "date_topic", "pay_type", "date_time", "date_address",
			"detail_describe"};

	/** Opens a field's text dialog on the post screen and enters the value. */
	private static void type(Activity post, int field, String value) {
		post.findViewById(field).performClick();
		// Idling the main looper runs what the tap queued, so the latest alert dialog is this
		// field's dialog and not one left over from an earlier field.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		// The positive button hands the text to the screen; the second idle lets that finish
		// before the next field's dialog is opened.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills topic 吃饭, pay type AA制, time, address and (when given) details. */
	private static void fill(Activity post, String address, String details) {
		GridView topics = (GridView) post.findViewById(R.id.grid_date_type);
		// Clicks the grid child at position 1; the stored date_topic of 1 in the expected strings
		// comes from this index.
		topics.performItemClick(topics.getChildAt(1), 1, 0);
		post.findViewById(R.id.date_pay_type_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 1 of the pay-type list; the stored pay_type is this index, 1, and the list row
		// later shows AA制 for it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		type(post, R.id.date_date_time_layout, "周六下午三点");
		type(post, R.id.date_address_layout, address);
		// A null detail leaves the detail field empty, which dateForOneUserIsRefusedUntilComplete
		// relies on to get the input error.
		if (details != null) {
			type(post, R.id.date_detail_layout, details);
		}
	}

	/** The text of a view in the dialog shown last. */
	private static String dialogText(int id) {
		// Looks the id up in the decor view of the latest dialog, whatever its class, so callers
		// must ask only after the dialog they mean has been shown.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	/**
	 * Taps confirm_button on the latest dialog without idling the looper; callers wait for the
	 * effect with waitUntil.
	 */
	private static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
	}

	@Test
	public void postedDateWithPosterShowsInDatesList() throws Exception {
		signIn("xiaoyu", "123456");
		FragmentActivity main = mainTab(1);
		DiscoverTest.showDatesSubTab(main);
		main.findViewById(R.id.add_story).performClick();
		// Robolectric does not start the activity itself, so the test builds PostDateActivity from
		// the intent the add button fired.
		Intent intent = started(main);
		assertEquals(PostDateActivity.class.getName(), intent.getComponent().getClassName());
		FragmentActivity post = Robolectric.buildActivity(PostDateActivity.class, intent).setup().get();
		fill(post, "西湖边的咖啡馆", "一起吃个饭聊聊天");
		post.findViewById(R.id.date_picture_layout).performClick();
		pickPhoto(post);
		// Waits for one stored file and for the upload dialog to close, so the post carries the
		// picture's address.
		waitUntil(() -> StubServer.table("files").length() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		StartTest.saveScreen(post, "target/post-date.png");
		// The action bar's submit view is found by tag 1; the post goes out only after the confirm
		// dialog that follows is accepted.
		post.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		confirmDialog();
		waitUntil(() -> post.isFinishing());
		// Here date_type is 0 and to_uid is null, against 1 and 48 when a user is given in
		// dateForOneUserIsRefusedUntilComplete; topic and pay type are both 1, from the list
		// indices.
		assertEquals("39 0 null 1 1 周六下午三点 西湖边的咖啡馆 一起吃个饭聊聊天", fields(StubServer.table("dates").getJSONObject(0), DATE));
		// The stored poster is the upload key under the cdn host prefix; uploadedPicture also
		// checks that the stored bytes decode as a bitmap.
		assertEquals("http://cdn.example/" + DiscoverTest.uploadedPicture(),
				StubServer.table("dates").getJSONObject(0).getString("date_poster_image"));

		// Going to another tab and back makes the dates list show the new date, which is then
		// waited for as one row.
		tab(main, 2);
		tab(main, 1);
		ListView dates = DiscoverTest.list(main, DateListViewAdapter.class);
		waitUntil(() -> dates.getChildCount() == 1);
		// The dates sub-tab is shown again after the reload so its row is laid out and isShown can
		// hold.
		DiscoverTest.showDatesSubTab(main);
		View row = dates.getChildAt(0);
		assertEquals("西湖边的咖啡馆 吃饭 AA制", texts(row, R.id.date_address, R.id.date_type, R.id.date_pay_type));
		assertTrue(row.findViewById(R.id.date_picture_layout).isShown());
		StartTest.saveScreen(main, "target/discover-dates.png");
	}

	@Test
	public void dateForOneUserIsRefusedUntilComplete() throws Exception {
		signIn("xiaoyu", "123456");
		// A serializable UserBasicInfo under personal_obj, inside the to_personal_info bundle,
		// aims the date at uid 48.
		UserBasicInfo her = new UserBasicInfo();
		her.uid = "48";
		her.userName = "siqi";
		Bundle data = new Bundle();
		data.putSerializable("personal_obj", her);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDateActivity.class).putExtra("to_personal_info", data);
		FragmentActivity post = Robolectric.buildActivity(PostDateActivity.class, intent).setup().get();
		fill(post, "电影院门口", null);
		post.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		// The refusal shows date_input_error as the dialog's content and sends nothing; the single
		// row asserted below proves no earlier post went out.
		assertEquals(post.getString(R.string.date_input_error), dialogText(R.id.content_text));
		confirmDialog();

		// Filling the missing details on the same screen is enough: the next submit posts, and the
		// dates table then holds exactly one row.
		type(post, R.id.date_detail_layout, "看场电影");
		post.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		confirmDialog();
		waitUntil(() -> post.isFinishing());
		assertEquals(1, StubServer.table("dates").length());
		assertEquals("39 1 48 1 1 周六下午三点 电影院门口 看场电影", fields(StubServer.table("dates").getJSONObject(0), DATE));
	}

	@Test
	public void unreadablePictureStopsTheSpinnerAndARefusedDateKeepsTheGift() throws Exception {
		signIn("xiaoyu", "123456");
		FragmentActivity post = Robolectric.buildActivity(PostDateActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PostDateActivity.class)).setup().get();
		fill(post, "西湖边的咖啡馆", "一起吃个饭聊聊天");
		// Gift list item 1, stored as 需要; it must survive the refused post further down.
		post.findViewById(R.id.date_gift_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		post.findViewById(R.id.date_picture_layout).performClick();
		// The file has a png name but text bytes, so it does not decode as a picture.
		File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.png");
		Files.write(note.toPath(), "no picture".getBytes("UTF-8"));
		// Returns the file as the result of the picker intent that the picture tap started.
		shadowOf(post).receiveResult(started(post), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// 100 ms of looper time must be enough for the screen to drop its spinner after the decode
		// fails.
		assertFalse(spinnerShows());

		// With the session ended elsewhere the server refuses the post; the screen shows
		// load_failed as the dialog title and stays open.
		signOutElsewhere();
		post.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		confirmDialog();
		waitUntil(() -> post.getString(R.string.load_failed).equals(dialogText(R.id.title_text)));
		assertFalse(post.isFinishing());
		// After signing in again, the same screen posts, and the gift chosen before the refusal is
		// still in the stored row.
		signIn("xiaoyu", "123456");
		post.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		confirmDialog();
		waitUntil(() -> post.isFinishing());
		assertEquals("需要", StubServer.table("dates").getJSONObject(0).getString("gift"));
	}

	@Test
	public void joinedAndSentDatesShowInMyDates() throws Exception {
		// Two dates through the server's Date call, siqi's to join and xiaoyu's own, so each tab
		// of the manager later gets one.
		call("siqi", "Date", 1000, "{date_type:0,date_topic:3,pay_type:2,date_time:'周日',date_address:'体育馆',detail_describe:'打球'}");
		call("xiaoyu", "Date", 1000, "{date_type:0,date_topic:0,pay_type:0,date_time:'周五',date_address:'书店',detail_describe:'看书'}");
		signIn("xiaoyu", "123456");
		FragmentActivity main = mainTab(1);
		ListView dates = DiscoverTest.list(main, DateListViewAdapter.class);
		waitUntil(() -> dates.getChildCount() == 2);
		// Child 1 holds siqi's date, as the 体育馆 address asserted next confirms.
		View hers = dates.getChildAt(1);
		assertEquals("体育馆", text(hers, R.id.date_address));
		// Joining asks first with date_tip_message; only after confirm is the join sent, and
		// date_join_success is shown.
		hers.findViewById(R.id.take_in_btn).performClick();
		assertEquals(main.getString(R.string.date_tip_message), dialogText(R.id.title_text));
		confirmDialog();
		String joined = main.getString(R.string.date_join_success);
		// The latest dialog may lack title_text while the join is in flight, so the null check
		// guards the text lookup.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && joined.equals(dialogText(R.id.title_text)));
		// The joins row holds the joined date's id, 1, and the joining uid, 39.
		assertEquals("1 39", fields(StubServer.table("joins").getJSONObject(0), "did", "uid"));

		FragmentActivity mine = Robolectric.buildActivity(DateManagerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DateManagerActivity.class)).setup().get();
		ArrayList<View> rows = new ArrayList<View>();
		// The two rows can sit on different pages of the manager's pager, so the whole decor view
		// is searched; clearing first keeps a repeated try from counting a row twice.
		waitUntil(() -> {
			rows.clear();
			mine.getWindow().getDecorView().findViewsWithText(rows, "书店", View.FIND_VIEWS_WITH_TEXT);
			mine.getWindow().getDecorView().findViewsWithText(rows, "体育馆", View.FIND_VIEWS_WITH_TEXT);
			return rows.size() == 2;
		});
		// 书店 is xiaoyu's own date and falls under the my-dates tab; 体育馆, the joined one, falls
		// under the joined tab.
		assertEquals(mine.getString(R.string.date_manager_of_my), tabTitle(rows.get(0)));
		assertEquals(mine.getString(R.string.date_manager_of_join), tabTitle(rows.get(1)));
		StartTest.saveScreen(mine, "target/date-manager.png");
	}

	/** The title of the tab whose page holds the view. */
	private static String tabTitle(View v) {
		// Climbs to the direct child of the ViewPager, which is the page holding v.
		while (!(v.getParent() instanceof ViewPager)) {
			v = (View) v.getParent();
		}
		// Goes from the pager up to its parent and takes that parent's child 0 as the row of tab
		// titles.
		ViewGroup titles = (ViewGroup) ((ViewGroup) ((View) v.getParent()).getParent()).getChildAt(0);
		// A page at left 0 maps to the first title; a page with any other left offset maps to the
		// second, e.g. a page at left 480 gives child 1.
		return ((TextView) titles.getChildAt(v.getLeft() == 0 ? 0 : 1)).getText().toString();
	}
}
