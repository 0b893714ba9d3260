/*
 * Checks a guest's fourth tab under Robolectric: the staggered grid shows 18 bundled photos in
 * order, and a tap on a photo, login, register or add_login starts the login or register screen.
 */
package com.ixnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ixnonia.app.activity.LoginActivity;
import com.origamilabs.library.views.StaggeredGridView;
import com.privevex.wizardpager.RegisterHomeActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import star.yx.tabview.MainActivity;

/** A guest's fourth tab: the photo grid, login and register. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuestTabTest extends AppTest {

	@Test
	public void photosLoginAndRegister() throws Exception {
		MainActivity main = mainTab(3);
		StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.staggeredGridView1);
		assertEquals(18, grid.getChildCount());
		for (int i = 0; i < 18; i++) { // the placeholder photos in their order
			ImageView photo = (ImageView) grid.getChildAt(i).findViewById(R.id.imageView1);
			// The drawable name follows the position: child i shows ic_welcome_photo_(i+1), e.g.
			// child 0 shows ic_welcome_photo_1; sameAs compares the bitmaps' pixels.
			int id = main.getResources().getIdentifier("ic_welcome_photo_" + (i + 1), "drawable", main.getPackageName());
			Bitmap expected = ((BitmapDrawable) main.getResources().getDrawable(id)).getBitmap();
			assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(expected));
		}
		shadowOf(Looper.getMainLooper()).idle(); // lays the page out
		StartTest.saveScreen(main, "target/guest-me-tab.png");

		// Tapping a photo leads to registering, not to login.
		grid.getChildAt(5).performClick();
		assertEquals(RegisterHomeActivity.class.getName(), started(main).getComponent().getClassName());
		main.findViewById(R.id.login).performClick();
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
		main.findViewById(R.id.register).performClick();
		assertEquals(RegisterHomeActivity.class.getName(), started(main).getComponent().getClassName());
		main.findViewById(R.id.add_login).performClick();
		assertEquals(RegisterHomeActivity.class.getName(), started(main).getComponent().getClassName());
	}
}
