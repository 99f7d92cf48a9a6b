/*
 * Drives the style code in a real activity against the local server, then reads the results back
 * from the cache, the manifest and the laid-out bars. window builds an AppcloudActivity and waits
 * for its page, and read fetches served files directly for comparison. CacheManifest.onDestroy is
 * used to start each case with no stamps.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.AppcloudMainActivity;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.net.DataLoad;
import com.obvanex.appcloud.util.CacheManifest;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.LayoutStyle;
import com.obvanex.appcloud.util.LayoutStyleItem;
import com.obvanex.appcloud.util.LocalConfig;
import com.obvanex.appcloud.util.NodeProcesser;
import com.obvanex.appcloud.util.ResInit;
import com.obvanex.appcloud.util.UiAttrCacheUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rules the styles rest on: the cache list that outdates cached node styles,
 * ResInit's start-up message, how a node style merges over the theme, and the error paths of a
 * style load.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void cachedNodeStyleIsDroppedOnlyWhenTheServerChangedSinceItWasStored() throws Exception {
		// No URL is given, so the activity is only needed for its NodeProcesser and context.
		AppcloudActivity a = window(null);
		NodeProcesser np = a.mNodeProcesser;
		np.mNodeStr = "outdated.html";
		np.mPramStr = "";
		// The node's style URL is built from the mNodeStr and mPramStr values set just above.
		String nodeUrl = np.getNodeAttrUrl();
		String listUrl = LocalConfig.getInstance(a).getCacheListUrl();
		UiAttrCacheUtil cache = UiAttrCacheUtil.getInstance(a);
		// Clears every stamp, so the first check runs with neither a list stamp nor a node stamp.
		CacheManifest.getInstance().onDestroy();
		cache.saveItem(new UIAttribute(nodeUrl, "{}"));

		// With no stamps the cached style is kept.
		np.dealWithOutdateNode();
		assertNotNull(cache.getItemByUrlFromFile(nodeUrl));
		// A list stamp older than the node's stamp keeps the style.
		CacheManifest.getInstance().setResLastModified(listUrl, "1700000000000");
		CacheManifest.getInstance().setResLastModified(nodeUrl, "1700000000001");
		np.dealWithOutdateNode();
		assertNotNull(cache.getItemByUrlFromFile(nodeUrl));
		// Once the list stamp is newer than the node's, the cached file is deleted.
		CacheManifest.getInstance().setResLastModified(listUrl, "1700000000002");
		np.dealWithOutdateNode();
		assertNull(cache.getItemByUrlFromFile(nodeUrl));
	}

	@Test
	public void resInitPostsOneMessageWhetherTheCacheListCameOrNot() throws Exception {
		AppHost.startServer();
		Context ctx = RuntimeEnvironment.getApplication();
		String listUrl = LocalConfig.getInstance(ctx).getCacheListUrl();
		final List<Integer> posted = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		};
		// Starts with no stamps, so the stamp read below can only come from this fetch.
		CacheManifest.getInstance().onDestroy();
		new ResInit().updateResFromAssets(ctx, handler);
		AppHost.waitFor(() -> !posted.isEmpty(), 10000);
		// Runs on a while longer to show that no second message follows.
		AppHost.run(300);
		assertEquals(List.of(AppcloudMainActivity.MSG_CACHE_UPDATE_OK), posted);
		String stamp = CacheManifest.getInstance().getResLastModified(listUrl);
		// The stored stamp is the one in the served cache list.
		assertTrue(read(listUrl).contains("\"lastModified\":\"" + stamp + "\""));

		CacheManifest.getInstance().onDestroy();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the fetch gives no result, yet one message is still posted and no
		// stamp is stored.
		shadowOf(cm).setActiveNetworkInfo(null);
		new ResInit().updateResFromAssets(ctx, handler);
		AppHost.waitFor(() -> posted.size() > 1, 10000);
		AppHost.run(300);
		assertEquals(2, posted.size());
		// The manifest answers "" for a URL with no stamp.
		assertEquals("", CacheManifest.getInstance().getResLastModified(listUrl));
	}

	@Test
	public void nodeStyleMergesOverAFreshCopyOfTheTheme() throws Exception {
		final AppcloudActivity a = window(null);
		// The served theme is extended with visible ads and downloader items, so the test can show
		// that a node style hides them.
		JSONObject theme = new JSONObject(read(LocalConfig.getInstance(a).getGlobalAttrUrl()));
		theme.put("adsview", new JSONObject("{\"visible\": true}"));
		theme.put("downloaderview", new JSONObject("{\"visible\": true}"));
		LayoutStyle style = a.mNodeProcesser.mLayoutStyle;
		style.initGlobalLayoutStyle(new UIAttribute("theme", theme.toString()));

		// The detail node is applied; the wait ends when its title reaches the top bar.
		style.setLayoutStyle(new UIAttribute("detail", read(AppHost.ROOT + "nodes/detail.html.json")));
		AppHost.waitFor(() -> LaunchTest.texts(a.mLayout.mTop).contains("Detail"), 10000);
		Map<Integer, LayoutStyleItem> node = style.cloneFromNode();
		Map<Integer, JSONObject> header = node.get(GlobalConst.UI_ITEM_HEADER).getMapButtonsJson();
		assertEquals("internal:webview.goBack()", header.get(1).getString("href"));
		assertEquals("Menu", header.get(2).getString("text"));
		assertEquals("Detail", header.get(3).getString("text"));
		assertEquals(18, header.get(3).getJSONArray("font").getInt(1));
		// Items the detail node leaves out are absent from the merged result, even though the
		// theme made ads and downloader visible.
		assertFalse(node.containsKey(GlobalConst.UI_ITEM_FOOTER));
		assertFalse(node.containsKey(GlobalConst.UI_ITEM_ADSVIEW));
		assertFalse(node.containsKey(GlobalConst.UI_ITEM_DOWNLOADER));
		assertEquals("0xffffffff", node.get(GlobalConst.UI_ITEM_WEBVIEW).getAttributeJson().getString("bgColor"));

		// Applying index to the same LayoutStyle brings the footer back, so the merge started from
		// the theme again rather than from the detail result.
		style.setLayoutStyle(new UIAttribute("index", read(AppHost.ROOT + "nodes/index.html.json")));
		AppHost.waitFor(() -> LaunchTest.texts(a.mLayout.mTop).contains("Home"), 10000);
		node = style.cloneFromNode();
		assertEquals("0xffcccccc", node.get(GlobalConst.UI_ITEM_FOOTER).getMapButtonsJson().get(2).getString("textColor"));
		assertEquals(List.of("Home", "List"), LaunchTest.texts(a.mLayout.mBottom));
	}

	@Test
	public void styleLoadErrorPaths() throws Exception {
		AppHost.startServer();
		Context ctx = RuntimeEnvironment.getApplication();
		final List<Object[]> done = new ArrayList<Object[]>();
		DataLoad.DataCallback callback = new DataLoad.DataCallback() {
			@Override
			public void onLoadCompleted(Object object, UIAttribute uiAttribute, int statusCode) {
				done.add(new Object[] { statusCode, uiAttribute });
			}
		};
		// A node with no style on the server fails with a null attribute, and nothing is cached
		// under its URL.
		String missing = AppHost.ROOT + "node?&node=missing.html";
		new DataLoad(ctx, callback).execute(missing);
		AppHost.waitFor(() -> done.size() == 1, 10000);
		assertEquals(DataLoad.LOAD_FAILED, done.get(0)[0]);
		assertNull(done.get(0)[1]);
		assertNull(UiAttrCacheUtil.getInstance(ctx).getItemByUrlFromFile(missing));

		// Cancelled right after execute; the callback still runs once, with TASK_CANCELED, and the
		// extra run shows there is no second call.
		new DataLoad(ctx, callback).execute(AppHost.ROOT + "node?&node=index.html").cancel(true);
		AppHost.waitFor(() -> done.size() == 2, 10000);
		AppHost.run(500);
		assertEquals(2, done.size());
		assertEquals(DataLoad.TASK_CANCELED, done.get(1)[0]);

		// The served style is truncated JSON that can't be parsed, yet the window must still load
		// its page.
		AppHost.put("nodes/unreadable.html.json", "{\"toolbar\": {\"top\": ");
		String page = AppHost.ROOT + "pages/unreadable.html";
		AppcloudActivity w = window(page);
		assertEquals(page, shadowOf(w.mBrowserDiv.mCurrentPtrWebView.getRefreshableView()).getLastLoadedUrl());
		assertTrue(LaunchTest.texts(w.mLayout.mTop).contains("Back"));
		assertTrue(LaunchTest.texts(w.mLayout.mBottom).isEmpty());
	}

	/** A window of the app, showing url (or nothing) once its style has come. */
	private static AppcloudActivity window(final String url) throws Exception {
		AppHost.startServer();
		// Services are bound before setup, as in AppHost.launch.
		AppHost.bindServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppcloudActivity.class);
		if (url != null) {
			intent.putExtra(GlobalConst.INTENT_ACTION_URL, url);
		}
		final AppcloudActivity a = Robolectric.buildActivity(AppcloudActivity.class, intent).setup().get();
		if (url != null) {
			// Waits until the webview's last loaded URL is the requested one, then lets delayed
			// work run.
			AppHost.waitFor(() -> a.mBrowserDiv.mCurrentPtrWebView != null
					&& url.equals(shadowOf(a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView()).getLastLoadedUrl()), 10000);
			AppHost.run(300);
		}
		return a;
	}

	private static String read(String url) throws Exception {
		// Fetches directly over HTTP, bypassing the app's own loaders and caches.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
