/*
 * Packs files or folder trees into a zip stream and unpacks a zip archive into a folder named
 * after it, using the Apache Ant zip classes. zip recurses through folders, building each entry
 * name from the parent path gathered so far. unZip creates the output folder, then checks each
 * entry's resolved path before creating folders or copying bytes. createDirectory serves both
 * unpacking steps, and deleteDirectory removes a tree depth-first.
 */
package com.obvanex.appcloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class FileZip {
	
	public static void testZip() {
		/** File fileToZip 原始文件
		 * File targetZipFile 目标压缩文件
		 */
		
		File fileToZip=new File("/mnt/sdcard/原点.wma");
		File targetZipFile=new File("/mnt/sdcard/原点.zip");
		
		/**
		 * 压缩文件
		 */
		ZipOutputStream myZipOutputStream = null;
		boolean isSuccess=false; 
		try {
			// Bytes pass through a CRC32 checksum stream on their way to the file, and the zip
			// stream is wrapped around it.
			CheckedOutputStream csum = new CheckedOutputStream(new FileOutputStream(targetZipFile), new CRC32());   
		    /** 初始化压缩流 */
		    myZipOutputStream=new ZipOutputStream(csum); 
		    zip(fileToZip, myZipOutputStream, "",true);
		    // This is set only after zip returns, so any failure leaves it false. The finally
		    // block then deletes the partial archive, even when closing the stream throws.
		    isSuccess=true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{ 
			try {
				if(myZipOutputStream!=null){
					try {
						myZipOutputStream.close();
					} catch (IOException e) {
						throw new RuntimeException("关闭Zip输出流出现异常",e);
					}
				}
			} finally {
				if(!isSuccess && targetZipFile.exists()){
					targetZipFile.delete();
				}
			}
		}
	}
	 
	/**
	 * rootPath is the entry-name prefix built so far: for a folder a holding b.txt and rootPath
	 * "", the entry becomes a/b.txt. When ignoreEmpty is true, an empty folder is stored as its
	 * own entry ending in /.
	 */
	public static void zip(File file,ZipOutputStream myZipOutputStream,String rootPath,boolean ignoreEmpty) throws IOException{  
	    if(file.isDirectory()){  
	        /**递归*/
	        File[] files = file.listFiles(); 
	        /**包含空文件夹*/
	       
	    	if(files .length==0 && ignoreEmpty==true){
	    		myZipOutputStream.putNextEntry(new ZipEntry(rootPath + file.getName()+"/"));
	    		System.out.println("压缩."+rootPath+file.getName()+"/");
	    	}else{
	    		 for(File fileSec:files){  
	 	            zip(fileSec, myZipOutputStream, rootPath+file.getName()+"/",ignoreEmpty);  
	 	        }
	    	}
	    }
	    else if(file.isFile()){  
	    	System.out.println("压缩."+rootPath+file.getName()+"/");
	        /**写入ZipEntry*/
	        byte[] buffer = new byte[4096];
	        int bytes_read;
	        ZipEntry zipEntry=new ZipEntry(rootPath+file.getName());
	        /** 设置压缩条目大小 */
	         
	         zipEntry.setSize(file.length());
	        myZipOutputStream.putNextEntry(zipEntry); 
	        FileInputStream in = null;
	        
	        try {
	        	in = new FileInputStream(file);  
	        	 /**读入文件内容，写入zip文件*/
	        	while ((bytes_read =  in.read(buffer)) != -1) {  
					  myZipOutputStream.write(buffer, 0, bytes_read);  
				}
			} catch (IOException e) {
				// Any read or write failure is rethrown as a new IOException with this message.
				throw new IOException("写入压缩文件出现异常");
			}finally{
				if(in!=null){
					try {
						 in.close();
					} catch (IOException e) {
						throw new IOException("关闭输入流出现异常");
					}
				}
			}
	    }  
	}

	public static String unZip(File loadFile,String descDirectory ) throws IOException{
			
			String destDirName=null;
			String dstDirPath=null;
			
			ZipFile zipFile=null;
			InputStream input=null;
			OutputStream output=null;
			
			
			destDirName=loadFile.getName();
			
			try {
				// Keeps the name up to its first dot, so test.ocf gives test and a.b.zip gives a.
				// With no dot, indexOf returns -1, substring throws, and the full name is kept.
				destDirName=destDirName.substring(0, destDirName.indexOf('.'));
			} catch (IndexOutOfBoundsException e) {
			}
			
			try {
				zipFile=new ZipFile(loadFile);
				dstDirPath=createDirectory(descDirectory,destDirName);
				
				Enumeration<?> entries = zipFile.getEntries();
				ZipEntry entry ;
				while (entries.hasMoreElements()) {
					entry = (ZipEntry) entries.nextElement();
					
					if(entry.isDirectory()) {
						// Entry paths are checked before anything is created, so a name such as
						// ../x cannot land outside dstDirPath. The IOException from that check
						// reaches the caller as the generic unzip exception.
						ensureInside(dstDirPath, new File(dstDirPath+"/"+entry.getName()));
						createDirectory(dstDirPath, entry.getName());
						continue;
					}
					File tmpFile=new File(dstDirPath+"/"+entry.getName());
					ensureInside(dstDirPath, tmpFile);
					// Creates each file's parent folders, since an archive need not list folder
					// entries before their files.
					createDirectory(tmpFile.getParent()+"/", null);
					input=null;
					output=null;
	
					try {
						input = zipFile.getInputStream(entry);
						output = new FileOutputStream(tmpFile);
						byte[] buf = new byte[2048];
						int length = -1;
						while ((length = input.read(buf)) != (-1)){
							output.write(buf, 0, length);
					    }
					} catch (IOException e) {
						throw e;
					} finally {
						if (input != null){
							input.close();
							}
						if (output != null){
							output.close();
							}
					}
					
				}
			} catch (IOException ie) {
				throw new IOException("unzip exception");
			} finally {
				try {
					if (null != zipFile) {
						zipFile.close();
					}
				} catch (IOException e1) {
					throw new IOException("close zip file exception");
				}
			}
			return dstDirPath;
			
	}
	
	
	private static void ensureInside(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		// The trailing separator stops a sibling such as out2 from passing as inside out, while
		// the equals test still accepts the base itself.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("entry outside target directory");
		}
	}
	
	public static String createDirectory(String dstDirPath,String subDirPath){
		File dstDir=new File(dstDirPath);
		// A null or blank subDirPath means dstDirPath itself is used. mkdirs creates any missing
		// parents, and the absolute path is returned either way.
		if(subDirPath!=null && !subDirPath.trim().equals("")) {
			dstDir=new File(dstDirPath+"/"+subDirPath);
		}
		
		if(!dstDir.exists()){
			dstDir.mkdirs();
		}
		return dstDir.getAbsolutePath();
	}
	
	public static void deleteDirectory(File file){
		if(file.isFile()){
			file.delete();
		}else{
			// Children go first because a folder must be empty before delete succeeds. If
			// listFiles returns null, nothing is removed.
			File[] subFiles=file.listFiles();
			if(subFiles!=null){
				for(File f:subFiles){
					deleteDirectory(f);
				}
				file.delete();
			}
		}
	}
	
	
	public static  void test(){
		
		try {
			FileZip.unZip(new File("/mnt/sdcard/test.ocf"), "/mnt/sdcard/解压");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
