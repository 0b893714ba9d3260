/*
 * Tests the messages tab and the chat it opens against StubServer: the guest register prompt, the
 * thread list, avatar reuse in recycled rows, sent replies, and refused or failing requests.
 * Messages are seeded by calling request 1003 as another user. The signed-in user then opens tab 2
 * and waits for list rows to appear. Process-wide state, the server failure flag and the default
 * time zone, is changed inside try blocks and reset in finally.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.app.activity.MessageDetailUserActivity;
import com.ixnonia.app.activity.RegisterLoginWelcome;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import stubserver.StubServer;

/** The messages tab and the chat it opens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest extends AppTest {

	/**
	 * Waits until exactly one thread row is laid out and returns the list; it is meant for tests
	 * that expect a single thread.
	 */
	private static ListView threads(FragmentActivity main) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.message_list);
		waitUntil(() -> list.getChildCount() == 1);
		return list;
	}

	@Test
	public void guestGetsRegisterPrompt() throws Exception {
		FragmentActivity main = mainTab(2);
		View page = main.findViewById(R.id.whole_view);
		assertEquals(View.GONE, main.findViewById(R.id.message_list).getVisibility());
		assertEquals(main.getString(R.string.register_messge_show), text(page, R.id.no_message));
		page.performClick();
		assertEquals(RegisterLoginWelcome.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void failingServerAnsweringAfterTheTabIsLeftIsNoCrash() throws Exception {
		signIn("xiaoyu", "123456");
		try {
			serverFails(true);
			FragmentActivity main = mainTab(2);
			tab(main, 0); // before the reply arrives
			settle();
		} finally {
			serverFails(false);
		}
	}

	/** The colour at the top left of what the image view shows (the server's pictures are of one colour). */
	private static int colour(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void reusedThreadRowShowsNoEarlierAvatar() throws Exception {
		JSONObject nora = createUser("nora", "13900000000");
		// This user has no avatar, so their thread row has no picture of its own to load.
		post("/User/modifyUserAttr/token/" + nora.getString("token") + "/uid/" + nora.getString("uid"), "user_attr",
				"{\"data\":{\"avatar_normal\":null}}");
		call("siqi", "User", 1003, "{to_uid:39,content:'周末有空吗？'}");
		call("nora", "User", 1003, "{to_uid:39,content:'你好'}");
		signIn("xiaoyu", "123456");
		ListView threads = (ListView) mainTab(2).findViewById(R.id.message_list);
		waitUntil(() -> threads.getChildCount() == 2);
		// Fetches uid 48's avatar straight from the server and keeps its pixel, which is what the
		// row's image should turn into.
		InputStream in = new URL(StubServer.user(48).getString("avatar_normal")).openStream();
		int siqis = BitmapFactory.decodeStream(in).getPixel(0, 0);
		in.close();
		View row = threads.getAdapter().getView(1, null, threads);
		ImageView avatar = (ImageView) row.findViewById(R.id.image_icon);
		waitUntil(() -> colour(avatar) == siqis);
		threads.getAdapter().getView(0, row, threads); // the row view scrolled away, reused for nora's thread
		// Once the reused row is bound to the thread without an avatar, it must no longer show the
		// earlier user's picture.
		assertNotEquals(siqis, colour(avatar));
	}

	@Test
	public void threadOpensChatAndReplyReachesTheOtherUser() throws Exception {
		call("siqi", "User", 1003, "{to_uid:39,content:'周末有空吗？'}");
		signIn("xiaoyu", "123456");
		FragmentActivity main = mainTab(2);
		ListView threads = threads(main);
		// The first row shows the sender's name followed by their message.
		assertEquals("王思琪 周末有空吗？", texts(threads.getChildAt(0), R.id.user_name, R.id.message_detail));
		StartTest.saveScreen(main, "target/messages.png");

		threads.performItemClick(threads.getChildAt(0), 0, 0);
		FragmentActivity chat = Robolectric.buildActivity(MessageDetailUserActivity.class, started(main)).setup().get();
		ListView history = (ListView) chat.findViewById(R.id.listview);
		waitUntil(() -> history.getChildCount() == 1);
		assertEquals("周末有空吗？", text(history.getChildAt(0), R.id.chat_content));
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("有空，去爬山吧");
		chat.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> StubServer.table("messages").length() == 2 && history.getChildCount() == 2);
		// The stored reply goes from uid 39 to uid 48 with the typed text.
		assertEquals("39 48 有空，去爬山吧", fields(StubServer.table("messages").getJSONObject(1), "from_uid", "to_uid", "content"));
		assertEquals("有空，去爬山吧", text(history.getChildAt(1), R.id.chat_content));
		StartTest.saveScreen(chat, "target/chat.png");

		// Signed in as the other user, the same thread now shows the reply as its latest message.
		signIn("siqi", "123456");
		threads = threads(mainTab(2));
		assertEquals("林晓雨 有空，去爬山吧", texts(threads.getChildAt(0), R.id.user_name, R.id.message_detail));
	}

	@Test
	public void chatWithOnlyTheirMessagesTakesAnAfternoonReplyAndShowsARefusedOne() throws Exception {
		call("siqi", "User", 1003, "{to_uid:39,content:'在吗？'}");
		signIn("xiaoyu", "123456");
		Bundle data = new Bundle();
		data.putInt("from_id", 48);
		data.putInt("to_uid", 39);
		// Opens the chat directly, with a "data" bundle holding from_id 48 and to_uid 39, instead
		// of going through the thread list.
		FragmentActivity chat = Robolectric.buildActivity(MessageDetailUserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageDetailUserActivity.class).putExtra("data", data)).setup().get();
		ListView history = (ListView) chat.findViewById(R.id.listview);
		waitUntil(() -> history.getChildCount() == 1); // none of mine yet: the reply's "to" is null
		assertEquals("在吗？", text(history.getChildAt(0), R.id.chat_content));

		TimeZone zone = TimeZone.getDefault();
		// The offset is 14 minus the current UTC hour, so local time reads 14:xx. At 09:xx UTC the
		// offset is +5, and at 23:xx it is -9.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try { // where it is 14:xx now
			((TextView) chat.findViewById(R.id.et_sendmessage)).setText("在，下午好");
			chat.findViewById(R.id.btn_send).performClick();
			waitUntil(() -> StubServer.table("messages").length() == 2 && history.getChildCount() == 2);
			String time = text(history.getChildAt(1), R.id.chat_send_time);
			// Either 14 or 15 is accepted, in case the hour rolls over while the reply is sent.
			assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d 1[45]:\\d\\d:\\d\\d"));
		} finally {
			TimeZone.setDefault(zone);
		}

		// After signing out elsewhere, the next send must bring up the load_failed title while the
		// message count stays at 2.
		signOutElsewhere();
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("还在吗？");
		chat.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> chat.getString(R.string.load_failed).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));
		assertEquals(2, StubServer.table("messages").length());
	}
}
