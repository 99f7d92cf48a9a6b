/*
 * Robolectric tests for the media features: each test launches the main activity through AppHost,
 * takes a page-facing API object from mInterfaceList by its interface name, and drives it with the
 * JSON strings a page would send. Results are read from views, from activities the shadow activity
 * records as started, from toasts, and from the javascript: URL last loaded into the current web
 * view. Every media URL is first registered with ShadowMediaPlayer through addMedia, which gives
 * the shadow player a duration to play out. PlayListManager is a shared singleton, so the music
 * tests empty it with removeAllItems(true) before they add songs.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.LoadingBar_API;
import com.obvanex.appcloud.core.appui.api.Total_API;
import com.obvanex.appcloud.core.appui.api.Video_API;
import com.obvanex.appcloud.core.appui.api.Voice_API;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The loading spinner, cart total bar, video player, voice clips and the music player
 * with its player page, play list and lyrics.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void loadingSpinnerShowsHidesAndCanBeDisabled() throws Exception {
		AppMain a = AppHost.launch(null).get();
		LoadingBar_API bar = (LoadingBar_API) a.mInterfaceList.get("loadingbar");
		ProgressBar spinner = a.mLayout.mProgressBar;

		bar.showLoadingBar();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		bar.hideLoadingBar();
		assertEquals(View.GONE, spinner.getVisibility());
		// With enable false, showLoadingBar is ignored and the spinner stays GONE.
		bar.setAttribute("{\"enable\":false}");
		bar.showLoadingBar();
		assertEquals(View.GONE, spinner.getVisibility());
		// Setting enable and visible in one attribute string shows the spinner without a separate
		// showLoadingBar call.
		bar.setAttribute("{\"enable\":true,\"visible\":true}");
		assertEquals(View.VISIBLE, spinner.getVisibility());
	}

	@Test
	public void cartTotalBarChecksOutOrRefusesWhenEmpty() throws Exception {
		AppMain a = AppHost.launch(null).get();
		Total_API total = (Total_API) a.mInterfaceList.get("totalbar");

		// The total is shown with two decimals, so 12.345 appears as 12.34, and num goes into the
		// checkout button label.
		total.getTotalInfo("{\"total\":\"12.345\",\"num\":2,\"callback\":\"checkout\",\"visible\":true}");
		assertEquals("￥12.34", ((TextView) a.findViewById(R.id.price)).getText().toString());
		TextView count = (TextView) a.findViewById(R.id.count);
		assertEquals("结算(2)", count.getText().toString());
		// The click runs the callback named in the JSON as a javascript: URL with no arguments.
		count.performClick();
		assertEquals("javascript:checkout()", lastUrl(a));

		// With num 0 and total 0, the click shows a toast and the "other" callback is never
		// loaded, so the last URL is still checkout().
		total.getTotalInfo("{\"total\":\"0\",\"num\":0,\"callback\":\"other\",\"visible\":true}");
		a.findViewById(R.id.count).performClick();
		assertEquals("当前没有选择需要支付的商品", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:checkout()", lastUrl(a));

		// Hiding removes the bar's views, so the price view can no longer be found.
		total.hideTotalInfo();
		assertNull(a.findViewById(R.id.price));
	}

	@Test
	public void videoPlaysFullScreenFromTheGivenEntryThroughTheList() throws Exception {
		AppMain a = AppHost.launch(null).get();
		Video_API video = (Video_API) a.mInterfaceList.get("video");
		// The first entry has no movieId; the loop adds v1 to v4, each with its own .mp4 under
		// ROOT.
		String list = "{\"name\":\"No id\"}";
		for (int i = 1; i <= 4; i++) {
			list += ",{\"movieId\":\"v" + i + "\",\"name\":\"Video " + i + "\",\"singer\":\"Ann\",\"url\":\""
					+ AppHost.ROOT + "v" + i + ".mp4\"}";
		}
		video.addPlaylist("[" + list + "]");
		// v4 is removed, so the list keeps the id-less entry, then v1, v2 and v3.
		video.removePlaylist("[{\"movieId\":\"v4\"}]");
		shadowOf(a).clearNextStartedActivities();

		// Asking to play the removed v4 starts no activity.
		video.play("{\"movieId\":\"v4\"}");
		assertNull(shadowOf(a).getNextStartedActivity());
		video.play("{\"movieId\":\"v2\"}");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

		// The player activity is built from the started intent, so it receives the list and start
		// position that play() put there.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.IDV_VIDEO));
		TextView info = (TextView) player.findViewById(R.id.IDT_INFO);
		assertEquals(AppHost.ROOT + "v2.mp4", view.getVideoURIString());
		assertEquals("Video 2 - Ann", info.getText().toString());
		// The info line joins name and singer as "name - singer".
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

		// Each completion moves to the next list entry: v2 goes to v3, and after v3 nothing is
		// left, so the second completion finishes the activity.
		view.getOnCompletionListener().onCompletion(null);
		assertEquals(AppHost.ROOT + "v3.mp4", view.getVideoURIString());
		assertEquals("Video 3 - Ann", info.getText().toString());
		view.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void voiceClipPlaysPausesStopsAndCallsBackAtItsEnd() throws Exception {
		AppMain a = AppHost.launch(null).get();
		Voice_API voice = (Voice_API) a.mInterfaceList.get("voice");
		final String clip = AppHost.ROOT + "clip.amr";
		String other = AppHost.ROOT + "other.amr";
		// The clip is 800 ms long and the other file 60 s, so the clip ends within the 5 s wait
		// below while the other keeps playing until stopped.
		addMedia(clip, 800);
		addMedia(other, 60000);

		voice.play(clip, "javascript:clipDone()");
		AppHost.run(100);
		assertTrue(voice.isPlaying());
		assertEquals(clip, voice.getPlayingUrl());
		// About 100 ms have run, so the time left must fall between 0 and the 800 ms length.
		int remain = voice.getRemainTime();
		assertTrue(String.valueOf(remain), remain > 0 && remain <= 800);
		voice.pause();
		assertFalse(voice.isPlaying());
		// play() with no URL resumes the paused clip.
		voice.play();
		assertTrue(voice.isPlaying());
		// At the clip's end the callback URL is loaded; after that nothing is playing and the
		// playing URL is an empty string.
		AppHost.waitFor(() -> "javascript:clipDone()".equals(lastUrl(a)), 5000);
		assertFalse(voice.isPlaying());
		assertEquals("", voice.getPlayingUrl());

		voice.play(other);
		AppHost.run(100);
		assertTrue(voice.isPlaying());
		voice.stop();
		assertFalse(voice.isPlaying());
		// After stop, the remaining time reads -1.
		assertEquals(-1, voice.getRemainTime());
	}

	@Test
	public void musicFromTheNodeStylePlaysThroughItsListOnThePlayerPage() throws Exception {
		final AppMain a = AppHost.launch(null).get();
		PlayListManager.getInstance().removeAllItems(true);
		addMedia(AppHost.ROOT + "alpha.mp3", 60000);
		addMedia(AppHost.ROOT + "beta.mp3", 500);
		// The lyric file is served from ROOT, where the node style's {{root}} lrc entry points.
		AppHost.put("alpha.lrc", "[00:00.00]Alpha line one\n[01:00.00]Alpha line two\n");
		// The node style gives a top toolbar whose button with viewId 3 carries the title, and an
		// audio list. Only Alpha has a lyric and a player home page.
		AppHost.put("nodes/music.html.json", "{\"toolbar\": {\"top\": {\"identifier\": 1, \"content\": "
				+ "[{\"viewId\": 3, \"text\": \"Music\"}]}}, \"webview\": {}, \"audio\": {\"content\": ["
				+ "{\"name\": \"Alpha\", \"singer\": \"Ann\", \"url\": \"{{root}}alpha.mp3\", \"lrc\": \"{{root}}alpha.lrc\","
				+ " \"playerhome\": \"{{root}}pages/player.html\"},"
				+ "{\"name\": \"Beta\", \"singer\": \"Bob\", \"url\": \"{{root}}beta.mp3\"}]}}");

		// Opening music.html with the "self" target reads its node style and builds the audio
		// panel asynchronously, hence the wait.
		a.mSchemaProcesser.dealWithCommand(AppHost.ROOT + "pages/music.html", "self");
		AppHost.waitFor(() -> a.findViewById(R.id.audio_panel) != null, 10000);
		View bar = a.findViewById(R.id.audio_panel);
		final TextView track = (TextView) bar.findViewById(R.id.singer);
		final TextView playButton = (TextView) bar.findViewById(R.id.btn_play);
		((Audio_API) a.mInterfaceList.get("audio")).play();
		// Once playing, the panel shows "Alpha - Ann" and the play button switches to its pause
		// label.
		AppHost.waitFor(() -> "Alpha - Ann".equals(text(track)) && "暂停".equals(text(playButton)), 5000);

		// The player page loads the current item's playerhome in its web view and puts the track
		// name in the title button.
		a.mSchemaProcesser.dealWithCommand("internal:playerpage.showPlayerPage()", null);
		AppHost.run(100);
		View pager = a.findViewById(R.id.viewpager);
		final WebView page = find(pager, WebView.class);
		assertEquals(AppHost.ROOT + "pages/player.html", shadowOf(page).getLastLoadedUrl());
		assertEquals("Alpha", title(a));
		final LyricView lyric = find(pager, LyricView.class);
		// At play time zero the highlighted lyric is Alpha's first line.
		AppHost.waitFor(() -> "Alpha line one".equals(shownLine(lyric)), 5000);

		final ViewPager pages = (ViewPager) pager;
		// showOrHidePlaylist pages the pager to the list at index 0; the list's close button pages
		// back to index 1.
		a.mSchemaProcesser.dealWithCommand("internal:playerpage.showOrHidePlaylist()", null);
		AppHost.waitFor(() -> pages.getCurrentItem() == 0, 5000);
		pager.findViewById(R.id.btn_close).performClick();
		AppHost.waitFor(() -> pages.getCurrentItem() == 1, 5000);

		final ListView list = (ListView) pager.findViewById(R.id.listview);
		// The playing row carries the "*" that rows adds when its state image is visible.
		AppHost.waitFor(() -> rows(list).equals(List.of("*Alpha", "Beta")), 5000);
		// Tapping the second row plays Beta.
		list.performItemClick(list.getChildAt(1), 1, 0);
		AppHost.waitFor(() -> "Beta - Bob".equals(text(track)), 5000);
		AppHost.run(100);
		assertEquals("Beta", title(a));
		// Beta has no playerhome, so the player page's web view loads about:blank.
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
		AppHost.waitFor(() -> rows(list).equals(List.of("Alpha", "*Beta")), 5000);
		// Beta lasts only 500 ms; when it ends, play wraps from the last row back to Alpha.
		AppHost.waitFor(() -> "Alpha - Ann".equals(text(track)), 5000);
	}

	@Test
	public void playListAddsAtTheFrontWrapsAtTheEndsAndClears() throws Exception {
		AppMain a = AppHost.launch(null).get();
		final Audio_API audio = (Audio_API) a.mInterfaceList.get("audio");
		PlayListManager list = PlayListManager.getInstance();
		list.removeAllItems(true);
		// A is added twice, but the rows below show it only once, so a repeated entry does not add
		// a row.
		for (String name : new String[] { "A", "B", "C", "A" }) {
			addMedia(AppHost.ROOT + name + ".mp3", 60000);
			list.addPlayItem(song(name, ""), false);
		}
		audio.playPos(0);
		// Adding C with true moves it to the front instead of adding a second C, giving C, A, B
		// with A still playing.
		list.addPlayItem(song("C", ""), true);

		a.mSchemaProcesser.dealWithCommand("internal:playerpage.showPlayerPage()", null);
		AppHost.run(100);
		final ListView rows = (ListView) a.findViewById(R.id.viewpager).findViewById(R.id.listview);
		AppHost.waitFor(() -> rows(rows).equals(List.of("C", "*A", "B")), 5000);
		// Position 0 is now C.
		audio.playPos(0);
		assertEquals("C", audio.getCurrentItem().getNAME());
		// previous from the first row wraps to the last row, B; next from B wraps back to C.
		audio.previous();
		AppHost.waitFor(() -> rows(rows).equals(List.of("C", "A", "*B")), 5000);
		audio.next();
		assertEquals("C", audio.getCurrentItem().getNAME());
		// Index 3 is past the end of the three rows; C is current afterwards.
		audio.playPos(3);
		assertEquals("C", audio.getCurrentItem().getNAME());
		AppHost.waitFor(() -> rows(rows).equals(List.of("*C", "A", "B")), 5000);

		// The clear button empties the list, leaves no current item and stops playback.
		a.findViewById(R.id.viewpager).findViewById(R.id.btn_clear).performClick();
		AppHost.waitFor(() -> rows(rows).isEmpty(), 5000);
		assertNull(audio.getCurrentItem());
		assertEquals(AudioPlayer.PLAY_STATE_STOPPED, audio.getPlayState());
	}

	@Test
	public void lyricFileIsParsedAndItsLineFollowsThePlayTime() throws Exception {
		AppMain a = AppHost.launch(null).get();
		final Audio_API audio = (Audio_API) a.mInterfaceList.get("audio");
		// A one-element array lets the lambda below hand out the MediaPlayer the app creates.
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		PlayListManager.getInstance().removeAllItems(true);
		addMedia(AppHost.ROOT + "lyric.mp3", 60000);
		PlayListManager.getInstance().addPlayItem(song("lyric", ""), true);
		audio.playPos(0);
		a.mSchemaProcesser.dealWithCommand("internal:playerpage.showPlayerPage()", null);
		AppHost.run(100);
		// The file is written in GBK with title, artist and offset tags. "副歌" has two time tags,
		// [00:01.50] and [00:05.00].
		File lrc = new File(a.getCacheDir(), "lyric.lrc");
		Files.write(lrc.toPath(), ("[ti:Test]\n[ar:Someone]\n[offset:500]\n[00:03.00]第二行\n[00:01.50][00:05.00]副歌\n")
				.getBytes("GBK"));
		a.mInterfaceList.playerPageAPI.onGetLyricFile(lrc, audio.getCurrentItem());
		final LyricView lyric = find(a.findViewById(R.id.viewpager), LyricView.class);
		AppHost.waitFor(() -> audio.getPlayState() == AudioPlayer.PLAY_STATE_PLAYING, 5000);
		// Lines that are not highlighted are drawn as well, so the drawn text holds the second
		// line.
		assertTrue(drawnText(lyric).toString(), drawnText(lyric).contains("第二行"));

		assertNull(lineAt(player[0], lyric, 900));
		assertEquals("副歌", lineAt(player[0], lyric, 1200));
		assertEquals("第二行", lineAt(player[0], lyric, 2500));
		assertEquals("副歌", lineAt(player[0], lyric, 4600));
	}

	@Test
	public void musicPausesForCallsVideoAndVoiceClipsAndResumesAfter() throws Exception {
		AppMain a = AppHost.launch(null).get();
		final Audio_API audio = (Audio_API) a.mInterfaceList.get("audio");
		PlayListManager.getInstance().removeAllItems(true);
		addMedia(AppHost.ROOT + "song.mp3", 60000);
		addMedia(AppHost.ROOT + "clip.amr", 300);
		PlayListManager.getInstance().addPlayItem(song("song", ""), true);
		audio.playPos(0);
		AppHost.waitFor(() -> audio.getPlayState() == AudioPlayer.PLAY_STATE_PLAYING, 5000);

		// An incoming call pauses the music.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(AudioPlayer.PLAY_STATE_PAUSED, audio.getPlayState());
		ArrayList<PlayListItem> videos = new ArrayList<PlayListItem>();
		videos.add(new PlayListItem());
		videos.get(0).setUrl(AppHost.ROOT + "v.mp4");
		ActivityController<VideoPlayerActivity> video = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(a, VideoPlayerActivity.class).putParcelableArrayListExtra("play_list", videos)).setup();
		// The call ends while a video player is still open, so the music stays paused until that
		// activity is destroyed.
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(AudioPlayer.PLAY_STATE_PAUSED, audio.getPlayState());
		video.pause().stop().destroy();
		AppHost.run(50);
		assertEquals(AudioPlayer.PLAY_STATE_PLAYING, audio.getPlayState());

		((Voice_API) a.mInterfaceList.get("voice")).play(AppHost.ROOT + "clip.amr");
		AppHost.run(50);
		assertEquals(AudioPlayer.PLAY_STATE_PAUSED, audio.getPlayState());
		AppHost.waitFor(() -> audio.getPlayState() == AudioPlayer.PLAY_STATE_PLAYING, 5000);

		// Music the user paused stays paused after a call comes and goes.
		audio.pause();
		call(TelephonyManager.EXTRA_STATE_RINGING);
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(AudioPlayer.PLAY_STATE_PAUSED, audio.getPlayState());
	}

	/**
	 * Sends the phone-state broadcast the app listens for, then runs the loop so its receiver
	 * handles it.
	 */
	static void call(String state) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
		AppHost.run(50);
	}

	/**
	 * The URL is built as addMedia builds it, ROOT + name + ".mp3", so the shadow player knows the
	 * song's length.
	 */
	static PlayItem song(String name, String lrc) throws Exception {
		return PlayItem.fromJson(new JSONObject().put("name", name).put("url", AppHost.ROOT + name + ".mp3")
				.put("lrc", lrc));
	}

	/** Sets the play time, waits for the player page's once-a-second lyric tick, returns the line shown. */
	static String lineAt(MediaPlayer player, LyricView lyric, int ms) throws Exception {
		// The seek is handled on the main looper; the 1.2 s sleep covers at least one of the
		// page's once-a-second lyric ticks.
		player.seekTo(ms);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1200);
		return shownLine(lyric);
	}

	/** The lyric line drawn highlighted (larger than the rest), or null. */
	static String shownLine(LyricView lyric) {
		// The highlighted line is the text drawn at the largest size. With sizes 20, 30, 20 it
		// returns the 30-size line, and of equal largest sizes the first drawn is kept.
		ShadowCanvas canvas = draw(lyric);
		String line = null;
		float max = 0;
		float min = Float.MAX_VALUE;
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(i);
			if (e.paint.getTextSize() > max) {
				max = e.paint.getTextSize();
				line = e.text;
			}
			min = Math.min(min, e.paint.getTextSize());
		}
		// If every line has the same size, or nothing was drawn (max 0 stays below min), no line
		// stands out and the result is null.
		return max > min ? line : null;
	}

	static List<String> drawnText(View v) {
		ShadowCanvas canvas = draw(v);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			out.add(canvas.getDrawnTextEvent(i).text);
		}
		return out;
	}

	/**
	 * Drawing onto a Robolectric canvas records each drawText call, which the helpers above read
	 * back.
	 */
	static ShadowCanvas draw(View v) {
		Canvas canvas = new Canvas();
		v.draw(canvas);
		return shadowOf(canvas);
	}

	/** The names in the play list rows, the playing one marked with "*". */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// Only rows that the ListView has laid out as children are read.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			boolean playing = row.findViewById(R.id.imgview_state).getVisibility() == View.VISIBLE;
			out.add((playing ? "*" : "") + text(row.findViewById(R.id.tv_name)));
		}
		return out;
	}

	static String title(AppMain a) {
		// The title is the top toolbar's TabButton with view id 3, the viewId the node style gives
		// it.
		return ((TabButton) a.findViewById(R.id.top).findViewById(3)).getText();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void addMedia(String url, int durationMs) {
		// Without this entry the shadow player has no duration for the URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	static String lastUrl(AppMain a) {
		// Posted loadUrl calls run on the main looper, so it is idled before the last URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = a.mBrowserDiv.mCurrentPtrWebView.getRefreshableView();
		return shadowOf(web).getLastLoadedUrl();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
