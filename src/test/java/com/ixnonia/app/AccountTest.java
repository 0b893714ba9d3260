/*
 * Runs the account flows end to end against StubServer: registering through the seven-step wizard
 * and then logging in with the prefilled form, closing the wizard while a code request is pending,
 * refusing an incomplete page and a bad mobile, logging in from the guest tab, refusing bad login
 * input, and logging out from the profile menu. The helpers drive the wizard as a user would: page
 * finds a page by its title, click taps a list row, and next presses the next button and returns
 * the step line. HTTP replies arrive on the main looper, so each wait runs that looper through
 * waitUntil.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.application.MiAiApplication;
import com.ixnonia.app.activity.LoginActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.privevex.wizardpager.RegisterHomeActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import star.yx.tabview.MainActivity;
import star.yx.tabview.NoRegisterProfileFragment;
import star.yx.tabview.ProfileFragment;

import stubserver.StubServer;

/** Issue 7: register through the wizard, log in, log out. */
public class AccountTest extends AppTest {

	/** The wizard page (pager child) whose title is the given one. */
	private static View page(Activity wizard, String title) {
		// Only pages the pager has created as children are searched, so this is called for the
		// page the wizard has just moved to.
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.wizard_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View title_view = pager.getChildAt(i).findViewById(android.R.id.title);
			if (title_view != null && title.equals(((TextView) title_view).getText().toString())) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("page not shown: " + title);
	}

	private static String next(Activity wizard) {
		wizard.findViewById(R.id.wizard_next).performClick();
		// Running the looper lets the page switch or the refusal dialog happen before the step
		// text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return text(wizard.getWindow().getDecorView(), R.id.wizard_step);
	}

	/** Answers stored by an earlier try of the wizard: they fill the first five pages. */
	private static void storeEarlierAnswers() {
		UserBasicInfo stored = UserBasicInfo.getInstance();
		stored.userName = "lanlan";
		stored.userPasswd = "pw2024";
		stored.userBirthday = "1992-05-20";
		stored.userHeaderImage = "avatar.png";
		stored.userSignname = "爱生活";
		stored.userKeynote = "码农";
	}

	private static RegisterHomeActivity wizard() {
		RegisterHomeActivity wizard = Robolectric.buildActivity(RegisterHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterHomeActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); // the upload token the application asked for at start
		return wizard;
	}

	private static void click(ListView list, int position) {
		// The row's position also serves as its id, since an ArrayAdapter's item ids are
		// positions.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void registerThroughWizardThenLoginIsPrefilled() throws Exception {
		RegisterHomeActivity wizard = wizard();
		View p = page(wizard, "用户名&密码");
		((EditText) p.findViewById(R.id.wizard_user_name)).setText("lanlan");
		((EditText) p.findViewById(R.id.wizard_password)).setText("pw&2024");
		next(wizard);
		// Row 1 makes SingleChoiceFragment.keepAnswer store userGender 1, which the server record
		// later shows as gendar 1.
		click((ListView) page(wizard, "你的性别").findViewById(android.R.id.list), 1);
		next(wizard);
		((DatePicker) page(wizard, "出生日期").findViewById(R.id.wizard_birthday_picker)).updateDate(1992, 4, 20);
		next(wizard);

		// avatar from the gallery: compressed, uploaded, and its URL kept for register
		View avatar = page(wizard, "头像&签名");
		// Tapping the header opens the picture dialog; choosePhoto picks the gallery entry and
		// supplies a file, and the upload then runs until the application reports it finished.
		avatar.findViewById(R.id.headerimage).performClick();
		choosePhoto(wizard);
		waitUntil(() -> !MiAiApplication.getInstance().isUploading());
		((EditText) avatar.findViewById(R.id.your_signname)).setText("爱生活");
		next(wizard);

		ListView tags = (ListView) page(wizard, "我的标签").findViewById(android.R.id.list);
		// Rows 0 and 2 are picked, and the keynote is later checked as those two labels joined by
		// a comma in row order.
		click(tags, 0);
		click(tags, 2);
		next(wizard);

		View invite = page(wizard, "邀请码");
		TextView code = (TextView) invite.findViewById(R.id.your_invite_code);
		code.setText("13800138000");
		invite.findViewById(R.id.require_button).performClick();
		// Waits for the single code record the request created and for the reply to put that code
		// into the field, which the next step needs.
		waitUntil(() -> StubServer.table("codes").length() == 1
				&& code.getText().toString().equals(StubServer.table("codes").getJSONObject(0).getString("code")));
		assertEquals("第7/7步：确认注册信息", next(wizard));
		assertEquals(8, ((ListView) page(wizard, "确认注册信息").findViewById(android.R.id.list)).getAdapter().getCount());
		next(wizard);
		// Registering ends with the wizard starting another activity; the test waits for that
		// before reading the server's record.
		waitUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null);

		JSONObject user = StubServer.user(298);
		assertEquals("lanlan", user.getString("name"));
		assertEquals("pw&2024", user.getString("password"));
		assertEquals(1, user.getInt("gendar"));
		assertEquals("1992-05-20", user.getString("birthday"));
		assertEquals("爱生活", user.getString("signnote"));
		assertEquals("码农,架构师", user.getString("keynote"));
		assertEquals("13800138000", user.getString("mobile"));
		String url = user.getString("avatar_normal");
		assertTrue(url, url.startsWith("http://images.example/"));
		byte[] uploaded = StubServer.file(url.substring("http://images.example/".length()));
		// Every JPEG stream opens with 0xFF 0xD8, so the file kept for the avatar URL is the
		// compressed picture and not the PNG that was picked.
		assertTrue("the compressed JPEG was uploaded", uploaded[0] == (byte) 0xFF && uploaded[1] == (byte) 0xD8);

		Intent next = shadowOf(wizard).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Building the login activity from the wizard's own intent shows that the name and
		// password travel with it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("lanlan", text(login.getWindow().getDecorView(), R.id.edit_username));
		assertEquals("pw&2024", text(login.getWindow().getDecorView(), R.id.edit_password));

		// the password, '&' and all, reaches the login call, and no password is kept in the preferences file
		login.findViewById(R.id.login).performClick();
		waitUntil(() -> login.isFinishing());
		assertEquals("298", UserBasicInfo.getInstance().uid);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("LOVE_BABY_MUSIC_PLAYLIST", 0).getAll()
				.containsValue("pw&2024"));
	}

	@Test
	public void closingTheWizardWhileTheCodeIsRequestedDoesNotCrash() throws Exception {
		storeEarlierAnswers();
		ActivityController<RegisterHomeActivity> c = Robolectric.buildActivity(
				RegisterHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterHomeActivity.class)).setup();
		RegisterHomeActivity wizard = c.get();
		for (int i = 0; i < 5; i++) {
			next(wizard);
		}
		View invite = page(wizard, "邀请码");
		((TextView) invite.findViewById(R.id.your_invite_code)).setText("13800138000");
		invite.findViewById(R.id.require_button).performClick();
		// The activity is destroyed while the code request is pending; the test passes if the late
		// reply and a second of posted work run without throwing.
		c.pause().stop().destroy();
		waitUntil(() -> StubServer.table("codes").length() == 1); // the reply then reaches the closed screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void wizardHoldsAtEmptyPageAndRefusesBadMobile() throws Exception {
		RegisterHomeActivity wizard = wizard();
		// Pressing next on the empty first page keeps the step at 1 and names the unfinished page
		// in a dialog.
		assertEquals("第1/7步：用户名&密码", next(wizard));
		assertEquals("请先完成“用户名&密码”", dialogText());

		storeEarlierAnswers(); // they prefill the pages up to the invite code
		// A second wizard is built so that its pages are created after the answers were stored.
		wizard = wizard();
		for (int i = 0; i < 5; i++) {
			next(wizard);
		}
		View invite = page(wizard, "邀请码");
		((TextView) invite.findViewById(R.id.your_invite_code)).setText("23800138000");
		invite.findViewById(R.id.require_button).performClick();
		assertEquals(wizard.getString(R.string.register_invite_need_mobile_failed), dialogText());
		// That number differs from the accepted one only in its first digit; the refusal dialog
		// shows at once and no code record is made.
		assertEquals(0, StubServer.table("codes").length());
	}

	@Test
	public void loginFromGuestTabOpensSignedInMain() throws Exception {
		MainActivity main = mainTab(3);
		main.findViewById(R.id.login).performClick();
		// Tab 3 shows the guest page while the uid is the default one, and its login button starts
		// LoginActivity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main)).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("zimo");
		((EditText) login.findViewById(R.id.edit_password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		waitUntil(() -> login.isFinishing());

		assertEquals("47", UserBasicInfo.getInstance().uid);
		assertEquals(StubServer.user(47).getString("token"), UserBasicInfo.getInstance().token);
		assertFalse("progress dialog stopped", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
		// A fresh main screen runs newTab again, and with a non-default uid tab 3 now builds
		// ProfileFragment.
		MainActivity signedIn = mainTab(3);
		assertTrue(signedIn.getSupportFragmentManager().findFragmentById(R.id.Container) instanceof ProfileFragment);
		waitUntil(() -> text(signedIn.getWindow().getDecorView(), R.id.header_name_tv).equals("zimo"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
		EditText name = (EditText) login.findViewById(R.id.edit_username);
		EditText password = (EditText) login.findViewById(R.id.edit_password);
		View button = login.findViewById(R.id.login);
		button.performClick();
		assertEquals(login.getString(R.string.login_need_input_name), dialogText());
		name.setText("zimo");
		button.performClick();
		assertEquals(login.getString(R.string.login_need_input_password), dialogText());
		password.setText("654321");
		button.performClick();
		waitUntil(() -> login.getString(R.string.login_password_username_error).equals(dialogText()));
		// The wrong password leaves the user a guest and keeps the login screen open.
		assertEquals(UserBasicInfo.DEFAULAT_ID, UserBasicInfo.getInstance().uid);
		assertFalse(login.isFinishing());
	}

	@Test
	public void logoutFromOwnProfileMenu() throws Exception {
		signIn("xiaoyu", "123456");
		MainActivity main = mainTab(3);
		main.findViewById(R.id.mine_ll).performClick();
		PersonalActivity me = Robolectric.buildActivity(PersonalActivity.class, started(main)).setup().get();
		waitUntil(() -> text(me.getWindow().getDecorView(), R.id.tv_user_name).equals("xiaoyu"));
		// The action bar view tagged 2 opens the context menu whose logout row clickMenuRow then
		// taps.
		me.findViewById(R.id.actionbar).findViewWithTag(2).performClick();
		clickMenuRow(me, "注销");
		assertEquals(me.getString(R.string.login_out_quesstion), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		waitUntil(() -> me.isFinishing());

		// A null token in the server record shows that the logout call reached the server, not
		// just the local state.
		assertTrue("server dropped the token", StubServer.user(39).isNull("token"));
		assertEquals(UserBasicInfo.DEFAULAT_ID, UserBasicInfo.getInstance().uid);
		assertEquals(MainActivity.class.getName(), started(me).getComponent().getClassName());
		assertTrue(mainTab(3).getSupportFragmentManager().findFragmentById(R.id.Container) instanceof NoRegisterProfileFragment);
	}
}
