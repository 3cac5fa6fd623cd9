/*
 * Mutable data holder for one app, used both for apps installed on the phone and for games with
 * saves on the server. Callers fill it field by field through setters, and nothing here validates
 * or requires any field. LocalAdapter reads only the name and icon.
 */
package com.veltanor.gamefile.bean;

import android.graphics.drawable.Drawable;

/**
 * 手机中的应用或服务器上已存档的游戏
 */
public class AppInfo {
	/**
	 * Identifier of the game as a string; it is only stored and returned here.
	 */
	private String gameId;
	private String appName;
	private String packageName;
	private String versionName;
	private int versionCode;
	/**
	 * Drawable shown as the row icon by LocalAdapter.getView.
	 */
	private Drawable appIcon;
	/**
	 * Both counts are kept as strings, and this class never parses them.
	 */
	private String fileCount;
	private String count;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getFileCount() {
		return fileCount;
	}

	public void setFileCount(String fileCount) {
		this.fileCount = fileCount;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
