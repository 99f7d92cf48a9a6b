/*
 * Checks the e-book reader started by a page through eBook_API.read, down to its saved reading
 * place, chapter limit, end page, settings and catalogue. launch writes a three-chapter book of 30
 * lines each to AppHost.DATA, read makes AppMain start the reader for result, and open builds the
 * reader from that intent and waits for its loading dialog to close. turn and fling dispatch touch
 * events; saved pauses and stops the reader so it writes its place to SharedPreferences named by
 * the Md5 of the book url, then resumes it. pickChapter runs BookCatalogueActivity and hands its
 * result back to the reader.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.BookCatalogueActivity;
import com.obvanex.appcloud.activity.EbookReaderActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.ebook.BookOcfParser;
import com.obvanex.appcloud.util.FileZip;
import com.obvanex.appcloud.util.GlobalConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The e-book reader, opened by a page through the "ebook" API from a book the stand-in
 * server serves, and the rules it rests on: the chapter limit, the end page, plain-text books,
 * the OCF parsing and the unzip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EbookTest {
	/**
	 * The book that launch writes under AppHost.DATA, served from this url.
	 */
	private static final String BOOK = AppHost.ROOT + "books/tiny.ocf";

	@Test
	public void readerOpensTheBookOfThePageTurnsPagesKeepsThePlaceAndStopsAtThePaidChapter() throws Exception {
		AppMain a = launch();
		// With has_buy 0 and chargesfirstnum 3, chapters 0 and 1 can be read and opening chapter 2
		// stops the reader, as traced below.
		String read = "{'bookUrl':'" + BOOK + "','bookTitle':'Tiny','has_buy':0,'chargesfirstnum':3,'bookid':'b7','callback':'onPay'}";
		ShadowActivity.IntentForResult started = read(a, read);
		ActivityController<EbookReaderActivity> reader = open(started.intent);
		// One forward turn moves within chapter 0 (offset above 0); two more reach the start of
		// chapter 1, so chapter 0 spans two pages here.
		turn(reader, true);
		int[] place = saved(reader);
		assertEquals(0, place[0]);
		assertTrue(place[1] > 0);
		turn(reader, false);
		assertArrayEquals(new int[] { 0, 0 }, saved(reader));
		turn(reader, true);
		turn(reader, true);
		// Turning pages leaves no converted chapter file open.
		assertEquals(new ArrayList<String>(), openChapterFiles());
		assertArrayEquals(new int[] { 1, 0 }, saved(reader));
		// Turning back from the start of chapter 1 lands on the last page of chapter 0.
		turn(reader, false);
		assertEquals(new ArrayList<String>(), openChapterFiles());
		place = saved(reader);
		assertEquals(0, place[0]);
		assertTrue(place[1] > 0);

		// A new reader for the same book resumes at the saved place.
		reader = open(read(a, read).intent);
		assertArrayEquals(place, saved(reader));
		turn(reader, true);
		turn(reader, true);
		assertFalse(reader.get().isFinishing());
		// The third forward turn would enter chapter 2, past the free chapters, so the reader
		// finishes.
		turn(reader, true);
		assertTrue(reader.get().isFinishing());
		// AppMain passes the reader's result to the page callback with the book id.
		shadowOf(a).receiveResult(started.intent, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
		assertEquals("javascript:onPay(\"b7\")", GalleryTest.pageScript(a));
	}

	@Test
	public void readerMenuSetsSizeSpacingAndNightAndTheCataloguePicksAChapter() throws Exception {
		AppMain a = launch();
		String read = "{'bookUrl':'" + BOOK + "','bookTitle':'Tiny','has_buy':1,'chargesfirstnum':3}";
		ActivityController<EbookReaderActivity> reader = open(read(a, read).intent);
		View menu = menu(reader);
		assertEquals("Tiny", ((TextView) menu.findViewById(R.id.tv_title)).getText().toString());
		menu.findViewById(R.id.iv_menu_setting).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_settings).getVisibility());
		// One size step and the large line spacing give textSize 20 and lineSpacingLevel 2; the
		// mode button switches to night, drawn as level 1.
		menu.findViewById(R.id.btn_increase_textsize).performClick();
		menu.findViewById(R.id.rb_line_large).performClick();
		menu.findViewById(R.id.iv_menu_mode).performClick();
		assertEquals(1, ((ImageView) menu.findViewById(R.id.iv_menu_mode)).getDrawable().getLevel());
		// saved stops the reader, which writes the settings read below.
		saved(reader);
		SharedPreferences settings = reader.get().getSharedPreferences("read_book_setting", Context.MODE_PRIVATE);
		assertEquals(20, settings.getInt("textSize", 0));
		assertEquals(2, settings.getInt("lineSpacingLevel", 0));
		assertFalse(settings.getBoolean("readModeDay", true));

		menu.findViewById(R.id.iv_menu_catalogue).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(reader.get()).getNextStartedActivityForResult();
		BookCatalogueActivity catalogue = Robolectric.buildActivity(BookCatalogueActivity.class, pick.intent).setup().get();
		ListView chapters = (ListView) catalogue.findViewById(R.id.lv_book_catalogue);
		AppHost.run(300);
		// One row per chapter; with chargesfirstnum 3 the free mark shows on row 1 but not on row
		// 2.
		assertEquals(3, chapters.getChildCount());
		assertEquals("Chapter 3", ((TextView) chapters.getChildAt(2).findViewById(R.id.tv_label)).getText().toString());
		assertEquals(View.VISIBLE, chapters.getChildAt(1).findViewById(R.id.iv_free).getVisibility());
		assertEquals(View.GONE, chapters.getChildAt(2).findViewById(R.id.iv_free).getVisibility());
		chapters.performItemClick(chapters.getChildAt(2), 2, 2);
		shadowOf(reader.get()).receiveResult(pick.intent, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
		assertEquals(2, saved(reader)[0]);

		// The night mode is kept in read_book_setting, so a new reader starts with it.
		reader = open(read(a, read).intent);
		assertEquals(1, ((ImageView) menu(reader).findViewById(R.id.iv_menu_mode)).getDrawable().getLevel());
	}

	@Test
	public void chapterLimitHoldsAtOpenAndInTheCatalogue() throws Exception {
		AppMain a = launch();
		String paid = "{'bookUrl':'" + BOOK + "','has_buy':0,'chargesfirstnum':%d,'callback':'onPay'}";
		// chargesfirstnum 0 leaves no free chapter, so the reader finishes at once with RESULT_OK
		// and the callback name.
		EbookReaderActivity stopped = open(read(a, String.format(paid, 0)).intent).get();
		assertTrue(stopped.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(stopped).getResultCode());
		assertEquals("onPay", shadowOf(stopped).getResultIntent().getStringExtra("callback"));

		// A bought book opens any chapter from the catalogue.
		ActivityController<EbookReaderActivity> bought = open(read(a, "{'bookUrl':'" + BOOK + "','has_buy':1}").intent);
		pickChapter(bought, 2);
		assertEquals(2, saved(bought)[0]);

		// With chargesfirstnum 2 only chapter 0 is free, so picking chapter 1 stops the reader.
		ActivityController<EbookReaderActivity> reader = open(read(a, String.format(paid, 2)).intent);
		assertEquals(0, saved(reader)[0]);
		pickChapter(reader, 1);
		assertTrue(reader.get().isFinishing());
		assertEquals("onPay", shadowOf(reader.get()).getResultIntent().getStringExtra("callback"));
	}

	@Test
	public void flingOnTheLastPageShowsTheEndPageWithItsButtons() throws Exception {
		AppMain a = launch();
		String link = AppHost.ROOT + "pages/list.html";
		String apk = AppHost.ROOT + "app.apk";
		ActivityController<EbookReaderActivity> reader = open(read(a, "{'bookUrl':'" + BOOK + "','bookTitle':'Tiny','has_buy':1,"
				+ "'show_footer_page':1,'book_link_button':{'href':'" + link + "','text':'More','show':1},"
				+ "'client_download_button':{'href':'" + apk + "','text':'Get the app','show':1}}").intent);
		EbookReaderActivity r = reader.get();
		// Five forward turns reach the last of the book's six pages.
		for (int i = 0; i < 5; i++) {
			turn(reader, true);
		}
		assertEquals(View.GONE, r.findViewById(R.id.read_next).getVisibility());
		// A fling past the last page shows the end page only when show_footer_page and the button
		// keys are given.
		fling(r.findViewById(R.id.read_view));
		assertEquals(View.VISIBLE, r.findViewById(R.id.read_next).getVisibility());
		assertEquals("Tiny", ((TextView) r.findViewById(R.id.book_name)).getText().toString());
		assertEquals("More", ((TextView) r.findViewById(R.id.read_skip)).getText().toString());
		assertEquals("Get the app", ((TextView) r.findViewById(R.id.read_download)).getText().toString());

		// The link button opens its href in an AppcloudActivity; the download button views its
		// href; the back button finishes the reader.
		r.findViewById(R.id.read_skip).performClick();
		Intent window = shadowOf(r).getNextStartedActivity();
		assertEquals(AppcloudActivity.class.getName(), window.getComponent().getClassName());
		assertEquals(link, window.getStringExtra(GlobalConst.INTENT_ACTION_URL));
		r.findViewById(R.id.read_download).performClick();
		Intent download = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Uri.parse(apk), download.getData());
		r.findViewById(R.id.read_back).performClick();
		assertTrue(r.isFinishing());

		// a second book without end-page keys has no end page
		reader = open(read(a, "{'bookUrl':'" + BOOK + "','bookTitle':'Tiny','has_buy':1}").intent);
		for (int i = 0; i < 5; i++) {
			turn(reader, true);
		}
		fling(reader.get().findViewById(R.id.read_view));
		assertEquals(View.GONE, reader.get().findViewById(R.id.read_next).getVisibility());
	}

	@Test
	public void plainTextBookPagesForwardAndBackAndAMissingBookClosesTheReader() throws Exception {
		AppMain a = launch();
		StringBuilder text = new StringBuilder();
		for (int l = 1; l <= 40; l++) {
			text.append("Plain line ").append(l).append('\n');
		}
		// Forty short lines give a plain-text book of more than one page.
		AppHost.put("books/plain.txt", text.toString());
		ActivityController<EbookReaderActivity> reader = open(read(a, "{'bookUrl':'" + AppHost.ROOT
				+ "books/plain.txt','bookTitle':'Plain','has_buy':1}").intent);
		turn(reader, true);
		assertTrue(saved(reader)[1] > 0);
		turn(reader, false);
		assertEquals(0, saved(reader)[1]);

		// A book url that nothing was put under makes the reader show a toast and finish.
		EbookReaderActivity missing = Robolectric.buildActivity(EbookReaderActivity.class,
				read(a, "{'bookUrl':'" + AppHost.ROOT + "books/none.txt','has_buy':1}").intent).setup().get();
		AppHost.waitFor(missing::isFinishing, 10000);
		assertEquals("电子书下载失败，请稍后重试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ocfParsingAndUnzipRefuseWhatTheyCannotRead() throws Exception {
		File dir = Files.createTempDirectory("book").toFile();
		File notZip = new File(dir, "broken.ocf");
		Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		try {
			// An archive that is not a zip fails with IOException "unzip exception".
			FileZip.unZip(notZip, dir.getPath());
			fail("a broken archive unzipped");
		} catch (IOException e) {
			assertEquals("unzip exception", e.getMessage());
		}
		File escaping = new File(dir, "escape.ocf");
		// An entry named ../outside.txt is refused and nothing is written outside the target
		// folder.
		Files.write(escaping.toPath(), zip("../outside.txt", "x"));
		try {
			FileZip.unZip(escaping, dir.getPath());
			fail("an entry left the target folder");
		} catch (IOException e) {
			assertFalse(new File(dir, "outside.txt").exists());
		}

		// A folder with no book.ncx yet yields zero chapters.
		assertEquals(0, new BookOcfParser(dir.getPath()).getChapterNum());
		File nested = new File(dir, "nested.ocf");
		// Only the nested navPoint has content, so it alone counts as a chapter; its title joins
		// the parent's label and its own.
		Files.write(nested.toPath(), zip("META-INF/book.ncx", "<ncx><rootpath>text</rootpath><navMap>"
				+ "<navPoint id='p' playOrder='1'><navLabel><text>Part 1</text></navLabel>"
				+ "<navPoint id='c' playOrder='2'><navLabel><text>Chapter 1</text></navLabel><content src='c1.html'/></navPoint>"
				+ "</navPoint></navMap></ncx>"));
		// unZip returns the folder the parser reads.
		BookOcfParser parser = new BookOcfParser(FileZip.unZip(nested, dir.getPath()));
		assertEquals(1, parser.getChapterNum());
		assertEquals(2, parser.getChapterPlayOrder(0));
		assertEquals("Part 1 Chapter 1", parser.getAbsoluteChapterTitle(0));
		// An index past the last chapter gives null.
		assertNull(parser.getParsedChapter(1));
	}

	private static AppMain launch() throws Exception {
		AppMain a = AppHost.launch(null).get();
		File f = new File(AppHost.DATA, "books/tiny.ocf");
		f.getParentFile().mkdirs();
		// The book is rewritten after every launch.
		Files.write(f.toPath(), book(3, 30));
		return a;
	}

	/** The page's call ebook.read(json) (json written with ' for "): the reader it asks AppMain to start. */
	private static ShadowActivity.IntentForResult read(AppMain a, String json) {
		// Single quotes become double quotes, so the tests can write JSON without escapes.
		a.mInterfaceList.eBook_API.read(json.replace('\'', '"'));
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(EbookReaderActivity.class.getName(), started.intent.getComponent().getClassName());
		// The reader is started for result with request code 4, the same started intent later used
		// to return its result.
		assertEquals(4, started.requestCode);
		return started;
	}

	/** Starts the reader and waits until the book is downloaded and its first page drawn. */
	private static ActivityController<EbookReaderActivity> open(Intent intent) throws Exception {
		ActivityController<EbookReaderActivity> reader = Robolectric.buildActivity(EbookReaderActivity.class, intent).setup();
		// The loading dialog closes once the book is downloaded and the first page drawn.
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
		return reader;
	}

	/** A finger dragged across the right (forward) or left (back) third of the page. */
	private static void turn(ActivityController<EbookReaderActivity> reader, boolean forward) throws Exception {
		View page = reader.get().findViewById(R.id.read_view);
		// Forward drags start at 85% of the width and move left 30 px per step; back drags start
		// at 15% and move right, all at 80% of the height.
		float x = page.getWidth() * (forward ? 0.85f : 0.15f);
		float y = page.getHeight() * 0.8f;
		float dx = forward ? -30 : 30;
		// All three events share the down time t, so they form one gesture.
		long t = SystemClock.uptimeMillis();
		touch(page, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(page, t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y - 10);
		touch(page, t, t + 100, MotionEvent.ACTION_UP, x + 2 * dx, y - 20);
		AppHost.run(100);
	}

	private static void fling(View page) throws Exception {
		long t = SystemClock.uptimeMillis();
		float y = page.getHeight() * 0.8f;
		// Moves from 90% to 20% of the width in 50 ms, fast enough to count as a fling; run(600)
		// lets the page change settle.
		touch(page, t, t, MotionEvent.ACTION_DOWN, page.getWidth() * 0.9f, y);
		touch(page, t, t + 20, MotionEvent.ACTION_MOVE, page.getWidth() * 0.6f, y);
		touch(page, t, t + 40, MotionEvent.ACTION_MOVE, page.getWidth() * 0.3f, y);
		touch(page, t, t + 50, MotionEvent.ACTION_UP, page.getWidth() * 0.2f, y);
		AppHost.run(600);
	}

	private static void touch(View v, long down, long time, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Each event is recycled once dispatched.
		e.recycle();
	}

	/** The reader's menu, opened with the MENU key. */
	private static View menu(ActivityController<EbookReaderActivity> reader) {
		// The MENU key opens the reader's menu popup.
		reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static void pickChapter(ActivityController<EbookReaderActivity> reader, int index) throws Exception {
		menu(reader).findViewById(R.id.iv_menu_catalogue).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(reader.get()).getNextStartedActivityForResult();
		BookCatalogueActivity catalogue = Robolectric.buildActivity(BookCatalogueActivity.class, pick.intent).setup().get();
		ListView chapters = (ListView) catalogue.findViewById(R.id.lv_book_catalogue);
		// Gives the catalogue time to fill its rows before one is clicked.
		AppHost.run(300);
		chapters.performItemClick(chapters.getChildAt(index), index, index);
		shadowOf(reader.get()).receiveResult(pick.intent, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
	}

	/** The reading position the reader keeps while it is in the background: {chapter, offset}. */
	private static int[] saved(ActivityController<EbookReaderActivity> reader) {
		// The place is written when the reader stops; restarting and resuming afterwards lets the
		// test carry on reading. A missing key reads as -1.
		reader.pause().stop();
		String book = reader.get().getIntent().getStringExtra("bookUrl");
		SharedPreferences place = reader.get().getSharedPreferences(GlobalConst.Md5(book), Context.MODE_PRIVATE);
		reader.restart().resume();
		return new int[] { place.getInt("chapter", -1), place.getInt("bufBegin", -1) };
	}

	/** The converted chapter files (under a book's chapters/ folder) that this process holds open. */
	private static List<String> openChapterFiles() {
		List<String> open = new ArrayList<String>();
		// Each entry under /proc/self/fd is a symbolic link to a file this process has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String target = Files.readSymbolicLink(fd.toPath()).toString();
				if (target.contains(File.separator + "chapters" + File.separator)) {
					open.add(target);
				}
			} catch (IOException e) {
				// closed while listing
			}
		}
		return open;
	}

	/** An .ocf book: META-INF/book.ncx naming the chapters, and XHTML chapters of numbered lines. */
	private static byte[] book(int chapters, int lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			// rootpath text holds the chapters; chapter c gets playOrder c and the file
			// text/c{c}.html, for example book(3, 30) makes c1 to c3 with 30 lines each.
			StringBuilder ncx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx><rootpath>text</rootpath>"
					+ "<docTitle><text>Tiny</text></docTitle><navMap>");
			for (int c = 1; c <= chapters; c++) {
				ncx.append("<navPoint id=\"c").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Chapter ")
						.append(c).append("</text></navLabel><content src=\"c").append(c).append(".html\"/></navPoint>");
				StringBuilder html = new StringBuilder("<html><body>");
				for (int l = 1; l <= lines; l++) {
					html.append("<p>Chapter ").append(c).append(" line ").append(l).append("</p>");
				}
				entry(zip, "text/c" + c + ".html", html.append("</body></html>").toString());
			}
			entry(zip, "META-INF/book.ncx", ncx.append("</navMap></ncx>").toString());
		}
		return out.toByteArray();
	}

	/**
	 * A zip with one entry, used for the broken, escaping and nested archives.
	 */
	private static byte[] zip(String name, String content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			entry(zip, name, content);
		}
		return out.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, String content) throws Exception {
		// Writes one UTF-8 entry and closes it before the next can start.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
