package com.melletor.myweibo;

/**
 * 微博网站常量参数
 * 
 */
public interface WeiboConstParam {

	/**
	 * Interface fields are public static final constants, inlined into callers, so changing them
	 * requires recompiling dependents.
	 */
	String CONSUMER_KEY = "YOUR_APP_KEY"; // App Key
	String CONSUMER_SECRET = "YOUR_APP_SECRET"; // App Secret
	String REDIRECT_URL = "http://www.sina.com"; // 授权回调页

}
