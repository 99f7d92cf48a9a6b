/*
 * Runs the app's picture galleries end to end under Robolectric. Each test launches AppMain,
 * writes a node JSON whose gallery style picks a grid (1), a pager (2) or a cover flow (3), and
 * sends a page URL through the schema processor. It then polls until the GalleryManager's matching
 * view holds real bitmaps. Single-picture viewers are built from the intent the host recorded as
 * started, and page callbacks are read back as the last URL loaded into the web view. The region
 * tests step through RegionSelectActivity's three cascading spinners and hand its result back to
 * the host.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.GalleryManager;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.clazz.CoverFlowGallery;
import com.obvanex.appcloud.core.appui.clazz.PictureGallery;
import com.obvanex.appcloud.core.appui.clazz.ZoomImageView;
import com.obvanex.appcloud.core.appui.clazz.region.RegionSelectActivity;
import com.obvanex.appcloud.util.GlobalConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Picture galleries from the node style, the region picker and the masking tips over pictures, with
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryTest {
	/**
	 * Common start of every picture object. The {{root}} placeholder stays in the JSON, and the
	 * assertions expect it to resolve to AppHost.ROOT. The quotes are written as ' and are turned
	 * into " by node().
	 */
	private static final String PIC = "{'url':'{{root}}pics/p.png','small_photo':'{{root}}pics/p.png',";
	/**
	 * FIRST has no vip, so its grid badge stays hidden. Its attachment feeds the masking tip strip
	 * (T1, S1, hot) and links to list.html.
	 */
	private static final String FIRST = PIC + "'title':'First','infos':{'cid':'4','desc':'Desc one','praise_num':'3'},"
			+ "'attachment':{'title':'T1','subtitle':'S1','tag':'hot','href':'{{root}}pages/list.html','target':'self'}}";
	/**
	 * SECOND carries vip 1, so its badge shows. Its infos object comes back verbatim from
	 * getPictures.
	 */
	private static final String SECOND = PIC + "'title':'Second','infos':{'cid':'5','vip':1,'desc':'Desc two','praise_num':'7'}}";
	/**
	 * THIRD carries only cid 6, which lets the single-picture test select it by cid.
	 */
	private static final String THIRD = PIC + "'title':'Third','infos':{'cid':'6'}}";

	@Test
	public void gridOpensTheSinglePictureViewerWithZoomDataPraiseAndSave() throws Exception {
		AppMain a = launch();
		node("grid.html", "{'style':1,'column':3,'content':[" + FIRST + "," + SECOND + "]}");
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/grid.html?id=1", "self");
		// The manager and its grid appear asynchronously, so both are null-checked. The wait ends
		// only when both cells exist and the second holds a BitmapDrawable rather than a
		// placeholder.
		GridView grid = waitFor(() -> {
			GalleryManager m = a.mInterfaceList.gallery_API.mGalleryManager;
			GridView g = m == null ? null : m.mGridView;
			return g != null && g.getChildCount() == 2 && shows(g.getChildAt(1)) ? g : null;
		});
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageview_badge).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageview_badge).getVisibility());

		// Clicking position 1 must start AppcloudActivity with index 1. Its URL is the page URL
		// with &singlepic=1 added after the existing ?id=1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(AppcloudActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra(GlobalConst.INTENT_PIC_INDEX, -1));
		assertEquals(AppHost.ROOT + "pages/grid.html?id=1&singlepic=1", open.getStringExtra(GlobalConst.INTENT_ACTION_URL));
		// Robolectric only records the started intent, so the viewer activity is built from it by
		// hand.
		AppcloudActivity s = Robolectric.buildActivity(AppcloudActivity.class, open).setup().get();
		PictureGallery viewer = viewer(s);
		Gallery_API api = s.mInterfaceList.gallery_API;
		assertEquals("Second", api.getViewPicTitle());
		String infos = "{\"cid\":\"5\",\"vip\":1,\"desc\":\"Desc two\",\"praise_num\":\"7\"}";
		// getPictures returns the selected picture's infos as a string. It also calls the page's
		// onSuccess function with the same object, and vip stays a number.
		assertEquals(infos, api.getPictures("{\"onSuccess\":\"onPicture\"}"));
		assertEquals("javascript:onPicture(" + infos + ")", pageScript(s));

		ZoomImageView picture = (ZoomImageView) viewer.getSelectedView().findViewById(R.id.imageview);
		assertFalse(picture.isZoomed());
		// Two 50 ms presses, the second starting 150 ms after the first, form a double tap that
		// zooms the picture.
		long t = SystemClock.uptimeMillis();
		touch(viewer, t, MotionEvent.ACTION_DOWN);
		touch(viewer, t + 50, MotionEvent.ACTION_UP);
		touch(viewer, t + 150, MotionEvent.ACTION_DOWN);
		touch(viewer, t + 200, MotionEvent.ACTION_UP);
		assertTrue(picture.isZoomed());

		// A setButton with viewId 2 sets the praise count to 9. The count arrives asynchronously,
		// so it is polled.
		s.mInterfaceList.ui_API.setButton("{\"context\":1,\"viewId\":2,\"text\":\"9\"}");
		AppHost.waitFor(() -> api.getViewPicPraiseNum().equals("9"), 5000);
		// The praise reloads the cached node style; the loading bar it shows goes again.
		AppHost.waitFor(() -> s.mLayout.mProgressBar.getVisibility() == View.GONE, 10000);

		// save stores the picture through MediaStore. The display name is the Md5 of the picture's
		// absolute URL, read from the first insert the shadow resolver recorded.
		api.save();
		assertEquals("已保存至相册.", ShadowToast.getTextOfLatestToast());
		ContentValues saved = shadowOf(s.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(GlobalConst.Md5(AppHost.ROOT + "pics/p.png"), saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
	}

	@Test
	public void pagerShowsPicturesWithPageDotsAndTheSlideshowFollowsThePage() throws Exception {
		AppMain a = launch();
		Gallery_API api = a.mInterfaceList.gallery_API;
		// With no gallery loaded, preview does not start playing. getPictures returns "" and calls
		// back with null.
		api.preview();
		assertFalse(api.isPlaying());
		assertEquals("", api.getPictures("{\"onSuccess\":\"onPicture\"}"));
		assertEquals("javascript:onPicture(null)", pageScript(a));

		// A pager 200 high that advances every 500 ms.
		node("pager.html", "{'style':2,'height':200,'interval':500,'content':[" + FIRST + "," + SECOND + "]}");
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/pager.html", "self");
		PictureGallery pager = pager(a);
		View page = pager.getSelectedView();
		assertEquals(View.GONE, page.findViewById(R.id.textview_percent).getVisibility());
		// The page dots are the first child of the cover layout, one per picture. The pressed
		// drawable marks the current page.
		LinearLayout dots = (LinearLayout) a.mLayout.mCoverLayout.getChildAt(0);
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.indicator_press, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// Once playing at a 500 ms interval, the pager must reach Second within 5 s and move the
		// pressed dot to index 1.
		api.preview();
		assertTrue(api.isPlaying());
		AppHost.waitFor(() -> api.getViewPicTitle().equals("Second"), 5000);
		assertEquals(R.drawable.indicator_press, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		api.pausePreview();
		assertFalse(api.isPlaying());
		// 1200 ms spans more than two intervals, so an unchanged title shows the pause held.
		AppHost.run(1200);
		assertEquals("Second", api.getViewPicTitle());
	}

	@Test
	public void coverFlowNamesTheSelectedAlbumAndOpensItsLink() throws Exception {
		AppMain a = launch();
		// Only Album A has an href, so only it can be opened.
		node("cover.html", "{'style':3,'content':[{'url':'{{root}}pics/p.png','title':'Album A','time':'2013-01-02',"
				+ "'href':'{{root}}pages/list.html','target':'self'},{'url':'{{root}}pics/p.png','title':'Album B','time':'2013-03-04'}]}");
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/cover.html", "self");
		CoverFlowGallery covers = waitFor(() -> {
			GalleryManager m = a.mInterfaceList.gallery_API.mGalleryManager;
			CoverFlowGallery g = m == null ? null : m.mCoverFlowGallery;
			return g != null && g.getChildCount() == 2 ? g : null;
		});
		assertEquals("Album A", covers.mAlbumName.getText().toString());
		assertEquals("2013-01-02", covers.mAlbumTime.getText().toString());
		// The name and time labels follow the selection only after the 300 ms run lets it settle.
		covers.setSelection(1);
		AppHost.run(300);
		assertEquals("Album B", covers.mAlbumName.getText().toString());
		assertEquals("2013-03-04", covers.mAlbumTime.getText().toString());

		// Album A's href has target self, so it loads in the same web view instead of starting an
		// activity.
		covers.performItemClick(covers.getChildAt(0), 0, 0);
		assertEquals(AppHost.ROOT + "pages/list.html", pageScript(a));
	}

	@Test
	public void maskingTipsFollowThePictureAndATapTogglesTheDescription() throws Exception {
		AppMain a = launch();
		node("tags.html", "{'style':2,'content':[" + FIRST + "," + SECOND + "]}");
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/tags.html", "self");
		PictureGallery pager = pager(a);
		// The tag bar is layout_mask inside the middle area. Its parent strip holds the attachment
		// texts.
		View tagBar = a.mLayout.mMiddleMiddle.findViewById(R.id.layout_mask);
		View strip = (View) tagBar.getParent();
		assertEquals("T1", ((TextView) strip.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("S1", ((TextView) strip.findViewById(R.id.tv_subtitle)).getText().toString());
		assertEquals("hot", ((TextView) strip.findViewById(R.id.tv_tag)).getText().toString());
		// The strip must stay under a quarter of the middle area's height.
		assertTrue(strip.getHeight() < a.mLayout.mMiddleMiddle.getHeight() / 4);
		// SECOND has no attachment, so its page hides the bar; returning to FIRST shows it again.
		pager.setSelection(1);
		AppHost.run(300);
		assertEquals(View.GONE, tagBar.getVisibility());
		pager.setSelection(0);
		AppHost.run(300);
		assertEquals(View.VISIBLE, tagBar.getVisibility());
		strip.performClick();
		assertEquals(AppHost.ROOT + "pages/list.html", pageScript(a));

		// Opens the viewer directly with the singlepic extra at index 0, the same way a grid click
		// does.
		Intent open = new Intent(a, AppcloudActivity.class).putExtra(GlobalConst.INTENT_ACTION_SINGLEPIC, true)
				.putExtra(GlobalConst.INTENT_PIC_INDEX, 0).putExtra(GlobalConst.INTENT_ACTION_URL, AppHost.ROOT + "pages/tags.html?singlepic=1");
		AppcloudActivity s = Robolectric.buildActivity(AppcloudActivity.class, open).setup().get();
		PictureGallery viewer = viewer(s);
		// The viewer first shows the picture's description. Each single tap toggles it, and
		// selecting another picture shows that picture's description.
		assertTrue(LaunchTest.texts(s.getWindow().getDecorView()).contains("Desc one"));
		tap(viewer);
		assertFalse(LaunchTest.texts(s.getWindow().getDecorView()).contains("Desc one"));
		tap(viewer);
		assertTrue(LaunchTest.texts(s.getWindow().getDecorView()).contains("Desc one"));
		viewer.setSelection(1);
		AppHost.run(300);
		assertTrue(LaunchTest.texts(s.getWindow().getDecorView()).contains("Desc two"));
	}

	@Test
	public void singlePictureIsChosenByIndexElseByCidElseTheFirst() throws Exception {
		AppMain a = launch();
		// The node has no .html suffix. Target "window" makes the host start a new activity.
		node("photo", "{'style':1,'content':[" + FIRST + "," + SECOND + "," + THIRD + "]}");
		// cid 6 selects THIRD at position 2. An unknown cid such as 99 falls back to 0, and an
		// explicit index (1) wins over cid 6.
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/photo?cid=6", "window");
		assertEquals(2, viewer(started(a)).getRealSelectedItemPosition());
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/photo?cid=99", "window");
		assertEquals(0, viewer(started(a)).getRealSelectedItemPosition());
		Intent open = new Intent(a, AppcloudActivity.class).putExtra(GlobalConst.INTENT_ACTION_SINGLEPIC, true)
				.putExtra(GlobalConst.INTENT_PIC_INDEX, 1).putExtra(GlobalConst.INTENT_ACTION_URL, AppHost.ROOT + "pages/photo?cid=6&singlepic=1");
		assertEquals(1, viewer(Robolectric.buildActivity(AppcloudActivity.class, open).setup().get()).getRealSelectedItemPosition());
	}

	@Test
	public void regionPickerReturnsTheChoiceToThePage() throws Exception {
		AppMain a = AppHost.launch(null).get();
		// getRegion starts RegionSelectActivity for a result and keeps the callback name for when
		// the result arrives.
		a.mInterfaceList.util_API.getRegion("{\"callback\":\"onRegion\"}");
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RegionSelectActivity.class.getName(), started.intent.getComponent().getClassName());
		RegionSelectActivity r = Robolectric.buildActivity(RegionSelectActivity.class, started.intent).setup().get();
		// Each choice refills the next spinner, so the province, city and county order matters.
		choose(r, R.id.province_spinner, "广东省");
		choose(r, R.id.city_spinner, "深圳市");
		choose(r, R.id.county_spinner, "南山区");
		r.findViewById(R.id.btn_ok).performClick();
		assertTrue(r.isFinishing());
		// Robolectric does not deliver activity results by itself. Passing the result back makes
		// the host call onRegion with the chosen JSON and status 1.
		shadowOf(a).receiveResult(started.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals("javascript:onRegion({\"province\":\"广东省\",\"city\":\"深圳市\",\"district\":\"南山区\",\"status\":1})",
				pageScript(a));
	}

	@Test
	public void regionLevelsWithOneOrNoEntryCountAsChosen() throws Exception {
		// Started without an intent. Before any choice, OK shows the incomplete-choice toast and
		// the activity stays open.
		RegionSelectActivity r = Robolectric.buildActivity(RegionSelectActivity.class).setup().get();
		AppHost.run(300);
		assertEquals(1, ((Spinner) r.findViewById(R.id.city_spinner)).getCount());
		r.findViewById(R.id.btn_ok).performClick();
		assertEquals("请选择完整信息", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());

		// A province whose city list has one entry counts its city as chosen, and the result
		// repeats the province name as the city.
		choose(r, R.id.province_spinner, "北京市");
		assertEquals(1, ((Spinner) r.findViewById(R.id.city_spinner)).getCount());
		choose(r, R.id.county_spinner, "海淀区");
		r.findViewById(R.id.btn_ok).performClick();
		assertEquals("{\"province\":\"北京市\",\"city\":\"北京市\",\"district\":\"海淀区\",\"status\":1}",
				shadowOf(r).getResultIntent().getStringExtra("result"));

		// A city with no counties is also complete, giving an empty district and status 1.
		r = Robolectric.buildActivity(RegionSelectActivity.class).setup().get();
		choose(r, R.id.province_spinner, "广东省");
		choose(r, R.id.city_spinner, "东莞市");
		assertEquals(0, ((Spinner) r.findViewById(R.id.county_spinner)).getCount());
		r.findViewById(R.id.btn_ok).performClick();
		assertEquals("{\"province\":\"广东省\",\"city\":\"东莞市\",\"district\":\"\",\"status\":1}",
				shadowOf(r).getResultIntent().getStringExtra("result"));
	}

	/** AppMain with a small picture on the server. */
	private static AppMain launch() throws Exception {
		AppMain a = AppHost.launch(null).get();
		// Writes an 8×8 black PNG under AppHost.DATA. The node JSON refers to it as
		// {{root}}pics/p.png.
		File f = new File(AppHost.DATA, "pics/p.png");
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		return a;
	}

	/** A node style whose gallery item is the given JSON (written with ' for "). */
	private static void node(String name, String gallery) throws Exception {
		// Every ' is replaced, so the given JSON cannot contain an apostrophe inside its values.
		AppHost.put("nodes/" + name + ".json", ("{'gallery':" + gallery + "}").replace('\'', '"'));
	}

	/** The last script or page the web view of the activity was given. */
	static String pageScript(AppcloudActivity a) throws Exception {
		// The 300 ms run lets posted loads reach the web view before its last URL is read.
		AppHost.run(300);
		return shadowOf(a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView()).getLastLoadedUrl();
	}

	/** Runs the app until found gives something, and returns it. */
	private static <T> T waitFor(Callable<T> found) throws Exception {
		// The one-element array keeps the value from the poll that succeeded. The cast holds
		// because only found's results are stored in it.
		Object[] result = new Object[1];
		AppHost.waitFor(() -> (result[0] = found.call()) != null, 10000);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Whether the page's picture has arrived (the placeholders are drawables of another kind). */
	private static boolean shows(View page) {
		return ((ImageView) page.findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable;
	}

	private static PictureGallery pager(AppcloudActivity a) throws Exception {
		return waitFor(() -> {
			GalleryManager m = a.mInterfaceList.gallery_API.mGalleryManager;
			PictureGallery g = m == null ? null : m.mPictureGallery;
			// Waits for the manager, its gallery, a selected page and that page's bitmap, each of
			// which can still be missing on an early poll.
			return g != null && g.getSelectedView() != null && shows(g.getSelectedView()) ? g : null;
		});
	}

	private static PictureGallery viewer(AppcloudActivity s) throws Exception {
		PictureGallery g = pager(s);
		// The single-picture viewer fills the height, unlike the fixed-height pager.
		assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, g.getLayoutParams().height);
		return g;
	}

	private static AppcloudActivity started(AppMain a) {
		return Robolectric.buildActivity(AppcloudActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	private static void touch(Gallery g, long time, int action) {
		View page = g.getSelectedView();
		// Aims at the centre of the selected page. The x offset adds the page's left edge, because
		// pages sit side by side within the gallery.
		MotionEvent e = MotionEvent.obtain(time, time, action, page.getLeft() + page.getWidth() / 2f, page.getHeight() / 2f, 0);
		g.dispatchTouchEvent(e);
		// Returns the event to the pool once it has been dispatched.
		e.recycle();
	}

	private static void tap(Gallery g) throws Exception {
		long t = SystemClock.uptimeMillis();
		touch(g, t, MotionEvent.ACTION_DOWN);
		touch(g, t + 50, MotionEvent.ACTION_UP);
		// The 600 ms run lets the tap's effect finish before the caller checks the screen.
		AppHost.run(600);
	}

	private static void choose(RegionSelectActivity r, int spinnerId, String name) throws Exception {
		Spinner spinner = (Spinner) r.findViewById(spinnerId);
		// Lets the spinner's entries load first. Items are matched by string equality, and the
		// test fails if the name is not offered.
		AppHost.run(200);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (name.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				AppHost.run(300);
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}
}
