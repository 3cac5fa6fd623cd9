package com.veltanor.gamefile.bean;

public class FileInfo {

	
	public String 		fileID;
	public String 		fileDescribe; 		// 文件描述
	public String 		fileVersion;  		// 文件版本 
	public String 		fileMD5;			// 文件MD5值
	public String 		fileSize; 			// 文件大小
	public String 		fileName; 			// 文件名
	public String 		filePackageName;	// 包名
	public String 		fileDownurl; 		// 文件的下载地址
	public String 		count; 				// 下载的次数
	public Boolean 		fileFlog = true; 	    // 文件是否有效
	public String 		fileData;	        // 文件时间	
	
	
}
