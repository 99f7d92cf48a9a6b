/*
 * Splits text from a memory-mapped file into pages and draws them, either for a single book file
 * or for one chapter file at a time supplied by a BookOcfParser. The byte offsets mBufBeginCur and
 * mBufEndCur bracket the current page. nextPage and prePage move these offsets by reading whole
 * paragraphs, breaking them into screen-width lines with Paint.breakText and storing the lines in
 * mLinesToShow. onDraw then paints those lines with an optional centered title, a clock and a read
 * percentage. calcParameters must run after any change to screen size, font size, line spacing or
 * title visibility, because it sets the line count and first baseline used by paging and drawing.
 * When paging runs past either end of a chapter, prepareChapterBuf maps the neighbouring chapter
 * and resets both offsets.
 */
package com.obvanex.appcloud.ebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.ConvertLrcCode;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * Only one buffer is mapped at a time, and every offset is a byte position in that buffer, not a
 * character index, so offsets depend on mCharsetName.
 */
public class BookPageFactory {
	/**
	 * Passed through GraphicsUtil.getDimension in the constructor before it becomes the body font
	 * size.
	 */
	public static final int TEXT_SIZE_DEFAULT = 18;
	/** 指定起始位置为文件开始位置的常量*/
	public static int POS_BEGIN = -1;
	/** 指定起始位置为文件结尾位置的常量*/
	public static int POS_END = -2;
	
	// 当前绘制内容堆
	private MappedByteBuffer mBufCur = null;
	// 当前绘制内容堆长度
	private int mBufLenCur = 0;
	// 当前绘制内容起始/终点索引
	private int mBufBeginCur = 0, mBufEndCur = 0;

	/**
	 * Used to read the foot color, the line spacing array and the ImageCache instance.
	 */
	private Context mContext;

	/**
	 * Stays null after openbook(String); prepareChapterBuf dereferences it, so chapter paging
	 * needs openBook(BookOcfParser) first, while mChapterTotalNum of 1 keeps pageDown from
	 * switching chapters.
	 */
	private BookOcfParser mBookOcfParser;

	/** 章节总数*/
	private int mChapterTotalNum = 1;

	/** 目前正在显示的章节索引*/
	private int mChapterCur = 0;

	// 使用的编码
	private String mCharsetName = "utf-8";

	private int mScreenWidth; // 屏幕宽度

	
	private int mScreenHeight; // 屏幕高度
	
	/** 电子书当前阅读的背景*/
	private Bitmap mBookBg = null;
	
	/** mPercentHeight为底部的百分比和时间区域，mScreenHeight - mPercentHeight为这个区域的起始高度*/
	private int mPercentHeight; // 底边距高度
	/** 正文字体大小*/
	private int mFontSizeBody;
	
	private Paint mPaint;
	
	/** 底部小字（页面百分比和时间）显示颜色*/
	private int mFootTextColor = R.color.book_foot;
	
	/**
	 * Set in calcParameters and divided by the line height to get mLineCountBody.
	 */
	private float mVisibleHeightBody;  // 可绘制区域高度
	
	/** 标题区域高度*/
	private float mVisibleHeightTitle;
	
	/** 可绘制区域宽度*/
	private float mVisibleWidth;
	
	/**
	 * Set by prePage when there is nothing earlier to show; the page content is then left
	 * unchanged.
	 */
	private boolean mIsFirstPage;
	
	/**
	 * Set by nextPage when the last chapter is exhausted; the page content is then left unchanged.
	 */
	private boolean mIsLastPage;
	
	/** 正文第一行字起始位置*/
	private float mStartPosBody;
	
	
	/** 标题的行数*/
	private int mLineCountTitle;

	/** 正文的行数*/
	private int mLineCountBody;
	
	/**
	 * Lines of the current page as produced by pageDown; when it is empty, onDraw lays out a page
	 * before drawing.
	 */
	private Vector<String> mLinesToShow = new Vector<String>();
	
	/**
	 * Title lines wrapped at the title font size by initTitleLines.
	 */
	private Vector<String> mLinesTitleToShow = new Vector<String>();
	
	/**
	 * The day and night colors are copied into mTextColor, mFootTextColor and mBackColor by
	 * setDisplayByMode.
	 */
	private int mDayTextColor = Color.BLACK;// 白天正文文字颜色
	private int mNightTextColor = Color.parseColor("#ff949494");//夜间正文文字颜色
	private int mNightFootTextColor = Color.parseColor("#ff454945");
	/**
	 * Starts as a resource id, but the constructor replaces it with the resolved color.
	 */
	private int mDayFootTextColor = R.color.book_foot;
	private Bitmap mDayBg = null;
	private Bitmap mNightBg = null;
	
	/** 正文字体颜色*/
	private int mTextColor = Color.BLACK;
	
	/** 没有背景时候的背景颜色*/
	private int mBackColor = Color.WHITE; 
	
	/**
	 * Replaced in the constructor by its getDimension conversion.
	 */
	public int mMarginWidth = 15; // 左右与边缘的距离
	
	/**
	 * The constructor converts this value and adds GraphicsUtil.BAR_HEIGHT; the result is also the
	 * baseline of the small header title.
	 */
	public int mMarginHeight = 0; // 上下与边缘的距离
	
	/**
	 * Added before the first title baseline and included in mVisibleHeightTitle.
	 */
	public int mBigTitleHeight = 60; // 大标题的高度
	
	public int mMarginTitleToBody = 20; // 大标题与正文的距离
	
	/**
	 * Replaced by the chapter title in prepareChapterBuf; it is wrapped as the big title or drawn
	 * as a small header.
	 */
	private String mBookTitle = "书名";
	
	/**
	 * Created only when setBgBitmap receives a non-null bitmap.
	 */
	private Matrix mMatrix;
	
	/** 行间距的等级*/
	private int mLineSpacingLevel = 1; // 从0开始
	
	/** 为false时，读到结尾会按结尾位置计算百分比*/
	private boolean m_needShowEnd = false;
	
	/**
	 * Kept so that rearrange can redraw without a new call from the view.
	 */
	private Canvas mLatestCanvas = null;
	
	/** 是否是日间模式*/
	private boolean mReadModeDay = true;
	
	/**
	 * True when the page being laid out should reserve space for the big title.
	 */
	private boolean mNeedShowTitle = false;
	
	/**
	 * Copied from mNeedShowTitle in onDraw, so it describes the page last drawn.
	 */
	private boolean mTitleIsShowing= false;
	
	
	/**
	 * calcParameters runs last because it reads every converted size; at offset 0,
	 * judgeNeedShowTitle(false) returns true, so the first layout reserves the title area.
	 */
	public BookPageFactory(Context context, int screenWidth, int screenHeight){		
		mContext = context;
		mDayFootTextColor = mFootTextColor = context.getResources().getColor(R.color.book_foot);
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mFontSizeBody = GraphicsUtil.getDimension(TEXT_SIZE_DEFAULT);
		mPercentHeight = GraphicsUtil.getDimension(15);
		mMarginWidth = GraphicsUtil.getDimension(mMarginWidth);
		mMarginHeight = GraphicsUtil.getDimension(mMarginHeight) + GraphicsUtil.BAR_HEIGHT;
		mMarginTitleToBody = GraphicsUtil.getDimension(mMarginTitleToBody);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTextSize(mFontSizeBody);
		mPaint.setColor(mTextColor);
		Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);  
		mPaint.setTypeface(font);
		
		mNeedShowTitle = judgeNeedShowTitle(false);
		calcParameters(mNeedShowTitle);
	}
	
	
	public boolean isReadModeDay(){
		return mReadModeDay;
	}
	
	public void initReadMode(boolean dayMode){
		mReadModeDay = dayMode;
		setDisplayByMode();
	}
	
	public int getBufBegin() {
		return mBufBeginCur;
	}

	/**
	 * Both offsets are set equal so the next pageDown starts here; openBook passes mBufBeginCur as
	 * the chapter start, so call this first.
	 */
	public void initBufBegin(int bufBegin) {
		mBufEndCur = bufBegin;
		mBufBeginCur = bufBegin;
	}
	
	public int getchapterCur() {
		return mChapterCur;
	}

	public void setmChapterCur(int mChapterCur) {
		this.mChapterCur = mChapterCur;
	}
	
	/**
	 * The charset is detected before paging because paragraph scanning looks for newline bytes in
	 * that encoding; the offsets are not reset.
	 */
	public void openbook(String strFilePath, String bookTitle) throws IOException {
		File book_file = new File (strFilePath);
		long lLen = book_file.length();
		mBufLenCur = (int)lLen;
		mCharsetName = ConvertLrcCode.charsetDetector(book_file);
		RandomAccessFile bookFile = new RandomAccessFile(book_file, "r");
		try {
			mBufCur = bookFile.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, lLen);
		} finally {
			// The mapping stays valid once the file is closed.
			bookFile.close();
		}
		mBookTitle = bookTitle;
	}

	/**
	 * Maps chapter mChapterCur at mBufBeginCur, so set both before calling this.
	 */
	public void openBook(BookOcfParser bookOcfParser) throws FileNotFoundException, IOException {
		mBookOcfParser = bookOcfParser;
		mChapterTotalNum = bookOcfParser.getChapterNum();
		prepareChapterBuf(mChapterCur, mBufBeginCur);
	}

	/** 根据给定的偏移量，向前读取一个段落的数据*/
	protected byte[] readParagraphBack(int nFromPos) {
		int nEnd = nFromPos;
		int i;
		byte b0, b1;
		if (mCharsetName.equalsIgnoreCase("UTF-16LE")) {
			// The scan steps back one byte at a time. It skips the newline ending just before
			// nFromPos, so the returned paragraph keeps its own terminator.
			i = nEnd - 2;
			while (i > 0) {
				b0 = mBufCur.get(i);
				b1 = mBufCur.get(i + 1);
				if (b0 == 0x0a && b1 == 0x00 && i != nEnd - 2) {
					// Moves past the previous paragraph's newline pair, so the result starts at
					// this paragraph's first byte.
					i += 2;
					break;
				}
				i--;
			}

		} else if (mCharsetName.equalsIgnoreCase("UTF-16BE")) {
			i = nEnd - 2;
			while (i > 0) {
				b0 = mBufCur.get(i);
				b1 = mBufCur.get(i + 1);
				if (b0 == 0x00 && b1 == 0x0a && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}
		} else {
			// For example, with "ab\ncd\n" and nFromPos 6, the newline at 5 is skipped and the one
			// at 2 is found; i becomes 3 and the method returns "cd\n".
			i = nEnd - 1;
			while (i > 0) {
				b0 = mBufCur.get(i);
				if (b0 == 0x0a && i != nEnd - 1) {
					i++;
					break;
				}
				i--;
			}
		}
		// Happens when nFromPos is below the width of one newline; the loop never runs, the start
		// is clamped to 0, and a nFromPos of 0 yields an empty array.
		if (i < 0)
			i = 0;
		int nParaSize = nEnd - i;
		int j;
		byte[] buf = new byte[nParaSize];
		for (j = 0; j < nParaSize; j++) {
			buf[j] = mBufCur.get(i + j);
		}
		return buf;
	}

	/** 根据给定的偏移量，向后读取一个段落的数据*/
	protected byte[] readParagraphForward(int nFromPos) {
		// Reads up to and including the next newline, or to the end of the buffer; a start at or
		// past the end yields an empty array.
		int nStart = nFromPos;
		int i = nStart;
		byte b0, b1;
		// 根据编码格式判断换行
		if (mCharsetName.equalsIgnoreCase("UTF-16LE")) {
			// The UTF-16 branches read in pairs from nFromPos, so the start must be on a code unit
			// boundary.
			while (i < mBufLenCur - 1) {
				b0 = mBufCur.get(i++);
				b1 = mBufCur.get(i++);
				if (b0 == 0x0a && b1 == 0x00) {
					break;
				}
			}
		} else if (mCharsetName.equalsIgnoreCase("UTF-16BE")) {
			while (i < mBufLenCur - 1) {
				b0 = mBufCur.get(i++);
				b1 = mBufCur.get(i++);
				if (b0 == 0x00 && b1 == 0x0a) {
					break;
				}
			}
		} else {
			while (i < mBufLenCur) {
				b0 = mBufCur.get(i++);
				if (b0 == 0x0a) {
					break;
				}
			}
		}
		int nParaSize = i - nStart;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = mBufCur.get(nFromPos + i);
		}
		return buf;
	}

	/** 向后读取一页，返回这一页要显示的行*/
	protected Vector<String> pageDown(boolean fromPageUp)
			throws FileNotFoundException, IOException {
		// When the current chapter is used up, the next one is mapped before layout so the page
		// starts at that chapter's beginning.
		if (mBufEndCur >= mBufLenCur && mChapterCur + 1 < mChapterTotalNum) {
			prepareChapterBuf(mChapterCur + 1, POS_BEGIN);
		}
		// prePage has already chosen the title state; judging again here with pageUp false would
		// allow the title only at offset 0.
		if (!fromPageUp) {
			mNeedShowTitle = judgeNeedShowTitle(false);
			calcParameters(mNeedShowTitle);
		}
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();
		while (lines.size() < mLineCountBody && mBufEndCur < mBufLenCur) {
			byte[] paraBuf = readParagraphForward(mBufEndCur); // 读取一个段落
			// The end first moves past the whole paragraph and is pulled back below for any
			// unplaced tail.
			mBufEndCur += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, mCharsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strReturn = "";
			// The terminator is remembered so it can be counted when the tail is rolled back.
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			// An empty paragraph becomes a blank line.
			if (strParagraph.length() == 0) {
				lines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				// breakText returns how many characters fit in mVisibleWidth.
				int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth,
						null);
				if (nSize >= strParagraph.length()) {
					lines.add(strParagraph);
					strParagraph = "";
					break;
				}
				lines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				if (lines.size() >= mLineCountBody) {
					break;
				}
			}
			// For example, in UTF-8 with "abcdefghij\n" at 0, the end becomes 11; if only "abcdef"
			// fits on a full page, the tail "ghij\n" is 5 bytes, so the end becomes 6.
			if (strParagraph.length() != 0) {
				try {
					mBufEndCur -= (strParagraph + strReturn)
							.getBytes(mCharsetName).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return lines;
	}

	/** 向前翻一页，返回新的起始位置*/
	protected int pageUp(boolean showTitle) throws FileNotFoundException,
			IOException {
		// At the start of a chapter, paging back continues from the end of the previous chapter.
		if (mBufBeginCur <= 0 && mChapterCur > 0) {
			prepareChapterBuf(mChapterCur - 1, POS_END);
		} else if (mBufBeginCur < 0) {
			mBufBeginCur = 0;
		}
		calcParameters(showTitle);
		Vector<String> lines = new Vector<String>();
		String strParagraph = "";
		// Whole paragraphs are collected backwards and prepended, so the lines stay in reading
		// order.
		while (lines.size() < mLineCountBody && mBufBeginCur > 0) {
			Vector<String> paraLines = new Vector<String>();
			byte[] paraBuf = readParagraphBack(mBufBeginCur);
			mBufBeginCur -= paraBuf.length;
			try {
				strParagraph = new String(paraBuf, mCharsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");

			if (strParagraph.length() == 0) {
				paraLines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth,
						null);
				if (nSize >= strParagraph.length()) {
					paraLines.add(strParagraph);
					strParagraph = "";
					break;
				}
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			lines.addAll(0, paraLines);
		}

		// Surplus leading lines are dropped and their bytes added to the begin offset, so the page
		// ends near the old begin offset.
		while (lines.size() > mLineCountBody) {
			try {
				mBufBeginCur += lines.get(0).getBytes(mCharsetName).length;
				lines.remove(0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The end offset equals the begin offset, so the following pageDown lays out forward from
		// the new start; judgeNeedShowTitle uses the returned offset.
		mBufEndCur = mBufBeginCur;
		return mBufBeginCur;
	}

	public void prePage() throws IOException {
		// This is the start of the first chapter with the title already shown, so there is nothing
		// earlier.
		if (mBufBeginCur <= 0 && mChapterCur == 0 && mTitleIsShowing) {
			mBufBeginCur = 0;
			mIsFirstPage = true;
			return;
		} else {
			mIsFirstPage = false;
		}
		mLinesToShow.clear();
		mNeedShowTitle = judgeNeedShowTitle(true);
		
		calcParameters(mNeedShowTitle);
		
		// pageUp only finds the new start; pageDown(true) then fills the lines using the title
		// layout chosen above.
		pageUp(mNeedShowTitle);
		mLinesToShow = pageDown(true);
	}

	/**
	 * Recomputes the layout for the last drawn title state but does not break lines again.
	 */
	public void setScreenSize(int screenWidth, int screenHeight){
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		calcParameters(mTitleIsShowing);
	}
	
	public void nextPage() throws IOException {
		// This counts as the end only in the last chapter; otherwise pageDown moves to the next
		// chapter.
		if (mBufEndCur >= mBufLenCur && mChapterCur >= mChapterTotalNum - 1) {
			mIsLastPage = true;
			return;
		} else {
			mIsLastPage = false;
		}
		mLinesToShow.clear();
		mBufBeginCur = mBufEndCur;
		mLinesToShow = pageDown(false);
	}

	public void onDraw(Canvas c) {
		mLatestCanvas = c;
		// Lays out the first page on the first draw.
		if (mLinesToShow.size() == 0) {
			try {
				mLinesToShow = pageDown(false);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		// Restores the body size, because the previous draw left the footer size set.
		mPaint.setTextSize(mFontSizeBody);
		
		if (mLinesToShow.size() > 0) {
			if(null == mBookBg){
				c.drawColor(mBackColor);
			}else{
				c.drawBitmap(mBookBg, mMatrix, null);
			}
			mPaint.setColor(mTextColor);
			int y = (int) mStartPosBody;
			for (String strLine : mLinesToShow) {
				c.drawText(strLine, mMarginWidth, y, mPaint);
				// The line advance matches the divisor in calcParameters, so mLineCountBody lines
				// fit the body area.
				y += mFontSizeBody + getLineSpacing()/2;
			}
		}
		mTitleIsShowing = mNeedShowTitle;
		if (mNeedShowTitle && mLinesTitleToShow.size() > 0) {
			mPaint.setTextSize(this.getTitleFontSize());
			Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);  
			mPaint.setTypeface(font);
			int y = mMarginHeight + getLineSpacing()/2 +mBigTitleHeight;
			for (String strLine : mLinesTitleToShow) {
				// Centers each title line: x is the margin plus half of the width left over after
				// the text.
				c.drawText(strLine, mMarginWidth + (mVisibleWidth - mPaint.measureText(strLine))/2, y, mPaint);
				y += this.getTitleFontSize() + getLineSpacing()/2;
			}
		}
		
		Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);  
		mPaint.setTypeface(font);
		mPaint.setTextSize(GraphicsUtil.getDimension(16));
		
		// The small header title is drawn only when the big title is not shown.
		if (!mNeedShowTitle) {
			mPaint.setColor(mFootTextColor);

			c.drawText(mBookTitle, mMarginWidth, mMarginHeight, mPaint);
		}
		
		// The percentage comes from the begin offset; at the end of the buffer with m_needShowEnd
		// false it uses the end offset, so with length 2000, begin 1500 and end 2000 it shows
		// 100.0% instead of 75.0%.
		float fPercent = 0;
		if (mBufLenCur != 0) {
			fPercent = (float) (mBufBeginCur * 1.0 / mBufLenCur);
			if (!isNeedShowEnd() && (mBufEndCur >= mBufLenCur)) { 
			    fPercent = (float) (mBufEndCur * 1.0 / mBufLenCur);
			}
			
		}
		DecimalFormat df = new DecimalFormat("#0.0");
		String strPercent = df.format(fPercent * 100) + "%";
		// The width of "999.9%" fixes the x of the percentage whatever its actual text.
		int nPercentWidth = (int) mPaint.measureText("999.9%") + 1;
		
		// Calendar.HOUR is 0 to 11; PM hours get 12 added, so 3:07 PM shows as "15:07", and AM
		// hours below 10 are zero-padded.
		Calendar ca=Calendar.getInstance();
		int minute = ca.get(Calendar.MINUTE);
		int hour = ca.get(Calendar.HOUR);
		String timeStr = "";
		
		if(ca.get(Calendar.AM_PM)==Calendar.AM){   
		    //上午
			if(hour < 10){
				timeStr += ( "0"+hour );
			}else{
				timeStr += ( hour );
			}
		}else{   
		    //下午
			timeStr += ( hour + 12 );
		}
		if(minute < 10){
			timeStr += ( ":0"+minute );
		}else{
			timeStr += ( ":" + minute);
		}
		
		mPaint.setColor(mFootTextColor);
		c.drawText(timeStr, mMarginWidth, mScreenHeight-mPercentHeight, mPaint);
		
		c.drawText(strPercent, mScreenWidth - nPercentWidth - GraphicsUtil.getDimension(10),
				mScreenHeight-mPercentHeight, mPaint);
	}

	public void prepareChapterBuf(int chapterIndex, int startPos)
			throws FileNotFoundException, IOException {
		// The chapter index changes even if no file comes back; the buffer, offsets and title then
		// stay as they were.
		mChapterCur = chapterIndex;
		File file = mBookOcfParser.getParsedChapter(chapterIndex);
		if (file != null) {
			mBufLenCur = (int) file.length();
			mCharsetName = ConvertLrcCode.charsetDetector(file);
			RandomAccessFile chapterFile = new RandomAccessFile(file, "r");
			try {
				mBufCur = chapterFile.getChannel().map(
						FileChannel.MapMode.READ_ONLY, 0, mBufLenCur);
			} finally {
				chapterFile.close();
			}
			mBookTitle = mBookOcfParser.getChapterTitle(chapterIndex);
			// POS_BEGIN and POS_END are negative, so they cannot clash with a real offset.
			if (startPos == POS_BEGIN) {
				mBufBeginCur = mBufEndCur = 0;
			} else if (startPos == POS_END) {
				mBufBeginCur = mBufEndCur = mBufLenCur;
			} else {
				mBufBeginCur = mBufEndCur = startPos;
			}
		}
	}

	public int getMarginWidth() {
		return mMarginWidth;
	}

	public int getMarginHeight() {
		return mMarginHeight;
	}
	
	public void setBgBitmap(Bitmap BG) {
		mDayBg = BG;
		if(BG != null){
			// The bitmap is cached under a fixed key, so each call replaces the previous entry.
			ImageCache.getInstance(mContext).putBitmap("book_bitmap_temp", BG);
			mMatrix = new Matrix();
			int width = BG.getWidth();
			int height = BG.getHeight();
			// The x and y scales are set separately to fill the screen; for example, a 480x800
			// bitmap on a 1080x1920 screen scales by 2.25 and 2.4.
			float scaleWidth=((float)mScreenWidth/width);
		    float scaleHeight=((float)mScreenHeight/height);
			mMatrix.postScale(scaleWidth, scaleHeight);
		}
		// The new background applies at once only in day mode.
		if(mReadModeDay){
			mBookBg = mDayBg;
		}
	}

	public boolean isfirstPage() {
		return mIsFirstPage;
	}

	public boolean islastPage() {
		return mIsLastPage;
	}
	
	public void setNeedShowEnd(boolean needShowEnd){
		m_needShowEnd = needShowEnd;
	}
	
	public boolean isNeedShowEnd(){
		return m_needShowEnd;
	}
	
	/**
	 * Moves mBufEndCur to where a page starting at mBufBeginCur ends under the current layout.
	 */
	public void reCalcLines(){
		try {
			mBufEndCur = mBufBeginCur;
			pageDown(false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void changeTextSize(boolean increase){
		int font;
		if(increase){
			font = mFontSizeBody + 2;
		}else{
			font = mFontSizeBody - 2;
		}
		// Sizes that would fall outside getDimension(12) to getDimension(32) are ignored.
		if(font >= GraphicsUtil.getDimension(12) && font <= GraphicsUtil.getDimension(32)){
			this.setTextSize(font);
		}
	}

	public void setTextSize(int textSizeBody){
		mFontSizeBody = textSizeBody;
		mPaint.setTextSize(mFontSizeBody);
		
		// Order matters: the paint size, then the layout, then line breaking.
		this.calcParameters(mTitleIsShowing);
		this.reCalcLines();
	}
	
	public void calcParameters(boolean showTitle) {
		// Must come before initTitleLines, which wraps text to mVisibleWidth.
		mVisibleWidth = mScreenWidth - mMarginWidth * 2;
		this.initTitleLines();
		mVisibleHeightTitle = mLineCountTitle*(getTitleFontSize() + getLineSpacing()/2) + mBigTitleHeight;
		// For example, with height 800, top margin 50, gap 20, footer 15, no title, font 18 and
		// spacing 10: the body is 800-70-15-15 = 700, the line is 18+5 = 23, giving 30 lines
		// starting at 85.
		mVisibleHeightBody = mScreenHeight - (mMarginHeight + mMarginTitleToBody) - (showTitle ? mVisibleHeightTitle : mPercentHeight) - mPercentHeight;
		mLineCountBody = (int) (mVisibleHeightBody / (mFontSizeBody + getLineSpacing()/2)); // 可显示的行数

		mStartPosBody = mMarginHeight + mMarginTitleToBody + (showTitle? mVisibleHeightTitle : mPercentHeight);
	}
	
	
	/**
	 * 切换日间/夜间模式
	 * @return 返回当前是不是日间模式
	 */
	public boolean changeDayOrNightMode(){
		mReadModeDay = !mReadModeDay;
		setDisplayByMode();
		return mReadModeDay;
	}
	
	
	private void setDisplayByMode(){
		if(mReadModeDay){
			mBookBg = mDayBg;
			mBackColor = Color.WHITE;
			mTextColor = mDayTextColor;
			mFootTextColor = mDayFootTextColor;
		}else{
			mBookBg = mNightBg;
			mBackColor = Color.BLACK;
			mTextColor = mNightTextColor;
			mFootTextColor = mNightFootTextColor;
		}
		mPaint.setColor(mTextColor);
	}
	
	/**
	 * 设置行间距等级，并重新排版
	 * @param level 行间距的等级
	 */
	public void setLineSpacingLevel(int level){
		// The level indexes the read_line_spacing resource array; an out-of-range level throws
		// ArrayIndexOutOfBoundsException in getLineSpacing.
		mLineSpacingLevel = level;
		calcParameters(mTitleIsShowing);
		this.reCalcLines();
	}
	
	
	/**
	 * Only half of this value is added to each line height.
	 */
	private int getLineSpacing(){
		return GraphicsUtil.getDimension(mContext.getResources().getIntArray(R.array.read_line_spacing)[mLineSpacingLevel]);
	}
	
	public int getLineSpaceingLevel(){
		return mLineSpacingLevel;
	}

	
	/**
	 * Needs an earlier onDraw so that mLatestCanvas is set; nextPage lays out the page again from
	 * its current start before redrawing.
	 */
	@SuppressLint("WrongCall")
	public void rearrange(PageWidget pageWidget) {
		this.setEndToBegin();
		try {
			nextPage();
			this.onDraw(mLatestCanvas);
			pageWidget.postInvalidate(); //刷新新的Bitmap
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setEndToBegin(){
		mBufEndCur = mBufBeginCur;
	}

	public int getFontSize() {
		return mFontSizeBody;
	}
	
	/**
	 * Switches the paint to the title size while measuring, then restores the body size; an empty
	 * title gives zero lines.
	 */
	private void initTitleLines(){
		String title = mBookTitle;
		mPaint.setTextSize(this.getTitleFontSize());
		mLinesTitleToShow.clear();
		while(title.length()>0){
			int nSize = mPaint.breakText(title, true, mVisibleWidth, null);
			if(nSize >= title.length()){
				mLinesTitleToShow.add(title);
				break;
			}
			mLinesTitleToShow.add(title.substring(0, nSize));
			title = title.substring(nSize);
		}
		mLineCountTitle = mLinesTitleToShow.size();
		mPaint.setTextSize(mFontSizeBody);
	}
	
	/** 根据传入的布尔变量pageUp，判断显示上一页还是下一页，根据这一变量判断是否显示大标题*/
	private boolean judgeNeedShowTitle(boolean pageUp){
		boolean show = false;
		// Going forward, the title shows only at offset 0 of a chapter.
		if(false == pageUp && mBufBeginCur==0){
			show = true;
		}else if(false == pageUp && mBufBeginCur > 0){
			show = false;
		}else if(true == pageUp){
			int oldChapter = mChapterCur;
			int oldBegin = mBufBeginCur;
			int oldEnd = mBufEndCur;
			try {
				// A trial pageUp checks whether the previous page would start at offset 0 in the
				// same chapter.
				if(pageUp && (!mTitleIsShowing)){
					int newBegin = pageUp(true);
					if(newBegin ==0 && oldChapter == mChapterCur){
						show = true;
					}
				}
				// With the title showing at offset 0, the trial checks whether the previous page
				// starts a different chapter.
				if(pageUp && mTitleIsShowing && mBufBeginCur==0){
					int anotherBegin = pageUp(true);
					if(anotherBegin==0 && oldChapter != mChapterCur){
						show = true;
					}
				}
				// The trial moved the offsets and possibly the chapter, so both are restored; the
				// caller recomputes the layout afterwards.
				if(oldChapter != mChapterCur){
					prepareChapterBuf(oldChapter, oldBegin);
				}
				mBufBeginCur = oldBegin;
				mBufEndCur = oldEnd;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return show;
	}
	
	private int getTitleFontSize(){
		// Titles are always getDimension(7) larger than the body font.
		return mFontSizeBody + GraphicsUtil.getDimension(7);
	}
}
