/*
 * Robolectric tests that reach each page API as a page does: page() takes the object the web view
 * holds under its JavaScript interface name, and the test calls it with the page's JSON. Results
 * are read from views, dialogs, activities and services recorded as started, and from the
 * javascript: URL last loaded. open() loads a second page and fills the shadow history, so goBack
 * has a page to return to. openWindow() turns the intent a "window:" link starts into a live child
 * AppcloudActivity, for the calls that act across windows. idle() runs main-looper work that the
 * APIs post.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.PushService;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.api.Base_API;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.core.appui.api.PopupWindow_API;
import com.obvanex.appcloud.core.appui.api.Splash_API;
import com.obvanex.appcloud.core.appui.api.UI_API;
import com.obvanex.appcloud.core.appui.api.Util_API;
import com.obvanex.appcloud.core.appui.api.Webview_API;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.region.RegionSelectActivity;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * The page APIs layout, webview, util, localpreferece and popwindow, called as a page calls them: on the
 * object the web view holds under the interface name, with the page's JSON strings.
 */
@RunWith(RobolectricTestRunner.class)
public class PageApiTest {
	/** A 1x1 picture. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	/**
	 * Page URLs under AppHost.ROOT; HOME is the page the main activity starts on and the one
	 * goBack returns to.
	 */
	private static final String HOME = AppHost.ROOT + "pages/index.html";
	private static final String LIST = AppHost.ROOT + "pages/list.html";
	private static final String DETAIL = AppHost.ROOT + "pages/detail.html";

	@Test
	public void layoutSetsBackgroundShowsDialogsAndNavigates() throws Exception {
		final AppMain a = AppHost.launch(null).get();
		UI_API layout = (UI_API) page(a, "layout");

		// The picture is written under AppHost.DATA at the path the background URL names.
		File png = new File(AppHost.DATA, "img/bg.png");
		png.getParentFile().mkdirs();
		Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
		layout.setBackground("{\"bgimage\":\"" + AppHost.ROOT + "img/bg.png\",\"mask\":\"#80000000\"}");
		// The background image loads asynchronously, hence the wait of up to 10 s for a
		// BitmapDrawable.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.mLayout.getBackground() instanceof BitmapDrawable;
			}
		}, 10000);
		// The mask colour is painted on the cover layout over the background.
		assertEquals(0x80000000, ((ColorDrawable) a.mLayout.mCoverLayout.getBackground()).getColor());

		// The left button's js name becomes a no-argument javascript: call once the button is
		// clicked, and the click also closes the dialog.
		layout.setDialog("{\"type\":\"alert\",\"title\":{\"text\":\"Note\"},\"msg\":{\"text\":\"Saved\"},"
				+ "\"leftbutton\":{\"text\":\"OK\",\"js\":\"onOk\"}}");
		idle();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Note", text(alert, R.id.txt_title));
		assertEquals("Saved", text(alert, R.id.txt_content));
		alert.findViewById(R.id.txt_left).performClick();
		idle();
		assertFalse(alert.isShowing());
		assertEquals("javascript:onOk()", lastUrl(a));

		// In a confirm dialog the js callback can sit on the right button; the left button here
		// has none.
		layout.setDialog("{\"type\":\"confirm\",\"msg\":{\"text\":\"Delete?\"},\"leftbutton\":{\"text\":\"No\"},"
				+ "\"rightbutton\":{\"text\":\"Yes\",\"js\":\"onYes\"}}");
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Yes", text(confirm, R.id.txt_right));
		confirm.findViewById(R.id.txt_right).performClick();
		idle();
		assertEquals("javascript:onYes()", lastUrl(a));

		// The list page is opened over HOME, so layout.goBack has a history entry and goes back
		// once.
		open(a, LIST);
		layout.goBack();
		idle();
		assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());

		AppcloudActivity child = openWindow(a, DETAIL).get();
		UI_API childLayout = (UI_API) page(child, "layout");
		childLayout.goBackToMain();
		Intent main = shadowOf(child).getNextStartedActivity();
		assertEquals(AppMain.class.getName(), main.getComponent().getClassName());
		// Only the two flags are masked out, so any other flags on the intent do not affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				main.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// goBackToWindow finishes only the child window; the main activity stays.
		childLayout.goBackToWindow();
		assertTrue(child.isFinishing());
		assertFalse(a.isFinishing());
	}

	/** A popup page: its style places and paints it; it hands data back to its opener only while it shows. */
	@Test
	public void popupTakesItsStyleAndHandsDataBackWhileShowing() throws Exception {
		AppMain a = AppHost.launch(null).get();
		PopupWindow_API popup = (PopupWindow_API) page(a, "popwindow");
		// The style gives a 100 px height, a 10.4 px top margin, an alignment of 0px -100px to the
		// left-bottom corner, and a background colour.
		String show = "{\"key\":\"pick\",\"url\":\"" + LIST + "\",\"callback\":\"picked\",\"style\":"
				+ "\"height:100px;margin-top:10.4px;window-align:0px -100px left-bottom;background:#ff336699\"}";
		popup.show(show);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// the backdrop (id 1) and the box of the popup's web view (id 2)
		assertEquals(0xff336699, ((ColorDrawable) dialog.findViewById(1).getBackground()).getColor());
		// The box's top margin comes out as screen height − 100 + 10, with the fractional 10.4 px
		// margin counted as 10.
		assertEquals(GraphicsUtil.SCREEN_HEIGHT - 100 + 10,
				((ViewGroup.MarginLayoutParams) dialog.findViewById(2).getLayoutParams()).topMargin);

		// Back closes the popup and sends onClickPhysicalKey() to the opener's page.
		dialog.onBackPressed();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("javascript:onClickPhysicalKey()", lastUrl(a));
		// Data set after the popup has closed loads nothing, so the last URL is unchanged.
		popup.setData("2");
		idle();
		assertEquals("javascript:onClickPhysicalKey()", lastUrl(a));

		popup.show(show);
		idle();
		assertTrue(dialog.isShowing());
		// While the reopened popup shows, setData hands the value to the callback named in show,
		// here picked(1).
		popup.setData("1");
		idle();
		assertEquals("javascript:picked(1)", lastUrl(a));
	}

	@Test
	public void webviewStylesScrollsGoesBackReloadsClosesAndExits() throws Exception {
		AppMain a = AppHost.launch(null).get();
		Webview_API webview = (Webview_API) page(a, "webview");
		PullToRefreshWebView ptr = a.mBrowserDiv.mCurrentPtrWebView;

		// Pull-to-refresh mode 3 gives the pull view three children and mode 1 gives two.
		webview.set("{\"bgColor\":\"#ff00ff00\",\"pullToRefreshMode\":3}");
		idle();
		assertEquals(0xff00ff00, ((ColorDrawable) webView(a).getBackground()).getColor());
		assertEquals(3, ptr.getChildCount());
		webview.setPullToRefreshMode(1);
		assertEquals(2, ptr.getChildCount());
		// While pull is enabled, a down event is consumed; once it is disabled the view declines
		// it.
		assertTrue(ptr.onTouchEvent(down()));
		webview.disablePullToRefresh();
		assertFalse(ptr.onTouchEvent(down()));

		webview.enableScroll(false);
		idle();
		assertFalse(webView(a).isHorizontalScrollBarEnabled());
		// pageDown and pageUp are only run through here; nothing about the scroll is asserted.
		webview.pageDown(true);
		webview.pageUp(true);
		idle();

		webview.refreshAll();
		assertEquals(1, shadowOf(webView(a)).getReloadInvocations());

		open(a, LIST);
		// goBack with a script runs the script only after the page has finished loading, so
		// onPageFinished is fired by hand.
		webview.goBack("javascript:onBack()");
		idle();
		assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());
		shadowOf(webView(a)).getWebViewClient().onPageFinished(webView(a), HOME);
		idle();
		assertEquals("javascript:onBack()", lastUrl(a));

		// In a child window, goBack finishes the child; the script runs in the opener's page once
		// the child is destroyed.
		ActivityController<AppcloudActivity> child = openWindow(a, DETAIL);
		((Webview_API) page(child.get(), "webview")).goBack("javascript:refreshList()");
		assertTrue(child.get().isFinishing());
		child.pause().stop().destroy();
		idle();
		assertEquals("javascript:refreshList()", lastUrl(a));

		// exitApp from a child finishes both the child and the main activity.
		AppcloudActivity other = openWindow(a, DETAIL).get();
		((Webview_API) page(other, "webview")).exitApp();
		idle();
		assertTrue(other.isFinishing());
		assertTrue(a.isFinishing());
	}

	/** internal: links call an API method by name, the overload by argument count, the parameter converted. */
	@Test
	public void internalLinksCallApiMethodsByName() throws Exception {
		AppMain a = AppHost.launch(null).get();
		PullToRefreshWebView ptr = a.mBrowserDiv.mCurrentPtrWebView;

		// The argument text "3" is converted to the int parameter of setPullToRefreshMode.
		a.mSchemaProcesser.dealWithHref("internal:webview.setPullToRefreshMode(3)");
		assertEquals(3, ptr.getChildCount());
		Base_API webview = (Base_API) a.mInterfaceList.get("webview");
		// receiveOpt returns false when the argument cannot be converted or the method does not
		// exist, and the view is left as it was.
		assertFalse(webview.receiveOpt("setPullToRefreshMode", "many"));
		assertFalse(webview.receiveOpt("noSuchMethod", null));
		assertEquals(3, ptr.getChildCount());
		a.mSchemaProcesser.dealWithHref("internal:webview.enableScroll(false)");
		assertFalse(webView(a).isHorizontalScrollBarEnabled());

		open(a, LIST);
		// A quoted argument is passed to the String overload.
		a.mSchemaProcesser.dealWithHref("internal:webview.goBack('javascript:onBack()')");
		assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());
		shadowOf(webView(a)).getWebViewClient().onPageFinished(webView(a), HOME);
		idle();
		assertEquals("javascript:onBack()", lastUrl(a));
	}

	/** A page calls in on the web view's bridge thread: calls that change views are carried to the UI thread, and a splash stopped meanwhile takes no more. */
	@Test
	public void pageCallsFromTheBridgeThreadReachTheViews() throws Exception {
		AppMain a = AppHost.launch(null).get();
		final Webview_API webview = (Webview_API) page(a, "webview");
		final Splash_API splash = (Splash_API) page(a, "splash");
		splash.initStartAnim();
		// The calls run on a thread named like the web view's bridge thread. After join, idle()
		// runs whatever they posted to the main looper.
		Thread bridge = new Thread(new Runnable() {
			public void run() {
				webview.setPullToRefreshMode(3);
				webview.enableScroll(false);
				// The splash is stopped, given progress, and stopped again; afterwards the cover
				// layout holds no children.
				splash.stopStartAnim();
				splash.setProgress(100);
				splash.stopStartAnim();
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
		idle();
		assertEquals(3, a.mBrowserDiv.mCurrentPtrWebView.getChildCount());
		assertFalse(webView(a).isHorizontalScrollBarEnabled());
		assertEquals(0, a.mLayout.mCoverLayout.getChildCount());
	}

	/** The util API: link, file, device and app info, share, other apps, region, caches. */
	@Test
	public void utilOpensSharesStartsAppsPicksRegionAndClearsCaches() throws Exception {
		AppMain a = AppHost.launch(null).get();
		Util_API util = (Util_API) page(a, "util");
		ShadowActivity sa = shadowOf(a);

		// A "window:" href starts a new window activity whose URL extra is the page URL.
		util.open("{\"href\":\"window:" + DETAIL + "\"}");
		idle();
		assertEquals(DETAIL, sa.getNextStartedActivity().getStringExtra(GlobalConst.INTENT_ACTION_URL));

		// download hands the file URL to an ACTION_VIEW intent.
		util.download(AppHost.ROOT + "files/manual.pdf");
		Intent view = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(AppHost.ROOT + "files/manual.pdf", view.getDataString());

		assertEquals("1.0.0", util.getVersion());
		assertEquals(1, util.getVersionCode());
		assertEquals("v1.0", util.getPlatformVersion());
		// Only checked to be non-empty.
		assertTrue(util.getImsi().length() > 0);

		// The share dialog is a chooser wrapping an ACTION_SEND intent whose text is the second
		// argument.
		util.showShareDialog("Share", "Look at this");
		Intent chooser = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));

		String other = "com.example.other";
		assertFalse(util.isInstalled(other));
		// Starting an app that is not installed starts nothing.
		util.start(other);
		assertNull(sa.getNextStartedActivity());
		// The package gets a MAIN/LAUNCHER activity, which start() then launches by package name.
		install(other);
		assertTrue(util.isInstalled(other));
		util.start(other);
		assertEquals(other, sa.getNextStartedActivity().getComponent().getPackageName());

		util.getRegion("{\"callback\":\"onRegion\"}");
		ShadowActivity.IntentForResult region = sa.getNextStartedActivityForResult();
		assertEquals(RegionSelectActivity.class.getName(), region.intent.getComponent().getClassName());
		String picked = "{\"province\":\"P\",\"city\":\"C\",\"district\":\"D\",\"status\":1}";
		// The picker's result JSON is passed to the callback unchanged.
		sa.receiveResult(region.intent, Activity.RESULT_OK, new Intent().putExtra("result", picked));
		idle();
		assertEquals("javascript:onRegion(" + picked + ")", lastUrl(a));

		// The file sits in the images cache folder that clearCache with images true empties.
		final File image = new File(CacheUtil.getDirectoryPath(a, CacheUtil.IMAGES_FOLDER_NAME), "x.png");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		util.clearCache("{\"images\":true}");
		final String cleared = a.getString(R.string.clear_cache_finish);
		// Clearing runs asynchronously; the finish toast marks its end.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cleared.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 5000);
		assertFalse(image.exists());
	}

	/** The util API: date, time and period pickers hand the chosen value to the page's callback. */
	@Test
	public void utilPickersCallBackWithTheChosenValue() throws Exception {
		AppMain a = AppHost.launch(null).get();
		Util_API util = (Util_API) page(a, "util");
		Calendar now = Calendar.getInstance();

		// With no initialDate the picker opens on today. The callback's month is 1-based, hence
		// the +1 on Calendar's 0-based month.
		util.getDate("{\"callback\":\"onDate\"}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:onDate({\"status\":1,\"year\":" + now.get(Calendar.YEAR) + ",\"month\":"
				+ (now.get(Calendar.MONTH) + 1) + ",\"dayOfMonth\":" + now.get(Calendar.DAY_OF_MONTH) + "})", lastUrl(a));

		// With initialDate 2000-01-03, the same OK click reports status 0 and no date fields.
		util.getDate("{\"callback\":\"onDate\",\"initialDate\":\"2000-01-03\"}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:onDate({\"status\":0})", lastUrl(a));

		util.getTime("{\"callback\":\"onTime\"}");
		// Cancelling the time picker reports status 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("javascript:onTime({\"status\":0})", lastUrl(a));

		// The period list covers the hours 8 to 12; item 1 is the slot starting at 8 + 1 = 9,
		// reported as "9:00-10:00".
		util.getPeriod("{\"callback\":\"onPeriod\",\"startDayPart\":8,\"endDayPart\":12}");
		AlertDialog period = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(period).clickOnItem(1);
		period.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:onPeriod({\"period\":\"9:00-10:00\",\"status\":1})", lastUrl(a));
	}

	@Test
	public void localPreferencesStoreValuesSpecialsAndPushSwitch() throws Exception {
		AppMain a = AppHost.launch(null).get();
		LocalPreference_API prefs = (LocalPreference_API) page(a, "localpreferece");

		prefs.putInt("count", 7);
		prefs.putFloat("ratio", 1.5f);
		// 1L << 40 is larger than any int, so it reads back intact only if it is stored as a long.
		prefs.putLong("big", 1L << 40);
		prefs.putBoolean("seen", true);
		prefs.putString("name", "Ann");
		assertEquals(7, prefs.getInt("count", 0));
		assertEquals(1.5f, prefs.getFloat("ratio", 0f), 0f);
		assertEquals(1L << 40, prefs.getLong("big", 0L));
		assertTrue(prefs.getBoolean("seen", false));
		assertEquals("Ann", prefs.getString("name", null));
		prefs.remove("name");
		assertNull(prefs.getString("name", null));

		// Special values are gathered into a JSON object, which later page loads append to the
		// user agent string.
		prefs.removeAllSpecial();
		prefs.putSpecial("member", "gold");
		assertEquals("{\"member\":\"gold\"}", prefs.getSpecial());
		// The user agent is checked after a fresh "blank:" load, so the suffix is taken from a
		// page loaded after putSpecial.
		a.mSchemaProcesser.dealWithHref("blank:" + LIST);
		waitForUrl(a, LIST);
		assertTrue(webView(a).getSettings().getUserAgentString().endsWith(" SpecialInfo:{\"member\":\"gold\"}"));
		// The special value is removed so it does not reach later loads.
		prefs.removeAllSpecial();

		// Service intents queued at launch are drained first, so the next stopped and started
		// service come from the push switch alone.
		drainServices();
		// Writing push_message false stops PushService, and writing it true starts it again.
		prefs.putBoolean("push_message", false);
		assertFalse(prefs.getBoolean("push_message", true));
		assertEquals(PushService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		prefs.putBoolean("push_message", true);
		assertTrue(prefs.getBoolean("push_message", false));
		assertEquals(PushService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	private static void drainServices() {
		// Each call pops one recorded intent; each loop ends once the shadow returns null.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
		}
	}

	/**
	 * Returns the object registered with addJavascriptInterface under name, the object a page's
	 * script reaches.
	 */
	private static Object page(AppcloudActivity a, String name) {
		return shadowOf(webView(a)).getJavascriptInterface(name);
	}

	private static AppcloudWebview webView(AppcloudActivity a) {
		return a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView();
	}

	private static String lastUrl(AppcloudActivity a) {
		return shadowOf(webView(a)).getLastLoadedUrl();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static MotionEvent down() {
		// A single down event at (10, 10) with no meta state.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
	}

	/** Loads url in the home page's web view, as a plain link there does; the engine's history holds both. */
	private static void open(AppcloudActivity a, String url) throws Exception {
		a.mSchemaProcesser.dealWithHref(url);
		waitForUrl(a, url);
		// The shadow web view's history holds only the pushed entries; HOME before url gives
		// goBack a page to return to.
		shadowOf(webView(a)).pushEntryToHistory(HOME);
		shadowOf(webView(a)).pushEntryToHistory(url);
	}

	private static void waitForUrl(final AppcloudActivity a, final String url) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A new window may not have built its web view yet, so the check needs a null test
				// before it reads the last URL.
				return a.mBrowserDiv.mCurrentPtrWebView != null && url.equals(lastUrl(a));
			}
		}, 10000);
	}

	/** Opens url in a new window, as a "window:" link does, and waits until it shows. */
	private static ActivityController<AppcloudActivity> openWindow(AppMain a, String url) throws Exception {
		a.mSchemaProcesser.dealWithHref("window:" + url);
		// The child activity is built from the intent the link started, so it opens with that URL.
		Intent intent = shadowOf(a).getNextStartedActivity();
		ActivityController<AppcloudActivity> child = Robolectric.buildActivity(AppcloudActivity.class, intent).setup();
		waitForUrl(child.get(), url);
		return child;
	}

	/** Another app on the device, with a launcher entry. */
	private static void install(String pkg) throws Exception {
		// The package is installed first, so isInstalled reports it; then a MAIN/LAUNCHER activity
		// is added, so start() can launch it.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}
}
