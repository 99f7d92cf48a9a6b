/*
 * Parses a book's navigation file (META-INF/book.ncx under the book directory) once, in the
 * constructor, into a BookIndexInfo holding the root path, author, title and an ordered chapter
 * list. The public accessors index into that list. getParsedChapter turns a chapter's XML into a
 * plain-text file of paragraph text, cached under a chapters folder and built only when the cache
 * file is missing. Read and parse errors are printed and swallowed, so a failed parse leaves
 * whatever entries were collected before the failure.
 */
package com.obvanex.appcloud.ebook;

import android.util.Xml;

import com.obvanex.appcloud.util.FileUtils;
import com.obvanex.appcloud.util.GlobalConst;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class BookOcfParser implements Serializable{
	private final static String TAG = "BookOcfParser";
	
	private final static String PATH_BOOK_PARSED_CHAPTERS = "chapters";								/* 纯文本章节目录 */
	private final static String PATH_BOOK_INDEX_FILE = "META-INF/book.ncx";						    /* 图书目录文件 */
	
	private String mBookPath;
	private BookIndexInfo mBookIndexInfo; 
	
	/**
	 * The index is parsed here, so the accessors work immediately; a missing index file leaves an
	 * empty chapter list.
	 */
	public BookOcfParser(String bookAbsPath) {
		mBookPath = bookAbsPath;
		mBookIndexInfo = new BookIndexInfo();
		parseBookIndex(mBookIndexInfo, getFileStream(mBookPath + File.separator + PATH_BOOK_INDEX_FILE ));
	}
	
	/**
	 * Returns null when the file cannot be opened, and both parse methods treat null as nothing to
	 * parse.
	 */
	private InputStream getFileStream( String absPath ) { 
		InputStream is = null;
		try {
			is = FileUtils.readFile(new File(absPath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}
	
	private void parseBookIndex(BookIndexInfo bookIndexInfo, InputStream bookIndexFileStream ) {
		if( bookIndexFileStream != null ) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				ChapterInfo chapterInfo = null;
				String nodeName;
				// nodeStack holds the enclosing docAuthor, docTitle, navPoint and navLabel
				// elements, so a text or content element knows what it belongs to; parentLabels
				// holds the labels of currently open navPoints, innermost on top.
				Stack<String> nodeStack = new Stack<String>();
				Stack<String> parentLabels = new Stack<String>();
				parser.setInput(bookIndexFileStream, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						nodeName = parser.getName();
						if(  nodeName.equalsIgnoreCase(BookIndexInfo.NODE_ROOT_PATH) ) {
							bookIndexInfo.mRootPath = parser.nextText();
						}else if( nodeName.equalsIgnoreCase(BookIndexInfo.NODE_DOC_AUTHOR) ) {
							nodeStack.push(nodeName);
						} else if( nodeName.equalsIgnoreCase(BookIndexInfo.NODE_DOC_TITLE) ) {
							nodeStack.push(nodeName);
						} else if( nodeName.equalsIgnoreCase(BookIndexInfo.NODE_NAVPOINT ) ) {
							nodeStack.push(nodeName);
							// Play order is read from the second attribute by position, not by
							// name; an empty value gives 0, and a non-numeric one throws, which
							// ends the whole index parse.
							String playOrder = parser.getAttributeValue(1);
							// A single chapterInfo is kept, so opening a nested navPoint replaces
							// its parent's; a navPoint with children is therefore never added
							// itself, and its label survives only as a parent label of the
							// chapters inside it.
							chapterInfo = new ChapterInfo();
							if( playOrder.length() != 0 ) {
								chapterInfo.playOrder = Integer.parseInt(playOrder);
							} else {
								chapterInfo.playOrder = 0;
							}
						} else if( nodeName.equalsIgnoreCase(BookIndexInfo.NODE_NAVLABEL ) ) {
							nodeStack.push(nodeName);
						} else if( nodeName.equalsIgnoreCase(BookIndexInfo.NODE_TEXT ) ) {
							if( nodeStack.peek().equalsIgnoreCase(BookIndexInfo.NODE_DOC_AUTHOR ) ) {
								bookIndexInfo.mDocAuthor = parser.nextText();
							} else if( nodeStack.peek().equalsIgnoreCase(BookIndexInfo.NODE_DOC_TITLE ) ) {
								bookIndexInfo.mDocTitle = parser.nextText();
							} else if( nodeStack.peek().equalsIgnoreCase(BookIndexInfo.NODE_NAVLABEL) ) {
								chapterInfo.label = parser.nextText();
								parentLabels.add(chapterInfo.label);
							}
						} else if( nodeName.equalsIgnoreCase(BookIndexInfo.NODE_CONTENT )) {
							if( nodeStack.peek().equalsIgnoreCase(BookIndexInfo.NODE_NAVPOINT )) {
								chapterInfo.contentPath = parser.getAttributeValue(null, "src");
							}
						}
						
						break;
					case XmlPullParser.END_TAG:
						nodeName = parser.getName();
						String lastNode = null;
						// Only the four tracked element names pop nodeStack, which keeps it in
						// step with the pushes in the START_TAG case.
						if( nodeName.equalsIgnoreCase(BookIndexInfo.NODE_DOC_AUTHOR) 
								|| nodeName.equalsIgnoreCase(BookIndexInfo.NODE_DOC_TITLE)
								|| nodeName.equalsIgnoreCase(BookIndexInfo.NODE_NAVPOINT)
								|| nodeName.equalsIgnoreCase(BookIndexInfo.NODE_NAVLABEL)
								) {
							lastNode = nodeStack.pop();
						}
						
						if (lastNode != null) {
							if( lastNode.equalsIgnoreCase(BookIndexInfo.NODE_NAVPOINT )) {
								// Popping first drops the closing navPoint's own label, so only
								// its ancestors' labels are left to copy.
								if( parentLabels.size() > 0 ) {
									parentLabels.pop();
								}
								if( chapterInfo != null ) {
									// Labels are copied from the top of the stack down, innermost
									// first: with open labels [Part 1, Sec 2], the chapter gets
									// [Sec 2, Part 1].
									for( int i = 0; i < parentLabels.size(); i++) {
										chapterInfo.parentLabels.add(parentLabels.get(parentLabels.size() - i - 1));
									}
									
									bookIndexInfo.mChapterInfos.add(chapterInfo);
									chapterInfo = null;
								}
							}
						}
						
						break;
					case XmlPullParser.TEXT:
						break;
					}
					
					event = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					bookIndexFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public int getChapterNum() {
		return mBookIndexInfo.mChapterInfos.size();
	}
	
	public String getChapterTitle(int chapterIdx) {
		String title = null;
		// An index at or past the chapter count returns null.
		if( chapterIdx < getChapterNum() ) {
			title = mBookIndexInfo.mChapterInfos.get(chapterIdx).label;
		}
		return title ;
	}
	
	public String getAbsoluteChapterTitle(int chapterIdx) {
		String title = null;
		if( chapterIdx < getChapterNum() ) {
			StringBuffer stringBuffer = new StringBuffer();  
            // Parent labels come innermost first, so for the example above the result is "Sec 2
            // Part 1 Ch 3".
            for( int i=0; i<mBookIndexInfo.mChapterInfos.get(chapterIdx).parentLabels.size(); i++ ) {
            	stringBuffer.append(mBookIndexInfo.mChapterInfos.get(chapterIdx).parentLabels.get(i)).append(" ");
            }
            stringBuffer.append(mBookIndexInfo.mChapterInfos.get(chapterIdx).label);
            title = stringBuffer.toString();
		}
		return title ;
	}
	
	public int getChapterPlayOrder(int chapterIdx) {
		// No bounds check; an out-of-range index makes List.get throw.
		return mBookIndexInfo.mChapterInfos.get(chapterIdx).playOrder;
	}
	
	public File getParsedChapter(int chapterIdx) {
		File file = null;
		// Same as chapterIdx >= size, which returns null.
		if( chapterIdx + 1 > mBookIndexInfo.mChapterInfos.size() ) {
			file = null;
		} else {
			String chapterPath = mBookIndexInfo.mChapterInfos.get(chapterIdx).contentPath;
			if( chapterIdx < getChapterNum() && chapterPath != null ) {
				
				// The cache file is named by the Md5 of the chapter's content path, so each
				// distinct source maps to one cached file.
				String parsedChapterPathAbs = mBookPath + File.separator + PATH_BOOK_PARSED_CHAPTERS
						+ File.separator + GlobalConst.Md5(chapterPath);
				file = new File(parsedChapterPathAbs);
				// An existing cache file is returned without checking its contents, so text
				// written by an earlier, interrupted conversion is reused as is.
				if( file.exists() == false ) {
					/* 创建文件父目录 */
					File fileParent = new File(file.getParent());
					if( fileParent.exists() == false ) {
						fileParent.mkdirs();
					}
					/* chapter文件的绝对路径 */
					String chapterPathAbs = mBookPath + File.separator + mBookIndexInfo.mRootPath + File.separator  + chapterPath;
					// If the source cannot be opened, nothing is written, and the returned File
					// may not exist on disk.
					parseChapter( getFileStream(chapterPathAbs), file);
				}
			}
		}
		return file ;
	}
	
	private void parseChapter(InputStream chapterFileStream, File dstFile) {
		if( chapterFileStream != null ) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(chapterFileStream, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Only p elements are used, each becoming one line; nextText throws if a
						// paragraph contains child elements, which ends the conversion at that
						// point.
						if(  parser.getName().equalsIgnoreCase("p") ) {
							String text = parser.nextText();
							appendToFile( text + "\n", dstFile );
						} 
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						break;
					}
					
					event = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					chapterFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opens the file in append mode on every call, so lines accumulate in document order and the
	 * file is created by the first write.
	 */
	private void appendToFile( String appendString, File file) {
		FileWriter fileWriter;
		try {
			fileWriter = new FileWriter(file, true);
			fileWriter.write(appendString);
			fileWriter.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Element names are matched case-insensitively during index parsing; the fields are filled
	 * only by parseBookIndex.
	 */
	public class BookIndexInfo implements Serializable{
		private static final long serialVersionUID = -5117778686282017440L;
		
		final static String NODE_ROOT_NCX = "ncx";
		final static String NODE_ROOT_PATH = "rootpath";
		final static String NODE_DOC_AUTHOR = "docAuthor";
		final static String NODE_DOC_TITLE = "docTitle";
		final static String NODE_NAVMAP = "navMap";
		final static String NODE_NAVPOINT = "navPoint";
		final static String NODE_NAVLABEL = "navLabel";
		final static String NODE_PLAYORDER = "playOrder";
		final static String NODE_TEXT = "text";
		final static String NODE_CONTENT = "content";
		final static String NODE_SRC = "src";
		
		String mRootPath;
		String mDocAuthor;
		String mDocTitle;
		List<ChapterInfo> mChapterInfos;
		BookIndexInfo() {
			mChapterInfos = new ArrayList<ChapterInfo>();
		}
	}
	
	/**
	 * parentLabels lists ancestor navPoint labels, innermost first; contentPath is relative to the
	 * index's root path.
	 */
	public class ChapterInfo implements Serializable{
		private static final long serialVersionUID = 6718536229399106486L;
		int playOrder;
		List<String> parentLabels;
		String label;
		String contentPath;
		ChapterInfo() {
			parentLabels = new ArrayList<String>();
		}
	}
}
