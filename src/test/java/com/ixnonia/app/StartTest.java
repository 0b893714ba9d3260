/*
 * Starts the app the way a launcher does and checks which fragment occupies R.id.Container as each
 * bottom tab is chosen. launch() resolves the manifest's launch intent to a class by reflection,
 * so the test follows whatever activity the manifest names. The home tab must first fill its list.
 * The tabs are then visited, both signed out and signed in. saveScreen renders an activity's
 * window to a PNG, and the other test classes use it too.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import star.yx.tabview.DiscoverFragment;
import star.yx.tabview.FirstPageFragment;
import star.yx.tabview.MessagesFragment;
import star.yx.tabview.NoRegisterProfileFragment;
import star.yx.tabview.ProfileFragment;

/** The start: the manifest's launcher opens on the home tab; each tab switches in its page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	/**
	 * Asks the package manager for the launch intent and loads its component class. asSubclass
	 * throws ClassCastException if that class is not a FragmentActivity.
	 */
	private FragmentActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> launcher = Class.forName(intent.getComponent().getClassName());
		return (FragmentActivity) Robolectric.buildActivity(launcher.asSubclass(FragmentActivity.class), intent).setup().get();
	}

	/**
	 * Returns whatever fragment currently sits in the tab container, or null if none does.
	 */
	private Fragment page(FragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.Container);
	}

	@Test
	public void launcherOpensHomeTabAndSwitchesTabs() throws Exception {
		final FragmentActivity main = launch();
		assertTrue(page(main) instanceof FirstPageFragment);
		// The list may not be inflated, or may have no adapter yet, so both are null-checked. More
		// than one entry means data has arrived.
		waitUntil(() -> {
			ListView list = (ListView) main.findViewById(R.id.home_list);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
		});
		saveScreen(main, "target/start-screen.png");

		// Signed out, the fourth tab shows NoRegisterProfileFragment. The loop runs from the last
		// tab back to the first, so that starting on home every step is a real switch: index 3,
		// then 2, then 1, then 0.
		Class<?>[] expected = { FirstPageFragment.class, DiscoverFragment.class, MessagesFragment.class, NoRegisterProfileFragment.class };
		for (int i = expected.length - 1; i >= 0; i--) {
			tab(main, i);
			assertEquals(expected[i], page(main).getClass());
			assertTrue(page(main).getView().isShown());
		}
	}

	@Test
	public void signedInUserGetsProfileTab() throws Exception {
		// Signed in, the same fourth tab (index 3) shows ProfileFragment instead.
		signIn("xiaoyu", "123456");
		FragmentActivity main = launch();
		tab(main, 3);
		assertEquals(ProfileFragment.class, page(main).getClass());
	}

	/**
	 * Sizes the bitmap to the decor view's laid-out width and height; a zero size makes
	 * Bitmap.createBitmap throw. The quality value is ignored for PNG, which is lossless. The
	 * target directory must already exist.
	 */
	static void saveScreen(android.app.Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
