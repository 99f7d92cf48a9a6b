/*
 * Robolectric tests of the page APIs that reach outside services (util.pay, weixin.wxpay,
 * uMengShare.setContent), run with native graphics on a fixed 360x640 dp screen. Each test
 * launches the main activity, calls the API as a page would with JSON, and checks the toast shown,
 * the activities started and the javascript: URL last loaded into the current web view. The share
 * test first registers a send-capable app with the shadow package manager so the board has an
 * entry to list; openShareBoard then waits for the board's popup and lays out its grid so its
 * cells can be read and tapped.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.api.Util_API;
import com.obvanex.appcloud.core.appui.api.WeixinAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The outside services as the page reaches them; their stand-ins pay nothing and share nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OutsideServicesTest {

	/** util.pay hands the order to the pay service; the page hears it failed. */
	@Test
	public void payServiceAnswersUnpaid() throws Exception {
		final AppMain a = AppHost.launch(null).get();
		((Util_API) a.mInterfaceList.get("util")).pay("{\"orderinfo\":\"partner%3D%221%22\",\"callback\":\"onPay\"}");
		// The pay result arrives asynchronously, so the test polls until the callback URL appears.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lastScript(a).startsWith("javascript:onPay");
			}
		}, 5000);
		// The callback receives statusCode 4000, and the failure toast is shown.
		assertEquals("javascript:onPay({\"statusCode\":\"4000\"})", lastScript(a));
		assertEquals("订单支付失败", ShadowToast.getTextOfLatestToast());
	}

	/** weixin.wxpay is refused while the chat app is absent; the user is told, the page is not called. */
	@Test
	public void chatAppPayIsRefused() throws Exception {
		AppMain a = AppHost.launch(null).get();
		// The last script is recorded first, so the test can show the refused call loads nothing
		// new.
		String before = lastScript(a);
		((WeixinAPI) a.mInterfaceList.get("weixin")).wxpay("{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\","
				+ "\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\",\"callback\":\"onPay\"}");
		AppHost.run(300);
		assertEquals("支付失败，请重试", ShadowToast.getTextOfLatestToast());
		assertEquals(before, lastScript(a));
	}

	/** The share board lists the installed app; a tap sends it the content, and its return reaches the page. */
	@Test
	public void shareBoardSendsToInstalledApp() throws Exception {
		installShareApp("com.tencent.mm", "com.tencent.mm.ui.ShareImgUI", "Send to Chat");
		AppMain a = AppHost.launch(null).get();
		GridView grid = openShareBoard(a, "{\"title\":\"T\",\"message\":\"M\",\"url\":\"" + AppHost.ROOT
				+ "pages/detail.html\",\"img_url\":\"\",\"callback_fun\":\"onShare\"}");
		// The first grid cell is the installed send app, listed under the board's own label rather
		// than the label it was installed with.
		assertEquals("微信好友", LaunchTest.texts(grid.getChildAt(0)).get(0));
		grid.performItemClick(grid.getChildAt(0), 0, 0);

		// The share goes out through startActivityForResult, aimed directly at the app's
		// component.
		ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(sent);
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.ShareImgUI"), sent.intent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
		assertEquals("text/plain", sent.intent.getType());
		// The text joins the title and message, each led by "#", then two spaces, a label and the
		// page URL.
		assertEquals("#T#M  查看链接:" + AppHost.ROOT + "pages/detail.html", sent.intent.getStringExtra(Intent.EXTRA_TEXT));

		// A result code of 0 coming back reaches the page as onShare(1).
		shadowOf(a).receiveResult(sent.intent, 0, null);
		AppHost.run(200);
		assertEquals("javascript:onShare(1)", lastScript(a));
	}

	static String lastScript(AppMain a) {
		WebView web = a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView();
		String url = shadowOf(web).getLastLoadedUrl();
		// Before any load the shadow returns null; an empty string lets callers use startsWith and
		// equals directly.
		return url == null ? "" : url;
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The page's uMengShare.setContent(json); returns the board's grid once it shows, laid out. */
	static GridView openShareBoard(AppMain a, String json) throws Exception {
		// The popup showing beforehand is remembered, so the wait below accepts only a newly shown
		// one.
		final PopupWindow before = latestPopup();
		((UmengShare_API) a.mInterfaceList.get("uMengShare")).setContent(json);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PopupWindow p = latestPopup();
				return p != null && p != before && p.isShowing();
			}
		}, 5000);
		GridView grid = (GridView) latestPopup().getContentView();
		// A popup's content is not laid out in Robolectric until measure and layout run; without
		// them getChildAt would find no cells.
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 1000);
		return grid;
	}

	/** An app of this phone whose activity takes ACTION_SEND, as ShadowPackageManager holds it. */
	static void installShareApp(String pkg, String activity, String label) throws Exception {
		ComponentName c = new ComponentName(pkg, activity);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(c).nonLocalizedLabel = label;
		// ACTION_SEND with the default category and any data type lets the app resolve for a
		// text/plain share intent.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		pm.addIntentFilterForActivity(c, filter);
	}
}
