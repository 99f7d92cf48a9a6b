/*
 * Builds and creates the app's cache directories and empties them. getPublicPath and
 * getDirectoryPath use external app storage under the cache_dir_name string when external storage
 * is mounted, and the internal files directory otherwise, creating the directory if it is missing.
 * showFile gathers every regular file below a directory recursively. cleanFiles deletes those
 * files but leaves the directories themselves in place.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.Environment;

import com.obvanex.appcloud.app_appdiy638.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheUtil {
	
	public static String TEMP_FOLDER_NAME = "temp";
	public static String PUBLIC_FOLDER_NAME = "public";//公共静态文件夹
	public static String IMAGES_FOLDER_NAME = "images";
	public static String PLAYER_FOLDER_NAME = "player";//播放文件临时文件夹
	public static String DATA_FOLDER_NAME = "data";
	public static String BOOK_FOLDER_NAME = "eBook";
	public static String DOWNLOAD_FOLDER_NAME = "download";
	public static String MUSIC_FOLDER_NAME = "music";
	
    @SuppressWarnings({ "unchecked" })
	public static List showFile(File path) {
        // listFiles returns null for a path that is not a readable directory, and in that case the
        // result is an empty list.
        File[] fs = path.listFiles();
        List allFiles = new ArrayList();
        
        if (fs != null) {
	        for (int i = 0; i < fs.length; i++) {
	            if (fs[i].isDirectory()) {
	                allFiles.addAll(showFile(fs[i]));
	            }
	            if (fs[i].isFile()) {
	            	allFiles.add(fs[i]);
	            }
	        }
        }
        return allFiles;
    }
	
	public static void cleanAllTempFiles(Context ctx) {
		File path = new File(getDirectoryPath(ctx, TEMP_FOLDER_NAME));
		cleanFiles(path);
	}
	
	@SuppressWarnings("rawtypes")
	public static void cleanFiles(File path) {
		List filesData = showFile(path);
		// Walking from the end means remove(count-1) always takes the last element, so the indices
		// of the files still to delete never shift. A failed delete is not reported.
		for ( int count = filesData.size(); count > 0; count -- ) {
			File f = (File) filesData.get(count-1);
			f.delete();
			filesData.remove(count-1);
		}
	}
	
	public static String getFolderName(Context ctx) {
		//取包名的最后一段作为目录名
		String packageName = ctx.getPackageName();
		String folderName = packageName;
		// split takes a regex, so the dot is escaped. "com.example.app" gives "app", and a name
		// without dots stays whole.
		String[] temps = packageName.split("\\.");
		if ( temps != null && temps.length>0 ) {
			folderName = temps[temps.length-1];
		}
		return folderName;
	}
	
	/**
	 * 取该应用下的公共静态资源目录
	 * @param ctx 上下文
	 */
	public static String getPublicPath(Context ctx) {
		File cache;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cache = new File(ctx.getExternalFilesDir(null).getAbsolutePath()
                + File.separator + ctx.getString(R.string.cache_dir_name)
                + File.separator + PUBLIC_FOLDER_NAME + File.separator);
        } else {
            cache = new File(ctx.getFilesDir() + File.separator + PUBLIC_FOLDER_NAME + File.separator);
        }

        if (!cache.exists()) { 
            cache.mkdirs();
        }
        return cache.getAbsolutePath();
	}
	
	public static String getDirectoryPath(Context ctx, String dirName) {
        File cache;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External paths add the package-derived folder, for example
            // <external>/<cache_dir_name>/app/temp. The internal fallback is just <filesDir>/temp,
            // without that folder.
            cache = new File(ctx.getExternalFilesDir(null).getAbsolutePath()
                + File.separator + ctx.getString(R.string.cache_dir_name)
                + File.separator + getFolderName(ctx) + File.separator + dirName + File.separator);
        } else {
            cache = new File(ctx.getFilesDir() + File.separator + dirName + File.separator);
        }

        if (!cache.exists()) { 
            cache.mkdirs();
        }
        return cache.getAbsolutePath();
    }
	

}
