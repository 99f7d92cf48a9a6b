/*
 * Drives the app under Robolectric through update download, head-picture crop and upload, the
 * download manager, push notifications, the floating shortcut ring, and pausing, resuming and
 * retrying downloads. Each test launches AppMain through AppHost, puts content at paths under
 * AppHost.ROOT, calls a page API, then polls with AppHost.waitFor until background work shows up
 * as views, toasts, notifications or started intents. SlowServer holds a whole-file answer at its
 * halfway byte until its gate latch opens, so tests can see 50% progress and a partial file before
 * letting the rest through. Several tests empty PlayListManager's shared instance first so the
 * play list starts empty.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.CropPictureActivity;
import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.activity.PushService;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.api.ShotcutAPI;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.GlobalConst;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Update package download, head picture, download manager, push message and floating shortcut,
 * and the download rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void updateCheckDownloadsNewPackageForInstallerAnd404InstallsNothing() throws Exception {
		final AppMain a = AppHost.launch(null).get();
		// The served version.json is read from its backing file first, so the finally block can
		// put the same text back for later tests.
		String original = new String(Files.readAllBytes(new File("stubs/data/version.json").toPath()), StandardCharsets.UTF_8);
		// 15 prefix characters plus 20000 give a 20015-character body, compared in full with the
		// installed file below.
		String apk = "PK-new-package-" + "x".repeat(20000);
		AppHost.put("update/app2.apk", apk);
		// The url points at the package just put; fileSize is a plain string that DownloadDialog
		// shows after its prefix, as asserted further down.
		AppHost.put("version.json", "{\"versionCode\": 2, \"versionName\": \"2.0.0\", \"url\": \"{{root}}update/app2.apk\", \"fileSize\": \"20 KB\"}");
		try {
			a.mInterfaceList.util_API.checkVersion();
			// checkVersion answers off the calling path, so the test polls for up to 10000 ms
			// until the latest AlertDialog is both present and showing.
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
				}
			}, 10000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.update_dlg_title), shadowOf(dialog).getTitle().toString());
			assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0.0"));
			// Confirming only records the DownloadDialog start on AppMain; run(100) lets posted
			// work finish before the intent is read.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.run(100);
			Intent start = shadowOf(a).getNextStartedActivity();
			assertEquals(DownloadDialog.class.getName(), start.getComponent().getClassName());

			// Robolectric records started activities without creating them, so the recorded intent
			// is used to build the DownloadDialog by hand.
			final DownloadDialog d = Robolectric.buildActivity(DownloadDialog.class, start).setup().get();
			assertEquals("安装包大小20 KB", ((TextView) d.findViewById(R.id.tv_filesize)).getText().toString());
			// The download counts as done when the dialog starts its install intent; peek leaves
			// it queued for getNextStartedActivity below.
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(d).peekNextStartedActivity() != null;
				}
			}, 10000);
			Intent install = shadowOf(d).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The install intent's data path names the downloaded file, which must match the
			// served package character for character.
			File file = new File(install.getData().getPath());
			assertEquals(apk, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			assertEquals("100%", ((TextView) d.findViewById(R.id.tv_progress)).getText().toString());
			assertEquals(100, ((ProgressBar) d.findViewById(R.id.progress_bar)).getProgress());

			// Reusing the start intent with url and fileName overwritten aims a second dialog at a
			// path nothing was put under, so its download fails.
			start.putExtra("url", AppHost.ROOT + "update/missing.apk");
			start.putExtra("fileName", "missing.apk");
			final DownloadDialog failed = Robolectric.buildActivity(DownloadDialog.class, start).setup().get();
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return failed.isFinishing();
				}
			}, 10000);
			// Lets the failure toast post before it is read.
			AppHost.run(200);
			assertEquals(a.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(failed).getNextStartedActivity());
			// A failed download leaves no file of that name in the download cache directory.
			assertFalse(new File(CacheUtil.getDirectoryPath(a, "download"), "missing.apk").exists());
		} finally {
			AppHost.put("version.json", original);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headPicturePickedIsCroppedSquareAndHandedToThePage() throws Exception {
		AppMain a = AppHost.launch(null).get();
		Intent cropStart = pickPhoto(a, "{\"callback\":\"onHeadPic\",\"upload_path\":\"\",\"title\":\"Head picture\"}");
		assertEquals(CropPictureActivity.class.getName(), cropStart.getComponent().getClassName());
		CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, cropStart).setup().get();
		// The sure button crops and finishes with RESULT_OK; the result is then handed back to
		// AppMain as if the system returned it.
		crop.findViewById(R.id.sure).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(a).receiveResult(cropStart, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		AppHost.run(100);

		// The page gets the result as a javascript: URL; stripping the 21-character prefix
		// "javascript:onHeadPic(" and the closing ")" leaves the JSON object.
		String js = shadowOf(a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView()).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:onHeadPic({") && js.endsWith("})"));
		JSONObject result = new JSONObject(js.substring("javascript:onHeadPic(".length(), js.length() - 1));
		assertEquals(1, result.getInt("status"));
		byte[] jpeg = Files.readAllBytes(new File(result.getString("path")).toPath());
		Bitmap square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The 400 by 200 photo is cropped to a square.
		assertEquals(square.getWidth(), square.getHeight());
		// The photo is red on its left half and blue on its right, so sampling 5 px inside each
		// edge at mid-height must find red on the left and blue on the right; the 200 threshold
		// allows for JPEG error.
		assertTrue(Color.red(square.getPixel(5, square.getHeight() / 2)) > 200);
		assertTrue(Color.blue(square.getPixel(square.getWidth() - 5, square.getHeight() / 2)) > 200);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headPictureUploadAnswerOrRefusalGoesToThePage() throws Exception {
		final List<String> uploads = new CopyOnWriteArrayList<String>();
		// Port 0 takes any free port; ISO_8859_1 maps each body byte to one char, so the JPEG
		// bytes survive in the recorded text.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = ex.getRequestBody().readAllBytes();
				uploads.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
						+ new String(body, StandardCharsets.ISO_8859_1));
				byte[] answer = "{\"status\":1,\"url\":\"head.jpg\"}".getBytes(StandardCharsets.UTF_8);
				// Only /upload answers 200; any other path gets 500 with the same body.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/upload") ? 200 : 500, answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			}
		});
		server.start();
		try {
			AppMain a = AppHost.launch(null).get();
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Each round is {path, expected callback argument}: a 200 answer reaches the page
			// verbatim, a 500 answer reaches it as {"status":0}.
			for (String[] upload : new String[][] {{"upload", "{\"status\":1,\"url\":\"head.jpg\"}"}, {"refuse", "{\"status\":0}"}}) {
				Intent cropStart = pickPhoto(a, "{\"callback\":\"onUpload\",\"upload_path\":\"" + base + upload[0] + "\"}");
				final CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, cropStart).setup().get();
				crop.findViewById(R.id.sure).performClick();
				// The crop finishes only after its upload returns, so its result intent already
				// carries the server's answer.
				AppHost.waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return crop.isFinishing();
					}
				}, 10000);
				shadowOf(a).receiveResult(cropStart, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
				AppHost.run(100);
				assertEquals("javascript:onUpload(" + upload[1] + ")", shadowOf(a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView()).getLastLoadedUrl());
			}
			// The first upload is a multipart POST whose image part begins with the JPEG start
			// marker 0xFF 0xD8.
			assertTrue(uploads.get(0).startsWith("POST multipart/form-data; boundary="));
			assertTrue(uploads.get(0).contains("Content-Type: image/jpeg\r\n\r\n\u00ff\u00d8"));
		} finally {
			server.stop(0);
		}
	}

	/** The page asks for a head picture, the user picks a photo of red and blue halves; returns the crop's start. */
	static Intent pickPhoto(AppMain a, String json) throws Exception {
		// getInfo shows the photo popup; its title view is visible only when the JSON has a title,
		// so a hidden title compares as an empty string.
		a.mInterfaceList.headPic_API.getInfo(json);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TextView title = (TextView) popup.getContentView().findViewById(R.id.txt_title);
		assertEquals(new JSONObject(json).optString("title"), title.getVisibility() == View.VISIBLE ? title.getText().toString() : "");
		// Picking a photo closes the popup and starts an ACTION_GET_CONTENT request on AppMain.
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		assertFalse(popup.isShowing());

		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Red fills x 0 to 200 and blue x 200 to 400, giving the two halves the crop tests check.
		Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(photo);
		c.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		c.drawRect(200, 0, 400, 200, blue);
		// The photo is saved as a lossless PNG temp file and returned as a file URI, as a picker
		// would.
		File picked = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		AppHost.run(100);
		// The intent left queued is the crop activity's start.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void downloadManagerDownloadsWithProgressPlaysAndDeletes() throws Exception {
		PlayListManager.getInstance().removeAllItems(true);
		// The body is 300009 ASCII characters, so its character count equals its byte count.
		String song = "ID3-song-" + "s".repeat(300000);
		AppHost.put("music/song1.mp3", song);
		AppHost.put("pages/music.html", "<html><body>music</body></html>");
		// The node lists one song with the audio bar hidden; loading the page fills the play list
		// from it.
		AppHost.put("nodes/music.html.json", "{\"audio\": {\"visible\": false, \"content\": [{\"name\": \"Song\", \"singer\": \"Singer\", \"url\": \"{{root}}music/song1.mp3\"}]}, \"webview\": {}}");
		ActivityController<AppMain> c = AppHost.launch(null);
		final AppMain a = c.get();
		a.mSchemaProcesser.dealWithHref(AppHost.ROOT + "pages/music.html");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.mInterfaceList.audio_API.getPlaylistSize() == 1;
			}
		}, 10000);
		// The song must be current because downloadCurrent queues the current item; queuing shows
		// a toast and posts one notification.
		a.mInterfaceList.audio_API.playPos(0);
		a.mInterfaceList.download_API.downloadCurrent();
		AppHost.run(100);
		assertEquals(a.getString(R.string.add_downloading_list), ShadowToast.getTextOfLatestToast());
		final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		// The notification's content intent is delivered to AppMain, which starts the download
		// manager window, built here from the recorded start.
		c.newIntent(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
		Intent window = shadowOf(a).getNextStartedActivity();
		final AppcloudActivity w = Robolectric.buildActivity(AppcloudActivity.class, window).setup().get();
		// The row is done when its control button shows the play text.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) w.findViewById(R.id.listview);
				return list != null && list.getChildCount() == 1 && rowText(list, R.id.download_btn_control).equals(w.getString(R.string.download_play));
			}
		}, 10000);
		// The title comes from the window's top bar.
		assertTrue(LaunchTest.texts(w.mLayout.mTop).contains("下载管理"));
		ListView list = (ListView) w.findViewById(R.id.listview);
		assertEquals("Song-Singer", rowText(list, R.id.download_item_name));
		assertEquals("100%", rowText(list, R.id.download_item_tv));
		ProgressBar bar = (ProgressBar) list.getChildAt(0).findViewById(R.id.download_progressBar1);
		// Progress is counted in bytes: max and progress are both 300009.
		assertEquals(song.length(), bar.getMax());
		assertEquals(song.length(), bar.getProgress());
		PlayItem item = a.mInterfaceList.audio_API.getCurrentItem();
		assertEquals(song, new String(Files.readAllBytes(item.getLocalFile(a).toPath()), StandardCharsets.UTF_8));

		// ShadowMediaPlayer needs media info, here a 1000 ms duration, for the downloaded file's
		// path before the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getLocalFile(a).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		list.getChildAt(0).findViewById(R.id.download_btn_control).performClick();
		AppHost.run(200);
		assertEquals(AudioPlayer.PLAY_STATE_PLAYING, a.mInterfaceList.audio_API.getPlayState());

		// The delete button is found by its href in the top bar and tapped with touch events.
		tap(findButton(w.mLayout.mTop, "internal:downloader.delete()"));
		AppHost.run(100);
		// Checking the row and confirming removes the item, its file and its notification, and
		// hides the confirm button.
		list.getChildAt(0).findViewById(R.id.download_layout_checkbox).performClick();
		w.findViewById(R.id.btn_enter).performClick();
		AppHost.run(100);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(item.getLocalFile(a).exists());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(View.GONE, w.findViewById(R.id.btn_enter).getVisibility());
	}

	@Test
	public void pushMessageNotificationOpensItsPage() throws Exception {
		ActivityController<AppMain> c = AppHost.launch(null);
		final AppMain a = c.get();
		Intent message = new Intent(a, PushService.class).putExtra("title", "News").putExtra("content", "See the list")
				.putExtra("url", AppHost.ROOT + "pages/list.html");
		// startCommand hands the message to PushService, which posts one notification with its
		// title and content.
		Robolectric.buildService(PushService.class, message).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("News", shadowOf(n).getContentTitle().toString());
		assertEquals("See the list", shadowOf(n).getContentText().toString());

		// Delivering the notification's content intent to AppMain makes it load the message's url.
		c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (AppHost.ROOT + "pages/list.html").equals(shadowOf(a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView()).getLastLoadedUrl());
			}
		}, 10000);
		assertTrue(LaunchTest.texts(a.mLayout.mTop).contains("List"));
	}

	@Test
	public void floatingShortcutRingOpensTheEntryTapped() throws Exception {
		// the app starts afresh here, as a new process would
		Field once = ShotcutAPI.class.getDeclaredField("m_sSetStyleOnce");
		once.setAccessible(true);
		// Clearing the static flag lets ShotcutAPI run its once-per-process setup again in this
		// launch.
		once.set(null, false);
		AppHost.put("pages/float.html", "<html><body>float</body></html>");
		// Two ring entries with empty icons; the second one's href is the one tapped later.
		AppHost.put("nodes/float.html.json", "{\"quick_entrance\": {\"content\": [{\"icon\": \"\", \"href\": \"{{root}}pages/list.html\"}, {\"icon\": \"\", \"href\": \"{{root}}pages/detail.html\"}]}, \"webview\": {}}");
		AppMain a = AppHost.launch(null).get();
		a.mSchemaProcesser.dealWithHref(AppHost.ROOT + "pages/float.html");
		final ShadowWindowManagerImpl wm = Shadow.extract(a.getApplication().getSystemService(Context.WINDOW_SERVICE));
		// Started services are delivered on every poll so the views they add reach the window
		// manager; three views mean the floating shortcut is up.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AppHost.deliverStartedServices();
				return wm.getViews().size() == 3;
			}
		}, 10000);
		AppHost.run(300);
		View ctrl = null;
		View ring = null;
		// The control view and the ring are told apart by the child ids they contain.
		for (View w : wm.getViews()) {
			if (w.findViewById(R.id.button_control_show_hide_icon) != null) {
				ctrl = w;
			}
			if (w.findViewById(R.id.buttons_wrapper) != null) {
				ring = w;
			}
		}
		// Each ring entry keeps its href as its tag and stays GONE until the control is tapped.
		View entry = ((ViewGroup) ring.findViewById(R.id.buttons_wrapper)).getChildAt(1);
		assertEquals(AppHost.ROOT + "pages/detail.html", entry.getTag());
		assertEquals(View.GONE, entry.getVisibility());
		tap(ctrl);
		// Drawing the ring once into a bitmap of its own size runs its draw pass before its
		// visibility is checked.
		ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, ring.getVisibility());
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		// The entry opens its href by starting AppMain from the application, with the url as an
		// extra.
		AppHost.run(1000);
		Intent open = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(AppHost.ROOT + "pages/detail.html", open.getStringExtra(GlobalConst.INTENT_ACTION_URL));
		assertEquals(a.getPackageName() + ".AppMain", open.getComponent().getClassName());
	}

	@Test
	public void downloadPausedResumesWithRangeAndFailedRetries() throws Exception {
		PlayListManager.getInstance().removeAllItems(true);
		// 4 plus 100000 ASCII characters make 100004 bytes, so half is 50002.
		byte[] song = ("ID3-" + "a".repeat(100000)).getBytes(StandardCharsets.UTF_8);
		int half = song.length / 2;
		SlowServer server = new SlowServer();
		// Only a.mp3 is served at first; b.mp3 answers 404 until it is added later.
		server.files.put("a.mp3", song);
		try {
			AppHost.put("pages/songs.html", "<html><body>songs</body></html>");
			AppHost.put("nodes/songs.html.json", "{\"audio\": {\"visible\": false, \"content\": [{\"name\": \"A\", \"singer\": \"S\", \"url\": \""
					+ server.url("a.mp3") + "\"}, {\"name\": \"B\", \"singer\": \"S\", \"url\": \"" + server.url("b.mp3") + "\"}]}, \"webview\": {}}");
			final AppMain a = AppHost.launch(null).get();
			a.mSchemaProcesser.dealWithHref(AppHost.ROOT + "pages/songs.html");
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return a.mInterfaceList.audio_API.getPlaylistSize() == 2;
				}
			}, 10000);
			// Queuing item 0, then 1, then 0 again makes the repeat show the already-queued toast
			// last.
			for (int i : new int[] {0, 1, 0}) {
				a.mInterfaceList.audio_API.playPos(i);
				a.mInterfaceList.download_API.downloadCurrent();
			}
			AppHost.run(100);
			assertEquals(a.getString(R.string.in_downloading_list), ShadowToast.getTextOfLatestToast());

			a.mSchemaProcesser.dealWithHref("loadnode:downloader_layout");
			// Row 0 stalls at 50% because SlowServer holds after half the file; row 1 has failed
			// on its 404 and offers to go on.
			waitForRow(a, 0, "50%", R.string.download_cancel);
			waitForRow(a, 1, "0%(下载失败)", R.string.download_go_on);
			ListView list = (ListView) a.findViewById(R.id.listview);
			PlayItem songA = (PlayItem) list.getAdapter().getItem(0);
			// A partial download is written to the local file name plus .tmp.
			File tmp = new File(songA.getLocalFile(a).getPath() + ".tmp");

			// The control button pauses row 0; opening the gate afterwards must not add bytes, so
			// the .tmp file stays at 50002 bytes and no final file appears.
			list.getChildAt(0).findViewById(R.id.download_btn_control).performClick();
			waitForRow(a, 0, "50%", R.string.download_go_on);
			server.gate.countDown();
			AppHost.run(300);
			assertEquals(half, tmp.length());
			assertFalse(songA.getLocalFile(a).exists());

			// Resuming asks for the rest with Range bytes=50002-, which SlowServer answers with
			// 206 and the remaining 50002 bytes.
			list.getChildAt(0).findViewById(R.id.download_btn_control).performClick();
			waitForRow(a, 0, "100%", R.string.download_play);
			assertTrue(server.requests.toString(), server.requests.contains("a.mp3 bytes=" + half + "-"));
			assertArrayEquals(song, Files.readAllBytes(songA.getLocalFile(a).toPath()));
			// Downloading a finished item again only shows the already-loaded toast.
			a.mInterfaceList.download_API.downloadCurrent();
			AppHost.run(100);
			assertEquals(a.getString(R.string.already_loaded), ShadowToast.getTextOfLatestToast());

			// Once b.mp3 is served, the failed row's go-on button retries it to completion.
			server.files.put("b.mp3", song);
			list.getChildAt(1).findViewById(R.id.download_btn_control).performClick();
			waitForRow(a, 1, "100%", R.string.download_play);

			// Delete mode, select all and confirm empty the list and remove the downloaded files.
			a.mInterfaceList.download_API.delete();
			AppHost.run(100);
			a.findViewById(R.id.cb_select_all).performClick();
			a.findViewById(R.id.btn_enter).performClick();
			AppHost.run(100);
			assertEquals(0, list.getAdapter().getCount());
			assertFalse(songA.getLocalFile(a).exists());

			// Loading another page replaces the downloader layout, so its list view disappears.
			a.mSchemaProcesser.dealWithHref(AppHost.ROOT + "pages/list.html");
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return a.findViewById(R.id.listview) == null;
				}
			}, 10000);
		} finally {
			server.close();
		}
	}

	@Test
	public void deleteModeKeepsARowCheckedWhileTheListScrolls() throws Exception {
		PlayListManager.getInstance().removeAllItems(true);
		StringBuilder songs = new StringBuilder();
		// Fifteen songs whose urls were never put, enough rows for the list to scroll.
		for (int i = 0; i < 15; i++) {
			songs.append(i == 0 ? "" : ", ").append("{\"name\": \"S" + i + "\", \"singer\": \"X\", \"url\": \"{{root}}music/gone" + i + ".mp3\"}");
		}
		AppHost.put("pages/many.html", "<html><body>many</body></html>");
		AppHost.put("nodes/many.html.json", "{\"audio\": {\"visible\": false, \"content\": [" + songs + "]}, \"webview\": {}}");
		final AppMain a = AppHost.launch(null).get();
		a.mSchemaProcesser.dealWithHref(AppHost.ROOT + "pages/many.html");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.mInterfaceList.audio_API.getPlaylistSize() == 15;
			}
		}, 10000);
		for (int i = 0; i < 15; i++) {
			a.mInterfaceList.audio_API.playPos(i);
			a.mInterfaceList.download_API.downloadCurrent();
		}
		a.mSchemaProcesser.dealWithHref("loadnode:downloader_layout");
		// Every item must report getDownloadState() 3 and the list must hold all 15 before delete
		// mode starts.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(R.id.listview);
				for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
					if (((PlayItem) list.getAdapter().getItem(i)).getDownloadState() != 3) {
						return false;
					}
				}
				return list != null && list.getAdapter().getCount() == 15;
			}
		}, 10000);
		AppHost.run(100);

		// the first row checked, the list scrolled down and back up, and the checked row deleted
		a.mInterfaceList.download_API.delete();
		AppHost.run(100);
		ListView list = (ListView) a.findViewById(R.id.listview);
		list.getChildAt(0).findViewById(R.id.download_layout_checkbox).performClick();
		// Scrolling one list height down and two up recycles the row views, so the checked state
		// must survive outside the first row's view for only S0 to be deleted.
		list.scrollListBy(list.getHeight());
		assertTrue(list.getFirstVisiblePosition() > 0);
		list.scrollListBy(-list.getHeight() * 2);
		a.findViewById(R.id.btn_enter).performClick();
		AppHost.run(100);
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("S1", ((PlayItem) list.getAdapter().getItem(0)).getNAME());
	}

	@Test
	public void updateDownloadShowsItsProgressWhileLoading() throws Exception {
		SlowServer server = new SlowServer();
		// SlowServer sends 50000 of the 100000 bytes and holds, so text and bar must read 50% and
		// 50.
		server.files.put("app3.apk", new byte[100000]);
		try {
			Intent start = new Intent(RuntimeEnvironment.getApplication(), DownloadDialog.class).putExtra("url", server.url("app3.apk"))
					.putExtra("fileName", "app3.apk").putExtra("fileSize", "100 KB");
			final DownloadDialog d = Robolectric.buildActivity(DownloadDialog.class, start).setup().get();
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((TextView) d.findViewById(R.id.tv_progress)).getText().toString().equals("50%");
				}
			}, 10000);
			assertEquals(50, ((ProgressBar) d.findViewById(R.id.progress_bar)).getProgress());
			// Opening the gate lets the rest through; the install intent then marks the end.
			server.gate.countDown();
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(d).peekNextStartedActivity() != null;
				}
			}, 10000);
			assertEquals("100%", ((TextView) d.findViewById(R.id.tv_progress)).getText().toString());
		} finally {
			server.close();
		}
	}

	/**
	 * Serves files (404 for others) with Range answers; a whole-file answer stalls halfway until
	 * the gate opens.
	 */
	static class SlowServer implements HttpHandler {
		/**
		 * Concurrent collections, because the test thread adds files while handler threads read
		 * them and record requests.
		 */
		final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
		/**
		 * Each entry is "path range", for example "a.mp3 bytes=50002-" or "a.mp3 null" when no
		 * Range header was sent.
		 */
		final List<String> requests = new CopyOnWriteArrayList<String>();
		final CountDownLatch gate = new CountDownLatch(1);
		private final HttpServer server;

		SlowServer() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this);
			// A cached pool gives each exchange its own thread, so one stalled answer does not
			// hold up others.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
		}

		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath().substring(1);
			String range = ex.getRequestHeaders().getFirst("Range");
			requests.add(path + " " + range);
			byte[] file = files.get(path);
			if (file == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				// All digits of the Range header form the start offset: "bytes=50002-" gives
				// 50002, no header gives 0.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				// A start of 0 is answered 200, any other start 206, with the remaining byte count
				// as length.
				ex.sendResponseHeaders(from == 0 ? 200 : 206, file.length - from);
				OutputStream out = ex.getResponseBody();
				// Whole-file answers send the first half, flush it, wait for the gate for up to 20
				// s, then send the second half.
				if (from == 0) {
					out.write(file, 0, file.length / 2);
					out.flush();
					try {
						// An interrupt ends the wait early and the rest is sent anyway.
						gate.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					from = file.length / 2;
				}
				out.write(file, from, file.length - from);
			}
			ex.close();
		}

		void close() {
			// Opening the gate first lets stalled handlers finish before the server stops.
			gate.countDown();
			server.stop(0);
		}
	}

	/**
	 * Polls until the given row exists and shows both the percent text and the control button
	 * text; a missing list or too few rows keeps it polling.
	 */
	static void waitForRow(final AppMain a, final int row, final String percent, final int button) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(R.id.listview);
				if (list == null || list.getChildCount() <= row) {
					return false;
				}
				View v = list.getChildAt(row);
				return percent.equals(((TextView) v.findViewById(R.id.download_item_tv)).getText().toString())
						&& a.getString(button).equals(((TextView) v.findViewById(R.id.download_btn_control)).getText().toString());
			}
		}, 10000);
	}

	/**
	 * Always reads from the first visible row.
	 */
	static String rowText(ListView list, int id) {
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for the TabButton whose style href matches; returns null when none does.
	 */
	static TabButton findButton(View v, String href) {
		if (v instanceof TabButton && href.equals(((TabButton) v).mStyle.mHref)) {
			return (TabButton) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TabButton b = findButton(((ViewGroup) v).getChildAt(i), href);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * A down and an up at (1, 1), 10 ms apart, with the same down time of 0.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
