/*
 * Covers reading a story and writing one, against the stub server. The reading test seeds one
 * story with a picture and 25 comments through call(). It then opens the story from the discover
 * tab's list and follows DetailStoryActivity through comment paging, votes, the gallery and a new
 * comment. The writing tests drive WriteStoryActivity's post button, the action bar view tagged 1.
 * They check that a too-short text is refused by the dialog, whether or not a picture was taken or
 * chosen, and that a post refused by the server leaves the screen open. Stored rows are read back
 * from StubServer tables.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.httputil.HttpUtil;
import com.ixnonia.app.activity.DetailStoryActivity;
import com.ixnonia.app.activity.GalleryShowActivity;
import com.ixnonia.app.activity.WriteStoryActivity;
import com.ixnonia.app.adapter.StoryListViewAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Reading a story (its comments, votes and picture) and the rule for writing one. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryTest extends AppTest {

	@Test
	@Config(qualifiers = "h1000dp")
	public void readStoryPagesCommentsTakesCommentsAndVotes() throws Exception {
		// The first payload carries a story's text and image. The 25 later ones each carry tid 1
		// and a comment text, so story 1 has 25 comments.
		call("zimo", "Story", 1000, "{content:'山里的秋天很美',image_0:'http://images.example/seed/s1.png'}");
		for (int i = 0; i < 25; i++) {
			call("siqi", "Story", 1005, "{tid:1,content:'评论" + i + "'}");
		}
		signIn("xiaoyu", "123456");
		// Tab index 1 is the discover page, as in StartTest's tab order.
		FragmentActivity main = mainTab(1);
		ListView stories = DiscoverTest.list(main, StoryListViewAdapter.class);
		waitUntil(() -> stories.getChildCount() == 1);
		stories.performItemClick(stories.getChildAt(0), 0, 0);
		FragmentActivity detail = Robolectric.buildActivity(DetailStoryActivity.class, started(main)).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.listview);
		// The adapter includes the header, so 21 entries means the header plus a first page of 20
		// comments. More than two children means header, row 1 and row 2 are on screen.
		waitUntil(() -> comments.getAdapter().getCount() == 21 && comments.getChildCount() > 2);
		View header = comments.getChildAt(0);
		// The header shows the total of 25, and the first comment row shows the first seeded
		// comment.
		assertEquals("25 评论0", text(header, R.id.comment_nums) + " " + text(comments.getChildAt(1), R.id.details));
		StartTest.saveScreen(detail, "target/story-detail.png");

		// Four votes: like and dislike on the story, a like on comment row 1 and a dislike on
		// comment row 2. The expected rows pair each vote kind with its target, so comments 1 and
		// 2 are the first two rows.
		header.findViewById(R.id.like_nums_view).performClick();
		header.findViewById(R.id.dislike_nums_view).performClick();
		comments.getChildAt(1).findViewById(R.id.like_nums_view).performClick();
		comments.getChildAt(2).findViewById(R.id.dislike_nums_view).performClick();
		waitUntil(() -> StubServer.table("votes").length() == 4);
		assertEquals("[comment_dislike 2, comment_like 1, story_dislike 1, story_like 1]", rows("votes", "kind", "target"));
		// Each tapped counter, on the header and on both comment rows, must now read 1.
		assertEquals("1 1", texts(header, R.id.like_nums, R.id.dislike_nums));
		assertEquals("1 1", text(comments.getChildAt(1), R.id.like_nums) + " " + text(comments.getChildAt(2), R.id.dislike_nums));

		// The story picture opens GalleryShowActivity. It is built from that intent and must not
		// finish itself, that is, it accepted the extras.
		header.findViewById(R.id.timelineImage).performClick();
		Intent gallery = started(detail);
		assertEquals(GalleryShowActivity.class.getName(), gallery.getComponent().getClassName());
		FragmentActivity shown = Robolectric.buildActivity(GalleryShowActivity.class, gallery).setup().get();
		assertFalse(shown.isFinishing());
		StartTest.saveScreen(shown, "target/story-gallery.png");

		// Paging until 26 entries loads the header plus all 25 comments.
		DiscoverTest.pageToEnd(comments, 26);
		((TextView) detail.findViewById(R.id.et_sendmessage)).setText("我也想去看看");
		detail.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> StubServer.table("comments").length() == 26);
		// The new comment is the 26th stored row, with the signed-in user's uid and story 1. The
		// adapter grows to 27 without a reload.
		assertEquals("我也想去看看 39 1", fields(StubServer.table("comments").getJSONObject(25), "content", "uid", "tid"));
		assertEquals(27, comments.getAdapter().getCount());
	}

	@Test
	public void storyShorterThanFiveCharactersIsRefused() throws Exception {
		signIn("xiaoyu", "123456");
		FragmentActivity writer = Robolectric.buildActivity(WriteStoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WriteStoryActivity.class)).setup().get();
		((TextView) writer.findViewById(R.id.timeline_text)).setText("  太短了  ");
		// findViewWithTag compares with equals, so the Integer tag 1 of the post button matches.
		writer.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		assertEquals(writer.getString(R.string.story_must_input_length),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content_text));
		assertFalse(writer.isFinishing());
		assertEquals(0, StubServer.table("stories").length());
	}

	@Test
	public void shortStoryIsRefusedAfterCameraOrPictureAndARefusedPostKeepsTheScreen() throws Exception {
		signIn("xiaoyu", "123456");
		FragmentActivity writer = Robolectric.buildActivity(WriteStoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WriteStoryActivity.class)).setup().get();
		waitUntil(() -> !HttpUtil.getToken(null).isEmpty()); // the upload token
		TextView text = (TextView) writer.findViewById(R.id.timeline_text);
		text.setText("太短了");
		writer.findViewById(R.id.timeline_image).performClick();
		// Item 0 of the picture-source dialog is taken, and that screen's result comes back
		// cancelled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(writer).receiveResult(started(writer), Activity.RESULT_CANCELED, null); // no picture taken
		writer.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		assertEquals(writer.getString(R.string.story_must_input_length), dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		writer.findViewById(R.id.timeline_image).performClick();
		// With a picture attached, the refusal arrives asynchronously, hence the wait. No progress
		// spinner may remain afterwards.
		choosePhoto(writer);
		writer.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		waitUntil(() -> writer.getString(R.string.story_must_input_length).equals(dialogText()));
		assertFalse(spinnerShows());

		text.setText("周末去海边看日出");
		signOutElsewhere();
		writer.findViewById(R.id.actionbar).findViewWithTag(1).performClick();
		// The long enough post now fails at the server with server_failed, the writer stays open
		// and nothing is stored.
		waitUntil(() -> writer.getString(R.string.server_failed).equals(dialogText()));
		assertFalse(writer.isFinishing());
		assertEquals(0, StubServer.table("stories").length());
	}
}
