/*
 * Keeps a process-wide two-level bitmap cache keyed by strings. Reads check the memory LruCache
 * first and then a file named by the key's MD5 under the images directory, and a disk hit is
 * decoded and promoted to memory. Writes go to memory only, or to memory and disk through a tmp
 * file and a rename.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @ClassName: ImageCache
 * @Description: 图片的两级缓存：内存（LruCache，大小为DeviceUtil.HARDCACHESIZE）和images目录下的文件（文件名为key的md5）
 */
public class ImageCache {
	private static ImageCache sInstance;

	private Context mCtx;
	// 被挤出的bitmap不回收：电子书和界面可能仍在使用
	private LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(Context ctx) {
		// The application context is kept so the singleton does not hold an Activity alive.
		mCtx = ctx.getApplicationContext();
		mMemoryCache = new LruCache<String, Bitmap>(DeviceUtil.HARDCACHESIZE) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entries are measured in bytes, so the LruCache limit DeviceUtil.HARDCACHESIZE is
				// a byte count too.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new ImageCache(c);
		}
		return sInstance;
	}

	// 指定大小的图片的key
	public static String getTokenString(String url, int w, int h) {
		// "img", 100, 50 gives "img_100x50", so each size of the same image gets its own entry.
		return url + "_" + w + "x" + h;
	}

	public Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null) {
			File file = getFile(key);
			if (file.exists()) {
				// Decoded at full size; a file that cannot be decoded gives null and is not
				// cached.
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					mMemoryCache.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	// 只存入内存
	public void putBitmap(String key, Bitmap b) {
		if (key != null && b != null) {
			mMemoryCache.put(key, b);
		}
	}

	// 存入内存并保存到文件，先写临时文件再改名
	public synchronized void putAndSaveBitmap(String key, Bitmap b) {
		// synchronized so two callers never write the same tmp file at once.
		if (key == null || b == null) {
			return;
		}
		mMemoryCache.put(key, b);
		File file = getFile(key);
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream os = null;
		try {
			os = new FileOutputStream(tmp);
			// Images with alpha go to PNG to keep transparency; opaque ones go to JPEG at quality
			// 90.
			if (b.hasAlpha()) {
				b.compress(Bitmap.CompressFormat.PNG, 100, os);
			} else {
				b.compress(Bitmap.CompressFormat.JPEG, 90, os);
			}
			os.close();
			os = null;
			// The final name appears only once the file is complete, so getBitmap never decodes a
			// half-written file.
			tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			// After a successful rename there is no tmp file left, so this only removes leftovers
			// from a failed write or rename.
			tmp.delete();
		}
	}

	public boolean isExist(String key) {
		// True for an entry found in memory or on disk, without decoding the file.
		return key != null && (mMemoryCache.get(key) != null || isExistInSD(key));
	}

	public boolean isExistInSD(String key) {
		return key != null && getFile(key).exists();
	}

	// 缓存文件的绝对路径，不存在时为null
	public String getImageFileName(String key) {
		if (!isExistInSD(key)) {
			return null;
		}
		return getFile(key).getAbsolutePath();
	}

	private File getFile(String key) {
		// The MD5 gives every key a 32-character file name, whatever characters the key holds.
		return new File(CacheUtil.getDirectoryPath(mCtx, CacheUtil.IMAGES_FOLDER_NAME),
				GlobalConst.Md5(key));
	}
}
