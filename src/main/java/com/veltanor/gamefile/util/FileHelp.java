/*
 * File utilities for backing up and restoring app data through a root shell, plus small helpers
 * for MD5, text writing, directory listing, unit conversion, free space and the app version. copy
 * and uncopy walk a source directory recursively, running chmod 777 through RootCmd and copying
 * each file with a root "cat" redirection built by fileCopy. Every path goes through shellQuote.
 * Both walks swallow exceptions and report 0 or -1.
 */
package com.veltanor.gamefile.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.veltanor.gamefile.activity.MyDebug;
import com.veltanor.gamefile.adapter.FileListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileHelp {

	private final static String TAG = "FileHelp";
	
	/**
	 * 从一个文件夹 拷贝文件到另外一个文件夹底下
	 * from  /data/data/packagename/ 如果该目录下存在共享库文件的话 需要加以区分会报错
	 * to    /mnt/sdcard/.veltanor/
	 * 需要手机已经root
	 */
	public static int copy(String from,String to) {
		MyDebug.i(TAG, "copy() from= "+from + " to= "+to);
		// Stays 0 unless an exception escapes the walk; a null listFiles result (missing or
		// unreadable source) fails at fromfile.length and yields -1. A nested call's result is not
		// read, so its failure does not change this one.
		int result = 0;
		try{
			RootCmd.execRootCmd("chmod 777 "+shellQuote(from));
			
			File sourcefile = new File(from);
			File[] fromfile = sourcefile.listFiles();
		
			File tofile  = new File(to);
			// mkdirs creates every missing parent, e.g. "/a/b/c" with only "/a" present makes both
			// b and c.
			if (!tofile.exists()) {// 目标文件夹是否存在，不存在新建，依次逐级建立
				tofile.mkdirs();
			}
			RootCmd.execRootCmd("chmod 777 "+shellQuote(to));
			
			MyDebug.i(TAG, "fromfile.length= "+fromfile.length);
			for (File foo : fromfile) {
				RootCmd.execRootCmd("chmod 777 "+shellQuote(fromfile.toString()));
	            // Entries whose path contains "/lib/" are skipped entirely, neither copied nor
	            // recursed into.
	            if(!foo.toString().contains("/lib/")){
	            	if(foo.isFile()){
	            		 MyDebug.i( TAG,"----------- file ----------");
	            		 // Files whose path ends in ".jpg" are not copied; the comparison is
	            		 // case-sensitive, so ".JPG" files are copied.
	            		 if(!foo.toString().substring(foo.toString().length()-4).equals(".jpg"))
	            			 fileCopy(foo.getPath(),to+"/"+foo.getName());
	            	}else if(foo.isDirectory()){
	            		 MyDebug.i( TAG,"----------- Directory ----------");
	                     FileHelp.copy(foo.getPath(), to +"/"+foo.getName());// 递归调用复制目录方法
				        }
	            }else{
	            	continue;
	            }
	           
			}
		}catch (Exception e) {
			result = -1;
		}		
		return result;
		
	}
	public static int uncopy(String from,String to) {
		MyDebug.i(TAG, "copy() from= "+from + " to= "+to);
		int result = 0;
		try{
			RootCmd.execRootCmd("chmod 777 "+shellQuote(from));
			File sourcefile = new File(from);
			File[] fromfile = sourcefile.listFiles();
		
			File tofile  = new File(to);
			if (!tofile.exists()) {// 目标文件夹是否存在，不存在新建，依次逐级建立
				tofile.mkdirs();
			}
			RootCmd.execRootCmd("chmod 777 "+shellQuote(to));
			
			MyDebug.i(TAG, "fromfile.length= "+fromfile.length);
			for (File foo : fromfile) {
				RootCmd.execRootCmd("chmod 777 "+shellQuote(fromfile.toString()));
				// Same walk as copy, but the excluded marker is "/extapkol/", and "/lib/" entries
				// are copied.
				if(!foo.toString().contains("/extapkol/")){
					
	            	if(foo.isFile()){
	            		 MyDebug.i( TAG,"----------- file ----------");
	            		 if(!foo.toString().substring(foo.toString().length()-4).equals(".jpg"))
	            			 fileCopy(foo.getPath(),to+"/"+foo.getName());
	            	}else if(foo.isDirectory()){
	            		 MyDebug.i( TAG,"----------- Directory ----------");
	                     FileHelp.uncopy(foo.getPath(), to +"/"+foo.getName());// 递归调用复制目录方法
				        }
	            }else{
	            	// On meeting an "/extapkol/" entry, the FileListAdapter.sdroot tree is removed
	            	// recursively and the whole from directory is copied into it with copy, which
	            	// then applies its own "/lib/" and ".jpg" rules.
	            	RootCmd.execRootCmd("rm -r "+shellQuote(String.valueOf(FileListAdapter.sdroot)));
	            	FileHelp.copy(from, FileListAdapter.sdroot);
	            }
			}
		}catch (Exception e) {
			result = -1;
		}		
		return result;
		
	}
		
	private static void fileCopy(String fromFile,String toFile){
		// The redirection runs inside the root shell, so it can read files the app itself cannot
		// open. Both paths are quoted, so spaces and shell characters stay literal.
		String cat = "cat " + shellQuote(fromFile) +" > "+shellQuote(toFile);
		MyDebug.i(TAG, "4.-->"+cat);
    	String result = RootCmd.execRootCmd(cat);
    	// The command output is only logged; a failed cat does not change the caller's result.
    	MyDebug.i( TAG,"拷贝文件的result= "+result);
	}
	
	private static String shellQuote(String arg) {
		// Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
		// escaped quote, reopen), e.g. it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	/**
	 * 获取文件的md5值
	 * 
	 * @param file
	 * @return
	 */
	public static String getFileMD5(File file) {
		// Returns null for directories and missing paths, and also on any read error below.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Signum 1 keeps the 16-byte digest positive; %032x restores the leading zeros BigInteger
		// drops, so the result is always 32 hex digits.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%032x", bigInt);
	}
	
	// 将字符串写入到文本文件中
	public static int writeByFileWrite(String filePath, String context) {
		int result = -1;
		FileWriter fileWriter = null;
		try {
			File PATH = new File(filePath);
			if (!PATH.exists()) {
				PATH.createNewFile();
			}

			// FileWriter opens without append, so existing content is replaced. A missing parent
			// directory makes createNewFile throw, giving -1.
			fileWriter = new FileWriter(filePath);
			fileWriter.write(context);
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	

	
	
	public static String[] getDesList(String desUrl) {
		String[] fileList = null;
		File curFile = new File(desUrl);
		if(curFile.exists()){
			// Returns bare names, not full paths, and null when the path does not exist or cannot
			// be listed.
			fileList = curFile.list();
		}
		return fileList;
	}

	public static String getFileName(String url) {
		// 确定文件名称
		String filename = "";
		if (filename == null || "".equals(filename)) {
			// Yields the text after the last '/', e.g. "a/b/save.zip" gives "save.zip"; a string
			// with no '/' comes back whole.
			filename = url.substring(url.lastIndexOf("/") + 1);
		}
		return filename;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 9 dp at density 1.5 is 13.5 +
		// 0.5, which gives 14 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 14 px at density 1.5 is 9.33 + 0.5, truncated to 9 dp.
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 判断SD卡空间是否足够
	 *  
	 * @param sizeMb参数为文件大小
	 * 
	 * */
	public static boolean isFreeableSpace(long sizeMb) {
		boolean result = false;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statFs = new StatFs(sdcard);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			// Integer division floors to whole MB: 1000 free blocks of 4096 bytes is 4,096,000
			// bytes, which gives 3 MB, so a request for 4 MB returns false. Without mounted
			// storage the method returns false.
			long availableSpare = (blocks * blockSize) / (1024 * 1024);
			Log.i("chen", "sizeMb= " + sizeMb + " availableSpare= "
					+ availableSpare);
			if (sizeMb <= availableSpare) {
				result = true;
			} else {
				result = false;
			}

		}
		return result;
	}
	
	/**
	 * 获取app的版本号
	 * 
	 *  
	 * 
	 * */
	public static String getVersion(Activity activity) {
		PackageManager packageManager = activity.getPackageManager();
		PackageInfo packInfo = null;
		try {
			// Flag 0 asks only for basic package info, which includes versionName.
			packInfo = packageManager.getPackageInfo(activity.getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packInfo.versionName;
		return version;
	}

}
