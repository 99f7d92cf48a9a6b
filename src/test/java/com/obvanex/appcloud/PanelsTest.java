/*
 * Each test launches AppMain through AppHost and often first writes a node file with AppHost.put,
 * so that a page URL gets its header, footer, popup, share bar, comment bar, pull-to-refresh or ad
 * banner. It then drives the app in one of two ways: synthetic touches sent through the window
 * root, or calls on the page-facing API objects held in mInterfaceList. Checks read back button
 * labels, which tab is selected, positions in the window and the web view's last loaded URL. The
 * helpers share one order: run the main looper, draw one frame so layout and scroll animations
 * reach their resting place, then find TabButtons by their exact label. The 360x640 dp qualifier
 * and native graphics give real sizes and window positions to measure.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.api.UI_API;
import com.obvanex.appcloud.core.appui.api.Webview_API;
import com.obvanex.appcloud.core.appui.clazz.JavascriptInterfaceList;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.layout.TabButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The panels: AppMain launched against the stand-in server, styled from the
 * sample theme and from node files the tests add, driven by taps on what shows and by the page's
 * API calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelsTest {
	/**
	 * Tests compare lastUrl against this prefix, so page URLs must be built from it exactly for
	 * the equality checks to hold.
	 */
	static final String PAGES = AppHost.ROOT + "pages/";
	/**
	 * The popup's identifier 3 is the context that setButton targets in
	 * rebuiltPanelsDoNotRepeatTheirEntries, where viewId 2 picks the About entry.
	 */
	static final String MENU_NODE = json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'Menu page'}]},"
			+ "'popup': {'identifier': 3, 'visible': true, 'height': 60, 'row': 1, 'column': 2, 'content': ["
			+ "{'viewId': 1, 'visible': true, 'text': 'Reload', 'href': 'javascript:reloadPage()'},"
			+ "{'viewId': 2, 'visible': true, 'text': 'About', 'href': 'javascript:about()'}]}}, 'webview': {}}");
	/**
	 * With pullToRefreshMode 3, a drag down loads refreshFeed and a drag up loads moreFeed, as the
	 * pull tests check; both pull tests share this node.
	 */
	static final String FEED_NODE = json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'Feed'}]}},"
			+ "'webview': {'pullToRefreshMode': 3, 'pullDownCallbackJS': 'javascript:refreshFeed()', 'pullUpCallbackJS': 'javascript:moreFeed()'}}");

	@Test
	public void headerShowsTitleBackButtonAndButtons() throws Exception {
		// A launch with no intent shows the home page, whose header holds the Menu button and the
		// title Home.
		AppMain a = AppHost.launch(null).get();
		assertEquals(List.of("Menu", "Home"), LaunchTest.texts(a.mLayout.mTop));

		// Opening with _self in the same window puts a Back button in front of the header's
		// buttons.
		open(a, PAGES + "detail.html?id=1", "_self", "Detail");
		assertEquals(List.of("Back", "Menu", "Detail"), LaunchTest.texts(a.mLayout.mTop));
		((UI_API) a.mInterfaceList.get("layout")).setTitle("Item 1");
		waitText(a.mLayout.mTop, "Item 1");
		// The shadow must report history, or the Back tap would not reach goBack and the count
		// would stay 0.
		shadowOf(webView(a)).setCanGoBack(true);
		tapOnScreen(button(a.mLayout.mTop, "Back"));
		assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());

		// This URL names localhost and the port directly instead of ROOT; the header then takes
		// the title that the chrome client reports for the page.
		a.mSchemaProcesser.dealWithCommand("http://localhost:" + AppHost.PORT + "/pages/outside.html", "_self");
		AppHost.run(300);
		webView(a).getWebChromeClient().onReceivedTitle(webView(a), "Outside page");
		waitText(a.mLayout.mTop, "Outside page");
	}

	@Test
	public void footerTabsSwitchColumnsAndFollowTheUrl() throws Exception {
		// The two footer tabs differ only in their sname query; the last part of the test relies
		// on that to check tab selection by URL.
		AppHost.put("nodes/pnl-col.html.json", json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'Columns'}]},"
				+ "'bottom': {'identifier': 2, 'content': [{'viewId': 1, 'text': 'News', 'href': '{{root}}pages/pnl-col.html?sname=news'},"
				+ "{'viewId': 2, 'text': 'Sport', 'href': '{{root}}pages/pnl-col.html?sname=sport'}]}}, 'webview': {}}"));
		AppMain a = AppHost.launch(null).get();
		// The home web view is kept so the test can later prove it is reused, not rebuilt.
		WebView home = webView(a);
		assertEquals(List.of("Home", "List"), LaunchTest.texts(a.mLayout.mBottom));
		assertEquals(List.of("Home"), selected(a.mLayout.mBottom));

		// A footer tap loads the tab's href into the window and moves the selection to that tab.
		tapOnScreen(button(a.mLayout.mBottom, "List"));
		waitText(a.mLayout.mTop, "List");
		assertEquals(PAGES + "list.html", lastUrl(a));
		assertEquals(List.of("List"), selected(a.mLayout.mBottom));

		// a page's link to a column, then a tap back
		a.mSchemaProcesser.dealWithHref("blank:" + AppHost.ROOT + "pages/index.html");
		// Returning to a column already shown reuses its web view, and loads javascript:onAppear()
		// instead of reloading the page.
		waitText(a.mLayout.mTop, "Home");
		assertEquals(home, webView(a));
		assertEquals("javascript:onAppear()", lastUrl(a));
		assertEquals(List.of("Home"), selected(a.mLayout.mBottom));
		tapOnScreen(button(a.mLayout.mBottom, "List"));
		waitText(a.mLayout.mTop, "List");
		assertEquals(List.of("List"), selected(a.mLayout.mBottom));

		// the footer built for the new node selects the tab of the URL opened
		open(a, PAGES + "pnl-col.html?sname=news", "_blank", "Columns");
		assertEquals(List.of("News", "Sport"), LaunchTest.texts(a.mLayout.mBottom));
		assertEquals(List.of("News"), selected(a.mLayout.mBottom));
		// A _blank open of another URL of the same node only moves the footer selection, here from
		// News to Sport.
		a.mSchemaProcesser.dealWithCommand(PAGES + "pnl-col.html?sname=sport", "_blank");
		AppHost.run(300);
		assertEquals(List.of("Sport"), selected(a.mLayout.mBottom));
	}

	@Test
	public void sideMenuSlidesOutAndATapOpensItsColumn() throws Exception {
		// The side menu's grid starts pushed out of the window; onScreen measures whether any of
		// it shows.
		AppMain a = AppHost.launch(null).get();
		View grid = a.findViewById(R.id.my_gridView);
		assertFalse(a.mInterfaceList.sideMenuAPI.isSlideMenuOut());
		assertFalse(onScreen(grid));
		tapOnScreen(button(a.mLayout.mTop, "Menu"));
		assertTrue(a.mInterfaceList.sideMenuAPI.isSlideMenuOut());
		assertTrue(onScreen(grid));
		assertEquals(List.of("Home", "List"), LaunchTest.texts(grid));
		assertEquals(List.of("Home"), selected(grid));

		// A tap on a grid entry loads the column, slides the menu back and marks the entry
		// selected in the grid too.
		tapOnScreen(button(grid, "List"));
		waitText(a.mLayout.mTop, "List");
		assertFalse(onScreen(grid));
		assertFalse(a.mInterfaceList.sideMenuAPI.isSlideMenuOut());
		assertEquals(PAGES + "list.html", lastUrl(a));
		assertEquals(List.of("List"), selected(grid));
	}

	@Test
	public void menuPopupGridToggles() throws Exception {
		AppHost.put("nodes/pnl-menu.html.json", MENU_NODE);
		// The menu key opens the node's popup, and the same PopupWindow instance is reused by the
		// showPopup command further down.
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-menu.html", "_self", "Menu page");

		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(List.of("Reload", "About"), LaunchTest.texts(popup.getContentView()));
		// tap is used because the popup's content is not under the activity's window root, so
		// tapOnScreen could not reach it.
		tap(button(popup.getContentView(), "About"));
		assertFalse(popup.isShowing());
		assertEquals("javascript:about()", lastUrl(a));

		// The internal: command shows the popup again, and a second menu key press closes it, so
		// the key toggles the popup.
		a.mSchemaProcesser.dealWithCommand("internal:menupanel.showPopup()", "");
		assertTrue(popup.isShowing());
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(popup.isShowing());
	}

	@Test
	public void shareBarButtonRunsItsHref() throws Exception {
		AppHost.put("nodes/pnl-share.html.json", json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'Story'}]},"
				+ "'share': {'identifier': 4, 'visible': true, 'height': 48, 'content': ["
				+ "{'viewId': 1, 'visible': true, 'text': 'Weibo', 'href': 'javascript:share(1)'},"
				+ "{'viewId': 2, 'visible': true, 'text': 'QQ', 'href': 'javascript:share(2)'}]}}, 'webview': {}}"));
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-share.html", "_self", "Story");
		// On this node the share entries fill the footer container in place of the column tabs.
		assertEquals(List.of("Weibo", "QQ"), LaunchTest.texts(a.mLayout.mBottom));
		tapOnScreen(button(a.mLayout.mBottom, "QQ"));
		assertEquals("javascript:share(2)", lastUrl(a));
		// The finger lifts 300 px above where it went down, outside the button, so no click fires
		// and the last URL stays share(2).
		pressOnScreen(button(a.mLayout.mBottom, "Weibo"), -300);
		assertEquals("javascript:share(2)", lastUrl(a));
	}

	@Test
	public void commentBarSendsToThePageAndRefusesBlank() throws Exception {
		AppHost.put("nodes/pnl-talk.html.json", json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'Talk'}]}},"
				+ "'commentBar': {'visible': true, 'defaultComments': ['Nice read'], 'commentJs': 'postComment'}, 'webview': {}}"));
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-talk.html", "_self", "Talk");
		EditText input = (EditText) a.findViewById(R.id.comment_input);
		// The first default comment fills the input as soon as the node is applied.
		assertEquals("Nice read", input.getText().toString());

		input.setText("It's great");
		a.findViewById(R.id.comment_send).performClick();
		// The typed text is quoted into a call to the commentJs function, with its apostrophe
		// escaped by a backslash.
		assertEquals("javascript:postComment('It\\'s great')", lastUrl(a));

		// Input that is only spaces counts as blank: a toast is shown and nothing is loaded into
		// the page.
		input.setText("  ");
		a.findViewById(R.id.comment_send).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:postComment('It\\'s great')", lastUrl(a));

		// a bar with no default comments is emptied after sending
		AppHost.put("nodes/pnl-plain.html.json", json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'Plain'}]}},"
				+ "'commentBar': {'visible': true, 'commentJs': 'postComment'}, 'webview': {}}"));
		open(a, PAGES + "pnl-plain.html", "_self", "Plain");
		input = (EditText) a.findViewById(R.id.comment_input);
		input.setText("Thanks");
		a.findViewById(R.id.comment_send).performClick();
		assertEquals("javascript:postComment('Thanks')", lastUrl(a));
		// Without defaultComments the input is emptied after a send.
		assertEquals("", input.getText().toString());
	}

	@Test
	public void pullToRefreshAndLoadMoreFollowThePage() throws Exception {
		AppHost.put("nodes/pnl-feed.html.json", FEED_NODE);
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-feed.html", "_blank", "Feed");
		// The wrapper is read after the _blank open, because that open gives the page its own
		// pull-to-refresh view.
		PullToRefreshWebView ptr = a.mBrowserDiv.mCurrentPtrWebView;
		Webview_API page = (Webview_API) a.mInterfaceList.get("webview");

		// A 600 px drag down starts the refresh, loads the node's pullDownCallbackJS and changes
		// the label of the header (child 0).
		pull(ptr, 600);
		assertTrue(ptr.isRefreshing());
		assertEquals("javascript:refreshFeed()", lastUrl(a));
		assertEquals("正在刷新…", loadingText(ptr, 0));
		// The page ends a pull-down by calling back through the webview API; that alone stops
		// refreshing and restores the header label.
		page.pullDownJSCallBack();
		assertFalse(ptr.isRefreshing());
		assertEquals("下拉刷新", loadingText(ptr, 0));

		pull(ptr, -600);
		assertTrue(ptr.isRefreshing());
		assertEquals("javascript:moreFeed()", lastUrl(a));
		assertEquals("努力加载中", loadingText(ptr, 2));
		// A status of 2 shows a different footer label at once; refreshing only ends, and the
		// label only resets, after a further 1200 of looper time.
		page.pullUpJSCallBack("{\"status\": 2}");
		assertEquals("没有更多了", loadingText(ptr, 2));
		AppHost.run(1200);
		assertFalse(ptr.isRefreshing());
		assertEquals("上拉获取更多", loadingText(ptr, 2));
	}

	@Test
	public void adBannerShowsOnlyWhereTheNodeHasOne() throws Exception {
		AppHost.put("nodes/pnl-promo.html.json", json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'Promo'}]}},"
				+ "'adsview': {'visible': true, 'text': 'Sale today', 'href': 'javascript:openAd()', 'bgColor': '0xffffcc00', 'minHeight': 40},"
				+ "'webview': {}}"));
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-promo.html", "_self", "Promo");
		// The banner is searched for in the whole content layout, because it sits in neither the
		// header nor the footer.
		tapOnScreen(button(a.mLayout.mLayout, "Sale today"));
		assertEquals("javascript:openAd()", lastUrl(a));

		open(a, PAGES + "list.html", "_self", "List");
		// The banner belongs to the node: a page whose node has no adsview shows none.
		assertFalse(LaunchTest.texts(a.mLayout.mLayout).contains("Sale today"));
	}

	@Test
	public void pageRestylesReadsButtonsAndSetsTitle() throws Exception {
		final AppMain a = AppHost.launch(null).get();
		UI_API layout = (UI_API) a.mInterfaceList.get("layout");
		final View header = a.findViewById(R.id.top);

		// bgColor is an ARGB hex string; the header background becomes a ColorDrawable with
		// exactly that value, applied asynchronously, hence the polling below.
		layout.setToolbar("{\"identifier\": 1, \"bgColor\": \"0xffcc0000\"}");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return header.getBackground() instanceof ColorDrawable
						&& ((ColorDrawable) header.getBackground()).getColor() == 0xffcc0000;
			}
		}, 10000);

		// Context 1 with viewId 2 relabels the header's Menu button to Edit; its href stays the
		// side-menu toggle, as getButton shows below.
		layout.setButton("{\"context\": 1, \"viewId\": 2, \"text\": \"Edit\", \"border\": [1, 4]}");
		waitText(a.mLayout.mTop, "Edit");
		layout.setTitle("Settings");
		waitText(a.mLayout.mTop, "Settings");
		assertEquals(List.of("Edit", "Settings"), LaunchTest.texts(a.mLayout.mTop));
		assertEquals(List.of("Home", "List"), LaunchTest.texts(a.mLayout.mBottom));

		// getButton returns the requested props as JSON in the order asked, and also loads
		// javascript:onSuccess(json) into the page.
		String got = layout.getButton("{\"gps\": {\"context\": 1, \"viewId\": 2}, \"props\": [\"text\", \"href\"], \"onSuccess\": \"gotButton\"}");
		assertEquals("{\"text\":\"Edit\",\"href\":\"internal:sidemenu.showOrHideSidebar()\"}", got);
		assertEquals("javascript:gotButton(" + got + ")", lastUrl(a));

		// A button set while the next node's style is still being applied lands on that node.
		a.mBrowserDiv.loadUrlSelf("default_layout");
		// setButton is called right after loadUrlSelf, before the built-in node has shown its Home
		// title.
		layout.setButton("{\"context\": 1, \"viewId\": 2, \"text\": \"Find\"}");
		waitText(a.mLayout.mTop, "Home");
		AppHost.run(300);
		// The extra run lets any late restyle finish, so the check proves that Find survived the
		// node's style.
		assertEquals(List.of("Find", "Home"), LaunchTest.texts(a.mLayout.mTop));
	}

	@Test
	public void urlsMatchColumnsByAddressOrKeyAndTheFooterGoesFirst() throws Exception {
		AppHost.put("nodes/pnl-cols.html.json", json("{'toolbar': {'top': {'identifier': 1, 'content': [{'viewId': 3, 'text': 'More'}]},"
				+ "'bottom': {'identifier': 2, 'content': [{'viewId': 3, 'text': 'News', 'href': '{{root}}pages/pnl-cols.html?sname=news'}]}},"
				+ "'webview': {}}"));
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-cols.html", "_self", "More");
		// The node's footer entry is added after the app's columns Home and List, so News carries
		// viewId 3.
		assertEquals(List.of("Home", "List", "News"), LaunchTest.texts(a.mLayout.mBottom));

		JavascriptInterfaceList apis = a.mInterfaceList;
		// Matching by address ignores the trailing "/#top" here, so list.html matches column 2.
		assertEquals(2, apis.judgeUlrInColumns(PAGES + "list.html/#top"));
		assertEquals(3, apis.judgeUlrInColumns(PAGES + "pnl-cols.html?sname=news"));
		// Matching by key: any page with sname=news matches the column whose href carries
		// sname=news, whatever the path or other query parameters.
		assertEquals(3, apis.judgeUlrInColumns(PAGES + "elsewhere.html?a=1&sname=news"));
		assertEquals(-1, apis.judgeUlrInColumns(PAGES + "elsewhere.html"));
		// An sname that no column carries gives -1, the same as a page with no match at all.
		assertEquals(-1, apis.judgeUlrInColumns(PAGES + "elsewhere.html?sname=sport"));

		tapOnScreen(button(a.mLayout.mBottom, "News"));
		assertEquals(3, apis.getCurSelectedViewId(PAGES + "pnl-cols.html?sname=news"));
	}

	@Test
	public void headerButtonsSitBesideTheirNeighbours() throws Exception {
		// Layout codes 1 and 4 place buttons from the left and 2 and 5 from the right; the checks
		// show that 4 sits right of 1 and 5 sits left of 2.
		AppHost.put("nodes/pnl-align.html.json", json("{'toolbar': {'top': {'identifier': 1, 'content': ["
				+ "{'viewId': 1, 'layout': 1, 'text': 'L1'}, {'viewId': 2, 'layout': 2, 'text': 'R1'}, {'viewId': 3, 'buttonType': 0, 'text': 'Mid'},"
				+ "{'viewId': 4, 'layout': 4, 'text': 'L2'}, {'viewId': 5, 'layout': 5, 'text': 'R2'}]}}, 'webview': {}}"));
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-align.html", "_self", "Mid");
		// One drawn frame is needed before reading getLeft and getRight, so that layout has run.
		frame(a.mLayout);
		View top = a.mLayout.mTop;
		assertTrue(button(top, "L1").getRight() <= button(top, "L2").getLeft());
		assertTrue(button(top, "R2").getRight() <= button(top, "R1").getLeft());
	}

	@Test
	public void layersAddedByIdShowInTheirContainers() throws Exception {
		AppMain a = AppHost.launch(null).get();
		TextView right = new TextView(a);
		right.setText("Right menu");
		// A view added to LAYOUT_RIGHT lines up its right edge with the layout's right edge in the
		// window.
		a.mLayout.addChild(Layout.LAYOUT_RIGHT, -1, right);
		View cover = new View(a);
		// A LAYOUT_PARENT child with MATCH_PARENT takes the full height of the inner content
		// layout.
		a.mLayout.addChild(Layout.LAYOUT_PARENT, -1, cover, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		assertTrue(right.isShown());
		assertEquals(left(a.mLayout) + a.mLayout.getWidth(), left(right) + right.getWidth());
		assertEquals(a.mLayout.mLayout.getHeight(), cover.getHeight());
	}

	@Test
	public void rebuiltPanelsDoNotRepeatTheirEntries() throws Exception {
		AppHost.put("nodes/pnl-menu.html.json", MENU_NODE);
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-menu.html", "_self", "Menu page");
		((UI_API) a.mInterfaceList.get("layout")).setButton("{\"context\": 3, \"viewId\": 2, \"text\": \"Help\"}");
		AppHost.run(500);
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(List.of("Reload", "Help"), LaunchTest.texts(popup.getContentView()));

		// A second launch rebuilds the side-menu grid with only its two columns, and its buttons
		// are created with the new activity as context, not the first one.
		AppMain second = AppHost.launch(null).get();
		View grid = second.findViewById(R.id.my_gridView);
		assertEquals(List.of("Home", "List"), LaunchTest.texts(grid));
		assertEquals(second, button(grid, "List").getContext());
	}

	@Test
	public void onlyTheMainWindowSlidesAMenu() throws Exception {
		AppMain a = AppHost.launch(null).get();
		// The "window" target starts an AppcloudActivity; the test builds it from the started
		// intent, as the system would.
		a.mSchemaProcesser.dealWithCommand(PAGES + "list.html", "window");
		AppcloudActivity child = Robolectric.buildActivity(AppcloudActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		waitText(child.mLayout.mTop, "List");
		// A child window has no side menu to slide, so its header sits at x 0.
		assertEquals(0, left(child.mLayout.mTop));
	}

	@Test
	public void aPullTimesOutAMinuteAfterItsLastStart() throws Exception {
		AppHost.put("nodes/pnl-feed.html.json", FEED_NODE);
		AppMain a = AppHost.launch(null).get();
		open(a, PAGES + "pnl-feed.html", "_blank", "Feed");
		PullToRefreshWebView ptr = a.mBrowserDiv.mCurrentPtrWebView;

		// Trace: pull at 0 s, still refreshing at 58 s, the timeout label at 60 s, and refreshing
		// over by 62 s.
		pull(ptr, 600);
		later(Duration.ofSeconds(58));
		assertEquals("正在刷新…", loadingText(ptr, 0));
		later(Duration.ofSeconds(2));
		assertEquals("请求超时", loadingText(ptr, 0));
		later(Duration.ofSeconds(2));
		assertFalse(ptr.isRefreshing());

		// The timer runs from the latest start: onRefreshComplete ends this pull, then a pull-up
		// at +30 s still shows its loading label 40 s later (70 s after the first start), and only
		// times out 60 s after its own start.
		pull(ptr, 600);
		((Webview_API) a.mInterfaceList.get("webview")).onRefreshComplete();
		later(Duration.ofSeconds(30));
		pull(ptr, -600);
		later(Duration.ofSeconds(40));
		assertEquals("努力加载中", loadingText(ptr, 2));
		later(Duration.ofSeconds(20));
		assertEquals("请求超时", loadingText(ptr, 2));
	}

	/** Loads url with the target and waits for the header to show the node's title. */
	static void open(AppMain a, String url, String target, String title) throws Exception {
		a.mSchemaProcesser.dealWithCommand(url, target);
		// A further AppHost.run lets any styling still pending after the title appears settle
		// before the test goes on.
		waitText(a.mLayout.mTop, title);
		AppHost.run(300);
	}

	static String json(String singleQuoted) {
		// Every single quote becomes a double quote, so node text written this way cannot hold an
		// apostrophe.
		return singleQuoted.replace('\'', '"');
	}

	static void later(Duration d) {
		// Advances the main looper's clock by d and runs every task that falls due, which is how
		// the pull timeouts are reached without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/**
	 * A drag by dy on the page, delivered as the framework delivers it while the web engine takes
	 * the touches: the layout watches the finger go down and takes over once it moves.
	 */
	static void pull(PullToRefreshWebView v, int dy) throws Exception {
		// Trace for dy 600: down at y 600, an intercepted move at 750, moves handled at 900, 1050
		// and 1200, then the lift at 1200; for -600 the steps go upward by 150 each.
		long t = SystemClock.uptimeMillis();
		float x = 100, y = 600;
		v.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy / 4, 0));
		for (int i = 2; i <= 4; i++) {
			v.onTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
		}
		// The run afterwards lets the release settle and any callback URL get loaded before the
		// caller checks.
		v.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
		AppHost.run(400);
	}

	static String loadingText(PullToRefreshWebView ptr, int child) {
		// Child 0 is the header's loading view and the last child is the footer's, so any nonzero
		// index picks the footer.
		View v = ptr.getChildAt(child == 0 ? 0 : ptr.getChildCount() - 1);
		return ((TextView) v.findViewById(R.id.pull_to_refresh_text)).getText().toString();
	}

	/** A finger down and up on the view itself, once the screen shows it. */
	static void tap(View v) throws Exception {
		// The coordinates 1,1 are local to the view and skip hit testing, which suits views
		// outside the activity's window, such as a popup's content.
		AppHost.run(300);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** A finger down and up on the window, at the middle of where the view shows. */
	static void tapOnScreen(View v) throws Exception {
		pressOnScreen(v, 0);
	}

	/** A finger down on the window at the middle of where the view shows, lifted dy further down. */
	static void pressOnScreen(View v, float dy) throws Exception {
		// The run and the frame first settle animations, so that getLocationInWindow reports where
		// the view rests; e.g. a 100x48 view at (20,40) is pressed at (70,64).
		AppHost.run(300);
		frame(v.getRootView());
		int[] at = new int[2];
		v.getLocationInWindow(at);
		assertTrue("not laid out: " + v, v.getWidth() > 0 && v.getHeight() > 0);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		// Events go to the root so that parents can hit-test and intercept them as they would on a
		// device.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Idling afterwards runs the click and any loads it posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where the view's left edge shows in the window, once the screen has caught up. */
	static int left(View v) throws Exception {
		// The run and the frame first let slide animations reach their resting position before the
		// location is read.
		AppHost.run(300);
		frame(v.getRootView());
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[0];
	}

	/** Whether some of the view shows in the window. */
	static boolean onScreen(View v) throws Exception {
		int x = left(v);
		// E.g. a 300 px grid at x -300 gives 0 > 0, so it counts as off screen.
		return x + v.getWidth() > 0 && x < v.getRootView().getWidth();
	}

	/** Draws the window once, as the screen does: running scroll animations move on. */
	static void frame(View root) {
		// The root must already be laid out; a bitmap of zero width or height cannot be created.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The TabButton under v whose label reads text. */
	static TabButton button(View v, String text) {
		// Searches depth-first in child order and returns the first exact label match, or null
		// when none matches.
		if (v instanceof TabButton && ((TabButton) v).getText().equals(text)) {
			return (TabButton) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TabButton b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** The labels of the selected TabButtons under v. */
	static List<String> selected(View v) {
		List<String> out = new ArrayList<String>();
		// Labels come in depth-first order, which the list assertions depend on.
		if (v instanceof TabButton && ((TabButton) v).getIsSelect()) {
			out.add(((TabButton) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(selected(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	static void waitText(final View v, final String text) throws Exception {
		// Polls the view's texts until the label appears, giving up at the 10000 limit handed to
		// AppHost.waitFor.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LaunchTest.texts(v).contains(text);
			}
		}, 10000);
	}

	static WebView webView(AppMain a) {
		// This follows the current pull-to-refresh wrapper, so after a _blank open it returns that
		// page's web view.
		return a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView();
	}

	static String lastUrl(AppMain a) {
		// Idling first lets loads posted to the main looper reach the shadow before its last URL
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView(a)).getLastLoadedUrl();
	}
}
