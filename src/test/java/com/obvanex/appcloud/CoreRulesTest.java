/*
 * Checks base rules under Robolectric on a 360x640 dp screen. It covers how the device id behind
 * the User-Agent is chosen, where cache folders live and what the temp cleanup removes, how
 * installed apps fill the share board, and how pictures are loaded. Tests that need the app launch
 * it through AppHost; the others call the util classes on the application directly.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.GridView;

import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.DeviceUtil;
import com.obvanex.appcloud.util.ImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Rules of the util and net code that the rest of the app builds on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CoreRulesTest {

	/** The User-Agent's id: IMSI, else IMEI_, else ICCID_, else a stable generated UID_; then the page's special map. */
	@Test
	public void userAgentIdFallsBackWhenPhoneIdsAreMissing() throws Exception {
		// Launched for the app's context and its localpreferece interface.
		AppMain a = AppHost.launch(null).get();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE));
		try {
			assertEquals("46000", uid(a, phone, "46000", "3579", "8986"));
			// An empty IMSI counts as missing, so the IMEI is used with its prefix; next, an empty
			// IMEI falls through to the ICCID.
			assertEquals("IMEI_3579", uid(a, phone, "", "3579", "8986"));
			assertEquals("ICCID_8986", uid(a, phone, null, "", "8986"));
			// With all three missing, a UID_ id is generated, and the next call with nothing set
			// returns the same one.
			String generated = uid(a, phone, null, null, "");
			assertTrue(generated, generated.matches("UID_[0-9a-f]{32}"));
			assertEquals(generated, uid(a, phone, null, null, null));
			// Without the phone-state permission the phone ids are ignored even when set, and the
			// generated id is used.
			phone.setReadPhoneStatePermission(false);
			assertEquals(generated, uid(a, phone, "46000", "3579", "8986"));

			DeviceUtil.initUserAgent(a, "Mozilla/5.0");
			assertTrue(DeviceUtil.USERAGENT, DeviceUtil.USERAGENT.startsWith("Mozilla/5.0 appcloud/v1.0.1 (")
					&& DeviceUtil.USERAGENT.contains(";///" + generated + ") appname/"));
			((LocalPreference_API) a.mInterfaceList.get("localpreferece")).putSpecial("member", "42");
			// putSpecial adds its value as JSON after the base User-Agent in getUserAgent.
			assertEquals(DeviceUtil.USERAGENT + " SpecialInfo:{\"member\":\"42\"}", DeviceUtil.getUserAgent());
		} finally {
			// Restores the permission and re-initialises with no ids, so DeviceUtil's stored id no
			// longer comes from this test's phone values.
			phone.setReadPhoneStatePermission(true);
			uid(a, phone, null, null, null);
		}
	}

	private static String uid(Context c, ShadowTelephonyManager phone, String imsi, String imei, String iccid) {
		// Sets all three phone values, re-runs the id choice and returns the result, so each
		// assertion traces one case.
		phone.setSubscriberId(imsi);
		phone.setDeviceId(imei);
		phone.setSimSerialNumber(iccid);
		DeviceUtil.initDeviceIdentifier(c);
		return DeviceUtil.getUID();
	}

	/** Folders sit in the app's own storage (external when mounted); the temp cleanup empties temp only. */
	@Test
	public void cacheFoldersAndTempCleanup() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File temp = new File(CacheUtil.getDirectoryPath(ctx, CacheUtil.TEMP_FOLDER_NAME));
		File images = new File(CacheUtil.getDirectoryPath(ctx, CacheUtil.IMAGES_FOLDER_NAME));
		// getDirectoryPath also creates the folder, which is why isDirectory holds right after the
		// call.
		assertTrue(temp.getPath(), temp.isDirectory() && temp.getPath().startsWith(ctx.getExternalFilesDir(null).getPath()));
		assertTrue(images.isDirectory());
		File loose = touch(new File(temp, "1"));
		File nested = touch(new File(temp, "sub/2"));
		File kept = touch(new File(images, "3"));
		// Files in subfolders of temp are removed too, while the images folder is untouched.
		CacheUtil.cleanAllTempFiles(ctx);
		assertFalse(loose.exists());
		assertFalse(nested.exists());
		assertTrue(kept.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the same name resolves under getFilesDir instead.
		File internal = new File(CacheUtil.getDirectoryPath(ctx, CacheUtil.TEMP_FOLDER_NAME));
		assertEquals(new File(ctx.getFilesDir(), CacheUtil.TEMP_FOLDER_NAME), internal);
		assertTrue(internal.isDirectory());
	}

	private static File touch(File f) throws Exception {
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		return f;
	}

	/** An installed app needs both label and package to match its entry; any messaging app takes the SMS entry. */
	@Test
	public void shareBoardMatchesInstalledApps() throws Exception {
		// Both share apps are registered before launch so that the share board built by the app
		// can match them.
		OutsideServicesTest.installShareApp("com.example.chat", "com.example.chat.Send", "Send to Chat");
		OutsideServicesTest.installShareApp("com.example.mms", "com.example.mms.Compose", "Compose");
		AppMain a = AppHost.launch(null).get();
		GridView grid = OutsideServicesTest.openShareBoard(a, "{\"message\":\"M\",\"img_url\":\"\"}");
		// Eight entries are shown whether or not their apps are installed.
		assertEquals(8, grid.getChildCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Entry 0's app is not installed, so a toast asks for it and no activity starts.
		assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		// Entry 7 is the SMS entry; it opens the installed messaging app even though that app's
		// label does not match.
		grid.performItemClick(grid.getChildAt(7), 7, 0);
		assertEquals(new ComponentName("com.example.mms", "com.example.mms.Compose"),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent());
	}

	/**
	 * A picture is fetched, sampled, clipped and cached; a 404 or undecodable one gives null; no temp file stays.
	 */
	@Test
	public void imagePipelineOnGoodMissingAndBrokenPictures() throws Exception {
		AppHost.startServer();
		Context ctx = RuntimeEnvironment.getApplication();
		// put creates the empty file, which ImageIO then overwrites with a real 200x100 PNG.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", AppHost.put("img/ok.png", ""));
		AppHost.put("img/broken.png", "not a picture");
		String root = AppHost.ROOT + "img/";

		Bitmap ok = (Bitmap) load(ctx, root + "ok.png");
		// A 200x100 source asked for as 40x40 comes back 40x40, so it was both scaled and clipped
		// to the square.
		assertEquals(40, ok.getWidth());
		assertEquals(40, ok.getHeight());
		assertNotNull(ImageCache.getInstance(ctx).getImageFileName(root + "ok.png"));
		assertNull(load(ctx, root + "missing.png"));
		assertNull(load(ctx, root + "broken.png"));
		// The undecodable download is not kept in the image cache.
		assertFalse(ImageCache.getInstance(ctx).isExist(root + "broken.png"));
		assertEquals(0, new File(CacheUtil.getDirectoryPath(ctx, CacheUtil.TEMP_FOLDER_NAME)).list().length);
	}

	private static Object load(Context ctx, String url) throws Exception {
		final Object[] got = new Object[2];
		new AsyncImgLoad(ctx, url, true, 40, 40, true, new AsyncNetTask.OnCompleteCallback() {
			public void onComplete(Object result, Object target) {
				got[0] = result;
				got[1] = target;
			}
		}).execute(url);
		// Waits on the target rather than the result, because a failed load reports a null result.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got[1] != null;
			}
		}, 10000);
		return got[0];
	}
}
