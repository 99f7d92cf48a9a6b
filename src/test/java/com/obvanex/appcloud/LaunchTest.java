/*
 * Launches AppMain, prints the header, footer tab and side menu texts along with the web view's
 * URL, and writes a screenshot before and after opening the side menu. It then checks that the
 * home page and its two tabs appear in each place. texts() is shared with GalleryTest for
 * searching a whole window.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: AppMain launched against the stand-in server shows the home page with its header,
 * footer tabs and side menu, and the splash is gone. It prints what the screen shows and writes
 * target/launch.png (and target/launch-sidemenu.png with the menu out). README: mvn -B test -Dtest=LaunchTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchTest {

	@Test
	public void launchShowsHomePage() throws Exception {
		AppMain a = AppHost.launch(null).get();
		View root = a.getWindow().getDecorView();
		List<String> header = texts(a.mLayout.mTop);
		List<String> footer = texts(a.mLayout.mBottom);
		List<String> menu = texts(a.findViewById(R.id.my_gridView));
		// Read before the side menu opens, so it is the URL the launch loaded.
		String url = shadowOf(a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView()).getLastLoadedUrl();
		System.out.println("header: " + header);
		System.out.println("footer tabs: " + footer);
		System.out.println("side menu: " + menu);
		System.out.println("web view: " + url);

		// Screenshots come before the assertions, so the images are written even when a check
		// fails.
		screenshot(root, "target/launch.png");
		a.mInterfaceList.sideMenuAPI.showSidebar();
		// The 1000 ms run lets the side menu finish showing before the second screenshot.
		AppHost.run(1000);
		screenshot(root, "target/launch-sidemenu.png");

		assertEquals(AppHost.ROOT + "pages/index.html", url);
		assertTrue(header.toString(), header.contains("Home"));
		assertEquals(List.of("Home", "List"), footer);
		assertEquals(List.of("Home", "List"), menu);
	}

	static void screenshot(View root, String file) throws Exception {
		// Re-measures and lays out at the window's current size so the drawing matches the screen.
		// The root must already have a nonzero size, or the bitmap cannot be created.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The path is relative to the working directory, and PNG ignores the quality value.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks depth-first in child order, skipping hidden subtrees entirely and leaving out empty
	 * texts.
	 */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
