/*
 * Draws the lines of a track's lyric down the middle of the view, with the current line larger and
 * coloured and the rest spaced evenly above and below it, or a single placeholder line when no
 * lines are loaded. setPlayItem clears the old lyric and loads the track's cached .lrc file
 * through the inner Lyric, which decodes it in the charset ConvertLrcCode picks, parses the time
 * tags, applies any offset and sorts the lines. updateIndex maps a playback time to a line, and
 * onDraw reads one snapshot of the lines and the index. Lyric is an inner class so a load can
 * reset the view's index and request a redraw.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvanex.appcloud.app_appdiy638.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the lyric of the current track, the current line highlighted and centred. updateIndex is
 * called from a timer thread, so the lines and the index are swapped whole through volatile fields.
 */
public class LyricView extends View {

	/**
	 * Calling initByFile on this from outside also resets mIndex and redraws the view.
	 */
	public Lyric mLyric = new Lyric();

	/**
	 * -1 means playback is before the first line, so no line is highlighted.
	 */
	private volatile int mIndex = -1;
	/** Shown while there are no lyric lines. */
	private volatile String mPlaceholder = "暂无歌词";

	private Paint mPaint;
	private Paint mCurrentPaint;
	private float mLineHeight;

	public LyricView(Context context) {
		super(context);
		init();
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundResource(R.drawable.player_bg_lyric);
		float textSize = 16 * getResources().getDisplayMetrics().scaledDensity;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(textSize);
		mPaint.setColor(Color.LTGRAY);
		// The copy keeps anti-aliasing, centre alignment and size; only the colour and size are
		// then changed.
		mCurrentPaint = new Paint(mPaint);
		mCurrentPaint.setColor(Color.YELLOW);
		mCurrentPaint.setTextSize(textSize * 1.15f);
		mLineHeight = textSize * 1.8f;
	}

	/**
	 * Clears the lyric for a new track (item may be null) and loads it at once if it is cached.
	 */
	public void setPlayItem(PlayItem item) {
		mLyric.clear();
		mIndex = -1;
		if (item == null) {
			mPlaceholder = "暂无歌词";
		} else {
			// An empty singer gives the name alone, otherwise "name - singer".
			mPlaceholder = item.getSINGER().length() == 0 ? item.getNAME() : item.getNAME()
					+ " - " + item.getSINGER();
			// getLyricFile is null when the track has no lyric URL, and the file may not be
			// downloaded yet; in both cases the placeholder stays.
			File file = item.getLyricFile(getContext());
			if (file != null && file.exists()) {
				mLyric.initByFile(file);
			}
		}
		// postInvalidate rather than invalidate, so this may be called off the UI thread.
		postInvalidate();
	}

	/**
	 * Makes the last line whose time is at or before timeMs the current one; returns its index, -1
	 * before the first line.
	 */
	public int updateIndex(long timeMs) {
		// The field is read once so the loop stays on one array even if a load swaps it meanwhile.
		LyricLine[] lines = mLyric.mLines;
		int index = -1;
		// Relies on the lines being sorted: with times 0, 5000 and 9000 and timeMs 6000 the loop
		// stops at 9000 and index is 1; among equal times the last one wins.
		for (int i = 0; i < lines.length && lines[i].time <= timeMs; i++) {
			index = i;
		}
		mIndex = index;
		return index;
	}

	/**
	 * The view runs no timer of its own (the player page drives updateIndex), so there is nothing
	 * to stop.
	 */
	public void stopTimer() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LyricLine[] lines = mLyric.mLines;
		// Local copies keep this frame consistent while updateIndex or a load changes the fields.
		int index = mIndex;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		if (lines.length == 0) {
			canvas.drawText(mPlaceholder, cx, cy, mPaint);
			return;
		}
		// Before the first line the first one is centred, not highlighted.
		int centre = index < 0 ? 0 : index;
		for (int i = 0; i < lines.length; i++) {
			float y = cy + (i - centre) * mLineHeight;
			// Lines more than one line height above or below the view are skipped.
			if (y < -mLineHeight || y > getHeight() + mLineHeight) {
				continue;
			}
			canvas.drawText(lines[i].text, cx, y, i == index ? mCurrentPaint : mPaint);
		}
	}

	static class LyricLine {
		final long time;
		final String text;

		LyricLine(long time, String text) {
			this.time = time;
			this.text = text;
		}
	}

	/**
	 * The lines of an LRC file, sorted by time.
	 */
	public class Lyric {
		/**
		 * Accepts [mm:ss], [mm:ss.xx] and [mm:ss:xx]; minutes may have any number of digits and
		 * the fraction any precision.
		 */
		private final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
		private final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]",
				Pattern.CASE_INSENSITIVE);

		volatile LyricLine[] mLines = new LyricLine[0];

		void clear() {
			mLines = new LyricLine[0];
		}

		/**
		 * Reads "[mm:ss.xx]text" lines (several time tags may share one text); other tags such as
		 * [ti:] and [ar:] are skipped, and [offset:ms] moves every line earlier by ms. A missing or
		 * unreadable file gives an empty lyric.
		 */
		public void initByFile(File f) {
			List<LyricLine> list = new ArrayList<LyricLine>();
			long offset = 0;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(f),
						ConvertLrcCode.charsetDetector(f)));
				String line;
				while ((line = reader.readLine()) != null) {
					// The UTF-8 and UTF-16LE/BE decoders keep a byte order mark as U+FEFF, which
					// would stop the tags from matching at the start of the first line.
					line = line.replace("\uFEFF", "").trim();
					Matcher offsetMatcher = OFFSET_TAG.matcher(line);
					// The offset tag may appear anywhere in the file; the last one read is applied
					// to all lines once reading ends.
					if (offsetMatcher.find()) {
						// A leading plus is removed so that only digits and an optional minus
						// reach parseLong.
						offset = Long.parseLong(offsetMatcher.group(1).replace("+", ""));
						continue;
					}
					Matcher m = TIME_TAG.matcher(line);
					List<Long> times = new ArrayList<Long>();
					// end is where the last leading tag ended, so the text starts there.
					int end = 0;
					// Only the tags at the start of the line belong to it.
					while (m.find() && m.start() == end) {
						// [01:02.5] gives (1 × 60 + 2) × 1000 = 62000, and the fraction 5 × 1000 /
						// 10 adds 500, giving 62500; [01:02.50] adds 50 × 1000 / 100, the same
						// 500.
						long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
						String frac = m.group(3);
						if (frac != null) {
							ms += Long.parseLong(frac) * 1000 / (long) Math.pow(10, frac.length());
						}
						times.add(ms);
						end = m.end();
					}
					// A line without tags adds nothing, since times is empty; a tag with no text
					// adds an empty line.
					String text = line.substring(end).trim();
					for (Long t : times) {
						list.add(new LyricLine(t, text));
					}
				}
			} catch (IOException e) {
				// Lines read before the failure are dropped, so the lyric is empty rather than
				// partial.
				list.clear();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			if (offset != 0) {
				for (int i = 0; i < list.size(); i++) {
					LyricLine l = list.get(i);
					// A positive offset makes lines earlier (offset 500 turns 62500 into 62000), a
					// negative one later; times are clamped at 0.
					list.set(i, new LyricLine(Math.max(0, l.time - offset), l.text));
				}
			}
			// Needed because one text line may carry several times ("[00:10][01:30]chorus"); the
			// sort is stable, so lines with equal times keep file order.
			Collections.sort(list, new Comparator<LyricLine>() {
				@Override
				public int compare(LyricLine a, LyricLine b) {
					return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
				}
			});
			// The array is published whole, and only then is the index reset to -1.
			mLines = list.toArray(new LyricLine[list.size()]);
			mIndex = -1;
			// Nothing else redraws while playback is paused.
			postInvalidate();
		}
	}
}
