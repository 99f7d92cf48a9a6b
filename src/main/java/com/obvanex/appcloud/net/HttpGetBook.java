/*
 * Gets a book file for a url into the book cache folder and reports the outcome through a Handler.
 * Success is message what 1 carrying a BookOcfParser, or null for non-ocf files; failure is an
 * empty message -1. downFile uses what is already on disk before downloading, checking in order
 * for an extracted ocf folder, then an ocf archive to unzip, then any existing file. Only when
 * none is found does it stream the url through getInputStreamFromURL into the folder.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obvanex.appcloud.ebook.BookOcfParser;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.FileUtils;
import com.obvanex.appcloud.util.FileZip;
import com.obvanex.appcloud.util.GlobalConst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpGetBook {
	/**
	 * Static, so all instances share it, and every constructor overwrites it with the folder path
	 * for the context it was given.
	 */
	private static String PATH = "";	//文件保存的路径

	private Context mContext;

	public HttpGetBook(Context mContext) {
		super();
		this.mContext = mContext;
		PATH = CacheUtil.getDirectoryPath(mContext, CacheUtil.BOOK_FOLDER_NAME);
	}
	
	//获取保存的路径
	public String getPath(){
		return PATH;
	}

	public void downFile(String url, String fileName, Handler mHandler) {
		boolean isOcf = false;	//是否为ocf电子书
		
		// Only the ending of the resolved url decides the ocf case; ".ocf" is then appended to the
		// saved name.
		if ((GlobalConst.getRealUrl(url)).endsWith("ocf")) {
			isOcf = true;
			fileName = fileName + ".ocf";	//保存电子书时的文件名
		}

		try {
			File desFile = new File(PATH + File.separator + fileName);//文件保存的路径
			File ZipDesFile = null;
			if (isOcf) {
				// The folder name is cut at the first dot: "book1.ocf" gives "book1", and
				// "a.b.ocf" gives "a".
				ZipDesFile = new File(PATH + File.separator+ fileName.substring(0, fileName.indexOf(".")));	//电子书解压后存放的路径
			}	
			BookOcfParser mbop = null;
			if (isOcf && ZipDesFile.exists()) {
				mbop = new BookOcfParser(ZipDesFile.getPath());
				Message msg = mHandler.obtainMessage(1,mbop);
				mHandler.sendMessage(msg);
			} else if (isOcf && desFile.exists()) {
				String ocfFile = FileZip.unZip(desFile, desFile.getParent());	//解压到文件所在的目录
				mbop = new BookOcfParser(ocfFile);
				Message msg = mHandler.obtainMessage(1,mbop);
				mHandler.sendMessage(msg);
			} else if (!isOcf && desFile.exists()) {
				// An existing non-ocf file is reported with mbop still null.
				Message msg = mHandler.obtainMessage(1,mbop);
				mHandler.sendMessage(msg);
			}  else {
				InputStream is = getInputStreamFromURL(url);	//通过路径转换InputStream流
				File desFile1 = FileUtils.inputstreamtofile(PATH, fileName, is);
				
				//判断在请求网络时有没有出现问题。
				if (desFile1 == null)
				{
					// A null file is reported as -1, and nothing is unzipped or parsed.
					mHandler.sendEmptyMessage(-1);
					return;
				}
				if (isOcf) {
					String ocfFile = FileZip.unZip(desFile1,desFile1.getParent());
					mbop = new BookOcfParser(ocfFile);	//解析该文件
				}
				Message msg = mHandler.obtainMessage(1, mbop);
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(-1);
		}
	}

	/**
	 * @Title: getInputStreamFromURL
	 * @Description: 通过路径转换InputStream流
	 * @param @param urlString 文件的网络路径
	 * @return InputStream
	 */
	public InputStream getInputStreamFromURL(String urlString) {
		// Returns null after printing the trace on a malformed url or a connection failure; the
		// connection is not closed here, so the caller's reading of the stream depends on it.
		InputStream in = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			in = urlConn.getInputStream();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}
}
