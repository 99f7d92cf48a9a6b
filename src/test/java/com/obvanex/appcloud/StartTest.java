/*
 * Each test launches AppMain through AppHost, or builds an AppcloudActivity from an intent, and
 * then sends URLs in by one of four routes: intents, the page's WebViewClient, API objects in
 * mInterfaceList, or loadUrlSelf. It checks what follows: which activity is started and with what
 * extras, which URL the current web view last loaded, and which labels the header and footer show.
 * Network state is changed through the ConnectivityManager shadow, and dialogs and toasts are read
 * from Robolectric's shadows. The helpers at the end wait on the current web view's URL, because
 * loads and restyles arrive asynchronously on the main looper.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.AppcloudMainActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.LocalConfig;
import com.obvanex.appcloud.util.UiAttrCacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

/**
 * Start and navigation (intent URLs, child windows, hardware keys, links, node styles, no network)
 * and the start-up version check, each run the way its users start it: AppMain launched against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String HOME = AppHost.ROOT + "pages/index.html";
	private static final String LIST = AppHost.ROOT + "pages/list.html";
	private static final String DETAIL = AppHost.ROOT + "pages/detail.html?id=1";

	@Test
	public void intentUrlSwitchesToItsColumnElseOpensAWindow() throws Exception {
		AppHost.put("nodes/start-cols.html.json", PanelsTest.json("{'toolbar': {'bottom': {'identifier': 2, 'content': ["
				+ "{'viewId': 2, 'text': 'Sport', 'href': '{{root}}pages/start-cols.html'}]}}, 'webview': {}}"));
		// An intent URL that matches a column opens that column in place, selects its footer tab
		// and starts no new window.
		ActivityController<AppMain> c = AppHost.launch(new Intent().putExtra(GlobalConst.INTENT_ACTION_URL, LIST));
		final AppMain a = c.get();
		waitForUrl(a, LIST);
		assertTrue(LaunchTest.texts(a.mLayout.mTop).contains("List"));
		assertEquals(List.of("List"), PanelsTest.selected(a.mLayout.mBottom));
		assertNull(shadowOf(a).getNextStartedActivity());

		// the column shown before
		c.newIntent(new Intent(a, AppMain.class).putExtra(GlobalConst.INTENT_ACTION_URL, HOME));
		AppHost.waitFor(() -> HOME.equals(a.mBrowserDiv.mCurrentStartUrl), 10000);
		assertEquals(List.of("Home"), PanelsTest.selected(a.mLayout.mBottom));

		// a side-menu column while the footer's selected tab has the same view id
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/start-cols.html", "_blank");
		// Sport has viewId 2, the same as the List column, so the next step shows that matching
		// goes by URL and not by the selected view id.
		AppHost.waitFor(() -> PanelsTest.selected(a.mLayout.mBottom).equals(List.of("Sport")), 10000);
		c.newIntent(new Intent(a, AppMain.class).putExtra(GlobalConst.INTENT_ACTION_URL, LIST));
		AppHost.waitFor(() -> LIST.equals(a.mBrowserDiv.mCurrentStartUrl), 10000);

		// DETAIL matches no column, so it opens a new AppcloudActivity window and leaves
		// mCurrentStartUrl at LIST.
		c.newIntent(new Intent(a, AppMain.class).putExtra(GlobalConst.INTENT_ACTION_URL, DETAIL));
		AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		assertWindow(DETAIL, shadowOf(a).getNextStartedActivity());
		assertEquals(LIST, a.mBrowserDiv.mCurrentStartUrl);
	}

	@Test
	public void childWindowShowsItsNodeAndReturnsDataToTheCaller() throws Exception {
		AppMain main = AppHost.launch(null).get();
		// The callback name is kept so that data set in the child comes back as a call to that
		// function in the main page.
		main.mInterfaceList.activity_API.open("{\"href\":\"" + DETAIL + "\",\"callback\":\"picked\"}");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertWindow(DETAIL, started);

		ActivityController<AppcloudActivity> c = openWindow(started);
		AppcloudActivity child = c.get();
		assertEquals(List.of("Back", "Menu", "Detail"), LaunchTest.texts(child.mLayout.mTop));
		assertTrue(LaunchTest.texts(child.mLayout.mBottom).isEmpty());

		// Setting return data finishes the child at once; the main page gets the call only after
		// the child is destroyed.
		child.mInterfaceList.activity_API.setReturnData("{\"id\":1}");
		assertTrue(child.isFinishing());
		c.pause().stop().destroy();
		AppHost.run(200);
		assertEquals("javascript:picked({\"id\":1})", url(main));
	}

	@Test
	public void hardwareKeys() throws Exception {
		AppMain main = AppHost.launch(null).get();
		// The node is written after main has launched, but before the window that needs it is
		// opened.
		AppHost.put("nodes/menu.html.json", "{\"toolbar\": {\"top\": {\"identifier\": 1, \"content\": "
				+ "[{\"viewId\": 1, \"buttonType\": 2}, {\"viewId\": 3, \"text\": \"Menu page\"}]}, "
				+ "\"popup\": {\"identifier\": 3, \"visible\": true, \"row\": 1, \"column\": 2, \"height\": 60, "
				+ "\"content\": [{\"viewId\": 1, \"visible\": true, \"text\": \"Home\", \"href\": \"" + HOME + "\"}, "
				+ "{\"viewId\": 2, \"visible\": true, \"text\": \"List\", \"href\": \"" + LIST + "\"}]}}, \"webview\": {}}");
		ActivityController<AppcloudActivity> c = openWindow(
				new Intent(main, AppcloudActivity.class).putExtra(GlobalConst.INTENT_ACTION_URL, AppHost.ROOT + "pages/menu.html"));
		AppcloudActivity child = c.get();
		press(child, KeyEvent.KEYCODE_MENU);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(List.of("Home", "List"), LaunchTest.texts(popup.getContentView()));
		press(child, KeyEvent.KEYCODE_MENU);
		assertFalse(popup.isShowing());
		// With no page history, Back closes the child window.
		press(child, KeyEvent.KEYCODE_BACK);
		assertTrue(child.isFinishing());

		ShadowWebView web = shadowOf(webView(main));
		web.pushEntryToHistory(HOME);
		web.pushEntryToHistory(LIST);
		// With history, the first Back only goes back and shows no toast.
		press(main, KeyEvent.KEYCODE_BACK);
		assertEquals(1, web.getGoBackInvocations());
		assertNull(ShadowToast.getTextOfLatestToast());
		// With no history left, one Back only shows the exit tip, and a second Back finishes the
		// activity.
		press(main, KeyEvent.KEYCODE_BACK);
		assertEquals(main.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		press(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void linkTargetsInPages() throws Exception {
		AppMain a = AppHost.launch(null).get();
		PullToRefreshWebView home = a.mBrowserDiv.mCurrentPtrWebView;

		// Trace of the prefixes: window: starts a window; blank: switches web views and returns to
		// a kept one with onAppear; self: and a bare URL load into the current one; loadnode:
		// restyles only; auto: restarts AppMain.
		route(a, "window:" + DETAIL);
		assertWindow(DETAIL, shadowOf(a).getNextStartedActivity());

		route(a, "blank:" + LIST);
		waitForUrl(a, LIST);
		assertNotSame(home, a.mBrowserDiv.mCurrentPtrWebView);
		route(a, "blank:" + HOME);
		// blank: to a page that already has its own web view switches back to it, here the
		// original home view.
		AppHost.waitFor(() -> a.mBrowserDiv.mCurrentPtrWebView == home, 10000);
		waitForUrl(a, "javascript:onAppear()");

		route(a, "self:" + DETAIL);
		waitForUrl(a, DETAIL);
		assertTrue(LaunchTest.texts(a.mLayout.mTop).contains("Detail"));
		route(a, LIST);
		waitForUrl(a, LIST);
		assertSame(home, a.mBrowserDiv.mCurrentPtrWebView);

		// loadnode: applies DETAIL's node to the header while the page stays at LIST.
		route(a, "loadnode:" + DETAIL);
		AppHost.waitFor(() -> LaunchTest.texts(a.mLayout.mTop).contains("Detail"), 10000);
		assertEquals(LIST, url(a));

		route(a, "auto:" + DETAIL);
		Intent auto = shadowOf(a).getNextStartedActivity();
		// The component is AppMain by package name, and CLEAR_TOP brings the existing instance to
		// the front.
		assertEquals(a.getPackageName() + ".AppMain", auto.getComponent().getClassName());
		assertEquals(DETAIL, auto.getStringExtra(GlobalConst.INTENT_ACTION_URL));
		assertTrue((auto.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void commandsInPages() throws Exception {
		AppMain a = AppHost.launch(null).get();
		route(a, "javascript:done(1)");
		waitForUrl(a, "javascript:done(1)");

		route(a, "internal:activity.open({\"href\":\"" + DETAIL + "\"})");
		assertWindow(DETAIL, shadowOf(a).getNextStartedActivity());
		route(a, "browser:" + LIST);
		assertWindow(LIST, shadowOf(a).getNextStartedActivity());

		// Before any activity can handle the link, external: only shows a toast ending with the
		// link.
		route(a, "external:geo:0,0");
		AppHost.run(100);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("external:geo:0,0"));
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")),
				new ResolveInfo());
		// Once a handler exists, the prefix is stripped and the rest is sent as an ACTION_VIEW
		// URI.
		route(a, "external:geo:0,0");
		assertView("geo:0,0", shadowOf(a).getNextStartedActivity());

		// These schemes need no prefix: each is passed whole to ACTION_VIEW.
		for (String link : new String[] { "mailto:a@b.c", "tel:123", "sms:123" }) {
			route(a, link);
			assertView(link, shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void nodeStylesCachedBuiltInAndExternal() throws Exception {
		AppMain a = AppHost.launch(null).get();
		String page = AppHost.ROOT + "pages/styled.html";
		File node = AppHost.put("nodes/styled.html.json", node("One"));
		showAndWait(a, page, "One");
		// Once the file is deleted the page still shows One, so the node applied earlier is used;
		// a newly written file replaces it, as Two shows.
		assertTrue(node.delete());
		showAndWait(a, LIST, "List");
		showAndWait(a, page, "One");
		AppHost.put("nodes/styled.html.json", node("Two"));
		showAndWait(a, LIST, "List");
		showAndWait(a, page, "Two");

		// Built-in node names restyle the window without loading a page, so the web view's last
		// URL stays the styled page.
		a.mBrowserDiv.loadUrlSelf("default_layout");
		AppHost.waitFor(() -> LaunchTest.texts(a.mLayout.mTop).equals(List.of("Menu", "Home")), 10000);
		a.mBrowserDiv.loadUrlSelf("only_webview_layout");
		AppHost.waitFor(() -> LaunchTest.texts(a.mLayout.mTop).isEmpty(), 10000);
		assertTrue(LaunchTest.texts(a.mLayout.mBottom).isEmpty());
		a.mBrowserDiv.loadUrlSelf("downloader_layout");
		AppHost.waitFor(() -> LaunchTest.texts(a.mLayout.mTop).contains("下载管理"), 10000);
		assertEquals(page, url(a));

		// The external-link node, named by the string resource, styles pages from hosts outside
		// the app's pages.
		AppHost.put("nodes/" + a.getString(R.string.external_link_node) + ".json", node("Outside"));
		AppcloudActivity w = openWindow(new Intent(a, AppcloudActivity.class)
				.putExtra(GlobalConst.INTENT_ACTION_URL, "http://example.com/news.html")).get();
		assertTrue(LaunchTest.texts(w.mLayout.mTop).contains("Outside"));
		// A second outside page stays on the external-link node, whose header takes the page's title.
		w.mBrowserDiv.loadUrlSelf("http://example.com/sports.html");
		shadowOf(webView(w)).getWebChromeClient().onReceivedTitle(webView(w), "Sports");
		AppHost.waitFor(() -> LaunchTest.texts(w.mLayout.mTop).contains("Sports"), 10000);
	}

	@Test
	public void noNetworkAtStartOffersSettingsOrRefresh() throws Exception {
		NetworkInfo network = cm().getActiveNetworkInfo();
		String theme = LocalConfig.getInstance(RuntimeEnvironment.getApplication()).getGlobalAttrUrl();
		// The cached theme is removed so that start-up has to fetch it and meets the missing
		// network.
		UiAttrCacheUtil.getInstance(RuntimeEnvironment.getApplication()).removeItemByUrl(theme, "theme");
		offline();
		// The server and services are started by hand instead of through AppHost.launch, because
		// the activity must start while offline.
		AppHost.startServer();
		AppHost.bindServices();
		final AppMain a = Robolectric.buildActivity(AppMain.class).setup().get();
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.no_net), shadowOf(prompt).getTitle().toString());
		assertEquals(a.getString(R.string.setting), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(a.getString(R.string.refresh), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The positive button opens Wi-Fi settings and leaves the prompt usable, so its refresh
		// button can be pressed next.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		shadowOf(cm()).setActiveNetworkInfo(network);
		// Once the network is restored, refresh continues the start and the home page loads.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> a.mBrowserDiv.mCurrentPtrWebView != null && HOME.equals(url(a)), 20000);
	}

	@Test
	public void versionCheckPostsOnceWhenNoNewerVersionOrServerUnreachable() throws Exception {
		AppMain a = AppHost.launch(null).get();
		final int[] posted = { 0 };
		// The handler counts only MSG_VERSION_CHECK_OK, so other messages cannot change the count.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == AppcloudMainActivity.MSG_VERSION_CHECK_OK) {
					posted[0]++;
				}
			}
		};
		a.mInterfaceList.util_API.checkVersion(handler);
		AppHost.waitFor(() -> posted[0] > 0, 10000);
		AppHost.run(500);
		// Exactly one post and no dialog when the server offers no newer version; the offline run
		// below must also post once.
		assertEquals(1, posted[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		offline();
		a.mInterfaceList.util_API.checkVersion(handler);
		AppHost.waitFor(() -> posted[0] > 1, 10000);
		AppHost.run(500);
		assertEquals(2, posted[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static String node(String title) {
		return "{\"toolbar\": {\"top\": {\"identifier\": 1, \"content\": [{\"viewId\": 3, \"text\": \"" + title
				+ "\"}]}}, \"webview\": {}}";
	}

	private static ConnectivityManager cm() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void offline() {
		// A null active network is what the app's network check sees as offline.
		shadowOf(cm()).setActiveNetworkInfo(null);
	}

	/** A link the page's web view hands to its client, as a tap on it does. */
	private static void route(AppcloudActivity a, String href) {
		WebView web = webView(a);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The assertion requires the client to take over the link, so a href that the WebView
		// would load itself fails the test.
		assertTrue(client.shouldOverrideUrlLoading(web, href));
	}

	private static void showAndWait(final AppcloudActivity a, String page, final String title) throws Exception {
		// After a load, the helper waits first for the URL and then for the title, because the
		// node's style can arrive after the page.
		a.mBrowserDiv.loadUrlSelf(page);
		waitForUrl(a, page);
		AppHost.waitFor(() -> LaunchTest.texts(a.mLayout.mTop).contains(title), 10000);
	}

	private static void press(AppcloudActivity a, int key) throws Exception {
		a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// The run after the key press lets popup changes, history steps and toasts take effect
		// before the checks.
		AppHost.run(100);
	}

	private static ActivityController<AppcloudActivity> openWindow(Intent intent) throws Exception {
		// setup runs the activity through create, start and resume; the wait then requires the
		// intent's URL to be loaded.
		final ActivityController<AppcloudActivity> c = Robolectric.buildActivity(AppcloudActivity.class, intent).setup();
		waitForUrl(c.get(), intent.getStringExtra(GlobalConst.INTENT_ACTION_URL));
		AppHost.run(500);
		return c;
	}

	private static void assertWindow(String url, Intent started) {
		// A window is an AppcloudActivity that carries the URL in the INTENT_ACTION_URL extra.
		assertEquals(AppcloudActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra(GlobalConst.INTENT_ACTION_URL));
	}

	private static void assertView(String uri, Intent started) {
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getDataString());
	}

	private static WebView webView(AppcloudActivity a) {
		return a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView();
	}

	private static String url(AppcloudActivity a) {
		// Unlike PanelsTest.lastUrl this does not idle the looper, so callers poll with waitForUrl
		// or run the looper first.
		return shadowOf(webView(a)).getLastLoadedUrl();
	}

	private static void waitForUrl(final AppcloudActivity a, final String url) throws Exception {
		// The null check is needed because the current web view is only created during start-up.
		AppHost.waitFor(() -> a.mBrowserDiv.mCurrentPtrWebView != null && url.equals(url(a)), 10000);
	}
}
