/*
 * Runs the VoIP layer on the SIP test peer: NgnEngine and NativeManagerService are started in
 * setup, with a faked Wi-Fi connection fed through connectivity broadcasts. Registration outcomes
 * are counted two ways: REGISTRATION_NOK broadcasts in refused, and RegisterManager callbacks in
 * told. Tests sign in and register against 127.0.0.1. They then either dial through
 * TryingCallActivity and follow its hand-off to AudioActivity, or let NgnSipService simulate
 * incoming calls and hangups. Answers come from worker threads, so the checks poll with waitUntil.
 * The static NgnSipService switches and the app context outlive a test, so teardown resets them.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.View;

import com.ixnonia.app.activity.AudioActivity;
import com.ixnonia.app.activity.TryingCallActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.ralvalor.ngn.manager.NetworkManager;
import com.ralvalor.ngn.manager.RegisterManager;
import com.ralvalor.ngn.manager.RegisterManager.REGISTER_STATUS;
import com.ralvalor.ngn.manager.impl.CallManager;
import com.ralvalor.ngn.manager.impl.ConfigureManager;
import com.ralvalor.ngn.model.MEDIA_SAMPLE_RATE;
import com.ralvalor.ngn.model.MEDIA_TYPE;
import com.ralvalor.ngn.service.NativeManagerService;
import com.ralvalor.ngn.service.RegisterTimerService;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The VoIP layer, started by hand (it is not wired to login), on the SIP stand-in: the service and
 * registration, an outgoing and an incoming call, and the rules they rest on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoipTest extends AppTest {

	/**
	 * Kept so teardown can destroy the same service instance that setup created.
	 */
	private ServiceController<NativeManagerService> service;
	/**
	 * Synchronized because RegisterManager calls back from its worker threads while the test
	 * thread reads the list in waitUntil.
	 */
	private final List<REGISTER_STATUS> told = Collections.synchronizedList(new ArrayList<REGISTER_STATUS>());
	/**
	 * Count of refused registrations since setup, incremented by the receiver registered at the
	 * end of setup.
	 */
	private int refused;

	@Before
	public void startVoip() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0);
		assertTrue(NativeManagerService.startSipService(app()));
		assertTrue(NgnEngine.getInstance().isStarted());
		service = Robolectric.buildService(NativeManagerService.class, new Intent(app(), NativeManagerService.class))
				.create().startCommand(0, 1);
		// Android delivers the sticky CONNECTIVITY_ACTION when the service registers for it; Robolectric does not.
		network(ConnectivityManager.TYPE_WIFI, 0);
		// Waits until NetworkManager reports a delay status, so no test starts before the service
		// has taken in the network.
		waitUntil(() -> NetworkManager.getInstance().getDelayStatus() != null);
		app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				refused += args.getEventType() == NgnRegistrationEventTypes.REGISTRATION_NOK ? 1 : 0;
			}
		}, new IntentFilter(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT));
	}

	@After
	public void stopVoip() {
		// The service is destroyed and its posted work run first. Only then are the refusal
		// switches and the context cleared, so the next test starts with registration accepted and
		// no reject phrase.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		NgnSipService.peerRefusesRegistration = false;
		NgnSipService.peerRejectPhrase = null;
		NgnApplication.setAppContext(null);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes the given network (type -1: none) the active one and sends the broadcast Android sends. */
	private static void network(int type, int subtype) {
		// Type -1 leaves no active network.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED);
		if (active != null) { // Android names every network's type
			ReflectionHelpers.setField(active, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		// The Wi-Fi slot always agrees with the active network: it holds the active info when that
		// is Wi-Fi, and otherwise a disconnected Wi-Fi entry. Idling after the broadcast lets
		// receivers run before this returns.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? active
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(active);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers the signed-in user as the app's login code does, with the SIP host set to this machine. */
	private void register() throws Exception {
		RegisterManager rm = RegisterManager.getInstance();
		// Every status reported is recorded in told. Each call adds another callback.
		rm.registerCallback((status, text) -> told.add(status));
		rm.register(UserBasicInfo.getInstance().uid, "1234", "127.0.0.1", "5555", "voip.example");
		// Its worker thread marks the attempt in progress; the stand-in's answer is delivered after that.
		for (int i = 0; i < 500 && rm.getCurrentRegisterStatus() == REGISTER_STATUS.REGISTER_INIT; i++) {
			Thread.sleep(10);
		}
	}

	private void registered() throws Exception {
		// Signing in comes first because register reads the signed-in user's uid.
		signIn("xiaoyu", "123456");
		register();
		waitUntil(() -> told.contains(REGISTER_STATUS.REGISTER_SUCCESS));
	}

	/** Dials number from the ringing screen as the profile's call button does (MEDIA_TYPE 1: audio, 0: video). */
	private static ActivityController<TryingCallActivity> dial(String number, int mediaType) {
		Intent it = new Intent(app(), TryingCallActivity.class).putExtra("MEDIA_TYPE", mediaType)
				.putExtra(TryingCallActivity.IS_MAKE_CALL, true).putExtra(TryingCallActivity.CALL_NUMBER, number);
		// setup runs create, start and resume, so the call is placed or refused while the screen
		// starts.
		return Robolectric.buildActivity(TryingCallActivity.class, it).setup();
	}

	/** Dials and returns the toast of a refused call, checking that the screen closed. */
	private static String refusal(String number, int mediaType) {
		// The reset makes the returned toast this dial's own; it is null if the dial showed none.
		ShadowToast.reset();
		ActivityController<TryingCallActivity> trying = dial(number, mediaType);
		assertTrue(trying.get().isFinishing());
		trying.pause().stop().destroy();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The screen a closing screen opened, the closing one destroyed as Android does. */
	private static ActivityController<AudioActivity> inCall(ActivityController<TryingCallActivity> trying) {
		// The next started intent is taken before the ringing screen is torn down.
		Intent next = started(trying.get());
		assertTrue(trying.get().isFinishing());
		trying.pause().stop().destroy();
		assertEquals(AudioActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AudioActivity.class, next).setup();
	}

	private static int icon(Activity activity, int id) {
		// Gives the drawable resource the view's background came from, so assertions compare it
		// with R.drawable ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static String string(int id) {
		return app().getString(id);
	}

	@Test
	public void serviceStartsAndRegistersSignedInUser() throws Exception {
		RegisterManager rm = RegisterManager.getInstance();
		// registered() adds a second callback afterwards. This one removes itself while the
		// success is being delivered, and the other must still receive it for the wait to end.
		rm.registerCallback(new RegisterManager.RegisterCallback() { // leaves on success, as the login screen does
			public void registerstatus(REGISTER_STATUS status, String text) {
				if (status == REGISTER_STATUS.REGISTER_SUCCESS) {
					rm.unRegisterCallback(this);
				}
			}
		});
		registered();
		assertEquals(REGISTER_STATUS.REGISTER_SUCCESS, rm.getCurrentRegisterStatus());
		assertEquals(REGISTER_STATUS.REGISTER_SUCCESS, rm.getSavedRegisterStatus());
		assertTrue(NgnEngine.getInstance().getSipService().isRegistered());
		// The server address reported is the host passed to register.
		assertEquals("127.0.0.1", rm.getServerIP());
		// The heartbeat that keeps the registration alive, every 280 s.
		ScheduledAlarm beat = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(280000, beat.getIntervalMs());
		// The alarm's operation starts RegisterTimerService, the same service the retry tests
		// start by hand as a heartbeat.
		assertEquals(RegisterTimerService.class.getName(),
				shadowOf(beat.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void placedCallConnectsAndHangsUp() throws Exception {
		// The setting is committed before registering, so it is in force for this test's call.
		NgnEngine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_SEND_DEVICE_INFO, true);
		NgnEngine.getInstance().getConfigurationService().commit();
		registered();
		ActivityController<TryingCallActivity> trying = dial("53", 1);
		View screen = trying.get().getWindow().getDecorView();
		assertEquals("53", text(screen, R.id.view_call_trying_textView_remote));
		// An outgoing call shows no pick button; the incoming test expects it visible.
		assertEquals(View.GONE, screen.findViewById(R.id.view_call_trying_imageButton_pick).getVisibility());
		StartTest.saveScreen(trying.get(), "target/voip-dialling.png");

		Activity audio = inCall(trying).get();
		assertTrue(CallManager.getInstance().isCalling());
		assertEquals("53", text(audio.getWindow().getDecorView(), R.id.remote_name));
		assertEquals("00:00", text(audio.getWindow().getDecorView(), R.id.chronometer));
		// Idling 3 s of looper time must move the chronometer off 00:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("00:00", text(audio.getWindow().getDecorView(), R.id.chronometer));
		StartTest.saveScreen(audio, "target/voip-in-call.png");
		// Upright at last, the device tells the peer it is in portrait.
		Object session = ReflectionHelpers.<Map<String, Object>>getField(CallManager.getInstance(), "mLocalAVSesions").get("53");
		ReflectionHelpers.<OrientationEventListener>getField(session, "mListener").onOrientationChanged(0);
		assertEquals(Configuration.ORIENTATION_PORTRAIT, (int) ReflectionHelpers.getField(session, "mLastOrientation"));

		assertEquals(R.drawable.icon_voice, icon(audio, R.id.hands_free));
		// Hands-free switches its icon from icon_voice to icon_voiceoff and turns the speakerphone
		// on for number 53. Mute switches to icon_voice_mute.
		audio.findViewById(R.id.hands_free).performClick();
		assertEquals(R.drawable.icon_voiceoff, icon(audio, R.id.hands_free));
		assertTrue(CallManager.getInstance().getSpeakerphoneOn("53"));
		audio.findViewById(R.id.mute).performClick();
		assertEquals(R.drawable.icon_voice_mute, icon(audio, R.id.mute));

		// In this screen send_video ends the call: the screen finishes and no call remains.
		audio.findViewById(R.id.send_video).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.isFinishing());
		assertFalse(CallManager.getInstance().isCalling());
	}

	@Test
	public void incomingCallRingsAndIsPicked() throws Exception {
		registered();
		// The returned session id is used later to simulate the peer hanging up.
		long id = NgnSipService.simulateIncomingCall("55", NgnMediaType.Audio);
		shadowOf(Looper.getMainLooper()).idle();
		Intent ring = shadowOf(app()).getNextStartedActivity();
		assertEquals(TryingCallActivity.class.getName(), ring.getComponent().getClassName());
		ActivityController<TryingCallActivity> trying = Robolectric.buildActivity(TryingCallActivity.class, ring).setup();
		View screen = trying.get().getWindow().getDecorView();
		assertEquals("55", text(screen, R.id.view_call_trying_textView_remote));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.view_call_trying_imageButton_pick).getVisibility());
		StartTest.saveScreen(trying.get(), "target/voip-ringing.png");

		screen.findViewById(R.id.view_call_trying_imageButton_pick).performClick();
		// Idling lets the pick be handled, so the ringing screen has finished and opened
		// AudioActivity before inCall checks it.
		shadowOf(Looper.getMainLooper()).idle();
		Activity audio = inCall(trying).get();
		assertEquals("55", text(audio.getWindow().getDecorView(), R.id.remote_name));

		// True means the session with that id existed.
		assertTrue(NgnSipService.simulatePeerHangup(id));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.isFinishing());
		assertFalse(CallManager.getInstance().isCalling());
	}

	@Test
	public void placedCallShutsDownACallThatCameInMeanwhile() throws Exception {
		registered();
		long ringing = NgnSipService.simulateIncomingCall("55", NgnMediaType.Audio);
		shadowOf(Looper.getMainLooper()).idle();
		// The call came in after makeCall found no call and before it recorded its own session.
		long placed = NgnAVSession.createOutgoingSession(NgnEngine.getInstance().getSipService().getSipStack(),
				NgnMediaType.Audio).getId();
		// Calls the private method with the outgoing session's id, as makeCall records it.
		// Parameters are matched by the exact types String, long and boolean. Recording it must
		// end the ringing session.
		ReflectionHelpers.callInstanceMethod(CallManager.getInstance(), "updateLocalCallSessionStatus",
				ClassParameter.from(String.class, "53"), ClassParameter.from(long.class, placed),
				ClassParameter.from(boolean.class, true));
		assertFalse(NgnAVSession.getSession(ringing).isActive());
	}

	@Test
	public void refusedRegistrationIsTriedThreeTimesThenReported() throws Exception {
		signIn("xiaoyu", "123456");
		// Set before register, so every REGISTER is refused, including retries.
		NgnSipService.peerRefusesRegistration = true;
		register();
		// The stand-in's answers come from the retry thread, so the count is awaited too.
		waitUntil(() -> refused == 3 && told.contains(REGISTER_STATUS.REGISTER_FAILED));
		// Idling runs the main-thread follow-ups of the failure before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, refused); // the REGISTER and two retries, no more
		assertEquals(REGISTER_STATUS.REGISTER_FAILED, RegisterManager.getInstance().getCurrentRegisterStatus());
		assertEquals(REGISTER_STATUS.REGISTER_FAILED, RegisterManager.getInstance().getSavedRegisterStatus());
		assertFalse(NgnEngine.getInstance().getSipService().isRegistered());
		// A failed registration schedules no heartbeat alarm.
		assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		RegisterManager.getInstance().unregister(); // a logout, with nothing registered to drop
		waitUntil(() -> told.contains(REGISTER_STATUS.UNREGISTER_FAILED));
	}

	@Test
	public void lostRegistrationIsRetriedAfterTwoSeconds() throws Exception {
		registered();
		RegisterManager rm = RegisterManager.getInstance();
		NgnSipService.peerRefusesRegistration = true;
		Robolectric.buildService(RegisterTimerService.class).create().startCommand(0, 1); // a heartbeat
		// One refusal turns the current status to REGISTER_FAILED, while the saved status keeps
		// the last success.
		waitUntil(() -> refused == 1 && rm.getCurrentRegisterStatus() == REGISTER_STATUS.REGISTER_FAILED);
		assertEquals(REGISTER_STATUS.REGISTER_SUCCESS, rm.getSavedRegisterStatus());
		NgnSipService.peerRefusesRegistration = false;
		// At 1900 ms no retry has happened yet. The next 100 ms reaches 2 s and triggers the
		// retry, which the peer now accepts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(REGISTER_STATUS.REGISTER_FAILED, rm.getCurrentRegisterStatus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitUntil(() -> rm.getCurrentRegisterStatus() == REGISTER_STATUS.REGISTER_SUCCESS);
		assertTrue(NgnEngine.getInstance().getSipService().isRegistered());
	}

	@Test
	public void reconnectingToTheSameNetworkRegistersAgainAtOnce() throws Exception {
		registered();
		RegisterManager rm = RegisterManager.getInstance();
		network(-1, 0);
		NgnSipService.peerRefusesRegistration = true; // the registration is lost while the network is down
		Robolectric.buildService(RegisterTimerService.class).create().startCommand(0, 1);
		waitUntil(() -> refused == 1 && rm.getCurrentRegisterStatus() == REGISTER_STATUS.REGISTER_FAILED);
		NgnSipService.peerRefusesRegistration = false;
		network(ConnectivityManager.TYPE_WIFI, 0); // the same Wi-Fi; the clock stays short of the 2 s retry
		// Success arrives without advancing the clock, so the reconnect broadcast itself set off
		// the new registration.
		waitUntil(() -> rm.getCurrentRegisterStatus() == REGISTER_STATUS.REGISTER_SUCCESS);
	}

	@Test
	public void callsAreRefusedByNetworkState() throws Exception {
		// An empty number is refused with call_failed, whatever the network.
		assertEquals(string(R.string.call_failed), refusal("", 1));
		// EDGE gives the 2G status and refuses audio. UMTS gives 3G and refuses video (media type
		// 0).
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals(NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_2G, NetworkManager.getInstance().getNetworkStatus());
		assertEquals(string(R.string.call_network_2G), refusal("53", 1));
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		assertEquals(string(R.string.call_network_3G), refusal("53", 0));

		network(ConnectivityManager.TYPE_WIFI, 0);
		// Two readings with a delay of 600 are fed in. The test waits until both the delay status
		// and the network status reflect them before dialling.
		NativeManagerService.NetWorkInfo slow = new NativeManagerService.NetWorkInfo();
		slow.mDelayRate = 600;
		NetworkManager.getInstance().saveMonitorNetWorkInfo(slow);
		NetworkManager.getInstance().saveMonitorNetWorkInfo(slow);
		waitUntil(() -> NetworkManager.getInstance().getDelayStatus() == NetworkManager.NETWORK_DELAY_STATUS.NETWORK_DELAY_VERY_HIGH
				&& NetworkManager.getInstance().getNetworkStatus() == NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_BUT_NET_DELAY_HIGH);
		assertEquals(string(R.string.call_network_delay_high), refusal("53", 1));

		// With no active network, dialling fails with call_failed.
		network(-1, 0);
		assertFalse(NetworkManager.getInstance().isNetworkConnected());
		assertEquals(string(R.string.call_failed), refusal("53", 1));
		signIn("xiaoyu", "123456");
		register(); // fails at once, nothing sent
		waitUntil(() -> told.contains(REGISTER_STATUS.REGISTER_FAILED));
		// The failure happens before any REGISTER is sent, so no refusal was broadcast.
		assertEquals(0, refused);
	}

	@Test
	public void audioSampleRateKeepsTheVideoSetting() {
		ConfigureManager.getInstance().setSampleRate(MEDIA_SAMPLE_RATE.MEDIA_SAMPLE_RATE_HIGH, MEDIA_TYPE.MEDIA_TYPE_VIDEO);
		ConfigureManager.getInstance().setSampleRate(MEDIA_SAMPLE_RATE.MEDIA_SAMPLE_RATE_LOW, MEDIA_TYPE.MEDIA_TYPE_AUDIO);
		// After the audio rate is set, the motion rank left by the video setting must still be 3.
		assertEquals(3, (int) ReflectionHelpers.<Integer>getStaticField(MediaSessionMgr.class, "sVideoMotionRank"));
	}

	@Test
	public void busyPeerSecondCallAndDeclinedCall() throws Exception {
		registered();
		// A peer rejecting with "Decline" produces the call_busy toast and leaves no call.
		NgnSipService.peerRejectPhrase = "Decline";
		assertEquals(string(R.string.call_busy), refusal("53", 1));
		assertFalse(CallManager.getInstance().isCalling());
		NgnSipService.peerRejectPhrase = null;

		NgnAVSession ringing = NgnAVSession.getSession(NgnSipService.simulateIncomingCall("55", NgnMediaType.Audio));
		shadowOf(Looper.getMainLooper()).idle();
		Intent ring = shadowOf(app()).getNextStartedActivity();
		// While 55 rings, dialling 53 is refused with call_failed_for_has_calling. A second
		// incoming call, 56, opens no screen and is not active, and only the first call remains.
		assertEquals(string(R.string.call_failed_for_has_calling), refusal("53", 1));
		NgnAVSession second = NgnAVSession.getSession(NgnSipService.simulateIncomingCall("56", NgnMediaType.Audio));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(second.isActive());
		assertTrue(CallManager.getInstance().isCalling());

		ShadowToast.reset();
		// Hanging up the ringing screen ends session 55 without a toast, and no call remains.
		Activity trying = Robolectric.buildActivity(TryingCallActivity.class, ring).setup().get();
		trying.findViewById(R.id.view_call_trying_imageButton_hang).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(trying.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(ringing.isActive());
		assertFalse(CallManager.getInstance().isCalling());
	}
}
