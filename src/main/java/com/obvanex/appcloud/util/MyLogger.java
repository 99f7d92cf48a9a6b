/*
 * Appends text lines to a fixed file on external storage through one lazily created shared
 * instance, which creates the file on first use if it is absent. Every failure is only printed as
 * a stack trace and never passed to the caller.
 */
package com.obvanex.appcloud.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MyLogger{
	private static MyLogger mMyLogger = null;
	private File file = null;
	
	private MyLogger(){
		initFile();
	}
	
	public static MyLogger getInstance(){
		if(null == mMyLogger){
			mMyLogger = new MyLogger();
		}
		
		return mMyLogger;
	}
	
	private void initFile(){
		file = new File("/mnt/sdcard/obvanex/mylogger.txt");
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void write(String content){
		BufferedWriter out = null;
		try {
			// The true flag opens the file in append mode, so earlier lines are kept. Each call
			// opens and closes its own stream, so nothing stays buffered between calls.
			out = new BufferedWriter(new OutputStreamWriter(
			        new FileOutputStream(file, true)));
			out.write(content+"\n");
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(null != out){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
