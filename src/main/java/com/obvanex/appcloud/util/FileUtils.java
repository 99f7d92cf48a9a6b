/*
 * Static file helpers for copying, recursive deletion, and saving a stream to a file.
 */
package com.obvanex.appcloud.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public static void copy(File src, File dst) throws IOException {
		// A bare file name has no parent, so no directory is made.
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		InputStream is = new FileInputStream(src);
		try {
			write(is, dst);
		} finally {
			// write() closes the destination; this closes the source even when the copy fails.
			is.close();
		}
	}

	/**
	 * 删除文件，或目录及其下所有内容；不存在时忽略
	 */
	public static void delete(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		// listFiles() returns null for a plain file or a missing path, so the recursion stops
		// there. Children go first because a directory that is not empty cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * 把is写入dirPath/fileName并关闭is，失败时返回null
	 */
	public static File inputstreamtofile(String dirPath, String fileName, InputStream is) {
		if (is == null) {
			return null;
		}
		File dir = new File(dirPath);
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			write(is, file);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed, so a failure never leaves a truncated file behind.
			file.delete();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public static InputStream readFile(File f) throws IOException {
		return new BufferedInputStream(new FileInputStream(f));
	}

	/**
	 * Overwrites dst from the start and leaves is open; the caller owns the input stream.
	 */
	private static void write(InputStream is, File dst) throws IOException {
		OutputStream os = new FileOutputStream(dst);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			os.close();
		}
	}
}
